package com.zalvono.sylib.syapi.webapi.data;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The address the user typed, whether to use HTTPS, and the URL once one is chosen. Until then
 * makeSureURL picks one of the possible URLs that the typed address gives.
 */
public class ConnectData {
    private static final int HTTP_PORT = 5000;
    private static final int HTTPS_PORT = 5001;

    private String mInputAddress;
    private boolean mUseHTTPS;
    private URL mUrl;

    public ConnectData(String inputAddress, boolean useHTTPS, URL url) {
        mInputAddress = inputAddress;
        mUseHTTPS = useHTTPS;
        mUrl = url;
    }

    public String getInputAddress() {
        return mInputAddress;
    }

    public boolean useHTTPS() {
        return mUseHTTPS;
    }

    public URL getUrl() {
        return mUrl;
    }

    public void setUrl(URL url) {
        mUrl = url;
    }

    /**
     * An address with a scheme or a port gives that one URL. A bare host gives the NAS's own port
     * (5000, or 5001 with HTTPS) and the protocol's standard port (80 or 443).
     */
    public List<URL> getPossibleUrlList() {
        List<URL> urlList = new ArrayList<>();
        String protocol = mUseHTTPS ? "https" : "http";
        try {
            if (mInputAddress.contains("://")) {
                urlList.add(new URL(mInputAddress));
            } else if (mInputAddress.matches(".*:\\d+")) {
                urlList.add(new URL(protocol + "://" + mInputAddress));
            } else {
                urlList.add(new URL(protocol, mInputAddress, mUseHTTPS ? HTTPS_PORT : HTTP_PORT, ""));
                urlList.add(new URL(protocol, mInputAddress, mUseHTTPS ? 443 : 80, ""));
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return urlList;
    }
}
