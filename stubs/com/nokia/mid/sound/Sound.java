/*
 * Stand-in for the handset's tone player com.nokia.mid.sound.Sound (a device, which no registry
 * serves): silent, as there is no speaker here, so a tone ends as soon as it starts and getState
 * never reports SOUND_PLAYING once play has returned.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;
    public static final int SOUND_UNINITIALIZED = 3;
    public static final int FORMAT_TONE = 1;

    private int state = SOUND_UNINITIALIZED;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        if (data == null) {
            throw new NullPointerException();
        }
        state = SOUND_STOPPED;
    }

    public void play(int loop) {
        if (state == SOUND_UNINITIALIZED) {
            throw new IllegalStateException();
        }
        state = SOUND_STOPPED;
    }

    public void stop() {
        if (state != SOUND_UNINITIALIZED) {
            state = SOUND_STOPPED;
        }
    }

    public void release() {
        state = SOUND_UNINITIALIZED;
    }

    public int getState() {
        return state;
    }
}
