package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** EXIT asks first, NO goes back; pause and resume keep the screen; YES ends the program. */
public class ExitTest {

    @Test
    public void exitAsksNoReturnsPauseKeepsTheScreenYesEndsTheProgram() throws Exception {
        Phone.startAtMainMenu();
        final Displayable menu = Phone.current();
        Phone.left();
        Phone.waitFor("Confirm");
        // On Confirm the left soft key is NO, which shows the same menu object again.
        Phone.left();
        Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                return Phone.current() == menu;
            }
        });

        final MIDlet midlet = AppContext.getInstance().midlet;
        // Pauses and resumes through the emulator's access object, as the platform itself would.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        assertTrue(UiHelper.isPaused);
        MIDletBridge.getMIDletAccess(midlet).startApp();
        assertFalse(UiHelper.isPaused);
        // After the resume the display still shows the same menu, with its focus unchanged.
        assertSame(menu, Display.getDisplay(midlet).getCurrent());
        assertEquals("Drive To", ((AlertForm) menu).getSelectedItem().getText());

        // the phone's left soft key gives the screen its EXIT command
        GameScreen shown = (GameScreen) menu;
        shown.commandAction(shown.leftCommand, shown);
        Phone.waitFor("Confirm");
        // Until YES the program keeps running and stays the current MIDlet.
        assertSame(midlet, MIDletBridge.getCurrentMIDlet());
        // The right soft key is YES.
        Phone.right();
        // the emulator's launcher takes over once the program has ended
        Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                return MIDletBridge.getCurrentMIDlet() != midlet;
            }
        });
    }
}
