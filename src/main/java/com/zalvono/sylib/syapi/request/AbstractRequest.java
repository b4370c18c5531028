/*
 * Base for request classes: a subclass assigns mRequestParams and fills it through the protected
 * putParam overloads, and a request interpreter later reads it through getRequestParams() and
 * isForJsonFormat() to build the HTTP body.
 */
package com.zalvono.sylib.syapi.request;

import com.google.gson.JsonElement;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * We use this class to handle all request parameters structure for generate the
 * WebAPI URL
 * <p/>
 * You need inherit this class and provide your constructor and other methods to
 * handle all request parameters.
 */
public abstract class AbstractRequest {
    /**
     * Never created here; a subclass must assign it before any put, remove or read, or those calls
     * throw NullPointerException.
     */
    protected RequestParams mRequestParams;

    /**
     * When true, the form-encoding path writes every value as JSON text, so a string abc is sent
     * with its quotes as "abc".
     */
    private boolean mJsonFormatForParameterInUrl = false;

    protected void setForJsonFormat(boolean isForJson) {
        mJsonFormatForParameterInUrl = isForJson;
    }

    public boolean isForJsonFormat() {
        return mJsonFormatForParameterInUrl;
    }

    /*
    ** For RequestInterpreter
     */
    public RequestParams getRequestParams() {
        return mRequestParams;
    }

    public Map<String, JsonElement> getParamsCopy() {
        return mRequestParams.getParamsCopy();
    }

    protected final void putNullParam(String key) {
        mRequestParams.putNullParam(key);
    }

    /**
     * Each typed overload turns a null value into an explicit JSON null entry instead of skipping
     * it, so the key is still sent, with the text null.
     */
    protected final void putParam(String key, Boolean value) {
        if (value != null) {
            mRequestParams.putParam(key, value);
        } else {
            putNullParam(key);
        }
    }

    protected final void putParam(String key, Number value) {
        if (value != null) {
            mRequestParams.putParam(key, value);
        } else {
            putNullParam(key);
        }
    }

    protected final void putParam(String key, Character value) {
        if (value != null) {
            mRequestParams.putParam(key, value);
        } else {
            putNullParam(key);
        }
    }

    protected final void putParam(final String key, final String value) {
        if (value != null) {
            mRequestParams.putParam(key, value);
        } else {
            putNullParam(key);
        }
    }

    protected final void putParam(final String key, final List valueList) {
        if (valueList != null) {
            mRequestParams.putParam(key, valueList);
        } else {
            putNullParam(key);
        }
    }

    protected final void putParam(final String key, final Map valueMap) {
        if (valueMap != null) {
            mRequestParams.putParam(key, valueMap);
        } else {
            putNullParam(key);
        }
    }

    /**
     * Unlike the overloads above, a null file is passed through unchanged.
     */
    protected final void putParam(final String name, final File file) {
        mRequestParams.putParam(name, file);
    }

    protected final void removeParam(final String key) {
        mRequestParams.removeParam(key);
    }
}
