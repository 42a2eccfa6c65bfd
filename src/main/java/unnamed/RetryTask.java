/*
 * Wraps a StepListener and an attempt number so that handle(attempt) runs off the caller's thread.
 * It runs either on a shared pool built with five workers or on a fresh thread. Exceptions thrown
 * by handle are caught and dropped.
 */
package unnamed;

// runs a step on a pooled worker, or on a new thread when the pool has no free worker.
public final class RetryTask implements Callback, Runnable {

    private StepListener target;
    private int attempt;
    
    private RetryTask(StepListener target, int attempt) {
        this.target = target;
        this.attempt = attempt;
    }
    
    private static ThreadPool pool = new ThreadPool(5);
    
    public static RetryTask submit(StepListener target, int attempt) {
        RetryTask task = new RetryTask(target, attempt);
        // A fresh thread is started when pending jobs equal or outnumber idle workers, e.g. 2
        // pending and 2 idle, so the task does not queue behind them.
        if(pool.pending.size() >= pool.idle.size()) {
            Thread t = new Thread(task);
            t.start();
        } else {
            pool.submit(task);
        }
        return task;
    }
    
    public static void shutdownPool() {
        pool.pauseWorkers();
    }
    
    public final void execute(int idx) {
        try {
            target.handle(attempt);
        } catch(Exception e) {
        }
    }
    
    public final void cancel() {
    }
    
    public final boolean isDone() {
        return false;
    }
    
    public final void run() {
        // A plain thread has no worker index, so -1 is passed.
        execute(-1);
    }
}
