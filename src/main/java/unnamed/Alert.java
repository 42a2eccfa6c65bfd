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
}
