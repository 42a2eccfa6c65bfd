/*
 * Handles session-level replies and publishes what it decodes, mostly in static fields shared by
 * every instance and by ProtocolSession. processRecord walks the response children and records the
 * status of the one whose operation matches the request. It stops early at a status-65 reply with
 * messages, a configuration reply (operation 414, status 64) or a 404 reply. parseConfig
 * dispatches configuration children on their first value into type, title, header, code, error
 * texts and several payload fields. The two send methods format their arguments as strings and
 * send them with no payload.
 */
package unnamed;

import java.util.Hashtable;

public final class SessionHandler extends ProtocolSession {
    /**
     * These are static, so reset on any instance clears header and title for all of them. type and
     * code are never reset.
     */
    public static TxNode header;
    public static int type = 0;
    public static String title = null;
    public static int code = -1;

    public SessionHandler(NetworkModel net, AppInfo env) {
        super(net, env);
    }

    public final void reset() {
        super.reset();
        header = null;
        title = null;
    }

    public final int processRecord(TxNode response, TxNode request) throws Exception {
        if (response == null) return 5;
        int requestOp = (int) request.getChild(0).getValue(0);
        if (response.getChildCount() > 0) {
            for (int i = 0; i < response.getChildCount(); i++) {
                TxNode child = response.getChild(i);
                int op = child.getSecondValue();
                int status = child.getThirdValue();
                if (requestOp == op) {
                    this.defaultCode = op;
                    this.status = status;
                    // Status 65 with at least one message ends the walk, so later children,
                    // including configuration ones, are not read.
                    if( status == 65 && child.getMessageCount() > 0 ) {
                        parseProfile(child);
                        break;
                    }
                }
                if (op == 414) {
                    if( status == 64) {
                        parseConfig(child);
                        break;
                    }
                } else if( op == 404 ) {
                    TxNode subChild = child.getChild(0);
                    // The first grandchild is kept as tokenPayload only when the first child's
                    // second value is 64. The walk ends either way.
                    if( subChild.getValue(1) == 64 && child.getChildCount() > 0 ) {
                        this.tokenPayload = subChild.getChild(0);
                    }
                    break;
                }
            }
        }
        return this.status;
    }

    private void parseProfile(TxNode node) {
          node.getMessage( 0 );
    }

    /**
     * A null or childless node leaves all state unchanged, and null children are skipped.
     */
    private void parseConfig(TxNode node) {
        if (node == null) return;
        if (node.getChildCount() <= 0) return;
        for (int i = 0; i < node.getChildCount(); ++i) {
            TxNode child = node.getChild(i);
            if (child == null) continue;
            int op = (int) child.getValue(0);
            if( op == 113 ) {
                TxNode configNode;
                if (!child.isEmpty() && (configNode = child.getChild(0)) != null) {
                    // Integer.parseInt throws NumberFormatException on a non-numeric first
                    // message, which leaves type unchanged and propagates out of processRecord.
                    type = Integer.parseInt(configNode.getMessage(0));
                    configNode.getMessage(2);
                    title = configNode.getMessage(3);
                    header = configNode;
                }
            } else if( op == 114 ) {
                code = (int) child.getValue(1);
            } else if (op == 0x73) {
                if (child.getChildCount() > 0) {
                    TxNode errorNode = child.getChild(0);
                    ProtocolSession.errorPayload = errorNode;
                    // A new table replaces any earlier one. Codes and texts are paired by
                    // position, value j with message j, for as many entries as the node has
                    // values.
                    ProtocolSession.errorTexts = new Hashtable();
                    if (errorNode != null) {
                        for (int j = 0; j < errorNode.getValueCount(); ++j) {
                            int errorCode = (int) errorNode.getValue(j);
                            String errorText = errorNode.getMessage(j);
                            ProtocolSession.errorTexts.put(new Integer(errorCode), errorText );
                        }
                    }
                }
            } else if (op == 161) {
                ProtocolSession.lastError = child.getMessage(0);
            } else if (op == 0xBE) {
                this.tokenText = child.getMessage(0);
                this.extraPayload = child;
            } else if (op == 211) {
                ProtocolSession.serverMessage = child.getMessage(0);
                if (child.getMessageCount() > 1) {
                    child.getMessage(1);
                }
                if (child.getMessageCount() > 2) {
                    child.getMessage(2);
                }
                if (child.getMessageCount() > 3) {
                    child.getMessage(3);
                }
            } else if (op == 0x3B) {
                this.dataPayload = child;
            }
        }
    }

    public final void sendEvent(long timestamp, int a, int b, String eventName ) {
        String[] args = new String[4];
        // The timestamp is written in decimal and the event name is sent as given.
        args[0] = new Long(timestamp).toString();
        args[1] = new StringBuffer().append("").append(a).toString();
        args[2] = new StringBuffer().append("").append(b).toString();
        args[3] = eventName;
        sendWithPayload(0x19E, args, null, null, 0);
    }

    public final void sendQuery(int a, int b) {
        String[] args = new String[2];
        args[0] = new StringBuffer().append("").append(a).toString();
        args[1] = new StringBuffer().append("").append(b).toString();
        sendWithPayload(0x194, args, null, null, 0);
    }
}
