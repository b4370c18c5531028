package com.zalvono.sylib.syapi.webapi.vos.response;

import com.google.gson.annotations.SerializedName;

/**
 * The envelope of every web API answer: {"success": ..., "error": {"code": ...}}.
 */
public class BasicResponseVo {

    @SerializedName("success")
    private boolean success;

    @SerializedName("error")
    private ErrorVo error;

    public static class ErrorVo {
        @SerializedName("code")
        private int code;
    }

    public boolean isSuccess() {
        return success;
    }

    /**
     * 0 when the answer carries no error.
     */
    public int getErrorCode() {
        return error == null ? 0 : error.code;
    }
}
