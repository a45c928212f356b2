/*
 * Checks a photo, video or audio file the user picked through a content URI, copies it into an
 * unlinked cache file while hashing it, builds upload metadata and hands the open file to
 * FamilyApi.uploadAsset. upload runs on the caller's thread, rejects calls while the busy flag is
 * set, and queues prepare on one shared background thread. prepare checks the size the provider
 * reports, copies and fingerprints the bytes, then reads the first 12 bytes back to detect the
 * format. Errors found while preparing are posted to the main looper, and the API's own result
 * also goes through finish, which clears busy.
 */
package club.lanlerex.family;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.IntConsumer;

import org.json.JSONException;
import org.json.JSONObject;

final class MaterialUpload {

    private static final int MIB = 1024 * 1024;
    /**
     * Maximum length in chars of the uploaded file name, with the dot and extension counted.
     */
    private static final int NAME_LIMIT = 180;
    /**
     * One thread for all instances, so preparations run one at a time in the order they were
     * queued.
     */
    private static final ExecutorService PREPARE = Executors.newSingleThreadExecutor();
    static final String PHOTO_GUIDANCE =
            "这张照片有点大或格式识别不了，麻烦换一张相册里清晰的 JPG / PNG 照片试试。";

    private final Context context;
    private final FamilyApi api;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Set in upload and cleared only in finish, so this instance rejects a new upload until the
     * previous one has called back.
     */
    private boolean busy;

    MaterialUpload(Context context, FamilyApi api) {
        this.context = context.getApplicationContext();
        this.api = api;
    }

    /**
     * Fails at once, without touching busy, when an upload is running (409), when the URI is not a
     * content: URI (400), or when kind is not photo, video or audio (400). Otherwise it reports
     * progress -1 and queues the work.
     */
    void upload(String token, String kind, Uri source, IntConsumer progress,
            FamilyApi.Result callback) {
        if (busy) {
            callback.done(null, new FamilyApi.Failure(409, "正在上传，请稍候"));
            return;
        }
        if (source == null || !ContentResolver.SCHEME_CONTENT.equals(source.getScheme())) {
            callback.done(null, new FamilyApi.Failure(400, "请从相册或文件中选择素材"));
            return;
        }
        if (!"photo".equals(kind) && !"video".equals(kind) && !"audio".equals(kind)) {
            callback.done(null, new FamilyApi.Failure(400, "不支持这种素材"));
            return;
        }
        // Set before queueing, so a second call made before prepare starts is still rejected.
        busy = true;
        progress.accept(-1);
        PREPARE.execute(() -> prepare(token, kind, source, progress, callback));
    }

    private void prepare(String token, String kind, Uri source, IntConsumer progress,
            FamilyApi.Result callback) {
        File staged = null;
        RandomAccessFile body = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            String mime = resolver.getType(source);
            String name = "";
            // Photos are capped at 10 MiB (10485760 bytes), video and audio at 80 MiB (83886080
            // bytes).
            int maximum = "photo".equals(kind) ? 10 * MIB : 80 * MIB;
            // The provider's SIZE allows an early rejection, but the column may be absent or null,
            // so copySelectedFile checks the cap again on the bytes actually read.
            try (Cursor cursor = resolver.query(source, new String[] {
                            OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE },
                    null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int nameColumn = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    int sizeColumn = cursor.getColumnIndex(OpenableColumns.SIZE);
                    // name stays empty when the provider gives none, and uploadMetadata then takes
                    // the extension from the content and uses a default base name.
                    if (nameColumn >= 0 && !cursor.isNull(nameColumn)) {
                        name = cursor.getString(nameColumn);
                    }
                    if (sizeColumn >= 0 && !cursor.isNull(sizeColumn)
                            && cursor.getLong(sizeColumn) > maximum) {
                        throw tooLarge(kind);
                    }
                }
            }
            // The RandomAccessFile opened below keeps the data reachable after this path is
            // deleted.
            staged = File.createTempFile("lanlerex-material-", ".part", context.getCacheDir());
            try {
                body = new RandomAccessFile(staged, "rw");
            } catch (Throwable openError) {
                if (!staged.delete()) {
                    staged.delete();
                    throw new IOException("Unable to unlink staged upload");
                }
                throw openError;
            }
            // Unlink immediately so the copied bytes only exist as the app-private descriptor.
            if (!staged.delete()) {
                body.close();
                staged.delete();
                throw new IOException("Unable to unlink staged upload");
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            int size = copySelectedFile(resolver, source, kind, maximum, body, digest);
            // A file shorter than 12 bytes gives a shorter header, and prefix returns false for
            // any signature that needs more bytes than that.
            int headerSize = Math.min(size, 12);
            byte[] header = new byte[headerSize];
            // The copy left the file pointer at the end, so it must be rewound before reading the
            // header.
            body.seek(0);
            body.readFully(header);
            JSONObject asset = uploadMetadata(kind, name, mime, size, header,
                    hex(digest.digest()));
            // The API's result or error is passed through finish so that busy is cleared before
            // the callback runs.
            api.uploadAsset(token, asset, body, progress, (result, error) -> finish(callback,
                    result, error));
            // The upload now owns the open descriptor, so it is not closed here.
            body = null;
        } catch (FamilyApi.Failure error) {
            // Size, empty-file and format failures keep their own status and message.
            main.post(() -> finish(callback, null, error));
        } catch (IOException | NoSuchAlgorithmException | JSONException |
                RuntimeException ignored) {
            // Any other preparation error is reported as status 0 with a generic message about
            // storage space.
            FamilyApi.Failure failure = new FamilyApi.Failure(0, "无法准备此文件，请检查存储空间后重新选择");
            main.post(() -> finish(callback, null, failure));
        } finally {
            // body is non-null here only when preparation failed before body was handed to the
            // API.
            if (body != null) {
                try {
                    body.close();
                } catch (IOException ignored) { }
            }
        }
    }

    /**
     * Streams the document in 64 KiB chunks into both the file and the digest, and returns the
     * byte count. Testing read > maximum - total avoids overflowing total + read. For example,
     * with a photo at total 10485000 and read 65536, 65536 > 760, so it throws tooLarge. A
     * document with no bytes throws a 400 empty-file failure.
     */
    private static int copySelectedFile(ContentResolver resolver, Uri source, String kind,
            int maximum, RandomAccessFile destination, MessageDigest digest)
            throws IOException, FamilyApi.Failure {
        int total = 0;
        try (InputStream input = resolver.openInputStream(source)) {
            if (input == null) {
                throw new IOException("Selected document cannot be opened");
            }
            byte[] chunk = new byte[64 * 1024];
            int read;
            while ((read = input.read(chunk)) != -1) {
                if (read > maximum - total) {
                    throw tooLarge(kind);
                }
                total += read;
                digest.update(chunk, 0, read);
                destination.write(chunk, 0, read);
            }
        }
        if (total == 0) {
            throw new FamilyApi.Failure(400, "这份文件是空的");
        }
        return total;
    }

    /**
     * Backslashes, slashes and control characters in the name become underscores. If there is no
     * dot, or the extension is not allowed for kind, the format is detected from the header and
     * its extension is appended. For example, "IMG.heic" holding JPEG bytes becomes
     * "IMG.heic.jpg". The final mime must still match the header, or the file is rejected.
     */
    private static JSONObject uploadMetadata(String kind, String name, String selectedMime,
            int size, byte[] header, String fingerprint)
            throws JSONException, FamilyApi.Failure {
        String clean = name.replaceAll("[\\\\/\\x00-\\x1f]", "_").trim();
        int dot = clean.lastIndexOf('.');
        String extension = dot >= 0
                ? clean.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
        String mime = dot >= 0 ? mimeFor(kind, extension) : null;
        if (mime == null) {
            extension = extensionFor(kind, selectedMime, header);
            if (extension == null) {
                throw invalidFormat(kind);
            }
            mime = mimeFor(kind, extension);
            clean += "." + extension;
        }
        if (!matches(mime, header)) {
            throw invalidFormat(kind);
        }
        // A dot always exists here, because either the original extension was accepted or a new
        // one was appended.
        int suffix = clean.lastIndexOf('.');
        String ext = clean.substring(suffix);
        String base = clean.substring(0, clean.length() - ext.length()).trim();
        // A name such as ".jpg", or a missing name, leaves an empty base, which is replaced by a
        // default for the kind.
        if (base.isEmpty()) {
            base = "photo".equals(kind) ? "照片" : "audio".equals(kind) ? "录音" : "视频";
        }
        // Limits base plus extension to NAME_LIMIT. For example, with ".jpeg" (5 chars) the base
        // keeps at most 175 chars.
        int limit = Math.min(base.length(), NAME_LIMIT - ext.length());
        // Drops a trailing high surrogate so the cut does not split a surrogate pair.
        if (Character.isHighSurrogate(base.charAt(limit - 1))) {
            limit--;
        }
        clean = base.substring(0, limit) + ext;
        // The fingerprint is the lowercase hex SHA-256 of the copied bytes, prefixed with
        // "android:".
        return new JSONObject()
                .put("kind", kind)
                .put("name", clean)
                .put("size", size)
                .put("mime", mime)
                .put("fingerprint", "android:" + fingerprint);
    }

    /**
     * Maps a lowercase extension to the MIME type allowed for kind, or to null. Any kind other
     * than photo or audio is handled as video.
     */
    private static String mimeFor(String kind, String extension) {
        if ("photo".equals(kind)) {
            return switch (extension) {
                case "jpg", "jpeg" -> "image/jpeg";
                case "png" -> "image/png";
                case "webp" -> "image/webp";
                default -> null;
            };
        }
        if ("audio".equals(kind)) {
            return switch (extension) {
                case "wav" -> "audio/wav";
                case "mp3" -> "audio/mpeg";
                case "m4a" -> "audio/mp4";
                default -> null;
            };
        }
        return switch (extension) {
            case "mp4" -> "video/mp4";
            case "mov" -> "video/quicktime";
            case "webm" -> "video/webm";
            default -> null;
        };
    }

    /**
     * Detects the format by testing header signatures in a fixed order for each kind, and returns
     * null when none match.
     */
    private static String extensionFor(String kind, String selectedMime, byte[] header) {
        if ("photo".equals(kind)) {
            if (matches("image/jpeg", header)) {
                return "jpg";
            }
            if (matches("image/png", header)) {
                return "png";
            }
            if (matches("image/webp", header)) {
                return "webp";
            }
            return null;
        }
        if ("audio".equals(kind)) {
            if (matches("audio/mpeg", header)) {
                return "mp3";
            }
            if (matches("audio/wav", header)) {
                return "wav";
            }
            if (matches("audio/mp4", header)) {
                return "m4a";
            }
            return null;
        }
        if (matches("video/webm", header)) {
            return "webm";
        }
        // MP4 and QuickTime both carry ftyp at offset 4, so the provider's MIME or a "qt  " brand
        // at offset 8 selects mov.
        if (matches("video/mp4", header)) {
            return "video/quicktime".equals(selectedMime) || prefix(header, 8, 'q', 't', ' ', ' ')
                    ? "mov" : "mp4";
        }
        return null;
    }

    /**
     * Compares the leading bytes with a known signature for each MIME type. A MIME type without a
     * case here never matches.
     */
    private static boolean matches(String mime, byte[] header) {
        return switch (mime) {
            case "image/jpeg" -> prefix(header, 0, 0xff, 0xd8, 0xff);
            case "image/png" -> prefix(header, 0, 0x89, 'P', 'N', 'G', 13, 10, 26, 10);
            case "image/webp" -> prefix(header, 0, 'R', 'I', 'F', 'F')
                    && prefix(header, 8, 'W', 'E', 'B', 'P');
            case "audio/wav" -> prefix(header, 0, 'R', 'I', 'F', 'F')
                    && prefix(header, 8, 'W', 'A', 'V', 'E');
            case "audio/mpeg" -> prefix(header, 0, 'I', 'D', '3')
                    || header.length >= 2 && Byte.toUnsignedInt(header[0]) == 0xff
                    && (header[1] & 0xe0) == 0xe0;
            // These three types share one ftyp check, so the content does not tell M4A audio apart
            // from MP4 or MOV video.
            case "video/mp4", "video/quicktime", "audio/mp4" -> prefix(header, 4, 'f', 't', 'y', 'p');
            case "video/webm" -> prefix(header, 0, 0x1a, 'E', 0xdf, 0xa3);
            default -> false;
        };
    }

    /**
     * Compares bytes as unsigned values from 0 to 255, and returns false instead of throwing when
     * the array is too short.
     */
    private static boolean prefix(byte[] value, int offset, int... expected) {
        if (value.length < offset + expected.length) {
            return false;
        }
        for (int index = 0; index < expected.length; index++) {
            if (Byte.toUnsignedInt(value[offset + index]) != expected[index]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes two lowercase hex digits per byte, high nibble first; for example, 0xAB gives "ab".
     */
    private static String hex(byte[] bytes) {
        char[] digits = new char[bytes.length * 2];
        for (int index = 0; index < bytes.length; index++) {
            int value = Byte.toUnsignedInt(bytes[index]);
            digits[index * 2] = Character.forDigit(value >>> 4, 16);
            digits[index * 2 + 1] = Character.forDigit(value & 0x0f, 16);
        }
        return new String(digits);
    }

    /**
     * Returned rather than thrown, so callers write throw tooLarge(kind). The status is 413, with
     * a message chosen by kind.
     */
    private static FamilyApi.Failure tooLarge(String kind) {
        return new FamilyApi.Failure(413, "photo".equals(kind)
                ? "这张照片有点大或格式识别不了，麻烦换一张相册里清晰的 JPG / PNG 照片试试。每张最多 10 MB。"
                : "这份素材有点大，请选一份 80 MB 以内的录音或视频。");
    }

    private static FamilyApi.Failure invalidFormat(String kind) {
        return new FamilyApi.Failure(400, "photo".equals(kind)
                ? "这张照片有点大或格式识别不了，麻烦换一张相册里清晰的 JPG / PNG 照片试试。"
                : "audio".equals(kind) ? "请选择 WAV、MP3 或 M4A 录音" : "请选择 MP4、MOV 或 WebM 视频");
    }

    /**
     * Clears busy before calling back, so the callback can start another upload.
     */
    private void finish(FamilyApi.Result callback, JSONObject result, FamilyApi.Failure error) {
        busy = false;
        callback.done(result, error);
    }
}
