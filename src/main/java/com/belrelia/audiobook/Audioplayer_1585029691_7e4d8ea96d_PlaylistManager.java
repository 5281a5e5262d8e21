/*
 * Loads, expands and saves playlists on an IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a LocalBroadcastManager broadcast. Every state change is
 * written both to the status field and to a private SharedPreferences file, so other components
 * can poll progress through the static helpers without binding to the service. Load keeps a
 * playlist only if it is not too old and stores it in the static currentPlaylist. Expand builds a
 * larger playlist from that current one plus four string-array resources, and save writes the
 * current playlist to a file. Cancel requests are caught in onStartCommand on the calling thread,
 * so they can flag the loader or expander of a job that is still running.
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

public class Audioplayer_1585029691_7e4d8ea96d_PlaylistManager extends IntentService {
    /**
     * Actions and broadcasts share one prefix; getActionPrefix returns that prefix without the
     * trailing "action." or "broadcast." part, so every action and broadcast name starts with it.
     */
    private static final String ACTION_FOLDER =
            "com.belrelia.audiobook.Audioplayer_1585029691_7e4d8ea96d.PlaylistManager.action.";
    private static final String BROADCAST_FOLDER =
            "com.belrelia.audiobook.Audioplayer_1585029691_7e4d8ea96d.PlaylistManager.broadcast.";
    /**
     * The file stores a single key, STATUS, whose value is the name of a PlaylistStatus constant.
     */
    static final String PLAYLIST_MANAGER_PREFS_FILE =
            "com.belrelia.audiobook.Audioplayer_1585029691_7e4d8ea96d.PlaylistManager";

    private static final String ACTION_LOAD = ACTION_FOLDER + "LOAD";
    private static final String ACTION_EXPAND = ACTION_FOLDER + "EXPAND";
    private static final String ACTION_SAVE = ACTION_FOLDER + "SAVE";
    private static final String ACTION_CANCEL = ACTION_FOLDER + "CANCEL";

    /**
     * Extras per broadcast: PLAYLIST_LOADED carries FILENAME and PLAYLIST_ID, PLAYLIST_NOT_LOADED
     * carries STATUS and FILENAME, PLAYLIST_EXPANDED carries PLAYLIST_ID, PLAYLIST_SAVED carries
     * FILENAME, and ERROR carries STATUS plus FILENAME or PLAYLIST_ID when known.
     */
    public static final String PLAYLIST_LOADED_BROADCAST = BROADCAST_FOLDER + "PLAYLIST_LOADED";

    public static final String PLAYLIST_NOT_LOADED_BROADCAST = BROADCAST_FOLDER + "PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED_BROADCAST = BROADCAST_FOLDER + "PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED_BROADCAST = BROADCAST_FOLDER + "PLAYLIST_SAVED";
    public static final String ERROR_BROADCAST = BROADCAST_FOLDER + "ERROR";

    public static final String FILENAME_EXTRA =
            "com.belrelia.audiobook.PlaylistManager.extra.FILENAME";

    /**
     * Value in milliseconds; zero or a negative value turns the age check off.
     */
    public static final String MAX_AGE_MILLISECS_EXTRA =
            "com.belrelia.audiobook.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Honoured unless the FILENAME extra is the empty string.
     */
    public static final String SAVE_AFTER_EXPANDING_EXTRA =
            "com.belrelia.audiobook.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String PLAYLIST_ID_EXTRA =
            "com.belrelia.audiobook.PlaylistManager.extra.PLAYLIST_ID";
    public static final String STATUS_EXTRA =
            "com.belrelia.audiobook.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_MANAGER_STATUS_KEY = "STATUS";

    /**
     * Ids of the four parallel string arrays that an expand reads; each defaults to 0 when absent.
     */
    public static final String FILES_RES_ID_EXTRA =
            "com.belrelia.audiobook.PlaylistManager.extra.FILES_RES_ID";
    public static final String TITLES_RES_ID_EXTRA =
            "com.belrelia.audiobook.PlaylistManager.extra.TITLES_RES_ID";
    public static final String TRACK_TYPES_RES_ID_EXTRA =
            "com.belrelia.audiobook.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID_EXTRA =
            "com.belrelia.audiobook.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread and reach
     * them while onHandleIntent uses them on the worker thread. The loader field also holds the
     * loader that a save creates.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;

    /**
     * Max age 0 skips the staleness check, so a playlist loaded through this intent is accepted
     * however old it is.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD,
                                   null,
                                   context,
                                   Audioplayer_1585029691_7e4d8ea96d_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);

        return intent;
    }

    /**
     * Returns the playlist only when the load neither failed nor was cancelled and the playlist is
     * not stale. Otherwise it returns null, with status set to STALE, NOT_FOUND or ERROR_LOADING.
     * A cancelled load leaves status at LOADING so that onHandleIntent can report the
     * cancellation.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        Playlist playlist = null;
        boolean isStale = false;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before loading, so age is measured from the start of the load.
                final long currentTimeMilliSecs = System.currentTimeMillis();

                loader.load(this, filename);

                if (!(loader.isCancelled() || (loader.hasFailed()))) {
                    long ageMilliSecs = currentTimeMilliSecs - loader.timestamp;

                    // Example: with maxAge 86400000 and a timestamp two days old, age is
                    // 172800000, which is more than maxAge, so the playlist is stale. A timestamp
                    // in the future gives a negative age, which also counts as stale. A maxAge of
                    // 0 is never stale.
                    isStale = (maxAgeMilliSecs > 0)
                            && ((ageMilliSecs < 0) || (ageMilliSecs > maxAgeMilliSecs));

                    if (!isStale) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before onHandleIntent sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return (playlist);
    }

    /**
     * Returns UNKNOWN when the key is absent. A stored string that is not a PlaylistStatus
     * constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus loadStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences =
                context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_FILE, Context.MODE_PRIVATE);

        if ((preferences != null) && (preferences.contains(PLAYLIST_MANAGER_STATUS_KEY))) {
            playlistStatus = PlaylistStatus.valueOf(
                preferences.getString(PLAYLIST_MANAGER_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return (playlistStatus);
    }

    public static String getActionPrefix() {
        return ("com.belrelia.audiobook.Audioplayer_1585029691_7e4d8ea96d.PlaylistManager.");
    }

    /**
     * Static, so it is shared by every instance and by the static accessors. Load and expand set
     * it, expand and save read it, and setCurrentPlaylist lets other code replace it.
     */
    private static Playlist currentPlaylist = null;

    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * Mirrors the persisted status and supplies STATUS_EXTRA for broadcasts. cancelled is set only
     * by onStartCommand.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled = false;

    /**
     * Null or empty input sets ERROR_SAVING and broadcasts an error without touching any file.
     * Otherwise the playlist is wrapped in a loader and written. Status goes SAVING, then SAVED or
     * ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);

            // Storing the save loader in the shared field lets a cancel request reach it.
            // onDestroy leaves it alone while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Sets the field first and then the persisted copy, so callers must always go through here for
     * the static queries to agree.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus(PLAYLIST_MANAGER_STATUS_KEY, newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();

        intent.setAction(PLAYLIST_SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_EXTRA, filename);

        // broadcastManager stays null until onCreate has run.
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences preferences =
                getSharedPreferences(PLAYLIST_MANAGER_PREFS_FILE, Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                // commit writes synchronously on the calling thread, so a static status query made
                // after setStatus returns sees the new value; its boolean result is ignored.
                editor.commit();
            }
        }
    }

    /**
     * STATUS_EXTRA takes the status at call time, so every caller calls setStatus before this
     * method.
     */
    private void broadcastError(final String filename, final String playlistID) {
        Intent intent = new Intent();

        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_EXTRA, status.name());

        if (filename != null) {
            intent.putExtra(FILENAME_EXTRA, filename);
        }

        if (playlistID != null) {
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistID);
        }

        broadcastManager.sendBroadcast(intent);
    }

    public Audioplayer_1585029691_7e4d8ea96d_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audioplayer_1585029691_7e4d8ea96d_PlaylistManager");
    }

    private LocalBroadcastManager broadcastManager;

    static Playlist getCurrentPlaylist() {
        return (currentPlaylist);
    }

    /**
     * These helpers read the persisted status rather than an instance field, so they reflect the
     * last state written by any instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = loadStatus(context);

        return (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = loadStatus(context);

        return ((playlistStatus == PlaylistStatus.LOADING)
            ||  (playlistStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = loadStatus(context);

        return ((playlistStatus == PlaylistStatus.SAVING)
                ||  (playlistStatus == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must happen before any intent is handled, because every broadcast goes through this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running load is marked cancelled unless a save is in progress, so a save that started
        // is not cut short. A pending or running expander is cancelled either way.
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
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted first so that isLoadingOrExpanding reports true for the whole
            // load.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(FILENAME_EXTRA);
            // Defaults to one day.
            final long maxAgeMilliSecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA,
                                                             86400000L);
            Playlist playlist = null;

            // A missing or empty filename ends the load at once with ERROR_LOADING.
            if ((filename == null) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
            else {
                playlist = loadPlaylist(filename, maxAgeMilliSecs);

                // Checked after the load returns. The expander field may still refer to an
                // expander from an earlier expand on this instance.
                if (cancelled
                        || ((loader != null) && loader.isCancelled())
                        || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before sending, so receivers that call
                        // getCurrentPlaylist get the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(FILENAME_EXTRA, filename);
                        broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // STATUS_EXTRA tells the receiver why nothing loaded, for example STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra(STATUS_EXTRA, status.name());
                    broadcastIntent.putExtra(FILENAME_EXTRA, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

         // Expand the current playlist from the string-array resources
         // named in the intent and, if asked to, save the result.

            Playlist playlist = getCurrentPlaylist();

            if (playlist != null) {
                Playlist expandedPlaylist = null;
                String playlistID = playlist.id;

                // All four ids must name string arrays; one left at 0 makes getStringArray throw
                // Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);

                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                // Example: filename "" never saves; filename "book" saves only if
                // SAVE_AFTER_EXPANDING is true.
                final boolean saveAfterExpanding = !("".equals(filename))
                        && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

                // The cancel flag is checked only once here, before the expand begins.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null) {
                    Resources resources = getResources();

                    if (resources != null) {
                        // Stored in the field before the long expand runs so that onStartCommand
                        // or onDestroy can cancel it. Album, author, description and image are
                        // copied from the current playlist.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            expander.author = playlist.author;
                            expander.description = playlist.description;
                            expander.album = playlist.album;
                            expander.imageUrl = playlist.imageUrl;

                            expandedPlaylist = expander
                                    .expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // A cancel during expansion is reported as CANCELLED_EXPANDING even if a playlist
                // was built.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                }
                else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces currentPlaylist before the broadcast, so
                        // a later save or expand works on it.
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Status then moves from EXPANDED through SAVING to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
            }
            else {
                // There is no current playlist to expand, so the error carries no filename or id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            // This saves whatever currentPlaylist holds at this moment, which a later load or
            // expand may have replaced.
            savePlaylist(currentPlaylist,
                         intent.getStringExtra(FILENAME_EXTRA));
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while an earlier job is still running. The flags are set, the service is stopped,
        // and the cancel intent is still passed to super.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        return (super.onStartCommand(intent, flags, startID));
    }
}
