package unnamed;

/**
 * One polyline of a route step: its points, latitude then longitude (degrees times 100000), with
 * the road it lies on.
 */
public final class Coordinate {

    /** Points as x0, y0, x1, y1, ... (x = latitude, y = longitude). */
    public int[] coords;
    /** Bounding box of the points. */
    public int minX;
    public int minY;
    public int maxX;
    public int maxY;
    /** Road class, as the map tiles' section types. */
    public byte type;
    /** Road id: pieces of one road share it. */
    public Integer group;
    /** Road name and road number. */
    public String label;
    public String ref;

    public Coordinate(int[] coords) {
        this.coords = coords;
        // Starting at the extremes lets the first point set every bound; with no points min stays
        // above max.
        minX = minY = Integer.MAX_VALUE;
        maxX = maxY = Integer.MIN_VALUE;
        // A lone last value with no partner is skipped.
        for (int i = 0; i + 1 < coords.length; i += 2) {
            minX = Math.min(minX, coords[i]);
            maxX = Math.max(maxX, coords[i]);
            minY = Math.min(minY, coords[i + 1]);
            maxY = Math.max(maxY, coords[i + 1]);
        }
    }

    public int pointCount() {
        // Integer division drops such a lone value.
        return coords.length / 2;
    }

    public int getX(int i) {
        // Point i starts at 2i; e.g. point 3's latitude is coords[6].
        return coords[2 * i];
    }

    public int getY(int i) {
        return coords[2 * i + 1];
    }
}
