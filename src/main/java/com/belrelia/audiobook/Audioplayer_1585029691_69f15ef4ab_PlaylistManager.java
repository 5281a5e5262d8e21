/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, which lets the static readStatus, isLoading,
 * isExpanding and isSaving helpers report progress without a reference to the service. A loaded or
 * expanded playlist is kept in the static currentPlaylist, which later expand and save requests
 * read, so a load (or setCurrentPlaylist) has to come first. Cancel requests are caught in
 * onStartCommand on the main thread, which flags the running loader or expander while the worker
 * is busy.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1585029691_69f15ef4ab_PlaylistManager extends IntentService {
    public static final String PACKAGE = "com.belrelia.audiobook";
    public static final String TAG = "Audioplayer_1585029691_69f15ef4ab";
    // EXISTING ACTIONS
    public static final String ACTION_LOAD = PACKAGE + "." + TAG + ".PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = PACKAGE + "." + TAG + ".PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = PACKAGE + "." + TAG + ".PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = PACKAGE + "." + TAG + ".PlaylistManager.action.CANCEL";
    // INCOMING PARAMS
    private static final String KEY_PREFIX = PACKAGE + ".PlaylistManager.";
    /**
     * Keys for extras read from incoming intents; they use KEY_PREFIX, which leaves out TAG,
     * unlike the action and broadcast names.
     */
    public static final String EXTRA_FILENAME = KEY_PREFIX + "extra.FILENAME";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = KEY_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILES_RES_ID = KEY_PREFIX + "extra.FILES_RES_ID";
    /**
     * A value of zero or less accepts a playlist of any age; when the extra is missing, the load
     * branch uses one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = KEY_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * Only read by the expand branch, and only honoured when the filename extra is not the empty
     * string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = KEY_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_TITLES_RES_ID = KEY_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = KEY_PREFIX + "extra.TRACK_TYPES_RES_ID";
    // OUTGOING BROADCASTS AND PARAMS
    public static final String PLAYLIST_BROADCAST_SUFFIX = "PlaylistManager.broadcast.PLAYLIST_";
    public static final String BROADCAST_ERROR = PACKAGE + "." + TAG + ".PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE + "." + TAG + "." + PLAYLIST_BROADCAST_SUFFIX + "EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE + "." + TAG + "." + PLAYLIST_BROADCAST_SUFFIX + "LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE + "." + TAG + "." + PLAYLIST_BROADCAST_SUFFIX + "NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE + "." + TAG + "." + PLAYLIST_BROADCAST_SUFFIX + "SAVED";
    /**
     * Carries status.name(), so receivers can turn it back into a PlaylistStatus with valueOf.
     */
    public static final String EXTRA_STATUS = KEY_PREFIX + "extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = KEY_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Shared by every instance and request: set by a successful load or expand or by
     * setCurrentPlaylist, and read by expand and save. Being static and not persisted, it lasts
     * only as long as the process.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the worker thread and read in onStartCommand and onDestroy on the main thread,
     * hence volatile; each request replaces the previous instance.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request in onStartCommand; the load and expand branches check it.
     */
    private volatile boolean cancelled;
    /**
     * Created in onCreate, so every broadcast helper relies on the service having been created
     * first.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Creates an intent for this service that loads the given playlist file
     * regardless of its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(final Context context, final String playlistFileName) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1585029691_69f15ef4ab_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        // Zero makes loadPlaylist skip the age check; without this extra the load branch would
        // apply a one-day limit.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audioplayer_1585029691_69f15ef4ab_PlaylistManager() {
        super("Audioplayer_1585029691_69f15ef4ab_PlaylistManager");
    }

    /**
     * Creates a new loader, loads the named file and judges its age from the loader's timestamp.
     * Returns the playlist only when the load neither failed nor was cancelled and the age check
     * passes; otherwise returns null after setting STALE, ERROR_LOADING or NOT_FOUND, or, on
     * cancellation, without changing the status.
     */
    private Playlist loadPlaylist(final String playlistFileName, final long maxPlaylistAgeMillis) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            PlaylistStatus statusToSet;
            try {
                // The clock is read before load runs, so the time spent loading does not count
                // towards the playlist's age.
                final long rightNow = System.currentTimeMillis();
                playlistStore.load(this, playlistFileName);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    // For example, a timestamp two hours old gives 7,200,000 ms, which passes a
                    // one-day limit of 86,400,000; a timestamp in the future gives a negative age
                    // and counts as STALE unless the limit is zero or less.
                    final long millisAge = rightNow - playlistStore.timestamp;
                    // a maximum age of zero or less accepts a playlist of any age
                    if (maxPlaylistAgeMillis <= 0 || (millisAge >= 0 && millisAge <= maxPlaylistAgeMillis)) {
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService only hears about fresh playlists; a stale one is never
                        // handed over.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!playlistStore.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // Returning here skips the later setStatus, so a cancelled load leaves
                // the status at LOADING.
                return playlist;
            } catch (FileNotFoundException e) {
                statusToSet = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                statusToSet = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(statusToSet);
        }
        return playlist;
    }

    /**
     * Reads the status last stored by setStatus from the same preference file, returning UNKNOWN
     * when nothing has been stored yet. Because it only needs a ContextWrapper, activities can
     * poll the state without binding to the service.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        final String statusKey = "STATUS";
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = contextWrapper.getSharedPreferences(PACKAGE + "." + TAG + "." + "PlaylistManager",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(statusKey)) {
                final String statusName = preferences.getString(statusKey, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Includes TAG, so it differs from KEY_PREFIX, which the extra keys use.
     */
    public static String getKeyPrefix() {
        return PACKAGE + "." + TAG + ".PlaylistManager.";
    }

    /**
     * Rejects a null playlist or a null or empty file name with ERROR_SAVING and an error
     * broadcast carrying whatever file name was given. Otherwise it writes through a loader built
     * around the playlist and ends with SAVED plus a saved broadcast, or with ERROR_SAVING plus an
     * error broadcast on IOException.
     */
    private void savePlaylist(final Playlist playlist, final String playFileName) {
        if (playlist == null || playFileName == null || "".equals(playFileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playFileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if (playlistStore != null) {
            try {
                playlistStore.save(this, playFileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(playFileName);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(playFileName, null);
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving; an expand request may also end
     * with a save.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is left alone, so only a running load is marked
        // cancelled on destroy; a running expander is cancelled regardless.
        if (status != PlaylistStatus.SAVING) {
            // clean up loader
            if (playlistStore != null
                    && playlistStore.isRunning()) {
                playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null
                && expander.isRunning()) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the file name is checked, so an invalid request still
                // passes through LOADING before ending in ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                final long maxPlaylistAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        android.text.format.DateUtils.DAY_IN_MILLIS);
                if (playlistFileName == null || "".equals(playlistFileName)) {
                    // handle error and return
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                    return;
                }

                Playlist playlist = loadPlaylist(playlistFileName, maxPlaylistAgeMillis);
                // Checked after loading because a cancel from onStartCommand can arrive while the
                // load runs. A cancelled expander left over from an earlier expand in this
                // instance also makes this load report CANCELLED_LOADING.
                if (cancelled
                        || (playlistStore != null && playlistStore.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    // handle cancellation and return
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFileName, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        // broadcast playlist loaded with newly loaded playlist
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast is sent, so a
                        // receiver calling getCurrentPlaylist gets the new one.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }

                } else {
                    // did not load playlist
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status name tells receivers why nothing loaded, for example STALE or
                    // NOT_FOUND.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // An expand builds on the static currentPlaylist; with none present it ends in
                // ERROR_EXPANDING and an error broadcast with neither a file name nor an id.
                setStatus(PlaylistStatus.EXPANDING);
                // if the current playlist has not loaded, handle error and return
                String originalPlaylistId = null;
                Playlist playlist = null;
                Playlist originalPlaylist = Audioplayer_1585029691_69f15ef4ab_PlaylistManager.currentPlaylist;
                if (originalPlaylist != null) {
                    originalPlaylistId = originalPlaylist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename extra is null, which is not the empty string, so the flag
                    // can be true with no name; savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileName)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Checked before any resources are read, so a cancel that is already recorded
                    // skips the expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if (originalPlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // first copy track info from original playlist
                                expander.trackFiles = originalPlaylist.trackFiles;
                                expander.trackDescriptions = originalPlaylist.trackDescriptions;
                                expander.trackTitles = originalPlaylist.trackTitles;
                                expander.trackTypes = originalPlaylist.trackTypes;
                                // then expand and build the new playlist
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Catches a cancel that arrived while expand was running, after the expander
                    // has returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                        return;
                    }
                    if (playlist != null) {
                        // EXPANDED is stored and the playlist published before any save, so a
                        // failed save afterwards overwrites the status with ERROR_SAVING, but the
                        // expanded playlist stays current.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the newly built, expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            // broadcast playlist expanded
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // if save flag is true, save
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        // handle error and return
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                } else {
                    // handle error and return
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; a missing current playlist or file name
                // turns the status into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audioplayer_1585029691_69f15ef4ab_PlaylistManager.currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Sends BROADCAST_ERROR with the current status name, so callers must call setStatus first;
     * the file name and id extras are added only when they are non-null.
     */
    private void broadcastError(final String playlistFileName,
                                final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(final String fileName) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Updates the in-memory field for this instance and stores the name so the static readers see
     * it too.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatusPref("STATUS", status);
    }


    /**
     * commit writes synchronously, so the stored status is in place before the worker continues.
     * The preference file name must match the one readStatus opens.
     */
    private void writeStatusPref(final String statusKey,
                                 final PlaylistStatus status) {
        final SharedPreferences preferences = getSharedPreferences(PACKAGE + "." + TAG + ".PlaylistManager",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(statusKey, status.name());
                editor.commit();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
