package unnamed;

import java.util.Hashtable;

/**
 * Map colours, road line widths and zoom limits. The colour tables come from the server
 * (UserStore colour records): roads map a type to {colour, width}, polygons and others map a
 * key to a colour. Types missing from the tables use the built-in defaults.
 */
public final class ColorStore {
    /** Colour of the route and its arrows. */
    public static int dirtyColor = 0x2060ff;
    /** Colour of road edges and map circles. */
    public static int selectedColor = 0x808080;

    public static int minZoom = 0;
    public static int minWideZoom = 2;
    public static int maxZoom = 8;
    /**
     * Map scale of each zoom level, smallest first: the 3D camera's range (NavMapLoader.applyZoom
     * takes 20 to 2000) and the 2D map's bucket (bucketForDistance), one bucket a level. At a range
     * of 20 the near edge of the 3D view spans 5 units, less than a road's width.
     */
    public static int[] scaleLevels = {100, 200, 400, 800, 1600, 2000, 2000, 2000, 2000};
    public static int overviewMinLevel = 2;
    public static int overviewMaxLevel = 8;
    public static int extendedMinLevel = 4;
    public static int summaryMaxLevel = 6;

    private static int[] defaultColors = {0xf0a030, 0xf8d060, 0xffffff, 0xf4f4f4, 0xe0c080, 0xd0d0d0,
            0x99bbee, 0xaaddaa, 0xe8e0d0, 0xd8d0e0, 0x2060ff, 0xc0c0c0};
    private static int[] defaultWidths = {9, 7, 5, 4};
    private static Hashtable roadColors = new Hashtable();
    private static Hashtable polygonColors = new Hashtable();

    public static void setRoadColors(Hashtable table) {
        // The table replaces the old one whole; types missing from it fall back to the defaults.
        roadColors = table;
    }

    public static void setPolygonColors(Hashtable table) {
        polygonColors = table;
    }

    /**
     * Key 0 is the route colour and key 1 the selection colour.
     */
    public static void setOtherColors(Hashtable table) {
        // Values are Longs keyed by Integer; a missing key keeps the current colour.
        Long color = (Long) table.get(new Integer(0));
        if (color != null) {
            dirtyColor = (int) color.longValue();
        }
        color = (Long) table.get(new Integer(1));
        if (color != null) {
            selectedColor = (int) color.longValue();
        }
    }

    public static int getColor(byte type) {
        Integer key = new Integer(type);
        // The road table is checked before the polygon table, so a type in both takes its road
        // colour.
        long[] road = (long[]) roadColors.get(key);
        if (road != null) {
            return (int) road[0];
        }
        Long color = (Long) polygonColors.get(key);
        if (color != null) {
            return (int) color.longValue();
        }
        // The default tables are indexed by type.
        if (type >= 0 && type < defaultColors.length) {
            return defaultColors[type];
        }
        // A type with no entry anywhere is drawn light grey.
        return 0xc0c0c0;
    }

    public static int lineWidth(byte type) {
        long[] road = (long[]) roadColors.get(new Integer(type));
        // A width of 0 or less in the table falls back to the defaults too.
        if (road != null && road[1] > 0) {
            return (int) road[1];
        }
        return type >= 0 && type < defaultWidths.length ? defaultWidths[type] : 3;
    }

    /**
     * The width of the type at the scale the callers give (map roads 120, the route 301), a scale
     * as Element takes the same number, not a percent: the route is as wide as a type 0 road.
     */
    public static int lineWidth(byte type, int scale) {
        // scale is not used, so every scale gives the type's own width.
        return lineWidth(type);
    }

    public static int scaleFor(int zoom) {
        // Out-of-range zooms are clamped; e.g. zoom 12 gives the last level, 2000.
        if (zoom < 0) {
            zoom = 0;
        }
        if (zoom >= scaleLevels.length) {
            zoom = scaleLevels.length - 1;
        }
        return scaleLevels[zoom];
    }
}
