/*
 * Applies a server response held in a ProtocolSession to local storage and app state, then
 * optionally starts a sync. processRequest walks the session's fields in a fixed order and hands
 * each complete pair of text and payload to UserStore, AppContext, Config or Dispatcher. It nulls
 * most payloads it consumes, so reprocessing the same session skips them. Image records go to the
 * static "image" store, which is opened once when the class loads, and audio records go to
 * KeyedRecordStore.defaultStore. Pending prompts are then queued on this alert and checked, and a
 * failed check is reported to the parent.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class NetworkModel extends Alert {
	public PingCommand downloader;
	public boolean working;
	/**
	 * Stays null if opening fails in the static initializer, because the exception is swallowed.
	 */
	public static KeyedRecordStore store;
	public static Integer DEFAULT_SIZE = new Integer (100);
	
	public NetworkModel(ScreenState msid) {
		super(msid);
		working = false;
	}
	
	static {
		try {
			store = new KeyedRecordStore("image",true); 
			store.open();
			UiHelper.mainScreen = store;
		} catch(Exception e) {}
	}
	
	public void onProgress(int len) {}
	
	/**
	 * Writes each Integer key and byte[] value, clearing the store first if asked, then closes it.
	 * The first failure is printed and ends the writes, so the close is skipped too.
	 */
	private static void storeData(Hashtable dataList, KeyedRecordStore store, boolean toDeleteAll) {
		try {
			if (toDeleteAll) store.clear();
			Enumeration myEnum = dataList.keys();
			while (myEnum.hasMoreElements()) {
				Integer key = (Integer) myEnum.nextElement();
				byte[] data = (byte[]) dataList.get(key);
				store.write(key,data);
			}
			store.close();
		} catch (Exception ex) {
			System.out.println("NetworkModel::storeData - exc: "+ex);
		}
	}
	
	// returns false on failure
	public final boolean processRequest(ProtocolSession ps) {
		// working ends up true only when the session is connected and a sync was requested.
		working = false;
		try {
			
			if (ps.statusText != null && ps.statusPayload != null) {
				AppContext.promptNodes.setVersion(ps.statusText);
				AppContext.promptNodes.saveRules(ps.statusPayload);
				ps.statusPayload = null;
			}
			if (ps.actionLabel != null && ps.actionPayload != null){ 
				UserStore.setOtherColors(ps.actionLabel,ps.actionPayload);
				ps.actionPayload = null;
			}
			if (ps.hintText != null && ps.hintPayload != null) {
				UserStore.setAirportNode(ps.hintPayload);
				ps.hintPayload = null;
			}
			if (ps.noticeText != null && ps.noticePayload != null) {
				UserStore.setBrandNode(ps.noticePayload);
				ps.noticePayload = null;
			}
			if (ps.secondaryPayload != null) { // store preference node
				TxNode systemNode = new TxNode();
				System.out.println(" ..preferenceNode = "+ps.secondaryPayload);
				for (int i = 0; i < ps.secondaryPayload.getValueCount(); i++)
					systemNode.addValue(ps.secondaryPayload.getValue(i));
				
				for (int i = 0; i < ps.secondaryPayload.getMessageCount(); i++)
					systemNode.addMessage(ps.secondaryPayload.getMessage(i));
				
				// Children whose first value equals 8 are left out of the copied preference node.
				for (int i = 0; i < ps.secondaryPayload.getChildCount(); i++)
					if (ps.secondaryPayload.getChild(i).getValue(0) != 8L)
						systemNode.addChild(ps.secondaryPayload.getChild(i));
				if (ps.secondaryPayload.binary != null) {
					systemNode.binary = ps.secondaryPayload.binary;
				}
				UserStore.resetPrefData(systemNode);
				ps.secondaryPayload = null;
			}
			
			// All five section fields must be present and sectionIds must be non-empty; nothing is
			// nulled afterwards.
			if (ps.sectionName != null && ps.sectionIds != null 
					&& ps.sectionIds.length > 0 && ps.sectionNames != null
					&& ps.sectionPayload != null && ps.sectionItems != null)
			{
				UserStore.applyRequest(ps);
			}
			
			if (ps.headerText != null && ps.headerPayload != null) {
				UserStore.setRoadColors(ps.headerText, ps.headerPayload);
				ps.headerPayload = null;
			}
			
			if (ps.footerText != null && ps.footerPayload != null) {
				UserStore.setPolygonColors(ps.footerText, ps.footerPayload);
				ps.footerPayload = null;
			}
			
			if (ps.imageData != null && ps.imageData.length > 0) {
				UserStore.saveEntitlement(ps.imageData);
				ps.imageData = null;
			}
			
			if (ps.serverText != null && ps.serverPayload != null) { 
				UserStore.setTrafficVersionAndRules(ps.serverText,ps.serverPayload);
				ps.serverPayload = null;
				ps.serverText = null;
			}
			
			// These clears must come before the writes below, which null binaryParams and
			// intParams. Each store is wiped only when matching data arrives.
			if (ps.flagEnabled && ps.intParams != null && ps.intParams.size() > 0) {
				KeyedRecordStore.defaultStore.clear();
			}
			
			if (ps.trialFlag && ps.binaryParams != null && ps.binaryParams.size() > 0) {
				store.clear();
			}
			
			// Image data replaces the store's whole content (toDeleteAll), then the inventory is
			// rebuilt from the store's name.
			if (ps.binaryParams != null && ps.binaryParams.size() > 0) { // store uiImages
				storeData(ps.binaryParams, store, true);
				ps.binaryParams = null;
					String imageInventory = "";
					UserStore.setImageInventory(imageInventory = AppInfo.getInventory(store.getName()));
			}
			
			// Audio records merge into defaultStore without clearing, so old keys survive unless
			// flagEnabled cleared it above.
			if (ps.intParams != null && ps.intParams.size() > 0) {
				storeData(ps.intParams, KeyedRecordStore.defaultStore, false);
				ps.intParams = null;
					String audioInventory = "";
					UserStore.setAudioInventory(audioInventory = AppInfo.getInventory(KeyedRecordStore.defaultStore.getName()));
			}
			
			// The six entries go in this fixed order; when the session has no codeList, the
			// built-in table is used.
			if (ps.versionString != null && ps.profileValues != null && ps.extraInts != null && ps.sessionKey != null && ps.keyTable != null) {
				Vector settings = new Vector();
				int[] codeList;
				if (ps.codeList != null) codeList = ps.codeList;
				else codeList = new int[] {
						1, 12, 4, -4, 100,
						120, 
						150, 2, 1, 4,
						3, 2
				};
				settings.addElement(ps.versionString); 
				settings.addElement(ps.profileValues); 
				settings.addElement(ps.extraInts); 
				settings.addElement(ps.sessionKey);
				settings.addElement(ps.keyTable);
				settings.addElement(codeList);
				UserStore.saveRulesList(settings);
				ps.codeList = null;
			}
			
			if (ps.messageTitle != null && ps.primaryPayload != null) {
				UserStore.setCatTreeVersion(ps.messageTitle);
				UserStore.saveCategoryTree(ps.primaryPayload);
				ps.primaryPayload = null;
			}
			
			if (ps.secondaryTitle != null && ps.tertiaryPayload != null) {
				UserStore.setMenuVersion(ps.secondaryTitle); 
				UserStore.saveMenuData(ps.tertiaryPayload); 
			}
			
			// Config reloads from promptText only when it isn't already flagged as needing a
			// reload.
			if (ps.promptText != null && ps.promptText.length() > 0 && !Config.getInstance().needsReload) {
				Config.getInstance().load(ps.promptText);
				Config.getInstance().apply();
			}
			
			if (ps.titleText != null && ps.bodyText != null) {
				UserStore.savePdeServer(ps.titleText, ps.bodyText);
			}
			
			if (ps.accountSecret != null && ps.accountName != null) {
				UserStore.saveLoginInfo(AppInfo.primaryCode, ps.accountSecret, ps.accountName);
			}
			
			// Each of the three entry blocks stores maxSequence only if it is newer, then resets
			// it to -1, so only the first block present can use it. Example: maxSequence 500 over
			// a stored 400 stores 500, and the later blocks then see -1.
			if (ps.entryList != null) { 
				if (ProtocolSession.maxSequence != -1L  
						&& ProtocolSession.maxSequence 
						> UserStore.getLastTime(false)) {	
					UserStore.setLastTime(ProtocolSession.maxSequence, false);
				}
				ProtocolSession.maxSequence = -1L;
				Dispatcher.saveGroups(ps.entryList); 
				ps.entryList = null;
			}
			
			if (ps.entryRecords != null) { 
				if (ProtocolSession.maxSequence != -1L 
						&& ProtocolSession.maxSequence 
						> UserStore.getLastTime(false)) {	
					UserStore.setLastTime(ProtocolSession.maxSequence, false);
				}
				ProtocolSession.maxSequence = -1L;
				AppContext.countShares(ps.entryRecords);
				Dispatcher.normalizeGroups(ps.entryRecords); 
				ps.entryRecords = null;
			}
			
			if (ps.recordList != null) { 
				if (ProtocolSession.maxSequence != -1L 
						&& ProtocolSession.maxSequence 
						> UserStore.getLastTime(false)) {	
					UserStore.setLastTime(ProtocolSession.maxSequence, false);
				}
				ProtocolSession.maxSequence = -1L;
				Dispatcher.normalizeMarks(ps.recordList); 
				ps.recordList = null;
			}
			
			if (ps.extraPayload != null) { 
				UserStore.saveSplashImage(ps.extraPayload);
				ps.extraPayload = null;
			}
			
			if (ps.messages != null) {
				AppContext.pendingMessages = ps.messages;
				ps.messages = null;
			}
			if (ps.tokenPayload != null) { // save user session data
				UserStore.saveAds(ps.tokenPayload);
				PlaceRecord user = PlaceRecord.fromPacket(ps.tokenPayload);
				AppContext.lastTokenTime = System.currentTimeMillis();
				AppInfo.platform = user.name;
				ps.tokenPayload = null;
			}
			if (ps.connected) {
				// The PingCommand is created once and reused by later calls.
				if (downloader ==  null)
					downloader 
						= new PingCommand(this, AppInfo.getInstance());
				downloader.requestSync();
				working = true;
			} else {
				working = false;
			}
		} catch(RuntimeException re) {
			ScreenState.showMessage("Storage Full. Please clean up and try again."); 
		} catch(Exception ex){
			ScreenState.showMessage("RoadCompass not available now. Please try again later."); 
		}
		// The result is false only when queued prompts fail checkResults; a caught exception alone
		// leaves it true.
		boolean ok = true;
		if (ps.pendingPrompts != null && ps.pendingPrompts.size() > 0){
			put(DEFAULT_SIZE, ps.pendingPrompts);
			ok = ScreenState.checkResults(this);
		}
	    if(!ok)
	    {
	      parent.onItemEvent(this, 0xFFFFFFF8);
	    }
		return ok;
	}
	
	/**
	 * Example: ix 3 gives "Can't connect to Server [3]. Please try again later."
	 */
	public static String connectionErrorMessage(int ix) {
		
		return "Can't connect to Server ["+ix+"]. Please try again later.";
	}
	
	public void onItem(TxNode node, int code)  {
	}
	
	/**
	 * Shows the message for ix as an overlay with two buttons; any failure is swallowed and the
	 * result is always 0.
	 */
	public long showAlert(TxNode node, int ix) {
		try {
			int[] tt_colors = {-106, -107};
			int[] tt_buttons = {63, 49}; 
			ScreenState.showOverlay(connectionErrorMessage(ix),
					tt_buttons,tt_colors,true); 
		} catch (Exception e) {	} 
		return 0; 
	}
}
