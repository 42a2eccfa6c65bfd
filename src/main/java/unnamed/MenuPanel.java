/*
 * Draws a soft-key bar and turns left and right soft-key presses into commands, or into showing
 * and hiding a pop-up option list. The left and right labels come from upIndex and downIndex,
 * which index UiStrings.labels. A value equal to size or 36 marks that side as the menu toggle.
 * openInternal builds the list on first use and fills it; handleKey then routes keys to the list,
 * a focused item or the owner's listener. paint and notifyChanged assume posX, posY, width and
 * height are already set.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Soft-key bar showing the left and right command labels, with an optional pop-up option list.
public final class MenuPanel extends Widget {
    public GameScreen owner = null;
    public int upIndex = -1;
    public int downIndex = -1;
    public int targetIndex = -1;
    private ImageItem focusedItem = null;
    public byte state = -1;
    private boolean visible2 = true;
    public OptionList submenu;
    private boolean canEnterKey = true;
    private boolean canLeaveKey = true;
    private boolean leftPressed = false;
    private boolean rightPressed = false;
    public boolean autoClose = false;
    private Image background;
    private boolean active;
    public int size = 9;

    public MenuPanel() {
        background = ImageLoader.loadImage(UiHelper.config.softKeyBarImage);
    }

    public final void setActive(boolean b) {
        active = b;
        if (submenu != null) {
            submenu.setActive(active);
            if (!active) submenu.deactivate();
        }
    }

    public final void clearSubmenu() {
        submenu = null;
    }

    public final void open(String title, int code) {
        openInternal(title, code, (byte) 1);
    }

    /**
     * Type 0 anchors a plain list at the bar's left corner, and type 1 an indented list at its
     * right edge. Once one side has claimed the menu, calls for the other side are ignored. open
     * always passes type 1.
     */
    private synchronized void openInternal(String title, int code, byte type) {
        if (type == 0) {
            if (state == 1) return;
            state = 0;
            // Setting the index to size makes handleKey treat that soft key as the menu toggle.
            upIndex = size;
            if (submenu == null) {
                submenu = new OptionList(OptionList.TYPE_PLAIN, posX, posY);
                submenu.host = owner;
            }
        } else {
            if (state == 0) return;
            state = 1;
            downIndex = size;
            if (submenu == null) {
                submenu = new OptionList(OptionList.TYPE_INDENT, posX + width, posY);
                submenu.host = owner;
            }
        }
        submenu.addItem(title, code);
        if (owner != null) owner.setListMenu(submenu);
    }

    /**
     * An item with its own focus index supplies the right label. Otherwise the label falls back to
     * downIndex, and only an item with an alternate index keeps focus to receive the select key.
     */
    public final synchronized void setFocus(ImageItem item) {
        if (item == null) return;
        if (item.focusIndex != -1) {
            targetIndex = item.focusIndex;
            focusedItem = item;
        } else if (item.altFocusIndex != -1) {
            targetIndex = downIndex;
            focusedItem = item;
        } else {
            targetIndex = downIndex;
            focusedItem = null;
        }
    }

    public final boolean handleSoftKey(int key) {
        int nextIdx = findNextIndex(key);
        // The select key stands for the right soft key, and the back key for the left one.
        if ((key == UiHelper.renderer.selectKey && canEnterKey) || (nextIdx == 5 && rightPressed)) {
            return handleKey(UiHelper.renderer.rightSoftKey);
        }
        if ((key == UiHelper.renderer.backKey && canLeaveKey) || (nextIdx == 2 && leftPressed)) {
            return handleKey(UiHelper.renderer.leftSoftKey);
        }
        return false;
    }

    public final boolean handleKey(int key) {
        if (owner == null) return false;
        if (!visible2) return false;

        boolean down = (key == UiHelper.renderer.rightSoftKey && (downIndex == size || downIndex == 36));
        boolean up = (key == UiHelper.renderer.leftSoftKey && (upIndex == size || upIndex == 36));

        if ((down || up) && submenu != null) {
            // A side that opens the hidden list gets label 36 before the toggle. For example, with
            // downIndex 9 and the list hidden, the right key sets rightCommandId to 36 and shows
            // the list.
            if (up && !submenu.visible) submenu.leftCommandId = 36; else submenu.leftCommandId = upIndex;
            if (down && !submenu.visible) submenu.rightCommandId = 36; else submenu.rightCommandId = downIndex;
            submenu.toggle();
            if (!submenu.visible) owner.restoreSoftKeys();
            return true;
        }

        if (submenu != null && submenu.visible && submenu.enabled) {
            submenu.handleKey(key);
            // Without autoClose the visible list takes every key; with it, soft keys also go on to
            // the command handling below.
            if (!autoClose || key != UiHelper.renderer.rightSoftKey && key != UiHelper.renderer.leftSoftKey) return true;
        }

        if (key == UiHelper.renderer.rightSoftKey) {
            int target = (targetIndex != -1) ? targetIndex : downIndex;
            if (target == -1) return false;
            // With no focused item, downIndex goes to the owner's listener; otherwise the focused
            // item gets a select key.
            if (focusedItem == null && owner.listener != null) {
                if (autoClose && submenu != null && submenu.visible) submenu.deactivate();
                if (downIndex == -1) return false;
                owner.listener.handleExtraCommand(owner, downIndex);
            } else {
                focusedItem.keyHandled = true;
                focusedItem.handleKey(UiHelper.renderer.selectKey);
            }
            return true;
        }

        if (key == UiHelper.renderer.leftSoftKey) {
            if (owner.listener != null) {
                if (upIndex == -1) return false;
                if (autoClose && submenu != null && submenu.visible) submenu.deactivate();
                // While the left-side menu is open, the owner's own left command is sent instead
                // of upIndex.
                if (state == 0) {
                    owner.listener.handleExtraCommand(owner, owner.leftCommandId);
                } else {
                    owner.listener.handleExtraCommand(owner, upIndex);
                }
            }
            return true;
        }
        return false;
    }

    public final void paint(Graphics g) {
        g.translate(posX, posY);
        TextItem f = UiHelper.getCachedFont(2);
        if (background != null) {
            int i = 0;
            // Tiles are drawn until they cover the full width. For width 176 and a 40-pixel image,
            // 176/40+1 gives 5 tiles, or 200 pixels.
            while (i < width / background.getWidth() + 1) {
                g.drawImage(background, background.getWidth() * i, 0, 20);
                i++;
            }
        }
        if (visible2) {
            int h = f.height;
            // left command label
            if (upIndex >= 0 && upIndex < UiStrings.labels.length) {
                // Anchor 20 is TOP|LEFT; the text is vertically centred in the bar.
                f.draw(g, 4, (height - h) / 2, UiStrings.labels[upIndex], 0, 20);
            }
            int itemChoice = -1;
            if (targetIndex >= 0 && targetIndex < UiStrings.labels.length) {
                itemChoice = targetIndex;
            } else if (downIndex >= 0 && downIndex < UiStrings.labels.length) {
                itemChoice = downIndex;
            }
            // Index 0 is never drawn on the right.
            if (itemChoice > 0) {
                f.draw(g, width - 4, (height - h) / 2, UiStrings.labels[itemChoice], 0, Graphics.TOP | Graphics.RIGHT);
            }
        }
        g.translate(-posX, -posY);
    }

    public final void notifyChanged() {
        if (owner == null) return;
        owner.repaintRegion(posX, posY, width, height);
        if (submenu != null && submenu.visible) {
            // Resetting the list to its current bounds makes it update after the bar is repainted.
            submenu.setBounds(submenu.posX, submenu.posY, submenu.width, submenu.height);
        }
    }
}
