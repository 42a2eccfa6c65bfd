/*
 * Holds static preference values and code sets. values[1] picks the metric (0) or imperial (1)
 * entry of DistanceFormatter's unit arrays. The two checks test a code against a set with a linear
 * scan that stops at the first match.
 */
package unnamed;

public final class PrefFlags {
    public static int[] CODES_MAIN = {0, 1, 2, 3, 4, 5, 6, 7, 9, 10, 11, 12};
    public static int[] CODES_SINGLE = {9};
    public static int[] CODES_EXTRA = {10, 11, 12, 6};
    public static int[] values = {1, 1, 2, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    public static boolean isExtraCode(int code) {
        // -1 also counts as an extra code.
        if (code == -1) {
            return true;
        }
        boolean matched = false;
        // The !matched condition ends the loop at the first equal entry.
        for (int i = 0; i < CODES_EXTRA.length && !matched; i++) {
            matched = code == CODES_EXTRA[i];
        }
        return matched;
    }

    public static boolean isSingleCode(int code) {
        boolean matched = false;
        for (int i = 0; i < CODES_SINGLE.length && !matched; i++) {
            matched = code == CODES_SINGLE[i];
        }
        return matched;
    }
}
