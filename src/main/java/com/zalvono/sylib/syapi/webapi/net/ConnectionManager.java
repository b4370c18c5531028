/*
 * Sends web API calls through one lazily built HTTP client and turns the replies into typed result
 * objects. doRequest picks a normal, debug or download path. Each path looks up the API by name in
 * the work environment's ApiManager and POSTs the interpreted request body to the base URL plus
 * "/webapi/" plus the API path. The reply is then either parsed with Gson or streamed into a temp
 * file that is renamed into place. makeSureURL chooses the base URL from the connect data, probing
 * candidate URLs in parallel when several exist, and getURL needs it to have set one;
 * login-failure state and the list of running works are also held here, with a subject that fires
 * on every login-state change.
 */
package com.zalvono.sylib.syapi.webapi.net;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.MalformedJsonException;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.zalvono.sylib.syapi.webapi.data.ConnectData;
import com.zalvono.sylib.syapi.webapi.net.exceptions.NoApiException;
import com.zalvono.sylib.syapi.webapi.net.exceptions.NotLoginException;
import com.zalvono.sylib.syapi.webapi.request.ApiInfo;
import com.zalvono.sylib.syapi.webapi.request.ApiRequest;
import com.zalvono.sylib.syapi.webapi.request.ApiRequestInterpreter;
import com.zalvono.sylib.syapi.webapi.vos.DownloadVo;
import com.zalvono.sylib.syapi.webapi.vos.response.ApiResponseVo;
import com.zalvono.sylib.syapi.webapi.vos.response.BasicResponseVo;
import com.zalvono.sylib.syapi.webapi.vos.response.DownloadResponseVo;
import com.zalvono.sylib.syapi.webapi.work.AbstractApiRequestWork;
import com.zalvono.sylib.syapi.webapi.work.environment.WorkEnvironment;
import com.zalvono.sylib.syhttp.SyHttpClient;
import com.zalvono.sylib.syhttp.exceptions.CertificateFingerprintException;
import com.zalvono.sylib.syhttp.relay.RelayException;
import com.zalvono.sylib.syhttp.relay.utils.RelayUtil;
import com.zalvono.sylib.util.IOUtils;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import okio.BufferedSink;
import okio.Okio;

public class ConnectionManager {
    private static final String LOG_TAG = ConnectionManager.class.getSimpleName();

    private static final String BASE_URL = "webapi";
    private static final String CHARSET_UTF_8 = "UTF-8";

    /**
     * Two minutes in milliseconds (2 × 60 × 1000 = 120000), used for both the shared client and
     * each probe client.
     */
    public static final int CONN_TIMEOUT = 2 * 60 * 1000;
    public static final int READ_TIMEOUT = 2 * 60 * 1000;

    private Context mContext;
    private SyHttpClient mHttpClient;

    /**
     * Lock for the double-checked creation in getHttpClient; resetHttpClient only nulls the field,
     * so the next getHttpClient builds a new client.
     */
    private final Object mHttpClientLock = new Object();

    private ConnectData mConnectData;
    private CookieStore mCookieStore;
    /**
     * Last login failure handed in by a caller; it stays set until clearLoginException, and
     * isWithLoginException reports whether it is non-null.
     */
    private NotLoginException mNotLoginException;

    /**
     * Works registered by addWorkingWork and dropped by removeWorkingWork; every access
     * synchronizes on the list itself, so cancelAllWorkingWork can walk it while other threads
     * register works.
     */
    private final List<AbstractApiRequestWork> mCurrentWorkingWorkList = new ArrayList<>();

    /**
     * JSON parsed into the DownloadResponseVo after a download, because the reply to a download
     * carries file bytes rather than a JSON body.
     */
    private static final String fakeSuccessDownloadResponse = "{\"success\":true}";
    /**
     * Chunk size in bytes for both the buffered input and the read buffer in copy; a 1000-byte
     * body takes eight reads (7 × 128 = 896, then 104).
     */
    private static final int BUFFER_SIZE = 128;
    /**
     * Emits true on each set or clear of the login exception; a PublishSubject only delivers
     * changes made after a subscriber subscribes.
     */
    private Subject<Boolean> mSubjectLoginStatusChanged = PublishSubject.create();

    public ConnectionManager(Context context, CookieStore cookieStore) {
        mContext = context;
        mCookieStore = cookieStore;
    }

    protected final Context getContext() {
        return mContext;
    }

    private final CookieStore getCookieStore() {
        return mCookieStore;
    }

    public Observable<Boolean> getObservableLoginStatusChanged() {
        return mSubjectLoginStatusChanged;
    }

    private void notifyLoginStatusChanged() {
        mSubjectLoginStatusChanged.onNext(true);
    }

    /**
     * The field is stored before notifying, so a subscriber that calls isWithLoginException in its
     * callback already sees the new failure.
     */
    public void setLoginException(NotLoginException e) {
        mNotLoginException = e;
        notifyLoginStatusChanged();
    }

    public boolean isWithLoginException() {
        return mNotLoginException != null;
    }

    /**
     * Clears before notifying, and notifies even when no exception was set.
     */
    public void clearLoginException() {
        mNotLoginException = null;
        notifyLoginStatusChanged();
    }

    public NotLoginException getLoginException() {
        return mNotLoginException;
    }

    public void addWorkingWork(AbstractApiRequestWork abstractApiRequestWork) {
        synchronized (mCurrentWorkingWorkList) {
            mCurrentWorkingWorkList.add(abstractApiRequestWork);
        }
    }

    public void removeWorkingWork(AbstractApiRequestWork abstractApiRequestWork) {
        synchronized (mCurrentWorkingWorkList) {
            mCurrentWorkingWorkList.remove(abstractApiRequestWork);
        }
    }

    /**
     * Calls cancel on each registered work while holding the list lock; the works stay in the list
     * until removeWorkingWork is called for them.
     */
    public void cancelAllWorkingWork() {
        synchronized (mCurrentWorkingWorkList) {
            for (AbstractApiRequestWork working : mCurrentWorkingWorkList) {
                working.cancel();
            }
        }
    }

    /**
     * Plain GET of an absolute URL through the shared client, writing the whole body into the
     * given sink. A bad URL or an I/O error is only printed, so on failure the sink receives
     * nothing or a partial body and the caller gets no exception.
     */
    public void doRequest(String url, BufferedSink bufferedSink) {
        OkHttpClient okHttpClient = getHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .build();

        try {
            Response response = okHttpClient.newCall(request).execute();
            bufferedSink.writeAll(response.body().source());
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The type checks run in the order normal, debug, download. If none matches, the assert fires
     * only when assertions are enabled; otherwise null is returned.
     */
    public <ResultVo> ResultVo doRequest(WorkEnvironment workEnvironment, ApiRequestCall<ResultVo> request)
            throws NoApiException, IOException {
        ResultVo resultVo = null;

        if (request.isTypeNormal()) {
            resultVo = doNormalRequest(workEnvironment, request);
        } else if (request.isTypeDebug()) {
            resultVo = doDebugRequest(workEnvironment, request);
        } else if (request.isTypeDownload()) {
            resultVo = doDownloadRequest(workEnvironment, request);
        } else {
            assert (false);
        }

        return resultVo;
    }

    /**
     * Streams the reply straight into Gson as the call's return type. NoApiException and
     * IOException from sending reach the caller. A MalformedJsonException that reaches the catch
     * is logged and gives null. Both streams are closed in finally whether or not parsing worked.
     */
    private <ResultVo> ResultVo doNormalRequest(WorkEnvironment workEnvironment, ApiRequestCall<ResultVo> request)
            throws NoApiException, IOException {
        ApiRequest apiRequest = request.getRequest();
        Class<ResultVo> outT = request.getReturnType();

        InputStream inputStream = null;
        JsonReader jsonReader = null;

        ResultVo resultVo = null;

        Gson gson = null;

        try {
            inputStream = sendRequest(workEnvironment, apiRequest);
            // The reply is decoded as UTF-8 whatever the response headers say.
            jsonReader = new JsonReader(new InputStreamReader(inputStream, CHARSET_UTF_8));
            gson = new Gson();

            resultVo = gson.fromJson(jsonReader, outT);
        } catch (MalformedJsonException e) {
            Log.e(LOG_TAG, "MalformedJsonException: ", e);
        } finally {
            IOUtils.closeSilently(inputStream);
            IOUtils.closeSilently(jsonReader);
        }

        return resultVo;
    }

    /**
     * Serializes the request body into memory and logs it before sending. The body is therefore
     * generated twice, once here and once inside sendRequest. The whole reply is then read into a
     * string, logged in slices, and parsed from that string.
     */
    private <ResultVo> ResultVo doDebugRequest(WorkEnvironment workEnvironment, ApiRequestCall<ResultVo> request)
            throws NoApiException, IOException {
        ApiRequest apiRequest = request.getRequest();
        Class<ResultVo> outT = request.getReturnType();

        InputStream inputStream = null;
        BufferedReader bufferedReader = null;

        ResultVo resultVo = null;

        Gson gson = null;

        try {
            RequestBody requestBody = computeRequestBody(workEnvironment, apiRequest);
            OutputStream outputStream = new ByteArrayOutputStream();
            BufferedSink bufferedSink = Okio.buffer(Okio.sink(outputStream));
            requestBody.writeTo(bufferedSink);
            bufferedSink.flush();

            Log.d(LOG_TAG, outputStream.toString());

            inputStream = sendRequest(workEnvironment, apiRequest);
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream, CHARSET_UTF_8));

            StringBuilder contentBuilder = new StringBuilder();
            String aux = null;

            // readLine drops the line terminators, so lines are joined without separators;
            // whitespace between JSON tokens does not affect parsing.
            while ((aux = bufferedReader.readLine()) != null) {
                contentBuilder.append(aux);
            }

            String content = contentBuilder.toString();
            logLongMessage(content);

            gson = new Gson();

            resultVo = gson.fromJson(content, outT);
        } catch (MalformedJsonException e) {
            Log.e(LOG_TAG, "MalformedJsonException: ", e);
        } finally {
            IOUtils.closeSilently(inputStream);
            IOUtils.closeSilently(bufferedReader);
        }

        return resultVo;
    }

    /**
     * Builds the POST body by handing the request to an ApiRequestInterpreter built on the
     * environment's ApiManager; sendRequest, the debug log and computeQuery all go through here.
     */
    public RequestBody computeRequestBody(WorkEnvironment workEnvironment, ApiRequest apiRequest) {
        ApiManager apiManager = workEnvironment.getApiManager();
        RequestBody requestBody = new ApiRequestInterpreter(apiManager).generateRequestBody(apiRequest);

        return requestBody;
    }

    /**
     * Streams the reply into a temp file in the cache dir, then renames it to the request's
     * download file name unless the request was canceled. When the return type is
     * DownloadResponseVo, the result is built from the fixed success JSON plus a DownloadVo, even
     * after a cancel. Callers must therefore check cancellation themselves.
     */
    private <ResultVo> ResultVo doDownloadRequest(WorkEnvironment workEnvironment, ApiRequestCall<ResultVo> request)
            throws NoApiException, IOException {
        ApiRequest apiRequest = request.getRequest();
        Class<ResultVo> outT = request.getReturnType();

        assert (outT.equals(DownloadResponseVo.class));

        String filePath = apiRequest.getDownloadFileName();

        ResultVo resultVo = null;

        // Runtime form of the assert above: any other return type yields null without sending
        // anything.
        if (outT.equals(DownloadResponseVo.class)) {
            DownloadVo downloadVo = new DownloadVo();
            InputStream inputStream = sendRequest(workEnvironment, apiRequest);

            File tempDir = workEnvironment.getCacheDir();
            // createTempFile inserts a generated middle part, so downloads running at the same
            // time in the same cache dir get distinct files named temp.<something>.download.
            File tempFile = File.createTempFile("temp.", ".download", tempDir);
            long size = copy(apiRequest, inputStream, tempFile);
            File file = new File(filePath);

            // copy stops reading as soon as isCanceled turns true, so a canceled download leaves a
            // partial temp file, which the else branch deletes.
            if (!apiRequest.isCanceled()) {
                IOUtils.closeSilently(inputStream);
                // The download file name must include a directory, since getParentFile returns
                // null for a bare name.
                file.getParentFile().mkdirs();

                if (tempFile.exists()) {
                    // renameTo signals failure by returning false rather than throwing; the temp
                    // file is then removed and an IOException is raised to the caller.
                    boolean success = tempFile.renameTo(file);
                    if (!success) {
                        Log.e(LOG_TAG, "Failed to rename " + tempFile.getPath() + " to " + file.getPath());
                        tempFile.delete();
                        throw new IOException("Failed to rename " + tempFile.getPath() + " to " + file.getPath());
                    }
                } else {
                    Log.e(LOG_TAG, "Failed to rename " + tempFile.getPath() + " due to it doesn't exist.");
                }
            } else {
                IOUtils.closeSilently(inputStream);

                if (tempFile.exists()) {
                    tempFile.delete();
                } else {
                    Log.e(LOG_TAG, "Failed to delete " + tempFile.getPath() + " after cancel due to it doesn't exist.");
                }
            }

            // Records the temp path even though by now that file has been renamed or deleted; size
            // is the byte count that copy wrote.
            downloadVo.filePathTemp = tempFile.getPath();
            downloadVo.filePath = filePath;
            downloadVo.size = size;

            Gson gson = new Gson();
            // Parsing the fixed JSON gives the result the same success flag a server reply would
            // carry.
            resultVo = gson.fromJson(fakeSuccessDownloadResponse, outT);

            DownloadResponseVo downloadResponseVo = (DownloadResponseVo) resultVo;
            downloadResponseVo.setDownloadVo(downloadVo);
        }

        return resultVo;
    }

    /**
     * Logs the content in slices of at most 1000 characters so that each log call stays short.
     */
    private void logLongMessage(String content) {
        final int MAX_LOG_SIZE = 1000;

        // Example: 2500 characters run i = 0..2 and log [0,1000), [1000,2000) and [2000,2500). An
        // exact multiple such as 2000 also runs i = 2, with start equal to end, and logs an empty
        // line; empty content logs one empty line.
        for (int i = 0; i <= content.length() / MAX_LOG_SIZE; i++) {
            int start = i * MAX_LOG_SIZE;
            int end = (i + 1) * MAX_LOG_SIZE;
            end = end > content.length() ? content.length() : end;

            Log.d(LOG_TAG, content.substring(start, end));
        }
    }

    /**
     * Path-only form, such as "/webapi/x.cgi", used by the URL probes in makeSureURL.
     */
    private final String computePath(Api api) {
        return String.format(Locale.ENGLISH, "/%s/%s", BASE_URL, api.getPath());
    }

    /**
     * Renders the same body that sendRequest would POST as a string, so it can serve as a URL
     * query. An IOException while writing is printed, and whatever was buffered is returned.
     */
    private String computeQuery(WorkEnvironment workEnvironment, ApiRequest apiRequest) {
        RequestBody requestBody = computeRequestBody(workEnvironment, apiRequest);

        OutputStream outputStream = new ByteArrayOutputStream();
        BufferedSink bufferedSink = Okio.buffer(Okio.sink(outputStream));

        try {
            requestBody.writeTo(bufferedSink);
            bufferedSink.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // ByteArrayOutputStream.toString decodes with the platform default charset.
        return outputStream.toString();
    }

    /**
     * Resolves the request's API name through the environment's ApiManager; a NoApiException from
     * fetchAPI passes straight through.
     */
    private Api getApiByRequestCall(WorkEnvironment workEnvironment, ApiRequestCall request)
            throws NoApiException {
        ApiRequest apiRequest = request.getRequest();
        ApiManager apiManager = workEnvironment.getApiManager();

        String apiName = apiRequest.getApiName();

        return apiManager.fetchAPI(apiName);
    }

    /**
     * Base connect URL plus "?" plus the serialized body. If the API lookup or the URL building
     * fails, url stays empty and the result is just "?" followed by the query. A base URL must
     * already be set, because getURL reads it from the connect data.
     */
    public String computeUrl(WorkEnvironment workEnvironment, ApiRequestCall request) {
        ApiRequest apiRequest = request.getRequest();

        String url = "";
        URL connectURL = null;

        try {
            Api api = getApiByRequestCall(workEnvironment, request);
            connectURL = getConnectURL(api);
            url = connectURL.toString();
        } catch (NoApiException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        url += "?";
        url += computeQuery(workEnvironment, apiRequest);

        return url;
    }

    /**
     * Resolves the API, POSTs the interpreted body to its URL, and tags the call with the
     * request's tag. The raw body stream is returned and must be closed by the caller; the HTTP
     * status is not checked, so an error page is returned like any other body.
     */
    private InputStream sendRequest(WorkEnvironment workEnvironment, ApiRequest request)
            throws NoApiException, MalformedURLException, IOException {
        ApiManager apiManager = workEnvironment.getApiManager();
        String apiName = request.getApiName();
        Api api = apiManager.fetchAPI(apiName);

        URL connectURL = getConnectURL(api);
        String url = connectURL.toString();

        RequestBody requestBody = computeRequestBody(workEnvironment, request);

        Request newRequest = new Request.Builder()
                .url(url)
                .post(requestBody)
                .tag(request.getTag())
                .build();

        OkHttpClient okHttpClient = getHttpClient();
        Response response = okHttpClient.newCall(newRequest).execute();

        return response.body().byteStream();
    }

    private final URL getConnectURL(Api api) throws MalformedURLException {
        return getConnectURL(getURL(), api);
    }

    /**
     * Joins the base URL, "webapi" and the API path with single slashes; a base that already ends
     * in "/" therefore produces "//" before "webapi".
     */
    private final URL getConnectURL(URL url, Api api) throws MalformedURLException {
        return new URL(String.format(Locale.ENGLISH, "%s/%s/%s",
                url.toExternalForm(), BASE_URL, api.getPath()));
    }

    public final URL getURL() {
        return mConnectData.getUrl();
    }

    /**
     * Chooses the base URL once. Nothing happens without connect data or when a URL is already
     * set. With no candidate the URL stays null; a single candidate is taken without probing.
     * Several candidates are all probed at once with the query-self API info request, and the
     * first usable reply wins.
     */
    public final void makeSureURL(WorkEnvironment workEnvironment)
            throws RelayException, CertificateFingerprintException {
        if (isWithConnectData()) {
            URL targetURL = null;
            Api api = null;
            String path = "/";
            String query = "";

            ApiInfo apiInfo = new ApiInfo();
            ApiRequestCall<ApiResponseVo> request = apiInfo.setAsQuerySelf();

            try {
                api = getApiByRequestCall(workEnvironment, request);
                path = computePath(api);
            } catch (NoApiException e) {
                e.printStackTrace();
            }

            // The probe query is the serialized query-self body; computePath above falls back to
            // "/" when the API is unknown.
            query = computeQuery(workEnvironment, request.getRequest());

            if (!(mConnectData.getUrl() == null)) {
                // url != null, fine !!
            } else {
                List<URL> possibleUrlList = getConnectData().getPossibleUrlList();

                if (possibleUrlList.size() == 0) {
                    // fail case !!
                } else if (possibleUrlList.size() == 1) {
                    // only one url
                    mConnectData.setUrl(possibleUrlList.get(0));
                } else {
                    // select one url from possible url list
                    ExecutorService executor = Executors.newFixedThreadPool(possibleUrlList.size());
                    // One thread per candidate so that all probes run together; shutting the
                    // executor down in finally stops new tasks but lets probes already running
                    // finish.
                    CompletionService<CheckDSMExistenceCallable.Result> completionService =
                            new ExecutorCompletionService<>(executor);

                    for (URL url : possibleUrlList) {
                        CheckDSMExistenceCallable checkDSMExistenceCallable =
                                new CheckDSMExistenceCallableImpl(url, path, query);
                        completionService.submit(checkDSMExistenceCallable);
                    }

                    CheckDSMExistenceCallable.Result result = null;
                    CheckDSMExistenceCallable.Result targetResult = null;

                    try {
                        int expectedCount = possibleUrlList.size();

                        // expectedCount is the number of submitted futures not yet taken. A reply
                        // on a non-standard port is resubmitted through the delay callable, which
                        // gives it back after 10 s with its delay flag cleared. Example: A on 5001
                        // and B on 443 start at 2. Taking A gives 1, and resubmitting A gives 2.
                        // Taking B gives 1, and B, non-null and undelayed, is chosen. If B had
                        // failed, taking the delayed A reaches 0 and A is taken.
                        while (expectedCount > 0) {
                            try {
                                Future<CheckDSMExistenceCallable.Result> resultFuture = completionService.take();
                                expectedCount--;

                                result = resultFuture.get();

                                // The last outstanding future is taken even when its result is
                                // null or failed, which ends the loop.
                                if (expectedCount == 0) {
                                    // last one, take it anyway
                                    targetResult = result;
                                    break;
                                } else if (result != null) {
                                    if (result.isShouldBeDelay()) {
                                        CheckDSMExistenceCallable delayedCallable =
                                                new DelayResulCheckDSMExistenceCallable(result);
                                        completionService.submit(delayedCallable);
                                        expectedCount++;
                                    } else {
                                        // got it, use it
                                        targetResult = result;
                                        break;
                                    }
                                }
                            } catch (InterruptedException e) {
                                // An interrupted take is printed and the loop simply waits again.
                                e.printStackTrace();
                            } catch (ExecutionException e) {
                                e.printStackTrace();

                                // Relay and certificate failures thrown inside a probe abort the
                                // whole selection; any other probe failure is ignored, and that
                                // probe already counts as taken.
                                Throwable throwable = e.getCause();

                                if (throwable instanceof RelayException) {
                                    throw (RelayException) throwable;
                                } else if (throwable instanceof CertificateFingerprintException) {
                                    throw (CertificateFingerprintException) throwable;
                                }
                            }
                        }
                    } finally {
                        executor.shutdown();
                    }

                    if (targetResult != null) {
                        // A probe counts as success only if its reply parsed to a BasicResponseVo;
                        // otherwise the URL stays unset.
                        targetURL = (targetResult.isSuccess() ? targetResult.getURL() : null);

                        if (targetURL != null) {
                            mConnectData.setUrl(targetURL);
                        }
                    }
                }
            }
        }
    }

    public final boolean isWithConnectData() {
        return mConnectData != null;
    }

    public final ConnectData getConnectData() {
        return mConnectData;
    }

    public final void setConnectData(ConnectData connectData) {
        mConnectData = connectData;
    }

    /**
     * Copies the stream into the temp file in 128-byte chunks, writing from the start of the file,
     * and returns the number of bytes written. The input stream is not closed here; the caller
     * closes it.
     */
    private long copy(ApiRequest apiRequest, InputStream inputStream, File tempFile)
            throws IOException {
        if (inputStream == null || tempFile == null) {
            throw new IOException("inputStream == null || tempFile == null");
        }

        ApiRequest.DownloadProgressCallbacks downloadProgressCallbacks
                = apiRequest.getDownloadCallbacks();

        if (!tempFile.getParentFile().exists()) {
            tempFile.getParentFile().mkdirs();
        }

        byte[] buffer = new byte[BUFFER_SIZE];
        BufferedInputStream bis = new BufferedInputStream(inputStream, BUFFER_SIZE);
        RandomAccessFile writer = new RandomAccessFile(tempFile, "rw");

        long totalReadBytes = 0;
        int readBytes = 0;

        try {
            // Cancellation is checked before every read, so a cancel takes effect within one
            // chunk.
            while (!apiRequest.isCanceled() &&
                    (readBytes = bis.read(buffer, 0, BUFFER_SIZE)) != -1) {
                writer.write(buffer, 0, readBytes);
                totalReadBytes += readBytes;

                if (downloadProgressCallbacks != null) {
                    downloadProgressCallbacks.oProgress(totalReadBytes);
                }
            }

            // The total is reported once more after the loop, so a callback also hears about an
            // empty body, with 0.
            if (downloadProgressCallbacks != null) {
                downloadProgressCallbacks.oProgress(totalReadBytes);
            }
        } finally {
            IOUtils.closeSilently(writer);
        }

        return totalReadBytes;
    }

    /**
     * The certificate preference and the cookie store are read only when the client is created. A
     * change to "verify_certificate" therefore takes effect only after resetHttpClient.
     */
    public SyHttpClient getHttpClient() {
        if (mHttpClient == null) {
            synchronized (mHttpClientLock) {
                if (mHttpClient == null) {
                    boolean needVerifyCert = needVerifyCertificate();
                    CookieStore cookieStore = getCookieStore();

                    mHttpClient = createStandardHttpClient(cookieStore, needVerifyCert);
                }
            }
        }

        return mHttpClient;
    }

    /**
     * The next getHttpClient builds a fresh client around the same CookieStore, so stored cookies
     * survive the reset.
     */
    public void resetHttpClient() {
        mHttpClient = null;
    }

    @SuppressLint("TrulyRandom")
    private SyHttpClient createStandardHttpClient(CookieStore cookieStore, boolean needVerifyCert) {
        SyHttpClient httpClient = new SyHttpClient();
        // ACCEPT_ALL keeps every cookie a server sets in the shared store, which later calls then
        // send back.
        httpClient.setCookieHandler(new CookieManager(cookieStore, CookiePolicy.ACCEPT_ALL));
        httpClient.setConnectTimeout(CONN_TIMEOUT, TimeUnit.MILLISECONDS);
        httpClient.setReadTimeout(READ_TIMEOUT, TimeUnit.MILLISECONDS);
        httpClient.setVerifyCertificate(needVerifyCert);

        return httpClient;
    }

    /**
     * Returns the value of the first cookie named "id", compared without case, stored for the real
     * URL behind a possibly relayed one. Returns null when there is no store, no such cookie, or
     * the URL cannot be turned into a URI.
     */
    public String getSessionId(URL url) {
        String sessionId = null;

        CookieStore cookieStore = getCookieStore();

        if (cookieStore != null) {
            try {
                URL realURL = RelayUtil.getRealURL(url);
                URI uri = realURL.toURI();

                List<HttpCookie> cookies = cookieStore.get(uri);
                for (HttpCookie cookie : cookies) {
                    if ("id".equalsIgnoreCase(cookie.getName())) {
                        sessionId = cookie.getValue();
                        break;
                    }
                }
            } catch (URISyntaxException e) {
                Log.e(LOG_TAG, "getSessionId", e);
            }
        }

        return sessionId;
    }

    public boolean needVerifyCertificate() {
        Context context = getContext();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        // When the key has never been written, certificates are not verified.
        return sp.getBoolean("verify_certificate", false);
    }

    /**
     * Copies each cookie stored for originURL to targetURL. Name, value, path, version, max-age,
     * discard and secure are kept, and the domain is replaced by the target host. The cast relies
     * on the handler that createStandardHttpClient installed, a CookieManager over the
     * constructor's store.
     */
    public final void copyCookie(URL originURL, URL targetURL) {
        try {
            URI originURI = originURL.toURI();
            URI targetURI = targetURL.toURI();

            SyHttpClient httpClient = getHttpClient();
            CookieManager cookieManager = (CookieManager) httpClient.getCookieHandler();
            CookieStore store = cookieManager.getCookieStore();

            List<HttpCookie> cookies = store.get(originURI);

            for (HttpCookie cookie : cookies) {
                HttpCookie httpCookie = new HttpCookie(cookie.getName(), cookie.getValue());
                httpCookie.setDomain(targetURI.getHost());
                httpCookie.setPath(cookie.getPath());
                httpCookie.setVersion(cookie.getVersion());
                httpCookie.setMaxAge(cookie.getMaxAge());
                httpCookie.setDiscard(cookie.getDiscard());
                httpCookie.setSecure(cookie.getSecure());

                store.add(targetURI, httpCookie);
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands back an already received probe result after a pause. Its delay flag is cleared at
     * construction, so makeSureURL accepts it when it comes back.
     */
    private static class DelayResulCheckDSMExistenceCallable implements CheckDSMExistenceCallable {
        private static int DEFAULT_DELAYED_SECOND = 10;

        CheckDSMExistenceCallable.Result mResult;
        int mDelaySeconds;

        public DelayResulCheckDSMExistenceCallable(CheckDSMExistenceCallable.Result result) {
            mResult = result;
            mDelaySeconds = DEFAULT_DELAYED_SECOND;
            result.setShouldBeDelay(false);
        }

        @Override
        public CheckDSMExistenceCallable.Result call() throws Exception {
            try {
                // 10 × 1000 = 10000 ms; an interrupt cuts the wait short, and the result is still
                // returned.
                Thread.sleep(mDelaySeconds * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return mResult;
        }
    }

    /**
     * Probes one candidate base URL with its own client. That client has certificate verification
     * off and is built separately from the shared client, without the cookie handler set there.
     */
    private static class CheckDSMExistenceCallableImpl implements CheckDSMExistenceCallable {
        private SyHttpClient mClient;
        private URL mUrl;
        private String mPathAndQuery;
        private String mQuery;
        private String mPath;

        private SyHttpClient createTemporaryHttpClient() {
            SyHttpClient httpClient = new SyHttpClient();
            httpClient.setVerifyCertificate(false);
            httpClient.setConnectTimeout(CONN_TIMEOUT, TimeUnit.MILLISECONDS);
            httpClient.setReadTimeout(READ_TIMEOUT, TimeUnit.MILLISECONDS);

            return httpClient;
        }

        public CheckDSMExistenceCallableImpl(URL url, String path, String query) {
            mUrl = url;
            mPath = path;
            mQuery = query;
            // The leading slash is removed so the string can follow a separator: "/webapi/x.cgi" +
            // "?" + query becomes "webapi/x.cgi?query".
            mPathAndQuery = mPath + "?" + mQuery;

            if (mPathAndQuery.startsWith("/")) {
                mPathAndQuery = mPathAndQuery.replaceFirst("/", "");
            }

            mClient = createTemporaryHttpClient();
        }

        @Override
        public CheckDSMExistenceCallable.Result call() throws Exception {
            String protocol = mUrl.getProtocol();
            String host = mUrl.getHost();
            int port = mUrl.getPort();
            String path = mUrl.getPath();

            if (path.endsWith("/")) {
                path = path + mPathAndQuery;
            } else {
                path = path + "/" + mPathAndQuery;
            }

            URL connectURL = null;

            try {
                connectURL = new URL(protocol, host, port, path);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            // A URL that cannot be built yields null, which makeSureURL skips unless it is the
            // last result taken.
            if (connectURL == null) {
                return null;
            }

            CheckDSMExistenceCallable.Result result = null;

            Request request = new Request.Builder()
                    .url(connectURL)
                    .build();

            Response response = null;
            JsonReader jsonReader = null;
            InputStream inputStream = null;
            Gson gson = new Gson();

            try {
                // Plain GET with no body. The status code is not checked, so any reply that parses
                // as BasicResponseVo counts as found.
                response = mClient.newCall(request).execute();
                inputStream = response.body().byteStream();
                jsonReader = new JsonReader(new InputStreamReader(inputStream, CHARSET_UTF_8));
                BasicResponseVo basicResponseVo = (BasicResponseVo) gson.fromJson(jsonReader,
                        BasicResponseVo.class);

                // answers on ports other than 443 and 80 are held back in favour of those; -1 is
                // the protocol's own port, 80 or 443
                boolean shouldBeDelay = !(port == 443 | port == 80 | port == -1);
                // A null parse result still produces a Result, which isSuccess then reports as
                // failed. Network and JSON errors leave result null, while relay and certificate
                // exceptions propagate to makeSureURL wrapped in ExecutionException.
                result = new CheckDSMExistenceCallable.Result(mUrl, basicResponseVo, shouldBeDelay);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            } catch (RelayException e) {
                throw e;
            } catch (CertificateFingerprintException e) {
                throw e;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                IOUtils.closeSilently(jsonReader);
            }

            return result;
        }
    }

    private interface CheckDSMExistenceCallable extends Callable<CheckDSMExistenceCallable.Result> {
        class Result {
            private boolean mShouldBeDelay;
            private URL mUrl;
            private BasicResponseVo mBasicResponseVo;

            /**
             * Result type shared by the probe and the delayed callable; the flag tells makeSureURL
             * whether to hold this answer back.
             */
            public Result(URL url, BasicResponseVo pingPonResponseVo, boolean shouldBeDelay) {
                mUrl = url;
                mBasicResponseVo = pingPonResponseVo;
                mShouldBeDelay = shouldBeDelay;
            }

            public URL getURL() {
                return mUrl;
            }

            public BasicResponseVo getBasicResponseVo() {
                return mBasicResponseVo;
            }

            public boolean isShouldBeDelay() {
                return mShouldBeDelay;
            }

            public void setShouldBeDelay(boolean shouldBeDelay) {
                mShouldBeDelay = shouldBeDelay;
            }

            /**
             * Success means only that a reply parsed to a BasicResponseVo; the response object's
             * own success field is not consulted.
             */
            public boolean isSuccess() {
                return getBasicResponseVo() != null;
            }
        }
    }
}
