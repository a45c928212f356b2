/*
 * Plays an in-memory WAV byte array through one MediaPlayer and reports start, completion and
 * failure through caller-supplied callbacks. decode checks the Base64 text and the header bytes
 * before the data reaches play. play stops any previous player, feeds the bytes through a
 * MediaDataSource and prepares asynchronously. The player field marks the current playback: each
 * listener compares its MediaPlayer against it, so callbacks from a released or replaced player do
 * nothing.
 */
package club.lanlerex.family;

import android.media.AudioAttributes;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.util.Base64;

final class SamplePlayback {
    /**
     * Non-null from the start of play until stop clears it, which is exactly what playing()
     * reports.
     */
    private MediaPlayer player;

    // Accepts only a Base64 WAV file (RIFF....WAVE header) of bounded size.
    static byte[] decode(String audio) {
        // The cap applies to the Base64 text, so the decoded bytes are at most about three
        // quarters of it. Malformed Base64 makes Base64.decode throw IllegalArgumentException, the
        // same type these checks throw.
        if (audio == null || audio.length() > 1_500_000) throw new IllegalArgumentException();
        byte[] data = Base64.decode(audio, Base64.DEFAULT);
        // Bytes 0–3 must read RIFF and bytes 8–11 must read WAVE. Bytes 4–7, the chunk size, are
        // not inspected.
        if (data.length <= VoiceCapture.WAV_HEADER_BYTES ||
                data[0] != 'R' || data[1] != 'I' || data[2] != 'F' ||
                data[3] != 'F' || data[8] != 'W' || data[9] != 'A' ||
                data[10] != 'V' || data[11] != 'E') throw new IllegalArgumentException();
        return data;
    }

    boolean playing() {
        return player != null;
    }

    void stop() {
        // The field is cleared before release, so listeners that fire afterwards see mp != player
        // and return early.
        MediaPlayer current = player;
        player = null;
        if (current != null) current.release();
    }

    void play(byte[] sound, Runnable started, Runnable finished, Runnable failed) {
        // This leaves at most one live player; callbacks still pending from the old one hit the
        // identity guards and do nothing.
        stop();
        try {
            player = new MediaPlayer();
            MediaPlayer current = player;
            current.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build());
            current.setOnPreparedListener(mp -> {
                if (mp != player) return;
                try {
                    mp.start();
                    started.run();
                } catch (IllegalStateException ignored) {
                    stop();
                    failed.run();
                }
            });
            current.setOnCompletionListener(mp -> {
                if (mp != player) return;
                stop();
                finished.run();
            });
            current.setOnErrorListener((mp, what, extra) -> {
                if (mp == player) {
                    stop();
                    failed.run();
                }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            });
            current.setDataSource(new MediaDataSource() {
                @Override
                public int readAt(long position, byte[] buffer, int offset, int size) {
                    if (size == 0) return 0;
                    if (position < 0 || position >= sound.length) return -1;
                    int count = Math.min(size, (int) (sound.length - position));
                    System.arraycopy(sound, (int) position, buffer, offset, count);
                    return count;
                }

                @Override
                public long getSize() {
                    return sound.length;
                }

                @Override
                public void close() {}
            });
            current.prepareAsync();
        } catch (RuntimeException ignored) {
            stop();
            failed.run();
        }
    }
}
