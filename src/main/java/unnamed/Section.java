/*
 * Plain holder of a type byte, a text and a list of items.
 */
package unnamed;

import java.util.Vector;

public final class Section {

    public byte type;
    public String text;
    public Vector items;
}
