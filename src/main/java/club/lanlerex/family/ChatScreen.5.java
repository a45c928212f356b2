/*
 * Handles the voice side of a family chat screen: it finishes pending turns, fetches and checks
 * reply audio, caches, plays and transcribes voice clips, and builds the recent-turn history sent
 * with trial requests. Turns live in each session's JSON array, and voice clips are found by blob
 * id in that array, kept in a small per-session map, or read back from local storage. Each
 * asynchronous callback re-checks that its session is still live, on the same login or media
 * epoch, and still holds the turn before changing anything, because the visible session can change
 * while a request is out. Transcription progress is shared through the session's TrialTranscript,
 * so other views of the same transcript see it; refreshOtherView wakes that other view.
 */
package club.lanlerex.family;
import android.media.AudioAttributes;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

final class ChatScreen {
    /**
     * Matches lower-case hex ids in the 8-4-4-4-12 UUID layout. A voice blob is treated as stored
     * on the device only when its id has this shape, and a photo id must have it to count as
     * previous-photo material.
     */
    private static final Pattern PROJECT_ID = Pattern.compile(
            "[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}");
    /**
     * Static, so it is shared by every screen instance; toggleVoiceTranscript ignores taps while
     * the session's transcript is in this set.
     */
    private static final java.util.Set<TrialTranscript> DELETING = new java.util.HashSet<>();

    private final FamilyActivity host;
    private final PilotUi ui;
    /**
     * The session now on screen. Callbacks compare against it to decide whether a result also
     * belongs to a different visible session.
     */
    private Session current;
    private final FamilyApi api;

    /**
     * One voice clip: the WAV bytes, a duration rounded up to whole seconds, and the status text
     * shown while wav is null. The status starts as a loading message and is replaced if the fetch
     * fails.
     */
    private static final class ReplyAudio {
        byte[] wav;
        int seconds;
        String status = "正在加载语音…";
    }

    /**
     * Turns a pending turn into its finished form. Local fields are copied across, then the
     * pending object is replaced in place at its index, so the turn's position in the list does
     * not change.
     */
    private void completeTurn(Session session, JSONObject pending, JSONObject done) {
        // Local bookkeeping fields carry over from the pending turn to the finished one.
        for (String field : new String[] {"_local_id", "_revision", "_review_revision",
                "_trial_session", "_voice_session", "created_at", "sent_photo_id",
                "sent_voice_transcript"}) {
            put(done, field, pending.opt(field));
        }
        for (int i = session.turns.length() - 1; i >= 0; i--) {
            // Compares references, not JSON contents, so only the exact pending object is
            // replaced. If it has already been trimmed away, no replacement happens, but the
            // in-flight entry is still cleared and state is still saved.
            if (session.turns.optJSONObject(i) != pending) continue;
            try {
                session.turns.put(i, done);
            } catch (JSONException e) {
                // JSONException is checked, so it is rethrown as an unchecked exception.
                throw new IllegalArgumentException(e);
            }
            break;
        }
        session.transcript.inFlight.remove(value(pending, "_local_id"));
        // Saving happens before media priming and before the other view is notified, so both
        // already see the finished turn in the array.
        persist(session);
        primeTrialMedia(session);
        refreshOtherView(session);
    }

    /**
     * Runs the observer registered on the shared transcript only when it belongs to another
     * session. The calling session renders itself, so this avoids running its own refresh twice.
     */
    private void refreshOtherView(Session session) {
        TrialTranscript transcript = session.transcript;
        Runnable observer = transcript == null || transcript.observer == null
                ? null : transcript.observer.get();
        if (observer != null && observer != session.transcriptObserver) observer.run();
    }

    private void acceptReply(Session session, JSONObject reply) {
        if (!live(session)) return;
        // Read before any state changes, so the scroll-follow decision reflects the position from
        // before the reply arrives.
        boolean shouldFollow = nearEnd(session);
        // A voice turn keeps whatever is in the text entry, because the reply did not come from
        // typed text.
        boolean voiceTurn = session.replyDisplay != null || reply.has("sent_voice_id");
        cancelPendingReply(session);
        session.requestQuestion = "";
        session.requestId = "";
        // Trial sessions do not append the reply here.
        if (!session.trial) append(session, reply);
        if (!voiceTurn) session.entry.setText("");
        session.draftPhoto = null;
        session.draftPhotoId = "";
        session.draftBitmap = null;
        controls(session);
        preview(session);
        render(session, shouldFollow);
    }

    // Keeps at most twelve clips in memory, dropping the first key when full.
    private static void rememberVoice(Session session, String blobId, ReplyAudio audio) {
        // If the map is full and blobId is already a key, an entry is still evicted, even though
        // the put would not grow the map.
        if (session.voiceMessages.size() >= 12) {
            session.voiceMessages.remove(session.voiceMessages.keySet().iterator().next());
        }
        session.voiceMessages.put(blobId, audio);
    }

    private void saveVoice(Session session, String blobId, byte[] wav) {
        // Without local history or audio there is nothing to store. The failure callback shows the
        // storage notice only while the session is still live.
        if (session.localHistory == null || wav == null) return;
        ChatAttachments.saveVoice(session.localHistory, blobId, wav, () -> {
            if (live(session)) host.message(storageNotice("这条语音还没存到手机，请检查剩余空间。"));
        });
    }

    /**
     * Searches newest-first, using the sent or the reply id field. It returns null once the turn
     * has left the 50-turn window, and callbacks rely on that to drop stale results. blobId must
     * not be null.
     */
    private static JSONObject voiceTurn(Session session, String blobId, boolean sent) {
        String field = sent ? "sent_voice_id" : "voice_reply_id";
        for (int i = session.turns.length() - 1; i >= 0; i--) {
            JSONObject turn = session.turns.optJSONObject(i);
            if (blobId.equals(value(turn, field))) return turn;
        }
        return null;
    }

    private static String transcriptField(boolean sent) {
        return sent ? "sent_voice_transcript" : "voice_reply_transcript";
    }

    // A reply without its own transcript falls back to the answer text.
    private static String voiceTranscript(JSONObject turn, boolean sent) {
        String transcript = value(turn, transcriptField(sent)).trim();
        return transcript.isEmpty() && !sent ? value(turn, "answer").trim() : transcript;
    }

    /**
     * Rejects an empty transcript or one over 3000 characters and leaves the turn unchanged. The
     * return value tells the caller whether anything new needs saving.
     */
    private static boolean saveVoiceTranscript(JSONObject turn, boolean sent,
                                               JSONObject response) {
        String transcript = value(response, "transcript").trim();
        if (transcript.isEmpty() || transcript.length() > 3000) return false;
        put(turn, transcriptField(sent), transcript);
        return true;
    }

    /**
     * Asks the studio endpoint for a reply's audio together with its transcript. The callback
     * drops the result if the session revision no longer accepts it or the turn is gone, and
     * otherwise fills the shared ReplyAudio in place so any bubble holding it sees the result.
     */
    private void loadReplyAudio(Session session, String replyId, String voiceSession,
                                final long projectRevision, long sessionRevision,
                                ReplyAudio audio) {
        JSONObject request = new JSONObject();
        put(request, "revision", projectRevision);
        put(request, "voice_session", voiceSession);
        put(request, "reply_id", replyId);
        put(request, "voice_reply_confirmed", true);
        put(request, "include_transcript", true);
        api.request("POST", session.studioPath() + "/voice-reply", request, (response, error) -> {
            if (!canReceive(session, sessionRevision)) return;
            JSONObject turn = voiceTurn(session, replyId, false);
            if (turn == null) return;
            try {
                if (error != null || response == null) {
                    audio.status = reason(error, "语音暂时无法生成");
                } else {
                    // Despite the variable name, this is the duration_ms field, and it must be
                    // between 1 and 30000.
                    int seconds = response.optInt("duration_ms", -1);
                    String encoded = value(response, "wav");
                    if (seconds < 1 || seconds > 30000 || encoded.isEmpty()
                            || encoded.length() > 1280064) {
                        throw new IllegalArgumentException("Invalid reply audio");
                    }
                    // Android's Base64.decode throws IllegalArgumentException on bad input, and
                    // the catch below turns that into the format-error status.
                    byte[] wav = Base64.decode(encoded, Base64.DEFAULT);
                    // The data must be larger than the 44-byte header, no larger than the byte
                    // cap, and carry the RIFF and WAVE markers at offsets 0 and 8.
                    if (wav.length <= 44 || wav.length > 960044
                            || wav[0] != 'R' || wav[1] != 'I' || wav[2] != 'F'
                            || wav[3] != 'F' || wav[8] != 'W' || wav[9] != 'A'
                            || wav[10] != 'V' || wav[11] != 'E') {
                        throw new IllegalArgumentException("Invalid WAV");
                    }
                    audio.wav = wav;
                    // Rounds milliseconds up to whole seconds; for example, 2500 gives
                    // (2500+999)/1000 = 3, and 1 gives 1.
                    audio.seconds = (seconds + 999) / 1000;
                    put(turn, "voice_reply_seconds", audio.seconds);
                    saveVoiceTranscript(turn, false, response);
                    saveVoice(session, replyId, wav);
                }
            } catch (IllegalArgumentException ignored) {
                audio.status = "语音格式无法播放";
            }
            // The status is written onto the turn only on failure, so a later render shows the
            // reason instead of offering to load the clip again.
            if (audio.wav == null) put(turn, "voice_reply_status", audio.status);
            if (session.localHistory != null) {
                persist(session);
                // If another live session shows the same transcript, it receives the clip directly
                // and its missing marker is cleared, so it can play the clip without reading it
                // again.
                Session visible = current;
                if (visible != null && visible != session && live(visible)
                        && visible.transcript == session.transcript) {
                    visible.missingVoices.remove(replyId);
                    rememberVoice(visible, replyId, audio);
                }
                refreshOtherView(session);
            }
            if (live(session)) {
                render(session, nearEnd(session));
                // A 402 response means a quota limit, and the membership prompt is shown with the
                // failure's details.
                if (error != null && error.status == 402)
                    showQuotaPrompt(session, error.quotaKind, error.membershipTier,
                            error.message, error.partnerChannel);
            }
        });
    }

    private void showQuotaPrompt(Session session, QuotaPrompt.Kind kind,
                                 String tier, String message, boolean partner) {
        if (!live(session) || host.isFinishing()) return;
        android.app.AlertDialog dialog = QuotaPrompt.dialog(host, kind, tier, message,
                false, subscriptionTier -> {
                    // The dialog may be answered much later, so the session is re-checked before
                    // the membership screen opens.
                    if (!live(session) || (session.trial && !sameLogin(session))) return;
                    session.entry.clearFocus();
                    host.startActivity(FamilyActivity.membershipIntent(host, subscriptionTier));
                }, null, partner || host.partnerChannel());
        present(session, dialog);
    }

    /**
     * Builds one of three views. A clip not in memory but stored locally gets a bubble that reads
     * the clip only when tapped. A clip with no audio gets a status line. A clip in memory gets a
     * playable bubble.
     */
    private void voiceBubble(Session session, String blobId, boolean sent,
                             JSONObject turn) {
        ReplyAudio audio = session.voiceMessages.get(blobId);
        if (audio == null && session.localHistory != null
                && PROJECT_ID.matcher(blobId).matches()) {
            String status = sent ? "" : value(turn, "voice_reply_status");
            // A recorded failure status, or a clip already found missing, skips the tap-to-load
            // bubble and shows text instead.
            if (status.isEmpty() && !session.missingVoices.contains(blobId)) {
                int seconds = turn == null ? 0 : turn.optInt(
                        sent ? "sent_voice_seconds" : "voice_reply_seconds");
                VoiceBubble ready = new VoiceBubble(host, ui, null, seconds, sent, false);
                ready.setOnClickListener(ignored -> {
                    // Set.add returns false while a read is already running, so repeated taps
                    // start only one read.
                    if (!session.loadingVoices.add(blobId)) return;
                    // The epoch is captured so a read that finishes after the session's media is
                    // reset is thrown away.
                    long epoch = session.mediaEpoch;
                    ChatAttachments.readLocalBlob(session.localHistory, blobId,
                            (wav, error) -> {
                        session.loadingVoices.remove(blobId);
                        if (!live(session) || session.mediaEpoch != epoch
                                || voiceTurn(session, blobId, sent) == null) return;
                        if (wav == null || wav.length <= 44 || wav.length > 960044) {
                            // A clip is marked missing only when the read succeeded, returned
                            // nothing usable, and the turn claimed a duration. The next render
                            // then shows the status text in place of the bubble.
                            if (error == null && seconds > 0) session.missingVoices.add(blobId);
                            host.message(error == null ? "这条语音未保存到本机。" : error.message);
                            render(session, nearEnd(session));
                            return;
                        }
                        ReplyAudio loaded = new ReplyAudio();
                        loaded.wav = wav;
                        // When the turn stored no duration, it is worked out from the byte count
                        // after the 44-byte header.
                        loaded.seconds = seconds > 0 ? seconds : voiceSeconds(wav.length - 44);
                        rememberVoice(session, blobId, loaded);
                        playReplyAudio(session, blobId, loaded);
                    });
                });
                placeVoice(session, ready, dp(216), blobId, sent, turn);
                return;
            }
            voiceStatus(session, blobId, sent, turn,
                    status.isEmpty() ? "这条语音未保存到本机。" : status);
            return;
        }
        if (audio == null || audio.wav == null) {
            voiceStatus(session, blobId, sent, turn,
                    audio == null ? "语音已过期" : audio.status);
            return;
        }
        boolean playing = blobId.equals(session.playingReply);
        VoiceBubble bubble = new VoiceBubble(host, ui, audio.wav, audio.seconds, sent, playing);
        bubble.setOnClickListener(ignored -> playReplyAudio(session, blobId, audio));
        // The playing bubble is recorded so followVoiceProgress can move its progress.
        if (playing) session.playingWave = bubble;
        placeVoice(session, bubble, dp(216), blobId, sent, turn);
    }

    private void voiceStatus(Session session, String blobId, boolean sent,
                             JSONObject turn, String text) {
        TextView notice = bubbleText(text, sent);
        notice.setTextIsSelectable(false);
        notice.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        placeVoice(session, notice, ViewGroup.LayoutParams.WRAP_CONTENT, blobId,
                sent, turn);
    }

    private void placeVoice(Session session, View bubble, int width, String blobId,
                            boolean sent, JSONObject turn) {
        // When a transcription is running, the loading row wins over an expanded transcript.
        String transcript = voiceTranscript(turn, sent);
        boolean loading = session.transcript != null
                && session.transcript.transcribing.contains(blobId);
        boolean shown = !transcript.isEmpty()
                && session.expandedVoiceTranscripts.contains(blobId);
        // While selecting, the transcript row is left out.
        if (session.selecting || !loading && !shown) {
            place(session, bubble, sent, width);
            return;
        }
        android.widget.LinearLayout column = new android.widget.LinearLayout(host);
        column.setOrientation(android.widget.LinearLayout.VERTICAL);
        column.setGravity(sent ? Gravity.END : Gravity.START);
        column.addView(bubble, new android.widget.LinearLayout.LayoutParams(
                width, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The converting placeholder cannot be selected; a finished transcript can.
        TextView text = bubbleText(loading ? "转换中…" : transcript, sent);
        text.setTextIsSelectable(!loading);
        text.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        android.widget.LinearLayout.LayoutParams layout =
                new android.widget.LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.topMargin = dp(4);
        column.addView(text, layout);
        place(session, column, sent);
    }

    /**
     * Shows or hides a clip's transcript, and asks for one when it does not exist yet. Any running
     * transcription, a selection in progress, or a transcript being deleted makes the tap do
     * nothing.
     */
    private void toggleVoiceTranscript(Session session, String voiceId, boolean sent) {
        TrialTranscript transcript = session.transcript;
        JSONObject turn = voiceTurn(session, voiceId, sent);
        if (!live(session) || transcript == null || turn == null || !sameLogin(session)
                || session.selecting || DELETING.contains(transcript)
                || transcript.transcribing.contains(voiceId)) return;
        if (!voiceTranscript(turn, sent).isEmpty()) {
            // Set.remove returns false when the id was not expanded, so one call toggles the
            // state.
            if (!session.expandedVoiceTranscripts.remove(voiceId)) {
                session.expandedVoiceTranscripts.add(voiceId);
            }
            render(session, nearEnd(session));
            return;
        }
        authorizeChat(session, () -> confirmVoiceTranscription(
                session, transcript, voiceId, sent));
    }

    private void confirmVoiceTranscription(Session session, TrialTranscript transcript,
                                           String voiceId, boolean sent) {
        if (!canTranscribe(session, transcript, voiceId, sent)
                || transcript.transcribing.contains(voiceId)) return;
        // Consent is kept per account. An empty account passes a null key.
        String account = session.account.isEmpty() ? null
                : session.account + "/voice_transcript";
        if (ProcessingConsent.has(host, account)) {
            transcribeSavedVoice(session, transcript, voiceId, sent);
            return;
        }
        present(session, new android.app.AlertDialog.Builder(host)
                .setTitle("转文字")
                .setMessage("你选择转换的聊天语音会发送给阿里云语音识别服务。识别结果会加密保存在本机聊天记录中。")
                .setNegativeButton("取消", null)
                .setPositiveButton("同意并转换", (ignored, which) -> {
                    // The dialog can be answered after state has changed, so the checks are
                    // repeated before consent is stored.
                    if (!canTranscribe(session, transcript, voiceId, sent)) return;
                    ProcessingConsent.remember(host, account);
                    transcribeSavedVoice(session, transcript, voiceId, sent);
                })
                .create());
    }

    /**
     * Transcription must stay on the same valid transcript, the same login as the transcript's
     * scope, and a turn that still holds the clip. Every step of the flow re-checks this.
     */
    private boolean canTranscribe(Session session, TrialTranscript transcript,
                                  String voiceId, boolean sent) {
        return transcript.valid && session.transcript == transcript && sameLogin(session)
                && session.login.equals(transcript.loginScope)
                && voiceTurn(session, voiceId, sent) != null;
    }

    private void transcribeSavedVoice(Session session, TrialTranscript transcript,
                                      String voiceId, boolean sent) {
        // Adding to the shared transcribing set also works as a lock: a second call for the same
        // clip stops here.
        if (!canTranscribe(session, transcript, voiceId, sent)
                || !transcript.transcribing.add(voiceId)) return;
        // Renders without following the scroll position so the converting row appears.
        render(session, false);
        FamilyApi.Binary completeRead = (wav, readError) -> {
            // Even when it is no longer allowed, completion still runs so the transcribing marker
            // is cleared.
            if (!canTranscribe(session, transcript, voiceId, sent)) {
                completeVoiceTranscript(session, transcript, voiceId, sent, null, null);
                return;
            }
            if (readError != null || wav == null || wav.length > 960044
                    || !VoiceCapture.isMessageWav(wav)) {
                completeVoiceTranscript(session, transcript, voiceId, sent, null,
                        readError == null
                                ? new FamilyApi.Failure(0, "这条语音文件无法转换。")
                                : readError);
                return;
            }
            JSONObject request = new JSONObject();
            put(request, "confirmed", true);
            // Only the PCM after the 44-byte header is sent; for example, a 1000-byte file sends
            // 956 bytes, Base64-encoded without line breaks.
            put(request, "pcm", Base64.encodeToString(wav, 44, wav.length - 44,
                    Base64.NO_WRAP));
            api.request("POST", session.studioPath() + "/voice-transcript", request,
                    session.login, (response, error) -> completeVoiceTranscript(
                    session, transcript, voiceId, sent, response, error));
        };
        // Uses the clip already held in memory when there is one.
        ReplyAudio loaded = session.voiceMessages.get(voiceId);
        if (loaded != null && loaded.wav != null) {
            completeRead.done(loaded.wav, null);
        } else {
            ChatAttachments.readLocalBlob(transcript.store, voiceId, completeRead);
        }
    }

    private void completeVoiceTranscript(
            Session session, TrialTranscript transcript, String voiceId, boolean sent,
            JSONObject response, FamilyApi.Failure error) {
        // Cleared first and always, so a failed or stale result never leaves a clip stuck in the
        // converting state.
        transcript.transcribing.remove(voiceId);
        Session current = this.current;
        // Visibility is judged against the session now on screen, which may not be the one that
        // started the request.
        boolean visible = current != null && live(current) && current.transcript == transcript
                && sameLogin(current);
        if (canTranscribe(session, transcript, voiceId, sent)) {
            JSONObject turn = voiceTurn(session, voiceId, sent);
            if (error == null && saveVoiceTranscript(turn, sent, response)) {
                persist(session);
                if (visible) current.expandedVoiceTranscripts.add(voiceId);
            } else if (visible) {
                // A 404 gets the plain retry message. Other failures go through serviceNotice with
                // the error's reason.
                host.message(error == null || error.status != 404
                        ? FamilyApi.serviceNotice(
                        reason(error, "暂时无法转文字，请稍后重试。"), "暂时无法转文字，请稍后重试。")
                        : "暂时无法转文字，请稍后重试。");
            }
        }
        if (visible) render(current, nearEnd(current));
    }

    private void playReplyAudio(Session session, String blobId, ReplyAudio audio) {
        if (!live(session) || audio.wav == null) return;
        // Tapping the clip that is already playing stops it and does not restart it.
        boolean restart = blobId.equals(session.playingReply);
        stopReplyAudio(session);
        if (restart) {
            render(session, nearEnd(session));
            return;
        }
        final MediaPlayer player = new MediaPlayer();
        // The player is stored before its listeners are set, and every listener checks this
        // identity, so events from a replaced player are ignored.
        session.voicePlayer = player;
        session.playingReply = blobId;
        final byte[] wav = audio.wav;
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
        player.setOnPreparedListener(ready -> {
            if (live(session) && session.voicePlayer == ready) {
                ready.start();
                followVoiceProgress(session, ready);
            }
        });
        player.setOnCompletionListener(done -> {
            if (session.voicePlayer == done) {
                stopReplyAudio(session);
                render(session, nearEnd(session));
            }
        });
        player.setOnErrorListener((failedPlayer, what, extra) -> {
            if (session.voicePlayer == failedPlayer) {
                stopReplyAudio(session);
                host.message("语音暂时无法播放");
                render(session, nearEnd(session));
            }
            // Returning true marks the error as handled, so MediaPlayer does not go on to call the
            // completion listener.
            return true;
        });
        try {
            // Serves the in-memory WAV to the player. For a 1000-byte array, reading 4096 bytes at
            // position 900 copies 100 bytes, and position 1000 returns -1 to mean end of data.
            player.setDataSource(new MediaDataSource() {
                @Override
                public int readAt(long position, byte[] buffer, int offset, int size) {
                    if (position < 0 || position >= wav.length) return -1;
                    int count = (int) Math.min(size, wav.length - position);
                    System.arraycopy(wav, (int) position, buffer, offset, count);
                    return count;
                }

                @Override
                public long getSize() {
                    return wav.length;
                }

                @Override
                public void close() {
                }
            });
            // setDataSource and prepareAsync can throw runtime exceptions. The catch releases the
            // player and tells the user.
            player.prepareAsync();
        } catch (RuntimeException error) {
            stopReplyAudio(session);
            host.message("语音暂时无法播放");
        }
        render(session, nearEnd(session));
    }

    /**
     * Polls every 70 ms and stops once this player is no longer the session's player. At 1500 ms
     * into 3000 ms it shows progress 0.5.
     */
    private void followVoiceProgress(Session session, MediaPlayer player) {
        if (!live(session) || session.voicePlayer != player) return;
        if (session.playingWave != null && player.getDuration() > 0) {
            session.playingWave.progress(
                    (float) player.getCurrentPosition() / player.getDuration());
        }
        session.root.postDelayed(() -> followVoiceProgress(session, player), 70);
    }

    /**
     * The fields are cleared before release, so the identity checks in the listeners and the
     * progress loop reject anything that arrives late.
     */
    private static void stopReplyAudio(Session session) {
        MediaPlayer player = session.voicePlayer;
        session.voicePlayer = null;
        session.playingReply = "";
        session.playingWave = null;
        if (player != null) player.release();
    }

    /**
     * Re-renders only when something was actually playing.
     */
    void stopVoicePlayback() {
        Session session = current;
        if (session != null && session.voicePlayer != null) {
            stopReplyAudio(session);
            render(session, nearEnd(session));
        }
    }

    /**
     * Closes the demo gallery, drops any capture, and stops playback before the controls are
     * refreshed.
     */
    void suspendAudio() {
        Session session = current;
        if (session == null) return;
        if (session.demoGallery != null) session.demoGallery.close();
        discardCapture(session);
        stopVoicePlayback();
        controls(session);
    }

    /**
     * Cuts content to 1500 characters without splitting a surrogate pair. For example, if a
     * 2000-character string has a high surrogate at index 1499, only 1499 characters are kept.
     */
    private static void addContext(org.json.JSONArray history, String role, String content) {
        JSONObject message = new JSONObject();
        put(message, "role", role);
        int size = Math.min(1500, content.length());
        if (size > 0 && Character.isHighSurrogate(content.charAt(size - 1))) size--;
        put(message, "content", content.substring(0, size));
        history.put(message);
    }

    /**
     * Collects up to 12 turns, newest first and no earlier than the transcript's context start. A
     * turn counts only when it matches the current project and review revisions, has a question,
     * and has either a UUID-shaped voice reply or a non-empty answer. It returns the newest
     * eligible previous photo.
     */
    private static PreviousPhoto addTrialHistory(Session session, JSONObject request) {
        ArrayList<JSONObject> admitted = new ArrayList<>(12);
        int first = session.transcript == null ? 0 : session.transcript.contextStart;
        for (int i = session.turns.length() - 1; i >= first && admitted.size() < 12; i--) {
            JSONObject turn = session.turns.optJSONObject(i);
            if (turn != null && turn.optLong("_revision", -1L) == session.revision
                    && turn.optLong("_review_revision", -1L) == session.reviewRevision
                    && !value(turn, "question").trim().isEmpty()
                    && (PROJECT_ID.matcher(value(turn, "voice_reply_id")).matches()
                    || !value(turn, "answer").trim().isEmpty())) {
                admitted.add(turn);
            }
        }
        org.json.JSONArray history = new org.json.JSONArray();
        PreviousPhoto newest = null;
        // admitted is newest-first, so this loop walks from oldest to newest, and the last photo
        // assigned is the most recent one.
        for (int i = admitted.size() - 1; i >= 0; i--) {
            JSONObject turn = admitted.get(i);
            String photo = value(turn, "sent_photo_id");
            String voiceReply = value(turn, "voice_reply_id");
            // Only the latest four admitted turns may supply previous-photo material.
            if (i < 4 && PROJECT_ID.matcher(photo).matches()) {
                // The recorded index is taken before this turn's user message is added, so it
                // points at that message; for example, after four earlier turns it is 8.
                newest = new PreviousPhoto(photo, history.length(), voiceReply);
            }
            addContext(history, "user", value(turn, "question"));
            addContext(history, "assistant",
                    voiceReply.isEmpty() ? value(turn, "answer") : "（语音回复）");
        }
        put(request, "history", history);
        // Records the revisions the history was filtered against.
        put(request, "history_project_revision", session.revision);
        put(request, "history_review_revision", session.reviewRevision);
        return newest;
    }

    /**
     * Keeps only the newest 50 turns by removing from the front.
     */
    private static void append(Session session, JSONObject turn) {
        session.turns.put(turn);
        while (session.turns.length() > 50) session.turns.remove(0);
    }

}
