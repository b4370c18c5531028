/*
 * Bundles a request object with the Class of the expected response and a Type of Normal, Download
 * or Debug, which the is-methods test one at a time.
 */
package com.zalvono.sylib.syapi.request;

/** Holds the request and its return type */
public class RequestCall<RequestParamType, ReturnType> {

    public static enum Type {
        Normal, Download, Debug
    }

    private Type mType = Type.Normal;
    private RequestParamType mRequest;
    private Class<ReturnType> mReturnType;

    /**
     * The Normal default on the field is always replaced here; a null type makes all three
     * is-methods return false.
     */
    public RequestCall(Type type, RequestParamType request, Class<ReturnType> returnType) {
        mType = type;
        mRequest = request;
        mReturnType = returnType;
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

    final public RequestParamType getRequest() {
        return mRequest;
    }

    final public Class<ReturnType> getReturnType() {
        return mReturnType;
    }
}
