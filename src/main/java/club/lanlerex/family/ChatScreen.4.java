/*
 * Sends one chat turn and shows the reply, using the mutable Session as shared state throughout.
 * send checks the session flags, snapshots the values its callbacks will need and builds a JSON
 * body. It may store a new photo or read a previous one on a background thread. It then posts
 * text, or uploads voice first and posts the message after. In trial sessions a pending turn is
 * appended and tracked in transcript.inFlight until the reply completes it or failure marks it
 * failed. Every callback first passes canReceive, and reply display can be delayed by a stored
 * pacing preference.
 */
package club.lanlerex.family;

import android.app.AlertDialog;
import android.content.Context;
import android.os.SystemClock;
import android.util.Base64;
import java.io.IOException;
import java.time.Instant;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class ChatScreen {
    /**
     * Server ids for voice input and voice replies must match this lowercase hyphenated 8-4-4-4-12
     * hex form; any other value is treated as a failed upload or a reply without voice.
     */
    private static final Pattern PROJECT_ID = Pattern.compile(
            "[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}");
    /**
     * Runs local history blob reads and writes one at a time, in submission order, off the UI
     * thread. Results come back through runOnUiThread. It is static, so every ChatScreen shares
     * this one queue.
     */
    private static final ExecutorService HISTORY_IO = Executors.newSingleThreadExecutor();
    /**
     * send refuses any session whose transcript is in this set.
     */
    private static final Set<TrialTranscript> DELETING = new HashSet<>();

    private final FamilyActivity host;
    private final FamilyApi api;

    /**
     * Stops a recording in progress and clears every capture field. This matters because
     * retryDelivery returns early while capture or recordedDraft is non-null.
     */
    private static void discardCapture(Session session) {
        if (session.hold != null) session.hold.reset();
        if (session.capture != null) session.capture.finish(false);
        if (session.recordTick != null) session.root.removeCallbacks(session.recordTick);
        session.capture = null;
        session.recordTick = null;
        session.recordedDraft = null;
        session.sendAfterRecording = false;
    }

    // Rounds the PCM byte count up to whole seconds at 32000 bytes per second.
    private static int voiceSeconds(int bytes) {
        // Example: 32001 bytes gives (32001 + 31999) / 32000 = 2, 32000 gives 1 and 0 gives 0.
        return (bytes + 31999) / 32000;
    }

    /**
     * Reads the saved pacing name from private preferences and falls back to NATURAL's name when
     * none is stored; ReplyPacing.fromPreference turns the string into a value.
     */
    private ReplyPacing pacing() {
        return ReplyPacing.fromPreference(host.getSharedPreferences(
                "chat_presentation", Context.MODE_PRIVATE).getString(
                "reply_pacing", ReplyPacing.NATURAL.name()));
    }

    /**
     * Offered only for live trial sessions that are neither sending nor loading, so the pacing of
     * a reply already in progress cannot change.
     */
    private void pacingMenu(Session session) {
        if (!live(session) || !session.trial || session.sending || session.loading) return;
        ReplyPacing[] values = ReplyPacing.values();
        // The dialog's choice index selects from values(), so these labels must stay in the enum's
        // declaration order.
        String[] labels = {"即时（收到就显示）", "自然（推荐）", "慢一点"};
        present(session, new AlertDialog.Builder(host)
                .setTitle("本机文字回复节奏").setSingleChoiceItems(labels,
                        pacing().ordinal(), (dialog, choice) -> {
                    // The dialog can outlive the session, so the session is checked again before
                    // saving.
                    if (!live(session)) return;
                    ReplyPacing pacing = values[choice];
                    // apply() writes to disk in the background, but the in-memory preferences
                    // update at once, so the next pacing() call already sees the new choice.
                    host.getSharedPreferences("chat_presentation", Context.MODE_PRIVATE)
                            .edit().putString("reply_pacing", pacing.name()).apply();
                    dialog.dismiss();
                    host.message("本机回复节奏：" + pacing.label);
                }).setNegativeButton("关闭", null).create());
    }

    /**
     * Asks the pacing for the remaining wait, given the text, the time already spent since the
     * send started and a random value in [0, 1). A result of zero shows the reply at once.
     * Otherwise the runnable is kept in session.replyDisplay so cancelPendingReply can remove it.
     */
    private void revealReply(
            Session session, ReplyPacing pacing, long started, String text, Runnable show) {
        long delay = pacing.remainingMillis(text,
                SystemClock.elapsedRealtime() - started,
                ThreadLocalRandom.current().nextDouble());
        if (delay == 0) {
            show.run();
            return;
        }
        session.replyDisplay = () -> {
            // cancelPendingReply clears sending, so a reply delayed past a cancel or failure is
            // never shown.
            if (live(session) && session.sending) show.run();
        };
        // The input box is cleared while the reply waits, so the sent question does not stay there
        // during the delay.
        session.entry.setText("");
        session.root.postDelayed(session.replyDisplay, delay);
    }

    /**
     * Removes any delayed reply and resets the outgoing text, the sending flag and the active turn
     * id, so the session can accept a new send.
     */
    private static void cancelPendingReply(Session session) {
        if (session.replyDisplay != null) session.root.removeCallbacks(session.replyDisplay);
        session.replyDisplay = null;
        session.outgoing = "";
        session.sending = false;
        session.activeTurnId = "";
    }

    /**
     * A null voice means a text or photo send; a non-null voice holds PCM bytes that are sent as
     * voice input.
     */
    private void send(Session session, byte[] voice) {
        // Text sends need the send button enabled. Voice sends need a trial session with voice
        // replies available.
        if (!live(session) || session.sending || session.loading || session.selecting
                || DELETING.contains(session.transcript) || !session.available
                || (voice == null ? !session.send.isEnabled()
                        : !session.trial || !session.voiceReplyAvailable)) return;
        // A trial send needs a valid transcript owned by the current login and nothing already in
        // flight, so each transcript has at most one pending turn.
        if (session.trial
                && (session.transcript == null || !session.transcript.valid
                || !sameLogin(session) || !session.transcript.inFlight.isEmpty())) return;
        // The trial session is refreshed before the fields below are read and captured.
        if (session.trial) updateTrialSession(session);
        String question = voice == null ? session.entry.getText().toString().trim() : "";
        // A photo goes only with text sends and only when photos are available. photoId stays
        // empty otherwise, which the request-id comparison below depends on.
        String photo = voice == null && session.photoAvailable ? session.draftPhoto : null;
        String photoId = photo == null ? "" : session.draftPhotoId;
        String displayQuestion = photo != null && question.isEmpty()
                ? "（发了一张照片）" : question;
        // The id, start time, epoch, pacing, voice flags, voice session and revision are captured
        // now, so the callbacks act on the values from when the send began.
        String voiceId = voice == null ? "" : UUID.randomUUID().toString();
        long started = SystemClock.elapsedRealtime();
        long epoch = session.mediaEpoch;
        ReplyPacing pacing = pacing();
        boolean autoVoice = session.trial && session.voiceReplyAvailable;
        String voiceSession = session.voiceSession;
        long revision = session.revision;
        // Demo sessions pick a canned answer by keyword and never touch the network. They still go
        // through revealReply, so pacing applies.
        if (session.demo) {
            String answer = question.contains("累") ? "那就歇歇，别什么都往自己身上扛。"
                    : question.contains("干嘛") || question.contains("在忙") ? "刚坐下歇会儿。你这会儿忙不忙？"
                    : question.contains("吃") ? "饭得按时吃。今天想吃点啥？" : "嗯，我听着呢。你慢慢说。";
            session.outgoing = question;
            session.sending = true;
            controls(session);
            render(session, true);
            revealReply(session, pacing, started, answer,
                    () -> acceptReply(session, message(question, answer)));
            return;
        }
        JSONObject requestBody = new JSONObject();
        // A voice send has no question text; the server gets the speech through voice_input_id,
        // which submit adds later.
        if (voice == null) put(requestBody, "question", question);
        put(requestBody, "confirmed", true);
        if (session.photoAvailable) {
            if (photo != null) put(requestBody, "photo", photo);
            put(requestBody, "photo_context", true);
        }
        if (session.trial) {
            put(requestBody, "revision", session.revision);
            put(requestBody, "chat_identity", session.transcript.chatIdentity);
            put(requestBody, "trial_session", session.trialSession);
            // The request_id is kept when the same text and photo are sent again. Example: "hi"
            // fails and "hi" is resent, so it carries the same id; editing it to "hi!" creates a
            // new id. Voice sends always get a new id.
            if (voice != null || session.requestId.isEmpty()
                    || !question.equals(session.requestQuestion)
                    || !photoId.equals(session.requestPhotoId)) {
                session.requestQuestion = question;
                session.requestPhotoId = photoId;
                session.requestId = UUID.randomUUID().toString();
            }
            put(requestBody, "request_id", session.requestId);
            // Provider confirmations are sent only after consent and only when
            // confirmedImageProvider accepts the provider. The frame provider also needs
            // trialVoiceVideo.
            if (session.trialMediaAvailable) {
                put(requestBody, "media_confirmed", session.consented);
                if (session.consented
                        && confirmedImageProvider(session.trialImageProvider)) {
                    put(requestBody, "trial_image_provider_confirmed", session.trialImageProvider);
                }
                if (session.consented && session.trialVoiceVideo
                        && confirmedImageProvider(session.trialFrameProvider)) {
                    put(requestBody, "trial_frame_provider_confirmed", session.trialFrameProvider);
                    put(requestBody, "video_voice_confirmed", true);
                }
            }
            if (autoVoice) {
                put(requestBody, "voice_reply", "auto");
                put(requestBody, "voice_reply_confirmed", true);
                put(requestBody, "voice_session", voiceSession);
            }
        } else {
            if (session.consented && !session.familyImageProvider.isEmpty()) {
                put(requestBody, "image_provider_confirmed", session.familyImageProvider);
            }
            if (session.consented && "wan".equals(session.familyVideoProvider)) {
                put(requestBody, "video_provider_confirmed", "wan");
            }
        }
        // A previous photo can be returned only for trial sessions whose reviewRevision is zero or
        // more.
        PreviousPhoto previousPhoto = session.trial && session.reviewRevision >= 0
                ? addTrialHistory(session, requestBody) : null;
        session.outgoing = question;
        session.outgoingVoice = voiceId;
        // beginTurn reads the seconds for voiceId from session.voiceMessages, so the audio must be
        // remembered before the turn is begun.
        if (voice != null) {
            ReplyAudio audio = new ReplyAudio();
            audio.wav = VoiceCapture.wav(voice);
            audio.seconds = voiceSeconds(voice.length);
            rememberVoice(session, voiceId, audio);
            saveVoice(session, voiceId, audio.wav);
        }
        // Only trial sessions get a local pending turn; a non-trial failure leaves nothing to mark
        // or retry.
        JSONObject pendingTurn = session.trial ? beginTurn(session, displayQuestion, voiceId, photoId) : null;
        session.sending = true;
        note(session, "", false);
        controls(session);
        preview(session);
        render(session, true);
        String messagePath = session.trial ? session.studioPath() + "/dialogue"
                : session.chatPath() + "/messages";
        byte[] capturedVoice = voice;
        // Delivery receives both network results. attemptedNetwork separates failures raised
        // before any request was made from network failures whose outcome is unknown, and only the
        // latter offer a retry.
        class Delivery implements FamilyApi.Result {
            boolean attemptedNetwork;
            void retryDelivery() {
                // A retry needs the same epoch, no photo picking or recording, the pending turn
                // still in the list, an unchanged revision and nothing else in flight. It then
                // marks the turn as sending again and resubmits the same body, with the same
                // request_id.
                if (!live(session) || !canReceive(session, epoch)
                        || session.picking || session.capture != null
                        || session.recordedDraft != null || pendingTurn == null
                        || !hasTurn(session, pendingTurn) || session.revision != revision
                        || !session.available || !session.transcript.inFlight.isEmpty()) return;
                session.activeTurnId = value(pendingTurn, "_local_id");
                session.transcript.inFlight.add(session.activeTurnId);
                put(pendingTurn, "_delivery", "sending");
                session.outgoing = question;
                session.outgoingVoice = voiceId;
                session.sending = true;
                controls(session);
                preview(session);
                render(session, true);
                persist(session);
                submit();
            }
            void submit() {
                if (!canReceive(session, epoch)) return;
                attemptedNetwork = true;
                // A voice send uploads the PCM as Base64 first, then posts the message with the
                // returned id. Once requestBody holds voice_input_id, a retry skips the upload.
                if (capturedVoice != null && !requestBody.has("voice_input_id")) {
                    JSONObject voiceBody = new JSONObject();
                    put(voiceBody, "revision", revision);
                    put(voiceBody, "voice_session", voiceSession);
                    put(voiceBody, "voice_reply_confirmed", true);
                    put(voiceBody, "include_transcript", true);
                    put(voiceBody, "pcm", Base64.encodeToString(capturedVoice, Base64.NO_WRAP));
                    api.request("POST", session.studioPath() + "/voice-input", voiceBody, (stored, error) -> {
                        if (!canReceive(session, epoch)) return;
                        JSONObject input = stored == null ? null : stored.optJSONObject("voice_input");
                        String inputId = value(input, "id");
                        // A network error, or a response without an id in the expected form, goes
                        // to the failure path. In the second case failure is null, so done shows
                        // the default note and offers no retry.
                        if (error != null || !PROJECT_ID.matcher(inputId).matches()) {
                            done(null, error);
                            return;
                        }
                        JSONObject turn = voiceTurn(session, voiceId, true);
                        if (turn != null && saveVoiceTranscript(turn, true, input)) persist(session);
                        put(requestBody, "voice_input_id", inputId);
                        api.request("POST", messagePath, requestBody, this);
                    });
                    return;
                }
                api.request("POST", messagePath, requestBody, this);
            }
            @Override
            public void done(JSONObject data, FamilyApi.Failure failure) {
                if (!canReceive(session, epoch)) return;
                String voiceReply = data == null ? "" : value(data.optJSONObject("voice_reply"), "id");
                boolean voiceReplyReady = autoVoice && PROJECT_ID.matcher(voiceReply).matches();
                // Trial replies are built locally from the shown question and the server's answer,
                // with an empty answer when a voice reply is ready. Non-trial replies use the
                // server's turn object.
                JSONObject reply = failure == null && data != null
                        ? session.trial ? message(displayQuestion,
                                voiceReplyReady ? "" : value(data, "answer"))
                        : data.optJSONObject("turn") : null;
                session.outgoingVoice = "";
                if (reply == null || !voiceReplyReady && value(reply, "answer").trim().isEmpty()) {
                    // The turn leaves inFlight before it is marked failed, so a retry or a new
                    // send is not blocked by this turn.
                    if (pendingTurn != null) {
                        session.transcript.inFlight.remove(value(pendingTurn, "_local_id"));
                        put(pendingTurn, "_delivery", "failed");
                        persist(session);
                        refreshOtherView(session);
                    }
                    if (live(session)) {
                        cancelPendingReply(session);
                        // When access has ended, the session is made unavailable and its private
                        // content and identity are cleared before the note is shown.
                        if (accessEnded(failure)) {
                            session.available = false;
                            clearPrivateContent(session);
                            identity(session, null, "");
                        }
                        // After a request went out, status 0, 408, 502, 503 or 504 offers a retry.
                        // A 409 is flagged, and the trial reloads unless the reason says the
                        // request was already handled. Example: a failed photo write reports
                        // status 0 but attemptedNetwork is false, so it shows a note instead of a
                        // retry.
                        boolean conflict = failure != null && failure.status == 409;
                        boolean uncertain = attemptedNetwork && failure != null && (failure.status == 0
                                || failure.status == 408 || failure.status == 502
                                || failure.status == 503 || failure.status == 504);
                        if (pendingTurn != null && uncertain) {
                            offerAction(session, "信号刚才晃了一下，点一下重试就好。",
                                    "重试", this::retryDelivery);
                            session.retryingMessage = true;
                        } else {
                            note(session, reason(failure, "没有收到回复，输入内容仍在。"),
                                    accessEnded(failure) || conflict);
                        }
                        if (session.trial && conflict && !reason(failure, "").contains("已经处理")) {
                            loadTrial(session, true);
                        }
                        controls(session);
                        preview(session);
                        render(session, false);
                        // 402 opens the quota prompt with the kind, tier, message and channel
                        // taken from the failure.
                        if (failure != null && failure.status == 402) {
                            showQuotaPrompt(session, failure.quotaKind, failure.membershipTier,
                                    failure.message, failure.partnerChannel);
                        }
                    }
                    return;
                }
                JSONObject identity = data.optJSONObject("chat_identity");
                // A new chat identity replaces the transcript's, and the session takes the voice
                // session that comes with it.
                if (session.trial && identity != null) {
                    session.transcript.replaceIdentity(identity);
                    session.voiceSession = session.transcript.voiceSession;
                }
                if (capturedVoice != null) {
                    put(reply, "sent_voice_id", voiceId);
                    put(reply, "sent_voice_seconds", voiceSeconds(capturedVoice.length));
                }
                // An empty ReplyAudio is registered under the reply id before acceptReply, so the
                // reply is shown with a loading status while loadReplyAudio fetches the sound with
                // the revision and epoch captured at send time. Pacing is skipped.
                if (voiceReplyReady) {
                    put(reply, "voice_reply_id", voiceReply);
                    JSONArray replyMedia = data.optJSONArray("media");
                    if (replyMedia != null) put(reply, "media", replyMedia);
                    ReplyAudio audio = new ReplyAudio();
                    rememberVoice(session, voiceReply, audio);
                    completeTurn(session, pendingTurn, reply);
                    acceptReply(session, reply);
                    loadReplyAudio(session, voiceReply, voiceSession, revision, epoch, audio);
                    return;
                }
                String mediaNote = session.trial ? value(data, "media_note") : "";
                String notice = mediaNote;
                // When the service sends a media note, it is turned into a notice. If the answer
                // is exactly that note, the notice replaces the answer; otherwise it is stored as
                // media_note.
                if (!mediaNote.isEmpty()) {
                    notice = FamilyApi.serviceNotice(mediaNote, "请重新打开聊天后再生成。");
                    if (mediaNote.equals(value(reply, "answer"))) put(reply, "answer", notice);
                }
                if (session.trial) {
                    JSONArray replyMedia = data.optJSONArray("media");
                    if (replyMedia != null) put(reply, "media", replyMedia);
                    if (!notice.isEmpty() && !notice.equals(value(reply, "answer"))) {
                        put(reply, "media_note", notice);
                    }
                }
                boolean media = reply.optJSONArray("media") != null
                        && reply.optJSONArray("media").length() > 0;
                if (session.trial) completeTurn(session, pendingTurn, reply);
                // Only plain text replies are paced: no notice, no media and no voice input. All
                // others are shown at once, and a parsable quota_kind with a notice also opens the
                // quota prompt.
                if (live(session) && notice.isEmpty() && !media && capturedVoice == null) {
                    revealReply(session, pacing, started, value(reply, "answer"),
                            () -> acceptReply(session, reply));
                } else {
                    acceptReply(session, reply);
                    QuotaPrompt.Kind quotaKind = QuotaPrompt.Kind.from(
                            value(data, "quota_kind"));
                    if (quotaKind != null && !notice.isEmpty())
                        showQuotaPrompt(session, quotaKind, value(data, "membership_tier"),
                                notice, "partner".equals(value(data, "channel_mode")));
                }
            }
        }
        Delivery delivery = new Delivery();
        Runnable attemptDelivery = delivery::submit;
        // A trial photo's bitmap is cached under "local-photo:" plus its id, and the decoded bytes
        // are written to local history before delivery starts. A write or decode failure goes to
        // done with status 0 before any network attempt.
        if (session.trial && photo != null) {
            LocalChatHistory history = session.localHistory;
            String localId = "local-photo:" + photoId;
            session.images.put(localId, session.draftBitmap);
            HISTORY_IO.execute(() -> {
                try {
                    history.putBlob(localId, Base64.decode(photo, Base64.DEFAULT));
                    host.runOnUiThread(attemptDelivery);
                } catch (IOException | IllegalArgumentException error) {
                    host.runOnUiThread(() -> delivery.done(null, new FamilyApi.Failure(0,
                            storageNotice("这张照片还没存到手机，请重新选择后再试。"))));
                }
            });
        } else if (previousPhoto != null && session.photoAvailable) {
            // The previous photo's blob is read and Base64-encoded off the UI thread. If it is
            // missing or cannot be read, the message is still sent, just without previous_photo.
            LocalChatHistory history = session.localHistory;
            PreviousPhoto photoToSend = previousPhoto;
            HISTORY_IO.execute(() -> {
                String encoded = null;
                try {
                    byte[] bytes = history.readBlob(
                            "local-photo:" + photoToSend.id);
                    if (bytes != null) encoded = Base64.encodeToString(bytes, Base64.NO_WRAP);
                } catch (IOException ignored) {
                }
                String finalEncoded = encoded;
                host.runOnUiThread(() -> {
                    // The epoch is checked before requestBody changes, since the session may have
                    // moved on during the read.
                    if (!canReceive(session, epoch)) return;
                    if (finalEncoded != null) {
                        JSONObject previous = new JSONObject();
                        put(previous, "index", photoToSend.index);
                        put(previous, "photo", finalEncoded);
                        if (!photoToSend.replyId.isEmpty()) {
                            put(previous, "reply_id", photoToSend.replyId);
                        }
                        put(requestBody, "previous_photo", previous);
                    }
                    attemptDelivery.run();
                });
            });
        } else {
            attemptDelivery.run();
        }
        // The pending turn is persisted once dispatch has been started, whichever of the three
        // paths was taken.
        if (pendingTurn != null) persist(session);
    }

    /**
     * In trial mode this also needs the transcript to be valid, to hold the very same turns array
     * object, to belong to the same login and to match the current trial session. Any mismatch
     * silently drops the callback.
     */
    private boolean canReceive(Session session, long epoch) {
        if (session.mediaEpoch != epoch) return false;
        if (!session.trial) return live(session);
        TrialTranscript owner = session.transcript;
        return owner != null && owner.valid && owner.turns == session.turns
                && sameLogin(session)
                && session.trialSession.equals(owner.trialSession);
    }

    /**
     * Compares by reference and scans from the end, where new turns are added. An equal but
     * separate JSONObject does not count as the turn.
     */
    private static boolean hasTurn(Session session, JSONObject turn) {
        for (int index = session.turns.length() - 1; index >= 0; index -= 1) {
            if (session.turns.optJSONObject(index) == turn) return true;
        }
        return false;
    }

    /**
     * Stamps the turn with a new local id, which also becomes activeTurnId and the inFlight entry,
     * along with the revisions, the sessions, an ISO-8601 UTC created_at and the "sending" state.
     * The turn is then added to session.turns.
     */
    private JSONObject beginTurn(Session session, String question, String voiceId,
                                 String photoId) {
        JSONObject turn = message(question, "");
        session.activeTurnId = UUID.randomUUID().toString();
        put(turn, "_local_id", session.activeTurnId);
        put(turn, "_revision", session.revision);
        put(turn, "_review_revision", session.reviewRevision);
        put(turn, "_trial_session", session.trialSession);
        put(turn, "_voice_session", session.voiceSession);
        session.outgoingAt = Instant.now().toString();
        put(turn, "created_at", session.outgoingAt);
        put(turn, "_delivery", "sending");
        if (!photoId.isEmpty()) put(turn, "sent_photo_id", photoId);
        if (!voiceId.isEmpty()) {
            put(turn, "sent_voice_id", voiceId);
            put(turn, "sent_voice_seconds", session.voiceMessages.get(voiceId).seconds);
        }
        session.turns.put(turn);
        session.transcript.inFlight.add(session.activeTurnId);
        session.transcript.lastActive = System.currentTimeMillis();
        return turn;
    }

    /**
     * Holds WAV bytes, a rounded length in seconds and a status text for one voice message;
     * placeholders for voice replies start with no WAV.
     */
    private static final class ReplyAudio {
        byte[] wav;
        int seconds;
        String status = "正在加载语音…";
    }

}
