/*
 * Runs a ConnectionManager against a JDK HttpServer on a free loopback port that answers only
 * /webapi/query.cgi. The handler logs every body into mReceived. It answers with an Auth entry
 * when the body names SYNO.API.Auth and with error 119 otherwise. The test settles the URL with
 * makeSureURL and runs works built by query() through a WorkEnvironment. It checks both the posted
 * body and how an error answer becomes a WorkException.
 */
package com.zalvono.sylib.syapi.webapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;
import com.zalvono.sylib.syapi.webapi.data.ConnectData;
import com.zalvono.sylib.syapi.webapi.net.ApiManager;
import com.zalvono.sylib.syapi.webapi.net.ApiRequestCall;
import com.zalvono.sylib.syapi.webapi.net.ConnectionManager;
import com.zalvono.sylib.syapi.webapi.net.PersistentCookieStore;
import com.zalvono.sylib.syapi.webapi.net.exceptions.WebApiErrorException;
import com.zalvono.sylib.syapi.webapi.net.exceptions.WorkException;
import com.zalvono.sylib.syapi.webapi.request.ApiInfo;
import com.zalvono.sylib.syapi.webapi.vos.response.ApiResponseVo;
import com.zalvono.sylib.syapi.webapi.work.AbstractApiRequestWork;
import com.zalvono.sylib.syapi.webapi.work.environment.WorkEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConnectionManagerTest {
    private HttpServer mServer;
    /**
     * Appended to by the server's handler thread and read by the test after each work returns. It
     * accumulates every body received, so checks look only at its end.
     */
    private final StringBuilder mReceived = new StringBuilder();

    @Before
    public void startServer() throws Exception {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/webapi/query.cgi", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            mReceived.append(body);
            // The reply depends only on whether the body mentions SYNO.API.Auth, which lets a
            // single handler give both a success and a failure.
            String answer = body.contains("SYNO.API.Auth")
                    ? "{\"success\":true,\"data\":{\"SYNO.API.Auth\":{\"minVersion\":1,\"maxVersion\":6,\"path\":\"auth.cgi\"}}}"
                    : "{\"success\":false,\"error\":{\"code\":119}}";
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            // The declared length is the byte count of the UTF-8 answer, not the string length, so
            // the client reads exactly the body.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        mServer.start();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server at once, so the next test gets a fresh server.
        mServer.stop(0);
    }

    /**
     * Builds a work whose single request is an ApiInfo query for the given API names; doWork posts
     * it and returns the parsed answer.
     */
    private static AbstractApiRequestWork<ApiResponseVo> query(WorkEnvironment env, final List<String> apis) {
        return new AbstractApiRequestWork<ApiResponseVo>(env) {
            @Override
            protected ApiRequestCall<ApiResponseVo> onPrepareRequestCall() {
                return new ApiInfo().setAsQuery(apis);
            }
        };
    }

    @Test
    public void aNormalWorkPostsToTheChosenUrlAndTurnsAnErrorCodeIntoAWorkException() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConnectionManager connectionManager = new ConnectionManager(context, new PersistentCookieStore());
        ApiManager apiManager = new ApiManager();
        apiManager.resetKnownAPIs();
        WorkEnvironment env = new WorkEnvironment(context, connectionManager, apiManager);
        // With the flag false, makeSureURL settles on an http URL built from the address and port.
        connectionManager.setConnectData(new ConnectData("127.0.0.1:" + mServer.getAddress().getPort(), false, null));

        connectionManager.makeSureURL(env);
        assertEquals("http://127.0.0.1:" + mServer.getAddress().getPort(), connectionManager.getURL().toString());

        // The answer's data maps each API name to its entry, here Auth with path auth.cgi.
        ApiResponseVo vo = query(env, Arrays.asList("SYNO.API.Auth", "SYNO.API.Encryption")).doWork();
        assertEquals("auth.cgi", vo.getData().get("SYNO.API.Auth").getPath());
        // The names are joined by a comma, JSON-quoted and URL-encoded, with %2C as the comma.
        // endsWith is used because bodies sent earlier are also in mReceived.
        assertTrue(mReceived.toString(), mReceived.toString()
                .endsWith("api=SYNO.API.Info&version=1&method=query&query=%22SYNO.API.Auth%2CSYNO.API.Encryption%22"));

        try {
            query(env, Arrays.asList("SYNO.Other")).doWork();
            fail();
        } catch (WorkException e) {
            // The WorkException wraps a WebApiErrorException that carries the server's error code.
            assertEquals(119, ((WebApiErrorException) e.getException()).getWebApiError().getErrorCode());
        }
    }
}
