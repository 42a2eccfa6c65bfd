/*
 * Sends messages through a ResponseParser and relays item results: field 64 reports event 1 and
 * resets the parser, and any other field stores the parser's title under SYNC_LOCK, then reports
 * event 2.
 */
package unnamed;

public final class AlertHandler extends NetworkModel {
  public ResponseParser messageBox = null;

  public AlertHandler(ScreenState parentScreen) {
    super(parentScreen);
    messageBox = new ResponseParser(this, AppInfo.getInstance());
  }

  public final void showMessage(String message) {
    messageBox.sendNavigate(message);
  }

  public final void onItem(TxNode response, int fieldId) {
    if (fieldId == 64) {
      parent.onItemEvent(this, 1);
      messageBox.reset();
      return;
    }
    String str = messageBox.title;
    put(SYNC_LOCK, str);
    parent.onItemEvent(this, 2);
  }
  
  public static final Object SYNC_LOCK = new Object();
}
