/*
 * Builds a two-step route and a matching profile in setup, then feeds hand-made fixes to the route
 * follower. Setup parses a profile record through a ProtocolSession whose processRecord is
 * stubbed, and the tests then hand the profile values and extra ints from
 * ConfigStore.getInstance() to a RouteMatcher. The first two tests call Calculator.evaluate
 * directly on a Coords that starts at the route's beginning. The last test runs Navigator.navigate
 * with a fake GPS and with a display that records segment changes and the distance left.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/**
 * A route north along one street, then right (east) onto another, as the server sends it, followed
 * fix by fix.
 */
public class RouteFollowingTest {

    /**
     * A to B runs 690 units north along one longitude, and B to C runs 1000 units east along one
     * latitude.
     */
    static final int[] A = {3736510, -12203000};
    static final int[] B = {3737200, -12203000};
    static final int[] C = {3737200, -12202000};

    RouteSet route;
    int eastLength;

    @Before
    public void profileAndRoute() {
        // the profile record (46) of the login reply: matching bands and weights, the allowed
        // backward progress (slot 21), the time scale (slot 30) and the extra ints (tag 26)
        TxNode profile = new TxNode();
        profile.addValue(46);
        int[] head = {0, 5, 8, 100, 50, 10, 0, 0, 20, 0, 0, 1000, 0, 0, 0, 0, 5, 2};
        for (int i = 0; i < head.length; i++) {
            profile.addValue(head[i]);
        }
        TxNode tables = new TxNode();
        for (int i = 0; i <= 24; i++) {
            tables.addValue(i == 4 ? 300 : i == 13 ? 512 : 0);
        }
        profile.addChild(tables);
        TxNode extra = new TxNode();
        extra.addValue(26);
        for (int i = 0; i < 12; i++) {
            extra.addValue(i == 9 ? 2 : 0);
        }
        profile.addChild(extra);
        TxNode reply = new TxNode();
        reply.addChild(profile);
        new ProtocolSession(null, null) {
            public int processRecord(TxNode response, TxNode request) {
                return 0;
            }
        }.parseRecords(reply);

        TxNode leg = new TxNode();
        leg.addValue(2);
        leg.addValue(0);
        leg.addValue(77);
        leg.addValue(0);
        leg.addValue(0);
        leg.addChild(step(0, "Murphy Ave", A, B));
        leg.addChild(step(2, "El Camino Real", B, C));
        route = RouteSet.read(leg);
        route.initialize(ConfigStore.getInstance());
        // The east step's length in Geometry.distance units, which the tests use to check
        // distances.
        eastLength = Geometry.distance(B[0], B[1], C[0], C[1]);
    }

    /** A step as the server sends it: one polyline with a point every 100 units. */
    static TxNode step(int type, String name, int[] from, int[] to) {
        TxNode step = new TxNode();
        step.addValue(type);
        step.addValue(0);
        step.addValue(0);
        step.addValue(0);
        step.addMessage(name);
        step.addMessage("");
        TxNode line = new TxNode();
        line.addValue(2);
        line.addValue(name.length());
        line.addMessage(name);
        line.addMessage("");
        // Point spacing comes from the larger coordinate change in steps of 100. A to B gives n =
        // 690/100 = 6, so seven points 115 apart. B to C gives n = 10, so eleven points 100 apart.
        // The endpoints must differ by at least 100 in one coordinate, so that n is not 0.
        int n = Math.max(Math.abs(to[0] - from[0]), Math.abs(to[1] - from[1])) / 100;
        // Each point takes 8 bytes, with latitude at offset i*8 and longitude at i*8+4.
        line.binary = new byte[(n + 1) * 8];
        for (int i = 0; i <= n; i++) {
            Geometry.writeInt(line.binary, from[0] + (to[0] - from[0]) * i / n, i * 8);
            Geometry.writeInt(line.binary, from[1] + (to[1] - from[1]) * i / n, i * 8 + 4);
        }
        step.addChild(line);
        return step;
    }

    static long clock = 1000;

    /** A GPS fix: speed in the units the GPS source gives (m/s times 9), course in degrees. */
    static PersistentState fix(int lat, int lon, int speed, int course) {
        // ++clock makes each fix's first argument larger than any earlier one, across all tests in
        // the run.
        return new PersistentState(++clock, lat, lon, speed, course, 0, 8);
    }

    Coords start() {
        Coords at = new Coords();
        at.leg = route;
        return at;
    }

    @Test
    public void aFixMatchesTheStepItLiesOnAndTheDistanceLeftFollows() {
        Navigator navigator = new Navigator(null, null, null);
        // evaluate matches fixes with this RouteMatcher, which is built from the profile parsed in
        // setup, so it must be set before any fix.
        navigator.routeRequester = new RouteMatcher(ConfigStore.getInstance().profileValues,
                ConfigStore.getInstance().extraInts);
        Calculator follow = navigator.guidance;
        Coords at = start();
        int total = route.getStep(0).totalCost;
        // Step 0's totalCost covers the whole route: 690 north plus the east length.
        assertEquals(690 + eastLength, total, 10);

        // a course of 358 degrees on a street that runs north
        assertEquals(0, follow.evaluate(fix(3736900, -12203008, 108, 358), at));
        assertEquals(0, at.segmentIndex);
        // getDistance is the distance travelled from A: 3736900 - 3736510 = 390. The fix is
        // snapped onto the street's longitude.
        assertEquals(390, at.getDistance(), 2);
        assertEquals(3736900, at.getLatitude());
        assertEquals(-12203000, at.getLongitude());

        // just past the corner, heading east: the step it turned into, not the one it left
        assertEquals(0, follow.evaluate(fix(3737205, -12202995, 108, 90), at));
        assertEquals(1, at.segmentIndex);
        // Matching through navigator.guidance also moves the navigator's own segmentIndex.
        assertEquals(1, navigator.segmentIndex);

        assertEquals(0, follow.evaluate(fix(3737210, -12202500, 108, 92), at));
        assertEquals(1, at.segmentIndex);
        // The fix is 500 of the east step's 1000 units along, so total minus the distance
        // travelled leaves half its length.
        assertEquals(eastLength / 2, total - at.getDistance(), 2);
        assertTrue(!at.isStopped());
        assertEquals(0, follow.evaluate(fix(3737200, -12202000, 108, 90), at));
        // The fix at C, the route's end, marks the position as stopped.
        assertTrue(at.isStopped());
    }

    @Test
    public void fixesOffTheRouteOrAgainstItAskForANewRouteOnTheThird() {
        Navigator navigator = new Navigator(null, null, null);
        navigator.routeRequester = new RouteMatcher(ConfigStore.getInstance().profileValues,
                ConfigStore.getInstance().extraInts);
        Calculator follow = navigator.guidance;
        Coords at = start();
        PersistentState onRoute = fix(3736900, -12203000, 108, 0);
        assertEquals(0, follow.evaluate(onRoute, at));
        // The same fix object, evaluated a second time, returns 3, not 0.
        assertEquals(3, follow.evaluate(onRoute, at));
        // a street 2000 units east, then the route's own street driven the wrong way
        assertEquals(4, follow.evaluate(fix(3736950, -12201000, 108, 0), at));
        assertEquals(4, follow.evaluate(fix(3737000, -12203000, 108, 180), at));
        int before = at.getDistance();
        // The third fix that is off the route or against it returns 1 and leaves the distance
        // travelled where it was.
        assertEquals(1, follow.evaluate(fix(3737050, -12201000, 108, 0), at));
        assertEquals(before, at.getDistance());
        // back on it, the count starts again
        follow.onRouteChanged();
        assertEquals(0, follow.evaluate(fix(3737100, -12203000, 108, 0), at));
        assertEquals(4, follow.evaluate(fix(3737150, -12201000, 108, 0), at));
    }

    @Test
    public void theNavigatorFollowsTheFixesAndStopsWhenTheRouteIsLost() {
        final PersistentState[] fixes = {
            fix(3736600, -12203000, 108, 0),
            fix(3736800, -12203000, 108, 0),
            fix(3737205, -12202995, 108, 90),
            fix(3737200, -12202600, 108, 90),
            fix(3737800, -12201000, 108, 90),
            fix(3737850, -12201000, 108, 90),
            fix(3737900, -12201000, 108, 90),
        };
        Loadable gps = new Loadable() {
            int next;

            public Vector getSamples(int limit) {
                Vector v = new Vector();
                // Each poll hands out the next fix. Once the array is used up, every later poll
                // repeats the last fix.
                v.addElement(fixes[Math.min(next++, fixes.length - 1)]);
                return v;
            }

            public int getStatus() {
                return 0;
            }
        };
        final Vector steps = new Vector();
        final Vector left = new Vector();
        MapDisplay display = new MapDisplay() {
            public void clear() {
            }

            public void flush() {
            }

            public void setSegment(int index) {
                steps.addElement(new Integer(index));
            }

            public void update(RouteLeg leg, Coords position, int packedFix, PersistentState fix) {
                // Records the distance left, which is step 0's totalCost minus the distance
                // travelled.
                left.addElement(new Integer(leg.getStep(0).totalCost - position.getDistance()));
            }

            public void showLeg(int legId, boolean recalculating) {
            }
        };
        // This is a static field, so the short interval also holds for later tests in the same
        // run.
        Navigator.REFRESH_INTERVAL_MS = 1;
        Navigator navigator = new Navigator(display, gps, null);
        assertEquals(1, navigator.navigate(new RouteLeg[] {route}, 0));
        // the first fix starts the guidance; the off-route ones keep the last position
        assertEquals("[0, 1, 1, 1, 1]", steps.toString());
        int total = route.getStep(0).totalCost;
        // The first update comes from the second fix, at 3736800 - 3736510 = 290 north of A.
        assertEquals(total - 290, ((Integer) left.elementAt(0)).intValue(), 2);
        // left[2] comes from the fix at -12202600. That fix is 400 of the east step's 1000 units
        // along, which leaves six tenths of the step.
        assertEquals(eastLength * 6 / 10, ((Integer) left.elementAt(2)).intValue(), 10);
        assertEquals(left.elementAt(2), left.lastElement());
    }
}
