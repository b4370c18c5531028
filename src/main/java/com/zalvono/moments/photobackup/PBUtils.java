package com.zalvono.moments.photobackup;

import android.os.Build;

import com.zalvono.syphotobackup.core.MediaPathHelper;
import com.zalvono.syphotobackup.item.MediaStoreSource;

import java.util.Locale;

public class PBUtils {
    /**
     * Returns the newest added or modified time, in milliseconds, over image and video records of
     * every external backup folder. It returns 0 when there are no folders or no records.
     */
    public static long getLastUploadTime() {
        long lastUpload = 0;

        MediaStoreSource[] mediaStoreSources = new MediaStoreSource[]{
                MediaStoreSource.EXTERNAL_IMAGE,
                MediaStoreSource.EXTERNAL_VIDEO
        };

        for (String folder : PBConfig.getBackupFolderSetExternal()) {
            for (MediaStoreSource source : mediaStoreSources) {
                // The stored times are seconds, so they are scaled: 1,700,000,000 becomes
                // 1,700,000,000,000 ms.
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

    /**
     * Takes the second-to-last segment, so "/a/DCIM/x.jpg" gives "DCIM". A path with no slash
     * throws ArrayIndexOutOfBoundsException.
     */
    public static String getFolderNameOfFilePath(String filePath) {
        String[] split = filePath.split("/");
        return split[split.length - 2];
    }

    public static String getFolderNameOfFolderPath(String folderPath) {
        // split drops trailing empty strings, so "/a/DCIM/" still gives "DCIM".
        String[] split = folderPath.split("/");
        return split[split.length - 1];
    }

    /**
     * Convert media store path to customized path for API usage.
     *
     * @param srcPath The path used to query from media store database.
     * @return Customized path for API usage.
     */
    public static String getMigratedCustomizedPath(String srcPath) {
        // Stays null when the path cannot be parsed.
        String customizedPath = null;

        MediaPathHelper helper = MediaPathHelper.fromMediaStorePath(srcPath);
        if (helper != null) {
            // Locale.US keeps lowercasing independent of the device locale.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !helper.isInPrimaryStorage()) {
                // secondary volume: "<volume name>:/<relative path>"
                customizedPath = helper.getVolumeName().toLowerCase(Locale.US) + ":/" + helper.getRelativePath();
            } else {
                customizedPath = helper.getCustomizedPath();
            }
        }

        return customizedPath;
    }
}
