package unnamed;

/**
 * One part of an audio prompt: its bytes, a class resource holding them, or the id of a stored
 * clip (-1 for none).
 */
public final class MenuItem {
    public byte[] data;
    public String resourcePath;
    /**
     * -1 rather than 0 marks "no stored clip".
     */
    public int mediaId = -1;
}
