/*
 * Runs the application's start-up and top-level menu as the root screen state. initialize checks
 * memory, shows the splash screen, loads a bundled font and starts two background jobs: a delayed
 * login flow and a low-priority thread running initServices. createScreen builds each numbered
 * screen, handleExtraCommand reacts to commands from those screens, onChildEvent reacts to events
 * from child states, and handle runs commands submitted through RetryTask. Building the main menu
 * (screen 3) fills cachedSession, redirectUrl and searchQuery from a stored ad; commands 107, 108,
 * 237 and 238 read them later. onStart watches keys for a hidden debug menu.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Serves as the listener for several callbacks at once: screen commands, loader results and its
 * own background thread.
 */
public final class AppController extends ScreenState implements StepListener,
		ProgressListener, Runnable, CommandListener, LoadListener {

	/**
	 * Created by screen 12 and by command 108; command 238 adds an offer to it and command 3 can
	 * stop it.
	 */
	public SearchController adSearchTask;
	/**
	 * Created whenever start-up moves on to the upgrade step; command 3 disposes it and opens the
	 * exit prompt.
	 */
	public UpgradeScreen startupTask;
	/**
	 * Command 3 cancels this task's requests; event -2 forgets it.
	 */
	public MainController settingsTask;
	/**
	 * Non-null only while a sync loader is pending; onData and onComplete ignore results once it
	 * is null, which is how command 3 cancels a sync.
	 */
	private RetryingLoader dataSyncTask;
	/**
	 * The only command commandAction reacts to; it exits the application from the error form of
	 * screen 3.
	 */
	public static Command okCommand = UiHelper.createLeftCommand(7);
	/**
	 * initialize clears this when memory is low and then yields until it is true again.
	 */
	public static boolean memoryChecked = true;
	/**
	 * Set from the config's enabled flag by debug key 6; picks the text of screen 11.
	 */
	private boolean hasLog = false;
	/**
	 * Parsed from the stored ad each time screen 3 is built; buildRouteRequest copies its fields.
	 */
	private PlaceRecord cachedSession = null;
	/**
	 * Set only when the stored ad is inside its time window and its deleted flag is set; commands
	 * 237 and the screen 8 branch of command 18 open it.
	 */
	private String redirectUrl;
	/**
	 * Set only when the stored ad is inside its time window and its verified flag is set; command
	 * 108 searches with it.
	 */
	private String searchQuery;
	/**
	 * Stays -1 until a menu item is chosen; commands 101 to 104 store 1 to 4, and any positive
	 * value makes a rebuilt screen 3 focus that entry.
	 */
	private int pendingMenuAction = -1;

	// typing #, *, 1, 3 with less than 3 s between keys unlocks the debug menu
	private static int[] secretKeySequence = { Canvas.KEY_POUND, Canvas.KEY_STAR, Canvas.KEY_NUM1, Canvas.KEY_NUM3 };
	/**
	 * Position in secretKeySequence reached so far.
	 */
	private int keyIndex;
	/**
	 * Time of the first key of the current attempt; later keys are measured against it.
	 */
	private long keyTimestamp;
	/**
	 * True after the full sequence; the next key picks a debug tool and clears it.
	 */
	private boolean debugMenuActive;

	/**
	 * Receives the first GPS sample's kind and subKind in handle(2).
	 */
	private AdLoader adLoader;

	public AppController(ScreenState parent) {
		super(parent);
		this.adLoader = new AdLoader(this);
	}

	/**
	 * Must run before any menu shows; the memory check blocks, then the rest returns quickly while
	 * two jobs continue in the background.
	 */
	public final void initialize() {
		if (!AppContext.memoryOk) {
			memoryChecked = false;
			ErrorReporter.Log.log(new Exception(
							"Not enough memory available. This may affect the performance and stability of MapGuide. Press GO to continue and EXIT to exit MapGuide."));
		}
		// wait until the memory warning has been acknowledged
		while (!memoryChecked) {
			Thread.yield();
		}

		// Screen 1 is the splash image built by createScreen.
		replaceScreen(1);
		ScreenState.flushDisplay();
		// Reads one font from the bundled resource and caches it in slots 11, 14 and 5.
		loadResourceFile("/font_small_bold.dat", 11, 14, 5);
		// Submits command 4 to handle(), which sleeps 3000 ms and then creates a LoginFlow,
		// so the first screen stays up at least that long.
		RetryTask.submit(this, 4);
		// initServices runs on this thread at minimum priority so the splash screen stays
		// responsive while services load.
		Thread task = new Thread(this);
		task.setPriority(Thread.MIN_PRIORITY);
		task.start();
	}

	/**
	 * Returns null for unknown ids, for screen 12 (which shows a choice dialog itself) and when
	 * screen 3 fails to build.
	 */
	public final Displayable createScreen(int screenType) {
		GameScreen result = null;
		switch (screenType) {
		// A stored splash image is preferred over the configured one.
		case 1: {
			GameScreen screen = new GameScreen(false, false);
			Image image = UserStore.loadSplashImage();
			if (image == null)
				image = ImageLoader.loadImage(UiHelper.config.splashImageId);
			Widget label = new ScrollingLabel(image);
			// A label taller than the screen is shifted up so its bottom lines up with the
			// screen's; e.g. height 320 and label 400 give posY -80.
			if (label.height > screen.getHeight()) {
				label.posY = screen.getHeight() - label.height;
			}
			screen.bodyPanel.addChild(label);
			result = screen;
			break;
		}
		case 2:
			result = AppInfo.createForm(6, "Warning",
					"Do not manipulate this application while driving.  By using this application you assume all risks and understand that the application requires the use of your location information.",
					71, 72, this, null, 4);
			break;
		// Builds the main menu with four options and, when a stored ad is current, an ad banner
		// and extra keys.
		case 3:
			AlertForm alert;
			try {
				alert = new AlertForm(true, 0);
				alert.setLeftCommand(7);
				alert.setRightCommand(4);
				alert.listener = this;
				redirectUrl = null;
				TxNode ad = UserStore.loadAds();
				// No stored ad means every option is built with the error flag set.
				boolean loadError = ad == null;
				boolean adMissing = false;
				boolean hasSession = false;
				if (ad != null) {
					cachedSession = PlaceRecord.fromPacket(ad);
					long now = System.currentTimeMillis();
					// The ad counts only when now lies between createTime and modifyTime, both
					// ends included; outside that window neither flag is read.
					if (now >= cachedSession.createTime && now <= cachedSession.modifyTime) {
						adMissing = cachedSession.verified;
						hasSession = cachedSession.deleted;
						if (hasSession)
							redirectUrl = cachedSession.extraInfo;
						if (adMissing)
							searchQuery = cachedSession.website;
					}
				}
				Image banner = null;
				// With an ad flag set the banner is decoded from the ad's bytes; otherwise the
				// error flag is forced on and the default drive-to image is shown.
				if (adMissing || hasSession) {
					if (ad != null) {
						byte[] data = ad.binary;
						banner = Image.createImage(data, 0, data.length);
					}
				} else {
					loadError = true;
					banner = ImageLoader.loadImage(UiHelper.config.driveToImageId);
				}
				// The banner gets the screen height minus the bar and four text lines, leaving
				// room for the four options.
				alert.addImage(banner, alert.getHeight()
						- UiHelper.renderer.barHeight - UiHelper.renderer.lineHeight * 4);
				alert.addOption(0, "Drive To", 101,
						loadError, UiHelper.config.driveToImageId);
				alert.addOption(1, "Search", 102, loadError,
						UiHelper.config.searchImageId);
				alert.addOption(2, "Maps & Traffic",
						103, loadError,
						UiHelper.config.mapsImageId);
				alert.addOption(3, "Tools & Extras", 104,
						loadError, UiHelper.config.toolsImageId);
				if (pendingMenuAction > 0) {
					alert.focus(pendingMenuAction);
				}
				// Key codes 42 and 35 are the star and pound keys in MIDP; they fire commands 107
				// and 108.
				if (hasSession) {
					alert.setKey(42, 107);
				}
				if (adMissing) {
					alert.setKey(35, 108);
				}
				AppInfo.showSharedNotice(alert);
				return alert;
			} catch (Throwable e) {
				Form view = new Form("Error");
				Displayable display = view;
				view.append("Please uninstall current version and reinstall MapGuide.[3]");
				display.addCommand(okCommand);
				display.setCommandListener(this);
				Display.getDisplay(AppContext.getInstance().midlet).setCurrent(
						display);
				return result;
			}

		case 4:
			result = AppInfo.createForm(1, "Confirm", "Exit RoutePilot now?", 18, 19, this, this, 3);
			break;
		// Server picker: item 0 is an editable text field, followed by one line per environment
		// name.
		case 6: {
			String current = UserStore.getServerAddress();
			if (current == null) {
				current = "";
			}
			AlertForm form;
			form = new AlertForm();
			form.selectedIndex = 2;
			form.listener = this;
			form.addTextField("IP", current, 4, -1);
			form.getItem(0).editor.editable = true;
			for (int i = 0; i < UserStore.environmentNames.length; i++) {
				form.addText(null, UserStore.environmentNames[i]);
			}
			// A match focuses index + 1 because item 0 is the text field; with no match the loop
			// ends at the array length and the field keeps the current address.
			int index = 0;
			for (; index < UserStore.environmentServers.length; index++) {
				if (current.equals(UserStore.environmentServers[index])) {
					form.focus(index + 1);
					break;
				}
			}
			if (index >= UserStore.environmentServers.length) {
				form.getItem(0).setText(current);
			}
			form.setRightCommand(4);
			form.setLeftCommand(2);
			result = form;
			break;
		}
		case 7:
			result = AppInfo.createForm(3, "", "Log out", 4,
										-1, this, null, 3);
			break;
		case 8:
			result = AppInfo.createForm(4, "", "RMS deleted",
										4, -1, this, null,
										3);
			break;
		case 9: {
			AlertForm form;
			form = new AlertForm();
			form.selectedIndex = 5;
			form.listener = this;
			form.setRightCommand(4);
			form.addText(
				null,
				AppInfo.primaryCode);
			form.addText(null,
				(new StringBuffer()).append(AppInfo.appVersion)
					.append(" ").append(AppInfo.brand).toString());
			result = form;
			break;
		}
		// Five entries; command 4 saves the focused index as the GPS mode, turning the fifth
		// (index 4) into 100.
		case 10: {
			AlertForm form;
			form = new AlertForm();
			form.selectedIndex = 10;
			form.listener = this;
			form.setTitle("Change Gps Mode");
			form.addText(null,
						"1 CARRIER");
			form.addText(null,
						"2 MVIEWER");
			form.addText(null,
						"3 REALPLAY");
			form.addText(null,
						"4 ALONGROUTE Form Jad");
			form.addText(null,
						"5 ALongRoute From Top Favorite");
			form.setRightCommand(4);
			form.setLeftCommand(2);
			result = form;
			break;
		}
		case 11:
			result = AppInfo.createForm(7, "",
					hasLog == true ? "Send log" : "Has no log",
					4, -1, this, null, 3);
			break;
		// Shows three choices mapped to commands 237, 238 and 239; nothing is returned, so result
		// stays null.
		case 12:
			adSearchTask = new SearchController(this, 2);
			ScreenState
					.showChoices(
							"You must exit RoutePilot to view this. Exit RoutePilot?",
							new String[] { "Yes, View Now",
									"No, Send Me Link", "Cancel" }, new int[] {
									237, 238,
									239 });
			break;
		// One line per record store as "size,name"; a store that fails to open adds
		// "index=message,class" instead.
		case 13: {
			AlertForm form;
			form = new AlertForm();
			form.selectedIndex = 9;
			form.listener = this;
			form.setLeftCommand(2);

			String storeRecords[] = RecordStore.listRecordStores();
			if (storeRecords != null && storeRecords.length != 0) {
				for (int i = 0; i < storeRecords.length; i++) {
					try {
						RecordStore storeRecord = RecordStore.openRecordStore(
								storeRecords[i], false);
						form.addText(null, "" + storeRecord.getSize() + ","
								+ storeRecords[i]);
						storeRecord.closeRecordStore();
					} catch (Exception e) {
						form.addText(null, "" + i + "=" + e.getMessage() + ","
								+ e.getClass().getName());
					}
				}
			} else {
				form.addText(null, "no RMS store");
			}
			result = form;
			break;
		}
		default:
			break;
		}
		return result;
	}

	/**
	 * Needs cachedSession set, i.e. screen 3 built from a stored ad; address is always blank and
	 * kind and status are zero.
	 */
	private OfferRecord buildRouteRequest() {
		OfferRecord record = new OfferRecord();
		record.recordId = cachedSession.poiId;
		record.version = cachedSession.category;
		record.createdTime = cachedSession.updateTime;
		record.kind = 0;
		record.status = 0;
		record.active = cachedSession.verified;
		record.hidden = cachedSession.deleted;
		record.startTime = cachedSession.createTime;
		record.endTime = cachedSession.modifyTime;
		record.title = cachedSession.address;
		record.subtitle = cachedSession.phone;
		record.address = "";
		record.phone = cachedSession.description;
		record.email = cachedSession.imageUrl;
		record.website = cachedSession.extraInfo;
		return record;
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == okCommand) {
			AppContext.getInstance().exit();
		}
	}

	/**
	 * panel must not be null, since its selectedIndex is read before the switch; the superclass
	 * sees every command first, and -132 starts a sync.
	 */
	public final void handleExtraCommand(GameScreen panel, int extraCommand) {
		super.handleExtraCommand(panel, extraCommand);
		if (extraCommand == -132) {
			startSync();
		}
		int screen = panel.selectedIndex;

		switch (extraCommand) {
		case 2:
		case 19:
			popAndFlush();
			return;

		// Cancels only the first pending task in the order sync, settings, ad search, start-up;
		// cancelling start-up also resets the initialized flag and opens the exit prompt.
		case 3:
			if (dataSyncTask != null) {
				dataSyncTask.cancelled = true;
				dataSyncTask = null;
				ScreenState.clearDialogs();
			} else if (this.settingsTask != null) {
				this.settingsTask.engine.cancelRequests();
				this.settingsTask = null;
				ScreenState.clearDialogs();
			} else if (adSearchTask != null) {
				adSearchTask.state.stop();
				ScreenState.clearDialogs();
			} else if (this.startupTask != null) {
				AppContext.initialized = false;
				startupTask.commandHandler.dispose();
				ScreenState.clearDialogs();
				this.openScreen(4);
			}
			return;
		// The meaning of OK depends on the panel: 2 is the server picker, 10 the GPS mode list,
		// and any other panel continues start-up.
		case 4: {
			if (panel.selectedIndex == 2) {
				int index = ((AlertForm) panel).focusedIndex();
				String addr = null;
				// Index 0 reads the typed address; other indexes map back to
				// environmentServers[index - 1], matching the layout of screen 6, so focus 2 gives
				// environmentServers[1].
				if (index == 0) {
					ImageItem str0;
					str0 = ((AlertForm) panel).getItem(0);
					addr = str0.getValue();
				} else {
					addr = UserStore.environmentServers[index - 1];
				}
				if (addr != null) {
					UserStore.setServerAddress(addr);
					AppInfo.connect(addr);
				}
				popAndFlush();
			} else if (panel.selectedIndex == 10) {
				int index = ((AlertForm) panel).focusedIndex();
				// The fifth entry is stored as 100; the others are stored as 0 to 3.
				if (index == 4) {
					index = 100;
				}
				UserStore.saveGpsMode((byte) index);
				popScreen();
				ScreenState.flushDisplay();
				// After the pop the screen below shows the notice.
				final GameScreen topScreen = (GameScreen) ScreenState
						.currentDisplayable();
				topScreen.showMessage("Exit app after changing gps mode");
			}
			else if (UpgradeScreen.isUpgradeAvailable()) {
				startupTask = new UpgradeScreen(this);
				this.startupTask.handleMenuKey(3);
			} else if (AppContext.tourPending) {
				AppContext.tourPending = false;
				ScreenState.showOverlay(
						"Would you like a brief tour of RoutePilot features?",
						new int[] { 55, 33 },
						new int[] { 55, 33 },
						false);
			} else {
				this.replaceScreen(3);
				ScreenState.flushDisplay();
			}
			return;
		}
		case 7:
		case 72:
			openScreen(4);
			return;
		// Panels 3, 4, 5 and 7 just close; panel 8 opens redirectUrl and exits; any other panel
		// exits.
		case 18:
			if (screen == 3
					|| screen == 4
					|| screen == 7
					|| screen == 5) {
				popAndFlush();
			} else if (screen == 8) {
				try {
					if (this.redirectUrl != null) {
						AppContext.getInstance().midlet
								.platformRequest(this.redirectUrl);
						AppContext.getInstance().exit();
					}
				} catch (Throwable e) {
					return;
				}

			} else {
				AppContext.getInstance().exit();
			}
			return;
		case 33:
			this.replaceScreen(3);
			ScreenState.flushDisplay();
			return;
		case 36:
			panel.dismissDialog();
			return;
		// Accepting the tour starts voice guide 16; command 33 declines it and opens the menu.
		case 55:
			settingsTask = new MainController(this);
			settingsTask.startVoiceGuide(16);
			return;
		case 71:
			if (UpgradeScreen.isUpgradeAvailable()) {
				startupTask = new UpgradeScreen(this);
				this.startupTask.handleMenuKey(3);
			} else if (AppContext.tourPending) {
				AppContext.tourPending = false;
				ScreenState.showOverlay(
						"Would you like a brief tour of RoutePilot features?",
						new int[] { 55, 33 },
						new int[] { 55, 33 },
						false);
			} else {
				this.replaceScreen(3);
				ScreenState.flushDisplay();
			}
			return;
		// Each menu item records its position in pendingMenuAction so the menu refocuses it when
		// rebuilt.
		case 101:
			RouteScreen task = new RouteScreen(this, 0);
			task.startScreen();
			pendingMenuAction = 1;
			return;
		case 102:
			task = new RouteScreen(this, 3);
			task.startScreen();
			pendingMenuAction = 2;
			return;
		case 103:
			// Shows a cancellable loading screen; the loader's results come back through onData or
			// onComplete.
			ScreenState.showLoading(4, "Getting data, wait..",
					RetryingLoader.busyIcon);
			this.dataSyncTask = new RetryingLoader(this, 1,
					false);
			dataSyncTask.scheduleRetry();
			pendingMenuAction = 3;
			return;
		case 104:
			MainController controller = new MainController(this);
			controller.goBack();
			pendingMenuAction = 4;
			return;
		case 107:
			openScreen(12);
			return;
		// Needs at least one GPS sample and a searchQuery; the first sample, if any, is passed as
		// the search position.
		case 108: {
			GameScreen current = (GameScreen) ScreenState
					.currentDisplayable();
			PersistentState cache = null;
			if (AppContext.gpsProvider.isEmpty()) {
				current
						.showMessage("Unable to search ads at this time.");
			} else {
				Vector v = AppContext.gpsProvider
						.getSamples(1);
				if (v != null && v.size() > 0) {
					cache = (PersistentState) v
							.firstElement();

				}
				if (searchQuery == null) {
					current.showMessage("Ad doesn't support search.");
					return;
				}
				RouteScreen driving3;
				driving3 = new RouteScreen(this, 0);
				adSearchTask = new SearchController(driving3, 4);
				adSearchTask.startSearchAt(searchQuery, cache, current);
			}
			return;
		}
		// Opens redirectUrl and exits; nothing happens when it is null, and a failed request
		// returns quietly.
		case 237:
			try {
				if (this.redirectUrl != null) {
					AppContext.getInstance().midlet
							.platformRequest(this.redirectUrl);
					AppContext.getInstance().exit();
				}
			} catch (Throwable e) {
				return;
			}
			return;
		// Relies on adSearchTask created by screen 12.
		case 238:
			adSearchTask.state.addOffer(buildRouteRequest());
			ScreenState.showDefault();
			break;
		// Commands 1035 and 1036 are forwarded to a new route screen in mode 3.
		case 1035:
			final RouteScreen composer = new RouteScreen(this,
					3);
			composer.startScreen();
			composer.handleExtraCommand(null, 1035);
			return;
		case 1036:
			final RouteScreen route = new RouteScreen(this,
					3);
			route.startScreen();
			route.handleExtraCommand(null, 1036);
			return;

		default:
			break;
		}
	}

	/**
	 * Reacts to events reported by child states.
	 */
	public final void onChildEvent(ScreenState sender, int eventType) {
		switch (eventType) {
		case -7: {
			this.pushScreen(4);
			ScreenState.flushDisplay();
			break;
		}
		// Tears down the display and map and clears alarms, then resets depth to 0 and shows the
		// main menu; errors while clearing are ignored so the reset still completes.
		case -4:
			DisplayManager.dispose();
			try {
				DisplayManager.clear();
				((Widget) MapCanvas.getInstance()).parent = null;
				AirportSearch.clearAirports();
			} catch (Throwable e) {
			}
			AlarmScheduler.getInstance().clearTasks();
			super.depth = 0;
			this.replaceScreen(3);
			ScreenState.flushDisplay();
			break;
		// Same reset as -4, minus the map and airport clearing, and it also drops settingsTask.
		case -2:
			this.settingsTask = null;
			DisplayManager.dispose();
			try {
				DisplayManager.clear();
			} catch (Throwable e) {
			}
			AlarmScheduler.getInstance().clearTasks();
			super.depth = 0;
			this.replaceScreen(3);
			ScreenState.flushDisplay();
			break;
		case -1: {
			AppContext.getInstance().exit();
			break;
		}
		// Loads preferences and services, then starts the upgrade step; event 4 does the same
		// behind a status overlay.
		case 0: {
			UserStore.loadPrefConfig();
			UserStore.loadHelpCounts();
			AppContext.initServices();
			this.startupTask = new UpgradeScreen(this);
			startupTask.handleMenuKey(2);
			break;
		}
		case 4: {
			UserStore.loadPrefConfig();
			UserStore.loadHelpCounts();
			AppContext.initServices();
			ScreenState.showStatus("Launching App");
			GameScreen stateontainer;
			stateontainer = (GameScreen) DisplayManager.current();
			stateontainer.setOverlayVisible(true, false);
			this.startupTask = new UpgradeScreen(this);
			startupTask.handleMenuKey(2);
			break;
		}
		// Shows the warning screen, resets GPS and queues handle(2) to wait for the first sample.
		case 50: {
			this.replaceScreen(2);
			ScreenState.flushDisplay();
			AppContext.gpsProvider.reset();
			RetryTask.submit(this, 2);
			break;
		}
		case 100:
			this.replaceScreen(3);
			ScreenState.flushDisplay();
			break;
		case 101:
			AppContext.tourPending = false;
			ScreenState.showOverlay(
					"Would you like a brief tour of RoutePilot features?",
					new int[] { 55, 33 },
					new int[] { 55, 33 }, false);
			break;
		case 102:
			AppContext.tourPending = false;
			MainController helper;
			helper = new MainController(this);
			helper.startVoiceGuide(16);
			break;

		}
	}

	/**
	 * Runs commands submitted through RetryTask.
	 */
	public final void handle(int commandType) {
		// Polls once per 1000 ms until a GPS sample exists, then stores the first one and passes
		// it to adLoader.
		if (commandType == 2) {
			do {
				Geometry.pause(1000L);
			}
			while (AppContext.gpsProvider.isEmpty());

			if (!AppContext.gpsProvider.isEmpty()) {
				Vector entries = AppContext.gpsProvider.getSamples(1);
				if (entries != null && entries.size() > 0) {
					PersistentState entry = (PersistentState) entries.firstElement();
					UserStore.saveLatestFix(entry);
					this.adLoader.onPointerPressed(entry.kind, entry.subKind);
				}
			}
		} else if (commandType == 3) {
			this.startupTask = new UpgradeScreen(this);
			startupTask.handleMenuKey(4);
		} else if (commandType == 4) {
			try {
				Thread.sleep(3000L);
			} catch (Exception e) {
			}
			new LoginFlow(this);
		}
	}

	/**
	 * Runs once on the background thread started by initialize.
	 */
	private static void initServices() {
		// Each call copies one stored font into up to three cache slots, -1 meaning none; store 15
		// fills slots 10, 3 and 12.
		loadSettingsRecord(15, 10, 3, 12);
		loadSettingsRecord(14, 9, 2, -1);
		loadSettingsRecord(17, 4, -1, -1);
		loadSettingsRecord(16, 6, -1, -1);
		loadSettingsRecord(18, 1, 13, -1);
		loadSettingsRecord(12, 0, -1, -1);
		RecordStoreCache mediumMap = new RecordStoreCache(
				0, false,
				RecordStoreCache.mediumSize);
		RecordStoreCache largeMap = new RecordStoreCache(
				1, false,
				RecordStoreCache.largeSize);
		RecordStoreCache smallFeature = new RecordStoreCache(
				2, false,
				RecordStoreCache.smallSize);
		RouteListener listener = new RouteListener(null);
		NavMapLoader.initialize(
				listener, new ObjectFactory(),
				ArrowListener.create(),
				mediumMap,
				largeMap,
				smallFeature);
		SharedState.setListener(listener);
		Config.getInstance().load();
		ConfigStore.getInstance().defaults = KeyedRecordStore.defaults;
		ResourceStore.setListeners(
				KeyedRecordStore.defaultStore,
				KeyedRecordStore.cacheStore,
				1);
		AppContext.audioPlayer = ResourceStore.getInstance();
		LineRenderer.getInstance();
		new RouteScreen(null, 0);
		new SearchController(null, 0);
		new NavigationScreen(null);
	}

	/**
	 * While the debug menu is active the next key picks a tool (1 to 7) and any key closes the
	 * menu; otherwise the key is matched against the secret sequence.
	 */
	public final void onStart(int keyCode) {
		if (this.debugMenuActive) {
			this.debugMenuActive = false;
			if (keyCode == Canvas.KEY_NUM1) {
				pushScreen(6);
				ScreenState.flushDisplay();
			} else if (keyCode == Canvas.KEY_NUM2) {
				UserStore.clearLoginInfo();
				pushScreen(7);
				ScreenState.flushDisplay();
			} else if (keyCode == Canvas.KEY_NUM3) {
				// Clears both in-memory stores, then deletes every record store, ignoring failures
				// one by one.
				String[] stores = RecordStore.listRecordStores();
				KeyedRecordStore.defaultStore.clear();
				UiHelper.mainScreen.clear();
				for (int i = 0; (stores != null) && (i < stores.length); i++) {
					try {
						RecordStore.deleteRecordStore(stores[i]);
					} catch (Exception ex) {
					}
				}

				pushScreen(8);
				ScreenState.flushDisplay();
			} else if (keyCode == Canvas.KEY_NUM4) {
				pushScreen(9);
				ScreenState.flushDisplay();
			} else if (keyCode == Canvas.KEY_NUM5) {
				pushScreen(10);
				ScreenState.flushDisplay();
			} else if (keyCode == Canvas.KEY_NUM6) {
				if (Config.getInstance().isEnabled()) {
					hasLog = true;
				} else {
					hasLog = false;
				}
				pushScreen(11);
				ScreenState.flushDisplay();
			} else if (keyCode == Canvas.KEY_NUM7) {
				pushScreen(13);
				ScreenState.flushDisplay();
			}
		} else {
			// The first key starts the clock and every later key must come within 3000 ms of that
			// first key, not of the previous one: #, *, 1 at 0, 1000, 2000 ms and 3 at 2900 ms
			// unlock, while 3 at 3100 ms resets to 0. A wrong key leaves keyIndex as it was.
			if (keyCode == secretKeySequence[keyIndex]) {
				if (keyIndex == 0) {
					keyTimestamp = System.currentTimeMillis();
					keyIndex++;
				} else if (System.currentTimeMillis() - keyTimestamp < 3000) {
					keyIndex++;
				} else {
					keyIndex = 0;
				}
			}
			if (keyIndex >= secretKeySequence.length) {
				keyIndex = 0;
				debugMenuActive = true;
			}
		}
	}

	/**
	 * Returns without effect when mainScreen is null or holds no data for storeId.
	 */
	public static void loadSettingsRecord(int storeId, int f1, int f2, int f3) {
		byte[] data = null;
		if (UiHelper.mainScreen == null)
			return;
		if ((data = UiHelper.mainScreen.serialize(new Integer(storeId))) == null)
			return;
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		readSettings(in, f1, f2, f3);
	}

	/**
	 * Reads one font; on a null result or any exception no slot is filled.
	 */
	private static void readSettings(DataInputStream in, int f1, int f2, int f3) {
		try {
			TextItem font = TextItem.metrics.read(in);
			if (font != null) {
				if (f1 != -1) {
					UiHelper.putCachedFont(f1, font);
				}
				if (f2 != -1) {
					UiHelper.putCachedFont(f2, font);
				}
				if (f3 != -1) {
					UiHelper.putCachedFont(f3, font);
				}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Any read error is ignored and both streams are closed in finally.
	 */
	private void loadResourceFile(String name, int f1, int f2, int f3) {
		InputStream in = null;
		DataInputStream dataIs = null;
		try {
			in = getClass().getResourceAsStream(name);
			readSettings(dataIs = new DataInputStream(in), f1, f2, f3);
		} catch (Exception ex) {
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (dataIs != null) {
					dataIs.close();
				}
			} catch (Exception ex1) {
			}
		}
	}

	public final void run() {
		AppController.initServices();
	}

	/**
	 * Shows the GPS wait screen and starts a loader; results arrive in onData or onComplete.
	 */
	private void startSync() {
		ScreenState.showGpsWait();
		this.dataSyncTask = new RetryingLoader(true, this, 1, false);
		dataSyncTask.scheduleRetry();
	}

	/**
	 * Ignored when no sync is pending, including after command 3 cancelled it; otherwise opens
	 * route screen mode 11.
	 */
	public final void onData(Vector count) throws Exception {
		if (dataSyncTask == null)
			return;
		final RouteScreen route;
		route = new RouteScreen(this, 11);
		route.startScreen();
		dataSyncTask = null;
	}

	/**
	 * Like onData, but restarts the application context before opening the route screen.
	 */
	public final void onComplete() throws Exception {
		if (dataSyncTask == null)
			return;
		AppContext.restart();

		final RouteScreen route;
		route = new RouteScreen(this, 11);
		route.startScreen();
		dataSyncTask = null;
	}

	/**
	 * A wait stage of the loader ran out; it goes on with the next one.
	 */
	public final void onStatus(byte stage) {
	}

	/**
	 * onUpdate and onDone take no action.
	 */
	public final void onUpdate(int keyCode) {
	}

	public final void onDone(int keyCode) {
	}
}
