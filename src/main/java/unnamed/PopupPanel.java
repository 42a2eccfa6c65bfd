/*
 * Builds a popup from label and id pairs, stacking one CheckItem per label under an optional
 * title, then sizes it and centres it on the screen. UP and DOWN move focus between rows, and
 * select or FIRE closes the popup and passes the focused row's itemIndex to onLayout. onLayout
 * hands that id to chooser when one is set, or else to the host screen's listener. paint draws the
 * border, title and rows in panel-local coordinates.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Titled list popup shown in a GameScreen's hintBubble slot. Choosing a row closes the popup and
 * sends the row's id to the screen's listener; the soft keys send their own command ids.
 */
public final class PopupPanel extends BorderedPanel {
    private static final int FONT = 3;
    private String title;
    /** An option row whose choice this popup edits in place of sending ids. */
    ImageItem chooser;

    public PopupPanel(String title) {
        this.title = title;
    }

    public final void setItems(String[] labels, int[] ids) {
        removeAllChildren();
        TextItem font = UiHelper.getCachedFont(FONT);
        // Rows start below the corner and, when there is a title, below one font line plus 4 px;
        // for example cornerSize 4 and font height 12 give a top of 20.
        int top = this.cornerSize + (this.title != null ? font.height + 4 : 0);
        // The title counts toward the width, so it keeps its room even when every label is
        // shorter.
        int w = this.title != null ? font.stringWidth(this.title) : 0;
        int y = top;
        for (int i = 0; i < labels.length; i++) {
            // labels and ids are read by the same index, so ids needs at least as many entries as
            // labels.
            CheckItem row = new CheckItem(labels[i], ids[i], 1);
            w = Math.max(w, row.width);
            row.posY = y;
            y += row.height;
            addChild(row);
        }
        // The width is the widest text plus both corners and 8 px, but never more than the screen
        // width minus 8.
        int max = UiHelper.renderer.screenWidth - 8;
        this.width = Math.min(max, w + 2 * this.cornerSize + 8);
        // Row widths are set only once the panel width is known, so every row spans the full inner
        // width whatever its label.
        for (int i = 0; i < getChildCount(); i++) {
            Widget row = getChild(i);
            row.posX = this.cornerSize;
            row.width = this.width - 2 * this.cornerSize;
        }
        // Continuing the example, two rows 15 px high end at y 50, giving a height of 54.
        this.height = y + this.cornerSize;
        // Shifting right by one halves the free space, which centres the panel.
        this.posX = (UiHelper.renderer.screenWidth - this.width) >> 1;
        this.posY = (UiHelper.renderer.screenHeight - this.height) >> 1;
    }

    public final void show() {
        activate();
    }

    public final void hide() {
        deactivate();
    }

    public final String selectedLabel() {
        Widget row = getFocusedChild();
        return row instanceof CheckItem ? ((CheckItem) row).label : null;
    }

    public final boolean handleKey(int key) {
        int action = -1;
        // Game actions are looked up only for negative key codes with a host, so positive codes
        // such as digits never count as a direction or FIRE.
        if (this.host != null && key < 0) {
            try {
                action = ((Canvas) this.host).getGameAction(key);
            } catch (Exception e) {
                action = -1;
            }
        }
        Widget row = getFocusedChild();
        if ((key == UiHelper.renderer.selectKey || action == Canvas.FIRE) && row instanceof CheckItem) {
            onLayout(((CheckItem) row).itemIndex);
            return true;
        }
        if (action == Canvas.UP || action == Canvas.DOWN) {
            // Focus moves one row and a repaint is asked for only if it moved; the key is consumed
            // even at the first or last row.
            if (action == Canvas.UP ? focusPrevious() : focusNext()) {
                notifyChanged();
            }
            return true;
        }
        return super.handleKey(key);
    }

    public final void onLayout(int id) {
        // The popup is made inactive before the id goes out, so it is already closed when the
        // receiver runs.
        deactivate();
        if (this.chooser != null) {
            this.chooser.choose(id);
        } else if (this.host != null && this.host.listener != null) {
            this.host.listener.handleExtraCommand(this.host, id);
        }
    }

    public final void paint(Graphics g) {
        if (!this.visible) {
            return;
        }
        // Border, title and children are drawn relative to the panel's corner; the closing
        // translate must undo this one, or later painting is offset.
        g.translate(this.posX, this.posY);
        paintBorder(g);
        if (this.title != null) {
            TextItem font = UiHelper.getCachedFont(FONT);
            // The title is cut to the width minus 8 by ImageItem.fit and centred at the top, since
            // anchor 17 is HCENTER with TOP.
            font.draw(g, this.width >> 1, this.cornerSize + 2, ImageItem.fit(font, this.title, this.width - 8), 0, 17);
        }
        paintChildren(g);
        g.translate(-this.posX, -this.posY);
    }
}
