/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in the
 * volatile status field and in a private SharedPreferences file, so the static getStatus and
 * is...() helpers can read progress from any component without binding. Load and expand results
 * replace the shared static currentPlaylist and are handed to AudioService before listeners hear
 * of them, while a plain save writes whatever currentPlaylist holds. Cancel requests are caught in
 * onStartCommand on the main thread, which flags the loader or expander while the worker is still
 * using it.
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

public class Audioplayer_1585029691_388e617ac8_PlaylistManager extends IntentService {
	// Actions handled by the service 
	private static final String ACTION_CANCEL = "com.belrelia.audiobook.Audioplayer_1585029691_388e617ac8.PlaylistManager.action.CANCEL";
	private static final String ACTION_LOAD   = "com.belrelia.audiobook.Audioplayer_1585029691_388e617ac8.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.belrelia.audiobook.Audioplayer_1585029691_388e617ac8.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE   = "com.belrelia.audiobook.Audioplayer_1585029691_388e617ac8.PlaylistManager.action.SAVE";
	
	// Extras expected in Intents to the service 
	private static final String EXTRA_MAX_AGE_MILLISECS      = "com.belrelia.audiobook.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME               = "com.belrelia.audiobook.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID           = "com.belrelia.audiobook.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID          = "com.belrelia.audiobook.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID    = "com.belrelia.audiobook.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID     = "com.belrelia.audiobook.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING   = "com.belrelia.audiobook.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Extras included in Intents sent by the service
	private static final String EXTRA_STATUS                 = "com.belrelia.audiobook.PlaylistManager.extra.STATUS";
	/**
	 * Carries playlist.id on loaded and expanded broadcasts, and on error broadcasts when an id is
	 * known.
	 */
	private static final String EXTRA_PLAYLIST_ID            = "com.belrelia.audiobook.PlaylistManager.extra.PLAYLIST_ID";
	
	// Actions for Broadcast Intents sent by the service
	private static final String BROADCAST_PLAYLIST_LOADED     = "com.belrelia.audiobook.Audioplayer_1585029691_388e617ac8.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.belrelia.audiobook.Audioplayer_1585029691_388e617ac8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED   = "com.belrelia.audiobook.Audioplayer_1585029691_388e617ac8.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED      = "com.belrelia.audiobook.Audioplayer_1585029691_388e617ac8.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR               = "com.belrelia.audiobook.Audioplayer_1585029691_388e617ac8.PlaylistManager.broadcast.ERROR";

	// Name of the SharedPreferences file holding the status
	private static final String PREFERENCES_NAME = "com.belrelia.audiobook.Audioplayer_1585029691_388e617ac8.PlaylistManager";
	
    // This service instance's playlist loader.  Volatile to ensure that any
    // thread reading it gets the most recent (not a cached) value.
    private volatile Playlist.PlaylistLoader loader;

    // This is this service instance's playlist expander.
    private volatile Playlist.PlaylistExpander expander;

    // Volatile to ensure that any thread reading cancelled gets the most
    // recent (not a cached) value.
	private volatile boolean cancelled;
    
	// Used to send the service's results and errors as local broadcasts.
	private LocalBroadcastManager broadcastManager;
	
	// The most recently loaded or expanded playlist, shared with other components.
	private static Playlist currentPlaylist;
	
	/**
	 * Read by broadcastError and onDestroy; the copy in SharedPreferences is what the static
	 * helpers see.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Creates an Intent that asks this service to load the given playlist file.
	 */
	static Intent createLoadIntent(Context context, String filename) {
	    // An explicit Intent, so it reaches only this service; the max age of 0 makes loadPlaylist
	    // skip the staleness check, because that check needs a positive limit.
	    Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1585029691_388e617ac8_PlaylistManager.class);

	    intent.putExtra(EXTRA_FILENAME, filename);
	    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

	    return intent;
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;

		// Kept in the field rather than a local so onStartCommand and onDestroy on the main thread
		// can mark this load cancelled while load() is still reading.
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Taken before the read, so a slow read does not add to the measured age.
				long currentTimeMilliseconds = System.currentTimeMillis();

				// Read the playlist file.
				loader.load(this, filename);

				// A cancelled or failed read yields null; the status tells which, and
				// onHandleIntent later turns a cancelled one into an error broadcast.
				if (loader.isCancelled() || loader.hasFailed()) {
					playlist = null;
					setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
				} else {
					long playlistAge = currentTimeMilliseconds - loader.timestamp;

					// A limit of 0 or less turns the check off. Otherwise a timestamp in the
					// future (negative age) or one older than the limit is stale: with a limit of
					// 60000 and an age of 90000, no playlist is built and null comes back with
					// status STALE.
					if ((maxAgeMilliseconds > 0L) && ((playlistAge < 0) || (playlistAge > maxAgeMilliseconds))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, on the worker thread, before
						// onHandleIntent stores it in currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// This catch comes before the one for IOException, its superclass, so a missing
				// file gets NOT_FOUND rather than ERROR_LOADING.
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				playlist = null;
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	/**
	 * Retrieves the playlist status stored in SharedPreferences by this service, so that it can be
	 * read from any context while the service works in the background.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				// The stored text is a name written by setStatus; valueOf throws
				// IllegalArgumentException for any other string, so only PlaylistStatus names may
				// be kept under this key.
				status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}
	
	public static String getActionPrefix() {
		// Every ACTION_ and BROADCAST_ constant starts with this, though the EXTRA_ keys do not,
		// so callers can match this service's actions and broadcasts by prefix.
		return "com.belrelia.audiobook.Audioplayer_1585029691_388e617ac8.PlaylistManager.";
	}
	
	/**
	 * Lets another component supply the playlist that a later ACTION_SAVE or ACTION_EXPAND will
	 * work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// Null or empty input never reaches the loader: status goes to ERROR_SAVING and the error
		// broadcast carries the filename if there is one.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Saving wraps the playlist in a PlaylistLoader; the loader field now points at this
		// saver, which onDestroy leaves running while status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader != null) {					
			try {
				loader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				// Notify listeners that the playlist has been saved.
				broadcastPlaylistSaved(filename);
			} catch (IOException ioe) {
				ioe.printStackTrace();

				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * Callers set the status before broadcasting, because broadcastError copies whatever value is
	 * current.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatusPreference("STATUS", status);		
	}
	
	private void broadcastPlaylistSaved(String filename) {
		String action = BROADCAST_PLAYLIST_SAVED;
		Intent intent = new Intent();
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);		
	}
	
	
	private void saveStatusPreference(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit, unlike apply, writes before returning, so a component that gets the
				// following broadcast and calls getStatus reads the new value.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		String action = BROADCAST_ERROR;
		Intent intent = new Intent();
		intent.setAction(action);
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
	
	/**
	 * Returns the most recently loaded or expanded playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the stored status, so they only see the last committed step; after an
	 * expansion finishes the stored EXPANDED makes isExpanding answer false.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);		
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));		
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));		
	}

	public Audioplayer_1585029691_388e617ac8_PlaylistManager() {
		// IntentService uses this name for the worker thread that runs onHandleIntent.
		super("Audioplayer_1585029691_388e617ac8_PlaylistManager");
	}
	
    @Override
    public void onCreate() {
		super.onCreate();
		// Every broadcast method depends on this being set before the first Intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// Don't cancel saving!
    	if (status != PlaylistStatus.SAVING) {		
    		// While saving, the loader field holds the saver, so it is left running; a load still
    		// in progress is stopped by marking its state CANCELLED.
    		if ((loader != null) && (loader.isRunning() || loader.isPending())) {
	    		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	    	}
    	}
    	if ((expander != null) && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
    	}

    	super.onDestroy();
    }
	
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
    		final String action = intent.getAction();
    		if (ACTION_LOAD.equals(action)) {
    			// Stored first, so isLoadingOrExpanding answers true for the whole read.
    			setStatus(PlaylistStatus.LOADING);

    			String filename = intent.getStringExtra(EXTRA_FILENAME);
    			// A load Intent without this extra gets a positive default limit and therefore the
    			// staleness check; createLoadIntent passes 0 to skip it.
    			long maxPlaylistAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
	    			broadcastError(filename, null);
				} else {
	    			Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMilliseconds);
					// Cancellation outranks the result: even a playlist that did load is dropped
					// if the flag, the loader or the expander was cancelled meanwhile, and an
					// error broadcast goes out instead.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);	
						broadcastError(filename, null);
						return;
					} else if (playlist == null) {
		    			Intent broadcast = new Intent();
		    			broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		    			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    			// The status comes from loadPlaylist, such as NOT_FOUND, STALE or
		    			// ERROR_LOADING, letting listeners tell a missing file from an old one.
		    			broadcast.putExtra(EXTRA_STATUS, status.name());
		    			broadcast.putExtra(EXTRA_FILENAME, filename);
		    			broadcastManager.sendBroadcast(broadcast);
		    			return;					
					} 
					
					if (playlist != null) {
	    				// Publish the loaded playlist and notify listeners.
	    				Intent broadcast = new Intent();
	    				broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
	    				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    				// currentPlaylist is replaced before sending, so a receiver that calls
	    				// getCurrentPlaylist gets this playlist.
	    				currentPlaylist = playlist;
	    				broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    				broadcastManager.sendBroadcast(broadcast);
	    			}
					return;
				}
    		} else if (ACTION_EXPAND.equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);

    			Playlist playlist = null;

    			// The playlist to expand, taken once before the expansion starts.
    			Playlist original = currentPlaylist;

    			// Get the expansion parameters stored in intent extras.
    			String playlistId = null;
    			int filesResId = 0;
				int titlesResId = 0;
				int descsResId = 0;
				int typesResId = 0;
    			
    			// But be cautious about possibly currentPlaylist not having been set.
    			if (original != null) {
    				playlistId = original.id;
    				
    				// Absent ids default to 0; each id must name a string array, since
    				// getStringArray throws Resources.NotFoundException otherwise.
    				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    			titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    			descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    			typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

	    			String filename = intent.getStringExtra(EXTRA_FILENAME);
	    			// A null filename still counts as present here, so with the save flag set
	    			// savePlaylist receives null and ends in ERROR_SAVING; only an empty string
	    			// turns saving off.
	    			boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	    			
	    			Resources resources;
	    			
	    			// A cancel that arrived before expansion starts stops here, with the original
	    			// playlist's id in the error broadcast.
	    			if (cancelled) {
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);	
						broadcastError(null, original.id);
						return;
	    			} else if (original != null) {
	    				if ((resources = getResources()) != null) {
	    					expander = new Playlist.PlaylistExpander(original.id, original.title);
	    					if (expander != null) {
	    						String[] files = resources.getStringArray(filesResId);
	    						String[] titles = resources.getStringArray(titlesResId);
	    						String[] descriptions = resources.getStringArray(descsResId);
	    						String[] types = resources.getStringArray(typesResId);
	        					
	        					// The expanded playlist keeps the source's id, title, location,
	        					// category, format and language; its entries come from the four
	        					// arrays.
	        					expander.location = original.location;
	        					expander.category = original.category;
	        					expander.format = original.format;
	        					expander.language = original.language;
	        					
	        					playlist = expander.expand(files, titles, descriptions, types).build();
	    					}
	    				}
	    			}
	    			
	    			// Checked after expand returns, since onStartCommand can cancel the expander
	    			// while it runs; a cancelled expansion is reported even when build produced a
	    			// playlist.
	    			if ((expander != null) && expander.isCancelled()) {
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);	
						broadcastError(null, playlistId);
	    				return;
	    			}
	    			
	    			if (playlist != null) {
	    				setStatus(PlaylistStatus.EXPANDED);
	    				
		    			// AudioService receives the expanded playlist.
		    			AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							// Publish the expanded playlist and notify listeners.
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// From here on a later ACTION_SAVE or ACTION_EXPAND works on the
							// expanded playlist, not the original.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}

	    				if (saveAfterExpanding) {
	    					// The save runs on this same worker thread after the broadcast, so
	    					// listeners hear of the expansion before the save result, and status
	    					// moves from EXPANDED to SAVING.
	    					savePlaylist(playlist, filename);
	    				}
	    			} else {
	    				setStatus(PlaylistStatus.ERROR_EXPANDING);
	    				broadcastError(null, playlistId);
	    			}
    			} else {
    				// No current playlist to expand, so the error broadcast carries neither a
    				// filename nor an id.
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
    			}
    		} else if (ACTION_SAVE.equals(action)) {
    			// savePlaylist sets SAVING again, or ERROR_SAVING when currentPlaylist is null or
    			// the filename is null or empty.
    			setStatus(PlaylistStatus.SAVING);

    			// Save the current playlist under the given filename.
    			String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(currentPlaylist, filename);
    		} else if (ACTION_CANCEL.equals(action)) {
    			// Cancellation is handled in onStartCommand().
    		}
    	}
    }

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	// onStartCommand runs on the main thread before the Intent is queued, so a cancel acts at
    	// once instead of waiting behind the request it targets.
    	if (intent != null) {
    		final String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action)) {
    			// Set a flag that will be examined by the processing thread, and cancel its helpers.
    			cancelled = true;
    			if (loader != null) {
    				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    			}
    			if (expander != null) {
    				expander.cancel();
    			}
    			// After stopSelf, onDestroy repeats the cancellation for any helper still running.
    			this.stopSelf();
    		}
    	}

		// The super call queues the Intent as usual, so CANCEL also reaches onHandleIntent, where
		// it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
