package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 4: after sign-in the startup check (request 414) keeps what the server sends, then the warning shows. */
public class StartupCheckTest {

    @Test
    public void theStartupCheckKeepsTheServersCreditsBeforeTheWarning() throws Exception {
        Phone.start();
        Phone.toWarning();
        assertTrue(UserStore.getAttributions().indexOf("from the stand-in's data file") >= 0);
        assertTrue(AppContext.pendingSync);
    }
}
