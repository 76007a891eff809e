package com.dallero.sdk.log;

import android.util.Log;

/**
 * <h1>Log of the SDK</h1>
 */
public class Logger {

    private static final String TAG = "Dallero";

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    /**
     * @param level 1 debug, 2 info, 3 warning, 4 error
     */
    public static void log(String message, int level) {
        Log.println(Log.DEBUG + level - 1, TAG, message);
    }
}
