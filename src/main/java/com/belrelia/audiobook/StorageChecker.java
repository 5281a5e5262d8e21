package com.belrelia.audiobook;

import android.os.Environment;

/**
 * Checks of the external storage, where the download cache is kept (AudioCacheMap.getDirectory).
 */
public final class StorageChecker {

    private StorageChecker() {
    }

    /**
     * True when the external storage is mounted, so cached files can be read.
     */
    public static boolean isExternalStorageAvailable() {
        // Read-only counts as available, since reading cached files needs no write access.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state)
                || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * True when the external storage is mounted for writing, so a download can be stored.
     */
    public static boolean isDownloadAllowed() {
        // Only MEDIA_MOUNTED counts. Read-only storage refuses downloads even though
        // isExternalStorageAvailable is true.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
