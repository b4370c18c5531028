/*
 * An unchecked exception that carries an integer error code and an optional array of extra values.
 * The negative constants name connection and session failures, 0 is SUCCESS, and the positive ones
 * name web API results. Static helpers group codes as permission errors and turn upload codes into
 * localized messages.
 */
package com.zalvono.moments.network;

import android.content.Context;

import com.zalvono.moments.R;

public class ApiException extends RuntimeException {

    public final static int NO_CONNECTIVITY = -1;
    public final static int FAILED_CONNECTION = -2;
    public final static int SSL_NOT_TRUSTED = -3;
    public final static int CERTIFICATE_FINGERPRINT = -4;
    public final static int RELAY_EXCEPTION = -5;
    public final static int LOGIN_RESPONSE_INCORRECT = -6;
    public final static int DESTINATION_NOT_FOUND = -7;
    public final static int SESSION_TIMEOUT = -8;

    public static final int SUCCESS = 0;
    public static final int UNKNOWN = 1;
    public static final int WEBAPI_ERROR = 2;
    public static final int WEBAPI_NO_SUCH_API = 102;
    public static final int WEBAPI_NO_PERMISSION = 105;
    public static final int CORE_SID_NOT_FOUND = 119;
    public static final int WEBAPI_NO_APP_PRIVILEGE = 160;
    public static final int WEBAPI_HOME_FOLDER_DISABLED = 602;
    public static final int WEBAPI_ACCOUNT_DISABLED = 603;
    public static final int WEBAPI_UPLOAD_SPACE_NOTE_ENOUGH = 604;
    public static final int WEBAPI_UPLOAD_FORMAT_UNSUPPORTED = 620;
    public static final int WEBAPI_DIFF_DB_UPGRADING = 600;
    public static final int WEBAPI_DIFF_OUT_OF_SYNC = 700;
    public static final int WEBAPI_NO_SHARE_LIB_PERMISSION = 801;

    /**
     * Protected, so subclasses can set or change the code directly.
     */
    protected int mErrorCode;
    /**
     * Null when the one-argument constructor is used; getAdditional hands back this same array.
     */
    private Object[] additional;

    public int getErrorCode() {
        return mErrorCode;
    }

    public Object[] getAdditional() {
        return additional;
    }

    public ApiException(int code, Object[] addtional) {
        mErrorCode = code;
        this.additional = addtional;
    }

    public ApiException(int code) {
        this(code, null);
    }

    public boolean isNoPermissionError() {
        return isNoPermissionError(mErrorCode);
    }

    public boolean isNoSuchApiError() {
        return mErrorCode == WEBAPI_NO_SUCH_API;
    }

    /**
     * Only SSL_NOT_TRUSTED and WEBAPI_UPLOAD_SPACE_NOTE_ENOUGH have their own strings. Every other
     * code, for example 620 or even SUCCESS, gives R.string.error_unknown.
     */
    public static String interpretUploadErrorCode(Context context, int code) {
        switch (code) {
            case ApiException.SSL_NOT_TRUSTED:
                return context.getString(R.string.error_ssl);
            case ApiException.WEBAPI_UPLOAD_SPACE_NOTE_ENOUGH:
                return context.getString(R.string.error_space_not_enough);
            default:
                return context.getString(R.string.error_unknown);
        }
    }

    @Override
    public String toString() {
        // Only the number is included, e.g. a code of 105 gives "api exception: 105".
        return "api exception: " + mErrorCode;
    }

    /**
     * True for exactly 105, 119 and 160; every other code, negative ones included, is false.
     */
    public static boolean isNoPermissionError(int errorCode) {
        switch (errorCode) {
            case WEBAPI_NO_PERMISSION:
            case CORE_SID_NOT_FOUND:
            case WEBAPI_NO_APP_PRIVILEGE:
                return true;
            default:
                return false;
        }
    }

}
