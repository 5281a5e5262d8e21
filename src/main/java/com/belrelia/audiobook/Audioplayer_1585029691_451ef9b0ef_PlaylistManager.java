/*
 * Runs playlist loading, expansion and saving as queued jobs on one background worker thread. It
 * keeps the resulting playlist in a static field that any component in the process can read, and
 * it reports each outcome as a local broadcast. onHandleIntent dispatches on the intent action to
 * loadPlaylist, an inline expansion step, or savePlaylist. Each step records a PlaylistStatus
 * through setStatus, which updates the instance field and also persists it, so the static helpers
 * can query progress. Cancellation arrives on the main thread through onStartCommand, which sets
 * flags and cancels the loader or expander the worker is using, and the worker checks these after
 * each long step.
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

/**
 * An {@link IntentService} subclass for managing {@link Playlist}s and tracks,
 * including loading and saving. This manager maintains the currently active 
 * Playlist as a static member so not only the service itself, but any Activity 
 * running in the same Process can access the current Playlist.
 * <p>
 * Since the PlayList is static for the duration of the Process, it is up to the
 * user of the Playlist to register and unregister for changes to a Playlist. 
 * This should be done in Activities which need access to the Playlist by using
 * Broadcast Receivers filtered by the actions listed below.
 */
public class Audioplayer_1585029691_451ef9b0ef_PlaylistManager extends IntentService {
	/**
	 * Actions and the public broadcast names share this prefix, and getActionPrefix exposes it so
	 * receivers can build their filters from it.
	 */
	private static final String ACTION_PREFIX = "com.belrelia.audiobook.Audioplayer_1585029691_451ef9b0ef.PlaylistManager.";
	
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    private static final String EXTRA_FILENAME = "com.belrelia.audiobook.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.belrelia.audiobook.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    private static final String EXTRA_FILES_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    private static final String EXTRA_STATUS = "com.belrelia.audiobook.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.belrelia.audiobook.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belrelia.audiobook.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    // Used when a LOAD Intent carries no maximum age; older saved playlists 
    // are reported as STALE.
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
    /**
     * Preference file shared by writeStatus and the static readStatus helpers, so other components
     * read the same persisted status.
     */
    static final String SHARED_PREFERENCES_NAME = 
        "com.belrelia.audiobook.Audioplayer_1585029691_451ef9b0ef.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Process-wide playlist, null until setCurrentPlaylist stores one; this class calls that only
     * after a successful load or expansion.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Written on the worker thread by setStatus and read by onDestroy on the main thread, hence
     * volatile; it is mirrored in preferences under KEY_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a CANCEL intent and read by the worker between steps.
     */
    private volatile boolean cancelled;
    /**
     * Holds whichever loader the last load or save created, so onDestroy and onStartCommand can
     * stop it from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Holds the expander of the latest EXPAND job, for the same cancellation reach from the main
     * thread.
     */
    private volatile Playlist.PlaylistExpander builder;
    private LocalBroadcastManager broadcastManager;

    /////////////////////////////////////////////////////////////////////////////////////////
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, 
    			Audioplayer_1585029691_451ef9b0ef_PlaylistManager.class); 
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }
    
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns the last persisted status, or UNKNOWN when nothing has been written; a stored name
     * that is not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus prefStatus = PlaylistStatus.UNKNOWN;
        
        SharedPreferences preferences = wrapper.getSharedPreferences(
                SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(KEY_STATUS)) {
            prefStatus = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, 
                    PlaylistStatus.UNKNOWN.name()));
        }
        
        return prefStatus;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * These helpers read preferences rather than the instance field, so they work from any
     * component without a reference to the running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus prefStatus = readStatus(wrapper);
        return (prefStatus == PlaylistStatus.LOADING) || 
            (prefStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus prefStatus = readStatus(wrapper);
        return (prefStatus == PlaylistStatus.SAVING) || 
            (prefStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Creates an IntentService with a default name for the worker thread.
     */
    public Audioplayer_1585029691_451ef9b0ef_PlaylistManager() {
        super("Audioplayer_1585029691_451ef9b0ef_PlaylistManager");
    }


    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is the one writing the file and is left to finish; a loader
        // that is loading is flagged cancelled instead.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // An expander that has not started yet is cancelled too, not only a running one.
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches the
        // worker's loader and expander while they are still busy instead of waiting behind them.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed on and queued, and onHandleIntent does nothing for it
        // when its turn comes.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles the LOAD, EXPAND and SAVE actions on the worker thread. Each 
     * action records its progress as a {@link PlaylistStatus} in the shared 
     * preferences and ends with a broadcast: PLAYLIST_LOADED or 
     * PLAYLIST_NOT_LOADED after loading, PLAYLIST_EXPANDED after expanding, 
     * PLAYLIST_SAVED after saving, and ERROR when an action fails or is 
     * cancelled.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
        	String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first so isLoadingOrExpanding reports true for the whole
                // job.
                setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS); 
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Null means the file was missing, stale, failed or cancelled, and loadPlaylist
                // has already set a status that says which.
                Playlist playlist = loadPlaylist(filename, maxAge); 
                // Cancellation is checked before the null test, so a cancelled load reports
                // CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
                if (cancelled || (loader != null && loader.isCancelled()) || 
                    (builder != null && builder.isCancelled())
                ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status explains the miss: for example, STALE when a playlist saved 25
                    // hours ago is loaded with a 24-hour maximum age, or NOT_FOUND when the file
                    // is absent.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);        
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }
                if (playlist != null) {
                	Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is replaced before the broadcast goes out, so receivers
                    // calling getCurrentPlaylist see the new one.
                    setCurrentPlaylist(playlist);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);        
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);        
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                return;
            }

            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
            	Playlist currentPlaylist = Audioplayer_1585029691_451ef9b0ef_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist playlist = null;
                String playlistId = null;
                if (currentPlaylist != null) {
                	playlistId = currentPlaylist.id;
                }
                // A missing extra gives resource id 0, and getStringArray throws
                // Resources.NotFoundException for an id that does not exist.
                int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                boolean saveAfterExpanding = false;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename disables saving; a null filename passes this check, and
                // savePlaylist then reports ERROR_SAVING.
                if (!"".equals(filename)) {
                	saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    playlist = null;
                    return;
                } else {
	                if (currentPlaylist != null) {
	                	Resources resources = getResources();
	                	if (resources != null) {
		                	String collectionId = currentPlaylist.id;
		                	String collectionName = currentPlaylist.title;
		                	// The expander is seeded with the current playlist's id and title and
		                	// gets its artist, filename root, image and description, while the
		                	// track arrays come from resources.
		                	builder = new Playlist.PlaylistExpander(collectionId, collectionName);
		                	if (builder != null) {
		    						String[] files = resources.getStringArray(filesRes);
		    						String[] titles = resources.getStringArray(titlesRes);
		    						String[] descriptions = resources.getStringArray(descriptionsRes);
		    						String[] trackTypes = resources.getStringArray(trackTypesRes);
		    						builder.artist = currentPlaylist.artist;
		    						builder.filenameRoot = currentPlaylist.filenameRoot;
		    						builder.imageUrl = currentPlaylist.imageUrl;
		    						builder.description = currentPlaylist.description;
		    						playlist = builder.expand(files, titles, descriptions, trackTypes).build();
		                	}
	                	}
	                }
                }
                // A cancel that reached the expander while expand() ran is caught here, after the
                // work has finished.
                if (builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The service is told about the expanded copy, which the static current
                    // playlist becomes just below.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                    	Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);        
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Saving runs after the EXPANDED broadcast and moves the status on to SAVING
                    // and then SAVED or ERROR_SAVING, so receivers see the expansion before the
                    // save result.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            }
            
            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
            	// SAVE writes whatever playlist is current; when there is none, savePlaylist
            	// reports ERROR_SAVING.
            	Playlist playlist = Audioplayer_1585029691_451ef9b0ef_PlaylistManager.getCurrentPlaylist();
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
                return;
            }
            
            if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * Every status change goes through here so the field and the persisted copy stay equal.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        writeStatus(KEY_STATUS, status);
    }

    /**
     * Null or empty inputs end with ERROR_SAVING and an error broadcast; otherwise a loader
     * wrapping the playlist writes the file, and it is kept in the loader field so onDestroy can
     * see a save in progress.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
	    	loader = new Playlist.PlaylistLoader(playlist);
	    	if (loader != null) {
		        try {
		            loader.save(this, filename);
		            setStatus(PlaylistStatus.SAVED);
		            broadcastPlaylistSaved(filename);
		        } catch (IOException e) {
		            e.printStackTrace();
		            setStatus(PlaylistStatus.ERROR_SAVING);
		            broadcastError(filename, null);
		        }
	    	}
        }
    }

    /**
     * Returns the saved playlist only when it loads without failure or cancellation and is young
     * enough; every other outcome returns null with a status recorded.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
    	Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
        if (loader != null) {
	        try {
                // The clock is read before loading, so the age is measured from when the call
                // began.
                long now = System.currentTimeMillis();
	            loader.load(this, filename);
	            // A load that was cancelled without failing sets no status here, which leaves
	            // LOADING, and returns null.
	            if (!loader.isCancelled() && !loader.hasFailed()) {
	                long age = now - loader.timestamp;
	                // With the default 86,400,000 ms limit, a timestamp 90,000,000 ms before now
	                // is too old and gives STALE; a timestamp ahead of now gives a negative age
	                // and also STALE, while a maxAge of 0 accepts either.
	                if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
	                	playlist = loader.getPlaylist(this);
	                	setStatus(PlaylistStatus.FRESH);
	                	// AudioService is told only about a fresh playlist; a stale one is neither
	                	// returned nor passed on.
	                	AudioService.onPlaylistLoaded(playlist);
	                } else {
                        setStatus(PlaylistStatus.STALE);
	                }
	            } else if (loader.hasFailed()) {
	                setStatus(PlaylistStatus.ERROR_LOADING);
	            }
	        } catch (FileNotFoundException e) {
	            // FileNotFoundException is caught ahead of its parent IOException, so a missing
	            // file is told apart from a read error.
	            setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException e) {
	            e.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_LOADING);
	        }
        }
        return playlist;
    }

    /**
     * commit writes synchronously, so the new status is stored before the broadcast that follows
     * it.
     */
    private void writeStatus(String key, PlaylistStatus prefStatus) {
        SharedPreferences preferences = getSharedPreferences(
                SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, prefStatus.name());
                editor.commit();
            }
        }
    }
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);        
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status field, which is why each caller sets the status first.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);        
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);        
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Shared across the process; returns null until a playlist has been set.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    } 

}
