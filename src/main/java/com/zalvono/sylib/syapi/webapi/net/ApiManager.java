package com.zalvono.sylib.syapi.webapi.net;

import com.google.gson.annotations.SerializedName;
import com.zalvono.sylib.syapi.webapi.net.exceptions.NoApiException;

import java.util.HashMap;
import java.util.Map;

/**
 * ApiManager
 * This is a class manage and help caching the available Synology WebAPI
 * Typical use cases are:
 * 1. Use ApiManager() to create the instance.
 * 2. Setup OnApiChangedListener
 * 3. Use method setKnownAPIs() or resetKnownAPIs() to setup the list of API
 */
public class ApiManager implements ApiRetriever {

    public static final String API_NAME = "SYNO.API.Info";
    private static final String QUERY_PATH = "query.cgi";
    private OnApiChangedListener mOnApiChangedListener;

    // JSON object container.
    protected static class WebApiData {
        /*************************************************************************************************
         * Synology WebAPI
         **************************************************************************************************/
        @SerializedName("apis")
        private Map<String, Api> mKnownAPIs = new HashMap<>();

        public Map<String, Api> getKnownAPIs() {
            return mKnownAPIs;
        }

        public void setKnownAPIs(Map<String, Api> knownAPIs) {
            this.mKnownAPIs = knownAPIs;
        }

        /**
         * get the Api object from Online API database, if there is no such api, return null.
         **/
        public Api getApi(final String apiName) {
            return (mKnownAPIs == null) ? null : mKnownAPIs.get(apiName);
        }
    }

    /**
     * Starts with an empty map, not the SYNO.API.Info default; only resetKnownAPIs seeds that, so
     * every lookup returns null until setKnownAPIs or resetKnownAPIs runs.
     */
    private WebApiData mWebApiData = new WebApiData();

    public interface OnApiChangedListener {
        void onApiChanged();
    }

    /**
     * Listener which will be notified after Api be changed.
     *
     * @param listener a class implements OnApiChangedListener interface.
     */
    public void setOnApiChangedListener(OnApiChangedListener listener) {
        this.mOnApiChangedListener = listener;
    }

    private void notifyOnApiChanged() {
        if (mOnApiChangedListener != null) {
            mOnApiChangedListener.onApiChanged();
        }
    }

    /**
     * Get the Api from cached online API database
     *
     * @param apiName API name
     * @return Api object.
     */
    public Api getKnownAPI(String apiName) {
        return (mWebApiData.getKnownAPIs() == null) ? null : mWebApiData.getApi(apiName);
    }

    /**
     * Get the all Api from cached online API database
     *
     * @return Api Map
     */
    public Map<String, Api> getKnownAPIs() {
        // Returns the live map, so a caller's edits change the cache directly and the listener is
        // not notified.
        return mWebApiData.getKnownAPIs();
    }

    /**
     * Set up cached API database by using a HashMap
     *
     * @param knownAPIs the API map to cache; ignored when null.
     */
    public void setKnownAPIs(Map<String, Api> knownAPIs) {
        // A null map is ignored entirely: the old cache stays and the listener is not called.
        if (knownAPIs != null) {
            mWebApiData.setKnownAPIs(knownAPIs);
            if (mWebApiData.getKnownAPIs() == null) {
                resetKnownAPIs();
            }
            // Fires only after the new map is stored; resetKnownAPIs on its own never notifies.
            notifyOnApiChanged();
        }
    }

    /**
     * Reset the cached api database to default mode, which contains only one
     * API: SYNO.API.Info. Can always use this API to construct the static API
     * database.
     */
    public void resetKnownAPIs() {
        // Replaces the whole container, so a map obtained earlier from getKnownAPIs is no longer
        // the cache.
        mWebApiData = new WebApiData();
        // After a reset this is the only entry, mapped to query.cgi.
        mWebApiData.getKnownAPIs().put(ApiManager.API_NAME, new Api(1, 1, QUERY_PATH));
    }

    /**
     * Retrive cached Api from online API database, wrap fetchAPI() and catch
     * NoApiException.
     *
     * @param apiName the name of API which is required by user.
     * @return Api object.
     */
    @Override
    public Api retrive(String apiName) {
        // Stays null when the name is unknown, so callers of retrive must check for null.
        Api api = null;

        try {
            api = fetchAPI(apiName);
        } catch (NoApiException e) {
            e.printStackTrace();
        }

        return api;
    }

    /**
     * Retrive cached Api from online API database
     *
     * @param apiName the name of API which is required by user.
     * @return Api object.
     * @throws NoApiException is thrown when there is no such api in online
     *                        API database.
     */
    public Api fetchAPI(String apiName) throws NoApiException {
        // A null from the cache becomes NO_SUCH_API carrying the requested name.
        Api api = getKnownAPI(apiName);
        if (api == null) {
            throw new NoApiException(NoApiException.NoApiErrType.NO_SUCH_API, apiName);
        }
        return api;
    }

}
