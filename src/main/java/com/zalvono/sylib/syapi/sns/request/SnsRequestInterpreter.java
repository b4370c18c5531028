/*
 * Turns an SnsRequest into an OkHttp request body. For both the multipart and the form-encoded
 * builder, it writes the "action" field first and then lets the base interpreter add the request's
 * parameters.
 */
package com.zalvono.sylib.syapi.sns.request;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;
import com.zalvono.sylib.syapi.request.AbstractRequestInterpreter;
import com.zalvono.sylib.syapi.sns.response.SnsResponseVo;
import com.zalvono.sylib.syapi.webapi.net.SynoMultipartBuilder;

public class SnsRequestInterpreter extends AbstractRequestInterpreter<SnsRequest> {

    private static final String KEY_ACTION = "action";

    /**
     * Unwraps the request held by the call and hands it to the inherited generateRequestBody,
     * which picks the builder.
     */
    public <RequestParamsType extends SnsRequest, ResponseType extends SnsResponseVo>
    RequestBody generateRequestBody(SnsRequestCall<RequestParamsType, ResponseType> requestCall) {
        SnsRequest snsRequest = requestCall.getRequest();
        return generateRequestBody(snsRequest);
    }

    @Override
    protected void writeRequestToSynoMultipartBuilder(SynoMultipartBuilder builder, SnsRequest request) {
        // The action is added before the super call, so it comes ahead of every other field in the
        // body.
        builder.addFormDataPart(KEY_ACTION, request.getAction());
        super.writeRequestToSynoMultipartBuilder(builder, request);
    }

    @Override
    protected void writeRequestToFormEncodingBuilder(FormEncodingBuilder builder, SnsRequest request) {
        builder.add(KEY_ACTION, request.getAction());
        super.writeRequestToFormEncodingBuilder(builder, request);
    }
}
