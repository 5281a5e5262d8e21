/*
 * Runs playlist work on the IntentService worker thread. A load intent reads a playlist file
 * through PlaylistLoader. An expand intent turns the static current playlist plus four
 * string-array resources into a full playlist through PlaylistExpander. A save intent writes the
 * current playlist back through PlaylistLoader. Each outcome goes out as a local broadcast, and
 * each step first records a PlaylistStatus both in a volatile field and in private shared
 * preferences, so other components can poll readStatus without a receiver. A cancel intent is
 * caught in onStartCommand on the main thread, which flags the service and cancels the held loader
 * or expander while onHandleIntent is still busy.
 */
package com.belrelia.audiobook;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.belrelia.audiobook.Playlist.PlaylistExpander;
import com.belrelia.audiobook.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Load and expand playlist in service and return results in a local broadcast.
 */
public class Podcast_1586710093_b7940a45a6_PlaylistManager extends IntentService {
	/**
	 * Name of the preferences file that holds the persisted status under the STATUS key;
	 * readStatus and saveStatus both open it by this exact name.
	 */
	private static final String PREFS_NAME = "com.belrelia.audiobook.Podcast_1586710093_b7940a45a6.PlaylistManager";
	// Prefs key
	private static final String STATUS               = "STATUS";

	/**
	 * Actions handled by onHandleIntent; CANCEL is acted on earlier, in onStartCommand.
	 */
	private static final String ACTION_LOAD   = "com.belrelia.audiobook.Podcast_1586710093_b7940a45a6.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.belrelia.audiobook.Podcast_1586710093_b7940a45a6.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE   = "com.belrelia.audiobook.Podcast_1586710093_b7940a45a6.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.belrelia.audiobook.Podcast_1586710093_b7940a45a6.PlaylistManager.action.CANCEL";

	/**
	 * Actions of the result broadcasts; PLAYLIST_NOT_LOADED and ERROR carry the status name in
	 * EXTRA_STATUS.
	 */
	private static final String PLAYLIST_LOADED     = "com.belrelia.audiobook.Podcast_1586710093_b7940a45a6.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = "com.belrelia.audiobook.Podcast_1586710093_b7940a45a6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED   = "com.belrelia.audiobook.Podcast_1586710093_b7940a45a6.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED      = "com.belrelia.audiobook.Podcast_1586710093_b7940a45a6.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ERROR               = "com.belrelia.audiobook.Podcast_1586710093_b7940a45a6.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys use a different prefix from the action strings, so senders and receivers must use
	 * these constants rather than rebuild the strings.
	 */
	private static final String EXTRA_FILENAME             = "com.belrelia.audiobook.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE              = "com.belrelia.audiobook.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS               = "com.belrelia.audiobook.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID          = "com.belrelia.audiobook.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID         = "com.belrelia.audiobook.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID        = "com.belrelia.audiobook.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID  = "com.belrelia.audiobook.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID   = "com.belrelia.audiobook.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belrelia.audiobook.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Used as the default max age when a load intent has no EXTRA_MAX_AGE; buildLoadIntent always
	 * sets it to 0, which disables the age check.
	 */
	private static final long ONE_DAY_MSECS = 86400000L;
	
	/**
	 * Volatile because it is written on the worker thread and read in onDestroy on the main
	 * thread; it mirrors the value persisted by saveStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only from onStartCommand on a CANCEL intent and never reset, so it stays true for the
	 * rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives one service instance: a load or expand replaces it, and a later
	 * expand or save intent reads it.
	 */
	private static Playlist currentPlaylist;
	// Kept so that a cancel request can reach the running loader or expander
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
    /**
     * Created in onCreate; every broadcast depends on it.
     */
    private LocalBroadcastManager broadcastManager;               // Broadcaster

    public Podcast_1586710093_b7940a45a6_PlaylistManager() {
        super("Podcast_1586710093_b7940a45a6_PlaylistManager");
    }

    //=================== Start-service methods
    /**
     * Builds an intent that loads the playlist with the given filename.
     *
     * @param	context			The context
     * @param	filename		The name of the playlist file to load
     * @return	Intent			Pass to startService() to start the loading
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1586710093_b7940a45a6_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME    , filename);
        intent.putExtra(EXTRA_MAX_AGE     , 0L);	// No max age for load
        return intent;
    }

    /**
     * Builds a fresh PlaylistLoader and keeps it in the field so a cancel can reach it. Returns
     * the playlist only when loading succeeded and the file is fresh enough. A failure returns
     * null after recording NOT_FOUND, STALE or ERROR_LOADING. A cancellation also returns null but
     * leaves the status at LOADING, for onHandleIntent to resolve.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
    	Playlist playlist = null;
		loader = new PlaylistLoader();
		if(loader != null) {
			try {
				// Taken before loading, so the time spent reading the file does not count toward
				// its age.
				long    now = System.currentTimeMillis();
				loader.load(this, filename);
				if(loader.isCancelled()) {
					// Cancelled: nothing is loaded
				} else if(loader.hasFailed()) {
					// Aborted: nothing is loaded
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// Example: with maxAge of one day and a timestamp two days old, age is
					// 172800000, above 86400000, so the file is STALE and discarded. A timestamp
					// later than now gives a negative age, which also counts as stale, and maxAge
					// 0 skips the check.
					long age = now - loader.timestamp;
					if(maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before onHandleIntent sends the
						// PLAYLIST_LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch(FileNotFoundException e) {
				// This catch must come before the IOException one, since FileNotFoundException is
				// its subclass; it gives a missing file its own status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
    	return playlist;
    }

    // Lets clients know the status before hooking up their handlers
    static PlaylistStatus readStatus(ContextWrapper cw) {
    	// Falls back to UNKNOWN when no status has ever been written.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains(STATUS)) {
			String statusName = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(statusName);
		}
        return status;
    }

    /**
     * Each of these helpers re-reads the preferences file, so it reflects the last committed
     * setStatus rather than any in-memory field.
     */
    static boolean isExpanding(ContextWrapper cw) {
    	return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
    	PlaylistStatus status = readStatus(cw);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
    	PlaylistStatus status = readStatus(cw);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the preferences file name with a trailing dot, which is not the exact name passed to
     * getSharedPreferences here.
     */
    static public String prefsName() {
    	return PREFS_NAME + ".";
    }

    static Playlist getCurrentPlaylist( ){
        return currentPlaylist;
    }

    /**
     * Lets callers seed the playlist that a following expand or save intent will use.
     */
    static void setCurrentPlaylist(Playlist playlist){
        currentPlaylist = playlist;
    }
    //=================== Override Service methods
    @Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
    public void onDestroy() {
    	// savePlaylist reuses the loader field, so while SAVING the loader is the one writing the
    	// file and is left to finish; otherwise a running load is marked cancelled.
    	if(status != PlaylistStatus.SAVING) {
	    	if(loader        != null && loader.isRunning()) {
	    		loader.state = PlaylistLoader.LoadState.CANCELLED;
			}
    	}
    	// An expander is cancelled whether pending or running, regardless of status.
    	if(expander      != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
    	super.onDestroy();
    }

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancellation is handled here so that it takes effect while onHandleIntent() is still running
		if(intent != null) {
			String action = intent.getAction();
	        if(ACTION_CANCEL.equals(action)) {
	        	cancelled = true;
	    		if(loader   != null) {
	    			loader.state = PlaylistLoader.LoadState.CANCELLED;
	    		}
	    		if(expander != null) {
	    			expander.cancel();
	    		}
	        	// The intent still goes on to super and is queued, but onHandleIntent does nothing
	        	// with a cancel.
	        	stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
    }

	/**
	* The IntentService calls this method from the default worker thread with
	* the intent that started the service. When this method returns, IntentService
	* stops the service, as appropriate.
	*/
	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// Returns broadcast PLAYLIST_LOADED with extras fileName and playlistId
            	// or PLAYLIST_NOT_LOADED with extras STATUS and fileName
            	setStatus(PlaylistStatus.LOADING);
		        final String filename  = intent.getStringExtra(EXTRA_FILENAME);
		        // Without the extra the max age is one day; buildLoadIntent passes 0, which turns
		        // the age check off.
		        final long   maxAgeMs  = intent.getLongExtra  (EXTRA_MAX_AGE, (long) ONE_DAY_MSECS);
		        // A null or empty name ends the request with ERROR_LOADING and an ERROR broadcast
		        // that carries neither filename nor playlist id, since broadcastError skips null
		        // extras.
		        if (filename == null || "".equals(filename)) {
		        	setStatus(PlaylistStatus.ERROR_LOADING);
	            	this.broadcastError(filename, null);
		            return;
		        }
		        Playlist playlist = loadPlaylist     (filename, maxAgeMs);
				// Checked after loading because a cancel can arrive mid-load; the expander test
				// can see one left from an earlier expand in this service instance. A cancelled
				// load reports CANCELLED_LOADING through ERROR, not PLAYLIST_NOT_LOADED.
				if(cancelled || (loader != null && loader.isCancelled())|| (expander != null && expander.isCancelled())) {
	            	setStatus(PlaylistStatus.CANCELLED_LOADING);
	            	this.broadcastError(filename, null);
	            } else if(playlist == null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        	broadcastIntent.putExtra(EXTRA_STATUS  , status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		            broadcastManager.sendBroadcast(broadcastIntent);
		            return;
				} else if(playlist != null) {
		    		String playlistId = playlist.id;
		    		if(playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    			// Becomes the current playlist before the broadcast, so a receiver that
		    			// reacts by sending an expand or save finds it.
		    			currentPlaylist = playlist;
			        	broadcastIntent.putExtra(EXTRA_FILENAME   , filename);
			        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
			            broadcastManager.sendBroadcast(broadcastIntent);
		    		}
				}
	        } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Returns broadcast PLAYLIST_EXPANDED with extra playlistId
            	// or ERROR with extras STATUS and PLAYLIST_ID
		        Playlist  playlist = null;
		        // Expands the current playlist
		        Playlist  unexpandedPlaylist  = getCurrentPlaylist( );
		    	// Expansion needs a playlist set by an earlier load or by setCurrentPlaylist;
		    	// without one the ERROR broadcast carries only the status.
		    	if(       unexpandedPlaylist ==  null) {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
		        	broadcastError(null, null);
		        	return;
		    	}
		        String    playlistId    = unexpandedPlaylist.id;
		        // An id missing from the intent becomes 0, which getStringArray cannot resolve, so
		        // callers must supply all four.
		        int       filesResId    = intent.getIntExtra    (EXTRA_FILES_RES_ID       ,  0);
		        int       titlesResId   = intent.getIntExtra    (EXTRA_TITLES_RES_ID      ,  0);
		        int       descsResId    = intent.getIntExtra    (EXTRA_DESCRIPTIONS_RES_ID,  0);
		        int       typesResId    = intent.getIntExtra    (EXTRA_TRACK_TYPES_RES_ID ,  0);
		        String    filename      = intent.getStringExtra (EXTRA_FILENAME);
		        // A null filename passes this test, but savePlaylist then rejects it with
		        // ERROR_SAVING; only an empty name turns the save off here.
		        boolean   doSave        = ! "".equals(filename) &&
		        	intent.getBooleanExtra (EXTRA_SAVE_AFTER_EXPANDING, false);
		        // A cancel that arrived before expansion started stops here, before any array is
		        // read.
		        if(cancelled) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        	broadcastError(null, unexpandedPlaylist.id);
		        	return;
		        } else if(unexpandedPlaylist != null) {
		        	// Create the tracks from the resource arrays
		        	Resources res = getResources();
		        	if(res != null) {
			        	this.expander = new PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
			        	if(expander != null) {
			        		String[  ] files, titles, descriptions, types;
			        		files        =  res.getStringArray(filesResId   );
			        		titles       =  res.getStringArray(titlesResId  );
			        		descriptions =  res.getStringArray(descsResId   );
			        		types        =  res.getStringArray(typesResId   );
			        		// Copies the source playlist's title, author, description and category
			        		// onto the expander so the built playlist keeps them.
			        		expander.title       = unexpandedPlaylist.title;
			        		expander.author      = unexpandedPlaylist.author;
			        		expander.description = unexpandedPlaylist.description;
			        		expander.category    = unexpandedPlaylist.category;
			        		playlist =
			        			expander.expand(files, titles, descriptions, types).build(        );
			        	}
		        	}
		        }
		        // Tested before the result, so a cancel during expansion reports
		        // CANCELLED_EXPANDING even if a playlist was built.
		        if(expander != null  && expander.isCancelled()) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        	broadcastError(null, playlistId);
		        } else if(playlist != null) {
                	setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist, which currentPlaylist below
					// becomes too.
					AudioService.onPlaylistExpanded(playlist);
		    		if(playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    		currentPlaylist = playlist;
			        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			            broadcastManager.sendBroadcast(broadcastIntent);
		    		}
		    		// When saving is requested, PLAYLIST_EXPANDED is followed by PLAYLIST_SAVED or
		    		// ERROR, and the status ends as SAVED or ERROR_SAVING rather than EXPANDED.
		    		if(doSave) {
		    			savePlaylist(playlist, filename);
		    			return;
		    		}
		        } else {
                	// Reached when resources were unavailable or the expander built no playlist.
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	// Only the source playlistId is known
                	broadcastError(null, playlistId);
		        }
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
		        // Saves whatever the static current playlist holds, normally the last one loaded
		        // or expanded; a null one ends as ERROR_SAVING.
		        Playlist  playlist = currentPlaylist;
		        String    filename = intent.getStringExtra (EXTRA_FILENAME);
		    	savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// This is handled in onStartCommand() for immediate response
            }
        }
    }

	//=================== ACTION_SAVE helpers
	private void savePlaylist(Playlist playlist, String filename) {
    	// Writes through a PlaylistLoader built around the playlist and kept in the loader field,
    	// so onDestroy sees it while the status is SAVING. A null playlist, a null or empty name,
    	// or an IOException ends in ERROR_SAVING and an ERROR broadcast with the filename.
    	boolean saved = false;
    	if(        playlist    != null
    	    && filename != null
    	    && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			this.loader = new PlaylistLoader(playlist);
    		if(loader    == null) {
    			return;
			}
			try {
				loader.save(this, filename);
				// SAVED is set before the broadcast, so receivers reading the status already see
				// the final value.
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				saved  = true;
			} catch(IOException e) {
				e.printStackTrace();
			}
    	}
    	if(!saved) {
	        setStatus(PlaylistStatus.ERROR_SAVING);
	        broadcastError(filename, null);
    	}
	}

	private void setStatus(PlaylistStatus status_) {
		// The field serves this instance's reads and broadcasts; the persisted copy serves
		// readStatus in other components, and commit writes it synchronously.
		status = status_;
		saveStatus(STATUS, status);
	}

    //=================== Broadcast methods
	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status, so callers must call setStatus before this method for the
		// right reason to go out.
		broadcastIntent.putExtra(EXTRA_STATUS     , status.name());
		// A null argument is left out of the intent rather than sent as a null extra.
		if(           filename   != null) {
			broadcastIntent.putExtra (EXTRA_FILENAME   , filename);
		}
		if(           playlistId != null) {
			broadcastIntent.putExtra (EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

    //=================== Preferences methods
	private void saveStatus( String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				// Stored by enum name, which readStatus turns back with valueOf, so renaming a
				// PlaylistStatus constant breaks statuses already saved.
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
}
