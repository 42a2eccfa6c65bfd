/*
 * Loads a classpath resource fully into memory and reads length-prefixed short arrays from it.
 * load returns null when the resource is missing or reading fails, so callers get either the whole
 * byte array or nothing.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public final class ResourceBytes {
    private ResourceBytes(byte[] data) {
        this.data = data;
    }

    public static ResourceBytes load(String s) {
        InputStream stream;
        // The lookup goes through Object's class, so a name without a leading '/' resolves
        // relative to the java.lang package.
        Class objectClass = new Object().getClass();
        if ((stream = objectClass.getResourceAsStream(s)) == null) {
            return null;
        }
        ResourceBytes result;
        byte[] bytes = ResourceBytes.readAll(stream);
        if (bytes == null) {
            result = null;
        }
        else {
            result = new ResourceBytes(bytes);
        }

        return result;
    }

    /**
     * Reads one byte at a time until -1; any exception discards what was read and returns null.
     */
    private static byte[] readAll(InputStream inputStream) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            while (true) {
                int read = inputStream.read();
                if (read != -1) {
                    buffer.write(((byte)read));
                    continue;
                }

                break;
            }

            return buffer.toByteArray();
        }
        catch(Exception e) {
            return null;
        }
    }

    // reads a length-prefixed array of shorts starting at the given offset
    public final short[] readShortArray(int offset) {
        short count = ((short)Geometry.readShort(this.data, offset));
        if(count < 0) {
            return null;
        }

        // The count takes 2 bytes and each element 2 more. E.g. count 3 at offset 10 needs a
        // length of at least 18, and the elements are read from offsets 12, 14 and 16.
        if(offset + count * 2 + 2 > this.data.length) {
            return null;
        }

        short[] result = new short[count];
        int index = 0;
        while(index < count) {
            offset += 2;
            result[index] = ((short)Geometry.readShort(this.data, offset));
            ++index;
        }

        return result;
    }

    public byte[] data;
}
