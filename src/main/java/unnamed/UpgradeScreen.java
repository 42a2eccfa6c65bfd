/*
 * Shows an upgrade prompt and handles its commands and the results of a startup request.
 * createScreen builds the prompt (view 0) or an exit confirmation (view 1). handleExtraCommand
 * opens downloadUrl through the platform on 201, exits on 18, and otherwise reports 100 or 102 to
 * the parent. onItemEvent stores session fields through loadSettings, and isUpgradeAvailable
 * compares the cached server node with the MIDlet's version and build properties.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class UpgradeScreen extends ScreenState implements ProgressListener {
  public static String UPGRADE_LABEL = "Upgrade Now";
  public static String REMIND_LABEL = "Remind Me Later";
  /**
   * Filled from SessionHandler by loadSettings and used by command 201.
   */
  public static String downloadUrl = null;
  public static int buildId = -1;

  public StartupScreenController commandHandler = new StartupScreenController(this);
  private AlertForm alertForm;

  public UpgradeScreen(ScreenState parentScreen) {
    super(parentScreen);
  }

  /**
   * View 0 rebuilds and returns alertForm. Any view other than 0 or 1 returns the last form built,
   * or null if view 0 never ran.
   */
  public final Displayable createScreen(int viewType) {
    if (viewType == 0) {
      alertForm = new AlertForm(true, 0);
      alertForm.setLeftCommand(7);
      alertForm.setRightCommand(4);
      alertForm.listener = this;
      alertForm.addItem(UPGRADE_LABEL, 4, 201);
      // The remind option appears only when the stored force-upgrade value is above 1.
      if (UserStore.getForceUpgrade() > 1) {
        alertForm.addItem(REMIND_LABEL, 4, 202);
      }
      alertForm.setBody("New version of Sample Maps is available. Upgrade now?", 4);
    } else if (viewType == 1) {
      GameScreen exitAlert = AppInfo.createForm(2, "Confirm", "Exit Sample Maps now?", 18, 19, this, this, 3);
      return exitAlert;
    }
    return alertForm;
  }

  public final void onStart(int itemId) {
  }

  /**
   * Codes 50, 53 and 54 also store session data through loadSettings; 51 and 52 only set
   * pendingSync and report 50. For 53 and 54 the result ParamSet goes to a new NavigatorScreen
   * instead of the parent.
   */
  public final void onItemEvent(Alert alert, int reason) {
    ScreenState.hideLoading();
    switch (reason) {
      case 50:
        AppContext.pendingSync = true;
        loadSettings();
        parent.onChildEvent(this, 50);
        return;
      case 51:
        AppContext.pendingSync = true;
        parent.onChildEvent(this, 50);
        return;
      case 52:
        AppContext.pendingSync = true;
        parent.onChildEvent(this, 50);
        break;
      case 53:
      case 54:
        AppContext.pendingSync = true;
        loadSettings();
        ParamSet result = (ParamSet) alert.get(StartupScreenController.RESULT_KEY);
        NavigatorScreen navScreen = new NavigatorScreen(this);
        navScreen.onAccountReady(result);
    }
  }

  /**
   * A null title or header leaves the stored URL or node untouched, but the force-upgrade value is
   * written every time.
   */
  private static void loadSettings() {
    AppContext.sessionCode = SessionHandler.code;
    if (SessionHandler.header != null) {
      UserStore.saveUpgradeNode(SessionHandler.header);
    }
    downloadUrl = SessionHandler.title;
    buildId = SessionHandler.type;
    if (downloadUrl != null) {
      UserStore.setUpgradeUrl(downloadUrl);
    }
    UserStore.setForceUpgrade(buildId);
  }

  /**
   * Only action 1 from a NavigatorScreen is forwarded, as 50.
   */
  public final void onChildEvent(ScreenState childScreen, int action) {
    if ((childScreen instanceof NavigatorScreen)) {
      switch (action) {
        case 1:
          parent.onChildEvent(this, 50);
          break;
      }
    }
  }

  /**
   * Commands 201 and 202 end after the switch with clearStack and result 100. For 201 that happens
   * after trying the platform request and exit, even if either throws. Unknown ids return without
   * action.
   */
  public final void handleExtraCommand(GameScreen source, int commandId) {
    switch (commandId) {
      case 7:
        openScreen(1);
        return;
      case 18:
        AppContext.getInstance().exit();
        return;
      case 19:
        parent.onChildEvent(this, 100);
        return;
      case 33:
        clearStack();
        parent.onChildEvent(this, 100);
        return;
      case 55:
        parent.onChildEvent(this, 102);
        return;
      case 201:
        try {
          AppContext.getInstance().midlet.platformRequest(downloadUrl);
          AppContext.getInstance().exit();
          break;
        }
        catch (Throwable error) {
          break;
        }
      case 202:
        break;
      default:
        return;
    }
    clearStack();
    parent.onChildEvent(this, 100);
  }

  public final void handleMenuKey(int key) {
    if (key == 2) {
      commandHandler.requestInfo();
      return;
    }
    if (key == 3) {
      // Key 3 shows the prompt only if an upgrade is available; otherwise it reports 100 straight
      // away.
      if (isUpgradeAvailable()) {
        openScreen(0);
        return;
      }
      parent.onChildEvent(this, 100);
      return;
    }
    if (key == 4) {
      commandHandler.refreshView();
      return;
    }
  }

  // compares the cached server version and build number with the installed ones
  public static boolean isUpgradeAvailable() {
    TxNode cached = UserStore.loadUpgradeNode();
    if (cached == null) {
      return false;
    }
    try {
      String serverVersion = cached.getMessage(2);
      String appVersion = AppContext.getInstance().midlet.getAppProperty("MIDlet-Version");
      // A missing or blank MIDlet-Version counts as an upgrade, and so does a blank BuildNumber
      // below. Any exception ends in false.
      if ((appVersion == null) || (appVersion.trim().length() == 0)) {
        return true;
      }
      String serverTrim = serverVersion.trim();
      String appTrim = appVersion.trim();
      // Parts are compared numerically from the left over the shorter length, e.g. server 1.10
      // against app 1.9 gives true at the second part. If all shared parts match, as with 1.2
      // against 1.2.1, the check moves on to the build number.
      if (!appTrim.equals(serverTrim)) {
        Vector serverParts = splitVersion(serverTrim);
        Vector appParts = splitVersion(appTrim);
        int sz = Math.min(appParts.size(), serverParts.size());
        int k = 0;
        while (k < sz) {
          // A part with no digits becomes an empty string, which parseInt rejects, ending in false
          // through the catch.
          int svrPart = Integer.parseInt((String) serverParts.elementAt(k));
          int appPart = Integer.parseInt((String) appParts.elementAt(k));
          if (svrPart > appPart) {
            return true;
          } else if (svrPart < appPart) {
            return false;
          } else {
            k++;
          }
        }
      }
      // Build numbers are compared only when the node holds at least six messages.
      if (cached.getMessageCount() < 6) {
        return false;
      }
      String serverBuild = cached.getMessage(5);
      String appBuild = AppContext.getInstance().midlet.getAppProperty("BuildNumber");
      if ((appBuild == null) || (appBuild.trim().length() == 0)) {
        return true;
      }
      String svrBd = serverBuild.trim();
      String appBd = appBuild.trim();
      if (appBd.equals(svrBd)) {
        return false;
      }
      // E.g. app build 41 and server build 42 give true.
      int ai = Integer.parseInt(appBd);
      int si = Integer.parseInt(svrBd);
      return si > ai;
    }
    catch(Throwable err) {
      return false;
    }
  }

  // splits a dotted version into its parts, keeping only the digits of each part
  private static Vector splitVersion(String version) {
    Vector parts = new Vector();
    int dots = countDots(version);
    for (int idx = 0; idx < dots; idx++) {
      int pos = version.indexOf(".");
      String part = version.substring(0, pos);
      StringBuffer digits = new StringBuffer();
      int plen;
      char[] chars = new char[plen = part.length()];
      part.getChars(0, plen, chars, 0);
      for (int j = 0; j < plen; j++) {
        char c;
        if (Character.isDigit(c = chars[j])) {
          digits.append(c);
        }
      }
      parts.addElement(digits.toString());
      version = version.substring(pos + 1, version.length());
    }
    StringBuffer lastDigits = new StringBuffer();
    int vlen;
    char[] vchars = new char[vlen = version.length()];
    version.getChars(0, vlen, vchars, 0);
    for (int j = 0; j < vlen; j++) {
      char c;
      if (Character.isDigit(c = vchars[j])) {
        lastDigits.append(c);
      }
    }
    parts.addElement(lastDigits.toString());
    return parts;
  }

  /**
   * splitVersion uses this count to know how many splits at '.' it can make before the last part.
   */
  private static int countDots(String v) {
    StringBuffer dots = new StringBuffer();
    int vlen;
    char[] chars = new char[vlen = v.length()];
    v.getChars(0, vlen, chars, 0);
    for (int j = 0; j < vlen; j++) {
      char d;
      if ((d = chars[j]) == '.') {
        dots.append(d);
      }
    }
    return dots.toString().length();
  }

  public final void onUpdate(int keyCode) {
  }

  public final void onDone(int keyCode) {
  }
}
