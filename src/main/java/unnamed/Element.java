package unnamed;

import java.util.Vector;

public abstract class Element implements Drawable {
    public byte type;
    public Vector points = new Vector();
    public int steps;

    /**
     * Kind 3 uses half of a scale-dependent width: width code 2 above scale 100, code 3 otherwise.
     * Other kinds use the width minus 2, with kinds above 3 falling back to code 0.
     */
    public Element(int scale, byte kind) {
        type = kind;
        if (kind == 3) {
            if (scale > 100) {
                steps = ColorStore.lineWidth((byte) 2) >> 1;
            } else {
                steps = ColorStore.lineWidth((byte) 3) >> 1;
            }
        } else {
            steps = ColorStore.lineWidth(kind > 3 ? (byte) 0 : kind) - 2;
        }
    }

    public abstract void draw(Object target);

    public final int priority() {
        return type;
    }

    /**
     * Returns null if the factory throws, or a partly filled handler if a later step throws. The
     * handler shares this element's points vector rather than a copy.
     */
    public final ItemList build(ObjectFactory factory) {
        ItemList handler = null;
        try {
            handler = factory.createHandler();
            handler.dirty = false;
            handler.kind = type;
            handler.items = points;
            computeOffsets(points, steps, handler.listeners, handler.pending);
        } catch (Exception ex) {
            // fall through
        }
        return handler;
    }

    // Walks the input polyline, temporarily duplicating the first and last vertices, and for
    // each vertex computes a pair of points offset perpendicular to the line between its
    // neighbors (by half of `halfWidth`), emitting the result into `primaryOutputs` and
    // `secondaryOutputs`.
    public static void computeOffsets(Vector pts, int halfWidth, Vector primaryOutputs, Vector secondaryOutputs) {
        // With fewer than two vertices there is no direction to offset along, so nothing is
        // emitted.
        if (pts.size() < 2) {
            return;
        }
        // Padding both ends lets the first and last vertices use themselves as the missing
        // neighbor, so every original vertex gets one output pair.
        pts.insertElementAt(pts.elementAt(0), 0);
        pts.addElement(pts.elementAt(pts.size() - 1));
        int last = pts.size() - 1;
        int idx = 1;
        while (idx < last) {
            int[] prev = (int[]) pts.elementAt(idx - 1);
            int[] mid = (int[]) pts.elementAt(idx);
            int[] nxt = (int[]) pts.elementAt(idx + 1);

            int px = prev[0];
            int py = prev[1];
            int mx = mid[0];
            int my = mid[1];
            int nx = nxt[0];
            int ny = nxt[1];

            // direction vector from prev to next
            int dx = nx - px;
            int dy = ny - py;
            int len = Geometry.distance(dx, dy);

            // direction scaled to half of halfWidth
            int pdx;
            int pdy;
            // Coincident neighbors give no direction, so both offsets collapse onto the vertex
            // itself.
            if (len == 0) {
                pdx = 0;
                pdy = 0;
            } else {
                // The direction is scaled to halfWidth and then halved. For example, halfWidth 8
                // along dx 10, dy 0 with length 10 gives pdx 4, so the two points sit 4 either
                // side.
                pdx = (halfWidth * dx) / len >> 1;
                pdy = (halfWidth * dy) / len >> 1;
            }

            // Swapping the components rotates the direction a quarter turn, so the left and right
            // points are mirror images across the vertex.
            int leftX = mx + pdy;
            int leftY = my - pdx;
            int rightX = mx - pdy;
            int rightY = my + pdx;

            int[] leftPt = new int[] {leftX, leftY};
            int[] rightPt = new int[] {rightX, rightY};

            primaryOutputs.addElement(leftPt);
            secondaryOutputs.addElement(rightPt);
            idx++;
        }
        // remove the temporary duplicated endpoints
        pts.removeElementAt(0);
        pts.removeElementAt(pts.size() - 1);
    }
}
