/*
 * Drives a map view from a worker thread that every constructor starts after setting the mode and
 * seeding the center in currentFix and anchorPoint. In track mode each pass polls the GPS provider
 * and follows new fixes. In the other modes a pass resends the view while trafficVisible is on.
 * Pan and zoom calls change currentFix or zoomLevel and call sendCurrentUpdate, which builds a
 * NavigationState for NavMapLoader. snapToTarget and stop wake the worker through threadLock.
 */
package unnamed;

import java.util.Vector;

public final class PositionTracker extends NetworkModel implements Runnable {
    public static byte MODE_TRACK = 1;
    public static byte MODE_DESTINATION = 2;
    /**
     * Pause between worker passes; snapToTarget and stop cut it short by notifying threadLock.
     */
    private static int IDLE_WAIT_MS = 1300;
    /**
     * Pan step and route snap distance before scaling; both use SNAP_RADIUS << zoomLevel, e.g. 15
     * << 3 = 120 at zoom 3.
     */
    public static int SNAP_RADIUS = 15;
    public static byte MODE_ROUTE_SELECT = 4;

    /**
     * Set when automatic following resumes. The next processFix pass then resends the view even if
     * the fix barely moved, and clears the flag.
     */
    public boolean recalcPending = false;
    /**
     * True while the view follows the GPS target. Every pan clears it; snapToTarget sets it,
     * including after 15 s without input.
     */
    public boolean suspended = false;
    private Object threadLock = new Object();
    private Object stateLock = new Object();
    public PersistentState currentFix = new PersistentState();
    private boolean running = false;
    private int staleCount = 0;

    public byte mode = MODE_DESTINATION;
    public int zoomLevel = 1;

    public Location anchorPoint = new Location();
    /**
     * Latest GPS coordinates from processFix; snapToTarget copies them into currentFix, and
     * track-mode requests send them as the target.
     */
    private int targetX;
    private int targetY;

    public TrafficScreen gpsDevice;
    public Vector routeList;
    private int waitCount = 0;
    public int selectedRoute = 0;
    public int destX = 0;
    public int destY = 0;

    /**
     * Route selection mode: centers on routes[routeIdx] and picks a zoom wide enough to show every
     * route. An out-of-range routeIdx makes elementAt throw.
     */
    public PositionTracker(ScreenState parentScreen, Vector routes, int routeIdx, byte navMode) {
        super(parentScreen);
        byte MODE_ROUTE_SELECT = PositionTracker.MODE_ROUTE_SELECT;
        this.routeList = routes;
        PoiRatingInfo selRoute = (PoiRatingInfo) routes.elementAt(routeIdx);
        Location center = selRoute.poi.address;
        selectedRoute = routeIdx;
        int maxDx = Integer.MIN_VALUE;
        int maxDy = Integer.MIN_VALUE;
        // Covers every route, including the selected one at distance 0. With only one route both
        // maxima are 0, the loop below never runs and zoom stays 1.
        for (int k = 0; k < routes.size(); k++) {
            PoiRatingInfo route = (PoiRatingInfo) routes.elementAt(k);
            Location loc = route.poi.address;
            if (Math.abs(loc.latitudeE5 - center.latitudeE5) > maxDx) {
                maxDx = Math.abs(loc.latitudeE5 - center.latitudeE5);
            }
            if (Math.abs(loc.longitudeE5 - center.longitudeE5) > maxDy) {
                maxDy = Math.abs(loc.longitudeE5 - center.longitudeE5);
            }
        }
        int spread = maxDx > maxDy ? maxDx : maxDy;
        // smallest zoom at which the screen width covers twice the spread
        int scale = 1;
        int width = UiHelper.renderer.screenWidth;
        // E.g. width 240 and spread 1000: 480, 960 and 1920 are below 2000 but 3840 is not, so
        // scale ends at 4. The minimum is 1.
        while ((width << scale) < spread * 2) {
            scale++;
        }
        // Capped at ColorStore.maxZoom, the same limit zoomIn uses in this mode.
        if (scale > ColorStore.maxZoom) {
            scale = ColorStore.maxZoom;
        }
        zoomLevel = scale;
        initState(parentScreen, center.latitudeE5, center.longitudeE5, MODE_ROUTE_SELECT);
    }

    /**
     * Destination mode around center, with an optional second point destX/destY. The update sent
     * inside this(...) runs before destX and destY are assigned, so it carries no target; later
     * updates do. start2 finds running already set and does nothing.
     */
    public PositionTracker(ScreenState parentScreen, Location center, int destX, int destY) {
        this(parentScreen, center.latitudeE5, center.longitudeE5);
        anchorPoint = center;
        this.destX = destX;
        this.destY = destY;
        mode = MODE_DESTINATION;
        start2();
    }

    public PositionTracker(ScreenState trackedScreen, int x, int y, byte mode) {
        super(trackedScreen);
        initState(trackedScreen, x, y, mode);
    }

    /**
     * Shared setup for every constructor: clears the map layers, puts the same x, y into
     * currentFix and anchorPoint, and starts the worker. The cast requires the parent to be a
     * TrafficScreen; otherwise a ClassCastException ends construction.
     */
    private void initState(ScreenState parentScreen, int x, int y, byte mode) {
        gpsDevice = (TrafficScreen) parentScreen;
        MapCanvas mapView = MapCanvas.getInstance();
        mapView.clearLayers();
        currentFix.kind = x;
        currentFix.subKind = y;
        suspended = false;
        this.mode = mode;
        anchorPoint.latitudeE5 = x;
        anchorPoint.longitudeE5 = y;
        start2();
    }

    private PositionTracker(ScreenState parentScreen, int x, int y) {
        super(parentScreen);
        initState(parentScreen, x, y, MODE_DESTINATION);
        sendCurrentUpdate();
    }

    /**
     * Angle source for the pans: currentFix.offset in track mode, 0 otherwise. Outside tracking
     * the pans therefore always receive angle 360 and move along the same axes.
     */
    private int getSpeed() {
        int tracking = 0;
        if (mode == MODE_TRACK) {
            tracking = 1;
        }
        if (tracking != 0) {
            return currentFix.offset;
        } else {
            return 0;
        }
    }

    /**
     * Shifts the center by one step of SNAP_RADIUS << zoomLevel, split across both coordinates by
     * the Geometry helpers at angle 360 minus getSpeed(). Clearing suspended stops processFix from
     * following fixes until snapToTarget or the 15 s timeout.
     */
    public final void panUp() {
        suspended = false;
        int speed = getSpeed();
        synchronized (stateLock) {
            PersistentState fix = currentFix;
            fix.subKind = (int) (fix.subKind + Geometry.sinScaled((long) (SNAP_RADIUS << zoomLevel), 360 - speed));
            fix = currentFix;
            fix.kind = (int) (fix.kind + Geometry.cosScaled((long) (SNAP_RADIUS << zoomLevel), 360 - speed));
        }
        sendCurrentUpdate();
    }

    /**
     * Exact reverse of panUp: both coordinates move by the negated amounts.
     */
    public final void panDown() {
        suspended = false;
        int speed = getSpeed();
        synchronized (stateLock) {
            PersistentState fix = currentFix;
            fix.subKind = (int) (fix.subKind - Geometry.sinScaled((long) (SNAP_RADIUS << zoomLevel), 360 - speed));
            fix = currentFix;
            fix.kind = (int) (fix.kind - Geometry.cosScaled((long) (SNAP_RADIUS << zoomLevel), 360 - speed));
        }
        sendCurrentUpdate();
    }

    /**
     * Left and right swap the helpers relative to up and down. Whatever values they return, the
     * vector (sin, -cos) is at a right angle to panUp's (cos, sin).
     */
    public final void panLeft() {
        suspended = false;
        int speed = getSpeed();
        synchronized (stateLock) {
            PersistentState fix = currentFix;
            fix.subKind = (int) (fix.subKind - Geometry.cosScaled((long) (SNAP_RADIUS << zoomLevel), 360 - speed));
            fix = currentFix;
            fix.kind = (int) (fix.kind + Geometry.sinScaled((long) (SNAP_RADIUS << zoomLevel), 360 - speed));
        }
        sendCurrentUpdate();
    }

    public final void panRight() {
        suspended = false;
        int speed = getSpeed();
        synchronized (stateLock) {
            PersistentState fix = currentFix;
            fix.subKind = (int) (fix.subKind + Geometry.cosScaled((long) (SNAP_RADIUS << zoomLevel), 360 - speed));
            fix = currentFix;
            fix.kind = (int) (fix.kind - Geometry.sinScaled((long) (SNAP_RADIUS << zoomLevel), 360 - speed));
        }
        sendCurrentUpdate();
    }

    public final void zoomOut() {
        if (zoomLevel > 0) {
            zoomLevel--;
        }
        sendCurrentUpdate();
    }

    /**
     * The upper limit depends on the mode: the buffer table size in destination mode,
     * ColorStore.maxZoom in route selection, and 4 otherwise.
     */
    public final void zoomIn() {
        if (mode == MODE_DESTINATION) {
            if (zoomLevel < TimedBuffer.bufferSizes.length - 1) {
                zoomLevel++;
            }
        } else if (mode == MODE_ROUTE_SELECT) {
            if (zoomLevel < ColorStore.maxZoom) {
                zoomLevel++;
            }
        } else if (zoomLevel < 4) {
            zoomLevel++;
        }
        sendCurrentUpdate();
    }

    /**
     * Jumps the view to the latest GPS position and sets suspended so later fixes are followed.
     * The notify makes the worker run its next pass now rather than after IDLE_WAIT_MS. No request
     * is sent here.
     */
    public final void snapToTarget() {
        suspended = true;
        currentFix.kind = targetX;
        currentFix.subKind = targetY;
        synchronized(threadLock) {
            threadLock.notify();
        }
    }

    /**
     * Builds one NavigationState from mode, suspended, currentFix and zoomLevel and hands it to
     * NavMapLoader. Holding stateLock keeps a pan from changing the center mid-build. Any
     * exception is swallowed, so a failed build sends nothing.
     */
    private void sendUpdate(boolean includeOverlays) {
        synchronized(stateLock) {
            try {
                NavigationState state = new NavigationState();
                state.trackStreet = (mode == MODE_TRACK) && suspended;
                if (mode == MODE_TRACK) {
                    state.targetMode = true;
                    state.targetX = targetX;
                    state.targetY = targetY;
                } else if ((mode == MODE_DESTINATION) && ((destX != 0) || (destY != 0))) {
                    state.targetMode = false;
                    state.targetX = destX;
                    state.targetY = destY;
                } else {
                    state.targetMode = false;
                }
                // Origin is omitted only while tracking and following the GPS.
                if (!suspended || mode != MODE_TRACK) {
                    state.showOrigin = true;
                    state.originX = currentFix.kind;
                    state.originY = currentFix.subKind;
                }
                if (mode == MODE_DESTINATION) {
                    state.hasDestination = true;
                    state.destinationX = anchorPoint.latitudeE5;
                    state.destinationY = anchorPoint.longitudeE5;
                    state.destinationReached = false;
                }
                state.posX = currentFix.kind;
                state.posY = currentFix.subKind;
                if (mode == MODE_TRACK) {
                    // The negation undoes the one applied when processFix stored offset, so the
                    // heading equals the sample's own offset.
                    state.heading = -currentFix.offset;
                } else {
                    state.heading = 0;
                }
                state.freeZoom = !TrafficScreen.is3D && mode == MODE_TRACK;
                if (mode == MODE_TRACK) {
                    if (TrafficScreen.is3D) {
                        state.renderMode = 3;
                    } else {
                        state.renderMode = 2;
                    }
                } else {
                    state.renderMode = 10;
                }
                // In free-zoom track mode the level is left at its default; the scale zooms the camera.
                if (!state.freeZoom) {
                    state.level = zoomLevel;
                }
                state.scale = ColorStore.scaleFor(zoomLevel);
                state.timestamp = System.currentTimeMillis();
                if ((mode == MODE_DESTINATION) || (mode == MODE_ROUTE_SELECT)) {
                    state.showTraffic = includeOverlays;
                }
                if (mode == MODE_ROUTE_SELECT) {
                    Vector overlays = new Vector(routeList.size());
                    int closest = 0;
                    int dist = Integer.MAX_VALUE;
                    // find the route marker nearest to the map center, preferring the selected one on ties
                    for (int k = 0; k < routeList.size(); k++) {
                        PoiRatingInfo pin = (PoiRatingInfo) routeList.elementAt(k);
                        Location loc = pin.poi.address;
                        int d = Geometry.distance(loc.latitudeE5 - state.posX, loc.longitudeE5 - state.posY);
                        if (dist > d) {
                            dist = d;
                            closest = k;
                        }
                        // Because dist was just updated, this also catches the selected route
                        // tying an earlier minimum: routes 0 and 2 both at 40 with selectedRoute 2
                        // end with closest 2.
                        if ((k == selectedRoute) && dist == d) {
                            closest = k;
                        }
                    }
                    boolean showLabel = false;
                    // E.g. at zoom 2 the nearest route within 60 becomes selected and gets its
                    // label, and both origin fields are zeroed.
                    if (dist < SNAP_RADIUS << zoomLevel) {
                        showLabel = true;
                        selectedRoute = closest;
                        state.originY = state.originX = 0;
                    }
                    // Non-selected icons are inserted at the front while iterating downward, and
                    // the selected one is appended. The final list reads: marker if any, other
                    // routes by ascending index, selected route (kind 7), then label.
                    for (int k = routeList.size() - 1; k >= 0; k--) {
                        PoiRatingInfo pin = (PoiRatingInfo) routeList.elementAt(k);
                        Location loc = pin.poi.address;
                        // Overlay ids are route index + 1, the same value the label puts in
                        // retries; the marker uses -1.
                        Overlay icon = new Overlay(6, ArrowListener.create(), k + 1);
                        icon.origin = new int[2];
                        icon.origin[0] = loc.latitudeE5;
                        icon.origin[1] = loc.longitudeE5;
                        icon.clips = new Vector();
                        icon.clips.addElement(new int[] { loc.latitudeE5, loc.longitudeE5, 0 });
                        if (k == selectedRoute) {
                            icon.kind = 7;
                            overlays.addElement(icon);
                        } else {
                            overlays.insertElementAt(icon, 0);
                        }
                    }
                    if (gpsDevice.showNewMapOption) {
                        state.route = gpsDevice.routeLeg;
                    }
                    if ((gpsDevice.showNewMapOption || gpsDevice.sortByDistance) && (gpsDevice.resultsOrigin != null)) {
                        Overlay bluemarker = new Overlay(8, ArrowListener.create(), -1);
                        bluemarker.origin = new int[2];
                        bluemarker.origin[0] = gpsDevice.resultsOrigin.latitudeE5;
                        bluemarker.origin[1] = gpsDevice.resultsOrigin.longitudeE5;
                        bluemarker.clips = new Vector();
                        bluemarker.clips.addElement(new int[] { bluemarker.origin[0], bluemarker.origin[1], 0 });
                        overlays.insertElementAt(bluemarker, 0);
                    }
                    if (showLabel) {
                        PoiRatingInfo selected = (PoiRatingInfo) routeList.elementAt(selectedRoute);
                        MessageSlot label = new MessageSlot();
                        label.retries = selectedRoute + 1;
                        label.label = selected.poi.brand;
                        label.sequence = UiHelper.renderer.screenWidth >> 1;
                        label.priority = (UiHelper.renderer.screenHeight / 2) - 10;
                        label.dispatcher = ArrowListener.create();
                        overlays.addElement(label);
                    }
                    state.routeMode = true;
                    state.features = overlays;
                }
                NavMapLoader.getInstance().requestMap(state);
            } catch (Exception exc) {
            }
        }
    }

    public final void sendCurrentUpdate() {
        sendUpdate(gpsDevice.trafficVisible);
    }

    /**
     * Synchronized with stop so running changes once per start; calling it while the worker runs
     * does nothing.
     */
    public final synchronized void start2() {
        ThreadGuard.check();
        if (!running) {
            running = true;
            Thread worker = new Thread(this);
            worker.start();
        }
    }

    /**
     * Clears running and wakes the worker so it leaves the loop after its current pass instead of
     * after the wait.
     */
    public final synchronized void stop() {
        ThreadGuard.check();
        if (!running) {
            return;
        }
        running = false;
        synchronized(threadLock) {
            threadLock.notify();
        }
    }

    /**
     * Returns the newest sample only when its recordId differs from the last one seen, and stores
     * that id in currentFix. No sample or a repeated id gives null, which processFix counts as
     * stale.
     */
    private PersistentState pollFix() {
        Vector history = AppContext.gpsProvider.getSamples(1);
        if (history != null && history.size() > 0) {
            PersistentState refreshed = (PersistentState) history.firstElement();
            if (refreshed.recordId == currentFix.recordId) {
                return null;
            }
            currentFix.recordId = refreshed.recordId;
            return refreshed;
        }
        return null;
    }

    private void processFix() {
        PersistentState state = pollFix();
        if (state != null) {
            // Event 2 goes out once when fixes resume after at least one stale pass.
            if (staleCount > 0) {
                parent.onItemEvent(this, 2);
            }
            staleCount = 0;
            targetX = state.kind;
            targetY = state.subKind;
            if (suspended) {
                // follow the new fix when a refresh is pending or it differs enough from the shown one
                if (recalcPending || state.packed > 30
                        || Geometry.distance(state.kind - currentFix.kind, state.subKind - currentFix.subKind) > 50) {
                    currentFix.kind = state.kind;
                    currentFix.subKind = state.subKind;
                    currentFix.offset = -state.offset;
                    currentFix.recordId = state.recordId;
                    sendCurrentUpdate();
                }
                recalcPending = false;
            }
        } else {
            if (suspended && recalcPending) {
                sendCurrentUpdate();
                recalcPending = false;
            }
            staleCount++;
            // The 16th stale pass in a row reports event 1 and restarts the count. That is about
            // 21 s at 1.3 s per pass when nothing wakes the worker.
            if (staleCount > 15) {
                parent.onItemEvent(this, 1);
                staleCount = 0;
            }
        }
        // After 15 s without input, a panned view returns to following. recalcPending makes the
        // next pass resend even if the new fix is near.
        if (!suspended && System.currentTimeMillis() - gpsDevice.lastInputTime > 15000L) {
            suspended = true;
            recalcPending = true;
            snapToTarget();
        }
    }

    /**
     * Track mode polls the GPS every pass. Other modes send only while trafficVisible is on: with
     * overlays on two passes and without on the third (waitCount 0, 1, then 2 resets). Errors are
     * logged and the loop goes on; only stop ends it.
     */
    public final void run() {
        while (running) {
            try {
                if (mode == MODE_TRACK) {
                    processFix();
                } else if (gpsDevice.trafficVisible) {
                    if (waitCount != 2) {
                        waitCount++;
                        sendUpdate(true);
                    } else {
                        waitCount = 0;
                        sendUpdate(false);
                    }
                }
                synchronized (threadLock) {
                    (threadLock).wait(IDLE_WAIT_MS);
                }
            } catch (Throwable error) {
                ErrorReporter.Log.log(error);
            }
        }
    }

    public final TrafficIncident getMapPoint() {
        return AppInfo.findNearestPoint(currentFix.kind, currentFix.subKind, zoomLevel);
    }
}
