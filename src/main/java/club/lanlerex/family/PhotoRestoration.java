/*
 * Builds and drives a screen that submits one stored photo for restoration, with optional
 * colorizing. It follows the job on the server, shows the original and the result side by side,
 * and lets the user adopt the result. show() builds the views, starts loading the source image and
 * reads the job state. read() and generate() send requests whose replies all flow into received(),
 * which updates jobId, phase and the result image. actions() then recomputes which controls are
 * visible and enabled. The busy flag keeps one request in flight, stale latches after a 409, and
 * every async callback checks active() so replies that arrive after the screen or account changed
 * are dropped.
 */
package club.lanlerex.family;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class PhotoRestoration {
    /**
     * Lowercase hyphenated 8-4-4-4-12 form; job ids and confirmed asset ids from the server must
     * match it before they are used in request paths or treated as success.
     */
    private static final Pattern ID = Pattern.compile(
            "[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}");

    private final FamilyActivity host;
    private final FamilyApi api;
    private final PilotUi ui;
    private final String path;
    private final String sourceId;
    private final String sourcePath;
    private final int revision;
    private final Consumer<String> back;
    private final int account;
    /**
     * One shared Runnable instance, so page.removeCallbacks(poll) cancels exactly the delayed read
     * that received() posted.
     */
    private final Runnable poll = this::read;

    private LinearLayout page;
    /**
     * Screen version captured in show() after ui.page() installs the page; active() compares
     * against it to ignore replies meant for an earlier screen.
     */
    private int screen;
    private TextView status;
    private CheckBox colorize;
    private CheckBox consent;
    private Button generate;
    private Button use;
    private Button adjust;
    private Button refresh;
    private AlertDialog dialog;
    private Picture source;
    private Picture result;
    /**
     * The same request_id is sent on every generate() retry until received() adopts a job and
     * clears it; while it is non-empty the colorize box stays disabled so the option cannot change
     * between retries.
     */
    private String requestId = "";
    private String jobId = "";
    private String phase = "";
    private boolean available;
    private boolean busy;
    /**
     * Set on any HTTP 409 and never cleared here, so after a conflict read(), generate(), save()
     * and the refresh button all stay inert.
     */
    private boolean stale;
    /**
     * Poll rounds for the current job; generate() and the refresh button reset it to 0, and
     * received() stops posting polls after 75.
     */
    private int polls;

    /**
     * One labelled image slot: url names the image wanted, loaded is true only once that url's
     * bitmap is on screen.
     */
    private final class Picture {
        final String label;
        final ImageView image;
        final TextView caption;
        String url = "";
        boolean loaded;

        Picture(LinearLayout row, String label) {
            this.label = label;
            LinearLayout box = ui.column();
            row.addView(box, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            TextView title = ui.text(label, 15, PilotUi.INK, true);
            box.addView(title);
            image = new ImageView(host);
            image.setBackground(ui.surface(PilotUi.SAGE, 12));
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setContentDescription(label);
            box.addView(image, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(180)));
            caption = ui.text("暂无图片", 13, PilotUi.MUTED, false);
            box.addView(caption);
        }

        /**
         * Skips the fetch when this url is already displayed; otherwise clears the old image
         * first, and drops any reply whose url no longer matches, so a late response for an older
         * url cannot overwrite a newer one.
         */
        void load(String next) {
            if (loaded && next.equals(url)) {
                return;
            }
            url = next;
            loaded = false;
            image.setImageDrawable(null);
            image.setOnClickListener(null);
            caption.setText("正在载入…");
            api.bytes(url, (bytes, failure) -> {
                if (!active() || !next.equals(url)) {
                    return;
                }
                if (bytes == null || failure != null) {
                    show(next, null);
                    return;
                }
                CharacterMaterials.decodePhoto(host, bytes, bitmap -> show(next, bitmap));
            });
        }

        /**
         * A null bitmap means the fetch or decode failed and leaves loaded false; outdated bitmaps
         * are recycled since nothing will display them. actions() runs afterwards because the
         * generate and use buttons depend on loaded.
         */
        void show(String next, Bitmap bitmap) {
            if (!active() || !next.equals(url)) {
                if (bitmap != null) {
                    bitmap.recycle();
                }
                return;
            }
            loaded = bitmap != null;
            image.setImageBitmap(bitmap);
            caption.setText(loaded ? "点按放大" : "图片未能载入");
            if (loaded) {
                // The tap preview reuses the displayed bitmap, and the dialog is kept in a field
                // so the detach listener can dismiss it.
                image.setOnClickListener(view -> {
                    ImageView preview = new ImageView(host);
                    preview.setImageBitmap(bitmap);
                    preview.setAdjustViewBounds(true);
                    preview.setContentDescription(label);
                    dialog = new AlertDialog.Builder(host)
                            .setTitle(label)
                            .setView(preview)
                            .setNegativeButton("关闭", null)
                            .show();
                });
            }
            actions();
        }
    }

    /**
     * Derives both endpoints from material, e.g. material "m" and sourceId "a" give path
     * "m/photo-restoration" and sourcePath "m/assets/a/content"; the account version is fixed here
     * for active().
     */
    PhotoRestoration(FamilyActivity host, FamilyApi api, String material,
                     String sourceId, int revision, Consumer<String> back) {
        this.host = host;
        this.api = api;
        this.ui = host.ui;
        this.path = material + "/photo-restoration";
        this.sourceId = sourceId;
        this.sourcePath = material + "/assets/" + sourceId + "/content";
        this.revision = revision;
        this.back = back;
        this.account = host.accountVersion();
    }

    void show() {
        page = ui.page(host, "修复老照片", () -> back.accept(""), null);
        screen = host.screenVersion();
        ui.gap(page, 14);
        page.addView(ui.text("修复后的照片会与原图分开保存。上色由 AI 推测，颜色可能与当时不同。",
                15, PilotUi.MUTED, false));
        ui.gap(page, 16);

        LinearLayout compare = ui.row();
        source = new Picture(compare, "原图");
        ui.gap(compare, 10);
        result = new Picture(compare, "修复结果");
        page.addView(compare);
        ui.gap(page, 10);

        status = ui.text("正在读取修复状态…", 15, PilotUi.INK, false);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        page.addView(status);
        colorize = new CheckBox(host);
        colorize.setText("为黑白照片上色（选填）");
        page.addView(colorize);
        consent = new CheckBox(host);
        consent.setText("我有权使用这张照片，并同意将照片交由图像服务进行所选处理。");
        page.addView(consent);

        // Buttons are added below the checkboxes in this order; actions() decides which of them
        // appear.
        generate = button("开始修复", true, this::generate);
        use = button("使用修复后的照片", true, this::confirm);
        // Clearing phase moves the screen out of ready/confirmed, so actions() shows the generate
        // controls again when the feature is available and not stale; jobId is kept.
        adjust = button("调整修复选项", false, () -> {
            phase = "";
            status.setText("可调整是否上色，再开始一次修复。");
            actions();
        });
        // Restarts the poll budget and reloads the source, retrying the result only when it is a
        // job image that failed to load, then reads the job again.
        refresh = button("重新加载", false, () -> {
            polls = 0;
            source.load(sourcePath);
            if (result.url.endsWith("/image") && !result.loaded) {
                result.load(result.url);
            }
            read();
        });
        page.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View ignored) {
            }

            @Override
            public void onViewDetachedFromWindow(View ignored) {
                page.removeCallbacks(poll);
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        source.load(sourcePath);
        read();
    }

    private Button button(String label, boolean primary, Runnable action) {
        ui.gap(page, 6);
        Button button = ui.button(label, primary);
        button.setOnClickListener(view -> action.run());
        page.addView(button);
        return button;
    }

    private boolean active() {
        return host.alive() && host.screenVersion() == screen
                && host.accountVersion() == account;
    }

    private boolean processing() {
        return "processing".equals(phase) || "queued".equals(phase);
    }

    /**
     * Use is allowed only when both pictures are on screen and the result is the current job's
     * image, e.g. jobId J requires result.url == path + "/J/image".
     */
    private boolean comparedCurrentJob() {
        return source.loaded && result.loaded
                && result.url.equals(path + "/" + jobId + "/image");
    }

    /**
     * Generate, colorize and consent share one visibility: shown only while available, not stale,
     * no job queued or processing, and not ready or confirmed. For phase "ready" they hide, and
     * use and adjust appear.
     */
    private void actions() {
        boolean canGenerate = available && !stale && !processing()
                && !"ready".equals(phase) && !"confirmed".equals(phase);
        generate.setVisibility(canGenerate ? View.VISIBLE : View.GONE);
        generate.setEnabled(!busy && source.loaded);
        colorize.setVisibility(canGenerate ? View.VISIBLE : View.GONE);
        colorize.setEnabled(!busy && requestId.isEmpty());
        consent.setVisibility(canGenerate ? View.VISIBLE : View.GONE);
        consent.setEnabled(!busy);
        use.setVisibility("ready".equals(phase) ? View.VISIBLE : View.GONE);
        use.setEnabled(!busy && !stale && comparedCurrentJob());
        adjust.setVisibility("ready".equals(phase) || "confirmed".equals(phase)
                ? View.VISIBLE : View.GONE);
        adjust.setEnabled(!busy && !stale && available);
        refresh.setEnabled(!busy && !stale);
    }

    /**
     * Cancelling the pending poll before each request keeps a timer read from overlapping the
     * request now starting.
     */
    private void begin() {
        page.removeCallbacks(poll);
        busy = true;
        actions();
    }

    /**
     * With no known job it GETs the collection path, otherwise path + "/" + jobId.
     */
    private void read() {
        if (!active() || busy || stale) {
            return;
        }
        begin();
        api.request("GET", jobId.isEmpty() ? path : path + "/" + jobId, null, this::received);
    }

    /**
     * Handles replies to both the status GET and the submit POST.
     */
    private void received(JSONObject data, FamilyApi.Failure failure) {
        if (!active()) {
            return;
        }
        busy = false;
        if (failure != null || data == null) {
            if (failure != null && failure.status == 409) {
                stale = true;
            }
            // A 404 reads as the feature being closed only while available is still false, as it
            // is before any successful reply; other failures show the service message.
            status.setText(failure == null || failure.status != 404 || available
                    ? message(failure, "未能读取修复状态，请重试。")
                    : "旧照片修复暂未开放。");
            actions();
            return;
        }

        available = data.optBoolean("available", true);
        JSONObject job = data.optJSONObject("job");
        // A job for a different source is ignored and the screen stays ready to start a new one.
        if (job == null || !sourceId.equals(job.optString("source_id"))) {
            status.setText(available ? "可调整修复选项后开始。" : "旧照片修复暂未开放。");
            actions();
            return;
        }
        String id = job.optString("id");
        if (!ID.matcher(id).matches()) {
            status.setText("未能确认这次修复，请重新加载。");
            actions();
            return;
        }
        // Adopting the job clears requestId so the next submission gets a fresh id, and the
        // colorize box mirrors the job's setting.
        requestId = "";
        jobId = id;
        phase = job.optString("status");
        colorize.setChecked(job.optBoolean("colorize"));
        String expected = path + "/" + jobId + "/image";
        String resultUrl = job.optString("image_url");
        // Only an image_url equal to the expected job path is loaded, and only when it differs
        // from the url already shown.
        if (expected.equals(resultUrl) && !resultUrl.equals(result.url)) {
            result.load(resultUrl);
        }
        switch (phase) {
            case "ready" ->
                    status.setText("请对照原照。满意后可直接使用修复后的照片作为人物形象。");
            case "confirmed" ->
                    status.setText("修复后的照片已设为人物形象。");
            case "queued", "processing" -> {
                status.setText("正在修复照片，可返回人物资料，稍后再打开查看。");
                // Up to 75 polls, 3200 ms apart, about 240 seconds in total; after that the user
                // must press reload.
                if (++polls <= 75) {
                    page.postDelayed(poll, 3200);
                }
            }
            case "failed" ->
                    status.setText(FamilyApi.serviceNotice(job.optString("error"),
                            "这次未能修复照片，可以重试。"));
            default ->
                    status.setText("未能确认修复进度，请重新加载。");
        }
        actions();
    }

    /**
     * Consent must be ticked before submitting; jobId is cleared so a failed POST leaves read()
     * querying the collection path.
     */
    private void generate() {
        if (!active() || busy || !available || stale) {
            return;
        }
        if (!consent.isChecked()) {
            status.setText("请先确认有权使用照片并同意图像处理。");
            return;
        }
        if (requestId.isEmpty()) {
            requestId = UUID.randomUUID().toString();
        }
        jobId = "";
        polls = 0;
        begin();
        status.setText("正在提交原图用于修复…");
        api.request("POST", path, CharacterMaterials.json(
                "asset_id", sourceId,
                "revision", revision,
                "colorize", colorize.isChecked(),
                "consent", true,
                "request_id", requestId), this::received);
    }

    /**
     * Guarded by the same conditions that enable the use button, as the button state may lag.
     */
    private void confirm() {
        if (!active() || busy || !"ready".equals(phase) || !comparedCurrentJob()) {
            return;
        }
        dialog = new AlertDialog.Builder(host)
                .setTitle("使用修复后的照片？")
                .setMessage("修复图会另存为人物形象。原图仍可在人物资料中选用。")
                .setNegativeButton("继续查看", null)
                .setPositiveButton("确认使用", (ignored, which) -> save())
                .show();
    }

    /**
     * Success requires a reply whose asset_id matches ID; the screen is then left through back
     * with a message, otherwise busy is released and a 409 latches stale.
     */
    private void save() {
        if (!active() || busy || stale) {
            return;
        }
        begin();
        api.request("POST", path + "/" + jobId + "/confirm",
                CharacterMaterials.json("revision", revision), (data, failure) -> {
            if (!active()) {
                return;
            }
            if (failure == null && data != null
                    && ID.matcher(data.optString("asset_id")).matches()) {
                back.accept("修复后的照片已设为人物形象。");
                return;
            }
            busy = false;
            if (failure != null && failure.status == 409) {
                stale = true;
            }
            status.setText(message(failure, "未能确认保存结果，请回到人物资料核对当前形象。"));
            actions();
        });
    }

    /**
     * Without a failure object the fallback is shown; otherwise FamilyApi.serviceNotice picks
     * between the server message and the fallback.
     */
    private static String message(FamilyApi.Failure failure, String fallback) {
        return failure == null
                ? fallback
                : FamilyApi.serviceNotice(failure.message, fallback);
    }
}
