/*
 * A Canvas screen that holds a panel tree (a root with header and body, or a body alone) and
 * layers popups over it: list menu, overlay, hint bubble, alert box and dialog. Key presses pass
 * through the key handler, then the visible popups, then the soft keys or their commands, and last
 * the body panel. paintContent draws the background, the panels, a tile layer and then the popups.
 * commandAction turns soft key Commands into ids for the ScreenListener. The static sizes are
 * shared by every screen and refreshed by setMode.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends Canvas implements CommandListener {
    public InputScreen overlay;
    public BorderedPanel dialog;
    /**
     * Field initializers run before the constructor body, so this header colour is taken from the
     * renderer defaults and headerPanel is given it in the constructor.
     */
    private int headerColor = UiHelper.renderer.defaultHeaderColor;
    public int savedLeftId;
    public boolean defaultAlertStyle;
    public int savedRightId;
    public int mode;
    public boolean listMode;
    /**
     * Static and shared by every screen: each constructor's setMode call overwrites it, so the
     * last screen built decides the value all screens see.
     */
    public static int contentHeight = UiHelper.renderer.defaultContentHeight;
    public PopupPanel hintBubble;
    public ScreenListener listener;
    public FocusContainer headerPanel;
    public int backgroundColor;
    public int selectedIndex;
    private boolean customBackground;
    public int leftCommandId;
    public int rightCommandId;
    public MenuPanel softKeyBar;
    public OptionList listMenu;
    public ScrollingLabel titleLabel;
    public ProgressListener keyHandler;
    public LoadingPanel alertBox;
    public boolean autoRepaint;
    public ScreenInfo screenInfo;
    public boolean inputLocked;
    public static int lastCanvasHeight;
    /**
     * Holds 261 only until the first setMode call, which replaces it with the canvas's real
     * getHeight().
     */
    public static int canvasHeight = 261;
    public boolean commandsEnabled;
    public boolean scrollUpEnabled;
    public Vector commands;
    public FocusContainer rootPanel;
    public static int canvasWidth = UiHelper.renderer.screenWidth;
    public boolean actionKeyEnabled;
    public boolean drawBackground;
    public boolean leftKeyEnabled;
    public ScrollingLabel marqueeLabel;
    public Vector menuCommands;
    public FocusContainer bodyPanel;
    public Command rightCommand;
    public Command menuCommand;
    public Command leftCommand;
    public boolean repaintEnabled;
    public boolean scrollDownEnabled;
    public boolean autoFocus = true;

    /**
     * Uses mode 1, which falls into setMode's default content height and builds the header with
     * icon and title label.
     */
    public GameScreen(boolean listMode, boolean createRoot) {
        this(listMode, createRoot, 1);
    }

    /**
     * All flags get their defaults before setMode. setMode must run before any panel is built,
     * because the bounds below read canvasWidth, canvasHeight and contentHeight, which it
     * refreshes from this canvas.
     */
    public GameScreen(boolean listMode, boolean createRoot, int mode) {
        commands = new Vector();
        repaintEnabled = true;
        actionKeyEnabled = true;
        leftKeyEnabled = true;
        scrollUpEnabled = true;
        scrollDownEnabled = true;
        commandsEnabled = true;
        backgroundColor = UiHelper.renderer.defaultBackground;
        selectedIndex = -1;
        savedLeftId = -1;
        savedRightId = -1;
        inputLocked = false;
        drawBackground = true;
        customBackground = false;
        defaultAlertStyle = true;
        autoRepaint = true;
        menuCommands = new Vector();
        this.listMode = listMode;
        setMode(mode);
        // With a root, the body is added before the header and gets focus, so keys sent to
        // rootPanel reach the body first.
        if (createRoot) {
            rootPanel = new FocusContainer();
            rootPanel.setBounds(0, 0, canvasWidth, canvasHeight);
            rootPanel.host = this;
            headerPanel = new FocusContainer();
            headerPanel.backColor = headerColor;
            headerPanel.setBounds(0, 0, canvasWidth, contentHeight);
            // Mode 0 shows only the logo image, with alignment2 set to 2. Other modes show the
            // header icon plus a title label that setTitle fills in later.
            if (mode == 0) {
                Image image = ImageLoader.loadImage(UiHelper.config.logoImage);
                ScrollingLabel iconLabel = new ScrollingLabel(image);
                iconLabel.alignment2 = 2;
                headerPanel.addChild(iconLabel);
            } else {
                Image image = ImageLoader.loadImage(UiHelper.config.headerIcon);
                ScrollingLabel iconLabel = new ScrollingLabel(image);
                headerPanel.addChild(iconLabel);
                titleLabel = new ScrollingLabel("");
                titleLabel.setAlignment(9);
                // Centres the still-empty label in the header area: for a 240 wide canvas and a
                // 100 wide label, x = (240 - 100) / 2 = 70.
                titleLabel.setBounds((canvasWidth - titleLabel.width) / 2,
                        (contentHeight - titleLabel.height) / 2, titleLabel.width, titleLabel.height);
                titleLabel.highlightColor = 0xffffff;
                headerPanel.addChild(titleLabel);
            }
            // The body starts below whatever height the header ended up with and takes the rest:
            // canvasHeight 261 with a 30 px header gives a body at y 30 that is 231 high.
            int headerHeight = headerPanel.height;
            bodyPanel = new FocusContainer();
            bodyPanel.setBounds(0, headerHeight, canvasWidth, canvasHeight - headerHeight);
            rootPanel.addChild(bodyPanel);
            rootPanel.addChild(headerPanel);
            rootPanel.focusChild(bodyPanel);
        } else {
            bodyPanel = new FocusContainer();
            bodyPanel.setBounds(0, 0, canvasWidth, canvasHeight);
            bodyPanel.host = this;
            rootPanel = bodyPanel;
        }
        // On small screens an extra primary command is registered, and commandAction turns it into
        // a select key press.
        if (UiHelper.smallScreen) {
            addCommand(UiStrings.primaryCommand);
        }
        // Both branches listen to their own commands. List mode also builds the soft key bar at
        // the bottom edge (lastCanvasHeight) with zero height, and keyPressed and the soft key
        // setters depend on it existing there.
        if (!this.listMode) {
            setCommandListener(this);
        } else {
            softKeyBar = new MenuPanel();
            softKeyBar.owner = this;
            softKeyBar.setBounds(0, lastCanvasHeight, canvasWidth, 0);
            setCommandListener(this);
        }
    }

    /**
     * Copies this canvas's size into the shared statics and the renderer's full and visible
     * heights. It then picks the header height: mode 0 uses contentHeightTop, mode 3 uses
     * contentHeightBottom, and any other mode uses the default.
     */
    public final void setMode(int mode) {
        this.mode = mode;
        lastCanvasHeight = getHeight();
        canvasHeight = getHeight();
        canvasWidth = getWidth();
        contentHeight = UiHelper.renderer.defaultContentHeight;
        UiHelper.renderer.fullHeight = getHeight();
        UiHelper.renderer.visibleHeight = getHeight();
        if (mode == 0)
            contentHeight = UiHelper.renderer.contentHeightTop;
        else if (mode == 3)
            contentHeight = UiHelper.renderer.contentHeightBottom;
        else
            contentHeight = UiHelper.renderer.defaultContentHeight;
    }

    /**
     * Only outside list mode, the right slot is rebuilt from screenInfo.rightCommandId. The right
     * command, menu command and any list commands are removed first. Id 44 with sound on puts the
     * list commands there and leaves menuCommand null. Id 4 with sound on creates menuCommand but
     * does not register it, yet keyPressed still runs it from select or the right soft key. Id -1
     * puts rightCommand back unless sound is on and its label is labels[4].
     */
    public void applyScreenInfo(ScreenInfo screenInfo) {
        this.screenInfo = screenInfo;
        if (!listMode) {
            int commandId = screenInfo.rightCommandId;
            if (rightCommand != null)
                removeCommand(rightCommand);
            if (menuCommand != null) {
                removeCommand(menuCommand);
                menuCommand = null;
            }
            if (UiHelper.soundOn && menuCommands.size() > 0) {
                removeListCommands();
            }
            if (commandId != -1) {
                if (UiHelper.soundOn && commandId == 44) {
                    addListCommands();
                    return;
                }
                menuCommand = UiHelper.createRightCommand(commandId);
                if (UiHelper.soundOn && commandId == 4)
                    return;
                addCommand(menuCommand);
            } else if (rightCommand != null
                    && (!UiHelper.soundOn || !rightCommand.getLabel().equalsIgnoreCase(UiStrings.labels[4])))
                addCommand(rightCommand);
        }
        return;
    }

    public void setCommandListener(CommandListener c) {
        super.setCommandListener(c);
    }

    /**
     * Changing the alignment can change the label size, so the label is centred again on the
     * canvas width and contentHeight.
     */
    public final void setTitleFont(int alignment) {
        if (titleLabel != null) {
            titleLabel.setAlignment(alignment);
            titleLabel.setBounds((canvasWidth - titleLabel.width) / 2,
                    (contentHeight - titleLabel.height) / 2, titleLabel.width, titleLabel.height);
        }
    }

    /**
     * A null title is ignored. Centring uses shifts on the header size, and the +1 rounds the
     * vertical half up: a 30 high header and a 15 high label give (31 - 15) >> 1 = 8.
     */
    public void setTitle(String title) {
        if (title == null)
            return;
        if (titleLabel != null && headerPanel != null) {
            titleLabel.setText(title, false);
            titleLabel.setBounds((headerPanel.width - titleLabel.width) >> 1,
                    (headerPanel.height + 1 - titleLabel.height) >> 1,
                    titleLabel.width, titleLabel.height);
        }
        // A title wider than the canvas less 4 px becomes the marquee. It is clipped to
        // canvasWidth - 4 at x 2 and scrolls, and onShow, onHide, onPause and release start or
        // stop it.
        if (titleLabel != null && titleLabel.width > canvasWidth - 4) {
            marqueeLabel = titleLabel;
            marqueeLabel.width = canvasWidth - 4;
            marqueeLabel.posX = 2;
            marqueeLabel.startScroll();
        }
    }

    /**
     * Ignored while inputLocked. In list mode the soft key bar's upIndex mirrors the id. -1
     * removes the left command and leaves leftCommand null, which commandAction and keyPressed
     * test for.
     */
    public final synchronized void setLeftCommand(int commandId) {
        if (inputLocked)
            return;
        if (listMode) {
            softKeyBar.upIndex = commandId;
            leftCommandId = commandId;
        }
        if (leftCommand != null)
            removeCommand(leftCommand);
        leftCommandId = commandId;
        if (commandId == -1) {
            leftCommand = null;
            return;
        }
        leftCommand = UiHelper.createLeftCommand(commandId);
        addCommand(leftCommand);
    }

    /**
     * As setLeftCommand, but the right command is not registered while a menu command holds the
     * right slot, or when it is id 4 with sound on. It is still kept in rightCommand, so
     * keyPressed can run it from the select or right soft key.
     */
    public final synchronized void setRightCommand(int commandId) {
        if (inputLocked)
            return;
        if (listMode) {
            softKeyBar.downIndex = commandId;
            rightCommandId = commandId;
        }
        if (rightCommand != null)
            removeCommand(rightCommand);
        rightCommandId = commandId;
        if (commandId == -1) {
            rightCommand = null;
            return;
        }
        rightCommand = UiHelper.createRightCommand(commandId);
        if (menuCommand == null && (!UiHelper.soundOn || commandId != 4))
            addCommand(rightCommand);
    }

    /**
     * The menu gets this screen as host; null simply clears the list menu.
     */
    public final void setListMenu(OptionList listMenu) {
        this.listMenu = listMenu;
        if (this.listMenu != null)
            this.listMenu.host = this;
    }

    /**
     * repaintEnabled is false from onHide or onPause until onShow, so calls in between draw
     * nothing.
     */
    public final void repaintIfVisible() {
        if (repaintEnabled)
            repaint();
    }

    public void keyPressed(int keyCode) {
        // The alternate select key behaves like the select key
        if (UiHelper.renderer.altKeyCode != 0 && keyCode == UiHelper.renderer.altKeyCode)
            keyCode = UiHelper.renderer.selectKey;
        // Any Throwable during dispatch is logged here, so a failing handler never propagates out
        // of the key event.
        try {
            // The key handler sees every press first, even ones a popup later consumes.
            if (keyHandler != null)
                keyHandler.onStart(keyCode);
            // The dialog has first claim. A dialog that is visible but not active swallows every
            // key.
            if (dialog != null && dialog.visible) {
                if (!dialog.active)
                    return;
                if (dialog.handleKey(keyCode)) {
                    return;
                }
            }
            // The overlay and then the hint bubble each get the key next and stop dispatch when
            // they consume it.
            if (overlay != null && overlay.visible) {
                if (overlay.handleKey(keyCode)) {
                    return;
                }
            }
            if (hintBubble != null && hintBubble.visible) {
                if (hintBubble.handleKey(keyCode)) {
                    return;
                }
            }
            // On small screens a visible list menu only gets the soft key matching the bar's
            // state. With normal layout, state 0 passes the right soft key and state 1 the left;
            // reversedSoftkeys swaps them.
            if (UiHelper.smallScreen && listMenu != null && listMenu.visible) {
                if (UiHelper.reversedSoftkeys) {
                    if ((softKeyBar.state == 0 && keyCode == UiHelper.renderer.leftSoftKey)
                            || (softKeyBar.state == 1 && keyCode == UiHelper.renderer.rightSoftKey)) {
                        if (listMenu.handleKey(keyCode)) {
                            return;
                        }
                    }
                } else if ((softKeyBar.state == 0 && keyCode == UiHelper.renderer.rightSoftKey)
                        || (softKeyBar.state == 1 && keyCode == UiHelper.renderer.leftSoftKey)) {
                    if (listMenu.handleKey(keyCode)) {
                        return;
                    }
                }
            }
            // Game actions are looked up only for negative, device-specific key codes, so digit
            // keys such as 49 keep -1. A lookup that throws also leaves -1.
            int gameAction = -1;
            if (keyCode < 0) {
                try {
                    gameAction = getGameAction(keyCode);
                } catch (Exception ex) {
                }
            }
            // While the alert is visible, the UP, DOWN, LEFT, RIGHT and FIRE game actions and the
            // 1 and 3 digit keys are swallowed. Other keys fall through to the screen.
            if (alertBox != null && alertBox.visible) {
                if (gameAction == 1 || gameAction == 6 || gameAction == 2 || gameAction == 5
                        || keyCode == 49 || keyCode == 51 || gameAction == 8) {
                    return;
                }
            }
            // With the action key disabled and no list menu showing, select is reported to the
            // listener as id 4 instead of reaching the bar. Otherwise the soft key bar handles the
            // key, first as a key and then as a soft key.
            if (listMode) {
                if (keyCode == UiHelper.renderer.selectKey && !actionKeyEnabled
                        && (listMenu == null || !listMenu.visible)) {
                    if (listener != null) {
                        listener.handleExtraCommand(this, 4);
                    }
                    return;
                }
                if (softKeyBar.handleKey(keyCode)) {
                    return;
                }
                if (softKeyBar.handleSoftKey(keyCode)) {
                    return;
                }
            } else {
                // The left soft key (with a left command present and enabled), or LEFT when
                // scrollUpEnabled, is offered to the body first. Only if the body declines does it
                // run the left command.
                if ((leftCommand != null && keyCode == UiHelper.renderer.leftSoftKey && leftKeyEnabled)
                        || (gameAction == 2 && scrollUpEnabled)) {
                    if (bodyPanel.handleKey(keyCode)) {
                        return;
                    }
                    commandAction(leftCommand, this);
                    return;
                }
                // The bare right soft key comes where no command is on it (GO with sound on), and
                // runs the right command as the soft key bar does in list mode.
                if ((keyCode == UiHelper.renderer.selectKey && actionKeyEnabled)
                        || (gameAction == 5 && scrollDownEnabled) || keyCode == UiHelper.renderer.rightSoftKey) {
                    // A menu command takes precedence and is run without offering the key to the
                    // body. A right command is offered to the body first, like the left one.
                    if (menuCommand != null) {
                        commandAction(menuCommand, this);
                        return;
                    }
                    if (rightCommand != null) {
                        if (bodyPanel.handleKey(keyCode)) {
                            return;
                        }
                        commandAction(rightCommand, this);
                        return;
                    }
                }
            }
            // Keys nobody claimed go to the body. Outside list mode they then reach Canvas's own
            // handler.
            if (bodyPanel.handleKey(keyCode)) {
                return;
            }
            if (!listMode) {
                super.keyPressed(keyCode);
            }
        } catch (Throwable e) {
            ErrorReporter.Log.log(e);
        }
        return;
    }

    /**
     * Releases only notify the key handler; popups and panels never see them.
     */
    public void keyReleased(int keyCode) {
        if (keyHandler != null) {
            keyHandler.onUpdate(keyCode);
        }
    }

    /**
     * Repeats are ignored unless musicOn is set. They go to the body's handleCommand only when no
     * dialog, hint bubble or overlay is visible.
     */
    public void keyRepeated(int keyCode) {
        if (!UiHelper.musicOn) {
            return;
        }
        if (keyHandler != null) {
            keyHandler.onDone(keyCode);
        }
        if (dialog != null && dialog.visible) {
            return;
        } else if (hintBubble != null && hintBubble.visible) {
            return;
        } else if (overlay != null && overlay.visible) {
            return;
        }
        bodyPanel.handleCommand(keyCode);
    }

    public void paint(Graphics g) {
        paintContent(g);
    }

    /**
     * Synchronized like the soft key setters, so a repaint never sees a half-swapped command set.
     * In list mode a visible list menu is drawn alone over the tiles, skipping the panels.
     * Otherwise the popups are drawn after the panels in this order, which leaves the dialog on
     * top.
     */
    public final synchronized void paintContent(Graphics g) {
        try {
            if (softKeyBar != null && listMenu != null && listMenu.visible) {
                if (listMenu.enabled)
                    paintTiledBackground(g);
                listMenu.paint(g);
                return;
            }
            if (drawBackground)
                paintBackground(g);
            rootPanel.paint(g);
            if (titleLabel != null && titleLabel.text.equals(UiStrings.helpTitle))
                g.drawLine(0, UiHelper.renderer.titleSeparatorY,
                        UiHelper.renderer.screenWidth, UiHelper.renderer.titleSeparatorY + 1);
            // Draws tiles over the panels only while some popup is visible.
            paintTiledBackground(g);
            if (listMenu != null && listMenu.visible) {
                listMenu.paint(g);
            }
            if (overlay != null && overlay.visible) {
                overlay.paint(g);
            }
            if (hintBubble != null && hintBubble.visible) {
                hintBubble.paint(g);
            }
            if (alertBox != null && alertBox.visible) {
                alertBox.paint(g);
            }
            if (dialog != null && dialog.visible) {
                dialog.paint(g);
            }
        } catch (Throwable e) {
            ErrorReporter.Log.log(e);
        }
        return;
    }

    /**
     * Draws the visible popups without background or panels, ending with the alert on top; the
     * overlay is not drawn here.
     */
    public final void paintPopups(Graphics g) {
        if (listMenu != null && listMenu.visible) {
            listMenu.paint(g);
        }
        if (dialog != null && dialog.visible) {
            dialog.paint(g);
        }
        if (hintBubble != null && hintBubble.visible) {
            hintBubble.paint(g);
        }
        if (alertBox != null && alertBox.visible) {
            alertBox.paint(g);
        }
    }

    /**
     * Null is ignored. The previous dialog is deactivated and dropped before the new one is hosted
     * and activated, so at most one dialog is ever held.
     */
    public final void setDialog(BorderedPanel dialog) {
        if (dialog == null) {
            return;
        }
        dismissDialog();
        this.dialog = dialog;
        this.dialog.host = this;
        this.dialog.activate();
    }

    /**
     * A type 0 dialog with no buttons that cannot be cancelled.
     */
    public final void showMessage(String message) {
        showOptionsDialogAt(message, 0, null, null, false);
    }

    /**
     * Replaces any open dialog through createDialog. Unlike showOptionsDialogAt, it leaves the
     * other popups open.
     */
    public final void showTextDialog(String message, int type) {
        createDialog(type);
        FormDialog menu = (FormDialog) dialog;
        menu.setContent(message, 6);
        // a message of any type closes with CLOSE
        menu.setAllowCancel(true);
        dialog.activate();
    }

    public final void showTitledDialog(String title, String message) {
        createDialogWithTitle(0, title);
        FormDialog menu = (FormDialog) dialog;
        menu.setContent(title, message, 6);
        dialog.activate();
    }

    public final void showOptionsDialog(String title, int[] buttonIds, int[] buttonLabels, boolean cancelable) {
        showOptionsDialogAt(title, 1, buttonIds, buttonLabels, cancelable);
    }

    /**
     * buttonLabels must be at least as long as buttonIds, as they are paired by index. Activation
     * comes after closeActivePopups, which deactivates whatever dialog is visible at that moment.
     */
    public final void showOptionsDialogAt(String title, int type, int[] buttonIds, int[] buttonLabels, boolean cancelable) {
        createDialog(type);
        FormDialog dialog = (FormDialog) this.dialog;
        dialog.setAllowCancel(cancelable);
        if (buttonIds != null) {
            for (int i = 0; i < buttonIds.length; i++) {
                dialog.addOption(buttonIds[i], buttonLabels[i]);
            }
        }
        dialog.setContent(title, 6);
        closeActivePopups();
        this.dialog.activate();
    }

    /**
     * Each string option is paired by index with an id from buttonIds, which must be at least as
     * long as options.
     */
    public final void showStringOptionsDialog(String title, int type, String[] options, int[] buttonIds) {
        createDialog(type);
        FormDialog dialog = (FormDialog) this.dialog;
        if (options != null) {
            for (int i = 0; i < options.length; i++) {
                dialog.addOption(options[i], buttonIds[i]);
            }
        }
        dialog.setContent(title, 6);
        closeActivePopups();
        // Unlike the other dialog builders, this one puts CLOSE (0x24) on the left soft key.
        this.dialog.setLeftCommandId(0x24);
        this.dialog.activate();
    }

    /**
     * Drops the current dialog before building a new one, keeping to the single dialog rule of
     * setDialog.
     */
    private void createDialog(int type) {
        dismissDialog();
        dialog = new FormDialog(type);
        dialog.host = this;
    }

    private void createDialogWithTitle(int type, String title) {
        dismissDialog();
        dialog = new FormDialog(type, title);
        dialog.host = this;
    }

    /**
     * Re-enables repaints and resumes the title marquee.
     */
    public void onShow() {
        repaintEnabled = true;
        if (marqueeLabel != null)
            marqueeLabel.startScroll();
    }

    /**
     * Stops repaints and the marquee and deactivates the popups, keeping their references for
     * reuse.
     */
    public void onHide() {
        repaintEnabled = false;
        if (marqueeLabel != null)
            marqueeLabel.stopScroll();
        closeActivePopups();
    }

    /**
     * The same as onHide, in a different order.
     */
    public void onPause() {
        repaintEnabled = false;
        closeActivePopups();
        if (marqueeLabel != null)
            marqueeLabel.stopScroll();
    }

    /**
     * Fills a solid colour once setBackgroundColor has been called or the logo is off. Otherwise
     * it draws the splash at the bottom, centred horizontally with anchor 20 (TOP | LEFT): a 240
     * wide screen and a 200 wide splash give x = 20.
     */
    public final void paintBackground(Graphics g) {
        if (customBackground || !UiHelper.renderer.showLogo) {
            g.setColor(backgroundColor);
            g.fillRect(0, 0, UiHelper.renderer.screenWidth, UiHelper.renderer.fullHeight);
        } else {
            Image splash = ImageLoader.loadImage(UiHelper.config.splashImageId);
            g.drawImage(splash, (getWidth() - splash.getWidth()) >> 1,
                    getHeight() - splash.getHeight(), 20);
        }
    }

    /**
     * Only while a popup is visible, the screen is covered with tiles. One extra row and column
     * cover the remainder: a visible height of 261 with 32 px tiles gives 261 / 32 + 1 = 9 rows
     * reaching 288 px. In list mode the bottom pixel row is clipped out and the full clip is
     * restored afterwards.
     */
    public final void paintTiledBackground(Graphics g) {
        if ((listMenu != null && listMenu.visible)
                || (alertBox != null && alertBox.visible)
                || (dialog != null && dialog.visible)
                || (hintBubble != null && hintBubble.visible)) {
            Image tile = ImageLoader.loadImage(UiHelper.config.tileImage);
            int rows = UiHelper.renderer.visibleHeight / tile.getHeight() + 1;
            int columns = UiHelper.renderer.screenWidth / tile.getWidth() + 1;
            if (listMode)
                g.setClip(0, 0, UiHelper.renderer.screenWidth, UiHelper.renderer.visibleHeight - 1);
            for (int y = 0; y < rows; y++) {
                for (int x = 0; x < columns; x++) {
                    g.drawImage(tile, x * tile.getWidth(), y * tile.getHeight(), 20);
                }
            }
            if (listMode)
                g.setClip(0, 0, UiHelper.renderer.screenWidth, UiHelper.renderer.visibleHeight);
        }
    }

    /**
     * With vibrateOn set, the whole canvas is repainted instead of the given rectangle.
     */
    public final void repaintRegion(int x, int y, int width, int height) {
        if (UiHelper.vibrateOn) {
            repaint();
            return;
        }
        repaint(x, y, width, height);
    }

    public final void requestRepaint() {
        repaint();
    }

    /**
     * True only when a dialog is held and reports itself open.
     */
    public final boolean hasDialog() {
        if (dialog != null && dialog.isOpen())
            return true;
        return false;
    }

    /**
     * Marks the colour as custom, so paintBackground fills it instead of drawing the splash, and
     * turns background drawing on.
     */
    public final void setBackgroundColor(int color) {
        customBackground = true;
        drawBackground = true;
        backgroundColor = color;
    }

    /**
     * Stops the title marquee and shows the wait alert while the next view is prepared.
     */
    public void release() {
        if (marqueeLabel != null)
            marqueeLabel.stopScroll();
        showDefaultAlert();
    }

    /**
     * Hands a command to the listener as if the screen had raised it.
     */
    public final void update(int commandId) {
        if (listener != null)
            listener.handleExtraCommand(this, commandId);
    }

    /**
     * Deactivates each visible popup but keeps the references, unlike dismissAlert and
     * dismissDialog, which also drop them. The overlay is not touched.
     */
    public final void closeActivePopups() {
        if (dialog != null && dialog.visible)
            dialog.deactivate();
        if (listMenu != null && listMenu.visible)
            listMenu.deactivate();
        if (hintBubble != null && hintBubble.visible)
            hintBubble.deactivate();
        if (alertBox != null && alertBox.visible)
            alertBox.deactivate();
    }

    public final void showAlert(int delayIndex, String message, Image image) {
        showAlertWithImage(delayIndex, message, image, null, -1, -1, -1);
    }

    public final void showMessageAlert(String message) {
        showAlert(0, message, null);
    }

    public void showDefaultAlert() {
        showAlertOfType(0);
    }

    public void showAlertOfType(int type) {
        showAlert(type, null, null);
    }

    /**
     * showAlert always leaves alertBox set, so setting the animation afterwards is safe from null.
     */
    public final void showAlertTimed(int delayIndex, long duration) {
        showAlert(delayIndex, null, null);
        alertBox.setAnimation(delayIndex, duration);
    }

    public final void showTimedAlertText(int delayIndex, String title, long duration) {
        showTimedAlertWithImage(delayIndex, title, null, null, -1, -1, -1, duration);
    }

    /**
     * An existing alert box is reused, so message and image only take effect when none is held
     * yet; a later call keeps the old text unless dismissAlert ran first. delayIndex must be a
     * valid index into LoadingPanel.delays. With the default style the left key gets command 3,
     * and any open dialog is dismissed before the alert is started.
     */
    public final void showAlertWithImage(int delayIndex, String message, Image image,
                                         String imagePath, int x, int y, int width) {
        if (alertBox == null) {
            alertBox = new LoadingPanel(message, image);
        }
        alertBox.setSpeed(LoadingPanel.delays[delayIndex]);
        alertBox.host = this;
        if (defaultAlertStyle)
            alertBox.setLeftCommandId(3);
        if (imagePath != null) {
            alertBox.setSubtitle(imagePath, x);
            // Here y and width are the left and right soft key commands, overriding the default
            // CANCEL.
            alertBox.setLeftCommandId(y);
            alertBox.setRightCommandId(width);
        }
        dismissDialog();
        alertBox.activate();
        alertBox.start();
    }

    public final void showTimedAlertWithImage(int delayIndex, String message, Image image,
                                              String imagePath, int x, int y, int width, long duration) {
        showAlertWithImage(delayIndex, message, image, imagePath, x, y, width);
        alertBox.setAnimation(delayIndex, duration);
    }

    /**
     * Unlike showAlertWithImage, this always builds a new alert box, so the given title and text
     * always show. The subtitle branch sets y and width as the soft key commands in the same way.
     */
    public final void createAlert(int delayIndex, String title, String id, String message,
                                  String imagePath, int x, int y, int width) {
        alertBox = new LoadingPanel(title, id, message);
        alertBox.setSpeed(LoadingPanel.delays[delayIndex]);
        alertBox.host = this;
        if (defaultAlertStyle)
            alertBox.setLeftCommandId(3);
        if (imagePath != null) {
            alertBox.setSubtitle(imagePath, x);
            alertBox.setLeftCommandId(y);
            alertBox.setRightCommandId(width);
        }
        dismissDialog();
        alertBox.activate();
        alertBox.start();
    }

    /**
     * Only stores the fade target on a held alert; no repaint is asked for.
     */
    public void updateProgress(int fadeTarget) {
        if (alertBox != null)
            alertBox.fadeTarget = fadeTarget;
    }

    public void dismissAlert() {
        if (alertBox != null) {
            alertBox.deactivate();
            alertBox = null;
        }
    }

    public final void dismissDialog() {
        if (dialog != null) {
            dialog.deactivate();
            dialog = null;
        }
    }

    /**
     * Changes visibility only when forceVisible is true, an overlay exists and the value actually
     * differs; only then is a repaint asked for.
     */
    public final void setOverlayVisible(boolean forceVisible, boolean visible) {
        if (overlay == null || overlay.visible == visible || !forceVisible)
            return;
        overlay.visible = visible;
        requestRepaint();
    }

    /**
     * Sets the alert's active flag. An inactive alert makes commandAction ignore commands while it
     * is visible.
     */
    public final void setAlertModal(boolean modal) {
        if (alertBox != null) {
            alertBox.setActive(modal);
            requestRepaint();
        }
    }

    public void onShowNotify() {
    }

    /**
     * All command handling is skipped without a listener. The small-screen primary command becomes
     * a select key press, and CLOSE (id 36) on an active dialog dismisses it.
     */
    public void commandAction(Command command, Displayable displayable) {
        try {
            if (listener == null)
                return;
            if (UiHelper.smallScreen && command == UiStrings.primaryCommand) {
                keyPressed(UiHelper.renderer.selectKey);
                return;
            }
            // CLOSE on an open dialog closes it, as its soft key does in list mode
            if (dialog != null && dialog.visible && dialog.active && (command == leftCommand && leftCommandId == 36
                    || command == rightCommand && rightCommandId == 36)) {
                dismissDialog();
                return;
            }
            // ITEM commands (type 8) carry their id as the label; a label that is not a number is
            // silently ignored.
            if (command.getCommandType() == 8) {
                try {
                    int id = Integer.parseInt(command.getLabel());
                    if (listener != null)
                        listener.handleExtraCommand(this, id);
                    return;
                } catch (Exception err) {
                    return;
                }
            }
            // In list mode the left and right commands come back as soft key presses, so the soft
            // key bar stays the single handler. Outside list mode their ids go straight to the
            // listener.
            if (command == leftCommand) {
                if (listMode) {
                    keyPressed(UiHelper.renderer.leftSoftKey);
                } else {
                    listener.handleExtraCommand(this, leftCommandId);
                }
                return;
            } else if (command == rightCommand) {
                if (listMode) {
                    keyPressed(UiHelper.renderer.rightSoftKey);
                } else {
                    listener.handleExtraCommand(this, rightCommandId);
                }
                return;
            } else if (command == menuCommand) {
                if (screenInfo != null)
                    listener.handleExtraCommand(this, screenInfo.menuActionId);
                return;
            } else if (UiHelper.soundOn && menuCommands.size() > 0) {
                int index;
                for (index = 0; index < menuCommands.size(); index++) {
                    if ((Command) menuCommands.elementAt(index) == command)
                        break;
                }
                if (index < menuCommands.size()) {
                    CheckItem item = (CheckItem) listMenu.getChild(index);
                    listener.handleExtraCommand(this, item.itemIndex);
                }
            }
            // Popup commands are matched by label, not by identity. A dialog's right label closes
            // the dialog without telling the listener, while the alert and hint bubble forward
            // their right id.
            if (dialog != null && dialog.visible) {
                if (!dialog.active) {
                    return;
                }
                if (command != null
                        && dialog.leftCommand != null
                        && command.getLabel().equals(dialog.leftCommand.getLabel())) {
                    listener.handleExtraCommand(this, dialog.leftCommandId);
                    return;
                } else if (command != null
                        && dialog.rightCommand != null
                        && command.getLabel().equals(dialog.rightCommand.getLabel())) {
                    dialog.deactivate();
                    dialog = null;
                }
                return;
            } else if (alertBox != null && alertBox.visible) {
                if (!alertBox.active) {
                    return;
                }
                if (command != null
                        && alertBox.leftCommand != null
                        && command.getLabel().equals(alertBox.leftCommand.getLabel())) {
                    listener.handleExtraCommand(this, alertBox.leftCommandId);
                    return;
                } else if (command != null
                        && alertBox.rightCommand != null
                        && command.getLabel().equals(alertBox.rightCommand.getLabel())) {
                    listener.handleExtraCommand(this, alertBox.rightCommandId);
                }
                return;
            } else if (hintBubble != null && hintBubble.visible) {
                if (!hintBubble.active) {
                    return;
                }
                if (command != null
                        && hintBubble.leftCommand != null
                        && command.getLabel().equals(hintBubble.leftCommand.getLabel())) {
                    listener.handleExtraCommand(this, hintBubble.leftCommandId);
                    return;
                } else if (command != null
                        && hintBubble.rightCommand != null
                        && command.getLabel().equals(hintBubble.rightCommand.getLabel())) {
                    listener.handleExtraCommand(this, hintBubble.rightCommandId);
                }
                return;
            } else {
                return;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * With commandsEnabled false a command is neither registered nor tracked. The commands vector
     * mirrors exactly what was registered.
     */
    public synchronized void addCommand(Command command) {
        if (commandsEnabled) {
            super.addCommand(command);
            commands.addElement(command);
        }
    }

    /**
     * Removes from the platform and the tracking vector even if the command was never added.
     */
    public void removeCommand(Command command) {
        super.removeCommand(command);
        commands.removeElement(command);
    }

    /**
     * The current pair is saved only when nothing is saved yet, so nested calls keep the first
     * pair. From 5/6, setSoftKeys(1, 2) then setSoftKeys(3, 4) still restores 5/6. If both current
     * ids are -1, nothing counts as saved and restoreSoftKeys does nothing. The menu command is
     * removed but kept in menuCommand.
     */
    public final synchronized void setSoftKeys(int leftCommandId, int rightCommandId) {
        // Remember the current soft keys once so restoreSoftKeys can bring them back
        if (savedLeftId == -1 && savedRightId == -1) {
            savedLeftId = this.leftCommandId;
            savedRightId = this.rightCommandId;
        }
        this.leftCommandId = leftCommandId;
        this.rightCommandId = rightCommandId;
        if (leftCommand != null) {
            removeCommand(leftCommand);
        }
        if (menuCommand != null) {
            removeCommand(menuCommand);
        }
        if (rightCommand != null) {
            removeCommand(rightCommand);
        }
        if (UiHelper.soundOn && menuCommands.size() > 0) {
            removeListCommands();
        }
        if (leftCommandId != -1) {
            leftCommand = UiHelper.createLeftCommand(leftCommandId);
            if (!UiHelper.soundOn || leftCommandId != 4) {
                addCommand(leftCommand);
            }
        }
        if (rightCommandId != -1) {
            rightCommand = UiHelper.createRightCommand(rightCommandId);
            if (!UiHelper.soundOn || rightCommandId != 4) {
                addCommand(rightCommand);
            }
        }
        // In list mode the soft key bar shows the new pair.
        if (listMode) {
            softKeyBar.upIndex = this.leftCommandId;
            softKeyBar.downIndex = this.rightCommandId;
        }
    }

    /**
     * Nothing happens when no pair is saved. Otherwise the saved ids come back and the saved slots
     * return to -1, ready for the next setSoftKeys.
     */
    public final synchronized void restoreSoftKeys() {
        if (savedLeftId == -1 && savedRightId == -1) {
            return;
        }
        leftCommandId = savedLeftId;
        rightCommandId = savedRightId;
        savedLeftId = -1;
        savedRightId = -1;
        if (leftCommand != null) {
            removeCommand(leftCommand);
        }
        if (rightCommand != null) {
            removeCommand(rightCommand);
        }
        if (leftCommandId != -1) {
            leftCommand = UiHelper.createLeftCommand(leftCommandId);
            if (!UiHelper.soundOn || leftCommandId != 4) {
                addCommand(leftCommand);
            }
        }
        // With sound on and list items present, list commands come back in place of the menu
        // command; as in applyScreenInfo only outside list mode, where no soft key bar opens it.
        if (UiHelper.soundOn && !listMode && (listMenu != null && listMenu.getChildCount() > 0)) {
            addListCommands();
        } else if (menuCommand != null) {
            if (!UiHelper.soundOn || !menuCommand.getLabel().equalsIgnoreCase(UiStrings.labels[4])) {
                addCommand(menuCommand);
            }
        }
        // The right command is registered only when no menu command and, with sound on, no list
        // commands hold the right slot, and it is not id 4 with sound on.
        if (rightCommandId != -1) {
            rightCommand = UiHelper.createRightCommand(rightCommandId);
            if (menuCommand == null && (!UiHelper.soundOn || menuCommands.size() <= 0)
                    && (!UiHelper.soundOn || rightCommandId != 4)) {
                addCommand(rightCommand);
            }
        }
        if (listMode) {
            softKeyBar.upIndex = leftCommandId;
            softKeyBar.downIndex = rightCommandId;
        }
    }

    /**
     * Builds one command per list item label in child order; every child of listMenu must be a
     * CheckItem.
     */
    private void addListCommands() {
        for (int i = 0; i < listMenu.getChildCount(); i++) {
            CheckItem item = (CheckItem) listMenu.getChild(i);
            Command command = UiHelper.createCommand(item.label);
            addCommand(command);
            menuCommands.addElement(command);
        }
    }

    /**
     * Unregisters every list command and empties the vector, so menuCommands.size() > 0 again
     * means list commands are installed.
     */
    private void removeListCommands() {
        for (int i = 0; i < menuCommands.size(); i++) {
            removeCommand((Command) menuCommands.elementAt(i));
        }
        menuCommands.removeAllElements();
    }

    /**
     * Layout is not recomputed here; the listener is told through id 77 and the screen repaints.
     */
    public void sizeChanged(int width, int height) {
        if (listener != null) {
            listener.handleExtraCommand(this, 77);
        }
        repaint();
    }
}
