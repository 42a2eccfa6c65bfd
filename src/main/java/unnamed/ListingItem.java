/*
 * A label with clip data and an item list; drawing passes the event and this item to the listener,
 * and does nothing when no listener is set.
 */
package unnamed;

import java.util.Vector;

public final class ListingItem extends SignShape implements Drawable {

    public String label;

    public Vector items;

    public boolean dirty = false;

    private ArrowListener listener;

    public ListingItem(String text, byte x, Vector clips, ArrowListener listener) {
        label = text;
        super.clips = clips;
        this.listener = listener;
    }

    public final void draw(Object event) {
        if (listener != null) listener.onEvent(event, this);
    }
}
