/*
 * Reports whether external storage is mounted with read and write access.
 */
package com.soltenia.jefactorymp3;

import android.os.Environment;

public final class StorageUtils {

    private StorageUtils() {
    }

    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
