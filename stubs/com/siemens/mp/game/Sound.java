package com.siemens.mp.game;

/**
 * Stand-in for Siemens' game API tones, which no registry serves. It has no speaker: each call
 * prints one line that names it and the tone's frequency and duration.
 */
public class Sound {

    public static void playTone(int frequency, int duration) {
        System.out.println("Siemens Sound.playTone frequency=" + frequency + " duration=" + duration);
    }
}
