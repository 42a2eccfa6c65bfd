package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Search in a category of the tree the server sent, near another place (a city typed in): the
 * results are that category's places, nearest the city first.
 */
public class SearchNearTest {

    @Test
    public void aCategoryNearACityListsItsPlacesNearestTheCityFirst() throws Exception {
        // The GPS position is read from this track file; it is set before the phone starts.
        System.setProperty("gps.track", "stubs/track.txt");
        Phone.startAtMainMenu();
        Phone.key(-2);
        Phone.select();
        Phone.waitFor("Search");
        SearchTest.closeMessage();
        Phone.select();
        SearchTest.waitForScreen(43);
        // Category: the tree from the sign-in reply
        Phone.key(-2);
        Phone.select();
        SearchTest.waitForScreen(0);
        Phone.key(-2);
        Phone.select();
        SearchTest.waitForScreen(43);
        assertEquals("Restaurant", ((AlertForm) Phone.screen()).getItem(1).getValue());
        // Where: a city
        Phone.key(-1);
        Phone.select();
        Phone.waitFor("Search Near");
        // The number of presses is tied to the order of the Search Near choices; a change in that
        // list moves the selection.
        for (int i = 0; i < 5; i++) {
            Phone.key(-2);
        }
        Phone.select();
        // The choice answers with a message first; it is waited for here and closed before the
        // entry screen.
        Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                return Phone.screen().dialog != null && Phone.screen().dialog.visible;
            }
        });
        SearchTest.closeMessage();
        Phone.select();
        SearchTest.waitForScreen(9);
        Phone.type("mountain view");
        Phone.select();
        SearchTest.waitForScreen(9);
        Phone.key(-2);
        Phone.type("ca");
        Phone.select();
        SearchTest.waitForScreen(9);
        Phone.key(-2);
        Phone.select();
        // the search form again, near the city
        SearchTest.waitForScreen(43);
        Phone.select();
        Phone.waitFor("Results");
        SearchTest.closeMessage();
        AlertForm results = (AlertForm) Phone.screen();
        // Only the first two names are fixed; the other rows are held only to ascending distance.
        assertEquals(5, results.getItemCount());
        assertTrue(SearchTest.row(0), SearchTest.row(0).endsWith("Castro Pizza Kitchen"));
        assertTrue(SearchTest.row(1), SearchTest.row(1).endsWith("Taqueria del Sol"));
        for (int i = 1; i < 5; i++) {
            assertTrue(SearchTest.miles(SearchTest.row(i - 1)) <= SearchTest.miles(SearchTest.row(i)));
        }
    }
}
