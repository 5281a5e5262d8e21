/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in the
 * status field and in private shared preferences, so the static isLoading, isBusy and isExpanding
 * checks can read progress from any context without a service instance. A successful load or
 * expand stores the playlist in the static currentPlaylist, which expand and save then read, so an
 * expand or save needs an earlier load or setCurrentPlaylist call. Cancel requests are seen in
 * onStartCommand on the main thread, which flags the service and the running loader or expander;
 * the worker checks those flags after its work.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in a service on a separate handler thread.
 */
public class Podcast_1586766515_ccf5f2b3c1_PlaylistManager extends IntentService {

    /**
     * Action strings matched in onHandleIntent; ACTION_CANCEL is also matched earlier, in
     * onStartCommand.
     */
    private static final String ACTION_LOAD   = "com.belrelia.audiobook.Podcast_1586766515_ccf5f2b3c1.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE   = "com.belrelia.audiobook.Podcast_1586766515_ccf5f2b3c1.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.belrelia.audiobook.Podcast_1586766515_ccf5f2b3c1.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.belrelia.audiobook.Podcast_1586766515_ccf5f2b3c1.PlaylistManager.action.CANCEL";

    /**
     * Name of the preferences file holding the last status under KEY_PLAYLIST_MANAGER_STATUS,
     * written by saveStatusPref and read by readStatus.
     */
    private static final String SHARED_PREFS_PLAYLIST_MANAGER = "com.belrelia.audiobook.Podcast_1586766515_ccf5f2b3c1.PlaylistManager";
    public static final  String KEY_PLAYLIST_MANAGER_STATUS   = "STATUS";

    private static final String ACTION_PREFIX                  = "com.belrelia.audiobook.Podcast_1586766515_ccf5f2b3c1.PlaylistManager.";
    /**
     * Broadcast actions sent through LocalBroadcastManager, so only receivers registered in this
     * app's process get them; BROADCAST_ERROR and BROADCAST_PLAYLIST_NOT_LOADED carry the status
     * name in EXTRA_STATUS.
     */
    public static final  String BROADCAST_PLAYLIST_LOADED     = "com.belrelia.audiobook.Podcast_1586766515_ccf5f2b3c1.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final  String BROADCAST_PLAYLIST_NOT_LOADED = "com.belrelia.audiobook.Podcast_1586766515_ccf5f2b3c1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final  String BROADCAST_PLAYLIST_EXPANDED   = "com.belrelia.audiobook.Podcast_1586766515_ccf5f2b3c1.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final  String BROADCAST_PLAYLIST_SAVED      = "com.belrelia.audiobook.Podcast_1586766515_ccf5f2b3c1.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final  String BROADCAST_ERROR               = "com.belrelia.audiobook.Podcast_1586766515_ccf5f2b3c1.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys used on both request intents and broadcasts; EXTRA_FILENAME and EXTRA_PLAYLIST_ID
     * appear on both sides.
     */
    public static final String EXTRA_STATUS                   = "com.belrelia.audiobook.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS        = "com.belrelia.audiobook.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME                 = "com.belrelia.audiobook.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID              = "com.belrelia.audiobook.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID             = "com.belrelia.audiobook.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID            = "com.belrelia.audiobook.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID      = "com.belrelia.audiobook.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID       = "com.belrelia.audiobook.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING     = "com.belrelia.audiobook.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
     * broadcastError reads it at send time.
     */
    private volatile PlaylistStatus   status    = PlaylistStatus.UNKNOWN;
    /**
     * storage and expander hold the most recent loader and expander so onStartCommand and
     * onDestroy, on the main thread, can cancel them while the worker uses them.
     */
    private volatile PlaylistLoader   storage;
    private volatile PlaylistExpander expander;

    /**
     * Set only by a cancel request and never cleared, so once set, any later load or expand
     * handled by this service instance ends as cancelled.
     */
    private volatile   boolean              cancelled;
    /**
     * Set in onCreate, which runs before any intent reaches onStartCommand or onHandleIntent.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Static so the playlist outlives the service instance, which an IntentService stops once its
     * queue empties; shared between requests and with callers of getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Podcast_1586766515_ccf5f2b3c1_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Podcast_1586766515_ccf5f2b3c1_PlaylistManager");
    }

    /**
     * Builds a load request for fileName; a max age of 0 turns off the staleness check in
     * loadPlaylist, whereas an intent without the extra gets the 24 hour default in
     * onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1586766515_ccf5f2b3c1_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null when the load was cancelled, failed, found nothing or
     * was stale; the status is set for each outcome except a cancel without failure, which leaves
     * LOADING for onHandleIntent to replace.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
        Playlist playlist = null;

        storage = new PlaylistLoader();
        if (storage != null) {
            PlaylistStatus reason = PlaylistStatus.UNKNOWN;
            try {
                // The time is taken before loading, so time spent in load does not count toward
                // the playlist's age.
                long now = System.currentTimeMillis();
                storage.load(this, fileName);
                if (!storage.isCancelled() && !storage.hasFailed()) {

                    long ageOfPlaylist = now - storage.timestamp;
                    // A zero or negative max age skips the check. With now 10000, timestamp 4000
                    // and max age 5000, the age is 6000 and the result is STALE; a timestamp later
                    // than now gives a negative age, also STALE.
                    if (maxAgeMilliSecs > 0 && (ageOfPlaylist < 0 || ageOfPlaylist > maxAgeMilliSecs)) {
                        reason = PlaylistStatus.STALE;
                        setStatus(reason);
                        return playlist;
                    }

                    playlist = storage.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told here, before onHandleIntent checks for cancellation, so
                    // it can receive a playlist whose request then ends as CANCELLED_LOADING.
                    AudioService.onPlaylistLoaded(playlist);

                } else if (storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException fnfe) {
                reason = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioe) {
                reason = PlaylistStatus.ERROR_LOADING;
                ioe.printStackTrace();
            }
            setStatus(reason);
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException for a stored
     * name that is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = cw.getSharedPreferences(SHARED_PREFS_PLAYLIST_MANAGER, MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_PLAYLIST_MANAGER_STATUS)) {
            String statusName = prefs.getString(KEY_PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name());
            retVal = PlaylistStatus.valueOf(statusName);
        }

        return retVal;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty file name; otherwise, or when save throws
     * IOException, it ends with ERROR_SAVING and an error broadcast carrying fileName, which may
     * be null.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);

            storage = new PlaylistLoader(playlist);
            if (storage == null) {
                return;
            }

            try {
                storage.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Both stores are updated together so the field used by broadcasts and the preference used by
     * the static checks agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref(KEY_PLAYLIST_MANAGER_STATUS, status);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent broadcast;
        broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * commit writes synchronously and blocks the calling thread, which during request handling is
     * the worker thread.
     */
    private void saveStatusPref(String statusKey, PlaylistStatus playlistStatus) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_PLAYLIST_MANAGER, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(statusKey, playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * status is read when the broadcast is built, so each caller sets it first; the file name and
     * playlist id extras are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null) {
            broadcast.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These read the persisted status, so they reflect the last committed step even after the
     * service has stopped.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);

        // EXPANDING counts as loading too.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isBusy(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);

        // LOADING does not count as busy, while EXPANDING counts for both this and isLoading.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A save in progress is left to finish; a pending or running load is marked CANCELLED and
        // a pending or running expander is cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning())) {
            storage.state = PlaylistLoader.LoadState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            String fileName;

            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the file name is checked, so a null or empty name
                // moves it straight to ERROR_LOADING with an error broadcast.
                setStatus(PlaylistStatus.LOADING);
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The 24 hour default, 86,400,000 ms, applies only when the extra is absent.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L*60*60*1000);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                Playlist playlist = loadPlaylist(fileName, maxAge);
                // Checked after loading: a cancel flag on the service, loader or expander
                // overrides whatever loadPlaylist returned and reports CANCELLED_LOADING as an
                // error.
                if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                if (playlist != null) {
                    // Broadcast playlist loaded if a new playlist exists
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // The loaded playlist becomes currentPlaylist before the broadcast, so a
                        // receiver calling getCurrentPlaylist gets it.
                        setCurrentPlaylist(playlist);
                        broadcast.putExtra(EXTRA_FILENAME, fileName);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // EXTRA_STATUS carries the status loadPlaylist left, such as STALE or
                    // NOT_FOUND, so receivers can tell why nothing loaded.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, fileName);
                    broadcaster.sendBroadcast(broadcast);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion builds a new playlist from currentPlaylist's id, title, base URL,
                // folder and media URL plus four string-array resources named by the request; with
                // no current playlist it ends as ERROR_EXPANDING with neither file name nor id.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist loadPlaylist = getCurrentPlaylist();
                if (loadPlaylist != null) {

                    Playlist playlist = null;
                    String playlistId = loadPlaylist.id;

                    // Each id defaults to 0, which is never a valid resource id, so a request must
                    // supply all four.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this test, so the save flag is read; savePlaylist
                    // then rejects the null name with ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(fileName) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false);

                    // If expanding was cancelled
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadPlaylist.id);
                        return;
                    } else if (loadPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new PlaylistExpander(loadPlaylist.id, loadPlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.title = loadPlaylist.title;
                                expander.baseUrl = loadPlaylist.baseUrl;
                                expander.folder = loadPlaylist.folder;
                                expander.mediaUrl = loadPlaylist.mediaUrl;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // The expander carries its own cancelled state when a cancel request reached
                    // it on the main thread during expand.
                    final boolean expandStopped = expander != null && expander.isCancelled();

                    if (expandStopped) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // Order: status EXPANDED, AudioService notified, currentPlaylist replaced
                        // and broadcast sent, then the optional save, which moves the status on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // The service is told about the newly built, expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            setCurrentPlaylist(playlist);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {

                // savePlaylist sets SAVING again itself; a null currentPlaylist or file name ends
                // in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (storage != null) {
                    storage.state = PlaylistLoader.LoadState.CANCELLED;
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
