package unnamed;

import java.util.Vector;

/**
 * The map tiles a polygon covers, as one column span per tile row.
 */
public final class PolygonShape {

    /** rows[i] = {first column, last column} of tile row firstRow + i. */
    public int[][] rows;
    public int firstRow;
    private int tileSize;

    /**
     * spans holds {row, minCol, maxCol} sorted by row; a row missing between two others takes the
     * wider of its neighbours' spans.
     */
    public PolygonShape(Vector spans, int level, int tileSize) {
        this.tileSize = tileSize;
        // Empty input leaves firstRow at 0 and gives tileKeys an empty array.
        if (spans.size() == 0) {
            rows = new int[0][];
            return;
        }
        int[] first = (int[]) spans.elementAt(0);
        int[] last = (int[]) spans.lastElement();
        firstRow = first[0];
        // Rows run from first to last inclusive; for example, rows 5 and 8 give 4 entries.
        rows = new int[last[0] - firstRow + 1][];
        int[] prev = null;
        for (int i = 0; i < spans.size(); i++) {
            int[] span = (int[]) spans.elementAt(i);
            int row = span[0] - firstRow;
            // A later span for the same row overwrites an earlier one, and spans out of row order
            // can index outside rows.
            rows[row] = new int[] { span[1], span[2] };
            if (prev != null) {
                for (int r = prev[0] - firstRow + 1; r < row; r++) {
                    // For example, spans {5,2,4} and {8,3,7} fill rows 6 and 7 with {2,7}.
                    rows[r] = new int[] { Math.min(prev[1], span[1]), Math.max(prev[2], span[2]) };
                }
            }
            prev = span;
        }
    }

    /** Keys of every covered tile, row by row. */
    public long[] tileKeys() {
        int n = 0;
        for (int i = 0; i < rows.length; i++) {
            // Each row adds last − first + 1 keys, so {2,7} adds 6 and the array fits exactly.
            n += rows[i][1] - rows[i][0] + 1;
        }
        long[] keys = new long[n];
        n = 0;
        for (int i = 0; i < rows.length; i++) {
            for (int col = rows[i][0]; col <= rows[i][1]; col++) {
                keys[n++] = MapTile.encodeTileKey(col, firstRow + i, tileSize);
            }
        }
        return keys;
    }
}
