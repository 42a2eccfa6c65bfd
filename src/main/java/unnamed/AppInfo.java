/*
 * Gathers application, device and user settings for requests and screens. Most getters read
 * UserStore, PrefFlags, UiHelper or application properties and put empty strings or defaults in
 * place of missing values. Static helpers build forms and dialogs, format locations, fill
 * placeholders, play tones, configure the server connection and find the nearest traffic incident
 * to a point. The single instance is created when the class loads, so AppContext's midlet must
 * already be usable by then.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class AppInfo
implements ScreenListener
{
	  /**
	   * Login values cached by getPrimaryCode and getSecondaryCode. An empty string counts as not
	   * loaded, so it is read again on the next call.
	   */
	  public static String primaryCode;
	  public static String secondaryCode;
	  public static String appVersion = "5.2.13";
	  public static String brand = "Northwind";
	  public static String platform = "none";
	  private static AppInfo instance = new AppInfo();
	  public static boolean secure = false;
	  public static boolean debugMode = false;

	  public final String getCarrier()
	  {
	    return "Bluebell";
	  }

	  public final String getPlatform()
	  {
	    return "J2ME";
	  }

	  public final String getAppVersion()
	  {
	    return appVersion;
	  }

	  public final String getBrand()
	  {
	    return brand;
	  }

	  public final String getDeviceId()
	  {
	    // A missing stored value becomes an empty string, so this getter and the similar
	    // null-checking ones below never return null.
	    String result = UserStore.getImageInventory();
	    if (result == null) {
	      result = "";
	    }
	    return result;
	  }

	  public final String getUserId()
	  {
	    String result = UserStore.getAudioInventory();
	    if (result == null) {
	      result = "";
	    }
	    return result;
	  }

	  public final int getMapWidth()
	  {
	    return UiHelper.renderer.screenWidth;
	  }

	  public final int getMapHeight()
	  {
	    return UiHelper.renderer.screenHeight;
	  }

	  public final String getRoamingCode()
	  {
	    // The first stored rule is the code; with no rules, "0" is returned.
	    Vector v = UserStore.getRules();
	    if ((v == null) || (v.size() == 0)) {
	      return "0";
	    }
	    return (String)v.elementAt(0);
	  }

	  public final int getTimeoutSetting()
	  {
	    return PrefFlags.values[3];
	  }

	  public final int getRetrySetting()
	  {
	    return PrefFlags.values[4];
	  }

	  public final int getZero()
	  {
	    return 0;
	  }

	  public final int getBufferSetting()
	  {
	    return PrefFlags.values[1];
	  }

	  public final String getSessionToken()
	  {
	    String result = UserStore.getCatTreeVersion();
	    if (result == null) {
	      result = "";
	    }
	    return result;
	  }
	  private AppInfo() {
	    // Runs while the class loads, because the static instance is built in its initializer. Any
	    // non-empty USE_FAKE_TRAFFIC_DATA property turns the flag on.
	    String s = AppContext.getInstance().midlet.getAppProperty("USE_FAKE_TRAFFIC_DATA");
	    if ((s != null) && (s.length() > 0))
	      this.fakeTraffic = 1; 
	  }
	  /**
	   * Field initializers run before the constructor body, so this 0 does not overwrite the 1 set
	   * above.
	   */
	  public int fakeTraffic = 0;

	  // Fills an int array indexed by the table's Integer keys and encodes it as a string.
	  public static String encodeIntTable(Hashtable table)
	  {
	    if ((table == null) || (table.size() == 0)) {
	      return "";
	    }
	    // The table's Integer keys act as indexes into an array as long as the table, and its
	    // values are cast to Integer. getInventory builds its keys as 0 to size minus 1, which
	    // fits this length.
	    int[] values = new int[table.size()];
	    Enumeration e = table.keys();
	    while (e.hasMoreElements())
	    {
	      Integer key = (Integer)e.nextElement();
	      values = IntArrays.setAt(values, (Integer)table.get(key), key.intValue());
	    }
	    return IntArrays.join(values);
	  }

	  // The keys held in the named store, encoded as above, so the server can tell what is there.
	  public static String getInventory(String storeName)
	  {
	    KeyedRecordStore store = new KeyedRecordStore(storeName, false);
	    Hashtable table = new Hashtable();
	    Enumeration keys = store.keys();
	    while (keys.hasMoreElements()) {
	      // Each key gets the next index in enumeration order, so n keys take indexes 0 to n-1.
	      // The store is closed before encoding.
	      table.put(new Integer(table.size()), keys.nextElement());
	    }
	    store.close();
	    return encodeIntTable(table);
	  }

	  public static String getMonthName(int month)
	  {
	    String[] months = { "JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC" };
	    // month is zero-based: 0 gives JAN and 11 gives DEC. Other values throw
	    // ArrayIndexOutOfBoundsException.
	    return months[month];
	  }

	  public static String pad2(int value)
	  {
	    // 7 gives "07"; 12 gives "12".
	    if (value < 10) {
	      return "0" + value;
	    }
	    return "" + value;
	  }

	  public static String describeLocation(Location loc)
	  {
	    return describeLocation(loc, false);
	  }

	  // Same text led by the place name.
	  public static String format(Location loc)
	  {
	    return describeLocation(loc, true);
	  }

	  /**
	   * The name is used only when formal and not already the start of the address line, word for
	   * word (an airport's code "OAK" is not the start of "OAKLAND INTERNATIONAL AIRPORT"). City and
	   * state are added only when both are present, for example "Main St@ Springfield, IL 62701".
	   */
	  private static String describeLocation(Location loc, boolean formal) {
	    String result = "";
	    if (loc == null) {
	      return "Current Location";
	    }
	    // Example: name "Home" with address "12 Oak Rd" gives "Home,12 Oak Rd", a comma with no
	    // space. Name "12 Oak" with the same address is dropped, because the address starts with
	    // it as whole words.
	    if ((formal) && 
	      (loc.name != null) && (loc.name.length() > 0) && ((loc.address == null) || (!(loc.address + " ").startsWith(loc.name + " "))))
      {
	      result = loc.name;
	    }
	    if ((loc.address != null) && (loc.address.length() > 0))
	      if (result.equals(""))
	        result = result + loc.address;
	      else
	        result = result + "," + loc.address;

	    // With neither name nor address, the city line stands alone without the "@ " separator.
	    // extraB follows the region after a space.
	    if ((loc.city != null) && (loc.city.length() > 0))
	      if ((loc.region != null) && (loc.region.length() > 0))
	        if (result.equals(""))
	          result = loc.city + ", " + loc.region + " " + loc.extraB;
	        else
	          result = result + "@ " + loc.city + ", " + loc.region + " " + loc.extraB;

	    // All-empty fields give the same text as a null location.
	    if (result.equals("")) {
	      result = "Current Location";
	    }
	    return result;
	  }
	  
	  public static AppInfo getInstance() {
		    return instance;
	  }

	  public final String getPrimaryCode()
	  {
	    // Example: with stored login info ["a", "b", "c"], the primary code is "a" and the
	    // secondary code is "b". A store with one entry leaves the secondary code empty.
	    if ((primaryCode == null) || (primaryCode.length() == 0))
	    {
	      Vector credentials = UserStore.loadLoginInfo();
	      if ((credentials != null) && (credentials.size() != 0))
	        primaryCode = (String)credentials.elementAt(0);
	      else
	        primaryCode = "";
	    }
	    return primaryCode;
	  }

	  public final String getSecondaryCode()
	  {
	    if ((secondaryCode == null) || (secondaryCode.length() == 0))
	    {
	      Vector credentials = UserStore.loadLoginInfo();
	      if ((credentials != null) && (credentials.size() > 1))
	        secondaryCode = (String)credentials.elementAt(1);
	      else
	        secondaryCode = "";
	    }
	    return secondaryCode;
	  }

	  public final String getTertiaryCode()
	  {
	    // Unlike the two getters above, this reads the store on every call and caches nothing.
	    Vector credentials = UserStore.loadLoginInfo();
	    if ((credentials == null) || (credentials.size() == 0))
	    {
	      return "";
	    }
	    return (String)credentials.elementAt(2);
	  }

	  public final String getAddressLine()
	  {
	    TxNode prefs = UserStore.loadPrefData();
	    if (prefs == null)
	      return "";
	    return prefs.getMessage(0);
	  }

	  public final String getCity()
	  {
	    return UserStore.getMenuVersion();
	  }

	  public final String getState()
	  {
	    return UserStore.configName;
	  }

	  // host has the form "name[:port[:backupPort]]"
	  public static void connect(String host) {
	    String baseHost = null;
	    int primaryPort = 44003;
	    int backupPort = 44002;

	    // Examples: "srv" keeps ports 44003 and 44002. "srv:9000" sets only the primary port, and
	    // "srv:9000:9001" sets both. "srv:" and "srv:9000:" leave the unset ports at their
	    // defaults. A non-numeric port throws NumberFormatException from parseInt.
	    int index = host.indexOf(":");
	    if (index >= 0)
	    {
	      baseHost = host.substring(0, index);
	      if (index < host.length() - 1)
	      {
	        String portPart = host.substring(index + 1);
	        index = portPart.indexOf(":");
	        if (index >= 0)
	        {
	          primaryPort = Integer.parseInt(portPart.substring(0, index));
	          if (index < portPart.length() - 1)
	            backupPort = Integer.parseInt(portPart.substring(index + 1));
	        }
	        else
	        {
	          primaryPort = Integer.parseInt(portPart);
	        }
	      }
	    }
	    else
	    {
	      baseHost = host;
	    }
	    // The parsed values go to NetworkManager together with AppContext.serverHost and the
	    // current debugMode and secure flags.
	    NetworkManager.configure(AppContext.serverHost, baseHost, primaryPort, backupPort, debugMode, secure);
	  }

	  public final String getLoginType()
	  {
	    String result = "AN";
	    return result;
	  }

	  /**
	   * Finds the incident closest to a point by searching the tiles under the four corners of a
	   * square one tile size wide, centred on the point, so incidents just across a tile edge are
	   * found too. A tile that is not loaded or has no segments is skipped. The closest incident
	   * is returned only when it lies within a zoom-scaled radius.
	   */
	  public static TrafficIncident findNearestPoint(long latitude, long longitude, int zoomLevel) { int tileSize = TimedBuffer.bufferSizes[zoomLevel];
	    long[] corners = { latitude - tileSize / 2, longitude - tileSize / 2, latitude - tileSize / 2, longitude + tileSize / 2, latitude + tileSize / 2, longitude + tileSize / 2, latitude + tileSize / 2, longitude - tileSize / 2 };
	    Vector keys = new Vector();
	    Hashtable keyTable = new Hashtable();
	    for (int i = 0; i < 4; i++)
	    {
	      long tileKey = MapTile.tileKeyOf(corners[(2 * i)], corners[(2 * i + 1)], zoomLevel, tileSize);
	      Long obj = new Long(tileKey);
	      // Corners in the same tile give the same key, so each tile is searched once. The table's
	      // values equal its keys, so contains works as a key check.
	      if (keyTable.contains(obj))
	        continue;
	      keyTable.put(obj, obj);
	      keys.addElement(obj);
	    }
	    long bestDistance = 9223372036854775807L;
	    TrafficIncident bestPoi = null;
	    for (int i = 0; i < keys.size(); i++)
	    {
	      long key = ((Long)keys.elementAt(i)).longValue();
		      SignalRecord tile;
	      if ((tile = ThreadGuard.getSignal(key, zoomLevel)) == null)
		      {
	        continue;
		      }
	      if (tile.segments == null)
	        continue;
	      for (int j = 0; j < tile.segments.size(); j++)
	      {
	        TrafficIncident poi = (TrafficIncident)tile.segments.elementAt(j);
	        // Squared distance avoids a square root, since it is only compared.
	        long distance = (poi.latitude - latitude) * (poi.latitude - latitude) + (poi.longitude - longitude) * (poi.longitude - longitude);
	        if (distance >= bestDistance)
	          continue;
	        bestDistance = distance;
	        bestPoi = poi;
	      }
	    }
	    long radiusPixels = 15L;
	    // The limit is (15 shifted left by zoomLevel) squared, halved: at zoom 2 that is 60 * 60 /
	    // 2 = 1800. If no incident was found, bestDistance stays at Long.MAX_VALUE and null is
	    // returned.
	    if (bestDistance < (radiusPixels << zoomLevel) * (radiusPixels << zoomLevel) / 2L)
	    {
	      return bestPoi;
	    }

	    return null; }

	  public static GameScreen createIncidentForm(TrafficIncident point)
	  {
	    int iconId = UiHelper.config.defaultAlertId;
	    // Severity 1 takes the severe icon and 2 the minor one; any other value keeps the default.
	    switch (point.severity)
	    {
	    case 1:
	      iconId = UiHelper.config.severeAlertId;
	      break;
	    case 2:
	      iconId = UiHelper.config.minorAlertId;
	    }
	    IncidentDetailForm list = new IncidentDetailForm();
	    list.setTitle("Incident Detail");
	    list.populate(list, iconId, point.getCategoryName(), point.location, point.description);
	    ((GameScreen)list).setLeftCommand(2);
	    return list;
	  }

	  public static GameScreen createForm(int iconId, String title, String text, int rightLabel, int leftLabel, ScreenListener listener, ProgressListener progressListener, int fontId)
	  {
	    GameScreen form = new GameScreen(false, true, 3);
	    form.setTitle(title);
	    form.setRightCommand(rightLabel);
	    form.setLeftCommand(leftLabel);
	    form.listener = listener;
	    form.keyHandler = progressListener;
	    form.selectedIndex = iconId;
	    FocusContainer canvas = form.bodyPanel;
		  ScrollingLabel label;
	    (label = new ScrollingLabel(text, fontId, canvas.width)).highlightColor = UiHelper.renderer.textColor;
	    label.alignment2 = 2;
	    label.posX = 0;
	    // A label shorter than the screen minus the bottom margin is lowered by two fifths of the
	    // spare height. For example, screen 320, margin 20 and label 100 give posY 2 * 200 / 5 =
	    // 80. Taller labels keep their default position.
	    if (label.height < ((Displayable)form).getHeight() - UiHelper.renderer.bottomMargin)
	      label.posY = (2 * (((Displayable)form).getHeight() - label.height - UiHelper.renderer.bottomMargin) / 5);
	    canvas.addChild(label);
	    return form;
	  }

	  public static void showSharedNotice(GameScreen owner)
	  {
	    if ((AppContext.sharesLoaded) && (!AppContext.noticeShown) && (AppContext.shareCount > 0))
	    {
	      // Set before the dialog opens, so the notice appears at most once while the flag stays
	      // set. The wording switches between singular and plural on shareCount.
	      AppContext.noticeShown = true;
	      int[] keys = { 56, 57 };
	      int[] commands = { 10001, 10002 };
	      if (AppContext.shareCount == 1) {
	        owner.showOptionsDialog(AppContext.shareCount + " address has been shared with you.", keys, commands, false);
	      }
	      else
	        owner.showOptionsDialog(AppContext.shareCount + " addresses have been shared with you.", keys, commands, false);
	    }
	  }

	  public static GameScreen createImageForm(int iconId, String title, Image image, int rightLabel, int leftLabel, ScreenListener listener, ProgressListener progressListener)
	  {
	    GameScreen form = new GameScreen(false, false, 3);
	    form.setTitle(title);
	    form.setRightCommand(rightLabel);
	    form.setLeftCommand(leftLabel);
	    form.listener = listener;
	    form.keyHandler = progressListener;
	    form.selectedIndex = iconId;
	    FocusContainer canvas = form.bodyPanel;
	    ScrollingLabel label = new ScrollingLabel(image);
	    canvas.addChild(label);
	    return form;
	  }

	  /**
	   * Called after the Drive To menu is built. No help texts come with this program, so no help
	   * item is added.
	   */
	  public static void addHelpItem(AlertForm form)
	  {
	  }

	  public static boolean showTip(int index, String message, GameScreen parent)
	  {
	    // PrefFlags.values[5] picks the mode. 1 shows the tip every time, 0 shows it for each
	    // index until it has been shown three times, and any other value never shows it. Index 5
	    // opens a TipScreen instead of the text. Returns whether a tip was shown.
	    if (PrefFlags.values[5] == 1) {
	      if (index == 5)
	        parent.setDialog(new TipScreen());
	      else
	        parent.showTitledDialog("Tip", message);
	      return true;
	    }if (PrefFlags.values[5] == 0)
	      if (UserStore.helpCounts[index] < 3)
	      {
	        if (index == 5)
	          parent.setDialog(new TipScreen());
	        else
	          parent.showTitledDialog("Tip", message);
	        // Counted only when shown, so in mode 0 the third showing is the last.
	        UserStore.helpCounts[index] += 1;
	        return true;
	      }
	    return false;
	  }

	  public final String getServerUrl()
	  {
	    return UserStore.airportCode;
	  }

	  public final String getServerPath()
	  {
	    return UserStore.brandName;
	  }

	  public final String getMapServerUrl()
	  {
	    return UserStore.roadColor;
	  }

	  public final String getTrafficServerUrl()
	  {
	    return UserStore.polygonColor;
	  }

	  public final String getSearchServerUrl()
	  {
	    return UserStore.otherColor;
	  }

	  public final String getUpdateServerUrl()
	  {
	    return UserStore.trafficVersion;
	  }

	  public final String getCarrierSettings()
	  {
	    return Config.getInstance().load();
	  }

	  public final int getFakeTrafficFlag()
	  {
	    return this.fakeTraffic;
	  }

	  public final String getLocale()
	  {
	    return "en_US";
	  }

	  public final String getLanguageName()
	  {
	    return platform;
	  }

	  public final String getLastLocation()
	  {
	    return UserStore.getStoredInfo();
	  }

	  public final String getBuildNumber()
	  {
	    String result = "";
	    // A missing property, or any exception while reading it, gives an empty string.
	    try { result = AppContext.getInstance().midlet.getAppProperty("BuildNumber"); } catch (Exception localException) {
	    }
	    if (result == null) {
	      result = "";
	    }
	    return result;
	  }

	  public static String getDeviceLocale()
	  {
	    String result = AppContext.getInstance().midlet.getAppProperty("Device-Locale");
	    // Without the Device-Locale property the default is en_US.
	    if (result == null)
	      result = "en_US";
	    return result;
	  }

	  public static String fillPlaceholders(String text, String[] placeholderValues)
	  {
	    if ((text == null) || (placeholderValues == null))
	      return null;
	    for (int i = 0; i < placeholderValues.length; i++)
	    {
	      String value = placeholderValues[i];
	      // Only the first occurrence of each ${i} is replaced. "Go ${0} for ${1}" with {"left",
	      // "2 mi"} gives "Go left for 2 mi"; a second ${0} would stay.
	      text = replaceFirst(text, "${" + i + "}", value);
	    }
	    return text;
	  }

	  private static String replaceFirst(String text, String placeholder, String value)
	  {
	    String newText = "";
	    int index = -1;
	    if ((index = text.indexOf(placeholder)) == -1)
	      return text;
	    if (index != 0)
	      newText = newText + text.substring(0, index);
	    newText = newText + value;
	    if (index + placeholder.length() < text.length())
	      newText = newText + text.substring(index + placeholder.length());
	    return newText;
	  }

	  public final String getUserName()
	  {
	    return UserStore.getUserName(false);
	  }

	  public final String getPassword()
	  {
	    return UserStore.getUserName(true);
	  }

	  public final void handleExtraCommand(GameScreen form, int command)
	  {
	    // Every extra command ends the MIDlet, whatever its value.
	    AppContext.getInstance().midlet.notifyDestroyed();
	  }

	  public final void playVibrate(int[] durations)
	  {
	    if (durations == null)
	      return;
	    // Each duration becomes the mediaId of its own MenuItem, in the same order. The whole
	    // sequence goes to the audio player in one call, and playback exceptions are ignored.
	    MenuItem[] tones = new MenuItem[durations.length];
	    for (int x = 0; x < durations.length; x++)
	    {
	      tones[x] = new MenuItem();
	      tones[x].mediaId = durations[x];
	    }
	    try
	    {
	      AppContext.audioPlayer.play(tones, getAudioType());
	    }
	    catch (Exception e) {
	    }
	  }

	  public final void playDefaultTone()
	  {
	    playTone(60, 400, 150);
	  }

	  public final void playTone(int value)
	  {
	    MenuItem[] tones = { new MenuItem() };
	    tones[0].mediaId = value;
	    try { AppContext.audioPlayer.play(tones, getAudioType()); } catch (Exception e) {  }

	  }

	  public final String getAudioType()
	  {
	    String result = UserStore.getAudioFormat();
	    // Only QCELP, AMR and MPEG audio are accepted; a missing or other stored format falls back
	    // to audio/amr.
	    if ((result == null) || (!isSupportedAudio(result)))
	    {
	      result = "audio/amr";
	    }
	    return result;
	  }

	  private static boolean isSupportedAudio(String type)
	  {
	    return (type.equals("audio/vnd.qcelp")) || (type.equals("audio/amr")) || (type.equals("audio/mpeg"));
	  }

	  private static void playTone(int frequency, int duration, int volume)
	  {
	    // a device with no tone line throws a runtime exception
	    try { Manager.playTone(frequency, duration, volume); } catch (Exception e) {
	    }
	  }

	  public static void deleteStore(String storeName, boolean fatal)
	  {
		    try
	    {
	      // A failed delete is printed and not rethrown, so the steps below still run.
	      RecordStore.deleteRecordStore(storeName);
	    } catch (Throwable t) { 
	    	t.printStackTrace();
	    }
	    // A fatal error also deletes the logininfo store. It then shows an error message on the
	    // current GameScreen, with the shared instance as listener. If no GameScreen is showing,
	    // it ends the MIDlet at once.
	    if (fatal)
	    {
		      try {
	        RecordStore.deleteRecordStore("logininfo");
	      } catch (Throwable t) { t.printStackTrace(); }
	      Displayable src = DisplayManager.current();
	      if ((src instanceof GameScreen))
		      {
	        ((GameScreen)src).listener = getInstance();
	        ((GameScreen)src).showMessage("RMS error, please relaunch Waypoint");
	        return;
	      }
	      AppContext.getInstance().midlet.notifyDestroyed();
	    }
	  }
	}
