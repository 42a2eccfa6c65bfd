package unnamed;

import java.util.Vector;

/**
 * Places the street names of one frame: a name is kept (left dirty) only when its box lies on
 * the screen, off the route guide and clear of the names placed before it.
 */
public final class Tracker {
    private int width;
    private int height;
    private ArrowListener surface;

    /**
     * Must be called once per frame before track; every later name is tested against these bounds
     * and this surface.
     */
    public final void begin(int width, int height, ArrowListener surface) {
        this.width = width;
        this.height = height;
        this.surface = surface;
    }

    public final void track(ListingItem item) {
        int[] box = ArrowListener.labelBox(item);
        // Cleared first so that every early return leaves the name unplaced.
        item.dirty = false;
        if (box == null || box[0] < 0 || box[1] < 0 || box[0] + box[2] > width || box[1] + box[3] > height) {
            return;
        }
        int[] route = surface.routeBounds;
        // routeBounds is read as [minX, minY, maxX, maxY], unlike the [x, y, w, h] label boxes.
        if (route != null && overlaps(box, route[0], route[1], route[2], route[3])) {
            return;
        }
        // Layer 0 holds the boxes kept earlier this frame; this box joins it only after every test
        // has passed.
        Vector taken = (Vector) surface.layerAt(0);
        for (int i = 0; i < taken.size(); i++) {
            int[] other = (int[]) taken.elementAt(i);
            if (overlaps(box, other[0], other[1], other[0] + other[2], other[1] + other[3])) {
                return;
            }
        }
        taken.addElement(box);
        item.dirty = true;
    }

    private static boolean overlaps(int[] box, int minX, int minY, int maxX, int maxY) {
        // The comparisons are strict, so boxes that only share an edge do not overlap.
        return box[0] < maxX && box[0] + box[2] > minX && box[1] < maxY && box[1] + box[3] > minY;
    }
}
