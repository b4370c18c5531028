package com.zalvono.sylib.syapi.webapi.net.exceptions;

import com.zalvono.sylib.syapi.webapi.request.WebApiError;

public class WebApiErrorException extends NetException {
	
	private int mErrorCode;
	private WebApiError mWebApiError;
	
	/**
	 * The error code is copied once at construction. isNetworkError compares against this copy.
	 */
	public WebApiErrorException(WebApiError rError)
	{
		mErrorCode = rError.getErrorCode();
		mWebApiError = rError;
	}
		
	// internal network error codes
	public boolean isNetworkError() {
		return mErrorCode == 29010002 ||
			   mErrorCode == 29010001 ||
			   mErrorCode == 29010003 ||
			   mErrorCode == 29010004 ||
			   mErrorCode == 29010005;
	}

    public boolean isNoPermissionError() {
        WebApiError rError = getWebApiError();
        return rError != null && rError.isNoPermissionError();
    }

	/**
	 * The full WebApiError text. getErrorMessage returns only the error's own message.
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
