package unnamed;

import java.util.Vector;

/**
 * Sends the map task's tile requests one batch at a time (request 1230, one child
 * [type, key, level, tile size] per tile) and parses the tiles of the reply into pendingItems,
 * with their reply types in pendingTypes.
 */
public final class TrafficUploader extends ProtocolSession {
    public static final int REQUEST_TILES = 1230;
    /** Tiles asked for in one request, so that one reply stays small. */
    private static final int BATCH_SIZE = 20;

    public Vector pendingItems;
    public Vector pendingTypes;
    private Vector queue = new Vector();
    /**
     * Guarded by the queue lock; while it is true no other batch is sent, so at most one request
     * is in flight.
     */
    private boolean sending;

    public TrafficUploader(RouteListener listener, AppInfo appInfo) {
        super(listener, appInfo);
    }

    public final void enqueueAll(Vector requests) {
        synchronized (this.queue) {
            for (int i = 0; i < requests.size(); i++) {
                this.queue.addElement(requests.elementAt(i));
            }
        }
        // Sends at once unless a batch is already in flight; handleResponse then sends the rest.
        sendNext();
    }

    /**
     * Drops the requests not sent yet; the one on its way still gets its reply.
     */
    public final void drainQueue() {
        synchronized (this.queue) {
            this.queue.removeAllElements();
        }
    }

    private void sendNext() {
        TxNode[] nodes;
        synchronized (this.queue) {
            if (this.sending || this.queue.size() == 0) {
                return;
            }
            // For example, 45 queued tiles go out as batches of 20, 20 and 5.
            nodes = new TxNode[Math.min(this.queue.size(), BATCH_SIZE)];
            for (int i = 0; i < nodes.length; i++) {
                // Taken from the front, so tiles are requested in the order they were queued.
                nodes[i] = (TxNode) this.queue.elementAt(0);
                this.queue.removeElementAt(0);
            }
            this.sending = true;
        }
        try {
            sendWithPayload(REQUEST_TILES, null, nodes, null, 0);
        } catch (Exception e) {
            synchronized (this.queue) {
                this.sending = false;
            }
        }
    }

    public final void handleResponse(TxNode response, TxNode request, int error) throws Exception {
        try {
            super.handleResponse(response, request, error);
        } finally {
            synchronized (this.queue) {
                this.sending = false;
            }
            sendNext();
        }
    }

    /**
     * Reply children: [0, 1230, status], [1234|1235, key, level]+bin (map tile),
     * [1239, key, level]+bin (map image), [1242, x, y, level]+bin{incidents} (traffic).
     * Returns 0 when the status is 64, as the map task handles only 0.
     */
    public final int processRecord(TxNode response, TxNode request) throws Exception {
        // No reply at all gives 5.
        if (response == null) {
            return 5;
        }
        Vector items = new Vector();
        Vector types = new Vector();
        for (int i = 0; i < response.getChildCount(); i++) {
            TxNode child = response.getChild(i);
            int type = child.getFirstValue();
            Object item = null;
            if (type == 0) {
                if (child.getSecondValue() == REQUEST_TILES) {
                    // The status is taken only from the header for this request; any other header
                    // leaves it as it was.
                    this.status = child.getThirdValue();
                }
            } else if (type == 1234 || type == 1235) {
                // Map tiles without binary data are skipped, while map images below are kept even
                // when their data is null.
                if (child.binary != null) {
                    MapTile tile = new MapTile();
                    tile.key = child.getValue(1);
                    tile.level = (int) child.getValue(2);
                    tile.raw = child.binary;
                    item = tile;
                }
            } else if (type == 1239) {
                TimedBuffer buffer = new TimedBuffer();
                buffer.tileKey = child.getValue(1);
                buffer.level = (int) child.getValue(2);
                buffer.data = child.binary;
                item = buffer;
            } else if (type == 1242) {
                item = SignalRecord.read(child);
            }
            if (item != null) {
                items.addElement(item);
                // types grows in step with items, so the same index pairs an item with its reply
                // type.
                types.addElement(new Integer(type));
            }
        }
        // Both vectors are replaced, not appended to, so each reply overwrites the previous one.
        this.pendingItems = items;
        this.pendingTypes = types;
        return this.status == 64 ? 0 : this.status;
    }
}
