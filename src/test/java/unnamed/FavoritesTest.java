package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Favorites and their categories, kept on the server by Refresh Favorites (request 413). */
public class FavoritesTest {

    /**
     * Focuses the first row whose text contains part; String.valueOf turns a null text into "null"
     * instead of throwing.
     */
    static void focusRow(String part) {
        AlertForm form = (AlertForm) Phone.screen();
        for (int i = 0; i < form.getItemCount(); i++) {
            if (String.valueOf(form.getItem(i).getText()).indexOf(part) >= 0) {
                form.focus(i);
                return;
            }
        }
        // The message lists the rows, so a failure shows what was on screen.
        throw new AssertionError(part + " is not listed:\n" + Phone.rows());
    }

    static void listed(String part, boolean shown) throws InterruptedException {
        // Waits until part's presence in the rows is the one asked for, absent as well as present.
        Phone.waitUntil(() -> (Phone.rows().indexOf(part) >= 0) == shown);
    }

    /** From the main menu: Tools & Extras, My Favorites. */
    static void toMyFavorites() throws Exception {
        Phone.command(104);
        Phone.waitFor("Tools & Extras");
        Phone.command(101);
        Phone.waitFor("Favorites");
    }

    /** Creates a favorite of the current location with this label on the Create Favorite screen. */
    static void newFavorite(String label) throws Exception {
        Phone.command(1238);
        Phone.waitFor("Select Address");
        Phone.command(101);
        Phone.waitFor("Create Favorite");
        ((AlertForm) Phone.screen()).focus(2);
        // Twenty-five clears empty the label field, if it holds at most that many characters.
        for (int i = 0; i < 25; i++) {
            Phone.key(UiHelper.renderer.clearKey);
        }
        Phone.type(label);
    }

    @Test
    public void aFavoriteIsFiledRefreshedRenamedFoundAndDeleted() throws Exception {
        System.setProperty("gps.track", "stubs/track.txt");
        Phone.startAtMainMenu();
        toMyFavorites();
        newFavorite("Home");
        Phone.command(1236);
        Phone.waitFor("Categories");
        Phone.command(1229);
        Phone.waitFor("Category Name");
        // Typed as "Work", the category is listed as "WORK"; labels appear upper case.
        Phone.type("Work");
        Phone.right();
        Phone.waitFor("Categories");
        // a find text typed and cleared on the category picker leaves DONE on the right soft key
        Phone.type("x");
        listed("WORK", false);
        Phone.key(UiHelper.renderer.clearKey);
        listed("WORK", true);
        // DOWN onto WORK, then the right soft key, DONE, files the favorite under it.
        Phone.key(-2);
        Phone.right();
        Phone.waitFor("Create Favorite");
        assertTrue(Phone.rows().contains("Category: WORK"));
        // an address edit keeps the typed label, and the favorite stays under All Favorites
        Phone.command(1237);
        Phone.waitFor("Select Address");
        Phone.command(101);
        Phone.waitFor("Create Favorite");
        assertEquals("HOME", ((AlertForm) Phone.screen()).getItem(2).getText());
        Phone.command(32);
        Phone.waitForMessage("Address has been saved successfully.");
        listed("HOME", true);
        Phone.right();

        // "home" differs from the saved HOME only in case, and is still refused as in use.
        newFavorite("home");
        Phone.command(32);
        Phone.waitForMessage("This label is already in use. Please use another label.");
        Phone.right();
        Phone.command(2);
        Phone.waitFor("Favorites");

        // the server keeps what the phone sent; the phone then holds the server's copy
        Phone.command(1232);
        // The server's copy arrives with a placeId above zero, which the local copy lacks here.
        Phone.waitUntil(() -> ((FavoritePlace) UserStore.getFavorites().elementAt(0)).placeId > 0);
        FavoritePlace home = (FavoritePlace) UserStore.getFavorites().elementAt(0);
        assertEquals("HOME", home.label);
        assertTrue(home.tags.contains("WORK"));

        // a category's menu on the right soft key: View, Rename, Delete
        focusRow("WORK");
        Phone.right();
        // The menu opens on View; one DOWN reaches Rename.
        Phone.key(-2);
        Phone.select();
        Phone.waitFor("Category Name");
        // Four clears, one for each letter of WORK.
        for (int i = 0; i < 4; i++) {
            Phone.key(UiHelper.renderer.clearKey);
        }
        Phone.type("Office");
        Phone.right();
        Phone.waitForMessage("Category renamed.");
        listed("OFFICE", true);
        Phone.right();

        // "ho" filters the list down to HOME; the two clears remove both letters.
        Phone.type("ho");
        listed("OFFICE", false);
        listed("HOME", true);
        Phone.key(UiHelper.renderer.clearKey);
        Phone.key(UiHelper.renderer.clearKey);
        listed("OFFICE", true);

        focusRow("HOME");
        Phone.right();
        // The right soft key on a favorite asks to remove it.
        Phone.waitForMessage("Do you want to remove HOME?");
        // No; its details' Delete, Yes: the list is shown at once
        Phone.key(-2);
        Phone.select();
        focusRow("HOME");
        Phone.select();
        Phone.waitUntil(() -> Phone.screen() != null && Phone.screen().listener instanceof RouteScreen);
        Phone.command(232);
        Phone.waitForMessage("Delete stop?");
        Phone.select();
        // Both the title and the display's current screen are checked, so the list must really be
        // shown, not only built.
        Phone.waitUntil(() -> Phone.title().equals("Favorites") && DisplayManager.getDelegate().display.getCurrent() == Phone.current());
        listed("HOME", false);
        focusRow("OFFICE");
        Phone.select();
        Phone.waitFor("OFFICE");
        assertTrue(Phone.screen().bodyPanel.getChild(0) instanceof ScrollingLabel);
        assertEquals("There are no favorites saved in this category.", ((ScrollingLabel) Phone.screen().bodyPanel.getChild(0)).text);
    }
}
