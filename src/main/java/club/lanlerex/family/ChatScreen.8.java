/*
 * Runs a chat screen. It merges media lists fetched from a backend into each chat turn, plays a
 * turn's audio or video in a modal sheet, and offers chat options such as refreshing, editing the
 * remembered identity and clearing history. All state lives on the Session passed into each
 * method. Its `dialog` field holds the one visible dialog, and asynchronous callbacks compare
 * against it so that results arriving after a dismissal are dropped. Trial sessions keep history
 * in a local transcript that is cleared on a background thread. Shared sessions clear their
 * history through `api` requests.
 */
package club.lanlerex.family;
import android.app.AlertDialog;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class ChatScreen {
    /**
     * The executor is static and single-threaded, so local history I/O from every screen runs one
     * task at a time, in submission order.
     */
    private static final ExecutorService HISTORY_IO = Executors.newSingleThreadExecutor();
    private final FamilyActivity host;
    private final FamilyApi api;
    private final PilotUi ui;

    /**
     * Groups the refreshed items by `turn_id`, then gives each turn exactly its group. A turn with
     * no matching items gets an empty array, which removes its media. For example, items with
     * turn_id 5, 5 and 7 give turn 5 two items, turn 7 one item and turn 9 none. `optLong` yields
     * 0 when a key is missing, so such items group under 0. Returns true only if some turn's
     * visible media changed.
     */
    private boolean mergeSharedMedia(Session session, JSONArray refreshed) {
        java.util.Map<Long, JSONArray> grouped = new java.util.HashMap<>();
        for (int i = 0; i < refreshed.length(); i++) {
            JSONObject item = refreshed.optJSONObject(i);
            if (item == null) continue;
            grouped.computeIfAbsent(item.optLong("turn_id"),
                    ignored -> new JSONArray()).put(item);
        }
        boolean changed = false;
        for (int i = 0; i < session.turns.length(); i++) {
            JSONObject turn = session.turns.optJSONObject(i);
            if (turn == null) continue;
            JSONArray fresh = grouped.get(turn.optLong("id"));
            if (fresh == null) fresh = new JSONArray();
            // The compound OR assignment means that every turn is still visited after the first
            // change is found.
            changed |= replaceMedia(turn, fresh);
        }
        return changed;
    }

    /**
     * Reconciles trial turns item by item against the backend's current list, keyed by id. A ready
     * item with a local file wins. Next comes the fresh backend entry. A pending item that is no
     * longer listed becomes expired. Anything else is kept as it was.
     */
    private boolean mergeTrialMedia(Session session, JSONArray currentMedia) {
        java.util.Map<String, JSONObject> freshById = new java.util.HashMap<>();
        for (int i = 0; i < currentMedia.length(); i++) {
            JSONObject item = currentMedia.optJSONObject(i);
            String id = value(item, "id");
            if (!id.isEmpty()) freshById.put(id, item);
        }
        boolean changed = false;
        boolean mediaChanged = false;
        for (int i = 0; i < session.turns.length(); i++) {
            JSONObject turn = session.turns.optJSONObject(i);
            JSONArray media = turn == null ? null : turn.optJSONArray("media");
            // The default passed to `optString` is the current trial session, so a turn with no
            // `_trial_session` tag counts as belonging to it.
            if (media == null || !session.trialSession.equals(
                    turn.optString("_trial_session", session.trialSession))) continue;
            JSONArray reconciled = new JSONArray();
            for (int j = 0; j < media.length(); j++) {
                JSONObject local = media.optJSONObject(j);
                if (local == null) continue;
                JSONObject fresh = freshById.get(value(local, "id"));
                if ("ready".equals(value(local, "status"))
                        && !mediaContentPath(session, local).isEmpty()) {
                    // A ready item with a local file is kept as it is.
                    reconciled.put(local);
                } else if (fresh != null) {
                    reconciled.put(fresh);
                } else if (mediaPending(value(local, "status"))) {
                    // Pending media that the backend no longer lists is marked expired.
                    JSONObject gone = new JSONObject();
                    put(gone, "id", value(local, "id"));
                    put(gone, "kind", value(local, "kind"));
                    put(gone, "status", "expired");
                    reconciled.put(gone);
                } else {
                    reconciled.put(local);
                }
            }
            // Comparing serialized text rewrites only turns whose media actually differ.
            // `mediaChanged` is tracked apart from `changed` because `replaceMedia` reports only
            // visible changes, while persistence must also capture pending-status shifts.
            if (!media.toString().equals(reconciled.toString())) {
                changed |= replaceMedia(turn, reconciled);
                mediaChanged = true;
            }
        }
        // Without local history there is nothing to persist or prime. The reconciled media then
        // stays only in memory.
        if (mediaChanged && session.localHistory != null) {
            persist(session);
            primeTrialMedia(session);
        }
        return changed;
    }

    /**
     * Treats a missing array and an empty one as equal. An identical serialized array is left
     * untouched and returns false. Otherwise the new array is stored, and the result says whether
     * the visible items differ. For example, queued→processing is stored but returns false,
     * because neither status is visible.
     */
    private static boolean replaceMedia(JSONObject turn, JSONArray media) {
        JSONArray oldMedia = turn.optJSONArray("media");
        if ((oldMedia == null && media.length() == 0)
                || (oldMedia != null && oldMedia.toString().equals(media.toString()))) {
            return false;
        }
        put(turn, "media", media);
        return !visibleMedia(oldMedia).equals(visibleMedia(media));
    }

    /**
     * Collects, in order, the serialized form of items whose status is final: ready, failed,
     * cancelled or expired. Pending and unknown statuses are left out, so changes among them never
     * count as visible.
     */
    private static java.util.ArrayList<String> visibleMedia(JSONArray media) {
        java.util.ArrayList<String> visible = new java.util.ArrayList<>();
        for (int i = 0; media != null && i < media.length(); i++) {
            JSONObject item = media.optJSONObject(i);
            switch (value(item, "status")) {
                case "ready", "failed", "cancelled", "expired" -> visible.add(item.toString());
                default -> {
                }
            }
        }
        return visible;
    }

    /**
     * Only "queued" and "processing" count as pending. Every other status string, including an
     * empty one, is treated as settled.
     */
    private static boolean mediaPending(String status) {
        return "queued".equals(status) || "processing".equals(status);
    }

    private boolean nearEnd(Session session) {
        // Counts the pixels of the log that lie below the viewport. For example, a log of 2000, a
        // viewport of 800 and a scrollY of 1150 give 50, which is at most dp(75), so the result is
        // true.
        int hidden = session.log.getHeight()
                - session.scroll.getHeight()
                - session.scroll.getScrollY();
        return hidden <= dp(75);
    }

    private static boolean pending(Session session) {
        for (int i = 0; i < session.turns.length(); i++) {
            JSONObject turn = session.turns.optJSONObject(i);
            // In trial mode, turns tagged with another trial session are skipped. Untagged turns
            // count as current.
            if (session.trial && turn != null
                    && !session.trialSession.equals(
                            turn.optString("_trial_session", session.trialSession))) continue;
            JSONArray media = turn == null ? null : turn.optJSONArray("media");
            for (int j = 0; media != null && j < media.length(); j++) {
                if (mediaPending(value(media.optJSONObject(j), "status"))) return true;
            }
        }
        return false;
    }

    /**
     * Opens a sheet with a status line, an optional video surface and a play toggle, then loads
     * the data asynchronously. It does nothing while another dialog is open. The sheet is
     * registered in `session.dialog` before any loading starts, so every callback can check that
     * it is still the current sheet.
     */
    private void play(Session session, String target, String title, boolean video) {
        if (!live(session) || session.dialog != null) return;
        stopVoicePlayback();
        LinearLayout panel = ui.column();
        panel.setPadding(dp(16), dp(8), dp(16), dp(4));
        TextView status = ui.text("正在读取…", 14, 0xFF526459, false);
        status.setAccessibilityLiveRegion(android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE);
        panel.addView(status);
        SurfaceView surface = video ? new SurfaceView(host) : null;
        if (surface != null) {
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(dp(165), dp(220));
            layout.gravity = Gravity.CENTER_HORIZONTAL;
            panel.addView(surface, layout);
        }
        Button toggle = ui.button("播放", false);
        // The toggle stays disabled until the prepared listener runs, so `start()` is never
        // reached on an unprepared player.
        toggle.setEnabled(false);
        panel.addView(toggle, new LinearLayout.LayoutParams(-1, -2));
        AlertDialog sheet = new AlertDialog.Builder(host).setTitle(title)
                .setView(panel).setPositiveButton("关闭", null).create();
        // The player is released only in the sheet's dismiss listener, which ties its lifetime to
        // the sheet.
        MediaPlayer player = new MediaPlayer();
        if (surface != null) surface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override public void surfaceCreated(SurfaceHolder holder) {
                // The display is attached or detached only while this sheet is still the session's
                // dialog.
                if (session.dialog == sheet) player.setDisplay(holder);
            }
            @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
            @Override public void surfaceDestroyed(SurfaceHolder holder) {
                if (session.dialog == sheet) player.setDisplay(null);
            }
        });
        session.dialog = sheet;
        // Clears `session.dialog` only if it still points to this sheet, so a sheet that was
        // already replaced does not clear its successor.
        sheet.setOnDismissListener(d -> {
            if (session.dialog == sheet) session.dialog = null;
            player.release();
        });
        sheet.show();
        player.setOnPreparedListener(mediaPlayer -> {
            if (!live(session) || session.dialog != sheet) return;
            if (surface != null && mediaPlayer.getVideoWidth() > 0
                    && mediaPlayer.getVideoHeight() > 0) {
                int availableWidth = panel.getWidth() - panel.getPaddingLeft()
                        - panel.getPaddingRight();
                // The height limit is the smaller of dp(300) and half the screen height in pixels.
                int availableHeight = Math.min(dp(300),
                        host.getResources().getDisplayMetrics().heightPixels / 2);
                if (availableWidth > 0 && availableHeight > 0) {
                    // Scales the video to fit while keeping its aspect ratio. For example, a
                    // 600×400 area and a 1280×720 video give fit = min(0.469, 0.556) = 0.469. The
                    // surface then becomes 600×338.
                    float fit = Math.min((float) availableWidth / mediaPlayer.getVideoWidth(),
                            (float) availableHeight / mediaPlayer.getVideoHeight());
                    LinearLayout.LayoutParams surfaceSize = (LinearLayout.LayoutParams)
                            surface.getLayoutParams();
                    // The minimum of 1 keeps the surface from collapsing to zero size when a
                    // dimension rounds down.
                    surfaceSize.width = Math.max(1, Math.round(mediaPlayer.getVideoWidth() * fit));
                    surfaceSize.height = Math.max(1, Math.round(mediaPlayer.getVideoHeight() * fit));
                    surface.setLayoutParams(surfaceSize);
                }
            }
            status.setText("已就绪");
            toggle.setEnabled(true);
        });
        // Returning true reports the error as handled, which leaves the toggle disabled with a
        // failure message instead of letting the completion callback relabel it.
        player.setOnErrorListener((mediaPlayer, what, extra) -> {
            toggle.setEnabled(false);
            status.setText("这段媒体暂时无法播放。");
            return true;
        });
        // After completion, the next tap takes the `start()` branch and plays again.
        player.setOnCompletionListener(mediaPlayer -> toggle.setText("重播"));
        toggle.setOnClickListener(button -> {
            if (player.isPlaying()) {
                player.pause();
                toggle.setText("继续播放");
            } else {
                player.start();
                toggle.setText("暂停");
            }
        });
        // Both the audio path and the video path finish here. A stale sheet is ignored. A failure
        // in a trial session whose source is gone gets the expired-copy message. Any other failure
        // shows its own message, or a fallback when the message is blank.
        ChatVideoFiles.Reader reader = (fd, failure) -> {
            try {
                if (!live(session) || session.dialog != sheet) return;
                if (failure != null || fd == null) {
                    status.setText(session.trial && gone(failure)
                            ? "媒体已过期，本机没有副本。" : reason(failure, "无法读取这段媒体。"));
                    return;
                }
                player.setDataSource(fd);
                player.prepareAsync();
            } catch (Exception ignored) {
                if (live(session) && session.dialog == sheet) status.setText("这段媒体暂时无法播放。");
            }
        };
        if (video) {
            videoFiles(session).read(target, reader);
            return;
        }
        // Adapts a descriptor callback to the reader. Try-with-resources closes the descriptor
        // once `read` returns and skips the close when the descriptor is null. If `getFD` throws,
        // the reader gets (null, null), which shows the fallback message.
        FamilyApi.Playback playback = (descriptor, failure) -> {
            try (descriptor) { reader.read(descriptor == null ? null : descriptor.getFD(), failure); }
            catch (IOException ignored) { reader.read(null, null); }
        };
        // When the session has an attachment store, audio comes from that store. Otherwise it is
        // fetched through `api`.
        ChatAttachments store = attachments(session);
        if (store == null) api.playbackFile(target, playback);
        else store.playback(target, playback);
    }

    private void options(Session session) {
        // Options are refused while a send, a load, a capture or a recorded draft is active.
        if (!live(session) || session.sending
                || session.loading || session.capture != null
                || session.recordedDraft != null) return;
        if (session.trial) {
            present(session, new AlertDialog.Builder(host)
                    .setTitle("聊天选项")
                    .setItems(new String[] {
                            "完善记忆与性格",
                            "人物形象",
                            "人物声音",
                            "我的关系与称呼",
                            "文字回复节奏",
                            "刷新聊天",
                            "清空本机聊天记录"
                    },
                    (dialog, which) -> {
                        if (!live(session)) return;
                        // The `which` indices must stay aligned with the order of the label array
                        // above. The last branch catches index 6, which is the clear option.
                        if (which == 0) host.edit(session.project);
                        else if (which == 1) host.openMaterials(
                                session.project, "photo");
                        else if (which == 2) host.openVoiceFromChat(session.project);
                        else if (which == 3) session.root.post(() -> chatIdentity(session));
                        else if (which == 4) session.root.post(() -> pacingMenu(session));
                        else if (which == 5) loadTrial(session, false);
                        else session.root.post(() -> confirmClear(session));
                    }).create());
            return;
        }

        // The shared list always starts with refresh. The clear entry is added only when turns
        // exist, so any index other than 0 means clear.
        java.util.ArrayList<String> labels = new java.util.ArrayList<>();
        labels.add("刷新聊天");
        if (session.turns.length() > 0) labels.add("清空我的聊天记录");
        present(session,
                new AlertDialog.Builder(host).setTitle("聊天选项")
                        .setItems(labels.toArray(new String[0]), (dialog, which) -> {
                            if (!live(session)) return;
                            if (which == 0) loadShared(session);
                            else session.root.post(() -> confirmClear(session));
                        }).create());
    }

    private void chatIdentity(Session session) {
        TrialTranscript store = session.transcript;
        // Requires a valid transcript that belongs to the same login. The stored identity supplies
        // up to three lines: name, relation and nickname.
        if (!live(session) || store == null || !store.valid || !sameLogin(session)) return;
        JSONObject toolState = store.chatIdentity;
        java.util.ArrayList<String> lines = new java.util.ArrayList<>();
        if (toolState.has("name")) lines.add("姓名　" + value(toolState, "name"));
        if (toolState.has("relation")) lines.add("我是对方的　" + value(toolState, "relation"));
        if (toolState.has("nickname")) lines.add("希望对方叫我　" + value(toolState, "nickname"));
        String current = lines.isEmpty()
                ? "你可以在聊天中介绍自己，例如“我是你的外孙小宇，以后叫我宇宇吧”。"
                : TextUtils.join("\n", lines)
                        + "\n\n要更正称呼，直接在聊天中说“以后叫我……”即可。";
        AlertDialog.Builder builder = new AlertDialog.Builder(host)
                .setTitle("我的关系与称呼")
                .setMessage(current)
                .setPositiveButton("关闭", null);
        if (!lines.isEmpty()) {
            // The clear action is offered only when something is remembered. Each nested step
            // rechecks that the transcript is still the same, valid object, because it can be
            // replaced or invalidated while these dialogs are open.
            builder.setNeutralButton("清除这份记忆", (dialog, which) ->
                    session.root.post(() -> {
                        if (!live(session) || store != session.transcript
                                || !store.valid || !sameLogin(session)) return;
                        present(session, new AlertDialog.Builder(host)
                                .setTitle("清除关系与称呼？")
                                .setMessage("此人物将忘记你的姓名、关系和称呼。"
                                        + "原有聊天仍可在本机查看。")
                                .setNegativeButton("取消", null)
                                .setPositiveButton("清除", (done, choice) -> {
                                    if (!live(session) || store != session.transcript
                                            || !store.valid || !sameLogin(session))
                                        return;
                                    // Clearing is refused while any message awaits a reply, and a
                                    // notice is shown instead.
                                    if (!store.inFlight.isEmpty()) {
                                        host.message("请等这条消息回复后再清除。");
                                        return;
                                    }
                                    // After the identity is replaced with an empty object, the
                                    // session copies `voiceSession` from the store, and the result
                                    // is persisted.
                                    store.replaceIdentity(new JSONObject());
                                    session.voiceSession = store.voiceSession;
                                    persist(session);
                                }).create());
                    }));
        }
        present(session, builder.create());
    }

    private void confirmClear(Session session) {
        if (!live(session)) return;
        present(session, new AlertDialog.Builder(host)
                .setTitle("清空我的聊天记录？")
                .setMessage(session.trial
                        ? "将从这部手机删除你与此人物的聊天记录、附件，"
                                + "以及记住的姓名、关系和称呼，无法撤销。"
                        : "将清除你与此人物的聊天记录、已发送照片、生成媒体，"
                                + "以及记住的姓名、关系和称呼，无法撤销。")
                .setNegativeButton("取消", null)
                .setPositiveButton("清空", (dialog, which) -> {
                    if (!live(session)) return;
                    // Trial history lives on the device and is cleared locally. The shared history
                    // is deleted through `api` while `loading` blocks other actions.
                    if (session.trial) {
                        clearArchive(session);
                        return;
                    }
                    session.loading = true;
                    controls(session);
                    api.request("DELETE", session.chatPath() + "/messages", null,
                            (body, failure) -> {
                                if (!live(session)) return;
                                session.loading = false;
                                if (failure != null) {
                                    note(session, reason(failure, "未能清空记录。"), false);
                                } else {
                                    clearPrivateContent(session);
                                    note(session, "", false);
                                }
                                // Controls, preview and log are refreshed on success and failure
                                // alike, so the cleared loading flag is always reflected.
                                controls(session); preview(session); render(session, false);
                            });
                })
                .create());
    }

    /**
     * Marks the transcript invalid before the background clear, so identity dialogs, which check
     * `valid`, stop acting on it. Success drops local content and reloads the trial. Failure
     * restores `valid` and shows an error.
     */
    private void clearArchive(Session session) {
        TrialTranscript transcript = session.transcript;
        if (transcript == null || !transcript.valid || !sameLogin(session)) return;
        session.loading = true;
        transcript.valid = false;
        controls(session);
        HISTORY_IO.execute(() -> {
            try {
                transcript.store.clear();
                host.runOnUiThread(() -> {
                    if (!live(session) || !sameLogin(session)) return;
                    clearPrivateContent(session);
                    loadTrial(session, false);
                });
            } catch (IOException failure) {
                host.runOnUiThread(() -> {
                    // `valid` is restored before the liveness check, so the transcript becomes
                    // usable again even if the screen has gone away.
                    transcript.valid = true;
                    if (!live(session) || !sameLogin(session)) return;
                    session.loading = false;
                    controls(session);
                    note(session, "本机记录清空失败，请重试。", true);
                });
            }
        });
    }

    /**
     * Resets every piece of per-chat state: selection, calls, pending reply, audio, capture, voice
     * messages, turns, transcript, attachments, draft photo, image caches and video files. The
     * dialog is dismissed last.
     */
    private static void clearPrivateContent(Session session) {
        session.selecting = false;
        session.selectedMessages.clear();
        session.audioCall = false;
        session.videoCall = false;
        cancelPendingReply(session);
        stopReplyAudio(session);
        discardCapture(session);
        session.outgoingVoice = "";
        session.voiceMessages.clear();
        session.expandedVoiceTranscripts.clear();
        session.mediaEpoch++;
        session.pollFailures = 0;
        session.requestQuestion = "";
        session.requestId = "";
        session.turns = new JSONArray();
        session.localHistory = null;
        session.transcript = null;
        session.transcriptObserver = null;
        if (session.attachments != null) {
            session.attachments.cancel();
            session.attachments = null;
        }
        session.draftPhoto = null;
        session.draftPhotoId = "";
        session.attachmentsOpen = false;
        session.draftBitmap = null;
        session.images.evictAll();
        closeVideoFiles(session);
        session.imageFailures.clear();
        session.imageRequests.clear();
        if (session.dialog != null) session.dialog.dismiss();
    }

    private static boolean accessEnded(FamilyApi.Failure failure) {
        // Statuses 401, 403 and 404 count as ended access. A null failure never does.
        return failure != null && (failure.status == 401 || failure.status == 403
                || failure.status == 404);
    }

    private static String reason(FamilyApi.Failure failure, String fallback) {
        // Blank or whitespace-only messages fall back to the caller's text.
        return failure == null || failure.message == null || failure.message.trim().isEmpty()
                ? fallback : failure.message;
    }

    // Shows a dialog as the session's only one, dismissing any previous one.
    private void present(Session session, AlertDialog next) {
        if (!live(session)) return;
        if (session.dialog != null) session.dialog.dismiss();
        session.dialog = next;
        // The check keeps a late dismissal of the replaced dialog from clearing the newly
        // presented one.
        next.setOnDismissListener(d -> {
            if (session.dialog == next) session.dialog = null;
        });
        next.show();
    }

    /**
     * Holds the views of one media thumbnail and its path and label. Only `videoTime` is mutable,
     * since it is assigned after construction.
     */
    private static final class Thumb {
        TextView videoTime;
        final String path;
        final FrameLayout card;
        final ImageView image;
        final TextView placeholder;
        final String label;

        Thumb(String path, FrameLayout card, ImageView image, TextView placeholder, String label) {
            this.path = path;
            this.card = card;
            this.image = image;
            this.placeholder = placeholder;
            this.label = label;
        }
    }

}
