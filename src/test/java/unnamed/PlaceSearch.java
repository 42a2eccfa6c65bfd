package unnamed;

/**
 * From the start to the details of a search result, as the tests of a place's details need it.
 */
final class PlaceSearch {

    /** Signs in, searches the name near the GPS position and opens the result so named. */
    static void openFirstResult(String name, final String place) throws Exception {
        // Key -2 moves the focus down one row, as everywhere in these tests.
        Phone.startAtMainMenu();
        Phone.key(-2);
        Phone.select();
        Phone.waitFor("Search");
        SearchTest.closeMessage();
        Phone.select();
        SearchTest.waitForScreen(43);
        Phone.type(name);
        Phone.select();
        SearchTest.waitForScreen(43);
        Phone.key(-2);
        Phone.key(-2);
        Phone.key(-2);
        Phone.select();
        Phone.waitFor("Results");
        SearchTest.closeMessage();
        // The loop has no bound of its own; it relies on the place being among the results.
        for (int i = 0; !SearchTest.row(i).endsWith(place); i++) {
            Phone.key(-2);
        }
        Phone.select();
        Phone.waitFor(place);
    }
}
