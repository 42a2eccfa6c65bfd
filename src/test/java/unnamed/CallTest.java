package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Calls: a result's Call and Support Info's CALL hand the number to the phone (a tel: request,
 * which MicroEmulator reports as a message).
 */
public class CallTest {

    /**
     * Vector, because the listener adds from the emulator's thread while the test thread reads.
     */
    static final Vector requests = new Vector();

    /**
     * Blocks until at least count tel: requests were seen; earlier ones stay in the list.
     */
    static void waitForRequest(final int count) throws Exception {
        Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                return requests.size() >= count;
            }
        });
    }

    @Test
    public void aPlaceAndSupportAreCalledThroughThePhone() throws Exception {
        System.setProperty("gps.track", "stubs/track.txt");
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                // Messages without tel: are ignored; only the text from tel: on is kept.
                if (text.indexOf("tel:") >= 0) {
                    requests.addElement(text.substring(text.indexOf("tel:")));
                }
            }
        });
        PlaceSearch.openFirstResult("coffee", "Corner Coffee");
        // One step down from the first row selects Call.
        Phone.key(-2);
        Phone.select();
        Phone.waitFor("Call");
        Phone.right();
        waitForRequest(1);
        assertEquals("tel:4085550101", requests.elementAt(0));
        // BACK leaves the call screen for the details
        Phone.left();
        Phone.waitFor("Corner Coffee");

        // back to the main menu, then Tools & Extras > About > Support Info
        for (int i = 0; i < 4; i++) {
            SearchTest.closeMessage();
            Phone.left();
            Thread.sleep(300);
        }
        // the main menu keeps Search, the last choice
        Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                return Phone.screen() instanceof AlertForm && ((AlertForm) Phone.screen()).getSelectedItem() != null
                        && "Search".equals(((AlertForm) Phone.screen()).getSelectedItem().getText());
            }
        });
        // Two steps down from Search reach Tools & Extras, so this depends on the main menu's
        // order.
        Phone.key(-2);
        Phone.key(-2);
        Phone.select();
        Phone.waitFor("Tools & Extras");
        // Four steps down reach About, and one more below it reaches Support Info.
        for (int i = 0; i < 4; i++) {
            Phone.key(-2);
        }
        Phone.select();
        Phone.waitFor("About");
        Phone.key(-2);
        Phone.select();
        Phone.waitFor("Support Info");
        Phone.right();
        waitForRequest(2);
        assertEquals("tel:611", requests.elementAt(1));
    }
}
