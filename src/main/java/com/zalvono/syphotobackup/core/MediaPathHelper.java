package com.zalvono.syphotobackup.core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a media store path: the storage volume it lies on and its path within that volume.
 * "/storage/emulated/0/DCIM/Camera" lies on the primary volume; "/storage/1A2B-3C4D/DCIM" on the
 * volume 1A2B-3C4D.
 */
public class MediaPathHelper {
    private static final Pattern PRIMARY = Pattern.compile("^/storage/emulated/\\d+/?(.*)$");
    private static final Pattern SECONDARY = Pattern.compile("^/storage/([^/]+)/?(.*)$");
    private static final String PRIMARY_VOLUME_NAME = "external_primary";

    private final String mVolumeName;
    private final String mRelativePath;
    private final boolean mIsInPrimaryStorage;

    private MediaPathHelper(String volumeName, String relativePath, boolean isInPrimaryStorage) {
        mVolumeName = volumeName;
        mRelativePath = relativePath;
        mIsInPrimaryStorage = isInPrimaryStorage;
    }

    /**
     * Null when the path lies on no storage volume.
     */
    public static MediaPathHelper fromMediaStorePath(String path) {
        Matcher primary = PRIMARY.matcher(path);
        if (primary.matches()) {
            return new MediaPathHelper(PRIMARY_VOLUME_NAME, primary.group(1), true);
        }
        Matcher secondary = SECONDARY.matcher(path);
        if (secondary.matches()) {
            return new MediaPathHelper(secondary.group(1), secondary.group(2), false);
        }
        return null;
    }

    public boolean isInPrimaryStorage() {
        return mIsInPrimaryStorage;
    }

    public String getVolumeName() {
        return mVolumeName;
    }

    public String getRelativePath() {
        return mRelativePath;
    }

    /**
     * The path within the volume, from its root: "/DCIM/Camera".
     */
    public String getCustomizedPath() {
        return "/" + mRelativePath;
    }
}
