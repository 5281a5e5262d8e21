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
 * Handles load, expand and save intents one at a time on the IntentService worker thread. Results
 * go out as local broadcasts, and each status change is also written to shared preferences.
 */
public class Audioplayer_1585029691_eac2287eb8_PlaylistManager extends IntentService {

    /**
     * Static, so every instance of this service and any caller share one loaded playlist; it is
     * replaced whenever a load or expand result is broadcast.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and both read and write these fields.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * This is set in onCreate, and every broadcast helper needs it.
     */
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile boolean cancelled;

    /** Prefixes for intent actions */

    private static final String PACKAGE_PREFIX = "com.belrelia.audiobook.Audioplayer_1585029691_eac2287eb8.";
    /** Name of the shared preferences that hold the status. */
    private static final String PREFS_NAME = PACKAGE_PREFIX + "PlaylistManager";
    /**
     * Actions and broadcasts carry this screen's package prefix.
     */
    private static final String PREFIX = PACKAGE_PREFIX  + "PlaylistManager.";
    private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
    private static final String ACTION_PREFIX = PREFIX + "action.";
    /**
     * Extra keys use a shorter prefix without this screen's name, so senders and receivers must
     * use these constants rather than PREFIX.
     */
    private static final String EXTRA_PREFIX = "com.belrelia.audiobook.PlaylistManager.extra.";

    /** Intents sent by the PlaylistManager */

    /** Indicates that a playlist has been loaded successfully and can be accessed
     *  from {@link #getLoadedPlaylist()}.
     *  The actual filename is indicated by the {@link #EXTRA_FILENAME} extra and the id of the
     *  loaded playlist is provided by the {@link #EXTRA_PLAYLIST_ID} extra.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";

    /** Indicates that a playlist has been saved successfully.
     *  The actual filename is indicated by the {@link #EXTRA_FILENAME} extra. */
    public static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /** Indicates an error or a cancellation when loading, expanding or saving a playlist.
     *  The filename, if known, is indicated by the {@link #EXTRA_FILENAME} extra and the status
     *  is indicated by the {@link #EXTRA_STATUS} extra.
     *  The id of the active playlist is provided by the {@link #EXTRA_PLAYLIST_ID} extra if
     *  it is known.
     */
    public static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + "ERROR";

    /** Indicates that a playlist has not been loaded.
     *  The loaded filename is indicated by the {@link #EXTRA_FILENAME} extra and the status
     *  is indicated by the {@link #EXTRA_STATUS} extra. */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    /** Indicates that a playlist has been expanded successfully and can be accessed
     *  from {@link #getLoadedPlaylist()}.
     *  The id of the expanded playlist is provided by the {@link #EXTRA_PLAYLIST_ID} extra.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    /** Intents used by activities to communicate with the PlaylistManager */

    /** Load the playlist whose filename is indicated by {@link #EXTRA_FILENAME}. */
    public static final String ACTION_LOAD =
            ACTION_PREFIX + "LOAD";
    /** Cancel the current (long-running) operation. {@link #ACTION_CANCEL} does not need any extras. */
    public static final String ACTION_CANCEL =
            ACTION_PREFIX + "CANCEL";
    /** Save the loaded playlist to the file indicated by {@link #EXTRA_FILENAME}. */
    public static final String ACTION_SAVE =
            ACTION_PREFIX + "SAVE";
    /** Expand the loaded playlist, according to the {@link #EXTRA_FILES_RES_ID},
     *  {@link #EXTRA_TITLES_RES_ID}, {@link #EXTRA_DESCRIPTIONS_RES_ID} and
     *  {@link #EXTRA_TRACK_TYPES_RES_ID} extras, and save it if
     *  {@link #EXTRA_SAVE_AFTER_EXPANDING} is set.
     */
    public static final String ACTION_EXPAND =
            ACTION_PREFIX + "EXPAND";

    /** The status of the PlaylistManager, sent with the error and not-loaded broadcasts.
     */
    public static final String EXTRA_STATUS =
            EXTRA_PREFIX + "STATUS";
    /** The filename of the playlist being loaded, saved or expanded. */
    public static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "FILENAME";
    /** The maximum acceptable age of the file (in milliseconds) before it is considered stale. */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /** The id of the playlist passed back from the PlaylistManager. */
    public static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID";
    /** The resource id (in the list of string arrays) of the files
     * from which the playlist may be expanded.
     */
    public static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";
    /** The resource id (in the list of string arrays) of the titles
     *  for the files in a playlist.
     */
    public static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";
    /** The resource id (in the list of string arrays) of the descriptions
     *  for the files in a playlist.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    /** The resource id (in the list of string arrays) of the track-types
     *  for the files in a playlist.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /** Whether to save an expanded playlist or not. **/
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Every action and broadcast name in this class starts with this prefix.
     */
    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * The string names the worker thread that runs onHandleIntent.
     */
    public Audioplayer_1585029691_eac2287eb8_PlaylistManager() {
        super("Audioplayer_1585029691_eac2287eb8_PlaylistManager");
    }

    /**
     * This replaces the playlist that ACTION_EXPAND and ACTION_SAVE work on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * EXPANDING counts as both loading and saving, because an expand may end with a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the status saved in shared preferences, so any component with a Context can see it
     * without binding to the service. It is UNKNOWN when nothing has been stored yet. valueOf
     * throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // PREFS_NAME and the "STATUS" key must match what setStatus writes, or the status always
        // reads as UNKNOWN.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS"))    {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file however old it is.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        // The explicit component means only this service receives the intent.
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1585029691_eac2287eb8_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        // The explicit 0 overrides the 24-hour default in onHandleIntent, so loads from this
        // intent are never STALE.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return loadIntent;
    }

    @Override
    public void onCreate()   {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while the status is SAVING, so a save that is under way is not
        // marked cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            // The state is set directly, so whatever load is under way sees CANCELLED when it
            // checks isCancelled.
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The status is kept in memory for the extras of this service's broadcasts and also saved for
     * readStatus.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", status);
    }

    /**
     * commit() writes synchronously, so readStatus on another thread sees the new value as soon as
     * setStatus returns.
     */
    private void saveStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The status sent is whatever was set just before this call, so callers set the error status
     * first.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // This is the in-memory status, not the one read back from preferences.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null)   {
            errorIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        // Receivers of BROADCAST_ERROR read EXTRA_STATUS to tell a cancellation from a failure.
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * This sends only the filename. The saved playlist is the one passed to savePlaylist.
     */
    private void broadcastPlaylistSaved(String playlistFilename) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        broadcastManager.sendBroadcast(loadedIntent);
    }

    /**
     * Returns null unless the file loads and is fresh enough. Cancelled loads leave the status at
     * LOADING, and the caller works out what happened.
     */
    private Playlist loadPlaylist(String filename, long maxAge)    {
        Playlist playlist = null;

        // The loader is stored in the field so that cancelOperation and onDestroy on the main
        // thread can reach it.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The start time is taken before load, so the time spent reading the file does not
                // add to the age.
                long startTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Age is measured from when loading started. For example, with maxAge 86400000
                    // and a file stamped one hour earlier, the age is 3600000, so it is FRESH. A
                    // timestamp later than the start gives a negative age, which counts as STALE
                    // unless maxAge is 0 or less.
                    long ageInMillis = startTime - loader.timestamp;
                    if (maxAge <= 0 || (ageInMillis >= 0 && ageInMillis <= maxAge))   {
                        // The playlist is fetched only for fresh files; a stale file gives null.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else    {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    // A loader that is both cancelled and failed ends here as ERROR_LOADING.
                    // onHandleIntent still reports it as CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, NOT_FOUND, which is sent with the not-loaded
                // broadcast.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the write and ends as ERROR_SAVING with
     * an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String saveFilename)   {
        // This starts as true, so any path that does not reach a successful save ends in the
        // failure branch.
        boolean failed = true;
        if (playlist != null && saveFilename != null && !"".equals(saveFilename))  {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader here means a cancel that arrives during the save marks the
            // saving loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, saveFilename);
                    setStatus(PlaylistStatus.SAVED);
                    failed = false;
                    // SAVED is stored before the broadcast, so a receiver calling readStatus sees
                    // SAVED.
                    broadcastPlaylistSaved(saveFilename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        // Reached both after an IOException and after invalid input.
        if (failed) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveFilename, null);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent arrives when the system redelivers a start without an intent; it is
        // ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so readStatus reports loading while the file is read.
                setStatus(PlaylistStatus.LOADING);
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the default is 24 hours (24 * 60 * 60 * 1000 =
                // 86400000 ms).
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (playlistFilename != null && !"".equals(playlistFilename)) {
                    Playlist loadedPlaylist = loadPlaylist(playlistFilename, maxAge);
                    // Cancellation is checked before the result, so a cancelled request reports an
                    // error even if a playlist was returned.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))   {
                        // This overwrites whatever status loadPlaylist set, such as FRESH or
                        // ERROR_LOADING.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    } else if (loadedPlaylist != null) {
                        broadcastPlaylistLoaded(loadedPlaylist, playlistFilename);
                    } else {
                        // The status sent is STALE, NOT_FOUND or ERROR_LOADING.
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedIntent.putExtra(EXTRA_STATUS, status.name());
                        loadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                } else  {
                    // A null or empty filename skips loading entirely.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Playlist to expand.
                final Playlist playlist = loadedPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId = null;
                // Resource ids of the string arrays the playlist is expanded from.
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                // Filename for the expanded playlist.
                String loadedFilename = null;
                // Whether to save the newly expanded playlist.
                boolean saveAfterExpand = false;

                if (playlist != null) {
                    playlistId = playlist.id;
                    // IDs for the arrays of tracks.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    // IDs for the arrays of titles.
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    // IDs for the arrays of descriptions.
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    // IDs for the arrays of track types.
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    loadedFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off saving. A null filename still honours the flag,
                    // and savePlaylist then ends as ERROR_SAVING.
                    saveAfterExpand = (!"".equals(loadedFilename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false);

                    // Catches a cancel received before this intent started.
                    if (cancelled)   {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (playlist != null)  {
                        Resources resources = getResources();
                        if (resources != null)   {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                // Each id must name an existing string-array resource.
                                // getStringArray throws Resources.NotFoundException otherwise,
                                // including for the default 0.
                                String[] fileNames = resources.getStringArray(filesResId);
                                String[] trackTitles = resources.getStringArray(titlesResId);
                                String[] trackDescriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Playback position, shuffle and repeat carry over, so the
                                // expanded playlist resumes where the old one was.
                                expander.currentIndex = playlist.getCurrentIndex();
                                expander.position = playlist.position;
                                expander.shuffleMode = playlist.shuffleMode;
                                expander.repeatMode = playlist.repeatMode;
                                // When expand is cancelled part way, a built result is still
                                // discarded by the isCancelled check below.
                                expandedPlaylist = expander.expand(fileNames, trackTitles, trackDescriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel received while building takes priority over a built result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null)  {
                        // EXPANDED is stored before AudioService and the broadcast are told, so
                        // both see the new status.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        // This replaces the shared loaded playlist before any save, so
                        // getLoadedPlaylist returns the expanded one.
                        broadcastPlaylistExpanded(expandedPlaylist);
                        // With a save, the final status is SAVED or ERROR_SAVING rather than
                        // EXPANDED.
                        if (saveAfterExpand) {
                            savePlaylist(expandedPlaylist, loadedFilename);
                        }
                    } else  {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // This covers an expand requested when no playlist has been loaded or set.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again only when its input is valid.
                setStatus(PlaylistStatus.SAVING);
                // This saves the shared playlist, which may be the result of an earlier load, an
                // expand or setLoadedPlaylist. A null playlist ends as ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * A null playlist sends nothing and leaves the shared playlist unchanged.
     */
    private void broadcastPlaylistLoaded(Playlist loadedPlaylist, String playlistFilename) {
        if (loadedPlaylist != null) {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static field is set before sending, so receivers can call getLoadedPlaylist as
            // soon as they get the broadcast.
            Audioplayer_1585029691_eac2287eb8_PlaylistManager.loadedPlaylist = loadedPlaylist;
            loadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
            broadcastManager.sendBroadcast(loadedIntent);
        }
    }

    /**
     * Marks the running loader or expander cancelled so the worker thread sees it when its step
     * returns. The cancelled flag is never reset, so later intents handled by this instance also
     * take the cancelled branches.
     */
    private void cancelOperation() {
        // This flag is checked by the load and expand paths in onHandleIntent.
        cancelled = true;
        if (loader != null) {
            // This marks the loader even when it belongs to a save. onDestroy, unlike this, leaves
            // a saving loader alone.
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null) {
            expander.cancel();
        }
        // Stopping the service leads to onDestroy, which cancels again whatever is still running.
        stopSelf();
    }

    /**
     * A cancel is acted on here, on the main thread, because onHandleIntent would not see it until
     * the current work had finished. It is still queued and then ignored there.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes from a redelivered start and is passed straight to the superclass.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelOperation();
            }
        }
        // The superclass still queues every intent, a cancel included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The shared playlist is replaced before sending, so receivers of
            // BROADCAST_PLAYLIST_EXPANDED get the expanded one from getLoadedPlaylist.
            loadedPlaylist = expandedPlaylist;
            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(expandedIntent);
        }
    }
}
