package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Maps & Traffic from the main menu with the GPS stand-in replaying stubs/track.txt.
 */
public class MapsAndTrafficTest {
    /** The last fix of stubs/track.txt, which the replay repeats. */
    static final int END_LAT = 3736900;
    /**
     * Compared as they stand with the fix's kind and subKind in waitForCentre, so they must match
     * the last line of the track exactly.
     */
    static final int END_LON = -12202300;

    /** From the main menu: Maps & Traffic, then waits for the map. */
    static TrafficScreen openMap() throws Exception {
        // Two presses of the key choose() uses to move the focus, then select. This holds only
        // while Maps & Traffic sits at that place in the main menu.
        Phone.key(-2);
        Phone.key(-2);
        Phone.select();
        MapResultsTest.waitForMap();
        return (TrafficScreen) Phone.screen().listener;
    }

    /** The right soft key of the map screen, which takes it as a command, not as a key. */
    static void softRight() throws Exception {
        Phone.softKeyCommand(true);
    }

    static void waitForCentre(final PositionTracker tracker, final int lat, final int lon) throws Exception {
        Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                // Polled because the fix changes on another thread. Equality is exact, so the
                // replay has to settle on this point.
                return tracker.currentFix.kind == lat && tracker.currentFix.subKind == lon;
            }
        });
    }

    /** Pixels of the colour that the map paints below its zoom buttons, painted on the event thread. */
    static int pixels(int colour) throws Exception {
        final MapCanvas map = MapCanvas.getInstance();
        final int[] rgb = new int[map.width * map.height];
        // Painting on the event thread keeps it in turn with key handling and the map's own
        // paints.
        Phone.onEventThread(new Runnable() {
            public void run() {
                Image image = Image.createImage(map.width, map.height);
                map.paint(image.getGraphics());
                image.getRGB(rgb, 0, map.width, 0, 0, map.width, map.height);
            }
        });
        int n = 0;
        // Starts a quarter of the way in, which skips the top quarter of rows. For example,
        // 240x320 gives 76800 pixels and counting starts at 19200.
        for (int i = rgb.length / 4; i < rgb.length; i++) {
            // Alpha is masked off, so colour is given as 0xRRGGBB.
            n += (rgb[i] & 0xffffff) == colour ? 1 : 0;
        }
        return n;
    }

    static void waitForPixels(final int colour) throws Exception {
        // Up to 100 tries 100 ms apart, about 10 s, until at least one row's width of pixels has
        // the colour.
        for (int i = 0; i < 100 && pixels(colour) < MapCanvas.getInstance().width; i++) {
            Thread.sleep(100);
        }
        // Checked once more so that running out of tries fails the test instead of passing
        // silently.
        assertTrue(pixels(colour) >= MapCanvas.getInstance().width);
    }

    @Test
    public void theMapFollowsTheFixZoomsPansAndGivesTheAddressOfItsCentre() throws Exception {
        System.setProperty("gps.track", "stubs/track.txt");
        Phone.startAtMainMenu();
        TrafficScreen map = openMap();
        Phone.waitForMessage("View traffic");
        softRight();
        final PositionTracker tracker = map.tracker;
        assertEquals(PositionTracker.MODE_TRACK, tracker.mode);
        // the centre goes on with the fixes to the last one
        waitForCentre(tracker, END_LAT, END_LON);
        // the streets around the car: a white road crosses the map
        waitForPixels(0xffffff);

        // Toggle 2D/3D: the camera's perspective, then the flat map again
        Phone.command(157);
        Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                return !Projection.flipped;
            }
        });
        Phone.command(157);
        Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                return Projection.flipped;
            }
        });

        Phone.key('#');
        // Read at once: key() returns only after the press has run on the event thread and a 100
        // ms pause.
        assertEquals(2, tracker.zoomLevel);
        Phone.key('*');
        assertEquals(1, tracker.zoomLevel);
        Phone.key(-1);
        assertTrue(tracker.currentFix.kind != END_LAT || tracker.currentFix.subKind != END_LON);
        assertFalse(tracker.suspended);

        // the centre's address, from the place nearest to it
        Phone.command(153);
        Phone.waitFor("Cursor Address");
        AlertForm form = (AlertForm) Phone.screen();
        assertTrue(form.getItem(0).getValue(), form.getItem(0).getValue().startsWith("500 E Washington Ave"));
        assertEquals("Drive To", form.getItem(1).getText());
        assertEquals("Save To Favorites", form.getItem(2).getText());
        // BACK: the map again
        Phone.left();
        MapResultsTest.waitForMap();

        // Get New Map of an address; BACK from its Cursor Address: that map, not the car's
        Phone.command(156);
        NavigationTest.typeAddress("700 s wolfe rd", "94086");
        MapResultsTest.waitForMap();
        Phone.command(153);
        Phone.waitFor("Cursor Address");
        form = (AlertForm) Phone.screen();
        assertTrue(form.getItem(0).getValue(), form.getItem(0).getValue().startsWith("700 S Wolfe Rd"));
        Phone.left();
        MapResultsTest.waitForMap();
        // After BACK the centre must be the typed address's point, not END_LAT/END_LON.
        waitForCentre(((TrafficScreen) Phone.screen().listener).tracker, 3736540, -12201490);
    }
}
