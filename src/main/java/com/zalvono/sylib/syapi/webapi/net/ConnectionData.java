package com.zalvono.sylib.syapi.webapi.net;

import com.google.gson.annotations.SerializedName;
import com.zalvono.sylib.syapi.webapi.data.ConnectData;

import java.net.HttpCookie;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The Connection Data contains encodable login/connect/API information
 */
public class ConnectionData {

    /**
     * The login related parameters
     **/
    @SerializedName("loginInfo")
    private LoginInfo mLoginInfo = new LoginInfo();

    /**
     * Null when the stored data had no connectInfo field; upgrade() fills it in.
     */
    @SerializedName("connectInfo")
    private ConnectInfo mConnectInfo;

    /**
     * The KeyValue pair for API storage
     **/
    @SerializedName("apis")
    private Map<String, Api> mAPIs = new HashMap<>();

    /**
     * The cookie information
     **/
    @SerializedName("cookies")
    private Map<URI, Set<HttpCookie>> mCookies = new HashMap<>();

    /**
     * The login, API and cookie maps are kept as passed, replacing the empty defaults, so a null
     * argument leaves that field null.
     */
    public ConnectionData(ConnectData connectData, LoginInfo loginInfo, Map<String, Api> apis, Map<URI, Set<HttpCookie>> cookies) {
        mConnectInfo = new ConnectInfo(connectData);
        mLoginInfo = loginInfo;
        mAPIs = apis;
        mCookies = cookies;
    }

    /**
     * Upgrade this ConnectionData from old version.
     *
     * @return TRUE if the ConnectionData is upgraded, FALSE if doing nothing.
     */
    public boolean upgrade() {
        boolean upgradeFromOld = false;

        // Initialize ConnectInfo from LoginInfo
        if (mConnectInfo == null) {
            // Needs a LoginInfo whose url is set, because isUseHTTPS reads the URL's protocol.
            mConnectInfo = mLoginInfo.convertToConnectInfo();
            upgradeFromOld = true;
        }

        // True only when ConnectInfo was rebuilt; a second call returns false.
        return upgradeFromOld;
    }

    public LoginInfo getLoginInfo() {
        return mLoginInfo;
    }

    public ConnectInfo getConnectInfo() {
        return mConnectInfo;
    }

    public Map<String, Api> getAPIs() {
        return mAPIs;
    }

    public Map<URI, Set<HttpCookie>> getCookies() {
        return mCookies;
    }

}
