package com.bravotec.util;

/**
 * Reports unexpected failures to the error log, whatever the current Log level.
 */
public class Crash {
    public static final String TAG = Crash.class.toString();

    /**
     * Logs the throwable with its message and stack trace.
     */
    public static void logException(Throwable t) {
        android.util.Log.e(TAG, "Exception: " + t, t);
    }

    public static void log(String message) {
        android.util.Log.e(TAG, message);
    }
}
