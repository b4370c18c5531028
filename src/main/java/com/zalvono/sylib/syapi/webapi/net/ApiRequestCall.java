/*
 * Pairs an ApiRequest with the class its response is read into, plus a Type marking the call as
 * normal, download or debug. The isType checks compare against the stored value.
 */
package com.zalvono.sylib.syapi.webapi.net;

import com.zalvono.sylib.syapi.webapi.request.ApiRequest;

public final class ApiRequestCall<T> {

    public enum Type {
        Normal,    // non-download, non-debug
        Download,
        Debug;     // output the api request and response text
    }

    private Type mType = Type.Normal;

    private ApiRequest mRequest;
    private Class<T> mReturnType;

    /**
     * The constructor always overwrites the Normal default, so a null type makes all three isType
     * checks return false.
     */
    public ApiRequestCall(Type type, ApiRequest request, Class<T> returnType) {
        this.mType = type;
        this.mRequest = request;
        this.mReturnType = returnType;
    }

    public boolean isTypeNormal() {
        return Type.Normal.equals(mType);
    }

    public boolean isTypeDownload() {
        return Type.Download.equals(mType);
    }

    public boolean isTypeDebug() {
        return Type.Debug.equals(mType);
    }

    public final ApiRequest getRequest() {
        return mRequest;
    }

    public final Class<T> getReturnType() {
        return mReturnType;
    }

}
