/*
 * Sends parameters through a remote call and turns its result status into a numbered event for the
 * parent screen. Status 73 or 64 gives event 0 with the payload stored under SUCCESS_TOKEN. Status
 * 74 gives event 1 with nothing stored, and any other status gives event 2 with the text stored
 * under FAILURE_TOKEN.
 */
package unnamed;

public final class StatusForm extends NetworkModel {

    /**
     * Plain objects used as keys, so only these exact references match.
     */
    public static final Object SUCCESS_TOKEN = new Object();

    public static final Object FAILURE_TOKEN = new Object();

    private RemoteCall controller;

    public StatusForm(ScreenState parent) {
        super(parent);
        controller = new RemoteCall(this, AppInfo.getInstance());
    }

    public final void setParam(String key, String value) {
        controller.sendPair(key, value);
    }

    public final void update() {
        controller.releaseResources();
    }

    public final void onItem(TxNode response, int itemId) {
        if (controller.status == 73 || controller.status == 64) {
            put(SUCCESS_TOKEN, controller.payload);
            parent.onItemEvent(this, 0);
        } else if (controller.status == 74) {
            parent.onItemEvent(this, 1);
        } else {
            put(FAILURE_TOKEN, controller.text);
            parent.onItemEvent(this, 2);
        }
    }
}
