package unnamed;

import org.junit.Test;

/** A number without a plan gets the plan offer at sign-in; a purchase fails, as the stand-in answers unpaid. */
public class PlanOfferTest {

    /**
     * Only valid while an AlertForm with a focused item is shown.
     */
    static String focused() {
        return ((AlertForm) Phone.screen()).getSelectedItem().getText();
    }

    @Test
    public void aNumberWhosePlanWasCancelledIsOfferedThePlansAndTheUnpaidPurchaseFails() throws Exception {
        Phone.startAtMainMenu();
        // Taken at the main menu, so that the sign-in can later be started from it.
        ScreenState root = (ScreenState) Phone.screen().listener;
        Phone.key(-2);
        Phone.key(-2);
        Phone.key(-2);
        Phone.select();
        Phone.waitFor("Tools & Extras");
        for (int i = 0; i < 4; i++) {
            Phone.key(-2);
        }
        Phone.select();
        Phone.waitFor("About");
        // At most ten steps down; select then runs on whatever is focused, found or not.
        for (int i = 0; i < 10 && focused().indexOf("subscription") < 0; i++) {
            Phone.key(-2);
        }
        Phone.select();
        Phone.waitFor("Cancellation");
        Phone.right();
        Phone.waitForMessage("is cancelled");

        // the number signs in again on a phone that keeps no sign-in
        UserStore.clearLoginInfo();
        // Building the flow starts the sign-in from the main menu's state.
        new LoginFlow(root);
        Phone.waitFor("Terms of Use");
        Phone.right();
        Phone.waitFor("Login");
        Phone.type("4085551212");
        Phone.right();
        Phone.waitFor("pin");
        Phone.type("1234");
        Phone.right();
        Phone.waitFor("Route Guide");
        // Choosing the offered plan; the purchase is answered as unpaid.
        Phone.select();
        Phone.waitForMessage("Purchase failed. Please try again later.");
    }
}
