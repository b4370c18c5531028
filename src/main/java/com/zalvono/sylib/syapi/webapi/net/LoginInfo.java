/*
 * Holds login state for one connection: the typed address, account, password, device and session
 * tokens and the server URL, each with a Gson name. Setters fill it piecewise, and setConnection
 * takes the address and URL from a ConnectData. convertToConnectInfo turns the stored values into
 * a ConnectInfo, deriving the HTTPS flag from the URL's protocol rather than storing it.
 */
package com.zalvono.sylib.syapi.webapi.net;

import com.google.gson.annotations.SerializedName;
import com.zalvono.sylib.syapi.webapi.data.ConnectData;

import java.net.URL;

public class LoginInfo {

    /* The usual protocol type to use when make connection */
    private static final String HTTPS = "https";

    @SerializedName("address")
    private String address;

    @SerializedName("account")
    private String account;

    @SerializedName("password")
    private String password;

    @SerializedName("deviceToken")
    private String deviceToken;

    /**
     * The target URL, which should be filled by using the feed back from Synology server.
     */
    @SerializedName("url")
    private URL url;

    @SerializedName("sessionToken")
    private String sessionToken;

    public final boolean isUseHTTPS() {
        // The protocol is compared exactly with "https", so "http" gives false. The url must be
        // set first, or getProtocol on null throws NullPointerException.
        return HTTPS.equals(this.url.getProtocol());
    }

    public final void setConnection(ConnectData connectData) {
        // The URL carries the protocol, which isUseHTTPS reads.
        this.address = connectData.getInputAddress();
        this.url = connectData.getUrl();
    }

    public final void setAccount(String account) {
        this.account = account;
    }

    public final void setPassword(String password) {
        this.password = password;
    }

    public final void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public final String getAddress() {
        return address;
    }

    public final URL getUrl() {
        return url;
    }

    /**
     * ConnectionData.upgrade calls this when it holds no ConnectInfo. The url must be non-null
     * here, because isUseHTTPS reads its protocol.
     */
    public final ConnectInfo convertToConnectInfo() {
        boolean useHTTPS = isUseHTTPS();
        String address = getAddress();
        URL url = getUrl();
        return new ConnectInfo(address, useHTTPS, url);
    }

    public final String getAccount() {
        return account;
    }

    public final String getPassword() {
        return password;
    }

    public final String getSessionToken() {
        return sessionToken;
    }

    public final String getDeviceToken() {
        return this.deviceToken;
    }
}
