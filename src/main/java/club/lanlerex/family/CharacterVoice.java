/*
 * Builds a character's voice panel where the user auditions candidate voices, submits or confirms
 * one, or asks support to pick one. bind() turns the server's voice JSON into one VoiceRow per
 * option, sorted into four groups, and draw() recomputes every button's text and state from shared
 * fields such as enabled, saving, loading, choice, confirmed and requested. A preview posts to the
 * preview endpoint, retries while the server answers 425, caches the audio in the row and plays
 * it; apply then posts to confirm or request with the preview ticket. Every playback reset bumps
 * generation, and each async callback compares the value it captured so late answers are dropped,
 * while live() drops them once the panel is detached, the account changed or the host is gone.
 */
package club.lanlerex.family;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 人物声音的试听、提交与人工选声面板。 */
final class CharacterVoice {
    /**
     * bind adds the groups in declaration order; CLONE rows go into cloneControls with no header,
     * which is why its title is empty, and the others go into list under their title.
     */
    private enum Group {
        CLONE(""),
        MANUAL("客服为你选的声音"),
        AUTOMATIC("根据人物资料推荐"),
        PERSONAL("人物音色");

        final String title;

        Group(String title) { this.title = title; }
    }

    private final SamplePlayback player = new SamplePlayback();
    /**
     * Keyed by option id; insertion order lets draw walk rows in group order, and addGroup uses
     * the key to skip an id that appears twice.
     */
    private final Map<String, VoiceRow> rows = new LinkedHashMap<>();

    private final FamilyActivity host;
    private final FamilyApi api;
    private final String path;
    private final Consumer<String> reload;
    private final Consumer<String> onSubmitted;
    private final int account;
    final LinearLayout panel;
    final LinearLayout cloneControls;
    private final TextView cloneFeedback;
    private final TextView current;
    private final TextView requestStatus;
    private final VoiceSelectionProgress progress;
    private final LinearLayout list;
    private final TextView feedback;
    private final Button support;
    /**
     * Id of the row being previewed or submitted; it also decides which feedback view message()
     * writes to.
     */
    private String choice = "";
    private String confirmed = "";
    private JSONObject requested;
    private String supportRequest = "";
    /**
     * Sent with every request body; -1 when the detail JSON has no revision.
     */
    private int revision = -1;
    private boolean available;
    private boolean needsReconfirmation;
    private boolean enabled;
    private boolean loading;
    private boolean saving;
    /**
     * Set once the user has heard a sample or a preview failed; draw uses it to reveal the support
     * button.
     */
    private boolean reviewed;
    /**
     * Incremented by resetPlayback; preview requests, retries and player callbacks capture it and
     * do nothing if it has moved on.
     */
    private int generation;
    private AlertDialog contact;

    CharacterVoice(FamilyActivity host, FamilyApi api, String base,
                   Consumer<String> reload, Consumer<String> onSubmitted) {
        this.host = host;
        this.api = api;
        path = base + "/voice-selection";
        this.reload = reload;
        this.onSubmitted = onSubmitted;
        // Snapshot compared in live(), so responses that arrive after an account switch are
        // ignored.
        account = host.accountVersion();
        PilotUi ui = host.ui;
        panel = ui.column();
        cloneControls = ui.column();
        cloneFeedback = ui.text("", 14, PilotUi.GREEN, false);
        cloneFeedback.setAccessibilityLiveRegion(TextView.ACCESSIBILITY_LIVE_REGION_POLITE);
        panel.setBackground(ui.surface(PilotUi.WHITE, 16));
        panel.setPadding(ui.dp(16), ui.dp(14), ui.dp(16), ui.dp(14));
        current = ui.text("", 17, PilotUi.INK, true);
        panel.addView(current);
        requestStatus = ui.text("", 14, PilotUi.GREEN, false);
        requestStatus.setAccessibilityLiveRegion(TextView.ACCESSIBILITY_LIVE_REGION_POLITE);
        panel.addView(requestStatus);
        // The progress watcher may act only while the panel is live, editable and idle (not
        // saving, loading or playing), and reloads with an empty message.
        progress = new VoiceSelectionProgress(panel, api, path,
                () -> live() && enabled && !saving && !loading && !player.playing(),
                () -> reload.accept(""));
        list = ui.column();
        panel.addView(list);
        feedback = ui.text("", 14, PilotUi.GREEN, false);
        feedback.setAccessibilityLiveRegion(TextView.ACCESSIBILITY_LIVE_REGION_POLITE);
        panel.addView(feedback);
        support = ui.button("都不合适，联系人工选声", false);
        support.setOnClickListener(view -> {
            if (!live() || !support.isEnabled()) return;
            // Playback stops before the contact dialog opens; the dialog is kept so close() can
            // dismiss it.
            stop();
            contact = host.showVoiceContact(supportRequest);
        });
        panel.addView(support);
        panel.setVisibility(View.GONE);
    }

    void bind(JSONObject voice, JSONObject detail) {
        // Resetting first bumps generation, so a preview still in flight for the old data cannot
        // play over the new list.
        resetPlayback();
        reviewed = false;
        revision = detail.optInt("revision", -1);
        JSONObject confirmedVoice = voice == null ? null : voice.optJSONObject("confirmed");
        confirmed = confirmedVoice == null ? "" : confirmedVoice.optString("id");
        requested = voice == null ? null : voice.optJSONObject("requested");
        progress.watch(voice, revision);
        updateRequestStatus();
        available = voice != null && voice.optBoolean("available");
        needsReconfirmation = voice != null && voice.optBoolean("needs_reconfirmation");
        // The dialect label is appended only while the confirmed voice awaits reconfirmation.
        current.setText(confirmedVoice == null ? "试听人物声音"
                : "使用中 · " + confirmedVoice.optString("label") + (needsReconfirmation
                && !confirmedVoice.optString("dialect_label").isEmpty()
                ? " · " + confirmedVoice.optString("dialect_label") : ""));
        supportRequest = supportRequest(detail);
        list.removeAllViews();
        cloneControls.removeAllViews();
        // confirmed must already be set here, because group() compares ids against it: a fish:
        // option equal to the confirmed id lands in PERSONAL, not AUTOMATIC.
        rows.clear();
        JSONArray options = voice == null ? null : voice.optJSONArray("options");
        addGroup(options, Group.CLONE);
        // 复刻声音的提示紧跟在复刻控件之后。
        cloneControls.addView(cloneFeedback);
        addGroup(options, Group.MANUAL);
        addGroup(options, Group.AUTOMATIC);
        addGroup(options, Group.PERSONAL);
        // Cleared before message() so the text below goes to the main feedback view, not the clone
        // one.
        choice = "";
        // A JSON null reason counts as no reason.
        String reason = voice == null || voice.isNull("reason") ? "" : voice.optString("reason");
        if (!reason.isEmpty()) message(reason);
        else if (rows.isEmpty() && requested == null) message("暂时没有找到可试听的声音。");
        else message("");
        draw();
    }

    /**
     * Prefilled text for the support contact; age and dialect lines are added only when present
     * and not null.
     */
    private String supportRequest(JSONObject detail) {
        StringBuilder text = new StringBuilder("你好，我想请客服帮这个人物选声音。\n人物：")
                .append(detail.optString("name")).append("\n人物 ID：")
                .append(detail.optString("id"));
        JSONObject profile = detail.optJSONObject("profile");
        if (profile != null) {
            if (!profile.isNull("target_age") && !profile.optString("target_age").isEmpty()) {
                text.append("\n参考年龄：").append(profile.optString("target_age"));
            }
            if (!profile.isNull("dialect") && !profile.optString("dialect").isEmpty()) {
                text.append("\n想听的方言：").append(profile.optString("dialect"));
            }
        }
        return text.toString();
    }

    /**
     * Checks run in order, so clone wins over any flag. Example:
     * {"id":"fish:a","manual":true,"manual_slot":null} fails the manual test because manual_slot
     * is present but null, then becomes AUTOMATIC through the fish: prefix unless it is the
     * confirmed id.
     */
    private Group group(JSONObject item) {
        if ("clone".equals(item.optString("id"))) return Group.CLONE;
        if (item.optBoolean("manual")
                && (!item.has("manual_slot") || !item.isNull("manual_slot"))) return Group.MANUAL;
        if (item.optString("id").startsWith("fish:")
                && !confirmed.equals(item.optString("id"))) return Group.AUTOMATIC;
        return Group.PERSONAL;
    }

    /**
     * Scans the whole options array once per group; entries with an empty id or label, or an id
     * already placed, are skipped. The header is added lazily, so a group with no rows shows no
     * title.
     */
    private void addGroup(JSONArray items, Group group) {
        PilotUi ui = host.ui;
        boolean clone = group == Group.CLONE;
        LinearLayout parent = clone ? cloneControls : list;
        boolean first = true;
        for (int index = 0; items != null && index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            if (item == null || group(item) != group) continue;
            String id = item.optString("id");
            if (id.isEmpty() || item.optString("label").isEmpty() || rows.containsKey(id)) continue;
            if (first && !clone) {
                ui.gap(list, 10);
                list.addView(ui.text(group.title, 16, PilotUi.INK, true));
                first = false;
            }
            ui.gap(parent, 8);
            LinearLayout content = ui.column();
            if (!clone) {
                content.setBackground(ui.surface(PilotUi.PAPER, 12));
                content.setPadding(ui.dp(10), ui.dp(10), ui.dp(10), ui.dp(10));
                content.addView(ui.text(item.optString("label"), 16, PilotUi.INK, true));
            }
            parent.addView(content);
            Button sample = ui.button("", false);
            Button apply = ui.button("", true);
            VoiceRow row = new VoiceRow(item, sample, apply);
            rows.put(id, row);
            sample.setOnClickListener(view -> preview(id));
            // The reconfirmation note takes precedence over a personal dialect note.
            if (id.equals(confirmed) && needsReconfirmation) {
                content.addView(ui.text("方言或语速已更改，重新试听并确认后生效。",
                        14, PilotUi.MUTED, false));
            } else if (group == Group.PERSONAL && !item.isNull("dialect_note")
                    && !item.optString("dialect_note").isEmpty()) {
                content.addView(ui.text(item.optString("dialect_note"), 14, PilotUi.MUTED, false));
            }
            // The consent text appears only on non-usable, submittable rows, matching the
            // confirm_reproduction_rights flag that apply sends for them.
            if (row.sampleOnly && !row.previewOnly
                    && !VoiceSelectionProgress.blocksSubmission(requested, row.item)) {
                content.addView(ui.text("点「提交使用」即表示我已取得声音权利人许可，可将此声音用于该人物，"
                        + "并交由语音服务复刻。", 14, PilotUi.INK, false));
            }
            ui.gap(content, 6);
            LinearLayout buttons = ui.row();
            content.addView(buttons);
            // Sample and apply share the row 2:3 by weight.
            buttons.addView(sample, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 2));
            ui.gap(buttons, 6);
            // Preview-only rows get no apply listener; their apply button is created but never
            // added to the layout.
            if (row.previewOnly) {
                buttons.addView(ui.text("仅供试听", 14, PilotUi.MUTED, false),
                        new LinearLayout.LayoutParams(
                                0, ViewGroup.LayoutParams.WRAP_CONTENT, 3));
            } else {
                apply.setOnClickListener(view -> apply(id));
                buttons.addView(apply, new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 3));
            }
        }
    }

    /**
     * Hiding or locking the panel also stops any preview.
     */
    void setEditable(boolean visible, boolean editable) {
        panel.setVisibility(visible ? View.VISIBLE : View.GONE);
        enabled = visible && editable;
        if (!enabled) stop();
        draw();
    }

    /**
     * A clone that still needs reconfirmation does not count as in use.
     */
    boolean cloneInUse() {
        return "clone".equals(confirmed) && !needsReconfirmation;
    }

    void stop() {
        // The stop message appears only when something was loading or playing; the redraw always
        // happens.
        if (loading || player.playing()) {
            resetPlayback();
            message("试听已停止。");
        }
        draw();
    }

    void close() {
        // resetPlayback bumps generation so pending callbacks drop; clearing rows makes later
        // preview or apply lookups return null.
        progress.stop();
        resetPlayback();
        rows.clear();
        if (contact != null) contact.dismiss();
    }

    private boolean live() {
        return panel.isAttachedToWindow() && account == host.accountVersion() && host.alive();
    }

    boolean hasRequest() { return requested != null; }

    private void updateRequestStatus() {
        requestStatus.setText(requested == null ? ""
                : VoiceSelectionProgress.description(requested));
        requestStatus.setVisibility(requested == null ? View.GONE : View.VISIBLE);
    }

    /**
     * sampleAvailable: non-usable rows can always be sampled; others need available and no
     * blocking request. showContact becomes true if any row offers both sampling and submission.
     * The support button is hidden only when such a row exists, nothing has been reviewed yet and
     * no request is pending.
     */
    private void draw() {
        boolean ready = enabled && !saving;
        boolean showContact = false;
        for (Map.Entry<String, VoiceRow> entry : rows.entrySet()) {
            String optionId = entry.getKey();
            VoiceRow row = entry.getValue();
            boolean clone = "clone".equals(optionId);
            boolean selected = optionId.equals(choice);
            boolean blocked = VoiceSelectionProgress.blocksSubmission(requested, row.item);
            boolean sampleAvailable = row.sampleOnly || (available && !blocked);
            showContact |= sampleAvailable && !row.previewOnly;
            String sampleText = selected && loading ? "取消准备" : selected && player.playing()
                    ? "停止播放" : clone ? "试听复刻声音" : "试听";
            String name = row.item.optString("label");
            boolean active = optionId.equals(confirmed);
            row.sample.setText(sampleText);
            row.sample.setContentDescription(sampleText + " · " + name);
            row.sample.setEnabled(ready && sampleAvailable);
            boolean confirmedNow = active && !needsReconfirmation;
            // Precedence: submitting, then in use, then blocked by a request, then clone wording,
            // then heard or non-usable rows, else "listen first".
            String applyText = saving && selected ? "正在提交…" : confirmedNow ? "使用中"
                    : blocked ? VoiceSelectionProgress.button(requested)
                    : clone ? (active ? "确认新发音" : "设为人物声音")
                    : row.sampleOnly || row.heard ? (active ? "确认新发音" : "提交使用")
                    : "试听后提交";
            row.apply.setText(applyText);
            row.apply.setContentDescription(applyText + " · " + name);
            row.apply.setVisibility(clone && confirmedNow ? View.GONE : View.VISIBLE);
            // A clone additionally needs a finished listen (heard) before it can be set.
            row.apply.setEnabled(ready && sampleAvailable && !blocked && !confirmedNow
                    && !row.previewOnly && (!clone || row.heard));
            row.apply.setAlpha(row.apply.isEnabled() ? 1 : 0.7f);
        }
        support.setText(requested != null ? "联系人工选声"
                : showContact ? "都不合适，联系人工选声" : "联系人工帮我找声音");
        support.setVisibility(!showContact || reviewed || requested != null
                ? View.VISIBLE : View.GONE);
        support.setEnabled(ready);
    }

    /**
     * Tapping the row that is already loading or playing acts as stop; otherwise cached audio is
     * reused unless it has expired.
     */
    private void preview(String optionId) {
        VoiceRow row = rows.get(optionId);
        if (row == null || !live() || !enabled || saving || !available && !row.sampleOnly) return;
        if (optionId.equals(choice) && (loading || player.playing())) { stop(); return; }
        resetPlayback();
        choice = optionId;
        row.expireAudition();
        if (row.wav != null) { play(row); return; }
        loading = true;
        message("正在准备「" + row.item.optString("label") + "」的试听…");
        draw();
        // The current generation is passed as the task id; any later reset makes this fetch a
        // no-op.
        requestPreview(row, generation, 0);
    }

    /**
     * On 425 it retries every 3 s with retry 0 through 5, so at most seven requests and about 18 s
     * of waiting; the loading check also ends retries after stop().
     */
    private void requestPreview(VoiceRow row, int task, int retry) {
        if (!live() || generation != task || !loading) return;
        api.request("POST", path + "/preview", requestBody(choice, null, false), (data, error) -> {
            if (!live() || generation != task) return;
            if (error != null && error.status == 425 && retry < 6) {
                message("声音准备好后会自动播放。");
                panel.postDelayed(() -> requestPreview(row, task, retry + 1), 3_000);
                return;
            }
            loading = false;
            if (error != null || data == null) {
                reviewed = true;
                failed(error, "试听暂时无法播放，请重试或换一个声音。"); return;
            }
            try {
                String ticket = data.optString("preview_id");
                // The reply must agree with the row on sample_only, and usable rows need a
                // preview_id; a mismatch, or an IllegalArgumentException while decoding, clears
                // the row's audition.
                if (row.sampleOnly != data.optBoolean("sample_only")
                        || !row.sampleOnly && ticket.isEmpty())
                    throw new IllegalArgumentException();
                row.wav = SamplePlayback.decode(data.optString("wav"));
                row.ticket = ticket;
                // elapsedRealtime keeps expiry independent of wall-clock changes.
                row.received = SystemClock.elapsedRealtime();
                play(row);
            } catch (IllegalArgumentException invalid) {
                row.clearAudition(); reviewed = true;
                failed(null, "试听音频未完整返回，请重试或换一个声音。");
            }
        });
    }

    /**
     * The start callback marks the row heard, the end callback prompts the next step, and the
     * error callback clears the cached audio; each checks the generation captured at start.
     */
    private void play(VoiceRow row) {
        String name = row.item.optString("label");
        int task = generation;
        player.play(row.wav, () -> {
            if (live() && generation == task) {
                row.heard = true; reviewed = true; message("正在试听 · " + name); draw();
            }
        }, () -> {
            if (!live() || generation != task) return;
            String optionId = row.item.optString("id");
            if (VoiceSelectionProgress.blocksSubmission(requested, row.item)) message("");
            else if (row.previewOnly) message("可以继续试听其他声音。");
            else if (optionId.equals(confirmed) && !needsReconfirmation)
                message("这是人物当前使用的声音。");
            else message("喜欢「" + name + "」就点「" + (optionId.equals(confirmed)
                    ? "确认新发音" : "clone".equals(optionId) ? "设为人物声音" : "提交使用") + "」，"
                    + "也可以继续比较。");
            draw();
        }, () -> {
            if (live() && generation == task) {
                reviewed = true;
                row.clearAudition();
                failed(null, "试听播放失败，请重试或换一个声音。");
            }
        });
        draw();
    }

    /**
     * Usable rows must first be heard with a valid ticket; otherwise the tap starts a preview
     * instead, or is ignored while that same row is already loading or playing. Non-usable rows
     * skip this and go to the request endpoint with the rights flag.
     */
    private void apply(String optionId) {
        VoiceRow row = rows.get(optionId);
        if (!live() || !enabled || saving || row == null || row.previewOnly
                || VoiceSelectionProgress.blocksSubmission(requested, row.item)) return;
        if (!row.sampleOnly) {
            if (!available || optionId.equals(confirmed) && !needsReconfirmation) return;
            row.expireAudition();
            if (!row.heard || row.ticket.isEmpty()) {
                if (optionId.equals(choice) && (loading || player.playing())) return;
                preview(optionId); return;
            }
        }
        resetPlayback();
        choice = optionId; saving = true;
        message("正在提交「" + row.item.optString("label") + "」…");
        draw();
        String endpoint = row.sampleOnly ? "/request" : "/confirm";
        api.request("POST", path + endpoint, requestBody(
                optionId, row.ticket, row.sampleOnly), (data, error) -> {
            // Only live() is checked, not generation, because resetPlayback above has already
            // bumped it.
            if (!live()) return;
            saving = false;
            if (error == null && data != null) {
                JSONObject request = data.optJSONObject("requested");
                // requested is replaced only when the returned request matches this option.
                if (VoiceSelectionProgress.matches(request, row.item)) {
                    requested = request;
                    updateRequestStatus();
                }
                // Without an onSubmitted handler, success just reloads with no message.
                if (onSubmitted == null) reload.accept("");
                else onSubmitted.accept(row.sampleOnly
                        ? "声音申请已提交，可在聊天里查看制作进度。"
                        : "已选好人物声音，可以开始聊天啦。");
                return;
            }
            failed(error, "未能提交，请重试。");
        });
    }

    /**
     * The revision always goes out; the rights flag and preview_id are added only when given.
     */
    private JSONObject requestBody(String optionId, String ticket, boolean rights) {
        try {
            JSONObject body = new JSONObject().put("revision", revision).put("choice", optionId);
            if (rights) body.put("confirm_reproduction_rights", true);
            if (ticket != null && !ticket.isEmpty()) body.put("preview_id", ticket);
            return body;
        } catch (JSONException impossible) { throw new IllegalArgumentException(impossible); }
    }

    private void failed(FamilyApi.Failure error, String fallback) {
        String text = error == null ? fallback : error.message;
        // These statuses hand the text to reload instead of showing it in the panel; any other
        // failure is shown and the buttons are redrawn.
        if (error != null && (error.status == 401 || error.status == 403
                || error.status == 404 || error.status == 409)) { reload.accept(text); return; }
        message(text); draw();
    }

    /**
     * Bumping generation here is what invalidates in-flight preview requests, scheduled retries
     * and player callbacks.
     */
    private void resetPlayback() { generation++; loading = false; player.stop(); }

    private void message(String text) {
        // Text goes under the clone controls while the clone row is chosen, otherwise to the main
        // feedback; empty text hides both.
        boolean isCloneMessage = "clone".equals(choice);
        feedback.setText(isCloneMessage ? "" : text);
        feedback.setVisibility(!text.isEmpty() && !isCloneMessage ? View.VISIBLE : View.GONE);
        cloneFeedback.setText(isCloneMessage ? text : "");
        cloneFeedback.setVisibility(text.isEmpty() || !isCloneMessage ? View.GONE : View.VISIBLE);
    }

    /**
     * Per-option state: the option JSON, its two buttons, and the cached audio with its ticket and
     * receipt time. sampleOnly means usable is false; usable defaults to true.
     */
    private static final class VoiceRow {
        final JSONObject item;
        final Button sample;
        final Button apply;
        final boolean sampleOnly;
        final boolean previewOnly;
        byte[] wav;
        String ticket = "";
        boolean heard;
        long received;

        VoiceRow(JSONObject item, Button sample, Button apply) {
            this.item = item;
            this.sample = sample;
            this.apply = apply;
            sampleOnly = !item.optBoolean("usable", true);
            previewOnly = item.optBoolean("preview_only");
        }

        void clearAudition() {
            wav = null;
            ticket = "";
            heard = false;
        }

        /**
         * Called before preview and apply, so an old cached sample is refetched and an old ticket
         * is not submitted.
         */
        void expireAudition() {
            // 试听取回超过 25 分钟后作废，需重新获取。
            if (wav != null
                    && SystemClock.elapsedRealtime() - received >= 1_500_000L)
                clearAudition();
        }
    }
}
