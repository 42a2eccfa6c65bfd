package unnamed;

import java.util.Vector;

/**
 * Receives the location fixes that a RetryingLoader waited for.
 */
public interface LoadListener {

     /**
      * Both callbacks may throw any Exception back to the loader.
      */
     void onData(Vector args)
            throws Exception;

     void onComplete()
            throws Exception;

     /**
      * Reports a status as a single byte value.
      */
     void onStatus(byte p1);

}
