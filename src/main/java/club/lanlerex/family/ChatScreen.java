/*
 * Drives the chat screen for one project. It checks the project id before opening a session. For
 * trial projects it loads a locally stored transcript on a single background thread, then attaches
 * it on the UI thread only if that session is still current and the same login is active.
 * Transcripts are shared through a static cache keyed by account and project id and held weakly,
 * so sessions reuse one in-memory transcript while it lives. Saves snapshot the transcript first
 * and write it on that same thread, and a failed save flags the transcript and shows a storage
 * notice.
 */
package club.lanlerex.family;
import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.LruCache;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ChatScreen {
    private static final String PRESENTATION_SETTINGS = "chat_presentation";
    private static final String REPLY_PACING = "reply_pacing";
    private static final int HISTORY_TURNS = 12;
    /**
     * Background colour for the user's own bubbles; the other side's bubbles use the surface
     * colour PilotUi.WHITE instead.
     * MINE fills outgoing picture cards; TINT fills incoming ones and the letter avatars.
     */
    private static final int MINE = Color.rgb(220, 235, 215);
    private static final int TINT = Color.rgb(232, 239, 226);
    /**
     * Error red, used for the notice text and the delete action in the selection bar.
     */
    private static final int ERROR = Color.rgb(137, 57, 41);
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;
    /**
     * Accepts only lowercase hex ids in 8-4-4-4-12 groups; an id with uppercase letters or braces
     * fails the match and the screen refuses to open it.
     * Server ids for voice input and voice replies must match this lowercase hyphenated 8-4-4-4-12
     * hex form; any other value is treated as a failed upload or a reply without voice.
     * Matches lower-case hex ids in the 8-4-4-4-12 UUID layout. A voice blob is treated as stored
     * on the device only when its id has this shape, and a photo id must have it to count as
     * previous-photo material.
     * Matches the lowercase hyphenated form that UUID.randomUUID().toString() produces. It marks a
     * sent photo id as a local draft and decides whether a voice id can be transcribed.
     * Matches a lowercase 36-character hex id in 8-4-4-4-12 groups; callers use matches(), so the
     * whole string must fit, and mediaContentPath relies on that fixed length.
     */
    private static final Pattern LOWER_UUID = Pattern.compile("[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}");
    /**
     * One thread runs every history load, save and clear in submission order, so a clear queued
     * after a save cannot overtake it.
     * Runs local history blob reads and writes one at a time, in submission order, off the UI
     * thread. Results come back through runOnUiThread. It is static, so every ChatScreen shares
     * this one queue.
     * A single thread runs history saves one at a time, in the order they were submitted.
     * The executor is static and single-threaded, so local history I/O from every screen runs one
     * task at a time, in submission order.
     */
    private static final ExecutorService HISTORY_IO = Executors.newSingleThreadExecutor();
    /**
     * Holds a greeting or reply clip as raw WAV bytes, its length in seconds, and the status text
     * shown until it is ready.
     * Holds WAV bytes, a rounded length in seconds and a status text for one voice message;
     * placeholders for voice replies start with no WAV.
     * One voice clip: the WAV bytes, a duration rounded up to whole seconds, and the status text
     * shown while wav is null. The status starts as a loading message and is replaced if the fetch
     * fails.
     * Cached voice audio for one id. A cached entry whose wav is null counts as not playable when
     * voiceTranscriptAvailable checks it.
     * A voice clip's data; wav starts null and seconds 0, and status holds a loading message until
     * it is replaced.
     */
    private static final class ReplyAudio {
        byte[] wav;
        int seconds;
        String status = "正在加载语音…";
    }

    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    private static final ExecutorService IMAGE_DECODER =
            Executors.newSingleThreadExecutor(); // Shared by all sessions; decodes one image at a time.
    private static final int MAX_VOICE_WAV_BYTES = (96000 * 10) + VoiceCapture.WAV_HEADER_BYTES;
    private static final String LOCAL_PHOTO = "local-photo:";
    private static final String PHOTO_ONLY = "（发了一张照片）";
    private static final int PHOTO_CONTEXT_TURNS = 4;
    private static final int MAX_VOICE_BUBBLES = 12;
    /**
     * Keys are the account length, a colon, the account, then the project id, so account "ab"
     * gives "2:ab" followed by the id and two accounts cannot collide. Values are weak so a
     * transcript can be collected once no session holds it.
     */
    private static final Map<String, WeakReference<TrialTranscript>> ARCHIVES = new HashMap<>();
    /**
     * persist parks a transcript in DEFERRED_WRITES instead of saving while it is listed here.
     * Static, so every ChatScreen in the process shares it; while a session's transcript is in
     * here, the voice-selection progress predicate returns false.
     * Transcripts being deleted; chat input stays locked for them.
     * send refuses any session whose transcript is in this set.
     * Static, so it is shared by every screen instance; toggleVoiceTranscript ignores taps while
     * the session's transcript is in this set.
     * Holds transcripts whose deletion save is running. While a transcript is in this set, menus,
     * selection toggles, leaving selection and a second delete are all refused.
     */
    private static final Set<TrialTranscript> DELETING = new HashSet<>();
    /**
     * When a deletion save finishes, a transcript found here is removed and writeTranscript runs
     * for it after the deletion has been applied.
     */
    private static final Set<TrialTranscript> DEFERRED_WRITES = new HashSet<>();
    private static final int MAX_VISIBLE_IMAGE_REQUESTS = 2;
    /**
     * Passed to every custom view's super constructor below, so each view is created in the host
     * activity's context.
     */
    private final FamilyActivity host;
    private final FamilyApi api;
    private final PilotUi ui;
    /**
     * Tied to the main looper, so polls posted here run on the UI thread and can be withdrawn with
     * removeCallbacks when the root detaches.
     * Poll runnables posted here run on the main thread, the same thread as the view callbacks, so
     * the session fields they change are touched from one thread.
     */
    private final Handler mediaPolls = new Handler(Looper.getMainLooper());
    /**
     * Background callbacks compare against this through live, so results for a replaced or closed
     * session are dropped.
     * Holds the session shown now and the one waiting on the microphone; both are cleared only when
     * their own session detaches.
     * Session that host-driven calls (refreshCallAvailability, resumeMicrophoneSettings) act on;
     * when null those calls do nothing.
     * The session now on screen. Callbacks compare against it to decide whether a result also
     * belongs to a different visible session.
     * canPollMedia compares this against a closed session, so a detached trial stops polling while
     * the current screen shows its transcript.
     */
    private Session current;
    /**
     * Session whose microphone prompt is waiting for the system's answer. While it is non-null,
     * hold-to-talk is disabled and no new prompt or capture starts; microphoneResult clears it.
     */
    private Session awaitingMicrophone;

    ChatScreen(FamilyActivity host, FamilyApi api) {
        this.host = host;
        this.api = api;
        ui = host.ui;
    }

    /**
     * Builds an offline session with an empty id and one seeded turn. The greeting resource is
     * read fully in 8192-byte chunks; if reading fails, a message is shown and the session still
     * opens without a greeting.
     */
    void demo() {
        Session s = new Session("", "林叔", false, true);
        s.available = true;
        s.demoGallery = new DemoGallery(host, ui);
        try (InputStream input = host.getResources().openRawResource(R.raw.linshu_greeting)) {
            ReplyAudio greeting = new ReplyAudio();
            ByteArrayOutputStream wav = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            for (int read; (read = input.read(chunk)) != -1; ) {
                wav.write(chunk, 0, read);
            }
            greeting.wav = wav.toByteArray();
            greeting.seconds = 8;
            s.demoGreeting = greeting;
        } catch (IOException ignored) {
            host.message("这段问候暂时无法播放。");
        }
        s.turns.put(message("今天有点累。", "那就先歇一会儿，想说的时候我听着。"));
        show(s);
    }

    void open(JSONObject p, boolean trial) {
        open(p, trial, null);
    }

    /**
     * A malformed id shows a message and opens nothing. The session is shown before its history is
     * requested, so the loading state is visible while trial history loads locally or shared
     * history loads.
     */
    void open(JSONObject p, boolean trial, Runnable afterOpen) {
        String id = value(p, "id");
        if (!LOWER_UUID.matcher(id).matches()) {
            host.message("找不到这个人物。请返回人物列表重试。");
            return;
        }
        Session s = new Session(id, value(p, "name"), trial, false);
        s.account = host.chatAccountId();
        s.login = host.chatLoginScope();
        s.project = p;
        show(s, afterOpen);
        if (s.trial) {
            loadTrial(s, false);
        } else {
            loadShared(s);
        }
    }

    private int dp(float value) {
        return ui.dp(value);
    }

    /**
     * Returns "" for a null object, a missing key or an explicit JSON null, so callers can test
     * with isEmpty and never see null.
     */
    private static String value(JSONObject source, String name) {
        return source == null || source.isNull(name) ? "" : source.optString(name, "");
    }

    private static boolean confirmedImageProvider(String provider) {
        return "openai".equals(provider) || "qwen".equals(provider);
    }

    /**
     * Rethrows the checked JSONException as unchecked so code building fixed objects needs no try
     * block.
     */
    private static void put(JSONObject target, String name, Object value) {
        try { target.put(name, value); } catch (JSONException impossible) { throw new IllegalArgumentException(impossible); }
    }

    private static JSONObject message(String question, String answer) {
        JSONObject turn = new JSONObject();
        put(turn, "question", question);
        put(turn, "answer", answer);
        return turn;
    }

    private boolean live(Session s) {
        return current == s && !s.closed;
    }

    /**
     * Account, login and account version are captured before any background work. A valid cached
     * transcript answers at once. Otherwise the stored file is read on the history thread, and the
     * preview is delivered only if the activity is alive, the version, account and login are
     * unchanged and consent is still present. A missing file or any read or parse error delivers
     * nothing.
     */
    void localPreview(String id, Consumer<String> deliver) {
        String account = host.chatAccountId();
        String login = host.chatLoginScope();
        int generation = host.accountVersion();
        if (account.isEmpty() || login.isEmpty()
                || !LOWER_UUID.matcher(id).matches()
                || !ProcessingConsent.hasService(host, account)) return;
        String key = account.length() + ":" + account + id;
        WeakReference<TrialTranscript> reference = ARCHIVES.get(key);
        TrialTranscript transcript = reference == null ? null : reference.get();
        if (transcript != null && transcript.valid) {
            deliver.accept(lastLocalMessage(transcript.turns));
            return;
        }
        HISTORY_IO.execute(() -> {
            try {
                String raw = new LocalChatHistory(host, account, id).load();
                if (raw == null) return;
                String preview = lastLocalMessage(new JSONObject(raw).optJSONArray("turns"));
                host.runOnUiThread(() -> {
                    if (host.alive() && generation == host.accountVersion()
                            && account.equals(host.chatAccountId())
                            && login.equals(host.chatLoginScope())
                            && ProcessingConsent.hasService(host, account)) {
                        deliver.accept(preview);
                    }
                });
            } catch (IOException | JSONException | RuntimeException ignored) {
                // The preview is optional; failures leave it empty.
            }
        });
    }

    /**
     * Walks turns from newest to oldest. Within a turn the order is: newest ready media of a known
     * kind, voice reply, answer text, sent voice, question text other than the photo-only
     * placeholder, sent photo. For example, a last turn with answer "好" and a sent photo yields
     * "好". No match in any turn returns "".
     */
    static String lastLocalMessage(JSONArray turns) {
        for (int i = turns == null ? -1 : turns.length() - 1; i >= 0; i--) {
            JSONObject turn = turns.optJSONObject(i);
            if (turn == null) continue;
            JSONArray media = turn.optJSONArray("media");
            for (int m = media == null ? -1 : media.length() - 1; m >= 0; m--) {
                JSONObject item = media.optJSONObject(m);
                if ("ready".equals(value(item, "status"))) {
                    String kind = value(item, "kind");
                    String label = "image".equals(kind) ? "照片"
                            : "video".equals(kind) ? "视频"
                            : "audio".equals(kind) ? "语音消息" : "";
                    if (!label.isEmpty()) return label;
                }
            }
            if (!value(turn, "voice_reply_id").isEmpty()) return "语音消息";
            String answer = value(turn, "answer").trim();
            if (!answer.isEmpty()) return previewText(answer);
            if (!value(turn, "sent_voice_id").isEmpty()) return "语音消息";
            String question = value(turn, "question").trim();
            if (!question.isEmpty() && !PHOTO_ONLY.equals(question)) {
                return previewText(question);
            }
            if (!value(turn, "sent_photo_id").isEmpty()) return "照片";
        }
        return "";
    }

    private static String previewText(String value) {
        // Runs of whitespace, including newlines, become single spaces.
        String text = value.replaceAll("\\s+", " ").trim();
        // Counts and cuts by code points, so a surrogate pair is never split; text over 96 code
        // points keeps the first 96 plus an ellipsis.
        return text.codePointCount(0, text.length()) <= 96 ? text
                : text.substring(0, text.offsetByCodePoints(0, 96)) + "…";
    }

    /**
     * The cache entry is removed and any live transcript invalidated on the calling thread first,
     * so persist stops queueing saves for it. The clear then runs on the history thread after any
     * saves already queued.
     */
    void forgetProject(String account, String id) {
        String key = account.length() + ":" + account + id;
        WeakReference<TrialTranscript> reference = ARCHIVES.remove(key);
        TrialTranscript transcript = reference == null ? null : reference.get();
        if (transcript != null) transcript.valid = false;
        HISTORY_IO.execute(() -> {
            try {
                // A live transcript's own store is cleared so the same store object that saved it
                // is the one emptied.
                LocalChatHistory store = transcript == null
                        ? new LocalChatHistory(host, account, id) : transcript.store;
                store.clear();
            } catch (IOException | RuntimeException ignored) {
                host.runOnUiThread(() -> {
                    // Deleting the cloud project already happened. Do not describe this
                    // as a complete failure when only the private local cache remains.
                    if (host.alive() && account.equals(host.chatAccountId())) {
                        host.message("云端人物已删除，本机聊天记录清理未完成。");
                    }
                });
            }
        });
    }

    /**
     * Needs a signed-in account and login scope, otherwise the session is marked unavailable. The
     * attempt counter is captured so a result from an older attempt can be recognized and ignored.
     */
    private void restoreTrial(Session s) {
        String account = host.chatAccountId();
        String login = host.chatLoginScope();
        if (account.isEmpty() || login.isEmpty()) {
            s.available = false;
            note(s, "请重新登录后再打开聊天。", true);
            return;
        }
        s.account = account;
        s.login = login;
        long attempt = s.accessAttempt;
        String key = account.length() + ":" + account + s.id;
        // Drops entries whose transcripts were already collected before looking up this key.
        ARCHIVES.values().removeIf(value -> value.get() == null);
        WeakReference<TrialTranscript> reference = ARCHIVES.get(key);
        TrialTranscript cached = reference == null ? null : reference.get();
        if (cached != null && cached.valid) { attachTrial(s, cached); return; }
        s.loading = true;
        HISTORY_IO.execute(() -> {
            try {
                LocalChatHistory store = new LocalChatHistory(host, account, s.id);
                TrialTranscript loaded =
                        new TrialTranscript(store, key, store.load());
                host.runOnUiThread(() -> {
                    // Ignores the result if the session was replaced or closed, the login changed,
                    // a newer attempt began, or the session was marked unavailable meanwhile.
                    if (!live(s) || !sameLogin(s) || attempt != s.accessAttempt
                            || !s.available) return;
                    TrialTranscript owned = loaded;
                    // Another load may have registered a transcript while this one ran; reusing it
                    // keeps every session on one shared instance instead of two diverging copies.
                    TrialTranscript existing = ARCHIVES.get(key) == null
                            ? null : ARCHIVES.get(key).get();
                    if (existing != null && existing.valid) owned = existing;
                    else ARCHIVES.put(key, new WeakReference<>(owned));
                    attachTrial(s, owned);
                    s.loading = false;
                    controls(s);
                    render(s, true);
                });
            } catch (IOException | JSONException ignored) {
                host.runOnUiThread(() -> {
                    if (!live(s) || !sameLogin(s) || attempt != s.accessAttempt
                            || !s.available) return;
                    s.loading = false;
                    s.available = false;
                    note(s, "本机聊天记录读取失败。请检查手机剩余空间后点重试。",
                            true);
                    controls(s); render(s, false);
                });
            }
        });
    }

    private boolean sameLogin(Session s) {
        return s.account.equals(host.chatAccountId())
                && s.login.equals(host.chatLoginScope());
    }

    /**
     * The session shares the transcript's turns array directly. The transcript holds the observer
     * only weakly while the session holds it strongly, so the observer lives only as long as the
     * session. The observer rechecks that this transcript and its turns are still attached before
     * refreshing.
     */
    private void attachTrial(Session s, TrialTranscript transcript) {
        s.transcript = transcript;
        s.localHistory = transcript.store;
        s.turns = transcript.turns;
        s.transcriptObserver = () -> {
            if (live(s) && s.available && s.transcript == transcript
                    && s.turns == transcript.turns) {
                controls(s); primeTrialMedia(s); render(s, nearEnd(s));
            }
        };
        transcript.observer = new WeakReference<>(s.transcriptObserver);
        updateTrialSession(s);
        if (transcript.writeFailed) {
            note(s, storageNotice("上次的聊天记录还没存好，可以点一下重试。"), true);
        }
        primeTrialMedia(s);
    }

    /**
     * Under 16 MiB free in the app files directory, the low-space text replaces the ordinary
     * notice.
     */
    private String storageNotice(String ordinary) {
        StatFs stats = new StatFs(host.getFilesDir().getAbsolutePath());
        return stats.getAvailableBytes() < 16L * 1024 * 1024
                ? "手机存储空间快满啦，清理一点空间后再试，别让珍贵的对话丢了哦。"
                : ordinary;
    }

    /**
     * When the transcript reports a session change, the media epoch is bumped and pending image
     * requests and request fields are cleared. It saves on a change, and also when the last write
     * failed, so reopening retries a failed save.
     */
    private void updateTrialSession(Session s) {
        TrialTranscript transcript = s.transcript;
        boolean sessionChanged = transcript.updateSession(
                s.login, s.revision, s.reviewRevision, System.currentTimeMillis());
        s.trialSession = transcript.trialSession;
        s.voiceSession = transcript.voiceSession;
        if (sessionChanged) {
            s.mediaEpoch += 1;
            s.imageRequests.clear();
            s.requestId = "";
            s.requestQuestion = "";
        }
        if (sessionChanged || transcript.writeFailed) persist(s);
    }

    /**
     * Skips saving if the transcript was invalidated or replaced, the login changed, or the
     * transcript belongs to another login scope.
     */
    private void persist(Session s) {
        TrialTranscript transcript = s.transcript;
        if (transcript == null || !transcript.valid || transcript.turns != s.turns
                || !sameLogin(s)
                || !s.login.equals(transcript.loginScope)) return;
        // Writes to a transcript that is being deleted wait until the deletion ends.
        if (DELETING.contains(transcript)) {
            DEFERRED_WRITES.add(transcript);
            return;
        }
        writeTranscript(transcript);
    }

    private void writeTranscript(TrialTranscript transcript) {
        // The body is snapshotted before the handoff, so the background save writes the state as
        // of this call.
        String body = transcript.snapshot();
        HISTORY_IO.execute(() -> {
            try {
                transcript.store.save(body);
                // writeFailed is only read and written on the UI thread, so the flag is set back
                // there.
                host.runOnUiThread(() -> transcript.writeFailed = false);
            } catch (IOException ignored) {
                host.runOnUiThread(() -> {
                    // Once the transcript is invalidated, a failed write raises no flag or notice.
                    if (transcript.valid) {
                        transcript.writeFailed = true;
                        if (current != null && live(current)
                                && current.transcript == transcript) {
                            note(current, storageNotice("这次聊天记录还没存好，可以点一下重试。"), true);
                        }
                    }
                });
            }
        });
    }

    private void show(Session s) {
        show(s, null);
    }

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

    /**
     * Chooses what an Icon draws: PHOTO for the photo attachment tile, MORE for the header options
     * menu.
     * Icon treats any value other than PHOTO as MORE, so a new constant would draw the three dots
     * unless onDraw gains its own branch.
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
        root.setBackgroundColor(PilotUi.PAPER);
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
        header.setBackgroundColor(PilotUi.WHITE);
        session.normalHeader = header;
        header.setPadding(dp(3), dp(8), dp(7), dp(8));
        header.setMinimumHeight(dp(67));

        // Back arrow; it always returns to the person list through host.home().
        header.addView(ui.iconButton(R.drawable.ic_call_back, "返回人物列表",
                PilotUi.GREEN, 0, () -> host.home()),
                new LinearLayout.LayoutParams(dp(48), dp(48)));
        // An empty container that updateHeaderAvatar fills, so the avatar can be refreshed later
        // without rebuilding the header.
        session.headerAvatar = new FrameLayout(host);
        updateHeaderAvatar(session);
        header.addView(session.headerAvatar,
                new LinearLayout.LayoutParams(dp(45), dp(45)));
        LinearLayout title = ui.column();
        title.setPadding(dp(11), 0, dp(6), 0);
        session.title = ui.text(session.name, 20, PilotUi.INK, true);
        session.title.setSingleLine(true);
        session.title.setEllipsize(TextUtils.TruncateAt.END);
        title.addView(session.title);
        // Starts empty and hidden, so the header shows only the name.
        session.signatureView = ui.text("", 13, PilotUi.MUTED, false);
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
        header.addView(title, new LinearLayout.LayoutParams(0, WRAP, 1));
        if (!session.demo) {
            session.headerVideo = ui.iconButton(R.drawable.ic_call_video, "视频通话",
                    PilotUi.GREEN, 0, () -> openCall(session, false));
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
        session.selectionCount = ui.text("", 17, PilotUi.INK, true);
        session.selectionCount.setGravity(Gravity.CENTER);
        session.selectionCount.setAccessibilityLiveRegion(
                View.ACCESSIBILITY_LIVE_REGION_POLITE);
        session.selectionBar.addView(session.selectionCount,
                new LinearLayout.LayoutParams(0, WRAP, 1));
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
        session.scroll.addView(session.log, new FrameLayout.LayoutParams(MATCH, WRAP));
        // Images are requested as their bubbles scroll into view.
        session.scroll.setOnScrollChangeListener((view, x, y, oldX, oldY) -> visibleImages(session));
        // Height 0 with weight 1 gives the log all the vertical space between the header and the
        // composer.
        session.root.addView(session.scroll, new LinearLayout.LayoutParams(MATCH, 0, 1));
        line(session.root);

        session.composer = ui.column();
        session.composer.setPadding(dp(10), dp(8), dp(10), dp(8));
        session.composer.setBackgroundColor(PilotUi.WHITE);
        // Notice row for errors and status, hidden until note() fills it; its action reloads
        // through retry(session).
        session.notice = ui.row();
        session.notice.setGravity(Gravity.CENTER_VERTICAL);
        session.noticeText = ui.text("", 13, ERROR, false);
        session.noticeText.setPadding(dp(3), 0, dp(4), 0);
        session.noticeText.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        session.notice.addView(session.noticeText, new LinearLayout.LayoutParams(0, WRAP, 1));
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
            session.voiceSetupText = ui.text("", 14, PilotUi.INK, false);
            session.voiceSetupText.setAccessibilityLiveRegion(
                    View.ACCESSIBILITY_LIVE_REGION_POLITE);
            session.voiceSetup.addView(session.voiceSetupText,
                    new LinearLayout.LayoutParams(0, WRAP, 1));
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
            session.recordLabel = ui.text("", 13, PilotUi.GREEN, true);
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
        session.entry.setTextColor(PilotUi.INK);
        session.entry.setHintTextColor(PilotUi.MUTED);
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
        session.entry.setBackground(ui.card(PilotUi.PAPER, 22));
        controls.addView(session.entry,
                new LinearLayout.LayoutParams(0, WRAP, 1));
        session.pick = ui.text("＋", 26, PilotUi.GREEN, false);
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
        LinearLayout.LayoutParams sendParams = new LinearLayout.LayoutParams(WRAP, dp(48));
        sendParams.setMarginStart(dp(7));
        controls.addView(session.send, sendParams);
        session.composer.addView(controls, new LinearLayout.LayoutParams(MATCH, WRAP));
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
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, WRAP, 1);
            p.setMarginStart(dp(3)); p.setMarginEnd(dp(3));
            session.attachmentMenu.addView(item, p);
        }
        session.composer.addView(session.attachmentMenu);
        // Demo sessions show a call-to-action above the composer; it makes sure the user is logged
        // in before opening the editor with no project.
        if (session.demo) {
            Button cta = ui.button("为我最想念的人制作一个", true);
            cta.setOnClickListener(v -> host.ensureLogin(() -> host.edit(null)));
            session.root.addView(cta, new LinearLayout.LayoutParams(MATCH, WRAP));
        }
        session.root.addView(session.composer, new LinearLayout.LayoutParams(MATCH, WRAP));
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
        notice.setBackgroundColor(PilotUi.SAGE);
        notice.addView(ui.text("绑定邮箱后可找回账号。", 13, PilotUi.INK, false),
                new LinearLayout.LayoutParams(0, WRAP, 1));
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
        item.setBackground(ui.surface(PilotUi.SAGE, 12));
        item.setFocusable(true);
        item.setContentDescription(label);
        View iconView;
        if (icon == 0) iconView = new Icon(IconType.PHOTO, "");
        else {
            ImageView image = new ImageView(host);
            image.setImageResource(icon);
            image.setImageTintList(ColorStateList.valueOf(PilotUi.GREEN));
            image.setScaleType(ImageView.ScaleType.CENTER);
            iconView = image;
        }
        iconView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        iconView.setFocusable(false);
        iconView.setClickable(false);
        item.addView(iconView, new LinearLayout.LayoutParams(dp(36), dp(32)));
        TextView text = ui.text(label, 14, PilotUi.INK, false);
        text.setGravity(Gravity.CENTER);
        text.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        item.addView(text, new LinearLayout.LayoutParams(MATCH, WRAP));
        item.setOnClickListener(v -> action.run());
        return item;
    }

    /**
     * A text-only action with a 48dp minimum height, so it meets the usual touch-target size.
     */
    private TextView action(String label, Runnable action) {
        TextView text = ui.text(label, 14, PilotUi.GREEN, true);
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
        view.setBackgroundColor(PilotUi.LINE);
        parent.addView(view, new LinearLayout.LayoutParams(MATCH, dp(1)));
    }

    /**
     * Each call bumps accessAttempt and callCheck. If a first load (generation 1) answers after a
     * second load (generation 2) has started, 1 != 2 and the answer is dropped, so only the newest
     * request changes the session.
     */
    private void loadTrial(Session session, boolean keepRecent) {
        long generation = ++session.accessAttempt;
        long callToken = ++session.callCheck;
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
            if (callToken == session.callCheck) callOptions(session, body, "video_call");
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

    /*
     * Runs one chat screen's per-conversation state. It loads chat data from the server and decides
     * which text, voice, photo, call and attachment controls are usable. It also handles photo drafts,
     * voice-input mode, the microphone permission flow and short voice clips. Everything hangs off a
     * Session object. Each async callback first checks live(session), and often a counter token
     * (callCheck, avatarRequest) or the login scope, so a late response cannot overwrite newer state.
     * Most changes end with controls(session), which recomputes every control from the session flags,
     * so those flags must be set before it is called.
     */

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
            card.addView(ui.text(session.signature, 17, PilotUi.INK, true));
        }
        ui.gap(card, 6);
        card.addView(ui.text(session.intro.isEmpty() ? "还没有填写简介。" : session.intro,
                15, PilotUi.MUTED, false));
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
        boolean canDraft = canType || session.available && !session.loading
                && session.replyDisplay != null;
        session.entry.setEnabled(canDraft);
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
        boolean canOpenMedia = canOpenAttachment(session);
        // INVISIBLE keeps the menu rows' space, while the header video button uses GONE and
        // collapses.
        session.callItem.setVisibility(
                choose && session.videoCall ? View.VISIBLE : View.INVISIBLE);
        session.audioCallItem.setVisibility(
                choose && session.audioCall ? View.VISIBLE : View.INVISIBLE);
        if (session.headerVideo != null) {
            session.headerVideo.setVisibility(
                    choose && session.videoCall ? View.VISIBLE : View.GONE);
            session.headerVideo.setEnabled(canOpenMedia);
            session.headerVideo.setAlpha(canOpenMedia ? 1f : 0.55f);
        }
        session.callItem.setEnabled(canOpenMedia);
        session.audioCallItem.setEnabled(canOpenMedia);
        session.callItem.setAlpha(canOpenMedia ? 1f : 0.55f);
        session.audioCallItem.setAlpha(canOpenMedia ? 1f : 0.55f);
        session.pick.setVisibility(session.demo ? View.GONE : View.VISIBLE);
        // Picking media needs at least one usable channel: chat, video call or audio call.
        boolean canPick = canOpenMedia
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
        SharedPreferences preferences = host.getSharedPreferences(PRESENTATION_SETTINGS, Activity.MODE_PRIVATE);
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
                .setPositiveButton("去开启", (ignored, which) -> {
                    // Rechecked because the dialog may outlive the session, voice mode or another
                    // request.
                    if (!live(session) || !session.voiceInput || awaitingMicrophone != null) return;
                    // Set before the system request so microphoneResult can find the session, and
                    // so controls() disables hold-to-talk meanwhile.
                    awaitingMicrophone = session;
                    host.getSharedPreferences(PRESENTATION_SETTINGS, Activity.MODE_PRIVATE)
                            .edit().putBoolean("chat_microphone_requested", true).apply();
                    controls(session);
                    host.requestVoiceMicrophone();
                })
                .setNegativeButton("稍后再说", (ignored, which) -> showVoiceInput(session, false))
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

    /*
     * Sends one chat turn and shows the reply, using the mutable Session as shared state throughout.
     * send checks the session flags, snapshots the values its callbacks will need and builds a JSON
     * body. It may store a new photo or read a previous one on a background thread. It then posts
     * text, or uploads voice first and posts the message after. In trial sessions a pending turn is
     * appended and tracked in transcript.inFlight until the reply completes it or failure marks it
     * failed. Every callback first passes canReceive, and reply display can be delayed by a stored
     * pacing preference.
     */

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
                PRESENTATION_SETTINGS, Context.MODE_PRIVATE).getString(
                REPLY_PACING, ReplyPacing.NATURAL.name()));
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
                    host.getSharedPreferences(PRESENTATION_SETTINGS, Context.MODE_PRIVATE)
                            .edit().putString(REPLY_PACING, pacing.name()).apply();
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
                ? PHOTO_ONLY : question;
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
                if (voice != null && !requestBody.has("voice_input_id")) {
                    JSONObject voiceBody = new JSONObject();
                    put(voiceBody, "revision", revision);
                    put(voiceBody, "voice_session", voiceSession);
                    put(voiceBody, "voice_reply_confirmed", true);
                    put(voiceBody, "include_transcript", true);
                    put(voiceBody, "pcm", Base64.encodeToString(voice, Base64.NO_WRAP));
                    api.request("POST", session.studioPath() + "/voice-input", voiceBody, (stored, error) -> {
                        if (!canReceive(session, epoch)) return;
                        JSONObject input = stored == null ? null : stored.optJSONObject("voice_input");
                        String inputId = value(input, "id");
                        // A network error, or a response without an id in the expected form, goes
                        // to the failure path. In the second case failure is null, so done shows
                        // the default note and offers no retry.
                        if (error != null || !LOWER_UUID.matcher(inputId).matches()) {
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
                boolean voiceReplyReady = autoVoice && LOWER_UUID.matcher(voiceReply).matches();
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
                if (voice != null) {
                    put(reply, "sent_voice_id", voiceId);
                    put(reply, "sent_voice_seconds", voiceSeconds(voice.length));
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
                if (live(session) && notice.isEmpty() && !media && voice == null) {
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
            String localId = LOCAL_PHOTO + photoId;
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
            HISTORY_IO.execute(() -> {
                String encoded = null;
                try {
                    byte[] bytes = history.readBlob(
                            LOCAL_PHOTO + previousPhoto.id);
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
                        put(previous, "index", previousPhoto.index);
                        put(previous, "photo", finalEncoded);
                        if (!previousPhoto.replyId.isEmpty()) {
                            put(previous, "reply_id", previousPhoto.replyId);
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
        if (session.voiceMessages.size() >= MAX_VOICE_BUBBLES) {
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
     * drops the result if canReceive no longer accepts the media epoch or the turn is gone, and
     * otherwise fills the shared ReplyAudio in place so any bubble holding it sees the result.
     */
    private void loadReplyAudio(Session session, String replyId, String voiceSession,
                                final long projectRevision, long epoch,
                                ReplyAudio audio) {
        JSONObject request = new JSONObject();
        put(request, "revision", projectRevision);
        put(request, "voice_session", voiceSession);
        put(request, "reply_id", replyId);
        put(request, "voice_reply_confirmed", true);
        put(request, "include_transcript", true);
        api.request("POST", session.studioPath() + "/voice-reply", request, (response, error) -> {
            if (!canReceive(session, epoch)) return;
            JSONObject turn = voiceTurn(session, replyId, false);
            if (turn == null) return;
            try {
                if (error != null || response == null) {
                    audio.status = reason(error, "语音暂时无法生成");
                } else {
                    // The duration_ms field must be between 1 and 30000.
                    int durationMs = response.optInt("duration_ms", -1);
                    String encoded = value(response, "wav");
                    if (durationMs < 1 || durationMs > 30000 || encoded.isEmpty()
                            || encoded.length() > 1280064) {
                        throw new IllegalArgumentException("Invalid reply audio");
                    }
                    // Android's Base64.decode throws IllegalArgumentException on bad input, and
                    // the catch below turns that into the format-error status.
                    byte[] wav = Base64.decode(encoded, Base64.DEFAULT);
                    // The data must be larger than the 44-byte header, no larger than the byte
                    // cap, and carry the RIFF and WAVE markers at offsets 0 and 8.
                    if (wav.length <= VoiceCapture.WAV_HEADER_BYTES || wav.length > MAX_VOICE_WAV_BYTES
                            || wav[0] != 'R' || wav[1] != 'I' || wav[2] != 'F'
                            || wav[3] != 'F' || wav[8] != 'W' || wav[9] != 'A'
                            || wav[10] != 'V' || wav[11] != 'E') {
                        throw new IllegalArgumentException("Invalid WAV");
                    }
                    audio.wav = wav;
                    // Rounds milliseconds up to whole seconds; for example, 2500 gives
                    // (2500+999)/1000 = 3, and 1 gives 1.
                    audio.seconds = (durationMs + 999) / 1000;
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
        AlertDialog dialog = QuotaPrompt.dialog(host, kind, tier, message,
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
                && LOWER_UUID.matcher(blobId).matches()) {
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
                        if (wav == null || wav.length <= VoiceCapture.WAV_HEADER_BYTES
                                || wav.length > MAX_VOICE_WAV_BYTES) {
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
                        loaded.seconds = seconds > 0 ? seconds
                                : voiceSeconds(wav.length - VoiceCapture.WAV_HEADER_BYTES);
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
        LinearLayout column = new LinearLayout(host);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(sent ? Gravity.END : Gravity.START);
        column.addView(bubble, new LinearLayout.LayoutParams(
                width, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The converting placeholder cannot be selected; a finished transcript can.
        TextView text = bubbleText(loading ? "转换中…" : transcript, sent);
        text.setTextIsSelectable(!loading);
        text.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        LinearLayout.LayoutParams layout =
                new LinearLayout.LayoutParams(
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
        present(session, new AlertDialog.Builder(host)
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
            if (readError != null || wav == null || wav.length > MAX_VOICE_WAV_BYTES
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
            put(request, "pcm", Base64.encodeToString(wav, VoiceCapture.WAV_HEADER_BYTES,
                    wav.length - VoiceCapture.WAV_HEADER_BYTES, Base64.NO_WRAP));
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
        player.setOnPreparedListener(preparedPlayer -> {
            if (live(session) && session.voicePlayer == preparedPlayer) {
                preparedPlayer.start();
                followVoiceProgress(session, preparedPlayer);
            }
        });
        player.setOnCompletionListener(finishedPlayer -> {
            if (session.voicePlayer == finishedPlayer) {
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
    private static void addContext(JSONArray history, String role, String content) {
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
        ArrayList<JSONObject> admitted = new ArrayList<>(HISTORY_TURNS);
        int first = session.transcript == null ? 0 : session.transcript.contextStart;
        for (int i = session.turns.length() - 1; i >= first && admitted.size() < HISTORY_TURNS; i--) {
            JSONObject turn = session.turns.optJSONObject(i);
            if (turn != null && turn.optLong("_revision", -1L) == session.revision
                    && turn.optLong("_review_revision", -1L) == session.reviewRevision
                    && !value(turn, "question").trim().isEmpty()
                    && (LOWER_UUID.matcher(value(turn, "voice_reply_id")).matches()
                    || !value(turn, "answer").trim().isEmpty())) {
                admitted.add(turn);
            }
        }
        JSONArray history = new JSONArray();
        PreviousPhoto newest = null;
        // admitted is newest-first, so this loop walks from oldest to newest, and the last photo
        // assigned is the most recent one.
        for (int i = admitted.size() - 1; i >= 0; i--) {
            JSONObject turn = admitted.get(i);
            String photo = value(turn, "sent_photo_id");
            String voiceReply = value(turn, "voice_reply_id");
            // Only the latest four admitted turns may supply previous-photo material.
            if (i < PHOTO_CONTEXT_TURNS && LOWER_UUID.matcher(photo).matches()) {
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

    /*
     * Builds and keeps up the chat log for a Session. render clears the log and rebuilds every row
     * from the session's JSON turns. messageRow wraps each row so that, in demo or trial chats, it
     * gets a long-press menu or, while selecting, a checkbox. The menu leads to copy, voice-transcript
     * toggling, multi-select or delete. Deleting saves a trimmed copy of the transcript on one
     * background thread and changes the live transcript only after that save succeeds. The static
     * DELETING and DEFERRED_WRITES sets are shared by all sessions and are changed here from UI-thread
     * callbacks.
     */

    /**
     * These labels are shown in the menu and are also the keys its switch matches on, so the text
     * and the match cannot drift apart.
     */
    private static final String LABEL_COPY = "复制";
    private static final String LABEL_DELETE = "删除";
    private static final String LABEL_MULTI_SELECT = "多选";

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

        /**
         * While the session is selecting, every touch is taken from the children, so taps on
         * buttons inside a message reach this line instead.
         */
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
            s.log.addView(earlier, new LinearLayout.LayoutParams(MATCH, WRAP));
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
            boolean draftImage = s.trial && LOWER_UUID.matcher(photoId).matches();
            String photo = draftImage ? LOCAL_PHOTO + photoId : value(turn, "photo_url");
            boolean userImage = draftImage || isUserPhoto(s, photo);
            if (userImage) messageRow(s, turn, "sent_photo", "", "发送的照片",
                    () -> picture(s, photo, null, true, "发送的照片"));
            // The question text is left out when it is exactly the fixed placeholder that goes
            // with a photo-only message, so only the photo shows.
            if (!text.isEmpty() && (!userImage || !PHOTO_ONLY.equals(text))) {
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
                        () -> bubble(s, displayNote, false).setTextColor(PilotUi.MUTED));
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
        TextView t = ui.text(text, 12, PilotUi.MUTED, false);
        t.setGravity(Gravity.CENTER);
        t.setPadding(dp(12), dp(6), dp(12), dp(14));
        s.log.addView(t, new LinearLayout.LayoutParams(MATCH, WRAP));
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
        wait.setBackground(ui.surface(PilotUi.WHITE, 16));
        wait.setContentDescription(label);
        wait.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        wait.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        TextView text = ui.text(label, 14, PilotUi.MUTED, false);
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
        TextView view = ui.text(text, 16, PilotUi.INK, false);
        view.setLineSpacing(dp(3), 1);
        view.setTextIsSelectable(true);
        view.setPadding(dp(13), dp(10), dp(13), dp(10));
        view.setBackground(ui.surface(mine ? MINE : PilotUi.WHITE, 16));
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
        s.log.addView(line, new LinearLayout.LayoutParams(MATCH, WRAP));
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
        if (s.transcript == null || !LOWER_UUID.matcher(voiceId).matches()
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
                boolean writeDeferred = DEFERRED_WRITES.remove(transcript);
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
                if (writeDeferred) writeTranscript(transcript);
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
        if (ids.contains(LOCAL_PHOTO + s.draftPhotoId) && s.draftPhoto != null) {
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

    /*
     * Builds the media parts of a chat screen: photo thumbnails, video cards with posters and
     * durations, audio bubbles, status lines for media entries, and a server poll for media status
     * changes. Thumbnails are registered per session and fetched only when near the scroll viewport,
     * with at most two requests in flight. Bytes come from the session's attachments when a local
     * history exists, otherwise straight from the API, and are downsampled on one shared background
     * thread before returning to the main thread. Every async callback checks that the session is
     * still live and that its mediaEpoch is unchanged, so results for a superseded state are dropped.
     * Polling reschedules itself on the main looper, slows down after a failure and stops after three.
     */

    /**
     * One rendered picture or video card. The path is the key into session.images, imageFailures
     * and imageRequests, and several cards can share one path; a non-null videoTime marks a video
     * card and makes loadImage fetch a poster instead of a picture.
     * Holds the views of one media thumbnail and its path and label. Only `videoTime` is mutable,
     * since it is assigned after construction.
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
     * Demo sessions use the host's demo portrait, others their avatarFace; with no bitmap it falls
     * back to a tinted bubble holding the first code point of the name, so the name must not be
     * empty.
     */
    private View avatar(Session s, int size) {
        Bitmap photo = s.demo ? host.demoPortrait() : s.avatarFace;
        if (photo != null) {
            ImageView image = new ImageView(host);
            image.setImageBitmap(photo);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            round(image, dp(size) / 2f);
            return image;
        }
        // charCount keeps a surrogate pair whole, so a name starting with an emoji yields both
        // chars rather than half of it.
        String glyph = s.name.substring(0, Character.charCount(s.name.codePointAt(0)));
        TextView bubble = ui.text(glyph, size >= 40 ? 20 : 15, PilotUi.GREEN, true);
        bubble.setGravity(Gravity.CENTER);
        bubble.setBackground(ui.surface(TINT, size / 2f));
        bubble.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return bubble;
    }

    /**
     * The outline is recomputed from the view's current size whenever it is requested, so the
     * rounding follows later layout changes.
     */
    private static void round(View view, float radius) {
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline outline) {
                outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), radius);
            }
        });
        view.setClipToOutline(true);
    }

    /**
     * A preview bitmap wins over the session cache. With neither, and an empty serverPath, the
     * card stays a captioned placeholder that is never registered for loading.
     */
    private void picture(Session session, String serverPath, Bitmap preview,
                         boolean outgoing, String description) {
        FrameLayout image = new FrameLayout(host);
        image.setMinimumWidth(dp(174));
        image.setMinimumHeight(dp(134));
        image.setBackground(ui.surface(outgoing ? MINE : TINT, 14));
        round(image, dp(14));
        ImageView imageView = new ImageView(host);
        imageView.setContentDescription(description);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.addView(imageView, new FrameLayout.LayoutParams(dp(174), dp(134)));
        TextView caption = ui.text(description, 13, PilotUi.GREEN, true);
        caption.setGravity(Gravity.CENTER);
        caption.setPadding(dp(7), dp(5), dp(7), dp(5));
        image.addView(caption, new FrameLayout.LayoutParams(MATCH, MATCH));
        Thumb card = new Thumb(serverPath, image, imageView, caption, description);
        Bitmap cached = preview != null ? preview : session.images.get(serverPath);
        if (cached != null) {
            showImage(session, card, cached);
        } else if (!serverPath.isEmpty()) {
            // Registration in session.thumbs is what lets visibleImages load the card later; a
            // path already in imageFailures is marked failed at once instead of being requested
            // again.
            session.thumbs.add(card);
            if (session.imageFailures.contains(serverPath)) markImageFailed(session, card);
        }
        place(session, image, outgoing);
    }

    /** Loads only thumbnails within 120dp of the viewport. */
    private void visibleImages(Session session) {
        // A scroll height of 0 means the list is not laid out yet, so positions would be
        // meaningless.
        if (!live(session) || session.scroll.getHeight() == 0) return;
        int[] scrollAt = new int[2];
        int[] cardAt = new int[2];
        session.scroll.getLocationInWindow(scrollAt);
        for (Thumb card : session.thumbs) {
            // At most two image requests in flight.
            if (session.imageRequests.size() >= MAX_VISIBLE_IMAGE_REQUESTS) return;
            // Because the limit check above returns from the whole loop, cached cards further down
            // also wait for the next pass once two requests are running.
            Bitmap cached = session.images.get(card.path);
            if (cached != null) {
                showImage(session, card, cached);
                continue;
            }
            if (session.imageFailures.contains(card.path)
                    || session.imageRequests.contains(card.path)) continue;
            card.card.getLocationInWindow(cardAt);
            // A card with no height yet is skipped until a later pass sees it laid out.
            if (card.card.getHeight() == 0) continue;
            // Window y coordinates with margin m = dp(120): e.g. scroll top 100, height 800, m 120
            // gives a window of -20 to 1020; a card at top 1000 loads, one at top 1030 does not.
            boolean near = cardAt[1] + card.card.getHeight() >= scrollAt[1] - dp(120)
                    && cardAt[1] <= scrollAt[1] + session.scroll.getHeight() + dp(120);
            if (near) loadImage(session, card);
        }
    }

    /**
     * Adding the path to imageRequests both dedupes and reserves one of the two slots. The result
     * callback drops itself if the session is gone, the epoch moved, or the request entry was
     * already removed; otherwise it caches the bitmap or records the failure.
     */
    private void loadImage(Session session, Thumb card) {
        String serverPath = card.path;
        if (!session.imageRequests.add(serverPath)) return;
        long epoch = session.mediaEpoch;
        PictureResult apply = (result, error) -> {
            if (!live(session) || session.mediaEpoch != epoch
                    || !session.imageRequests.remove(serverPath)) return;
            if (result != null) {
                session.images.put(serverPath, result);
            } else {
                session.imageFailures.add(serverPath);
                // Only trial sessions turn a 404 or 410 into an expired photo, which
                // markImageFailed shows without a retry.
                if (session.trial && gone(error)) session.expiredImages.add(serverPath);
            }
            // Every card showing this path gets the result.
            for (Thumb sharing : session.thumbs) {
                if (!serverPath.equals(sharing.path)) continue;
                if (result == null) markImageFailed(session, sharing);
                else showImage(session, sharing, result);
            }
            // Removing the request freed a slot, so the next nearby card can start loading.
            visibleImages(session);
        };
        // Picture cards are decoded to a longest side of at most Math.min(1000, dp(620)); video
        // cards ask the video files helper for a poster and its duration.
        if (card.videoTime == null) {
            readPicture(session, serverPath, Math.min(1000, dp(620)), apply);
            return;
        }
        videoFiles(session).poster(serverPath, Math.min(640, dp(260)), (preview, duration, error) -> {
            // The duration is stored only while this request is still current; apply then repeats
            // those checks and shows the poster, which reads the duration from videoTimes.
            if (live(session) && session.mediaEpoch == epoch
                    && session.imageRequests.contains(serverPath) && !duration.isEmpty()) {
                session.videoTimes.put(serverPath, duration);
            }
            apply.done(preview, error);
        });
    }

    /**
     * Three outcomes: a video card only shows a poster notice and keeps its play listener, an
     * expired photo becomes inert, and any other photo offers tap-to-retry.
     */
    private void markImageFailed(Session session, Thumb card) {
        if (card.videoTime != null) {
            card.placeholder.setText("封面暂不可用");
            card.placeholder.setVisibility(View.VISIBLE);
            return;
        }
        if (session.expiredImages.contains(card.path)) {
            card.placeholder.setText("照片已过期，本机没有副本");
            card.card.setOnClickListener(null);
            card.card.setClickable(false);
            return;
        }
        card.placeholder.setText("照片未载入\n点按重试");
        card.card.setFocusable(true);
        // Retrying clears the failure and reruns visibleImages, which reloads the card only if it
        // is still near the viewport and a slot is free.
        card.card.setOnClickListener(view -> {
            session.imageFailures.remove(card.path);
            card.placeholder.setText("正在读取…");
            visibleImages(session);
        });
    }

    private void showImage(Session session, Thumb card, Bitmap cached) {
        // Sizing happens only for the first bitmap; later calls for the same card skip to the
        // placeholder and listener updates.
        if (card.image.getDrawable() == null) {
            // Keep the view pinned to the end only if the reader was already there.
            boolean chatVisible = card.card.isAttachedToWindow() && nearEnd(session);
            // Fits the bitmap into a box dp(174) wide and dp(232) high while keeping its aspect:
            // e.g. a 1000×500 bitmap in a 300×400 box gives ratio min(0.3, 0.8) = 0.3, so 300×150.
            float ratio = Math.min(dp(174) / (float) cached.getWidth(), dp(232) / (float) cached.getHeight());
            int width = Math.max(1, Math.round(cached.getWidth() * ratio));
            int height = Math.max(1, Math.round(cached.getHeight() * ratio));
            card.card.setMinimumWidth(width);
            card.card.setMinimumHeight(height);
            card.image.setLayoutParams(new FrameLayout.LayoutParams(width, height));
            card.image.setImageBitmap(cached);
            if (chatVisible) {
                // Posted so the scroll runs after layout has taken the card's new height into account.
                session.scroll.post(() -> {
                    if (live(session)) session.scroll.scrollTo(0,
                            Math.max(0, session.log.getHeight() - session.scroll.getHeight()));
                });
            }
        }
        card.placeholder.setVisibility(View.GONE);
        // Video cards return here, keeping the play listener set by videoCard instead of the
        // enlarge listener below.
        if (card.videoTime != null) {
            String duration = session.videoTimes.get(card.path);
            if (duration != null) {
                card.videoTime.setText(duration);
                card.videoTime.setVisibility(View.VISIBLE);
            }
            return;
        }
        if (!card.card.isClickable()) card.card.setFocusable(true);
        // A tap shows the cached preview at once, then fetches a version with a longest side of at
        // most 2048; it replaces the preview only if the dialog is still showing and the epoch is
        // unchanged, and a failure keeps the preview and shows a message.
        card.card.setOnClickListener(view -> {
            if (!live(session)) return;
            ImageView enlarged = new ImageView(host);
            enlarged.setContentDescription(card.label);
            enlarged.setScaleType(ImageView.ScaleType.FIT_CENTER);
            enlarged.setAdjustViewBounds(true);
            enlarged.setImageBitmap(cached);
            AlertDialog dialog = new AlertDialog.Builder(host).setView(enlarged)
                    .setPositiveButton("关闭", null).create();
            present(session, dialog);
            if (!card.path.isEmpty()) {
                long epoch = session.mediaEpoch;
                readPicture(session, card.path, 2048, (original, ignored) -> {
                    if (live(session) && session.mediaEpoch == epoch && dialog.isShowing()) {
                        if (original != null) enlarged.setImageBitmap(original);
                        else host.message("原图暂时无法加载，当前显示预览。");
                    }
                });
            }
        });
    }

    /**
     * Two-pass decode: read only the bounds, then decode with the smallest power-of-two sample
     * that brings the longest side within maxSide. Example: side 4000 and maxSide 1000 tries 1 and
     * 2, stops at 4 since 4000/4 = 1000. Null, empty or undecodable bytes give null.
     */
    private static Bitmap sample(byte[] bytes, int maxSide) {
        if (bytes == null || bytes.length == 0) return null;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        int side = Math.max(bounds.outWidth, bounds.outHeight);
        if (side <= 0) return null;
        int sample = 1;
        while (side / sample > maxSide) sample *= 2;
        bounds.inSampleSize = sample;
        bounds.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
    }

    private boolean isUserPhoto(Session session, String path) {
        String folder = session.chatPath() + "/photos/";
        // True only for chatPath() + "/photos/" followed by exactly one id and nothing more.
        return path.startsWith(folder) && LOWER_UUID.matcher(path.substring(folder.length())).matches();
    }

    /** A permanently removed object should disable a private thumbnail instead of inviting retries. */
    private static boolean gone(FamilyApi.Failure error) {
        // A null error never counts as gone, so failures without a status never mark a photo
        // expired.
        return error != null && (error.status == 404 || error.status == 410);
    }

    private ChatAttachments attachments(Session session) {
        if (session.localHistory == null) return null;
        // The helper is compared by reference with the current localHistory and rebuilt,
        // cancelling the old one, when the history object changes; with no history, callers fall
        // back to the API.
        if (session.attachments == null || session.attachments.history != session.localHistory) {
            if (session.attachments != null) session.attachments.cancel();
            session.attachments = ChatAttachments.forHistory(api, session.localHistory);
        }
        return session.attachments;
    }

    private ChatVideoFiles videoFiles(Session session) {
        if (session.videoFiles == null) {
            // The resolver calls attachments(session) on every fetch, so it always uses the helper
            // for the current history.
            session.videoFiles = new ChatVideoFiles((path, done) -> {
                ChatAttachments attachments = attachments(session);
                // Without a local history, play straight from the API.
                if (attachments == null) api.playbackFile(path, done);
                else attachments.playback(path, done);
            });
        }
        return session.videoFiles;
    }

    /**
     * Clearing the field makes the next videoFiles call build a new helper; cached durations are
     * evicted with it.
     */
    private static void closeVideoFiles(Session session) {
        if (session.videoFiles != null) {
            session.videoFiles.close();
            session.videoFiles = null;
        }
        session.videoTimes.evictAll();
    }


    /**
     * A null bitmap means failure, and error can still be null then, as for a local photo without
     * history or undecodable bytes.
     */
    private interface PictureResult { void done(Bitmap bitmap, FamilyApi.Failure error); }

    /**
     * Routes by path: "local-photo:" paths are read from the local history blob, others go through
     * attachments or plain API bytes. Undecodable bytes are reported with a null error, so apply
     * treats them as an ordinary failure rather than an expiry.
     */
    private void readPicture(Session session, String path, int maxSide, PictureResult result) {
        ChatAttachments attachments = attachments(session);
        FamilyApi.Binary handle = (bytes, error) -> {
            if (bytes == null || error != null) {
                result.done(null, error);
                return;
            }
            // Decode off the main thread, then report back on it.
            IMAGE_DECODER.execute(() -> {
                Bitmap decoded = sample(bytes, maxSide);
                // Results are delivered on the UI thread, where the session sets and views are
                // changed.
                host.runOnUiThread(() -> result.done(decoded, null));
            });
        };
        if (path.startsWith(LOCAL_PHOTO)) {
            if (session.localHistory == null) { result.done(null, null); return; }
            ChatAttachments.readLocalBlob(session.localHistory, path, handle);
            return;
        }
        if (attachments == null) api.bytes(path, handle);
        else attachments.image(path, handle);
    }

    /**
     * Returns the media entry's content URL when both its id and URL have the expected shape for this
     * session, otherwise an empty string.
     */
    private String mediaContentPath(Session session, JSONObject media) {
        String id = value(media, "id");
        String url = value(media, "url");
        if (!LOWER_UUID.matcher(id).matches()) return "";
        String suffix = "/" + id + "/content";
        // Outside a trial only the exact mediaPath() + "/" + id + "/content" is accepted.
        if (!session.trial) return (session.mediaPath() + suffix).equals(url) ? url : "";
        String folder = session.studioPath() + "/trial-media/";
        // A trial URL must be the trial-media folder, one 36-character id, then this entry's
        // suffix; the length check rules out extra segments, and the folder id need not equal the
        // entry id.
        if (!url.startsWith(folder) || !url.endsWith(suffix)
                || url.length() != folder.length() + 36 + suffix.length()
                || !LOWER_UUID.matcher(url.substring(folder.length(), folder.length() + 36)).matches()) {
            return "";
        }
        return url;
    }

    /** Prefetches the ready media of a trial transcript. */
    private void primeTrialMedia(Session session) {
        if (!session.trial || session.localHistory == null) return;
        ChatAttachments attachments = attachments(session);
        // Newest turns first.
        for (int turn = session.turns.length() - 1; turn >= 0; turn--) {
            JSONObject item = session.turns.optJSONObject(turn);
            JSONArray array = item == null ? null : item.optJSONArray("media");
            for (int index = 0; array != null && index < array.length(); index++) {
                JSONObject media = array.optJSONObject(index);
                // Only ready entries of a known kind with an accepted path are prefetched; the
                // second argument is true only for images.
                if (!"ready".equals(value(media, "status"))) continue;
                String path = mediaContentPath(session, media);
                String kind = value(media, "kind");
                if (path.isEmpty() || (!"image".equals(kind) && !"audio".equals(kind)
                        && !"video".equals(kind))) continue;
                attachments.prefetch(path, "image".equals(kind));
            }
        }
        // For a closed session this also (re)starts polling, still subject to the guards in
        // scheduleMedia.
        if (session.closed) scheduleMedia(session);
    }

    /**
     * An entry with an invalid id or an unknown kind renders nothing. A ready entry with an
     * accepted path becomes a picture, video card or audio bubble; a ready entry whose path is
     * rejected falls through to the checks below. Any status other than the three listed result
     * cases and the pending ones renders nothing.
     */
    private void mediaCard(Session session, JSONObject media) {
        String id = value(media, "id");
        String kind = value(media, "kind");
        String status = value(media, "status");
        if (!LOWER_UUID.matcher(id).matches()) return;
        String label = "image".equals(kind) ? "照片" : "audio".equals(kind) ? "语音"
                : "video".equals(kind) ? "视频" : "";
        if (label.isEmpty()) return;
        String path = mediaContentPath(session, media);
        if ("ready".equals(status) && !path.isEmpty()) {
            if ("image".equals(kind)) {
                picture(session, path, null, false, label);
                return;
            }
            if ("video".equals(kind)) {
                videoCard(session, path);
                return;
            }
            TextView audio = bubble(session, "▶  " + label, false);
            audio.setTextIsSelectable(false);
            audio.setContentDescription("播放" + label);
            audio.setFocusable(true);
            // Tapping the audio bubble plays the accepted content path through play.
            audio.setOnClickListener(ignored -> play(session, path, label, false));
            return;
        }
        if (mediaPending(status)) {
            String text;
            // kind is already image, audio or video here, since label was non-empty, so the
            // default branch covers audio.
            switch (kind) {
                case "image": text = "正在为你拍一张近照，稍等一下下"; break;
                case "video": text = "正在录一小段视频，马上发给你"; break;
                default: text = "正在为你准备一段语音";
            }
            pendingReply(session, text);
            return;
        }
        String result = "";
        switch (status) {
            case "expired": result = "之前那份" + label + "现在看不了了。"; break;
            case "failed": result = "这回" + label + "没发出来。"; break;
            case "cancelled": result = "这回先不发" + label + "了。"; break;
        }
        if (!result.isEmpty()) bubble(session, result, false).setTextColor(PilotUi.MUTED);
    }

    /**
     * A dark card with a poster, a centered play glyph, a hint line that markImageFailed uses as
     * its placeholder, and a hidden duration badge that showImage fills in.
     */
    private void videoCard(Session session, String path) {
        FrameLayout card = new FrameLayout(host);
        card.setBackgroundColor(0xff38403b);
        round(card, dp(14));
        card.setContentDescription("播放视频");
        card.setFocusable(true);
        card.setOnClickListener(v -> play(session, path, "视频", true));

        ImageView poster = new ImageView(host);
        poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
        card.addView(poster, new FrameLayout.LayoutParams(dp(164), dp(212)));
        TextView glyph = ui.text("▶", 20, Color.WHITE, true);
        glyph.setGravity(Gravity.CENTER);
        glyph.setPadding(dp(2), 0, 0, 0);
        GradientDrawable button = ui.surface(0x80000000, 24);
        button.setStroke(dp(1), 0xcfffffff);
        glyph.setBackground(button);
        card.addView(glyph, new FrameLayout.LayoutParams(dp(44), dp(44), Gravity.CENTER));
        TextView hint = ui.text("", 12, Color.WHITE, false);
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(0, 0, 0, dp(12));
        hint.setVisibility(View.GONE);
        card.addView(hint, new FrameLayout.LayoutParams(MATCH, WRAP, Gravity.BOTTOM));
        TextView duration = ui.text("", 12, Color.WHITE, true);
        duration.setPadding(dp(6), dp(2), dp(6), dp(2));
        duration.setBackground(ui.surface(0x99000000, 6));
        duration.setVisibility(View.GONE);
        FrameLayout.LayoutParams placement = new FrameLayout.LayoutParams(
                WRAP, WRAP, Gravity.BOTTOM | Gravity.END);
        placement.setMargins(dp(7), 0, dp(7), dp(7));
        card.addView(duration, placement);
        // Children are hidden from accessibility so the card's own description is the one that is
        // read.
        for (int index = 0; index < card.getChildCount(); index++) {
            card.getChildAt(index).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
        Thumb thumb = new Thumb(path, card, poster, hint, "视频");
        // Setting videoTime is what makes loadImage fetch a poster with a duration for this card.
        thumb.videoTime = duration;
        Bitmap cachedPoster = session.images.get(path);
        if (cachedPoster != null) {
            showImage(session, thumb, cachedPoster);
        } else {
            session.thumbs.add(thumb);
            if (session.imageFailures.contains(path)) markImageFailed(session, thumb);
        }
        place(session, card, false);
    }

    /**
     * A live session may poll unless it is a trial without a valid, available transcript. A
     * detached session may poll only if it is a closed trial, the activity is alive,
     * detachedPollUntil has not passed, canReceive accepts its epoch, and the current screen does
     * not show the same transcript.
     */
    private boolean canPollMedia(Session session) {
        // && binds tighter than ||, so the live case reads !trial || (transcript != null && valid
        // && available).
        if (live(session)) {
            // A trial only polls while its transcript is valid and available.
            return !session.trial || session.transcript != null
                    && session.transcript.valid && session.available;
        }
        // A closed trial may keep polling for a limited time, unless the current screen shows its transcript.
        return session.trial && session.closed && !host.isDestroyed()
                && SystemClock.elapsedRealtime() < session.detachedPollUntil
                && canReceive(session, session.mediaEpoch)
                && (current == null || current.transcript != session.transcript);
    }

    private void scheduleMedia(Session session) {
        // Nothing is queued for demo sessions, when polling is not allowed, while a poll is queued
        // or a request is in flight, when nothing is pending, or after three straight failures.
        if (session.demo || !canPollMedia(session) || session.poll != null || session.polling
                || !pending(session) || session.pollFailures >= 3) return;
        session.poll = () -> {
            // Cleared first so the reschedule calls inside the response can queue a new runnable;
            // the checks are repeated because the state may have changed during the delay.
            session.poll = null;
            if (!canPollMedia(session) || !pending(session)) return;
            // polling blocks any new schedule until the request answers.
            session.polling = true;
            long epoch = session.mediaEpoch;
            api.request("GET", session.mediaPath(), null, (state, error) -> {
                session.polling = false;
                if (!canPollMedia(session)) return;
                // If the epoch moved during the request, the response is ignored and the next poll
                // is queued.
                if (session.mediaEpoch != epoch) { scheduleMedia(session); return; }
                if (error != null || state == null) {
                    // Ended access or a 409 conflict closes the private content instead of counting as a failure.
                    boolean denied = accessEnded(error) || error != null && error.status == 409;
                    if (denied) {
                        // A detached session returns here without rescheduling, so a denied
                        // response ends its polling.
                        if (!live(session)) return;
                        session.available = false;
                        clearPrivateContent(session);
                        if (accessEnded(error)) identity(session, null, "");
                        preview(session);
                        controls(session);
                        render(session, false);
                    } else {
                        // Each failure lengthens the delay to 9 s; after the third, the guard in
                        // scheduleMedia stops polling and the note below is shown.
                        session.pollFailures++;
                    }
                    if (live(session) && (session.pollFailures >= 3 || denied)) {
                        note(session, reason(error, "照片或视频状态暂时无法刷新。"), true);
                    }
                    // For a live trial, available is now false, so canPollMedia fails and this
                    // call ends polling after a denial.
                    scheduleMedia(session);
                    return;
                }
                // Success resets the count, so the next delay is 4.5 s again.
                session.pollFailures = 0;
                JSONArray media = state.optJSONArray("media");
                if (media == null) {
                    scheduleMedia(session);
                    return;
                }
                // Trials and shared chats merge the returned media differently; a change in a live
                // session re-renders and returns here without queuing a poll.
                boolean changed = session.trial ? mergeTrialMedia(session, media)
                        : mergeSharedMedia(session, media);
                if (changed && live(session)) {
                    render(session, nearEnd(session));
                    return;
                }
                scheduleMedia(session);
            });
        };
        // Closed sessions wait 15 s, others 4.5 s, or 9 s while failures are counted.
        mediaPolls.postDelayed(session.poll, session.closed ? 15_000 : session.pollFailures == 0 ? 4_500 : 9_000);
    }

    /*
     * Runs a chat screen. It merges media lists fetched from a backend into each chat turn, plays a
     * turn's audio or video in a modal sheet, and offers chat options such as refreshing, editing the
     * remembered identity and clearing history. All state lives on the Session passed into each
     * method. Its `dialog` field holds the one visible dialog, and asynchronous callbacks compare
     * against it so that results arriving after a dismissal are dropped. Trial sessions keep history
     * in a local transcript that is cleared on a background thread. Shared sessions clear their
     * history through `api` requests.
     */

    /**
     * Groups the refreshed items by `turn_id`, then gives each turn exactly its group. A turn with
     * no matching items gets an empty array, which removes its media. For example, items with
     * turn_id 5, 5 and 7 give turn 5 two items, turn 7 one item and turn 9 none. `optLong` yields
     * 0 when a key is missing, so such items group under 0. Returns true only if some turn's
     * visible media changed.
     */
    private boolean mergeSharedMedia(Session session, JSONArray refreshed) {
        Map<Long, JSONArray> grouped = new HashMap<>();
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
        Map<String, JSONObject> freshById = new HashMap<>();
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
    private static ArrayList<String> visibleMedia(JSONArray media) {
        ArrayList<String> visible = new ArrayList<>();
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
        TextView status = ui.text("正在读取…", 14, PilotUi.MUTED, false);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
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
        panel.addView(toggle, new LinearLayout.LayoutParams(MATCH, WRAP));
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
        ArrayList<String> labels = new ArrayList<>();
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
        TrialTranscript transcript = session.transcript;
        // Requires a valid transcript that belongs to the same login. The stored identity supplies
        // up to three lines: name, relation and nickname.
        if (!live(session) || transcript == null || !transcript.valid || !sameLogin(session)) return;
        JSONObject identity = transcript.chatIdentity;
        ArrayList<String> lines = new ArrayList<>();
        if (identity.has("name")) lines.add("姓名　" + value(identity, "name"));
        if (identity.has("relation")) lines.add("我是对方的　" + value(identity, "relation"));
        if (identity.has("nickname")) lines.add("希望对方叫我　" + value(identity, "nickname"));
        String message = lines.isEmpty()
                ? "你可以在聊天中介绍自己，例如“我是你的外孙小宇，以后叫我宇宇吧”。"
                : TextUtils.join("\n", lines)
                        + "\n\n要更正称呼，直接在聊天中说“以后叫我……”即可。";
        AlertDialog.Builder builder = new AlertDialog.Builder(host)
                .setTitle("我的关系与称呼")
                .setMessage(message)
                .setPositiveButton("关闭", null);
        if (!lines.isEmpty()) {
            // The clear action is offered only when something is remembered. Each nested step
            // rechecks that the transcript is still the same, valid object, because it can be
            // replaced or invalidated while these dialogs are open.
            builder.setNeutralButton("清除这份记忆", (dialog, which) ->
                    session.root.post(() -> {
                        if (!live(session) || transcript != session.transcript
                                || !transcript.valid || !sameLogin(session)) return;
                        present(session, new AlertDialog.Builder(host)
                                .setTitle("清除关系与称呼？")
                                .setMessage("此人物将忘记你的姓名、关系和称呼。"
                                        + "原有聊天仍可在本机查看。")
                                .setNegativeButton("取消", null)
                                .setPositiveButton("清除", (confirmation, choice) -> {
                                    if (!live(session) || transcript != session.transcript
                                            || !transcript.valid || !sameLogin(session))
                                        return;
                                    // Clearing is refused while any message awaits a reply, and a
                                    // notice is shown instead.
                                    if (!transcript.inFlight.isEmpty()) {
                                        host.message("请等这条消息回复后再清除。");
                                        return;
                                    }
                                    // After the identity is replaced with an empty object, the
                                    // session copies `voiceSession` from the transcript, and the result
                                    // is persisted.
                                    transcript.replaceIdentity(new JSONObject());
                                    session.voiceSession = transcript.voiceSession;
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

    /*
     * Holds the per-conversation state and the small custom views a chat screen draws, all built
     * against the host activity as their context. Session keeps one conversation's view references,
     * flags, media caches and reply audio, and builds that conversation's API paths from its id and
     * trial flag. Thumb and ReplyAudio track individual media cards and voice clips. PendingDots,
     * MicrophoneIcon and Icon paint themselves on a Canvas in a single green, and MessageLine takes
     * over touches while messages are being selected.
     */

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
     * Immutable tuple; the record supplies equals and hashCode, so two instances with the same id,
     * index and replyId compare equal.
     */
    private record PreviousPhoto(String id, int index, String replyId) {
    }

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
            paint.setColor(PilotUi.GREEN);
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
            setBackground(ui.surface(PilotUi.SAGE, 16));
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
            paint.setColor(PilotUi.GREEN); paint.setStyle(Paint.Style.STROKE);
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
            paint.setColor(PilotUi.GREEN);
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
}
