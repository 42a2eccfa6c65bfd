/*
 * Joins several audio clips of one content type into a single byte array. Each MenuItem part gets
 * its bytes from its own data field, from a classpath resource, or from a media id passed to the
 * ResourceStore's primary listener, and assemble stores those bytes back into part.data. For each
 * supported type, the first usable part is copied with its header and later parts add only
 * payload, so the output has one header followed by the joined bodies. Subclasses supply execute,
 * and finished is a flag that cancel sets and isDone reads.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

abstract public class BaseList implements Callback {
    /**
     * Compared case-insensitively against three audio types in assemble; any other value leaves
     * the output null.
     */
    public String contentType;
    /**
     * Clips joined in array order; assemble overwrites each part's data with its loaded bytes, or
     * with null when the part is rejected.
     */
    public MenuItem[] parts;
    public boolean finished = false;

    /**
     * Only raises the flag; callers learn of it by polling isDone.
     */
    public void cancel() {
        finished = true;
    }

    public BaseList(MenuItem[] parts, String contentType) {
        this.parts = parts;
        this.contentType = contentType;
    }

    final public boolean isDone() {
        return finished;
    }

    abstract public void execute(int index);

    /**
     * Resolves bytes in priority order: existing data first, then a classpath resource read fully
     * in 1024-byte chunks, then a mediaId other than -1 serialized as an Integer by the primary
     * listener. A null part, or a part with none of these, yields null.
     */
    final public byte[] loadPartBytes(MenuItem part) throws Exception {
        if (part == null)
            return null;
        if (part.data == null) {
            if (part.resourcePath != null) {
                InputStream input = getClass().getResourceAsStream(part.resourcePath);
                ByteArrayOutputStream collected = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    collected.write(buffer, 0, count);
                }
                return collected.toByteArray();
            }
            if (part.mediaId != -1) {
                return ResourceStore.getInstance().primaryListener.serialize(new Integer(
                        part.mediaId));
            }
            return null;
        }
        return part.data;
    }

    /**
     * Dispatches on content type and returns null for an unsupported type, or for AMR and MPEG
     * when no payload bytes remain. Parts that fail to load or are malformed are dropped by
     * nulling their data, and the rest are joined in array order.
     */
    final public byte[] assemble() {
        byte[] output = null;
        if (contentType.toLowerCase().equals("audio/vnd.qcelp")) {
            int totalPayload = 0;
            int[] frameLengths = new int[parts.length];
            int index;
            for (index = 0; index < parts.length; ++index) {
                try {
                    // A load that throws is caught for this part only, so the part keeps null data
                    // and is skipped while the other clips still merge.
                    parts[index].data = loadPartBytes(parts[index]);
                    if (parts[index].data != null) {
                        // A part needs at least 194 bytes. Its payload length is read at offset
                        // 190 and must fit in the bytes after the header. Example: a 1194-byte
                        // part has 1000 available, so a stored length of 1200 rejects it and 800
                        // is accepted.
                        int available = parts[index].data.length - 194;
                        int frameLength = available < 0 ? -1 : Geometry.readInt(parts[index].data, 190);
                        // The last test keeps 194 plus the running total within int range, so the
                        // size of the output array cannot overflow.
                        if (frameLength < 0 || frameLength > available
                                || frameLength > Integer.MAX_VALUE - 194 - totalPayload) {
                            parts[index].data = null;
                        } else {
                            frameLengths[index] = frameLength;
                            totalPayload += frameLength;
                        }
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            // Room for one header plus every accepted payload.
            output = new byte[194 + totalPayload];
            int writeOffset = 0;
            for (index = 0; index < parts.length; ++index) {
                if (parts[index].data != null) {
                    // writeOffset is zero only before the first copy, so the first accepted part
                    // brings its 194 header bytes and every later part skips them.
                    if (writeOffset == 0) {
                        System.arraycopy(parts[index].data, 0, output, writeOffset, 194 + frameLengths[index]);
                        writeOffset += 194 + frameLengths[index];
                    } else {
                        System.arraycopy(parts[index].data, 194, output, writeOffset, frameLengths[index]);
                        writeOffset += frameLengths[index];
                    }
                }
            }
            try {
                // Patches the copied header. Example: 7000 payload bytes write 7186 (7194 - 8) at
                // offset 4, 200 (7000 / 35) at 182 and 7000 at 190.
                Geometry.writeInt(output, output.length - 8, 4);
                Geometry.writeInt(output, totalPayload / 35, 182);
                Geometry.writeInt(output, totalPayload, 190);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (contentType.toLowerCase().equals("audio/amr")) {
            int totalPayload = 0;
            int index;
            for (index = 0; index < parts.length; ++index) {
                try {
                    parts[index].data = loadPartBytes(parts[index]);
                    if (parts[index].data != null) {
                        // Parts shorter than 6 bytes are dropped; the first 6 bytes of each part
                        // are a header kept only once.
                        if (parts[index].data.length < 6) {
                            parts[index].data = null;
                        } else {
                            totalPayload += parts[index].data.length - 6;
                        }
                    }
                } catch (Exception e) {
                }
            }
            if (totalPayload <= 0) {
                return null;
            }
            // Adds back the single header taken from the first usable part. Example: parts of 106
            // and 56 bytes give 100 + 50 + 6 = 156.
            totalPayload += 6;
            int writeOffset = 0;
            output = new byte[totalPayload];
            for (index = 0; index < parts.length; ++index) {
                if (parts[index].data != null) {
                    // As with the other type, the first copied part keeps its 6-byte header and
                    // later parts contribute only the bytes after it.
                    if (writeOffset == 0) {
                        System.arraycopy(parts[index].data, 0, output, writeOffset, parts[index].data.length);
                        writeOffset += parts[index].data.length;
                    } else {
                        System.arraycopy(parts[index].data, 6, output, writeOffset, parts[index].data.length - 6);
                        writeOffset += parts[index].data.length - 6;
                    }
                }
            }
        } else if (contentType.toLowerCase().equals("audio/mpeg")) {
            int totalPayload = 0;
            int index;
            for (index = 0; index < parts.length; ++index) {
                try {
                    parts[index].data = loadPartBytes(parts[index]);
                    if (parts[index].data != null) {
                        byte[] source = parts[index].data;
                        int payloadLength;
                        // The part at array index 0 keeps any leading ID3v2 tag and every other
                        // part strips it; every part strips a trailing ID3v1 tag. The test is on
                        // the array index, not on the first usable part.
                        if (index == 0) {
                            payloadLength = source.length - id3v1TagLength(source);
                        } else {
                            payloadLength = source.length - skipId3Size(source) - id3v1TagLength(source);
                        }
                        // A negative length means the tags claim more bytes than the part holds,
                        // for example a declared ID3v2 size beyond the data; such parts are
                        // dropped.
                        if (payloadLength < 0) {
                            parts[index].data = null;
                        } else {
                            totalPayload += payloadLength;
                        }
                    }
                } catch (Throwable t) {
                }
            }
            if (totalPayload <= 0) {
                return null;
            }
            output = new byte[totalPayload];
            int writeOffset = 0;
            for (index = 0; index < parts.length; ++index) {
                if (parts[index].data != null) {
                    byte[] source = parts[index].data;
                    // Recomputes the same tag sizes as the first pass, so the copy lengths match
                    // the totals that sized the output.
                    int trailerSize = id3v1TagLength(source);
                    if (index == 0) {
                        int payloadLength = source.length - trailerSize;
                        System.arraycopy(source, 0, output, writeOffset, payloadLength);
                        writeOffset += payloadLength;
                    } else {
                        int headerSkip = skipId3Size(source);
                        int payloadLength = source.length - headerSkip - trailerSize;
                        System.arraycopy(source, headerSkip, output, writeOffset, payloadLength);
                        writeOffset += payloadLength;
                    }
                }
            }
        }
        return output;
    }

    // length of a leading ID3v2 tag, including its footer if present
    private int skipId3Size(byte[] input) {
        // Needs the full 10-byte header; returns 0 when the three signature bytes don't match.
        if (input.length < 10) {
            return 0;
        }
        int size = 0;
        if (input[0] == 73 && input[1] == 68 && input[2] == 51) {
            // Bit 4 of the flags byte marks a 10-byte footer. Example: size bytes 00 00 02 01 read
            // as 257, so the tag spans 267 bytes, or 277 with a footer.
            boolean hasFooter = getBit(input[5], 4);
            int headerSize = readSyncSafeInt(input, 6);
            size = 10 + headerSize;
            if (hasFooter) {
                size += 10;
            }
        }
        return size;
    }

    // length of a trailing ID3v1 tag
    private static int id3v1TagLength(byte[] input) {
        // A trailing tag fills exactly the last 128 bytes; only its three marker bytes are
        // checked.
        if (input.length < 128) {
            return 0;
        }
        int offset = input.length - 128;
        return input[offset] == 84 && input[offset + 1] == 65 && input[offset + 2] == 71 ?
                128 : 0;
    }

    // reads a four-byte sync-safe integer (7 bits per byte)
    public static int readSyncSafeInt(byte[] input, int inputOffset) {
        int result = 0;
        for (int position = inputOffset; position < inputOffset + 4; position++) {
            // The byte at inputOffset is shifted by 21, the next three by 14, 7 and 0, each masked
            // to its low 7 bits; four bytes must exist from inputOffset.
            result += (input[position] & 127) << (3 + inputOffset - position) * 7;
        }
        return result;
    }

    public static boolean getBit(byte input, int bitOffset) {
        byte noBits = 0;
        boolean isSet = false;
        // Offsets outside 0..7 return false. Bit 7 still works because both operands are
        // sign-extended the same way before the AND.
        if (bitOffset >= 0 && bitOffset < 8) {
            isSet = (input & (byte) (1 << bitOffset)) != noBits;
        }
        return isSet;
    }
}
