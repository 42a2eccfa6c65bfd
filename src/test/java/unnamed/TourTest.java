package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The product tour's pages come from the server (request 403) a set at a time; NEXT and BACK walk them. */
public class TourTest {

    /** Presses a soft key and waits for the next page; gives its BACK or QUIT TOUR and its NEXT or DONE. */
    static String turn(boolean forward) throws Exception {
        final GameScreen page = Phone.screen();
        if (forward) {
            Phone.right();
        } else {
            Phone.left();
        }
        // The page must be a new screen object; otherwise the page just left would pass at once.
        Phone.waitUntil(() -> Phone.screen() != page && onAPage());
        return keys();
    }

    /** A tour page: MainController's screen 16, an image with no title bar. */
    static boolean onAPage() {
        return Phone.screen() != null && Phone.screen().listener instanceof MainController && Phone.screen().selectedIndex == 16;
    }

    static String keys() {
        return UiStrings.labels[Phone.screen().leftCommandId] + "/" + UiStrings.labels[Phone.screen().rightCommandId];
    }

    @Test
    public void nextAndBackWalkThePagesOfTheServersSets() throws Exception {
        Phone.startAtMainMenu();
        Phone.command(104);
        Phone.waitFor("Tools & Extras");
        Phone.command(102);
        Phone.waitUntil(TourTest::onAPage);
        // The server's two sets are both held before the first page shows.
        assertEquals(2, AppContext.pages.size());
        String first = keys();
        String middle = turn(true);
        // The walk covers four pages: the first, two middle pages with the same keys, and the
        // last.
        assertEquals(middle, turn(true));
        String last = turn(true);
        assertEquals(middle, turn(false));
        assertEquals(middle, turn(false));
        assertEquals(first, turn(false));
        assertEquals(UiStrings.labels[45] + "/" + UiStrings.labels[17], first);
        assertEquals(UiStrings.labels[2] + "/" + UiStrings.labels[46], last);
        // The left key on the first page leaves the tour.
        Phone.left();
        Phone.waitFor("Tools & Extras");
    }
}
