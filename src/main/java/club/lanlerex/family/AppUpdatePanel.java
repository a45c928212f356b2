/*
 * Shows the app-update status inside a host layout and drives an AppUpdater through a four-state
 * machine. attach builds the views and may start a check, and the updater's callback sets state,
 * update and detail. Every change goes through render, which does nothing while detached. The
 * download button acts only while resumed and while an update is available.
 */
package club.lanlerex.family;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

final class AppUpdatePanel {
    private final FamilyActivity host;
    private final PilotUi ui;
    private final AppUpdater updater;

    private LinearLayout container;
    private TextView status;
    private TextView releaseNotes;
    private Button check;
    private Button action;
    /**
     * Starts as CURRENT so the first attach triggers a check. state, update and detail outlive
     * detach, so a re-attached layout shows the last result.
     */
    private State state = State.CURRENT;
    private AppUpdater.Update update;
    private String detail = "";
    /**
     * Set by resume and cleared by pause; openDownload ignores taps while it is false, so nothing
     * is launched from a paused host.
     */
    private boolean resumed;

    AppUpdatePanel(FamilyActivity host, PilotUi ui) {
        this.host = host;
        this.ui = ui;
        updater = new AppUpdater(host);
    }

    void attach(LinearLayout target) {
        container = target;
        status = ui.text("", 14, PilotUi.MUTED, false);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        releaseNotes = ui.text("", 14, PilotUi.INK, false);
        check = ui.button("检查更新", false);
        check.setOnClickListener(ignored -> checkForUpdate());
        action = ui.button("前往浏览器下载更新", true);
        action.setOnClickListener(ignored -> openDownload());
        target.addView(status);
        target.addView(releaseNotes);
        ui.gap(target, 8);
        target.addView(action, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        target.addView(check, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        render();
        // Skips the automatic check while one is running or after an update was found, so
        // re-attaching keeps the existing result.
        if (state == State.CURRENT || state == State.CHECK_ERROR) {
            checkForUpdate();
        }
    }

    void detach(LinearLayout target) {
        // Ignores a detach for any layout other than the current one, so a late detach of an old
        // container cannot drop the views of a newer attach.
        if (container != target) return;
        container = null;
        status = null;
        releaseNotes = null;
        check = null;
        action = null;
    }

    void resume() {
        resumed = true;
        render();
    }

    void pause() {
        resumed = false;
    }

    void close() {
        updater.close();
        detach(container);
    }

    private void checkForUpdate() {
        // Guards against repeated taps; render also disables the check button while in CHECKING.
        if (state == State.CHECKING) return;
        detail = "";
        state = State.CHECKING;
        update = null;
        render();
        updater.check((found, error) -> {
            // Drops the result once the host is gone. The updater itself already drops results
            // superseded by a newer check or arriving after close.
            if (!host.alive()) return;
            update = found;
            detail = error == null ? "" : error;
            // An error wins over a found update. Otherwise a null update means the installed
            // version code is not lower, e.g. installed 93 against manifest 93 gives CURRENT.
            state = error != null
                    ? State.CHECK_ERROR
                    : found == null ? State.CURRENT : State.AVAILABLE;
            render();
        });
    }

    private void openDownload() {
        if (!resumed || state != State.AVAILABLE || update == null) return;
        Intent intent = updater.browserDownloadIntent(update);
        if (intent == null) return;
        try {
            host.startActivity(intent);
            detail = "已打开浏览器下载 " + update.versionName + "。下载完成后，打开安装包即可升级。";
        } catch (ActivityNotFoundException | SecurityException exception) {
            detail = "请用浏览器访问 updates.example 下载新版。";
            ClipboardManager clipboard = host.getSystemService(ClipboardManager.class);
            if (clipboard != null) {
                try {
                    clipboard.setPrimaryClip(ClipData.newPlainText("云端更新链接",
                            update.apkUrl));
                    detail = "已复制更新链接，请粘贴到 Chrome 或系统浏览器打开下载。";
                } catch (SecurityException ignored) {
                }
            }
        }
        render();
    }

    private void render() {
        if (container == null) return;
        String message;
        switch (state) {
            case CHECKING:
                message = "正在检查更新…";
                break;
            case CURRENT:
                message = "当前已是最新版本。";
                break;
            case AVAILABLE:
                message = "发现新版本 " + update.versionName + " · "
                        + Formatter.formatShortFileSize(host, update.sizeBytes);
                break;
            case CHECK_ERROR:
                message = detail.isEmpty() ? "暂时无法检查更新。" : detail;
                break;
            default:
                throw new IllegalStateException();
        }
        // In AVAILABLE, detail holds download feedback appended below the headline; in CHECK_ERROR
        // it already replaced the message.
        if (state == State.AVAILABLE && !detail.isEmpty()) {
            message += "\n" + detail;
        }
        status.setText(message);
        // Release notes come only from a found update and are hidden when empty, including after
        // trimming in parseManifest.
        String notes = update == null ? "" : update.notes;
        releaseNotes.setVisibility(notes.isEmpty() ? View.GONE : View.VISIBLE);
        releaseNotes.setText(notes);
        check.setEnabled(state != State.CHECKING);
        action.setVisibility(state == State.AVAILABLE ? View.VISIBLE : View.GONE);
    }

    private enum State {
        CHECKING,
        CURRENT,
        AVAILABLE,
        CHECK_ERROR
    }
}
