/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. A load fills the static currentPlaylist. An expand
 * then uses that playlist and four string-array resources to build a new one, and a save writes it
 * to a file. Each step stores its PlaylistStatus in a field and in private SharedPreferences, so
 * the static helpers can answer from any Context. Cancel requests skip the queue in onStartCommand
 * and flag the active loader or expander.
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

public class Audioplayer_1585029691_640a2ba307_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "com.belrelia.audiobook.Audioplayer_1585029691_640a2ba307.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.belrelia.audiobook.Audioplayer_1585029691_640a2ba307.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.belrelia.audiobook.Audioplayer_1585029691_640a2ba307.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.belrelia.audiobook.Audioplayer_1585029691_640a2ba307.PlaylistManager.action.CANCEL";
	
    private static final String EXTRA_FILENAME = "com.belrelia.audiobook.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE = "com.belrelia.audiobook.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.belrelia.audiobook.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belrelia.audiobook.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.belrelia.audiobook.PlaylistManager.extra.STATUS";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.belrelia.audiobook.Audioplayer_1585029691_640a2ba307.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.belrelia.audiobook.Audioplayer_1585029691_640a2ba307.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.belrelia.audiobook.Audioplayer_1585029691_640a2ba307.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.belrelia.audiobook.Audioplayer_1585029691_640a2ba307.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.belrelia.audiobook.Audioplayer_1585029691_640a2ba307.PlaylistManager.broadcast.ERROR";
    
	private static final String PREFERENCE_FILENAME = "com.belrelia.audiobook.Audioplayer_1585029691_640a2ba307.PlaylistManager";
	
	private static final String PREFERENCE_STATUS = "STATUS";
	
	/**
	 * Set on the worker thread and read on the main thread by onStartCommand and onDestroy, so it
	 * is volatile; loader also holds the saver created in savePlaylist.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Only a cancel request sets this and nothing in this class clears it, so later loads and
	 * expands on the same instance also end as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it lasts beyond each service instance; it is the input for EXPAND and SAVE, and
	 * each successful load or expand replaces it.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * In-memory copy of the stored status, used for broadcast extras and checked by onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Reads what setStatus stored. In this class only saveStatus writes the key, always with an
	 * enum name(), so valueOf finds a match; with no stored key the result is UNKNOWN.
	 */
	static PlaylistStatus loadStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_FILENAME, Context.MODE_PRIVATE);
		if(preferences != null && preferences.contains(PREFERENCE_STATUS))
			result = PlaylistStatus.valueOf(preferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		
		return result;
	}

	/**
	 * These helpers read the stored status, so a caller needs only a Context, not a running
	 * service.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return loadStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus current = loadStatus(context);
		return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus current = loadStatus(context);
		return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
	}

	// Builds a load request that ignores the age of the stored file
	static Intent createLoadIntent(Context context, String filename)
	{
		// The explicit class sends the request to this service; a max age of 0 fails the maxage >
		// 0 test in loadPlaylist, so no file is ever marked STALE.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1585029691_640a2ba307_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

    public Audioplayer_1585029691_640a2ba307_PlaylistManager() {
        super("Audioplayer_1585029691_640a2ba307_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// While a save runs, loader holds the saver from savePlaylist, so it is not touched and
    	// the write can finish.
    	if(status != PlaylistStatus.SAVING)
    		if(loader != null && (loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    	
    	if(expander != null && (expander.isRunning() || expander.isPending()))
    		expander.cancel();
    
    	super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if(intent != null)
        {
        	// This runs on the main thread ahead of the queue, so a cancel reaches a load or
        	// expand already running in onHandleIntent; super still queues the intent, and
        	// onHandleIntent then ignores it.
        	if(ACTION_CANCEL.equals(intent.getAction()))
        	{
        		cancelled = true;
        		
        		if(loader != null)
        			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        		
        		if(expander != null)
        			expander.cancel();
        		
        		stopSelf();
        	}
        }
        
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null)
        {
            // Intents are handled one at a time, so an EXPAND or SAVE queued after a LOAD sees the
            // playlist stored by that load, if it succeeded.
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
        		setStatus(PlaylistStatus.LOADING);

        		final String filename = intent.getStringExtra(EXTRA_FILENAME);
        		
        		// Without the extra the limit is 1000*60*60*24 = 86,400,000 ms, or one day.
        		long maxage = intent.getLongExtra(EXTRA_MAX_AGE, 1000 * 60 * 60 * 24);

        		// A null or empty name is rejected before any file access, with ERROR_LOADING as
        		// the status extra.
        		if(filename == null || "".equals(filename))
        		{
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
        		}
        		else
        		{
                	Playlist result = loadPlaylist(filename, maxage);

                    // The result goes out only if neither the flag nor the loader or expander was
                    // cancelled; a null result still reaches onLoadResult, which reports it as not
                    // loaded.
                    if(!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
                    {
                    	onLoadResult(result, filename);
                    }
                    else
                    {
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
            			broadcastError(filename, null);
                    }
        		}
            }
            else if (ACTION_EXPAND.equals(action))
            {
            	setStatus(PlaylistStatus.EXPANDING);

        		// Needs currentPlaylist to be set first, by an earlier load or by
        		// setCurrentPlaylist.
        		Playlist input = currentPlaylist;

        		if(input == null)
        		{
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
        		}
        		else
        		{
        			String inputplaylistid = input.id;
        			
        			final Playlist playlist;
        			// Each ID defaults to 0, which is never a valid resource, so getStringArray
        			// would throw Resources.NotFoundException; callers must pass all four.
        			final int filesresid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        			final int titlesresid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        			final int descriptionsresid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        			final int tracktypesresid = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

        			final String filename = intent.getStringExtra(EXTRA_FILENAME);
        			
        			// Saving needs the extra set to true and a non-empty filename; a null filename
        			// passes this test, and savePlaylist then reports ERROR_SAVING.
        			final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

        			if(cancelled)
        			{
        				playlist = null;
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, input.id);
            			return;
        			}
        			else if(input != null)
        			{
        				Resources resources;
        				
            			if((resources = getResources()) != null && (expander = new Playlist.PlaylistExpander(input.id, input.title)) != null)
						{
							String files[] = resources.getStringArray(filesresid);
							String titles[] = resources.getStringArray(titlesresid);
							String descriptions[] = resources.getStringArray(descriptionsresid);
							String trackTypes[] = resources.getStringArray(tracktypesresid);
							
							// The new playlist takes author, publisher, narrator and language from
							// the input; id and title were passed to the constructor.
							expander.author = input.author;
							expander.publisher = input.publisher;
							expander.narrator = input.narrator;
							expander.language = input.language;
							
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
            			else
            				playlist = null;
        			}
        			else
        				playlist = null;
        			
        			// A cancel from onStartCommand or onDestroy can arrive during expand, so it is
        			// checked again before the result is used.
        			if(expander != null && expander.isCancelled())
        			{
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, inputplaylistid);
        			}
        			else if(playlist != null)
        			{
        				setStatus(PlaylistStatus.EXPANDED);
        				// AudioService is told first; onExpandResult then replaces currentPlaylist
        				// and broadcasts, and the optional save writes the expanded playlist, not
        				// the input.
        				AudioService.onPlaylistExpanded(playlist);
        				onExpandResult(playlist);
            			if(saveAfterExpanding)
            				savePlaylist(playlist, filename);
        			}
        			else
        			{
            			setStatus(PlaylistStatus.ERROR_EXPANDING);
            			broadcastError(null, inputplaylistid);
        			}
        		}
            }
            else if (ACTION_SAVE.equals(action))
            {
            	setStatus(PlaylistStatus.SAVING);

            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	
            	// Saves whatever currentPlaylist holds when this intent is handled; a null value
            	// ends as ERROR_SAVING.
            	final Playlist playlist = currentPlaylist;

            	savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
            	/* cancellation is handled in onStartCommand */
            }
        }
    }
    
    /*
     * Internal methods
     */
    
	public static String getPackagePrefix()
	{
		// The shared prefix of the ACTION_ and BROADCAST_ names, with a trailing dot; the EXTRA_
		// names use a different prefix.
		return "com.belrelia.audiobook.Audioplayer_1585029691_640a2ba307.PlaylistManager.";
	}
	
	private Playlist loadPlaylist(final String filename, long maxage)
	{
		Playlist result = null;
		
		// The loader is stored in the field before loading, so onStartCommand and onDestroy can
		// cancel it during the load.
		if((loader = new Playlist.PlaylistLoader()) != null)
    	{
    		try
    		{
    			long start = System.currentTimeMillis();
    			loader.load(this, filename);
    			// A cancelled loader leaves the status at LOADING; onHandleIntent then sets
    			// CANCELLED_LOADING.
    			if(!loader.isCancelled() && !loader.hasFailed())
    			{
    				// Age is measured from the start of this load. With the one-day limit, a file
    				// stamped 25 hours earlier gives 90,000,000 > 86,400,000 ms, so it is STALE; a
    				// timestamp later than start gives a negative age, which is also STALE.
    				long age = start - loader.timestamp;
    				if(maxage > 0 && (age < 0 || age > maxage))
    				{
    					// FILE TOO OLD
    					setStatus(PlaylistStatus.STALE);
    					return result;
    				}
    				// currentPlaylist is not set here; onLoadResult sets it only if the load was
    				// not cancelled, even though AudioService has already been told.
    				result = loader.getPlaylist(this);
        			setStatus(PlaylistStatus.FRESH);
        			AudioService.onPlaylistLoaded(result);
    			}
    			else if(loader.hasFailed())
    				setStatus(PlaylistStatus.ERROR_LOADING);
    		}
        	catch (FileNotFoundException e)
    		{
        		// FILE NOT FOUND, can be ignored
    			setStatus(PlaylistStatus.NOT_FOUND);
    		}
    		catch (IOException e)
    		{
    			// Reached only for I/O errors other than FileNotFoundException, whose handler
    			// above reports NOT_FOUND instead.
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
		
		return result;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void setStatus(PlaylistStatus status)
	{
		// commit() writes synchronously, so the stored status is up to date before any broadcast
		// that follows, and the static helpers agree with it.
		this.status = status;
		saveStatus(PREFERENCE_STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus value)
	{
		SharedPreferences preferences = getSharedPreferences(PREFERENCE_FILENAME, Context.MODE_PRIVATE);
		if(preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null)
			{
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

    private void onLoadResult(Playlist playlist, String filename)
    {
        Intent intent;
        
        if(playlist != null)
        {
    		if(playlist != null)
    		{
            	intent = new Intent();
            	intent.setAction(BROADCAST_PLAYLIST_LOADED);
            	intent.addCategory(Intent.CATEGORY_DEFAULT);

            	// Stored before the broadcast is sent, so receivers that call getCurrentPlaylist
            	// see the new playlist.
            	currentPlaylist = playlist;
            	
                intent.putExtra(EXTRA_FILENAME, filename);
                intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                
                broadcastManager.sendBroadcast(intent);
    		}
        	
        	return;
        }

    	intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);

    	// The status tells receivers why nothing loaded, such as STALE, NOT_FOUND or
    	// ERROR_LOADING.
    	intent.putExtra(EXTRA_STATUS, status.name());
    	
        intent.putExtra(EXTRA_FILENAME, filename);
        
        broadcastManager.sendBroadcast(intent);
    }

    private void onExpandResult(Playlist playlist)
    {
        Intent intent;
        
        if(playlist != null)
        {
    		if(playlist != null)
    		{
            	intent = new Intent();
            	intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            	intent.addCategory(Intent.CATEGORY_DEFAULT);

            	currentPlaylist = playlist;

                intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                
                broadcastManager.sendBroadcast(intent);
    		}
        }
    }

    private void onSaveResult(String filename)
    {
        Intent intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_SAVED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);
        
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistid)
    {
        Intent intent = new Intent();
    	intent.setAction(BROADCAST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);

    	// Receivers learn the kind of failure from the status; filename and playlist ID are added
    	// only when they are known.
    	intent.putExtra(EXTRA_STATUS, status.name());

    	if(filename != null)
    		intent.putExtra(EXTRA_FILENAME, filename);

    	if(playlistid != null)
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlistid);

        broadcastManager.sendBroadcast(intent);
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
		// A null playlist, a null or empty filename, or an IOException all fall through to
		// ERROR_SAVING below.
		if(playlist != null && filename != null && !"".equals(filename))
    	{
			setStatus(PlaylistStatus.SAVING);

			if((loader = new Playlist.PlaylistLoader(playlist)) == null)
				return;

    		try
    		{
    			loader.save(this, filename);
    			// SAVED is stored before the broadcast, so receivers that call isSavingOrExpanding
    			// see the save as finished.
    			setStatus(PlaylistStatus.SAVED);
    			onSaveResult(filename);
    			return;
    		}
        	catch (IOException e)
    		{
    			e.printStackTrace();
    		}
    	}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

}
