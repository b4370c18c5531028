/*
 * Passes each level straight to android.util.Log with the same tag and message.
 */
package com.zalvono.moments.util;

import android.util.Log;

/**
 * The app's log.
 */
public class SynoLog {
    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    /**
     * Passing the throwable makes Log.e print its stack trace after the message.
     */
    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
