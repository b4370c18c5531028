/*
 * Builds SYNO.API.Info query calls: every public variant sets the query method and one query
 * parameter, then generates a call that parses into ApiResponseVo.
 */
package com.zalvono.sylib.syapi.webapi.request;

import com.zalvono.sylib.syapi.webapi.net.ApiManager;
import com.zalvono.sylib.syapi.webapi.net.ApiRequestCall;
import com.zalvono.sylib.syapi.webapi.vos.response.ApiResponseVo;

import java.util.List;

/**
 * SYNO.API.Info: asks the server which APIs it serves, with their paths and versions.
 */
public class ApiInfo extends ApiRequest {

    private static final String METHOD_NAME_QUERY = "query";
    private static final String PARAM_KEY_QUERY = "query";

    private static enum Method implements AbstractApiRequest.Method {
        QUERY(METHOD_NAME_QUERY);

        private String value;

        private Method(final String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    public ApiInfo() {
        super(ApiManager.API_NAME);
    }

    /**
     * Asks for SYNO.API.Info alone; any answer shows that a server is there.
     */
    public ApiRequestCall<ApiResponseVo> setAsQuerySelf() {
        return setAsQuery(ApiManager.API_NAME);
    }

    public ApiRequestCall<ApiResponseVo> setAsQuery(List<String> apiNames) {
        // Names are joined with commas: SYNO.API.Auth and SYNO.API.Encryption give
        // SYNO.API.Auth,SYNO.API.Encryption; an empty list gives an empty query.
        return setAsQuery(android.text.TextUtils.join(",", apiNames));
    }

    /**
     * Method and parameter are set before generateCall, so the call is built with both.
     */
    private ApiRequestCall<ApiResponseVo> setAsQuery(String query) {
        setApiMethod(Method.QUERY);
        putParam(PARAM_KEY_QUERY, query);
        return generateCall(ApiResponseVo.class);
    }
}
