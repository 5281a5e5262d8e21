/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through LocalBroadcastManager broadcasts. onHandleIntent dispatches on
 * the intent action. Load reads a file through Playlist.PlaylistLoader. Expand rebuilds the
 * current playlist from four string-array resources with Playlist.PlaylistExpander. Save writes
 * the current playlist back to a file. Results pass between requests through the static
 * currentPlaylist, and each status change goes through setStatus, which also persists it to
 * SharedPreferences so the static is* helpers can read it. A CANCEL intent is handled in
 * onStartCommand on the main thread, which flags the running loader or expander.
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

public class Audioplayer_1585029691_821e2eec4a_PlaylistManager extends IntentService {
    /* Playlist handling actions */
    private static final String ACTION_LOAD   = "com.belrelia.audiobook.Audioplayer_1585029691_821e2eec4a.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.belrelia.audiobook.Audioplayer_1585029691_821e2eec4a.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE   = "com.belrelia.audiobook.Audioplayer_1585029691_821e2eec4a.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.belrelia.audiobook.Audioplayer_1585029691_821e2eec4a.PlaylistManager.action.CANCEL";

    /* Playlist management broadcast actions */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.belrelia.audiobook.Audioplayer_1585029691_821e2eec4a.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.belrelia.audiobook.Audioplayer_1585029691_821e2eec4a.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.belrelia.audiobook.Audioplayer_1585029691_821e2eec4a.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.belrelia.audiobook.Audioplayer_1585029691_821e2eec4a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    // This broadcast message will be sent when loading, expanding, or saving fails or is cancelled.
    private static final String BROADCAST_ERROR = "com.belrelia.audiobook.Audioplayer_1585029691_821e2eec4a.PlaylistManager.broadcast.ERROR";

    /* Playlist management intent extras */
    private static final String EXTRA_FILENAME = "com.belrelia.audiobook.PlaylistManager.extra.FILENAME";
    /**
     * The four resource-id extras are read with a default of 0 when absent.
     */
    private static final String EXTRA_FILES_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.belrelia.audiobook.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.belrelia.audiobook.PlaylistManager.extra.STATUS";
    /**
     * When absent, onHandleIntent uses 24 hours; 0 or a negative value turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.belrelia.audiobook.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Honoured only when the expand intent also carries a filename other than the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belrelia.audiobook.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Preference file name and keys
    private static final String PREFS_FILE_NAME = "com.belrelia.audiobook.Audioplayer_1585029691_821e2eec4a.PlaylistManager";
    /**
     * The stored value is always a PlaylistStatus name(), which readStatus turns back into the
     * enum with valueOf.
     */
    private static final String PREFS_KEY_STATUS = "STATUS";


    /**
     * Static, so a loaded or expanded playlist outlives this service instance, which IntentService
     * destroys once its queue is empty; expand and save start from whatever the last load, expand
     * or setCurrentPlaylist left here.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader playlistLoader = null;
    private volatile Playlist.PlaylistExpander playlistBuilder = null;
    /**
     * Set only by onStartCommand; the load path checks it after loading and the expand path checks
     * it before building.
     */
    private volatile boolean cancelled = false;
    private LocalBroadcastManager broadcaster;

    /**
     * In-memory copy of the last status; broadcastError and the not-loaded broadcast read it,
     * while the static helpers read the persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1585029691_821e2eec4a_PlaylistManager() {
        super("Audioplayer_1585029691_821e2eec4a_PlaylistManager");
    }

    /**
     * Max age is set to 0, so loadPlaylist accepts data of any age; the 24-hour default in
     * onHandleIntent applies only to intents built without this extra.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent load_intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1585029691_821e2eec4a_PlaylistManager.class);
        load_intent.putExtra(Audioplayer_1585029691_821e2eec4a_PlaylistManager.EXTRA_FILENAME, filename);
        load_intent.putExtra(Audioplayer_1585029691_821e2eec4a_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return load_intent;
    }

    // Only call this method from inside onHandleIntent
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null) {
            try {
                long now = System.currentTimeMillis();
                this.playlistLoader.load(this, filename);
                if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
                    // Age is measured from the time captured before loading. With maxAge 86400000,
                    // a timestamp 90000000 ms old is STALE, and a timestamp in the future gives a
                    // negative age, which is also STALE.
                    long dataAge = now - this.playlistLoader.timestamp;
                    if (maxAgeMillis <= 0 || (dataAge >= 0 && dataAge <= maxAgeMillis)) {
                        playlist = this.playlistLoader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent stores it
                        // in currentPlaylist or broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        this.setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                } else if (this.playlistLoader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                playlist = null;
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when the key was never written; valueOf throws IllegalArgumentException for
     * any string that is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_KEY_STATUS)) {
                String statusname = prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusname);
            }
        }
        return status;
    }

    public static String getActionPrefix()
    {
        return "com.belrelia.audiobook.Audioplayer_1585029691_821e2eec4a.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1585029691_821e2eec4a_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null or empty filename, or no playlist, ends with ERROR_SAVING and an error broadcast.
     * Otherwise the status is SAVING during the write, and then either SAVED with a saved
     * broadcast, or ERROR_SAVING with an error broadcast if the loader throws IOException. Because
     * the status stays SAVING during the write, onDestroy leaves this loader running.
     */
    private void savePlaylist(Playlist playlistToSave, String saveFileName) {
        if (playlistToSave != null && saveFileName != null && !"".equals(saveFileName)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
            if (this.playlistLoader != null) {
                try {
                    this.playlistLoader.save(this, saveFileName);
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    this.broadcastError(saveFileName, null);
                    return;
                }
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastPlaylistSaved(saveFileName);
                return;
            }
            else
                return;
        }
        else {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(saveFileName, null);
        }
    }

    /**
     * Every status change in this class passes through here, so the field and the preference
     * always hold the same value after a call.
     */
    private void setStatus(PlaylistStatus statusValue) {
        // Set the global status
        this.status = statusValue;
        // Set the status (across processes) to this value
        this.saveStatus(PREFS_KEY_STATUS, statusValue);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously, so the new status is stored before the broadcast that follows
     * setStatus, and a receiver calling readStatus sees it.
     */
    private void saveStatus(String key, PlaylistStatus statusValue) {
        SharedPreferences prefs = this.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, statusValue.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name, so receivers can tell which operation failed or was
     * cancelled; the filename and playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (fileName != null)
            intent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistID != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        this.broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than an instance field, so any component can
     * call them with its own context while no service instance exists.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * onCreate runs before any intent reaches onHandleIntent, so broadcaster is always set when
     * the handlers use it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Initialize local broadcaster
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop anything going on in a separate thread, if possible, so that the service can die.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.playlistLoader != null && this.playlistLoader.isRunning())
                this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (this.playlistBuilder != null && this.playlistBuilder.isRunning()) {
            this.playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can pass a null intent, in which case nothing is done.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // default max age for playlist data is 24 hours (86400000 milliseconds)
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                boolean errorLoading = (filename == null || "".equals(filename));
                if (!errorLoading) {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Any cancel, whether flagged on the service, the loader or the expander, ends
                    // with CANCELLED_LOADING and drops the loaded result, leaving currentPlaylist
                    // unchanged.
                    if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) ||
                        (this.playlistBuilder != null && this.playlistBuilder.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                        return;
                    }

                    // The broadcast carries the status that loadPlaylist left, so receivers can
                    // tell a stale file from a missing or unreadable one.
                    if (playlist == null) {
                        Intent r_intent = new Intent();
                        r_intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        r_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        r_intent.putExtra(EXTRA_STATUS, this.status.name());
                        r_intent.putExtra(EXTRA_FILENAME, filename);
                        this.broadcaster.sendBroadcast(r_intent);
                    }
                    else {
                        // The playlist is stored before broadcasting, so a receiver calling
                        // getCurrentPlaylist gets the new one.
                        Audioplayer_1585029691_821e2eec4a_PlaylistManager.currentPlaylist = playlist;
                        Intent r_intent = new Intent();
                        r_intent.setAction(BROADCAST_PLAYLIST_LOADED);
                        r_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        r_intent.putExtra(EXTRA_FILENAME, filename);
                        r_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcaster.sendBroadcast(r_intent);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            }

            else if (ACTION_EXPAND.equals(action)) {
                Playlist playlist = null;
                this.setStatus(PlaylistStatus.EXPANDING);

                // The static is copied to a local once, so the rest of this request works on one
                // playlist even if setCurrentPlaylist changes the static meanwhile.
                final Playlist basePlaylist = currentPlaylist;
                if (basePlaylist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }

                final String basePlaylistID = basePlaylist.id;

                // All four array extras must be supplied: a missing one reads as 0, and
                // Resources.getStringArray throws Resources.NotFoundException for that id.
                final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test when the flag is set; savePlaylist then reports
                // ERROR_SAVING for it.
                final boolean saveFile = !"".equals(saveFileName) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, basePlaylist.id);
                    return;
                }
                else {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        this.playlistBuilder = new Playlist.PlaylistExpander(
                                basePlaylist.id,
                                basePlaylist.title);

                        if (this.playlistBuilder != null) {
                            final java.lang.String[] fileNames = resources.getStringArray(filesResID);
                            final java.lang.String[] titles = resources.getStringArray(titlesResID);
                            final java.lang.String[] descriptions = resources.getStringArray(descriptionsResID);
                            final java.lang.String[] trackTypes = resources.getStringArray(trackTypesResID);
                            this.playlistBuilder.description = basePlaylist.description;
                            this.playlistBuilder.category = basePlaylist.category;
                            this.playlistBuilder.author = basePlaylist.author;
                            this.playlistBuilder.language = basePlaylist.language;
                            playlist = this.playlistBuilder.expand(fileNames, titles, descriptions, trackTypes).build();
                        }

                    }
                }
                // Cancellation is checked after build, so a cancel during expansion discards the
                // result and leaves currentPlaylist as the base playlist.
                if (this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, basePlaylistID);
                    return;
                }

                if (playlist != null)
                    this.setStatus(PlaylistStatus.EXPANDED);
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, basePlaylistID);
                    return;
                }
                // Passes the expanded playlist, and runs before currentPlaylist is replaced.
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    Intent r_intent = new Intent();
                    r_intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    r_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces currentPlaylist before the broadcast, so
                    // receivers and any following save see it.
                    Audioplayer_1585029691_821e2eec4a_PlaylistManager.currentPlaylist = playlist;
                    r_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    this.broadcaster.sendBroadcast(r_intent);
                }
                // The save runs after the expanded broadcast, so receivers get EXPANDED first and
                // then SAVED or an error.
                if (saveFile) {
                    this.savePlaylist(playlist, saveFileName);
                }
            }

            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; if nothing has been loaded it is null, and
                // savePlaylist ends with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                this.savePlaylist(Audioplayer_1585029691_821e2eec4a_PlaylistManager.currentPlaylist, filename);
            }

            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is done in onStartCommand when the intent arrives, so by the time it
                // is dequeued here nothing is left to do.
                return;
            }
        }
    }

    /**
     * This runs on the main thread as each intent arrives, even while the worker is busy in
     * onHandleIntent, so a CANCEL takes effect at once instead of waiting behind the queued jobs;
     * super then queues the intent as usual.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistLoader != null)
                this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (this.playlistBuilder != null)
                this.playlistBuilder.cancel();
            // Stopping the service triggers onDestroy, which again cancels any loader or expander
            // that is still running.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
