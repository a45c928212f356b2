package club.lanlerex.family;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * The call screen of one chat: a video call plays the person over RTC, a voice call gets its
 * replies as PCM on the call socket. The user first accepts the charge terms and is asked for the
 * microphone (without it the call is listen-only); the call info then confirms the call is open
 * and gives the csrf token and project revision the session starts with. When the call ends the
 * screen finishes and the chat resumes with its call buttons.
 */
public final class VideoCallActivity extends Activity implements NativeCallSession.Listener,
        NativeRtcPlayer.Listener, CallSelfCamera.Listener {
    private static final String PROJECT = "call_project";
    private static final String MODE = "call_mode";
    private static final String AUDIO_ONLY = "call_audio_only";
    private static final String LOGIN_SCOPE = "call_login_scope";
    private static final String PARTNER = "call_partner";
    private static final int MICROPHONE = 1, CAMERA = 2;
    private static final int FRONT = CameraCharacteristics.LENS_FACING_FRONT;
    private static final int BACK = CameraCharacteristics.LENS_FACING_BACK;
    /** With this many seconds or fewer left, the timer line adds the low-time warning. */
    private static final long LOW_TIME_SECONDS = 60;
    /** How long an RTC interruption may last before the call is given up. */
    private static final long RECOVERY_MS = 10_000;
    /** Set by open and taken by onCreate, because an Intent cannot carry the live holder. */
    private static WaitingAvatar handover;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final CallFirstAudio replyTiming = new CallFirstAudio();
    private final RtcRecoveryWindow recovery = new RtcRecoveryWindow(
            deadline -> main.postDelayed(deadline, RECOVERY_MS), main::removeCallbacks,
            () -> failed("信号刚才断开了，没关系，点一下重新拨打就能再连上。"));
    private String projectId, mode, loginScope, rtcFailure;
    private boolean audioOnly, partner, billingConfirmed, audioTiming, muted, cameraOn;
    private int lens = FRONT;
    private WaitingAvatar waiting;
    private CallRingback ringback;
    private NativeCallSession session;
    private NativeRtcPlayer rtc;
    private CallSelfCamera camera;
    private FrameLayout stage;
    private ImageView face;
    private TextureView preview;
    private TextView status, imageStatus, timer;
    private ImageButton mute, cameraButton;
    private AlertDialog prompt;

    /**
     * Opens the call for the chat's person. The login scope pins the call to the current login,
     * and the partner flag picks the quota wording. voiceReplyAvailable is not needed by the call
     * screen; waiting, only for video, shows the person's face until the first remote frame.
     */
    static void open(FamilyActivity host, String projectId, boolean trial, boolean audioOnly,
            boolean voiceReplyAvailable, WaitingAvatar waiting) {
        handover = waiting;
        host.startActivity(new Intent(host, VideoCallActivity.class)
                .putExtra(PROJECT, projectId)
                .putExtra(MODE, trial ? "private" : "family")
                .putExtra(AUDIO_ONLY, audioOnly)
                .putExtra(LOGIN_SCOPE, host.chatLoginScope())
                .putExtra(PARTNER, host.partnerChannel()));
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        Intent intent = getIntent();
        projectId = intent.getStringExtra(PROJECT);
        mode = intent.getStringExtra(MODE);
        audioOnly = intent.getBooleanExtra(AUDIO_ONLY, false);
        loginScope = intent.getStringExtra(LOGIN_SCOPE);
        partner = intent.getBooleanExtra(PARTNER, false);
        waiting = handover;
        handover = null;
        ringback = new CallRingback(this);

        PilotUi ui = new PilotUi(this);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(PilotUi.STAGE);
        root.setFitsSystemWindows(true);
        // The player puts the remote view into the stage; the face lies over it until drawn().
        stage = new FrameLayout(this);
        root.addView(stage, new FrameLayout.LayoutParams(-1, -1));
        face = new ImageView(this);
        face.setScaleType(ImageView.ScaleType.CENTER_CROP);
        root.addView(face, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout top = ui.row();
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(ui.dp(12), ui.dp(12), ui.dp(12), ui.dp(12));
        top.addView(ui.iconButton(R.drawable.ic_call_back, "返回聊天", PilotUi.WHITE,
                PilotUi.STAGE_CONTROL, this::leave), new LinearLayout.LayoutParams(ui.dp(44), ui.dp(44)));
        ui.gap(top, 12);
        top.addView(ui.text(kind().label, 18, PilotUi.WHITE, true));
        root.addView(top, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));

        LinearLayout panel = ui.column();
        panel.setGravity(Gravity.CENTER_HORIZONTAL);
        panel.setPadding(ui.dp(12), ui.dp(12), ui.dp(12), ui.dp(28));
        status = ui.text("", 17, PilotUi.WHITE, true);
        status.setGravity(Gravity.CENTER);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        imageStatus = ui.text("", 14, PilotUi.WHITE, false);
        imageStatus.setGravity(Gravity.CENTER);
        imageStatus.setVisibility(View.GONE);
        timer = ui.text("", 14, PilotUi.WHITE, false);
        timer.setGravity(Gravity.CENTER);
        panel.addView(status);
        panel.addView(imageStatus);
        panel.addView(timer);
        ui.gap(panel, 16);
        LinearLayout controls = ui.row();
        controls.setGravity(Gravity.CENTER);
        mute = control(ui, controls, R.drawable.ic_call_mic, "静音", PilotUi.STAGE_CONTROL, () -> {
            if (session != null) session.setMuted(!muted);
        });
        mute.setEnabled(false);
        mute.setAlpha(0.4f);
        if (!audioOnly) {
            // The self view starts hidden and off; it is shown while the user keeps the camera on.
            preview = new TextureView(this);
            preview.setVisibility(View.GONE);
            FrameLayout.LayoutParams corner = new FrameLayout.LayoutParams(
                    ui.dp(108), ui.dp(144), Gravity.TOP | Gravity.END);
            corner.setMargins(0, ui.dp(72), ui.dp(12), 0);
            root.addView(preview, corner);
            camera = new CallSelfCamera(preview, this);
            cameraButton = control(ui, controls, R.drawable.ic_call_video_off, "打开摄像头",
                    PilotUi.STAGE_CONTROL, this::toggleCamera);
            if (camera.hasLens(FRONT) && camera.hasLens(BACK)) {
                control(ui, controls, R.drawable.ic_call_flip, "切换摄像头", PilotUi.STAGE_CONTROL,
                        () -> camera.setLensFacing(lens = lens == FRONT ? BACK : FRONT));
            }
        }
        control(ui, controls, R.drawable.ic_call_end, "挂断", PilotUi.END_CALL, this::leave);
        panel.addView(controls);
        root.addView(panel, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        setContentView(root);
        if (waiting != null) waiting.attach(face::setImageBitmap);

        // Accepting the charge terms is what the session reports as billingConfirmed.
        prompt = new AlertDialog.Builder(this)
                .setTitle(kind().label)
                .setMessage(getString(R.string.call_charge_terms, kind().label))
                .setNegativeButton("返回聊天", (dialog, which) -> finish())
                .setPositiveButton("同意并拨打", (dialog, which) -> {
                    billingConfirmed = true;
                    if (granted(Manifest.permission.RECORD_AUDIO)) fetchCallInfo();
                    else requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, MICROPHONE);
                })
                .setOnCancelListener(dialog -> finish())
                .show();
    }

    private ImageButton control(PilotUi ui, LinearLayout row, int icon, String label,
            int background, Runnable action) {
        ImageButton button = ui.iconButton(icon, label, PilotUi.WHITE, background, action);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ui.dp(60), ui.dp(60));
        params.setMargins(ui.dp(6), 0, ui.dp(6), 0);
        row.addView(button, params);
        return button;
    }

    private QuotaPrompt.Kind kind() {
        return audioOnly ? QuotaPrompt.Kind.VOICE_CALL : QuotaPrompt.Kind.VIDEO_CALL;
    }

    private boolean granted(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions,
            int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        // A refused microphone still dials; the session makes the call listen-only.
        if (request == MICROPHONE) fetchCallInfo();
        else if (request == CAMERA && results.length > 0
                && results[0] == PackageManager.PERMISSION_GRANTED) setCamera(true);
    }

    /**
     * Voice calls ask for the PCM transport, video calls the plain form. The reply must name this
     * project and open the call kind; a 402 shows the quota prompt.
     */
    private void fetchCallInfo() {
        status.setText("正在接通，请稍候…");
        String path = "/api/call/" + projectId + "?mode=" + mode
                + (audioOnly ? "&audio_only=1&audio_transport=pcm" : "");
        new FamilyApi(this).request("GET", path, null, loginScope, (response, failure) -> {
            if (isFinishing() || isDestroyed()) return;
            if (failure != null && failure.status == 402) {
                quota(failure.quotaKind, failure.membershipTier, failure.message, false,
                        failure.partnerChannel || partner);
                return;
            }
            JSONObject project = response == null ? null : response.optJSONObject("project");
            // As in the chat: the video flag must be exactly true, the voice flag goes through
            // optBoolean.
            boolean available = response != null && (audioOnly
                    ? response.optBoolean("audio_only_available")
                    : Boolean.TRUE.equals(response.opt("available")));
            if (failure != null || project == null || !projectId.equals(project.optString("id"))
                    || !available) {
                onEnded(failure != null ? failure.message : "现在暂时不能通话，请稍后再试。");
                return;
            }
            session = new NativeCallSession(projectId, mode, loginScope, response.optString("csrf"),
                    project.optLong("revision"), granted(Manifest.permission.RECORD_AUDIO),
                    audioOnly, billingConfirmed, audioOnly ? new DirectCallAudio(this) : null,
                    replyTiming, this);
            session.setCameraFrameEnabled(cameraOn);
            ringback.start();
            session.start();
        });
    }

    private void toggleCamera() {
        if (cameraOn) setCamera(false);
        else if (granted(Manifest.permission.CAMERA)) setCamera(true);
        else requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA);
    }

    /** Frames go to the session only while the user keeps the camera on. */
    private void setCamera(boolean on) {
        cameraOn = on;
        preview.setVisibility(on ? View.VISIBLE : View.GONE);
        camera.setActive(on);
        if (session != null) session.setCameraFrameEnabled(on);
        cameraButton.setImageResource(on ? R.drawable.ic_call_video : R.drawable.ic_call_video_off);
        cameraButton.setContentDescription(on ? "关闭摄像头" : "打开摄像头");
    }

    private void leave() {
        if (session != null) session.close();
        finish();
    }

    @Override public void onBackPressed() {
        leave();
    }

    /** Safe to repeat: every part ignores a second stop. */
    private void teardown() {
        ringback.close();
        recovery.clear();
        if (rtc != null) rtc.close();
        if (camera != null) camera.destroy();
        if (waiting != null) waiting.attach(null);
    }

    private void quota(QuotaPrompt.Kind kind, String tier, String message, boolean timeReached,
            boolean premium) {
        teardown();
        prompt = QuotaPrompt.dialog(this, kind, tier, message, timeReached, choice -> {
            startActivity(FamilyActivity.membershipIntent(this, choice));
            finish();
        }, this::finish, premium);
        prompt.setOnCancelListener(dialog -> finish());
        prompt.show();
    }

    @Override protected void onDestroy() {
        if (session != null) session.close();
        teardown();
        if (prompt != null) prompt.dismiss();
        super.onDestroy();
    }

    // NativeCallSession.Listener

    @Override public void onRtc(String token, String userId, String appId, String channelId) {
        rtc = new NativeRtcPlayer(stage, audioOnly, replyTiming, this);
        try {
            rtc.prepare();
        } catch (IllegalStateException error) {
            failed("设备无法加入视频通话");
            return;
        }
        if (audioTiming) rtc.enableReplyTiming();
        rtc.join(token, userId, channelId);
    }

    @Override public void onRequestCameraFrame(NativeCallSession.CameraFrameRequest request) {
        if (cameraOn) camera.frame(request::complete);
        else request.complete(null);
    }

    @Override public void onBilling(int seconds, long remainingSeconds) {
        String elapsed = getString(R.string.call_timer, seconds / 60, seconds % 60);
        timer.setText(remainingSeconds > LOW_TIME_SECONDS ? elapsed
                : elapsed + "\n" + getString(R.string.call_low_time, remainingSeconds));
    }

    @Override public void onMicState(boolean microphoneAllowed, boolean muted) {
        this.muted = muted;
        mute.setEnabled(microphoneAllowed);
        mute.setAlpha(microphoneAllowed ? 1f : 0.4f);
        mute.setImageResource(muted ? R.drawable.ic_call_mic_off : R.drawable.ic_call_mic);
        mute.setContentDescription(muted ? "打开麦克风" : "静音");
    }

    @Override public void onAudioTimingAvailable() {
        audioTiming = true;
        if (rtc != null) rtc.enableReplyTiming();
    }

    @Override public void onImageFrameStatus(String text) {
        imageStatus.setText(text);
        imageStatus.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    @Override public void onStatus(String text) {
        status.setText(text);
        // Only these two texts come before the call connects.
        if (!"正在接通，请稍候…".equals(text) && !"信号已接通，马上就能见到啦…".equals(text)) {
            ringback.stop();
        }
    }

    @Override public void onQuotaEnded(String message, String tier) {
        quota(kind(), tier, message, true, partner);
    }

    /** A kept RTC failure says more than the session's own end text. */
    @Override public void onEnded(String message) {
        teardown();
        String text = rtcFailure != null ? rtcFailure : message;
        if (!text.isEmpty()) Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        finish();
    }

    // NativeRtcPlayer.Listener

    @Override public void joined() {
        session.joined();
    }

    @Override public void subscribed() {
        session.subscribed();
    }

    @Override public void drawn() {
        face.setVisibility(View.GONE);
        session.firstFrame();
    }

    @Override public void failed(String message) {
        if (rtcFailure == null) rtcFailure = message;
        session.close();
    }

    @Override public void connectionInterrupted() {
        recovery.interrupt();
    }

    @Override public void connectionRecovered() {
        recovery.clear();
    }

    @Override public void remoteAudioActive() {
        session.remoteAudioActive();
    }

    @Override public void headsetPlayback(boolean active) {
        session.headsetPlayback(active);
    }

    @Override public void remoteReplyAudio(CallFirstAudio.Measurement measurement) {
        session.remoteReplyAudio(measurement);
    }

    // CallSelfCamera.Listener

    @Override public void onCameraReady(boolean ready) {
    }

    @Override public void onCameraUnavailable() {
        setCamera(false);
        Toast.makeText(this, "摄像头暂时无法使用", Toast.LENGTH_SHORT).show();
    }

    /**
     * The face shown while a video call waits for its first remote frame. The chat keeps one per
     * person and login and may update it after the call screen opened; null clears the face.
     */
    static final class WaitingAvatar {
        private final String loginScope;
        private final String projectId;
        private Bitmap face;
        private Consumer<Bitmap> screen;

        WaitingAvatar(String loginScope, String projectId) {
            this.loginScope = loginScope;
            this.projectId = projectId;
        }

        boolean matches(String loginScope, String projectId) {
            return this.loginScope.equals(loginScope) && this.projectId.equals(projectId);
        }

        void update(Bitmap face) {
            this.face = face;
            if (screen != null) screen.accept(face);
        }

        /** An attached screen gets the current face at once; null detaches. */
        private void attach(Consumer<Bitmap> screen) {
            this.screen = screen;
            if (screen != null) screen.accept(face);
        }
    }
}
