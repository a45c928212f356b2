/*
 * Runs a screen for choosing a character's portrait, with the reference photo shown beside an
 * AI-generated image. show builds the page and calls read, which GETs a snapshot from the server.
 * received stores that snapshot, loads both pictures, sets the status text and calls actions,
 * which recomputes which buttons are visible and enabled. Every request goes through begin, which
 * sets busy and cancels polling. Every reply is dropped unless current() still holds. While a job
 * is processing, received schedules poll again. Each Picture calls actions after it loads, so
 * buttons that need an image stay disabled until it has arrived.
 */
package club.lanlerex.family;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

final class PortraitPreview {
    static final String NOTICE = "AI 形象根据参考照生成，五官、表情和细节可能与原照有差异。合成或复刻的声音与本人实际声音也可能不同，请先试听再确认。短视频和通话中的动作、口型也可能不同。请仅使用本人或已取得本人授权的照片、录音和视频。";
    static final String ORIGINAL_NOTICE = "这张照片将用作视频通话、聊天照片和短片的人物参考。"
            + "请确认你有权使用这张照片。";
    /**
     * Matches a lowercase hyphenated UUID of 8-4-4-4-12 hex digits. A server id must match before
     * it is put into a URL; any other id leaves that picture blank.
     */
    private static final Pattern ID = Pattern.compile(
            "[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}"
    );

    private final FamilyActivity host;
    private final FamilyApi api;
    private final PilotUi ui;
    private final String projectPath;
    private final String path;
    private final Consumer<String> back;
    /**
     * Account version taken at construction. current() compares it with the host, so replies for a
     * previous account are ignored.
     */
    private final int account;

    private Picture original;
    private Picture generated;
    private LinearLayout page;
    private View comparisonGap;
    private TextView status;
    private TextView cost;
    private Button useOriginal;
    private Button use;
    private Button create;
    private Button change;
    private Button retry;
    /**
     * Last successful server reply. It is null before the first one and is cleared again by a 401,
     * 403 or 404.
     */
    private JSONObject snapshot;
    /**
     * True from begin until a reply arrives. It blocks reads, submissions and confirmations from
     * overlapping.
     */
    private boolean busy;
    /**
     * True only while the latest reply succeeded. Any failure resets it, which hides the original
     * and create buttons until a reload succeeds.
     */
    private boolean synced;
    /**
     * Screen version taken in show. If the host's screen changes, every pending callback becomes a
     * no-op.
     */
    private int screen;
    private AlertDialog dialog;
    /**
     * Polling passes false, so pictures that failed to load are not reset on each tick.
     */
    private final Runnable poll = () -> read(false);
    /**
     * Key built from the submit inputs. requestId is regenerated only when this key changes, so a
     * resubmission with the same source, revision, provider, cost and job id sends the same
     * request_id.
     */
    private String requestKey = "";
    private String requestId = "";

    PortraitPreview(
            FamilyActivity host,
            FamilyApi api,
            String projectPath,
            Consumer<String> back
    ) {
        this.host = host;
        this.api = api;
        ui = host.ui;
        this.projectPath = projectPath;
        path = projectPath + "/portrait-preview";
        this.back = back;
        account = host.accountVersion();
    }

    void show() {
        page = ui.page(host, "选择人物形象", () -> back.accept(""), null);
        screen = host.screenVersion();
        ui.gap(page, 18);
        page.addView(ui.text(
                "五官清楚的单人照可以直接使用，也可以对比后选用 AI 生成图。",
                15,
                PilotUi.MUTED,
                false
        ));
        ui.gap(page, 18);
        LinearLayout row = ui.row();
        original = new Picture(row, "原始照片");
        comparisonGap = new View(host);
        row.addView(comparisonGap, new LinearLayout.LayoutParams(ui.dp(10), 1));
        generated = new Picture(row, "AI 生成图");
        // The AI column stays hidden until received finds a usable result URL.
        showGenerated(false);
        page.addView(row);
        ui.gap(page, 12);
        status = ui.text("正在读取形象预览…", 15, PilotUi.INK, false);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        page.addView(status);
        cost = ui.text("", 14, PilotUi.MUTED, false);
        page.addView(cost);
        useOriginal = action("使用这张原照", true, this::confirmOriginal);
        use = action("使用这张 AI 形象", false, this::confirm);
        create = action("生成预览", false, this::consent);
        change = action("返回选择照片", false, () -> back.accept(""));
        retry = action("重新加载", false, () -> read(true));
        // Detaching stops the poll and dismisses any open dialog, so no timer or dialog outlives
        // the page.
        page.addOnAttachStateChangeListener(
                new View.OnAttachStateChangeListener() {
                    @Override public void onViewAttachedToWindow(View view) {
                    }

                    @Override public void onViewDetachedFromWindow(View view) {
                        page.removeCallbacks(poll);
                        if (dialog != null) dialog.dismiss();
                    }
                }
        );
        // On first load no picture has failed yet, so the retake resets do nothing.
        read(true);
    }

    private Button action(
            String label,
            boolean primary,
            Runnable runnable
    ) {
        ui.gap(page, 6);
        Button button = ui.button(label, primary);
        button.setOnClickListener(view -> runnable.run());
        page.addView(button);
        return button;
    }

    /**
     * All three must hold. For example, if the account version went from 3 to 4 while a request
     * was in flight, its reply is ignored.
     */
    private boolean current() {
        return host.alive() && account == host.accountVersion()
                && screen == host.screenVersion();
    }

    private void read(boolean retake) {
        // A poll that fires while a request is in flight is skipped. A later received call can
        // schedule the poll again if the job is still processing.
        if (!current() || busy) return;
        // Clearing a failed picture's URL is needed because Picture.set ignores an unchanged URL,
        // so the next received call can load it again.
        if (retake) {
            original.retry();
            generated.retry();
        }
        begin();
        api.request("GET", path, null, this::received);
    }

    private void begin() {
        // Cancelling any scheduled poll keeps at most one poll pending at a time.
        page.removeCallbacks(poll);
        busy = true;
        actions();
    }

    private JSONObject job() {
        return snapshot == null ? null : snapshot.optJSONObject("job");
    }

    private String jobStatus() {
        return job() == null ? "" : job().optString("status");
    }

    private int nextCost() {
        return snapshot == null ? -1 : snapshot.optInt("next_cost", -1);
    }

    /**
     * Prefers the job itself when it is ready or confirmed. Otherwise it falls back to a ready
     * candidate, so a processing or failed job can still show the previous good result. With job
     * "processing" and candidate "ready", the candidate is returned.
     */
    private JSONObject displayedResult() {
        String state = jobStatus();
        if ("ready".equals(state) || "confirmed".equals(state)) {
            return job();
        }
        JSONObject result = snapshot == null ? null
                : snapshot.optJSONObject("candidate");
        return result != null
                && "ready".equals(result.optString("status"))
                ? result : null;
    }

    private void received(JSONObject json, FamilyApi.Failure failure) {
        // A stale reply is discarded without touching any state.
        if (!current()) return;
        busy = false;
        synced = false;
        if (failure == null && json != null) {
            snapshot = json;
            synced = true;
            // The source URL is accepted only if it is built from a UUID source_id and equals the
            // server's source_url. An id such as "abc", or a differing URL, blanks the original
            // picture.
            String sourceId = json.optString("source_id");
            String sourceUrl = projectPath + "/assets/" + sourceId + "/content";
            original.set(!ID.matcher(sourceId).matches()
                    || !sourceUrl.equals(json.optString("source_url"))
                    ? ""
                    : sourceUrl);
            JSONObject result = displayedResult();
            String resultId = result == null ? "" : result.optString("id");
            // The same check applies to the result: its id must be a UUID and image_url must equal
            // path/<id>/image.
            String imageUrl = path + "/" + resultId + "/image";
            generated.set(result == null
                    || !ID.matcher(resultId).matches()
                    || !imageUrl.equals(result.optString("image_url"))
                    ? ""
                    : imageUrl);
            showGenerated(!generated.url.isEmpty());
            // An empty status means there is no job, which falls to the default branch. That
            // branch describes the original photo instead.
            switch (jobStatus()) {
                case "confirmed":
                    status.setText("已使用这张 AI 形象。");
                    break;
                case "ready":
                    status.setText("请对照原照，选用你满意的形象。");
                    break;
                case "processing":
                    status.setText(result == null
                            ? "正在为你准备人物形象，稍后回来就能查看进度。"
                            : "正在为你准备新的形象，眼前这张是上次做好的。");
                    // This is the only place that schedules a poll, so polling stops as soon as
                    // the job leaves "processing".
                    page.postDelayed(poll, 3500);
                    break;
                case "failed":
                    status.setText("这次形象没做好，没有扣图片额度。你可以再试一次。"
                            + (result == null ? "" : "\n上次做好的形象仍可选用。"));
                    break;
                default:
                    status.setText(json.optBoolean("original_confirmed")
                            ? "正在使用这张参考照。"
                            : json.optBoolean("original_available")
                            ? "选用原照后即可完成人物形象设置。"
                            : "请选择一张可以使用的参考照。");
                    // The note is added only when a usable original is shown but the server
                    // reports that generation is unavailable.
                    if (!json.optBoolean("available")
                            && !original.url.isEmpty()) {
                        status.append(" AI 形象生成暂不可用。");
                    }
            }
            actions();
            return;
        }
        // Access or not-found errors discard the snapshot and both images. Other failures keep the
        // last images on screen but leave synced false.
        if (failure != null && (
                failure.status == 401
                        || failure.status == 403
                        || failure.status == 404
        )) {
            snapshot = null;
            original.set("");
            generated.set("");
            showGenerated(false);
        }
        // A null failure means the reply had no body, so a generic reload prompt is shown.
        status.setText(failure == null
                ? "未能获取预览状态，请重新加载。"
                : failure.message);
        actions();
    }

    private void showGenerated(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        comparisonGap.setVisibility(visibility);
        generated.column.setVisibility(visibility);
    }

    private void actions() {
        // Nothing happens until show has created the buttons.
        if (use == null) return;
        boolean running = "processing".equals(jobStatus());
        // Only a next_cost of 0 or 1 allows creation. A missing value reads as -1 and hides the
        // create button.
        boolean canCreate = nextCost() == 0 || nextCost() == 1;
        // synced is checked first, so snapshot is never null when optBoolean is called.
        boolean canUseOriginal = synced
                && snapshot.optBoolean("original_available")
                && !snapshot.optBoolean("original_confirmed")
                && !original.url.isEmpty()
                && !running;
        useOriginal.setVisibility(
                canUseOriginal ? View.VISIBLE : View.GONE
        );
        // Stays disabled until the original image has actually loaded, so the user confirms a
        // photo they have seen.
        useOriginal.setEnabled(!busy && original.loaded);
        // Creation also requires a non-negative revision, because submit sends that revision.
        canCreate = synced && snapshot.optBoolean("available")
                && canCreate
                && !original.url.isEmpty()
                && !running
                && snapshot.optLong("revision", -1) >= 0;
        JSONObject result = displayedResult();
        boolean confirmable = !running
                && result != null
                && "ready".equals(result.optString("status"));
        use.setVisibility(confirmable ? View.VISIBLE : View.GONE);
        // Confirming an AI image needs both images loaded, so the comparison has been shown.
        use.setEnabled(!busy && synced && original.loaded && generated.loaded);
        create.setVisibility(canCreate ? View.VISIBLE : View.GONE);
        create.setEnabled(!busy && original.loaded);
        // A cost of 0 gets the free label. Any other visible cost, which can only be 1, gets the
        // charge label.
        create.setText(nextCost() == 0
                ? "生成 AI 形象（首次免费）"
                : "重新生成（扣 1 张图片额度）");
        cost.setVisibility(canCreate ? View.VISIBLE : View.GONE);
        cost.setText(nextCost() == 0
                ? "每个人物首次做好形象免费。"
                : "形象做好后扣 1 张图片额度，没做好不扣。");
        change.setEnabled(!busy && !running);
        // Reload is offered when idle and either the last reply failed or a picture failed to
        // load.
        retry.setVisibility(
                busy || (synced && !original.failed && !generated.failed)
                        ? View.GONE
                        : View.VISIBLE
        );
    }

    private void confirmOriginal() {
        // The guards are checked again because the click can arrive after a reply has changed the
        // button state.
        if (!current() || busy || !synced
                || useOriginal.getVisibility() != View.VISIBLE
                || !useOriginal.isEnabled()) return;
        // The asset id and revision are captured now. The dialog callback compares them with the
        // snapshot at tap time, so a poll that changed either one turns the tap into a no-op.
        JSONObject sent = CharacterMaterials.json(
                "asset_id", snapshot.optString("source_id"),
                "revision", snapshot.optLong("revision")
        );
        dialog = new AlertDialog.Builder(host)
                .setTitle("使用这张原照？")
                .setMessage(ORIGINAL_NOTICE)
                .setNegativeButton("取消", null)
                .setPositiveButton("确认使用", (dialog, button) -> {
                    if (!current() || !synced || busy
                            || snapshot.optLong("revision")
                            != sent.optLong("revision")
                            || !snapshot.optString("source_id").equals(
                            sent.optString("asset_id")
                    )
                    ) {
                        return;
                    }
                    begin();
                    status.setText("正在保存人物形象…");
                    api.request(
                            "POST",
                            path + "/use-original",
                            sent,
                            (json, failure) -> {
                                if (!current()) return;
                                // Success requires original_confirmed and a reference_photo_id
                                // equal to the asset sent. Any mismatch goes through received as a
                                // failure, which shows the message and clears synced.
                                if (failure != null || json == null
                                        || !json.optBoolean(
                                        "original_confirmed"
                                )
                                        || !sent.optString("asset_id").equals(
                                        json.optString("reference_photo_id")
                                )
                                ) {
                                    received(null, failure);
                                    return;
                                }
                                // Leaves the screen and passes a confirmation message back to the
                                // caller.
                                back.accept("已使用这张原照。");
                            }
                    );
                })
                .show();
    }

    private void consent() {
        if (!synced || busy || !create.isEnabled()) return;
        // A cost of 1 means the retry is charged. The same flag is checked again in submit.
        boolean paidRetry = nextCost() == 1;
        dialog = new AlertDialog.Builder(host)
                .setTitle(paidRetry ? "重新生成 AI 形象？" : "生成 AI 形象？")
                .setMessage("将把参考照片发送至云端图像服务，用于生成 AI 形象。请确认你有权使用这张照片。\n\n"
                        + (paidRetry
                        ? "形象做好后扣 1 张图片额度，没做好不扣。"
                        : "这个人物首次做好形象免费。"))
                .setNegativeButton("取消", null)
                .setPositiveButton(paidRetry
                        ? "确认扣额度并生成" : "同意并免费生成", (dialog, button) ->
                        submit(paidRetry))
                .show();
    }

    private void submit(boolean acceptCharge) {
        // acceptCharge must still match the current cost. If next_cost changed between the dialog
        // and the tap, nothing is sent.
        if (!current() || !synced || busy || !create.isEnabled()
                || acceptCharge != (nextCost() == 1)) return;
        String sourceId = snapshot.optString("source_id");
        String provider = snapshot.optString("provider");
        long revision = snapshot.optLong("revision", -1);
        // For example, source "…", revision 3, provider "p", cost 1 and job "j" give "…:3:p:1:j".
        // Any change to one of these parts yields a new request id.
        String key = sourceId + ":" + revision + ":" + provider + ":"
                + nextCost() + ":"
                + (job() == null ? "" : job().optString("id"));
        if (!key.equals(requestKey)) {
            requestKey = key;
            requestId = UUID.randomUUID().toString();
        }
        JSONObject body = new JSONObject();
        try {
            body.put("source_id", sourceId)
                    .put("revision", revision)
                    .put("provider", provider)
                    .put("consent", true)
                    .put("accept_charge", acceptCharge)
                    .put("request_id", requestId);
        } catch (JSONException impossible) {
            throw new IllegalArgumentException(impossible);
        }
        begin();
        status.setText("正在提交生成请求…");
        // The POST reply goes to received just like a GET, so it replaces the snapshot and drives
        // polling.
        api.request("POST", path, body, this::received);
    }

    private void confirm() {
        JSONObject result = displayedResult();
        if (!current() || busy || !use.isEnabled()
                || "processing".equals(jobStatus())
                || result == null
                || !"ready".equals(result.optString("status"))) {
            return;
        }
        String resultId = result.optString("id");
        JSONObject body = new JSONObject();
        try {
            // getLong throws when revision is missing. In that case the screen reloads instead of
            // sending a confirmation without a revision.
            body.put("revision", snapshot.getLong("revision"));
        } catch (JSONException missingRevision) {
            read(true);
            return;
        }
        begin();
        status.setText("正在保存所选形象…");
        api.request(
                "POST",
                path + "/" + resultId + "/confirm",
                body,
                (json, failure) -> {
                    if (!current()) return;
                    // Success requires a UUID active_id and a returned revision not below the
                    // snapshot's. Anything else is reported through received as a failure.
                    if (failure != null || json == null
                            || !ID.matcher(
                            json.optString("active_id")
                    ).matches()
                            || json.optLong("revision", -1)
                            < snapshot.optLong("revision")) {
                        received(null, failure);
                        return;
                    }
                    back.accept("已使用这张 AI 形象。");
                }
        );
    }

    /**
     * One image column. url is empty when there is nothing to show; loaded and failed record the
     * outcome for the current url only.
     */
    private final class Picture {
        final String label;
        final LinearLayout column;
        final ImageView image;
        final TextView caption;
        String url = "";
        boolean loaded;
        boolean failed;

        Picture(LinearLayout parent, String title) {
            label = title;
            column = ui.column();
            parent.addView(
                    column,
                    new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1)
            );
            column.addView(ui.text(title, 16, PilotUi.INK, true));
            ui.gap(column, 5);
            image = new ImageView(host);
            image.setBackground(
                    ui.surface(PilotUi.SAGE, 12)
            );
            image.setContentDescription(title);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            column.addView(
                    image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ui.dp(195))
            );
            caption = ui.text("暂无图片", 13, PilotUi.MUTED, false);
            column.addView(caption);
        }

        /**
         * Only a failed picture is cleared. A loaded or loading picture keeps its URL, so it is
         * not fetched again.
         */
        void retry() {
            if (failed) set("");
        }

        void set(String fileUrl) {
            // Repeated polls returning the same URL therefore do not download the image again.
            if (fileUrl.equals(url)) return;
            url = fileUrl;
            failed = false;
            loaded = false;
            image.setImageDrawable(null);
            image.setOnClickListener(null);
            caption.setText(url.isEmpty() ? "暂无图片" : "正在加载…");
            if (url.isEmpty()) return;
            api.bytes(fileUrl, (bytes, failure) -> {
                // Bytes for a URL that has since been replaced are dropped.
                if (!current() || !fileUrl.equals(url)) return;
                if (failure == null && bytes != null) {
                    // display treats a null bitmap as a load failure.
                    CharacterMaterials.decodePhoto(
                            host,
                            bytes,
                            bitmap -> display(fileUrl, bitmap)
                    );
                    return;
                }
                display(fileUrl, null);
            });
        }

        void display(String fileUrl, Bitmap bitmap) {
            // The checks are repeated because decoding reports back through a callback, during
            // which the URL or screen may have changed.
            if (!current() || !fileUrl.equals(url)) return;
            loaded = bitmap != null;
            failed = bitmap == null;
            image.setImageBitmap(bitmap);
            caption.setText(failed ? "图片未能载入" : "点按放大");
            if (loaded) {
                image.setOnClickListener(view -> {
                    ImageView large = new ImageView(host);
                    large.setImageBitmap(bitmap);
                    large.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    large.setAdjustViewBounds(true);
                    large.setContentDescription(label);
                    // The enlarged view is stored in dialog, so detaching the page dismisses it
                    // too.
                    dialog = new AlertDialog.Builder(host)
                            .setTitle(label)
                            .setView(large)
                            .setNegativeButton("关闭", null)
                            .show();
                });
            }
            // Recomputes the buttons, which depend on loaded and failed.
            actions();
        }
    }
}
