package unnamed;

/**
 * The turns of the route, one row each with the length of its step; the step being driven is
 * marked. Choosing a row plays its instruction.
 */
public final class RouteSummaryScreen extends AlertForm {
    public RouteStep[] segments;
    /** Spoken form of each step, when the session gave one. */
    public String[] instructions;
    public String title = "Route Summary - ";
    public int selectedRow;
    private int current;

    public RouteSummaryScreen(RouteStep[] segments, int current) {
        super(true);
        this.segments = segments;
        this.current = current;
        // select plays the focused turn (4)
        this.actionKeyEnabled = false;
    }

    public final void init() {
        // An '@' in the title is shown as a comma.
        setTitle(this.title.replace('@', ','));
        clearItems();
        for (int i = 0; this.segments != null && i < this.segments.length; i++) {
            RouteStep step = this.segments[i];
            // Falls back to the street name when no spoken form exists for this index; a null text
            // leaves only the row number.
            String text = this.instructions != null && i < this.instructions.length && this.instructions[i] != null
                    ? this.instructions[i] : step.name;
            ImageItem row = addItem(-1, -1, (i + 1) + ". " + (text == null ? "" : text), -1, 4,
                    DistanceFormatter.formatDistance(step.cost));
            if (i == this.current) {
                // Only the row of the step being driven is drawn green.
                row.textColor = 0x008000;
            }
        }
        selectCurrent();
    }

    public final void selectCurrent() {
        focus(this.current);
        this.selectedRow = this.current;
    }

    /**
     * Plays the focused step's instruction, as the TALK key does.
     */
    public final void playSelected() {
        if (this.listener != null) {
            this.listener.handleExtraCommand(this, -116);
        }
    }

    public final void keyPressed(int keyCode) {
        super.keyPressed(keyCode);
        // With nothing focused the index is negative, and selectedRow keeps the last row.
        if (focusedIndex() >= 0) {
            this.selectedRow = focusedIndex();
        }
    }
}
