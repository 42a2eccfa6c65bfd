/*
 * Holds one device record and converts it to and from a TxNode. Strings go into the node's message
 * list, numbers into its value list, and the location into its first child. Both directions use
 * the same order: ident, brand, phoneNumber, model, os, region, comment for strings, then
 * typeCode, priority, active, status for values. A change to one side must be mirrored in the
 * other.
 */
package unnamed;

public final class DeviceInfo {
    
    public String ident;
    public String brand = "";
    public String phoneNumber = "";
    public String model;
    public Location address;
    public String os;
    public String region;
    public String comment;
    public int typeCode = -1;
    public int priority;
    public boolean active;
    public int status;
    
    public DeviceInfo() {
    }
    
    /**
     * Includes only address, brand and phone number, joined by '&'. E.g. with no address the
     * result starts "address:&brand:".
     */
    public final String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("address:");
        if(address != null) {
            sb.append(address.toString());
        }
        sb.append("&brand:" + brand + "&phoneNumber:" + phoneNumber);
        return sb.toString();
    }
    
    /**
     * Reads strings by position and stops at the first missing one. A short message leaves later
     * fields at their defaults: brand and phoneNumber stay empty strings, and the others stay
     * null.
     */
    public DeviceInfo(TxNode n) {
        int idx = 0;
        if(n.getMessageCount() > 0) {
            if(idx < n.getMessageCount()) {
                ident = n.getMessage(idx++);
            }
            if(idx < n.getMessageCount()) {
                brand = n.getMessage(idx++);
            }
            if(idx < n.getMessageCount()) {
                phoneNumber = n.getMessage(idx++);
            }
            if(idx < n.getMessageCount()) {
                model = n.getMessage(idx++);
            }
            if(idx < n.getMessageCount()) {
                os = n.getMessage(idx++);
            }
            if(idx < n.getMessageCount()) {
                region = n.getMessage(idx++);
            }
            if(idx < n.getMessageCount()) {
                comment = n.getMessage(idx);
            }
        }
        // Value 0 is the leading constant written by toMessage and is skipped. E.g. values [30, 2,
        // 5, 1, 0] give typeCode 2, priority 5, active true, status 0. Missing values leave
        // typeCode at -1.
        int vIdx = 1;
        if(vIdx < n.getValueCount()) {
            typeCode = (int)n.getValue(vIdx++);
        }
        if(vIdx < n.getValueCount()) {
            priority = (int)n.getValue(vIdx++);
        }
        if(vIdx < n.getValueCount()) {
            // Only exactly 1 reads as active. Any other number gives false.
            active = (1 == (int)n.getValue(vIdx++));
        }
        if(vIdx < n.getValueCount()) {
            status = (int)n.getValue(vIdx);
        }
        if(n.getChildCount() > 0) {
            address = Location.deserialize(n.getChild(0));
        }
    }
    
    public final TxNode toMessage() {
        TxNode n = new TxNode();
        // Written first so that the four fields sit at value indices 1 to 4, where the parsing
        // constructor looks for them.
        n.addValue(30L);
        n.addValue((long)typeCode);
        n.addValue((long)priority);
        n.addValue(active ? 1L : 0L);
        n.addValue((long)status);
        n.addMessage(ident);
        n.addMessage(brand);
        n.addMessage(phoneNumber);
        n.addMessage(model);
        n.addMessage(os);
        n.addMessage(region);
        n.addMessage(comment);
        // With no address no child is written, and parsing such a node leaves address null.
        if(address != null) {
            n.addChild((Object)address.serialize());
        }
        return n;
    }
}
