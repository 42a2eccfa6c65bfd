/*
 * Runs submitted Callback tasks on a fixed set of ErrorReporter threads started in the
 * constructor. Tasks wait in pending in FIFO order. submit wakes the first idle worker through its
 * waitLock and removes it from idle, and poll hands out the oldest task. pendingLock and idleLock
 * guard the two lists separately.
 */
package unnamed;

import java.util.Vector;

public final class ThreadPool {

    public Vector pending = new Vector();
    public Vector idle = new Vector();
    private Object pendingLock = new Object();
    private Object idleLock = new Object();
    private Vector workers = new Vector();
    private int poolSize;

    public ThreadPool(int poolSize) {
        this.poolSize = poolSize;
        for (int i = 0; i < poolSize; ++i) {
            ErrorReporter worker = new ErrorReporter(this, i);
            workers.addElement(worker);
            Thread thread;
            (thread = new Thread(worker)).start();
        }
    }

    /**
     * True only when no task is queued and at least poolSize workers are idle; a pool of size 0 is
     * never ready because idle stays empty.
     */
    public final boolean isReady() {
        boolean ready = true;
        if (!pending.isEmpty() || idle.isEmpty() || idle.size() < poolSize)
            ready = false;
        return ready;
    }

    public final void pauseWorkers() {
        for (int i = 0; i < workers.size(); ++i) {
            ErrorReporter worker;
            (worker = (ErrorReporter)workers.elementAt(i)).stop();
        }
    }

    public final void clearPending() {
        synchronized (pendingLock) {
            pending.removeAllElements();
            // Workers are cancelled while pendingLock is still held, so none can poll a new task
            // between the clear and its cancel.
            for (int i = 0; i < workers.size(); ++i) {
                ErrorReporter worker;
                (worker = (ErrorReporter)workers.elementAt(i)).cancelCurrent();
            }
        }
    }

    public final int submit(Callback task) {
        int size;
        synchronized (pendingLock) {
            pending.addElement(task);
            size = pending.size();
        }
        ErrorReporter worker = null;
        synchronized (idleLock) {
            if (idle.size() > 0)
                worker = (ErrorReporter)idle.elementAt(0);
        }
        if (worker != null) {
            synchronized (worker.waitLock) {
                worker.waitLock.notify();
                // Removing the woken worker makes the next submit wake a different one.
                removeIdle(worker);
            }
        }
        // Queue length including this task.
        return size;
    }

    public final void addIdle(ErrorReporter worker) {
        synchronized (idleLock) {
            if (!idle.contains(worker))
                idle.addElement(worker);
        }
    }

    public final void removeIdle(ErrorReporter worker) {
        synchronized (idleLock) {
            idle.removeElement(worker);
        }
    }

    public final Callback poll() {
        Callback task = null;
        synchronized (pendingLock) {
            if (pending.size() > 0) {
                task = (Callback)pending.elementAt(0);
                pending.removeElementAt(0);
            }
        }
        return task;
    }
}
