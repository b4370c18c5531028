/*
 * Keeps a SQLite table with one row per handled file, keyed by path, that callers check by path or
 * MD5 before backing a file up again. addEntry writes or overwrites a row and derives its folder
 * from the path. The queryMax helpers return the latest added or modified time for a media store
 * source and folder, which callers can use as a starting point for the next scan. One helper is
 * shared through getInstance and rebuilt when the App context changes.
 */
package com.zalvono.moments.photobackup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalvono.moments.App;

import java.io.File;

/**
 * The backup records: one row a file the service is done with, with its media store times (in
 * seconds) and its MD5.
 */
public class BackupRecordsUtil extends SQLiteOpenHelper {
    private static final String DB_NAME = "backup_records.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "records";
    private static final String COLUMN_PATH = "path";
    private static final String COLUMN_FOLDER = "folder";
    private static final String COLUMN_ADDED = "added_time";
    private static final String COLUMN_TAKEN = "taken_time";
    private static final String COLUMN_MODIFIED = "modified_time";
    private static final String COLUMN_MD5 = "md5";
    private static final String COLUMN_SOURCE = "source";

    private static BackupRecordsUtil sInstance;

    private final Context mContext;

    private BackupRecordsUtil(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        mContext = context;
    }

    /**
     * Synchronized so two threads calling at once cannot each build a separate helper over the
     * same database file.
     */
    public static synchronized BackupRecordsUtil getInstance() {
        // one a run of the app: a new App (as the host makes for each run) gets a new one
        if (sInstance == null || sInstance.mContext != App.getContext()) {
            sInstance = new BackupRecordsUtil(App.getContext());
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Path is the primary key, so there is one row per file; the md5 index lets queryMD5Exist
        // find a match without scanning every row.
        db.execSQL("CREATE TABLE " + TABLE + " (" + COLUMN_PATH + " TEXT PRIMARY KEY, "
                + COLUMN_FOLDER + " TEXT, " + COLUMN_ADDED + " INTEGER, " + COLUMN_TAKEN + " INTEGER, "
                + COLUMN_MODIFIED + " INTEGER, " + COLUMN_MD5 + " TEXT, " + COLUMN_SOURCE + " INTEGER)");
        db.execSQL("CREATE INDEX records_md5 ON " + TABLE + " (" + COLUMN_MD5 + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void addEntry(String path, long addedTime, long takenTime, long modifiedTime, String md5, int source) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_PATH, path);
        // For a path such as /sdcard/DCIM/Camera/a.jpg the folder stored is /sdcard/DCIM/Camera,
        // the same form queryMax matches against.
        values.put(COLUMN_FOLDER, new File(path).getParent());
        values.put(COLUMN_ADDED, addedTime);
        values.put(COLUMN_TAKEN, takenTime);
        values.put(COLUMN_MODIFIED, modifiedTime);
        values.put(COLUMN_MD5, md5);
        values.put(COLUMN_SOURCE, source);
        // CONFLICT_REPLACE: adding a path that already has a row replaces that row instead of
        // failing on the primary key.
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Only existence matters, so the query asks for one row; the cursor is closed in finally even
     * when moveToFirst throws.
     */
    private boolean exists(String column, String value) {
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{COLUMN_PATH}, column + "=?",
                new String[]{value}, null, null, null, "1");
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    public boolean queryMD5Exist(String md5) {
        return exists(COLUMN_MD5, md5);
    }

    public boolean queryPathExist(String path) {
        return exists(COLUMN_PATH, path);
    }

    private long queryMax(String column, PBUtils.MediaStoreSource source, String folder) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT MAX(" + column + ") FROM " + TABLE
                        + " WHERE " + COLUMN_SOURCE + "=? AND " + COLUMN_FOLDER + "=?",
                new String[]{Integer.toString(PBUtils.MediaStoreSourceToInt(source)), folder});
        try {
            // MAX always yields one row, holding NULL when nothing matches, which getLong on
            // Android's SQLite cursor reads as 0; so a source and folder with no records give 0.
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        } finally {
            cursor.close();
        }
    }

    public long queryMaxModifiedTime(PBUtils.MediaStoreSource source, String folder) {
        return queryMax(COLUMN_MODIFIED, source, folder);
    }

    public long queryMaxAddedTime(PBUtils.MediaStoreSource source, String folder) {
        return queryMax(COLUMN_ADDED, source, folder);
    }
}
