// Stand-in for the phone's audio capture: MicroEmulator's Manager gives no player for
// "capture://audio". This player's RecordControl records nothing real. What the user says comes
// from the system property "speech", utterances separated by '|', one a recording: the recording
// holds the words as text (content type text/plain), which the server stand-in reads in place of
// recognising speech. Past the last utterance, or in a recording shorter than half a second (the
// code's own warm-up capture), nothing is said: the recording is a moment of silence, zero bytes.
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.RecordControl;

public final class CaptureStandIn implements Player, RecordControl {
    private static int recordings;
    private int state = UNREALIZED;
    private Vector listeners = new Vector();
    private OutputStream stream;
    private String words;
    private long started;

    /**
     * The device's player for the locator; a capture locator the device can't serve gets this one.
     */
    public static Player createPlayer(String locator) throws IOException, MediaException {
        Player player = Manager.createPlayer(locator);
        if (player == null && locator.startsWith("capture://")) {
            player = new CaptureStandIn();
        }
        return player;
    }

    public void realize() {
        if (this.state == UNREALIZED) {
            this.state = REALIZED;
        }
    }

    public void prefetch() {
        realize();
        if (this.state == REALIZED) {
            this.state = PREFETCHED;
        }
    }

    public void start() {
        prefetch();
        if (this.state == PREFETCHED) {
            this.state = STARTED;
            tell(PlayerListener.STARTED);
        }
    }

    public void stop() {
        if (this.state == STARTED) {
            this.state = PREFETCHED;
            tell(PlayerListener.STOPPED);
        }
    }

    public void deallocate() {
        stop();
        if (this.state == PREFETCHED) {
            this.state = REALIZED;
        }
    }

    public void close() {
        this.state = CLOSED;
        tell(PlayerListener.CLOSED);
    }

    /**
     * The requested time is ignored and 0 always comes back, unlike a real Player, which seeks and
     * returns the time it actually reached.
     */
    public long setMediaTime(long now) {
        return 0;
    }

    public long getMediaTime() {
        return TIME_UNKNOWN;
    }

    public int getState() {
        return this.state;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    /**
     * The count is ignored here, unlike the MIDP media API, where a count of zero throws
     * IllegalArgumentException.
     */
    public void setLoopCount(int count) {
    }

    public void addPlayerListener(PlayerListener listener) {
        this.listeners.addElement(listener);
    }

    public void removePlayerListener(PlayerListener listener) {
        this.listeners.removeElement(listener);
    }

    private void tell(String event) {
        for (int i = 0; i < this.listeners.size(); i++) {
            ((PlayerListener) this.listeners.elementAt(i)).playerUpdate(this, event, null);
        }
    }

    public Control[] getControls() {
        return new Control[] {this};
    }

    public Control getControl(String type) {
        return "RecordControl".equals(type) || "javax.microedition.media.control.RecordControl".equals(type) ? this : null;
    }

    // ---- RecordControl

    public void setRecordStream(OutputStream stream) {
        this.stream = stream;
    }

    public void startRecord() {
        this.started = System.currentTimeMillis();
        this.words = "";
    }

    public void stopRecord() {
    }

    /** A recording of half a second or more takes the next utterance; a shorter one catches no words. */
    public void commit() throws IOException {
        if (System.currentTimeMillis() - this.started >= 500) {
            // the one-argument form: MicroEmulator rewrites a MIDlet's System.getProperty calls
            String speech = System.getProperty("speech");
            String[] said = (speech == null ? "" : speech).split("\\|");
            this.words = recordings < said.length ? said[recordings].trim() : "";
            recordings++;
        }
        if (this.stream != null) {
            this.stream.write(this.words.length() > 0 ? this.words.getBytes("UTF-8") : new byte[800]);
            this.stream = null;
        }
    }

    public String getContentType() {
        return "text/plain";
    }
}
