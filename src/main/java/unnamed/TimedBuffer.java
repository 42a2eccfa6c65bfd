package unnamed;

/**
 * Byte buffer with read and write positions, and the key and level of the map tile it holds.
 */
public final class TimedBuffer {
    public long tileKey;
    public byte[] data;
    public int length;
    public int readPos;
    public int writePos;
    public int level;

    public TimedBuffer() {
        level = 0;
        data = null;
    }
    public static final int[] bufferSizes;

    static {
        // Preset capacities, each double the last, from 100 up to 25600.
        bufferSizes = new int[]{100, 200, 400, 800, 1600, 3200, 6400, 12800, 25600};
    }
}
