package unnamed;

import java.util.Vector;

/**
 * The guidance map of a navigation session: draws the position on the route, while the
 * TaskRunner looks for the route (as its RouteHost) and during guidance (as the Navigator's
 * MapDisplay, which hands each position to the session), and keeps the traffic incidents found on
 * the route.
 */
public final class RouteModel extends RouteHost implements MapDisplay {
    public NavigationSession session;
    /**
     * Never null: empty at start and after reset().
     */
    private TrafficIncident[] incidents = new TrafficIncident[0];
    private Coords position;
    private PersistentState fix;

    public RouteModel(NavigationSession session) {
        this.session = session;
    }

    public final TrafficIncident[] getIncidents() {
        return this.incidents;
    }

    final void setIncidents(Vector found) {
        // A null vector gives an empty array. Every element must be a TrafficIncident or the cast
        // throws.
        TrafficIncident[] list = new TrafficIncident[found == null ? 0 : found.size()];
        for (int i = 0; i < list.length; i++) {
            list[i] = (TrafficIncident) found.elementAt(i);
        }
        // The array is replaced whole, so an array already taken from getIncidents is never
        // changed.
        this.incidents = list;
    }

    final void reset() {
        this.position = null;
        this.fix = null;
        this.incidents = new TrafficIncident[0];
    }

    /**
     * New position on the route; the map follows it.
     */
    public final void update(Coords position) {
        // A position without a leg is ignored and the last one is kept.
        if (position != null && position.leg != null) {
            this.position = position;
        }
        refresh();
    }

    /**
     * Keeps the guidance map at the last position, in the turn view too (Map Summary opens there),
     * and asks for the map when a map view of the guidance is shown.
     */
    public final void refresh() {
        NavigationSession owner = this.session;
        if (owner == null || owner.screen == null) {
            return;
        }
        NavigationScreen screen = owner.screen;
        // Nothing is written while routeActive is set, or before any position or fix has come.
        if (screen.routeActive || (this.position == null && this.fix == null)) {
            return;
        }
        NavigationState state = screen.routeOptions;
        // All fields change under the state lock, so a reader holding it sees one consistent
        // update.
        synchronized (state) {
            if (this.position != null) {
                RouteStep step = this.position.leg.getStep(this.position.segmentIndex);
                state.route = this.position.leg;
                state.segmentIndex = this.position.segmentIndex;
                // edge is null when pointIndex lies outside the step's coordinates.
                state.edge = step != null && step.coordinates != null && this.position.pointIndex < step.coordinates.length
                        ? step.coordinates[this.position.pointIndex] : null;
                state.currentStreet = step != null ? step.name : null;
                state.trackStreet = state.currentStreet != null;
                // A matched position takes precedence over the raw fix for the map point.
                state.posX = this.position.position.kind;
                state.posY = this.position.position.subKind;
            } else {
                state.posX = this.fix.kind;
                state.posY = this.fix.subKind;
            }
            if (this.fix != null) {
                state.hasFix = true;
                state.userX = this.fix.kind;
                state.userY = this.fix.subKind;
                state.heading = this.fix.offset;
            }
            // Destination fields are only set here, never cleared.
            if (owner.destination != null) {
                state.hasDestination = true;
                state.destinationX = owner.destination.latitudeE5;
                state.destinationY = owner.destination.longitudeE5;
                state.destinationReached = owner.finished;
            }
            // Active only with a matched position.
            state.active = this.position != null;
            state.timestamp = System.currentTimeMillis();
        }
        // The map is requested only in map view with the session in state 2 or 3.
        if (screen.inMapView && (owner.state == 2 || owner.state == 3)) {
            NavMapLoader.getInstance().requestMap(state);
        }
    }

    public final void clear() {
    }

    /**
     * The frame did not move on.
     */
    public final void flush() {
        if (this.session != null) {
            this.session.checkSignal(null);
        }
    }

    public final void setSegment(int index) {
    }

    public final void update(RouteLeg leg, Coords position, int packedFix, PersistentState fix) {
        // A null fix keeps the previous one.
        if (fix != null) {
            this.fix = fix;
        }
        if (this.session != null) {
            this.session.guide(leg, position, fix);
        }
    }

    public final void showLeg(int legId, boolean recalculating) {
        if (this.session != null) {
            this.session.showLeg(legId);
        }
    }

    public final void beginWork() {
        this.ready = false;
    }

    /**
     * No fix came: the last position is shown again.
     */
    public final void finishWork() {
        this.ready = true;
    }

    public final void beginStep(int priority) {
    }

    public final void report(PersistentState fix, Coords position) {
        // Unlike update, this replaces the fix even with null.
        this.fix = fix;
        if (position != null && position.leg != null) {
            this.position = position;
        }
        refresh();
    }
}
