package com.nokia.mid.sound;

/**
 * Stand-in for Nokia's sound API, which no registry serves. It has no speaker: each tone it plays
 * prints one line that names the call and the tone's frequency and duration.
 */
public class Sound {

    private int frequency;
    private int duration;

    public Sound(int frequency, int duration) {
        init(frequency, duration);
    }

    public void init(int frequency, int duration) {
        this.frequency = frequency;
        this.duration = duration;
    }

    public void play(int loops) {
        System.out.println("Nokia Sound.play frequency=" + frequency + " duration=" + duration + " loops=" + loops);
    }
}
