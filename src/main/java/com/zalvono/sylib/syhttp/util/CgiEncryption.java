package com.zalvono.sylib.syhttp.util;

import android.util.Base64;

import com.google.gson.JsonObject;
import com.zalvono.sylib.syhttp.tuple.BasicKeyValuePair;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts login fields so that only the holder of the NAS's private key reads them. The fields,
 * form-encoded together with the cipher token set to the expected server time, are encrypted
 * with a fresh AES key; that key is encrypted with the NAS's RSA public key. Both go as one
 * parameter, named by the cipher text, whose value is {"rsa": ..., "aes": iv and cipher text},
 * each in Base64.
 */
public class CgiEncryption {
    private static final String CHARSET_UTF_8 = "UTF-8";
    private static final int AES_KEY_SIZE = 32;
    private static final int AES_IV_SIZE = 16;

    /**
     * Fixes the AES key and IV, so that the output can be checked byte for byte.
     */
    public static class TestingConfig {
        private final byte[] mKey;
        private final byte[] mIv;

        public TestingConfig(byte[] key, byte[] iv) {
            mKey = key;
            mIv = iv;
        }
    }

    private PublicKey mPublicKey;
    private String mCipherText;
    private String mCipherToken;
    private int mTimeBias;
    private TestingConfig mTestingConfig;

    public void setTestingConfig(TestingConfig testingConfig) {
        mTestingConfig = testingConfig;
    }

    /**
     * @param b64PublicKey the RSA public key, DER (X.509 SubjectPublicKeyInfo) in Base64
     */
    public void setPublicKeyFromB64PKCS(String b64PublicKey) {
        try {
            byte[] der = Base64.decode(b64PublicKey, Base64.DEFAULT);
            mPublicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalArgumentException("Bad public key", e);
        }
    }

    public void setCipherText(String cipherText) {
        mCipherText = cipherText;
    }

    public void setCipherToken(String cipherToken) {
        mCipherToken = cipherToken;
    }

    public void setTimeBias(int timeBias) {
        mTimeBias = timeBias;
    }

    public List<BasicKeyValuePair> encryptFromParamList(List<BasicKeyValuePair> params, int expectServerTimeInSeconds) {
        StringBuilder plain = new StringBuilder();
        List<BasicKeyValuePair> fields = new ArrayList<>(params);
        fields.add(new BasicKeyValuePair(mCipherToken, Integer.toString(expectServerTimeInSeconds)));
        try {
            for (BasicKeyValuePair field : fields) {
                if (plain.length() > 0) {
                    plain.append('&');
                }
                plain.append(URLEncoder.encode(field.first, CHARSET_UTF_8)).append('=')
                        .append(URLEncoder.encode(field.second == null ? "" : field.second, CHARSET_UTF_8));
            }

            byte[] key = new byte[AES_KEY_SIZE];
            byte[] iv = new byte[AES_IV_SIZE];
            if (mTestingConfig != null) {
                key = mTestingConfig.mKey;
                iv = mTestingConfig.mIv;
            } else {
                SecureRandom random = new SecureRandom();
                random.nextBytes(key);
                random.nextBytes(iv);
            }

            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            byte[] encrypted = aes.doFinal(plain.toString().getBytes(CHARSET_UTF_8));
            byte[] ivAndEncrypted = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, ivAndEncrypted, 0, iv.length);
            System.arraycopy(encrypted, 0, ivAndEncrypted, iv.length, encrypted.length);

            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, mPublicKey);

            JsonObject value = new JsonObject();
            value.addProperty("rsa", Base64.encodeToString(rsa.doFinal(key), Base64.NO_WRAP));
            value.addProperty("aes", Base64.encodeToString(ivAndEncrypted, Base64.NO_WRAP));

            List<BasicKeyValuePair> result = new ArrayList<>();
            result.add(new BasicKeyValuePair(mCipherText, value.toString()));
            return result;
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            throw new IllegalStateException("Encryption failed", e);
        }
    }
}
