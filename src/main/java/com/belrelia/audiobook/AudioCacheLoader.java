package com.belrelia.audiobook;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files, publishes the map with
 * AudioCacheService.putCacheMap and broadcasts LOADED; FILE_NOT_FOUND or ERROR when it cannot.
 * The broadcast carries the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.belrelia.audiobook.extra.FILENAME");
        String result;
        try {
            // getFileStreamPath resolves the name in the app's private files folder and throws
            // IllegalArgumentException when the name holds a path separator.
            AudioCacheMap map = AudioCacheMap.load(getFileStreamPath(filename));
            AudioCacheService.putCacheMap(filename, map);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }

        Intent broadcast = new Intent("com.belrelia.audiobook.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra is copied, so receivers can match the reply to their request by
        // FILENAME and MERGE_AND_DELETE.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
