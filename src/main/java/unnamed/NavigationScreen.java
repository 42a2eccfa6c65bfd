/*
 * Acts as the navigation controller: it starts a route session, builds the guidance, summary,
 * traffic and incident screens on demand, and turns soft-key commands, key presses and session and
 * map-loader events into screen changes and session calls. createScreen maps a numeric screen id
 * to a screen and tags it with selectedIndex 100 plus that id, which handleExtraCommand and
 * onItemEvent later test to tell the source screen apart. The shared state is guidanceMode (1 turn
 * icons, 2 2D map, 3 3D map, 4 route summary), routeActive for the traffic map, and inMapView
 * choosing between the followed map state routeOptions and the panned copy routeOptionsCopy.
 * onSessionUpdate must run first; exitNavigation nulls the session and every cached screen and
 * reports -4 to the parent.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class NavigationScreen extends ScreenState
        implements ProgressListener, TimedTask {

    /**
     * Menu labels; the label arrays below copy these values when the instance is initialised, so
     * assigning a new string to a label field later does not change the menus.
     */
    public String turnIconsOnly = "Turn Icons Only";
    public String map2D = "2D Map";
    public String map3D = "3D Map";
    public String routeSummary = "Route Summary";
    public String mapSummary = "Map Summary";
    public String trafficSummary = "Traffic Summary";
    public String searchAlong = "Search Along";
    public String navigateWithGps = "Navigate With GPS";
    private boolean firstRunHint = true;
    private boolean zoomHintShown = false;
    /**
     * Full menu, with entries in the same order as menuCommands; the first four positions are the
     * view menu indices that setupMenu selects.
     */
    private String[] menuLabels = {turnIconsOnly, map2D, map3D, routeSummary, mapSummary, trafficSummary, searchAlong};
    /**
     * Compact menu used when hasRerouteOption is set; it begins at the route summary, so setupMenu
     * subtracts 3 from the full-menu index.
     */
    private String[] menuLabelsCompact = {routeSummary, mapSummary, navigateWithGps, trafficSummary, searchAlong};
    /**
     * Command ids parallel to menuLabels; 119 (the traffic summary) is left out of the built menu
     * when the session routeType is 7.
     */
    private int[] menuCommands = {112, 113, 114, 115, 116, 119, 117};
    /**
     * Command ids parallel to menuLabelsCompact; 118 re-reads the guidance preference instead of
     * choosing a fixed view.
     */
    private int[] menuCommandsCompact = {115, 116, 118, 119, 117};
    /**
     * Soft-key labels for the traffic map, set in the constructor; the show and hide labels share
     * command 120.
     */
    private String showTrafficLabel;
    private String hideTrafficLabel;
    private String zoomInLabel;
    private String zoomOutLabel;
    /**
     * Notice text passed with every reroute and detour request.
     */
    private static String gettingRouteText = "Getting New Route";

    // Key sequence 8-5-8 typed within three seconds unlocks the hidden key commands
    private static int[] pressSequence = {56, 53, 56};
    /**
     * Time of the first key of the sequence; later keys count only within 3000 ms of it.
     */
    private long lastKeyTime;
    /**
     * Position in pressSequence that the next key must match.
     */
    private int keySequenceIndex;
    /**
     * Set when the full sequence has been typed; the very next key is used as a hidden command and
     * clears it.
     */
    private boolean keySequenceMatched;

    /**
     * Set by item event 11 and cleared by item event 12; while set, soft keys are disabled and
     * command 38 on a guidance screen only forces the notice.
     */
    public boolean inZoomMode;
    /**
     * Cleared by item event -8; command 27 exits navigation when it is clear and only dismisses
     * results when it is set.
     */
    private boolean firstTimeFlag;
    public int audioMode;
    /**
     * elapsedSeconds plus pendingDelay is the time value handed to the guidance screens on every
     * update; pendingDelay is reset to 0 after item events 16 and 18.
     */
    public int elapsedSeconds;
    public int pendingDelay;
    /**
     * Cached screens, each built lazily by its getter: turn icons (id 1), route summary (5),
     * traffic summary (8), traffic map (6), incidents (10), and one status screen shared by the 2D
     * (3) and 3D (4) views.
     */
    private TurnIconScreen routeCalcScreen;
    private RouteSummaryScreen routeDetailScreen;
    private TrafficSummaryScreen routeListScreen;
    private MainCanvas trafficScreen;
    private IncidentScreen incidentScreen;
    private StatusScreen guidanceScreen;
    /**
     * Current view: 1 turn icons, 2 2D map, 3 3D map, 4 route summary; resumeGuidance and
     * restoreGuidanceMode choose the screen from it.
     */
    private byte guidanceMode;
    public NavigationSession session;
    /**
     * routeOptions is the map state followed while inMapView is set; routeOptionsCopy is the state
     * being panned once the user moves the map.
     */
    public NavigationState routeOptions;
    public NavigationState routeOptionsCopy;
    /**
     * The guidance map level is baseZoomLevel plus zoomOffset, kept by the zoom commands between 0
     * and 4.
     */
    public int baseZoomLevel;
    public int zoomOffset;
    /**
     * True while the traffic map (screen 6) is in use; pan, zoom and redraw commands then act on
     * zoomLevel and the cursor instead of the guidance map.
     */
    public boolean routeActive;
    public boolean trafficVisible;
    /**
     * Traffic map level, kept between the zoom floor (minZoom, or minWideZoom in a wide area) and
     * maxZoom; levels below 7 use the close layer.
     */
    public int zoomLevel;
    /**
     * Centre of the traffic map, in the same units as latitudeE5 and longitudeE5; one pan key step
     * moves it by 10 << zoomLevel.
     */
    public int cursorX;
    public int cursorY;
    /**
     * Set when event 1007 arrives on the traffic map; once set, turning traffic on no longer shows
     * the "Loading" notice.
     */
    public boolean trafficAlertShown;
    /**
     * Starts true so the first empty-area event 1008 shows its message once; event 1009 clears it
     * without a message.
     */
    private boolean noIncidentWarned;
    /**
     * Incident picked by command 6618 near the cursor, read by createScreen when it builds the
     * incident form (id 11).
     */
    public TrafficIncident pendingMapImage;
    /**
     * Appended to the route summary title each time that screen is built.
     */
    public static String routeSuffix = "";
    /**
     * True while the guidance map follows routeOptions; enterPanMode clears it and enterMapView
     * sets it again.
     */
    public boolean inMapView;
    /**
     * Set when the route was started from an explicit origin; it selects the compact menus and
     * detour requests instead of rerouting.
     */
    public boolean hasRerouteOption;
    /**
     * Refreshed on every command handled by handleExtraCommand.
     */
    public long lastActivityTime;
    private Timer refreshTimer;
    private BacklightTimerTask refreshTask;
    /**
     * Polling timer and its task, replaced or cancelled together by schedulePolling.
     */
    private Timer pollTimer;
    private TimerTask pollTask;

    public NavigationScreen(ScreenState parent) {
        super(parent);
        this.firstTimeFlag = true;
        this.pendingDelay = 0;
        this.routeOptions = new NavigationState();
        this.routeOptionsCopy = new NavigationState();
        this.baseZoomLevel = 0;
        this.zoomOffset = 0;
        this.routeActive = false;
        this.trafficVisible = false;
        this.zoomLevel = ColorStore.minZoom;
        this.trafficAlertShown = false;
        // The message for event 1008 is shown only while this flag is true, so starting with true
        // lets it appear once.
        this.noIncidentWarned = true;
        this.inMapView = true;
        this.hasRerouteOption = false;
        this.lastActivityTime = System.currentTimeMillis();
        this.refreshTimer = null;
        this.refreshTask = null;
        this.pollTimer = null;
        this.pollTask = null;
        this.showTrafficLabel = "Show Traffic";
        this.hideTrafficLabel = "Hide Traffic";
        this.zoomInLabel = "Zoom In";
        this.zoomOutLabel = "Zoom Out";
        // guidanceMode holds 1 while NavigationSession is built with a reference to this screen,
        // and only then takes the value from the preference.
        this.guidanceMode = (byte) 1;
        this.session = new NavigationSession(this);
        this.guidanceMode = detectGuidanceMode();
        ThreadGuard.init();
    }

    /**
     * A non-null origin (a route not from the GPS position) turns on the compact reroute menus.
     */
    public final void onSessionUpdate(Location destination, Location origin, int routeStyle) {
        if (origin != null) {
            this.hasRerouteOption = true;
        } else {
            this.hasRerouteOption = false;
        }
        // The parent is told with -5 before the map layers are cleared, and the map listener is
        // bound before session.start so that loader events from the new route reach onItemEvent.
        this.parent.onChildEvent(this, -5);
        MapCanvas.getInstance().clearLayers();
        bindSessionListener();
        this.session.start(destination, origin, routeStyle);
        // Keeps the backlight on for the whole guidance session.
        setBusy(true);
    }

    /**
     * Snapshots the followed map state into the pan state when panning begins; the centre is set
     * to the current position, so the first pan step moves away from where the map already was,
     * and dirty is cleared.
     */
    private void copyOptionsToCopy() {
        this.routeOptionsCopy.sizeSet = true;
        this.routeOptionsCopy.width = this.routeOptions.width;
        this.routeOptionsCopy.height = this.routeOptions.height;
        this.routeOptionsCopy.centerSet = true;
        this.routeOptionsCopy.centerX = this.routeOptions.posX;
        this.routeOptionsCopy.centerY = this.routeOptions.posY;
        this.routeOptionsCopy.trackStreet = this.routeOptions.trackStreet;
        this.routeOptionsCopy.level = this.routeOptions.level;
        this.routeOptionsCopy.renderMode = this.routeOptions.renderMode;
        this.routeOptionsCopy.posX = this.routeOptions.posX;
        this.routeOptionsCopy.posY = this.routeOptions.posY;
        this.routeOptionsCopy.targetX = this.routeOptions.targetX;
        this.routeOptionsCopy.targetY = this.routeOptions.targetY;
        this.routeOptionsCopy.route = this.routeOptions.route;
        this.routeOptionsCopy.heading = this.routeOptions.heading;
        this.routeOptionsCopy.scale = this.routeOptions.scale;
        this.routeOptionsCopy.options = this.routeOptions.options;
        this.routeOptionsCopy.mapLayer = this.routeOptions.mapLayer;
        this.routeOptionsCopy.overlays = this.routeOptions.overlays;
        this.routeOptionsCopy.labels = this.routeOptions.labels;
        this.routeOptionsCopy.style = this.routeOptions.style;
        this.routeOptionsCopy.dirty = false;
    }

    /**
     * Returns true only when the display is not busy and the current screen is the status (2D/3D)
     * or turn-icon screen.
     */
    public static boolean isGuidanceScreen() {
        if (DisplayManager.isBusy()) {
            return false;
        }
        GameScreen gf1;
        if (!((gf1 = (GameScreen) DisplayManager.current()) instanceof StatusScreen) && !(gf1 instanceof TurnIconScreen)) {
            return false;
        }
        return true;
    }

    public static boolean isRerouteScreen() {
        if (DisplayManager.isBusy()) {
            return false;
        }
        GameScreen gf1;
        if ((gf1 = (GameScreen) DisplayManager.current()).selectedIndex == 107) {
            return true;
        }
        return false;
    }

    /**
     * Releases the current screen when it is a guidance view, the route summary (105), the traffic
     * map (106) or the traffic summary (108); other screens are left alone.
     */
    public final void refreshCurrentScreen() {
        GameScreen gf1 = (GameScreen) DisplayManager.current();
        if (isGuidanceScreen() || gf1.selectedIndex == 105 || gf1.selectedIndex == 106 || gf1.selectedIndex == 108) {
            gf1.release();
        }
    }

    public final void showDefaultMessage() {
        showNotice(false, null, null);
    }

    public final void showNoticeMessage(String s) {
        showNotice(false, s, null);
    }

    private void showMessageFlag(boolean flag) {
        showNotice(flag, null, null);
    }

    /**
     * A busy display suppresses the notice unless flag forces it; showMessageFlag(true) is the
     * forcing path used by command 38 in zoom mode.
     */
    private static void showNotice(boolean flag, String message, Image iconImage) {
        if (DisplayManager.isBusy() && !flag) {
            return;
        }
        ScreenState.showLoading(1, message, iconImage);
    }

    private static void showNoticeWithAction(boolean flag, String message, Image iconImage, String iconText, int actionType, int labelId, int extraId) {
        if (DisplayManager.isBusy() && !flag) {
            return;
        }
        ScreenState.showProgressWithAction(1, message, iconImage, iconText, actionType, labelId, extraId);
    }

    /**
     * Rule value 4 above 0 picks the "Loading" notice with the loading icon, otherwise "Checking
     * Traffic" with no icon; a non-null action label s forces the notice even when busy. Example:
     * rule value 0, s null and a busy display show nothing.
     */
    private void showLoadingOrTraffic(String s, int i, int i1, int i2) {
        boolean flag = true;
        int i3 = UserStore.getRuleValue((byte) 4);
        boolean flag1;
        if (s != null) {
            flag1 = true;
        } else {
            flag1 = false;
        }
        if (i3 <= 0) {
            flag = false;
        }
        if (flag) {
            showNoticeWithAction(flag1, "Loading", ImageLoader.loadImage(UiHelper.config.loadingIcon), s, i, i1, i2);
            return;
        } else {
            showNoticeWithAction(flag1, "Checking Traffic", null, s, i, i1, i2);
            return;
        }
    }

    /**
     * When another listener owns the current screen, a destination notice is shown with the
     * described destination (each '@' turned into ','); otherwise the unforced loading or traffic
     * notice is shown with no action (-1 ids).
     */
    public final void showGoingTo(String s) {
        Displayable base;
        if ((base = DisplayManager.current()) instanceof GameScreen && ((GameScreen) base).listener != this) {
            ScreenState.showDestinationProgress(1, s, "Going To", AppInfo.describeLocation(this.session.destination).replace('@', ','), "Edit Route", 233, 67, 66);
            return;
        } else {
            showLoadingOrTraffic(null, -1, -1, -1);
            return;
        }
    }

    /**
     * Does nothing when no displayable is current.
     */
    public static void updateCurrentScreen(int commandId) {
        GameScreen gf1;
        if ((gf1 = (GameScreen) ScreenState.currentDisplayable()) != null) {
            gf1.update(commandId);
        }
    }

    public static void refreshCurrentScreenState() {
        GameScreen gf1;
        if ((gf1 = (GameScreen) ScreenState.currentDisplayable()) != null) {
            gf1.dismissAlert();
        }
    }

    /**
     * Builds or reuses the screen for id i and tags it with selectedIndex 100 plus i; ids 3 and 4
     * return the same status screen, told apart only by selectedIndex and the selected menu entry.
     * An id with no case returns null.
     */
    public final Displayable createScreen(int i) {
        StatusScreen statusScreen = null;
        GameScreen gf1 = null;
        switch (i) {
            case 1:
                gf1 = getRouteCalcScreen();
                setupMenu(gf1, 0);
                gf1.softKeyBar.setActive(true);
                gf1.keyHandler = this;
                gf1.selectedIndex = 101;
                break;
            case 3:
                gf1 = statusScreen = getGuidanceScreen();
                statusScreen.addListCommands();
                gf1.selectedIndex = 103;
                gf1.keyHandler = this;
                setupMenu(gf1, 1);
                gf1.softKeyBar.setActive(true);
                break;
            // Segment detail for the row selected in the traffic summary; left command 2 goes back
            // and right command 41 opens the reroute choices.
            case 9:
                {
                    this.routeListScreen = getRouteListScreen();
                    int row = this.routeListScreen.selectedRow;
                    Vector vector = (Vector) this.session.get(NavigationSession.KEY_SEGMENTS);
                    // A row outside the segment list, or a missing list, skips the block and falls
                    // into case 4.
                    if (row >= 0 && vector != null && row < vector.size()) {
                        SegmentScreen segmentScreen;
                        (segmentScreen = new SegmentScreen()).avoidable = true;
                        ((GameScreen) segmentScreen).listener = this;
                        ((GameScreen) segmentScreen).setLeftCommand(2);
                        ((GameScreen) segmentScreen).setRightCommand(41);
                        segmentScreen.setSegment((ModuleInfo) vector.elementAt(row));
                        ((GameScreen) segmentScreen).selectedIndex = 109;
                        AppInfo.showTip(3, "Click Avoid to find a new route that avoids this segment.", segmentScreen);
                        gf1 = segmentScreen;
                        break;
                    }
                }
                // without a valid segment this falls through to the 3D map screen
            case 4:
                gf1 = statusScreen = getGuidanceScreen();
                statusScreen.addListCommands();
                gf1.selectedIndex = 104;
                gf1.keyHandler = this;
                setupMenu(gf1, 2);
                gf1.softKeyBar.setActive(true);
                break;
            case 5:
                // The loading notice is hidden first because the route summary is opened once its
                // data has arrived.
                ScreenState.hideLoading();
                gf1 = getRouteDetailScreen();
                setupMenu(gf1, 3);
                gf1.softKeyBar.setActive(true);
                gf1.selectedIndex = 105;
                AppInfo.showTip(8, "Press TALK key to hear directions for selected turn.", gf1);
                break;
            // Traffic map: the submenu holds zoom in (150), zoom out (151) and the traffic toggle
            // (120); an item at a zoom limit is disabled here, whereas buildTrafficMenu leaves it
            // out.
            case 6:
                MainCanvas canvas;
                gf1 = canvas = getTrafficScreen();
                canvas.addListCommands();
                gf1.softKeyBar.clearSubmenu();
                gf1.setLeftCommand(2);
                gf1.softKeyBar.open(this.zoomInLabel, 150);
                gf1.softKeyBar.open(this.zoomOutLabel, 151);
                if (!this.trafficVisible) {
                    gf1.softKeyBar.open(this.showTrafficLabel, 120);
                } else {
                    gf1.softKeyBar.open(this.hideTrafficLabel, 120);
                }
                gf1.setRightCommand(44);
                gf1.softKeyBar.size = 44;
                if (this.zoomLevel == 0) {
                    gf1.softKeyBar.submenu.setItemEnabled(0, false);
                }
                if (this.zoomLevel == ColorStore.maxZoom) {
                    gf1.softKeyBar.submenu.setItemEnabled(1, false);
                }
                gf1.softKeyBar.setActive(true);
                gf1.selectedIndex = 106;
                gf1.softKeyBar.upIndex = 2;
                gf1.softKeyBar.downIndex = 44;
                AppInfo.showTip(4, "View traffic by clicking Options > Show Traffic.", gf1);
                break;
            // Lists the places found for the user from KEY_FOUND_ON; right command 4 submits the
            // focused entry and left command 26 asks to exit. The vector must be present for the
            // loop to run.
            case 7:
                AlertForm alertForm;
                gf1 = alertForm = new AlertForm();
                gf1.selectedIndex = 107;
                alertForm.setTitle("I found you on");
                gf1.listener = this;
                Vector vector = (Vector) this.session.get(NavigationSession.KEY_FOUND_ON);
                for (int i1 = 0; i1 < vector.size(); i1++) {
                    alertForm.addText(null, (String) vector.elementAt(i1));
                }
                gf1.setRightCommand(4);
                gf1.setLeftCommand(26);
                break;
            // Traffic summary: left command 2 goes back and right command 41 opens the reroute
            // choices.
            case 8:
                (gf1 = getRouteListScreen()).setLeftCommand(2);
                gf1.setRightCommand(41);
                gf1.selectedIndex = 108;
                gf1.keyHandler = this;
                AppInfo.showTip(9, "Press TALK key to hear incidents for selected segment.", gf1);
                break;
            case 10:
                (gf1 = getIncidentScreen()).setLeftCommand(43);
                gf1.setRightCommand(42);
                gf1.selectedIndex = 110;
                break;
            case 11:
                (gf1 = AppInfo.createIncidentForm(this.pendingMapImage)).selectedIndex = 111;
                gf1.listener = this;
                break;
            default:
                break;
        }
        if (gf1 != null && gf1 instanceof GameScreen) {
            gf1.keyHandler = this;
        }
        return gf1;
    }

    /**
     * Selects menu entry i (0 turn icons, 1 2D, 2 3D, 3 route summary). The compact menu starts at
     * the route summary, so i is shifted by 3: the summary with i 3 selects compact entry 0. An
     * existing submenu is only reselected, not rebuilt.
     */
    private void setupMenu(GameScreen gf1, int i) {
        int j = 0;
        if (this.hasRerouteOption) {
            j = i - 3;
        } else {
            j = i;
        }
        if (gf1.softKeyBar.submenu != null) {
            gf1.softKeyBar.submenu.setSelected(j);
            gf1.softKeyBar.submenu.setFocusIndex(j);
            return;
        }
        gf1.softKeyBar.clearSubmenu();
        gf1.setLeftCommand(26);
        if (this.hasRerouteOption) {
            for (int l = 0; l < this.menuLabelsCompact.length; l++) {
                int command = this.menuCommandsCompact[l];
                // Skips the traffic summary item (command 119) when the route type is 7.
                if (this.session.routeType != 7 || command != 119) {
                    gf1.softKeyBar.open(this.menuLabelsCompact[l], this.menuCommandsCompact[l]);
                }
            }
        } else {
            for (int k = 0; k < 7; k++) {
                int i1 = this.menuCommands[k];
                if (this.session.routeType != 7 || i1 != 119) {
                    gf1.softKeyBar.open(this.menuLabels[k], this.menuCommands[k]);
                }
            }
        }
        gf1.softKeyBar.submenu.setSelected(j);
        gf1.softKeyBar.submenu.setFocusIndex(j);
        // Right soft key 9 opens the menu; left command 26 asks whether to exit navigation.
        gf1.setRightCommand(9);
        gf1.softKeyBar.upIndex = 26;
        gf1.softKeyBar.downIndex = 9;
    }

    /**
     * -4 tears the session down and passes the event up; -2 resumes guidance on the map unless in
     * compact mode, then clears the display. Other codes are ignored.
     */
    public final void onChildEvent(ScreenState screenState, int i) {
        switch (i) {
            default:
                break;
            case -4:
                exitNavigation();
                this.parent.onChildEvent(this, i);
                break;
            case -2:
                // Pending alarms such as the six-second auto-select are dropped before guidance
                // resumes.
                AlarmScheduler.getInstance().clearTasks();
                if (!this.hasRerouteOption) {
                    this.session.guidanceActive = true;
                    enterMapView();
                    this.session.resume();
                    setBusy(true);
                    bindSessionListener();
                    // The list commands are added again only when the status screen is not already
                    // the map root surface.
                    if (guidanceScreen != null && MapCanvas.getInstance().getRootSurface() != guidanceScreen) {
                        guidanceScreen.addListCommands();
                        this.session.getRouteModel().session = this.session;
                    }
                    if (this.session.navigator != null && !this.session.navigator.running) {
                        this.session.navigator.running = true;
                    }
                }
                try {
                    // Any failure while clearing the display is ignored so the event still
                    // completes.
                    DisplayManager.clear();
                } catch (Throwable throwable) {
                }
                break;
        }
    }

    /**
     * Rebuilds the traffic map submenu from current state: zoom in is left out at the floor
     * (minZoom, or minWideZoom in a wide area), zoom out at maxZoom, and the toggle label follows
     * trafficVisible; notifyChanged makes the bar redraw.
     */
    private void buildTrafficMenu() {
        GameScreen gf1;
        (gf1 = getTrafficScreen()).softKeyBar.clearSubmenu();
        if ((this.session.wideArea || this.zoomLevel != ColorStore.minZoom) && (!this.session.wideArea || this.zoomLevel != ColorStore.minWideZoom)) {
            gf1.softKeyBar.open(this.zoomInLabel, 150);
        }
        if (this.zoomLevel != ColorStore.maxZoom) {
            gf1.softKeyBar.open(this.zoomOutLabel, 151);
        }
        if (this.trafficVisible) {
            gf1.softKeyBar.open(this.hideTrafficLabel, 120);
        } else {
            gf1.softKeyBar.open(this.showTrafficLabel, 120);
        }
        gf1.softKeyBar.upIndex = 2;
        gf1.softKeyBar.downIndex = 44;
        gf1.softKeyBar.notifyChanged();
    }

    /**
     * Pauses guidance, releases the backlight and detaches the map listener before a search along
     * the route; the request carries the input mode, the current route id when routeIndex is in
     * range, and the navigator position or, when there is none, the session origin.
     */
    private void startSearch(int inputMode) {
        this.session.guidanceActive = false;
        setBusy(false);
        unbindSessionListener();
        RouteScreen request = new RouteScreen(this, 7);
        if (this.session != null && this.session.routes != null && this.session.routes.length > 0 && this.session.routeIndex >= 0 && this.session.routeIndex < this.session.routes.length) {
            request.airportSearch.put(RouteScreen.routeIdKey, new Integer(this.session.routes[this.session.routeIndex].getId()));
        }
        request.airportSearch.put(RouteScreen.searchModeKey, new Integer(inputMode));
        Coords position;
        if ((position = getRoutePosition()) == null) {
            request.airportSearch.put(SearchController.locationKey, this.session.origin);
        } else {
            request.airportSearch.put(SearchController.positionKey, position);
        }
        request.startScreen();
    }

    /**
     * Handles every command from the screens built here; screenId, the 100-based tag from
     * createScreen, tells which screen sent it.
     */
    public final void handleExtraCommand(GameScreen screen, int command) {
        int screenId = screen.selectedIndex;
        this.lastActivityTime = System.currentTimeMillis();
        // Command -132 stops any pending session request and then goes on through the normal
        // handling.
        if (command == -132 && this.session != null) {
            this.session.stopRequest();
        }
        // Command 38 is handled on its own and always returns here: on the turn-icon, 2D or 3D
        // screen it resumes guidance, and on the summary, traffic map or traffic summary while in
        // zoom mode it disables the soft keys.
        if (command == 38) {
            if (screenId != 104 && screenId != 103 && screenId != 101) {
                if ((screen.selectedIndex == 105 || screen.selectedIndex == 106 || screen.selectedIndex == 108) && this.inZoomMode && screen.softKeyBar != null) {
                    screen.softKeyBar.setEnabled(false);
                    screen.setRightCommand(-1);
                }
            } else {
                if (this.inZoomMode) {
                    showMessageFlag(true);
                    return;
                }
                if (!this.session.guidanceActive) {
                    this.session.guidanceActive = true;
                    setBusy(true);
                    // The turn-icon screen does not use the map, so only the map screens clear
                    // layers, return to the followed view, resume the session and rebind the
                    // listener.
                    if (screenId != 101) {
                        MapCanvas.getInstance().clearLayers();
                        enterMapView();
                        this.session.resume();
                        bindSessionListener();
                        if (MapCanvas.getInstance().getRootSurface() != this.guidanceScreen) {
                            this.guidanceScreen.addListCommands();
                            this.session.getRouteModel().session = this.session;
                        }
                    }
                    if (this.session.navigator != null && !this.session.navigator.running) {
                        this.session.navigator.running = true;
                        return;
                    }
                }
            }
            return;
        }
        // Every other command drops cached incident data, so getIncidentScreen keeps its previous
        // screen until new data arrives.
        if (this.session.get(NavigationSession.KEY_INCIDENT_DATA) != null) {
            this.session.remove(NavigationSession.KEY_INCIDENT_DATA);
        }
        // On the incident screen, 42 or 4 stops guidance, clears the route, unlocks input and
        // navigates again; 43 dismisses the results and goes back.
        if (screen.selectedIndex == 110) {
            if (command != 42 && command != 4) {
                if (command == 43) {
                    this.session.dismissResults();
                    goBack();
                    ScreenState.flushDisplay();
                }
            } else {
                stopGuidance();
                this.session.clearRoute();
                Displayable displayable;
                if ((displayable = DisplayManager.current()) instanceof GameScreen) {
                    ((GameScreen) displayable).inputLocked = false;
                }
                this.session.navigate(1);
            }
        }
        // The labeled switch lets the nested screen switches leave the whole dispatch with break
        // dispatch.
        dispatch: switch (command) {
            // Speak It (-1478) and Type It (-1477) come from the search input popup that command
            // 117 opens.
            case -1478:
                if (screen.hintBubble != null && screen.hintBubble.visible) {
                    screen.hintBubble.hide();
                }
                startSearch(1);
                return;
            case -1477:
                if (screen.hintBubble != null && screen.hintBubble.visible) {
                    screen.hintBubble.hide();
                }
                startSearch(0);
                return;
            // TALK replays audio: the route summary plays its selected row, the traffic summary
            // (108) and segment detail (109) play the traffic summary row, other screens replay
            // the current instruction.
            case -116:
                if (screenId == 105) {
                    this.session.playSegment(screenId, this.routeDetailScreen.selectedRow);
                    return;
                }
                if (screenId != 108 && screenId != 109) {
                    this.session.playCurrent();
                    return;
                }
                this.session.playSegment(screenId, this.routeListScreen.selectedRow);
                return;
            // Guidance is reactivated only when the session state is 1, 2 or 3.
            case -114:
            case -107:
                if (this.session.state != 1 && this.session.state != 2 && this.session.state != 3) {
                    break;
                }
                this.session.guidanceActive = true;
                return;
            // Confirmation chosen in the exit overlay opened by command 26.
            case -112:
                exitNavigation();
                return;
            case -109:
                AlarmScheduler.getInstance().cancel(this);
                return;
            case -106:
                this.session.retry();
                return;
            // Back: map screens return to the followed view; the traffic map turns traffic off and
            // restores the previous view unless in compact mode; the found-on list reports -2 to
            // the parent; segment detail and the incident form are popped.
            case 2:
                switch (screenId) {
                    case 103:
                    case 104:
                        enterMapView();
                        break dispatch;
                    case 106:
                        this.routeActive = false;
                        this.session.hideTraffic();
                        this.trafficVisible = false;
                        popScreen();
                        if (!this.hasRerouteOption) {
                            restoreGuidanceMode();
                        }
                        break;
                    case 107:
                        this.parent.onChildEvent(this, -2);
                        break dispatch;
                    case 108:
                        popScreen();
                        if (!this.hasRerouteOption) {
                            restoreGuidanceMode();
                            break dispatch;
                        }
                        break;
                    case 109:
                    case 111:
                        popScreen();
                        ScreenState.flushDisplay();
                        break dispatch;
                    default:
                        break;
                }
                return;
            // Leaving a traffic map that shows traffic first turns traffic off and redraws it; a
            // finished session then exits, otherwise the session navigates back and the newly
            // shown screen is inspected.
            case 3:
                {
                    if (this.routeActive && this.trafficVisible) {
                        this.trafficVisible = false;
                        ThreadGuard.init();
                        buildTrafficMenu();
                        refreshMapWithFlag(this.trafficVisible);
                    }
                    if (this.session.finished) {
                        exitNavigation();
                        return;
                    }
                    this.session.navigateBack();
                    Displayable displayable;
                    if ((displayable = DisplayManager.current()) instanceof GameScreen) {
                        int currentId;
                        // Integer.MIN_VALUE as the new screen's tag marks a cancelled session,
                        // which is reported to the parent with -3.
                        if ((currentId = ((GameScreen) displayable).selectedIndex) == Integer.MIN_VALUE) {
                            this.session.cancelled = true;
                            this.parent.onChildEvent(this, -3);
                            break;
                        }
                        if ((currentId == 103 || currentId == 104 || currentId == 101) && !this.hasRerouteOption) {
                            this.session.guidanceActive = true;
                            break;
                        }
                        if (currentId == 108) {
                            this.session.dismissResults();
                        }
                    }
                    return;
                }
            // Select: plays the selected turn on the route summary, submits the focused place on
            // the found-on list, or opens segment detail from the traffic summary.
            case 4:
                switch (screenId) {
                    case 105:
                        if (screen instanceof RouteSummaryScreen) {
                            ((RouteSummaryScreen) screen).playSelected();
                        }
                        break;
                    case 107:
                        {
                            // The six-second auto-select alarm is cancelled so the selection is
                            // not submitted twice.
                            AlarmScheduler.getInstance().cancel(this);
                            AlertForm alertForm;
                            int selected = (alertForm = (AlertForm) screen).focusedIndex();
                            this.session.put(NavigationSession.KEY_SELECTED_INDEX, new Integer(selected));
                            this.session.submitSelection();
                            break dispatch;
                        }
                    case 108:
                        openTrafficDetails();
                        break dispatch;
                    default:
                        break;
                }
                return;
            case 13:
                enterMapView();
                return;
            case 26:
                ScreenState.showOverlay("Exit navigation session?", new int[]{18, 19}, new int[]{-112, -114}, false);
                return;
            case 27:
                if (!this.firstTimeFlag) {
                    this.firstTimeFlag = true;
                    exitNavigation();
                    return;
                }
                this.session.dismissResults();
                return;
            case 36:
                if (screen.hintBubble != null && screen.hintBubble.visible) {
                    screen.hintBubble.hide();
                    return;
                }
                break;
            // Rows after the current segment offer both Avoid Selected (121) and Minimize All
            // Delay (122); other rows offer only 122. Example: current segment 2 with row 4
            // selected gives both, with row 2 only one.
            case 41:
                {
                    screen.hintBubble = new PopupPanel("How to reroute?");
                    String[] labels;
                    int[] commands;
                    if (this.routeListScreen.selectedRow > this.session.currentSegment()) {
                        labels = new String[]{"Avoid Selected", "Minimize All Delay"};
                        commands = new int[]{121, 122};
                    } else {
                        labels = new String[]{"Minimize All Delay"};
                        commands = new int[]{122};
                    }
                    screen.hintBubble.setItems(labels, commands);
                    screen.hintBubble.host = screen;
                    screen.hintBubble.show();
                    return;
                }
            // Menu commands 112 to 116 and 119 do nothing when the target screen is already shown;
            // the backlight stays on for guidance views and is released for summary views.
            case 112:
                if (screenId != 101) {
                    startTypedSearch();
                }
                setBusy(true);
                return;
            case 113:
                if (screenId != 103) {
                    showMapMode(false);
                }
                setBusy(true);
                return;
            case 114:
                if (screenId != 104) {
                    showMapMode(true);
                }
                setBusy(true);
                return;
            case 115:
                if (screenId != 105) {
                    showRouteUnavailable();
                }
                setBusy(false);
                return;
            case 116:
                if (screenId != 106) {
                    switchToMapView();
                }
                setBusy(false);
                return;
            // Preference 12 picks the search input: 0 asks with a popup, 2 starts search with mode
            // -1, 1 starts spoken search; any other value starts nothing.
            case 117:
                {
                    int inputMode;
                    if ((inputMode = PrefFlags.values[12]) == 0) {
                        Displayable displayable;
                        if ((displayable = DisplayManager.current()) instanceof GameScreen) {
                            GameScreen current;
                            (current = (GameScreen) displayable).hintBubble = new PopupPanel("Search Input");
                            String[] labels = {"Type It", "Speak It"};
                            int[] commands = {-1477, -1478};
                            current.hintBubble.setLeftCommandId(-1);
                            current.hintBubble.setRightCommandId(36);
                            current.hintBubble.setItems(labels, commands);
                            current.hintBubble.host = current;
                            current.hintBubble.show();
                        }
                        return;
                    }
                    if (inputMode == 2) {
                        startSearch(-1);
                        return;
                    }
                    if (inputMode == 1) {
                        startSearch(1);
                        return;
                    }
                    break;
                }
            // Navigate With GPS re-reads the guidance preference and shows that view.
            case 118:
                this.guidanceMode = detectGuidanceMode();
                restoreGuidanceMode();
                return;
            case 119:
                if (screenId != 108) {
                    restartRouteCalc();
                }
                setBusy(false);
                return;
            // Toggles traffic, rebuilds the menu and redraws; when traffic is turned on over an
            // active traffic map and neither a tip nor the traffic alert has been shown, the
            // "Loading" destination notice appears.
            case 120:
                this.trafficVisible = !this.trafficVisible;
                buildTrafficMenu();
                refreshMapWithFlag(this.trafficVisible);
                if (this.routeActive && this.trafficVisible) {
                    if (!AppInfo.showTip(5, null, getTrafficScreen()) && !this.trafficAlertShown) {
                        showGoingTo("Loading");
                    }
                    return;
                }
                break;
            // Reroutes around the selected segment: compact mode asks for a detour, full mode for
            // a reroute; a row out of range does nothing.
            case 121:
                {
                    int row = this.routeListScreen.selectedRow;
                    Vector vector = (Vector) this.session.get(NavigationSession.KEY_SEGMENTS);
                    if (row >= 0 && vector != null && row < vector.size()) {
                        ModuleInfo moduleInfo = (ModuleInfo) vector.elementAt(row);
                        if (this.hasRerouteOption) {
                            this.session.requestDetour(moduleInfo, gettingRouteText);
                            break;
                        }
                        this.session.requestReroute(true, moduleInfo, gettingRouteText);
                        return;
                    }
                    break;
                }
            case 122:
                if (this.hasRerouteOption) {
                    this.session.requestDetour(null, gettingRouteText);
                    return;
                }
                this.session.requestReroute(true, null, gettingRouteText);
                return;
            case 123:
                this.session.requestReroute(true, null, gettingRouteText);
                break;
            // The menu zoom commands show the key tip until it has been shown once, then fall
            // through to the zoom key handling.
            case 150:
                if (!this.zoomHintShown) {
                    this.zoomHintShown = AppInfo.showTip(10, "Press '*' to zoom in and '#' to zoom out.", screen);
                }
                // falls through to the zoom-in key
            case 5601:
                // On the traffic map zoomLevel drops by one down to the floor; on the guidance map
                // zoomOffset drops while base plus offset is above 0. Example: base 2, offset 0
                // gives offset -1 and the scale for level 1, written to whichever state is on
                // screen.
                if (this.routeActive) {
                    if (!this.session.wideArea && this.zoomLevel > ColorStore.minZoom || this.session.wideArea && this.zoomLevel > ColorStore.minWideZoom) {
                        this.zoomLevel--;
                        buildTrafficMenu();
                        refreshMapWithFlag(this.trafficVisible);
                        return;
                    }
                } else if (this.zoomOffset + this.baseZoomLevel > 0) {
                    this.zoomOffset--;
                    NavigationState state;
                    (state = this.inMapView ? this.routeOptions : this.routeOptionsCopy).scale = ColorStore.scaleFor(this.baseZoomLevel + this.zoomOffset);
                    // Only the 2D view also stores the level in the map state.
                    if (this.guidanceMode == 2) {
                        state.level = this.baseZoomLevel + this.zoomOffset;
                    }
                    refreshMap();
                    return;
                }
                break;
            case 151:
                if (!this.zoomHintShown) {
                    this.zoomHintShown = AppInfo.showTip(10, "Press '*' to zoom in and '#' to zoom out.", screen);
                }
                // falls through to the zoom-out key
            case 5602:
                // Zooming out stops at maxZoom on the traffic map and at level 4 on the guidance
                // map.
                if (this.routeActive) {
                    if (this.zoomLevel < ColorStore.maxZoom) {
                        this.zoomLevel++;
                        buildTrafficMenu();
                        refreshMapWithFlag(this.trafficVisible);
                        return;
                    }
                    break;
                }
                if (this.zoomOffset + this.baseZoomLevel < 4) {
                    this.zoomOffset++;
                    NavigationState state;
                    (state = this.inMapView ? this.routeOptions : this.routeOptionsCopy).scale = ColorStore.scaleFor(this.baseZoomLevel + this.zoomOffset);
                    if (this.guidanceMode == 2) {
                        state.level = this.baseZoomLevel + this.zoomOffset;
                    }
                    refreshMap();
                    return;
                }
                break;
            case 5603:
                return;
            // Pan keys: on the traffic map the cursor moves 10 << zoomLevel (zoom 3 moves 80
            // units). On the guidance map the step is 10 << (base plus offset), as + binds tighter
            // than <<, so base 1 and offset 1 give 40, rotated by the heading; 5611 and 5612 move
            // along one axis, 5613 and 5614 across it.
            case 5611:
                {
                    if (this.routeActive) {
                        this.cursorX += 10 << this.zoomLevel;
                        refreshMapWithFlag(this.trafficVisible);
                        return;
                    }
                    // Panning switches to the copied state first, so the followed state is left
                    // untouched.
                    enterPanMode();
                    int heading = this.routeOptionsCopy.heading;
                    NavigationState copy = this.routeOptionsCopy;
                    copy.centerY = (int) (copy.centerY + Geometry.sinScaled(10L << this.baseZoomLevel + this.zoomOffset, heading));
                    copy = this.routeOptionsCopy;
                    copy.centerX = (int) (copy.centerX + Geometry.cosScaled(10L << this.baseZoomLevel + this.zoomOffset, heading));
                    refreshMap();
                    return;
                }
            case 5612:
                {
                    if (this.routeActive) {
                        this.cursorX -= 10 << this.zoomLevel;
                        refreshMapWithFlag(this.trafficVisible);
                        return;
                    }
                    enterPanMode();
                    int heading = this.routeOptionsCopy.heading;
                    NavigationState copy = this.routeOptionsCopy;
                    copy.centerY = (int) (copy.centerY - Geometry.sinScaled(10L << this.baseZoomLevel + this.zoomOffset, heading));
                    copy = this.routeOptionsCopy;
                    copy.centerX = (int) (copy.centerX - Geometry.cosScaled(10L << this.baseZoomLevel + this.zoomOffset, heading));
                    refreshMap();
                    return;
                }
            case 5613:
                {
                    if (this.routeActive) {
                        this.cursorY -= 10 << this.zoomLevel;
                        refreshMapWithFlag(this.trafficVisible);
                        return;
                    }
                    enterPanMode();
                    int heading = this.routeOptionsCopy.heading;
                    NavigationState copy = this.routeOptionsCopy;
                    copy.centerY = (int) (copy.centerY - Geometry.cosScaled(10L << this.baseZoomLevel + this.zoomOffset, heading));
                    copy = this.routeOptionsCopy;
                    copy.centerX = (int) (copy.centerX + Geometry.sinScaled(10L << this.baseZoomLevel + this.zoomOffset, heading));
                    refreshMap();
                    return;
                }
            case 5614:
                {
                    if (this.routeActive) {
                        this.cursorY += 10 << this.zoomLevel;
                        refreshMapWithFlag(this.trafficVisible);
                        return;
                    }
                    enterPanMode();
                    int heading = this.routeOptionsCopy.heading;
                    NavigationState copy = this.routeOptionsCopy;
                    copy.centerY = (int) (copy.centerY + Geometry.cosScaled(10L << this.baseZoomLevel + this.zoomOffset, heading));
                    copy = this.routeOptionsCopy;
                    copy.centerX = (int) (copy.centerX - Geometry.sinScaled(10L << this.baseZoomLevel + this.zoomOffset, heading));
                    refreshMap();
                    return;
                }
            // With traffic shown on the traffic map, opens the incident form for the incident
            // nearest the cursor at the current zoom; nothing happens when none is found.
            case 6618:
                if (this.routeActive && this.trafficVisible) {
                    TrafficIncident incident;
                    if ((incident = AppInfo.findNearestPoint(this.cursorX, this.cursorY, this.zoomLevel)) != null) {
                        this.pendingMapImage = incident;
                        openScreen(11);
                    }
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Map loader events: 1002 re-requests the panned map, and 1004 does so when neither the
     * followed view nor the traffic map is shown; 1005 and 1007 redraw an active traffic map; 1008
     * shows the empty-area message once; 1009 only clears that warning.
     */
    private void onMapEvent(int event) {
        switch (event) {
            case 1000:
                return;
            case 1001:
                if (!this.inMapView) {
                    return;
                }
                break;
            case 1002:
                if (this.inMapView) {
                    return;
                }
                // Failures in the map request are swallowed; the next event or command requests
                // again.
                try {
                    NavMapLoader.getInstance().requestMap(this.routeOptionsCopy);
                    return;
                } catch (Exception e1) {
                    return;
                }
            case 1003:
                return;
            case 1004:
                if (!this.inMapView && !this.routeActive) {
                    try {
                        NavMapLoader.getInstance().requestMap(this.routeOptionsCopy);
                        return;
                    } catch (Exception e1) {
                        return;
                    }
                }
                break;
            case 1005:
            case 1007:
                if (this.routeActive && event == 1007) {
                    ScreenState.hideLoading();
                    this.trafficAlertShown = true;
                }
                if (this.routeActive) {
                    refreshMapWithFlag(this.trafficVisible);
                    return;
                }
                break;
            case 1006:
                return;
            case 1008:
                if (this.routeActive && this.trafficVisible && this.noIncidentWarned) {
                    ScreenState.showMessage("No traffic incident in this area. Try zooming out by pressing '#'.");
                    this.noIncidentWarned = false;
                    return;
                }
                break;
            case 1009:
                if (this.noIncidentWarned) {
                    this.noIncidentWarned = false;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Events from a RouteListener are map events; all others are session events selecting the next
     * screen or message.
     */
    public final void onItemEvent(Alert source, int event) {
        if (source != null && source instanceof RouteListener) {
            onMapEvent(event);
            return;
        }
        switch (event) {
            case -8:
                this.firstTimeFlag = false;
                break;
            case 1:
                {
                    // The session error text is appended to the message shown when no route can be
                    // generated.
                    String s = (String) this.session.get(NavigationSession.KEY_ERROR_MESSAGE);
                    ScreenState.showMessage(new StringBuffer().append("RouteWise cannot generate route at this time. Please try again.[0] ")
                            .append(s).toString());
                    return;
                }
            case 2:
                replaceScreen(1);
                ScreenState.flushDisplay();
                return;
            case 5:
                return;
            case 6:
                showGoingTo("Getting GPS");
                return;
            case 7:
                pushScreen(6);
                ScreenState.flushDisplay();
                return;
            case 8:
                showRouteUnavailable();
                replaceScreen(5);
                ScreenState.flushDisplay();
                getRouteDetailScreen().selectCurrent();
                return;
            // The weak-signal message is not shown over the status screen, which instead shows its
            // icon.
            case 9:
                {
                    Displayable displayable;
                    if (!((displayable = DisplayManager.current()) instanceof StatusScreen)) {
                        ScreenState.showMessage("GPS signal weak. Find better sky view.");
                    }
                    if (this.guidanceScreen != null) {
                        this.guidanceScreen.setIconVisible(true);
                        return;
                    }
                    break;
                }
            // The found-on list replaces any earlier copy and is auto-submitted by execute after a
            // 6000 ms alarm unless the user selects first.
            case 10:
                if (isRerouteScreen()) {
                    goBack();
                }
                pushScreen(7);
                ScreenState.flushDisplay();
                AlarmScheduler.getInstance().schedule(this, 6000L);
                return;
            // Disables the soft keys and clears the right command on the known navigation screens;
            // item event 12 restores them.
            case 11:
                {
                    this.inZoomMode = true;
                    GameScreen current;
                    if ((current = (GameScreen) DisplayManager.current()).softKeyBar != null) {
                        current.softKeyBar.setEnabled(false);
                        if (current.selectedIndex != 108 && current.selectedIndex != 109 && current.selectedIndex != 106 && current.selectedIndex != 103 && current.selectedIndex != 104
                                && current.selectedIndex != 105 && current.selectedIndex != 101) {
                            break;
                        }
                        current.setRightCommand(-1);
                        return;
                    }
                    break;
                }
            // Restores the right command per screen: 41 for the traffic summary and segment
            // detail, 44 for the traffic map, 9 for the guidance views and route summary.
            case 12:
                {
                    this.inZoomMode = false;
                    GameScreen current;
                    (current = (GameScreen) DisplayManager.current()).dismissAlert();
                    if (current.softKeyBar != null) {
                        current.softKeyBar.setEnabled(true);
                        if (current.selectedIndex != 108 && current.selectedIndex != 109) {
                            if (current.selectedIndex == 106) {
                                current.setRightCommand(44);
                                return;
                            }
                            if (current.selectedIndex != 103 && current.selectedIndex != 104 && current.selectedIndex != 105 && current.selectedIndex != 101) {
                                break;
                            }
                            current.setRightCommand(9);
                            return;
                        }
                        current.setRightCommand(41);
                        return;
                    }
                    break;
                }
            case 13:
                if (this.guidanceScreen != null) {
                    this.guidanceScreen.setIconVisible(false);
                    return;
                }
                break;
            case 15:
                pushScreen(8);
                ScreenState.flushDisplay();
                return;
            // Compact mode rebuilds and shows the route summary; full mode pops two screens,
            // re-reads the view preference, restores it and then shows it through resumeGuidance.
            case 16:
            case 18:
                if (this.hasRerouteOption) {
                    this.routeDetailScreen = null;
                    showRouteUnavailable();
                } else {
                    this.session.guidanceActive = true;
                    goBack();
                    goBack();
                    this.guidanceMode = detectGuidanceMode();
                    restoreGuidanceMode();
                    resumeGuidance();
                }
                this.pendingDelay = 0;
                return;
            case 17:
                pushScreen(10);
                ScreenState.flushDisplay();
                return;
            case 19:
                ScreenState.showMessage("RouteWise cannot generate route at this time. Please try again.[1]");
                return;
            default:
                break;
        }
    }

    /**
     * Shows the screen for guidanceMode, replacing the current one; mode 4 changes nothing here.
     */
    private void resumeGuidance() {
        // On the first run the display is cleared and each ancestor below the AppController clears
        // its stack, and this screen's parent is moved up the chain, ending at the AppController
        // or null.
        if (this.firstRunHint) {
            DisplayManager.clear();
            while (this.parent != null && !(this.parent instanceof AppController)) {
                this.parent.clearStack();
                this.parent = this.parent.parent;
            }
        }
        if (this.guidanceMode == (byte) 1) {
            replaceScreen(1);
        } else if (this.guidanceMode == (byte) 2) {
            replaceScreen(3);
        } else if (this.guidanceMode == (byte) 3) {
            replaceScreen(4);
        }
        if (this.firstRunHint) {
            AppInfo.showTip(7, "Press TALK key to replay audio.", (GameScreen) DisplayManager.current());
            this.firstRunHint = false;
        }
        ScreenState.flushDisplay();
    }

    /**
     * Starts the map loader with smoothing weight 1 before building the status screen; if any step
     * throws, the screen stays null and the next call tries again.
     */
    public final synchronized StatusScreen getGuidanceScreen() {
        if (this.guidanceScreen == null) {
            try {
                NavMapLoader.getInstance().smoothingWeight = 1;
                NavMapLoader.getInstance().start();
                this.guidanceScreen = new StatusScreen();
                ((GameScreen) this.guidanceScreen).listener = this;
                this.session.getRouteModel().session = this.session;
            } catch (Exception e0) {
            }
        }
        return this.guidanceScreen;
    }

    private synchronized TurnIconScreen getRouteCalcScreen() {
        if (this.routeCalcScreen == null) {
            this.routeCalcScreen = new TurnIconScreen();
            ((GameScreen) this.routeCalcScreen).listener = this;
        }
        return this.routeCalcScreen;
    }

    private synchronized MainCanvas getTrafficScreen() {
        if (this.trafficScreen == null) {
            NavMapLoader.getInstance().start();
            this.trafficScreen = new MainCanvas();
            ((GameScreen) this.trafficScreen).listener = this;
            ((GameScreen) this.trafficScreen).selectedIndex = 6;
        }
        return this.trafficScreen;
    }

    /**
     * A new incident screen is built whenever incident data is present; otherwise the previous
     * one, possibly null, is returned. KEY_INCIDENT_COUNT must hold an Integer when this runs.
     */
    private synchronized IncidentScreen getIncidentScreen() {
        byte[] data = (byte[]) this.session.get(NavigationSession.KEY_INCIDENT_DATA);
        int count = ((Integer) this.session.get(NavigationSession.KEY_INCIDENT_COUNT)).intValue();
        int[] ids = (int[]) this.session.get(NavigationSession.KEY_INCIDENT_IDS);
        TrafficIncident[] incidents = this.session.getRouteModel().getIncidents();
        if (data != null) {
            this.incidentScreen = new IncidentScreen(count, data, incidents, ids);
            ((GameScreen) this.incidentScreen).listener = this;
            ((GameScreen) this.incidentScreen).selectedIndex = 10;
        }
        return this.incidentScreen;
    }

    /**
     * Built once from KEY_SEGMENTS and reused; returns null until segments exist, and
     * restartRouteCalc clears it so fresh segments are used.
     */
    private synchronized TrafficSummaryScreen getRouteListScreen() {
        Vector vector;
        if (this.routeListScreen == null && (vector = (Vector) this.session.get(NavigationSession.KEY_SEGMENTS)) != null) {
            ModuleInfo[] amoduleinfo = new ModuleInfo[vector.size()];
            for (int i = 0; i < amoduleinfo.length; i++) {
                amoduleinfo[i] = (ModuleInfo) vector.elementAt(i);
            }
            this.routeListScreen = new TrafficSummaryScreen(amoduleinfo);
            this.routeListScreen.init();
            ((GameScreen) this.routeListScreen).listener = this;
            ((GameScreen) this.routeListScreen).selectedIndex = 8;
        }
        return this.routeListScreen;
    }

    /**
     * Built once per route and reused until cleared; the list starts at the navigator's current
     * segment (0 without a position), and the instructions are described relative to that position
     * when there is one.
     */
    private synchronized RouteSummaryScreen getRouteDetailScreen() {
        RouteSet routeset;
        if (this.routeDetailScreen == null && (routeset = this.session.getRoute()) != null) {
            int i = 0;
            if (this.session != null && this.session.navigator != null && this.session.navigator.currentRoute != null) {
                i = this.session.navigator.currentRoute.segmentIndex;
            }
            this.routeDetailScreen = new RouteSummaryScreen(routeset.segments, i);
            if (this.session.navigator != null && this.session.navigator.currentRoute != null) {
                this.routeDetailScreen.instructions = this.session.describeRoute(routeset, this.session.navigator.currentRoute);
            } else {
                this.routeDetailScreen.instructions = this.session.describeRoute(routeset);
            }
            StringBuffer stringbuffer = new StringBuffer();
            this.routeDetailScreen.title = stringbuffer.append(this.routeDetailScreen.title).append(routeSuffix).toString();
            this.routeDetailScreen.init();
            ((GameScreen) this.routeDetailScreen).listener = this;
            ((GameScreen) this.routeDetailScreen).selectedIndex = 5;
        }
        return this.routeDetailScreen;
    }

    /**
     * Updates the route model and forwards the turn data to the screen of the current view; mode 4
     * updates no screen. The time shown is elapsedSeconds plus pendingDelay, so 120 and 30 give
     * 150.
     */
    public final void onGuidanceUpdate(String header, String detail, int iconId, int nextIconId, int distance, long timeMs, String roadName, int stateOrientation, boolean triggerResume, boolean ignored) {
        this.session.getRouteModel().update(this.session.navigator.currentRoute);
        if (this.guidanceMode == (byte) 1) {
            if (this.routeCalcScreen == null) {
                getRouteCalcScreen();
            }
            Image icon = ImageLoader.loadIcon(iconId);
            Image nextIcon = null;
            // -1 means there is no next turn; otherwise the preview icon is loaded from the id
            // plus 200.
            if (nextIconId != -1) {
                nextIcon = ImageLoader.loadIcon(nextIconId + 200);
            }
            this.routeCalcScreen.updateTurn(header, detail, roadName, icon, nextIcon, distance, timeMs, this.elapsedSeconds + this.pendingDelay, stateOrientation, this.audioMode);
        } else if (this.guidanceMode == (byte) 2 || this.guidanceMode == (byte) 3) {
            if (this.guidanceScreen == null) {
                getGuidanceScreen();
            }
            this.guidanceScreen.updateStatus(header, roadName, iconId, distance, timeMs, this.elapsedSeconds + this.pendingDelay, this.audioMode);
        }
        // triggerResume switches to the guidance screen after the data has been written.
        if (triggerResume) {
            resumeGuidance();
        }
    }

    /**
     * With a route, guidance is paused, the view becomes 4 and the route summary is rebuilt and
     * shown; without one, a message appears on the current screen.
     */
    private void showRouteUnavailable() {
        if (this.session.getRoute() != null) {
            this.session.guidanceActive = false;
            this.guidanceMode = (byte) 4;
            this.routeDetailScreen = null;
            openRouteList();
            return;
        } else {
            GameScreen gf1;
            if ((gf1 = (GameScreen) DisplayManager.current()) != null) {
                gf1.showMessage("Sorry, can not get the route, please try later.");
            }
            return;
        }
    }

    /**
     * Tears a screen down in the way its type needs; a null screen is ignored.
     */
    private static void dismissScreen(GameScreen gf1) {
        if (gf1 != null) {
            if (gf1 instanceof TurnIconScreen) {
                ((TurnIconScreen) gf1).stop();
            } else if (gf1 instanceof StatusScreen) {
                ((StatusScreen) gf1).removeListCommands();
            } else if (gf1 instanceof RouteSummaryScreen) {
                ((RouteSummaryScreen) gf1).release();
            } else if (gf1 instanceof MainCanvas) {
                ((MainCanvas) gf1).removeListCommands();
            } else if (gf1 instanceof TrafficSummaryScreen) {
                ((TrafficSummaryScreen) gf1).release();
            } else {
                gf1.release();
            }
        }
    }

    /**
     * The map is drawn with the value routeActive held before it is set, then the traffic map is
     * pushed.
     */
    public final void startGuidance() {
        MapCanvas.getInstance().clearLayers();
        refreshMapWithFlag(this.routeActive);
        this.routeActive = true;
        pushScreen(6);
        ScreenState.flushDisplay();
    }

    /**
     * Centres the traffic map on the origin in compact mode or on the current position otherwise,
     * starts at maxZoom, tears down the current screen and asks the session to load the traffic
     * map.
     */
    private void switchToMapView() {
        bindSessionListener();
        this.session.guidanceActive = false;
        if (this.hasRerouteOption) {
            this.cursorX = this.session.origin.latitudeE5;
            this.cursorY = this.session.origin.longitudeE5;
        } else {
            this.cursorX = this.routeOptions.posX;
            this.cursorY = this.routeOptions.posY;
        }
        this.zoomLevel = ColorStore.maxZoom;
        GameScreen gf1;
        dismissScreen(gf1 = (GameScreen) ScreenState.currentDisplayable());
        this.session.loadTrafficMap();
    }

    /**
     * Drops the cached traffic summary so it is rebuilt from the segments the session provides.
     */
    private void restartRouteCalc() {
        this.session.guidanceActive = false;
        this.routeListScreen = null;
        this.session.showTrafficSummary(this.hasRerouteOption);
    }

    private void openTrafficDetails() {
        pushScreen(9);
        ScreenState.flushDisplay();
    }

    private void openRouteList() {
        this.session.loadRouteSummary();
        replaceScreen(5);
        ScreenState.flushDisplay();
    }

    /**
     * Switches to the turn-icon view in state 1; when the session cannot prepare that view, the
     * current screen is torn down instead.
     */
    private void startTypedSearch() {
        this.session.guidanceActive = true;
        this.session.state = 1;
        this.guidanceMode = (byte) 1;
        if (this.session.prepareTurnView()) {
            this.routeDetailScreen = null;
            replaceScreen(1);
            ScreenState.flushDisplay();
            return;
        } else {
            GameScreen gf1;
            dismissScreen(gf1 = (GameScreen) ScreenState.currentDisplayable());
            return;
        }
    }

    /**
     * Leaves the followed view once: copies the state and turns the left soft key into command 13,
     * which returns to the followed view; later pan steps only move the copy.
     */
    private void enterPanMode() {
        this.routeDetailScreen = null;
        if (this.inMapView) {
            this.inMapView = false;
            copyOptionsToCopy();
            ((GameScreen) getGuidanceScreen()).setLeftCommand(13);
            if (((GameScreen) getGuidanceScreen()).softKeyBar != null) {
                ((GameScreen) getGuidanceScreen()).softKeyBar.notifyChanged();
            }
        }
    }

    /**
     * Restores the followed view and the exit command 26 on the left key; dirty makes the next
     * request redraw routeOptions.
     */
    public final void enterMapView() {
        if (!this.inMapView) {
            this.inMapView = true;
            ((GameScreen) getGuidanceScreen()).setLeftCommand(26);
            if (((GameScreen) getGuidanceScreen()).softKeyBar != null) {
                ((GameScreen) getGuidanceScreen()).softKeyBar.notifyChanged();
            }
            this.routeOptions.dirty = true;
        }
    }

    /**
     * Switches to the 2D or 3D view with zoomOffset reset to 0; when the session cannot prepare
     * the map, the current screen is torn down.
     */
    private void showMapMode(boolean threeD) {
        this.session.guidanceActive = true;
        enterMapView();
        if (threeD) {
            this.guidanceMode = 3;
        } else {
            this.guidanceMode = 2;
        }
        this.zoomOffset = 0;
        if (this.session.prepareMapView(threeD)) {
            this.routeDetailScreen = null;
            replaceScreen(threeD ? 4 : 3);
            ScreenState.flushDisplay();
            return;
        }
        GameScreen gf1;
        dismissScreen(gf1 = (GameScreen) ScreenState.currentDisplayable());
    }

    /**
     * Returns null when there is no session or navigator.
     */
    public final Coords getRoutePosition() {
        Coords position = null;
        if (this.session != null && this.session.navigator != null) {
            position = this.session.navigator.currentRoute;
        }
        return position;
    }

    /**
     * Key 48 ('0') opens the reroute choices on the traffic summary, and elsewhere reroutes when
     * the session allows it; then the 8-5-8 sequence is tracked.
     */
    public final void onStart(int keyCode) {
        super.onKey(keyCode);
        if (keyCode == 48) {
            GameScreen current;
            if ((current = (GameScreen) DisplayManager.current()) != null && current.selectedIndex == 108) {
                handleExtraCommand(current, 41);
            } else if (this.session.canReroute()) {
                this.session.reroute(false, null);
            }
        }
        // After a match, 5 stops the navigator and sets session mode 1, 8 toggles debug mode, and
        // any other key just clears the match.
        if (this.keySequenceMatched) {
            this.keySequenceMatched = false;
            if (keyCode == 53) {
                if (this.session.navigator != null) {
                    this.session.navigator.running = false;
                    this.session.setMode(1);
                    return;
                }
            } else if (keyCode == 56 && this.session.navigator != null) {
                this.session.navigator.debugMode = !this.session.navigator.debugMode;
            }
            return;
        }
        // A wrong key resets the index without counting itself, so 8,8,5,8 does not match; a key
        // more than 3000 ms after the first also resets the sequence.
        if (keyCode == pressSequence[this.keySequenceIndex]) {
            if (this.keySequenceIndex == 0) {
                this.lastKeyTime = System.currentTimeMillis();
                this.keySequenceIndex++;
            } else if (System.currentTimeMillis() - this.lastKeyTime <= 3000L) {
                this.keySequenceIndex++;
            } else {
                this.keySequenceIndex = 0;
            }
        } else {
            this.keySequenceIndex = 0;
        }
        if (this.keySequenceIndex >= pressSequence.length) {
            this.keySequenceIndex = 0;
            this.keySequenceMatched = true;
        }
    }

    /**
     * Only a RouteListener on the map loader is given this screen as its listener.
     */
    private void bindSessionListener() {
        if (NavMapLoader.getInstance().listener instanceof RouteListener) {
            RouteListener task;
            (task = NavMapLoader.getInstance().listener).setListener(this);
        }
    }

    /**
     * Detaches this screen and cancels the listener task, so loader events stop reaching
     * onItemEvent.
     */
    private static void unbindSessionListener() {
        if (NavMapLoader.getInstance().listener instanceof RouteListener) {
            RouteListener task;
            (task = NavMapLoader.getInstance().listener).setListener((ScreenState) null);
            task.cancel();
        }
    }

    /**
     * Layer choice: a wide area uses its own layer, otherwise zoom below 7 uses the close layer.
     * Example: zoom 6 picks the close layer, 7 the far layer.
     */
    public final void refreshMapWithFlag(boolean showTraffic) {
        if (this.session.wideArea) {
            showTrafficMap(this.session.wideAreaLayer, showTraffic);
            return;
        }
        if (this.zoomLevel < 7) {
            showTrafficMap(this.session.closeLayer, showTraffic);
            return;
        }
        showTrafficMap(this.session.farLayer, showTraffic);
    }

    /**
     * Builds a fresh state for each request: north up, render mode 10, target at the destination,
     * centred on the cursor, sized like routeOptions, with street tracking off.
     */
    private void showTrafficMap(MapLayer layer, boolean showTraffic) {
        NavigationState state;
        (state = new NavigationState()).level = this.zoomLevel;
        state.renderMode = 10;
        state.targetX = this.session.destination.latitudeE5;
        state.targetY = this.session.destination.longitudeE5;
        state.heading = 0;
        state.mapLayer = layer;
        state.style = this.routeOptions.style;
        state.posX = this.cursorX;
        state.posY = this.cursorY;
        state.centerSet = true;
        state.centerX = state.posX;
        state.centerY = state.posY;
        if (this.routeOptions != null) {
            state.sizeSet = true;
            state.width = this.routeOptions.width;
            state.height = this.routeOptions.height;
        }
        state.trackStreet = false;
        state.showTraffic = showTraffic;
        state.trafficMode = true;
        state.wideArea = this.session.wideArea;
        NavMapLoader.getInstance().requestMap(state);
    }

    /**
     * The traffic map is drawn with traffic on here; the panned view has its position moved to its
     * centre before the request. Request failures are ignored.
     */
    private void refreshMap() {
        try {
            if (this.routeActive) {
                refreshMapWithFlag(this.routeActive);
                return;
            }
            if (this.inMapView) {
                NavMapLoader.getInstance().requestMap(this.routeOptions);
                return;
            }
            this.routeOptionsCopy.sizeSet = true;
            this.routeOptionsCopy.width = this.routeOptions.width;
            this.routeOptionsCopy.height = this.routeOptions.height;
            this.routeOptionsCopy.posX = this.routeOptionsCopy.centerX;
            this.routeOptionsCopy.posY = this.routeOptionsCopy.centerY;
            NavMapLoader.getInstance().requestMap(this.routeOptionsCopy);
            return;
        } catch (Exception e1) {
            return;
        }
    }

    /**
     * Runs when the found-on alarm expires and submits the focused entry if that list is still
     * shown.
     */
    public final void execute() {
        GameScreen gf1;
        if ((gf1 = (GameScreen) DisplayManager.current()) instanceof AlertForm) {
            this.session.put(NavigationSession.KEY_SELECTED_INDEX, new Integer(((AlertForm) gf1).focusedIndex()));
            this.session.submitSelection();
        }
    }

    /**
     * Pauses the session without ending it: backlight released, polling cancelled, listener
     * detached and updates stopped.
     */
    public final void stopGuidance() {
        setBusy(false);
        schedulePolling(-1, -1);
        unbindSessionListener();
        this.session.stopUpdates();
    }

    /**
     * Ends the session for good: after stopping updates and the resource store, the session and
     * every cached screen are dropped, the refresh timer is cancelled, and the parent receives -4.
     */
    private void exitNavigation() {
        setBusy(false);
        schedulePolling(-1, -1);
        unbindSessionListener();
        this.session.clearRoute();
        this.session.stopUpdates();
        ResourceStore.getInstance().stop();
        this.session.release();
        this.session.shutdown();
        this.session = null;
        this.routeDetailScreen = null;
        this.routeListScreen = null;
        this.trafficScreen = null;
        this.incidentScreen = null;
        this.guidanceScreen = null;
        if (this.refreshTimer != null) {
            this.refreshTimer.cancel();
            this.refreshTimer = null;
        }
        if (this.refreshTask != null) {
            this.refreshTask.cancel();
            this.refreshTask = null;
        }
        this.parent.onChildEvent(this, -4);
    }

    public final void tick(long time) {
    }

    public final void onUpdate(int keyCode) {
    }

    public final void onDone(int keyCode) {
    }

    private static synchronized void setBusy(boolean busy) {
        BacklightTimerTask.setBacklightKeepAlive(busy);
    }

    /**
     * Cancels any running poll. A positive interval waits 2000 ms first; with no running navigator
     * nothing more happens, interval 0 or below does a single model refresh. Example: interval 30
     * and delay 5 poll after 5000 ms, then every 30000 ms.
     */
    public final synchronized void schedulePolling(int interval, int delay) {
        try {
            if (this.pollTask != null) {
                this.pollTask.cancel();
            }
            if (this.pollTimer != null) {
                this.pollTimer.cancel();
            }
            this.pollTask = null;
            this.pollTimer = null;
            if (interval > 0) {
                Geometry.pause(2000L);
            }
            if (this.session.navigator == null || !this.session.navigator.running) {
                return;
            }
            if (interval <= 0) {
                this.session.getRouteModel().refresh();
                return;
            }
            this.pollTimer = new Timer();
            this.pollTask = new TimerTask() {
                public final void run() {
                    // Errors from a poll are printed and swallowed, so the timer keeps running.
                    try {
                        session.poll();
                        return;
                    } catch (Throwable t) {
                        t.printStackTrace();
                        return;
                    }
                }
            };
            this.pollTimer.schedule(this.pollTask, delay * 1000, interval * 1000);
        } catch (Throwable t) {
            this.pollTask = null;
            this.pollTimer = null;
        }
    }

    /**
     * Leaves the traffic map and shows the remembered view; mode 4 returns to the route summary
     * without turning the backlight on or reactivating guidance.
     */
    private void restoreGuidanceMode() {
        this.routeActive = false;
        if (this.guidanceMode == 4) {
            showRouteUnavailable();
            return;
        }
        bindSessionListener();
        switch (this.guidanceMode) {
            case 1:
                startTypedSearch();
                break;
            case 2:
                showMapMode(false);
                break;
            case 3:
                showMapMode(true);
                break;
            default:
                break;
        }
        setBusy(true);
        this.session.guidanceActive = true;
    }

    /**
     * keepAlive is cleared before guidance stops and the session shuts down; unlike
     * exitNavigation, the session and cached screens are kept.
     */
    public final void suspendNavigation() {
        this.session.keepAlive = false;
        stopGuidance();
        this.session.shutdown();
    }

    /**
     * Preference 2 maps 0 to turn icons (1), 1 to the 2D map (2) and any other value to the 3D map
     * (3).
     */
    private static byte detectGuidanceMode() {
        int mode = 3;
        if (PrefFlags.values[2] == 0) {
            mode = 1;
        } else if (PrefFlags.values[2] == 1) {
            mode = 2;
        }
        return (byte) mode;
    }
}
