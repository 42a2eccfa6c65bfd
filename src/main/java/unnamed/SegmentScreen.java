package unnamed;

/**
 * One route segment's traffic: the road and each incident on it. While avoidable is set the right
 * soft key offers to route around it.
 */
public final class SegmentScreen extends AlertForm {
    public boolean avoidable;

    public final void setSegment(ModuleInfo segment) {
        setTitle("Segment Detail");
        clearItems();
        StringBuffer road = new StringBuffer(segment.name == null ? "" : segment.name);
        for (int i = 0; segment.aliases != null && i < segment.aliases.length; i++) {
            road.append(", ").append(segment.aliases[i]);
        }
        addInfo("Road:", road.toString());
        int count = segment.items == null ? 0 : segment.items.length;
        for (int i = 0; i < count; i++) {
            TrafficIncident incident = segment.items[i];
            // Null incidents are skipped but still counted, so the empty-list line shows only for
            // a null or empty array.
            if (incident != null) {
                addInfo(incident.getCategoryName(), incident.location + ". " + incident.description);
            }
        }
        if (count == 0) {
            addLine("No incidents reported.", 6);
        }
        // avoidable must be set before this call; otherwise the right soft key is removed.
        if (!this.avoidable) {
            setRightCommand(-1);
        }
    }
}
