package unnamed;

import java.util.Hashtable;

/**
 * Fixed-capacity ring cache. Oldest entries are replaced when full.
 */
public final class RingCache {
    public long[] keys;
    public Hashtable values;
    public int nextSlot = 0;
    public boolean full = false;
    private Object lock = new Object();

    public RingCache(int capacity) {
        keys = new long[capacity];
        values = new Hashtable(2 * capacity + 1);
        nextSlot = 0;
    }

    /**
     * Gets the oldest cached object.
     * @return the object
     */
    public final Object getOldest() {
        // While the cache is not full, the slot at nextSlot has never been used, so there is no
        // oldest entry yet.
        if (full) {
            Long key = new Long(keys[nextSlot]);
            return values.get(key);
        }
        return null;
    }

    /**
     * Insert an object into the cache. If full, the oldest object is replaced.
     * Ignores null objects and duplicate keys.
     * @param key cache key
     * @param value the value to cache
     * @return the replaced value, if any
     */
    public final Object put(long key, Object value) {
        if (value == null) {
            return null;
        }

        Object replaced = null;
        synchronized (lock) {
            Long newKey = new Long(key);
            // An existing key is kept along with its old value, and its slot position does not
            // change.
            if (values.containsKey(newKey)) {
                return null;
            }

            // Once full, nextSlot always points at the oldest key, which gets evicted before its
            // slot is reused.
            if (full) {
                Long oldKey = new Long(keys[nextSlot]);
                replaced = values.remove(oldKey);
            }
            keys[nextSlot] = key;
            values.put(newKey, value);
            nextSlot++;

            // The full flag is set only on the first wrap-around, and only clear resets it.
            if (nextSlot >= keys.length) {
                nextSlot = 0;
                full = true;
            }

            return replaced;
        }
    }

    /**
     * Get the number of cached objects.
     * @return the count
     */
    public final int size() {
        return full ? keys.length : nextSlot;
    }

    /**
     * Gets a cached object.
     * @param key cache key
     * @return the cached object, or null
     */
    public final Object get(long key) {
        Long wrappedKey = new Long(key);
        synchronized (lock) {
            return values.get(wrappedKey);
        }
    }

    /**
     * Returns whether or not an object has been cached with the specified key.
     * @param key cache key
     * @return whether or not the object is cached
     */
    public final boolean containsKey(long key) {
        Long wrappedKey = new Long(key);
        return values.containsKey(wrappedKey);
    }

    /**
     * Replaces a cached value.
     * @param key cache key
     * @param value the value to store
     * @return the replaced value
     */
    public final Object replace(long key, Object value) {
        synchronized (lock) {
            Long wrappedKey = new Long(key);
            if (values.containsKey(wrappedKey)) {
                return values.put(wrappedKey, value);
            }
            return null;
        }
    }

    /**
     * Clear the cache.
     */
    public final void clear() {
        // Not taken under the lock, so it can interleave with put.
        values.clear();
        nextSlot = 0;
        full = false;
    }
}
