package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The ad the sign-in brought shows on the main menu while inside its time window; Send Me
 * Link asks the server (request 417), # searches its place, View Now hands its link to the phone.
 */
public class AdsTest {

    static void toMainMenu() throws Exception {
        // Backs out with command 2 at most five times and stops at the untitled main menu.
        for (int i = 0; i < 5 && Phone.title().length() > 0; i++) {
            Phone.command(2);
        }
        // The main menu only counts as ready once its first item carries the ad image again.
        Phone.waitUntil(() -> Phone.screen() instanceof AlertForm && ((AlertForm) Phone.screen()).getItem(0).image != null);
    }

    @Test
    public void theAdShowsOnTheMainMenuAndOffersItsLinkAndItsPlace() throws Exception {
        System.setProperty("gps.track", "stubs/track.txt");
        Phone.startAtMainMenu();
        List<String> asked = Phone.recordPlatformRequests();
        assertEquals(170, ((AlertForm) Phone.screen()).getItem(0).image.getWidth());

        Phone.key('*');
        Phone.waitForMessage("You must exit RoutePilot to view this.");
        // One step down moves the focus to Send Me Link, which goes to the server and not to the
        // phone.
        Phone.key(-2);
        Phone.select();
        Phone.waitForMessage("Text msg will be sent to you with link.");
        Phone.right();

        Phone.key('#');
        Phone.waitFor("Results");
        assertTrue(Phone.rows(), Phone.rows().contains("Corner Coffee"));
        toMainMenu();

        Object midlet = AppContext.getInstance().midlet;
        Phone.key('*');
        Phone.waitForMessage("You must exit RoutePilot to view this.");
        Phone.select();
        // Accepting the exit leaves the program; only once another MIDlet is current is the
        // request list checked.
        Phone.waitUntil(() -> MIDletBridge.getCurrentMIDlet() != midlet);
        // Only View Now reached the phone, and only once, with the ad's link.
        assertEquals(Arrays.asList("http://ads.example/1"), asked);
    }
}
