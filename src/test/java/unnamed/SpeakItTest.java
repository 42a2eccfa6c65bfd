package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Speak It on Search: the city and then the business are said with TALK held; each recording goes
 * to the server (request 420), a single answer is taken after a moment, several come as Did You
 * Mean?, and the place picked is searched as a typed one would be.
 */
public class SpeakItTest {

    /** No capture runs: the code's own warm-up capture is over. */
    static final Phone.Check noCapture = new Phone.Check() {
        public boolean ok() {
            return !VoiceRecorder.getInstance().isCapturing();
        }
    };

    /** Holds TALK while the user speaks, once the code's own warm-up capture is over. */
    static void talk() throws Exception {
        // Each hold waits until no capture runs, so it never overlaps the warm-up capture.
        Phone.waitUntil(noCapture);
        Phone.hold(UiHelper.renderer.talkKeyCode, 1500);
    }

    /** The lines of text on the shown screen's body, as the recognised answer is shown. */
    static String lines() {
        // Only ScrollingLabel children count. Each is followed by a newline, so a search can find
        // one line among several.
        StringBuffer text = new StringBuffer();
        FocusContainer body = Phone.screen().bodyPanel;
        for (int i = 0; i < body.getChildCount(); i++) {
            if (body.getChild(i) instanceof ScrollingLabel) {
                text.append(((ScrollingLabel) body.getChild(i)).text).append('\n');
            }
        }
        return text.toString();
    }

    @Test
    public void aBusinessSaidInASaidCityIsSearchedThere() throws Exception {
        System.setProperty("gps.track", "stubs/track.txt");
        // what the user says, one utterance a recording (the capture stand-in's input)
        System.setProperty("speech", "left unsaid|mountain view|restaurant");
        Phone.startAtMainMenu();
        Phone.key(-2);
        Phone.select();
        Phone.waitFor("Search");
        SearchTest.closeMessage();
        Phone.key(-2);
        Phone.select();
        // Where would you like to search? Somewhere Else
        Phone.waitForMessage("Where would you like to search?");
        Phone.key(-2);
        Phone.select();
        Phone.waitFor("City & State");
        // BACK on Now Recording... stops that recording; TALK held again records anew
        Phone.waitUntil(noCapture);
        final GameScreen prompt = Phone.screen();
        // Press and release go through the event thread one at a time, not through hold, so BACK
        // can come while TALK is down.
        Phone.onEventThread(new Runnable() {
            public void run() {
                prompt.keyPressed(UiHelper.renderer.talkKeyCode);
            }
        });
        Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                return Phone.screen().selectedIndex == -60;
            }
        });
        // The recording runs a moment before BACK stops it.
        Thread.sleep(800);
        Phone.left();
        Phone.onEventThread(new Runnable() {
            public void run() {
                prompt.keyReleased(UiHelper.renderer.talkKeyCode);
            }
        });
        Phone.waitFor("City & State");
        talk();
        // one city: shown, then taken after a moment
        Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                return Phone.screen().selectedIndex == -70;
            }
        });
        // This is the city as shown, with no space after the comma.
        assertTrue(lines(), lines().indexOf("Mountain View,CA") >= 0);
        Phone.waitFor("Search Near Mountain View");
        talk();
        Phone.waitFor("Did You Mean?");
        // Two businesses match, so Did You Mean? lists both and the first is picked.
        assertTrue(Phone.rows(), Phone.rows().startsWith("Castro Pizza Kitchen\nTaqueria del Sol\n"));
        Phone.select();
        Phone.waitFor("Results");
        SearchTest.closeMessage();
        // The picked name is searched as a typed one would be, which gives that one place.
        assertEquals(1, ((AlertForm) Phone.screen()).getItemCount());
        assertTrue(SearchTest.row(0), SearchTest.row(0).endsWith("Castro Pizza Kitchen"));
    }
}
