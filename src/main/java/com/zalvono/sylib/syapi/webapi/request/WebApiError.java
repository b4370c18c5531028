/*
 * Describes a failed web API request by its code, its message and the API and method names.
 * Builder maps codes to handlers, and build picks either the handler's message or a generic text
 * containing the code. The is methods sort codes into auth, OTP, password, permission and network
 * groups, and isLoginError joins several of these groups.
 */
package com.zalvono.sylib.syapi.webapi.request;

import android.content.Context;

import com.zalvono.sylib.syapi_common.R;

import java.util.HashMap;
import java.util.Map;

public class WebApiError {

	// WebApi Error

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

	// Internal Error
	private static final int INERNAL_AUTH_ERR__BASE = 29020400;
	/**
	 * Evaluates to 29020401, one above the internal base.
	 */
	public static final int INERNAL_AUTH_ERR__CERTIFICATE_DIFFER = INERNAL_AUTH_ERR__BASE + 1;

	public static class Builder {

		/**
		 * Keyed by error code; build reads it, and both registerError overloads add to it.
		 */
		Map<Integer, ErrorHandler> mErrorHandlerMap = new HashMap<Integer, ErrorHandler>();

		private Context mContext;

		public Builder(Context context) {
			// Keeps the application context rather than the one passed in, so the builder does not
			// hold a shorter-lived context such as an activity.
			mContext = context.getApplicationContext();
		}

		public Builder registerError(int errorCode, int resId) {
			// The string is resolved once at registration, so every error built for this code gets
			// the same text. Duplicate codes fail only with assertions enabled; otherwise the
			// later put replaces the earlier handler.
			assert !mErrorHandlerMap.containsKey(errorCode);
			mErrorHandlerMap.put(errorCode,
					new FixMessageErrorHandler(mContext.getString(resId)));
			return this;
		}

		public Builder registerError(int errorCode, ErrorHandler errorHandler) {
			assert errorHandler != null;
			assert !mErrorHandlerMap.containsKey(errorCode);
			mErrorHandlerMap.put(errorCode, errorHandler);
			return this;
		}

		public WebApiError build(AbstractApiRequest apiRequest, int errorCode) {
			String apiName = apiRequest.getApiName();
			String methodName = apiRequest.getMethod();

			// Default text built from the code; for example, an unregistered 402 gets
			// error_with_code formatted with 402.
			String msg = mContext.getString(R.string.error_with_code,
					errorCode);

			if (mErrorHandlerMap.containsKey(errorCode)) {
				ErrorHandler errorHandler = mErrorHandlerMap.get(errorCode);
				// A code mapped to null, which is possible when assertions are off, keeps the
				// default text.
				if (errorHandler != null) {
					msg = errorHandler.getErrorMessage();
				}
			}
			return new WebApiError(apiName, methodName, errorCode, msg);
		}
	}



	private int mErrorCode;
	private String mMessage;
	private String mApiName;
	private String mMethodName;

	private WebApiError(String apiName, String methodName, int errorCode, String message) {
		mApiName = apiName;
		mMethodName = methodName;
		mErrorCode = errorCode;
		mMessage = message;
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	public String getMessage() {
		return mMessage;
	}

	/**
	 * Replaces the message chosen by Builder.build.
	 */
	public void setMessage(String msg) {
		mMessage = msg;
	}

	/**
	 * True for the certificate-differ code, the three permission codes, 400, the OTP codes 403,
	 * 404 and 406, and 407; the portal port, password and locked-account codes do not count.
	 */
	public boolean isLoginError() {
		return isCertificateDiffer()
				|| isNoPermissionError() || isAuthFail()
				|| isOTPError() || isMaxTries();
	}

	public boolean isCertificateDiffer() {
		return getErrorCode() == WebApiError.INERNAL_AUTH_ERR__CERTIFICATE_DIFFER;
	}

	public boolean isRelayTunnelDisabled(){
		return getErrorCode() == AbstractApiRequest.INTERNAL_NETWORK_ERR__RELAY_TUNNEL_DISABLE;
	}

	public boolean isQuickConnectIdNotFound(){
		return getErrorCode() == AbstractApiRequest.INTERNAL_NETWORK_ERR__QUICK_CONNECT_ID_NOT_FOUND;
	}

	public boolean isQuickConnectNoServerInfo(){
		return getErrorCode() == AbstractApiRequest.INTERNAL_NETWORK_ERR__QUICK_CONNECT_NO_SERVER_INFO;
	}

	public boolean isNoPermissionError() {
		return getErrorCode() == AbstractApiRequest.WEBAPI_ERR_SID_NOT_FOUND || getErrorCode() == AbstractApiRequest.WEBAPI_ERR_NO_PERMISSION
				|| getErrorCode() == AbstractApiRequest.WEBAPI_ERR_NO_APPPRIVILEGE;
	}

	public boolean isAuthFail() {
		return getErrorCode() == WEBAPI_AUTH_ERR_INVALID;
	}

	public boolean isOTPError() {
		return isOtpRequire() || isOtpInvalid() || isOtpForced();
	}

	public boolean isOtpRequire() {
		return getErrorCode() == WEBAPI_AUTH_ERR_OTP_REQUIRE;
	}

	public boolean isOtpInvalid() {
		return getErrorCode() == WEBAPI_AUTH_ERR_OTP_INVALID;
	}

	public boolean isInvalidPortalPort() {
		return getErrorCode() == WEBAPI_AUTH_ERR_PORTAL_PORT_INVALID;
	}

	public boolean isOtpForced() {
		return getErrorCode() == WEBAPI_AUTH_ERR_OTP_ENFORCED;
	}

	public boolean isMaxTries() {
		return getErrorCode() == WEBAPI_AUTH_ERR_MAX_TRIES;
	}

	public boolean isPwdExpiredCantChange() {
		return getErrorCode() == WEBAPI_AUTH_ERR_PWD_EXPIRED_CANT_CHANGE;
	}

	public boolean isPwdExpired() {
		return getErrorCode() == WEBAPI_AUTH_ERR_PWD_EXPIRED;
	}

	public boolean isPwdMustChange() {
		return getErrorCode() == WEBAPI_AUTH_ERR_PWD_MUST_CHANGE;
	}

	public boolean isAccLocked() {
		return getErrorCode() == WEBAPI_AUTH_ERR_ACC_LOCKED;
	}

	@Override
	public String toString() {
		// For example, code 402 on API a with method b gives "Error(402) by request(a, b)".
		return String.format("Error(%d) by request(%s, %s)", getErrorCode(), mApiName, mMethodName);
	}

	public interface ErrorHandler {
		String getErrorMessage();
	}

	public static class FixMessageErrorHandler implements ErrorHandler {
		String mErrorMessage;

		/**
		 * Package-private, so outside this package fixed messages come from registerError with a
		 * resource id.
		 */
		FixMessageErrorHandler(String errorMessage) {
			mErrorMessage = errorMessage;
		}

		@Override
		public String getErrorMessage() {
			return mErrorMessage;
		}
	}
}
