package unnamed;

import java.util.Hashtable;

/**
 * Result table of a request model. The parent controller is told of its progress through
 * parent.onItemEvent(this, event).
 */
public class Alert extends Hashtable {
    public ScreenState parent;

    public Alert(ScreenState parent) {
        this.parent = parent;
    }

    /**
     * A null value removes the key, so a result that may be absent is stored as it is.
     */
    public synchronized Object put(Object key, Object value) {
        // Hashtable rejects a null value, so null is turned into a removal, which still returns
        // the old value.
        if (value == null) {
            return remove(key);
        }
        return super.put(key, value);
    }
}
