package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A result's reviews: the rating summary, a rating of one's own that the next summary counts, and
 * the reviews one by one.
 */
public class ReviewsTest {

    @Test
    public void aRatingSubmittedShowsInTheSummaryAndTheReviews() throws Exception {
        System.setProperty("gps.track", "stubs/track.txt");
        // Ends on the details of Corner Coffee.
        PlaceSearch.openFirstResult("coffee", "Corner Coffee");
        // View Reviews
        Phone.key(-2);
        Phone.key(-2);
        Phone.select();
        SearchTest.waitForScreen(39);
        // Two ratings before ours.
        assertTrue(Phone.rows(), Phone.rows().indexOf("2 ratings") >= 0);

        // Rate This: 4 stars
        Phone.select();
        SearchTest.waitForScreen(38);
        // The digit key sets the number of stars.
        Phone.key('4');
        Phone.right();
        Phone.waitForMessage("4 stars successfully submitted.");
        assertEquals(27, Phone.screen().selectedIndex);
        SearchTest.closeMessage();

        // the next summary counts it
        Phone.key(-2);
        Phone.key(-2);
        Phone.select();
        SearchTest.waitForScreen(39);
        // The new summary counts our rating as the third.
        assertTrue(Phone.rows(), Phone.rows().indexOf("3 ratings, one of them yours") >= 0);

        // More Reviews, then one of them and the next
        Phone.key(-2);
        Phone.select();
        SearchTest.waitForScreen(40);
        // Three rows, the third being our own review.
        assertEquals(3, ((AlertForm) Phone.screen()).getItemCount());
        assertEquals("4 star(s) from ...1212", SearchTest.row(2));
        Phone.key(-2);
        Phone.select();
        Phone.waitFor("Corner Coffee (2 of 3)");
        // Key -4 goes to the next review, 2 of 3 to 3 of 3.
        Phone.key(-4);
        Phone.waitFor("Corner Coffee (3 of 3)");
        assertTrue(Phone.rows(), Phone.rows().indexOf("4 star(s) from ...1212") >= 0);
    }
}
