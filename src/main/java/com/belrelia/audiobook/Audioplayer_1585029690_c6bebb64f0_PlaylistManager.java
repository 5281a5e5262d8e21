/*
 * Runs playlist load, expand and save jobs one intent at a time on an IntentService worker thread.
 * It records each stage as a PlaylistStatus, both in a field and in private shared preferences,
 * and reports outcomes as local broadcasts. A fresh load or a successful expand stores its result
 * in the static currentPlaylist, which a later EXPAND or SAVE works on, so those two need a prior
 * LOAD or setCurrentPlaylist. ACTION_CANCEL is handled in onStartCommand on the main thread, so it
 * can mark the running loader or expander cancelled while onHandleIntent is still busy. Other
 * components poll progress through readStatus and the is-helpers.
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

public class Audioplayer_1585029690_c6bebb64f0_PlaylistManager extends IntentService {

    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile;
     * broadcastError copies its name into EXTRA_STATUS, so it must be set before each error
     * broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by ACTION_CANCEL and never cleared in this class, so after a cancel every later
     * LOAD or EXPAND handled by the same service instance reports a cancelled status.
     */
    private volatile boolean cancelled;
    /**
     * Point at the most recent loader or expander, so that onStartCommand and onDestroy, running
     * on the main thread, can cancel work the worker thread is doing.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcaster;

    /**
     * Static, so the loaded or expanded playlist outlives this service instance and is shared with
     * callers of getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Each action name starts with the string getPrefix returns.
     */
    protected static final String ACTION_LOAD = "com.belrelia.audiobook.Audioplayer_1585029690_c6bebb64f0.PlaylistManager.action.LOAD";
    protected static final String ACTION_EXPAND = "com.belrelia.audiobook.Audioplayer_1585029690_c6bebb64f0.PlaylistManager.action.EXPAND";
    protected static final String ACTION_SAVE = "com.belrelia.audiobook.Audioplayer_1585029690_c6bebb64f0.PlaylistManager.action.SAVE";
    protected static final String ACTION_CANCEL = "com.belrelia.audiobook.Audioplayer_1585029690_c6bebb64f0.PlaylistManager.action.CANCEL";

    /**
     * Outcome broadcasts, all sent through LocalBroadcastManager, so only receivers in this app
     * process get them.
     */
    protected static final String PLAYLIST_LOADED = "com.belrelia.audiobook.Audioplayer_1585029690_c6bebb64f0.PlaylistManager.broadcast.PLAYLIST_LOADED";
    protected static final String PLAYLIST_NOT_LOADED = "com.belrelia.audiobook.Audioplayer_1585029690_c6bebb64f0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    protected static final String PLAYLIST_EXPANDED = "com.belrelia.audiobook.Audioplayer_1585029690_c6bebb64f0.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    protected static final String PLAYLIST_SAVED = "com.belrelia.audiobook.Audioplayer_1585029690_c6bebb64f0.PlaylistManager.broadcast.PLAYLIST_SAVED";

    protected static final String ERROR = "com.belrelia.audiobook.Audioplayer_1585029690_c6bebb64f0.PlaylistManager.broadcast.ERROR";

    /**
     * Milliseconds
     */
    protected static final String EXTRA_MAX_AGE = "com.belrelia.audiobook.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Extra keys use a shorter prefix than the actions and broadcasts, so getPrefix cannot be used
     * to build them.
     */
    protected static final String EXTRA_FILENAME = "com.belrelia.audiobook.PlaylistManager.extra.FILENAME";
    protected static final String EXTRA_TITLES_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.TITLES_RES_ID";
    protected static final String EXTRA_FILES_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.FILES_RES_ID";
    protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    protected static final String EXTRA_PLAYLIST_ID = "com.belrelia.audiobook.PlaylistManager.extra.PLAYLIST_ID";
    protected static final String EXTRA_STATUS = "com.belrelia.audiobook.PlaylistManager.extra.STATUS";

    /**
     * Read only by ACTION_EXPAND; when true, the expanded playlist is also written to
     * EXTRA_FILENAME.
     */
    protected static final String EXTRA_SAVE = "com.belrelia.audiobook.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static String getPrefix() {
        return "com.belrelia.audiobook.Audioplayer_1585029690_c6bebb64f0.PlaylistManager.";
    }

    /**
     * The name passed to IntentService labels its worker thread.
     */
    public Audioplayer_1585029690_c6bebb64f0_PlaylistManager() {
        super("Audioplayer_1585029690_c6bebb64f0_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onCreate runs before any onHandleIntent call, so every broadcast
        // path can use it.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left running; in any other status a running or
        // pending loader is marked cancelled.
        if (this.status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status.
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued for the worker, which is how a cancel
     * reaches work already in progress.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // The cancel intent is still passed to super below and queued, but onHandleIntent
                // has no branch for ACTION_CANCEL, so it does nothing there.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the worker thread, one intent at a time in arrival order; an intent with a null or
     * unknown action falls through every branch.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // LOADING is stored first, so isLoadingOrExpanding reports true for the whole
                // load; loadPlaylist replaces it with FRESH, STALE, NOT_FOUND or ERROR_LOADING, or
                // leaves it when the loader is cancelled.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default allows 60 * 60 * 1000 * 24 = 86,400,000 ms; createLoadIntent sends 0
                // instead, which turns the age check off.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 60 * 60 * 1000 * 24); // 24 hours

                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {

                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Checked after loading, so a cancel during a successful load still discards
                    // the result; an expander cancelled during an earlier EXPAND in the same
                    // instance also makes this load count as cancelled.
                    if (this.cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Only a fresh playlist is stored; PLAYLIST_LOADED carries the
                            // filename and playlist id, not the playlist itself, so receivers
                            // fetch it with getCurrentPlaylist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    } else {
                        // Reached when loadPlaylist returned null without a cancel; EXTRA_STATUS
                        // carries the status it set, for example STALE for a file older than
                        // maxAge or NOT_FOUND for a missing one.
                        Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcast);
                    }
                } else {
                    // The error broadcast carries the filename only when it is non-null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local, so the job works on one playlist even if
                // setCurrentPlaylist replaces the static field meanwhile.
                final Playlist playlistToExpand = currentPlaylist;

                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlistToExpandId = playlistToExpand.id;

                // Callers must supply all four string-array resource ids; a missing extra yields
                // 0, which is never a valid resource id.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs EXTRA_SAVE true and a filename other than the empty string; a null
                // filename still passes this test, and savePlaylist then reports ERROR_SAVING.
                final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE, false);

                Playlist expandedPlaylist = null;

                // Checked before any work, so an expand queued after a cancel never starts.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else {

                    final Resources resources = getResources();

                    if (resources != null && playlistToExpand != null) {

                        // Stored in the field before expanding, so a cancel arriving on the main
                        // thread can reach this expander.
                        playlistExpander =
                                new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);

                        if (playlistExpander != null) {

                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Only the id and title go through the constructor; category, author,
                            // description and image URL are copied here so the expanded playlist
                            // keeps them.
                            playlistExpander.category = playlistToExpand.category;
                            playlistExpander.author = playlistToExpand.author;
                            playlistExpander.description = playlistToExpand.description;
                            playlistExpander.imageUrl = playlistToExpand.imageUrl;

                            expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel that lands during expand overrides a built result: nothing is stored,
                // published or saved.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpandId);
                    return;
                }

                // On success the order is: status EXPANDED, AudioService notified, currentPlaylist
                // replaced and PLAYLIST_EXPANDED sent, then the optional save, which moves the
                // status to SAVING and then SAVED or ERROR_SAVING.
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // This passes the expanded playlist, so the audio service sees the new tracks.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }

                    if (save) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistToExpandId);
                }

            } else if (ACTION_SAVE.equals(action)) {

                // savePlaylist sets SAVING again itself; a null current playlist or a null or
                // empty filename goes straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(
                        currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME)
                );
            }

        }

    }

    /**
     * Loads filename through a new PlaylistLoader and returns the playlist only when it loaded,
     * was not cancelled and is fresh enough; every other outcome returns null, with the reason
     * left in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        Playlist.PlaylistLoader playlistLoader = new Playlist.PlaylistLoader();

        // Published before load starts, so onStartCommand or onDestroy can cancel this run.
        this.playlistLoader = playlistLoader;

        if (playlistLoader != null) {
            try {
                // Now is taken before load, so time spent reading the file does not count toward
                // the age.
                long now = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                // A cancelled loader that did not fail leaves the status at LOADING;
                // onHandleIntent then sees the cancel and sets CANCELLED_LOADING.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    // nothing is returned when the loader was cancelled or failed
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Age in ms of the loaded data, measured from the loader's timestamp; it is
                    // negative when that timestamp is ahead of now.
                    long age = now - playlistLoader.timestamp;

                    // A maxAge of 0 or less accepts any age. Otherwise the age must lie between 0
                    // and maxAge: with maxAge 86,400,000, a file 90,000,000 ms old is STALE, and
                    // one stamped in the future is STALE too.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = playlistLoader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears of the playlist here, before onHandleIntent checks
                        // for a cancel, so it can be told of a load that is then reported as
                        // cancelled.
                        AudioService.onPlaylistLoaded(playlist);

                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }

            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before IOException, its superclass, so a missing
                // file is NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes playlist to filename with a PlaylistLoader built around it. Only a completed save
     * sets SAVED, broadcasts PLAYLIST_SAVED and returns early. A null playlist, a null or empty
     * filename, or an IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            Playlist.PlaylistLoader playlistLoader = new Playlist.PlaylistLoader(playlist);

            // Stored so that ACTION_CANCEL, which does not check the status, can still mark it
            // cancelled; onDestroy skips it while the status is SAVING.
            this.playlistLoader = playlistLoader;

            if (playlistLoader == null) {
                return;
            }

            try {

                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null);

    }

    /**
     * Builds a LOAD intent with max age 0, so the stored file is used however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1585029690_c6bebb64f0_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);

        return intent;
    }

    /**
     * Every status change is written through to shared preferences, so other components can read
     * it with readStatus while this service works on its own thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus("STATUS", status);
    }

    /**
     * Reads the status last written by setStatus; with no stored value, as before the first job,
     * it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.belrelia.audiobook.Audioplayer_1585029690_c6bebb64f0.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * commit writes synchronously, so the stored status is in place before the worker moves on to
     * the next step or broadcast.
     */
    private void writeStatus(final String key, final PlaylistStatus value) {

        final SharedPreferences prefs = getSharedPreferences(
                "com.belrelia.audiobook.Audioplayer_1585029690_c6bebb64f0.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Sends ERROR with the current status name, so callers set the status first; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Returns the playlist last stored by a fresh load, an expand or setCurrentPlaylist, or null
     * if none has been stored.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These helpers read the persisted status rather than the field, so any component holding a
     * ContextWrapper can use them without a reference to this service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
}
