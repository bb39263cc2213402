package com.siemens.mp.game;

/**
 * Stand-in for Siemens' game API vibrator, which no registry serves. It has no motor: each call
 * prints one line that names it and its duration.
 */
public class Vibrator {

    public static void triggerVibrator(int duration) {
        System.out.println("Siemens Vibrator.triggerVibrator duration=" + duration);
    }
}
