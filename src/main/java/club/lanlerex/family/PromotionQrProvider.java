/*
 * Writes caller-supplied PNG bytes into a cache subdirectory under random UUID names and serves
 * them read-only through content URIs whose authority is the package name plus ".promotion-qr".
 * shareUri validates the bytes, deletes matching files older than a day, writes the new file and
 * builds its URI. On the provider side, file resolves a URI back to a cached file only when
 * scheme, authority, a single path segment and the name pattern all match. getType, openFile and
 * query all go through that resolver, while insert, update and delete throw.
 */
package club.lanlerex.family;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

/** Serves only explicit user-shared promotion QR PNG files. */
public final class PromotionQrProvider extends ContentProvider {
    private static final String AUTHORITY_SUFFIX = ".promotion-qr";
    /**
     * 24 × 60 × 60 × 1,000 = 86,400,000 ms.
     */
    private static final long EXPIRY_MS = 24 * 60 * 60 * 1_000L;
    /**
     * 256 × 1,024 = 262,144 bytes.
     */
    private static final int MAX_PNG_BYTES = 256 * 1_024;
    private static final String MIME = "image/png";
    private static final String DISPLAY_NAME = "云端推广二维码.png";
    private static final byte[] PNG_HEADER = {-119, 80, 78, 71, 13, 10, 26, 10};
    /**
     * Matches the 36-character UUID.toString form plus ".png", which is what shareUri writes; the
     * character class has no slash or dot, so a matching segment cannot leave the directory.
     */
    private static final Pattern PNG_NAME =
            Pattern.compile("[0-9a-f-]{36}\\.png");

    private static File directory(Context context) {
        return new File(context.getCacheDir(), "promotion-qr");
    }

    static boolean isShareablePng(byte[] bytes) {
        // A buffer no longer than the header is rejected, as is one over MAX_PNG_BYTES; only the
        // leading header bytes are compared, not the rest of the image.
        if (bytes == null || bytes.length <= PNG_HEADER.length || bytes.length > MAX_PNG_BYTES) return false;
        for (int index = 0; index < PNG_HEADER.length; index++) {
            if (bytes[index] != PNG_HEADER[index]) return false;
        }
        return true;
    }

    static Uri shareUri(Context context, byte[] bytes) throws IOException {
        if (!isShareablePng(bytes)) throw new IOException("Invalid promotion QR");
        File directory = directory(context);
        // Checking isDirectory first keeps an existing directory from being treated as a creation
        // failure.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create QR cache");
        }
        File[] old = directory.listFiles();
        if (old != null) {
            // Files last modified more than EXPIRY_MS ago are deleted; failed deletes are ignored
            // and names outside PNG_NAME are left alone.
            long expiry = System.currentTimeMillis() - EXPIRY_MS;
            for (File candidate : old) {
                if (PNG_NAME.matcher(candidate.getName()).matches()
                        && candidate.lastModified() < expiry) candidate.delete();
            }
        }
        File file = new File(directory, UUID.randomUUID() + ".png");
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(bytes);
        } catch (IOException error) {
            // Removes the partly written file so a truncated PNG is never served.
            file.delete();
            throw error;
        }
        // The authority built here must equal the one file checks, or every read of this URI
        // fails.
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(context.getPackageName() + AUTHORITY_SUFFIX)
                .appendPath(file.getName())
                .build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Any mismatch, including a query string or fragment, yields FileNotFoundException, which
     * callers turn into null or rethrow.
     */
    private File file(Uri uri) throws FileNotFoundException {
        Context context = getContext();
        List<String> segments = uri.getPathSegments();
        if (context == null
                || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
                || !(context.getPackageName() + AUTHORITY_SUFFIX).equals(uri.getAuthority())
                || uri.getEncodedQuery() != null || uri.getEncodedFragment() != null
                || segments.size() != 1
                || !PNG_NAME.matcher(segments.get(0)).matches()) {
            throw new FileNotFoundException();
        }
        File file = new File(directory(context), segments.get(0));
        // A pruned or never-written name is reported as not found.
        if (!file.isFile()) throw new FileNotFoundException();
        return file;
    }

    @Override
    public String getType(Uri uri) {
        try {
            file(uri);
            return MIME;
        } catch (FileNotFoundException ignored) {
            return null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the exact mode "r" is accepted, so "w", "rw" and "rwt" all fail.
        if (!"r".equals(mode)) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        try {
            File file = file(uri);
            // Without a projection the cursor carries name and size; unknown requested columns get
            // null so the row width still matches the projection.
            if (projection == null) projection = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            MatrixCursor cursor = new MatrixCursor(projection, 1);
            MatrixCursor.RowBuilder row = cursor.newRow();
            for (String column : projection) {
                if (OpenableColumns.DISPLAY_NAME.equals(column)) row.add(DISPLAY_NAME);
                else if (OpenableColumns.SIZE.equals(column)) row.add(file.length());
                else row.add(null);
            }
            return cursor;
        } catch (FileNotFoundException ignored) {
            return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Content is created only through shareUri, never through the resolver.
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
