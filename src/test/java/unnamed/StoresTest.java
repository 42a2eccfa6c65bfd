/*
 * A keyed store is written, closed and reopened to check replaced and removed keys. Then
 * preferences, the server address and the GPS mode are saved and read back.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

/** The record stores, in the program's own record store context (MicroEmulator's, in memory). */
public class StoresTest {

    /**
     * The phone is started once for the class, so the stores open in its context.
     */
    @BeforeClass
    public static void phone() throws Exception {
        Phone.start();
        Phone.waitFor("Terms of Use");
    }

    @Test
    public void keyedRecordsReadBackAfterTheStoreIsClosedAndOpenedAgain() {
        KeyedRecordStore store = new KeyedRecordStore("storetest", true);
        store.write(new Integer(7), new byte[] {1, 2, 3});
        store.write(new Integer(9), new byte[] {9});
        // Writing key 7 again replaces its bytes, so the count below is 2, not 3.
        store.write(new Integer(7), new byte[] {4, 5});
        store.close();

        KeyedRecordStore again = new KeyedRecordStore("storetest", true);
        assertEquals(2, again.count());
        assertArrayEquals(new byte[] {4, 5}, again.serialize(new Integer(7)));
        assertArrayEquals(new byte[] {9}, again.serialize(new Integer(9)));
        again.remove(new Integer(9));
        again.close();
        // the same object opens the store again on demand
        assertFalse(again.contains(new Integer(9)));
        assertNull(again.serialize(new Integer(9)));
        assertArrayEquals(new byte[] {4, 5}, again.serialize(new Integer(7)));
        again.close();
    }

    @Test
    public void preferencesSavedAreThoseLoadedAtTheNextStart() throws Exception {
        // Cloned so the edits do not touch the live array before it is saved.
        int[] chosen = (int[]) PrefFlags.values.clone();
        // Flips the flag: 0 becomes 1 and 1 becomes 0.
        chosen[1] = 1 - chosen[1];
        chosen[4] = 2;
        // The saved array is a copy, so the later reset cannot change the expected values.
        PrefFlags.values = (int[]) chosen.clone();
        UserStore.savePrefConfig();
        // A zeroed array, so the assert passes only if loading fills every value.
        PrefFlags.values = new int[chosen.length];
        UserStore.loadPrefConfig();
        assertArrayEquals(chosen, PrefFlags.values);

        // The server address and GPS mode each read back what was just set.
        UserStore.setServerAddress("127.0.0.1:44110");
        assertEquals("127.0.0.1:44110", UserStore.getServerAddress());
        UserStore.saveGpsMode((byte) 2);
        assertEquals(2, UserStore.getGpsMode());
    }
}
