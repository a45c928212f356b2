/*
 * Runs one call to the studio service, keeping all shared state on the Android main looper.
 * start() opens a video control socket that carries setup, billing, the greeting and hangup, and
 * on the direct-audio path it also carries binary PCM replies played through DirectCallAudio. Each
 * user utterance is a Speech wrapping a CallMicrophone. Once the greeting is done and the call is
 * connected, openPendingTurn opens a separate voice socket for that utterance, queues its audio
 * until the server sends ready, then sends the audio, an optional camera JPEG and a finish
 * message. Voice events drive reply state, history, timing reports and thinking handoff. endTurn
 * tears down one turn, and end tears down the whole session once.
 */
package club.lanlerex.family;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketCloseCode;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.neovisionaries.ws.client.WebSocketState;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Public entry points move onto the main looper through onMain, and every socket or microphone
 * callback posts there before touching state, so session fields need no locking. The volatile
 * fields are the ones also read from microphone callbacks.
 */
final class NativeCallSession {
    /**
     * onQuotaEnded falls back to onEnded by default, so an implementation that ignores quota tiers
     * still sees the call end.
     */
    interface Listener {
        void onRtc(String token, String userId, String appId, String channelId);
        default void onRequestCameraFrame(CameraFrameRequest request) {}
        void onBilling(int seconds, long remainingSeconds);
        void onMicState(boolean microphoneAllowed, boolean muted);
        default void onAudioTimingAvailable() {}
        default void onImageFrameStatus(String status) {}
        void onStatus(String status);
        default void onQuotaEnded(String message, String tier) { onEnded(message); }
        void onEnded(String message);
    }

    /**
     * Bytes passed to complete that fail isBoundedJpeg are stored as null. A completion that
     * arrives after the turn has moved on, or after its finish was sent, is dropped.
     */
    interface CameraFrameRequest {
        void complete(byte[] jpeg);
    }

    /**
     * After remote audio stops, the microphone is still told the remote side is speaking for this
     * long, so echo of the last played audio is not taken as a new utterance.
     */
    private static final int ECHO_TAIL_MS = 650;
    /**
     * Cap on the audio accepted for one utterance, equal to 300 full 3200-byte packets. Packets
     * past the cap are dropped without ending the turn.
     */
    private static final int MAX_UTTERANCE_BYTES = 960_000;
    /**
     * Camera frames larger than 98,304 bytes (96 KiB) are rejected by isBoundedJpeg.
     */
    private static final int MAX_CAMERA_FRAME_BYTES = 98_304;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Listener listener;
    private final DirectCallAudio directAudio;
    private final CallFirstAudio replyTiming;
    private final String projectId;
    private final String mode;
    private final String loginScope;
    private final String csrf;
    private final long revision;
    private final boolean audioOnly;
    private final boolean billingConfirmed;
    /**
     * Alternating user and assistant entries, sent with every voice start so the server keeps
     * context across turns. The list is trimmed in pairs to at most 24 entries and emptied by end.
     */
    private final JSONArray history = new JSONArray();
    /**
     * Each Speech copies this value when it is built, so a new value from the ready event applies
     * only to utterances started afterwards.
     */
    private int speechEndSilenceMs = CallSpeechDetector.DEFAULT_END_SILENCE_MS;

    /**
     * video is the control socket for the whole call and voice is the socket of the current turn.
     * closingVoice is a turn socket that is still disconnecting, and no new turn opens until its
     * disconnect event clears it.
     */
    private WebSocket video;
    private WebSocket voice;
    private WebSocket closingVoice;
    private boolean greetingSent;
    private boolean greetingDone;
    /**
     * connected() needs playing, joined and ready together. subscribed only affects when the
     * greeting is sent.
     */
    private boolean subscribed;
    private boolean playing;
    private boolean joined;
    private boolean ready;
    private boolean headsetPlayback;
    /**
     * Session id from the rtc or audio-ready event. Both handlers refuse a second one, and voice
     * start messages send it to link each turn to this call.
     */
    private String videoSession;
    /**
     * Question text waiting for its answer, so that the two can be added to history as one pair.
     */
    private String question;
    private boolean microphoneAllowed;
    private boolean cameraFrameEnabled;
    private boolean audioTimingAvailable;
    private boolean thinkingHandoffEnabled;
    private volatile boolean muted;
    private boolean replying;
    private boolean closed;
    /**
     * uptimeMillis deadline of the echo tail, compared in updateEchoGuard.
     */
    private long remoteAudioUntil;
    /**
     * active is the Speech whose voice turn is open, and input is the Speech currently listening.
     * They are the same object while the user is still speaking into an open turn. After the
     * finish, input is replaced by a fresh Speech while active waits for the reply.
     */
    private Speech active;
    private volatile Speech input;
    /**
     * Id of the direct-audio reply now playing. It is set by audio-reply and cleared by audio-stop
     * or once audio-ended is reported, and only one reply may be outstanding.
     */
    private String audioReplyId;
    private volatile RemoteAudioRecording phoneRecording;

    /**
     * Stored as fields so that removeCallbacks can cancel exactly these posts. Each watchdog is
     * re-armed by removing it and then posting it again.
     */
    private final Runnable pictureTimeout = this::playbackTimeout;
    private final Runnable voiceTimeout = () -> endTurn("语音连接超时，可以再说一遍");
    private final Runnable echoExpired = this::updateEchoGuard;
    private final Runnable greet = this::sendGreeting;
    /**
     * Polls the login cookie every 2 s. When the cookie disappears, checkedCookie ends the call,
     * and the closed check stops the loop. end also removes any pending post.
     */
    private final Runnable checkLogin = new Runnable() {
        @Override public void run() {
            if (closed || checkedCookie() == null) return;
            main.postDelayed(this, 2000);
        }
    };

    /**
     * Only stores configuration; nothing connects until start(). A null directAudio selects the
     * RTC path. replyTiming is used without null checks, for example in every endTurn.
     */
    NativeCallSession(
            String projectId,
            String mode,
            String loginScope,
            String csrf,
            long revision,
            boolean microphoneAllowed,
            boolean audioOnly,
            boolean billingConfirmed,
            DirectCallAudio directAudio,
            CallFirstAudio replyTiming,
            Listener listener
    ) {
        this.projectId = projectId;
        this.mode = mode;
        this.loginScope = loginScope;
        this.csrf = csrf;
        this.revision = revision;
        this.microphoneAllowed = microphoneAllowed;
        this.audioOnly = audioOnly;
        this.billingConfirmed = billingConfirmed;
        this.directAudio = directAudio;
        this.replyTiming = replyTiming;
        this.listener = listener;
    }

    /**
     * Runs inline when already on the main looper, so main-thread callers see the change at once.
     * Calls from other threads are posted instead.
     */
    private void onMain(Runnable action) {
        if (Looper.myLooper() == main.getLooper()) action.run();
        else main.post(action);
    }

    /**
     * Besides returning the cookie, a null result ends the call, so every caller must stop when it
     * gets null.
     */
    private String checkedCookie() {
        String cookie = FamilyApi.callCookie(loginScope);
        if (cookie == null) end("登录状态已变更，请重新进入通话");
        return cookie;
    }

    /**
     * Only the first call has an effect, because video stays set until end clears it. The 115 s
     * watchdog ends the call unless it is re-armed or cancelled once the picture or audio arrives.
     */
    void start() {
        onMain(() -> {
            if (closed || video != null) return;
            if (!"family".equals(mode) && !"private".equals(mode)) {
                end("通话入口无效");
                return;
            }
            String cookie = checkedCookie();
            if (cookie == null) return;
            try {
                video = newSocket(false, cookie);
                video.connectAsynchronously();
                listener.onStatus("正在接通，请稍候…");
                updateMicState();
                main.postDelayed(checkLogin, 2000);
                watchPicture(115000);
            } catch (IOException error) {
                end("暂时没接通，检查一下网络后可以重新拨打。");
            } catch (IllegalArgumentException error) {
                end("暂时没接通，检查一下网络后可以重新拨打。");
            }
        });
    }

    private WebSocket newSocket(boolean isVoice, String cookie) throws IOException {
        boolean secure = "https://family.example".startsWith("https://");
        if (!secure && !"https://family.example".matches("http://127[.]0[.]0[.]1(:[0-9]+)?")) {
            throw new IOException("Invalid origin");
        }
        String scheme = secure ? "wss" : "ws";
        String origin = scheme + "https://family.example".substring(
                "https://family.example".indexOf(':')
        );
        String endpoint = origin + (isVoice ? "/api/studio/voice" : "/api/studio/video");
        // 10 s to connect, 35 s read timeout and hostname verification on TLS.
        WebSocketFactory factory = new WebSocketFactory()
                .setConnectionTimeout(10000)
                .setSocketTimeout(35000)
                .setVerifyHostname(true);
        WebSocket socket = factory.createSocket(endpoint)
                .addHeader("Origin", "https://family.example")
                .addHeader("Cookie", cookie);
        // The library calls these listeners on its own threads. Each one posts to main and checks
        // current(), so events from a replaced or closed socket are ignored.
        socket.addListener(new WebSocketAdapter() {
            @Override public void onConnected(WebSocket webSocket, Map<String, List<String>> headers) {
                main.post(() -> {
                    // A socket that finished connecting after it was replaced, or after the login
                    // changed, is closed with a normal close code and a 1000 ms close delay.
                    if (!current(webSocket, isVoice) || checkedCookie() == null) {
                        webSocket.disconnect(WebSocketCloseCode.NORMAL, null, 1000);
                        return;
                    }
                    try {
                        // The same start message opens both sockets. The voice variant adds the
                        // session id and the history so far, and the video variant adds
                        // audio-only, PCM transport and billing flags.
                        JSONObject start = new JSONObject()
                                .put("type", "start")
                                .put("projectId", projectId)
                                .put("scope", mode)
                                .put("revision", revision)
                                .put("csrf", csrf)
                                .put("confirmed", true);
                        // Set for every non-audio-only call on both sockets. It only asks the
                        // server for timing support; timing is turned on by the ready event.
                        if (!audioOnly) start.put("timing_client", "android");
                        if (isVoice) {
                            start.put("mode", "chat")
                                    .put("videoSession", videoSession)
                                    .put("history", history)
                                    .put("earlyCapture", true);
                        } else {
                            if (audioOnly) start.put("audioOnly", true);
                            // Requests binary PCM replies on the video socket, which
                            // onBinaryMessage forwards to playDirectReply.
                            if (directAudio != null) start.put("audioTransport", "pcm");
                            if (billingConfirmed) {
                                start.put("billingConfirmed", true).put("billingVersion", 8);
                            }
                        }
                        webSocket.sendText(start.toString());
                    } catch (JSONException error) {
                        failed(webSocket, isVoice);
                    }
                });
            }

            @Override public void onTextMessage(WebSocket webSocket, String text) {
                // Taken on the socket thread before posting, so timing values do not include the
                // delay of the main queue.
                long eventAt = SystemClock.elapsedRealtime();
                main.post(() -> {
                    if (!current(webSocket, isVoice)) return;
                    try {
                        // Bad JSON, or a required field read with getString that is missing, is
                        // handled as a socket failure: on video it ends the call, and on voice it
                        // ends only the turn.
                        JSONObject event = new JSONObject(text);
                        if (isVoice) voiceMessage(event, eventAt);
                        else videoMessage(event);
                    } catch (JSONException error) {
                        failed(webSocket, isVoice);
                    }
                });
            }

            @Override public void onBinaryMessage(WebSocket webSocket, byte[] bytes) {
                // Binary frames matter only on the video socket of a direct-audio call; anything
                // else is dropped before reaching main.
                if (isVoice || directAudio == null) return;
                main.post(() -> {
                    if (current(webSocket, false)) playDirectReply(bytes);
                });
            }

            @Override public void onDisconnected(
                    WebSocket webSocket,
                    WebSocketFrame serverCloseFrame,
                    WebSocketFrame clientCloseFrame,
                    boolean closedByServer
            ) {
                // A normal disconnect and a failed connect both go through disconnected, which
                // tells an expected turn close apart from a real failure.
                main.post(() -> disconnected(webSocket, isVoice));
            }

            @Override public void onConnectError(WebSocket webSocket, WebSocketException exception) {
                main.post(() -> disconnected(webSocket, isVoice));
            }

            @Override public void onError(WebSocket webSocket, WebSocketException exception) {
                main.post(() -> failed(webSocket, isVoice));
            }
        });
        return socket;
    }

    /**
     * Identity check against the live field. After end every socket fails it, because closed is
     * set and the fields are cleared.
     */
    private boolean current(WebSocket socket, boolean isVoice) {
        return !closed && socket == (isVoice ? voice : video);
    }

    /**
     * The expected close of an old turn socket lets a waiting utterance open its own turn. Any
     * other disconnect counts as a failure.
     */
    private void disconnected(WebSocket socket, boolean isVoice) {
        if (isVoice && socket == closingVoice) {
            closingVoice = null;
            openPendingTurn();
            return;
        }
        failed(socket, isVoice);
    }

    /**
     * Stale sockets are ignored. A voice failure ends only the turn, while a video failure ends
     * the call.
     */
    private void failed(WebSocket socket, boolean isVoice) {
        if (!current(socket, isVoice)) return;
        if (isVoice) endTurn("语音连接已中断，请重新说话");
        else end("信号刚才断开了，没关系，点一下重新拨打就能再连上。");
    }

    /**
     * Event types not listed here are ignored. A missing type throws and is treated as a failure
     * by the caller.
     */
    private void videoMessage(JSONObject event) throws JSONException {
        switch (event.getString("type")) {
            case "ready" -> {
                ready = true;
                // Timing settings apply only when the server offers audio observation. Thinking
                // handoff also needs a private-mode video call.
                if (event.optBoolean("timing_audio_observation")) {
                    thinkingHandoffEnabled = !audioOnly
                            && "private".equals(mode)
                            && event.optBoolean("thinking_handoff");
                    speechEndSilenceMs = CallSpeechDetector.endSilenceMs(
                            event.optInt("speech_end_quiet_ms")
                    );
                    enableAudioTiming();
                }
                // ready and joined can arrive in either order, and scheduleGreeting waits until
                // both are set.
                scheduleGreeting();
                refresh();
            }
            case "rtc" -> {
                // The RTC path is accepted once and only without direct audio. An absent provider
                // counts as the expected one, and any other value ends the call.
                if (directAudio != null || videoSession != null
                        || !"vidu".equals(event.optString("provider", "vidu"))) {
                    end("当前通话线路不可用");
                    return;
                }
                videoSession = event.getString("sessionId");
                // Shortens the watchdog to 25 s now that media is on its way.
                watchPicture(25000);
                listener.onRtc(
                        event.getString("token"), event.getString("userId"),
                        event.optString("appId"), event.optString("channelId")
                );
            }
            case "audio-ready" -> {
                // The direct path needs a session id that is not empty and a sample rate equal to
                // DirectCallAudio.RATE. It sets ready and joined together and greets at once, with
                // no subscribe or first-frame step; playing becomes true when the first reply
                // starts playing.
                if (directAudio == null || videoSession != null
                        || event.optInt("sampleRate") != DirectCallAudio.RATE) {
                    end("当前语音通话线路不可用");
                    return;
                }
                videoSession = event.getString("sessionId");
                if (videoSession.isEmpty()) {
                    end("当前语音通话线路不可用");
                    return;
                }
                try {
                    directAudio.prepare();
                } catch (RuntimeException error) {
                    end("这台设备暂时无法初始化语音通话");
                    return;
                }
                ready = true;
                joined = true;
                sendGreeting();
            }
            case "audio-reply" -> {
                // Only one reply may be in flight. A second id before the first is stopped or
                // reported ended ends the call.
                if (directAudio == null || !ready || audioReplyId != null
                        || event.optString("id").isEmpty()) {
                    end("没有收到有效的通话声音");
                    return;
                }
                audioReplyId = event.getString("id");
            }
            case "audio-stop" -> {
                // A stop naming any other id is ignored, so a late stop cannot cut off a newer
                // reply.
                if (directAudio != null && event.optString("id").equals(audioReplyId)) {
                    directAudio.stop();
                    audioReplyId = null;
                }
            }
            case "billing" -> {
                // Billing is reported only when remaining time can be worked out, that is, when
                // the result is not -1.
                long remaining = remainingCallSeconds(event);
                if (remaining >= 0) {
                    listener.onBilling(
                            event.getInt("seconds"),
                            remaining
                    );
                }
            }
            case "error", "greeting-error" -> {
                // Only an "error" event whose quota_kind matches this call type (voice_call for
                // audio-only, video_call otherwise) ends as a quota stop. greeting-error always
                // ends as a plain failure.
                boolean quotaReached = "error".equals(event.optString("type"))
                        && (audioOnly ? "voice_call" : "video_call")
                        .equals(event.optString("quota_kind"));
                end(FamilyApi.serviceNotice(event.optString("message"), "通话连接失败，请重试。"),
                        quotaReached,
                        event.optString("membership_tier"));
            }
            case "greeting-done" -> {
                // The greeting stops guarding the microphone here, apart from the echo tail. Since
                // openPendingTurn needs greetingDone, refresh can now open the first turn.
                greetingDone = true;
                protectPlaybackTail();
                refresh();
            }
        }
    }

    /**
     * Example: {remaining_seconds: 90} returns 90. Without that field, included 60, prepaid 30 and
     * legacy 0 return 90, and if any of the three is missing the result is -1. The long cast keeps
     * the sum from overflowing int.
     */
    static long remainingCallSeconds(JSONObject event) {
        if (event == null) return -1;
        long explicit = event.optLong("remaining_seconds", -1);
        if (explicit >= 0) return explicit;
        int included = event.optInt("included_seconds", -1);
        int prepaid = event.optInt("prepaid_seconds", -1);
        int legacy = event.optInt("legacy_seconds", -1);
        return included >= 0 && prepaid >= 0 && legacy >= 0
                ? (long) included + prepaid + legacy
                : -1;
    }

    private void playDirectReply(byte[] pcm) {
        // The id is captured now, so callbacks from a reply that was later stopped or replaced
        // fail the id check in sendPlayback and change nothing.
        String id = audioReplyId;
        if (id == null) {
            end("没有收到有效的通话声音");
            return;
        }
        directAudio.play(pcm, new DirectCallAudio.Listener() {
            @Override public void playing(boolean headsetPlayback) {
                // playing is set only after the server has been told playback began; this is what
                // satisfies connected() on the direct path.
                if (!sendPlayback("audio-playing", id)) return;
                NativeCallSession.this.playing = true;
                NativeCallSession.this.headsetPlayback = headsetPlayback;
                refresh();
            }

            @Override public void finished() {
                // The reply slot is freed only if the ended report was actually sent.
                if (sendPlayback("audio-ended", id)) audioReplyId = null;
            }

            @Override public void failed() {
                end("无法播放通话声音，请重新拨打");
            }
        });
    }

    private boolean sendPlayback(String type, String id) {
        // Returns false without sending when the session is closed, the reply is no longer
        // current, or the control socket is not open.
        if (closed || !id.equals(audioReplyId) || video == null || !video.isOpen()) return false;
        try {
            video.sendText(new JSONObject().put("type", type).put("id", id).toString());
            return true;
        } catch (JSONException error) {
            end("语音播放连接失败，请重新拨打");
            return false;
        }
    }

    /**
     * joined, subscribed and firstFrame each act once, only after an rtc session exists, and
     * report the matching viewer stage to the server.
     */
    void joined() {
        onMain(() -> {
            if (closed || videoSession == null || joined) return;
            joined = true;
            viewer("joined");
            scheduleGreeting();
            refresh();
        });
    }

    void subscribed() {
        onMain(() -> {
            if (closed || videoSession == null || subscribed) return;
            subscribed = true;
            // An audio-only call has no frame to wait for, so subscribing counts as playing.
            if (audioOnly) playing = true;
            viewer("subscribed");
            scheduleGreeting();
            if (audioOnly) refresh();
        });
    }

    void firstFrame() {
        onMain(() -> {
            if (closed || videoSession == null || playing) return;
            playing = true;
            viewer("playing");
            scheduleGreeting();
            refresh();
        });
    }

    /**
     * Uses video without a null check. The callers return early unless videoSession is set, and
     * videoSession is cleared in end together with video.
     */
    private void viewer(String stage) {
        try {
            video.sendText(new JSONObject().put("type", "viewer").put("stage", stage).toString());
        } catch (JSONException error) {
            end("视频连接失败，请重试");
        }
    }

    /**
     * There is one picture watchdog, and each call replaces the previous deadline: 115 s at start,
     * then 25 s after rtc and again after the greeting.
     */
    private void watchPicture(long milliseconds) {
        main.removeCallbacks(pictureTimeout);
        main.postDelayed(pictureTimeout, milliseconds);
    }

    private void playbackTimeout() {
        end(audioOnly ? "暂时没收到声音，点一下重新拨打试试。"
                : "暂时没等到画面，点一下重新拨打试试。");
    }

    /**
     * Needs ready and joined. It greets at once if media is already subscribed or playing.
     * Otherwise a video call greets after 4.5 s anyway, and an audio-only call waits for
     * subscribed().
     */
    private void scheduleGreeting() {
        if (closed || greetingSent || !ready || !joined) return;
        main.removeCallbacks(greet);
        if (subscribed || playing) sendGreeting();
        else if (!audioOnly) main.postDelayed(greet, 4500);
    }

    private void sendGreeting() {
        // greetingSent is set before the guard update, so the microphone treats the remote side as
        // speaking from now until greeting-done.
        if (closed || greetingSent || checkedCookie() == null) return;
        greetingSent = true;
        updateEchoGuard();
        video.sendText("{\"type\":\"greet\"}");
        watchPicture(25000);
        refresh();
    }

    private boolean connected() {
        return !closed && playing && joined && ready;
    }

    /**
     * While connected, it first makes sure a Speech is listening and tries to open a waiting turn.
     * Because openPendingTurn can end the call through checkedCookie, closed is checked again
     * before any status is reported.
     */
    private void refresh() {
        if (closed) return;
        if (connected()) {
            if (greetingDone) main.removeCallbacks(pictureTimeout);
            ensureListening();
            openPendingTurn();
            if (closed) return;
        }
        updateMicState();
        // Statuses are chosen in priority order. For example, a connected, unmuted call where the
        // user is mid-utterance during a reply shows the listening status, not the reply status.
        if (!connected()) {
            listener.onStatus(!audioOnly && joined && ready ? "信号已接通，马上就能见到啦…" : "正在接通，请稍候…");
        } else if (!microphoneAllowed) {
            listener.onStatus("通话中 · 仅可收听");
        } else if (muted) {
            listener.onStatus("麦克风已静音");
        } else if (input != null && input.started && !input.finished) {
            listener.onStatus("正在听你说…");
        } else if (replying) {
            listener.onStatus("对方正在说话…");
        } else if (active != null && active.finished) {
            listener.onStatus("对方正在想…");
        } else {
            listener.onStatus("通话中");
        }
    }

    private void updateMicState() {
        listener.onMicState(microphoneAllowed && !closed, muted);
    }

    /**
     * Volatile, because onCapturedAudio reads the recording on the microphone thread.
     */
    void setPhoneRecording(RemoteAudioRecording recording) {
        onMain(() -> phoneRecording = recording);
    }

    void setMuted(boolean nextMuted) {
        onMain(() -> {
            if (closed || !microphoneAllowed || muted == nextMuted) return;
            muted = nextMuted;
            // Muting drops the listening Speech and abandons an open turn whose finish was not yet
            // sent. A turn that was already finished keeps waiting for its reply. After unmuting,
            // refresh starts a new Speech.
            if (muted) {
                discardInput();
                if (active != null && !active.finishSent) endTurn(null);
            }
            refresh();
        });
    }

    void setCameraFrameEnabled(boolean enabled) {
        onMain(() -> {
            if (closed || audioOnly || cameraFrameEnabled == enabled) return;
            cameraFrameEnabled = enabled;
            // Disabling drops frames that are waiting for either Speech and clears the status
            // line. Enabling only affects utterances that start afterwards.
            if (!enabled) {
                if (input != null) input.clearCameraFrame();
                if (active != null) {
                    active.clearCameraFrame();
                    active.cameraFrameSent = false;
                }
                listener.onImageFrameStatus("");
            }
        });
    }

    void remoteAudioActive() {
        onMain(() -> {
            // Each call pushes the echo tail another 650 ms past now.
            if (!closed) protectPlaybackTail();
        });
    }

    private void enableAudioTiming() {
        if (audioOnly || audioTimingAvailable) return;
        audioTimingAvailable = true;
        listener.onAudioTimingAvailable();
    }

    void remoteReplyAudio(CallFirstAudio.Measurement measurement) {
        onMain(() -> {
            // Only a measurement that replyTiming still holds as current is forwarded. Send errors
            // are ignored because the measurement is optional.
            if (closed || !audioTimingAvailable
                    || !replyTiming.isCurrent(measurement)
                    || video == null || !video.isOpen() || checkedCookie() == null) {
                return;
            }
            try {
                video.sendText(new JSONObject()
                        .put("type", "turn-audio-observed")
                        .put("turn_id", measurement.turnId())
                        .put("finish_to_audio_ms", measurement.finishToAudioMs())
                        .put("audio_measurement", measurement.source())
                        .toString());
            } catch (JSONException | RuntimeException ignored) {
            }
        });
    }

    void headsetPlayback(boolean connected) {
        onMain(() -> {
            if (closed) return;
            headsetPlayback = connected;
            // Also remembered in the field, so the next Speech starts with the current headset
            // state.
            if (input != null) input.mic.setHeadsetPlayback(connected);
        });
    }

    private void protectPlaybackTail() {
        // Example: at uptime 10,000 the guard holds until 10,650. echoExpired is posted for that
        // moment, and when it runs updateEchoGuard sees the time has passed. postAtTime uses the
        // same uptimeMillis clock.
        remoteAudioUntil = SystemClock.uptimeMillis() + ECHO_TAIL_MS;
        main.removeCallbacks(echoExpired);
        main.postAtTime(echoExpired, remoteAudioUntil);
        updateEchoGuard();
    }

    /**
     * The remote side counts as speaking during the greeting, during a reply, or inside the echo
     * tail. With no listening Speech there is nothing to update.
     */
    private void updateEchoGuard() {
        if (input != null) {
            input.mic.setRemoteSpeaking((greetingSent && !greetingDone) || replying
                    || SystemClock.uptimeMillis() < remoteAudioUntil);
        }
    }

    private void ensureListening() {
        // At most one Speech listens at a time. Its headset state and echo guard are set before
        // the microphone starts, so its first audio is already judged correctly.
        if (!microphoneAllowed || muted || input != null) return;
        Speech next = new Speech();
        input = next;
        next.mic.setHeadsetPlayback(headsetPlayback);
        updateEchoGuard();
        next.mic.start();
    }

    private void openPendingTurn() {
        // A turn opens only after the greeting, while connected and unmuted, once the user has
        // begun speaking, and when no voice socket is open or still closing.
        if (!greetingDone || !connected() || muted || !microphoneAllowed
                || voice != null || closingVoice != null
                || input == null || !input.started) return;
        String cookie = checkedCookie();
        if (cookie == null) return;
        active = input;
        // A handoff requested earlier is now released, and the time is recorded for the finish
        // report.
        if (active.handoffRequestedAt >= 0) {
            active.handoffReleasedAt = SystemClock.elapsedRealtime();
        }
        try {
            voice = newSocket(true, cookie);
            voice.connectAsynchronously();
            watchVoice(15000);
            // If the utterance is already complete, its audio waits in pending for the ready
            // event, and a fresh Speech starts listening at once.
            if (active.finished) {
                input = null;
                ensureListening();
            }
        } catch (IOException | IllegalArgumentException error) {
            endTurn("无法连接语音，可以再说一遍");
        }
    }

    private void handoffWhileThinking() {
        // While the server is thinking about an earlier finished turn, sustained new speech
        // abandons that turn. The old socket is closed, its disconnect lets openPendingTurn open
        // the new one, and the request, release and ready times are reported with the new finish.
        if (!thinkingHandoffEnabled || closed || muted || !greetingDone || replying
                || input == null || !input.sustained
                || active == null || input == active || !active.thinking
                || !active.accepted || !active.finishSent
                || voice == null || !voice.isOpen()) return;
        input.handoffRequestedAt = SystemClock.elapsedRealtime();
        endTurn(null);
    }

    private void finishInput(Speech speech) {
        // Runs once per Speech. If no turn is open for it yet, input stays set so that
        // openPendingTurn can take it, and the finish is sent from the voice ready event.
        if (!speech.started || speech.finished) return;
        speech.finished = true;
        if (speech == active) {
            if (speech.accepted) sendFinish(speech);
            input = null;
        }
        refresh();
    }

    private void sendFinish(Speech speech) {
        // The finish is sent at most once. If a camera frame is waiting and the login has gone,
        // checkedCookie ends the call and nothing is sent. The frame goes first so the server has
        // it before the finish; without timing support, or if building the JSON fails, the plain
        // finish string is sent.
        if (speech.finishSent) return;
        if (speech.cameraFrame != null && checkedCookie() == null) return;
        speech.finishSent = true;
        sendCameraFrame(speech);
        String message = "{\"type\":\"finish\"}";
        // Timing fields are added only once the server has enabled audio timing.
        if (audioTimingAvailable && voice.isOpen()) {
            try {
                long finishedAt = SystemClock.elapsedRealtime();
                JSONObject finish = new JSONObject()
                        .put("type", "finish")
                        .put("timing_camera_enabled", cameraFrameEnabled);
                // Example: last voiced at 5,000 and finish at 5,400 gives 400. Negative values and
                // values over 30 s are left out.
                long speechToFinish = finishedAt - speech.lastVoicedAt;
                if (speech.lastVoicedAt >= 0 && speechToFinish >= 0
                        && speechToFinish <= 30000) {
                    finish.put("speech_to_finish_ms", speechToFinish);
                }
                if (speech.finishReason != null) {
                    finish.put("timing_finish_mode",
                            speech.finishReason == CallSpeechDetector.EndReason.VAD ? "vad" : "limit");
                }
                finish.put("vad_threshold_ms", speech.endSilenceMs);
                // Handoff fields are sent only when request, release and ready times are in order.
                if (speech.handoffRequestedAt >= 0
                        && speech.handoffReleasedAt >= speech.handoffRequestedAt
                        && speech.handoffReadyAt >= speech.handoffReleasedAt) {
                    finish.put("handoff_early", true);
                    finish.put("handoff_wait_ms",
                            speech.handoffReleasedAt - speech.handoffRequestedAt);
                    finish.put("handoff_ready_ms",
                            speech.handoffReadyAt - speech.handoffReleasedAt);
                }
                if (speech.detectedEndAt >= 0 && speech.detectedEndAt <= finishedAt) {
                    finish.put("vad_end_to_finish_ms", finishedAt - speech.detectedEndAt);
                }
                // Quiet gap between the last voiced audio and the detected end.
                if (speech.finishReason == CallSpeechDetector.EndReason.VAD
                        && speech.lastVoicedAt >= 0
                        && speech.lastVoicedAt <= speech.detectedEndAt) {
                    finish.put("vad_quiet_ms",
                            speech.detectedEndAt - speech.lastVoicedAt);
                }
                message = finish.toString();
                // finishSentAt is recorded only for a timed finish, and turn-timing needs it, so
                // reply timing is armed only for such turns.
                speech.finishSentAt = finishedAt;
            } catch (JSONException ignored) {
            }
        }
        voice.sendText(message);
        // Allows 110 s for the reply after the finish.
        watchVoice(110000);
    }

    private static boolean isBoundedJpeg(byte[] bytes) {
        // Accepts 4 to 98,304 bytes that begin with the JPEG start marker FF D8 and end with the
        // end marker FF D9.
        return bytes != null && bytes.length >= 4 && bytes.length <= MAX_CAMERA_FRAME_BYTES
                && bytes[0] == (byte) 0xff && bytes[1] == (byte) 0xd8
                && bytes[bytes.length - 2] == (byte) 0xff
                && bytes[bytes.length - 1] == (byte) 0xd9;
    }

    private void sendCameraFrame(Speech speech) {
        // The frame is taken once and cleared whether or not it is sent. It is sent only for a
        // turn that carried audio over an open socket; otherwise the unavailable status is shown.
        if (!cameraFrameEnabled || !speech.cameraFrameRequested) return;
        byte[] jpeg = speech.cameraFrame;
        speech.clearCameraFrame();
        if (jpeg != null && speech.bytes > 0 && voice.isOpen()) {
            try {
                voice.sendText(new JSONObject()
                        .put("type", "image")
                        .put("jpeg_base64", Base64.encodeToString(jpeg, Base64.NO_WRAP))
                        .toString());
                speech.cameraFrameSent = true;
                cameraFrameStatus(speech, "正在发送本轮画面…");
                return;
            } catch (JSONException ignored) {
                // The audio turn remains valid without the optional picture.
            }
        }
        cameraFrameStatus(speech, "本轮画面暂不可用，语音通话继续。");
    }

    private void cameraFrameStatus(Speech owner, String status) {
        // Shown only while the owner turn is what the user sees, that is, when no newer Speech has
        // started speaking.
        if (!closed && cameraFrameEnabled && (input == null || input == owner || !input.started)) {
            listener.onImageFrameStatus(status);
        }
    }

    private void discardInput() {
        // input is cleared before the microphone stops, so queued callbacks from it fail their
        // this == input check and change nothing.
        Speech discarded = input;
        input = null;
        if (discarded != null) {
            discarded.clearCameraFrame();
            discarded.mic.stop();
            discarded.pending.clear();
        }
    }

    /**
     * There is one voice watchdog: 15 s to connect, 60 s after speaking, 110 s after the finish or
     * thinking. When it fires, only the turn ends.
     */
    private void watchVoice(long milliseconds) {
        main.removeCallbacks(voiceTimeout);
        main.postDelayed(voiceTimeout, milliseconds);
    }

    private void voiceMessage(JSONObject event, long eventAt) throws JSONException {
        switch (event.getString("type")) {
            case "ready" -> {
                Speech current = active;
                // Accepts the turn once. Queued packets are flushed in order, followed by the
                // finish if the user had already stopped speaking.
                if (current == null || current.accepted || checkedCookie() == null) return;
                current.accepted = true;
                if (current.handoffReleasedAt >= 0) current.handoffReadyAt = eventAt;
                main.removeCallbacks(voiceTimeout);
                while (!current.pending.isEmpty()) voice.sendBinary(current.pending.remove());
                if (current.finished) sendFinish(current);
            }
            case "question" -> question = event.optString("text");
            case "answer" -> {
                String answer = event.optString("text");
                // Example: with 24 entries, the oldest pair is removed, leaving 22, and the new
                // pair brings it back to 24. An answer without a question is not stored.
                if (question != null && !question.isEmpty() && !answer.isEmpty()) {
                    while (history.length() >= 24) {
                        history.remove(0);
                        history.remove(0);
                    }
                    history.put(new JSONObject().put("role", "user").put("content", question));
                    history.put(new JSONObject().put("role", "assistant").put("content", answer));
                    question = null;
                }
            }
            case "speaking" -> {
                replying = true;
                // If the user has started a new utterance that is not this turn, the reply is
                // abandoned. Otherwise the microphone is guarded and the wait is extended to 60 s.
                if (input != null && input != active && input.started) {
                    endTurn(null);
                } else {
                    updateEchoGuard();
                    watchVoice(60000);
                    refresh();
                }
            }
            case "turn-timing" -> {
                String turnId = event.optString("turn_id");
                // Armed only on a video call with a reply underway after the greeting, with a
                // recorded finish time and a turn id that CallFirstAudio accepts.
                if (!audioOnly && replying && greetingDone && active != null
                        && active.finishSentAt >= 0
                        && CallFirstAudio.validTurnId(turnId)) {
                    replyTiming.arm(turnId, active.finishSentAt, eventAt);
                }
            }
            case "image-status" -> {
                if (active == null || !active.cameraFrameSent) return;
                // Any status other than "accepted" counts as rejected, so endTurn will not report
                // the frame as missing a second time.
                if ("accepted".equals(event.optString("status"))) {
                    active.cameraFrameAccepted = true;
                    cameraFrameStatus(active, "本轮画面已送达");
                } else {
                    active.cameraFrameSent = false;
                    cameraFrameStatus(active, "本轮画面暂不可用，语音通话继续。");
                }
            }
            case "thinking" -> {
                // The server has all the input it needs, so the turn is marked finished and sent,
                // and any audio or frame still waiting is dropped. This is also the state that
                // allows a thinking handoff.
                Speech current = active;
                if (current == null) return;
                current.finishSent = true;
                current.finished = true;
                current.thinking = true;
                current.clearCameraFrame();
                if (input == current) discardInput();
                watchVoice(110000);
                handoffWhileThinking();
                refresh();
            }
            // complete=true keeps the armed reply timing and lets direct audio keep playing.
            case "done" -> endTurn(null, true);
            case "error" -> endTurn(FamilyApi.serviceNotice(event.optString("message"), "语音暂时无法使用，请重试。"));
        }
    }

    private void endTurn(String message) {
        endTurn(message, false);
    }

    private void endTurn(String message, boolean complete) {
        // Only an abandoned turn clears reply timing and stops direct audio; a completed one keeps
        // both.
        if (!complete) replyTiming.clear();
        if (!complete && replying && directAudio != null) directAudio.stop();
        main.removeCallbacks(voiceTimeout);
        if (active != null) {
            // Reports a frame that was sent but never accepted, or one that was still requested
            // when the turn failed with a message.
            if ((active.cameraFrameSent && !active.cameraFrameAccepted)
                    || (message != null && active.cameraFrameRequested)) {
                cameraFrameStatus(active, "本轮画面暂不可用，语音通话继续。");
            }
            if (input == active) discardInput();
            active.clearCameraFrame();
            active.pending.clear();
            active = null;
        }
        // When a reply was playing, the echo tail starts now so its last audio is not heard as
        // speech.
        if (replying) {
            replying = false;
            if (!closed) protectPlaybackTail();
        }
        WebSocket old = voice;
        voice = null;
        question = null;
        if (old != null) {
            // A socket that is not yet CLOSED is kept in closingVoice until its disconnect event,
            // which holds back the next turn. Inside end it is not kept at all.
            if (!closed && old.getState() != WebSocketState.CLOSED) closingVoice = old;
            old.disconnect(WebSocketCloseCode.NORMAL, null, 1000);
        }
        if (!closed) {
            refresh();
            // The message is set after refresh so it replaces the regular status.
            if (message != null) listener.onStatus(message);
        }
    }

    /**
     * Ends with an empty message through onEnded.
     */
    void close() {
        onMain(() -> end(""));
    }

    private void end(String message) {
        end(message, false, "");
    }

    private void end(String message, boolean quotaReached, String membershipTier) {
        // Runs once. closed is set first so endTurn and refresh skip UI updates.
        // removeCallbacksAndMessages(null) cancels the watchdogs, the login poll, the greeting and
        // queued socket events. The hangup is sent before disconnecting, and the listener hears a
        // final mic-off state before the end.
        if (closed) return;
        closed = true;
        phoneRecording = null;
        main.removeCallbacksAndMessages(null);
        discardInput();
        endTurn(null);
        closingVoice = null;
        if (video != null) {
            if (video.isOpen()) video.sendText("{\"type\":\"hangup\"}");
            video.disconnect();
            video = null;
        }
        videoSession = null;
        audioReplyId = null;
        if (directAudio != null) {
            try {
                directAudio.close();
            } catch (RuntimeException ignored) {
                // Failures while tearing down are ignored.
            }
        }
        while (history.length() != 0) history.remove(0);
        listener.onMicState(false, muted);
        if (quotaReached) listener.onQuotaEnded(message, membershipTier);
        else listener.onEnded(message);
    }

    /**
     * One utterance. Microphone callbacks post their state changes to main and check this ==
     * input, so a stale Speech is ignored. packet and packetLength are used only by onAudio and
     * onSpeechEnd, outside the main handler.
     */
    private final class Speech implements CallMicrophone.Listener {
        /**
         * Declared before mic so that the value is set when the microphone is built.
         */
        final int endSilenceMs = speechEndSilenceMs;
        final CallMicrophone mic = new CallMicrophone(this, endSilenceMs);
        final ArrayDeque<byte[]> pending = new ArrayDeque<>();
        /**
         * Audio is batched into packets of up to 3200 bytes before being posted to main.
         */
        final byte[] packet = new byte[3200];
        int packetLength;
        boolean started;
        boolean finished;
        boolean finishSent;
        boolean accepted;
        boolean cameraFrameRequested;
        byte[] cameraFrame;
        boolean cameraFrameSent;
        boolean cameraFrameAccepted;
        /**
         * Audio bytes accepted so far, checked against MAX_UTTERANCE_BYTES.
         */
        int bytes;
        boolean sustained;
        boolean thinking;

        // Elapsed-realtime timestamps; -1 until known.
        long lastVoicedAt = -1;
        long detectedEndAt = -1;
        CallSpeechDetector.EndReason finishReason;
        long finishSentAt = -1;
        long handoffRequestedAt = -1;
        long handoffReleasedAt = -1;
        long handoffReadyAt = -1;

        /**
         * The first voiced audio clears pending reply timing and cuts off a reply that belongs to
         * an older turn. It also asks for a camera frame when frames are enabled.
         */
        @Override public void onSpeechStart() {
            main.post(() -> {
                if (this != input || closed || started) return;
                started = true;
                replyTiming.clear();
                if (replying && active != null && active != this) endTurn(null);
                if (cameraFrameEnabled) requestCameraFrame();
                refresh();
            });
        }

        /**
         * Marks sustained speech only when handoff is enabled, then checks whether a thinking turn
         * should give way.
         */
        @Override public void onSustainedSpeech() {
            main.post(() -> {
                if (!thinkingHandoffEnabled || this != input || closed) return;
                sustained = true;
                handoffWhileThinking();
            });
        }

        private void requestCameraFrame() {
            cameraFrameRequested = true;
            // The completion may come on any thread. The size and marker check runs right there,
            // and storing the frame moves to main, where it is kept only if this Speech is still
            // current and not yet sent.
            listener.onRequestCameraFrame(jpeg -> {
                byte[] bounded = isBoundedJpeg(jpeg) ? jpeg : null;
                onMain(() -> {
                    if (cameraFrameEnabled && cameraFrameRequested && !closed && !finishSent
                            && (this == input || this == active)) {
                        cameraFrame = bounded;
                    }
                });
            });
        }

        private void clearCameraFrame() {
            cameraFrameRequested = false;
            cameraFrame = null;
        }

        /**
         * Copies raw microphone samples into the phone recording while this Speech is listening
         * and unmuted. It reads only volatile fields because it runs off main.
         */
        @Override public void onCapturedAudio(short[] pcm, long capturedAtElapsed) {
            RemoteAudioRecording recording = phoneRecording;
            if (recording != null && this == input && !muted) {
                recording.appendMicrophone(pcm, pcm.length, capturedAtElapsed);
            }
        }

        /**
         * Example: with 3,000 bytes buffered, a 640-byte chunk would overflow 3200, so the 3,000
         * are posted first and the chunk starts a new packet. A buffer that becomes exactly full
         * is posted at once.
         */
        @Override public void onAudio(byte[] chunk) {
            if (packetLength + chunk.length > packet.length) postPacket();
            System.arraycopy(chunk, 0, packet, packetLength, chunk.length);
            packetLength += chunk.length;
            if (packetLength == packet.length) postPacket();
        }

        private void postPacket() {
            if (packetLength == 0) return;
            // Copying and resetting lets the buffer be refilled at once. On main, the copy is
            // dropped if stale, not started, finished, closed or over the cap. It is sent directly
            // once the turn is accepted, and queued in pending otherwise.
            byte[] copy = Arrays.copyOf(packet, packetLength);
            packetLength = 0;
            main.post(() -> {
                if (this != input || !started || finished || closed) return;
                if (bytes + copy.length > MAX_UTTERANCE_BYTES) return;
                bytes += copy.length;
                if (accepted && this == active && voice != null) voice.sendBinary(copy);
                else pending.add(copy);
            });
        }

        @Override public void onSpeechEnd(long lastVoicedElapsed, long endedElapsed, CallSpeechDetector.EndReason reason) {
            // Posting the remaining audio first puts it on the main queue ahead of finishInput, so
            // the last packet is counted before the finish.
            postPacket();
            main.post(() -> {
                if (this != input || closed) return;
                lastVoicedAt = lastVoicedElapsed;
                detectedEndAt = endedElapsed;
                finishReason = reason;
                finishInput(this);
            });
        }

        /**
         * The microphone stays off for the rest of the session. An open turn whose finish was not
         * sent is abandoned, and the failure message becomes the status.
         */
        @Override public void onFailure(String message) {
            main.post(() -> {
                if (this != input || closed) return;
                microphoneAllowed = false;
                discardInput();
                if (active != null && !active.finishSent) endTurn(null);
                updateMicState();
                listener.onStatus(message);
            });
        }
    }
}
