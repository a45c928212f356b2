/*
 * Records a call by queuing remote and microphone PCM frames from the capture callbacks. A daemon
 * thread writes them into two temporary 16-bit 48 kHz tracks, placing each frame by its capture
 * time relative to construction. After stop, the thread drains the queue, mixes the tracks sample
 * by sample into the output WAV, deletes the temporary files and completes the future returned by
 * stop. The queue, the stopping flag, the stop time and the input failure are guarded by this
 * object's monitor; Track state and the files are used only by the writer thread. The future
 * yields null when nothing audible arrived and fails when writing fails or the queue overflows.
 */
package club.lanlerex.family;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.function.LongSupplier;

/** Mixes the remote call audio and the local microphone into one mono WAV file. */
final class RemoteAudioRecording {
    /**
     * Every frame is resampled to this rate, so cursors, positions and file offsets all count 48
     * kHz samples.
     */
    private static final int SAMPLE_RATE = 48_000;
    private static final int MIC_SAMPLE_RATE = 16_000;
    private static final int BYTES_PER_SAMPLE = 2;
    private static final int MAX_FRAME_SAMPLES = 4_096;
    /**
     * Reaching this many queued frames means the writer has fallen behind, and the recording is
     * stopped with a failure.
     */
    private static final int MAX_PENDING_FRAMES = 200;
    private static final int HEADER_BYTES = 44;
    /**
     * Caps each track at 268,435,456 samples, about 93 minutes at 48 kHz. The data size of
     * 536,870,912 bytes then still fits the int arithmetic in writeWave and the header.
     */
    private static final long MAX_SAMPLES = 1L << 28;
    private static final long NANOS_PER_SECOND = 1_000_000_000L;
    /**
     * This is 40 ms at 48 kHz. Smaller forward gaps between a frame's timestamp and the write
     * cursor are ignored, so timing noise does not break up continuous audio.
     */
    private static final int JITTER_SAMPLES = 1_920;

    /**
     * pcm holds little-endian 16-bit interleaved samples. microphone decides which of the two
     * tracks the writer sends the frame to.
     */
    private record Frame(byte[] pcm, int channels, int rate, long nanos, boolean microphone) {
        int samples() {
            return pcm.length / (channels * BYTES_PER_SAMPLE);
        }

        /** Averages both channels of a stereo frame into one sample. */
        int mono(int sample) {
            int offset = sample * channels * BYTES_PER_SAMPLE;
            int left = getSample(pcm, offset);
            return channels == 1 ? left : (left + getSample(pcm, offset + BYTES_PER_SAMPLE)) / 2;
        }
    }

    private static final class Track {
        private final RandomAccessFile file;
        /**
         * Sized for one resampled frame: 4,096 samples at the lowest accepted rate of 8 kHz become
         * 24,576 output samples.
         */
        private final byte[] converted = new byte[24_576 * BYTES_PER_SAMPLE + BYTES_PER_SAMPLE];
        private long cursor;
        /**
         * The fraction of an output sample carried into the next frame, counted in units of
         * 1/rate. It keeps frames at rates that don't divide 48 kHz from losing length.
         */
        private int remainder;
        private int rate;
        private boolean written;
        /**
         * Set once any written sample is nonzero. If neither track is audible, no WAV is produced.
         */
        private boolean audible;

        Track(RandomAccessFile file) {
            this.file = file;
        }

        /** Keeps writing contiguously unless the target jumps ahead by more than the jitter allowance. */
        boolean write(Frame frame, long target) throws IOException {
            // The first write, or a forward gap wider than the jitter allowance, jumps to the
            // frame's own position. A target behind the cursor keeps writing at the cursor, so
            // overlapping frames are appended rather than overwritten.
            if (!written || target - cursor > JITTER_SAMPLES) {
                cursor = target;
                file.seek(cursor * BYTES_PER_SAMPLE);
                remainder = 0;
            }
            // A rate change drops the carried fraction, because that fraction was counted in units
            // of the old rate.
            if (rate != frame.rate) {
                rate = frame.rate;
                remainder = 0;
            }
            // Output length is samples times 48,000 over rate, plus the carry. For example, a
            // 1,024-sample 44.1 kHz frame gives 49,152,000 / 44,100 = 1,114 samples and carries
            // 24,600. The count is also clipped so the cursor never passes MAX_SAMPLES.
            int total = frame.samples() * SAMPLE_RATE + remainder;
            int count = (int) Math.min(total / rate, MAX_SAMPLES - cursor);
            remainder = total % rate;
            for (int sampleIndex = 0; sampleIndex < count; sampleIndex++) {
                // Linear interpolation: output index i sits at i*rate/48,000 input samples. At 16
                // kHz, i = 1 lands on input 0 with weight 16,000, giving (s0*32,000 +
                // s1*16,000)/48,000. Both input indices are clamped to the frame's last sample.
                int sourcePosition = sampleIndex * rate;
                int source = Math.min(sourcePosition / SAMPLE_RATE, frame.samples() - 1);
                int next = Math.min(source + 1, frame.samples() - 1);
                int weight = sourcePosition % SAMPLE_RATE;
                int value = (frame.mono(source) * (SAMPLE_RATE - weight) + frame.mono(next) * weight)
                        / SAMPLE_RATE;
                putSample(converted, sampleIndex * BYTES_PER_SAMPLE, value);
                audible |= value != 0;
            }
            if (count > 0) {
                file.write(converted, 0, count * BYTES_PER_SAMPLE);
                written = true;
                cursor += count;
            }
            // True once the track is full, which tells the writer to stop the recording.
            return cursor == MAX_SAMPLES;
        }
    }

    private final File output;
    private final LongSupplier clock;
    private final long startedAt;
    /**
     * Frames handed from the capture threads to the writer thread.
     */
    private final ArrayDeque<Frame> pending = new ArrayDeque<>();
    /**
     * Completed once by the writer thread, and returned by every stop call.
     */
    private final CompletableFuture<File> finished = new CompletableFuture<>();
    private boolean stopping;
    private long stoppedAt;
    /**
     * Set by canQueueFrame on overflow and rethrown by nextFrame, so the writer ends
     * exceptionally.
     */
    private IOException inputFailure;

    RemoteAudioRecording(File output) {
        this(output, System::nanoTime);
    }

    RemoteAudioRecording(File output, LongSupplier clock) {
        this.output = output;
        this.clock = clock;
        // Time zero for every sample position. Frames captured earlier are trimmed by
        // leadingSamples.
        startedAt = clock.getAsLong();
        Thread thread = new Thread(this::write, "lanlerex-call-audio");
        // A daemon thread, so an unfinished recording does not keep the process alive.
        thread.setDaemon(true);
        thread.start();
    }

    /** Copies one remote PCM frame and defers disk writes to the background thread. */
    synchronized void append(byte[] audioData, int audioSamples, int bytesPerSample, int channels,
                             int sampleRate, long captureTimeNs) {
        // Drops frames after stop, and any frame Track and its buffer can't handle. Only 16-bit
        // samples, 1 to 4,096 samples per frame, mono or stereo, and 8 to 192 kHz are accepted.
        if (stopping || audioData == null || bytesPerSample != BYTES_PER_SAMPLE || audioSamples < 1
                || audioSamples > MAX_FRAME_SAMPLES || channels < 1 || channels > 2
                || sampleRate < 8_000 || sampleRate > 192_000) {
            return;
        }
        int bytes = audioSamples * channels * BYTES_PER_SAMPLE;
        if (audioData.length < bytes) {
            return;
        }
        int skip = leadingSamples(captureTimeNs, audioSamples, sampleRate);
        if (skip == audioSamples || !canQueueFrame()) {
            return;
        }
        int offset = skip * channels * BYTES_PER_SAMPLE;
        // The bytes are copied, so the queued frame does not depend on the caller's array after
        // this returns.
        pending.addLast(new Frame(Arrays.copyOfRange(audioData, offset, bytes),
                channels, sampleRate, captureTimeNs, false));
        notifyAll();
    }

    /** Stores signed 16-bit mono 16 kHz microphone samples for final mixing. */
    synchronized void appendMicrophone(short[] samples, int count, long capturedNanos) {
        // Rejects a count beyond the array or the per-frame cap, which also keeps the resampled 16
        // kHz output within the Track buffer.
        if (stopping || samples == null || count < 1 || count > Math.min(MAX_FRAME_SAMPLES, samples.length)) {
            return;
        }
        int skip = leadingSamples(capturedNanos, count, MIC_SAMPLE_RATE);
        if (skip == count || !canQueueFrame()) {
            return;
        }
        // Converts the shorts to little-endian bytes and leaves out samples captured before the
        // recording started.
        byte[] pcm = new byte[(count - skip) * BYTES_PER_SAMPLE];
        for (int index = skip; index < count; index++) {
            putSample(pcm, (index - skip) * BYTES_PER_SAMPLE, samples[index]);
        }
        pending.addLast(new Frame(pcm, 1, MIC_SAMPLE_RATE, capturedNanos, true));
        notifyAll();
    }

    private int leadingSamples(long captureTimeNs, int audioSamples, int sampleRate) {
        // Counts the samples captured before startedAt, rounding up so no pre-start sample
        // survives; a 10 ms lead at 48 kHz gives 480. A lead of a second or more drops the whole
        // frame, which also keeps lead*sampleRate far from overflow.
        long lead = startedAt - captureTimeNs;
        if (lead <= 0) {
            return 0;
        }
        return lead >= NANOS_PER_SECOND
                ? audioSamples
                : (int) Math.min(audioSamples,
                (lead * sampleRate + NANOS_PER_SECOND - 1) / NANOS_PER_SECOND);
    }

    private boolean canQueueFrame() {
        // Runs with the monitor held. On overflow it records the failure and stops, so the writer
        // throws instead of writing the file.
        if (pending.size() < MAX_PENDING_FRAMES) {
            return true;
        }
        inputFailure = new IOException("Call audio recording buffer exhausted");
        stop();
        return false;
    }

    /** Flushes queued frames and completes with the WAV file, or null when nothing audible arrived. */
    synchronized CompletableFuture<File> stop() {
        // Only the first call records stoppedAt. Later calls, including the writer's own call when
        // a track is full, just return the same future.
        if (!stopping) {
            stopping = true;
            stoppedAt = clock.getAsLong();
            notifyAll();
        }
        return finished;
    }

    private synchronized Frame nextFrame() throws InterruptedException, IOException {
        // Waits until a frame arrives or stop is requested. After stop it keeps returning queued
        // frames until the queue is empty, then returns null; a recorded input failure is thrown
        // before any remaining frame.
        while (pending.isEmpty() && !stopping) {
            wait();
        }
        if (inputFailure != null) {
            throw inputFailure;
        }
        return pending.pollFirst();
    }

    private void write() {
        File temporary = null;
        File microphone = null;
        File result = null;
        Exception error = null;
        try {
            Frame frame = nextFrame();
            // If stop comes before any frame, no temporary files are created and the future
            // completes with null.
            if (frame != null) {
                // The temporary tracks are created in the output file's directory.
                File parent = output.getAbsoluteFile().getParentFile();
                temporary = File.createTempFile("lanlerex-remote-", ".pcm", parent);
                microphone = File.createTempFile("lanlerex-mic-", ".pcm", parent);
                try (RandomAccessFile remotePcm = new RandomAccessFile(temporary, "rw");
                     RandomAccessFile localPcm = new RandomAccessFile(microphone, "rw")) {
                    Track remoteTrack = new Track(remotePcm);
                    Track localTrack = new Track(localPcm);
                    while (frame != null) {
                        Track track = frame.microphone ? localTrack : remoteTrack;
                        if (track.write(frame, samplePosition(frame.nanos))) {
                            stop();
                            break;
                        }
                        frame = nextFrame();
                    }
                    if (remoteTrack.audible || localTrack.audible) {
                        // The WAV runs to the stop time even if both tracks ended earlier, keeping
                        // the trailing silence. It never cuts either track short.
                        long endSample = Math.max(samplePosition(stoppedAt),
                                Math.max(remoteTrack.cursor, localTrack.cursor));
                        writeWave(remotePcm, localPcm, endSample);
                        result = output;
                    }
                }
            }
        } catch (Exception caught) {
            error = caught;
            result = null;
        } finally {
            synchronized (this) {
                // Marks stopping even after a failure, so later appends are ignored, and clears
                // frames that nobody will consume.
                stopping = true;
                pending.clear();
            }
            if (temporary != null) {
                temporary.delete();
            }
            if (microphone != null) {
                microphone.delete();
            }
            if (result == null) {
                // Removes any partial or older output whenever no WAV was produced.
                output.delete();
            }
        }
        if (error == null) {
            // The future is completed only after cleanup.
            finished.complete(result);
        } else {
            finished.completeExceptionally(error);
        }
    }

    /** Converts a nanosecond timestamp to whole seconds plus a floored fractional tail. */
    private long samplePosition(long nanos) {
        // Splits the time into whole seconds and a fraction so the multiplication by 48,000 cannot
        // overflow on long recordings; 1.5 s gives 48,000 + 24,000 = 72,000. Timestamps before the
        // start map to 0, and the result is capped at MAX_SAMPLES.
        long elapsed = Math.max(0, nanos - startedAt);
        long seconds = elapsed / NANOS_PER_SECOND;
        long fraction = elapsed % NANOS_PER_SECOND;
        long value = seconds * SAMPLE_RATE + fraction * SAMPLE_RATE / NANOS_PER_SECOND;
        return Math.min(MAX_SAMPLES, value);
    }

    private void writeWave(RandomAccessFile remotePcm, RandomAccessFile localPcm, long endSample)
            throws IOException {
        // The int casts hold because endSample is at most MAX_SAMPLES.
        int dataBytes = (int) (endSample * BYTES_PER_SAMPLE);
        int remoteBytes = (int) remotePcm.length();
        int localBytes = (int) localPcm.length();
        byte[] remote = new byte[8_192];
        byte[] local = new byte[8_192];
        remotePcm.seek(0);
        localPcm.seek(0);
        try (RandomAccessFile wav = new RandomAccessFile(output, "rw")) {
            wav.setLength(0);
            wav.write(header(dataBytes));
            for (int written = 0; written < dataBytes; ) {
                int chunk = Math.min(remote.length, dataBytes - written);
                // Once a track is used up, its remaining-byte argument reaches zero or goes below,
                // and readTrack then fills with silence; this pads the shorter track.
                readTrack(remotePcm, remote, chunk, remoteBytes - written);
                readTrack(localPcm, local, chunk, localBytes - written);
                for (int offset = 0; offset < chunk; offset += BYTES_PER_SAMPLE) {
                    // Mixes in place into the remote buffer, which is then written out.
                    putSample(remote, offset, mix(getSample(remote, offset), getSample(local, offset)));
                }
                wav.write(remote, 0, chunk);
                written += chunk;
            }
        }
    }

    private static void readTrack(RandomAccessFile file, byte[] buffer, int requested,
                                  int remainingBytes) throws IOException {
        // Reads what the file still holds and zero-fills the rest of the requested range.
        int read = Math.max(0, Math.min(requested, remainingBytes));
        if (read != 0) {
            file.readFully(buffer, 0, read);
        }
        Arrays.fill(buffer, read, requested, (byte) 0);
    }

    /** Gently limits only overlapping near-full-scale dialogue that would otherwise clip. */
    private static int mix(int first, int second) {
        int sum = first + second;
        int magnitude = Math.abs(sum);
        // When either input is silent, the sum is just the other sample and cannot clip. Otherwise
        // magnitudes above 24,000 are bent toward 24,000 + 8,767 = 32,767 without reaching it: a
        // sum of 24,000 stays 24,000, and 65,534 becomes 31,238.
        if (first == 0 || second == 0 || magnitude <= 24_000) {
            return sum;
        }
        int compressed = 24_000 + 8_767 * (magnitude - 24_000) / (magnitude - 15_233);
        return sum < 0 ? -compressed : compressed;
    }

    private static int getSample(byte[] buffer, int offset) {
        // Reads a little-endian signed 16-bit sample; the shift and the short cast carry the high
        // byte's sign.
        return (short) ((buffer[offset] & 0xff) | (buffer[offset + 1] << 8));
    }

    private static void putSample(byte[] buffer, int offset, int sample) {
        // Stores the low 16 bits in little-endian order.
        buffer[offset] = (byte) sample;
        buffer[offset + 1] = (byte) (sample >> 8);
    }

    private static byte[] header(int dataBytes) {
        // Builds a 44-byte little-endian WAV header for 16-bit mono PCM at 48 kHz. The two size
        // fields are dataBytes + 36 for everything after the first 8 bytes, and dataBytes for the
        // sample data.
        ByteBuffer header = ByteBuffer.allocate(HEADER_BYTES).order(ByteOrder.LITTLE_ENDIAN);
        header.putInt(0x46464952).putInt(dataBytes + 36).putInt(0x45564157);
        header.putInt(0x20746d66).putInt(16).putShort((short) 1).putShort((short) 1);
        header.putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * BYTES_PER_SAMPLE);
        header.putShort((short) BYTES_PER_SAMPLE).putShort((short) 16);
        header.putInt(0x61746164).putInt(dataBytes);
        return header.array();
    }
}
