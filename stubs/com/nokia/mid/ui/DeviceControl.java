/*
 * Stand-in for the Nokia UI API's DeviceControl, which MicroEmulator does not serve. The phone's
 * backlight is a device and is not rebuilt: setLights only prints the light and level asked for.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    public static void setLights(int num, int level) {
        System.out.println("DeviceControl.setLights(" + num + ", " + level + ")");
    }
}
