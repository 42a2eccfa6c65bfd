/*
 * Keeps one background worker thread that repeatedly copies the pending tasks and their due times
 * under queueLock, then, outside the lock, runs each overdue task once or passes the remaining
 * milliseconds to a task that is not yet due. The worker waits on queueLock while nothing is
 * pending. schedule, clearTasks and stop notify queueLock so a waiting worker re-checks. A failure
 * escaping the loop ends the worker.
 */
package unnamed;

import java.util.Vector;

// runs timed tasks on its own background thread, ticking pending ones until they are due.
public final class AlarmScheduler implements Runnable {
    /**
     * Holds TimedTask objects. Index i here pairs with the Long due time at index i in dueTimes,
     * so every change to one vector is made to the other under queueLock.
     */
    private Vector pendingTasks = new Vector();
    private Vector dueTimes = new Vector();
    /**
     * Set false by stop. The worker checks it after each wake-up and before each round.
     */
    private boolean running = false;
    private static AlarmScheduler instance = null;
    private static Object instanceLock = new Object();
    private Object queueLock = new Object();
    
    /**
     * The first getInstance call starts the worker thread here, and it loops until stop is called
     * or a Throwable escapes run.
     */
    private AlarmScheduler() {
        running = true;
        Thread t = new Thread(this);
        t.start();
    }
    
    /**
     * Creates the instance lazily. The second null check inside the lock stops two racing callers
     * from each building an instance and starting a worker.
     */
    public static AlarmScheduler getInstance() {
        if(instance == null) {
            synchronized(instanceLock) {
                if(instance == null) {
                    instance = new AlarmScheduler();
                }
            }
        }
        return instance;
    }
    
    public final void clearTasks() {
        synchronized(queueLock) {
            pendingTasks.removeAllElements();
            dueTimes.removeAllElements();
            queueLock.notify();
        }
    }
    
    public final void stop() {
        running = false;
        synchronized(queueLock) {
            queueLock.notify();
        }
    }
    
    /**
     * The due time is absolute wall-clock time taken before locking, e.g. delayMs 5000 at time
     * 1000 gives 6000. A task that is already pending keeps its earlier due time, and the call
     * then only wakes the worker.
     */
    public final void schedule(TimedTask task, long delayMs) {
        long fireTime = System.currentTimeMillis() + delayMs;
        synchronized(queueLock) {
            if(!pendingTasks.contains(task)) {
                pendingTasks.addElement(task);
                dueTimes.addElement(new Long(fireTime));
            }
            queueLock.notify();
        }
    }
    
    /**
     * Removes the task and its due time at the same index. An unknown task is ignored. No notify
     * is sent here.
     */
    public final void cancel(TimedTask task) {
        synchronized(queueLock) {
            int idx = pendingTasks.indexOf(task);
            if(idx >= 0) {
                pendingTasks.removeElementAt(idx);
                dueTimes.removeElementAt(idx);
            }
        }
    }
    
    public final void run() {
        try {
            long lastTick = System.currentTimeMillis();
            Vector firing = new Vector();
            Vector firingTimes = new Vector();

            while(running) {
                synchronized(queueLock) {
                    // Waits only while nothing is pending. A stop during the wait breaks out, and
                    // the next check then ends the thread.
                    while(pendingTasks.size() == 0) {
                        try {
                            queueLock.wait();
                        } catch(InterruptedException e) {
                        }
                        if(!running) break;
                    }
                    if(!running) return;

                    // The copy lets tasks run without holding queueLock, so other threads can
                    // schedule or cancel during a round without shifting the indices being walked.
                    firing.removeAllElements();
                    firingTimes.removeAllElements();
                    for(int i = 0; i < pendingTasks.size(); i++) {
                        firing.addElement(pendingTasks.elementAt(i));
                        firingTimes.addElement(dueTimes.elementAt(i));
                    }
                }

                for(int i = 0; i < firing.size(); i++) {
                    try {
                        TimedTask task = (TimedTask)firing.elementAt(i);
                        Long dueVal = (Long)firingTimes.elementAt(i);
                        long remaining = dueVal.longValue() - System.currentTimeMillis();

                        // An overdue task is removed and run only if it is still queued with the
                        // same due time. A task cancelled, or rescheduled, after the copy is
                        // therefore not run for the stale entry. E.g. snapshot due 6000,
                        // rescheduled to 9000: the Long values differ and execute is skipped.
                        if(remaining < 0) {
                            boolean stillPending = false;
                            synchronized(queueLock) {
                                int idx = pendingTasks.indexOf(task);
                                if (idx >= 0 && dueVal.equals(dueTimes.elementAt(idx))) {
                                    pendingTasks.removeElementAt(idx);
                                    dueTimes.removeElementAt(idx);
                                    stillPending = true;
                                }
                            }
                            if(stillPending) task.execute();
                        } else {
                            // A task that is not yet due gets the remaining time, e.g. due 6000 at
                            // now 5400 gives 600, unless it was cancelled since the copy.
                            boolean stillPending;
                            synchronized(queueLock) {
                                stillPending = pendingTasks.contains(task);
                            }
                            if(stillPending) task.tick(remaining);
                        }
                    } catch(Exception e) {
                    }
                }

                firing.removeAllElements();
                firingTimes.removeAllElements();
                // The round ends with this pause before the queue is copied again.
                Geometry.pause(300L);
            }
        } catch(Throwable t) {
            // Reporting the Throwable ends run, so the instance stays but its tasks no longer
            // fire.
            ErrorReporter.Log.log(t);
        }
    }
}
