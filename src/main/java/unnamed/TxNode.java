/*
 * Holds a tree of signed long values, strings, child nodes and a raw byte attachment, and converts
 * it to and from bytes in one of three layouts. The compact layout (version 50) starts with a
 * header byte. Its top five bits count values and its low three bits flag children, messages and
 * attachment. Then come 3-bit length codes (valueData) and the little-endian value bytes
 * (extraData), and the counts of children, messages and attachment bytes travel as extra codes
 * after the real values. The two long layouts, chosen by a leading magic int, use Geometry's
 * variable-length numbers instead, and the version field makes a parsed node write back in the
 * layout it came from. scanHeader leaves its results in one static scratch array shared by all
 * nodes, so each caller copies them out before the next scan.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * Values are kept only in encoded form: getValue decodes them from valueData and extraData on each
 * call, and addValue appends by rebuilding both arrays.
 */
public final class TxNode {

    // convenience methods

    // get the first int value.  if not present, return -1
    public final int getFirstValue() {
        // The long is cast to int, so values outside the int range are truncated, and a stored -1
        // looks the same as a missing value.
        int idx = -1;
        if (getValueCount() > 0) {
            idx = (int) getValue(0);
        }

        return idx;
    }

    /**
     * Same as getFirstValue for index 1: -1 unless at least two values exist.
     */
    public final int getSecondValue() {
        int idx = -1;
        if (getValueCount() > 1) {
            idx = (int) getValue(1);
        }

        return idx;
    }

    /**
     * Same pattern for index 2, needing at least three values.
     */
    public final int getThirdValue() {
        int idx = -1;
        if (getValueCount() > 2) {
            idx = (int) getValue(2);
        }

        return idx;
    }

    // members
    private byte header = 0;
    /**
     * Packed 3-bit length codes, one per value in order from bit 0 of byte 0; a code c means the
     * value takes c + 1 bytes, so 1 to 8. Null until the first value is added.
     */
    private byte[] valueData;
    /**
     * Value bytes laid end to end in the same order as the codes; each value is little-endian and
     * its last byte is sign-extended when decoded.
     */
    private byte[] extraData;
    /**
     * Holds TxNode objects, or raw byte[] chunks when standardFormat is false; getChild and
     * describe cast every element to TxNode.
     */
    private Vector children = null;
    private Vector messages = null;
    /**
     * Written after the messages; a non-null array counts as content for isEmpty even at length
     * zero, but serializeFormat sets the attachment flag only when its length is above zero.
     */
    public byte[] binary = null;

    /**
     * When false, children are opaque byte arrays behind a table of 2-byte lengths, and the child
     * count is written with 0x7fffffff added so parseFormat can tell the two child layouts apart.
     */
    private boolean standardFormat = true;
    /**
     * Bytes that parseFormat consumed for this node including its children; the parent adds it to
     * reach the next sibling.
     */
    private int encodedLength = 0;

    /**
     * Outputs of scanHeader: [0] total value bytes through the scanned index, [1] byte and [2] bit
     * where the next code starts, [3] byte length of the scanned value. Overwritten by every scan.
     */
    private static int[] scratch = new int[4];
    /**
     * 50 selects the compact layout; 0x37 and 0x227 select the two long layouts in
     * serializeWithCharset.
     */
    private int version = 50;

    /**
     * A null charset means messages are decoded with the platform default encoding.
     */
    public static synchronized TxNode parse(byte[] data, int offset) {
        return parseWithCharset(data, offset, null);
    }

    public static byte[] serialize(TxNode node) {
        return serializeWithCharset(node, null);
    }

    /**
     * Four bytes from offset are needed to test for a magic int; shorter or null input goes
     * straight to the compact parser.
     */
    private static synchronized TxNode parseWithCharset(byte[] data, int offset, String charset) {
        if (data == null || data.length < offset + 4) {
            return parseFormat(data, offset, charset, 50);
        }
        int magic = Geometry.readInt(data, offset);
        // 0x3a9b9d30 selects the layout with a one-byte value count (0x37), 0x3a9b9d31 the one
        // with a variable-length count (0x227); the magic's four bytes are skipped.
        if (magic == 0x3a9b9d30) {
            return deserialize(data, offset + 4, charset, 0x37);
        } else if (magic == 0x3a9b9d31) {
            return deserialize(data, offset + 4, charset, 0x227);
        }
        return parseFormat(data, offset, charset, 50);
    }

    private static synchronized TxNode parseFormat(byte[] data, int offset, String charset, int format) {

        // Null or empty input gives an empty node whose encodedLength stays 0.
        if (data == null || data.length == 0) {
            return new TxNode();
        }

        int current_position = offset;

        TxNode node = new TxNode();
        node.version = format;
        // The flag bits are cleared from node.header because serializeFormat recomputes them from
        // the node's contents; bit 1 means children, 2 messages, 4 attachment.
        byte flags = data[current_position++];
        node.header = (byte) (flags & ~(short) 0x07);

        int idx;
        int d;
        int original_position;
        int value_length;
        // d counts every 3-bit code present: the real values plus one count code per set flag; idx
        // starts at the first count code, just after the real values.
        d = idx = (0xFF & node.header) >> 3;
        if ((flags & (short) 0x01) > 0) {
            d++;
        }
        if ((flags & (short) 0x02) > 0) {
            d++;
        }
        if ((flags & (short) 0x04) > 0) {
            d++;
        }

        if (d > 0) {
            // Code bytes rounded up: two values plus the children flag give d = 3, 9 bits, so 2
            // bytes.
            int data_header_size = d * 3;
            data_header_size /= 8;
            if (d * 3 % 8 > 0) {
                ++data_header_size;
            }
            original_position = current_position;
            int position_of_meta_data = current_position + data_header_size;
            // Scanning to the last code gives in scratch[0] the size of all value bytes, real and
            // count ones, which locates the first child, message or attachment byte; it is copied
            // out before decodeValueAt reuses scratch.
            scanHeader(d - 1, data, original_position, data_header_size, scratch);
            value_length = scratch[0];
            current_position = position_of_meta_data + value_length;
            long l;

            if ((flags & (short) 0x01) > 0) {
                // Count codes lie past the header's value count, so range checking is off. A count
                // of 0x7fffffff or more marks the byte-array child layout and has that marker
                // removed.
                if ((l = decodeValueAt(idx, false, flags, data, original_position, data_header_size, position_of_meta_data)) >= 0x7fffffff) {
                    l = l - 0x7fffffff;
                    node.standardFormat = false;
                }

                if (l > 0L) {
                    int i;
                    if (node.standardFormat) {

                        // Each child is parsed in place and its encodedLength moves the cursor;
                        // the recursion overwrites scratch, which does not matter because
                        // value_length was already copied.
                        for (i = 0; i < l; i++) {
                            TxNode child = parseFormat(data, current_position, charset, format);
                            node.addChild(child);
                            current_position += child.encodedLength;

                        }
                    } else {
                        // A table of l little-endian 2-byte lengths precedes the child bytes:
                        // temp_position walks the table while current_position jumps past it.
                        // Example: l = 2 with lengths 3 and 5 puts the children at the table end
                        // and at the table end + 3.
                        int temp_position = current_position;
                        current_position = (int) (current_position + l * 2L);
                        for (i = 0; i < l; i++) {
                            int childLength = readUnsignedShort(data, temp_position);
                            temp_position += 2;
                            // readUnsignedShort keeps the high byte's sign, so lengths of 0x8000
                            // and above come back negative and are lifted by 0x10000.
                            if (childLength < 0) {
                                childLength += 0x10000;
                            }
                            int childLastPosition = current_position;
                            current_position += childLength;
                            byte[] binaryChild = new byte[childLength];
                            System.arraycopy(data, childLastPosition, binaryChild, 0, binaryChild.length);
                            node.addChild(binaryChild);
                        }
                    }
                }
                idx++;
            }

            if ((flags & (short) 0x02) > 0) {
                int i;
                int n = (int) decodeValueAt(idx, false, flags, data, original_position, data_header_size, position_of_meta_data);
                for (i = 0; i < n; i++) {
                    int messageLen = readUnsignedShort(data, current_position);
                    current_position += 2;
                    if (messageLen < 0) {
                        messageLen += 0x10000;
                    }
                    String tempString;
                    // Each message is a 2-byte length then its bytes; on an unknown charset the
                    // message is left out of the node but its bytes are still skipped.
                    try {
                        if (charset == null) {
                            tempString = new String(data, current_position, messageLen);
                        } else {
                            tempString = new String(data, current_position, messageLen, charset);
                        }
                        node.addMessage(tempString);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    current_position += messageLen;
                }
                idx++;
            }

            if ((flags & (short) 0x04) > 0) {
                int i;
                int n = (int) decodeValueAt(idx, false, flags, data, original_position, data_header_size, position_of_meta_data);
                // The attachment length is the last count code and the bytes follow the messages
                // directly.
                node.binary = new byte[n];
                for (i = 0; i < n; i++) {
                    node.binary[i] = data[current_position++];
                }

            }

            // Rebuilds valueData and extraData from the real values only, dropping the count codes
            // after them. With no values header_offset is -1, the scan loop never runs and both
            // arrays stay null.
            int header_offset = ((0xFF & flags) >> 3) - 1;
            scanHeader(header_offset, data, original_position, data_header_size, scratch);
            int total_length = scratch[0];
            int bytes_in_header = scratch[1];
            int odd_bits = scratch[2];

            // Full code bytes plus one more when a partial byte remains.
            int required_data_length = bytes_in_header;
            if (odd_bits > 0) {
                required_data_length++;
            }

            if (required_data_length > 0) {
                if (required_data_length == data_header_size) {
                    node.valueData = new byte[data_header_size];
                } else {
                    node.valueData = new byte[required_data_length];
                }
                System.arraycopy(data, original_position, node.valueData, 0, node.valueData.length);
                // Bits at and above odd_bits in the last byte belong to count codes, so the mask
                // keeps only the lower odd_bits bits; odd_bits 3 gives mask 0b111.
                if (odd_bits > 0) {
                    int i;
                    int mask = 0;
                    for (i = 0; i < odd_bits; i++) {
                        mask |= 1 << i;
                    }
                    node.valueData[required_data_length - 1] = (byte) (node.valueData[required_data_length - 1] & mask);

                }
            }
            // total_length counts only the real values' bytes, which come first in the value area.
            if (total_length > 0) {
                if (total_length == value_length) {
                    node.extraData = new byte[value_length];
                } else {
                    node.extraData = new byte[total_length];
                }

                System.arraycopy(data, position_of_meta_data, node.extraData, 0, node.extraData.length);
            }
        }

        node.encodedLength = current_position - offset;

        return node;
    }

    /**
     * A node read from a long layout is written back in that layout with its magic; any other
     * version, including the default, uses the compact layout.
     */
    private static byte[] serializeWithCharset(TxNode node, String charset) {
        if (node.version == 0x37) {
            return encodeNode(node, charset, 0x3a9b9d30, 0x37);

        } else if (node.version == 0x227) {
            return encodeNode(node, charset, 0x3a9b9d31, 0x227);

        }

        return serializeFormat(node, charset, 50);

    }

    private static byte[] serializeFormat(TxNode node, String charset, int format) {

        // A null node encodes as an empty one, a single zero header byte.
        if (node == null) {
            node = new TxNode();
        }

        byte[] itembyteholder = null;
        byte[] output = new byte[256];
        String tempString;

        int encoded_field = 0;
        // Count codes are appended with encodeValue. extraData is copied before count bytes are
        // added, but when valueData has room its last byte gets count bits in place, bits getValue
        // never reads since it scans only up to the requested index.
        byte[][] data = new byte[3][];
        data[0] = new byte[]{node.header};
        data[1] = node.valueData;
        data[2] = node.extraData;
        int i;
        int current_byte = 0;
        int n = 0;
        // The child count becomes an extra value; with byte-array children 0x7fffffff is added, so
        // 3 children are written as 0x80000002, a five-byte value.
        if (node.children != null && node.children.size() > 0) {
            encoded_field |= 1;
            long val = node.children.size();
            if (!(node.standardFormat)) {
                val += 0x7fffffff;
            }
            // n is the code slot after the real values: 0 for children, then 1 for messages, and
            // the attachment takes whatever slot is next.
            data = encodeValue(val, n++, data[0][0], data[1], data[2]);
        }
        if (node.messages != null && node.messages.size() > 0) {
            encoded_field |= 2;
            data = encodeValue(node.messages.size(), n++, data[0][0], data[1], data[2]);
        }
        if (node.binary != null && node.binary.length > 0) {
            encoded_field |= 4;
            data = encodeValue(node.binary.length, n, data[0][0], data[1], data[2]);
        }
        // Flags go into the low three bits; the value count in the top five bits is unchanged
        // because count codes use a non-negative field index.
        data[0][0] = (byte) setBits(data[0][0], encoded_field, 0);

        // first what data is here
        byte head = data[0][0];
        // output is reassigned from each Geometry.writeByte call, so later writes go to the array
        // that call returns.
        output = Geometry.writeByte(output, head, current_byte);
        current_byte++;


        // then the value data
        for (i = 0; data[1] != null && i < data[1].length; i++) {
            output = Geometry.writeByte(output, data[1][i], current_byte);
            current_byte++;
        }

        // then the meta data for values
        for (i = 0; data[2] != null && i < data[2].length; i++) {
            output = Geometry.writeByte(output, data[2][i], current_byte);
            current_byte++;
        }

        if (node.children != null) {
            int tempPosition = current_byte;

            if (!(node.standardFormat)) {
                // Room for a 2-byte length per child is reserved ahead of the child bytes, and
                // each length is written back into that table once its child is encoded.
                current_byte += (node.children.size() * 2); // reserve room for the child lengths
            }

            for (i = 0; i < node.children.size(); i++) {

                Object nodeObject = node.children.elementAt(i);
                // A null element is written as an empty TxNode, one zero byte; an element that is
                // neither a node nor a byte array adds no bytes.
                if (nodeObject == null) {
                    nodeObject = new TxNode();
                }

                if (nodeObject instanceof TxNode) {
                    itembyteholder = serializeFormat(((TxNode) nodeObject), charset, format);
                } else if (nodeObject instanceof byte[]) {
                    itembyteholder = (byte[]) nodeObject;
                } else {
                    itembyteholder = new byte[0];
                }
                for (int j = 0; j < itembyteholder.length; j++) {
                    output = Geometry.writeByte(output, itembyteholder[j], current_byte);
                    current_byte++;
                }
                // Only the low 16 bits of each child length are stored, so parseFormat reads the
                // right size back only for children under 65536 bytes.
                if (!(node.standardFormat)) {
                    itembyteholder = encodeShort(itembyteholder.length);
                    for (int j = 0; j < itembyteholder.length; j++) {
                        output = Geometry.writeByte(output, itembyteholder[j], tempPosition);
                        tempPosition++;
                    }
                }
            }

        }

        for (i = 0; node.messages != null && i < node.messages.size(); i++) {
            tempString = (String) node.messages.elementAt(i);

            if (tempString != null) {
                if (charset == null) {
                    // Without a charset the platform default encoding is used, as in parseFormat.
                    itembyteholder = tempString.getBytes();
                } else {
                    try {
                        itembyteholder = tempString.getBytes(charset);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                itembyteholder = new byte[0];
            }

            // A message over 65535 bytes is cut to its first 65535 so its length fits the 2-byte
            // prefix.
            int val = itembyteholder.length;
            if (val > 0xffff) { // 65,535
                val = 0xffff;
            }
            byte[] lengthBytes = encodeShort(val);
            for (int j = 0; j < lengthBytes.length; j++) {
                output = Geometry.writeByte(output, lengthBytes[j], current_byte);
                current_byte++;
            }
            for (int j = 0; j < val; j++) {
                output = Geometry.writeByte(output, itembyteholder[j], current_byte);
                current_byte++;
            }
        }

        if (node.binary != null) {
            for (i = 0; i < node.binary.length; i++) {
                output = Geometry.writeByte(output, node.binary[i], current_byte);
                current_byte++;
            }
        }

        // Trims the buffer to the bytes actually written.
        byte[] finalizeddata = new byte[current_byte];
        for (i = 0; i < current_byte; i++) {
            finalizeddata[i] = output[i];
        }

        return finalizeddata;

    }

    /**
     * Top five header bits, so at most 31 values.
     */
    public final int getValueCount() {
        return (0xFF & header) >> 3;
    }

    public final void addMessage(String message) {
        if (messages == null) {
            messages = new Vector();
        }
        messages.addElement(message);
    }

    public final void addChild(Object child) {
        if (children == null) {
            children = new Vector();
        }
        children.addElement(child);
    }

    /**
     * encodeLong picks the shortest two's-complement form, updateCount puts its length code in the
     * next slot and raises the header count (field index -1), and the bytes go onto extraData.
     * Example: adding 5 then 300 to an empty node gives header 0x10, valueData {0x08} and
     * extraData {0x05, 0x2C, 0x01}.
     */
    public final void addValue(long value) {
        byte[][] data = encodeValue(value, -1, header, valueData, extraData);
        header = data[0][0];
        valueData = data[1];
        extraData = data[2];
    }

    public final int getChildCount() {
        int childcount = 0;
        if (children != null) {
            childcount = children.size();
        }
        return childcount;
    }

    public final int getMessageCount() {
        int messagecount = 0;
        if (messages != null) {
            messagecount = messages.size();
        }
        return messagecount;
    }

    /**
     * Indexes past the end give null; a byte[] element fails the cast to TxNode.
     */
    public final TxNode getChild(int index) {
        TxNode node = null;
        if (children != null) {
            if (index < children.size()) {
                node = (TxNode) children.elementAt(index);
            }
        }
        return node;
    }

    /**
     * Needs an existing children vector and an index below its size; children stays null until
     * addChild is first called.
     */
    public final void setChild(TxNode node, int index) {
        children.setElementAt(node, index);
    }

    public final void removeChild(int index) {
        children.removeElementAt(index);
    }

    /**
     * Out-of-range indexes give null, as does a stored null message.
     */
    public final String getMessage(int index) {
        String message = null;
        if (messages != null) {
            if (index < messages.size()) {
                message = (String) messages.elementAt(index);
            }
        }
        return message;
    }

    public final boolean isEmpty() {
        if (getValueCount() == 0 && getChildCount() == 0 && getMessageCount() == 0 && binary == null) {
            return true;
        }
        return false;
    }

    /**
     * Indexes at or past the value count return 0, which looks the same as a stored 0.
     */
    public final long getValue(int index) {
        return decodeValue(index, true, header, valueData, extraData);
    }

    private static synchronized long decodeValue(int index, boolean checkrange, byte header, byte[] data, byte[] data2) {
        long value = 0L;

        if (checkrange && index >= (((0xFF & header) >> 3))) {
            return value;
        }

        // Codes start at byte 0 and values lie end to end, so a value starts at the bytes through
        // its index minus its own length. Example: codes for 1 and 2 bytes, index 1: total 3,
        // length 2, offset 1.
        scanHeader(index, data, 0, data.length, scratch);

        int total_length = scratch[0];

        int achtung = total_length;
        total_length = scratch[3];

        value = decodeLong(data2, achtung - total_length, total_length);
        return value;
    }

    private static synchronized long decodeValueAt(int index, boolean checkrange, byte header, byte[] data, int position, int data_header_size, int position_of_meta_data) {
        long value = 0L;

        if (checkrange && index >= (((0xFF & header) >> 3))) {
            return value;
        }

        scanHeader(index, data, position, data_header_size, scratch);

        int total_length = scratch[0];
        int val_length = scratch[3];
        // Same as decodeValue, but codes and bytes are read straight from the wire buffer, where
        // value bytes begin at position_of_meta_data.
        int value_position = position_of_meta_data + total_length - val_length;

        value = decodeLong(data, value_position, val_length);
        return value;
    }

    private static byte[][] encodeValue(long value, int field_index, byte header, byte[] data, byte[] data2) {

        byte[] holder = encodeLong(value);
        // lets update the correct number count
        int return_position = 0;
        // field_index -1 appends a real value; 0 and above place a count code that many slots past
        // the real values without changing the header count.
        byte[][] LengthData = updateCount(holder.length, field_index, header, data);

        // extraData is never grown in place: a new array gets the old bytes then the new ones.
        if (data2 == null) {
            data2 = holder;
        } else {
            int oldcount = data2.length;
            byte[] temp = new byte[oldcount + holder.length];
            System.arraycopy(data2, 0, temp, 0, data2.length);
            System.arraycopy(holder, return_position, temp, data2.length, holder.length);
            data2 = temp;
        }

        return_position = 0;
        byte[][] datarr = new byte[3][];
        datarr[return_position++] = LengthData[0];
        datarr[return_position++] = LengthData[1];
        datarr[return_position++] = data2;
        return datarr;
    }

    private static synchronized byte[][] updateCount(int length, int fudge, byte header, byte[] data) {
        int data_length = (0xFF & header) >> 3;
        if (fudge > 0) {
            data_length += fudge;
        }

        int data_header_size = data_length - 1;
        int nearest_bytes = 0;
        int odd_bits = 0;
        int required_data_length = 0;

        // The slot to fill is the header count, plus fudge when fudge is positive; scanning the
        // slot before it yields in scratch the byte and bit where the new code goes.
        scanHeader(data_header_size, data, 0, data == null ? 0 : data.length, scratch);

        nearest_bytes = scratch[1];
        odd_bits = scratch[2];
        if (data == null || data.length == 0) {
            data = new byte[1];
            data[0] = 0;
        }
        required_data_length = nearest_bytes;

        // A code starting at bit 6 or 7 spills into the next byte, so one more byte is needed.
        if (odd_bits > 5) {
            required_data_length++;
        }
        // The array grows by one zero byte when the slot's byte or its spill byte lies past the
        // end.
        if (required_data_length >= data.length) {
            byte[] olddata = data;
            data = new byte[olddata.length + 1];
            System.arraycopy(olddata, 0, data, 0, olddata.length);
            data[olddata.length] = 0;

        }
        // Two bytes are read little-endian so a code crossing a byte edge is set in one step, the
        // same way scanHeader reads it.
        int convert_to_int = (data[nearest_bytes] & 0xff);

        if (nearest_bytes + 1 < data.length) {
            convert_to_int |= ((data[nearest_bytes + 1] & 0xff) << 8);

        }

        // Stores length - 1, so byte lengths 1 to 8 become codes 0 to 7.
        convert_to_int = setBits(convert_to_int, length - 1, odd_bits);
        data[nearest_bytes] = (byte) (convert_to_int & 255);
        if (required_data_length == nearest_bytes + 1) {
            data[nearest_bytes + 1] = (byte) (convert_to_int >> 8);

        }

        // Only appending a real value raises the count in the top five bits; the three flag bits
        // are kept.
        if (fudge == -1) {
            data_length++;
            header = (byte) (header & 7 | data_length << 3);
        }

        byte[][] dataarr = new byte[2][];
        dataarr[0] = new byte[]{header};
        dataarr[1] = data;
        return dataarr;
    }

    private static int setBits(int datashort, int value, int bitPosition) {
        int mask = 0x0007;
        // value is not masked, so it must fit in three bits to leave the neighbouring bits
        // unchanged.
        int m = mask << bitPosition;

        int x = datashort & ~m; 	// x contains the bits outside the mask (all other bits unchanged, bitPosition..bitPosition+2 are 0)
        int v = value << bitPosition;
        int res = x | v;

        return res;
    }

    private static void scanHeader(int index, byte[] data, int position, int data_header_size, int[] scratch) {
        int bit_position_counter = 0;
        int byte_position_counter = 0;
        int value_length = 0;		// Length of add. Data at the desired index
        int total_length = 0;		// Length of add. Data including desired index
        int n = 0;					// Repetition counter
        int achtung = 0;
        // Walks the codes from the first through index, each read from a little-endian byte pair
        // so codes crossing a byte edge stay whole; the second byte is read only inside
        // data_header_size. With index below 0 nothing is read and every output is 0.
        while (n <= index) {
            int thesebits = data[byte_position_counter + position] & 0xff;
            if ((byte_position_counter + 1) < data_header_size) {
                thesebits |= ((data[byte_position_counter + 1 + position] & 0xff) << 8);
            }

            // Example: at bit 6 with bytes 0xC0 0x01 the pair is 0x01C0, shifted by 6 and masked
            // gives 7, a value of 8 bytes.
            achtung = (thesebits >> bit_position_counter) & (short) (7);
            value_length = achtung + 1;
            total_length += value_length;

            // Move X amount of Header size on
            bit_position_counter += 3;	// 3 bits per value type count
            if (bit_position_counter > 7) {
                bit_position_counter -= 8;	// Next Byte
                byte_position_counter++;
            }

            n++;		// Next value type
        }

        scratch[0] = total_length;
        scratch[1] = byte_position_counter;
        scratch[2] = bit_position_counter;
        scratch[3] = value_length;
    }

    private static byte[] encodeLong(long value) {
        // Finds the fewest bytes whose top bit still carries the sign: after the first 7 bits,
        // then each further 8, the rest must be all zeros or, for negatives, all ones. Example:
        // 127 takes 1 byte, 128 takes 2 (0x80, 0x00) since 0x80 alone reads back as -128, and -128
        // takes 1.
        long v = value;
        int len = 1;
        for (; len < 8; len++) {
            v >>= 7;
            if (!(value < 0L ? v == -1L : v == 0L)) {
                v >>= 1;
                continue;
            }
            break;
        }
        byte[] output = new byte[len];
        v = value;
        // Low len bytes, least significant first.
        for (int i = 0; i < len; i++) {
            output[i] = (byte) (v & 0xFF);
            v >>= 8;
        }
        return output;
    }

    private static long decodeLong(byte[] bytes, int offset, int valueLength) {

        long x = 0L;
        int i;
        // All bytes but the last are added unsigned; the last is shifted in signed so its top bit
        // extends the sign, reversing encodeLong.
        for (i = 0; i < valueLength - 1; i++) {
            x += ((long) bytes[i + offset] & 0xFF) << (8 * i);
        }
        return x += (long) bytes[i + offset] << (8 * i);
    }

    private static int readUnsignedShort(byte b[], int position) {
        // The low byte is unsigned but the high byte keeps its sign, so results range from -32768
        // to 32767 and callers add 0x10000 to negatives.
        int i = (0xff & b[position]);
        int val = i + ((b[position + 1]) << 8);
        return val;
    }

    private static byte[] encodeShort(int val) {
        byte[] returnbytes = new byte[2];
        // Little-endian; bits above 16 are dropped.
        returnbytes[0] = (byte) (val & 255);
        returnbytes[1] = (byte) ((val >> 8) & 255);
        return returnbytes;
    }
    /**
     * **************
     * long data format
     * <p>
     * [MAGIC] VALUE_COUNT VALUES_LEN [VALUES...] MESSAGES_COUNT
     * [LEGNTHsMESSAGEs...] CHILDREN_COUNT [LEGNTHsCHILDREN...] ATTACHMENT_LEN
     * [ATTACHMENT...]
     */
    private static byte[] encodeNode(TxNode node, String charset, int magic, int format) {
        // Values are first written into a work array with Geometry.writeLong, which returns the
        // bytes it used; the array grows to dataLength + 20 whenever the next value's longSize
        // would not fit.
        int i = 0;
        short valueCount = 0;
        short dataLength = 0;
        byte[] dataBytes = new byte[node.getValueCount() * 4]; // start with 4 bytes per value, approximation
        long value = 0;
        for (i = 0; i < node.getValueCount(); i++) {
            value = node.getValue(i);
            valueCount++;
            if (dataBytes.length < (dataLength + Geometry.longSize(value))) {
                // resize
                byte[] newDataBytes = new byte[dataLength + 5 * 4];
                System.arraycopy(dataBytes, 0, newDataBytes, 0, dataLength);
                dataBytes = newDataBytes;
            }
            dataLength += Geometry.writeLong(dataBytes, value, dataLength);
        }
        // Layout 0x37 spends one byte on the value count and 0x227 a variable-length number. All
        // sizes are summed first so nodeBytes is allocated once at its final size.
        int bytesRequired = 0;
        if (format == 0x37) {
            bytesRequired = 1 + Geometry.longSize(dataLength) + dataLength;
        } else if (format == 0x227) {
            bytesRequired = Geometry.longSize(valueCount) + Geometry.longSize(dataLength) + dataLength;
        }

        int messageCount = 0;
        int totalMessageBytesLength = 0;
        byte[][] messages = null;
        String msg = null;
        // A null message, or one whose encoding throws, is stored as zero bytes.
        if (node.messages != null) {
            messageCount = node.messages.size();
            messages = new byte[messageCount][];
            for (i = 0; i < messageCount; i++) {
                msg = (String) node.messages.elementAt(i);
                try {
                    if (msg != null) {
                        if (charset == null) {
                            messages[i] = msg.getBytes();
                        } else {
                            messages[i] = msg.getBytes(charset);
                        }
                    } else {
                        messages[i] = new byte[0];
                    }
                } catch (Exception e) {
                    messages[i] = new byte[0];
                    e.printStackTrace();
                }
                totalMessageBytesLength += messages[i].length + Geometry.longSize(messages[i].length);
            }
        }
        bytesRequired += Geometry.longSize(messageCount) + totalMessageBytesLength;

        int childCount = 0;
        int totalChildrenBytesLength = 0;
        byte[][] children = null;
        TxNode child = null;
        if (node.children != null) {
            childCount = node.children.size();
            children = new byte[childCount][];
            for (i = 0; i < childCount; i++) {
                // Each child is cast to TxNode, so only node or null children fit this layout;
                // children get no magic (-1) but use the parent's format.
                child = (TxNode) node.children.elementAt(i);
                if (child != null) {
                    children[i] = encodeNode(child, charset, -1, format);
                } else {
                    children[i] = new byte[0];
                }
                totalChildrenBytesLength += children[i].length + Geometry.longSize(children[i].length);
            }
        }
        bytesRequired += Geometry.longSize(childCount) + totalChildrenBytesLength;

        int attachmentCount = 0;
        if (node.binary != null) {
            attachmentCount = node.binary.length;
        }
        bytesRequired += Geometry.longSize(attachmentCount) + attachmentCount;

        // Only a top-level call with a real magic gets the 4-byte prefix.
        if (magic == 0x3a9b9d30 || magic == 0x3a9b9d31) {
            bytesRequired += 4;
        }

        byte[] nodeBytes = new byte[bytesRequired];
        int position = 0;

        if (magic == 0x3a9b9d30 || magic == 0x3a9b9d31) {
            Geometry.writeInt(nodeBytes, magic, position);
            position += 4;
        }

        // [VALUE_COUNT]
        if (format == 0x37) {
            // The (byte) cast keeps only the low 8 bits of the count in this layout.
            nodeBytes[position++] = (byte) valueCount;
        } else if (format == 0x227) {
            position += Geometry.writeLong(nodeBytes, valueCount, position);
        }

        // [VALUES_LEN]
        position += Geometry.writeLong(nodeBytes, dataLength, position);
        // [VALUES...]
        System.arraycopy(dataBytes, 0, nodeBytes, position, dataLength);
        position += dataLength;
        // [MESSAGES_COUNT]
        position += Geometry.writeLong(nodeBytes, messageCount, position);
        // [LEGNTHsMESSAGEs...]
        for (i = 0; i < messageCount; i++) {
            position += Geometry.writeLong(nodeBytes, messages[i].length, position);
            System.arraycopy(messages[i], 0, nodeBytes, position, messages[i].length);
            position += messages[i].length;
        }

        // [CHILDREN_COUNT]
        position += Geometry.writeLong(nodeBytes, childCount, position);
        // [LEGNTHsCHILDREN...]
        for (i = 0; i < childCount; i++) {
            position += Geometry.writeLong(nodeBytes, children[i].length, position);
            System.arraycopy(children[i], 0, nodeBytes, position, children[i].length);
            position += children[i].length;
        }

        // [ATTACHMENT_LEN]
        position += Geometry.writeLong(nodeBytes, attachmentCount, position);
        // [ATTACHMENT...]
        if (node.binary != null) {
            System.arraycopy(node.binary, 0, nodeBytes, position, node.binary.length);
        }

        return nodeBytes;
    }

    private static TxNode deserialize(byte[] data, int position, String charset, int format) {
        // Reads the long layout from position with the magic already skipped; values are packed
        // back into the in-memory code form through addValue.
        TxNode item = new TxNode();
        item.version = format;

        if (data == null || data.length == 0) {
            return item;
        }
        int[] intPosition = new int[1]; // mutable read position
        intPosition[0] = position;

        // [VALUE_COUNT]
        short valueCount = 0;
        if (format == 0x37) {
            // The single count byte is sign-extended, matching the (byte) cast in encodeNode.
            valueCount = (short) data[intPosition[0]++];
        } else if (format == 0x227) {
            valueCount = (short) Geometry.readLong(data, intPosition);
        }

        // [VALUES_LEN]
        short dataLength = (short) Geometry.readLong(data, intPosition);
        // [VALUES...]
        byte[] dataBytes = new byte[dataLength];
        System.arraycopy(data, intPosition[0], dataBytes, 0, dataLength);
        intPosition[0] += dataLength;
        int[] intPositionIntern = new int[1]; // mutable read position
        intPositionIntern[0] = 0;
        long value = 0;
        for (int i = 0; i < valueCount; i++) {
            value = Geometry.readLong(dataBytes, intPositionIntern);
            item.addValue(value);
        }

        // [MESSAGES_COUNT]
        int messageCount = (int) Geometry.readLong(data, intPosition);
        // [LENGTHsMESSAGEs...]
        String message = null;
        for (int i = 0; i < messageCount; i++) {
            int messageLen = (int) Geometry.readLong(data, intPosition);
            // A negative length is read back as a null message and uses no bytes.
            if (messageLen >= 0) {
                // If decoding throws, the message stays an empty string and its bytes are still
                // skipped.
                message = "";
                try {
                    if (charset == null) {
                        message = new String(data, intPosition[0], messageLen);
                    } else {
                        message = new String(data, intPosition[0], messageLen, charset);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                intPosition[0] += messageLen;
                item.addMessage(message);
            } else {
                item.addMessage((String) null);
            }
        }

        // [CHILDREN_COUNT]
        int childrenCount = (int) Geometry.readLong(data, intPosition);
        TxNode child = null;
        int childLength = 0;
        // [LENGTHsCHILDREN...]
        for (int i = 0; i < childrenCount; i++) {
            childLength = (int) Geometry.readLong(data, intPosition);
            // The child is parsed in place, then the cursor moves by the stored length rather than
            // by what the child read.
            child = deserialize(data, intPosition[0], charset, format);
            intPosition[0] += childLength;
            item.addChild(child);
        }

        // [ATTACHMENT_LEN]
        int binLength = (int) Geometry.readLong(data, intPosition);
        // [ATTACHMENT...]
        if (binLength > 0) {
            item.binary = new byte[binLength];
            System.arraycopy(data, intPosition[0], item.binary, 0, binLength);
        }

        return item;
    }

    // returns the string representation of the TxNode structure
    public final String toString() {
        return describe(0);
    }

    // helper function to allow for nested representation
    private String describe(int level) {
        // Each level adds one tab before every line of this node and children print at level + 1;
        // a failure is caught, so a byte[] child ends the text early at that point.
        StringBuffer sb = new StringBuffer();
        TxNode child;
        StringBuffer tabs = new StringBuffer();
        for (int j = 0; j < level; j++) {
            tabs.append("\t");
        }
        String tabstring = tabs.toString();
        int i;

        try {
            sb.append(tabstring + "------------ TxNode -----------\n");
            sb.append(tabstring + "Values:\n");

            for (i = 0; i < getValueCount(); i++) {
                sb.append(tabstring + "[" + i + "]=" + getValue(i) + "\n");
            }

            sb.append(tabstring + "binary exists ? = " + (binary != null) + "\n");

            if (messages != null && messages.size() > 0) {

                sb.append(tabstring + "------------ messages -----------\n");
                for (i = 0; i < messages.size(); i++) {
                    sb.append(tabstring + "" + messages.elementAt(i) + "\n");
                }
            }

            if (children != null && children.size() > 0) {
                sb.append(tabstring + "------------ children -----------\n");
                for (i = 0; children != null && i < children.size(); i++) {
                    child = (TxNode) children.elementAt(i);
                    if (child != null) {
                        // recursive
                        sb.append(child.describe(level + 1) + "\n");
                    } else {
                        sb.append(tabstring + "\tNULL CHILD" + "\n");
                    }
                }

            }
            sb.append(tabstring + "------------ end of TxNode ------" + "\n");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }
}
