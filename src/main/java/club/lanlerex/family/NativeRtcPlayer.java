/*
 * Runs a receive-only call on the AliRtc engine. prepare sets the engine up as a live viewer that
 * publishes nothing and installs its callbacks, join enters a channel, and in video mode the
 * peer's track is drawn in a SurfaceView added to the stage. SDK callbacks are re-posted to the
 * main looper through deliver, which drops them once close has run and turns exceptions into a
 * failure report. Optional volume and PCM frame observers feed a CallFirstAudio instance for
 * reply-timing measurements and a RemoteAudioRecording. close tears everything down and schedules
 * engine destruction; the static releasing flag makes a later prepare throw until that destruction
 * has finished.
 */
package club.lanlerex.family;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alivc.rtc.AliRtcEngine;
import com.alivc.rtc.AliRtcEngineEventListener;
import com.alivc.rtc.AliRtcEngineNotify;

import java.util.List;

final class NativeRtcPlayer {
    /**
     * Shared by all instances, so a destruction scheduled by close still runs after close clears
     * this instance's own main handler.
     */
    private static final Handler CLEANUP = new Handler(Looper.getMainLooper());
    private static final String STATS_TAG = "NativeRtcStats";
    /**
     * Set by close when an engine existed. Cleared only when destroy reports back or throws. While
     * it is set, prepare throws.
     */
    private static boolean releasing;
    /**
     * Carries every delivered event for this instance; close removes whatever is still queued
     * here.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final boolean audioOnly;
    private final FrameLayout stage;
    private final Listener listener;
    private final CallFirstAudio replyTiming;
    private AliRtcEngine engine;
    private AliRtcEngine.AliRtcVideoTrack track;
    /**
     * User id of the peer being watched or heard. It is written on the main thread by bind or by
     * the audio subscription callback, and read inside the audio observers without posting.
     */
    private volatile String remote;
    /**
     * Set by the first join and never cleared. It makes later joins no-ops and tells close whether
     * leaveChannel and the 500 ms wait are needed.
     */
    private boolean joining;
    private boolean closed;
    /**
     * Uptime when the engine was obtained; close never destroys the engine earlier than 4000 ms
     * after this.
     */
    private long initializedAt;
    /**
     * Read by the frame observer on each remote frame; while it is null, nothing is appended.
     */
    private volatile RemoteAudioRecording remoteRecording;
    /**
     * True only after enableAudioFrameObserver returned 0, so teardown runs only for an observer
     * that was actually enabled.
     */
    private boolean observingRemoteFrames;
    private volatile boolean measureReplyAudio;

    NativeRtcPlayer(FrameLayout stage, boolean audioOnly, CallFirstAudio replyTiming,
            Listener listener) {
        this.stage = stage;
        this.audioOnly = audioOnly;
        this.listener = listener;
        this.replyTiming = replyTiming;
    }

    /**
     * Must run once before join, because join uses the engine field without a null check. Any
     * failed precondition or nonzero setup result throws IllegalStateException.
     */
    void prepare() {
        if (releasing) {
            throw new IllegalStateException("RTC release pending");
        }
        Context context = stage.getContext().getApplicationContext();
        // Throws before the engine is obtained, so engine stays null on this path.
        if (context.checkSelfPermission(android.Manifest.permission.ACCESS_WIFI_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            throw new IllegalStateException("RTC Wi-Fi metrics permission missing");
        }
        AliRtcEngine.setLogLevel(AliRtcEngine.AliRtcLogLevel.AliRtcLogLevelNone);
        AliRtcEngine.enableUploadLog(false);
        engine = AliRtcEngine.getInstance(context);
        if (engine == null) {
            throw new IllegalStateException("RTC initialization");
        }
        initializedAt = SystemClock.uptimeMillis();
        // Computed once and captured by the stats callbacks. True for debuggable builds, or when
        // the NativeRtcStats tag is set loggable at DEBUG level.
        boolean sdkStats = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
                || Log.isLoggable(STATS_TAG, Log.DEBUG);
        engine.setRtcEngineEventListener(new AliRtcEngineEventListener() {
            @Override public void onJoinChannelResult(int result, String channel,
                    String userId, int elapsed) {
                // A result of 0 means the join succeeded. Capture is stopped again so nothing is
                // recorded locally. If reading the route throws, playback is reported as not using
                // a headset before joined fires.
                deliver(() -> {
                    if (result == 0) {
                        engine.stopAudioCapture();
                        try {
                            reportRoute(engine.getCurrentAudioRouteDevice());
                        } catch (RuntimeException ignored) {
                            listener.headsetPlayback(false);
                        }
                        listener.joined();
                    } else {
                        listener.failed("未能加入视频通话（" + result + "）");
                    }
                });
            }

            @Override public void onVideoSubscribeStateChanged(String userId,
                    AliRtcEngine.AliRtcSubscribeState oldState,
                    AliRtcEngine.AliRtcSubscribeState newState, int elapsed, String channel) {
                // Video and screen-share subscriptions both count as subscribed; neither updates
                // remote, which bind handles in video mode.
                if (newState == AliRtcEngine.AliRtcSubscribeState.AliRtcStatsSubscribed) {
                    deliver(listener::subscribed);
                }
            }

            @Override public void onScreenShareSubscribeStateChanged(String userId,
                    AliRtcEngine.AliRtcSubscribeState oldState,
                    AliRtcEngine.AliRtcSubscribeState newState, int elapsed, String channel) {
                if (newState == AliRtcEngine.AliRtcSubscribeState.AliRtcStatsSubscribed) {
                    deliver(listener::subscribed);
                }
            }

            @Override public void onAudioSubscribeStateChanged(String userId,
                    AliRtcEngine.AliRtcSubscribeState oldState,
                    AliRtcEngine.AliRtcSubscribeState newState, int elapsed, String channel) {
                // In audio-only mode bind never runs, so this is the only place remote is set.
                // Both audio observers depend on it to pick the peer.
                if (audioOnly
                        && newState == AliRtcEngine.AliRtcSubscribeState.AliRtcStatsSubscribed) {
                    deliver(() -> {
                        remote = userId;
                        listener.subscribed();
                    });
                }
            }

            @Override public void onAudioSubscribeStateChanged(String userId,
                    AliRtcEngine.AliRtcAudioTrack audioTrack,
                    AliRtcEngine.AliRtcSubscribeState oldState,
                    AliRtcEngine.AliRtcSubscribeState newState, int elapsed, String channel) {
                // The track-aware overload forwards to the plain one, so either callback form has
                // the same effect.
                onAudioSubscribeStateChanged(userId, oldState, newState, elapsed, channel);
            }

            @Override public void onConnectionLost() {
                deliver(listener::connectionInterrupted);
            }

            @Override public void onTryToReconnect() {
                deliver(listener::connectionInterrupted);
            }

            @Override public void onConnectionRecovery() {
                deliver(listener::connectionRecovered);
            }

            @Override public void onConnectionStatusChange(
                    AliRtcEngine.AliRtcConnectionStatus status,
                    AliRtcEngine.AliRtcConnectionStatusChangeReason reason) {
                // Reconnecting maps to interrupted, connected maps to recovered, and failed ends
                // the call. All other statuses are ignored.
                if (status == AliRtcEngine.AliRtcConnectionStatus.AliRtcConnectionStatusReconnecting) {
                    deliver(listener::connectionInterrupted);
                } else if (status
                        == AliRtcEngine.AliRtcConnectionStatus.AliRtcConnectionStatusConnected) {
                    deliver(listener::connectionRecovered);
                } else if (status == AliRtcEngine.AliRtcConnectionStatus.AliRtcConnectionStatusFailed) {
                    deliver(() -> listener.failed("信号刚才断开了，没关系，点一下重新拨打就能再连上。"));
                }
            }

            @Override public void onOccurError(int errorCode, String message) {
                deliver(() -> listener.failed("视频连接遇到问题（" + errorCode + "）"));
            }
        });
        engine.setRtcEngineNotify(new AliRtcEngineNotify() {
            @Override public void onAudioRouteChanged(AliRtcEngine.AliRtcAudioRouteType route) {
                deliver(() -> reportRoute(route));
            }

            @Override public void onAliRtcStats(AliRtcEngine.AliRtcStats stats) {
                if (sdkStats && stats != null) {
                    deliver(() -> Log.i(STATS_TAG,
                            "rxVideoKbps=" + stats.videoRcvdKbitrate
                            + " rxLostPackets=" + stats.rcvdLossPkts
                            + " rxExpectedPackets=" + stats.rcvdExpectedPkts
                            + " lastMileMs=" + stats.lastmileDelay));
                }
            }

            @Override public void onRtcRemoteVideoStats(AliRtcEngine.AliRtcRemoteVideoStats stats) {
                if (sdkStats && stats != null) {
                    deliver(() -> {
                        // Fields are compared inside the posted task, so they are read on the main
                        // thread. Only stats for the currently bound user and track are logged.
                        if (remote != null && remote.equals(stats.userId)
                                && track == stats.track) {
                            Log.i(STATS_TAG,
                                    "decodeFps=" + stats.decodeFps
                                    + " renderFps=" + stats.renderFps
                                    + " freezes=" + stats.frozenTimes
                                    + " totalFrozenMs=" + stats.videoTotalFrozenTime);
                        }
                    });
                }
            }

            @Override public void onRemoteTrackAvailableNotify(String userId,
                    AliRtcEngine.AliRtcAudioTrack audioTrack,
                    AliRtcEngine.AliRtcVideoTrack videoTrack) {
                // In video mode each track notification goes to bind, which either switches to
                // this user and track or ignores the notification.
                if (!audioOnly) {
                    deliver(() -> bind(userId, videoTrack));
                }
            }

            @Override public void onFirstRemoteVideoFrameDrawn(String userId,
                    AliRtcEngine.AliRtcVideoTrack videoTrack, int width, int height, int elapsed) {
                deliver(() -> {
                    // Frames with a zero dimension, or frames from a user or track other than the
                    // one bound, do not count as drawn.
                    if (width > 0 && height > 0 && userId.equals(remote)
                            && videoTrack == track) {
                        listener.drawn();
                    }
                });
            }

            @Override public void onBye(int code) {
                deliver(() -> listener.failed("对方已结束通话"));
            }
        });
        // Each setup call goes through check, so any nonzero result aborts prepare. The settings
        // make the engine a live viewer that publishes no audio or video and has camera capture
        // off. It subscribes to all remote audio, and to remote video only when not audio-only.
        check(engine.setChannelProfile(
                AliRtcEngine.AliRTCSdkChannelProfile.AliRTCSdkInteractiveLive));
        check(engine.setClientRole(AliRtcEngine.AliRTCSdkClientRole.AliRTCSdkLive));
        check(engine.publishLocalAudioStream(false));
        check(engine.publishLocalVideoStream(false));
        engine.stopAudioCapture();
        check(engine.enableVideoCapture(false));
        check(engine.setDefaultSubscribeAllRemoteAudioStreams(true));
        check(engine.setDefaultSubscribeAllRemoteVideoStreams(!audioOnly));
        engine.setDefaultAudioRoutetoSpeakerphone(true);
        // Volume observation is optional. If registering it throws, prepare still succeeds, but
        // remoteAudioActive and volume-based reply timing never fire.
        try {
            observePlayback();
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Registers the volume observer and requests reports every 250 ms. Each report is scanned for
     * the current peer.
     */
    private void observePlayback() {
        engine.registerAudioVolumeObserver(new AliRtcEngine.AliRtcAudioVolumeObserver() {
            @Override public void onAudioVolume(List<AliRtcEngine.AliRtcAudioVolume> volumes,
                    int totalVolume) {
                String targetUserId = remote;
                // Reports arriving before a peer is known are ignored.
                if (targetUserId == null || volumes == null) {
                    return;
                }
                boolean activePlayback = false;
                int observedPeer = 0;
                boolean observedPeerActive = false;
                for (AliRtcEngine.AliRtcAudioVolume volume : volumes) {
                    if (volume == null) {
                        continue;
                    }
                    // A volume of 4 or more counts as active. For example, with entries {peer, 2}
                    // and {"1", 5}, observedPeer becomes 1 and observedPeerActive stays false, but
                    // activePlayback is true because of the "1" entry.
                    boolean active = volume.mVolume >= 4;
                    if (targetUserId.equals(volume.mUserId)) {
                        observedPeer = 1;
                        observedPeerActive |= active;
                    }
                    if (active && (targetUserId.equals(volume.mUserId)
                            || "1".equals(volume.mUserId))) {
                        activePlayback = true;
                    }
                }
                if (activePlayback) {
                    deliver(listener::remoteAudioActive);
                }
                // A report that omits the peer is skipped unless the list is empty. An empty list
                // is passed to replyTiming.level as an inactive sample.
                if (measureReplyAudio
                        && (observedPeer == 1 || volumes.isEmpty())) {
                    deliverMeasurement(replyTiming.level(SystemClock.elapsedRealtime(),
                            observedPeerActive));
                }
            }
        });
        engine.enableAudioVolumeIndication(250, 1, 0);
    }

    /**
     * Applies only in video mode, only while open, and only once. measureReplyAudio stays true
     * even if frame observation fails, so the volume path still feeds measurements.
     */
    void enableReplyTiming() {
        if (audioOnly || measureReplyAudio || closed || engine == null) {
            return;
        }
        measureReplyAudio = true;
        observeRemoteFrames();
    }

    /**
     * A null argument clears the recording and stops frame observation unless reply timing still
     * needs it, then returns true. A non-null argument changes nothing and returns false.
     */
    boolean setRemoteRecording(RemoteAudioRecording recording) {
        if (recording == null) {
            remoteRecording = null;
            if (!measureReplyAudio) {
                stopObservingRemoteFrames();
            }
            return true;
        }
        return false;
    }

    /**
     * Idempotent. It returns true if frames are already observed, otherwise tries to enable
     * observation of remote-user audio only. LinkageError is caught alongside runtime errors so an
     * SDK lacking these methods cannot crash the caller.
     */
    private boolean observeRemoteFrames() {
        if (observingRemoteFrames) {
            return true;
        }
        try {
            engine.registerAudioFrameObserver(new AliRtcEngine.AliRtcAudioFrameObserver() {
                // The captured, processed, published, playback and mixed callbacks do nothing and
                // return true. Only onRemoteUserAudioFrame does any work.
                @Override public boolean onCapturedAudioFrame(AliRtcEngine.AliRtcAudioFrame frame) {
                    return true;
                }

                @Override public boolean onProcessCapturedAudioFrame(
                        AliRtcEngine.AliRtcAudioFrame frame) {
                    return true;
                }

                @Override public boolean onPublishAudioFrame(AliRtcEngine.AliRtcAudioFrame frame) {
                    return true;
                }

                @Override public boolean onPlaybackAudioFrame(AliRtcEngine.AliRtcAudioFrame frame) {
                    return true;
                }
                @Override public boolean onRemoteUserAudioFrame(String userId,
                        AliRtcEngine.AliRtcAudioFrame frame) {
                    String targetUserId = remote;
                    // Frames from users other than the current peer are ignored by both the
                    // recording and the measurement.
                    if (frame != null && targetUserId != null && targetUserId.equals(userId)) {
                        RemoteAudioRecording recording = remoteRecording;
                        // Frames the SDK generated as mute filler are kept out of the recording,
                        // though the measurement still sees them through the mute flag.
                        if (recording != null && !frame.generatedMuteFrame) {
                            // sampleRate is preferred; samplesPerSec is used only when sampleRate
                            // is not positive.
                            int sampleRate = frame.sampleRate > 0 ? frame.sampleRate
                                    : frame.samplesPerSec;
                            recording.append(frame.data, frame.numSamples, frame.bytesPerSample,
                                    frame.numChannels, sampleRate, System.nanoTime());
                        }
                        if (measureReplyAudio) {
                            // Uses elapsedRealtime, the same clock as the volume path, so both
                            // kinds of sample fed to replyTiming share one time base.
                            long receivedAt = SystemClock.elapsedRealtime();
                            int signal = CallFirstAudio.pcmSignal(frame.data, frame.numSamples,
                                    frame.bytesPerSample, frame.numChannels,
                                    frame.generatedMuteFrame);
                            deliverMeasurement(replyTiming.frame(receivedAt, signal));
                        }
                    }
                    return true;
                }

                @Override public boolean onMixedAllAudioFrame(AliRtcEngine.AliRtcAudioFrame frame) {
                    return true;
                }
            });
            observingRemoteFrames = engine.enableAudioFrameObserver(true,
                    AliRtcEngine.AliRtcAudioSource.AliRtcAudioSourceRemoteUser,
                    new AliRtcEngine.AliRtcAudioFrameObserverConfig()) == 0;
        } catch (RuntimeException | LinkageError ignored) {
        }
        // On failure the observer is unregistered again, so no half-enabled observer keeps
        // receiving frames.
        if (!observingRemoteFrames) {
            try {
                engine.registerAudioFrameObserver(null);
            } catch (RuntimeException | LinkageError ignored) {
            }
        }
        return observingRemoteFrames;
    }


    private void stopObservingRemoteFrames() {
        if (!observingRemoteFrames || engine == null) {
            return;
        }
        // The flag is cleared before the SDK calls, so a repeated stop is a no-op even if those
        // calls throw.
        observingRemoteFrames = false;
        try {
            engine.enableAudioFrameObserver(false,
                    AliRtcEngine.AliRtcAudioSource.AliRtcAudioSourceRemoteUser,
                    new AliRtcEngine.AliRtcAudioFrameObserverConfig());
        } catch (RuntimeException | LinkageError ignored) {
        }
        try {
            engine.registerAudioFrameObserver(null);
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    /**
     * replyTiming returns null when there is nothing to report; such results are dropped here
     * instead of reaching the listener.
     */
    private void deliverMeasurement(CallFirstAudio.Measurement measurement) {
        if (measurement != null) {
            deliver(() -> listener.remoteReplyAudio(measurement));
        }
    }

    /**
     * Headset routes with or without a microphone count as headset playback; every other route
     * reports false.
     */
    private void reportRoute(AliRtcEngine.AliRtcAudioRouteType route) {
        listener.headsetPlayback(
                route == AliRtcEngine.AliRtcAudioRouteType.AliRtcAudioRouteType_Headset
                        || route == AliRtcEngine.AliRtcAudioRouteType.AliRtcAudioRouteType_HeadsetNoMic);
    }

    /**
     * Only the first call on an open player does anything. Failures here reach listener.failed
     * directly on the caller's thread, not through deliver. joinChannel takes the channel id
     * before the user id.
     */
    void join(String token, String requestedUserId, String requestedChannelId) {
        if (closed || joining) {
            return;
        }
        joining = true;
        try {
            int result = engine.joinChannel(token, requestedChannelId, requestedUserId, null);
            if (result != 0) {
                listener.failed("未能加入视频通话（" + result + "）");
            }
        } catch (RuntimeException | LinkageError error) {
            listener.failed("设备无法加入视频通话");
        }
    }

    /**
     * Runs on the main thread through deliver. Null or empty users and null tracks are ignored.
     */
    private void bind(String userId, AliRtcEngine.AliRtcVideoTrack videoTrack) {
        if (userId == null || userId.isEmpty() || videoTrack == null) {
            return;
        }
        // A no-track notice ends the call only when it concerns the current peer; for anyone else
        // it is ignored.
        if (videoTrack == AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackNo) {
            if (userId.equals(remote)) {
                listener.failed("对方已停止视频");
            }
            return;
        }
        // Both is narrowed to the camera track. If the current peer then reports Camera, the next
        // check makes it a no-op instead of rebuilding the view.
        if (videoTrack == AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackBoth) {
            videoTrack = AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera;
        }
        if (userId.equals(remote) && track == videoTrack) {
            return;
        }
        // A different peer invalidates earlier reply-timing state; a track change for the same
        // peer keeps it.
        if (!userId.equals(remote)) {
            replyTiming.resetPeer();
        }
        remote = userId;
        track = videoTrack;
        // remote and track are already updated at this point, so if view creation fails the state
        // still names the new peer.
        stage.removeAllViews();
        SurfaceView view = engine.createRenderSurfaceView(stage.getContext());
        if (view == null) {
            listener.failed("无法显示对方画面");
            return;
        }
        stage.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        AliRtcEngine.AliRtcVideoCanvas canvas = new AliRtcEngine.AliRtcVideoCanvas();
        canvas.view = view;
        canvas.renderMode = AliRtcEngine.AliRtcRenderMode.AliRtcRenderModeClip;
        if (engine.setRemoteViewConfig(canvas, userId, videoTrack) != 0) {
            listener.failed("无法显示对方画面");
        }
    }

    /**
     * Idempotent. Setting closed first makes already-queued deliveries return early, and clearing
     * the main queue drops the rest. The engine field is nulled before teardown so other methods
     * see no engine.
     */
    void close() {
        if (closed) {
            return;
        }
        closed = true;
        remoteRecording = null;
        measureReplyAudio = false;
        stopObservingRemoteFrames();
        main.removeCallbacksAndMessages(null);
        AliRtcEngine currentEngine = engine;
        engine = null;
        stage.removeAllViews();
        // If prepare never obtained an engine, releasing is not set and nothing is destroyed.
        if (currentEngine == null) {
            return;
        }
        releasing = true;
        try {
            currentEngine.unRegisterAudioVolumeObserver();
        } catch (RuntimeException | LinkageError ignored) {
        }
        // leaveChannel is called only if join was attempted; the finally block schedules
        // destruction even if leaving throws.
        boolean wasJoining = joining;
        try {
            if (wasJoining) {
                currentEngine.leaveChannel();
            }
        } finally {
            // Destroy no earlier than 500 ms after leaving and 4 s after initialization.
            long delay = wasJoining ? 500 : 0;
            // For example, closing 1000 ms after initialization without joining gives max(now,
            // init + 4000), a 3000 ms wait. Closing 10 s after initialization after a join gives
            // now + 500.
            long destroyAt = Math.max(SystemClock.uptimeMillis() + delay, initializedAt + 4000);
            CLEANUP.postAtTime(() -> {
                try {
                    // releasing is cleared only when destroy's completion callback posts back to
                    // the main thread, or when destroy throws.
                    currentEngine.destroy(() -> CLEANUP.post(() -> releasing = false));
                } catch (RuntimeException | LinkageError ignored) {
                    releasing = false;
                }
            }, destroyAt);
        }
    }

    /**
     * Callers can check this before creating a new player, since prepare throws while it is true.
     */
    static boolean isReleasing() {
        return releasing;
    }

    /**
     * closed is checked when the task runs, not when it is posted, so nothing reaches the listener
     * after close. An exception from the event or the listener becomes a single failure report.
     */
    private void deliver(Runnable event) {
        main.post(() -> {
            if (closed) {
                return;
            }
            try {
                event.run();
            } catch (RuntimeException | LinkageError error) {
                listener.failed("设备无法播放本次视频通话");
            }
        });
    }

    /**
     * Converts a nonzero SDK status into an IllegalStateException carrying the code, which aborts
     * prepare.
     */
    private static void check(int result) {
        if (result != 0) {
            throw new IllegalStateException("RTC initialization " + result);
        }
    }

    /**
     * Methods reached through deliver run on the main thread and never after close. Failures from
     * join are the exception, since they are reported on the caller's thread. The three default
     * methods may be left unimplemented.
     */
    interface Listener {
        void joined();

        void subscribed();

        void drawn();

        void failed(String message);

        void connectionInterrupted();

        void connectionRecovered();

        default void remoteAudioActive() {
        }

        default void headsetPlayback(boolean active) {
        }

        default void remoteReplyAudio(CallFirstAudio.Measurement measurement) {
        }
    }
}
