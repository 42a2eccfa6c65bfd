package unnamed;

/**
 * A labelled point of a map tile.
 */
public final class MarkerEvent {
    public int x;
    public int y;
    public int kind;
}
