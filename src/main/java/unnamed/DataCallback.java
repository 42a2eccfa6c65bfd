package unnamed;

import java.util.Vector;

/**
 * One map overlay layer: reset for each request, fed with map data while the page is built, then
 * asked for the features it made.
 */
public interface DataCallback {
    /**
     * onResult starts each request, onData feeds it, and collectResults ends it.
     */
    void onResult(NavigationState state, ArrowListener surface);

    void onData(Object data);

    Vector collectResults(Object layer, ArrowListener surface);
}
