package com.belrelia.audiobook;

/**
 * What the screens' adapters read of the download cache: the status and saved play position of
 * an episode by its URI. AudioCacheService implements it.
 */
public interface CacheSnapshot {

    interface StatusListener {
        /**
         * fromUri is the episode URI that the cache entry is kept under.
         */
        void onStatusChanged(String fromUri, CacheItem.CacheStatus status);
    }

    int getProgress(String fromUri);

    CacheItem.CacheStatus getStatus(String fromUri);
}
