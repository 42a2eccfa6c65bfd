/*
 * Turns a TxNode into a ProfileEntry. It returns null when the node is null or its first value is
 * not 168, and collects strings only for type 0.
 */
package unnamed;

import java.util.Vector;

public final class ProfileEntry {
    public Vector items;
    public byte type = 0;

    public static ProfileEntry parse(TxNode node) {
        ProfileEntry entry = null;
        if (node != null && node.getValue(0) == 168L) {
            entry = new ProfileEntry();
            entry.type = (byte) node.getValue(1);
            node.getValue(2);
            node.getValue(3);
            node.getMessage(0);
            if (entry.type == 0) {
                node.getValue(4);
                node.getMessage(1);
                long count = node.getValue(5);
                // A count that is not positive or that is too big for an int gives no items; item
                // i is message 2 + i.
                int total = count > 0L && count <= Integer.MAX_VALUE ? (int) count : 0;
                entry.items = new Vector();

                for (int i2 = 0; i2 < total; i2++) {
                    String localName = node.getMessage(2 + i2);
                    entry.items.addElement(localName);
                }
            }
        }

        return entry;
    }
}
