/*
 * Turns a record whose first value is 187 into a Vector holding each non-null child's binary
 * field, in child order. A null record, or one with any other first value, gives null.
 */
package unnamed;

import java.util.Vector;

public final class StringListReader {
    public Vector items;

    public static StringListReader fromRecord(TxNode record) {
        StringListReader reader = null;
        if (record != null && record.getValue(0) == 187L) {
            reader = new StringListReader();
            record.getValue(1);
            int count = record.getChildCount();
            reader.items = new Vector(count);
            for (int i = 0; i < count; i++) {
                TxNode node = record.getChild(i);
                if (node != null) {
                    reader.items.addElement(node.binary);
                }
            }
        }
        return reader;
    }
}
