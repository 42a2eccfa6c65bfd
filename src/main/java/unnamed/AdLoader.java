/*
 * Sends pointer presses through a protocol request unless they land inside a stored circle. When a
 * reply with session code 22 arrives with code 64, the reply's int and byte data go to UserStore.
 * Each later press loads an int triple, read as x, y and radius, and is dropped if it falls inside
 * that area.
 */
package unnamed;

public final class AdLoader extends NetworkModel {
    /**
     * One request object serves both directions: onItem reads its reply fields and
     * onPointerPressed sends through it.
     */
    private ProtocolRequest pointerState = new ProtocolRequest(this, AppInfo.getInstance());

    public AdLoader(ScreenState screen) {
        super(screen);
    }

    public final void onItem(TxNode node, int code) {
        // Replies with any other session code are ignored whatever the code argument is.
        if (((ProtocolSession) this.pointerState).defaultCode != 22) {
            return;
        } else if (code == 64) {
            if (this.pointerState.rawInts != null && this.pointerState.rawBytes != null) {
                UserStore.saveCitiesVersion(this.pointerState.rawInts);
                UserStore.saveCities(this.pointerState.rawBytes);
            }
        }
    }

    public final long showAlert(TxNode node, int code) {
        return -1L;
    }

    public final void onPointerPressed(int x, int y) {
        int[] stored = UserStore.loadCitiesVersion();

        // Only an exact triple of x, y and radius is used; with no triple every press is sent.
        if (stored != null && stored.length == 3) {
            int storedX = stored[0];
            int storedY = stored[1];
            int radius = stored[2];
            int distanceX = Math.abs(x - storedX);
            int distanceY = Math.abs(y - storedY);
            int squared = Geometry.distance(distanceX, distanceY);
            // A press inside the stored radius is dropped; otherwise the coordinates are sent.
            if (squared <= radius) {
                return;
            }
        }
        this.pointerState.sendDimensions(x, y);
        return;
    }
}
