package unnamed;

/**
 * Screen position of the map view's top left corner.
 */
public final class Origin {

    /**
     * These fields are static, so every map view shares one corner, and setting it for one moves
     * it for all.
     */
    public static int x;
    public static int y;
}
