/*
 * Base for notification-service requests. It holds the action name, chooses JSON or non-JSON
 * parameter format, and makes a fresh parameter set for each instance. The generate methods wrap
 * this request and a response class in an SnsRequestCall of type Normal, Download or Debug. The
 * single-class overload always produces Normal.
 */
package com.zalvono.sylib.syapi.sns.request;

import com.zalvono.sylib.syapi.request.AbstractRequest;
import com.zalvono.sylib.syapi.request.RequestCall;
import com.zalvono.sylib.syapi.request.RequestParams;
import com.zalvono.sylib.syapi.sns.response.SnsResponseVo;

public abstract class SnsRequest extends AbstractRequest {

    private String mAction;

    /**
     * Subclasses that need the other format call the boolean constructor, as SnsRegisterRequest
     * does with false.
     */
    protected SnsRequest() {
        this(true);
    }

    protected SnsRequest(boolean isJsonFormatParam) {
        setForJsonFormat(isJsonFormatParam);
        // Each instance gets its own parameter set, so separate requests never share parameters.
        mRequestParams = new RequestParams();
    }

    /**
     * Returns a raw SnsRequestCall whose replies are parsed into the base SnsResponseVo.
     */
    protected final <T extends SnsResponseVo> SnsRequestCall generateCall() {
        return generateCall(SnsResponseVo.class);
    }

    protected final <S extends SnsRequest, T extends SnsResponseVo> SnsRequestCall<S, T> generateCall(Class<T> clz) {
        return generateNormalCall(clz);
    }

    /**
     * The call keeps a reference to this request, which the interpreter later reads for the action
     * and parameters.
     */
    protected final <S extends SnsRequest, T extends SnsResponseVo> SnsRequestCall<S, T> generateCall(RequestCall.Type type, Class<T> clz) {
        return new SnsRequestCall<>(type, this, clz);
    }

    protected final <S extends SnsRequest, T extends SnsResponseVo> SnsRequestCall<S, T> generateNormalCall(Class<T> clz) {
        return generateCall(RequestCall.Type.Normal, clz);
    }

    protected final <S extends SnsRequest, T extends SnsResponseVo> SnsRequestCall<S, T> generateDownloadCall(Class<T> clz) {
        return generateCall(RequestCall.Type.Download, clz);
    }

    protected final <S extends SnsRequest, T extends SnsResponseVo> SnsRequestCall<S, T> generateDebugCall(Class<T> clz) {
        return generateCall(RequestCall.Type.Debug, clz);
    }

    /**
     * Returns this for chaining; getAction returns null until this is called.
     */
    protected SnsRequest setAction(String action) {
        mAction = action;
        return this;
    }

    public String getAction() {
        return mAction;
    }
}
