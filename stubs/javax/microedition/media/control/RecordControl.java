// Stand-in for JSR-135's RecordControl, which MicroEmulator does not carry: audio capture control of a player.
package javax.microedition.media.control;

import java.io.OutputStream;

import javax.microedition.media.Control;

public interface RecordControl extends Control {
    void setRecordStream(OutputStream stream);

    void startRecord();

    void stopRecord();

    void commit() throws java.io.IOException;

    String getContentType();
}
