// Stand-in for Nokia's com.nokia.mid.sound.Sound, the phone's tone player (a device that no
// registry serves): it takes the calls SoundManager makes and plays nothing.
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;

    public Sound(byte[] data, int type) {
    }

    public void setGain(int gain) {
    }

    /**
     * This plays nothing, unlike Nokia's Sound, which sounds the tone.
     */
    public void play(int loop) {
    }

    public void stop() {
    }
}
