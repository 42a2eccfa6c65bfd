package unnamed;

/**
 * Receives what a TaskRunner finds while it matches fixes to routes before guidance starts.
 */
public abstract class RouteHost {

    /** Set when the host wants the last result again once the fixes stop coming. */
    public boolean ready;

    public abstract void beginWork();

    public abstract void finishWork();

    public abstract void beginStep(int priority);

    /**
     * RouteModel accepts a null position, or one without a leg.
     */
    public abstract void report(PersistentState fix, Coords position);
}
