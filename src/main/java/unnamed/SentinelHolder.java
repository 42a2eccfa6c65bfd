package unnamed;

// abstract base holding a four-by-two int table; subclasses handle the object passed to them.
public abstract class SentinelHolder implements Drawable {
    
    public int[][] grid = new int[4][2];
    
    public final int minValue() {
        // One above the smallest int, so negating it cannot overflow.
        return Integer.MIN_VALUE + 1;
    }

    public abstract void draw(Object input);
}
