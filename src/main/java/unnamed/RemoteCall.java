/*
 * Session that sends a two-string request under code 123 and reads the reply. processRecord scans
 * the root's children for one with code 123 and stores its status. On status 64 it deserializes
 * that child's first child into payload, and on status 65 it keeps the child's first message in
 * text. reset clears both results along with the superclass state.
 */
package unnamed;

public final class RemoteCall extends ProtocolSession {
    public String text;
    public Location payload;

    public RemoteCall(NetworkModel connection, AppInfo session) {
        super(connection, session);
    }

    public final void reset() {
        super.reset();
        this.payload = null;
        this.text = null;
    }

    public final void sendPair(String a, String b) {
        send(123, new String[]{a, b});
    }

    public final int processRecord(TxNode rootNode, TxNode ctx) {
        TxNode record;
        try {
            // A null root returns 5 without changing the stored status.
            if (rootNode == null) {
                return 5;
            }
            if (rootNode.getChildCount() > 0) {
                for (int i = 0; i < rootNode.getChildCount(); i++) {
                    TxNode alertNode;
                    int msgCode =
                            (alertNode = rootNode.getChild(i)).getSecondValue();
                    int status = alertNode.getThirdValue();
                    if (msgCode == 123) {
                        super.status = status;
                        defaultCode = msgCode;
                        // Both result branches need at least three values and at least one child;
                        // any other status is only recorded.
                        if (alertNode.getValueCount() >= 3) {
                            if (status == 64
                                    && alertNode.getChildCount() > 0) {
                                record =
                                        alertNode.getChild(0);
                                this.payload =
                                        Location.deserialize(record);
                                return 64;
                            }
                            if (status == 65
                                    && alertNode.getChildCount() > 0) {
                                this.text = alertNode.getMessage(0);
                                return 65;
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Reached when no child had code 123, when the status was neither 64 nor 65, or after an
        // exception was printed; it returns whatever status the session last stored.
        return super.status;
    }
}
