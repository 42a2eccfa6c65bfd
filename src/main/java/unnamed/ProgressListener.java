/*
 * Callbacks for a counted operation: its start with a total, each update by index, and its end.
 */
package unnamed;

public interface ProgressListener {
    void onStart(int total);
    void onUpdate(int index);
    void onDone(int finalIndex);
}
