/*
 * Checks the texts that the exception interpreters produce. error() maps a numeric Web API code
 * through WebApiErrorInterpreter, yielding either a NotLoginException or a plain
 * WebApiErrorException. The login, relogin and general interpreters then turn such exceptions into
 * short or long messages.
 */
package com.zalvono.sylib.syapi.webapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zalvono.sylib.syapi.webapi.net.exceptions.NotLoginException;
import com.zalvono.sylib.syapi.webapi.net.exceptions.WebApiErrorException;
import com.zalvono.sylib.syapi.webapi.net.exceptions.WorkException;
import com.zalvono.sylib.syapi.webapi.net.exceptions.interpreters.BaseGeneralExceptionInterpreter;
import com.zalvono.sylib.syapi.webapi.net.exceptions.interpreters.BaseLoginExceptionInterpreter;
import com.zalvono.sylib.syapi.webapi.net.exceptions.interpreters.WebApiErrorInterpreter;
import com.zalvono.sylib.syapi.webapi.request.ApiAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.SocketTimeoutException;

@RunWith(RobolectricTestRunner.class)
public class ErrorTextTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * A logout ApiAuth serves only as the request against which the code is interpreted.
     */
    private WebApiErrorException error(int code) {
        ApiAuth auth = new ApiAuth();
        auth.setAsLogout("Moments");
        return new WebApiErrorInterpreter(mContext, auth).interpreteAsWebApiErrorException(code);
    }

    @Test
    public void aWrongPasswordIsANotLoginExceptionWithShortAndLongTexts() {
        // Code 400 yields a NotLoginException marked as an auth failure, with its own long
        // message.
        NotLoginException e = (NotLoginException) error(400);
        assertTrue(e.isAuthFail());
        assertEquals("The account or password is wrong. Enter them again.", e.getErrorMessage());

        BaseLoginExceptionInterpreter login = BaseLoginExceptionInterpreter.generateInstanceForLogin(mContext);
        BaseLoginExceptionInterpreter relogin = BaseLoginExceptionInterpreter.generateInstanceForReLogin(mContext);
        // For the same exception, the login interpreter names both account and password, while the
        // relogin one names only the password.
        assertEquals("Wrong account or password.", login.interpreteNotLoginExceptionForShort(e));
        assertEquals("Wrong password.", relogin.interpreteNotLoginExceptionForShort(e));
        assertEquals("The password is wrong. Enter it again.", relogin.interpreteNotLoginExceptionForLong(e));
        // A null exception gives an empty string instead of a failure.
        assertEquals("", login.interpreteNotLoginExceptionForLong(null));
    }

    @Test
    public void aLostSessionIsAPermissionErrorThatShowsItsCode() {
        // Code 119 is not a login error but does count as a permission error.
        WebApiErrorException e = error(119);
        assertFalse(e instanceof NotLoginException);
        assertTrue(e.isNoPermissionError());
        BaseGeneralExceptionInterpreter general = new BaseGeneralExceptionInterpreter(mContext);
        assertEquals("An error occurred (error code: 119).", general.interpreteException(e));
        // An unmapped code such as 999 falls back to the same generic text, including its number.
        assertEquals("An error occurred (error code: 999).", error(999).getErrorMessage());
    }

    @Test
    public void aWorkExceptionIsReadThroughItsFirstInnerException() {
        BaseGeneralExceptionInterpreter general = new BaseGeneralExceptionInterpreter(mContext);
        // Two WorkException layers wrap the timeout, yet the text still comes from the
        // SocketTimeoutException inside.
        WorkException nested = new WorkException(new WorkException(new SocketTimeoutException()));
        assertEquals("The connection timed out.", general.interpreteException(nested));
        // An exception with no specific mapping gets the generic system-error message.
        assertEquals("A system error occurred.", general.interpreteException(new IllegalStateException()));
    }
}
