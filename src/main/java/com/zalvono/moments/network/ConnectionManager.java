/*
 * Keeps one connection to the NAS for each app context, on top of the library. It holds a stored
 * login read from a JSON file in the connection store, the library's connection manager with its
 * cookie store and API list, and the calls the app makes. Each network call first runs prepare,
 * which needs a stored login, settles the URL and learns the APIs while the upload API is unknown;
 * testSession can then log in again when the session is gone. API and cookie changes write the
 * whole state back to the file, and an interceptor feeds uploads through the item's file body.
 * Logout clears the login first, then the cookies and the file.
 */
package com.zalvono.moments.network;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.zalvono.moments.App;
import com.zalvono.moments.network.vo.BaseVo;
import com.zalvono.moments.network.vo.ItemListVo;
import com.zalvono.moments.network.vo.UserSettingsVo;
import com.zalvono.moments.photobackup.BackupItem;
import com.zalvono.moments.util.SynoLog;
import com.zalvono.sylib.syapi.webapi.data.EncryptionCipherData;
import com.zalvono.sylib.syapi.webapi.data.LoginData;
import com.zalvono.sylib.syapi.webapi.data.LoginResponseData;
import com.zalvono.sylib.syapi.webapi.net.ApiManager;
import com.zalvono.sylib.syapi.webapi.net.ApiRequestCall;
import com.zalvono.sylib.syapi.webapi.net.ConnectionData;
import com.zalvono.sylib.syapi.webapi.net.ConnectionDataStore;
import com.zalvono.sylib.syapi.webapi.net.LoginInfo;
import com.zalvono.sylib.syapi.webapi.net.PersistentCookieStore;
import com.zalvono.sylib.syapi.webapi.net.exceptions.NotLoginException;
import com.zalvono.sylib.syapi.webapi.net.exceptions.WebApiErrorException;
import com.zalvono.sylib.syapi.webapi.net.exceptions.WorkException;
import com.zalvono.sylib.syapi.webapi.request.ApiAuth;
import com.zalvono.sylib.syapi.webapi.request.ApiEncryption;
import com.zalvono.sylib.syapi.webapi.request.ApiInfo;
import com.zalvono.sylib.syapi.webapi.request.ApiRequest;
import com.zalvono.sylib.syapi.webapi.vos.response.ApiResponseVo;
import com.zalvono.sylib.syapi.webapi.vos.response.BasicResponseVo;
import com.zalvono.sylib.syapi.webapi.vos.response.EncryptionGetInfoResponseVo;
import com.zalvono.sylib.syapi.webapi.vos.response.LoginResponseVo;
import com.zalvono.sylib.syapi.webapi.work.AbstractApiRequestWork;
import com.zalvono.sylib.syapi.webapi.work.environment.WorkEnvironment;

import io.reactivex.Completable;
import io.reactivex.functions.Action;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The app's connection to the NAS, on the library: the stored login, the URL and APIs of the NAS,
 * the session, and the calls the app makes.
 */
public class ConnectionManager {
    private static final String LOG_TAG = ConnectionManager.class.getSimpleName();

    /**
     * The name of the file in the connection store that keeps the login.
     */
    public static final String CONNECTION_FILE_NAME = "moments";

    private static final String API_USER_SETTINGS = "SYNO.User.Settings";
    private static final String API_BACKUP_PHOTO = "SYNO.Backup.Photo";
    private static final String API_BACKUP_ITEM = "SYNO.Backup.Item";
    /**
     * The APIs that prepare asks the NAS about while the upload API is not yet known.
     */
    private static final List<String> APIS = Arrays.asList(ApiManager.API_NAME, "SYNO.API.Auth",
            "SYNO.API.Encryption", "SYNO.Entry.Request", API_USER_SETTINGS, API_BACKUP_PHOTO, API_BACKUP_ITEM);

    public enum DiffTarget {
        ITEM_ONLY
    }

    private static ConnectionManager sInstance;

    private final Context mContext;
    private final ConnectionDataStore mConnectionDataStore;
    private final PersistentCookieStore mCookieStore = new PersistentCookieStore();
    private final ApiManager mApiManager = new ApiManager();
    private final com.zalvono.sylib.syapi.webapi.net.ConnectionManager mConnectionManager;
    private final WorkEnvironment mWorkEnvironment;
    private final Gson mGson = new Gson();
    private LoginInfo mLoginInfo;
    private volatile BackupWork mBackupWork;

    public static synchronized ConnectionManager getInstance() {
        // one a run of the app: a new App (as the host makes for each run) gets a new one
        if (sInstance == null || sInstance.mContext != App.getContext()) {
            sInstance = new ConnectionManager(App.getContext());
        }
        return sInstance;
    }

    /**
     * The API list is reset before load, so a stored list replaces the reset one. The two change
     * listeners are added only after load, so changes made while loading happen before they exist;
     * each later API or cookie change then writes the whole state with save.
     */
    private ConnectionManager(Context context) {
        mContext = context;
        mConnectionDataStore = new ConnectionDataStore(context, CONNECTION_FILE_NAME);
        mConnectionManager = new com.zalvono.sylib.syapi.webapi.net.ConnectionManager(context, mCookieStore);
        mWorkEnvironment = new WorkEnvironment(context, mConnectionManager, mApiManager);
        mApiManager.resetKnownAPIs();
        load();

        mApiManager.setOnApiChangedListener(new ApiManager.OnApiChangedListener() {
            @Override
            public void onApiChanged() {
                save();
            }
        });
        mCookieStore.setOnCoockieChangedListener(new PersistentCookieStore.OnCoockieChangedListener() {
            @Override
            public void onCookieChanged() {
                save();
            }
        });
        // an upload's body is counted as it goes, for its progress
        mConnectionManager.getHttpClient().interceptors().add(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                if (request.tag() instanceof BackupWork) {
                    BackupItem item = ((BackupWork) request.tag()).mItem;
                    request = request.newBuilder().post(item.getFileBody().carry(request.body())).build();
                }
                return chain.proceed(request);
            }
        });
    }

    /**
     * With no file nothing is loaded and mLoginInfo stays null, so prepare refuses to run.
     * Malformed JSON or a missing part throws and is only logged, and whatever was set before the
     * failure stays set. An empty or missing API list keeps the reset one.
     */
    private void load() {
        File file = mConnectionDataStore.getConnectionFile();
        if (!file.exists()) {
            return;
        }
        try {
            String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            ConnectionData data = mGson.fromJson(json, ConnectionData.class);
            data.upgrade();
            mLoginInfo = data.getLoginInfo();
            mConnectionManager.setConnectData(data.getConnectInfo().convertToConnectData());
            if (data.getAPIs() != null && !data.getAPIs().isEmpty()) {
                mApiManager.setKnownAPIs(data.getAPIs());
            }
            if (data.getCookies() != null) {
                mCookieStore.setAllCookies(data.getCookies());
            }
        } catch (IOException | RuntimeException e) {
            SynoLog.e(LOG_TAG, "load", e);
        }
    }

    /**
     * Writes nothing while no login is stored. The state is read and serialized under the cookie
     * store's lock, with a copy of the API map, and the file is then overwritten whole.
     */
    private synchronized void save() {
        if (mLoginInfo == null) {
            return;
        }
        String json;
        synchronized (mCookieStore) {
            ConnectionData data = new ConnectionData(mConnectionManager.getConnectData(), mLoginInfo,
                    new HashMap<>(mApiManager.getKnownAPIs()), mCookieStore.getAllCookies());
            json = mGson.toJson(data);
        }
        try {
            Files.write(mConnectionDataStore.getConnectionFile().toPath(), json.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            SynoLog.e(LOG_TAG, "save", e);
        }
    }

    public String getAddress() {
        // Empty text, not null, when no login is stored.
        return mLoginInfo == null ? "" : mLoginInfo.getAddress();
    }

    public String getAccount() {
        return mLoginInfo == null ? "" : mLoginInfo.getAccount();
    }

    /**
     * Wraps a built call in a one-off work so doWork runs it in the shared environment, returning
     * the parsed answer or throwing WorkException.
     */
    private <T extends BasicResponseVo> T run(final ApiRequestCall<T> call) throws WorkException {
        return new AbstractApiRequestWork<T>(mWorkEnvironment) {
            @Override
            protected ApiRequestCall<T> onPrepareRequestCall() {
                return call;
            }
        }.doWork();
    }

    /**
     * Makes sure of the NAS's URL, and learns its APIs once.
     */
    private synchronized void prepare() throws WorkException {
        try {
            if (mLoginInfo == null) {
                throw new IOException("No login is stored");
            }
            mConnectionManager.makeSureURL(mWorkEnvironment);
            if (mConnectionManager.getURL() == null) {
                throw new ConnectException("The NAS at " + getAddress() + " can't be reached");
            }
        } catch (IOException e) {
            throw new WorkException(e);
        }
        if (mApiManager.getKnownAPI(API_BACKUP_PHOTO) == null) {
            ApiResponseVo apiResponseVo = run(new ApiInfo().setAsQuery(APIS));
            mApiManager.setKnownAPIs(apiResponseVo.getData());
        }
    }

    /**
     * The encryption info gives the cipher data for the login. The session and device tokens from
     * the answer go into the stored login, the library's login exception is cleared and the state
     * saved. When the failure's first non-work cause is a NotLoginException, it is recorded on the
     * library's manager before the failure is passed on. Needs a stored login; testSession calls
     * it only after prepare has checked that.
     */
    private synchronized void login() throws WorkException {
        try {
            EncryptionGetInfoResponseVo info = run(new ApiEncryption().setAsGetInfo());
            EncryptionCipherData cipherData = new EncryptionCipherData(info.getData());
            LoginData loginData = new LoginData(mLoginInfo.getAccount(), mLoginInfo.getPassword());
            LoginResponseVo loginResponseVo = run(new ApiAuth().setAsLogin(mContext.getPackageName(), cipherData, loginData));
            LoginResponseData loginResponseData = new LoginResponseData(loginResponseVo);
            mLoginInfo.setSessionToken(loginResponseData.getSid());
            mLoginInfo.setDeviceToken(loginResponseData.getDid());
            mConnectionManager.clearLoginException();
            save();
        } catch (WorkException e) {
            if (e.getFirstNonWorkException() instanceof NotLoginException) {
                mConnectionManager.setLoginException((NotLoginException) e.getFirstNonWorkException());
            }
            throw e;
        }
    }

    /**
     * Checks the session with the user settings call. With relogin, a session that is gone is
     * logged in again with the stored account.
     */
    public Completable testSession(final boolean relogin) {
        return Completable.fromAction(new Action() {
            @Override
            public void run() throws Exception {
                prepare();
                try {
                    getUserSettings();
                } catch (WorkException e) {
                    Exception cause = e.getFirstNonWorkException();
                    if (relogin && cause instanceof WebApiErrorException
                            && ((WebApiErrorException) cause).isNoPermissionError()) {
                        login();
                    } else {
                        throw e;
                    }
                }
            }
        });
    }

    public UserSettingsVo getUserSettings() throws WorkException {
        prepare();
        return run(new ApiUserSettings().setAsGet());
    }

    /**
     * Uploads the item's file into the named folder of the NAS.
     *
     * @return 0 done, 1 unknown, 2 connection failed (or cancelled), 3 bad path, 4 no permission,
     * 5 quota exceeded, 7 no permission on the folder
     */
    public int doPhotoBackup(String folderName, BackupItem item) {
        BackupWork work = new BackupWork(mWorkEnvironment, folderName, item);
        mBackupWork = work;
        try {
            prepare();
            item.setImageId(work.doWork().getData().mId);
            return 0;
        } catch (WorkException e) {
            SynoLog.d(LOG_TAG, "doPhotoBackup: " + e.getFirstNonWorkException());
            return getBackupResult(e.getFirstNonWorkException());
        } finally {
            mBackupWork = null;
        }
    }

    /**
     * Any failure that is not a web API error, null included, gives 2. A web API error maps by its
     * code: e.g. CORE_SID_NOT_FOUND also gives 2, and an unlisted code gives 1.
     */
    private static int getBackupResult(Exception exception) {
        if (!(exception instanceof WebApiErrorException)) {
            // the NAS could not be reached, or the upload was cancelled
            return 2;
        }
        switch (((WebApiErrorException) exception).getWebApiError().getErrorCode()) {
            case ApiException.CORE_SID_NOT_FOUND:
                // the session is gone: reconnecting logs in again
                return 2;
            case ApiException.WEBAPI_HOME_FOLDER_DISABLED:
                return 3;
            case ApiException.WEBAPI_NO_PERMISSION:
            case ApiException.WEBAPI_NO_APP_PRIVILEGE:
            case ApiException.WEBAPI_ACCOUNT_DISABLED:
                return 4;
            case ApiException.WEBAPI_UPLOAD_SPACE_NOTE_ENOUGH:
                return 5;
            case ApiException.WEBAPI_NO_SHARE_LIB_PERMISSION:
                return 7;
            default:
                return 1;
        }
    }

    public void cancelPhotoBackup() {
        // The volatile field is read once into a local, so a doPhotoBackup that finishes at the
        // same moment and sets it to null can't make the check and the call see different values.
        BackupWork work = mBackupWork;
        if (work != null) {
            work.cancel();
        }
    }

    public List<ItemListVo.ItemVo> getItemList() throws WorkException {
        prepare();
        return run(new ApiItemList().setAsList()).getData().getList();
    }

    /**
     * Logs out of the NAS and forgets the stored login.
     */
    public void logout() {
        try {
            prepare();
            run(new ApiAuth().setAsLogout(mContext.getPackageName()));
        } catch (WorkException e) {
            SynoLog.e(LOG_TAG, "logout", e);
        }
        synchronized (this) {
            mLoginInfo = null;
        }
        mCookieStore.removeAll();
        mConnectionDataStore.clearConnectionFile();
    }

    /**
     * The interceptor reads mItem from the request's tag to wrap the upload body.
     */
    private static class BackupWork extends AbstractApiRequestWork<UploadVo> {
        private final String mFolderName;
        private final BackupItem mItem;

        BackupWork(WorkEnvironment workEnvironment, String folderName, BackupItem item) {
            super(workEnvironment);
            mFolderName = folderName;
            mItem = item;
        }

        @Override
        protected ApiRequestCall<UploadVo> onPrepareRequestCall() {
            return new ApiBackupPhoto().setAsUpload(mFolderName, mItem);
        }
    }

    private static class UploadVo extends BaseVo {
        /**
         * Gson fills data and its id from the answer's JSON fields "data" and "id".
         */
        @SerializedName("data")
        private Data data;

        Data getData() {
            return data;
        }

        static class Data {
            @SerializedName("id")
            private int mId;
        }
    }

    /**
     * A request method named by its toString, which is how ApiRequest.Method is given here.
     */
    private static class NamedMethod implements ApiRequest.Method {
        private final String mName;

        NamedMethod(String name) {
            mName = name;
        }

        @Override
        public String toString() {
            return mName;
        }
    }

    private static class ApiUserSettings extends ApiRequest {
        ApiUserSettings() {
            super(API_USER_SETTINGS);
        }

        ApiRequestCall<UserSettingsVo> setAsGet() {
            setApiMethod(new NamedMethod("get"));
            return generateCall(UserSettingsVo.class);
        }
    }

    private static class ApiBackupPhoto extends ApiRequest {
        ApiBackupPhoto() {
            super(API_BACKUP_PHOTO);
        }

        ApiRequestCall<UploadVo> setAsUpload(String folderName, BackupItem item) {
            setApiMethod(new NamedMethod("upload"));
            putParam("folder", folderName);
            // The file param is named after the item's file name, with the item's file as its
            // value.
            putParam(item.getFileName(), item.getFileBody().getFile());
            return generateCall(UploadVo.class);
        }
    }

    private static class ApiItemList extends ApiRequest {
        ApiItemList() {
            super(API_BACKUP_ITEM);
        }

        ApiRequestCall<ItemListVo> setAsList() {
            setApiMethod(new NamedMethod("list"));
            return generateCall(ItemListVo.class);
        }
    }
}
