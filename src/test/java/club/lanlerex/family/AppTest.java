package club.lanlerex.family;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;
import javax.net.ssl.HttpsURLConnection;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import standin.host.Host;

/**
 * Base of the app's tests: installs the host stand-ins, starts each test on a clean stand-in
 * backend, and drives the app's screens as a user does, by the texts they show.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static {
        Host.install();
    }

    protected Activity activity;

    @Before
    public void cleanBackend() throws Exception {
        backend("POST", "/__stand-in/reset", "{}");
    }

    protected FamilyActivity launch() {
        ActivityController<FamilyActivity> controller = Robolectric.buildActivity(FamilyActivity.class).setup();
        activity = controller.get();
        idle();
        return (FamilyActivity) activity;
    }

    /** Calls a stand-in-only path of the backend and returns its JSON reply. */
    protected static JSONObject backend(String method, String path, String body) throws Exception {
        return call(null, method, path, body);
    }

    /**
     * Calls the backend as the given session (null: none), its cookie and CSRF token; a reply that
     * sets a cookie fills the session's. The body is JSON (text or object) or the raw bytes of an
     * upload chunk from offset 0. Returns the JSON reply; an error status fails.
     */
    protected static JSONObject call(String[] session, String method, String path, Object body)
            throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://family.example" + path).openConnection();
        connection.setRequestMethod(method);
        if (session != null && session[0] != null) connection.setRequestProperty("Cookie", session[0]);
        if (session != null && session[1] != null) connection.setRequestProperty("X-CSRF-Token", session[1]);
        if (body instanceof byte[]) connection.setRequestProperty("X-Upload-Offset", "0");
        connection.setRequestProperty("Content-Type",
                body instanceof byte[] ? "application/octet-stream" : "application/json");
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body instanceof byte[] raw ? raw : body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null) in.transferTo(bytes);
            String text = bytes.toString(StandardCharsets.UTF_8);
            if (status >= 400) throw new IllegalStateException(path + " " + status + " " + text);
            String cookie = connection.getHeaderField("Set-Cookie");
            if (session != null && cookie != null) session[0] = cookie.split(";")[0];
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        }
    }

    /** The app's signed-in session as {cookie, CSRF token}, for calls the pages have no short path for. */
    protected static String[] appSession() throws Exception {
        String[] session = {CookieManager.getInstance().getCookie("https://family.example/"), null};
        session[1] = call(session, "GET", "/api/me", null).getString("csrf");
        return session;
    }

    /**
     * Gives the person a reference photo through the backend's own API, as the app's signed-in
     * session (the page has no short path for it). Returns that session and the new revision.
     */
    protected static Object[] giveReferencePhoto(String projectId) throws Exception {
        String[] session = appSession();
        String project = "/api/studio/projects/" + projectId;
        byte[] png = Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
        String asset = upload(session, projectId, "photo", "face.png", "image/png", png);
        long revision = call(session, "GET", project, null).getJSONObject("project").getLong("revision");
        revision = call(session, "PATCH", project, new JSONObject().put("revision", revision)
                .put("tuning", new JSONObject().put("reference_photo_id", asset)))
                .getJSONObject("project").getLong("revision");
        return new Object[] {session, revision};
    }

    /** Uploads a whole file as one of the person's materials through the backend's API; returns its id. */
    protected static String upload(String[] session, String projectId, String kind, String name, String mime, byte[] data)
            throws Exception {
        String project = "/api/studio/projects/" + projectId;
        String asset = call(session, "POST", project + "/assets", new JSONObject().put("kind", kind)
                .put("name", name).put("size", data.length).put("mime", mime).put("fingerprint", fingerprint(data)))
                .getString("id");
        call(session, "PUT", project + "/assets/" + asset + "/chunk", data);
        call(session, "POST", project + "/assets/" + asset + "/complete", "{}");
        return asset;
    }

    /** The fingerprint the app gives an upload: "android:" and the SHA-256 of its bytes in hex. */
    protected static String fingerprint(byte[] data) throws Exception {
        return String.format("android:%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(data)));
    }

    /** Lowers the signed-in account's balance of this kind through the stand-in (it never raises one). */
    protected static void lowerAllowance(String kind, int value) throws Exception {
        String user = call(appSession(), "GET", "/api/me", null).getJSONObject("user").getString("id");
        backend("POST", "/__stand-in/allowance", new JSONObject().put("user_id", user).put(kind, value).toString());
    }

    /** The newest code the stand-in sent to this phone number or e-mail address. */
    protected static String code(String to) throws Exception {
        org.json.JSONArray messages = backend("GET", "/__stand-in/outbox?to=" + java.net.URLEncoder.encode(to, "UTF-8"), null)
                .getJSONArray("messages");
        return messages.getJSONObject(messages.length() - 1).getString("code");
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds. Network answers arrive from other threads, so
     * the looper's clock moves on with real time, as a phone's would, and timed steps run too.
     */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long start = System.currentTimeMillis(), last = start;
        while (true) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            if (condition.getAsBoolean()) return;
            if (now - start > 30_000) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the given real time pass on the looper, for steps that show nothing to wait for. */
    protected static void pass(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitUntil("time", () -> System.currentTimeMillis() >= end);
    }

    protected List<View> roots() {
        List<View> roots = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing() && dialog.getWindow() != null) roots.add(0, dialog.getWindow().getDecorView());
        if (activity != null) roots.add(activity.getWindow().getDecorView());
        return roots;
    }

    /** The first shown view whose text or description contains the given text, else null. */
    protected View find(String text) {
        return first(shown(view -> contains(view instanceof TextView label ? label.getText() : null, text)
                || contains(view.getContentDescription(), text)));
    }

    private static boolean contains(CharSequence shown, String text) {
        return shown != null && shown.toString().contains(text);
    }

    /** The first shown view of this type whose whole text or description is the label, else null. */
    protected <T extends View> T exact(Class<T> type, String label) {
        return type.cast(first(shown(view -> type.isInstance(view) && exactly(view, label))));
    }

    private static boolean exactly(View view, String label) {
        return view instanceof TextView text && label.contentEquals(text.getText())
                || view.getContentDescription() != null && label.contentEquals(view.getContentDescription());
    }

    /** The shown views that pass the test, dialogs first, each window's in the order they are laid out. */
    protected List<View> shown(Predicate<View> test) {
        List<View> found = new ArrayList<>();
        for (View root : roots()) collect(root, test, found);
        return found;
    }

    private static void collect(View view, Predicate<View> test, List<View> found) {
        if (!view.isShown()) return;
        if (test.test(view)) found.add(view);
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), test, found);
    }

    private static View first(List<View> views) {
        return views.isEmpty() ? null : views.get(0);
    }

    protected View await(String text) {
        waitUntil("\"" + text + "\"", () -> find(text) != null);
        return find(text);
    }

    protected void tap(String text) {
        View view = await(text);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    /** Types into the field whose hint contains the given text. */
    protected void type(String hint, String value) {
        waitUntil("field " + hint, () -> field(hint) != null);
        field(hint).setText(value);
        idle();
    }

    private EditText field(String hint) {
        return (EditText) first(shown(view -> view instanceof EditText field
                && (contains(field.getHint(), hint) || contains(view.getContentDescription(), hint))));
    }

    /**
     * Clicks the shown, enabled view whose whole text or description is the label (where another
     * text only contains it), in dialogs first: a button, or an item of a dialog's list.
     */
    protected void press(String label) {
        press(label, false);
    }

    /** As press(label); with last, the last such view (a form's submit after a same-named tab). */
    protected void press(String label, boolean last) {
        Supplier<View> pressable = () -> {
            List<View> found = shown(view -> exactly(view, label));
            View view = found.isEmpty() ? null : found.get(last ? found.size() - 1 : 0);
            return view != null && view.isEnabled() ? view : null;
        };
        waitUntil("\"" + label + "\"", () -> pressable.get() != null);
        View view = pressable.get();
        for (View child = view; child.getParent() instanceof View; child = (View) child.getParent()) {
            if (child.getParent() instanceof AdapterView<?> list) {
                int position = list.getPositionForView(child);
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                idle();
                return;
            }
        }
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    protected void assertShown(String text) {
        assertNotNull("\"" + text + "\" is shown", await(text));
    }

    /**
     * Launches the app and registers a new account through its password form (user name, password,
     * the terms box), opened from home's "登录 / 注册", accepting the cloud notice if it shows; back
     * on home, signed in.
     */
    protected void signUp(String name, String password) {
        signUp("登录 / 注册", name, password);
        await("额度中心");
    }

    /**
     * Registers as signUp(name, password), through the sign-in that the given step of the app asks
     * for first, and leaves the app where that step goes.
     */
    protected void signUp(String entry, String name, String password) {
        launch();
        tap(entry);
        tap("使用账号密码");
        tap("注册");
        type("3–40 位", name);
        type("至少 8 位", password);
        tap("我已阅读并同意");
        tap("注册并登录");
        waitUntil("signed in", () -> find("注册并登录") == null || find("我明白了，开启云端") != null);
        if (find("我明白了，开启云端") != null) tap("我明白了，开启云端");
    }

    /**
     * Claims a person the stand-in prepares under this name with a family handoff code, signed out,
     * through the app's handoff page, which opens its chat. Returns the stand-in's seed (code and
     * project_id).
     */
    protected JSONObject claimPersonChat(String name) {
        try {
            JSONObject seed = backend("POST", "/__stand-in/handoff-codes", "{\"name\":\"" + name + "\"}");
            launch();
            tap("登录 / 注册");
            tap("输入家属交接码");
            type("6–8 位字母或数字", seed.getString("code"));
            tap("我已阅读并同意");
            tap("确认交接并打开聊天");
            await("想聊什么？发条消息开始吧。");
            return seed;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
