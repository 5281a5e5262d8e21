/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * field and in private shared preferences, so other components can poll it through the static
 * readStatus helpers even when the service is not running. The static currentPlaylist ties the
 * actions together: a successful load sets it, expand reads it and replaces it with the expanded
 * copy, and save writes it out. Expand and save therefore need an earlier load or
 * setCurrentPlaylist call. Cancel intents are handled on the main thread in onStartCommand, which
 * sets flags that the worker checks after each load or expand.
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

public class Podcast_1586764447_410064de55_PlaylistManager extends IntentService {
    private final static String app_prefix = "com.belrelia.audiobook.Podcast_1586764447_410064de55";
    private static final String classname = Podcast_1586764447_410064de55_PlaylistManager.class.getSimpleName();
    private static final String action_prefix = app_prefix + ".PlaylistManager.";
    /**
     * Extra keys use a shorter prefix than actions, so senders must build extras from these
     * constants rather than from action_prefix.
     */
    private static final String extra_prefix = "com.belrelia.audiobook.PlaylistManager.";
    public static final String action_load = action_prefix + "action.LOAD";
    /**
     * createLoadIntent stores 0 here, which turns off the age check; when the extra is absent,
     * onHandleIntent falls back to one day.
     */
    private final static String extra_maxagemillisecs = extra_prefix + "extra.MAX_AGE_MILLISECS";
    public final static String extra_status = extra_prefix + "extra.STATUS";
    public final static String extra_filename = extra_prefix + "extra.FILENAME";
    final static String extra_playlist_id = extra_prefix + "extra.PLAYLIST_ID";
    private final static String extra_save = extra_prefix + "extra.SAVE_AFTER_EXPANDING";
    private final static String action_expand = action_prefix + "action.EXPAND";
    private final static String action_save = action_prefix + "action.SAVE";
    private final static String extra_resid_files = extra_prefix + "extra.FILES_RES_ID";
    private final static String extra_resid_titles = extra_prefix + "extra.TITLES_RES_ID";
    private final static String extra_resid_descriptions = extra_prefix + "extra.DESCRIPTIONS_RES_ID";
    private final static String extra_resid_track_types = extra_prefix + "extra.TRACK_TYPES_RES_ID";
    private final static String action_cancel = action_prefix + "action.CANCEL";
    /**
     * The single preference key holding the name of the latest status, stored in the file named by
     * shared_preferences_name.
     */
    private final static String status_key = "STATUS";
    private final static String shared_preferences_name = app_prefix + ".PlaylistManager";
    private final static String action_playlist_loaded = action_prefix + "broadcast.PLAYLIST_LOADED";
    private final static String action_playlist_not_loaded = action_prefix + "broadcast.PLAYLIST_NOT_LOADED";
    final static String action_error = action_prefix + "broadcast.ERROR";
    private final static String action_playlist_expanded = action_prefix + "broadcast.PLAYLIST_EXPANDED";
    private final static String action_playlist_saved = action_prefix + "broadcast.PLAYLIST_SAVED";
    /**
     * Static so the playlist outlives each service instance, because an IntentService stops once
     * its queue is empty.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand sets it on the main thread while the worker thread reads it;
     * nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * Volatile for the same reason as cancelled: onStartCommand and onDestroy cancel whichever
     * loader or expander the worker is using at that moment.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    public Podcast_1586764447_410064de55_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(classname);
    }

    /**
     * Builds a load request with max age 0, so loadPlaylist accepts the stored playlist however
     * old it is.
     */
    static Intent createLoadIntent(final Context context, final String input_urlOrFilename) {
        Intent intent = new Intent(action_load, null, context, Podcast_1586764447_410064de55_PlaylistManager.class);
        intent.putExtra(extra_filename, input_urlOrFilename);
        intent.putExtra(extra_maxagemillisecs, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return action_prefix;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns a playlist only if the load neither failed nor was cancelled and the file is fresh
     * enough; otherwise it returns null with the status set to STALE, ERROR_LOADING or NOT_FOUND.
     * A load that was cancelled without failing leaves the status at LOADING, and the caller
     * detects the cancellation from the loader.
     */
    private Playlist loadPlaylist(final String input_urlOrFilename, long max_age_millisecs) {
        Playlist playlist = null;
        if ((loader = new Playlist.PlaylistLoader()) != null) {
            try {
                // Age is measured from the start of the request. Example: max 86,400,000 ms and a
                // timestamp two days old give an age of 172,800,000, which is STALE. A timestamp
                // in the future gives a negative age, which also counts as stale unless max is 0
                // or less.
                long now = System.currentTimeMillis();
                loader.load(this, input_urlOrFilename); // might throw exception
                long age = now - loader.timestamp;
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    if (max_age_millisecs <= 0 || (age >= 0 && age <= max_age_millisecs)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist before onHandleIntent broadcasts
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * The do/while(false) lets break skip the rest. A null playlist or a null or empty name
     * broadcasts an error that carries the name only when it is non-null. The save goes through a
     * new PlaylistLoader that replaces the loader field; onDestroy skips cancelling it while the
     * status is SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String playlistFileName) {
        do {
            if (playlist == null || playlistFileName == null || "".equals(playlistFileName)) {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(playlistFileName, null);
                break;
            }
            setStatus(PlaylistStatus.SAVING);
            if ((loader = new Playlist.PlaylistLoader(playlist)) == null) {
                break;
            }
            try {
                loader.save(this, playlistFileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(playlistFileName);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(playlistFileName, null);
            }
        } while (false);
    }

    /**
     * The field supplies the status that broadcasts report, and the stored copy is what readStatus
     * returns to other components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(status_key, status);
    }

    private void broadcastSaved(String playlistFileName) {
        Intent intent = new Intent();
        intent.setAction(action_playlist_saved);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(extra_filename, playlistFileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void writeStatus(final String key, final PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(shared_preferences_name,
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor;
            if ((editor = sharedPreferences.edit()) != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made right after this returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Reports the status currently held in the field, so each caller calls setStatus first. The
     * filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(final String playlistFileName, final String playlist_id) {
        Intent intent = new Intent();
        intent.setAction(action_error);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(extra_status, status.name());
        if (playlistFileName != null) {
            intent.putExtra(extra_filename, playlistFileName);
        }
        if (playlist_id != null) {
            intent.putExtra(extra_playlist_id, playlist_id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Enum valueOf throws if the stored string
     * is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(shared_preferences_name,
                MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(status_key)) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(status_key,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here so it exists before onHandleIntent runs, since every broadcast goes through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An active load is cancelled, but a save is left running so the playlist file is not cut
        // off partway through.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            do {
                //
                // Incoming action to load playlist from the given filename. Check the age of
                // the downloaded file against the maximum age in milliseconds specified in the extra.
                //
                if (action_load.equals(action)) {
                    setStatus(PlaylistStatus.LOADING);
                    final String input_url_or_filename = intent.getStringExtra(extra_filename);
                    // The default is 1000×60×60×24 = 86,400,000 ms, i.e. one day.
                    final long max_age_millisecs = intent.getLongExtra(extra_maxagemillisecs,
                            1000L*60L*60L*24L);
                    Playlist playlist = null;
                    if (input_url_or_filename !=  null && !"".equals(input_url_or_filename)) {
                        playlist = loadPlaylist(input_url_or_filename, max_age_millisecs);
                        // Cancellation is checked first, so a playlist that finished loading is
                        // still reported as CANCELLED_LOADING if a cancel arrived in the meantime.
                        if (cancelled ||
                        (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(input_url_or_filename, null);
                        }
                        else if (playlist != null) {
                            if (playlist != null) {
                                Intent intent_loaded = new Intent();
                                intent_loaded.setAction(action_playlist_loaded);
                                intent_loaded.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before the broadcast so that receivers calling
                                // getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;
                                intent_loaded.putExtra(extra_filename, input_url_or_filename);
                                intent_loaded.putExtra(extra_playlist_id, playlist.id);
                                broadcastManager.sendBroadcast(intent_loaded);
                            }
                        }
                        else {
                            // The status extra gives the reason the load produced nothing, such as
                            // STALE or NOT_FOUND.
                            Intent intent_not_loaded = new Intent();
                            intent_not_loaded.setAction(action_playlist_not_loaded);
                            intent_not_loaded.addCategory(Intent.CATEGORY_DEFAULT);
                            intent_not_loaded.putExtra(extra_status, status.name());
                            intent_not_loaded.putExtra(extra_filename, input_url_or_filename);
                            broadcastManager.sendBroadcast(intent_not_loaded);
                        }
                    }
                    else {
                        // A missing or empty filename fails at once, without touching the loader.
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        broadcastError(input_url_or_filename, null);
                    }
                }
                //
                // Incoming action to expand the current playlist in the current resources.
                // The expanded playlist will be set to the current playlist, broadcast as
                // $action_playlist_expanded and optionally be saved to a playlist file.
                //
                else if (action_expand.equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);
                    final String playlistFileName;
                    Playlist playlist = currentPlaylist;
                    final String playlist_id;
                    if (playlist != null) {
                        playlist_id = playlist.id;
                        // Resource ids of string arrays that hold the clip files, titles,
                        // descriptions and track types; each defaults to 0 when the sender omits
                        // it.
                        final int resId_files = intent.getIntExtra(extra_resid_files, 0);
                        final int resId_titles = intent.getIntExtra(extra_resid_titles, 0);
                        final int resId_descriptions = intent.getIntExtra(extra_resid_descriptions, 0);
                        final int resId_track_types = intent.getIntExtra(extra_resid_track_types, 0);
                        playlistFileName = intent.getStringExtra(extra_filename);
                        // Saving needs the flag and a non-empty name; a null name passes this
                        // test, and savePlaylist then reports ERROR_SAVING.
                        final boolean saveAfterExpanding = !"".equals(playlistFileName)
                                && intent.getBooleanExtra(extra_save, false);
                        Playlist newPlaylist = null;
                        do {
                            // A cancel that arrived before expansion started returns at once,
                            // skipping the expansion and the save.
                            if (cancelled) {
                                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                broadcastError(null, playlist.id);
                                return;
                            }
                            if (playlist == null)
                                break;
                            Resources resources = null;
                            if ((resources = getResources()) != null) {
                                if ((expander = new Playlist.PlaylistExpander(playlist.id, playlist.title)) != null) {
                                    String[] audio_clip_files = resources.getStringArray(resId_files);
                                    String[] audio_clip_titles = resources.getStringArray(resId_titles);
                                    String[] audio_clip_descriptions = resources.getStringArray(resId_descriptions);
                                    String[] audio_clip_trackTypes = resources.getStringArray(resId_track_types);
                                    // The new playlist keeps the original's author, description,
                                    // image and category, because they are copied onto the
                                    // expander before it builds.
                                    expander.author = playlist.author;
                                    expander.description = playlist.description;
                                    expander.imageUrl = playlist.imageUrl;
                                    expander.category = playlist.category;
                                    newPlaylist = expander.expand(audio_clip_files, audio_clip_titles,
                                            audio_clip_descriptions, audio_clip_trackTypes)
                                            .build(); // might throw exception
                                }
                            }
                        } while (false);
                        // Checked after building, so a cancel that lands during expand discards
                        // the result, even when newPlaylist was built.
                        if (expander != null && expander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlist_id);
                        }
                        else {
                            if (newPlaylist == null) {
                                setStatus(PlaylistStatus.ERROR_EXPANDING);
                                broadcastError(null, playlist_id);
                                // Leaves the outer do/while, so nothing is broadcast as expanded
                                // and nothing is saved.
                                break;
                            }
                            setStatus(PlaylistStatus.EXPANDED);

                            // expanded playlist handed to AudioService and broadcast
                            AudioService.onPlaylistExpanded(newPlaylist);
                            if (newPlaylist != null) {
                                Intent intent_expanded = new Intent();
                                intent_expanded.setAction(action_playlist_expanded);
                                intent_expanded.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before the broadcast so that receivers and a later save
                                // action work on the expanded playlist.
                                currentPlaylist = newPlaylist;
                                intent_expanded.putExtra(extra_playlist_id, newPlaylist.id);
                                broadcastManager.sendBroadcast(intent_expanded);
                            }
                            if (saveAfterExpanding) {
                                savePlaylist(newPlaylist, playlistFileName);
                            }
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    }
                }
                //
                // Incoming action to save the current playlist to playlistFileName.
                // Broadcasts a $action_playlist_saved intent on success.
                //
                else if (action_save.equals(action)) {
                    // SAVING is set before the checks in savePlaylist, which may then switch it to
                    // ERROR_SAVING.
                    setStatus(PlaylistStatus.SAVING);
                    String playlistFileName = intent.getStringExtra(extra_filename);
                    savePlaylist(currentPlaylist, playlistFileName);
                }
                //
                // Handle action_cancel in onStartCommand()
                //
                else if (action_cancel.equals(action)) {
                }
            } while (false);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        do {
            if (intent == null) {
                break;
            }
            final String action = intent.getAction();
            if (action_cancel.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        } while (false);
        return super.onStartCommand(intent, flags, startId);
    }
}
