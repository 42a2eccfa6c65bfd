/*
 * Runs one background thread that calls the subclass's fetch again and again, at most once per
 * minIntervalMs, and keeps the results in two ring buffers of bufferSize slots. Each fetch returns
 * a pair. Element 0 goes into buffer through addSample and element 1 into resultBuffer, both under
 * bufferLock, which getSamples also takes when it reads buffer. start, stop, pause and resume
 * steer the thread through the running and paused flags. On exit the thread clears worker and sets
 * stopped, which is what lets a later start create a new thread. Several location-manager methods
 * here are fixed no-ops or constants.
 */
package unnamed;

import java.util.Vector;

public abstract class BackgroundLoader extends LocationManager implements Runnable {
    
    public static long minIntervalMs = 1000;
    public static int retryLimit = 30;
    public int level;
    public int count = 0;
    public int index = 0;
    public boolean running = false;
    public boolean stopped = true;
    public static int bufferSize = 5;
    public PersistentState[] buffer = new PersistentState[bufferSize];
    public PersistentState[] resultBuffer = new PersistentState[bufferSize];
    public int head = 0;
    public boolean full = false;
    public int tail = 0;
    public Object bufferLock = new Object();
    /**
     * Static, so one accepted sample with nonzero kind and subKind in any loader makes isEmpty
     * false for every loader, and nothing sets it back.
     */
    private static boolean hasValid = false;
    private Object pauseLock = new Object();
    private boolean paused = false;

    public int priority = -1;

    private Object threadLock = new Object();
    private Thread worker;
    private Object startLock = new Object();
    public static boolean timing = false;
    public static int[] weights = { 1, 1, 1 };

    public abstract int getSize();

    public abstract PersistentState[] fetch() throws Exception;

    /**
     * Does nothing while running is true. Otherwise it waits in one-second steps for an earlier
     * thread to finish, then creates the thread. The second worker check inside startLock stops
     * two concurrent callers from starting two threads.
     */
    public void start() {
        if (!running) {
            while (!stopped && worker != null) {
                try {
                    synchronized (threadLock) {
                        threadLock.wait(1000);
                    }
                } catch (Exception gne) {}
            }
            if (worker == null) {
                synchronized (startLock) {
                    if (worker == null) {
                        running = true;
                        worker = new Thread(this);
                        worker.start();
                    }
                }
            }
        }
    }

    public void stop() {
        // Clearing paused as well wakes a thread blocked in pause, so it reaches the running check
        // and exits instead of waiting forever.
        running = false;
        synchronized (pauseLock) {
            paused = false;
            pauseLock.notifyAll();
        }
    }

    /**
     * Walks buffer from newest to oldest: head-1 down to 0, then, once the ring has wrapped,
     * bufferSize-1 down to head, keeping only loaded samples. For example, with bufferSize 5, head
     * 2 and full set, the order is 1, 0, 4, 3, 2. Every visited slot has been written, so none is
     * null. Only a limit of 1 changes the result, returning just the newest loaded sample; any
     * other value returns them all.
     */
    public final Vector getSamples(int limit) {
        boolean bounded = limit == 1;
        Vector samples = new Vector();
        synchronized (bufferLock) {
            for (int i = head - 1; i >= 0; --i) {
                PersistentState sample;
                if ((sample = buffer[i]).loaded) {
                    samples.addElement(sample);
                    if (bounded) return samples;
                }
            }
            if (full) {
                for (int i = bufferSize - 1; i >= head; --i) {
                    PersistentState sample;
                    if ((sample = buffer[i]).loaded) {
                        samples.addElement(sample);
                        if (bounded) return samples;
                    }
                }
            }
        }
        return samples;
    }

    public final boolean isEmpty() {
        return !hasValid;
    }

    public final void reset() {}

    public final boolean accept(PersistentState state) {
        return false;
    }

    public final void setMode(int mode) {}

    public final boolean isDone() {
        return false;
    }

    public final void setRange(int min, int max) {}

    public void run() {

        try {
            stopped = false;
            int wait = 0;

            while (running) {

                synchronized (pauseLock) {
                    while (paused) {
                        try {
                            pauseLock.wait();
                        }
                        catch (InterruptedException e) {}
                    }
                }

                // Checked again after waking, because stop clears paused and expects the loop to
                // end rather than fetch once more.
                if (!running) break;

                try {

                    long requestStartTime = System.currentTimeMillis();

                    PersistentState[] states;
                    PersistentState sourceState_1 = null;
                    PersistentState sourceState_2 = null;

                    // A non-null result needs at least two elements. A shorter one throws here, is
                    // caught below, and that whole round is dropped.
                    if ((states = fetch()) != null) {
                        sourceState_1 = states[0];
                        sourceState_2 = states[1];
                    }

                    if (sourceState_2 != null) {
                        synchronized (bufferLock) {
                            resultBuffer[this.tail++] = sourceState_2;
                            if (this.tail >= bufferSize) this.tail = 0;
                        }
                    }

                    if (sourceState_1 != null) {
                        synchronized (bufferLock) {
                            addSample(sourceState_1);
                        }
                    }

                    // keep at least minIntervalMs between two fetches
                    long now;
                    long delay;
                    // Example: with minIntervalMs 1000 and a fetch that took 300 ms, delay is 1000
                    // - 300 = 700, so the thread pauses 700 ms. A 1200 ms fetch gives 0 and no
                    // pause.
                    if ((delay = ((now = System.currentTimeMillis()) - requestStartTime) <
                         minIntervalMs ? minIntervalMs - now + requestStartTime : 0) > 0)
                        Geometry.pause(delay);

                } catch (Exception e) {}
            }
        }
        catch (Exception e) {}
        finally {
            worker = null;
            stopped = true;
            synchronized (threadLock) {
                threadLock.notifyAll();
            }
        }
    }

    /**
     * Callers hold bufferLock. A sample is stored only if there is no newer one yet or its
     * recordId is greater than the newest slot's, so equal or older records are dropped. With
     * timing on, recordId is first replaced by the clock in hundredths of a second minus 5; for
     * example, 123456 ms gives 12345 - 5 = 12340.
     */
    public final void addSample(PersistentState sample) {

        if (BackgroundLoader.timing) {
            sample.recordId = System.currentTimeMillis() / 10 - 5;
        }

        // The newest slot is the one before head, wrapping to bufferSize-1 when head is 0. Before
        // the first wrap that slot is still null, which counts as having no latest sample.
        PersistentState latestSample = 
            this.buffer[this.head == 0 ? bufferSize - 1 : this.head - 1];

        if (latestSample == null || sample.recordId > latestSample.recordId) {

            this.buffer[this.head++] = sample;

            if (this.head >= bufferSize) {
                this.full = true;
                this.head = 0;
            }

            if (!hasValid && sample.kind != 0 && 
                sample.subKind != 0)
                hasValid = true;
        }
    }

    /**
     * GPS status: 0 available, 15 temporarily unavailable, 34 out of service, 23 provider failed.
     */
    public final int getStatus() {
        return level;
    }

    public final int getPriority() {
        return priority;
    }

    /**
     * Takes effect at the top of the thread's next loop pass; a fetch already under way finishes
     * first.
     */
    public void pause() {
        synchronized (pauseLock) {
            paused = true;
        }
    }

    public void resume() {
        synchronized (pauseLock) {
            paused = false;
            pauseLock.notifyAll();
        }
    }

    public final boolean isRunning() {
        return running;
    }

    public final int getCount() {
        return count;
    }

    public final void setLevel(int level) {}

    public final int getIndex() {
        return index;
    }

    /**
     * Samples are only trusted while the worker runs; a stopped loader may hold old ones.
     */
    public final boolean isReady() {
        return running;
    }

    public final boolean isValid(PersistentState state) {
        return state.loaded;
    }
    
    public final void setListener(Coords listener) {}

    public final Coords getListener() {
        return null;
    }
}
