package unnamed;

/**
 * Scrolling host of the category tree: stacks its TreeWidget nodes, keeps the focused label in
 * view and reports a picked leaf to the screen's listener as -102.
 */
public final class ScrollPanel extends FocusContainer {
    public long pickedId = -1;
    public String pickedPath = "";
    private int contentHeight;

    public final void layoutItems() {
        int y = 0;
        for (int i = 0; i < getChildCount(); i++) {
            Widget child = getChild(i);
            // Children are stacked top to bottom in order; contentHeight is the sum of their
            // heights.
            child.posY = y;
            y += child.height;
        }
        this.contentHeight = y;
        // -1 only clamps the scroll, which may now lie past a shorter content.
        scrollBy(-1, 0);
        notifyChanged();
    }

    /**
     * Scrolls so that the band from y, height tall, is in view; y -1 only keeps the scroll in
     * range. Returns whether the view moved.
     */
    public final boolean scrollBy(int y, int height) {
        int old = this.scrollY;
        if (y >= 0) {
            if (y < this.scrollY) {
                this.scrollY = y;
            } else if (y + height > this.scrollY + this.height) {
                // Example: band at y 150, height 20, view height 100, scroll 0 gives scrollY 70,
                // putting the band at the bottom edge.
                this.scrollY = y + height - this.height;
            }
        }
        // Content shorter than the view gives max 0, pinning the scroll at the top.
        int max = Math.max(0, this.contentHeight - this.height);
        if (this.scrollY > max) {
            this.scrollY = max;
        }
        if (this.scrollY < 0) {
            this.scrollY = 0;
        }
        if (this.scrollY != old) {
            notifyChanged();
            return true;
        }
        return false;
    }

    public final void setScrollTarget(long itemId, String path) {
        this.pickedId = itemId;
        this.pickedPath = path;
        // The pick is stored before -102 goes out, so a listener reading it gets the new values.
        GameScreen screen = getRootSurface();
        if (screen != null && screen.listener != null) {
            screen.listener.handleExtraCommand(screen, -102);
        }
    }
}
