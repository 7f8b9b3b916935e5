/*
 * Logs info and error messages under one fixed tag; String.valueOf turns a null message into
 * "null".
 */
package com.lanrevan.sdk.log;

import android.util.Log;

public class Trace
{
    private static final String TAG = "LanreVan";

    public static void i(final String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void e(final String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
