/*
 * Bundles the context, ConnectionManager and ApiManager a work needs. A work reads its connection,
 * and the context for error messages, from here.
 */
package com.zalvono.sylib.syapi.webapi.work.environment;

import android.content.Context;

import com.zalvono.sylib.syapi.webapi.net.ApiManager;
import com.zalvono.sylib.syapi.webapi.net.ConnectionManager;

import java.io.File;

/**
 * What a work runs with: the context, the connection, the known APIs and where downloads are
 * staged.
 */
public class WorkEnvironment {
    private final Context mContext;
    private final ConnectionManager mConnectionManager;
    private final ApiManager mApiManager;

    public WorkEnvironment(Context context, ConnectionManager connectionManager, ApiManager apiManager) {
        mContext = context;
        mConnectionManager = connectionManager;
        mApiManager = apiManager;
    }

    public Context getContext() {
        return mContext;
    }

    public ConnectionManager getConnectionManager() {
        return mConnectionManager;
    }

    public ApiManager getApiManager() {
        return mApiManager;
    }

    /**
     * Read from the context on each call; the directory where downloads are staged.
     */
    public File getCacheDir() {
        return mContext.getCacheDir();
    }
}
