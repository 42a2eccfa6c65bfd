package unnamed;

/**
 * A marker at a screen position: kinds 0, 1, 6 and 11 mark map points, 2 the user, and 3 and 4
 * the zoom out and zoom in hints. style is its size in pixels, 0 for the default.
 */
public final class Label implements Drawable {
    public int kind;
    public int style;
    public int[] position;
    private ArrowListener listener;

    public Label(ArrowListener listener, int kind) {
        this.listener = listener;
        this.kind = kind;
    }

    public final void draw(Object graphics) {
        // Nothing is drawn until a position is set; the listener does the drawing.
        if (listener != null && position != null) {
            listener.handle(graphics, this);
        }
    }

    /**
     * kind is also the draw priority.
     */
    public final int priority() {
        return kind;
    }
}
