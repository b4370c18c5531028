/*
 * Bundles several ApiRequest objects into one SYNO.Entry.Request call with method request.
 * setAsRequest stores a copy of the list and the stop_when_error flag, which defaults to false.
 * The compound parameter holds each sub-request's own JSON object. It is rebuilt from the stored
 * list both in prepare and whenever this request is itself turned into JSON.
 */
package com.zalvono.sylib.syapi.webapi.request;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zalvono.sylib.syapi.webapi.net.ApiRequestCall;
import com.zalvono.sylib.syapi.webapi.net.ApiRetriever;
import com.zalvono.sylib.syapi.webapi.vos.response.CompoundResponseVo;

import java.util.ArrayList;
import java.util.List;

public class ApiCompound extends ApiRequest {
    private static final String API_NAME = "SYNO.Entry.Request";

    private static final String METHOD_NAME_REQUEST = "request";

    private static final String PARAM_KEY__COMPOUND = "compound";
    private static final String PARAM_KEY__STOP_WHEN_ERROR = "stop_when_error";

    private static enum Method implements AbstractApiRequest.Method {
        REQUEST(METHOD_NAME_REQUEST),;

        private String value;

        private Method(final String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * Refilled from the caller's list on each setAsRequest, so later changes to that list are not
     * seen, though the request objects themselves are shared.
     */
    private List<ApiRequest> mRequestList = new ArrayList<>();

    public ApiCompound() {
        super(API_NAME);
    }

    public ApiRequestCall<CompoundResponseVo> setAsRequest(final List<ApiRequest> requestList) {
        return setAsRequest(requestList, false);
    }

    public ApiRequestCall<CompoundResponseVo> setAsRequest(
            final List<ApiRequest> requestList, final boolean stopWhenError) {
        setApiMethod(Method.REQUEST);
        putParam(PARAM_KEY__STOP_WHEN_ERROR, stopWhenError);
        mRequestList.clear();
        mRequestList.addAll(requestList);

        return generateCall(CompoundResponseVo.class);
    }

    /**
     * Removes any earlier compound value first, so each rebuild reflects the current list only.
     * Each sub-request needs its method set and its API known to the retriever, or
     * generateJsonObject fails for it.
     */
    private void prepareCompound(final ApiRetriever apiRetriever) {
        removeParam(PARAM_KEY__COMPOUND);

        final List<JsonElement> jsonRequestList = new ArrayList<>();

        for (final AbstractApiRequest request: mRequestList) {
            jsonRequestList.add(request.generateJsonObject(apiRetriever));
        }

        putParam(PARAM_KEY__COMPOUND, jsonRequestList);
    }

    /**
     * Rebuilding here means a compound nested inside another compound also fills in its own list
     * before it is serialised.
     */
    @Override
    protected JsonObject generateJsonObject(final ApiRetriever apiRetriever) {
        prepareCompound(apiRetriever);
        return super.generateJsonObject(apiRetriever);
    }

    @Override
    /* package */ void prepare(final ApiRetriever apiRetriever) {
        super.prepare(apiRetriever);
        prepareCompound(apiRetriever);
    }
}
