/*
 * Keeps the application's settings and cached server data in MIDP record stores. Each store, named
 * by a string, is used as a single-record slot: writeRecord overwrites its first record or adds
 * one, and readRecord returns the first record. Structured data is flattened into TxNode trees and
 * serialized. A static Hashtable keeps decoded or raw copies keyed by store name, and writers that
 * use it take its lock around the write and the cache update. When parsing a store fails, the
 * store is removed through AppInfo.deleteStore. Startup loaders copy stored values into public
 * static fields (config, colors, traffic, menu, date stamp) that other code reads directly.
 */
package unnamed;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Persists user preferences and other data to record stores.
 */
public final class UserStore {
    /**
     * The value type depends on the key and on which writer put it there: byte[] from
     * cacheBytes/getBytes2, String from saveString/readString, Vector for logininfo, rules, cities
     * and citiescache, TxNode for prefdata and pdeserver, and CategoryTree for cattree. A key must
     * always be read through an accessor that casts to the same type, or a ClassCastException
     * follows. Lookups check the table without locking and take the lock only to fill a miss.
     */
    private static Hashtable cache = new Hashtable();

    /**
     * configIds, configNames and configValues are parallel arrays of equal length, one slot per
     * config item. applyRequest or loadConfig fills them, and configOptions holds one selected
     * value per item.
     */
    public static String configName;
    public static TxNode configNode;
    public static int[] configIds;
    public static String[] configNames;
    public static String[][] configValues;
    public static String[] configOptions;

    /**
     * Message 0 of the airport node; setAirportNode or loadStartupData sets it and it stays ""
     * until then.
     */
    public static String airportCode = "";
    public static String brandName = "";

    /**
     * Set by the setters below or by loadColorConfigs, which takes message 0 of each stored color
     * node.
     */
    public static String roadColor, polygonColor, otherColor;

    /**
     * loadDateStamp sets these two together: a month-name plus two-digit-day stamp and a per-day
     * counter that goes back to 1 when the day changes.
     */
    public static String dateStamp = null;
    public static int dateSequence = 0;

    /**
     * trafficVersion is message 0 of the stored trafficRules node; trafficNode is its first child,
     * which getRuleValue and getRuleValues read. loadTrafficRules fills trafficNode.
     */
    public static String trafficVersion;
    public static TxNode trafficNode;

    /**
     * Once loadHelpCounts has run this array is never null and holds at least 21 bytes;
     * saveHelpCounts writes it back in one piece.
     */
    public static byte[] helpCounts = null;

    /**
     * Parallel arrays filled by loadMenuData: menuNames[i] pairs with menuIds[i].
     */
    public static String[] menuNames;
    public static int[] menuIds;

    /**
     * Parallel to environmentServers: environmentNames[i] is the label for environmentServers[i],
     * so the two arrays must keep the same length and order.
     */
    public static String[] environmentNames = new String[]{"Production", "US-QA-Staging", "US-QA-Test", "US-Dev-test(feature pool)", "SH-Dev-Internet",
            "SH-QA-Internet"};
    /**
     * Each entry is a host followed by two colon-separated ports.
     */
    public static String[] environmentServers = new String[]{"prod.server.example:44003:44002", "staging.server.example:44003:44002",
            "test.server.example:44003:44002", "dev.server.example:44003:44002", "203.0.113.10:9041:9042",
            "203.0.113.10:8100:8101"};

    private static String[] phoneNumbers = {"5550100000", "5550100001", "5550100002", "5550100003", "5550100004"};

    /**
     * Phone number of one voice-by-phone flow, by index 0 to 4.
     */
    public static String supportNumber(int index) {
        // There is no bounds check here, so an index outside the array throws
        // ArrayIndexOutOfBoundsException.
        return phoneNumbers[index];
    }

    /**
     * Reads the "favorites" store on every call; the bytes that setFavorites puts into the cache
     * are not consulted here.
     */
    public static Vector getFavorites() {
        return loadFavoriteList("favorites");
    }


    /**
     * Returns the stored category headers. A store with zero children is first replaced by the
     * default list. Any exception while parsing or decoding deletes the store with flag true and
     * gives an empty Vector.
     */
    public static Vector getFavCategories() {
        byte[] data = readRecord("favCategories");
        try {
            TxNode node = TxNode.parse(data, 0); 
            int count = node.getChildCount();
            // Empty-list case: resetFavCategories writes one default header and caches its bytes.
            // Those cached bytes are parsed right away, so the store is not read a second time. A
            // stored node with 0 children therefore yields a list of size 1.
            if(count == 0) {
            	resetFavCategories();
            	node = TxNode.parse((byte[])cache.get("favCategories"), 0);
            	count = node.getChildCount();
            }
            Vector list = new Vector(count);
            for(int i = 0; i < count; i++) {
                // Each child is decoded by PacketHeader.fromPacket, and list order follows child
                // order.
                list.addElement(PacketHeader.fromPacket(node.getChild(i)));
            }
            return list;
        }
        catch(Exception e) {
            e.printStackTrace();
            AppInfo.deleteStore("favCategories", true);
            return new Vector();
        }
    }

    /**
     * Same read path as getFavorites, using the "recentstops" store.
     */
    public static Vector getRecentStops() {
        return loadFavoriteList("recentstops");
    }

    /**
     * dirty is only ever set to true in this class, here and by the other favorite, category and
     * rated-POI writers.
     */
    public static void setFavorites(Vector list) {
    	dirty = true;
        saveFavoriteList("favorites", list);
    }
    
    /**
     * Every element must be a PacketHeader, otherwise the cast throws. The store is written and
     * the same serialized bytes are cached, which is what the reset path in getFavCategories
     * relies on.
     */
    public static void saveFavCategories(Vector list) {
        TxNode node = new TxNode();
        for(int i = 0; i < list.size(); i++) {
            node.addChild(((PacketHeader)list.elementAt(i)).toPacket());
        }
        cacheBytes("favCategories", TxNode.serialize(node));
        dirty = true;
     }

    
    /**
     * The default list holds one header with stamp 0, version 1 and CodeTable.uncategorizedName.
     */
    private static void resetFavCategories() {
    	Vector list = new Vector(1);
		PacketHeader header = new PacketHeader();
		header.stamp = 0;
		header.version = 1;
		header.label = CodeTable.uncategorizedName;
		list.addElement(header);
		// Going through saveFavCategories also sets dirty and leaves the bytes in the cache for
		// the caller to parse.
		saveFavCategories(list);
    }
    public static void setRecentStops(Vector list) {
    	dirty = true;
        saveFavoriteList("recentstops", list);
    }

    /**
     * Not cached: loadLatestFix always reads the store.
     */
    public static void saveLatestFix(PersistentState state) {
        saveNode("Latest Fix", PersistentState.toRecord(state));
    }

    /**
     * Returns null when nothing is stored. A parse or decode failure deletes the store with flag
     * false and also returns null.
     */
    private static PersistentState loadLatestFix() {
        byte[] data = readRecord("Latest Fix");
        try {
            if(data == null) {
                return null;
            }
            return PersistentState.readFrom(TxNode.parse(data, 0));
        }
        catch(Exception e) {
            e.printStackTrace();
            AppInfo.deleteStore("Latest Fix", false);
            return null;
        }
    }

    /**
     * Each element must be a FavoritePlace. Children are written in list order, and
     * loadFavoriteList restores that order.
     */
    private static void saveFavoriteList(String name, Vector list) {
        TxNode node = new TxNode();
        for(int i = 0; i < list.size(); i++) {
            node.addChild(((FavoritePlace)list.elementAt(i)).toRecord());
        }
        cacheBytes(name, TxNode.serialize(node));
    }

    /**
     * Reverses saveFavoriteList. A missing store gives an empty Vector. A corrupt store is deleted
     * with flag false and also gives an empty Vector, so callers never receive null.
     */
    private static Vector loadFavoriteList(String name) {
        byte[] data = readRecord(name);
        if(data == null) {
            return new Vector();
        }
        try {
            TxNode node = TxNode.parse(data, 0);
            int count = node.getChildCount();
            Vector list = new Vector(count);
            for(int i = 0; i < count; i++) {
                list.addElement(FavoritePlace.fromRecord(node.getChild(i)));
            }
            return list;
        }
        catch(Exception e) {
            e.printStackTrace();
            AppInfo.deleteStore(name, false);
            return new Vector();
        }
    }

    /**
     * Each element must be a PoiRatingInfo. Its serialized node becomes one child, in list order.
     */
    private static void saveRatedPoiList(String name, Vector list) {
        TxNode node = new TxNode();
        for(int i = 0; i < list.size(); i++) {
            node.addChild(((PoiRatingInfo)list.elementAt(i)).serialize());
        }
        cacheBytes(name, TxNode.serialize(node));
    }

    /**
     * Reverses saveRatedPoiList. A missing or corrupt store gives an empty Vector, and a corrupt
     * store is also deleted with flag false.
     */
    private static Vector loadRatedList(String name) {
        byte[] data = readRecord(name);
        if(data == null) {
            return new Vector();
        }
        try {
            TxNode node = TxNode.parse(data, 0);
            int count = node.getChildCount();
            Vector list = new Vector(count);
            for(int i = 0; i < count; i++) {
                list.addElement(PoiRatingInfo.deserialize(node.getChild(i)));
            }
            return list;
        }
        catch(Exception e) {
            e.printStackTrace();
            AppInfo.deleteStore(name, false);
            return new Vector();
        }
    }

    /**
     * Returns the store's first record, or null when the store is absent, empty or unreadable.
     * Only the first record is taken because writeRecord keeps each store to one record.
     */
    private static byte[] readRecord(String name) {
        RecordStore store = null;
        byte[] data = null;
        RecordEnumeration re = null;
        try {
            // Opening with createIfNecessary false makes a missing store throw
            // RecordStoreNotFoundException instead of creating an empty one.
            store = RecordStore.openRecordStore(name, false);
            re = store.enumerateRecords(null, null, false);
            if(re.hasNextElement()) {
                data = re.nextRecord();
            }
        }
        catch(RecordStoreException e) {
            // A missing store and a full storage are not treated as corruption, so neither of them
            // deletes the store; both still return null.
            if(!(e instanceof RecordStoreNotFoundException) && !(e instanceof RecordStoreFullException)) {
                // The store is closed before deletion because MIDP refuses to delete a record
                // store that is still open. Setting it to null keeps the finally block from
                // closing it a second time.
                if(store != null) {
                    try {
                        store.closeRecordStore();
                        store = null;
                    }
                    catch(Throwable th) {
                        th.printStackTrace();
                        store = null;
                    }
                }

                // These nine store names are deleted with flag true; all other names use false.
                if(name.equals("logininfo") || name.equals("entitlement") || name.equals("audio dsr rule") || name.equals("cattree") || name.equals("icondata") || name.equals("trafficRules") || name.equals("rules") || name.equals("prefconfig") || name.equals("menudata")) {
                    AppInfo.deleteStore(name, true);
                }
                else {
                    AppInfo.deleteStore(name, false);
                }
            }
            return null;
        }
        finally {
            // Runs on both paths: destroying the enumeration releases its resources, and a failure
            // while closing the store is ignored so the caller still gets the result.
            if(re != null) {
                re.destroy();
                re = null;
            }
            if(store != null) {
                try {
                    store.closeRecordStore();
                }
                catch(RecordStoreException ex) {
                }
                store = null;
            }
        }
        // Stays null when the store exists but has no records.
        return data;
    }

    /**
     * Creates the store if needed and overwrites its first record in place, or adds one when there
     * is none, so a store never grows past one record through this method. A null name or null
     * data is ignored. The cache is not touched, so stores written only through this method are
     * never served from it.
     */
    public static void writeRecord(String name, byte[] data) {
    	if(name == null || data == null ) {
    		return;
    	}
        RecordStore store = null;
        RecordEnumeration re = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            re = store.enumerateRecords(null, null, false);
            if(re.hasNextElement()) {
                int recordId = re.nextRecordId();
                store.setRecord(recordId, data, 0, data.length);
            }
            else {
                store.addRecord(data, 0, data.length);
            }
        }
        catch(RecordStoreException e) {
            // On full storage the memoryChecked flag is cleared and the error is logged. The
            // calling thread then yields in a loop until other code sets
            // AppController.memoryChecked back to true. The write is not retried afterwards, and
            // other RecordStoreExceptions are dropped silently.
            if(e instanceof RecordStoreFullException) {
                AppController.memoryChecked = false;
                ErrorReporter.Log.log(e);
                // wait until the full-storage error has been handled
                while(!AppController.memoryChecked) {
                    Thread.yield();
                }
            }
            return;
        }
        finally {
            if(re != null) {
                re.destroy();
                re = null;
            }
            if(store != null) {
                try {
                    store.closeRecordStore();
                }
                catch(RecordStoreException ex) {
                }
                store = null;
            }
        }
    }

    /**
     * Drops the cache entry and the store together under the lock, so a reader cannot refill the
     * cache from the old record in between. A store that does not exist is ignored. The null-name
     * check comes before locking because Hashtable.remove throws on a null key.
     */
    public static void deleteStore(String name) {
    	if(name == null) {
    		return;
    	}
        synchronized(cache) {
            cache.remove(name);
            try {
                RecordStore.deleteRecordStore(name);
            }
            catch(RecordStoreException ex) {
            }
        }
    }

    /**
     * Writes without caching; readers of stores written this way must read the record store
     * directly.
     */
    private static void saveNode(String name, TxNode node) {
    	if(name == null || node == null) {
    		return;
    	}
        writeRecord(name, TxNode.serialize(node));
    }

    /**
     * The node's binary payload holds packed ints, converted back by Geometry.bytesToInts;
     * intsToNode is the reverse.
     */
    private static int[] nodeToInts(TxNode node) {
        if(node == null) {
            return null;
        }
        return Geometry.bytesToInts(node.binary);
    }

    private static TxNode intsToNode(int[] ints) {
        if(ints == null) {
            return null;
        }
        TxNode node = new TxNode();
        node.binary = Geometry.intsToBytes(ints);
        return node;
    }

    /**
     * At most the first 100 entries are serialized, but the whole list is cached under the name.
     * For example, 120 locations write 100 children while the cache holds all 120. loadCityList
     * reads only the store.
     */
    private static void saveCityList(String name, Vector list) {
        TxNode node = new TxNode();
        for(int i = 0; i < list.size() && i < 100; i++) {
            node.addChild(((Location)list.elementAt(i)).serialize());
        }
        saveNodeWithCache(name, node, list);
    }

    /**
     * The write and the cache update happen under one lock. The cached ref may be a decoded object
     * rather than the node itself, for example a Vector for logininfo, so cached readers get that
     * object back.
     */
    private static void saveNodeWithCache(String name, TxNode node, Object ref) {
        synchronized(cache) {
            saveNode(name, node);
            cache.put(name, ref);
        }
    }

    /**
     * The cache holds the same array reference that was written, so a caller that later changes
     * the array also changes the cached value.
     */
    private static void cacheBytes(String name, byte[] ref) {
        synchronized(cache) {
            writeRecord(name, ref);
            cache.put(name, ref);
        }
    }

    /**
     * Fast path without the lock; on a miss the store is read under the lock and decoded with the
     * platform default charset. If the key was cached as another type, the cast throws
     * ClassCastException.
     */
    public static String readString(String name) {
    	if(name == null) {
    		return null;
    	}
        String data = (String)cache.get(name);
        if(data != null) {
            return data;
        }
        synchronized(cache) {
            byte[] bytes = readRecord(name);
            if(bytes != null) {
                data = new String(bytes);
                cache.put(name, data);
            }
        }
        return data;
    }

    public static void setUpgradeUrl(String url) {
        saveString("Upgrade url", url);
    }

    public static void saveUpgradeNode(TxNode node) {
        saveNode("Upgrade node", node);
    }

    /**
     * Returns null when the store is absent. A parse failure deletes it with flag false and also
     * returns null.
     */
    public static TxNode loadUpgradeNode() {
        byte[] data = readRecord("Upgrade node");
        if(data != null) {
            try {
                return TxNode.parse(data, 0);
            }
            catch(Exception e) {
                e.printStackTrace();
                AppInfo.deleteStore("Upgrade node", false);
            }
        }
        return null;
    }

    /**
     * Encodes with the platform default charset, which matches the decoding in readString. The
     * String itself is cached, so readString returns it without decoding again.
     */
    public static void saveString(String name, String data) {
    	if(name == null || data == null) {
    		return;
    	}
        synchronized(cache) {
            writeRecord(name, data.getBytes());
            cache.put(name, data);
        }
    }

    public static Vector emptyList() {
        return new Vector();
    }

    private static void saveColorRoad(byte[] value) {
        cacheBytes("colorroad", value);
    }

    private static void saveColorPolygon(byte[] value) {
        cacheBytes("colorpolygon", value);
    }

    private static void saveColorOthers(byte[] value) {
        cacheBytes("colorothers", value);
    }

    /**
     * Same lookup as getBytes2: the cache first, then the store under the lock. A missing store is
     * not cached, so each later call reads the store again.
     */
    private static byte[] getCachedBytes(String name) {
        byte[] data = (byte[])cache.get(name);
        if(data != null) {
            return data;
        }
        synchronized(cache) {
            data = readRecord(name);
            if(data != null) {
                cache.put(name, data);
            }
        }
        return data;
    }

    private static void savePrefData(TxNode value) {
        saveNodeWithCache("prefdata", value, value);
    }

    /**
     * The returned TxNode is the cached instance itself. updatePrefData changes it in place before
     * saving, so every holder sees those changes. A parse failure deletes "prefdata" with flag
     * true and returns null.
     */
    public static TxNode loadPrefData() {
        Object ref = cache.get("prefdata");
        if(ref == null) {
            synchronized(cache) {
                byte[] data = readRecord("prefdata");
                if(data != null) {
                    try {
                        ref = TxNode.parse(data, 0);
                        cache.put("prefdata", ref);
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                        AppInfo.deleteStore("prefdata", true);
                    }
                }
            }
        }
        return (TxNode)ref;
    }

    private static void saveFeedback(byte[] value) {
        cacheBytes("feedback", value);
    }

    private static byte[] loadFeedback() {
        return getBytes2("feedback");
    }

    /**
     * Returns the cached byte[] or the first record of the store, caching it when present; null
     * when the store is absent.
     */
    public static byte[] getBytes2(String name) {
        byte[] data = (byte[])cache.get(name);
        if(data != null) {
            return data;
        }
        synchronized(cache) {
            data = readRecord(name);
            if(data != null) {
                cache.put(name, data);
            }
        }
        return data;
    }

    /**
     * The fourth field keeps its first-saved value on every later save, and only the first save
     * takes System.currentTimeMillis as a decimal string. For example, a first save at millis
     * 12345 stores "12345", and later saves reuse "12345". Message order matters because
     * loadLoginInfo reads messages 0 to 3 by position.
     */
    public static void saveLoginInfo(String phone, String pin, String sds) {
        Vector old = loadLoginInfo();
        String moment = (old == null || old.elementAt(3) == null) ? 
        		(String.valueOf(System.currentTimeMillis())) : (String)old.elementAt(3);        
        
        TxNode node = new TxNode();
        node.addMessage(phone);
        node.addMessage(pin);
        node.addMessage(sds);
        node.addMessage(moment);

        Vector ref = new Vector();
        ref.addElement(phone);
        ref.addElement(pin);
        ref.addElement(sds);
        ref.addElement(moment);

        saveNodeWithCache("logininfo", node, ref);
    }

    /**
     * Removes both the cache entry and the store, then empties the two AppInfo codes.
     */
    public static void clearLoginInfo() {    	
        deleteStore("logininfo");
        AppInfo.primaryCode = AppInfo.secondaryCode = "";
    }

    /**
     * Returns the four-element Vector of phone, pin, sds and the first-save time, or null when
     * nothing is stored. A corrupt record is deleted with flag true and also gives null. The
     * cached Vector is shared, so changing it changes what later callers get.
     */
    public static Vector loadLoginInfo() {
        Object data = cache.get("logininfo");
        if(data != null) {
            return (Vector)data;
        }

        synchronized(cache) {
            TxNode node = null;
            byte[] bytes = readRecord("logininfo");
            try {
                if(bytes != null) {
                	node = TxNode.parse(bytes, 0);
                }
                if(node != null) {
                    Vector xx = new Vector();
                    xx.addElement(node.getMessage(0));
                    xx.addElement(node.getMessage(1));
                    xx.addElement(node.getMessage(2));
                    xx.addElement(node.getMessage(3));
                    data = xx;
                    cache.put("logininfo", data);
                }
            }
            catch(Exception e) {
                e.printStackTrace();
                AppInfo.deleteStore("logininfo", true);
            }
        }
        return (Vector)data;
    }

    public static void saveEntitlement(byte[] entitlementData) {
    	if(entitlementData==null) {
    		return;
    	}
        cacheBytes("entitlement", entitlementData);
    }

    /**
     * Counts the indices k in the half-open range [i, j) whose pref key PrefFlags.isExtraCode
     * accepts. For example, i=2 and j=5 checks indices 2, 3 and 4. Indices beyond the pref data
     * give key -1, which goes to isExtraCode like any other key.
     */
    public static int countEnabledFeatures(int i, int j) {
        int c = 0;
        for(int k = i; k < j; k++) {
            int l;
            if(PrefFlags.isExtraCode(l = getPrefKeyAt(k))) {
                c++;
            }
        }
        return c;
    }

    /**
     * Each prefdata child stores its key as value 0. The result is -1 for a negative index, for
     * missing pref data, or for an index past the last child.
     */
    public static int getPrefKeyAt(int index) {
        if(index < 0) {
            return -1;
        }
        TxNode prefData = loadPrefData();
        if(prefData != null && index < prefData.getChildCount()) {
            TxNode txnode = prefData.getChild(index);
            int key = (int) (txnode.getValue(0));
            return key;
        }
        return -1;
    }

    /**
     * Takes message 0 of the first child whose value 0 equals key; returns "" when nothing
     * matches.
     */
    public static String getPrefNameByKey(int key) {
        String name = "";
        TxNode prefData = loadPrefData();
        if(prefData != null) {
            for(int i = 0; i < prefData.getChildCount(); i++) {
                TxNode txnode = prefData.getChild(i);
                int tmp = (int) (txnode.getValue(0));
                if(tmp == key) {
                    name = txnode.getMessage(0);
                    break;
                }
            }
        }
        return name;
    }

    /**
     * Key 6 holds id/label pairs: value k and message k of the same child, for k from 1. For
     * example, a child with values [6, 10, 20] and messages [x, "A", "B"] gives ids [10, 20] and
     * labels ["A", "B"], so getLabelForId(20) returns "B". Returns null for an unknown id.
     */
    public static String getLabelForId(int id) {
        int[] ids = getIdsForKey(6);
        String[] labels = getLabelsForKey(6);
        if(ids != null && labels != null) {
            for(int i = 0; i < ids.length; i++) {
                if(id == ids[i])  return labels[i];
            }
        }
        return null;
    }

    /**
     * Only the first child with a matching key is used, and the key in value 0 is skipped. The
     * result has getValueCount()-1 entries, which is empty when the child holds only its key.
     * Returns null when no child matches.
     */
    public static int[] getIdsForKey(int key) {
        TxNode prefData = loadPrefData();
        int[] ret = null;
        if(prefData != null) {
            for(int i = 0; i < prefData.getChildCount(); i++) {
                TxNode txnode = prefData.getChild(i);
                int tmpkey = (int) txnode.getValue(0);
                if(tmpkey == key) {
                    ret = new int[txnode.getValueCount() - 1];
                    for(int j = 1; j < txnode.getValueCount(); j++) {
                        ret[j - 1] = (int) txnode.getValue(j);
                    }
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * The array length comes from the value count, while messages are read at the same indices as
     * values. Each matching child must therefore carry at least as many messages as values.
     */
    public static String[] getLabelsForKey(int key) {
        TxNode prefData = loadPrefData();
        String[] ret = null;
        if(prefData != null) {
            for(int i = 0; i < prefData.getChildCount(); i++) {
                TxNode txnode = prefData.getChild(i);
                int tmpkey = (int) txnode.getValue(0);
                if(tmpkey == key) {
                    ret = new String[txnode.getValueCount() - 1];
                    for(int j = 1; j < txnode.getValueCount(); j++) {
                        ret[j - 1] = txnode.getMessage(j);
                    }
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Replaces every child whose key matches, not just the first, inside the cached node. The node
     * is then persisted even when nothing matched. Without existing pref data nothing happens.
     */
    public static void updatePrefData(int key, TxNode values) {
        TxNode prefData = loadPrefData();
        if(prefData != null) {
            for(int i = 0; i < prefData.getChildCount(); i++) {
                TxNode txnode = prefData.getChild(i);
                int tmpkey = (int) txnode.getValue(0);
                if(tmpkey == key) {
                    prefData.setChild(values, i);
                }
            }
            savePrefData(prefData);
        }
    }

    /**
     * Returns message j of the child whose value j equals value, so a value and its label sit at
     * the same index. Returns "" when either the key or the value is missing.
     */
    public static String getPrefLabel(int key, int value) {
        String label = "";
        TxNode prefData = loadPrefData();
        if(prefData != null) {
            for(int i = 0; i < prefData.getChildCount(); i++) {
                TxNode txnode = prefData.getChild(i);
                int tmpkey = (int) txnode.getValue(0);
                if(tmpkey == key) {
                    for(int j = 1; j < txnode.getValueCount(); j++) {
                        int tmpvalue = (int) txnode.getValue(j);
                        if(tmpvalue == value) {
                            return txnode.getMessage(j);
                        }
                    }
                }
            }

        }
        return label;
    }

    /**
     * Casts each child to TxNode and changes no state.
     */
    private static void touchNodes(TxNode prefData) {
        if(prefData == null) {
            return;
        }
        int count = prefData.getChildCount();
        int i = 0;
        TxNode txnode;
        Object txobject;
        for(;i<count;i++) {
            txobject = prefData.getChild(i);
            txnode = (TxNode)txobject;
        }
    }

    /**
     * Saving happens under the cache lock, and any exception is swallowed, so on failure the
     * stored and cached pref data may stay as before.
     */
    public static void resetPrefData(TxNode prefData) {
        synchronized(cache) {
        	try {
        		touchNodes(prefData);
                savePrefData(prefData);
        	}catch(Exception e) {
        	}
        }
    }

    /**
     * The lookup table goes to ColorStore before saving, so the new colors apply in memory even if
     * persisting fails, since that exception is swallowed. colorid is kept only in memory; after a
     * restart loadColorConfigs takes roadColor from message 0 of the stored node.
     */
    public static void setRoadColors(String colorid, TxNode roadColorNode) {
        synchronized(cache) {
            roadColor = colorid;
            ColorStore.setRoadColors(roadColorTable(roadColorNode));
            try {
                saveRoadColors(roadColorNode);
            }catch(Exception e) {
            	
            }
            
        }
    }

    /**
     * Same order as setRoadColors: polygonColor is updated, ColorStore gets the table from
     * polygonColorTable, then the node is saved and a save error is ignored.
     */
    public static void setPolygonColors(String colorid, TxNode polygonColorNode) {
        synchronized(cache) {
            polygonColor = colorid;
            ColorStore.setPolygonColors(polygonColorTable(polygonColorNode));
            try {
                savePolygonColors(polygonColorNode);
            }catch(Exception e) {
            	
            }
        }
    }

    /**
     * Same order as setRoadColors, for the other-colors table built by otherColorTable.
     */
    public static void setOtherColors(String colorid, TxNode otherColorNode) {
        synchronized(cache) {
            otherColor = colorid;
            ColorStore.setOtherColors(otherColorTable(otherColorNode));
            try {
                saveOtherColors(otherColorNode);
            }catch(Exception e) {
            	
            }
        }
    }

    /**
     * Copies the section fields of the request into the config fields under the cache lock, then
     * persists the config through updateConfigOptions. Clearing configOptions first makes
     * updateConfigOptions rebuild the options from the first value of each item instead of reusing
     * the previous selection.
     */
    public static void applyRequest(ProtocolSession request) {
    	
        synchronized(cache) {
            configName = request.sectionName;
            configIds = request.sectionIds;
            configNames = request.sectionNames;
            configNode = request.sectionPayload;
            configValues = request.sectionItems;
            configOptions = null;

            try {
                updateConfigOptions(configNode);
            }catch(Exception e) {
            	
            }
        }
    }

    /**
     * message 0 becomes airportCode right away, and the node is stored under "airport"; a save
     * error is swallowed.
     */
    public static void setAirportNode(TxNode node) {
        synchronized(cache) {
            airportCode = node.getMessage(0);
            try {
                saveAirport(node);
            }catch(Exception e) {
            	
            }
        }
    }

    /**
     * message 0 becomes brandName, and the whole node is stored under "brand names"; a save error
     * is swallowed.
     */
    public static void setBrandNode(TxNode node) {
        synchronized(cache) {
            brandName = node.getMessage(0);
            try {
                saveBrandNames(node);
            }catch(Exception e) {
            	
            }
        }
    }

    /**
     * Only trafficVersion changes in memory; trafficNode keeps the value loadTrafficRules last
     * gave it.
     */
    public static void setTrafficVersionAndRules(String version, TxNode rule) {
        synchronized(cache) {
            trafficVersion = version;
            try {
                saveTrafficRules(rule);
            }catch(Exception e) {
            	
            }
        }
    }

    /**
     * Stores the rules vector: account id, city mapping, cities,
     * audio prompts, rules and phone number tags.
     */
    public static void saveRulesList(Vector data) {
        // The Vector must have these six elements in this order with exactly these types,
        // otherwise the casts throw ClassCastException. getRules rebuilds the same layout.
        String accountid = (String)data.elementAt(0);
        int[] cityMapping = (int[])data.elementAt(1);
        int[] cities = (int[])data.elementAt(2);
        byte[] audioPrompts = (byte[])data.elementAt(3);
        int[][] rules = (int[][])data.elementAt(4);
        int[] phoneNumbertags = (int[])data.elementAt(5);

        TxNode node = new TxNode();
        {
            node.addMessage(accountid);
            node.addChild(intsToNode(cityMapping));
            node.addChild(intsToNode(cities));
            // The audio prompts go into their own child as raw binary, so in the stored node the
            // rule rows are child 3 and the phone tags child 4.
            TxNode audio = new TxNode();
            audio.binary = audioPrompts;
            node.addChild(audio);
            TxNode rulsTxNode = new TxNode();
            // Each rule row becomes a separate child, so rows may differ in length.
            for(int r=0; r<rules.length; r++) {
                rulsTxNode.addChild(intsToNode(rules[r]));
            }
            node.addChild(rulsTxNode);
            node.addChild(intsToNode(phoneNumbertags));
        }
        // The caller's own Vector is cached, so later changes to it show up in getRules.
        saveNodeWithCache("rules", node, data);
    }

    /**
     * Rebuilds the six-slot Vector that saveRulesList takes: message 0 is the account id, child 0
     * the city mapping, child 1 the cities, child 2 the audio bytes, child 3 one child per rule
     * row and child 4 the tags. Returns null when nothing is stored; a parse failure deletes
     * "rules" with flag true.
     */
    public static Vector getRules() {
        Object ret = cache.get("rules");
        if(ret != null) {
            return (Vector)ret;
        }
        synchronized(cache) {
            TxNode node = null;
            byte[] bytes = readRecord("rules");
            try {
                if(bytes != null) {
                    node = TxNode.parse(bytes, 0);
                }
                if(node != null) {
                    Vector xx = new Vector();
                    xx.addElement(node.getMessage(0));
                    xx.addElement(nodeToInts(node.getChild(0)));
                    xx.addElement(nodeToInts(node.getChild(1)));
                    xx.addElement(node.getChild(2).binary);
                    TxNode rulesTxNode = node.getChild(3);
                    // With no rule children, count stays 0 and a zero-length rules array is stored
                    // in slot 4.
                    int count = 0;
                    if(rulesTxNode.getChildCount()>0) {
                        count = rulesTxNode.getChildCount();
                    }
                    int[][] rules = new int[count][];
                    for(int i=0; i<count; i++) {
                        rules[i] = nodeToInts(rulesTxNode.getChild(i));
                    }
                    xx.addElement(rules);
                    xx.addElement(nodeToInts(node.getChild(4)));
                    cache.put("rules", xx);
                    ret = xx;
                }
            }
            catch(Exception e) {
                e.printStackTrace();
                AppInfo.deleteStore("rules", true);
            }
        }
        return (Vector)ret;
    }

    public static void setCatTreeVersion(String version) {
        saveString("cattreeversion", version);
    }

    public static String getCatTreeVersion() {
        return readString("cattreeversion");
    }

    /**
     * Caches a CategoryTree built from the node. loadCategoryTree still parses the store and
     * builds a new tree on every call.
     */
    public static void saveCategoryTree(TxNode node) {
        saveNodeWithCache("cattree", node, new CategoryTree(node));
    }

    /**
     * Returns null when the store is absent. A parse failure deletes "cattree" with flag true and
     * also returns null.
     */
    public static CategoryTree loadCategoryTree() {
        byte[] data = readRecord("cattree");
        if(data != null) {
            try {
            	TxNode node = TxNode.parse(data, 0);
            	CategoryTree ref = new CategoryTree(node);
            	return ref;
            }
            catch(Exception e) {
                e.printStackTrace();
                AppInfo.deleteStore("cattree", true);
                return null;
            }
        }
        return null;
    }

    public static String getAudioInventory() {
        return readString("audioinventory");
    }

    public static void setAudioInventory(String inv) {
        saveString("audioinventory", inv);
    }

    public static String getImageInventory() {
        return readString("imageinventory");
    }

    public static void setImageInventory(String imageresolution) {
        saveString("imageinventory", imageresolution);
    }

    /**
     * Each message is one search term, most recent first, as addSearchWord writes them. A missing
     * store gives an empty Vector, and a corrupt one is deleted with flag false.
     */
    public static Vector getSearchWords() {
        Vector recent = new Vector();
        byte[] data = readRecord("searchwords");
        TxNode node = null;
        try {
        	if(data!=null) {
        		node = TxNode.parse(data, 0);
        	}
            if(node != null && node.getMessageCount()>0) {
                for(int i=0; i<node.getMessageCount(); i++) {
                    recent.addElement(node.getMessage(i));
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            AppInfo.deleteStore("searchwords", false);
        }
        return recent;
    }

    /**
     * Moves an existing equal term to the front instead of adding a copy. For example,
     * ["a","b","c"] plus "b" becomes ["b","a","c"]. No length limit is applied here. A null value
     * is ignored.
     */
    public static void addSearchWord(String value) {
        if(value==null) {
            return;
        }
        Vector vrecent = getSearchWords();
        TxNode node;

        for(int i = 0; i < vrecent.size(); i++) {
            String text = (String)vrecent.elementAt(i);
            if(text.equals(value)) {
                vrecent.removeElementAt(i);
                break;
            }
        }

        vrecent.insertElementAt(value, 0);
        node = new TxNode();
        for(int i = 0; i < vrecent.size(); i++) {
            node.addMessage((String)vrecent.elementAt(i));
        }

        saveNode("searchwords", node);
    }

    /**
     * The cache is used only when it holds a non-empty Vector. An empty result is still cached, so
     * the next call parses the store again. A corrupt store is deleted with flag false and gives
     * an empty list.
     */
    public static Vector getCities() {
        byte[] data = null;
        Object ref = cache.get("cities");
        if(ref != null) {
            Vector cached = (Vector)ref;
            if(cached.size() > 0) {
                return cached;
            }
        }
        Vector cities = new Vector();
        data = readRecord("cities");
        try {
            parseCities(data, cities);
        }
        catch(Exception e) {
            e.printStackTrace();
            AppInfo.deleteStore("cities", false);
        }
        synchronized(cache) {
            cache.put("cities", cities);
        }
        return cities;
    }

    /**
     * Writes the raw packed bytes that parseCities reads. Removing the cached Vector makes the
     * next getCities parse the new data.
     */
    public static void saveCities(byte[] data) {
        synchronized(cache) {
            writeRecord("cities", data);
            cache.remove("cities");
        }
    }

    /**
     * The version ints are packed by Geometry.intsToBytes. loadCitiesVersion unpacks them, and any
     * exception there deletes the store with flag false and returns null.
     */
    public static void saveCitiesVersion(int[] version) {
        writeRecord("citiesversion", Geometry.intsToBytes(version));
    }

    public static int[] loadCitiesVersion() {
        byte[] bytes = readRecord("citiesversion");
        try {
            int[] year = Geometry.bytesToInts(bytes);
            return year;
        } catch (Exception e) {
            e.printStackTrace();
            AppInfo.deleteStore("citiesversion", false);
            return null;
        }
    }

    /**
     * null and empty strings are ignored. loadDateStamp expects the text to end in "-" and an
     * integer sequence after the last '-'.
     */
    public static void setTimeBase(String str) {
        if(str==null || str.length()==0) {
            return;
        }
        writeRecord("timebase", str.getBytes());
    }

    private static String getTimeBase() {
    	byte[] data = readRecord("timebase");
    	if(data==null) {
    		return null;
    	}
        return new String(data);
    }
    
    /**
     * An empty string is stored, unlike in setTimeBase. The value is not cached, so
     * getServerAddress reads the store on every call.
     */
    public static void setServerAddress(String str) {
        if(str==null) {
            return;
        }
        writeRecord("serveraddress", str.getBytes());
    }

    public static String getServerAddress() {
    	byte[] data = readRecord("serveraddress");
    	if(data==null) {
    		return null;
    	}
        return new String(data);
    }
    
    /**
     * flag true selects the "Last Name" store and false the "First Name" store; getUserName uses
     * the same mapping.
     */
    public static void setUserName(String n, boolean flag) {
        if(n == null) {
            return;
        }
        if(flag) {
            writeRecord("Last Name", n.getBytes());
        }
        else {
            writeRecord("First Name", n.getBytes());
        }
    }

    /**
     * Returns "" when the store is absent or when reading throws anything.
     */
    public static String getUserName(boolean flag) {
        try {
            byte[] data;
            if(flag) {
                data = readRecord("Last Name");
            }
            else {
                data = readRecord("First Name");
            }
            if(data==null) {
                return "";
            }
            return new String(data);
        }
        catch(Throwable th) {

        }
        return "";
    }

    public static void setMenuVersion(String id) {
        saveString("menuversion", id);
    }

    public static String getMenuVersion() {
        return readString("menuversion");
    }

    public static void saveMenuData(TxNode node) {
    	saveNode("menudata", node);
    }

    /**
     * Message i is paired with value i. The array size comes from the message count, so the node
     * needs at least that many values. A failure deletes "menudata" with flag true and leaves the
     * menu arrays as they were, or partly filled if the loop had started.
     */
    public static void loadMenuData() {
        byte[] data = readRecord("menudata");
        if(data != null) {
            try {
                TxNode node = TxNode.parse(data, 0);
                int count = node.getMessageCount();
                menuNames = new String[count];
                menuIds = new int[count];
                for(int i = 0; i < count; i++) {
                    menuIds[i] = (int) node.getValue(i);
                    menuNames[i] = node.getMessage(i);
                }
            }
            catch(Exception e) {
                e.printStackTrace();
                AppInfo.deleteStore("menudata", true);
            }
        }
    }

    private static void saveAirport(TxNode node) {
        cacheBytes("airport", TxNode.serialize(node));
    }
    
    /**
     * Any Throwable from reading or parsing deletes "airport" with flag true and gives null.
     */
    public static TxNode loadAirport() {
    	try {
	        byte[] data = getBytes2("airport");
	        return TxNode.parse(data, 0);
    	}catch(Throwable t) {
    		t.printStackTrace();
            AppInfo.deleteStore("airport", true);
            return null;
    	}
    }
    
    private static void saveBrandNames(TxNode node) {
        cacheBytes("brand names", TxNode.serialize(node));
    }

    /**
     * Unlike loadAirport this has no catch, so an exception from parsing reaches the caller, for
     * example loadStartupData.
     */
    public static TxNode loadBrandNames() {
        byte[] data = getBytes2("brand names");
        TxNode node = TxNode.parse(data, 0);
        return node;
    }

    public static void saveAds(TxNode node) {
        cacheBytes("ads", TxNode.serialize(node));
    }

    /**
     * Returns null when nothing is stored, without parsing.
     */
    public static TxNode loadAds() {
        byte[] data = getBytes2("ads");
        if(data == null) {
            return null;
        }
        TxNode node = TxNode.parse(data, 0);
        return node;
    }

    /**
     * Only the node's binary payload is stored; loadSplashImage decodes those bytes as an image.
     */
    public static void saveSplashImage(TxNode node) {
    	if(node==null) {
    		return;
    	}
        cacheBytes("splashimage", node.binary);
    }

    /**
     * Returns null when no bytes are stored, and also when Image.createImage or anything else
     * throws.
     */
    public static Image loadSplashImage() {
        try {
            byte[] data = getBytes2("splashimage");
            if(data == null) {
                return null;
            }
            Image image = Image.createImage(data, 0, data.length);
            return image;
        }
        catch(Throwable th) {
            return null;
        }
    }

    public static void setSplashVersion(String str) {
        saveString("SPLASH_SCREEN_VERSION", str);
    }

    public static String getSplashVersion() {
        return readString("SPLASH_SCREEN_VERSION");
    }

    private static void saveTrafficRules(TxNode node) {
        cacheBytes("trafficRules", TxNode.serialize(node));
    }

    /**
     * Every entry has a fixed 15-byte header followed by the name. For example, a 6-byte name
     * makes an entry of 2+5+4+4+1+6 = 22 bytes, so the next entry starts at offset 22. Truncated
     * data throws, which getCities catches.
     */
    private static void parseCities( byte[] data, Vector list) {
    	if(data==null || data.length <= 0 ) {
    		return;
    	}
        // each entry: 2-byte state, 5-byte zip, 4-byte lat, 4-byte lon, 1-byte name length, name
        int i = 0;
        do {
            String stabbr = new String(data, i, 2);
            i += 2;
            String zip = new String(data, i, 5);
            i += 5;
            int lat = Geometry.readInt(data, i);
            i += 4;
            int lon = Geometry.readInt(data, i);
            i += 4;
            // The name length is a signed byte, so a name must be at most 127 bytes.
            byte n = data[i++];
            String s = new String(data, i, n);
            i += n;
            Location location = new Location();
            location.region = stabbr;
            location.city = s;
            location.latitudeE5 = lat;
            location.longitudeE5 = lon;
            location.extraB = zip;
            list.addElement(location);
        } while(i < data.length - 1);
    }

    /**
     * Two ratings count as the same only when their updateTime values are equal.
     */
    public static boolean hasRatedPoi(PoiRatingInfo rating) {
        Vector pois = loadRatedPois();
        int count = pois.size();
        for(int i = 0; i < count; i++) {
            long stamp = ((PoiRatingInfo)pois.elementAt(i)).updateTime;
            if(stamp == rating.updateTime) {
             return true;
            }
        }
        return false;
    }

    /**
     * dirty is set even when the rating is a duplicate and nothing is saved. The list is read
     * twice, once here and once inside hasRatedPoi.
     */
    public static void addRatedPoi(PoiRatingInfo rating) {
    	dirty = true;
        if(hasRatedPoi(rating)) { 
        	return;
        }
        Vector pois = loadRatedPois();
        pois.addElement(rating);
        saveRatedPoiList("Rated POIs", pois);
    }

    private static Vector loadRatedPois() {    	
        return loadRatedList("Rated POIs");
    }

    /**
     * The int is widened to long and stored as 8 bytes. getForceUpgrade takes only an 8-byte
     * record and narrows it back. It returns -1 when the record is missing or of another length,
     * so a stored -1 cannot be told apart from none.
     */
    public static void setForceUpgrade(int server) {
        writeRecord("Force upgrade", Geometry.longToBytes(server));
    }

    public static int getForceUpgrade() {
        byte[] data = readRecord("Force upgrade");
        if (data != null && data.length == 8) {
            try {
                long temp = Geometry.bytesToLong(data);
                return (int)temp;
            }
            catch (Exception e) {
                e.printStackTrace();
                AppInfo.deleteStore("Force upgrade", false);
            }
        }
        return -1;
    }
    
    /**
     * Negative times are ignored, so -1 from getLastTime means only that no valid time is stored.
     * flag true selects "time2" and false selects "time1".
     */
    public static void setLastTime(long t, boolean flag) {
        if(t < 0) {
            return;
        }
        byte[] data = Geometry.longToBytes(t);
        if(flag) {
            writeRecord("time2", data);
        }
        else {
            writeRecord("time1", data);
        }
    }

    public static String getAudioFormat() {
        return readString("Audio format");
    }

    /**
     * Stores the MIME type, not the short format name, so getAudioFormat returns for example
     * "audio/amr". Formats that audioMimeType does not map are ignored.
     */
    public static void setAudioFormat(String fmt) {
        String mimetype = audioMimeType(fmt);
        if(mimetype == null) {
            return;
        }
        saveString("Audio format", mimetype);
    }

    public static String getAttributions() {
        return readString("Attributions");
    }

    public static void setAttributions(String text) {
        saveString("Attributions", text);
    }

    /**
     * Matching ignores case: "MP3" and "mp3" both give "audio/mpeg". Any other name gives null.
     */
    private static String audioMimeType(String format) {
        if(format.toLowerCase().equals("amr")) {
            return "audio/amr";
        }
        if(format.toLowerCase().equals("qcp")) {
            return "audio/vnd.qcelp";
        }
        if(format.toLowerCase().equals("mp3")) {
            return "audio/mpeg";
        }
        return null;
    }

    public static long getLastTime(boolean flag) {
        Object data = null;
        if(flag) {
            data = readRecord("time2");
        }
        else {
            data = readRecord("time1");
        }
        if (data != null && ((byte[])data).length == 8) {
            return Geometry.bytesToLong((byte[]) data);
        }
        return -1;
	}

    /**
     * Prefers the first entry from AppContext.gpsProvider and falls back to the stored "Latest Fix" only
     * when there is none.
     */
    public static PersistentState getLatestFix() {
        // Nothing is written back here; the stored fix changes only through saveLatestFix.
        Vector cachefixes = AppContext.gpsProvider.getSamples(1);
        PersistentState latestFix = null;
        if (cachefixes != null && cachefixes.size() > 0) {
            latestFix = (PersistentState) cachefixes.elementAt(0);
        }
        if (latestFix == null) {
            latestFix = loadLatestFix();
        }
        return latestFix;
    }

    /**
     * The stored last fix as "latitude,longitude" in 1e-5 degrees; "" when none is stored.
     */
    public static String getStoredInfo() {
        PersistentState fix = loadLatestFix();
        if (fix == null) {
            return "";
        }
        return fix.kind + "," + fix.subKind;
    }

    /**
     * The feedback node holds the config name as message 0, then one child per item and a final
     * child whose messages are the selected options. In each item child, value 0 is the id,
     * message 0 the name and messages 1 onward the values. For example, 3 children give 2 items
     * plus the options node. A null name returns early and leaves the arrays as they were.
     */
    public static void loadConfig() {
        byte[] data = loadFeedback();
        configNode = TxNode.parse(data, 0);
        if(configNode != null) {
            configName = configNode.getMessage(0);
            if(configName == null) {
                return;
            }

            // Subtracting one leaves out the trailing options child that updateConfigOptions
            // appends.
            configIds = new int[configNode.getChildCount() - 1];
            configNames = new String[configIds.length];
            configValues = new String[configIds.length][];

            for(int i = 0; i < configIds.length; i++) {
                TxNode node = configNode.getChild(i);
                configIds[i] = (int) node.getValue(0);
                configNames[i] = node.getMessage(0);
                configValues[i] = new String[node.getMessageCount() - 1];
                for(int j = 1; j <= configValues[i].length; j++) {
                    configValues[i][j - 1] = node.getMessage(j);
                }
            }

            TxNode node = configNode.getChild(configNode.getChildCount() - 1);
            configOptions = new String[node.getMessageCount()];
            for(int i = 0; i < configOptions.length; i++) {
                configOptions[i] = node.getMessage(i);
            }
        }
    }

    public static void saveFeatureControl(TxNode txnode) {
        if(txnode != null) cacheBytes("FEATURE_CONTROL", TxNode.serialize(txnode));
    }

    /**
     * Pairs value i, the feature index used as an Integer key, with message i, its state string.
     * Returns null when the stored data does not parse to a node.
     */
    public static Hashtable loadFeatureControl()
    {
        Hashtable featurehash = null;
        byte[] status = UserStore.getBytes2("FEATURE_CONTROL");
        TxNode node = TxNode.parse(status, 0);
        if(node != null)
        {
            featurehash = new Hashtable();
            for(int i=0; i < node.getValueCount(); i++)
            {
                int index = (int)node.getValue(i);
                String state = node.getMessage(i);
                featurehash.put(new Integer(index), state);
            }
        }
        return featurehash;
    }

    /**
     * Writes the current options as the config node's last child and persists the node as the
     * "feedback" store. When configOptions is null and configValues exists, each option defaults
     * to the first value of its item, so every item needs at least one value. Otherwise the
     * previous options child is removed first, which keeps a single options node at the end.
     */
    public static void updateConfigOptions(TxNode config) {
        TxNode node = new TxNode();

        if(config!=null) {
        	if(null == configOptions && configValues != null )	{
        		configOptions = new String[configValues.length];
        		for(int i=0, le=configValues.length; i<le; i++) {
		            configOptions[i] = configValues[i][0];
		            node.addMessage(configOptions[i]);
        		}
        	}else {
	        	config.removeChild(config.getChildCount()-1);
		        for(int i=0, le=configOptions.length; i<le; i++) {
		            node.addMessage( configOptions[i]);
		        }
        	}
            config.addChild(node);
            saveFeedback(TxNode.serialize(config));
        }
    }

    /**
     * Road, polygon and other colors are loaded in that order, and the method stops at the first
     * group that is missing or has no messages. So polygon and other colors load only after the
     * road colors did. Only the road step catches errors; a parse failure there deletes
     * "colorroad" with flag true.
     */
    public static void loadColorConfigs() {
        // Color Roads
        TxNode road = null;
        try {
	        byte[] data = getCachedBytes("colorroad");
	        road = TxNode.parse(data, 0);
        } catch (Throwable th) {
        	th.printStackTrace();
        	AppInfo.deleteStore("colorroad", true);
        }

        if(null == road || road.getMessageCount() == 0)
        	return;

        roadColor = road.getMessage(0);
        ColorStore.setRoadColors(roadColorTable(road));

        // Color Polygon
        byte[] poly = getCachedBytes("colorpolygon");
        TxNode polygon = TxNode.parse(poly, 0);

        if(null == polygon || polygon.getMessageCount() == 0 )
            return;

        polygonColor = polygon.getMessage(0);
        ColorStore.setPolygonColors(polygonColorTable(polygon));

        // Color Others
        byte[] oth = getCachedBytes("colorothers");
        TxNode other = TxNode.parse(oth, 0);

        if(null == other || other.getMessageCount() == 0 )
            return;

        otherColor = other.getMessage(0);
        ColorStore.setOtherColors(otherColorTable(other));
    }

    /**
     * Message 0 gives trafficVersion and child 0 gives trafficNode. Any Throwable deletes
     * "trafficRules" with flag true and leaves both fields as they were.
     */
    public static void loadTrafficRules() {
        byte[] trulesrecord = null;
        TxNode trafficnode = null;

        try {
	        trulesrecord =  getCachedBytes("trafficRules");
	        trafficnode = TxNode.parse(trulesrecord, 0);
	
	        if(trafficnode != null) {
	            trafficVersion = trafficnode.getMessage(0);
	            trafficNode = trafficnode.getChild(0);
	        }
        } catch (Throwable th){
        	th.printStackTrace(); 
        	AppInfo.deleteStore("trafficRules", true);
        	return;
        }
    }

    /**
     * In each child, value 0 is the key and values 1 and 2 are a pair. For example, a child with
     * values [3, 100, 200] maps Integer 3 to long[]{100, 200}.
     */
    private static Hashtable roadColorTable(TxNode node) {
        Hashtable colorTab = new Hashtable();

        if(node != null) {
            for(int i=0; i<node.getChildCount(); i++) {
                long xx[] = new long[2];
                TxNode child = node.getChild(i);
                xx[0] = child.getValue(1);
                xx[1] = child.getValue(2);
                Integer key = new Integer((int)child.getValue(0));
                colorTab.put(key, xx);
            }
        }
        return colorTab;
    }

    /**
     * In each child, value 0 is the Integer key and value 1 the color, stored as a Long.
     */
    private static Hashtable polygonColorTable(TxNode node) {
        Hashtable colorTab = new Hashtable();

        if(node != null) {
            for(int i=0; i<node.getChildCount(); i++) {
                TxNode txnode = node.getChild(i);
                Integer key = new Integer((int)txnode.getValue(0));
                colorTab.put(key, new Long(txnode.getValue(1)));
            }
        }
        return colorTab;
    }

    /**
     * Same child layout as polygonColorTable: value 0 is the key and value 1 the Long color.
     */
    private static Hashtable otherColorTable(TxNode node) {
        Hashtable colorTab = new Hashtable();
        if(node != null) {
            for(int i=0; i<node.getChildCount(); i++) {
                TxNode txnode = node.getChild(i);
                Integer key = new Integer((int)txnode.getValue(0));
                colorTab.put(key, new Long(txnode.getValue(1)));
            }
        }
        return colorTab;
    }

    /**
     * A parse failure deletes "prefconfig"; an empty value list leaves PrefFlags.values unchanged.
     */
    public static void loadPrefConfig() {
        byte[] data = readRecord("prefconfig");
        if(data==null) {
            return;
        }

        try {
            TxNode node = TxNode.parse(data, 0);
            if(node.getValueCount()==0) {
                return;
            }
            // The whole array is replaced, and its length follows the stored value count.
            PrefFlags.values = new int[node.getValueCount()];
            for(int i=0; i<PrefFlags.values.length; i++) {
                PrefFlags.values[i] = (int) node.getValue(i);
            }
            touchNodes(loadPrefData());
        } catch (Exception e){
        	e.printStackTrace();
            AppInfo.deleteStore("prefconfig", true);
        }
    }

    /**
     * Each int is widened to long; loadPrefConfig narrows the values back in the same order.
     */
    public static void savePrefConfig() throws Exception {
        TxNode node = new TxNode();
        for(int i=0; i<PrefFlags.values.length; i++) {
            node.addValue((long)PrefFlags.values[i]);
        }
        cacheBytes("prefconfig", TxNode.serialize(node));
    }

    private static void saveRoadColors(TxNode node) throws Exception {
        saveColorRoad(TxNode.serialize(node));
    }

    private static void savePolygonColors(TxNode node) throws Exception {
        saveColorPolygon(TxNode.serialize(node));
    }

    private static void saveOtherColors(TxNode node) throws Exception {
        saveColorOthers(TxNode.serialize(node));
    }

    /**
     * Restores the airport code, the brand name and the config name from their stores. Only
     * configNode and configName are set; loadConfig fills the item arrays. An exception from
     * loadBrandNames propagates.
     */
    public static void loadStartupData() {
        TxNode airport = loadAirport();
        if(airport != null && airport.getMessageCount() > 0) {
            airportCode = airport.getMessage(0);
        }
        TxNode brands = loadBrandNames();
        if(brands != null && brands.getMessageCount() > 0) {
            brandName = brands.getMessage(0);
        }
        configNode = TxNode.parse(loadFeedback(), 0);
        if(configNode != null && configNode.getMessageCount() > 0) {
            configName = configNode.getMessage(0);
        }
    }

    /**
     * Takes the stamp from before the last '-' in the stored time base and the sequence from after
     * it. A stored stamp that differs from today's, ignoring case, is replaced by today's with
     * sequence 1. For example, "M-05-3" with today "M-05" keeps sequence 3, and any other day
     * gives 1. Nothing is written back here.
     */
    public static void loadDateStamp() {
        String timeBase = getTimeBase();
        if(timeBase==null || timeBase.length() ==0 ) {
            dateStamp = AppInfo.getMonthName(Calendar.getInstance().get(Calendar.MONTH)) + "-" + AppInfo.pad2(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
            dateSequence = 1;
            return;
        }
        int pos = timeBase.lastIndexOf('-');
        dateStamp = timeBase.substring(0, pos);
        String today = AppInfo.getMonthName(Calendar.getInstance().get(Calendar.MONTH)) + "-" + AppInfo.pad2(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        dateSequence = Integer.parseInt(timeBase.substring(pos + 1));
        if(!dateStamp.equalsIgnoreCase(today)) {
            dateStamp = today;
            dateSequence = 1;
        }
    }

    /**
     * The host is message 0 and the port message 1; the node itself is cached.
     */
    public static void savePdeServer(String pdeHost, String pdePort) {
        TxNode node = new TxNode();
        node.addMessage(pdeHost);
        node.addMessage(pdePort);
        saveNodeWithCache("pdeserver", node, node);
    }

    /**
     * A missing or shorter record is replaced by 21 zero bytes, which drops any shorter stored
     * data; a longer record is kept as is.
     */
    public static void loadHelpCounts() {
        helpCounts = readRecord("helpcount");
        if(helpCounts == null || helpCounts.length < 21) {
            helpCounts = new byte[21];
        }
    }

    public static void saveHelpCounts() {
        writeRecord("helpcount", helpCounts);
    }

    /**
     * Only true writes the one-byte marker; false leaves any earlier record in place.
     */
    public static void setReferralCode(boolean referral){
    	if(referral){
    		byte[] record = new byte[1];
    		record[0] = 1;
    		writeRecord("referralcode", record);
    	}
    }
    
    public static boolean isSupported() {
    	return true;
    }
    
    /**
     * Entries are compared by name, and an existing name is not added again. The list keeps the 50
     * most recent entries: when it grows to 51, the oldest one at index 0 is dropped. That stays
     * within the 100-entry limit of saveCityList.
     */
    public static void addCityEntry(Location entry) {
    	Vector list = UserStore.getCityEntries();
        for(int i = 0; i < list.size(); i++) {
            Location cacheitem = (Location)list.elementAt(i);
            if(cacheitem.name.equals(entry.name)){
            	return;//if already in cache, do not put.
            }
        }
        list.addElement(entry);
        if(list.size()>50) {
        	list.removeElementAt(0);
        }
        UserStore.saveCityList("citiescache", list);
    }
    
    public static Vector getCityEntries() {
    	return loadCityList("citiescache");
    }
    
    /**
     * Reverses saveCityList through Location.deserialize. A missing store gives an empty Vector,
     * and a corrupt store is deleted with flag false.
     */
    private static Vector loadCityList(String name) {
        byte[] data = readRecord(name);
        if(data == null) {
            return new Vector();
        }
        try {
            TxNode node = TxNode.parse(data, 0);
            int count = node.getChildCount();
            Vector list = new Vector(count);
            for(int i = 0; i < count; i++) {
            	list.addElement(Location.deserialize(node.getChild(i)));
            }
            return list;
        }
        catch(Exception e) {
            e.printStackTrace();
            AppInfo.deleteStore(name, false);
            return new Vector();
        }
    }
    
	/**
	 * Public flag set when favorites, recent stops, categories or rated POIs change.
	 */
	public static boolean dirty = false;
	/**
	 * The mode is stored as a single byte. getGpsMode returns -1 when the record is absent or not
	 * exactly one byte, so a stored -1 looks the same as no record.
	 */
	public static void saveGpsMode( byte mode )
	{
		byte[] data = new byte[1];
		data[0] = mode;
		UserStore.writeRecord("gpsMode",data);
	}
	
	public static byte getGpsMode()
	{
		byte[] data = UserStore.readRecord("gpsMode");
		if(data != null && data.length==1)
			return data[0];
		
		return -1;
	}

    /**
     * Loads the traffic rules on first use. Returns 0 when no rules node can be loaded.
     */
    public static int getRuleValue(byte valueIndex) {
    	if(trafficNode == null) {
    		loadTrafficRules();
    	}
        if(trafficNode != null && trafficNode.getValueCount() >= valueIndex) {
            return (int)trafficNode.getValue(valueIndex);
        }
        return 0;
    }
    
    /**
     * Copies every value of the rules node, narrowed to int; returns null when the rules cannot be
     * loaded.
     */
    public static int[] getRuleValues() {
    	if(trafficNode == null) {
    		loadTrafficRules();
    	}
    	if(trafficNode == null) {
    		return null;
    	}
    	int[] values = new int[trafficNode.getValueCount()];
    	for(int i=0, length=values.length; i<length; i++) {
    		values[i] = (int)trafficNode.getValue(i);
    	}
    	return values;
    }
    
    /**
     * The flag is stored as the text "1" or "0", and any error is swallowed.
     */
    public static void setNameChanged(boolean changed) {
    	try {
    		if(changed) {
    			writeRecord("Name changed", (new String("1")).getBytes());
    		}
    		else {
    			writeRecord("Name changed", (new String("0")).getBytes());
    		}
    	}catch(Throwable th) {
    		
    	}
    }
    
    /**
     * Reads and then resets the flag: it returns the stored text and writes "0". So a second call
     * returns "0" until setNameChanged(true) runs again. With no record the result is "0".
     */
    public static String getNameChanged() {
    	String name = "0";
    	try {
    		byte[] data = readRecord("Name changed");
    		if(data!=null) {
    			name = new String(data);
    		}
    	}catch(Throwable th) {
    		
    	}
    	setNameChanged(false);
    	return name;
    }

    /**
     * Writes the count as a single byte and caches it, so getDsrTipTimes returns that one-byte
     * array.
     */
    public static void saveDsrTipTimes(byte times)
    {
        UserStore.cacheBytes("Dsr tip times", new byte[]{times});
    }

    public static byte[] getDsrTipTimes()
    {
        String sign =  "Dsr tip times";
        byte[] record = UserStore.getBytes2(sign);
        return record;
    }

    /**
     * Returns null when no "Dsr poi times" record exists.
     */
    public static byte[] getDsrPoiTimes()
    {
        byte[] record = UserStore.getBytes2("Dsr poi times");
        return record;
    }
}
