/*
 * Runs playlist load, expand, save and cancel requests one queued Intent at a time on the
 * IntentService worker thread, while cancel requests are also caught earlier on the main thread in
 * onStartCommand. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so other components can poll it through the static getStatus and is… helpers
 * without binding to the service. Outcomes go out as local broadcasts whose actions start with
 * ACTION_PREFIX. A loaded or expanded playlist is stored in the static currentPlaylist before its
 * broadcast is sent, so receivers can read it through getCurrentPlaylist.
 */
package com.belrelia.audiobook;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Asynchronously handles loading, expanding and saving of playlists.
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1585029691_97dd3b2f10_PlaylistManager extends IntentService {
    /**
     * Request actions and broadcast actions both start with this prefix, and getActionPrefix hands
     * it out so receivers can build matching IntentFilters.
     */
    private static final String ACTION_PREFIX = "com.belrelia.audiobook.Audioplayer_1585029691_97dd3b2f10.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX
            + "action.LOAD";
    private static final String ACTION_CANCEL = ACTION_PREFIX
            + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX
            + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX
            + "action.SAVE";
    private static final String EXTRA_FILENAME
            = "com.belrelia.audiobook.PlaylistManager.extra.FILENAME";
    /**
     * Largest accepted age of a saved playlist in milliseconds; a value of 0 or below turns the
     * staleness check in loadPlaylist off, and a LOAD intent without this extra gets one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS
            = "com.belrelia.audiobook.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * The EXPAND request reads four string-array resource ids with getStringArray; a missing extra
     * yields 0.
     */
    private static final String EXTRA_FILES_RES_ID
            = "com.belrelia.audiobook.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID
            = "com.belrelia.audiobook.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = "com.belrelia.audiobook.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID
            = "com.belrelia.audiobook.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING
            = "com.belrelia.audiobook.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Key of the persisted status, inside the preferences file name that saveStatus and getStatus
     * must both use.
     */
    private static final String PREF_STATUS = "STATUS";
    private static final String ACTION_PLAYLIST_LOADED_PREFIX_SUFFIX
            = "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED_PREFIX_SUFFIX
            = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED_PREFIX_SUFFIX
            = "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED_SUFFIX
            = "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR_SUFFIX
            = "broadcast.ERROR";
    private static final String EXTRA_PLAYLIST_ID = "com.belrelia.audiobook.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.belrelia.audiobook.PlaylistManager.extra.STATUS";
    /**
     * Static, so it outlives a single service instance within the process and can be read or
     * replaced from outside through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * These are volatile because onStartCommand and onDestroy read or change them on the main
     * thread while onHandleIntent works on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL request and never cleared in this class, so once set it also affects later
     * requests handled by the same service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1585029691_97dd3b2f10_PlaylistManager() {
        // The worker thread is named after the simple class name.
        super(Audioplayer_1585029691_97dd3b2f10_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds a LOAD request with max age 0, which accepts a saved playlist of any age.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1585029691_97dd3b2f10_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the file through a new loader kept in the field so a cancel can reach it. A playlist
     * is returned only when the load was neither cancelled nor failed and passed the age check;
     * otherwise the result is null with a status giving the reason, except after a cancel, where
     * the status stays LOADING for onHandleIntent to replace.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMillis) {
        final long now = System.currentTimeMillis();
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                loader.load(this, filename);
                if (!loader.isCancelled()
                        && !loader.hasFailed()) {
                    // Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before
                    // now, age exceeds the limit and the result is STALE with no playlist; a
                    // timestamp in the future gives a negative age and is also STALE, while
                    // maxAgeMillis 0 accepts any age.
                    final long age = now - loader.timestamp;
                    if (maxAgeMillis > 0
                            && (age < 0
                            || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before the loaded broadcast that
                        // onHandleIntent sends after this method returns.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status rather than the field, so it works from any component and gives
     * UNKNOWN when nothing has been stored yet. The stored text must be a PlaylistStatus constant
     * name, which saveStatus ensures by writing name().
     */
    static PlaylistStatus getStatus(final ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = wrapper.getSharedPreferences(
                "com.belrelia.audiobook.Audioplayer_1585029691_97dd3b2f10.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(
                        sharedPreferences.getString(PREF_STATUS,
                                status.name()));
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Each path that misses the early return, whether from a null playlist, a null or empty
     * filename or a failed write, ends in ERROR_SAVING and an error broadcast carrying the
     * filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null
                && filename != null
                && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The save runs through a loader wrapping the playlist and stored in the field, which
            // is why onDestroy leaves the loader alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (final IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Field and preferences are updated together so readers of the field inside the service and
     * callers of getStatus outside it agree.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PREFIX
                + ACTION_PLAYLIST_SAVED_PREFIX_SUFFIX);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences sharedPreferences = getSharedPreferences(
                "com.belrelia.audiobook.Audioplayer_1585029691_97dd3b2f10.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on this worker thread, so the new status is stored
                // before a following broadcast is sent.
                editor.commit();
            }
        }
    }

    /**
     * Error broadcasts carry the current status name, so receivers can tell a cancel from a
     * failure, plus whichever of filename and playlist id is non-null.
     */
    private void broadcastError(final String filename,
                                final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PREFIX
                + ACTION_ERROR_SUFFIX);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * These helpers read the persisted status, so they reflect the last status written by any
     * instance of the service, even one that has stopped.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        boolean expanding = false;
        final PlaylistStatus status = getStatus(contextWrapper);
        if (status != null) {
            expanding = status == PlaylistStatus.EXPANDING;
        }
        return expanding;
    }


    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        boolean loadingOrExpanding = false;
        final PlaylistStatus status = getStatus(contextWrapper);
        if (status != null) {
            loadingOrExpanding = (status  == PlaylistStatus.LOADING)
                    || (status  == PlaylistStatus.EXPANDING);
        }
        return loadingOrExpanding;
    }


    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        boolean savingOrExpanding = false;
        final PlaylistStatus status = getStatus(contextWrapper);
        if (status != null) {
            savingOrExpanding = (status  == PlaylistStatus.SAVING)
                    || (status  == PlaylistStatus.EXPANDING);
        }
        return savingOrExpanding;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Has to be set before any intent is handled, since every broadcast helper sends through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is not marked cancelled so a write in progress can finish; a
        // pending or running expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending()
                        || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending()
                    || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time. Each branch first sets the matching
     * in-progress status; LOAD and EXPAND then report through at least one broadcast, SAVE through
     * savePlaylist, and CANCEL does nothing here because onStartCommand already acted on it.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        Resources resources;
        String filename;
        String playlistId;
        Playlist playlist;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra, saved playlists older than one day count as stale;
                // createLoadIntent supplies 0 instead.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                if (filename != null
                        && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                    // A cancel seen through the flag, the loader or the expander overrides the
                    // load result, so a playlist loaded just before the cancel is reported as
                    // CANCELLED_LOADING and not broadcast as loaded.
                    if (cancelled
                            || (loader != null
                            && loader.isCancelled())
                            || (expander != null
                            && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(filename, playlist);
                        } else {
                            // A null playlist here covers stale, missing and failed loads; the
                            // broadcast includes the status so receivers can tell these apart.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off, but a null filename does not, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this request started ends it before any
                    // resources are read.
                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        resources = getResources();
                        playlist = null;
                        if (resources != null) {
                            // The expander is stored in the field before expanding so
                            // onStartCommand and onDestroy can cancel it mid-run.
                            expander = new Playlist.PlaylistExpander(
                                    currentPlaylist.id,
                                    currentPlaylist.title
                            );
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Metadata that the resource arrays do not supply is copied from
                                // the current playlist so the expanded playlist keeps it.
                                expander.author = currentPlaylist.author;
                                expander.language = currentPlaylist.language;
                                expander.narrator = currentPlaylist.narrator;
                                expander.imageUrl = currentPlaylist.imageUrl;
                                playlist = expander.expand(
                                        files,
                                        titles,
                                        descriptions,
                                        trackTypes
                                ).build();
                            }
                        }
                    } else {
                        playlist = null;
                    }
                    // A cancel during expansion discards any playlist already built.
                    if ((expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        playlist = null;
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService gets the expanded playlist, which the broadcast below
                            // also makes current.
                            AudioService.onPlaylistExpanded(playlist);
                            broadcastPlaylistExpanded(playlist);
                            // The expanded playlist is passed in directly, so the save does not
                            // depend on the static currentPlaylist.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and turns a null current playlist or filename
                // into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, playlistFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here; cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * currentPlaylist is replaced before sending, so a receiver that calls getCurrentPlaylist sees
     * the new playlist.
     */
    private void broadcastPlaylistLoaded(final String filename,
                                         final Playlist playlist) {
        if (playlist != null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PREFIX
                    + ACTION_PLAYLIST_LOADED_PREFIX_SUFFIX);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistNotLoaded(final String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PREFIX
                + ACTION_PLAYLIST_NOT_LOADED_PREFIX_SUFFIX);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status lets receivers tell a stale file from a missing or unreadable one.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * As with loading, the current playlist is swapped before the broadcast goes out.
     */
    private void broadcastPlaylistExpanded(final Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PREFIX
                    + ACTION_PLAYLIST_EXPANDED_SUFFIX);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(expandedPlaylist);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL reaches a load or expansion
     * already running on the worker thread rather than waiting behind it. The intent is still
     * passed to super and queued, where onHandleIntent ignores it, and stopSelf asks the service
     * to stop.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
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
        return super.onStartCommand(intent, flags, startId);
    }
}
