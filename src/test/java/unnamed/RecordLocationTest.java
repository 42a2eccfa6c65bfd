/*
 * Replays the stub GPS track and waits for its final fix. It then opens Record Location from the
 * Tools & Extras list and checks the Create Favorite form: the address of that fix, and a label
 * that starts the address. Saving must leave exactly one favorite, with that label.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * Tools > Record Location: the fix turned into an address opens Create Favorite, which saves it.
 */
public class RecordLocationTest {

    @Test
    public void theFixBecomesANewFavoriteWithItsAddress() throws Exception {
        System.setProperty("gps.track", "stubs/track.txt");
        Phone.startAtMainMenu();
        // the replay at its last fix, near 500 E Washington Ave
        Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                Vector fixes = AppContext.gpsProvider.getSamples(1);
                // A null or empty sample list means there is no fix yet, and the wait keeps
                // polling.
                PersistentState fix = fixes == null || fixes.size() == 0 ? null : (PersistentState) fixes.firstElement();
                return fix != null && fix.kind == MapsAndTrafficTest.END_LAT && fix.subKind == MapsAndTrafficTest.END_LON;
            }
        });
        // Three moves down, then select, reach the Tools & Extras entry of the main menu.
        Phone.key(-2);
        Phone.key(-2);
        Phone.key(-2);
        Phone.select();
        Phone.waitFor("Tools & Extras");
        assertEquals("Record Location", ((AlertForm) Phone.screen()).getSelectedItem().getText());
        Phone.select();
        Phone.waitFor("Create Favorite");
        AlertForm form = (AlertForm) Phone.screen();
        assertEquals("Address:", form.getItem(0).getText());
        assertTrue(form.getItem(0).getValue(), form.getItem(0).getValue().endsWith("500 E Washington Ave,Sunnyvale CA"));
        String label = form.getItem(2).getText();
        // The suggested label must be a non-empty prefix of the address value.
        assertTrue(label, label.length() > 0 && form.getItem(0).getValue().startsWith(label));

        assertEquals("Save", form.getSelectedItem().getText());
        Phone.select();
        Phone.waitForMessage(FavoritesController.addressSavedMessage);
        Vector saved = UserStore.getFavorites();
        assertEquals(1, saved.size());
        assertEquals(label, ((FavoritePlace) saved.firstElement()).label);
    }
}
