package com.zalvono.moments.photobackup;

/**
 * A file to back up: its upload body and its name, split into name and suffix. The NAS's id for it
 * is set once it is uploaded.
 */
public class BackupItem {
    private final BackupFileBody mFileBody;
    private final String mFileNameNoSuffix;
    private final String mSuffix;
    private int mImageId;

    public BackupItem(BackupFileBody fileBody, String fileNameNoSuffix, String suffix) {
        mFileBody = fileBody;
        mFileNameNoSuffix = fileNameNoSuffix;
        mSuffix = suffix;
    }

    public BackupFileBody getFileBody() {
        return mFileBody;
    }

    public String getFileName() {
        return mSuffix.isEmpty() ? mFileNameNoSuffix : mFileNameNoSuffix + "." + mSuffix;
    }

    public int getImageId() {
        return mImageId;
    }

    public void setImageId(int imageId) {
        mImageId = imageId;
    }
}
