/*
 * Captures a promotion code bundled as a string resource on the first launch of a fresh install,
 * then posts it to the bind endpoint once a matching family account and login scope are reported.
 * The code and the family id it is pinned to are kept in SharedPreferences, while the login scope,
 * backoff timer and in-flight flag live only in memory. accountAvailable pins the first family id
 * and starts submission; resume and pause track owners so that non-forced attempts run only while
 * some owner is resumed. A final server status clears all pending state; any other outcome backs
 * off from 30 seconds, doubling up to 10 minutes.
 */
package club.lanlerex.family;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/** Binds one captured first-install promotion ref after an account becomes available. */
final class PromotionAttribution {
    private static final String CODE = "pending_code";
    private static final String ACCOUNT = "pending_account";
    /**
     * Written on the first construction whether or not a code was stored, so the packaged code is
     * considered at most once for this preferences file.
     */
    private static final String OBSERVED = "first_launch_observed";
    private static final long FIRST_RETRY_MS = 30_000L;
    private static final long MAX_RETRY_MS = 600_000L;
    private static PromotionAttribution instance;
    private final SharedPreferences preferences;
    private final FamilyApi api;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Owners passed to resume; a non-empty set is what lets a non-forced submit go out.
     */
    private final Set<Object> resumed = new HashSet<>();
    private final Runnable retry = () -> submit(false);
    private String code;
    private String account;
    private String login = "";
    private boolean inFlight;
    /**
     * elapsedRealtime value before which submit only reschedules itself; 0 means no wait.
     */
    private long retryAt;
    private long retryDelay = FIRST_RETRY_MS;

    private PromotionAttribution(Context context) {
        preferences = context.getSharedPreferences("install_promotion", Context.MODE_PRIVATE);
        api = new FamilyApi(context);
        if (!preferences.getBoolean(OBSERVED, false)) {
            SharedPreferences.Editor edit = preferences.edit().putBoolean(OBSERVED, true);
            String packaged = context.getString(R.string.packaged_promotion_code);
            // An empty resource value, or an updated rather than freshly installed package, leaves
            // no code stored.
            if (!packaged.isEmpty() && freshInstall(context)) edit.putString(CODE, packaged);
            edit.apply();
        }
        code = preferences.getString(CODE, "");
        account = preferences.getString(ACCOUNT, "");
    }

    /**
     * Built lazily from the application context, so the shared instance holds no reference to an
     * activity.
     */
    static PromotionAttribution get(Context context) {
        if (instance == null) instance = new PromotionAttribution(context.getApplicationContext());
        return instance;
    }

    private static boolean freshInstall(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Equal install and update times mean the package has not been updated since it was
            // installed; a zero install time counts as not fresh.
            return packageInfo.firstInstallTime > 0 && packageInfo.firstInstallTime == packageInfo.lastUpdateTime;
        } catch (PackageManager.NameNotFoundException ignored) {
            return false;
        }
    }

    void accountAvailable(String familyId, String loginScope) {
        // Calls are ignored when nothing is pending or when the reported scope is not FamilyApi's
        // current one.
        if (code.isEmpty() || familyId.isEmpty() || loginScope.isEmpty() || !loginScope.equals(FamilyApi.loginScope())) return;
        // The first family id seen is pinned and persisted; a later, different family id returns
        // at the next check and never gets the code.
        if (account.isEmpty()) {
            account = familyId;
            preferences.edit().putString(ACCOUNT, familyId).apply();
        }
        if (!account.equals(familyId)) return;
        // A new login scope resets the backoff and forces an immediate attempt even when no owner
        // is resumed.
        if (!loginScope.equals(login)) {
            login = loginScope;
            retryAt = 0;
            retryDelay = FIRST_RETRY_MS;
            submit(true);
            return;
        }
        submit(false);
    }

    void resume(Object owner) {
        resumed.add(owner);
        submit(false);
    }

    void pause(Object owner) {
        resumed.remove(owner);
        if (resumed.isEmpty()) main.removeCallbacks(retry);
    }

    private void submit(boolean force) {
        main.removeCallbacks(retry);
        if (inFlight || code.isEmpty() || login.isEmpty() || !(force || !resumed.isEmpty()) || !login.equals(FamilyApi.loginScope())) return;
        // Example: retryAt 30,000 ms ahead posts the retry for 30,000 ms, and that run repeats all
        // checks above.
        long delay = retryAt - SystemClock.elapsedRealtime();
        if (delay > 0) {
            main.postDelayed(retry, delay);
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("code", code);
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
        inFlight = true;
        // Captured so that a response for an older login does not advance the backoff of the
        // current one.
        String scope = login;
        api.request("POST", "/api/promotion/bind", body, scope, (result, error) -> {
            inFlight = false;
            if (error == null && result != null && isFinal(result.optString("status"))) {
                code = "";
                account = "";
                login = "";
                preferences.edit().remove(CODE).remove(ACCOUNT).apply();
                return;
            }
            if (scope.equals(login)) {
                // With FIRST_RETRY_MS of 30,000 the waits go 30 s, 60 s, 120 s, 240 s, 480 s, then
                // stay at the 600 s cap.
                retryAt = SystemClock.elapsedRealtime() + retryDelay;
                retryDelay = Math.min(MAX_RETRY_MS, retryDelay * 2);
            }
            submit(false);
        });
    }

    /**
     * Statuses after which retrying cannot change the outcome; any other value, including an empty
     * one from optString, keeps the code pending.
     */
    private static boolean isFinal(String status) {
        switch (status) {
            case "bound":
            case "already_bound":
            case "ineligible":
            case "invalid":
            case "expired": return true;
            default: return false;
        }
    }
}
