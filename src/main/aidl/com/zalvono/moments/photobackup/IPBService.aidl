package com.zalvono.moments.photobackup;

// The photo backup service, as the status screen binds it.
interface IPBService {
    void startUpload();
    void resume();
    String getServiceStatusName();
    String getStatusDescription();
    String getStatusSubError();
    int getUploadProgress();
    void checkWifiPref();
    void checkCharge();
    boolean isError();
    boolean isPathError();
    boolean isPaused();
    boolean isStatusNoWifi();
    boolean isStatusNoNetwork();
    boolean isStatusNoCharge();
    boolean hasStoragePermissionError();
}
