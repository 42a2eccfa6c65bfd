package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Cache of downloaded map tiles, map images and traffic tiles, keyed by tile key and zoom level
 * (MapTile.shiftKey). The instance in loader asks the server for the tiles that are missing.
 */
public final class ThreadGuard {
    /** Traffic records stay valid this long; older ones are fetched again. */
    private static final long SIGNAL_LIFETIME_MS = 300000L;
    /** A tile asked for and not delivered is asked for again after this long. */
    private static final long REQUEST_RETRY_MS = 30000L;

    /** Keys (shifted) of the tiles whose map image or traffic arrived; each key is its own value. */
    public static Hashtable signalIndex = new Hashtable();
    /**
     * Pending requests belong to this instance; the stores and traffic records are static.
     */
    public static ThreadGuard loader = new ThreadGuard();

    private static ObjectStore tileStore;
    private static ObjectStore imageStore;
    private static ObjectStore routeStore;
    private static Hashtable signals = new Hashtable();

    /** Shifted key plus type of each tile asked for, with the time asked. */
    private Hashtable requested = new Hashtable();

    public static void initStores(ObjectStore tileCache, ObjectStore featureCache, ObjectStore routeCache) {
        tileStore = tileCache;
        imageStore = featureCache;
        routeStore = routeCache;
    }

    /**
     * The parsed map tile, or null when it is not cached.
     */
    public static Object getTile(long key, int level) {
        Long id = new Long(MapTile.shiftKey(key, level));
        byte[] raw = read(tileStore, id);
        if (raw == null) {
            // Tiles sent along a route are looked up in the route store when the tile store lacks
            // them.
            raw = read(routeStore, id);
        }
        if (raw == null) {
            return null;
        }
        // The tile's position is decoded with the size of its own level.
        int size = MapTile.tileSizes[level];
        MapTile tile = MapTile.parse(raw, (int) MapTile.decodeX(key, size), (int) MapTile.decodeY(key, size));
        if (tile != null) {
            tile.key = key;
            tile.level = level;
            tile.raw = raw;
        }
        return tile;
    }

    /**
     * Never null: a tile image that is not cached comes back with null data.
     */
    public static TimedBuffer getSpriteTile(long key, int level) {
        TimedBuffer buffer = new TimedBuffer();
        buffer.tileKey = key;
        buffer.level = level;
        buffer.data = read(imageStore, new Long(MapTile.shiftKey(key, level)));
        if (buffer.data != null) {
            buffer.length = buffer.data.length;
        }
        return buffer;
    }

    /**
     * The traffic of the tile, or null when it is missing or too old.
     */
    public static SignalRecord getSignal(long key, int level) {
        SignalRecord record = (SignalRecord) signals.get(new Long(MapTile.shiftKey(key, level)));
        // Valid up to exactly 300000 ms old; any older record counts as missing.
        if (record == null || System.currentTimeMillis() - record.createdAt > SIGNAL_LIFETIME_MS) {
            return null;
        }
        return record;
    }

    /**
     * Wide tiles are the ones sent along a route; they go to the route store.
     */
    public static void track(MapTile tile, boolean wide) {
        Long id = new Long(MapTile.shiftKey(tile.key, tile.level));
        write(wide ? routeStore : tileStore, id, tile.raw);
        // Clearing the pending mark lets the tile be asked for again at once if it is later
        // dropped.
        loader.delivered(id, 1234);
    }

    public static void track(TimedBuffer buffer) {
        Long id = new Long(MapTile.shiftKey(buffer.tileKey, buffer.level));
        write(imageStore, id, buffer.data);
        // signalIndex records only arrival; the image bytes live in the image store.
        signalIndex.put(id, id);
        loader.delivered(id, 1239);
    }

    public static void track(SignalRecord record) {
        Long id = new Long(MapTile.shiftKey(record.tileKey, record.format));
        signals.put(id, record);
        signalIndex.put(id, id);
        loader.delivered(id, 1242);
    }

    /**
     * Called when the zoom class changes: the map tiles of the old class are dropped and
     * outstanding requests are forgotten.
     */
    public static void clearCaches() {
        if (tileStore != null) {
            tileStore.clear();
        }
        // Forgetting requests lets tiles of the new class be asked for at once instead of after
        // the retry delay.
        loader.requested.clear();
    }

    /**
     * Drops all traffic, so it is fetched anew.
     */
    public static void init() {
        signals.clear();
    }

    /**
     * Drops the traffic records that are too old.
     */
    public static void check() {
        long now = System.currentTimeMillis();
        // Old keys are collected first and removed after the walk, since removing while
        // enumerating the keys could skip entries.
        Vector old = new Vector();
        for (Enumeration e = signals.keys(); e.hasMoreElements();) {
            Object id = e.nextElement();
            if (now - ((SignalRecord) signals.get(id)).createdAt > SIGNAL_LIFETIME_MS) {
                old.addElement(id);
            }
        }
        for (int i = 0; i < old.size(); i++) {
            signals.remove(old.elementAt(i));
        }
    }

    /**
     * The cached map tiles around a point, most detailed level first, at most count of them.
     */
    public static Vector nearby(int lat, int lon, int count) {
        Vector result = new Vector();
        // Level 0 is searched first; the search stops as soon as count tiles are found.
        for (int level = 0; level < MapTile.tileSizes.length && result.size() < count; level++) {
            long[] keys = MapTile.neighbourKeys(lat, lon, level);
            for (int i = 0; i < keys.length && result.size() < count; i++) {
                Object tile = getTile(keys[i], level);
                if (tile instanceof MapTile) {
                    result.addElement(tile);
                }
            }
        }
        return result;
    }

    /**
     * Asks for the tiles of the given type (1234 map, 1239 map image, 1242 traffic) that are not
     * cached and not already asked for. Each request node is [type, key, level, tile size].
     */
    public final void request(long[] keys, int level, int type) {
        RouteListener task = NavMapLoader.getInstance().listener;
        if (keys == null || task == null) {
            return;
        }
        // Map tiles use MapTile.tileSizes; images and traffic use TimedBuffer.bufferSizes.
        int size = type == 1234 ? MapTile.tileSizes[level] : TimedBuffer.bufferSizes[level];
        long now = System.currentTimeMillis();
        Vector nodes = new Vector();
        // Held while checking and marking, so two callers cannot both request the same tile.
        synchronized (this.requested) {
            for (int i = 0; i < keys.length; i++) {
                if (isCached(keys[i], level, type)) {
                    continue;
                }
                // Must match the key delivered builds; shiftKey 42 with type 1239 gives "42:1239".
                String mark = MapTile.shiftKey(keys[i], level) + ":" + type;
                Long asked = (Long) this.requested.get(mark);
                // A tile asked for 20 s ago is skipped; after 30 s or more it is asked for again.
                if (asked != null && now - asked.longValue() < REQUEST_RETRY_MS) {
                    continue;
                }
                this.requested.put(mark, new Long(now));
                TxNode node = new TxNode();
                node.addValue(type);
                node.addValue(keys[i]);
                node.addValue(level);
                node.addValue(size);
                nodes.addElement(node);
            }
        }
        // Nothing is sent when every tile is cached or still pending; the send happens outside the
        // lock.
        if (nodes.size() > 0) {
            task.onItems(nodes, type);
        }
    }

    private void delivered(Long id, int type) {
        this.requested.remove(id.longValue() + ":" + type);
    }

    private static boolean isCached(long key, int level, int type) {
        if (type == 1242) {
            // Traffic counts as cached only while it is fresh enough for getSignal.
            return getSignal(key, level) != null;
        }
        if (type == 1239) {
            return read(imageStore, new Long(MapTile.shiftKey(key, level))) != null;
        }
        Long id = new Long(MapTile.shiftKey(key, level));
        return read(tileStore, id) != null || read(routeStore, id) != null;
    }

    private static byte[] read(ObjectStore store, Long id) {
        // A store not yet set reads as not cached.
        return store == null ? null : store.serialize(id);
    }

    private static void write(ObjectStore store, Long id, byte[] data) {
        // Null data is never written, so it cannot replace a cached entry.
        if (store != null && data != null) {
            store.store(id, data);
        }
    }
}
