package com.zalvono.sylib.syapi.webapi.net.exceptions.interpreters;

import android.content.Context;

import com.zalvono.sylib.syapi.webapi.net.exceptions.NotLoginException;
import com.zalvono.sylib.syapi.webapi.net.exceptions.WebApiErrorException;
import com.zalvono.sylib.syapi.webapi.request.ApiRequest;
import com.zalvono.sylib.syapi.webapi.request.WebApiError;
import com.zalvono.sylib.syhttp.exceptions.CertificateFingerprintException;

public class WebApiErrorInterpreter {

    public static final int WEBAPI_AUTH_ERR_INVALID = 400; //common error for login
    public static final int WEBAPI_AUTH_ERR_OTP_REQUIRE = 403; //require OTP code
    public static final int WEBAPI_AUTH_ERR_OTP_INVALID = 404; //invalid OTP code
    public static final int WEBAPI_AUTH_ERR_PORTAL_PORT_INVALID = 405; //invalid port for auth portal
    public static final int WEBAPI_AUTH_ERR_OTP_ENFORCED = 406; //OTP is enforced
    public static final int WEBAPI_AUTH_ERR_MAX_TRIES = 407; //number of account authentication exceeds threshold
    protected static final int INTERNAL_ERR__BASE = 29000000;
    /**
     * 29000000 + 20400 = 29020400, so the certificate-differ code is 29020401.
     */
    private static final int INERNAL_AUTH_ERR__BASE = INTERNAL_ERR__BASE + 20400;
    public static final int INERNAL_AUTH_ERR__CERTIFICATE_DIFFER = INERNAL_AUTH_ERR__BASE + 1;

    private Context mContext;
    private ApiRequest mApiRequest;

    public WebApiErrorInterpreter(Context context, ApiRequest apiRequest){
        mContext = context;
        mApiRequest = apiRequest;
    }

    final protected Context getContext() {
        return mContext;
    }

    final protected ApiRequest getApiRequest() {
        return mApiRequest;
    }

    public WebApiErrorException interpreteAsWebApiErrorException(int errorCode){
        Context context = getContext();
        ApiRequest apiRequest = getApiRequest();

        WebApiError rError = apiRequest.getError(context, errorCode);
        // These codes produce a NotLoginException so callers can use its login predicates; all
        // others give a plain WebApiErrorException. The internal codes here overlap only partly
        // with isNetworkError: RELAY_OTHERS is listed here, while NO_NETWORK and CONNECT_NOT_SET
        // are not.
        WebApiErrorException webApiErrorException;
        // internal network error codes and login errors
        if(errorCode == ApiRequest.INTERNAL_NETWORK_ERR__RELAY_TUNNEL_DISABLE ||
           errorCode == ApiRequest.INTERNAL_NETWORK_ERR__QUICK_CONNECT_ID_NOT_FOUND ||
           errorCode == ApiRequest.INTERNAL_NETWORK_ERR__QUICK_CONNECT_NO_SERVER_INFO ||
           errorCode == ApiRequest.INTERNAL_NETWORK_ERR__RELAY_OTHERS ||
           errorCode == WEBAPI_AUTH_ERR_INVALID ||
           errorCode == WEBAPI_AUTH_ERR_OTP_REQUIRE ||
           errorCode == WEBAPI_AUTH_ERR_OTP_INVALID ||
           errorCode == WEBAPI_AUTH_ERR_PORTAL_PORT_INVALID ||
           errorCode == WEBAPI_AUTH_ERR_OTP_ENFORCED ||
           errorCode == WEBAPI_AUTH_ERR_MAX_TRIES) {
            webApiErrorException = new NotLoginException(rError);
        } else {
            webApiErrorException = new WebApiErrorException(rError);
        }
        return webApiErrorException;
    }

    /**
     * Only CertificateFingerprintException is translated. Any other exception returns null, which
     * callers must handle.
     */
    public WebApiErrorException interpreteAsWebApiErrorException(Exception exception){
        WebApiErrorException webApiErrorException = null;
        Context context = mContext;

        if (exception instanceof CertificateFingerprintException) {
            // The internal certificate-differ code is used to look up the error text. The original
            // exception is kept for its fingerprint.
            WebApiError rError = mApiRequest.getError(context, INERNAL_AUTH_ERR__CERTIFICATE_DIFFER);
            webApiErrorException = new NotLoginException(rError, (CertificateFingerprintException) exception);
        }

        return webApiErrorException;
    }
}
