package unnamed;

/**
 * Route-matching tables sent by the server in the profile record (46) and restored from RMS at
 * login.
 */
public final class ConfigStore {
    /**
     * One shared instance, made when the class loads and filled in place.
     */
    private static ConfigStore instance = new ConfigStore();
    public int[] profileValues;
    public int[] extraInts;
    public int[][] keyTable;
    public int[] codeList;
    public KeyedRecordStore defaults;

    private ConfigStore() {
    }

    public static ConfigStore getInstance() {
        return instance;
    }
}
