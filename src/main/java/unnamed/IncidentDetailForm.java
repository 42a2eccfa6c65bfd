package unnamed;

/**
 * The detail form of one traffic incident.
 */
public final class IncidentDetailForm extends AlertForm {

    /**
     * Fills form with the incident's icon and category, then where it is and what happened.
     */
    public static void populate(AlertForm form, int iconId, String category, String location, String description) {
        // A null or empty location or description adds no row, so the form may hold only the
        // category line.
        form.addItem(iconId, iconId, category, -1, -1);
        if (location != null && location.length() > 0) {
            form.addInfo("Location:", location);
        }
        if (description != null && description.length() > 0) {
            form.addInfo("Description:", description);
        }
    }
}
