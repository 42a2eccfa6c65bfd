package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * Base of the screen-flow controllers. A controller builds its screens by id, pushes them on the
 * display stack and counts them in depth, and reports to its parent through onChildEvent. The
 * static helpers act on the GameScreen at the top of the stack.
 */
public abstract class ScreenState implements ScreenListener {
    public ScreenState parent;
    // number of screens this controller has pushed and not popped yet
    public int depth;

    public ScreenState(ScreenState parent) {
        this.parent = parent;
    }

    public abstract Displayable createScreen(int screenId);

    /**
     * View on the shared-address notice lists the uncategorized favorites, where shares land.
     */
    public void handleExtraCommand(GameScreen screen, int command) {
        if (command == 10001) {
            // Any other command id does nothing here unless a subclass handles it.
            new RouteScreen(this, 9).startScreen();
        }
    }

    public void onChildEvent(ScreenState child, int event) {
    }

    public void onItemEvent(Alert model, int event) {
    }

    public void onKey(int keyCode) {
    }

    /**
     * A null screen from createScreen is not pushed.
     */
    public void pushScreen(int screenId) {
        Displayable screen = createScreen(screenId);
        if (screen != null) {
            DisplayManager.push(screen);
            // Depth counts only screens actually pushed, so this controller never pops more than
            // it put on.
            depth++;
        }
    }

    public void openScreen(int screenId) {
        pushScreen(screenId);
        flushDisplay();
    }

    /**
     * Pops this controller's top screen, if it has one, and pushes the new one in its place.
     */
    public void replaceScreen(int screenId) {
        // Nothing is flushed here; the caller must call flushDisplay to show the new screen.
        popScreen();
        pushScreen(screenId);
    }

    public void popScreen() {
        popScreen(true);
    }

    /**
     * Pops this controller's top screen. With pause false a screen that was never shown is taken
     * off without its onPause hook.
     */
    public void popScreen(boolean pause) {
        ScreenStack stack = DisplayManager.getDelegate();
        // With no screen of its own this controller leaves the stack untouched.
        if (depth <= 0) {
            return;
        }
        // Depth falls even when the stack turns out empty, so a cleared stack does not leave the
        // controller counting screens it lost.
        depth--;
        // the stack may have been cleared under this controller
        if (stack.size() == 0) {
            return;
        }
        if (pause) {
            // stack.pop runs the screen's onPause hook; popping screens directly skips it.
            stack.pop();
        } else {
            stack.screens.pop();
        }
    }

    public void popAndFlush() {
        popScreen();
        flushDisplay();
    }

    public void popAndOpen(int count, int screenId) {
        for (int i = 0; i < count; i++) {
            // Each pop stops counting at depth 0, so a count larger than depth pops only this
            // controller's screens.
            popScreen();
        }
        openScreen(screenId);
    }

    // removes every screen this controller has pushed
    public void clearStack() {
        // Ends because every popScreen call with depth above 0 lowers depth by one.
        while (depth > 0) {
            popScreen();
        }
    }

    /**
     * Pops the top screen and shows the one beneath; when this controller has no screen left, the
     * parent is told with -3.
     */
    public void goBack() {
        int before = depth;
        popScreen();
        flushDisplay();
        // The parent hears -3 only from the call that emptied this controller; a goBack at depth 0
        // sends nothing.
        if (before > 0 && depth == 0 && parent != null) {
            parent.onChildEvent(this, -3);
        }
    }

    public static void flushDisplay() {
        DisplayManager.getDelegate().updateDisplay();
    }

    public static Displayable currentDisplayable() {
        return DisplayManager.current();
    }

    static GameScreen currentScreen() {
        Displayable top = DisplayManager.current();
        // When the top is not a GameScreen, every static helper below does nothing.
        if (top instanceof GameScreen) {
            return (GameScreen) top;
        }
        return null;
    }

    public static void showMessage(String message) {
        GameScreen screen = currentScreen();
        if (screen != null) {
            screen.showMessage(message);
        }
    }

    public static void showMessage(String message, int type) {
        GameScreen screen = currentScreen();
        if (screen != null) {
            screen.showTextDialog(message, type);
        }
    }

    public static void showStatus(String message) {
        showLoading(0, message, null);
    }

    public static void showLoading(int delayIndex, String message, Image image) {
        GameScreen screen = currentScreen();
        if (screen != null) {
            screen.showAlert(delayIndex, message, image);
        }
    }

    public static void showImage(Image image) {
        showLoading(0, null, image);
    }

    public static void showDefault() {
        GameScreen screen = currentScreen();
        if (screen != null) {
            screen.showDefaultAlert();
        }
    }

    public static void showProgressWithAction(int delayIndex, String message, Image image,
            String actionText, int x, int flags, int frames) {
        GameScreen screen = currentScreen();
        if (screen != null) {
            screen.showAlertWithImage(delayIndex, message, image, actionText, x, flags, frames);
        }
    }

    public static void showDestinationProgress(int delayIndex, String title, String label,
            String message, String actionText, int x, int flags, int frames) {
        GameScreen screen = currentScreen();
        if (screen != null) {
            screen.createAlert(delayIndex, title, label, message, actionText, x, flags, frames);
        }
    }

    public static void hideLoading() {
        GameScreen screen = currentScreen();
        if (screen != null) {
            screen.dismissAlert();
        }
    }

    public static void showOverlay(String title, int[] buttonIds, int[] buttonLabels, boolean cancelable) {
        GameScreen screen = currentScreen();
        if (screen != null) {
            screen.showOptionsDialog(title, buttonIds, buttonLabels, cancelable);
        }
    }

    public static void showChoices(String title, String[] options, int[] commandIds) {
        GameScreen screen = currentScreen();
        if (screen != null) {
            screen.showStringOptionsDialog(title, 1, options, commandIds);
        }
    }

    public static void clearDialogs() {
        GameScreen screen = currentScreen();
        if (screen != null) {
            screen.dismissDialog();
            screen.dismissAlert();
        }
    }

    public static void closeAll() {
        GameScreen screen = currentScreen();
        if (screen != null) {
            screen.closeActivePopups();
        }
    }

    /**
     * Shows the prompts a reply left in the model (NetworkModel.DEFAULT_SIZE, one TxNode each,
     * text in message 0) in one dialog; false when no screen can show them.
     */
    public static boolean checkResults(Alert model) {
        GameScreen screen = currentScreen();
        Vector prompts = (Vector) model.get(NetworkModel.DEFAULT_SIZE);
        if (screen == null || prompts == null) {
            return false;
        }
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < prompts.size(); i++) {
            TxNode prompt = (TxNode) prompts.elementAt(i);
            // Prompts without a message are skipped; an empty vector still shows an empty dialog
            // and returns true.
            if (prompt.getMessageCount() > 0) {
                if (text.length() > 0) {
                    text.append('\n');
                }
                text.append(prompt.getMessage(0));
            }
        }
        screen.showMessage(text.toString());
        return true;
    }

    public static void showGpsWait() {
        showLoading(0, "Getting GPS", null);
    }

    public static String gpsWeakMessage() {
        return "GPS signal weak. Find better sky view.";
    }

    public static void showGpsSignalWeak() {
        showMessage(gpsWeakMessage());
    }
}
