package unnamed;

import java.util.Vector;

/**
 * Integer geometry and the byte helpers of the wire and record formats.
 */
public final class Geometry {

    /** sin of 0..90 degrees times 8192. */
    private static final int[] SINES = new int[91];

    static {
        for (int i = 0; i <= 90; i++) {
            // Adding 0.5 rounds to nearest, so SINES[90] is exactly 8192 and SINES[30] is 4096.
            SINES[i] = (int) (Math.sin(Math.toRadians(i)) * 8192.0 + 0.5);
        }
    }

    /** sin of deg (any integer degrees) times 8192. */
    private static int sin13(int deg) {
        // Java's % keeps the dividend's sign, so -30 stays -30 here and becomes 330 below.
        deg %= 360;
        if (deg < 0) {
            deg += 360;
        }
        if (deg <= 90) {
            return SINES[deg];
        }
        if (deg <= 180) {
            // The quadrants fold onto 0..90: 150 reads SINES[30], and 210 gives -SINES[30].
            return SINES[180 - deg];
        }
        if (deg <= 270) {
            return -SINES[deg - 180];
        }
        return -SINES[360 - deg];
    }

    /** d times sin(deg), deg in degrees. */
    public static long sinScaled(long d, int deg) {
        // The product is formed in long before the shift. The shift rounds toward negative
        // infinity: d 1000 at 30 degrees gives 1000 * 4096 >> 13 = 500.
        return d * sin13(deg) >> 13;
    }

    /** d times cos(deg), deg in degrees. */
    public static long cosScaled(long d, int deg) {
        return d * sin13(deg + 90) >> 13;
    }

    /**
     * Scale of the longitude axis at a latitude in degrees times 100000: cos(lat) times 8192,
     * interpolated between whole degrees.
     */
    public static int halfAngle(int lat) {
        // Cosine is even, so only the magnitude matters.
        if (lat < 0) {
            lat = -lat;
        }
        // Example: 4550000 (45.5 degrees) gives deg 45 and rest 50000. That makes c0 = 5793 and c1
        // = 5691, so the result is 5793 - 51 = 5742.
        int deg = lat / 100000;
        int rest = lat % 100000;
        int c0 = sin13(deg + 90);
        int c1 = sin13(deg + 91);
        return c0 + (int) ((long) (c1 - c0) * rest / 100000);
    }

    /** Euclidean length of (dx, dy). */
    public static int distance(int dx, int dy) {
        // The squares are summed in long so large differences do not overflow before the sqrt. The
        // result is truncated.
        return (int) Math.sqrt((double) ((long) dx * dx + (long) dy * dy));
    }

    /**
     * Distance between two points (x = latitude, y = longitude, degrees times 100000), in
     * latitude units: the longitude difference is scaled by cos of the mean latitude.
     */
    public static int distance(int x1, int y1, int x2, int y2) {
        // The mean is taken in long so x1 + x2 cannot overflow.
        return segmentDistance(x1, y1, x2, y2, halfAngle((int) (((long) x1 + x2) / 2)));
    }

    /** Length of (dx, dy) with dy scaled by s / 8192. */
    public static int offsetDistance(int dx, int dy, int s) {
        return distance(dx, (int) ((long) dy * s >> 13));
    }

    /** Distance between two points with the y axis scaled by s / 8192. */
    public static int segmentDistance(int x1, int y1, int x2, int y2, int s) {
        return offsetDistance(x2 - x1, y2 - y1, s);
    }

    /**
     * Signed length of the projection of (px, py) onto the segment (dx, dy) of scaled length len,
     * y scaled by s / 8192: below 0 before the start, above len past the end. 0 for len 0.
     */
    public static int projectLength(int dx, int dy, int len, int px, int py, int s) {
        if (len == 0) {
            return 0;
        }
        long sy = (long) dy * s >> 13;
        long spy = (long) py * s >> 13;
        // Dot product over length: the scaled distance along the segment from its start.
        return (int) (((long) dx * px + sy * spy) / len);
    }

    /**
     * Signed distance of (px, py) from the line through the segment (dx, dy) of scaled length
     * len, y scaled by s / 8192; positive on the left. For len 0 the distance to the start.
     */
    public static int signedOffset(int dx, int dy, int len, int px, int py, int s) {
        if (len == 0) {
            return offsetDistance(px, py, s);
        }
        long sy = (long) dy * s >> 13;
        long spy = (long) py * s >> 13;
        // Cross product over length: the perpendicular distance, signed by side.
        return (int) (((long) dx * spy - sy * px) / len);
    }

    /**
     * Compass bearing in degrees 0..359 from (x1, y1) to (x2, y2), x = latitude (north) and
     * y = longitude (east); the longitude difference is scaled by cos of the latitude.
     */
    public static int bearing(int x1, int y1, int x2, int y2) {
        double north = (double) x2 - x1;
        // Longitude is scaled by cos of the start latitude x1, whereas distance uses the mean
        // latitude.
        double east = ((double) y2 - y1) * halfAngle(x1) / 8192.0;
        if (north == 0 && east == 0) {
            return 0;
        }
        double an = Math.abs(north);
        double ae = Math.abs(east);
        // atan of the smaller over the larger ratio, |z| <= 1, in degrees
        double z = an > ae ? ae / an : an / ae;
        // This approximates atan(z) on 0..1: z 0 gives 0 and z 1 gives exactly 45 degrees.
        double a = Math.toDegrees(z * (Math.PI / 4) - z * (z - 1) * (0.2447 + 0.0663 * z));
        // Folds the angle into its quadrant. Equal south and west parts give 45, then 135, then
        // 225.
        if (ae > an) {
            a = 90 - a;
        }
        if (north < 0) {
            a = 180 - a;
        }
        if (east < 0) {
            a = 360 - a;
        }
        int deg = (int) (a + 0.5);
        // Values from 359.5 upward round to 360 and wrap to 0.
        return deg >= 360 ? deg - 360 : deg;
    }

    /** Side of (px, py) against the line (x1, y1) to (x2, y2): 1, -1, or 0 on the line. */
    public static int cross(int x1, int y1, int x2, int y2, int px, int py) {
        // Products are formed in long so coordinate differences cannot overflow.
        long c = ((long) x2 - x1) * ((long) py - y1) - ((long) y2 - y1) * ((long) px - x1);
        return c > 0 ? 1 : (c < 0 ? -1 : 0);
    }

    /** True when segment (x1, y1)-(x2, y2) and segment (x3, y3)-(x4, y4) meet. */
    public static boolean segmentsIntersect(int x1, int y1, int x2, int y2,
            int x3, int y3, int x4, int y4) {
        int d1 = cross(x3, y3, x4, y4, x1, y1);
        int d2 = cross(x3, y3, x4, y4, x2, y2);
        int d3 = cross(x1, y1, x2, y2, x3, y3);
        int d4 = cross(x1, y1, x2, y2, x4, y4);
        // A proper crossing needs each segment's ends on strictly opposite sides of the other.
        if (d1 * d2 < 0 && d3 * d4 < 0) {
            return true;
        }
        // Touching and collinear cases rest on a bounding-box test. That test means something only
        // when cross is already 0.
        return d1 == 0 && onSegment(x3, y3, x4, y4, x1, y1)
                || d2 == 0 && onSegment(x3, y3, x4, y4, x2, y2)
                || d3 == 0 && onSegment(x1, y1, x2, y2, x3, y3)
                || d4 == 0 && onSegment(x1, y1, x2, y2, x4, y4);
    }

    private static boolean onSegment(int x1, int y1, int x2, int y2, int px, int py) {
        return Math.min(x1, x2) <= px && px <= Math.max(x1, x2)
                && Math.min(y1, y2) <= py && py <= Math.max(y1, y2);
    }

    /** True when (px, py) lies inside the box, edges included. */
    public static boolean inBox(int px, int py, int minX, int minY, int maxX, int maxY) {
        return px >= minX && px <= maxX && py >= minY && py <= maxY;
    }

    /**
     * True when (x, y) lies within d of the polyline of int[] {x, y} points (latitude-scaled
     * distance).
     */
    public static boolean isNear(Vector points, int x, int y, int d) {
        if (points == null || points.size() == 0) {
            return false;
        }
        // One scale, taken at the query point's latitude, is used for every segment.
        int s = halfAngle(x);
        int[] a = (int[]) points.elementAt(0);
        // The first point is tested on its own, so a single-point polyline still works.
        if (segmentDistance(x, y, a[0], a[1], s) <= d) {
            return true;
        }
        for (int i = 1; i < points.size(); i++) {
            int[] b = (int[]) points.elementAt(i);
            int dx = b[0] - a[0];
            int dy = b[1] - a[1];
            int len = offsetDistance(dx, dy, s);
            int t = projectLength(dx, dy, len, x - a[0], y - a[1], s);
            int dist;
            // Projections before the start or past the end fall back to the endpoint distance.
            if (t <= 0) {
                dist = segmentDistance(x, y, a[0], a[1], s);
            } else if (t >= len) {
                dist = segmentDistance(x, y, b[0], b[1], s);
            } else {
                dist = Math.abs(signedOffset(dx, dy, len, x - a[0], y - a[1], s));
            }
            if (dist <= d) {
                return true;
            }
            a = b;
        }
        return false;
    }

    /** Speed of a fix from its two velocity components. */
    public static int packPair(int low, int high) {
        return distance(low, high);
    }

    /** North component of a speed along a course in degrees. */
    public static long unpackLow(int packed, int offset) {
        return cosScaled(packed, offset);
    }

    /** East component of a speed along a course in degrees. */
    public static long unpackHigh(int packed, int offset) {
        return sinScaled(packed, offset);
    }

    /** Sleeps for ms milliseconds; an interrupt ends the wait early. */
    public static void pause(long ms) {
        // Thread.sleep rejects a negative time, so non-positive waits return at once.
        if (ms <= 0) {
            return;
        }
        try {
            // The interrupt is swallowed and the thread's interrupt status stays cleared.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /** Reads a big-endian int at offset. */
    public static int readInt(byte[] data, int offset) {
        // Each & 0xff stops a negative byte from sign-extending into the higher bytes.
        return ((data[offset] & 0xff) << 24) | ((data[offset + 1] & 0xff) << 16)
                | ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
    }

    /** Reads a big-endian short at offset, sign-extended. */
    public static int readShort(byte[] data, int offset) {
        // The short cast sign-extends: bytes FF FE read as -2.
        return (short) (((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff));
    }

    /** Writes a big-endian int at offset. */
    public static void writeInt(byte[] data, int value, int offset) {
        data[offset] = (byte) (value >> 24);
        data[offset + 1] = (byte) (value >> 16);
        data[offset + 2] = (byte) (value >> 8);
        data[offset + 3] = (byte) value;
    }

    /** Stores b at position, growing the buffer when it is too short; returns the buffer. */
    public static byte[] writeByte(byte[] data, byte b, int position) {
        if (position >= data.length) {
            // Grows to double the length, or to position + 1 if that is larger: length 4 with
            // position 10 gives 11. Callers must keep the returned array.
            byte[] grown = new byte[Math.max(position + 1, data.length * 2)];
            System.arraycopy(data, 0, grown, 0, data.length);
            data = grown;
        }
        data[position] = b;
        return data;
    }

    /** Bytes that writeLong takes for value: 7 bits a byte of the zigzag form. */
    public static int longSize(long value) {
        // Zigzag maps 0, -1, 1, -2 to 0, 1, 2, 3. So 64 takes 2 bytes while -64 takes 1.
        long v = (value << 1) ^ (value >> 63);
        int n = 1;
        while ((v >>>= 7) != 0) {
            n++;
        }
        return n;
    }

    /** Writes value as a zigzag varint at offset; returns the bytes written. */
    public static int writeLong(byte[] data, long value, int offset) {
        long v = (value << 1) ^ (value >> 63);
        int n = 0;
        // Low 7 bits go first, with the high bit set on every byte but the last; a long takes at
        // most 10 bytes. The array must already have room, as sized by longSize.
        while ((v & ~0x7fL) != 0) {
            data[offset + n++] = (byte) ((v & 0x7f) | 0x80);
            v >>>= 7;
        }
        data[offset + n++] = (byte) v;
        return n;
    }

    /** Reads a zigzag varint at pos[0] and moves pos[0] past it. */
    public static long readLong(byte[] data, int[] pos) {
        long v = 0;
        int shift = 0;
        byte b;
        do {
            b = data[pos[0]++];
            v |= (long) (b & 0x7f) << shift;
            shift += 7;
        } while ((b & 0x80) != 0);
        // Undoes zigzag: 3 gives 1 ^ -1 = -2.
        return (v >>> 1) ^ -(v & 1);
    }

    public static byte[] longToBytes(long value) {
        byte[] data = new byte[8];
        writeInt(data, (int) (value >> 32), 0);
        writeInt(data, (int) value, 4);
        return data;
    }

    public static long bytesToLong(byte[] data) {
        // The low word is masked so its sign does not fill the upper 32 bits.
        return ((long) readInt(data, 0) << 32) | (readInt(data, 4) & 0xffffffffL);
    }

    public static byte[] intsToBytes(int[] values) {
        byte[] data = new byte[values.length * 4];
        for (int i = 0; i < values.length; i++) {
            writeInt(data, values[i], i * 4);
        }
        return data;
    }

    public static int[] bytesToInts(byte[] data) {
        if (data == null) {
            return null;
        }
        // Trailing bytes beyond a multiple of 4 are ignored.
        int[] values = new int[data.length / 4];
        for (int i = 0; i < values.length; i++) {
            values[i] = readInt(data, i * 4);
        }
        return values;
    }
}
