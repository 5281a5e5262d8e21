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
 * An {@link IntentService} subclass for handling LOAD, EXPAND, and SAVE actions
 * on a separate worker thread.
 */
public class Audioplayer_1585029690_2e034480e3_PlaylistManager extends IntentService {
    /**
     * All action, broadcast and preference-file names derive from this prefix, so changing it
     * orphans the persisted status and breaks any receiver filtering on the old action strings.
     */
    public static final String PREFIX = "com.belrelia.audiobook.Audioplayer_1585029690_2e034480e3.PlaylistManager";

    // Action constants for the Intents passed to this IntentService
    private static final String ACTION_LOAD = PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";

    // Action names used in Broadcasts to be handled by onReceive()
    private static final String ACTION_PLAYLIST_LOADED = PREFIX + ".broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = PREFIX + ".broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_ERROR = PREFIX + ".broadcast.ERROR";

    // Parameters extending / complementing the Intents
    private static final String EXTRA_FILENAME = "com.belrelia.audiobook.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.belrelia.audiobook.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belrelia.audiobook.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.belrelia.audiobook.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.belrelia.audiobook.PlaylistManager.extra.STATUS";

    // Other constants
    private static final String PREFERENCES_KEY = PREFIX;
    private static final String PREF_KEY_STATUS = "STATUS";
    /**
     * 86,400,000 ms; this is only the fallback when a LOAD intent carries no max-age extra, while
     * createLoadIntent always sends 0, which disables the age check.
     */
    private static final int NUMBER_OF_MILLISECONDS_IN_A_DAY = 24 * 60 * 60 * 1000;

    /**
     * Volatile because onStartCommand runs on the main thread and sets cancel state on these
     * objects while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set once by a CANCEL command and never reset here, so every later intent handled by this
     * instance sees it as true.
     */
    private volatile boolean cancelled = false;
    /**
     * Static so the playlist outlives this service instance; it is shared with getLoadedPlaylist
     * and setLoadedPlaylist callers without synchronization.
     */
    private static Playlist loadedPlaylist = null;
    private LocalBroadcastManager broadcaster = null;
    /**
     * In-memory copy of the status; setStatus also persists it so static callers without an
     * instance can read it through getStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1585029690_2e034480e3_PlaylistManager() {
        super(Audioplayer_1585029690_2e034480e3_PlaylistManager.class.getSimpleName());
    }

    /**
     * Creates an Intent instance to load a Playlist file
     * 
     * @param context   Context calling startService() to invoke this IntentService instance
     * @param filename  The mandatory Playlist XML data file to load  
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The age extra is a long, and getLongExtra only returns it if it was stored as a long,
        // which is why the literal is 0L.
        return new Intent(ACTION_LOAD, null, context, Audioplayer_1585029690_2e034480e3_PlaylistManager.class)
                .putExtra(EXTRA_FILENAME, filename)
                .putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // 0 disables the age check
    }

    /**
     * Synchronously loads and returns a Playlist object from file
     *
     * @param filename        The mandatory Playlist XML data file to load
     * @param maxAgeMilliSecs Maximum age of the data file; a value of 0 or less disables the age check
     * @return The loaded Playlist, or null if it is stale, wasn't loaded or loading failed
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        // Stays null on stale, missing, failed or cancelled loads, which onHandleIntent turns into
        // a NOT_LOADED broadcast.
        Playlist playlist = null;

        // Instantiate a Playlist loader utility class to handle the file access and serialization
        playlistStore = new Playlist.PlaylistLoader();
        // Always true right after construction; kept as a defensive check.
        if (playlistStore != null) {
            // The timestamp is taken before loading, so the age example: saved at 1,000 and read
            // at 5,000 gives 4,000 ms, and a savedTime after the current time yields a negative
            // age that counts as stale.
            try {
                // Set the system-current timestamp to later determine the age of the file
                long currentTime = java.lang.System.currentTimeMillis();

                // Open and read the file
                playlistStore.load(this, filename);

                // Continue processing only if the loading wasn't finished or aborted
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {

                    // Calc the age of the file in milliseconds 
                    long playlistAge = currentTime - playlistStore.timestamp;

                    // If a maximum age in milliseconds was provided and the age of
                    // the Playlist file is invalid or exceeds this limit...
                    if ((maxAgeMilliSecs > 0L) && ((playlistAge < 0) || (playlistAge > maxAgeMilliSecs))) {

                        // ...indicate the file is stale
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Call the utility class to read the Playlist object from file
                        playlist = playlistStore.getPlaylist(this);

                        // FRESH is set even if read returns null, so callers must check the
                        // playlist and not only the status.
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService receives the playlist before the cancellation check in
                        // onHandleIntent, so a cancelled load may still have reached it.
                        AudioService.onPlaylistLoaded(playlist);  // Notify the AudioService
                    }
                } else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // No stack trace is printed here, because a missing file is an expected outcome
                // reported as NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                setStatus(PlaylistStatus.ERROR_LOADING);

                e.printStackTrace();
            }
        }
        return playlist;
    }

    /**
     * Returns the instance of the finished or otherwise resident Playlist object
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Creates the broadcaster when the service is created
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // The broadcaster sends the results of loading, expanding, and saving Playlist objects
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Retrieves the PlaylistManager's status as told by the shared preference file if available;
     * otherwise, UNKNOWN is returned
     *
     * @param context A valid Context instance
     * @return The status as persisted in shared preferences
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        // This is read separately from the service instance's status field, so it can lag or
        // survive a previous process.
        SharedPreferences savedPrefs = context.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);

        // Get the status Enum (default is UNKNOWN)
        if (savedPrefs != null && savedPrefs.contains(PREF_KEY_STATUS))
            playlistStatus = PlaylistStatus.valueOf(savedPrefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        // valueOf throws if the stored name matches no PlaylistStatus constant, so renaming a
        // constant breaks reading older preference files.
        return playlistStatus;
    }

    /**
     * Returns the status of a pending and running expansion
     *
     * @param context A valid context object
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the status of a pending and running load or expand operation
     *
     * @param context A valid context object
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the status of a pending and running save or expand operation
     *
     * @param context A valid context object
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onDestroy() {

        // Cancel both the loading and the expansion process
        
        if (status != PlaylistStatus.SAVING) {
            // A save in progress is not cancelled, so a file being written is not left half
            // written on destroy.
            if ((playlistStore != null)
                    && playlistStore.isRunning()) {
                playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles the actions this IntentService can receive (ACTION_LOAD, ACTION_EXPAND, or ACTION_SAVE).
     * Processing of these actions sends broadcasts with the respective results
     * 
     * @param intent The start command intent to be handled supplied with parameters as intent extras
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            String filename;
            String playlistId;
            int filesResId;
            int titlesResId;
            int descriptionsResId;
            int trackTypesResId;
            boolean savePlayListAfterExpanding;

            // *********************************************************************************************************
            // Load a playlist
            // *********************************************************************************************************
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra defaults to one day; the int constant widens to a long without
                // overflow.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, NUMBER_OF_MILLISECONDS_IN_A_DAY);

                // Make sure this service can work with a valid filename for a Playlist XML file
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                    // Stop any further action in case this IntentService was cancelled meanwhile  
                    if (cancelled || ((playlistStore != null) && playlistStore.isCancelled()) 
                        || ((expander != null) && expander.isCancelled())) { 
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    // Make sure the instance of the Playlist object is valid before letting
                    // the app know about it
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                        loadedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

                        // Keep the reference to the new Playlist
                        loadedPlaylist = playlist;

                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(loadedIntent);
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        // Receivers use this status name to tell STALE, NOT_FOUND and
                        // ERROR_LOADING apart.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(notLoadedIntent);
                    }

                // No proper filename provided: Report an error here and send broadcast 
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            // *********************************************************************************************************
            // Expand a playlist
            // *********************************************************************************************************
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Access the currently loaded Playlist instance
                Playlist playlist = getLoadedPlaylist();
                if (playlist != null) {
                    playlistId = playlist.id;

                    // A 0 resource ID makes getStringArray throw, so EXPAND callers must supply
                    // all four array IDs.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist rejects it later with
                    // ERROR_SAVING.
                    savePlayListAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Reset playlist
                Playlist expandedPlaylist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {

                    // Get the application resources for string arrays
                    Resources resources = getResources();
                    if (resources != null) {

                        // Instantiate a Playlist expander utility class to handle the expansion
                        // of the Playlist object
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                        // Always true right after construction; kept as a defensive check.
                        if ((expander != null)) {
                            // Load string arrays from the app's resources
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions =  resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Copy the Playlist's data into the expander
                            expander.trackFiles = playlist.trackFiles;
                            expander.trackTitles = playlist.trackTitles;
                            expander.trackDescriptions = playlist.trackDescriptions;
                            expander.trackTypes = playlist.trackTypes;

                            // Make the Expander utility class iterate over the arrays containing the files and their respective attributes
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Stop any further action in case this IntentService was cancelled meanwhile  
                if ((expander != null) && expander.isCancelled()){
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // Notify the AudioService about the finished playlist
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

                    // Keep the reference to the new Playlist
                    loadedPlaylist = expandedPlaylist;

                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcaster.sendBroadcast(expandedIntent);

                    // Optionally save expanded playlist to file
                    if (savePlayListAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            // *********************************************************************************************************
            // Save a playlist
            // *********************************************************************************************************
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null loadedPlaylist or a missing filename ends as ERROR_SAVING with an error
                // broadcast.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            // *********************************************************************************************************
            // Cancel processing
            // *********************************************************************************************************
            } else if (ACTION_CANCEL.equals(action)) {
                // No OP, the cancellation is done in onStartCommand()
            }
        }
    }

    /**
     * Processes cancellation of loading and expanding; instead of onHandleIntent(),
     * this can be used to process foreground/urgent commands while others are still
     * running in the background
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before queuing, so a CANCEL command reaches work already
        // running, which a queued intent in onHandleIntent could not.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            // Instruct the Loader and Expander (if instantiated) to cancel their work
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            // Make this IntentService stop itself
            stopSelf();
        }
        // The CANCEL intent is still queued and reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sets the PlaylistManager's status and saves it to shared preferences
     * 
     * @param status The PlaylistManager's current status
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status; 

        saveStatus(PREF_KEY_STATUS, status);
    }

    /**
     * Persists the status fields of the PlaylistManager to shared preferences
     * 
     * @param key    The name of the persisted field
     * @param status The status to be saved
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences savedPrefs = getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        if (savedPrefs != null) {
            SharedPreferences.Editor savedPrefsEditor = savedPrefs.edit();
            if (savedPrefsEditor != null) {
                savedPrefsEditor.putString(key, status.name());

                // Execute the editor's commit() method to save the preferences file
                savedPrefsEditor.commit();
            }
        }
    }

    /**
     * Serializes the given Playlist object to file as required by the save action
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            // Replacing playlistStore means a later cancel targets the saver, while onDestroy
            // skips cancelling while SAVING.
            setStatus(PlaylistStatus.SAVING);
                playlistStore = new Playlist.PlaylistLoader(playlist);
    
                if (playlistStore == null) {
                    return; 
                }
            try {
                // Call the utility class method to save the Playlist instance to file
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Broadcasts an error together with the current status
     * 
     * @param filename   Filename as received in the Intent extras, may be null
     * @param playlistId ID of the affected Playlist, may be null
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        // Callers must set the status before calling this, since receivers read it from this
        // extra.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(errorIntent);
    }

    /**
     * Broadcasts the event of a successful save operation with the
     * EXTRA_FILENAME extra
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(ACTION_PLAYLIST_SAVED);
        savedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(savedIntent);
    }

    public static String getPrefix() {
        return PREFIX + ".";
    }

    // Sets the currently loaded Playlist instance
    static void setLoadedPlaylist(Playlist playlist) {
        Audioplayer_1585029690_2e034480e3_PlaylistManager.loadedPlaylist = playlist;
    }
}
