/*
 * Runs the app's main screen and acts as the hub for the signed-in account, the list of people the
 * user owns, and the helper screens built in onCreate, which call back here for navigation, login,
 * consent, pickers and messages. Each account change bumps accountEpoch and each screen swap
 * through install bumps navigationEpoch. Async replies capture these counters and drop themselves
 * if either has moved, so a late reply for an earlier account or screen never touches the current
 * one. Startup restores the account from /api/me and then routes to a queued handoff, a handed-off
 * person, consent, a saved payment or home. Photo and document picks share one pending callback,
 * documentResult, which onActivityResult completes. Image decoding and file writes run on a single
 * background executor.
 */
package club.lanlerex.family;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Minimal pilot shell: account, roster, demo chat, and memory import. */
public class FamilyActivity extends Activity {
  /**
   * Intent flag for the membership entry. When it is true, onCreate shows only a loading label,
   * completeAccountRestore opens the membership screen or finishes, and home() finishes the
   * activity instead of rendering.
   */
  static final String CALL_MEMBERSHIP = "call_membership";
  /**
   * Names the membership view to open. The value "orders" picks the orders loading text in
   * onCreate; any value is passed on to accountScreen.openMembership.
   */
  private static final String MEMBERSHIP_DESTINATION = "membership_destination";
  private static final String PROJECTS = "/api/studio/projects";
  /**
   * Byte ceiling for the JPEG made by encodePhoto: 640 * 1024 = 655,360 bytes, checked after each
   * quality step.
   */
  private static final int JPEG_LIMIT = 640 * 1024;
  /**
   * Request codes for onActivityResult. The photo picker, the gallery pick and the document picker
   * all use PICK_DOCUMENT, so one branch completes any of them through documentResult.
   */
  private static final int PICK_DOCUMENT = 7, SAVE_PROMOTION_QR = 8;
  /**
   * Request code for the RECORD_AUDIO permission, whose result is passed to the chat screen.
   */
  private static final int VOICE_MICROPHONE = 81;

  PilotUi ui;
  private FamilyApi api;
  /**
   * True between onResume and onPause. The settings workbench access check does nothing while it
   * is false.
   */
  private boolean resumed;
  /**
   * Navigation epoch under which the settings page was last built; -1 until settings is first
   * shown. Comparing it with screenVersion() tells whether settings is still the visible screen.
   */
  private int settingsEpoch = -1;
  /**
   * navigationEpoch grows on every install and accountEpoch on every account change. Requests
   * capture both so their replies can tell whether they are stale.
   */
  private int navigationEpoch, accountEpoch;
  private PromotionAttribution promotion;
  /**
   * The same token object is passed to promotion.resume and promotion.pause, so both calls refer
   * to one identity for this activity.
   */
  private final Object promotionWindow = new Object();
  /**
   * A single thread, so avatar decodes, photo encodes and QR writes run one at a time off the UI
   * thread. It is shut down in onDestroy.
   */
  private final ExecutorService images = Executors.newSingleThreadExecutor();
  private FrameLayout frame;
  /**
   * Action for the back key, set by install. Home installs null, so back falls through to the
   * system default.
   */
  private Runnable back;
  /**
   * isHome is set only by renderHome after install. loaded marks a successful people fetch, and
   * fetching blocks a second concurrent fetch. restoringAccount is true while /api/me is pending,
   * so handoff links are queued instead of opened.
   */
  private boolean isHome, loaded, fetching, restoringAccount, emailBinding;
  /**
   * accountScope is the login scope captured when the account was set, and onResume compares it
   * with the live scope. pendingHandoff holds a code that arrived during restore.
   */
  private String accountScope = "", homeIssue = "", pendingHandoff = "";
  /**
   * PNG waiting for the save-document result. While it is non-null, a second save request is
   * refused.
   */
  private byte[] pendingPromotionQr;
  /**
   * Messages button on the current home page, updated by updateInboxBadge. install clears it so a
   * badge update never writes to a detached page.
   */
  private Button homeInbox;
  /**
   * Workbench button on the current settings page. It stays hidden until the server grants access.
   */
  private Button settingsWorkbench;
  /**
   * Incremented by clearPromotionAccess. A workbench access reply applies only if the generation
   * is still the one it started with.
   */
  private int promotionGeneration;
  /**
   * activePerson is the person on the main home card; null makes home show the demo card.
   */
  private JSONObject account, activePerson;
  private JSONArray people = new JSONArray();
  private Bitmap portrait;
  private CharacterEditor editor;
  /**
   * Callback for the one pick in progress. While it is set, a second pick request receives null
   * immediately.
   */
  private Consumer<Uri> documentResult;
  /**
   * The consent dialog currently shown. While it is non-null, requireServiceConsent will not stack
   * another dialog.
   */
  private AlertDialog serviceConsentDialog;
  private ChatScreen chat;
  private InboxScreen inbox;
  private AccountScreen accountScreen;
  private PromotionScreen promotionScreen;
  private AppUpdatePanel appUpdates;
  private CharacterMaterials materials;
  private MemoryImport memoryImport;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // ui and api are created first because every helper screen built below takes them.
    ui = new PilotUi(this);
    api = new FamilyApi(this);
    promotion = PromotionAttribution.get(this);
    accountScreen = new AccountScreen(this, ui, api);
    promotionScreen = new PromotionScreen(this, api, ui);
    inbox = new InboxScreen(this, api);
    editor = new CharacterEditor(this, api);
    chat = new ChatScreen(this, api);
    materials = new CharacterMaterials(this, api);
    memoryImport = new MemoryImport(this, api);
    frame = new FrameLayout(this);
    frame.setBackgroundColor(PilotUi.PAPER);
    // From API 30, the frame is padded by the system bars and cutout, and at the bottom by
    // whichever is taller of the nav bar and the keyboard. For example, a 48 px bar and a 300 px
    // keyboard give 300 px of bottom padding. Returning CONSUMED keeps children from applying the
    // insets again; older versions use fitsSystemWindows instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) frame.setOnApplyWindowInsetsListener((view, insets) -> {
      Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
      Insets keyboard = insets.getInsets(WindowInsets.Type.ime());
      view.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, keyboard.bottom));
      return WindowInsets.CONSUMED;
    });
    else frame.setFitsSystemWindows(true);
    setContentView(frame);
    // The membership entry shows only a loading label here; the restore callback decides what
    // follows.
    boolean fromMembership = getIntent().getBooleanExtra(CALL_MEMBERSHIP, false);
    if (fromMembership) frame.addView(ui.text("orders".equals(getIntent().getStringExtra(MEMBERSHIP_DESTINATION))
        ? "正在读取订单…" : "正在读取额度…", 16, PilotUi.MUTED, false), new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    else {
      // Set before openHandoffIntent so a link in the launch intent is queued in pendingHandoff
      // rather than opened before the account is known. A queued link makes this show the account
      // loading label.
      restoringAccount = true;
      // Without a link, home renders right away with no account (demo card, login button) and is
      // redrawn once the restore finishes.
      if (!openHandoffIntent(getIntent())) home();
      else frame.addView(ui.text("正在读取账户…", 16, PilotUi.MUTED, false), new FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }
    // The saved state is passed through so completeAccountRestore can bring back an unfinished
    // payment.
    restoreAccount(savedInstanceState, fromMembership);
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Links delivered to a running instance go through the same routing, including queuing while
    // restore is pending.
    openHandoffIntent(intent);
  }

  /**
   * Returns true whenever the intent carried a handoff code, whether the code was queued, refused
   * during sign-in, or opened.
   */
  private boolean openHandoffIntent(Intent intent) {
    if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return false;
    String code = Site.handoffCodeFromLink(intent.getDataString());
    if (code.isEmpty()) return false;
    // Clearing the data means a later read of this intent no longer finds the link, so the same
    // code is not handled twice.
    intent.setData(null);
    if (restoringAccount) {
      pendingHandoff = code;
      return true;
    }
    if (accountScreen.signingIn()) {
      message("正在验证当前登录，请完成后再打开交接链接。");
      return true;
    }
    accountScreen.openHandoff(code);
    return true;
  }

  /**
   * Fetches /api/me and picks the first screen in this order: a queued handoff, any handoff or
   * sign-in already on screen, a received handoff on home, the consent gate for a known account,
   * and finally completeAccountRestore. The captured epoch drops the reply if the user signed in
   * or out while it was pending.
   */
  private void restoreAccount(Bundle state, boolean membership) {
    restoringAccount = true;
    int expected = accountEpoch;
    api.request("GET", "/api/me", null, (response, error) -> {
      if (!alive()) return;
      // Cleared before the epoch check, so even a stale reply ends restore mode and later links
      // open directly.
      restoringAccount = false;
      if (expected != accountEpoch) return;
      // On error the account stays as it was, which is null at startup, and the error still
      // reaches completeAccountRestore.
      if (error == null && response != null) {
        account = response.optJSONObject("user");
        accountScope = chatLoginScope();
        emailBinding = response.optBoolean("email_binding");
        promotion.accountAvailable(chatAccountId(), accountScope);
      }
      // A queued code takes priority, and completeAccountRestore does not run on this path.
      if (!pendingHandoff.isEmpty()) {
        String code = pendingHandoff;
        pendingHandoff = "";
        accountScreen.openHandoff(code);
        return;
      }
      // The user is already in the handoff or sign-in flow, so nothing else is opened over it.
      if (accountScreen.handoffVisible() || accountScreen.signingIn()) return;
      Runnable done = () -> completeAccountRestore(state, membership, error);
      HandoffAttempts.Attempt received = accountScreen.receivedHandoff(chatAccountId());
      // A handoff received for this account on the home screen records service consent directly
      // and tries to open the handed-off person, falling back to the normal completion.
      if (!membership && isHome && received != null) {
        ProcessingConsent.rememberService(this, chatAccountId());
        restoreHandedOffAccount(received, done);
      } else if (account != null) {
        // Declining consent closes the membership entry, or redraws home if home was showing.
        requireServiceConsent(done, () -> {
          if (membership) finish();
          else if (isHome) home();
        });
      } else done.run();
    });
  }

  /**
   * A saved payment is restored only if the activity is on home or in the membership entry, an
   * account exists, the state holds payment_order, and the saved payment_account equals the
   * current id. Because && binds tighter than ||, the first clause is (!isHome && !membership).
   * For example, a payment saved for account A but restored as account B fails the id check and
   * takes the normal route.
   */
  private void completeAccountRestore(Bundle state, boolean membership, FamilyApi.Failure error) {
    if (!isHome && !membership || account == null || state == null
        || !state.containsKey("payment_order")
        || !chatAccountId().equals(state.getString("payment_account"))) {
      if (membership) {
        if (account != null) accountScreen.openMembership(account,
            getIntent().getStringExtra(MEMBERSHIP_DESTINATION));
        else {
          // Without an account the membership entry cannot show anything, so it shows the error or
          // a re-login hint and closes.
          message(error == null ? "请重新登录后查看额度。" : error.message);
          finish();
        }
      } else if (isHome) home();
      else if (account != null && settingsEpoch == screenVersion()) showSettings();
    } else accountScreen.restorePayment(account, state.getString("payment_order"),
        state.getBundle("payment_view"));
    // home() syncs the inbox on its own path, so this covers screens other than home.
    if (!isHome && account != null) inbox.syncHome();
  }

  /**
   * Stores the pending order, the account that owns it and the payment view's bundle, which
   * completeAccountRestore reads back after the activity is recreated.
   */
  @Override protected void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    String order = accountScreen.pendingPayment();
    if (order != null) {
      state.putString("payment_order", order);
      state.putString("payment_account", chatAccountId());
      state.putBundle("payment_view", accountScreen.paymentView());
    }
  }

  /**
   * Every async callback checks this before touching views or showing toasts.
   */
  boolean alive() { return !isFinishing() && !isDestroyed(); }
  int screenVersion() { return navigationEpoch; }
  int accountVersion() { return accountEpoch; }
  /**
   * Returns the new epoch. The caller hands it back to finishAccountChange so only the latest
   * change is applied.
   */
  int beginAccountChange() { return ++accountEpoch; }

  /**
   * Accepts a sign-in response only if the activity is alive, no newer change has begun, and a
   * user object is present. It then clears everything tied to the previous account before storing
   * the new one. Unlike /api/me, the binding flag comes from the nested recovery object. A false
   * return tells the caller the response was dropped.
   */
  boolean finishAccountChange(int expected, JSONObject response) {
    if (!alive() || accountEpoch != expected || response == null
        || response.optJSONObject("user") == null) return false;
    // Without a login scope the account cannot be bound to this session.
    if (FamilyApi.loginScope().isEmpty()) return false;
    // clearAccountPresentation does not bump the epoch; the bump already happened in
    // beginAccountChange.
    clearAccountPresentation();
    account = response.optJSONObject("user");
    accountScope = chatLoginScope();
    JSONObject recovery = response.optJSONObject("recovery");
    emailBinding = recovery != null && recovery.optBoolean("email_binding");
    promotion.accountAvailable(chatAccountId(), accountScope);
    // Posted so the sync runs after the caller's current work. It re-checks the epoch in case
    // another change came in between.
    frame.post(() -> { if (alive() && expected == accountEpoch) inbox.syncHome(); });
    return true;
  }

  void passwordResetCompleted(int expected) {
    // Dropped if another account change started after expected was taken.
    if (alive() && expected == accountEpoch) resetAccount();
  }

  // Opens the handed-off person directly only when exactly one owned,
  // non-archived project exists; otherwise the fallback runs.
  private void restoreHandedOffAccount(HandoffAttempts.Attempt attempt, Runnable fallback) {
    // The scope and epoch are captured so a reply for a previous account or screen is dropped.
    int screen = screenVersion(), epoch = accountEpoch;
    String accountId = chatAccountId(), scope = chatLoginScope();
    api.request("GET", PROJECTS, null, scope, (projects, error) -> {
      if (screen != screenVersion()
          || !currentServiceAccount(accountId, scope, epoch)) return;
      // For example, [owned A, owned archived B, shared C] selects A, while [owned A, owned D]
      // runs the fallback as soon as D is seen. The error check comes after the loop because a
      // failed reply leaves no list.
      JSONArray list = projects == null ? null : projects.optJSONArray("projects");
      String selected = "";
      for (int index = 0; list != null && index < list.length(); index++) {
        JSONObject project = list.optJSONObject(index);
        if (project == null || !project.optBoolean("is_owner") || "archived".equals(project.optString("status"))) continue;
        if (!selected.isEmpty()) { fallback.run(); return; }
        selected = project.optString("id");
      }
      if (error != null || selected.isEmpty()) { fallback.run(); return; }
      // Snapshot of the recovery state. openHandedOffProject uses it to decide whether to ask for
      // a recovery e-mail after the chat opens.
      JSONObject pendingRecovery = new JSONObject();
      try {
        pendingRecovery.put("email_binding", emailBinding);
        // email_bound is true only when the e-mail field is present, not JSON null, and not empty.
        pendingRecovery.put("email_bound", !account.isNull("email")
            && !account.optString("email").isEmpty());
      } catch (JSONException impossible) { throw new AssertionError(impossible); }
      openHandedOffProject(selected, pendingRecovery, attempt);
    });
  }

  void openHandedOffProject(String id, JSONObject pendingRecovery, HandoffAttempts.Attempt attempt) {
    // The id must be a lowercase 8-4-4-4-12 hex UUID before it goes into the request path. Any
    // other id returns home.
    if (!id.matches("[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}")) { home(); return; }
    LinearLayout layout = ui.page(this, "家属交接", this::home, null);
    TextView message = ui.text("正在打开为你准备好的人物…", 16, PilotUi.MUTED, false);
    message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    layout.addView(message);
    // The screen is captured after this page is built, so leaving the page drops the reply.
    int screen = screenVersion(), epoch = accountEpoch;
    String accountId = chatAccountId(), scope = chatLoginScope();
    api.request("GET", "/api/studio/projects/" + id, null, scope, (response, error) -> {
      if (screen != screenVersion()
          || !currentServiceAccount(accountId, scope, epoch)) return;
      JSONObject detail = response == null ? null : response.optJSONObject("project");
      // The returned project must be the one requested and owned by this account. Otherwise a
      // retry button re-runs this method with the same arguments, building a fresh page.
      if (error != null || detail == null || !id.equals(detail.optString("id"))
          || !detail.optBoolean("is_owner")) {
        message.setText("家属账号已登录，暂时打不开人物。请再试一次。");
        Button retry = ui.button("重新打开人物", true);
        layout.addView(retry, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        retry.setOnClickListener(ignored -> openHandedOffProject(id, pendingRecovery, attempt));
        return;
      }
      activePerson = detail;
      // Forces the next home() to refetch the people list.
      loaded = false;
      // A recovery e-mail is requested after the chat opens only when binding is enabled and no
      // e-mail is bound. Once it is bound, the chat reopens.
      Runnable after = pendingRecovery != null && pendingRecovery.optBoolean("email_binding")
          && !pendingRecovery.optBoolean("email_bound")
          ? () -> {
            if (currentServiceAccount(accountId, scope, epoch)) accountScreen.bindRecoveryEmail(() -> openChat(detail));
          }
          : null;
      chat.open(detail, true, after);
      // The attempt is marked finished only after the chat has been opened.
      accountScreen.finishHandoff(attempt);
    });
  }

  /**
   * Replaces the stored user only when the response is for the same id and the account, scope and
   * epoch are still current. The login scope is left unchanged.
   */
  boolean updateRecoveryAccount(int expected, String accountId, String scope, JSONObject response) {
    JSONObject user = response == null ? null : response.optJSONObject("user");
    if (user == null || !accountId.equals(user.optString("id"))
        || !currentServiceAccount(accountId, scope, expected)) return false;
    account = user;
    return true;
  }

  /**
   * Both helpers return an empty string when signed out, and currentServiceAccount rejects empty
   * values, so captured empty ids never pass.
   */
  String chatAccountId() { return account == null ? "" : account.optString("id", ""); }
  String chatLoginScope() { return account == null ? "" : FamilyApi.loginScope(); }

  /**
   * Runs after immediately if consent is stored for this account; otherwise it shows the consent
   * dialog. With no current account it returns without running either callback. The positive
   * button re-checks the account because the dialog can outlive an account switch, and negative or
   * cancel run declined only for the same account.
   */
  void requireServiceConsent(Runnable after, Runnable declined) {
    String accountId = chatAccountId(), scope = chatLoginScope(); int version = accountEpoch;
    if (!currentServiceAccount(accountId, scope, version)) return;
    if (ProcessingConsent.hasService(this, accountId)) { after.run(); return; }
    // With a dialog already open, this call is dropped and its callbacks never run.
    if (serviceConsentDialog != null) return;
    Runnable cancel = () -> { if (currentServiceAccount(accountId, scope, version)) declined.run(); };
    AlertDialog dialog = new AlertDialog.Builder(this)
        .setTitle("欢迎来到云端")
        .setMessage("在这里，你可以用珍藏的照片和声音，留住最想念的人，随时聊天、听声、打一通跨越时空的视频。回复、声音和画面由 AI 生成，愿它成为你思念时的温柔寄托。\n\n"
            + "使用聊天、生图、短片和通话时，你提供的文字、照片、音频和通话语音会按隐私政策交给所选服务处理。你开启通话摄像头并使用识图时，相关画面也会交给所选服务处理。私人聊天记录保存在当前设备，人物资料仅向有权限的账号开放。请仅使用本人或已获授权的素材。你可以按需要开启或关闭麦克风和摄像头。\n\n"
            + "确认即表示你已阅读并同意《用户协议》和《隐私政策》。")
        .setNeutralButton("协议与隐私政策", null)
        .setNegativeButton("稍后", (ignored, which) -> cancel.run())
        .setPositiveButton("我明白了，开启云端", (ignored, which) -> {
          if (!currentServiceAccount(accountId, scope, version)) return;
          ProcessingConsent.rememberService(this, accountId);
          after.run();
        })
        .setOnCancelListener(ignored -> cancel.run())
        .create();
    serviceConsentDialog = dialog;
    // Clears the field only if it still points at this dialog, so a newer dialog is not forgotten.
    dialog.setOnDismissListener(ignored -> {
      if (serviceConsentDialog == dialog) serviceConsentDialog = null;
    });
    dialog.show();
    // The neutral listener is replaced after show, because buttons set on the builder dismiss the
    // dialog on click. This way the policy chooser opens over the consent dialog while it stays
    // open.
    dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> new AlertDialog.Builder(this)
        .setTitle("服务协议")
        .setItems(new String[]{"用户协议", "隐私政策"}, (ignored, which) -> {
          if (which == 0) openExternal("https://family.example/terms.html");
          else openPrivacy();
        }).show());
  }

  /**
   * True only when the captured id and scope are non-empty and match the live account, the epoch
   * is unchanged, and FamilyApi's current login scope still equals the stored accountScope. A
   * login that changes FamilyApi's scope therefore invalidates every captured check.
   */
  private boolean currentServiceAccount(String accountId, String scope, int version) {
    return alive() && accountEpoch == version && !accountId.isEmpty() && !scope.isEmpty()
        && accountId.equals(chatAccountId()) && scope.equals(accountScope)
        && scope.equals(chatLoginScope());
  }

  /**
   * Swaps the frame's content and invalidates page-specific state. Dropping the home badge button
   * and workbench button and bumping navigationEpoch makes pending replies that captured the old
   * screen go stale. isHome is reset here, and renderHome sets it again afterwards.
   */
  void install(View view, Runnable backAction) {
    homeInbox = null;
    clearPromotionAccess();
    settingsWorkbench = null;
    frame.removeAllViews();
    frame.addView(view, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    back = backAction;
    isHome = false;
    ++navigationEpoch;
  }

  void home() {
    // The membership entry never shows home and closes instead.
    if (getIntent().getBooleanExtra(CALL_MEMBERSHIP, false)) { finish(); return; }
    renderHome();
    // The people list is fetched at most once until something clears loaded, and never while a
    // fetch is running.
    if (account != null && !loaded && !fetching) refreshPeople();
    if (account != null) inbox.syncHome();
  }

  /**
   * Rebuilds the whole home page from the current fields on every call. refreshPeople calls it
   * before and after a fetch.
   */
  private void renderHome() {
    ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setBackgroundColor(PilotUi.PAPER);
    LinearLayout outer = ui.column(); outer.setGravity(Gravity.CENTER_HORIZONTAL);
    scroll.addView(outer, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    LinearLayout page = new LinearLayout(this) {
      @Override protected void onMeasure(int w, int h) {
        // Caps the page width at 500 dp while keeping the parent's measure mode, so on wide
        // screens the page stays narrow inside the centred column.
        super.onMeasure(MeasureSpec.makeMeasureSpec(Math.min(MeasureSpec.getSize(w), ui.dp(500)),
            MeasureSpec.getMode(w)), h);
      }
    };
    page.setOrientation(LinearLayout.VERTICAL); page.setPadding(ui.dp(20), ui.dp(16), ui.dp(20), ui.dp(28));
    outer.addView(page, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    LinearLayout top = ui.row(); top.setGravity(Gravity.CENTER_VERTICAL);
    LinearLayout brand = ui.row(); brand.setGravity(Gravity.CENTER_VERTICAL);
    ImageView logo = new ImageView(this); logo.setImageResource(R.mipmap.ic_launcher);
    logo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    brand.addView(logo, new LinearLayout.LayoutParams(ui.dp(30), ui.dp(30)));
    ui.gap(brand, 7); brand.addView(ui.text(getString(R.string.app_name), 22, PilotUi.INK, true));
    LinearLayout controls = ui.row(); controls.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
    Configuration configuration = getResources().getConfiguration();
    // On narrow screens (under 380 dp) or with font scale above 1.2, the brand moves to its own
    // line and the controls row takes the full width.
    boolean wrapControls = configuration.screenWidthDp < 380
        || configuration.fontScale > 1.2f;
    if (wrapControls) { page.addView(brand); ui.gap(page, 6); }
    else top.addView(brand, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    top.addView(controls, new LinearLayout.LayoutParams(
        wrapControls ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
    Button messages = null;
    if (account != null) {
      messages = ui.button("消息", false); messages.setTextSize(14); messages.setMinWidth(0);
      messages.setOnClickListener(v -> inbox.open());
      controls.addView(messages); ui.gap(controls, 6);
    }
    // The button reads as login when signed out, as the partner offer for partner-channel
    // accounts, and as the credits centre otherwise.
    Button membership = ui.button(account == null ? "登录 / 注册"
        : partnerChannel() ? "纪念礼遇" : "额度中心", false); membership.setTextSize(14);
    membership.setMinWidth(0);
    membership.setOnClickListener(v -> {
      if (account == null) ensureLogin(this::home);
      else accountScreen.openMembership(account);
    });
    controls.addView(membership); ui.gap(controls, 6);
    ImageButton settings = new ImageButton(this); settings.setImageResource(R.drawable.ic_settings);
    settings.setScaleType(ImageView.ScaleType.CENTER);
    settings.setBackground(ui.buttonBackground(false)); settings.setContentDescription("设置");
    settings.setTooltipText("设置");
    settings.setOnClickListener(v -> showSettings());
    controls.addView(settings, new LinearLayout.LayoutParams(ui.dp(48), ui.dp(48)));
    page.addView(top); ui.gap(page, 21);
    // demo is true when there is no active person, whether signed out or with no owned people.
    JSONObject active = activePerson; boolean demo = active == null;
    TextView title = ui.text("我的人物", 29, PilotUi.DEEP, true);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) title.setAccessibilityHeading(true);
    page.addView(title);
    ui.gap(page, 5);
    page.addView(ui.text(demo ? "用照片、声音和故事，制作 AI 纪念人物。"
        : "想念的时候，打开聊天，或拨一通电话。", 15, PilotUi.MUTED, false));
    ui.gap(page, 16);
    if (demo) {
      Button create = ui.button("＋ 新建思念人物", true);
      create.setOnClickListener(v -> ensureLogin(() -> editor.show(null)));
      page.addView(create, new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      ui.gap(page, 17);
    }

    LinearLayout card = ui.column();
    card.setPadding(ui.dp(17), ui.dp(17), ui.dp(17), ui.dp(17));
    card.setBackground(ui.card(PilotUi.WHITE, 19));
    page.addView(card, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    String name = demo ? "林叔" : active.optString("name", "我的人物");
    LinearLayout profile = ui.row();
    profile.setGravity(Gravity.CENTER_VERTICAL);
    profile.addView(homeAvatar(active, name, demo, 64));
    ui.gap(profile, 17);
    LinearLayout profileText = ui.column();
    TextView heading = ui.text(name, 22, PilotUi.INK, true);
    heading.setMaxLines(2);
    profileText.addView(heading);
    if (demo) profileText.addView(ui.text("AI 演示人物", 14, PilotUi.MUTED, false));
    JSONObject profileData = active == null ? null : active.optJSONObject("profile");
    String signature = profileData == null ? "" : profileData.optString("signature", "");
    if (!signature.isEmpty()) {
      TextView signatureText = ui.text(signature, 14, PilotUi.MUTED, false);
      signatureText.setMaxLines(2); signatureText.setEllipsize(TextUtils.TruncateAt.END);
      profileText.addView(signatureText);
    }
    // The demo card has no stored chat, so only real people get a preview.
    if (!demo) addLocalChatPreview(profileText, active);
    profile.addView(profileText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    card.addView(profile, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    ui.gap(card, 15);
    Button open = ui.button(demo ? "打开演示" : "打开聊天", !demo);
    open.setOnClickListener(v -> { if (demo) openDemo(); else openChat(active); });
    card.addView(open, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    if (active != null && active.optBoolean("is_owner")) {
      ui.gap(card, 9);
      Button edit = ui.button("编辑人物", false); edit.setOnClickListener(v -> edit(active));
      card.addView(edit, new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
    // The "new person" row appears only under a real person, because the demo layout already shows
    // a create button.
    if (!demo) {
      ui.gap(page, 14);
    page.addView(createPersonRow());
    }

    // Shows the loading text while fetching, or otherwise the last error with a reload button.
    if (fetching || !homeIssue.isEmpty()) {
      ui.gap(page, 16); page.addView(ui.text(fetching ? "正在读取我的人物…" : homeIssue, 14, PilotUi.MUTED, false));
      if (!fetching) { Button retry = ui.button("重新加载", false); retry.setOnClickListener(v -> refreshPeople()); page.addView(retry); }
    }
    if (people.length() > 1) {
      ui.gap(page, 22); page.addView(ui.text("其他人物", 18, PilotUi.INK, true));
      for (int index = 0; index < people.length(); ++index) {
        // The active person is skipped by object identity, which works because activePerson is
        // taken from the same people array.
        JSONObject item = people.optJSONObject(index); if (item == null || item == active) continue;
        ui.gap(page, 8); page.addView(homePersonCard(item), new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      }
    }
    // install clears homeInbox, so the messages button is assigned after it and the badge is then
    // filled in.
    install(scroll, null); isHome = true; homeInbox = messages; updateInboxBadge();
  }

  // Shows the workbench entry in settings only when the server reports access.
  private void checkSettingsPromotionAccess() {
    Button button = settingsWorkbench;
    String accountId = chatAccountId(), scope = chatLoginScope(); int version = accountEpoch;
    if (!resumed || button == null || settingsEpoch != screenVersion()
        || !currentServiceAccount(accountId, scope, version)) return;
    // Hides the button and bumps the generation first, so any earlier reply still in flight is
    // discarded.
    clearPromotionAccess();
    int generation = promotionGeneration;
    api.request("GET", "/api/promotion/report?access=1", null, scope,
        (response, error) -> {
          // The reply applies only for the same generation and button, with settings still
          // showing, the same account, no error, and access confirmed.
          if (generation != promotionGeneration || button != settingsWorkbench
              || settingsEpoch != screenVersion()
              || !currentServiceAccount(accountId, scope, version)
              || error != null || !PromotionScreen.hasWorkbenchAccess(response, account)) return;
          button.setVisibility(View.VISIBLE);
        });
  }

  /**
   * Called on install, onPause, account clears and before each check, so a workbench button is
   * visible only after a fresh check during the current resume.
   */
  private void clearPromotionAccess() {
    promotionGeneration++;
    if (settingsWorkbench != null) settingsWorkbench.setVisibility(View.GONE);
  }

  private View homePersonCard(JSONObject person) {
    String name = person.optString("name", "人物");
    LinearLayout row = ui.row();
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setMinimumHeight(ui.dp(68));
    row.setPadding(ui.dp(12), ui.dp(9), ui.dp(10), ui.dp(9));
    row.setBackground(ui.buttonBackground(false));
    row.addView(homeAvatar(person, name, false, 48));
    ui.gap(row, 11);
    LinearLayout text = ui.column();
    TextView heading = ui.text(name, 17, PilotUi.INK, true);
    heading.setSingleLine(true); heading.setEllipsize(TextUtils.TruncateAt.END);
    text.addView(heading);
    addLocalChatPreview(text, person);
    row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    TextView chevron = ui.text("›", 24, PilotUi.GREEN, false);
    chevron.setGravity(Gravity.CENTER);
    chevron.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    row.addView(chevron, new LinearLayout.LayoutParams(ui.dp(40), ui.dp(44)));
    row.setFocusable(true);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) row.setScreenReaderFocusable(true);
    // Tapping makes this person the active one, so the next home render shows them on the main
    // card.
    row.setOnClickListener(v -> { activePerson = person; openChat(person); });
    return row;
  }

  private void addLocalChatPreview(LinearLayout parent, JSONObject person) {
    // Only owned people have a local chat, so others get no preview.
    if (!person.optBoolean("is_owner")) return;
    TextView preview = ui.text("", 13, PilotUi.MUTED, false);
    preview.setSingleLine(true); preview.setEllipsize(TextUtils.TruncateAt.END);
    preview.setVisibility(View.GONE); parent.addView(preview, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    String accountId = chatAccountId(), scope = chatLoginScope(); int version = accountEpoch;
    // The preview stays hidden until the chat returns non-empty text. It is shown only if home is
    // still showing, the view is attached, the account is unchanged and service consent exists, so
    // stored chat text never appears before consent.
    chat.localPreview(person.optString("id"), text -> preview.post(() -> {
      if (!isHome || !preview.isAttachedToWindow()
          || !currentServiceAccount(accountId, scope, version)
          || !ProcessingConsent.hasService(this, accountId) || text.isEmpty()) return;
      preview.setText(text); preview.setVisibility(View.VISIBLE);
    }));
  }

  void updateInboxBadge() {
    if (homeInbox == null) return;
    int count = inbox.unreadCount();
    // The label caps at "99+" while the accessibility description keeps the exact count; for
    // example, 150 unread shows "99+" but is read as 150.
    homeInbox.setText(count > 0 ? "消息 " + (count > 99 ? "99+" : String.valueOf(count)) : "消息");
    homeInbox.setContentDescription(count > 0 ? "消息，" + count + " 条未读" : "消息");
  }

  private View createPersonRow() {
    LinearLayout row = ui.row(); row.setMinimumHeight(ui.dp(64)); row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(ui.dp(12), ui.dp(8), ui.dp(12), ui.dp(8));
    row.setBackground(ui.buttonBackground(false));
    TextView plus = ui.text("＋", 24, PilotUi.GREEN, false); plus.setBackground(ui.surface(PilotUi.SAGE, 13));
    plus.setGravity(Gravity.CENTER); row.addView(plus, new LinearLayout.LayoutParams(ui.dp(46), ui.dp(46)));
    ui.gap(row, 14);
    LinearLayout text = ui.column(); text.addView(ui.text("新建思念人物", 17, PilotUi.INK, true));
    text.addView(ui.text("照片和录音可以之后补充", 13, PilotUi.MUTED, false));
    row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    row.addView(ui.text("›", 24, PilotUi.MUTED, false));
    // Children are hidden from accessibility so the row is announced once through its own content
    // description.
    for (int index = 0; index < row.getChildCount(); ++index)
      row.getChildAt(index).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    row.setContentDescription("新建思念人物");
    row.setFocusable(true); row.setOnClickListener(v -> ensureLogin(() -> editor.show(null)));
    return row;
  }

  private View homeAvatar(JSONObject person, String name, boolean demo, int size) {
    FrameLayout avatar = new FrameLayout(this);
    avatar.setLayoutParams(new LinearLayout.LayoutParams(ui.dp(size), ui.dp(size)));
    avatar.setBackground(ui.surface(PilotUi.WHITE, size));
    avatar.setClipToOutline(true);
    if (demo) {
      ImageView image = new ImageView(this);
      image.setImageBitmap(demoPortrait()); image.setScaleType(ImageView.ScaleType.CENTER_CROP);
      image.setContentDescription("演示人物林叔"); avatar.addView(image, new FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      return avatar;
    }
    // Takes the first code point rather than the first char, so a name starting with a surrogate
    // pair still shows a whole character.
    String initial = name.isEmpty() ? "人" : name.substring(0, name.offsetByCodePoints(0, 1));
    TextView fallback = ui.text(initial, 27, PilotUi.GREEN, true);
    fallback.setGravity(Gravity.CENTER); avatar.addView(fallback, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    // The initial stays as the placeholder. A loaded image replaces it only if the avatar is still
    // attached.
    if (person != null && !person.isNull("avatar_url")) {
      loadAvatar(person.optString("id"), person.optString("avatar_url", ""), bitmap -> {
        if (!avatar.isAttachedToWindow() || bitmap == null) return;
        ImageView image = new ImageView(this); image.setImageBitmap(bitmap);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        avatar.removeAllViews(); avatar.addView(image, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      });
    }
    return avatar;
  }

  void loadAvatar(String projectId, String url, Consumer<Bitmap> consumer) {
    // Accepts only a URL of the exact form /api/studio/projects/<projectId>/assets/<uuid>/content
    // for a UUID project id; anything else gets null synchronously.
    if (!projectId.matches("[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}") || url.isEmpty()
        || !url.matches("/api/studio/projects/" + projectId
            + "/assets/[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}/content")) {
      consumer.accept(null); return;
    }
    int version = accountEpoch;
    api.bytes(url, (bytes, error) -> {
      // A reply for an earlier account never calls the consumer at all.
      if (!alive() || version != accountEpoch) return;
      // Downloads over 10 MiB, like errors, yield null without decoding.
      if (error != null || bytes == null || bytes.length > 10 * 1024 * 1024) {
        consumer.accept(null);
        return;
      }
      images.execute(() -> {
        Bitmap decoded = decodeAvatar(bytes);
        // Decoding runs on the executor, and the bitmap is delivered on the UI thread only if the
        // account has not changed meanwhile.
        runOnUiThread(() -> { if (alive() && version == accountEpoch) consumer.accept(decoded); });
      });
    });
  }

  private static Bitmap decodeAvatar(byte[] bytes) {
    try {
      // API 28 and later decode to a software bitmap with a sample size of ceil(longest / 512).
      // For example, 2000 px gives ceil(3.91) = 4, so the longest edge is 500 px.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        ImageDecoder.Source source = ImageDecoder.createSource(ByteBuffer.wrap(bytes));
        return ImageDecoder.decodeBitmap(source, (decoder, info, ignored) -> {
          decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
          int longest = Math.max(info.getSize().getWidth(), info.getSize().getHeight());
          if (longest > 512) decoder.setTargetSampleSize((int) Math.ceil(longest / 512.0));
        });
      }
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
      if (options.outWidth < 1 || options.outHeight < 1) return null;
      options.inSampleSize = 1;
      // The older path doubles the sample size while the longest edge stays over 768. For example,
      // 2000 px goes 1 → 2 (1000) → 4 (500).
      while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 768)
        options.inSampleSize *= 2;
      options.inJustDecodeBounds = false;
      return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    } catch (IOException | RuntimeException corruptImage) {
      return null;
    }
  }

  Bitmap demoPortrait() {
    if (portrait == null) {
      // Decodes at half size and then takes a square crop: centred horizontally and starting at
      // the top row. For example, 600x800 gives edge 600 at x = 0, y = 0, keeping the top 600
      // rows.
      BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = 2;
      Bitmap source = BitmapFactory.decodeResource(getResources(), R.drawable.demo_portrait, options);
      if (source != null) {
        int edge = Math.min(source.getWidth(), source.getHeight());
        // createBitmap may return the source itself for a full-size crop.
        portrait = Bitmap.createBitmap(source, (source.getWidth() - edge) / 2, 0, edge, edge);
        if (portrait != source) source.recycle();
      }
    }
    // The result is cached until clearAccountPresentation drops it, and is null if the resource
    // fails to decode.
    return portrait;
  }

  private void refreshPeople() {
    // Returns if a fetch is already running or no one is signed in. Otherwise it redraws home
    // first so the loading text appears.
    if (fetching || account == null) return; fetching = true; homeIssue = ""; int version = accountEpoch;
    if (isHome) renderHome();
    api.request("GET", PROJECTS, null, (response, error) -> {
      if (!alive() || version != accountEpoch) return;
      // loaded is true only on success, so home() tries again after a failure.
      fetching = false; loaded = error == null;
      if (error != null) {
        homeIssue = error.message;
        // A 401 drops the account, which also clears homeIssue. If the inbox list was showing, the
        // user is sent home.
        if (error.status == 401) {
          boolean inList = inbox.showingList(); resetAccount();
          if (inList) { home(); return; }
        }
      } else {
        JSONArray projects = response.optJSONArray("projects"); JSONArray mine = new JSONArray();
        // Keeps the previous selection by id if that person is still owned and not archived;
        // otherwise the first remaining person is used. For example, selecting B from [A, B] stays
        // on B, but if B was archived it moves to A.
        String selected = activePerson == null ? "" : activePerson.optString("id"); activePerson = null;
        for (int index = 0; projects != null && index < projects.length(); ++index) {
          JSONObject item = projects.optJSONObject(index);
          if (item != null && item.optBoolean("is_owner") && !"archived".equals(item.optString("status"))) {
            mine.put(item); if (item.optString("id").equals(selected)) activePerson = item;
          }
        }
        people = mine; if (activePerson == null) activePerson = mine.optJSONObject(0);
      }
      if (isHome) renderHome();
    });
  }

  void edit(JSONObject person) { editor.show(person); }

  void projectRemoved(String id) {
    String accountId = chatAccountId();
    if (!accountId.isEmpty()) {
      // Removes the stored chat entry under the key "<accountId>/<projectId>" and the chat's own
      // data. This is skipped when signed out.
      getSharedPreferences("chat-entry", MODE_PRIVATE).edit()
          .remove(accountId + "/" + id).apply();
      chat.forgetProject(accountId, id);
    }
    // Walks backwards so removing an entry does not shift the next one past the loop.
    for (int index = people.length() - 1; index >= 0; --index) {
      JSONObject person = people.optJSONObject(index);
      if (person != null && id.equals(person.optString("id"))) people.remove(index);
    }
    if (activePerson != null && id.equals(activePerson.optString("id")))
      activePerson = people.optJSONObject(0);
    loaded = false;
    home();
    message("人物已删除。");
  }
  void openDemo() { chat.demo(); }
  /**
   * Needs a saved project id. After consent, and only if the screen has not changed, it opens
   * memory import for "memory" or the materials screen for any other kind. On close, the editor
   * reopens with an object holding just the id. Declining does nothing.
   */
  void openMaterials(JSONObject person, String kind) {
    String projectId = person.optString("id");
    if (projectId.isEmpty()) {
      message("请先保存人物资料。");
      return;
    }
    int version = screenVersion();
    requireServiceConsent(() -> {
      if (version != screenVersion()) return;
      loaded = false;
      Runnable edit = () -> {
        JSONObject saved = new JSONObject();
        put(saved, "id", projectId);
        edit(saved);
      };
      if ("memory".equals(kind)) memoryImport.show(projectId, edit);
      else materials.show(projectId, kind, edit);
    }, () -> { });
  }
  void openChat(JSONObject person) {
    // Requires an owned person whose id is 36 characters of hex digits and dashes; otherwise it
    // asks the user to pick a person.
    if (person == null || !person.optBoolean("is_owner")
        || !person.optString("id").matches("[a-f0-9-]{36}")) message("请选择一个人物。");
    else {
      loaded = false;
      chat.open(person, true);
    }
  }
  /**
   * Opens the audio materials for an owned person after consent, and returning from them reopens
   * the chat.
   */
  void openVoiceFromChat(JSONObject person) {
    if (person == null || !person.optBoolean("is_owner")) return;
    int version = screenVersion();
    requireServiceConsent(() -> {
      if (version == screenVersion())
        materials.show(person.optString("id"), "audio", () -> openChat(person));
    }, () -> { });
  }
  void chooseWizardVoice(JSONObject person, String wizardId) {
    if (person != null && person.optBoolean("is_owner"))
      materials.showWizardVoice(person, wizardId);
  }

  /** Settings groups account, order and support actions by user intent. */
  void showSettings() {
    LinearLayout page = ui.page(this, "设置", this::home, null);
    // Later checks compare this with screenVersion() to know whether this settings page is still
    // showing.
    settingsEpoch = screenVersion();

    LinearLayout account = settingsGroup(page, "账号与安全");
    // A snapshot of the account used only to read the display name, falling back to the username.
    JSONObject currentAccount = this.account;
    if (currentAccount == null) settingAction(account, "登录或注册", () ->
        ensureLogin(this::showSettings));
    else {
      String name = currentAccount.optString("display_name", currentAccount.optString("username"));
      if (!name.isEmpty()) account.addView(ui.text(name, 15, PilotUi.MUTED, false));
      // Binding is offered only while no recovery e-mail is set.
      if (emailBinding && (this.account.isNull("email") || this.account.optString("email", "").isEmpty()))
        settingAction(account, "绑定找回邮箱", () -> accountScreen.bindRecoveryEmail(this::showSettings));
      settingAction(account, "修改或找回密码", () -> accountScreen.resetPassword(
          this.account.optString("email"), this::showSettings));
      settingAction(account, "退出账号", this::signOut);
    }
    // Handoff code entry is offered whether signed in or not.
    settingAction(account, "输入家属交接码", () -> accountScreen.openHandoff(""));
    if (this.account != null) {
      String accountId = chatAccountId();
      String scope = chatLoginScope();
      int version = accountEpoch;
      // The workbench button starts hidden, and only checkSettingsPromotionAccess can reveal it.
      settingsWorkbench = settingAction(account, "代理工作台", () -> {
        Button button = settingsWorkbench;
        // Re-check visibility, screen and account at click time.
        if (button != null && button.getVisibility() == View.VISIBLE
            && settingsEpoch == screenVersion()
            && currentServiceAccount(accountId, scope, version))
          promotionScreen.open(null);
      });
      settingsWorkbench.setVisibility(View.GONE);
      checkSettingsPromotionAccess();
    }

    LinearLayout order = settingsGroup(page, "订单与礼遇");
    // Both order actions go through ensureLogin and then start the membership activity, for all
    // items or for orders only.
    settingAction(order, partnerChannel() ? "查看纪念礼遇" : "额度中心",
        () -> openSettingsMembership("all"));
    settingAction(order, partnerChannel() ? "既有订单" : "我的订单",
        () -> openSettingsMembership("orders"));

    LinearLayout support = settingsGroup(page, "联系专属服务");
    if (partnerChannel()) addPartnerContact(support, this.account);
    else addWechatContact(support);

    LinearLayout about = settingsGroup(page, "检查更新与关于");
    // Falls back to the unknown label if package info cannot be read.
    String version = "未知";
    try {
      version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException ignored) { }
    about.addView(ui.text(getString(R.string.settings_version, version), 15, PilotUi.MUTED, false));
    LinearLayout updateDetails = ui.column(); about.addView(updateDetails);
    settingAction(about, "AI 生成须知", () -> new AlertDialog.Builder(this)
        .setTitle("AI 生成须知")
        .setMessage("AI 形象根据参考照生成，五官、表情和细节可能与原照有差异。"
            + "合成或复刻的声音与本人实际声音也可能不同，请先试听再确认。"
            + "短视频和通话中的动作、口型也可能不同。请仅使用本人或已取得本人授权的照片、录音和视频。")
        .setPositiveButton("知道了", null)
        .show());
    settingAction(about, "隐私政策", this::openPrivacy);
    settingAction(about, "用户协议", () -> openExternal("https://family.example/terms.html"));
    // A single update panel is created and reused. It is attached to each new settings page's
    // details column and detached when that column leaves the window.
    if (appUpdates == null) { appUpdates = new AppUpdatePanel(this, ui); appUpdates.resume(); }
    updateDetails.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
      @Override public void onViewAttachedToWindow(View view) { }
      @Override public void onViewDetachedFromWindow(View view) {
        appUpdates.detach(updateDetails);
      }
    });
    appUpdates.attach(updateDetails);
  }

  private void openSettingsMembership(String destination) {
    ensureLogin(() -> {
      // If login moved the user off settings, settings is rebuilt first, so it is the screen
      // beneath the membership activity.
      if (settingsEpoch != screenVersion()) { showSettings(); }
      startActivity(membershipIntent(this, destination));
    });
  }

  private LinearLayout settingsGroup(LinearLayout parent, String label) {
    ui.gap(parent, 13);
    LinearLayout group = ui.column(); group.setPadding(ui.dp(14), ui.dp(12), ui.dp(14), ui.dp(13));
    group.setBackground(ui.card(PilotUi.WHITE, 15));
    TextView title = ui.text(label, 18, PilotUi.INK, true);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) title.setAccessibilityHeading(true);
    group.addView(title); parent.addView(group, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); return group;
  }

  /**
   * Returns the button so the caller can keep a reference to it, as the workbench entry does.
   */
  private Button settingAction(LinearLayout group, String label, Runnable action) {
    Button button = ui.button(label, false); button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    button.setOnClickListener(v -> action.run()); LinearLayout.LayoutParams params =
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT); params.topMargin = ui.dp(8);
    group.addView(button, params); return button;
  }

  void showPromotionSettings() { showSettings(); }

  boolean partnerChannel() {
    return account != null && "partner".equals(account.optString("channel_mode"));
  }

  /**
   * Empty brand or contact values fall back to generic wording. The copy button and text selection
   * are offered only when a contact exists.
   */
  void addPartnerContact(LinearLayout group, JSONObject partnerAccount) {
    String brand = partnerAccount == null ? "" : partnerAccount.optString("partner_brand_name");
    String contact = partnerAccount == null ? "" : partnerAccount.optString("partner_contact");
    ui.gap(group, 6);
    group.addView(ui.text(brand.isEmpty() ? "专属礼仪顾问" : brand + " · 专属礼仪顾问",
        16, PilotUi.GREEN, true));
    TextView contactText = ui.text(contact.isEmpty()
        ? "请通过原交付渠道联系您的礼仪顾问。" : contact, 16, PilotUi.INK, false);
    contactText.setTextIsSelectable(!contact.isEmpty());
    group.addView(contactText);
    if (!contact.isEmpty()) {
      Button copy = ui.button("复制联系方式", false);
      copy.setOnClickListener(v -> copyText("联系方式", contact));
      group.addView(copy);
    }
  }

  /**
   * Refetches /api/me instead of using the cached account, so the contact shown is current. The
   * reply is dropped if the dialog has closed or the account has changed, and the observer
   * receives the latest user, which may be null.
   */
  private void loadChannelContact(LinearLayout group, AlertDialog dialog, Consumer<JSONObject> observer) {
    int version = accountEpoch;
    api.request("GET", "/api/me", null, (response, error) -> {
      if (!alive() || !dialog.isShowing() || version != accountEpoch) return;
      if (error != null || response == null) {
        group.addView(ui.text("暂时无法读取联系方式，请关闭后重试。", 14, PilotUi.MUTED, false));
        return;
      }
      JSONObject latest = response.optJSONObject("user");
      if (latest != null && "partner".equals(latest.optString("channel_mode")))
        addPartnerContact(group, latest);
      else addWechatContact(group);
      if (observer != null) observer.accept(latest);
    });
  }

  private void addWechatContact(LinearLayout group) {
    LinearLayout wechat = ui.row();
    wechat.addView(ui.text("微信号", 16, PilotUi.INK, false));
    ui.gap(wechat, 10);
    TextView wechatId = ui.text(getString(R.string.contact_wechat), 16, PilotUi.INK, false);
    wechatId.setTextIsSelectable(true); wechat.addView(wechatId); group.addView(wechat); ui.gap(group, 8);

    LinearLayout actions = ui.row();
    Button copyWechat = ui.button("复制微信号", false);
    copyWechat.setOnClickListener(v -> copyText("微信号", getString(R.string.contact_wechat)));
    actions.addView(copyWechat, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    ui.gap(actions, 8);
    Button qrButton = ui.button("查看二维码", false);
    qrButton.setOnClickListener(v -> showWechatQr());
    actions.addView(qrButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    group.addView(actions);
  }

  AlertDialog showVoiceContact(String sentence) {
    LinearLayout group = ui.column();
    group.setPadding(ui.dp(24), ui.dp(12), ui.dp(24), ui.dp(12));
    group.addView(ui.text("复制下面的选声需求，联系您的服务人员。收到回复后，回到人物声音页，即可试听为您选的声音。", 15, PilotUi.INK, false));
    ui.gap(group, 12);
    // Empty column that loadChannelContact fills once the contact arrives.
    LinearLayout contact = ui.column(); group.addView(contact); ui.gap(group, 14);
    TextView body = ui.text(sentence, 14, PilotUi.INK, false);
    body.setTextIsSelectable(true); group.addView(body); ui.gap(group, 8);
    Button copy = ui.button("复制选声需求", false);
    copy.setOnClickListener(v -> copyText("选声需求", sentence));
    group.addView(copy);
    ScrollView scroll = new ScrollView(this); scroll.addView(group);
    AlertDialog dialog = new AlertDialog.Builder(this).setTitle("联系人工选声")
        .setView(scroll).setNegativeButton("返回人物声音", null).show();
    loadChannelContact(contact, dialog, null);
    return dialog;
  }

  void copyText(String label, String value) {
    ClipboardManager clipboard = getSystemService(ClipboardManager.class);
    if (clipboard != null) {
      try {
        clipboard.setPrimaryClip(ClipData.newPlainText(label, value));
        // Android 13 and later show their own clipboard confirmation, so the toast is shown only
        // on older versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) message(label + "已复制");
        return;
      } catch (SecurityException ignored) {
        // Clipboard write denied; fall through to the long-press hint.
      }
    }
    // Reached when there is no clipboard service or the write is denied.
    message("无法访问剪贴板，请长按" + label + "复制");
  }

  private void showWechatQr() {
    ImageView image = new ImageView(this);
    image.setImageResource(R.drawable.contact_wechat_qr);
    image.setAdjustViewBounds(true);
    image.setScaleType(ImageView.ScaleType.FIT_CENTER);
    image.setContentDescription("扫描此二维码添加微信好友");
    new AlertDialog.Builder(this)
        .setTitle("微信二维码").setView(image).setNegativeButton("关闭", null).show();
  }

  void openPrivacy() {
    openExternal("https://family.example/privacy.html");
  }

  /**
   * Returns false and shows a hint when no app can open the link.
   */
  boolean openExternal(String url) {
    try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); return true; }
    catch (ActivityNotFoundException | SecurityException ex) { message("当前设备无法打开此链接，请检查默认浏览器。"); return false; }
  }

  /** Opens Alipay QR links in the Alipay app when possible, otherwise in the browser. */
  boolean openPayment(String url) {
    // Only URLs that Site accepts as external HTTPS are opened.
    if (!Site.externalHttps(url)) return false;
    if (Site.alipayQr(url)) {
      // A recognised QR payment URL is handed to the payment app's deep link as the qrcode
      // parameter, limited to that app's package. If that app is missing or refuses, the browser
      // path is used.
      Uri alipay = Uri.parse("alipays://platformapi/startapp").buildUpon()
          .appendQueryParameter("saId", "10000007").appendQueryParameter("qrcode", url).build();
      try {
        startActivity(new Intent(Intent.ACTION_VIEW, alipay).setPackage("com.eg.android.AlipayGphone"));
        return true;
      } catch (ActivityNotFoundException | SecurityException ignored) {
        /* Fall through to the browser. */
      }
    }
    return openExternal(url);
  }

  void openMembership() { ensureLogin(() -> accountScreen.openMembership(account)); }

  /**
   * Builds the intent for the membership entry: the flag plus the destination view.
   */
  static Intent membershipIntent(Context context, String destination) {
    return new Intent(context, MembershipActivity.class).putExtra(CALL_MEMBERSHIP, true)
        .putExtra(MEMBERSHIP_DESTINATION, destination);
  }

  private void resetAccount() {
    // Bumping the epoch first makes every in-flight reply for the old account drop itself.
    ++accountEpoch; account = null; accountScope = ""; emailBinding = false; clearAccountPresentation();
  }

  /**
   * Shared by resetAccount and finishAccountChange. It closes the consent dialog, resets
   * account-bound screens, drops pending pick and save state, stops chat audio, and empties the
   * people list.
   */
  private void clearAccountPresentation() {
    if (serviceConsentDialog != null) serviceConsentDialog.dismiss();
    accountScreen.resetAccountView(); promotionScreen.resetAccount(); clearPromotionAccess();
    pendingPromotionQr = null; documentResult = null; portrait = null; chat.suspendAudio();
    inbox.reset();
    activePerson = null; people = new JSONArray(); loaded = false; fetching = false; homeIssue = "";
  }

  private void signOut() {
    // Does nothing while a sign-in is in progress. If logout fails, the account is kept and the
    // error is shown.
    if (account == null || accountScreen.signingIn()) return; int version = accountEpoch;
    api.request("POST", "/api/logout", new JSONObject(), chatLoginScope(), (response, error) -> {
      if (!alive() || version != accountEpoch) return;
      if (error != null) { message(error.message); return; }
      resetAccount(); home();
    });
  }

  // Resets the account only if the change belongs to the current account and login scope.
  void onPromotionPasswordChanged(int expected, String accountId, String scope, int navigation) {
    String current = FamilyApi.loginScope();
    // An empty live scope is tolerated, but a non-empty one must still equal the scope the change
    // was made under.
    if (!alive() || accountEpoch != expected || !accountId.equals(chatAccountId())
        || !scope.equals(accountScope) || (!current.isEmpty() && !scope.equals(current))) return;
    resetAccount(); message("密码已更新，请使用新密码登录。");
    // If the user is still on the screen that started the change, sign-in opens and returns to
    // settings; otherwise home is shown.
    if (navigation == navigationEpoch) accountScreen.openAuth(this::showPromotionSettings);
    else home();
  }

  void ensureLogin(Runnable next) {
    // When signed in, the step runs after service consent, and declining does nothing. When signed
    // out, the auth screen is given the step.
    if (account != null) requireServiceConsent(next, () -> { });
    else accountScreen.openAuth(next);
  }

  private static void put(JSONObject object, String name, String value) {
    // Turns the checked JSONException into an unchecked one for use in lambdas.
    try { object.put(name, value); } catch (JSONException ex) { throw new IllegalArgumentException(ex); }
  }

  void pickPhoto(Consumer<String> consumer) {
    // The consumer gets null on cancel and on failure, and the size or format hint is shown only
    // when a picked photo failed to encode.
    pickPhotoUri(uri -> {
      if (uri == null) { consumer.accept(null); return; }
      images.execute(() -> {
        String encoded = encodePhoto(uri);
        runOnUiThread(() -> {
          if (!alive()) return;
          if (encoded == null) message("这张照片有点大或格式识别不了，麻烦换一张相册里清晰的 JPG / PNG 照片试试。");
          consumer.accept(encoded);
        });
      });
    });
  }

  void pickPhotoUri(Consumer<Uri> consumer) {
    // Only one pick can be pending at a time, so this call fails at once with null.
    if (documentResult != null) { consumer.accept(null); return; }
    documentResult = consumer;
    // Parsed as (API 33+ && photo picker) || gallery pick, so the gallery pick is tried when the
    // photo picker is unavailable or fails to launch.
    boolean launched = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && launchPhotoPicker(new Intent(MediaStore.ACTION_PICK_IMAGES).setType("image/*"))
        || launchPhotoPicker(new Intent(Intent.ACTION_PICK,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            .setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*"));
    if (launched) return;
    // Cleared because pickDocument refuses to start while a pick is pending.
    documentResult = null;
    pickDocument(new String[]{"image/jpeg", "image/png", "image/webp"}, consumer);
  }

  private boolean launchPhotoPicker(Intent intent) {
    try {
      startActivityForResult(intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
          PICK_DOCUMENT);
      return true;
    } catch (ActivityNotFoundException | SecurityException unavailable) {
      return false;
    }
  }

  void previewSelectedPhoto(Uri uri, Consumer<Bitmap> consumer) {
    images.execute(() -> {
      Bitmap preview = null;
      try {
        AssetFileDescriptor descriptor = getContentResolver().openAssetFileDescriptor(uri, "r");
        if (descriptor != null) {
          try {
            // Files over 10 MiB are rejected before decoding. An unknown length, reported as -1,
            // passes this check.
            if (descriptor.getLength() > 10 * 1024 * 1024) throw new IllegalArgumentException("Image exceeds the file limit");
          } finally { descriptor.close(); }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
          ImageDecoder.Source source = ImageDecoder.createSource(getContentResolver(), uri);
          preview = ImageDecoder.decodeBitmap(source, (decoder, info, ignored) -> {
            String type = info.getMimeType();
            // Only JPEG, PNG and WebP are accepted, and images over 96 million pixels are
            // rejected.
            if (!"image/jpeg".equals(type) && !"image/png".equals(type)
                && !"image/webp".equals(type)) throw new IllegalArgumentException("Unsupported image type");
            int width = info.getSize().getWidth(), height = info.getSize().getHeight();
            if ((long) width * height > 96_000_000L) throw new IllegalArgumentException("Image dimensions exceed the preview limit");
            // Decode a bounded preview instead of materializing 96M pixels.
            decoder.setTargetSampleSize(Math.max(1, Math.max(width, height) / 720));
          });
        } else {
          // Before API 28 the preview decodes the same compressed JPEG that encodePhoto would
          // upload.
          String base64 = encodePhoto(uri);
          if (base64 != null) {
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            preview = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
          }
        }
      } catch (IOException | RuntimeException ignored) {
        preview = null;
      }
      Bitmap result = preview;
      runOnUiThread(() -> {
        // If the activity has gone, the bitmap is recycled instead of being delivered.
        if (alive()) consumer.accept(result); else if (result != null) result.recycle();
      });
    });
  }

  void pickDocument(String[] mimeTypes, Consumer<Uri> consumer) {
    if (documentResult != null) { consumer.accept(null); return; }
    documentResult = consumer;
    // Use the shared top-level type when all MIME types agree, otherwise any type.
    String best = mimeTypes[0].split("/", 2)[0];
    for (String mime : mimeTypes) {
      if (!mime.startsWith(best + "/")) { best = "*"; break; }
    }
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
        .setType(best + "/*");
    intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    try { startActivityForResult(intent, PICK_DOCUMENT); }
    catch (ActivityNotFoundException ex) { documentResult = null; consumer.accept(null); message("未找到系统文件选择器。"); }
  }

  void savePromotionQr(byte[] png) {
    // Refused while another save is pending or when the bytes fail the provider's PNG check.
    if (pendingPromotionQr != null || !PromotionQrProvider.isShareablePng(png)) return;
    pendingPromotionQr = png;
    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("image/png")
        .addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE, "云端推广二维码.png");
    try { startActivityForResult(intent, SAVE_PROMOTION_QR); }
    catch (ActivityNotFoundException ex) { pendingPromotionQr = null; message("未找到系统文件保存工具。"); }
  }

  private void finishPromotionQrSave(Uri target) {
    // The pending PNG is cleared before any check, so a cancelled save frees the slot for the next
    // one.
    byte[] png = pendingPromotionQr; pendingPromotionQr = null;
    // Only content URIs returned by the document creator are written to.
    if (png == null || target == null || !"content".equals(target.getScheme())) return;
    images.execute(() -> {
      String result;
      try (OutputStream stream = getContentResolver().openOutputStream(target)) {
        if (stream == null) throw new IOException("Missing destination stream");
        stream.write(png); result = "二维码已保存。";
      } catch (IOException | SecurityException ignored) { result = "二维码保存失败，请重试。"; }
      String finalResult = result;
      runOnUiThread(() -> { if (alive()) message(finalResult); });
    });
  }

  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    if (request == SAVE_PROMOTION_QR) {
      // The save result is handled separately from documentResult, so a pending pick is left
      // untouched.
      finishPromotionQrSave(result == RESULT_OK && data != null ? data.getData() : null);
      return;
    }
    if (request != PICK_DOCUMENT || documentResult == null) return;
    // The callback is cleared before it is called, so it can start another pick.
    Consumer<Uri> consumer = documentResult; documentResult = null;
    Uri picked = result == RESULT_OK && data != null ? data.getData() : null;
    // Any non-content URI is passed on as null.
    if (picked != null && !"content".equals(picked.getScheme())) picked = null;
    consumer.accept(picked);
  }

  /**
   * Decodes the bounds first and rejects empty images, images over 96M pixels, or types other than
   * JPEG, PNG and WebP. It samples by powers of two until the longest edge is at most 2200, scales
   * to at most 1440, and then tries JPEG qualities 88, 74, 59 and 40 until the output fits
   * JPEG_LIMIT. For example, 6000x4000 samples by 4 to 1500x1000 and scales to 1440x960. It
   * returns null if even quality 40 is too large.
   */
  private String encodePhoto(Uri uri) {
    try {
      BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
      try (InputStream input = getContentResolver().openInputStream(uri)) { BitmapFactory.decodeStream(input, null, bounds); }
      if (bounds.outWidth <= 0 || bounds.outHeight <= 0
          || (long) bounds.outWidth * bounds.outHeight > 96_000_000L) return null;
      if (!Arrays.asList("image/jpeg", "image/png", "image/webp").contains(bounds.outMimeType)) return null;
      int longest = Math.max(bounds.outWidth, bounds.outHeight);
      bounds.inSampleSize = 1; while (longest / bounds.inSampleSize > 2200) bounds.inSampleSize *= 2;
      bounds.inJustDecodeBounds = false; Bitmap source; Bitmap bitmap;
      try (InputStream input = getContentResolver().openInputStream(uri)) { bitmap = BitmapFactory.decodeStream(input, null, bounds); }
      if (bitmap == null) return null; source = bitmap;
      try {
        // Scale the longest edge down to 1440 px, keeping the aspect ratio.
        int longestEdge = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longestEdge > 1440) bitmap = Bitmap.createScaledBitmap(bitmap,
            Math.max(1, bitmap.getWidth() * 1440 / longestEdge),
            Math.max(1, bitmap.getHeight() * 1440 / longestEdge), true);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        for (int quality : new int[]{88, 74, 59, 40}) {
          output.reset(); if (bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output) && output.size() <= JPEG_LIMIT)
            return Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
        }
      } finally {
        // The scaled copy is recycled separately only when createScaledBitmap made a new bitmap,
        // and the source is always recycled.
        if (bitmap != source) bitmap.recycle();
        source.recycle();
      }
      return null;
    } catch (Exception ignored) { return null; }
  }

  /**
   * Toasts only while the activity is alive, so late callbacks cannot show messages after it
   * closes.
   */
  void message(String text) { if (alive()) Toast.makeText(this, text, Toast.LENGTH_LONG).show(); }

  @Override public void onBackPressed() { if (back != null) back.run(); else super.onBackPressed(); }

  @Override protected void onResume() {
    super.onResume();
    resumed = true;
    if (chat != null) chat.resumeMicrophoneSettings();
    if (appUpdates != null) appUpdates.resume();
    // If the live login scope changed while the activity was paused, and no sign-in is in
    // progress, the account is dropped and restored from scratch. The early return skips the
    // normal resume refreshes.
    if (account != null && !accountScreen.signingIn() && !accountScope.equals(chatLoginScope())) {
      resetAccount();
      boolean fromMembership = getIntent().getBooleanExtra(CALL_MEMBERSHIP, false);
      if (!fromMembership) home();
      restoreAccount(null, fromMembership);
      promotion.resume(promotionWindow);
      return;
    }
    promotion.resume(promotionWindow);
    if (isHome && account != null) inbox.syncHome();
    // Re-runs the workbench access check that onPause invalidated.
    checkSettingsPromotionAccess();
    if (chat != null) chat.refreshCallAvailability();
    if (materials != null) materials.resumeVoiceStatus();
    if (accountScreen != null) accountScreen.resume();
  }

  @Override protected void onPause() {
    // Hides the workbench and invalidates any pending access check, so access is checked again on
    // the next resume.
    resumed = false;
    clearPromotionAccess();
    if (appUpdates != null) appUpdates.pause();
    promotion.pause(promotionWindow);
    super.onPause();
  }

  // Stop audio and previews once the Activity leaves the foreground.
  @Override protected void onStop() {
    if (chat != null) chat.suspendAudio();
    if (materials != null) materials.suspendPreview();
    super.onStop();
  }

  void requestVoiceMicrophone() {
    // The result comes back through onRequestPermissionsResult under VOICE_MICROPHONE.
    requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, VOICE_MICROPHONE);
  }

  @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
    super.onRequestPermissionsResult(request, permissions, results);
    // Only one permission is requested, so only the first result is read. An empty result array,
    // as on a cancelled request, counts as denied.
    if (request == VOICE_MICROPHONE && chat != null)
      chat.microphoneResult(results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED);
  }

  @Override protected void onDestroy() {
    // Dismisses the consent dialog so it does not outlive its window. The executor is stopped and
    // any pending pick callback is dropped.
    if (serviceConsentDialog != null) serviceConsentDialog.dismiss();
    if (appUpdates != null) appUpdates.close();
    images.shutdownNow(); documentResult = null; super.onDestroy();
  }
}
