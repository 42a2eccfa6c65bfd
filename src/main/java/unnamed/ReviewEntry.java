package unnamed;

/**
 * One row of a POI's review list: the review id, its rating and its title.
 */
public final class ReviewEntry {

    public long reviewId;
    public int rating;
    public String title;

    /**
     * Values: reviewId, rating; message 0 is the title. A null node gives null.
     */
    public static ReviewEntry parse(TxNode node) {
        ReviewEntry entry = null;
        if (node != null) {
            entry = new ReviewEntry();
            entry.reviewId = node.getValue(0);
            // The rating is narrowed to int.
            entry.rating = (int) node.getValue(1);
            entry.title = node.getMessage(0);
            // A missing title becomes empty, so callers need no null check.
            if (entry.title == null) {
                entry.title = "";
            }
        }
        return entry;
    }
}
