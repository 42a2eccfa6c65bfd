package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Maps & Traffic with no GPS: CANCEL during the wait for a fix closes the loading and the menu
 * takes keys again; after the waits run out, the map opens at the default point, widest zoom,
 * with the weak-signal notice.
 */
public class WeakGpsMapTest {

    @Test
    public void withoutAFixTheMapOpensWideWithTheWeakSignalNotice() throws Exception {
        // With no track file, no GPS fix ever comes.
        System.clearProperty("gps.track");
        Phone.startAtMainMenu();
        // One long wait keeps the loading up while CANCEL is pressed.
        RetryingLoader.timeouts = new long[] {60000L};
        Phone.key(-2);
        Phone.key(-2);
        Phone.select();
        Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                return Phone.screen().alertBox != null && Phone.screen().alertBox.visible;
            }
        });
        Phone.left();
        // CANCEL removes the loading box rather than hiding it.
        assertNull(Phone.screen().alertBox);
        // the waits for a fix, shortened from minutes
        RetryingLoader.timeouts = new long[] {500L, 500L, 500L};
        Phone.select();
        MapResultsTest.waitForMap();
        TrafficScreen map = (TrafficScreen) Phone.screen().listener;
        Phone.waitForMessage("GPS signal weak");
        assertEquals(PositionTracker.MODE_DESTINATION, map.tracker.mode);
        // The last index into bufferSizes is the widest zoom.
        assertEquals(TimedBuffer.bufferSizes.length - 1, map.tracker.zoomLevel);
        assertEquals(3737343, map.tracker.currentFix.kind);
        assertEquals(-12199862, map.tracker.currentFix.subKind);
    }
}
