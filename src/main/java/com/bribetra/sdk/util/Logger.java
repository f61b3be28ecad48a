/*
 * Sends debug and error lines to Android's log under one fixed tag that tests filter on.
 */
package com.bribetra.sdk.util;

import android.util.Log;

public class Logger {

    private static final String TAG = "BribeTra";

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void error(String message, Throwable t) {
        Log.e(TAG, message, t);
    }
}
