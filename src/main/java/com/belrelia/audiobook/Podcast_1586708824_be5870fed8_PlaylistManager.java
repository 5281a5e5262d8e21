/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome through local broadcasts. onHandleIntent takes one queued intent at a time and branches
 * on its action. LOAD reads a file through a PlaylistLoader and checks the file's age. EXPAND
 * builds a fuller playlist from four string-array resources, and SAVE writes the current playlist.
 * Every step records a PlaylistStatus both in a field and in private SharedPreferences, so other
 * components can query it through readStatus without binding to the service. Cancel is handled in
 * onStartCommand, on the main thread, so that it can reach work already running on the worker
 * thread.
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

public class Podcast_1586708824_be5870fed8_PlaylistManager extends IntentService
{
	/**
	 * Every action and broadcast name below is this prefix plus a suffix, which keeps them
	 * distinct from other components' intents.
	 */
	public static String getActionPrefix()
	{
		return "com.belrelia.audiobook.Podcast_1586708824_be5870fed8.PlaylistManager.";
	}
	
	/**
	 * Name of the SharedPreferences file that holds the persisted status; writeStatus and
	 * readStatus must both use it.
	 */
	private static final String FILENAME_PREFS = "com.belrelia.audiobook.Podcast_1586708824_be5870fed8.PlaylistManager"; 
	
	/**
	 * LOAD, EXPAND and SAVE are handled in onHandleIntent. CANCEL is acted on in onStartCommand;
	 * it is still queued afterwards but matches no branch there.
	 */
	static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	static final String ACTION_SAVE = getActionPrefix() + "action.SAVE"; 
	static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	// LocalBroadcastManager actions
	
	static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	// EXTRAS
	
	public static final String EXTRA_FILES_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	public static final String EXTRA_FILENAME = "com.belrelia.audiobook.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.belrelia.audiobook.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Missing, this extra defaults to one day (86,400,000 ms). Zero or a negative value turns off
	 * the age check in loadPlaylist.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.belrelia.audiobook.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.belrelia.audiobook.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belrelia.audiobook.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	static final String PREF_NAME_STATUS = "STATUS";
	
	/**
	 * Static, so it is shared with the rest of the process and outlives each service instance. The
	 * broadcast helpers and setCurrentPlaylist set it, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist; 
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * The volatile fields are written by onStartCommand on the main thread while onHandleIntent
	 * reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Podcast_1586708824_be5870fed8_PlaylistManager()
	{
		super(Podcast_1586708824_be5870fed8_PlaylistManager.class.getSimpleName());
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
		// A loader that is saving is left running so the file is not cut off mid-write. Pending or
		// running loads and expansions are cancelled.
		if(status != PlaylistStatus.SAVING && playlistFile != null)
		{
			if(playlistFile.isPending() || playlistFile.isRunning())
				playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		
		if(expander != null)
		{
			if(expander.isPending() || expander.isRunning())
				expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent == null)
			return;
		
		final String action = intent.getAction();
		
		if(ACTION_LOAD.equals(action))
		{
			// Status is written before any work, so isLoadingOrExpanding reports true for the
			// whole load.
			setStatus(PlaylistStatus.LOADING); 
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					86400000L);
			
			if(filename != null && !"".equals(filename))
			{
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				
				// Cancellation can come from the flag, the loader or the expander. Any one of them
				// turns the result into CANCELLED_LOADING, even if a playlist was read.
				if(cancelled
						|| (playlistFile != null && playlistFile.isCancelled())
						|| (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if(playlist != null)
				{
					broadcastPlaylistLoaded(playlist, filename);
				}
				else
				{
					// This carries the status that loadPlaylist left behind (STALE, NOT_FOUND or
					// ERROR_LOADING), so receivers can tell why there is no playlist.
					final Intent notLoaded = new Intent();
					notLoaded.setAction(BROADCAST_NOT_LOADED);
					notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					notLoaded.putExtra(EXTRA_STATUS, status.name());
					notLoaded.putExtra(EXTRA_FILENAME, filename);
					
					broadcastManager.sendBroadcast(notLoaded);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		}
		else if(ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist result = null;
			
			// The static is read once into a local, so a concurrent setCurrentPlaylist cannot
			// change which playlist gets expanded.
			final Playlist current = currentPlaylist; 
			
			if(current != null)
			{
				final String playlistId = current.id;
				
				// A missing extra gives 0, and getStringArray throws Resources.NotFoundException
				// for that id.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing filename passes this check, so savePlaylist is then called with null
				// and reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				if(cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING); 
					broadcastError(null, current.id);
					return;
				}
				else if(current != null)
				{
					final Resources resources = getResources();
					
					if(resources != null)
					{
						expander = new Playlist.PlaylistExpander(current.id, current.title);
						if(expander != null)
						{
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							
							// The expander starts with only the id and title, so the remaining
							// playlist fields are copied across before expand builds the result.
							expander.baseUrl = current.baseUrl;
							expander.author = current.author;
							expander.imageUrl = current.imageUrl;
							expander.category = current.category;
							
							result = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// The expander can be cancelled from onStartCommand while expand runs. A result
				// built in that case is discarded.
				if(expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if(result != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService is told first, then broadcastPlaylistExpanded makes the result
					// the new currentPlaylist before the optional save.
					AudioService.onPlaylistExpanded(result);
					
					broadcastPlaylistExpanded(result);
					if(saveAfterExpanding)
						savePlaylist(result, filename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING); 
					broadcastError(null, playlistId);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING); 
				broadcastError(null, null);
			}
		}
		else if(ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING); 
			
			// With no current playlist or no filename, savePlaylist reports ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
	}
	
	/**
	 * The method returns a playlist only for a successful, fresh load. Otherwise it returns null
	 * and leaves a status that explains why. Example: now = 10,000,000 and timestamp = 9,000,000
	 * give an age of 1,000,000, which is within the one-day default, so the result is FRESH.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist result = null;
		
		playlistFile = new Playlist.PlaylistLoader();
		
		if(playlistFile != null)
		{
			try {
				// The time is taken before the load, so the time spent loading does not count
				// toward the file's age.
				final long now = System.currentTimeMillis();
				
				playlistFile.load(this, filename);
				
				if(playlistFile.isCancelled() || playlistFile.hasFailed())
				{
					// A cancelled load keeps the LOADING status here; onHandleIntent then sets
					// CANCELLED_LOADING.
					if(!playlistFile.isCancelled())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				
				final long loadedAt = playlistFile.timestamp;
				
				final long age = now - loadedAt;
				
				// A negative age, meaning a timestamp later than now, is treated as stale just
				// like an age above the limit.
				if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
				{
					result = null;
					
					setStatus(PlaylistStatus.STALE); 
				}
				else
				{
					result = playlistFile.getPlaylist(this);
					
					setStatus(PlaylistStatus.FRESH); 
					
					AudioService.onPlaylistLoaded(result);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND); 
			} catch (IOException e) {
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING); 
			}
		}
		
		return result;
	}
	
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if(playlist == null || filename == null || "".equals(filename))
		{
			// nothing to do...
			setStatus(PlaylistStatus.ERROR_SAVING); 
			broadcastError(filename, null);
			return;
		}
		else
		{
			setStatus(PlaylistStatus.SAVING); 
		}
		
		// Assigning the shared field lets a cancel from onStartCommand mark this save's loader as
		// cancelled too.
		playlistFile = new Playlist.PlaylistLoader(playlist);
		
		if(playlistFile == null)
			return;
		
		try {
			playlistFile.save(this, filename);
			
			setStatus(PlaylistStatus.SAVED); 
			
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} 
	}
	
	/**
	 * commit writes synchronously, so a readStatus from another component sees the new value as
	 * soon as this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		writeStatus(PREF_NAME_STATUS, status);
	}
	
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		
		// The status extra is sent on every error. The filename and playlist id are added only
		// when the caller has them.
		error.putExtra(EXTRA_STATUS, status.name());
		
		if(filename != null)
			error.putExtra(EXTRA_FILENAME, filename);
		
		if(playlistId != null)
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(error);
	}
	
	private void broadcastPlaylistLoaded(final Playlist playlist, final String filename)
	{
		if(playlist != null)
		{
			final Intent loaded = new Intent();
			loaded.setAction(BROADCAST_PLAYLIST_LOADED);
			loaded.addCategory(Intent.CATEGORY_DEFAULT);
			
			// The static is set before sending, so receivers that call getCurrentPlaylist see the
			// new playlist.
			currentPlaylist = playlist;
			
			loaded.putExtra(EXTRA_FILENAME, filename);
			loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			
			broadcastManager.sendBroadcast(loaded);
		}
	}
	
	private void broadcastPlaylistExpanded(final Playlist playlist)
	{
		if(playlist != null)
		{
			final Intent expanded = new Intent();
			expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
			expanded.addCategory(Intent.CATEGORY_DEFAULT);
			
			currentPlaylist = playlist;
			
			expanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcastManager.sendBroadcast(expanded);
		}
	}

	private void broadcastSaved(final String filename)
	{
		final Intent saved = new Intent();
		saved.setAction(BROADCAST_PLAYLIST_SAVED);
		saved.addCategory(Intent.CATEGORY_DEFAULT);
		
		saved.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(saved);
	}
	
	static Intent createLoadIntent(final Context context, final String filename)
	{
		Intent result = new Intent(ACTION_LOAD, null, context, Podcast_1586708824_be5870fed8_PlaylistManager.class);

		result.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check, so playlists loaded through this intent are
		// never reported STALE.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return result;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action))
			{
				// The flag is set here, not in onHandleIntent, because the worker thread is busy
				// with the current intent. The flag stays set for the rest of this instance's
				// life.
				cancelled = true;
				
				if(playlistFile != null)
					playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				
				if(expander != null)
					expander.cancel();
				
				// The intent still goes to super afterwards and is queued, but onHandleIntent
				// ignores it.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void writeStatus(final String name, final PlaylistStatus status)
	{

		final SharedPreferences prefs = getSharedPreferences(FILENAME_PREFS, Context.MODE_PRIVATE);
		
		if(prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			
			if(editor != null)
			{
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
	 * stored text names no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(FILENAME_PREFS, Context.MODE_PRIVATE);
		
		if(prefs != null)
		{
			if(prefs.contains(PREF_NAME_STATUS))
			{
				final String result = prefs.getString(PREF_NAME_STATUS, PlaylistStatus.UNKNOWN.name());
				
				return PlaylistStatus.valueOf(result);
			}
		}
		
		return PlaylistStatus.UNKNOWN;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Both this and isSavingOrExpanding read the persisted status, so they answer from any context
	 * even while the service is not running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper); 
		return (status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper); 
		return (status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING);
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
}
