package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.location.Location;
import javax.microedition.location.QualifiedCoordinates;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Turn-by-turn navigation to an address of the places file, with the GPS fixes fed along the
 * stand-in's route: south on S Murphy Ave, then left onto E Washington Ave. Each case starts and
 * ends at the main menu.
 */
public class NavigationTest {
    /**
     * Degrees, as the Location built in startGps takes them.
     */
    static final double START_LAT = 37.37890;
    static final double START_LON = -122.03050;

    /** The position the GPS gives, a fix every 300 ms once started: lat, lon, speed m/s, course. */
    static volatile double[] position = {START_LAT, START_LON, 0, 180};

    static void startGps() {
        Thread gps = new Thread() {
            public void run() {
                while (true) {
                    // Read once per fix so all four values come from the same array. Writers only
                    // ever replace the array, and volatile makes the new one visible here.
                    double[] p = position;
                    ((GpsLocationSource) LocationManager.getInstance()).locationUpdated(null, new Location(
                            new QualifiedCoordinates(p[0], p[1], 10f), System.currentTimeMillis(), (float) p[2], (float) p[3]));
                    // One fix every 300 ms.
                    Geometry.pause(300);
                }
            }
        };
        // Daemon, so the endless loop does not keep the JVM alive. Each driveToAddress starts
        // another such thread, and all of them feed the same position.
        gps.setDaemon(true);
        gps.start();
    }

    static TurnIconScreen turns() {
        // Null while any other screen is up, so checks can poll it.
        return Phone.current() instanceof TurnIconScreen ? (TurnIconScreen) Phone.current() : null;
    }

    /** The turn icon view, once it shows a turn into the road named. */
    static TurnIconScreen turnScreen(String header) throws InterruptedException {
        Phone.waitUntil(showing(header));
        return turns();
    }

    static Phone.Check showing(final String header) {
        return new Phone.Check() {
            public boolean ok() {
                return turns() != null && header.equals(turns().header);
            }
        };
    }

    /** Moves the GPS to the position (at 20 m/s on the course given) and waits for the check. */
    static void driveUntil(double lat, double lon, double course, Phone.Check check) throws InterruptedException {
        // Speed is 20 m/s.
        position = new double[] {lat, lon, 20, course};
        Phone.waitUntil(check);
    }

    /** Drive To > Address > Type It: street and zip, then Done; tips are off. */
    static void driveToAddress(String street, String zip) throws Exception {
        startGps();
        Phone.select();
        Phone.waitFor("Drive To");
        typeAddress(street, zip);
    }

    /** From a list of sources: Address > Type It, street and zip, then Done; tips are off. */
    static void typeAddress(String street, String zip) throws Exception {
        // Set before the address flow opens, so the screens it shows see it.
        PrefFlags.values[5] = 2;
        Phone.choose("Address");
        Phone.waitFor("Address");
        Phone.select();
        // Waits for the street field's editor, because keys typed before it exists are lost.
        Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                return Phone.screen() instanceof AlertForm && ((AlertForm) Phone.screen()).getItem(0).editor != null;
            }
        });
        Phone.type(street);
        // Three presses of the key choose() uses to move the focus, to reach the zip field. The
        // count follows the form's row order.
        Phone.key(-2);
        Phone.key(-2);
        Phone.key(-2);
        Phone.type(zip);
        Phone.key(-2);
        // The focus must be on Done before select, or select acts on another row.
        Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                return "Done".equals(((AlertForm) Phone.screen()).getSelectedItem().getText());
            }
        });
        Phone.select();
    }

    @BeforeClass
    public static void phone() throws Exception {
        // Started once for the class, so every case must end back at the main menu, as
        // leaveGuidance does.
        Phone.startAtMainMenu();
    }

    @Before
    public void parked() {
        // Each case starts parked at the start point, speed 0, course 180.
        position = new double[] {START_LAT, START_LON, 0, 180};
    }

    static NavigationSession session() {
        return ((NavigationScreen) Phone.screen().listener).session;
    }

    /** HOME, then YES to the exit question: back to the main menu. */
    static void leaveGuidance() throws InterruptedException {
        Phone.command(26);
        Phone.waitUntil(Phone.dialogShown);
        Phone.select();
        Phone.waitUntil(Phone.mainMenu);
    }

    /** Waits for a route other than the one given and returns it. */
    static RouteLeg newRoute(final RouteLeg old) throws InterruptedException {
        Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                // Compared by identity: any new route object ends the wait, even one with the same
                // steps.
                return Phone.screen().listener instanceof NavigationScreen && session().getRoute() != null
                        && session().getRoute() != old;
            }
        });
        return session().getRoute();
    }

    /** About 265 m east of S Murphy Ave, off the road. */
    static RouteLeg offTheRoad(double course) throws Exception {
        // mapView below waits for the view this preference picks.
        PrefFlags.values[2] = 1;
        driveToAddress("500 E Washington", "94086");
        mapView();
        // 0.003 degrees of longitude at latitude 37.38 is about 0.003 × 111.3 km × cos 37.38° ≈
        // 265 m east.
        position = new double[] {37.37790, -122.02750, 20, course};
        // The route read now is the one to replace, so only a route made after it ends the wait.
        return newRoute(session().getRoute());
    }

    @Test
    public void offTheRoadANewRouteComesFromWhereTheCarIs() throws Exception {
        RouteLeg route = offTheRoad(90);
        // The first step begins at the car, with the same digits as its longitude -122.02750,
        // within 2.
        assertEquals(-12202750, route.getStep(0).coordinates[0].getY(0), 2);
        leaveGuidance();
    }

    @Test
    public void aNewRouteTheCarCannotFollowEndsInAnotherOne() throws Exception {
        // heading north, against the new route from here
        newRoute(offTheRoad(0));
        leaveGuidance();
    }

    @Test
    public void homeAsksToExitWhileNewRoutesComeAndYesLeavesToTheMainMenu() throws Exception {
        RouteLeg route = offTheRoad(0);
        Phone.command(26);
        Phone.waitUntil(Phone.dialogShown);
        // New routes keep arriving while the exit question is up, and the question must stay shown
        // through one.
        newRoute(route);
        assertTrue(Phone.dialogShown.ok());
        Phone.select();
        Phone.waitUntil(Phone.mainMenu);
    }

    @Test
    public void guidesInThePreferredViewAndItsOptionsSwitchViewsAndAvoidASegment() throws Exception {
        PrefFlags.values[2] = 1;
        driveToAddress("500 E Washington", "94086");
        mapView();
        Phone.command(112);
        TurnIconScreen turns = turnScreen("E Washington Ave");
        assertEquals("Turn left onto E Washington Ave", turns.detail);

        // Map Summary, and back to the turns
        Phone.command(116);
        Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                return Phone.current() instanceof MainCanvas && Phone.screen().selectedIndex == 106;
            }
        });
        Phone.command(2);
        turnScreen("E Washington Ave");

        Phone.command(115);
        Phone.waitFor("Route Summary - 500 E Washington Ave, Sunnyvale");
        AlertForm summary = (AlertForm) Phone.screen();
        assertEquals("1. Continue on S Murphy Ave - to E Washington Ave", summary.getItem(0).getText());
        assertTrue(summary.getItem(1).getText().startsWith("2. Go E Washington Ave - arrive at 500 E Washington Ave"));

        Phone.command(119);
        Phone.waitFor("Traffic Summary");
        assertEquals("E Washington Ave", ((AlertForm) Phone.screen()).getItem(1).getText());
        Phone.key(-2);
        Phone.select();
        Phone.waitFor("Segment Detail");
        Phone.right();
        Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                return Phone.screen().hintBubble != null && Phone.screen().hintBubble.visible;
            }
        });
        // Avoid Selected: back in the preferred view, the new route goes east first, then right
        // onto E Washington Ave
        position = new double[] {START_LAT, START_LON, 20, 90};
        Phone.select();
        mapView();
        Phone.command(112);
        Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                return turns() != null && "Turn right onto E Washington Ave".equals(turns().detail);
            }
        });

        leaveGuidance();
    }

    /** The 2D map, as the preference asks. */
    static void mapView() throws InterruptedException {
        Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                return Phone.current() instanceof StatusScreen && Phone.screen().selectedIndex == 103;
            }
        });
    }

}
