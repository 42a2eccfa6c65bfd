/*
 * Runs Drive To Airport against the sample track, watching the RouteScreen's searchResults, which
 * the local suggestions fill as text is typed. With nothing typed, four suggestions arrive and
 * their first three letters give the order. A typed word matching no suggestion empties the list,
 * so the server's list screen is used to pick OAK. The field is then cleared and SAN F leaves one
 * suggestion, which becomes the route's destination.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** Drive To Airport: the local suggestions come nearest first; the one picked is the destination. */
public class DriveToAirportTest {

    @Test
    public void theNearestAirportIsSuggestedFirstAndPickedForTheRoute() throws Exception {
        System.setProperty("gps.track", "stubs/track.txt");
        Phone.startAtMainMenu();
        // Presses DOWN six times on the Drive To list, then waits for screen 14 and afterwards
        // screen 15, the typed-entry screen.
        DriveToTest.driveTo(6, 15);
        // The screen's listener is the RouteScreen whose searchResults every later check polls.
        final RouteScreen drive = (RouteScreen) Phone.screen().listener;
        Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                return drive.searchResults != null && drive.searchResults.size() == 4;
            }
        });
        Vector suggested = drive.searchResults;
        // The first three characters of each suggestion are its airport code.
        assertEquals("SJC", ((String) suggested.elementAt(0)).substring(0, 3));
        assertEquals("PAO", ((String) suggested.elementAt(1)).substring(0, 3));

        // typed, no suggestion picked: the server's list; the airport picked keeps its code and name
        Phone.type("INTERNATIONAL");
        // Zero suggestions shows that the local list holds nothing matching the typed word.
        Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                return drive.searchResults.size() == 0;
            }
        });
        Phone.key(-2);
        Phone.select();
        AlertForm list = DriveToTest.waitScreen(18);
        // Searches the server's rows for the one holding OAK, so the test does not rely on its
        // position.
        int oak = 0;
        while (list.getItem(oak).getText().indexOf("OAK,") < 0) {
            oak++;
        }
        // Commands of 100 plus a row index are how this test picks that row.
        Phone.command(100 + oak);
        DriveToTest.waitScreen(27);
        assertTrue(Phone.rows(), Phone.rows().indexOf("OAK,OAKLAND INTERNATIONAL AIRPORT@ Oakland, CA 94621") >= 0);
        Phone.left();
        DriveToTest.waitScreen(18);
        // Back twice returns to screen 15; DriveToTest.clear(13) then removes the thirteen letters
        // of INTERNATIONAL.
        Phone.left();
        DriveToTest.focus(DriveToTest.waitScreen(15), 0);
        DriveToTest.clear(13);

        Phone.type("SAN F");
        Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                return drive.searchResults.size() == 1;
            }
        });
        Phone.key(-2);
        Phone.select();
        Phone.select();
        DriveToTest.waitScreen(27);
        assertEquals("Airport", Phone.title());
        assertTrue(Phone.rows(), Phone.rows().indexOf("SFO,SAN FRANCISCO INTERNATIONAL AIRPORT@ San Francisco") >= 0);
        Phone.select();

        NavigationSession route = DriveToTest.waitRoute();
        assertEquals("San Francisco", route.destination.city);
        // The remainder by 100000 keeps only the hundred-thousandths of a degree, so any
        // latitudeE5 ending in 62130 passes.
        assertEquals(62130, route.destination.latitudeE5 % 100000);
    }
}
