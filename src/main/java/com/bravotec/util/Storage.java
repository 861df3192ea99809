/*
 * Compares the state string with MEDIA_MOUNTED, so a read-only mount returns false.
 */
package com.bravotec.util;

import android.os.Environment;

public class Storage {

    /**
     * True when the primary external storage is mounted with read and write access.
     */
    public static boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
