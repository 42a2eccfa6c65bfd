/*
 * Runs a place search with star ratings and reviews over a stack of screens: a category picker
 * (screen 0), a search form (43), a text entry with live suggestions (44), two result lists (8 and
 * 18), and rating and review screens (38 to 41). All shared values live in the SearchHandler
 * `state` map under the static key objects, so screens can be rebuilt from it at any time.
 * createScreen builds each screen, handleExtraCommand reacts to its commands, and onItemEvent
 * reacts to replies from the handler, which in turn open the next screen. doSearch picks one of
 * three request forms from the stored location, routeMode and any route position, or first waits
 * for a GPS fix whose result comes back through onData or onComplete.
 */
package unnamed;

import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;

/**
 * onData, onComplete and onStatus receive the RetryingLoader's GPS results; execute and tick are
 * the timed-task side, with execute restarting the search and tick relabelling the third form
 * item.
 */
public final class SearchController extends ScreenState implements LoadListener, TimedTask {

	/**
	 * The layout values below are only starting values; recomputeLayout overwrites all four
	 * derived ones from the renderer on every construction, and being static they are shared by
	 * all instances.
	 */
	public static int itemsPerRow = 7;
	public static int itemsPerPage = 7;
	public static int columnCount = 3;
	/**
	 * Rows asked for per server fetch: one fetch fills columnCount screen pages, e.g. 7 rows times
	 * 3 pages gives 21.
	 */
	public static int pageSize = itemsPerRow * columnCount;
	public static int rowCount = 3;
	/**
	 * Reviews asked for per range request on screens 39 and 40, e.g. 7 per page times 3 gives 21.
	 */
	public static int pageStep = itemsPerPage * rowCount;
	/**
	 * Reset to this same value before every search and passed unchanged into each search request.
	 */
	public int requestId = 7230;
	/**
	 * The keys are bare Object instances, so map lookups match them by identity only and no two
	 * keys can clash.
	 */
	public static final Object locationKey = new Object();
	public static final Object queryKey = new Object();
	public static final Object categoryKey = new Object();
	public static final Object searchIdKey = new Object();
	public static final Object selectedItemKey = new Object();
	public static final Object offsetKey = new Object();
	public static final Object radiusKey = new Object();
	public static final Object searchStateKey = new Object();
	public static final Object nameKey = new Object();

	public static final Object positionKey = new Object();

	public static final Object modeKey = new Object();
	public static final Object pageIndexKey = new Object();
	public static final Object routeNodeKey = new Object();
	public static final Object reviewIndexKey = new Object();
	public static final Object reviewListKey = new Object();
	public static final Object routeKey = new Object();
	public static final Object sponsoredKey = new Object();
	public static final Object adKey = new Object();
	public static final Object queryTextKey = new Object();
	public static final Object suggestKey = new Object();
	public static final Object matchKey = new Object();
	/**
	 * Upper bound of the item command range: rows are sent as commands 100 + row, so 100 to 599
	 * count as item picks.
	 */
	public static int maxResults = 500;
	public static String mapResultsLabel = "Map Results";
	public static String sortPopularityLabel = "Sort By Popularity";
	public static String sortDistanceLabel = "Sort By Distance";
	public static String sortRatingLabel = "Sort By Rating";
	/**
	 * Parallel arrays: label i is paired with command id i, and handleExtraCommand reacts to these
	 * ids (1300 opens the map, 1301 to 1303 change the sort value under modeKey and search again).
	 */
	public static String[] popularitySortLabels = new String[]{ mapResultsLabel, sortPopularityLabel, sortDistanceLabel };
	public static int[] popularitySortIds = new int[]{ 1300, 1301, 1302 };
	public static String[] ratingSortLabels = new String[]{mapResultsLabel, sortDistanceLabel, sortRatingLabel};
	public static int[] ratingSortIds = new int[]{ 1300, 1302, 1303 };
	public static String whatLabel = "What:";
	/**
	 * Set by the constructor or startSearchAt: 1 allows loadSummary, 2 turns routeMode on, 3 and 6
	 * make loadPageItems take the route position, 4 makes onItemEvent act as form 43, and 5 and 6
	 * make refresh search at once.
	 */
	public int mode;
	/**
	 * Filled by loadPageItems and handed, along with the five fields below, to the parent or to
	 * the map screen.
	 */
	public Vector visibleItems;
	public int firstItemIndex;
	public boolean onRoute;
	public RouteLeg currentStop;
	public boolean atOrigin;
	public Location currentPoint;
	/**
	 * When a child with event -2 matches this dialog it is attached to the display once and the
	 * field cleared.
	 */
	public RouteScreen pendingDialog;
	/**
	 * Non-null while a GPS fix is awaited; onData and onComplete do nothing when it is null, and
	 * command 3 cancels it.
	 */
	private RetryingLoader gpsTaskRetry;
	/**
	 * Offset of the next server fetch; kept in step with the copy under offsetKey.
	 */
	private int currentOffset;
	/**
	 * Start of the next review range: reset to 0 by "More Reviews" and advanced by pageStep on
	 * each further page.
	 */
	private int pageOffset;
	/**
	 * Passed as doSearch's second argument; true makes the request a radius search around the
	 * stored location instead of a route search.
	 */
	private boolean routeMode;
	public SearchHandler state;
	private Vector resultPage;
	private Vector reviewItems;
	public GameScreen screen;

	/**
	 * Set when form 43 is built and cleared when a category is chosen; while set, reaching the
	 * results saves the query text to the user's search words.
	 */
	private boolean searchPending;


	/**
	 * Index of the shown screen page of results; one fetch covers columnCount of these pages.
	 */
	private int pageNumber;
	private int elapsedSeconds;
	public CategoryTree rootRouteNode;
	private GameScreen searchScreen;
	private Object pendingValue;
	/**
	 * Search ids of chosen categories; back from the category screen restores the top one.
	 */
	private Stack history;
	/**
	 * Copied from the chosen category node's flag in doSearch and sent as 1 or 0.
	 */
	public boolean onlyWithinRoute;
	/**
	 * Each tip is shown once per result set; onItemEvent clears both flags when fresh results
	 * arrive.
	 */
	private boolean nearbyHintShown;
	private boolean sortHintShown;
	/**
	 * Holds whether the selected field was empty on leaving form 43; addSearchField passes it on
	 * to the entry field.
	 */
	private boolean hasMoreResults;
	/**
	 * Caret position restored in the entry field of screen 44.
	 */
	private int lengthLimit;
	/**
	 * Last text suggestions were asked for; a change event with the same text, ignoring case, asks
	 * again for nothing.
	 */
	private String lastQuery;
	private InputScreen suggestTask;
	private SearchWorker suggestThread;
	
	/**
	 * Set by every search to the inverse of the location's fixed flag.
	 */
	public static boolean mapMode =false;
    /**
     * With autoRefresh, the first results screen built plays a tone once; adShown records that it
     * has played.
     */
    public boolean autoRefresh;
    public boolean adShown;

	public SearchController(ScreenState parent, int mode, boolean autoRefresh) {
		this(parent, mode);
		this.autoRefresh = autoRefresh;
		// Clearing adShown lets the first results screen play its tone.
		if (this.autoRefresh)
			adShown = false;
	}

	public SearchController(ScreenState parent, int m) {
		super(parent);
		this.onRoute = false;
		this.atOrigin = false;
		this.routeMode = true;
		this.rootRouteNode = null;
		this.searchScreen = null;
		this.pendingValue = "";
		this.history = new Stack();
		// The handler holds all shared values and sends replies back to this controller.
		this.state = new SearchHandler(this);
		this.mode = m;
		// routeMode ends up true only for mode 2, whatever was set above.
		this.routeMode = m == 2;
		this.autoRefresh = false;
		recomputeLayout();
	}

	/**
	 * Derives row counts from the screen by integer division. Example: height 320, header 40, row
	 * height 40 gives itemsPerRow 7 and pageSize 21; review row height 56 gives itemsPerPage 5 and
	 * pageStep 15.
	 */
	private static void recomputeLayout() {	
		int h;
		itemsPerRow = ((h = UiHelper.renderer.screenHeight) - UiHelper.renderer.headerHeight) / UiHelper.renderer.rowHeight;
		pageSize = itemsPerRow * columnCount;
		itemsPerPage = (h - UiHelper.renderer.headerHeight) / UiHelper.renderer.reviewRowHeight;
		pageStep = itemsPerPage * rowCount;		
	}

	/**
	 * Only mode 1 acts. A cached summary, keyed by the item's updateTime, opens screen 39 at once;
	 * otherwise a wait message is shown and the handler is asked for it.
	 */
	public void loadSummary(Object item) {
		switch (this.mode) {
		case 1: {
			PoiRatingInfo info = (PoiRatingInfo) item;
			this.state.put(SearchController.selectedItemKey, info);
			Long updateTime = new Long(info.updateTime);
			Object summary;
			if ((summary = SearchHandler.itemCache.get(updateTime)) != null) {
				this.state.put(SearchHandler.listKey, summary);
				this.openScreen(39);
			} else {
				ScreenState.showMessage("Getting Summary");
				this.state.requestItem(info.updateTime);
			}
		}
		default:
			return;
		}
	}

	/**
	 * Modes 5 and 6 skip the form and search from offset 0 at once: mode 5 first resets sort,
	 * search id and radius and searches around the location, mode 6 searches along the route.
	 * Other modes refresh the handler and open the search form.
	 */
	public void refresh() {	
		if (this.mode == 5) {
			this.routeMode = true;
			state.put(modeKey, new Integer(1));
			state.put(searchIdKey, new Long(-1L));
			state.put(radiusKey, new Integer(0));
			this.requestId = 7230;
			this.currentOffset = 0;
			this.doSearch(0, this.routeMode);
			return;
		}
		if (this.mode == 6) {
			this.routeMode = false;
			this.requestId = 7230;
			this.currentOffset = 0;
			this.doSearch(0, this.routeMode);
			return;
		} 
		this.state.refresh();
		this.openScreen(43);
	}

	/**
	 * Screens 0 and 43 return early with their own commands; every other screen falls through to
	 * the shared setup at the end. The title is the selected item's brand, or empty when none is
	 * selected.
	 */
	public Displayable createScreen(int screenId) {
		PoiRatingInfo selected;
		String title;
		if ((selected = (PoiRatingInfo) this.state.get(selectedItemKey)) != null) {
			title = selected.poi.brand;
		} else {
			title = "";
		}

		switch (screenId) {
		case 0:
			// The category screen is built once and reused.
			this.screen = this.getSearchScreen();
			AppInfo.showSharedNotice(this.screen);
			return this.screen;
		case 8:
			this.screen = this.buildResultsScreen(8);
			if (!this.nearbyHintShown) {
				this.screen.setLeftCommand(2);
				// The left command is set before the tip so the tip has a way back.
				AppInfo.showTip(12, "Displays items that are frequently given high star ratings.", this.screen);
				this.nearbyHintShown = true;
			}
			break;
		case 18: {
			// buildResultsScreen writes sponsoredKey, so it must run before the value is read
			// below.
			this.screen = this.buildResultsScreen(18);
			boolean sortRoute = false;
			Boolean sortable;
			if ((sortable = (Boolean) this.state.get(sponsoredKey)) != null) {
				sortRoute = sortable.booleanValue();
			}

			if (!this.sortHintShown && sortRoute) {
				this.screen.setLeftCommand(2);
				AppInfo.showTip(13, "You may sort results by distance or star rating.", this.screen);
				this.sortHintShown = true;
			}
			break;
		}
		case 38: {
			ReviewSummary summary = (ReviewSummary) this.state.get(SearchHandler.listKey);
			this.screen = new RatingForm();
			// A previous rating of 1 or more is preselected; 0 leaves the picker empty.
			if (summary.userRating > 0) {
				((RatingForm) this.screen).setRating(summary.userRating);
			}

			this.screen.setTitle(title);
			break;
		}
		case 39: {
			NetworkManager.getInstance().restoreTimeout();
			this.screen = new AlertForm();
			this.screen.setTitle(title);
			ReviewSummary summary = (ReviewSummary) this.state.get(SearchHandler.listKey);
			Widget rateButton = ((AlertForm) this.screen).addButton("Rate This", 4, 1228);
			// "More Reviews" is offered only when there is more than one review.
			if (summary.reviewCount > 1L) {
				((AlertForm) this.screen).addButton("More Reviews", 4, 1229);
			}

			((AlertForm) this.screen).addSummary(summary.avgRating, (int) summary.ratingCount, summary.ratingEnabled, summary.updateTime,
					summary.hasUserRated);
			rateButton.requestFocus();
			break;
		}
		case 40:
			this.screen = new AlertForm(true, 6);
			((AlertForm) this.screen).setPageSize(itemsPerPage);
			// Review rows use commands 100 + i, so the command maps straight back to an index into
			// reviewItems.
			this.reviewItems = (Vector) this.state.get(SearchHandler.itemKey);

			for (int i = 0; i < this.reviewItems.size(); ++i) {
				ReviewEntry entry = (ReviewEntry) this.reviewItems.elementAt(i);
				((AlertForm) this.screen).addReview(entry.title, entry.rating, 4, 100 + i);
			}

			((AlertForm) this.screen).hasMore = this.reviewItems.size() > itemsPerPage;
			((AlertForm) this.screen).setTitle(title);
			break;
		case 41: {
			this.screen = new AlertForm();
			((AlertForm) this.screen).setKey(2, 1232);
			((AlertForm) this.screen).setKey(5, 1233);
			Vector reviews;
			int reviewCount = (reviews = (Vector) this.state.get(reviewListKey)).size();
			((AlertForm) this.screen).pageCount = reviewCount;
			int reviewIndex = ((Integer) this.state.get(reviewIndexKey)).intValue();
			((AlertForm) this.screen).pageIndex = reviewIndex;
			Review review = (Review) this.state.get(SearchHandler.detailKey);
			((AlertForm) this.screen).addDetail(review.rating, review.detail, review.reviewTime, review.reviewerName);
			((AlertForm) this.screen).layoutItems();
			// One-based position in the title, e.g. index 0 of 4 reviews gives "(1 of 4)".
			this.screen.setTitle(title + " (" + (reviewIndex + 1) + " of " + reviewCount + ")");
			break;
		}
		case 43: {
			// A new form means the next results came from a typed search, so the query is saved
			// when they arrive.
			this.searchPending = true;
			this.screen = new AlertForm();
			this.screen.setTitle("Search");
			this.screen.listener = this;
			this.screen.selectedIndex = screenId;
			this.screen.setLeftCommand(2);
			this.screen.setRightCommand(31);
			String queryText;
			if ((queryText = (String) this.state.get(queryTextKey)) == null) {
				queryText = "";
			}

			((AlertForm) this.screen).addTextField(whatLabel, queryText, 4, 52);
			((AlertForm) this.screen).getItem(0).editor.multiline = true;
			if (queryText == null || queryText.equals("")) {
				((AlertForm) this.screen).getItem(0).setHint("Optional");
			}

			((AlertForm) this.screen).getItem(0).focusable = true;
			String category;
			if ((category = (String) this.state.get(categoryKey)) == null) {
				category = "All Categories";
				// With no category chosen the search id becomes 50000, which later makes
				// buildResultsScreen offer the full sort menu.
				this.state.put(searchIdKey, new Long(50000L));
			}

			((AlertForm) this.screen).addField("Category:", category, 31, 1208);
			Location where;
			if ((where = (Location) this.state.get(locationKey)) == null) {
				where = new Location();
			}

			if (this.routeMode) {
				// With an empty address the search runs from the current position, so the label
				// says so.
				if (where.address.equals("")) {
					((AlertForm) this.screen).addField("Where:", "Current Location", 31, 1218);
				} else {
					((AlertForm) this.screen).addField("Where:", where.nameAlt,
							where.address + "," + where.city + " " + where.region, 31, 1218);
				}
			} else {
				((AlertForm) this.screen).addField("Where:", "Current Route", 31, 1218);
				((AlertForm) this.screen).getItem(2).focusable = false;
			}

			((AlertForm) this.screen).addButton("Search", 4, 1202);
			boolean matched = false;
			Object matchValue;
			// The match flag is taken out once read, so it affects only this build of the form.
			if ((matchValue = this.state.get(matchKey)) instanceof Boolean) {
				this.state.remove(matchKey);
				matched = ((Boolean) matchValue).booleanValue();
			}

			// The && binds first: focus goes to the Search button when a query exists and no match
			// flag was set, or whenever the category screen has been built.
			if (!matched && queryText != null && !queryText.equals("") || this.searchScreen != null) {
				((AlertForm) this.screen).focus(3);
			}
			return this.screen;
		}
		case 44:
			this.screen = new AlertForm();
			this.screen.listener = this;
			this.screen.selectedIndex = screenId;
			// Suggestion mode 10 is the only one onSuggestions hands to the list.
			this.addSearchField("Name or keyword:", (String) this.state.get(queryTextKey),
					this.hasMoreResults, 10);
			break;
		default:
			break;
		}
		// Shared tail: screen 41 has no right command, 38 keeps whatever RatingForm set, and all
		// others get command 4.
		this.screen.selectedIndex = screenId;
		this.screen.setLeftCommand(2);
		if (screenId == 41) {
			this.screen.setRightCommand(-1);
		} else if (screenId != 38) {
			this.screen.setRightCommand(4);
		}

		this.screen.listener = this;
		return this.screen;
	}

	/**
	 * A form reused for screen 44 may already hold the field (kind 17) and the Done button (kind
	 * 2); they are added only when missing so re-entry adds no duplicates. The caret goes back to
	 * lengthLimit, and suggestions are asked for the starting text.
	 */
	private void addSearchField(String label, String text, boolean editable, int suggestMode) {
		this.screen.setLeftCommand(2);
		this.screen.setRightCommand(4);
		this.screen.setTitle("Search");
		AlertForm form = (AlertForm) this.screen;
		int present = 0;
		if (form.getItem(0) != null && form.getItem(0).kind == 17) {
			present = 1;
		}

		if (present == 0) {
			form.addSearchField(label, text, 4, -1, true, 50);
		}

		form.getItem(0).editor.multiline = true;
		form.getItem(0).setCursorAtEnd(editable);
		form.getItem(0).focusable = true;
		form.focus(0);
		form.getItem(0).setCaret(this.lengthLimit);
		int buttonPresent = 0;
		if (form.getItem(1) != null && form.getItem(1).kind == 2) {
			buttonPresent = 1;
		}

		if (buttonPresent == 0) {
			form.addButton("Done", 4, 1240);
		}

		this.lastQuery = form.getFieldText(0);
		this.suggestTask = form.suggestionList();
		this.suggestTask.wrapping = true;
		this.state.put(queryTextKey, text);
		this.requestSuggestions(text, suggestMode);
	}

	/**
	 * Stores the field text under the key, records whether it was empty and where the caret should
	 * go, then replaces the form with nextScreen. Command 1008 puts the caret at the end of the
	 * text; any other uses the current caret.
	 */
	private void saveFieldValue(int fieldIndex, Object key, int nextScreen, int command) {
		String value = ((AlertForm) this.screen).getFieldValue(fieldIndex);
		this.state.put(key, value);
		this.hasMoreResults = ((AlertForm) this.screen).getSelectedItem().isEmptyInput();
		if (command == 1008) {
			this.lengthLimit = ((AlertForm) this.screen).getSelectedItem().getText().length();
		} else {
			this.lengthLimit = ((AlertForm) this.screen).getSelectedItem().getCaret();
		}

		this.replaceScreen(nextScreen);
		ScreenState.flushDisplay();
	}

	/**
	 * Starts the worker on first use and resumes it with the new mode when it has stopped; the
	 * query is queued on every call.
	 */
	private void requestSuggestions(String query, int suggestMode) {
		if (this.suggestThread == null) {
			this.suggestThread = new SearchWorker(this, this.state, suggestMode);
			this.suggestThread.running = true;
			this.suggestThread.start();
		} else if (!this.suggestThread.running) {
			this.suggestThread.running = true;
			this.suggestThread.mode = suggestMode;
			if (!this.suggestThread.isAlive()) {
				this.suggestThread.start();
			}
		}

		this.suggestThread.enqueue(query);
	}

	/**
	 * Back (2) is handled first for every screen but 44, then a few global commands, then the
	 * field handling of forms 43 and 44, and last a switch on the current screen id.
	 */
	public void handleExtraCommand(GameScreen screen, int command) {
		super.handleExtraCommand(screen, command);
		this.screen = screen;
		int currentScreen = screen.selectedIndex;

		if (command == 2 && currentScreen != 44) {


			if (currentScreen == 39) {
				NetworkManager.getInstance().restoreTimeout();
			}

			// Leaving a result list drops the cached summaries and offers; leaving the category
			// screen puts the last chosen search id back.
			if (currentScreen != 8 && currentScreen != 18) {

				if (currentScreen == 0 && this.history.size() > 0) {
					this.pendingValue = this.history.peek();
					this.applyRecentQuery(this.pendingValue);
				}
			} else {
				SearchHandler.itemCache.clear();
				this.state.offerCache.clear();
			}

			this.goBack();
			// After goBack, screen is pointed at whatever GameScreen is now shown so later events
			// reach it.
			Displayable displayable;
			if ((displayable = ScreenState.currentDisplayable()) instanceof GameScreen) {
				this.screen = (GameScreen) displayable;
			}

			ScreenState.flushDisplay();
			return;
		}

		if (command == 54) {
			if (currentScreen == 38) {
				this.popAndFlush();
			}
			return;
		}

		
		// Command 3 cancels a pending GPS wait and stops the handler's request.
		if (command == 3) {

			if (this.gpsTaskRetry != null) {
				this.gpsTaskRetry.cancelled = true;
				this.gpsTaskRetry = null;
			}

			this.state.stop();
			this.screen.dismissAlert();
			ScreenState.flushDisplay();
			return;
		}


		// Previous page with focus on its first row; -120 below does the same but focuses the last
		// row, itemsPerRow - 1.
		if ( command == -119 ) {
			if( pageNumber > 0 ) {
				pageNumber-- ;
				state.put( pageIndexKey, new Integer( 0 ) ) ;
				popAndOpen( 1, currentScreen ) ;
			}
			return;
		}
		

		if ( command == -120 ) {
			if( pageNumber > 0 ) {
				pageNumber-- ;
				state.put( pageIndexKey, new Integer( itemsPerRow - 1 ) ) ;
				popAndOpen( 1, currentScreen ) ;
			}
			return;
		}
		
		// Select (4) on form 43 with the query field focused opens entry screen 44. Of -100 and
		// 1008, only 1008 on screen 44 commits here; -100 there falls through to the switch for
		// suggestions.
		if (command != -100 && command != 1008) {
			if (command == 4 && this.screen.selectedIndex == 43 && ((AlertForm) this.screen).getSelectedPosition() == 0) {
				this.saveFieldValue(0, queryTextKey, 44, command);
				return;
			} 
		} else if (currentScreen == 44) {
			if (command == 1008) {
				if (this.suggestThread != null) {
					this.suggestThread.stopWorker();
					this.suggestThread = null;
				}

				this.screen.overlay = null;
				String text;
				if ((text = ((AlertForm) this.screen).getFieldValue(0)) != null) {
					this.state.put(queryTextKey, text.trim());
				}

				this.popScreen();
				this.openScreen(43);
				return;
			}
		} else if (currentScreen == 43 && ((AlertForm) this.screen).getSelectedPosition() == 0) {
			this.saveFieldValue(0, queryTextKey, 44, command);
			return;
		}

		// A GPS search starts here and the command still goes on to the switch.
		if (command == -132) {
			this.startGpsSearch();
		}

		switch (currentScreen) {
		case 0: {
			long ts = ((SearchForm) this.screen).getTimestamp();
			// A chosen category: its timestamp becomes the search id, its ">" path is resolved to
			// a tree node, and the form is rebuilt in place.
			if (command == -102) {
				this.searchPending = false;
				this.state.put(searchIdKey, new Long(ts));
				String category = ((SearchForm) this.screen).getQueryText();
				CategoryTree node = this.findRouteNode(category);
				this.state.put(routeNodeKey, node);
				this.state.put(categoryKey, category);
				this.history.push(new Long(ts));
				this.popScreen();
				this.openScreen(43);
				return;
			}
			break;
		}
		case 8: {
			if (command >= 100 && command < 100 + maxResults) {
				this.openResult(command - 100);
				return;
			}

			// Item picks, the map and sort commands are handled first; -115 and -106 page forward.
			if (command != -115 && command != -106) {
				if (command == 1300) {
					this.openMap();
					return;
				}

				if (command == 1302) {
					this.state.put(modeKey, new Integer(1));
					this.requestId = 7230;
					this.doSearch(0, this.routeMode);
					return;
				}

				if (command == 1301) {
					this.state.put(modeKey, new Integer(0));
					this.requestId = 7230;
					this.doSearch(0, this.routeMode);
					return;
				}
				break;
			}

			int total = ((Integer) this.state.get(SearchHandler.pageCountKey)).intValue();
			// At the last page held locally the next block is fetched from the stored offset, and
			// the page count advances when results arrive. Example: 3 pages held and pageNumber 2
			// means 2 >= 2, so a fetch.
			if (pageNumber >= total - 1 ) {
				currentOffset = ((Integer) this.state.get(offsetKey)).intValue();
				this.doSearch ( currentOffset, routeMode ) ;
				break;
			}
			pageNumber++;
			this.state.put(pageIndexKey, new Integer(0));
			this.popAndOpen(1, 8);
			return;
		}
		case 18: {
			if (command >= 100 && command < 100 + maxResults) {
				this.openResult(command - 100);
				return;
			}

			if (command != -115 && command != -106) {
				if (command == 1300) {
					this.openMap();
					return;
				}

				if (command == 1302) {
					this.state.put(modeKey,  new Integer(1));
					this.requestId = 7230;
					this.doSearch(0, this.routeMode);
					return;
				}

				if (command == 1303) {
					this.state.put(modeKey,  new Integer(2));
					this.requestId = 7230;
					this.doSearch(0, this.routeMode);
					return;
				}

				// Star on the first row of a page, the sponsored row, looks up the offer of that
				// page's first item and offers three choices.
				if (command == 1235 && ((AlertForm) this.screen).getSelectedPosition() % itemsPerRow == 0) {
					PoiRatingInfo info;
					Vector pageItems = this.state.getPageItems(this.pageNumber);
					info = (PoiRatingInfo) pageItems.elementAt(0);
					Object offer;
					if ((offer = this.state.offerCache.get(new Long(info.updateTime))) != null) {
						this.state.put(adKey, offer);
						ScreenState.showChoices(
								"You must exit Sample Maps to view this. Exit Sample Maps?",
								new String[]{"Yes, View Now", "No, Send Me Link", "Cancel"},
								new int[]{1237, 1238, 1239});
					}
					return;
				}

				if (command == 1239) {
					return;
				}

				if (command == 36) {
					this.screen.dismissDialog();
					return;
				}

				if (command == 1237) {
					OfferRecord ad;
					String website = (ad = (OfferRecord) this.state.get(adKey)).website;
					try {
						// The link is opened and the application quits; any failure leaves the
						// screen as it is.
						if (website != null) {
							AppContext.getInstance().midlet.platformRequest(website);
							AppContext.getInstance().exit();
						}
						break;
					} catch (Throwable t) {
						return;
					}
				}

				if (command == 1238) {
					OfferRecord ad = (OfferRecord) this.state.get(adKey);
					this.state.addOffer(ad);
					ScreenState.showDefault();
					return;
				}
				break;
			}

			int total = ((Integer) this.state.get(SearchHandler.pageCountKey)).intValue();
			if (pageNumber >= total - 1) {
				currentOffset = ((Integer) this.state.get(offsetKey)).intValue();
				this.doSearch(currentOffset, this.routeMode);
				break;
			}
			pageNumber++;
			this.state.put(pageIndexKey,  new Integer(0));
			this.popAndOpen(1, 18);
			return;
		}
		case 38:
			// The rating goes into the cached summary before submission so the average can be
			// recomputed when the reply (event 31) arrives.
			if (command == 1227) {
				int selectedRating = ((RatingForm) this.screen).selectedRating;
				PoiRatingInfo info = (PoiRatingInfo) this.state.get(selectedItemKey);
				ReviewSummary summary = (ReviewSummary) this.state.get(SearchHandler.listKey);
				summary.userRating = selectedRating;
				this.state.requestPosition(info.updateTime, selectedRating);
				ScreenState.showLoading(0, "Submit Rating ", null);
				return;
			}
			break;
		case 39:
			if (command == 1229) {
				PoiRatingInfo info = (PoiRatingInfo) this.state.get(selectedItemKey);
				// "More Reviews" always starts from the first review.
				this.pageOffset = 0;
				ScreenState.showMessage("Getting More");
				this.state.requestRange(info.updateTime, this.pageOffset, pageStep);
				return;
			}
			if (command == 1228) {
				this.openScreen(38);
			}
			break;
		case 40:
			if (command >= 100 && command < 100 + maxResults) {
				int idx = command - 100;
				// The list and index are kept so screen 41 can step through neighbouring reviews.
				ReviewEntry entry = (ReviewEntry) this.reviewItems.elementAt(idx);
				this.state.put(reviewListKey, this.reviewItems);
				this.state.put(reviewIndexKey,  new Integer(idx));
				PoiRatingInfo info = (PoiRatingInfo) this.state.get(selectedItemKey);
				ScreenState.showMessage("Getting Reviews");
				this.state.requestValue(info.updateTime, (int) entry.reviewId);
				return;
			}

			if (command == -115) {
				PoiRatingInfo info = (PoiRatingInfo) this.state.get(selectedItemKey);
				// Each further range starts one step on: 0, then 21, then 42 with pageStep 21.
				this.pageOffset += pageStep;
				ScreenState.showMessage("Getting More");
				this.state.requestRange(info.updateTime, this.pageOffset, pageStep);
				return;
			}
			break;
		case 41:
			if (command == 1232) {
				Vector reviews = (Vector) this.state.get(reviewListKey);
				int curIdx;
				// Stepping stops at the first and last review; the ends return without a request.
				if ((curIdx = ((Integer) this.state.get(reviewIndexKey)).intValue()) == 0) {
					return;
				}

				--curIdx;
				this.state.put(reviewIndexKey,  new Integer(curIdx));
				ReviewEntry entry = (ReviewEntry) reviews.elementAt(curIdx);
				PoiRatingInfo info = (PoiRatingInfo) this.state.get(selectedItemKey);
				ScreenState.showMessage("Getting Detail");
				this.state.requestValue(info.updateTime, (int) entry.reviewId);
				return;
			}

			if (command == 1233) {
				Vector reviews = (Vector) this.state.get(reviewListKey);
				int curIdx;
				if ((curIdx = ((Integer) this.state.get(reviewIndexKey)).intValue()) == reviews.size() - 1) {
					return;
				}

				++curIdx;
				this.state.put(reviewIndexKey, new Integer(curIdx));
				ReviewEntry entry = (ReviewEntry) reviews.elementAt(curIdx);
				PoiRatingInfo info = (PoiRatingInfo) this.state.get(selectedItemKey);
				ScreenState.showMessage("Getting Detail");
				this.state.requestValue(info.updateTime, (int) entry.reviewId);
				return;
			}
			break;
		case 43: {
			// Search (1202 or -106) needs a search id other than -1; 1208 opens the category
			// screen and 1218 the place picker.
			if (command != 1202 && command != -106) {
				if (command == 1208) {
					this.openScreen(0);
					return;
				}

				if (command == 1218) {
					RouteScreen routeScreen;
					(routeScreen = new RouteScreen(this, 2)).startScreen();
					return;
				}
				break;
			}

			Long searchId = (Long) this.state.get(searchIdKey);
			long idValue = -1L;
			if (searchId != null) {
				idValue = searchId.longValue();
			}

			this.state.get(queryTextKey);
			Object resLocation = null;
			if (idValue == -1L) {
				this.screen.showMessage("Error encountered in Search");
				return;
			}

			int searchMode = 1;
			CategoryTree categoryNode;
			if ((categoryNode = (CategoryTree) this.state.get(routeNodeKey)) != null) {
				// Categories whose node flag is set search with sort value 0, others with 1.
				searchMode = categoryNode.flag ? 0 : 1;
			}

			this.state.put(modeKey, new Integer(searchMode));
			this.restartSearch();
			return;
		}
		case 44: {
			// Done, commit, back and select commands close entry screen 44; -100 is a text change.
			if (command != 1240 && command != 1008 && command != -106 && command != 2 && command != -101 && command != 4) {
				if (command == -100) {
					String text;
					if ((text = ((AlertForm) this.screen).getFieldText(0))
							.toLowerCase().equals(this.lastQuery.toLowerCase())) {
						return;
					}

					this.lastQuery = text;
					this.suggestTask = ((AlertForm) this.screen).suggestionList();
					this.requestSuggestions(text, 10);
					return;
				}
				break;
			}

			// The suggestion worker is stopped before leaving so no late suggestions reach the
			// closed list.
			if (this.suggestThread != null) {
				this.suggestThread.stopWorker();
				this.suggestThread = null;
			}

			this.screen.overlay = null;
			String text;
			if ((text = ((AlertForm) this.screen).getFieldValue(0)) != null) {
				this.state.put(queryTextKey, text.trim());
			}

			this.popScreen();
			this.openScreen(43);
			return;
		}
		default:
			break;
		}
	}

	/**
	 * Reacts to the handler's replies by event code; without a screen the current id is -1, and
	 * mode 4 always acts as form 43.
	 */
	public final void onItemEvent(Alert source, int event) {
		int currentScreen = this.screen == null ? -1 : this.screen.selectedIndex;
		if (this.mode == 4) {
			currentScreen = 43;
		}

		switch (event) {
		case 5:
			// Event 5 pops two screens and reopens the category screen.
			this.popAndOpen(2, 0);
			this.screen.showMessage("Update poi catogary");
			return;
		case 6:
			switch (currentScreen) {
			case -1:
			case 43: {
				String category = (String) this.state.get(categoryKey);
				String queryText = (String) this.state.get(queryTextKey);
				String searchTag = null;
				// Reaching results from a typed search saves the query text to the user's search
				// words.
				if (this.searchPending) {
					UserStore.addSearchWord(queryText);
				}

				if (this.state.get(searchIdKey) != null) {
					// The tag joins category and search id, e.g. "Most Popular@123"; any tag
					// containing "most", ignoring case, opens the popular list (8).
					searchTag = category + "@" + ((Long) this.state.get(searchIdKey)).toString();
				}

				this.currentOffset = ((Integer) this.state.get(offsetKey)).intValue();
				this.pageNumber = 0;
				this.state.put(pageIndexKey, new Integer(0));
				if (searchTag != null && searchTag.toLowerCase().indexOf("most") != -1) {
					this.currentOffset += pageSize;
					this.nearbyHintShown = false;
					this.openScreen(8);
				} else {
					if (this.state.cachedItems != null
							&& this.state.cachedItems.size() != 0) {
						// With sponsored items cached, one row of each of the columnCount pages is
						// an ad, so the offset moves by fewer results. Example: 21 - 3 = 18.
						this.currentOffset += pageSize - columnCount;
					} else {
						this.currentOffset += pageSize;
					}
					this.sortHintShown = false;
					this.openScreen(18);
				}

				this.state.put(offsetKey, new Integer(this.currentOffset));
				return;
			}
			case 8:
				// More results for a list: the page count advances, but an offset of 0 means a
				// fresh first fetch, so it restarts at page 0.
				++this.pageNumber;
				this.currentOffset = ((Integer) this.state.get(offsetKey)).intValue();
				if (this.currentOffset == 0) {
					this.pageNumber = 0;
				}

				this.currentOffset += pageSize;
				this.state.put(offsetKey, new Integer(this.currentOffset));
				this.state.put(pageIndexKey, new Integer(0));
				this.popAndOpen(1, 8);
				return;
			case 18:
				++this.pageNumber;
				this.currentOffset = ((Integer) this.state.get(offsetKey)).intValue();
				if (this.currentOffset == 0) {
					this.pageNumber = 0;
				}

				if (this.state.cachedItems != null
						&& this.state.cachedItems.size() != 0) {
					this.currentOffset += pageSize - columnCount;
				} else {
					this.currentOffset += pageSize;
				}

				this.state.put(offsetKey, new Integer(this.currentOffset));
				this.state.put(pageIndexKey, new Integer(0));
				this.popAndOpen(1, 18);
				return;
			default:
				return;
			}
		case 16: {
			// Event 16 shows the stored message text on the displayed screen, if it is a
			// GameScreen.
			String message = (String) this.state.get(queryKey);
			GameScreen current = null;
			Displayable displayable;
			if ((displayable = ScreenState.currentDisplayable()) instanceof GameScreen) {
				current = (GameScreen) displayable;
			}
			if (current != null) {
				current.showMessage(message);
				return;
			}
			break;
		}
		case 30:
			this.openScreen(39);
			return;
		case 31: {
			this.clearStack();
			PoiRatingInfo info;
			// The rated item is recorded, then its cached summary gets the new vote folded into
			// the average.
			UserStore.addRatedPoi(info = (PoiRatingInfo) this.state.get(selectedItemKey));
			ReviewSummary summary;
			if ((summary = (ReviewSummary) SearchHandler.itemCache.get(new Long(info.updateTime))) != null) {
				// Running average: (user + avg * count) / (count + 1). Example: avg 30, count 3,
				// user 50 gives (50 + 90) / 4 = 35.
				summary.avgRating = (int) ((summary.userRating + summary.avgRating * summary.ratingCount) / (summary.ratingCount + 1L));
				if (!info.hasUserRated) {
					summary.ratingCount += 1L;
				}
			}

			this.parent.onChildEvent(this, 0);
			int temp;
			// The stored value is in tenths, so 10 gives "1 star" and 40 gives "4 stars".
			if ((temp = ((Integer) this.state.get(SearchHandler.positionKey)).intValue()) / 10 == 1) {
				ScreenState.showMessage(temp / 10 + " star successfully submitted.", 2);
				return;
			}
			ScreenState.showMessage(temp / 10 + " stars successfully submitted.", 2);
			return;
		}
		case 32:
			this.openScreen(40);
			return;
		case 33:
			// Review detail ready: from the list it opens screen 41, and on 41 itself the screen
			// is rebuilt in place.
			if (currentScreen == 40) {
				this.openScreen(41);
				return;
			}

			if (currentScreen == 41) {
				this.popAndOpen(1, 41);
				return;
			}
			break;
		case 35:
			ScreenState.hideLoading();
			ScreenState.showMessage("Text msg will be sent to you with link.", 2);
			return;
		case 36:
			ScreenState.hideLoading();
			ScreenState.showMessage("Send me ad link fail", 2);
			break;
		default:
			break;
		}
	}

	/**
	 * Child events: -4 clears caches and is passed up, -3 flushes the display, -2 attaches the
	 * pending dialog, and 219 takes a place picked on a RouteScreen.
	 */
	public final void onChildEvent(ScreenState child, int command) {
		switch (command) {
		case -4:
			SearchHandler.itemCache.clear();
			this.state.offerCache.clear();
			this.parent.onChildEvent(this, -4);
			return;
		case -3:
			ScreenState.flushDisplay();
			return;
		case -2:
			if (child == this.pendingDialog) {
				DisplayManager.attach(child);
				this.pendingDialog = null;
				return;
			}
			break;
		case 219: {
			this.routeMode = true;
			RouteScreen routeScreen;
			Location picked = (routeScreen = (RouteScreen) child).pendingLocation;
			// The picker's pendingKind is the new search radius; a null location removes the
			// stored one so doSearch will wait for a GPS fix.
			int radius = routeScreen.pendingKind;

			if (picked == null) {
				this.state.remove(locationKey);
			} else {
				this.state.put(locationKey, picked);
			}

			this.state.put(radiusKey, new Integer(radius));
			try {
				// Duplicates the top search id; an empty stack throws and is ignored.
				this.history.push(this.history.peek());
			} catch (Exception ignored) {
			}

			int childIndex;
			// Drops the display stack from the child's position upward, re-attaches the child,
			// then pops it and rebuilds form 43 around the new place.
			DisplayManager.removeRange( childIndex = DisplayManager.indexOf(child), DisplayManager.getStackDepth() - 1 ) ;
			DisplayManager.attach( child ) ;
			this.popScreen( true ) ;
			this.openScreen(43);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Without a stored radius the location is also dropped, forcing a GPS wait. A location counts
	 * as usable when it is set and its coordinates are not both zero.
	 */
	private void doSearch(int offset, boolean showLoading) {
		Integer radius;
		if ((radius = (Integer) this.state.get(radiusKey)) == null) {
			radius = new Integer(0);
			this.state.remove(locationKey);
		}

		Location location;
		if ((location = (Location) this.state.get(locationKey)) != null
				&& (location.latitudeE5 != 0 || location.longitudeE5 != 0)) {
			Long searchId = (Long) this.state.get(searchIdKey);
			long idValue = -1L;
			if (searchId != null) {
				idValue = searchId.longValue();
			}

			Object request = null;
			String query = (String) this.state.get(queryTextKey);
			
			CategoryTree node;
			if ((node = (CategoryTree) this.state.get(routeNodeKey)) != null) {
				this.onlyWithinRoute = node.flag;
			} else {
				this.onlyWithinRoute = false;
			}

			this.currentOffset = offset;
			// The first fetch asks for a full block; later fetches with sponsored items cached
			// leave room for columnCount ads, e.g. 21 - 3 = 18. Route-only categories always ask
			// for a full block.
			int pageSize = SearchController.pageSize;
			if (!this.onlyWithinRoute
					&& this.state.cachedItems != null
					&& this.state.cachedItems.size() > 0
					&& this.currentOffset > 0) {
				pageSize = SearchController.pageSize - columnCount;
			}
			
			// The offset is stored before the request so the reply handling in onItemEvent can
			// advance from it.
			this.state.put(offsetKey, new Integer(this.currentOffset));
			
			int sortMode = 1;
			Integer modeValue;
			if ((modeValue = (Integer) this.state.get(modeKey)) != null) {
				sortMode = modeValue.intValue();
			}

			ScreenState.showDefault();
			if (location.fixed) {
				mapMode = false;
			} else {
				mapMode = true;
			}

			// A radius search around the stored location; the second argument chooses this form.
			if (showLoading) {
				state.searchByRecord(query, (int) idValue, this.requestId, location, radius.intValue(), pageSize, this.currentOffset, SearchController.columnCount, this.onlyWithinRoute ? 1 : 0, sortMode);
				return;
			}

			Coords option = null;
			NavigationScreen route;
			if ((route = currentRoute()) != null) {
				// A route in zoom mode counts as off route and no request is sent.
				if (route.inZoomMode) {
					ScreenState.showMessage("You are off route now, Please try again later!");
					return;
				}
				option = route.getRoutePosition();
			}

			// Without a route position the search is made at the stored location with the stored
			// search state value, default 0.
			if (option == null) {
				Integer searchState = (Integer) this.state.get(searchStateKey);
				int stateValue = 0;
				if (searchState != null) {
					stateValue = searchState.intValue();
				}
				Location target = (Location) state.get(locationKey);
				state.searchByRecordAt(query, (int) idValue, this.requestId, stateValue, target, 7, pageSize, this.currentOffset, SearchController.columnCount, this.onlyWithinRoute ? 1 : 0, sortMode);
				return;
			}

			state.searchByEntry(query, (int) idValue, this.requestId, option, 7, pageSize, this.currentOffset, SearchController.columnCount, this.onlyWithinRoute ? 1 : 0, sortMode);
			return;
		}

		// No usable location yet, so a GPS fix is requested. onData restarts the search from
		// offset 0 once a position arrives.
		// The wait is shown and the radius kept before the request starts: with a fix at hand
		// onData comes at once, from the loader's thread.
		this.gpsTaskRetry = new RetryingLoader(this, 1, false);
		Integer zero = new Integer(0);
		this.state.put(radiusKey, zero);
		// Modes 5 and 6 search before any screen of their own exists; the wait goes on the shown one.
		if (this.screen == null) {
			this.screen = ScreenState.currentScreen();
		}
		this.screen.showAlertTimed(4, RetryingLoader.firstTimeoutMs);
		this.gpsTaskRetry.scheduleRetry();
	}

	/**
	 * The parent chain expected is RouteScreen, optionally one more RouteScreen, then a
	 * NavigationScreen; with any other parent there is no route.
	 */
	private NavigationScreen currentRoute() {
		if (this.parent instanceof RouteScreen) {
			ScreenState owner;
			if ((owner = (RouteScreen) this.parent).parent instanceof RouteScreen) {
				owner = (RouteScreen) owner.parent;
			}

			return (NavigationScreen) owner.parent;
		}

		return null;
	}

	/**
	 * The first position's kind and subKind become latitude and longitude; the same Location
	 * object goes under both keys, which makes loadPageItems see the search as at the origin. No
	 * positions means the GPS is reset, a warning is shown and the application restarts.
	 */
	public final void onData(Vector positions) {
		if (this.gpsTaskRetry == null) {
			return;
		}

		if (positions != null && positions.size() != 0) {
			PersistentState position = (PersistentState) positions.firstElement();
			Location fix;
			(fix = new Location()).latitudeE5 = position.kind;
			fix.longitudeE5 = position.subKind;
			this.state.put(locationKey, fix);
			this.state.put(routeKey, fix);
			this.screen.dismissAlert();
			this.screen.requestRepaint();
			this.requestId = 7230;
			this.doSearch(0, this.routeMode);
			return;
		}

		this.screen.dismissAlert();
		AppContext.gpsProvider.stop();
		AppContext.gpsProvider.reset();
		this.screen.showMessage("GPS signal weak. Find better sky view.");
		AppContext.restart();
	}

	/**
	 * Shows the GPS wait on its own, then asks the loader, built with its other constructor, for a
	 * fix.
	 */
	private void startGpsSearch() {
		ScreenState.showGpsWait();
		this.gpsTaskRetry = new RetryingLoader(true, this, 1, false);
		this.gpsTaskRetry.scheduleRetry();
	}

	/**
	 * The loader ended without a fix: the same GPS reset and restart as an empty result in onData.
	 */
	public final void onComplete() {
		if (this.gpsTaskRetry == null) {
			return;
		}

		this.screen.dismissAlert();
		AppContext.gpsProvider.stop();
		AppContext.gpsProvider.reset();
		ScreenState.showGpsSignalWeak();
		AppContext.restart();
	}

	/**
	 * A wait stage of the loader ran out; it goes on with the next one.
	 */
	public final void onStatus(byte stage) {
	}

	/**
	 * The timed task starts the search again from offset 0.
	 */
	public final void execute() throws Exception {
		this.restartSearch();
	}

	public final void tick(long elapsedMillis) throws Exception {
		int seconds;
		// The label changes only when the whole second changes and shows it one-based, e.g. 2500
		// ms gives "<3>".
		if ((seconds = (int) elapsedMillis / 1000) != this.elapsedSeconds) {
			this.elapsedSeconds = seconds;
			((AlertForm) this.screen).getItem(2).setLabel(
					"Search        <" + String.valueOf(seconds + 1) + ">");
		}
	}

	/**
	 * Every fresh search resets the request id and starts at offset 0 in the current routeMode.
	 */
	private void restartSearch() {

		SearchController.this.requestId = 7230;
		SearchController.this.doSearch(0, SearchController.this.routeMode);
	}

	/**
	 * A Long restores the search id; any other value leaves the state unchanged.
	 */
	private void applyRecentQuery(Object value) {
		if (value instanceof Long) {
			this.state.put(SearchController.searchIdKey, value);
			return;
		}
		if (value instanceof String) {
			((String) value).indexOf('@');
		}
	}

	
	/**
	 * Builds one screen page of results: rows get commands 100 + row, the sort menu depends on
	 * what the rows hold, and paging arrows come from the hit count and page count.
	 */
	private AlertForm buildResultsScreen(int type) {
		AlertForm resultsForm;
		(resultsForm = new AlertForm(true, 5)).setTitle("Results");
		resultsForm.setPageSize(itemsPerRow);
		resultsForm.titled = true;
		resultPage = this.state.getPageItems(pageNumber);
		((GameScreen) resultsForm).autoFocus = false ;
		// With autoRefresh the first build plays one tone when there is more than one result and
		// another otherwise, including no page at all.
		if (autoRefresh){
		    if( resultPage != null && resultPage.size() > 1 ){
		        if( !adShown ){
		            AppInfo.getInstance().playTone( 833 );
		            adShown = true;
		        }
		    }else if ( !adShown ){
		        AppInfo.getInstance().playTone( 832 );
		        adShown = true;
		    }
		}
		
		boolean isNearbyResult = type == 8;
		// Rows are numbered from the first item of this page across the whole result set.
		resultsForm.setFirstIndex(pageNumber * this.state.getPageSize());
		boolean hasRegion = false;
		boolean hasNoStar = true;
		for (int row = 0; row < this.resultPage.size(); ++row) {
			PoiRatingInfo item;
			DeviceInfo poi;
			if ((poi = (item = (PoiRatingInfo) this.resultPage.elementAt(row)).poi).region != null
					&& poi.region.length() > 0) {
				hasRegion = true;
			}

			if (item.ratingEnabled) {
				hasNoStar = false;
			}
			
			// The first row of each page is a sponsored entry when ads are cached.
			if ( row % itemsPerRow == 0 && type == 18 && this.state.cachedItems != null && this.state.cachedItems.size() > 0){
				String text = this.describeResult(item, isNearbyResult, true);
				long millis = System.currentTimeMillis();
				OfferRecord ad = (OfferRecord) this.state.offerCache.get(new Long(item.updateTime));
				String subtitle = "Sponsored Ad";
				// An offer counts as active when the current time lies within its start and end
				// and its hidden flag is set; then star (key 42) sends 1235 for it.
				if (millis >= ad.startTime && millis <= ad.endTime && ad.hidden) {
					if (ad.address != null && ad.address.length() != 0){
						subtitle = "Ad: Press * " + ad.address;
					} else {
						subtitle = "Ad: Press * for more info.";
					}

					resultsForm.setKey(42, 1235);
				}			

				resultsForm.addItem(-1, -1, text, 44, 100 + row, subtitle);
			}else{
				String text = this.describeResult(item, isNearbyResult);
				int showMode = 1;
				Integer modeValue;
				if ((modeValue = (Integer) this.state.get(modeKey)) != null) {
					showMode = modeValue.intValue();
				}

				String subtitle = null;
				if (type == 8) {
					if (showMode == 1) {
	
						int points ;
						// Points are ratingCount in tenths: 15 gives "1pt", 30 gives "3pts".
						if ((points = item.ratingCount / 10) == 1) {
							subtitle = item.ratingCount / 10
									+ "pt"
									+ " "
									+ SearchController
											.formatRating(item.avgRating, true);
						} else {
							subtitle = item.ratingCount / 10
									+ "pts"
									+ " "
									+ SearchController
											.formatRating(item.avgRating, true);
						}
					} else if (poi.priority < 0) {
						subtitle = "N/A "
								+ SearchController.formatRating(item.avgRating, true);
					} else {
						subtitle = DistanceFormatter.formatDistance(poi.priority)
								+ " "
								+ SearchController.formatRating(item.avgRating, true);
					}
				} else if (type == 18) {
					if (showMode == 2) {
						if (poi.priority < 0) {
							subtitle = "N/A";
						} else {
							subtitle = DistanceFormatter.formatDistance(poi.priority);
						}
					} else if (item.ratingEnabled) {
						subtitle = SearchController.formatRating(item.avgRating,
								true);
					}
				}

				resultsForm.addItem(-1, -1, text, 44, 100 + row, subtitle);
			}			
		}

		// The full sort menu appears only when no row has a region and at least one row has
		// ratings, or when the search is the default category (50000); otherwise only "Map
		// Results" is offered.
		boolean forceShow = hasRegion == false && hasNoStar == false;
		long searchId;
		if ((searchId = ((Long) this.state.get(searchIdKey)).longValue()) == 50000L) {
			forceShow = true;
		}

		// Read back by createScreen for screen 18 to decide on the sort tip.
		this.state.put(sponsoredKey, new Boolean(forceShow));
		if (type == 8) {
			resultsForm.setTitle("Most Popular");
			for (int i = 0; i < popularitySortLabels.length; ++i) {
				if (forceShow || !forceShow && i == 0) {
					resultsForm.addMenuItem(popularitySortLabels[i],
							popularitySortIds[i]);
				}
			}
		} else if (type == 18) {
			for (int i = 0; i < ratingSortLabels.length; ++i) {
				if (forceShow || !forceShow && i == 0) {
					resultsForm.addMenuItem(ratingSortLabels[i], ratingSortIds[i]);
				}
			}
		}

		resultsForm.menuEnabled = true;
		Integer hitCount = (Integer) this.state.get(SearchHandler.hitCountKey);
		int hits = 0;
		if (hitCount != null) {
			hits = hitCount.intValue();
		}
		int pageCount = ((Integer) this.state.get(SearchHandler.pageCountKey)).intValue();
		// Forward paging is allowed while the server reports more hits or locally held pages
		// remain.
		resultsForm.hasMore = hits > 0
				|| this.pageNumber < pageCount - 1;
		resultsForm.hasPrev = this.pageNumber > 0;
		// Focus lands on the row stored by the paging commands: 0 for the first row or itemsPerRow
		// - 1 for the last.
		resultsForm.focus(((Integer) this.state.get(pageIndexKey)).intValue());
		return resultsForm;
	}

	/**
	 * Ratings are in tenths and round to half stars: a remainder of 0 to 2 rounds down, 3 to 7
	 * gives a half, 8 or 9 rounds up. Examples: 42 gives "4 Stars", 45 gives "4.5 Stars", 48 gives
	 * "5 Stars", 10 gives "1 Star". A rating of 0 gives "Not rated" or "N/A".
	 */
	private static String formatRating(int rating, boolean notRatedText) {
		int remainder = rating % 10;
		int spare = 0;
		int half = 0;
		int stars;
		if (remainder < 3) {
			stars = rating / 10;
		} else if (remainder >= 3 && remainder <= 7) {
			stars = rating / 10;
			half = 1;
		} else {
			stars = rating / 10 + 1;
		}
		if (rating == 0) {
			if (notRatedText) {
				return "Not rated";
			}
			return "N/A";
		}
		if (stars == 1 && half == 0) {
			return new StringBuffer().append(stars).append(" Star").toString();
		}
		return new StringBuffer().append(stars).append(half != 0 ? ".5" : "").append(" Stars").toString();
	}

	private String describeResult(PoiRatingInfo ratingItem, boolean isNearby) {
		return this.describeResult(ratingItem, isNearby, false);
	}

	/**
	 * Builds the main line of a row: a bracketed prefix, followed by "% " and the brand. On the
	 * popular list the prefix depends on the sort value; elsewhere a region prefix wins over the
	 * sort value.
	 */
	private String describeResult(PoiRatingInfo ratingItem,
			boolean isNearby, boolean isSponsored) {
		DeviceInfo poi = ratingItem.poi;
		StringBuffer text = new StringBuffer();
		int showMode = 1;
		Integer modeValue;
		if ((modeValue = (Integer) this.state.get(modeKey)) != null) {
			showMode = modeValue.intValue();
		}

		if (isNearby) {
			if (showMode == 0) {
				text.append("[");
				// Points are ratingCount in tenths, e.g. 20 gives "[2 pts]".
				int points = ratingItem.ratingCount / 10;
				text.append(ratingItem.ratingCount / 10);
				if (points == 1) {
					text.append(" pt" + "]" + "% ");
				} else {
					text.append(" pts" + "]" + "% ");
				}
				text.append(poi.brand);
			} else if (showMode == 1) {
				// With no positive distance the brand is followed by the address name instead of a
				// distance prefix.
				if (poi.priority > 0) {
					text.append("[");
					text.append(DistanceFormatter.formatDistance(poi.priority));
					text.append("]" + "% ");
					text.append(poi.brand);
				} else {
					text.append(poi.brand);
					text.append(" ");
					text.append(poi.address.nameAlt);
				}
			}
		} else if (poi.region != null && poi.region.length() != 0) {
			text.append("[");
			text.append(poi.region);
			text.append("]" + "% ");
			text.append(poi.brand);
		} else if (showMode == 1) {
			if (poi.priority > 0) {
				text.append("[");
				text.append(DistanceFormatter.formatDistance(poi.priority));
				text.append("]" + "% ");
				text.append(poi.brand);
			} else {
				text.append(poi.brand);
				text.append(" ");
				text.append(poi.address.nameAlt);
			}
		} else if (showMode == 2) {
			// Sponsored rows show no star prefix, only the brand.
			if(!isSponsored){
				text.append("[");
				text.append(formatRating(ratingItem.avgRating, false));
				text.append("]" + "% ");
			}
			text.append(poi.brand);
		}

		return text.toString();
	}

	/**
	 * Searches for the given text around an existing location, or around the given position when
	 * none is stored. Mode 4 makes later replies act as form 43, and the target screen receives
	 * any GPS wait. doSearch itself does not check the search id of -1.
	 */
	public final void startSearchAt(String query, PersistentState position,
			GameScreen target) {
		this.routeMode = true;
		this.mode = 4;
		this.state.put(nameKey, query);
		this.state.put(SearchController.categoryKey, query);
		this.state.put(radiusKey, new Integer(0));
		Location location;
		if ((location = (Location) this.state.get(locationKey)) == null) {
			(location = new Location()).latitudeE5 = position.kind;
			location.longitudeE5 = position.subKind;
		}

		this.state.put(locationKey, location);
		this.state.put(modeKey, new Integer(1));
		this.state.put(searchIdKey, new Long(-1L));
		this.requestId = 7230;
		this.currentOffset = 0;
		this.screen = target;
		this.doSearch(0, this.routeMode);
	}

	/**
	 * Walks a ">"-separated path from the root. Example: "Food>Pizza" matches "Food" among the
	 * root's children, then "Pizza" among its children. A segment with no match keeps the current
	 * node, so the deepest matched node is returned. rootRouteNode must already be loaded, which
	 * getSearchScreen does.
	 */
	private CategoryTree findRouteNode(String path) {
		CategoryTree varnode = this.rootRouteNode;

		int index;
		String tmpStr;

		index = path.indexOf(">");
		while (true) {
			if (index == -1) {
				for (int j = 0; j < varnode.subCategories.size(); ++j) {
					CategoryTree t;
					if ((t = (CategoryTree) varnode.subCategories.elementAt(j)).name.equals(path)) {
						varnode = t;
						break;
					}
				}
				return varnode;
			}

			tmpStr = path.substring(0, index);
			path = path.substring(index + 1);
			for (int j = 0; j < varnode.subCategories.size(); ++j) {
				CategoryTree t;
				if ((t = (CategoryTree) varnode.subCategories.elementAt(j)).name.equals(tmpStr)) {
					varnode = t;
					break;
				}
			}

			index = path.indexOf(">");
		}
	}

	private boolean loadPageItems(int itemIndex) {
		Vector items = new Vector();
		
		Vector appData = null;
		int page;
		// Gathers the block of columnCount pages that holds the current page. Example: pageNumber
		// 4 and columnCount 3 give start page 3, pages 3 to 5 (bounded by the page count), and
		// firstItemIndex (4 - 3) * 7 + itemIndex.
		int startIdx = this.pageNumber / columnCount * columnCount;
		int totalPageSize = ((Integer) this.state.get(SearchHandler.pageCountKey)).intValue() ;  
		for (page = startIdx; page < startIdx + columnCount && page <  totalPageSize; page++) {
			appData = this.state.getPageItems(page);
			for (int j = 0; j < appData.size(); j++){
				items.addElement(appData.elementAt(j));
			}
		}

		SearchController.this.visibleItems = items;
		SearchController.this.firstItemIndex = ((SearchController.this.pageNumber - startIdx) * SearchController.itemsPerRow)
				+ itemIndex;
		SearchController.this.onRoute = SearchController.this.mode == 3 || SearchController.this.mode == 6;
		if (SearchController.this.onRoute) {
			Coords option = null;
			NavigationScreen route;
			if ((route = this.currentRoute()) != null) {
				// Off route in zoom mode, nothing is handed on and the caller does nothing.
				if (route.inZoomMode) {
					ScreenState.showMessage("You are off route now, Please try again later!");
					return false;
				}
				option = route.getRoutePosition();
			}

			SearchController.this.atOrigin = false;
			if (option != null) {
				Location point;
				(point = new Location()).latitudeE5 = option.getLatitude();
				point.longitudeE5 = option.getLongitude();
				SearchController.this.currentPoint = point;
				SearchController.this.currentStop = option.leg;
			} else if (route.session.routes != null
					&& route.session.routeIndex >= 0
					&& route.session.routeIndex < route.session.routes.length) {
				SearchController.this.currentStop = route.session.routes[route.session.routeIndex];
			}
		} else {
			SearchController.this.currentPoint = (Location) this.state
					.get(routeKey);
			Location location = (Location) this.state.get(locationKey);
			// Identity compare: true only when the stored location is the very object onData also
			// stored as the route point.
			SearchController.this.atOrigin = SearchController.this.currentPoint == location;
		}
		return true;
	}

	/**
	 * The parent takes the gathered items and index from the public fields after event 1.
	 */
	private void openResult(int itemIndex) {
		if (loadPageItems(itemIndex))
			this.parent.onChildEvent(this, 1);
	}

	private void openMap() {
		int idx;
		// Row commands are 100 + row, so subtracting 100 gives the row the map opens on.
		if (loadPageItems((idx = ((AlertForm) screen).getSelectedItem().index) - 100)) {
			TrafficScreen trafficScreen;
			(trafficScreen = new TrafficScreen(this.parent,
					TrafficScreen.VIEW_RESULTS)).showResults( 
							this.visibleItems,
							this.firstItemIndex, 
							this.atOrigin,
							this.currentPoint, 
							this.onRoute,
							this.currentStop );
		}
	}

	/**
	 * Called from the suggestion worker's thread; only mode 10 results are shown, and never while
	 * a dialog covers the screen.
	 */
	public final synchronized void onSuggestions(Vector suggestions, int suggestMode) {
		if (suggestMode == 10 && this.suggestTask != null && !this.screen.hasDialog()) {
			this.suggestTask.setLines(suggestions);
		}
	}

	/**
	 * Builds the category screen once, loading the category tree on first need; searchIdKey must
	 * already hold a Long.
	 */
	private synchronized GameScreen getSearchScreen() {

		if (this.searchScreen == null) {
			CategoryTree root;
			if (this.rootRouteNode != null) {
				root = this.rootRouteNode;
			} else {
				root = UserStore.loadCategoryTree();
				this.rootRouteNode = root;
			}

			long searchId = ((Long) this.state.get(SearchController.searchIdKey)).longValue();
			this.searchScreen = new SearchForm(root, searchId);
			this.searchScreen.setTitle("Search");
			this.searchScreen.setLeftCommand(2);
			this.searchScreen.setRightCommand(4);
			this.searchScreen.selectedIndex = 0;
			this.searchScreen.listener = this;
		}
		return this.searchScreen;
	}
}
