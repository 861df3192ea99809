/*
 * Each method compares the shared level by enum order: d forwards only at DEBUG, and w forwards at
 * either level since WARNING is the highest. level is volatile, so a change on one thread affects
 * later calls on any thread.
 */
package com.bravotec.util;

/**
 * Forwards to android.util.Log, dropping messages below the current level. Errors are always
 * forwarded.
 */
public class Log {

    /**
     * Levels in increasing order of severity.
     */
    public enum Level {
        DEBUG,
        WARNING
    }

    public static volatile Level level = Level.DEBUG;

    public static void d(String tag, String msg) {
        if (level.compareTo(Level.DEBUG) <= 0) {
            android.util.Log.d(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (level.compareTo(Level.WARNING) <= 0) {
            android.util.Log.w(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }
}
