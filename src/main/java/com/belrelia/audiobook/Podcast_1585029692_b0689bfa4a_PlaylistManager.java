/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to in-process listeners through LocalBroadcastManager. Each request
 * records a PlaylistStatus both in a volatile field and in private SharedPreferences, so the
 * static readStatus helpers let other components poll progress without a service instance. A LOAD
 * reads a saved playlist through a PlaylistLoader. An EXPAND rebuilds the static current playlist
 * from four string-array resources through a PlaylistExpander and may then save it, and a SAVE
 * writes the current playlist to a file. A CANCEL intent is acted on in onStartCommand on the main
 * thread, which flags the running loader and expander and stops the service.
 */
package com.belrelia.audiobook;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast_1585029692_b0689bfa4a_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.belrelia.audiobook.Podcast_1585029692_b0689bfa4a.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.belrelia.audiobook.PlaylistManager.extra.";

    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_MAX_CACHE_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Carries the PlaylistStatus name(), so receivers can turn it back into a constant with
     * PlaylistStatus.valueOf.
     */
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String SHARED_PREFS_NAME = "com.belrelia.audiobook.Podcast_1585029692_b0689bfa4a.PlaylistManager";
    private static final String SHARED_PREFS_STATUS_KEY = "STATUS";

    /**
     * Static so the playlist outlives a service instance, since an IntentService stops itself once
     * its queue is empty; a successful LOAD or EXPAND replaces it, and SAVE writes whatever it
     * holds.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread; broadcastError and the NOT_LOADED broadcast send its name, so it must be
     * set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent in onStartCommand and never cleared in this instance; LOAD checks it
     * only after the load returns, while EXPAND checks it before building.
     */
    private volatile boolean cancelled;
    /**
     * Hold the job now running so onStartCommand and onDestroy, on the main thread, can cancel it;
     * savePlaylist also replaces loader with one wrapping the playlist being saved.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    public Podcast_1585029692_b0689bfa4a_PlaylistManager() {
        super("Podcast_1585029692_b0689bfa4a_PlaylistManager");
    }

    /**
     * Sets a max cache age of 0, which turns the age check in loadPlaylist off, so any saved copy
     * is accepted however old it is.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Podcast_1585029692_b0689bfa4a_PlaylistManager.ACTION_LOAD, null, context, Podcast_1585029692_b0689bfa4a_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_CACHE_AGE, 0L);
        return intent;
    }

    /**
     * Returns the playlist, or null after a status is set: ERROR_LOADING when the loader failed,
     * none when it was cancelled, STALE when too old, and NOT_FOUND or ERROR_LOADING from an
     * exception. On success it sets FRESH and hands the playlist to AudioService, but leaves
     * currentPlaylist to onHandleIntent.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        PlaylistStatus status;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so the age is measured from when the request started rather
                // than from when loading finished.
                long timestamp = System.currentTimeMillis();
                loader.load(this, filename);

                // It didn't load so we'll just return
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                // Determine whether the saved copy is too old to use
                long age = timestamp - loader.timestamp;
                // A maxAge of 0 or less skips this test. With maxAge 86400000 and a saved
                // timestamp 90000000 ms before now, the age 90000000 exceeds it and the result is
                // STALE; a negative age, from a saved timestamp later than now, is STALE too.
                if (maxAge > 0L && (age < 0L || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = loader.getPlaylist(this);

                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);

                return playlist;
            }
            catch (FileNotFoundException fnfe) {
                // These write the local status, which shadows the field, and they reach the field
                // only through setStatus below.
                status = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(status);
        }
        return playlist;
    }

    /**
     * Reads the last status any instance wrote, or UNKNOWN when none is stored; valueOf throws
     * IllegalArgumentException if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(SHARED_PREFS_STATUS_KEY)) {
            status = PlaylistStatus.valueOf(settings.getString(SHARED_PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename ends with ERROR_SAVING and an error broadcast,
     * the same as an IOException from save; only a completed save reaches SAVED and the SAVED
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Attempt to save playlist
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change goes through here so the field and the stored copy match; other
     * components see the status only through readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(SHARED_PREFS_STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * commit() writes synchronously on the calling thread, here the worker, so a readStatus call
     * that starts after it returns sees the new value.
     */
    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = this.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field as EXTRA_STATUS, so callers set the failure status first;
     * filename and playlistId are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These read SharedPreferences rather than the field, so they work from any component with a
     * ContextWrapper, even when no service instance is running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // IntentService calls onCreate before delivering any intent, so this is set before any
        // broadcast; every broadcast goes through it and stays within the app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so pollers see it even for a
                // request that fails at once.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to 86400000 ms, which is 24 hours, when the extra is absent;
                // buildLoadIntent always sets it to 0.
                long maxCacheAge = intent.getLongExtra(EXTRA_MAX_CACHE_AGE, 86400000L);
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxCacheAge);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Checked after the load returns, so a cancel that arrived while it ran is
                // reported as CANCELLED_LOADING even if a playlist was loaded.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast is sent, so a receiver that calls
                        // getCurrentPlaylist gets this playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else {
                    // Reached for STALE, NOT_FOUND and ERROR_LOADING; EXTRA_STATUS tells receivers
                    // which one it was.
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion works on the static current playlist, so a LOAD must have succeeded or
                // setCurrentPlaylist been called first; otherwise it ends with ERROR_EXPANDING and
                // an error broadcast with no ids.
                Playlist unexpandedPlaylist = currentPlaylist;
                String playlistId = null;
                if (unexpandedPlaylist != null) {
                    playlistId = unexpandedPlaylist.id;
                    // All four ids default to 0 when absent and are passed straight to
                    // getStringArray, so a caller must supply each one.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test here, and savePlaylist then
                    // turns it away with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    }
                    else if (unexpandedPlaylist != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                            // The expander is seeded with the id, title, author, image URL,
                            // description and category of the unexpanded playlist, so the built
                            // playlist keeps that metadata.
                            expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
                            if (expander != null) {
                                String[] playlistFiles = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.author = unexpandedPlaylist.author;
                                expander.imageUrl = unexpandedPlaylist.imageUrl;
                                expander.description = unexpandedPlaylist.description;
                                expander.category = unexpandedPlaylist.category;
                                playlist = expander.expand(playlistFiles, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // expander is a field, so a cancel from onStartCommand while expand ran shows
                    // up here.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Passes the expanded playlist that becomes current.
                            AudioService.onPlaylistExpanded(playlist);

                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }

                            // The save runs after the EXPANDED broadcast, so receivers hear of the
                            // expansion first, and the status then moves on to SAVING and then
                            // SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; when currentPlaylist is null it ends with
                // ERROR_SAVING and an error broadcast.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public void onDestroy() {
        // Don't cancel while saving
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        // The expander is cancelled even when the status is SAVING, since only the loader check
        // above is guarded by it.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // This runs on the main thread as the intent arrives, not in queue order, so it can
            // flag a job that onHandleIntent is still running.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // super hands the intent to the IntentService queue for onHandleIntent and returns its
        // start mode.
        return super.onStartCommand(intent, flags, startId);
    }
}
