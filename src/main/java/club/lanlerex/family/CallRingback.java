/*
 * Plays a repeating two-tone cue with ringtone audio attributes between calls to start and stop.
 * start checks the ringer state, requests transient audio focus and registers for ringer-mode and
 * noisy-output broadcasts. playCue then replays a static PCM buffer and reposts itself on the main
 * looper every three seconds. Focus changes pause, resume or end this loop, and a blocker found at
 * a cue or broadcast calls stop, which removes pending cues, the receiver and focus. A generation
 * counter shared by start and stop makes focus callbacks from an abandoned request do nothing.
 */
package club.lanlerex.family;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

final class CallRingback implements AutoCloseable
{
    private static final String TAG = "CallRingback";
    private static final int SAMPLE_RATE = 48_000;
    /**
     * Delay between cue starts, so the 620 ms buffer is followed by about 2.4 s of silence.
     */
    private static final int REPEAT_MS = 3_000;
    private static final AudioAttributes ATTRIBUTES = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).setContentType(
                    AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Context context;
    private final AudioManager audio;
    /**
     * playCue posts this itself, so the cues keep looping until cancelCues removes it.
     */
    private final Runnable nextCue = () -> playCue(false);
    private final Runnable confirmPlayback = this::logPlayback;
    private final BroadcastReceiver audioPolicy = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A noisy-output broadcast always stops the cue; a ringer-mode change re-runs
            // audioBlocker and stops only if the new policy blocks.
            String blocker = AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())
                    ? "output-disconnected"
                    : audioBlocker();

            if (blocker != null)
                stop(blocker);
        }
    };
    /**
     * Non-null from a granted focus request until stop; start uses it to refuse a second
     * overlapping start.
     */
    private AudioFocusRequest focus;
    private AudioTrack track;
    /**
     * Cleared while paused on transient loss, so a queued playCue returns without sound.
     */
    private boolean focused;
    private boolean closed;
    private boolean listening;
    private int generation;
    private long startedAt;

    CallRingback(Context context)
    {
        this.context = context.getApplicationContext();
        audio = this.context.getSystemService(AudioManager.class);
    }

    void start()
    {
        // Returns quietly after close, or while a focus request is already held.
        if (closed || focus != null)
            return;

        String blocker = audioBlocker();
        if (blocker != null)
        {
            Log.i(TAG, "Skipped: " + blocker);
            return;
        }

        // Bumped here and in every stop, so the listener below ignores changes that arrive for a
        // request that has since been abandoned.
        final int gen = ++generation;
        try
        {
            // With setWillPauseWhenDucked(true), ducking is reported as a CAN_DUCK loss, which
            // focusChanged treats as a pause.
            AudioFocusRequest request = new AudioFocusRequest.Builder(
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(ATTRIBUTES).setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(change ->
                    {
                        if (gen == generation)
                            focusChanged(change);
                    }, main).build();
            if (audio.requestAudioFocus(request) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
            {
                Log.i(TAG, "Skipped: focus-denied");
                return;
            }
            focus = request;
            focused = true;
            startedAt = SystemClock.uptimeMillis();
            // Registered only after focus is granted; a failure here still lets the cue play, just
            // without broadcast updates.
            watchAudioPolicy();
            playCue(true);
        }
        catch (RuntimeException error)
        {
            Log.w(TAG, "Audio focus setup failed: " + error.getClass().getSimpleName());
            // Also releases anything that was acquired before the exception.
            stop("focus-error");
        }
    }

    private void watchAudioPolicy()
    {
        try
        {
            IntentFilter policy = new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION);
            policy.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            // The not-exported flag overload exists from API 33; older releases use the
            // two-argument form.
            if (Build.VERSION.SDK_INT >= 33)
                context.registerReceiver(audioPolicy, policy, Context.RECEIVER_NOT_EXPORTED);
            else
                context.registerReceiver(audioPolicy, policy);
            // Stays false on failure, so stop skips unregisterReceiver.
            listening = true;
        }
        catch (RuntimeException error)
        {
            Log.w(TAG, "Audio policy notifications unavailable");
        }
    }

    /**
     * Returns the first blocking reason in check order, or null when a normal, unmuted ringer with
     * nonzero volume allows sound.
     */
    private String audioBlocker()
    {
        if (audio == null)
            return "audio-service-unavailable";

        try
        {
            int mode = audio.getRingerMode();
            if (mode == AudioManager.RINGER_MODE_SILENT)
                return "ringer-silent";
            if (mode == AudioManager.RINGER_MODE_VIBRATE)
                return "ringer-vibrate";
            if (mode != AudioManager.RINGER_MODE_NORMAL)
                return "ringer-mode-unavailable";
            if (audio.isStreamMute(AudioManager.STREAM_RING))
                return "ring-stream-muted";
            if (audio.getStreamVolume(AudioManager.STREAM_RING) <= 0)
                return "ring-volume-zero";
            return null;
        }
        catch (RuntimeException error)
        {
            return "ringer-policy-unavailable";
        }
    }

    private void playCue(boolean firstCue)
    {
        // Returns while paused, so a cue that was already queued cannot restart playback.
        if (!focused)
            return;

        String blocker = audioBlocker();
        if (blocker != null)
        {
            stop(blocker);
            return;
        }

        try
        {
            // A reused static track is stopped and rewound by reloadStaticData; if rewinding fails
            // it is released and rebuilt below.
            if (track != null)
            {
                track.stop();
                if (track.reloadStaticData() != AudioTrack.SUCCESS)
                    releaseTrack();
            }
            if (track == null)
            {
                track = new AudioTrack.Builder().setAudioAttributes(ATTRIBUTES).setAudioFormat(
                        new AudioFormat.Builder().setSampleRate(SAMPLE_RATE).setEncoding(
                                AudioFormat.ENCODING_PCM_16BIT).setChannelMask(
                                AudioFormat.CHANNEL_OUT_MONO).build()).setTransferMode(
                        AudioTrack.MODE_STATIC).setBufferSizeInBytes(Cadence.SAMPLES.length * 2).build();
                int written = track.write(Cadence.SAMPLES, 0, Cadence.SAMPLES.length);
                // A short write would leave part of the buffer unset, so the cue is abandoned
                // rather than played.
                if (written != Cadence.SAMPLES.length)
                {
                    Log.w(TAG, "PCM write incomplete: " + written);
                    stop("pcm-write-failed");
                    return;
                }
            }

            track.play();
            if (firstCue)
            {
                Log.i(TAG, "Cue started on ring stream");
                // At 440 ms the 620 ms cue is still playing, so a working track should report a
                // positive head position.
                main.postDelayed(confirmPlayback, 440);
            }
            // Scheduled after every cue, including the first, which makes the cues repeat.
            main.postDelayed(nextCue, REPEAT_MS);
        }
        catch (RuntimeException error)
        {
            Log.w(TAG, "Cue playback failed: " + error.getClass().getSimpleName());
            stop("playback-error");
        }
    }

    private void logPlayback()
    {
        if (track == null)
            return;
        try
        {
            int position = track.getPlaybackHeadPosition();
            if (position > 0)
                Log.i(TAG, "AudioTrack playback advanced: " + position);
            else
                Log.w(TAG, "AudioTrack playback has not advanced; state=" + track.getPlayState());
        }
        catch (IllegalStateException error)
        {
            Log.w(TAG, "AudioTrack playback position unavailable");
        }
    }

    private void focusChanged(int change)
    {
        // After stop, focus is null, so late callbacks do nothing.
        if (focus == null)
            return;

        // Acts only when paused; a gain while already playing changes nothing. The track was
        // released on pause, so playCue rebuilds it.
        if (change == AudioManager.AUDIOFOCUS_GAIN && !focused)
        {
            focused = true;
            Log.i(TAG, "Resuming on focus gain");
            playCue(true);
        }
        else if (change == AudioManager.AUDIOFOCUS_LOSS)
            stop("focus-lost");
        else if (focused && (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ||
                change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK))
        {
            // Keeps focus and the receiver; only the cues and track are dropped until a gain
            // arrives.
            focused = false;
            cancelCues();
            Log.i(TAG, "Paused on transient focus loss");
        }
    }

    private void cancelCues()
    {
        main.removeCallbacks(nextCue);
        main.removeCallbacks(confirmPlayback);
        releaseTrack();
    }

    private void releaseTrack()
    {
        AudioTrack current = track;
        // Cleared before releasing, so a later playCue builds a fresh track instead of using a
        // released one.
        track = null;
        if (current == null)
            return;
        try
        {
            // pause throws IllegalStateException on an uninitialized track; release still runs
            // either way.
            current.pause();
        }
        catch (IllegalStateException ignored) {}
        current.release();
    }

    void stop()
    {
        stop("call-state");
    }

    void stop(String reason)
    {
        // Repeated calls find listening false and focus null, so they only clear cues and log
        // nothing.
        generation++;
        focused = false;
        cancelCues();
        if (listening)
        {
            listening = false;
            try
            {
                context.unregisterReceiver(audioPolicy);
            }
            catch (IllegalArgumentException ignored) {}
        }
        AudioFocusRequest current = focus;
        if (current != null)
        {
            focus = null;
            try
            {
                audio.abandonAudioFocusRequest(current);
            }
            catch (RuntimeException ignored) {}
            Log.i(TAG, "Stopped: " + reason + ", elapsedMs=" +
                    (SystemClock.uptimeMillis() - startedAt));
        }
    }

    @Override
    public void close()
    {
        // Set before stopping so any later start returns at once.
        closed = true;
        stop("closed");
    }

    // Two short tones with a fade at each edge, played once per repeat.
    private static final class Cadence
    {
        private static final short[] SAMPLES = makeSamples();

        private static short[] makeSamples()
        {
            // 29,760 samples at 48 kHz is 620 ms; the pulses fill samples 0–10,559 and
            // 14,400–28,079, leaving 1,680 trailing zeros.
            short[] samples = new short[29_760];
            pulse(samples, 0, 220, 494);
            pulse(samples, 300, 285, 587);
            return samples;
        }

        private static void pulse(short[] samples, int startMs, int durationMs, int frequencyHz)
        {
            // Milliseconds to samples: 300 ms × 48,000 / 1,000 = 14,400.
            int start = startMs * SAMPLE_RATE / 1_000;
            int length = durationMs * SAMPLE_RATE / 1_000;
            for (int i = 0; i < length; i++)
            {
                double angle = 2.0 * Math.PI * frequencyHz * i / SAMPLE_RATE;
                // A linear ramp of 1,152 samples (24 ms) at each edge; for example, i = 576 gives
                // a fade of 0.5.
                double fade = Math.min(1.0, Math.min(i, length - 1 - i) / 1_152.0);
                double harmonic = Math.sin(angle) + 0.24 * Math.sin(2.0 * angle);
                // The peak stays below 6,500 × 1.24 ≈ 8,060, well inside the short range.
                samples[start + i] = (short) (6_500.0 * fade * harmonic);
            }
        }
    }
}
