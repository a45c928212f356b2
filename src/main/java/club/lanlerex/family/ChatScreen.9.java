/*
 * Holds the per-conversation state and the small custom views a chat screen draws, all built
 * against the host activity as their context. Session keeps one conversation's view references,
 * flags, media caches and reply audio, and builds that conversation's API paths from its id and
 * trial flag. Thumb and ReplyAudio track individual media cards and voice clips. PendingDots,
 * MicrophoneIcon and Icon paint themselves on a Canvas in a single green, and MessageLine takes
 * over touches while messages are being selected.
 */
package club.lanlerex.family;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.media.MediaPlayer;
import android.util.LruCache;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class ChatScreen {
    /**
     * Passed to every custom view's super constructor below, so each view is created in the host
     * activity's context.
     */
    private final FamilyActivity host;
    private final PilotUi ui;

    /**
     * Ties one media path to the card, image and placeholder views that show it. Only videoTime is
     * mutable, so it can be attached after the card is built.
     */
    private static final class Thumb {
        final String path;
        final FrameLayout card;
        final ImageView image;
        final TextView placeholder;
        final String label;
        TextView videoTime;

        Thumb(String path, FrameLayout card, ImageView image, TextView placeholder, String label) {
            this.path = path;
            this.card = card;
            this.image = image;
            this.placeholder = placeholder;
            this.label = label;
        }
    }

    /**
     * Per-conversation state; as a non-static inner class it can reach the enclosing screen.
     * Collections are created with the session and last as long as it does.
     */
    private final class Session {
        final String id;
        String name;
        final boolean trial;
        final boolean demo;
        String trialSession;
        LinearLayout root;
        LinearLayout identity;
        FrameLayout headerAvatar;
        View headerVideo;
        Button send;
        EditText entry;
        TextView title;
        TextView signatureView;
        LinearLayout photoPreview;
        LinearLayout composer;
        TextView pick;
        boolean picking;
        LinearLayout notice;
        TextView noticeText;
        Runnable noticeAction;
        Runnable poll;
        boolean polling;
        boolean closed;
        ScrollView scroll;
        LinearLayout log;
        LinearLayout attachmentMenu;
        View callItem;
        View audioCallItem;
        ChatAttachments attachments;
        ChatVideoFiles videoFiles;
        AlertDialog dialog;
        long accessAttempt;
        Bitmap avatarFace;
        long mediaEpoch;
        final ArrayList<Thumb> thumbs = new ArrayList<>();
        final Set<String> imageRequests = new HashSet<>();
        final Set<String> imageFailures = new HashSet<>();
        final Set<String> expiredImages = new HashSet<>();
        final Set<String> missingVoices = new HashSet<>();
        final Set<String> loadingVoices = new HashSet<>();
        final Set<String> expandedVoiceTranscripts = new HashSet<>();
        /**
         * No sizeOf override, so each entry counts as one and at most 100 durations are kept
         * before the least recently used is evicted.
         */
        final LruCache<String, String> videoTimes = new LruCache<>(100);
        /**
         * Bounded by bytes rather than count: the limit is 12 × 1024 × 1024 = 12,582,912 bytes,
         * and a 1000×1000 ARGB_8888 bitmap (4,000,000 bytes) takes about a third of it, so at most
         * three such images stay cached.
         */
        final LruCache<String, Bitmap> images = new LruCache<String, Bitmap>(12 * 1024 * 1024) {
            @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
        };
        int avatarRequest;
        VideoCallActivity.WaitingAvatar callAvatar;
        LinearLayout normalHeader;
        LinearLayout selectionBar;
        TextView selectionCount;
        TextView deleteSelection;
        final Set<TrialTranscript.Bubble> selectedMessages = new HashSet<>();
        boolean loading;
        boolean selecting;
        boolean sending;
        boolean retryingMessage;
        long callCheck;
        int pollFailures;
        long detachedPollUntil;
        String voiceSession = "";
        String playingReply = "";
        ReplyAudio demoGreeting;
        MediaPlayer voicePlayer;
        VoiceBubble playingWave;
        VoiceSelectionProgress voiceProgress;
        Runnable replyDisplay;
        Runnable recordTick;
        TextView recordLabel;
        String requestQuestion = "";
        String requestPhotoId = "";
        String requestId = "";
        DemoGallery demoGallery;
        boolean demoTranscript;
        LinearLayout voiceSetup;
        TextView voiceSetupText;
        TextView retry;
        byte[] recordedDraft;
        VoiceHoldButton hold;
        boolean voiceInput;
        boolean openedMicrophoneSettings;
        VoiceCapture capture;
        MicrophoneIcon mic;
        Runnable transcriptObserver;
        TrialTranscript transcript;
        boolean sendAfterRecording;
        boolean videoCall;
        boolean audioCall;
        boolean callOpening;
        boolean attachmentsOpen;
        String familyImageProvider = "";
        String trialImageProvider = "";
        String trialFrameProvider = "";
        String familyVideoProvider = "vidu";
        boolean trialVoiceVideo;
        boolean trialMediaAvailable;
        boolean consented;
        boolean photoAvailable;
        String signature = "";
        String intro = "";
        String avatarPath = "";
        JSONObject project;
        final Map<String, ReplyAudio> voiceMessages = new LinkedHashMap<>();
        boolean available;
        String account = "";
        String login = "";
        long reviewRevision = -1;
        String activeTurnId = "";
        String outgoingAt = "";
        JSONArray turns = new JSONArray();
        LocalChatHistory localHistory;
        String draftPhoto;
        Bitmap draftBitmap;
        String draftPhotoId = "";
        String outgoing = "";
        String outgoingVoice = "";
        boolean voiceReplyAvailable;
        int visibleTurns = 16;
        long revision;

        /**
         * The name is trimmed only for the emptiness test; "  Ann " is stored with its spaces,
         * while "   " becomes the fixed placeholder name. A null name throws here. Each trial
         * session gets two independent random UUIDs, and non-trial sessions keep both ids empty.
         */
        Session(String id, String name, boolean trial, boolean demo) {
            this.id = id;
            this.name = name.trim().isEmpty() ? "人物" : name;
            this.trial = trial;
            this.demo = demo;
            trialSession = trial ? UUID.randomUUID().toString() : "";
            voiceSession = trial ? UUID.randomUUID().toString() : "";
        }
        String studioPath() { return "/api/studio/projects/" + id; }
        String chatPath() { return "/api/companion/" + id; }
        /**
         * Trial media is scoped to this session's random id, so for id "p1" a trial gives
         * "/api/studio/projects/p1/trial-media/<uuid>", while a regular chat gives
         * "/api/companion/p1/media" for every session.
         */
        String mediaPath() { return trial ? studioPath() + "/trial-media/" + trialSession : chatPath() + "/media"; }
    }

    /**
     * A voice clip's data; wav starts null and seconds 0, and status holds a loading message until
     * it is replaced.
     */
    private static final class ReplyAudio {
        byte[] wav;
        int seconds;
        String status = "正在加载语音…";
    }

    /**
     * Immutable tuple; the record supplies equals and hashCode, so two instances with the same id,
     * index and replyId compare equal.
     */
    private record PreviousPhoto(String id, int index, String replyId) {
    }

    private interface PictureResult { void done(Bitmap bitmap, FamilyApi.Failure failure); }

    // Three dots that pulse in turn.
    private final class PendingDots extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Runs 0 to 1 every 1050 ms with a linear curve and repeats forever; each update stores
         * the value in phase and invalidates, so onDraw repaints every frame.
         */
        private final ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        private float phase;

        PendingDots() {
            super(host);
            // Purely decorative, so screen readers skip it.
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            paint.setColor(0xFF235843);
            animator.setDuration(1050);
            animator.setInterpolator(new LinearInterpolator());
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.addUpdateListener(value -> { phase = (Float) value.getAnimatedValue(); invalidate(); });
        }

        @Override protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Animate only when system animations are enabled.
            if (ValueAnimator.areAnimatorsEnabled()) animator.start();
        }

        /**
         * Cancels on detach so the endless animator stops invalidating a view that is no longer on
         * screen.
         */
        @Override protected void onDetachedFromWindow() { animator.cancel(); super.onDetachedFromWindow(); }

        @Override protected void onDraw(Canvas canvas) {
            for (int i = 0; i < 3; i++) {
                // Each dot lags the previous one by a third of a cycle. At phase 0, dot 0 gets
                // cos(0) = 1, so wave 1, alpha 215, raised 2dp; dot 1 gets cos(−2π/3) = −0.5, so
                // wave 0.25 and alpha 75 + 35 = 110.
                float value = (float) Math.cos((phase - i / 3f) * Math.PI * 2f);
                float wave = (value + 1f) / 2f;
                paint.setAlpha(75 + Math.round(140f * wave));
                // Dots sit at x = 6, 16 and 26dp with a 3dp radius, so the view needs roughly 29dp
                // of width to show all three.
                canvas.drawCircle(dp(6 + i * 10), getHeight() / 2f - dp(2) * wave, dp(3), paint);
            }
        }
    }

    // A simple monochrome microphone or keyboard glyph for the text/voice toggle button.
    private final class MicrophoneIcon extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private boolean keyboard;

        MicrophoneIcon() {
            super(host);
            setContentDescription("切换到语音输入");
            setFocusable(true);
            setBackground(ui.surface(0xFFE9EFE5, 16));
        }

        /**
         * The early return skips a redundant redraw. The description names the mode a tap switches
         * to, so it reads "switch to text" while the keyboard glyph is shown.
         */
        void showKeyboard(boolean value) {
            if (keyboard == value) return;
            keyboard = value;
            setContentDescription(value ? "切换到文字输入" : "切换到语音输入");
            invalidate();
        }

        @Override protected void onDraw(Canvas canvas) {
            float cx = getWidth() / 2f, cy = getHeight() / 2f;
            paint.setColor(0xFF235843); paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeWidth(dp(1.6f));
            // Keyboard glyph: a 22×16dp rounded frame, two rows of three key dots 5dp apart, and a
            // space bar line; it returns before the microphone is drawn.
            if (keyboard) {
                canvas.drawRoundRect(cx - dp(11), cy - dp(8), cx + dp(11), cy + dp(8), dp(2), dp(2), paint);
                for (int row = 0; row < 2; row++) for (int column = -1; column <= 1; column++)
                    canvas.drawPoint(cx + column * dp(5), cy - dp(4) + row * dp(4), paint);
                canvas.drawLine(cx - dp(5), cy + dp(4), cx + dp(5), cy + dp(4), paint);
                return;
            }
            // Microphone: a 7dp-wide capsule from 10dp above to 3dp below centre, a 0–180° arc
            // that sweeps through the bottom because Canvas y grows downward, then a stem and a
            // 6dp base.
            canvas.drawRoundRect(cx - dp(3.5f), cy - dp(10), cx + dp(3.5f), cy + dp(3), dp(3), dp(3), paint);
            canvas.drawArc(cx - dp(7), cy - dp(5), cx + dp(7), cy + dp(7), 0, 180, false, paint);
            canvas.drawLine(cx, cy + dp(7), cx, cy + dp(10), paint);
            canvas.drawLine(cx - dp(3), cy + dp(10), cx + dp(3), cy + dp(10), paint);
        }
    }

    private final class MessageLine extends LinearLayout {
        final Session session;
        MessageLine(Session session) { super(host); this.session = session; }
        /**
         * While the session is selecting, every touch is taken from the children, so taps on
         * buttons inside a message reach this line instead.
         */
        @Override public boolean onInterceptTouchEvent(MotionEvent ev) { return session.selecting || super.onInterceptTouchEvent(ev); }
    }

    private final class Icon extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final IconType type;

        Icon(IconType type, String description) {
            super(host);
            this.type = type;
            setContentDescription(description);
            setFocusable(true); setClickable(true);
        }

        @Override protected void onDraw(Canvas canvas) {
            // r is half the 18dp photo frame. Only PHOTO gets the outlined frame, the hill
            // polyline and the sun dot; every other type draws three filled dots stacked 6dp
            // apart.
            float cx = getWidth() / 2f, cy = getHeight() / 2f; float r = dp(9);
            paint.setColor(0xFF235843);
            if (type == IconType.PHOTO) {
                paint.setStrokeWidth(dp(1.6f)); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setStyle(Paint.Style.STROKE); canvas.drawRoundRect(cx - r, cy - r, cx + r, cy + r, dp(3), dp(3), paint);
                Path hills = new Path(); hills.moveTo(cx - r + dp(3), cy + r - dp(2)); hills.lineTo(cx + dp(2), cy - dp(1)); hills.lineTo(cx + r - dp(1), cy + dp(5)); canvas.drawPath(hills, paint);
                paint.setStyle(Paint.Style.FILL); canvas.drawCircle(cx - dp(4), cy - dp(4), dp(1.7f), paint);
                return;
            }
            paint.setStyle(Paint.Style.FILL);
            for (int i = -1; i <= 1; i++) canvas.drawCircle(cx, cy + i * dp(6), dp(1.6f), paint);
        }
    }

    /**
     * Icon treats any value other than PHOTO as MORE, so a new constant would draw the three dots
     * unless onDraw gains its own branch.
     */
    private enum IconType { PHOTO, MORE }
}
