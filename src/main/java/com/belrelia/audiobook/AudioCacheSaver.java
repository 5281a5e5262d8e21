package com.belrelia.audiobook;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService published under FILENAME to that file in the app's files and
 * broadcasts SAVED, CANCELLED when no map is published under the name, or ERROR. Started with
 * startForegroundService.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Puts a service that writes a cache file in the foreground, in the channel AudioCacheService
     * made.
     */
    static void startForegroundSaving(Service service) {
        // A service started with startForegroundService must call startForeground promptly.
        // "audio_cache" must be the channel id that AudioCacheService creates.
        service.startForeground(R.id.audio_cache_save_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.status_saving_downloads))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setOnlyAlertOnce(true)
                        .setShowWhen(false)
                        .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForegroundSaving(this);
        // The superclass queues the intent for onHandleIntent on its worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.belrelia.audiobook.extra.FILENAME");
        // Only a published map is saved. The saver never loads one, so a name with no map yields
        // CANCELLED.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "CANCELLED";
        if (map != null) {
            try {
                map.save(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }

        Intent broadcast = new Intent("com.belrelia.audiobook.AudioCacheSaver.broadcast." + result);
        // Receivers' filters must list CATEGORY_DEFAULT, because every category of a broadcast
        // must appear in the filter.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME is copied into the reply, unlike the loader and the updater, which copy
        // all extras.
        broadcast.putExtra("com.belrelia.audiobook.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
