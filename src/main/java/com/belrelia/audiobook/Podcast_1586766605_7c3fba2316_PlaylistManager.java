/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * driven by LOAD, EXPAND, SAVE and CANCEL intents. Each job moves a PlaylistStatus through
 * setStatus, which keeps it in a field for outgoing broadcasts and in shared preferences so the
 * static helpers can read it without a service instance. Results go out as local broadcasts.
 * Successful loads and expansions also replace the static currentPlaylist that EXPAND and SAVE
 * later read, so a LOAD or setCurrentPlaylist must come first. CANCEL is handled on the main
 * thread in onStartCommand, which flags the running loader or expander that onHandleIntent checks
 * once each step returns.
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

public class Podcast_1586766605_7c3fba2316_PlaylistManager extends IntentService {
    private static final String ACTION_CANCEL = "com.belrelia.audiobook.Podcast_1586766605_7c3fba2316.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.belrelia.audiobook.Podcast_1586766605_7c3fba2316.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.belrelia.audiobook.Podcast_1586766605_7c3fba2316.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.belrelia.audiobook.Podcast_1586766605_7c3fba2316.PlaylistManager.action.SAVE";
    private static final String BROADCAST_ERROR = "com.belrelia.audiobook.Podcast_1586766605_7c3fba2316.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.belrelia.audiobook.Podcast_1586766605_7c3fba2316.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.belrelia.audiobook.Podcast_1586766605_7c3fba2316.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.belrelia.audiobook.Podcast_1586766605_7c3fba2316.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.belrelia.audiobook.Podcast_1586766605_7c3fba2316.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.belrelia.audiobook.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.belrelia.audiobook.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.belrelia.audiobook.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belrelia.audiobook.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.belrelia.audiobook.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Shared preferences file holding the persisted status under the key STATUS, read by getStatus
     * and written by putStatus.
     */
    private static final String PREFERENCES_NAME = "com.belrelia.audiobook.Podcast_1586766605_7c3fba2316.PlaylistManager";
    /**
     * Static, so it outlives this service instance and is shared with callers of
     * getCurrentPlaylist; it is replaced only when a load or expansion succeeds or
     * setCurrentPlaylist is called.
     */
    private static Playlist currentPlaylist;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing in this class resets it, so once a CANCEL arrives every later LOAD or EXPAND handled
     * by this instance reports cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * The loader and expander are created on the worker thread and cancelled from onStartCommand
     * or onDestroy on the main thread; playlistLoader also holds the saver created by
     * savePlaylist.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public static String getActionPrefix() {
        return "com.belrelia.audiobook.Podcast_1586766605_7c3fba2316.PlaylistManager.";
    }

    public Podcast_1586766605_7c3fba2316_PlaylistManager() {
        super("Podcast_1586766605_7c3fba2316_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service; the max age of 0 replaces the one-day
     * default that onHandleIntent would otherwise use, so any cached file that loads without
     * failing counts as FRESH.
     */
    static Intent createLoadIntent(Context context, String cacheFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1586766605_7c3fba2316_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, cacheFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the persisted status, so it works from any component without a running service;
     * UNKNOWN is returned when nothing is stored yet, and a stored string naming no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = wrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        return (preferences == null || !preferences.contains("STATUS")) ? status : PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks see the last status persisted by any instance; after a completed save the
     * status is SAVED, so isSavingOrExpanding returns false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override // android.app.IntentService, android.app.Service
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override // android.app.Service
    public void onDestroy() {
        // Marks a pending or running loader as cancelled, except while the status is SAVING,
        // because savePlaylist also keeps its saver in playlistLoader and a save is not marked
        // cancelled.
        if (!(this.status == PlaylistStatus.SAVING || this.playlistLoader == null || !(this.playlistLoader.isPending() || this.playlistLoader.isRunning()))) {
            this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override // android.app.IntentService
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 ms is 24 hours, the age limit used when the intent carries no max-age
                // extra.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // loadPlaylist blocks this worker thread and a CANCEL may arrive meanwhile, so the
                // flag, the loader and the expander are all checked before any result is reported.
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                if (!this.cancelled && (this.playlistLoader == null || !this.playlistLoader.isCancelled())) {
                    if (this.playlistExpander == null || !this.playlistExpander.isCancelled()) {
                        if (loadedPlaylist != null) {
                            playlist = loadedPlaylist;
                        }
                        if (playlist != null) {
                            broadcastPlaylistLoaded(filename, playlist);
                            return;
                        }
                        // No playlist and no cancellation: the broadcast carries the status
                        // loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING, so
                        // receivers can tell why.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(notLoadedIntent);
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Reads the static once into a local so the whole expansion works on one playlist
                // even if setCurrentPlaylist runs meanwhile.
                Playlist pl = currentPlaylist;
                if (pl != null) {
                    String playlistId = pl.id;
                    // Missing resource IDs default to 0, which getStringArray rejects with
                    // Resources.NotFoundException, so callers must supply all four arrays.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs the save extra and a filename other than the
                    // empty string; savePlaylist then turns a null filename into ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                        return;
                    } else if (pl != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander takes id and title here and date, author, description
                            // and image URL below from the current playlist, so the expanded
                            // result keeps that metadata alongside the four resource arrays.
                            this.playlistExpander = new Playlist.PlaylistExpander(pl.id, pl.title);
                            if (this.playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander expander = this.playlistExpander;
                                expander.compilationDate = pl.compilationDate;
                                expander.author = pl.author;
                                expander.description = pl.description;
                                expander.imageUrl = pl.imageUrl;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        // The broadcast comes before saving, so receivers get EXPANDED and the new
                        // current playlist before the status moves on to SAVING and then SAVED or
                        // ERROR_SAVING.
                        broadcastPlaylistExpanded(playlist, pl);
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE always writes the static current playlist; a null playlist or a null or
                // empty filename ends in ERROR_SAVING.
                Playlist pl = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(pl, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override // android.app.IntentService, android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // IntentService handles intents one at a time on its worker thread, so a queued CANCEL
            // would wait behind the running job; handling it here on the main thread flags that
            // job at once.
            this.cancelled = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist only when the file loads without cancellation or failure and is young
     * enough; otherwise returns null with status STALE, NOT_FOUND or ERROR_LOADING, or LOADING
     * unchanged when the loader was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null) {
            try {
                // now is taken before load runs, so loading time does not count toward the age;
                // e.g. now 10000 and timestamp 4000 give age 6000, fresh under the one-day
                // default, while a timestamp later than now gives a negative age and STALE unless
                // the max age is non-positive.
                long now = System.currentTimeMillis();
                this.playlistLoader.load(this, filename);
                if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
                    long age = now - this.playlistLoader.timestamp;
                    // a non-positive max age accepts a cached playlist of any age
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = this.playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the fresh playlist here, before onHandleIntent
                        // broadcasts it and makes it current.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The saver replaces playlistLoader, so onStartCommand and onDestroy treat it as the
            // current loader; onDestroy leaves it alone while the status is SAVING.
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (this.playlistLoader == null) {
                return;
            }
            try {
                this.playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory("android.intent.category.DEFAULT");
            // currentPlaylist is set before sending, so a receiver calling getCurrentPlaylist gets
            // the loaded playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist, Playlist original) {
        // AudioService is passed the expanded result, matching the new current playlist.
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(playlist);
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        // Every error broadcast carries the status name, which tells receivers the kind of
        // failure, e.g. CANCELLED_LOADING versus ERROR_LOADING; filename and playlist id are added
        // only when non-null.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        putStatus("STATUS", newStatus);
    }

    // The status is persisted so other components can query it via getStatus().
    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the new status is stored before setStatus
                // returns.
                editor.commit();
            }
        }
    }
}
