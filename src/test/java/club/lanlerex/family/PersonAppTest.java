package club.lanlerex.family;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Tests that need a signed-in owner with a person: registers through the account screens, creates
 * the person with the wizard's shortest finish, and picks files as the system picker returns them.
 */
public abstract class PersonAppTest extends AppTest {
    @Before
    public void playableAudio() {
        // Robolectric's player knows no media by itself; every clip the app plays lasts 0.3 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    /**
     * Home's "＋ 新建思念人物" signs in first (registering through the app's account screens), then
     * the wizard creates the person without photo or voice; back from its chat to home.
     */
    protected void createPerson(String name) {
        createPerson(name, null);
    }

    /**
     * As createPerson(name), with the photo a gallery app hands over (null: "先不上传照片"), seen in
     * the wizard's preview before it is confirmed.
     */
    protected void createPerson(String name, byte[] photo) {
        signUp("＋ 新建思念人物", "family01", "Secret123");
        type("例如：奶奶", name);
        type("例如：外婆", "外婆");
        press("下一步");
        if (photo == null) press("先不上传照片");
        else {
            Gallery.photo = photo;
            Robolectric.setupContentProvider(Gallery.class, "test.gallery");
            press("从相册选择照片");
            answerPicker(Uri.parse("content://test.gallery/photo/1"));
            await("已选照片预览");
            press("确认照片并继续");
        }
        press("先开始文字聊天");
        press("我确认，继续");
        tap("返回人物列表");
        await(name);
    }

    /** Creates the person "奶奶" and opens its form from home. */
    protected void openPersonForm() {
        createPerson("奶奶");
        press("编辑人物");
        await("完善记忆与性格");
    }

    /** Answers the file picker the app has just started with a document of this name and content. */
    protected void choose(String name, byte[] content) {
        Uri uri = Uri.parse("content://picked.documents/" + Uri.encode(name));
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        resolver.registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(content));
        resolver.setCursor(uri, new DocumentCursor(name, content.length));
        answerPicker(uri);
        idle();
    }

    /** Answers the picker the app has just started with this content URI. */
    protected void answerPicker(Uri uri) {
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** A 96×128 photo of one colour in the given format. */
    protected static byte[] photo(Bitmap.CompressFormat format) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Bitmap bitmap = Bitmap.createBitmap(96, 128, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(180, 150, 120));
        bitmap.compress(format, 90, bytes);
        return bytes.toByteArray();
    }

    /** A gallery app's content provider, serving its one photo from a file as phones do. */
    public static final class Gallery extends ContentProvider {
        static byte[] photo;

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/png"; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
            return new DocumentCursor("相册照片.png", photo.length);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            try {
                File file = File.createTempFile("gallery", ".png");
                file.deleteOnExit();
                Files.write(file.toPath(), photo);
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (IOException e) {
                throw new FileNotFoundException(e.toString());
            }
        }

        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] arguments) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { return 0; }
    }

    /** The one-row OpenableColumns answer a document provider gives. */
    static final class DocumentCursor extends BaseCursor {
        private final String name;
        private final long size;

        DocumentCursor(String name, long size) {
            this.name = name;
            this.size = size;
        }

        @Override public boolean moveToFirst() { return true; }
        @Override public int getColumnIndex(String column) { return OpenableColumns.SIZE.equals(column) ? 1 : 0; }
        @Override public boolean isNull(int column) { return false; }
        @Override public String getString(int column) { return name; }
        @Override public long getLong(int column) { return size; }
        @Override public void close() { }
    }
}
