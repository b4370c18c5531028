/*
 * Copies the session id and device id out of a login response's data at construction. A null
 * getData() causes a NullPointerException.
 */
package com.zalvono.sylib.syapi.webapi.data;

import com.zalvono.sylib.syapi.webapi.vos.response.LoginResponseVo;

public class LoginResponseData {
    private String mSid;
    //Device id returned after login
    private String mDid;

    public LoginResponseData(LoginResponseVo loginResponseVo) {
        mSid = loginResponseVo.getData().getSid();
        mDid = loginResponseVo.getData().getDid();
    }

    public String getSid() {
        return mSid;
    }

    public String getDid() {
        return mDid;
    }
}
