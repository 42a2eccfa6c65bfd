package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A circle on the map through two clip points: the centre and a point of the rim.
 */
public final class CircleFeature extends SignShape implements Drawable {

    public final void draw(Object graphics) {
        // Needs both the centre and the rim point; with fewer nothing is drawn.
        if (projected == null || projected.size() < 2) {
            return;
        }
        int[] c = (int[]) projected.elementAt(0);
        int[] rim = (int[]) projected.elementAt(1);
        int dx = rim[0] - c[0];
        int dy = rim[1] - c[1];
        // The radius is the distance to the rim point; e.g. dx 3 and dy 4 give 5.
        int r = (int) Math.sqrt((double) (dx * dx + dy * dy));
        Graphics g = (Graphics) graphics;
        g.setColor(ColorStore.selectedColor);
        // drawArc takes the bounding square, so the corner is the centre less r.
        g.drawArc(c[0] - r, c[1] - r, 2 * r, 2 * r, 0, 360);
    }
}
