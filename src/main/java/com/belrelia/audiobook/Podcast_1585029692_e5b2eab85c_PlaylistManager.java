/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Loading reads a stored playlist and accepts
 * it only when it is young enough, then hands it to AudioService. Expanding builds a full playlist
 * from string-array resources around the metadata of the current playlist. Saving writes the
 * current playlist to a file. The loaded or expanded playlist is kept in a static field shared
 * with other classes, and every status change is also committed to shared preferences so the
 * static helpers can tell from outside whether work is in progress. Cancel requests act from
 * onStartCommand on the main thread, which is why the loader, expander and flag they touch are
 * volatile.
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

public class Podcast_1585029692_e5b2eab85c_PlaylistManager extends IntentService {
	/**
	 * Prefix for both the action names and the broadcast names; receivers match broadcasts by
	 * these full strings.
	 */
	public static final String ACTION_PREFIX = "com.belrelia.audiobook.Podcast_1585029692_e5b2eab85c.PlaylistManager.";
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// Extras = FILENAME, PLAYLIST_ID
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	
	// Extras = STATUS, FILENAME
	public static final String BROADCAST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	// Extra = FILENAME
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	// Extra = PLAYLIST_ID
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	// Extras = STATUS, optional FILENAME and PLAYLIST_ID
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = "com.belrelia.audiobook.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.belrelia.audiobook.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.belrelia.audiobook.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.belrelia.audiobook.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belrelia.audiobook.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// One day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	/**
	 * Zero is the getIntExtra fallback when a resource-id extra is absent.
	 */
	private static final int FILES_RES_ID_NOT_SPECIFIED = 0;
	private static final int TITRES_RES_ID_NOT_SPECIFIED = 0;
	private static final int DESCRIPTIONS_RES_ID_NOT_SPECIFIED = 0;
	private static final int TYPES_RES_ID_NOT_SPECIFIED = 0;
	/**
	 * An expansion saves afterwards only when the caller asks for it.
	 */
	private static final boolean DEFAULT_SAVE_AFTER_EXPANDING = false;
	
	private LocalBroadcastManager broadcastManager;	
	/**
	 * In-memory copy of the last status. setStatus keeps it and the preferences copy in step, and
	 * every broadcast that carries a STATUS extra reads it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
    /**
     * Set only by a cancel request. Once set, later load and expand requests handled by the same
     * service instance report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Replaced on each load and each save, so onDestroy and a cancel act on the most recent one.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Static, so it outlives one service instance. It is set by successful loads and expansions
	 * and by setCurrentPlaylist, and read by expand and save.
	 */
	private static Playlist currentPlaylist;
	
	// Intent builder
	static Intent createLoadIntent(Context context, String filename){
		Intent intent = new Intent(ACTION_LOAD,
				null, 
				context, 
				Podcast_1585029692_e5b2eab85c_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) (0));
		return intent;
	}

	public Podcast_1585029692_e5b2eab85c_PlaylistManager(){
		super("Podcast_1585029692_e5b2eab85c_PlaylistManager");
	}

	@Override
	public void onCreate(){
		super.onCreate();
		
		// Get the broadcast manager
		this.broadcastManager = LocalBroadcastManager.getInstance(this);

	}

	/**
	 * During a save the loader field holds the writer created by savePlaylist, which is why a
	 * SAVING status leaves it alone.
	 */
	@Override
	public void onDestroy(){
		// Cancel loading if in progress
		// Do not cancel if trying to save
	    if(status != PlaylistStatus.SAVING &&
	    		loader != null && (loader.isPending() || loader.isRunning()))
	    	loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; 
	    
	    if(expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches a load or expansion
	 * already running on the worker. The cancel intent is still queued by super and is then
	 * ignored by onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())){
			cancelled = true;
			if(loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if(expander != null) expander.cancel();
			
			// Stop this service
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent){
		if(intent != null){
			final String action = intent.getAction();

			if(ACTION_LOAD.equals(action)){
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
								DEFAULT_MAX_AGE_MILLISECS);
				// A missing or empty file name fails at once with ERROR_LOADING, and no read is
				// attempted.
				if(filename != null && !"".equals(filename)){
					// On return the status is FRESH, STALE, NOT_FOUND or ERROR_LOADING, or still
					// LOADING if the loader was cancelled. A playlist comes back only for FRESH.
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Exit immediately if cancelled
					if(cancelled ||
							(loader != null &&
							loader.isCancelled()) ||
							(expander != null &&
							expander.isCancelled())){
						// A cancel that arrives during the read wins over the result, so nothing
						// is broadcast as loaded even if a playlist was read.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						
						if(playlist != null){
							// Broadcast playlist if it was loaded successfully
							broadcast(playlist, filename);
						} else {
							// Broadcast error message
							Intent broadcastIntent = new Intent();
		    				// Reached for STALE, NOT_FOUND or ERROR_LOADING; the STATUS extra
		    				// tells receivers which.
		    				broadcastIntent.setAction(BROADCAST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    				// Include the current status
		    				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		    				// Include the file name
		    				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		    				broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if(ACTION_EXPAND.equals(action)){
				setStatus(PlaylistStatus.EXPANDING);
				
				// Works on a snapshot of the static field, so a concurrent setCurrentPlaylist does
				// not swap the playlist mid-expansion.
				final Playlist unexpandedPlaylist = currentPlaylist;
				if(unexpandedPlaylist != null){
					final String playlistId = unexpandedPlaylist.id;
					final int filesResId =
							intent.getIntExtra(EXTRA_FILES_RES_ID,
									FILES_RES_ID_NOT_SPECIFIED);
					final int titlesResId =
							intent.getIntExtra(EXTRA_TITLES_RES_ID,
									TITRES_RES_ID_NOT_SPECIFIED);
					final int descriptionsResId =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
									DESCRIPTIONS_RES_ID_NOT_SPECIFIED);
					final int trackTypesResId =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
									TYPES_RES_ID_NOT_SPECIFIED);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes the empty-string test. With the flag set,
					// savePlaylist still runs and then reports ERROR_SAVING because it rejects
					// null names.
					final boolean saveAfterExpanding =
							!"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
									DEFAULT_SAVE_AFTER_EXPANDING);
					Playlist expandedPlaylist = null;
					// Returns before an expander is built for this request.
					if(cancelled){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
					} else if(unexpandedPlaylist != null){
						final Resources res = getResources();
						if(res != null){
							expander =
									new Playlist.PlaylistExpander
										(unexpandedPlaylist.id,
												unexpandedPlaylist.title);
							if(expander != null){
								// The four arrays are read from resources by id. The metadata
								// copied onto the expander makes the built playlist keep the
								// description, image, author and language of the unexpanded one.
								final String[] trackFiles =
									res.getStringArray(filesResId);
								final String[] trackTitles =
									res.getStringArray(titlesResId);
								final String[] trackDescriptions =
										res.getStringArray(descriptionsResId);
								final String[] trackTypes =
										res.getStringArray(trackTypesResId);
								expander.description =
										unexpandedPlaylist.description;
								expander.imageUrl =
										unexpandedPlaylist.imageUrl;
								expander.author =
										unexpandedPlaylist.author;
								expander.language =
										unexpandedPlaylist.language;
								expandedPlaylist =
										expander
											.expand(trackFiles,
													trackTitles,
													trackDescriptions,
													trackTypes)
											.build();
							}
						}
					}
					// If the expander has been cancelled, don't save
					if(expander != null && expander.isCancelled() == true){
						// Checked before the success branch, so a cancelled expansion is never
						// handed to AudioService, broadcast or saved.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if(expandedPlaylist != null){
						setStatus(PlaylistStatus.EXPANDED);
						
						// The player is initialised with the expanded playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if(expandedPlaylist != null)
	    					broadcastExpanded(expandedPlaylist);
						// AudioService gets the playlist first, then receivers hear of it, then
						// the save runs, so a SAVED broadcast for it always follows EXPANDED.
						if(saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is nothing to expand, and the error carries
					// neither file name nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if(ACTION_SAVE.equals(action)){
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist was last loaded, expanded or set. A null playlist, or a
				// null or empty name, ends in ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if(ACTION_CANCEL.equals(action)){
				// Cancelling is handled in onStartCommand
			}
			// Other actions are ignored.
		}
	}
	
	/**
	 * Records the playlist as current before telling receivers, so a receiver that calls
	 * getCurrentPlaylist already sees it.
	 */
	private void broadcast(Playlist playlist, String filename){
		if(playlist != null){
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	// Reads a playlist and returns it if the playlist
	// hasn't been cancelled, is not too old and was loaded successfully
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs){
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		
	    if (loader != null){
	        try{
	        	// The clock is read before the file, so the time spent reading does not count
	        	// toward the age.
	        	final long now = System.currentTimeMillis();
	        	
				// Read the info objects from file
	    		loader.load(this, filename);
	    		
	    		// Exit immediately if cancelled
	    		if(loader.isCancelled()){
	    			// Do nothing
	    		} else if(loader.hasFailed()){
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    		} else {
		    		final long lastReadDateMillis = loader.timestamp;
		    		// With the default max age of 86,400,000 ms, a file stamped two hours earlier
		    		// gives 7,200,000 and is FRESH. One stamped 25 hours earlier gives 90,000,000
		    		// and is STALE. A timestamp later than now gives a negative value, which is
		    		// also STALE.
		    		final long timeSinceLastWrite = now - lastReadDateMillis;
		    		if(maxAgeMillisecs <= 0 ||
		    				(timeSinceLastWrite >= 0 && timeSinceLastWrite <= maxAgeMillisecs)){
		    	        playlist = loader.getPlaylist(this);
		    	        setStatus(PlaylistStatus.FRESH);

		    	        // Create the player
						AudioService.onPlaylistLoaded(playlist);
	    			} else {
	    				setStatus(PlaylistStatus.STALE);
	    			}
	    		}
	        } catch (FileNotFoundException e){
				// A missing file gets its own status, so receivers can tell it apart from a read
				// error.
				setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException e) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				e.printStackTrace();
	        }
	    }	    
	    return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename){
		boolean saved = false;
		
		if(playlist != null && filename != null && !"".equals(filename)){
	    	setStatus(PlaylistStatus.SAVING);
			// Save the playlist to disk
	        loader = new Playlist.PlaylistLoader(playlist);
	        if(loader != null){
	        	try{
					loader.save(this, filename);
		        	saved = true;
		        	setStatus(PlaylistStatus.SAVED);
		        	broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
	        }
		}
		
		// Covers both rejected arguments and a failed write. The file name may be null here, in
		// which case broadcastError leaves it out.
		if(!saved){
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes before returning, so once this returns readStatus in any component of the app
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus){
		status = newStatus;
		putStatus(KEY_STATUS, status);
	}
	
	/**
	 * Like broadcast, this makes the playlist current before sending, so the expanded playlist
	 * replaces the unexpanded one for later saves and expansions.
	 */
	private void broadcastExpanded(Playlist playlist){
		if(playlist != null){
			Intent intent = new Intent();
			intent.setAction(Podcast_1585029692_e5b2eab85c_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(Podcast_1585029692_e5b2eab85c_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastSaved(String filename){
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Uses the status field as it stands, so every caller sets the failing status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId){
		Intent intent = new Intent();
		intent.setAction(Podcast_1585029692_e5b2eab85c_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		// Include the file name in case the error is loading or saving
		if(filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	// Preferences for status
	
	// Filename
	private static final String PREFS_NAME =
			"com.belrelia.audiobook.Podcast_1585029692_e5b2eab85c.PlaylistManager";
	private final static String KEY_STATUS = "STATUS";
	
	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored yet. It reads the same preferences file that
	 * putStatus writes, so any context of the app can check progress without binding to the
	 * service.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper){
		PlaylistStatus playlistStatus =
				PlaylistStatus.UNKNOWN;
		// Try to read from app's state
		SharedPreferences sharedPref =
				contextWrapper.getSharedPreferences(PREFS_NAME,
						Context.MODE_PRIVATE);
		if(sharedPref != null && sharedPref.contains(KEY_STATUS)){
			String statusString = sharedPref.getString(KEY_STATUS,
					PlaylistStatus.UNKNOWN.name());
			playlistStatus = PlaylistStatus.valueOf(statusString);
		}
		return playlistStatus;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper){
		return readStatus(contextWrapper) ==
				PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper){
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus ==
				PlaylistStatus.LOADING ||
				playlistStatus ==
				PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper){
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus ==
				PlaylistStatus.SAVING ||
				playlistStatus ==
				PlaylistStatus.EXPANDING;
	}
	
	private void putStatus(String key, PlaylistStatus newStatus){
		// Get a preferences editor
		SharedPreferences sharedPref =
				getSharedPreferences(PREFS_NAME,
						Context.MODE_PRIVATE);
		if(sharedPref != null){
			SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
			if(sharedPrefEditor != null){
				sharedPrefEditor.putString(key, newStatus.name());
				sharedPrefEditor.commit();
			}
		}		
	}
	
	static public String getActionPrefix(){
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;		
	}
}
