/*
 * A phone number, then a PIN, is entered with each wrong length rejected by a message. The stored
 * login is checked after that, and a new LoginFlow is shown to skip the prompt.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;

/** Phone number, then PIN, signs in; the sign-in is kept, so the next start skips it. */
public class SignInTest {

    @Test
    public void aTenDigitNumberAndAFourDigitPinSignInAndTheSignInIsKept() throws Exception {
        Phone.start();
        Phone.waitFor("Terms of Use");
        Phone.right();
        Phone.waitFor("Login");
        // Nine digits: the invalid-number message is expected.
        Phone.type("408555121");
        Phone.right();
        Phone.waitForMessage("Your phone number is invalid.");
        Phone.right();
        // The tenth digit is appended to the kept field, giving 4085551212.
        Phone.type("2");
        Phone.right();
        Phone.waitFor("pin");

        // Three digits get the 4-digit PIN message.
        Phone.type("123");
        Phone.right();
        Phone.waitForMessage("Please type in 4-digit pin number.");
        Phone.right();
        Phone.key(-2);
        Phone.select();
        Phone.waitForMessage("4085551212 has no PIN yet");
        Phone.right();
        Phone.key(-1);
        // Appended to the 123 still in the field, this makes the PIN 1234.
        Phone.type("4");
        Phone.right();
        Phone.waitFor("Warning");

        Vector kept = UserStore.loadLoginInfo();
        assertEquals("4085551212", kept.elementAt(0));
        assertEquals("1234", kept.elementAt(1));
        // the next start, after its splash, goes straight on with the kept sign-in
        final Vector events = new Vector();
        // A parent with no screens only records what the flow reports to it.
        new LoginFlow(new ScreenState(null) {
            public Displayable createScreen(int id) {
                return null;
            }

            public void onChildEvent(ScreenState child, int event) {
                events.addElement(new Integer(event));
            }
        });
        // The flow reports a single event, 4, as soon as it is built.
        assertEquals(1, events.size());
        assertEquals(new Integer(4), events.elementAt(0));
    }
}
