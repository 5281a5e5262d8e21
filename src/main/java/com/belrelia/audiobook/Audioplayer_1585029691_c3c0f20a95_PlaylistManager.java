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
 * An IntentService that loads, expands and saves playlists in a background thread.  Because this
 * class is an IntentService all requests to use its services are serialized, so no more than one
 * playlist operation runs at a time.
 * <p/>
 * A cancellation request is recognised in onStartCommand and stops the running load or expand
 * as soon as possible.
 *
 * @see android.app.IntentService
 **/
public class Audioplayer_1585029691_c3c0f20a95_PlaylistManager extends IntentService {
    private static final String LOAD = "com.belrelia.audiobook.Audioplayer_1585029691_c3c0f20a95.PlaylistManager.action.LOAD";
    private static final String EXPAND = "com.belrelia.audiobook.Audioplayer_1585029691_c3c0f20a95.PlaylistManager.action.EXPAND";
    private static final String SAVE = "com.belrelia.audiobook.Audioplayer_1585029691_c3c0f20a95.PlaylistManager.action.SAVE";
    private static final String CANCEL = "com.belrelia.audiobook.Audioplayer_1585029691_c3c0f20a95.PlaylistManager.action.CANCEL";

    private static final String PLAYLIST_LOADED_BROADCAST_ACTION = "com.belrelia.audiobook.Audioplayer_1585029691_c3c0f20a95.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = "com.belrelia.audiobook.Audioplayer_1585029691_c3c0f20a95.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = "com.belrelia.audiobook.Audioplayer_1585029691_c3c0f20a95.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BROADCAST_ACTION = "com.belrelia.audiobook.Audioplayer_1585029691_c3c0f20a95.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_ERROR_BROADCAST_ACTION = "com.belrelia.audiobook.Audioplayer_1585029691_c3c0f20a95.PlaylistManager.broadcast.ERROR";

    private static final String FILENAME_EXTRA = "com.belrelia.audiobook.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_MAX_AGE_MILLISECS_EXTRA = "com.belrelia.audiobook.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String STATUS_EXTRA = "com.belrelia.audiobook.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_ID_EXTRA = "com.belrelia.audiobook.PlaylistManager.extra.PLAYLIST_ID";
    private static final String PLAYLIST_FILES_RES_ID_EXTRA = "com.belrelia.audiobook.PlaylistManager.extra.FILES_RES_ID";
    private static final String PLAYLIST_TITLES_RES_ID_EXTRA = "com.belrelia.audiobook.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PLAYLIST_DESCRIPTIONS_RES_ID_EXTRA = "com.belrelia.audiobook.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PLAYLIST_TYPES_RES_ID_EXTRA = "com.belrelia.audiobook.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_SAVE_AFTER_EXPANDING_EXTRA = "com.belrelia.audiobook.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREFS_NAME = "com.belrelia.audiobook.Audioplayer_1585029691_c3c0f20a95.PlaylistManager";
    private static final String STATUS_LABEL = "STATUS";

    /**
     * Status of the last Playlist operation attempted.
     **/
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    /**
     * Set from onStartCommand on the main thread and read on the worker thread, hence volatile; it
     * is never cleared, so once set every later request on this instance sees it.
     */
    private volatile boolean cancelled;

    /**
     * Static so the playlist outlives a single service instance; the worker thread replaces it
     * after a load or expand while callers read it from other threads.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;

    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;


    /**
     * Creates the service, naming its worker thread after this class.
     */
    public Audioplayer_1585029691_c3c0f20a95_PlaylistManager() {
        super(Audioplayer_1585029691_c3c0f20a95_PlaylistManager.class.getSimpleName());
    }

    /**
     * Set a PlayList as the current default list for future operations.
     *
     * @param currentPlaylist The PlayList to make the default.
     **/
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1585029691_c3c0f20a95_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Get the action string to be used for actions on PlaylistManager.
     *
     * @return The action string prefix for PlaylistManager
     */
    public static String getActionPrefix() {
        return "com.belrelia.audiobook.Audioplayer_1585029691_c3c0f20a95.PlaylistManager.";
    }

    /**
     * Create an Intent for loading a PlayList from a file.
     *
     * @param context  The Context to use.
     * @param filename The filename of the PlayList file to load.
     * @return The Intent to load the PlayList file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // specifically locate the service
        Intent result = new Intent(LOAD, null, context, Audioplayer_1585029691_c3c0f20a95_PlaylistManager.class);

        //default maxAge to zero, i.e. always need the file to load
        result.putExtra(FILENAME_EXTRA, filename);
        // A zero max age means any saved file is accepted regardless of age, because loadPlaylist
        // treats zero or less as "no limit"; the one-day default in onHandleIntent applies only
        // when the extra is absent.
        result.putExtra(PLAYLIST_MAX_AGE_MILLISECS_EXTRA, (long) 0);

        return result;
    }

    /**
     * Read the current status of the PlaylistManager action from its shared preferences.  The
     * in-memory value may be more up to date.
     *
     * @param context The Context to read the status from.
     * @return The status (from shared preferences) of the PlaylistManager action.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Defaults to UNKNOWN when nothing was ever persisted, so a fresh install reports no
        // operation in progress.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_LABEL)) {
                String saved = prefs.getString(STATUS_LABEL, PlaylistStatus.UNKNOWN.name());
                // Throws IllegalArgumentException if the stored string no longer names a
                // PlaylistStatus constant, for example after a constant is renamed.
                result = Enum.valueOf(PlaylistStatus.class, saved);
            }
        }
        return result;
    }

    /**
     * Return the current PlayList (which may or may not have expanded tracks).
     *
     * @return The current PlayList.
     **/
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Is the current PlaylistManager action an expand operation.
     *
     * @param clientContext Context to use
     * @return Whether the current PlaylistManager is expanding a PlayList.
     **/
    static boolean isExpanding(ContextWrapper clientContext) {
        // Reads the persisted status, not the in-memory field, so callers outside the service see
        // the last committed value.
        return (readStatus(clientContext) == PlaylistStatus.EXPANDING);
    }

    /**
     * Is the current PlaylistManager action an load or expand operation.
     *
     * @param clientContext Context to use
     * @return Whether the current PlaylistManager is loading or expanding a PlayList.
     **/
    static boolean isLoadingOrExpanding(ContextWrapper clientContext) {
        PlaylistStatus status = readStatus(clientContext);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Is the current PlaylistManager action an save or expand operation.
     *
     * @param clientContext Context to use
     * @return Whether the current PlaylistManager is saving or expanding a PlayList.
     **/
    static boolean isSavingOrExpanding(ContextWrapper clientContext) {
        PlaylistStatus status = readStatus(clientContext);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // initialize a local broadcast manager to allow sending events to handler
        // in the main thread.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left running during a save so an in-progress write is not marked cancelled
        // when the service is torn down.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        // Load a PlayList from a file.
        if (LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(FILENAME_EXTRA);
            // handle defaulting of the maxAge of loaded files to one day.
            long defaultMaxAge = 1000 * 60 * 60 * 24; // max age of a file to be used without reload in milliseconds  (one day)
            long maxAgeMillis = intent.getLongExtra(Audioplayer_1585029691_c3c0f20a95_PlaylistManager.PLAYLIST_MAX_AGE_MILLISECS_EXTRA, defaultMaxAge);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            //perform the load operation
            Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

            // Any of the three cancellation signals counts, because a cancel may arrive before the
            // loader exists, while it runs, or from an earlier expand.
            if (cancelled ||
                    (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else {
                // return result (if the load wasn't cancelled)
                if (loadedPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is replaced only on a successful, uncancelled load, so
                    // a failed load leaves the previous playlist in place.
                    currentPlaylist = loadedPlaylist;

                    broadcastIntent.putExtra(FILENAME_EXTRA, filename);
                    broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, loadedPlaylist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist,
                    // which tells receivers why nothing loaded.
                    broadcastIntent.putExtra(STATUS_EXTRA, status.name());
                    broadcastIntent.putExtra(FILENAME_EXTRA, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            }
        }
        // Expand a previously loaded PlayList
        else if (EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            final Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // Kept in a local so the error broadcasts below still carry the id of the playlist
            // being expanded after currentPlaylist changes.
            String playlistId = playlist.id;

            Playlist result = null;
            // load the parameters from the intent.
            int filesResId = intent.getIntExtra(PLAYLIST_FILES_RES_ID_EXTRA, 0);
            int tracktitlesResId = intent.getIntExtra(PLAYLIST_TITLES_RES_ID_EXTRA, 0);
            int descriptionsResId = intent.getIntExtra(PLAYLIST_DESCRIPTIONS_RES_ID_EXTRA, 0);
            int trackTypeResId = intent.getIntExtra(PLAYLIST_TYPES_RES_ID_EXTRA, 0);
            final String filename = intent.getStringExtra(FILENAME_EXTRA);
            // A null filename passes this test, so saving can be requested without a name;
            // savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) &&
                    intent.getBooleanExtra(PLAYLIST_SAVE_AFTER_EXPANDING_EXTRA, false);

            //if the operation wasn't cancelled already do the expand.
            if (!cancelled) {
                final Resources res = getResources();
                if (res != null) {
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (expander != null) {
                        String[] audioFiles = res.getStringArray(filesResId);
                        String[] texts = res.getStringArray(tracktitlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypeResId);

                        expander.description = playlist.description;
                        expander.imageUrl = playlist.imageUrl;
                        expander.author = playlist.author;
                        expander.category = playlist.category;

                        result = expander.expand(audioFiles, texts, descriptions, trackTypes).build();
                    }
                }
            } else {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;

            }

            // if the operation wasn't cancelled during expansion then update the status
            // and return the result.
            if (expander == null || !expander.isCancelled()) {
                if (result != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // let the audio service know which playlist is being used....
                    AudioService.onPlaylistExpanded(result);

                    // Broadcast the expanded playlist
                    if (result != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audioplayer_1585029691_c3c0f20a95_PlaylistManager.PLAYLIST_EXPANDED_BROADCAST_ACTION);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced only after a successful expand, so receivers reading
                        // getCurrentPlaylist see the expanded tracks.
                        currentPlaylist = result;
                        broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, result.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }

                    // The save runs on this same worker thread before the next queued request, so
                    // status ends as SAVED or ERROR_SAVING rather than EXPANDED.
                    if (saveAfterExpanding) {
                        savePlaylist(result, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        // Save a previously loaded and expanded PlayList
        else if (SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = currentPlaylist;

            final String filename = intent.getStringExtra(FILENAME_EXTRA);

            savePlaylist(playlist, filename);
        }
        else if (CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel must be handled here on the main thread; onHandleIntent would only see it after
        // the running request finishes, because requests are queued.
        if (intent != null && CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // Stopping the service triggers onDestroy, which cancels whatever loader or expander
            // is still pending.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Load a previously saved Playlist file.
     *
     * @param filename    The file to load.
     * @param maxAgeMills The maximum age of the file in milliseconds; zero or less accepts a file of any age.
     * @return The loaded playlist or null if the file wasn't loaded.
     **/
    private Playlist loadPlaylist(final String filename, long maxAgeMills) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // record time of attempted load.
                long loadTime = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // A negative age, meaning the file is dated in the future, counts as stale
                    // unless the max age is zero or less.
                    long age = (loadTime - loader.timestamp);

                    // For example, with the one-day default, a file modified 25 hours ago gives
                    // age 90,000,000 ms, which is above 86,400,000, so it is STALE and not loaded.
                    if (maxAgeMills <= 0 ||
                            (age >= 0 && age <= maxAgeMills)) {
                        playlist = loader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // tell the audio service about the loaded playlist
                        AudioService.onPlaylistLoaded(playlist);

                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than as an error, so callers can
                // tell "never saved" from a read failure.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                e.printStackTrace();
            }
        }
        return playlist;
    }

    /**
     * Save the current in-memory playlist to the given file.
     *
     * @param playlist    The playlist to save.
     * @param newFilename The filename to save the playlist to.
     **/
    private void savePlaylist(Playlist playlist, String newFilename) {
        if (playlist == null || newFilename == null || "".equals(newFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(newFilename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field, so a later cancel or onDestroy acts on this writer and no
            // longer on a previous reader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, newFilename);

                    setStatus(PlaylistStatus.SAVED);

                    broadcastSaved(newFilename);
                } catch (IOException e) {
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(newFilename, null);
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Set the service status
     *
     * @param status the Status to set the PlaylistManager request to.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The status is written to preferences on every change so other components can poll it
        // through readStatus.
        persistStatus(STATUS_LABEL, status);
    }

    /**
     * Broadcast that a PlayList has been saved to a file.
     *
     * @param filename The name of the file that the PlayList was saved to.
     */
    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FILENAME_EXTRA, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Save a status value to the shared preferences.
     *
     * @param label  The label to use to save the specific item of data.
     * @param status The Status to set the PlaylistManager request to.
     */
    private void persistStatus(String label, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(label, status.name());
                // commit is synchronous; it is acceptable here because setStatus runs on the
                // worker thread apart from the onCreate setup.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error together with the current status.
     *
     * @param filename   Optional filename for which the error occurred (may be null)
     * @param playlistId Optional unique identifier for the active playlist (may be null)
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_ERROR_BROADCAST_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Receivers learn the cause only from this status name, so setStatus must run before every
        // broadcastError.
        intent.putExtra(STATUS_EXTRA, status.name());

        if (filename != null) {
            intent.putExtra(FILENAME_EXTRA, filename);
        }

        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }
}
