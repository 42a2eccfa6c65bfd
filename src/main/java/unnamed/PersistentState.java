/*
 * Holds one persisted record's fields, including a pair of ints (low, high) that Geometry packs
 * into a single int, and converts the record to and from a TxNode of seven values. readFrom and
 * toRecord use the same value order: recordId, kind, subKind, packed, offset, mode, extra. After
 * packed or offset changes, unpack must be called, and after low or high changes, pack must be
 * called, or the two forms disagree.
 */
package unnamed;

public final class PersistentState {
    public long recordId = 0;
    public long updatedAt = 0;
    public int kind = 0;
    public int subKind = 0;
    public int low;
    public int high;
    public int packed = 0;
    public int maxAge = 30;
    public int offset = 0;
    public int parentId = -1;
    public int extra = -1;
    public byte flags = -1;
    public boolean loaded = false;
    public byte mode = 0;

    public PersistentState() {
        this.updatedAt = System.currentTimeMillis();
    }

    public PersistentState(long recordId, int kind, int subKind, int packed, int offset, int parentId, int extra) {
        this.updatedAt = System.currentTimeMillis();
        init(recordId, kind, subKind, packed, offset, parentId, extra);
    }

    /**
     * A parentId of zero or below is stored as -1, so 0 becomes -1. low and high are then derived
     * from packed and offset before the record is marked loaded.
     */
    private void init(long recordId, int kind, int subKind, int packed, int offset, int parentId, int extra) {
        this.updatedAt = System.currentTimeMillis();
        this.recordId = recordId;
        this.kind = kind;
        this.subKind = subKind;
        this.packed = packed;
        this.offset = offset;
        this.parentId = parentId;
        if (this.parentId <= 0) {
            this.parentId = -1;
        }
        this.extra = extra;
        unpack();
        this.loaded = true;
    }

    /**
     * Rebuilds packed from the current low and high and returns it widened to long.
     */
    public final long pack() {
        this.packed = Geometry.packPair(this.low, this.high);
        return this.packed;
    }

    public final void unpack() {
        this.low = (int) Geometry.unpackLow(this.packed, this.offset);
        this.high = (int) Geometry.unpackHigh(this.packed, this.offset);
    }

    /**
     * A recordId of zero or less marks an empty slot: only the id is read, the other fields keep
     * their defaults, and loaded stays false.
     */
    public static PersistentState readFrom(TxNode node) {
        PersistentState state = new PersistentState();
        state.recordId = node.getValue(0);
        if (state.recordId > 0) {
            state.kind = (int) node.getValue(1);
            state.subKind = (int) node.getValue(2);
            state.packed = (int) node.getValue(3);
            state.offset = (int) node.getValue(4);
            state.mode = (byte) node.getValue(5);
            state.extra = (int) node.getValue(6);
            state.unpack();
            state.loaded = true;
        } else {
            state.loaded = false;
        }
        return state;
    }

    /**
     * Writes packed as it is stored, so pack must be called first if low or high were edited.
     * parentId is not written, so a record read back has parentId -1.
     */
    public static TxNode toRecord(PersistentState state) {
        TxNode node = new TxNode();
        node.addValue(state.recordId);
        node.addValue(state.kind);
        node.addValue(state.subKind);
        node.addValue(state.packed);
        node.addValue(state.offset);
        node.addValue(state.mode);
        node.addValue(state.extra);
        return node;
    }
}
