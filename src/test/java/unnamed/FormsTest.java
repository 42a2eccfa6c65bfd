package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * The main menu (AppController screen 3) as an AlertForm: keys move its focus, and the chosen
 * option's command goes to the screen's listener; a dialog over it takes the keys while it is open.
 */
public class FormsTest {
    static final int UP = -1;
    static final int DOWN = -2;

    /**
     * Collects the commands sent; a Vector's toString gives the "[104, 104, 102]" form the asserts
     * compare.
     */
    final Vector sent = new Vector();

    String focused(AlertForm form) {
        return form.getSelectedItem().getText();
    }

    @Test
    public void theMenuMovesItsFocusWithTheKeysAndSendsTheChosenCommand() throws Exception {
        Phone.startAtMainMenu();
        AlertForm menu = (AlertForm) Phone.screen();
        // This listener replaces the screen's own, so chosen commands are recorded instead of
        // acted on.
        menu.listener = new ScreenListener() {
            public void handleExtraCommand(GameScreen screen, int command) {
                sent.addElement(new Integer(command));
            }
        };
        // UP on the first option and DOWN on the last one keep the focus where it is
        Phone.key(UP);
        assertEquals("Drive To", focused(menu));
        Phone.key(DOWN);
        // The order is Drive To, Search, Maps & Traffic, Tools & Extras; two DOWNs from Drive To
        // reach the third.
        Phone.key(DOWN);
        assertEquals("Maps & Traffic", focused(menu));
        Phone.key(DOWN);
        Phone.key(DOWN);
        assertEquals("Tools & Extras", focused(menu));
        assertTrue(sent.isEmpty());

        // Select and the right soft key both send Tools & Extras' 104; the digit 2 then sends 102,
        // the second option's, while the focus stays put.
        Phone.select();
        Phone.right();
        // a digit chooses its option whatever has the focus
        Phone.key('2');
        assertEquals("[104, 104, 102]", sent.toString());
        assertEquals("Tools & Extras", focused(menu));

        // a dialog takes the keys: DOWN moves between its options, select sends the one chosen
        menu.showOptionsDialog("Pick one", new int[] {55, 19}, new int[] {901, 902}, false);
        sent.removeAllElements();
        Phone.key(DOWN);
        Phone.select();
        assertEquals("[902]", sent.toString());
        assertFalse(menu.dialog != null && menu.dialog.visible);
        assertEquals("Tools & Extras", focused(menu));

        // a message closes with its CLOSE soft key and sends nothing
        menu.showMessage("Nothing found.");
        assertTrue(menu.dialog.visible);
        Phone.right();
        assertFalse(menu.dialog != null && menu.dialog.visible);
        // Still only 902: closing the message added nothing.
        assertEquals("[902]", sent.toString());
    }
}
