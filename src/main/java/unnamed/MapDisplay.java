package unnamed;

/**
 * What the Navigator tells the screen while it follows a route.
 */
public interface MapDisplay {

    void clear();

    void flush();

    /** Index of the step being driven. */
    void setSegment(int index);

    /** New position on leg: packedFix is the fix's speed, fix the fix itself (may be null). */
    void update(RouteLeg leg, Coords position, int packedFix, PersistentState fix);

    /** The route followed changed to the one with this id. */
    void showLeg(int legId, boolean recalculating);
}
