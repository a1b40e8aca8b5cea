// Stand-in for the Nokia UI API's Sound, which no package registry serves. The phone's speaker is
// a device, so nothing is heard: it reports each tone it is asked to play and, as a phone does,
// tells its listener SOUND_STOPPED from another thread once the tone's notes have run out. The
// length is read from the tone's notes (Smart Messaging ringing tone, the FORMAT_TONE data).
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    // beats per minute for each 5-bit tempo value of the tone format
    private static final int[] TEMPOS = {25, 28, 31, 35, 40, 45, 50, 56, 63, 70, 80, 90, 100, 112,
            125, 140, 160, 180, 200, 225, 250, 285, 320, 355, 400, 450, 500, 565, 635, 715, 800, 900};

    private byte[] data;
    private int gain = 255;
    private SoundListener listener;
    private int playing = 0; // counts plays, so a stopped play's end is not reported

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        this.data = data;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    public void setSoundListener(SoundListener listener) {
        this.listener = listener;
    }

    public void play(final int loop) {
        final long millis = toneMillis(data) * loop;
        final int run;
        synchronized (this) {
            run = ++playing;
        }
        System.out.println("Sound.play(" + loop + "): " + data.length + " bytes, " + millis + " ms, gain " + gain);
        if (loop == 0) {
            return; // loops until stopped
        }
        Thread end = new Thread() {
            public void run() {
                try {
                    Thread.sleep(millis);
                } catch (InterruptedException e) {
                    return;
                }
                synchronized (Sound.this) {
                    if (run != playing) {
                        return;
                    }
                }
                if (listener != null) {
                    listener.soundStateChanged(Sound.this, SOUND_STOPPED);
                }
            }
        };
        end.setDaemon(true);
        end.start();
    }

    public synchronized void stop() {
        playing++;
        System.out.println("Sound.stop()");
    }

    /**
     * Sums the note lengths of a basic ringing tone: after the command bytes come the song type and
     * title, the pattern count, and per pattern a header and its instructions, each a 3-bit id:
     * 1 note (4-bit note, 3-bit length 1/1..1/32, 2-bit dot), 2 scale, 3 style, 4 tempo, 5 volume.
     */
    static long toneMillis(byte[] tone) {
        int[] bit = {8 * 2 + 7}; // command count, programming command, the 7-bit sound command
        read(tone, bit, 3);
        int title = read(tone, bit, 4);
        bit[0] += 8 * title;
        int beatMillis = 60000 / 63;
        long millis = 0;
        for (int patterns = read(tone, bit, 8); patterns > 0; patterns--) {
            bit[0] += 3 + 2 + 4;
            for (int count = read(tone, bit, 8); count > 0; count--) {
                int id = read(tone, bit, 3);
                if (id == 1) {
                    read(tone, bit, 4);
                    long length = 4L * beatMillis >> read(tone, bit, 3);
                    int dot = read(tone, bit, 2);
                    millis += dot == 1 ? length * 3 / 2 : dot == 2 ? length * 7 / 4 : dot == 3 ? length * 2 / 3 : length;
                } else if (id == 4) {
                    beatMillis = 60000 / TEMPOS[read(tone, bit, 5)];
                } else {
                    bit[0] += id == 5 ? 4 : 2;
                }
            }
        }
        return millis;
    }

    // reads n bits, highest first, from bit position at[0] on
    private static int read(byte[] tone, int[] at, int n) {
        int value = 0;
        for (int i = 0; i < n; i++, at[0]++) {
            int b = at[0] >> 3 < tone.length ? tone[at[0] >> 3] : 0;
            value = (value << 1) | ((b >> (7 - (at[0] & 7))) & 1);
        }
        return value;
    }
}
