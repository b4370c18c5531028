/*
 * Maps the login answer: its data object carries the sid and did strings.
 */
package com.zalvono.sylib.syapi.webapi.vos.response;

import com.google.gson.annotations.SerializedName;

public class LoginResponseVo extends BasicResponseVo {

    @SerializedName("data")
    private LoginVo data;

    /**
     * Null when the answer has no data, as after a failed login.
     */
    public LoginVo getData() {
        return data;
    }

    public static class LoginVo {
        @SerializedName("sid")
        private String sid;

        @SerializedName("did")
        private String did;

        public String getSid() {
            return sid;
        }

        public String getDid() {
            return did;
        }
    }
}
