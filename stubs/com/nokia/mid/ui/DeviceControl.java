// Stand-in for the Nokia UI API's DeviceControl, which no package registry serves. The phone's
// lights and vibrator are a device, so this only reports what it was asked.
package com.nokia.mid.ui;

public class DeviceControl {

    public static void setLights(int num, int level) {
        System.out.println("DeviceControl.setLights(" + num + ", " + level + ")");
    }

    public static void startVibra(int freq, long duration) {
        System.out.println("DeviceControl.startVibra(" + freq + ", " + duration + ")");
    }
}
