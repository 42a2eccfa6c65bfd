/*
 * Drives the phone from start to the driving warning. The left key asks for confirmation, and a
 * second left goes back to the warning. The right key then raises a dialog over it, and moving
 * down and selecting ends on a form whose selected item is Drive To.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The driving warning after sign-in, then the tour offer of a first start, then the main menu. */
public class WarningTest {

    @Test
    public void exitAsksFirstAgreeOffersTheTourAndSkippingItOpensTheMainMenu() throws Exception {
        Phone.start();
        Phone.toWarning();
        Phone.left();
        Phone.waitFor("Confirm");
        Phone.left();
        Phone.waitFor("Warning");
        Phone.right();
        Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                return Phone.screen().dialog != null && Phone.screen().dialog.visible;
            }
        });
        assertEquals("Warning", Phone.title());
        // Key code -2 moves down one choice in the dialog before it is selected.
        Phone.key(-2);
        Phone.select();
        Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                // The instanceof check guards the cast, and the null check waits until the form
                // has a selection, because the screen can change before either holds.
                return Phone.screen() instanceof AlertForm && ((AlertForm) Phone.screen()).getSelectedItem() != null
                        && "Drive To".equals(((AlertForm) Phone.screen()).getSelectedItem().getText());
            }
        });
    }
}
