/*
 * Wraps a login-related WebApiError, and can also carry the certificate-fingerprint failure behind
 * it. It answers yes/no questions about that error. Most predicates read the stored error through
 * getWebApiError, null-check it and forward to the matching check on it. isQuickConnectFailed
 * folds three of those checks into one answer. The login interpreter calls these predicates in a
 * fixed order to pick a message.
 */
package com.zalvono.sylib.syapi.webapi.net.exceptions;

import com.zalvono.sylib.syapi.webapi.request.WebApiError;
import com.zalvono.sylib.syhttp.exceptions.CertificateFingerprintException;

public class NotLoginException extends WebApiErrorException {

	/**
	 * Set only by the two-argument constructor. Null means the failure was not a certificate
	 * mismatch, and isCertificateDiffer relies on that.
	 */
	private CertificateFingerprintException mCertificateFingerprintException;

	public NotLoginException(WebApiError headerError)
	{
		super(headerError);
		// When assertions are enabled, construction fails if the error is not a login error; when
		// they are disabled, nothing is checked.
		assert getWebApiError().isLoginError();
	}

	public NotLoginException(WebApiError headerError, CertificateFingerprintException certificateDifferException){
		// Delegates to the one-argument constructor, so the login-error assertion also runs on
		// this path.
		this(headerError);

		mCertificateFingerprintException = certificateDifferException;
	}

	@Override
	public WebApiError getWebApiError() {
		return super.getWebApiError();
	}

	public boolean isCertificateDiffer() {
		return mCertificateFingerprintException != null;
	}

	public CertificateFingerprintException getCertificateFingerprintException() {
		return mCertificateFingerprintException;
	}

	/**
	 * True when the relay tunnel is disabled, the quick-connect ID is not found, or there is no
	 * server info. The short login message treats all three as one network failure.
	 */
	public boolean isQuickConnectFailed() {
		return isRelayTunnelDisabled() || isQuickConnectIdNotFound() || isQuickConnectNoServerInfo();
	}

    public boolean isRelayTunnelDisabled() {
        WebApiError rError = getWebApiError();
        return rError != null && rError.isRelayTunnelDisabled();
    }

    public boolean isQuickConnectIdNotFound() {
        WebApiError rError = getWebApiError();
        return rError != null && rError.isQuickConnectIdNotFound();
    }

    public boolean isQuickConnectNoServerInfo() {
        WebApiError rError = getWebApiError();
        return rError != null && rError.isQuickConnectNoServerInfo();
    }

    public boolean isAuthFail() {
        WebApiError rError = getWebApiError();
        return rError != null && rError.isAuthFail();
    }

    public boolean isOtpError() {
        WebApiError rError = getWebApiError();
        return rError != null && rError.isOTPError();
    }

    public boolean isOtpRequire() {
        WebApiError rError = getWebApiError();
        return rError != null && rError.isOtpRequire();
    }

    public boolean isOtpInvalid() {
        WebApiError rError = getWebApiError();
        return rError != null && rError.isOtpInvalid();
    }

    public boolean isOtpForced() {
        WebApiError rError = getWebApiError();
        return rError != null && rError.isOtpForced();
    }

    public boolean isInvalidPortalPort() {
        WebApiError rError = getWebApiError();
        return rError.isInvalidPortalPort();
    }

    public boolean isMaxTries() {
        WebApiError rError = getWebApiError();
        return rError != null && rError.isMaxTries();
    }

    public boolean isPwdExpiredCantChange() {
        WebApiError rError = getWebApiError();
        return rError != null && rError.isPwdExpiredCantChange();
    }

    public boolean isPwdExpired() {
        WebApiError rError = getWebApiError();
        return rError != null && rError.isPwdExpired();
    }

    public boolean isPwdMustChange() {
        WebApiError rError = getWebApiError();
        return rError != null && rError.isPwdMustChange();
    }

    public boolean isAccLocked() {
        WebApiError rError = getWebApiError();
        return rError != null && rError.isAccLocked();
    }
}
