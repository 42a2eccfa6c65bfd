/*
 * Runs a short sequence of AlertForm screens built from a ParamSet of labelled options, then hands
 * the chosen option's value to an AlertHandler. onAccountReady stores the ParamSet and opens
 * screen 1 or 3. createScreen builds each form and stamps it with its own id and this listener.
 * handleExtraCommand uses that id to decide what a command means, and onItemEvent reacts to the
 * handler's outcome. accountInfo must be set before any screen is built, because every case of
 * createScreen reads it.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;

public final class NavigatorScreen extends ScreenState
{
    /**
     * Created once with this navigator as its owner; onItemEvent ignores every alert other than
     * this one.
     */
    private AlertHandler purchaseHandler;
    private ParamSet accountInfo;
    /**
     * Millisecond time of the last accepted option selection; starting at zero means the first
     * selection is not filtered.
     */
    private long lastClickTime = 0L;

    public NavigatorScreen(final ScreenState screenState) {
        super(screenState);
        this.purchaseHandler = new AlertHandler(this);
    }

    /**
     * A ParamSet with ok set leads to screen 1, an untitled option list; otherwise screen 3 shows
     * the same options under the Route Guide title.
     */
    public final void onAccountReady(final ParamSet accountInfo) {
        this.accountInfo = accountInfo;
        if (accountInfo.ok) {
            this.openScreen(1);
            return;
        }
        this.openScreen(3);
    }

    private static AlertForm newTitledScreen(final String title, final int leftCommand, final int rightCommand) {
        final AlertForm alertForm = new AlertForm();
        alertForm.setTitle(title);
        alertForm.setLeftCommand(leftCommand);
        alertForm.setRightCommand(rightCommand);
        return alertForm;
    }

    /**
     * Returns null for ids other than 0 to 3. Screens 0 and 2 each hold one button, command 500 or
     * 501, which handleExtraCommand turns into a move to screen 1 or 3.
     */
    public final Displayable createScreen(final int screenId) {
        AlertForm screen = null;
        switch (screenId) {
            case 0: {
                final AlertForm alertForm;
                final AlertForm form = alertForm = newTitledScreen("Route Guide", 7, 4);
                alertForm.addItem("Free Trial", 4, 500);
                form.addLine(this.accountInfo.title, 4);
                screen = form;
                break;
            }
            case 1: {
                final AlertForm alertForm;
                final AlertForm form = alertForm = new AlertForm(false);
                form.setLeftCommand(7);
                alertForm.setRightCommand(4);
                // keys supplies the labels and values the payloads, read at the same index, so
                // keys needs at least values.size() entries; with three values the items get
                // commands 550, 551 and 552.
                for (int i = 0; i < this.accountInfo.values.size(); ++i) {
                    form.addItem((String)this.accountInfo.keys.elementAt(i), 4, 550 + i);
                }
                form.addLine(this.accountInfo.name, 5);
                screen = form;
                break;
            }
            case 2: {
                final AlertForm alertForm;
                final AlertForm form = alertForm = newTitledScreen("Route Guide", 7, 4);
                alertForm.addItem("Continue", 4, 501);
                form.addLine(this.accountInfo.title, 4);
                screen = form;
                break;
            }
            case 3: {
                final AlertForm form = newTitledScreen("Route Guide", 7, 4);
                for (int j = 0; j < this.accountInfo.values.size(); ++j) {
                    form.addItem((String)this.accountInfo.keys.elementAt(j), 4, 550 + j);
                }
                form.addLine(this.accountInfo.name, 4);
                screen = form;
                break;
            }
        }
        if (screen != null) {
            // The stored id lets handleExtraCommand route a command by the screen that issued it.
            screen.selectedIndex = screenId;
            screen.listener = this;
        }
        return screen;
    }

    /**
     * Command 7 means the same on every screen and reports -7 to the grandparent. Other commands
     * count only on the screen that offers them, and unmatched pairs fall through with no effect.
     */
    public final void handleExtraCommand(final GameScreen gameScreen, final int command) {
        if (gameScreen == null) {
            return;
        }
        if (command == 7) {
            this.parent.parent.onChildEvent(this, -7);
            return;
        }
        switch (gameScreen.selectedIndex) {
            case 0: {
                if (command == 500) {
                    this.openScreen(1);
                    return;
                }
                break;
            }
            case 2: {
                if (command == 501) {
                    this.openScreen(3);
                    return;
                }
                break;
            }
            case 1:
            case 3: {
                final GameScreen current = (GameScreen)DisplayManager.current();
                // Accepts only commands within the current option range; with three values, 550 to
                // 552 pass and 553 is ignored.
                if (command >= 550 && command < 550 + this.accountInfo.values.size()) {
                    // ignore repeated selections within half a second
                    if (System.currentTimeMillis() - this.lastClickTime < 500L) {
                        return;
                    }
                    // The timestamp moves only on an accepted selection, so a steady stream of
                    // fast clicks lets one through about every half second.
                    this.lastClickTime = System.currentTimeMillis();
                    showStatus("Creating Account");
                    // The current display is cast to GameScreen, so this path expects a GameScreen
                    // to be showing when an option is picked.
                    current.setAlertModal(false);
                    // Subtracting 550 maps the command back to its option index, so command 551
                    // sends the second value.
                    this.purchaseHandler.showMessage((String)this.accountInfo.values.elementAt(command - 550));
                    return;
                }
                break;
            }
        }
    }

    /**
     * Event 1 is passed on to the parent as event 1. Event 2 shows the text stored under
     * AlertHandler.SYNC_LOCK, or a fixed retry message when that text is null or empty. Other
     * events are ignored.
     */
    public final void onItemEvent(final Alert alert, final int event) {
        if (alert != this.purchaseHandler) {
            return;
        }
        switch (event) {
            case 1: {
                this.parent.onChildEvent(this, 1);
                break;
            }
            case 2: {
                String s = (String)alert.get(AlertHandler.SYNC_LOCK);
                if (s == null || s.length() == 0) {
                    s = "Purchase failed. Please try again later.";
                }
                showMessage(s);
                break;
            }
        }
    }
}
