/*
 * Maps integer keys to byte data in one RMS record store and keeps a table from key to record id
 * that open builds by reading the first four bytes of each record. Every access method calls open
 * first, so after close the store reopens and rebuilds its table on the next call. When open
 * fails, reads return null, writes and removals return false, and count returns 0. All access
 * methods are synchronized on the instance, so the table and the records change together.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Integer-keyed byte store on one RMS record store. Each record holds its key in the first four
 * bytes and the data after it. The store is opened again on demand after close.
 */
public final class KeyedRecordStore implements ObjectStore {
    /**
     * Three shared stores, each created if missing.
     */
    public static KeyedRecordStore defaultStore = new KeyedRecordStore("audio", true);
    public static KeyedRecordStore cacheStore = new KeyedRecordStore("audiocache", true);
    public static KeyedRecordStore defaults = new KeyedRecordStore("defaults", true);

    private String name;
    /**
     * Passed to openRecordStore; when false, a store that does not exist makes open fail.
     */
    private boolean create;
    private RecordStore rs;
    /**
     * Key Integer to record id Integer, rebuilt on every open.
     */
    private Hashtable ids;

    public KeyedRecordStore(String name, boolean create) {
        this.name = name;
        this.create = create;
    }

    public final String getName() {
        return name;
    }

    /**
     * Opens the record store and reads the key of every record into the index.
     */
    public final synchronized boolean open() {
        // An open store returns at once, without scanning again.
        if (rs != null) {
            return true;
        }
        try {
            rs = RecordStore.openRecordStore(name, create);
            ids = new Hashtable();
            RecordEnumeration en = rs.enumerateRecords(null, null, false);
            while (en.hasNextElement()) {
                int id = en.nextRecordId();
                byte[] rec = rs.getRecord(id);
                // Records shorter than four bytes carry no key and stay out of the table; when two
                // records share a key, the one enumerated last wins.
                if (rec != null && rec.length >= 4) {
                    ids.put(new Integer(Geometry.readInt(rec, 0)), new Integer(id));
                }
            }
            en.destroy();
            return true;
        } catch (Exception e) {
            // Clearing rs lets the next call try opening again.
            rs = null;
            return false;
        }
    }

    public final synchronized void close() {
        if (rs == null) {
            return;
        }
        try {
            rs.closeRecordStore();
        } catch (Exception e) {
        }
        // rs is cleared even if closing threw, so the next call reopens.
        rs = null;
    }

    public final boolean write(Integer key, byte[] data) {
        return store(key, data);
    }

    public final synchronized boolean store(Object key, byte[] data) {
        if (key == null || data == null || !open()) {
            return false;
        }
        // A 10-byte value becomes a 14-byte record: four key bytes, then the data.
        byte[] rec = new byte[data.length + 4];
        // Only Integer keys work; any other key type fails this cast.
        Geometry.writeInt(rec, ((Integer) key).intValue(), 0);
        System.arraycopy(data, 0, rec, 4, data.length);
        try {
            Integer id = (Integer) ids.get(key);
            // An existing key overwrites its own record, so store adds no second record for a key.
            if (id != null) {
                rs.setRecord(id.intValue(), rec, 0, rec.length);
            } else {
                // The new record id enters the table only after addRecord succeeds.
                ids.put(key, new Integer(rs.addRecord(rec, 0, rec.length)));
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the data stored under the key, or null.
     */
    public final synchronized byte[] serialize(Object key) {
        if (key == null || !open()) {
            return null;
        }
        Integer id = (Integer) ids.get(key);
        if (id == null) {
            return null;
        }
        try {
            byte[] rec = rs.getRecord(id.intValue());
            // The four key bytes are stripped off.
            byte[] data = new byte[rec.length - 4];
            System.arraycopy(rec, 4, data, 0, data.length);
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public final synchronized boolean remove(Object key) {
        if (key == null || !open()) {
            return false;
        }
        // The key leaves the table before the delete, so even a failed delete drops it from the
        // index until the next open.
        Integer id = (Integer) ids.remove(key);
        if (id == null) {
            return false;
        }
        try {
            rs.deleteRecord(id.intValue());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final synchronized boolean contains(Object key) {
        return key != null && open() && ids.containsKey(key);
    }

    public final synchronized int count() {
        return open() ? ids.size() : 0;
    }

    public final synchronized Enumeration keys() {
        // Returns an empty enumeration, not null, when the store cannot open.
        return open() ? ids.keys() : new Hashtable().keys();
    }

    public final synchronized void clear() {
        if (!open()) {
            return;
        }
        // Failures on single records are ignored and the table is cleared anyway.
        for (Enumeration e = ids.elements(); e.hasMoreElements();) {
            try {
                rs.deleteRecord(((Integer) e.nextElement()).intValue());
            } catch (Exception ex) {
            }
        }
        ids.clear();
    }
}
