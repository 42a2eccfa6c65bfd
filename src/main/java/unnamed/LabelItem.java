package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The label row of a TreeWidget node. State 1 marks a node that opens ("+", or "-" while it is
 * open and highlighted); state 0 is a leaf. Taking focus scrolls the row into view.
 */
public final class LabelItem extends Widget {
    public static int DEFAULT_HEIGHT = 20;
    private static final int FONT = 3;
    public String text;
    public boolean highlighted;
    private int state;

    public LabelItem(String text, int height) {
        this.text = text == null ? "" : text;
        // The row is at least the font height plus 4, so the text keeps 2 pixels above and below.
        this.height = Math.max(height, UiHelper.getCachedFont(FONT).height + 4);
        // Rows span the full screen width.
        this.width = UiHelper.renderer.screenWidth;
    }

    public final void setState(int state) {
        this.state = state;
        // The sign drawn depends on state, so a change is announced.
        notifyChanged();
    }

    public final void onShown() {
        if (this.parent instanceof TreeWidget) {
            ((TreeWidget) this.parent).hitTest(this.posY, this.height);
        }
        super.onShown();
    }

    public final void paint(Graphics g) {
        TextItem font = UiHelper.getCachedFont(FONT);
        boolean focused = isFocused();
        if (focused) {
            g.setColor(0x0F4ECE);
            g.fillRect(0, 0, this.width, this.height);
        }
        int color = focused ? 0xFFFFFF : 0;
        // This centres the text vertically. For example, height 20 with a font 14 high gives y 3.
        int y = (this.height - font.height) >> 1;
        if (this.state == 1) {
            font.draw(g, 3, y, this.highlighted ? "-" : "+", color, 20);
        }
        // Text always starts at x 14 so leaves and nodes line up, with the sign at x 3.
        font.draw(g, 14, y, this.text, color, 20);
    }
}
