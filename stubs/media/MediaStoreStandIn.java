/*
 * STAND-IN: the phone's media store. Robolectric has no media provider, so this one, registered
 * under the media store's authority, answers queries on the images and videos tables from the
 * files under a folder that stands for the phone's storage. Each query reads the folder afresh
 * into an in-memory SQLite table and runs there, so selections, arguments and sort orders work as
 * on a phone.
 */
package media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class MediaStoreStandIn extends ContentProvider {
    private static final List<String> IMAGES = List.of("jpg", "jpeg", "png", "gif", "heic", "webp");
    private static final List<String> VIDEOS = List.of("mp4", "mov", "3gp", "mkv", "webm");

    private File mRoot;

    /**
     * Registers the stand-in for the running app, serving the files under root.
     */
    public static MediaStoreStandIn register(File root) {
        MediaStoreStandIn provider = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        provider.mRoot = root;
        return provider;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Any URI without a video segment is answered from the image files, including audio or
        // files URIs, which the platform's media store answers from their own tables.
        boolean isVideo = uri.getPathSegments().contains("video");
        SQLiteDatabase db = SQLiteDatabase.create(null);
        try {
            // _id is renumbered from 1 in path order on every query, so adding or removing a file
            // can change other files' ids. The platform keeps an item's id once it is assigned.
            db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, "
                    + "bucket_display_name TEXT, mime_type TEXT, _size INTEGER, date_added INTEGER, "
                    + "date_modified INTEGER, datetaken INTEGER)");
            for (File file : files(isVideo ? VIDEOS : IMAGES)) {
                ContentValues values = new ContentValues();
                String ext = extension(file);
                values.put(MediaStore.MediaColumns.DATA, file.getPath());
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
                values.put("bucket_display_name", file.getParentFile().getName());
                values.put(MediaStore.MediaColumns.MIME_TYPE, (isVideo ? "video/" : "image/") + (ext.equals("jpg") ? "jpeg" : ext));
                values.put(MediaStore.MediaColumns.SIZE, file.length());
                values.put(MediaStore.MediaColumns.DATE_ADDED, file.lastModified() / 1000);
                values.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
                values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, file.lastModified());
                db.insert("files", null, values);
            }
            Cursor cursor = db.query("files", projection, selection, selectionArgs, null, null, sortOrder);
            MatrixCursor result = new MatrixCursor(cursor.getColumnNames());
            while (cursor.moveToNext()) {
                Object[] row = new Object[cursor.getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    int type = cursor.getType(i);
                    row[i] = type == Cursor.FIELD_TYPE_INTEGER ? (Object) cursor.getLong(i)
                            : type == Cursor.FIELD_TYPE_NULL ? null : cursor.getString(i);
                }
                result.addRow(row);
            }
            cursor.close();
            return result;
        } finally {
            db.close();
        }
    }

    private static String extension(File file) {
        String name = file.getName();
        return name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
    }

    private List<File> files(List<String> extensions) {
        try (Stream<Path> paths = Files.walk(mRoot.toPath())) {
            return paths.map(Path::toFile)
                    .filter(file -> file.isFile() && extensions.contains(extension(file)))
                    .sorted()
                    .collect(Collectors.toList());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI, whereas the platform's media store returns the MIME type of
        // the table asked for.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("The media store stand-in reads its folder only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The media store stand-in reads its folder only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The media store stand-in reads its folder only");
    }
}
