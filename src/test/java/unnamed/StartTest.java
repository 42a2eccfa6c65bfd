/*
 * The splash is timed, then the Terms of Use text is checked, and EXIT and YES are taken on that
 * screen.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The splash, then the terms of use from the server; YES goes on to the login, EXIT asks first. */
public class StartTest {

    @Test
    public void theSplashShowsFirstThenTheTermsFromTheServer() throws Exception {
        Phone.start();
        Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                return Phone.screen() != null;
            }
        });
        // The first screen seen is the splash; its time stamp measures how long it stays.
        long shown = System.currentTimeMillis();
        GameScreen splash = Phone.screen();
        assertTrue(splash.titleLabel == null && splash.bodyPanel.getChild(0) instanceof ScrollingLabel);
        Phone.waitFor("Terms of Use");
        // The terms must come at least 2500 ms after the splash appeared.
        assertTrue(System.currentTimeMillis() - shown >= 2500);
        assertTrue(((AlertForm) Phone.screen()).getItem(0).text.indexOf("do not use it while driving") >= 0);

        // EXIT asks to confirm, and the left key there returns to the terms.
        Phone.left();
        Phone.waitFor("Confirm");
        Phone.left();
        Phone.waitFor("Terms of Use");
        Phone.right();
        Phone.waitFor("Login");
    }
}
