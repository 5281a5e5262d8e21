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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1585029691_f6c27358f7_PlaylistManager extends IntentService {
    /**
     * Action: load the playlist file named in the intent.
     */
    private static final String ACTION_LOAD =
            "com.belrelia.audiobook.Audioplayer_1585029691_f6c27358f7.PlaylistManager.action.LOAD";

    /**
     * Action: expand the current in-memory playlist.
     */
    private static final String ACTION_EXPAND =
            "com.belrelia.audiobook.Audioplayer_1585029691_f6c27358f7.PlaylistManager.action.EXPAND";

    /**
     * Action: save the current in-memory playlist.
     */
    private static final String ACTION_SAVE =
            "com.belrelia.audiobook.Audioplayer_1585029691_f6c27358f7.PlaylistManager.action.SAVE";

    /**
     * Action: cancel loading, expanding, etc.
     */
    private static final String ACTION_CANCEL =
            "com.belrelia.audiobook.Audioplayer_1585029691_f6c27358f7.PlaylistManager.action.CANCEL";

    // Extras for incoming intents
    public static final String
            EXTRA_FILENAME = "com.belrelia.audiobook.PlaylistManager.extra.FILENAME",
            EXTRA_MAX_AGE_MILLISECS = "com.belrelia.audiobook.PlaylistManager.extra.MAX_AGE_MILLISECS",
            EXTRA_FILES_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.FILES_RES_ID",
            EXTRA_TITLES_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            EXTRA_SAVE_AFTER_EXPANDING = "com.belrelia.audiobook.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

            // Extras for outgoing broadcasts
    public static final String
            EXTRA_STATUS = "com.belrelia.audiobook.PlaylistManager.extra.STATUS",
            EXTRA_PLAYLIST_ID = "com.belrelia.audiobook.PlaylistManager.extra.PLAYLIST_ID";

    // Actions for outgoing broadcasts
    public static final String
            BROADCAST_PLAYLIST_LOADED = "com.belrelia.audiobook.Audioplayer_1585029691_f6c27358f7.PlaylistManager.broadcast.PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_NOT_LOADED = "com.belrelia.audiobook.Audioplayer_1585029691_f6c27358f7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
            BROADCAST_PLAYLIST_EXPANDED = "com.belrelia.audiobook.Audioplayer_1585029691_f6c27358f7.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
            BROADCAST_PLAYLIST_SAVED = "com.belrelia.audiobook.Audioplayer_1585029691_f6c27358f7.PlaylistManager.broadcast.PLAYLIST_SAVED",
            BROADCAST_ERROR = "com.belrelia.audiobook.Audioplayer_1585029691_f6c27358f7.PlaylistManager.broadcast.ERROR";

    /**
     * Name of the shared preferences file holding the status
     */
    private static final String PREFS_NAME =
            "com.belrelia.audiobook.Audioplayer_1585029691_f6c27358f7.PlaylistManager";

    /**
     * The current playlist file status of the audiobook
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Used to broadcast status updates to the Activities listening to this service
     */
    private LocalBroadcastManager broadcaster;

    /**
     * The playlist file loader
     */
    private volatile PlaylistLoader loader;

    /**
     * The playlist file expander
     */
    private volatile PlaylistExpander expander;

    /**
     * A reference to the playlist currently being managed; null if not loaded yet
     */
    private static Playlist currentPlaylist;

    /**
     * Set when the user has cancelled any ongoing task.
     */
    private volatile boolean stopRequested;

    /**
     * The name given to super names the worker thread that runs onHandleIntent; requests are
     * handled one at a time, in arrival order.
     */
    public Audioplayer_1585029691_f6c27358f7_PlaylistManager() {
        super("Audioplayer_1585029691_f6c27358f7_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "com.belrelia.audiobook.Audioplayer_1585029691_f6c27358f7.PlaylistManager.";
    }

    //-------------------------------------------------------------------------
    // End public constants.|Start static utility methods.

    /**
     * Creates an intent to load the playlist file with the specified
     * path and file name.
     *
     * @param context The Activity or Service context creating the
     *                intent
     * @param filename The path + filename of the playlist file to load.
     *                 Must not be null or an empty string; validation of that
     *                 fact is the responsibility of the caller.
     * @return The newly created intent
     */
    static Intent createLoadIntent(Context context, String filename) {

        // A max age of 0 turns off the expiration check in loadPlaylist, so intents built here
        // load the file however old it is. Without this extra, onHandleIntent falls back to a
        // one-day limit.
        Intent intent = new Intent(
                ACTION_LOAD, null, context, Audioplayer_1585029691_f6c27358f7_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);

        // Default expiration is 0
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Reads the status from shared preferences rather than the service field, so any component can
     * query it whether or not the service is running. valueOf throws if the stored string is not a
     * PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(
                        prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Static, so the playlist outlives the service instance and stays readable after the service
     * stops.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    //-------------------------------------------------------------------------
    // End static utility methods.|Start IntentService overrides

    @Override
    public void onCreate() {
        super.onCreate();

        // Get a reference to the LocalBroadcastManager

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Intercepts commands from the UI to cancel the service
     * @param intent The intent with the cancellation command
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued. Cancelling here is
        // what lets CANCEL reach a load or expand already running in onHandleIntent, which would
        // otherwise only see it after the task finished.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                stopRequested = true;

                if (loader != null) {
                    loader.state = PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels a running loader or
                // expander again unless a save is under way.
                stopSelf();
            }
        }
        // CANCEL intents are still passed on and queued, and reach an empty branch in
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Override of onHandleIntent abstract class; there is a strong possibility
     * that there will be multiple simultaneous requests made to the IntentService.
     * These will be queued by the Intent Service and no more than one will be run
     * on a background thread at a time.
     * @param intent The intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;

        if (intent != null) {
            final String action = intent.getAction();

            // LOAD the playlist from a disk file
            // Extras: FILENAME, MAX_AGE_MILLISECS
            if (ACTION_LOAD.equals(action)) {
                // The status is persisted before any work starts, so isLoadingOrExpanding reports
                // true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is one day
                long max_age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((filename != null) && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, max_age);
                } else {

                    // Must specify a filename to load.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // The flags may have been set from the main thread while loadPlaylist was running,
                // so they are checked after it returns. On cancellation currentPlaylist keeps its
                // previous value.
                if (stopRequested ||
                        (((loader != null) && loader.isCancelled()) ||
                                ((expander != null) && expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Send a broadcast on success, or an error otherwise
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only on a successful load; a failed or
                        // cancelled load leaves the previous playlist in place.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is the one loadPlaylist left, such as NOT_FOUND, STALE or
                    // ERROR_LOADING, so receivers can tell why nothing was loaded.
                    broadcast.putExtra(EXTRA_STATUS, this.status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcast);
                }
            }

            // EXPAND the playlist using the string-array resources named in the intent.
            // Will use the in-memory playlist for this action
            // Extras:  EXTRA_FILES_RES_ID, EXTRA_TITLES_RES_ID, EXTRA_DESCRIPTIONS_RES_ID,
            //          EXTRA_TRACK_TYPES_RES_ID, EXTRA_FILENAME, EXTRA_SAVE_AFTER_EXPANDING (bool)
            // A current playlist must exist in order to expand it
            else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                // The static field is copied to a local so that a setCurrentPlaylist call during
                // expansion does not change which playlist is expanded.
                Playlist current_playlist = currentPlaylist;
                String playlist_id = null;

                if (current_playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // keep a reference to the playlist ID for later use
                playlist_id = current_playlist.id;
                // A missing resource id defaults to 0. getStringArray throws
                // Resources.NotFoundException for an id that does not exist.
                int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descr_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String save_filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs both the flag and a non-empty name. A null name passes this test,
                // but savePlaylist then rejects it with ERROR_SAVING.
                boolean save_expanded_playlist =
                        !"".equals(save_filename) &&
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                playlist = null;

                // Allow cancellation without loading anything
                if (stopRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current_playlist.id);
                    return;
                }
                // Expand the current playlist; add title information
                else if (current_playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // A fresh expander is stored in the field for each request so that
                        // onStartCommand and onDestroy cancel the one currently running.
                        expander = new PlaylistExpander(
                                current_playlist.id,
                                current_playlist.title);

                        if (expander != null) {
                            String[] files = resources.getStringArray(files_res_id);
                            String[] titles = resources.getStringArray(titles_res_id);
                            String[] descriptions = resources.getStringArray(descr_res_id);
                            String[] track_types = resources.getStringArray(types_res_id);

                            // Copy some book-level playlist properties to the Expander
                            PlaylistExpander pex = this.expander;
                            pex.author = current_playlist.author;
                            pex.narrator = current_playlist.narrator;
                            pex.description = current_playlist.description;
                            pex.imageUrl = current_playlist.imageUrl;

                            playlist = pex.expand(
                                    files, titles, descriptions, track_types).build();
                        }
                    }
                } // end if (current_playlist != null)
                // Cancellation is checked after expand returns, because cancel() can arrive from
                // the main thread at any point during it.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist_id);
                    return;
                }
                if (playlist != null) {

                    setStatus(PlaylistStatus.EXPANDED);

                    // Alert the audio playback service that the
                    // playlist has been expanded.
                    AudioService.onPlaylistExpanded(playlist);

                    // Broadcast updates if the expansion succeeded
                    if (playlist != null) {

                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the in-memory one before the broadcast,
                        // so receivers that call getCurrentPlaylist see the new version.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                    // Save the expanded playlist after expanding
                    if (save_expanded_playlist) {
                        // The save runs after the EXPANDED broadcast, so the status goes EXPANDED,
                        // then SAVING, then SAVED or ERROR_SAVING.
                        savePlaylist(playlist, save_filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlist_id);
                }
            } // End EXPAND playlist

            // Save the current playlist to a disk file
            else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);
                Playlist current_playlist = currentPlaylist;
                String save_filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no playlist loaded yet, currentPlaylist is null and savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(current_playlist, save_filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            } // End CANCEL handler
        } // end if (intent != null)
    } // end onHandleIntent()

    /**
     * Cleanup resources and handlers.  Note that saving a playlist will
     * NOT be cancelled in order to prevent losing data.
     */
    @Override
    public void onDestroy() {

        // Set the loader's state to CANCELLED
        if ((status != PlaylistStatus.SAVING) &&
                (loader != null) && (loader.isPending() || loader.isRunning())) {
            // A loader that is saving is left alone, so a write in progress is not cut short when
            // the service stops.
            loader.state = PlaylistLoader.LoadState.CANCELLED;
        }
        // The expander is cancelled regardless of status, including while an expand-then-save is
        // running.
        if ((expander != null) &&
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    //-------------------------------------------------------------------------
    // End IntentService overrides.|Begin private helper methods

    /**
     * Loads the playlist file, unless it is older than the given maximum age.
     *
     * @param filename The playlist file to load
     * @param max_age_msec Maximum file age in msec; 0 or less for no expiration check
     * @return The loaded playlist, or null if it was not loaded
     */
    private Playlist loadPlaylist(String filename, long max_age_msec) {
        Playlist playlist = null;

        // The new loader is stored in the field before open() so that a CANCEL arriving during the
        // read can reach it.
        loader = new PlaylistLoader();
        if (loader != null) {
            try {

                long current_time = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {

                    // The age is negative when the file's modification time is later than now.
                    // With expiration on, that case counts as stale.
                    long age = current_time - loader.timestamp;

                    // If expiration is turned on and the time difference is negative or
                    // too large, consider the file expired.
                    if ((max_age_msec > 0) &&
                            ((age < 0) ||
                                    (age > max_age_msec))) {

                        setStatus(PlaylistStatus.STALE);
                    } else {

                        // The file is there and not "old" either, so use it
                        playlist = loader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // Alert the audio playback service that the
                        // new playlist has been loaded.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves a playlist.
     *
     * @param playlist The playlist to save
     * @param filename The filename to use
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if ((playlist == null)
                || (filename == null) || "".equals(filename)) {

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Saving reuses the loader field, so a CANCEL during a save sets this loader's state too.
        loader = new PlaylistLoader(playlist);

        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);

            setStatus(PlaylistStatus.SAVED);

            // Alert the caller that the new playlist was saved.
            broadcastPlaylistSaved(filename);

        } catch (IOException e) {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Keeps the field, which broadcasts read, and the persisted value, which the static queries
     * read, in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref("STATUS", status);
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return
                ((status == PlaylistStatus.LOADING) ||
                        (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return
                ((status == PlaylistStatus.SAVING) ||
                        (status == PlaylistStatus.EXPANDING));
    }

    //-------------------------------------------------------------------------
    // Utility methods

    private void saveStatusPref(String name, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, value.name());
                // commit() writes synchronously, so getStatus called from another thread sees the
                // new status as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcast);
    }

    private void broadcastError(String filename, String playlist_id) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every error broadcast carries the status name, which is the only way receivers can tell
        // which step failed or was cancelled.
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        broadcaster.sendBroadcast(broadcast);
    }
} // End IntentService subclass PlaylistManager
