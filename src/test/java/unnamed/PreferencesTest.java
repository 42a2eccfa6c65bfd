/*
 * Walks to the Preferences screen from the main menu and checks that the unpaid guide tone is
 * refused. It then changes the first two rows, saves them, reloads the stored config and reads the
 * labels back. The helper chosen reads a row's current choice text from its ImageItem.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The server's preference rows, saved and read back at the next start; unpaid tones stay grey. */
public class PreferencesTest {

    static String chosen(int row) {
        ImageItem item = ((AlertForm) Phone.screen()).getItem(row);
        // choices holds the row's options, and getIndex gives the selected one.
        return item.choices[item.getIndex()];
    }

    @Test
    public void changedRowsAreSavedForTheNextStartAndAnUnpaidToneIsRefused() throws Exception {
        Phone.startAtMainMenu();
        Phone.command(104);
        Phone.waitFor("Tools & Extras");
        Phone.command(103);
        Phone.waitFor("Preferences");
        assertTrue(Phone.rows(), Phone.rows().startsWith("Route Style:\nDistance Units:\nGuidance View:\n"));
        assertEquals("Fastest", chosen(0));

        // the guide tone row checks the website purchases first; none were made
        ((AlertForm) Phone.screen()).focus(4);
        Phone.select();
        Phone.waitForMessage("Check for new website purchases?");
        Phone.select();
        Phone.waitFor("Select Guide Tone");
        // The unpaid tone in row 1 has this text colour, and choosing it below is refused.
        assertEquals(8421504, ((AlertForm) Phone.screen()).getItem(1).textColor);
        Phone.command(101);
        Phone.waitForMessage("You must first purchase this voice at pathway.example");
        Phone.right();
        Phone.command(100);
        Phone.waitFor("Preferences");

        AlertForm form = (AlertForm) Phone.screen();
        form.focus(0);
        // Key -4 steps the focused row to its next choice: Fastest becomes Shortest, and the units
        // row becomes Kilometers.
        Phone.key(-4);
        form.focus(1);
        Phone.key(-4);
        assertEquals("Shortest", chosen(0));
        assertEquals("Kilometers", chosen(1));
        Phone.right();
        Phone.waitForMessage("Saved successfully.");

        // the next start reads the saved values back
        PrefFlags.values = new int[] {1, 1, 2, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        // loadPrefConfig reads what the save stored, so the labels for slots 0 and 1 must be the
        // choices made above.
        UserStore.loadPrefConfig();
        assertEquals("Shortest", UserStore.getPrefLabel(0, PrefFlags.values[0]));
        assertEquals("Kilometers", UserStore.getPrefLabel(1, PrefFlags.values[1]));
    }
}
