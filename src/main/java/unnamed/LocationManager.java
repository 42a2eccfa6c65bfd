package unnamed;

/**
 * The application's location source. getInstance picks it once from the saved GPS mode: the
 * device GPS when no mode or mode 0 is saved, the simulator for the debug modes.
 */
public abstract class LocationManager implements Loadable {
    private static LocationManager instance;

    public static synchronized LocationManager getInstance() {
        // The source is chosen on the first call and kept, so saving a different GPS mode later
        // does not switch it.
        if (instance == null) {
            // Any positive mode picks the simulator.
            if (UserStore.getGpsMode() <= 0) {
                instance = new GpsLocationSource();
            } else {
                instance = new GpsSimulator();
            }
        }
        return instance;
    }

    public abstract int getCount();

    public abstract boolean isReady();

    public abstract boolean isValid(PersistentState state);

    /**
     * Number of fixes asked for that did not come.
     */
    public abstract int getIndex();

    public abstract void start();

    public abstract boolean isRunning();

    public abstract void stop();

    public abstract void reset();

    /**
     * True until the source has delivered a usable fix.
     */
    public abstract boolean isEmpty();
}
