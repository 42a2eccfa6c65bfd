package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Search results on the map: Map Results shows them numbered, digits pick one, and a result's
 * View Map shows it on the map again.
 */
public class MapResultsTest {

    static void waitForMap() throws Exception {
        Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                // The results map is shown by a DigitMenuScreen.
                return Phone.current() instanceof DigitMenuScreen;
            }
        });
    }

    @Test
    public void resultsShowNumberedOnTheMapAndADigitPicksOne() throws Exception {
        System.setProperty("gps.track", "stubs/track.txt");
        Phone.startAtMainMenu();
        Phone.key(-2);
        Phone.select();
        Phone.waitFor("Search");
        // A tip about the prompt opens first; the right soft key closes it.
        Phone.waitForMessage("disable the prompt");
        Phone.right();
        // Type It
        Phone.select();
        Phone.type("coffee");
        Phone.key(-2);
        Phone.select();
        Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                return Phone.screen() instanceof AlertForm && ((AlertForm) Phone.screen()).getItemCount() == 4;
            }
        });
        Phone.command(1202);
        Phone.waitFor("Results");
        Phone.waitForMessage("sort results");
        Phone.right();
        // Map Results
        Phone.command(1300);
        waitForMap();
        final TrafficScreen map = (TrafficScreen) Phone.screen().listener;
        // the three results on the map: the selected one yellow, the others red
        Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                return markerAt(map, 0, 0xffc000) && markerAt(map, 1, 0xe03000) && markerAt(map, 2, 0xe03000);
            }
        });

        // The first '2' selects the second result (index 1); pressed again, it opens that result's
        // details.
        Phone.key('2');
        assertEquals(1, map.tracker.selectedRoute);
        Phone.key('2');
        Phone.waitFor("Bean There Cafe");
        AlertForm details = (AlertForm) Phone.screen();
        assertTrue(details.getItem(0).getValue().startsWith("Bean There Cafe,400 W El Camino Real"));

        // View Map of the result
        Phone.command(209);
        waitForMap();
        TrafficScreen again = (TrafficScreen) Phone.screen().listener;
        // The map shown again from View Map keeps that result selected.
        assertEquals(1, again.tracker.selectedRoute);
    }

    /** Whether the map, painted, has a marker of that colour at result i. */
    static boolean markerAt(TrafficScreen map, int i, int colour) {
        MapCanvas canvas = MapCanvas.getInstance();
        Image image = Image.createImage(canvas.width, canvas.height);
        canvas.paint(image.getGraphics());
        Location place = ((PoiRatingInfo) map.results.elementAt(i)).poi.address;
        int[] p = Projection.projectPoint(new int[] {place.latitudeE5, place.longitudeE5}, 0);
        int[] pixels = new int[7 * 7];
        // False if the point cannot be projected or its square would run off the canvas.
        if (p == null || p[0] < 3 || p[1] < 3 || p[0] + 4 > canvas.width || p[1] + 4 > canvas.height) {
            return false;
        }
        image.getRGB(pixels, 0, 7, p[0] - 3, p[1] - 3, 7, 7);
        for (int k = 0; k < pixels.length; k++) {
            // Alpha is masked off before comparing.
            if ((pixels[k] & 0xffffff) == colour) {
                return true;
            }
        }
        return false;
    }
}
