/*
 * Holds the address the user typed, the HTTPS flag and the resolved URL, with Gson names for each
 * field. It converts both ways with ConnectData: one constructor copies a ConnectData's values,
 * and convertToConnectData builds a new ConnectData from the getters.
 */
package com.zalvono.sylib.syapi.webapi.net;

import com.google.gson.annotations.SerializedName;
import com.zalvono.sylib.syapi.webapi.data.ConnectData;

import java.net.URL;

public class ConnectInfo {

    /**
     * The IP/URL inputed by user
     **/
    @SerializedName("address")
    private String mInputAddress;

    /**
     * The flag that use https for transmission or not.
     **/
    @SerializedName("use_https")
    private boolean mUseHTTPS;

    /**
     * The target URL
     **/
    @SerializedName("url")
    private URL mURL;

    /**
     * The constructor is package-private, so instances come from this package, such as
     * LoginInfo.convertToConnectInfo. The flag is stored as given and is not checked against the
     * URL's protocol.
     */
    ConnectInfo(String inputAddress, boolean useHTTS, URL url) {
        this.mInputAddress = inputAddress;
        this.mUseHTTPS = useHTTS;
        this.mURL = url;
    }

    ConnectInfo(ConnectData connectData) {
        mInputAddress = connectData.getInputAddress();
        mUseHTTPS = connectData.useHTTPS();
        mURL = connectData.getUrl();
    }

    public final String getInputAddress() {
        return mInputAddress;
    }

    public final boolean useHTTPS() {
        return mUseHTTPS;
    }

    public final URL getURL() {
        return mURL;
    }

    public final ConnectData convertToConnectData() {
        return new ConnectData(getInputAddress(), useHTTPS(), getURL());
    }

}
