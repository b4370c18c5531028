package com.zalvono.sylib.syapi.webapi.vos.response;

import com.google.gson.annotations.SerializedName;
import com.zalvono.sylib.syapi.webapi.net.Api;

import java.util.Map;

/**
 * SYNO.API.Info's answer: each API name with its path and versions.
 */
public class ApiResponseVo extends BasicResponseVo {

    @SerializedName("data")
    private Map<String, Api> data;

    public Map<String, Api> getData() {
        return data;
    }
}
