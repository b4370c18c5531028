package com.zalvono.sylib.syapi.sns;

import android.content.Context;
import android.os.Build;

import com.zalvono.sylib.syapi.sns.request.SnsRequest;
import com.zalvono.sylib.syapi.sns.request.SnsRequestCall;
import com.zalvono.sylib.syapi.sns.response.SnsResponseVo;
import com.zalvono.sylib.syapi.webapi.net.ApiRequestCall;
import com.zalvono.sylib.syapi.webapi.net.exceptions.NoApiException;
import com.zalvono.sylib.syapi.webapi.vos.response.BasicResponseVo;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public abstract class SnsClient {
    public abstract <ResultVo extends BasicResponseVo> ResultVo doWebApiRequest(ApiRequestCall<ResultVo> requestCall) throws NoApiException, IOException;

    /**
     * The helper passes the full register URL, site plus "register.php", as strSite.
     */
    public abstract <RequestParamsType extends SnsRequest, ResponseType extends SnsResponseVo> ResponseType doSnsRequest(String strSite, SnsRequestCall<RequestParamsType, ResponseType> request);

    public SnsDeviceInfo generateSnsPairClient() {
        SnsDeviceInfo clientInfo = new SnsDeviceInfo(Build.MODEL, getAppVersion(), Build.VERSION.RELEASE);
        clientInfo.setModel(Build.MODEL);
        return clientInfo;
    }

    /**
     * Get the application package name.
     *
     * @return The application package name.
     */
    protected abstract String getAppName();

    /**
     * Get the application version.
     *
     * @return The application version.
     */
    protected abstract String getAppVersion();

    /**
     * Get the application context to reach Android framework.
     *
     * @return The application context.
     */
    protected abstract Context getContext();

    /**
     * Get the service registration ID.
     *
     * @return The service registration ID
     */
    protected abstract String getRegistrationId();

    /**
     * Get UUID of the application.
     *
     * @return The UUID.
     */
    public abstract String getUUID();

    /**
     * Get the service providers.
     *
     * @return The service providers.
     */
    @ServiceProvider protected abstract int getServiceProvider();

    /**
     * Returns a 32-character lowercase hex MD5 digest of str. A null str throws
     * NullPointerException.
     */
    protected String getMd5Hash(final String str) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, which is UTF-8 on Android.
            byte[] array = md.digest(str.getBytes());
            // Signum 1 reads the digest as unsigned, so a leading byte of 0x80 or higher does not
            // produce a negative number.
            BigInteger number = new BigInteger(1, array);
            // zero-padded 32-digit hex digest
            return String.format(Locale.ENGLISH, "%032x", number);
        } catch (NoSuchAlgorithmException e) {
            // Falls back to the unhashed input, so callers cannot rely on a 32-character result.
            return str;
        }
    }
}
