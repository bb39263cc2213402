package com.samsung.util;

/**
 * Stand-in for Samsung's vibration API, which no registry serves. It has no motor: each call
 * prints one line that names it and its values.
 */
public class Vibration {

    public static void start(int level, int strength) {
        System.out.println("Samsung Vibration.start level=" + level + " strength=" + strength);
    }

    public static void stop() {
        System.out.println("Samsung Vibration.stop");
    }
}
