package unnamed;

import javax.microedition.rms.RecordStore;

/**
 * Record-id access to one RMS record store. Write methods return the record id, or -1 on failure.
 */
public final class RecordIdStore {
    private String name;
    private boolean create;
    private RecordStore rs;

    public RecordIdStore(String name, boolean create) {
        this.name = name;
        this.create = create;
    }

    /**
     * The store is opened on first use and kept open. The create flag decides whether a missing
     * store is made.
     */
    private RecordStore open() throws Exception {
        if (rs == null) {
            rs = RecordStore.openRecordStore(name, create);
        }
        return rs;
    }

    /**
     * Deletes every record by deleting the whole store; the next write creates it again.
     */
    public final synchronized void reset() {
        try {
            if (rs != null) {
                rs.closeRecordStore();
                rs = null;
            }
            // Errors are ignored, including deleting a store that does not exist.
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    public final synchronized long append(byte[] data) {
        try {
            return open().addRecord(data, 0, data.length);
        } catch (Exception e) {
            return -1L;
        }
    }

    public final synchronized long update(long id, byte[] data) {
        try {
            // RMS record ids are int, so the long id is narrowed.
            open().setRecord((int) id, data, 0, data.length);
            return id;
        } catch (Exception e) {
            return -1L;
        }
    }

    public final synchronized byte[] read(long id) {
        try {
            // Gives null on any failure, including an unknown id.
            return open().getRecord((int) id);
        } catch (Exception e) {
            return null;
        }
    }
}
