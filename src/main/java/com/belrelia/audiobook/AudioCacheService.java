/*
 * Keeps one active audio cache map (an AudioCacheMap tied to a cache file name) and coordinates
 * other services that load, save, download into and update that map, talking to them through local
 * broadcasts. Requests arrive as onStartCommand actions or as calls on a bound instance, such as
 * download, selectCache, mergeAndDelete and deleteCache. Results come back through four inner
 * receivers registered in onCreate, which update the map, send this service's own AudioCache
 * broadcasts and release the foreground notification. The fields loadingFile and pendingSaveFile
 * each guard one in-flight load or save, pendingDownloads with notificationCount tracks foreground
 * work, and lastChangeTime against lastSavedTime decides whether a save is needed. The static
 * cacheMaps lets maps be handed over by file name through getCacheMap and putCacheMap.
 */
package com.belrelia.audiobook;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Also serves as the CacheSnapshot read side: getProgress and getStatus answer from whichever map
 * is active at the moment of the call.
 */
public class AudioCacheService extends Service implements CacheSnapshot {

    /**
     * Name of the cache file whose map is held in cache; "" until switchCache sets it. Broadcast
     * handlers compare incoming file names against it to decide whether a result belongs to the
     * active map, and download passes it on as AUDIO_CACHE_FILENAME.
     */
    private String currentFile = "";

    /**
     * File for which a loader run is in flight; loadCache refuses a second request for the same
     * name while it is set. It stays null until onCreate sets it to "" after registering the
     * loader receiver, and is cleared to "" when the matching LOADED, CANCELLED, FILE_NOT_FOUND or
     * ERROR result arrives.
     */
    private String loadingFile;

    /**
     * File currently being written by AudioCacheSaver; startSaver will not start another save for
     * the same name while it is set, and the saver receiver ignores results whose file name
     * differs from it.
     */
    private String pendingSaveFile;

    /**
     * File to load once the pending save ends; every saver outcome for the pending file starts
     * loading it and then clears it.
     */
    private String queuedFile = "";

    /**
     * Package-visible and assigned in onCreate; every broadcast helper sends through it, so none
     * of them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;

    /**
     * Each receiver is non-null exactly while it is registered: onCreate registers and assigns it,
     * onDestroy unregisters it and sets it back to null.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Maps keyed by cache file name, shared by all instances because it is static. It stays null
     * until the first putCacheMap, which creates it as a ConcurrentHashMap, so every reader must
     * handle null as "no map stored".
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Number of downloads holding the foreground notification. startForegroundNotification adds
     * one per started download, and each final result for a pending or active-file download
     * subtracts one; on reaching zero the service saves if changed and leaves foreground, and the
     * count is clamped so it never goes below zero.
     */
    private int notificationCount;
    /**
     * Built lazily and reused, so progress updates and new downloads all change the one
     * notification shown under audio_download_notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * URIs of downloads this service is waiting on. It is null rather than empty once its last
     * entry is removed, which is why every reader goes through isPending and every removal checks
     * for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Turns the delete results reported by an AudioCacheMap into a DELETED broadcast or an ERROR
     * broadcast carrying the file and a localized message; it is attached to every map this
     * service creates or adopts.
     */
    private AudioCacheMap.DeleteListener deleteForwarder = (file, cachePath, success) -> {
        if (success) {
            broadcastDeleted(file, cachePath);
        } else {
            broadcastError(file,
                    getString(R.string.unable_to_delete_file,
                            cachePath));
        }
    };

    /**
     * Built during field initialization with the default size, so a map exists before onCreate
     * runs; onCreate replaces it only when it is null or AudioCacheMap.EMPTY.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(),
            deleteForwarder);

    /**
     * Optional second listener, called after the broadcast whenever it is non-null.
     */
    private CacheSnapshot.StatusListener externalStatusListener;

    /**
     * Installed as the status listener of the active map. Setting lastChangeTime first is what
     * makes hasPendingChange report true, so any status change eventually leads to a save; it then
     * broadcasts STATUS_CHANGE carrying the status enum name and the file.
     */
    private CacheSnapshot.StatusListener statusForwarder
            = (file, status) -> {
        lastChangeTime = System.currentTimeMillis();

        Intent broadcast = new Intent();
        broadcast.setAction("com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.belrelia.audiobook.extra.STATUS", status.name());
        broadcast.putExtra("com.belrelia.audiobook.extra.FILE", file);
        localBroadcastManager.sendBroadcast(broadcast);

        if (this.externalStatusListener != null) {
            this.externalStatusListener.onStatusChanged(file, status);
        }
    };

    /**
     * Milliseconds of the last change to the active map; compared with lastSavedTime by
     * hasPendingChange.
     */
    private long lastChangeTime;
    /**
     * The change time covered by the last completed save of currentFile. Example: a change at 1000
     * starts a save whose snapshot is 1000, and another change at 1500 arrives before SAVED;
     * lastSavedTime becomes 1000, which is below 1500, so the change is still pending.
     */
    private long lastSavedTime;
    /**
     * Snapshot of lastChangeTime taken when a save starts, copied into lastSavedTime only when
     * that save succeeds.
     */
    private long pendingSaveChangeTime;

    /**
     * Size argument passed to every AudioCacheMap constructed here.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Handles AudioCacheSaver results. Only a result whose file name equals pendingSaveFile is
     * acted on, so results from saves no longer tracked are dropped; each handled outcome clears
     * pendingSaveFile and then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.belrelia.audiobook.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String completedFile = intent.getStringExtra("com.belrelia.audiobook.extra.FILENAME");

                if (completedFile != null
                        && completedFile.equals(pendingSaveFile)) {

                    // A save finishing for a file that is no longer active must not mark the new
                    // active map's changes as saved; selectCache saves the outgoing file just
                    // before switching, which is how this case arises.
                    if (completedFile.equals(currentFile)) {
                        lastSavedTime = pendingSaveChangeTime;
                    }
                    broadcastSaved(completedFile);
                    // Clearing the marker lets startSaver accept a new save for this file.
                    pendingSaveFile = "";

                    // The queued load starts only once no save is pending for it; loadCache also
                    // clears queuedFile itself when the names match, and it is cleared here either
                    // way.
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.belrelia.audiobook.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String completedFile = intent.getStringExtra("com.belrelia.audiobook.extra.FILENAME");

                if (completedFile != null
                        && completedFile.equals(pendingSaveFile)) {

                    // No update of lastSavedTime on cancel, so the changes stay pending and the
                    // next saveIfChanged writes them again.
                    broadcastCancelled(completedFile);
                    pendingSaveFile = "";

                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.belrelia.audiobook.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String completedFile = intent.getStringExtra("com.belrelia.audiobook.extra.FILENAME");

                if (completedFile != null
                        && completedFile.equals(pendingSaveFile)) {

                    // Sends the generic ERROR broadcast with an empty FILE extra; as with cancel,
                    // the changes stay pending.
                    broadcastError();
                    pendingSaveFile = "";

                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results in two modes, chosen by the MERGE_AND_DELETE extra. A
     * normal LOADED for currentFile switches to the loaded map. A merge LOADED for another file
     * calls merge on that file's map with the active map as argument, makes it the active map
     * under currentFile's name, then deletes the other file and records it as not found.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();

            if ("com.belrelia.audiobook.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.belrelia.audiobook.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.belrelia.audiobook.extra.MERGE_AND_DELETE", false);

                    if (mergeAndDelete) {
                        // Merging is only done for a file other than the active one; a merge
                        // result naming currentFile is ignored.
                        if (filename.length() > 0
                                && !filename.equals(currentFile)) {

                            // The loaded map is looked up by file name; when none is stored, the
                            // broadcast has no effect.
                            AudioCacheMap cacheMap = getCacheMap(filename);

                            if (cacheMap != null) {
                                // The listeners are attached before adoption so status changes and
                                // deletions on this map reach the broadcasts and lastChangeTime.
                                cacheMap.deleteListener = deleteForwarder;
                                cacheMap.statusListener = statusForwarder;

                                if (cacheMap != cache) {
                                    if (cache != null) {
                                        cacheMap.merge(cache);
                                    }
                                }

                                cache = cacheMap;
                                // Stored under the active file name, so a later
                                // getCacheMap(currentFile) returns the merged map.
                                putCacheMap(currentFile, cache);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the old cache file is deleted asynchronously
                                // and the result is not used.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();

                                if (file.exists()) {
                                    FileDeleteTask mT = new FileDeleteTask(success -> { });
                                    mT.execute(path);
                                }

                                // Recording the file makes later mergeAndDelete calls skip it, and
                                // removing it from cacheMaps stops getCacheMap from returning its
                                // map again.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(filename);
                                    }
                                }

                                // Marks the merged map as changed, so the next saveIfChanged
                                // writes it under currentFile.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else {
                        // switchCache with merge true looks the map up by name; when one is
                        // stored, the current map is merged into it and it becomes active.
                        // loadingFile is cleared only afterwards.
                        if (filename.equals(currentFile)) {
                            switchCache(filename, true);

                            if (filename.equals(queuedFile)) {
                                queuedFile = "";
                            }

                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFile = "";
                        } else if (filename.equals(loadingFile)) {
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.belrelia.audiobook.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.belrelia.audiobook.extra.FILENAME");
                // Only a cancel for the load in flight is reported.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.belrelia.audiobook.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.belrelia.audiobook.extra.FILENAME");
                // In merge mode a missing file is recorded so mergeAndDelete skips it next time,
                // and no error is broadcast; otherwise it is an error only for the load in flight.
                if (intent.getBooleanExtra("com.belrelia.audiobook.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.belrelia.audiobook.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.belrelia.audiobook.extra.FILENAME");
                // Errors in merge mode are ignored and the file is not marked, so a later
                // mergeAndDelete asks for it again.
                if (!intent.getBooleanExtra("com.belrelia.audiobook.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Relays FileDownloader broadcasts. A broadcast counts for the active map when its
     * AUDIO_CACHE_FILENAME equals currentFile or the map already holds the URI. Final results
     * (DOWNLOADED, CANCELLED, ERROR) for a pending URI or one of the active file remove it from
     * pending and release one foreground count. A DOWNLOADED for another cache file is also passed
     * to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            String cacheNeeded = intent.getStringExtra("com.belrelia.audiobook.extra.AUDIO_CACHE_FILENAME");
            // true when the download was started for the cache file currently in use
            boolean needDownload = false;

            if (cacheNeeded != null
                    && cacheNeeded.equals(currentFile)) {
                needDownload = true;
            }

            // The URI is added to pending here as well as in download; pendingDownloads is a set,
            // so a repeat add changes nothing.
            if ("com.belrelia.audiobook.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (needDownload || cache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.belrelia.audiobook.extra.TO_PATH");
                        cache.setStatus(fromUri,
                                CacheItem.CacheStatus.DOWNLOADING);

                        addPending(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }

            if ("com.belrelia.audiobook.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (needDownload || cache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.belrelia.audiobook.extra.TO_PATH");
                        // The downloaded flag is set before the status, so a listener reacting to
                        // DOWNLOADED already sees the item marked downloaded.
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.belrelia.audiobook.extra.AUTOPLAY", false);
                        // The PendingIntent supplied with the download is fired when autoplay was
                        // requested; one that has been cancelled is ignored.
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.belrelia.audiobook.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignore) {
                                }
                            }
                        }

                        // Computed before the removal below, because isPending returns false once
                        // the URI has left pendingDownloads.
                        boolean fgAdded = false;
                        if (needDownload || isPending(fromUri)) {
                            fgAdded = true;
                        }

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // Example: two downloads started give a count of 2; the first DOWNLOADED
                        // brings it to 1 and foreground stays, and the second brings it to 0,
                        // which saves the map and removes the notification with
                        // stopForeground(true).
                        if (fgAdded) {
                            notificationCount--;
                            if (notificationCount <= 0) {
                                notificationCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Runs whether or not the block above handled the URI. It starts
                    // AudioCacheUpdater with action SET_DOWNLOADED, copying all original extras
                    // and adding the cache file name, KEY as the URI and PATH as the target path.
                    // The outcome comes back through AudioCacheUpdaterReceiver.
                    if (!needDownload) {
                        String fileToAudioCache = intent.getStringExtra("com.belrelia.audiobook.extra.AUDIO_CACHE_FILENAME");

                        String toPath = intent.getStringExtra("com.belrelia.audiobook.extra.TO_PATH");
                        if (fileToAudioCache != null && fileToAudioCache.length() > 0
                                && fromUri != null && fromUri.length() > 0
                                && toPath != null && toPath.length() > 0) {

                            Intent cacheUpdateIntent = new Intent("com.belrelia.audiobook.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null) {
                                Bundle newExtras = intent.getExtras();
                                cacheUpdateIntent.putExtras(newExtras);
                            }

                            cacheUpdateIntent.putExtra("com.belrelia.audiobook.extra.AUDIO_CACHE_FILENAME", fileToAudioCache);
                            cacheUpdateIntent.putExtra("com.belrelia.audiobook.extra.KEY", fromUri);
                            cacheUpdateIntent.putExtra("com.belrelia.audiobook.extra.PATH", toPath);

                            ContextCompat.startForegroundService(AudioCacheService.this,
                                    cacheUpdateIntent);
                        }
                    }
                }
            } else if ("com.belrelia.audiobook.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Updates the shared download notification. NotificationCompat.setProgress takes
                // ints, so the long byte counts are narrowed by the casts and only their low 32
                // bits are kept.
                String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (needDownload || cache.hasItem(fromUri)) {
                        long progress = intent.getLongExtra("com.belrelia.audiobook.extra.PROGRESS_BYTES", 0L);
                        long total = intent.getLongExtra("com.belrelia.audiobook.extra.TOTAL_BYTES", 0L);
                        String toPath = intent.getStringExtra("com.belrelia.audiobook.extra.TO_PATH");

                        String name = "";
                        if (toPath != null) {
                            // Only the last path segment is shown, for example
                            // "/files/cache/ch1.mp3" becomes "ch1.mp3".
                            name = fileNameOf(toPath);
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(name)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Uses the same id as startForeground, so this replaces the content of the
                        // foreground notification instead of adding a new one.
                        notificationManager.notify(R.id.audio_download_notification,
                                notification);
                    }
                }

            } else if ("com.belrelia.audiobook.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // The status is set only when the item belongs to the active map. The pending
                    // and foreground cleanup is decided separately, so a download whose cache was
                    // switched away still releases its count.
                    if (needDownload || cache.hasItem(key) || isPending(key)) {
                        if (needDownload || cache.hasItem(key)) {
                            cache.setStatus(key, CacheItem.CacheStatus.CANCELLED);
                        }

                        if (needDownload || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            notificationCount--;
                            if (notificationCount <= 0) {
                                notificationCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.belrelia.audiobook.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (needDownload || cache.hasItem(key) || isPending(key)) {
                        if (needDownload || cache.hasItem(key)) {
                            cache.setStatus(key, CacheItem.CacheStatus.ERROR);
                        }

                        // A non-empty ERROR_MESSAGE from the downloader is forwarded; otherwise
                        // the generic ERROR broadcast is sent.
                        String message = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            broadcastError(message);
                        } else {
                            broadcastError();
                        }

                        if (needDownload || isPending(key)) {

                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            notificationCount--;
                            if (notificationCount <= 0) {
                                notificationCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results of AudioCacheUpdater runs started for downloads of other cache files. These
     * apply by key whatever map is active: SAVED broadcasts DOWNLOADED in both branches, and any
     * pending key additionally releases its pending entry and one foreground count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();

            if ("com.belrelia.audiobook.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.belrelia.audiobook.extra.KEY");

                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.belrelia.audiobook.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.belrelia.audiobook.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.belrelia.audiobook.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {
                            }
                        }
                    }

                    // Both branches broadcast DOWNLOADED; only a pending key also releases
                    // foreground state.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        notificationCount--;
                        if (notificationCount <= 0) {
                            notificationCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.belrelia.audiobook.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.belrelia.audiobook.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        notificationCount--;
                        if (notificationCount <= 0) {
                            notificationCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.belrelia.audiobook.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.belrelia.audiobook.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        notificationCount--;
                        if (notificationCount <= 0) {
                            notificationCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Each call counts one download. startForeground with the same id replaces the notification,
     * so several downloads share one notification while the counter tracks how many still need it.
     */
    private void startForegroundNotification(Notification notification) {
        notificationCount += 1;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A known instance saves directly. Otherwise a SAVE_CACHE intent with ONLY_IF_CHANGED is sent,
     * so onStartCommand saves only if hasPendingChange reports true.
     */
    static void requestSave(Context ctx, AudioCacheService intentReceiver) {
        if (intentReceiver != null) {
            intentReceiver.saveIfChanged();
        } else {
            Intent intent = new Intent("com.belrelia.audiobook.AudioCache.action.SAVE_CACHE", null,
                    ctx.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.belrelia.audiobook.extra.ONLY_IF_CHANGED", true);
            ctx.startService(intent);
        }
    }

    /**
     * A null or empty name is ignored, and a null map removes the entry for the name instead of
     * storing it.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Clients get this instance wrapped in a ServiceBinder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Creates the "audio_cache" channel on API 26 and later, which the notification builder needs;
     * it has low importance and shows no badge, light, vibration or lock-screen content. Each
     * receiver is registered only when its field is null, and its marker field is reset to "".
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    name, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // cache is set to null only by onDestroy, and field initialization gives each new instance
        // a map, so a fresh map is normally kept here.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCacheSize(),
                    deleteForwarder);
        }

        // Field initializers run in order and cache is built before statusForwarder is assigned,
        // so the status listener can only be attached here.
        cache.statusListener = statusForwarder;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belrelia.audiobook.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.belrelia.audiobook.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.belrelia.audiobook.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.belrelia.audiobook.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.belrelia.audiobook.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belrelia.audiobook.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.belrelia.audiobook.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.belrelia.audiobook.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                pendingSaveFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belrelia.audiobook.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.belrelia.audiobook.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.belrelia.audiobook.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.belrelia.audiobook.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belrelia.audiobook.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.belrelia.audiobook.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.belrelia.audiobook.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no later result reaches this instance. saveIfChanged
     * must run before cache is set to null because startSaver needs the map; the listeners are
     * then detached so the stored map no longer calls back into this service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFile = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }

        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM only have the effect of starting the
     * service. START_NOT_STICKY means the system does not recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.belrelia.audiobook.AudioCache.action.START")) {

        } else if (action.equals("com.belrelia.audiobook.AudioCache.action.SAVE_CACHE")) {
            String fileToAudioCache = intent.getStringExtra("com.belrelia.audiobook.extra.FILENAME");

            // A missing FILENAME falls back to currentFile; when both are empty, startSaver
            // ignores the request.
            if (fileToAudioCache == null || fileToAudioCache.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    fileToAudioCache = currentFile;
                }
            }

            boolean onlyIfChanged = intent.getBooleanExtra("com.belrelia.audiobook.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED the save runs only when lastChangeTime is greater than
            // lastSavedTime; without it the save is unconditional.
            if (!onlyIfChanged || hasPendingChange()) {
                saveCache(fileToAudioCache);
            }
        } else if (action.equals("com.belrelia.audiobook.AudioCache.action.LOAD_CACHE")) {
            String fileToAudioCache = intent.getStringExtra("com.belrelia.audiobook.extra.FILENAME");

            if (fileToAudioCache == null || fileToAudioCache.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    fileToAudioCache = currentFile;
                }
            }

            // Empty name after the fallback means nothing is loaded.
            if (fileToAudioCache != null && fileToAudioCache.length() > 0) {
                loadCache(fileToAudioCache);
            }
        } else if (action.equals("com.belrelia.audiobook.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.belrelia.audiobook.AudioCache.action.DOWNLOAD")) {
            String from = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.belrelia.audiobook.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.belrelia.audiobook.extra.AUTOPLAY", false);
            // A missing FROM_URI makes download return false without side effects.
            PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra("com.belrelia.audiobook.extra.AUTOPLAY_INTENT");
            download(from, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.belrelia.audiobook.AudioCache.action.DELETE")) {
            deleteCache(intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Stores true under "notfound_" plus the file name in the "AudioCacheService" preferences;
     * mergeAndDelete reads the same key. apply writes asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                    MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    String key = "notfound_" + String.valueOf(filename);
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts AudioCacheSaver for one file, passing only the file name; the map is first stored in
     * cacheMaps under that name. A request for the file already being saved is dropped rather than
     * queued, and lastSavedTime is left unchanged, so those changes stay pending. ContextCompat
     * starts it as a foreground service on API 26 and later and with startService before that.
     */
    private void startSaver(String current, AudioCacheMap map) {
        if (current != null && current.length() > 0
                && map != null) {

            if (!current.equals(pendingSaveFile)) {
                Intent saveIntent = new Intent(this, AudioCacheSaver.class);

                putCacheMap(current, map);
                saveIntent.putExtra("com.belrelia.audiobook.extra.FILENAME", current);

                pendingSaveFile = current;
                // Snapshot of the change time this save covers; the saver receiver copies it into
                // lastSavedTime on success.
                pendingSaveChangeTime = lastChangeTime;
                ContextCompat.startForegroundService(this, saveIntent);
            }
        }
    }

    /**
     * With no stored map for the name, a fresh empty map is made active, stored under the name,
     * and a load is requested; the previous map is dropped without merging, whatever merge says.
     * With a stored map, it gets the listeners, optionally merges in the outgoing map, and becomes
     * active. currentFile is updated in both cases.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap cacheMap = getCacheMap(filename);
        if (cacheMap == null) {
            cache = new AudioCacheMap(defaultCacheSize(),
                    deleteForwarder);
            cache.statusListener = statusForwarder;
            putCacheMap(filename, cache);
            loadCache(filename);
        } else {
            cacheMap.deleteListener = deleteForwarder;
            cacheMap.statusListener = statusForwarder;

            if (merge) {
                if (cache != null && cacheMap != cache) {
                    cacheMap.merge(cache);
                }
            }

            cache = cacheMap;
        }
        currentFile = filename;
    }

    /**
     * Returns null for an empty name, when no map store exists yet, or when the name has no entry.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap newCache = null;

        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                newCache = cacheMaps.get(filename);
            }
        }

        return newCache;
    }

    /**
     * Saves the active map under currentFile only when it changed since the last completed save;
     * an empty currentFile makes startSaver ignore the call.
     */
    private void saveIfChanged() {
        if (hasPendingChange()) {
            long cacheTime = System.currentTimeMillis();
            startSaver(currentFile, cache);
        }
    }

    /**
     * All broadcasts carry CATEGORY_DEFAULT, matching the filters used in onCreate, which add that
     * category.
     */
    final void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.belrelia.audiobook.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.belrelia.audiobook.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.belrelia.audiobook.AudioCache.broadcast.SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.belrelia.audiobook.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.belrelia.audiobook.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.belrelia.audiobook.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Strict comparison: both times start at 0, so nothing counts as changed until the first
     * status change or load sets lastChangeTime.
     */
    private boolean hasPendingChange() {
        return lastChangeTime > lastSavedTime;
    }

    /**
     * Built once and reused. Because the builder is shared, text set by one caller persists into
     * the next build, which is why download resets the content text to "".
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder
                    = new NotificationCompat.Builder(getApplicationContext(),
                            "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Cuts at the last '/' and uses '\\' only when there is no '/'. Examples: "a/b\\c" gives
     * "b\\c", "dir\\x.mp3" gives "x.mp3", a name with no separator is returned unchanged, and
     * "dir/" gives "".
     */
    private static String fileNameOf(String path) {
        int index = path.lastIndexOf('/');
        if (index < 0) {
            index = path.lastIndexOf('\\');
        }
        if (index >= 0) {
            path = path.substring(index+1);
        }
        return path;
    }

    /**
     * Saves the active map under the given name even when it is not currentFile, which also stores
     * the active map in cacheMaps under that name.
     */
    private void saveCache(String filename) {
        startSaver(filename, cache);
    }

    final void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.belrelia.audiobook.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.belrelia.audiobook.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Creates the set on first use; adding a URI already present changes nothing.
     */
    private void addPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.belrelia.audiobook.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.belrelia.audiobook.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Returns -1 when no map is active.
     */
    @Override
    public final int getProgress(String fromUri) {
        int progress = -1;
        if (cache != null) {
            progress = cache.getProgress(fromUri);
        }
        return progress;
    }

    /**
     * Returns NONE when no map is active.
     */
    @Override
    public final CacheItem.CacheStatus getStatus(String fromUri) {
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
        if (cache != null) {
            status = cache.getStatus(fromUri);
        }
        return status;
    }

    public final void setProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    public final void setStatus(String key, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    public final void setProgressAndStatus(String key, int progress, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setProgressAndStatus(key, progress, status);
        }
    }

    /**
     * Returns "" when no map is active.
     */
    public final String getCacheDirectory() {
        String cacheDirectory = "";

        if (cache != null) {
            cacheDirectory = cache.getDirectory();
        }

        return cacheDirectory;
    }

    /**
     * Convenience form without overwrite and without a ready callback.
     */
    public final boolean download(String fromUri, boolean autoplay) {
        return download(fromUri, false, autoplay, null);
    }

    /**
     * Returns true without a second download when the URI is already pending, and returns true
     * with READY and an ALREADY_IN_CACHE broadcast when it is marked downloaded and its file
     * exists, unless overwrite is set. A downloaded flag whose file is missing falls through to a
     * fresh download. Returns false when no map is active, the URI is empty, or external storage
     * is unavailable.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent fileReady) {
        if (isPending(fromUri)) {
            return true;
        }

        if (cache != null
                && fromUri != null && fromUri.length() > 0) {
            if (!overwrite && cache.isDownloaded(fromUri)) {
                String path = cache.getPath(fromUri);

                File f = new File(path);
                if (f.exists()) {
                    cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(fromUri, path);
                    return true;
                }
            }

            if (StorageChecker.isExternalStorageAvailable()) {
                // The status is set to QUEUED before the downloader starts, which is what lets
                // cancelDownload act on it at once.
                cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);

                new File(cache.getDirectory()).mkdirs();
                // The name is stored before getPath is read below, so TO_PATH points at the new
                // file inside the cache directory.
                String name = cache.createName(fromUri);
                cache.setName(fromUri, name);

                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.belrelia.audiobook.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.belrelia.audiobook.extra.TO_PATH", cache.getPath(fromUri));
                downloadIntent.putExtra("com.belrelia.audiobook.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", autoplay);
                downloadIntent.putExtra("com.belrelia.audiobook.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloadIntent.putExtra("com.belrelia.audiobook.extra.TIMESTAMP",
                        System.currentTimeMillis());

                if (fileReady != null) {
                    downloadIntent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY_INTENT", fileReady);
                }
                downloadIntent.putExtra("com.belrelia.audiobook.extra.OVERWRITE", false);
                final ArrayList<String> myList = new ArrayList<String>();
                myList.add("text/html");
                downloadIntent.putStringArrayListExtra("com.belrelia.audiobook.extra.UNACCEPTABLE_MIME_TYPES", myList);

                // Counted before the downloader starts; the matching decrement happens in the
                // receivers when the final result for this URI arrives.
                startForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build());
                startService(downloadIntent);
                addPending(fromUri);
                return true;
            }
        }

        return false;
    }

    public final void setDownloadedFlag(String key, boolean flag) {
        if (cache != null) {
            cache.setDownloaded(key, flag);
        }
    }

    /**
     * One of three ERROR forms: this one carries an empty FILE extra, the others carry
     * ERROR_MESSAGE, and one of them also carries FROM_URI.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.belrelia.audiobook.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.belrelia.audiobook.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Does nothing for an empty name or for the file already loading. Requesting a different name
     * replaces loadingFile, after which CANCELLED, FILE_NOT_FOUND and ERROR results for the
     * earlier name no longer match.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0
                && !filename.equals(loadingFile)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.belrelia.audiobook.extra.FILENAME", filename);

            loadingFile = filename;
            startService(loadIntent);

            if (filename.equals(queuedFile)) {
                queuedFile = "";
            }
        }
    }

    /**
     * Sent for downloads of the active map and again after AudioCacheUpdater records a download
     * for another cache file.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.belrelia.audiobook.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.belrelia.audiobook.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Reports a finished deletion with the URI and the removed path.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.belrelia.audiobook.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.belrelia.audiobook.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.belrelia.audiobook.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Carries a message but no file, for downloader errors.
     */
    private void broadcastError(String message) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.belrelia.audiobook.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE", message);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Carries both the URI and a localized message, for failed deletions.
     */
    final void broadcastError(String file, String message) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.belrelia.audiobook.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.belrelia.audiobook.extra.FROM_URI", file);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Asks AudioCacheLoader to load another cache file in merge mode; the loader receiver then
     * folds it into the active map and deletes it. Skipped when the file was previously recorded
     * as not found or is the active file. loadingFile is not set, so this load never blocks or
     * replaces a normal load.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length() > 0) {
            boolean alreadyReported = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(
                        "AudioCacheService",
                        MODE_PRIVATE);
                if (prefs != null) {
                    String sKey = "notfound_" + filename;
                    alreadyReported = prefs.getBoolean(sKey, false);
                }
            }
            if (!alreadyReported) {
                if (!filename.equals(currentFile)) {
                    Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                    loadIntent.putExtra("com.belrelia.audiobook.extra.FILENAME", filename);
                    loadIntent.putExtra("com.belrelia.audiobook.extra.MERGE_AND_DELETE", true);

                    startService(loadIntent);
                }
            }
        }
    }

    /**
     * Does nothing for the active file. On the first selection, when currentFile is empty, it
     * switches with merge, so entries recorded in the initial unnamed map are merged into the
     * selected file's stored map if one exists. Otherwise the outgoing map is stored and saved
     * under its own name, and the switch runs without merge. After onDestroy, with cache null, it
     * switches straight away.
     */
    public final void selectCache(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFile)) {
                    return;
                }
                if (currentFile == null || currentFile.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }
                putCacheMap(currentFile, cache);
                saveCache(currentFile);
            }
            switchCache(filename, false);
        }
    }

    /**
     * Safe for null, and for the set being null when nothing is pending.
     */
    final boolean isPending(String fromUri) {
        boolean pending = false;

        if (pendingDownloads != null
                && fromUri != null && pendingDownloads.contains(fromUri)) {
            pending = true;
        }

        return pending;
    }

    /**
     * Sends CANCEL to FileDownloader only for items that are QUEUED or DOWNLOADING; other states
     * are ignored. The outcome comes back as a CANCELLED broadcast, and FileDownloaderReceiver
     * then releases the foreground count.
     */
    public final void cancelDownload(String key) {
        if (cache != null) {
            if (key != null
                    && key.length() > 0) {
                CacheItem.CacheStatus status = cache.getStatus(key);
                if (status == CacheItem.CacheStatus.QUEUED
                    || status == CacheItem.CacheStatus.DOWNLOADING) {
                    Intent downloadIntent = new Intent("com.belrelia.audiobook.FileDownloader.action.CANCEL", null,
                            getApplicationContext(), FileDownloader.class);
                    downloadIntent.putExtra("com.belrelia.audiobook.extra.FROM_URI",
                            key);
                    downloadIntent.putExtra("com.belrelia.audiobook.extra.TIMESTAMP",
                            System.currentTimeMillis());
                    downloadIntent.putExtra("com.belrelia.audiobook.extra.AUDIO_CACHE_FILENAME", currentFile);

                    startService(downloadIntent);

                }
            }
        }
    }

    /**
     * Returns true for any item marked downloaded once storage is available and a map is active.
     * If the file is already gone, the flag is reset and the status set to READY at once with no
     * broadcast. Otherwise the file is deleted asynchronously and the callback updates the map and
     * sends DELETED, or sends ERROR with the path.
     */
    public final boolean deleteCache(String fromUri) {
        boolean started = false;

        if (cache != null
                && fromUri != null && fromUri.length() > 0
                && StorageChecker.isExternalStorageAvailable()) {
            if (cache.isDownloaded(fromUri)) {

                final String path = cache.getPath(fromUri);
                final String file = fromUri;

                if (path != null && path.length() > 0) {
                    File f = new File(path);
                    if (f.exists()) {
                        // The callback updates the map that was active when the deletion started,
                        // even if selectCache or onDestroy has replaced the cache field since.
                        final AudioCacheMap map = cache;
                        FileDeleteTask mT = new FileDeleteTask(success -> {
                            if (success) {
                                map.setDownloaded(file, false);
                                map.setStatus(file, CacheItem.CacheStatus.READY);
                                broadcastDeleted(file, path);
                            } else {
                                broadcastError(file,
                                        getString(R.string.unable_to_delete_file,
                                                path));
                            }
                        });

                        mT.execute(path);
                    } else {
                        cache.setDownloaded(file, false);
                        cache.setStatus(file, CacheItem.CacheStatus.READY);
                    }
                }

                started = true;
            }
        }

        return started;
    }

    /**
     * Returns CacheItem.empty() when no map is active.
     */
    public final CacheItem get(String fromUri) {
        CacheItem item = CacheItem.empty();

        if (cache != null) {
            item = cache.get(fromUri);
        }

        return item;
    }

    /**
     * Like the other accessors, falls back to a default when cache is null, which in this class
     * happens only after onDestroy.
     */
    public final boolean hasItem(String fromUri) {
        boolean hasItem = false;

        if (cache != null) {
            hasItem = cache.hasItem(fromUri);
        }

        return hasItem;
    }

    public final boolean isDownloaded(String fromUri) {
        boolean isDownloaded = false;

        if (cache != null) {
            isDownloaded = cache.isDownloaded(fromUri);
        }

        return isDownloaded;
    }

    public final String getCachePath(String fromUri) {
        String path = "";

        if (cache != null) {
            path = cache.getPath(fromUri);
        }

        return path;
    }

    /**
     * The path a file of the cache directory has, by its file name (CacheItem.fileName); "" when
     * there is no active cache.
     */
    public final String getFilePath(String fileName) {
        String path = "";

        if (cache != null) {
            path = new File(cache.getDirectory(), fileName).getPath();
        }

        return path;
    }

    /**
     * Returns "" when no map is active.
     */
    public final String getCacheName(String fromUri) {
        String name = "";

        if (cache != null) {
            name = cache.getName(fromUri);
        }

        return name;
    }

}
