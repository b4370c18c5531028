/*
 * Each method forwards to the wrapped okhttp MultipartBuilder and returns this, so parts chain in
 * order before build.
 */
package com.zalvono.sylib.syapi.webapi.net;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;

/**
 * Builds a multipart request body, text parts and file parts, on top of okhttp's builder.
 */
public class SynoMultipartBuilder {

    /**
     * okhttp's multipart/form-data type, for passing to type().
     */
    public static final MediaType FORM = MultipartBuilder.FORM;

    private final MultipartBuilder mBuilder = new MultipartBuilder();

    public SynoMultipartBuilder type(MediaType type) {
        mBuilder.type(type);
        return this;
    }

    public SynoMultipartBuilder addFormDataPart(String name, String value) {
        mBuilder.addFormDataPart(name, value);
        return this;
    }

    /**
     * A part with a file name: the body is sent as a file under the given part name.
     */
    public SynoMultipartBuilder addFormDataPart(String name, String fileName, RequestBody body) {
        mBuilder.addFormDataPart(name, fileName, body);
        return this;
    }

    public RequestBody build() {
        return mBuilder.build();
    }
}
