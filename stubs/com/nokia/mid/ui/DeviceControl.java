// Stand-in for the phone maker's backlight control, which no registry serves: there is no backlight here.
package com.nokia.mid.ui;

public class DeviceControl {
    public static void setLights(int light, int level) {
    }
}
