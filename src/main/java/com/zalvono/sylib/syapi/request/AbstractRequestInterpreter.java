/*
 * Turns a request's parameters into an OkHttp request body. generateRequestBody picks a multipart
 * body when any file was added and a URL-encoded form otherwise; the two protected write methods
 * are the points a subclass can override, and both delegate to the public writers that walk copies
 * of the parameter and file maps.
 */
package com.zalvono.sylib.syapi.request;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.google.gson.JsonElement;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;
import com.zalvono.sylib.syapi.webapi.net.SynoMultipartBuilder;

import java.io.File;
import java.util.Map;

public abstract class AbstractRequestInterpreter<RequestType extends AbstractRequest> {
    // convert request parameters to request body for okHttp
    public RequestBody generateRequestBody(RequestType request) {
        RequestBody requestBody;
        RequestParams requestParams = request.getRequestParams();
        // A single file switches the whole request, including every plain parameter, to multipart
        // form data.
        if (requestParams.isWithFiles()) {
            SynoMultipartBuilder synoMulBuilder = new SynoMultipartBuilder().type(SynoMultipartBuilder.FORM);
            writeRequestToSynoMultipartBuilder(synoMulBuilder, request);
            requestBody = synoMulBuilder.build();
        } else {
            FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
            writeRequestToFormEncodingBuilder(formEncodingBuilder, request);
            requestBody = formEncodingBuilder.build();
        }
        return requestBody;
    }

    protected void writeRequestToSynoMultipartBuilder(SynoMultipartBuilder synoMulBuilder,
                                                      RequestType request) {

        RequestParams requestParams = request.getRequestParams();
        writeToSynoMultipartBuilder(requestParams, synoMulBuilder);
    }

    protected void writeRequestToFormEncodingBuilder(FormEncodingBuilder formEncodingBuilder,
                                                     RequestType request) {

        RequestParams requestParams = request.getRequestParams();
        // Only this path honours the request's JSON-format flag; the multipart writer ignores it.
        writeToFormEncodingBuilder(requestParams, formEncodingBuilder, request.isForJsonFormat());
    }

    public void writeToSynoMultipartBuilder(RequestParams requestParams,
                                            SynoMultipartBuilder synoMulBuilder) {


        // Files are added before parameters and, within each group, in the order they were put;
        // iterating copies keeps concurrent puts from affecting this loop.
        for (Map.Entry<String, File> fileEntry : requestParams.getFilesCopy().entrySet()) {
            final String fileName = fileEntry.getKey();
            final File file = fileEntry.getValue();
            String contentType = null;
            int dotPos = fileName.lastIndexOf('.');
            // Requiring a dot after the first character means names such as "README" or ".profile"
            // get no MIME lookup, while "photo.jpg" looks up "jpg".
            if (0 < dotPos) {
                String fileExtName = fileName.substring(dotPos + 1);
                contentType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtName);
            }
            // Falls back to a generic binary type when the extension is missing or MimeTypeMap
            // does not know it.
            if (TextUtils.isEmpty(contentType)) {
                contentType = "application/octet-stream";
            }
            // Each file is sent as a "file" part carrying its own file name
            synoMulBuilder.addFormDataPart("file", fileName, RequestBody.create(MediaType.parse(contentType), file));
        }

        for (Map.Entry<String, JsonElement> param : requestParams.getParamsCopy().entrySet()) {
            final String paramName = param.getKey();
            final JsonElement value = param.getValue();
            String valueStr;
            // Primitives are sent as their bare text, while arrays, objects and JSON null are sent
            // as JSON text, e.g. a list [1,2] becomes "[1,2]" and null becomes "null".
            if (value.isJsonPrimitive()) {
                valueStr = value.getAsString();
            } else {
                valueStr = value.toString();
            }
            synoMulBuilder.addFormDataPart(paramName, valueStr);
        }
    }

    public void writeToFormEncodingBuilder(RequestParams requestParams,
                                           FormEncodingBuilder formEncodingBuilder,
                                           boolean isForJsonFormat) {

        for (Map.Entry<String, JsonElement> param : requestParams.getParamsCopy().entrySet()) {
            final String paramName = param.getKey();
            final JsonElement value = param.getValue();
            String valueStr;
            // With the flag set, even strings are JSON-encoded, so abc becomes "abc" with quotes;
            // without it, only non-primitives are.
            if (isForJsonFormat) {
                valueStr = value.toString();
            } else if (value.isJsonPrimitive()) {
                valueStr = value.getAsString();
            } else {
                valueStr = value.toString();
            }
            formEncodingBuilder.add(paramName, valueStr);
        }
    }
}
