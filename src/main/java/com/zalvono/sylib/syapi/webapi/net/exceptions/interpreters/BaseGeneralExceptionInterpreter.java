/*
 * Turns an exception into a user-facing message. A WebApiErrorException shows the server error's
 * text, or an error-with-code string for permission errors. Other exceptions are looked up by
 * exact class in a fixed table of resource IDs. A lookup miss is logged and falls back to the
 * generic system-error string. Subclasses reuse getResIdForConnectionException and override
 * interpreteWebApiErrorException to change the wording.
 */
package com.zalvono.sylib.syapi.webapi.net.exceptions.interpreters;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.util.Log;

import com.zalvono.sylib.syapi.webapi.net.exceptions.NoApiException;
import com.zalvono.sylib.syapi.webapi.net.exceptions.WebApiErrorException;
import com.zalvono.sylib.syapi.webapi.request.WebApiError;
import com.zalvono.sylib.syapi_common.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

public class BaseGeneralExceptionInterpreter extends BaseExceptionInterpreter {

	private static final String LOG_TAG = BaseGeneralExceptionInterpreter.class.getSimpleName();

	/**
	 * Keyed by exact class; the map is built once in the static block and then wrapped read-only.
	 */
	private static final Map<Class<?>, Integer> exceptionMap;
    static {
         Map<Class<?>, Integer> map = new HashMap<Class<?>, Integer>(){{
             put(ConnectException.class, R.string.error_network_not_available);
             put(SocketTimeoutException.class, R.string.error_timeout);
             put(SocketException.class, R.string.error_network_not_available);
             put(UnknownHostException.class, R.string.error_network_not_available);
             put(NetworkErrorException.class, R.string.error_network_not_available);
             put(NoApiException.class, R.string.error_network_not_available);
             put(FileNotFoundException.class, R.string.error_file_not_found);
             // Only a plain IOException matches this entry. Subclasses without their own entry,
             // such as EOFException, do not, because the lookup uses getClass rather than
             // instanceof.
             put(IOException.class, R.string.error_network_not_available);
             put(CertificateException.class, R.string.error_ssl);
             put(SignatureException.class, R.string.error_ssl);
             put(NoSuchProviderException.class, R.string.error_ssl);
             put(InvalidKeyException.class, R.string.error_ssl);
             put(NoSuchAlgorithmException.class, R.string.error_ssl);
             put(SSLHandshakeException.class, R.string.error_ssl);
             put(SSLException.class, R.string.error_ssl);
         }};
        exceptionMap = Collections.unmodifiableMap(map);

    }

    public BaseGeneralExceptionInterpreter(Context context) {
		super(context);
	}

	@Override
	public String interpreteException(Exception exception) {
		String errorMessage;

		// Stays the system-error text unless the table maps the exception's class to another
		// resource.
		String errorDefault = getString(R.string.error_system);
		if (exception instanceof WebApiErrorException) {
			WebApiErrorException webApiErrorException = (WebApiErrorException)exception;
			errorMessage = interpreteWebApiErrorException(webApiErrorException);
		} else {
			// Passing error_system as the default lets a miss be detected by comparing against it.
			// For example, SocketTimeoutException maps to error_timeout and replaces the default.
			int errorId = getResIdForConnectionException(exception, R.string.error_system);
			if (errorId != R.string.error_system) {
				errorDefault = getString(errorId);
			}
			errorMessage = errorDefault;
		}
		return errorMessage;
	}

    protected String interpreteWebApiErrorException(WebApiErrorException webApiErrorException) {
        WebApiError webApiError = webApiErrorException.getWebApiError();
        // Permission errors show a formatted string carrying the numeric code instead of the
        // server's message.
        if (webApiError.isNoPermissionError()) {
            return getString(R.string.error_with_code, webApiError.getErrorCode());
        } else {
            return webApiErrorException.getErrorMessage();
        }
    }

	final protected int getResIdForConnectionException(Exception exception, int defaultReturn) {
		int id = defaultReturn;
		Class<?> e = exception.getClass();
		// There is no superclass walk: an SSLPeerUnverifiedException, a subclass of SSLException,
		// misses and gets the default.
		if (exceptionMap.containsKey(e)) {
			id = exceptionMap.get(e);
		} else {
			// Each miss is logged with its stack trace, so unmapped exceptions show up in the log.
			Log.e(LOG_TAG, "getErrInfo: ", exception);
		}
		return id;
	}

}
