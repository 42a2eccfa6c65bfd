/*
 * Converts coordinates to tile keys and back at four tile sizes, and parses a packed byte block
 * into tile sections and point labels. Coordinates are shifted up by 9,000,000 and 18,000,000
 * before dividing by the tile size, and a key is the row times the number of columns per row, plus
 * the column. Parsing takes several passes over the same bytes. skipTiles finds the string table
 * and readStrings builds it. readTile then walks the sections using that table, and
 * findLabelOffset locates the trailing label block that readLabels decodes.
 */
package unnamed;

import java.util.Vector;

public final class MapTile {

    /**
     * sizeIndex 0 to 3 picks 256, 512, 1024 or 2048.
     */
    public static final int[] tileSizes = {256, 512, 512 * 2, 512 * 2 * 2};

    public long key;

    public int level;

    public Section[] tiles = null;

    public MarkerEvent[] labels = null;

    public byte version;

    public byte[] raw = null;

    /**
     * Returns the keys of the 3x3 block around the tile holding (x, y). The outer loop steps the
     * column from -1 to 1 and the inner loop the row, so ret[4] is the tile itself and ret[0] is
     * one column and one row below it.
     */
    public static long[] neighbourKeys(long x, long y, int sizeIndex) {
        long[] ret = new long[9];
        x += 9 * 1000 * 1000;
        y += 18 * 1000 * 1000;
        int i = 0;
        int cx = (int) x / tileSizes[sizeIndex];
        int cy = (int) y / tileSizes[sizeIndex];
        for (int j = -1; j <= 1; j++) {
            for (int k = -1; k <= 1; k++) {
                ret[i] = encodeKey(cx + j, cy + k, sizeIndex);
                i++;
            }
        }
        return ret;
    }

    private static long encodeKey(int col, int row, int sizeIndex) {
        // Columns per row is 18,000,000 divided by the tile size, rounded down; for 256 that is
        // 70312.
        return (long) row * (18 * 1000 * 1000 / tileSizes[sizeIndex]) + col;
    }

    public static long centerX(long key, int sizeIndex, int size) {
        int half_tile = size / 2;
        return decodeX(key, size) + half_tile;
    }

    public static long centerY(long key, int sizeIndex, int size) {
        int half_tile = size / 2;
        return decodeY(key, size) + half_tile;
    }

    public static long centerXAtLevel(long key, int sizeIndex) {
        return centerX(key, sizeIndex, tileSizes[sizeIndex]);
    }

    public static long centerYAtLevel(long key, int sizeIndex) {
        return centerY(key, sizeIndex, tileSizes[sizeIndex]);
    }

    /**
     * Returns the column and row without encoding them; tileToCoords maps them back to the tile's
     * lower corner.
     */
    public static int[] tileIndex(long longitude, long latitude, int tileSize) {
        longitude += 9 * 1000 * 1000;
        latitude += 18 * 1000 * 1000;
        int x = (int) longitude / tileSize;
        int y = (int) latitude / tileSize;
        return new int[]{x, y};
    }

    public static int[] tileToCoords(int col, int row, int tileSize) {
        int pixels = tileSize;
        return new int[]{col * pixels - 9 * 1000 * 1000, row * pixels
                - 18 * 1000 * 1000};
    }

    /**
     * Example with tile size 256 at (0, 0): the shifted values give column 35156 and row 70312, so
     * the key is 70312 * 70312 + 35156 = 4943812500.
     */
    public static long tileKeyOf(long lng, long lat, int sizeIndex, int tileSize) {
        lng += 9 * 1000 * 1000;
        lat += 18 * 1000 * 1000;
        int cx = (int) lng / tileSize;
        int cz = (int) lat / tileSize;
        return encodeTileKey(cx, cz, tileSize);
    }

    public static long encodeTileKey(int cx, int cz, int tileSize) {
        return (long) cz * (18 * 1000 * 1000 / tileSize) + cx;
    }

    public static long shiftKey(long key, int sizeIndex) {
        return sizeIndex * 1104183296L + key;
    }

    /**
     * Inverse of encodeTileKey: the remainder gives the column, which is scaled and unshifted to
     * the tile's lower x edge. The key above gives 35156 * 256 - 9000000 = -64.
     */
    public static long decodeX(long key, int tileSize) {
        int cx = (int) (key % (18 * 1000 * 1000 / tileSize));
        return cx * tileSize - 9 * 1000 * 1000;
    }

    /**
     * The quotient by columns per row gives the row, which is unshifted to the tile's lower y
     * edge.
     */
    public static long decodeY(long key, int tileSize) {
        int cy = (int) (key / (18 * 1000 * 1000 / tileSize));
        return cy * tileSize - 18 * 1000 * 1000;
    }

    /**
     * Widths 4 and 2 read a wider integer; any other width reads one signed byte.
     */
    private static int readValue(byte[] data, int offset, int width) {
        if (width == 4) return Geometry.readInt(data, offset);
        if (width == 2) return Geometry.readShort(data, offset);
        return data[offset];
    }

    private static Object readPoint(byte[] data, int offset, int width,
                                    int lng, int lat) {
        int[] vertex = new int[2];
        if (width == 4) {
            vertex[0] = Geometry.readInt(data, offset);
            vertex[1] = Geometry.readInt(data, offset + 4);
        } else if (width == 2) {
            // The cast sign-extends the 16-bit value, so stored offsets can be negative.
            vertex[0] = (short) Geometry.readShort(data, offset);
            vertex[1] = (short) Geometry.readShort(data, offset + 2);
        } else {
            vertex[0] = data[offset];
            vertex[1] = data[offset + 1];
        }
        // Stored points are offsets from the origin passed in by the caller.
        vertex[0] += lng;
        vertex[1] += lat;
        return vertex;
    }

    /**
     * Skips the two header bytes and every section without decoding it. Each section is 5 header
     * bytes, a point count byte, and then 2 * pointWidth bytes per point, so width 2 with 3 points
     * takes 5 + 1 + 12 = 18 bytes.
     */
    private static int skipTiles(byte[] data) {
        int index = 0;
        index++;
        byte pointWidth = data[index - 1];
        index++;
        byte count = data[index - 1];
        for (int i = 0; i < count; i++) {
            index += 5;
            byte points = data[index++];
            int section_size = pointWidth * points * 2;
            index += section_size;
        }
        return index;
    }

    /**
     * The string table follows the sections: a count byte, then each string as a length byte and
     * that many bytes. A null charset uses the platform default; a charset that fails to decode
     * turns that entry into an empty string.
     */
    private static Vector readStrings(String charset, byte[] data) {
        int index = skipTiles(data);
        byte str_count = data[index++];
        Vector table = new Vector(str_count);
        for (int i = 0; i < str_count; i++) {
            byte cmd_len = data[index++];
            String holder;
            if (charset == null) {
                holder = new String(data, index, cmd_len);
            } else {
                try {
                    holder = new String(data, index, cmd_len, charset);
                } catch (Exception e) {
                    holder = "";
                }
            }
            table.addElement(holder);
            index += cmd_len;
        }
        return table;
    }

    /**
     * Always parses with a null charset, which means the platform default.
     */
    public static MapTile parse(byte[] data, int lng, int lat) {
        return parseData(null, data, lng, lat);
    }

    private static MapTile parseData(String charset, byte[] data, int longitude, int latitude) {
        // Blocks of three bytes or fewer give null, as do reads past the end and negative counts,
        // through the catches below.
        if (data == null || data.length <= 3) return null;
        try {
            int index = 0;
            MapTile out = new MapTile();
            byte pointWidth = data[index++];
            out.version = pointWidth;
            byte count = data[index++];
            // Counts are signed bytes, so a count above 127 reads as negative and is rejected.
            if (count < 0) return null;
            out.tiles = new Section[count];
            // readStrings rescans from the start on its own, so it does not depend on index.
            Vector table = readStrings(charset, data);
            for (int i = 0; i < out.tiles.length; i++) {
                out.tiles[i] = new Section();
                index = readTile(data, index, out.tiles[i], table, pointWidth, longitude, latitude);
            }
            // Labels follow the string table, so their offset is found by skipping the sections
            // and strings again.
            int loc_index = findLabelOffset(data);
            readLabels(data, loc_index, out, longitude, latitude);
            return out;
        } catch (IndexOutOfBoundsException e) {
            return null;
        } catch (NegativeArraySizeException e) {
            return null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Section layout: a type byte, three unread bytes, a string index byte, a point count byte,
     * then the points. A string index outside the table leaves text unset.
     */
    private static int readTile(byte[] data, int index, Section info, Vector commands, int pointSize, int lng, int lat) {
        info.type = data[index++];
        index++;
        index += 2;
        byte cmd = data[index++];
        if (cmd >= 0 && cmd < commands.size())
            info.text = (String) commands.elementAt(cmd);
        byte num_points = data[index++];
        // A negative point count makes the Vector constructor throw IllegalArgumentException,
        // which parseData turns into null.
        info.items = new Vector(num_points);
        for (int i = 0; i < num_points; i++) {
            info.items.addElement(readPoint(data, index, pointSize, lng, lat));
            index += 2 * pointSize;
        }
        return index;
    }

    private static int findLabelOffset(byte[] data) {
        int index = skipTiles(data);
        byte count = data[index++];
        for (int i = 0; i < count; i++) {
            byte length = data[index++];
            index += length;
        }
        return index;
    }

    private static void readLabels(byte[] data, int index, MapTile out, int lng, int lat) {
        // With no bytes after the string table there is no label block, and labels stays null.
        if (index >= data.length) return;
        byte pointWidth = data[index++];
        // Each label takes x and y at pointWidth bytes each, then one kind byte.
        int count = data[index++];
        out.labels = new MarkerEvent[count];
        for (int i = 0; i < out.labels.length; i++) {
            out.labels[i] = new MarkerEvent();
            out.labels[i].x = readValue(data, index, pointWidth) + lng;
            index += pointWidth;
            out.labels[i].y = readValue(data, index, pointWidth) + lat;
            index += pointWidth;
            out.labels[i].kind = readValue(data, index, 1);
            index += 1;
        }
    }
}
