/*
 * Builds and drives the promoter workbench screen. It loads a report JSON, then renders cards for
 * the optional delivery entry, the overview and rules, the invite link and QR image, metrics,
 * account settings, and a tabbed list of codes, customers, team and payouts. Each opening creates
 * a Page holding the views and view state. `current` marks the only Page allowed to act. Every
 * async callback and click first checks visible(page) against `current`, the host's account
 * version, the login scope and the screen version, so stale responses and taps on old screens are
 * dropped. refresh() reloads the report and then delivery access. render() rebuilds the content
 * from page.report, and tabs and records re-render on their own when a filter, tab or page size
 * changes.
 */
package club.lanlerex.family;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.InputFilter;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds at most one live Page in `current`. open() replaces it, and back() and resetAccount()
 * clear it, which stops every callback still pending for the old page.
 */
final class PromotionScreen {
    /**
     * Package-visible path of the workbench report. refresh() requests it with the page's login
     * scope.
     */
    static final String WORKBENCH_PATH = "/api/promotion/report?workbench=1";
    static final String ACCESS_PATH = "/api/promotion/report?access=1";
    private static final String REPORT_PATH = "/api/promotion/report";
    /**
     * Page size for every list. Each "show more" tap adds this many rows, and switching a tab or a
     * code filter resets the count back to this value.
     */
    private static final int RECORDS_PER_PAGE = 15;
    /**
     * Must match the whole URL (renderInvite uses matches()): the fixed https host and path, then
     * a 16 to 64 character token of letters, digits, '_' or '-', then an optional trailing slash.
     * Any other value hides the link, the copy button and the QR image.
     */
    private static final Pattern INVITE =
            Pattern.compile("https://invite\\.example/p/[A-Za-z0-9_-]{16,64}/?");
    /**
     * decodeQr rejects any QR value that lacks this data-URI prefix, and base64-decodes only the
     * text after it.
     */
    private static final String QR_PREFIX = "data:image/png;base64,";
    /**
     * Help text shown under the QR image. It tells users who scan inside an in-app browser how to
     * open the page in a regular browser.
     */
    private static final String QR_REMINDER =
            "若在微信中扫码，请点击右上角「···」，选择「在浏览器中打开」即可顺畅体验或安装。"
                    + "苹果手机可用 Safari，安卓手机可下载 App，或用 Chrome / Edge 体验。";
    private final FamilyActivity host;
    private final FamilyApi api;
    private final PilotUi ui;
    private final PromotionAccountScreen account;
    /**
     * The only page whose callbacks and buttons may change the screen. Compared by identity, so a
     * page from an earlier open() stays inert even when the account is the same.
     */
    private Page current;

    // An explicit "eligible" flag wins; otherwise the enabled promoter must belong to the signed-in user.
    static boolean hasWorkbenchAccess(JSONObject report, JSONObject user) {
        // A missing report or user, or a user with an empty id, is denied before the eligible flag
        // is looked at.
        if (report == null || user == null || user.optString("id", "").isEmpty())
            return false;
        // The presence of the key decides this branch, even when its value is false or not a
        // boolean. Only a real Boolean true passes, so "eligible": "true" as a string yields
        // false.
        if (report.has("eligible"))
            return Boolean.TRUE.equals(report.opt("eligible"));
        JSONObject promoter = report.optJSONObject("promoter");
        // Matches the promoter's user_id against the user's central_user_id, not against id. The
        // isNull checks keep a JSON null from being read as text, and both ids must be present and
        // non-empty.
        return promoter != null && Boolean.TRUE.equals(promoter.opt("enabled"))
                && !promoter.isNull("user_id") && !promoter.optString("user_id", "").isEmpty()
                && !user.isNull("central_user_id") && promoter.optString("user_id", "")
                .equals(user.optString("central_user_id"));
    }

    /**
     * The account sub-screen is built once here and shared by every Page this instance opens.
     */
    PromotionScreen(FamilyActivity host, FamilyApi api, PilotUi ui) {
        this.host = host;
        this.api = api;
        this.ui = ui;
        account = new PromotionAccountScreen(host, ui, api);
    }

    /**
     * Shows the workbench for the signed-in scope. A report is reused only when it passes
     * validReport, and otherwise it is fetched.
     */
    void open(JSONObject report) {
        String login = host.chatLoginScope();
        // Without a live host or a login scope, nothing is built and `current` keeps its old
        // value.
        if (!host.alive() || login.isEmpty())
            return;
        Page page = new Page(
                login, host.accountVersion(), validReport(report) ? report : null);
        // Set before any button exists, so the click handlers created below already pass the
        // current == page check.
        current = page;
        // Created before ui.page because it is passed in as the header action of the page being
        // built.
        page.refresh = action("刷新", false, () -> refresh(page));
        page.refresh.setTextSize(14);
        LinearLayout body = ui.page(
                host, "代理工作台", () -> back(page), page.refresh);
        // Read after the screen is built. visible() and back() compare later screen versions with
        // this one.
        page.screenVersion = host.screenVersion();
        page.status = ui.text("", 14, PilotUi.MUTED, false);
        // A polite live region lets screen readers announce refresh progress and errors without
        // interrupting.
        page.status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        page.status.setVisibility(View.GONE);
        body.addView(page.status);
        page.content = ui.column();
        body.addView(page.content);
        // With a null report, render() only clears the content, so the screen shows just the
        // header until refresh() fills it.
        render(page);
        // A missing report means a full refresh. A reused report only needs the delivery flag,
        // which is never carried over in the report.
        if (page.report == null)
            refresh(page);
        else loadDeliveryAccess(page);
    }

    /**
     * Dropping `current` makes every pending callback and click of the old page fail sameAccount()
     * and visible().
     */
    void resetAccount() {
        current = null;
    }

    /**
     * True only while the page is still `current`, the host is alive, and both the account version
     * and the login scope equal the values captured in open().
     */
    private boolean sameAccount(Page page) {
        return page != null && current == page && host.alive()
                && host.accountVersion() == page.accountVersion
                && page.login.equals(host.chatLoginScope());
    }

    /**
     * Adds the screen check, so after navigating to another screen, callbacks are ignored even
     * when the account is unchanged.
     */
    private boolean visible(Page page) {
        return sameAccount(page) && page.screenVersion == host.screenVersion();
    }

    /**
     * Only checks page identity, liveness and screen version. The account itself is not compared
     * here.
     */
    private void back(Page page) {
        if (current != page || !host.alive() || page.screenVersion != host.screenVersion())
            return;
        current = null;
        host.showPromotionSettings();
    }

    private void refresh(Page page) {
        // The loading flag keeps a second tap from starting an overlapping request while the first
        // is in flight.
        if (!visible(page) || page.loading)
            return;
        page.loading = true;
        page.refresh.setEnabled(false);
        showStatus(page, "正在刷新推广数据…");
        // The report request is tied to the page's login scope, not to whatever scope is active
        // when the response arrives.
        api.request("GET", WORKBENCH_PATH, null, page.login, (report, failure) -> {
            if (!visible(page))
                return;
            page.loading = false;
            page.refresh.setEnabled(true);
            // A response counts only with a promoter object. On success the content is rebuilt,
            // the status hidden, and delivery access reloaded because eligibility can change with
            // the report.
            if (failure == null && validReport(report)) {
                page.report = report;
                render(page);
                showStatus(page, "");
                loadDeliveryAccess(page);
            } else if (failure != null
                    && (failure.status == 401 || failure.status == 403)) {
                page.report = null;
                render(page);
                showStatus(page, failure.status == 401
                        ? "登录已过期，请重新登录。" : "当前账号尚未开通云端推广权限。");
            } else showStatus(page, "暂时无法读取推广数据，请点「刷新」重试。");
        });
    }

    private void loadDeliveryAccess(Page page) {
        // Any failure, a null body, or a missing or false eligible field counts as not eligible.
        api.request("GET", "/api/handoff/access", null, page.login, (response, failure) -> {
            if (!visible(page))
                return;
            boolean eligible = failure == null && response != null
                    && response.optBoolean("eligible");
            // Re-renders only when the flag changes, so repeated identical answers leave the
            // existing views alone.
            if (page.deliveryEligible != eligible) {
                page.deliveryEligible = eligible;
                render(page);
            }
        });
    }

    private void showStatus(Page page, String text) {
        page.status.setText(text);
        // An empty text hides the status line instead of leaving a blank gap.
        page.status.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private static boolean validReport(JSONObject report) {
        // The promoter object is the one field render() and renderInvite() read without a null
        // check, so a report without it is treated as absent.
        return report != null && report.optJSONObject("promoter") != null;
    }

    /**
     * Rebuilds every card from page.report and page.deliveryEligible. The tabs and records
     * containers are recreated and replace the old references in page, while section, code filter,
     * visibleRecords and showLegacy carry over.
     */
    private void render(Page page) {
        page.content.removeAllViews();
        if (page.report == null)
            return;
        JSONObject promoter = page.report.optJSONObject("promoter");
        JSONObject summaryOrNull = page.report.optJSONObject("summary");
        // count() and money() call methods on their source, so a missing summary becomes an empty
        // object and every metric reads as 0.
        JSONObject summary = summaryOrNull == null ? new JSONObject() : summaryOrNull;
        if (page.deliveryEligible) {
            LinearLayout card = card(page.content, PilotUi.WHITE);
            card.addView(title("代客制作与交付", 20));
            ui.gap(card, 6);
            card.addView(ui.text("替家属准备人物、照片和声音，配置套餐后生成交接码。",
                    14, PilotUi.MUTED, false));
            ui.gap(card, 8);
            card.addView(action("打开交付工作台", true, () -> {
                // Opens the delivery workbench as a separate activity, passing the page's login
                // scope.
                if (visible(page))
                    host.startActivity(PromotionWebActivity.intent(host, page.login));
            }));
        }
        LinearLayout overview = card(page.content, PilotUi.SAGE);
        overview.addView(title(value(promoter, "name", "推广员"), 22));
        JSONObject rules = page.report.optJSONObject("rules");
        if (rules != null) {
            ui.gap(overview, 6);
            // Level-1 rules show the primary label and add the per-order team share, and any other
            // level shows only the direct share. For example, level 2 gets "合作代理 · 视频包每单 "
            // followed by direct_cents.
            String rule = (isPrimary(page) ? "一级总代" : "合作代理")
                    + " · 视频包每单 " + money(rules, "direct_cents");
            if (isPrimary(page))
                rule += " · 下级团队 " + money(rules, "team_parent_cents") + "/单";
            overview.addView(ui.text(rule, 14, PilotUi.MUTED, false));
        }
        // promoter is non-null here because page.report passed validReport().
        renderInvite(page, promoter.optBoolean("enabled"),
                page.report.optJSONObject("invite"));
        LinearLayout metrics = card(page.content, PilotUi.WHITE);
        addMetrics(metrics, "已绑定客户", count(summary, "referral_count"),
                "已激活主套餐", count(summary, "activated_plans_count"));
        if (isPrimary(page))
            metrics.addView(ui.text("旗下二级门店 " + count(summary, "downline_count") + " 家",
                    13, PilotUi.MUTED, false));
        addMetrics(metrics, "视频包待结分润", money(summary, "pending_cents"),
                "累计已结分润", money(summary, "settled_cents"));
        // The in-transfer amount is shown only when it is non-zero, which includes negative
        // values.
        if (summary.optLong("processing_cents") != 0)
            metrics.addView(ui.text("转账处理中 " + money(summary, "processing_cents"),
                    13, PilotUi.MUTED, false));
        LinearLayout settings = card(page.content, PilotUi.WHITE);
        settings.addView(title("推广员设置", 18));
        ui.gap(settings, 8);
        pair(settings, action("收款资料", false, () -> {
                    if (!visible(page))
                        return;
                    account.openPaymentProfile(page.report.optJSONObject("payment_profile"),
                            () -> returnFromAccount(page));
                    // Recorded after the sub-screen has opened, so returnFromAccount() can check
                    // it is coming back from that same screen.
                    page.accountScreenVersion = host.screenVersion();
                }),
                action("修改密码", false, () -> {
                    if (!visible(page))
                        return;
                    account.openPassword(() -> returnFromAccount(page));
                    page.accountScreenVersion = host.screenVersion();
                }));
        LinearLayout panel = card(page.content, PilotUi.WHITE);
        panel.addView(title("推广明细", 18));
        ui.gap(panel, 10);
        page.tabs = ui.row();
        panel.addView(page.tabs, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        page.records = ui.column();
        panel.addView(page.records);
        renderTabs(page);
        renderRecords(page);
    }

    /**
     * Runs when a payment-profile or password sub-screen closes. It ignores stale returns, sends
     * the user to settings if the account changed meanwhile, and otherwise reopens the workbench
     * with the cached report and fetches a fresh one.
     */
    private void returnFromAccount(Page page) {
        if (current != page || !host.alive() || page.accountScreenVersion != host.screenVersion())
            return;
        if (!sameAccount(page)) {
            current = null;
            host.showPromotionSettings();
            return;
        }
        // open() creates a new Page and sets `current` to it, which resets the tab, filter and
        // page size to defaults. refresh(current) therefore targets the new page, not `page`.
        open(page.report);
        refresh(current);
    }

    private void renderInvite(Page page, boolean enabled, JSONObject invite) {
        LinearLayout card = card(page.content, PilotUi.WHITE);
        card.addView(title("我的推广链接", 18));
        ui.gap(card, 6);
        String url = value(invite, "url", "");
        // A disabled promoter shows the stopped-link notice even when the URL is fine. An enabled
        // promoter with a bad or missing URL gets the try-again notice.
        if (!enabled || !INVITE.matcher(url).matches()) {
            card.addView(ui.text(
                    enabled ? "推广链接暂不可用，请刷新后重试。" : "推广链接已停用，历史收益仍可查询。",
                    14, PilotUi.MUTED, false));
            return;
        }
        TextView link = ui.text(url, 13, PilotUi.GREEN, false);
        link.setTextIsSelectable(true);
        card.addView(link);
        ui.gap(card, 8);
        card.addView(action("复制推广链接", false, () -> copy(page, url)));
        QrImage qr = decodeQr(value(invite, "qr_png", ""));
        // An unusable QR still leaves the link and its copy button in place, and only the image
        // and its actions are replaced by a notice.
        if (qr == null) {
            ui.gap(card, 10);
            card.addView(ui.text("二维码暂不可用，请刷新后重试。", 14, PilotUi.MUTED, false));
            return;
        }
        ui.gap(card, 12);
        ImageView image = new ImageView(host);
        image.setImageBitmap(qr.bitmap());
        image.setContentDescription("云端推广二维码");
        image.setAdjustViewBounds(true);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        // Caps the displayed height at 270dp. FIT_CENTER with adjusted bounds keeps the square
        // image undistorted.
        image.setMaxHeight(ui.dp(270));
        card.addView(image, params);
        ui.gap(card, 8);
        card.addView(ui.text(QR_REMINDER, 13, PilotUi.MUTED, false));
        ui.gap(card, 10);
        // Save and share receive the original PNG bytes from the report, not the decoded bitmap.
        pair(card, action("保存二维码", false,
                () -> { if (visible(page)) host.savePromotionQr(qr.png()); }),
                action("分享二维码", true, () -> share(page, qr.png())));
    }

    private void copy(Page page, String url) {
        if (!visible(page))
            return;
        // When no clipboard service exists or setting the clip throws, the user is told to
        // long-press the link, which is selectable for that reason.
        ClipboardManager clipboard = host.getSystemService(ClipboardManager.class);
        try {
            if (clipboard == null) {
                host.message("请长按推广链接复制。");
                return;
            }
            clipboard.setPrimaryClip(
                    ClipData.newPlainText("云端推广链接", url));
            host.message("推广链接已复制。");
        } catch (RuntimeException ignored) {
            host.message("请长按推广链接复制。");
        }
    }

    private void share(Page page, byte[] png) {
        if (!visible(page))
            return;
        try {
            // Exposes the PNG through a content URI. The read-grant flag together with the
            // ClipData lets the chosen app open it. IOException covers failure to produce that
            // URI.
            Uri uri = PromotionQrProvider.shareUri(host, png);
            Intent intent = new Intent(Intent.ACTION_SEND)
                    .setType("image/png")
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setClipData(ClipData.newRawUri("云端推广二维码", uri));
            host.startActivity(Intent.createChooser(intent, "分享推广二维码"));
        } catch (IOException | RuntimeException ignored) {
            host.message("无法分享二维码，请尝试保存后分享。");
        }
    }

    private boolean isPrimary(Page page) {
        JSONObject rules = page.report.optJSONObject("rules");
        // Only level 1 counts as primary. Missing rules or any other level means no team tab, no
        // team share and no invite buttons.
        return rules != null && rules.optInt("level") == 1;
    }

    private void renderTabs(Page page) {
        page.tabs.removeAllViews();
        // After a refresh that removes primary status, a selected team tab falls back to codes, so
        // it is never shown without its button.
        if (page.section == Section.TEAM && !isPrimary(page))
            page.section = Section.CODES;
        for (Section section : Section.values()) {
            if (section == Section.TEAM && !isPrimary(page))
                continue;
            boolean selected = page.section == section;
            // Tapping the already-selected tab does nothing. Switching resets the page size and
            // redraws both the tabs, for the new highlight, and the records.
            Button tab = action(section.label, selected, () -> {
                if (!visible(page) || page.section == section)
                    return;
                page.section = section;
                page.visibleRecords = RECORDS_PER_PAGE;
                renderTabs(page);
                renderRecords(page);
            });
            tab.setSelected(selected);
            if (page.tabs.getChildCount() > 0)
                ui.gap(page.tabs, 4);
            // Zero width with weight 1 gives every visible tab an equal share of the row, with a
            // small gap between them.
            page.tabs.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
    }

    /**
     * Rebuilds only the list area below the tabs. Codes get inventory lines, filters and filtered
     * rows. Payouts split active and older rows and append settlement batches. Team rows get an
     * invitation hint, and customers and team both go through renderRows().
     */
    private void renderRecords(Page page) {
        page.records.removeAllViews();
        ui.gap(page.records, 10);
        if (page.section == Section.CODES) {
            JSONObject codes = page.report.optJSONObject("codes");
            if (codes == null) {
                // Without a codes object, neither inventory nor filters are shown, only the
                // section's empty text.
                renderRows(page, null, Section.CODES, page.section.emptyText);
                return;
            }
            JSONArray inventory = codes.optJSONArray("inventory");
            for (int index = 0; inventory != null && index < inventory.length(); index += 1) {
                JSONObject item = inventory.optJSONObject(index);
                if (item != null)
                    page.records.addView(ui.text(value(item, "tier_name", "套餐") + " · 剩 "
                            + count(item, "unused") + " / 共 " + count(item, "total"),
                            14, PilotUi.INK, false));
            }
            LinearLayout filters = ui.row();
            // An empty filter means all codes. Other filters compare the status exactly, so a code
            // with any third status appears only under all.
            for (String filter : new String[]{"", "unused", "redeemed"}) {
                filters.addView(action(filter.isEmpty() ? "全部"
                                : "unused".equals(filter) ? "未激活" : "已激活",
                        filter.equals(page.codeFilter), () -> {
                            if (!visible(page))
                                return;
                            // A new filter resets the page size, so a long list starts again at
                            // the first 15 rows.
                            page.codeFilter = filter;
                            page.visibleRecords = RECORDS_PER_PAGE;
                            renderRecords(page);
                        }), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }
            ui.gap(page.records, 6);
            page.records.addView(filters);
            ui.gap(page.records, 6);
            JSONArray items = codes.optJSONArray("items");
            JSONArray filtered = new JSONArray();
            for (int index = 0; items != null && index < items.length(); index += 1) {
                JSONObject item = items.optJSONObject(index);
                if (item != null && (page.codeFilter.isEmpty()
                        || page.codeFilter.equals(item.optString("status"))))
                    filtered.put(item);
            }
            // The longer hint appears only for non-primary promoters with no codes at all.
            // Otherwise, for example for a primary promoter with an empty list or a filter that
            // excludes everything, the short filter message is shown.
            String empty = !isPrimary(page) && (items == null || items.length() == 0)
                    ? "暂无直发激活码。上级提供的激活码核销后，可在「我的客户」查看套餐状态。"
                    : "这个筛选条件下没有激活码。";
            renderRows(page, filtered, Section.CODES, empty);
            return;
        }
        if (page.section == Section.TEAM)
            page.records.addView(ui.text("让合作门店扫你的推广码注册后，在「客户」邀请开通二级。",
                    14, PilotUi.MUTED, false));
        // Reads the array named by the section's key: customers, downline or orders.
        JSONArray rows = page.report.optJSONArray(page.section.key);
        if (page.section == Section.PAYOUT) {
            JSONArray activeRows = new JSONArray();
            JSONArray legacyRows = new JSONArray();
            for (int index = 0; rows != null && index < rows.length(); index += 1) {
                JSONObject row = rows.optJSONObject(index);
                if (row == null)
                    continue;
                ("cloud_video_addon_5m".equals(row.optString("plan_code"))
                        ? activeRows : legacyRows).put(row);
            }
            renderRows(page, activeRows, Section.PAYOUT, "暂无视频包分润。");
            if (legacyRows.length() != 0) {
                // showLegacy lives on the page, so the expanded state survives tab switches and
                // "show more" taps until the page is replaced.
                page.records.addView(action(page.showLegacy
                                ? "收起历史分润" : "查看历史分润", false, () -> {
                    if (!visible(page))
                        return;
                    page.showLegacy = !page.showLegacy;
                    renderRecords(page);
                }));
                if (page.showLegacy)
                    renderRows(page, legacyRows, Section.PAYOUT, "暂无历史分润。");
            }
            ui.gap(page.records, 12);
            page.records.addView(title("结算记录", 17));
            JSONArray batches = page.report.optJSONArray("batches");
            if (batches == null || batches.length() == 0) {
                page.records.addView(ui.text("还没有结算记录。", 14, PilotUi.MUTED, false));
                return;
            }
            // Batches share the same visibleRecords counter as the payout rows. Every "show more"
            // button in this tab raises all three lists together.
            for (int index = 0;
                    index < Math.min(batches.length(), page.visibleRecords);
                    index += 1) {
                JSONObject item = batches.optJSONObject(index);
                if (item != null)
                    recordCard(page, value(item, "batch_no", "结算批次"),
                            money(item, "amount_cents") + " · "
                                    + recordStatus(item.optString("status"), true),
                            "日期 " + day(item, item.isNull("settled_at")
                                    ? "prepared_at" : "settled_at"));
            }
            if (batches.length() > page.visibleRecords)
                addMore(page);
            return;
        }
        renderRows(page, rows, page.section, page.section.emptyText);
    }

    /**
     * Shows at most visibleRecords rows. Null entries are skipped but still use up a slot. With 20
     * rows and a limit of 15, 15 cards and a "show more" button appear. One tap raises the limit
     * to 30 and all 20 show with no button.
     */
    private void renderRows(Page page, JSONArray rows, Section section, String emptyText) {
        if (rows == null || rows.length() == 0) {
            page.records.addView(ui.text(emptyText, 14, PilotUi.MUTED, false));
            return;
        }
        for (int index = 0;
                index < Math.min(rows.length(), page.visibleRecords);
                index += 1) {
            JSONObject row = rows.optJSONObject(index);
            if (row != null)
                addRecord(page, section, row);
        }
        if (rows.length() > page.visibleRecords)
            addMore(page);
    }

    private void addMore(Page page) {
        // Raises the shared limit and redraws the whole list area of the current tab.
        page.records.addView(action("显示更多", false, () -> {
            if (!visible(page))
                return;
            page.visibleRecords += RECORDS_PER_PAGE;
            renderRecords(page);
        }));
    }

    /**
     * Builds one card for a row of the given section. The switch returns per case, and the default
     * case handles payout rows.
     */
    private void addRecord(Page page, Section section, JSONObject item) {
        switch (section) {
            case CODES:
                String code = value(item, "code", "—");
                boolean unused = "unused".equals(item.optString("status"));
                // Any status other than unused or redeemed is shown as voided, with no date.
                String status = unused ? "可用"
                        : "redeemed".equals(item.optString("status"))
                        ? "已激活 · " + day(item, "redeemed_at") : "已作废";
                LinearLayout card = recordCard(page, code, value(item, "tier_name", "套餐")
                        + " · " + status, "备注 " + value(item, "agent_note", "—"));
                // The dialog gets the row object itself, so the current note is prefilled and its
                // code is sent with the update.
                Button note = action("编辑备注", false, () -> editCodeNote(page, item));
                // Only unused codes get a copy button next to the note button. Used codes get the
                // note button alone, at full width.
                if (unused)
                    pair(card, action("复制激活码", false, () -> copyCode(page, code)), note);
                else
                    card.addView(note);
                return;
            case CUSTOMERS:
                JSONArray acquired = item.optJSONArray("activated_tiers");
                StringBuilder plans = new StringBuilder();
                // Activated tier names are joined with a Chinese comma. An empty or missing array
                // shows the not-activated text.
                for (int index = 0; acquired != null && index < acquired.length(); index += 1) {
                    if (plans.length() > 0)
                        plans.append("、");
                    plans.append(acquired.optString(index));
                }
                // The name falls back to the buyer code, then to a generic label, when missing or
                // blank.
                LinearLayout row = recordCard(page, value(item, "name",
                                value(item, "buyer_code", "客户")),
                        plans.length() == 0 ? "未激活主套餐" : plans.toString(),
                        "绑定 " + day(item, "bound_at") + " · 视频包 "
                                + count(item, "video_addon_count") + " 笔 · 我的分润 "
                                + money(item, "my_commission_cents"));
                renderCustomerInvitation(page, row, item.optString("buyer_code"));
                return;
            case TEAM:
                recordCard(page, value(item, "name", "二级门店") + " · "
                                + teamStatus(item.optString("status")),
                        "客户 " + count(item, "referral_count") + " 人 · 主套餐 "
                                + count(item, "activated_plans_count") + " 套",
                        "视频包 " + count(item, "video_addon_orders")
                                + " 笔 · 我的团队提成 "
                                + money(item, "team_commission_cents"));
                return;
            default:
                String source = value(item, "source_label", "直推");
                String kind = item.optString("entry_kind");
                // Any entry kind ending in "reversal" is marked as a refund deduction after the
                // source label.
                if (kind.endsWith("reversal")) source += " · 退款冲减";
                recordCard(page, value(item, "buyer_name", "客户") + " · "
                                + value(item, "plan_label", value(item, "plan_name", "订单")),
                        source + " · 实付 " + AccountScreen.yuan(
                                item.optLong("order_paid_amount_cents",
                                        item.optLong("paid_amount_cents")))
                                + " · 我的分润 " + money(item, "commission_cents"),
                        value(item, "order_no", "—") + " · "
                                + recordStatus(item.optString("status"), false)
                                + " · " + day(item, "paid_at"));
        }
    }

    /**
     * Adds a three-line card (title, detail, meta) plus a trailing gap to the records list. It
     * returns the card so callers can append buttons to it.
     */
    private LinearLayout recordCard(Page page, String title, String plans, String meta) {
        LinearLayout card = ui.column();
        card.setBackground(ui.surface(PilotUi.PAPER, 10));
        card.setPadding(ui.dp(12), ui.dp(9), ui.dp(12), ui.dp(9));
        card.addView(ui.text(title, 15, PilotUi.INK, true));
        card.addView(ui.text(plans, 14, PilotUi.INK, false));
        card.addView(ui.text(meta, 12, PilotUi.MUTED, false));
        page.records.addView(card);
        ui.gap(page.records, 7);
        return card;
    }

    /**
     * For primary promoters with team data, a customer already in the downline shows its team
     * status, and one listed as inviteable gets an invite button if can_invite is true. Success
     * triggers a full refresh so the customer moves into the downline. A failure shows the
     * server's message.
     */
    private void renderCustomerInvitation(Page page, LinearLayout card, String buyerCode) {
        JSONObject team = page.report.optJSONObject("team");
        if (!isPrimary(page) || team == null)
            return;
        JSONObject downline = findBuyer(team.optJSONArray("downline"), buyerCode);
        if (downline != null) {
            card.addView(ui.text(teamStatus(downline.optString("status")),
                    13, PilotUi.MUTED, false));
            return;
        }
        if (!team.optBoolean("can_invite"))
            return;
        JSONObject inviteable = findBuyer(team.optJSONArray("inviteable_customers"), buyerCode);
        if (inviteable == null)
            return;
        card.addView(action("邀请开通二级", false, () -> {
            if (!visible(page))
                return;
            JSONObject payload = jsonField("buyer_code", buyerCode);
            api.request("POST", "/api/promotion/team/invite", payload, page.login,
                    (response, failure) -> {
                        if (!visible(page))
                            return;
                        if (failure != null)
                            host.message(failure.message);
                        else refresh(page);
                    });
        }));
    }

    private static JSONObject findBuyer(JSONArray buyers, String code) {
        // Returns the first entry whose buyer_code equals the code. A missing array yields null.
        for (int index = 0; buyers != null && index < buyers.length(); index += 1) {
            JSONObject item = buyers.optJSONObject(index);
            if (item != null && code.equals(item.optString("buyer_code")))
                return item;
        }
        return null;
    }

    private static String teamStatus(String status) {
        // Any status other than pending or accepted, including an empty one, is shown as stopped.
        switch (status) {
            case "pending":
                return "待接受";
            case "accepted":
                return "已开通";
            default:
                return "已停用";
        }
    }

    private void copyCode(Page page, String code) {
        if (!visible(page))
            return;
        ClipboardManager clipboard = host.getSystemService(ClipboardManager.class);
        // Without a clipboard service, the copy quietly does nothing.
        if (clipboard == null)
            return;
        clipboard.setPrimaryClip(ClipData.newPlainText("云端礼遇激活码", code));
        host.message("激活码已复制。");
    }

    private void editCodeNote(Page page, JSONObject item) {
        if (!visible(page))
            return;
        EditText input = new EditText(host);
        input.setSingleLine(true);
        // Notes are capped at 60 characters on a single line.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(60)});
        input.setText(item.optString("agent_note"));
        AlertDialog dialog = new AlertDialog.Builder(host)
                .setTitle("编辑激活码备注").setView(input)
                .setNegativeButton("取消", null).setPositiveButton("保存", null).create();
        // The positive button is rewired so the dialog stays open until the save succeeds.
        dialog.setOnShowListener(ignored -> {
            Button save = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            save.setOnClickListener(button -> {
                // If the page became stale while the dialog was open, saving just closes the
                // dialog.
                if (!visible(page)) {
                    dialog.dismiss();
                    return;
                }
                JSONObject payload = jsonField("code", item.optString("code"));
                try {
                    payload.put("note", input.getText().toString());
                } catch (JSONException error) {
                    host.message("无法读取备注。");
                    return;
                }
                // Disabled during the request so a double tap cannot send the note twice.
                save.setEnabled(false);
                api.request("POST", "/api/promotion/codes/note", payload, page.login,
                        (ignoredResponse, failure) -> {
                            // A response that arrives after the dialog was cancelled or the page
                            // went stale is dropped. The button stays disabled on a closed dialog,
                            // which is harmless.
                            if (!visible(page) || !dialog.isShowing())
                                return;
                            save.setEnabled(true);
                            if (failure != null)
                                input.setError(failure.message);
                            else {
                                dialog.dismiss();
                                // On success the report is reloaded so the card shows the new
                                // note.
                                refresh(page);
                            }
                        });
            });
        });
        dialog.show();
    }

    /**
     * Builds a one-field JSON body and turns the checked JSONException into an unchecked one, so
     * callers need no try block.
     */
    private static JSONObject jsonField(String name, String value) {
        try {
            return new JSONObject().put(name, value);
        } catch (JSONException error) {
            throw new IllegalArgumentException(error);
        }
    }

    private LinearLayout card(LinearLayout parent, int color) {
        // Every card is preceded by a 12dp gap, has 16-radius corners and a 1dp outline, and fills
        // the parent's width.
        ui.gap(parent, 12);
        LinearLayout card = ui.column();
        card.setPadding(ui.dp(14), ui.dp(13), ui.dp(14), ui.dp(13));
        GradientDrawable background = ui.surface(color, 16);
        background.setStroke(ui.dp(1), PilotUi.LINE);
        card.setBackground(background);
        parent.addView(card, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return card;
    }

    private TextView title(String value, int size) {
        TextView title = ui.text(value, size, PilotUi.INK, true);
        // Heading semantics are only available from API 28, so older devices get a plain bold
        // text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            title.setAccessibilityHeading(true);
        return title;
    }

    private Button action(String label, boolean primary, Runnable action) {
        Button button = ui.button(label, primary);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * Lays out two views as equal halves with a 10dp gap. Baseline alignment is off so views of
     * different kinds, such as text boxes and buttons, line up by their tops.
     */
    private void pair(LinearLayout parent, View left, View right) {
        LinearLayout row = ui.row();
        row.setBaselineAligned(false);
        row.addView(left, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ui.gap(row, 10);
        row.addView(right, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        parent.addView(row, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void addMetrics(LinearLayout parent, String label1, String value1,
            String label2, String value2) {
        ui.gap(parent, 10);
        pair(parent, metric(label1, value1), metric(label2, value2));
    }

    private LinearLayout metric(String label, String value) {
        LinearLayout box = ui.column();
        box.addView(ui.text(label, 13, PilotUi.MUTED, false));
        box.addView(ui.text(value, 21, PilotUi.GREEN, true));
        return box;
    }

    private static String value(JSONObject source, String key, String fallback) {
        // A null source, a missing key, a JSON null, or a blank value after trimming all give the
        // fallback.
        if (source == null || source.isNull(key))
            return fallback;
        String value = source.optString(key, "").trim();
        return value.isEmpty() ? fallback : value;
    }

    private static String count(JSONObject source, String key) {
        // Missing keys read as 0, and negative values are clamped to 0.
        return Long.toString(Math.max(0, source.optLong(key)));
    }

    private static String money(JSONObject source, String key) {
        return AccountScreen.yuan(source.optLong(key));
    }

    private static String day(JSONObject source, String key) {
        // Keeps the first ten characters, the date part of an ISO-style timestamp. Shorter values
        // are returned whole, and a missing value gives "—".
        String value = value(source, key, "—");
        return value.length() >= 10 ? value.substring(0, 10) : value;
    }

    /**
     * Maps row and batch statuses to labels. The batch flag only changes the wording for
     * cancelled, and unknown statuses show "—".
     */
    private static String recordStatus(String status, boolean batch) {
        switch (status) {
            case "frozen":
                return "待入账";
            case "available":
                return "待结算";
            case "prepared":
            case "processing":
                return "转账处理中";
            case "settled":
            case "manual_returned":
                return "已结算";
            case "cancelled":
                return batch ? "已取消" : "已冲减";
            case "reversed":
                return "已冲减";
            default:
                return "—";
        }
    }

    private static QrImage decodeQr(String value) {
        // The length cap rejects oversized text before any base64 decoding is done.
        if (!value.startsWith(QR_PREFIX) || value.length() > 350_000)
            return null;
        try {
            byte[] png = Base64.decode(value.substring(QR_PREFIX.length()), Base64.DEFAULT);
            // PNG signature check
            if (png.length < 8 || png[0] != (byte) 0x89 || png[1] != 0x50
                    || png[2] != 0x4e || png[3] != 0x47)
                return null;
            // The bounds-only decode reads the size without allocating pixels. An unreadable image
            // leaves the size at -1, which the size check rejects.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(png, 0, png.length, bounds);
            // Each side must be between 64 and 1600 pixels before the full decode allocates a
            // bitmap.
            if (bounds.outWidth < 64 || bounds.outHeight < 64
                    || bounds.outWidth > 1600 || bounds.outHeight > 1600)
                return null;
            Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
            return bitmap == null ? null : new QrImage(png, bitmap);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Mutable state of one workbench opening. It is touched only from UI callbacks and discarded
     * when open() replaces it.
     */
    private static final class Page {
        final String login;
        final int accountVersion;
        /**
         * Screen version captured in open(). visible() compares it with the host's.
         */
        int screenVersion;
        /**
         * Screen version of the account sub-screen opened from this page. returnFromAccount()
         * requires it to match.
         */
        int accountScreenVersion;
        JSONObject report;
        TextView status;
        Button refresh;
        LinearLayout content;
        LinearLayout tabs;
        LinearLayout records;
        Section section = Section.CODES;
        /**
         * True while a report request is in flight. The refresh button is disabled for that time.
         */
        boolean loading;
        boolean deliveryEligible;
        boolean showLegacy;
        /**
         * Shared row limit for whichever lists the current tab shows.
         */
        int visibleRecords = RECORDS_PER_PAGE;
        /**
         * An empty string means no filter. The other values are the exact statuses compared in
         * renderRecords().
         */
        String codeFilter = "";

        Page(String login, int accountVersion, JSONObject report) {
            this.login = login;
            this.accountVersion = accountVersion;
            this.report = report;
        }
    }

    /**
     * Declaration order is the tab order. key names the report array each section lists, and
     * emptyText is shown when that array is empty.
     */
    private enum Section {
        CODES("激活码", "items", "暂无直发激活码。"),
        CUSTOMERS("客户", "customers", "还没有通过你的推广链接绑定的客户。"),
        TEAM("二级团队", "downline", "还没有二级门店。"),
        PAYOUT("分润结算", "orders", "还没有分润记录。");

        final String label;
        final String key;
        final String emptyText;

        Section(String label, String key, String emptyText) {
            this.label = label;
            this.key = key;
            this.emptyText = emptyText;
        }
    }

    /**
     * Keeps the PNG bytes for saving and sharing alongside the decoded bitmap for display.
     */
    private record QrImage(byte[] png, Bitmap bitmap) {
    }
}
