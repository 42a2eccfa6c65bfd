/*
 * Hands out preallocated int[3] buffers, Section objects and ItemList records from fixed pools
 * that init builds, and creates fresh objects once a pool's cursor passes its end. Each pool has a
 * cursor that moves forward on each request. resetPools rewinds all cursors at once so the same
 * pooled objects are handed out again, and only the int-buffer cursor can step back one slot at a
 * time. init must run before any request, because the pool arrays and recordFactory are null until
 * then. Objects are emptied when they are reused, not when they are released.
 */
package unnamed;

import java.util.Vector;

// Preallocated pools of reusable objects; once a pool is used up, fresh objects are created instead.
public final class ObjectRecycler {
    /**
     * Each index field below is the number of entries of its pool handed out since the last reset,
     * which is also the slot of the next free entry.
     */
    private static int[][] intBuffers;
    private static Section[] smallItems;
    private static Section[] largeItems;
    private static ItemList[] smallRecords;
    private static ItemList[] largeRecords;
    /**
     * Can grow past 1000, because nextIntBuffer increments it before the bounds check even when it
     * returns a fresh array.
     */
    private static int intBufferIndex = 0;
    private static int smallItemIndex = 0;
    private static int largeItemIndex = 0;
    private static int smallRecordIndex = 0;
    private static int largeRecordIndex = 0;
    private static ObjectFactory recordFactory;

    public static void init(ObjectFactory factory) {
        ObjectRecycler.recordFactory = factory;
        // Each row is then replaced by its own new int[3] in the loop, so no two slots share an
        // array.
        intBuffers = new int[1000][3];
        for (int i = 0; i < 1000; i++) {
            intBuffers[i] = new int[3];
        }
        smallItems = new Section[100];
        for (int i = 0; i < 100; i++) {
            smallItems[i] = new Section();
            smallItems[i].items = new Vector(10);
        }
        largeItems = new Section[5];
        for (int i = 0; i < 5; i++) {
            largeItems[i] = new Section();
            largeItems[i].items = new Vector(100);
        }
        smallRecords = new ItemList[100];
        for (int i = 0; i < 100; i++) {
            // The factory decides the concrete record type; small records get vectors of capacity
            // 10 and the five large ones get capacity 80.
            smallRecords[i] = ObjectRecycler.recordFactory.createHandler();
            smallRecords[i].items = new Vector(10);
            smallRecords[i].listeners = new Vector(10);
            smallRecords[i].pending = new Vector(10);
        }
        largeRecords = new ItemList[5];
        for (int i = 0; i < 5; i++) {
            largeRecords[i] = ObjectRecycler.recordFactory.createHandler();
            largeRecords[i].items = new Vector(80);
            largeRecords[i].listeners = new Vector(80);
            largeRecords[i].pending = new Vector(80);
        }
    }

    /**
     * After this, the next requests receive the same objects from slot 0, so anything a caller
     * kept from earlier requests is now shared with the new callers.
     */
    public static void resetPools() {
        intBufferIndex = 0;
        smallRecordIndex = 0;
        largeRecordIndex = 0;
        smallItemIndex = 0;
        largeItemIndex = 0;
    }

    public static void releaseIntBuffer() {
        decrementIntBuffers();
    }

    /**
     * Stops at zero, so extra releases cannot make the cursor negative; it does not check which
     * buffer comes back and simply frees the most recently issued slot.
     */
    public static void decrementIntBuffers() {
        if (intBufferIndex > 0) {
            intBufferIndex--;
        }
    }

    public static ItemList obtainOutline(int size) {
        // Sizes above 10 are served from the large pool.
        if (size > 10) {
            // When all five large records are out, control falls through to a fresh allocation
            // rather than to the small pool, so size 50 with largeRecordIndex 5 gets a new record
            // even if small ones remain.
            if (largeRecordIndex < 5) {
                ItemList record = largeRecords[largeRecordIndex++];
                // Pooled vectors are cleared here at reuse time, and they keep any capacity they
                // grew to earlier.
                record.items.removeAllElements();
                record.listeners.removeAllElements();
                record.pending.removeAllElements();
                return record;
            }
        } else if (smallRecordIndex < 100) {
            ItemList record = smallRecords[smallRecordIndex++];
            record.items.removeAllElements();
            record.listeners.removeAllElements();
            record.pending.removeAllElements();
            return record;
        }
        // Fallback records get default-capacity vectors and are never added to a pool, so
        // resetPools does not affect them.
        ItemList record = recordFactory.createHandler();
        record.items = new Vector();
        record.listeners = new Vector();
        record.pending = new Vector();
        return record;
    }

    /**
     * Copies only type and text (by reference) into a pooled or new Section with an empty item
     * list; the source's items are not copied. The pools are chosen as in obtainOutline: sizes
     * above 10 draw from the five large entries, and other sizes from the hundred small ones.
     */
    public static Section cloneItem(Section source, int size) {
        if(size > 10) {
            if(largeItemIndex < 5) {
                Section copy = largeItems[largeItemIndex++];
                copy.type = source.type;
                copy.text = source.text;
                copy.items.removeAllElements();
                return copy;
            }
        } else if(smallItemIndex < 100) {
            Section copy = smallItems[smallItemIndex++];
            copy.type = source.type;
            copy.text = source.text;
            copy.items.removeAllElements();
            return copy;
        }
        Section copy = new Section();
        copy.type = source.type;
        copy.text = source.text;
        copy.items = new Vector();
        return copy;
    }

    public static int[] getIntBuffer() {
        return nextIntBuffer();
    }

    /**
     * Increments first and then reads index-1, so the first call after a reset returns
     * intBuffers[0] and the 1001st returns a new array. Old contents of a reused buffer are not
     * cleared.
     */
    public static int[] nextIntBuffer() {
        intBufferIndex++;
        if(intBufferIndex <= 1000) {
            return intBuffers[intBufferIndex - 1];
        }
        return new int[3];
    }
}
