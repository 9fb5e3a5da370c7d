/*
 * Stand-in for the start-up ad SDK's logger: onto android.util.Log.
 */
package com.intowow.sdk.utility;

import android.util.Log;

public final class L {
    private static final String TAG = "I2WAPI";

    private L() {
    }

    public static void d(String format, Object... args) {
        Log.d(TAG, String.format(format, args));
    }

    public static void e(String message, Throwable t) {
        Log.e(TAG, message, t);
    }
}
