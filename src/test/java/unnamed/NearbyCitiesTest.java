package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * After the first fix the cities around it are fetched (request 22) and kept; the City field of
 * Drive To suggests them, nearest first.
 */
public class NearbyCitiesTest {

    @Test
    public void theCitiesAroundTheFirstFixAreKeptAndSuggestedNearestFirst() throws Exception {
        System.setProperty("gps.track", "stubs/track.txt");
        Phone.startAtMainMenu();
        // The cities are saved only after the first fix and its reply, so poll for them.
        Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                return UserStore.loadCitiesVersion() != null;
            }
        });
        // kept with the point asked about and the radius within which it is not asked again
        int[] around = UserStore.loadCitiesVersion();
        // Three values: two for the point asked about and one for the radius.
        assertEquals(3, around.length);
        assertTrue(UserStore.getCities().size() > 0);

        Phone.select();
        Phone.waitFor("Drive To");
        // Four presses of the key choose() uses to move the focus, to the City row.
        for (int i = 0; i < 4; i++) {
            Phone.key(-2);
        }
        assertEquals("City", ((AlertForm) Phone.screen()).getSelectedItem().getText());
        Phone.select();
        Phone.waitForMessage("disable the prompt");
        Phone.right();
        // Type It
        Phone.select();
        Phone.waitFor("City");
        Phone.type("s");
        final RouteScreen route = (RouteScreen) Phone.screen().listener;
        Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                return route.searchResults != null && route.searchResults.size() > 0;
            }
        });
        Vector cities = route.searchResults;
        // The list is nearest first, so SUNNYVALE must be the closest city to the track.
        Location nearest = (Location) cities.firstElement();
        assertEquals("SUNNYVALE", nearest.city);
        assertEquals("CA", nearest.region);
        // Every suggestion must start with the typed "s", matched in capitals.
        for (int i = 0; i < cities.size(); i++) {
            assertTrue(((Location) cities.elementAt(i)).city.startsWith("S"));
        }
    }
}
