/*
 * Implements java.net.CookieStore over an in-memory map from URI to a cookie set, held in
 * CookieData. It calls an optional listener after each add, after each remove that finds its
 * cookie, and after removeAll. add files each cookie under a key built from its domain and path.
 * get gathers unexpired cookies from every key with the same scheme and host whose path is null,
 * root or equal.
 */
package com.zalvono.sylib.syapi.webapi.net;

import android.util.Log;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PersistentCookieStore implements CookieStore {

    private static final String TAG = PersistentCookieStore.class.getSimpleName();

    private OnCoockieChangedListener mOnCoockieChangedListener;


    public interface OnCoockieChangedListener {
        void onCookieChanged();
    }

    protected static class CookieData {

        private Map<URI, Set<HttpCookie>> allCookies;

        CookieData() {
            allCookies = new HashMap<>();
        }

        public Map<URI, Set<HttpCookie>> getAllCookies() {
            return allCookies;
        }

        public void setAllCookies(Map<URI, Set<HttpCookie>> allCookies) {
            this.allCookies = allCookies;
        }

        public Set<HttpCookie> get(URI uri) {
            return allCookies.get(uri);
        }

        public void put(URI uri, Set<HttpCookie> cookies) {
            allCookies.put(uri, cookies);
        }

        public void clear() {
            allCookies.clear();
        }

        public synchronized List<URI> getURIs() {
            return new ArrayList<>(allCookies.keySet());
        }

        private List<HttpCookie> getValidCookies(URI uri) {
            Set<HttpCookie> targetCookies = new HashSet<>();

            for (Map.Entry<URI, Set<HttpCookie>> entry : allCookies.entrySet()) {
                URI storedUri = entry.getKey();
                if (storedUri.getScheme().equals(uri.getScheme())
                        && storedUri.getHost().equals(uri.getHost())
                        && (storedUri.getPath() == null || storedUri.getPath().equals("/") || storedUri.getPath().equals(uri.getPath()))) {

                    // Collected into a set, so a cookie matched under several stored URIs is
                    // listed once. Expired cookies are left out.
                    for (HttpCookie cookie : allCookies.get(storedUri)) {
                        if (!cookie.hasExpired()) {
                            targetCookies.add(cookie);
                        }
                    }
                }
            }

            return new ArrayList<>(targetCookies);
        }

        public synchronized List<HttpCookie> getCookies() {
            List<HttpCookie> allValidCookies = new ArrayList<>();

            for (Map.Entry<URI, Set<HttpCookie>> entry : allCookies.entrySet()) {
                URI storedUri = entry.getKey();
                allValidCookies.addAll(getValidCookies(storedUri));
            }

            return allValidCookies;
        }

    }

    private CookieData mCookieData;

    public PersistentCookieStore() {
        mCookieData = new CookieData();
    }

    public void setOnCoockieChangedListener(OnCoockieChangedListener listener) {
        mOnCoockieChangedListener = listener;
    }

    public void notifyOnCookieChanged() {
        if (mOnCoockieChangedListener != null) {
            mOnCoockieChangedListener.onCookieChanged();
        }
    }

    public void setAllCookies(Map<URI, Set<HttpCookie>> allCookiews) {
        mCookieData.setAllCookies(allCookiews);
    }

    public Map<URI, Set<HttpCookie>> getAllCookies() {
        return mCookieData.getAllCookies();
    }

    @Override
    public synchronized void add(URI uri, HttpCookie cookie) {
        URI cookieKey = cookieUri(uri, cookie);
        Set<HttpCookie> targetCookies = mCookieData.get(cookieKey);
        if (targetCookies == null) {
            targetCookies = new HashSet<>();
            mCookieData.put(cookieKey, targetCookies);
        }

        // HttpCookie equality uses name, domain and path, and HashSet.add keeps an existing equal
        // element. Removing first lets the newer value replace the old one.
        targetCookies.remove(cookie);
        targetCookies.add(cookie);

        onCookieChanged();
    }

    private static URI cookieUri(URI uri, HttpCookie cookie) {

        URI cookieUri = uri;

        String domain = cookie.getDomain();

        try {
            if (domain != null) {
                cookieUri = new URI((uri.getScheme() == null) ? "http" : uri.getScheme(), cookie.getDomain(), (cookie.getPath() == null) ? "/" : cookie
                        .getPath(), null
                );
            }
        } catch (URISyntaxException e) {
            Log.w(TAG, "cookieUri", e);
        }

        return cookieUri;
    }

    @Override
    public synchronized List<HttpCookie> get(URI uri) {
        return mCookieData.getValidCookies(uri);
    }

    @Override
    public synchronized List<HttpCookie> getCookies() {
        return mCookieData.getCookies();
    }

    @Override
    public synchronized List<URI> getURIs() {
        return mCookieData.getURIs();
    }

    @Override
    public synchronized boolean remove(URI uri, HttpCookie cookie) {
        boolean removed;

        // The URI is looked up exactly as given, not through cookieUri, so a cookie filed under
        // its domain key is found only when that key is passed.
        Set<HttpCookie> targetCookies = mCookieData.get(uri);
        if (targetCookies != null) {
            removed = targetCookies.remove(cookie);
        } else {
            removed = false;
        }

        if (removed) {
            onCookieChanged();
        }

        return removed;
    }

    @Override
    public synchronized boolean removeAll() {
        // The map is cleared in place, so a map handed in through setAllCookies is emptied too.
        // The method always returns true and notifies.
        mCookieData.clear();
        onCookieChanged();
        return true;
    }

    protected void onCookieChanged() {
        notifyOnCookieChanged();
    }
}
