/*
 * Maps a settings response onto Java fields with Gson: the top-level "data" object is read into
 * the inner Data class, whose fields take their values from the snake_case keys named in each
 * @SerializedName. Callers read the values only through getData() and Data's getters, since the
 * class has no setters.
 */
package com.zalvono.moments.network.vo;

import com.google.gson.annotations.SerializedName;

public class UserSettingsVo extends BaseVo {
    /**
     * Stays null when the response has no "data" key, so callers of getData() must check before
     * reading settings.
     */
    @SerializedName("data")
    private Data data;

    public Data getData() {
        return data;
    }

    public class Data {
        /**
         * Each boolean flag below keeps Java's default of false when its key is missing from the
         * JSON.
         */
        @SerializedName("enable_person")
        private boolean isEnablePerson;

        @SerializedName("enable_concept")
        private boolean isEnableConcept;

        @SerializedName("enable_geocoding")
        private boolean isEnableGeocoding;

        @SerializedName("show_drive_item")
        private boolean isShowDriveItem;

        @SerializedName("show_geo_in_timeline")
        private boolean isShowGeoInTimeline;

        @SerializedName("show_item_info_in_lightbox")
        private boolean isShowItemInfoInLightBox;

        /**
         * The three string settings below stay null when their keys are absent, so their getters
         * can return null.
         */
        @SerializedName("time_format")
        private String timeFormat;

        @SerializedName("date_format")
        private String dateFormat;

        @SerializedName("album_default_sort")
        private String albumDefaultSort;

        public boolean isEnablePerson() {
            return isEnablePerson;
        }

        public boolean isEnableConcept() {
            return isEnableConcept;
        }

        public boolean isEnableGeocoding() {
            return isEnableGeocoding;
        }

        public boolean isShowDriveItem() {
            return isShowDriveItem;
        }

        public boolean isShowGeoInTimeline() {
            return isShowGeoInTimeline;
        }

        public boolean isShowItemInfoInLightBox() {
            return isShowItemInfoInLightBox;
        }

        public String getTimeFormat() {
            return timeFormat;
        }

        public String getDateFormat() {
            return dateFormat;
        }

        public String getAlbumDefaultSort() {
            return albumDefaultSort;
        }
    }
}
