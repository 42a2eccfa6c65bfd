package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Measures and draws TextItem fonts with the device's system fonts. The name gives the size
 * (TextItem.SMALL_KEY "FS" small, "FM" medium, "FL" large) and the family the style ("bold",
 * "italic", "bolditalic", anything else plain).
 */
public final class FontMetrics {
    /**
     * Fonts are cached per name and family pair, so each pair builds its Font only once and later
     * measuring and drawing reuse it.
     */
    private Hashtable fonts = new Hashtable();

    public final TextItem createItem(String name, String family, String variant) {
        Font font = fontOf(name, family);
        // The item's width is taken from 'W'. Its height is set from the same system font, so both
        // describe the font that drawText uses.
        TextItem item = new TextItem(name, family, variant, font.charWidth('W'));
        item.height = font.getHeight();
        return item;
    }

    /**
     * Reads a font description: three UTF strings, the name, family and variant.
     */
    public final TextItem read(DataInputStream in) throws IOException {
        String name = in.readUTF();
        String family = in.readUTF();
        String variant = in.readUTF();
        return createItem(name, family, variant);
    }

    public final int widthOf(TextItem item, char ch) {
        return fontOf(item.name, item.family).charWidth(ch);
    }

    /**
     * Draws the text in the given colour at the anchor point.
     */
    public final void drawText(TextItem item, Object graphics, int x, int y, String text, int color, int anchor) {
        Graphics g = (Graphics) graphics;
        g.setFont(fontOf(item.name, item.family));
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    private Font fontOf(String name, String family) {
        String key = name + "/" + family;
        Font font = (Font) fonts.get(key);
        if (font == null) {
            // Any name other than "FM" or "FL", null included, gives the small size.
            int size = Font.SIZE_SMALL;
            if ("FM".equals(name)) {
                size = Font.SIZE_MEDIUM;
            } else if ("FL".equals(name)) {
                size = Font.SIZE_LARGE;
            }
            int style = Font.STYLE_PLAIN;
            if ("bold".equals(family)) {
                style = Font.STYLE_BOLD;
            } else if ("italic".equals(family)) {
                style = Font.STYLE_ITALIC;
            } else if ("bolditalic".equals(family)) {
                style = Font.STYLE_BOLD | Font.STYLE_ITALIC;
            }
            // The face is always the system face; only size and style vary.
            font = Font.getFont(Font.FACE_SYSTEM, style, size);
            fonts.put(key, font);
        }
        return font;
    }
}
