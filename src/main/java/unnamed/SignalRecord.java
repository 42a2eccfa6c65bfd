/*
 * Builds a record from a parsed node: values 1 and 2 with format code 3 form a tile key, the
 * binary payload is kept, and each child becomes a traffic incident. Any exception makes read
 * return null.
 */
package unnamed;

import java.util.Vector;

public final class SignalRecord {
    public Vector segments;
    public long tileKey;
    public byte[] data;
    public long createdAt = System.currentTimeMillis();
    public int format;

    public static SignalRecord read(TxNode node) {
        try {
            SignalRecord rec = new SignalRecord();
            long part1 = node.getValue(1);
            long part2 = node.getValue(2);
            int typeCode = (int) node.getValue(3);
            rec.format = typeCode;
            // The format code indexes bufferSizes, so an out-of-range code throws and makes read
            // return null.
            rec.tileKey = MapTile.tileKeyOf(part1, part2, typeCode, TimedBuffer.bufferSizes[rec.format]);
            rec.data = node.binary;
            rec.segments = new Vector(node.getChildCount());
            for (int i = 0; i < node.getChildCount(); i++) {
                TxNode child = node.getChild(i);
                TrafficIncident inc = TrafficIncident.fromRecord(child);
                rec.segments.addElement(inc);
            }
            return rec;
        } catch (Exception e) {
            return null;
        }
    }
}
