package unnamed;

import java.util.Vector;

/**
 * Named string bundle. The value holds the entries one per line; getString returns entry i.
 */
public final class KeyValue {
    private String key;
    private String value;
    private String[] entries;

    public KeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    }

    /**
     * Returns null for an index outside the bundle.
     */
    public final String getString(int index) {
        // The value is split once, on the first call, and the entries are kept.
        if (entries == null) {
            Vector list = new Vector();
            int start = 0;
            // start may equal the length, so "a\n" gives {"a", ""} and "" gives {""}. A null value
            // gives no entries.
            while (value != null && start <= value.length()) {
                int end = value.indexOf('\n', start);
                if (end < 0) {
                    end = value.length();
                }
                list.addElement(value.substring(start, end));
                start = end + 1;
            }
            entries = new String[list.size()];
            list.copyInto(entries);
        }
        if (index < 0 || index >= entries.length) {
            return null;
        }
        return entries[index];
    }
}
