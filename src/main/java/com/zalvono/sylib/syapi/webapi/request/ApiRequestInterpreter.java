/*
 * Turns an ApiRequest into an OkHttp request body. The api, version and method fields are written
 * ahead of whatever the base interpreter writes, in both the multipart and the form-encoded
 * builders.
 */
package com.zalvono.sylib.syapi.webapi.request;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;
import com.zalvono.sylib.syapi.request.AbstractRequestInterpreter;
import com.zalvono.sylib.syapi.webapi.net.ApiRetriever;
import com.zalvono.sylib.syapi.webapi.net.SynoMultipartBuilder;

public class ApiRequestInterpreter extends AbstractRequestInterpreter<ApiRequest> {

    private static final String API = "api";
    private static final String VERSION = "version";
    private static final String METHOD = "method";

    private ApiRetriever mApiRetriever;
    /**
     * Version of the request most recently passed to generateRequestBody; both write methods read
     * it, so they match only that request.
     */
    private int mVersion;

    public ApiRequestInterpreter(ApiRetriever apiRetriever) {
        mApiRetriever = apiRetriever;
    }

    @Override
    public RequestBody generateRequestBody(ApiRequest apiRequest) {
        // Order matters: prepare runs before the version is looked up, and the version is stored
        // before the base class builds the body.
        apiRequest.prepare(mApiRetriever);

        mVersion = apiRequest.retriveVersion(mApiRetriever);

        return super.generateRequestBody(apiRequest);
    }

    @Override
    protected void writeRequestToSynoMultipartBuilder(SynoMultipartBuilder builder, ApiRequest apiRequest) {
        builder.addFormDataPart(API, apiRequest.getApiName());
        builder.addFormDataPart(VERSION, Integer.toString(mVersion));
        builder.addFormDataPart(METHOD, apiRequest.getMethod());

        super.writeRequestToSynoMultipartBuilder(builder, apiRequest);
    }

    @Override
    protected void writeRequestToFormEncodingBuilder(FormEncodingBuilder builder, ApiRequest apiRequest) {
        builder.add(API, apiRequest.getApiName());
        builder.add(VERSION, Integer.toString(mVersion));
        builder.add(METHOD, apiRequest.getMethod());

        super.writeRequestToFormEncodingBuilder(builder, apiRequest);
    }
}
