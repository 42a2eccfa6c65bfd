/*
 * Collects named map sections that arrive through onData and turns them into ListingItems.
 * onResult must run first in each pass: it clears every buffer, sets square clip and zone boxes
 * around the origin scaled by Projection.scaleIndex, and, while a route is actively followed,
 * records the current and next step names and the route edges ahead as obstacles. onData then
 * queues qualifying sections in pending by descending key and gathers Coordinate events.
 * collectResults either builds up to eight name groups in key order or, on a route, keeps only
 * sections that cross an obstacle; it chains touching sections of each name into polylines and
 * returns the items whose dirty flag is set after tracking.
 */
package unnamed;

import java.util.Vector;

public final class LayerTraffic implements DataCallback {
    /**
     * Sections queued by insertSorted; pendingKeys holds the key inserted at the same index.
     */
    private Vector pending = new Vector();
    private Vector pendingKeys = new Vector();
    /**
     * Route-mode output of groupByName, with each name's sections laid out next to each other.
     */
    private Vector grouped = new Vector();
    /**
     * Route edges ahead of the current position. In route mode they are replaced by the events
     * that share a group with them.
     */
    private Vector obstacles = new Vector();
    /**
     * Coordinate data received through onData, later filtered against obstacles by group.
     */
    private Vector events = new Vector();
    /**
     * Set once retainMatchedEvents has run, so the filter runs at most once per pass.
     */
    private boolean sorted = false;
    /**
     * True while an active, on-route state is followed; selects route mode in insertSorted and
     * collectResults.
     */
    private boolean multiSegment = false;
    /**
     * Current step's name; sections with this name are ignored in route mode.
     */
    private String anchorName;
    /**
     * Name of the next step that has a usable edge; groupByName moves that name's section to the
     * front.
     */
    private String fallbackName;
    private int originX;
    private int originY;

    public static int RESULT_CONTAINED = 1;
    public static int RESULT_PARTIAL = 2;
    public static int RESULT_NONE = 3;
    public static int INDEX_MIN_Y = 0;
    public static int INDEX_MIN_X = 1;
    public static int INDEX_MAX_Y = 2;
    public static int INDEX_MAX_X = 3;
    /**
     * Half-widths of the clip and zone boxes before they are shifted by Projection.scaleIndex.
     */
    public static int SMALL_MARGIN = 8;
    public static int LARGE_MARGIN = 25;

    /**
     * Boxes indexed by the INDEX_ constants. segmentBounds and overlapBounds are scratch space
     * overwritten by each classifyOverlap call; there the _Y slots take values from item index 1
     * and the _X slots from index 0.
     */
    public int[] clipBounds = new int[4];
    public int[] zoneBounds = new int[4];
    public int[] segmentBounds = new int[4];
    public int[] overlapBounds = new int[4];
    public Tracker tracker = new Tracker();

    private Vector results = new Vector();
    private ArrowListener context;

    public final void onResult(NavigationState state, ArrowListener context) {
        // The tracker is restarted with the screen size before any item of this pass is tracked.
        tracker.begin(Screen.width, Screen.height, context);
        results.removeAllElements();
        pending.removeAllElements();
        pendingKeys.removeAllElements();
        obstacles.removeAllElements();
        grouped.removeAllElements();
        events.removeAllElements();
        sorted = false;
        this.context = context;
        context.reset();
        results = new Vector();
        originX = state.originX;
        originY = state.originY;
        // Example: with scaleIndex 2 the clip box spans -32..32 and the zone box -100..100 on both
        // axes, relative to the origin.
        clipBounds[INDEX_MIN_Y] = (clipBounds[INDEX_MIN_X] = -SMALL_MARGIN << Projection.scaleIndex);
        clipBounds[INDEX_MAX_Y] = (clipBounds[INDEX_MAX_X] = SMALL_MARGIN << Projection.scaleIndex);
        zoneBounds[INDEX_MIN_Y] = (zoneBounds[INDEX_MIN_X] = -LARGE_MARGIN << Projection.scaleIndex);
        zoneBounds[INDEX_MAX_Y] = (zoneBounds[INDEX_MAX_X] = LARGE_MARGIN << Projection.scaleIndex);

        // Without an active, on-route state the pass runs in the non-route mode and keeps no
        // names.
        if (state.route == null || !state.active || state.offRoute) {
            multiSegment = false;
            anchorName = null;
            fallbackName = null;
        } else {
            multiSegment = true;
            anchorName = state.startName;
            fallbackName = state.endName;
            // With no current edge the pass stays in route mode, keeping the start and end names
            // and adding no obstacles.
            if (state == null || !state.active || state.route == null || state.edge == null) {
                return;
            }
            // The current step's name replaces the start name.
            anchorName = state.route.getStep(state.segmentIndex).name;
            if (state.segmentIndex >= 0 && state.segmentIndex + 1 < state.route.stepCount()) {
                RouteStep nextStep = null;
                int offset = 1;
                // Walks forward from the next step to the first one holding an edge whose type is
                // neither 3 nor 1, and takes its name as fallbackName. Steps without such an edge
                // are passed over until the route ends, which leaves the end name in place.
                for (nextStep = state.route.getStep(state.segmentIndex + 1); nextStep != null; nextStep = state.route.getStep(state.segmentIndex + offset)) {
                    int i;
                    // skip edges of type 3 or 1
                    for (i = 0; nextStep.coordinates != null && i < nextStep.coordinates.length && ((nextStep.coordinates[i]).type == 3 || (nextStep.coordinates[i]).type == 1); ++i) {
                    }
                    if (nextStep.coordinates == null || i == nextStep.coordinates.length) {
                        ++offset;
                        if (state.segmentIndex + offset >= state.route.stepCount()) {
                            break;
                        }
                        continue;
                    }
                    fallbackName = nextStep.name;
                    break;
                }
            }
            if (state.segmentIndex >= 0 && state.segmentIndex < state.route.stepCount()) {
                RouteStep currentStep = state.route.getStep(state.segmentIndex);
                if (currentStep != null && currentStep.coordinates != null) {
                    int i;
                    // Finds the current edge by identity; that edge and every later edge of the
                    // step become obstacles. If the edge is not in the step, none are added.
                    for (i = 0; i < currentStep.coordinates.length && currentStep.coordinates[i] != state.edge; ++i) {
                    }
                    for (; i < currentStep.coordinates.length; ++i) {
                        obstacles.addElement(currentStep.coordinates[i]);
                    }
                }
                // For a type 0 step, the next step's edges also become obstacles and no fallback
                // name is kept.
                if (currentStep.type == 0) {
                    RouteStep step;
                    if (state.segmentIndex + 1 < state.route.stepCount() && (step = state.route.getStep(state.segmentIndex + 1)) != null && step.coordinates != null) {
                        for (int i = 0; i < step.coordinates.length; ++i) {
                            obstacles.addElement(step.coordinates[i]);
                        }
                    }
                    fallbackName = null;
                }
            }
        }
    }

    /**
     * Sections need at least two points to form a segment, and types 1 and 3 or names rejected by
     * isNewName are dropped. Coordinates are kept as events for route mode.
     */
    public final void onData(Object data) {
        if (data instanceof Section) {
            Section section;
            if ((section = (Section) data) != null && section.items != null
                    && section.items.size() > 1) {
                String text = section.text;
                if (section.type != 1 && section.type != 3 &&
                        isNewName(text)) {
                    insertSorted(section);
                }
            }
        } else if (data instanceof Coordinate) {
            events.addElement(data);
        }
    }

    /**
     * Builds items from the queued sections and then clears pending, obstacles and grouped.
     * Returns null when nothing was produced, otherwise the results vector that this object keeps.
     */
    public final Vector collectResults(Object data, ArrowListener reference) {
        String name;
        byte type;
        // Non-route mode: each round takes the highest-key section, moves every queued section
        // with the same type and the same name (ignoring case) out of pending, and chains them. At
        // most 8 groups are built per call; whatever is still pending is cleared afterwards.
        if (!multiSegment) {
            int count = 0;
            Vector v = new Vector();
            for (; count < 8 && pending.size() > 0; ++count) {

                Section p = (Section) pending.elementAt(0);
                for (int i = 0; i < pending.size(); ++i) {
                    Section other = (Section) pending.elementAt(i);
                    if (other.type == p.type && other.text.equalsIgnoreCase(p.text)) {
                        v.addElement(other);
                        pending.removeElementAt(i);
                        // Steps back after the removal so the element that slid into slot i is not
                        // skipped.
                        --i;
                    }
                }

                Vector segments = chainSegments(v);
                for (int i = 0; i < segments.size(); ++i) {
                    // Each chained polyline becomes its own item, so one name yields several items
                    // when its sections don't touch.
                    ListingItem item = new ListingItem(p.text, p.type, (Vector) segments.elementAt(i), context);
                    item.prepare();
                    tracker.track(item);
                    if (item.dirty) {
                        results.addElement(item);
                    }
                }
                v.removeAllElements();
            }
        } else {
            // Route mode: grouped holds each name's sections together, so a change of name closes
            // the current run and turns it into items.
            groupByName();
            if (grouped.size() > 0) {
                Vector sv = new Vector();
                sv.addElement(grouped.elementAt(0));
                name = ((Section) grouped.elementAt(0)).text;
                type = ((Section) grouped.elementAt(0)).type;
                for (int i = 1; i < grouped.size(); ++i) {
                    Section p = (Section) grouped.elementAt(i);
                    if (p.text.equalsIgnoreCase(name)) {
                        sv.addElement(p);
                    } else {
                        Vector segments = chainSegments(sv);
                        for (int j = 0; j < segments.size(); ++j) {
                            ListingItem item = new ListingItem(name, type, (Vector) segments.elementAt(j), context);
                            item.prepare();
                            tracker.track(item);
                            if (item.dirty) {
                                results.addElement(item);
                            }
                        }
                        name = p.text;
                        type = p.type;
                        sv.removeAllElements();
                        sv.addElement(p);
                    }
                }
                // Flushes the last run, which the loop never closes.
                Vector segments = chainSegments(sv);
                for (int i = 0; i < segments.size(); ++i) {
                    ListingItem item = new ListingItem(name, type, (Vector) segments.elementAt(i), context);
                    item.prepare();
                    tracker.track(item);
                    if (item.dirty) {
                        results.addElement(item);
                    }
                }

            }
        }
        pending.removeAllElements();
        obstacles.removeAllElements();
        grouped.removeAllElements();
        if (results != null && results.size() != 0) {
            return results;
        }
        return null;
    }

    /**
     * Null names are rejected, and in route mode so is the current step's name, compared ignoring
     * case.
     */
    private boolean isNewName(String text) {
        if (text != null && (!multiSegment || !text.equalsIgnoreCase(anchorName))) {
            return true;
        }
        return false;
    }

    /**
     * Drops each event whose group matches no obstacle's group, then makes the surviving events
     * the new obstacle list. The backward loop keeps removals from shifting events not yet
     * visited.
     */
    private void retainMatchedEvents() {
        int i;
        for (i = events.size() - 1; i >= 0; --i) {
            Coordinate evt = (Coordinate) events.elementAt(i);
            int j;
            for (j = 0; j < obstacles.size(); ++j) {
                Coordinate obs = (Coordinate) obstacles.elementAt(j);
                if (obs.group.intValue() == evt.group.intValue()) {
                    break;
                }
            }
            if (j == obstacles.size()) {
                events.removeElementAt(i);
            }
        }
        obstacles.removeAllElements();
        for (i = 0; i < events.size(); ++i) {
            obstacles.addElement(events.elementAt(i));
        }
    }

    /**
     * Key: in non-route mode a section of type m gets (m+1)*10000 when classifyOverlap reports
     * CONTAINED, (m+1)*100 for PARTIAL and m otherwise; in route mode the type alone is the key.
     * Example: type 2 gives 30000, 300 or 2.
     */
    private void insertSorted(Section section) {
        byte m = section.type;
        int key = m;
        if (!multiSegment) {
            int i;
            if ((i = classifyOverlap(section)) == RESULT_CONTAINED) {
                key = (m + 1) * 10000;
            } else if (i == RESULT_PARTIAL) {
                key = (m + 1) * 100;
            }
        } else if (!sorted) {
            retainMatchedEvents();
            sorted = true;
        }
        // binary search over the descending key list
        int i = 0;
        int j = pending.size();
        int existingKey;
        // Keys are kept descending, so larger keys come first; a key equal to one found is
        // inserted at that position, ahead of the existing entry.
        while (i < j) {
            int k = (i + j) >> 1;
            if ((existingKey = ((Integer) pendingKeys.elementAt(k))
                    .intValue()) == key) {
                i = k;
                break;
            }
            if (key < existingKey) {
                i = k + 1;
            } else {
                j = k;
            }
        }
        pendingKeys.insertElementAt(new Integer(key), i);
        pending.insertElementAt(section, i);
    }

    /**
     * Checks each pair of consecutive points, shifted to the origin, against the zone box and then
     * the clip box. A segment whose bounding box overlaps the zone box but whose line leaves every
     * corner of the overlap on one side is skipped. The first segment that passes returns
     * CONTAINED if it also reaches into the clip box this way, otherwise PARTIAL; NONE means no
     * segment met the zone.
     */
    private int classifyOverlap(Section section) {
        for (int i = 0; i < section.items.size() - 1; ++i) {
            int[] current = (int[]) section.items.elementAt(i);
            int[] next = (int[]) section.items.elementAt(i + 1);
            // Item index 0 is offset by originX and index 1 by originY.
            int adjustedY1 = current[0] - originX;
            int adjustedX1 = current[1] - originY;
            int adjustedY2 = next[0] - originX;
            int adjustedX2 = next[1] - originY;
            segmentBounds[INDEX_MIN_Y] = Math.min(adjustedX1, adjustedX2);
            segmentBounds[INDEX_MAX_Y] = Math.max(adjustedX1, adjustedX2);
            segmentBounds[INDEX_MIN_X] = Math.min(adjustedY1, adjustedY2);
            segmentBounds[INDEX_MAX_X] = Math.max(adjustedY1, adjustedY2);
            if (zoneBounds[INDEX_MIN_Y] < segmentBounds[INDEX_MAX_Y]
                    && zoneBounds[INDEX_MAX_Y] > segmentBounds[INDEX_MIN_Y]
                    && zoneBounds[INDEX_MIN_X] < segmentBounds[INDEX_MAX_X]
                    && zoneBounds[INDEX_MAX_X] > segmentBounds[INDEX_MIN_X]) {
                overlapBounds[INDEX_MIN_Y] = Math.max(segmentBounds[INDEX_MIN_Y], zoneBounds[INDEX_MIN_Y]);
                overlapBounds[INDEX_MAX_Y] = Math.min(segmentBounds[INDEX_MAX_Y], zoneBounds[INDEX_MAX_Y]);
                overlapBounds[INDEX_MIN_X] = Math.max(segmentBounds[INDEX_MIN_X], zoneBounds[INDEX_MIN_X]);
                overlapBounds[INDEX_MAX_X] = Math.min(segmentBounds[INDEX_MAX_X], zoneBounds[INDEX_MAX_X]);
                // all overlap corners on the same side of the segment: the segment misses the zone
                if (Geometry.cross(adjustedX1, adjustedY1, adjustedX2, adjustedY2, overlapBounds[INDEX_MIN_Y], overlapBounds[INDEX_MAX_X])
                        * Geometry.cross(adjustedX1, adjustedY1, adjustedX2, adjustedY2, overlapBounds[INDEX_MAX_Y], overlapBounds[INDEX_MIN_X]) > 0
                        && Geometry.cross(adjustedX1, adjustedY1, adjustedX2, adjustedY2, overlapBounds[INDEX_MIN_Y], overlapBounds[INDEX_MIN_X])
                        * Geometry.cross(adjustedX1, adjustedY1, adjustedX2, adjustedY2, overlapBounds[INDEX_MAX_Y], overlapBounds[INDEX_MAX_X]) > 0) {
                    continue;
                }
                // The same bounding-box and corner test, now against the smaller clip box, decides
                // between CONTAINED and PARTIAL.
                if (clipBounds[INDEX_MIN_Y] < segmentBounds[INDEX_MAX_Y]
                        && clipBounds[INDEX_MAX_Y] > segmentBounds[INDEX_MIN_Y]
                        && clipBounds[INDEX_MIN_X] < segmentBounds[INDEX_MAX_X]
                        && clipBounds[INDEX_MAX_X] > segmentBounds[INDEX_MIN_X]) {
                    overlapBounds[INDEX_MIN_Y] = Math.max(segmentBounds[INDEX_MIN_Y], clipBounds[INDEX_MIN_Y]);
                    overlapBounds[INDEX_MAX_Y] = Math.min(segmentBounds[INDEX_MAX_Y], clipBounds[INDEX_MAX_Y]);
                    overlapBounds[INDEX_MIN_X] = Math.max(segmentBounds[INDEX_MIN_X], clipBounds[INDEX_MIN_X]);
                    overlapBounds[INDEX_MAX_X] = Math.min(segmentBounds[INDEX_MAX_X], clipBounds[INDEX_MAX_X]);
                    if (Geometry.cross(adjustedX1, adjustedY1, adjustedX2, adjustedY2, overlapBounds[INDEX_MIN_Y], overlapBounds[INDEX_MAX_X])
                            * Geometry.cross(adjustedX1, adjustedY1, adjustedX2, adjustedY2, overlapBounds[INDEX_MAX_Y], overlapBounds[INDEX_MIN_X]) > 0
                            && Geometry.cross(adjustedX1, adjustedY1, adjustedX2, adjustedY2, overlapBounds[INDEX_MIN_Y], overlapBounds[INDEX_MIN_X])
                            * Geometry.cross(adjustedX1, adjustedY1, adjustedX2, adjustedY2, overlapBounds[INDEX_MAX_Y], overlapBounds[INDEX_MAX_X]) > 0) {
                        return RESULT_PARTIAL;
                    }
                    return RESULT_CONTAINED;
                }
                return RESULT_PARTIAL;
            }
        }
        return RESULT_NONE;
    }

    /**
     * Picks one representative per name (ignoring case) from pending in key order. A section is
     * skipped when its name exactly equals an obstacle's label or when it crosses no obstacle. The
     * representative for fallbackName is placed first. Then each representative is followed by
     * every other pending section of its name, including ones that failed these tests, which gives
     * collectResults its runs.
     */
    private void groupByName() {
        Vector candidates = new Vector();
        for (int i = 0; i < pending.size(); ++i) {
            Section section;
            int j;
            for (section = (Section) pending.elementAt(i), j = 0; j < obstacles.size(); ++j) {
                Coordinate obstacle = (Coordinate) obstacles.elementAt(j);
                if (section.text.equals(obstacle.label)) {
                    break;
                }
            }
            if (j != obstacles.size()) {
                continue;
            }
            if (!crossesObstacle(section)) {
                continue;
            }
            int k;
            for (k = 0; k < candidates.size(); ++k) {
                Section existing = (Section) candidates.elementAt(k);
                if (section.text.equalsIgnoreCase(existing.text)) {
                    break;
                }
            }
            if (k != candidates.size()) {
                continue;
            }
            if (section.text.equalsIgnoreCase(fallbackName)) {
                candidates.insertElementAt(section, 0);
            } else {
                candidates.addElement(section);
            }
        }
        for (int i = 0; i < candidates.size(); ++i) {
            Section candidate = (Section) candidates.elementAt(i);
            grouped.addElement(candidate);
            for (int j = 0; j < pending.size(); ++j) {
                Section other = (Section) pending.elementAt(j);
                if (candidate.text.equalsIgnoreCase(other.text) && other != candidate) {
                    grouped.addElement(other);
                }
            }
        }
    }

    /**
     * Tests every section segment against every obstacle segment. Section points are passed as
     * (item[1], item[0]) and obstacle points as (getY, getX), so both use the same axis order.
     */
    private boolean crossesObstacle(Section section) {
        for (int i = 0; i < obstacles.size(); ++i) {
            Coordinate obstacle = (Coordinate) obstacles.elementAt(i);
            for (int j = 0; j < section.items.size() - 1; ++j) {
                int[] current = (int[]) section.items.elementAt(j);
                int[] next = (int[]) section.items.elementAt(j + 1);
                for (int k = 0; k < obstacle.pointCount() - 1; ++k) {
                    int oy1 = obstacle.getX(k);
                    int ox1 = obstacle.getY(k);
                    int oy2 = obstacle.getX(k + 1);
                    int ox2 = obstacle.getY(k + 1);
                    if (Geometry.segmentsIntersect(current[1], current[0], next[1], next[0], ox1, oy1, ox2, oy2)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Joins sections into polylines greedily. Each run starts from the first remaining section and
     * takes in any section with an end within 4 units on both axes of the run's current start or
     * end, reversing it when needed, until a full scan adds nothing. The input is emptied.
     * Example: A from (0,0) to (10,0) and B from (12,1) to (20,0) join, because (10,0) and (12,1)
     * differ by 2 and 1.
     */
    private Vector chainSegments(Vector input) {
        Vector result = new Vector();
        while (input.size() > 0) {
            Vector candidate = new Vector();
            result.addElement(candidate);
            Section selected = (Section) input.elementAt(0);
            int i;
            for (i = 0; i < selected.items.size(); ++i) {
                candidate.addElement(selected.items.elementAt(i));
            }
            input.removeElementAt(0);
            int startX = ((int[]) candidate.elementAt(0))[0];
            int startY = ((int[]) candidate.elementAt(0))[1];
            int endX = ((int[]) candidate.elementAt(candidate.size() - 1))[0];
            int endY = ((int[]) candidate.elementAt(candidate.size() - 1))[1];
            boolean merged = true;
            while (merged) {
                merged = false;
                for (i = 0; i < input.size(); ++i) {
                    Section section = (Section) input.elementAt(i);
                    int sectionStartX = ((int[]) section.items.elementAt(0))[0];
                    int sectionStartY = ((int[]) section.items.elementAt(0))[1];
                    int sectionEndX = ((int[]) section.items.elementAt(section.items.size() - 1))[0];
                    int sectionEndY = ((int[]) section.items.elementAt(section.items.size() - 1))[1];
                    // Inserting each point at index 0 reverses the section, so its far end becomes
                    // the run's new start.
                    if (isNear(startX, sectionStartX) && isNear(startY, sectionStartY)) {
                        for (int j = 0; j < section.items.size(); ++j) {
                            candidate.insertElementAt(section.items.elementAt(j), 0);
                        }
                        startX = sectionEndX;
                        startY = sectionEndY;
                        input.removeElementAt(i);
                        --i;
                        merged = true;
                    } else if (isNear(startX, sectionEndX) && isNear(startY, sectionEndY)) {
                        // Prepending from the last point backwards keeps the section's order, so
                        // its start becomes the run's new start.
                        for (int j = section.items.size() - 1; j >= 0; --j) {
                            candidate.insertElementAt(section.items.elementAt(j), 0);
                        }
                        startX = sectionStartX;
                        startY = sectionStartY;
                        input.removeElementAt(i);
                        --i;
                        merged = true;
                    } else if (isNear(endX, sectionEndX) && isNear(endY, sectionEndY)) {
                        // Appending in reverse puts the section's start at the tail.
                        for (int j = section.items.size() - 1; j >= 0; --j) {
                            candidate.addElement(section.items.elementAt(j));
                        }
                        endX = sectionStartX;
                        endY = sectionStartY;
                        input.removeElementAt(i);
                        --i;
                        merged = true;
                    } else if (isNear(endX, sectionStartX) && isNear(endY, sectionStartY)) {
                        // Appending in order puts the section's end at the tail.
                        for (int j = 0; j < section.items.size(); ++j) {
                            candidate.addElement(section.items.elementAt(j));
                        }
                        endX = sectionEndX;
                        endY = sectionEndY;
                        input.removeElementAt(i);
                        --i;
                        merged = true;
                    }
                }
            }
        }
        return result;
    }

    private static boolean isNear(int a, int b) {
        // The bound is strict: a difference of 4 counts as near, 5 does not.
        if (Math.abs(a - b) < 5) {
            return true;
        }
        return false;
    }
}
