/*
 * Passes each draw argument, with itself, to an optional listener. Its reported priority is always
 * 0, whatever the priority field holds.
 */
package unnamed;

public final class Notifier implements Drawable {
    private ArrowListener target;
    public int priority = 10;
    public int delay = 15;
    public boolean enabled = false;

    public Notifier(ArrowListener t, int p, int d) {
        target = t;
        priority = p;
        delay = d;
    }

    public final int priority() {
        return 0;
    }

    public final void draw(Object event) {
        if (target != null) {
            target.onEvent(event, this);
        }
    }
}
