/*
 * Runs a worker loop for a ThreadPool. Each instance takes Callbacks from the pool and runs them
 * at its own priority. When the queue is empty, it registers as idle and waits on waitLock for up
 * to waitTimeout before polling again. running is static, so stop on any instance ends all loops.
 * Exceptions are swallowed per task, while any other Throwable ends the loop and is logged.
 */
package unnamed;

public final class ErrorReporter implements Runnable {
    public static ErrorLogger Log;
    private static boolean running = true;
    /**
     * Idle wait in milliseconds, which is ten minutes. A worker that waits this long takes itself
     * off the idle list.
     */
    public static long waitTimeout = 600000L;
    private static int instanceCount = 0;
    public Object waitLock = new Object();
    public Object taskLock = new Object();
    private ThreadPool queue;
    public int priority = 0;
    /**
     * Assigned only under taskLock, so cancelCurrent never cancels a task while it is being
     * replaced.
     */
    public Callback currentTask;

    public ErrorReporter(ThreadPool queue, int priority) {
        this.queue = queue;
        instanceCount++;
        this.priority = priority;
    }

    public final void stop() {
        cancelCurrent();
        running = false;
        synchronized (this.waitLock) {
            this.waitLock.notify();
        }
    }

    /**
     * Checked once without the lock to skip locking when there is no task, then again inside it,
     * because run may have replaced the task in between.
     */
    public final void cancelCurrent() {
        if (this.currentTask != null) {
            synchronized (this.taskLock) {
                if (this.currentTask != null) {
                    this.currentTask.cancel();
                }
            }
        }
    }

    public final void run() {
        try {
            while (running) {
                try {
                    Callback next = this.queue.poll();
                    synchronized (this.taskLock) {
                        this.currentTask = next;
                    }

                    if (this.currentTask == null) {
                        synchronized (this.waitLock) {
                            this.queue.addIdle(this);
                            long waitStart = System.currentTimeMillis();

                            try {
                                // A task submitted after the poll above found no idle worker
                                // to wake, so the wait is skipped.
                                if (this.queue.pending.isEmpty()) {
                                    this.waitLock.wait(waitTimeout);
                                }
                            } catch (InterruptedException ex) {
                                // An interrupted wait gives up the idle registration and falls
                                // through to the checks below.
                                this.queue.removeIdle(this);
                            }

                            if (!running) {
                                return;
                            }

                            if (System.currentTimeMillis() - waitStart >= waitTimeout) {
                                this.queue.removeIdle(this);
                            }
                        }
                    }

                    if (running) {
                        // Polls again after waking, since a task may have arrived during the wait.
                        // Tasks whose isDone is true are skipped.
                        if (this.currentTask == null) {
                            next = this.queue.poll();
                            synchronized (this.taskLock) {
                                this.currentTask = next;
                            }
                        }

                        if (this.currentTask != null && !this.currentTask.isDone()) {
                            this.currentTask.execute(this.priority);
                        }
                    }
                } catch (Exception ex) {
                }
            }

        } catch (Throwable ex) {
            Log.log(ex);
        }
    }
}
