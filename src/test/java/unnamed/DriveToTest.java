package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Drive To an address typed in, refused until it is a valid one, picked from several matches. */
public class DriveToTest {

    /** Waits for the screen with this id and closes the tip shown over it the first times. */
    static AlertForm waitScreen(final int id) throws Exception {
        Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                return Phone.screen() instanceof AlertForm && Phone.screen().selectedIndex == id;
            }
        });
        // The tip may open a moment after the screen does, so checking only after a short pause
        // still catches it.
        Thread.sleep(300);
        // Select closes the tip so the caller gets the screen itself.
        if (Phone.screen().dialog != null && Phone.screen().dialog.visible) {
            Phone.select();
        }
        return (AlertForm) Phone.screen();
    }

    /** Waits for the route request and gives its navigation session. */
    static NavigationSession waitRoute() throws Exception {
        Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                return Phone.screen() != null && Phone.screen().listener instanceof NavigationScreen;
            }
        });
        return ((NavigationScreen) Phone.screen().listener).session;
    }

    /** From the main menu: Drive To, the source at this row, Type It. */
    static void driveTo(int row, int typedScreen) throws Exception {
        Phone.select();
        waitScreen(-110);
        for (int i = 0; i < row; i++) {
            // -2 is DOWN, one row a press.
            Phone.key(-2);
        }
        Phone.select();
        // The Type It screen's id is taken as the one just below the typed-address screen's id.
        waitScreen(typedScreen - 1);
        Phone.select();
        waitScreen(typedScreen);
    }

    /** Moves the focus up or down to the form's row. */
    static void focus(AlertForm form, int row) throws Exception {
        // At most six moves, so a row the focus cannot reach fails the assert below instead of
        // looping forever.
        for (int i = 0; i < 6 && form.focusedIndex() != row; i++) {
            // -1 moves up and -2 down, towards the row.
            Phone.key(form.focusedIndex() > row ? -1 : -2);
        }
        assertEquals(row, form.focusedIndex());
    }

    /**
     * Presses the renderer's clear key count times; zero or less presses nothing.
     */
    static void clear(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            Phone.key(UiHelper.renderer.clearKey);
        }
    }

    @Test
    public void anAddressIsRefusedUntilValidThenPickedFromItsMatchesAndRouted() throws Exception {
        // Fixes come from this track file, so the nearby cities and the route's start are always
        // the same.
        System.setProperty("gps.track", "stubs/track.txt");
        Phone.startAtMainMenu();
        driveTo(2, 3);
        AlertForm form = (AlertForm) Phone.screen();

        // a zip with no street: Done is not offered and GO asks nothing
        focus(form, 3);
        Phone.type("9408");
        assertFalse(form.getItem(4).visible);
        Phone.right();
        assertTrue(Phone.screen() == form && (form.alertBox == null || !form.alertBox.visible));

        // a malformed zip
        focus(form, 0);
        Phone.type("EL CAMINO REAL");
        // Done shows at once: laid out, not only marked visible
        assertTrue(form.getItem(4).visible && form.getItem(4).height > 0);
        Phone.right();
        Phone.waitForMessage("Invalid Zip or Postal code.");
        Phone.select();

        // a state that is no US or Canadian code
        clear(4);
        focus(form, 2);
        Phone.type("ZZ");
        // A typed state opens a screen of its own; select leaves it and waitScreen(3) sees the
        // form again.
        waitScreen(34);
        Phone.select();
        waitScreen(3);
        focus(form, 1);
        Phone.type("SUNNYVALE");
        waitScreen(32);
        Phone.select();
        waitScreen(3);
        Phone.right();
        Phone.waitForMessage("Your entry \"ZZ\" does not match any State.");
        Phone.select();

        // the city picked from the nearby cities brings its state; the street has three addresses there
        focus(form, 1);
        for (int i = 0; i < 9; i++) {
            Phone.key(-4);
        }
        clear(1);
        waitScreen(32);
        clear(8);
        Phone.type("SUN");
        // the list is the last search's: one typed letter's results may come in after an earlier one's
        final java.lang.reflect.Field worker = RouteScreen.class.getDeclaredField("searchWorker");
        worker.setAccessible(true);
        Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                RouteScreen route = (RouteScreen) Phone.screen().listener;
                // Read under the route screen's lock, so the worker and the results come from the
                // same moment.
                synchronized (route) {
                    SearchWorker search;
                    try {
                        search = (SearchWorker) worker.get(route);
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                    java.util.Vector found = route.searchResults;
                    // The results must be the SUN search's own list; a late list for "S" or "SU"
                    // shown instead would fail here.
                    return search != null && "SUN".equals(search.query) && found == search.results && found.size() == 1
                            && "SUNNYVALE".equals(((Location) found.elementAt(0)).city)
                            && Phone.screen().overlay.visible && Phone.screen().overlay.getChildCount() == 1;
                }
            }
        });
        // DOWN onto the one suggestion, then select takes it.
        Phone.key(-2);
        Phone.select();
        AlertForm list = waitScreen(19);
        // Three rows, one for each address on the street.
        assertEquals(3, list.getItemCount());
        assertTrue(list.getItem(1).getText().startsWith("800 E El Camino Real"));
        Phone.key(-2);
        Phone.select();

        NavigationSession route = waitRoute();
        assertEquals("800 E El Camino Real", route.destination.address);
        assertEquals("Sunnyvale", route.destination.city);
        // Only the destination is set; the route has no origin of its own.
        assertNull(route.origin);
    }
}
