package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

/** Job 8, Airport: the local suggestions come nearest first; the one picked is the destination. */
public class DriveToAirportTest {

    @Test
    public void theNearestAirportIsSuggestedFirstAndPickedForTheRoute() throws Exception {
        System.setProperty("gps.track", "stubs/track.txt");
        Phone.startAtMainMenu();
        DriveToTest.driveTo(6, 15);
        final RouteScreen drive = (RouteScreen) Phone.screen().listener;
        Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                return drive.searchResults != null && drive.searchResults.size() == 4;
            }
        });
        Vector suggested = drive.searchResults;
        assertEquals("SJC", ((String) suggested.elementAt(0)).substring(0, 3));
        assertEquals("PAO", ((String) suggested.elementAt(1)).substring(0, 3));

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
        Phone.select();

        NavigationSession route = DriveToTest.waitRoute();
        assertEquals("San Francisco", route.destination.city);
        assertEquals(62130, route.destination.latitudeE5 % 100000);
    }
}
