/*
 * Runs one chat screen's per-conversation state. It loads chat data from the server and decides
 * which text, voice, photo, call and attachment controls are usable. It also handles photo drafts,
 * voice-input mode, the microphone permission flow and short voice clips. Everything hangs off a
 * Session object. Each async callback first checks live(session), and often a counter token
 * (callCheck, avatarRequest) or the login scope, so a late response cannot overwrite newer state.
 * Most changes end with controls(session), which recomputes every control from the session flags,
 * so those flags must be set before it is called.
 */
package club.lanlerex.family;
import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class ChatScreen {
    /** Transcripts being deleted; chat input stays locked for them. */
    private static final Set<TrialTranscript> DELETING = new HashSet<>();

    private final FamilyActivity host;
    private final FamilyApi api;
    private final PilotUi ui;

    /**
     * Session that host-driven calls (refreshCallAvailability, resumeMicrophoneSettings) act on;
     * when null those calls do nothing.
     */
    private Session current;
    /**
     * Session whose microphone prompt is waiting for the system's answer. While it is non-null,
     * hold-to-talk is disabled and no new prompt or capture starts; microphoneResult clears it.
     */
    private Session awaitingMicrophone;

    /**
     * Checks run in a fixed order: a pending notice action wins, shared chats fully reload, trial
     * chats with stalled polling resume polling, and everything else reloads the trial.
     */
    private void retry(Session session) {
        if (!live(session) || session.loading || session.sending) return;
        if (session.noticeAction != null) {
            // note() clears noticeAction, so the action is copied first; clearing before running
            // lets the action post its own notice.
            Runnable action = session.noticeAction;
            note(session, "", false);
            action.run();
            return;
        }
        if (!session.trial) {
            loadShared(session);
            return;
        }
        // After three failed polls with media still pending, polling restarts instead of a full
        // reload; resetting the counter gives it a fresh failure budget.
        if (session.pollFailures >= 3 && pending(session)) {
            session.pollFailures = 0;
            note(session, "", false);
            scheduleMedia(session);
            return;
        }
        loadTrial(session, true);
    }

    private void loadShared(Session session) {
        // Taking a new token makes any in-flight call check stale. For example, if callCheck was
        // 4, this load owns 5. A refreshCallAvailability started during the request raises it to
        // 6, so this response skips its call options and the newer check decides.
        final long callToken = ++session.callCheck;
        session.loading = true;
        session.audioCall = false;
        session.videoCall = false;
        session.pollFailures = 0;
        note(session, "", false);
        controls(session);
        render(session, false);
        api.request("GET", session.chatPath(), null, (response, failure) -> {
            if (!live(session)) return;
            session.loading = false;
            // Reset before parsing so a failed response leaves typing disabled.
            session.available = false;
            String message = "";
            if (failure == null && response != null) {
                name(session, value(response, "name"));
                identity(session, response, value(response, "avatar_url"));
                session.turns = response.optJSONArray("turns");
                // A missing turns array becomes an empty one, so rendering always has a non-null
                // list.
                if (session.turns == null) session.turns = new JSONArray();
                session.available = response.optBoolean("available");
                // Call buttons are taken from this response only if no newer call check began
                // meanwhile; here video comes from the "video_call" key.
                if (callToken == session.callCheck) {
                    callOptions(session, response, "video_call");
                }
                session.photoAvailable = response.optBoolean("photo_available");
                // Only known image providers are kept; anything else falls back to empty.
                String imageProvider = value(response, "image_provider");
                if (!"openai".equals(imageProvider) && !"qwen".equals(imageProvider)) {
                    imageProvider = "";
                }
                // Any value other than "wan", including a missing one, selects "vidu".
                String videoProvider = "wan".equals(value(response, "video_provider"))
                        ? "wan" : "vidu";
                session.familyImageProvider = imageProvider;
                session.familyVideoProvider = videoProvider;
                session.consented = ProcessingConsent.hasService(host, session.account);
                // An unavailable line shows the retry button. An unsupported photo draft only
                // shows a message, since removing the photo resolves it.
                if (!session.available) {
                    message = "聊天线路暂不可用。";
                } else if (!session.photoAvailable && session.draftPhoto != null) {
                    message = "当前线路暂不支持照片，请移除待发照片后继续。";
                }
                note(session, message, !session.available);
            } else {
                session.photoAvailable = false;
                // Ended access or a 409 conflict wipes private content and resets identity from a
                // null response with an empty avatar URL.
                if (accessEnded(failure)
                        || (failure != null && failure.status == 409)) {
                    clearPrivateContent(session);
                    identity(session, null, "");
                }
                note(session,
                        reason(failure, "聊天记录暂时无法载入。"),
                        true);
            }
            // Both branches finish the same way: refresh controls, the photo preview and the
            // transcript.
            controls(session);
            preview(session);
            render(session, true);
        });
    }

    /**
     * Blank or unchanged names are ignored, so a blank server value never replaces the shown
     * title.
     */
    private void name(Session session, String actual) {
        if (!actual.trim().isEmpty() && !actual.equals(session.name)) {
            session.name = actual;
            session.title.setText(actual);
            session.identity.setContentDescription(actual + "，查看聊天名片");
            updateHeaderAvatar(session);
        }
    }

    /**
     * Call buttons stay hidden until the server answers; without a login scope they stay hidden.
     */
    void refreshCallAvailability() {
        Session session = current;
        if (session == null || !live(session) || session.demo) return;
        session.callOpening = false;
        final long token = ++session.callCheck;
        String loginScope = host.chatLoginScope();
        session.audioCall = false;
        session.videoCall = false;
        controls(session);
        if (loginScope.isEmpty()) return;
        String mode = session.trial ? "private" : "family";
        api.request("GET", "/api/call/" + session.id + "?mode=" + mode, null, (response, failure) -> {
            // The answer is dropped if the session closed, a newer check started, or the login
            // changed during the request.
            if (!live(session) || session.callCheck != token
                    || !loginScope.equals(host.chatLoginScope())) {
                return;
            }
            JSONObject project = response == null ? null : response.optJSONObject("project");
            // Only a successful response whose project id matches this session counts; otherwise
            // null is passed and both call buttons turn off.
            callOptions(session,
                    failure == null && session.id.equals(value(project, "id"))
                            ? response : null,
                    "available");
            controls(session);
        });
    }

    /**
     * The video flag must be exactly Boolean.TRUE, while the audio flag goes through optBoolean,
     * which also accepts the string "true"; a null response turns both off.
     */
    private static void callOptions(Session session, JSONObject response, String videoKey) {
        session.videoCall = response != null && Boolean.TRUE.equals(response.opt(videoKey));
        session.audioCall = response != null && response.optBoolean("audio_only_available");
    }

    /**
     * The call avatar holder is tied to a login scope and session id; on a mismatch the old one is
     * emptied and replaced. The avatar is reloaded when the URL changes, and also for every
     * non-empty URL on non-trial sessions. Trial sessions reload only while no face is held.
     */
    private void identity(Session session, JSONObject response, String avatarUrl) {
        session.signature = value(response, "signature");
        session.intro = value(response, "intro");
        session.signatureView.setText(session.signature);
        session.signatureView.setVisibility(session.signature.isEmpty() ? View.GONE : View.VISIBLE);
        String loginScope = host.chatLoginScope();
        if (session.callAvatar == null || !session.callAvatar.matches(loginScope, session.id)) {
            if (session.callAvatar != null) session.callAvatar.update(null);
            session.callAvatar = new VideoCallActivity
                    .WaitingAvatar(loginScope, session.id);
            session.avatarFace = null;
        }
        if (!avatarUrl.equals(session.avatarPath)
                || (!avatarUrl.isEmpty() && (!session.trial || session.avatarFace == null))) {
            // Each load takes a new request number. If loads 7 and 8 overlap, a late reply for 7
            // fails the request == avatarRequest check and is discarded.
            int request = ++session.avatarRequest;
            // Captured so a reply updates the holder that was current when the load began, not a
            // later replacement.
            VideoCallActivity.WaitingAvatar callAvatar = session.callAvatar;
            session.avatarPath = avatarUrl;
            session.avatarFace = null;
            // The old face is cleared at once so the previous picture never appears under the new
            // URL.
            callAvatar.update(null);
            updateHeaderAvatar(session);
            if (!avatarUrl.isEmpty()) {
                host.loadAvatar(session.id, avatarUrl, face -> {
                    // The face is applied only for a live session, the latest request, a non-null
                    // image and an unchanged login.
                    if (live(session) && request == session.avatarRequest
                            && face != null
                            && loginScope.equals(host.chatLoginScope())) {
                        session.avatarFace = face;
                        callAvatar.update(face);
                        updateHeaderAvatar(session);
                        render(session, false);
                    }
                });
            }
        }
    }

    private void updateHeaderAvatar(Session session) {
        // The header avatar is rebuilt from scratch at size 45, filling its frame, so a new face
        // or name shows immediately.
        session.headerAvatar.removeAllViews();
        session.headerAvatar.addView(
                avatar(session, 45),
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Builds a scrollable dialog: large avatar, signature if present, and the intro or a fallback
     * line. It is shown through present().
     */
    private void identityCard(Session session) {
        if (!live(session)) return;
        LinearLayout card = ui.column();
        card.setPadding(dp(22), dp(9), dp(22), dp(12));
        View image = avatar(session, 84);
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
                dp(84), dp(84));
        imageParams.gravity = Gravity.CENTER_HORIZONTAL;
        card.addView(image, imageParams);
        ui.gap(card, 14);
        if (!session.signature.isEmpty()) {
            ui.gap(card, 6);
            card.addView(ui.text(session.signature, 17, 0xff1d362d, true));
        }
        ui.gap(card, 6);
        card.addView(ui.text(session.intro.isEmpty() ? "还没有填写简介。" : session.intro,
                15, 0xff526459, false));
        ScrollView scroll = new ScrollView(host);
        scroll.addView(card);
        AlertDialog dialog = new AlertDialog.Builder(host)
                .setTitle(session.name + "的聊天名片")
                .setView(scroll).setPositiveButton("关闭", null).create();
        present(session, dialog);
    }

    private void controls(Session session) {
        // Nothing to update before the input row exists.
        if (session.entry == null) return;
        // A running capture or a recorded clip blocks typing until it is sent or discarded.
        boolean hasDraft = session.capture != null || session.recordedDraft != null;
        boolean busy = session.sending
                || session.transcript != null && !session.transcript.inFlight.isEmpty();
        // Typing needs an available, idle, loaded session with no draft clip, no pending deletion
        // and no selection mode.
        boolean canType = session.available && !busy && !session.loading && !hasDraft
                && !DELETING.contains(session.transcript)
                && !session.selecting;
        // Reads as canType || (available && !loading && replyDisplay != null), so the text box can
        // stay enabled while a reply is still in flight.
        boolean canDraftFamily = canType || session.available && !session.loading
                && session.replyDisplay != null;
        session.entry.setEnabled(canDraftFamily);
        if (session.mic != null) {
            // Voice mode is forced off whenever voice replies are unavailable.
            if (!session.voiceReplyAvailable) session.voiceInput = false;
            session.mic.setVisibility(session.voiceReplyAvailable
                    ? View.VISIBLE : View.GONE);
            session.mic.showKeyboard(session.voiceInput);
            session.mic.setEnabled(canType && !session.picking
                    && session.draftPhoto == null);
            session.mic.setAlpha(session.mic.isEnabled() ? 1f : 0.55f);
            session.hold.setVisibility(session.voiceInput
                    ? View.VISIBLE : View.GONE);
            // Hold-to-talk is additionally blocked while a finished recording waits to be sent or
            // a microphone prompt is pending.
            session.hold.setEnabled(session.voiceInput && session.available && !busy
                    && !session.loading && !session.sendAfterRecording
                    && !session.selecting && awaitingMicrophone == null
                    && !DELETING.contains(session.transcript));
            session.hold.setAlpha(session.hold.isEnabled() ? 1f : 0.55f);
            session.entry.setVisibility(session.voiceInput
                    ? View.GONE : View.VISIBLE);
            session.send.setVisibility(session.voiceInput
                    ? View.GONE : View.VISIBLE);
            session.recordLabel.setVisibility(hasDraft ? View.VISIBLE : View.GONE);
        }
        // Demo sessions and selection mode hide call and attachment choices.
        boolean choose = !session.demo && !session.selecting;
        boolean canOpenFamilyMedia = canOpenAttachment(session);
        // INVISIBLE keeps the menu rows' space, while the header video button uses GONE and
        // collapses.
        session.callItem.setVisibility(
                choose && session.videoCall ? View.VISIBLE : View.INVISIBLE);
        session.audioCallItem.setVisibility(
                choose && session.audioCall ? View.VISIBLE : View.INVISIBLE);
        if (session.headerVideo != null) {
            session.headerVideo.setVisibility(
                    choose && session.videoCall ? View.VISIBLE : View.GONE);
            session.headerVideo.setEnabled(canOpenFamilyMedia);
            session.headerVideo.setAlpha(canOpenFamilyMedia ? 1f : 0.55f);
        }
        session.callItem.setEnabled(canOpenFamilyMedia);
        session.audioCallItem.setEnabled(canOpenFamilyMedia);
        session.callItem.setAlpha(canOpenFamilyMedia ? 1f : 0.55f);
        session.audioCallItem.setAlpha(canOpenFamilyMedia ? 1f : 0.55f);
        session.pick.setVisibility(session.demo ? View.GONE : View.VISIBLE);
        // Picking media needs at least one usable channel: chat, video call or audio call.
        boolean canPick = canOpenFamilyMedia
                && choose && (session.available || session.videoCall
                || session.audioCall);
        session.pick.setEnabled(canPick);
        session.pick.setAlpha(session.pick.isEnabled() ? 1f : 0.5f);
        // A menu left open while picking becomes impossible is closed here.
        if (!canPick) session.attachmentsOpen = false;
        session.pick.setSelected(session.attachmentsOpen);
        session.attachmentMenu.setVisibility(session.attachmentsOpen
                ? View.VISIBLE : View.GONE);
        session.entry.setHint(session.draftPhoto == null
                ? "说点什么…" : "添加说明…");

        // A photo draft can be sent only on a line that supports photos. Text or a photo is
        // required: an empty caption with a photo and photoAvailable true is sendable.
        boolean sendable = canType && !session.picking
                && (session.draftPhoto == null || session.photoAvailable)
                && (!session.entry.getText().toString().trim().isEmpty()
                || session.draftPhoto != null);
        session.send.setEnabled(sendable); session.send.setAlpha(sendable ? 1f : 0.67f);
    }

    private void note(Session session, String message, boolean retry) {
        // Every notice drops any pending one-step action and restores the default reload label; an
        // empty message hides the bar.
        session.noticeAction = null;
        session.retryingMessage = false;
        session.retry.setText("重新加载");
        session.noticeText.setText(message);
        session.retry.setVisibility(retry ? View.VISIBLE : View.GONE);
        session.notice.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /** Reuses the chat notice as a one-step action. */
    private void offerAction(Session session, String message,
                             String label, Runnable action) {
        // note() must come first because it resets the label and action that the next two lines
        // set.
        note(session, message, true);
        session.retry.setText(label);
        session.noticeAction = action;
    }

    private void pick(Session session) {
        // Repeated taps are ignored while the picker is open or a send is running.
        if (!live(session) || !session.photoAvailable
                || session.sending || session.picking) return;
        if (session.retryingMessage) note(session, "", false);
        // Setting picking before opening the picker disables the mic and send while it is open.
        session.picking = true; controls(session);
        host.pickPhoto(base64 -> {
            if (!live(session)) return;
            session.picking = false;
            // A null or empty result, such as a cancelled pick, only re-enables controls.
            if (base64 != null && !base64.isEmpty()) {
                try {
                    // Base64.decode throws IllegalArgumentException on bad input; a failed preview
                    // is turned into the same exception so both show one message.
                    byte[] image = Base64.decode(base64, Base64.DEFAULT);
                    Bitmap preview = sample(image, dp(300));
                    if (preview == null) throw new IllegalArgumentException("JPEG");
                    session.draftPhoto = base64;
                    // Each chosen photo gets a new id.
                    session.draftPhotoId = UUID.randomUUID().toString();
                    session.draftBitmap = preview;
                    // Choosing a photo leaves voice mode, because the mic is disabled while a
                    // photo draft exists.
                    session.voiceInput = false;
                    preview(session);
                } catch (IllegalArgumentException ignored) {
                    note(session, "这张照片无法读取，请换一张。", false);
                }
            }
            controls(session);
        });
    }

    private void preview(Session session) {
        // The preview is rebuilt on each call and hidden while there is no draft or a send is
        // running.
        session.photoPreview.removeAllViews();
        session.photoPreview.setVisibility(
                session.draftPhoto == null || session.sending ? View.GONE : View.VISIBLE);
        if (session.draftPhoto == null || session.sending) return;

        ImageView image = new ImageView(host);
        image.setContentDescription("待发送照片");
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        round(image, dp(10));
        image.setImageBitmap(session.draftBitmap);
        session.photoPreview.addView(image, new LinearLayout.LayoutParams(
                dp(51), dp(51)));
        // Removing the photo also clears the "photos unsupported" notice on lines without photo
        // support.
        session.photoPreview.addView(action("移除照片", () -> {
            if (session.retryingMessage) note(session, "", false);
            session.draftPhoto = null; session.draftPhotoId = "";
            session.draftBitmap = null;
            if (!session.photoAvailable) note(session, "", false);
            preview(session); controls(session);
        }));
    }

    private void authorizeAndSend(Session session) {
        // Gated on the send button so every rule in controls() also applies to keyboard or
        // programmatic sends.
        if (live(session) && session.send.isEnabled()) {
            authorizeChat(session, () -> send(session, null));
        }
    }

    /**
     * Demo sessions skip consent. Otherwise the login must match both before and after the consent
     * step, and declining does nothing.
     */
    private void authorizeChat(Session session, Runnable afterAllowed) {
        if (!live(session)) return;
        if (session.demo) {
            afterAllowed.run();
            return;
        }
        if (!sameLogin(session)) return;
        host.requireServiceConsent(() -> {
            if (!live(session) || !sameLogin(session)) return;
            session.consented = true;
            afterAllowed.run();
        }, () -> {});
    }

    /**
     * Turning voice mode off needs no consent. Turning it on rechecks the guards after consent,
     * since state may have changed while the dialog was open.
     */
    private void toggleVoiceInput(Session session) {
        if (!live(session) || !session.voiceReplyAvailable
                || session.sending || session.loading
                || session.picking || session.draftPhoto != null) return;
        if (session.voiceInput) {
            showVoiceInput(session, false);
            return;
        }
        authorizeChat(session, () -> {
            if (!live(session) || !session.voiceReplyAvailable
                    || session.sending || session.loading
                    || session.picking || session.draftPhoto != null) return;
            showVoiceInput(session, true);
            // Voice mode is shown first, so the permission prompt appears over the hold-to-talk
            // button.
            if (host.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                requestVoiceMicrophone(session);
            }
        });
    }

    /**
     * Voice mode closes the attachment menu, moves focus to the root and hides the keyboard;
     * leaving it refocuses the text box and asks for the keyboard.
     */
    private void showVoiceInput(Session session, boolean enabled) {
        session.attachmentsOpen = false;
        session.voiceInput = enabled;
        controls(session);
        InputMethodManager input =
                host.getSystemService(InputMethodManager.class);
        if (enabled) {
            session.root.requestFocus();
            if (input != null) {
                input.hideSoftInputFromWindow(session.root.getWindowToken(), 0);
            }
        } else {
            session.entry.requestFocus();
            if (input != null) {
                input.showSoftInput(session.entry, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    /**
     * Returns true only when recording actually started, so the hold gesture proceeds only then.
     */
    private boolean beginVoiceMessage(Session session) {
        if (!live(session) || !session.voiceInput
                || !session.voiceReplyAvailable || !session.available || session.sending
                || session.loading
                || session.capture != null || session.recordedDraft != null
                || awaitingMicrophone != null) return false;
        boolean granted = host.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
        // Missing consent or permission starts authorization instead of recording. When permission
        // is already there, the user only gets a hint to press again.
        if (!session.consented || !granted) {
            authorizeChat(session, () -> {
                if (!live(session) || !session.voiceInput
                        || !session.voiceReplyAvailable) return;
                if (host.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED) {
                    host.message("按住说话，松开发送");
                } else {
                    requestVoiceMicrophone(session);
                }
            });
            return false;
        }
        startCapture(session);
        return true;
    }

    private void requestVoiceMicrophone(Session session) {
        // One prompt at a time: skipped while a request is pending or another dialog is open.
        if (awaitingMicrophone != null || session.dialog != null) return;
        SharedPreferences preferences = host.getSharedPreferences("chat_presentation", Activity.MODE_PRIVATE);
        // Records whether the in-app explanation has led to a system request at least once.
        boolean requestedBefore = preferences.getBoolean("chat_microphone_requested", false);
        // Once the system stops showing its prompt, only the settings page can grant access.
        if (requestedBefore && !host.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
            offerMicrophoneSettings(session);
            return;
        }
        // Confirming starts the system request; declining leaves voice mode.
        AlertDialog dialog = new AlertDialog.Builder(host)
                .setTitle("需要打开麦克风")
                .setMessage("打开麦克风后，你就可以像微信一样按住说话、或者随时打语音和视频电话啦。")
                .setPositiveButton("去开启", (ignored, value) -> {
                    // Rechecked because the dialog may outlive the session, voice mode or another
                    // request.
                    if (!live(session) || !session.voiceInput || awaitingMicrophone != null) return;
                    // Set before the system request so microphoneResult can find the session, and
                    // so controls() disables hold-to-talk meanwhile.
                    awaitingMicrophone = session;
                    host.getSharedPreferences("chat_presentation", Activity.MODE_PRIVATE)
                            .edit().putBoolean("chat_microphone_requested", true).apply();
                    controls(session);
                    host.requestVoiceMicrophone();
                })
                .setNegativeButton("稍后再说", (ignored, value) -> showVoiceInput(session, false))
                .create();
        present(session, dialog);
    }

    private void offerMicrophoneSettings(Session session) {
        offerAction(session,
                "还没打开麦克风权限哦，开启后就能直接说话聊天啦。",
                "去设置开启", () -> {
                    // Marks the trip so resumeMicrophoneSettings rechecks permission when the user
                    // returns.
                    session.openedMicrophoneSettings = true;
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + host.getPackageName()));
                    try {
                        host.startActivity(intent);
                    } catch (ActivityNotFoundException ignored) {
                        host.message("请在手机设置中打开「应用 → 云端 → 权限 → 麦克风」。");
                    }
                });
    }

    void resumeMicrophoneSettings() {
        Session session = current;
        if (session == null || !live(session) || !session.openedMicrophoneSettings) return;
        // Cleared first so one return from settings triggers one check.
        session.openedMicrophoneSettings = false;
        if (!session.voiceInput || (!session.demo && !sameLogin(session))) return;
        if (host.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            controls(session); host.message("麦克风已开启，按住说话，松开发送。");
        } else {
            // Still denied: the settings offer is shown again.
            offerMicrophoneSettings(session);
        }
    }

    void microphoneResult(boolean granted) {
        // Cleared before any early return so a stale result cannot block later requests.
        Session session = awaitingMicrophone; awaitingMicrophone = null;
        if (session == null || !live(session)) return;
        if (!session.demo && !sameLogin(session)) return;
        controls(session);
        // Controls are refreshed even if voice mode was left meanwhile, but hints appear only in
        // voice mode.
        if (!session.voiceInput) return;
        if (granted) host.message("按住说话，松开发送");
        else offerMicrophoneSettings(session);
    }

    /** Starts one clip of at most 15 seconds. */
    private void startCapture(Session session) {
        // A leftover send-retry notice is cleared when a new clip starts.
        if (session.retryingMessage) note(session, "", false);
        // Any playing voice is stopped so it does not overlap the recording.
        stopVoicePlayback();
        VoiceCapture capture = new VoiceCapture();
        // Resetting sendAfterRecording means a clip is kept as a draft unless finishCapture asks
        // to send it.
        session.capture = capture; session.sendAfterRecording = false;
        long started = SystemClock.elapsedRealtime();
        // Every 500 ms elapsed time is recomputed and capped at 15; after 7,600 ms the label shows
        // 7. The tick stops once this capture is replaced.
        session.recordTick = new Runnable() {
            @Override public void run() {
                if (!live(session) || session.capture != capture) return;
                int seconds = (int) Math.min(15, (SystemClock.elapsedRealtime() - started) / 1000L);
                session.recordLabel.setText("正在录音 " + seconds + " / 15 秒 · 上滑取消");
                session.root.postDelayed(this, 500);
            }
        };
        note(session, "", false);
        controls(session); session.recordTick.run();

        capture.start((pcm, reason) -> {
            // Callbacks from a replaced or cancelled capture are ignored.
            if (!live(session) || session.capture != capture) return;
            session.root.removeCallbacks(session.recordTick);
            session.recordTick = null; session.capture = null;
            // Stored even when null, so a failed capture leaves no draft.
            session.recordedDraft = pcm;
            boolean send = session.sendAfterRecording; session.sendAfterRecording = false;
            // A null clip resets the hold button and shows the reason if one was given.
            if (pcm == null) {
                session.hold.reset();
                if (reason != null) note(session, reason, false);
            } else if (send) {
                finishCapture(session);
            } else {
                session.recordLabel.setText("已录满 15 秒 · 上滑取消");
            }
            controls(session);
        });
    }

    /**
     * While recording, this only marks the clip to be sent and asks the capture to finish; the
     * capture callback then calls this again with the clip stored. A stored clip is taken and
     * cleared before sending so it cannot go out twice.
     */
    private void finishCapture(Session session) {
        if (!live(session)) return;
        if (session.capture != null) {
            session.sendAfterRecording = true;
            session.capture.finish(true);
        } else if (session.recordedDraft != null) {
            byte[] pcm = session.recordedDraft;
            session.recordedDraft = null;
            send(session, pcm);
        }
    }
}
