/*
 * Maps SYNO.Entry.Request's answer, whose data holds a failure flag and a list of per-request
 * results.
 */
package com.zalvono.sylib.syapi.webapi.vos.response;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * SYNO.Entry.Request's answer: one result a sub-request, in the order they were sent.
 */
public class CompoundResponseVo extends BasicResponseVo {

    @SerializedName("data")
    private CompoundVo data;

    public CompoundVo getData() {
        return data;
    }

    public static class CompoundVo {
        @SerializedName("has_fail")
        private boolean hasFail;

        /**
         * Null when the answer has no data or no result array.
         */
        @SerializedName("result")
        private List<ResultVo> result;

        public boolean hasFail() {
            return hasFail;
        }

        public List<ResultVo> getResult() {
            return result;
        }
    }

    /**
     * Each result has its own success flag and error code, so one sub-request can fail while the
     * others succeed.
     */
    public static class ResultVo extends BasicResponseVo {
        @SerializedName("api")
        private String api;

        @SerializedName("method")
        private String method;

        /**
         * Kept as raw JSON because its shape depends on the api and method; callers parse it.
         */
        @SerializedName("data")
        private JsonElement data;

        public String getApi() {
            return api;
        }

        public String getMethod() {
            return method;
        }

        public JsonElement getData() {
            return data;
        }
    }
}
