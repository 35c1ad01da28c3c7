/*
 * Accepts only MIDI and AMR; createPlayer throws MediaException for any other content type.
 */
package javax.microedition.media;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.control.VolumeControl;

import org.microemu.MIDletBridge;

/**
 * Stand-in for the phone's MMAPI Manager, ahead of MicroEmulator's on the class path: the phone
 * plays AMR with its own codec, which the emulator lacks. MIDI goes to the emulator's own player;
 * "audio/amr" gets a silent player that keeps the states, loop count and volume of a real one and
 * ends after the clip's length (20 ms an AMR frame).
 */
public final class Manager {
    /** Bytes of an AMR frame, header byte included, by frame type. */
    private static final int[] frameSizes = {13, 14, 16, 18, 20, 21, 27, 32, 6, 0, 0, 0, 0, 0, 0, 1};

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        Player player;
        if ("audio/midi".equals(type)) {
            MidiAudioPlayer midi = new MidiAudioPlayer();
            midi.open(stream, type);
            player = midi;
        } else if ("audio/amr".equals(type)) {
            player = new AmrPlayer(stream);
        } else {
            throw new MediaException("unsupported type " + type);
        }
        MIDletBridge.addMediaPlayer(player);
        return player;
    }

    static final class AmrPlayer implements Player, VolumeControl, Runnable {
        private final long duration;
        private int state = UNREALIZED;
        private int loops = 1;
        private int level = 100;
        private boolean muted;
        private Thread clock;

        AmrPlayer(InputStream stream) throws IOException {
            DataInputStream in = new DataInputStream(stream);
            byte[] magic = new byte[6];
            in.readFully(magic);
            if (!"#!AMR\n".equals(new String(magic, "ISO-8859-1"))) {
                throw new IOException("not an AMR file");
            }
            long frames = 0;
            int header;
            while ((header = in.read()) != -1) {
                in.skipBytes(frameSizes[(header >> 3) & 15] - 1);
                frames++;
            }
            duration = frames * 20000;
        }

        public synchronized void realize() {
            if (state == UNREALIZED) {
                state = REALIZED;
            }
        }

        public synchronized void prefetch() {
            realize();
            if (state == REALIZED) {
                state = PREFETCHED;
            }
        }

        public synchronized void start() {
            prefetch();
            if (state == PREFETCHED) {
                state = STARTED;
                clock = new Thread(this);
                clock.start();
            }
        }

        public synchronized void stop() {
            if (state == STARTED) {
                state = PREFETCHED;
                clock = null;
                notifyAll();
            }
        }

        /** Plays the clip loops times (-1: until stopped), then falls back to PREFETCHED. */
        public synchronized void run() {
            Thread self = Thread.currentThread();
            for (int played = 0; clock == self && (loops == -1 || played < loops); played++) {
                long end = System.currentTimeMillis() + duration / 1000;
                long wait;
                while (clock == self && (wait = end - System.currentTimeMillis()) > 0) {
                    try {
                        wait(wait);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
            if (clock == self) {
                clock = null;
                state = PREFETCHED;
            }
        }

        public synchronized void deallocate() {
            stop();
            if (state == PREFETCHED) {
                state = REALIZED;
            }
        }

        public synchronized void close() {
            stop();
            state = CLOSED;
        }

        /**
         * Media time is always 0 here, and setMediaTime returns 0 without seeking, unlike MMAPI,
         * where getMediaTime reports the playback position.
         */
        public long setMediaTime(long now) {
            return 0;
        }

        public long getMediaTime() {
            return 0;
        }

        public synchronized int getState() {
            return state;
        }

        public long getDuration() {
            return duration;
        }

        public String getContentType() {
            return "audio/amr";
        }

        /**
         * Any count is accepted, 0 included, which MMAPI rejects with IllegalArgumentException.
         */
        public synchronized void setLoopCount(int count) {
            loops = count;
        }

        /**
         * Listeners are ignored, so no END_OF_MEDIA or other event reaches the game, unlike MMAPI.
         */
        public void addPlayerListener(PlayerListener listener) {
        }

        public void removePlayerListener(PlayerListener listener) {
        }

        public Control[] getControls() {
            return new Control[] {this};
        }

        public Control getControl(String name) {
            return "VolumeControl".equals(name) || "javax.microedition.media.control.VolumeControl".equals(name) ? this : null;
        }

        public void setMute(boolean mute) {
            muted = mute;
        }

        public boolean isMuted() {
            return muted;
        }

        public int setLevel(int value) {
            level = value < 0 ? 0 : value > 100 ? 100 : value;
            return level;
        }

        public int getLevel() {
            return level;
        }
    }
}
