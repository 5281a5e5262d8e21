/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step writes a status both to a volatile
 * field and to private SharedPreferences, so the static isLoading-style helpers can read progress
 * from other components without a service instance. A successful load or expand stores its result
 * in the static currentPlaylist, which later expand and save requests read, so those two need a
 * prior load or setCurrentPlaylist call. Cancel intents are caught in onStartCommand on the main
 * thread, which flags the running loader or expander while onHandleIntent is still busy.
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
 * An IntentService subclass for handling asynchronous playlist load, save and
 * expand requests in a service on a separate handler thread.
 */
public class Audioplayer_1585029691_2fa362b16d_PlaylistManager extends IntentService
{
	/**
	 * All request and broadcast action names start with this value, and getActionPrefix exposes it
	 * to receivers; extras use the separate, shorter EXTRA_PREFIX.
	 */
	private static final String ACTION_PREFIX = 
			"com.belrelia.audiobook.Audioplayer_1585029691_2fa362b16d.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered with that in-process
	 * manager get them.
	 */
	public static final String ACTION_PLAYLIST_LOADED =
			ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = 
			ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = 
			ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = 
			ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
	/**
	 * Carries EXTRA_STATUS with the current status name, plus the filename or playlist id when the
	 * caller has one.
	 */
	public static final String ACTION_ERROR = ACTION_PREFIX+"broadcast.ERROR";
	
	private static final String EXTRA_PREFIX = 
			"com.belrelia.audiobook.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = 
			EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = 
			EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID   = 
			EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
			EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
			EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS= 
			EXTRA_PREFIX + "STATUS";
	/**
	 * Public because receivers read it from the loaded, expanded and error broadcasts.
	 */
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	/**
	 * The status is kept under PREF_STATUS in this private file, so readStatus still answers after
	 * the service has stopped; the last written value stays until the next request overwrites it.
	 */
	private static final String PREFS_NAME = 
			"com.belrelia.audiobook.Audioplayer_1585029691_2fa362b16d.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	// default maximum age: 1 day in milliseconds
	private static final long MAX_AGE_MILLISECS = 86400000L;

    /**
     * Holds the loader for the current load or save; volatile because onStartCommand and onDestroy
     * mark it cancelled on the main thread while onHandleIntent uses it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent and never cleared in this class, so later load or expand requests
     * handled by the same instance end as cancelled.
     */
    private volatile boolean cancelled;
    
    /**
     * Mirrors the last status written to preferences; broadcastError and the not-loaded broadcast
     * read it, so it must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Static so that it outlives one service instance; expand and save read it, and a successful
     * load or expand replaces it.
     */
    private static Playlist currentPlaylist;
    
	/**
	 * Assigned in onCreate, which runs before any onHandleIntent call, so every broadcast method
	 * can use it.
	 */
	private LocalBroadcastManager broadcaster;

    public Audioplayer_1585029691_2fa362b16d_PlaylistManager() 
    {
		super("Audioplayer_1585029691_2fa362b16d_PlaylistManager");
	}

    /**
     * Builds an explicit intent for this service that the caller still has to start; without the
     * max-age extra, onHandleIntent would fall back to the one-day default.
     */
    static Intent createLoadIntent(Context context, String filename) 
    {
    	Intent intent = new Intent(ACTION_LOAD, null, context, 
    			Audioplayer_1585029691_2fa362b16d_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	// a max age of 0 disables the staleness check
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the load finished without cancel or failure and the file is
     * fresh enough; otherwise it returns null and the status says why, except that a plain cancel
     * leaves LOADING for onHandleIntent to turn into CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) 
    {
    	Playlist playlist = null;
    	storage = new Playlist.PlaylistLoader();
    	if(storage != null) {
    	    try {
    	    	// Taken before reading, so the age is measured from the moment the request began,
    	    	// not from when the load ended.
    	    	long now = System.currentTimeMillis();
    	    	storage.load(this, filename);
    	    	if (storage.isCancelled() || storage.hasFailed()) {
    	    		// stopped before finishing
    	    		if (storage.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
    	    	} else {
    	    		// Example: with the one-day limit, a timestamp two hours old gives age 7200000
    	    		// and counts as FRESH; a timestamp later than now gives a negative age and
    	    		// counts as STALE.
    	    		long age = now - storage.timestamp;
    		    	if (maxAgeMilliseconds <= 0 || 
    		    			(age >= 0 && age <= maxAgeMilliseconds)) 
    		    	{
    		    		playlist = storage.getPlaylist(this);
    		    		setStatus(PlaylistStatus.FRESH);
    		    		// AudioService gets the playlist here on the worker thread, before
    		    		// onHandleIntent sends the loaded broadcast.
    		    		AudioService.onPlaylistLoaded(playlist);
    		    	} else {
    		    		setStatus(PlaylistStatus.STALE);
    		    	}
    	    	}
    	    } catch (FileNotFoundException e) {
    	    	// Caught before IOException because it is a subclass, so a missing file reports
    	    	// NOT_FOUND rather than ERROR_LOADING.
    	    	setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
    			e.printStackTrace();
    	    	setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	return playlist;
    }
	/**
	 * Returns UNKNOWN when the key is absent; a stored string that names no constant makes valueOf
	 * throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) 
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(
        		PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains(PREF_STATUS)) {
        	result = PlaylistStatus.valueOf(
        			prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
		return result;
	}
	public static String getActionPrefix() { return ACTION_PREFIX; }
    
    /**
     * Lets other code supply the playlist that later expand and save requests use, without a load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * A null playlist, a null or empty filename, and an IOException all reach the ERROR_SAVING
     * path at the end; only a successful save returns early after the SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) 
    {
    	if(playlist != null && filename != null && !"".equals(filename)) {
	    	// While the status is SAVING, onDestroy does not cancel the loader, so the write can
	    	// finish.
	    	setStatus(PlaylistStatus.SAVING);
	    	storage = new Playlist.PlaylistLoader(playlist);
	    	if (storage == null) {
	    		return;
	    	}
	    	try {
	    		storage.save(this, filename);
	    		setStatus(PlaylistStatus.SAVED);
	    		broadcastSaved(filename);
	    		return;
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    	}
    	}
    	// should only be here if an error occurred
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }

    
	/**
	 * The value is committed synchronously, so readStatus in another component sees it as soon as
	 * this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) 
	{
		status = newStatus;
		putStatus(PREF_STATUS, status);
	}
	private void broadcastSaved(String filename) 
	{
		Intent intent = new Intent(); 
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);  
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	private void putStatus(String key, PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 
        		Context.MODE_PRIVATE);
        if(prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
	            editor.putString(key, value.name());
	            editor.commit();
            }
        }
	}
	/**
	 * Reads the status field rather than taking it as an argument, so each caller sets the error
	 * status first.
	 */
	private void broadcastError(String filename, String playlistId) 
	{
		Intent intent = new Intent(); 
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);  
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist
	getCurrentPlaylist() 
	{
		return currentPlaylist;
	}

	static boolean
	isExpanding(ContextWrapper context) 
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Counts EXPANDING as loading as well; both helpers read preferences, not the field, so they
	 * work from any component.
	 */
	static boolean
	isLoading(ContextWrapper context) 
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING;
	}
	static boolean
	isSavingOrExpanding(ContextWrapper context) 
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void
	onCreate() 
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void
	onDestroy() 
	{
		// A running save is left alone so the file is fully written; any other running loader is
		// marked cancelled.
		if(status == PlaylistStatus.SAVING) {
			// do not cancel!
		} else {
			if(storage != null && storage.isRunning()) {
				storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		// The expander is cancelled whether it is still pending or already running.
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

    /**
     * IntentService calls this on one worker thread, handling queued intents one after another.
     */
    @Override
    protected void onHandleIntent(Intent intent) 
    {
    	if(intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
            	// LOADING is stored before the filename check, so a missing filename still moves
            	// from LOADING to ERROR_LOADING.
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(
            			EXTRA_FILENAME);
            	// Intents without this extra use the one-day default.
            	final long maxAgeMilliseconds = 
            			intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
            					MAX_AGE_MILLISECS);
                if(filename != null && !"".equals(filename)) {
                	Playlist playlist = loadPlaylist(filename, 
                			maxAgeMilliseconds);
                	// Checked after the load because a cancel may arrive while it runs; a
                	// cancelled expander left from an earlier expand also sends this request to
                	// CANCELLED_LOADING.
                	if (cancelled || 
                			(storage != null && storage.isCancelled()) ||
                			(expander != null && expander.isCancelled())) 
                	{
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	broadcastError(filename, null);
                    	return;
                	} else if(playlist != null) {
                		if(playlist != null) {
                			Intent loadedIntent = new Intent(); 
                			loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);  
                			// Stored before the broadcast, so receivers that call
                			// getCurrentPlaylist see the new playlist.
                			currentPlaylist = playlist;
                			loadedIntent.putExtra(EXTRA_FILENAME, filename);
                			loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                			broadcaster.sendBroadcast(loadedIntent);
                		}
                		return;
                	} else {
                		// Separate from the error broadcast; its status is usually STALE,
                		// NOT_FOUND or ERROR_LOADING, as set by loadPlaylist.
                		Intent notLoadedIntent = new Intent(); 
                		notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                		notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);  
                		notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                		notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                		broadcaster.sendBroadcast(notLoadedIntent);
                		return;
                	}
                }
            	// Reached only for a null or empty filename.
            	setStatus(PlaylistStatus.ERROR_LOADING);
            	broadcastError(filename, null);
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// A local copy of the static field, so the whole expand works on one playlist even
            	// if another thread replaces the field.
            	final Playlist origPlaylist = currentPlaylist;
            	Playlist playlist = null;
            	String id = null;
            	if(origPlaylist != null) {
            		id = origPlaylist.id;
            		// A missing resource extra gives 0, which is not a valid resource id, so each
            		// id must be supplied for getStringArray to succeed.
            		final int trackFilesResId = intent.getIntExtra(
            				EXTRA_FILES_RES_ID, 0);
            		final int trackTitlesResId = intent.getIntExtra(
            				EXTRA_TITLES_RES_ID, 0);
            		final int trackDescriptionsResId = intent.getIntExtra(
            				EXTRA_DESCRIPTIONS_RES_ID, 0);
            		final int trackTrackTypesResId = intent.getIntExtra(
            				EXTRA_TRACK_TYPES_RES_ID, 0);
            		final String filename = intent.getStringExtra(
            				EXTRA_FILENAME);
            		boolean saveAfterExpanding = false; 
            		// A null filename also passes this test, and savePlaylist then reports
            		// ERROR_SAVING.
            		if(!"".equals(filename)) {
            			saveAfterExpanding = intent.getBooleanExtra(
            					EXTRA_SAVE_AFTER_EXPANDING, false);
            		}
                	if (cancelled) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, origPlaylist.id);
                    	return;
                	} else if(origPlaylist != null) {
		                Resources res = getResources();
		                if(res != null) 
		                {
			            	// The expander keeps the original id and title and copies its author,
			            	// image, description and category; the four string arrays are read by
			            	// position.
			            	this.expander = new Playlist.PlaylistExpander(
			            			origPlaylist.id, 
			            			origPlaylist.title);
			            	if(this.expander != null) {
				                String[] trackFiles = res.getStringArray(
				               			trackFilesResId);
				            	String[] trackTitles = res.getStringArray(
				            			trackTitlesResId);
				            	String[] trackDescriptions = res.getStringArray(
				            			trackDescriptionsResId);
				            	String[] trackTypes = res.getStringArray(
				            			trackTrackTypesResId);
			            		expander.author = origPlaylist.author;
			            		expander.imageUrl = origPlaylist.imageUrl;
			            		expander.description = origPlaylist.description;
			            		expander.category = origPlaylist.category;
			            		playlist = expander.expand(trackFiles, 
	        							trackTitles, trackDescriptions, 
	        							trackTypes).build();
			            	}
		                }
                	}
                	// Checked again after expand because a cancel may arrive while it runs.
                	if (expander != null && expander.isCancelled()) {
                		// was cancelled
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, id);
                    	return;
                	} else if(playlist != null) {
                		setStatus(PlaylistStatus.EXPANDED);
                		// The expanded playlist is passed to AudioService here, as it is to
                		// receivers and currentPlaylist.
                		AudioService.onPlaylistExpanded(playlist);
	                	if(playlist != null) {
	                		Intent expandedIntent = new Intent(); 
	                		expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
	                		expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);  
	                		currentPlaylist = playlist;
	                		expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                		broadcaster.sendBroadcast(expandedIntent);
	                	}
	                	// The save runs on this thread after the expanded broadcast, so the final
	                	// status is SAVED or ERROR_SAVING rather than EXPANDED.
	                	if(saveAfterExpanding) {
	                		savePlaylist(playlist, filename);
	                	}
	                	return;
                	}
                }
            	// Reached when there is no current playlist, no resources, or the expand produced
            	// nothing.
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
            	broadcastError(null, id);
            } else if (ACTION_SAVE.equals(action)) {
            	// With a null current playlist or filename, savePlaylist goes straight from SAVING
            	// to ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	final Playlist playlist = currentPlaylist;
            	final String filename = intent.getStringExtra(
            			EXTRA_FILENAME);
            	savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// handled in onStartCommand
            }
    	}
    }
    
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect at once rather
	 * than waiting behind the running request; super still queues the cancel intent, which
	 * onHandleIntent ignores.
	 */
	@Override
	public int 
	onStartCommand(Intent intent, int flags, int startId) 
	{
        // Guards against a null intent before reading its action.
        final String action = intent != null ? intent.getAction() : null;
        if(ACTION_CANCEL.equals(action)) {
        	cancelled = true;
        	if(storage != null) {
				storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        	}
        	if(expander != null) {
        		expander.cancel();
        	}
        	stopSelf();
        }
		return super.onStartCommand(intent, flags, startId);
	}

}
