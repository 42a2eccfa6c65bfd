/*
 * Packs byte data and extra fields into one TxNode and sends it under code 420. The node's first
 * value is an operation code (101, 201, 301, 401, 402 or 501). Each send method returns 0 once the
 * message is handed to sendWithPayload, or -1 without sending when required input is null or
 * empty. processRecord reads the reply's first child, stores its status only when its code is 420,
 * and on status 64 keeps that node's first child in response.
 */
package unnamed;

public final class RemoteSender extends ProtocolSession {
    public TxNode response;

    public RemoteSender(NetworkModel connection, AppInfo session) {
        super(connection, session);
    }

    public final void reset() {
        super.reset();
        response = null;
    }

    public final int sendFlag(byte[] data, String email, boolean enabled) {
        if (data != null && data.length != 0 && email != null) {
            TxNode msg;
            (msg = new TxNode()).addValue(101L);
            // The enabled flag travels as a second value, 1 or 0.
            msg.addValue(enabled ? 1L : 0L);
            msg.addMessage(email);
            msg.binary = data;
            sendWithPayload(420, null, new TxNode[]{msg}, null, 0);
            return 0;
        } else return -1;
    }

    public final int sendPayload(byte[] data, String email, Location location) {
        if (data != null && data.length != 0 && email != null && location != null) {
            // sendPayload, sendUpdate and sendDelete also return -1 when the location's name is
            // null or empty; sendQuery does not check the name.
            if (location.name != null && location.name.length() != 0) {
                TxNode msg;
                (msg = new TxNode()).addValue(301L);
                msg.addMessage(email);
                msg.binary = data;
                new TxNode();
                Object tmp = null;
                // The serialized location is attached as the message's only child.
                msg.addChild((Object) location.serialize());
                sendWithPayload(420, null, new TxNode[]{msg}, null, 0);
                return 0;
            } else return -1;
        } else return -1;
    }

    public final int sendUpdate(byte[] data, String email, Location location) {
        if (data != null && data.length != 0 && email != null && location != null) {
            if (location.name != null && location.name.length() != 0) {
                TxNode msg;
                (msg = new TxNode()).addValue(401L);
                msg.addMessage(email);
                msg.binary = data;
                new TxNode();
                Object tmp = null;
                msg.addChild((Object) location.serialize());
                sendWithPayload(420, null, new TxNode[]{msg}, null, 0);
                return 0;
            } else return -1;
        } else return -1;
    }

    public final int sendDelete(byte[] data, String email, Location location) {
        if (data != null && data.length != 0 && email != null && location != null) {
            if (location.name != null && location.name.length() != 0) {
                TxNode msg;
                (msg = new TxNode()).addValue(402L);
                msg.addMessage(email);
                msg.binary = data;
                new TxNode();
                Object tmp = null;
                msg.addChild((Object) location.serialize());
                sendWithPayload(420, null, new TxNode[]{msg}, null, 0);
                return 0;
            } else return -1;
        } else return -1;
    }

    /**
     * Carries the given text as the message instead of an email.
     */
    public final int sendText(byte[] data, String text) {
        if (data != null && data.length != 0 && text != null) {
            TxNode msg;
            (msg = new TxNode()).addValue(201L);
            msg.addMessage(text);
            msg.binary = data;
            sendWithPayload(420, null, new TxNode[]{msg}, null, 0);
            return 0;
        } else return -1;
    }

    public final int sendQuery(byte[] data, String email, Location location) {
        if (data != null && data.length != 0 && email != null && location != null) {
            TxNode msg;
            (msg = new TxNode()).addValue(501L);
            msg.addMessage(email);
            msg.binary = data;
            new TxNode();
            Object tmp = null;
            msg.addChild((Object) location.serialize());
            sendWithPayload(420, null, new TxNode[]{msg}, null, 0);
            return 0;
        } else return -1;
    }

    public final int processRecord(TxNode msg, TxNode ctx) {
        TxNode alertNode;
        // Reads only the first child of msg, so at least one child must be present.
        int msgCode = (int) (alertNode = msg.getChild(0)).getValue(1);
        int status = (int) alertNode.getValue(2);
        if (msgCode == 420) {
            super.status = status;
            if (status == 64 && alertNode.getChildCount() > 0) {
                this.response = alertNode.getChild(0);
            }
        }
        // The status is returned for any code, but it is stored on the session only for code 420.
        return status;
    }
}
