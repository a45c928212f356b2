/*
 * Builds the two screens for adding or editing a family character and drives their server calls.
 * `show` opens the three-step `Wizard` when there is no saved project and the `Form` otherwise.
 * The wizard first collects a name, a relation, an optional photo and a voice choice. It then
 * POSTs a new project and uploads the chosen files one after another through `uploadNext`. Next it
 * reads the project back, patches in the photo ids where they are still empty, and hands the
 * result to chat or voice selection. The form sends only the profile fields that differ from the
 * loaded project, together with its revision, and also shows a completeness score and a delete
 * action that needs the name typed back. Both screens check in every network or picker callback
 * that their root view is still attached before touching state, so late replies are dropped.
 */
package club.lanlerex.family;

import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Editor for family characters: a step-by-step wizard for a new character and a form
 * for creating and editing the saved profile of a character.
 */
final class CharacterEditor {
    /**
     * Red used for failed status text, the delete button and the delete dialog's confirm button.
     */
    private static final int ERROR = Color.rgb(153, 52, 42);
    private static final int BRONZE = Color.rgb(129, 80, 36);
    private static final int BADGE = Color.rgb(246, 235, 217);
    /**
     * Base path for every project request here; `projectPath` appends `/` and an id, and the
     * completeness check appends `/memories` to that.
     */
    private static final String PROJECTS = "/api/studio/projects";

    /**
     * `host` provides navigation, pickers, consent checks and screen installation, and `ui` is
     * read from it once so both screens share the same view helpers.
     */
    private final FamilyActivity host;
    private final FamilyApi api;
    private final PilotUi ui;

    CharacterEditor(FamilyActivity host, FamilyApi api) {
        this.host = host;
        this.api = api;
        this.ui = host.ui;
    }

    /**
     * Builds a fresh wizard or form on each call, so no input or upload state carries over from an
     * earlier visit.
     */
    void show(JSONObject savedProject) {
        if (savedProject == null) new Wizard().show();
        else new Form(savedProject).show();
    }

    /**
     * Returns a styled text box whose generated id lets labels and next-focus links refer to it.
     * For example, `field(hint, 6000, 3, 104)` gives a multi-line box that shows at least three
     * lines, grows to six, holds at most 6000 characters and is at least 104dp tall. Passing
     * `lines` of 1 gives a single-line, vertically centred box instead.
     */
    private EditText field(String hint, int maxLength, int lines, int minimumDp) {
        EditText input = new EditText(host);
        input.setId(View.generateViewId());
        input.setTextSize(16f);
        input.setTextColor(PilotUi.INK);
        input.setHintTextColor(PilotUi.MUTED);
        input.setHint(hint);
        int typeSentences = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        // The multi-line flag is added only when more than one line is requested; otherwise Enter
        // acts as an IME action instead of inserting a newline.
        input.setInputType(typeSentences | (lines > 1 ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0));
        // The length filter caps the text at `maxLength` characters.
        input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
        if (lines == 1) {
            input.setSingleLine(true);
            input.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        } else {
            input.setMinLines(lines);
            // Caps the visible height at six lines; longer text scrolls inside the box.
            input.setMaxLines(6);
            input.setGravity(Gravity.TOP | Gravity.START);
        }
        input.setMinimumHeight(ui.dp(minimumDp));
        input.setPadding(ui.dp(14), ui.dp(12), ui.dp(14), ui.dp(12));
        GradientDrawable background = ui.surface(PilotUi.WHITE, 12);
        // State lists take the first matching entry, so the focused state must come before the
        // empty set, which matches every state; with the order swapped the border would never turn
        // green.
        ColorStateList stroke = new ColorStateList(
        new int[][] {{android.R.attr.state_focused}, {}},
        new int[] {PilotUi.GREEN, PilotUi.LINE});
        background.setStroke(ui.dp(1), stroke);
        input.setBackground(background);
        // Keeps autofill services from offering suggestions in these free-text fields.
        input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        return input;
    }

    /**
     * Adds a bold label above the input and links them for accessibility through the input's id,
     * which `field` always assigns.
     */
    private void labeled(LinearLayout parent, String label, EditText input) {
        TextView text = ui.text(label, 16f, PilotUi.INK, true);
        text.setLabelFor(input.getId());
        parent.addView(text, fill());
        ui.gap(parent, 7);
        parent.addView(input, fill());
    }

    /**
     * Adds the label, the input and a muted hint line below; an empty hint still adds an empty
     * text view.
     */
    private void guided(LinearLayout parent, String label, EditText input, String hint) {
        labeled(parent, label, input);
        ui.gap(parent, 5);
        parent.addView(ui.text(hint, 13f, PilotUi.MUTED, false), fill());
    }

    private static LinearLayout.LayoutParams fill() {
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    }
    private static String projectPath(String id) {
        return PROJECTS + "/" + id;
    }
    /**
     * Trims the text, so an input holding only spaces counts as empty in validation and in change
     * detection.
     */
    private static String input(EditText field) {
        return field.getText().toString().trim();
    }
    /**
     * Maps a null object, a missing key and an explicit JSON null all to `""`, so they compare
     * equal to an empty input box.
     */
    private static String value(JSONObject object, String key) {
        return object == null || object.isNull(key) ? "" : object.optString(key, "");
    }
    /**
     * Writes `next` only when it differs from the previous value. With previous
     * `{"habits":"tea"}`, a next value of `"tea"` is left out, `""` is sent to clear the field,
     * and `"coffee"` is sent. With a null previous object, every non-empty value is written and
     * empty ones are skipped.
     */
    private static void putIfChanged(JSONObject payload, JSONObject previous, String key, String next) throws JSONException {
        if (!value(previous, key).equals(next)) payload.put(key, next);
    }

    /**
     * Three-step creation flow whose views are rebuilt from the fields below on every `paint`, so
     * the text boxes, chosen photo and recording survive moving between steps.
     */
    private final class Wizard {
        private final FrameLayout root = new FrameLayout(host);
        private final ScrollView scroll = new ScrollView(host);
        private final LinearLayout content = ui.column();
        private final EditText name = field("例如：奶奶", 80, 1, 54);
        private final EditText relation = field("例如：外婆", 80, 1, 54);
        private final MaterialUpload uploader = new MaterialUpload(host, api);
        /**
         * Account captured when the wizard opens; `active()` compares it with the current account,
         * so replies that arrive after an account switch are ignored.
         */
        private final String account = host.chatAccountId();
        /**
         * Generated once per wizard and sent as `client_project_id` on every POST attempt, so
         * retries from this wizard carry the same value.
         */
        private final String clientId = UUID.randomUUID().toString();
        /**
         * Records that the in-app rights dialog was accepted, so it is shown at most once per
         * wizard; `host.requireServiceConsent` is still called on every confirm.
         */
        private boolean consent;
        private final String[] relations = {"妈妈", "爸爸", "奶奶", "爷爷", "外婆", "外公"};
        /**
         * Current step, from 1 to 3; the title, the body builder and the buttons are all chosen
         * from it.
         */
        private int step = 1;
        /**
         * Holds `""` (no voice), `"clone"` (upload a recording) or `"catalog"` (pick from the
         * library).
         */
        private String voiceChoice = "";
        private Uri photoUri;
        /**
         * Decoded preview of `photoUri`, kept so that `paint` can show it again without decoding.
         */
        private Bitmap preview;
        private Uri recordingUri;
        /**
         * Either `"audio"` or `"video"`; it is passed on as the material kind when the recording
         * is uploaded.
         */
        private String recordingKind = "";
        /**
         * Empty until the POST returns an id. Once set, later commits skip creation and only
         * continue the uploads.
         */
        private String projectId = "";
        private String uploadedPhoto = "";
        /**
         * Material ids returned by the uploads; a non-empty value marks that file as done, so
         * `uploadNext` skips it on a retry.
         */
        private String uploadedVoice = "";
        /**
         * Rebuilt by each `paint`; upload progress writes straight into the current instance
         * instead of repainting.
         */
        private TextView feedback;
        private String status = "";
        private boolean working;
        /**
         * Set when `commit` starts. It locks the voice choices, swaps the back and primary labels,
         * and makes back leave the wizard instead of stepping back.
         */
        private boolean requested;
        /**
         * Chooses the red or muted colour for `status` when `feedback` is built.
         */
        private boolean error;

        /**
         * Lets the root take focus before its children, so `showStep` can pull focus away from a
         * text box; `back` is also registered as the system back action.
         */
        void show() {
            root.setBackgroundColor(PilotUi.PAPER);
            root.setFocusableInTouchMode(true);
            root.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
            content.setPadding(ui.dp(23), ui.dp(20), ui.dp(23), ui.dp(30));
            scroll.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
            root.addView(scroll, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
            host.install(root, this::back);
            paint();
        }
        /**
         * True only while the wizard is on screen and the same non-empty account is signed in;
         * every callback checks this before touching state.
         */
        private boolean active() {
            return root.isAttachedToWindow() && !account.isEmpty()
            && account.equals(host.chatAccountId());
        }
        /**
         * Clears and rebuilds the whole step from state, so any state change must be followed by a
         * call here (`progress` and `showStep` both do it).
         */
        private void paint() {
            content.removeAllViews();
            // Reads "back" on step 1 or after a request has started, and "previous step"
            // otherwise, matching what `back()` will do.
            Button back = ui.button(step == 1 || requested ? "‹ 返回" : "‹ 上一步", false);
            back.setEnabled(!working);
            back.setOnClickListener(v -> back());
            content.addView(back, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
            ui.gap(content, 20);
            content.addView(ui.text("新建人物 · " + step + " / 3", 14f, BRONZE, true));
            TextView title = ui.text(step == 1 ? "平时怎么称呼？"
            : step == 2 ? "选一张人物照片" : "想听到什么声音？",
            27f, PilotUi.INK, true);
            // Accessibility headings exist only from API 28, hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) title.setAccessibilityHeading(true);
            content.addView(title, fill());
            ui.gap(content, 17);
            if (step == 1) basics();
            else if (step == 2) photo();
            else voice();
            feedback = ui.text(status, 14f, error ? ERROR : PilotUi.MUTED, false);
            feedback.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            feedback.setVisibility(status.isEmpty() ? View.GONE : View.VISIBLE);
            content.addView(feedback, fill());
            ui.gap(content, 14);
            // Steps 1 and 2 get a forward button; step 2's is enabled only after a photo preview
            // has loaded and set `photoUri`.
            if (step < 3) {
                Button next = action(content, step == 1 ? "下一步" : "确认照片并继续", true, () -> {
                    // Only step 1 is validated; the photo step can be skipped through its
                    // secondary button.
                    if (step == 1 && !validateBasics()) return;
                    showStep(step + 1);
                });
                next.setEnabled(!working && (step == 1 || photoUri != null));
                if (step == 1) action(content, "先看林叔演示", false, host::openDemo);
                if (step == 2) action(content, "先不上传照片", false, () -> {
                    // Skipping clears any chosen photo, so `uploadNext` will not upload one.
                    photoUri = null; preview = null; showStep(3);
                });
            } else {
                // Label trace: while working it shows a wait message; after a request it offers a
                // retry; otherwise it depends on `voiceChoice`, for example `"catalog"` offers to
                // listen and pick a voice, and `""` offers to finish and chat.
                String label = working ? "请稍候…"
                : requested ? "重试并继续"
                : "catalog".equals(voiceChoice) ? "试听并挑选声线"
                : "clone".equals(voiceChoice) ? "试听录音并确认制作"
                : "完成并开始聊天";
                action(content, label, true, () -> {
                    // After a request, a retry is allowed even with no voice choice; before that,
                    // a choice is required or the text-chat button must be used.
                    if (requested || !voiceChoice.isEmpty()) confirm();
                    else progress("请选择声音来源，也可以先开始文字聊天。", false, true);
                });
                // Clears the voice choice so that `finish` opens chat instead of voice selection.
                if (!requested) action(content, "先开始文字聊天", false, () -> {voiceChoice = ""; confirm();});
            }
        }

        /**
         * Adds a full-width button followed by an 8dp gap. It is disabled while working and
         * returned so callers can change its state further.
         */
        private Button action(LinearLayout parent, String text, boolean primary, Runnable run) {
            Button button = ui.button(text, primary);
            button.setEnabled(!working);
            button.setOnClickListener(v -> run.run());
            parent.addView(button, fill());
            ui.gap(parent, 8);
            return button;
        }

        private void basics() {
            content.addView(ui.text("填好称呼、放一张照片，就能开始聊天啦。更多记忆和习惯，以后随时可以慢慢补充。",
            15f, PilotUi.MUTED, false), fill());
            ui.gap(content, 12);
            guided(content, "人物称呼（必填）", name, "填写你平时叫他的称呼。");
            // IME "next" moves focus to the relation box through the forward focus id.
            name.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            name.setNextFocusForwardId(relation.getId());
            ui.gap(content, 13);
            guided(content, "和你的关系（必填）", relation, "");
            // Lays the preset relations out three per row; the inner loop reads `relations[j]`
            // with no bounds check, so the array length must stay a multiple of three.
            for (int i = 0; i < relations.length; i += 3) {
                LinearLayout line = ui.row();
                for (int j = i; j < i + 3; j++) {
                    String preset = relations[j];
                    Button chip = ui.button(preset, false);
                    // Each chip captures its own `preset` and fills the relation box with it.
                    chip.setOnClickListener(v -> relation.setText(preset));
                    line.addView(chip,
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                    if (j < i + 2) ui.gap(line, 6);
                }
                content.addView(line, fill());
                ui.gap(content, 5);
            }
        }
        /**
         * Checks the name first, then the relation, and focuses and marks the first empty one;
         * trimmed input means spaces alone do not pass.
         */
        private boolean validateBasics() {
            if (input(name).isEmpty()) {
                name.requestFocus();
                name.setError("请输入人物称呼");
                return false;
            }
            if (input(relation).isEmpty()) {
                relation.requestFocus();
                relation.setError("请填写或选择和你的关系");
                return false;
            }
            return true;
        }
        private void photo() {
            content.addView(ui.text("选一张五官清晰的正面单人照，眼神越自然，通话时越像本人哦。确认后也会用作聊天头像。",
            15f, PilotUi.MUTED, false), fill());
            ui.gap(content, 10);
            // The preview appears only after a successful decode; a failed decode leaves any
            // earlier photo and preview in place.
            if (preview != null) {
                ImageView picture = new ImageView(host);
                picture.setScaleType(ImageView.ScaleType.FIT_CENTER);
                picture.setImageBitmap(preview);
                picture.setContentDescription("已选照片预览");
                content.addView(picture,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(235)));
                ui.gap(content, 10);
            }
            action(content, photoUri == null ? "从相册选择照片" : "更换照片", false,
            () -> host.pickPhotoUri(uri -> {
                // Ignores a cancelled pick (null uri), a closed wizard, or a result that arrives
                // after the user has left step 2.
                if (uri == null || !active() || step != 2) return;
                progress("正在读取照片预览…", true, false);
                // Decodes a preview first; `photoUri` is taken only when decoding succeeds, so the
                // forward button stays disabled for unreadable files.
                host.previewSelectedPhoto(uri, bitmap -> {
                        if (active() && step == 2) {
                            if (bitmap == null) progress(
                            "这张照片有点大或格式识别不了，麻烦换一张相册里清晰的 JPG / PNG 照片试试。",
                            false, true);
                            else {photoUri = uri; preview = bitmap; progress("", false, false);}
                        } else if (bitmap != null) bitmap.recycle();
                });
            }));
        }

        private void voice() {
            content.addView(ui.text(
            "找不到以前的录音也没关系，可以在下方温暖方言声线库里，挑一个最像 TA 的声音。",
            15f, PilotUi.MUTED, false), fill());
            ui.gap(content, 10);
            // The selected source is drawn as the primary button; tapping either one only records
            // the choice and repaints.
            Button clone = action(content, "上传亲人录音或视频来复刻",
            "clone".equals(voiceChoice), () -> {voiceChoice = "clone"; paint();});
            Button library = action(content, "试听并选用温暖方言声线",
            "catalog".equals(voiceChoice), () -> {voiceChoice = "catalog"; paint();});
            // Once a request has started, the voice source can no longer change, because the
            // uploads already depend on it.
            if (requested) {clone.setEnabled(false); library.setEnabled(false);}
            if ("clone".equals(voiceChoice)) {
                content.addView(ui.text(recordingUri == null
                ? "找一段 5～20 秒亲人清晰说话的语音或视频，尽量安静、没有背景音乐。选好后可以试听，再决定是否制作。"
                : "已选" + ("audio".equals(recordingKind) ? "录音" : "视频") + "。接下来可以试听并确认制作。",
                14f, PilotUi.MUTED, false), fill());
                // The file pickers are hidden after a request starts, so a retry reuses the
                // recording that was already chosen.
                if (!requested) {
                    ui.gap(content, 8);
                    action(content, "选择录音", false, () -> pickRecording("audio"));
                    action(content, "选择视频", false, () -> pickRecording("video"));
                }
            }
        }

        /**
         * Stores the picked document only if the wizard is still on step 3; `kind` decides both
         * the accepted types and the later upload kind.
         */
        private void pickRecording(String kind) {
            host.pickDocument(CharacterMaterials.uploadTypes(kind), uri -> {
                if (active() && step == 3 && uri != null) {
                    recordingUri = uri;
                    recordingKind = kind;
                    paint();
                }
            });
        }

        /**
         * Hides the keyboard, resets the status line, rebuilds the page, moves focus to the root
         * and scrolls to the top, so each step opens clean.
         */
        private void showStep(int nextStep) {
            hideKeyboard();
            step = nextStep;
            status = ""; error = false; paint(); root.requestFocus(); scroll.scrollTo(0, 0);
        }

        private void hideKeyboard() {
            InputMethodManager input = host.getSystemService(InputMethodManager.class);
            if (input != null) input.hideSoftInputFromWindow(root.getWindowToken(), 0);
        }

        /**
         * Single path for status changes: it sets the message, the busy flag and the error colour,
         * then repaints so that buttons pick up `working`.
         */
        private void progress(String message, boolean busy, boolean failed) {
            status = message; working = busy; error = failed; paint();
        }

        /**
         * Ignored while busy or inactive. A clone choice without a recording stops here with an
         * error before any dialog opens.
         */
        private void confirm() {
            if (working || !active()) return;
            if ("clone".equals(voiceChoice) && recordingUri == null) {
                progress("请先选择一段亲人录音或视频，也可以先开始文字聊天。", false, true); return;
            }
            hideKeyboard();
            // After the first acceptance only the host's service consent is asked; declining it
            // runs an empty action and leaves the wizard as it is.
            if (consent) host.requireServiceConsent(this::commit, () -> {});
            else new AlertDialog.Builder(host).setTitle("确认使用人物资料")
            .setMessage("我有权使用并提交这些人物资料，已取得所需授权。复刻声音还须试听片段并单独确认制作。")
            .setNegativeButton("取消", null)
            .setPositiveButton("我确认，继续", (dialog, which) -> {
                    consent = true; host.requireServiceConsent(this::commit, () -> {});
            }).show();
        }

        /**
         * Resumes wherever an earlier attempt stopped. Without a project id it POSTs first; with
         * one it goes straight to `uploadNext`, so a retry does not send a second create request.
         */
        private void commit() {
            if (!active() || working) return;
            requested = true;
            progress(projectId.isEmpty() ? "正在建立人物…" : "正在保存所选材料…", true, false);
            if (!projectId.isEmpty()) {uploadNext(); return;}
            api.request("POST", PROJECTS, CharacterMaterials.json(
            "name", input(name), "profile", CharacterMaterials.json("relationship", input(relation)),
            "authorized", true, "client_project_id", clientId), (response, error) -> {
                    if (!active()) return;
                    // Success requires a non-empty `id`; a missing id is treated like a failure.
                    if (error == null && response != null && !response.optString("id").isEmpty()) {
                        projectId = response.optString("id"); uploadNext();
                    } else {
                        // Client errors other than 408 clear `requested`, so the user can go back
                        // and edit. Timeouts, server errors and missing replies keep the wizard in
                        // retry mode.
                        if (error != null && error.status >= 400 && error.status < 500 && error.status != 408)
                        requested = false;
                        progress(error == null ? "没有收到确认，请重试。" : error.message, false, true);
                    }
            });
        }

        /**
         * Chains the work one item at a time: the photo, then the recording, then `loadProject`.
         * Each successful upload stores its id and calls back in here. For example, if the photo
         * uploaded but the voice failed, a retry uploads only the voice.
         */
        private void uploadNext() {
            if (photoUri != null && uploadedPhoto.isEmpty()) {upload("photo", photoUri, "照片"); return;}
            if ("clone".equals(voiceChoice) && uploadedVoice.isEmpty()) {
                // `recordingKind` (`"audio"` or `"video"`) serves as the material kind of the
                // upload.
                upload(recordingKind, recordingUri, "声音素材"); return;
            }
            loadProject();
        }

        private void upload(String kind, Uri uri, String label) {
            // Progress below zero means unknown and shows only an ellipsis; otherwise the
            // percentage is appended, for example " · 40%".
            uploader.upload(projectId, kind, uri, percent -> {
                // Writes into the current `feedback` view instead of calling `progress`, so the
                // page is not rebuilt on every progress tick.
                if (active()) feedback.setText("正在保存" + label + (percent < 0
                ? "…" : " · " + percent + "%"));
            }, (response, error) -> {
                    if (!active()) return;
                    // A reply without an `id` counts as unconfirmed even when no error was
                    // reported.
                    String materialId = response == null ? "" : response.optString("id");
                    if (error == null && !materialId.isEmpty()) {
                        if ("photo".equals(kind)) uploadedPhoto = materialId;
                        else uploadedVoice = materialId;
                        uploadNext();
                    } else progress((error == null ? label + "未确认保存。" : error.message)
                    + " 所选资料仍在，可重试。", false, true);
            });
        }

        /**
         * Reads the created project back. When a photo was uploaded and either photo slot is still
         * empty, it PATCHes first and finishes with the patched copy.
         */
        private void loadProject() {
            String path = projectPath(projectId);
            api.request("GET", path, null, (response, error) -> {
                    if (!active()) return;
                    JSONObject loaded = response == null ? null : response.optJSONObject("project");
                    if (error != null || loaded == null) {
                        progress(error == null ? "暂时无法读取人物，请重试。" : error.message, false, true); return;
                    }
                    if (!uploadedPhoto.isEmpty() && (value(loaded.optJSONObject("profile"), "avatar_photo_id").isEmpty()
                    || value(loaded.optJSONObject("tuning"), "reference_photo_id").isEmpty())) {
                        JSONObject profile = loaded.optJSONObject("profile");
                        JSONObject tuning = loaded.optJSONObject("tuning");
                        // Only the empty slots are filled. For example, if the avatar is already
                        // set and the reference photo is not, the body carries an empty `profile`
                        // and `tuning` `{reference_photo_id: <photo id>}`, plus the revision that
                        // was just read.
                        JSONObject body = CharacterMaterials.json("revision", loaded.optInt("revision"),
                        "profile", value(profile, "avatar_photo_id").isEmpty()
                        ? CharacterMaterials.json("avatar_photo_id", uploadedPhoto) : new JSONObject(),
                        "tuning", value(tuning, "reference_photo_id").isEmpty()
                        ? CharacterMaterials.json("reference_photo_id", uploadedPhoto) : new JSONObject());
                        api.request("PATCH", path, body, (patched, updateError) -> {
                                if (!active()) return;
                                JSONObject project = patched == null ? null
                                : patched.optJSONObject("project");
                                if (updateError != null || project == null) progress(updateError == null
                                ? "照片已上传，暂未确认头像保存。请重试。"
                                : updateError.message, false, true);
                                else finish(project);
                        });
                        return;
                    }
                    finish(loaded);
            });
        }

        /**
         * No voice choice opens chat directly; any choice passes the project and the uploaded
         * voice id to the host, which is still `""` for a catalog choice.
         */
        private void finish(JSONObject project) {
            if (voiceChoice.isEmpty()) host.openChat(project);
            else host.chooseWizardVoice(project, uploadedVoice);
        }

        /**
         * Does nothing while working and steps back before any request. With no name, photo or
         * recording it leaves at once; otherwise it asks before leaving, since unsent files would
         * be lost.
         */
        private void back() {
            if (working) return;
            if (!requested && step > 1) {showStep(step - 1); return;}
            if (input(name).isEmpty() && photoUri == null && recordingUri == null) {host.home(); return;}
            new AlertDialog.Builder(host).setTitle("退出新建人物？")
            .setMessage("已保存的资料可以在人物页查看。未上传的文件需要重新选择。")
            .setNegativeButton("继续填写", null)
            .setPositiveButton("退出", (dialog, which) -> host.home()).show();
        }
    }

    /** Small person mark: a head and shoulders on a bronze tile. */
    private final class PersonGlyph extends View {
        /**
         * Reused on every frame; the anti-alias flag smooths the circle and the curves.
         */
        private final android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        private final android.graphics.Path shoulders = new android.graphics.Path();

        PersonGlyph() {
            super(host);
            setBackground(ui.surface(BRONZE, 11));
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            paint.setColor(Color.rgb(255, 245, 225));
        }

        /**
         * Scales the canvas so the drawing uses a fixed 40×40 grid whatever the view size; in a
         * 39dp view each unit is 39/40 of a dp. The save and restore keep that scale from reaching
         * later drawing.
         */
        @Override protected void onDraw(android.graphics.Canvas canvas) {
            super.onDraw(canvas);
            canvas.save();
            canvas.scale(getWidth() / 40f, getHeight() / 40f);
            canvas.drawCircle(20f, 14.5f, 4.9f, paint);
            // Rewinds the shared path before rebuilding it, so shapes from earlier frames do not
            // pile up.
            shoulders.rewind();
            shoulders.moveTo(10f, 29.5f);
            shoulders.cubicTo(10f, 25f, 14f, 22f, 20f, 22f);
            shoulders.cubicTo(26f, 22f, 30f, 25f, 30f, 29.5f);
            shoulders.close();
            canvas.drawPath(shoulders, paint);
            canvas.restore();
        }
    }

    /**
     * Links the stored `life_status` string to its label; declaration order is also the order of
     * the picker dialog.
     */
    private enum LifeStatus {
        UNSET("", "未填写"), LIVING("living", "在世"), DECEASED("deceased", "已离世");
        final String value; final String label;
        LifeStatus(String value, String label) {this.value = value; this.label = label;}
        /**
         * Any unknown, missing or empty value maps to `UNSET`, so unrecognised stored values show
         * as not filled in.
         */
        static LifeStatus fromValue(String value) {
            for (LifeStatus status : values()) if (status.value.equals(value)) return status;
            return UNSET;
        }
    }

    /**
     * Edit screen for a saved character; each text box matches one `profile` key in `populate` and
     * `submit`, apart from the name, which lives at the project's top level.
     */
    private final class Form {
        private final FrameLayout root = new FrameLayout(host);
        private final LinearLayout content = ui.column();
        private final LinearLayout supplemental = ui.column();
        private final EditText name = field("例如：林叔", 80, 1, 54);
        private final EditText lifeSetting = field("例如：河南农村的自家院子", 120, 1, 54);
        private final EditText occupation = field("例如：乡村小学老师，已退休", 120, 1, 54);
        private final EditText expressions = field("例如：我说「累死了」，他回「中，你先歇着，饭好了叫你」。", 6000, 3, 104);
        private final EditText addressStyle = field("例如：我叫他叔，他叫我小明。对我直接，对外人客气。", 300, 2, 78);
        private final EditText toneSituations = field("例如：平时爱打趣；说到看病或借钱就很认真，先问清缘由。", 600, 2, 78);
        private final EditText avoidExamples = field("例如：他不说「我理解你的感受」，只会说「中，你歇着」。", 600, 2, 78);
        private final EditText relationship = field("例如：是我母亲的哥哥", 80, 1, 54);
        /**
         * Opens a single-choice dialog instead of taking typed text; its label always shows the
         * current `lifeStatus`.
         */
        private final Button lifeStatusChoice = ui.button(LifeStatus.UNSET.label, false);
        private final EditText biography = field("例如：在村里教过书；院里的是柿子树。", 12000, 3, 104);
        private final EditText habits = field("例如：早晨到菜园，午饭后泡一壶茶。", 6000, 3, 104);
        private final EditText dialect = field("例如：河南话，偶尔夹几句方言", 80, 1, 54);
        private final EditText targetAge = field("例如：65 岁", 40, 1, 54);
        private final EditText signature = field("例如：路还长，慢慢走。", 100, 1, 54);
        private final EditText intro = field("例如：爱种菜，也爱跟家人聊聊家常。", 300, 2, 78);
        /**
         * Text comes from `actionLabel` and is refreshed after each `populate`, because ownership
         * is known only then.
         */
        private final Button primary = ui.button("", true);
        private final Button more = ui.button("展开更多人物细节", false);
        private final Button avatar = ui.button("选择聊天头像", false);
        private final Button photos = ui.button("人物形象 · 上传参考照并确认", false);
        private final Button memories = ui.button("微信聊天记录 · 导入并核对", false);
        private final Button audio = ui.button("人物声音 · 试听并确认", false);
        private final Button videos = ui.button("视频 · 上传或分析", false);
        private final Button reload = ui.button("查看最新资料", false);
        private final Button delete = ui.button("删除人物", false);
        private final TextView status = ui.text("", 13f, PilotUi.MUTED, false);
        private final TextView completeness = ui.text("", 16f, PilotUi.INK, true);
        /**
         * Horizontal bar for the completeness score, hidden until `loadCompleteness` sets it.
         */
        private final ProgressBar completenessBar = new ProgressBar(host, null,
        android.R.attr.progressBarStyleHorizontal);
        /**
         * Fixed at construction and true only for a null project; it decides the create notices,
         * the POST-versus-PATCH choice and what the primary button targets.
         */
        private final boolean creating;
        /**
         * Replaced by a successful `load`; `loadCompleteness` compares against it to drop memory
         * replies meant for an earlier copy.
         */
        private JSONObject project;
        /**
         * Set by `setBusy` during requests; submit, delete, back and the life status picker all
         * ignore taps while it is true.
         */
        private boolean busy;
        private LifeStatus lifeStatus = LifeStatus.UNSET;

        /**
         * A null project means creation; otherwise the given project is shown or loaded in `show`.
         */
        Form(JSONObject savedProject) {this.project = savedProject; this.creating = savedProject == null;}
        void show() {
            root.setBackgroundColor(PilotUi.PAPER);
            root.setFocusableInTouchMode(true);
            root.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
            // Caps the measured width at 540dp while keeping the parent's measure mode; with the
            // root's horizontal centring, an 800dp-wide screen gets a centred 540dp column.
            ScrollView scroll = new ScrollView(host) {
                @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    int maximum = ui.dp(540);
                    int requested = View.MeasureSpec.getSize(widthMeasureSpec);
                    super.onMeasure(View.MeasureSpec.makeMeasureSpec(Math.min(requested, maximum),
                    View.MeasureSpec.getMode(widthMeasureSpec)), heightMeasureSpec);
                }
            };
            scroll.setVerticalScrollBarEnabled(false);
            root.addView(scroll, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
            Gravity.TOP | Gravity.CENTER_HORIZONTAL));
            content.setPadding(ui.dp(22), ui.dp(20), ui.dp(22), ui.dp(28));
            scroll.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
            LinearLayout top = ui.row();
            top.setGravity(Gravity.CENTER_VERTICAL);
            Button back = ui.button("‹", false);
            back.setTextSize(23f);
            back.setContentDescription("返回首页");
            back.setOnClickListener(v -> goHome());
            top.addView(back, new LinearLayout.LayoutParams(ui.dp(48), ViewGroup.LayoutParams.WRAP_CONTENT));
            ui.gap(top, 11);
            top.addView(ui.text(host.getString(R.string.app_name), 20f, PilotUi.INK, true),
            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // Hidden until `populate` sees `is_owner`, so non-owners and unloaded projects never
            // show delete.
            delete.setTextColor(ERROR);
            delete.setTextSize(14f);
            delete.setVisibility(View.GONE);
            delete.setOnClickListener(v -> confirmDelete());
            top.addView(delete);
            content.addView(top, fill());
            ui.gap(content, 28);
            LinearLayout header = ui.row();
            header.setGravity(Gravity.CENTER_VERTICAL);
            header.addView(new PersonGlyph(), new LinearLayout.LayoutParams(ui.dp(39), ui.dp(39)));
            TextView title = ui.text("完善记忆与性格", 25f, PilotUi.INK, true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) title.setAccessibilityHeading(true);
            LinearLayout.LayoutParams titleParameters =
            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            titleParameters.setMarginStart(ui.dp(11));
            header.addView(title, titleParameters);
            TextView badge = ui.text("云端纪念", 12f, BRONZE, true);
            badge.setGravity(Gravity.CENTER);
            badge.setPadding(ui.dp(9), ui.dp(5), ui.dp(9), ui.dp(5));
            badge.setBackground(ui.surface(BADGE, 20));
            header.addView(badge, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
            content.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
            ui.gap(content, 10);
            content.addView(ui.text("先写下你习惯的称呼和你们的关系。照片、声音和回忆可以慢慢添。",
            15f, PilotUi.MUTED, false));
            ui.gap(content, 14);
            content.addView(completeness, fill());
            content.addView(completenessBar,
            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(14)));
            completenessBar.setMax(8);
            completenessBar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            // The bar stays hidden until `loadCompleteness` runs for a loaded project.
            completenessBar.setVisibility(View.GONE);
            // The notice about AI-generated looks and voices appears only when creating.
            if (creating) {
                ui.gap(content, 10);
                content.addView(ui.text("AI 生成须知", 15f, PilotUi.GREEN, true));
                content.addView(ui.text("AI 形象根据参考照生成，五官、表情和细节可能与原照有差异。合成或复刻的声音与本人实际声音也可能不同，请先试听再确认。短视频和通话中的动作、口型也可能不同。请仅使用本人或已取得本人授权的照片、录音和视频。",
                14f, PilotUi.MUTED, false));
            }
            section("人物资料", "先告诉我们这个人是谁、和你是什么关系。其他资料可以分次补充。");
            guided(content, "人物称呼（必填）", name, "例如：林叔");
            name.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            name.setNextFocusForwardId(relationship.getId());
            ui.gap(content, 14);
            guided(content, "和你的关系（必填）", relationship, "例如：是我母亲的哥哥，我平时叫他叔。");
            relationship.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            relationship.setNextFocusForwardId(targetAge.getId());
            ui.gap(content, 14);
            addLifeStatusChoice();
            section("上传资料", "在这里确认人物的形象和声音，以后发照片、发语音和通话都会沿用。只聊文字时可以跳过。");
            guided(content, "亲人年龄段（选填）", targetAge, "比如六十多岁。我们会推荐相近的声音，你也可以试听后另选。");
            targetAge.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            targetAge.setNextFocusForwardId(dialect.getId());
            ui.gap(content, 10);
            // Each material button saves the profile through `submit` first and then opens that
            // material screen.
            materialEntry(photos, Destination.PHOTO, "清晰的单人照可以直接用作人物形象，也可以按需修复老照片或生成 AI 形象。");
            guided(content, "方言和用词（选填）", dialect, "例如：说重庆话。试听时可听到当前音色的实际效果。");
            dialect.setImeOptions(EditorInfo.IME_ACTION_DONE);
            ui.gap(content, 10);
            materialEntry(audio, Destination.AUDIO, "可以试听并挑选声音，也可以上传已获授权的录音，留住熟悉的声线。");
            materialEntry(videos, Destination.VIDEO, "可以从视频里选择一段清楚的独白，也可以分析人物的表情和动作。");
            section("聊天名片 · 选填", "在聊天页面显示头像、签名和简介。");
            // The avatar button also goes to the photo material screen; its label switches in
            // `populate` once an avatar id exists.
            materialEntry(avatar, Destination.PHOTO, "头像可以和生成照片时使用的人物形象不同。");
            guided(content, "个性签名（选填）", signature, "例如：有空回来吃饭。");
            signature.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            signature.setNextFocusForwardId(intro.getId());
            ui.gap(content, 14);
            guided(content, "聊天名片简介（选填）", intro, "例如：退休后喜欢种菜，爱聊家常。");
            more.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
            more.setText("展开记忆与性格  ＋");
            // Toggles the extra section. When collapsing while a field inside has focus, it hides
            // the keyboard and moves focus to the root, so typing does not go into a hidden box.
            more.setOnClickListener(v -> {
                    boolean expanded = supplemental.getVisibility() != View.VISIBLE;
                    if (!expanded && supplemental.hasFocus()) {
                        hideKeyboard(); root.requestFocus();
                    }
                    supplemental.setVisibility(expanded ? View.VISIBLE : View.GONE);
                    more.setText(expanded ? "收起记忆与性格  −" : "展开记忆与性格  ＋");
            });
            ui.gap(content, 16); content.addView(more, fill());
            ui.gap(supplemental, 14);
            guided(supplemental, "记忆里熟悉的环境", lifeSetting, "比如老家院子、暖和的客厅。生成生活照和短片时会用到这里的描述。");
            ui.gap(supplemental, 14);
            guided(supplemental, "平时互相怎么叫", addressStyle, "例如：我叫他叔，他叫我小明，跟我说话不客套。");
            ui.gap(supplemental, 14);
            guided(supplemental, "他平时怎么回话", expressions, "例如：我说「累死了」，他回「中，你先歇着」。");
            ui.gap(supplemental, 14);
            guided(supplemental, "什么时候打趣，什么时候认真", toneSituations, "例如：闲聊会打趣，说到看病或借钱就认真。");
            ui.gap(supplemental, 14);
            guided(supplemental, "哪些话他不会这样说", avoidExamples, "例如：不说「我理解你的感受」，只说「中，你歇着」。");
            ui.gap(supplemental, 17);
            guided(supplemental, "职业或退休前职业（建议填）", occupation, "例如：退休的乡村小学老师。");
            occupation.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            occupation.setNextFocusForwardId(habits.getId());
            ui.gap(supplemental, 16);
            guided(supplemental, "能确认的日常习惯（建议填）", habits, "例如：早晨去看菜园，午饭后泡一壶茶。");
            ui.gap(supplemental, 16);
            guided(supplemental, "能确认的经历和细节（建议填）", biography,
            "例如：小时候他常给我们切西瓜。不确定的事先别写成事实。");
            ui.gap(supplemental, 16);
            materialEntry(supplemental, memories, Destination.MEMORY,
            "选出本人在微信记录里的昵称，确认后才会把原话保存为记忆。拿不准的话可以跳过。");
            // Starts collapsed, but `populate` still fills these boxes and `submit` still reads
            // them, so hidden values are kept.
            supplemental.setVisibility(View.GONE);
            content.addView(supplemental, fill());
            ui.gap(content, 18);
            if (creating) {
                content.addView(ui.text("资料会保存在这个人物下，以后可以回来调整。", 13f, PilotUi.MUTED, false));
                ui.gap(content, 12);
            }
            status.setVisibility(View.GONE);
            status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            content.addView(status, fill());
            reload.setVisibility(View.GONE);
            // Asks first because `load` ends in `populate`, which overwrites every box with the
            // server copy.
            reload.setOnClickListener(v -> new AlertDialog.Builder(host)
                .setTitle("查看最新资料？").setMessage("会用最新资料替换本页尚未保存的输入。")
                .setNegativeButton("继续编辑", null).setPositiveButton("重新加载", (dialog, which) -> load()).show());
            content.addView(reload, fill());
            primary.setText(actionLabel());
            // When creating, the main button leads on to photo upload; when editing, it saves and
            // goes to chat.
            primary.setOnClickListener(v -> submit(creating ? Destination.PHOTO : Destination.CHAT));
            content.addView(primary, fill());
            if (creating) {
                Button chat = ui.button("先进行文字聊天", false);
                chat.setOnClickListener(v -> submit(Destination.CHAT));
                content.addView(chat, fill());
                ui.gap(content, 11);
                Button demo = ui.button("先聊演示人物", false);
                demo.setOnClickListener(v -> {
                        // Ignored while busy so the demo cannot open during a save.
                        if (!busy) {hideKeyboard(); host.openDemo();}
                });
                content.addView(demo, fill());
            }
            root.requestFocus();
            host.install(root, this::goHome);
            // An existing character is shown directly only when it carries a saved profile; otherwise it is loaded.
            if (!creating) {
                if (project.optJSONObject("profile") != null && project.optInt("revision", 0) >= 1) populate();
                else load();
            }
        }
        /**
         * Copies every field from the project into the boxes, with missing keys becoming empty,
         * then refreshes the avatar label, the main button label, delete visibility and the
         * completeness score.
         */
        private void populate() {
            JSONObject profile = project.optJSONObject("profile");
            name.setText(value(project, "name"));
            lifeSetting.setText(value(profile, "life_setting"));
            occupation.setText(value(profile, "occupation"));
            expressions.setText(value(profile, "examples"));
            addressStyle.setText(value(profile, "address_style"));
            toneSituations.setText(value(profile, "tone_situations"));
            avoidExamples.setText(value(profile, "avoid_examples"));
            relationship.setText(value(profile, "relationship"));
            selectLifeStatus(LifeStatus.fromValue(value(profile, "life_status")));
            biography.setText(value(profile, "biography"));
            habits.setText(value(profile, "habits"));
            dialect.setText(value(profile, "dialect"));
            targetAge.setText(value(profile, "target_age"));
            signature.setText(value(profile, "signature"));
            intro.setText(value(profile, "intro"));
            avatar.setText(value(profile, "avatar_photo_id").isEmpty() ? "选择聊天头像" : "更换或清除聊天头像");
            primary.setText(actionLabel());
            delete.setVisibility(project.optBoolean("is_owner") ? View.VISIBLE : View.GONE);
            loadCompleteness(profile);
        }
        /**
         * Counts the seven text keys that are not blank and shows that count out of 7 at once; for
         * 5 filled, that reads 5 / 7 at 71%. Owners then fetch memories. If any memory is approved
         * it counts as an eighth item, so 5 + 1 shows 6 / 8 at 75%, while without one it shows 5 /
         * 8 at 63%.
         */
        private void loadCompleteness(JSONObject profile) {
            String[] fields = {"life_setting", "address_style", "examples", "tone_situations",
            "occupation", "habits", "biography"};
            int profileFilled = 0;
            for (String field : fields) if (!value(profile, field).trim().isEmpty()) profileFilled++;
            completeness.setText("已填写 " + profileFilled + " / 7 项人物资料 · " + Math.round(profileFilled * 100f / 7) + "%");
            completenessBar.setMax(7);
            completenessBar.setProgress(profileFilled);
            completenessBar.setVisibility(View.VISIBLE);
            if (!project.optBoolean("is_owner")) return;
            // Captures the current project so a reply that lands after a reload has replaced it is
            // ignored.
            JSONObject expectedProject = project;
            int filled = profileFilled;
            api.request("GET", projectPath(project.optString("id")) + "/memories", null, (response, error) -> {
                    if (!isCurrent() || project != expectedProject) return;
                    JSONArray memories = response == null ? null : response.optJSONArray("memories");
                    if (error != null || memories == null) {
                        // If memories cannot be read, a note is appended and the seven-item score
                        // stays.
                        completeness.append("（暂未计入微信记忆）");
                        return;
                    }
                    boolean approved = false;
                    for (int index = 0; index < memories.length(); index++) {
                        JSONObject memory = memories.optJSONObject(index);
                        // Approval is accepted either as boolean `true` or as the integer 1,
                        // because `optBoolean` on a numeric value returns false.
                        if (memory != null && (memory.optBoolean("approved") || memory.optInt("approved") == 1)) {
                            approved = true; break;
                        }
                    }
                    int answered = filled + (approved ? 1 : 0);
                    completeness.setText("当前了解度 " + Math.round(answered * 100f / 8)
                    + "% · 已保存 " + answered + " / 8 项");
                    completenessBar.setMax(8);
                    completenessBar.setProgress(answered);
                    completenessBar.setVisibility(View.VISIBLE);
            });
        }
        /**
         * Builds the labelled life status button; a generated id links the label for
         * accessibility, and the current status is drawn right away.
         */
        private void addLifeStatusChoice() {
            lifeStatusChoice.setId(View.generateViewId());
            lifeStatusChoice.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
            TextView label = ui.text("人物状态（选填）", 16f, PilotUi.INK, true);
            label.setLabelFor(lifeStatusChoice.getId());
            content.addView(label, fill());
            ui.gap(content, 7);
            content.addView(lifeStatusChoice, fill());
            selectLifeStatus(lifeStatus);
            lifeStatusChoice.setOnClickListener(v -> {
                    if (busy || !isCurrent()) return;
                    hideKeyboard();
                    LifeStatus[] statuses = LifeStatus.values();
                    String[] labels = new String[statuses.length];
                    // Labels are indexed by ordinal, so the dialog index maps straight back into
                    // `values()` and the current status starts checked.
                    for (LifeStatus status : statuses) labels[status.ordinal()] = status.label;
                    new AlertDialog.Builder(host).setTitle("人物状态（选填）")
                    .setSingleChoiceItems(labels, lifeStatus.ordinal(), (dialog, index) -> {
                            selectLifeStatus(statuses[index]); dialog.dismiss();
                    }).setNegativeButton("取消", null).show();
            });
        }
        /**
         * Updates the field and the button text; the spoken description leaves out the drop-down
         * arrow.
         */
        private void selectLifeStatus(LifeStatus status) {
            lifeStatus = status;
            lifeStatusChoice.setText(TextUtils.concat(status.label, "  ▾"));
            lifeStatusChoice.setContentDescription(status.label);
        }

        /**
         * Only owners of a loaded project with a non-empty id and name can delete. The confirm
         * button stays disabled until the typed text equals the name exactly; the match is
         * case-sensitive and does not trim.
         */
        private void confirmDelete() {
            if (busy || creating || !project.optBoolean("is_owner")) return;
            String projectId = value(project, "id");
            String projectName = value(project, "name");
            if (projectId.isEmpty() || projectName.isEmpty()) return;
            hideKeyboard();
            LinearLayout confirmation = ui.column();
            confirmation.setPadding(ui.dp(22), ui.dp(6), ui.dp(22), ui.dp(8));
            confirmation.addView(ui.text(
            "移除后，这位人物的资料、素材和本机聊天记录都会被清空，且无法恢复。请慎重确认，并输入完整人物名称。",
            15f, PilotUi.INK, false));
            ui.gap(confirmation, 12);
            EditText confirmName = field("输入完整人物名称", 160, 1, 48);
            confirmation.addView(confirmName, fill());
            AlertDialog dialog = new AlertDialog.Builder(host).setTitle("确定要移除「" + projectName + "」吗？")
            .setView(confirmation).setNegativeButton("再想想", null).setPositiveButton("确认移除", null).create();
            // Buttons exist only once the dialog is shown, so they are wired here. Replacing the
            // confirm click listener also stops the dialog from closing on its own when the name
            // does not match.
            dialog.setOnShowListener(shown -> {
                    Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    positive.setTextColor(ERROR); positive.setEnabled(false);
                    confirmName.addTextChangedListener(new TextWatcher() {
                            @Override public void beforeTextChanged(
                            CharSequence sequence, int start, int count, int after) {}
                            @Override public void onTextChanged(
                            CharSequence sequence, int start, int before, int count) {
                                positive.setEnabled(projectName.contentEquals(sequence));
                            }
                            @Override public void afterTextChanged(Editable editable) {}
                    });
                    positive.setOnClickListener(v -> {
                            // Checks the name again on click, along with the screen still being
                            // current and not busy, before it closes the dialog.
                            if (!projectName.contentEquals(confirmName.getText()) || !isCurrent() || busy) return;
                            dialog.dismiss();
                            JSONObject payload = new JSONObject();
                            try {payload.put("confirm", projectName);}
                            catch (JSONException exception) {throw new IllegalStateException(exception);}
                            setBusy(true, "正在删除人物…");
                            // Sends the typed name as `confirm` in the DELETE body. On an error
                            // the message appears both as a host message and in the status line;
                            // on success the host removes the project.
                            api.request("DELETE", projectPath(projectId), payload, (response, error) -> {
                                    if (!isCurrent()) return;
                                    setBusy(false, null);
                                    if (error != null) {host.message(error.message); setStatus(error.message, true);}
                                    else host.projectRemoved(projectId);
                            });
                    });
            }); dialog.show();
        }

        /**
         * Owners get save and chat; other editors get save only, matching what `finish` does for a
         * chat destination.
         */
        private String actionLabel() {
            if (creating) return "创建并上传资料";
            return project.optBoolean("is_owner") ? "保存并聊天" : "保存资料";
        }

        /**
         * With no id it shows an error and disables saving. Otherwise it fetches the project, and
         * on success replaces `project` and fills the form.
         */
        private void load() {
            String projectId = project.optString("id");
            if (projectId.isEmpty()) {
                setStatus("暂时找不到这个人物。请返回首页后重试。", true);
                primary.setEnabled(false);
                return;
            }
            reload.setVisibility(View.GONE);
            setBusy(true, "正在加载人物资料…");
            api.request("GET", projectPath(projectId), null, (response, error) -> {
                    if (!isCurrent()) return; setBusy(false, null);
                    JSONObject loaded = response == null ? null : response.optJSONObject("project");
                    if (error != null || loaded == null) {
                        setStatus(error == null ? "没有收到人物资料，请重新加载。" : error.message, true);
                        reload.setVisibility(View.VISIBLE);
                        // After a failed load, saving stays disabled only if the current copy
                        // never had a saved revision; an already filled form stays saveable.
                        if (project.optInt("revision", 0) < 1) primary.setEnabled(false);
                        return;
                    }
                    project = loaded;
                    populate();
            });
        }

        /**
         * Adds a left-aligned material button and its description below; a tap always goes through
         * `submit`, so validation and saving happen before the material screen opens.
         */
        private void materialEntry(LinearLayout parent, Button button, Destination destination, String description) {
            button.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
            button.setOnClickListener(v -> submit(destination));
            parent.addView(button, fill());
            ui.gap(parent, 7);
            parent.addView(ui.text(description, 13f, PilotUi.MUTED, false), fill());
            ui.gap(parent, 12);
        }

        private void materialEntry(Button button, Destination destination, String description) {
            materialEntry(content, button, destination, description);
        }

        private void section(String title, String description) {
            ui.gap(content, 24);
            TextView heading = ui.text(title, 19f, PilotUi.INK, true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) heading.setAccessibilityHeading(true);
            content.addView(heading, fill());
            ui.gap(content, 4);
            content.addView(ui.text(description, 14f, PilotUi.MUTED, false), fill());
            ui.gap(content, 12);
        }

        /**
         * Stops on busy, on a non-owner asking for memories, or on a missing name or relation. It
         * then builds a profile holding only the changed fields and, when creating, asks for the
         * rights confirmation before login and save.
         */
        private void submit(Destination destination) {
            if (busy) return;
            if (destination == Destination.MEMORY && !creating && !project.optBoolean("is_owner")) {
                host.message("请由人物制作负责人导入和核对聊天记录。"); return;
            }
            String personName = input(name);
            if (personName.isEmpty()) {name.requestFocus(); name.setError("请输入称呼"); return;}
            if (input(relationship).isEmpty()) {
                relationship.requestFocus(); relationship.setError("请填写你和他的关系"); return;
            }
            // With no previous profile (creating), every non-empty field is included.
            JSONObject previousProfile = creating ? null : project.optJSONObject("profile");
            JSONObject profile = new JSONObject();
            try {
                putIfChanged(profile, previousProfile, "life_setting", input(lifeSetting));
                putIfChanged(profile, previousProfile, "occupation", input(occupation));
                putIfChanged(profile, previousProfile, "examples", input(expressions));
                putIfChanged(profile, previousProfile, "address_style", input(addressStyle));
                putIfChanged(profile, previousProfile, "tone_situations", input(toneSituations));
                putIfChanged(profile, previousProfile, "avoid_examples", input(avoidExamples));
                putIfChanged(profile, previousProfile, "relationship", input(relationship));
                // Compares through the enum, so an empty and an unknown stored value both equal
                // `UNSET`; choosing `UNSET` over a real status sends `""`.
                if (lifeStatus != LifeStatus.fromValue(value(previousProfile, "life_status")))
                    profile.put("life_status", lifeStatus.value);
                putIfChanged(profile, previousProfile, "biography", input(biography));
                putIfChanged(profile, previousProfile, "habits", input(habits));
                putIfChanged(profile, previousProfile, "dialect", input(dialect));
                putIfChanged(profile, previousProfile, "target_age", input(targetAge));
                putIfChanged(profile, previousProfile, "signature", input(signature));
                putIfChanged(profile, previousProfile, "intro", input(intro));
            } catch (JSONException exception) {
                // JSON errors here only come from `put`; the user sees a retry message and nothing
                // is sent.
                setStatus("暂时无法保存，请重试。", true); return;
            }
            hideKeyboard();
            if (creating) new AlertDialog.Builder(host).setTitle("确认使用人物资料")
                .setMessage("我有权使用并提交这些资料。若涉及真实人物，我已取得所需授权。新建人物只对当前账号开放试聊。"
                + (destination == Destination.CHAT ? "" : "\n\n先保存人物，再添加所选素材。"))
                .setNegativeButton("取消", null).setPositiveButton("我确认，继续",
                (dialog, which) -> host.ensureLogin(() -> save(personName, profile, destination))).show();
            else host.ensureLogin(() -> save(personName, profile, destination));
        }

        /**
         * Builds the request body with the name and the changed fields. An edit sends the revision
         * read at load; if neither the name nor any field changed, it skips the network and goes
         * straight to `finish`.
         */
        private void save(String personName, JSONObject profile, Destination destination) {
            if (busy || !isCurrent()) return;
            JSONObject body = new JSONObject();
            try {
                body.put("name", personName).put("profile", profile);
                if (creating) body.put("authorized", true);
                else {
                    if (personName.equals(value(project, "name")) && profile.length() == 0) {
                        finish(project, destination); return;
                    }
                    body.put("revision", project.optInt("revision"));
                }
            } catch (JSONException exception) {setStatus("暂时无法保存，请重试。", true); return;}
            reload.setVisibility(View.GONE);
            setBusy(true, creating ? "正在创建人物…" : "正在保存资料…");
            // Creating POSTs to the collection, and editing PATCHes the project path.
            api.request(creating ? "POST" : "PATCH",
            creating ? PROJECTS : projectPath(project.optString("id")), body, (response, error) -> {
                    if (!isCurrent()) return; setBusy(false, null);
                    if (error != null) {
                        setStatus(error.message, true);
                        // A 409 reply to an edit shows the reload button so the user can fetch the
                        // newer copy.
                        if (!creating && error.status == 409) reload.setVisibility(View.VISIBLE);
                        return;
                    }
                    if (!creating) {
                        // An edit needs the updated project in the reply; without it, saving is
                        // disabled and the user is asked to check from home.
                        JSONObject fresh = response == null ? null : response.optJSONObject("project");
                        if (fresh == null) {
                            setStatus("已提交，但未收到更新后的资料。请返回首页核对。", true);
                            primary.setEnabled(false); return;
                        }
                        finish(fresh, destination); return;
                    }
                    // A create reply is only read for its `id`. The project passed on is assembled
                    // here from the submitted values, at revision 1, status `draft` and marked as
                    // owned.
                    String id = response == null ? "" : response.optString("id");
                    if (id.isEmpty()) {
                        primary.setEnabled(false);
                        setStatus("没有收到新人物编号，请先返回首页确认是否已创建。", true); return;
                    }
                    try {
                        finish(new JSONObject().put("id", id).put("name", personName)
                        .put("profile", profile).put("revision", 1).put("status", "draft")
                        .put("authorized", true).put("is_owner", true), destination);
                    } catch (JSONException exception) {host.home();}
            });
        }

        /**
         * Any destination other than chat opens its material screen; chat opens only for owners,
         * and others see a saved message and return home.
         */
        private void finish(JSONObject saved, Destination destination) {
            if (destination != Destination.CHAT) host.openMaterials(saved, destination.material);
            else if (saved.optBoolean("is_owner")) host.openChat(saved);
            else {host.message("人物资料已保存"); host.home();}
        }

        /**
         * Unlike the wizard's `active`, this checks only that the view is attached and the
         * activity is alive, not which account is signed in.
         */
        private boolean isCurrent() {
            return root.isAttachedToWindow() && !host.isFinishing() && !host.isDestroyed();
        }

        /**
         * Enables or disables the primary and delete buttons, every input and every material
         * button together. A null message hides the status line.
         */
        private void setBusy(boolean value, String message) {
            busy = value; primary.setEnabled(!value); delete.setEnabled(!value); name.setEnabled(!value);
            lifeSetting.setEnabled(!value); occupation.setEnabled(!value); expressions.setEnabled(!value);
            addressStyle.setEnabled(!value); toneSituations.setEnabled(!value);
            avoidExamples.setEnabled(!value); relationship.setEnabled(!value);
            lifeStatusChoice.setEnabled(!value); biography.setEnabled(!value);
            habits.setEnabled(!value); dialect.setEnabled(!value); targetAge.setEnabled(!value); signature.setEnabled(!value);
            intro.setEnabled(!value); avatar.setEnabled(!value);
            photos.setEnabled(!value); memories.setEnabled(!value);
            videos.setEnabled(!value); audio.setEnabled(!value);
            setStatus(message, false);
        }

        /**
         * A null or empty message hides the line; otherwise it is drawn in red for errors and
         * muted otherwise.
         */
        private void setStatus(String message, boolean error) {
            status.setTextColor(error ? ERROR : PilotUi.MUTED);
            status.setText(message);
            status.setVisibility(message == null || message.isEmpty() ? View.GONE : View.VISIBLE);
            status.setPadding(ui.dp(2), 0, ui.dp(2), ui.dp(10));
        }
        private void hideKeyboard() {
            InputMethodManager input = host.getSystemService(InputMethodManager.class);
            if (input != null) input.hideSoftInputFromWindow(root.getWindowToken(), 0);
        }
        /**
         * Ignored while busy, so leaving cannot interrupt a running request.
         */
        private void goHome() {if (!busy) {hideKeyboard(); host.home();}}
    }

    /**
     * Each material string is passed to `host.openMaterials`; CHAT's empty string is never passed
     * on, because `finish` routes CHAT to chat or home.
     */
    private enum Destination {
        CHAT(""), PHOTO("photo"), MEMORY("memory"), VIDEO("video"), AUDIO("audio");

        private final String material;
        Destination(String material) {this.material = material;}
    }
}
