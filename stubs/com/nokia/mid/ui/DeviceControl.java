package com.nokia.mid.ui;

/**
 * Stand-in for Nokia's UI API device control, which no registry serves. It has no motor: each
 * call prints one line that names it and its values.
 */
public class DeviceControl {

    public static void startVibra(int frequency, int duration) {
        System.out.println("DeviceControl.startVibra frequency=" + frequency + " duration=" + duration);
    }
}
