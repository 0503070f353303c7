/*
 * Stand-in for Nokia's tone player com.nokia.mid.sound.Sound, which no package registry serves.
 * The phone's tone player is a device: this one keeps whether it plays, and makes no noise.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;

    private boolean playing;

    public Sound(byte[] data, int type) {
    }

    public void play(int loop) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
