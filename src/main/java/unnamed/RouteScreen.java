/*
 * Collects one place from the user and acts on it, either by requesting a route, showing it on a
 * map, saving it to favorites or handing it back to the parent screen. The place can come from a
 * typed street address, an intersection, a city, an airport, a place search, speech, favorites or
 * a GPS fix. createScreen builds one form for each numeric screen id and stores that id in the
 * form's selectedIndex. handleExtraCommand then dispatches on that id and on the command id, while
 * onItemEvent and onChildEvent take results from AirportSearch, StatusForm and child screens.
 * Values that must outlive a rebuilt form are kept in airportSearch under the static key objects.
 * screenMode decides what happens to the final choice.
 */
package unnamed;

import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Each interface is served by its own group of methods. commandAction handles Back and Call on the
 * call prompt. tick and execute drive the Directions countdown. onData, onComplete and onStatus
 * receive the GPS loader's results. handle runs task 1 by loading the airport list. The
 * StepListener, LoadListener and item callbacks all report into the same airportSearch state, so a
 * result reaching any of them can change what the next form shows.
 */
public final class RouteScreen extends ScreenState implements CommandListener, TimedTask, LoadListener, StepListener {
    // two-letter Canadian province and US state codes
    public static String[] stateCodes;
    /**
     * Indexed by screenMode. Each value is the first index into UserStore.menuNames that the -110
     * menu lists. For example, mode 0 starts at 2, so the first two menu names are left out. The
     * array holds seven entries, so it covers modes 0 to 6 only, which are the modes that reach
     * the -110 menu through startScreen.
     */
    private byte[] menuOffsets = {2, 1, 1, 0, 1, 1, 1};
    /**
     * Indexed by screenMode. The label serves as the title of the -110 menu and as the text of the
     * main action item on the address screen (20) and the details screen (27). Its command id is
     * the matching entry in menuKeys.
     */
    public String[] menuLabels = {"Drive To", "Drive From", "Search Near", "Drive To", "Maps & Traffic",
            "Save to Favorites", "Select Address", "Drive To"};
    /**
     * Command ids that go with menuLabels, one per screenMode. For example, mode 1 gives 210
     * ("Drive From"), which the address and details handlers treat as "use as origin". Mode 2
     * gives 207 ("Drive To").
     */
    public int[] menuKeys = {207, 210, 219, 207, 209, 226, 219, 207};
    /**
     * Each key is a distinct new Object, so lookups in airportSearch depend only on which key
     * object is passed and never on its text. Two keys can never collide, even when their names
     * look alike.
     */
    public static Object addressKey;
    public static Object airportQueryKey;
    public static Object listKey;
    public static Object placeKey;
    public static Object routeStyleKey;
    public static Object originKey;
    public static Object destKey;
    public static Object routeOptionKey;
    public static Object routeEntryKey;
    public static Object selectedKey;
    public static Object resultsKey;
    public static Object placeIndexKey;
    public static Object countKey;
    public static Object phoneKey;
    public static Object errorKey;
    public static Object cityKey;
    public static Object stateKey;
    public static Object hasRatingKey;
    public static Object streetKey;
    public static Object streetNameKey;
    public static Object stateValueKey;
    public static Object zipKey;
    public static Object check1Key;
    public static Object check2Key;
    public static Object check3Key;
    public static Object streetCheck4Key;
    public static Object crossStreet1Key;
    public static Object crossStreet2Key;
    public static Object crossCityKey;
    public static Object crossStateKey;
    public static Object crossZipKey;
    public static Object crossCheck1Key;
    public static Object crossCheck2Key;
    public static Object crossCheck3Key;
    public static Object crossCheck4Key;
    public static Object cityNameKey;
    public static Object cityStateKey;
    public static Object airportTextKey;
    public static Object focusKey;
    public static Object savedPlaceKey;
    public static Object recentPlaceKey;
    public static Object resultPlaceKey;
    public static Object searchModeKey;
    public static Object routeKey;
    public static Object routeIdKey;
    /**
     * Set when a FavoritesController returns result 0. The details screen later tells it through
     * onChildEvent(this, 1) after the user confirms deleting the favorite.
     */
    public FavoritesController chooser;
    /**
     * Holds map-cursor Locations pushed when a TrafficScreen returns result 0. While it is not
     * empty, the details screen shows "Cursor Address" and acts on the top entry instead of
     * addressKey. Back from screen 27 pops one entry.
     */
    private Stack history = new Stack();
    /**
     * atOrigin, lastLocation, nearbyHint and routeSession are copied from a search or map result
     * list. They are handed back unchanged to TrafficScreen.showResults when the user asks to view
     * those results on the map.
     */
    public boolean atOrigin = false;
    public Location lastLocation;
    public boolean nearbyHint = false;
    public RouteLeg routeSession;
    public AirportSearch airportSearch;
    /**
     * True when the current choice is a point of interest stored under selectedKey as a
     * PoiRatingInfo, and false for a plain Location under addressKey. This flag decides how the
     * details form is built and how the favorites group is made.
     */
    private boolean gpsMode = false;
    /**
     * Only mode 11 (Maps & Traffic) sets this flag. It sends a favorites choice straight to the
     * map and hides the mode's action item on the address screen.
     */
    private boolean destinationMode = false;
    public int screenMode;
    /**
     * Backs the list screens 18 (airports), 19 (addresses) and 33 (cities). Item command ids are
     * 100 plus the index, so command 103 picks element 3.
     */
    private Vector airportList;
    public AlertForm alertForm;
    /**
     * The latest suggestion list delivered by the worker. When the user picks a suggestion, it is
     * read at the suggestion list's savedFocus index.
     */
    public Vector searchResults;
    /**
     * The background thread that produces suggestions and calls onSuggestions. It is stopped and
     * set to null before a form is submitted or left, so late results cannot land on another
     * screen.
     */
    private SearchWorker searchWorker;
    private InputScreen inputScreen;
    public int pendingKind;
    public NavigationScreen navigationScreen;
    public TrafficScreen trafficScreen;
    public SearchController searchController;
    public static Command backCommand;
    public static Command callCommand;
    /**
     * The choice handed to the parent, which is notified with result 219 and reads these fields
     * back. pendingRoute is the matching favorites group, if any.
     */
    public Location pendingLocation = null;
    public FavoritePlace pendingRoute = null;
    /**
     * Remembers whether the street field has already switched to input mode 3 after a space was
     * typed. Without it, the mode would be reset on every keystroke.
     */
    private boolean showAddressHint;
    private boolean cityMode;
    /**
     * cursorAtEnd and selectionEnd record the caret of the field being expanded. The suggestion
     * screens use them so the caret stays where the user left it.
     */
    private boolean cursorAtEnd;
    /**
     * The last countdown second drawn on Get Route. It is reset to -1 so the first tick always
     * redraws the label.
     */
    private int lastSecond;
    /**
     * The text last sent for suggestions. A text-changed event whose text equals it is ignored,
     * which avoids queuing the same search twice.
     */
    private String lastQuery;
    /**
     * Set when a city came from a suggestion or from the cities list, and passed to
     * commitSelection. Editing city or state by hand clears it again.
     */
    private boolean forceRefresh = false;
    /**
     * Static so both the call screen's handleExtraCommand path and commandAction can dial the
     * number most recently shown by createCallScreen.
     */
    public static String callNumber;
    /**
     * These lengths tell a single typed character apart from other edits. Completion runs only
     * when the new length is exactly the old length plus one.
     */
    private int selectionEnd;
    private int lastTextLength;
    private int currentTextLength;
    private int prevTextLength;
    private int textLength;
    /**
     * True once an airport suggestion was picked. Submission then looks the code up directly
     * instead of searching around the current location.
     */
    private boolean airportSelected = false;
    /**
     * Turns a GPS fix into an address. It reports back through onItemEvent with events 0, 1 or 2.
     * The command-3 cancel path also calls update on it.
     */
    private StatusForm voiceInput;
    private RetryingLoader loader;
    /**
     * Chooses the layout of the details screen (27). 0 means a result from a search list, with
     * paging. 1 means a saved favorite, with Edit and Delete. 3 means an airport or a directly
     * chosen place.
     */
    public int subMode = 3;
    public VoiceSearchScreen voiceScreen;
    /**
     * True while input is coming from speech. It waives the cross-street requirement in
     * isAddressReady and lets selectLocation go on to the next spoken step.
     */
    private boolean voiceFlow = false;
    /**
     * Set by updateDoneItem on the intersection form. It means both streets and a city/state or a
     * zip are filled, which lets selectLocation skip the voice flow and finish the choice.
     */
    private boolean allowRoute = false;

    static {
        // The string holds the codes packed two characters at a time, with no separators. Its
        // length therefore has to stay even, or the last character is dropped by the division.
        String codes = "ABBCMBNBNLNTNSNUONPEQCSKYTALAKAZARCACOCTDEDCFLGAHIIDILINIAKSKYLAMEMDMAMIMNMSMOMTNENVNHNJNMNYNCNDOHOKORPAPRRISCSDTNTXUTVIVTVAWAWVWIWY";
        stateCodes = new String[codes.length() / 2];

        for (int index = 0; index < stateCodes.length; ++index) {
            // Entry i is the characters at 2i and 2i+1. For example, index 3 takes the characters
            // at positions 6 and 7.
            stateCodes[index] = codes.substring(index * 2, index * 2 + 2);
        }

        addressKey = new Object();
        airportQueryKey = new Object();
        listKey = new Object();
        placeKey = new Object();
        routeKey = new Object();
        routeStyleKey = new Object();
        originKey = new Object();
        destKey = new Object();
        routeOptionKey = new Object();
        routeEntryKey = new Object();
        selectedKey = new Object();
        resultsKey = new Object();
        placeIndexKey = new Object();
        countKey = new Object();
        phoneKey = new Object();
        routeIdKey = new Object();
        errorKey = new Object();
        cityKey = new Object();
        stateKey = new Object();
        hasRatingKey = new Object();
        streetKey = new Object();
        streetNameKey = new Object();
        stateValueKey = new Object();
        zipKey = new Object();
        check1Key = new Object();
        check2Key = new Object();
        check3Key = new Object();
        streetCheck4Key = new Object();
        crossStreet1Key = new Object();
        crossStreet2Key = new Object();
        crossCityKey = new Object();
        crossStateKey = new Object();
        crossZipKey = new Object();
        crossCheck1Key = new Object();
        crossCheck2Key = new Object();
        crossCheck3Key = new Object();
        crossCheck4Key = new Object();
        cityNameKey = new Object();
        cityStateKey = new Object();
        airportTextKey = new Object();
        focusKey = new Object();
        savedPlaceKey = new Object();
        recentPlaceKey = new Object();
        resultPlaceKey = new Object();
        searchModeKey = new Object();
        // The Back and Call commands of the call prompt. commandAction compares them by identity.
        backCommand = UiHelper.createLeftCommand(2);
        callCommand = UiHelper.createRightCommand(34);
        callNumber = null;
    }

    /**
     * Registers with DisplayManager so the screen stack can find this state. Mode 11 also turns on
     * destinationMode.
     */
    public RouteScreen(ScreenState parent, int mode) {
        super(parent);
        this.airportSearch = new AirportSearch(this);
        this.screenMode = mode;
        this.destinationMode = mode == 11;
        DisplayManager.register(this);
    }

    /**
     * The first step for each mode. Mode 8 waits for a GPS fix, mode 7 opens a place search, 3
     * offers search input, 9 and 10 open favorites, and 11 opens the traffic map. All other modes
     * show the -110 menu.
     */
    public final void startScreen() {
        if (this.screenMode == 8) {
            // The loader calls back onData or onComplete. Both return at once unless this.loader
            // is still set.
            ScreenState.showLoading(4, "Getting data, wait..", RetryingLoader.busyIcon);
            this.loader = new RetryingLoader(this, 1, false);
            this.loader.scheduleRetry();
            return;
        }
        if (this.screenMode == 7) {
            int searchMode;
            // Preference slot 12 picks the search input: 2 means typed, 1 means speech. Any other
            // value falls back to the mode stored under searchModeKey, where 0 means typed, 1
            // means speech and other values open nothing. That stored value must be present, since
            // it is unboxed without a null check.
            if ((searchMode = PrefFlags.values[12]) == 2) {
                this.openSearchWith();
            } else if (searchMode == 1) {
                this.openVoiceSearch();
            } else {
                int savedMode;
                if ((savedMode = ((Integer) this.airportSearch.get(searchModeKey)).intValue()) != 0) {
                    if (savedMode == 1) {
                        this.openVoiceSearch();
                    }
                    return;
                }
                this.openSearchWith();
            }
        } else {
            if (this.screenMode == 3) {
                this.chooseInput(11);
                return;
            }
            if (this.screenMode == 9) {
                // Mode 9 becomes mode 10 before favorites open. The chooser's later callback then
                // takes the mode-10 branch of onChildEvent, which opens the details screen.
                this.screenMode = 10;
                new FavoritesController(this).changeMode(4, (Object) null);
                return;
            }
            if (this.screenMode == 10) {
                new FavoritesController(this).changeMode(5, (Object) null);
                return;
            }
            if (this.screenMode == 11) {
                new TrafficScreen(this, TrafficScreen.VIEW_CURRENT).start();
                return;
            }
            this.openScreen(-110);
        }
    }

    private void openSearchWith() {
        // Starts a SearchController in state 7. Any search mode or search location already stored
        // in this screen's state is copied into it, so a repeated search keeps the same centre.
        this.pendingKind = 7;
        SearchController controller = new SearchController(this, 3);
        Integer mode;
        if ((mode = (Integer) this.airportSearch.get(SearchController.modeKey)) != null) {
            controller.state.put(SearchController.modeKey, mode);
        }
        Location location;
        if ((location = (Location) this.airportSearch.get(SearchController.locationKey)) != null) {
            controller.state.put(SearchController.locationKey, location);
        }
        controller.state.put(SearchController.searchStateKey, new Integer(7));
        controller.refresh();
    }

    private void openVoiceSearch() {
        this.pendingKind = 7;
        int voiceMode;
        // Voice preference 1 opens screen 13. createScreen turns that id into a call prompt for
        // support number 3 instead of in-app speech.
        if ((voiceMode = PrefFlags.values[10]) == 1) {
            this.openScreen(13);
            return;
        }
        ensureVoiceReady();
        // Mode 41 is the spoken place search, starting at step 16. Steps are the numeric session
        // slots that VoiceSearchScreen and continueVoiceFlow share.
        this.voiceScreen = new VoiceSearchScreen(this, 41, 16, 27);
        // A Coords position is used once and then removed. A stored Location is kept for later
        // searches.
        if (this.airportSearch.get(SearchController.positionKey) instanceof Coords) {
            this.voiceScreen.putItemAt(14, (Coords) this.airportSearch.get(SearchController.positionKey));
            this.airportSearch.remove(SearchController.positionKey);
        } else if (this.airportSearch.get(SearchController.locationKey) instanceof Location) {
            this.voiceScreen.putItemAt(14, (Location) this.airportSearch.get(SearchController.locationKey));
        }
        this.voiceScreen.startListening();
    }

    private static void ensureVoiceReady() {
        // Starts audio capture only when it is not already running and voiceEnabled is still
        // false. The flag then stays true, so later calls do not restart capture.
        if (!VoiceRecorder.getInstance().isCapturing() && !VoiceSearchScreen.voiceEnabled) {
            VoiceRecorder.getInstance().startCapture(20L, null);
            VoiceSearchScreen.voiceEnabled = true;
        }
    }

    /**
     * Builds a fresh AlertForm for each call and stores the screen id in selectedIndex, which is
     * how handleExtraCommand knows the form later. Screen ids 4, 7, 10, 13, 16 and 35 return a
     * call prompt instead. Ids with no case return an empty form.
     */
    public final Displayable createScreen(int screenId) {
        this.alertForm = new AlertForm();
        this.alertForm.listener = this;
        this.alertForm.selectedIndex = screenId;
        // Only the -110 menu in mode 4 gets left command 26. handleExtraCommand treats that as
        // leaving the whole flow. Every other form gets the plain Back command 2.
        if (screenId == -110 && this.screenMode == 4) {
            this.alertForm.setLeftCommand(26);
        } else {
            this.alertForm.setLeftCommand(2);
        }
        this.alertForm.setRightCommand(4);
        switch (screenId) {
            // The Directions screen, identified by Integer.MIN_VALUE. When no route style is
            // stored yet, the default preference is written back into state, so requestRoute and
            // the Route field use the same value.
            case -2147483648: {
                this.alertForm.setTitle("Directions");
                Location origin = (Location) this.airportSearch.get(originKey);
                Location destination = (Location) this.airportSearch.get(destKey);
                Integer style = (Integer) this.airportSearch.get(routeStyleKey);
                int routeStyle;
                if (style != null) {
                    routeStyle = style;
                } else {
                    routeStyle = PrefFlags.values[0];
                    this.airportSearch.put(routeStyleKey, new Integer(routeStyle));
                }
                this.alertForm.addField("Origin:", AppInfo.format(origin), 31, 212);
                String destinationText;
                // routeSuffix always gets the formatted destination. The banner name is set only
                // when the destination has a non-blank street address and is cleared otherwise, so
                // a bare city or coordinate is not shown as a street.
                NavigationScreen.routeSuffix = destinationText = AppInfo.format(destination);
                if (destination.address != null && destination.address.trim().length() > 0) {
                    RouteBanner.destinationName = destinationText;
                } else {
                    RouteBanner.destinationName = null;
                }
                this.alertForm.addField("Destination:", destinationText, 31, 213);
                this.alertForm.addField("Route:", UserStore.getPrefLabel(PrefFlags.CODES_MAIN[0], routeStyle), 31, 214);
                this.alertForm.addItem("Get Route", 4, 211);
                this.alertForm.addItem("Edit Route", 31, 233);
                // Items 0 to 2 are the Origin, Destination and Route fields, so index 3 is Get
                // Route. tick rewrites the label of that same item.
                this.alertForm.focus(3);
                AppInfo.showTip(6, "Select Traffic Optimized route style to minimize delays.", this.alertForm);
                // Get Route counts down (tick) and then asks for the route (execute)
                this.lastSecond = -1;
                // After five seconds the scheduler calls execute, which requests the route.
                // Meanwhile tick shows the seconds; for example, elapsed 2300 ms gives seconds 2
                // and the label "<3>". Any command on this screen cancels the countdown.
                AlarmScheduler.getInstance().schedule(this, 5000L);
                break;
            }
            case -110: {
                this.alertForm.compact = true;
                this.alertForm.setTitle(this.menuLabels[this.screenMode]);
                // Lists the menu names from this mode's offset onward, each with command 100 plus
                // its menu id. Mode 2 leaves out index 7 and mode 6 leaves out index 2.
                for (byte index = this.menuOffsets[this.screenMode]; index < UserStore.menuNames.length; index++) {
                    if ((this.screenMode != 2 || index != 7) && (this.screenMode != 6 || index != 2)) {
                        this.alertForm.addItem(UserStore.menuNames[index], 4, 100 + UserStore.menuIds[index]);
                    }
                }
                AppInfo.addHelpItem(this.alertForm);
                break;
            }
            // A "Type It / Speak It" choice shared by screens 2 (address), 5 (intersection), 8
            // (city) and 14 (airport). Commands 204 and 205 are told apart by screen id in
            // handleExtraCommand.
            case 2:
            case 5:
            case 8:
            case 14:
                this.alertForm.setTitle("Address");
                this.alertForm.addItem("Type It", 4, 204);
                this.alertForm.addItem("Speak It", 4, 205);
                AppInfo.showTip(19, "You can disable the prompt to speak in or type in under preferences", this.alertForm);
                break;
            case 3:
                // Item positions are passed explicitly: street 0, no cross street (-1), city 1,
                // state 2, zip 3, Done 4. The same positions reappear in every address handler for
                // screen 3.
                this.alertForm = this.createAddressForm(3, 0, -1, 1, 2, 3, 4);
                break;
            case 4:
                // Ids 4, 7, 10, 13 and 16 are where voiceScreenFor sends the five input screens
                // when voice preference 1 is set. Each one offers to call a different support
                // number.
                return this.callScreen(UserStore.supportNumber(0));
            case 6:
                this.alertForm = this.createAddressForm(6, 0, 1, 2, 3, 4, 5);
                break;
            case 7:
                return this.callScreen(UserStore.supportNumber(1));
            case 9: {
                String city = (String) this.airportSearch.get(cityNameKey);
                String state = (String) this.airportSearch.get(cityStateKey);
                this.alertForm.setTitle("City");
                this.alertForm.addTextField("City", city, 3, -1);
                this.alertForm.addTextField("State/Province", state, 3, 2);
                // Both city fields capitalize and auto-complete. Text change (-100 or 1008) on
                // either field opens the suggestion screen 32 or 34.
                this.alertForm.getItem(0).editor.capitalize = true;
                this.alertForm.getItem(1).editor.capitalize = true;
                this.alertForm.addItem("Done", 4, 203);
                this.alertForm.getItem(0).setHint("enter city");
                this.alertForm.getItem(1).setHint("enter state");
                this.alertForm.getItem(0).autoComplete = true;
                this.alertForm.getItem(1).autoComplete = true;
                break;
            }
            case 10:
                return this.callScreen(UserStore.supportNumber(4));
            case 11:
                this.alertForm.setTitle("Search");
                this.alertForm.addItem("Type It", 4, 204);
                this.alertForm.addItem("Speak It", 4, 205);
                AppInfo.showTip(20, "You can disable the prompt to speak in or type in under preferences", this.alertForm);
                break;
            case 13:
                return this.callScreen(UserStore.supportNumber(3));
            case 15: {
                KeyboardHelper.configure(this, 1);
                // Text spoken at the airport step arrives under airportTextKey. It is used once
                // and removed, so a later visit starts empty.
                String text = "";
                Object stored;
                if ((stored = this.airportSearch.get(airportTextKey)) != null) {
                    text = (String) stored;
                    this.airportSearch.remove(airportTextKey);
                }
                this.alertForm.setTitle("Airport");
                this.alertForm.addSearchField("3-Letter Code or Name:", text, 4, -1, true, 1001);
                this.alertForm.getItem(0).setMultiWord(true);
                this.alertForm.getItem(0).editor.capitalize = true;
                this.alertForm.getItem(0).setCursorAtEnd(this.cursorAtEnd);
                this.alertForm.attachSuggestions(0);
                this.inputScreen = this.alertForm.suggestionList();
                this.inputScreen.autoShow = true;
                this.lastQuery = this.alertForm.getFieldText(0);
                this.alertForm.addItem("Done", 4, 203);
                // Starts or wakes the airport suggestion worker (kind 4) with empty text, so
                // results can appear before the first keystroke.
                this.startSearch("", 4);
                break;
            }
            case 16:
                return this.callScreen(UserStore.supportNumber(2));
            case 18: {
                this.airportList = (Vector) this.airportSearch.get(listKey);
                this.alertForm.layout = 6;
                this.alertForm.setTitle("Airport");
                // The number of whole rows that fit below the header, used as the page size. For
                // example, a 320-pixel screen with a 40-pixel header and 20-pixel rows gives 14
                // rows.
                int rows = (UiHelper.renderer.screenHeight - UiHelper.renderer.headerHeight) / UiHelper.renderer.rowHeight;
                this.alertForm.setPageSize(rows);
                this.alertForm.compact = true;
                String distance = "";
                PersistentState position = UserStore.getLatestFix();
                for (int index = 0; index < this.airportList.size(); index++) {
                    Location airport = (Location) this.airportList.elementAt(index);
                    // Without a recorded fix, distance stays an empty string, and each label then
                    // starts with a single space. The fix's kind and subKind are used as latitude
                    // and longitude in the same E5 units as the airport.
                    if (position != null) {
                        int meters = Geometry.distance(airport.latitudeE5, airport.longitudeE5, position.kind, position.subKind);
                        distance = DistanceFormatter.formatDistance((long) meters);
                    }
                    this.alertForm.addItem(distance + " " + AppInfo.format(airport), 4, 100 + index);
                }
                break;
            }
            case 19: {
                this.alertForm.layout = 5;
                this.alertForm.setTitle("Address");
                int rows = (UiHelper.renderer.screenHeight - UiHelper.renderer.headerHeight) / UiHelper.renderer.rowHeight;
                this.alertForm.setPageSize(rows);
                this.alertForm.compact = true;
                this.airportList = (Vector) this.airportSearch.get(listKey);
                for (int index = 0; index < this.airportList.size(); index++) {
                    Location address = (Location) this.airportList.elementAt(index);
                    this.alertForm.addItem(AppInfo.format(address), 4, 100 + index);
                }
                break;
            }
            case 20: {
                this.alertForm.setTitle("Address");
                Location address = (Location) this.airportSearch.get(addressKey);
                this.alertForm.addText(null, AppInfo.format(address), 4, -1);
                // Shows the mode's action item unless the screen is in map-destination mode. Save
                // To Favorites is left out in mode 0.
                if (!this.destinationMode) {
                    this.alertForm.addItem(this.menuLabels[this.screenMode], 4, this.menuKeys[this.screenMode]);
                }
                this.alertForm.addItem("View Map", 4, 209);
                if (this.screenMode != 0) {
                    this.alertForm.addItem("Save To Favorites", 4, 208);
                }
                // Item 0 is the formatted address, shown as read-only text. Focus starts on the
                // first action.
                this.alertForm.getItem(0).setEnabled(false);
                this.alertForm.getItem(0).focusable = false;
                this.alertForm.focus(1);
                break;
            }
            case 21: {
                this.alertForm.setTitle("Route Style");
                String[] names = UserStore.getLabelsForKey(PrefFlags.CODES_MAIN[0]);
                int[] ids = UserStore.getIdsForKey(PrefFlags.CODES_MAIN[0]);
                int current = PrefFlags.values[0];
                // Focus goes to the entry whose id matches the stored style, or else the
                // preference. If none matches, the first entry keeps focus.
                int selected = 0;
                Integer style;
                if ((style = (Integer) this.airportSearch.get(routeStyleKey)) != null) {
                    current = style;
                }
                for (int index = 0; names != null && index < names.length; index++) {
                    this.alertForm.addItem(names[index], 4, 100 + index);
                    if (current == ids[index]) {
                        selected = index;
                    }
                }
                this.alertForm.focus(selected);
                break;
            }
            case 27:
                this.buildPlaceDetails();
                break;
            case 32:
                // Expands the city field into a suggestion screen (kind 1). The state case below
                // uses kind 5. Both reuse the caret saved by openSuggestions.
                this.showSuggestionScreen("City", (String) this.airportSearch.get(cityKey), this.cursorAtEnd, this.selectionEnd, 1);
                break;
            case 33:
                this.alertForm.setTitle("Cities");
                this.airportList = (Vector) this.airportSearch.get(listKey);
                for (int index = 0; index < this.airportList.size(); index++) {
                    Location city = (Location) this.airportList.elementAt(index);
                    this.alertForm.addText(null, AppInfo.format(city), 4, 100 + index);
                }
                break;
            case 34:
                this.showSuggestionScreen("State", (String) this.airportSearch.get(stateKey), this.cursorAtEnd, this.selectionEnd, 5);
                break;
            case 35:
                return createCallScreen((String) this.airportSearch.get(phoneKey), this);
            default:
                break;
        }
        return this.alertForm;
    }

    public static GameScreen createCallScreen(String number, ScreenListener listener) {
        // Stores the number statically before the form exists, so that Call dials it whichever
        // listener receives the command. Id -54321 marks this form for handleExtraCommand.
        callNumber = number;
        StringBuffer buffer;
        (buffer = new StringBuffer("Press CALL to call ")).append("or BACK to cancel.").append(" After call, relaunch RoadPilot.");
        return AppInfo.createForm(-54321, "Call", buffer.toString(), 34, 2, listener, null, 4);
    }

    /**
     * Commands are checked in a fixed order. First come call-prompt commands, navigation
     * forwarding and voice shortcuts, then any countdown is cancelled, then come exits, Back and
     * cancels. Most commands then go to the per-screen dispatch below. Edit Route (66 or 233)
     * falls through to the popup at the end.
     */
    public final void handleExtraCommand(GameScreen screen, int command) {
        super.handleExtraCommand(screen, command);
        // Handled before anything else, because the call form's selectedIndex is not a screen id
        // used below. After Back it returns at once. After Call, the remaining checks still run.
        if (screen != null && screen.selectedIndex == -54321) {
            if (command == 34) {
                AppContext.getInstance().dial(callNumber);
            } else if (command == 2) {
                super.popAndFlush();
                return;
            }
        }
        if (command == -132 && this.navigationScreen != null) {
            this.navigationScreen.handleExtraCommand(screen, command);
        }
        if (command == 1035) {
            // Uses the current position (typeCode 6) as the search centre and moves the voice flow
            // to step 16. Later, result 5 maps typeCode 6 to search type 0.
            Location currentPosition;
            (currentPosition = new Location()).typeCode = 6;
            this.voiceScreen.putItemAt(14, currentPosition);
            this.voiceScreen.setStep(16, false);
            this.voiceScreen.startListening();
            return;
        }
        if (command == 1036) {
            this.voiceScreen.setStep(14, false);
            this.voiceScreen.startListening();
            return;
        }
        int screenId = screen.selectedIndex;
        // any command on the Directions screen stops its countdown
        if (screenId == Integer.MIN_VALUE) {
            AlarmScheduler.getInstance().cancel(this);
        }
        // Later handlers work on this.alertForm. The form the command came from replaces it here
        // so a stale form is never touched.
        if (screen instanceof AlertForm) {
            this.alertForm = (AlertForm) screen;
        }
        if (command == 26 & screenId == -110) {
            this.clearStack();
            this.parent.onChildEvent(this, -4);
            return;
        }
        if (command == 2 && screenId == 21 && this.screenMode == 7) {
            this.parent.onChildEvent(this, -4);
            return;
        }
        // Command 36 on the search or menu screens only closes popups on the current screen.
        if (command == 36 && (screenId == 11 || screenId == -110)) {
            GameScreen current;
            if ((current = (GameScreen) DisplayManager.current()) != null) {
                current.closeActivePopups();
            }
            return;
        }
        // Back on the suggestion screens 32 and 34 goes to handleSuggestionCommand instead, which
        // copies the typed text back into the form below.
        if (command == 2 && screenId != 32 && screenId != 34) {
            if (this.searchWorker != null) {
                this.searchWorker.stopWorker();
                this.searchWorker = null;
            }
            // Saves the typed fields, the enabled flags and Done's visibility before leaving.
            // createAddressForm reads them back, so returning to the address form shows what was
            // typed.
            if (screenId == 3) {
                this.airportSearch.put(streetKey, this.alertForm.getItem(0).getText());
                this.airportSearch.put(streetNameKey, this.alertForm.getItem(1).getText());
                this.airportSearch.put(stateValueKey, this.alertForm.getItem(2).getText());
                this.airportSearch.put(zipKey, this.alertForm.getItem(3).getText());
                this.airportSearch.put(check1Key, new Boolean(((Widget) this.alertForm.getItem(1)).enabled));
                this.airportSearch.put(check2Key, new Boolean(((Widget) this.alertForm.getItem(2)).enabled));
                this.airportSearch.put(check3Key, new Boolean(((Widget) this.alertForm.getItem(3)).enabled));
                this.airportSearch.put(streetCheck4Key, new Boolean(this.alertForm.getItem(4).visible));
            } else if (screenId == 6) {
                this.airportSearch.put(crossStreet1Key, this.alertForm.getItem(0).getText());
                this.airportSearch.put(crossStreet2Key, this.alertForm.getItem(1).getText());
                this.airportSearch.put(crossCityKey, this.alertForm.getItem(2).getText());
                this.airportSearch.put(crossStateKey, this.alertForm.getItem(3).getText());
                this.airportSearch.put(crossZipKey, this.alertForm.getItem(4).getText());
                this.airportSearch.put(crossCheck1Key, new Boolean(((Widget) this.alertForm.getItem(2)).enabled));
                this.airportSearch.put(crossCheck2Key, new Boolean(((Widget) this.alertForm.getItem(3)).enabled));
                this.airportSearch.put(crossCheck3Key, new Boolean(((Widget) this.alertForm.getItem(4)).enabled));
                this.airportSearch.put(crossCheck4Key, new Boolean(this.alertForm.getItem(5).visible));
            } else if (screenId == 9) {
                this.airportSearch.put(cityNameKey, this.alertForm.getItem(0).getText());
                this.airportSearch.put(cityStateKey, this.alertForm.getItem(1).getText());
            } else if (screenId == 27 && this.history.size() > 0) {
                this.history.pop();
                // Maps & Traffic's cursor address goes back to the map, which closed under it: the
                // car's, or a new map's place
                if (this.screenMode == 11) {
                    this.popScreen();
                    if (this.trafficScreen.targetLocation == null) {
                        this.startScreen();
                    } else {
                        new TrafficScreen(this, TrafficScreen.VIEW_MAP).showLocation(this.trafficScreen.targetLocation);
                    }
                    return;
                }
            }
            this.goBack();
            Displayable displayable;
            GameScreen previous;
            // After going back, a favorites list that is now on top is told with -2, so it can
            // refresh itself.
            if ((displayable = DisplayManager.current()) instanceof GameScreen && (previous = (GameScreen) displayable).listener != null
                    && previous.listener instanceof FavoritesController) {
                ((FavoritesController) previous.listener).onChildEvent(this, -2);
            }
            return;
        }
        if (command == 67) {
            if (this.navigationScreen != null) {
                this.navigationScreen.handleExtraCommand(this.alertForm, 3);
            }
            if (this.loader != null) {
                this.loader.cancelled = true;
                this.loader = null;
            }
            if (this.screenMode == 7) {
                this.parent.onChildEvent(this, -4);
            }
            return;
        }
        // A full cancel. It stops navigation, the loader and reverse geocoding, clears all search
        // state through reset, and hides the loading indicator.
        if (command == 3) {
            if (this.navigationScreen != null) {
                this.navigationScreen.handleExtraCommand(this.alertForm, 3);
            }
            if (this.loader != null) {
                this.loader.cancelled = true;
                this.loader = null;
            }
            if (this.voiceInput != null) {
                this.voiceInput.update();
            }
            this.airportSearch.reset();
            ScreenState.hideLoading();
            return;
        }
        // Commands 66 and 233 skip this block and reach the Edit Route popup at the end of the
        // method.
        if (command != 66 && command != 233) {
            if (command == 69) {
                GameScreen target;
                if ((target = this.alertForm) == null) {
                    target = (GameScreen) DisplayManager.current();
                }
                if (target != null && target.hintBubble != null) {
                    target.hintBubble.hide();
                }
                if (this.screenMode == 7) {
                    this.parent.onChildEvent(this, -4);
                }
                return;
            }
            // The popup's right command turns the highlighted entry into the same command its own
            // item would send. For example, "Destination" becomes 213, and the code below then
            // opens a destination editor.
            if (command == 70) {
                GameScreen target;
                if ((target = this.alertForm) == null) {
                    target = (GameScreen) DisplayManager.current();
                }
                if (target != null && target.hintBubble != null) {
                    String label;
                    if ((label = target.hintBubble.selectedLabel()).equals("Origin")) {
                        command = 212;
                    } else if (label.equals("Destination")) {
                        command = 213;
                    } else if (label.equals("Route Style")) {
                        command = 214;
                    }
                }
            }
            if (command != 212 && command != 213) {
                if (command == 214) {
                    this.openScreen(21);
                    return;
                }
                // Cases that end with "break dispatch" and those that end with a plain break all
                // reach the return that follows the switch. The label only makes the exit explicit
                // from inside the nested switches.
                dispatch:
                switch (screenId) {
                    case -2147483648:
                        this.handleDirectionsCommand(command);
                        return;
                    case -110:
                        switch (command) {
                            case 101:
                                // What the first menu entry does depends on the mode. 4 fetches a
                                // GPS fix, 2 returns to the parent at once, 1 drops the stored
                                // origin and opens Directions, 6 fetches a fix on this form, and 5
                                // reports result 1 to the parent.
                                this.pendingKind = 0;
                                if (this.screenMode == 4) {
                                    this.pendingLocation = null;
                                    // markReturn records this screen as the return point before
                                    // the parent takes over.
                                    DisplayManager.markReturn(this);
                                    ScreenState.showLoading(4, "Getting data, wait..", RetryingLoader.busyIcon);
                                    this.loader = new RetryingLoader(this, 1, false);
                                    this.loader.scheduleRetry();
                                    return;
                                }
                                if (this.screenMode == 2) {
                                    this.pendingLocation = null;
                                    DisplayManager.markReturn(this);
                                    this.parent.onChildEvent(this, 219);
                                    return;
                                }
                                if (this.screenMode == 1) {
                                    this.airportSearch.remove(originKey);
                                    this.airportSearch.remove(routeOptionKey);
                                    this.dropParentRouteScreen();
                                    this.openScreen(Integer.MIN_VALUE);
                                    return;
                                }
                                if (this.screenMode == 6) {
                                    this.loader = new RetryingLoader(this, 1, false);
                                    this.loader.scheduleRetry();
                                    this.alertForm.showAlert(4, "Getting data, wait..", RetryingLoader.busyIcon);
                                    return;
                                }
                                if (this.screenMode == 5) {
                                    this.clearStack();
                                    this.parent.onChildEvent(this, 1);
                                    return;
                                }
                                break;
                            case 102:
                                new FavoritesController(this).changeMode(0, (Object) null);
                                return;
                            case 103:
                                new FavoritesController(this).changeMode(1, (Object) null);
                                return;
                            // Entries 104 to 108 go through chooseInput, which applies the
                            // typed/spoken preference. pendingKind records which kind of place is
                            // being looked for.
                            case 104:
                                this.pendingKind = 5;
                                this.chooseInput(2);
                                return;
                            case 105:
                                this.pendingKind = 5;
                                this.chooseInput(5);
                                return;
                            case 106:
                                this.pendingKind = 3;
                                this.chooseInput(8);
                                return;
                            case 107:
                                this.chooseInput(11);
                                return;
                            case 108:
                                this.pendingKind = 2;
                                this.chooseInput(14);
                                return;
                            default:
                                return;
                        }
                        break;
                    case 2:
                        switch (command) {
                            case 204:
                                this.voiceFlow = false;
                                this.openScreen(3);
                                break dispatch;
                            case 205:
                                this.startVoiceInput(2);
                                break;
                            default:
                                break;
                        }
                        return;
                    case 3:
                        // Right command 4 only submits while the Done item is visible.
                        // updateDoneItem shows it once the address is complete enough.
                        if (command == 4 && this.alertForm.getItem(4).visible) {
                            this.submitAddress(0, -1, 1, 2, 3, this.forceRefresh);
                            return;
                        }
                        if (command != 203 && command != -106) {
                            // -117 accepts the city, state or zip suggested while typing the
                            // street. -118 dismisses them. Both apply only while the street field
                            // has focus.
                            if (command == -117 && this.alertForm.focusedIndex() == 0) {
                                this.applySuggestions(3, 1, 2, 3, 4);
                                return;
                            }
                            if (command == -118 && this.alertForm.focusedIndex() == 0) {
                                this.updateLocationFields(1, 2, 3);
                                this.clearSuggestions(1, 2, 3);
                                return;
                            }
                            if (command != -100 && command != 1008) {
                                // On -104, when focus is on city or state, forceRefresh is cleared
                                // because those fields may now hold hand-typed text. Then Done and
                                // the zip field are updated.
                                if (command == -104 && (this.alertForm.focusedIndex() == 1 || this.alertForm.focusedIndex() == 2)) {
                                    this.forceRefresh = false;
                                    this.updateDoneItem(3);
                                    this.updateLocationFields(1, 2, 3);
                                    return;
                                }
                                break;
                            }
                            if (this.alertForm.focusedIndex() == 1) {
                                this.openSuggestions(1, cityKey, 32, command, false);
                                return;
                            }
                            if (this.alertForm.focusedIndex() == 0) {
                                boolean matched = false;
                                String text = this.alertForm.getFieldText(0);
                                this.currentTextLength = text.length();
                                String completion = "";
                                Vector match = null;
                                // Completion runs only when exactly one character was added. For
                                // example, going from "12 Ma" to "12 Mai" looks up a completion,
                                // while deleting a character or pasting text does not.
                                // completeInput returns the completion text followed by city,
                                // state and zip.
                                if (this.currentTextLength == this.lastTextLength + 1) {
                                    completion = (String) (match = this.airportSearch.completeInput(text)).elementAt(0);
                                    // indexOf(32) is the position of the first space. When the
                                    // whole text has no completion and a space exists after the
                                    // first character, the street name after the house number is
                                    // completed instead.
                                    int space = text.indexOf(32);
                                    if (completion != null && completion.length() != 0 || space <= 0) {
                                        if (completion != null && completion.length() > 0) {
                                            matched = true;
                                        }
                                    } else {
                                        // complete the street name after the house number
                                        completion = this.airportSearch.completeName(text.substring(space + 1));
                                    }
                                }
                                this.lastTextLength = this.currentTextLength;
                                // On keypads without a full keyboard, the street field switches to
                                // input mode 3 once a space follows the house number, and back to
                                // mode 1 when the space is removed. showAddressHint makes each
                                // switch happen once.
                                if (text != null && text.length() > 0 && !Settings.fullKeyboard) {
                                    if (text.indexOf(" ") > 0 && !this.showAddressHint) {
                                        this.alertForm.getItem(0).setInputMode(3);
                                        this.showAddressHint = true;
                                    } else if (text.indexOf(" ") < 0 && this.showAddressHint) {
                                        this.alertForm.getItem(0).setInputMode(1);
                                        this.showAddressHint = false;
                                    }
                                }
                                if (completion != null && completion.length() > 0) {
                                    this.alertForm.getItem(0).setCompletion(completion);
                                    if (matched) {
                                        String city = (String) match.elementAt(1);
                                        String state = (String) match.elementAt(2);
                                        String zip = (String) match.elementAt(3);
                                        // Suggestions go into the fields that are in use. If city
                                        // is enabled, city and state are filled. If only zip is
                                        // enabled, the zip is filled, or, when the match has no
                                        // zip, city and state are turned back on and zip is turned
                                        // off.
                                        if (((Widget) this.alertForm.getItem(1)).enabled) {
                                            this.alertForm.getItem(1).editor.setSuggestion(city);
                                            this.alertForm.getItem(2).editor.setSuggestion(state);
                                        } else if (((Widget) this.alertForm.getItem(3)).enabled) {
                                            if (zip != null && zip.length() != 0) {
                                                this.alertForm.getItem(3).editor.setSuggestion(zip);
                                            } else {
                                                this.alertForm.getItem(1).editor.setSuggestion(city);
                                                this.alertForm.getItem(2).editor.setSuggestion(state);
                                                this.alertForm.getItem(1).setEnabled(true);
                                                this.alertForm.getItem(2).setEnabled(true);
                                                this.alertForm.getItem(3).setEnabled(false);
                                            }
                                        }
                                    }
                                }
                            } else if (this.alertForm.focusedIndex() == 2) {
                                this.openSuggestions(2, stateKey, 34, command, false);
                                return;
                            }
                            // Every other edit or focus change re-checks whether Done can be shown
                            // and which of city/state or zip stays enabled.
                            this.updateDoneItem(3);
                            this.updateLocationFields(1, 2, 3);
                            return;
                        }
                        this.submitAddress(0, -1, 1, 2, 3, this.forceRefresh);
                        return;
                    case 5:
                        switch (command) {
                            case 204:
                                this.voiceFlow = false;
                                this.openScreen(6);
                                break dispatch;
                            case 205:
                                this.startVoiceInput(5);
                                break;
                            default:
                                break;
                        }
                        return;
                    case 6:
                        // The intersection form uses the same rules as the address form, shifted
                        // one item: streets 0 and 1, city 2, state 3, zip 4, Done 5.
                        if (command == 4 && this.alertForm.getItem(5).visible) {
                            this.submitAddress(0, 1, 2, 3, 4, this.forceRefresh);
                            return;
                        }
                        if (command != 203 && command != -106) {
                            if (command == -117 && (this.alertForm.focusedIndex() == 0 || this.alertForm.focusedIndex() == 1)) {
                                this.applySuggestions(6, 2, 3, 4, 5);
                                return;
                            }
                            if (command == -118 && (this.alertForm.focusedIndex() == 0 || this.alertForm.focusedIndex() == 1)) {
                                this.clearSuggestions(2, 3, 4);
                                return;
                            }
                            if (command != -100 && command != 1008) {
                                if (command == -104 && (this.alertForm.focusedIndex() == 2 || this.alertForm.focusedIndex() == 3)) {
                                    this.forceRefresh = false;
                                    this.updateDoneItem(6);
                                    this.updateLocationFields(2, 3, 4);
                                    return;
                                }
                                break;
                            }
                            if (this.alertForm.focusedIndex() == 2) {
                                this.openSuggestions(2, cityKey, 32, command, false);
                                return;
                            }
                            if (this.alertForm.focusedIndex() == 3) {
                                this.openSuggestions(3, stateKey, 34, command, false);
                                return;
                            }
                            // Completion runs only while one of the two street fields has focus.
                            // completeStreet also tries to fill city, state or zip from the pair
                            // of streets.
                            if (this.alertForm.focusedIndex() == 0 || this.alertForm.focusedIndex() == 1) {
                                this.completeStreet(this.alertForm.focusedIndex());
                            }
                            this.updateDoneItem(6);
                            this.updateLocationFields(2, 3, 4);
                            return;
                        }
                        this.submitAddress(0, 1, 2, 3, 4, this.forceRefresh);
                        return;
                    case 8:
                        if (command == 204) {
                            this.voiceFlow = false;
                            this.openScreen(9);
                            return;
                        }
                        if (command == 205) {
                            this.startVoiceInput(8);
                            return;
                        }
                        break;
                    case 9:
                        if (command != 203 && command != -106) {
                            if (this.alertForm.focusedIndex() == 0 && (command == -100 || command == 1008)) {
                                this.openSuggestions(0, cityKey, 32, command, true);
                                return;
                            }
                            if (this.alertForm.focusedIndex() == 1 && (command == -100 || command == 1008)) {
                                this.openSuggestions(1, stateKey, 34, command, false);
                                return;
                            }
                            break;
                        }
                        // Both fields must be non-blank and the state must be one of stateCodes,
                        // in any letter case. Only then is a city-type Location (typeCode 5)
                        // looked up. The result arrives through onItemEvent.
                        if (this.alertForm.getFieldValue(0).trim().length() != 0 && this.alertForm.getFieldValue(1).trim().length() != 0) {
                            String state;
                            if (!isStateCode(state = this.alertForm.getFieldValue(1))) {
                                this.alertForm.focus(1);
                                this.alertForm.showMessage("Your entry \"" + state + "\" does not match any State.");
                                return;
                            }
                            if (this.searchWorker != null) {
                                this.searchWorker.stopWorker();
                                this.searchWorker = null;
                            }
                            Location cityLocation;
                            (cityLocation = new Location()).typeCode = 5;
                            cityLocation.city = this.alertForm.getFieldValue(0);
                            cityLocation.region = this.alertForm.getFieldValue(1);
                            this.alertForm.focus(0);
                            this.airportSearch.put(addressKey, cityLocation);
                            this.alertForm.showMessageAlert("Getting Address");
                            this.airportSearch.confirmSelection();
                            return;
                        }
                        this.alertForm.focus(0);
                        this.alertForm.showMessage("You must enter city and state.");
                        return;
                    case 11:
                        if (command == 204) {
                            this.voiceFlow = false;
                            this.searchController = new SearchController(this, 2);
                            this.searchController.refresh();
                            return;
                        }
                        if (command == 205) {
                            this.startVoiceInput(11);
                            return;
                        }
                        break;
                    case 14:
                        if (command == 204) {
                            this.voiceFlow = false;
                            this.openScreen(15);
                            return;
                        }
                        if (command == 205) {
                            this.startVoiceInput(14);
                            return;
                        }
                        break;
                    case 15: {
                        // -101 means a suggestion was picked. Focus moves to Done with the caret
                        // reset. If no Done item exists, the code breaks out without moving focus.
                        if (command == -101) {
                            this.airportSelected = true;
                            this.lastQuery = this.alertForm.getFieldText(0);
                            this.alertForm.getItem(0).autoComplete = true;
                            if (this.alertForm.getItem(1) != null) {
                                this.alertForm.focus(1);
                                this.alertForm.getItem(0).setCaret(0);
                                return;
                            }
                            break;
                        }
                        if (command != 203 && command != 1008 && command != -106) {
                            if (command == -100) {
                                String text;
                                // The comparison ignores case, so changing only the case of the
                                // text does not start another search.
                                if ((text = this.alertForm.getFieldText(0)).equalsIgnoreCase(this.lastQuery)) {
                                    return;
                                }
                                this.airportSelected = false;
                                this.alertForm.getItem(0).autoComplete = false;
                                this.lastQuery = text;
                                this.inputScreen = this.alertForm.suggestionList();
                                // Reuses a worker that is still running. A stopped worker is
                                // restarted in airport mode 4, and start is called only when its
                                // thread is not alive, so start is never called twice on a running
                                // thread.
                                if (this.searchWorker == null) {
                                    this.searchWorker = new SearchWorker(this, this.airportSearch, 4);
                                    this.searchWorker.running = true;
                                    this.searchWorker.start();
                                } else if (!this.searchWorker.running) {
                                    this.searchWorker.running = true;
                                    this.searchWorker.mode = 4;
                                    if (!this.searchWorker.isAlive()) {
                                        this.searchWorker.start();
                                    }
                                }
                                this.searchWorker.enqueue(text);
                                return;
                            }
                            break;
                        }
                        if (this.searchWorker != null) {
                            this.searchWorker.stopWorker();
                            this.searchWorker = null;
                        }
                        this.alertForm.notice = null;
                        // Fewer than three non-blank characters are rejected before any lookup.
                        if (this.alertForm.getFieldValue(0).trim().length() < 3) {
                            this.alertForm.showMessage("You must enter 3 or more letters.");
                            this.alertForm.focus(0);
                            return;
                        }
                        this.gpsMode = false;
                        String query = this.alertForm.getFieldValue(0);
                        if (this.airportSelected) {
                            // a picked suggestion reads "XYZ: name", keep only the code
                            if (query != null && query.length() > 3 && query.indexOf(58) == 3) {
                                this.airportSearch.put(airportQueryKey, query.substring(0, 3));
                            } else {
                                this.airportSearch.put(airportQueryKey, query);
                            }
                            this.airportSearch.selectAirport();
                            break;
                        }
                        this.airportSearch.put(airportQueryKey, query);
                        this.alertForm.showMessageAlert("Getting Address");
                        // Free text is searched around the current location. The result list comes
                        // back as event 10 and opens screen 18.
                        this.airportSearch.searchFromCurrentLocation();
                        return;
                    }
                    case 18:
                        // List commands are 100 plus the index, so 100 to 199 covers the first
                        // hundred airports.
                        if (command >= 100 && command < 200) {
                            Location airport = (Location) this.airportList.elementAt(command - 100);
                            this.airportSearch.put(addressKey, airport);
                            // the details name the airport by the query: the picked one's code, not the typed text
                            this.airportSearch.put(airportQueryKey, airport.name);
                            this.selectAirport(airport);
                            return;
                        }
                        break;
                    case 19:
                        if (command >= 100) {
                            Location address = (Location) this.airportList.elementAt(command - 100);
                            this.airportSearch.put(addressKey, address);
                            this.selectAddress(address);
                            return;
                        }
                        break;
                    case 20: {
                        Location address;
                        // The group is built before the switch, so both Save (208) and Drive From
                        // (210) store the place as a recent entry.
                        FavoritePlace place = Dispatcher.newGroupFromPlace(address = (Location) this.airportSearch.get(addressKey), false);
                        switch (command) {
                            case 207:
                                this.airportSearch.put(destKey, address);
                                // Drive To stores the destination and its favorites group, then
                                // requests the route. With no stored route style and "ask each
                                // time" set, requestRoute shows the style list first.
                                this.airportSearch.put(routeEntryKey, Dispatcher.newGroupFromPlace(address, false));
                                this.requestRoute();
                                break dispatch;
                            case 208:
                                Dispatcher.saveGroup(place);
                                new FavoritesController(this).changeMode(2, address);
                                break;
                            case 209:
                                this.showOnMap(address);
                                break dispatch;
                            case 210:
                                this.airportSearch.put(originKey, address);
                                this.airportSearch.put(routeOptionKey, Dispatcher.newGroupFromPlace(address, false));
                                Dispatcher.saveGroup(place);
                                this.dropParentRouteScreen();
                                this.openScreen(Integer.MIN_VALUE);
                                break dispatch;
                            case 219:
                                this.pendingLocation = address;
                                DisplayManager.markReturn(this);
                                this.parent.onChildEvent(this, 219);
                                break dispatch;
                            default:
                                break;
                        }
                        return;
                    }
                    case 21:
                        if (command >= 100 && command < 200) {
                            int[] ids;
                            // The chosen style id is ids[command - 100]. For example, command 102
                            // takes the third style id.
                            int style = (ids = UserStore.getIdsForKey(PrefFlags.CODES_MAIN[0]))[command - 100];
                            this.airportSearch.put(routeStyleKey, new Integer(style));
                            this.popScreen();
                            Displayable displayable;
                            // When the style list was opened from Directions, that screen is
                            // rebuilt so its Route field shows the new style. Otherwise the list
                            // was opened by requestRoute, which is now asked again.
                            if ((displayable = DisplayManager.current()) instanceof GameScreen
                                    && ((GameScreen) displayable).selectedIndex == Integer.MIN_VALUE) {
                                this.popScreen();
                                this.openScreen(Integer.MIN_VALUE);
                                break;
                            }
                            ScreenState.flushDisplay();
                            this.requestRoute();
                            return;
                        }
                        break;
                    case 27:
                        this.handleDetailsCommand(command);
                        break;
                    case 32:
                        this.handleSuggestionCommand(32, command);
                        return;
                    case 33: {
                        if (command < 100 && command != -106) {
                            break;
                        }
                        Location chosen = (Location) this.airportList.elementAt(command - 100);
                        Location address;
                        (address = (Location) this.airportSearch.get(addressKey)).city = chosen.city;
                        address.region = chosen.region;
                        this.forceRefresh = true;
                        this.airportSearch.put(addressKey, address);
                        this.alertForm.showMessageAlert("Getting Address");
                        this.airportSearch.commitSelection(this.forceRefresh);
                        return;
                    }
                    case 34:
                        this.handleSuggestionCommand(34, command);
                        return;
                    default:
                        break;
                }
                return;
            }
            DisplayManager.markReturn(this);
            // Editing the destination starts a child RouteScreen in mode 0 and editing the origin
            // one in mode 1. From a search (mode 7), the child stays in mode 7.
            int mode = command == 213 ? 0 : 1;
            if (this.screenMode == 7) {
                mode = 7;
            }
            RouteScreen editor = new RouteScreen(this, mode);
            if (this.screenMode == 7) {
                Integer searchMode;
                if ((searchMode = (Integer) this.airportSearch.get(SearchController.modeKey)) != null) {
                    editor.airportSearch.put(SearchController.modeKey, searchMode);
                }
                Location location;
                if ((location = (Location) this.airportSearch.get(SearchController.locationKey)) != null) {
                    editor.airportSearch.put(SearchController.locationKey, location);
                }
            }
            // Each RouteScreen has its own AirportSearch state, so origin, destination, their
            // favorites groups and the route style are copied into the child. Directions rebuilt
            // there then shows the current route.
            editor.airportSearch.put(originKey, this.airportSearch.get(originKey));
            editor.airportSearch.put(destKey, this.airportSearch.get(destKey));
            editor.airportSearch.put(routeOptionKey, this.airportSearch.get(routeOptionKey));
            editor.airportSearch.put(routeEntryKey, this.airportSearch.get(routeEntryKey));
            editor.airportSearch.put(routeStyleKey, this.airportSearch.get(routeStyleKey));
            editor.startScreen();
            return;
        }
        // Edit Route stops any navigation and pending GPS request, then shows a popup over the
        // current screen. It lists Origin, Destination and Route Style, or only Route Style in
        // mode 7. The popup sends 70 to pick and 69 to close.
        if (this.navigationScreen != null) {
            this.navigationScreen.suspendNavigation();
            this.navigationScreen = null;
        }
        if (this.loader != null) {
            this.loader.cancelled = true;
            this.loader = null;
        }
        ScreenState.hideLoading();
        GameScreen current;
        (current = (GameScreen) DisplayManager.current()).hintBubble = new PopupPanel("Edit Route");
        String[] labels = {"Origin", "Destination", "Route Style"};
        int[] ids = {212, 213, 214};
        if (this.screenMode == 7) {
            labels = new String[]{"Route Style"};
            ids = new int[]{214};
        }
        current.hintBubble.setRightCommandId(70);
        current.hintBubble.setLeftCommandId(69);
        current.hintBubble.setItems(labels, ids);
        current.hintBubble.host = current;
        current.hintBubble.show();
    }

    /**
     * Two sources report here. AirportSearch sends progress (-6), error text (6), several matches
     * (10) and one match (11). StatusForm sends a reverse-geocode result (0), or a failure (1 or
     * 2), in which case the raw coordinates are used.
     */
    public final void onItemEvent(Alert operation, int event) {
        Displayable displayable;
        if ((displayable = ScreenState.currentDisplayable()) instanceof AlertForm) {
            this.alertForm = (AlertForm) displayable;
        }
        // The screen id is read from the form currently shown, which may be newer than the one
        // that started the lookup.
        int screenId = this.alertForm.selectedIndex;
        if (operation instanceof AirportSearch) {
            switch (event) {
                case -6:
                    if (this.alertForm != null) {
                        this.alertForm.updateProgress(this.airportSearch.selectedIndex);
                    }
                    break;
                case 6: {
                    String message = (String) this.airportSearch.get(errorKey);
                    this.alertForm.showMessage(message);
                    return;
                }
                case 10:
                    switch (screenId) {
                        case 3:
                        case 6: {
                            // hasRatingKey tells whether the matches differ by city. If so, the
                            // cities list (33) is shown first, and otherwise the address list
                            // (19).
                            Boolean multiple = (Boolean) this.airportSearch.get(hasRatingKey);
                            boolean showCities = false;
                            if (multiple != null) {
                                showCities = multiple;
                            }
                            if (showCities) {
                                this.openScreen(33);
                                return;
                            }
                            this.openScreen(19);
                            return;
                        }
                        case 9:
                            this.openScreen(19);
                            return;
                        case 15:
                            this.openScreen(18);
                            return;
                        default:
                            return;
                    }
                case 11: {
                    this.gpsMode = false;
                    Location address = (Location) this.airportSearch.get(addressKey);
                    switch (screenId) {
                        case 3:
                        case 6:
                        case 9:
                            // A city lookup result gets typeCode 5 and is named after its city, so
                            // later titles and favorites show the city.
                            if (screenId == 9) {
                                address.typeCode = 5;
                                address.name = address.city;
                            }
                            this.selectAddress(address);
                            return;
                        case 15:
                            address.typeCode = 4;
                            this.selectAirport(address);
                            return;
                        default:
                            return;
                    }
                }
                default:
                    break;
            }
            return;
        }
        if (operation instanceof StatusForm) {
            switch (event) {
                case 0:
                case 1:
                case 2: {
                    ScreenState.hideLoading();
                    Location location;
                    // On failure the stored fix Location becomes typeCode 3 and is used as it is.
                    // On success the geocoded Location replaces it under addressKey.
                    if (event != 0) {
                        (location = (Location) this.airportSearch.get(addressKey)).typeCode = 3;
                    } else {
                        location = (Location) this.voiceInput.get(StatusForm.SUCCESS_TOKEN);
                        this.airportSearch.put(addressKey, location);
                    }
                    // Only modes 8 and 6 turn the fix into a named point. Mode 8 offers to save it
                    // as a favorite, and mode 6 hands it and its group to the parent with 219.
                    if (this.screenMode != 8 && this.screenMode != 6) {
                        break;
                    }
                    location.name = Dispatcher.newMarkPointName();
                    FavoritePlace place;
                    (place = Dispatcher.newGroupFromPlace(location, false)).label = location.name;
                    if (this.screenMode == 8) {
                        new FavoritesController(this).changeMode(2, location);
                        return;
                    }
                    if (this.screenMode == 6) {
                        this.pendingLocation = location;
                        this.pendingRoute = place;
                        this.parent.onChildEvent(this, 219);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * -4 means the whole flow ends, so it is passed straight up. Other results are interpreted by
     * the type of the child that sent them.
     */
    public final void onChildEvent(ScreenState child, int result) {
        if (result == -4) {
            this.parent.onChildEvent(this, -4);
            return;
        }
        if (child instanceof FavoritesController) {
            FavoritesController chooserScreen = (FavoritesController) child;
            // Result 0 is a pick from the chooser shown directly. Result 3 is a pick made over
            // another screen, which is popped first.
            if (result == 0 || result == 3) {
                if (result == 3) {
                    this.popScreen();
                } else {
                    this.chooser = chooserScreen;
                }
                this.gpsMode = false;
                FavoritePlace place;
                if (chooserScreen.favoritesMode) {
                    place = (FavoritePlace) chooserScreen.store.get(FavoritesController.favoriteKey);
                    this.airportSearch.put(savedPlaceKey, place);
                } else {
                    place = (FavoritePlace) chooserScreen.store.get(FavoritesController.recentKey);
                    this.airportSearch.put(recentPlaceKey, place);
                }
                Location location = null;
                // Place kinds 0 and 2 carry a point of interest and switch on gpsMode. Kinds 1 and
                // 3 carry a plain stop point. For any other kind, location stays null.
                if (place.kind != 0 && place.kind != 2) {
                    if (place.kind == 1 || place.kind == 3) {
                        this.gpsMode = false;
                        this.airportSearch.put(addressKey, place.stopPoint);
                        location = place.stopPoint;
                    }
                } else {
                    this.gpsMode = true;
                    this.airportSearch.put(selectedKey, place.poi);
                    location = place.poi.poi.address;
                }
                if (this.destinationMode) {
                    this.showPlaceOnMap(place, location);
                    return;
                }
                switch (this.screenMode) {
                    case 0:
                        this.airportSearch.put(destKey, location);
                        this.airportSearch.put(routeEntryKey, place);
                        // With "ask each time" set, any style chosen earlier is dropped, so
                        // requestRoute asks again for this route.
                        if (PrefFlags.values[0] == CodeTable.askEachTime) {
                            this.airportSearch.remove(routeStyleKey);
                        }
                        this.requestRoute();
                        return;
                    case 1:
                        this.airportSearch.put(originKey, location);
                        this.airportSearch.put(routeOptionKey, place);
                        this.dropParentRouteScreen();
                        this.openScreen(Integer.MIN_VALUE);
                        return;
                    case 2:
                        DisplayManager.markReturn(this);
                        this.pendingKind = 5;
                        this.pendingLocation = location;
                        this.parent.onChildEvent(this, 219);
                        return;
                    case 4:
                        this.pendingLocation = location;
                        this.parent.onChildEvent(this, 219);
                        return;
                    case 5:
                        // Mode 5 returns the picked place under resultPlaceKey. Both screen stacks
                        // are cleared first, so nothing from this flow stays on display.
                        child.clearStack();
                        this.clearStack();
                        this.airportSearch.put(resultPlaceKey, place);
                        this.parent.onChildEvent(this, 0);
                        return;
                    case 6:
                        this.pendingLocation = location;
                        this.pendingRoute = Dispatcher.resetGroup(place);
                        this.parent.onChildEvent(this, 219);
                        return;
                    case 10:
                        this.airportSearch.put(addressKey, location);
                        this.subMode = 1;
                        this.openScreen(27);
                        break;
                    default:
                        break;
                }
            }
            return;
        }
        if (child instanceof SearchController) {
            SearchController search = (SearchController) child;
            this.gpsMode = true;
            // Result 0 is a single chosen place. It is marked selected, stored and linked into
            // recents, and then the details screen is opened. Result 1 is a place picked from a
            // result list, and the whole list and index are kept for paging.
            if (result == 0) {
                PoiRatingInfo poi;
                (poi = (PoiRatingInfo) search.state.get(SearchController.selectedItemKey)).selected = true;
                this.airportSearch.put(selectedKey, poi);
                Dispatcher.updateLink(poi);
                this.popAndOpen(1, 27);
                return;
            }
            if (result == 1) {
                Vector results = search.visibleItems;
                int index = search.firstItemIndex;
                this.atOrigin = search.atOrigin;
                this.lastLocation = search.currentPoint;
                this.nearbyHint = search.onRoute;
                this.routeSession = search.currentStop;
                PoiRatingInfo poi = (PoiRatingInfo) results.elementAt(index);
                this.airportSearch.put(resultsKey, results);
                this.airportSearch.put(selectedKey, poi);
                this.airportSearch.put(placeIndexKey, new Integer(index));
                this.airportSearch.put(countKey, new Integer(results.size()));
                this.subMode = 0;
                this.openScreen(27);
            }
            return;
        }
        if (child instanceof TrafficScreen) {
            TrafficScreen traffic = (TrafficScreen) child;
            // Result 1 is ignored. Result 0 is a map cursor: it is pushed onto history and shown
            // as a cursor address. Result 2 is a search result picked on the map, shown with
            // paging over the map's results.
            if (result == 1) {
                return;
            }
            if (result == 0) {
                Location cursor = traffic.pickedLocation;
                this.history.push(cursor);
                this.trafficScreen = traffic;
                this.openScreen(27);
                return;
            }
            if (result == 2) {
                this.gpsMode = true;
                this.atOrigin = traffic.sortByDistance;
                this.lastLocation = traffic.resultsOrigin;
                this.nearbyHint = traffic.showNewMapOption;
                this.routeSession = traffic.routeLeg;
                Displayable displayable;
                // A details screen already on top is popped first, so only one details screen for
                // the result list is stacked.
                if ((displayable = DisplayManager.current()) instanceof GameScreen && ((GameScreen) displayable).selectedIndex == 27) {
                    this.popScreen();
                }
                this.airportSearch.put(placeIndexKey, new Integer(traffic.selectedResult));
                this.airportSearch.put(resultsKey, traffic.results);
                this.airportSearch.put(selectedKey, traffic.results.elementAt(traffic.selectedResult));
                this.airportSearch.put(countKey, new Integer(traffic.results.size()));
                this.subMode = 0;
                this.openScreen(27);
            }
            return;
        }
        if (child instanceof VoiceSearchScreen) {
            VoiceSearchScreen voice = (VoiceSearchScreen) child;
            // Results 1 to 4 are complete places read from session slots 12, 15, 14 and 13. All go
            // through selectLocation as spoken input, which may continue to the next spoken step.
            if (result == 1) {
                this.selectLocation((Location) voice.getSessionItem(12), false, true);
                return;
            }
            if (result == 2) {
                Location location = (Location) voice.getSessionItem(15);
                this.airportSearch.put(addressKey, location);
                this.selectLocation(location, false, true);
                return;
            }
            if (result == 3) {
                this.selectLocation((Location) voice.getSessionItem(14), false, true);
                return;
            }
            if (result == 4) {
                this.selectLocation((Location) voice.getSessionItem(13), false, true);
                return;
            }
            if (result == 5) {
                SearchController search = new SearchController(this, 5, true);
                Location location = (Location) voice.getSessionItem(14);
                Vector category;
                String name = (String) (category = (Vector) voice.getSessionItem(16)).elementAt(0);
                Long categoryId = (Long) category.elementAt(1);
                category.elementAt(2);
                search.state.put(SearchController.locationKey, location);
                search.state.put(SearchController.queryKey, name);
                search.state.put(SearchController.nameKey, name);
                search.state.put(SearchController.queryTextKey, name);
                search.state.put(SearchController.searchIdKey, categoryId);
                // The search type follows where the centre came from. typeCode 6 (the current
                // position set by command 1035) gives type 0, and any other place gives type 3.
                int type = 3;
                if (location.typeCode == 6) {
                    type = 0;
                }
                search.state.put(SearchController.searchStateKey, new Integer(type));
                search.refresh();
                return;
            }
            if (result == 6) {
                this.pendingKind = 7;
                SearchController search = new SearchController(this, 6, true);
                Vector category;
                String name = (String) (category = (Vector) voice.getSessionItem(16)).elementAt(0);
                Long categoryId = (Long) category.elementAt(1);
                Integer mode;
                if ((mode = (Integer) this.airportSearch.get(SearchController.modeKey)) != null) {
                    search.state.put(SearchController.modeKey, mode);
                }
                Location location;
                Object position;
                // A stored search location takes precedence. Otherwise a Coords from the voice
                // screen is turned into a Location.
                if ((location = (Location) this.airportSearch.get(SearchController.locationKey)) == null
                        && (position = voice.getSessionItem(14)) instanceof Coords) {
                    Coords point = (Coords) position;
                    (location = new Location()).latitudeE5 = point.getLatitude();
                    location.longitudeE5 = point.getLongitude();
                }
                search.state.put(SearchController.locationKey, location);
                search.state.put(SearchController.queryKey, name);
                search.state.put(SearchController.nameKey, name);
                search.state.put(SearchController.queryTextKey, name);
                search.state.put(SearchController.searchIdKey, categoryId);
                search.state.put(SearchController.searchStateKey, new Integer(7));
                search.refresh();
                return;
            }
            if (result == 7) {
                // Result 7 means speech gave text that still needs typing help. Based on the voice
                // mode and step, the text prefills the matching form (city 9, address 3,
                // intersection 6 or airport 15), which replaces the voice screen.
                this.voiceFlow = true;
                String text = voice.searchQuery;
                switch (voice.mode) {
                    case 41:
                        if (voice.step == 14) {
                            this.airportSearch.put(cityNameKey, text);
                            this.replaceScreen(9);
                            ScreenState.flushDisplay();
                            return;
                        }
                        // At step 16 the spoken text becomes a search query. Near a known
                        // Location, the type is 2, or 3 in mode 7. Near raw Coords, the type is 3
                        // with no location passed.
                        if (voice.step == 16) {
                            if (voice.getSessionItem(14) instanceof Location) {
                                Location location = (Location) voice.getSessionItem(14);
                                int type = 2;
                                if (this.screenMode == 7) {
                                    type = 3;
                                }
                                SearchController search;
                                (search = new SearchController(this, type, true)).state.put(SearchController.locationKey, location);
                                search.state.put(SearchController.queryTextKey, voice.searchQuery);
                                search.state.put(SearchController.matchKey, new Boolean(true));
                                search.state.put(SearchController.searchStateKey, new Integer(5));
                                search.refresh();
                                return;
                            }
                            if (voice.getSessionItem(14) instanceof Coords) {
                                SearchController search;
                                (search = new SearchController(this, 3, true)).state.put(SearchController.queryTextKey, voice.searchQuery);
                                search.state.put(SearchController.matchKey, new Boolean(true));
                                search.refresh();
                            }
                        }
                        break;
                    case 42:
                        if (voice.step == 14) {
                            this.airportSearch.put(cityNameKey, text);
                            this.replaceScreen(9);
                            ScreenState.flushDisplay();
                            return;
                        }
                        if (voice.step == 12) {
                            this.airportSearch.put(streetKey, text);
                            Location location;
                            String city = (location = (Location) voice.getSessionItem(14)).city;
                            String state = location.region;
                            this.airportSearch.put(streetNameKey, city);
                            this.airportSearch.put(stateValueKey, state);
                            this.replaceScreen(3);
                            ScreenState.flushDisplay();
                            return;
                        }
                        break;
                    case 43:
                        if (voice.step == 14) {
                            this.airportSearch.put(cityNameKey, text);
                            this.replaceScreen(9);
                            ScreenState.flushDisplay();
                            return;
                        }
                        if (voice.step == 12) {
                            this.airportSearch.put(crossStreet1Key, text);
                            Location location;
                            String city = (location = (Location) voice.getSessionItem(14)).city;
                            String state = location.region;
                            this.airportSearch.put(crossCityKey, city);
                            this.airportSearch.put(crossStateKey, state);
                            this.replaceScreen(6);
                            ScreenState.flushDisplay();
                            return;
                        }
                        if (voice.step == 13) {
                            Location location;
                            String city = (location = (Location) voice.getSessionItem(14)).city;
                            String state = location.region;
                            Location firstStreet = (Location) voice.getSessionItem(12);
                            String street = "";
                            if (firstStreet != null) {
                                street = firstStreet.address;
                            }
                            this.airportSearch.put(crossStreet1Key, street);
                            this.airportSearch.put(crossStreet2Key, text);
                            this.airportSearch.put(crossCityKey, city);
                            this.airportSearch.put(crossStateKey, state);
                            // Focus goes to item 1 (Street 2) on the rebuilt intersection form.
                            // createAddressForm reads this value once and removes it.
                            this.airportSearch.put(focusKey, new Integer(1));
                            this.replaceScreen(6);
                            ScreenState.flushDisplay();
                            return;
                        }
                        break;
                    case 44:
                        this.airportSearch.put(cityNameKey, text);
                        this.replaceScreen(9);
                        ScreenState.flushDisplay();
                        return;
                    case 45:
                        this.airportSearch.put(airportTextKey, text);
                        this.replaceScreen(15);
                        ScreenState.flushDisplay();
                        return;
                    default:
                        break;
                }
            }
            return;
        }
        // -3 from any other child restores the current form and redraws it.
        switch (result) {
            case -3:
                this.alertForm.restore();
                ScreenState.flushDisplay();
                break;
            default:
                break;
        }
    }

    /**
     * When stop is true, any prompt is cut off and a tone is played. Otherwise the prompt for rule
     * "6" is built with the preferred route style. A failure to play is ignored, so routing goes
     * on silently.
     */
    private static void playRoutePrompt(boolean stop) {
        if (stop) {
            AppContext.audioPlayer.stop();
            AppInfo.getInstance().playTone(822);
            return;
        }
        int style = PrefFlags.values[0];
        TxNode message = AppContext.promptNodes.findRule("6");
        MenuItem[] elements = AppContext.audioPlayer.buildPrompt(message, style);
        try {
            AppContext.audioPlayer.play(elements, AppInfo.getInstance().getAudioType());
        } catch (Exception e) {
        }
    }

    /**
     * Finishes a choice. In a voice flow, the next spoken step is tried first. Then the mode
     * decides the result: 1 sets the origin, 0 routes to the place, 5 returns it, and 11 maps it.
     * Modes 2, 4 and 6 hand it to the parent with 219.
     */
    private void selectLocation(Location location, boolean showDetails, boolean fromVoice) {
        if (this.voiceFlow) {
            boolean skipVoice = false;
            GameScreen current;
            if ((current = (GameScreen) ScreenState.currentDisplayable()) instanceof AlertForm) {
                GameScreen form = (AlertForm) current;
                // On the intersection form or the address list, allowRoute (both streets and a
                // locality typed) skips the voice steps, so the choice is used at once.
                if (this.allowRoute && (form.selectedIndex == 6 || form.selectedIndex == 19)) {
                    skipVoice = true;
                }
            }
            if (!skipVoice && continueVoiceFlow(this.voiceScreen.mode, this.voiceScreen.step, location, false, this.voiceScreen)) {
                return;
            }
        }
        this.gpsMode = false;
        FavoritePlace place = Dispatcher.newGroupFromPlace(location, false);
        if (this.screenMode != 2 && this.screenMode != 6 && this.screenMode != 4) {
            if (this.screenMode == 1) {
                this.airportSearch.put(originKey, location);
                this.airportSearch.put(routeOptionKey, Dispatcher.newGroupFromPlace(location, false));
                this.dropParentRouteScreen();
                this.openScreen(Integer.MIN_VALUE);
                return;
            }
            if (this.screenMode == 0) {
                // Airports (showDetails) open the details screen. When the lookup returned exactly
                // one message, the address screen is shown with that message instead of starting a
                // route.
                if (showDetails) {
                    this.subMode = 3;
                    this.openScreen(27);
                    return;
                }
                if (this.airportSearch.session.messages != null && this.airportSearch.session.messages.size() == 1) {
                    this.subMode = 3;
                    this.openScreen(20);
                    ScreenState.showMessage((String) this.airportSearch.session.messages.elementAt(0), 2);
                    return;
                }
                this.airportSearch.put(destKey, location);
                this.airportSearch.put(routeEntryKey, place);
                ScreenState.hideLoading();
                if (fromVoice) {
                    playRoutePrompt(false);
                }
                if (PrefFlags.values[0] == CodeTable.askEachTime) {
                    this.airportSearch.remove(routeStyleKey);
                }
                this.requestRoute();
                return;
            }
            if (this.screenMode == 5) {
                Dispatcher.saveGroup(place);
                this.clearStack();
                this.airportSearch.put(resultPlaceKey, place);
                this.parent.onChildEvent(this, 0);
                return;
            }
            if (this.screenMode == 11) {
                if (fromVoice) {
                    playRoutePrompt(true);
                }
                this.showOnMap(location);
            }
            return;
        }
        // The handed-back location normally comes from addressKey. For spoken input in modes 2 and
        // 4 the location passed in is used instead, and mode 4 also clears dialogs and stops the
        // audio prompt.
        this.pendingLocation = (Location) this.airportSearch.get(addressKey);
        if (fromVoice) {
            if (this.screenMode == 2) {
                this.pendingLocation = location;
            } else if (this.screenMode == 4) {
                ScreenState.clearDialogs();
                playRoutePrompt(true);
                this.pendingLocation = location;
            }
        }
        this.pendingRoute = place;
        Dispatcher.saveGroup(this.pendingRoute);
        DisplayManager.markReturn(this);
        this.parent.onChildEvent(this, 219);
    }

    /**
     * Airports go to the details screen first (showDetails true), while typed addresses are used
     * at once.
     */
    private void selectAirport(Location location) {
        this.selectLocation(location, true, false);
    }

    private void selectAddress(Location location) {
        this.selectLocation(location, false, false);
    }

    /**
     * Called from the worker thread, and synchronized so two deliveries cannot interleave. Kind 4
     * (airports) shows results only while the form is not busy, kind 5 (states) always shows them,
     * and kind 1 (cities) shows each as "city,state".
     */
    public final synchronized void onSuggestions(Vector results, int kind) {
        if (kind == 4) {
            this.searchResults = results;
            if (this.inputScreen != null && !this.alertForm.isBusy()) {
                this.inputScreen.setLines(results);
                return;
            }
        } else if (kind == 5) {
            this.searchResults = results;
            if (this.inputScreen != null) {
                this.inputScreen.setLines(results);
                return;
            }
        } else if (kind == 1) {
            this.searchResults = results;
            Vector labels = new Vector();
            if (results != null && results.size() > 0) {
                for (int index = 0; index < results.size(); ++index) {
                    String city = ((Location) results.elementAt(index)).city;
                    String state = ((Location) results.elementAt(index)).region;
                    labels.addElement(city + "," + state);
                }
            }
            if (this.inputScreen != null) {
                this.inputScreen.setLines(labels);
            }
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Back pops this screen. Call dials the number stored by createCallScreen.
        if (command == backCommand) {
            super.popAndFlush();
            return;
        }
        if (command == callCommand) {
            AppContext.getInstance().dial(callNumber);
        }
    }

    /**
     * Compares with every entry, ignoring case, so a lowercase entry matches its uppercase code. A
     * null or empty entry is always rejected.
     */
    private static boolean isStateCode(String code) {
        if (code != null && code.length() != 0) {
            for (int index = 0; index < stateCodes.length; ++index) {
                if (stateCodes[index].equalsIgnoreCase(code)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    // city and state exclude the zip field and the other way round
    private void updateLocationFields(int city, int state, int zip) {
        // When the zip field has focus, its content decides: a non-empty zip turns city and state
        // off, and an empty zip turns them back on. Otherwise city and state decide: any text in
        // either turns zip off, and both empty turns zip on. For example, typing "S" into city
        // disables zip at once.
        if (this.alertForm.focusedIndex() != city && this.alertForm.focusedIndex() != state) {
            if (this.alertForm.focusedIndex() == zip) {
                if (this.alertForm.getFieldValue(zip) != null && this.alertForm.getFieldValue(zip).length() > 0) {
                    this.alertForm.getItem(city).setEnabled(false);
                    this.alertForm.getItem(state).setEnabled(false);
                    return;
                }
                this.alertForm.getItem(city).setEnabled(true);
                this.alertForm.getItem(state).setEnabled(true);
                return;
            }
            if (this.alertForm.getFieldValue(state) != null && this.alertForm.getFieldValue(state).length() > 0
                    || this.alertForm.getFieldValue(city) != null && this.alertForm.getFieldValue(city).length() > 0) {
                this.alertForm.getItem(zip).setEnabled(false);
                return;
            }
            this.alertForm.getItem(zip).setEnabled(true);
            return;
        }
        if (this.alertForm.getFieldValue(state) != null && this.alertForm.getFieldValue(state).length() > 0
                || this.alertForm.getFieldValue(city) != null && this.alertForm.getFieldValue(city).length() > 0) {
            this.alertForm.getItem(zip).setEnabled(false);
            return;
        }
        this.alertForm.getItem(zip).setEnabled(true);
    }

    /**
     * Shows Done, with right command 4, once isAddressReady passes, and hides it again, with no
     * right command (-1), when it no longer passes. Each change is applied only when the
     * visibility actually differs.
     */
    private void updateDoneItem(int screenId) {
        if (screenId == 3) {
            if (this.isAddressReady(0, -1, 1, 2, 3)) {
                if (this.alertForm.getItem(4) != null && !this.alertForm.getItem(4).visible) {
                    this.setDoneItem(4, 4, true);
                    return;
                }
            } else if (this.alertForm.getItem(4) != null && this.alertForm.getItem(4).visible) {
                this.setDoneItem(4, -1, false);
                return;
            }
        } else if (screenId == 6) {
            // allowRoute uses the stricter check, which always needs Street 2, even during speech
            // input.
            this.allowRoute = this.isAddressComplete(0, 1, 2, 3, 4);
            if (this.isAddressReady(0, 1, 2, 3, 4)) {
                if (this.alertForm.getItem(5) != null && !this.alertForm.getItem(5).visible) {
                    this.setDoneItem(5, 4, true);
                    return;
                }
            } else if (this.alertForm.getItem(5) != null && this.alertForm.getItem(5).visible) {
                this.setDoneItem(5, -1, false);
            }
        }
    }

    private void setDoneItem(int index, int command, boolean visible) {
        this.alertForm.getItem(index).setVisible(visible);
        this.alertForm.getItem(index).focusable = visible;
        this.alertForm.setRightCommand(command);
    }

    /**
     * Needs a non-blank street and, when a cross-street index is given, a non-blank cross street.
     * It also needs either non-blank city and state while the city item is enabled, or a non-blank
     * zip while the zip item is enabled. For example, street "1 Main St" with zip "12345" enabled
     * passes even with city empty.
     */
    private boolean isAddressComplete(int street, int crossStreet, int city, int state, int zip) {
        if (this.alertForm.getFieldValue(street) != null && this.alertForm.getFieldValue(street).trim().length() != 0) {
            if (crossStreet != -1 && (this.alertForm.getFieldValue(crossStreet) == null || this.alertForm.getFieldValue(crossStreet).trim().length() == 0)) {
                return false;
            }
            if (this.alertForm.getFieldValue(city) != null && this.alertForm.getFieldValue(city).trim().length() > 0 && this.alertForm.getFieldValue(state) != null
                    && this.alertForm.getFieldValue(state).trim().length() > 0 && ((Widget) this.alertForm.getItem(city)).enabled
                    || this.alertForm.getFieldValue(zip) != null && this.alertForm.getFieldValue(zip).trim().length() > 0 && ((Widget) this.alertForm.getItem(zip)).enabled) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * The same test as isAddressComplete, except that in a voice flow the cross street may be
     * empty. Speech may fill it later.
     */
    private boolean isAddressReady(int street, int crossStreet, int city, int state, int zip) {
        if (this.alertForm.getFieldValue(street) != null && this.alertForm.getFieldValue(street).trim().length() != 0) {
            if (!this.voiceFlow && crossStreet != -1
                    && (this.alertForm.getFieldValue(crossStreet) == null || this.alertForm.getFieldValue(crossStreet).trim().length() == 0)) {
                return false;
            }
            if (this.alertForm.getFieldValue(city) != null && this.alertForm.getFieldValue(city).trim().length() > 0 && this.alertForm.getFieldValue(state) != null
                    && this.alertForm.getFieldValue(state).trim().length() > 0 && ((Widget) this.alertForm.getItem(city)).enabled
                    || this.alertForm.getFieldValue(zip) != null && this.alertForm.getFieldValue(zip).trim().length() > 0 && ((Widget) this.alertForm.getItem(zip)).enabled) {
                return true;
            }
            return false;
        }
        return false;
    }

    private void showOnMap(Location location) {
        boolean hasCursor = this.history.size() > 0;
        FavoritePlace place;
        // A point of interest with no cursor is saved from its search link, which keeps the POI
        // data. Any other place is saved from its Location.
        if (this.gpsMode && !hasCursor) {
            PoiRatingInfo poi;
            place = Dispatcher.newGroupFromLink(poi = (PoiRatingInfo) this.airportSearch.get(selectedKey), false);
        } else {
            place = Dispatcher.newGroupFromPlace(location, false);
        }
        Dispatcher.saveGroup(place);
        this.trafficScreen = new TrafficScreen(this, TrafficScreen.VIEW_MAP);
        this.trafficScreen.showLocation(location);
    }

    private void showPlaceOnMap(FavoritePlace place, Location location) {
        Dispatcher.saveGroup(place);
        this.trafficScreen = new TrafficScreen(this, TrafficScreen.VIEW_MAP);
        this.trafficScreen.showLocation(location);
    }

    /**
     * Called when the Directions countdown runs out, with the same effect as choosing Get Route.
     */
    public final void execute() throws Exception {
        this.requestRoute();
    }

    public final void tick(long elapsed) throws Exception {
        int seconds;
        // The label is redrawn only when the whole-second value changes, not on every tick.
        if ((seconds = (int) elapsed / 1000) != this.lastSecond) {
            this.lastSecond = seconds;
            this.alertForm.getItem(3).setLabel(new StringBuffer().append("Get Route        <").append(seconds + 1).append(">").toString());
        }
    }

    /**
     * Sends the stored origin, destination and style to a new NavigationScreen. With no style
     * stored and the preference set to "ask each time", the style list (21) opens instead, and its
     * choice calls this method again. Cached images, the active route and the loaded airports are
     * cleared first.
     */
    private void requestRoute() {
        Integer style = (Integer) this.airportSearch.get(routeStyleKey);
        if (style == null) {
            int preferred;
            if ((preferred = PrefFlags.values[0]) == CodeTable.askEachTime) {
                this.openScreen(21);
                return;
            }
            this.airportSearch.put(routeStyleKey, new Integer(preferred));
        } else {
            style.intValue();
        }
        ImageLoader.clear();
        AppContext.activeRoute = null;
        AirportSearch.clearAirports();
        Location origin = (Location) this.airportSearch.get(originKey);
        Location destination = (Location) this.airportSearch.get(destKey);
        // A search started from navigation (mode 7) replaces that navigation. The old one is
        // suspended, this screen attaches to its parent (skipping an editing RouteScreen), and
        // every display entry beneath this one is removed.
        if (this.screenMode == 7 && this.parent instanceof NavigationScreen) {
            NavigationScreen navigation = (NavigationScreen) this.parent;
            navigation.suspendNavigation();
            this.parent = navigation.parent;
            if (this.parent instanceof RouteScreen) {
                this.parent = this.parent.parent;
            }
            DisplayManager.removeRange(0, DisplayManager.indexOf(this) - 1);
            DisplayManager.compact();
        }
        this.navigationScreen = new NavigationScreen(this);
        this.navigationScreen.onSessionUpdate(destination, origin, ((Integer) this.airportSearch.get(routeStyleKey)).intValue());
        NavigationScreen.routeSuffix = AppInfo.format(destination);
        FavoritePlace place;
        // The route's favorites group, when one exists, is stored so the destination appears among
        // recent places.
        if ((place = (FavoritePlace) this.airportSearch.get(routeEntryKey)) != null) {
            Dispatcher.saveGroup(place);
        }
    }

    /**
     * Builds the address form (3) or the intersection form (6). The item positions are passed in
     * because the street fields shift the rest. Field texts, enabled flags and Done's visibility
     * are restored from what the Back handler saved, so returning shows the earlier entry.
     */
    private AlertForm createAddressForm(int screenId, int street, int crossStreet, int city, int state, int zip, int done) {
        String streetText = "";
        String street1 = "";
        String street2 = "";
        String cityText = "";
        String stateText = "";
        String zipText = "";
        boolean cityEnabled = true;
        boolean stateEnabled = true;
        boolean zipEnabled = true;
        boolean doneVisible = false;
        Boolean flag;
        if (screenId == 3) {
            streetText = (String) this.airportSearch.get(streetKey);
            cityText = (String) this.airportSearch.get(streetNameKey);
            stateText = (String) this.airportSearch.get(stateValueKey);
            zipText = (String) this.airportSearch.get(zipKey);
            if ((flag = (Boolean) this.airportSearch.get(check1Key)) != null) {
                cityEnabled = flag;
            }
            if ((flag = (Boolean) this.airportSearch.get(check2Key)) != null) {
                stateEnabled = flag;
            }
            if ((flag = (Boolean) this.airportSearch.get(check3Key)) != null) {
                zipEnabled = flag;
            }
            if ((flag = (Boolean) this.airportSearch.get(streetCheck4Key)) != null) {
                doneVisible = flag;
            }
        } else if (screenId == 6) {
            street1 = (String) this.airportSearch.get(crossStreet1Key);
            street2 = (String) this.airportSearch.get(crossStreet2Key);
            cityText = (String) this.airportSearch.get(crossCityKey);
            stateText = (String) this.airportSearch.get(crossStateKey);
            zipText = (String) this.airportSearch.get(crossZipKey);
            if ((flag = (Boolean) this.airportSearch.get(crossCheck1Key)) != null) {
                cityEnabled = flag;
            }
            if ((flag = (Boolean) this.airportSearch.get(crossCheck2Key)) != null) {
                stateEnabled = flag;
            }
            if ((flag = (Boolean) this.airportSearch.get(crossCheck3Key)) != null) {
                zipEnabled = flag;
            }
            if ((flag = (Boolean) this.airportSearch.get(crossCheck4Key)) != null) {
                doneVisible = flag;
            }
        }
        AlertForm form = new AlertForm();
        form.listener = this;
        form.selectedIndex = screenId;
        form.setLeftCommand(2);
        form.setTitle("Address");
        if (screenId == 3) {
            form.addTextField("Street:", streetText, 4, 30);
            form.getItem(street).editor.capitalize = true;
            if (!Settings.fullKeyboard) {
                form.getItem(street).setInputMode(1);
            }
            form.getItem(street).setHint("enter number & name");
            form.getItem(street).setMultiWord(true);
            this.showAddressHint = false;
        } else if (screenId == 6) {
            form.setTitle("Intersection");
            form.addTextField("Street 1", street1, 4, 30);
            form.addTextField("Street 2", street2, 4, 30);
            form.getItem(street).editor.capitalize = true;
            form.getItem(crossStreet).editor.capitalize = true;
            form.getItem(street).setHint("example:  mary ave");
            form.getItem(crossStreet).setHint("example: main st");
            form.getItem(street).setMultiWord(true);
            form.getItem(crossStreet).setMultiWord(true);
        }
        form.addTextField("City:  ", cityText, 3, -1);
        form.addTextField("State/Province:  ", stateText, 3, 2);
        form.addTextField("Or Zip/Postcode:", zipText, 4, 7);
        if (!Settings.fullKeyboard) {
            form.getItem(zip).setInputMode(1);
        }
        form.addItem("Done", 4, 203);
        form.getItem(city).editor.capitalize = true;
        form.getItem(state).editor.capitalize = true;
        form.getItem(zip).editor.capitalize = true;
        form.getItem(city).autoComplete = true;
        form.getItem(state).autoComplete = true;
        form.getItem(done).setVisible(doneVisible);
        form.getItem(done).focusable = doneVisible;
        form.getItem(city).setEnabled(cityEnabled);
        form.getItem(state).setEnabled(stateEnabled);
        form.getItem(zip).setEnabled(zipEnabled);
        form.getItem(city).setHint("enter city");
        form.getItem(state).setHint("enter state");
        form.getItem(zip).setHint("enter zip");
        Object focus;
        // A focus request is honoured once and then removed, so later rebuilds use the default
        // focus.
        if ((focus = this.airportSearch.get(focusKey)) != null && focus instanceof Integer) {
            form.focus(((Integer) focus).intValue());
            this.airportSearch.remove(focusKey);
        }
        AppInfo.showTip(1, UiStrings.partialEntryHint, form);
        return form;
    }

    /**
     * Validates the active locality before the lookup. If state is enabled it must be a known
     * code; otherwise the zip must be five digits, or seven characters with a space at index 3.
     * For example, "12345" and "A1A 1A1" pass, while "1234A" fails on its last character.
     */
    private void submitAddress(int street, int crossStreet, int city, int state, int zip, boolean refresh) {
        if (((Widget) this.alertForm.getItem(state)).enabled) {
            String stateText;
            if (!isStateCode(stateText = this.alertForm.getFieldValue(state))) {
                // Errors move focus to the failing field. State is item 2 on the address form and
                // item 3 on the intersection form, and zip is one item further.
                if (crossStreet == -1) {
                    this.alertForm.focus(2);
                } else {
                    this.alertForm.focus(3);
                }
                this.alertForm.showMessage("Your entry \"" + stateText + "\" does not match any State.");
                return;
            }
        } else if (((Widget) this.alertForm.getItem(zip)).enabled) {
            String zipText = this.alertForm.getFieldValue(zip).trim();
            boolean valid = false;
            // five-digit US zip or a Canadian "A1A 1A1" postal code
            if (zipText.trim().length() == 5) {
                valid = true;
                for (int index = 0; index < 5; ++index) {
                    char digit;
                    if ((digit = zipText.charAt(index)) < '0' || digit > '9') {
                        valid = false;
                        break;
                    }
                }
            } else if (zipText.trim().length() == 7 && zipText.charAt(3) == ' ') {
                valid = true;
            }
            if (!valid) {
                if (crossStreet == -1) {
                    this.alertForm.focus(3);
                } else {
                    this.alertForm.focus(4);
                }
                this.alertForm.showMessage("Invalid Zip or Postal code.");
                return;
            }
        }
        if (this.searchWorker != null) {
            this.searchWorker.stopWorker();
            this.searchWorker = null;
        }
        Location address = new Location();
        if (crossStreet == -1) {
            address.address = this.alertForm.getFieldValue(street);
        } else {
            // Intersections are sent as one address string, for example "Main St AT 1st Ave".
            address.address = this.alertForm.getFieldValue(street) + " AT " + this.alertForm.getFieldValue(crossStreet);
        }
        // Only the locality that is in use is sent: city and region when the city item is enabled,
        // and otherwise the zip in extraB.
        if (((Widget) this.alertForm.getItem(city)).enabled) {
            address.city = this.alertForm.getFieldValue(city);
            address.region = this.alertForm.getFieldValue(state);
        } else {
            address.extraB = this.alertForm.getFieldValue(zip);
        }
        if (crossStreet == -1) {
            this.alertForm.focus(1);
        } else {
            this.alertForm.focus(2);
        }
        this.airportSearch.put(addressKey, address);
        this.alertForm.showMessageAlert("Getting Address");
        // The outcome comes back through onItemEvent: event 11 for one match, 10 for several, and
        // 6 for an error.
        this.airportSearch.commitSelection(refresh);
    }

    /**
     * Fills screen 27. The place comes from the top of history when a cursor is present, from the
     * POI in gpsMode, or else from addressKey. Title, body and action items depend on subMode and
     * screenMode. A cursor changes the local layout to 4 (with a city) or 5 (coordinates only).
     */
    private void buildPlaceDetails() {
        PoiRatingInfo poi = null;
        DeviceInfo details = null;
        boolean hasCursor = this.history.size() > 0;
        int subMode = this.subMode;
        String title = "";
        Location location;
        if (!hasCursor) {
            if (this.gpsMode) {
                details = (poi = (PoiRatingInfo) this.airportSearch.get(selectedKey)).poi;
                if (this.subMode == 0) {
                    // Paging for a result list. Keys 2 and 5 send 229 and 230, and the page count
                    // and index come from the stored list size and position.
                    this.alertForm.enablePaging();
                    this.alertForm.setKey(2, 229);
                    this.alertForm.setKey(5, 230);
                    int count = (Integer) this.airportSearch.get(countKey);
                    this.alertForm.pageCount = count;
                    int index = (Integer) this.airportSearch.get(placeIndexKey);
                    this.alertForm.pageIndex = index;
                }
                location = details.address;
                this.airportSearch.put(addressKey, location);
                title = details.brand;
            } else if (this.subMode == 3) {
                title = "Airport";
                (location = (Location) this.airportSearch.get(addressKey)).typeCode = 4;
                location.name = (String) this.airportSearch.get(airportQueryKey);
            } else {
                if (((location = (Location) this.airportSearch.get(addressKey)).name == null || location.name.trim().length() == 0)
                        && location.address != null) {
                    location.name = location.address;
                }
                title = location.name;
            }
        } else if ((location = (Location) this.history.peek()).city != null && location.city.length() != 0) {
            subMode = 4;
        } else {
            subMode = 5;
        }
        // coordinatesOnly is true for layout 5 or when the place has no city. The body then shows
        // raw latitude and longitude instead of an address.
        boolean coordinatesOnly = !(subMode != 5 && location.city != null && location.city.length() != 0);
        if (subMode == 1) {
            title = ((FavoritePlace) this.airportSearch.get(savedPlaceKey)).label;
        } else if (subMode == 6) {
            title = "Current Location";
        } else if (subMode == 2) {
            if (!this.gpsMode) {
                if ((location = (Location) this.airportSearch.get(addressKey)).typeCode == 4) {
                    title = "Airport";
                } else if (location.typeCode == 5) {
                    title = location.city;
                } else if (location.typeCode == 0) {
                    title = "Address";
                }
            }
        } else if (subMode == 4 || subMode == 5) {
            title = "Cursor Address";
        }
        this.alertForm.setTitle(title);
        if (this.gpsMode && !hasCursor) {
            if (details != null) {
                if (details.region != null && details.region.length() > 0 || details.comment != null && details.comment.length() > 0) {
                    Vector lines = new Vector();
                    if (details.comment != null && details.comment.length() > 0) {
                        String rest = details.comment;
                        // Splits the comment at each newline. For example, "a\nb" gives the lines
                        // "a" and "b". The text after the last newline is always added.
                        for (int newline = details.comment.indexOf("\n"); newline != -1; newline = (rest = rest.substring(newline + 1))
                                .indexOf("\n")) {
                            lines.addElement(rest.substring(0, newline));
                        }
                        lines.addElement(rest);
                    }
                    this.alertForm.addTextLines(null, AppInfo.format(location), -1, -1, lines);
                } else if (details.priority > 0) {
                    this.alertForm.addText(null, AppInfo.format(location), -1, -1);
                    if (location.name == null || location.name.length() == 0) {
                        location.name = details.brand;
                        this.airportSearch.put(addressKey, location);
                    }
                } else {
                    this.alertForm.addText(null, AppInfo.format(location), -1, -1);
                }
            }
        } else if (coordinatesOnly) {
            // coordinates are stored as degrees times 100000
            String latText = FavoritesController.formatE5(location.latitudeE5);
            String lonText = FavoritesController.formatE5(location.longitudeE5);
            this.alertForm.addText(null, "  Lat = " + latText + "@" + "  Lon = " + lonText, -1, -1);
        } else {
            this.alertForm.addText(null, AppInfo.format(location), -1, -1);
        }
        // The mode's action item is added when none of these holds: mode 10, a coordinates-only
        // place in mode 5, mode 0 with a coordinates-only place or layout 6, or a cursor. Mode 4
        // shows "View Map" instead of its own label.
        if (this.screenMode != 10 && (!coordinatesOnly || this.screenMode != 5) && (!coordinatesOnly && subMode != 6 || this.screenMode != 0)
                && !hasCursor) {
            String label = this.menuLabels[this.screenMode];
            if (this.screenMode == 4) {
                label = "View Map";
            }
            // In route-to and search modes, a POI opened from a result list shows its distance
            // next to the action. Here priority holds that distance in the units DistanceFormatter
            // expects.
            if ((this.screenMode == 0 || this.screenMode == 7 || this.screenMode == 3 && SearchController.mapMode) && this.gpsMode
                    && subMode == 0 && details != null && details.priority > 0) {
                label = label + " [" + DistanceFormatter.formatDistance((long) details.priority) + "]";
            }
            this.alertForm.addItem(label, 4, this.menuKeys[this.screenMode]);
        }
        if (this.gpsMode && !hasCursor && details.phoneNumber != null && details.phoneNumber.length() > 0) {
            this.airportSearch.put(phoneKey, details.phoneNumber);
            this.alertForm.addItem("Call " + details.phoneNumber, 4, 218);
        }
        // Drive To is offered for map-destination mode, mode 10 and mode 4 when the place has an
        // address, and always for a cursor address.
        if ((this.destinationMode || this.screenMode == 10 || this.screenMode == 4) && !coordinatesOnly && subMode != 6 || hasCursor) {
            this.alertForm.addItem("Drive To", 4, 207);
        }
        if (this.gpsMode && !hasCursor && poi.ratingEnabled) {
            if (poi.ratingCount > 0) {
                this.alertForm.addCountItem("View Reviews", poi.ratingCount, 4, 225);
            } else {
                this.alertForm.addItem("View Reviews", 4, 225);
            }
        }
        if (!hasCursor && this.screenMode != 11 && this.screenMode != 4) {
            this.alertForm.addItem("View Map", 4, 209);
        }
        // Modes 0 and 6 offer no save, except for a cursor. A place already saved (layout 1)
        // offers Edit instead, and Delete is offered for layouts 1 and 2.
        if (this.screenMode != 0 && this.screenMode != 6 || hasCursor) {
            if (subMode != 1) {
                this.alertForm.addItem("Save To Favorites", 4, 208);
            } else {
                this.alertForm.addItem("Edit", 4, 231);
            }
        }
        if (subMode == 1 || subMode == 2) {
            this.alertForm.addItem("Delete", 4, 232);
        }
        // Item 0 is the read-only place text. Focus starts on the first action.
        this.alertForm.getItem(0).setEnabled(false);
        this.alertForm.getItem(0).focusable = false;
        this.alertForm.focus(1);
    }

    /**
     * -107 does nothing. -106 is handled as Get Route (211). 36 first closes an open hint bubble.
     */
    private void handleDirectionsCommand(int command) {
        switch (command) {
            case -107:
                return;
            case -106:
                this.handleExtraCommand(this.alertForm, 211);
                break;
            case 36:
                if (this.alertForm.hintBubble != null && this.alertForm.hintBubble.visible) {
                    this.alertForm.hintBubble.hide();
                    return;
                }
                break;
            case 211:
                this.requestRoute();
                return;
            default:
                break;
        }
    }

    /**
     * When this screen was opened to edit a route by another RouteScreen, that parent's display
     * entries are removed and its parent is taken over. Directions opened next then sits directly
     * above the original caller.
     */
    private void dropParentRouteScreen() {
        if (this.parent instanceof RouteScreen) {
            ScreenState previous;
            DisplayManager.removeRange(DisplayManager.indexOf(previous = (RouteScreen) this.parent), DisplayManager.endIndexOf(previous));
            this.parent = previous.parent;
        }
    }

    /**
     * Runs the actions of the details screen. The favorites group used for each action is, in
     * order of precedence, the stored favorite (layout 1), the recent entry (layout 2), the POI
     * link, or a group built from the Location.
     */
    private void handleDetailsCommand(int command) {
        if (command == -109) {
            return;
        }
        int subMode = this.subMode;
        boolean hasCursor = this.history.size() > 0;
        Location location = (Location) this.airportSearch.get(addressKey);
        if (hasCursor) {
            location = (Location) this.history.peek();
            subMode = 4;
            if (location.city == null || location.city.length() == 0) {
                subMode = 5;
            }
        }
        FavoritePlace place;
        if (subMode == 1) {
            place = (FavoritePlace) this.airportSearch.get(savedPlaceKey);
        } else if (subMode == 2) {
            place = (FavoritePlace) this.airportSearch.get(recentPlaceKey);
        } else if (this.gpsMode && !hasCursor) {
            place = Dispatcher.newGroupFromLink((PoiRatingInfo) this.airportSearch.get(selectedKey), false);
        } else {
            place = Dispatcher.newGroupFromPlace(location, false);
        }
        switch (command) {
            // -112 is the confirm answer of the delete prompt (232). The chooser that supplied the
            // favorite is told to delete it.
            case -112:
                this.popScreen();
                this.chooser.onChildEvent(this, 1);
                break;
            case 207:
                this.airportSearch.put(destKey, location);
                this.airportSearch.put(routeEntryKey, place);
                Dispatcher.saveGroup(place);
                if (PrefFlags.values[0] == CodeTable.askEachTime) {
                    this.airportSearch.remove(routeStyleKey);
                }
                this.requestRoute();
                return;
            case 208: {
                Dispatcher.saveGroup(place);
                FavoritesController chooserScreen = new FavoritesController(this);
                // Saving a POI from a result list, or a recent POI, passes the POI itself so its
                // details are kept. Otherwise the plain Location is passed.
                if (!hasCursor && (subMode == 0 || subMode == 2 && this.gpsMode)) {
                    chooserScreen.changeMode(2, this.airportSearch.get(selectedKey));
                    return;
                }
                chooserScreen.changeMode(2, location);
                return;
            }
            case 209:
                // For a result from a list, the map shows the whole list with this result
                // selected, together with the origin and route data kept from the search.
                if (subMode == 0 && !hasCursor) {
                    Vector results = (Vector) this.airportSearch.get(resultsKey);
                    int index = (Integer) this.airportSearch.get(placeIndexKey);
                    Dispatcher.saveGroup(place);
                    new TrafficScreen(this, TrafficScreen.VIEW_RESULTS).showResults(results, index, this.atOrigin, this.lastLocation,
                            this.nearbyHint, this.routeSession);
                    return;
                }
                this.showPlaceOnMap(place, location);
                return;
            case 210:
                this.airportSearch.put(originKey, location);
                this.airportSearch.put(routeOptionKey, place);
                Dispatcher.saveGroup(place);
                this.dropParentRouteScreen();
                this.openScreen(Integer.MIN_VALUE);
                return;
            case 218:
                Dispatcher.saveGroup(place);
                this.openScreen(35);
                return;
            case 219:
                this.pendingLocation = location;
                this.pendingRoute = place;
                DisplayManager.markReturn(this);
                this.parent.onChildEvent(this, 219);
                return;
            case 225:
                Dispatcher.saveGroup(place);
                new SearchController(this, 1).loadSummary(this.airportSearch.get(selectedKey));
                return;
            case 226:
                // Feature 1 only records the place as recent. Without that feature a message is
                // shown.
                if (AppContext.hasFeature(1)) {
                    Dispatcher.saveGroup(place);
                    return;
                }
                ScreenState.showMessage("Feature is not available.");
                return;
            case 229: {
                int index = (Integer) this.airportSearch.get(placeIndexKey);
                Vector results = (Vector) this.airportSearch.get(resultsKey);
                // Previous on the first result and next on the last one do nothing. Otherwise the
                // index moves by one and the details screen is rebuilt for the new result.
                if (index == 0) {
                    return;
                }
                index--;
                this.airportSearch.put(placeIndexKey, new Integer(index));
                this.airportSearch.put(selectedKey, results.elementAt(index));
                this.popAndOpen(1, 27);
                return;
            }
            case 230: {
                Vector results = (Vector) this.airportSearch.get(resultsKey);
                int index;
                if ((index = ((Integer) this.airportSearch.get(placeIndexKey)).intValue()) == results.size() - 1) {
                    return;
                }
                index++;
                this.airportSearch.put(placeIndexKey, new Integer(index));
                this.airportSearch.put(selectedKey, results.elementAt(index));
                this.popAndOpen(1, 27);
                return;
            }
            case 231:
                new FavoritesController(this).changeMode(3, this.airportSearch.get(savedPlaceKey));
                return;
            case 232:
                ScreenState.showOverlay("Delete stop?", new int[]{64, 65}, new int[]{-112, -114}, false);
                return;
            default:
                break;
        }
    }

    /**
     * Fills the suggestion screen (32 or 34) with one search field. kind 1 looks up cities and
     * kind 5 states, and the state field is limited to 2 characters. A worker with nothing queued
     * is replaced by a fresh one of this kind. A busy worker is kept, and the text is queued
     * either way.
     */
    private void showSuggestionScreen(String title, String text, boolean cursorAtEnd, int caret, int kind) {
        this.alertForm.setLeftCommand(2);
        if (this.cityMode) {
            this.alertForm.setTitle("City");
        } else {
            this.alertForm.setTitle("Address");
        }
        if (kind == 1) {
            this.alertForm.addSearchField(title, text, 3, -1, true, 100);
        } else {
            this.alertForm.addSearchField(title, text, 3, 2, true, 100);
        }
        this.alertForm.getItem(0).autoComplete = true;
        this.alertForm.getItem(0).setCursorAtEnd(cursorAtEnd);
        this.alertForm.getItem(0).setMultiWord(true);
        this.alertForm.attachSuggestions(0);
        this.alertForm.getItem(0).setCaret(caret);
        this.lastQuery = this.alertForm.getFieldText(0);
        this.inputScreen = this.alertForm.suggestionList();
        this.inputScreen.autoShow = true;
        this.airportSearch.put(cityKey, text);
        if (this.searchWorker != null && (this.searchWorker.pending == null || this.searchWorker.pending.size() == 0)) {
            this.searchWorker.running = false;
            this.searchWorker.stopWorker();
            this.searchWorker = null;
        }
        if (this.searchWorker == null) {
            this.searchWorker = new SearchWorker(this, this.airportSearch, kind);
            this.searchWorker.running = true;
            this.searchWorker.start();
        } else if (!this.searchWorker.running) {
            this.searchWorker.running = true;
            this.searchWorker.mode = kind;
            if (!this.searchWorker.isAlive()) {
                this.searchWorker.start();
            }
        }
        this.searchWorker.enqueue(text);
    }

    private void completeStreet(int index) {
        String text = this.alertForm.getFieldText(index);
        this.textLength = text.length();
        String completion = "";
        String otherStreet = "";
        // As on the address form, only a single added character starts a completion. The completed
        // street, together with the other street, is then used to look up city, state and zip.
        if (this.textLength == this.prevTextLength + 1) {
            completion = this.airportSearch.completeName(text);
        }
        this.prevTextLength = this.textLength;
        if (completion != null && completion.length() > 0) {
            this.alertForm.getItem(index).setCompletion(completion);
            String street = text + completion;
            if (index == 0) {
                otherStreet = this.alertForm.getFieldText(1);
            } else if (index == 1) {
                otherStreet = this.alertForm.getFieldText(0);
            }
            Vector match;
            if ((match = this.airportSearch.findRouteBetween(street, otherStreet)) != null && match.size() > 0) {
                String city = (String) match.elementAt(0);
                String state = (String) match.elementAt(1);
                String zip = (String) match.elementAt(2);
                // The match is applied like the address-form suggestions: city and state when city
                // is in use, otherwise the zip, or city and state turned back on when the match
                // has no zip.
                if (((Widget) this.alertForm.getItem(2)).enabled) {
                    this.alertForm.getItem(2).editor.setSuggestion(city);
                    this.alertForm.getItem(3).editor.setSuggestion(state);
                    return;
                }
                if (((Widget) this.alertForm.getItem(4)).enabled) {
                    if (zip == null || zip.length() == 0) {
                        this.alertForm.getItem(2).editor.setSuggestion(city);
                        this.alertForm.getItem(3).editor.setSuggestion(state);
                        this.alertForm.getItem(2).setEnabled(true);
                        this.alertForm.getItem(3).setEnabled(true);
                        this.alertForm.getItem(4).setEnabled(false);
                        return;
                    }
                    this.alertForm.getItem(4).editor.setSuggestion(zip);
                }
            }
        }
    }

    /**
     * Writes a value coming back from a suggestion screen, leaves the caret away from the end, and
     * then re-checks Done and the city/state versus zip fields.
     */
    private void setFieldValue(int index, String value, int screenId, int city, int state, int zip) {
        this.alertForm.setValue(index, value);
        this.alertForm.getItem(index).setCursorAtEnd(false);
        this.updateDoneItem(screenId);
        this.updateLocationFields(city, state, zip);
    }

    private GameScreen callScreen(String number) {
        return createCallScreen(number, this);
    }

    /**
     * Runs the city (32) and state (34) suggestion screens. Right command 4 pages the list while
     * it is visible and otherwise acts as Back (2). -101 takes the picked suggestion, -100
     * searches again, and 1008 or 2 copy the typed text back into the form below.
     */
    private void handleSuggestionCommand(int kind, int command) {
        if (command == 4) {
            this.inputScreen = this.alertForm.suggestionList();
            if (this.inputScreen.visible) {
                this.inputScreen.scroll(UiHelper.renderer.pageSize);
                return;
            }
            command = 2;
        }
        if (command != 1008 && command != 2) {
            if (command == -101) {
                if (this.searchWorker != null) {
                    this.searchWorker.stopWorker();
                    this.searchWorker = null;
                }
                int selected = this.inputScreen.savedFocus;
                String city = null;
                String state;
                // A picked city keeps its whole Location under addressKey and sets forceRefresh. A
                // picked state only supplies its text.
                if (kind == 32) {
                    Location match = (Location) this.searchResults.elementAt(selected);
                    this.airportSearch.put(addressKey, match);
                    state = match.region;
                    city = match.city;
                    this.forceRefresh = true;
                } else {
                    state = (String) this.searchResults.elementAt(selected);
                }
                this.popScreen();
                this.alertForm = (AlertForm) ScreenState.currentDisplayable();
                if (this.alertForm.selectedIndex == 9) {
                    if (kind == 32) {
                        this.alertForm.setValue(0, city);
                    }
                    this.alertForm.setValue(1, state);
                    this.alertForm.focus(2);
                } else if (this.alertForm.selectedIndex == 3) {
                    if (kind == 32) {
                        this.alertForm.setValue(1, city);
                    }
                    this.alertForm.setValue(2, state);
                    this.updateDoneItem(3);
                    // Filling city/state turns zip off, and Done gets focus when it is showing.
                    this.alertForm.getItem(3).setEnabled(false);
                    if (this.alertForm.getItem(4).visible) {
                        this.alertForm.focus(4);
                    }
                } else if (this.alertForm.selectedIndex == 6) {
                    if (kind == 32) {
                        this.alertForm.setValue(2, city);
                    }
                    this.alertForm.setValue(3, state);
                    this.updateDoneItem(6);
                    this.alertForm.getItem(4).setEnabled(false);
                    if (this.alertForm.getItem(5).visible) {
                        this.alertForm.focus(5);
                    }
                }
                ScreenState.flushDisplay();
                // Submits at once when the form below is now ready: Done visible on an address or
                // intersection form, or a city form with a picked city, or a picked state with a
                // city already entered.
                if (this.alertForm.selectedIndex == 3 && this.alertForm.getItem(4).visible
                        || this.alertForm.selectedIndex == 6 && this.alertForm.getItem(5).visible
                        || this.alertForm.selectedIndex == 9 && (kind == 32 || this.alertForm.getItem(0).getText().length() > 0 && kind == 34)) {
                    this.handleExtraCommand(this.alertForm, 203);
                }
                return;
            }
            if (command == -100) {
                String text;
                if ((text = this.alertForm.getFieldText(0)).equals(this.lastQuery)) {
                    return;
                }
                this.lastQuery = text;
                this.inputScreen = this.alertForm.suggestionList();
                if (kind == 32) {
                    this.airportSearch.put(cityKey, text);
                    this.startSearch(text, 1);
                    return;
                }
                this.airportSearch.put(stateKey, text);
                this.startSearch(text, 5);
            }
            return;
        }
        if (this.searchWorker != null) {
            this.searchWorker.stopWorker();
            this.searchWorker = null;
        }
        String value = this.alertForm.getFieldValue(0);
        this.popScreen();
        this.alertForm = (AlertForm) ScreenState.currentDisplayable();
        this.forceRefresh = false;
        if (this.alertForm.selectedIndex == 9) {
            int index = kind == 32 ? 0 : 1;
            this.alertForm.setValue(index, value);
            this.alertForm.getItem(index).setCursorAtEnd(false);
        } else if (this.alertForm.selectedIndex == 3) {
            this.setFieldValue(kind == 32 ? 1 : 2, value, 3, 1, 2, 3);
        } else if (this.alertForm.selectedIndex == 6) {
            this.setFieldValue(kind == 32 ? 2 : 3, value, 6, 2, 3, 4);
        }
        ScreenState.flushDisplay();
    }

    /**
     * Reuses the current worker when it is running. A stopped worker is switched to this kind and
     * started only if its thread is not alive. The text is then queued.
     */
    private void startSearch(String text, int kind) {
        if (this.searchWorker == null) {
            this.searchWorker = new SearchWorker(this, this.airportSearch, kind);
            this.searchWorker.running = true;
            this.searchWorker.start();
        } else if (!this.searchWorker.running) {
            this.searchWorker.running = true;
            this.searchWorker.mode = kind;
            if (!this.searchWorker.isAlive()) {
                this.searchWorker.start();
            }
        }
        this.searchWorker.enqueue(text);
    }

    /**
     * City and state are preferred when both have suggestions, and a zip suggestion is used
     * otherwise. The fields are then re-checked, focus goes to Done if shown, and all three
     * suggestions are cleared.
     */
    private void applySuggestions(int screenId, int city, int state, int zip, int done) {
        String citySuggestion = this.alertForm.getItem(city).editor.suggestion;
        String stateSuggestion = this.alertForm.getItem(state).editor.suggestion;
        String zipSuggestion = this.alertForm.getItem(zip).editor.suggestion;
        if (citySuggestion != null && citySuggestion.length() > 0 && stateSuggestion != null && stateSuggestion.length() > 0) {
            this.alertForm.getItem(city).editor.accept(citySuggestion);
            this.alertForm.getItem(state).editor.accept(stateSuggestion);
        } else if (zipSuggestion != null && zipSuggestion.length() > 0) {
            this.alertForm.getItem(zip).editor.accept(zipSuggestion);
        }
        this.updateLocationFields(city, state, zip);
        this.updateDoneItem(screenId);
        if (this.alertForm.getItem(done).visible) {
            this.alertForm.focus(done);
        }
        this.clearSuggestions(city, state, zip);
    }

    private void clearSuggestions(int city, int state, int zip) {
        this.alertForm.getItem(city).editor.setSuggestion("");
        this.alertForm.getItem(state).editor.setSuggestion("");
        this.alertForm.getItem(zip).editor.setSuggestion("");
    }

    /**
     * Saves the field's text and caret before replacing the form, so the suggestion screen opens
     * with the same text. On 1008 the caret goes to the end of the text.
     */
    private void openSuggestions(int index, Object key, int screenId, int command, boolean cityMode) {
        String text = this.alertForm.getFieldValue(index);
        this.airportSearch.put(key, text);
        this.cursorAtEnd = this.alertForm.getSelectedItem().isCursorAtEnd();
        if (command == 1008) {
            this.selectionEnd = this.alertForm.getSelectedItem().getText().length();
        } else {
            this.selectionEnd = this.alertForm.getSelectedItem().getCaret();
        }
        this.cityMode = cityMode;
        this.pushScreen(screenId);
        ScreenState.flushDisplay();
    }

    /**
     * Calls that arrive after the loader was cleared, by cancel or by an earlier result, are
     * ignored. Mode 4 only needs the fix to have happened and returns 219. Other modes store the
     * first position and ask StatusForm for its address.
     */
    public final void onData(Vector positions) {
        if (this.loader == null) {
            return;
        }
        if (this.loader != null) {
            this.loader.cancelled = true;
            this.loader = null;
        }
        if (positions != null && positions.size() != 0) {
            if (this.screenMode == 4) {
                this.parent.onChildEvent(this, 219);
                return;
            }
            PersistentState position = (PersistentState) positions.firstElement();
            Location location;
            (location = new Location()).latitudeE5 = position.kind;
            location.longitudeE5 = position.subKind;
            this.airportSearch.put(addressKey, location);
            this.voiceInput = new StatusForm(this);
            // The found position is turned into an address. StatusForm reports the result through
            // onItemEvent.
            this.voiceInput.setParam("" + position.kind, "" + position.subKind);
            return;
        }
        // An empty result stops and resets the GPS provider so a later request starts fresh.
        AppContext.gpsProvider.stop();
        AppContext.gpsProvider.reset();
        this.alertForm.showMessage("GPS signal weak. Find better sky view.");
    }

    /**
     * The loader finished without a usable fix. GPS is stopped and reset, mode 4 still returns 219
     * to its parent, and a weak-signal message is shown.
     */
    public final void onComplete() {
        if (this.loader == null) {
            return;
        }
        if (this.loader != null) {
            this.loader.cancelled = true;
            this.loader = null;
        }
        AppContext.gpsProvider.stop();
        AppContext.gpsProvider.reset();
        if (this.screenMode == 4) {
            this.parent.onChildEvent(this, 219);
        }
        ScreenState.showMessage(ScreenState.gpsWeakMessage());
    }

    /**
     * A wait stage of the loader ran out; it goes on with the next one.
     */
    public final void onStatus(byte stage) {
    }

    /**
     * Task 1 loads the airport list. Other task ids do nothing.
     */
    public final void handle(int task) throws Exception {
        switch (task) {
            case 1:
                AirportSearch.loadAirports();
                break;
            default:
                break;
        }
    }

    /**
     * Place search (11) follows preference slot 12, and the other input screens follow slot 11. In
     * both, 0 shows the type/speak choice and 1 starts speech. For value 2, search opens the
     * SearchController directly and the others open their typed form.
     */
    private void chooseInput(int screenId) {
        if (screenId == 11) {
            int searchMode;
            if ((searchMode = PrefFlags.values[12]) == 0) {
                this.openScreen(screenId);
            } else {
                if (searchMode != 2) {
                    if (searchMode == 1) {
                        this.startVoiceInput(screenId);
                    }
                    return;
                }
                this.searchController = new SearchController(this, 2);
                this.searchController.refresh();
            }
        } else {
            int inputMode;
            if ((inputMode = PrefFlags.values[11]) == 0) {
                this.openScreen(screenId);
                return;
            }
            if (inputMode == 2) {
                this.openScreen(typedScreen(screenId));
                return;
            }
            if (inputMode == 1) {
                this.startVoiceInput(screenId);
            }
        }
    }

    /**
     * Maps a type/speak choice screen to its typed form, for example 2 (address) to 3. Ids without
     * a mapping are returned unchanged.
     */
    private static int typedScreen(int screenId) {
        int target = screenId;
        switch (screenId) {
            case 2:
                target = 3;
                break;
            case 5:
                target = 6;
                break;
            case 8:
                target = 9;
                break;
            case 11:
                target = 12;
                break;
            case 14:
                target = 15;
                break;
            default:
                break;
        }
        return target;
    }

    /**
     * Maps a choice screen to its call-prompt id, for example 2 to 4, for voice preference 1.
     */
    private static int voiceScreenFor(int screenId) {
        int target = screenId;
        switch (screenId) {
            case 2:
                target = 4;
                break;
            case 5:
                target = 7;
                break;
            case 8:
                target = 10;
                break;
            case 11:
                target = 13;
                break;
            case 14:
                target = 16;
                break;
            default:
                break;
        }
        return target;
    }

    /**
     * Voice preference 1 opens a call prompt. Preference 0 starts in-app speech with a voice mode
     * and first step for each screen: 42 address, 43 intersection, 44 city and 45 airport start at
     * step 14, 15 or 14 as set, and 41 search starts at step 11. Other preference values do
     * nothing.
     */
    private void startVoiceInput(int screenId) {
        boolean search = false;
        int voiceMode;
        if ((voiceMode = PrefFlags.values[10]) == 1) {
            this.openScreen(voiceScreenFor(screenId));
            return;
        }
        if (voiceMode == 0) {
            int mode = -1;
            int stage = -1;
            switch (screenId) {
                case 2:
                    mode = 42;
                    stage = 14;
                    break;
                case 5:
                    mode = 43;
                    stage = 14;
                    break;
                case 8:
                    mode = 44;
                    stage = 14;
                    break;
                case 11:
                    mode = 41;
                    stage = 11;
                    search = true;
                    break;
                case 14:
                    mode = 45;
                    stage = 15;
                    break;
                default:
                    break;
            }
            ensureVoiceReady();
            if (search) {
                this.voiceScreen = new VoiceSearchScreen(this, mode, stage, 5);
            } else {
                this.voiceScreen = new VoiceSearchScreen(this, mode, stage, 28);
            }
            this.voiceScreen.startListening();
        }
    }

    /**
     * Moves a spoken entry to its next step after a place was recognised, storing the place in the
     * session first. Mode 41 goes from 14 to 16, 42 from 14 to 12, and 43 from 14 to 12 and then
     * 13. It returns true while more speech is expected and false when the caller should use the
     * place.
     */
    private static boolean continueVoiceFlow(int mode, int stage, Location location, boolean unused, VoiceSearchScreen voice) {
        boolean continued = false;
        switch (mode) {
            case 41:
                if (stage == 14) {
                    voice.putItem(mode, stage, location);
                    voice.setStep(16, true);
                    voice.startListening();
                    continued = true;
                    break;
                }
                continued = false;
                break;
            case 42:
                if (stage == 14) {
                    voice.putItem(mode, stage, location);
                    voice.setStep(12, true);
                    voice.startListening();
                    continued = true;
                    break;
                }
                continued = false;
                break;
            case 43:
                if (stage == 14) {
                    voice.putItem(mode, stage, location);
                    voice.setStep(12, true);
                    voice.startListening();
                    continued = true;
                    break;
                }
                if (stage == 12) {
                    voice.putItem(mode, stage, location);
                    voice.setStep(13, true);
                    voice.startListening();
                    continued = true;
                    break;
                }
                continued = false;
                break;
            case 44:
                continued = false;
                break;
            case 45:
                continued = false;
                break;
            default:
                break;
        }
        return continued;
    }
}
