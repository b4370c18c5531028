/*
 * Base for web API requests: constructors pass the API name, plus an optional JSON-format flag or
 * version computer, up to AbstractApiRequest, and helpers wrap this request in a typed
 * ApiRequestCall. ApiRequestInterpreter calls prepare and then retriveVersion on each request
 * before building its body.
 */
package com.zalvono.sylib.syapi.webapi.request;

import com.zalvono.sylib.syapi.request.RequestParams;
import com.zalvono.sylib.syapi.webapi.net.Api;
import com.zalvono.sylib.syapi.webapi.net.ApiRequestCall;
import com.zalvono.sylib.syapi.webapi.net.ApiRetriever;

/**
 * WebApi Request.
 */
public abstract class ApiRequest extends AbstractApiRequest {

    /**
     * Defaults to null; getDownloadCallbacks returns it as is.
     */
    protected DownloadProgressCallbacks mDownloadCallbacks;

    protected ApiRequest(String apiName) {
        super(apiName);
    }

    protected ApiRequest(String apiName, boolean isJsonFormatParam) {
        super(apiName, isJsonFormatParam);
    }

    protected ApiRequest(String apiName, VersionComputer versionComputer) {
        super(apiName, versionComputer);
    }

    @Override
    protected void generateRequestParams() {
        // Each call replaces mRequestParams with a new, empty RequestParams.
        mRequestParams = new RequestParams();
    }

    /**
     * @return the callbacks for download progress
     */
    public DownloadProgressCallbacks getDownloadCallbacks() {
        return mDownloadCallbacks;
    }

    /**
     * interface of download callbacks
     */
    public interface DownloadProgressCallbacks {
        void oProgress(long totalRead);
    }

    /*package*/ int retriveVersion(ApiRetriever apiRetriever) {
        // The version comes from the Api that the retriever finds under mApiName, passed to
        // mVersionComputer; the assert checks the lookup only when assertions are enabled.
        Api api = apiRetriever.retrive(mApiName);
        assert api != null;

        int version = mVersionComputer.computeVersion(api);
        return version;
    }

    /*package*/ void prepare(ApiRetriever apiRetriever) {
        // override by subclass
    }

    /**
     * Generate a call with the {@link ApiRequestCall.Type#Normal}.
     */
    protected final <T> ApiRequestCall<T> generateCall(Class<T> clz) {
        return generateNormalCall(clz);
    }

    /**
     * Generate a call with the given {@link ApiRequestCall.Type}.
     */
    protected final <T> ApiRequestCall<T> generateCall(ApiRequestCall.Type type, Class<T> clz) {
        // All generateCall variants end here, giving the new call a reference to this request and
        // to the response class.
        return new ApiRequestCall<T>(type, this, clz);
    }

    protected final <T> ApiRequestCall<T> generateNormalCall(Class<T> clz) {
        return generateCall(ApiRequestCall.Type.Normal, clz);
    }

    protected final <T> ApiRequestCall<T> generateDownloadCall(Class<T> clz) {
        return generateCall(ApiRequestCall.Type.Download, clz);
    }

    protected final <T> ApiRequestCall<T> generateDebugCall(Class<T> clz) {
        return generateCall(ApiRequestCall.Type.Debug, clz);
    }
}
