package com.belrelia.audiobook;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records the file PATH as the download of KEY in the cache file
 * AUDIO_CACHE_FILENAME (the map in memory if AudioCacheService holds one, else the saved one) and
 * saves that file. Broadcasts SAVED, CANCELLED when the file at PATH is gone, or ERROR, with the
 * request's extras. Started with startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Uses the saver's notification, because this service is also started with
        // startForegroundService.
        AudioCacheSaver.startForegroundSaving(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.belrelia.audiobook.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.belrelia.audiobook.extra.KEY");
        File downloaded = new File(intent.getStringExtra("com.belrelia.audiobook.extra.PATH"));
        File cacheFile = getFileStreamPath(filename);
        String result = "CANCELLED";
        if (downloaded.exists()) {
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    try {
                        map = AudioCacheMap.load(cacheFile);
                    } catch (FileNotFoundException e) {
                        // With no cache file yet, the update starts from an empty map, and save
                        // then creates the file.
                        map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    }
                }
                // Only the file's name is stored. The map rebuilds the full path from its download
                // folder, so PATH must lie in that folder for getPath to find it.
                map.setName(key, downloaded.getName());
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                // A map published by AudioCacheService is changed in place, so its status listener
                // fires. A loaded map is written but not published.
                map.save(cacheFile);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }

        Intent broadcast = new Intent("com.belrelia.audiobook.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
