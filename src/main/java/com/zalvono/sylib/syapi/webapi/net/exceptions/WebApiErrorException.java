/*
 * Carries a WebApiError as an exception. It caches the error's numeric code for network checks and
 * uses the error's text for messages.
 */
package com.zalvono.sylib.syapi.webapi.net.exceptions;

import com.zalvono.sylib.syapi.webapi.request.ApiRequest;
import com.zalvono.sylib.syapi.webapi.request.WebApiError;

public class WebApiErrorException extends NetException {
	
	private int mErrorCode;
	private WebApiError mWebApiError;
	
	public WebApiErrorException(WebApiError rError)
	{
		// Reads the code immediately, so a null error fails here with a NullPointerException.
		mErrorCode = rError.getErrorCode();
		mWebApiError = rError;
	}
		
	// internal network error codes
	public boolean isNetworkError() {
		// Compares the cached code with five internal constants; any other code yields false.
		return mErrorCode == ApiRequest.INTERNAL_NETWORK_ERR__CONNECT_NOT_SET ||
			   mErrorCode == ApiRequest.INTERNAL_NETWORK_ERR__NO_NETWORK ||
			   mErrorCode == ApiRequest.INTERNAL_NETWORK_ERR__RELAY_TUNNEL_DISABLE ||
			   mErrorCode == ApiRequest.INTERNAL_NETWORK_ERR__QUICK_CONNECT_ID_NOT_FOUND ||
			   mErrorCode == ApiRequest.INTERNAL_NETWORK_ERR__QUICK_CONNECT_NO_SERVER_INFO;
	}

    public boolean isNoPermissionError() {
        WebApiError rError = getWebApiError();
        return rError != null && rError.isNoPermissionError();
    }

	/**
	 * getMessage gives the error's full toString form, while getErrorMessage gives only its
	 * message text.
	 */
	@Override
	public String getMessage() {
		return mWebApiError.toString();
	}

	public String getErrorMessage() {
		return mWebApiError.getMessage();
	}

	public WebApiError getWebApiError() {
		return mWebApiError;
	}
}
