/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. Every step also writes a PlaylistStatus
 * into shared preferences, so the static helpers can report progress without a service instance. A
 * load runs PlaylistLoader, rejects results older than the requested maximum age, then publishes
 * the playlist in a static field and tells AudioService. An expand builds a new playlist from four
 * string-array resources plus the current playlist's metadata, and can chain into a save. Cancel
 * is handled in onStartCommand on the main thread, so it reaches a loader or expander that is
 * already running.
 */
package com.belrelia.audiobook;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.belrelia.audiobook.Playlist.PlaylistExpander;
import com.belrelia.audiobook.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1585029691_5fd8d0d366_PlaylistManager extends IntentService {
    /**
     * Ends with a dot, unlike SHARED_PREFS; it is only handed out through getPrefsName and is not
     * the file the status is stored in.
     */
    private static final String PREFS_NAME = "com.belrelia.audiobook.Audioplayer_1585029691_5fd8d0d366.PlaylistManager.";
    /**
     * Preferences file holding the single STATUS key, written by putStatus and read by getStatus.
     */
    private static final String SHARED_PREFS = "com.belrelia.audiobook.Audioplayer_1585029691_5fd8d0d366.PlaylistManager";

    public static String getPrefsName() {
        return PREFS_NAME;
    }

    public static final String EXTRA_FILENAME = "com.belrelia.audiobook.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.belrelia.audiobook.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.belrelia.audiobook.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belrelia.audiobook.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.belrelia.audiobook.PlaylistManager.extra.STATUS";
    private static final String STATUS = "STATUS";

    /**
     * Passes a maximum age of 0, which makes loadPlaylist skip the staleness test, so a saved
     * playlist is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1585029691_5fd8d0d366_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private static final String ACTION_LOAD = "com.belrelia.audiobook.Audioplayer_1585029691_5fd8d0d366.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.belrelia.audiobook.Audioplayer_1585029691_5fd8d0d366.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.belrelia.audiobook.Audioplayer_1585029691_5fd8d0d366.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.belrelia.audiobook.Audioplayer_1585029691_5fd8d0d366.PlaylistManager.action.CANCEL";

    public static final String ACTION_PLAYLIST_LOADED =
            "com.belrelia.audiobook.Audioplayer_1585029691_5fd8d0d366.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.belrelia.audiobook.Audioplayer_1585029691_5fd8d0d366.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED =
            "com.belrelia.audiobook.Audioplayer_1585029691_5fd8d0d366.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED =
            "com.belrelia.audiobook.Audioplayer_1585029691_5fd8d0d366.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR =
            "com.belrelia.audiobook.Audioplayer_1585029691_5fd8d0d366.PlaylistManager.broadcast.ERROR";

    /**
     * Static so it survives this service stopping between intents; load and expand replace it, and
     * ACTION_SAVE reads it.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;

    /**
     * These fields are written on the worker thread and read or changed from onStartCommand and
     * onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Mirrors the persisted value; broadcastError reads it for EXTRA_STATUS, so callers must set
     * it first.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel and never cleared here, so later intents handled by the same instance also
     * see it.
     */
    private volatile boolean cancelled;

    /**
     * Returns null when the file is missing, unreadable, cancelled, failed or stale. Status is set
     * to match in every case except a cancel inside the loader, which leaves it untouched.
     */
    private Playlist loadPlaylist(String file, long maxAge) {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so age is measured from the start of the load.
                long now = System.currentTimeMillis();
                loader.load(this, file);

                // A loader that is cancelled without failing sets no status here; onHandleIntent
                // then reports CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // With maxAge 86400000 and a timestamp 90000000 ms before now, age exceeds
                    // maxAge and the result is STALE with null returned; a timestamp in the future
                    // gives a negative age and is stale too; maxAge of 0 or less skips the check.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // AudioService is told before onHandleIntent publishes currentPlaylist and
                        // broadcasts.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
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

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS,
                Context.MODE_PRIVATE);
        // An absent key gives UNKNOWN; a stored string that is not a constant name makes valueOf
        // throw IllegalArgumentException.
        if (prefs != null && prefs.contains(STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These report the last persisted status, not whether work is actually running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    public Audioplayer_1585029691_5fd8d0d366_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1585029691_5fd8d0d366_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before any intent is handled, since every broadcast goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while saving, because savePlaylist reuses the loader field for
        // the save.
        if(status != PlaylistStatus.SAVING && loader != null &&
                (loader.isRunning() || loader.isPending()))
            loader.state = PlaylistLoader.LoadState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOADING is persisted first so isLoadingOrExpanding is true for the whole load.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String file = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit is one day in milliseconds.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                // A null filename sends ACTION_ERROR with no filename extra.
                if (file == null || "".equals(file)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(file, null);
                } else {
                    Playlist playlist = loadPlaylist(file, maxAge);
                    // Checked before anything is published, so a playlist loaded just as a cancel
                    // arrives is discarded.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(file, null);
                        return;
                    }

                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before sending, so receivers calling getCurrentPlaylist
                            // see the new playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, file);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // could not load playlist
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries NOT_FOUND, STALE or ERROR_LOADING, letting receivers tell why
                        // nothing loaded.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, file);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist current = currentPlaylist;
                if (current == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // Kept for the error broadcasts below, which run before or without a new
                    // playlist.
                    String currentPlaylistId = current.id;
                    // A missing resource extra gives 0, which is not a valid resource ID, so
                    // getStringArray throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descrResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveAfterExpanding = intent
                            .getStringExtra(EXTRA_FILENAME);
                    // Needs the flag and a non-empty filename; a null filename still passes this
                    // test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfter = !"".equals(saveAfterExpanding) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                    false);
                    Playlist playlist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        return;
                    } else {
                        if (current != null) {
                            Resources res = getResources();
                            if (res != null) {
                                expander = new PlaylistExpander(current.id,
                                        current.title);
                                if (expander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res
                                            .getStringArray(titlesResId);
                                    String[] descrs = res
                                            .getStringArray(descrResId);
                                    String[] trackTypes = res
                                            .getStringArray(trackTypesResId);
                                    // Copies metadata from the current playlist, so the expanded
                                    // one keeps its creator, image, description and link; id and
                                    // title go through the constructor.
                                    expander.creator = current.creator;
                                    expander.imageUrl = current.imageUrl;
                                    expander.description = current.description;
                                    expander.link = current.link;
                                    playlist = expander.expand(files, titles,
                                                    descrs, trackTypes)
                                            .build();
                                }
                            }
                        }
                    }

                    // A cancelled expand leaves currentPlaylist unchanged.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        return;
                    }

                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The service is notified with the expanded playlist, and
                        // currentPlaylist is replaced only afterwards.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Saves the expanded playlist directly, after the expanded broadcast has
                        // gone out.
                        if (saveAfter)
                            savePlaylist(playlist, saveAfterExpanding);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist was last loaded or expanded; if there is none,
                // savePlaylist reports ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when the intent arrives, not after the queued work, so the flags
        // reach a running loader or expander.
        if (intent != null &&
                ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if(loader != null)
                loader.state = PlaylistLoader.LoadState.CANCELLED;
            if(expander != null)
                expander.cancel();
            stopSelf();
        }
        // The cancel intent is still passed on and queued, where onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Null or empty input is reported as ERROR_SAVING with no exception.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loading loader with one holding the playlist to save; with status
            // SAVING, onDestroy will not cancel it.
            loader = new PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Field and preference are updated together so the service and the static helpers agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS, status);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS,
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so getStatus on another thread sees the value as
                // soon as this returns.
                editor.commit();
            }
        }
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String filename,
                                String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Filename and playlist ID are added only when non-null, so receivers must allow either to
        // be absent.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }
}
