package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The stand-in's route from the first fix to 500 E Washington Ave runs south on S Murphy Ave,
 * then left onto E Washington Ave; fixes fed along it bring its turns in order, fixes far from it
 * a new route, and the destination the end of the session.
 */
public class GuidanceTest {

    @Test
    public void fixesAlongTheRouteBringItsTurnsInOrderAndOffTheRouteANewOne() throws Exception {
        Phone.startAtMainMenu();
        PrefFlags.values[2] = 0;
        NavigationTest.driveToAddress("500 E Washington", "94086");
        TurnIconScreen turns = NavigationTest.turnScreen("E Washington Ave");
        assertEquals("Turn left onto E Washington Ave", turns.detail);
        assertEquals("S Murphy Ave", turns.road);
        // The distance to the turn at the start, used later to see it shrink by more than 200.
        final int atStart = turns.distance;

        // Map Summary, before any map view: a map of its own around the car, which * and # zoom
        Phone.command(116);
        Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                return Phone.current() instanceof MainCanvas && Phone.screen().selectedIndex == 106 && MapCanvas.getInstance().loaded;
            }
        });
        // the streets of its map images (grey)
        MapsAndTrafficTest.waitForPixels(0x909090);
        NavigationScreen guidance = (NavigationScreen) turns.listener;
        Phone.key('*');
        // '*' zooms out one level from the maximum and '#' brings it back, so the map opens at
        // maxZoom.
        assertEquals(ColorStore.maxZoom - 1, guidance.zoomLevel);
        Phone.key('#');
        assertEquals(ColorStore.maxZoom, guidance.zoomLevel);
        Phone.command(2);
        NavigationTest.turnScreen("E Washington Ave");

        // the guidance map in 3D and in 2D
        Phone.command(114);
        routeAsALine(104);
        Phone.command(113);
        routeAsALine(103);
        Phone.command(112);
        NavigationTest.turnScreen("E Washington Ave");

        // Drives south until the distance to the turn is more than 200 below where it began.
        NavigationTest.driveUntil(37.37600, -122.03050, 180, new Phone.Check() {
            public boolean ok() {
                return NavigationTest.turns() != null && NavigationTest.turns().distance < atStart - 200;
            }
        });
        assertEquals("E Washington Ave", NavigationTest.turns().header);
        NavigationTest.driveUntil(37.37410, -122.02900, 90, NavigationTest.showing("Destination"));
        assertEquals("E Washington Ave", NavigationTest.turns().road);

        // off the route, north-east of the destination: a new route from there comes the other way
        NavigationTest.driveUntil(37.37800, -122.01800, 0, new Phone.Check() {
            public boolean ok() {
                return NavigationTest.turns() != null && "Turn right onto E Washington Ave".equals(NavigationTest.turns().detail);
            }
        });
        NavigationTest.driveUntil(37.37500, -122.01800, 180, NavigationTest.showing("E Washington Ave"));
        NavigationTest.driveUntil(37.37410, -122.02000, 270, NavigationTest.showing("Destination"));
        NavigationTest.driveUntil(37.37410, -122.02240, 270, NavigationTest.showing("Arrived"));
        // Arrived ends the navigation session.
        assertTrue(((NavigationScreen) NavigationTest.turns().listener).session.finished);
    }

    /** On the map of the screen: the streets, and the route on less than a quarter of it. */
    static void routeAsALine(final int screen) throws Exception {
        Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                return Phone.current() instanceof StatusScreen && Phone.screen().selectedIndex == screen;
            }
        });
        // Roads drawn means the map is painted; only then are the route's pixels counted.
        MapsAndTrafficTest.waitForPixels(ColorStore.getColor((byte) 2));
        int route = MapsAndTrafficTest.pixels(ColorStore.dirtyColor);
        // The route must be drawn yet cover less than a quarter of the canvas, a line and not a
        // filled area.
        assertTrue(route > 0 && route < MapCanvas.getInstance().width * MapCanvas.getInstance().height / 4);
    }
}
