package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * With the route style asked each time, the style list comes before the route; Edit Route
 * then sets another origin, and the Directions screen counts down and asks for that route.
 */
public class RoutePlanTest {

    /**
     * City and state each wait for their suggestion screen (32, 34), pick it, and return to the
     * address form (3) before the right key submits.
     */
    static void typeAddress(String street, String city, String state) throws Exception {
        AlertForm form = (AlertForm) Phone.screen();
        Phone.type(street);
        DriveToTest.focus(form, 1);
        Phone.type(city);
        DriveToTest.waitScreen(32);
        Phone.select();
        DriveToTest.waitScreen(3);
        DriveToTest.focus(form, 2);
        Phone.type(state);
        DriveToTest.waitScreen(34);
        Phone.select();
        DriveToTest.waitScreen(3);
        Phone.right();
    }

    @Test
    public void theStyleIsAskedThenEditRouteSetsAnotherOriginAndGetRouteCountsDown() throws Exception {
        // no GPS: the route waits for a fix, under the "Going To" notice
        System.clearProperty("gps.track");
        Phone.startAtMainMenu();

        // Preferences: the route style is asked each time
        for (int i = 0; i < 3; i++) {
            Phone.key(-2);
        }
        Phone.select();
        DriveToTest.waitScreen(0);
        for (int i = 0; i < 3; i++) {
            Phone.key(-2);
        }
        Phone.select();
        AlertForm prefs = DriveToTest.waitScreen(3);
        Phone.select();
        for (int i = 0; i < 4; i++) {
            Phone.key(-2);
        }
        // Four steps down in the style popup reach Ask Each Time.
        assertEquals("Ask Each Time", ((PopupPanel) prefs.hintBubble).selectedLabel());
        Phone.select();
        Phone.right();
        Phone.waitForMessage("Saved successfully.");
        // Slot 0 of PrefFlags.values holds the route style.
        assertEquals(CodeTable.askEachTime, PrefFlags.values[0]);
        Phone.select();
        DriveToTest.waitScreen(0);
        Phone.left();
        Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                return Phone.screen() != null && Phone.screen().selectedIndex == -1;
            }
        });
        for (int i = 0; i < 3; i++) {
            Phone.key(-1);
        }

        // Drive To an address: the route style list comes first
        DriveToTest.driveTo(2, 3);
        typeAddress("150 S MURPHY AVE", "SUNNYVALE", "CA");
        // With Ask Each Time saved, the style list (screen 21) comes before any route.
        AlertForm styles = DriveToTest.waitScreen(21);
        assertEquals("Shortest", styles.getItem(1).getText());
        DriveToTest.focus(styles, 1);
        Phone.select();

        // Edit Route from the "Going To" notice: Origin, Destination, Route Style
        Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                GameScreen g = Phone.screen();
                // The "Going To" notice is a visible alert box over the route screen.
                return g != null && g.alertBox != null && g.alertBox.visible && g.listener instanceof RouteScreen;
            }
        });
        Phone.right();
        PopupPanel edit = (PopupPanel) Phone.screen().hintBubble;
        assertTrue(edit.visible);
        String[] choices = {"Origin", "Destination", "Route Style"};
        for (int i = 0; i < choices.length; i++) {
            assertEquals(choices[i], ((CheckItem) edit.getChild(i)).label);
        }
        Phone.right();

        // Drive From another address
        AlertForm from = DriveToTest.waitScreen(-110);
        assertEquals("Drive From", Phone.title());
        assertEquals("Current Location", from.getItem(0).getText());
        for (int i = 0; i < 3; i++) {
            Phone.key(-2);
        }
        Phone.select();
        DriveToTest.waitScreen(2);
        Phone.select();
        DriveToTest.waitScreen(3);
        typeAddress("100 N FIRST ST", "SAN JOSE", "CA");

        // Directions: Get Route counts down, then asks for the route from that origin
        final AlertForm directions = DriveToTest.waitScreen(Integer.MIN_VALUE);
        assertTrue(directions.getItem(0).getText().startsWith("Origin"));
        // the street and the city on lines of their own
        assertEquals(Arrays.asList("100 N First St", "San Jose, CA 95113"), directions.getItem(0).lines);
        Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                // Get Route's countdown has reached 2.
                return directions.getItem(3).getText().indexOf("<2>") > 0;
            }
        });
        NavigationSession route = DriveToTest.waitRoute();
        assertEquals("100 N First St", route.origin.address);
        assertEquals("150 S Murphy Ave", route.destination.address);
        // Shortest, picked from the style list, goes out as route type 2.
        assertEquals(2, route.routeType);

        // the same trip Fastest: back to Directions, Route: Fastest; the server takes another way
        Phone.waitFor("Route Summary");
        // Kept to show that the Fastest summary differs.
        String shortest = Phone.rows();
        Phone.command(3);
        DriveToTest.waitScreen(Integer.MIN_VALUE);
        Phone.command(214);
        DriveToTest.waitScreen(21);
        Phone.command(100);
        Phone.waitFor("Route Summary");
        assertTrue(Phone.rows(), Phone.rows().indexOf("arrive at 150 S Murphy Ave") > 0 && !Phone.rows().equals(shortest));
    }
}
