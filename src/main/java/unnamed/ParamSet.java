/*
 * Builds a parameter set from a message node: two flags and two texts come from the node itself,
 * then key/value pairs from its first child. Any exception during parsing makes parse return null
 * instead of a partial set.
 */
package unnamed;

import java.util.Vector;

public final class ParamSet {

    private static int okIndex = 1;

    private static int labelIndex = 0;

    private static int valueIndex = 1;

    /**
     * Shares index 1 with okIndex, so status holds the same node value that ok compares with zero.
     */
    private static int countIndex = 1;

    public boolean ok;

    public String title;

    public String name;

    public int status;

    public Vector values = new Vector();

    public Vector keys = new Vector();

    public static ParamSet parse(TxNode node) {
        try {
            ParamSet item = new ParamSet();
            item.ok = node.getValue(okIndex) == 0;
            item.title = node.getMessage(labelIndex);
            item.name = node.getMessage(valueIndex);
            item.status = (int) node.getValue(ParamSet.countIndex);
            TxNode wrapper = node.getChild(0);
            if (wrapper != null) {
                for (int i = 0; i < wrapper.getMessageCount(); i++) {
                    String line = wrapper.getMessage(i);
                    // Splits at the first bar, so "speed|40" gives key "speed" and value "40",
                    // kept at the same position in keys and values. A line with no bar makes
                    // substring throw, and the whole parse returns null.
                    int pos = line.indexOf("|");
                    String name = line.substring(0, pos);
                    String value = line.substring(pos + "|".length());
                    item.keys.addElement(name);
                    item.values.addElement(value);
                }
            }
            return item;
        } catch (Exception e) {
        }
        return null;
    }
}
