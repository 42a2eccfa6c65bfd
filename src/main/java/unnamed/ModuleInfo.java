/*
 * Builds a ModuleInfo from a TxNode only when its first value is 55, and otherwise returns null.
 * Values 1–8 fill the numeric fields in order, message 0 becomes name, any further messages become
 * aliases, and each child is converted through TrafficIncident.fromRecord.
 */
package unnamed;

public final class ModuleInfo {
    public int kind;
    public int version;
    public int flags;
    public int size;
    public int offset;
    public int count;
    public int reserved;
    public long timestamp;
    public String name;
    public String[] aliases;
    public TrafficIncident[] items;

    public static ModuleInfo parse(TxNode record) {
        ModuleInfo mdi = null;
        if (record != null && (int) record.getValue(0) == 55) {
            mdi = new ModuleInfo();
            mdi.kind = (int) record.getValue(1);
            mdi.version = (int) record.getValue(2);
            mdi.flags = (int) record.getValue(3);
            mdi.size = (int) record.getValue(4);
            mdi.offset = (int) record.getValue(5);
            mdi.count = (int) record.getValue(6);
            mdi.reserved = (int) record.getValue(7);
            mdi.timestamp = record.getValue(8);
            mdi.name = record.getMessage(0);
            int am;
            // aliases stays null when the record has at most one message; 3 messages give 2
            // aliases.
            if ((am = record.getMessageCount() - 1) > 0) {
                mdi.aliases = new String[am];
                for (int x = 0; x < am; x++) {
                    mdi.aliases[x] = record.getMessage(x + 1);
                }
            }
            mdi.items = new TrafficIncident[record.getChildCount()];
            for (int c = 0; c < mdi.items.length; c++) {
                mdi.items[c] = TrafficIncident.fromRecord(record.getChild(c));
            }
        }
        return mdi;
    }
}
