package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 4: after sign-in the startup check (request 414) keeps what the server sends, then the warning shows. */
public class StartupCheckTest {

    @Test
    public void theStartupCheckKeepsTheServersCreditsBeforeTheWarning() throws Exception {
        Phone.start();
        Phone.waitFor("Terms of Use");
        Phone.right();
        Phone.waitFor("Login");
        Phone.type("4085551212");
        Phone.right();
        Phone.waitFor("pin");
        Phone.type("1234");
        Phone.right();
        Phone.waitFor("Warning");
        assertTrue(UserStore.getAttributions().indexOf("from the stand-in's data file") >= 0);
        assertTrue(AppContext.pendingSync);
    }
}
