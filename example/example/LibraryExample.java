/*
 * Runs as a Robolectric test that drives the library step by step against a NAS and prints what
 * each call returns. main turns command-line pairs into system properties that the test reads, and
 * most have a fallback when missing. One ConnectionManager, ApiManager and WorkEnvironment are
 * shared by all steps, so their order matters. The URL is settled and the API list learned before
 * any call, a login comes before the session calls, and the logout near the end leaves the session
 * gone for the call after it. Each call goes through run, which wraps a built ApiRequestCall in a
 * work and runs it.
 */
package example;

import android.content.Context;
import android.preference.PreferenceManager;

import com.zalvono.sylib.syapi.webapi.data.ConnectData;
import com.zalvono.sylib.syapi.webapi.data.EncryptionCipherData;
import com.zalvono.sylib.syapi.webapi.data.LoginData;
import com.zalvono.sylib.syapi.webapi.net.ApiManager;
import com.zalvono.sylib.syapi.webapi.net.ApiRequestCall;
import com.zalvono.sylib.syapi.webapi.net.ConnectionManager;
import com.zalvono.sylib.syapi.webapi.net.NetUtils;
import com.zalvono.sylib.syapi.webapi.net.PersistentCookieStore;
import com.zalvono.sylib.syapi.webapi.net.exceptions.NotLoginException;
import com.zalvono.sylib.syapi.webapi.net.exceptions.WebApiErrorException;
import com.zalvono.sylib.syapi.webapi.net.exceptions.WorkException;
import com.zalvono.sylib.syapi.webapi.net.exceptions.interpreters.BaseGeneralExceptionInterpreter;
import com.zalvono.sylib.syapi.webapi.net.exceptions.interpreters.BaseLoginExceptionInterpreter;
import com.zalvono.sylib.syapi.webapi.request.ApiAuth;
import com.zalvono.sylib.syapi.webapi.request.ApiCompound;
import com.zalvono.sylib.syapi.webapi.request.ApiEncryption;
import com.zalvono.sylib.syapi.webapi.request.ApiInfo;
import com.zalvono.sylib.syapi.webapi.request.ApiRequest;
import com.zalvono.sylib.syapi.webapi.vos.response.BasicResponseVo;
import com.zalvono.sylib.syapi.webapi.vos.response.CompoundResponseVo;
import com.zalvono.sylib.syapi.webapi.vos.response.DownloadResponseVo;
import com.zalvono.sylib.syapi.webapi.work.AbstractApiRequestWork;
import com.zalvono.sylib.syapi.webapi.work.environment.WorkEnvironment;

import io.reactivex.functions.Consumer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import okio.Buffer;

/**
 * The library's short example: each call, against a NAS (the stand-in), and what came back.
 *
 * Settings: --nas HOST (its web API on port 5000) --https URL --account NAME --password PASSWORD
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {
    /**
     * Reads arguments in pairs: "--nas HOST" becomes the system property example.nas with the
     * value HOST. A trailing argument with no value is skipped, because the loop needs i + 1 to be
     * in range.
     */
    public static void main(String[] args) {
        for (int i = 0; i + 1 < args.length; i += 2) {
            // substring(2) drops the first two characters of the name whatever they are, so
            // "-xnas" would also give example.nas.
            System.setProperty("example." + args[i].substring(2), args[i + 1]);
        }
        // The test runs in this same process, so it sees the properties set above; the exit code
        // is 0 only when every test passed.
        System.exit(JUnitCore.runClasses(LibraryExample.class).wasSuccessful() ? 0 : 1);
    }

    /** A call the example makes: any API and method, with its parameters, as any type of call. */
    public static class Call extends ApiRequest {
        /**
         * Params come as name/value pairs, e.g. ("id", 42) puts the param id as "42". An odd count
         * makes params[i + 1] run past the end and throw, and a name that is not a String throws
         * ClassCastException. The method is given as a Method whose toString is the method name.
         */
        public Call(String api, final String method, Object... params) {
            super(api);
            setApiMethod(new Method() {
                @Override
                public String toString() {
                    return method;
                }
            });
            for (int i = 0; i < params.length; i += 2) {
                // A File value is put as a file param; any other value goes through
                // String.valueOf, so a null value becomes the text "null".
                if (params[i + 1] instanceof File) {
                    putParam((String) params[i], (File) params[i + 1]);
                } else {
                    putParam((String) params[i], String.valueOf(params[i + 1]));
                }
            }
        }

        /**
         * Builds the call as the given call type, with the answer parsed into returnType.
         */
        public <T> ApiRequestCall<T> as(ApiRequestCall.Type type, Class<T> returnType) {
            return generateCall(type, returnType);
        }

        /**
         * The file name and callbacks are stored on the request first, and only then is the
         * download call generated from it.
         */
        public ApiRequestCall<DownloadResponseVo> download(String fileName, DownloadProgressCallbacks callbacks) {
            mDownloadFileName = fileName;
            mDownloadCallbacks = callbacks;
            return generateDownloadCall(DownloadResponseVo.class);
        }
    }

    /**
     * Wraps an already built call in a one-off work whose onPrepareRequestCall returns it, so
     * doWork runs it in env and either returns the parsed answer or throws WorkException.
     */
    public static <T extends BasicResponseVo> T run(WorkEnvironment env, final ApiRequestCall<T> call) throws WorkException {
        return new AbstractApiRequestWork<T>(env) {
            @Override
            protected ApiRequestCall<T> onPrepareRequestCall() {
                return call;
            }
        }.doWork();
    }

    /**
     * Logging in takes two calls: the encryption info gives the cipher data, and the login is then
     * sent with it, the account and the password; the login's answer itself is not kept.
     */
    public static void login(WorkEnvironment env, String account, String password) throws WorkException {
        EncryptionCipherData cipherData = new EncryptionCipherData(run(env, new ApiEncryption().setAsGetInfo()).getData());
        run(env, new ApiAuth().setAsLogin("LibraryExample", cipherData, new LoginData(account, password)));
    }

    private static void print(String what, Object result) {
        System.out.println("== " + what + ": " + result);
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String account = System.getProperty("example.account", "alice");
        ConnectionManager cm = new ConnectionManager(context, new PersistentCookieStore());
        ApiManager apiManager = new ApiManager();
        // Reset before the first call is made through env.
        apiManager.resetKnownAPIs();
        WorkEnvironment env = new WorkEnvironment(context, cm, apiManager);

        // makeSureURL: a bare host gives port 5000 and port 80; it takes the one that answers
        cm.setConnectData(new ConnectData(System.getProperty("example.nas", "127.0.0.1"), false, null));
        // Printed before makeSureURL, so the candidates can be compared with the one it picks.
        print("possible URLs", cm.getConnectData().getPossibleUrlList());
        cm.makeSureURL(env);
        print("makeSureURL chose", cm.getURL());
        // Asks for every API with "ALL" and replaces the known list with the answer.
        apiManager.setKnownAPIs(run(env, new ApiInfo().setAsQuery(Collections.singletonList("ALL"))).getData());
        print("APIs", apiManager.getKnownAPIs().keySet());

        // A final copy so the anonymous classes below can use it.
        final ConnectionManager connectionManager = cm;
        cm.getObservableLoginStatusChanged().subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean changed) {
                // Runs on each change of the login status and prints the exception the manager
                // holds at that moment.
                print("login status changed, login exception now", connectionManager.getLoginException());
            }
        });
        BaseLoginExceptionInterpreter texts = BaseLoginExceptionInterpreter.generateInstanceForLogin(context);
        try {
            login(env, account, "not-the-password");
        } catch (WorkException e) {
            // The cast expects the failed login to be wrapped as a NotLoginException; any other
            // failure throws ClassCastException and fails the test.
            NotLoginException wrongPassword = (NotLoginException) e.getException();
            cm.setLoginException(wrongPassword);
            print("wrong password, short", texts.interpreteNotLoginExceptionForShort(wrongPassword));
            print("wrong password, long", texts.interpreteNotLoginExceptionForLong(wrongPassword));
        }
        // With the right password a failure is not caught, so the test stops here.
        login(env, account, System.getProperty("example.password", ""));
        cm.clearLoginException();
        print("session id", cm.getSessionId(cm.getURL()));

        // Debug: the request and the answer go to the log
        ShadowLog.stream = System.out;
        // With ShadowLog.stream set to System.out, log output goes to the console for just this
        // call and is switched off right after.
        print("Debug call", run(env, new Call("SYNO.User.Settings", "get").as(ApiRequestCall.Type.Debug, BasicResponseVo.class)).isSuccess());
        ShadowLog.stream = null;

        // a file to fetch back: uploaded with a multipart call
        File photo = new File(context.getCacheDir(), "example.jpg");
        // 64 × 1024 = 65536 bytes, all 7, so the downloaded copy can be compared byte for byte.
        byte[] bytes = new byte[64 * 1024];
        Arrays.fill(bytes, (byte) 7);
        Files.write(photo.toPath(), bytes);
        // The file param is named after the file, "example.jpg", next to the folder param
        // "Example".
        BasicResponseVo uploaded = run(env, new Call("SYNO.Backup.Photo", "upload", "folder", "Example", photo.getName(), photo)
                .as(ApiRequestCall.Type.Normal, BasicResponseVo.class));
        print("uploaded", uploaded.isSuccess());
        // The last item in the list is taken as the one to fetch back; lastId throws if the list
        // is empty.
        String id = String.valueOf(run(env, new Call("SYNO.Backup.Item", "list").as(ApiRequestCall.Type.Normal, ItemsVo.class)).lastId());

        // Download: saved where asked, with progress
        final long[] progress = {0, 0};
        File target = new File(context.getCacheDir(), "downloads/example.jpg");
        DownloadResponseVo downloaded = run(env, new Call("SYNO.Backup.Download", "download", "id", id).download(target.getPath(),
                new ApiRequest.DownloadProgressCallbacks() {
                    @Override
                    public void oProgress(long totalRead) {
                        progress[0]++;
                        progress[1] = totalRead;
                    }
                }));
        print("Download", downloaded.getDownloadVo().size + " bytes to " + downloaded.getDownloadVo().filePath
                + ", same bytes: " + Arrays.equals(bytes, Files.readAllBytes(target.toPath()))
                + ", " + progress[0] + " progress reports, last " + progress[1]);

        // a download that cancelAllWorkingWork stops
        File cancelled = new File(context.getCacheDir(), "downloads/cancelled.jpg");
        try {
            DownloadResponseVo stopped = run(env, new Call("SYNO.Backup.Download", "download", "id", id).download(cancelled.getPath(),
                    new ApiRequest.DownloadProgressCallbacks() {
                        @Override
                        public void oProgress(long totalRead) {
                            // Once 1024 bytes or more are read, every working work of
                            // connectionManager, the same manager as cm, is cancelled. The outcome
                            // is either a returned answer or a WorkException, and both paths print
                            // whether the file was left on disk.
                            if (totalRead >= 1024) {
                                connectionManager.cancelAllWorkingWork();
                            }
                        }
                    }));
            print("cancelled Download", "stopped after " + stopped.getDownloadVo().size + " bytes, file saved: " + cancelled.exists());
        } catch (WorkException e) {
            print("cancelled Download", "stopped: " + e.getException() + ", file saved: " + cancelled.exists());
        }

        // computeUrl, and the same URL with the session id instead of the cookie
        String url = cm.computeUrl(env, new Call("SYNO.Backup.Item", "list").as(ApiRequestCall.Type.Normal, BasicResponseVo.class));
        print("computeUrl", url);
        // Adds the session id to the URL computed above.
        String withSid = NetUtils.appendSessionId(env, url);
        print("with the session id", withSid);
        Buffer answer = new Buffer();
        // A second ConnectionManager with its own new cookie store sends the request instead of
        // cm, so the answer shows what the URL with the session id gets on its own.
        new ConnectionManager(context, new PersistentCookieStore()).doRequest(withSid, answer);
        print("fetched without cookies", answer.readUtf8());

        // ApiCompound: two requests in one
        CompoundResponseVo compound = run(env, new ApiCompound().setAsRequest(Arrays.<ApiRequest>asList(
                new Call("SYNO.User.Settings", "get"), new Call("SYNO.Backup.Item", "list"))));
        for (CompoundResponseVo.ResultVo result : compound.getData().getResult()) {
            print("ApiCompound result", result.getApi() + " " + result.getMethod() + " success " + result.isSuccess());
        }

        // copyCookie: the session cookie, copied to another URL of the same NAS, works there
        URL other = new URL(cm.getURL().toString().replace("127.0.0.1", "localhost"));
        cm.copyCookie(cm.getURL(), other);
        // Later calls go to other, so the next call tries the copied cookie there.
        cm.getConnectData().setUrl(other);
        print("copyCookie, at " + other, run(env, new Call("SYNO.User.Settings", "get").as(ApiRequestCall.Type.Normal, BasicResponseVo.class)).isSuccess());

        // a session that is gone
        run(env, new ApiAuth().setAsLogout("LibraryExample"));
        try {
            run(env, new Call("SYNO.User.Settings", "get").as(ApiRequestCall.Type.Normal, BasicResponseVo.class));
        } catch (WorkException e) {
            // The cast expects the failure to be a web API error; if the call succeeds, nothing is
            // printed.
            WebApiErrorException gone = (WebApiErrorException) e.getException();
            print("session gone", new BaseGeneralExceptionInterpreter(context).interpreteException(e));
            // The web API error is wrapped as a NotLoginException so the login interpreters can
            // give their texts: the short one from the login instance, the long one from the
            // relogin instance.
            NotLoginException notLogin = new NotLoginException(gone.getWebApiError());
            print("session gone, short", texts.interpreteNotLoginExceptionForShort(notLogin));
            print("session gone, long", BaseLoginExceptionInterpreter.generateInstanceForReLogin(context).interpreteNotLoginExceptionForLong(notLogin));
        }

        // verify_certificate: the NAS's self-signed certificate is refused when on, taken when off
        String https = System.getProperty("example.https");
        if (https != null) {
            for (boolean verify : new boolean[]{true, false}) {
                // commit writes the preference at once, before the client is reset and the
                // connection data is pointed at the https URL.
                PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("verify_certificate", verify).commit();
                cm.resetHttpClient();
                cm.setConnectData(new ConnectData(https, true, new URL(https)));
                try {
                    // Whether it answers or fails, the loop goes on to the next setting.
                    run(env, new ApiInfo().setAsQuerySelf());
                    print("verify_certificate " + verify, "answered");
                } catch (WorkException e) {
                    print("verify_certificate " + verify, new BaseGeneralExceptionInterpreter(context).interpreteException(e));
                }
            }
        }
    }

    /** The item list's answer: the id of the newest item. */
    static class ItemsVo extends BasicResponseVo {
        Data data;

        static class Data {
            java.util.List<Item> list;
        }

        static class Item {
            int id;
        }

        /**
         * Takes the id of the last item. A null data or list throws NullPointerException, and an
         * empty list throws IndexOutOfBoundsException.
         */
        int lastId() {
            return data.list.get(data.list.size() - 1).id;
        }
    }
}
