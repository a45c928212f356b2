/*
 * Records up to 15 seconds of 16 kHz mono 16-bit microphone audio on a background thread and posts
 * the raw PCM or an error to the main thread. start() launches the recording. finish(true) stops
 * and keeps the audio, while finish(false) stops and drops it, and the Result then gets two nulls.
 * wav() wraps PCM in a 44-byte header, and isMessageWav() accepts only data with exactly that
 * layout.
 */
package club.lanlerex.family;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class VoiceCapture {
    /**
     * Exactly one argument is non-null, except after cancellation, when both are null.
     */
    interface Result { void complete(byte[] audio, String error); }

    static final int RATE = 16_000;
    static final int MAX_SECONDS = 15;
    /**
     * 8000 bytes are 4000 samples, a quarter second.
     */
    static final int MIN_BYTES = 8_000;
    static final int WAV_HEADER_BYTES = 44;
    /**
     * 16000 × 2 × 15 = 480000 bytes.
     */
    private static final int MAX_BYTES = RATE * 2 * MAX_SECONDS;
    private static final int CHUNK = RATE * 2 / 10; // 100 ms of 16-bit mono audio
    /**
     * finish() writes these flags from another thread, and volatile makes the change visible to
     * the recording loop.
     */
    private volatile boolean cancelled;
    private volatile boolean stopping;

    void start(Result result) {
        new Thread(() -> record(result), "family-voice-message").start();
    }

    void finish(boolean keep) {
        if (!keep) cancelled = true;
        stopping = true;
    }

    private void record(Result result) {
        AudioRecord recorder = null;
        String error = null;
        // Starts at 12800 bytes, 0.4 s of audio, and grows as needed.
        ByteArrayOutputStream pcm = new ByteArrayOutputStream(12_800);
        try {
            int min = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            if (min <= 0) throw new IllegalStateException("Audio capture unavailable");
            // Never start a recorder once finish() has already been called.
            if (!stopping) {
                recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                        Math.max(min, CHUNK * 2));
                if (recorder.getState() != AudioRecord.STATE_INITIALIZED)
                    throw new IllegalStateException("Audio capture unavailable");
                recorder.startRecording();
                short[] samples = new short[CHUNK / 2];
                byte[] bytes = new byte[CHUNK];
                while (!stopping && pcm.size() < MAX_BYTES) {
                    // Never asks for more than remains under MAX_BYTES, so capture stops at
                    // exactly 480000 bytes.
                    int count = recorder.read(samples, 0,
                            Math.min(samples.length, (MAX_BYTES - pcm.size()) / 2));
                    if (count <= 0) throw new IllegalStateException("Audio capture stopped");
                    for (int i = 0; i < count; i++) {
                        // Each sample is stored low byte first.
                        bytes[i * 2] = (byte) samples[i];
                        bytes[i * 2 + 1] = (byte) (samples[i] >>> 8);
                    }
                    pcm.write(bytes, 0, count * 2);
                }
            }
        } catch (RuntimeException failed) {
            error = "麦克风暂时无法录音";
        } finally {
            if (recorder != null) {
                // stop() is called only if recording actually started.
                if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    try { recorder.stop(); } catch (IllegalStateException ignored) {}
                }
                recorder.release();
            }
        }
        // A stop after 0.2 s gives 6400 bytes and reports this error.
        if (error == null && pcm.size() < MIN_BYTES) error = "录音太短，请再说一遍";
        final byte[] out = error == null ? pcm.toByteArray() : null;
        final String finishError = error;
        new Handler(Looper.getMainLooper()).post(() ->
                result.complete(cancelled ? null : out, cancelled ? null : finishError));
    }

    static byte[] wav(byte[] pcm) {
        ByteBuffer b = ByteBuffer.allocate(WAV_HEADER_BYTES + pcm.length)
                .order(ByteOrder.LITTLE_ENDIAN);
        // Writes the header fields in order: the RIFF size as 36 plus the data length, a 16-byte
        // format chunk with format 1, one channel, RATE, byte rate RATE × 2, block align 2 and 16
        // bits, then the data length.
        b.putInt(0x46464952).putInt(36 + pcm.length).putInt(0x45564157)
                .putInt(0x20746d66).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16)
                .putInt(0x61746164).putInt(pcm.length).put(pcm);
        return b.array();
    }

    static boolean isMessageWav(byte[] data) {
        // Requires an even length of more than 44 bytes.
        if (data == null || data.length <= WAV_HEADER_BYTES || data.length % 2 != 0) return false;
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // Checks every header field against what wav() writes, including both size fields, so only
        // wav() output of that length passes.
        return b.getInt(0) == 0x46464952
                && b.getInt(4) == data.length - 8
                && b.getInt(8) == 0x45564157
                && b.getInt(12) == 0x20746d66
                && b.getInt(16) == 16
                && b.getShort(20) == 1
                && b.getShort(22) == 1
                && b.getInt(24) == RATE
                && b.getInt(28) == RATE * 2
                && b.getShort(32) == 2
                && b.getShort(34) == 16
                && b.getInt(36) == 0x61746164
                && b.getInt(40) == data.length - WAV_HEADER_BYTES;
    }
}
