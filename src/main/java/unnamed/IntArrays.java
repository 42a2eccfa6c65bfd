package unnamed;

public final class IntArrays {
    /**
     * Sets the entry at index, growing the array when the index lies past its end. A null value
     * leaves the array unchanged.
     */
    public static int[] setAt(int[] values, Integer value, int index) {
        // A negative index also leaves the array unchanged.
        if (value == null || index < 0) {
            return values;
        }
        if (values == null || index >= values.length) {
            // The array grows to exactly index + 1, and new slots are 0. For example, {7} with
            // index 3 and value 9 gives {7, 0, 0, 9}.
            int[] grown = new int[index + 1];
            if (values != null) {
                System.arraycopy(values, 0, grown, 0, values.length);
            }
            values = grown;
        }
        values[index] = value.intValue();
        return values;
    }

    /**
     * Comma-separated decimal values, e.g. {1, 20, 3} gives "1,20,3".
     */
    public static String join(int[] values) {
        // A null or empty array gives "".
        StringBuffer sb = new StringBuffer();
        for (int i = 0; values != null && i < values.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(values[i]);
        }
        return sb.toString();
    }
}
