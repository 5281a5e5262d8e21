package com.belrelia.audiobook;

import android.content.Context;

/**
 * One entry of the download cache, kept by AudioCacheMap under the episode's URI.
 */
public class CacheItem {

    public enum CacheStatus {
        PLAYING(R.string.status_playing),
        DOWNLOADED(R.string.status_downloaded),
        DOWNLOADING(R.string.status_downloading),
        STREAMING(R.string.status_streaming),
        PAUSED(R.string.status_paused),
        NONE(R.string.status_none),
        STOPPED(R.string.status_stopped),
        QUEUED(R.string.status_queued),
        ERROR(R.string.status_error),
        CANCELLED(R.string.status_cancelled),
        READY(R.string.status_ready);

        private final int labelId;

        CacheStatus(int labelId) {
            this.labelId = labelId;
        }

        /**
         * The text a screen shows for this status.
         */
        public String getLabel(Context context) {
            // The label is a string resource, so a Context is needed to resolve it.
            return context.getString(labelId);
        }
    }

    /**
     * Name of the downloaded file in AudioCacheMap.getDirectory(); "" until a download names it.
     */
    public String fileName = "";

    /**
     * NONE is the starting value, the same status an entry from empty() has.
     */
    public CacheStatus status = CacheStatus.NONE;

    /**
     * True once the file is completely downloaded.
     */
    public boolean downloaded;

    /**
     * Saved play position in milliseconds.
     */
    public int progress;

    /**
     * True while the map that holds this entry deletes its file on its own.
     */
    public boolean deleting;

    /**
     * Each call returns a new instance, so changing one entry never affects another.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
