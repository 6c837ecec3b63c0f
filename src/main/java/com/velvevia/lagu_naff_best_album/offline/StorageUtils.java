package com.velvevia.lagu_naff_best_album.offline;

import android.os.Environment;

/**
 * Helpers for external storage.
 */
final class StorageUtils {
    /** Not instantiable. */
    private StorageUtils() {
    }

    /** Returns whether external storage is mounted and writable. */
    static boolean isAvailable() {
        // A read-only mount reports MEDIA_MOUNTED_READ_ONLY, so it gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
