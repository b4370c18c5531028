/*
 * Appends the session id, looked up for the connection manager's current URL, to a given URL as
 * one more query parameter joined with &.
 */
package com.zalvono.sylib.syapi.webapi.net;

import com.zalvono.sylib.syapi.webapi.work.environment.WorkEnvironment;

import java.net.URL;

public class NetUtils {

    /**
     * The %% yields a literal %, so session id abc becomes _sid=%22abc%22, which is the id wrapped
     * in URL-encoded double quotes.
     */
    private static final String SID_PATTERN = "_sid=%%22%s%%22";

    public static final String appendSessionId(WorkEnvironment workEnvironment, String originalUrl) {
        ConnectionManager connectionManager = workEnvironment.getConnectionManager();
        URL url = connectionManager.getURL();
        String sessionId = connectionManager.getSessionId(url);
        String sidExtension = String.format(SID_PATTERN, sessionId);

        String newUrl = originalUrl + "&" + sidExtension;

        return newUrl;
    }
}
