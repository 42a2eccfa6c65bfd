/*
 * Builds a three-level TxNode tree, serializes it, parses the bytes back from offset 0 and checks
 * every part: long values, strings including an empty one, nested children and binary payloads at
 * two depths.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TxNodeTest {

    @Test
    public void treeWithValuesStringsChildrenAndBinaryReadsBackWhole() {
        TxNode root = new TxNode();
        root.addValue(407);
        root.addValue(-123789);
        // This value is larger than any int, so it checks that values come back as full 64-bit
        // longs.
        root.addValue(4712345678L);
        root.addMessage("Coffee");
        root.addMessage("");
        TxNode child = new TxNode();
        child.addValue(3);
        child.addMessage("1 Main St");
        TxNode grandChild = new TxNode();
        grandChild.binary = new byte[] {1, 2, (byte) 0xff};
        child.addChild(grandChild);
        root.addChild(child);
        // 300 bytes with only the last one set, so a payload cut short or lengthened fails the
        // array comparison below.
        root.binary = new byte[300];
        root.binary[299] = 7;

        TxNode back = TxNode.parse(TxNode.serialize(root), 0);

        assertEquals(3, back.getValueCount());
        assertEquals(407, back.getValue(0));
        assertEquals(-123789, back.getValue(1));
        assertEquals(4712345678L, back.getValue(2));
        assertEquals("Coffee", back.getMessage(0));
        assertEquals("", back.getMessage(1));
        assertArrayEquals(root.binary, back.binary);
        TxNode backChild = back.getChild(0);
        assertEquals(3, backChild.getFirstValue());
        assertEquals("1 Main St", backChild.getMessage(0));
        assertArrayEquals(new byte[] {1, 2, (byte) 0xff}, backChild.getChild(0).binary);
    }
}
