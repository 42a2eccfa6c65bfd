package unnamed;

/**
 * Carrier configuration string pushed by the server. It is kept in RMS and reported back with
 * every request; a pushed value is saved once per run and read from the record on the next start.
 */
public final class Config {
    private static Config instance = new Config();
    public boolean needsReload;
    private String current;
    private String pending;

    private Config() {
    }

    public static Config getInstance() {
        return instance;
    }

    /**
     * Reads the stored string on first use; returns "" when none is stored.
     */
    public final String load() {
        if (current == null) {
            // Read from RMS only once; a value saved by apply is not seen here until the next
            // start.
            current = UserStore.readString("carrierconfig");
            if (current == null) {
                current = "";
            }
        }
        return current;
    }

    public final void load(String value) {
        // Only kept in memory; nothing is stored until apply.
        pending = value;
    }

    public final void apply() {
        if (pending == null) {
            return;
        }
        UserStore.saveString("carrierconfig", pending);
        pending = null;
        // The stored value now differs from what load returns this run.
        needsReload = true;
    }

    public final boolean isEnabled() {
        return load().length() > 0;
    }
}
