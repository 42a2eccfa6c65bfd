package unnamed;

/**
 * Drives a login or start exchange through a ResponseParser worker and turns the outcome into
 * numbered events for the parent. start, startLogin and startAnonymous create the worker on first
 * use and send a request, reading credentials from values stored under the KEY_ objects. onItem
 * handles a reply: it saves payloads the worker and ProtocolSession carry, then picks the event
 * from the session code and the event argument, while showAlert handles connection errors. stop
 * sets a flag that makes later onItem calls do nothing.
 */
public final class SyncController extends NetworkModel {
	/**
	 * Fresh objects used as unique keys for the inherited get and put; each one matches only
	 * itself.
	 */
	public static final Object KEY_USERNAME = new Object();
	public static final Object KEY_LOGIN_RESULT = new Object();
	public static final Object KEY_RETRY_RESULT = new Object();
	public static final Object KEY_PASSWORD = new Object();
	public static final Object KEY_TOKEN = new Object();
	public static final Object KEY_ERROR = new Object();
	public static final Object KEY_HTTP_RESULT = new Object();

	private ResponseParser worker;
	/**
	 * Set by stop and cleared by each startLogin but not by start; while it is set, onItem ignores
	 * replies.
	 */
	private boolean stopped;
	/**
	 * While false, a reply whose worker resultCode is 0 yields event 8 instead of the success
	 * path.
	 */
	public boolean guestAllowed = false;

	public SyncController(ScreenState controller) {
		super(controller);
	}

	public final void start() {
		if(worker == null) {
			worker = new ResponseParser(this, AppInfo.getInstance());
		}
		worker.sendStart();
	}

	public final void startAnonymous() {
		startLogin("", false);
	}

	public final void startLogin(String primary, boolean secondary) {
		if(worker == null) {
			worker = new ResponseParser(this, AppInfo.getInstance());
		}

		// The three stored strings are read before each login; the last two are saved through
		// UserStore with flags false and true, and all three are sent along with primary.
		String user = (String)get(KEY_USERNAME);
		String host = (String)get(KEY_PASSWORD);
		String ref = (String)get(KEY_TOKEN);

		UserStore.setUserName(host, false);
		UserStore.setUserName(ref, true);

		AppInfo.primaryCode = user;
		AppInfo.secondaryCode = primary;

		stopped = false;

		// secondary selects sendRecord with a trailing 1 instead of sendItem; both receive the
		// same four strings.
		if(secondary) {
			worker.sendRecord(user, primary, host, ref, 1);
		} else {
			worker.sendItem(user, primary, host, ref);
		}
	}

	/**
	 * The worker releases its resources but is kept, so a later start or login reuses it.
	 */
	public final void stop() {
		if(worker != null) {
			worker.releaseResources();
		}
		stopped = true;
	}

	/**
	 * The stopped check comes first, so nothing is saved after stop. Alert modality is turned off
	 * and all payloads are stored before any event fires.
	 */
	public final void onItem(TxNode values, int event) {

		if(stopped) {
			return;
		}

		GameScreen root = (GameScreen)DisplayManager.current();
		root.setAlertModal(false);

		if(worker.extraPayload != null) {
			UserStore.saveSplashImage(worker.extraPayload);
		}
		if(worker.tokenPayload != null) {
			UserStore.saveAds(worker.tokenPayload);
		}
		if(ProtocolSession.errorPayload != null) {
			UserStore.saveFeatureControl(ProtocolSession.errorPayload);
		}
		if(ProtocolSession.errorTexts != null) {
			AppContext.errorTexts = ProtocolSession.errorTexts;
		}

		if(ProtocolSession.lastError != null) {
			UserStore.setAudioFormat(ProtocolSession.lastError);
		}

		// Session codes 112 and 4 take precedence over the event value. For 112 the pending text
		// is stored and event 10 fires when event is 64, 9 otherwise. For 4, event 64 stores the
		// subtitle and fires 11; anything else stores the title and fires 12.
		if(((ProtocolSession) worker).defaultCode == 112) {
			put(KEY_LOGIN_RESULT, worker.pendingText);
			if(event == 64)
            {
                parent.onItemEvent(this, 10);
                
            } else 
            {
            	parent.onItemEvent(this, 9);
            }
			return;
        } else if(((ProtocolSession) worker).defaultCode == 4) {
			if(event == 64)
            {
                put(KEY_RETRY_RESULT, worker.subtitle);
                parent.onItemEvent(this, 11);
                
            } else 
            {
            	put(KEY_LOGIN_RESULT, worker.title);
                parent.onItemEvent(this, 12);
            }
			return;
		}

		// Any event other than 64 or -1 is treated as failure: title and url are stored and event
		// 1 fires.
		if(event != 64
				&& event != -1) {
			put(KEY_LOGIN_RESULT, worker.title);
			put(KEY_ERROR, worker.url);
			parent.onItemEvent(this, 1);
			

		} else {
			// Nothing fires while the base model is working. Otherwise a data payload that parses
			// to a ParamSet fires 5 or 6 by its ok flag, and 7 if parsing returns null. With no
			// payload, resultCode 0 fires 8 unless guests are allowed; any other case loads the
			// settings records and fires 0. The worker is reset after each of these.
			if(!super.working) {
				if(worker.dataPayload != null) {
					ParamSet params = ParamSet.parse(worker.dataPayload);
					if(params != null) {
						put(KEY_HTTP_RESULT, params);
						if(params.ok) 
						{
							parent.onItemEvent(this, 5);
						}
						else 
						{
							parent.onItemEvent(this, 6);
						}
					} 
					else 
					{
						parent.onItemEvent(this, 7);
					}
				} 
				else if(worker.resultCode == 0 && !guestAllowed)
				{
                    parent.onItemEvent(this, 8);
					
                } else {
                    registerErrorCodes();
                    
					parent.onItemEvent(this, 0);
				}
				worker.reset();
			}
		}
	}

	private static void registerErrorCodes() {
		AppController.loadSettingsRecord(15, 10, 3, 12);
		AppController.loadSettingsRecord(14, 9, 2, -1);
		AppController.loadSettingsRecord(17, 4, -1, -1);
		AppController.loadSettingsRecord(16, 6, -1, -1);
		AppController.loadSettingsRecord(18, 1, 13, -1);
		AppController.loadSettingsRecord(12, 0, -1, -1);
	}

 	/**
 	 * Stores the error text for the event. For event 10 it reads a code from values' first child:
 	 * 4 fires 12 and any other code fires 2. Other events fire 1, and every path returns -1.
 	 */
 	public final long showAlert(TxNode values, int event) {
		String msg = NetworkModel.connectionErrorMessage(event);
		put(KEY_LOGIN_RESULT, msg);

		if(event == 10) {
			long code = values.getChild(0).getValue(0);
			if(code == 4L) {
				parent.onItemEvent(this, 12);
				return -1;
			} else {
				parent.onItemEvent(this, 2);
			}
		} else {
			parent.onItemEvent(this, 1);
		}
		return -1;
	}

 	public final void release() {
 		worker.sendRefresh();
 	}
 	
}
