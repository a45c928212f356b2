/*
 * Builds and keeps up the chat log for a Session. render clears the log and rebuilds every row
 * from the session's JSON turns. messageRow wraps each row so that, in demo or trial chats, it
 * gets a long-press menu or, while selecting, a checkbox. The menu leads to copy, voice-transcript
 * toggling, multi-select or delete. Deleting saves a trimmed copy of the transcript on one
 * background thread and changes the live transcript only after that save succeeds. The static
 * DELETING and DEFERRED_WRITES sets are shared by all sessions and are changed here from UI-thread
 * callbacks.
 */
package club.lanlerex.family;

import android.app.AlertDialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ChatScreen {
    /**
     * Background colour for the user's own bubbles; the other side's bubbles use the surface
     * colour -520 instead.
     */
    private static final int MINE = Color.rgb(220, 235, 215);
    /**
     * Matches the lowercase hyphenated form that UUID.randomUUID().toString() produces. It marks a
     * sent photo id as a local draft and decides whether a voice id can be transcribed.
     */
    private static final Pattern PROJECT_ID = Pattern.compile("[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}");
    /**
     * A single thread runs history saves one at a time, in the order they were submitted.
     */
    private static final ExecutorService HISTORY_IO = Executors.newSingleThreadExecutor();
    /**
     * Holds transcripts whose deletion save is running. While a transcript is in this set, menus,
     * selection toggles, leaving selection and a second delete are all refused.
     */
    private static final Set<TrialTranscript> DELETING = new HashSet<>();
    /**
     * When a deletion save finishes, a transcript found here is removed and writeTranscript runs
     * for it after the deletion has been applied.
     */
    private static final Set<TrialTranscript> DEFERRED_WRITES = new HashSet<>();
    /**
     * These labels are shown in the menu and are also the keys its switch matches on, so the text
     * and the match cannot drift apart.
     */
    private static final String LABEL_COPY = "复制";
    private static final String LABEL_DELETE = "删除";
    private static final String LABEL_MULTI_SELECT = "多选";

    /**
     * Cached voice audio for one id. A cached entry whose wav is null counts as not playable when
     * voiceTranscriptAvailable checks it.
     */
    private static final class ReplyAudio { byte[] wav; int seconds; String status = "正在加载语音…"; }

    private final FamilyActivity host;
    private final PilotUi ui;
    private Session current;

    /**
     * Row wrapper that carries its Session, so the touch interceptor can read the session's
     * selecting flag.
     */
    private final class MessageLine extends LinearLayout {
        final Session session;

        MessageLine(Session session) {
            super(host);
            this.session = session;
        }

        // While selecting, the row takes all touches so a tap toggles its selection.
        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            return session.selecting || super.onInterceptTouchEvent(event);
        }
    }

    /**
     * Rebuilds the whole log. With bottom true it scrolls to the end; otherwise it restores the
     * scroll offset it read before clearing.
     */
    private void render(Session s, boolean bottom) {
        if (!live(s)) return;
        updateSelectionBar(s);
        // Read before removeAllViews, because clearing the log would collapse the content and lose
        // the offset.
        int y = s.scroll.getScrollY();
        // Both point into views that are about to be discarded; renderDemoGreeting sets
        // playingWave again if the greeting is playing.
        s.thumbs.clear();
        s.playingWave = null;
        s.log.removeAllViews();
        // Only the last visibleTurns turns are drawn. With 30 turns and visibleTurns 12, first is
        // 18; one tap on the earlier-messages action raises visibleTurns to 24, so first becomes
        // 6.
        int first = Math.max(0, s.turns.length() - s.visibleTurns);
        if (first > 0) {
            TextView earlier = action("查看更早的消息", () -> {
                s.visibleTurns += 12;
                render(s, false);
            });
            earlier.setGravity(Gravity.CENTER);
            s.log.addView(earlier, new LinearLayout.LayoutParams(-1, -2));
        }
        if (s.turns.length() == 0 && !s.sending) {
            quiet(s, s.loading ? "正在加载…" : s.available ? "想聊什么？发条消息开始吧。" : "暂无可显示的消息");
        }
        for (int index = first; index < s.turns.length(); index++) {
            JSONObject turn = s.turns.optJSONObject(index);
            if (turn == null) continue;
            String id = value(turn, "_local_id");
            // The turn being sent is drawn from the outgoing fields at the end of render, so it is
            // skipped here to avoid showing it twice.
            if (s.sending && !id.isEmpty() && id.equals(s.activeTurnId)) continue;
            String time = TrialTranscript.timestamp(value(turn, "created_at"));
            if (!time.isEmpty()) quiet(s, time);
            String text = value(turn, "question");
            String answer = value(turn, "answer");
            String photoId = value(turn, "sent_photo_id");
            // In trial chats a sent_photo_id in UUID form names a locally stored draft, addressed
            // with the local-photo: prefix; otherwise photo_url is used.
            boolean draftImage = s.trial && PROJECT_ID.matcher(photoId).matches();
            String photo = draftImage ? "local-photo:" + photoId : value(turn, "photo_url");
            boolean userImage = draftImage || isUserPhoto(s, photo);
            if (userImage) messageRow(s, turn, "sent_photo", "", "发送的照片",
                    () -> picture(s, photo, null, true, "发送的照片"));
            // The question text is left out when it is exactly the fixed placeholder that goes
            // with a photo-only message, so only the photo shows.
            if (!text.isEmpty() && (!userImage || !"（发了一张照片）".equals(text))) {
                messageRow(s, turn, "question", text, text, () -> bubble(s, text, true));
            }
            String sentVoice = value(turn, "sent_voice_id");
            if (!sentVoice.isEmpty()) {
                messageRow(s, turn, "sent_voice", "", "发送的语音",
                        () -> voiceBubble(s, sentVoice, true, turn));
            }
            String voice = value(turn, "voice_reply_id");
            // A voice reply takes the place of the text answer, so the answer is drawn only when
            // voice_reply_id is empty.
            if (!voice.isEmpty()) {
                messageRow(s, turn, "voice_reply", "", "收到的语音",
                        () -> voiceBubble(s, voice, false, turn));
            } else if (!answer.isEmpty()) {
                messageRow(s, turn, "answer", answer, answer, () -> bubble(s, answer, false));
            }
            // The demo greeting follows turn 0, so it appears only while turn 0 is inside the
            // visible window.
            if (s.demo && index == 0) renderDemoGreeting(s);
            String note = value(turn, "media_note");
            if (!note.isEmpty()) {
                String displayNote = FamilyApi.serviceNotice(note, "请重新打开聊天后再生成。");
                messageRow(s, turn, "media_note", displayNote, displayNote,
                        () -> bubble(s, displayNote, false).setTextColor(Color.rgb(82, 100, 89)));
            }
            // If the turn has _delivery and its id is still in inFlight, a waiting indicator
            // shows; otherwise a no-reply notice shows.
            if (turn.has("_delivery")) {
                if (s.transcript != null && s.transcript.inFlight.contains(id)) {
                    pendingReply(s, "正在回消息");
                } else {
                    quiet(s, "未收到回复");
                }
            }
            JSONArray media = turn.optJSONArray("media");
            for (int i = 0; media != null && i < media.length(); i++) {
                JSONObject item = media.optJSONObject(i);
                if (item == null) continue;
                String kind = value(item, "kind");
                // Any kind other than image or audio, including a missing kind, is labelled as a
                // video.
                String label = switch (kind) {
                    case "image" -> "收到的照片";
                    case "audio" -> "收到的语音";
                    default -> "收到的视频";
                };
                // The part key carries the item id, so each media item can be selected and deleted
                // as its own bubble.
                messageRow(s, turn, "media:" + value(item, "id"), "", label,
                        () -> mediaCard(s, item));
            }
        }
        // The message being sent is drawn last, after its timestamp in trial chats, followed by
        // the waiting indicator.
        if (s.sending) {
            if (s.trial) {
                String sentAt = TrialTranscript.timestamp(s.outgoingAt);
                if (!sentAt.isEmpty()) quiet(s, sentAt);
            }
            if (s.draftBitmap != null) picture(s, "", s.draftBitmap, true, "正在发送的照片");
            if (!s.outgoing.isEmpty()) bubble(s, s.outgoing, true);
            if (!s.outgoingVoice.isEmpty()) voiceBubble(s, s.outgoingVoice, true, null);
            pendingReply(s, "正在回消息");
        }
        // Posted because heights are only known after layout. live is checked again because the
        // session may have closed in the meantime.
        s.scroll.post(() -> {
            if (!live(s)) return;
            // Math.max keeps the offset at zero or above. For example, a log 2000px tall in an
            // 800px scroller scrolls to 1200; a shorter log stays at 0.
            s.scroll.scrollTo(0, bottom
                ? Math.max(0, s.log.getHeight() - s.scroll.getHeight()) : y);
            visibleImages(s);
        });
        scheduleMedia(s);
    }

    /**
     * Centred small grey line used for timestamps and notices. It is added without a MessageLine,
     * so messageRow never attaches a menu to it.
     */
    private void quiet(Session s, String text) {
        TextView t = ui.text(text, 12, Color.rgb(82, 100, 89), false);
        t.setGravity(Gravity.CENTER);
        t.setPadding(dp(12), dp(6), dp(12), dp(14));
        s.log.addView(t, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * The polite live region lets screen readers announce the indicator. The inner text is hidden
     * from accessibility because the row's description already carries the label and would
     * otherwise be read twice.
     */
    private void pendingReply(Session s, String label) {
        LinearLayout wait = ui.row();
        wait.setGravity(Gravity.CENTER_VERTICAL);
        wait.setPadding(dp(12), dp(5), dp(12), dp(5));
        wait.setBackground(ui.surface(-520, 16));
        wait.setContentDescription(label);
        wait.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        wait.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        TextView text = ui.text(label, 14, Color.rgb(82, 100, 89), false);
        text.setPadding(0, 0, dp(7), 0);
        text.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        wait.addView(text);
        wait.addView(new PendingDots(), new LinearLayout.LayoutParams(dp(32), dp(26)));
        place(s, wait, false);
    }

    /**
     * The greeting voice bubble is drawn only once demoGreeting is set; the gallery cards are
     * always added.
     */
    private void renderDemoGreeting(Session s) {
        if (s.demoGreeting != null) {
            // Comparing playingReply with the fixed greeting id keeps the playing state, and
            // playingWave, across re-renders.
            boolean played = "linshu-demo-greeting".equals(s.playingReply);
            VoiceBubble wave = new VoiceBubble(host, ui, s.demoGreeting.wav,
                s.demoGreeting.seconds, false, played);
            wave.setOnClickListener(ignored -> playReplyAudio(s, "linshu-demo-greeting", s.demoGreeting));
            if (played) s.playingWave = wave;
            place(s, wave, false, dp(215));
            TextView transcript = action(s.demoTranscript ? "收起文字" : "转文字", () -> {
                s.demoTranscript = !s.demoTranscript;
                render(s, false);
            });
            s.log.addView(transcript);
            if (s.demoTranscript) {
                bubble(s, "你好，今天过得怎么样？你慢慢说，我听着。", false);
            }
        }
        s.log.addView(s.demoGallery.cards(this::stopVoicePlayback));
    }

    private TextView bubble(Session s, String text, boolean mine) {
        TextView view = bubbleText(text, mine);
        place(s, view, mine);
        return view;
    }

    /**
     * Width is capped at the screen width minus 96dp and kept between 142dp and 460dp. On a
     * 360dp-wide screen that gives 264dp.
     */
    private TextView bubbleText(String text, boolean mine) {
        TextView view = ui.text(text, 16, Color.rgb(29, 54, 45), false);
        view.setLineSpacing(dp(3), 1);
        view.setTextIsSelectable(true);
        view.setPadding(dp(13), dp(10), dp(13), dp(10));
        view.setBackground(ui.surface(mine ? MINE : -520, 16));
        view.setMaxWidth(Math.max(dp(142), Math.min(dp(460),
            host.getResources().getDisplayMetrics().widthPixels - dp(96))));
        return view;
    }

    private void place(Session s, View view, boolean mine) {
        place(s, view, mine, LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Every bubble is wrapped in a MessageLine. Bubbles from the other side get a 34dp avatar
     * first, so the content is always the last child; messageRow relies on this.
     */
    private void place(Session s, View view, boolean mine, int width) {
        MessageLine line = new MessageLine(s);
        line.setGravity((mine ? Gravity.END : Gravity.START) | Gravity.TOP);
        line.setPadding(0, dp(4), 0, dp(9));
        if (!mine) {
            LinearLayout.LayoutParams avatarLayout =
                new LinearLayout.LayoutParams(dp(34), dp(34));
            avatarLayout.setMarginEnd(dp(8));
            line.addView(avatar(s, 34), avatarLayout);
        }
        line.addView(view, new LinearLayout.LayoutParams(width,
            LinearLayout.LayoutParams.WRAP_CONTENT));
        s.log.addView(line, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * Only the first view that addContent adds is made interactive. Rows outside demo and trial
     * chats, and turns still in flight, get no menu or checkbox.
     */
    private void messageRow(Session s, JSONObject turn, String part, String menuText,
            String selectedText, Runnable addContent) {
        int firstChild = s.log.getChildCount();
        addContent.run();
        if (!s.demo && !s.trial) return;
        View added = s.log.getChildAt(firstChild);
        // A first view that is not a MessageLine gets no menu.
        if (!(added instanceof MessageLine line)) return;
        String turnId = TrialTranscript.turnId(turn);
        if (s.transcript != null && s.transcript.inFlight.contains(turnId)) return;
        TrialTranscript.Bubble selectable = new TrialTranscript.Bubble(turnId, part);
        View content = line.getChildAt(line.getChildCount() - 1);
        if (!s.selecting) {
            View.OnLongClickListener menu = ignored -> {
                messageMenu(s, turn, selectable, menuText);
                return true;
            };
            line.setOnLongClickListener(menu);
            content.setOnLongClickListener(menu);
            // A voice bubble sits first in its own group and handles its own clicks, so it needs
            // the long-press listener too or a press on it would never open the menu.
            if (content instanceof LinearLayout group
                && group.getChildAt(0) instanceof VoiceBubble wave) {
                wave.setOnLongClickListener(menu);
            }
            return;
        }
        // From here on the session is selecting, and the row gets a checkbox instead of a menu.
        boolean selected = s.selectedMessages.contains(selectable);
        CheckBox checkBox = new CheckBox(host);
        checkBox.setChecked(selected);
        // The checkbox does not react to taps itself; the interceptor sends taps to the line, and
        // the line's listener toggles the selection and refreshes the checkbox.
        checkBox.setClickable(false);
        checkBox.setFocusable(false);
        checkBox.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Own messages are aligned to the end, so a weighted spacer is put first to keep the
        // checkbox at the start while the bubble stays at the end.
        if (line.getGravity() == (Gravity.END | Gravity.TOP)) {
            line.addView(new View(host), 0,
                new LinearLayout.LayoutParams(0, 1, 1));
        }
        line.addView(checkBox, 0, new LinearLayout.LayoutParams(dp(40), dp(40)));
        // Children are hidden from accessibility so a screen reader announces only the line's
        // selected or unselected description.
        for (int i = 1; i < line.getChildCount(); i++) {
            line.getChildAt(i).setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }
        line.setContentDescription((selected ? "已选中，" : "未选中，") + selectedText);
        line.setFocusable(true);
        line.setOnClickListener(ignored -> {
            if (DELETING.contains(s.transcript)) return;
            // remove returns false when the bubble was not selected, and then it is added, so each
            // tap flips its state.
            if (!s.selectedMessages.remove(selectable)) s.selectedMessages.add(selectable);
            checkBox.setChecked(s.selectedMessages.contains(selectable));
            line.setContentDescription((checkBox.isChecked() ? "已选中，" : "未选中，") + selectedText);
            updateSelectionBar(s);
        });
    }

    /**
     * Does nothing while loading, while a capture is open, while this transcript is being deleted,
     * or, in trial chats, when the transcript is missing, invalid or belongs to a different login.
     */
    private void messageMenu(Session s, JSONObject turn, TrialTranscript.Bubble selectable, String text) {
        if (!live(s) || s.loading || s.capture != null || DELETING.contains(s.transcript)
            || s.trial && (s.transcript == null || !s.transcript.valid || !sameLogin(s))) return;
        // Only a sent voice counts as mine; the part decides which voice id field is read.
        boolean mine = "sent_voice".equals(selectable.part());
        String voiceId = switch (selectable.part()) {
            case "voice_reply" -> value(turn, "voice_reply_id");
            case "sent_voice" -> value(turn, "sent_voice_id");
            default -> "";
        };
        ArrayList<String> choices = new ArrayList<>();
        if (voiceTranscriptAvailable(s, turn, voiceId, mine)) {
            choices.add(s.expandedVoiceTranscripts.contains(voiceId) ? "收起文字" : "转文字");
        }
        // Media and voice rows pass empty text, so they offer no copy entry.
        if (!text.isEmpty()) choices.add(LABEL_COPY);
        choices.add(LABEL_MULTI_SELECT);
        choices.add(LABEL_DELETE);
        present(s, new AlertDialog.Builder(host)
            .setItems(choices.toArray(new String[0]), (ignored, which) -> {
                if (!live(s)) return;
                // Matched by label rather than position, because optional entries shift the
                // positions of the others.
                switch (choices.get(which)) {
                    case LABEL_COPY -> host.copyText("聊天消息", text);
                    case LABEL_MULTI_SELECT -> startSelection(s, selectable);
                    // Posted so the confirmation opens after the current click handling has
                    // finished.
                    case LABEL_DELETE -> s.root.post(() -> confirmDelete(s, Collections.singleton(selectable)));
                    case "转文字", "收起文字" -> s.root.post(
                        () -> toggleVoiceTranscript(s, voiceId, mine));
                    default -> {
                    }
                }
            }).create());
    }

    /**
     * Needs a transcript and a UUID-form voice id that is not being transcribed. Existing
     * transcript text is enough. Otherwise a cached entry must hold audio, or the voice must not
     * be known missing and, for replies, must have no voice_reply_status.
     */
    private boolean voiceTranscriptAvailable(Session s, JSONObject turn, String voiceId,
            boolean mine) {
        if (s.transcript == null || !PROJECT_ID.matcher(voiceId).matches()
            || s.transcript.transcribing.contains(voiceId)) return false;
        if (!voiceTranscript(turn, mine).isEmpty()) return true;
        ReplyAudio cached = s.voiceMessages.get(voiceId);
        if (cached != null) return cached.wav != null;
        return !s.missingVoices.contains(voiceId)
            && (mine || value(turn, "voice_reply_status").isEmpty());
    }

    /**
     * first may be null, which starts selection with nothing chosen. Attachments close, reply
     * audio stops and the keyboard hides before the re-render, which adds a checkbox to every row.
     */
    private void startSelection(Session s, TrialTranscript.Bubble first) {
        s.selecting = true;
        s.selectedMessages.clear();
        if (first != null) s.selectedMessages.add(first);
        s.attachmentsOpen = false;
        stopReplyAudio(s);
        InputMethodManager keyboard = host.getSystemService(InputMethodManager.class);
        if (keyboard != null) keyboard.hideSoftInputFromWindow(s.root.getWindowToken(), 0);
        updateSelectionBar(s);
        controls(s);
        render(s, false);
    }

    /**
     * Ignored while this transcript is being deleted, so the selection bar stays up until the save
     * callback ends selection.
     */
    private void exitSelection(Session s) {
        if (live(s) && !DELETING.contains(s.transcript)) {
            s.selecting = false;
            s.selectedMessages.clear();
            updateSelectionBar(s);
            controls(s);
            render(s, false);
        }
    }

    /**
     * Selection mode swaps the header and composer for the selection bar. Delete is disabled when
     * nothing is selected or a deletion is running, and the bar's first child is also disabled
     * while deleting.
     */
    private void updateSelectionBar(Session s) {
        s.normalHeader.setVisibility(s.selecting ? View.GONE : View.VISIBLE);
        s.selectionBar.setVisibility(s.selecting ? View.VISIBLE : View.GONE);
        s.composer.setVisibility(s.selecting ? View.GONE : View.VISIBLE);
        s.selectionCount.setText("已选 " + s.selectedMessages.size() + " 条");
        boolean deleting = DELETING.contains(s.transcript);
        s.deleteSelection.setText(deleting ? "删除中…" : LABEL_DELETE);
        s.deleteSelection.setEnabled(!deleting && !s.selectedMessages.isEmpty());
        s.deleteSelection.setAlpha(s.deleteSelection.isEnabled() ? 1f : 0.5f);
        s.selectionBar.getChildAt(0).setEnabled(!deleting);
    }

    private void confirmDelete(Session s, Set<TrialTranscript.Bubble> selected) {
        if (!live(s) || selected.isEmpty() || DELETING.contains(s.transcript)) return;
        present(s, new AlertDialog.Builder(host)
            .setTitle("删除这 " + selected.size() + " 条消息？")
            .setMessage("选中的消息将从本机聊天记录中删除，无法恢复。")
            .setNegativeButton("取消", null)
            .setPositiveButton(LABEL_DELETE, (ignored, which) -> deleteMessages(s, selected))
            .create());
    }

    /**
     * A demo chat edits its turns in memory and saves nothing. Otherwise DELETING.add returns
     * false for a transcript already being deleted, so a second request is dropped.
     */
    private void deleteMessages(Session s, Set<TrialTranscript.Bubble> selected) {
        if (!live(s)) return;
        if (s.demo) {
            TrialTranscript.deleteBubbles(s.turns, selected);
            exitSelection(s);
            return;
        }
        TrialTranscript transcript = s.transcript;
        if (transcript == null || !transcript.valid || !sameLogin(s)
            || !DELETING.add(transcript)) return;
        TrialTranscript pending;
        try {
            // The deletion works on a copy built from a snapshot, so the live transcript does not
            // change until the save succeeds. On a JSON error the DELETING marker is cleared
            // again.
            pending = new TrialTranscript(null, transcript.cacheKey, transcript.snapshot());
        } catch (JSONException error) {
            DELETING.remove(transcript);
            host.message("聊天记录暂时无法删除，请重试。");
            return;
        }
        Set<String> deletedVoiceIds = pending.delete(selected);
        // The copy gets a fresh voice session id; the live transcript adopts it only if the save
        // succeeds.
        pending.voiceSession = UUID.randomUUID().toString();
        String snapshot = pending.snapshot();
        // Refreshed now that DELETING holds the transcript, so the bar and controls show the
        // deleting state at once.
        updateSelectionBar(s);
        controls(s);
        HISTORY_IO.execute(() -> {
            boolean saved;
            try {
                transcript.store.saveDeletion(snapshot, deletedVoiceIds);
                saved = true;
            } catch (IOException error) {
                saved = false;
            }
            // Effectively final copy of saved, needed for the UI-thread lambda.
            boolean finalSaved = saved;
            host.runOnUiThread(() -> {
                // Both markers are cleared before the validity check, so an invalidated transcript
                // is never left stuck as deleting.
                DELETING.remove(transcript);
                boolean waitingForChat = DEFERRED_WRITES.remove(transcript);
                if (!transcript.valid) return;
                if (finalSaved) {
                    // The same selection is applied to the live transcript, matching what was
                    // saved.
                    transcript.delete(selected);
                    transcript.voiceSession = pending.voiceSession;
                    s.voiceSession = transcript.voiceSession;
                    releaseDeletedMedia(s, deletedVoiceIds);
                }
                // Runs after the deletion is applied, so the deferred write contains it.
                if (waitingForChat) writeTranscript(transcript);
                // The chat showing now may be a different Session from s, for example after the
                // chat was reopened. It is updated only if it shares this transcript and login.
                Session visible = current;
                if (visible != null && live(visible)
                    && visible.transcript == transcript && sameLogin(visible)) {
                    if (finalSaved) {
                        visible.voiceSession = transcript.voiceSession;
                        if (visible != s) releaseDeletedMedia(visible, deletedVoiceIds);
                        exitSelection(visible);
                    } else {
                        updateSelectionBar(visible);
                        controls(visible);
                        host.message("消息未删除。请检查手机剩余空间后重试。");
                    }
                }
                refreshOtherView(s);
            });
        });
    }

    /**
     * Drops every cache entry for the deleted ids and stops reply audio if it is playing one of
     * them. If the current draft photo's local-photo key was deleted, the draft gets a new id so
     * it no longer shares the deleted one.
     */
    private void releaseDeletedMedia(Session s, Set<String> ids) {
        if (ids.contains(s.playingReply)) stopReplyAudio(s);
        if (ids.contains("local-photo:" + s.draftPhotoId) && s.draftPhoto != null) {
            s.draftPhotoId = UUID.randomUUID().toString();
        }
        for (String id : ids) {
            s.images.remove(id);
            s.imageFailures.remove(id);
            s.imageRequests.remove(id);
            s.expiredImages.remove(id);
            s.missingVoices.remove(id);
            s.loadingVoices.remove(id);
            s.voiceMessages.remove(id);
            s.expandedVoiceTranscripts.remove(id);
            s.videoTimes.remove(id);
            if (s.videoFiles != null) s.videoFiles.forget(id);
        }
    }
}
