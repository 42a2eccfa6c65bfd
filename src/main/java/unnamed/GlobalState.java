/*
 * Holds one shared static KeyValue slot that is null until some caller assigns it.
 */
package unnamed;

public final class GlobalState {
    public static KeyValue current = null;
}
