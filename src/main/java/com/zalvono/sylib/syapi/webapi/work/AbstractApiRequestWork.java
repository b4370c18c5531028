/*
 * Runs one prepared call: it tags the request, registers itself with the ConnectionManager and
 * performs the request. It returns only a successful answer; a cancel, a missing answer, an
 * unsuccessful answer, NoApiException or IOException all surface as WorkException, and
 * deregistration always runs.
 */
package com.zalvono.sylib.syapi.webapi.work;

import com.zalvono.sylib.syapi.webapi.net.ApiRequestCall;
import com.zalvono.sylib.syapi.webapi.net.ConnectionManager;
import com.zalvono.sylib.syapi.webapi.net.exceptions.NoApiException;
import com.zalvono.sylib.syapi.webapi.net.exceptions.WebApiErrorException;
import com.zalvono.sylib.syapi.webapi.net.exceptions.WorkException;
import com.zalvono.sylib.syapi.webapi.net.exceptions.interpreters.WebApiErrorInterpreter;
import com.zalvono.sylib.syapi.webapi.request.ApiRequest;
import com.zalvono.sylib.syapi.webapi.vos.response.BasicResponseVo;
import com.zalvono.sylib.syapi.webapi.work.environment.WorkEnvironment;

import java.io.IOException;

/**
 * Runs one API call through its environment's ConnectionManager. While it runs it is listed as a
 * working work, so cancelAllWorkingWork reaches it. An unsuccessful answer becomes a WorkException
 * that holds the exception WebApiErrorInterpreter makes of its error code.
 */
public abstract class AbstractApiRequestWork<ResultVo extends BasicResponseVo> {

    private final WorkEnvironment mWorkEnvironment;
    private ApiRequestCall<ResultVo> mRequestCall;
    /**
     * Volatile so that a cancel from another thread is seen by doWork's check.
     */
    private volatile boolean mIsCanceled = false;

    public AbstractApiRequestWork(WorkEnvironment workEnvironment) {
        mWorkEnvironment = workEnvironment;
    }

    protected abstract ApiRequestCall<ResultVo> onPrepareRequestCall();

    public ResultVo doWork() throws WorkException {
        ConnectionManager connectionManager = mWorkEnvironment.getConnectionManager();
        // Set before anything else, so that a cancel arriving from here on can reach the request.
        mRequestCall = onPrepareRequestCall();
        ApiRequest apiRequest = mRequestCall.getRequest();
        // The same object cancel passes to the HTTP client, so that cancel can find this request.
        apiRequest.tag(this);
        WebApiErrorInterpreter interpreter =
                new WebApiErrorInterpreter(mWorkEnvironment.getContext(), apiRequest);

        // Registered before the cancel check, so a cancel either sets the flag beforehand or
        // reaches this work through cancelAllWorkingWork.
        connectionManager.addWorkingWork(this);
        try {
            if (mIsCanceled) {
                apiRequest.setCanceled();
                throw new IOException("Canceled");
            }
            ResultVo resultVo = connectionManager.doRequest(mWorkEnvironment, mRequestCall);
            if (resultVo == null) {
                throw new IOException("No answer to " + apiRequest.getApiName());
            }
            if (!resultVo.isSuccess()) {
                throw new WorkException(interpreter.interpreteAsWebApiErrorException(resultVo.getErrorCode()));
            }
            return resultVo;
        } catch (NoApiException | IOException e) {
            // The interpreter may give null for an exception it can't map; the original exception
            // is wrapped instead.
            WebApiErrorException webApiErrorException = interpreter.interpreteAsWebApiErrorException(e);
            throw new WorkException(webApiErrorException != null ? webApiErrorException : e);
        } finally {
            // Runs on success and on every failure, so a finished work never stays registered.
            connectionManager.removeWorkingWork(this);
        }
    }

    /**
     * Stops the call: a request under way is cancelled and a download stops copying.
     */
    public void cancel() {
        mIsCanceled = true;
        // Before doWork has prepared the call only the flag is set; doWork's check then stops it.
        if (mRequestCall != null) {
            mRequestCall.getRequest().setCanceled();
            mWorkEnvironment.getConnectionManager().getHttpClient().cancel(this);
        }
    }

    public boolean isCanceled() {
        return mIsCanceled;
    }
}
