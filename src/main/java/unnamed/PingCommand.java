/*
 * Sends request code 209 with no arguments through the inherited send, and processRecord ignores
 * every reply by returning -1.
 */
package unnamed;

public final class PingCommand extends ProtocolSession {
    public PingCommand(NetworkModel e, AppInfo appInfo) {
        super(e, appInfo);
    }

    public final void reset() {
        super.reset();
    }

    public final void requestSync() throws Exception {
        send(209, null);
    }

    public final int processRecord(TxNode record, TxNode request) throws Exception {
        return -1;
    }
}
