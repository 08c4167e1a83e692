// Stand-in for Nokia's com.nokia.mid.sound.Sound, the phone's tone player (a device that no
// registry serves): it keeps the tone data and gain, and play and stop only mark it playing.
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;

    private final byte[] data;
    private int gain = 255;
    private boolean playing;

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    public void play(int loop) {
        playing = data != null && gain > 0;
    }

    public void stop() {
        playing = false;
    }
}
