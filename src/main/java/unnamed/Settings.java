/*
 * Holds one global flag that starts false and any class may change.
 */
package unnamed;

public final class Settings {
    public static boolean fullKeyboard = false;
}
