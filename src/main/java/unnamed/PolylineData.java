package unnamed;

import java.util.Vector;

/**
 * A projected closed shape (an area, or the route guide) of one map type.
 */
public abstract class PolylineData implements Drawable {
    /**
     * The map type also serves as the drawing priority; see priority().
     */
    public byte type;
    public Vector points = new Vector();

    public PolylineData(byte type) {
        this.type = type;
    }

    public int priority() {
        return type;
    }
}
