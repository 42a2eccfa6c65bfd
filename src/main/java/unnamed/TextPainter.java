/*
 * Draws a listing item's label one character at a time, at positions and sizes stored in the
 * item's list.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class TextPainter {

    public int posX;

    public int posY;

    public static byte kind = 0;

    public static String charSet = "-/0123456789 ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    public static int xIndex = 0;

    public static int yIndex = 1;

    public static int sizeIndex = 2;

    public TextPainter(int x, int y, byte kind) {
        new Vector();
        posX = x;
        posY = y;
    }

    /**
     * Draws nothing in this class; because it is not final, a subclass can supply the glyph
     * drawing.
     */
    public void drawChar(char ch, int size, int x, int y, Graphics g) {
    }

    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    /**
     * Entry i of items is an int[] read at xIndex, yIndex and sizeIndex and paired with character
     * i of the label. The label must therefore be at least as long as the list, or charAt throws.
     */
    public final void drawItem(ListingItem item, Graphics g) {
        if (item != null && item.items != null) {
            for (int i = 0; i < item.items.size(); i++) {
                int[] xy = (int[]) item.items.elementAt(i);
                int x = xy[xIndex];
                int y = xy[yIndex];
                int diff = xy[sizeIndex];
                char ch = item.label.charAt(i);
                drawChar(ch, diff, x, y, g);
            }

        }
    }

}
