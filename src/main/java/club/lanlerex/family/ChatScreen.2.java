/*
 * Builds and runs one chat screen for a Session. show() puts together the header, a hidden
 * selection bar, the scrolling message log and the composer into one root view, hands it to the
 * host, and then runs controls, preview and render. The root's detach listener is where everything
 * is torn down: it marks the session closed, stops polls, audio, capture and dialogs, and drops
 * the caches. loadTrial fetches the studio project and uses the counters accessAttempt and
 * callCheck so that only the newest answer changes the session. Calls are checked against
 * callAvailable both before and after authorization, and most state changes end with
 * controls(session) to refresh what the user can do.
 */
package club.lanlerex.family;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;
import java.util.HashSet;
import java.util.Set;
import org.json.JSONObject;

/**
 * Holds the session shown now and the one waiting on the microphone; both are cleared only when
 * their own session detaches.
 */
final class ChatScreen {
    /**
     * Error red, used for the notice text and the delete action in the selection bar.
     */
    private static final int ERROR = Color.rgb(137, 57, 41);
    /**
     * Static, so every ChatScreen in the process shares it; while a session's transcript is in
     * here, the voice-selection progress predicate returns false.
     */
    private static final Set<TrialTranscript> DELETING = new HashSet<>();

    private final FamilyActivity host;
    private final FamilyApi api;
    private final PilotUi ui;
    /**
     * Tied to the main looper, so polls posted here run on the UI thread and can be withdrawn with
     * removeCallbacks when the root detaches.
     */
    private final Handler mediaPolls = new Handler(Looper.getMainLooper());

    private Session current, awaitingMicrophone;

    /**
     * Chooses what an Icon draws: PHOTO for the photo attachment tile, MORE for the header options
     * menu.
     */
    private enum IconType {
        PHOTO, MORE
    }

    /**
     * Builds the full view tree for the session and becomes the current session; the recovery
     * banner is added only when recovery is non-null.
     */
    private void show(Session session, Runnable recovery) {
        current = session;
        LinearLayout root = ui.column();
        root.setBackgroundColor(0xfffaf7ef);
        session.root = root;
        // This listener is the teardown path: it fires when the root leaves the window, for
        // example when the host installs another screen.
        session.root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) { }
            @Override public void onViewDetachedFromWindow(View view) {
                // Set first, so callbacks that arrive during or after teardown can see that the
                // session is closed.
                session.closed = true;
                session.noticeAction = null;
                if (session.demoGallery != null) session.demoGallery.close();
                if (session.voiceProgress != null) session.voiceProgress.stop();
                // 15 * 60_000 = 900,000 ms, a 15-minute window on the elapsedRealtime clock, which
                // wall-clock changes do not move.
                session.detachedPollUntil = SystemClock.elapsedRealtime() + 15 * 60_000L;
                // Only non-trial sessions have their media poll removed here.
                if (!session.trial && session.poll != null) mediaPolls.removeCallbacks(session.poll);
                cancelPendingReply(session);
                stopReplyAudio(session);
                discardCapture(session);
                // Clears the pending microphone request only if it belongs to this session, so
                // another session's request is kept.
                if (awaitingMicrophone == session) awaitingMicrophone = null;
                session.voiceMessages.clear();
                if (session.dialog != null) session.dialog.dismiss();
                session.images.evictAll();
                closeVideoFiles(session);
                // Decoded thumbnails are dropped; reopening the chat fetches them again.
                session.thumbs.clear();
                session.imageRequests.clear();
                // Cleared only if this session is still current, so an old root detaching after a
                // newer show() does not wipe the newer session.
                if (current == session) current = null;
            }
        });
        LinearLayout header = ui.row();
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setBackgroundColor(0xfffffdf8);
        session.normalHeader = header;
        header.setPadding(dp(3), dp(8), dp(7), dp(8));
        header.setMinimumHeight(dp(67));

        // Back arrow; it always returns to the person list through host.home().
        header.addView(ui.iconButton(R.drawable.ic_call_back, "返回人物列表",
                0xff235843, 0, () -> host.home()),
                new LinearLayout.LayoutParams(dp(48), dp(48)));
        // An empty container that updateHeaderAvatar fills, so the avatar can be refreshed later
        // without rebuilding the header.
        session.headerAvatar = new FrameLayout(host);
        updateHeaderAvatar(session);
        header.addView(session.headerAvatar,
                new LinearLayout.LayoutParams(dp(45), dp(45)));
        LinearLayout title = ui.column();
        title.setPadding(dp(11), 0, dp(6), 0);
        session.title = ui.text(session.name, 20, 0xff1d362d, true);
        session.title.setSingleLine(true);
        session.title.setEllipsize(TextUtils.TruncateAt.END);
        title.addView(session.title);
        // Starts empty and hidden, so the header shows only the name.
        session.signatureView = ui.text("", 13, 0xff526459, false);
        session.signatureView.setSingleLine(true);
        session.signatureView.setEllipsize(TextUtils.TruncateAt.END);
        session.signatureView.setVisibility(View.GONE);
        title.addView(session.signatureView);
        // Demo sessions get no identity card, no video button and no options menu.
        if (!session.demo) {
            // Tapping the name opens the chat identity card.
            title.setContentDescription(session.name + "，查看聊天名片");
            title.setFocusable(true);
            title.setOnClickListener(v -> identityCard(session));
        }
        session.identity = title;
        // Width 0 with weight 1 gives the title whatever width the buttons leave, so long names
        // are cut off with an ellipsis instead of pushing the buttons off screen.
        header.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        if (!session.demo) {
            session.headerVideo = ui.iconButton(R.drawable.ic_call_video, "视频通话",
                    0xff235843, 0, () -> openCall(session, false));
            header.addView(session.headerVideo,
                    new LinearLayout.LayoutParams(dp(48), dp(48)));
            Icon menu = new Icon(IconType.MORE, "聊天选项");
            menu.setOnClickListener(v -> options(session));
            header.addView(menu, new LinearLayout.LayoutParams(dp(48), dp(48)));
        }
        session.root.addView(header);
        if (recovery != null) addRecoveryBanner(session.root, recovery);

        // Built hidden with a cancel action, a live-region count and a delete action, for use
        // while messages are being selected.
        session.selectionBar = ui.row();
        session.selectionBar.setGravity(Gravity.CENTER_VERTICAL);
        session.selectionBar.setMinimumHeight(dp(67));
        session.selectionBar.setPadding(dp(12), dp(8), dp(12), dp(8));
        session.selectionBar.addView(action("取消", () -> exitSelection(session)));
        session.selectionCount = ui.text("", 17, 0xff1d362d, true);
        session.selectionCount.setGravity(Gravity.CENTER);
        session.selectionCount.setAccessibilityLiveRegion(
                View.ACCESSIBILITY_LIVE_REGION_POLITE);
        session.selectionBar.addView(session.selectionCount,
                new LinearLayout.LayoutParams(0, -2, 1));
        // Gives the confirmation a copy of the selection, so later taps that change
        // selectedMessages do not alter the set being confirmed.
        session.deleteSelection = action("删除", () -> confirmDelete(session,
                new HashSet<>(session.selectedMessages)));
        session.deleteSelection.setTextColor(ERROR);
        session.selectionBar.addView(session.deleteSelection);
        session.selectionBar.setVisibility(View.GONE);
        session.root.addView(session.selectionBar);
        line(session.root);

        // fillViewport stretches a short log to fill the space, and clipToPadding false lets
        // bubbles scroll through the bottom padding.
        session.scroll = new ScrollView(host);
        session.scroll.setFillViewport(true);
        session.scroll.setClipToPadding(false);
        session.scroll.setVerticalScrollBarEnabled(false);
        session.log = ui.column();
        session.log.setPadding(dp(12), dp(10), dp(12), dp(16));
        session.scroll.addView(session.log, new FrameLayout.LayoutParams(-1, -2));
        // Images are requested as their bubbles scroll into view.
        session.scroll.setOnScrollChangeListener((view, x, y, oldX, oldY) -> visibleImages(session));
        // Height 0 with weight 1 gives the log all the vertical space between the header and the
        // composer.
        session.root.addView(session.scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        line(session.root);

        session.composer = ui.column();
        session.composer.setPadding(dp(10), dp(8), dp(10), dp(8));
        session.composer.setBackgroundColor(0xfffffdf8);
        // Notice row for errors and status, hidden until note() fills it; its action reloads
        // through retry(session).
        session.notice = ui.row();
        session.notice.setGravity(Gravity.CENTER_VERTICAL);
        session.noticeText = ui.text("", 13, ERROR, false);
        session.noticeText.setPadding(dp(3), 0, dp(4), 0);
        session.noticeText.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        session.notice.addView(session.noticeText, new LinearLayout.LayoutParams(0, -2, 1));
        session.retry = action("重新加载", () -> retry(session));
        session.notice.addView(session.retry);
        session.notice.setVisibility(View.GONE);
        session.composer.addView(session.notice);
        // Only trial sessions get the voice setup row, voice selection progress, the record label,
        // the microphone and the hold-to-talk button.
        if (session.trial) {
            session.voiceSetup = ui.row();
            session.voiceSetup.setGravity(Gravity.CENTER_VERTICAL);
            session.voiceSetup.setPadding(dp(8), dp(3), 0, dp(3));
            session.voiceSetupText = ui.text("", 14, 0xff1d362d, false);
            session.voiceSetupText.setAccessibilityLiveRegion(
                    View.ACCESSIBILITY_LIVE_REGION_POLITE);
            session.voiceSetup.addView(session.voiceSetupText,
                    new LinearLayout.LayoutParams(0, -2, 1));
            session.voiceSetup.addView(action("人物声音",
                    () -> host.openVoiceFromChat(session.project)));
            session.voiceSetup.setVisibility(View.GONE);
            session.composer.addView(session.voiceSetup);
            // The progress watcher polls the voice-selection path. Its predicate allows work only
            // when the session is live, available and on the same login, and nothing else is busy:
            // no loading, sending, picking, capture, recorded draft, draft photo, selection,
            // dialog or pending delete. Its callback reloads the trial and keeps the recent
            // notice.
            session.voiceProgress = new VoiceSelectionProgress(
                    session.root, api, session.studioPath() + "/voice-selection",
                    () -> live(session) && session.available && sameLogin(session)
                            && !session.loading && !session.sending && !session.picking
                            && session.capture == null && session.recordedDraft == null
                            && session.draftPhoto == null && !session.selecting && session.dialog == null
                            && !DELETING.contains(session.transcript),
                    () -> loadTrial(session, true));
        }
        session.photoPreview = ui.row();
        session.photoPreview.setGravity(Gravity.CENTER_VERTICAL);
        session.photoPreview.setPadding(dp(5), 0, 0, dp(6));
        session.composer.addView(session.photoPreview);
        if (session.trial) {
            session.recordLabel = ui.text("", 13, 0xff235843, true);
            session.recordLabel.setGravity(Gravity.CENTER);
            session.recordLabel.setPadding(0, dp(4), 0, dp(8));
            session.recordLabel.setVisibility(View.GONE);
            session.composer.addView(session.recordLabel);
        }

        LinearLayout controls = ui.row();
        controls.setGravity(Gravity.CENTER_VERTICAL);
        if (session.trial) {
            session.mic = new MicrophoneIcon();
            session.mic.setOnClickListener(v -> toggleVoiceInput(session));
            controls.addView(session.mic, new LinearLayout.LayoutParams(dp(48), dp(48)));
            // Pressing starts a voice message; on release a cancelled gesture discards the capture
            // and any other release finishes it, and controls are refreshed either way.
            session.hold = new VoiceHoldButton(host, ui, () -> beginVoiceMessage(session), cancelled -> {
                if (cancelled) discardCapture(session); else finishCapture(session);
                controls(session);
            });
            LinearLayout.LayoutParams holdParams =
                    new LinearLayout.LayoutParams(0, dp(48), 1);
            holdParams.setMarginStart(dp(6));
            controls.addView(session.hold, holdParams);
        }
        session.entry = new EditText(host);
        session.entry.setTextSize(16);
        session.entry.setTextColor(0xff1d362d);
        session.entry.setHintTextColor(0xff526459);
        session.entry.setHint("说点什么…");
        session.entry.setContentDescription("消息");
        session.entry.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // Keyboards are asked not to learn from chat messages.
        session.entry.setImeOptions(EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
        // Limits the draft to 1000 characters; longer pasted text is cut by the filter.
        session.entry.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1000)});
        // Keeps autofill services from offering or saving chat text.
        session.entry.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        // Draft text is not restored from saved view state.
        session.entry.setSaveEnabled(false);
        session.entry.setMinHeight(dp(48));
        // Grows with the text up to four lines, then scrolls inside the field.
        session.entry.setMaxLines(4);
        session.entry.setPadding(dp(14), dp(10), dp(14), dp(10));
        session.entry.setBackground(ui.card(0xfffaf7ef, 22));
        controls.addView(session.entry,
                new LinearLayout.LayoutParams(0, -2, 1));
        session.pick = ui.text("＋", 26, 0xff235843, false);
        session.pick.setGravity(Gravity.CENTER);
        session.pick.setContentDescription("更多功能");
        session.pick.setFocusable(true);
        // The plus button opens and closes the attachment panel; controls(session) then shows or
        // hides the panel to match the flag.
        session.pick.setOnClickListener(v -> {
            session.attachmentsOpen = !session.attachmentsOpen;
            if (session.attachmentsOpen) {
                // Move focus off the entry and hide the keyboard while the panel is open.
                session.root.requestFocus();
                InputMethodManager manager = host.getSystemService(InputMethodManager.class);
                if (manager != null) {
                    // The call is skipped when no InputMethodManager is available, and the panel
                    // still opens.
                    manager.hideSoftInputFromWindow(session.root.getWindowToken(), 0);
                }
            }
            controls(session);
        });
        controls.addView(session.pick, new LinearLayout.LayoutParams(dp(48), dp(48)));
        session.send = ui.button("发送", true);
        session.send.setMinWidth(dp(62));
        session.send.setMinimumWidth(dp(62));
        session.send.setMinHeight(dp(48));
        session.send.setMinimumHeight(dp(48));
        session.send.setPadding(dp(10), 0, dp(10), 0);
        // Sending always goes through authorizeAndSend rather than straight to the network.
        session.send.setOnClickListener(v -> authorizeAndSend(session));
        LinearLayout.LayoutParams sendParams = new LinearLayout.LayoutParams(-2, dp(48));
        sendParams.setMarginStart(dp(7));
        controls.addView(session.send, sendParams);
        session.composer.addView(controls, new LinearLayout.LayoutParams(-1, -2));
        session.attachmentMenu = ui.row();
        session.attachmentMenu.setPadding(0, dp(8), 0, dp(4));
        // Availability is checked at tap time, so a tile that stays visible still refuses photos
        // the chat cannot handle and shows a message instead.
        View photo = attachmentItem("照片", 0, () -> {
            if (!session.available || !session.photoAvailable) {
                host.message("当前聊天暂不支持识别照片。");
                return;
            }
            pick(session);
        });
        session.callItem = attachmentItem("视频通话", R.drawable.ic_call_video,
                () -> openCall(session, false));
        session.audioCallItem = attachmentItem("语音通话", R.drawable.ic_call_audio,
                () -> openCall(session, true));
        // Four equal slots; the last one is an empty spacer.
        View[] attachments = {photo, session.callItem, session.audioCallItem, new Space(host)};
        // Weight 1 with width 0 gives each of the four views an equal share, with small side
        // margins.
        for (View item : attachments) {
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -2, 1);
            p.setMarginStart(dp(3)); p.setMarginEnd(dp(3));
            session.attachmentMenu.addView(item, p);
        }
        session.composer.addView(session.attachmentMenu);
        // Demo sessions show a call-to-action above the composer; it makes sure the user is logged
        // in before opening the editor with no project.
        if (session.demo) {
            Button cta = ui.button("为我最想念的人制作一个", true);
            cta.setOnClickListener(v -> host.ensureLogin(() -> host.edit(null)));
            session.root.addView(cta, new LinearLayout.LayoutParams(-1, -2));
        }
        session.root.addView(session.composer, new LinearLayout.LayoutParams(-1, -2));
        // Each edit recomputes the controls, so the send state tracks the entry text.
        session.entry.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Editing a retried message clears its notice.
                if (session.retryingMessage) note(session, "", false);
                controls(session);
            }
            @Override public void afterTextChanged(Editable e) { }
        });
        session.root.setFocusableInTouchMode(true);
        // Back first leaves selection mode if it is active; otherwise it returns to the person
        // list.
        host.install(session.root, () -> {
            if (session.selecting) exitSelection(session);
            else host.home();
        });
        // Focus goes to the root, which was made focusable just above, so the entry does not start
        // focused.
        session.root.requestFocus();
        // Initial sync order: controls for the current flags, then the photo preview, then the
        // message log.
        controls(session);
        preview(session);
        render(session, true);
    }

    /**
     * Adds a dismissible row offering email binding; tapping later only hides it for this view
     * tree.
     */
    private void addRecoveryBanner(LinearLayout parent, Runnable recovery) {
        LinearLayout notice = ui.row();
        notice.setGravity(Gravity.CENTER_VERTICAL);
        notice.setPadding(dp(12), dp(4), dp(8), dp(4));
        notice.setBackgroundColor(0xffe9efe5);
        notice.addView(ui.text("绑定邮箱后可找回账号。", 13, 0xff1d362d, false),
                new LinearLayout.LayoutParams(0, -2, 1));
        notice.addView(action("绑定邮箱", recovery));
        // The banner is informational and can be dismissed.
        notice.addView(action("稍后", () -> notice.setVisibility(View.GONE)));
        parent.addView(notice);
    }

    /**
     * An icon of 0 means the drawn photo Icon; any other value is a drawable resource tinted
     * green. The icon and label are hidden from accessibility and cannot take focus or clicks, so
     * the tile is read once by its label and receives the tap itself.
     */
    private View attachmentItem(String label, int icon, Runnable action) {
        LinearLayout item = ui.column();
        item.setGravity(Gravity.CENTER);
        item.setMinimumHeight(dp(64));
        item.setPadding(0, dp(4), 0, dp(4));
        item.setBackground(ui.surface(0xffe9efe5, 12));
        item.setFocusable(true);
        item.setContentDescription(label);
        View icon2;
        if (icon == 0) icon2 = new Icon(IconType.PHOTO, "");
        else {
            ImageView image = new ImageView(host);
            image.setImageResource(icon);
            image.setImageTintList(ColorStateList.valueOf(0xff235843));
            image.setScaleType(ImageView.ScaleType.CENTER);
            icon2 = image;
        }
        icon2.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        icon2.setFocusable(false);
        icon2.setClickable(false);
        item.addView(icon2, new LinearLayout.LayoutParams(dp(36), dp(32)));
        TextView text = ui.text(label, 14, 0xff1d362d, false);
        text.setGravity(Gravity.CENTER);
        text.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        item.addView(text, new LinearLayout.LayoutParams(-1, -2));
        item.setOnClickListener(v -> action.run());
        return item;
    }

    /**
     * A text-only action with a 48dp minimum height, so it meets the usual touch-target size.
     */
    private TextView action(String label, Runnable action) {
        TextView text = ui.text(label, 14, 0xff235843, true);
        text.setGravity(Gravity.CENTER);
        text.setMinimumHeight(dp(48));
        text.setPadding(dp(9), dp(4), dp(9), dp(4));
        text.setFocusable(true);
        text.setOnClickListener(v -> action.run());
        return text;
    }

    /**
     * A full-width divider 1dp high.
     */
    private void line(LinearLayout parent) {
        View view = new View(host);
        view.setBackgroundColor(0xffdeddd2);
        parent.addView(view, new LinearLayout.LayoutParams(-1, dp(1)));
    }

    /**
     * Each call bumps accessAttempt and callCheck. If a first load (generation 1) answers after a
     * second load (generation 2) has started, 1 != 2 and the answer is dropped, so only the newest
     * request changes the session.
     */
    private void loadTrial(Session session, boolean keepRecent) {
        long generation = ++session.accessAttempt;
        long voiceCheck = ++session.callCheck;
        // Stays true until the matching answer arrives; a dropped stale answer leaves it to the
        // newer request.
        session.loading = true;
        // Call controls stay off until this check answers.
        session.audioCall = false;
        session.videoCall = false;
        // With keepRecent the current notice stays until the answer replaces it.
        if (!keepRecent) note(session, "", false);
        controls(session);
        render(session, false);
        api.request("GET", session.studioPath(), null, (body, error) -> {
            if (!live(session) || generation != session.accessAttempt) return;
            session.loading = false;
            JSONObject project = body == null ? null : body.optJSONObject("project");
            // The revision is 0 when the project or its revision field is missing, and anything at
            // or below 0 is handled as a failure.
            long revision = project == null ? 0 : project.optLong("revision", 0);
            if (error != null || revision <= 0) {
                session.available = false;
                session.voiceProgress.stop();
                session.voiceSetup.setVisibility(View.GONE);
                // Only when accessEnded reports the error is content cleared; other failures keep
                // the log and show a notice.
                if (accessEnded(error)) {
                    // Withdrawn access clears personal chat data and identity at once.
                    clearPrivateContent(session);
                    identity(session, null, "");
                }
                note(session, reason(error,
                        "人物资料暂时无法载入。"), true);
                controls(session);
                // The log is re-rendered using the negated keepRecent flag.
                render(session, !keepRecent);
                return;
            }
            // A change counts as a replacement only after an earlier successful load: a stored
            // revision of 3 and a new one of 4 gives true, while a stored 0 on the first load
            // gives false.
            boolean replaced = session.revision > 0 && session.revision != revision;
            // Content tied to an older revision is cleared.
            if (replaced) clearPrivateContent(session);
            session.project = project;
            session.revision = revision;
            // -1 when the response carries no history revision.
            session.reviewRevision = body.optLong("trial_history_revision", -1);
            JSONObject media = body.optJSONObject("trial_media");
            // False whenever trial_media is missing.
            boolean voiceVideo = media != null && media.optBoolean("voice_video");
            String imageProvider = value(media, "image_provider");
            // Responses without a frame provider reuse the image provider.
            String frameProvider = !voiceVideo ? ""
                    : media.has("frame_provider") ? value(media, "frame_provider")
                    : imageProvider;
            session.trialMediaAvailable = media != null;
            session.trialVoiceVideo = voiceVideo;
            session.trialImageProvider = imageProvider;
            session.trialFrameProvider = frameProvider;
            session.photoAvailable = body.optBoolean("trial_photo_available");
            // Missing flags mean the capability is absent.
            boolean voiceReply = session.voiceReplyAvailable = body.optBoolean("voice_reply_available");
            // Consent is read again on every load, so a change made elsewhere shows up at the next
            // refresh.
            session.consented = ProcessingConsent.hasService(host, session.account);
            // Without voice replies, any playback, capture and queued voice messages are dropped.
            if (!session.voiceReplyAvailable) {
                stopReplyAudio(session);
                discardCapture(session);
                session.voiceMessages.clear();
            }
            name(session, value(project, "name"));
            identity(session, project.optJSONObject("profile"), value(project, "avatar_url"));
            // The chat is usable only when the project is owned by this account, authorized, and
            // its status is not "archived".
            session.available = project.optBoolean("is_owner")
                    && project.optBoolean("authorized") && !"archived".equals(value(project, "status"));
            // Only an owned, authorized project shows voice selection progress.
            JSONObject selection = session.available ? body.optJSONObject("voice_selection") : null;
            JSONObject voice = body.optJSONObject("voice_profile");
            // An empty notice hides the voice setup row.
            String notice = VoiceSelectionProgress.chatNotice(selection, voiceReply, voice);
            session.voiceSetupText.setText(notice);
            session.voiceSetup.setVisibility(notice.isEmpty() ? View.GONE : View.VISIBLE);
            session.voiceProgress.watch(selection, revision, voice);
            // A late answer from an older check must not change call options.
            if (voiceCheck == session.callCheck) callOptions(session, body, "video_call");
            // The first match wins: unavailable, then an unsupported pending photo, then replaced
            // data, then a refresh that kept the recent notice, otherwise no notice.
            note(session, !session.available ? "请在制作页检查人物资料和材料授权。"
                    : !session.photoAvailable && session.draftPhoto != null ? "当前聊天暂不支持照片，请移除待发照片后继续。"
                    : replaced ? "人物资料已更新，后续回复将使用新资料。"
                            : keepRecent ? "资料已刷新，可以重新发送。" : "", false);
            // History is restored only for an available project; otherwise private content is
            // cleared.
            if (session.available) restoreTrial(session);
            else clearPrivateContent(session);
            controls(session);
            render(session, !keepRecent);
        });
    }

    /**
     * Availability is checked before and again after authorizeChat, because flags can change while
     * authorization waits.
     */
    private void openCall(Session session, boolean audio) {
        if (!callAvailable(session, audio)) return;
        authorizeChat(session, () -> {
            // State may have changed while authorization was pending.
            if (!callAvailable(session, audio)) return;
            session.callOpening = true;
            session.attachmentsOpen = false;
            controls(session);
            stopVoicePlayback();
            // A waiting avatar is passed only for video calls on sessions whose avatarPath is
            // non-empty.
            VideoCallActivity.WaitingAvatar waiting = !audio && !session.avatarPath.isEmpty()
                    ? session.callAvatar : null;
            VideoCallActivity.open(host, session.id, session.trial, audio,
                    session.voiceReplyAvailable, waiting);
        });
    }

    /**
     * Calls need a live non-demo session, no message selection, an idle composer, and the matching
     * audioCall or videoCall flag, which loadTrial resets to false at the start of each check.
     */
    private boolean callAvailable(Session session, boolean audio) {
        return live(session) && !session.demo && !session.selecting
                && canOpenAttachment(session)
                && (audio ? session.audioCall : session.videoCall);
    }

    /**
     * True only when no call is opening and nothing is loading, being picked, captured, recorded,
     * sent, or still in flight in the transcript; a null transcript counts as idle.
     */
    private boolean canOpenAttachment(Session session) {
        return !session.callOpening && !session.loading && !session.picking
                && session.capture == null && session.recordedDraft == null && !session.sending
                && (session.transcript == null || session.transcript.inFlight.isEmpty());
    }
}
