package unnamed;

/**
 * Coordinates communication with servers.
 */
public final class NetworkManager {
    /** Network timeout, in milliseconds. */
    public static long timeoutMs = 120000L;
    /** Request timeout, in milliseconds. */
    public static long maxTimeoutMs = 180000L;
    public static int primaryPort = 45001;
    public static int secondaryPort = 55000;
    public static int fallbackPort = 55001;
    /** Server hostname or IP address. */
    public static String serverHost = "203.0.113.40";

    private static int maxQueued = 15;
    private static int activeCount = 0;
    /** Loop that runs the pending requests. */
    public static PendingCallLoop workerQueue = null;
    private static NetworkManager instance = new NetworkManager();
    /** Connection requests made. */
    public static int requestCount = 0;
    /** Whether the listener is told about network activity. */
    public static boolean enabled = true;
    /** Listener for event notifications. */
    public static NetworkListener listener;
    private Channel transport = new Channel();
    private ThreadPool pool = new ThreadPool(1);

    public static NetworkManager getInstance() {
        return instance;
    }

    private NetworkManager() {
        workerQueue = new PendingCallLoop(transport);
        pool.submit(workerQueue);
    }

    /**
     * Sets the server, the event listener and the default timeouts.
     *
     * @param eventListener   listener for events
     * @param host            Server host
     * @param port            Server port
     * @param port2           second server port
     * @param applyMaxTimeout whether to switch to the request timeout now
     * @param notifyActivity  whether the listener is told about network activity
     */
    public static void configure(NetworkListener eventListener, String host, int port,
			int port2, boolean applyMaxTimeout, boolean notifyActivity) {
        // The configured timeouts are narrowed to int here.
        applyConfig(eventListener, host, port, port2, (int) maxTimeoutMs, (int) timeoutMs, applyMaxTimeout, notifyActivity);
    }

    /**
     * Sets the server, the event listener and the timeouts.
     *
     * @param eventListener   listener for events
     * @param host            Server host
     * @param port            Server port
     * @param port2           second server port
     * @param maxTime         request timeout in milliseconds
     * @param timeout         network timeout in milliseconds
     * @param applyMaxTimeout whether to switch to the request timeout now
     * @param notifyActivity  whether the listener is told about network activity
     */
    private static void applyConfig(NetworkListener eventListener, String host, int port,
            int port2, int maxTime, int timeout, boolean applyMaxTimeout, boolean notifyActivity) {
        serverHost = host;
        // The first port goes to fallbackPort, not primaryPort.
        fallbackPort = port;
        secondaryPort = port2;
        maxTimeoutMs = maxTime;
        timeoutMs = timeout;
        listener = eventListener;
        enabled = notifyActivity;
        if (applyMaxTimeout) {
            setTimeoutMs(maxTime);
        }
    }

    /**
     * Shuts down networking access.
     */
    public final void shutdown() {
        if (transport != null) { transport.queue.pauseWorkers(); }
        if (pool != null) { pool.pauseWorkers(); }
        transport = null;
        pool = null;
    }

    /**
     * Applies the current network timeout again.
     */
    public final void restoreTimeout() {
        setTimeoutMs(timeoutMs);
    }

    /**
     * Changes the network timeout to the specific value.
     *
     * @param timeout timeout in milliseconds
     */
    private static void setTimeoutMs(long timeout) {
        timeoutMs = timeout;
        // Only the timeout value is changed here; the worker loop is flagged so that it can act on
        // the new value.
        workerQueue.timerActive = true;
    }

    /**
     * Clears the timer flag of the worker queue.
     */
    public static void unpause() {
        workerQueue.timerActive = false;
    }

    /**
     * Acquire the network, and fire info events if users want to display status.
     */
    public static synchronized void acquire() {
        // Only the first acquire and the last release reach the listener. Changing enabled while a
        // request is active unbalances the count.
        if (enabled) {
			activeCount++;
			if (activeCount == 1) {
				listener.onNetworkStart();
			}
        }
    }

    /**
     * Releases the resource obtained by {@link #acquire acquire}; the listener
     * is told when no acquire is left.
     */
    public static synchronized void release() {
        if (enabled) {
			activeCount--;
			if (activeCount == 0) {
				listener.onNetworkStop();
			}
        }
    }

    /**
     * Flushes the default connection queue, removing all pending calls.
     */
    public static void flush() {
        if (workerQueue != null) {
			workerQueue.owner.queue.clearPending();
		}
    }

    /**
     * Queues a request; the callback gets the response later.
     *
     * @param query      the message to send to the server
     * @param response   object to notify when executed, or null
     * @return the request, which the caller can cancel, or null if
     *           an error occurred
     */
    public static PendingRequest request(TxNode query, ProtocolSession response) {
        ++requestCount;
        return (PendingRequest) submit(query, serverHost, maxTimeoutMs, false, response, -1);
    }

    /**
     * Sends the message via the default connection, with the given timeout.
     * If waitForResult is true, this method blocks and returns the response.
     * Otherwise it queues the request and returns it for cancellation.
     *
     * @param query      the message to send
     * @param host       label of the request
     * @param timeout    how long to wait for the response
     * @param waitForResult    whether or not to block until the response comes back
     * @param response   object to notify when executed, or null
     * @param priority   the priority of the message
     * @return the server's response, or the request for cancellation,
     *         or null if an error occurred.
     */
    private static Object submit(TxNode query, String host, long timeout, boolean waitForResult, ProtocolSession response, int priority) {
        TxNode serverResponse = null;

        try {
            if (query == null) {
                if (response != null && !waitForResult) {
                    // Error code 7 means a null query. The callback is told only in the
                    // asynchronous case.
                    response.handleResponse(null, query, 7);
                }
                return null;
            } else if (workerQueue.owner.queue == null ||
						workerQueue.owner.queue.pending.size() >= maxQueued) {
                if (response != null) {
                    response.handleResponse(null, query, 11);
                }
                return null;
            }

            Object monitor = new Object();
			PendingRequest pending = new PendingRequest(query, monitor, waitForResult, response, workerQueue, timeout, host, priority);
			workerQueue.owner.queue.submit(pending);

            synchronized (workerQueue.wakeLock) {
                workerQueue.wakeRequested = true;
                workerQueue.wakeLock.notify();
            }

            if (!waitForResult) {
                return pending;
            }

            // Wait for the response
            synchronized (monitor) {
                long startTime = System.currentTimeMillis();
                long endTime = startTime + timeout;
                long timeoutLeft = endTime - startTime;

                // Waits out the remaining time again after each wakeup, since notify can arrive
                // early or wait can return by itself.
                while (!pending.done && timeoutLeft > 0) {
                    try {
                        monitor.wait(timeoutLeft);
                    } catch (InterruptedException e) {
						// Interrupted
					}
					timeoutLeft = endTime - System.currentTimeMillis();
                }

                // Make sure to set done so that it's not later executed
                pending.done = true;
                serverResponse = pending.response;
				return serverResponse;
            }
        } catch (Exception e) {
            if (response != null) {
                try {
                    response.handleResponse(null, query, 6);
                } catch (Exception exc) {
                    // Errors in the callback are ignored
                }
            }
        }

        return serverResponse;
    }
}
