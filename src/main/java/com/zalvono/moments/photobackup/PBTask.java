package com.zalvono.moments.photobackup;

/**
 * One file to back up: its path and the media store table it was found in.
 */
public class PBTask {
    private final String mPath;
    private final PBUtils.MediaStoreSource mSource;

    public PBTask(String path, PBUtils.MediaStoreSource source) {
        mPath = path;
        mSource = source;
    }

    public String getPath() {
        return mPath;
    }

    public PBUtils.MediaStoreSource getSource() {
        return mSource;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PBTask && ((PBTask) other).mPath.equals(mPath) && ((PBTask) other).mSource == mSource;
    }

    @Override
    public int hashCode() {
        return mPath.hashCode();
    }
}
