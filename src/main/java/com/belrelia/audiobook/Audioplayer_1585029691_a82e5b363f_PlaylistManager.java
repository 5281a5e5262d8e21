/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent dispatches on the intent action. A
 * load reads a file through a PlaylistLoader and may reject it as too old, an expansion builds a
 * playlist from string-array resources with a PlaylistExpander, and a save writes the current
 * playlist to a file. Every status change goes through setStatus, which keeps it in a volatile
 * field and writes it to private SharedPreferences, so static helpers such as isLoadingOrExpanding
 * can read it from outside the service. The latest loaded or expanded playlist is held in a static
 * field that other code reads through getLoadedPlaylist. Cancel requests skip the queue:
 * onStartCommand marks the running loader and expander cancelled while the worker is busy.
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

/**
 * An {@link IntentService} subclass for managing the loading, expanding and saving of
 * playlists on a background thread and reporting the results with local broadcast
 * {@link Intent}s.
 * <p>
 * Static helpers create the load intent and check the status of the current playlist
 * management operation.
 */
public class Audioplayer_1585029691_a82e5b363f_PlaylistManager extends IntentService {
    /**
     * Base string for the action and broadcast names; it is also the name of the SharedPreferences
     * file that holds the status (see STATUS_PREFS).
     */
    private static final String PLAYLIST_MAN = "com.belrelia.audiobook.Audioplayer_1585029691_a82e5b363f.PlaylistManager";
    /**
     * Each broadcast action is PLAYLIST_MAN plus ".broadcast." and a suffix, so all of them share
     * the prefix returned by getActionPrefix.
     */
    private static final String ACTION_PLAYLIST_SAVED = PLAYLIST_MAN + ".broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_LOADED = PLAYLIST_MAN + ".broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = PLAYLIST_MAN + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = PLAYLIST_MAN + ".broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR = PLAYLIST_MAN + ".broadcast.ERROR";

    /**
     * Extra keys use a different prefix from the actions, so getActionPrefix does not match them;
     * a load intent sets EXTRA_MAX_AGE_MILLISECS to 0 to skip the age check.
     */
    public static final String EXTRA_FILENAME = "com.belrelia.audiobook.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.belrelia.audiobook.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_PLAYLIST_ID = "com.belrelia.audiobook.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Carries a PlaylistStatus name, taken from the status field at the moment the broadcast is
     * built.
     */
    public static final String EXTRA_STATUS = "com.belrelia.audiobook.PlaylistManager.extra.STATUS";

    /**
     * Keys for the IDs of the four string-array resources that an expand intent reads; the arrays
     * go to PlaylistExpander.expand in the order files, titles, descriptions, track types.
     */
    private static final String EXTRA_FILES_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Expansion is followed by a save only when this flag is true and EXTRA_FILENAME is not the
     * empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belrelia.audiobook.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Key under which saveStatus stores the status name in the STATUS_PREFS file.
     */
    private static final String STATUS_PREF = "STATUS";

    /**
     * These fields are volatile because onStartCommand and onDestroy read or change them on the
     * main thread while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Each load or save replaces loader, and each expansion replaces expander; they are kept in
     * fields so a cancel request can reach the one that is running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request; onHandleIntent checks it after a load and before an expansion.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    /**
     * Static, so the playlist outlives this service instance and can be read through
     * getLoadedPlaylist; it is replaced after each successful load or expansion.
     */
    private static Playlist currentPlaylist = null;

    public static final String ACTION_LOAD = PLAYLIST_MAN + ".action.LOAD";
    public static final String ACTION_EXPANDING = PLAYLIST_MAN + ".action.EXPAND";
    public static final String ACTION_SAVE = PLAYLIST_MAN + ".action.SAVE";
    public static final String ACTION_CANCEL = PLAYLIST_MAN + ".action.CANCEL";

    public Audioplayer_1585029691_a82e5b363f_PlaylistManager() {
        super("Audioplayer_1585029691_a82e5b363f_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get the local broadcaster
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone, so destroying the service does not
        // mark a saving loader cancelled; the expander is cancelled whenever it is running or
        // pending.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Creates an intent that makes this service load the given playlist, whatever its age.
     *
     * @param context  the context that starts the service
     * @param filename the name of the file to read the playlist from
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component targets this service; a max age of 0 turns off the staleness
        // check in loadPlaylist, whereas an intent without the extra gets the one-day default.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1585029691_a82e5b363f_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the prefix shared by the actions of this service.
     */
    public static String getActionPrefix() {
        // The result is PLAYLIST_MAN followed by a dot, which begins ACTION_LOAD, the other
        // actions and every broadcast action.
        return PLAYLIST_MAN + ".";
    }

    /**
     * Returns the playlist read from filename, or null when it is stale, missing, unreadable or
     * cancelled; each outcome sets its status except cancellation, which onHandleIntent handles
     * after this returns.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;

            try {
                // now is taken before loading, so age is measured from when the load began.
                // Example: the default limit is 86,400,000 ms; a timestamp two days old gives an
                // age of 172,800,000, which exceeds it and marks the playlist STALE. A timestamp
                // later than now gives a negative age, which is also STALE.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        newStatus = PlaylistStatus.STALE;
                        setStatus(newStatus);
                        return playlist;
                    }
                    playlist = loader.getPlaylist(this);

                    newStatus = PlaylistStatus.FRESH;
                    setStatus(newStatus);

                    // AudioService is handed the playlist here, before onHandleIntent checks for
                    // cancellation and before the loaded broadcast goes out.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (!loader.isCancelled()) {
                    newStatus = PlaylistStatus.ERROR_LOADING;
                    setStatus(newStatus);
                }
            } catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
                setStatus(newStatus);
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(newStatus);
            }
        }
        return playlist;
    }

    /**
     * Writes playlist to filename through a PlaylistLoader that wraps it, and reports SAVED or
     * ERROR_SAVING with a broadcast; a null playlist or a null or empty filename fails at once,
     * without creating a loader.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Name of the SharedPreferences file for the status; the service writes it and the static
     * readers below read it.
     */
    private static final String STATUS_PREFS = PLAYLIST_MAN;

    static Playlist getLoadedPlaylist() {
        return currentPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the stored status name and returns UNKNOWN when none has been stored; because it reads
     * the preference file, any component can call it without a reference to the service.
     */
    static PlaylistStatus readStatus(final ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences statusPrefs = ctx.getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
        if (statusPrefs != null) {
            if (statusPrefs.contains(STATUS_PREF)) {
                // The string is written by saveStatus from status.name(), so valueOf maps it back
                // to the same constant.
                status = PlaylistStatus.valueOf(statusPrefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static boolean isExpanding(final ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The field is updated first because broadcastError and the not-loaded broadcast read it when
     * they build their intents.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        // So we can find out what status the service is in from the main Activity
        // Note: this.readStatus is the static method that reads the status preference.
        saveStatus(STATUS_PREF, status);
    }

    private void saveStatus(final String pref, final PlaylistStatus status) {
        SharedPreferences statusPrefs = getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
        if (statusPrefs != null) {
            SharedPreferences.Editor editor = statusPrefs.edit();
            if (editor != null) {
                editor.putString(pref, status.name());
                // commit writes synchronously on the calling thread, so the new status is stored
                // before the next step of onHandleIntent runs.
                editor.commit();
            }
        }
    }

    /**
     * Sends ACTION_ERROR with the current status, so callers set the failing status before calling
     * this; filename and playlistId are added only when they are not null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        // Error broadcast
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before any checks, so isLoadingOrExpanding reports true for
                // the whole request.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // The request counts as cancelled if the cancel flag is set or if either
                    // worker object reports cancellation; the cancel then wins over any playlist
                    // already read.
                    if (cancelled ||
                            ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        // Nothing else to do
                        return;
                    }
                    if (playlist != null) {
                        // Broadcast that the playlist is loaded and include the PlaylistID
                        if (playlist != null) {
                            final Intent playlistLoadedIntent = new Intent();
                            // Broadcast to the local broadcaster that the playlist is loaded
                            playlistLoadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast, so a receiver that
                            // calls getLoadedPlaylist gets this playlist.
                            setLoadedPlaylist(playlist);
                            playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(playlistLoadedIntent);
                        }
                    } else {
                        final Intent playlistNotLoadedIntent = new Intent();

                        // Playlist not loaded broadcast
                        playlistNotLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status that loadPlaylist set, such as STALE or NOT_FOUND, so
                        // receivers can tell why nothing was loaded.
                        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(playlistNotLoadedIntent);
                    }
                } else {
                    // A null or empty filename is rejected without creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPANDING.equals(action)) {
                // Expansion works on the playlist held in currentPlaylist, so a load must have
                // succeeded earlier in this process.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = getLoadedPlaylist();

                if (playlist != null) {
                    final String playlistId = playlist.id;

                    final int filesResID =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean saveAfterExpansion =
                            !"".equals(filename)
                                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedList = null;

                    // A cancel received before this point stops the expansion before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();

                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResID);
                                final String[] titles = res.getStringArray(titlesResID);
                                final String[] descriptions = res.getStringArray(descriptionsResID);
                                final String[] trackTypes = res.getStringArray(trackTypesResID);
                                // label, lastUpdated, link and etag are copied from the loaded
                                // playlist so the expanded one keeps them.
                                expander.label = playlist.label;
                                expander.lastUpdated = playlist.lastUpdated;
                                expander.link = playlist.link;
                                expander.etag = playlist.etag;
                                // The result of build is what is stored, broadcast and, when
                                // requested, saved below.
                                expandedList = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The expander may have been cancelled from onStartCommand while it was running.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedList != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives expandedList, the same playlist that is stored and
                        // whose ID is broadcast.
                        AudioService.onPlaylistExpanded(expandedList);
                        if (expandedList != null) {
                            final Intent playlistExpandedIntent = new Intent();
                            // Broadcast to the local broadcaster that the playlist is expanded
                            playlistExpandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // As with loading, the expanded playlist is stored before the
                            // broadcast so receivers can read it through getLoadedPlaylist.
                            setLoadedPlaylist(expandedList);
                            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedList.id);
                            broadcaster.sendBroadcast(playlistExpandedIntent);
                        }

                        // Saving comes after the broadcast, so the status moves from EXPANDED to
                        // SAVING to SAVED or ERROR_SAVING, and a failed save sends ACTION_ERROR
                        // after the expanded broadcast.
                        if (saveAfterExpansion) {
                            savePlaylist(expandedList, filename);
                        }
                    } else {
                        // Reached when expansion produced no playlist, which includes the case
                        // where resources were unavailable.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There is no loaded playlist to expand, so the error carries neither a
                    // filename nor a playlist ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // The current playlist is saved; savePlaylist sets SAVING again and reports the
                // result.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = getLoadedPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Handles a cancel request at once, before the queued intents are processed.
     *
     * @param intent {@link Intent} describing the work to be done
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // onStartCommand runs on the main thread before the intent is queued, so these
                // flags reach a load or expansion that the worker thread is running now.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf asks the service to stop; onDestroy then cancels the expander again if
                // it is still running or pending.
                stopSelf();
            }
        }

        // The cancel intent is still passed to the queue, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
