/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus in the
 * status field and in shared preferences, so the static readStatus helpers can answer from any
 * context. A successful load or expand stores its result in the static loadedPlaylist. EXPAND and
 * SAVE both start from that static playlist, so a load or setLoadedPlaylist has to come first.
 * Cancel requests are handled in onStartCommand on the main thread, which is why the flag and the
 * worker objects are volatile.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast_1585029692_f2da601784_PlaylistManager extends IntentService {
	public static String getPrefix() { 
		return "com.belrelia.audiobook.Podcast_1585029692_f2da601784.PlaylistManager.";
	}
	private static final String ACTION_LOAD =
			getPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND =
			getPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE =
			getPrefix() + "action.SAVE";
	static final String ACTION_CANCEL = 
			getPrefix() + "action.CANCEL";	
	/**
	 * Extras use a shorter fixed base than the actions, so senders and receivers must use these
	 * constants rather than getPrefix().
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = 
			"com.belrelia.audiobook.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME = 
			"com.belrelia.audiobook.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID =
			"com.belrelia.audiobook.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.belrelia.audiobook.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.belrelia.audiobook.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.belrelia.audiobook.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.belrelia.audiobook.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID =
			"com.belrelia.audiobook.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS =
			"com.belrelia.audiobook.PlaylistManager.extra.STATUS";	
	private static final String BROADCAST_PLAYLIST_LOADED =
			getPrefix() + "broadcast.PLAYLIST_LOADED";	
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
			getPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
			getPrefix() + "broadcast.ERROR";
    /**
     * lastIndexOf finds the prefix's final character, its trailing dot, so the name is the prefix
     * without that dot.
     */
    private static final String PREFS_NAME =
    		getPrefix().substring(
    				0,  // offset
    				getPrefix().lastIndexOf("."));  // end index
    private static final String PREFS_KEY_STATUS =
    		"STATUS";

    /**
     * These are written on the worker thread and read on the main thread by onStartCommand and
     * onDestroy to stop work in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Set by a CANCEL intent and never reset in this class, so LOAD and EXPAND requests handled
     * later by this instance report cancellation when they reach their check.
     */
    private volatile boolean cancelled;
    /**
     * Holds the last value passed to setStatus; error and not-loaded broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

	/**
     * The most recently loaded or expanded playlist
     */
    private static Playlist loadedPlaylist;

    public Podcast_1585029692_f2da601784_PlaylistManager() {
        super(Podcast_1585029692_f2da601784_PlaylistManager.class.getSimpleName());
    }
    
    /**
     * Creates an intent that loads the given playlist file, whatever its age.
     *
     * @param context the context that starts the service
     * @param filename the filename of the playlist to load
     * @return the LOAD intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = 
        		new Intent(ACTION_LOAD, 
        					null,
        					context, 
        					Podcast_1585029692_f2da601784_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Only a positive maximum is compared in loadPlaylist, so 0 turns the age check off.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // never ignore
        return intent;
    }

    /**
     * Loads the playlist from the given file. Returns null when the file is
     * missing, older than the given age (if positive), cancelled or unreadable.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
	    	try {
				// The time is taken before reading and compared with loader.timestamp afterwards.
				long now = System.currentTimeMillis();
		    	loader.load(this, filename);
		    	if (!(loader.isCancelled() || loader.hasFailed())) {
			    	long elapsedTime = now - loader.timestamp;
			    	// Example: with a one-day maximum of 86400000 and a timestamp 90000000 ms
			    	// before now, the elapsed time exceeds the maximum, so the status is STALE and
			    	// null is returned. A timestamp later than now also counts as stale.
			    	if ((maxAgeMillisecs > 0) && 
			    		((elapsedTime < 0) || (elapsedTime > maxAgeMillisecs))) {
			    		setStatus(PlaylistStatus.STALE);
			    	} else {
				    	playlist = loader.getPlaylist(this);
				    	setStatus(PlaylistStatus.FRESH);
				    	// Only fresh playlists reach AudioService. The other outcomes set a status
				    	// and return null, which onHandleIntent reports with a NOT_LOADED
				    	// broadcast unless the request was cancelled.
				    	AudioService.onPlaylistLoaded(playlist);
			    	}
		    	} else {
		    		setStatus(loader.isCancelled() ? 
		    				PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
		    	}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get its own status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);				
			}
    	}
    	return playlist;
    }
    
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a CANCEL reaches running
		// work at once. super still queues the intent, and onHandleIntent then ignores it.
		if (intent != null) {
			String intentAction = intent.getAction();
			if (ACTION_CANCEL.equals(intentAction)) {
		    	cancelled = true;
		    	if (loader != null) {
		    		// The loader is stopped by setting its state directly, the expander through
		    		// cancel().
		    		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		    	}
		    	if (expander != null) {
		    		expander.cancel();
		    	}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Static so other components can query the persisted status without the service; returns
	 * UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs =
    		contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if ((prefs != null) && 
    		prefs.contains(PREFS_KEY_STATUS)) {
    		status = 
    			PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, 
    					PlaylistStatus.UNKNOWN.name()));  // default status
    	}    	
    	return status;
    }

	static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);		
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = 
			readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || 
				(status == PlaylistStatus.EXPANDING));
    }

	/**
	 * EXPANDING is included because an expand can end with a save to file.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = 
			readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || 
				(status == PlaylistStatus.EXPANDING));
    }

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
    	// The loader is left alone while SAVING because savePlaylist reuses that field for the
    	// save in progress.
    	if ((status != PlaylistStatus.SAVING) && 
    		(loader != null) && 
    		(loader.isRunning() || loader.isPending())) {
    		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    	}
    	if ((expander != null) && 
    		(expander.isRunning() || expander.isPending())) {
    		expander.cancel();
    	}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String intentAction = intent.getAction();
			if (ACTION_LOAD.equals(intentAction)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = 
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
							86400000L);  // one day
				if ((filename != null) && !("".equals(filename))) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a playlist read after a cancel
					// is neither stored nor broadcast.
					if (cancelled || 
						((loader != null) && loader.isCancelled()) || 
						((expander != null) && expander.isCancelled())) {
				    	setStatus(PlaylistStatus.CANCELLED_LOADING);
				    	broadcastError(filename, null);  // filename but not playlist ID
					} else if (playlist != null) {
						if (playlist != null) {
				    		Intent broadcastIntent = new Intent();
				    		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast goes out, so
							// receivers calling getLoadedPlaylist get this playlist.
							loadedPlaylist = playlist;
				    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				        	broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
			    		Intent broadcastIntent = new Intent();
			    		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    	// The status lets receivers tell NOT_FOUND, STALE and ERROR_LOADING apart.
				    	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			        	broadcastManager.sendBroadcast(broadcastIntent);						
					}
				} else {
			    	setStatus(PlaylistStatus.ERROR_LOADING);
			    	broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(intentAction)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// get the unexpanded playlist item that was being expanded 
				Playlist unexpandedPlaylist = loadedPlaylist;
				String unexpandedPlaylistName = null;
				if (unexpandedPlaylist != null) {
					unexpandedPlaylistName = unexpandedPlaylist.id;
					// Each id names a string-array resource, and an id defaults to 0 when its
					// extra is absent. The four arrays go to expand in this order.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String outputFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A save needs the flag and a non-empty filename. A null filename passes this
					// test, and savePlaylist then reports ERROR_SAVING.
					boolean saveExpandedToFile = (!("".equals(outputFilename)) && 
													intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// This check runs before any expander is built, so a pending cancel skips the
					// work entirely.
					if (cancelled) {
				    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				    	broadcastError(null, unexpandedPlaylist.id);
				    	return;
					} else if (unexpandedPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = 
								new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
							if (expander != null) {
					            String files[] = resources.getStringArray(filesResId);
					            String titles[] = resources.getStringArray(titlesResId);
					            String descriptions[] = resources.getStringArray(descriptionsResId);
					            String trackTypes[] = resources.getStringArray(trackTypesResId);
					            // Copies album metadata from the source so the expanded playlist
					            // keeps it.
					            expander.author = unexpandedPlaylist.author;
					            expander.year = unexpandedPlaylist.year;
					            expander.album = unexpandedPlaylist.album;
					            expander.genre = unexpandedPlaylist.genre;
					            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during expansion outranks any playlist the expander returned.
					if ((expander != null) && expander.isCancelled()) {
				    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				    	broadcastError(null, unexpandedPlaylist.id);  // playlist but not filename
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
				    		Intent broadcastIntent = new Intent();
				    		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
				    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				        	broadcastManager.sendBroadcast(broadcastIntent);
						}
				    	// Saving follows the EXPANDED broadcast, so status moves on to SAVING and
				    	// then SAVED or ERROR_SAVING, and receivers get a second broadcast.
				    	if (saveExpandedToFile) {
				    		savePlaylist(playlist, outputFilename);
				    	}
					} else {
				    	setStatus(PlaylistStatus.ERROR_EXPANDING);
				    	broadcastError(null, unexpandedPlaylist.id);  // playlist but not filename
					}
				} else {
			    	setStatus(PlaylistStatus.ERROR_EXPANDING);
			    	broadcastError(null, unexpandedPlaylistName);  // neither filename nor playlist
				}
			} else if (ACTION_SAVE.equals(intentAction)) {
				// Saves whichever playlist was last loaded, expanded or set through
				// setLoadedPlaylist.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(intentAction)) {
				// do nothing
			}
		}
	}
	
	/**
	 * broadcastError reads the field, so callers set the status before broadcasting.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PREFS_KEY_STATUS, status);
	}
	
	/**
	 * Lets other code supply the source for EXPAND and SAVE without a LOAD.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
    	broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Wraps the playlist in a new PlaylistLoader and replaces the loader field with it. Success
	 * returns early. A null playlist, a null or empty filename, or an IOException falls through to
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}							
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);  // filename but not playlist ID
	}
	
	/**
	 * commit writes synchronously, so a readStatus call right after sees the new value.
	 */
	private void putStatus(String key, PlaylistStatus value) {
    	SharedPreferences prefs =
        	getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
    }
	
	/**
	 * Each extra is added only when non-null. Load and save errors carry a filename and expand
	 * errors a playlist id, which tells receivers where the failure came from.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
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
}
