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
 * PlaylistManager is an {@link android.app.IntentService} which handles actions
 * passed to it via {@link android.content.Intent}s.
 * <p>
 * NOTE: There can be only one current playlist at any time.
 */
public class Audioplayer_1585029691_938cc8a670_PlaylistManager extends IntentService {
    /**
     * Prefix of the action and broadcast names
     */
    private static final String PLAYLIST_PREFIX = "com.belrelia.audiobook.Audioplayer_1585029691_938cc8a670.PlaylistManager.";

    /**
     * Prefix of the extra names
     */
    private static final String EXTRA_PREFIX = "com.belrelia.audiobook.PlaylistManager.extra.";

    /**
     * Sent when the current task should be cancelled
     */
    public static final String ACTION_CANCEL = PLAYLIST_PREFIX
            + "action.CANCEL";

    /**
     * Sent when a playlist should be loaded
     */
    public static final String ACTION_LOAD = PLAYLIST_PREFIX + "action.LOAD";

    /**
     * Sent when the current playlist should be expanded
     */
    public static final String ACTION_EXPAND = PLAYLIST_PREFIX + "action.EXPAND";

    /**
     * Sent when the current playlist should be saved
     */
    public static final String ACTION_SAVE = PLAYLIST_PREFIX + "action.SAVE";

    /**
     * Broadcast when the current playlist is expanded. The current playlist
     * becomes the expanded playlist.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_PREFIX
            + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast when the current playlist is loaded. The current playlist is
     * the newly loaded playlist.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = PLAYLIST_PREFIX
            + "broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast when the current playlist is (still) not loaded.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_PREFIX
            + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast when the current playlist is saved
     */
    public static final String BROADCAST_PLAYLIST_SAVED = PLAYLIST_PREFIX
            + "broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast whenever an error occurs
     */
    public static final String BROADCAST_ERROR = PLAYLIST_PREFIX
            + "broadcast.ERROR";

    /**
     * The name of the file the playlist is saved to or loaded from.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    /**
     * The MAX_AGE_MILLISECS to use when loading a playlist. If a loaded
     * {@link Playlist} is older, it is stale. A value of zero or less means no limit.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * The ID of the current playlist. Use this to identify the playlist.
     */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * The resource id of a string array containing the files to use when
     * expanding a playlist.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    /**
     * The resource id of a string array containing the titles to use when
     * expanding a media playlist. The files, titles, descriptions ands
     * track types arrays are parallel arrays.
     */
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    /**
     * The resource id of a string array containing the descriptions to use
     * when expanding a media playlist. The files, titles,
     * descriptions and track types arrays are parallel arrays.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    /**
     * The resource id of a string array containing the track types to use
     * when expanding a media playlist. The files, titles,
     * descriptions and track types arrays are parallel arrays.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Set this to true if the expanded playlist should be saved to the file
     * in EXTRA_FILENAME
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * The default maximum age of a loaded playlist: 24 hours
     */
    public static final long MAX_AGE_MILLISECS = 3600000 * 24;

    /**
     * The current status
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The currentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * The shared preferences name
     */
    public static final String PREFS_NAME = "com.belrelia.audiobook.Audioplayer_1585029691_938cc8a670.PlaylistManager";
    /**
     * Loader instance
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Flag indicating that the current task has been cancelled
     */
    private volatile boolean cancelled;
    /**
     * The broadcast manager to use to send broadcasts
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The current Playlist expander
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * When creating service
     */
    public Audioplayer_1585029691_938cc8a670_PlaylistManager() {
        // The worker thread is named after the class; IntentService handles one intent at a time
        // on it, so load, expand and save never overlap within this service.
        super("Audioplayer_1585029691_938cc8a670_PlaylistManager");
    }

    /**
     * Create an Intent to load a playlist without an age limit.
     *
     * @param context  The current context of the application
     * @param filename The name of the file
     * @return A new Intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 means the loaded playlist is accepted however old it is, so this intent
        // never yields a STALE status.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1585029691_938cc8a670_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get the broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader created by savePlaylist is left alone while saving, so destroying the service
        // does not mark an in-progress save as cancelled.
        if (status != PlaylistStatus.SAVING) {
            // If we are loading a playlist, stop
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                // Only the state field is set here; the loader is expected to observe it and stop
                // on its own.
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        // If we are expanding a playlist, stop
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        // Cancellation is flagged before the superclass tears down the worker thread, so running
        // work can see it.
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set the status
                setStatus(PlaylistStatus.LOADING);

                // Get input parameters
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent the default of 24 hours applies; createLoadIntent always
                // sets 0, meaning no limit.
                final long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);

                // Make sure the filename is valid ...
                if (null != filename && !"".equals(filename)) {
                    // Load a Playlist
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Any of the three cancel signals discards the result, even a successfully
                    // loaded playlist, and reports CANCELLED_LOADING instead.
                    if (!cancelled && (null == loader || !loader.isCancelled()) && (null == expander || !expander.isCancelled())) {
                        if (null != playlist) {
                            if ((null != playlist)) {
                                Intent playlistLoaded = new Intent();
                                playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                                playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static current playlist is replaced only on a successful,
                                // uncancelled load.
                                currentPlaylist = playlist;
                                playlistLoaded.putExtra(EXTRA_FILENAME, filename);
                                playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(playlistLoaded);
                            }
                        } else {
                            Intent playlistNotLoaded = new Intent();
                            playlistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status set by loadPlaylist, such as STALE, NOT_FOUND or
                            // ERROR_LOADING, so receivers can tell why nothing was loaded.
                            playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
                            playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(playlistNotLoaded);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // ERROR!
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Set the play status
                setStatus(PlaylistStatus.EXPANDING);

                // If the current playlist exists, expand it
                Playlist playlist = null;
                // Read once into a local so a concurrent setCurrentPlaylist cannot change which
                // playlist is expanded midway.
                Playlist current = currentPlaylist;
                if (current != null) {
                    final String playlistId = current.id;

                    // get parameters
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check; savePlaylist rejects it later and reports
                    // ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        // Cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else {
                        if (null != current) {
                            Resources resources = getResources();
                            if (null != resources) {
                                // Expand and load ...
                                expander = new Playlist.PlaylistExpander(current.id, current.title);
                                if (null != expander) {
                                    // The four arrays are parallel: entry n of each describes the
                                    // same track.
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // Metadata is copied from the current playlist so the expanded
                                    // one keeps its description, author, category and artwork.
                                    expander.description = current.description;
                                    expander.author = current.author;
                                    expander.category = current.category;
                                    expander.imageUrl = current.imageUrl;
                                    playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    if (null == expander || !expander.isCancelled()) {
                        if (playlist != null) {
                            // Set status
                            setStatus(PlaylistStatus.EXPANDED);
                            // Update the Playlist to the global playlist manager
                            AudioService.onPlaylistExpanded(playlist);
                            Intent playlistExpanded = new Intent();
                            playlistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast so receivers that call
                            // getCurrentPlaylist see the expanded playlist.
                            currentPlaylist = playlist;
                            playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(playlistExpanded);
                            // Should the expanded playlist be saved?
                            if (save) {
                                // Saving happens after the EXPANDED broadcast, so receivers learn
                                // of the expansion before any save result.
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            // Error
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        // The expansion was cancelled ...
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Error
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set the status
                setStatus(PlaylistStatus.SAVING);

                // Grab the parameters
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Save the current Playlist
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do ...
            }
        }
    }

    /**
     * Attempts to load the specified {@link Playlist}.
     *
     * @param allowableAgeInMS The maximum age of the {@link Playlist} to allow.
     * @return The loaded {@link Playlist}, or null
     */
    private Playlist loadPlaylist(String filename, long allowableAgeInMS) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (null != loader) {
            try {
                // Get the current time
                long currentTimeInMS = System.currentTimeMillis();
                // Load the serialized file
                loader.load(this, filename);
                // Has it been cancelled or has it failed?
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // How old is the data?
                    long ageInMS = currentTimeInMS - loader.timestamp;
                    // Accepted when there is no limit, or when the age is between 0 and the limit
                    // inclusive; a timestamp in the future gives a negative age and counts as
                    // stale. Example: limit 86400000 and age 90000000 is stale.
                    if (allowableAgeInMS <= 0 || ageInMS >= 0 && ageInMS <= allowableAgeInMS) {
                        // Return the loaded Playlist
                        playlist = loader.getPlaylist(this);
                        // Update status
                        setStatus(PlaylistStatus.FRESH);
                        // Update the Playlist to the global playlist manager
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // The data is too old
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Checked before IOException because FileNotFoundException is its subclass and
                // needs its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the given playlist to the given file
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename falls through to the ERROR_SAVING path
        // below.
        if (null != playlist && null != filename && !("".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Create a saver for the Playlist
            loader = new Playlist.PlaylistLoader(playlist);
            if (null == loader) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returns so the shared error handling below runs only for invalid input or an
                // IOException.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Utility method to set the status
     *
     * @param status The status of the current playing
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Every status change is also persisted so other components can read it with getStatus
        // without binding to this service.
        saveStatus(STATUS_KEY, status);
    }

    /**
     * Sends a broadcast when the playlist has been saved.
     *
     * @param filename The filename
     */
    private void broadcastPlaylistSaved(String filename) {
        // Let all clients know that the playlist has been saved
        Intent playlistSaved = new Intent();
        playlistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
        playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSaved.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(playlistSaved);
    }

    /**
     * Utility method to save a status change
     *
     * @param key    The key to the settings property
     * @param status The PlaylistStatus value.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        // Save the status ...
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != settings) {
            SharedPreferences.Editor preferences = settings.edit();
            if (preferences != null) {
                preferences.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the next step of the
                // handler runs.
                preferences.commit();
            }
        }
    }

    /**
     * Sends a broadcast when an error occurs.
     *
     * @param filename   The filename
     * @param playlistId The playlist ID
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast the error
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * The {@link android.content.SharedPreferences.Editor} key for the
     * PlaylistStatus value.
     */
    public static final String STATUS_KEY = "STATUS";

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != settings && settings.contains(STATUS_KEY)) {
            // Throws IllegalArgumentException if the stored string is not a PlaylistStatus name.
            status = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public static String getActionPrefix() {
        return PLAYLIST_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The PlaylistManager status extra name
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * @see android.app.Service#onStartCommand(Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here rather than in onHandleIntent because this runs on the main thread
        // immediately, while queued intents would wait behind the current task.
        if (null != intent && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stops the service after flagging cancellation; the queued CANCEL intent itself does
            // nothing.
            stopSelf();
        }
        // Passing every intent on keeps IntentService queuing it, including CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
