/*
 * Builds login and logout calls for the SYNO.API.Auth API. setAsLogin installs a version computer
 * that picks the highest supported version of 6, 5 and 4, falling back to 1. It adds client time
 * and session as plain parameters. Account, password, device name and the optional OTP and
 * device-token fields go through EncryptionCipherData, and only its output is added as parameters.
 * setAsLogout only sets the method and session. Auth error codes 400 to 411 are added on top of
 * the shared error table, and a SystemFacade supplies the device model and clock so tests can
 * replace them.
 */
package com.zalvono.sylib.syapi.webapi.request;

import android.content.Context;
import android.text.TextUtils;

import com.google.common.annotations.VisibleForTesting;
import com.zalvono.sylib.syapi.webapi.data.EncryptionCipherData;
import com.zalvono.sylib.syapi.webapi.data.LoginData;
import com.zalvono.sylib.syapi.webapi.misc.RealSystemFacade;
import com.zalvono.sylib.syapi.webapi.misc.SystemFacade;
import com.zalvono.sylib.syapi.webapi.net.Api;
import com.zalvono.sylib.syapi.webapi.net.ApiRequestCall;
import com.zalvono.sylib.syapi.webapi.vos.response.BasicResponseVo;
import com.zalvono.sylib.syapi.webapi.vos.response.LoginResponseVo;
import com.zalvono.sylib.syapi_common.R;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ApiAuth extends ApiRequest {

    private static final String API_NAME = "SYNO.API.Auth";

    private static final String METHOD_NAME_LOGIN = "login";
    private static final String METHOD_NAME_LOGOUT = "logout";

    private static final String PARAM_KEY_ACCOUNT = "account";
    private static final String PARAM_KEY_PASSWD = "passwd";
    private static final String PARAM_KEY_SESSION = "session";
    private static final String PARAM_KEY_CLIENT_TIME = "client_time";
    private static final String PARAM_KEY_OTP_CODE = "otp_code";
    private static final String PARAM_KEY__DEVICE_NAME = "device_name";
    private static final String PARAM_KEY__DEVICE_ID = "device_id";
    private static final String PARAM_KEY__ENABLE_DEVICE_TOKEN = "enable_device_token";
    private static final String PARAM_KEY__ENABLE_DEVICE_TOKEN__VALUE_YES = "yes";
    private static final String PARAM_KEY__ENABLE_DEVICE_TOKEN__VALUE_NO = "no";

    private static final String DEVICE_NAME_FORMAT = "%s - %s";

    /**
     * The login version computer tries these newest first: 6, then 5, then 4, else 1.
     */
    private static final int API_VERSION = 1;
    private static final int API_VERSION_PORTAL = 4;
    private static final int API_VERSION_OTP_ENFORCED = 5;
    public static final int API_VERSION_OTP_REMEMBER_DEVICE = 6;

    /**
     * Server codes specific to login, each registered with a message in createErrorBuilder.
     */
    public static final int WEBAPI_AUTH_ERR_INVALID = 400;
    public static final int WEBAPI_AUTH_ERR_DISABLED = 401;
    public static final int WEBAPI_AUTH_ERR_PRIVILEGE = 402;
    public static final int WEBAPI_AUTH_ERR_OTP_REQUIRE = 403;
    public static final int WEBAPI_AUTH_ERR_OTP_INVALID = 404;
    public static final int WEBAPI_AUTH_ERR_PORTAL_PORT_INVALID = 405;
    public static final int WEBAPI_AUTH_ERR_OTP_ENFORCED = 406;
    public static final int WEBAPI_AUTH_ERR_MAX_TRIES = 407;
    public static final int WEBAPI_AUTH_ERR_PWD_EXPIRED_CANT_CHANGE = 408;
    public static final int WEBAPI_AUTH_ERR_PWD_EXPIRED = 409;
    public static final int WEBAPI_AUTH_ERR_PWD_MUST_CHANGE = 410;
    public static final int WEBAPI_AUTH_ERR_ACC_LOCKED = 411;
    /**
     * Internal auth codes use their own block, so CERTIFICATE_DIFFER is 29020401, outside both the
     * server codes and the 29010000 network block.
     */
    private static final int INERNAL_AUTH_ERR__BASE = 29020400;
    public static final int INERNAL_AUTH_ERR__CERTIFICATE_DIFFER = INERNAL_AUTH_ERR__BASE + 1;

    /**
     * toString returns the name sent in the JSON method field, such as login.
     */
    private static enum Method implements AbstractApiRequest.Method {
        LOGIN(METHOD_NAME_LOGIN),
        LOGOUT(METHOD_NAME_LOGOUT);
        ;

        private String value;

        private Method(final String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * Supplies the device model and the current time. Tests replace it through setSystemFacade,
     * which must happen before setAsLogin because that method reads it.
     */
    @VisibleForTesting
    private SystemFacade mSystemFacade = new RealSystemFacade();

    public ApiAuth() {
        super(API_NAME, false);
    }

    /**
     * Starts from the parent's builder and adds the auth codes. getErrorBuilder caches the result
     * for ApiAuth. A disabled account and missing privilege show the same message.
     */
    @Override
    protected WebApiError.Builder createErrorBuilder(final Context context) {
        WebApiError.Builder builder = super.createErrorBuilder(context);
        builder
                .registerError(WEBAPI_AUTH_ERR_INVALID, R.string.error__login__wrong_account_password__action)
                .registerError(WEBAPI_AUTH_ERR_DISABLED, R.string.error__login__no_privilege)
                .registerError(WEBAPI_AUTH_ERR_PRIVILEGE, R.string.error__login__no_privilege)
                .registerError(WEBAPI_AUTH_ERR_OTP_REQUIRE, R.string.error__login__otp_required)
                .registerError(WEBAPI_AUTH_ERR_OTP_INVALID, R.string.error__login__otp_incorrect)
                .registerError(WEBAPI_AUTH_ERR_PORTAL_PORT_INVALID, R.string.error__login__auth_port_invalid)
                .registerError(WEBAPI_AUTH_ERR_OTP_ENFORCED, R.string.error__login__otp_enforced)
                .registerError(WEBAPI_AUTH_ERR_MAX_TRIES, R.string.error__login__max_tries)
                .registerError(WEBAPI_AUTH_ERR_PWD_EXPIRED_CANT_CHANGE, R.string.error_pwd_expired)
                .registerError(WEBAPI_AUTH_ERR_PWD_EXPIRED, R.string.error_pwd_expired)
                .registerError(WEBAPI_AUTH_ERR_PWD_MUST_CHANGE, R.string.error_pwd_must_change)
                .registerError(WEBAPI_AUTH_ERR_ACC_LOCKED, R.string.error_account_locked)
        ;
        return builder;
    }

    @VisibleForTesting
    public void setSystemFacade(final SystemFacade systemFacade) {
        mSystemFacade = systemFacade;
    }

    public ApiRequestCall<LoginResponseVo> setAsLogin(
            final String packageName, final EncryptionCipherData cipherData,
            final LoginData data) {
        // Replaces the default version computer on this object, and it stays in effect for later
        // calls, including setAsLogout on the same instance. For example, an Api that supports 5
        // and 4 but not 6 gets version 5.
        setVersionComputer(new VersionComputer() {
            @Override
            public int computeVersion(Api api) {
                final Api authApi = api;
                final int version;
                if (authApi.supportVersion(API_VERSION_OTP_REMEMBER_DEVICE)) {
                    version = API_VERSION_OTP_REMEMBER_DEVICE;
                }
                else if (authApi.supportVersion(API_VERSION_OTP_ENFORCED)) {
                    version = API_VERSION_OTP_ENFORCED;
                } else if (authApi.supportVersion(API_VERSION_PORTAL)) {
                    version = API_VERSION_PORTAL;
                } else {
                    version = API_VERSION;
                }
                return version;
            }
        });
        final String mThinModelName = mSystemFacade.model();
        // The device name is the model, a dash and a fixed application label, so model X becomes
        // "X - " followed by that label.
        final String mDeviceName = String.format(ApiAuth.DEVICE_NAME_FORMAT, mThinModelName, "MailPlus");
        setApiMethod(Method.LOGIN);
        // Integer division drops the milliseconds, so 12,345,678 ms gives 12,345. The same value
        // is sent as client_time and passed to encrypt below.
        final int clientTime = (int) (mSystemFacade.currentTimeMillis() / 1000); // Notice: unit is second

        // These two parameters go out unencrypted, unlike the credential list built next.
        putParam(PARAM_KEY_CLIENT_TIME, clientTime);
        putParam(PARAM_KEY_SESSION, packageName);

        // Entries are added in this order: account, passwd, device_name, then the optional
        // otp_code, enable_device_token and device_id. The whole list is handed to encrypt at
        // once.
        final List<Map.Entry<String, String>> paramEntryList = new ArrayList<>();
        paramEntryList.add(new AbstractMap.SimpleEntry<>(PARAM_KEY_ACCOUNT, data.getAccount()));
        paramEntryList.add(new AbstractMap.SimpleEntry<>(PARAM_KEY_PASSWD, data.getPassword()));
        paramEntryList.add(new AbstractMap.SimpleEntry<>(PARAM_KEY__DEVICE_NAME, mDeviceName));

        // OTP fields are added only when a code was entered. The trust flag is added only when
        // enabled, so when present its value is always yes, and a disabled flag is simply left
        // out.
        if (!TextUtils.isEmpty(data.getOtpCode())) {
            paramEntryList.add(new AbstractMap.SimpleEntry<>(PARAM_KEY_OTP_CODE, data.getOtpCode()));
            final boolean enableDeviceToken = data.isEnableTrustDevice();
            final String sEnableDeviceToken = enableDeviceToken ?
                    PARAM_KEY__ENABLE_DEVICE_TOKEN__VALUE_YES :
                    PARAM_KEY__ENABLE_DEVICE_TOKEN__VALUE_NO;
            if (enableDeviceToken) {
                paramEntryList.add(new AbstractMap.SimpleEntry<>(
                        PARAM_KEY__ENABLE_DEVICE_TOKEN, sEnableDeviceToken));
            }
        }
        // The device id is added whenever a device token is present, whether or not an OTP code
        // was given.
        final boolean isWithDeviceToken = !TextUtils.isEmpty(data.getDeviceToken());
        if (isWithDeviceToken) {
            paramEntryList.add(new AbstractMap.SimpleEntry<>(
                    PARAM_KEY__DEVICE_ID, data.getDeviceToken()));
        }

        // Only the pairs returned here become parameters; the plain entries in paramEntryList are
        // never added directly.
        final List<Map.Entry<String, String>> resultList =cipherData.encrypt(paramEntryList, clientTime);

        for (final Map.Entry<String, String> entry: resultList) {
            putParam(entry.getKey(), entry.getValue());
        }

        // The returned call parses the reply as LoginResponseVo.
        return generateCall(LoginResponseVo.class);
    }

    /**
     * Sends the package name as session, the same kind of value setAsLogin sends. Any version
     * computer left by an earlier setAsLogin on this instance still applies.
     */
    public ApiRequestCall<BasicResponseVo> setAsLogout(final String packageName) {
        setApiMethod(Method.LOGOUT);
        putParam(PARAM_KEY_SESSION, packageName);
        return generateCall(BasicResponseVo.class);
    }

}
