package unnamed;

import java.util.Vector;

/**
 * Callback for protocol events.
 */
public interface Listener3 {

     void onData(Vector args)
            throws Exception;

     void onComplete()
            throws Exception;

     /**
      * Reports a status as a single byte value.
      */
     void onStatus(byte p1);

}
