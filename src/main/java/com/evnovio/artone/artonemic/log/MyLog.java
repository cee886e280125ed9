/*
 * Thin wrappers over Android's Log that send each message at the named priority under one shared
 * tag, only while LOG is on.
 */
package com.evnovio.artone.artonemic.log;

import android.util.Log;

public class MyLog {

    /**
     * As a static final constant, setting this to false lets the compiler drop every Log call
     * below.
     */
    final static boolean LOG = true;
    final static String TAG = "QQQ";

    public static void i (String message) {
        if (LOG) Log.i(TAG, message); // Information
    }

    public static void e (String message) {
        if (LOG) Log.e(TAG, message); // Problem
    }

    public static void d (String message) {
        if (LOG) Log.d(TAG, message); // for debugging
    }

    public static void v (String message) {
        if (LOG) Log.v(TAG, message); // Show Value
    }

    public static void w (String message) {
        if (LOG) Log.w(TAG, message); // Warning!
    }

}
