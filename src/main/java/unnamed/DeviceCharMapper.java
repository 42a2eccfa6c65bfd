/*
 * Converts a key code into the character a text field should receive for a given input mode, using
 * per-device tables chosen by matching deviceName against the prefix fields. convertChar first
 * folds lowercase ASCII to uppercase. In mode 1 it maps letter keys to digits and symbols through
 * mapLetterChar. In mode 3 it maps digits and symbols to letters through mapSpecialChar. In mode 4
 * it lets through only digits, uppercase letters and space. Both lookups return -1 when the device
 * or key has no entry, and convertChar then keeps the key as it is, so deviceName must be set
 * first for any table to apply.
 */
package unnamed;

/**
 * Class used to convert charaters to the correct value for a particular input mode.
 * It can be tweeked with a new prefix or values to work on a new device.
 *
 */
public final class DeviceCharMapper {
    public static boolean debug = false;
    //Nokia
    public static String nokiaE62Prefix = "Cingular_Nokia_E62";
    /**
     * Each prefix is tested with startsWith after both it and deviceName are lowercased, so a
     * device name only has to begin with the prefix, in any letter case; changing one prefix
     * retargets every table that tests it.
     */
    public static String nokiaPirannaPrefix = "Cingular_Nokia_Piranha";
    //Motorola
    public static String motorolaNormanPrefix = "Cingular_Motorola_Norman";
    //UTStarcom
    public static String utstarcomKnickPrefix = "Cingular_UTStarcom_Knick";
    //Nokia
    public static String nokiaMakoPrefix = "Cingular_Nokia_Mako";
    //The name of the device we are running on
    public static String deviceName = "defaultDevice";

    /**
     * @param key       the charater to convert
     * @param inputMode the current text box inputMode
     * @return the mapped chater
     */
    public static synchronized char convertChar(int key, int inputMode) {
        // Lowercase ASCII 97–122 is shifted down by 32 before any mode is checked, so 'r' (114)
        // becomes 'R' (82) and hits the same table entry; the same test inside mode 1 can
        // therefore never match again.
        if (key >= 97 && key <= 122) {
            key = key - 32;
        }
        // Mode 1 turns letter keys into digits or symbols, e.g. on a device named with the E62
        // prefix 'r' becomes 'R' and then '1'; keys with no entry come back uppercased.
        if (inputMode == 1) {
            if (key >= 97 && key <= 122) {
                key = key - 32;
            }
            int mappedChar = mapLetterChar(key);
            if (mappedChar == -1) {
                return (char) key;
            } else {
                return ((char) mappedChar);
            }
        } else if (inputMode == 3) {
            // Mode 3 goes the other way, digits and symbols to letters, e.g. on the Knick prefix
            // '#' becomes 'T'; an unmapped key is returned unchanged.
            int mappedChar = mapSpecialChar(key);
            if (mappedChar == -1) {
                return (char) key;
            } else {
                return ((char) mappedChar);
            }
        } else if (inputMode == 4) {
            boolean isValidChar = false;
            if ((key >= 48 && key <= 57) || (key >= 65 && key <= 90) || key == 32) {
                isValidChar = true;
                return ((char) key);
            }
            if (!isValidChar) {
                return ((char) -1);
            }
        }
        // Reached for any mode other than 1, 3 and 4, returning the key after the lowercase fold
        // only.
        return (char) key;
    }

    /**
     * @param key the key to map
     * @return the key code that should be used in place of this key code
     */
    private static int mapSpecialChar(int key) {
        // Stays -1 when deviceName matches no prefix or the key has no case below, which tells
        // convertChar to keep the key.
        int mapedKey = -1;
        // The three Nokia prefixes share one table, the digit-to-letter inverse of the Nokia
        // letter table; unlike that table, '*' and '#' have no entry here and pass through
        // unchanged.
        if (deviceName.toLowerCase().startsWith(nokiaPirannaPrefix.toLowerCase()) || deviceName.toLowerCase().startsWith(nokiaE62Prefix.toLowerCase()) || deviceName.toLowerCase().startsWith(nokiaMakoPrefix.toLowerCase())) {
            switch (key) {
                case '0':
                    mapedKey = (int) 'M';
                    break;
                case '1':
                    mapedKey = (int) 'R';
                    break;
                case '2':
                    mapedKey = (int) 'T';
                    break;
                case '3':
                    mapedKey = (int) 'Y';
                    break;
                case '4':
                    mapedKey = (int) 'F';
                    break;
                case '5':
                    mapedKey = (int) 'G';
                    break;
                case '6':
                    mapedKey = (int) 'H';
                    break;
                case '7':
                    mapedKey = (int) 'V';
                    break;
                case '8':
                    mapedKey = (int) 'B';
                    break;
                case '9':
                    mapedKey = (int) 'N';
                    break;
            }
        } else if (deviceName.toLowerCase().startsWith(utstarcomKnickPrefix.toLowerCase())) {
            switch (key) {
                case '0':
                    mapedKey = (int) '.';
                    break;
                case '1':
                    mapedKey = (int) 'Y';
                    break;
                case '2':
                    mapedKey = (int) 'U';
                    break;
                case '3':
                    mapedKey = (int) 'I';
                    break;
                case '4':
                    mapedKey = (int) 'H';
                    break;
                case '5':
                    mapedKey = (int) 'J';
                    break;
                case '6':
                    mapedKey = (int) 'K';
                    break;
                case '7':
                    mapedKey = (int) 'B';
                    break;
                case '8':
                    mapedKey = (int) 'N';
                    break;
                case '9':
                    mapedKey = (int) 'M';
                    break;
                case '#':
                    mapedKey = (int) 'T';
                    break;
                case '*':
                    mapedKey = (int) 'D';
                    break;
            }
        }
        return mapedKey;
    }

    /**
     * @param key the key to map
     * @return the key code that should be used in place of this key code
     */
    private static int mapLetterChar(int key) {
        // Same -1 sentinel as in mapSpecialChar, kept when nothing matches.
        int mapedKey = -1;
        if (deviceName.toLowerCase().startsWith(nokiaE62Prefix.toLowerCase()) || deviceName.toLowerCase().startsWith(nokiaPirannaPrefix.toLowerCase()) || deviceName.toLowerCase().startsWith(nokiaMakoPrefix.toLowerCase())) {
            switch (key) {
                case 'M':
                    mapedKey = (int) '0';
                    break;
                case 'R':
                    mapedKey = (int) '1';
                    break;
                case 'T':
                    mapedKey = (int) '2';
                    break;
                case 'Y':
                    mapedKey = (int) '3';
                    break;
                case 'F':
                    mapedKey = (int) '4';
                    break;
                case 'G':
                    mapedKey = (int) '5';
                    break;
                case 'H':
                    mapedKey = (int) '6';
                    break;
                case 'V':
                    mapedKey = (int) '7';
                    break;
                case 'B':
                    mapedKey = (int) '8';
                    break;
                case 'N':
                    mapedKey = (int) '9';
                    break;
                case 'U':
                    mapedKey = (int) '*';
                    break;
                case 'J':
                    mapedKey = (int) '#';
                    break;
            }
        } else if (deviceName.toLowerCase().startsWith(motorolaNormanPrefix.toLowerCase())) {
            switch (key) {
                case 'B':
                    mapedKey = (int) '#';
                    break;
                case 'E':
                    mapedKey = (int) '1';
                    break;
                case 'R':
                    mapedKey = (int) '2';
                    break;
                case 'T':
                    mapedKey = (int) '3';
                    break;
                case 'D':
                    mapedKey = (int) '4';
                    break;
                case 'F':
                    mapedKey = (int) '5';
                    break;
                case 'G':
                    mapedKey = (int) '6';
                    break;
                case 'C':
                    mapedKey = (int) '8';
                    break;
                case 'V':
                    mapedKey = (int) '9';
                    break;
                case 'X':
                    mapedKey = (int) '7';
                    break;
                case '+':
                    mapedKey = (int) '0';
                    break;
                case 'Z':
                    mapedKey = (int) '*';
                    break;
            }
        } else if (deviceName.toLowerCase().startsWith(utstarcomKnickPrefix.toLowerCase())) {
            // Knick letter table, the inverse of its special table: for instance 'Y' gives '1'
            // here and '1' gives 'Y' there.
            switch (key) {
                case 'Y':
                    mapedKey = (int) '1';
                    break;
                case 'U':
                    mapedKey = (int) '2';
                    break;
                case 'I':
                    mapedKey = (int) '3';
                    break;
                case 'H':
                    mapedKey = (int) '4';
                    break;
                case 'J':
                    mapedKey = (int) '5';
                    break;
                case 'K':
                    mapedKey = (int) '6';
                    break;
                case 'B':
                    mapedKey = (int) '7';
                    break;
                case 'N':
                    mapedKey = (int) '8';
                    break;
                case 'M':
                    mapedKey = (int) '9';
                    break;
                case '.':
                    mapedKey = (int) '0';
                    break;
                case 'T':
                    mapedKey = (int) '#';
                    break;
                case 'D':
                    mapedKey = (int) '*';
                    break;
            }
        }
        return mapedKey;
    }
}
