package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The traffic incidents found on the route: a count, the map picture when one came, and each
 * incident whose id is listed.
 */
public final class IncidentScreen extends AlertForm {

    public IncidentScreen(int count, byte[] data, TrafficIncident[] incidents, int[] ids) {
        setTitle("Traffic Alert");
        // Only exactly 1 reads "incident". Zero reads "0 incidents".
        addLine(count + (count == 1 ? " incident" : " incidents") + " on your route.", 3);
        if (data != null && data.length > 0) {
            try {
                Image map = Image.createImage(data, 0, data.length);
                // The row is 4 pixels taller than the picture.
                addImage(map, map.getHeight() + 4);
            } catch (Exception e) {
                // Data that is no picture is left out.
            }
        }
        for (int i = 0; incidents != null && i < incidents.length; i++) {
            // Null entries are skipped.
            if (incidents[i] != null && listed(incidents[i].id, ids)) {
                addInfo(incidents[i].getCategoryName(), incidents[i].location + ". " + incidents[i].description);
            }
        }
    }

    /**
     * A null id list shows every incident. An empty list shows none.
     */
    private static boolean listed(int id, int[] ids) {
        if (ids == null) {
            return true;
        }
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) {
                return true;
            }
        }
        return false;
    }
}
