// Stand-in for the Nokia UI API's com.nokia.mid.sound.Sound: the phone's sound device,
// which the host lacks. A plain silent stand-in: it accepts the effects and plays nothing.
package com.nokia.mid.sound;

public class Sound {
    public Sound(byte[] data, int type) {
    }

    public void play(int loop) {
    }

    public void stop() {
    }

    public void setGain(int gain) {
    }
}
