/*
 * Holds a route's header values and its steps as read from a message node, and derives per-step
 * costs. read accepts only nodes whose first value is 2 and builds one step per child. initialize
 * needs a non-null steps array; it prepares each step, fills cumulative totals and link costs, and
 * takes the deviation limit from the profile.
 */
package unnamed;

public final class RouteSet implements RouteLeg {

    public int level;

    public long timestamp;

    public int sampleCount;

    public int depth;

    public RouteStep[] segments;

    public int phase;

    public final RouteStep getStep(int index) {
        if (segments == null) {
            return null;
        }
        return segments[index];
    }

    public final int stepCount() {
        if (segments == null) {
            return 0;
        }
        return segments.length;
    }

    public final int getId() {
        return level;
    }

    public final long getLegId() {
        return timestamp;
    }

    public final int getLow() {
        return sampleCount;
    }

    public final int getHigh() {
        return depth;
    }

    public final int getMaxDeviation() {
        return phase;
    }

    public final void initialize(ConfigStore cfg) {
        for (int i = 0; i < segments.length; i++) {
            segments[i].prepare(cfg, i == segments.length - 1);
        }
        // Each step's totalCost is the sum from that step to the end: costs 3, 5 and 2 give totals
        // 10, 7 and 2.
        int running = 0;
        for (int i = segments.length - 1; i >= 0; i--) {
            running += segments[i].cost;
            segments[i].totalCost = running;
        }
        // Link cost compares each step with the one before it, so step 0 keeps its existing link.
        for (int i = 1; i < segments.length; i++) {
            segments[i].link = linkCost(segments[i], segments[i - 1]);
        }
        phase = cfg.profileValues[21];
    }

    /**
     * Returns the index just before the first unresolved step found from startIndex on. An
     * unresolved step at startIndex gives startIndex - 1, and no unresolved step gives the final
     * index.
     */
    public final int findEndIndex(int startIndex) {
        if (segments == null) return -1;
        for (int i = startIndex; i < segments.length; i++) {
            if (!segments[i].resolved) return i - 1;
        }
        return segments.length - 1;
    }

    public static RouteSet read(TxNode node) {
        if (null == node) return null;
        if (2 != (int) node.getValue(0)) return null;
        RouteSet res = new RouteSet();
        res.level = (int) node.getValue(1);
        res.timestamp = node.getValue(2);
        res.sampleCount = (int) node.getValue(3);
        res.depth = (int) node.getValue(4);
        int nseg = node.getChildCount();
        res.segments = new RouteStep[nseg];
        for (int i = 0; i < nseg; i++) {
            res.segments[i] = RouteStep.fromNode(node.getChild(i));
        }
        return res;
    }

    public final boolean isComplete() {
        RouteStep last = segments[segments.length - 1];
        return last.totalCost == last.cost;
    }

    private static int linkCost(RouteStep b, RouteStep a) {
        byte bt = b.type;
        byte at = a.type;
        int[] cfg = ConfigStore.getInstance().profileValues;
        // Two segments both of type 1 or 2 link at no cost.
        if ((bt == 1 || bt == 2) && (at == 1 || at == 2)) {
            return 0;
        }
        // A type 3 step following a type 4 step costs one more than its own cost.
        if (bt == 3 && a.type == 4) {
            return b.cost + 1;
        }
        // Otherwise, a cost above profile value 11 returns profile value 16; else a cost above
        // value 16 returns value 17; else the result is 0.
        int cat = b.cost;
        if (cat > cfg[11]) return cfg[16];
        if (cat > cfg[16]) return cfg[17];
        return 0;
    }
}
