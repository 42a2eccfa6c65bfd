/*
 * Builds map page models on a background thread from NavigationState snapshots and hands each
 * finished LayerSet to the registered RouteListener. Callers queue states with requestMap or
 * resubmitLast. The run loop wakes on queueLock, keeps only the newest queued state and renders it
 * while holding the singleton's monitor, so pages are built one at a time. processRequest picks
 * dynamic or fixed rendering, positions the camera and rebuilds mapState, then fills the page's
 * paths, tiles and features and, after the callback, asks ThreadGuard.loader for tiles the page
 * still lacks. Static flags here and in Projection, the pooled buffers of ObjectRecycler and the
 * tempEdges and tempPoints scratch vectors are shared across those steps, and initialize supplies
 * the listener and factory that every page needs.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/** Background builder of navigation map pages; renders the most recent queued request */
public final class NavMapLoader implements Runnable {

    /**
     * The single instance is built eagerly with the private constructor; initialize fills in its
     * collaborators later.
     */
    private static NavMapLoader instance = new NavMapLoader();

    /**
     * Returns the one shared instance; run also locks on this object while building a page.
     */
    public static NavMapLoader getInstance() { return instance; }

    /** Callback receiver for built page models */
    public RouteListener listener;

    /**
     * Factory for panels, route nodes and tile placeholder slots; set only by an initialize call
     * that finds it null.
     */
    private ObjectFactory dataSource;
    /**
     * Passed to every label, arrow, overlay and message slot built here, and receives the route
     * bounds on dynamic pages.
     */
    private ArrowListener drawSurface;

    /** Queue state and processing thread */
    private boolean running = false;
    /**
     * Pending NavigationState objects, guarded by queueLock; run empties the whole vector each
     * time and renders only its last element.
     */
    private Vector requestQueue = new Vector();
    /**
     * Monitor for both the queue and the wait/notify handshake between requestMap, resubmitLast
     * and run.
     */
    private Object queueLock = new Object();
    /**
     * Set by run to the state being rendered; createPath reads its level when scaling line widths
     * on fixed pages, so it must be set before processRequest runs.
     */
    private NavigationState currentRequest = null;

    /**
     * On dynamic pages this holds the scale class 1 to 3 from applyZoom; on fixed pages it is
     * request.level. addNearbyFeatures and the street arrow read it.
     */
    public int              zoomLevel = 0;    // Map zoom level
    /**
     * Replaced for every page by setupViewport or configureTransform before any clipping,
     * containment test or tile enumeration, all of which read it.
     */
    private ViewPolygon     mapState;       // Map view model
    /**
     * Last state handed to processRequest, kept for resubmitLast even when rendering that state
     * failed.
     */
    private NavigationState lastRequest = null;

    // Route visualization
    private static boolean overlayEnabled = true;
    /**
     * Far-shape prefetch in addTileRequests needs both overlayEnabled and this flag, so while it
     * is false only near tiles are requested there.
     */
    private static boolean secondaryEnabled = false;
    /**
     * Chooses stroked outlines over plain panels in createPath for map line features; applyZoom
     * sets it true for every dynamic page.
     */
    public static boolean smoothing = true;
    /**
     * processRequest sets it to the negation of freeZoom; applyZoom then uses a fixed tilt and
     * angle, and it decides which overlay layers are enabled.
     */
    public static boolean reverseMode = false;
    /**
     * When true, configureTransform shifts the camera centre by a blended offset instead of
     * centring exactly on the position.
     */
    public static boolean interpolate = true;

    // Last level at which map tiles were found
    private int lastFeatureId = -1;

    // Whether route guidance overlays are built
    private boolean routesEnabled;

    // Manage map overlays
    public MapLayers overlayManager;

    /**
     * Scratch vector reused by buildPaths and collectMapEdges; each clears it first, so its
     * contents are only valid within one call and depend on pages being built one at a time.
     */
    public Vector tempEdges;
    /**
     * Scratch vector for the stroked outline in createPath, cleared at each use.
     */
    public Vector tempPoints;

    // Weight (0-10) for blending the camera offset
    public int smoothingWeight;

    /**
     * Stores the collaborators and sets up caches and pools only while dataSource is still null,
     * so later calls change nothing. Passing a null dataSource leaves the loader open to another
     * initialize. It has to run before pages are built, since processRequest needs the listener
     * and the factory.
     */
    public static void initialize(RouteListener listener, ObjectFactory dataSource, ArrowListener drawSurface,
                   ObjectStore tileCache, ObjectStore featureCache, ObjectStore routeCache) {
        // The null check on dataSource is the only guard against repeated setup.
        if (instance.dataSource == null) {
            instance.listener = listener;
            instance.dataSource = dataSource;
            instance.drawSurface = drawSurface;

            // Configure cache storage
            ThreadGuard.initStores(tileCache, featureCache, routeCache);

            // Initialize object pools with factory
            ObjectRecycler.init(dataSource);
        }
    }

    /**
     * Queues the last rendered state again so the loop renders it once more. Nothing happens
     * before the first page or while a request is already waiting, because the run loop would take
     * that waiting request instead.
     */
    public final void resubmitLast() {
        synchronized (queueLock) {
            if (this.requestQueue.size() == 0 && this.lastRequest != null) {
                this.requestQueue.addElement(this.lastRequest);
                // Wakes the run loop if it is blocked on the empty queue.
                queueLock.notify();
            }
        }
    }

    /**
     * Starts with route guides on and the full smoothing weight of 10, which makes
     * configureTransform use the zoom-based offset alone.
     */
    private NavMapLoader() {
        /* Initialize core components */
        System.currentTimeMillis();
        routesEnabled = true;
        overlayManager = new MapLayers();
        tempEdges = new Vector();
        tempPoints = new Vector();
        smoothingWeight = 10;
    }

    /**
     * Adds the state under the lock and returns how many states are now pending. For example, a
     * second call before the loop wakes returns 2, and only the second state will be rendered.
     */
    public final int requestMap(NavigationState request) {

        // Add to processing queue
        int i = 0;
        synchronized (this.queueLock) {

            // Add request to queue and signal processor
            this.requestQueue.addElement(request);

            i = this.requestQueue.size();
            // notify is enough because a single processing thread waits on this lock.
            queueLock.notify();
        }
        return i;
    }

    /**
     * Creates one processing thread; further calls do nothing while running is true.
     */
    public final void start() {
        if (!running) {
            this.running = true;

            /* Start thread */
            Thread thread;
            (thread = new Thread(this)).start();
        }
    }

    /**
     * Writes the global screen origin and size; setupViewport sizes fixed views from Screen, and
     * the zoom-in label is placed at Screen.width.
     */
    public static void setScreenSize(int x, int y, int width, int height) {
        Origin.x = x;
        Origin.y = y;
        Screen.width = width;
        Screen.height = height;
    }

    /**
     * Maps a clamped zoom distance to a scale class: up to 500 gives 1, up to 1000 gives 2,
     * anything larger gives 3, so 750 yields 2. Class 0 is never returned.
     */
    private static int scaleClass(int distance) {
        return distance <= 250 ? 1 :
               (distance <= 500 ? 1 : (distance <= 1000 ? 2 : 3));
    }

    /**
     * Buckets a distance against thresholds that double from 100 to 1600: below 100 gives 0, 300
     * gives 2 (at least 200, below 400), and 1600 or more gives 5.
     */
    private static int bucketForDistance(int distance) {
        return distance < LOD_DISTANCE_MIN ? 0 :
               (distance < LOD_DISTANCE_TRANSITION ? 1 :
                (distance < LOD_DISTANCE_NEAR ? 2 : (distance < LOD_DISTANCE_MID ? 3 : (distance < LOD_DISTANCE_FAR ? 4 : 5))));
    }

    /**
     * Ordered thresholds for bucketForDistance; each is twice the previous one.
     */
    static final int LOD_DISTANCE_MIN = 100;
    static final int LOD_DISTANCE_TRANSITION = 200;
    static final int LOD_DISTANCE_NEAR = 400;
    static final int LOD_DISTANCE_MID = 800;
    static final int LOD_DISTANCE_FAR = 1600;
    /**
     * Drives the camera for dynamic pages from a requested distance and returns the scale class
     * used for tile lookups. The parameter shadows the field, so this.zoomLevel below is the
     * stored class. The distance is clamped to 20..2000 first, so every value after this point
     * lies in that range.
     */
    private int applyZoom(int zoomLevel) {
        if (zoomLevel < 20) {
            zoomLevel = 20;
        }
        if (zoomLevel > 2000) {
            zoomLevel = 2000;
        }
        // Every dynamic page switches stroked outlines on.
        smoothing = true;

        int scale;
        // Tilt drops by one for every 10 units of distance: 300 gives 80 - 30 = 50, and 800 or
        // more gives 0 after the floor below.
        scale = (DEFAULT_TILT_MAX_ZOOM - zoomLevel / TILT_DIVISOR);

        if (scale < 0) {
            scale = 0;
        }

        int rotation;
        // The angle grows by one for every 20 units of distance from 12: 300 gives 27, and 800 or
        // more reaches the cap of 52.
        if ((rotation = ROTATION_MIN_ZOOM + zoomLevel / ROTATION_DIVISOR) < 1) {
            rotation = 1;
        }

        // Cap rotation
        if (rotation > 52) {
            rotation = 52;
        }

        // Reverse mode uses a fixed transform
        if (reverseMode) {
            // Reverse mode ignores the distance-based values and uses a flat tilt with a fixed 45
            // angle.
            scale = 0;
            rotation = 45;
        }
        // Apply viewport adjustments
        int rotationY = rotation;
        // Range, tilt and viewport angles are set here, before configureTransform reads the
        // viewport angle for the same page.
        Projection.camera.setRange(zoomLevel);
        Projection.camera.setTilt(scale);
        Projection.viewport.setAngles(rotation, rotationY);

        // Keeps the previous class so a change can be detected; for example, moving from 480 to
        // 520 changes the class from 1 to 2.
        int previousClass = this.zoomLevel;
        this.zoomLevel = scaleClass(zoomLevel);

        if (previousClass != this.zoomLevel) {
            // Caches are cleared whenever the scale class changes.
            ThreadGuard.clearCaches();
        }

        /* Store scale bucket */
        if (Projection.flipped) {
            // Only fixed-orientation pages store a distance bucket; processRequest sets flipped
            // before calling here, and only when freeZoom is false.
            Projection.scaleIndex = bucketForDistance(zoomLevel);
        }

        return this.zoomLevel;
    }
    private static final int DEFAULT_TILT_MAX_ZOOM = 80;
    private static final int TILT_DIVISOR = 10;

    private static final int ROTATION_MIN_ZOOM = 12;

    private static final int ROTATION_DIVISOR = 20;

    /**
     * Loops while running is true: waits for work, takes the newest state, renders it, and logs
     * any Throwable so one bad page does not end the thread.
     */
    public final void run() {
        /* Main processing loop - handles navigation requests */
        while (running) {
            try {

                // Wait for next request
                synchronized (queueLock) {
                    // Cleared under the lock so an empty queue never re-renders the previous
                    // state.
                    currentRequest = null;
                    // The queue is re-checked after every wake-up, which covers spurious wake-ups
                    // and the swallowed interrupts.
                    while (requestQueue.size() == 0 && running) {
                        try {
                            queueLock.wait();
                        } catch (InterruptedException e) {
                        }
                    }

                    // Check if should terminate
                    if (!running) {
                        return;
                    }
                    if (requestQueue.size() > 0) {

                        /* Process only the most recent navigation request */
                        requestQueue.size();
                        // Older states still in the queue are discarded by removeAllElements, so a
                        // burst of requests produces one page for the latest state.
                        currentRequest = (NavigationState) requestQueue
                                .lastElement();
                        requestQueue.removeAllElements();
                    }
                }
                // Rendering happens outside queueLock, so requestMap can queue new states while a
                // page is being built.
                if (currentRequest != null) {

                    // Synchronize to prevent concurrent processing
                    synchronized (getInstance()) {

                        // Generate navigation page
                        processRequest(currentRequest);
                    }
                }
            } catch (Throwable e) {
                // Logging instead of rethrowing keeps the loop alive for the next request.
                ErrorReporter.Log.log(e);
            }
        }
    }

    /**
     * Builds the fixed-mode tile layer. For each near tile key it places the cached sprite at the
     * tile's screen top-left, or adds a projected placeholder quad when the sprite has no data. It
     * expects getSpriteTile to return a record even when that record's data is absent.
     * layerSet.incomplete ends true when any tile lacked data.
     */
    private void collectSegments(int zoomLevel, int broadTileSize, LayerSet layerSet) {
        /* Allocate sprite tile vector */
        layerSet.tiles = new Vector();

        /* Count of tiles with sprite data */
        int spriteCount = 0;
        long[] neededTiles = mapState.nearShape.tileKeys();

        /* Add sprites for each needed tile */
        for (int i = 0; i < neededTiles.length; i++) {

            /* Retrieve sprite data from cache */
            TimedBuffer spriteRecord;
            spriteRecord = ThreadGuard
                    .getSpriteTile(neededTiles[i],
                            zoomLevel);

            // Corners are the tile centre plus and minus half the tile size, so size 256 with
            // centre (1000, 2000) gives (1128, 2128) and (872, 1872). After projection, the
            // smaller x and the smaller y of the two corners give the top-left, whichever way the
            // projection turns the axes.
            if (spriteRecord.data != null) {

                /* Calculate sprite bounds */
                int[] upperBoundCoord = {
                    (int)MapTile.centerX(neededTiles[i], zoomLevel, broadTileSize) + broadTileSize / 2,
                    (int)MapTile.centerY(neededTiles[i], zoomLevel, broadTileSize) + broadTileSize / 2 };
                int[] lowerBoundCoord = {
                    (int)MapTile.centerX(neededTiles[i], zoomLevel, broadTileSize) - broadTileSize / 2,
                    (int)MapTile.centerY(neededTiles[i], zoomLevel, broadTileSize) - broadTileSize / 2 };

                /* Convert to screen coordinates */
                int[] minBounds = Projection.projectPoint(upperBoundCoord, 0);

                int[] maxBounds = Projection.projectPoint(lowerBoundCoord, 0);

                // readPos and writePos carry the screen x and y of the sprite's top-left corner.
                spriteRecord.readPos = Math.min(minBounds[0], maxBounds[0]);

                spriteRecord.writePos = Math.min(minBounds[1], maxBounds[1]);

                layerSet.tiles.addElement(spriteRecord);

                spriteCount++;
            }

            /* Add placeholder for the missing tile */
            else {
                // addPointTiles inserts placeholders at the front of the vector, ahead of any
                // sprites already added.
                this.addPointTiles(neededTiles[i], zoomLevel, broadTileSize,
                        layerSet.tiles);
            }
        }

        /* Set incomplete flag if missing sprites */
        layerSet.incomplete = spriteCount != neededTiles.length;
    }

    /**
     * Returns true unless the view is fixed and the level is 3 or more: freeZoom false with level
     * 2 gives true, with level 3 gives false.
     */
    private static boolean isWithinLimit(boolean freeZoom, int level) {
        /* Dynamic rendering applies in free zoom mode or below level 3 */
        return !(!freeZoom && level >= 3);
    }

    /**
     * Builds one page for the given state, and the order of steps matters. First the mode flags
     * and Projection globals are set, then zoom and camera, which rebuild mapState. Next come
     * paths, tiles and features, which all clip against mapState, then the listener callback and
     * finally the tile requests.
     */
    private void processRequest(NavigationState request) {
        try {
            /* Decide whether the page is rendered dynamically */
            boolean streamingViz = isWithinLimit(request.freeZoom, request.level);
            // trafficOnly selects dynamic rendering; targetMode forces it even at fixed levels of
            // 3 or more.
            boolean trafficOnly = streamingViz || request.targetMode;
            // Overview and summary pages use fixed rendering, and so does a plain static view with
            // no route, no heading, no free zoom, tracking or target, and the origin shown.
            if (request.overview || request.summary
                || (request.route == null
                    && request.heading == 0 && !request.freeZoom
                    && !request.trackStreet && !request.targetMode
                    && request.showOrigin)) {
                trafficOnly = false;  // Disable dynamic rendering for these modes
            }

            /* Publish the rendering mode */
            Projection.ready = trafficOnly;

            // Projection.ready is published just above, before any drawing, so createPath can tell
            // the mode. The state is recorded before rendering so resubmitLast can retry a page
            // that failed, and pools are reset before this page takes its first pooled buffer.
            lastRequest = request;

            /* Reset object pools */
            ObjectRecycler.resetPools();

            /* Fixed levels use the full smoothing weight */
            if (!trafficOnly) {
                // This writes into the request itself, so a fixed page leaves blend at 10 on the
                // state; the value then becomes smoothingWeight, the weight out of 10 that
                // configureTransform uses for the camera offset.
                request.blend = 10;
            }

            /* Smoothing coefficient for the camera offset */
            smoothingWeight = request.blend;

            /* Configure coordinate transformation */
            if (request.freeZoom) {
                // flipped must be set before applyZoom, which stores a distance bucket only when
                // flipped is true.
                Projection.flipped = false;
                reverseMode = false;  // Normal orientation
            } else {
                Projection.flipped = true;
                reverseMode = true;  // Reverse orientation
            }

            /* Apply zoom configuration to camera and viewport */
            int zoom = 0;
            if (!trafficOnly) {
                // Fixed pages use the requested level directly for the stored zoom, the scale
                // index and the tile lookups.
                zoomLevel = request.level;
                Projection.scaleIndex = request.level;
                zoom = request.level;  // Use static zoom
            } else {
                // Dynamic pages use the scale class 1 to 3 derived from the requested distance.
                zoom = applyZoom(request.scale);
            }

            /* Allocate feature vector */
            Vector tieredPoints = new Vector();
            // Copies the request's features so overlays appended later do not change
            // request.features.
            if (request.features != null) {

                /* Copy the request's features */
                for (int i = 0; i < request.features.size(); i++) {
                    tieredPoints.addElement(request.features.elementAt(i));
                }
            }

            /* Determine tile grid size */
            int tileSize;
            // Dynamic pages index MapTile.tileSizes by the scale class, so that array needs
            // entries up to index 3; fixed pages index TimedBuffer.bufferSizes by the level.
            if (trafficOnly) {

                /* Tile size of the dynamic level */
                tileSize = MapTile.tileSizes[zoom];
            } else {

                /* Tile size of the fixed level */
                tileSize = TimedBuffer.bufferSizes[request.level];
            }

            /* Heading used for dynamic rendering */
            int tileDiameter = 0;
            if (trafficOnly) {
                // Only dynamic pages turn the camera by the heading; fixed pages are always
                // north-up through setupViewport.
                tileDiameter = request.heading;
            }

            /* Position camera based on mode */
            if (trafficOnly) {
                // Both branches rebuild mapState: this one from the turned and shifted camera, the
                // other from the screen size and level.
                configureTransform(Projection.camera,
                                     request.posX, request.posY, tileDiameter, zoom,
                                 tileSize, request.level);
            } else {
                setupViewport(Projection.camera,
                                     request.posX, request.posY, request.level);
            }

            // set overlays
            if (trafficOnly && overlayManager != null) {
                // Configure overlays based on navigation mode
                if (reverseMode) {
                    // With reverseMode true (fixed orientation) the first overlay flag is off and
                    // the second on; free zoom swaps them.
                    overlayManager.setLayers(request,
                        drawSurface, false, true, true);
                } else {
                    overlayManager.setLayers(request,
                        drawSurface, true, false, true);
                }
            }

            /* Create container for page features */
            LayerSet layers = new LayerSet();
            layers.features = new Vector();

            /* Create collections for different feature types */
            Vector primaryPoints = new Vector();
            Vector specialPoints = new Vector();

            // Only steps near the current one are collected, ten on either side: segmentIndex 3
            // yields steps 0 to 12 after clamping. Overview and summary pages take every step.
            if (request.route != null) {
                /* Steps around the current position */
                int startIndex = request.segmentIndex - 10;
                int endIndex = request.segmentIndex + 10;

                /* Process all steps in overview or summary mode */
                if (request.overview || request.summary) {
                    startIndex = 0;
                    endIndex = request.route.stepCount();
                }

                /* Check array bounds */
                if (startIndex < 0) {
                    startIndex = 0;
                }

                if (endIndex > request.route.stepCount()) {
                    endIndex = request.route.stepCount();
                }

                /* Process displayed steps */
                for (int seg = startIndex; seg < endIndex; seg++) {
                    RouteStep step = request.route
                            .getStep(seg);

                    if (step == null || step.coordinates == null) {
                        continue;
                    }

                    /* Process step coordinates */
                    for (int pt = 0; pt < step.coordinates.length; pt++) {

                        Coordinate coord;
                        if ((coord = step.coordinates[pt]) == null) {
                            continue;
                        }

                        // Steps of type 4 are kept apart
                        if (step.type == 4) {
                            // Points of type-4 steps go to their own list, so buildPaths joins
                            // them only with each other; their paths are appended after the
                            // others.
                            specialPoints
                                    .addElement(coord);

                            continue;
                        }
                        primaryPoints
                                .addElement(coord);

                    }
                }
            }

            /* Clip route polylines to the viewport */
            layers.paths = buildPaths(primaryPoints, smoothing, zoom);

            // buildPaths returns a vector for any non-null input, so layers.paths always exists
            // for the additions here and in addNearbyFeatures.
            if (specialPoints.size() > 0) {

                /* Clip special segments */
                Vector specialPaths = buildPaths(specialPoints,
                        smoothing, zoom);

                for (int i = 0; i < specialPaths.size(); i++) {
                    layers.paths.addElement(specialPaths.elementAt(i));
                }
            }

            // Dynamic pages turn map tiles into a sorted list of areas and lines; fixed pages use
            // prebuilt sprite tiles.
            if (trafficOnly) {

                /* Extract map tile edge segments */
                layers.tiles = buildLayers(zoom, layers, tileSize, request);
            } else {

                /* Enumerate visible sprite tiles */
                collectSegments(request.level, tileSize, layers);
            }

            if (trafficOnly) {

                /* Initialize route boundaries */
                int[] bounds = null;

                /* Collect overlay items into the feature vector */
                Vector overlays;
                if (overlayManager != null) {
                    // Overlay items are collected from the draw surface's first layer and added to
                    // the features before filtering.
                    Object tileData = drawSurface.layerAt(0);

                    if ((overlays = overlayManager
                            .collectItems(tileData, drawSurface)) != null) {

                        /* Add overlays to feature vector */
                        for (int i = 0; i < overlays.size(); i++) {
                            tieredPoints.addElement(overlays.elementAt(i));
                        }
                    }
                }

                /* Optimize feature selection */
                Vector markers = filterFeatures(tieredPoints);

                // Filtering has already dropped unsupported and clipped features and ordered the
                // rest by priority.
                for (int i = 0; i < markers.size(); i++) {
                    layers.features.addElement(markers.elementAt(i));
                }

                /* Generate overlay objects from path data */
                Vector routeGuides;
                // A null result from computePath means no guide line, and bounds stays null.
                if (routesEnabled
                    && (routeGuides = RouteSmoother.computePath(request,
                               request.edge,
                                       request.route,
                               drawSurface, request.posX,
                               request.posY,
                               Projection.camera.xScale, zoom)) != null) {
                    // createRoute projects the guide points into a node of type 10.
                    Drawable guideFeat = this.createRoute(
                        routeGuides,
                        0, (byte)10);

                    if (guideFeat != null) {
                        layers.features.addElement(guideFeat);

                        if (request.freeZoom) {
                            // The cast holds because createRoute always builds a PolylineData.
                            PolylineData polyline = (PolylineData) guideFeat;

                            /* Bounding box of the guide line */
                            if (polyline.points.size() >= 3) {
                                // Bounds are kept as [minX, minY, maxX, maxY] of the projected
                                // guide, and only when it has at least three points; for points
                                // (5,9), (2,4), (7,1) they come out as [2,1,7,9].
                                bounds = new int[4];
                                int[] min = ((int[]) polyline.points
                                        .elementAt(0));

                                bounds[2] = min[0];

                                bounds[0] = bounds[2];

                                bounds[3] = min[1];

                                bounds[1] = bounds[3];

                                for (int i = 1; i < polyline.points.size(); i++) {
                                    int[] dix = ((int[]) polyline.points.elementAt(i));

                                    if (bounds[0] > dix[0]) {
                                        bounds[0] = dix[0];
                                    }

                                    if (bounds[2] < dix[0]) {
                                        bounds[2] = dix[0];
                                    }

                                    if (bounds[1] > dix[1]) {
                                        bounds[1] = dix[1];
                                    }

                                    if (bounds[3] < dix[1]) {
                                        bounds[3] = dix[1];
                                    }
                                }
                            }
                        }
                    }
                }
                // Passing null clears the bounds whenever no guide qualified, which includes every
                // dynamic page with free zoom off.
                drawSurface.setRouteBounds(bounds);
            } else {
                // Fixed pages filter only the request's own features; no overlays or guide line
                // are added.
                Vector markers = filterFeatures(tieredPoints);
                for (int i = 0; i < markers.size(); i++) {
                    layers.features.addElement(markers.elementAt(i));
                }
            }

            // Add user location marker
            if (request.route != null) {
                int[] geoPoint;
                // The user marker is added only when containsPoint returns false for the user's
                // point and the point projects; addPointFeature uses the same test.
                if (!mapState
                        .containsPoint(new int[] { request.userX, request.userY })
                    && (geoPoint = Projection.projectPoint(
                                new int[] { request.userX, request.userY }, 0)) != null) {

                    Label gvFeat = new Label(drawSurface,
                            2);

                    gvFeat.style = 3;

                    // The marker is placed five screen units right of the projected point.
                    geoPoint[0] += 5;

                    /* Set origin coordinates */
                    gvFeat.position = geoPoint;

                    layers.features.addElement(gvFeat);
                }

                // Show first point marker in overview mode
                RouteStep step;
                // On overview pages, the first coordinate of step 0 gets a kind 6 marker.
                if (request.overview
                    && (step = request.route.getStep(0)) != null
                    && step.coordinates != null) {

                    this.addPointFeature(step.coordinates[0].getX(0),
                               step.coordinates[0].getY(0), 6, layers);
                }
            }

            // Add current street marker
            if (trafficOnly && request.trackStreet && !request.streetHidden && request.freeZoom
                && request.currentStreet != null) {

                // The street arrow needs a dynamic free-zoom page that tracks the street, does not
                // hide it, and knows the street name; collectMapEdges may have just set that name.
                DirectionArrow arrow = new DirectionArrow(
                        request.currentStreet,
                        request.currentStreet, drawSurface,
                        zoomLevel);
                arrow.selected = true;

                layers.features.addElement(arrow);
            }

            // Add user target marker
            if ((request.targetX != 0 || request.targetY != 0)
                && request.targetMode) {
                this.addPointFeature(request.targetX,
                               request.targetY, 0, layers);
            }

            // Add origin marker unless it coincides with the destination
            boolean validFrom = (!request.hasDestination
                    || request.originX != request.destinationX || request.originY != request.destinationY);

            // With a destination set, the origin marker is dropped only when origin and
            // destination coincide exactly; without a destination it is always eligible.
            if (request.showOrigin
                && validFrom) {

                this.addPointFeature(request.originX,
                               request.originY, 1, layers);
            }

            // Add destination marker
            if (request.hasDestination) {

                // An unreached destination gets kind 11, a reached one kind 0, the same kind as
                // the target marker.
                if (!request.destinationReached) {

                    this.addPointFeature(
                                request.destinationX, request.destinationY,
                                11, layers);

                } else {
                    this.addPointFeature(request.destinationX,
                                   request.destinationY,
                                   0, layers);
                }
            }

            // Add zoom-out indicator when not at the minimum zoom
            if ((trafficOnly
                 && ((request.freeZoom && request.scale > ColorStore.scaleLevels[0])
                 || (!request.freeZoom && request.level > 0)))
                || (!trafficOnly && !request.overview
                    && request.level > 0)
                || (!trafficOnly && request.overview
                    && ((!request.extended
                         && request.level > ColorStore.overviewMinLevel)
                        || (request.extended
                            && request.level > ColorStore.extendedMinLevel)))) {

                // The zoom-out label appears whenever a smaller zoom is available. That means
                // above the first scale level for dynamic free zoom, above level 0 for other
                // dynamic or fixed pages, and above the overview or extended minimum on overview
                // pages.
                Label gvFeat = new Label(drawSurface,
                        3);

                gvFeat.style = 20;

                // Anchored at the top-left corner of the screen.
                gvFeat.position = new int[] { 0, 0 };

                layers.features.addElement(gvFeat);
            }

            // Add zoom-in indicator when not at the maximum zoom
            if ((trafficOnly && request.scale < ColorStore.scaleLevels[ColorStore.scaleLevels
                    .length - 1])
                || (!trafficOnly && !request.overview && !request.summary && request.level < TimedBuffer.bufferSizes.length
                    - 1)
                || (!trafficOnly && request.overview && request.level < ColorStore.overviewMaxLevel)
                || (!trafficOnly && request.summary && request.level < ColorStore.summaryMaxLevel)) {

                // The zoom-in test mirrors zoom-out, checking against the last scale level, the
                // last bufferSizes index, or the overview and summary maxima; the label sits at
                // the top-right corner.
                Label gvFeat = new Label(drawSurface,
                        4);

                gvFeat.style = 24;

                gvFeat.position = new int[] {
                    Screen.width, 0 };

                layers.features.addElement(gvFeat);
            }

            if (!request.freeZoom) {
                /* Scale value of the fixed level */
                int scaleValue = 20 << request.level;

                // The scale value doubles per level from 20 << level: level 0 gives 20, level 3
                // gives 160.
                Notifier scaleBar = new Notifier(drawSurface,
                        20, scaleValue);

                // The scale bar is enabled only on summary pages.
                scaleBar.enabled = request.summary;

                layers.features.addElement(scaleBar);
            }

            // Traffic tiles and incidents are added only to fixed pages.
            if (request.showTraffic && !trafficOnly) {
                addNearbyFeatures(request, layers, tileSize);
            }

            // The page is delivered with what is cached at this moment; tile loads are queued only
            // after the callback.
            listener.onPageReady(request, layers);

            // Dynamic pages decide their prefetch in addTileRequests; fixed pages request their
            // near tiles only when a sprite was missing.
            if (trafficOnly) {
                addTileRequests(request, layers, zoom, tileSize);
            } else if (layers.incomplete) {
                long[] neededTiles = mapState.nearShape.tileKeys();

                // Queue missing tiles for loading
                ThreadGuard.loader.request(neededTiles,
                                       request.level, 1239);
            }
        } catch (Exception e) {
        }
        // Reached after success or after a swallowed exception. A failure before onPageReady
        // leaves the page undelivered and requests no tiles.
        return;
    }

    /**
     * Adds a Label of the given kind at the projected position of a map point, but only when
     * containsPoint returns false for the point and projection yields a result.
     */
    private void addPointFeature(int longitude, int latitude, int featureType,
            LayerSet target) {
        int[] geoPoint2;
        if (!mapState.containsPoint(new int[] { longitude, latitude })
                && (geoPoint2 = Projection.projectPoint(new int[] {
                        longitude, latitude }, 0)) != null) {

            Label gvFeat = null;

            // Create marker at the projected position
            gvFeat = new Label(drawSurface, featureType);

            gvFeat.position = geoPoint2;

            target.features.addElement(gvFeat);
        }
    }

    /**
     * Chooses what to prefetch for a dynamic page. On a fixed-orientation page that is not
     * following a street on a route, a complete page prefetches every visible tile plus its 5 by 5
     * neighbourhood, while an incomplete one requests only the visible tiles. Other pages request
     * near tiles only when some are missing, and far tiles only when secondaryEnabled is set.
     */
    private void addTileRequests(NavigationState request, LayerSet layers, int zoom,
            int broadTileSize) {
        // The route part reduces to no route or no street tracking, the same condition
        // collectMapEdges uses before adding placeholders.
        if (!request.freeZoom
                && (request.route == null || request.route != null && !request.trackStreet)) {

            /* Get tile requirements */
            int neededTiles[][] = mapState.nearShape.rows;

            if (!layers.incomplete) {

                /* Collect visible tiles and their neighbours */
                Hashtable allTiles = new Hashtable();
                // Keys are collected in first-seen order. The Hashtable only marks keys already
                // added, and because each key maps to itself, contains on values behaves like
                // containsKey.
                Vector tiles = new Vector();
                for (int i = 0; i < neededTiles.length; i++) {

                    // Each rows entry holds the first and last column, both inclusive, of row
                    // firstRow + i.
                    for (int col = neededTiles[i][0]; col <= neededTiles[i][1]; col++) {
                        int r = mapState.nearShape.firstRow
                                + i;
                        int c = col;

                        long neededTile = MapTile.encodeTileKey(col, r, broadTileSize);

                        // Add center tile
                        Long boxedTile = new Long(neededTile);
                        if (!allTiles.contains(boxedTile)) {
                            allTiles.put(boxedTile, boxedTile);
                            tiles.addElement(boxedTile);
                        }

                        // Add surrounding tiles
                        for (int nc = -2; nc <= 2; nc++) {

                            // Offsets -2..2 in both directions give 25 keys per tile, including
                            // the tile itself, so one visible tile alone yields 25 keys;
                            // neighbours shared with other tiles are added once.
                            for (int nr = -2; nr <= 2; nr++) {
                                neededTile = MapTile
                                        .encodeTileKey(c + nc,
                                                r + nr, broadTileSize);
                                boxedTile = new Long(neededTile);

                                if (!allTiles.contains(boxedTile)) {
                                    allTiles.put(boxedTile,
                                            boxedTile);

                                    tiles.addElement(boxedTile);
                                }
                            }
                        }
                    }
                }

                // Unboxed in insertion order, so each visible tile comes before the neighbours it
                // first added.
                long[] tilesArray = new long[tiles.size()];

                for (int atc = 0; atc < tiles.size(); atc++) {
                    tilesArray[atc] = ((Long) tiles.elementAt(atc))
                            .longValue();
                }

                /* Cache map regions */
                ThreadGuard.loader
                        .request(tilesArray, zoom,
                                PREFETCH_QUEUE_DELAY);
            } else {

                /* Cache map regions */
                ThreadGuard.loader
                        .request(mapState.nearShape.tileKeys(), zoom,
                                PREFETCH_QUEUE_DELAY);
            }
        } else {

            if (overlayEnabled && layers.incomplete) {

                ThreadGuard.loader.request(mapState.nearShape
                                .tileKeys(), zoom,
                        PREFETCH_QUEUE_DELAY);
            }

            if (overlayEnabled && secondaryEnabled) {

                ThreadGuard.loader.request(mapState.farShape
                                .tileKeys(), zoom,
                        PREFETCH_QUEUE_DELAY);
            }
        }
    }

    /**
     * Third argument for every loader request made by addTileRequests.
     */
    private static final int PREFETCH_QUEUE_DELAY = 1234;

    /**
     * Fixed pages are north-up and centred on the position. The parameters named lat and lon
     * receive posX and posY, and mapState is sized from the screen at the given level.
     */
    private void setupViewport(Camera camera, int lat, int lon, int zoom) {

        /* Initialize base navigation properties */
        camera.setHeading(0);
        camera.setCenter(lat, lon);
        mapState = new ViewPolygon(lat, lon, Screen.width,
                Screen.height, zoom);

    }

    /**
     * Turns the camera to the heading, optionally shifts its centre along the camera direction,
     * commits it, and rebuilds mapState from the committed camera, the viewport angle, the level,
     * the tile size and the base level.
     */
    private void configureTransform(Camera cam, long geoLat, long geoLon,
                              int heading, int level, int tileSize, int baseLevel) {

        System.currentTimeMillis();
        cam.setHeading(heading);

        /* Shift the center by a blended offset */
        if (interpolate) {
            cam.setCenter(geoLat, geoLon);
            cam.update();
            // update is called after the first centring and before angle, dirX and dirY are read
            // for the offset.
            long range = Camera.sin(cam.angle
                    - Projection.viewport.angleY);
            long range2 = Camera.cos(cam.angle
                    - Projection.viewport.angleY);
            long cal = (long)cam.tileSize
                    * cam.zoomNum / cam.zoomDen;
            long cal2 = cam.tileSize
                    * range / range2;
            // Blends cal (tile size scaled by the zoom ratio) with cal2 (tile size times the
            // sin/cos ratio of the camera-to-viewport angle) by smoothingWeight out of 10. With
            // cal 100, cal2 40 and weight 5, the shift is 40 + 5 * 60 / 10 = 70; weight 10 gives
            // cal and weight 0 gives cal2.
            long shift = cal2 + smoothingWeight
                * (cal - cal2) / 10L;
            // The x shift goes through Camera.descale, while the y shift is divided by xScale.
            cam.setCenter(
                geoLat
                            + Camera.descale(shift
                                    * cam.dirX),
                geoLon + shift * cam.dirY / cam.xScale);
        } else {
            cam.setCenter(geoLat, geoLon);
        }

        // commit must come before the ViewPolygon is built from this camera.
        cam.commit();
        mapState = new ViewPolygon(cam,
                Projection.viewport.angleY, level,
                tileSize, baseLevel);

        System.currentTimeMillis();
    }

    /**
     * Inserts an area feature into two parallel vectors, with drawables in out_rects and their
     * bounding-box areas in out_areas, using the raw points in out_bounds. A new feature goes
     * before the first entry whose area exceeds its own by more than its width plus one and its
     * height plus one, so entries run roughly from small to large. Type 18 also goes before any
     * entry not clearly smaller unless that entry is type 13, and type 13 goes before any entry
     * not clearly smaller.
     */
    private static void insertFeatureSorted(Drawable feature, Vector out_bounds,
            byte feature_type, Vector out_rects, Vector out_areas) {

        // Bounding box of the feature's points
        int leftX = Integer.MAX_VALUE;
        int rightX = Integer.MIN_VALUE;
        int topY = Integer.MAX_VALUE;
        int bottomY = Integer.MIN_VALUE;

        for (int i = 0; i < out_bounds.size(); i++) {
            int[] geoPoint;
            geoPoint = (int[]) out_bounds.elementAt(i);

            if (geoPoint[1] > bottomY) {
                bottomY = geoPoint[1];
            }
            if (geoPoint[1] < topY) {
                topY = geoPoint[1];
            }

            if (geoPoint[0] > rightX) {
                rightX = geoPoint[0];
            }
            if (geoPoint[0] < leftX) {
                leftX = geoPoint[0];
            }
        }

        // Find insertion point by area and type
        long area = ((long) rightX - leftX) * ((long) bottomY - topY);

        // Example: stored areas [100, 500] and a new box 10 wide and 30 high (area 300). 311 and
        // 331 are not below 100 but are below 500, so the new feature is inserted at index 1.
        int i;
        for (i = 0; i < out_areas.size(); i++) {
            Long tmpBox = (Long) out_areas.elementAt(i);
            long tmp = tmpBox.longValue();
            // Entries are PolylineData because every area feature passed here comes from
            // createRoute.
            byte tmpType = ((PolylineData) out_rects.elementAt(i)).type;
            if ((area + (rightX - leftX + 1) < tmp
                 && area + (bottomY - topY + 1) < tmp)
                || (feature_type == 18
                    && tmp + (rightX - leftX + 1) >= area
                    && tmp + (bottomY - topY + 1) >= area
                    && tmpType != 13)
                || (feature_type == 13
                    && tmp + (rightX - leftX + 1) >= area
                    && tmp + (bottomY - topY + 1) >= area)) {
                break;
            }
        }

        // Both vectors get the same index, which keeps each area aligned with its feature.
        out_areas.insertElementAt(new Long(area), i);

        out_rects.insertElementAt(feature, i);
    }

    /**
     * Turns the cached tiles of a view into drawables in pathsKey. Line sections of type 6 or
     * below are split to the view and inserted by ascending priority. Area types 13, 14, 15 and 18
     * are ordered by area and placed at the front. Every other section type is skipped. It returns
     * five counts, and only the first, the tiles found in the cache, is used to decide
     * completeness.
     */
    private int[] collectMapEdges(ViewPolygon mapState, int level, Vector tiles,
            int broad_tile_size, Vector pathsKey, NavigationState request) {

        int neededTiles[][] = mapState.nearShape.rows;

        int rowIncrement = mapState.nearShape.firstRow;

        int sectionCount = 0;
        int itemCount = 0;
        int pieceCount = 0;
        int pieceItemCount = 0;
        int tileCount = 0;
        int[] pointBuf = new int[2];

        // Area features, sorted by area
        Vector sparkles = new Vector();
        Vector sparklesKey = new Vector();

        for (int i = 0; i < neededTiles.length; i++) {
            for (int col = neededTiles[i][0]; col <= neededTiles[i][1]; col++) {
                // A failure in one tile is printed, and the scan moves on to the next tile.
                try {
                    int row = rowIncrement + i;
                    int column = col;

                    long key = MapTile.encodeTileKey(col, row,
                            broad_tile_size);
                    Object edges;

                    if ((edges = ThreadGuard.getTile(key, level)) == null) {
                        if (!request.freeZoom
                            && (request.route == null
                                || request.route != null && !request.trackStreet)) {

                            /* Placeholder for missing tiles */
                            this.addPointTiles(key, level, broad_tile_size,
                                    pathsKey);
                        }
                    } else if (!(edges instanceof MapTile)) {
                        // Any cached object counts as found, even one that is not a MapTile and
                        // draws nothing.
                        tileCount++;
                    } else {
                        MapTile tile = (MapTile) edges;

                        tileCount++;

                        for (int k = 0; k < tile.tiles.length; k++) {
                            Section edge = tile.tiles[k];

                            sectionCount++;

                            itemCount += edge.items.size();

                            // The tile centre positions area outlines built from the tile's raw
                            // data.
                            long tlim = MapTile.centerX(
                                                tile.key, tile.level,
                                                broad_tile_size);

                            long blim = MapTile.centerY(tile.key,
                                                tile.level, broad_tile_size);

                            if (edge.type != 14
                                && edge.type != 15
                                && edge.type != 13
                                && edge.type != 18) {

                                // Line features
                                if (edge.type <= 6) {

                                    // tempEdges is shared, so it is cleared before splitPath fills
                                    // it with the pieces of this section that lie inside the view.
                                    tempEdges.removeAllElements();

                                    mapState.splitPath(edge, tempEdges);

                                    if (tempEdges != null) {

                                        for (int p = 0; p < tempEdges.size(); p++) {
                                            pieceCount++;

                                            Section visNewEdge = (Section) tempEdges.elementAt(p);

                                            pieceItemCount += visNewEdge.items.size();

                                            // Line pieces use stroked outlines when the smoothing
                                            // field is on, with default width 120 and the
                                            // section's own type.
                                            Drawable path = this.createPath(
                                                    visNewEdge.items, 0, false, smoothing, 120,
                                                    visNewEdge.type);

                                            // The path is stored before the street checks, so a
                                            // matched street piece is still drawn; the continue
                                            // statements below skip only the overlay dispatch.
                                            NavMapLoader.insertByPriority(pathsKey, path);

                                            /* Look for the street at the current position */
                                            if (request.trackStreet
                                                && request.route == null
                                                && request.freeZoom) {

                                                // Street tracking applies only to free-zoom pages
                                                // without a route; a piece of the already-known
                                                // street is not dispatched to overlays.
                                                if (request.currentStreet != null
                                                    && request.currentStreet
                                                                   .equals(visNewEdge.text)) {
                                                    continue;
                                                }

                                                // Match distance by street type
                                                int visPStraight[] = new int[] {
                                                    20, 40, 60 };

                                                // Match distance by type: type 2 uses 60, types 3
                                                // and 4 use 40, and all others use 20.
                                                int markerDist = visPStraight[0];

                                                if (visNewEdge.type == 4
                                                    || visNewEdge.type == 3) {

                                                    markerDist = visPStraight[1];

                                                } else if (visNewEdge.type == 2) {
                                                    markerDist = visPStraight[2];
                                                }

                                                if (Geometry
                                                        .isNear(visNewEdge.items,
                                                                    request.posX,
                                                                    request.posY,
                                                                    markerDist)) {

                                                    // Writes the matched name into the request, which
                                                    // later decides whether processRequest adds the
                                                    // street arrow.
                                                    request.currentStreet = visNewEdge.text;

                                                    continue;
                                                }
                                            }

                                            if (overlayManager != null) {
                                                overlayManager.dispatchEvent(visNewEdge);
                                            }
                                        }
                                    }
                                }
                            } else {

                                // Area features
                                Vector edgePoints;
                                // Area outlines need at least three points to enclose anything.
                                if ((edgePoints = mapState
                                            .buildPath(edge,
                                                    (int) (blim),
                                                    (int) (tlim),
                                                    tile.raw)) != null
                                    && edgePoints.size() >= 3) {

                                    Drawable path = this
                                            .createRoute(edgePoints,
                                                    0, edge.type);

                                    NavMapLoader.insertFeatureSorted(path,
                                            edge.items, edge.type,
                                            sparkles, sparklesKey);
                                }
                            }
                        }
                        if (tile.labels != null
                            && overlayManager != null) {

                            // Dispatch labels inside the view
                            for (int k = 0; k < tile.labels.length; k++) {

                                MarkerEvent geoEgde = tile.labels[k];

                                pointBuf[0] = geoEgde.x;

                                pointBuf[1] = geoEgde.y;

                                // Labels are dispatched under the same containsPoint test used for
                                // point markers.
                                if (!mapState.containsPoint(pointBuf)) {
                                    overlayManager.dispatchEvent(geoEgde);
                                }
                            }
                        }
                    }
                } catch (Exception exc) {
                    System.out
                            .println("---------------> getMapEdges - exc: "
                                    + exc.getMessage());
                }
            }
        }

        // Area features are drawn first
        for (int k = 0; k < sparkles.size(); k++) {
            // Inserting each area at index 0 reverses their order, so the largest areas come
            // first, ahead of all line paths.
            pathsKey.insertElementAt(sparkles.elementAt(k), 0);
        }

        // Counts in order: tiles found, split pieces, points in those pieces, sections, and
        // section points.
        int measure[] = new int[5];
        measure[0] = tileCount;
        measure[1] = pieceCount;
        measure[2] = pieceItemCount;
        measure[3] = sectionCount;
        measure[4] = itemCount;
        return measure;
    }

    /**
     * Builds the dynamic tile layer for the current view and sets layers.incomplete, which stays
     * true unless every tile in the near shape was found. When no tile was found while following a
     * street on a route, it draws from the last level that had tiles, using a temporary view so
     * mapState is left unchanged; the page stays incomplete in that case.
     */
    private Vector buildLayers(int displayLevel,
                                            LayerSet layers, int broad_tile_size, NavigationState request) {
        Vector pathsKey = new Vector();

        Vector visibleTiles = new Vector();
        int measure[] = collectMapEdges(mapState, displayLevel,
                visibleTiles, broad_tile_size, pathsKey, request);

        int loadedTiles = measure[0];

        layers.incomplete = true;

        // The fallback needs a remembered level, street tracking and a route.
        if (loadedTiles == 0) {
            /* Fall back to the last level that had tiles */
            if (lastFeatureId != -1 && request.trackStreet && request.route != null) {
                // The fallback uses the tile size of the remembered level and a view built from
                // the current camera.
                int bufr = MapTile.tileSizes[lastFeatureId];

                ViewPolygon tsb = new ViewPolygon(
                                                        Projection.camera,
                                Projection.viewport.angleY, lastFeatureId, bufr,
                    displayLevel);

                collectMapEdges(tsb, lastFeatureId, visibleTiles,
                        bufr, pathsKey, request);
            }
        } else {

            // Only a level where at least one tile was found becomes the fallback level.
            int neededTiles[][] = mapState.nearShape.rows;

            // Remember the level for later fallback
            lastFeatureId = displayLevel;

            int tileCount = 0;

            for (int i = 0; i < neededTiles.length; i++) {
                // Each row adds last minus first plus one columns, so rows [3,5] and [4,5] give 3
                // + 2 = 5 expected tiles.
                tileCount += neededTiles[i][1]
                                  - neededTiles[i][0] + 1;
            }

            // Complete when every tile was found
            if (loadedTiles == tileCount) {
                // Complete only when the found count equals the expected count.
                layers.incomplete = false;
            }
        }
        return pathsKey;
    }

    /**
     * Clips route coordinates to the view, joins touching pieces, and turns each piece into an
     * outlined path of type 0 with default width 0x12d. It returns null only for a null input and
     * otherwise a possibly empty vector. Each coordinate is also dispatched to the overlay
     * manager, even when none of it is visible.
     */
    private Vector buildPaths(Vector featureCoords, boolean smoothing, int tileLevel) {

        if( featureCoords == null ) return null;

        // Cleared because collectMapEdges also fills this vector; the pieces collected here are
        // consumed before this method returns.
        tempEdges.removeAllElements();
        for(int i = 0; i < featureCoords.size(); i++) {

            Coordinate coords;
            if( ( coords = (Coordinate)featureCoords.elementAt(i) ) == null ) continue;

            /* Clip the polyline to the view */
            Vector clippedSections;
            // Coordinates wholly outside the view add no pieces.
            if( ( clippedSections = mapState.clipPolyline(coords) ) == null ) {
                continue;
            }

            for( int k = 0; k < clippedSections.size(); k++ ) {
                tempEdges.addElement( clippedSections.elementAt( k ) );
            }

            if( overlayManager != null ) overlayManager.dispatchEvent( coords );
        }

        /* Check if we have any segments */
        if(tempEdges.size() > 0) {
            /* Get first segment */
            Vector baseWay = (Vector)tempEdges.elementAt(0);
            // Each later piece is compared only with the end of the first piece, which grows as
            // pieces join, so a piece that continues a different piece stays separate. Ends join
            // when both coordinate gaps are under 3, for example an end at (10, 10) and a start at
            // (11, 12).
            for(int i = 1; i < tempEdges.size(); i++) {
                /* Get next segment */
                Vector wayItem = (Vector)tempEdges.elementAt(i);
                /* Get endpoints for comparison */
                int[] lastPt = (int[])baseWay.lastElement();
                /* Get first point of next segment */
                int[] firstPt = (int[])wayItem.firstElement();
                /* Join segments whose ends touch */
                if(Math.abs( lastPt[0] - firstPt[0] ) < 3 &&
                        Math.abs( lastPt[1] - firstPt[1] ) < 3) {
                    /* Add points to base segment except first */
                    for(int k = 1; k < wayItem.size(); k++) {
                        // The joined piece's first point duplicates the base end, so copying
                        // starts at its second point.
                        baseWay.addElement(wayItem.elementAt(k));
                    }
                    /* Clear merged segment */
                    wayItem.removeAllElements();
                    tempEdges.removeElementAt(i);
                    // Stepping back re-examines the piece that moved into this index after the
                    // removal.
                    i--;
                }
            }
        }

        Vector tempPath = new Vector();

        for (int i = 0; i < tempEdges.size(); i++) {

            Vector wayItem = (Vector) tempEdges.elementAt(i);
            // hasOutline is true for route paths, and createPath stores it in the shape's dirty
            // flag.
            tempPath.addElement(this.createPath(wayItem,
                    0, true, smoothing, 0x12d,
                    (byte) 0));

        }

        return tempPath;
    }

    /**
     * Keeps the features that can be drawn on this view, sorted by descending priority. Turn
     * arrows, direction arrows, overlays and arrow shapes are kept only when isClipped returns
     * false; circles and listings are always kept; message slots are appended unsorted and bound
     * to the draw surface; anything else is dropped. Each kept feature other than a message slot
     * is prepared before insertion, and a feature that throws is left out.
     */
    private Vector filterFeatures(Vector tieredPoints) {
        /* Sorted list of visible markers */

        Vector markerList = new Vector();

        for (int scaleClass = 0; tieredPoints != null
                && scaleClass < tieredPoints.size(); scaleClass++) {
            try {

                Object feature;
                if ((feature = tieredPoints
                        .elementAt(scaleClass)) instanceof TurnArrow) {

                    TurnArrow directionArrow;
                    if (!(directionArrow = (TurnArrow) feature)
                            .isClipped(mapState)) {
                        directionArrow.prepare();

                        insertSortedFeature(markerList, directionArrow);
                    }
                } else if (feature instanceof DirectionArrow) {

                    DirectionArrow arrow;
                    if (!(arrow = (DirectionArrow) feature)
                            .isClipped(mapState)) {
                        arrow.prepare();

                        insertSortedFeature(markerList, arrow);
                    }
                } else if (feature instanceof Overlay)
                {
                    Overlay overlay;
                    if (!(overlay = (Overlay) feature)
                            .isClipped(mapState)) {

                        overlay.prepare();

                        insertSortedFeature(markerList, overlay);
                    }
                }
                else if( feature instanceof CircleFeature ) {
                    CircleFeature circle;
                    ((circle = (CircleFeature)feature)).prepare();
                    insertSortedFeature(markerList, circle);
                }
                else if (feature instanceof ListingItem) {

                    ListingItem listing = (ListingItem) feature;

                    listing.prepare();

                    insertSortedFeature(markerList, listing);
                }
                else if (feature instanceof ArrowShape) {

                    ArrowShape arrowShape;
                    if (!(arrowShape = (ArrowShape) feature)
                            .isClipped(mapState)) {
                        arrowShape.prepare();

                        insertSortedFeature(markerList, arrowShape);
                    }
                } else if (feature instanceof MessageSlot) {
                    // Appended at the current end, so sorted features inserted later may land on
                    // either side of it.
                    markerList.addElement(feature);
                    ((MessageSlot)feature).dispatcher = drawSurface;
                }
            } catch (Exception f_0) {
            }
        }

        return markerList;
    }

    /**
     * Scans linearly past every entry whose priority is at least the new one, so the list stays in
     * descending order and equal priorities keep arrival order. Priorities [9, 5, 5, 2] with a new
     * 5 give insertion at index 3.
     */
    private static void insertSortedFeature(Vector markerList,
                                              Drawable feature) {
        /* Insert marker in z-order */
        try {

            int i = 0;
            Drawable tempMarker;

            while (i < markerList.size()
                    && (tempMarker = (Drawable) markerList
                            .elementAt(i)).priority() >= feature
                            .priority()) {
                i++;
            }

            markerList.insertElementAt(feature, i);
        } catch (Exception e) {

            System.out.println("NavMap - insertNewFeature, exc: "
                    + e.getMessage());
        }
    }

    /**
     * Makes a drawable from map points, first removing consecutive duplicates from the input
     * vector itself. With smoothing, it strokes the line into a closed outline held in a pooled
     * ItemList; otherwise it builds a factory panel with the default width. In both cases, points
     * that fail to project are left out.
     */
    private Drawable createPath(Vector ptsp, int i, boolean hasOutline,
            boolean smoothing, int defWidth, byte place_type) {

        /* Remove duplicate coordinates */
        for (int k = 1; k < ptsp.size(); k++) {
            int prev[] = ((int[]) ptsp
                    .elementAt(k - 1));
            int curr[] = ((int[]) ptsp
                    .elementAt(k));

            if (prev[0] == curr[0]
                && prev[1] == curr[1]) {

                ptsp.removeElementAt(k);
                k--;
            }
        }

        if (smoothing) {

            /* Line width by type */
            int n = ColorStore.lineWidth(place_type,
                                    defWidth);

            if (!Projection.ready) {
                // The shifts parse as (n << (2 + level)) >> 4, so fixed pages scale the width by 2
                // to the power of level minus 2. With n 8 this gives 2 at level 0, 8 at level 2
                // and 16 at level 3.
                n = n << 2
                        + this.currentRequest.level >> 4;
            }
            // tempPoints is shared, so the previous outline is discarded before stroking.
            tempPoints.removeAllElements();

            Vector outline = tempPoints;

            ViewPolygon.strokeOutline(ptsp, n, outline);

            /* Close the outline */
            if (outline.size() > 0) {

                // A copy of the first outline point is appended to close the ring, not the same
                // array as the first element.
                int[] firstPt = new int[2];
                int[] origPt = ((int[]) outline
                        .elementAt(0));

                firstPt[0] = origPt[0];

                firstPt[1] = origPt[1];

                outline.addElement(firstPt);
            }

            // Sized from the outline, including the closing point.
            ItemList shape = ObjectRecycler.obtainOutline(outline.size());
            shape.dirty = hasOutline;
            shape.kind = place_type;

            for (int k = 0; k < outline.size(); k++) {
                int[] m_points = ObjectRecycler
                        .nextIntBuffer();

                if (Projection.project(
                        (int[]) outline.elementAt(k),
                        i,
                        m_points)) {
                    shape.items.addElement(m_points);
                } else {
                    // When projection fails, the pool count for the buffer just taken is
                    // decremented, so only stored points keep pooled buffers.
                    ObjectRecycler
                            .decrementIntBuffers();
                }
            }

            return shape;
        }

        /* Translate coordinates to projection */
        Element panel = dataSource.createPanel(defWidth,
                    place_type);

        for (int k = 0; k < ptsp.size(); k++) {
            int[] m_points = ObjectRecycler
                    .nextIntBuffer();

            if (Projection.project((int[]) ptsp
                    .elementAt(k), i, m_points)) {

                panel.points.addElement(m_points);
            } else {
                ObjectRecycler.decrementIntBuffers();
            }
        }

        return panel;
    }

    /**
     * Projects route or area points into a factory node of the given type, after removing
     * consecutive duplicates from the input vector itself; points that fail to project are
     * skipped. Used for both the guide line and the area features.
     */
    private Drawable createRoute(Vector placePoints,
            int i_paths, byte ticsize) {

        /* Remove duplicate coordinates */
        for (int k = 1; k < placePoints.size(); k++) {
            int[] prev = ((int[]) placePoints
                    .elementAt(k - 1));
            int[] curr = ((int[]) placePoints
                    .elementAt(k));

            if (prev[0] == curr[0]
                && prev[1] == curr[1]) {

                placePoints.removeElementAt(k);
                k--;
            }
        }

        // The node type is the passed byte: 10 for the guide line, the section type for areas.
        PolylineData polyline = dataSource.createNode(ticsize);

        for (int k = 0; k < placePoints.size(); k++) {
            int[] m_pointsb = ObjectRecycler.nextIntBuffer();

            /* Transform route point to view coordinates */
            if (Projection.project((int[]) placePoints.elementAt(k),
                    i_paths, m_pointsb)) {

                polyline.points.addElement(m_pointsb);
            } else {
                ObjectRecycler.decrementIntBuffers();
            }
        }
        return polyline;
    }

    /**
     * Adds a placeholder quad for a tile without data at the front of the given vector. The
     * corners run (-,-), (-,+), (+,+), (+,-) around the centre, so consecutive grid rows are
     * adjacent corners: size 256 with centre (1000, 2000) gives (872, 1872), (872, 2128), (1128,
     * 2128), (1128, 1872). The projection results are copied whether or not project reports
     * success.
     */
    private void addPointTiles(long key, int level, int broad_tile_size,
            Vector tiles) {

        int centerX = (int) MapTile.centerX(key, level, broad_tile_size);

        int centerY = (int) MapTile.centerY(key, level, broad_tile_size);

        int[] point = ObjectRecycler.nextIntBuffer();
        int[] point2 = ObjectRecycler.nextIntBuffer();
        int[] point3 = ObjectRecycler.nextIntBuffer();
        int[] point4 = ObjectRecycler.nextIntBuffer();

        /* Corners of the tile */
        point[0] = centerX - broad_tile_size / 2;

        point[1] = centerY - broad_tile_size / 2;

        point2[0] = centerX - broad_tile_size / 2;

        point2[1] = centerY + broad_tile_size / 2;

        point3[0] = centerX + broad_tile_size / 2;

        point3[1] = centerY + broad_tile_size / 2;

        point4[0] = centerX + broad_tile_size / 2;

        point4[1] = centerY - broad_tile_size / 2;

        int[] tmpPoint = ObjectRecycler.nextIntBuffer();
        int[] tmpPoint2 = ObjectRecycler.nextIntBuffer();
        int[] tmpPoint3 = ObjectRecycler.nextIntBuffer();
        int[] tmpPoint4 = ObjectRecycler.nextIntBuffer();

        // Project corner coords
        Projection.project(point, 0, tmpPoint);

        Projection.project(point2, 0, tmpPoint2);

        Projection.project(point3, 0, tmpPoint3);

        Projection.project(point4, 0, tmpPoint4);

        SentinelHolder quad;
        (quad = this.dataSource.createSlot()).grid[0][0] = tmpPoint[0];

        quad.grid[0][1] = tmpPoint[1];

        quad.grid[1][0] = tmpPoint2[0];

        quad.grid[1][1] = tmpPoint2[1];

        quad.grid[2][0] = tmpPoint3[0];

        quad.grid[2][1] = tmpPoint3[1];

        quad.grid[3][0] = tmpPoint4[0];

        quad.grid[3][1] = tmpPoint4[1];

        // Front insertion keeps placeholders ahead of the other entries in the vector.
        tiles.insertElementAt(quad, 0);

        /* Release the temporary buffers */
        for (int i = 0; i < 8; i++) {
            // The eight pooled buffers are released once their values have been copied into the
            // quad's grid.
            ObjectRecycler.decrementIntBuffers();
        }
    }

    /**
     * Binary search over a list kept in ascending priority. The new feature goes before an
     * equal-priority entry the search hits, or at the point where the search ends. For priorities
     * [1, 3, 5] a new 4 lands at index 2, and a priority above all of them, or an empty list,
     * gives the end.
     */
    private static void insertByPriority(Vector list, Drawable newFeat) {

        /* Binary search for the insertion point */
        int lowIdx = 0;
        int highIdx = list.size() - 1;
        int p = newFeat.priority();
        int midIdx = 0;
        while (lowIdx <= highIdx) {
            // + binds tighter than >>, so this is (low + high) / 2.
            midIdx = lowIdx + highIdx >> 1;

            Drawable feat = (Drawable) list.elementAt(midIdx);

            int mp = feat.priority();

            if (p == mp) {
                break;
            }

            if (p > mp) {
                // Moving right also moves midIdx, so an exhausted search inserts just after the
                // last smaller entry.
                midIdx = lowIdx = midIdx + 1;
            } else {
                highIdx = midIdx - 1;
            }
        }

        list.insertElementAt(newFeat, midIdx);
    }

    /**
     * Adds traffic to fixed pages from the near tiles listed in ThreadGuard.signalIndex. Tiles
     * with data become positioned TimedBuffer entries in layers.paths, and the incident nearest
     * the position may become an alert. It also sets hasTraffic and trafficEmpty, and re-requests
     * the tiles when some listed tile returned no record.
     */
    private void addNearbyFeatures(NavigationState request, LayerSet layers, int broad_tile_size) {

        int countTraffic = 0;
        int countTraffic2 = 0;
        int countTraffic3 = 0;
        // On fixed pages this field equals request.level.
        int zoom = this.zoomLevel;

        /* Nearest incident so far */
        long currMinDist = Long.MAX_VALUE;
        TrafficIncident currMinIncident = null;

        long[] neededTiles = mapState.nearShape.tileKeys();

        for (int i = 0; i < neededTiles.length; i++) {

            // The index is keyed by the shifted key, while getSignal takes the plain key and the
            // zoom.
            Long neededTile = new Long(MapTile.shiftKey(neededTiles[i],
                                                                    zoom));

            if (ThreadGuard.signalIndex.contains( neededTile)) {
                countTraffic2++;

                SignalRecord signal;
                if ((signal = ThreadGuard.getSignal(neededTiles[i], zoom)) != null) {
                    if (signal.data == null || signal.data.length == 0) {
                        countTraffic3++;
                    } else {
                        countTraffic++;

                        // Placed like sprite tiles: the smaller x and the smaller y of the two
                        // projected corners give the top-left.
                        int[] bounds = {
                            (int)MapTile.centerX(neededTiles[i], zoom, broad_tile_size) + broad_tile_size / 2,
                            (int)MapTile.centerY(neededTiles[i], zoom, broad_tile_size) + broad_tile_size / 2 };
                        int[] bounds2 = {
                            (int)MapTile.centerX(neededTiles[i], zoom, broad_tile_size) - broad_tile_size / 2,
                            (int)MapTile.centerY(neededTiles[i], zoom, broad_tile_size) - broad_tile_size / 2 };

                        int[] bounds_min = Projection.projectPoint(bounds, 0);
                        int[] bounds_max = Projection.projectPoint(bounds2, 0);

                        TimedBuffer rect = new TimedBuffer();
                        rect.data = signal.data;
                        rect.readPos = Math.min(bounds_min[0],
                                bounds_max[0]);
                        rect.writePos = Math.min(bounds_min[1],
                                bounds_max[1]);

                        layers.paths.addElement(rect);

                        if( signal.segments != null && !request.summary ){

                            for(int k = 0; k < signal.segments.size(); k++){

                                TrafficIncident msg = (TrafficIncident)signal.segments.elementAt(k);

                                // Squared distance, pairing the incident's latitude with posX and
                                // its longitude with posY; only the minimum matters, so no square
                                // root is taken.
                                long distance = ( (long) msg.latitude - request.posX)*( (long) msg.latitude - request.posX) +
                                ( (long) msg.longitude - request.posY)*( (long) msg.longitude - request.posY);

                                if( distance < currMinDist ){
                                    currMinDist = distance;
                                    currMinIncident = msg;
                                }
                            }
                        }
                    }
                }
            }
        }

        /* Show the nearest incident when it is close enough */
        if(currMinIncident != null && !request.summary){

            // The threshold is in squared units: at zoom 2, (15 << 2)^2 / 2 = 3600 / 2 = 1800,
            // roughly 42 units. Each zoom step doubles the radius.
            if( currMinDist < ( 15L << zoom )*( 15L << zoom )/2L ){

                /* Remove the first marker of kind 1 */
                for( int i = 0; i < layers.features.size(); i++ ){
                    // Only the first Label of kind 1 is removed before the alert is added.
                    if( layers.features.elementAt(i) instanceof Label ){
                        Label lab;
                        if( ( lab = (Label)layers.features.elementAt( i ) ).kind == 1 ){
                            layers.features.removeElementAt(i);
                            break;
                        }
                    }
                }

                /* Create notification alert */
                MessageSlot fr;
                ( fr = new MessageSlot() ).state = MessageSlot.STATE_BUSY;
                fr.retries = 1;
                fr.label = currMinIncident.getCategoryName();
                int[] pt = Projection.projectPoint(
                           new int[]{ currMinIncident.latitude, currMinIncident.longitude }, 0);
                // The alert sits at the incident's projected x, with a priority 10 below its
                // projected y.
                fr.sequence = pt[0];
                fr.priority = pt[1] - 10;
                fr.dispatcher = drawSurface;
                layers.features.addElement( fr );
            }
        }

        if (countTraffic != 0) {
            layers.hasTraffic = true;
        }

        // The completeness checks apply only when every near tile is listed. countTraffic2 counts
        // listed tiles, countTraffic those with data, and countTraffic3 those with empty data. If
        // 4 tiles are listed, 2 have data, 1 is empty and 1 returned no record, all 4 keys are
        // requested again.
        if (countTraffic2 == neededTiles.length) {

            /* Queue tiles whose data is not loaded */
            if (countTraffic2 != countTraffic
                    + countTraffic3) {

                ThreadGuard.loader.request(neededTiles, zoom,
                        1242);
            }

            // trafficEmpty is set only when every near tile has an empty record.
            if (countTraffic3 == neededTiles.length) {
                layers.trafficEmpty = true;
            }
        }
    }
}
