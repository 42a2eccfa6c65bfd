package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void theSplashShowsFirstThenTheTermsFromTheServer() throws Exception {
        Phone.start();
        Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                return Phone.screen() != null;
            }
        });
        GameScreen splash = Phone.screen();
        assertTrue(splash.titleLabel == null && splash.bodyPanel.getChild(0) instanceof ScrollingLabel);
        Phone.waitFor("Terms of Use");
    }
}
