package unnamed;

/*
    Location - Represents a point of interest on the map.
    
    Encapsulates all metadata about a location: coordinates, name, address,
    notes, category/type, images, and user interaction state (visited/hidden).
    Supports serialization to TxNode for persistence and provides comparison
    methods for detecting duplicate or similar locations. Handles text
    normalization and matching for search functionality.
*/
public final class Location {
    public byte typeCode = 0;
    public byte flags = 0;
    public String name = "";
    public String address = "";
    public String city = "";
    public String region = "";
    public String nameAlt = "";
    public String extraA = "";
    public String extraB = "";
    public int latitudeE5;
    public int longitudeE5;
    public String notes = "";
    public boolean visited = false;
    public int radius;
    public byte[] imageData;
    public boolean hidden = false;
    /** A fixed location turns the search map mode off. */
    public boolean fixed;
    public Object placeId;

    /**
     * The layout is value 0 = tag 28, then lat, lon, type, flags, visited, radius, hidden.
     * Messages follow in the order nameAlt, name, address, city, notes, region, extraA, extraB.
     * deserialize reads this exact order. A null extraA, or a null or empty extraB, is written as
     * "".
     */
    public final TxNode serialize() {
        TxNode node = new TxNode();
        node.addValue(28L);
        node.addValue((long) this.latitudeE5);
        node.addValue((long) this.longitudeE5);
        node.addValue((long) this.typeCode);
        node.addValue((long) this.flags);

        node.addValue(this.visited ? 1L : 0L);
        node.addValue((long) this.radius);
        node.addValue(this.hidden ? 1L : 0L);
        node.addMessage(this.nameAlt);
        node.addMessage(this.name);
        node.addMessage(this.address);
        node.addMessage(this.city);
        node.addMessage(this.notes);
        node.addMessage(this.region);
        if (this.extraA != null) {
            node.addMessage(this.extraA);
        } else {
            node.addMessage("");
        }
        if (this.extraB != null && !this.extraB.equals("")) {
            node.addMessage(this.extraB);
        } else {
            node.addMessage("");
        }
        return node;
    }

    /**
     * Returns null unless value 0 is 28. Values 6 and 7 and messages 6 and 7 are optional, so a
     * shorter node loads with radius 0, hidden false and "" extras.
     */
    public static Location deserialize(TxNode node) {
        Location loc = null;
        if (node != null && node.getValue(0) == 28 ) {
            loc = new Location();
            loc.latitudeE5 = (int) node.getValue(1);
            loc.longitudeE5 = (int) node.getValue(2);
            loc.typeCode = (byte) node.getValue(3);
            loc.flags = (byte) node.getValue(4);
            // visited and hidden are true only for exactly 1.
            loc.visited = (int) node.getValue(5) == 1;
            if (node.getValueCount() > 6) {
                loc.radius = (int) node.getValue(6);
            }
            if (node.getValueCount() > 7) {
                loc.hidden = (int) node.getValue(7) == 1;
            }

            loc.nameAlt = node.getMessage(0);
            loc.name = node.getMessage(1);
            loc.address = node.getMessage(2);
            loc.city = node.getMessage(3);
            loc.notes = node.getMessage(4);
            loc.region = node.getMessage(5);

            if (node.getMessageCount() >= 7) {
                loc.extraA = node.getMessage(6);
            }
            if (node.getMessageCount() >= 8) {
                loc.extraB = node.getMessage(7);
            }
        }
        return loc;
    }

    /**
     * null equals null or "". Everything else is compared with String.equals.
     */
    private static boolean sameText(String a, String b) {
        if (a == null && b == null) return true;
        if (a == null && b.length() == 0) return true;
        if (b == null && a.length() == 0) return true;
        if (a.equals(b)) return true;
        return false;
    }

    /*
     * Compare with another Location object. Some fields are ignored.
     * 
     */
    public final boolean matches(Location l, boolean compareNotes) {
        boolean result = false;
        if (l == null) return result;
        result = sameText(this.name.toLowerCase().trim(), l.name.toLowerCase().trim());
        if (!result) return result; else result = false;
        result = sameText(this.address.toLowerCase().trim(), l.address.toLowerCase().trim());
        if (!result) return result; else result = false;
        result = sameText(this.city.toLowerCase().trim(), l.city.toLowerCase().trim());
        if (!result) return result; else result = false;
        result = sameText(this.region.toLowerCase().trim(), l.region.toLowerCase().trim());
        if (!result) return result; else result = false;
        if (compareNotes) {
            result = sameText(this.notes.toLowerCase().trim(), l.notes.toLowerCase().trim());
            if (!result) return result; else result = false;
        }

        result = sameText(this.extraB.toLowerCase().trim(), l.extraB.toLowerCase().trim());
        if (!result) return result; else result = false;

        // Accept small epsilon difference on latitude and longitude
        if (Math.abs(this.latitudeE5 - l.latitudeE5) <= 5 &&
                Math.abs(this.longitudeE5 - l.longitudeE5) <= 5) {
            result = true;
        }
        return result;
    }

    /*
     * Checks whether any of the text fields has a word starting with the search term
     */
    public final boolean containsText(String searchTerm) {
        boolean contains = false;
        if (wordStartMatch(this.nameAlt, searchTerm)) {
            return true;
        } else if (wordStartMatch(this.name, searchTerm)) {
            return true;
        } else if (wordStartMatch(this.address, searchTerm)) {
            return true;
        } else if (wordStartMatch(this.city, searchTerm)) {
            return true;
        } else  if (wordStartMatch(this.region, searchTerm)) {
            return true;
        }
        return contains;
    }

    /*
     * Looks for a match at the start of a word
     *
     */
    private static boolean wordStartMatch(String a, String b) {
        boolean match = false;
        if (a == null || a.length() == 0) return false;
        if (b == null || b.length() == 0) return false;
        String term = a.toUpperCase();
        while (term.length() > 0) {
            int i = term.indexOf(b);
            if (i < 0) {
                return match;
            } else {
                if (i == 0) return true;

                // Match preceded by a space or comma starts a word
                if (term.substring(i - 1, i).equals(" ") ||
                    term.substring(i - 1, i).equals(",")) return true;

                // No match, skip past the next space or comma
                i = term.indexOf(" ");
                int j = term.indexOf(",");
                if (i < 0 && j < 0) return false;
                i = (i < 0 ? j : ( (j < 0) ? i : Math.min(i, j) ) );
                // Guard against possible crash
                if (i >= term.length() - 1) return false;
                term = term.substring(i + 1);
            }
        }
        return match;
    }

}
