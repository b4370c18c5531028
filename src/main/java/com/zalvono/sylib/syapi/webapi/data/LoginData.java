/*
 * Mutable holder of login input. The account is fixed at construction, while password, OTP code,
 * the trust-device flag and the device token can change later. The OTP code is null when the
 * two-argument constructor is used. The trust-device flag defaults to false and the device token
 * to null until set.
 */
package com.zalvono.sylib.syapi.webapi.data;

public class LoginData {
    private String mAccount;
    private String mPassword;
    private String mOTPCode;
    private boolean mEnableTrustDevice;
    private String mDeviceToken;

    /**
     * Leaves the OTP code null, trust-device false and the device token null.
     */
    public LoginData(String account, String password) {
        mAccount = account;
        mPassword = password;
    }

    public LoginData(String account, String password, String OTPCode) {
        mAccount = account;
        mPassword = password;
        mOTPCode = OTPCode;
    }

    public final String getAccount() {
        return mAccount;
    }



    public final String getPassword() {
        return mPassword;
    }

    public final void setPassword(String password) {
        mPassword = password;
    }

    public final String getOtpCode() {
        return mOTPCode;
    }

    public final void setOtpCode(String otpCode) {
        mOTPCode = otpCode;
    }

    /**
     * Unlike the other accessors this one isn't final, so subclasses may override it.
     */
    public boolean isEnableTrustDevice() {
        return mEnableTrustDevice;
    }

    public final void setEnableTrustDevice(boolean enableTrustDevice) {
        mEnableTrustDevice = enableTrustDevice;
    }

    public final String getDeviceToken() {
        return mDeviceToken;
    }

    public final void setDeviceToken(String deviceToken) {
        mDeviceToken = deviceToken;
    }

}
