/*
 * Writes info-level messages to the Android log under one fixed tag.
 */
package com.selroza.sdk.util;

import android.util.Log;

public class Logger {
    private static final String TAG = "SelrozaSdk";

    public static void msg(String msg) {
        Log.i(TAG, msg);
    }
}
