package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Search, typed: a name nothing matches gets the no-match message; all places near the GPS
 * position come nearest first, seven a page, and sort by rating from the options menu.
 */
public class SearchTest {

    /**
     * Closes a message dialog if one is up and does nothing otherwise, so it can follow screens
     * that may or may not show one.
     */
    static void closeMessage() throws Exception {
        if (Phone.screen().dialog != null && Phone.screen().dialog.visible) {
            Phone.select();
        }
    }

    /**
     * Text of item i on the shown screen; a screen that is not an AlertForm throws
     * ClassCastException.
     */
    static String row(int i) {
        return ((AlertForm) Phone.screen()).getItem(i).getText();
    }

    /**
     * The item count is checked first so row(i) never reads past the items while a page is still
     * filling.
     */
    static void waitForRow(final int i, final String part) throws Exception {
        Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                return Phone.screen() instanceof AlertForm && ((AlertForm) Phone.screen()).getItemCount() > i
                        && row(i).indexOf(part) >= 0;
            }
        });
    }

    /**
     * Screens are told apart by selectedIndex; a null screen during a switch is waited through.
     */
    static void waitForScreen(final int id) throws Exception {
        Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                return Phone.screen() != null && Phone.screen().selectedIndex == id;
            }
        });
    }

    /** The distance a result row starts with, in miles: "3. [452ft]% Name" or "4. [0.8mi]% Name". */
    static double miles(String row) {
        // The distance sits between the first '[' and the first ']'.
        String d = row.substring(row.indexOf('[') + 1, row.indexOf(']'));
        // Feet become miles at 5280 to the mile: "[452ft]" gives 452 / 5280, about 0.0856, and
        // "[0.8mi]" gives 0.8. Any other two-letter unit is read as miles.
        return d.endsWith("ft") ? Double.parseDouble(d.substring(0, d.length() - 2)) / 5280
                : Double.parseDouble(d.substring(0, d.length() - 2));
    }

    @Test
    public void allPlacesNearMeComeNearestFirstInPagesAndSortByRating() throws Exception {
        System.setProperty("gps.track", "stubs/track.txt");
        Phone.startAtMainMenu();
        Phone.key(-2);
        Phone.select();
        Phone.waitFor("Search");
        closeMessage();
        Phone.select();
        waitForScreen(43);
        // What: typing opens the keyword screen; Done brings the form back, then Search
        Phone.type("zzz");
        Phone.select();
        waitForScreen(43);
        Phone.key(-2);
        Phone.key(-2);
        Phone.key(-2);
        Phone.select();
        // A keyword nothing matches gives this message, not an empty result list.
        Phone.waitForMessage("No matches found for your search criteria.");
        closeMessage();

        Phone.key(-1);
        Phone.key(-1);
        Phone.key(-1);
        // One press for each letter of "zzz"; the empty field is checked below.
        for (int i = 0; i < 3; i++) {
            Phone.key(-8);
        }
        Phone.select();
        waitForScreen(43);
        assertEquals("", ((AlertForm) Phone.screen()).getFieldText(0));
        Phone.key(-2);
        Phone.key(-2);
        Phone.key(-2);
        Phone.select();
        Phone.waitFor("Results");
        closeMessage();
        // A full first page is seven rows, numbered from 1.
        assertEquals(7, ((AlertForm) Phone.screen()).getItemCount());
        assertTrue(row(0), row(0).startsWith("1. ["));
        for (int i = 1; i < 7; i++) {
            assertTrue(row(i - 1) + " / " + row(i), miles(row(i - 1)) <= miles(row(i)));
        }
        assertTrue(row(6), row(6).startsWith("7. "));

        Phone.key(-4);
        waitForRow(0, "8. ");
        Phone.key(-4);
        waitForRow(0, "15. ");
        Phone.key(-4);
        waitForRow(0, "22. ");
        // The fourth page holds rows 22 to 24, so there are 24 results in all.
        assertEquals(3, ((AlertForm) Phone.screen()).getItemCount());
        // Past the last page nothing changes. The sleep gives a wrongly turned page time to show
        // before the check.
        Phone.key(-4);
        Thread.sleep(500);
        assertTrue(row(0), row(0).startsWith("22. "));
        Phone.key(-3);
        waitForRow(0, "15. ");

        // Options > Sort By Rating
        Phone.right();
        Phone.key(-2);
        Phone.key(-2);
        Phone.select();
        waitForRow(0, "[5 Stars]");
        assertTrue(row(0), row(0).endsWith("Bean There Cafe"));
        assertTrue(row(1), row(1).startsWith("2. [4 Stars]"));

        // the menu stays on the right soft key, shown there: sort again, by distance, then Map Results from page 2
        assertTrue(Phone.screen().commands.contains(Phone.screen().rightCommand));
        assertEquals("OPTIONS", Phone.screen().rightCommand.getLabel());
        Phone.right();
        Phone.key(-2);
        Phone.select();
        // Sorted by distance again: the numbering restarts at 1 and the rows lose their star
        // ratings.
        Phone.waitUntil(() -> Phone.screen() instanceof AlertForm && ((AlertForm) Phone.screen()).getItemCount() > 0
                && row(0).startsWith("1. [") && row(0).indexOf("Stars") < 0);
        Phone.key(-4);
        waitForRow(0, "8. ");
        Phone.right();
        Phone.select();
        MapResultsTest.waitForMap();
    }
}
