package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * The running application: the MIDlet, its lifecycle, and the services and state shared by the
 * controllers.
 */
public final class AppContext {
    private static AppContext instance = new AppContext();
    // heap below this size gets the low-memory warning at startup
    private static long minMemory = 1024L * 1024L;

    public MIDlet midlet;
    private boolean started;

    public static boolean memoryOk = true;
    public static boolean initialized;
    public static boolean tourPending;
    public static Vector pages;
    public static Hashtable errorTexts;
    public static Vector pendingMessages;
    public static long lastTokenTime;
    public static Object activeRoute;
    public static boolean pendingSync;
    public static int sessionCode;
    public static boolean simMatches;

    // startup queries are skipped after maxLaunches of them within minIntervalMs
    public static int launchCount;
    public static long lastAttemptTime;
    public static int maxLaunches = 3;
    public static long minIntervalMs = 600000L;

    public static boolean sharesLoaded;
    public static boolean noticeShown;
    public static int shareCount;

    public static LocationManager gpsProvider;
    public static ResourceStore audioPlayer;
    public static DsrRuleStore promptNodes = new DsrRuleStore();
    // told about network activity; NetworkManager calls it only when AppInfo.secure is set
    public static NetworkListener serverHost;

    public static AppContext getInstance() {
        return instance;
    }

    /**
     * The first call connects to the stored server and starts the root controller; a call after
     * pauseApp only shows the current screen again.
     */
    public final void start(MIDlet midlet) {
        // The MIDlet is replaced even on a resume, so exit and dial always use the one passed
        // last.
        this.midlet = midlet;
        if (started) {
            UiHelper.isPaused = false;
            Displayable top = DisplayManager.current();
            if (top != null) {
                Display.getDisplay(midlet).setCurrent(top);
            }
            return;
        }
        started = true;
        // totalMemory is the heap the VM holds now, not its ceiling; under 1048576 bytes memoryOk
        // turns false.
        memoryOk = Runtime.getRuntime().totalMemory() >= minMemory;
        // a first start, with no sign-in kept, offers the tour after the warning
        tourPending = UserStore.loadLoginInfo() == null;
        String address = UserStore.getServerAddress();
        if (address == null) {
            // With no stored address the first environment server is used, so that array needs at
            // least one entry.
            address = UserStore.environmentServers[0];
        }
        AppInfo.connect(address);
        gpsProvider = LocationManager.getInstance();
        final AppController root = new AppController(null);
        // initialize waits for the memory warning to be answered, which needs the event thread
        new Thread(new Runnable() {
            public void run() {
                root.initialize();
            }
        }).start();
    }

    public static void pause() {
        UiHelper.isPaused = true;
    }

    public final void exit() {
        midlet.notifyDestroyed();
    }

    /**
     * Places a call; the MIDlet ends first when the device asks for it.
     */
    public final void dial(String number) {
        try {
            // platformRequest answers true when the MIDlet must end before the call can go
            // through. Any failure, a refused number included, is swallowed and nothing else
            // happens.
            if (midlet.platformRequest("tel:" + number)) {
                exit();
            }
        } catch (Exception e) {
        }
    }

    // starts the location source once the user is logged in and loads the server's destination menu
    public static void initServices() {
        UserStore.loadMenuData();
        // the versions of the airport list, brand names and feedback questions, sent with each request
        UserStore.loadStartupData();
        // gpsProvider is only set in start, so this must run after start.
        gpsProvider.start();
    }

    // restarts the location source after it gave no fix
    public static void restart() {
        // Stopped and reset before starting again, so the source begins from a cleared state.
        gpsProvider.stop();
        gpsProvider.reset();
        gpsProvider.start();
    }

    /**
     * Counts the shared addresses among pushed favorites that the phone did not hold yet; the next
     * list screen tells of them once.
     */
    public static void countShares(Vector pushed) {
        Vector held = UserStore.getFavorites();
        int found = 0;
        for (int i = 0; i < pushed.size(); i++) {
            FavoritePlace place = (FavoritePlace) pushed.elementAt(i);
            // A place with no sharing user counts as known, so only shared places can raise the
            // count.
            boolean known = place.sharedFromUser == null || place.sharedFromUser.length() == 0;
            for (int j = 0; j < held.size() && !known; j++) {
                // Matched by placeId alone; a shared place the phone already holds is not counted
                // again.
                known = ((FavoritePlace) held.elementAt(j)).placeId == place.placeId;
            }
            if (!known) {
                found++;
            }
        }
        // A push with nothing new keeps the earlier count and notice flag, so a notice not yet
        // shown stays pending.
        if (found > 0) {
            shareCount = found;
            noticeShown = false;
        }
        // Set even when nothing new was found; showSharedNotice waits for this flag.
        sharesLoaded = true;
    }

    /**
     * A feature is on when the server's feature list has it with a state other than "0".
     */
    public static boolean hasFeature(int feature) {
        Hashtable features = UserStore.loadFeatureControl();
        if (features == null) {
            return false;
        }
        // Keys are Integer feature numbers; a missing entry is off, the same as having no table.
        String state = (String) features.get(new Integer(feature));
        return state != null && !state.equals("0");
    }
}
