/*
 * An HTTPS client for one JSON API. Blocking network work runs on single-thread executors, and
 * each result or Failure is posted to the main thread through a callback. The login session is
 * read from the WebView cookie jar on every request. A CSRF token is cached in static fields, tied
 * to the session that fetched it, and refetched from /api/me when that session changes. Login-type
 * routes write their Set-Cookie headers back into the jar, and logout-type routes expire the
 * cookie. Asset uploads resume in chunks at a server-given offset, and media is streamed into
 * unlinked temporary files.
 */
package club.lanlerex.family;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.IntConsumer;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The executors, the CSRF fields and the cookie jar are static, so every instance shares them;
 * only the main-thread handler and the cache directory belong to an instance.
 */
final class FamilyApi {
    /**
     * Sent as the X-Cloud-Billing-UI header on every connection that open builds.
     */
    static final int BILLING_VERSION = 8;
    /**
     * Serves as the cookie-jar key, and, with its trailing slash removed, as the prefix that
     * request paths are appended to.
     */
    private static final String ROOT = "https://family.example/";
    private static final String COOKIE = "mg_session=";
    /**
     * An empty value with Max-Age=0, so setting it makes CookieManager drop the session cookie.
     */
    private static final String EXPIRED_COOKIE = COOKIE + "; Path=/; Max-Age=0; HttpOnly; Secure; SameSite=Lax";
    /**
     * 2 MiB caps both outgoing JSON bodies and JSON responses, checked against the declared length
     * and again while reading.
     */
    private static final int JSON_LIMIT = 2_097_152;
    /**
     * Upper bound on the chunk size the server may choose in transferAsset; it also sizes the
     * upload buffer.
     */
    private static final int UPLOAD_CHUNK_LIMIT = 2_097_152;
    private static final int BINARY_LIMIT = 20 * 1024 * 1024;
    private static final int MATERIAL_VIDEO_LIMIT = 80 * 1024 * 1024;
    private static final int PLAYBACK_LIMIT = 64 * 1024 * 1024;
    /**
     * Accepts /api followed by one or more segments of letters, digits, underscores or hyphens,
     * with no query string or dots. So "/api/inbox" passes and "/api/inbox?offset=20" fails, which
     * is why request keeps a separate allowlist of GET paths with queries.
     */
    private static final Pattern PATH = Pattern.compile("/api(?:/[A-Za-z0-9_-]+)+");
    /**
     * A session value must be 64 lowercase hex characters and a CSRF token 48; anything else is
     * treated as absent.
     */
    private static final Pattern SESSION = Pattern.compile("[0-9a-f]{64}");
    private static final Pattern CSRF = Pattern.compile("[0-9a-f]{48}");
    /**
     * Lowercase UUID-shaped ids, used for both project ids and asset ids.
     */
    private static final Pattern ASSET_ID = Pattern.compile("[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}");
    /**
     * mode must be private or family; audio_only=1 is optional, and audio_transport=pcm may appear
     * only right after it.
     */
    private static final Pattern CALL_INFO = Pattern.compile("/api/call/"
            + ASSET_ID.pattern() + "\\?mode=(?:private|family)(?:&audio_only=1(?:&audio_transport=pcm)?)?");
    private static final Pattern ORDER_INFO = Pattern.compile("/api/billing/orders\\?order_no=[A-Za-z0-9_-]{6,100}");
    /**
     * The offset is 0 or up to nine digits with no leading zero, so it always fits in an int.
     */
    private static final Pattern INBOX_PAGE = Pattern.compile("/api/inbox\\?offset=(?:0|[1-9][0-9]{0,8})");
    /**
     * Matches any listed name anywhere in the text, ignoring case. The lookarounds make the final
     * two-character alternative match only as a standalone token, not inside a longer alphanumeric
     * word.
     */
    private static final Pattern SERVICE_NAME = Pattern.compile("模型|千问|通义|豆包|阿里云|百炼|火山引擎|万相|即梦|扣子|OpenAI|GPT|Sunburst|Qwen|Doubao|DeepSeek|Seedream|Seedance|Vidu|LiveAvatar|HeyGen|CosyVoice|DashScope|SenseVoice|Fun-ASR|(?<![A-Za-z0-9])[QS]2(?![A-Za-z0-9])", Pattern.CASE_INSENSITIVE);

    /**
     * Returns the fallback when the message is null, empty or contains any listed name;
     * checkStatus uses this to filter server error text before it reaches the user.
     */
    static String serviceNotice(String message, String fallback) {
        if (message == null || message.isEmpty() || SERVICE_NAME.matcher(message).find()) return fallback;
        return message;
    }
    /**
     * One thread runs requests one at a time in submission order. Every write to the CSRF fields
     * happens on this thread, including resets handed back from the inbox worker.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
    /**
     * Carries the blocking part of inbox reads, so a slow inbox response does not hold up the
     * WORKER queue.
     */
    private static final ExecutorService INBOX_WORKER = Executors.newSingleThreadExecutor();
    /**
     * A separate queue for material video previews, which can be large, so they neither wait
     * behind nor block other requests.
     */
    private static final ExecutorService MATERIAL_PREVIEW_WORKER = Executors.newSingleThreadExecutor();
    /**
     * csrfToken is valid only while the current session cookie equals csrfSession; the two are
     * always set or cleared together.
     */
    private static String csrfToken, csrfSession;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final File cacheDir;

    interface Result { void done(JSONObject data, Failure failure); }

    interface Binary { void done(byte[] data, Failure failure); }

    interface Playback { void done(RandomAccessFile file, Failure failure); }

    /**
     * status is 0 for local checks and transport errors, and the HTTP status otherwise. Quota
     * kind, tier and partner channel are filled only from a 402 response with a JSON body.
     */
    static final class Failure extends Exception {
        private static final long serialVersionUID = 1;
        public final int status;
        public final String message;
        final QuotaPrompt.Kind quotaKind;
        final String membershipTier;
        final boolean partnerChannel;

        /**
         * Defaults to no quota kind, an empty tier and no partner channel.
         */
        Failure(int status, String message) { this(status, message, null, ""); }

        Failure(int status, String message, QuotaPrompt.Kind quotaKind, String membershipTier) {
            this(status, message, quotaKind, membershipTier, false);
        }

        Failure(
                int status,
                String message,
                QuotaPrompt.Kind quotaKind,
                String membershipTier,
                boolean partnerChannel
        ) {
            super(message);
            this.status = status;
            this.message = message;
            this.quotaKind = quotaKind;
            this.membershipTier = membershipTier;
            this.partnerChannel = partnerChannel;
        }
    }

    FamilyApi(Context context) {
        cacheDir = context.getCacheDir();
    }

    void request(String method, String path, JSONObject body, Result result) {
        request(method, path, body, null, result);
    }

    /**
     * expectedCookie is a value from loginScope(). The request fails with 401 unless the current
     * session still hashes to it, which stops a call from going out under a different login.
     */
    void request(String method, String path, JSONObject body, String expectedCookie, Result result) {
        request(method, path, body, expectedCookie, null, result);
    }

    /**
     * The hook records the claimed user's id on the attempt after the response body passes
     * validNewSession, which guarantees "user" is present, but before the Set-Cookie check. An
     * attempt can therefore be recorded even when the claim ends in a 502.
     */
    void claimHandoff(
            JSONObject body,
            String cookie,
            HandoffAttempts attempts,
            HandoffAttempts.Attempt attempt,
            Result result
    ) {
        request("POST", "/api/handoff/claim", body, cookie, data -> attempts.recordRecipient(
                attempt, data.optJSONObject("user").optString("id")
        ), result);
    }

    /**
     * Argument checks, the CSRF lookup and the network exchange all run on WORKER. The callback
     * gets either data or a Failure on the main thread.
     */
    private void request(
            String method,
            String path,
            JSONObject body,
            String expectedCookie,
            BeforeSession beforeSession,
            Result result
    ) {
        // The body is serialized on the caller's thread, so later changes to the JSONObject do not
        // affect what is sent.
        byte[] bytes = body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8);
        // A handoff claim in "current" account mode acts on the existing login, so it needs a CSRF
        // token, unlike other public auth routes.
        boolean currentAccountClaim = "/api/handoff/claim".equals(path)
                && body != null
                && "current".equals(body.optString("account_mode"));
        boolean chatRead = "/api/inbox".equals(path)
                || (path != null && path.startsWith("/api/inbox/"))
                || (path != null && INBOX_PAGE.matcher(path).matches());
        // The session is captured when the call is made. The worker compares it with the session
        // at send time, so an inbox read queued before a login change fails with 401 instead of
        // reading the other account's messages.
        String chatScope = chatRead ? session() : null;
        WORKER.execute(() -> {
            try {
                // These GET paths carry query strings that checkPath would reject, so they are
                // matched exactly here. Every other request, and any non-GET use of these paths,
                // must pass checkPath.
                if (!("GET".equals(method) && path != null && (CALL_INFO.matcher(path).matches()
                        || ORDER_INFO.matcher(path).matches()
                        || "/api/billing?order_history=1".equals(path)
                        || "/api/promotion/report?access=1".equals(path)
                        || "/api/promotion/report?workbench=1".equals(path)
                        || INBOX_PAGE.matcher(path).matches()))) {
                    checkPath(path);
                }
                if (!"GET".equals(method) && !"POST".equals(method) && !"PUT".equals(method)
                        && !"PATCH".equals(method) && !"DELETE".equals(method)) {
                    throw new Failure(0, "不支持的请求方式");
                }
                // A GET must not carry a body, and any body over JSON_LIMIT is refused before a
                // connection is opened.
                if (bytes != null && (bytes.length > JSON_LIMIT || "GET".equals(method))) {
                    throw new Failure(0, "请求内容超出限制");
                }
                if (chatRead && (chatScope == null || !chatScope.equals(session()))) {
                    throw new Failure(401, "登录状态已更改，请重新进入消息。");
                }
                // path is non-null here because checkPath already rejects null. The message
                // depends on whether the path is a promotion route.
                if (expectedCookie != null && callCookie(expectedCookie) == null) {
                    throw new Failure(401, path.startsWith("/api/promotion/")
                            ? "登录状态已更改，请重新进入推广员中心。" : "登录状态已更改，请重新进入聊天。");
                }
                // Precedence is GET || (isPublicAuth && !currentAccountClaim): GETs and public
                // auth routes send no CSRF token, except a handoff claim in "current" account
                // mode, which acts on the existing login.
                String token = "GET".equals(method) || isPublicAuth(path) && !currentAccountClaim
                        ? null : mutationToken();
                // The connection, with its cookie and token headers, is built on WORKER so those
                // headers match the state at this point in the queue. The blocking exchange is
                // handed to INBOX_WORKER, and the session bookkeeping below is skipped for inbox
                // paths.
                if (chatRead) {
                    HttpsURLConnection connection = open(method, path, "application/json", token);
                    connection.setRequestProperty("X-Cloud-Inbox-Client", "android");
                    INBOX_WORKER.execute(() -> {
                        try {
                            JSONObject data = readJson(
                                    connection, path, bytes, bytes == null ? 0 : bytes.length, -1
                            );
                            main.post(() -> result.done(data, null));
                        } catch (Failure e) {
                            // The reset goes back to WORKER, where the CSRF fields are written. It
                            // applies only if the token used is still the cached one, so a token
                            // fetched in the meantime is not cleared.
                            WORKER.execute(() -> {
                                if (token != null && token.equals(csrfToken)) resetExpiredCsrf(e);
                            });
                            main.post(() -> result.done(null, e));
                        } catch (IOException | JSONException | RuntimeException e) {
                            Failure failure = transportFailure(e);
                            main.post(() -> result.done(null, failure));
                        }
                    });
                    return;
                }
                // Only claimHandoff passes a hook. That variant opens the connection here so it
                // can thread the hook through to the validation step.
                JSONObject data = beforeSession == null ? readJson(method, path, bytes, token)
                        : readJson(
                                open(method, path, "application/json", token),
                                path,
                                bytes,
                                bytes.length,
                                -1,
                                beforeSession
                        );
                // After a successful login-type response, rememberSession caches the CSRF token
                // from the body. Logout and password reset or change instead clear the token and
                // expire the cookie.
                if ("/api/me".equals(path) || "/api/login".equals(path)
                        || "/api/register".equals(path) || newSessionRoute(path)) {
                    rememberSession(data);
                } else if ("/api/logout".equals(path)
                        || "/api/auth/reset-password".equals(path)
                        || "/api/promotion/change-password".equals(path)) {
                    forgetSession();
                }
                main.post(() -> result.done(data, null));
            } catch (Failure e) {
                // A 403 with the exact expired-page message clears the cached token, so the next
                // mutation fetches a fresh one from /api/me.
                resetExpiredCsrf(e);
                main.post(() -> result.done(null, e));
            } catch (IOException | JSONException | RuntimeException e) {
                Failure failure = transportFailure(e);
                main.post(() -> result.done(null, failure));
            }
        });
    }

    /**
     * Runs on WORKER, so an upload is ordered with other requests and CSRF refreshes; content is
     * closed whatever the outcome.
     */
    void uploadAsset(
            String projectId,
            JSONObject meta,
            RandomAccessFile content,
            IntConsumer progress,
            Result result
    ) {
        WORKER.execute(() -> {
            try {
                JSONObject data = uploadAsset(projectId, meta, content, progress);
                main.post(() -> result.done(data, null));
            } catch (Failure e) {
                resetExpiredCsrf(e);
                main.post(() -> result.done(null, e));
            } catch (IOException | JSONException | RuntimeException e) {
                Failure failure = transportFailure(e);
                main.post(() -> result.done(null, failure));
            }
        });
    }

    /**
     * The project id is checked before any network call. The CSRF token is obtained before the
     * lookup, so a missing login is reported first.
     */
    private JSONObject uploadAsset(
            String projectId,
            JSONObject meta,
            RandomAccessFile content,
            IntConsumer progress
    ) throws IOException, JSONException, Failure {
        try (RandomAccessFile file = content) {
            if (projectId == null || !ASSET_ID.matcher(projectId).matches()) {
                throw new Failure(400, "找不到这个人物");
            }
            String projectPath = "/api/studio/projects/" + projectId;
            String token = mutationToken();
            // An already uploaded identical asset is returned as is, so sending the same file
            // twice transfers nothing.
            JSONObject existing = findUploadedAsset(projectPath, meta);
            if (existing != null) return existing;
            return transferAsset(projectPath + "/assets", meta, file, token, progress);
        }
    }

    /**
     * Fetches the project and returns the first asset that is ready, not marked for replacement,
     * has a valid id, and matches size, kind, name and fingerprint. meta must contain all four
     * keys, or getInt and getString throw JSONException.
     */
    private static JSONObject findUploadedAsset(String projectPath, JSONObject meta) throws IOException, JSONException, Failure {
        JSONObject response = readJson("GET", projectPath, null, null);
        JSONArray assets = response.optJSONArray("assets");
        if (assets == null) return null;
        int size = meta.getInt("size");
        String kind = meta.getString("kind");
        String name = meta.getString("name");
        String fingerprint = meta.getString("fingerprint");
        for (int index = 0; index < assets.length(); index += 1) {
            JSONObject asset = assets.optJSONObject(index);
            if (asset != null
                    && "ready".equals(asset.optString("status"))
                    && !"replace".equals(asset.optString("review"))
                    && ASSET_ID.matcher(asset.optString("id")).matches()
                    && asset.optInt("size") == size
                    && kind.equals(asset.optString("kind"))
                    && name.equals(asset.optString("name"))
                    && fingerprint.equals(asset.optString("fingerprint"))) {
                return asset;
            }
        }
        return null;
    }

    /**
     * The POST returns the asset id, the offset to resume from and the server's chunk size.
     * Example: size 5,000,000, chunk 2,097,152 and offset 0 send chunks of 2,097,152, 2,097,152
     * and 805,696 bytes, then complete.
     */
    private JSONObject transferAsset(
            String assetsPath,
            JSONObject meta,
            RandomAccessFile file,
            String token,
            IntConsumer progress
    ) throws IOException, JSONException, Failure {
        JSONObject upload = readJson(
                "POST", assetsPath, encode(meta), token
        );
        int size = meta.getInt("size");
        String id = upload.getString("id");
        int offset = upload.getInt("offset");
        int chunkSize = upload.getInt("chunk_size");
        // A resume offset outside 0..size or a chunk size outside 1..UPLOAD_CHUNK_LIMIT is refused
        // before any bytes are read.
        if (!ASSET_ID.matcher(id).matches()
                || offset < 0 || offset > size
                || chunkSize < 1 || chunkSize > UPLOAD_CHUNK_LIMIT) {
            throw new Failure(502, "服务返回的上传进度有误，请稍后重试");
        }
        String path = assetsPath + "/" + id;
        byte[] buffer = new byte[chunkSize];
        // Seeking to the server's offset resumes a partial upload without resending bytes the
        // server already has.
        file.seek(offset);
        updateProgress(progress, offset, size);
        while (offset < size) {
            int length = Math.min(chunkSize, size - offset);
            // The buffer is reused for every chunk. If the file is shorter than meta says,
            // readFully throws EOFException, which becomes a transport failure.
            file.readFully(buffer, 0, length);
            JSONObject chunk = readJson(
                    "PUT", path + "/chunk", buffer, length, token, offset
            );
            offset += length;
            // After each chunk the server must report exactly the new offset; any drift stops the
            // upload, and a later retry resumes from the server's count.
            if (chunk.getInt("offset") != offset) {
                throw new Failure(502, "上传进度有误，请重新选择同一文件继续");
            }
            updateProgress(progress, offset, size);
        }
        // The returned object is built from meta and the upload id, not from the completion
        // response.
        readJson("POST", path + "/complete", encode(new JSONObject()), token);
        return new JSONObject()
                .put("id", id)
                .put("name", meta.getString("name"))
                .put("size", size)
                .put("mime", meta.getString("mime"));
    }

    /**
     * The multiplication is done in long: for offset 30,000,000, offset * 100 is 3,000,000,000,
     * which would overflow an int.
     */
    private void updateProgress(IntConsumer progress, int offset, int size) {
        int percent = (int) ((long) offset * 100 / size);
        main.post(() -> progress.accept(percent));
    }

    /**
     * Loads an image, audio or video attachment fully into memory, up to BINARY_LIMIT, and rejects
     * any other content type.
     */
    void bytes(String path, Binary result) {
        WORKER.execute(() -> {
            HttpsURLConnection connection = null;
            try {
                checkPath(path);
                connection = open("GET", path, "image/*, audio/*, video/*", null);
                checkStatus(connection, connection.getResponseCode());
                String type = contentType(connection);
                if (!type.startsWith("image/") && !type.startsWith("audio/")
                        && !type.startsWith("video/")) {
                    throw new Failure(502, "附件格式不受支持");
                }
                // A declared length over the cap fails early. read enforces the same cap again,
                // which covers an unknown (-1) or wrong length.
                if (connection.getContentLengthLong() > BINARY_LIMIT) throw tooLarge();
                byte[] data = read(connection.getInputStream(), BINARY_LIMIT);
                main.post(() -> result.done(data, null));
            } catch (Failure e) {
                main.post(() -> result.done(null, e));
            } catch (IOException | RuntimeException e) {
                Failure failure = transportFailure(e);
                main.post(() -> result.done(null, failure));
            } finally {
                if (connection != null) connection.disconnect();
            }
        });
    }

    /**
     * Plain playback uses a 64 MiB cap, accepts audio or video, has no cancel hook and sends
     * whichever session is current.
     */
    void playbackFile(String path, Playback result) {
        playbackFile(path, PLAYBACK_LIMIT, null, WORKER, null, null, result);
    }

    /**
     * The path must be a project asset content path, and the session is pinned at call time. The
     * returned Runnable cancels the download; after a cancel, no callback is made.
     */
    Runnable materialVideoFile(String path, IntConsumer progress, Playback result) {
        String session = session();
        if (session == null || path == null || !path.matches(
                "/api/studio/projects/" + ASSET_ID.pattern() + "/assets/"
                        + ASSET_ID.pattern() + "/content")) {
            // Without a session or with a bad path, the failure is still delivered asynchronously,
            // and the returned Runnable does nothing.
            main.post(() -> result.done(null, new Failure(
                    401, "无法读取这段视频，请重新进入资料页。")));
            return () -> {};
        }
        AtomicBoolean canceled = new AtomicBoolean();
        playbackFile(
                path, MATERIAL_VIDEO_LIMIT, session, MATERIAL_PREVIEW_WORKER,
                canceled, progress, result);
        return () -> canceled.set(true);
    }

    private void playbackFile(
            String path,
            int maximumBytes,
            String expectedSession,
            ExecutorService worker,
            AtomicBoolean canceled,
            IntConsumer progress,
            Playback result
    ) {
        worker.execute(() -> {
            HttpsURLConnection connection = null;
            RandomAccessFile output = null;
            try {
                // A download canceled before it starts, or between reads, returns without calling
                // result; the finally block releases the connection and file.
                if (canceled != null && canceled.get()) return;
                checkPath(path);
                connection = open("GET", path, "video/*, audio/*", null);
                // The pinned session must still be the current one. The Cookie header is then
                // replaced with it, so the download cannot go out under a different login.
                if (expectedSession != null && !expectedSession.equals(session())) {
                    throw new Failure(401, "登录状态已变更，请重新进入资料页。");
                }
                if (expectedSession != null) {
                    connection.setRequestProperty("Cookie", COOKIE + expectedSession);
                }
                checkStatus(connection, connection.getResponseCode());
                String type = contentType(connection);
                // Video is always accepted; audio only for plain playback, where no session is
                // pinned.
                if (!type.startsWith("video/")
                        && (expectedSession != null || !type.startsWith("audio/"))) {
                    throw new Failure(502, "附件格式不受支持");
                }
                long declared = connection.getContentLengthLong();
                if (declared > maximumBytes) throw tooLarge();
                // The temporary file is created in the cache directory. If unlinking fails, an
                // IOException is thrown, and the finally block closes the already opened handle.
                File temporary = File.createTempFile(
                        "family-playback-", ".part", cacheDir
                );
                // The file is unlinked at once; the open handle keeps its data.
                try {
                    output = new RandomAccessFile(temporary, "rw");
                } finally {
                    if (!temporary.delete()) throw new IOException("Unable to unlink playback file");
                }
                int total = 0;
                int reported = 0;
                try (InputStream input = connection.getInputStream()) {
                    byte[] buffer = new byte[64 * 1024];
                    for (int read = input.read(buffer); read != -1; read = input.read(buffer)) {
                        if (canceled != null && canceled.get()) return;
                        if (read > maximumBytes - total) throw tooLarge();
                        output.write(buffer, 0, read);
                        total += read;
                        if (progress != null && declared > 0) {
                            // Progress is posted in steps of at least five points, and only when a
                            // length was declared. Example: declared 1,000,000 and 65,536 bytes
                            // read gives 6%; the next report comes at 11% or more.
                            int percent = (int) Math.min(100, total * 100L / declared);
                            if (percent >= reported + 5) {
                                reported = percent;
                                main.post(() -> progress.accept(percent));
                            }
                        }
                    }
                }
                // An empty body always fails, and when a length was declared, the received count
                // must equal it.
                if (total == 0 || declared >= 0 && total != declared) {
                    throw new Failure(502, "媒体文件未完整载入");
                }
                // The file is rewound so the receiver reads from the start.
                output.seek(0);
                RandomAccessFile file = output;
                // Once the post is queued, the callback owns the file and must close it; if
                // posting fails, output stays set and the finally block closes it.
                boolean transferred = main.post(() -> result.done(file, null));
                if (transferred) output = null;
            } catch (Failure e) {
                main.post(() -> result.done(null, e));
            } catch (IOException | RuntimeException e) {
                Failure failure = transportFailure(e);
                main.post(() -> result.done(null, failure));
            } finally {
                if (connection != null) connection.disconnect();
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        });
    }

    /**
     * Paths longer than 512 characters, or outside the PATH grammar, fail with status 0 before any
     * connection is made.
     */
    private static void checkPath(String path) throws Failure {
        if (path == null || path.length() > 512 || !PATH.matcher(path).matches()) {
            throw new Failure(0, "请求地址无效");
        }
    }

    private static byte[] encode(JSONObject body) {
        return body.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Needs a well-formed session cookie. If no token is cached, or it was cached for another
     * session, /api/me is fetched without a token and its csrf field is stored. If the token is
     * still missing after that, the request fails with 401.
     */
    private static String mutationToken() throws IOException, JSONException, Failure {
        String session = session();
        if (session == null) throw new Failure(401, "请先登录");
        if (csrfToken == null || !session.equals(csrfSession)) {
            rememberSession(readJson("GET", "/api/me", null, null));
        }
        String token = csrfToken;
        if (token == null) throw new Failure(401, "登录已过期，请重新登录");
        return token;
    }

    /**
     * Only the exact 403 status and message pair clears the token; other 403 responses leave it in
     * place.
     */
    private static void resetExpiredCsrf(Failure failure) {
        if (failure.status == 403
                && "页面已过期，请刷新后重试".equals(failure.message)) {
            csrfToken = null;
            csrfSession = null;
        }
    }

    /**
     * These routes are sent without a CSRF token (except a "current" handoff claim), and readJson
     * copies any session Set-Cookie from their responses into the cookie jar.
     */
    private static boolean isPublicAuth(String path) {
        return "/api/login".equals(path) || "/api/logout".equals(path)
                || "/api/register".equals(path)
                || "/api/auth/email-code".equals(path)
                || "/api/auth/reset-password".equals(path)
                || "/api/auth/sms-code".equals(path)
                || newSessionRoute(path);
    }

    /**
     * Responses from these routes must carry a valid body and a matching session cookie, or
     * readJson fails them.
     */
    private static boolean newSessionRoute(String path) {
        return "/api/auth/phone-login".equals(path) || "/api/handoff/claim".equals(path);
    }

    /**
     * Returns the first session cookie for ROOT whose value is well formed; malformed values are
     * skipped, and null means logged out.
     */
    private static String session() {
        String cookie = CookieManager.getInstance().getCookie(ROOT);
        if (cookie == null) return null;
        for (String item : cookie.split(";")) {
            String value = item.trim();
            if (value.startsWith(COOKIE)) {
                value = value.substring(COOKIE.length());
                if (SESSION.matcher(value).matches()) return value;
            }
        }
        return null;
    }

    static String loginScope() {
        return loginScope(session());
    }

    /**
     * Returns the Cookie header value only while the current session still hashes to the given
     * scope. The empty scope of a logged-out caller never matches, because a present session
     * always yields a non-empty digest.
     */
    static String callCookie(String loginScope) {
        String current = session();
        return current != null && loginScope(current).equals(loginScope)
                ? COOKIE + current : null;
    }

    /**
     * SHA-256 over a fixed prefix plus the session, Base64 without line breaks, which gives 44
     * characters. Callers hold this digest instead of the raw session.
     */
    private static String loginScope(String session) {
        if (session == null) return "";
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(("native-chat-scope:" + session)
                            .getBytes(StandardCharsets.US_ASCII));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is a required algorithm on Java platforms, so this branch is not expected to
            // run.
            throw new AssertionError(e);
        }
    }

    /**
     * Copies each Set-Cookie header that starts with the session name into the cookie jar and
     * flushes it. With requireExpected, the cookie must have attributes after its value and a
     * 64-hex value, and it counts only if the jar then reports that same session. Without it, any
     * such cookie, including an expiring one, counts.
     */
    private static boolean applySessionHeaders(HttpsURLConnection connection, boolean requireExpected) {
        boolean applied = false;
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            if (!"Set-Cookie".equalsIgnoreCase(header.getKey())) continue;
            for (String cookie : header.getValue()) {
                if (!cookie.startsWith(COOKIE)) continue;
                String session = null;
                if (requireExpected) {
                    int end = cookie.indexOf(';');
                    if (end < 0) continue;
                    session = cookie.substring(COOKIE.length(), end);
                    if (!SESSION.matcher(session).matches()) continue;
                }
                CookieManager manager = CookieManager.getInstance();
                manager.setCookie(ROOT, cookie);
                manager.flush();
                if (!requireExpected || session.equals(session())) applied = true;
            }
        }
        return applied;
    }

    /**
     * Requires a user with a non-empty id and a well-formed CSRF token; a handoff claim must also
     * name a valid project id.
     */
    static boolean validNewSession(String path, JSONObject data) {
        JSONObject user = data.optJSONObject("user");
        return user != null
                && !user.optString("id").isEmpty()
                && CSRF.matcher(data.optString("csrf")).matches()
                && (!"/api/handoff/claim".equals(path)
                || ASSET_ID.matcher(data.optString("project_id")).matches());
    }

    /**
     * Both fields are cleared first, so a response without a usable token never leaves a stale one
     * behind. An explicit null user while a cookie is still present means the server has dropped
     * the login, so the cookie is expired as well.
     */
    private static void rememberSession(JSONObject data) {
        csrfToken = null;
        csrfSession = null;
        String token = data.optString("csrf", "");
        if (!CSRF.matcher(token).matches() || data.optJSONObject("user") == null) {
            if (session() != null && data.has("user") && data.isNull("user")) {
                forgetSession();
            }
            return;
        }
        csrfSession = session();
        // The token is kept only if a session cookie exists; csrfSession records which session it
        // belongs to.
        if (csrfSession != null) csrfToken = token;
    }

    private static void forgetSession() {
        csrfToken = null;
        csrfSession = null;
        CookieManager manager = CookieManager.getInstance();
        manager.setCookie(ROOT, EXPIRED_COOKIE);
        manager.flush();
    }

    /**
     * Redirects are not followed, so a 3xx fails in checkStatus. The cookie header is built from
     * the jar by hand instead of relying on a default cookie handler.
     */
    private static HttpsURLConnection open(
            String method,
            String path,
            String accept,
            String csrf
    ) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(
                ROOT.substring(0, ROOT.length() - 1) + path
        ).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(12_000);
        // The promotion bind route waits 23 seconds, dialogue-compare routes 135 seconds, and all
        // others 75 seconds.
        connection.setReadTimeout(switch (path) {
            case "/api/promotion/bind" -> 23_000;
            default -> path.endsWith("/dialogue-compare") ? 135_000 : 75_000;
        });
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", accept);
        connection.setRequestProperty("Cache-Control", "no-store");
        connection.setRequestProperty(
                "X-Cloud-Billing-UI", Integer.toString(BILLING_VERSION)
        );
        String session = session();
        if (session != null) {
            connection.setRequestProperty("Cookie", COOKIE + session);
        }
        // For non-GET requests, the token header is sent only when the token was cached for the
        // session about to be sent; if the login changed after mutationToken, the header is left
        // off.
        if (!"GET".equals(method)) {
            connection.setRequestProperty("Origin", ROOT.substring(0, ROOT.length() - 1));
            if (csrf != null && session != null && session.equals(csrfSession)) {
                connection.setRequestProperty("X-CSRF-Token", csrf);
            }
        }
        return connection;
    }

    private static JSONObject readJson(
            String method,
            String path,
            byte[] body,
            String csrf
    ) throws IOException, JSONException, Failure {
        return readJson(method, path, body, body == null ? 0 : body.length, csrf, -1);
    }

    private static JSONObject readJson(
            String method,
            String path,
            byte[] body,
            int bodyLength,
            String csrf,
            int uploadOffset
    ) throws IOException, JSONException, Failure {
        HttpsURLConnection connection = open(method, path, "application/json", csrf);
        return readJson(connection, path, body, bodyLength, uploadOffset);
    }

    /**
     * Runs after the body passes validNewSession but before the Set-Cookie check, so it sees
     * validated data even when that check later fails.
     */
    private interface BeforeSession {
        void accept(JSONObject data) throws IOException;
    }

    private static JSONObject readJson(
            HttpsURLConnection connection,
            String path,
            byte[] body,
            int bodyLength,
            int uploadOffset
    ) throws IOException, JSONException, Failure {
        return readJson(connection, path, body, bodyLength, uploadOffset, null);
    }

    /**
     * bodyLength can be shorter than the array, as with the reused upload buffer. A non-negative
     * uploadOffset switches to an octet-stream body with an X-Upload-Offset header.
     */
    private static JSONObject readJson(
            HttpsURLConnection connection,
            String path,
            byte[] body,
            int bodyLength,
            int uploadOffset,
            BeforeSession beforeSession
    ) throws IOException, JSONException, Failure {
        try {
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty(
                        "Content-Type",
                        uploadOffset < 0
                                ? "application/json; charset=utf-8"
                                : "application/octet-stream"
                );
                if (uploadOffset >= 0) {
                    connection.setRequestProperty(
                            "X-Upload-Offset", String.valueOf(uploadOffset)
                    );
                }
                connection.setFixedLengthStreamingMode(bodyLength);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body, 0, bodyLength);
                }
            }
            int status = connection.getResponseCode();
            checkStatus(connection, status);
            String type = contentType(connection);
            // Only application/json is accepted after parameters are removed; any other type fails
            // with 502 even on a 2xx status.
            if (!"application/json".equals(type)) {
                throw new Failure(502, "服务返回了无法识别的内容");
            }
            if (connection.getContentLengthLong() > JSON_LIMIT) throw tooLarge();
            byte[] bytes = read(connection.getInputStream(), JSON_LIMIT);
            JSONObject data = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            // A new-session route succeeds only when the body validates, the hook completes, and a
            // well-formed session cookie lands in the jar; otherwise the exchange fails with 502
            // despite its 2xx status.
            if (newSessionRoute(path)) {
                if (!validNewSession(path, data)) {
                    throw new Failure(502, "登录结果未确认，请重试。");
                }
                if (beforeSession != null) beforeSession.accept(data);
                if (!applySessionHeaders(connection, true)) {
                    throw new Failure(502, "登录结果未确认，请重试。");
                }
            } else if (isPublicAuth(path)) {
                applySessionHeaders(connection, false);
            }
            return data;
        } finally {
            // The connection is disconnected on every path, including failures.
            connection.disconnect();
        }
    }

    /**
     * Returns the lowercase media type without parameters, or an empty string when the header is
     * missing, so prefix checks on it fail.
     */
    private static String contentType(HttpsURLConnection connection) {
        String value = connection.getContentType();
        if (value == null) return "";
        return value.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
    }

    /**
     * A non-2xx status always throws. For 4xx and 5xx responses with a JSON body, up to 16 KiB of
     * the error stream is parsed, and the server's "error" text replaces the default message if it
     * is 1 to 240 characters long and passes serviceNotice. Example: a 402 whose text names a
     * listed service gets the status-specific fallback.
     */
    private static void checkStatus(HttpsURLConnection connection, int status) throws Failure {
        if (status >= 200 && status < 300) return;
        String message = status == 401 ? "请重新登录后再试" : "请求失败（" + status + "）";
        QuotaPrompt.Kind quotaKind = null;
        String tier = "";
        boolean partnerChannel = false;
        if (status >= 400 && "application/json".equals(contentType(connection))) {
            try {
                JSONObject data = new JSONObject(new String(
                        read(connection.getErrorStream(), 16384), StandardCharsets.UTF_8
                ));
                if (status == 402) {
                    quotaKind = QuotaPrompt.Kind.from(data.optString("quota_kind"));
                    tier = data.optString("membership_tier");
                    partnerChannel = "partner".equals(data.optString("channel_mode"));
                }
                String serverMessage = data.optString("error", "").trim();
                if (!serverMessage.isEmpty() && serverMessage.length() <= 240) {
                    message = serviceNotice(serverMessage, switch (status) {
                        case 402 -> "额度不足，请查看额度中心。";
                        case 409 -> "当前设置已更新，请刷新后重新确认。";
                        case 429 -> "已达到本次使用上限，请稍后再试。";
                        default -> "服务暂时无法完成请求，请稍后重试。";
                    });
                }
            } catch (IOException | JSONException | Failure ignored) {
            }
        }
        throw new Failure(
                status, message, quotaKind, tier, partnerChannel);
    }

    /**
     * A null stream gives an empty array. Checking read against maximum minus size cannot
     * overflow; for example, with a 2,097,152 cap, 2,090,000 bytes held and 8,192 more read, 8,192
     * > 7,152 throws tooLarge.
     */
    private static byte[] read(InputStream input, int maximum) throws IOException, Failure {
        if (input == null) return new byte[0];
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int read = input.read(buffer); read != -1; read = input.read(buffer)) {
                if (read > maximum - output.size()) throw tooLarge();
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        } finally {
            if (input != null) input.close();
        }
    }

    private static Failure tooLarge() {
        return new Failure(413, "内容过大，手机暂时无法打开");
    }

    /**
     * Timeouts and other I/O errors get status 0 with their own messages, and a parse error gets
     * 502 like an unexpected content type.
     */
    private static Failure transportFailure(Exception error) {
        if (error instanceof SocketTimeoutException) {
            return new Failure(0, "等待回复超时，请稍后再试");
        }
        if (error instanceof JSONException) {
            return new Failure(502, "服务返回了无法识别的内容");
        }
        return new Failure(0, "连接失败，请检查网络后重试");
    }
}
