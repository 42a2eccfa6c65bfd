package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * After sign-in the startup check (request 414) keeps what the server sends, then the warning
 * shows; a newer version the server knows is offered after it, and Upgrade Now opens its download.
 */
public class StartupCheckTest {

    @Test
    public void theStartupCheckKeepsTheServersCreditsBeforeTheWarningThenOffersTheUpgrade() throws Exception {
        // This is the version the server reports as newest; the upgrade offer below depends on it.
        System.setProperty("newest.version", "5.3.0");
        Phone.start();
        Phone.toWarning();
        assertTrue(UserStore.getAttributions().indexOf("from the stand-in's data file") >= 0);
        assertTrue(AppContext.pendingSync);

        Phone.right();
        Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                return Phone.rows().endsWith("is available. Upgrade now?\n");
            }
        });
        assertTrue(Phone.rows(), Phone.rows().startsWith("Upgrade Now\nRemind Me Later\n"));
        // Recording starts before Upgrade Now so the download request is caught. It must be the
        // only request asked for.
        List<String> asked = Phone.recordPlatformRequests();
        final MIDlet midlet = AppContext.getInstance().midlet;
        Phone.select();
        // Once the download is asked for, the running MIDlet changes, which marks the program's
        // exit.
        Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                return MIDletBridge.getCurrentMIDlet() != midlet;
            }
        });
        assertEquals(Arrays.asList("http://127.0.0.1:" + Phone.port + "/RouteMate.jar"), asked);
    }
}
