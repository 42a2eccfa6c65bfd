/*
 * Acts as the StepListener run through RetryTask to wait for location samples from LocationManager
 * and report to a LoadListener, either with data through onData or without through onComplete.
 * Waiting goes through the timeouts array in stages, and the index of each stage that expires is
 * reported through onStatus. Operation 1 asks for one sample and restarts the manager as needed.
 * Other values first wait for the manager to stop running, then for a batch of that many samples.
 * Setting cancelled ends the waits at their next check without a report.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

// waits for location records with escalating timeouts and reports the result to the listener; can be stopped via cancelled.
public final class RetryingLoader implements StepListener {
    
    public static long firstTimeoutMs = 100000L;
    public static long secondTimeoutMs = 150000L;
    public static long thirdTimeoutMs = 150000L;
    
    /**
     * The array initializer copies the three static values when the class is initialised, so later
     * changes to those fields leave the array as it was. Stage i waits timeouts[i] ms.
     */
    public static long[] timeouts = {
        firstTimeoutMs,
        secondTimeoutMs,
        thirdTimeoutMs
    };
    
    /**
     * Icon shown with the "Getting data" alert while a fix is awaited.
     */
    public static Image busyIcon = ImageLoader.loadImage(UiHelper.config.loadingIcon);

    private LoadListener output;
    private int requestedLevel;
    /**
     * Sample count when this loader was built. findReadyBatch uses it to tell samples that arrived
     * later from earlier ones.
     */
    private int initialCount;
    /**
     * When true, every stage loop starts at index 1, skipping the first timeout.
     */
    private boolean startAtSecond = false;

    /**
     * With immediate false nothing runs until scheduleRetry is called.
     */
    public RetryingLoader(LoadListener output, int requestedLevel, boolean immediate) {
        this.output = output;
        this.requestedLevel = requestedLevel;
        this.initialCount = LocationManager.getInstance().getCount();
        if(immediate) {
            RetryTask.submit(this, requestedLevel);
        }
    }
    
    public RetryingLoader(boolean skipFirstTimeout, LoadListener output, int requestedLevel, boolean immediate) {
        this.output = output;
        this.requestedLevel = requestedLevel;
        this.startAtSecond = skipFirstTimeout;
        this.initialCount = LocationManager.getInstance().getCount();
        if(immediate) {
            RetryTask.submit(this, requestedLevel);
        }
    }
    
    public final void scheduleRetry() {
        RetryTask.submit(this, requestedLevel);
    }
    
    public boolean cancelled = false;
    
    /**
     * op is the requestedLevel handed through RetryTask.submit.
     */
    public final void handle(int op) throws Exception {
        int i;
        int startAt = startAtSecond ? 1 : 0;
        
        if(op == 1) {
            boolean ok = false;
            if (LocationManager.getInstance().isReady()) {
                ok = true;
            }
            PersistentState first = null;
            Vector batch = null;
            if(ok) {
                batch = LocationManager.getInstance().getSamples(1);
                if(batch.size() > 0) {
                    first = (PersistentState)batch.elementAt(0);
                }
            }
            // A ready manager whose first returned sample is valid answers at once, without a new
            // start.
            if(ok && first != null && LocationManager.getInstance().isValid(first)) {
                deliver(batch, op);
                return;
            }
            
            // Counters taken before starting. A higher count later means a new sample arrived. A
            // higher index alone leads to another start.
            int baseCount = LocationManager.getInstance().getCount();
            int baseProgress = LocationManager.getInstance().getIndex();
            LocationManager.getInstance().start();
            boolean initiated = false;
            for (i = startAt; i < timeouts.length; i++) {
                long deadline = System.currentTimeMillis() + timeouts[i];
                initiated = false;
                while (System.currentTimeMillis() < deadline && !cancelled) {
                    if (baseCount < LocationManager.getInstance().getCount()) {
                        initiated = true;
                        break;
                    }
                    if (baseProgress < LocationManager.getInstance().getIndex()) {
                        LocationManager.getInstance().start();
                    }
                    Geometry.pause(1000L);
                }
                if (initiated || cancelled) {
                    break;
                }
                // Reached only when the stage expired, e.g. 0 after the first 100000 ms.
                output.onStatus((byte)i);
            }
            if (!cancelled) {
                // i reaches timeouts.length only when every stage expired, and deliver with
                // requested 0 then calls onComplete. Otherwise requesting 1 gives onData when at
                // least one sample comes back.
                if (i >= timeouts.length) {
                    deliver(new Vector(), 0);
                } else {
                    deliver(LocationManager.getInstance().getSamples(1), 1);
                }
            }
            return;
        }
        
        // Each stage here ends once its deadline passes while the manager still runs.
        boolean fetching = false;
        for (i = startAt; i < timeouts.length; i++) {
            long deadline = System.currentTimeMillis() + timeouts[i];
            fetching = false;
            while (LocationManager.getInstance().isRunning() && !cancelled) {
                Geometry.pause(1000L);
                if (System.currentTimeMillis() > deadline) {
                    fetching = true;
                    break;
                }
            }
            // fetching false means the manager stopped or cancel was set, so waiting moves on to
            // the batch loop.
            if (!fetching) {
                break;
            }
            output.onStatus((byte)i);
        }
        // Every stage expired while the manager ran. An empty vector always leads deliver to
        // onComplete, since size 0 is below any positive op and a non-positive op fails the other
        // test.
        if (i >= timeouts.length) {
            deliver(new Vector(), op);
            return;
        }
        
        // The batch wait restarts from the first stage with fresh deadlines, regardless of the
        // time already spent above.
        for (i = startAt; i < timeouts.length; i++) {
            long deadline = System.currentTimeMillis() + timeouts[i];
            while (true) {
                Vector ready = findReadyBatch(op);
                // Checked after the query, so a batch found in the same pass as a cancellation is
                // dropped.
                if (cancelled) {
                    return;
                }
                if (ready != null) {
                    deliver(ready, op);
                    return;
                }
                if (System.currentTimeMillis() > deadline) {
                    break;
                }
                Geometry.pause(1000L);
            }
            output.onStatus((byte)i);
        }
        // The loop only finishes when each stage expired, so this reports onComplete.
        if (i >= timeouts.length) {
            deliver(new Vector(), op);
        }
    }
    
    /**
     * onData only when requested is positive and the result holds at least that many. E.g. 2
     * samples for requested 3 give onComplete.
     */
    private void deliver(Vector result, int requested) throws Exception {
        if(result != null && result.size() >= requested && requested > 0) {
            output.onData(result);
        } else {
            output.onComplete();
        }
    }
    
    /**
     * Returns null unless the batch is ready. If at least requested samples arrived since
     * construction, the first must be loaded. Otherwise, with more than requested samples in
     * total, the first and the requested-th must both be loaded, and their recordId gap times 10
     * must be under (requested*5+5)*1000. E.g. requested 3 allows 20000, so the gap must be below
     * 2000.
     */
    private Vector findReadyBatch(int requested) {
        LocationManager mgr = LocationManager.getInstance();
        Vector batch = mgr.getSamples(requested);
        if(batch.size() >= requested) {
            if(mgr.getCount() >= initialCount + requested) {
                PersistentState first = (PersistentState)batch.elementAt(0);
                if(first.loaded) {
                    return batch;
                }
            } else if(mgr.getCount() >= requested + 1) {
                PersistentState a = (PersistentState)batch.elementAt(0);
                PersistentState b = (PersistentState)batch.elementAt(requested - 1);
                long span = Math.abs(b.recordId - a.recordId) * 10L;
                if(a.loaded && b.loaded && span < (requested * 5 + 5) * 1000) {
                    return batch;
                }
            }
        }
        return null;
    }
}
