/*
 * Produces login-screen messages from exceptions. interpreteException adds cases for JSON parse
 * errors and missing packages to the general mapping, and falls back to network-not-available. The
 * two NotLoginException methods walk the same chain of login predicates in a fixed order. The
 * first true predicate picks either a short status line or a longer message that suggests an
 * action. A relogin flag, fixed at construction, switches the wording for wrong-password errors
 * and, in the long form, for permission errors.
 */
package com.zalvono.sylib.syapi.webapi.net.exceptions.interpreters;

import android.content.Context;

import com.google.gson.JsonSyntaxException;
import com.zalvono.sylib.syapi.webapi.net.exceptions.NoPackageException;
import com.zalvono.sylib.syapi.webapi.net.exceptions.NotLoginException;
import com.zalvono.sylib.syapi.webapi.net.exceptions.WebApiErrorException;
import com.zalvono.sylib.syapi_common.R;
import com.zalvono.sylib.syhttp.exceptions.CertificateFingerprintException;

public class BaseLoginExceptionInterpreter extends BaseGeneralExceptionInterpreter {

    /**
     * True for instances made by generateInstanceForReLogin. It changes only the wording of
     * auth-fail messages and, in the long form, of no-permission messages.
     */
    private boolean mIsRelogin;

    /**
     * Protected, so outside callers go through the two factory methods below.
     */
    protected BaseLoginExceptionInterpreter(Context context, boolean isRelogin) {
        super(context);
        mIsRelogin = isRelogin;
    }

    public static BaseLoginExceptionInterpreter generateInstanceForLogin(Context context) {
        return new BaseLoginExceptionInterpreter(context, false);
    }

    public static BaseLoginExceptionInterpreter generateInstanceForReLogin(Context context) {
        return new BaseLoginExceptionInterpreter(context, true);
    }

    /**
     * Hook for subclasses to change the text shown for a NoPackageException.
     */
    protected String getErrorMessagePackageNotFound() {
        Context context = getContext();
        return context.getString(R.string.error_dsm_related_package_not_found);
    }

    @Override
    public String interpreteException(Exception exception) {
        String errorMessage;
        Context context = getContext();

        String errorDefault = context.getString(R.string.error_system);
        if (exception instanceof WebApiErrorException) {
            WebApiErrorException webApiErrorException = (WebApiErrorException)exception;
            errorMessage = interpreteWebApiErrorException(webApiErrorException);
        } else if (exception instanceof JsonSyntaxException) {// Json Parser Issue
            // A Gson parse failure is reported as a network problem rather than a system error.
            errorMessage = context.getString(R.string.error_network_not_available);
        } else if (exception instanceof NoPackageException) {
            errorMessage = getErrorMessagePackageNotFound();
        } else {
            // Unlike in the general interpreter, the default here is network-not-available. Since
            // no table value is error_system, this branch yields either the mapped string or the
            // network string. For example, an unmapped IllegalStateException gives the network
            // message.
            int errorId = getResIdForConnectionException(exception, R.string.error_network_not_available);
            if (errorId != R.string.error_system) {
                errorDefault = context.getString(errorId);
            }
            errorMessage = errorDefault;
        }
        return errorMessage;
    }

    /**
     * Drops the general class's special case for permission errors: every WebApiErrorException
     * shows the server error's own message.
     */
    @Override
    protected String interpreteWebApiErrorException(WebApiErrorException webApiErrorException) {
        return webApiErrorException.getErrorMessage();
    }

    public String interpreteNotLoginExceptionForShort(NotLoginException notLoginException){//For authentication fail.
        String errorMsg = "";
        // A null exception gives an empty string rather than an error text.
        if(notLoginException == null){
            return errorMsg;
        }

        Context context = getContext();
        // Order matters, because the first true check wins. A quick-connect failure hides a
        // certificate mismatch, and auth failure is checked before permission or OTP errors.
        if (notLoginException.isQuickConnectFailed()) {
            errorMsg = context.getString(R.string.error_network_not_available);
        } else if (notLoginException.isCertificateDiffer()) {
            errorMsg = context.getString(R.string.error_certificate_is_replaced);
        } else if (notLoginException.isAuthFail()) {
            errorMsg = mIsRelogin? context.getString(R.string.error__login__wrong_password):context.getString(R.string.error__login__wrong_account_password);
        } else if (notLoginException.isNoPermissionError()) {
            errorMsg = context.getString(R.string.error__login__session_timeout);
        } else if (notLoginException.isOtpRequire()) {
            errorMsg = context.getString(R.string.error__login__otp_required);
        } else if (notLoginException.isOtpInvalid()) {
            errorMsg = context.getString(R.string.error__login__otp_incorrect);
        } else if (notLoginException.isInvalidPortalPort()) {
            errorMsg = context.getString(R.string.error__login__auth_port_invalid);
        } else if (notLoginException.isOtpForced()) {
            errorMsg = context.getString(R.string.error__login__otp_enforced);
        } else if (notLoginException.isMaxTries()) {
            errorMsg = context.getString(R.string.error__login__max_tries);
        } else if (notLoginException.isPwdExpiredCantChange()) {
            errorMsg = context.getString(R.string.status_error_pwd_expired);
        } else if (notLoginException.isPwdExpired()) {
            errorMsg = context.getString(R.string.status_error_pwd_expired);
        } else if (notLoginException.isPwdMustChange()) {
            errorMsg = context.getString(R.string.status_error_pwd_must_change);
        } else if (notLoginException.isAccLocked()) {
            errorMsg = context.getString(R.string.status_error_account_locked);
        } else {
            // Fallback when none of the checks above is true.
            errorMsg = context.getString(R.string.error);
        }
        return errorMsg;
    }

    public String interpreteNotLoginExceptionForLong(NotLoginException notLoginException) {
        String errorMsg = "";
        if(notLoginException == null){
            return errorMsg;
        }

        Context context = getContext();
        // Splits what the short form treats as one network failure: a disabled relay tunnel gets
        // its own message, and the other two quick-connect cases share one.
        if (notLoginException.isRelayTunnelDisabled()) {
            errorMsg = context.getString(R.string.error_tunnel_disabled);
        } else if (notLoginException.isQuickConnectIdNotFound() || notLoginException.isQuickConnectNoServerInfo()) {
            errorMsg = context.getString(R.string.error_quick_connect_not_enabled);
        } else if(notLoginException.isCertificateDiffer()){
            // Reaching here means isCertificateDiffer was true, so the stored fingerprint
            // exception is non-null. Its received fingerprint is formatted into the confirm
            // prompt.
            CertificateFingerprintException certiException = notLoginException.getCertificateFingerprintException();
            String sha = certiException.getReceivedFingerprint();
            errorMsg = context.getString(R.string.replace_certificate_confirm, sha);
        } else if (notLoginException.isAuthFail()) {
            errorMsg = mIsRelogin ?context.getString(R.string.error__login__wrong_password__action):context.getString(R.string.error__login__wrong_account_password__action);
        } else if (notLoginException.isNoPermissionError()) {
            // On relogin a permission error reads as a session timeout; on first login it reads as
            // lacking privilege.
            errorMsg = mIsRelogin ?context.getString(R.string.error__login__session_timeout__action):context.getString(R.string.error__login__no_privilege__action);
        } else if (notLoginException.isOtpRequire()) {
            errorMsg = context.getString(R.string.error__login__otp_required__action);
        } else if (notLoginException.isOtpInvalid()) {
            errorMsg = context.getString(R.string.error__login__otp_incorrect__action);
        } else if (notLoginException.isInvalidPortalPort()) {
            errorMsg = context.getString(R.string.error__login__auth_port_invalid__action);
        } else if (notLoginException.isOtpForced()) {
            errorMsg = context.getString(R.string.error__login__otp_enforced__action);
        } else if (notLoginException.isMaxTries()) {
            errorMsg = context.getString(R.string.error__login__max_tries__action);
        } else if (notLoginException.isPwdExpiredCantChange()) {
            errorMsg = context.getString(R.string.error_pwd_expired);
        } else if (notLoginException.isPwdExpired()) {
            errorMsg = context.getString(R.string.error_pwd_expired);
        } else if (notLoginException.isPwdMustChange()) {
            errorMsg = context.getString(R.string.error_pwd_must_change);
        } else if (notLoginException.isAccLocked()) {
            errorMsg = context.getString(R.string.error_account_locked);
        } else {
            errorMsg = context.getString(R.string.error);
        }
        return errorMsg;
    }
}
