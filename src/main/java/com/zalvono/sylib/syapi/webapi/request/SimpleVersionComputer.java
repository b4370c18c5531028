/*
 * Returns the fixed version, ignoring the Api even when it lies outside its supported range.
 */
package com.zalvono.sylib.syapi.webapi.request;

import com.zalvono.sylib.syapi.webapi.net.Api;

/**
 * Always the one version it was given.
 */
public class SimpleVersionComputer implements VersionComputer {
    private final int mVersion;

    public SimpleVersionComputer(int version) {
        mVersion = version;
    }

    @Override
    public int computeVersion(Api api) {
        return mVersion;
    }
}
