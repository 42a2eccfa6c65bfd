/*
 * Checks the main menu's four options, opens Tools & Extras and comes back. The menu keeps Tools &
 * Extras focused, and three UP presses then reach Drive To. Inside Drive To, Favorites has the
 * focus.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest {

    static String focused() {
        return ((AlertForm) Phone.screen()).getSelectedItem().getText();
    }

    @Test
    public void theMenuOffersTheFourJobsAndKeepsTheLastChoice() throws Exception {
        Phone.startAtMainMenu();
        AlertForm menu = (AlertForm) Phone.screen();
        String[] options = {"Drive To", "Search", "Maps & Traffic", "Tools & Extras"};
        for (int i = 0; i < options.length; i++) {
            // The options begin at row 1, so option i is at row i + 1.
            assertEquals(options[i], menu.getItem(i + 1).getText());
        }
        Phone.key(-2);
        Phone.key(-2);
        Phone.key(-2);
        assertEquals("Tools & Extras", focused());
        Phone.select();
        Phone.waitFor("Tools & Extras");
        Phone.left();
        Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                // Coming back is not immediate, and the selection may be null while the screen
                // changes.
                return Phone.screen() instanceof AlertForm && ((AlertForm) Phone.screen()).getSelectedItem() != null
                        && "Tools & Extras".equals(focused());
            }
        });
        Phone.key(-1);
        Phone.key(-1);
        Phone.key(-1);
        Phone.select();
        Phone.waitFor("Drive To");
        assertEquals("Favorites", focused());
    }
}
