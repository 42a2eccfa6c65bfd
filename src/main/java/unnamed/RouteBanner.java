package unnamed;

/**
 * The destination shown on the navigation banner; null when the destination has no street.
 */
public final class RouteBanner {
    /**
     * Static, so one value is shared by all screens.
     */
    public static String destinationName;
}
