/*
 * Draws the hint box for the results map, telling how many numbered places the digit keys can
 * pick; its size is fixed once, and nothing is drawn while count is zero or less.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The hint on the results map that the numbered places can be picked with the digit keys.
 */
public final class Badge extends Widget {
    private static final int FONT = 6;
    public int count;

    public Badge() {
        this.focusable = false;
        TextItem font = UiHelper.getCachedFont(FONT);
        // Sized for a count of nine, the widest text paint ever shows, so later counts always fit.
        this.width = font.stringWidth(text(9)) + 12;
        this.height = font.height + 6;
    }

    private static String text(int count) {
        return count == 1 ? "Press 1 to pick" : "Press 1-" + count + " to pick";
    }

    public final void paint(Graphics g) {
        if (this.count <= 0) {
            return;
        }
        TextItem font = UiHelper.getCachedFont(FONT);
        g.setColor(0xFFFFE0);
        g.fillRoundRect(0, 0, this.width - 1, this.height - 1, 6, 6);
        g.setColor(0x606060);
        g.drawRoundRect(0, 0, this.width - 1, this.height - 1, 6, 6);
        // A count above nine reads as 1-9, which keeps the text within the width set in the
        // constructor.
        font.draw(g, this.width >> 1, 3, text(Math.min(this.count, 9)), 0, 17);
    }
}
