/*
 * Loads, expands and saves a playlist on the IntentService worker thread. Each step's status is
 * recorded in SharedPreferences, and each outcome is announced through LocalBroadcastManager.
 * onHandleIntent picks the work from the intent action: load reads a file through
 * Playlist.PlaylistLoader and checks its age, expand builds a new playlist from four string-array
 * resources through Playlist.PlaylistExpander, and save writes currentPlaylist to a file. The
 * static currentPlaylist is set when a load or expand broadcast is sent and is the input to expand
 * and save, so a successful load or setCurrentPlaylist must come first. Cancel requests are caught
 * in onStartCommand on the main thread rather than waiting behind queued intents.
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

public class Podcast_1586766228_0fd09c17d9_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.belrelia.audiobook.Podcast_1586766228_0fd09c17d9.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.belrelia.audiobook.PlaylistManager.extra.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    /**
     * Broadcast actions share ACTION_PREFIX, which getActionPrefix exposes to other components.
     */
    private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Default maximum age when a load intent has no EXTRA_MAX_AGE_MILLISECS: 24 * 60 * 60 * 1000 =
     * 86,400,000.
     */
    private static final long ONE_DAY_MILLISECS = 86400000;

    /**
     * Name of the SharedPreferences file that setStatus writes and readStatus reads; both use the
     * single key STATE_KEY_STATUS.
     */
    private static final String STATE_FILE = "com.belrelia.audiobook.Podcast_1586766228_0fd09c17d9.PlaylistManager";
    private static final String STATE_KEY_STATUS = "STATUS";

    /**
     * Static so it outlives one service instance, because the IntentService stops itself once its
     * queue is empty and a later start creates a new instance.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read or change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once set, it stays true for the rest of this instance, so any later load or expand queued in
     * the same instance also ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which only tests age when
     * maxAge > 0.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
      Podcast_1586766228_0fd09c17d9_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Podcast_1586766228_0fd09c17d9_PlaylistManager() {
        super("Podcast_1586766228_0fd09c17d9_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If cancellation request, get that ASAP by cancelling loading or saving:
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistFile != null) {
                    // Marks the running loader cancelled, so the check after loadPlaylist returns
                    // reports CANCELLED_LOADING instead of a loaded playlist.
                    playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
      expander.cancel();
   }
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued; onHandleIntent then does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
                // A missing or empty filename fails at once, without creating a loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after the load returns, even when a playlist was
                    // read, so a cancelled load never sends a loaded broadcast. An expander left
                    // from an earlier expand in this instance also counts.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled())
      || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        // A null playlist without cancellation covers the stale, not-found and
                        // failed cases; the status extra tells receivers which one it was.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works only on a playlist that is already loaded; without one the
                // request ends at once with ERROR_EXPANDING.
                Playlist playlistToExpand = currentPlaylist;
                String filename = null, playlistId = null;
                if (playlistToExpand != null) {
                    playlistId = playlistToExpand.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test. With the save flag true, shouldSave is then
                // true, and savePlaylist reports ERROR_SAVING after the expanded broadcast.
                boolean shouldSave = !"".equals(filename)
      && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                final Resources resources;
                // This checks for a cancel that arrived before any expander existed.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else if (playlistToExpand != null && (resources = getResources()) != null) {
                    expander = new Playlist.PlaylistExpander(playlistToExpand.id,
      playlistToExpand.title);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // The expander gets the source playlist's paths and properties, so the
                        // built playlist keeps them.
                        expander.audioHttpPath = playlistToExpand.audioHttpPath;
                        expander.imageHttpPath = playlistToExpand.imageHttpPath;
                        expander.infoHttpPath = playlistToExpand.infoHttpPath;
                        expander.properties = playlistToExpand.properties;
                        expandedPlaylist = expander.expand(
                                files, titles, descriptions, trackTypes).build();
                    }
                }
                // The expander's own cancelled state decides first, even if expand returned a
                // playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    // EXPANDED is stored before AudioService is notified and before
                    // broadcastExpanded replaces currentPlaylist.
                    setStatus(PlaylistStatus.EXPANDED);
                    // Receives the expanded playlist, the same one the broadcast carries.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    broadcastExpanded(expandedPlaylist);
                    // Saving runs after the broadcast, so listeners see EXPANDED first, then
                    // SAVING and SAVED or ERROR_SAVING.
                    if (shouldSave) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public void onDestroy() {
        // A loader used for saving is left running: the cancel only applies when the status is not
        // SAVING.
        if (status != PlaylistStatus.SAVING
                && playlistFile != null
                && (playlistFile.isRunning() || playlistFile.isPending())) {
            playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
    expander.cancel();
            }
        }
        super.onDestroy();
    }

    /*  May return null if load was cancelled or it failed.
            If the file loaded but is out of date, does NOT return the playlist.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        playlistFile = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistFile != null) {
            try {
                // The time is taken before the load, so the time spent loading is not counted in
                // the age.
                final long time = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // A cancelled load leaves the status at LOADING here; onHandleIntent then sets
                // CANCELLED_LOADING.
                if (!playlistFile.isCancelled()) {
                    if (playlistFile.hasFailed()) {
                        // An incomplete load yields no playlist
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    } else {
                        final long loadTime = time - playlistFile.timestamp;
                        if (maxAge > 0 && (loadTime < 0 || loadTime > maxAge)) {
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            playlist = playlistFile.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
        // AudioService is notified only of a fresh playlist, never a stale one.
        AudioService.onPlaylistLoaded(playlist);
                        }
                    }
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

    /**
     * Rejects a null playlist and a null or empty filename with ERROR_SAVING. Otherwise it
     * replaces playlistFile with a loader wrapping the playlist, so onDestroy and cancel act on
     * the save's loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Keeps the in-memory field and the stored value in step, so readStatus in other components
     * sees each transition.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATE_KEY_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences
                = getSharedPreferences(STATE_FILE, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, which blocks only the worker thread this runs on.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is set before sending, so a receiver calling getCurrentPlaylist gets the
        // playlist just loaded.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Filename and playlist id are optional extras; null values are left out of the intent.
     */
    private void broadcastError(String filename, String itemId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (itemId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, itemId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastExpanded(Playlist expandedPlaylist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = expandedPlaylist;
        intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
        broadcastManager.sendBroadcast(intent);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored. Stored values always come from name(), so
     * valueOf gets a constant name here.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences
                = contextWrapper.getSharedPreferences(STATE_FILE, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(STATE_KEY_STATUS)) {
                status = PlaylistStatus.valueOf(
                        preferences.getString(STATE_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as saving here and as loading in isLoading, so during an expand both return
     * true.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }
}
