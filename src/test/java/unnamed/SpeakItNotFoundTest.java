package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Speak It on Drive To > Airport: words the server finds no airport for get the not-found message
 * and the prompt with a field to type in; said again, the airport is found and the drive to it
 * starts.
 */
public class SpeakItNotFoundTest {

    @Test
    public void anAirportNotFoundIsSaidAgainAndDrivenTo() throws Exception {
        System.setProperty("gps.track", "stubs/track.txt");
        // Recordings are answered in turn from this list, split at '|'. The first finds no airport
        // and the second is said again.
        System.setProperty("speech", "nowhere field|sjc");
        Phone.startAtMainMenu();
        Phone.select();
        Phone.waitFor("Drive To");
        Phone.choose("Airport");
        // Type It or Speak It
        SearchTest.waitForScreen(14);
        SearchTest.closeMessage();
        Phone.key(-2);
        Phone.select();
        Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                return Phone.screen().selectedIndex == -50;
            }
        });
        SpeakItTest.talk();
        Phone.waitForMessage("Airport not found.");
        // After the not-found message, the prompt's first item carries a text field to type the
        // airport in.
        assertTrue(Phone.rows(), ((AlertForm) Phone.screen()).getItem(0).editor != null);
        SearchTest.closeMessage();

        SpeakItTest.talk();
        // Both the screen id and the text are checked, so an earlier screen with the same id does
        // not pass.
        Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                return Phone.screen() != null && Phone.screen().selectedIndex == -70
                        && SpeakItTest.lines().indexOf("San Jose International Airport (SJC)") >= 0;
            }
        });
        // taken after a moment: the route to it is asked for and guidance starts
        Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                return Phone.current() instanceof StatusScreen;
            }
        });
    }
}
