/*
 * Tracks a remote peer's audio, either as per-frame audibility from pcmSignal or as coarser level
 * samples, and reports once per armed turn how long after the user's finish audible remote audio
 * began. arm records the finish and marker times, and only while the peer has been heard and was
 * quiet just before the marker. frame and level share the last-seen timestamps and both feed read,
 * which needs two audible samples from one source to confirm a start. clear drops the per-turn
 * state; resetPeer also forgets the peer's history.
 */
package club.lanlerex.family;

import java.util.regex.Pattern;

/** Measures the delay from a finished user turn to the first audible remote audio. */
final class CallFirstAudio {
  static final int UNSUPPORTED_FRAME = -1;
  static final int SILENT_FRAME = 0;
  static final int AUDIBLE_FRAME = 1;

  private static final long OBSERVATION_WINDOW_MS = 15_000L;
  private static final long MAX_DURATION_MS = 120_000L;
  private static final long FRAME_FRESH_MS = 600L;
  private static final long QUIET_MS = 450L;
  private static final Pattern TURN_ID =
      Pattern.compile("[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}");

  private boolean marked;
  private String turnId;
  private long finishAt;
  private long markerAt;
  private long lastFrameAt = -1;
  private long lastLevelAt = -1;
  private long lastAudibleAt = -1;
  private long candidateAt;
  private Source candidateSource;
  private Measurement observed;

  static boolean validTurnId(String value) {
    return value != null && TURN_ID.matcher(value).matches();
  }

  /**
   * marked stays true even when the turn is rejected, so a later arm is ignored until clear.
   * Example: finishedAt 1000, markedAt 1300 passes; an audible sample at 900 is within 450 ms of
   * the marker (900 >= 850), so the turn is not measured.
   */
  synchronized void arm(String turnId, long finishedAt, long markedAt) {
    if (marked
        || !validTurnId(turnId)
        || finishedAt < 0
        || markedAt < finishedAt
        || markedAt - finishedAt > MAX_DURATION_MS) return;
    marked = true;
    // A turn is measured only once remote media has been seen and the peer was quiet just
    // before the marker.
    if (lastFrameAt < 0 && lastLevelAt < 0) return;
    if (lastAudibleAt >= 0 && lastAudibleAt >= markedAt - QUIET_MS) return;
    this.turnId = turnId;
    this.finishAt = finishedAt;
    this.markerAt = markedAt;
  }

  synchronized Measurement frame(long capturedAt, int audibility) {
    // Unsupported frames do not advance lastFrameAt, so they never suppress level samples;
    // out-of-order frames are dropped.
    if (audibility == UNSUPPORTED_FRAME || capturedAt < lastFrameAt) return null;
    lastFrameAt = capturedAt;
    return read(capturedAt, audibility == AUDIBLE_FRAME, Source.FRAME);
  }

  synchronized Measurement level(long capturedAt, boolean audible) {
    if (capturedAt < lastLevelAt) return null;
    lastLevelAt = capturedAt;
    // Level samples are ignored while frame-based measurement is fresh.
    if (lastFrameAt >= 0 && capturedAt - lastFrameAt <= FRAME_FRESH_MS) return null;
    return read(capturedAt, audible, Source.LEVEL);
  }

  private Measurement read(long at, boolean audible, Source source) {
    // Updated even when no turn is armed, because arm uses it for its quiet check.
    if (audible) lastAudibleAt = Math.max(lastAudibleAt, at);
    if (turnId != null
        && observed == null
        && audible
        && at < markerAt
        && at >= markerAt - QUIET_MS) {
      // Audio just before the marker may be the previous answer's tail, so this turn is
      // not measured.
      turnId = null;
    }
    if (turnId == null
        || observed != null
        || at < markerAt
        || at - markerAt > OBSERVATION_WINDOW_MS
        || at - finishAt > MAX_DURATION_MS) return null;
    if (!audible) {
      // A silent sample from the same source at or after the candidate ends the audible run, so
      // confirmation must start over.
      if (source == candidateSource && at >= candidateAt) candidateSource = null;
      return null;
    }
    // Example for FRAME: an audible sample at 2000 becomes the candidate; one at 2003 is under
    // minGap and keeps it; one at 2020 is within 4 to 100 ms and confirms it.
    if (source != candidateSource || at - candidateAt > source.maxGap) {
      candidateSource = source;
      candidateAt = at;
      return null;
    }
    if (at - candidateAt < source.minGap) return null;
    // The delay is measured to the start of the run, candidateAt, not to the confirming sample; a
    // set observed blocks further reports until clear.
    observed = new Measurement(turnId, candidateAt - finishAt, source.wireName);
    return observed;
  }

  /**
   * Compares identity, so a measurement from an earlier turn stops being current after clear.
   */
  synchronized boolean isCurrent(Measurement measurement) {
    return measurement == observed;
  }

  synchronized void clear() {
    marked = false;
    turnId = null;
    observed = null;
    candidateSource = null;
  }

  synchronized void resetPeer() {
    clear();
    lastAudibleAt = -1;
    lastLevelAt = -1;
    lastFrameAt = -1;
  }

  /**
   * Classifies a 16-bit PCM buffer as unsupported, silent or audible. A buffer is audible when
   * at least one eighth of its samples reach a magnitude of 120 and its variance reaches 120².
   */
  static int pcmSignal(
      byte[] data, int frames, int bytesPerSample, int channels, boolean wholeFrameMuted) {
    if (data == null
        || bytesPerSample != 2
        || frames <= 0
        || frames > 4096
        || channels < 1
        || channels > 2
        || data.length < frames * channels * 2) {
      return UNSUPPORTED_FRAME;
    }
    if (wholeFrameMuted) return SILENT_FRAME;
    long sum = 0;
    long square = 0;
    int high = 0;
    int samples = frames * channels;
    for (int i = 0; i < samples; i++) {
      // Little-endian: the low byte is masked to unsigned and the high byte keeps its sign.
      short value = (short) ((data[i * 2] & 0xff) | (data[i * 2 + 1] << 8));
      sum += value;
      square += (long) value * value;
      if (Math.abs(value) >= 120) high++;
    }
    // Integer form of mean of squares minus square of mean. Example: every sample 200 gives 40000
    // - 40000 = 0, so a constant offset counts as silent even though every sample is high.
    long variance = square / samples - (sum * sum) / ((long) samples * samples);
    boolean loud = high * 8 >= samples && variance >= 120L * 120L;
    return loud ? AUDIBLE_FRAME : SILENT_FRAME;
  }

  record Measurement(String turnId, long finishToAudioMs, String source) {}

  /**
   * wireName becomes the measurement's source; minGap and maxGap bound, in milliseconds, the gap
   * between the candidate and the confirming audible sample.
   */
  private enum Source {
    FRAME("remote_audio_frame", 4, 100),
    LEVEL("remote_audio_level", 100, 420);

    final String wireName;
    final int minGap;
    final int maxGap;

    Source(String wireName, int minGap, int maxGap) {
      this.wireName = wireName;
      this.minGap = minGap;
      this.maxGap = maxGap;
    }
  }
}
