/*
 * Holds a message's sequence, priority, retries, label and idle or busy state. draw passes the
 * object and this slot to dispatcher, and priority() returns 0 regardless of the field.
 */
package unnamed;

public final class MessageSlot implements Drawable
{
    public int sequence;
    public int priority;
    public ArrowListener dispatcher;
    public int retries;
    public String label;
    public static byte STATE_IDLE = 0;
    public static byte STATE_BUSY = 1;
    public byte state = MessageSlot.STATE_IDLE;
    
    public final void draw(Object o)
    {
        this.dispatcher.handle(o, this);
    }

    @Override
    public final int priority() {
        return 0;
    }
}
