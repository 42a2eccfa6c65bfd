package unnamed;

/**
 * Fixed names and codes shared by the favorites, preference and prompt code.
 */
public final class CodeTable {
    /** Tag every favorite carries. */
    public static String allFavoritesName = "All Favorites";
    /** Label of the default favorite category. */
    public static String uncategorizedName = "Uncategorized";
    public static String guideLabel = "My Favorites";
    /** Route style preference value that asks for the style on each route. */
    public static int askEachTime = 0;
    /** Prompt ids of the unit word after "one", by unit (metric first). */
    public static int[] oneCodes = {494, 495};
    /** Prompt ids of the plural unit word, by unit (metric first). */
    public static int[] otherCodes = {496, 497};
}
