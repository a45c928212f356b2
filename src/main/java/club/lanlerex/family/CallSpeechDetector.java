/*
 * Decides when a caller's speech begins and ends by feeding each 20 ms frame through `accept`,
 * which filters it, measures energy and pitch-like periodicity, and gates the result against an
 * adaptive noise floor. Before speech starts, the last 15 frames sit in a ring buffer; once enough
 * voiced frames accumulate, the listener gets a start event and then that buffered audio, oldest
 * first. After that, every frame is forwarded as bytes until a run of unvoiced frames, the frame
 * limit, or remote speech with local audio closed ends detection. The object is single-use: once
 * ended, `accept` keeps returning true.
 */
package club.lanlerex.family;

/** Detects the start and end of speech in 20 ms PCM frames and forwards the speech audio to a listener. */
final class CallSpeechDetector {
    static final int SAMPLES = 320, DEFAULT_END_SILENCE_MS = 880;
    private static final int FRAME_MS = 20;
    private static final int HISTORY = 15, CONFIRM_FRAMES = 6, MAX_FRAMES = 1500;
    private final Listener listener; private final int endSilenceFrames;
    private final short[][] history = new short[HISTORY][SAMPLES]; private int next, written;
    private final double[] band = new double[SAMPLES / 4], correlation = new double[47];
    private double previous, highPass, noise = 40;
    private int onset, sent, confirmation, quiet, tail;
    private boolean started, ended, lastRemote;
    private boolean lastFrameVoiced;
    private EndReason endReason;

    /**
     * Only multiples of 20 from 600 to 880 are kept; for example 700 gives 35 frames, while 650 or
     * 0 fall back to 880 (44 frames).
     */
    static int endSilenceMs(int saved) {
        return saved >= 600 && saved <= 880 && saved % FRAME_MS == 0 ? saved : DEFAULT_END_SILENCE_MS;
    }

    CallSpeechDetector(Listener listener) { this(listener, DEFAULT_END_SILENCE_MS); }
    CallSpeechDetector(Listener listener, int endSilenceMs) {
        this.listener = listener;
        this.endSilenceFrames = endSilenceMs(endSilenceMs) / FRAME_MS;
    }

    boolean accept(short[] frame, boolean remoteSpeaking, boolean localAudioOpen) {
        lastFrameVoiced = false;
        if (ended) return true;
        if (frame.length != SAMPLES) throw new IllegalArgumentException("Expected a 20 ms frame");
        boolean changed = lastRemote != remoteSpeaking;
        if (changed) {
            lastRemote = remoteSpeaking;
            if (!started) { onset = 0; written = 0; }
            // Grace period in frames after the remote side changes state: none while remote
            // speaks, 80 ms if local audio is open, 240 ms otherwise.
            tail = remoteSpeaking ? 0 : localAudioOpen ? 4 : 12;
        }
        // This end leaves `endReason` null.
        if (started && remoteSpeaking && !localAudioOpen) { ended = true; return true; }
        // Frames are still measured (to keep the filter state) but not evaluated while waiting.
        boolean candidate = !started && ((remoteSpeaking && !localAudioOpen) || tail > 0);
        if (tail > 0) tail--;
        double rms = measure(frame);
        if (candidate) return false;
        // Before speech has started, remote activity demands a much stronger signal.
        boolean strict = !started && remoteSpeaking;
        // With the initial noise of 40, the gate before start is max(95, 92) = 95, and in strict
        // mode it becomes max(600, 247) = 600.
        double noiseGate = Math.max(started ? 58 : 95, noise * (started ? 1.55 : 2.3));
        if (strict) noiseGate = Math.max(600, noiseGate * 2.6);
        double correlationGate = strict ? .73 : started ? .46 : .57;
        boolean voiced = rms >= noiseGate && periodic(correlationGate);
        if (!started) {
            System.arraycopy(frame, 0, history[next], 0, SAMPLES); next = (next + 1) % HISTORY;
            written = Math.min(written + 1, HISTORY);
            // Slowly track the noise floor, clamping outliers and keeping a lower bound.
            if (!voiced && !remoteSpeaking) noise = Math.max(12, noise + (Math.min(rms, noise * 3 + 60) - noise) * .055);
            // Unvoiced frames count double against the onset, so isolated voiced frames rarely
            // reach the threshold of 3 frames, or 9 while the remote side speaks.
            onset = voiced ? onset + 1 : Math.max(0, onset - 2);
            if (onset >= (remoteSpeaking ? 9 : 3)) {
                started = true;
                lastFrameVoiced = voiced;
                listener.onSpeechStart();
                // The current frame is already in the ring, so it is replayed last. For example,
                // with written=3 and next=5, slots 2, 3 and 4 are sent.
                for (int i = 0; i < written; i++) emit(history[(next + HISTORY - written + i) % HISTORY]);
            }
            return false;
        }
        emit(frame);
        lastFrameVoiced = voiced;
        // Once the count reaches 6 it stops changing, so `onSustainedSpeech` fires at most once.
        if (confirmation < CONFIRM_FRAMES) {
            confirmation = voiced ? confirmation + 1 : Math.max(0, confirmation - 1);
            if (confirmation == CONFIRM_FRAMES) listener.onSustainedSpeech();
        }
        quiet = voiced ? 0 : quiet + 1;
        if (quiet >= endSilenceFrames) endReason = EndReason.VAD;
        else if (sent >= MAX_FRAMES) endReason = EndReason.LIMIT;
        ended = endReason != null;
        return ended;
    }

    /** True when the last frame passed to {@link #accept} was judged voiced once speech had started. */
    boolean lastFrameVoiced() { return lastFrameVoiced; }

    EndReason endReason() { return endReason; }

    private void emit(short[] samples) {
        byte[] out = new byte[SAMPLES * 2];
        for (int i = 0; i < SAMPLES; i++) {
            // Each sample is written little-endian, low byte first.
            out[i * 2] = (byte) samples[i];
            out[i * 2 + 1] = (byte) (samples[i] >> 8);
        }
        sent++;
        listener.onAudio(out);
    }

    private double measure(short[] frame) {
        double energy = 0, total = 0;
        for (int i = 0; i < frame.length; i++) {
            // The filter state persists across calls, which is why candidate frames are still
            // measured.
            highPass = .947 * (highPass + frame[i] - previous); previous = frame[i];
            energy += highPass * highPass; total += highPass;
            // Each band value sums 4 filtered samples, giving 80 values per frame.
            if ((i & 3) == 3) { band[i / 4] = total; total = 0; }
        }
        return Math.sqrt(energy / frame.length);
    }

    private boolean periodic(double threshold) {
        for (int lag = 7; lag < correlation.length; lag++) {
            double dot = 0, a = 0, b = 0;
            for (int i = lag; i < band.length; i++) {
                dot += band[i] * band[i - lag]; a += band[i] * band[i]; b += band[i - lag] * band[i - lag];
            }
            // Adding 1 avoids division by zero on a silent frame.
            correlation[lag] = dot / Math.sqrt(a * b + 1);
            // Reports periodicity when lag-1, from 8 up to 45, is a local peak at or above the
            // threshold.
            if (lag >= 9 && correlation[lag - 1] >= threshold
                    && correlation[lag - 1] > correlation[lag - 2]
                    && correlation[lag - 1] >= correlation[lag]) return true;
        }
        return false;
    }

    enum EndReason { VAD, LIMIT }
    interface Listener { void onSpeechStart(); void onSustainedSpeech(); void onAudio(byte[] pcm); }
}
