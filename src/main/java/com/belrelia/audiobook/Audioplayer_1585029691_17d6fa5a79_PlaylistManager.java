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
 * The PlaylistManager loads playlists from files and, based on another Intent+Extra, expands them
 * with information from string-array resources (files, titles, descriptions and track types).
 * Loaded playlists and playlists that have been expanded are optionally saved. Playlist loading and
 * expanding can take a long time, so this service does its work on the IntentService worker thread.
 */
public class Audioplayer_1585029691_17d6fa5a79_PlaylistManager extends IntentService {


    /**
     * Name of the shared preferences file in which the status is kept.
     */
    private static final String PREFERENCES_NAME = "com.belrelia.audiobook.Audioplayer_1585029691_17d6fa5a79.PlaylistManager";

    /**
     * Intent action for loading a given playlist.
     */
    private static final String ACTION_LOAD = "com.belrelia.audiobook.Audioplayer_1585029691_17d6fa5a79.PlaylistManager.action.LOAD";

    /**
     * Intent action for cancelling loading or expansion of playlist.
     */
    private static final String ACTION_CANCEL = "com.belrelia.audiobook.Audioplayer_1585029691_17d6fa5a79.PlaylistManager.action.CANCEL";

    /**
     * Intent extra: file from which to load, or to which to save, the playlist. The loaded playlist
     * is sent to {@link AudioService} and kept as the current playlist for optional expansion.
     */
    private static final String EXTRA_FILENAME = "com.belrelia.audiobook.PlaylistManager.extra.FILENAME";

    /**
     * Intent extra for Intent used to load a playlist: maximum age of saved playlist in milliseconds.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.belrelia.audiobook.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Broadcast Intent action with EXTRA_FILENAME and EXTRA_PLAYLIST_ID.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.belrelia.audiobook.Audioplayer_1585029691_17d6fa5a79.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast Intent action with reason the playlist did not load.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.belrelia.audiobook.Audioplayer_1585029691_17d6fa5a79.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast Intent action with STATUS and maybe FILENAME and PLAYLIST_ID.
     */
    private static final String BROADCAST_ERROR = "com.belrelia.audiobook.Audioplayer_1585029691_17d6fa5a79.PlaylistManager.broadcast.ERROR";

    /**
     * Broadcast Intent action with FILENAME where the playlist was saved.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = "com.belrelia.audiobook.Audioplayer_1585029691_17d6fa5a79.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Intent action for expanding the current playlist.
     */
    private static final String ACTION_EXPAND = "com.belrelia.audiobook.Audioplayer_1585029691_17d6fa5a79.PlaylistManager.action.EXPAND";

    /**
     * Broadcast Intent action with PLAYLIST_ID that finished expanding.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.belrelia.audiobook.Audioplayer_1585029691_17d6fa5a79.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Intent action for saving the current playlist.
     */
    private static final String ACTION_SAVE = "com.belrelia.audiobook.Audioplayer_1585029691_17d6fa5a79.PlaylistManager.action.SAVE";

    /**
     * Intent extra for Intent used to expand a playlist: resource ID of resource containing the
     * files.
     */
    private static final String EXTRA_FILES_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Intent extra for Intent used to expand a playlist: resource ID of resource containing the
     * titles.
     */
    private static final String EXTRA_TITLES_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * Intent extra for Intent used to expand a playlist: resource ID of resource containing the
     * descriptions.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * Intent extra for Intent used to expand a playlist: resource ID of resource containing the
     * track types.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Report the status of PlaylistManager in BROADCAST_PLAYLIST_NOT_LOADED and BROADCAST_ERROR
     * broadcasts. (String)
     */
    public static final String EXTRA_STATUS = "com.belrelia.audiobook.PlaylistManager.extra.STATUS";

    /**
     * Report the ID of the playlist that was loaded, expanded or caused an error. (String)
     */
    public static final String EXTRA_PLAYLIST_ID = "com.belrelia.audiobook.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * If set to True, save the playlist to EXTRA_FILENAME after expanding it. (boolean)
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belrelia.audiobook.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    /**
     * The currently loaded or expanding playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * Use this to make broadcasts within the application.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Use this to hold loaded playlist or to save.
     */
    private volatile  Playlist.PlaylistLoader storage;

    /**
     * Use this to expand playlist.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * The current status of PlaylistManager.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set to true if we're cancelled, i.e., an ACTION_CANCEL Intent was received.
     */
    private volatile boolean cancelled;

    /**
     * IntentService runs every queued Intent one at a time on a single worker thread named here,
     * so load, expand and save never overlap within one instance.
     */
    public Audioplayer_1585029691_17d6fa5a79_PlaylistManager() {
        super("Audioplayer_1585029691_17d6fa5a79_PlaylistManager");
    }

    /**
     * Creates Intent to load a playlist from a saved file.
     *
     * @param context           Context for new Intent.
     * @param filename          Name of file from which to load the playlist.
     * @return An Intent to load a saved, unexpanded playlist.
     */
    static Intent createLoadIntent(Context context,String filename) {
        // The data URI is left null, so the action and the explicit component alone pick this
        // service.
        Intent intent = new Intent(ACTION_LOAD,null, context,
                Audioplayer_1585029691_17d6fa5a79_PlaylistManager.class);

        // A null or empty file name is accepted here. onHandleIntent then reports ERROR_LOADING
        // through an ERROR broadcast.
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero max age means loadPlaylist accepts the saved file however old it is. Without this
        // extra, onHandleIntent falls back to one day, 86400000 ms.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }


    /**
     * Loads a playlist from a saved file and sends it to the AudioService. Optionally, discard the
     * saved playlist if it's older than a given length of time.
     *
     * @param filename A saved playlist.
     * @param maxAgeMillisecs The maximum allowed age of a playlist file in milliseconds. A
     *        non-positive value means accept every valid playlist file.
     * @return The playlist loaded from the given file or null, if the playlist was cancelled, stale,
     *         not found or not loaded successfully. (Method may set status to STALE, NOT_FOUND or
     *         ERROR_LOADING.)
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)  {
        // The result stays null unless the FRESH branch is reached.
        Playlist playlist = null;

        // The loader is kept in a field so that onStartCommand and onDestroy, running on the main
        // thread, can mark it cancelled while it loads.
        storage = new Playlist.PlaylistLoader();
        if (storage != null) {

            try {
                // The time is read before loading, so a slow load does not make the file look
                // older than it was when the request started.
                long now = System.currentTimeMillis();

                // load may throw FileNotFoundException or IOException. Both are caught below, and
                // each sets its own status.
                storage.load(this, filename);

                // On cancel no status is set here, so the caller must check isCancelled itself.
                // The status stays LOADING until the caller reports.
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    // A negative diff means the saved timestamp lies in the future. It is then
                    // treated as stale unless maxAgeMillisecs is zero or less. For example, with a
                    // one-day limit, a file saved 25 hours ago gives a diff of 90000000 ms, which
                    // exceeds 86400000, so the status becomes STALE.
                    long diff = now - storage.timestamp;
                    // A diff equal to the limit still counts as fresh. With a non-positive limit,
                    // the diff is not checked at all, so even a timestamp in the future is
                    // accepted.
                    if ((maxAgeMillisecs <= 0) || ((diff >= 0) && (diff <= maxAgeMillisecs))) {
                        playlist = storage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist only on the FRESH path. Stale,
                        // cancelled or failed loads never reach it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else
                        setStatus(PlaylistStatus.STALE);
                } else if (!storage.isCancelled())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            } catch (FileNotFoundException error) {
                // FileNotFoundException extends IOException, so it must be caught first or the
                // NOT_FOUND status would be unreachable.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException error) {
                // No broadcast is sent from here. The caller sends PLAYLIST_NOT_LOADED, with
                // ERROR_LOADING as the status, when it sees the null result.
                error.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Null is returned for stale, missing, unreadable and cancelled loads alike. The status,
        // or the cancel flags, tell these cases apart.
        return playlist;
    }


    /**
     * Returns the status of a potentially running PlaylistManager.
     *
     * @param context Context of PlaylistManager.
     * @return Status of currently running PlaylistManager, if any. UNKNOWN means either no
     *         PlaylistManager is running or the status is unknown.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when the STATUS key has never been written.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // The status is kept in shared preferences rather than only in the field, so other
        // components can read it without binding to the service.
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (preferences != null)
            if (preferences.contains("STATUS"))
                status = PlaylistStatus.valueOf(preferences.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));

        // Nothing in this class removes the key, so the last status written is still readable
        // after the service stops.
        return status;
    }

    /**
     * Tells if we're waiting for an expand operation to complete.
     *
     * @param context ContextWrapper used to find currently running PlaylistManager and it status.
     * @return True if currently running PlaylistManager status is EXPANDING and False in all other
     *         cases.
     */
    static boolean isExpanding(ContextWrapper context) {
        // EXPANDED does not count, so this turns false as soon as expansion has finished.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }


    /**
     * Returns the prefix of this service's action and broadcast names.
     *
     * @return Prefix of the action and broadcast names.
     */
    public static String getPrefix() {
        // This must match the start of the action and broadcast constants above. Receivers that
        // filter by prefix rely on it.
        return "com.belrelia.audiobook.Audioplayer_1585029691_17d6fa5a79.PlaylistManager.";
    }

    /**
     * Tells if we are currently waiting for a save or an expand operation to complete. An expand
     * operation may be followed by a save of the expanded playlist.
     *
     * @param context ContextWrapper used to find currently running PlaylistManager and it status.
     * @return True if currently running PlaylistManager status is SAVING or EXPANDING and False in
     *         all other cases.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        // SAVED and EXPANDED do not count. Only the two in-progress states do.
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }


    /**
     * Tells if we are waiting either for a load or an expand operation to complete.
     *
     * @param context ContextWrapper used to find currently running PlaylistManager and it status.
     * @return True if currently running PlaylistManager status is LOADING or EXPANDING and False in
     *         all other cases.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        // A stale or missing load has a status other than LOADING, so this turns false once
        // loadPlaylist has set its result.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }


    /**
     * Saves playlist to given file name.
     *
     * @param playlist The playlist to save.
     * @param filename The name of the file to which to save the given playlist.
     *
     * Broadcasts:
     * ERROR or PLAYLIST_SAVED */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty playlist or file name skips saving and goes straight to ERROR_SAVING.
        boolean error = (playlist == null) || (filename == null) || "".equals(filename);

        if (!error) {
            // SAVING is set again here, because EXPAND reaches this method without going through
            // the SAVING set in onHandleIntent.
            setStatus(PlaylistStatus.SAVING);

            // A new loader wraps the playlist for writing. It replaces the field, so a later
            // cancel targets this save rather than an earlier load.
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage == null)
                return;
            try {
                // save may throw IOException. That case goes to the ERROR_SAVING branch below, and
                // SAVED is never set.
                storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // SAVED is written before the broadcast, so a receiver that calls readStatus on
                // arrival sees SAVED.
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                error = true;
            }
        }

        if (error) {
            // filename may be null here, and then the ERROR broadcast carries no EXTRA_FILENAME.
            setStatus(PlaylistStatus.ERROR_SAVING);
            // The extras always carry the status, ERROR_SAVING, which tells receivers this error
            // came from a save.
            broadcastError(filename, null);
        }
    }


    /**
     * Sends a broadcast indicating an error has occurred. If filename is not null, EXTRA_FILENAME
     * is added to the Intent and if playlistId is not null, PLAYLIST_ID is added to the Intent. This
     * method doesn't make any assumptions regarding the error that occurred.
     *
     * @param filename File we tried to load or write to.
     * @param playlistId If we tried to expand a playlist, we add the ID of that playlist.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        // An intent's categories must all appear in a receiver's IntentFilter, so every receiver
        // for these broadcasts has to list CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The extras take the status in force at send time, so callers set the status before
        // broadcasting.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        // Only local receivers see this broadcast. broadcastManager is set in onCreate, so this
        // must not run before it.
        broadcastManager.sendBroadcast(intent);
    }



    /**
     * Saves the given status to the shared preferences.
     *
     * @param key Preference key under which to save status.
     * @param status Status to save.
     */
    private void writeStatus(String key, PlaylistStatus status) {
        // This must use the same PREFERENCES_NAME as readStatus, or readers would never see the
        // status.
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);

        if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putString(key, status.name());
                    // commit writes synchronously, so readStatus called straight after setStatus
                    // sees the new value.
                    editor.commit();
                }
            }
    }


    /**
     * Setting null makes a later ACTION_EXPAND report ERROR_EXPANDING, and a later ACTION_SAVE
     * report ERROR_SAVING.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // The playlist is static, so it outlives a single service instance and stays shared
        // between the activity and later EXPAND or SAVE Intents.
        currentPlaylist = playlist;
    }

    /**
     * The result may be null before the first successful load or set.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs before any onStartCommand, so every broadcast sent from the worker thread
        // finds this set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is never cancelled on destroy, so a half-written playlist file is
        // avoided.
        if (status != PlaylistStatus.SAVING) {
            // Only a load that is running or pending is marked. A finished loader is left as it
            // is.
            if ((storage != null) && (storage.isRunning() || storage.isPending()))
                storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (expander != null) {
            // The expander is cancelled even while a save is running, because only the loader is
            // spared in that case.
            if (expander.isRunning() || expander.isPending())
                expander.cancel();
        }

        super.onDestroy();
    }




    /**
     * Handles ACTION_CANCEL right away, before the queued Intents, by cancelling the running load
     * or expansion and stopping the service. All Intents are then passed on to the
     * IntentService queue.
     *
     * @param intent Intent to process.
     * @param flags Additional data about the request.
     * @param startId Identifier for this particular request.
     * @return The value returned by {@link IntentService#onStartCommand(android.content.Intent, int, int)}.
     * @see IntentService#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // ACTION_CANCEL is acted on here on the main thread, before the worker queue is reached.
        // If it were left to onHandleIntent, it would wait behind the load or expand it is meant
        // to stop.
        if (intent != null)
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // Nothing in this class clears cancelled, so every Intent this instance handles
                // afterwards is reported as cancelled.
                cancelled = true;
                if (storage != null)
                    storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // stopSelf ends the service once the queue drains, so Intents started before the
                // cancel still reach onHandleIntent, where they see cancelled and report
                // CANCELLED.
                stopSelf();
            }

        // The cancel Intent is queued as well. onHandleIntent reaches it later and does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Call the proper method for the incoming Intent.
     *
     * @param intent An Intent containing the invocation data.
     * @see IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Null Intents are ignored and leave the status unchanged.
        if (intent != null) {
            final String action = intent.getAction();
              if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the file name is checked, so an invalid request goes from
                // LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only to Intents without the extra. createLoadIntent
                // always sends zero.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
                Playlist playlist;

                // A missing name is reported through ERROR, not PLAYLIST_NOT_LOADED, and
                // loadPlaylist is never called.
                if ((filename == null) || "".equals(filename))  {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Any cancel flag, whether the service-wide one, the loader's or a leftover
                    // expander's, turns the result into CANCELLED_LOADING, even if a playlist was
                    // loaded.
                    if (cancelled || ((storage != null) && storage.isCancelled()) ||
                            ((expander != null) && expander.isCancelled()))
                    {
                          setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // Stale, missing and unreadable files go out as NOT_LOADED with the status
                        // naming the reason, not as ERROR.
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whichever of STALE, NOT_FOUND or ERROR_LOADING
                        // loadPlaylist set.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else
                        if ((filename != null) && (playlist != null)) {
                        Intent broadcastIntent = new Intent();
                        // The loaded playlist becomes the current one for a later ACTION_EXPAND or
                        // ACTION_SAVE.
                        currentPlaylist = playlist;

                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        // Receivers get only the ID and file name. The playlist itself is reached
                        // through getCurrentPlaylist.
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is set before the null check, so a missing current playlist goes from
                // EXPANDING to ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);

                // The static field is read once, so a setCurrentPlaylist call during expansion
                // does not change what gets expanded.
                Playlist playlist = currentPlaylist;

                if (playlist != null) {
                    // The ID is kept so the error broadcasts below can name the playlist even when
                    // expansion yields nothing.
                    String playlistId = playlist.id;
                    // Zero is not a valid resource ID, so getStringArray throws
                    // Resources.NotFoundException if any of these four extras is missing.
                    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descrResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this check, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Resources resources;
                    Playlist expandedPlaylist;

                    // This flag is checked only before the expander exists. A cancel that arrives
                    // later is caught by expander.isCancelled below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expandedPlaylist = null;
                        // Returning here also skips saveAfterExpanding, so a cancelled expansion
                        // is never saved.
                        return;
                    } else if ((playlist == null) || ((resources = getResources()) == null))
                        expandedPlaylist = null;
                    else if ((expander = new Playlist.PlaylistExpander(playlist.id,playlist.title)) == null)
                        expandedPlaylist = null;
                    else {
                        String[] additionalTrackInfoFields = resources.getStringArray(filesResourceId);
                        String[] trackTitles = resources.getStringArray(titlesResourceId);
                        String[] descriptions = resources.getStringArray(descrResourceId);
                        String[] trackTypes = resources.getStringArray(trackTypesResourceId);

                        // The expander starts from the current playlist's items, index, position
                        // and settings, so playback state carries into the expanded copy.
                        expander.items = playlist.items;
                        expander.currentIndex = playlist.getCurrentIndex();
                        expander.position = playlist.position;
                        expander.settings = playlist.settings;

                        // The four arrays are passed to expand in the same order as they were
                        // read: files, titles, descriptions, track types.
                        expandedPlaylist = expander.expand(additionalTrackInfoFields, trackTitles,
                                descriptions, trackTypes).build();
                    }

                    // Cancellation is checked after expand has returned, so a cancel wins even
                    // when an expanded playlist was built.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is passed the expanded playlist, which also becomes
                        // currentPlaylist just below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                // currentPlaylist is replaced only on success. After a cancel or
                                // an error, the loaded, unexpanded playlist stays current.
                                currentPlaylist = expandedPlaylist;

                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                        // The save runs on the same worker thread, so the status goes from
                        // EXPANDED to SAVING and then SAVED. This is why isSavingOrExpanding
                        // checks both states.
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    } else {
                        // A null result from expansion ends up here, and no save is attempted.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // There is no playlist, so the error broadcast carries neither a file name nor
                    // an ID.
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set before the checks in savePlaylist, so even an invalid request
                // passes through SAVING before it reaches ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // This saves whatever is current, loaded or expanded. A missing file name or
                // playlist becomes ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else
              if (ACTION_CANCEL.equals(action)) {
               // Cancelling is handled in onStartCommand.
            }
        }
}


    /**
     * Sets status to the given status and saves in the shared preferences with key STATUS.
     *
     * @param status The status to save.
     * @see #writeStatus(String, PlaylistStatus)
     */
    private void setStatus(PlaylistStatus status) {
        // The field feeds the broadcast extras, while the preference serves readStatus in other
        // components.
        this.status = status;
        // The key must stay "STATUS", because readStatus looks up the same literal.
        writeStatus("STATUS", status);
    }



    /**
     * Indicates a playlist has been saved to a file. This is done with a {@link Intent}
     * containing {@link #BROADCAST_PLAYLIST_SAVED} as the action and {@link #EXTRA_FILENAME} with
     * the name of the file to which the playlist was saved.
     *
     * @param filename Name of file to which playlist has been saved.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This broadcast carries no status extra. Receivers that need the status read SAVED
        // through readStatus.
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }


}
