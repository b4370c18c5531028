/*
 * Builds the getinfo call of SYNO.API.Encryption, whose answer parses into
 * EncryptionGetInfoResponseVo.
 */
package com.zalvono.sylib.syapi.webapi.request;

import com.zalvono.sylib.syapi.webapi.net.ApiRequestCall;
import com.zalvono.sylib.syapi.webapi.vos.response.EncryptionGetInfoResponseVo;

/**
 * SYNO.API.Encryption: the public key and cipher names that EncryptionCipherData encrypts the
 * login with.
 */
public class ApiEncryption extends ApiRequest {
    private static final String API_NAME = "SYNO.API.Encryption";

    private static final String METHOD_NAME_GET_INFO = "getinfo";

    /**
     * Each constant's toString is the method name sent on the wire, here getinfo.
     */
    private static enum Method implements AbstractApiRequest.Method {
        GET_INFO(METHOD_NAME_GET_INFO);

        private String value;

        private Method(final String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    public ApiEncryption() {
        super(API_NAME);
    }

    /**
     * The method must be set before generateCall, so the call carries getinfo and parses its
     * answer into EncryptionGetInfoResponseVo.
     */
    public ApiRequestCall<EncryptionGetInfoResponseVo> setAsGetInfo() {
        setApiMethod(Method.GET_INFO);
        return generateCall(EncryptionGetInfoResponseVo.class);
    }
}
