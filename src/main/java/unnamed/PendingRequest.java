package unnamed;

/**
 * Represents a pending server request.
 * If waitForResult is true, the caller is blocked on the monitor until completion.
 * Otherwise the response is passed to the callback on completion.
 */
public final class PendingRequest implements Callback {
    public TxNode query;
    public TxNode response;
    private Object monitor;
    public boolean done;
    public ProtocolSession callback;
    public boolean waitForResult;
    public boolean cancelled;
    private Object cancelLock;
    public long expiresAt;
    private PendingCallLoop connection;
    public String label;
    public int priority;
    private static int instanceCount = 0;

    public PendingRequest(TxNode query, Object monitor, boolean waitForResult,
            ProtocolSession callback, PendingCallLoop connection, long timeoutMs,
            String label, int priority) {
        // Registers itself in the loop's pending list when constructed, and execute removes it on
        // every exit.
        ++instanceCount;
        cancelLock = new Object();
        this.query = query;
        this.monitor = monitor;
        this.waitForResult = waitForResult;
        this.callback = callback;
        this.connection = connection;
        this.label = label;
        this.priority = priority;
        this.expiresAt = System.currentTimeMillis() + timeoutMs;

        synchronized (connection.pendingLock) {
            connection.pendingCalls.addElement(this);
        }
    }

    /**
     * Cancels the request so that it won't execute.
     */
    public final void cancel() {
        synchronized (cancelLock) { cancelled = true; }
    }

    /**
     * Whether or not the request is cancelled, and therefore won't execute.
     * @return whether or not the request is cancelled
     */
    public final boolean isDone() {
        return cancelled;
    }

    /**
     * Writes this request to the session and reads the response.
     */
    public final void execute(int requestId) {
        TxNode response = null;
        int serverErrorMessage = 0;

        // A request cancelled before it runs is only removed from the list. The network is not
        // acquired, so there is no matching release.
        if (cancelled) {
            synchronized (connection.pendingLock) {
                connection.pendingCalls.removeElement(this);
            }
            return;
        }

        try {
            NetworkManager.acquire();

            byte[] requestBuffer = null;
            requestBuffer = TxNode.serialize(query);
            byte[] responseBuffer = connection.owner.exchange(requestBuffer, requestId, this);

            if (responseBuffer != null && !cancelled) {
                try {
                    response = TxNode.parse(responseBuffer, 0);
                } catch (Exception xpe) {
                    serverErrorMessage = 8;
                }
            }
        } catch (Exception disconnected) {
            // Reported through the error code below
        } finally {
            NetworkManager.release();

            // Error codes: 8 means an unparsable reply, and 10 means no response, for example
            // after a disconnect.
            if (response == null && serverErrorMessage == 0) {
                serverErrorMessage = 10;
            }

            if (waitForResult) {
                synchronized (monitor) {
                    // Done may already be set by a caller that timed out, in which case the late
                    // response is dropped.
                    if (!done) {
                        done = true;
                        if (cancelled) {
                            this.response = null;
                        } else {
                            this.response = response;
                        }
                        monitor.notify();
                    }
                }
            }

            if (!cancelled) {
                notifyCallback(response, serverErrorMessage);
            }

            synchronized (connection.pendingLock) {
                connection.pendingCalls.removeElement(this);
            }
        }
    }

    /**
     * Passes the response to the callback of an asynchronous request, once.
     */
    public final void notifyCallback(TxNode response, int serverErrorMessage) {
        // The flag check and set happen under the lock, so the callback runs at most once. After
        // it runs the request counts as cancelled.
        if (callback != null && !waitForResult) {
            boolean wasCancelled = true;
            if (!cancelled) {
                synchronized (cancelLock) {
                    wasCancelled = cancelled;
                    cancelled = true;
                }
            }

            if (!wasCancelled) {
                try {
                    callback.handleResponse(response, query, serverErrorMessage);
                } catch (Exception errorSending) {
                    // Errors in the callback are ignored
                }
            }
        }
    }
}
