/*
 * Reports external storage as usable only when its state is MEDIA_MOUNTED, which means readable
 * and writable.
 */
package com.garvedor.ahmad;

import android.os.Environment;

final class StorageUtils {

    private StorageUtils() {
    }

    static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
