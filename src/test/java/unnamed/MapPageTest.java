package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * A map page that NavMapLoader builds from a known tile in the tile cache, handed on to MapCanvas
 * and painted into an Image.
 */
public class MapPageTest {
    static final int W = 176;
    static final int H = 160;

    /**
     * Filled by the paint in the wait below and read by color().
     */
    static int[] pixels = new int[W * H];

    /**
     * -1 means off the canvas or not projectable; it never equals a colour masked to 24 bits.
     */
    static int color(int[] world) {
        int[] p = Projection.projectPoint(world, 0);
        if (p == null || p[0] < 0 || p[0] >= W || p[1] < 0 || p[1] >= H) {
            return -1;
        }
        return pixels[p[1] * W + p[0]] & 0xffffff;
    }

    @Test
    public void aPageFromAKnownTileDrawsItsStreetWhereTheProjectionPutsIt() throws Exception {
        Phone.start();
        Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                return NavMapLoader.getInstance().listener != null;
            }
        });
        // a level 1 tile (512 units a side) far from the stand-in's places, with one street from
        // (206, 156) to (306, 356) in it: [point width][sections]{type, 3 unused, name, points,
        // points}[names]{length, name}
        int level = 1;
        int size = MapTile.tileSizes[level];
        // The key of the level 1 tile that holds (1000000, 1000000); the decoded values are the
        // tile's origin, which the street's points are offsets from.
        long key = MapTile.tileKeyOf(1000000, 1000000, level, size);
        final int lat = (int) MapTile.decodeX(key, size);
        final int lon = (int) MapTile.decodeY(key, size);
        // Points are two bytes each, high byte first: 1, 50 is 306 and 1, 100 is 356; 7 is the
        // length of "Test St".
        byte[] raw = {2, 1, 2, 0, 0, 0, 0, 2, 0, (byte) 206, 0, (byte) 156, 1, 50, 1, 100, 1, 7,
                'T', 'e', 's', 't', ' ', 'S', 't'};
        MapTile tile = MapTile.parse(raw, lat, lon);
        tile.key = key;
        tile.level = level;
        tile.raw = raw;
        // kept with the route's tiles, which a change of zoom class does not drop
        ThreadGuard.track(tile, true);

        NavMapLoader.setScreenSize(0, 0, W, H);
        final MapCanvas canvas = MapCanvas.getInstance();
        canvas.setBounds(0, 0, W, H);
        NavigationState page = new NavigationState();
        // The page centre is the middle of the 512-unit tile.
        page.posX = lat + 256;
        page.posY = lon + 256;
        page.level = level;
        page.scale = ColorStore.scaleFor(level);
        NavMapLoader.getInstance().start();
        NavMapLoader.getInstance().requestMap(page);

        final int road = ColorStore.getColor((byte) 2);
        // Loading runs on its own, so the canvas is repainted until the street shows.
        Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                Image image = Image.createImage(W, H);
                canvas.paint(image.getGraphics());
                image.getRGB(pixels, 0, W, 0, 0, W, H);
                // a quarter of the way along the street
                return color(new int[] {lat + 231, lon + 206}) == road;
            }
        });
        // three quarters along too, but not 20 units north or south of it
        assertEquals(road, color(new int[] {lat + 281, lon + 306}));
        // Twenty units off the street in the first coordinate must still be on the canvas but not
        // road-coloured.
        int beside = color(new int[] {lat + 281 + 20, lon + 306});
        assertTrue(beside != -1 && beside != road);
        beside = color(new int[] {lat + 281 - 20, lon + 306});
        assertTrue(beside != -1 && beside != road);
    }
}
