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
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ChatScreen {
    private static final String PRESENTATION_SETTINGS = "chat_presentation";
    private static final String REPLY_PACING = "reply_pacing";
    private static final int HISTORY_TURNS = 12;
    private static final int MINE = Color.rgb(220, 235, 215);
    private static final int TINT = Color.rgb(232, 239, 226);
    private static final int ERROR = Color.rgb(137, 57, 41);
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;
    /**
     * Accepts only lowercase hex ids in 8-4-4-4-12 groups; an id with uppercase letters or braces
     * fails the match and the screen refuses to open it.
     */
    private static final Pattern PROJECT_ID = Pattern.compile("[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}");
    /**
     * One thread runs every history load, save and clear in submission order, so a clear queued
     * after a save cannot overtake it.
     */
    private static final ExecutorService HISTORY_IO = Executors.newSingleThreadExecutor();
    /**
     * Holds a greeting or reply clip as raw WAV bytes, its length in seconds, and the status text
     * shown until it is ready.
     */
    private static final class ReplyAudio {
        byte[] wav;
        int seconds;
        String status = "正在加载语音…";
    }

    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    private static final ExecutorService IMAGE_DECODER = Executors.newSingleThreadExecutor();
    private static final int MAX_VOICE_WAV_BYTES = (96000 * 10) + 44;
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
     */
    private static final Set<TrialTranscript> DELETING = new HashSet<>();
    private static final Set<TrialTranscript> DEFERRED_WRITES = new HashSet<>();
    private static final int MAX_VISIBLE_IMAGE_REQUESTS = 2;
    private final FamilyActivity host;
    private final FamilyApi api;
    private final PilotUi ui;
    private final Handler mediaPolls = new Handler(Looper.getMainLooper());
    /**
     * Background callbacks compare against this through live, so results for a replaced or closed
     * session are dropped.
     */
    private Session current;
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
            ReplyAudio g = new ReplyAudio();
            ByteArrayOutputStream wav = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            for (int read; (read = input.read(chunk)) != -1; ) {
                wav.write(chunk, 0, read);
            }
            g.wav = wav.toByteArray();
            g.seconds = 8;
            s.demoGreeting = g;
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
        if (!PROJECT_ID.matcher(id).matches()) {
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
        JSONObject value = new JSONObject();
        put(value, "question", question);
        put(value, "answer", answer);
        return value;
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
                || !PROJECT_ID.matcher(id).matches()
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

}
