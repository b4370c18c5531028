package com.zalvono.sylib.syapi.webapi.net;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Single shared wrapper around the platform's default X509 trust manager.
 */
public class VerifyCertsManager implements X509TrustManager {

    private X509TrustManager trustmanager = null;

    private static VerifyCertsManager sInstance;

    private VerifyCertsManager() {
        if (trustmanager == null) {
            try {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore loads the system's default trust anchors.
                tmf.init((KeyStore) null);

                // The first manager the factory returns is used as the X509 one.
                trustmanager = (X509TrustManager) tmf.getTrustManagers()[0];
            } catch (NoSuchAlgorithmException | KeyStoreException e) {
                // no default trust manager available
            }
        }
    }

    public static VerifyCertsManager getInstance() {

        // Built lazily once, under the class lock.
        if (sInstance == null) {
            synchronized (VerifyCertsManager.class) {
                if (sInstance == null) {
                    sInstance = new VerifyCertsManager();
                }
            }
        }

        return sInstance;
    }

    /**
     * Checks whether the given certificate is trusted based on the given
     * authentication type.
     * <p/>
     * Delegates to the platform default trust manager.
     */
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (trustmanager != null) {
            trustmanager.checkClientTrusted(chain, authType);
        }
    }

    /**
     * Checks whether the given certificate is trusted based on the given
     * key exchange algorithm.
     * <p/>
     * Delegates to the platform default trust manager.
     */
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Without a default trust manager every server chain is rejected.
        if (trustmanager == null) {
            throw new CertificateException("No trust manager available");
        }
        trustmanager.checkServerTrusted(chain, authType);
    }

    /**
     * Returns the issuers accepted by the default trust manager, or none if it is unavailable.
     */
    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Returns an empty array, never null, when no trust manager is available.
        return trustmanager != null ? trustmanager.getAcceptedIssuers() : new X509Certificate[0];
    }
}
