/*
 * Captures microphone audio on a shared single-thread worker and hands whole frames to a
 * CallSpeechDetector until it reports the end of speech or stop is called. start submits record
 * once per instance; record opens a voice-communication recorder, tries to enable platform echo
 * cancellation and noise suppression, then polls non-blocking reads into one frame buffer. Each
 * full frame goes to the detector together with the current remote-speaking and headset flags,
 * which other threads set through volatile fields. record reports at most one of onSpeechEnd or
 * onFailure, and none once it sees stop, either before or after releasing the recorder depending
 * on the end-silence setting.
 */
package club.lanlerex.family;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.os.SystemClock;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Captures 16 kHz mono PCM from the voice-communication input in 20 ms frames and feeds them
 * to a {@link CallSpeechDetector} until it reports the end of speech.
 */
class CallMicrophone {
  private static final int SAMPLE_RATE = 16000;
  interface Listener extends CallSpeechDetector.Listener {
    void onCapturedAudio(short[] frame, long frameTimeMs);

    void onSpeechEnd(
        long speechEndTimeMs,
        long utteranceEndAtMs,
        CallSpeechDetector.EndReason reason);

    void onFailure(String message);
  }

  /**
   * Core size 0 and maximum 1 give at most one thread, which ends after 5 idle seconds; captures
   * of several instances queue in the unbounded queue and run one after another.
   */
  private static final ThreadPoolExecutor WORKER =
      new ThreadPoolExecutor(
      0,
      1,
      5,
      TimeUnit.SECONDS,
      new LinkedBlockingQueue<>(),
      r -> new Thread(r, "family-call-listener"));

  private final Listener listener;
  private final int endSilenceMs;

  // Whether remote audio is playing; the detector gets it as echo reference.
  private volatile boolean remoteSpeaking;
  // Remote audio played through a headset is not used as echo reference.
  private volatile boolean headsetPlayback;

  private volatile boolean stopped;
  private boolean launched;

  CallMicrophone(Listener listener, int endSilenceMs) {
    this.listener = listener;
    this.endSilenceMs = endSilenceMs;
  }

  /**
   * launched is guarded by this synchronized method, so repeated calls submit nothing, and a
   * stopped instance never starts.
   */
  synchronized void start() {
    if (launched || stopped) return;
    launched = true;
    WORKER.execute(this::record);
  }

  /**
   * Only sets the flag; the worker notices it at its next check, then releases the recorder and
   * reports nothing.
   */
  void stop() {
    stopped = true;
  }

  void setRemoteSpeaking(boolean speaking) {
    remoteSpeaking = speaking;
  }

  void setHeadsetPlayback(boolean headset) {
    headsetPlayback = headset;
  }

  private void record() {
    AudioRecord recorder = null;
    AcousticEchoCanceler aec = null;
    NoiseSuppressor ns = null;
    boolean succeeded = false;
    boolean permissionDenied = false;
    boolean ended = false;
    long lastAudibleAt = -1;
    long utteranceEndAtMs = -1;
    CallSpeechDetector.EndReason endReason = null;
    try {
      // A stop that arrives before the worker runs skips opening the recorder.
      if (stopped) return;
      android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
      int minSize =
          AudioRecord.getMinBufferSize(
              SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
      if (minSize <= 0) throw new IllegalStateException("Unsupported capture format");
      recorder =
          new AudioRecord(
              MediaRecorder.AudioSource.VOICE_COMMUNICATION,
              SAMPLE_RATE,
              AudioFormat.CHANNEL_IN_MONO,
              AudioFormat.ENCODING_PCM_16BIT,
              Math.max(SAMPLE_RATE * 2 / 5, minSize));
      if (recorder.getState() != AudioRecord.STATE_INITIALIZED)
        throw new IllegalStateException("Capture unavailable");
      // Platform echo cancellation and noise suppression are optional; only a permission
      // failure while creating them aborts the capture.
      try {
        aec = AcousticEchoCanceler.isAvailable() ? AcousticEchoCanceler.create(recorder.getAudioSessionId()) : null;
      } catch (SecurityException security) {
        throw security;
      } catch (RuntimeException unavailable) {
        aec = null;
      }
      // aecEnabled is true only when the canceler exists and ends up enabled; the detector
      // receives it with every frame.
      boolean aecEnabled = enable(aec);
      try {
        if (NoiseSuppressor.isAvailable()) {
          ns = NoiseSuppressor.create(recorder.getAudioSessionId());
          enable(ns);
        }
      } catch (SecurityException security) {
        throw security;
      } catch (RuntimeException unavailable) {
        ns = null;
      }
      // Stop is checked again after the slow setup, before recording starts.
      if (stopped) return;
      CallSpeechDetector detector = new CallSpeechDetector(listener, endSilenceMs);
      recorder.startRecording();
      if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING)
        throw new IllegalStateException("Capture did not start");

      short[] frame = new short[CallSpeechDetector.SAMPLES];
      long lastReadAt = SystemClock.elapsedRealtime();
      int read = 0;
      while (!stopped && !ended) {
        // Reading at offset read lets partial reads fill the same frame across iterations.
        int count = recorder.read(frame, read, frame.length - read, AudioRecord.READ_NON_BLOCKING);
        if (count < 0) throw new IllegalStateException("Capture interrupted");
        if (count == 0) {
          // Empty polls sleep 10 ms; 2000 ms without any data is treated as a failure.
          if (SystemClock.elapsedRealtime() - lastReadAt > 2000)
            throw new IllegalStateException("Capture stalled");
          SystemClock.sleep(10);
          continue;
        }
        long readAt = SystemClock.elapsedRealtime();
        lastReadAt = readAt;
        read += count;
        // Accumulate a whole 20 ms frame before handing it to the detector.
        if (read == frame.length) {
          if (!stopped) {
            // Remote audio counts as echo reference only when it is not played through a
            // headset.
            ended = detector.accept(frame, remoteSpeaking && !headsetPlayback, aecEnabled);
            // The time of the last voiced frame becomes speechEndTimeMs in onSpeechEnd.
            if (detector.lastFrameVoiced()) lastAudibleAt = readAt;
            if (ended) {
              utteranceEndAtMs = SystemClock.elapsedRealtime();
              endReason = detector.endReason();
            }
          }
          read = 0;
        }
      }
      if (!stopped && endSilenceMs < CallSpeechDetector.DEFAULT_END_SILENCE_MS) {
        // Short end-silence settings report the end before the recorder is released.
        succeeded = true;
        listener.onSpeechEnd(lastAudibleAt, utteranceEndAtMs, endReason);
      }
    } catch (SecurityException security) {
      permissionDenied = true;
    } catch (RuntimeException failure) {
      // Reported below once the recorder is released.
    } finally {
      try {
        // Stopping only a recording instance, with errors swallowed, lets the effect and recorder
        // releases still run.
        if (recorder != null && recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
          recorder.stop();
      } catch (RuntimeException ignored) {
      }
      release(ns);
      release(aec);
      try {
        if (recorder != null) recorder.release();
      } catch (RuntimeException ignored) {
      }
      if (!stopped && !succeeded) {
        // Otherwise the result is reported after the recorder has been released.
        if (ended) listener.onSpeechEnd(lastAudibleAt, utteranceEndAtMs, endReason);
        else listener.onFailure(permissionDenied ? "录音权限已关闭，请允许使用麦克风" : "无法使用麦克风，请检查录音设备");
      }
    }
  }

  /**
   * Returns true only when the effect ends up enabled; a null effect, a failed setEnabled or a
   * runtime error gives false.
   */
  private static boolean enable(android.media.audiofx.AudioEffect effect) {
    try {
      if (effect == null) return false;
      if (!effect.getEnabled()
          && (effect.setEnabled(true) != android.media.audiofx.AudioEffect.SUCCESS
              || !effect.getEnabled())) return false;
    } catch (RuntimeException unavailable) {
      return false;
    }
    return true;
  }

  /**
   * Release errors are swallowed so the remaining cleanup and the final report still happen.
   */
  private static void release(android.media.audiofx.AudioEffect effect) {
    try {
      if (effect != null) effect.release();
    } catch (RuntimeException ignored) {
    }
  }
}
