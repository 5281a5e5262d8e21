/*
 * Runs playlist loading, expanding and saving as a queued background service, and reports each
 * outcome to receivers in the same process through local broadcasts. A LOAD reads a cached
 * playlist through Playlist.PlaylistLoader and checks its age. On success the playlist is kept in
 * the static currentPlaylist, which later EXPAND and SAVE intents work on. EXPAND builds a new
 * playlist from four string-array resources on top of the current one and can save it afterwards.
 * Every status change is kept in a field and written to shared preferences, so other components
 * can poll it through readStatus and the isLoading, isExpanding and isSaving helpers. A CANCEL is
 * handled in onStartCommand, ahead of the queue, by flagging the service and cancelling the loader
 * or expander that exists.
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

public class Podcast_1586765444_03fc21b2ac_PlaylistManager extends IntentService {
    /**
     * Holds the last status passed to setStatus, and broadcasts read it for EXTRA_STATUS. It is
     * volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker thread.
     */
    private volatile PlaylistStatus status;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives one service instance: a LOAD sets it, and a later EXPAND or SAVE
     * intent uses it. Other classes reach it through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Set by onStartCommand on the main thread when a CANCEL arrives, and checked by
     * onHandleIntent on the worker thread. Nothing resets it, so it stays true for the rest of
     * this instance's life.
     */
    private volatile boolean cancelled;

/*--------------------------------------------------------------------------------------------
 | This section contains constants used to set PlaylistManager properties.
 --------------------------------------------------------------------------------------------*/

    static final String PREFS_NAME =
        "com.belrelia.audiobook.Podcast_1586765444_03fc21b2ac.PlaylistManager";
    /**
     * Every action and broadcast name starts with the string returned by getActionPrefix; the
     * EXTRA keys below use a different, shorter prefix.
     */
    static final String ACTION_LOAD =
        "com.belrelia.audiobook.Podcast_1586765444_03fc21b2ac.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND =
        "com.belrelia.audiobook.Podcast_1586765444_03fc21b2ac.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE =
        "com.belrelia.audiobook.Podcast_1586765444_03fc21b2ac.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = 
        "com.belrelia.audiobook.Podcast_1586765444_03fc21b2ac.PlaylistManager.action.CANCEL";
    /**
     * These are sent through LocalBroadcastManager, so only receivers registered in this app's
     * process get them.
     */
    static final String BROADCAST_PLAYLIST_LOADED = 
        "com.belrelia.audiobook.Podcast_1586765444_03fc21b2ac.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.belrelia.audiobook.Podcast_1586765444_03fc21b2ac.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED =
        "com.belrelia.audiobook.Podcast_1586765444_03fc21b2ac.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED =
        "com.belrelia.audiobook.Podcast_1586765444_03fc21b2ac.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Sent for each failure or cancellation, with EXTRA_STATUS and, when known, the filename or
     * the playlist id.
     */
    static final String BROADCAST_ERROR = 
        "com.belrelia.audiobook.Podcast_1586765444_03fc21b2ac.PlaylistManager.broadcast.ERROR";
        
    public final static String EXTRA_PLAYLIST_ID = "com.belrelia.audiobook.PlaylistManager.extra.PLAYLIST_ID";
    public final static String EXTRA_FILENAME = "com.belrelia.audiobook.PlaylistManager.extra.FILENAME";
    public final static String EXTRA_STATUS = "com.belrelia.audiobook.PlaylistManager.extra.STATUS";
    public final static String EXTRA_MAX_AGE_MILLISECS = "com.belrelia.audiobook.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public final static String EXTRA_FILES_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.belrelia.audiobook.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * The product is 86,400,000, which fits in an int before it is widened to long. It applies
     * only when a LOAD intent has no EXTRA_MAX_AGE_MILLISECS, which createLoadIntent never
     * produces because it always puts 0.
     */
    private final static long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // The default maximum age for a cached playlist to be considered fresh is 24 hours.
    /**
     * Key under which putStatus stores the status enum name in the PREFS_NAME preferences.
     */
    public static final String PLAYLIST_STATUS = "STATUS";

/*--------------------------------------------------------------------------------------------
 | Here is where we deal with Intents sent to the PlaylistManager to find and load playlists...
 --------------------------------------------------------------------------------------------*/

    static Intent createLoadIntent(Context context, String filestub) {
        // An explicit intent naming this class, so only this service receives it.
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1586765444_03fc21b2ac_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filestub);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // a max age of 0 disables the staleness check.
        return intent;
    }

    /**
     * Reads the status persisted by putStatus, so it reflects the last setStatus from any
     * instance, even one that has ended. It returns UNKNOWN when nothing has been stored yet.
     * valueOf throws IllegalArgumentException if the stored string is no PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(Podcast_1586765444_03fc21b2ac_PlaylistManager.PREFS_NAME,  Context.MODE_PRIVATE);
        
        if (settings != null) {
            if (settings.contains(PLAYLIST_STATUS)) {
                result = PlaylistStatus.valueOf(settings.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    // Returns the common prefix of this service's action and broadcast names.
    public static String getActionPrefix() {
        return "com.belrelia.audiobook.Podcast_1586765444_03fc21b2ac.PlaylistManager.";
    }
    
    /**
     * EXPANDING counts both here and in isSaving, so while an expand runs both helpers return
     * true.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Written on the worker thread by loadPlaylist, savePlaylist and the EXPAND branch. They are
     * read on the main thread by onStartCommand and onDestroy to cancel them. Only the most recent
     * object is kept.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast path uses this manager, so it must be set before any intent is handled.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // Skipped while the status is SAVING, because the loader field then holds the object
        // savePlaylist is writing with.
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending()))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    public Podcast_1586765444_03fc21b2ac_PlaylistManager() {
        super("Podcast_1586765444_03fc21b2ac_PlaylistManager");
        // UNKNOWN lives only in memory; the preferences keep the previous instance's value until
        // the first setStatus.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, and dispatches on the action.
     * CANCEL intents also arrive here after onStartCommand but do nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so even an empty request
                // reads as loading until the error status below replaces it.
                this.setStatus(PlaylistStatus.LOADING);
                final String filestub = intent.getStringExtra(EXTRA_FILENAME);
                // A value of 0 or less turns the age check off in loadPlaylist.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if ((filestub != null) && (!"".equals(filestub))) {
                    Playlist playlist = this.loadPlaylist(filestub, maxAgeMillisecs);
                    // This check runs after the load returns, so a cancel during loading throws
                    // away even a good result. In that case the playlist is not stored, and an
                    // error broadcast with CANCELLED_LOADING goes out.
                    if (cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filestub, null);
                        return;
                    }
                    // A null result here means loadPlaylist left STALE, NOT_FOUND or
                    // ERROR_LOADING, and EXTRA_STATUS carries which one.
                    if (playlist == null) {
                        Intent notLoadedBroadcast = new Intent();
                        notLoadedBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedBroadcast.putExtra(EXTRA_STATUS, this.status.name());
                        notLoadedBroadcast.putExtra(EXTRA_FILENAME, filestub);
                        broadcastManager.sendBroadcast(notLoadedBroadcast);
                    } else {
                        if (playlist != null) {
                            Intent loadedBroadcast = new Intent();
                            loadedBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Only a successful load replaces the shared currentPlaylist. The
                            // broadcast carries just the id; the object itself is reachable
                            // through getCurrentPlaylist.
                            currentPlaylist = playlist;
                            loadedBroadcast.putExtra(EXTRA_FILENAME, filestub);
                            loadedBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadedBroadcast);
                            
                        }
                    }
                } else {
                    // A null or empty filename loads nothing and ends in an error broadcast with
                    // ERROR_LOADING.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filestub, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                boolean saving = false;
                // Expanding needs a currentPlaylist from an earlier LOAD or from
                // setCurrentPlaylist. Without one, the branch ends in ERROR_EXPANDING with neither
                // filename nor id.
                if (currentPlaylist != null) {
                    final String playlistId = currentPlaylist.id;
                    // A missing id extra reads as 0, and getStringArray throws
                    // Resources.NotFoundException for it, so all four ids must be supplied.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename also passes this test. A save can then be requested without
                    // a name, and savePlaylist reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        final boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                        if (saveAfterExpanding) {
                            saving = true;
                        }
                    }
                    // A cancel that came in before this intent started stops it here, before any
                    // resources are read.
                    if (cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        final Resources res = this.getResources();
                        if (res != null) {
                            // The expander starts from the current playlist's id and title and
                            // copies its author, category, description and image URL. It then
                            // builds a new playlist from the four resource arrays.
                            this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (this.expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                this.expander.author = currentPlaylist.author;
                                this.expander.category = currentPlaylist.category;
                                this.expander.description = currentPlaylist.description;
                                this.expander.imageUrl = currentPlaylist.imageUrl;
                                playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during expand throws away the built playlist, and currentPlaylist
                    // keeps its old value.
                    if ((this.expander != null) && (this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }
                    // On success, AudioService is told before the broadcast goes out.
                    // currentPlaylist is also replaced, so a later SAVE writes the expanded
                    // version.
                    if (playlist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified with the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent expandedBroadcast = new Intent();
                            expandedBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            expandedBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(expandedBroadcast);
                        }
                        // The save runs on the same worker thread right after the broadcast,
                        // moving the status through SAVING to SAVED or ERROR_SAVING.
                        if (saving) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever currentPlaylist holds; if there is none, savePlaylist
                // reports ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                final String filestub = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filestub);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    // handles the cancel command as soon as it arrives.
    @Override
    public int onStartCommand(Intent intent, int startFlags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued for onHandleIntent.
        // A cancel therefore reaches a load or expand already in progress instead of waiting
        // behind it.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // loadPlaylist and onHandleIntent see this state through isCancelled once load
                    // returns.
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Requests that the service stop, which leads to onDestroy cancelling any running
                // loader or expander again.
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is passed on to IntentService, which queues it for
        // onHandleIntent and supplies the restart mode.
        return super.onStartCommand(intent, startFlags, startId);
    }

    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and the data is
     * fresh enough; otherwise it returns null and status holds the reason. Each call replaces the
     * loader field, so a cancel targets this load.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The current time is taken before reading, and age is that time minus the
                // loader's stored timestamp. Example: data stamped 30 hours earlier under the
                // 24-hour default gives an age of 108,000,000, which is more than 86,400,000, so
                // the result is STALE and null. With a max age of 0 the same data loads.
                long timestamp = System.currentTimeMillis();
                this.loader.load(this, filename);
                if ((!loader.isCancelled()) && (!loader.hasFailed())) {
                    long age = timestamp - this.loader.timestamp;
                    if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
                        // The max age of a playlist to be considered fresh has elapsed, so the playlist is considered expired.
                        // Note that if the age of the playlist is less than zero, this is so bogus that we consider it stale as well.
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        result = this.loader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent's cancellation check
                        // and its broadcast.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (loader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                // This catch must stay above IOException, its superclass, or it could never be
                // reached and would not compile.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    static Playlist getCurrentPlaylist() {
        return Podcast_1586765444_03fc21b2ac_PlaylistManager.currentPlaylist;
    }

    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Podcast_1586765444_03fc21b2ac_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Reports ERROR_SAVING for a null playlist or a null or empty filename without touching the
     * loader field. Otherwise the save ends in SAVED with a saved broadcast, or in ERROR_SAVING
     * with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        // The loader field now holds this saver, and the SAVING status is what keeps onDestroy
        // from marking it cancelled.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null) {
            try {
                this.loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastPlaylistSaved(filename);
            } catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                this.broadcastError(filename, null);
            }
        }
    }

    /**
     * The field is updated first and then persisted with commit, which writes synchronously. A
     * readStatus elsewhere therefore sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        this.putStatus(PLAYLIST_STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent savedBroadcast = new Intent();
        savedBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

        savedBroadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedBroadcast);
    }
    
    /**
     * Stores the enum name, which readStatus turns back with valueOf. Renaming a PlaylistStatus
     * constant would make an earlier stored name fail to parse.
     */
    private void putStatus(final String key, final PlaylistStatus status) {
        SharedPreferences settings = this.getSharedPreferences(Podcast_1586765444_03fc21b2ac_PlaylistManager.PREFS_NAME,  Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status must be set before this call, because EXTRA_STATUS is read from the field. A null
     * filename or id leaves that extra out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction(BROADCAST_ERROR);
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        
        errorBroadcast.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            errorBroadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorBroadcast);
    }
}
