package unnamed;

import java.util.Vector;

/**
 * Source of location fixes: the newest samples for a request payload, and the GPS status sent
 * with it.
 */
public interface Loadable {

    /**
     * Returns up to limit loaded fixes (PersistentState), newest first.
     */
    Vector getSamples(int limit);

    /**
     * Sent together with the samples from getSamples.
     */
    int getStatus();
}
