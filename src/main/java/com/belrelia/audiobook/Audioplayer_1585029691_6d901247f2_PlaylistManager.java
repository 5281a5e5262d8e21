/*
 * Background worker that loads, expands and saves playlists one request at a time and reports each
 * outcome through local broadcasts. Intents reach onHandleIntent on the IntentService worker
 * thread, where the action picks a path: load reads a file and checks its age, expand builds a
 * larger playlist from four string-array resources, and save writes the current playlist. The
 * static currentPlaylist is shared by all paths and is replaced when a load or expand broadcast is
 * sent. Each step records a PlaylistStatus both in a field and in private SharedPreferences, so
 * the static isBusy and isExpanding checks can read it without a service instance. Cancel requests
 * are acted on in onStartCommand, outside the queue.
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

public class Audioplayer_1585029691_6d901247f2_PlaylistManager extends IntentService {

    private final static String ACTION_PREFIX = "com.belrelia.audiobook.Audioplayer_1585029691_6d901247f2.PlaylistManager.";
    private final static String TAG
            = "Audioplayer_1585029691_6d901247f2_PlaylistManager";
    private final static String PREFS_NAME
            = "com.belrelia.audiobook.Audioplayer_1585029691_6d901247f2.PlaylistManager";

    /**
     * Shared by every instance and the static getters; the load and expand paths replace it, and
     * the expand and save paths read it as their input.
     */
    private static Playlist currentPlaylist = null;

    private final static String STATUS_PREF = "STATUS";
    private LocalBroadcastManager broadcastManager;

    private static final String EXTRA_PREFIX = "com.belrelia.audiobook.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private final static String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and change these while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent; checked after a load finishes and before an expand starts.
     */
    private volatile boolean cancelled;

    private final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    public Audioplayer_1585029691_6d901247f2_PlaylistManager() {
        super(TAG);
    }

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Last status set on this instance; broadcastError and broadcastPlaylistNotLoaded copy its
     * name into their intents, so setStatus must be called before either of them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private final static String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";

    /**
     * Max age 0 turns off the freshness check in loadPlaylist, so any saved data is accepted,
     * unlike the 24 hour default used when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                                    Audioplayer_1585029691_6d901247f2_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns a playlist only when the load neither failed nor was cancelled and the data passes
     * the age check; every other outcome sets a status and returns null. On success AudioService
     * is told before the caller broadcasts.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long ageMillis;
                // Taken before loading, so the time spent reading the file does not count toward
                // the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (loader.isCancelled() || loader.hasFailed()) {
                    // nothing to hand out
                    setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING
                            : PlaylistStatus.CANCELLED_LOADING);
                } else {
                    ageMillis = now - loader.timestamp;
                    // With maxAgeMillis 86,400,000 (24 hours), a timestamp 25 hours old gives
                    // ageMillis 90,000,000 and is STALE; a timestamp in the future gives a
                    // negative age and is also STALE; maxAgeMillis 0 skips both tests.
                    if ((maxAgeMillis > 0)
                            && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored; the stored text must match a PlaylistStatus
     * constant, because Enum.valueOf throws IllegalArgumentException for any other name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs
                = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if ((prefs != null) && prefs.contains(STATUS_PREF)) {
            status = PlaylistStatus.valueOf(
                    prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast. Otherwise the playlist is wrapped in a new loader that becomes the loader field,
     * and success sends the saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null)
                || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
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
    }

    /**
     * Keeps the field and the stored preference in step; commit writes synchronously, so a
     * readStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(STATUS_PREF, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(Audioplayer_1585029691_6d901247f2_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void persistStatus(String statusPref, PlaylistStatus status) {
        SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                // The enum name stored here is what readStatus turns back into a PlaylistStatus.
                prefEditor.putString(statusPref, status.name());
                prefEditor.commit();
            }
        }
    }

    /**
     * The filename and playlist ID extras are added only when non-null, so receivers must allow
     * either to be missing; the status extra is always present.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as busy for loading and for saving, since an expand replaces the current
     * playlist and may go on to save it.
     */
    static boolean isBusyLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return ((status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isBusySaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return ((status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because onCreate runs before any intent is delivered, so every broadcast method
        // finds it ready.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader's state is left alone; otherwise a running loader is marked
        // CANCELLED, and a pending or running expander is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isBusyLoading reports true
                // for the whole request.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 24 hour default applies only when the extra is missing; createLoadIntent
                // always sets 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        24 * 60 * 60 * 1000); // 24 hours

                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // A cancel from onStartCommand can arrive on the main thread while loadPlaylist
                // runs, so any result is dropped here and reported as CANCELLED_LOADING.
                if (cancelled
                        || (loader != null) && loader.isCancelled()
                        || (expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Reaching here without a playlist means loadPlaylist set STALE, NOT_FOUND or
                // ERROR_LOADING, and that status travels in the not-loaded broadcast.
                if (playlist != null) {
                    broadcastPlaylistLoaded(filename, playlist);
                } else {
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works from whatever is current, so a load or setCurrentPlaylist must
                // come first; with none, the request ends with ERROR_EXPANDING.
                Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;

                String id = null;

                if (playlist != null) {
                    id = playlist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // All four array IDs are expected in the intent; 0 is only the fallback when an
                // extra is absent.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(
                                EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // A null filename passes the empty-string test, so with the flag set
                // saveAfterExpanding is true and savePlaylist then fails with ERROR_SAVING and an
                // error broadcast.
                boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if ((playlist != null)) {
                    Resources res = getResources();

                    if (res != null) {
                        // The expander is stored in the field before expanding so that
                        // onStartCommand and onDestroy can cancel it mid-run; the source
                        // playlist's title, author, description and image carry over.
                        expander = new Playlist.PlaylistExpander(playlist.id,
                                playlist.title);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.title = playlist.title;
                            expander.author = playlist.author;
                            expander.description = playlist.description;
                            expander.imageUrl = playlist.imageUrl;
                            expandedPlaylist = expander
                                    .expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // A cancel during expand discards even a built playlist, reporting
                // CANCELLED_EXPANDING with the ID captured before expanding.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The service is told about the expanded playlist, which currentPlaylist
                    // becomes in broadcastPlaylistExpanded.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    broadcastPlaylistExpanded(expandedPlaylist);
                    // With saving requested, status moves from EXPANDED to SAVING and then to
                    // SAVED or ERROR_SAVING, and receivers get the expanded broadcast followed by
                    // a saved or error broadcast.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist; with no current playlist the
                // save ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * currentPlaylist is replaced before sending, so a receiver calling getCurrentPlaylist finds
     * the expanded playlist.
     */
    private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expandedPlaylist;
            intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * currentPlaylist is replaced before sending, so receivers that call getCurrentPlaylist find
     * the newly loaded playlist.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells receivers why nothing was loaded, for example STALE versus NOT_FOUND.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service rather than waiting for queued requests, and onDestroy
                // then cancels any loader or expander still running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Receivers filter on these actions; every broadcast also carries CATEGORY_DEFAULT and is sent
     * only through the local broadcast manager.
     */
    public final static String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";
    public final static String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public final static String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
}
