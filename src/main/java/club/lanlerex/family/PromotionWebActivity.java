/*
 * Shows a promoter workbench page in a WebView only after the access endpoint reports the account
 * eligible, and only while the login scope carried by the launching intent is still FamilyApi's
 * current scope. onCreate builds a column with a back button and a status text, requests access,
 * then either opens the WebView or shows an error text. sameSession is rechecked on creation, on
 * the access response, on resume, on main-frame navigation and page start and finish, and before
 * answering file choosers and microphone requests; a mismatch finishes the activity or answers
 * with a denial. The pending chooser callback and audio request are held in fields and each is
 * answered at most once through finishSelection and finishAudioPermission, including in onDestroy.
 */
package club.lanlerex.family;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;

/** Promoter workbench tied to the signed-in login scope. */
public final class PromotionWebActivity extends Activity {
    private static final String SESSION_SCOPE = "workbench_session";
    private static final String WORKBENCH = "https://family-app.example/promoter";
    private static final String ACCESS = "/api/handoff/access";
    /**
     * Request codes that separate the chooser result in onActivityResult from the microphone
     * result in onRequestPermissionsResult.
     */
    private static final int CHOOSE_ATTACHMENT = 1;
    private static final int RECORD_AUDIO = 2;
    private String login;
    private WebView web;
    private LinearLayout page;
    /**
     * WebView chooser callback waiting for onActivityResult; it has to be answered, even with
     * null, before the page can open another chooser.
     */
    private ValueCallback<Uri[]> selection;
    /**
     * The single pending microphone request; while it is set, further requests are denied.
     */
    private PermissionRequest audioRequest;
    private TextView status;

    /**
     * The scope extra is what sameSession later compares against FamilyApi's current scope.
     */
    static Intent intent(Context context, String loginScope) {
        return new Intent(context, PromotionWebActivity.class).putExtra(SESSION_SCOPE, loginScope);
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        login = getIntent().getStringExtra(SESSION_SCOPE);
        // A missing, empty or outdated scope closes the activity before any view is built.
        if (!sameSession()) {
            finish();
            return;
        }
        PilotUi ui = new PilotUi(this);
        page = ui.column();
        page.setBackgroundColor(PilotUi.PAPER);
        // On API 30 and up the padding takes system bars and cutout, with the bottom taking the
        // larger of bars and keyboard, e.g. bars 48 and keyboard 900 give 900, keeping the page
        // above the keyboard; older versions fall back to fitsSystemWindows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            page.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets bars = insets.getInsets(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                Insets keyboard = insets.getInsets(WindowInsets.Type.ime());
                view.setPadding(bars.left, bars.top, bars.right,
                        Math.max(bars.bottom, keyboard.bottom));
                return WindowInsets.CONSUMED;
            });
        } else {
            page.setFitsSystemWindows(true);
        }
        LinearLayout top = ui.row();
        top.setGravity(Gravity.CENTER_VERTICAL);
        Button back = ui.button("返回", false);
        back.setOnClickListener(view -> finish());
        top.addView(back);
        ui.gap(top, 10);
        top.addView(ui.text("代客制作与交付", 20, PilotUi.INK, true));
        page.addView(top);
        status = ui.text("正在打开交付工作台…", 15, PilotUi.MUTED, false);
        status.setPadding(ui.dp(12), ui.dp(10), ui.dp(12), ui.dp(10));
        // A polite live region lets screen readers announce the later status text changes.
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        page.addView(status);
        setContentView(page);
        new FamilyApi(this).request("GET", ACCESS, null, login, (response, error) -> {
            // The response can arrive after the user has left; touching views then is skipped.
            if (isFinishing() || isDestroyed()) return;
            if (!sameSession()) {
                finish();
                return;
            }
            if (error == null && response != null && response.optBoolean("eligible")) {
                openWorkbench();
            } else {
                // Status 0 or 500 and above selects the first text; any other error, or a missing
                // or false eligible flag, selects the second.
                status.setText(error != null && (error.status == 0 || error.status >= 500)
                        ? "暂时打不开交付工作台，请返回后重试。" : "当前账号未开通代客交付。");
            }
        });
    }

    private void openWorkbench() {
        web = new WebView(this);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // File and content URLs, mixed content, extra windows, cache and third-party cookies are
        // all turned off for the workbench.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportMultipleWindows(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels the load; only main-frame navigations are checked, and
                // they are cancelled when the session changed or Site.internal rejects the URL.
                return request.isForMainFrame() && (!sameSession()
                        || !Site.internal(request.getUrl().toString()));
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap icon) {
                // A second guard: any page start on a URL Site.internal rejects, or after the
                // scope changed, closes the activity.
                if (!sameSession() || !Site.internal(url)) finish();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (!sameSession()) finish();
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                    FileChooserParams params) {
                // Answering null and returning true tells the WebView the request was handled
                // without a selection.
                if (!sameSession()) {
                    callback.onReceiveValue(null);
                    return true;
                }
                // An earlier chooser still waiting is answered with null before it is replaced.
                if (selection != null) selection.onReceiveValue(null);
                selection = callback;
                try {
                    startActivityForResult(params.createIntent(), CHOOSE_ATTACHMENT);
                } catch (ActivityNotFoundException error) {
                    // With no app to handle the picker intent, the page gets a null answer at
                    // once.
                    finishSelection(null);
                }
                return true;
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Denied unless the session holds, the origin passes Site.internal, audio capture
                // is among the resources and no other request is pending; a grant covers audio
                // capture only.
                if (!sameSession() || !Site.internal(request.getOrigin().toString())
                        || !Arrays.asList(request.getResources()).contains(
                        PermissionRequest.RESOURCE_AUDIO_CAPTURE) || audioRequest != null) {
                    request.deny();
                    return;
                }
                audioRequest = request;
                new AlertDialog.Builder(PromotionWebActivity.this)
                        .setTitle("允许工作台使用麦克风？")
                        .setMessage("只有在你主动录音或开始通话时才会使用麦克风。")
                        .setNegativeButton("暂不允许", (dialog, which) -> finishAudioPermission(false))
                        .setPositiveButton("允许", (dialog, which) -> {
                            // Ignores a tap on a dialog whose request was meanwhile cancelled or
                            // replaced.
                            if (audioRequest != request) return;
                            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                                finishAudioPermission(true);
                            } else {
                                // The answer comes back through onRequestPermissionsResult with
                                // code RECORD_AUDIO.
                                requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO},
                                        RECORD_AUDIO);
                            }
                        })
                        .setOnCancelListener(dialog -> finishAudioPermission(false))
                        .show();
            }

            @Override
            public void onPermissionRequestCanceled(PermissionRequest request) {
                // The WebView withdrew the request, so it is dropped without an answer and a new
                // one can be accepted.
                if (audioRequest == request) audioRequest = null;
            }
        });
        status.setVisibility(View.GONE);
        // Height 0 with weight 1 makes the WebView fill the space left under the top row.
        page.addView(web, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        web.loadUrl(WORKBENCH);
    }

    private boolean sameSession() {
        // A null or empty scope never counts as a session, even if FamilyApi reports the same
        // value.
        return login != null && !login.isEmpty() && login.equals(FamilyApi.loginScope());
    }

    private void finishSelection(Uri[] uris) {
        // The field is cleared before calling back so each callback is answered at most once.
        ValueCallback<Uri[]> callback = selection;
        selection = null;
        if (callback != null) callback.onReceiveValue(uris);
    }

    private void finishAudioPermission(boolean granted) {
        PermissionRequest request = audioRequest;
        audioRequest = null;
        if (request == null) return;
        // The scope is checked again at grant time because the user may have switched accounts
        // while the dialog or system prompt was open.
        if (granted && sameSession()) {
            request.grant(new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE});
        } else {
            request.deny();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != CHOOSE_ATTACHMENT) return;
        Uri[] result = sameSession() ? WebChromeClient.FileChooserParams.parseResult(
                resultCode, data) : null;
        // A single null or non-content URI discards the whole selection, e.g. a file URI among
        // content URIs yields null.
        if (result != null && Arrays.stream(result).anyMatch(
                uri -> uri == null || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()))) {
            result = null;
        }
        finishSelection(result);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == RECORD_AUDIO) {
            // An empty result array, as when the prompt is interrupted, counts as a denial.
            finishAudioPermission(grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning after a logout or account switch closes the workbench.
        if (!sameSession()) {
            finish();
            return;
        }
        if (web != null) web.onResume();
    }

    @Override
    protected void onPause() {
        if (web != null) web.onPause();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back steps through web history only while the session holds; otherwise it closes.
        if (web != null && sameSession() && web.canGoBack()) web.goBack();
        else finish();
    }

    @Override
    protected void onDestroy() {
        // Pending chooser and microphone requests are answered before teardown, and the WebView is
        // detached from the page before it is destroyed.
        finishSelection(null);
        finishAudioPermission(false);
        if (web != null) {
            web.stopLoading();
            page.removeView(web);
            web.destroy();
            web = null;
        }
        super.onDestroy();
    }
}
