package com.zalvono.sylib.syhttp.relay.utils;

import java.net.URL;

public class RelayUtil {
    /**
     * The URL the NAS is really reached at. This version connects directly, never through a relay,
     * so that is the URL itself.
     */
    public static URL getRealURL(URL url) {
        return url;
    }
}
