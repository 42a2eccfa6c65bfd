/*
 * Caches byte arrays under Long keys in a RingCache. In one mode the cache holds the bytes
 * directly; in the store-backed mode it holds record ids into a RecordIdStore named after storeId.
 * store writes data and indexes the key, serialize reads the data back by key, and clear resets
 * both the index and the store. Exceptions raised inside the try blocks are caught and turned into
 * false, null or 0.
 */
package unnamed;

public final class RecordStoreCache implements ObjectStore {
    public static int largeSize = 512;
    public static int mediumSize = 256;
    public static int smallSize = 128;
    private RecordIdStore store;
    private RingCache index;
    private boolean usesStore = true;
    public static int writeCount = 0;

    public RecordStoreCache(int storeId, boolean useStore, int capacity) {
        this.usesStore = useStore;
        if (this.usesStore) {
            // For storeId 3 the name is "rms_tiles_3_"; the store is reset right after it is
            // opened.
            String name = new StringBuffer().append("rms_tiles_").append(storeId).append("_").toString();
            index = new RingCache(capacity);
            store = new RecordIdStore(name, true);
            store.reset();
            return;
        }
        index = new RingCache(capacity);
    }

    /**
     * The cast sits outside the try, so a key that is not a Long throws ClassCastException instead
     * of returning false. The result only reports whether the index holds the key.
     */
    public final boolean remove(Object key) {
        long longKey = ((Long) key).longValue();
        try {
            return index.containsKey(longKey);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A key already in the index is rejected with false and its data is left as it was; writeCount
     * counts only the calls that get past that check.
     */
    public final boolean store(Object key, byte[] data) {
        long longKey = ((Long) key).longValue();
        try {
            if (index.containsKey(longKey)) {
                return false;
            }
            writeCount++;
            if (!usesStore) {
                index.put(longKey, data);
                return true;
            }
            // Persisted entries keep the record id in the index instead of the data.
            Object stored = index.getOldest();
            long storedId;
            // If the oldest index entry is a record id, that record is overwritten with the new
            // data and the id the store returns is indexed under the new key; otherwise a new
            // record is appended. A negative id from either call is treated as failure.
            if (stored instanceof Long) {
                storedId = ((Long) stored).longValue();
                try {
                    long newId = store.update(storedId, data);
                    if (newId < 0) {
                        return false;
                    }
                    index.put(longKey, new Long(newId));
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }
            try {
                storedId = store.append(data);
                if (storedId < 0) {
                    return false;
                }
                index.put(longKey, new Long(storedId));
                return true;
            } catch (Exception e) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    public final byte[] serialize(Object key) {
        long longKey = ((Long) key).longValue();
        try {
            Object value = index.get(longKey);
            long storedId;
            // In store-backed mode, a value that is not a record id gives null; in memory mode the
            // held value is cast to byte[] and returned directly.
            if (usesStore) {
                if (value instanceof Long) {
                    storedId = ((Long) value).longValue();
                    return store.read(storedId);
                }
                return null;
            }
            return (byte[]) value;
        } catch (Exception e) {
            return null;
        }
    }

    public final boolean contains(Object key) {
        return false;
    }

    public final int count() {
        try {
            return index.size();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * A new index is sized to largeSize, not the constructor capacity; only the store-backed mode
     * has a record store to reset.
     */
    public final void clear() {
        try {
            if (usesStore) {
                store.reset();
            }
            index = new RingCache(largeSize);
        } catch (Exception e) {
        }
    }
}
