/*
 * Runs a callback once, or at most n times, tracked in the default SharedPreferences under keys
 * built from a name. A boolean "runOnce_" key marks completion, and an int "runNTimes_" key counts
 * successful runs. The mark or count is written only after the callback returns without throwing.
 * A throw is logged, and the callback is tried again on the next call. The Async variants check
 * the stored state on the calling thread, then run the callback and write the state on a new
 * thread.
 */
package com.bravotec.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class RunOnce  {

    public static final String TAG = RunOnce.class.toString();

    /**
     * Returns true whenever the callback was attempted, even if it threw, and false only when the
     * flag was already set.
     */
    public static boolean run(String name, Activity activity, Runnable initCall) {

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);

        final String sharedPrefLabel = "runOnce_" + name;
        if (sharedPrefs.getBoolean(sharedPrefLabel, false)) {
            return false;
        }

        try {
            initCall.run();
            sharedPrefs.edit().putBoolean(sharedPrefLabel, true).commit();
        } catch (Throwable error) {
            Log.w(TAG, "runOnce: " + error.getMessage());
        }
        return true;
    }

    public static boolean runAsync(String name, Activity activity, Runnable initCall) {
        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);

        final String sharedPrefLabel = "runOnce_" + name;
        if (sharedPrefs.getBoolean(sharedPrefLabel, false)) {
            return false;
        }

        new Thread() {
            @Override public void run() {
                try {
                    initCall.run();
                    sharedPrefs.edit().putBoolean(sharedPrefLabel, true).commit();
                } catch (Throwable error) {
                    Log.w(TAG, "runOnce: " + error.getMessage());
                }
            }
        }.start();

        return true;
    }

    /**
     * Example: with n 3, three successful calls raise the count to 3, and the fourth call returns
     * false without running.
     */
    public static boolean runNTimes(int n, String name, Activity activity,
                                    Runnable initCall) {

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);

        final String sharedPrefLabel = "runNTimes_" + name;
        int count = sharedPrefs.getInt(sharedPrefLabel, 0);

        if (count >= n) {
            return false;
        }

        try {
            initCall.run();
            sharedPrefs.edit().putInt(sharedPrefLabel, count + 1).commit();
        } catch (Throwable error) {
            Log.w(TAG, "runNTimes: " + error.getMessage());
        }

        return true;
    }

    public static boolean runNTimesAsync(int n, String name, Activity activity,
                                         Runnable initCall) {

        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);

        final String sharedPrefLabel = "runNTimes_" + name;
        // The count is read before the thread starts, so the thread writes that value plus one.
        final int count = sharedPrefs.getInt(sharedPrefLabel, 0);

        if (count >= n) {
            return false;
        }

        new Thread() {
            @Override public void run() {

                try {
                    initCall.run();
                    sharedPrefs.edit().putInt(sharedPrefLabel, count + 1).commit();
                } catch (Throwable error) {
                    Log.w(TAG, "runOnce: " + error.getMessage());
                }
            }
        }.start();

        return true;
    }

}
