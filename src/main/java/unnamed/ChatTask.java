/*
 * Sends a chat message as request 110 through the inherited sendWithPayload and reads the reply
 * tree. processRecord takes the first child tagged 110, stores its tag and third value in the
 * inherited defaultCode and status, and returns status.
 */
package unnamed;

public final class ChatTask extends ProtocolSession {

    public ChatTask(NetworkModel networkModel, AppInfo session) {
        super(networkModel, session);
    }

    public final void reset() {
        super.reset();
    }

    public final void sendMessage(String message) {
        sendWithPayload(110, new String[]{message}, null, null, 0);
    }

    public final int processRecord(TxNode doc, TxNode respNode) {
        // A null reply returns 5 and leaves status alone. A reply with no child tagged 110 returns
        // status as it was.
        if (doc == null) {
            return 5;
        }
        if (doc.getChildCount() > 0) {
            for (int i = 0; i < doc.getChildCount(); i++) {
                TxNode node = doc.getChild(i);
                int tag = node.getSecondValue();
                int param = node.getThirdValue();
                if (tag == 110) {
                    defaultCode = tag;
                    status = param;
                    if (param != 64 && node.getMessageCount() > 0) {
                        node.getMessage(0);
                    }
                    break;
                }
            }
        }
        return status;
    }
}
