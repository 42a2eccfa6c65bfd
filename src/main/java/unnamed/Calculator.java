package unnamed;

/**
 * Follows the navigator's position from fix to fix: it keeps the position on the current leg,
 * and says when the route is lost and a new one is needed.
 */
public final class Calculator {

    /** Heading tolerance in degrees; 180 or more turns rerouting on backward progress off. */
    public static int maxAngle = 90;

    /** Fixes in a row off the leg before a new route is asked for. */
    private static final int OFF_ROUTE_LIMIT = 3;

    /** Half width of each road class (as map tile section types), latitude units. */
    private static final int[] ROAD_MARGIN = { 20, 20, 60, 40, 40, 20, 20 };

    /** Set when the next failed match must end in a new route. */
    public boolean forceRecalc;

    private Navigator navigator;
    private long lastRecordId = -1;
    private int misses;

    public Calculator(Navigator navigator) {
        this.navigator = navigator;
    }

    /**
     * Returns 0 when the fix moved the position along the leg, 1 when a new route is needed,
     * 2 with no fix, 3 when the fix is not newer than the last one, 4 when the fix is off the
     * leg but not yet for long.
     */
    public byte evaluate(PersistentState fix, Coords route) {
        if (fix == null) {
            return 2;
        }
        // An old or repeated fix is ignored, so one fix cannot count twice toward the miss limit.
        if (fix.recordId <= lastRecordId) {
            return 3;
        }
        lastRecordId = fix.recordId;
        RouteMatcher matcher = navigator.routeRequester;
        // Only the current leg is tried; 0 means the fix matched it.
        if (matcher.match(fix, new RouteLeg[] { route.leg }, route, false, false, false) == 0) {
            route.accept(matcher.bestSegment);
            navigator.segmentIndex = route.segmentIndex;
            misses = 0;
            return 0;
        }
        // forceRecalc turns the first failed match into a new route instead of waiting for three
        // misses.
        if (++misses >= OFF_ROUTE_LIMIT || forceRecalc) {
            return 1;
        }
        return 4;
    }

    /** A new match was taken over from outside: the count of missed fixes starts again. */
    public void onRouteChanged() {
        // Clears forceRecalc too, so a request to reroute ends with the new match.
        misses = 0;
        forceRecalc = false;
    }

    public void reset() {
        // -1 lets the first fix be taken even with record id 0.
        lastRecordId = -1;
        misses = 0;
        forceRecalc = false;
    }

    /** wanted when that route has steps, else the first route that has any, else 0. */
    public static int pickRoute(int wanted, RouteLeg[] routes) {
        if (wanted >= 0 && wanted < routes.length && routes[wanted] != null
                && routes[wanted].stepCount() > 0) {
            return wanted;
        }
        for (int i = 0; i < routes.length; i++) {
            if (routes[i] != null && routes[i].stepCount() > 0) {
                return i;
            }
        }
        // Also 0 when no route has steps or routes is empty, so index 0 may itself have no steps.
        return 0;
    }

    /**
     * How far a fix may lie from a road of the class roadType and still be on it: the road's half
     * width plus the fix's accuracy (its extra field, latitude units).
     */
    public static int estimate(int roadType, PersistentState fix) {
        // A road class outside the table gets 20.
        int margin = roadType >= 0 && roadType < ROAD_MARGIN.length ? ROAD_MARGIN[roadType] : 20;
        // Accuracy below 15 counts as 15; e.g. road type 2 with extra 10 gives 60 + 15 = 75.
        return margin + Math.max(fix.extra, 15);
    }
}
