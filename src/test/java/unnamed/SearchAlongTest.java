package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Search Along while navigating to 500 E Washington Ave: the coffee places near the route, and
 * Drive To on one of them replaces the route.
 */
public class SearchAlongTest {

    static String focused() {
        return ((AlertForm) Phone.screen()).getSelectedItem().getText();
    }

    /** Moves the focus down to the row that starts with text, and chooses it. */
    static void choose(final String text) throws InterruptedException {
        // Each poll that misses presses down once, so the focus moves one row per check. An
        // interrupt ends the wait, and select then takes whatever is focused.
        Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                try {
                    if (focused() != null && focused().startsWith(text)) {
                        return true;
                    }
                    Phone.key(-2);
                    return false;
                } catch (InterruptedException e) {
                    return true;
                }
            }
        });
        Phone.select();
    }

    /** Search Along, and Type It in the Search Input popup. */
    static void openSearch() throws InterruptedException {
        // Command 117 opens the Search Input popup; select takes Type It.
        Phone.command(117);
        Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                return Phone.screen().hintBubble != null && Phone.screen().hintBubble.visible;
            }
        });
        Phone.select();
        Phone.waitFor("Search");
    }

    @Test
    public void searchesNearTheRouteAndDriveToAResultReplacesTheRoute() throws Exception {
        Phone.startAtMainMenu();
        // Slot 2 of the preferences is Guidance View; set before the drive starts.
        PrefFlags.values[2] = 0;
        NavigationTest.driveToAddress("500 E Washington", "94086");
        final int atStart = NavigationTest.turnScreen("E Washington Ave").distance;

        // back from the search, guidance goes on
        openSearch();
        Phone.left();
        // Guidance still running shows as the distance to the turn falling by more than 100.
        NavigationTest.driveUntil(37.37700, -122.03050, 180, new Phone.Check() {
            public boolean ok() {
                return NavigationTest.turns() != null && NavigationTest.turns().distance < atStart - 100;
            }
        });

        openSearch();
        Phone.type("Coffee");
        choose("Done");
        Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                // The Where: row appears once the typed search is accepted.
                return "Where:".equals(((AlertForm) Phone.screen()).getItem(2).getText());
            }
        });
        choose("Search");
        Phone.waitFor("Results");
        AlertForm results = (AlertForm) Phone.screen();
        // the third coffee place, 2.6 km north of the route, is not near it
        assertEquals(2, results.getItemCount());
        assertTrue(results.getItem(0).getText().endsWith("Corner Coffee"));
        assertTrue(results.getItem(1).getText().endsWith("Bean There Cafe"));
        // Results are numbered; "2." is the second, Bean There Cafe.
        choose("2.");
        Phone.waitFor("Bean There Cafe");
        choose("Drive To");
        TurnIconScreen turns = NavigationTest.turnScreen("W El Camino Real");
        assertEquals("Turn right onto W El Camino Real", turns.detail);
    }
}
