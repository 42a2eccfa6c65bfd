package unnamed;

/**
 * Sets up text entry before a screen builds a text field.
 */
public final class KeyboardHelper {

    /**
     * Takes the device name from the platform, so DeviceCharMapper uses that device's key table,
     * and with mode 1 turns on full keyboard entry when the device is one with a keyboard.
     */
    public static void configure(RouteScreen screen, int mode) {
        String platform = System.getProperty("microedition.platform");
        // Without a platform name, deviceName and fullKeyboard keep their old values.
        if (platform == null) {
            return;
        }
        DeviceCharMapper.deviceName = platform;
        // Prefixes are matched without regard to case.
        String name = platform.toLowerCase();
        boolean keyboard = name.startsWith(DeviceCharMapper.nokiaE62Prefix.toLowerCase())
                || name.startsWith(DeviceCharMapper.nokiaPirannaPrefix.toLowerCase())
                || name.startsWith(DeviceCharMapper.nokiaMakoPrefix.toLowerCase())
                || name.startsWith(DeviceCharMapper.utstarcomKnickPrefix.toLowerCase())
                || name.startsWith(DeviceCharMapper.motorolaNormanPrefix.toLowerCase());
        // Any mode other than 1 turns full keyboard entry off, even on a keyboard device.
        Settings.fullKeyboard = mode == 1 && keyboard;
    }
}
