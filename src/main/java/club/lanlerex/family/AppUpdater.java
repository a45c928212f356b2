/*
 * Fetches a JSON update manifest over HTTPS on one background thread, validates it strictly, and
 * compares its version code with the installed package's. check cancels any earlier request and
 * tags the new one with the current generation number. Results are posted to the main thread and
 * delivered only if no later check, cancel or close has bumped that number. Validation pins the
 * package name, schema, version format, size and SDK ranges. It also requires the APK URL to be
 * exactly the download root plus a file name built from the version name.
 */
package club.lanlerex.family;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

final class AppUpdater implements AutoCloseable {
    /**
     * A non-null error means the check failed; otherwise update is the newer release, or null when
     * the installed version is current.
     */
    interface CheckCallback {
        void finished(Update update, String error);
    }

    static final class Update {
        final String versionName;
        final int versionCode;
        final String notes;
        final long sizeBytes;
        final int minSdk;
        final String apkUrl;

        private Update(String versionName, int versionCode, String notes,
                long sizeBytes, int minSdk, String apkUrl) {
            this.versionName = versionName;
            this.versionCode = versionCode;
            this.notes = notes;
            this.sizeBytes = sizeBytes;
            this.minSdk = minSdk;
            this.apkUrl = apkUrl;
        }
    }

    private static final String MANIFEST_URL =
            "https://updates.example/downloads/magua-yunduan-android-release.json";
    private static final String DOWNLOAD_ROOT = "https://updates.example/downloads/";
    /**
     * Caps the declared content length and the bytes read, both at 16384. parseManifest applies
     * the same cap to the decoded string's char count.
     */
    private static final int MANIFEST_LIMIT = 16 * 1024;
    /**
     * Largest accepted size_bytes: 134217728 bytes.
     */
    private static final long APK_LIMIT = 128L * 1024L * 1024L;
    private static final String BAD_MANIFEST = "更新信息无效，请稍后重试。";

    private static final Pattern VERSION_NAME =
            Pattern.compile("[0-9]{1,5}(?:\\.[0-9]{1,5}){2}");
    private static final Pattern SHA256 = Pattern.compile("[a-fA-F0-9]{64}");

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * These fields are not synchronized. The worker task never reads them; only check, cancel,
     * close and the runnables posted to the main looper do.
     */
    private boolean closed;
    private long generation;
    private Future<?> pending;

    AppUpdater(Context context) {
        // Keeps the application context, so the queued worker task does not hold on to the context
        // passed in.
        this.context = context.getApplicationContext();
    }

    void check(CheckCallback callback) {
        if (closed) return;
        // cancel bumps the generation before the token is captured, so any result from an earlier
        // request fails the token test in post.
        cancel();
        long token = generation;
        pending = worker.submit(() -> {
            try {
                String json = readManifest();
                Update update = parseManifest(json, context.getPackageName(), Build.VERSION.SDK_INT);
                PackageInfo info = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0);
                // A strictly higher manifest code is reported: manifest 94 against installed 93
                // yields the update, and 93 against 93 yields null.
                Update available = update.versionCode > packageVersion(info) ? update : null;
                post(token, () -> callback.finished(available, null));
            } catch (UpdateFailure failure) {
                post(token, () -> callback.finished(null, failure.getMessage()));
            } catch (JSONException exception) {
                post(token, () -> callback.finished(null, BAD_MANIFEST));
            } catch (Exception exception) {
                post(token, () -> callback.finished(null, "暂时无法检查更新，请稍后重试。"));
            }
        });
    }

    /** Builds an intent that opens the update's APK URL in a browser; null once closed or without an update. */
    Intent browserDownloadIntent(Update update) {
        if (closed || update == null) return null;
        // The CATEGORY_BROWSABLE category limits resolution to activities that accept browsable
        // links.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(update.apkUrl))
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    void cancel() {
        // Bumping the generation invalidates callbacks already posted. cancel(true) interrupts the
        // worker, which requireActive notices between reads.
        generation++;
        Future<?> running = pending;
        if (running != null) {
            running.cancel(true);
        }
        pending = null;
    }

    @Override
    public void close() {
        closed = true;
        cancel();
        // closed is set first, so any later check returns at once instead of submitting to the
        // stopped executor.
        worker.shutdownNow();
    }

    private void post(long token, Runnable action) {
        main.post(() -> {
            // The generation is compared on the main thread at delivery time, so a cancel made
            // after the worker posted still suppresses the result.
            if (!closed && generation == token) action.run();
        });
    }

    static Update parseManifest(String json, String packageName, int deviceSdk)
            throws IOException, JSONException {
        if (json == null || json.length() > MANIFEST_LIMIT) throw new UpdateFailure(BAD_MANIFEST);
        JSONTokener tokener = new JSONTokener(json);
        Object value = tokener.nextValue();
        // nextClean returns 0 only at end of input, so trailing content after the object, such as
        // a second value, is rejected.
        if (!(value instanceof JSONObject) || tokener.nextClean() != 0) {
            throw new UpdateFailure(BAD_MANIFEST);
        }
        JSONObject object = (JSONObject) value;
        String applicationId = string(object, "package_name");
        String versionName = string(object, "version_name");
        String notes = string(object, "notes");
        String sha256 = string(object, "sha256");
        String apkUrl = string(object, "apk_url");
        long versionCode = integer(object, "version_code");
        long sizeBytes = integer(object, "size_bytes");
        long minSdk = integer(object, "min_sdk");
        long schema = integer(object, "schema");
        // Checking the version code against Integer.MAX_VALUE makes the later int cast exact.
        // minSdk must lie between 26 and 1000. The notes length is checked before trimming.
        if (schema != 1 || !applicationId.equals(packageName)
                || !VERSION_NAME.matcher(versionName).matches()
                || versionCode < 1 || versionCode > Integer.MAX_VALUE
                || sizeBytes < 1 || sizeBytes > APK_LIMIT
                || minSdk < 26 || minSdk > 1000 || notes.length() > 2000
                || !SHA256.matcher(sha256).matches()
                || !apkUrl.equals(DOWNLOAD_ROOT + "magua-yunduan-" + versionName + "-update.apk")) {
            throw new UpdateFailure(BAD_MANIFEST);
        }
        // Runs after full validation, so a well-formed manifest for a newer Android release gets
        // its own message instead of the bad-manifest one.
        if (minSdk > deviceSdk) {
            throw new UpdateFailure("该版本暂不支持这台设备的安卓系统。");
        }
        return new Update(versionName, (int) versionCode, notes.trim(), sizeBytes,
                (int) minSdk, apkUrl);
    }

    private static String string(JSONObject object, String name) throws UpdateFailure {
        Object value = object.opt(name);
        // A missing key gives null from opt and a JSON null gives JSONObject.NULL; both fail the
        // String test.
        if (!(value instanceof String)) throw new UpdateFailure(BAD_MANIFEST);
        return (String) value;
    }

    private static long integer(JSONObject object, String name) throws UpdateFailure {
        Object value = object.opt(name);
        // Only whole numbers pass: org.json parses numbers with a decimal point or exponent, such
        // as 93.0, as Double, and those are rejected.
        if (!(value instanceof Integer) && !(value instanceof Long)) {
            throw new UpdateFailure(BAD_MANIFEST);
        }
        return ((Number) value).longValue();
    }

    private static String readManifest() throws IOException {
        // The overall 25-second deadline bounds the whole download. The connect and read timeouts
        // bound only single operations.
        long deadline = SystemClock.elapsedRealtime() + 25_000L;
        HttpsURLConnection connection = open(MANIFEST_URL, "application/json");
        try {
            // An unknown length is reported as -1 and passes here; the read loop then enforces the
            // limit.
            if (connection.getContentLengthLong() > MANIFEST_LIMIT) {
                throw new UpdateFailure(BAD_MANIFEST);
            }
            try (InputStream input = connection.getInputStream();
                    ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Checked after each chunk, so an interrupt from cancel or an expired deadline
                    // aborts a slow but steady download.
                    requireActive(deadline);
                    if (output.size() + read > MANIFEST_LIMIT) {
                        throw new UpdateFailure(BAD_MANIFEST);
                    }
                    output.write(buffer, 0, read);
                }
                // A fresh decoder reports malformed UTF-8 as a CharacterCodingException instead of
                // substituting characters; check treats it as a generic failure.
                return StandardCharsets.UTF_8.newDecoder()
                        .decode(ByteBuffer.wrap(output.toByteArray()))
                        .toString();
            }
        } finally {
            connection.disconnect();
        }
    }

    private static HttpsURLConnection open(String url, String accept) throws IOException {
        // With Long.MAX_VALUE as the deadline, only interruption is tested before connecting.
        requireActive(Long.MAX_VALUE);
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so any 3xx response fails the HTTP_OK check.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(15_000);
        connection.setRequestProperty("User-Agent", "MaguaCloudUpdater/2");
        connection.setRequestProperty("Accept", accept);
        // Requesting identity encoding keeps the byte count equal to the manifest size; any other
        // response encoding is rejected below.
        connection.setRequestProperty("Accept-Encoding", "identity");
        try {
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                throw new IOException("Update source returned a non-success status");
            }
            String encoding = connection.getContentEncoding();
            if (encoding != null && !encoding.equalsIgnoreCase("identity")) {
                throw new IOException("Unexpected update response encoding");
            }
            return connection;
        } catch (IOException | RuntimeException failure) {
            connection.disconnect();
            throw failure;
        }
    }

    private static void requireActive(long deadline) throws IOException {
        if (Thread.currentThread().isInterrupted()
                || SystemClock.elapsedRealtime() >= deadline) {
            throw new IOException("Update operation ended");
        }
    }

    private static long packageVersion(PackageInfo info) {
        // From Android P, getLongVersionCode includes the major version bits; older releases only
        // have the int versionCode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return info.getLongVersionCode();
        }
        return info.versionCode;
    }

    /**
     * Extends IOException so it passes through the IOException signatures of the read and parse
     * methods. Its message is shown to the user as the error.
     */
    private static final class UpdateFailure extends IOException {
        UpdateFailure(String message) {
            super(message);
        }
    }
}
