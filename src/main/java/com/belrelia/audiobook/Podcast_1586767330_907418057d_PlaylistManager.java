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
 * IntentService that loads, expands and saves the one shared Playlist on a worker thread, one
 * intent at a time, and reports each outcome through local broadcasts. Its status is also written
 * to shared preferences, so other components can read it with readStatus.
 */
public class Podcast_1586767330_907418057d_PlaylistManager extends IntentService {

    /** The action ID of the Intent which is used to load up the Playlist from its file */
    static final String ACTION_LOAD = "com.belrelia.audiobook.Podcast_1586767330_907418057d.PlaylistManager.action.LOAD";
    /** The action ID of the Intent which is used to save the shared Playlist to a file */
    static final String ACTION_SAVE = "com.belrelia.audiobook.Podcast_1586767330_907418057d.PlaylistManager.action.SAVE";
    /** The action ID of the Intent which is used to expand the Playlist in memory */
    static final String ACTION_EXPAND = "com.belrelia.audiobook.Podcast_1586767330_907418057d.PlaylistManager.action.EXPAND";
    /** The action ID of the Intent which cancels any load or expansion in progress */
    static final String ACTION_CANCEL = "com.belrelia.audiobook.Podcast_1586767330_907418057d.PlaylistManager.action.CANCEL";
    /** The broadcast ID sent back to the calling activity after a successful call to ACTION_LOAD */
    static final String BROADCAST_PLAYLIST_LOADED = "com.belrelia.audiobook.Podcast_1586767330_907418057d.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /** The broadcast ID sent back to the calling activity after a failed call to ACTION_LOAD */
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.belrelia.audiobook.Podcast_1586767330_907418057d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /** The broadcast ID sent back to the calling activity after a successful call to ACTION_SAVE */
    static final String BROADCAST_PLAYLIST_SAVED = "com.belrelia.audiobook.Podcast_1586767330_907418057d.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /** The broadcast ID sent back to the calling activity after a successful call to ACTION_EXPAND */
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.belrelia.audiobook.Podcast_1586767330_907418057d.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /** The broadcast ID sent back to the calling activity after a failed call to any ACTION */
    static final String BROADCAST_ERROR = "com.belrelia.audiobook.Podcast_1586767330_907418057d.PlaylistManager.broadcast.ERROR";

    /** The file containing the serialized playlist information to either load or save */
    private static final String EXTRA_FILENAME = "com.belrelia.audiobook.PlaylistManager.extra.FILENAME";
    /** The ID of the Playlist sent to the calling activity */
    private static final String EXTRA_PLAYLIST_ID = "com.belrelia.audiobook.PlaylistManager.extra.PLAYLIST_ID";
    /** The current PlaylistStatus name sent with failure broadcasts */
    private static final String EXTRA_STATUS = "com.belrelia.audiobook.PlaylistManager.extra.STATUS";
    /** The maximum age of a playlist file in milliseconds */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.belrelia.audiobook.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** The string array resource ID holding the track files */
    private static final String EXTRA_FILES_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.FILES_RES_ID";
    /** The string array resource ID holding the track titles */
    private static final String EXTRA_TITLES_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.TITLES_RES_ID";
    /** The string array resource ID holding the track descriptions */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /** The string array resource ID holding the track types */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** Whether to save the Playlist to the local storage system after it has been expanded */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belrelia.audiobook.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * One day in milliseconds (24 * 60 * 60 * 1000). A load intent uses this limit only when it
     * carries no max-age extra.
     */
    private static final long DEFAULT_EXPIRY = 86400000;

    /**
     * Static, so it outlives each service instance and can be read with getSharedPlaylist after
     * the service stops.
     */
    private static Playlist sharedPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and mark it cancelled
     * while the worker thread is still using it.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by ACTION_CANCEL and never cleared, so every later load or expand on this instance
     * is also reported as cancelled.
     */
    private volatile boolean cancelled;

    public Podcast_1586767330_907418057d_PlaylistManager() {
        super("Podcast_1586767330_907418057d_PlaylistManager");
    }

    /**
     * Builds a load intent with a max age of 0, which turns off the staleness check, so an old
     * file still loads.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent loadIntent = new Intent(
                Podcast_1586767330_907418057d_PlaylistManager.ACTION_LOAD,
                null,
                context,
                Podcast_1586767330_907418057d_PlaylistManager.class
        );
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Loads a Playlist from a file, recording its status as it goes
     *
     * @param filename the file holding the serialized Playlist
     * @param maxAgeMillis the maximum age of the file, or 0 or less for no limit
     * @return a Playlist or null if one couldn't be deserialized
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;

        // A fresh loader for each call, so onStartCommand and onDestroy always cancel the
        // operation now running.
        store = new Playlist.PlaylistLoader();
        if (store != null) {
            try {
                // Taken before the read, so the time spent reading the file does not count toward
                // its age.
                final long now = System.currentTimeMillis();

                store.load(this, filename);

                // if neither cancelled nor failed, get the saved Playlist unless it is too old
                if (!store.isCancelled() && !store.hasFailed()) {
                    final long age = now - store.timestamp;
                    // A negative age means the saved timestamp is in the future. Like an over-age
                    // file, it is reported as STALE when a limit is set, and no Playlist is
                    // returned. Example: with a limit of 86400000, a file saved 90000000 ms ago is
                    // stale.
                    if (maxAgeMillis > 0 && (age<0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnfe) {
                // Checked before IOException because FileNotFoundException is a subclass of it.
                // The order keeps a missing file reported as NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status that the last operation wrote, from any process component. Returns UNKNOWN
     * when nothing has been written yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.belrelia.audiobook.Podcast_1586767330_907418057d.PlaylistManager",
                Context.MODE_PRIVATE
        );
        if ((prefs != null) && prefs.contains("STATUS")) {
            // valueOf throws if the stored name no longer matches a PlaylistStatus constant.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefix() { return "com.belrelia.audiobook.Podcast_1586767330_907418057d.PlaylistManager."; }

    static void setSharedPlaylist(Playlist newShared) {
        sharedPlaylist = newShared;
    }

    /**
     * Saves a Playlist to a file while sending intents to any registered
     * receivers to notify them of its status
     *
     * @param playlist the Playlist Object to save
     * @param filename the file to write the Playlist to
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistLoader(playlist);
            if (store == null) {
                return;
            }
            try {
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        //Treat anything else as unrecoverable
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the in-memory field and the preference together, so the static is* checks agree with
     * this instance.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        writeStatusPref("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void writeStatusPref(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(
                "com.belrelia.audiobook.Podcast_1586767330_907418057d.PlaylistManager",
                Context.MODE_PRIVATE
        );
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit is synchronous, so another component that reads the status right after
                // this call sees the new value.
                editor.commit();
            }
        }

    }

    /**
     * The current status name is always included, so receivers can tell which operation failed.
     * The filename and ID are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) { broadcastIntent.putExtra(EXTRA_FILENAME, filename); }
        if (playlistId != null) { broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    };

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    };

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any load still in progress unless a save is running,
        // and any expansion still in progress
        if (this.status != PlaylistStatus.SAVING) {
            // The load is cancelled by setting its state directly, and only while it is pending or
            // running.
            if (store != null && (store.isPending() || store.isRunning())) {
                store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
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
            if (ACTION_LOAD.equals(action)) {
                // Written before validation, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_EXPIRY);

                // Must be a filename, must be a valid filename
                if ((filename == null || "".equals(filename))){
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // The cancel check comes before the null check, so a cancelled load is always
                    // reported as CANCELLED_LOADING, even if a Playlist came back.
                    if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (playlist != null) {
                            if (playlist != null) {

                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared Playlist is replaced before the broadcast is sent, so
                                // receivers that call getSharedPlaylist get the new one.
                                sharedPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Covers STALE, NOT_FOUND and ERROR_LOADING. The status extra tells
                            // them apart.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist playlist = null;

                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so a concurrent setSharedPlaylist cannot change the
                // source partway through the expansion.
                final Playlist original = sharedPlaylist;

                if (original != null) {
                    String playlistId = original.id;

                    // Each resource ID defaults to 0 when its extra is missing, and getStringArray
                    // throws Resources.NotFoundException for 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty check here, but savePlaylist later rejects
                    // it and sends a save error.
                    final boolean saveAfter = (!"".equals(filename) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    }
                    else {
                        if (original != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                expander = new Playlist.PlaylistExpander(original.id, original.title);
                                if (expander != null) {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] types = resources.getStringArray(trackTypesResId);

                                    // Copies the playlist-level metadata, so the expanded Playlist
                                    // keeps the original's details along with the added tracks.
                                    expander.author = original.author;
                                    expander.imageUrl = original.imageUrl;
                                    expander.description = original.description;
                                    expander.category = original.category;
                                    playlist = expander.expand(files, titles, descriptions, types).build();
                                }
                            }
                        }
                    }

                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            AudioService.onPlaylistExpanded(playlist);

                            if (playlist != null) {

                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // As with loading, the shared Playlist is replaced before the
                                // broadcast is sent.
                                sharedPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            if (saveAfter)
                            {
                                // Runs after EXPANDED has been broadcast, so a save failure sends
                                // a separate error broadcast and does not undo the expansion.
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever Playlist is shared at this moment. If none has been loaded or
                // expanded, savePlaylist reports ERROR_SAVING.
                savePlaylist(sharedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here, on the main thread, because onHandleIntent runs intents one
            // at a time and would only reach it after the running load or expand had finished.
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (store != null) { store.state = Playlist.PlaylistLoader.LoadState.CANCELLED; }
                if (expander != null) { expander.cancel(); }
                stopSelf();
            }
        }

        // The cancel intent is still queued, but onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
