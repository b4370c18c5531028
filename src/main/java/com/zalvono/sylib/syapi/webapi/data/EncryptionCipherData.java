/*
 * Holds the cipher key, token and public key sent by the server, plus the gap between the server
 * clock and the local clock. encrypt turns the caller's key/value entries into BasicKeyValuePair,
 * has a new CgiEncryption configured with these values encrypt them for the estimated server time,
 * and turns the result back into map entries. Nothing is cached between calls, and the stored
 * values never change after construction.
 */
package com.zalvono.sylib.syapi.webapi.data;

import com.zalvono.sylib.syapi.webapi.vos.response.EncryptionGetInfoResponseVo;
import com.zalvono.sylib.syhttp.tuple.BasicKeyValuePair;
import com.zalvono.sylib.syhttp.util.CgiEncryption;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EncryptionCipherData {
    private String mCipherKey;
    private String mCipherToken;
    private String mPublicKey;
    private int mServerTime; // seconds
    private int mTimeBias; // seconds
    private CgiEncryption.TestingConfig mTestingConfig; // only used for testing

    public EncryptionCipherData(EncryptionGetInfoResponseVo.CipherDataVo cipherDataVo) {
        // Uses the current wall-clock time in whole seconds as the moment the cipher data arrived.
        this(cipherDataVo, (int)(System.currentTimeMillis()/1000L));
    }

    public EncryptionCipherData(EncryptionGetInfoResponseVo.CipherDataVo cipherDataVo, int receiveCipherTimeInSeconds) {
        mCipherKey = cipherDataVo.getCipherKey();
        mCipherToken = cipherDataVo.getCipherToken();
        mPublicKey = cipherDataVo.getPublicKey();
        mServerTime = cipherDataVo.getServerTime();
        // Positive when the server clock is ahead; for example, server time 1000 received at local
        // 990 gives a bias of 10.
        mTimeBias = mServerTime - receiveCipherTimeInSeconds;
    }

    private String getCipherKey() {
        return mCipherKey;
    }

    private String getCipherToken() {
        return mCipherToken;
    }

    private String getPublicKey() {
        return mPublicKey;
    }

    public final void setTestingConfig(CgiEncryption.TestingConfig testingConfig) {
        mTestingConfig = testingConfig;
    }

    /**
     * currentTimeInSeconds is local time. Adding the bias estimates server time: local 2000 with
     * bias 10 encrypts for 2010. The bias is also passed to CgiEncryption itself.
     */
    public List<Map.Entry<String, String>> encrypt(List<Map.Entry<String, String>> rawParams, int currentTimeInSeconds) {
        CgiEncryption cgiEncryption = new CgiEncryption();
        // A testing config is applied only when one has been set; otherwise CgiEncryption keeps
        // its own defaults.
        if(mTestingConfig!=null)
            cgiEncryption.setTestingConfig(mTestingConfig);

        cgiEncryption.setPublicKeyFromB64PKCS(getPublicKey());
        cgiEncryption.setCipherText(getCipherKey());
        cgiEncryption.setCipherToken(getCipherToken());
        cgiEncryption.setTimeBias(mTimeBias);

        int expectServerTimeInSeconds = currentTimeInSeconds + mTimeBias;
        List<BasicKeyValuePair> httpParams = cgiEncryption.encryptFromParamList(
                comvertFromMapEntryListToNameValuePairList(rawParams), expectServerTimeInSeconds);
        return comvertFromNameValuePairListToMapEntryList(httpParams);
    }

    /**
     * Copies in list order, keeping repeated keys, which a Map would merge.
     */
    private static List<BasicKeyValuePair> comvertFromMapEntryListToNameValuePairList(List<Map.Entry<String, String>> rawParams) {
        List<BasicKeyValuePair> httpParams = new ArrayList<>();
        for (Map.Entry<String, String> rawParam : rawParams) {
            httpParams.add(new BasicKeyValuePair(rawParam.getKey(), rawParam.getValue()));
        }
        return httpParams;
    }

    private static List<Map.Entry<String, String>> comvertFromNameValuePairListToMapEntryList(List<BasicKeyValuePair> rawParams) {
        List<Map.Entry<String, String>> httpParams = new ArrayList<>();
        for (BasicKeyValuePair rawParam : rawParams) {
            // Each pair's first and second become the entry's key and value.
            httpParams.add(new AbstractMap.SimpleEntry<>(rawParam.first, rawParam.second));
        }
        return httpParams;
    }
}
