/*
 * Builds the account and membership screens: phone-code, password and registration sign-in,
 * password reset, family handoff claims, recovery-email binding, activation-code redemption and
 * the video add-on purchase. Each page is built fresh on the host, and each asynchronous callback
 * first checks the screen version it captured, so a reply that arrives after the user has moved on
 * is dropped. The sign-in paths share the authPending flag and wrap their request between
 * host.beginAccountChange and host.finishAccountChange. Membership pages keep the last billing
 * JSON, a MembershipView back-chain and a status message in fields, so renderMembership can redraw
 * any page from that state, while loadMembership and checkOrder refresh it.
 */
package club.lanlerex.family;

import android.app.AlertDialog;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Owns phone login, family handoff, card redemption and membership pages. */
final class AccountScreen {
  /**
   * Parallel to TITLES and UNITS: index i names the JSON key, its display title and its unit, so
   * the three arrays must keep the same order and length.
   */
  private static final String[] KINDS =
      {"text", "image", "voice", "video", "voice_call", "video_call"};
  private static final String[] TITLES =
      {"文字聊天", "生成图片", "语音消息", "短视频", "纯语音通话", "实时视频通话"};
  /**
   * A seconds unit makes renderTiers format the amount with duration instead of a plain count.
   */
  private static final String[] UNITS = {"轮", "张", "条", "条", "秒", "秒"};
  /**
   * Plan code that picks the add-on card in videoAddon, finds a reusable pending order in confirm
   * and enables paying again for a pending order in renderOrders.
   */
  private static final String ADDON_CODE = "cloud_video_addon_5m";
  /**
   * Used as a sentinel as well as display text: when membershipMessage equals it, the first load
   * has not finished and loadNotice hides the refresh button.
   */
  private static final String LOADING = "正在读取额度和订单…";
  /**
   * While this is the message, loadNotice shows no refresh button, and checkOrder skips its redraw
   * because the page already shows this text.
   */
  private static final String CHECKING_PAYMENT = "正在为你确认礼遇开通状态，请稍等片刻…";
  /**
   * ARGB colour for error feedback text in the password form and the activation card.
   */
  private static final int ERROR = 0xFFA43427;

  /**
   * Destination names for the membership pages, used as switch labels. openMembership folds VIDEO,
   * QUOTA, RECHARGE and VOICE_PREPAID into ACTIVATE and ADDONS into VIDEO_PREPAID.
   */
  private @interface MembershipPage {
    String ACTIVATE = "activate";
    String CENTER = "all";
    String BENEFITS = "benefits";
    String VIDEO = "video";
    String ADDONS = "addons";
    String QUOTA = "quota";
    String RECHARGE = "recharge";
    String VIDEO_PREPAID = "video_prepaid";
    String VOICE_PREPAID = "voice_prepaid";
    String ORDERS = "orders";
  }

  /**
   * One entry of the membership navigation stack. back is the page that leaving returns to; null
   * means leaving goes home.
   */
  private record MembershipView(
      String destination,
      MembershipView back) {

    /**
     * Nests the back chain recursively, so the orders page opened from the center saves
     * {destination: "orders", back: {destination: "all"}}.
     */
    Bundle save() {
      Bundle bundle = new Bundle();
      bundle.putString("destination", destination);
      if (back != null) bundle.putBundle("back", back.save());
      return bundle;
    }

    /**
     * Reverses save. A missing destination falls back to "all", the center, and the recursion
     * stops at the first bundle with no "back" entry.
     */
    static MembershipView restore(Bundle bundle) {
      if (bundle == null) return null;
      return new MembershipView(bundle.getString("destination", "all"),
          restore(bundle.getBundle("back")));
    }
  }

  private final FamilyActivity host;
  private final PilotUi ui;
  private final FamilyApi api;
  private final HandoffAttempts handoffAttempts;
  /**
   * Last billing response. Null until a load returns, and every load replaces it with what it
   * received, even a null from a failed request.
   */
  private JSONObject membershipData;
  /**
   * Account JSON passed in at entry, used by partnerMembership and selfTopup until billing data
   * has arrived.
   */
  private JSONObject memberAccount;
  /**
   * Current membership page. renderMembership, loadMembership and backMembership read it without a
   * null check, so it must be set before any of them runs.
   */
  private MembershipView membershipView;
  /**
   * Status line for membership pages. Empty means no notice; LOADING and CHECKING_PAYMENT double
   * as state markers.
   */
  private String membershipMessage;
  /**
   * Order number handed to the external payment page; resume takes it once and checks the order.
   */
  private String payingOrder;
  /**
   * Screen version of the membership page most recently built by membershipPage; resetAccountView
   * sets it back to -1.
   */
  private int membershipVersion = -1;
  /**
   * Screen version captured when the handoff page was built; handoffVisible compares it with the
   * host's current version.
   */
  private int handoffScreen = -1;
  /**
   * The three fields below are elapsedRealtime deadlines for the resend buttons (reset email,
   * phone SMS, email binding). They live on the screen object, so a rebuilt page resumes the same
   * countdown; zero means no wait.
   */
  private long lastCodeUntil;
  private long smsCodeUntil;
  private long bindCodeUntil;
  /**
   * True from the moment a sign-in request is sent until its callback starts. It blocks new auth
   * pages and duplicate submits.
   */
  private boolean authPending;

  /**
   * Handoff attempts are kept under the app's no-backup files directory and stamped with
   * wall-clock time.
   */
  AccountScreen(FamilyActivity host, PilotUi ui, FamilyApi api) {
    this.host = host;
    this.ui = ui;
    this.api = api;
    handoffAttempts = new HandoffAttempts(host.getNoBackupFilesDir().toPath(),
        System::currentTimeMillis);
  }

  /**
   * Ignored while a sign-in is running, so the form being submitted is not replaced.
   */
  void openAuth(Runnable destination) {
    if (!authPending) phoneAuth(destination);
  }

  /**
   * True only while the host is alive and the handoff page built last is still the current screen.
   */
  boolean handoffVisible() {
    return current(handoffScreen);
  }

  boolean signingIn() {
    return authPending;
  }

  /**
   * Clears membership state and all resend cooldowns. authPending and handoffScreen are not
   * touched.
   */
  void resetAccountView() {
    membershipVersion = -1;
    payingOrder = null;
    memberAccount = null;
    membershipData = null;
    membershipView = null;
    membershipMessage = null;
    lastCodeUntil = 0;
    smsCodeUntil = 0;
    bindCodeUntil = 0;
  }

  /**
   * Opens the reset form with the account text prefilled in the email field.
   */
  void resetPassword(String account, Runnable destination) {
    if (!authPending) auth("reset", account, destination);
  }

  /**
   * The form card stays hidden and both buttons stay disabled until /api/auth/options reports
   * phone login as available, so no code can be sent or submitted before then.
   */
  private void phoneAuth(Runnable destination) {
    LinearLayout page = ui.page(host, "云端账户", host::home, null);
    int version = host.screenVersion();
    ui.gap(page, 24);
    TextView title = ui.text("手机号登录 / 注册", 28, PilotUi.INK, true);
    page.addView(title);
    ui.gap(page, 12);
    TextView loading = authFeedback(page, "正在读取短信登录选项…");
    LinearLayout card = card(page, PilotUi.WHITE);
    card.setVisibility(View.GONE);
    EditText phone = field(card, "手机号", "中国大陆手机号码", InputType.TYPE_CLASS_PHONE, "phone");
    phone.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20) });
    LinearLayout codeRow = ui.row();
    codeRow.setGravity(Gravity.BOTTOM);
    LinearLayout codeColumn = ui.column();
    EditText code = field(codeColumn, "短信验证码", "6 位数字", InputType.TYPE_CLASS_NUMBER, "smsOTP");
    code.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) });
    codeRow.addView(codeColumn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    ui.gap(codeRow, 8);
    Button sendCode = action("发送验证码", false, null);
    sendCode.setTextSize(14);
    codeRow.addView(sendCode, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ui.dp(50)));
    ui.gap(card, 10);
    card.addView(codeRow);
    CheckBox agree = addRegistrationConsent(card);
    TextView feedback = authFeedback(card, "");
    Button submit = authButton(card, "验证并登录");
    sendCode.setEnabled(false);
    submit.setEnabled(false);
    // On failure or an unavailable option the card stays hidden and only the alternative sign-in
    // buttons below remain usable.
    FamilyApi.Result options = (data, error) -> {
      if (!current(version)) return;
      if (error != null || data == null || !data.optBoolean("phone_login_available")) {
        title.setText("登录或注册");
        loading.setText("暂时无法使用短信验证。请选择下方的登录方式。");
        return;
      }
      boolean registration = data.optBoolean("phone_registration_available");
      title.setText(registration ? "手机号登录 / 注册" : "手机号登录");
      loading.setVisibility(View.GONE); card.setVisibility(View.VISIBLE);
      feedback.setText(registration ? "新手机号验证后会创建云端账号。" : "请输入与账号绑定的手机号。");
      submit.setEnabled(true);
      // Starting the countdown here restores any cooldown left from an earlier visit, because
      // smsCodeUntil outlives the page.
      smsCountDown(sendCode, version);
    };
    api.request("GET", "/api/auth/options", null, options);
    // The number is normalised before sending. The button is disabled first to block double sends
    // and is re-enabled by hand only on error; on success the countdown drives it.
    sendCode.setOnClickListener(view -> {
      if (authPending) return;
      String number = phoneNumber(value(phone));
      if (number.isEmpty()) { feedback.setText("请输入有效的 11 位手机号码。"); return; }
      sendCode.setEnabled(false);
      api.request("POST", "/api/auth/sms-code", object("phone", number), (data, error) -> {
        if (!current(version)) return;
        if (error != null) {
          feedback.setText(FamilyApi.serviceNotice(error.message, "验证码发送未完成，请重试。"));
          sendCode.setEnabled(true);
          return;
        }
        // retry_after is clamped to 1–3600 seconds and defaults to 60 when missing: a value of 0
        // gives 1 s, and 7200 gives 3600 s.
        smsCodeUntil = SystemClock.elapsedRealtime()
            + Math.max(1, Math.min(data.optInt("retry_after", 60), 3600)) * 1000L;
        feedback.setText("验证码已发送，请查看短信。");
        smsCountDown(sendCode, version);
      });
    });
    // Checks run in order: a valid number and exactly six digits, then consent. Only then does
    // submitSignIn run, with no handoff attempt.
    submit.setOnClickListener(view -> {
      String number = phoneNumber(value(phone));
      String smsCode = value(code);
      if (number.isEmpty() || !smsCode.matches("[0-9]{6}")) {
        feedback.setText("请填写手机号码和 6 位短信验证码。");
        return;
      }
      if (!agree.isChecked()) {
        feedback.setText("请先确认服务协议及 AI 使用说明。");
        return;
      }
      submitSignIn(version, submit, feedback, "/api/auth/phone-login",
          object("phone", number, "code", smsCode, "terms_accepted", true), null, destination);
    });
    ui.gap(page, 12);
    // Re-checks authPending at click time, because the button can be pressed while a phone sign-in
    // is in flight.
    page.addView(action("使用账号密码", false,
        () -> { if (!authPending) auth("login", "", destination); }));
    ui.gap(page, 8);
    page.addView(action("输入家属交接码", false, () -> openHandoff("")));
  }

  /**
   * Records its own screen version in handoffScreen. When someone is already signed in (non-empty
   * scope), the user must choose whether the handoff lands in that account or in a new one.
   */
  void openHandoff(String prefilledCode) {
    if (authPending) return;
    LinearLayout page = ui.page(host, "家属交接", host::home, null);
    int version = handoffScreen = host.screenVersion();
    ui.gap(page, 24);
    page.addView(ui.text("打开为你准备好的人物", 26, PilotUi.INK, true));
    ui.gap(page, 8);
    page.addView(ui.text("输入服务人员发给你的交接码，即可登录家属账号并打开对应的聊天。",
        15, PilotUi.MUTED, false));
    ui.gap(page, 16);
    LinearLayout card = card(page, PilotUi.WHITE);
    EditText code = field(card, "家属交接码", "6–8 位字母或数字", InputType.TYPE_CLASS_TEXT
        | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, null);
    // AllCaps runs before the length filter, so input is upper-cased and then cut at eight
    // characters.
    code.setFilters(new InputFilter[]{
        new InputFilter.AllCaps(),
        new InputFilter.LengthFilter(8)
    });
    // With state saving and autofill off, the field is never refilled by view-state restore or
    // autofill; prefilledCode is its only source.
    code.setSaveEnabled(false);
    code.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
    code.setText(Site.handoffCode(prefilledCode));
    // Captured at build time so the redeem click can detect a sign-in or sign-out that happened in
    // the meantime.
    String scope = host.chatLoginScope();
    RadioGroup receiver = new RadioGroup(host);
    RadioButton current = new RadioButton(host);
    RadioButton separate = new RadioButton(host);
    if (!scope.isEmpty()) {
      ui.gap(card, 10);
      card.addView(ui.text("请选择用哪个账号接收", 16, PilotUi.INK, true));
      current.setId(View.generateViewId()); current.setText("在当前账号里接收");
      separate.setId(View.generateViewId()); separate.setText("创建独立家属账号并切换");
      receiver.addView(current); receiver.addView(separate); card.addView(receiver);
    } else {
      ui.gap(card, 8);
      card.addView(ui.text("交接后会登录新建的家属账号。", 14, PilotUi.MUTED, false));
    }
    CheckBox agree = addRegistrationConsent(card);
    TextView feedback = authFeedback(card, "");
    Button redeem = authButton(card, "确认交接并打开聊天");
    String accountId = host.chatAccountId();
    Button abandon = action("放弃这次交接恢复", false, null);
    abandon.setVisibility(View.GONE);
    card.addView(abandon);
    // Looks up a stored attempt for the current code and account choice. If one exists, the
    // abandon button appears and the main button offers to continue.
    Runnable updateButton = () -> {
      HandoffAttempts.Attempt pending = pendingAttempt(value(code), receiver,
          current, separate, accountId);
      abandon.setVisibility(pending == null ? View.GONE : View.VISIBLE);
      redeem.setText(pending == null ? "确认交接并打开聊天" : "继续上次交接");
    };
    abandon.setOnClickListener(new AbandonHandoffListener(this, code, receiver,
        current, separate, accountId, updateButton, feedback));
    // Every edit re-runs the lookup, so the button label follows the code as it is typed.
    TextWatcher changed = new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence value, int start, int count,
          int next) { }
      @Override public void onTextChanged(CharSequence value, int start, int before, int count) {
        updateButton.run();
      }
      @Override public void afterTextChanged(Editable value) { }
    };
    code.addTextChangedListener(changed);
    receiver.setOnCheckedChangeListener((group, choice) -> updateButton.run());
    // Preselect the account choice when only one kind of attempt is pending.
    if (!scope.isEmpty()) {
      try {
        boolean pendingNew = handoffAttempts.find(value(code), "new", accountId) != null;
        boolean pendingCurrent = handoffAttempts.find(value(code), "current", accountId) != null;
        // When both kinds or neither kind is pending, nothing is preselected and the user has to
        // choose.
        if (pendingNew != pendingCurrent)
          receiver.check(pendingNew ? separate.getId() : current.getId());
      } catch (IOException ignored) { }
    }
    updateButton.run();
    // Validation order: a usable code, an unchanged login scope, an account choice when signed in,
    // then consent.
    redeem.setOnClickListener(view -> {
      if (authPending) return;
      String handoffCode = Site.handoffCode(value(code));
      if (handoffCode.isEmpty()) { feedback.setText("请核对交接码后再试。"); return; }
      // When the signed-in account changed since the page was built, the page is rebuilt with the
      // normalised code instead of submitting a choice made for the old account.
      if (!Objects.equals(scope, host.chatLoginScope())) {
        openHandoff(handoffCode);
        return;
      }
      String mode;
      if (!scope.isEmpty()) {
        int selected = receiver.getCheckedRadioButtonId();
        if (selected == current.getId()) mode = "current";
        else if (selected == separate.getId()) mode = "new";
        else { feedback.setText("请选择接收交接的账号。"); return; }
      } else {
        mode = "new";
      }
      if (!agree.isChecked()) {
        feedback.setText("请先确认服务协议及 AI 使用说明。");
        return;
      }
      // The attempt is persisted through start before any network call and its requestId goes into
      // the body. When storage fails, nothing is sent and the user is asked to free space.
      try {
        HandoffAttempts.Attempt attempt =
            handoffAttempts.start(handoffCode, mode, accountId);
        submitSignIn(version, redeem, feedback, "/api/handoff/claim",
            object("code", handoffCode, "request_id", attempt.requestId(),
                "terms_accepted", true, "account_mode", mode), attempt, host::home);
      } catch (IOException ignored) {
        feedback.setText("暂时无法保存交接恢复记录。请检查手机空间后重试。");
      }
    });
    ui.gap(page, 12);
    page.addView(action("使用其他方式登录", false, () -> openAuth(host::home)));
  }

  /**
   * Static and given the screen explicitly. It recomputes the pending attempt at click time, shows
   * no dialog if none exists or a sign-in is running, and refreshes the button after finish
   * succeeds.
   */
  static void confirmAbandonHandoff(AccountScreen screen, EditText code, RadioGroup receiver,
      RadioButton current, RadioButton separate, String accountId, Runnable updateButton,
      TextView feedback, View view) {
    HandoffAttempts.Attempt pending = screen.pendingAttempt(value(code), receiver,
        current, separate, accountId);
    if (pending == null || screen.authPending) return;
    new AlertDialog.Builder(screen.host).setTitle("放弃恢复这次交接？")
        .setMessage("如果家属账号已经接收，这台手机可能无法再用原码恢复登录。")
        .setNegativeButton("继续保留", null)
        .setPositiveButton("放弃恢复", (dialog, option) -> {
          try {
            screen.handoffAttempts.finish(pending);
            updateButton.run();
          } catch (IOException cause) {
            feedback.setText("暂时无法清除交接恢复记录，请重试。");
          }
        }).show();
  }

  /**
   * Mode derivation: no account id or the separate choice gives "new", the current choice gives
   * "current", and a signed-in user with nothing checked gives "", which is passed to find
   * unchanged.
   */
  private HandoffAttempts.Attempt pendingAttempt(String code, RadioGroup receiver,
      RadioButton current, RadioButton separate, String accountId) {
    int selected = receiver.getCheckedRadioButtonId();
    String mode = accountId.isEmpty() || selected == separate.getId() ? "new"
        : selected == current.getId() ? "current" : "";
    try {
      return handoffAttempts.find(code, mode, accountId);
    } catch (IOException ignored) {
      return null;
    }
  }

  /**
   * A storage failure is reported as null, the same as when nothing is found.
   */
  HandoffAttempts.Attempt receivedHandoff(String restoreKey) {
    try {
      return handoffAttempts.receivedNewAccount(restoreKey);
    } catch (IOException ignored) {
      return null;
    }
  }

  /**
   * Storage errors are swallowed.
   */
  void finishHandoff(HandoffAttempts.Attempt attempt) {
    try {
      handoffAttempts.finish(attempt);
    } catch (IOException ignored) {
    }
  }

  /**
   * Shared by phone login and handoff claims. The generation from beginAccountChange goes to
   * finishAccountChange, which decides whether the reply may be applied. Phone bodies have no
   * account_mode, so optString yields "" and replaceAccountId stays null.
   */
  private void submitSignIn(int version, Button button, TextView feedback,
      String endpoint, JSONObject body, HandoffAttempts.Attempt handoff, Runnable destination) {
    if (authPending) return;
    authPending = true;
    int generation = host.beginAccountChange();
    button.setEnabled(false);
    feedback.setText("正在验证…");
    String replaceAccountId = Objects.equals(body.optString("account_mode"), "current")
        ? host.chatLoginScope()
        : null;
    // authPending is cleared before the alive check, so a dead host cannot leave it stuck. On
    // success a handoff opens the claimed project with its recovery data; any other sign-in goes
    // to destination only if its page is still shown, and otherwise goes home.
    FamilyApi.Result result = (data, error) -> {
      authPending = false;
      if (!host.alive()) return;
      if (error == null && host.finishAccountChange(generation, data)) {
        ProcessingConsent.rememberService(host, host.chatAccountId());
        String projectId = data.optString("project_id");
        if (handoff != null) {
          host.openHandedOffProject(projectId, data.optJSONObject("recovery"), handoff);
        } else if (current(version)) destination.run();
        else host.home();
      } else if (current(version)) {
        button.setEnabled(true);
        feedback.setText(error != null ? FamilyApi.serviceNotice(error.message, "验证未完成，请重试。")
            : "登录未完成，请重试。");
      }
    };
    // Handoff claims go through claimHandoff together with the attempt store and the attempt;
    // other sign-ins use a plain POST.
    if (handoff == null) api.request("POST", endpoint, body, replaceAccountId, result);
    else api.claimHandoff(body, replaceAccountId, handoffAttempts, handoff, result);
  }

  /**
   * Returns the unchecked box; each caller checks isChecked itself before submitting.
   */
  private CheckBox addRegistrationConsent(LinearLayout form) {
    ui.gap(form, 12);
    form.addView(ui.text("在这里，你可以用珍藏的照片和声音，留住最想念的人，随时聊天、听声、打一通跨越时空的视频。回复、声音和画面由 AI 生成，愿它成为你思念时的温柔寄托。\n\n"
            + "使用聊天、生图、短片和通话时，你提供的文字、照片、音频和通话语音会按隐私政策交给所选服务处理。你开启通话摄像头并使用识图时，相关画面也会交给所选服务处理。私人聊天记录保存在当前设备，人物资料仅向有权限的账号开放。请仅使用本人或已获授权的素材。你可以按需要开启或关闭麦克风和摄像头。",
        14, PilotUi.MUTED, false));
    CheckBox consent = new CheckBox(host);
    consent.setText("我已阅读并同意用户协议、隐私政策及 AI 使用说明");
    consent.setTextColor(PilotUi.INK);
    form.addView(consent);
    LinearLayout links = ui.row();
    pair(links, action("用户协议", false, () -> host.openExternal(
        "https://family.example/terms.html")), action("隐私政策", false, host::openPrivacy));
    form.addView(links);
    return consent;
  }

  /**
   * The polite live region makes accessibility services announce each feedback change.
   */
  private TextView authFeedback(LinearLayout form, String value) {
    ui.gap(form, 10);
    TextView feedback = ui.text(value, 14, PilotUi.INK, false);
    feedback.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    form.addView(feedback);
    return feedback;
  }

  private Button authButton(LinearLayout form, String label) {
    ui.gap(form, 8);
    Button button = action(label, true, null);
    form.addView(button, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(52)));
    return button;
  }

  /**
   * Removes whitespace and hyphens, drops a leading +86, then requires 11 digits starting with 1
   * and then 3–9. For example "+86 139-1234-5678" gives "13912345678", while "12345678901" or null
   * gives "".
   */
  static String phoneNumber(String value) {
    String compact = value == null ? "" : value.replaceAll("[\\s-]+", "");
    if (compact.startsWith("+86")) compact = compact.substring(3);
    return compact.matches("1[3-9][0-9]{9}") ? compact : "";
  }

  /**
   * Rounds up with +999: 1500 ms left shows 2 s, 1 ms shows 1 s, and anything at or below zero
   * shows 0 and re-enables the button. It reschedules itself each second while the page is
   * current.
   */
  private void smsCountDown(Button button, int version) {
    long seconds = Math.max(0, (smsCodeUntil - SystemClock.elapsedRealtime() + 999) / 1000);
    button.setEnabled(seconds == 0);
    button.setText(seconds == 0 ? "发送验证码" : seconds + " 秒");
    if (seconds > 0) button.postDelayed(() -> { if (current(version)) smsCountDown(button, version); }, 1000);
  }

  /**
   * Builds nothing unless both the login scope and the account id are present. accountVersion is
   * captured before the page is built so the result can be tied to the same account.
   */
  void bindRecoveryEmail(Runnable destination) {
    String scope = host.chatLoginScope();
    String accountId = host.chatAccountId();
    if (scope.isEmpty() || accountId.isEmpty()) return;
    int generation = host.accountVersion();
    LinearLayout page = ui.page(host, "绑定邮箱", destination, null);
    int version = host.screenVersion();
    ui.gap(page, 14);
    page.addView(ui.text("绑定后可以通过邮箱找回账号密码。", 15, PilotUi.MUTED, false));
    LinearLayout card = card(page, PilotUi.WHITE);
    EditText email = field(card, "邮箱地址", "用于接收验证码", InputType.TYPE_CLASS_TEXT
        | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, "emailAddress");
    EditText code = field(card, "邮箱验证码", "6 位数字", InputType.TYPE_CLASS_NUMBER, null);
    code.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) });
    ui.gap(card, 8);
    Button send = action("发送验证码", false, null);
    card.addView(send);
    TextView feedback = authFeedback(card, "");
    Button bind = authButton(card, "确认绑定");
    bindCountDown(send, version);
    send.setOnClickListener(view -> {
      String address = value(email);
      if (!Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
        feedback.setText("请输入有效的邮箱地址。");
        return;
      }
      send.setEnabled(false);
      // The request is sent for the captured scope, not for whichever account is signed in when it
      // completes.
      api.request("POST", "/api/auth/bind-email/code", object("email", address), scope,
          (data, error) -> {
            if (!current(version)) return;
            if (error != null) {
              feedback.setText(error.message);
              send.setEnabled(true);
              return;
            }
            bindCodeUntil = SystemClock.elapsedRealtime() + Math.max(1, Math.min(
                data.optInt("retry_after", 60), 3600)) * 1000L;
            feedback.setText("验证码已发送，请查看邮箱。");
            bindCountDown(send, version);
          });
    });
    bind.setOnClickListener(view -> {
      String address = value(email);
      String verification = value(code);
      if (!Patterns.EMAIL_ADDRESS.matcher(address).matches()
          || !verification.matches("[0-9]{6}")) {
        feedback.setText("请填写邮箱地址和 6 位邮箱验证码。");
        return;
      }
      bind.setEnabled(false);
      // The captured account, scope and version travel with the request so the result can be
      // checked against them.
      api.request("POST", "/api/auth/bind-email",
          object("email", address, "verify_code", verification), scope,
          new BindEmailResult(this, generation, accountId, scope,
              version, destination, feedback, bind));
    });
  }

  /**
   * The recovery data is stored even when the page is no longer current; only the message, the
   * navigation and the button reset depend on current(version).
   */
  static void applyBindEmailResult(AccountScreen screen, int generation, String accountId,
      String scope, int version, Runnable destination, TextView feedback, Button bind,
      JSONObject data, FamilyApi.Failure error) {
    boolean updated = error == null
        && screen.host.updateRecoveryAccount(generation, accountId, scope, data);
    if (!screen.current(version)) return;
    if (updated) {
      screen.host.message("邮箱已绑定。");
      destination.run();
    } else {
      feedback.setText(error != null ? error.message : "暂时无法确认绑定结果。");
      bind.setEnabled(true);
    }
  }

  /**
   * Same rounding and self-rescheduling as smsCountDown, driven by bindCodeUntil.
   */
  private void bindCountDown(Button button, int version) {
    long seconds = Math.max(0, (bindCodeUntil - SystemClock.elapsedRealtime() + 999) / 1000);
    button.setEnabled(seconds == 0);
    button.setText(seconds == 0 ? "发送验证码" : seconds + " 秒");
    if (seconds > 0) button.postDelayed(() -> {
      if (current(version)) bindCountDown(button, version);
    }, 1000);
  }

  /**
   * "register" and "reset" are recognised; any other mode is login. Reset shows email, code and a
   * confirmed password, register adds consent, and login has only account and password.
   */
  private void auth(String mode, String account, Runnable destination) {
    if (authPending) return;
    boolean register = mode.equals("register"), reset = mode.equals("reset");
    boolean login = !register && !reset;
    LinearLayout page = ui.page(host,
        reset ? "找回密码" : host.getString(R.string.app_name) + "账户", host::home, null);
    int version = host.screenVersion();
    ui.gap(page, 28);
    page.addView(ui.text(login ? "欢迎回来" : register ? "创建你的账户" : "重设账户密码", 34,
        PilotUi.INK, true));
    ui.gap(page, 8);
    page.addView(ui.text(reset ? "使用已绑定的邮箱验证身份。" : "登录云端，开启跨越时空的陪伴。",
        15, PilotUi.MUTED, false));
    ui.gap(page, 24);
    if (!reset) {
      LinearLayout segmented = ui.row();
      // The tabs rebuild the whole page through auth in the other mode and keep the account text.
      pair(segmented, action("登录", login, () -> auth("login", account, destination)),
          action("注册", register, () -> auth("register", account, destination)));
      page.addView(segmented);
      ui.gap(page, 16);
    }
    LinearLayout form = card(page, PilotUi.WHITE);
    EditText name = register || login ? field(form, login ? "账号" : "用户名",
        login ? "用户名 / 邮箱 / 手机号" : "3–40 位字母、汉字或数字等", InputType.TYPE_CLASS_TEXT, "username") : null;
    EditText email = reset ? field(form, "邮箱", "用于接收验证码", InputType.TYPE_CLASS_TEXT
        | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, "emailAddress") : null;
    if (email != null) email.setText(account);
    if (login) name.setText(account);
    TextView feedback = ui.text("", 14, ERROR, false);
    feedback.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    // Created only for reset; finalResetCode is the effectively-final copy the click handler
    // captures.
    EditText resetCode = null;
    if (reset) {
      ui.gap(form, 12);
      LinearLayout codeRow = ui.row();
      codeRow.setGravity(Gravity.BOTTOM);
      LinearLayout codeColumn = ui.column();
      resetCode = field(codeColumn, "邮箱验证码", "6 位数字", InputType.TYPE_CLASS_NUMBER, null);
      resetCode.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) });
      codeRow.addView(codeColumn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
      ui.gap(codeRow, 8);
      Button sendCode = ui.button("发验证码", false);
      sendCode.setTextSize(14);
      codeRow.addView(sendCode, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ui.dp(50)));
      form.addView(codeRow);
      countDown(sendCode, version);
      sendCode.setOnClickListener(view -> {
        String address = value(email);
        if (address.isEmpty()) { feedback.setText("请填写邮箱地址。"); return; }
        sendCode.setEnabled(false);
        JSONObject body = object("email", address, "biz_type", "reset_password");
        api.request("POST", "/api/auth/email-code", body, (data, error) -> {
          if (!current(version)) return;
          if (error != null) { feedback.setText(error.message); sendCode.setEnabled(true); return; }
          // A missing retry_after gives a 60-second cooldown.
          lastCodeUntil = SystemClock.elapsedRealtime() + data.optInt("retry_after", 60) * 1000L;
          feedback.setText("验证码已发送，请查看邮箱。");
          countDown(sendCode, version);
        });
      });
    }
    EditText password = field(form, reset ? "新密码" : "密码",
        login ? "请输入密码" : "至少 8 位，含大写、小写字母和数字",
        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, login ? "password" : "newPassword");
    EditText confirm = reset ? field(form, "确认密码", "再次输入密码", InputType.TYPE_CLASS_TEXT
        | InputType.TYPE_TEXT_VARIATION_PASSWORD, "newPassword") : null;
    CheckBox agree = register ? addRegistrationConsent(form) : null;
    EditText finalResetCode = resetCode;
    ui.gap(form, 12);
    form.addView(feedback);
    ui.gap(form, 8);
    Button submit = ui.button(!login ? register ? "注册并登录" : "更新密码" : "登录", true);
    form.addView(submit, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(52)));
    // Checks run in order: completeness (for reset, the code must be exactly six characters),
    // matching passwords for reset, then consent for register.
    submit.setOnClickListener(view -> {
      if (authPending) return;
      String secret = password.getText().toString();
      if ((name != null && value(name).isEmpty()) || secret.isEmpty()
          || (reset && (value(email).isEmpty() || finalResetCode.length() != 6))) {
        feedback.setText("请完整填写账户信息。");
        return;
      }
      if (reset && !secret.contentEquals(confirm.getText())) {
        feedback.setText("两次输入的密码不一致。");
        return;
      }
      if (register && !agree.isChecked()) {
        feedback.setText("请先确认服务协议及 AI 使用说明。");
        return;
      }
      // Each mode posts its own body to its own endpoint; reset also sends the confirmation field.
      JSONObject body = login ? object("account", value(name), "password", secret)
          : register ? object("username", value(name), "password", secret,
              "registration_mode", "username_password", "terms_accepted", true)
          : object("email", value(email), "password", secret,
              "confirm_password", confirm.getText().toString(), "verify_code", value(finalResetCode));
      String endpoint = login ? "/api/login" : register ? "/api/register" : "/api/auth/reset-password";
      authPending = true;
      int generation = host.beginAccountChange();
      submit.setEnabled(false);
      feedback.setText("正在提交…");
      // A reset never signs in: success goes to the else branch, calls passwordResetCompleted and
      // reopens the login form with the email prefilled. Login or register success must pass
      // requireServiceConsent before destination runs.
      api.request("POST", endpoint, body, (data, error) -> {
        authPending = false;
        if (!host.alive()) return;
        if (error == null && !reset && host.finishAccountChange(generation, data)) {
          if (register) ProcessingConsent.rememberService(host, host.chatAccountId());
          if (current(version)) host.requireServiceConsent(() -> {
            if (current(version)) destination.run();
          }, host::home);
          else host.home();
        } else {
          if (error == null && reset) host.passwordResetCompleted(generation);
          if (current(version)) {
            submit.setEnabled(true);
            if (error != null) feedback.setText(error.message);
            else if (reset) { host.message("密码已更新，请重新登录。"); auth("login", value(email), destination); }
            else feedback.setText("登录未完成，请重试。");
          }
        }
      });
    });
    if (login || reset) {
      ui.gap(page, 12); page.addView(action(login ? "忘记密码？" : "返回登录", false,
          () -> auth(login ? "reset" : "login", value(email), destination)));
    }
    if (!reset) {
      ui.gap(page, 8);
      page.addView(action("使用手机号", false, () -> openAuth(destination)));
    }
  }

  /**
   * With no destination, the center page opens.
   */
  void openMembership(JSONObject account) { openMembership(account, MembershipPage.CENTER); }

  /**
   * Aliases are folded: "video", "quota", "recharge" and "voice_prepaid" become "activate",
   * "addons" becomes "video_prepaid", and unknown or empty values become the center. The loading
   * page is drawn first and the data is requested afterwards.
   */
  void openMembership(JSONObject account, String destination) {
    memberAccount = account; payingOrder = null; membershipData = null;
    membershipMessage = LOADING;
    if (destination == null || destination.isEmpty()) destination = MembershipPage.CENTER;
    switch (destination) {
      case MembershipPage.VIDEO:
      case MembershipPage.QUOTA:
      case MembershipPage.RECHARGE:
      case MembershipPage.VOICE_PREPAID:
        destination = MembershipPage.ACTIVATE; break;
      case MembershipPage.BENEFITS: break;
      case MembershipPage.ADDONS:
        destination = MembershipPage.VIDEO_PREPAID;
        break;
      case MembershipPage.ACTIVATE:
      case MembershipPage.VIDEO_PREPAID:
      case MembershipPage.ORDERS:
        break;
      default: destination = MembershipPage.CENTER;
    }
    membershipView = new MembershipView(destination, null);
    renderMembership();
    loadMembership();
  }

  /**
   * The version is read after the page was built, so the reply is dropped if the user has left it.
   * A 404 becomes a "not open" notice, and the data is stored even when the request failed.
   */
  private void loadMembership() {
    int version = membershipVersion;
    String path = MembershipPage.ORDERS.equals(membershipView.destination())
        ? "/api/billing?order_history=1" : "/api/billing";
    api.request("GET", path, null, (data, error) -> {
      if (!current(version)) return;
      membershipData = data;
      membershipMessage = error == null ? "" : error.status == 404 ? "充值服务暂未开放。" : error.message;
      renderMembership();
    });
  }

  /**
   * The order number is taken and cleared before checking, so a second resume does not query it
   * again; it is checked only if the membership page is still shown.
   */
  void resume() {
    String orderNo = payingOrder; payingOrder = null;
    if (orderNo != null && current(membershipVersion)) checkOrder(orderNo, false);
  }

  String pendingPayment() { return payingOrder; }

  /**
   * Null until a membership page has been opened.
   */
  Bundle paymentView() { return membershipView == null ? null : membershipView.save(); }

  /**
   * Redraws the saved page chain, or the center when no chain was saved, with the checking
   * message, and queries the order without reopening payment.
   */
  void restorePayment(JSONObject cachedAccount, String orderNo, Bundle savedView) {
    memberAccount = cachedAccount; membershipData = null;
    membershipMessage = CHECKING_PAYMENT;
    membershipView = MembershipView.restore(savedView);
    if (membershipView == null) membershipView = new MembershipView(MembershipPage.CENTER, null);
    renderMembership();
    checkOrder(orderNo, false);
  }

  /**
   * The view is set before rendering because renderMembership reads it.
   */
  private void showMembership(MembershipView view) {
    membershipView = view; renderMembership();
    // Loaded data is reused, except on the orders page, which reloads it with order history.
    // Otherwise a reload happens only if the first load has not finished, which shows as the
    // message still being LOADING.
    if (MembershipPage.ORDERS.equals(view.destination())
        || membershipData == null && LOADING.equals(membershipMessage)) loadMembership();
  }

  /**
   * Pops one level; at the root, leaving goes home.
   */
  private void backMembership() {
    MembershipView back = membershipView.back();
    if (back == null) host.home(); else showMembership(back);
  }

  /**
   * Records the version of the page just built; callbacks and resume compare against it.
   */
  private LinearLayout membershipPage(String title) {
    LinearLayout page = ui.page(host, title, this::backMembership, null);
    membershipVersion = host.screenVersion();
    return page;
  }

  /**
   * The orders page copes with missing data itself; other pages show only the notice until data
   * has arrived.
   */
  private void renderMembership() {
    if (MembershipPage.ORDERS.equals(membershipView.destination())) { renderOrders(); return; }
    if (membershipData == null) { loadNotice(membershipPage("云端尊享礼遇")); return; }
    renderCenter();
  }

  /**
   * Billing data wins over the account JSON once it has loaded.
   */
  private boolean partnerMembership() {
    JSONObject data = membershipData != null ? membershipData : memberAccount;
    return data != null && "partner".equals(data.optString("channel_mode"));
  }

  /**
   * A missing key counts as allowed, but with no data at all the answer is false.
   */
  private boolean selfTopup() {
    JSONObject data = membershipData != null ? membershipData : memberAccount;
    return data != null && data.optBoolean("allow_self_topup", true);
  }

  /**
   * An empty message adds nothing. A refresh button is offered only for final messages such as
   * errors, not while loading or checking a payment.
   */
  private void loadNotice(LinearLayout page) {
    if (membershipMessage.isEmpty()) return;
    boolean orders = MembershipPage.ORDERS.equals(membershipView.destination());
    ui.gap(page, 16);
    page.addView(ui.text(orders && LOADING.equals(membershipMessage) ? "正在读取订单…" : membershipMessage,
        14, PilotUi.MUTED, false));
    if (!LOADING.equals(membershipMessage) && !CHECKING_PAYMENT.equals(membershipMessage)) {
      ui.gap(page, 8);
      page.addView(action(orders ? "刷新订单" : "刷新额度", false, this::loadMembership));
    }
  }

  /**
   * Order on the page: notice, balances, an activation field only when billing is enabled, the
   * add-on or advisor card, tiers, then navigation. membershipData is non-null here because
   * renderMembership checks it first.
   */
  private void renderCenter() {
    LinearLayout page = membershipPage("云端尊享礼遇");
    loadNotice(page);
    renderUsageGroups(page, membershipData);
    EditText activation = null;
    if (membershipData.optBoolean("enabled")) {
      activation = activation(page);
    }
    LinearLayout addonTarget = videoAddon(page);
    LinearLayout tierTarget = renderTiers(page, activation);
    ui.gap(page, 12);
    page.addView(action("我的订单", false,
        () -> showMembership(new MembershipView(MembershipPage.ORDERS, membershipView))));
    page.addView(action("刷新额度", false, this::loadMembership));
    // Aliases stay in this switch because restorePayment can restore any saved destination without
    // the folding done by openMembership. With no activation field, scrollTo does nothing.
    switch (membershipView.destination()) {
      case MembershipPage.ACTIVATE:
      case MembershipPage.VOICE_PREPAID:
      case MembershipPage.RECHARGE:
      case MembershipPage.QUOTA:
      case MembershipPage.VIDEO:
        scrollTo(activation);
        break;
      case MembershipPage.VIDEO_PREPAID:
      case MembershipPage.ADDONS:
        scrollTo(addonTarget != null ? addonTarget : activation);
        break;
      case MembershipPage.BENEFITS:
        scrollTo(tierTarget);
        break;
      default:
        break;
    }
  }

  /**
   * Posted so the target has been laid out and has its size. The rectangle is capped at 150 dp, so
   * a tall card scrolls to its top part.
   */
  private void scrollTo(View target) {
    if (target != null) target.post(() -> target.requestRectangleOnScreen(
        new Rect(0, 0, target.getWidth(), Math.min(target.getHeight(), ui.dp(150)))));
  }

  /**
   * Shared time comes from call_remaining.shared_seconds, or else from the top-level
   * shared_call_seconds. With call_remaining present and shared above 0, the per-type figures are
   * labelled exclusive and a separate shared line follows; otherwise one sentence says both
   * balances include it.
   */
  private void renderUsageGroups(LinearLayout page, JSONObject data) {
    ui.gap(page, 16);
    LinearLayout call = card(page, PilotUi.WHITE);
    call.addView(ui.text("实时通话", 20, PilotUi.INK, true));
    JSONObject remaining = data == null ? null : data.optJSONObject("call_remaining");
    long shared = remaining != null ? remaining.optLong("shared_seconds")
        : data == null ? 0 : data.optLong("shared_call_seconds");
    boolean exclusive = remaining != null && shared > 0;
    // For example, video_seconds 300, voice_seconds 120 and shared_seconds 600 show 5 minutes and
    // 2 minutes as exclusive time, plus a shared line of 10 minutes.
    for (boolean voice : new boolean[] { false, true }) {
      ui.gap(call, 8);
      long seconds = callSeconds(data, voice);
      String name = (voice ? "纯语音通话" : "实时视频通话") + (exclusive ? "专用时长" : "剩余");
      LinearLayout row = ui.row();
      row.setGravity(Gravity.CENTER_VERTICAL);
      row.addView(ui.text(name, 15, PilotUi.MUTED, false),
          new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
      row.addView(ui.text(seconds < 0 ? "—" : duration(seconds), 26, PilotUi.DEEP, true));
      call.addView(row);
    }
    if (shared > 0) {
      ui.gap(call, 8);
      if (exclusive) call.addView(line("共用时长", duration(shared)));
      else call.addView(ui.text("两类通话的余额都包含 " + duration(shared) + " 的共用时长。",
          14, PilotUi.MUTED, false));
    }
    ui.gap(page, 16);
    LinearLayout usage = card(page, PilotUi.WHITE);
    usage.addView(ui.text("日常互动额度", 20, PilotUi.INK, true));
    JSONObject values = data == null ? null : data.optJSONObject("usage");
    // Two rows of two cells cover KINDS 0–3; the call kinds are shown in the card above. A missing
    // entry shows a dash.
    for (int start : new int[] { 0, 2 }) {
      ui.gap(usage, 10);
      LinearLayout cells = ui.row();
      for (int i = start; i < start + 2; i++) {
        if (i > start) ui.gap(cells, 8);
        JSONObject row = values == null ? null : values.optJSONObject(KINDS[i]);
        long available = row == null ? -1 : row.optLong("available", -1);
        LinearLayout cell = ui.column();
        cell.setPadding(ui.dp(9), ui.dp(9), ui.dp(9), ui.dp(9));
        cell.setBackground(ui.surface(PilotUi.PAPER, 12));
        cell.addView(ui.text(TITLES[i], 14, PilotUi.MUTED, false));
        cell.addView(ui.text(available < 0 ? "—" : available + " " + UNITS[i], 18, PilotUi.INK, true));
        cells.addView(cell, new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
      }
      usage.addView(cells, new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
  }

  /**
   * call_remaining is preferred. The usage groups are a fallback only for partner accounts, and -1
   * means unknown and is shown as a dash.
   */
  static long callSeconds(JSONObject data, boolean voice) {
    if (data == null) return -1;
    JSONObject remaining = data.optJSONObject("call_remaining");
    if (remaining != null) return remaining.optLong(voice ? "voice_seconds" : "video_seconds", -1);
    JSONObject usage = data.optJSONObject("usage");
    if (usage == null || !"partner".equals(data.optString("channel_mode"))) return -1;
    JSONObject group = usage.optJSONObject(voice ? "voice_call" : "video_call");
    return group == null ? -1 : group.optLong("available", -1);
  }

  /**
   * The notice comes first, and the page stops there while data is missing. Any status other than
   * paid or pending gets the closed label.
   */
  private void renderOrders() {
    LinearLayout page = membershipPage("我的订单");
    loadNotice(page);
    if (membershipData == null) return;
    ui.gap(page, 20);
    LinearLayout card = card(page, PilotUi.WHITE);
    JSONArray orders = membershipData.optJSONArray("orders");
    if (orders == null || orders.length() == 0) {
      card.addView(ui.text("暂无订单。", 14, PilotUi.MUTED, false));
    }
    for (int i = 0; orders != null && i < orders.length(); i++) {
      JSONObject order = orders.optJSONObject(i);
      if (order == null) continue;
      String status = order.optString("status");
      String label = "paid".equals(status) ? "已付款" : "closed".equals(status) ? "已关闭"
          : "pending".equals(status) ? "待付款" : "已关闭";
      card.addView(line(order.optString("name"), yuan(order.optLong("amount_cents")) + " · " + label));
      String orderNo = order.optString("order_no");
      card.addView(ui.text(orderNo, 12, PilotUi.MUTED, false));
      // A pending add-on order can be paid again when self top-up is allowed; any other pending
      // order can only be queried.
      if ("pending".equals(order.optString("status"))) {
        boolean payAgain = ADDON_CODE.equals(order.optString("plan_code")) && selfTopup();
        Button check = action(payAgain ? "继续支付" : "查询状态", false,
            () -> checkOrder(orderNo, payAgain));
        card.addView(check);
      }
      ui.gap(card, 8);
    }
    ui.gap(page, 12);
    page.addView(action("刷新订单", false, this::loadMembership));
  }

  /**
   * Only tiers marked redeem_only and carrying grants get a card. The section is returned as the
   * scroll target for the benefits destination.
   */
  private LinearLayout renderTiers(LinearLayout page, EditText activation) {
    ui.gap(page, 24);
    LinearLayout section = ui.column();
    page.addView(section);
    section.addView(ui.text("云端尊享礼遇套餐", 23, PilotUi.INK, true));
    section.addView(ui.text("官方指导价 · 额度长期有效，可叠加使用", 14, PilotUi.MUTED, false));
    JSONArray tiers = membershipData.optJSONArray("tiers");
    for (int i = 0; tiers != null && i < tiers.length(); i++) {
      JSONObject tier = tiers.optJSONObject(i);
      if (tier == null || !tier.optBoolean("redeem_only")) continue;
      JSONObject grants = tier.optJSONObject("grants");
      if (grants == null) continue;
      ui.gap(section, 12);
      LinearLayout card = card(section, PilotUi.WHITE);
      card.addView(ui.text(tier.optString("name"), 19, PilotUi.INK, true));
      // Only these two tier codes get a badge; others show none.
      String badge = switch (tier.optString("tier_code")) {
        case "T2_COMPANY" -> "热门选择";
        case "T3_LEGACY" -> "全家共享";
        default -> "";
      };
      if (!badge.isEmpty()) card.addView(ui.text(badge, 13, PilotUi.MUTED, false));
      card.addView(ui.text(planPrice(tier.optLong("msrp_cents")), 26, PilotUi.GREEN, true));
      for (int index = 0; index < KINDS.length; index++) {
        long amount = grants.optLong(KINDS[index]);
        ui.gap(card, 5);
        // Seconds amounts go through duration, and others are grouped counts: 12000 text rounds
        // show as "12,000" with the unit.
        card.addView(line(TITLES[index], "秒".equals(UNITS[index]) ? duration(amount)
            : NumberFormat.getIntegerInstance(Locale.CHINA).format(amount) + " " + UNITS[index]));
      }
      ui.gap(card, 5);
      card.addView(line("登录设备", tier.optInt("max_devices") + " 台"));
      if (activation != null) {
        ui.gap(card, 12);
        card.addView(action("凭激活码开通", false, () -> {
          activation.requestFocus();
          scrollTo(activation);
        }));
      }
    }
    ui.gap(section, 10);
    section.addView(ui.text(partnerMembership() ? "如需开通或升级套餐，请联系您的专属礼仪顾问获取激活码。"
            : "如需开通主套餐，请通过官方合作服务机构或专属顾问获取礼遇激活码。",
        14, PilotUi.MUTED, false));
    return section;
  }

  /**
   * Without self top-up, the advisor contact card is returned in place of the add-on. Otherwise
   * the first available add-on plan gets a card, and null means none is offered.
   */
  private LinearLayout videoAddon(LinearLayout page) {
    if (!selfTopup()) {
      ui.gap(page, 20);
      LinearLayout card = card(page, PilotUi.SAGE);
      card.addView(ui.text("专属礼仪顾问", 19, PilotUi.INK, true));
      host.addPartnerContact(card, membershipData);
      return card;
    }
    JSONArray plans = membershipData.optJSONArray("plans");
    for (int i = 0; plans != null && i < plans.length(); i++) {
      JSONObject plan = plans.optJSONObject(i);
      if (plan == null || !ADDON_CODE.equals(plan.optString("code")) || !plan.optBoolean("available")) continue;
      ui.gap(page, 20);
      LinearLayout card = card(page, PilotUi.WHITE);
      card.addView(ui.text("视频通话加时包", 21, PilotUi.INK, true));
      ui.gap(card, 8);
      card.addView(line(plan.optString("name"), planPrice(plan.optLong("amount_cents"))));
      ui.gap(card, 5);
      card.addView(ui.text(planDescription(plan), 14, PilotUi.MUTED, false));
      ui.gap(card, 12);
      Button submit = action("支付宝立即充值 " + planPrice(plan.optLong("amount_cents")), true, null);
      submit.setOnClickListener(view -> confirm(plan, submit));
      card.addView(submit);
      return card;
    }
    return null;
  }

  /**
   * Whole-yuan prices drop the decimals: 9900 cents gives ¥99, while 9950 gives ¥99.50.
   */
  private static String planPrice(long cents) {
    var format = NumberFormat.getCurrencyInstance(Locale.CHINA);
    if (cents % 100 == 0) format.setMinimumFractionDigits(0);
    return format.format(cents / 100.0);
  }

  /**
   * The code has all Unicode whitespace removed and is upper-cased before sending. The field and
   * button stay disabled until the reply, and success clears the field, shows a dialog and reloads
   * the balances.
   */
  private EditText activation(LinearLayout page) {
    ui.gap(page, 24);
    page.addView(ui.text("礼遇激活码兑换", 22, PilotUi.INK, true));
    ui.gap(page, 8);
    LinearLayout card = card(page, PilotUi.WHITE);
    card.addView(ui.text("输入专属服务机构或顾问提供的激活码，对应套餐额度立即到账。", 14, PilotUi.MUTED, false));
    EditText code = field(card, "云端激活码", "如 YD-XXXX-XXXX", InputType.TYPE_CLASS_TEXT
        | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, null);
    code.setFilters(new InputFilter[] { new InputFilter.LengthFilter(64) });
    ui.gap(card, 8);
    TextView feedback = ui.text("", 14, PilotUi.MUTED, false);
    feedback.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    card.addView(feedback);
    Button submit = action("立即兑换", true, null);
    card.addView(submit);
    submit.setOnClickListener(view -> {
      String text = value(code).replaceAll("(?U)\\s+", "").toUpperCase(Locale.ROOT);
      if (text.isEmpty()) { feedback.setTextColor(ERROR); feedback.setText("请输入激活码。"); return; }
      int version = membershipVersion;
      submit.setEnabled(false); code.setEnabled(false);
      feedback.setTextColor(PilotUi.MUTED); feedback.setText("正在兑换…");
      api.request("POST", "/api/billing/activate", object("code", text), (data, error) -> {
        if (!current(version)) return;
        if (error != null) {
          feedback.setTextColor(ERROR); feedback.setText(error.message);
          code.setEnabled(true); submit.setEnabled(true);
          return;
        }
        code.setText(""); code.setEnabled(true); submit.setEnabled(true);
        String message = data.optString("message", "激活成功，额度已到账。");
        feedback.setText(message);
        String tier = data.optString("tier_name");
        String detail = data.optString("granted_summary");
        new AlertDialog.Builder(host)
            .setTitle(tier.isEmpty() || data.optBoolean("already_redeemed") ? message : "已开通「" + tier + "」")
            .setMessage(detail.isEmpty() ? "各项额度已到账。" : detail)
            .setPositiveButton("完成", null).show();
        loadMembership();
      });
    });
    return code;
  }

  /**
   * A missing grants object or key gives 0, which duration shows as 0 seconds.
   */
  private String planDescription(JSONObject plan) {
    JSONObject grants = plan.optJSONObject("grants");
    return "补充 " + duration(grants == null ? 0 : grants.optLong("video_prepaid"))
        + "实时视频通话时长，长期有效，可与原有时长叠加。";
  }

  /**
   * A pending add-on order with the same amount is continued instead of creating a new one. A new
   * order needs the dialog's confirmation, and a failure reloads the page.
   */
  private void confirm(JSONObject plan, Button submit) {
    JSONArray orders = membershipData.optJSONArray("orders");
    for (int i = 0; orders != null && i < orders.length(); i++) {
      JSONObject order = orders.optJSONObject(i);
      if (order != null && ADDON_CODE.equals(order.optString("plan_code")) && "pending".equals(order.optString("status"))
          && order.optLong("amount_cents") == plan.optLong("amount_cents")) {
        checkOrder(order.optString("order_no"), true); return;
      }
    }
    new AlertDialog.Builder(host).setTitle("确认充值")
        .setMessage(plan.optString("name") + "  " + yuan(plan.optLong("amount_cents"))
            + "\n" + planDescription(plan) + "\n将打开支付宝收银台。")
        .setNegativeButton("取消", null).setPositiveButton("前往支付", (dialog, which) -> {
          int version = membershipVersion; submit.setEnabled(false);
          api.request("POST", "/api/billing/orders", object("plan_code", plan.optString("code")), (data, error) -> {
            if (!current(version)) return; submit.setEnabled(true);
            if (error != null) { host.message(error.message); loadMembership(); }
            else showPayment(data, true);
          });
        }).show();
  }

  /**
   * Order numbers outside 6–100 letters, digits, underscores and hyphens are ignored silently, so
   * only those characters reach the query string. The checking message is drawn only once.
   */
  private void checkOrder(String orderNo, boolean openPayment) {
    if (!orderNo.matches("[a-zA-Z0-9_-]{6,100}")) return;
    if (!CHECKING_PAYMENT.equals(membershipMessage)) {
      membershipMessage = CHECKING_PAYMENT;
      renderMembership();
    }
    int version = membershipVersion;
    api.request("GET", "/api/billing/orders?order_no=" + orderNo, null, (data, error) -> {
      if (!current(version)) return;
      if (error != null) { host.message(error.message); loadMembership(); }
      else showPayment(data, openPayment);
    });
  }

  /**
   * Paid and closed orders only show a message. A pending order opens payment only with self
   * top-up, openPayment set and a link that passes externalHttps. Handing off to payment is the
   * only path that skips the reload; it records payingOrder for resume.
   */
  private void showPayment(JSONObject data, boolean openPayment) {
    JSONObject order = data.optJSONObject("order");
    String orderNo = order == null ? "" : order.optString("order_no");
    String status = order == null ? "" : order.optString("status");
    if ("paid".equals(status)) host.message("已为你开通好啦，现在就可以回去聊天或打一通视频了。");
    else if ("closed".equals(status)) host.message("订单已关闭。");
    else if ("pending".equals(status) && orderNo.matches("[a-zA-Z0-9_-]{6,100}")) {
      if (!selfTopup()) host.message("订单等待确认，可刷新额度或联系专属礼仪顾问。");
      else if (openPayment) {
      String payUrl = data.optString("pay_url");
      if (!Site.externalHttps(payUrl)) host.message("订单已创建，支付链接暂不可用。可在「我的订单」继续支付。");
      else if (host.openPayment(payUrl)) { payingOrder = orderNo; return; }
    } else host.message("订单待付款，可在「我的订单」继续支付。");
    } else host.message("请在「我的订单」查看支付状态。");
    loadMembership();
  }

  /**
   * White cards get a 1 dp outline, and other colours rely on their fill alone.
   */
  private LinearLayout card(LinearLayout page, int color) {
    LinearLayout card = ui.column(); card.setPadding(ui.dp(16), ui.dp(16), ui.dp(16), ui.dp(16));
    var background = ui.surface(color, 20); if (color == PilotUi.WHITE) background.setStroke(ui.dp(1), PilotUi.LINE);
    card.setBackground(background); page.addView(card, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    return card;
  }
  private LinearLayout line(String label, String value) {
    LinearLayout row = ui.row(); row.setGravity(Gravity.CENTER_VERTICAL);
    row.addView(ui.text(label, 15, PilotUi.INK, true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    row.addView(ui.text(value, 15, PilotUi.GREEN, true)); return row;
  }
  /**
   * A gap is added only when the parent already has children. setLabelFor ties the title to the
   * field for accessibility.
   */
  private EditText field(LinearLayout parent, String label, String hint, int type, String autofill) {
    if (parent.getChildCount() > 0) ui.gap(parent, 12);
    TextView title = ui.text(label, 14, PilotUi.INK, true); parent.addView(title); ui.gap(parent, 5);
    EditText field = new EditText(host); field.setId(View.generateViewId()); title.setLabelFor(field.getId()); field.setSingleLine(true); field.setTextSize(16);
    field.setInputType(type); field.setTextColor(PilotUi.INK); field.setHintTextColor(PilotUi.MUTED); field.setHint(hint);
    if (autofill != null) field.setAutofillHints(autofill);
    var background = ui.surface(PilotUi.PAPER, 12); background.setStroke(ui.dp(1), PilotUi.LINE);
    field.setBackground(background); field.setPadding(ui.dp(12), ui.dp(8), ui.dp(12), ui.dp(8));
    field.setMinHeight(ui.dp(50));
    parent.addView(field, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    return field;
  }

  /**
   * Same ceiling rounding as smsCountDown, without the lower clamp; a negative count is treated as
   * finished by the <= 0 test.
   */
  private void countDown(Button button, int version) {
    long seconds = (lastCodeUntil - SystemClock.elapsedRealtime() + 999) / 1000;
    button.setEnabled(seconds <= 0); button.setText(seconds > 0 ? seconds + " 秒" : "发验证码");
    if (seconds > 0) button.postDelayed(() -> { if (current(version)) countDown(button, version); }, 1000);
  }
  private Button action(String label, boolean primary, Runnable click) {
    Button button = ui.button(label, primary); if (click != null) button.setOnClickListener(view -> click.run()); return button;
  }
  private void pair(LinearLayout row, Button left, Button right) {
    row.addView(left, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); ui.gap(row, 8);
    row.addView(right, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
  }

  /**
   * Both checks are needed: a live host whose current screen is still the one the caller captured.
   */
  private boolean current(int version) { return host.alive() && host.screenVersion() == version; }
  /**
   * Trims the text; a null field reads as "".
   */
  private static String value(EditText field) { return field == null ? "" : field.getText().toString().trim(); }

  /**
   * For example 59 gives "59 秒", 120 gives "2 分钟" and 125 gives "2 分 5 秒".
   */
  private static String duration(long seconds) {
    if (seconds < 60) return seconds + " 秒";
    long remainder = seconds % 60;
    return remainder == 0 ? seconds / 60 + " 分钟" : seconds / 60 + " 分 " + remainder + " 秒";
  }
  /**
   * Unlike planPrice, this keeps the currency's fraction digits, so 9900 cents gives ¥99.00.
   */
  static String yuan(long cents) { return NumberFormat.getCurrencyInstance(Locale.CHINA).format(cents / 100.0); }
  /**
   * Arguments alternate key and value. An odd count throws ArrayIndexOutOfBoundsException, and a
   * non-String key throws ClassCastException.
   */
  private static JSONObject object(Object... values) {
    var object = new JSONObject();
    for (int i = 0; i < values.length; i += 2) put(object, (String) values[i], values[i + 1]);
    return object;
  }
  private static void put(JSONObject object, String name, Object value) {
    // JSONException from put, for example for a non-finite number, is rethrown unchecked so
    // callers need no try block.
    try { object.put(name, value); } catch (JSONException cause) { throw new IllegalArgumentException(cause); }
  }
}
