package com.zalvono.sylib.syhttp.exceptions;

import javax.net.ssl.SSLException;

/**
 * The server showed a certificate other than the one trusted before.
 */
public class CertificateFingerprintException extends SSLException {
    private final String mReceivedFingerprint;

    public CertificateFingerprintException(String receivedFingerprint) {
        super("Certificate fingerprint differs: " + receivedFingerprint);
        mReceivedFingerprint = receivedFingerprint;
    }

    public String getReceivedFingerprint() {
        return mReceivedFingerprint;
    }
}
