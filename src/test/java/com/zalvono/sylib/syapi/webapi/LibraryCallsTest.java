/*
 * Runs the library end to end against a NasServer on a free loopback port. It uses LibraryExample
 * calls in a WorkEnvironment with its own ConnectionManager and cookie store. connect() comes
 * first in each test: it makes the manager choose a URL from a given list and then loads the
 * server's API table, which later calls need to resolve their paths. The tests cover URL choice,
 * login and session errors, debug, upload and download calls with cancel and a blocked target, GET
 * URLs carrying the session id, compound requests, cookie copying between hosts, and certificate
 * checks over HTTPS.
 */
package com.zalvono.sylib.syapi.webapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.preference.PreferenceManager;

import com.zalvono.sylib.syapi.webapi.data.ConnectData;
import com.zalvono.sylib.syapi.webapi.net.ApiManager;
import com.zalvono.sylib.syapi.webapi.net.ApiRequestCall;
import com.zalvono.sylib.syapi.webapi.net.ConnectionManager;
import com.zalvono.sylib.syapi.webapi.net.NetUtils;
import com.zalvono.sylib.syapi.webapi.net.PersistentCookieStore;
import com.zalvono.sylib.syapi.webapi.net.exceptions.WorkException;
import com.zalvono.sylib.syapi.webapi.request.ApiCompound;
import com.zalvono.sylib.syapi.webapi.request.ApiInfo;
import com.zalvono.sylib.syapi.webapi.request.ApiRequest;
import com.zalvono.sylib.syapi.webapi.vos.response.BasicResponseVo;
import com.zalvono.sylib.syapi.webapi.vos.response.CompoundResponseVo;
import com.zalvono.sylib.syapi.webapi.vos.response.DownloadResponseVo;
import com.zalvono.sylib.syapi.webapi.work.environment.WorkEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLException;

import example.LibraryExample;
import example.LibraryExample.Call;
import nas.NasServer;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class LibraryCallsTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private File mDir;
    private NasServer mNas;
    private int mPort;
    private ConnectionManager mCm;
    private WorkEnvironment mEnv;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh temp directory for both the NAS data and downloaded files, plus a
        // new manager with an empty cookie store, so no session carries over between tests.
        mDir = Files.createTempDirectory("lib").toFile();
        mNas = new NasServer(new File(mDir, "nas"), Arrays.asList("alice:secret:1000000"));
        mPort = mNas.start(0);
        mCm = new ConnectionManager(mContext, new PersistentCookieStore());
        ApiManager apiManager = new ApiManager();
        apiManager.resetKnownAPIs();
        mEnv = new WorkEnvironment(mContext, mCm, apiManager);
    }

    @After
    public void tearDown() {
        mNas.stop();
    }

    /**
     * The anonymous ConnectData returns the given URLs in order as its candidates; a malformed URL
     * surfaces as an IllegalStateException from getPossibleUrlList.
     */
    private void connect(final String... urls) throws Exception {
        mCm.setConnectData(new ConnectData("nas", false, null) {
            @Override
            public List<URL> getPossibleUrlList() {
                List<URL> list = new java.util.ArrayList<>();
                for (String url : urls) {
                    try {
                        list.add(new URL(url));
                    } catch (java.net.MalformedURLException e) {
                        throw new IllegalStateException(e);
                    }
                }
                return list;
            }
        });
        // The URL must be settled before the ALL query, which is sent to it; the query's data then
        // replaces the known API table.
        mCm.makeSureURL(mEnv);
        mEnv.getApiManager().setKnownAPIs(LibraryExample.run(mEnv, new ApiInfo().setAsQuery(Collections.singletonList("ALL"))).getData());
    }

    /**
     * Builds a call of the given request type that expects a BasicResponseVo, and runs it.
     */
    private BasicResponseVo get(String api, String method, ApiRequestCall.Type type) throws WorkException {
        return LibraryExample.run(mEnv, new Call(api, method).as(type, BasicResponseVo.class));
    }

    @Test
    public void makeSureUrlTakesTheUrlThatAnswers() throws Exception {
        // Binding port 0 and then closing the socket leaves a port number with no listener. The
        // first candidate therefore refuses the connection, and makeSureURL moves on to the NAS.
        try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
            closed.close();
            connect("http://127.0.0.1:" + closed.getLocalPort(), "http://127.0.0.1:" + mPort);
        }
        assertEquals("http://127.0.0.1:" + mPort, mCm.getURL().toString());
    }

    @Test
    public void aSessionServesDebugDownloadCompoundSidUrlsAndCopiedCookies() throws Exception {
        connect("http://127.0.0.1:" + mPort);
        try {
            get("SYNO.User.Settings", "get", ApiRequestCall.Type.Normal);
            fail();
        } catch (WorkException e) {
            // Before login the server answers with error 119, and the message starts with
            // Error(119).
            assertTrue(e.getException().getMessage().startsWith("Error(119)"));
        }
        LibraryExample.login(mEnv, "alice", "secret");
        // After login the same API also succeeds when sent as a Debug call.
        assertTrue(get("SYNO.User.Settings", "get", ApiRequestCall.Type.Debug).isSuccess());

        File photo = new File(mDir, "a.jpg");
        // 4096 bytes all set to 3 make a file whose download can be compared byte for byte.
        byte[] bytes = new byte[4096];
        Arrays.fill(bytes, (byte) 3);
        Files.write(photo.toPath(), bytes);
        assertTrue(LibraryExample.run(mEnv, new Call("SYNO.Backup.Photo", "upload", "folder", "F", "a.jpg", photo)
                .as(ApiRequestCall.Type.Normal, BasicResponseVo.class)).isSuccess());

        // A one-element array lets the progress lambda store the last total it was given.
        final long[] read = {0};
        File target = new File(mDir, "down/a.jpg");
        DownloadResponseVo vo = LibraryExample.run(mEnv, new Call("SYNO.Backup.Download", "download", "id", 1)
                .download(target.getPath(), totalRead -> read[0] = totalRead));
        assertArrayEquals(bytes, Files.readAllBytes(target.toPath()));
        assertEquals(4096, vo.getDownloadVo().size);
        // The last progress report equals the full size.
        assertEquals(4096, read[0]);

        File cancelled = new File(mDir, "down/b.jpg");
        // The listener cancels all working work at the first progress report, so the download
        // stops early and the result's size is below 4096.
        DownloadResponseVo stopped = LibraryExample.run(mEnv, new Call("SYNO.Backup.Download", "download", "id", 1)
                .download(cancelled.getPath(), totalRead -> mCm.cancelAllWorkingWork()));
        assertTrue(stopped.getDownloadVo().size < 4096);
        // The partly written file is not left behind.
        assertFalse(cancelled.exists());

        File folder = new File(mDir, "down/folder.jpg");
        // A directory with a child sits at the target path, so the download cannot write there. It
        // fails with a WorkException, and the directory survives.
        assertTrue(new File(folder, "inside").mkdirs());
        try {
            LibraryExample.run(mEnv, new Call("SYNO.Backup.Download", "download", "id", 1).download(folder.getPath(), null));
            fail();
        } catch (WorkException e) {
            assertTrue(folder.isDirectory());
        }

        // computeUrl yields the full GET URL with api, version and method in the query string.
        String url = mCm.computeUrl(mEnv, new Call("SYNO.Backup.Item", "list").as(ApiRequestCall.Type.Normal, BasicResponseVo.class));
        assertEquals("http://127.0.0.1:" + mPort + "/webapi/entry.cgi?api=SYNO.Backup.Item&version=1&method=list", url);
        Buffer answer = new Buffer();
        // The fresh manager has an empty cookie store, so the session reaches the server only
        // through the id that appendSessionId adds to the URL.
        new ConnectionManager(mContext, new PersistentCookieStore()).doRequest(NetUtils.appendSessionId(mEnv, url), answer);
        assertTrue(answer.readUtf8().contains("\"filename\":\"a.jpg\""));

        // The second request asks for id 99 and fails, so hasFail is true while results keep the
        // order of the requests.
        CompoundResponseVo compound = LibraryExample.run(mEnv, new ApiCompound().setAsRequest(Arrays.<ApiRequest>asList(
                new Call("SYNO.User.Settings", "get"), new Call("SYNO.Backup.Download", "download", "id", 99)), true));
        assertTrue(compound.getData().hasFail());
        assertEquals("SYNO.User.Settings", compound.getData().getResult().get(0).getApi());
        assertFalse(compound.getData().getResult().get(1).isSuccess());

        URL other = new URL("http://localhost:" + mPort);
        mCm.copyCookie(mCm.getURL(), other);
        assertEquals(mCm.getSessionId(mCm.getURL()), mCm.getSessionId(other));
        // Pointing the connection at localhost still works, through the copied cookie.
        mCm.getConnectData().setUrl(other);
        assertTrue(get("SYNO.User.Settings", "get", ApiRequestCall.Type.Normal).isSuccess());
    }

    @Test
    public void verifyCertificateRefusesTheNasOwnCertificateAndOffTakesIt() throws Exception {
        File keystore = new File(mDir, "nas.p12");
        // keytool makes a self-signed RSA key pair in a PKCS12 store for CN 127.0.0.1. inheritIO
        // shows its output, and exit code 0 is required before the HTTPS server starts with it.
        Process keytool = new ProcessBuilder("keytool", "-genkeypair", "-alias", "nas", "-keyalg", "RSA", "-dname",
                "CN=127.0.0.1", "-keystore", keystore.getPath(), "-storetype", "PKCS12", "-storepass", "changeit")
                .inheritIO().start();
        assertEquals(0, keytool.waitFor());
        int port = mNas.startHttps(0, keystore, "changeit".toCharArray());

        // commit() writes the preference synchronously, so it is in place before connect runs.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean("verify_certificate", true).commit();
        try {
            connect("https://127.0.0.1:" + port);
            fail();
        } catch (WorkException e) {
            // With verification on, the self-signed certificate is refused, and the WorkException
            // wraps an SSLException.
            assertTrue(e.getException() instanceof SSLException);
        }
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean("verify_certificate", false).commit();
        // The HTTP client is reset between the preference change and the second connect, which
        // then loads the API table over HTTPS.
        mCm.resetHttpClient();
        connect("https://127.0.0.1:" + port);
        assertTrue(mEnv.getApiManager().getKnownAPI("SYNO.Backup.Photo") != null);
    }
}
