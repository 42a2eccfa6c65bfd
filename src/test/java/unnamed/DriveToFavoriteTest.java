/*
 * Saves a favorite labelled Home, backs out to the main menu, then opens Drive To and picks that
 * favorite with the select key. The route's destination address shows which favorite was used.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Drive To a favorite, picked with the select key while the right soft key offers REMOVE. */
public class DriveToFavoriteTest {

    @Test
    public void aFavoritePickedWithSelectIsRoutedTo() throws Exception {
        System.setProperty("gps.track", "stubs/track.txt");
        Phone.startAtMainMenu();
        FavoritesTest.toMyFavorites();
        FavoritesTest.newFavorite("Home");
        Phone.command(32);
        Phone.waitForMessage("Address has been saved successfully.");
        Phone.right();
        Phone.command(2);
        Phone.command(2);

        Phone.command(101);
        // This is the same screen id that DriveToTest.driveTo waits for after Drive To.
        DriveToTest.waitScreen(-110);
        Phone.select();
        Phone.waitFor("Favorites");
        // The label typed as Home is listed in capitals, as FavoritesTest also checks.
        FavoritesTest.focusRow("HOME");
        Phone.select();
        assertEquals("120 S Murphy Ave", DriveToTest.waitRoute().destination.address);
    }
}
