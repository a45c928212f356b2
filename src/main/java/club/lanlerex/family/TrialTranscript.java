/*
 * Holds one locally stored chat transcript as a mutable JSON array of turns plus session metadata,
 * and round-trips it through a JSON snapshot string. The constructor restores the same keys that
 * snapshot() writes. Turns are addressed by a "_local_id" that turnId assigns on first use. A
 * Bubble pairs that id with a part name, and the delete methods remove those parts, drop turns
 * left empty and report attachment keys nothing else still uses. updateSession decides when the
 * trial and voice session ids are regenerated and stale media is expired.
 */
package club.lanlerex.family;

import java.lang.ref.WeakReference;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class TrialTranscript {
    final LocalChatHistory store;
    final String cacheKey;
    final JSONArray turns;
    /**
     * Emptied by updateSession whenever it starts new sessions.
     */
    final Set<String> inFlight = new HashSet<>();
    final Set<String> transcribing = new HashSet<>();
    WeakReference<Runnable> observer;
    boolean valid = true;
    boolean writeFailed;
    JSONObject chatIdentity;
    /**
     * A turn index held within 0..turns.length(). It is clamped on load, moved to the end by
     * replaceIdentity and shifted down when earlier turns are deleted.
     */
    int contextStart;
    String loginScope;
    String trialSession;
    String voiceSession;
    long revision;
    long reviewRevision;
    long lastActive;

    /**
     * A null snapshot starts empty. A non-null one must contain a "turns" array, or getJSONArray
     * throws JSONException to the caller. Missing scalar keys default to 0 or "".
     */
    TrialTranscript(LocalChatHistory store, String cacheKey, String snapshot)
            throws JSONException {
        this.store = store;
        this.cacheKey = cacheKey;
        JSONObject state = snapshot == null ? new JSONObject() : new JSONObject(snapshot);
        turns = snapshot == null ? new JSONArray() : state.getJSONArray("turns");
        chatIdentity = identityFields(state.optJSONObject("chat_identity"));
        // For example, context_start 9 with 5 turns clamps to 5, and -3 clamps to 0.
        contextStart = Math.max(0, Math.min(turns.length(), state.optInt("context_start")));
        loginScope = state.optString("login_scope");
        trialSession = state.optString("trial_session");
        voiceSession = state.optString("voice_session");
        revision = state.optLong("revision");
        reviewRevision = state.optLong("review_revision");
        lastActive = state.optLong("last_active");
    }

    /**
     * Copies into a new object only the name, relation and nickname values that are non-empty
     * strings, so values of other types are dropped.
     */
    private static JSONObject identityFields(JSONObject source) {
        JSONObject identity = new JSONObject();
        if (source != null) {
            for (String key : new String[]{"name", "relation", "nickname"}) {
                Object value = source.opt(key);
                if (value instanceof String text && !text.isEmpty()) put(identity, key, text);
            }
        }
        return identity;
    }

    void replaceIdentity(JSONObject source) {
        chatIdentity = identityFields(source);
        // When no identity field survives, contextStart moves past every existing turn and a new
        // voice session id is issued.
        if (chatIdentity.length() == 0) {
            contextStart = turns.length();
            voiceSession = UUID.randomUUID().toString();
        }
    }

    /**
     * Writes a new id into the turn itself when it has none, so the turn must be saved afterwards
     * for the id to persist.
     */
    static String turnId(JSONObject turn) {
        String id = field(turn, "_local_id");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            put(turn, "_local_id", id);
        }
        return id;
    }

    Set<String> delete(Set<Bubble> selected) {
        Set<String> localPhotos = new HashSet<>();
        contextStart = removeSelected(turns, selected, contextStart, localPhotos);
        return localPhotos;
    }

    /**
     * Works on any turns array and has no context index to adjust, so it passes 0 and ignores the
     * result.
     */
    static Set<String> deleteBubbles(JSONArray turns, Set<Bubble> selected) {
        Set<String> localPhotos = new HashSet<>();
        removeSelected(turns, selected, 0, localPhotos);
        return localPhotos;
    }

    // Removes the selected bubble parts, drops turns left empty and returns the adjusted
    // context start; localPhotos ends up with attachment keys no remaining turn references.
    private static int removeSelected(
            JSONArray turns, Set<Bubble> selected, int contextStart,
            Set<String> localPhotos) {
        // Groups the selected parts by turn id; duplicate selections collapse into one entry.
        Map<String, Set<String>> parts = new HashMap<>();
        for (Bubble bubble : selected) {
            parts.computeIfAbsent(bubble.turnId(), ignored -> new HashSet<>())
                    .add(bubble.part());
        }
        // Walks backwards so that turns.remove(index) only shifts turns already visited.
        for (int index = turns.length() - 1; index >= 0; --index) {
            JSONObject turn = turns.optJSONObject(index);
            Set<String> remove = turn == null ? null : parts.get(field(turn, "_local_id"));
            if (remove == null) continue;
            // Collects keys before any part is removed, so the removed parts' attachments become
            // candidates; the final pass filters them against the remaining turns.
            attachmentKeys(turn, localPhotos);
            for (String part : remove) {
                switch (part) {
                    case "question", "answer", "media_note" -> turn.remove(part);
                    case "sent_photo" -> {
                        turn.remove("sent_photo_id");
                        turn.remove("photo_url");
                        // The question is removed only when it equals exactly this fixed text; any
                        // other question stays.
                        if ("（发了一张照片）".equals(field(turn, "question")))
                            turn.remove("question");
                    }
                    case "voice_reply" -> {
                        turn.remove("voice_reply_id");
                        turn.remove("voice_reply_seconds");
                        turn.remove("voice_reply_status");
                        turn.remove("voice_reply_transcript");
                        // Deleting the voice reply also deletes the answer text.
                        turn.remove("answer");
                    }
                    case "sent_voice" -> {
                        turn.remove("sent_voice_id");
                        turn.remove("sent_voice_seconds");
                        turn.remove("sent_voice_transcript");
                    }
                    default -> {
                        if (part.startsWith("media:")) {
                            String id = part.substring("media:".length());
                            JSONArray media = turn.optJSONArray("media");
                            // Also walks backwards, removing every media item whose id matches,
                            // not only the first.
                            for (int item = media == null ? -1 : media.length() - 1;
                                    item >= 0; --item) {
                                if (id.equals(field(media.optJSONObject(item), "id"))) {
                                    media.remove(item);
                                }
                            }
                        }
                    }
                }
            }
            if (!hasContent(turn)) {
                turns.remove(index);
                // For example, with contextStart 3, removing the turn at index 1 makes it 2, while
                // removing index 3 or later leaves it at 3.
                if (index < contextStart) --contextStart;
            }
        }
        // A key is returned only if no remaining turn still produces it. A photo URL also used by
        // another turn is therefore left out of the result.
        if (!localPhotos.isEmpty()) {
            Set<String> active = new HashSet<>();
            for (int index = 0; index < turns.length(); ++index) {
                attachmentKeys(turns.optJSONObject(index), active);
            }
            localPhotos.removeAll(active);
        }
        return contextStart;
    }

    /**
     * Only string values and a non-empty media array count. A turn left with just non-string
     * fields, such as a numeric voice_reply_seconds, is treated as empty and removed.
     */
    private static boolean hasContent(JSONObject turn) {
        for (String key : new String[]{
                "question", "answer", "media_note", "sent_photo_id", "photo_url",
                "sent_voice_id", "voice_reply_id"}) {
            if (!field(turn, key).isEmpty()) return true;
        }
        JSONArray media = turn.optJSONArray("media");
        return media != null && media.length() > 0;
    }

    /**
     * Null objects, missing keys and non-string values all read as "".
     */
    private static String field(JSONObject value, String name) {
        if (value == null) return "";
        Object raw = value.opt(name);
        return raw instanceof String text ? text : "";
    }

    /**
     * A sent_photo_id is stored with the local-photo: prefix, while URLs and voice ids go in as
     * they are. The result sets hold keys in this mixed form.
     */
    private static void attachmentKeys(JSONObject turn, Set<String> keys) {
        if (turn == null) return;
        String localPhoto = field(turn, "sent_photo_id");
        if (!localPhoto.isEmpty()) keys.add("local-photo:" + localPhoto);
        for (String key : new String[]{"photo_url", "sent_voice_id", "voice_reply_id"}) {
            String value = field(turn, key);
            if (!value.isEmpty()) keys.add(value);
        }
        JSONArray media = turn.optJSONArray("media");
        for (int index = 0; media != null && index < media.length(); ++index) {
            String value = field(media.optJSONObject(index), "url");
            if (!value.isEmpty()) keys.add(value);
        }
    }

    // Keeps the current sessions while login and revisions match and the last activity
    // is under an hour old; otherwise starts fresh sessions and expires pending media.
    boolean updateSession(
            String loginScope,
            long revision,
            long reviewRevision,
            long now) {
        // An empty loginScope never counts as the same login, so it always forces new sessions.
        boolean sameLogin = !loginScope.isEmpty() && loginScope.equals(this.loginScope);
        // The window is 3,600,000 ms. With lastActive 1,000,000, now 4,599,999 is still alive but
        // 4,600,000 is not. A lastActive of 0, or a clock earlier than lastActive, also counts as
        // expired.
        boolean alive = lastActive > 0 && now >= lastActive &&
                now - lastActive < 60 * 60 * 1000L;
        if (sameLogin && this.revision == revision &&
                this.reviewRevision == reviewRevision && alive &&
                !trialSession.isEmpty() && !voiceSession.isEmpty()) {
            // On this path lastActive is left as it was, so the hour is counted from the last
            // renewal and not from this call.
            return false;
        }
        inFlight.clear();
        for (int index = 0; index < turns.length(); ++index) {
            JSONObject turn = turns.optJSONObject(index);
            JSONArray media = turn == null ? null : turn.optJSONArray("media");
            for (int item = 0; media != null && item < media.length(); ++item) {
                JSONObject attachment = media.optJSONObject(item);
                String status = attachment == null ? "" : attachment.optString("status");
                // Only queued and processing items become expired; every other status is left as
                // it is.
                if ("queued".equals(status) || "processing".equals(status)) {
                    put(attachment, "status", "expired");
                }
            }
        }
        this.loginScope = loginScope;
        this.revision = revision;
        this.reviewRevision = reviewRevision;
        trialSession = UUID.randomUUID().toString();
        voiceSession = UUID.randomUUID().toString();
        lastActive = now;
        return true;
    }

    /**
     * Writes the same keys the constructor reads; turns and chatIdentity are placed into the
     * object and serialized together.
     */
    String snapshot() {
        JSONObject value = new JSONObject();
        put(value, "turns", turns);
        put(value, "chat_identity", chatIdentity);
        put(value, "context_start", contextStart);
        put(value, "revision", revision);
        put(value, "review_revision", reviewRevision);
        put(value, "login_scope", loginScope);
        put(value, "last_active", lastActive);
        put(value, "trial_session", trialSession);
        put(value, "voice_session", voiceSession);
        return value.toString();
    }

    /**
     * Parses an ISO-8601 instant and shows it in the device's time zone. A time today shows only
     * hour and minute, yesterday gets a fixed prefix, an earlier day this year gets month and day,
     * and an older one gets the full year. Unparsable text gives "" because DateTimeParseException
     * is a DateTimeException.
     */
    static String timestamp(String raw) {
        if (raw.isEmpty()) return "";
        try {
            ZonedDateTime time = Instant.parse(raw).atZone(ZoneId.systemDefault());
            LocalDate day = time.toLocalDate();
            LocalDate today = LocalDate.now(time.getZone());
            String pattern = day.equals(today) ? "HH:mm" :
                    day.equals(today.minusDays(1)) ? "'昨天' HH:mm" :
                            day.getYear() == today.getYear() ? "M月d日 HH:mm" : "yyyy年M月d日 HH:mm";
            return time.format(DateTimeFormatter.ofPattern(pattern, Locale.CHINA));
        } catch (DateTimeException ignored) {
            return "";
        }
    }

    /**
     * Turns the checked JSONException into an unchecked IllegalArgumentException so callers need
     * no throws clause.
     */
    private static void put(JSONObject target, String key, Object value) {
        try {
            target.put(key, value);
        } catch (JSONException error) {
            throw new IllegalArgumentException(error);
        }
    }

    /**
     * part is one of the names handled in removeSelected's switch, or media: followed by a media
     * item id. Any other value removes nothing.
     */
    record Bubble(String turnId, String part) {}
}
