/*
 * Keeps the running Application reachable through static methods, and counts started activities to
 * tell whether any screen of the app is in front.
 */
package com.zalvono.moments;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * The application: a handle on the app's context, and whether one of its screens is in front.
 */
public class App extends Application {
    /**
     * Set in onCreate; until then getInstance returns null and getContext throws
     * NullPointerException.
     */
    private static App sInstance;

    /**
     * Raised on each activity start and lowered on each stop; e.g. A started, B started, A stopped
     * leaves 1.
     */
    private int mStartedActivityCount = 0;

    public static App getInstance() {
        return sInstance;
    }

    public static Context getContext() {
        return sInstance.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                mStartedActivityCount++;
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                mStartedActivityCount--;
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public boolean isForeground() {
        // The app is in front while at least one activity is started.
        return mStartedActivityCount > 0;
    }
}
