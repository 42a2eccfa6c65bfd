package unnamed;

/**
 * A position on a route leg: the step, the polyline of the step, the segment of that polyline
 * and the offset along it, the point itself (with the record id, speed and course of the fix it
 * was matched from) and the distance from the start of the leg. Lengths are in latitude units,
 * as RouteStep.getLengths gives them.
 */
public final class Coords {

    public RouteLeg leg;
    public PersistentState position = new PersistentState();
    /** Step of the leg. */
    public int segmentIndex;
    /** Polyline of the step. */
    public int pointIndex;
    /** Segment of the polyline. */
    public int partIndex;
    /** Distance along the segment. */
    public int offset;
    /** Distance from the start of the leg. */
    public int distance;

    public void setSegment(int step, int point, int seg, int offset, int x, int y, long recordId) {
        segmentIndex = step;
        pointIndex = point;
        partIndex = seg;
        this.offset = offset;
        position.kind = x;
        position.subKind = y;
        position.recordId = recordId;
        // Distance is the costs of the earlier steps, plus the earlier polylines and segments of
        // this step, plus offset; e.g. costs 100 and 50, then lengths {10, 20} with seg 1 and
        // offset 5 give 165.
        int d = offset;
        for (int i = 0; i < step; i++) {
            // A step's cost is added as a length, so it must be in the same units as getLengths.
            d += leg.getStep(i).cost;
        }
        RouteStep s = leg.getStep(step);
        for (int i = 0; i < point; i++) {
            int[] lengths = s.getLengths(i);
            for (int j = 0; j < lengths.length; j++) {
                d += lengths[j];
            }
        }
        int[] lengths = s.getLengths(point);
        for (int j = 0; j < seg; j++) {
            d += lengths[j];
        }
        distance = d;
    }

    public int getDistance() {
        return distance;
    }

    /** Moves the position to distance d from the start of the leg, or to its end. */
    public void setDistance(int d) {
        int rest = d;
        int steps = leg.stepCount();
        for (int i = 0; i < steps; i++) {
            RouteStep s = leg.getStep(i);
            // Whole steps are skipped while rest exceeds their cost; the last step is never
            // skipped, so a distance past the end lands in it.
            if (rest > s.cost && i < steps - 1) {
                rest -= s.cost;
                continue;
            }
            for (int p = 0; p < s.coordinates.length; p++) {
                int[] lengths = s.getLengths(p);
                for (int j = 0; j < lengths.length; j++) {
                    boolean lastPart = i == steps - 1 && p == s.coordinates.length - 1 && j == lengths.length - 1;
                    // lastPart catches a rest beyond the final segment.
                    if (rest <= lengths[j] || lastPart) {
                        // A negative rest is clamped to 0 and one past the segment to its length.
                        moveTo(i, p, j, Math.min(Math.max(rest, 0), lengths[j]));
                        // d - rest is where the segment starts, so distance is the clamped spot;
                        // with no steps nothing changes.
                        distance = d - rest + offset;
                        return;
                    }
                    rest -= lengths[j];
                }
            }
        }
    }

    private void moveTo(int step, int point, int seg, int along) {
        segmentIndex = step;
        pointIndex = point;
        partIndex = seg;
        offset = along;
        Coordinate c = leg.getStep(step).coordinates[point];
        int len = leg.getStep(step).getLengths(point)[seg];
        int x0 = c.getX(seg);
        int y0 = c.getY(seg);
        position.kind = x0;
        position.subKind = y0;
        if (len > 0) {
            // The long product keeps the interpolation from overflowing int; a zero-length segment
            // stays at its start point.
            position.kind += (int) ((long) (c.getX(seg + 1) - x0) * along / len);
            position.subKind += (int) ((long) (c.getY(seg + 1) - y0) * along / len);
        }
    }

    /** True with no leg, or at the end of the leg. */
    public boolean isStopped() {
        // Step 0's totalCost is taken as the length of the leg.
        return leg == null || leg.stepCount() == 0 || distance >= leg.getStep(0).totalCost;
    }

    /** Start point {x, y} of the current segment. */
    public void getFromPoint(int[] p) {
        Coordinate c = leg.getStep(segmentIndex).coordinates[pointIndex];
        p[0] = c.getX(partIndex);
        p[1] = c.getY(partIndex);
    }

    /** End point {x, y} of the current segment. */
    public void getToPoint(int[] p) {
        Coordinate c = leg.getStep(segmentIndex).coordinates[pointIndex];
        // Clamped so that at the last point it reads that point, not past the array.
        int i = Math.min(partIndex + 1, c.pointCount() - 1);
        p[0] = c.getX(i);
        p[1] = c.getY(i);
    }

    public int getLatitude() {
        return position.kind;
    }

    public int getLongitude() {
        return position.subKind;
    }

    /** Takes over the whole position of other. */
    public void accept(Coords other) {
        // Copies fields, not the PersistentState object, so the two positions never share it.
        leg = other.leg;
        segmentIndex = other.segmentIndex;
        pointIndex = other.pointIndex;
        partIndex = other.partIndex;
        offset = other.offset;
        distance = other.distance;
        PersistentState from = other.position;
        position.recordId = from.recordId;
        position.kind = from.kind;
        position.subKind = from.subKind;
        position.packed = from.packed;
        position.offset = from.offset;
        position.low = from.low;
        position.high = from.high;
    }
}
