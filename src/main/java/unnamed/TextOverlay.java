package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A small text box drawn over the map, its pointer on a screen point (the route choice labels).
 */
public final class TextOverlay extends Widget {
    private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private String text = "";

    /** Puts the box above (x, y), centred. */
    public final void showLabel(int x, int y, String text) {
        this.text = text;
        // 6 pixels of padding, 3 on each side.
        int w = font.stringWidth(text) + 6;
        int h = font.getHeight() + 6;
        // The box bottom sits at y, so the pointer tip touches the point.
        setBounds(x - w / 2, y - h, w, h);
    }

    public final void paint(Graphics g) {
        // The bottom 4 pixels hold the pointer; with a 12-pixel font the box is 18 tall and its
        // body 14.
        int h = height - 4;
        g.setColor(0xffffff);
        g.fillRect(0, 0, width, h);
        g.fillTriangle(width / 2 - 3, h, width / 2 + 3, h, width / 2, height);
        g.setColor(0x000000);
        g.drawRect(0, 0, width - 1, h - 1);
        g.setFont(font);
        g.drawString(text, width / 2, 1, Graphics.TOP | Graphics.HCENTER);
    }
}
