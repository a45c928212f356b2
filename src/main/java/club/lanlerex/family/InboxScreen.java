/*
 * Drives the message inbox: a list of notifications loaded page by page, a detail dialog for each
 * message that marks it read, and a switch for opting into activity messages. The outer class
 * holds state that outlives one list: the unread count behind the home badge, and whether a server
 * sync happened recently. InboxList owns one rendered list and its paging. Network callbacks check
 * the account version captured at request time and drop results if the account changed. List
 * updates also require the same screen.
 */
package club.lanlerex.family;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/** Notification reading, pagination, and separate activity-message opt-in. */
final class InboxScreen {
  private static final String INBOX = "/api/inbox";
  /**
   * Message ids must be lowercase UUID text; rows with any other id are neither shown nor counted
   * as seen.
   */
  private static final Pattern ID =
      Pattern.compile("[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}");
  private static final DateTimeFormatter DISPLAY_TIME =
      DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.CHINA);

  private final FamilyActivity host;
  private final FamilyApi api;
  private final PilotUi ui;
  private int unread;
  /**
   * Account version whose home sync is in flight, or -1 when none; it blocks a second sync for the
   * same account.
   */
  private int syncingAccount = -1;
  private boolean synced;
  /**
   * Elapsed-realtime time of the last successful sync; together with synced it limits home syncs
   * to one per minute.
   */
  private long lastSync;
  /**
   * Screen version of the last list built, so showingList can tell whether that list is still on
   * screen.
   */
  private int listScreen = -1;
  private AlertDialog detailDialog;

  InboxScreen(FamilyActivity host, FamilyApi api) {
    this.host = host;
    this.api = api;
    ui = host.ui;
  }

  /**
   * Clears per-account state, so the next home visit or list open syncs again.
   */
  void reset() {
    unread = 0;
    syncingAccount = -1;
    synced = false;
    lastSync = 0;
    listScreen = -1;
    if (detailDialog != null) detailDialog.dismiss();
  }

  int unreadCount() {
    return unread;
  }

  boolean showingList() {
    return listScreen == host.screenVersion();
  }

  /**
   * A response without unread_count keeps the current value, and negative counts are clamped, so
   * -3 becomes 0.
   */
  private void updateCount(JSONObject response) {
    unread = Math.max(0, response.optInt("unread_count", unread));
    host.updateInboxBadge();
  }

  /**
   * Skipped when no chat account is set, when a sync for this account version is already running,
   * or when the last sync finished under 60 seconds ago. A reply that arrives after the account
   * changed is ignored entirely, including the in-flight mark. A failed sync clears the mark but
   * leaves synced as it was.
   */
  void syncHome() {
    var account = host.accountVersion();
    if (host.chatAccountId().isEmpty()
        || syncingAccount == account
        || synced && SystemClock.elapsedRealtime() - lastSync < 60_000) {
      return;
    }
    syncingAccount = account;
    api.request("POST", "/api/inbox/sync", new JSONObject(), (response, error) -> {
      if (!host.alive() || account != host.accountVersion()) return;
      syncingAccount = -1;
      if (error != null) return;
      synced = true;
      lastSync = SystemClock.elapsedRealtime();
      updateCount(response);
    });
  }

  void open() {
    new InboxList().load(true);
  }

  private static String rowText(String title, String timestamp, boolean read) {
    return title + "\n" + (read ? "" : "未读 · ") + timestamp;
  }

  /**
   * Renders the time in the device's zone. A missing or unparsable value gives an empty string,
   * and callers then show only the source label.
   */
  private static String localTime(String publishedAt) {
    try {
      return OffsetDateTime.parse(publishedAt)
          .atZoneSameInstant(ZoneId.systemDefault())
          .format(DISPLAY_TIME);
    } catch (DateTimeParseException e) {
      return "";
    }
  }

  /**
   * One rendered inbox list, bound at construction to the account and screen versions so its
   * callbacks can tell when they are stale.
   */
  private final class InboxList {
    private final int account = host.accountVersion();
    private final Switch activities = new Switch(host);
    private final LinearLayout rows = ui.column();
    private final TextView status = ui.text("", 15, PilotUi.MUTED, false);
    private final Button refresh = ui.button("刷新", false);
    private final Button next = ui.button("加载更多", false);
    private final Set<String> seen = new HashSet<>();
    private final int screen;
    private boolean busy;
    private boolean hasPreferences;
    /**
     * Number of rows received so far, counting duplicates and rows with bad ids, used as the
     * server paging offset.
     */
    private int offset;

    InboxList() {
      var root =
          ui.page(
              host,
              "消息",
              host::home,
              refresh);
      // Both this list and the outer listScreen keep the version read here; current() later
      // requires it to be unchanged.
      screen = host.screenVersion();
      listScreen = screen;
      refresh.setOnClickListener(ignored -> load(true));
      ui.gap(root, 20);
      activities.setText("接收活动消息");
      activities.setTextSize(16);
      activities.setTextColor(PilotUi.INK);
      activities.setMinHeight(ui.dp(48));
      // Stays disabled until a load returns the stored preference, so the user cannot toggle a
      // default the server never sent.
      activities.setEnabled(false);
      activities.setOnClickListener(ignored -> savePreference(activities.isChecked()));
      root.addView(activities);
      root.addView(ui.text("系统通知始终接收。", 14, PilotUi.MUTED, false));
      ui.gap(root, 20);
      root.addView(rows);
      status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
      root.addView(status);
      root.addView(next);
    }

    private boolean current() {
      return host.alive() && host.accountVersion() == account && host.screenVersion() == screen;
    }

    /**
     * The switch re-enables only once a preference has been loaded, so a failed first load leaves
     * it off.
     */
    private void waiting(boolean value) {
      busy = value;
      refresh.setEnabled(!value);
      activities.setEnabled(!value && hasPreferences);
      next.setEnabled(!value);
    }

    /**
     * An empty message hides the status line, and a null action hides the button and drops its
     * listener.
     */
    private void foot(String message, String actionText, Runnable action) {
      status.setText(message);
      status.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
      next.setVisibility(action == null ? View.GONE : View.VISIBLE);
      next.setText(actionText);
      next.setOnClickListener(action == null ? null : ignored -> action.run());
    }

    /**
     * Ignored while another request from this list runs or the list is stale. With reset, the
     * shown rows, seen ids and offset are cleared so loading starts again from the top.
     */
    private void load(boolean reset) {
      if (busy || !current()) return;
      waiting(true);
      if (reset) {
        seen.clear();
        rows.removeAllViews();
        offset = 0;
      }
      foot("正在读取消息…", "", null);
      // A reset load POSTs to sync when no sync has completed and home has none in flight for this
      // account, and uses a plain GET otherwise. For example, after a first page of 20 rows, Load
      // more requests /api/inbox?offset=20.
      var path = reset && !synced && syncingAccount != account
          ? "/api/inbox/sync"
          : reset ? INBOX : INBOX + "?offset=" + offset;
      // Only the sync endpoint is a POST with an empty body; page reads are GETs with no body.
      var body = path.endsWith("/sync") ? new JSONObject() : null;
      api.request(body == null ? "GET" : "POST", path, body, (response, error) -> {
        if (!current()) return;
        var messages = response == null ? null : response.optJSONArray("rows");
        // On failure the rows already shown stay, and the footer offers a retry with the same
        // reset flag.
        if (error != null || messages == null) {
          waiting(false);
          foot(error == null ? "暂时无法读取消息。" : error.message, "重试", () -> load(reset));
          return;
        }
        // A sync made here also counts toward syncHome's one-minute limit.
        if (path.endsWith("/sync")) {
          synced = true;
          lastSync = SystemClock.elapsedRealtime();
        }
        updateCount(response);
        hasPreferences = true;
        activities.setChecked(response.optBoolean("activities_enabled"));
        for (var index = 0; index < messages.length(); index++) {
          var message = messages.optJSONObject(index);
          // Rows that are null, have a malformed id or repeat an id already shown are skipped.
          if (message != null
              && ID.matcher(message.optString("id")).matches()
              && seen.add(message.optString("id"))) {
            addMessage(message);
          }
        }
        // Advanced by the full page length, skipped rows included, so the next offset follows the
        // server's numbering.
        offset += messages.length();
        // An empty page ends paging even if the server reports more, so Load more cannot repeat
        // forever.
        var more = response.optBoolean("more") && messages.length() > 0;
        waiting(false);
        foot(seen.isEmpty() ? "暂无消息" : "", "加载更多", more ? () -> load(false) : null);
      });
    }

    /**
     * On failure the switch flips back to the state it had before the tap. On success it shows the
     * server's value and the whole list reloads from the top.
     */
    private void savePreference(boolean enabled) {
      waiting(true);
      var body = new JSONObject();
      try {
        body.put("activities_enabled", enabled);
      } catch (JSONException error) {
        throw new IllegalArgumentException(error);
      }
      api.request("POST", "/api/inbox/preferences", body, (response, error) -> {
        if (!current()) return;
        waiting(false);
        if (error != null) {
          activities.setChecked(!enabled);
          host.message("设置未保存。" + error.message);
          return;
        }
        activities.setChecked(response.optBoolean("activities_enabled"));
        updateCount(response);
        load(true);
      });
    }

    /**
     * Each row shows the title, the source and the local time. A tap opens a scrollable dialog
     * with a selectable body, but taps are ignored while a load or save is running.
     */
    private void addMessage(JSONObject message) {
      var title = message.optString("title");
      var source = "activity".equals(message.optString("kind")) ? "活动消息" : "系统通知";
      var localTime = localTime(message.optString("published_at"));
      var timestamp = localTime.isEmpty() ? source : source + " · " + localTime;
      var row = ui.button("", false);
      row.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
      row.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
      row.setText(rowText(title, timestamp, message.optBoolean("read")));
      rows.addView(row);
      ui.gap(rows, 8);
      row.setOnClickListener(ignored -> {
        if (busy || !current()) return;
        var detail = ui.column();
        detail.setPadding(ui.dp(24), ui.dp(12), ui.dp(24), ui.dp(8));
        detail.addView(ui.text(timestamp, 14, PilotUi.MUTED, false));
        ui.gap(detail, 12);
        var body = ui.text(message.optString("body"), 17, PilotUi.INK, false);
        body.setTextIsSelectable(true);
        detail.addView(body);
        var scroll = new ScrollView(host);
        scroll.addView(detail);
        detailDialog = new AlertDialog.Builder(host)
            .setTitle(title)
            .setView(scroll)
            .setPositiveButton("关闭", null)
            .show();
        // Clears the field only while it still refers to this dialog, so closing an older dialog
        // does not drop a newer one.
        detailDialog.setOnDismissListener(dialog -> {
          if (detailDialog == dialog) detailDialog = null;
        });
        // Unread messages are marked read on the server when opened. The reply's unread_count
        // updates the badge even if the user has left this list, as long as the account is
        // unchanged.
        if (!message.optBoolean("read")) {
          api.request("POST", INBOX + "/" + message.optString("id") + "/read", new JSONObject(), (reply, failure) -> {
            if (!host.alive() || account != host.accountVersion()) return;
            // A failure leaves the row and the cached message unread, so opening it again retries.
            if (failure != null || !reply.optBoolean("read")) {
              if (current()) host.message("已读状态未保存，重新打开消息可重试。");
              return;
            }
            updateCount(reply);
            if (!current()) return;
            try {
              // Marks the cached message read so that opening the row again does not resend the
              // request.
              message.put("read", true);
            } catch (JSONException error) {
              throw new IllegalArgumentException(error);
            }
            row.setText(rowText(title, timestamp, true));
          });
        }
      });
    }
  }
}
