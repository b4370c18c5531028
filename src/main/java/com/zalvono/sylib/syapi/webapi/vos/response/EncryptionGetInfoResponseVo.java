package com.zalvono.sylib.syapi.webapi.vos.response;

import com.google.gson.annotations.SerializedName;

/**
 * The encryption info API's answer: the server's public key, the names the encrypted login is
 * sent under, and the server's clock.
 */
public class EncryptionGetInfoResponseVo extends BasicResponseVo {

    @SerializedName("data")
    private CipherDataVo data;

    public CipherDataVo getData() {
        return data;
    }

    public static class CipherDataVo {
        @SerializedName("cipherkey")
        private String cipherKey;

        @SerializedName("ciphertoken")
        private String cipherToken;

        @SerializedName("public_key")
        private String publicKey;

        @SerializedName("server_time")
        private int serverTime;

        public String getCipherKey() {
            return cipherKey;
        }

        public String getCipherToken() {
            return cipherToken;
        }

        public String getPublicKey() {
            return publicKey;
        }

        public int getServerTime() {
            return serverTime;
        }
    }
}
