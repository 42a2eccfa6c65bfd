/*
 * Draws this item's path with the shared line renderer, choosing the pen color from ColorStore:
 * the dirty color, a per-kind color, or the selected color when highlighted.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ColoredItem extends ItemList {
    public final void draw(Object graphics) {
        Graphics g = (Graphics) graphics;
        int color = 0;

        if (dirty) {
            color = ColorStore.dirtyColor;
        } else {
            // Kinds above 5 share the color of kind 5, so kind 8 draws like kind 5.
            color = ColorStore.getColor(kind > 5 ? (byte) 5 : kind);
        }

        g.setColor(color);
        try {
            LineRenderer.getInstance().drawPath(this, g, false);
        } catch (Exception ignored) {
        }
    }

    public final void paintSelected(Object graphics) {
        Graphics g = (Graphics) graphics;
        g.setColor(ColorStore.selectedColor);
        LineRenderer.getInstance().drawPath(this, g, true);
    }
}
