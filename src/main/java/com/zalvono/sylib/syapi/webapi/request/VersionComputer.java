package com.zalvono.sylib.syapi.webapi.request;

import com.zalvono.sylib.syapi.webapi.net.Api;

/**
 * Chooses the version a request is sent with, from what the server's API serves.
 */
public interface VersionComputer {
    int computeVersion(Api api);
}
