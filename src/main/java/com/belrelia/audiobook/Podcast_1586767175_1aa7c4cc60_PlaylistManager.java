/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. LOAD reads a stored playlist through a
 * PlaylistLoader, rejects it when it is older than a maximum age, and keeps the result in a static
 * field. EXPAND builds a larger playlist from that stored one plus four string-array resources,
 * and can then save it. Every status change goes through setStatus, which also writes the status
 * to private shared preferences so the static helpers can report progress to other components. A
 * CANCEL intent is acted on in onStartCommand on the main thread, where it flags the running
 * loader or expander while onHandleIntent is still busy.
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

public class Podcast_1586767175_1aa7c4cc60_PlaylistManager extends IntentService {
    /**
     * Actions handled by onHandleIntent. CANCEL is also passed on to the queue, where
     * onHandleIntent does nothing with it.
     */
    public static final String LOAD = "com.belrelia.audiobook.Podcast_1586767175_1aa7c4cc60.PlaylistManager.action.LOAD";
    public static final String EXPAND = "com.belrelia.audiobook.Podcast_1586767175_1aa7c4cc60.PlaylistManager.action.EXPAND";
    public static final String SAVE = "com.belrelia.audiobook.Podcast_1586767175_1aa7c4cc60.PlaylistManager.action.SAVE";
    public static final String CANCEL = "com.belrelia.audiobook.Podcast_1586767175_1aa7c4cc60.PlaylistManager.action.CANCEL";
    public static final String FILENAME = "com.belrelia.audiobook.PlaylistManager.extra.FILENAME";
    public static final String FILES_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.FILES_RES_ID";
    public static final String TITLES_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String SAVE_AFTER_EXPANDING = "com.belrelia.audiobook.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * A value of zero or below turns off the staleness check in loadPlaylist. When the extra is
     * absent, onHandleIntent uses its one-day default.
     */
    public static final String MAX_AGE_MILLISECS = "com.belrelia.audiobook.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String PLAYLIST_ID = "com.belrelia.audiobook.PlaylistManager.extra.PLAYLIST_ID";
    public static final String STATUS = "com.belrelia.audiobook.PlaylistManager.extra.STATUS";

    /**
     * ERROR and PLAYLIST_NOT_LOADED always carry STATUS, the name of the status at the time of
     * sending.
     */
    public static final String ERROR = "com.belrelia.audiobook.Podcast_1586767175_1aa7c4cc60.PlaylistManager.broadcast.ERROR";
    public static final String PLAYLIST_LOADED
            = "com.belrelia.audiobook.Podcast_1586767175_1aa7c4cc60.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED
            = "com.belrelia.audiobook.Podcast_1586767175_1aa7c4cc60.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED
            = "com.belrelia.audiobook.Podcast_1586767175_1aa7c4cc60.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED
            = "com.belrelia.audiobook.Podcast_1586767175_1aa7c4cc60.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * The status is stored in this preferences file under the key "STATUS".
     */
    private static final String PREFS_NAME
            = "com.belrelia.audiobook.Podcast_1586767175_1aa7c4cc60.PlaylistManager";
    /**
     * Set on the main thread in onStartCommand and read on the worker thread, which is why it is
     * volatile.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader of the last load or the last save, because savePlaylist replaces it, so
     * onDestroy and CANCEL act on whichever ran last.
     */
    private volatile Playlist.PlaylistLoader mLoader;
    private volatile Playlist.PlaylistExpander mExpander;

    // The playlist most recently loaded or expanded
    private static Playlist mPlaylist;
    /**
     * In-memory copy of the last status written. Broadcasts report this copy rather than
     * re-reading preferences.
     */
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;

    public Podcast_1586767175_1aa7c4cc60_PlaylistManager() {
        super("Podcast_1586767175_1aa7c4cc60_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD, null, context, Podcast_1586767175_1aa7c4cc60_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        // A max age of 0 turns off the age check, so a load built here accepts a stored playlist
        // of any age.
        intent.putExtra(MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /** Never returns null, but returns only the UNKNOWN enum value until something
     *    is read from shared preferences.
     * @param context the parent context of this object
     * @return the status in shared preferences
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                                                               Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException if the stored string matches no PlaylistStatus
        // constant.
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                                              PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Matches the start of every action, broadcast and preferences name above, but not the extra
     * keys, which lack the podcast segment.
     */
    public static String getPrefix() {
        return "com.belrelia.audiobook.Podcast_1586767175_1aa7c4cc60.PlaylistManager.";
    }

    /**
     * Static, so the playlist is shared across service instances and callers. It stays null until
     * a load succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return mPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        mPlaylist = playlist;
    }

    /**
     * These helpers read the persisted status, so any component with a context can check progress
     * without binding to the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is delivered, so every broadcast helper can use it without a null
        // check.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader still pending or running is marked CANCELLED unless the status is SAVING, which
        // leaves a loader being used for a save untouched.
        if (mStatus != PlaylistStatus.SAVING
                && mLoader != null
                && (mLoader.isPending()
                    || mLoader.isRunning())) {
            mLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (mExpander != null && (mExpander.isPending() || mExpander.isRunning()))
            mExpander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD.equals(action)) {
                // Set before any work so that isLoadingOrExpanding reports LOADING for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME);
                // defaults to one day
                long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS,
                                                        86400000L);
                // A missing filename sends ERROR without a FILENAME extra, because broadcastError
                // skips null. An empty filename sends it with "".
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Checked after the load, so even a loaded playlist is discarded once a cancel has
                // arrived. A cancelled expander left over from an earlier EXPAND also counts.
                if (cancelled
                        || (mLoader != null && mLoader.isCancelled())
                        || (mExpander != null && mExpander.isCancelled())
                            ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast, so a receiver that calls getCurrentPlaylist
                    // gets this playlist.
                    mPlaylist = playlist;
                    broadcastIntent.putExtra(FILENAME, filename);
                    broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast (broadcastIntent);
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // STATUS tells receivers why nothing loaded, for example NOT_FOUND, STALE or
                    // ERROR_LOADING as set in loadPlaylist.
                    broadcastIntent.putExtra(STATUS, mStatus.name());
                    broadcastIntent.putExtra(FILENAME, filename);
                    broadcaster.sendBroadcast (broadcastIntent);
                }
            } else if (EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND needs a playlist from an earlier load. Without one, only ERROR with
                // STATUS ERROR_EXPANDING is sent.
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    Playlist expandedPlaylist = null;
                    final String playlistId = playlist.id;
                    final int filesId, titlesId, descsId, typesId;
                    // The default of 0 is not a valid resource id, so callers must pass all four
                    // array ids. Otherwise getStringArray throws Resources.NotFoundException.
                    filesId = intent.getIntExtra(FILES_RES_ID, 0);
                    titlesId = intent.getIntExtra(TITLES_RES_ID, 0);
                    descsId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    typesId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(FILENAME);
                    boolean saveAfterExpanding = false;
                    // An empty filename forces no save. A null filename still reads the flag, and
                    // savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename))
                        saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING,
                                                                    false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            mExpander = new Playlist.PlaylistExpander(playlist.id,
                                                                      playlist.title);
                            if (mExpander != null) {
                                String[] files = res.getStringArray(filesId);
                                String[] titles = res.getStringArray(titlesId);
                                String[] descriptions = res.getStringArray(descsId);
                                String[] trackTypes = res.getStringArray(typesId);
                                // The constructor takes only the id and title, so the other fields
                                // of the source playlist are copied over here.
                                mExpander.folder = playlist.folder;
                                mExpander.author = playlist.author;
                                mExpander.description = playlist.description;
                                mExpander.imageUrl = playlist.imageUrl;
                                expandedPlaylist = mExpander.expand(files, titles, descriptions,
                                                              trackTypes)
                                                               .build();
                            }
                        }
                    }
                    // A cancel that arrives during expand discards any result, even one that was
                    // already built.
                    if (mExpander != null && mExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service is given the expanded playlist
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        playlist = expandedPlaylist;
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            mPlaylist = playlist;
                            broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast (broadcastIntent);
                        }

                        // The save runs on the same worker thread, moving the status from EXPANDED
                        // to SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(playlist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is stored in the static field. A null playlist ends in
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(FILENAME));
            } else if (CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while the worker may still be inside onHandleIntent, so these
        // flags reach a load or expand already in progress.
        if (intent != null && CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (mLoader != null)
                mLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (mExpander != null)
                mExpander.cancel();

            // stopSelf ends the service, and onDestroy then repeats the cancellation checks.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null on cancellation, failure, staleness, a missing file or an IO error. A status is
     * set for each case except cancellation, which the caller marks as CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(final String filename, long maxAge) {
        Playlist result = null;
        mLoader = new Playlist.PlaylistLoader();
        if (mLoader != null) {
            try {
                // The time is taken before the load, so the time spent loading does not count
                // toward the age.
                long currentTimeMillis = System.currentTimeMillis();
                mLoader.load(this, filename);
                if (mLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (mLoader.isCancelled() || mLoader.hasFailed())
                    return result;

                // Age of the stored playlist; a negative age is treated as stale
                long age = currentTimeMillis - mLoader.timestamp;
                // Example: with maxAge 86400000 and a timestamp two days old, age is 172800000,
                // which is above maxAge, so the result is STALE and null is returned. A timestamp
                // 5000 ms in the future gives age -5000, which is also STALE.
                if (maxAge > 0L && (age < 0L || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return result;
                }

                result = mLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(result);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Any failure falls through to ERROR_SAVING: a null playlist, a null or empty filename, or
        // an IOException. Only a successful save returns early.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the load's loader, so a CANCEL or onDestroy during a save acts on the
            // save loader.
            mLoader = new Playlist.PlaylistLoader(playlist);
            if (mLoader != null) {
                try {
                    mLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The in-memory copy is updated before the persisted one, so broadcasts and readStatus agree
     * once this returns.
     */
    private void setStatus(PlaylistStatus value) {
        mStatus = value;
        putStatus("STATUS", mStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FILENAME, filename);
        broadcaster.sendBroadcast (broadcastIntent);
    }

    private void putStatus(final String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so a readStatus on another thread sees the new
                // value once setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * STATUS is always included. FILENAME and PLAYLIST_ID are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS, mStatus.name());
        if (filename != null)
            intent.putExtra(FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast (intent);
    }

}
