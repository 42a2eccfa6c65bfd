/*
 * Drives the startup exchange through a SessionHandler view. requestInfo and refreshView send the
 * requests. onItem reads the reply state and reports to the parent ScreenState by event codes. A
 * reply with defaultCode 414 has each optional piece saved through UserStore or AppContext, then
 * yields a parsed ParamSet under RESULT_KEY or just a code, and the view is reset. A 404 reply
 * with a token payload is saved and counted, which refreshView uses to throttle. showAlert stores
 * a fixed error text under ERROR_KEY and reports code 52.
 */
package unnamed;

import java.util.Vector;

// sends global info requests at startup, dispatches result or error.
public final class StartupScreenController extends NetworkModel {
    
    public SessionHandler view;
    /**
     * Distinct Object instances used as keys with put for the parsed result and the error text.
     */
    public static final Object RESULT_KEY = new Object();
    public static final Object ERROR_KEY = new Object();

    public StartupScreenController(ScreenState parent) {
        super(parent);
        view = new SessionHandler(this, AppInfo.getInstance());
    }
    
    public final void onItem(TxNode item, int event) {
        // view is cast to ProtocolSession here and below, so at run time it must be one.
        if(((ProtocolSession)view).defaultCode == 414) {
            if(ProtocolSession.errorPayload != null) {
                UserStore.saveFeatureControl(ProtocolSession.errorPayload);
            }
            if(ProtocolSession.errorTexts != null) {
                AppContext.errorTexts = ProtocolSession.errorTexts;
            }
            if(ProtocolSession.lastError != null) {
                UserStore.setAudioFormat(ProtocolSession.lastError);
            }
            if(((ProtocolSession)view).tokenText != null) {
                UserStore.setSplashVersion(((ProtocolSession)view).tokenText);
            }
            if(view.extraPayload != null) {
                UserStore.saveSplashImage(view.extraPayload);
            }
            if(ProtocolSession.serverMessage != null) {
                UserStore.setAttributions(ProtocolSession.serverMessage);
            }
            // Event 64 with data parses it into a ParamSet, stores it, and reports 54 if it is ok
            // or 53 if not. If parsing returns null, nothing is reported. Event 64 without data
            // reports 50, and any other event reports 51.
            if(event == 64) {
                if(view.dataPayload != null) {
                    ParamSet ps = ParamSet.parse(view.dataPayload);
                    if(ps != null) {
                        if(ps.ok) {
                            put(RESULT_KEY, ps);
                            parent.onItemEvent(this, 54);
                        } else {
                            put(RESULT_KEY, ps);
                            parent.onItemEvent(this, 53);
                        }
                    }
                } else {
                    parent.onItemEvent(this, 50);
                }
            } else {
                parent.onItemEvent(this, 51);
            }
            // Runs for every 414 reply, whichever code was reported.
            view.reset();
        } else if(((ProtocolSession)view).defaultCode == 404 && view.tokenPayload != null) {
            // Counts the attempt and its time. refreshView stops sending once launchCount exceeds
            // maxLaunches and the last attempt is more recent than minIntervalMs.
            AppContext.launchCount++;
            AppContext.lastAttemptTime = System.currentTimeMillis();
            UserStore.saveAds(view.tokenPayload);
            PlaceRecord p = PlaceRecord.fromPacket(view.tokenPayload);
            AppInfo.platform = p.name;
        }
    }
    
    public final void requestInfo() {
        long timeBase = UserStore.getLastTime(false);
        String version = UserStore.getSplashVersion();
        // Sends the stored last time and splash version, with 0 for the two middle arguments.
        view.sendEvent(timeBase, 0, 0, version);
    }
    
    public final void refreshView() {
        // E.g. launchCount above maxLaunches, with the last attempt 5000 ms ago and minIntervalMs
        // 60000, returns without sending. Once 60000 ms have passed, sending resumes.
        if(AppContext.launchCount > AppContext.maxLaunches && System.currentTimeMillis() - AppContext.lastAttemptTime < AppContext.minIntervalMs) {
            return;
        }
        UserStore.getLastTime(false);
        int type = 0;
        int subtype = 0;
        // Type and subtype come from the first sample of the GPS provider. They stay 0 when it
        // returns null or nothing.
        Vector records = AppContext.gpsProvider.getSamples(1);
        if(records != null && records.size() > 0) {
            PersistentState noticeRec = (PersistentState)records.firstElement();
            type = noticeRec.kind;
            subtype = noticeRec.subKind;
        }
        view.sendQuery(type, subtype);
    }

    /**
     * Returns the same text for every code.
     */
    public static String connectionErrorMessage(int error) {
        return "Unable to get information at startup.";
    }
    
    /**
     * The text is stored before notifying, so it is in place when the parent handles code 52. The
     * method returns -1.
     */
    public final long showAlert(TxNode msg, int symbol) {
        String text = connectionErrorMessage(symbol);
        put(ERROR_KEY, text);
        parent.onItemEvent(this, 52);
        return -1L;
    }
    
    public final void dispose() {
        view.releaseResources();
    }
}
