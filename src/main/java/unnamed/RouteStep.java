package unnamed;

/**
 * One step of a route: the maneuver that starts it, the street it follows and the polylines of
 * that street up to the next maneuver.
 *
 * Reply node layout (one child of a route leg node [2, ...]):
 * values [type, category, count, plural, code...], messages [name, ref], one child per polyline:
 * values [road class, road id], messages [label, ref], binary = the points as 4-byte big-endian
 * ints, latitude then longitude, degrees times 100000.
 */
public final class RouteStep {

    /** Maneuver code (0 = none, the road just goes on). */
    public byte type;
    /** Voice prompt details: street category, exit count, plural flag, audio clip ids. */
    public int category;
    public int count;
    public int plural;
    public Integer[] codes;
    public String name;
    public String ref;
    public Coordinate[] coordinates;
    /** True when the step came with its polylines. */
    public boolean resolved;
    /** Length of the step; totalCost adds every later step, link is the cost of the turn into it. */
    public int cost;
    public int totalCost;
    public int link;

    private int heading;
    private int[][] lengths;

    public static RouteStep fromNode(TxNode node) {
        RouteStep step = new RouteStep();
        step.type = (byte) node.getValue(0);
        step.category = (int) node.getValue(1);
        step.count = (int) node.getValue(2);
        step.plural = (int) node.getValue(3);
        // Values past the first four are the audio clip ids; a node with fewer than four values
        // gives an empty codes array, not a negative size.
        int codeCount = Math.max(0, node.getValueCount() - 4);
        step.codes = new Integer[codeCount];
        for (int i = 0; i < codeCount; i++) {
            step.codes[i] = new Integer((int) node.getValue(4 + i));
        }
        step.name = node.getMessage(0);
        step.ref = node.getMessage(1);
        int n = node.getChildCount();
        step.coordinates = new Coordinate[n];
        for (int i = 0; i < n; i++) {
            TxNode child = node.getChild(i);
            byte[] data = child.binary;
            // Each point value takes 4 bytes, so 16 bytes give 4 ints (two latitude/longitude
            // pairs); a child without binary gives no points, and trailing bytes short of a full
            // int are dropped.
            int[] points = new int[data == null ? 0 : data.length / 4];
            for (int j = 0; j < points.length; j++) {
                points[j] = Geometry.readInt(data, 4 * j);
            }
            Coordinate c = new Coordinate(points);
            c.type = (byte) child.getValue(0);
            c.group = new Integer((int) child.getValue(1));
            c.label = child.getMessage(0);
            c.ref = child.getMessage(1);
            step.coordinates[i] = c;
        }
        // A step sent without polyline children stays unresolved.
        step.resolved = n > 0;
        return step;
    }

    /**
     * Works out the longitude scale at the step, the segment lengths of every polyline in
     * latitude units, and the step's cost, its length.
     */
    public void prepare(ConfigStore cfg, boolean last) {
        // 8192 is the scale at cos 1, used when the step has no first point to take the latitude
        // from.
        heading = 8192;
        if (coordinates.length > 0 && coordinates[0].pointCount() > 0) {
            heading = Geometry.halfAngle(coordinates[0].getX(0));
        }
        lengths = new int[coordinates.length][];
        // Cost is rebuilt from zero on every call; totalCost and link are not touched here.
        cost = 0;
        for (int i = 0; i < coordinates.length; i++) {
            Coordinate c = coordinates[i];
            // A polyline of zero or one point has no segments; max keeps the array size from going
            // negative.
            int n = Math.max(0, c.pointCount() - 1);
            lengths[i] = new int[n];
            for (int j = 0; j < n; j++) {
                lengths[i][j] = Geometry.segmentDistance(c.getX(j), c.getY(j), c.getX(j + 1), c.getY(j + 1), heading);
                cost += lengths[i][j];
            }
        }
    }

    /** Segment lengths of polyline i. */
    public int[] getLengths(int i) {
        return lengths[i];
    }

    /** Longitude scale of the step, cos of its latitude times 8192. */
    public int getHeading() {
        return heading;
    }
}
