package unnamed;

/**
 * One traffic incident: its point, severity (1 severe, 2 minor) and texts.
 */
public final class TrafficIncident {
    public int id;
    public int latitude;
    public int longitude;
    public int severity;
    public String category;
    public String location;
    public String description;

    /**
     * Layout: values [id, latitude, longitude, severity], messages [category, location,
     * description]. Returns null for a null record.
     */
    public static TrafficIncident fromRecord(TxNode record) {
        if (record == null) {
            return null;
        }
        TrafficIncident incident = new TrafficIncident();
        incident.id = (int) record.getValue(0);
        incident.latitude = (int) record.getValue(1);
        incident.longitude = (int) record.getValue(2);
        incident.severity = (int) record.getValue(3);
        // Missing messages become "", so the three texts are never null.
        incident.category = text(record.getMessage(0));
        incident.location = text(record.getMessage(1));
        incident.description = text(record.getMessage(2));
        return incident;
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }

    /**
     * Returns the category text as read, which is "" when the record had none.
     */
    public final String getCategoryName() {
        return this.category;
    }
}
