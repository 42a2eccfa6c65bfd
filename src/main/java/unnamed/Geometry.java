package unnamed;

/**
 * Integer geometry and the byte helpers of the wire and record formats.
 */
public final class Geometry {

    /** Reads a big-endian int at offset. */
    public static int readInt(byte[] data, int offset) {
        return ((data[offset] & 0xff) << 24) | ((data[offset + 1] & 0xff) << 16)
                | ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
    }

    /** Reads a big-endian short at offset, sign-extended. */
    public static int readShort(byte[] data, int offset) {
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
            byte[] grown = new byte[Math.max(position + 1, data.length * 2)];
            System.arraycopy(data, 0, grown, 0, data.length);
            data = grown;
        }
        data[position] = b;
        return data;
    }

    /** Bytes that writeLong takes for value: 7 bits a byte of the zigzag form. */
    public static int longSize(long value) {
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
        return (v >>> 1) ^ -(v & 1);
    }

    public static byte[] longToBytes(long value) {
        byte[] data = new byte[8];
        writeInt(data, (int) (value >> 32), 0);
        writeInt(data, (int) value, 4);
        return data;
    }

    public static long bytesToLong(byte[] data) {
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
        int[] values = new int[data.length / 4];
        for (int i = 0; i < values.length; i++) {
            values[i] = readInt(data, i * 4);
        }
        return values;
    }
}
