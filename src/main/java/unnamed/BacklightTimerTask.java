/*
 * Keeps the backlight on with a Timer that calls DeviceControl.setLights(0, 100) over and over.
 * setBacklightKeepAlive replaces any running timer and task, and when asked it schedules a new
 * task that starts now and repeats every 20000 ms. The static timer state is changed only under
 * the class lock.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public final class BacklightTimerTask extends TimerTask {
    private static int intervalMs = 5000;
    private static Timer timer = null;
    private static BacklightTimerTask activeTask = null;

    public BacklightTimerTask() {
        AppContext.getInstance();
    }

    public final void run() {
        try {
            // Errors are printed and swallowed so one failed call does not end the repeating task.
            DeviceControl.setLights(0, 100);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public static synchronized void setBacklightKeepAlive(boolean keepAlive) {
        try {
            // Both are cancelled before any replacement, so at most one keep-alive timer runs.
            if (activeTask != null) {
                activeTask.cancel();
            }
            if (timer != null) {
                timer.cancel();
            }
            activeTask = null;
            timer = null;
            if (keepAlive) {
                timer = new Timer();
                activeTask = new BacklightTimerTask();
                intervalMs = 20000;
                timer.schedule(activeTask, new Date(), intervalMs);
            }
        } catch (Exception e) {
            activeTask = null;
            timer = null;
        }
    }
}
