/*
 * An OkHttpClient whose TLS setup switches on one flag: setVerifyCertificate chooses
 * VerifyCertsManager with the platform's default host name verifier, or the two pass-through
 * objects below.
 */
package com.zalvono.sylib.syhttp;

import com.squareup.okhttp.OkHttpClient;
import com.zalvono.sylib.syapi.webapi.net.VerifyCertsManager;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * The HTTP client of the library. With certificate verification the server's chain must pass
 * VerifyCertsManager and its host name must match; without it the NAS's own (self-signed)
 * certificate is accepted.
 */
public class SyHttpClient extends OkHttpClient {

    private static final X509TrustManager ACCEPT_ALL = new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    };

    private static final HostnameVerifier ACCEPT_ANY_HOST = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    };

    public SyHttpClient setVerifyCertificate(boolean verifyCertificate) {
        // Each call builds a fresh SSLContext, so calling again with the other flag replaces both
        // the socket factory and the verifier.
        X509TrustManager trustManager = verifyCertificate ? VerifyCertsManager.getInstance() : ACCEPT_ALL;
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
            setSslSocketFactory(sslContext.getSocketFactory());
        } catch (GeneralSecurityException e) {
            // TLS missing or init failing is a setup error, so it becomes unchecked.
            throw new IllegalStateException(e);
        }
        setHostnameVerifier(verifyCertificate ? HttpsURLConnection.getDefaultHostnameVerifier() : ACCEPT_ANY_HOST);
        // Returns this, so the call can be chained.
        return this;
    }
}
