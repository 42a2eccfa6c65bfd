package unnamed;

import java.util.Vector;

/**
 * The guidance engine behind NavigationScreen. It asks the server for the route (RouteData),
 * follows it with a Navigator on the fixes of the location source, asks for the traffic along it
 * (RouteParser), speaks the turns and tells the screen through onItemEvent and onGuidanceUpdate.
 *
 * Events to the screen: 1 route error (KEY_ERROR_MESSAGE), 6 waiting for GPS, 7 traffic map,
 * 8 route summary, 9/13 GPS signal lost/back, 10 road choice (KEY_FOUND_ON), 11/12 off the route
 * and new route, 15 traffic summary (KEY_SEGMENTS), 16/18 new route around traffic, 17 incidents
 * ahead (KEY_INCIDENT_*), 19 new route failed, -8 guidance started.
 */
public final class NavigationSession extends NetworkModel implements Runnable {
    public static final Object KEY_ERROR_MESSAGE = new Object();
    public static final Object KEY_FOUND_ON = new Object();
    public static final Object KEY_INCIDENT_COUNT = new Object();
    public static final Object KEY_INCIDENT_DATA = new Object();
    public static final Object KEY_INCIDENT_IDS = new Object();
    public static final Object KEY_SEGMENTS = new Object();
    public static final Object KEY_SELECTED_INDEX = new Object();

    /** Fixes sent with a request made from the GPS position. */
    private static final int FIX_COUNT = 5;
    /** Seconds between the traffic checks of the route ahead. */
    private static final int POLL_SECONDS = 300;
    /** Latitude units (about 1.1 m) from the end of the route that count as arrived. */
    private static final int ARRIVAL_DISTANCE = 40;
    /** Distances to a turn at which it is announced, farthest first; the last is "now". */
    private static final int[] PROMPT_DISTANCES = {1800, 450, 90};
    /** Speed assumed without one from the fixes, tenths of a latitude unit per second (50 km/h). */
    private static final int DEFAULT_SPEED = 125;
    private static final String GETTING_NEW_ROUTE = "Getting New Route";

    public NavigationScreen screen;
    public Navigator navigator;
    public RouteLeg[] routes;
    public int routeIndex;
    public Location origin;
    public Location destination;
    /** The guidance view shown: 1 turn icons, 2 map, 3 3D map, 0 none. */
    public int state;
    public int routeType;
    public boolean guidanceActive;
    public boolean cancelled;
    public boolean finished;
    public boolean keepAlive = true;
    public boolean wideArea;
    public MapLayer closeLayer;
    public MapLayer farLayer;
    public MapLayer wideAreaLayer;

    private RouteModel model;
    private TaskRunner finder;
    private LocationManager gps;
    private RouteData routeRequest;
    private RouteParser summaryRequest;
    private RouteParser incidentRequest;
    private Thread worker;
    /**
     * Guards worker. A stopped guidance thread waits on it and notifyAll wakes it.
     */
    private Object lock = new Object();
    /** Held by the guidance thread, so a new one starts only when the old one has ended. */
    private Object runLock = new Object();
    /**
     * True while a route request is on its way; canReroute holds automatic reroutes back
     * meanwhile.
     */
    private boolean requesting;
    /**
     * Set by stopRequest so the reply of that request is dropped.
     */
    private boolean ignoreReply;
    /**
     * Why a route is asked for: 0 a first route, 11 the old one was left (told as 12 when the new
     * one arrives), 16 or 18 around traffic (told as such).
     */
    private int routeEvent;
    /** The last route request, for retry: 34, 33, 32 or 204. */
    private int lastRequest;
    private int selectedChoice;
    private ModuleInfo avoided;
    private int minimizeDelay;
    private boolean started;
    private boolean joined;
    /**
     * Time of the last reroute; automatic reroutes wait 10 seconds after it.
     */
    private long lastReroute;
    /**
     * -1 before any fix has been seen.
     */
    private long lastFixId = -1;
    private long lastFixTime;
    private boolean signalLost;
    /**
     * -1 makes the first announcement reset the band for its step.
     */
    private int promptStep = -1;
    /**
     * Index into PROMPT_DISTANCES of the last band spoken for promptStep, -1 for none.
     */
    private int promptBand;
    private int speed = DEFAULT_SPEED;
    /**
     * Ids already told of, so each incident opens the incident screen once per start.
     */
    private Vector reportedIncidents = new Vector();

    public NavigationSession(NavigationScreen screen) {
        super(screen);
        this.screen = screen;
        this.model = new RouteModel(this);
    }

    public final RouteModel getRouteModel() {
        return this.model;
    }

    /**
     * Asks for the route to destination with the given style: from origin when one is given,
     * else from the GPS position, which is waited for first.
     */
    public final void start(Location destination, Location origin, int style) {
        this.destination = destination;
        this.origin = origin;
        this.routeType = style;
        // Every start resets all route state, including incidents already told of, so a new trip
        // reports them again.
        this.finished = false;
        this.cancelled = false;
        this.started = false;
        this.routes = null;
        this.routeEvent = 0;
        this.avoided = null;
        this.minimizeDelay = 0;
        this.reportedIncidents.removeAllElements();
        this.model.reset();
        // The location source is taken once and kept across starts.
        if (this.gps == null) {
            this.gps = LocationManager.getInstance();
        }
        this.screen.showGoingTo("Getting Route");
        // 34 routes from the given origin, 33 from the GPS position.
        sendRouteRequest(origin != null ? 34 : 33);
    }

    private void sendRouteRequest(int type) {
        this.lastRequest = type;
        // Requests from the GPS position need a fix first. Event 6 is shown while the fix is
        // awaited.
        if (type != 34 && fromGps() && this.gps.isEmpty()) {
            notifyScreen(6);
            waitForFix(type);
            return;
        }
        if (this.routeRequest == null) {
            this.routeRequest = new RouteData(this, AppInfo.getInstance(), KeyedRecordStore.cacheStore);
        }
        // Set before sending so reroutes hold off until the reply. A new request also stops
        // dropping replies.
        this.requesting = true;
        this.ignoreReply = false;
        try {
            if (type == 34) {
                this.routeRequest.sendRouteRequest(this.origin, this.destination, this.routeType);
            } else if (type == 32) {
                this.routeRequest.sendIndexedRequest(this.selectedChoice, this.gps, FIX_COUNT);
            } else if (type == 204) {
                // With no segment to avoid, -1 and a count of 0 are sent.
                int first = this.avoided != null ? this.avoided.offset : -1;
                int count = this.avoided != null ? this.avoided.count : 0;
                boolean gpsFrom = fromGps();
                int[] from = position();
                // From the GPS position, the start is sent as 0,0 and FIX_COUNT fixes go along.
                // From an origin, no fixes go.
                this.routeRequest.sendExtended(204, this.routeType, first, count, this.destination.latitudeE5,
                        this.destination.longitudeE5, this.minimizeDelay, gpsFrom ? 0 : from[0],
                        gpsFrom ? 0 : from[1], null, this.gps, gpsFrom ? FIX_COUNT : 0,
                        this.avoided != null ? this.avoided.name : "");
            } else {
                this.routeRequest.sendMoveRequest(this.destination, this.routeType, this.gps, FIX_COUNT);
            }
        } catch (Exception e) {
            // A request that fails to send is reported like a failed reply.
            this.requesting = false;
            routeFailed(e.toString());
        }
    }

    /**
     * Sends the request once the location source has a fix; gives up after a minute.
     */
    private void waitForFix(final int type) {
        new Thread() {
            public void run() {
                // 120 tries 500 ms apart give about a minute. A cancel ends the wait without an
                // error.
                for (int i = 0; i < 120 && !cancelled; i++) {
                    if (!gps.isEmpty()) {
                        sendRouteRequest(type);
                        return;
                    }
                    Geometry.pause(500L);
                }
                if (!cancelled) {
                    routeFailed("No GPS signal.");
                }
            }
        }.start();
    }

    /**
     * Requests start from the GPS position without an origin, and while the route is followed.
     */
    private boolean fromGps() {
        return this.origin == null || this.navigator != null;
    }

    private void routeFailed(String message) {
        put(KEY_ERROR_MESSAGE, message == null ? "" : message);
        // While routeEvent is set (after a reroute), failures are event 19; a first route fails
        // with 1. routeEvent stays set until a route arrives.
        notifyScreen(this.routeEvent != 0 ? 19 : 1);
    }

    /**
     * Latitude and longitude of the newest fix, else of the origin, else {0, 0}.
     */
    private int[] position() {
        if (this.gps != null) {
            Vector fixes = this.gps.getSamples(1);
            if (fixes != null && fixes.size() > 0) {
                PersistentState fix = (PersistentState) fixes.elementAt(0);
                // A fix's kind and subKind hold its latitude and longitude.
                return new int[]{fix.kind, fix.subKind};
            }
        }
        if (this.origin != null) {
            return new int[]{this.origin.latitudeE5, this.origin.longitudeE5};
        }
        return new int[]{0, 0};
    }

    /**
     * Replies of the route requests (RouteData) and of the traffic requests (RouteParser 200, 201).
     */
    public final void onItem(TxNode request, int status) {
        // The first value of the request's first child gives the request type.
        int type = (int) request.getChild(0).getValue(0);
        if (type == 200) {
            onTrafficSummary(status);
        } else if (type == 201) {
            onIncidents(status);
        } else {
            onRoute(status);
        }
    }

    public final long showAlert(TxNode request, int error) {
        int type = request != null && request.getChildCount() > 0 ? (int) request.getChild(0).getValue(0) : 0;
        // Failed incident polls are not reported.
        if (type == 201) {
            return 0L;
        }
        // Only route requests clear requesting. A dropped route request is not reported, and a
        // failed traffic summary is event 19.
        if (type != 200) {
            this.requesting = false;
            if (this.ignoreReply) {
                return 0L;
            }
        }
        put(KEY_ERROR_MESSAGE, connectionErrorMessage(error));
        notifyScreen(type == 200 || this.routeEvent != 0 ? 19 : 1);
        return 0L;
    }

    private void onRoute(int status) {
        this.requesting = false;
        // A dropped or cancelled reply still clears ignoreReply, so the next reply is handled.
        if (this.ignoreReply || this.cancelled) {
            this.ignoreReply = false;
            return;
        }
        RouteData reply = this.routeRequest;
        // Status 72 with names asks the user to pick a road (event 10). submitSelection then sends
        // the choice.
        if (status == 72 && reply.names != null) {
            put(KEY_FOUND_ON, reply.names);
            notifyScreen(10);
            return;
        }
        // Only 64 and 68 carry a route.
        if (status != 64 && status != 68) {
            routeFailed(reply.text);
            return;
        }
        Vector found = new Vector();
        int current = 0;
        for (int i = 0; reply.segments != null && i < reply.segments.length; i++) {
            RouteSet set = reply.segments[i];
            // Null and empty sets are dropped, so current indexes the kept sets, not
            // reply.segments. When the current set is dropped, current stays 0.
            if (set == null || set.stepCount() == 0) {
                continue;
            }
            try {
                // A set that fails to initialize is still used.
                set.initialize(ConfigStore.getInstance());
            } catch (Exception e) {
            }
            if (i == reply.currentSegment) {
                current = found.size();
            }
            found.addElement(set);
        }
        if (found.size() == 0) {
            routeFailed(reply.text);
            return;
        }
        // Map tiles sent with the route are kept for the guidance map.
        for (int i = 0; reply.entries != null && i < reply.entries.size(); i++) {
            ThreadGuard.track((MapTile) reply.entries.elementAt(i), true);
        }
        RouteLeg[] legs = new RouteLeg[found.size()];
        found.copyInto(legs);
        // The old guidance thread is told to stop before the routes are swapped. Any guide() call
        // still on an old leg ends itself.
        stopGuidanceThread();
        this.routes = legs;
        this.routeIndex = current;
        this.wideArea = isWide(legs[current]);
        this.promptStep = -1;
        this.joined = false;
        remove(KEY_SEGMENTS);
        // The delay from an earlier traffic summary does not apply to the new route, so it is
        // cleared with KEY_SEGMENTS.
        this.screen.pendingDelay = 0;
        // Time left starts from the whole route length at the current speed.
        this.screen.elapsedSeconds = secondsFor(legs[current].getStep(0).totalCost);
        int event = this.routeEvent;
        // Cleared so a later failure reads as a first-route failure (1) again.
        this.routeEvent = 0;
        if (event != 0) {
            // 11 is told as 12 now that the new route has come. 16 and 18 are told as they are.
            notifyScreen(event == 11 ? 12 : event);
        }
        if (this.origin != null && this.navigator == null) {
            // From a given origin the route is shown as a summary until it is followed by GPS.
            if (event == 0) {
                notifyScreen(8);
            }
            return;
        }
        startGuidanceThread();
    }

    /**
     * A route whose box is wider than the far traffic zoom shows (about 50 km).
     */
    private static boolean isWide(RouteLeg leg) {
        // The box covers every coordinate bound of every step. A leg without coordinates gives a
        // difference that wraps to 1, so it is not wide.
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (int i = 0; i < leg.stepCount(); i++) {
            RouteStep step = leg.getStep(i);
            for (int j = 0; step.coordinates != null && j < step.coordinates.length; j++) {
                Coordinate c = step.coordinates[j];
                minX = Math.min(minX, c.minX);
                minY = Math.min(minY, c.minY);
                maxX = Math.max(maxX, c.maxX);
                maxY = Math.max(maxY, c.maxY);
            }
        }
        // 45000 units at about 1.1 m each is about 50 km.
        return maxX - minX > 45000 || maxY - minY > 45000;
    }

    private void startGuidanceThread() {
        // The Navigator and its TaskRunner are made once and reused for every later route.
        if (this.navigator == null) {
            this.finder = new TaskRunner(this.model, this.gps);
            this.navigator = new Navigator(this.model, this.gps, this.finder);
        }
        synchronized (this.lock) {
            // Starting clears cancelled, so a thread can start again after shutdown.
            this.cancelled = false;
            this.worker = new Thread(this);
            this.worker.start();
        }
    }

    private void stopGuidanceThread() {
        synchronized (this.lock) {
            // Clearing worker makes the old thread leave its loop, and notifyAll wakes it if it
            // waits in waitForRestart.
            this.worker = null;
            if (this.navigator != null) {
                this.navigator.running = false;
            }
            if (this.finder != null) {
                this.finder.running = false;
            }
            this.lock.notifyAll();
        }
    }

    /**
     * The guidance thread: follows the route until it is stopped, the destination is reached or
     * a new route is needed. Stopped by the screen (navigator.running cleared), it waits until
     * the screen sets it running again.
     */
    public final void run() {
        Thread self = Thread.currentThread();
        // runLock makes a new thread wait until the old one has left follow, so two never navigate
        // at once.
        synchronized (this.runLock) {
            follow(self);
        }
        synchronized (this.lock) {
            // Cleared only if no newer thread has taken its place.
            if (this.worker == self) {
                this.worker = null;
            }
        }
    }

    private void follow(Thread self) {
        while (this.worker == self && !this.cancelled && !this.finished) {
            byte result = this.navigator.navigate(this.routes, this.routeIndex);
            // State can change during navigate, so it is checked again before the result is used.
            if (this.worker != self || this.cancelled || this.finished) {
                break;
            }
            // Result 5 means guidance was stopped; the thread waits until running is set again.
            if (result == 5) {
                waitForRestart(self);
            } else if (result == 1) {
                if (!this.joined && this.finder != null) {
                    // Not on the route yet: the fixes are matched to it until the route is joined.
                    this.finder.start(this.routes, 0);
                    byte found = this.finder.run();
                    // Joined (0) while the navigator still can't follow it (a fix heading against
                    // the route): the next failed match asks for a new route.
                    this.joined = found == 0;
                    // 2 and 5 also retry without a reroute.
                    if (found == 0 || found == 2 || found == 5) {
                        continue;
                    }
                }
                // The reroute sends a request and this thread ends. The reply starts a new thread.
                if (this.worker == self && canReroute()) {
                    reroute(false, null);
                    break;
                }
                // Within 10 seconds of a reroute, or while a request is out, the check repeats
                // every 2 seconds.
                Geometry.pause(2000L);
            } else {
                Geometry.pause(2000L);
            }
        }
    }

    private void waitForRestart(Thread self) {
        synchronized (this.lock) {
            // Waits in 1-second steps, so a missed notify only delays the restart.
            while (this.worker == self && !this.cancelled && !this.navigator.running) {
                try {
                    this.lock.wait(1000L);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * New position on the route: works out the next turn, the distances and the time left, speaks
     * the turn when it comes near and updates the screen.
     */
    final void guide(RouteLeg leg, Coords position, PersistentState fix) {
        if (!isCurrent(leg)) {
            // A route replaced by a new one: its guidance ends here.
            this.navigator.running = false;
            return;
        }
        checkSignal(fix);
        // Keeps the speed of the last fix that had one; 0 keeps the old value.
        if (fix != null && fix.packed > 0) {
            this.speed = fix.packed;
        }
        int total = leg.getStep(0).totalCost;
        int index = position.segmentIndex;
        RouteStep step = leg.getStep(index);
        RouteStep next = index + 1 < leg.stepCount() ? leg.getStep(index + 1) : null;
        RouteStep after = index + 2 < leg.stepCount() ? leg.getStep(index + 2) : null;
        // total is the length from step 0, and a step's totalCost is the length from it to the
        // end. For example, total 5000, next.totalCost 3000 and 1500 travelled give 500 to the
        // turn and 3500 left.
        int left = Math.max(0, total - position.getDistance());
        int toTurn = Math.max(0, (next != null ? total - next.totalCost : total) - position.getDistance());
        // A guided position means the route is joined, so the next miss reroutes without matching.
        this.joined = true;
        // Arrival counts only on the last step, within ARRIVAL_DISTANCE of its end.
        if (next == null && left <= ARRIVAL_DISTANCE) {
            arrive(step);
            return;
        }
        // On the last step, the step itself is announced.
        announce(index, next != null ? next : step, after, toTurn);
        this.screen.elapsedSeconds = secondsFor(left);
        // Prompts and time left go on while the screen shows something else. The guidance display
        // does not update.
        if (!this.guidanceActive && this.started) {
            return;
        }
        String header = next != null ? text(next.name) : "Destination";
        String detail = next != null ? text(next.ref) : AppInfo.describeLocation(this.destination).replace('@', ',');
        if (this.navigator.debugMode && fix != null) {
            detail = fix.kind + "," + fix.subKind + " " + this.navigator.deviation;
        }
        int icon = next != null ? next.type : step.type;
        int nextIcon = after != null ? after.type : -1;
        boolean first = !this.started;
        // On the first update, the view is picked, the screen is told guidance began (-8) and the
        // traffic polls start.
        if (first) {
            this.started = true;
            this.guidanceActive = true;
            // the view the preference asks for: 0 turn icons, 1 the 2D map, else the 3D map
            if (PrefFlags.values[2] == 0) {
                this.state = 1;
            } else {
                prepareMapView(PrefFlags.values[2] != 1);
            }
            notifyScreen(-8);
            startPolling();
        }
        this.screen.onGuidanceUpdate(header, detail, icon, nextIcon, toTurn, left, text(step.name),
                fix != null ? fix.offset : 0, first, false);
    }

    /**
     * Legs are compared by identity, so a leg of a replaced routes array is not current.
     */
    private boolean isCurrent(RouteLeg leg) {
        RouteLeg[] legs = this.routes;
        for (int i = 0; legs != null && i < legs.length; i++) {
            if (legs[i] == leg) {
                return true;
            }
        }
        return false;
    }

    final void showLeg(int legId) {
        // An unknown leg id leaves routeIndex as it was.
        int index = this.navigator.findRouteIndex(legId);
        if (index >= 0) {
            this.routeIndex = index;
        }
    }

    private void arrive(RouteStep last) {
        // finished ends the guidance loop and stops reroutes and polls.
        this.finished = true;
        this.navigator.running = false;
        speak(last, null, last, (byte) 1, 0);
        this.screen.elapsedSeconds = 0;
        this.model.refresh();
        // Arrival is shown only when the guidance display is up, or guidance never started.
        if (this.guidanceActive || !this.started) {
            this.started = true;
            this.screen.onGuidanceUpdate("Arrived", AppInfo.describeLocation(this.destination).replace('@', ','), last.type, -1, 0, 0,
                    text(last.name), 0, false, false);
        }
    }

    /**
     * No new fix for 15 seconds tells the screen the signal is weak, a new one that it is back.
     */
    final void checkSignal(PersistentState fix) {
        long now = System.currentTimeMillis();
        // A fix is new when its recordId differs from the last one seen.
        if (fix != null && fix.recordId != this.lastFixId) {
            this.lastFixId = fix.recordId;
            this.lastFixTime = now;
            if (this.signalLost) {
                this.signalLost = false;
                notifyScreen(13);
            }
        } else if (this.lastFixTime == 0) {
            this.lastFixTime = now;
        } else if (!this.signalLost && now - this.lastFixTime > 15000L) {
            this.signalLost = true;
            notifyScreen(9);
        }
    }

    /**
     * Each turn is announced once at each of PROMPT_DISTANCES it comes within.
     */
    private void announce(int index, RouteStep turn, RouteStep after, int toTurn) {
        // For example, a step begun 300 from its turn skips the 1800 prompt, speaks the 450 one at
        // once and the last at 90.
        if (index != this.promptStep) {
            this.promptStep = index;
            this.promptBand = -1;
            // A step that starts inside several bands speaks only the nearest of them.
            while (this.promptBand + 2 < PROMPT_DISTANCES.length && toTurn <= PROMPT_DISTANCES[this.promptBand + 2]) {
                this.promptBand++;
            }
        }
        int band = this.promptBand + 1;
        if (band < PROMPT_DISTANCES.length && toTurn <= PROMPT_DISTANCES[band]) {
            this.promptBand = band;
            // The last band speaks with kind 1, the others with kind 2.
            speak(turn, after, turn, band == PROMPT_DISTANCES.length - 1 ? (byte) 1 : (byte) 2, toTurn);
        }
    }

    private void speak(RouteStep turn, RouteStep after, RouteStep fallback, byte kind, int distance) {
        if (turn == null) {
            return;
        }
        try {
            Vector parts = AppContext.audioPlayer.queryTracks(turn, after, fallback, kind, distance, PrefFlags.values[1]);
            if (parts != null && parts.size() > 0) {
                MenuItem[] items = new MenuItem[parts.size()];
                parts.copyInto(items);
                AppContext.audioPlayer.play(items, AppInfo.getInstance().getAudioType());
            }
        } catch (Exception e) {
        }
    }

    private int secondsFor(int distance) {
        // Speed is in tenths of a unit per second. For example, 5000 units at 125 give 5000 * 10 /
        // 125 = 400 s. Speed is at least 1, and long keeps the product from overflowing.
        return (int) ((long) distance * 10 / Math.max(this.speed, 1));
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }

    private void startPolling() {
        // Scheduled from its own thread, off the guidance thread.
        new Thread() {
            public void run() {
                screen.schedulePolling(POLL_SECONDS, POLL_SECONDS);
            }
        }.start();
    }

    /**
     * Asks for the traffic incidents on the route ahead.
     */
    public final void poll() {
        // No polls without a route or after arrival.
        if (this.routes == null || this.finished) {
            return;
        }
        if (this.incidentRequest == null) {
            this.incidentRequest = new RouteParser(this, AppInfo.getInstance());
        }
        int[] at = position();
        this.incidentRequest.sendLocationUpdateWithCallback(at[0], at[1], this.routes[this.routeIndex].getId(),
                routeParams(), this.gps, fromGps() ? FIX_COUNT : 0);
    }

    private String[] routeParams() {
        return new String[]{"" + this.destination.latitudeE5, "" + this.destination.longitudeE5, "" + this.routeType};
    }

    /**
     * Incidents not told of before open the incident screen.
     */
    private void onIncidents(int status) {
        RouteParser reply = this.incidentRequest;
        if (status != 64 || reply.routePoints == null) {
            return;
        }
        this.model.setIncidents(reply.routePoints);
        Vector fresh = new Vector();
        for (int i = 0; i < reply.routePoints.size(); i++) {
            TrafficIncident incident = (TrafficIncident) reply.routePoints.elementAt(i);
            // Each id is reported once per start; the model still gets every incident.
            if (incident != null && !this.reportedIncidents.contains(new Integer(incident.id))) {
                this.reportedIncidents.addElement(new Integer(incident.id));
                fresh.addElement(incident);
            }
        }
        // New incidents found while the guidance display is hidden are marked reported and not
        // shown later.
        if (fresh.size() == 0 || !this.guidanceActive) {
            return;
        }
        int[] ids = new int[fresh.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ((TrafficIncident) fresh.elementAt(i)).id;
        }
        put(KEY_INCIDENT_COUNT, new Integer(ids.length));
        put(KEY_INCIDENT_IDS, ids);
        // The incident screen shows a picture when the data is one; the reply carries none.
        put(KEY_INCIDENT_DATA, new byte[0]);
        notifyScreen(17);
    }

    /**
     * Asks for the traffic along the route, segment by segment.
     */
    public final void showTrafficSummary(boolean fromOrigin) {
        if (this.routes == null) {
            return;
        }
        if (this.summaryRequest == null) {
            this.summaryRequest = new RouteParser(this, AppInfo.getInstance());
        }
        // With fromOrigin, the given origin is used if there is one, else the current position.
        int[] at = fromOrigin && this.origin != null ? new int[]{this.origin.latitudeE5, this.origin.longitudeE5} : position();
        ScreenState.showLoading(1, "Checking Traffic", null);
        this.summaryRequest.sendLocationUpdate(at[0], at[1], this.routes[this.routeIndex].getId(), routeParams());
    }

    private void onTrafficSummary(int status) {
        RouteParser reply = this.summaryRequest;
        // A failed or empty summary is event 19.
        if (status != 64 || reply.routeSteps == null) {
            put(KEY_ERROR_MESSAGE, "No traffic information for this route.");
            notifyScreen(19);
            return;
        }
        Vector segments = new Vector();
        int delay = 0;
        for (int i = 0; i < reply.routeSteps.size(); i++) {
            ModuleInfo segment = (ModuleInfo) reply.routeSteps.elementAt(i);
            if (segment != null) {
                segments.addElement(segment);
                // pendingDelay is the sum of the segments' reserved values.
                delay += segment.reserved;
            }
        }
        put(KEY_SEGMENTS, segments);
        this.screen.pendingDelay = delay;
        notifyScreen(15);
    }

    private void notifyScreen(int event) {
        if (this.parent != null) {
            this.parent.onItemEvent(this, event);
        }
    }

    /**
     * A new route from the GPS position: around the given traffic segment, or with all delay kept
     * low when forced, else just a new route because the old one was left.
     */
    public final void reroute(boolean force, ModuleInfo avoid) {
        // A forced reroute skips the 10-second and pending-request checks.
        if (!force && !canReroute()) {
            return;
        }
        this.lastReroute = System.currentTimeMillis();
        this.avoided = avoid;
        this.minimizeDelay = force ? 1 : 0;
        if (force) {
            // 16 avoids one segment and 18 keeps all delay low. Both use request 204.
            this.routeEvent = avoid != null ? 16 : 18;
            sendRouteRequest(204);
        } else {
            this.routeEvent = 11;
            // The notice would dismiss a question open on the screen (Exit navigation session?).
            GameScreen shown = ScreenState.currentScreen();
            if (shown == null || !shown.hasDialog()) {
                this.screen.showNoticeMessage(GETTING_NEW_ROUTE);
            }
            notifyScreen(11);
            sendRouteRequest(33);
        }
    }

    public final boolean canReroute() {
        // Allows at most one automatic reroute per 10 seconds, none while a request is out or
        // after arrival, and only once a navigator exists.
        return this.navigator != null && this.destination != null && !this.requesting && !this.finished
                && System.currentTimeMillis() - this.lastReroute > 10000L;
    }

    public final void requestReroute(boolean force, ModuleInfo avoid, String message) {
        ScreenState.showLoading(1, message, null);
        reroute(force, avoid);
    }

    /**
     * A new route from the given origin, around the traffic segment or with the least delay.
     */
    public final void requestDetour(ModuleInfo avoid, String message) {
        ScreenState.showLoading(1, message, null);
        this.avoided = avoid;
        this.minimizeDelay = 1;
        this.routeEvent = avoid != null ? 16 : 18;
        sendRouteRequest(204);
    }

    /**
     * A new route from here that keeps traffic delay low (1) or not (0).
     */
    public final void navigate(int avoidTraffic) {
        this.avoided = null;
        this.minimizeDelay = avoidTraffic;
        this.routeEvent = 0;
        this.finished = false;
        this.started = false;
        // 204 from the GPS position, 34 from the given origin before guidance.
        sendRouteRequest(fromGps() ? 204 : 34);
    }

    /**
     * Sends the road chosen in the "I found you on" list.
     */
    public final void submitSelection() {
        Integer selected = (Integer) get(KEY_SELECTED_INDEX);
        remove(KEY_FOUND_ON);
        // Without a stored selection, the first road (0) is sent.
        this.selectedChoice = selected != null ? selected.intValue() : 0;
        sendRouteRequest(32);
    }

    public final void retry() {
        // A lastRequest of 0 means none was sent yet.
        sendRouteRequest(this.lastRequest != 0 ? this.lastRequest : (this.origin != null ? 34 : 33));
    }

    /**
     * The reply of the request on its way is dropped.
     */
    public final void stopRequest() {
        if (this.requesting) {
            // The reply is dropped in onRoute or showAlert, and clearing requesting lets reroutes
            // go ahead.
            this.ignoreReply = true;
            this.requesting = false;
        }
    }

    public final void navigateBack() {
        stopRequest();
        this.screen.goBack();
    }

    public final void dismissResults() {
        remove(KEY_INCIDENT_DATA);
        remove(KEY_INCIDENT_COUNT);
        remove(KEY_INCIDENT_IDS);
        remove(KEY_FOUND_ON);
        // Closing the results returns to the guidance display.
        this.guidanceActive = true;
    }

    public final void clearRoute() {
        stopGuidanceThread();
        this.routes = null;
        this.routeIndex = 0;
        this.model.reset();
        remove(KEY_SEGMENTS);
    }

    /**
     * Stops following the route; resume takes it up again.
     */
    public final void stopUpdates() {
        this.guidanceActive = false;
        stopGuidanceThread();
    }

    public final void resume() {
        // A thread still set in worker is only woken, never doubled.
        if (this.routes != null && !this.finished && this.worker == null) {
            startGuidanceThread();
        }
        synchronized (this.lock) {
            this.lock.notifyAll();
        }
        this.model.refresh();
    }

    public final void setMode(int mode) {
        this.state = mode;
    }

    public final boolean prepareTurnView() {
        this.state = 1;
        resume();
        return this.routes != null;
    }

    public final boolean prepareMapView(boolean threeD) {
        this.state = threeD ? 3 : 2;
        if (this.routes == null) {
            return false;
        }
        NavigationState view = this.screen.routeOptions;
        view.freeZoom = threeD;
        view.renderMode = threeD ? 3 : 2;
        view.scale = ColorStore.scaleFor(this.screen.baseZoomLevel + this.screen.zoomOffset);
        // the 2D map zooms by fixed levels, the 3D map by the camera's range (the scale)
        view.level = this.screen.baseZoomLevel + this.screen.zoomOffset;
        view.dirty = true;
        resume();
        return true;
    }

    /**
     * The traffic map of the route: a wide route starts at the wide-area zoom.
     */
    public final void loadTrafficMap() {
        if (this.closeLayer == null) {
            this.closeLayer = new MapLayer();
            this.farLayer = new MapLayer();
            this.wideAreaLayer = new MapLayer();
        }
        // The traffic map hides the guidance display until it is resumed.
        this.guidanceActive = false;
        // the screen asks for the map of the summary as it opens it
        this.screen.startGuidance();
    }

    public final void hideTraffic() {
        ThreadGuard.init();
    }

    public final void loadRouteSummary() {
        this.guidanceActive = false;
    }

    public final int currentSegment() {
        return this.navigator != null ? this.navigator.segmentIndex : 0;
    }

    public final RouteSet getRoute() {
        if (this.routes == null || this.routeIndex < 0 || this.routeIndex >= this.routes.length) {
            return null;
        }
        return (RouteSet) this.routes[this.routeIndex];
    }

    public final String[] describeRoute(RouteSet route) {
        return describeRoute(route, null);
    }

    /**
     * One line a step: "Start at", "Go ... - to", "Go ... - arrive at"; the step of position, the
     * one being driven, reads "Continue on".
     */
    public final String[] describeRoute(RouteSet route, Coords position) {
        int current = position != null ? position.segmentIndex : -1;
        int count = route.stepCount();
        String[] lines = new String[count];
        for (int i = 0; i < count; i++) {
            RouteStep step = route.getStep(i);
            String go = i == current ? "Continue on " : "Go ";
            // The last step reads "arrive at" even when it is the current one, so a one-step route
            // has only that line.
            if (i == count - 1) {
                lines[i] = go + text(step.name) + " - arrive at " + AppInfo.describeLocation(this.destination).replace('@', ',');
            } else if (i == 0 && i != current) {
                lines[i] = "Start at " + text(step.name);
            } else {
                // Step i + 1 exists here because the last step is handled above.
                lines[i] = go + text(step.name) + " - to " + text(route.getStep(i + 1).name);
            }
        }
        return lines;
    }

    /**
     * Speaks the next turn from here.
     */
    public final void playCurrent() {
        if (this.navigator == null || this.navigator.currentRoute == null || this.navigator.currentRoute.leg == null) {
            return;
        }
        Coords at = this.navigator.currentRoute;
        RouteLeg leg = at.leg;
        int index = at.segmentIndex;
        RouteStep step = leg.getStep(index);
        // On the last step, the step itself is spoken with the distance to the end.
        RouteStep next = index + 1 < leg.stepCount() ? leg.getStep(index + 1) : step;
        RouteStep after = index + 2 < leg.stepCount() ? leg.getStep(index + 2) : null;
        int total = leg.getStep(0).totalCost;
        int toTurn = Math.max(0, (next != step ? total - next.totalCost : total) - at.getDistance());
        speak(next, after, step, (byte) 2, toTurn);
    }

    /**
     * Speaks the turn into the step of the row shown: a step of the route summary (screen 105), or
     * the first step of a traffic segment (108, 109).
     */
    public final void playSegment(int screenId, int row) {
        RouteSet route = getRoute();
        if (route == null || row < 0) {
            return;
        }
        int index = row;
        // Other screens give a traffic segment row, which offset turns into its first step.
        if (screenId != 105) {
            Vector segments = (Vector) get(KEY_SEGMENTS);
            if (segments == null || row >= segments.size()) {
                return;
            }
            index = ((ModuleInfo) segments.elementAt(row)).offset;
        }
        if (index >= route.stepCount()) {
            return;
        }
        RouteStep step = route.getStep(index);
        RouteStep after = index + 1 < route.stepCount() ? route.getStep(index + 1) : null;
        speak(step, after, step, (byte) 1, 0);
    }

    public final void release() {
        super.clear();
        stopRequest();
        this.routes = null;
        this.model.reset();
        this.model.session = null;
    }

    /**
     * Ends the guidance thread and drops any reply still to come; without keepAlive the route and
     * the results are released as well.
     */
    public final void shutdown() {
        // Set first, so waitForFix and the guidance loop end and late route replies are ignored.
        this.cancelled = true;
        stopGuidanceThread();
        // With keepAlive, the route and results stay for a later resume.
        if (!this.keepAlive) {
            release();
        }
    }
}
