package com.zalvono.sylib.syapi.webapi.net;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of SYNO.API.Info: the path of the API's CGI and the range of versions it serves.
 */
public class Api {

    @SerializedName("minVersion")
    private int mMinVersion;

    @SerializedName("maxVersion")
    private int mMaxVersion;

    @SerializedName("path")
    private String mPath;

    public Api(int minVersion, int maxVersion, String path) {
        mMinVersion = minVersion;
        mMaxVersion = maxVersion;
        mPath = path;
    }

    public int getMinVersion() {
        return mMinVersion;
    }

    public int getMaxVersion() {
        return mMaxVersion;
    }

    public String getPath() {
        return mPath;
    }

    public boolean supportVersion(int version) {
        return mMinVersion <= version && version <= mMaxVersion;
    }
}
