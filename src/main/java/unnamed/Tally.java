/*
 * Holds a value and a count, both starting at zero.
 */
package unnamed;

public final class Tally {
    public int value;
    public int count = 0;

    public Tally() {
        value = 0;
    }
}
