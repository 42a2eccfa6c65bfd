package unnamed;

import java.util.Vector;

/**
 * A point icon on the map: a map tile's point of interest, or a numbered search result.
 */
public final class Overlay extends SignShape implements Drawable {
    public int kind;
    public int index;
    private ArrowListener listener;

    public Overlay(int kind, ArrowListener listener, int index) {
        this.kind = kind;
        this.listener = listener;
        this.index = index;
    }

    public final void setCoords(int[] point) {
        // The array is kept by reference, so later writes to it take effect at the next update.
        origin = point;
        update();
    }

    /** Rebuilds the clip point from origin. */
    public final void update() {
        // With a null origin the previous clips are left in place.
        if (origin != null) {
            clips = new Vector();
            clips.addElement(new int[] { origin[0], origin[1], 0 });
        }
    }

    public final void draw(Object graphics) {
        // Without a listener draw paints nothing.
        if (listener != null) {
            listener.handle(graphics, this);
        }
    }
}
