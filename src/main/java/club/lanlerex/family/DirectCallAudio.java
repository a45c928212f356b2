/*
 * Plays a single in-memory clip through a static AudioTrack tagged for voice communication, after
 * prepare() has put the AudioManager into communication mode. play() validates and loads the whole
 * clip, then a main-thread monitor polls the playhead every 25 ms, reports once whether output is
 * routed to a wired or USB headset, and reports completion. stop() releases the track, and close()
 * also restores the mode saved by prepare().
 */
package club.lanlerex.family;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;

/** Plays one bounded PCM response in communication mode. */
final class DirectCallAudio {
    interface Listener {
        void playing(boolean headset);
        void finished();
        void failed();
    }

    // 16-bit mono PCM.
    static final int RATE = 24_000;
    /**
     * At 24,000 two-byte samples a second (48,000 bytes), 4 MiB (4,194,304 bytes) holds about 87
     * seconds.
     */
    static final int MAX_BYTES = 4 * 1024 * 1024;

    private final AudioManager manager;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Non-null only between prepare() and close(); repeated prepare() calls keep the first saved
     * mode.
     */
    private Integer previousMode;
    private AudioTrack track;
    private Runnable monitor;

    DirectCallAudio(Context context) {
        manager = context.getSystemService(AudioManager.class);
    }

    /** Switches to communication mode, remembering the previous mode. */
    void prepare() {
        if (manager != null && previousMode == null) {
            previousMode = manager.getMode();
            manager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }
    }

    void play(byte[] pcm, Listener listener) {
        stop();
        // The length must be a whole number of 16-bit samples; a rejection calls failed()
        // synchronously.
        if (pcm.length == 0 || pcm.length % 2 != 0
            || pcm.length > MAX_BYTES) {
            listener.failed();
            return;
        }

        final AudioTrack output;
        try {
            output = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build())
                .setAudioFormat(new AudioFormat.Builder()
                    .setSampleRate(RATE)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build())
                .setTransferMode(AudioTrack.MODE_STATIC)
                .setBufferSizeInBytes(pcm.length)
                .build();
            // Assigned before writing so stop() in the catch releases a track that fails after it
            // is built.
            track = output;
            if (output.write(pcm, 0, pcm.length, AudioTrack.WRITE_BLOCKING)
                != pcm.length) {
                throw new IllegalStateException("Incomplete PCM write");
            }
            output.play();
        } catch (RuntimeException failure) {
            stop();
            listener.failed();
            return;
        }

        monitor = new Runnable() {
            private boolean started;
            @Override public void run() {
                // A stop() or a newer play() replaces track, which ends this poll.
                if (track != output) return;
                final int played;
                try {
                    played = output.getPlaybackHeadPosition();
                } catch (RuntimeException failure) {
                    stop();
                    listener.failed();
                    return;
                }
                if (!started && played > 0) {
                    started = true;
                    AudioDeviceInfo device = output.getRoutedDevice();
                    int type = device == null
                        ? AudioDeviceInfo.TYPE_UNKNOWN : device.getType();
                    listener.playing(type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                        || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                        || type == AudioDeviceInfo.TYPE_USB_HEADSET);
                }
                // Checked again because playing() may have stopped or restarted playback.
                if (track != output) return;
                // The head position counts frames, one per 2 bytes here: 48,000 bytes end at
                // 24,000 frames, one second.
                if (played >= pcm.length / 2) {
                    stop();
                    listener.finished();
                } else {
                    main.postDelayed(this, 25L);
                }
            }
        };
        main.post(monitor);
    }

    void stop() {
        if (monitor != null) main.removeCallbacks(monitor);
        monitor = null;
        AudioTrack output = track;
        // Cleared before release so a pending monitor run sees the change and returns.
        track = null;
        if (output == null) return;
        try {
            output.stop();
        } catch (RuntimeException ignored) {
        }
        output.release();
    }

    /** Stops playback and restores the previous audio mode. */
    void close() {
        stop();
        if (previousMode == null) return;
        try {
            // The mode is restored only while it is still the one set here, leaving a mode changed
            // elsewhere alone; the finally clears the saved mode even if setMode throws.
            if (manager.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
                manager.setMode(previousMode);
            }
        } finally {
            previousMode = null;
        }
    }
}
