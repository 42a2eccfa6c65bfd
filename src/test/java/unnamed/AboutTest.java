package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** About's details, support number, the PIN the server holds (request 111) and the terms. */
public class AboutTest {

    /**
     * Sends the command, then blocks until a screen with this title shows, so the next step acts
     * on that screen.
     */
    static void open(int command, String title) throws Exception {
        Phone.command(command);
        Phone.waitFor(title);
    }

    @Test
    public void detailsSupportPinAndTermsOpenFromAbout() throws Exception {
        Phone.startAtMainMenu();
        List<String> asked = Phone.recordPlatformRequests();
        open(104, "Tools & Extras");
        open(104, "About");
        open(100, "About");
        assertEquals("RouteMate", ((ScrollingLabel) Phone.screen().bodyPanel.getChild(0)).text);
        // the version and build of the MIDlet's descriptor
        assertEquals("Version: " + AppInfo.appVersion, ((ScrollingLabel) Phone.screen().bodyPanel.getChild(1)).text);
        assertEquals("Build: 1", ((ScrollingLabel) Phone.screen().bodyPanel.getChild(2)).text);
        // Command 2 goes back; each detail screen is opened again from About.
        open(2, "About");
        // showing the support number calls nobody: only CALL does
        open(101, "Support Info");
        // Gives a stray dial request half a second to arrive, so the zero count below means none
        // was made.
        Thread.sleep(500);
        assertEquals(0, asked.size());
        Phone.right();
        assertEquals(Arrays.asList("tel:611"), asked);
        open(2, "About");
        open(102, "PIN #");
        // Rows() ends every row with a newline, so a single row still has one.
        assertEquals("1234\n", Phone.rows());
        open(2, "About");
        open(104, "Terms & Conditions");
    }
}
