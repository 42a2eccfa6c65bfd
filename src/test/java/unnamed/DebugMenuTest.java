/*
 * Types the hidden key sequence on the exit question and checks each debug screen it opens, along
 * with the settings saved in UserStore and the record stores. Every debug(key) call first waits
 * for the Confirm screen, so each step must end back on that screen: command 2 closes a screen,
 * and saving the server address returns there by itself. The 1 screen is opened twice, once to
 * save a preset row and once to save an address typed in the IP field. The 3 screen comes last,
 * and afterwards no record store named serveraddress is left.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** #, *, 1, 3 within 3 s on an AppController screen (here the exit question), then a key. */
public class DebugMenuTest {

    /**
     * The wait keeps the sequence from being typed before the exit question is up; # * 1 3 and the
     * chosen key are sent as one string.
     */
    static void debug(char key) throws Exception {
        Phone.waitFor("Confirm");
        Phone.type("#*13" + key);
    }

    @Test
    public void theHiddenKeysOpenTheDebugScreens() throws Exception {
        Phone.startAtMainMenu();
        // The left soft key on the main menu brings up the exit question that debug waits for.
        Phone.left();
        debug('4');
        Phone.waitUntil(() -> Phone.rows().startsWith(" 4085551212\n"));
        Phone.command(2);

        debug('5');
        Phone.waitFor("Change Gps Mode");
        ((AlertForm) Phone.screen()).focus(2);
        Phone.right();
        Phone.waitForMessage("Exit app after changing gps mode");
        assertEquals(2, UserStore.getGpsMode());

        debug('6');
        Phone.waitUntil(() -> Phone.screen().selectedIndex == 7);
        Phone.command(2);

        debug('7');
        Phone.waitUntil(() -> Phone.rows().contains(",logininfo\n"));
        Phone.command(2);

        // the server address: a preset row, saved as the program's own setting
        debug('1');
        Phone.waitUntil(() -> Phone.screen().selectedIndex == 2);
        ((AlertForm) Phone.screen()).focus(1);
        Phone.right();
        Phone.waitFor("Confirm");
        assertEquals("127.0.0.1:" + Phone.port, UserStore.getServerAddress());
        // and one typed in the IP field (* for digits), saved by GO, the sequence a second time
        debug('1');
        Phone.waitUntil(() -> Phone.screen().selectedIndex == 2);
        ((AlertForm) Phone.screen()).focus(0);
        // Sixteen clear presses empty the field before the new address is typed.
        for (int i = 0; i < 16; i++) {
            Phone.key(UiHelper.renderer.clearKey);
        }
        Phone.type("*127.0.0.1:" + Phone.port + ":" + Phone.port);
        Phone.right();
        Phone.waitFor("Confirm");
        assertEquals("127.0.0.1:" + Phone.port + ":" + Phone.port, UserStore.getServerAddress());

        debug('2');
        Phone.waitUntil(() -> Phone.screen().selectedIndex == 3);
        assertNull(UserStore.loadLoginInfo());
        Phone.command(2);

        debug('3');
        Phone.waitUntil(() -> Phone.screen().selectedIndex == 4);
        // listRecordStores gives null when no store exists, so both null and a list without
        // serveraddress pass; the message shows the list on failure.
        assertTrue(Arrays.toString(RecordStore.listRecordStores()), RecordStore.listRecordStores() == null
                || !Arrays.asList(RecordStore.listRecordStores()).contains("serveraddress"));
    }
}
