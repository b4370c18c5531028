/*
 * Static helpers for photo backup. They read rows from the external image and video MediaStore
 * tables by file path, compute a file's MD5 as hex and cut file or folder names out of
 * slash-separated paths. They also find the latest backed-up time across the configured backup
 * folders from the backup records. Finally, they turn a MediaStore path into the customized path
 * form used by the API. Each cursor opened here is closed in a finally block, and a null cursor
 * gives an empty list.
 */
package com.zalvono.moments.photobackup;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.zalvono.syphotobackup.core.MediaPathHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class PBUtils {
    /**
     * The media store tables that photos and videos are backed up from.
     */
    public enum MediaStoreSource {
        /**
         * The boolean marks the image table; the video table is the only other source.
         */
        EXTERNAL_IMAGE(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true),
        EXTERNAL_VIDEO(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, false);

        private final Uri mUri;
        private final boolean mIsImage;

        MediaStoreSource(Uri uri, boolean isImage) {
            mUri = uri;
            mIsImage = isImage;
        }

        public Uri getUri() {
            return mUri;
        }

        public boolean isImage() {
            return mIsImage;
        }
    }

    /**
     * Uses the enum ordinal, so EXTERNAL_IMAGE is 0 and EXTERNAL_VIDEO is 1. Reordering the
     * constants changes the ints already produced.
     */
    public static int MediaStoreSourceToInt(MediaStoreSource source) {
        return source.ordinal();
    }

    public static boolean isDCIMPath(String path) {
        // Case-sensitive: "/sdcard/DCIM/Camera/a.jpg" and "/sdcard/DCIM" match, while
        // "/sdcard/dcim/a.jpg" and "/sdcard/MyDCIM" do not.
        return path.contains("/DCIM/") || path.endsWith("/DCIM");
    }

    /**
     * "/a/DCIM/IMG_1.jpg" gives "IMG_1".
     */
    public static String getFileNameNoExtensionFromPath(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        // The requirement dot > 0 keeps a name that only starts with a dot whole, so ".nomedia"
        // stays ".nomedia"; a name with no dot is returned unchanged.
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * The file's MD5 in hex, in lower case or upper case.
     */
    public static String readFileMD5(File file, boolean isLowerCase) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        try (InputStream in = new FileInputStream(file)) {
            // Reads in 8192-byte chunks, so the whole file is never held in memory.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            // A negative byte is formatted as its unsigned value (-1 gives "ff"), and %02 pads to
            // two digits, so a digest always yields 32 hex characters.
            hex.append(String.format(isLowerCase ? "%02x" : "%02X", b));
        }
        return hex.toString();
    }

    /**
     * The values of the given columns, in their order, for the media store row of the path; empty
     * when the media store has no such row.
     */
    public static List<String> loadDBDataByPath(Context context, MediaStoreSource source, String path, List<String> columns) {
        List<String> values = new ArrayList<>();
        // Matches the DATA column exactly against path, and only the first matching row is read.
        Cursor cursor = context.getContentResolver().query(source.getUri(), columns.toArray(new String[0]),
                MediaStore.MediaColumns.DATA + "=?", new String[]{path}, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    for (int i = 0; i < columns.size(); i++) {
                        // Index i lines up with columns because the projection was built from that
                        // same list; numeric columns come back as their string form.
                        values.add(cursor.getString(i));
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return values;
    }

    /**
     * The paths of the source's media store rows that the selection picks, oldest added first.
     */
    public static List<String> loadPaths(Context context, MediaStoreSource source, String selection, String[] selectionArgs) {
        List<String> paths = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(source.getUri(), new String[]{MediaStore.MediaColumns.DATA},
                selection, selectionArgs, MediaStore.MediaColumns.DATE_ADDED);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    paths.add(cursor.getString(0));
                }
            } finally {
                cursor.close();
            }
        }
        return paths;
    }

    /**
     * The added, taken and modified times of the path's media store row, in that order.
     */
    public static List<String> loadATMtime(Context context, String path, MediaStoreSource source) {
        // As MediaStore stores them, the added and modified times are in seconds and the taken
        // time in milliseconds; all three come back as strings.
        return loadDBDataByPath(context, source, path, Arrays.asList(MediaStore.MediaColumns.DATE_ADDED,
                MediaStore.Images.ImageColumns.DATE_TAKEN, MediaStore.MediaColumns.DATE_MODIFIED));
    }

    public static long getLastUploadTime() {
        // Stays 0 when no backup folder is configured or no record time is greater than zero.
        long lastUpload = 0;

        MediaStoreSource[] mediaStoreSources = new MediaStoreSource[]{
                MediaStoreSource.EXTERNAL_IMAGE,
                MediaStoreSource.EXTERNAL_VIDEO
        };

        for (String folder : PBConfig.getBackupFolderSetExternal()) {
            for (MediaStoreSource source : mediaStoreSources) {
                // Record times are multiplied by 1000, turning seconds into milliseconds;
                // 1,600,000,000 becomes 1,600,000,000,000.
                long modifiedTime = BackupRecordsUtil.getInstance().queryMaxModifiedTime(source, folder) * 1000L;
                long addedTime = BackupRecordsUtil.getInstance().queryMaxAddedTime(source, folder) * 1000L;
                long maxTime = Math.max(modifiedTime, addedTime);
                if (maxTime > lastUpload) {
                    lastUpload = maxTime;
                }
            }
        }

        return lastUpload;
    }

    public static String getFolderNameOfFilePath(String filePath) {
        // "/a/DCIM/IMG_1.jpg" splits to "", "a", "DCIM" and "IMG_1.jpg", so the second-to-last
        // part, "DCIM", is returned. The path needs at least one slash, or the index is -1 and the
        // lookup throws.
        String[] split = filePath.split("/");
        return split[split.length - 2];
    }

    public static String getFolderNameOfFolderPath(String folderPath) {
        String[] split = folderPath.split("/");
        // String.split drops trailing empty parts, so "/a/DCIM/" gives "DCIM" just as "/a/DCIM"
        // does.
        return split[split.length - 1];
    }

    /**
     * Convert media store path to customized path for API usage.
     *
     * @param srcPath The path used to query from media store database.
     * @return Customized path for API usage.
     */
    public static String getMigratedCustomizedPath(String srcPath) {
        // Stays null when MediaPathHelper cannot parse srcPath.
        String customizedPath = null;

        MediaPathHelper helper = MediaPathHelper.fromMediaStorePath(srcPath);
        if (helper != null) {
            // From Android 10 (Q), a path on a non-primary volume is prefixed with the volume
            // name. That name is lowercased with Locale.US so the result does not depend on the
            // device's language.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !helper.isInPrimaryStorage()) {
                // secondary volume: "<volume name>:/<relative path>"
                customizedPath = helper.getVolumeName().toLowerCase(Locale.US) + ":/" + helper.getRelativePath();
            } else {
                // Primary storage, and every path on versions before Q, use the helper's own
                // customized path.
                customizedPath = helper.getCustomizedPath();
            }
        }

        return customizedPath;
    }
}
