package unnamed;

/**
 * One route (leg) as a list of steps.
 */
public interface RouteLeg {

    /** Route id, as chosen and shown. */
    int getId();

    /** Id that goes into the record id of the leg's positions. */
    long getLegId();

    /** Velocity parts given to the leg's start position. */
    int getLow();

    int getHigh();

    /** How far progress along the leg may run backwards before a new route is asked for. */
    int getMaxDeviation();

    /**
     * RouteModel passes segment indexes here and checks the result for null.
     */
    RouteStep getStep(int index);

    int stepCount();
}
