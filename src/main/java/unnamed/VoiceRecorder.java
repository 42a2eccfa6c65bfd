/*
 * Records audio through one shared instance. Capture runs as an AudioRecorder task on a one-thread
 * pool, and results are read back from the most recent task. start, stopRecording and
 * commitRecording separately drive a Player's MMAPI RecordControl, writing into outputBuffer,
 * which must be set first or start does nothing. Every RecordControl call catches and drops any
 * Throwable, so a failure leaves contentType null or unchanged instead of raising an error.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Player;
import javax.microedition.media.control.RecordControl;

public final class VoiceRecorder {
    private static VoiceRecorder instance = new VoiceRecorder();
    private ThreadPool queue;
    public int bufferSize;
    public static String captureUri = "capture://audio";
    public AudioRecorder currentTask;
    private RecordControl recordControl;
    public ByteArrayOutputStream outputBuffer;
    public String contentType;

    public static VoiceRecorder getInstance() {
        return instance;
    }

    private VoiceRecorder() {
        this.queue = new ThreadPool( 1 );
        // 0x40000 is 262144 bytes, passed to each AudioRecorder that startCapture creates.
        this.bufferSize = 0x40000;
    }

    public final void start(Player player) {
        beginRecording(player);
    }

    private void beginRecording(Player player) {
        if (this.outputBuffer == null) return;
        Controllable controllable = (Controllable) player;
        this.recordControl = (RecordControl) controllable.getControl("RecordControl");
        // A player without a RecordControl leaves recordControl null, so stopRecording and
        // commitRecording then do nothing.
        if (this.recordControl == null) return;
        try {
            this.recordControl.setRecordStream(this.outputBuffer);
            this.recordControl.startRecord();
            // contentType is cleared first so that a failure in getContentType leaves it null
            // rather than a value from an earlier recording.
            this.contentType = null;
            this.contentType = this.recordControl.getContentType();
        } catch (Throwable ex) {
        }
    }

    public final void stopRecording() {
        if (this.recordControl != null) {
            try {
                recordControl.stopRecord();
            } catch (Throwable ex) {
            }
        }
    }

    public final void commitRecording() {
        if (this.recordControl != null) {
            try {
                recordControl.commit();
                this.contentType = this.recordControl.getContentType();
            } catch (Throwable ex) {
            }
        }
    }

    public final void startCapture(long timeoutMillis, TimedTask task) {
        // When the pool reports it is not ready, pending tasks are dropped before the new task is
        // queued.
        if (!this.queue.isReady()) {
            this.queue.clearPending();
        }
        this.currentTask = new AudioRecorder(task, this.bufferSize, timeoutMillis, this, captureUri);
        this.queue.submit( this.currentTask);
    }

    public final void stopCapture() {
        this.queue.clearPending();
    }

    public final boolean isCapturing() {
        // Returns true while the task is still running.
        if (this.currentTask != null && this.currentTask.running) return true;
        return false;
    }

    public final String getResultText() {
        // Both result getters read from the latest task and return null only when no capture has
        // been started.
        if (this.currentTask != null) return this.currentTask.getName();
        return null;
    }

    public final byte[] getResultBytes() {
        if (this.currentTask != null) {
            byte[] data = this.currentTask.getRecordedData();
            return data;
        }
        return null;
    }
}
