/*
 * Builds and drives the screen where a studio project's photos, videos or voice recordings are
 * managed, and turns each button into a request against the project's REST paths. A Page holds the
 * views plus the JSON state from its last load and rebuilds every view from that state in render.
 * Each action either patches that state from the reply or calls load again. A non-empty task
 * string marks an operation in flight and blocks the other actions. Every reply callback first
 * checks active(), so replies that arrive after navigation, detach or an account change are
 * dropped. In audio mode a posted Runnable polls voice-profile progress, and a generation counter
 * discards stale poll replies.
 */
package club.lanlerex.family;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry point for the materials screens of one activity. At most one Page is current at a time,
 * and showing a new one makes the old page's pending callbacks no-ops.
 */
final class CharacterMaterials {
    private final FamilyActivity host;
    private final PilotUi ui;
    private final FamilyApi api;
    private final MaterialUpload uploader;
    /**
     * The Page last shown. Page.active() compares against this field, so replacing it silences the
     * previous page. The detach listener clears it only when it still points at the detaching
     * page.
     */
    private Page current;

    /**
     * Takes the activity's shared ui helper and builds one uploader that every Page of this
     * instance reuses.
     */
    CharacterMaterials(FamilyActivity activity, FamilyApi characterApi) {
        host = activity;
        ui = activity.ui;
        api = characterApi;
        uploader = new MaterialUpload(host, api);
    }

    /**
     * Public entry with no notice text; the id and kind are validated by the full overload.
     */
    void show(String projectId, String kind, Runnable back) {
        show(projectId, kind, back, "");
    }

    /**
     * Opens the audio page as the last wizard step for a freshly recorded asset. An id that fails
     * the lowercase UUID pattern returns without any message. Back goes to chat instead of the
     * caller. The wizard flags must be set before show(), because show() reads them to pick the
     * title, hide the upload buttons and wire finishWizard into the voice picker.
     * pendingVoiceSource makes the first successful load open the sample dialog for this recording
     * when no voice profile exists yet.
     */
    void showWizardVoice(JSONObject project, String sourceAssetId) {
        String projectId = project.optString("id");
        if (!UUID.matcher(projectId).matches()) return;
        Page page = new Page(projectId, AUDIO, () -> host.openChat(project));
        page.wizard = true;
        page.wizardRecording = sourceAssetId;
        page.pendingVoiceSource = sourceAssetId;
        current = page;
        // show() runs before load() so that the voice picker exists when apply() binds the loaded
        // selection to it.
        page.show();
        page.load("");
    }
    private static final String PROJECTS = "/api/studio/projects/";
    private static final String PHOTO = "photo";
    private static final String VIDEO = "video";
    private static final String AUDIO = "audio";
    /**
     * Used both as the busy label and as a marker that goBack() compares against, so leaving
     * during analysis asks for confirmation first.
     */
    private static final String ANALYZING = "正在分析视频";

    /**
     * 20 MiB, which is 20,971,520 bytes. Larger videos get no analyze button and fail
     * canAnalyze().
     */
    private static final long ANALYSIS_LIMIT = 20L * 1024 * 1024;
    /**
     * Default question pre-filled in the analysis dialog; the user may edit it, up to the
     * 1000-character filter.
     */
    private static final String VIDEO_QUESTION = "请描述这段视频能清楚看见的表情、动作和生活场景，区分画面细节与推测。不要猜测人物身份、拍摄时间地点或未出现在画面里的经历。";

    private void show(String projectId, String kind, Runnable back, String notice) {
        show(projectId, kind, back, notice, "");
    }

    /**
     * Rejects a null or non-matching id and any kind other than photo, video or audio with a
     * single message. Uppercase UUIDs fail because the pattern only allows lowercase hex.
     * voiceSourceId becomes the pending sample source, so the audio page can open straight into
     * the sample dialog for an asset chosen on the video page.
     */
    private void show(String projectId, String kind, Runnable back, String notice, String voiceSourceId) {
        if (projectId == null || !UUID.matcher(projectId).matches()
                || (!PHOTO.equals(kind) && !VIDEO.equals(kind) && !AUDIO.equals(kind))) {
            host.message("请先保存人物资料。");
            return;
        }
        Page page = new Page(projectId, kind, back);
        page.pendingVoiceSource = voiceSourceId;
        current = page;
        page.show();
        page.load(notice);
    }

    /**
     * Returns a copy of the MIME list so callers cannot alter the shared arrays. Any kind that is
     * neither photo nor audio falls through to the video types.
     */
    static String[] uploadTypes(String kind) {
        return (PHOTO.equals(kind) ? PHOTO_TYPES : AUDIO.equals(kind) ? AUDIO_TYPES : VIDEO_TYPES).clone();
    }

    /**
     * Called when the screen loses focus. It stops status polling and any picker playback, and
     * dismissing the sample dialog runs its dismiss listener, which stops clip playback and closes
     * the video preview.
     */
    void suspendPreview() {
        if (current == null) return;
        current.pauseVoiceProgress();
        if (current.voicePicker != null) current.voicePicker.stop();
        if (current.sampleDialog != null) current.sampleDialog.dismiss();
    }

    /**
     * Resuming resets the poll count and schedules an immediate check. Whether a check actually
     * runs is decided by trackVoiceProgress().
     */
    void resumeVoiceStatus() {
        if (current != null) current.resumeVoiceProgress();
    }

    /**
     * Only MP4 assets with a known size from 1 byte up to ANALYSIS_LIMIT qualify. A size missing
     * from the JSON reads as 0 and is rejected, as is a QuickTime or WebM upload of any size.
     */
    private static boolean supportsAnalysis(JSONObject asset) {
        return asset != null && "video/mp4".equals(asset.optString("mime"))
                && asset.optLong("size") > 0 && asset.optLong("size") <= ANALYSIS_LIMIT;
    }

    private static final String[] PHOTO_TYPES = {"image/jpeg", "image/png", "image/webp"};
    private static final String[] VIDEO_TYPES = {"video/mp4", "video/quicktime", "video/webm"};
    private static final String[] AUDIO_TYPES = {"audio/wav", "audio/x-wav", "audio/mpeg", "audio/mp4", "audio/x-m4a"};
    /**
     * Bounds of the sample-length slider and of the duration the server must report back before a
     * clip may be confirmed.
     */
    private static final int MIN_VOICE_SAMPLE_SECONDS = 5;
    private static final int MAX_VOICE_SAMPLE_SECONDS = 20;
    /**
     * Maximum number of progress polls after a resume or submit. Once reached, polling stops and
     * the status card offers a manual re-check.
     */
    private static final int VOICE_CHECK_LIMIT = 22;
    /**
     * Used with matcher().matches(), so the whole string must be a lowercase, hyphenated UUID; it
     * also guards ids built into request paths.
     */
    private static final Pattern UUID = Pattern.compile("[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}");
    /**
     * Single background thread shared by every page, so photo decodes run one at a time and in
     * request order.
     */
    private static final ExecutorService PREVIEW = Executors.newSingleThreadExecutor();


    /**
     * Decodes image bytes so the longer side ends up at roughly 1400 px or less, returning null
     * when the bytes cannot be decoded. On Android P and later the sample size is
     * ceil(longest/1400): a 4000 px photo gets 3, which gives about 1334 px. ImageDecoder failures
     * of either exception type yield null.
     */
    private static Bitmap sample(byte[] bytes) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                ImageDecoder.Source source = ImageDecoder.createSource(ByteBuffer.wrap(bytes));
                return ImageDecoder.decodeBitmap(source, (decoder, info, input) -> {
                    // Forces a software-backed bitmap instead of letting ImageDecoder pick a
                    // hardware one.
                    decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                    int dimension = Math.max(info.getSize().getWidth(), info.getSize().getHeight());
                    if (dimension > 1400) decoder.setTargetSampleSize((int) Math.ceil(dimension / 1400.0));
                });
            } catch (IOException | RuntimeException ignored) {
                return null;
            }
        }
        // Older path: a bounds-only pass reads the dimensions without allocating pixels, and a
        // missing or unparsable header gives zero sizes and null.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
        bounds.inJustDecodeBounds = false;
        bounds.inSampleSize = 1;
        // Doubles the power-of-two sample size while the result stays over 1400 px: for 4000 px it
        // tries 1, then 2 (2000 still too big), then stops at 4 (1000 px).
        int dimension = Math.max(bounds.outWidth, bounds.outHeight);
        while (dimension / bounds.inSampleSize > 1400) bounds.inSampleSize *= 2;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
    }

    /**
     * Decodes off the UI thread and hands the result, possibly null, back on the UI thread.
     * Callers must tolerate the page having gone inactive in between.
     */
    static void decodePhoto(FamilyActivity activity, byte[] bytes, Consumer<Bitmap> callback) {
        PREVIEW.execute(() -> {
            Bitmap bitmap = sample(bytes);
            activity.runOnUiThread(() -> callback.accept(bitmap));
        });
    }

    /**
     * Below 1 MiB the size rounds up to whole kilobytes, so 1500 bytes shows as "2 KB" and 0 shows
     * as "0 KB". From 1 MiB it shows one decimal, so 1,572,864 bytes gives "1.5 MB". Locale.ROOT
     * keeps the decimal point a dot on every device locale.
     */
    private static String fileSize(long bytes) {
        if (bytes < 1024L * 1024) return String.format(Locale.ROOT, "%.0f KB", Math.ceil(bytes / 1024.0));
        return String.format(Locale.ROOT, "%.1f MB", bytes / 1_048_576.0);
    }

    /**
     * Disabled views are also dimmed to 56% opacity, so the state is visible without relying on
     * the theme.
     */
    private static void setEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        view.setAlpha(enabled ? 1f : 0.56f);
    }

    /**
     * Prefers the server's message and falls back to the given text when the failure is null or
     * its message is missing or empty.
     */
    private static String message(FamilyApi.Failure failure, String fallback) {
        return failure == null || failure.message == null || failure.message.isEmpty() ? fallback : failure.message;
    }

    private static LinearLayout.LayoutParams fill() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Builds a JSONObject from alternating key and value arguments, so it expects an even count
     * with String keys at even positions. In org.json, putting a null value removes the key, which
     * is how callers leave out optional fields such as duration_seconds. A JSONException, for
     * example from a NaN or infinite number, is rethrown unchecked.
     */
    static JSONObject json(Object... values) {
        JSONObject result = new JSONObject();
        try {
            for (int i = 0; i < values.length; i += 2)
                result.put((String) values[i], values[i + 1]);
            return result;
        } catch (JSONException exception) {
            throw new IllegalArgumentException(exception);
        }
    }

    /**
     * One materials screen for one project and one kind. Its fields are the whole state between
     * loads: the project, voice profile and asset list from the last successful GET, UI-only
     * flags, and the task string that serializes operations.
     */
    final class Page {
        final FrameLayout root = new FrameLayout(host);
        final LinearLayout content = ui.column();
        final LinearLayout listing = ui.column();
        final TextView notice = ui.text("", 14, PilotUi.MUTED, false);
        final ProgressBar progress = new ProgressBar(host, null, android.R.attr.progressBarStyleHorizontal);
        /**
         * The upload button's label depends on the kind and is set in show(). The portrait button
         * only appears on the photo page.
         */
        final Button upload = ui.button("", true), portrait = ui.button("生成 AI 形象", false);
        final Button refresh = ui.button("重试加载", false);
        final LinearLayout navigation = ui.row();
        final Button enterChat = ui.button("先开始文字聊天", false);
        final Button useVideo = ui.button("选择视频", false);
        final LinearLayout voiceStatusCard = ui.column();
        final TextView voiceStatusTitle = ui.text("", 17, PilotUi.INK, true);
        final TextView voiceStatusText = ui.text("", 14, PilotUi.MUTED, false);
        final Button voiceStatusAction = ui.button("", false);
        final Button voiceReturn = ui.button("返回聊天", true);
        /**
         * One fixed Runnable instance, so removeCallbacks can cancel a poll that has already been
         * posted.
         */
        final Runnable voicePoll = this::checkVoiceProgress;
        final String path;
        final String kind;
        final boolean photos, audio;
        final Runnable back;
        /**
         * Account version captured when the page is built. active() turns false after an account
         * switch, so late replies cannot write another account's data into this page.
         */
        final int account = host.accountVersion();
        JSONObject project;
        JSONObject voiceProfile;
        CharacterVoice voicePicker;
        JSONArray assets = new JSONArray();
        /**
         * Results of the last video analysis, shown only under the card whose id equals
         * analyzedId.
         */
        JSONArray analysis;
        /**
         * firstPhoto holds a just-uploaded photo that may become the main reference automatically.
         * pendingVoiceSource is an asset for which the next load opens the sample dialog.
         * wizardRecording limits the wizard listing to that one asset.
         */
        String analyzedId = "", firstPhoto = "", pendingVoiceSource = "", wizardRecording = "";
        /**
         * Label of the operation in flight, or empty when idle. begin() sets it, each reply
         * callback clears it, and most actions refuse to start while it is non-empty.
         */
        String task = "";
        /**
         * portraitConfirmed needs the server to require a confirmed portrait and report the
         * reference as ready. restorationAvailable comes from the capabilities request, which runs
         * on photo pages only.
         */
        boolean loaded, portraitConfirmed, originalConfirmed, voiceConfirmed, restorationAvailable;
        boolean wizard, voicePollPaused;
        /**
         * voiceChecks counts polls since the last resume or submit. voicePollGeneration is bumped
         * whenever polling is reset, and a poll reply whose captured generation differs is
         * ignored.
         */
        int voiceChecks, voicePollGeneration;
        /**
         * dialog tracks the dialog most recently shown so the detach listener can dismiss it.
         * sampleDialog is the voice-sample dialog alone, which suspendPreview dismisses and whose
         * late replies check against it.
         */
        AlertDialog dialog, sampleDialog;

        Page(String projectId, String assetKind, Runnable close) {
            // The request base path. Other methods recover the project id with
            // substring(PROJECTS.length()).
            path = PROJECTS + projectId;
            kind = assetKind;
            photos = PHOTO.equals(assetKind);
            audio = AUDIO.equals(assetKind);
            back = close;
        }

        /**
         * Builds the view tree once. Several parts depend on wizard, photos and audio, so those
         * fields must be set before this call. It installs the root as the activity's content,
         * with goBack as the back handler.
         */
        void show() {
            root.setBackgroundColor(PilotUi.PAPER);
            ScrollView scroll = new ScrollView(host) {
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    // Caps the scroll view's width at 540 dp while keeping the parent's measure
                    // mode. Together with the centered gravity below, this centres the column on
                    // wide screens.
                    int width = Math.min(MeasureSpec.getSize(widthMeasureSpec), ui.dp(540));
                    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.getMode(widthMeasureSpec)),
                            heightMeasureSpec);
                }
            };
            root.addView(scroll, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
            scroll.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            content.setPadding(ui.dp(22), ui.dp(18), ui.dp(22), ui.dp(24));
            LinearLayout header = ui.row();
            header.setGravity(Gravity.CENTER_VERTICAL);
            Button backButton = ui.button("‹", false);
            backButton.setTextSize(23);
            backButton.setContentDescription(wizard ? "返回聊天" : "返回");
            backButton.setOnClickListener(view -> goBack());
            header.addView(backButton,
                    new LinearLayout.LayoutParams(ui.dp(48), ViewGroup.LayoutParams.WRAP_CONTENT));
            ui.gap(header, 11);
            TextView title = ui.text(
                    wizard ? "新建人物 · 3 / 3" : photos ? "人物形象" : audio ? "人物声音" : "视频资料",
                    24,
                    PilotUi.INK,
                    true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                title.setAccessibilityHeading(true);
            }
            header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            content.addView(header);
            ui.gap(content, 14);
            content.addView(ui.text(wizard
                            ? (wizardRecording.isEmpty()
                            ? "试听并选择喜欢的声音，提交后就进入聊天。"
                            : "先试听亲人的声音，确认制作后就可以先去聊天。")
                            : photos
                            ? "选一张五官清晰的正面单人照，眼神越自然，通话时越像本人哦。你也可以先修复老照片。"
                            : audio ? "找一段 5～20 秒亲人清晰说话的语音或视频，尽量安静、没有背景音乐。找不到以前的录音，也可以试听下方的声音，挑一个最熟悉的。"
                            : "可以分析视频里的动作和生活场景，把熟悉的习惯补进资料。",
                    16, PilotUi.INK, false));
            // The voice picker reloads this page after its own changes and, in the wizard only,
            // finishes the wizard through finishWizard. The status card is built here but added to
            // the page only outside the wizard.
            if (audio) {
                ui.gap(content, 14);
                voicePicker = new CharacterVoice(host, api, path, this::load,
                        wizard ? this::finishWizard : null);
                voiceStatusCard.setBackground(ui.surface(PilotUi.WHITE, 16));
                voiceStatusCard.setPadding(ui.dp(16), ui.dp(14), ui.dp(16), ui.dp(14));
                voiceStatusCard.addView(voiceStatusTitle, fill());
                ui.gap(voiceStatusCard, 5);
                voiceStatusText.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
                voiceStatusCard.addView(voiceStatusText, fill());
                voiceStatusCard.addView(voicePicker.cloneControls, fill());
                voiceStatusCard.addView(voiceReturn, fill());
                voiceStatusCard.addView(voiceStatusAction, fill());
                // Reads the project field when clicked, not when built, so it uses the latest
                // loaded project.
                voiceReturn.setOnClickListener(view -> host.openChat(project));
                voiceReturn.setVisibility(View.GONE);
                voiceStatusCard.setVisibility(View.GONE);
                voiceStatusAction.setVisibility(View.GONE);
                if (!wizard) content.addView(voiceStatusCard, fill());
            }
            ui.gap(content, 18);
            upload.setText(photos ? "选择并上传照片" : audio ? "选择录音" : "选择并上传视频");
            upload.setOnClickListener(view -> pick(kind));
            if (!wizard) content.addView(upload, fill());
            if (audio && !wizard) {
                ui.gap(content, 6);
                useVideo.setOnClickListener(view -> pick(VIDEO));
                content.addView(useVideo, fill());
            }
            ui.gap(content, 12);
            notice.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            content.addView(notice, fill());
            progress.setMax(100);
            progress.setVisibility(View.GONE);
            content.addView(progress,
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(12)));
            refresh.setOnClickListener(view -> load(""));
            content.addView(refresh, fill());
            ui.gap(content, 6);
            // The other setup page to link to: photos leads to audio, audio to photos, and the
            // video page also to audio.
            String other = photos ? AUDIO : audio ? PHOTO : AUDIO;
            if (!wizard) {
                addAction(navigation, photos ? "继续设置声音" : audio ? "查看人物形象" : "去确认人物声音", true,
                        () -> navigate(other));
                ui.gap(navigation, 8);
            }
            enterChat.setTextSize(14);
            // Opens chat only when idle and a project is loaded, since load failures null the
            // project.
            enterChat.setOnClickListener(view -> {
                if (task.isEmpty() && project != null) host.openChat(project);
            });
            navigation.addView(enterChat,
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            content.addView(navigation, fill());
            ui.gap(content, 13);
            content.addView(listing, fill());
            if (photos) {
                ui.gap(content, 8);
                portrait.setOnClickListener(view -> openPortrait());
                content.addView(portrait, fill());
            }
            // The picker panel is hidden only in the wizard when a specific recording is being
            // used.
            if (audio && (!wizard || wizardRecording.isEmpty())) {
                ui.gap(content, 16);
                content.addView(voicePicker.panel, fill());
            }
            root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View attached) {
                }

                @Override
                public void onViewDetachedFromWindow(View detached) {
                    pauseVoiceProgress();
                    if (dialog != null) dialog.dismiss();
                    if (voicePicker != null) voicePicker.close();
                    if (current == Page.this) current = null;
                    project = null;
                    voiceProfile = null;
                    assets = new JSONArray();
                    analysis = null;
                }
            });
            host.install(root, this::goBack);
            // Photo pages also ask whether photo restoration is offered. The page re-renders only
            // if a load has already succeeded, because otherwise the pending load's render will
            // pick up the flag.
            if (photos) api.request("GET", "/api/studio/capabilities", null, (capabilities, failure) -> {
                if (!active()) return;
                if (failure == null && capabilities != null) {
                    restorationAvailable = capabilities.optBoolean("photo_restoration");
                    if (loaded) render();
                }
            });
        }

        /**
         * True only while this is the current page, its root is attached, the account has not
         * changed and the activity is alive. Every async callback checks it before touching views
         * or state.
         */
        boolean active() {
            return current == this && root.isAttachedToWindow() && account == host.accountVersion()
                    && !host.isFinishing() && !host.isDestroyed();
        }

        /**
         * Leaves the wizard for chat and shows the given message there. It does nothing without a
         * loaded project.
         */
        void finishWizard(String message) {
            if (!active() || project == null) return;
            host.openChat(project);
            host.message(message);
        }

        /**
         * Replaces this page with the other kind for the same project, keeping the same back
         * action. It is ignored while an operation runs.
         */
        void navigate(String targetKind) {
            if (active() && task.isEmpty())
                CharacterMaterials.this.show(path.substring(PROJECTS.length()), targetKind, back);
        }

        /**
         * False when no project is loaded, when access is not authorized or when the project is
         * archived. Many checks below call project.optBoolean right after writable(), which is
         * only reached when project is non-null.
         */
        boolean writable() {
            return project != null && project.optBoolean("authorized")
                    && !"archived".equals(project.optString("status"));
        }

        /**
         * While a video analysis runs, leaving needs confirmation; any other state leaves at once.
         */
        void goBack() {
            if (ANALYZING.equals(task)) {
                present(new AlertDialog.Builder(host)
                        .setTitle("视频正在分析")
                        .setMessage("返回制作页后，本次分析仍会继续。请留在本页查看结果。")
                        .setNegativeButton("继续等待", null)
                        .setPositiveButton("返回制作页", (confirmation, button) -> back.run())
                        .create());
                return;
            }
            back.run();
        }

        /**
         * An empty message hides the notice entirely instead of leaving a blank line.
         */
        void status(String message) {
            notice.setText(message);
            notice.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
        }

        /**
         * Starts an operation. It cancels any posted poll and invalidates one in flight, marks the
         * page busy, shows the label with an ellipsis and re-renders so the action buttons turn
         * disabled. The matching reply callback must clear task again.
         */
        void begin(String message) {
            resetVoicePoll();
            task = message;
            status(message + "…");
            render();
        }

        /**
         * Reloads the project, assets and voice state and re-renders. prefix is shown as the
         * result notice; on failure it is followed by the error text. After an upload it may
         * instead promote the first photo or open the sample dialog.
         */
        void load(String prefix) {
            begin("正在读取资料");
            api.request("GET", path, null, (body, failure) -> {
                if (!active()) return;
                task = "";
                // A failed request or a body without project and assets both count as failure. The
                // asset list is dropped only for 401, 403 or 404, so a transient error keeps the
                // previous cards visible, while project and loaded are cleared either way.
                if (failure != null || !apply(body)) {
                    if (failure != null
                            && (failure.status == 401 || failure.status == 403 || failure.status == 404)) {
                        assets = new JSONArray();
                        analysis = null;
                    }
                    project = null;
                    loaded = false;
                    status(prefix.isEmpty()
                            ? message(failure, "无法读取人物资料，请重试。")
                            : prefix + " " + message(failure, "无法刷新资料，请重试。"));
                } else {
                    String message = prefix;
                    if (message.isEmpty()) {
                        // With no prefix, a read-only project gets a notice explaining that
                        // materials can only be viewed.
                        message = writable() ? "" : "此人物的素材目前只能查看。";
                    }
                    status(message);
                    // Auto-selects the main reference after the very first photo upload. This
                    // happens only when the user owns a writable project with no reference or
                    // avatar id set and the uploaded asset is the only usable photo. setMain
                    // starts its own request and renders when that returns, so this path skips the
                    // render below.
                    if (!firstPhoto.isEmpty()) {
                        String uploaded = firstPhoto;
                        firstPhoto = "";
                        JSONObject tuning = project.optJSONObject("tuning");
                        JSONObject profile = project.optJSONObject("profile");
                        boolean selected = tuning != null && UUID.matcher(tuning.optString("reference_photo_id")).matches()
                                || profile != null && UUID.matcher(profile.optString("avatar_photo_id")).matches();
                        if (writable() && project.optBoolean("is_owner") && !selected
                                && availablePhotos() == 1 && find(uploaded) != null) {
                            setMain(uploaded, false);
                            return;
                        }
                    }
                }
                render();
                // On the audio page, a successful load starts progress polling at once, and a
                // pending source opens the sample dialog only if no voice profile exists yet.
                if (audio && loaded) {
                    scheduleVoiceProgress(0);
                    if (!pendingVoiceSource.isEmpty()) {
                        String sourceId = pendingVoiceSource;
                        pendingVoiceSource = "";
                        if (voiceProfile == null) selectSample(sourceId);
                    }
                }
            });
        }

        /**
         * Copies one project response into the page state and returns false, leaving the state
         * untouched, when the project object or assets array is missing. A missing voice_profile
         * becomes null, which other methods read as no voice made yet.
         */
        boolean apply(JSONObject body) {
            if (body == null || body.optJSONObject("project") == null || body.optJSONArray("assets") == null)
                return false;
            project = body.optJSONObject("project");
            voiceProfile = body.optJSONObject("voice_profile");
            JSONObject selection = body.optJSONObject("voice_selection");
            voiceConfirmed = body.optBoolean("voice_reply_available");
            if (voicePicker != null) voicePicker.bind(selection, project);
            JSONObject media = body.optJSONObject("trial_media");
            portraitConfirmed = media != null
                    && media.optBoolean("requires_confirmed_portrait")
                    && media.optBoolean("reference_ready");
            originalConfirmed = media != null && media.optBoolean("original_confirmed");
            assets = body.optJSONArray("assets");
            loaded = true;
            // Clears the previous analysis when its video is no longer in the asset list.
            if (analysis != null && find(analyzedId) == null) {
                analysis = null;
                analyzedId = "";
            }
            return true;
        }

        /**
         * Linear search by id over the last loaded assets; it returns null when the id is absent
         * or the list is empty.
         */
        JSONObject find(String assetId) {
            for (int i = 0; i < assets.length(); i++) {
                JSONObject asset = assets.optJSONObject(i);
                if (asset != null && assetId.equals(asset.optString("id"))) return asset;
            }
            return null;
        }

        /**
         * Counts the photos that are usable: kind photo, status ready and not flagged for
         * replacement. Upload and load use it to detect the first photo.
         */
        int availablePhotos() {
            int total = 0;
            for (int i = 0; i < assets.length(); i++) {
                JSONObject asset = assets.optJSONObject(i);
                if (asset == null || !PHOTO.equals(asset.optString("kind"))
                        || !"ready".equals(asset.optString("status"))
                        || "replace".equals(asset.optString("review"))) continue;
                total++;
            }
            return total;
        }

        /**
         * Rebuilds every dynamic view from the current state. It disables actions while busy,
         * shows owner-only controls, and recreates the asset list from scratch. It can run before
         * any load because writable() handles a null project.
         */
        void render() {
            boolean free = task.isEmpty();
            setEnabled(upload, free && writable());
            // Owner controls need a writable project whose is_owner flag is set; viewers of an
            // authorized project only see the listing.
            boolean owner = writable() && project.optBoolean("is_owner");
            if (voicePicker != null) voicePicker.setEditable(owner, free);
            if (audio) {
                useVideo.setVisibility(owner ? View.VISIBLE : View.GONE);
                setEnabled(useVideo, free && owner);
                renderVoiceStatus(owner, free);
            }
            navigation.setVisibility(owner && free ? View.VISIBLE : View.GONE);
            enterChat.setText(voiceConfirmed ? "开始聊天" : "先开始文字聊天");
            if (photos) {
                JSONObject tuning = project == null ? null
                        : project.optJSONObject("tuning");
                // The portrait button needs a usable source photo: the tuning reference id, or
                // failing that the profile avatar id, must be a valid UUID.
                String id = tuning == null ? "" : tuning.optString("reference_photo_id");
                if (!UUID.matcher(id).matches() && project != null && project.optJSONObject("profile") != null)
                    id = project.optJSONObject("profile").optString("avatar_photo_id");
                boolean ready = UUID.matcher(id).matches();
                portrait.setVisibility(writable() && project.optBoolean("is_owner") && ready
                        ? View.VISIBLE : View.GONE);
                portrait.setText(portraitConfirmed && !originalConfirmed ? "查看或重新生成 AI 形象" : "生成 AI 形象");
                setEnabled(portrait, free);
            }
            // When the voice picker has a request on record, the retry button turns into a refresh
            // of the voice-selection progress and stays visible after a successful load.
            boolean failedLoad = voicePicker != null && voicePicker.hasRequest();
            refresh.setText(failedLoad ? "刷新选声进度" : "重试加载");
            refresh.setVisibility(free && (!loaded || failedLoad) ? View.VISIBLE : View.GONE);
            listing.removeAllViews();
            int displayed = 0;
            for (int i = 0; i < assets.length(); i++) {
                JSONObject asset = assets.optJSONObject(i);
                if (asset == null) continue;
                String type = asset.optString("kind");
                // Shows assets of this page's kind; the audio page also lists videos, because a
                // voice sample can be cut from a video.
                if (!kind.equals(type) && (!audio || !VIDEO.equals(type))) continue;
                String assetId = asset.optString("id");
                // The wizard lists only the recording it was opened for, and invalid ids are
                // skipped. The gap goes before every card except the first.
                if (wizard && !wizardRecording.equals(assetId)) continue;
                if (!UUID.matcher(assetId).matches()) continue;
                if (displayed++ > 0) ui.gap(listing, 12);
                addAsset(asset, assetId, free);
            }
            // The empty-list hint appears only after a successful load, so a failed load shows no
            // misleading text.
            if (loaded && displayed == 0 && !wizard) {
                listing.addView(ui.text(photos ? "还没有上传人物照片。"
                        : audio ? "可从手机选择视频或录音。" : "还没有上传视频。", 14, PilotUi.MUTED, false));
            }
        }

        /**
         * Builds one asset card: a title, a state line with the size, and the actions this asset
         * allows for the current role. Example: a ready main reference that is also the avatar,
         * 2,500,000 bytes, with no confirmed portrait, reads main reference · chat avatar · 2.4
         * MB.
         */
        void addAsset(JSONObject asset, String assetId, boolean free) {
            LinearLayout card = ui.column();
            card.setBackground(ui.surface(PilotUi.WHITE, 16));
            card.setPadding(ui.dp(15), ui.dp(12), ui.dp(15), ui.dp(12));
            boolean ready = "ready".equals(asset.optString("status"));
            boolean replacement = "replace".equals(asset.optString("review"));
            boolean main = photos && isMain(assetId);
            if (main && ready && !replacement) {
                card.addView(ui.text("目前已选中图片", 14, PilotUi.GREEN, true), fill());
                ui.gap(card, 4);
            }
            String defaultTitle = photos ? "照片" :
                    AUDIO.equals(asset.optString("kind")) ? "录音" : "视频";
            String assetTitle = asset.optString("name", defaultTitle);
            card.addView(ui.text(assetTitle, 17, PilotUi.INK, true));
            ui.gap(card, 4);
            boolean avatar = photos && isAvatar(assetId);
            boolean generated = photos && asset.optBoolean("generated_portrait");
            boolean analyzable = supportsAnalysis(asset);
            long assetSize = asset.optLong("size");
            String state = !ready ? "上传未完成"
                    : replacement ? "资料需更换"
                    : main && avatar ? "主参考照 · 聊天头像"
                    : main ? "主参考照" : avatar ? "聊天头像" : "已上传";
            // Once the portrait is confirmed, the main photo's label instead says whether the
            // original photo or the generated image is in use, and the avatar suffix is kept.
            if (main && portraitConfirmed)
                state = (originalConfirmed ? "正在使用 · 参考照片" : "正在使用 · AI 形象")
                        + (avatar ? " · 聊天头像" : "");
            state = state + (assetSize > 0 ? " · " + fileSize(assetSize) : "");
            card.addView(ui.text(state, 14, main || avatar ? PilotUi.GREEN : PilotUi.MUTED, main || avatar));
            if (!ready) {
                card.addView(ui.text("重新选择同一个文件可继续上传。", 13, PilotUi.MUTED, false));
            } else if (photos) {
                // Offers to use this photo unless it is already the confirmed main one. A
                // generated image is set directly as the main reference; an original needs the
                // rights confirmation dialog.
                if (writable() && project.optBoolean("is_owner") && !replacement
                        && (!main || !portraitConfirmed)) {
                    ui.gap(card, 8);
                    Button useMain = ui.button(generated ? "使用这张 AI 形象" : "使用这张原照", true);
                    setEnabled(useMain, free);
                    useMain.setOnClickListener(view -> {
                        if (generated) setMain(assetId, false);
                        else confirmOriginal(assetId, assetTitle);
                    });
                    card.addView(useMain, fill());
                }
                ui.gap(card, 9);
                LinearLayout actions = ui.row();
                addAction(actions, "查看照片", free && loaded,
                        () -> viewPhoto(assetId, assetTitle));
                // Only original, non-main photos can be picked as the source for generating a new
                // portrait.
                if (!main && !generated && !replacement && writable()
                        && project.optBoolean("is_owner")) {
                    ui.gap(actions, 8);
                    addAction(actions, "选作生成参考", free,
                            () -> confirmGenerationSource(assetId));
                }
                card.addView(actions, fill());
                if (!replacement && writable()) {
                    // Restoration needs the server capability, an owner, and a non-generated photo
                    // that is not the confirmed main one, unless the confirmation was of the
                    // original photo.
                    if (restorationAvailable && project.optBoolean("is_owner")
                            && !generated && (!main || !portraitConfirmed || originalConfirmed)) {
                        ui.gap(card, 8);
                        Button repair = ui.button("修复老照片", false);
                        setEnabled(repair, free);
                        repair.setOnClickListener(view -> openRestoration(assetId));
                        card.addView(repair, fill());
                    }
                    ui.gap(card, 8);
                    Button avatarAction = ui.button(avatar ? "清除聊天头像" : "设为聊天头像", false);
                    avatarAction.setTextSize(14);
                    setEnabled(avatarAction, free);
                    // Passing an empty id clears the avatar, so the same button toggles.
                    avatarAction.setOnClickListener(view -> setAvatar(avatar ? "" : assetId));
                    card.addView(avatarAction, fill());
                }
            } else if (!replacement && writable() && project.optBoolean("is_owner")) {
                if (voiceProfile == null) {
                    ui.gap(card, 8);
                    Button sample = ui.button(audio ? "试听这段原声" : "用视频里的声音", false);
                    setEnabled(sample, free);
                    sample.setOnClickListener(view -> {
                        if (audio) selectSample(assetId);
                        else CharacterMaterials.this.show(path.substring(PROJECTS.length()), AUDIO, back, "", assetId);
                    });
                    card.addView(sample, fill());
                }
                // Analysis is only offered on the video page, and only for assets that pass
                // supportsAnalysis.
                if (!audio && analyzable) {
                    ui.gap(card, 9);
                    Button analyze = ui.button("分析视频", false);
                    setEnabled(analyze, free);
                    analyze.setOnClickListener(view -> confirmAnalysis(assetId, assetTitle));
                    card.addView(analyze, fill());
                }
            }
            // Results attach under the video they belong to, and only on the video page.
            if (!photos && !audio && assetId.equals(analyzedId) && analysis != null)
                appendAnalysis(card);
            listing.addView(card, fill());
        }

        /**
         * Buttons in a row share its width equally through weight 1.
         */
        void addAction(LinearLayout row, String label, boolean enabled, Runnable action) {
            Button button = ui.button(label, false);
            button.setTextSize(14);
            setEnabled(button, enabled);
            button.setOnClickListener(view -> action.run());
            row.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }

        /**
         * A photo is the main reference when its id equals tuning.reference_photo_id; this is
         * false with no project or no tuning.
         */
        boolean isMain(String assetId) {
            JSONObject tuning = project == null ? null
                    : project.optJSONObject("tuning");
            return tuning != null && assetId.equals(tuning.optString("reference_photo_id"));
        }

        boolean isAvatar(String assetId) {
            JSONObject profile = project == null ? null
                    : project.optJSONObject("profile");
            return profile != null && assetId.equals(profile.optString("avatar_photo_id"));
        }

        /**
         * Opens the system picker for the given kind and uploads the chosen file. The picker's
         * callback re-checks everything, because the page may have changed, gone busy or become
         * read-only while the picker was open. The audio page can also upload a video kind.
         */
        void pick(String pickKind) {
            if (!task.isEmpty() || !writable()) return;
            Consumer<Uri> consumer = uri -> {
                if (uri == null || !active() || !task.isEmpty() || !writable()) return;
                begin("正在上传");
                progress.setVisibility(View.VISIBLE);
                progress.setIndeterminate(true);
                uploader.upload(path.substring(PROJECTS.length()), pickKind, uri,
                        percent -> {
                            if (!active()) return;
                            progress.setIndeterminate(percent < 0);
                            if (percent >= 0) progress.setProgress(percent);
                        }, (body, failure) -> {
                            if (!active()) return;
                            progress.setVisibility(View.GONE);
                            task = "";
                            if (failure == null) {
                                // availablePhotos() still counts the list from before this upload,
                                // so a zero means this is the first usable photo and load may
                                // promote it to main reference.
                                if (photos && body != null && availablePhotos() == 0
                                        && UUID.matcher(body.optString("id")).matches())
                                    firstPhoto = body.optString("id");
                                // A new recording or video on a page with no voice profile becomes
                                // the pending source, so the reload opens the sample dialog for
                                // it.
                                if (audio && voiceProfile == null && body != null
                                        && UUID.matcher(body.optString("id")).matches())
                                    pendingVoiceSource = body.optString("id");
                                load(photos ? "照片已上传，可以直接使用原照。"
                                        : audio ? "素材已上传，可以试听原声。" : "视频已上传。");
                            } else if (failure.status == 401 || failure.status == 403 || failure.status == 404) {
                                load(failure.message);
                            } else {
                                status(message(failure, "上传未完成，请重新选择同一个文件。"));
                                render();
                            }
                        });
            };
            if (PHOTO.equals(pickKind)) host.pickPhotoUri(consumer);
            else host.pickDocument(uploadTypes(pickKind), consumer);
        }

        /**
         * Switching the generation source only needs confirmation once a portrait is confirmed. In
         * both cases setMain runs with afterPortrait set, so the portrait preview opens after
         * saving.
         */
        void confirmGenerationSource(String assetId) {
            if (!portraitConfirmed) {
                setMain(assetId, true);
                return;
            }
            present(new AlertDialog.Builder(host)
                    .setTitle("更换参考照片？")
                    .setMessage("更换后，确认新的原照或生成形象即可恢复人物画面。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("更换并继续", (confirmation, button) -> setMain(assetId, true))
                    .create());
        }

        /**
         * Saves a photo as the main reference by patching tuning together with the loaded
         * revision, or -1 when the project has none. It returns silently when busy, read-only,
         * already main, or when the asset is not a ready photo that is fit for use.
         */
        void setMain(String assetId, boolean afterPortrait) {
            JSONObject asset = find(assetId);
            if (!task.isEmpty() || !writable() || asset == null
                    || !PHOTO.equals(asset.optString("kind")) || !"ready".equals(asset.optString("status"))
                    || "replace".equals(asset.optString("review")) || isMain(assetId)) return;
            JSONObject body = json("revision", project.optInt("revision", -1),
                    "tuning", json("reference_photo_id", assetId));
            begin("正在保存主参考照");
            api.request("PATCH", path, body, (reply, failure) -> {
                if (!active()) return;
                task = "";
                // A failure or an unusable reply triggers a full reload, because the saved state
                // is then unknown.
                if (failure == null && apply(reply)) {
                    // When called for generation, it hands off to openPortrait and skips the
                    // status and render below.
                    if (afterPortrait && project.optBoolean("is_owner")) {
                        openPortrait();
                        return;
                    }
                    status(asset.optBoolean("generated_portrait") ? "已使用这张 AI 形象。"
                            : "照片已就绪，可以直接使用原照。");
                } else {
                    load(message(failure, "未确认保存结果，请核对当前主参考照。"));
                    return;
                }
                render();
            });
        }

        /**
         * The preview's completion callback reopens the photo page for this project with the
         * notice it passes back.
         */
        void openPortrait() {
            String projectId = path.substring(PROJECTS.length());
            new PortraitPreview(host, api, path,
                    notice -> CharacterMaterials.this.show(projectId, PHOTO, back, notice)).show();
        }

        void confirmOriginal(String assetId, String title) {
            present(new AlertDialog.Builder(host)
                    .setTitle("使用这张原照？")
                    .setMessage(title + "\n\n这张照片将用作视频通话、聊天照片和短片的人物参考。请确认你有权使用这张照片。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("确认使用", (confirmation, button) -> useOriginal(assetId))
                    .create());
        }

        /**
         * Confirms an original, non-generated photo as the character image. Success requires the
         * reply to report original_confirmed for this exact asset id. Both outcomes reload, and
         * load's own begin and reply leave the page idle again.
         */
        void useOriginal(String assetId) {
            JSONObject asset = find(assetId);
            if (!active() || !task.isEmpty() || !writable() || !project.optBoolean("is_owner")
                    || asset == null || !PHOTO.equals(asset.optString("kind"))
                    || !"ready".equals(asset.optString("status"))
                    || "replace".equals(asset.optString("review"))
                    || asset.optBoolean("generated_portrait")) return;
            JSONObject body = json("revision", project.optInt("revision", -1),
                    "asset_id", assetId);
            begin("正在保存人物形象");
            api.request("POST", path + "/portrait-preview/use-original", body, (reply, failure) -> {
                if (!active()) return;
                if (failure == null && reply != null && reply.optBoolean("original_confirmed")
                        && assetId.equals(reply.optString("reference_photo_id"))) {
                    load("已使用这张原照。");
                } else {
                    load(message(failure, "未能确认人物形象，请核对后重试。"));
                }
            });
        }

        /**
         * The restoration flow gets the current revision when opened and reopens the photo page
         * with its result notice.
         */
        void openRestoration(String assetId) {
            if (!active() || !task.isEmpty() || !writable() || !project.optBoolean("is_owner")) return;
            String projectId = path.substring(PROJECTS.length());
            new PhotoRestoration(host, api, path, assetId, project.optInt("revision", -1),
                    notice -> CharacterMaterials.this.show(projectId, PHOTO, back, notice)).show();
        }

        /**
         * Sets the chat avatar, or clears it when the id is empty. A non-empty id must be a ready
         * photo that is fit for use; otherwise it returns without a request.
         */
        void setAvatar(String assetId) {
            if (!task.isEmpty() || !writable()) return;
            if (!assetId.isEmpty()) {
                JSONObject asset = find(assetId);
                if (asset == null || !PHOTO.equals(asset.optString("kind"))
                        || !"ready".equals(asset.optString("status"))
                        || "replace".equals(asset.optString("review"))) return;
            }
            JSONObject body = json("revision", project.optInt("revision", -1),
                    "profile", json("avatar_photo_id", assetId));
            begin("正在保存聊天头像");
            api.request("PATCH", path, body, (reply, failure) -> {
                if (!active()) return;
                task = "";
                if (failure == null && apply(reply)) {
                    status(assetId.isEmpty() ? "已恢复默认头像。"
                            : "已设为聊天头像，主参考照保持原样。");
                } else {
                    load(message(failure, "未确认保存结果，请核对当前聊天头像。"));
                    return;
                }
                render();
            });
        }

        /**
         * Fills the voice status card for owners. With no profile it invites a selection. A ready
         * or failed profile offers removal or a retry of the clip. A processing profile shows
         * progress, plus a manual re-check once the poll limit is reached. The return-to-chat
         * button shows only when the cloned voice is ready and in use.
         */
        void renderVoiceStatus(boolean owner, boolean free) {
            voiceStatusCard.setVisibility(owner ? View.VISIBLE : View.GONE);
            if (!owner) return;
            voiceStatusAction.setVisibility(View.GONE);
            String status = voiceProfile == null ? ""
                    : voiceProfile.optString("status");
            boolean ready = "ready".equals(status);
            boolean using = ready && voicePicker.cloneInUse();
            voiceReturn.setVisibility(using ? View.VISIBLE : View.GONE);
            setEnabled(voiceReturn, free && using);
            voicePicker.cloneControls.setVisibility(ready ? View.VISIBLE : View.GONE);
            if (voiceProfile == null) {
                voiceStatusTitle.setText("制作本人声音");
                voiceStatusText.setText("选择素材后，先听一段原声。");
                return;
            }
            String sourceId = voiceProfile.optString("asset_id");
            // Any status other than processing is treated as finished: ready gets a removal
            // action, and everything else is offered a new clip through the same removal dialog.
            if (!"processing".equals(status)) {
                voiceStatusTitle.setText(ready ? (using ? "人物声音 · 使用中" : "声音已做好")
                        : "这次声音没有做好");
                voiceStatusText.setText(ready
                        ? (using ? "现在可以回到聊天。" : "先听复刻效果，满意后设为人物声音。")
                        : "可以重新选一段清楚的本人独白。");
                voiceStatusAction.setText(ready ? "移除复刻声音" : "重新选片段");
                voiceStatusAction.setVisibility(View.VISIBLE);
                voiceStatusAction.setOnClickListener(view ->
                        confirmRemoveVoice(sourceId, !ready));
                setEnabled(voiceStatusAction, free);
                return;
            }
            voiceStatusTitle.setText("正在仔细记住 TA 的声音…");
            voiceStatusText.setText(voiceChecks >= VOICE_CHECK_LIMIT
                    ? "可以离开本页，回来时会自动查看结果。"
                    : "你可以先去文字聊天，稍后回来就能查看进度。做好后会在这里显示试听按钮。");
            if (voiceChecks >= VOICE_CHECK_LIMIT) {
                voiceStatusAction.setText("再查一次进度");
                voiceStatusAction.setOnClickListener(view -> resumeVoiceProgress());
                voiceStatusAction.setVisibility(View.VISIBLE);
                setEnabled(voiceStatusAction, free);
            }
        }

        /**
         * Cancels the posted poll and bumps the generation, so a poll request already on the
         * network is ignored when it returns.
         */
        void resetVoicePoll() {
            root.removeCallbacks(voicePoll);
            voicePollGeneration++;
        }

        void pauseVoiceProgress() {
            voicePollPaused = true;
            resetVoicePoll();
        }

        /**
         * Clears both the pause and the count, so a manual re-check gets a fresh budget of
         * VOICE_CHECK_LIMIT polls.
         */
        void resumeVoiceProgress() {
            voicePollPaused = false;
            voiceChecks = 0;
            resetVoicePoll();
            scheduleVoiceProgress(0);
        }

        /**
         * Polling continues only on an active audio page, not paused, for an owner of a writable
         * project whose voice profile is still processing.
         */
        boolean trackVoiceProgress() {
            return audio && !voicePollPaused && active() && writable()
                    && project.optBoolean("is_owner") && voiceProfile != null
                    && "processing".equals(voiceProfile.optString("status"));
        }

        /**
         * Any earlier post is removed first, so there is at most one poll queued.
         */
        void scheduleVoiceProgress(long delay) {
            root.removeCallbacks(voicePoll);
            if (trackVoiceProgress() && voiceChecks < VOICE_CHECK_LIMIT) {
                root.postDelayed(voicePoll, delay);
            }
        }

        /**
         * Asks the server for the voice-profile status. While another operation runs, it retries
         * in 3 s without using up a check. A finished profile, or none, triggers a reload. Auth or
         * not-found errors reload with the message. Otherwise it polls again: 3.5 s after checks
         * one to five, then 12 s, so the 22nd and last check comes roughly 210 s after the first.
         */
        void checkVoiceProgress() {
            if (!trackVoiceProgress()) return;
            if (!task.isEmpty()) {
                scheduleVoiceProgress(3000);
                return;
            }
            int generation = voicePollGeneration;
            voiceChecks++;
            api.request("GET", path + "/voice-profile", null, (reply, failure) -> {
                if (!trackVoiceProgress() || generation != voicePollGeneration) return;
                JSONObject profile = reply == null ? null : reply.optJSONObject("profile");
                if (failure == null && reply != null
                        && (profile == null
                        || !"processing".equals(profile.optString("status")))) {
                    load("");
                    return;
                }
                if (failure != null && (failure.status == 401 || failure.status == 403
                        || failure.status == 404)) {
                    load(failure.message);
                    return;
                }
                // Other failures, such as timeouts, just count as a check and poll again.
                long delay = voiceChecks < 6 ? 3500 : 12000;
                renderVoiceStatus(true, task.isEmpty());
                scheduleVoiceProgress(delay);
            });
        }

        /**
         * Shows the dialog for choosing and hearing a 5 to 20 second clip from a recording or
         * video and submitting it for voice cloning. The confirm button stays disabled until a
         * clip has started playing, and any edit to start, mode or length disables it again.
         */
        void selectSample(String sourceId) {
            /**
             * Settings of the clip that was last heard, required before submitting.
             * Equality and hash code compare revision, start and manualSeconds together.
             */
            record Audition(int revision, double start, int manualSeconds) {}

            // Only owners of a writable audio page with no existing voice profile may pick a
            // sample, and only from a ready asset that is fit for use.
            if (!audio || !active() || !task.isEmpty() || !writable()
                    || !project.optBoolean("is_owner") || voiceProfile != null) return;
            JSONObject asset = find(sourceId);
            if (asset == null || !"ready".equals(asset.optString("status"))
                    || "replace".equals(asset.optString("review"))) return;
            boolean video = VIDEO.equals(asset.optString("kind"));
            LinearLayout body = ui.column();
            body.setPadding(ui.dp(22), ui.dp(6), ui.dp(22), ui.dp(8));
            body.addView(ui.text(asset.optString("name", video ? "视频" : "录音"),
                    15, PilotUi.INK, true));
            body.addView(ui.text("先听一段原声，确认是本人在说话。", 15, PilotUi.INK, false));
            ui.gap(body, 8);
            Button adjust = ui.button("调整片段", false);
            body.addView(adjust);
            LinearLayout sampleTools = ui.column();
            sampleTools.setVisibility(View.GONE);
            body.addView(sampleTools);
            LinearLayout videoPreview = ui.column();
            if (video) sampleTools.addView(videoPreview);
            EditText start = new EditText(host);
            start.setId(View.generateViewId());
            TextView startLabel = ui.text("独白开始时间（秒）", 14, PilotUi.INK, true);
            startLabel.setLabelFor(start.getId());
            sampleTools.addView(startLabel);
            start.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            start.setSingleLine(true);
            start.setHint("0");
            start.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
            sampleTools.addView(start);
            CheckBox manual = new CheckBox(host);
            manual.setText("手动设置片段长度");
            sampleTools.addView(manual);
            LinearLayout durationBox = ui.column();
            durationBox.setVisibility(View.GONE);
            sampleTools.addView(durationBox);
            TextView durationLabel = ui.text("片段长度 · 20 秒", 14, PilotUi.INK, true);
            durationBox.addView(durationLabel);
            SeekBar duration = new SeekBar(host);
            duration.setId(View.generateViewId());
            durationLabel.setLabelFor(duration.getId());
            duration.setMin(MIN_VOICE_SAMPLE_SECONDS);
            duration.setMax(MAX_VOICE_SAMPLE_SECONDS);
            duration.setProgress(MAX_VOICE_SAMPLE_SECONDS);
            durationBox.addView(duration);
            Button listen = ui.button("试听原声", true);
            body.addView(listen);
            TextView status = ui.text("", 14, PilotUi.MUTED, false);
            status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            body.addView(status);
            ui.gap(body, 6);
            body.addView(ui.text("点「确认并制作」即确认你有权复刻此人的声音，并同意将试听的片段交给云端语音服务。", 14, PilotUi.MUTED, false));
            ScrollView scroll = new ScrollView(host);
            scroll.addView(body);
            // The positive button gets no listener here; its click is replaced once the dialog is
            // shown, so failed checks do not close the dialog.
            AlertDialog alert = new AlertDialog.Builder(host)
                    .setTitle(video ? "从视频取声" : "从录音取声")
                    .setView(scroll)
                    .setNegativeButton("取消", null)
                    .setPositiveButton("确认并制作", null)
                    .create();
            SamplePlayback preview = new SamplePlayback();
            // One-element arrays let the lambdas below replace these values after creation.
            VideoSamplePreview[] videoSample = {null};
            Audition[] accepted = {null};
            // Forgets the last heard clip and disables confirm. The button is null until the
            // dialog is shown, hence the check.
            Runnable invalidate = () -> {
                accepted[0] = null;
                status.setText("");
                Button confirm = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                if (confirm != null) confirm.setEnabled(false);
            };
            start.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence text, int offset, int count,
                                              int after) {
                }

                @Override
                public void onTextChanged(CharSequence text, int offset, int before, int count) {
                    invalidate.run();
                }

                @Override
                public void afterTextChanged(Editable text) {
                }
            });
            manual.setOnCheckedChangeListener((button, checked) -> {
                durationBox.setVisibility(checked ? View.VISIBLE : View.GONE);
                invalidate.run();
            });
            duration.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                    durationLabel.setText("片段长度 · " + value + " 秒");
                    invalidate.run();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            Consumer<Boolean> setTools = enabled -> {
                start.setEnabled(enabled);
                manual.setEnabled(enabled);
                duration.setEnabled(enabled);
            };
            Runnable stopListening = () -> {
                preview.stop();
                listen.setText("试听原声");
                setTools.accept(true);
            };
            // For videos, an inline preview can push its current position into the start field,
            // but only while the field is editable, i.e. no clip request or playback is running.
            // It stops clip playback when the video plays.
            if (video) {
                videoSample[0] = new VideoSamplePreview(host, api, videoPreview,
                        path + "/assets/" + sourceId + "/content",
                        seconds -> {
                            if (start.isEnabled()) {
                                start.setText(String.format(Locale.ROOT, "%.1f", seconds));
                            }
                        },
                        () -> {
                            if (preview.playing()) stopListening.run();
                        });
            }
            // Toggles the clip settings; collapsing them also pauses the video preview.
            adjust.setOnClickListener(view -> {
                boolean opening = sampleTools.getVisibility() != View.VISIBLE;
                if (!opening && videoSample[0] != null) videoSample[0].pause();
                adjust.setText(opening ? "收起片段设置" : "调整片段");
                sampleTools.setVisibility(opening ? View.VISIBLE : View.GONE);
            });
            alert.setOnShowListener(shown -> {
                // getButton only returns the button after show(), so confirm is wired here and
                // starts disabled.
                Button confirm = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                confirm.setEnabled(false);
                listen.setOnClickListener(view -> {
                    if (preview.playing()) {
                        stopListening.run();
                        if (accepted[0] == null) status.setText("已停止播放。");
                        return;
                    }
                    // An invalid start value returns at once, with the field's error already set
                    // by seconds().
                    double startSeconds = seconds(start);
                    if (startSeconds < 0) return;
                    int optionalDuration = manual.isChecked() ? duration.getProgress() : 0;
                    // The revision is captured with the request, and the Audition stores it so
                    // confirm can tell if the project changed in between.
                    int revision = project.optInt("revision", -1);
                    invalidate.run();
                    if (videoSample[0] != null) videoSample[0].pause();
                    listen.setEnabled(false);
                    setTools.accept(false);
                    status.setText("正在读取所选片段…");
                    JSONObject sample = json(
                            "revision", revision,
                            "asset_id", sourceId,
                            "start_seconds", startSeconds,
                            "duration_seconds", optionalDuration == 0 ? null : optionalDuration);
                    api.request("POST", path + "/voice-sample", sample, (reply, failure) -> {
                        // Replies for a dialog that has been dismissed or replaced are ignored,
                        // because the dismiss listener clears sampleDialog.
                        if (!active() || sampleDialog != alert) return;
                        listen.setEnabled(true);
                        if (failure != null || reply == null) {
                            setTools.accept(true);
                            status.setText(message(failure, "未能读取所选片段。"));
                            return;
                        }
                        try {
                            byte[] audioBytes = SamplePlayback.decode(reply.optString("wav"));
                            double actual = reply.optDouble("duration_seconds");
                            // The server must return 5 to 20 seconds. With a manual length, the
                            // result must also be within 0.1 s: asking for 10 accepts 10.08 and
                            // rejects 10.2. The extra 0.000001 absorbs floating-point error in the
                            // difference.
                            if (!Double.isFinite(actual) || actual < MIN_VOICE_SAMPLE_SECONDS
                                    || actual > MAX_VOICE_SAMPLE_SECONDS
                                    || (optionalDuration != 0 && Math.abs(actual - optionalDuration) > 0.100001)) {
                                setTools.accept(true);
                                status.setText("当前服务无法按这段时长试听，可换一段或稍后重试。");
                                return;
                            }
                            String durationNote = String.format(Locale.CHINA, "已选 %.1f 秒原声。", actual);
                            if (videoSample[0] != null) videoSample[0].pause();
                            // The three callbacks run when playback starts, ends and fails. Only
                            // the start callback records the Audition and enables confirm.
                            preview.play(audioBytes,
                                    () -> {
                                        accepted[0] = new Audition(revision, startSeconds, optionalDuration);
                                        confirm.setEnabled(true);
                                        listen.setText("停止播放");
                                        status.setText(durationNote);
                                    },
                                    () -> {
                                        stopListening.run();
                                        status.setText("试听完毕。" + durationNote);
                                    },
                                    () -> {
                                        stopListening.run();
                                        invalidate.run();
                                        status.setText("这段声音暂时无法播放。");
                                    });
                        } catch (IllegalArgumentException invalidAudio) {
                            setTools.accept(true);
                            status.setText("所选片段未完整返回，请重试。");
                        }
                    });
                });
                confirm.setOnClickListener(view -> {
                    // A disabled listen button means a clip request is in flight, so confirm waits
                    // for it.
                    if (!listen.isEnabled()) return;
                    double startSeconds = seconds(start);
                    if (startSeconds < 0) return;
                    int optionalDuration = manual.isChecked() ? duration.getProgress() : 0;
                    Audition heard = accepted[0];
                    // Start, length mode and revision must all equal the clip that was heard. The
                    // start text is parsed the same way both times, so an unchanged field gives an
                    // equal double.
                    if (heard == null
                            || heard.start() != startSeconds
                            || heard.manualSeconds() != optionalDuration
                            || heard.revision() != project.optInt("revision", -1)) {
                        status.setText("请先试听当前所选片段。");
                        return;
                    }
                    alert.dismiss();
                    // Submits the heard values with confirmed set; a duration of 0 omits the key,
                    // leaving the length to the server.
                    updateVoice(json(
                            "revision", heard.revision(),
                            "asset_id", sourceId,
                            "start_seconds", heard.start(),
                            "duration_seconds", optionalDuration == 0 ? null : optionalDuration,
                            "confirmed", true));
                });
            });
            // Set before show so the first reply check succeeds. The dismiss listener clears both
            // fields only if they still point at this dialog.
            sampleDialog = alert;
            dialog = alert;
            alert.setOnDismissListener(dismissed -> {
                preview.stop();
                if (videoSample[0] != null) videoSample[0].close();
                if (dialog == alert) dialog = null;
                if (sampleDialog == alert) sampleDialog = null;
            });
            alert.show();
        }

        /**
         * Reads seconds from the field, treating an empty field as 0. Values outside 0 to 3600, or
         * unparsable text, set the field error and return -1: 12.5 is kept, 4000 gives -1.
         */
        double seconds(EditText field) {
            String value = field.getText().toString().trim();
            try {
                double result = value.isEmpty() ? 0 : Double.parseDouble(value);
                if (result >= 0 && result <= 3600) return result;
            } catch (NumberFormatException ignored) {
            }
            field.setError("请输入 0 至 3600 之间的秒数");
            return -1;
        }

        /**
         * Submits the chosen clip. In the wizard, a processing or ready reply ends the wizard.
         * Otherwise a ready profile reloads the page, and a processing one polls in 3 s with a
         * fresh count.
         */
        void updateVoice(JSONObject body) {
            if (!task.isEmpty() || !writable() || !project.optBoolean("is_owner")) return;
            voiceChecks = 0;
            begin("正在提交声音制作");
            api.request("POST", path + "/voice-profile", body, (reply, failure) -> {
                if (!active()) return;
                task = "";
                if (failure == null && reply != null) {
                    voiceProfile = reply.optJSONObject("profile");
                    String status = voiceProfile == null ? ""
                            : voiceProfile.optString("status");
                    if (wizard && ("processing".equals(status) || "ready".equals(status))) {
                        finishWizard("ready".equals(status)
                                ? "声音已做好，可在「人物声音」试听后启用。"
                                : "正在仔细记住 TA 的声音，可以先聊文字，在「人物声音」查看进度。");
                        return;
                    }
                    render();
                    if (voiceProfile != null && "ready".equals(voiceProfile.optString("status"))) {
                        load("");
                        return;
                    }
                    status("");
                    scheduleVoiceProgress(3000);
                } else {
                    // Any failure, or a missing reply, reloads so the card shows the server's real
                    // voice state.
                    load(message(failure, "未能确认音色状态，请重试。"));
                    return;
                }
            });
        }

        /**
         * Asks whether to delete the voice profile made from this source, used both for removal
         * and for retrying after a failed clone. It does nothing unless the current profile was
         * made from sourceId. The revision is read when the dialog is built, not when the user
         * confirms.
         */
        void confirmRemoveVoice(String sourceId, boolean afterFailure) {
            if (!task.isEmpty() || !writable() || !project.optBoolean("is_owner")) return;
            if (voiceProfile == null || !sourceId.equals(voiceProfile.optString("asset_id"))) return;
            int revision = project.optInt("revision", -1);
            JSONObject asset = find(sourceId);
            String name = asset == null ? "这份素材"
                    : asset.optString("name", "这份素材");
            present(new AlertDialog.Builder(host)
                    .setTitle(afterFailure ? "重新选片段？" : "移除复刻声音？")
                    .setMessage(afterFailure
                            ? "「" + name + "」已保存，可以重新试听选段。"
                            : "将移除用「" + name + "」制作的声音。原始素材会保留。如果人物正在使用这个声音，需要重新选声。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton(afterFailure ? "重新选片段" : "确认移除", (dismissed, button) -> {
                        if (!active() || !task.isEmpty() || !writable()) return;
                        begin("正在移除复刻音色");
                        api.request("DELETE", path + "/voice-profile",
                                json("asset_id", sourceId, "revision", revision),
                                (body, failure) -> {
                                    if (!active()) return;
                                    // After a failed clone, a successful delete sets the source as
                                    // pending, so the reload reopens the sample dialog for the
                                    // same asset.
                                    if (failure == null && afterFailure)
                                        pendingVoiceSource = sourceId;
                                    load(failure == null ? "复刻声音已移除，可以重新选片段。"
                                            : message(failure, "未能移除复刻声音，请重试。"));
                                });
                    })
                    .create());
        }

        /**
         * Downloads and decodes a photo for a large preview. task stays set through the background
         * decode and is cleared in presentPhoto, so other actions stay blocked meanwhile.
         */
        void viewPhoto(String assetId, String title) {
            if (!task.isEmpty() || find(assetId) == null) return;
            begin("正在读取照片");
            api.bytes(path + "/assets/" + assetId + "/content", (bytes, failure) -> {
                if (!active()) return;
                if (failure != null || bytes == null) {
                    task = "";
                    String error = message(failure, "无法查看照片。");
                    if (failure != null && (failure.status == 401 || failure.status == 403
                            || failure.status == 404)) {
                        load(error);
                    } else {
                        status(error);
                        render();
                    }
                    return;
                }
                decodePhoto(host, bytes, bitmap -> presentPhoto(assetId, title, bitmap));
            });
        }

        /**
         * Shows the decoded photo, or an error when decoding failed. A bitmap that arrives after
         * the page went inactive is recycled instead of shown.
         */
        void presentPhoto(String assetId, String title, Bitmap image) {
            if (!active()) {
                if (image != null) image.recycle();
                return;
            }
            task = "";
            status(image == null ? "无法读取照片内容。" : "");
            render();
            if (image == null) return;
            ImageView picture = new ImageView(host);
            picture.setContentDescription(title);
            picture.setScaleType(ImageView.ScaleType.FIT_CENTER);
            picture.setImageBitmap(image);
            // The preview height is the smaller of 390 dp and half the screen height.
            int height = Math.min(ui.dp(390),
                    host.getResources().getDisplayMetrics().heightPixels / 2);
            LinearLayout body = ui.column();
            body.setPadding(ui.dp(16), ui.dp(8), ui.dp(16), ui.dp(8));
            body.addView(picture, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            AlertDialog.Builder builder = new AlertDialog.Builder(host)
                    .setTitle(title)
                    .setView(body)
                    .setNegativeButton("关闭", null);
            JSONObject asset = find(assetId);
            // Owners of writable projects get a use button unless the photo is flagged or already
            // the confirmed main one. Originals show the rights notice and go through useOriginal.
            if (writable() && project.optBoolean("is_owner") && asset != null
                    && !"replace".equals(asset.optString("review"))
                    && (!isMain(assetId) || !portraitConfirmed)) {
                if (asset.optBoolean("generated_portrait")) {
                    builder.setPositiveButton("使用这张 AI 形象",
                            (confirmation, button) -> setMain(assetId, false));
                } else {
                    builder.setMessage("这张照片将用作视频通话、聊天照片和短片的人物参考。请确认你有权使用这张照片。");
                    builder.setPositiveButton("使用这张原照",
                            (confirmation, button) -> useOriginal(assetId));
                }
            }
            present(builder.create());
        }

        /**
         * Asks what to look for in a video before analysis. An empty question keeps the dialog
         * open with an error instead of sending a request.
         */
        void confirmAnalysis(String assetId, String title) {
            if (!canAnalyze(assetId)) return;
            EditText question = new EditText(host);
            question.setText(VIDEO_QUESTION);
            question.setHint("想了解视频里的什么？");
            question.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            question.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1000)});
            question.setMaxLines(6);
            LinearLayout body = ui.column();
            body.setPadding(ui.dp(22), ui.dp(4), ui.dp(22), ui.dp(8));
            body.addView(ui.text(title, 16, PilotUi.INK, true));
            ui.gap(body, 8);
            body.addView(ui.text("所选视频、问题、人物资料和已确认记忆会发送至云端分析服务。本次最多使用两次分析额度，结果会显示在此页。", 14, PilotUi.MUTED, false));
            ui.gap(body, 12);
            body.addView(ui.text("想了解的内容", 14, PilotUi.INK, true));
            body.addView(question, fill());
            ScrollView scroll = new ScrollView(host);
            scroll.addView(body, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            AlertDialog alert = new AlertDialog.Builder(host)
                    .setTitle("分析视频")
                    .setView(scroll)
                    .setNegativeButton("取消", null)
                    .setPositiveButton("确认分析", null)
                    .create();
            alert.setOnShowListener(shown -> alert.getButton(DialogInterface.BUTTON_POSITIVE)
                    .setOnClickListener(view -> {
                        String text = question.getText().toString().trim();
                        if (text.isEmpty()) {
                            question.setError("请输入分析问题");
                            return;
                        }
                        alert.dismiss();
                        analyze(assetId, text);
                    }));
            present(alert);
        }

        /**
         * supportsAnalysis runs before the asset is read, so a missing asset returns false without
         * touching null, and writable() ensures project is loaded before is_owner is read.
         */
        boolean canAnalyze(String assetId) {
            JSONObject asset = find(assetId);
            return task.isEmpty() && writable() && project.optBoolean("is_owner")
                    && supportsAnalysis(asset) && "ready".equals(asset.optString("status"))
                    && !"replace".equals(asset.optString("review"));
        }

        /**
         * Sends one video with the question for analysis and keeps the results for the card of
         * that video. Earlier results are cleared first, so a failure leaves nothing stale.
         */
        void analyze(String assetId, String question) {
            if (!canAnalyze(assetId)) return;
            analysis = null;
            analyzedId = "";
            JSONObject body = json("revision", project.optInt("revision", -1), "confirmed", true,
                    "question", question, "attachment_ids", new JSONArray().put(assetId));
            begin(ANALYZING);
            api.request("POST", path + "/dialogue-compare", body, (reply, failure) -> {
                if (!active()) return;
                task = "";
                // Conflict, auth and not-found errors reload with the server message, since the
                // project or asset may have changed.
                if (failure != null && (failure.status == 409 || failure.status == 401
                        || failure.status == 403 || failure.status == 404)) {
                    load(failure.message);
                    return;
                }
                analysis = reply == null ? null : reply.optJSONArray("results");
                if (failure == null && analysis != null && analysis.length() > 0) {
                    analyzedId = assetId;
                    status("分析已返回，见视频下方。");
                } else if (failure != null && failure.status == 504) {
                    status("等待分析超时。视频可能已开始处理并使用额度，可换一段更短的 MP4 再试。");
                } else if (failure != null && failure.status == 0) {
                    status("连接中断，暂时无法获取结果。视频可能已开始处理并使用额度。");
                } else {
                    status(message(failure, "没有收到分析结果。"));
                }
                render();
            });
        }

        /**
         * Numbers each result by its index, so skipped null entries leave gaps in the numbering.
         * An entry with an error shows the service notice for it instead of its answer.
         */
        void appendAnalysis(LinearLayout card) {
            ui.gap(card, 13);
            card.addView(ui.text("视频分析", 16, PilotUi.INK, true));
            for (int i = 0; i < analysis.length(); i++) {
                JSONObject result = analysis.optJSONObject(i);
                if (result == null) continue;
                String error = result.optString("error");
                ui.gap(card, 10);
                card.addView(ui.text("分析结果 " + (i + 1), 14, PilotUi.GREEN, true));
                ui.gap(card, 3);
                card.addView(ui.text(error.isEmpty() ? result.optString("answer", "未收到回复。")
                        : FamilyApi.serviceNotice(error, "这次分析未能完成。"), 15, PilotUi.INK, false));
            }
        }

        /**
         * Tracks the dialog so the detach listener can dismiss it. Dismissing clears the field
         * only if no newer dialog has replaced it.
         */
        void present(AlertDialog alert) {
            dialog = alert;
            alert.setOnDismissListener(dismissed -> {
                if (dialog == alert) dialog = null;
            });
            alert.show();
        }

    }
}
