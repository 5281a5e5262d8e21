/*
 * Intents are handled one at a time on the IntentService worker thread, where onHandleIntent
 * dispatches on the action to the load, expand or save path and reports the result through local
 * broadcasts. Each path records a PlaylistStatus through setStatus, which keeps it in a volatile
 * field and also in private SharedPreferences, so the static isLoading, isExpanding and isSaving
 * checks can read it from another component. Cancel intents are intercepted in onStartCommand
 * before they are queued. That lets it set the cancelled flag and mark the active loader or
 * expander while a job is still running, and the worker paths check those marks after their long
 * steps. Expand works on the static current playlist left by an earlier load and replaces it on
 * success, optionally saving the result afterwards.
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
 *  Loads, expands and saves playlists in the background and reports the outcome
 *  through local broadcasts. The last loaded or expanded playlist is kept in a
 *  static holding area that other components read through getCurrentPlaylist().
 */
public class Audioplayer_1585029691_45035c1473_PlaylistManager extends IntentService { // {{{
    /**
     * Static, so it outlives each service instance; set by a successful load or expand and by
     * setCurrentPlaylist, and read as the input to expand and save.
     */
    private static Playlist currentPlaylist;
    
	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because onDestroy reads it on the main thread while the worker thread may be
	 * writing it; the static query methods read the persisted copy instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private static final String STATUS = "STATUS";
	/**
	 * Name of the private preferences file in which the status is stored under the key STATUS.
	 */
	private static final String playlistManagerPrefs = "com.belrelia.audiobook.Audioplayer_1585029691_45035c1473.PlaylistManager";

    /**
     * Must stay above the action and broadcast constants: static fields initialise in textual
     * order, so moving it below would make them start with "null".
     */
    private static final String prefix = getActionPrefix();

    public static final String actionLoad  = prefix + "action.LOAD";
    public static final String actionExpand = prefix + "action.EXPAND";
    public static final String actionSave  = prefix + "action.SAVE";
    public static final String actionCancel   = prefix + "action.CANCEL";

    // Extras for the input to the service (other than the filename)
    private static final long MAX_AGE_MILLISECS_DEFAULT = (long)24 * (long)60 * (long)60 * (long)1000; // 1 day
    /**
     * All three extra prefixes hold the same string, so input and broadcast extras share one
     * namespace; extraFilename is both read from input intents and sent in broadcasts.
     */
    public static final String extraPrefix = getExtraPrefix();
    public static final String extraLoadMaxAgeMillisecs = extraPrefix + "MAX_AGE_MILLISECS";

    public static final String extraPrefix3 = getExtraPrefix();
    public static final String extraFilesResourceId = extraPrefix3 + "FILES_RES_ID";
    public static final String extraTitlesResourceId = extraPrefix3 + "TITLES_RES_ID";
    public static final String extraDescriptionsResourceId = extraPrefix3 + "DESCRIPTIONS_RES_ID";
    public static final String extraTrackTypesResourceId = extraPrefix3 + "TRACK_TYPES_RES_ID";
    public static final String extraSaveAfterExpanding = extraPrefix3 + "SAVE_AFTER_EXPANDING";
    
    // Extras used in broadcasts
    public static final String extraPrefix1 = getExtraPrefix();
	public static final String extraStatus = extraPrefix1 + "STATUS"; 
	public static final String extraPlaylistId = extraPrefix1 + "PLAYLIST_ID"; 
    public static final String extraFilename = extraPrefix1 + "FILENAME";
	
    // Intent Actions
	public static final String broadcastErrorAction       	   = prefix + "broadcast.ERROR";
	public static final String broadcastPlaylistLoadedAction   = prefix + "broadcast.PLAYLIST_LOADED";
	public static final String broadcastPlaylistExpandedAction = prefix + "broadcast.PLAYLIST_EXPANDED";
	public static final String broadcastPlaylistSavedAction    = prefix + "broadcast.PLAYLIST_SAVED";
	public static final String broadcastPlaylistNotLoadedAction= prefix + "broadcast.PLAYLIST_NOT_LOADED";

	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which applies only when the
	 * limit is above zero; without this extra, onHandleIntent would use the one-day default.
	 */
	static Intent createLoadIntent(Context context, String filename) { // {{{
		Intent intent = new Intent(actionLoad, null, context, Audioplayer_1585029691_45035c1473_PlaylistManager.class);
		intent.putExtra(extraFilename, filename);
		intent.putExtra(extraLoadMaxAgeMillisecs, (long)0);
		return intent;
	} // }}}

	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * which use them to cancel work in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;	
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set by a cancel intent in onStartCommand; checked by the load and expand paths after their
	 * long steps.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Returns a playlist only if the loader finished without being cancelled or failing and the
	 * data is fresh enough; otherwise it returns null with status STALE, ERROR_LOADING or
	 * NOT_FOUND, or leaves LOADING unchanged after a cancel so the caller can report it.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) { // {{{
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (null == loader) {
			return playlist;
		}

		try {
			// Taken before the load, so the age is measured from the start of the request.
			long now = System.currentTimeMillis();

			loader.load(this, fileName);

			if (!loader.isCancelled() && !loader.hasFailed()) {
				long age = now - loader.timestamp;
		        // Example: with the one-day limit of 86400000 ms and a timestamp 90000000 ms
		        // before now, age exceeds the limit and the result is STALE; a negative age
		        // (timestamp in the future) is treated as stale as well.
		        if ( (maxAgeMillisecs > 0L) && ( (age < 0L) || (age > maxAgeMillisecs) ) ) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}

				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				// AudioService is told before the caller stores the playlist as current and
				// broadcasts it.
				AudioService.onPlaylistLoaded(playlist);
			} else if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

			return playlist;
		}
		catch (FileNotFoundException e) {
			// This catch must come before the IOException one, because FileNotFoundException is a
			// subclass and the reverse order does not compile.
			setStatus(PlaylistStatus.NOT_FOUND);
			playlist = null;
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			playlist = null;
		}
		
		return playlist;
	} // }}}

	/**
	 * Reads the persisted status, so it reflects the last value set by any instance, even after
	 * the service has stopped; returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper service) { // {{{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
    	SharedPreferences prefs = service.getSharedPreferences(playlistManagerPrefs, Context.MODE_PRIVATE);
    	if (null != prefs) {
    		if (prefs.contains(STATUS)) {
    			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
    		}
    	}
    	
    	return status;
	} // }}}

	public Audioplayer_1585029691_45035c1473_PlaylistManager() { // {{{
		super(Audioplayer_1585029691_45035c1473_PlaylistManager.class.getSimpleName());
	} // }}}

	public static String getActionPrefix() { // {{{
		return "com.belrelia.audiobook.Audioplayer_1585029691_45035c1473.PlaylistManager.";
	} // }}}

	private static String getExtraPrefix() { // {{{
		return "com.belrelia.audiobook.PlaylistManager.extra.";
	} // }}}

    /**
     * Lets other components supply the playlist that later expand and save intents act on.
     */
    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }
    
	/**
	 * A null playlist or a null or empty name is rejected with ERROR_SAVING and an error
	 * broadcast; a null name is simply left out of that broadcast.
	 */
	private void savePlaylist(Playlist current, String fileName) { // {{{
			
        if (
                (null == current) || 
                (null == fileName) || 
                ("".equals(fileName))
        ) {
	        setStatus(PlaylistStatus.ERROR_SAVING);
	        broadcastError(fileName, null);
	        return;
        }
        
		setStatus(PlaylistStatus.SAVING);

		// The wrapper is kept in the shared loader field, where a cancel intent can see it;
		// onDestroy leaves it alone while the status is SAVING.
		loader = new Playlist.PlaylistLoader(current);
		if (null == loader) {
			return;
		}
		
		try {
			loader.save(this, fileName);

	        setStatus(PlaylistStatus.SAVED);
	        broadcastPlaylistSaved(fileName);
	        return;
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
	} // }}}

	/**
	 * commit writes synchronously, so once this returns, readStatus in another component sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status) { // {{{
		this.status = status;
		putStatus(STATUS, status);
		return;
	} // }}}
	
	private void broadcastPlaylistSaved(String fileName) { // {{{
		Intent intent = new Intent();
		intent.setAction(broadcastPlaylistSavedAction);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(extraFilename, fileName);

		broadcaster.sendBroadcast(intent);
	};

	private void putStatus(String name, PlaylistStatus status) { // {{{
		SharedPreferences prefs = getSharedPreferences(playlistManagerPrefs, Context.MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (null != editor) {
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	} // }}}
	
	/**
	 * The broadcast carries the current status, which is why each error path calls setStatus
	 * before this.
	 */
	private void broadcastError(String fileName, String playlistId) { // {{{
		Intent intent = new Intent();
		intent.setAction(broadcastErrorAction);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(extraStatus, status.name());
		if (null != fileName) {
			intent.putExtra(extraFilename, fileName);
		}

		if (null != playlistId) {
			intent.putExtra(extraPlaylistId, playlistId);
		}

    	broadcaster.sendBroadcast(intent);		
	} // }}}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper service) { // {{{
		PlaylistStatus status = readStatus(service);
		return (PlaylistStatus.EXPANDING == status);
	} // }}}


	/**
	 * Also true while expanding, so callers treat an expansion as a load in progress.
	 */
	static boolean isLoading(ContextWrapper service) { // {{{
		PlaylistStatus status = readStatus(service);
		return ( (PlaylistStatus.LOADING == status) || 
		         (PlaylistStatus.EXPANDING == status)
		         );
	} // }}}

	/**
	 * Also true while expanding, since an expansion can end in a save.
	 */
	static boolean isSaving(ContextWrapper service) { // {{{
		PlaylistStatus status = readStatus(service);
		return ((PlaylistStatus.SAVING == status) || 
				(PlaylistStatus.EXPANDING == status));
	} // }}}
	
	@Override
	public void onCreate() { // {{{
		super.onCreate();
		
		// Created here and not in the constructor; onHandleIntent only runs after onCreate, so
		// every broadcast path has it.
		broadcaster = LocalBroadcastManager.getInstance(this);
		
		return;
	} // }}}

	@Override
	public void onDestroy() { // {{{
		// A loader still running or pending is marked cancelled unless a save is under way; an
		// active expander is cancelled regardless of status.
		if (
				(PlaylistStatus.SAVING != status) && 
				(null != loader) && 
				(loader.isRunning() || loader.isPending())
		) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if (null != expander) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	} // }}}

	@Override
	protected void onHandleIntent(Intent intent) { // {{{
		if (null != intent) {
			final String action = intent.getAction();
			
			if (actionLoad.equals(action)) { // {{{
				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra(extraFilename);

				final long defaultMaxAge = MAX_AGE_MILLISECS_DEFAULT;
				// An absent extra means the one-day default applies.
				long maxAgeMillisecs = intent.getLongExtra(extraLoadMaxAgeMillisecs, defaultMaxAge);

				if ( (null == fileName) || ("".equals(fileName)) ) {
			        setStatus(PlaylistStatus.ERROR_LOADING);
			        broadcastError(fileName, null);
			        return;
				}
				
				Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
				// Three separate checks: the service-wide flag, a cancelled loader and a cancelled
				// expander; any one of them turns the result into CANCELLED_LOADING with an error
				// broadcast.
				if (isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
			        broadcastError(fileName, null);
			        return;
				}
				
				if ((loader != null) && loader.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
			        broadcastError(fileName, null);
			        return;
				}

				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
			        broadcastError(fileName, null);
			        return;
				}
				
				// On success the playlist becomes the current one and its id is broadcast together
				// with the file name.
				if (null != playlist) {
					if (null != playlist) { 
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(broadcastPlaylistLoadedAction);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = playlist;
						loadedIntent.putExtra(extraFilename, fileName);
						loadedIntent.putExtra(extraPlaylistId, playlist.id);

						broadcaster.sendBroadcast(loadedIntent);
					}
				}
				else {
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(broadcastPlaylistNotLoadedAction);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// The status (STALE, NOT_FOUND, ERROR_LOADING or LOADING) tells receivers why
					// no playlist arrived.
					notLoadedIntent.putExtra(extraStatus, status.name());
					notLoadedIntent.putExtra(extraFilename, fileName);

					broadcaster.sendBroadcast(notLoadedIntent);
				}

				return;
			} // }}}
			else if (actionExpand.equals(action)) { // {{{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Needs a playlist from an earlier load or from setCurrentPlaylist; without one,
				// expansion fails at once.
				Playlist playlist = currentPlaylist;
				if (null == playlist) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
			        broadcastError(null, null);
			        return;
				}
				
				// Captured here so that the cancel and error broadcasts below can name the
				// playlist.
				String id = playlist.id;

				int filesResourceId = intent.getIntExtra(extraFilesResourceId, 0 /*default*/);
				int titlesResourceId = intent.getIntExtra(extraTitlesResourceId, 0 /*default*/);
				int descriptionsResourceId = intent.getIntExtra(extraDescriptionsResourceId, 0 /*default*/);
				int trackTypesResourceId = intent.getIntExtra(extraTrackTypesResourceId, 0 /*default*/);
				
				boolean saveAfterExpanding = false;
				final String fileName = intent.getStringExtra(extraFilename);
				// Only an empty name is excluded here; a null name still lets the save run, and
				// savePlaylist then rejects it with ERROR_SAVING.
				if ( ! "".equals(fileName) ) { 
					saveAfterExpanding = intent.getBooleanExtra(extraSaveAfterExpanding, false /*default*/);
				}
				
				Playlist current = null;
				
				if (isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			        broadcastError(null, playlist.id);
			        return;
				}
				else {
					Resources resources = getResources();
					if (null != resources) {
						
						// The expander starts from the source id and title, and the lines below
						// copy the rest of the metadata so the expanded playlist keeps it.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (null != expander) {
				    		final String[] filesArray = resources.getStringArray(filesResourceId);
				    		final String[] titlesArray = resources.getStringArray(titlesResourceId);
				    		final String[] descriptionsArray = resources.getStringArray(descriptionsResourceId);
				    		final String[] trackTypesArray = resources.getStringArray(trackTypesResourceId);
				    		
				    		expander.creator = playlist.creator;
				    		expander.description = playlist.description;
				    		expander.category = playlist.category;
				    		expander.imageUrl = playlist.imageUrl;
				    		
							// expand takes the four string arrays read from resources, and build
							// produces the new playlist; current stays null if resources were
							// unavailable.
							current = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
						} 
					}
				}

				// Checked again after the build, because a cancel can arrive while
				// tracks are being added.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			        broadcastError(null, id);
			        return;
				}

				if (null != current) {
					// EXPANDED is set first; a following save then moves the status on to SAVING
					// and then SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService receives the expanded playlist.
					// currentPlaylist is replaced with the expanded one only below.
					AudioService.onPlaylistExpanded(current);					

					if (null != current) {

						Intent expandedIntent = new Intent();
						expandedIntent.setAction(broadcastPlaylistExpandedAction);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = current;
						expandedIntent.putExtra(extraPlaylistId, current.id);

						broadcaster.sendBroadcast(expandedIntent);
					}
					if (saveAfterExpanding) { 
						savePlaylist(current, fileName);
					}
				}
				else {
					// Reached when no expanded playlist was produced; the current playlist is left
					// as it was.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
			        broadcastError(null, id);
				}
				
				return;
			} // }}}
			else if (actionSave.equals(action)) { // {{{
				// Saves whatever playlist is current at this moment; savePlaylist sets SAVING
				// again and checks its inputs.
				setStatus(PlaylistStatus.SAVING);

				final Playlist current = currentPlaylist;
				final String  fileName = intent.getStringExtra(extraFilename);
				
				savePlaylist(current, fileName);
			} // }}}
			else if (actionCancel.equals(action)) { // {{{
				// cancelling is handled in onStartCommand
			} // }}}
		}
	} // }}}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) { // {{{
		// Handled here rather than in onHandleIntent, because the worker thread is busy with the
		// running job and would only reach a queued cancel after that job had finished.
		if ((null != intent) && actionCancel.equals(intent.getAction())) {
			cancelled = true;
			if (null != loader) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (null != expander) {
				expander.cancel();
			}
			
			// The cancel intent is still passed to super.onStartCommand below, but onHandleIntent
			// has no work for it.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	} // }}}
	
	private boolean isCancelled() {
		return cancelled;
	}
} // }}}
