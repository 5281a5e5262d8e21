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

/**
 * Runs in a background thread for loading and saving playlists, as well as expanding them.
 */
public class Audioplayer_1585029691_8a7041eddf_PlaylistManager extends IntentService {
    // Actions for the intents that this class accepts
    private static final String ACTION_LOAD = "com.belrelia.audiobook.Audioplayer_1585029691_8a7041eddf.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.belrelia.audiobook.Audioplayer_1585029691_8a7041eddf.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.belrelia.audiobook.Audioplayer_1585029691_8a7041eddf.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.belrelia.audiobook.Audioplayer_1585029691_8a7041eddf.PlaylistManager.action.CANCEL";

    // Parameter names used in intents that this class accepts
    private static final String EXTRA_PARAM_FILENAME = "com.belrelia.audiobook.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PARAM_MAX_AGE_MS = "com.belrelia.audiobook.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PARAM_FILES_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_PARAM_TITLES_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_PARAM_TRACK_TYPES_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING = "com.belrelia.audiobook.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PARAM_STATUS = "com.belrelia.audiobook.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PARAM_PLAYLIST_ID = "com.belrelia.audiobook.PlaylistManager.extra.PLAYLIST_ID";

    // Actions for the broadcasts that this class can make
    private static final String BROADCAST_PLAYLIST_LOADED = "com.belrelia.audiobook.Audioplayer_1585029691_8a7041eddf.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.belrelia.audiobook.Audioplayer_1585029691_8a7041eddf.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.belrelia.audiobook.Audioplayer_1585029691_8a7041eddf.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.belrelia.audiobook.Audioplayer_1585029691_8a7041eddf.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.belrelia.audiobook.Audioplayer_1585029691_8a7041eddf.PlaylistManager.broadcast.ERROR";

    // Reference to the loaded playlist, which may be an unexpanded playlist
    private static Playlist loadedPlaylist;

    // Object used for loading and saving a playlist
    private volatile Playlist.PlaylistLoader loader;

    // Object used for expanding a playlist
    private volatile Playlist.PlaylistExpander expander;

    // Object used for sending broadcasts
    private LocalBroadcastManager broadcastManager;

    private volatile boolean cancelled;

    // Current status of loaded playlist
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Returns an intent you can use in order to load a playlist.
     * @param context Context trying to load a playlist
     * @param filename Name of the playlist file to load
     * @return Intent you can use to try to load a playlist
     */
    static Intent createLoadIntent(Context context, String filename) {

        // The intent only needs the name of the playlist file to load
        final Intent loadIntent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1585029691_8a7041eddf_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
        // A max age of zero disables the staleness check in loadPlaylist, so a playlist loaded
        // through this intent is never reported as stale; without the extra, onHandleIntent would
        // use its one-day default.
        loadIntent.putExtra(EXTRA_PARAM_MAX_AGE_MS, 0L);

        return loadIntent;
    }

    /**
     * Attempts to load a playlist from a file. Also checks the age of the file. Should be used in
     * a background thread because this may take a while.
     * @param filename File name of playlist file to load
     * @param maxAge Maximum playlist age in milliseconds of the loaded playlist local cache file
     * @return Loaded playlist on success and null on failure
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                final long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // The age is measured from the time taken before opening, so a slow open does
                    // not make the cache look older than it is.
                    final long age = now - loader.timestamp;

                    // The local cache of the playlist is stale if its maximum age has expired
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        // A stale cache leaves the playlist null, so the caller broadcasts
                        // PLAYLIST_NOT_LOADED carrying the STALE status.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // checks for cancellation and before the loaded broadcast goes out.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, so receivers can tell it apart from a read
                // error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns the playlist status that is shared among the various processes.
     * @param context Context to use when reading from the status file
     * @return Current playlist status
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The status is kept in shared preferences so that other processes, which cannot see this
        // service's fields, can read it.
        SharedPreferences preferences = context.getSharedPreferences(
                "com.belrelia.audiobook.Audioplayer_1585029691_8a7041eddf.PlaylistManager", Context.MODE_PRIVATE);

        if (preferences != null && preferences.contains("STATUS")) {
            // valueOf throws if the stored text is not a PlaylistStatus name, so only names
            // written by saveStatus may appear under this key.
            status = PlaylistStatus.valueOf(preferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Returns a common prefix to use for the actions of all the intends that this class accepts.
     * @return Prefix for the actions of all the intends that this class accepts
     */
    public static String getActionPrefix() {
        return "com.belrelia.audiobook.Audioplayer_1585029691_8a7041eddf.PlaylistManager.";
    }

    /**
     * Returns which playlist is currently loaded.
     * @return Currently loaded playlist
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Sets the loaded playlist.
     * @param playlist Playlist that was loaded
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Returns true if a playlist is being expanded.
     * @param context Context to use when reading from the status file
     * @return True if a playlist is being expanded
     */
    static boolean isExpanding(ContextWrapper context) {
        // This reads the stored status, which may be left over from a run that ended without
        // reaching a final status.
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if a playlist is being loaded or expanded.
     * @param context Context to use when reading from the status file
     * @return True if a playlist is being loaded or expanded
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if a playlist is being saved or expanded.
     * @param context Context to use when reading from the status file
     * @return True if a playlist is being saved or expanded
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * IntentService handles one intent at a time on a single worker thread under this name.
     */
    public Audioplayer_1585029691_8a7041eddf_PlaylistManager() {
        super("Audioplayer_1585029691_8a7041eddf_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here on the main thread, because onHandleIntent would only see it
        // after the running intent finished.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // onHandleIntent reads this flag once the current load returns, and the expand branch
            // reads it before it starts expanding.
            cancelled = true;

            // If the playlist is being loaded or saved, the loader will be set, so stop it
            if (loader != null) {
                // Setting the loader's state directly is the only cancellation signal it is given
                // here.
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            // If a playlist is being expanded, cancel the expanding
            if (expander != null) {
                expander.cancel();
            }

            // The cancel intent is still passed to super, so it is queued and later reaches the
            // empty ACTION_CANCEL branch.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sets the current playlist status and stores it in the shared preferences so that other
     * processes can read it.
     * @param status Playlist status to set
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set as well as the stored value, because broadcasts and onDestroy read the
        // field.
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Stores a status in the shared preferences.
     * @param name  the key to store the status under
     * @param status status to store
     */
    private void saveStatus(String name, PlaylistStatus status) {
        final SharedPreferences preferences = getSharedPreferences(
                "com.belrelia.audiobook.Audioplayer_1585029691_8a7041eddf.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously, so a process that reads the status right after this
                // call sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast a notification that an error occurred.
     * @param filename Playlist filename that caused the error
     * @param playlistId Playlist ID that caused the error
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status sent is whatever was last set, so the caller must set the error status before
        // calling this.
        intent.putExtra(EXTRA_PARAM_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_PARAM_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast a notification then the playlist is saved to file.
     * @param filename Playlist filename that was saved
     */
    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PARAM_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves a playlist object to a file.
     * @param playlist Playlist object to save
     * @param filename Name of the playlist file to save the playlist object in
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename skips the write and ends in ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Create a loader that holds the playlist to save
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached both on invalid input and when the write throws; a successful save returns
        // before this.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                // When the extra is absent, the default maximum age is 86400000 ms, which is one
                // day.
                final long maxAge = intent.getLongExtra(EXTRA_PARAM_MAX_AGE_MS,
                        86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAge);

                // Cancellation is checked after loading, so a playlist that was read anyway is
                // dropped and no loaded broadcast is sent.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A null playlist means stale, not found, a load error, or a loader that was
                // cancelled or failed; the status set in loadPlaylist tells which.
                if (playlist == null) {
                    // Let the other processes know that no playlist was loaded and why
                    final Intent broadcast = new Intent();

                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_PARAM_STATUS, status.name());
                    broadcast.putExtra(EXTRA_PARAM_FILENAME, filename);

                    broadcastManager.sendBroadcast(broadcast);
                    return;
                }

                // Send a message so that the UI will know the playlist is ready
                if (playlist != null) {
                    final Intent broadcast = new Intent();

                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static reference is updated just before the broadcast, so receivers that
                    // call getLoadedPlaylist see the new playlist.
                    loadedPlaylist = playlist;
                    broadcast.putExtra(EXTRA_PARAM_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.id);

                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expanding works on the last loaded playlist, so a load must have succeeded
                // earlier in this process.
                final Playlist originalPlaylist = loadedPlaylist;

                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                Playlist playlist = null;
                final String originalPlaylistId = originalPlaylist.id;

                // A resource ID of 0 is passed to getStringArray unchanged, and the resource
                // lookup fails for it.
                final int filesResId = intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);

                // Whether the expanded playlist should be saved to a file once it's expanded
                final boolean afterExpandingSave = (!"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, false));

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                    return;
                } else {
                    final Resources resources = getResources();

                    if (resources != null) {
                        // The expanded playlist keeps the original id and title, so receivers can
                        // match it to the original.
                        expander = new Playlist.PlaylistExpander(originalPlaylist.id,
                                originalPlaylist.title);

                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Copy the non-track data of the original playlist to the expander
                            expander.description = originalPlaylist.description;
                            expander.imageUrl = originalPlaylist.imageUrl;
                            expander.author = originalPlaylist.author;
                            expander.version = originalPlaylist.version;

                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is handed the expanded playlist, not the original one.
                    AudioService.onPlaylistExpanded(playlist);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                    return;
                }

                // Send a message so that the UI will know the expanded playlist is ready
                if (playlist != null) {
                    final Intent broadcast = new Intent();

                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the loaded one, so a later ACTION_SAVE writes
                    // the expanded version.
                    loadedPlaylist = playlist;
                    broadcast.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.id);

                    broadcastManager.sendBroadcast(broadcast);
                }

                if (afterExpandingSave) {
                    // Saving runs in the same handler after the broadcast, so the status moves
                    // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    savePlaylist(playlist, filename);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = loadedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public void onDestroy() {
        // Stop a running load unless the playlist is being saved
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() ||
                loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        // Cancel the playlist expanding if it's still going on
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }
}
