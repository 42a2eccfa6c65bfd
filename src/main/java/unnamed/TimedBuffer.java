package unnamed;

/**
 * Byte buffer with read and write positions and a timestamp.
 */
public final class TimedBuffer {
    public long timestamp;
    public byte[] data;
    public int length;
    public int readPos;
    public int writePos;
    public int version;

    public TimedBuffer() {
        version = 0;
        System.currentTimeMillis();
        data = null;
    }
    public static final int[] bufferSizes;

    static {
        // Preset capacities, each double the last, from 100 up to 25600.
        bufferSizes = new int[]{100, 200, 400, 800, 1600, 3200, 6400, 12800, 25600};
    }
}
