/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome both as a local broadcast and as a status string persisted in shared
 * preferences. The persisted status can be read through the static getters without a reference to
 * a running instance. The loaded or expanded playlist is kept in a static field, so it outlives
 * the service instance. Expand and save read that field, so they depend on an earlier load or a
 * setCurrentPlaylist call. Cancel intents are handled on the main thread in onStartCommand, which
 * sets flags that the worker-thread code checks.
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
 * Sub-service for managing playlist loading, expansion and saving.
 */
public class Audioplayer_1585029691_65f306b22b_PlaylistManager extends IntentService {
	
	/**
	 * The request actions and the broadcast actions are all built from this prefix.
	 */
	private final static String ACTION_PREFIX = "com.belrelia.audiobook.Audioplayer_1585029691_65f306b22b.PlaylistManager.";
	private final static String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
	private final static String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
	private final static String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
	private final static String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";
	
	private final static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_ERROR = ACTION_PREFIX+"broadcast.ERROR";
	
	private static final String EXTRA_FILENAME = "com.belrelia.audiobook.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.belrelia.audiobook.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belrelia.audiobook.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.belrelia.audiobook.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.belrelia.audiobook.PlaylistManager.extra.STATUS";
	
	private static final String SHARED_PREFS_KEY = "com.belrelia.audiobook.Audioplayer_1585029691_65f306b22b.PlaylistManager";
	private static final String SHARED_PREFS_KEY_STATUS = "STATUS";
	
	/**
	 * Static because the service instance is destroyed once its queue is empty, while the playlist
	 * must stay available to later requests and to the static accessors.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because it is written on the worker thread and read in onDestroy on the main
	 * thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * Replaced by every load and every save, so after a save it holds the saving loader, not the
	 * last loading one.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audioplayer_1585029691_65f306b22b_PlaylistManager() {
		super("Audioplayer_1585029691_65f306b22b_PlaylistManager");
	}
	
	/**
	 * Create a new intent for loading a playlist
	 */
	static Intent createLoadIntent( Context context, String loadFilename )
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1585029691_65f306b22b_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, loadFilename);
		intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
		return intent;
	}
	
	/**
	 * Loads a playlist and updates the state to reflect whether or not it was sucessfully loaded or not.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMillis )
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if( loader != null )
		{
			try
			{
				// The time is taken before loading starts, so the age is measured from the start
				// of the request.
				long now = System.currentTimeMillis();
				loader.load( this, filename );
				// If the loader was cancelled, the status is left at LOADING and null is returned;
				// onHandleIntent then reports the cancellation.
				if( !loader.isCancelled() && !loader.hasFailed() )
				{
					long age = now-loader.timestamp;
					// A max age of 0 or less disables the check. With a max age of 86400000 and a
					// timestamp 100000000 ms before now, the age exceeds the limit and the
					// playlist is treated as STALE. A negative age, from a timestamp later than
					// now, is also treated as stale.
					boolean stale = maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis);
					if( stale )
					{
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
					else
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service is told about the playlist here, before onHandleIntent
						// stores it in currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if( loader.hasFailed() )
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch( FileNotFoundException e )
			{
				// This must come before the IOException catch because FileNotFoundException is a
				// subclass of it and would otherwise be swallowed there.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch( IOException e )
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Gets the current status from shared preferences 
	 */
	static PlaylistStatus getStatus( ContextWrapper context )
	{
		// Stays UNKNOWN when no status has ever been written.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences( SHARED_PREFS_KEY, Context.MODE_PRIVATE );
		if( prefs != null )
		{
			if( prefs.contains(SHARED_PREFS_KEY_STATUS ) )
			{
				String statusName =
					prefs.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Sets which playlist is the current playlist
	 */
	static void setCurrentPlaylist( Playlist playlist )
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Saves the playlist to a file
	 */
	private void savePlaylist( Playlist playlist, String saveFilename )
	{
		// A null playlist, for example a save requested before any load, is reported the same way
		// as a missing file name: ERROR_SAVING plus an error broadcast.
		if( playlist == null || saveFilename == null || "".equals(saveFilename) )
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError( saveFilename, null );
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// The playlist is wrapped in a loader because the loader performs the writing; this
			// replaces the loader field while the save runs.
			loader = new Playlist.PlaylistLoader( playlist );
			if( loader == null ) {
				return;
			}else{
				try
				{
					loader.save( this, saveFilename );
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(saveFilename);
				}
				catch( IOException e )
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError( saveFilename, null );
				}
			}
		}
	}

	/**
	 * Sets the status and saves it to the preferences, so that it can be read externally.
	 */
	private void setStatus( PlaylistStatus status )
	{
		this.status = status;
		// The value is also persisted so that getStatus and the is helpers can see it from other
		// components.
		saveStatusPref( SHARED_PREFS_KEY_STATUS, status );
	}
	
	/**
	 * Sends a broadcast with the name of the file that the playlist was just saved as.
	 */
	private void broadcastPlaylistSaved(String saveFilename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, saveFilename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Saves the status of this service to the shared preferences.
	 */
	private void saveStatusPref(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
		if( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if( editor != null )
			{
				editor.putString(key, value.name());
				// commit writes synchronously, so the new status is stored before the broadcast
				// that follows the setStatus call is sent.
				editor.commit();
			}
		}
	}

	private void broadcastError( 
		String loadFilename, 
		String playlistId 
	) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was last set, so each caller calls setStatus before
		// broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		if( loadFilename != null )
		{
			intent.putExtra(EXTRA_FILENAME, loadFilename);
		}
		if( playlistId != null )
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * All three helpers read the persisted status rather than the instance field, so they work
	 * without a running service.
	 */
	static boolean isExpanding( ContextWrapper context )
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus status = getStatus(context);
		return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus status = getStatus(context);
		return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A loader that is still running is not cancelled while a save is in progress, so a
		// pending write is allowed to finish.
		if( status != PlaylistStatus.SAVING ) {
			//try to cancel any ongoing loading if we're stopping
			if (loader != null && loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		// Any expansion that is pending or running is cancelled regardless of status.
		if( expander != null )
		{
			if( expander.isPending() || expander.isRunning() )
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent){
		if( intent != null )
		{
			final String action = intent.getAction();
			if( ACTION_LOAD.equals(action) )
			{
				setStatus(PlaylistStatus.LOADING);
				String loadFilename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is absent, the default is 86400000 ms (24 hours); createLoadIntent
				// always sets 0 instead.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if( loadFilename == null || "".equals(loadFilename) )
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError( loadFilename, null );
				}
				else
				{
					Playlist playlist = loadPlaylist(loadFilename, maxAge);
					// Cancellation is checked before the null check, so a cancelled load is
					// reported as CANCELLED_LOADING even though loadPlaylist returned null. The
					// cancelled flag is never reset on this instance, so every later load handled
					// by it is also reported as cancelled.
					if( cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())  )
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError( loadFilename, null );
					}
					else if( playlist != null )
					{
						if( playlist != null )
						{
							Intent sendIntent = new Intent();
							sendIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast, so receivers that call
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;
							sendIntent.putExtra(EXTRA_FILENAME, loadFilename);
							sendIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(sendIntent);
						}
					}
					else
					{
						Intent sendIntent = new Intent();
						sendIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING.
						sendIntent.putExtra(EXTRA_STATUS, status.name());
						sendIntent.putExtra(EXTRA_FILENAME, loadFilename);
						broadcastManager.sendBroadcast(sendIntent);
					}
				}
			}
			else if( ACTION_EXPAND.equals( action ) )
			{
				setStatus(PlaylistStatus.EXPANDING);
				// A snapshot is taken so that a concurrent setCurrentPlaylist cannot change the
				// playlist during this expansion.
				Playlist playlist = currentPlaylist;
				if( playlist == null )
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					// The id is kept separately so that error broadcasts can name the playlist
					// even when no new playlist was built.
					String playlistId = playlist.id;
					Playlist newPlaylist = null;
					// Each resource id extra defaults to 0 when absent.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra( EXTRA_FILENAME );
					boolean saveExpanded = true;
					// An empty file name disables saving. Otherwise the flag decides, defaulting
					// to false. A null file name with the flag set reaches savePlaylist and ends
					// in ERROR_SAVING.
					if( "".equals(filename) )
					{
						saveExpanded = false;
					}
					else
					{
						saveExpanded = intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
					}
					// A cancel that arrived before this point skips the expansion entirely.
					if( cancelled )
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError( null, playlist.id );
						return;
					}
					else
					{
						if( playlist != null )
						{
							Resources resources = getResources();
							if( resources != null )
							{
								// The expander starts from the old playlist's id and title, and
								// the metadata below is copied over so the expanded playlist keeps
								// it.
								this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if( this.expander != null )
								{
									// The four arrays are read from the resources by the ids
									// passed in the intent.
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.author = playlist.author;
									expander.imageUrl = playlist.imageUrl;
									expander.narrator = playlist.narrator;
									expander.language = playlist.language;
									newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// an expansion cancelled while it runs arrives here with no new playlist
					if( (expander != null && expander.isCancelled()) )
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if( newPlaylist != null )
						{
							// The order here is: status EXPANDED, then the audio service is
							// notified, then currentPlaylist is replaced and broadcast, then the
							// optional save. As a result, the EXPANDED broadcast goes out before
							// the save changes the status to SAVING and then SAVED or
							// ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);
							//Now that we've expanded the playlist we need to notify the audio service itself about it
							AudioService.onPlaylistExpanded(newPlaylist);
							if( newPlaylist != null )
							{
								Intent sendIntent = new Intent();
								sendIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = newPlaylist;
								sendIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								broadcastManager.sendBroadcast(sendIntent);
							}
							if( saveExpanded )
							{
								savePlaylist(newPlaylist,filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null,playlistId);
						}
					}
				}
			}
			else if( ACTION_SAVE.equals( action ) )
			{
				// savePlaylist may immediately replace this with ERROR_SAVING when there is no
				// current playlist or no file name.
				setStatus(PlaylistStatus.SAVING);
				String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, saveFilename);				
			}
			else if( ACTION_CANCEL.equals(action) )
			{
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if( intent != null )
		{
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// takes effect while an earlier request is still being handled on the worker thread.
			if( ACTION_CANCEL.equals(action) )
			{
				cancelled = true;
				if( loader != null )
				{
					// Setting the state directly is what makes loader.isCancelled() true for the
					// check in onHandleIntent.
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if( expander != null )
				{
					expander.cancel();
				}
				stopSelf();
			}
		}

		// The cancel intent is still queued here, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
