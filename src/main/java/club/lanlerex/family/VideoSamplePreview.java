/*
 * Shows an on-demand video preview inside the given layout so the user can scrub to a position and
 * hand it to pickStart in seconds. Tapping the load button asks FamilyApi for the file and shows
 * percentages in the clock text. Once a RandomAccessFile arrives, prepare() builds a MediaPlayer
 * on the SurfaceView, and surfaceCreated runs it again if the surface was not valid yet. The ready
 * flag gates every player call, and failed() tears playback down and returns to the load button.
 * The owner must call close() to cancel loading and release the player and file.
 */
package club.lanlerex.family;

import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Locale;
import java.util.function.DoubleConsumer;

/** Video preview used to pick where a voice sample starts. */
final class VideoSamplePreview implements SurfaceHolder.Callback {
    private final FamilyApi api;
    private final String path;
    private final PilotUi ui;
    /**
     * Receives the chosen start in seconds, and only while ready with a position inside the first
     * hour.
     */
    private final DoubleConsumer pickStart;
    /**
     * Runs right before each player.start() in toggle().
     */
    private final Runnable beforePlay;
    private final Button load;
    private final SurfaceView surface;
    private final SeekBar progress;
    private final TextView clock;
    private final Button play;
    private final Button choose;
    /**
     * One shared Runnable instance, so removeCallbacks can cancel the pending 250 ms progress poll
     * posted on the SeekBar.
     */
    private final Runnable tick = this::updateProgress;
    /**
     * Owned here; failed() or close() closes it, and its descriptor feeds the player.
     */
    private RandomAccessFile file;
    private MediaPlayer player;
    /**
     * Cancels the pending materialVideoFile request; it is non-null only while a load is in
     * flight.
     */
    private Runnable cancelLoad;
    /**
     * Set once by close(); late load and prepare callbacks check it and discard their results.
     */
    private boolean closed;
    /**
     * True only between onPrepared and releasePlayer(); seek, toggle, pause and updateProgress
     * leave the player alone unless it is set.
     */
    private boolean ready;
    /**
     * While the thumb is held, the poll does not move the bar and per-move changes do not seek;
     * the single seek happens on release.
     */
    private boolean dragging;

    VideoSamplePreview(FamilyActivity activity, FamilyApi api, LinearLayout body, String path,
                       DoubleConsumer pickStart, Runnable beforePlay) {
        this.api = api;
        this.path = path;
        ui = activity.ui;
        this.pickStart = pickStart;
        this.beforePlay = beforePlay;
        load = ui.button("加载视频预览", false);
        body.addView(load);
        load.setOnClickListener(ignored -> load());

        surface = new SurfaceView(activity);
        surface.setVisibility(View.GONE);
        // The callback lets prepare() retry from surfaceCreated and drops the player in
        // surfaceDestroyed.
        surface.getHolder().addCallback(this);
        body.addView(surface, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ui.dp(170)));

        progress = new SeekBar(activity);
        progress.setContentDescription("视频播放进度");
        progress.setVisibility(View.GONE);
        body.addView(progress);
        progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onStartTrackingTouch(SeekBar seekBar) { dragging = true; }
            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeks once to the final thumb position, then clears the flag that blocked seeks
                // from onProgressChanged during the drag.
                seek(seekBar.getProgress());
                dragging = false;
            }
            @Override public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                // User changes made without a drag, such as key or accessibility adjustments, seek
                // at once; poll updates have fromUser false and never seek.
                if (fromUser && !dragging) seek(value);
                // The clock follows every change, including the 250 ms poll.
                if (ready) showProgress(value);
            }
        });

        clock = ui.text("拖动进度条，找到本人开始说话的位置。", 13, PilotUi.MUTED, false);
        body.addView(clock);

        LinearLayout controls = ui.row();
        play = ui.button("播放", false);
        choose = ui.button("从这里取声", false);
        controls.addView(play, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        ui.gap(controls, 8);
        controls.addView(choose, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        body.addView(controls);
        controls.setVisibility(View.GONE);
        play.setOnClickListener(ignored -> toggle());
        choose.setOnClickListener(ignored -> {
            // Progress is in milliseconds because setMax uses the player duration, so 83500
            // becomes 83.5 seconds.
            int pickedMillis = progress.getProgress();
            // Only starts within the first hour can be picked.
            if (ready && pickedMillis <= 3_600_000) {
                pause();
                pickStart.accept(pickedMillis / 1000.0);
            }
        });
    }

    private void load() {
        load.setEnabled(false);
        clock.setText("正在读取视频…");
        // After close(), reports are dropped so a closed preview's text never changes.
        cancelLoad = api.materialVideoFile(path, percent -> {
            if (!closed) clock.setText("正在读取视频 · " + percent + "%");
        }, (opened, error) -> {
            // The request has finished, so close() must no longer cancel it.
            cancelLoad = null;
            if (closed) {
                // A file arriving after close() is closed here because nothing else will own it.
                closeFile(opened);
                return;
            }
            if (opened == null || error != null) {
                closeFile(opened);
                failed("视频预览暂不可用。可直接填写起点并试听原片段。");
                return;
            }
            file = opened;
            // If the surface is not valid yet, prepare() returns early and runs again from
            // surfaceCreated.
            surface.setVisibility(View.VISIBLE);
            prepare();
        });
    }

    private void prepare() {
        SurfaceHolder holder = surface.getHolder();
        // Can be called repeatedly; it continues only with an open file, no existing player and a
        // valid surface.
        if (closed || file == null || player != null || !holder.getSurface().isValid()) return;
        try {
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .build());
            player.setDisplay(holder);
            player.setDataSource(file.getFD());
            player.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
            // Each listener compares against the current player, so callbacks from a released
            // player are ignored.
            player.setOnPreparedListener(prepared -> {
                if (closed || prepared != player) return;
                ready = true;
                // A negative duration is clamped to 0 so the SeekBar max stays valid.
                progress.setMax(Math.max(prepared.getDuration(), 0));
                progress.setProgress(0);
                progress.setVisibility(View.VISIBLE);
                ((View) play.getParent()).setVisibility(View.VISIBLE);
                load.setVisibility(View.GONE);
                showProgress(0);
            });
            player.setOnCompletionListener(completed -> {
                if (completed != player) return;
                play.setText("播放");
                // Once isPlaying is false, the poll stops rescheduling itself, so this end
                // position stays put.
                progress.setProgress(completed.getDuration());
            });
            player.setOnErrorListener((errored, what, extra) -> {
                if (errored == player) failed("当前设备无法播放这段视频。仍可按秒填写并试听原片段。");
                // Returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            });
            // Returns at once; ready is set only in the prepared listener.
            player.prepareAsync();
        } catch (IOException | RuntimeException error) {
            failed("当前设备无法打开这段视频。仍可按秒填写并试听原片段。");
        }
    }

    private void failed(String message) {
        // The player is released before the file whose descriptor it reads is closed.
        releasePlayer();
        closeFile(file);
        file = null;
        surface.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        ((View) play.getParent()).setVisibility(View.GONE);
        // The user can retry the whole load from the start.
        load.setVisibility(View.VISIBLE);
        load.setEnabled(true);
        clock.setText(message);
    }

    private void seek(int millis) {
        if (!ready) return;
        // SEEK_CLOSEST lands on the exact position rather than a nearby sync frame, so the shown
        // frame matches the time that will be picked.
        try { player.seekTo(millis, MediaPlayer.SEEK_CLOSEST); }
        catch (IllegalStateException error) { failed("无法跳转到当前位置，可按秒填写开始时间。"); }
    }

    private void toggle() {
        if (!ready) return;
        try {
            if (player.isPlaying()) {
                pause();
                return;
            }
            beforePlay.run();
            player.start();
            play.setText("暂停");
            // Starts the 250 ms polling loop.
            updateProgress();
        } catch (IllegalStateException error) {
            failed("视频暂时无法播放。");
        }
    }

    void pause() {
        progress.removeCallbacks(tick);
        if (!ready) return;
        // Pause errors are ignored because the UI is reset to the paused state either way.
        try { if (player.isPlaying()) player.pause(); } catch (IllegalStateException ignored) {}
        play.setText("播放");
    }

    private void updateProgress() {
        // Clearing first keeps at most one tick pending.
        progress.removeCallbacks(tick);
        if (!ready) return;
        try {
            if (!dragging) progress.setProgress(player.getCurrentPosition());
            if (player.isPlaying()) progress.postDelayed(tick, 250);
        } catch (IllegalStateException error) {
            failed("视频播放已中断。");
        }
    }

    private void showProgress(int millis) {
        clock.setText(time(millis) + " / " + time(progress.getMax()));
        // Matches the one-hour limit the choose handler enforces.
        choose.setEnabled(millis <= 3_600_000);
    }

    private static String time(int milliseconds) {
        // Truncates to whole seconds and has no hour field, so 3725000 ms prints as "62:05".
        int seconds = Math.max(0, milliseconds / 1000);
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }

    private void releasePlayer() {
        progress.removeCallbacks(tick);
        // Clearing ready makes later UI callbacks skip the released player, which no longer plays.
        ready = false;
        dragging = false;
        play.setText("播放");
        if (player != null) {
            player.release();
            player = null;
        }
    }

    void close() {
        closed = true;
        // Cancelling first stops a late file from being stored; the load callback would also close
        // it because closed is set.
        if (cancelLoad != null) cancelLoad.run();
        cancelLoad = null;
        releasePlayer();
        // After this, a new surface cannot rebuild a player.
        surface.getHolder().removeCallback(this);
        closeFile(file);
        file = null;
    }

    private static void closeFile(RandomAccessFile stream) {
        if (stream != null) try { stream.close(); } catch (IOException ignored) {}
    }

    @Override public void surfaceCreated(SurfaceHolder holder) { prepare(); }
    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
    /**
     * The file stays open, so a new surface runs prepare() again with it; until then ready is
     * false and controls ignore taps.
     */
    @Override public void surfaceDestroyed(SurfaceHolder holder) { releasePlayer(); }
}
