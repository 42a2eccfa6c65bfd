package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/**
 * The server's feedback questions answered and sent (request 3), a referral code (2) and
 * the cancellation of the subscription (303) with the server's message.
 */
public class AccountTest {

    @Test
    public void feedbackReferralAndCancellationReachTheServer() throws Exception {
        Phone.startAtMainMenu();
        Phone.command(104);
        Phone.waitFor("Tools & Extras");
        Phone.command(104);
        Phone.waitFor("About");
        Phone.command(103);
        Phone.waitFor("Feedback");
        assertEquals("Ease of use:\nRoute quality:\nWould you recommend it:\nSubmit\n", Phone.rows());
        ((AlertForm) Phone.screen()).focus(1);
        Phone.key(-4);
        Phone.command(4);
        Phone.waitForMessage("Submitted successfully.");
        // The answers are kept in UserStore.configOptions in the order of the questions.
        assertEquals(Arrays.asList("Very easy", "Fair", "Yes"), Arrays.asList(UserStore.configOptions));
        Phone.right();

        // the About list leaves the referral row out (UserStore.isSupported); its screen still checks the code
        Phone.command(105);
        Phone.waitFor("Referral");
        Phone.type("ABC12");
        Phone.command(4);
        Phone.waitForMessage("Referral Code must be 10 digits.");
        Phone.right();
        // The field is not cleared after the rejection, so these five follow the first five when
        // it is sent again.
        Phone.type("34567");
        Phone.command(4);
        Phone.waitForMessage("Submitted successfully.");
        Phone.right();

        Phone.command(104);
        Phone.waitFor("About");
        Phone.command(117);
        Phone.waitFor("Cancellation");
        // The right soft key confirms; the server's message names the subscriber number.
        Phone.right();
        Phone.waitForMessage("Your subscription for 4085551212 is cancelled.");
    }
}
