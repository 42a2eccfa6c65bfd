package unnamed;

/**
 * One crossing of a scan line: its x and the next crossing of the same line.
 */
public final class Node {

    public int x;
    /**
     * Null ends the list of crossings for this scan line.
     */
    public Node next;
}
