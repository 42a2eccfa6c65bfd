package unnamed;

import java.util.Vector;

/**
 * Timeout and keep-alive loop for the pending network calls.
 */
public final class PendingCallLoop implements Callback {
    /**
     * The manager for this thread
     */
    public Channel owner;

    /**
     * Marks that the loop needs to wake up and process incoming
     */
    public boolean wakeRequested = false;

    /**
     * Marks that the loop needs to shutdown
     */
    private boolean stopped = false;

    /**
     * Sync object used to wake the thread
     */
    public Object wakeLock = new Object();

    /**
     * List of pending calls that need to timeout
     */
    public Vector pendingCalls = new Vector();

    /**
     * Sync object to lock over the pending calls vector
     */
    public Object pendingLock = new Object();

    /**
     * Whether keep-alive pings are sent while the connection is idle
     */
    public boolean timerActive = false;

    /**
     * @param owner The object that manages this thread
     */
    public PendingCallLoop(Channel owner) {
        this.owner = owner;
        this.owner.open();
    }

    /**
     * Marks that the loop needs to shutdown
     */
    public final void cancel() {
        this.stopped = true;
    }

    /**
     * Access to the check to see if the thread is shutting down
     *
     * @return true if the thread needs to shutdown
     */
    public final boolean isDone() {
        return this.stopped;
    }

    public final void execute(int loops) {
        long now = System.currentTimeMillis();
        long lastTx = now;
        // Calls that are due are checked at least every timeoutMs, or earlier when the next call's
        // expiry comes sooner.
        long expireTime = now + NetworkManager.timeoutMs;
        long nextExpireTime = -1;
        while (!this.stopped) {
            try {
                long sleepTime = 0;
                if (nextExpireTime == -1 || expireTime < nextExpireTime) {
                    sleepTime = expireTime - now;
                } else {
                    sleepTime = nextExpireTime - now;
                }
                if (timerActive) {
                    long idleTime;
                    // While the timer is active and nothing has been sent for 8 s, with the queue
                    // and pending list both empty, a keep-alive request is queued. It uses value
                    // -123789 and an 8 s timeout.
                    if ((idleTime = now - lastTx) >= 8000
                            && this.owner.queue.pending.size() == 0 && pendingCalls.size() == 0) {
                        if (sleepTime > 8000) {
                            sleepTime = 8000;
                        }
                        TxNode request = new TxNode();
                        request.addValue(-123789L);
                        PendingRequest call = new PendingRequest(request, null,
                                false, null, this, 8000L, NetworkManager.serverHost,
                                -1);
                        this.owner.queue.submit(call);
                    } else {
                        long remaining = 8000 - idleTime;
                        if (sleepTime > remaining) {
                            sleepTime = remaining;
                        }
                    }
                }
                // The wait is at least 1 s, plus 100 ms so that expiries falling exactly on the
                // deadline are already past when checked.
                if (sleepTime < 1000) {
                    sleepTime = 1000;
                }
                sleepTime += 100;
                boolean forcedWakeUp = false;
                synchronized (this.wakeLock) {
                    if (!wakeRequested && sleepTime > 0) {
                        this.wakeLock.wait(sleepTime);
                    }
                    forcedWakeUp = wakeRequested;
                    wakeRequested = false;
                }
                now = System.currentTimeMillis();
                nextExpireTime = -1;
                Vector timedOut = new Vector(); // Callbacks for the timed out calls
                synchronized (this.pendingLock) {
                    // pendingCalls must be kept sorted by expiry, because the scan stops at the
                    // first call that has not expired. Cancelled calls that have expired are
                    // skipped but not removed here.
                    for (int i = 0; i < pendingCalls.size(); i++) {
                        PendingRequest pending;
                        if ((pending = (PendingRequest) pendingCalls
                                .elementAt(i)).expiresAt > now) {
                            nextExpireTime = pending.expiresAt;
                            break;
                        } else if (!pending.cancelled) {
                            timedOut.addElement(pending);
                        }
                    }
                }
                for (int i = 0; i < timedOut.size(); i++) {
                    PendingRequest call = (PendingRequest) timedOut
                            .elementAt(i);
                    // If it is a timed out call then there is no
                    // message
                    call.notifyCallback(null, 2);
                }
                // A wake-up means there was activity, so the idle clock restarts.
                if (forcedWakeUp) {
                    lastTx = now;
                    expireTime = now + NetworkManager.timeoutMs;
                    continue;
                }
                // After timeoutMs of idleness with no pending calls, the connection is closed.
                // lastTx is then set to -1 so the close happens only once.
                if (lastTx != -1 && now - lastTx > NetworkManager.timeoutMs) {
                    synchronized (this.pendingLock) {
                        if (this.pendingCalls.size() == 0) {
                            this.owner.close();
                            lastTx = -1;
                            timerActive = false;
                        }
                    }
                }
                expireTime = now + NetworkManager.timeoutMs;
            } catch (Exception ex) {
            }
        }
    }
}
