/*
 * Converts between a TxNode packet and a flat offer record. Numbers sit at fixed value positions 0
 * to 11, with position 0 holding the tag 210, and text sits at message positions 0 to 7.
 * fromPacket reads a packet and toPacket writes one in the same layout, so a record written by
 * toPacket and read back by fromPacket keeps all its fields.
 */
package unnamed;

public final class OfferRecord {
    public long recordId;
    public int version;
    public long createdTime;
    public int kind;
    public int status;
    public boolean active;
    public boolean hidden;
    public long startTime;
    public long endTime;
    public String title = "";
    public String subtitle = "";
    public String address = "";
    public String phone = "";
    public String email = "";
    public String website = "";
    public String notes = "";
    public String extra = "";
    public boolean starred = false;
    public boolean pinned = false;

    /**
     * Returns null when the node is null or its first value is not 210. Only a stored 1 reads as
     * true for the flag fields, so a value of 2 gives false. Long values cast to int keep only
     * their low 32 bits.
     */
    public static OfferRecord fromPacket(TxNode node) {
        OfferRecord rec = null;
        if (node == null) return rec;
        if (node.getValue(0) != 210L) return rec;
        rec = new OfferRecord();
        rec.recordId = node.getValue(1);
        rec.version = (int) node.getValue(2);
        rec.createdTime = node.getValue(3);
        rec.kind = (int) node.getValue(4);
        rec.status = (int) node.getValue(5);
        rec.active = (int) node.getValue(6) == 1;
        rec.hidden = (int) node.getValue(7) == 1;
        rec.startTime = node.getValue(8);
        rec.endTime = node.getValue(9);
        // starred and pinned are read only when there are at least 12 values, and notes and extra
        // only when there are at least 8 messages. A shorter packet leaves those fields at false
        // and the empty string.
        if (node.getValueCount() > 11) {
            rec.starred = (int) node.getValue(10) == 1;
            rec.pinned = (int) node.getValue(11) == 1;
        }
        rec.title = node.getMessage(0);
        rec.subtitle = node.getMessage(1);
        rec.address = node.getMessage(2);
        rec.phone = node.getMessage(3);
        rec.email = node.getMessage(4);
        rec.website = node.getMessage(5);
        if (node.getMessageCount() > 7) {
            rec.notes = node.getMessage(6);
            rec.extra = node.getMessage(7);
        }
        return rec;
    }

    /**
     * Always writes all 12 values and all 8 messages, so a record it produces passes both length
     * checks in fromPacket.
     */
    public final TxNode toPacket() {
        TxNode node = new TxNode();
        node.addValue(210L);
        node.addValue(recordId);
        node.addValue((long) version);
        node.addValue(createdTime);
        node.addValue((long) kind);
        node.addValue((long) status);
        node.addValue(active ? 1L : 0L);
        node.addValue(hidden ? 1L : 0L);
        node.addValue(startTime);
        node.addValue(endTime);
        node.addValue(starred ? 1L : 0L);
        node.addValue(pinned ? 1L : 0L);
        node.addMessage(title);
        node.addMessage(subtitle);
        node.addMessage(address);
        node.addMessage(phone);
        node.addMessage(email);
        node.addMessage(website);
        node.addMessage(notes);
        node.addMessage(extra);
        return node;
    }
}
