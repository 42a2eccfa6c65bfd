/*
 * Builds request messages for map and route operations, then decodes the server's replies into
 * public fields that callers read afterwards. Each send method turns its int arguments into
 * decimal strings and may attach TxNode payloads such as serialized locations. It then passes them
 * to the inherited send or sendWithPayload with an operation code. processRecord walks the
 * response children: binary tile nodes go into entries, and status nodes update defaultCode and
 * status. They then dispatch by operation to helpers that fill header, names, segments, mode,
 * value, the position fields and the ObjectStore. Several senders call clearAll first so results
 * from an earlier reply don't linger.
 */
package unnamed;

import java.util.Vector;

public final class RouteData extends ProtocolSession {
    public int value;
    public TxNode header;
    public Vector names;
    public Vector entries;
    public byte[] data;
    public String text;
    public int pointX;
    public int pointY;
    public int zoom;
    public int heading;
    public int pitch;

    /**
     * Has one slot per child of the key-15 profile node. Only children whose first value is 2 are
     * filled; the other slots stay null.
     */
    public RouteSet[] segments;
    /**
     * Index into segments of the last filled entry whose level equals the mode read from the
     * key-15 node. reset does not touch it, so it keeps its old value when no entry matches.
     */
    public int currentSegment;
    public int mode;
    public byte[] extraData;
    /**
     * Holds serialized entry nodes keyed by their second value divided by 10. It is cleared by
     * clearAll, by parseAndSync and before each key-19 node in parseProfile.
     */
    private ObjectStore store;

    public RouteData(NetworkModel net, AppInfo env, ObjectStore storage) {
        super(net, env);
        this.data = null;
        this.text = null;
        this.store = storage;
    }

    /**
     * Empties the store and the entries vector in place before reset drops the reference, so any
     * other holder of that same Vector also sees it emptied.
     */
    public final void clearAll() {
        if (this.store != null) this.store.clear();
        if (this.entries != null) this.entries.removeAllElements();
        reset();
    }

    /**
     * Clears reply text, binary data, header, names, entries, extraData and the five position
     * fields. segments, currentSegment, mode and value are left as they are.
     */
    public final void reset() {
        super.reset();
        this.text = null;
        this.header = null;
        this.names = null;
        this.data = null;
        this.entries = null;
        this.pointX = 0;
        this.pointY = 0;
        this.zoom = 0;
        this.heading = 0;
        this.pitch = 0;
        this.extraData = null;
    }

    /**
     * Sends operation 35 with six decimal-string arguments and no payload. processRecord reads the
     * matching reply's extras only when its status is 64.
     */
    public final void sendSixInts(int a, int b, int c, int d, int e, int f) {
        String[] args = new String[6];
        args[0] = new StringBuffer().append("").append(a).toString();
        args[1] = new StringBuffer().append("").append(b).toString();
        args[2] = new StringBuffer().append("").append(c).toString();
        args[3] = new StringBuffer().append("").append(d).toString();
        args[4] = new StringBuffer().append("").append(e).toString();
        args[5] = new StringBuffer().append("").append(f).toString();
        send(35, args);
    }

    /**
     * flags is the only argument. The origin and destination are serialized in that order as two
     * payloads, with no Loadable and a trailing 0.
     */
    public final void sendRouteRequest(Location from, Location to, int flags) {
        String[] args = new String[1];
        args[0] = new StringBuffer().append("").append(flags).toString();
        TxNode[] payloads = new TxNode[2];
        payloads[0] = from.serialize();
        payloads[1] = to.serialize();
        sendWithPayload(0x22, args, payloads, null, 0);
    }

    /**
     * The loadable's status is read once here and sent as the second argument, after the index.
     * The loadable and flags are passed on to sendWithPayload as well.
     */
    public final void sendIndexedRequest(int index, Loadable loadable, int flags) {
        String[] args = new String[2];
        args[0] = new StringBuffer().append("").append(index).toString();
        args[1] = new StringBuffer().append("").append(loadable.getStatus()).toString();
        sendWithPayload(0x20, args, null, loadable, flags);
    }

    public final void sendMoveRequest(Location location, int level, Loadable loadable, int flags) {
        // Runs clearAll before building the request. The argument order is the loadable status,
        // then level, with the serialized location as the single payload.
        clearAll();
        String[] args = new String[2];
        args[0] = new StringBuffer().append("").append(loadable.getStatus()).toString();
        args[1] = new StringBuffer().append("").append(level).toString();
        TxNode[] payloads = new TxNode[1];
        payloads[0] = location.serialize();
        sendWithPayload(0x21, args, payloads, loadable, flags);
    }

    public final void sendPositionRequest(int zoom, int pitch, int heading, int angle, Loadable loadable, int flags) {
        // Clears earlier results, then sends the loadable status followed by zoom, pitch, heading
        // and angle, with no payload.
        clearAll();
        String[] args = new String[5];
        args[0] = new StringBuffer().append("").append(loadable.getStatus()).toString();
        args[1] = new StringBuffer().append("").append(zoom).toString();
        args[2] = new StringBuffer().append("").append(pitch).toString();
        args[3] = new StringBuffer().append("").append(heading).toString();
        args[4] = new StringBuffer().append("").append(angle).toString();
        sendWithPayload(0x1F, args, null, loadable, flags);
    }

    public final void sendPair(int a, int b) {
        String[] args = new String[2];
        args[0] = new StringBuffer().append("").append(a).toString();
        args[1] = new StringBuffer().append("").append(b).toString();
        send(0x26, args);
    }

    public final void buildPayloads(int a) {
        String[] args = new String[1];
        args[0] = new StringBuffer().append("").append(a).toString();
        send(0xCA, args);
    }

    /**
     * Position 0 is the loadable status, positions 1 to 6 are a to f, and position 7 is text.
     * StringBuffer writes a null text as the four characters null.
     */
    public final void sendExtended(int op, int a, int b, int c, int d, int e, int f,
                               int h, int i, String[] items, Loadable loadable, int flags, String text) {
        String[] args;
        int status = loadable.getStatus();
        // h and i go into positions 8 and 9 only when both are non-zero. If either is 0, both are
        // left out, so h=3 with i=0 sends just 8 arguments.
        if (h != 0 && i != 0) {
            args = new String[10];
            args[8] = new StringBuffer().append("").append(h).toString();
            args[9] = new StringBuffer().append("").append(i).toString();
        } else {
            args = new String[8];
        }
        args[0] = new StringBuffer().append("").append(status).toString();
        args[1] = new StringBuffer().append("").append(a).toString();
        args[2] = new StringBuffer().append("").append(b).toString();
        args[3] = new StringBuffer().append("").append(c).toString();
        args[4] = new StringBuffer().append("").append(d).toString();
        args[5] = new StringBuffer().append("").append(e).toString();
        args[6] = new StringBuffer().append("").append(f).toString();
        args[7] = new StringBuffer().append("").append(text).toString();
        TxNode[] payloads = null;
        // All item strings are packed as messages of one payload node. A null or empty items array
        // sends no payload at all.
        if (items != null && items.length > 0) {
            payloads = new TxNode[1];
            payloads[0] = new TxNode();
            for (int j = 0; j < items.length; ++j) {
                payloads[0].addMessage(items[j]);
            }
        }
        sendWithPayload(op, args, payloads, loadable, flags);
    }

    /**
     * Always sends two payloads: the serialized location, and a node of the item strings as
     * messages. That node is empty when items is null or empty.
     */
    public final void sendWithPoints(int op, int a, int b, int c, String[] items, Location location) {
        String[] args = new String[3];
        args[0] = new StringBuffer().append("").append(a).toString();
        args[1] = new StringBuffer().append("").append(b).toString();
        args[2] = new StringBuffer().append("").append(c).toString();
        TxNode extra = new TxNode();
        if (items != null && items.length > 0) {
            for (int j = 0; j < items.length; ++j) {
                extra.addMessage(items[j]);
            }
        }
        TxNode[] payloads = new TxNode[2];
        payloads[0] = location.serialize();
        payloads[1] = extra;
        sendWithPayload(op, args, payloads, null, 0);
    }

    /**
     * Clears earlier results, and the boolean goes out as the text true or false.
     */
    public final void sendFlag(int a, boolean flag) {
        clearAll();
        String[] args = new String[2];
        args[0] = new StringBuffer().append("").append(a).toString();
        args[1] = new StringBuffer().append("").append(flag).toString();
        send(0xCE, args);
    }

    /**
     * Dispatches each child on its first value and skips any unknown key. Key 8 sets mode, key
     * 0x12 keeps the child itself as header, and key 19 replaces the whole store with that child's
     * entries.
     */
    private void parseProfile(TxNode node) {
        int index = 0;
        while (index < node.getChildCount()) {
            TxNode child = node.getChild(index);
            int key = child.getFirstValue();
            if (key == 8) {
                mode = (int) child.getValue(1);
            } else if (key == 19) {
                store.clear();
                storeEntries(child);
            } else if (key == 0x12) {
                header = child;
            } else if (key == 15) {
                // This local mode hides the field, so the key-15 branch never changes the field
                // mode. It only selects which segment becomes current.
                int mode = (int) child.getValue(1);
                child.getValue(3);
                segments = new RouteSet[child.getChildCount()];
                int i = 0;
                while (i < child.getChildCount()) {
                    TxNode dataNode = child.getChild(i);
                    int type = (int) dataNode.getValue(0);
                    if( type == 2 ) {
                        segments[i] = RouteSet.read(dataNode);
                        // When several segments share the level, the last one wins. For example,
                        // levels 1, 3, 3 with mode 3 give currentSegment 2.
                        if (segments[i].level == mode) {
                            currentSegment = i;
                        }
                    }
                    ++i;
                }
            } else if (key == 0x9C) {
                child.getValue(1);
            }
            ++index;
        }
    }

    /**
     * value comes from the third message only when the node's second value is 0x26. All three
     * messages go through Integer.parseInt, so a non-numeric one throws NumberFormatException out
     * of processRecord.
     */
    private void parseHeader(TxNode node) {
        parseProfile(node);
        if (node.getSecondValue() == 0x26) {
            Integer.parseInt(node.getMessage(0));
            Integer.parseInt(node.getMessage(1));
            value = Integer.parseInt(node.getMessage(2));
        }
    }

    /**
     * Clears the store before parsing, so a key-19 child rebuilds it from scratch. Without a
     * key-19 child the store ends empty.
     */
    private void parseAndSync(TxNode node) {
        store.clear();
        parseHeader(node);
    }

    /**
     * The key is the entry's second value divided by 10 with integer division, so 123 and 127 both
     * map to 12. Each entry is stored in serialized form.
     */
    private void storeEntries(TxNode node) {
        int index = 0;
        while (index < node.getChildCount()) {
            TxNode entry = node.getChild(index);
            int key = (int) entry.getValue(1);
            store.store(new Integer(key / 10), TxNode.serialize(entry));
            ++index;
        }
    }

    /**
     * Unlike parseProfile, this does not clear the store before adding key-19 entries. Entries
     * therefore add up across replies until something else clears the store.
     */
    private void parseExtras(TxNode node) {
        if (node.getChildCount() > 0) {
            int index = 0;
            while (index < node.getChildCount()) {
                TxNode child = node.getChild(index);
                int key = child.getFirstValue();
                if (key == 19) {
                    storeEntries(child);
                } else {
                    if (key == 8) {
                        mode = (int) child.getValue(1);
                    }
                }
                ++index;
            }
        }
    }

    /**
     * When the node has no messages, names keeps its previous value, which is null after reset.
     * Otherwise it becomes a new vector in message order.
     */
    private void parseNames(TxNode node) {
        if (node.getMessageCount() > 0) {
            names = new Vector();
            int index = 0;
            while (index < node.getMessageCount()) {
                Object name = node.getMessage(index);
                names.addElement(name);
                ++index;
            }
        }
    }

    /**
     * Returns 5 without changing state when there is no response. Otherwise it returns status,
     * which changes only when a status child's operation equals the first value of the request's
     * first child.
     */
    public final int processRecord(TxNode response, TxNode request) {
        if (response == null) return 5;
        int requestOp = (int) request.getChild(0).getValue(0);
        if (response.getChildCount() > 0) {
            // entries is replaced on every non-empty response, so it ends up empty when no tile
            // children follow.
            this.entries = new Vector<MapTile>();
            for (int i = 0; i < response.getChildCount(); i++) {
                TxNode child = response.getChild(i);
                // nodes 1234 and 1235 carry binary tile data
                if (child.getFirstValue() == 1235 || child.getFirstValue() == 1234) {
                    byte[] binary = child.binary;
                    long key = child.getValue(1);
                    int type = (int) child.getValue(2);
                    // Tile nodes without binary data are skipped.
                    if (binary != null) {
                        MapTile entry = new MapTile();
                        entry.key = key;
                        entry.level = type;
                        entry.raw = binary;
                        this.entries.addElement(entry);
                    }
                }
                // Only children whose first value is 0 are status nodes. Tile children have 1234
                // or 1235 there, so the two checks never match the same child.
                if (0 == (int) child.getValue(0)) {
                    int op = child.getSecondValue();
                    int status = child.getThirdValue();
                    if( requestOp == op ) {
                        this.defaultCode = op;
                        this.status = status;
                    }
                    // Status 69 or 90 ends processing at once, with the message, if any, put into
                    // text. The value returned is the stored status, which equals this child's
                    // status only if its operation matched the request.
                    if( status == 69 || status == 90 ) {
                        if (child.getMessageCount() > 0) this.text = child.getMessage(0);
                        return this.status;
                    }
                    // This group tests the child's own status. The branches for 55, 203, 205, 207,
                    // 208 and 0xCA test the stored status taken from the matching child instead.
                    if (op == 33 || op == 32 || op == 31 || op == 34 || op == 38 || op == 204 || op == 206) {
                        if (status == 64) {
                            parseAndSync(child);
                        } else if (status == 68) {
                            parseAndSync(child);
                        } else if (status == 72) {
                            parseNames(child);
                        }
                    } else if (op == 55) {
                        if (this.status == 64 && child.binary != null) {
                            this.data = child.binary;
                        } else {
                            if (child.getMessageCount() > 0) {
                                this.text = child.getMessage(0);
                            }
                        }
                        // break ends the walk, so any tile or status children after this one are
                        // not read.
                        break;
                    } else if( op == 205 || op == 203 || op == 207 || op == 208 ) {
                        if( this.status == 64 ) {
                            // The position lives in the first grandchild. Values 0 to 4 are x, y,
                            // zoom, heading and pitch, and its binary becomes data.
                            TxNode pos = child.getChild(0);
                            this.pointX = (int) pos.getValue(0);
                            this.pointY = (int) pos.getValue(1);
                            this.zoom = (int) pos.getValue(2);
                            this.heading = (int) pos.getValue(3);
                            this.pitch = (int) pos.getValue(4);
                            this.data = pos.binary;
                        } else {
                            if (child.getMessageCount() > 0) {
                                this.text = child.getMessage(0);
                            }
                        }
                        break;
                    } else if (op == 0xCA) {
                        if (this.status == 64 && child.binary != null) {
                            this.extraData = child.binary;
                        } else {
                            if (child.getMessageCount() > 0) {
                                this.text = child.getMessage(0);
                            }
                        }
                    } else if (op == 35) {
                        if (status == 64) {
                            parseExtras(child);
                        }
                    }
                }
            }
        }
        return this.status;
    }
}
