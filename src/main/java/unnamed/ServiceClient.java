package unnamed;

/**
 * Server requests of the Tools & Extras screens, sent through a ResponseParser: guide pages
 * (403), PIN (111), referral code (2), feedback (3), guide tone purchases (416) and
 * cancellation (303). The parent gets onItemEvent: 4 done, 6 failed (text under
 * MainController.lock), 8 PIN saved, 10 guide pages loaded, 12 guide tones updated.
 */
public final class ServiceClient extends NetworkModel {
    public static final Object RESULT_KEY = new Object();

    private ResponseParser session;
    // Set by cancelRequests, so replies of dropped requests are ignored.
    private boolean stopped;

    public ServiceClient(ScreenState parent) {
        super(parent);
        this.session = new ResponseParser(this, AppInfo.getInstance());
    }

    /**
     * Asks for the next set of guide pages; the first call asks for set 0.
     */
    public final void requestList() {
        // Each request clears stopped, so its reply is handled again after cancelRequests.
        this.stopped = false;
        this.session.sendBack();
    }

    /**
     * Asks for the set before the current one; false, with nothing sent, on the first set.
     */
    public final boolean requestPrevious() {
        this.stopped = false;
        return this.session.popIfNested();
    }

    public final boolean isFirstSet() {
        // At the first set when the session is at depth zero or holds no earlier sets.
        return this.session.currentDepth == 0 || this.session.depthStack.size() == 0;
    }

    /**
     * The last reply named no next set.
     */
    public final boolean isLastSet() {
        return this.session.depth == 0;
    }

    /**
     * The set came back after requestPrevious, so it is shown from its last page.
     */
    public final boolean startsAtEnd() {
        return this.session.restoring;
    }

    /**
     * Forgets the guide position, so the next requestList starts again at set 0.
     */
    public final void clearSession() {
        this.session.depth = 0;
        this.session.currentDepth = 0;
        this.session.depthStack.removeAllElements();
        this.session.restoring = false;
    }

    /**
     * The reply carries the login record (tag 37), which NetworkModel saves with the PIN.
     */
    public final void requestPin() {
        this.stopped = false;
        this.session.sendPause();
    }

    public final void requestReferral(String code) {
        this.stopped = false;
        this.session.sendEvent(code);
    }

    /**
     * Sends the id of each feedback question with the answer chosen for it.
     */
    public final void submitFeedback() {
        this.stopped = false;
        this.session.sendMixed(UserStore.configIds, UserStore.configOptions);
    }

    /**
     * Checks for guide tones bought on the website; the reply replaces the options of key 4.
     */
    public final void retry() {
        this.stopped = false;
        this.session.sendSubmit();
    }

    public final void cancelRequest() {
        this.stopped = false;
        this.session.sendStop();
    }

    public final void cancelRequests() {
        this.stopped = true;
        this.session.releaseResources();
    }

    public final void onItem(TxNode request, int status) {
        if (this.stopped) {
            return;
        }
        // The request type is the first value of the request's first child, one of the codes in
        // the class comment.
        int type = (int) request.getChild(0).getValue(0);
        // Only status 64 reaches the per-type handling; any other status falls to the failure path
        // below.
        if (status == 64) {
            switch (type) {
                case 403:
                    // The guide pages are taken from the session's messages as they stand.
                    AppContext.pages = this.session.messages;
                    this.parent.onItemEvent(this, 10);
                    return;
                case 111:
                    this.parent.onItemEvent(this, 8);
                    return;
                case 416:
                    if (this.session.nodeRef != null) {
                        UserStore.updatePrefData(4, this.session.nodeRef);
                    }
                    this.parent.onItemEvent(this, 12);
                    return;
                case 303:
                    ParamSet result = null;
                    if (this.session.dataPayload != null) {
                        result = ParamSet.parse(this.session.dataPayload);
                    }
                    if (result != null) {
                        put(RESULT_KEY, result);
                        this.parent.onItemEvent(this, 4);
                        return;
                    }
                    // A cancellation reply without a parsable result is reported as a failure.
                    break;
                default:
                    this.parent.onItemEvent(this, 4);
                    return;
            }
        }
        // Without a text the controller shows its own connection message.
        put(MainController.lock, this.session.title);
        // Cleared so an old text is not reported again with a later failure.
        this.session.title = null;
        this.parent.onItemEvent(this, 6);
    }

    public final long showAlert(TxNode request, int error) {
        // After cancelRequests connection errors are dropped as well.
        if (!this.stopped) {
            put(MainController.lock, NetworkModel.connectionErrorMessage(error));
            this.parent.onItemEvent(this, 6);
        }
        // Always 0, whether or not the error was reported.
        return 0;
    }
}
