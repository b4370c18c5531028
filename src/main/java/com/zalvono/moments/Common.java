/*
 * Holds the status values of the photo backup service, each tied to the string resource for its
 * text, with checks that group them, such as isError and isPathError.
 */
package com.zalvono.moments;

/**
 * Values shared across the app.
 */
public class Common {

    /**
     * The photo backup service's status, each with the text the status screen shows.
     */
    public enum ServiceStatus {
        STOP(R.string.status_stop),
        STARTED(R.string.status_started),
        WAITING(R.string.status_waiting),
        UPLOADING(R.string.status_uploading),
        RECONNECTING(R.string.status_reconnecting),
        NO_NETWORK(R.string.status_no_network),
        NO_WIFI(R.string.status_no_wifi),
        NO_CHARGE(R.string.status_no_charge),
        ERROR_UNKNOWN(R.string.status_error_unknown),
        ERROR_LOGIN_FAILED(R.string.status_error_login_failed),
        ERROR_BAD_PATH(R.string.status_error_bad_path),
        ERROR_NO_PERMISSION(R.string.status_error_no_permission),
        ERROR_SUBPATH_NO_PERMISSION(R.string.status_error_subpath_no_permission),
        ERROR_EXCEED_QUOTA(R.string.status_error_exceed_quota),
        ERROR_NO_STORAGE_PERMISSION(R.string.str_error_no_storage_permission);

        /**
         * The string resource id of the status text.
         */
        private final int mStringId;

        ServiceStatus(int stringId) {
            mStringId = stringId;
        }

        public int getStringId() {
            return mStringId;
        }

        public boolean isError() {
            // Decided by the constant's name, so all seven constants starting with ERROR_ count,
            // ERROR_NO_STORAGE_PERMISSION included; renaming a constant changes the result.
            return name().startsWith("ERROR_");
        }

        public boolean isPathError() {
            // Only these two error statuses are path errors.
            return this == ERROR_BAD_PATH || this == ERROR_SUBPATH_NO_PERMISSION;
        }

        public boolean isStatusNoWifi() {
            return this == NO_WIFI;
        }

        public boolean isStatusNoNetwork() {
            return this == NO_NETWORK;
        }

        public boolean isStatusNoCharge() {
            return this == NO_CHARGE;
        }

        public boolean hasStoragePermissionError() {
            return this == ERROR_NO_STORAGE_PERMISSION;
        }
    }
}
