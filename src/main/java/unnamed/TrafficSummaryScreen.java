package unnamed;

/**
 * The segments of the route with their traffic, one row each; choosing one opens its detail.
 */
public final class TrafficSummaryScreen extends AlertForm {
    private ModuleInfo[] segments;
    public int selectedRow;

    public TrafficSummaryScreen(ModuleInfo[] segments) {
        super(true);
        this.segments = segments;
        // select opens the focused segment (4); the right soft key avoids it
        this.actionKeyEnabled = false;
    }

    public final void init() {
        setTitle("Traffic Summary");
        clearItems();
        // A null segment array adds no rows and falls through to the placeholder line.
        for (int i = 0; this.segments != null && i < this.segments.length; i++) {
            ModuleInfo segment = this.segments[i];
            int incidents = segment.items == null ? 0 : segment.items.length;
            // The count text reads, for example, "No incidents", "1 incident" or "3 incidents".
            addItem(-1, -1, segment.name == null ? "" : segment.name, -1, 4,
                    incidents == 0 ? "No incidents" : incidents + (incidents == 1 ? " incident" : " incidents"));
        }
        if (getItemCount() == 0) {
            addLine("No traffic on the route.", 3);
        }
        // Both are reset to the first row, so an index from an earlier list is never kept.
        focus(0);
        this.selectedRow = 0;
    }

    public final void keyPressed(int keyCode) {
        super.keyPressed(keyCode);
        // A negative focus, when no row is focused, leaves the last selectedRow in place.
        if (focusedIndex() >= 0) {
            this.selectedRow = focusedIndex();
        }
    }
}
