package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Maps & Traffic with no GPS: after the waits for a fix run out, the map opens at the default
 * point, widest zoom, with the weak-signal notice.
 */
public class WeakGpsMapTest {

    @Test
    public void withoutAFixTheMapOpensWideWithTheWeakSignalNotice() throws Exception {
        System.clearProperty("gps.track");
        Phone.startAtMainMenu();
        // the waits for a fix, shortened from minutes
        RetryingLoader.timeouts = new long[] {500L, 500L, 500L};
        TrafficScreen map = MapsAndTrafficTest.openMap();
        Phone.waitForMessage("GPS signal weak");
        assertEquals(PositionTracker.MODE_DESTINATION, map.tracker.mode);
        assertEquals(TimedBuffer.bufferSizes.length - 1, map.tracker.zoomLevel);
        assertEquals(3737343, map.tracker.currentFix.kind);
        assertEquals(-12199862, map.tracker.currentFix.subKind);
    }
}
