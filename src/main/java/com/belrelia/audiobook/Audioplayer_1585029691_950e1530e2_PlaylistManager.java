/*
 * Runs playlist loading, expansion and saving on the single worker thread of an IntentService, one
 * queued intent at a time, and reports each outcome with local broadcasts. Every step records a
 * PlaylistStatus in a field and in private SharedPreferences, so other components can poll it
 * through readStatus, isLoading, isSaving and isExpanding. The loaded or expanded playlist lives
 * in a static field shared across service instances: LOAD fills it, EXPAND uses it as the base and
 * replaces it, and SAVE writes it out, so a LOAD or setCurrentPlaylist must come first. CANCEL is
 * caught in onStartCommand on the main thread and flags the running loader or expander.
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

public class Audioplayer_1585029691_950e1530e2_PlaylistManager extends IntentService {

    /**
     * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
     * while onHandleIntent runs on the worker thread; status also feeds the STATUS extra of the
     * broadcasts, so it holds whatever the last setStatus call set.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it outlives this service instance, which IntentService stops once its queue is
     * empty; it is written only by setCurrentPlaylist and onHandleIntent.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only in onStartCommand for CANCEL and never cleared, so once set, every later LOAD or
     * EXPAND handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Shared start of every action and broadcast name; the preference file and the extras use
     * their own fixed strings.
     */
    public static String getActionPrefix() {
        return "com.belrelia.audiobook.Audioplayer_1585029691_950e1530e2.PlaylistManager.";
    }
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    /**
     * Sent only through LocalBroadcastManager, so they reach receivers in this app's process.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Status is stored under the single STATUS key in this private preference file and parsed back
     * with PlaylistStatus.valueOf.
     */
    private static final String PREFS_NAME = "com.belrelia.audiobook.Audioplayer_1585029691_950e1530e2.PlaylistManager";
    private static final String STATUS = "STATUS";

    private static final String EXTRA_FILENAME = "com.belrelia.audiobook.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.belrelia.audiobook.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.belrelia.audiobook.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.belrelia.audiobook.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belrelia.audiobook.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public Audioplayer_1585029691_950e1530e2_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audioplayer_1585029691_950e1530e2_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds an explicit LOAD intent for this service with a max age of 0, which turns off the
     * staleness check in loadPlaylist; only an intent lacking this extra gets the one-day default
     * in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD,
                null, context, Audioplayer_1585029691_950e1530e2_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the file through a new loader kept in playlistLoader so CANCEL and onDestroy can reach
     * it. Returns null on cancel, failure, staleness or a missing file, with the reason left in
     * status; a cancel sets none and leaves that to onHandleIntent. On success it marks FRESH and
     * hands the playlist to AudioService before the caller broadcasts it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) { 
	    Playlist playlist = null;
	    this.playlistLoader = new Playlist.PlaylistLoader();
	    if (this.playlistLoader == null) return null;
        try {
	        // Taken before load, so the age is measured from when loading started.
	        long now = System.currentTimeMillis();
	        this.playlistLoader.load(this, filename);
	        if ( this.playlistLoader.isCancelled()) return null;
	        if ( this.playlistLoader.hasFailed()) {
	            setStatus(PlaylistStatus.ERROR_LOADING);
	            return null;
	        }
	        // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now, the age
	        // exceeds the limit, giving STALE; a timestamp later than now gives a negative age,
	        // also STALE; with maxAge 0 any age passes.
	        long ageMilliseconds = now - this.playlistLoader.timestamp;
	        if (maxAgeMilliseconds > 0 && (ageMilliseconds < 0 || ageMilliseconds > maxAgeMilliseconds)) {
	            setStatus(PlaylistStatus.STALE);
	            return null;
	        }
	        playlist = this.playlistLoader.getPlaylist(this);
	        setStatus(PlaylistStatus.FRESH);
	        AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
	        e.printStackTrace();
	        setStatus(PlaylistStatus.ERROR_LOADING);
        }
	    return playlist;
     }

    /**
     * Reads the persisted status, so it works from any context, not only this service. Without a
     * stored value it returns UNKNOWN; a stored string that is not a PlaylistStatus name makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS))
        	status = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * EXPANDING counts both here and in isSaving.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Null until a LOAD or EXPAND succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast.
     * Otherwise the playlist is wrapped in a new loader stored in playlistLoader and written;
     * SAVED and the saved broadcast follow only when no IOException is thrown.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // While status is SAVING, onDestroy leaves this loader's state alone.
        setStatus(PlaylistStatus.SAVING);
        this.playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (this.playlistLoader == null) return;
        try {
            this.playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Callers set status before broadcasting, because broadcastError and the not-loaded broadcast
     * read this field.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings == null) return;
        SharedPreferences.Editor editor = settings.edit();
        if (editor == null) return;
        editor.putString(key, status.name());
        // commit writes synchronously, so a readStatus right after sees the new value.
        editor.commit();
    }

    /**
     * The STATUS extra is whatever the caller just set, for example ERROR_SAVING or
     * CANCELLED_EXPANDING; a null filename or id is left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();  // if we override onCreate(), we should call super's version
        // The broadcasts in onHandleIntent depend on this; onCreate runs before any intent is
        // handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running loader is marked CANCELLED unless status is SAVING, while a running expander
        // is cancelled in every case.
        if ((this.status != PlaylistStatus.SAVING) && this.playlistLoader != null && this.playlistLoader.isRunning()) {
            this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (this.playlistExpander != null && this.playlistExpander.isRunning()) {
            this.playlistExpander.cancel();;
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day, 24*60*60*1000 = 86,400,000 ms, only when the extra is absent;
            // createLoadIntent always puts 0.
            long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
            // Checked after loading: any cancel flag set by CANCEL during the load turns the
            // outcome into CANCELLED_LOADING, even if a playlist came back.
            if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) ||
            		(this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // The STATUS extra carries the reason loadPlaylist left: NOT_FOUND, STALE or
            // ERROR_LOADING.
            if (playlist == null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);
                return;
            }
            if (playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            	// Stored before broadcasting, so a receiver reacting to LOADED can already read
            	// getCurrentPlaylist.
            	currentPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(broadcastIntent);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            // Without a base playlist from an earlier LOAD or setCurrentPlaylist, the expand fails
            // at once.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            final Playlist basePlaylist = currentPlaylist;
            if (basePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Kept from the base, so error broadcasts can name the playlist even when no expanded
            // one is built.
            String playlistId = basePlaylist.id;
            // Each array comes from a string-array resource whose id is passed in the intent; a
            // missing extra gives 0.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            boolean saveAfterExpanding;
            // Only an empty filename turns the save off; a null filename with the flag set still
            // reaches savePlaylist, which ends in ERROR_SAVING.
            saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            if (this.cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, basePlaylist.id);
                return;
            }
            else if (basePlaylist != null) {
                Resources res = getResources();
                if (res != null) {
                    // The expander takes the base id and title, and the lines below copy the rest
                    // of the base's metadata.
                    this.playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                    if (this.playlistExpander != null) {
	                    String[] files = res.getStringArray(filesResId);
	                    String[] titles = res.getStringArray(titlesResId);
	                    String[] subtitles = res.getStringArray(descriptionsResId);
	                    String[] trackTypes = res.getStringArray(trackTypesResId);
	                    this.playlistExpander.author = basePlaylist.author;
	                    this.playlistExpander.imageUrl = basePlaylist.imageUrl;
	                    this.playlistExpander.description = basePlaylist.description;
	                    this.playlistExpander.language = basePlaylist.language;
	                    playlist = this.playlistExpander.expand(files, titles, subtitles, trackTypes).build();
                    }
                }
            }
            // Checked after expansion, since CANCEL can call cancel() on this expander while
            // expand runs.
            if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            setStatus(PlaylistStatus.EXPANDED);
            // Receives the expanded playlist built above.
            AudioService.onPlaylistExpanded(playlist);
            if (playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            	// Replaces the base, so a later EXPAND builds on this expanded playlist and a
            	// later SAVE writes it.
            	currentPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(broadcastIntent);
            }
            // Runs after the expanded broadcast, moving status on to SAVING and then SAVED or
            // ERROR_SAVING.
            if (saveAfterExpanding) {
                savePlaylist(playlist, filename);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            // A null currentPlaylist makes savePlaylist end in ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand()
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.playlistLoader != null) {
                    this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startid);
    }

}
