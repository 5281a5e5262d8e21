/*
 * Runs playlist work on an IntentService worker thread: load, expand and save intents become calls
 * on Playlist.PlaylistLoader or Playlist.PlaylistExpander, and each outcome is sent as a local
 * broadcast whose action starts with ACTION_PREFIX. Every status change goes through setStatus,
 * which keeps it in the status field and also writes it to shared preferences, where the static
 * readStatus-based checks can see it from any ContextWrapper. The loaded or expanded playlist is
 * kept in the static currentPlaylist, which expand and save intents work on, so a load or
 * setCurrentPlaylist must come first. Cancel intents are handled in onStartCommand on the main
 * thread, ahead of the worker queue, by flagging the running tasks.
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

public class Podcast_1586766871_87c9abcef7_PlaylistManager extends IntentService {
	
	// Actions
    private static final String ACTION_LOAD = "com.belrelia.audiobook.Podcast_1586766871_87c9abcef7.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.belrelia.audiobook.Podcast_1586766871_87c9abcef7.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.belrelia.audiobook.Podcast_1586766871_87c9abcef7.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.belrelia.audiobook.Podcast_1586766871_87c9abcef7.PlaylistManager.action.CANCEL";
    
	/**
	 * Prefix for the actions of every broadcast this service sends, for example ACTION_PREFIX +
	 * "broadcast.ERROR"; it is public through getActionPrefix.
	 */
	private static final String ACTION_PREFIX = "com.belrelia.audiobook.Podcast_1586766871_87c9abcef7.PlaylistManager.";

    // Parameters
    private static final String EXTRA_FILENAME = "com.belrelia.audiobook.PlaylistManager.extra.FILENAME";
    /**
     * Greatest accepted age of the saved playlist in milliseconds; zero or less means no limit, as
     * tested in loadPlaylist, and onHandleIntent uses 86400000 (one day) when the extra is
     * missing.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.belrelia.audiobook.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Only honoured when the expand intent's filename is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belrelia.audiobook.PlaylistManager.extra.SAVE_AFTER_EXPANDING";    
    
	/**
	 * Carries status.name() of the current PlaylistStatus in error and not-loaded broadcasts.
	 */
	private static final String EXTRA_STATUS = "com.belrelia.audiobook.PlaylistManager.extra.STATUS";
	
	/**
	 * The four resource ids name string arrays that the expand branch reads with getStringArray
	 * and passes to the expander.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    private static final String EXTRA_PLAYLIST_ID = "com.belrelia.audiobook.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Static, so the playlist outlives one service instance; written after a successful load or
	 * expand and read by the expand and save actions.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy touch these tasks on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loadTask = null;
	private volatile Playlist.PlaylistExpander expandTask = null;
	/**
	 * Set by a cancel intent; checked after a load and before an expand starts.
	 */
	private volatile boolean cancelled = false;
    private LocalBroadcastManager broadcastManager = null;
    /**
     * In-memory copy of the last status given to setStatus, read when building the EXTRA_STATUS
     * extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;    
	
	/**
	 * Builds an explicit ACTION_LOAD intent aimed at this service class.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1586766871_87c9abcef7_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// No maximum age: the saved playlist is accepted however old it is
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Loads filename through a new PlaylistLoader kept in loadTask, so a cancel can reach it, and
	 * returns the playlist only if the load neither failed nor was cancelled and the saved
	 * timestamp is within maxAgeMilliseconds. Otherwise it returns null with the status set to
	 * STALE, NOT_FOUND or ERROR_LOADING; a cancelled load leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		// Local status, shadowing the field, that holds a failure status to apply once at the end.
		PlaylistStatus status = null;
		
		loadTask = new Playlist.PlaylistLoader();
		if (loadTask == null) {
			return playlist;
		}
		
		try {
			// Taken before the load, so the age is measured from when the request started.
			long currentTime = System.currentTimeMillis();
			loadTask.load(this, filename);
			if (loadTask.isCancelled() || loadTask.hasFailed()) {
				// load operation was cancelled or stopped
				if (loadTask.hasFailed()) {
					status = PlaylistStatus.ERROR_LOADING;
				}
			} else {
				long age = currentTime - loadTask.timestamp;
				// Example: with a limit of 86400000 and a timestamp 1000 ms old, age is 1000 and
				// the playlist is accepted; a timestamp in the future gives a negative age and is
				// rejected unless the limit is zero or less.
				if (maxAgeMilliseconds <= 0L || (age >= 0L && age <= maxAgeMilliseconds)) {
					playlist = loadTask.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// Notify the Audio Service of the loaded playlist
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}				
			}
		} catch (FileNotFoundException e) {
			// Caught before IOException, its superclass, so a missing file reports NOT_FOUND
			// rather than ERROR_LOADING.
			status = PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
			status = PlaylistStatus.ERROR_LOADING;
		}
		// Only failure paths set the local status; the success and stale paths already called
		// setStatus.
		if (status != null) {
			setStatus(status);
		}
		return playlist;
	}
	
	/**
	 * Reads the "STATUS" key from the same preferences file that saveStatus writes, giving UNKNOWN
	 * when the key is absent; a stored name that is not a PlaylistStatus constant makes valueOf
	 * throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences("com.belrelia.audiobook.Podcast_1586766871_87c9abcef7.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				String stringValue = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				playlistStatus = PlaylistStatus.valueOf(stringValue);
			}
		}
		return playlistStatus;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Lets other code supply the playlist that later expand and save intents use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
	 * broadcast; otherwise wraps the playlist in a PlaylistLoader held in loadTask, saves it, and
	 * broadcasts PLAYLIST_SAVED or an error.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
        	// Invalid arguments
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
        	return;
        }  
        // While the status is SAVING, onDestroy leaves loadTask running instead of marking it
        // cancelled.
        setStatus(PlaylistStatus.SAVING);
        loadTask = new Playlist.PlaylistLoader(playlist);
        if (loadTask == null) {
        	return;
        }
        try {
			loadTask.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The field must be set before broadcastError runs, because that method reads it for
	 * EXTRA_STATUS.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Stores the constant's name; commit writes synchronously, which runs on the worker thread in
	 * every call from onHandleIntent.
	 */
	private void saveStatus(String name, PlaylistStatus playlistStatus) {
		SharedPreferences settings = getSharedPreferences("com.belrelia.audiobook.Podcast_1586766871_87c9abcef7.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor preferenceEditor = settings.edit();
			if (preferenceEditor != null) {
				preferenceEditor.putString(name, playlistStatus.name());
				preferenceEditor.commit();
			}
		}
	}

	/**
	 * Filename and playlist id are added only when non-null, so receivers must allow either to be
	 * missing.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Construct an intent to broadcast
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These checks read the persisted status, not the field, so they work from any ContextWrapper
	 * without a service instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return(status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}	

	public Podcast_1586766871_87c9abcef7_PlaylistManager() {
		// The name is passed to IntentService, which uses it for its worker thread.
		super("Podcast_1586766871_87c9abcef7_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Set here because onCreate runs before any onHandleIntent, and every broadcast path uses
		// this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left alone; any other running or pending load is marked cancelled
		// by setting its state directly.
		if (status != PlaylistStatus.SAVING) {
			if (loadTask != null && (loadTask.isRunning() || loadTask.isPending())) {
				loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expandTask != null && (expandTask.isRunning() || expandTask.isPending())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}
	
    @Override
    protected void onHandleIntent(Intent intent) {
    	// Runs on the worker thread, one queued intent at a time, so a load, expand and save never
    	// overlap within one instance.
    	if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) {
	        	// Set first so isLoadingOrExpanding reports true while the load runs.
	        	setStatus(PlaylistStatus.LOADING);
	            final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            final long maxAgeMilliseconds = intent.getLongExtra(Podcast_1586766871_87c9abcef7_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
	            		86400000L);
	            // Loading the playlist
	            if (filename == null || "".equals(filename)) {
	            	// Invalid arguments
	            	setStatus(PlaylistStatus.ERROR_LOADING);
		        	broadcastError(filename, null);
	            } else {
	            	Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
	            	// A cancel can come from the flag, the loader, or an expander left over from
	            	// an earlier expand on this instance.
	            	if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
	            		broadcastError(filename, null);
	            	} else if (playlist != null){
	            		if (playlist != null) {
	            			Intent loadedIntent = new Intent();
	            			loadedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
	            			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            			// Stored before sendBroadcast, so receivers that call
	            			// getCurrentPlaylist see the new playlist.
	            			currentPlaylist = playlist;
	            			loadedIntent.putExtra(EXTRA_FILENAME, filename);
	            			loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	            			broadcastManager.sendBroadcast(loadedIntent);
	            		}
	            	} else {
		            	Intent notLoadedIntent = new Intent();
		            	notLoadedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
		            	notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            	// Here status holds what loadPlaylist set, such as STALE, NOT_FOUND or
		            	// ERROR_LOADING.
		            	notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
		            	notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
		            	broadcastManager.sendBroadcast(notLoadedIntent);
	            	}
	            }
	        } else if (ACTION_EXPAND.equals(action)) {
	        	setStatus(PlaylistStatus.EXPANDING);
	            // Expanding the playlist			            
	            Playlist loadedPlaylist = currentPlaylist;
	            if (loadedPlaylist != null) {
	                // A missing id stays 0, and getStringArray throws Resources.NotFoundException
	                // for it.
	                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	String filename = intent.getStringExtra(EXTRA_FILENAME);
	            	// An empty filename turns saving off; a null filename passes this test, and
	            	// savePlaylist then reports ERROR_SAVING.
	            	boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	
		            // If expand operation was cancelled,                   
		            // prevent starting the expand and broadcast cancellation
		            // Otherwise, do the work here
		            
	            	Playlist playlistMaster = null;
	            	// A cancel that arrived before this point stops the expand before any
	            	// resources are read.
	            	if (cancelled) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, loadedPlaylist.id);
	            		return;
	            	} else if (loadedPlaylist != null) {
	                	Resources resources = getResources();
	                	if (resources != null) {
		            		expandTask = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
		            		if (expandTask != null) {
		                		String[] files = resources.getStringArray(filesResId);
		                		String[] titles = resources.getStringArray(titlesResId);
		                		String[] descriptions = resources.getStringArray(descriptionsResId);
		                		String[] trackTypes = resources.getStringArray(trackTypesResId);
		                		expandTask.title = loadedPlaylist.title;
		                		expandTask.author = loadedPlaylist.author;
		                		expandTask.description = loadedPlaylist.description;
		                		expandTask.imageUrl = loadedPlaylist.imageUrl;
		                		// The expander copies the loaded playlist's metadata and adds the
		                		// tracks from the four arrays; build returns the expanded
		                		// playlist.
		                		playlistMaster = expandTask.expand(files, titles, descriptions, trackTypes).build();
		            		}		                			                		
	                	}
	            	}
	            	// A cancel during expand wins over a built result.
	            	if (expandTask != null && expandTask.isCancelled()) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, loadedPlaylist.id);
	            	} else if (playlistMaster != null){
	            		setStatus(PlaylistStatus.EXPANDED);
	            		
	            		// Notify the Audio Service that the playlist has been expanded
	            		AudioService.onPlaylistExpanded(playlistMaster);
	            		
	            		if (playlistMaster != null) {
	            			Intent expandedIntent = new Intent();
	            			expandedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
	            			expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            			// The expanded playlist replaces the loaded one, so a later save
	            			// intent writes the expanded version.
	            			currentPlaylist = playlistMaster;
	            			expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistMaster.id);
	            			broadcastManager.sendBroadcast(expandedIntent);
	            		}
		            	// Runs after the expanded broadcast, so receivers see PLAYLIST_EXPANDED
		            	// before PLAYLIST_SAVED or the save error.
		            	if (saveAfterExpanding) {
		                	savePlaylist(playlistMaster, filename);
		                }
	            	} else {
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null, loadedPlaylist.id);
	            	}
	        	} else {
            		// No playlist was loaded, so the error broadcast carries neither a filename
            		// nor a playlist id.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
	            }
	        } else if (ACTION_SAVE.equals(action)) {
	        	setStatus(PlaylistStatus.SAVING);
	            final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            // savePlaylist sets SAVING again and handles a null currentPlaylist as an invalid
	            // argument.
	            savePlaylist(currentPlaylist, filename);
	        } else if (ACTION_CANCEL.equals(action)) {
	        	// Cancellation is handled in onStartCommand
	        }
    	}
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
	    	String action = intent.getAction();
	    	if (ACTION_CANCEL.equals(action)) {
	    		cancelled = true;
	    		if (loadTask != null) {
	    			loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	    		}
	    		if (expandTask != null) {
	    			expandTask.cancel();
	    		}
	    		// stopSelf ends the service, which leads to onDestroy and its own cancellation of
	    		// the tasks.
	    		stopSelf();
	    	}
    	}
    	return super.onStartCommand(intent, flags, startId);    	
    }    
}
