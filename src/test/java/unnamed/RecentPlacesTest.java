package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A place called from its details lands in Recent Places, which finds, saves and deletes it. */
public class RecentPlacesTest {

    /**
     * Drive To first, as Recent Places is one of its entries.
     */
    static void toRecentPlaces() throws Exception {
        Phone.command(101);
        Phone.waitFor("Drive To");
        Phone.command(103);
        Phone.waitFor("Recent Places");
    }

    @Test
    public void aCalledPlaceIsRecentAndCanBeFoundSavedAndDeleted() throws Exception {
        // The replayed track gives the GPS position the search and distances use.
        System.setProperty("gps.track", "stubs/track.txt");
        Phone.startAtMainMenu();
        toRecentPlaces();
        Phone.waitForMessage("There are no recent places stored.");
        Phone.right();
        // Back twice, to the main menu.
        Phone.command(2);
        Phone.command(2);

        // the main menu ad's search finds its place; its details call it
        Phone.waitUntil(() -> Phone.title().length() == 0);
        // The main menu ad's key runs its search.
        Phone.key('#');
        Phone.waitFor("Results");
        Phone.right();
        Phone.command(100);
        Phone.waitFor("Corner Coffee");
        Phone.command(218);
        Phone.waitFor("Call");
        // Back at most five times, until the main menu's empty title shows.
        for (int i = 0; i < 5 && Phone.title().length() > 0; i++) {
            Phone.command(2);
        }

        toRecentPlaces();
        // A row reads the name and the address, joined by %%.
        FavoritesTest.listed("Corner Coffee%% 150 S Murphy Ave, Sunnyvale", true);
        // Typing filters the list; "xyz" matches nothing, and three clear keys remove the three
        // letters and bring the row back.
        Phone.type("xyz");
        FavoritesTest.listed("Corner Coffee", false);
        for (int i = 0; i < 3; i++) {
            Phone.key(UiHelper.renderer.clearKey);
        }
        FavoritesTest.listed("Corner Coffee", true);

        // the row's menu on the right soft key: Save To Favorites, Delete
        FavoritesTest.focusRow("Corner Coffee");
        Phone.right();
        Phone.select();
        Phone.waitFor("Create Favorite");
        Phone.command(32);
        Phone.waitForMessage("Address has been saved successfully.");
        // The favorite takes the place's name as its label.
        assertEquals("Corner Coffee", ((FavoritePlace) UserStore.getFavorites().elementAt(0)).label);
        Phone.right();

        // still on that row once the message has closed
        Phone.right();
        Phone.key(-2);
        Phone.select();
        Phone.waitForMessage("Do you want to remove Corner Coffee?");
        Phone.select();
        FavoritesTest.listed("Corner Coffee", false);
        Phone.command(1233);
        // With its only place deleted, the list is empty again.
        Phone.waitForMessage("There are no recent places stored.");
    }
}
