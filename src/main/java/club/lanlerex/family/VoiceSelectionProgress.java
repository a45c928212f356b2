/*
 * Polls the server while a voice selection request or a voice clone is still being prepared, and
 * builds the status texts shown for these states. watch() records the requested entry, whether the
 * profile is still processing, and the revision, then posts poll on the page view's queue. stop()
 * bumps a generation counter and removes the pending callback, so responses already in flight are
 * ignored. poll defers while the page is unfocused or not idle, and otherwise fetches either the
 * selection or the profile path. When the response shows the wait is over, or an access error
 * occurs, it stops and runs reload.
 */
package club.lanlerex.family;

import android.view.View;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;

final class VoiceSelectionProgress {
    private final View page;
    private final FamilyApi api;
    private final String path;
    private final BooleanSupplier idle;
    private final Runnable reload;
    /**
     * A single Runnable instance, so removeCallbacks can find the posted callback.
     */
    private final Runnable check = this::poll;
    /**
     * Each response callback captures this value and is dropped if stop has bumped it since.
     */
    private int generation;
    private JSONObject request;
    private boolean waitingForClone;
    private long revision;

    VoiceSelectionProgress(View page, FamilyApi api, String path,
                           BooleanSupplier idle, Runnable reload) {
        this.page = page;
        this.api = api;
        this.path = path;
        this.idle = idle;
        this.reload = reload;
    }

    /**
     * Equal ids match; otherwise fish_id values are compared, taking the target's from an id
     * prefixed "fish:" when fish_id is absent. For example, target id "fish:abc" yields "abc" and
     * matches a current fish_id "abc". An empty fishId never matches.
     */
    static boolean matches(JSONObject current, JSONObject target) {
        if (current == null) return false;
        String id = target.optString("id");
        if (id.equals(current.optString("id"))) return true;
        String fishId = target.optString("fish_id", "");
        if (fishId.isEmpty() && id.startsWith("fish:")) fishId = id.substring(5);
        return !fishId.isEmpty() && fishId.equals(current.optString("fish_id"));
    }

    static String phase(JSONObject profile) {
        // A null profile gives "", which every switch treats as its default case; a missing state
        // counts as awaiting_authorization.
        return profile == null ? "" : profile.optString("state", "awaiting_authorization");
    }

    static boolean blocksSubmission(JSONObject current, JSONObject confirmed) {
        // Blocks only when the current profile is the confirmed one and has moved past awaiting
        // authorization.
        return matches(current, confirmed) && !"awaiting_authorization".equals(phase(current));
    }

    static String button(JSONObject profile) {
        switch (phase(profile)) {
            case "preparing":
                return "正在复刻";
            case "ready":
                return "制作完成";
            case "failed":
                return "复刻失败";
            default:
                return "状态待刷新";
        }
    }

    static String description(JSONObject profile) {
        // Expects a non-null profile, since the label is read before the phase.
        String label = "「" + profile.optString("label", "所选声音") + "」";
        switch (phase(profile)) {
            case "ready":
                return label + "已制作完成。";
            case "failed":
                return label + "复刻失败。" + FamilyApi.serviceNotice(
                        profile.optString("message", ""), "可联系人工重试，或改选其他声音。");
            case "awaiting_authorization":
                return label
                        + "是旧版保存的选择。请在人物声音页重新点「提交使用」。";
            case "preparing":
                return label + "正在复刻，完成后会自动用于聊天并发站内消息。";
            default:
                return label + "的制作状态暂时无法读取。";
        }
    }

    /**
     * Checks run in priority order: profile status, then the requested entry, service
     * availability, reconfirmation and finally the confirmed selection. An empty string means no
     * notice is shown.
     */
    static String chatNotice(JSONObject voiceState, boolean hasAudioRecording, JSONObject profile) {
        String profileStatus = profile == null ? "" : profile.optString("status");
        JSONObject confirmed = voiceState == null ? null
                : voiceState.optJSONObject("confirmed");
        if ("processing".equals(profileStatus)) {
            return "正在仔细记住 TA 的声音，你可以先聊文字。声音做好后会在这里提醒你。";
        }
        if ("ready".equals(profileStatus) && confirmed == null
                && (voiceState == null || voiceState.optJSONObject("requested") == null)) {
            return "亲人的声音已做好，点「人物声音」试听，满意后就可以启用。";
        }
        if ("failed".equals(profileStatus) && !hasAudioRecording) {
            return "这段录音暂时没能做好声音。你可以先聊文字，或到「人物声音」再选一段。";
        }
        if (voiceState == null) return "";
        JSONObject request = voiceState.optJSONObject("requested");
        if (request != null) {
            // A ready request shows nothing when audio exists and a confirmed voice is already in
            // use.
            if ("ready".equals(phase(request)) && hasAudioRecording && confirmed != null) {
                return "";
            }
            String fallback = hasAudioRecording && confirmed != null
                    ? "当前仍用「" + confirmed.optString("label") + "」回复。"
                    : "现在可以先发文字。";
            return description(request) + fallback;
        }
        if (!voiceState.optBoolean("available") && !hasAudioRecording) {
            return "语音服务暂不可用，可以先发文字。";
        }
        if (confirmed != null && voiceState.optBoolean("needs_reconfirmation")) {
            return "人物的方言或语速有更新，到人物声音试听并确认后生效。";
        }
        if (hasAudioRecording) return "";
        if (confirmed == null) return "人物还没有可用于聊天的声音。可先发文字，或去设置人物声音。";
        return "已选择「" + confirmed.optString("label") + "」，语音回复暂不可用。";
    }

    void watch(JSONObject voiceState, long revision) {
        watch(voiceState, revision, null);
    }

    void watch(JSONObject voiceState, long revision, JSONObject profile) {
        // stop comes first, so any earlier schedule and in-flight response are discarded before
        // the new state is set.
        stop();
        request = voiceState == null ? null : voiceState.optJSONObject("requested");
        waitingForClone = profile != null && "processing".equals(profile.optString("status"));
        this.revision = revision;
        // With nothing to wait for, no poll is posted.
        if (waitingForClone || request != null) schedule();
    }

    void stop() {
        generation++;
        request = null;
        waitingForClone = false;
        this.page.removeCallbacks(check);
    }

    // Polls more often while a clone or an authorised preparation is in progress.
    private void schedule() {
        String phase = phase(request);
        // For example, a request awaiting authorization with no clone polls every 45 s, while
        // "preparing" polls every 10 s.
        boolean active = waitingForClone || "preparing".equals(phase) || "ready".equals(phase);
        page.postDelayed(check, active ? 10_000L : 45_000L);
    }

    private void poll() {
        // A detached page or a cleared watch ends polling without rescheduling.
        if (!waitingForClone && request == null || !page.isAttachedToWindow()) return;
        if (!page.hasWindowFocus() || !idle.getAsBoolean()) {
            schedule();
            return;
        }
        int currentGeneration = generation;
        // A clone wait queries the profile endpoint, derived by replacing "/voice-selection" in
        // path.
        String requestPath = waitingForClone
                ? path.replace("/voice-selection", "/voice-profile") : path;
        api.request("GET", requestPath, null, (response, error) -> {
            if (currentGeneration != generation || !page.isAttachedToWindow()) return;
            JSONObject latest = response == null ? null
                    : response.optJSONObject("voice_selection");
            // 401, 403 and 404 end polling; reload runs only if the page is focused and idle at
            // that moment.
            if (error != null && (error.status == 401 || error.status == 403
                    || error.status == 404)) {
                stop();
                if (page.hasWindowFocus() && idle.getAsBoolean()) reload.run();
                return;
            }
            if (error == null && response != null && page.hasWindowFocus()
                    && idle.getAsBoolean()) {
                JSONObject profile = response.optJSONObject("profile");
                JSONObject nextRequest = latest == null ? null
                        : latest.optJSONObject("requested");
                // A clone finishes once the response carries a profile key that is null or no
                // longer processing. A request finishes when it is gone or when its revision, id
                // or phase differs. For example, watched "preparing" and now "ready" differ, so
                // the page reloads.
                boolean finishedPreparation = waitingForClone
                        ? response.has("profile") && (profile == null
                        || !"processing".equals(profile.optString("status")))
                        : latest != null
                        && (nextRequest == null
                        || response.optLong("revision") != revision
                        || !request.optString("id").equals(nextRequest.optString("id"))
                        || !phase(request).equals(phase(nextRequest)));
                if (finishedPreparation) {
                    stop();
                    reload.run();
                    return;
                }
            }
            // Other errors, an empty response, or an unfocused or busy page keep polling at the
            // scheduled interval.
            schedule();
        });
    }
}
