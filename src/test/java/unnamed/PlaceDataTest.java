/*
 * Drives ServerSession and the GPS source with hand-built inputs and checks what comes out. The
 * helpers build TxNode trees: request wraps a header holding the request type, reply wraps a
 * status record [0, type, code] around result records, and node fills values plus an optional
 * message. The reply tests pass each reply, with its matching request, through handleResponse or
 * parseRecords and then read the session fields the parse fills. The GPS tests write a temporary
 * track file and set the gps.track system property to it before a GpsLocationSource or the search
 * screens read fixes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.Vector;

import org.junit.Test;

/** What the search job shows of a place (ratings, reviews, categories) and the fixes it searches near. */
public class PlaceDataTest {

    /**
     * The header's first value is the request type, and handleResponse receives this tree
     * alongside the reply.
     */
    static TxNode request(int type) {
        TxNode header = new TxNode();
        header.addValue(type);
        TxNode root = new TxNode();
        root.addChild(header);
        return root;
    }

    /** A reply with one status record [0, type, code] holding the given children. */
    static TxNode reply(int type, int code, TxNode[] children) {
        TxNode status = new TxNode();
        status.addValue(0);
        status.addValue(type);
        status.addValue(code);
        for (int i = 0; i < children.length; i++) {
            status.addChild(children[i]);
        }
        TxNode root = new TxNode();
        root.addChild(status);
        return root;
    }

    /**
     * A null message adds no message at all, which is how a record without text is built for the
     * second review below.
     */
    static TxNode node(long[] values, String message) {
        TxNode n = new TxNode();
        for (int i = 0; i < values.length; i++) {
            n.addValue(values[i]);
        }
        if (message != null) {
            n.addMessage(message);
        }
        return n;
    }

    @Test
    public void ratingSummaryAndReviewPageReadFromTheirReplies() throws Exception {
        ServerSession session = new ServerSession(null, null);
        // Code 64 is the status these tests treat as success. Record positions 0, 1, 2, 3, 5, 6
        // and 7 land in id, avgRating, ratingEnabled, hasUserRated, ratingCount, reviewCount and
        // userRating, with 1 read as true.
        session.handleResponse(reply(406, 64, new TxNode[] {
            node(new long[] {5001, 35, 1, 1, 1234, 4, 2, 40}, null)}), request(406), 0);
        ReviewSummary summary = session.playerInfo;
        assertEquals(5001, summary.id);
        assertEquals(35, summary.avgRating);
        assertTrue(summary.ratingEnabled && summary.hasUserRated);
        assertEquals(4, summary.ratingCount);
        assertEquals(2, summary.reviewCount);
        assertEquals(40, summary.userRating);

        // Each child record becomes one ReviewEntry in rankList, in reply order: first value
        // reviewId, second value rating, message title.
        session.handleResponse(reply(408, 64, new TxNode[] {
            node(new long[] {71, 50}, "Great coffee"), node(new long[] {72, 20}, null)}), request(408), 0);
        Vector page = session.rankList;
        assertEquals(2, page.size());
        ReviewEntry first = (ReviewEntry) page.elementAt(0);
        ReviewEntry second = (ReviewEntry) page.elementAt(1);
        assertEquals(71, first.reviewId);
        assertEquals(50, first.rating);
        assertEquals("Great coffee", first.title);
        assertEquals(72, second.reviewId);
        // The second record has no message, and its title comes out as an empty string, not null.
        assertEquals("", second.title);

        // a failed page leaves an empty list, and a summary is not taken from a failed reply
        session.handleResponse(reply(408, 65, new TxNode[] {node(new long[] {73, 10}, "x")}), request(408), 0);
        // The code 65 reply still carries a record, yet rankList ends up empty.
        assertEquals(0, session.rankList.size());
        // Cleared first, so the null below shows that the failed reply set nothing rather than
        // showing the summary left from the first reply.
        session.playerInfo = null;
        session.handleResponse(reply(406, 65, new TxNode[] {node(new long[] {5001, 35}, null)}), request(406), 0);
        assertNull(session.playerInfo);
    }

    @Test
    public void theCategoryTreeOfTheLoginReplyReadsWithItsSubCategories() {
        TxNode root = node(new long[] {0, 0}, "All");
        TxNode food = node(new long[] {3, 1}, "Food");
        food.addChild(node(new long[] {31, 1}, "Coffee"));
        food.addChild(node(new long[] {32, 1}, "Pizza"));
        root.addChild(node(new long[] {1, 1}, "Airport"));
        root.addChild(food);
        // The tree is wrapped as the child of a record, as in the login reply. The record's own
        // value and message are not checked.
        TxNode record = node(new long[] {31}, "2");
        record.addChild(root);
        TxNode reply = new TxNode();
        reply.addChild(record);
        ServerSession session = new ServerSession(null, null);
        session.parseRecords(reply);

        // Each tree node takes its text from the node's message and its item id from its first
        // value. Children keep the order they were added in, so element 1 under Food is Pizza with
        // id 32.
        CategoryTree tree = new CategoryTree(session.primaryPayload);
        assertEquals("All", tree.getText());
        assertEquals(2, tree.getChildren().size());
        CategoryTree second = (CategoryTree) tree.getChildren().elementAt(1);
        assertEquals("Food", second.getText());
        assertEquals(32, ((CategoryTree) second.getChildren().elementAt(1)).getItemId());
        assertEquals("Pizza", ((CategoryTree) second.getChildren().elementAt(1)).getText());
    }

    @Test
    public void theGpsDeliversTheFixesOfItsTrackInOrder() throws Exception {
        // The file is written and the property set before the source is created, so the source
        // replays this file. The first line, which starts with #, yields no fix.
        File track = File.createTempFile("track", ".txt");
        track.deleteOnExit();
        FileWriter w = new FileWriter(track);
        w.write("# latitude longitude speed course\n37.37890 -122.03050 12 180\n"
                + "37.37820 -122.03045 12.7 175\n37.37760 -122.03040 0 0\n");
        w.close();
        System.setProperty("gps.track", track.getPath());
        GpsLocationSource gps = new GpsLocationSource();
        gps.start();
        try {
            Vector seen = new Vector();
            long until = System.currentTimeMillis() + 10000;
            // Polls until four distinct fixes are seen or ten seconds pass, so a stalled source
            // fails the count instead of hanging the test.
            while (seen.size() < 4 && System.currentTimeMillis() < until) {
                Vector v = gps.getSamples(1);
                // Fixes are compared by identity: a sample counts only when the source has
                // produced a new fix object, so polling faster than the replay adds no duplicates.
                if (v.size() > 0 && (seen.size() == 0 || seen.lastElement() != v.firstElement())) {
                    seen.addElement(v.firstElement());
                }
                Thread.sleep(50);
            }
            assertEquals(4, seen.size());
            // Degrees times 100000 give the ints: 37.37890 becomes 3737890, within 1 for float
            // rounding. Speed 12 becomes 108, and 12.7 also becomes 108, so the fraction is
            // dropped before multiplying by 9. After the last line, new fixes keep coming at the
            // final position, so the fourth repeats the third.
            int[][] expected = {{3737890, -12203050, 108, 180}, {3737820, -12203045, 108, 175},
                {3737760, -12203040, 0, 0}, {3737760, -12203040, 0, 0}};
            for (int i = 0; i < expected.length; i++) {
                PersistentState fix = (PersistentState) seen.elementAt(i);
                assertEquals(expected[i][0], fix.kind, 1);
                assertEquals(expected[i][1], fix.subKind, 1);
                assertEquals(expected[i][2], fix.packed);
                assertEquals(expected[i][3], fix.offset);
                // Each new fix carries a larger recordId than the one before it.
                assertTrue(i == 0 || fix.recordId > ((PersistentState) seen.elementAt(i - 1)).recordId);
            }
            assertEquals(0, gps.getStatus());
            assertTrue(!gps.isEmpty());
        } finally {
            gps.stop();
        }
    }

    @Test
    public void aResultShowsItsDistanceFromTheFix() throws Exception {
        File track = File.createTempFile("fix", ".txt");
        track.deleteOnExit();
        FileWriter w = new FileWriter(track);
        w.write("37.36900 -122.02300 0 0\n");
        w.close();
        // A one-line track keeps the fix at a single point for the whole search.
        System.setProperty("gps.track", track.getPath());
        PlaceSearch.openFirstResult("coffee", "Corner Coffee");
        // Corner Coffee (37.37760 -122.03040) is 0.72 mi from the fix
        String shown = DistanceFormatter.formatDistance(Geometry.distance(3736900, -12202300, 3737760, -12203040));
        // 0.72 is shown with one decimal, as 0.7 followed by the unit.
        assertEquals("0.7mi", shown);
        // The result rows show the distance in brackets. The row text doubles as the failure
        // message.
        assertTrue(Phone.rows(), Phone.rows().indexOf("[" + shown + "]") >= 0);
    }
}
