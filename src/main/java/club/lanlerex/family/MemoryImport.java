/*
 * Builds a full-screen Android view for loading a chat export from the device, choosing one
 * speaker, and sending only the messages the user confirms to the project's memories endpoint as
 * facts. A second mode lists the memories already stored, where each one can be edited, approved,
 * withdrawn or removed. The private Screen class holds all state for one visit: the parsed file,
 * the chosen speaker, per-message edits, skips and saved marks, and the last server response.
 * Every change to that state ends in setStatus or render, which rebuilds the whole content column.
 * All network and file callbacks first check that the screen is still attached, because results
 * can arrive after the user has left.
 */
package club.lanlerex.family;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Imports WeChat exports locally and stores only user-confirmed material. */
final class MemoryImport {
    /**
     * Path prefix for the server API; show appends the project id and "/memories" to build the
     * base path for every request.
     */
    private static final String PROJECTS = "/api/studio/projects/";
    /**
     * Number of stored memories shown at first in review mode, and how many more each "show more"
     * tap adds.
     */
    private static final int INITIAL_PAGE = 12;
    /**
     * Longest message, in characters, that can be saved at all; longer messages are only
     * previewed, truncated to this length.
     */
    private static final int MAX_QUOTE = 420;
    /**
     * Longest fact text that can be saved and typed; a message between MAX_FACT and MAX_QUOTE
     * characters needs a shorter edit before it can be selected.
     */
    private static final int MAX_FACT = 350;
    /**
     * Messages per import page, which also caps how many facts one save batch can hold.
     */
    private static final int MAX_SELECTION = 24;
    private static final int ERROR = Color.rgb(0x90, 0x32, 0x2a);
    /**
     * MIME types offered to the document picker; the generic octet-stream entry lets files with an
     * unspecific type still be chosen, since readExport checks the file name afterwards.
     */
    private static final String[] EXPORT_TYPES = {
            "text/plain",
            "text/csv",
            "text/comma-separated-values",
            "application/json",
            "text/json",
            "application/jsonl",
            "text/jsonl",
            "application/x-ndjson",
            "application/octet-stream"
    };

    private final FamilyActivity host;
    private final PilotUi ui;
    private final FamilyApi api;

    /**
     * Takes the shared UI helper from the host, so this object must be built after host.ui is set.
     */
    MemoryImport(FamilyActivity host, FamilyApi api) {
        this.host = host;
        this.ui = host.ui;
        this.api = api;
    }

    /**
     * Each call builds a new Screen, so no edits or selections carry over between visits.
     */
    void show(String projectId, Runnable back) {
        new Screen(PROJECTS + projectId + "/memories", back).show();
    }

    private final class Screen {
        private final FrameLayout root = new FrameLayout(host);
        private final LinearLayout content = ui.column();
        /**
         * Caps the scroll view at 540dp wide while keeping the parent's measure mode, so on wide
         * screens the column stays narrow and the root centres it.
         */
        private final ScrollView scroll = new ScrollView(host) {
            @Override
            protected void onMeasure(int widthSpec, int heightSpec) {
                int width = Math.min(MeasureSpec.getSize(widthSpec), ui.dp(540));
                super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.getMode(widthSpec)), heightSpec);
            }
        };
        private final String path;
        private final Runnable back;
        /**
         * Replacement fact text keyed by source message; a message with no entry saves its own
         * text.
         */
        private final Map<WechatParser.Message, String> edits = new HashMap<>();
        /**
         * Messages the user chose to skip; they stay visible but are left out of the batch.
         */
        private final Set<WechatParser.Message> omitted = new HashSet<>();
        /**
         * Messages saved during this visit; they are shown as saved and never offered again, even
         * after the speaker changes.
         */
        private final Set<WechatParser.Message> saved = new HashSet<>();
        /**
         * Last memories response from the server; null until the first load succeeds, and the
         * import and review views both read it.
         */
        private JSONObject data;
        private boolean review;
        /**
         * True while a request or file read is in flight; buttons built during that time are
         * disabled, and most actions return early.
         */
        private boolean busy;
        private boolean error;
        private String status = "";
        private WechatParser.Parsed file;
        private String fileName = "";
        private String speaker = "";
        private int page;
        /**
         * Review-mode list length; it only grows, and changing modes does not reset it.
         */
        private int displayed = INITIAL_PAGE;
        /**
         * The dialog currently shown through present, kept so it can be dismissed when the view
         * detaches or a memory update starts.
         */
        private AlertDialog activeDialog;

        Screen(String path, Runnable back) {
            this.path = path;
            this.back = back;
        }

        /**
         * The root takes focus before its children, then refresh starts the first load and renders
         * the loading status.
         */
        void show() {
            root.setBackgroundColor(PilotUi.PAPER);
            root.setFocusableInTouchMode(true);
            root.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
            root.addView(scroll, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    Gravity.TOP | Gravity.CENTER_HORIZONTAL));
            scroll.addView(content, new ScrollView.LayoutParams(
                    ScrollView.LayoutParams.MATCH_PARENT,
                    ScrollView.LayoutParams.WRAP_CONTENT));
            content.setPadding(ui.dp(22), ui.dp(16), ui.dp(22), ui.dp(24));
            root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View view) {}

                // Leaving the screen dismisses any open dialog and drops the parsed file and every
                // selection, so late callbacks find current() false and nothing stale is kept.
                @Override
                public void onViewDetachedFromWindow(View view) {
                    if (activeDialog != null) activeDialog.dismiss();
                    file = null;
                    edits.clear();
                    omitted.clear();
                    saved.clear();
                    data = null;
                }
            });
            // Hands the root and the leave callback to the host; leave is the same path the close
            // button takes.
            host.install(root, this::leave);
            root.requestFocus();
            refresh();
        }

        /**
         * Guard used by every asynchronous callback: results that arrive after detach or while the
         * activity finishes are ignored.
         */
        private boolean current() {
            return root.isAttachedToWindow() && !host.isFinishing() && !host.isDestroyed();
        }

        /**
         * Ignored while busy, so a request cannot be orphaned mid-flight. Unsaved edits trigger a
         * confirmation first; skips alone do not, because they cost nothing to redo.
         */
        private void leave() {
            if (busy) return;
            hideKeyboard();
            if (edits.isEmpty()) {
                back.run();
            } else {
                present(new AlertDialog.Builder(host)
                        .setTitle("改过的内容还没保存")
                        .setMessage("返回后会清空本次修改。")
                        .setNegativeButton("继续核对", null)
                        .setPositiveButton("返回制作页", (dialog, which) -> back.run())
                        .create());
            }
        }

        private void hideKeyboard() {
            InputMethodManager keyboard = host.getSystemService(InputMethodManager.class);
            if (keyboard != null) keyboard.hideSoftInputFromWindow(root.getWindowToken(), 0);
        }

        /**
         * The dismiss listener clears the field only if it still points at this dialog, so an
         * older dialog closing after a newer one opens cannot wipe the newer reference.
         */
        private void present(AlertDialog dialog) {
            activeDialog = dialog;
            dialog.setOnDismissListener(closed -> {
                if (activeDialog == dialog) activeDialog = null;
            });
            dialog.show();
        }

        /**
         * Replaces data with a fresh server list; on failure data keeps its old value, and if it
         * is still null render offers a reload button.
         */
        private void refresh() {
            busy = true;
            setStatus("正在读取人物记忆…", false, true);
            api.request("GET", path, null, (json, error) -> {
                if (!current()) return;
                busy = false;
                if (error != null || json == null) {
                    setStatus(error != null ? error.message : "暂时无法读取人物记忆。", true, true);
                    return;
                }
                data = json;
                setStatus("", false, true);
            });
        }

        /**
         * Every state change goes through here, so status text, error colour and a full re-render
         * always stay in step.
         */
        private void setStatus(String message, boolean isError, boolean scrollTop) {
            status = message;
            error = isError;
            render(scrollTop);
        }

        /**
         * Rebuilds all content from scratch. The scroll offset is read first so that finish can
         * restore it once the new views are laid out.
         */
        private void render(boolean scrollTop) {
            int position = scroll.getScrollY();
            content.removeAllViews();

            LinearLayout header = ui.row();
            header.setGravity(Gravity.CENTER_VERTICAL);
            Button close = ui.button("‹", false);
            close.setTextSize(23);
            close.setContentDescription("返回人物制作页");
            close.setOnClickListener(view -> leave());
            header.addView(close, new LinearLayout.LayoutParams(ui.dp(48), ViewGroup.LayoutParams.WRAP_CONTENT));
            ui.gap(header, 11);
            header.addView(ui.text("微信聊天记录", 22, PilotUi.INK, true),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            content.addView(header, fill());
            ui.gap(content, 13);

            if (!status.isEmpty()) {
                TextView line = ui.text(status, 14, error ? ERROR : PilotUi.MUTED, false);
                line.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
                content.addView(line, fill());
                ui.gap(content, 10);
            }
            // Without data only the header, the status and, when idle, a reload button are shown.
            if (data == null) {
                if (!busy) addButton(content, "重新加载", false, this::refresh);
                finish(scrollTop, position);
                return;
            }

            LinearLayout modes = ui.row();
            addEqualButton(modes, "导入记录", !review, () -> changeMode(false));
            ui.gap(modes, 9);
            addEqualButton(modes, "已保存资料", review, () -> changeMode(true));
            content.addView(modes, fill());
            ui.gap(content, 20);

            if (review) renderReview();
            else renderImport();
            finish(scrollTop, position);
        }

        /**
         * Posted so the scroll runs after layout; scrolling straight after removeAllViews would be
         * clamped to the old or empty content height.
         */
        private void finish(boolean scrollTop, int position) {
            scroll.post(() -> {
                if (current()) scroll.scrollTo(0, scrollTop ? 0 : position);
            });
        }

        /**
         * Clicking the mode already active, or any mode while busy, does nothing; otherwise the
         * view re-renders at the top.
         */
        private void changeMode(boolean reviewMode) {
            if (review == reviewMode || busy) return;
            hideKeyboard();
            review = reviewMode;
            setStatus("", false, true);
        }

        /**
         * Import mode is a three-step flow: pick a file, choose a speaker, then save pages of that
         * speaker's messages. Each step renders only once the earlier one is done, and the pick
         * button is disabled unless the server reports review_available.
         */
        private void renderImport() {
            content.addView(ui.text("选一份可读的微信导出件，最多 5 MB，支持 TXT、CSV、JSON 和 ChatLab JSONL。记录先只在本机读取。",
                    14, PilotUi.MUTED, false), fill());
            ui.gap(content, 11);
            Button pick = addButton(content, file == null ? "1. 选择导出文件" : "更换导出文件", false,
                    () -> discardThen(this::pick));
            enable(pick, !busy && data.optBoolean("review_available"));
            if (!data.optBoolean("review_available")) {
                ui.gap(content, 7);
                content.addView(ui.text("当前服务暂不能导入，仍可核对已保存的事实和样例。", 14, PilotUi.MUTED, false), fill());
                return;
            }
            if (file == null) return;

            ui.gap(content, 13);
            content.addView(ui.text(fileName, 16, PilotUi.INK, true), fill());
            String skippedNote = file.skipped == 0 ? "" : " · 跳过 " + file.skipped + " 条非文字或无法确认说话人的消息";
            content.addView(ui.text(file.messages.size() + " 条文字消息" + skippedNote, 13, PilotUi.MUTED, false), fill());
            ui.gap(content, 13);
            addButton(content, speaker.isEmpty() ? "2. 确认要模拟的说话人" : "说话人：" + speaker + " · 更换",
                    false, this::chooseSpeaker);
            if (speaker.isEmpty()) return;

            ui.gap(content, 14);
            content.addView(ui.text("3. 看一眼，整批按事实保存", 17, PilotUi.INK, true), fill());
            ui.gap(content, 5);
            content.addView(ui.text("本页能直接保存的消息默认选中，不用逐条标记。遇到玩笑、转述或拿不准的内容，可以跳过。",
                    14, PilotUi.MUTED, false), fill());
            ui.gap(content, 8);

            // Example: 50 matching rows on page 1 gives start 24 and end 48; on page 2, start 48
            // and end 50.
            List<WechatParser.Message> rows = messagesBySpeaker();
            int start = page * MAX_SELECTION;
            int end = Math.min(start + MAX_SELECTION, rows.size());
            // A speaker with no text messages gets no list, no counter and no pager.
            if (rows.isEmpty()) return;

            List<WechatParser.Message> visible = rows.subList(start, end);
            // The batch covers only the visible page, so each save sends at most MAX_SELECTION
            // facts.
            List<WechatParser.Message> accepted = selectedForBatch(visible);
            content.addView(ui.text("第 " + (start + 1) + " 至 " + end + " 条 / 共 " + rows.size()
                    + " 条 · 已选 " + accepted.size() + " 条", 13, PilotUi.MUTED, false), fill());
            // The save button is drawn above and below the list so it can be reached from either
            // end of a long page.
            renderSaveButton(accepted);
            for (WechatParser.Message row : visible) renderSourceMessage(row);
            // The pager appears only when rows lie outside this page; the gap is added only when
            // both buttons are shown.
            if (start > 0 || end < rows.size()) {
                ui.gap(content, 9);
                LinearLayout pager = ui.row();
                if (start > 0) addEqualButton(pager, "上一页", false, () -> movePage(-1));
                if (start > 0 && end < rows.size()) ui.gap(pager, 8);
                if (end < rows.size()) addEqualButton(pager, "下一页", false, () -> movePage(1));
                content.addView(pager, fill());
            }
            renderSaveButton(accepted);
        }

        private List<WechatParser.Message> messagesBySpeaker() {
            List<WechatParser.Message> rows = new ArrayList<>();
            for (WechatParser.Message row : file.messages) if (speaker.equals(row.speaker)) rows.add(row);
            return rows;
        }

        /**
         * Rule order matters: an over-long message gives an empty fact even if edited, an edit
         * wins next, and otherwise the raw text is used only if it fits MAX_FACT. Example: a
         * 380-character message gives "" until edited, a 500-character one always gives "", and a
         * 100-character one gives its own text.
         */
        private String factFor(WechatParser.Message message) {
            if (message.text.length() > MAX_QUOTE) return "";
            if (edits.containsKey(message)) return edits.get(message);
            return message.text.length() <= MAX_FACT ? message.text : "";
        }

        /**
         * A row is selected by default unless it was saved, skipped, or has no usable fact, which
         * is why rows need no manual ticking.
         */
        private List<WechatParser.Message> selectedForBatch(List<WechatParser.Message> rows) {
            List<WechatParser.Message> result = new ArrayList<>();
            for (WechatParser.Message row : rows) {
                if (!saved.contains(row) && !omitted.contains(row) && !factFor(row).isEmpty()) {
                    result.add(row);
                }
            }
            return result;
        }

        private void renderSaveButton(List<WechatParser.Message> accepted) {
            if (accepted.isEmpty()) return;
            ui.gap(content, 9);
            addButton(content, "确认保存 " + accepted.size() + " 条事实", true, () -> confirmReview(accepted));
        }

        /**
         * Bounds are not checked here; the pager only offers moves that stay within the rows.
         */
        private void movePage(int move) {
            page += move;
            setStatus("", false, true);
        }

        /**
         * Builds one message card. Rows too long to save show only their preview; saved rows show
         * a saved mark; other rows get edit and skip or restore actions.
         */
        private void renderSourceMessage(WechatParser.Message row) {
            final String preview = WechatParser.truncate(row.text, MAX_QUOTE);
            ui.gap(content, 10);
            LinearLayout card = ui.column();
            card.setPadding(ui.dp(13), ui.dp(11), ui.dp(13), ui.dp(10));
            card.setBackground(ui.surface(PilotUi.WHITE, 12));

            // Final so the skip button's lambda can capture it; the toggle then flips the state
            // this card was drawn with.
            final boolean included;
            card.addView(ui.text(row.speaker + (row.timestamp.isEmpty() ? "" : " · " + row.timestamp),
                    13, PilotUi.GREEN, true), fill());
            ui.gap(card, 4);
            TextView text = ui.text(preview, 15, PilotUi.INK, false);
            text.setTextIsSelectable(true);
            card.addView(text, fill());
            if (preview.length() < row.text.length()) {
                card.addView(ui.text("这里只预览前 420 字；这条太长，未纳入本次保存。", 12, PilotUi.MUTED, false), fill());
            }

            String fact = factFor(row);
            // The proposed fact is shown only when it differs from the original and is not yet
            // saved.
            if (edits.containsKey(row) && !saved.contains(row)) {
                ui.gap(card, 8);
                card.addView(ui.text("拟保存：" + fact, 14, PilotUi.GREEN, true), fill());
            }
            ui.gap(card, 7);
            if (saved.contains(row)) {
                included = false;
                card.addView(ui.text("本次已保存", 13, PilotUi.MUTED, false), fill());
            } else if (row.text.length() > MAX_QUOTE) {
                included = false;
            } else {
                included = !omitted.contains(row) && !fact.isEmpty();
                if (fact.isEmpty()) {
                    card.addView(ui.text("原话超过 350 字，若要选用，可以缩短保存内容。", 12, PilotUi.MUTED, false), fill());
                } else {
                    card.addView(ui.text(included ? "选用为事实" : "已跳过", 13, PilotUi.MUTED, false), fill());
                }
                LinearLayout actions = ui.row();
                addEqualButton(actions, "编辑内容", false, () -> editFact(row));
                if (!fact.isEmpty()) {
                    ui.gap(actions, 7);
                    addEqualButton(actions, included ? "跳过" : "恢复选用", false, () -> {
                        if (included) omitted.add(row);
                        else omitted.remove(row);
                        render(false);
                    });
                }
                card.addView(actions, fill());
            }
            content.addView(card, fill());
        }

        /**
         * The picker callback checks current() and busy again, since the screen may have changed
         * while the picker was open.
         */
        private void pick() {
            if (busy) return;
            hideKeyboard();
            host.pickDocument(EXPORT_TYPES, uri -> {
                if (uri == null || !current() || busy) return;
                busy = true;
                setStatus("正在本机读取文件…", false, true);
                // Reading and parsing run off the main thread; results come back through
                // runOnUiThread in readExport or readFailed.
                new Thread(() -> readExport(uri), "lanlerex-wechat-import").start();
            });
        }

        /**
         * Runs on the worker thread. The display name is checked before the stream is opened, so
         * an unsupported file is rejected without being read.
         */
        private void readExport(Uri uri) {
            ContentResolver resolver = host.getContentResolver();
            WechatParser.Parsed parsed;
            String name;
            try {
                try (Cursor cursor = resolver.query(uri,
                        new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                    name = cursor != null && cursor.moveToFirst() ? cursor.getString(0) : "";
                }
                // A missing display name is treated as unsupported.
                if (name == null || !WechatParser.supportedName(name)) {
                    throw new IllegalArgumentException("请选择 TXT、CSV、JSON 或 ChatLab JSONL 导出文件。");
                }
                try (InputStream input = resolver.openInputStream(uri)) {
                    // A null stream is turned into an IOException so it gets the same "cannot
                    // open" message as other read failures.
                    if (input == null) throw new IOException();
                    parsed = WechatParser.read(input, name);
                }
            } catch (IllegalArgumentException error) {
                readFailed(error.getMessage());
                return;
            } catch (IOException | SecurityException error) {
                readFailed("无法打开聊天记录，请重新选择导出文件。");
                return;
            }
            String safeName = name;
            // A new file resets the speaker, page and all per-message state, since messages from
            // the old file cannot match.
            host.runOnUiThread(() -> {
                if (!current()) return;
                busy = false;
                file = parsed;
                fileName = WechatParser.safeLabel(safeName);
                speaker = "";
                page = 0;
                edits.clear();
                omitted.clear();
                saved.clear();
                setStatus("", false, true);
            });
        }

        private void readFailed(String message) {
            host.runOnUiThread(() -> {
                if (!current()) return;
                busy = false;
                setStatus(message, true, true);
            });
        }

        /**
         * Runs the action at once if nothing was edited; otherwise it waits for the user to agree
         * to lose the edits.
         */
        private void discardThen(Runnable action) {
            if (edits.isEmpty()) {
                action.run();
                return;
            }
            present(new AlertDialog.Builder(host)
                    .setTitle("更换前请核对")
                    .setMessage("修改过的内容还没保存。更换后会清空本次修改。")
                    .setNegativeButton("返回", null)
                    .setPositiveButton("继续更换", (dialog, which) -> action.run())
                    .create());
        }

        /**
         * Offers the speaker names from the parsed file. Picking the current speaker does nothing.
         */
        private void chooseSpeaker() {
            hideKeyboard();
            String[] names = file.speakers.toArray(new String[0]);
            present(new AlertDialog.Builder(host)
                    .setTitle("谁说的是要模拟的人？")
                    .setItems(names, (dialog, which) -> {
                        if (speaker.equals(names[which])) return;
                        // Posted so the list dialog finishes closing before a discard confirmation
                        // may open. A new speaker clears edits, skips and the page, but keeps
                        // saved marks.
                        root.post(() -> discardThen(() -> {
                            speaker = names[which];
                            edits.clear();
                            omitted.clear();
                            page = 0;
                            setStatus("", false, true);
                        }));
                    })
                    .setNegativeButton("取消", null)
                    .create());
        }

        /**
         * The field starts with the current fact and is capped at MAX_FACT, so the saved text
         * always fits.
         */
        private void editFact(WechatParser.Message row) {
            EditText input = field("例如：他每天早上去菜园。", factFor(row), MAX_FACT, 3);
            alert("编辑拟保存的事实",
                    row.speaker + "的原话：\n" + row.text + "\n\n只在需要澄清或缩短原话时修改。原文会一并保存供核对。",
                    input, null, "选用这条", dialog -> {
                        String fact = input.getText().toString().trim();
                        // Blank input keeps the dialog open with an error, because alert keeps the
                        // positive button from auto-dismissing.
                        if (fact.isEmpty()) {
                            input.setError("请填写要保存的内容");
                            return;
                        }
                        dialog.dismiss();
                        // An edit equal to the original text is dropped, so the row falls back to
                        // its own text and stops counting as unsaved work.
                        if (fact.equals(row.text)) edits.remove(row);
                        else edits.put(row, fact);
                        // Editing a skipped row selects it again.
                        omitted.remove(row);
                        setStatus("", false, false);
                    });
        }

        /**
         * The list is the one computed when the page was drawn, so the count shown in the dialog
         * is exactly what gets sent.
         */
        private void confirmReview(List<WechatParser.Message> accepted) {
            if (busy || accepted.isEmpty()) return;
            present(new AlertDialog.Builder(host)
                    .setTitle("确认本次选用资料")
                    .setMessage("说话人：" + speaker + "\n按事实保存 " + accepted.size()
                            + " 条\n\n请确认你有权使用这些文字，并且本页选中的内容可以作为事实。整份文件留在本机。")
                    .setNegativeButton("返回核对", null)
                    .setPositiveButton("我确认，保存", (dialog, which) -> saveReview(accepted))
                    .create());
        }

        /**
         * Sends each accepted row with its full original text as quote and its current fact as
         * text. On success the response replaces data, the rows are marked saved, and their edits
         * are dropped.
         */
        private void saveReview(List<WechatParser.Message> accepted) {
            if (!current() || busy || accepted.isEmpty()) return;
            JSONArray items = new JSONArray();
            for (WechatParser.Message row : accepted) {
                items.put(json("kind", "fact", "quote", row.text, "text", factFor(row)));
            }
            JSONObject body = json("source", "微信聊天记录", "speaker", speaker,
                    "items", items, "confirmed", true);
            busy = true;
            setStatus("正在保存确认的资料…", false, false);
            api.request("POST", path + "/review", body, (response, failure) -> {
                if (!current()) return;
                busy = false;
                if (failure != null || response == null) {
                    setStatus(failure == null ? "没有收到保存结果，请核对后再试。" : failure.message, true, false);
                    return;
                }
                data = response;
                saved.addAll(accepted);
                for (WechatParser.Message row : accepted) edits.remove(row);
                // The server's added count can be zero when every item already existed; the status
                // line shows each case differently.
                int added = response.optInt("added");
                setStatus(added > 0 ? "已保存 " + added + " 条事实，可继续翻页导入。"
                        : "本次选中的资料已存在，可继续翻页导入。", false, true);
            });
        }

        /**
         * Counts approved rows and splits them into examples and facts; everything else is
         * pending. Example: 10 rows, 6 approved, 2 of them examples, gives 4 facts, 2 examples and
         * 4 pending.
         */
        private void renderReview() {
            JSONArray rows = data.optJSONArray("memories");
            int total = rows == null ? 0 : rows.length();
            int approved = 0;
            int examples = 0;
            for (int index = 0; index < total; index++) {
                JSONObject row = rows.optJSONObject(index);
                if (row != null && isApproved(row)) {
                    approved++;
                    if ("example".equals(row.optString("kind"))) examples++;
                }
            }
            int facts = approved - examples;
            int pending = total - approved;
            content.addView(ui.text("事实 " + facts + " 条 · 说话样例 " + examples + " 条 · 待核对 " + pending + " 条",
                    16, PilotUi.INK, true), fill());
            ui.gap(content, 6);
            content.addView(ui.text(total == 0 ? "确认选用的事实和说话样例会显示在这里。"
                    : "事实作为记忆，样例只用来学语气。已选用的资料可以随时撤回。",
                    14, PilotUi.MUTED, false));
            // Only the first displayed rows are drawn; the button below adds INITIAL_PAGE more per
            // tap.
            for (int index = 0; index < Math.min(displayed, total); index++) {
                JSONObject row = rows.optJSONObject(index);
                if (row != null) renderMemory(row);
            }
            if (displayed < total) {
                ui.gap(content, 11);
                addButton(content, "查看更多记忆", false, () -> {
                    displayed += INITIAL_PAGE;
                    render(false);
                });
            }
        }

        /**
         * Each stored memory card shows its state, kind, speaker, fact, quote and source. Its
         * buttons open reviewMemory or removeMemory.
         */
        private void renderMemory(JSONObject row) {
            final boolean approved = isApproved(row);
            ui.gap(content, 11);
            LinearLayout item = ui.column();
            item.setPadding(ui.dp(14), ui.dp(12), ui.dp(14), ui.dp(12));
            item.setBackground(ui.surface(PilotUi.WHITE, 14));

            String rowSpeaker = row.optString("speaker", "");
            item.addView(ui.text((approved ? "已选用" : "待核对") + " · " + kindLabel(row.optString("kind"))
                    + (rowSpeaker.isEmpty() ? "" : " · " + rowSpeaker), 13, PilotUi.GREEN, true));
            ui.gap(item, 4);
            item.addView(ui.text(row.optString("fact"), 16, PilotUi.INK, true));
            ui.gap(item, 5);
            item.addView(ui.text(row.optString("quote"), 14, PilotUi.MUTED, false));
            ui.gap(item, 6);
            item.addView(ui.text(row.optString("source"), 12, PilotUi.MUTED, false));

            ui.gap(item, 9);
            LinearLayout actions = ui.row();
            addEqualButton(actions, approved ? "修改或撤回" : "核对并选用", !approved,
                    () -> reviewMemory(row, approved));
            ui.gap(actions, 8);
            addEqualButton(actions, "移除", false, () -> removeMemory(row));
            item.addView(actions, fill());
            content.addView(item, fill());
        }

        /**
         * Examples get a 600-character limit and facts get MAX_FACT. The checkbox starts in the
         * row's current approval state, so saving without touching it keeps that state.
         */
        private void reviewMemory(JSONObject row, boolean alreadyApproved) {
            String kind = row.optString("kind", "fact");
            int limit = "example".equals(kind) ? 600 : MAX_FACT;
            EditText input = field("选用内容", row.optString("fact"), limit, 3);
            CheckBox approve = new CheckBox(host);
            approve.setText("已核对，允许试聊使用");
            approve.setTextColor(PilotUi.INK);
            approve.setChecked(alreadyApproved);
            alert("核对" + kindLabel(kind),
                    "原文 · " + row.optString("source") + "\n" + row.optString("quote"),
                    input, approve, "保存审核结果", dialog -> {
                        String value = input.getText().toString().trim();
                        if (value.isEmpty()) {
                            input.setError("请填写选用内容");
                            return;
                        }
                        updateMemory(row, false, value, approve.isChecked());
                    });
        }

        /**
         * Removing goes through a confirmation showing the fact text; the request itself is sent
         * by updateMemory.
         */
        private void removeMemory(JSONObject row) {
            present(new AlertDialog.Builder(host)
                    .setTitle("移除这条记忆？")
                    .setMessage(row.optString("fact"))
                    .setNegativeButton("取消", null)
                    .setPositiveButton("移除", (dialog, which) -> updateMemory(row, true, "", false))
                    .create());
        }

        /**
         * Dismisses the open dialog first, because review dialogs stay open after their button is
         * tapped. The row's revision goes with both PATCH and DELETE, and the response replaces
         * data.
         */
        private void updateMemory(JSONObject row, boolean remove, String value, boolean approved) {
            if (!current() || busy) return;
            AlertDialog dialog = activeDialog;
            if (dialog != null) dialog.dismiss();
            int revision = row.optInt("revision");
            JSONObject body = remove ? json("revision", revision)
                    : json("revision", revision, "fact", value, "approved", approved);
            busy = true;
            setStatus(remove ? "正在移除…" : "正在保存…", false, false);
            api.request(remove ? "DELETE" : "PATCH", path + "/" + row.optString("id"), body,
                    (response, failure) -> {
                        if (!current()) return;
                        busy = false;
                        if (failure != null || response == null) {
                            String message = failure == null ? "暂时没有收到保存结果。" : failure.message;
                            setStatus(message, true, true);
                            // The memory is gone or changed elsewhere: reload the list, keeping the error shown.
                            if (failure != null && (failure.status == 404 || failure.status == 409)) {
                                api.request("GET", path, null, (refreshed, reloadFailure) -> {
                                    // The reload result is dropped if another request started
                                    // meanwhile, so it cannot overwrite newer data.
                                    if (current() && !busy && refreshed != null && reloadFailure == null) {
                                        data = refreshed;
                                        setStatus(message, true, true);
                                    }
                                });
                            }
                            return;
                        }
                        data = response;
                        setStatus(remove ? "已移除" : approved ? "已选用，可用于试聊" : "已保存为待核对",
                                false, false);
                    });
        }

        /**
         * Builds a scrollable dialog with a message, an input and an optional checkbox. The
         * positive button is given its listener only after show, replacing the default one that
         * would dismiss the dialog, so action can validate and decide when to close it.
         */
        private void alert(String title, String message, EditText input, CheckBox approve,
                           String positive, Consumer<AlertDialog> action) {
            ScrollView scroll = new ScrollView(host);
            LinearLayout body = ui.column();
            body.setPadding(ui.dp(20), ui.dp(8), ui.dp(20), ui.dp(12));
            body.addView(ui.text(message, 14, PilotUi.MUTED, false), fill());
            ui.gap(body, 10);
            body.addView(input, fill());
            if (approve != null) body.addView(approve, fill());
            scroll.addView(body);
            AlertDialog dialog = new AlertDialog.Builder(host)
                    .setTitle(title)
                    .setView(scroll)
                    .setNegativeButton("取消", null)
                    .setPositiveButton(positive, null)
                    .create();
            dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setOnClickListener(view -> action.accept(dialog)));
            present(dialog);
        }

        private Button addButton(LinearLayout parent, String text, boolean primary, Runnable action) {
            Button button = button(text, primary, action);
            parent.addView(button, fill());
            return button;
        }

        private void addEqualButton(LinearLayout parent, String text, boolean primary, Runnable action) {
            parent.addView(button(text, primary, action),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }

        /**
         * Every button reads busy when it is built, so a render during a request shows all actions
         * disabled.
         */
        private Button button(String text, boolean primary, Runnable action) {
            Button button = ui.button(text, primary);
            enable(button, !busy);
            button.setOnClickListener(view -> action.run());
            return button;
        }
    }

    /**
     * The text is excluded from saved view state, from autofill and from keyboard learning, and
     * the length filter enforces max as the user types. A fresh generated id keeps each field
     * distinct.
     */
    private EditText field(String hint, String value, int max, int lines) {
        EditText input = new EditText(host);
        input.setId(View.generateViewId());
        input.setSaveEnabled(false);
        input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        input.setHint(hint);
        input.setTextColor(PilotUi.INK);
        input.setTextSize(16);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});
        input.setInputType((lines > 1 ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0) | InputType.TYPE_CLASS_TEXT);
        input.setImeOptions(EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
        if (lines == 1) input.setSingleLine(true);
        input.setMinLines(lines);
        input.setMaxLines(lines);
        input.setMinHeight(ui.dp(48));
        input.setGravity(Gravity.TOP | Gravity.START);
        input.setPadding(ui.dp(12), ui.dp(10), ui.dp(12), ui.dp(10));
        GradientDrawable surface = ui.surface(PilotUi.WHITE, 12);
        surface.setStroke(ui.dp(1), PilotUi.LINE);
        input.setBackground(surface);
        input.setText(value);
        return input;
    }

    private static LinearLayout.LayoutParams fill() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Disabled buttons are also dimmed, since the platform default may look the same when
     * disabled.
     */
    private static void enable(Button button, boolean enabled) {
        button.setEnabled(enabled);
        button.setAlpha(enabled ? 1 : 0.55f);
    }

    /**
     * Accepts approval given either as a JSON boolean or as the integer 1.
     */
    private static boolean isApproved(JSONObject row) {
        return row.optBoolean("approved") || row.optInt("approved") == 1;
    }

    /**
     * Any kind other than example, including a missing one, is shown as a fact.
     */
    private static String kindLabel(String kind) {
        return "example".equals(kind) ? "说话样例" : "确认的事实";
    }

    /**
     * Arguments must come in key/value pairs with String keys; values go straight into the object,
     * and put failures are rethrown unchecked.
     */
    private static JSONObject json(Object... values) {
        JSONObject object = new JSONObject();
        try {
            for (int index = 0; index < values.length; index += 2) {
                object.put((String) values[index], values[index + 1]);
            }
        } catch (JSONException error) {
            throw new IllegalArgumentException(error);
        }
        return object;
    }
}
