package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Show Traffic on Maps & Traffic: the stand-in's traffic for the area, the code's "no traffic"
 * notice where there is none, and an incident's detail.
 */
public class TrafficIncidentTest {

    @Test
    public void theTrafficOfTheAreaIsShownAndAnIncidentOpensItsDetail() throws Exception {
        System.setProperty("gps.track", "stubs/track.txt");
        Phone.startAtMainMenu();
        final TrafficScreen map = MapsAndTrafficTest.openMap();
        Phone.waitForMessage("View traffic");
        MapsAndTrafficTest.softRight();
        MapsAndTrafficTest.waitForCentre(map.tracker, MapsAndTrafficTest.END_LAT, MapsAndTrafficTest.END_LON);

        Phone.command(120);
        // Showing traffic first warns that the map will not update; the right soft key goes on.
        Phone.waitForMessage("will not update");
        MapsAndTrafficTest.softRight();
        // the stand-in's one incident, on El Camino Real, is south of the view at level 1
        Phone.waitForMessage("No traffic incident in this area");
        MapsAndTrafficTest.softRight();
        // Three '#' presses zoom from level 1 to level 4.
        Phone.key('#');
        Phone.key('#');
        Phone.key('#');
        assertEquals(4, map.tracker.zoomLevel);
        // one pan step is 15 << 4 = 240; five down and two right bring the cursor onto it
        for (int i = 0; i < 5; i++) {
            Phone.key(-2);
        }
        Phone.key(-4);
        Phone.key(-4);
        // The cursor is on the incident once the tracker reports a map point under it.
        Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                return map.tracker.getMapPoint() != null;
            }
        });
        Phone.key('1');
        Phone.waitFor("Incident Detail");
        AlertForm detail = (AlertForm) Phone.screen();
        assertEquals("Congestion", detail.getItem(0).getText());
        assertEquals("E El Camino Real, Sunnyvale", detail.getItem(1).getValue());
    }
}
