/*
 * Holds one review of a point of interest, built from a TxNode and written out as an
 * ampersand-joined key=value string. parse returns null unless the node is present and its first
 * value is 193. It then reads the ids, type and rating from values 1 to 4 and the three strings
 * from messages 0 to 2.
 */
package unnamed;

public final class Review {

    public long poiId;
    public long reviewId;
    public String reviewerName;
    public int reviewType;
    public int rating;
    public String reviewTime;
    public String detail;
    
    /**
     * Strings start empty, so a Review built directly prints empty fields rather than null.
     */
    public Review() {
        
        reviewerName = "";
        reviewTime = "";
        detail = "";
    }
    
    public static Review parse(TxNode iter) {

        Review review = null;

        if (iter != null && iter.getValue(0) == 193L) {
            
            review = new Review();
            review.poiId = iter.getValue(1); 
            review.reviewId = iter.getValue(2); 
            review.reviewType = (int)iter.getValue(3); 
            review.rating = (int)iter.getValue(4); 
            review.reviewerName = iter.getMessage(0); 
            review.reviewTime = iter.getMessage(1); 
            review.detail = iter.getMessage(2);
        }

        return review;
    }

    public final String toString() {
        return  "poiId=" + poiId + 
                "&reviewType=" + reviewType + 
                "&reviewId=" + reviewId + 
                "&rating=" + rating + 
                "&reviewerName=" + reviewerName + 
                "&reviewTime=" + reviewTime + 
                "&detail=" + detail;
    }
}
