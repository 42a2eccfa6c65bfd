/*
 * Tests the map mathematics with points in hundred-thousandths of a degree. Projection keeps
 * static state: the camera, the viewport, the scale and the ready and flipped flags. Each test
 * sets the parts it needs after the @Before reset. The tests cover distance and bearing on a local
 * plane, flat and camera projection and their view polygons, and the byte encoders and decoders.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Points are {latitude, longitude} in degrees times 100000, as the map and the routes use them. */
public class MapGeometryTest {

    /**
     * Projection, Screen and Origin fields are static and shared by all tests, whose run order
     * JUnit does not fix, so they are set fresh each time.
     */
    @Before
    public void screen() {
        Screen.width = 240;
        Screen.height = 320;
        Origin.x = 0;
        Origin.y = 0;
        Projection.camera = new Camera();
        Projection.viewport = new Screen();
        Projection.scaleIndex = 0;
    }

    @Test
    public void distanceAndBearingBetweenKnownPoints() {
        // The point is 37.37890 and -122.03050 degrees.
        int lat = 3737890;
        int lon = -12203050;
        // 0.1 degree of latitude is 10000 units whatever the longitude
        assertEquals(10000, Geometry.distance(lat, lon, lat + 10000, lon), 10);
        // at 60 degrees north a degree of longitude is half as long as one of latitude
        assertEquals(5000, Geometry.distance(6000000, lon, 6000000, lon + 10000), 25);
        // Bearings are whole degrees clockwise from north; at 0,0 a step 5000 north and 5000 east
        // are the same length, which gives 45.
        assertEquals(0, Geometry.bearing(lat, lon, lat + 5000, lon));
        assertEquals(90, Geometry.bearing(lat, lon, lat, lon + 5000));
        assertEquals(180, Geometry.bearing(lat, lon, lat - 5000, lon));
        assertEquals(270, Geometry.bearing(lat, lon, lat, lon - 5000));
        assertEquals(45, Geometry.bearing(0, 0, 5000, 5000));
        assertEquals(225, Geometry.bearing(0, 0, -5000, -5000));
        // a known pair of the sample track, against the exact local-plane figures
        int lat2 = 3736900;
        int lon2 = -12202300;
        // Here north is -990 and east is 750 times cos(37.3789°), about 596. atan2 of these is
        // about 149 degrees, and the distance is about 1156 units.
        double north = lat2 - lat;
        double east = (lon2 - lon) * Math.cos(Math.toRadians(lat / 100000.0));
        // Adding 360 and taking the remainder moves a negative atan2 angle into the range 0 to
        // 359.
        int expected = (int) Math.round((Math.toDegrees(Math.atan2(east, north)) + 360) % 360);
        assertEquals(expected, Geometry.bearing(lat, lon, lat2, lon2), 1);
        assertEquals(Math.sqrt(north * north + east * east), Geometry.distance(lat, lon, lat2, lon2), 10);
    }

    @Test
    public void flatMapPutsNorthUpAndEastRightAndItsViewPolygonHoldsWhatItShows() {
        Projection.ready = false;
        Projection.scaleIndex = 2; // 400 units per 100 pixels
        Projection.camera.setCenter(0, 0);
        int[] at = new int[3];
        // The center point lands mid-screen at 120 and 160, half of 240 by 320.
        Projection.project(new int[] {0, 0}, 0, at);
        assertEquals(120, at[0]);
        assertEquals(160, at[1]);
        // At 4 units a pixel, 800 units east is 200 pixels right and 400 north is 100 pixels up.
        Projection.project(new int[] {400, 800}, 0, at);
        assertEquals(120 + 200, at[0]);
        assertEquals(160 - 100, at[1]);

        ViewPolygon view = new ViewPolygon(0, 0, Screen.width, Screen.height, 2);
        // containsPoint is true outside the polygon
        int[] onScreen = {600, 400};
        // 600 north and 400 east land at x 220 and y 10, still on screen.
        Projection.project(onScreen, 0, at);
        assertTrue(at[1] >= 0 && at[0] < Screen.width);
        assertFalse(view.containsPoint(onScreen));
        int[] aboveTheScreen = {700, 0};
        // 700 north gives a y of 160 - 175, which is -15, above the top.
        Projection.project(aboveTheScreen, 0, at);
        assertTrue(at[1] < 0);
        assertTrue(view.containsPoint(aboveTheScreen));
        assertTrue(view.containsPoint(new int[] {0, -500}));
    }

    @Test
    public void cameraProjectionFollowsHeadingAndPerspective() {
        Projection.ready = true;
        Camera camera = Projection.camera;
        camera.setCenter(0, 0);
        camera.setRange(100);
        camera.setTilt(0);
        // flat, one unit a pixel: heading north puts north up, heading east puts it to the left
        Projection.flipped = true;
        camera.setHeading(0);
        camera.commit();
        // At range 100 a unit is a pixel: 50 north gives y 110 and 30 east gives x 150.
        assertArrayEquals(new int[] {120, 110}, xy(Projection.projectPoint(new int[] {50, 0}, 0)));
        assertArrayEquals(new int[] {150, 160}, xy(Projection.projectPoint(new int[] {0, 30}, 0)));
        camera.setHeading(90);
        camera.commit();
        // With a heading of 90, north goes left to x 70 and east goes up to y 130.
        assertArrayEquals(new int[] {70, 160}, xy(Projection.projectPoint(new int[] {50, 0}, 0)));
        assertArrayEquals(new int[] {120, 130}, xy(Projection.projectPoint(new int[] {0, 30}, 0)));
        // perspective, looking straight down from 100 units with a 90 degree view: focal 120 x 160
        Projection.flipped = false;
        camera.setHeading(0);
        camera.commit();
        assertArrayEquals(new int[] {120, 160}, xy(Projection.projectPoint(new int[] {0, 0}, 0)));
        // 50 units north seen from 100 units up is 160 * 50 / 100, which is 80 pixels above the
        // center.
        assertArrayEquals(new int[] {120, 160 - 160 * 50 / 100}, xy(Projection.projectPoint(new int[] {50, 0}, 0)));
        // tilted towards the north, what lies far behind the eye can't be drawn
        camera.setTilt(60);
        camera.commit();
        int[] ahead = Projection.projectPoint(new int[] {1000, 0}, 0);
        assertTrue(ahead != null && ahead[1] < 160);
        // With a tilt toward north, a point 1000 units south lies behind the eye, so no screen
        // point is returned.
        assertNull(Projection.projectPoint(new int[] {-1000, 0}, 0));
    }

    @Test
    public void theFarEdgeOfThePerspectiveViewPolygonIsTheTopOfTheScreen() {
        Projection.ready = true;
        Projection.flipped = false;
        Projection.viewport.setAngles(20, 20);
        Camera camera = Projection.camera;
        camera.setHeading(90);
        camera.setTilt(50);
        camera.setRange(400);
        camera.setCenter(3737890, -12203050);
        camera.commit();
        // The far corners of the polygon's base quad should project onto the top row, each within
        // 3 pixels.
        ViewPolygon view = new ViewPolygon(camera, 20, 1, MapTile.tileSizes[1], 1);
        // far-right and far-left corners: on the top row, just outside the sides
        int[] right = Projection.projectPoint(view.baseQuad[0], 0);
        int[] left = Projection.projectPoint(view.baseQuad[1], 0);
        assertEquals(0, right[1], 3);
        assertEquals(0, left[1], 3);
        // Each far corner lies up to 20 pixels outside its side of the 240-pixel width.
        assertTrue(right[0] >= 240 && right[0] < 260);
        assertTrue(left[0] <= 0 && left[0] > -20);
    }

    @Test
    public void byteHelpersReadBackWhatTheyWrite() {
        // Small, negative, beyond-int and extreme values are all written one after another into a
        // single buffer.
        long[] values = {0, 1, -1, 63, -64, 64, 300, -123789, 4712345678L, Long.MIN_VALUE, Long.MAX_VALUE};
        // Ten bytes are allowed for each value, and each writeLong count must match longSize.
        byte[] data = new byte[values.length * 10];
        int end = 0;
        for (int i = 0; i < values.length; i++) {
            int n = Geometry.writeLong(data, values[i], end);
            assertEquals(Geometry.longSize(values[i]), n);
            end += n;
        }
        // pos is the cursor that readLong moves forward, and ending at end shows the reads used
        // exactly the bytes written.
        int[] pos = {0};
        for (int i = 0; i < values.length; i++) {
            assertEquals(values[i], Geometry.readLong(data, pos));
        }
        assertEquals(end, pos[0]);
        assertEquals(-4712345678L, Geometry.bytesToLong(Geometry.longToBytes(-4712345678L)));
        int[] ints = {0, -1, 3737890, -12203050, Integer.MIN_VALUE};
        assertArrayEquals(ints, Geometry.bytesToInts(Geometry.intsToBytes(ints)));
        // The two bytes are read high byte first as a signed value: 0xFFFE is -2.
        assertEquals(-2, Geometry.readShort(new byte[] {(byte) 0xff, (byte) 0xfe}, 0));
    }

    /**
     * Keeps only the first two entries, x and y, so that assertArrayEquals compares those alone.
     */
    private static int[] xy(int[] p) {
        return new int[] {p[0], p[1]};
    }
}
