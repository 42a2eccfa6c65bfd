package unnamed;

import java.util.Vector;

/**
 * A pooled map shape: either a plain outline in items, or the two sides of a line in listeners
 * and pending. dirty marks a route piece.
 */
public abstract class ItemList implements Drawable {
    public boolean dirty;
    public byte kind;
    public Vector items;
    public Vector listeners = new Vector();
    public Vector pending = new Vector();

    /**
     * The kind byte doubles as the draw priority.
     */
    public int priority() {
        return kind;
    }
}
