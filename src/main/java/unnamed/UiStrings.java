/*
 * Holds static user-interface text and commands shared across screens.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public class UiStrings {
    public static String helpTitle = "Help";
    public static String partialEntryHint = "Partial entry (5 or more letters) is okay for street name.";
    public static KeyValue currentScreen = null;

    /**
     * Labels are looked up by index. Entries 0 and 38 are empty and several texts repeat, such as
     * CANCEL at 3, 43, 54 and 67, so a text does not identify a single index.
     */
    public static String[] labels = {"", "SCREEN", "BACK", "CANCEL", "GO", "HELP", "STOP", "EXIT", "ITEM", "VIEW", "Non-GPS",
            "PREV", "Retry", "NAV", "UP", "DOWN", "CHANGE", "NEXT", "YES", "NO", "MARK", "DELETE",
            "NUM", "ALPHA", "MOVE MAP", "VMAP", "HOME", "OK", "DRIVE", "2D Maps", "3D Maps",
            "EDIT", "SAVE", "No, Skip Tour", "CALL", "SUBMIT", "CLOSE", "ACTION", "", "CONTINUE",
            "PURCHASE", "AVOID", "ACCEPT", "CANCEL", "OPTIONS", "QUIT TOUR", "DONE",
            "Group Only", "Group & Members", "Cancel", "REMOVE", "SELECT", "Category Only", "Category & Favorites",
            "CANCEL", "Yes", "View", "Ignore", "QUIT", "Copy Contacts", "ADD",
            "Remove", "Delete", "Retry", "Yes", "No", "EDIT", "CANCEL", "CONNECT", "CLOSE", "GO", "AGREE", "EXIT", "Try Again"};

    /**
     * Type 4 is Command.OK in MIDP. The command has an empty label and priority 0.
     */
    public static Command primaryCommand = new Command("", 4, 0);

    static {
        new Command("BACK", 2, 0);
    }
}
