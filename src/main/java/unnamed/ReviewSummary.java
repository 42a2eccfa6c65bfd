package unnamed;

/**
 * Rating summary of one POI: its ratings, review count and the user's own rating.
 */
public final class ReviewSummary {

    public long id;
    public int avgRating;
    public boolean ratingEnabled;
    public boolean hasUserRated;
    public long updateTime;
    public long ratingCount;
    public long reviewCount;
    public int userRating;

    /**
     * Values in order: id, avgRating, ratingEnabled (1), hasUserRated (1), updateTime,
     * ratingCount, reviewCount, userRating. A null node gives null.
     */
    public static ReviewSummary parse(TxNode node) {
        ReviewSummary summary = null;
        if (node != null) {
            summary = new ReviewSummary();
            summary.id = node.getValue(0);
            summary.avgRating = (int) node.getValue(1);
            // Only the value 1 means true; 0, 2 or anything else is false.
            summary.ratingEnabled = node.getValue(2) == 1L;
            summary.hasUserRated = node.getValue(3) == 1L;
            summary.updateTime = node.getValue(4);
            summary.ratingCount = node.getValue(5);
            summary.reviewCount = node.getValue(6);
            // Ratings are narrowed to int; the counts stay long.
            summary.userRating = (int) node.getValue(7);
        }
        return summary;
    }
}
