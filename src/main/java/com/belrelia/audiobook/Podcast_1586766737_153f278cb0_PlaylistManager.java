/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: LOAD reads a
 * playlist file through Playlist.PlaylistLoader, EXPAND builds a fuller playlist from four
 * string-array resources through Playlist.PlaylistExpander, and SAVE writes the current playlist
 * to a file. Results go out as local broadcasts carrying a filename, a playlist ID or a status
 * name. The static currentPlaylist links the actions: LOAD and EXPAND set it, and EXPAND and SAVE
 * read it, so EXPAND needs an earlier successful LOAD or a setCurrentPlaylist call. Every status
 * change is also written to shared preferences, so readStatus and the is* helpers can query it
 * from other components. CANCEL is handled in onStartCommand on the main thread, so it can flag
 * work the worker thread is still doing.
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

public class Podcast_1586766737_153f278cb0_PlaylistManager extends IntentService
{
	// Broadcasts
	private static final String PREFIX = getPrefix();
	/**
	 * Action and broadcast names are built from PREFIX, but the extra keys below use a different
	 * fixed prefix, so senders and receivers must use these constants rather than rebuild the
	 * strings.
	 */
	public static final String LOAD_ACTION = PREFIX + "action.LOAD";
	public static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_LOADED_BROADCAST_ACTION = PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	public static final String EXPAND_ACTION = PREFIX + "action.EXPAND";
	public static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	public static final String SAVE_ACTION = PREFIX + "action.SAVE";
	public static final String PLAYLIST_SAVED_BROADCAST_ACTION = PREFIX
			+ "broadcast.PLAYLIST_SAVED";
	public static final String ERROR_BROADCAST_ACTION = PREFIX
			+ "broadcast.ERROR";
	public static final String CANCEL_ACTION = PREFIX + "action.CANCEL";

	public static final String STATUS_EXTRA = "com.belrelia.audiobook.PlaylistManager.extra.STATUS";
	public static final String FILENAME_EXTRA = "com.belrelia.audiobook.PlaylistManager.extra.FILENAME";
	public static final String MAX_AGE_EXTRA = "com.belrelia.audiobook.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String PLAYLIST_ID_EXTRA = "com.belrelia.audiobook.PlaylistManager.extra.PLAYLIST_ID";
	public static final String FILES_RES_ID_EXTRA = "com.belrelia.audiobook.PlaylistManager.extra.FILES_RES_ID";
	public static final String TITLES_RES_ID_EXTRA = "com.belrelia.audiobook.PlaylistManager.extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID_EXTRA = "com.belrelia.audiobook.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID_EXTRA = "com.belrelia.audiobook.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String SAVE_AFTER_EXPANDING_EXTRA = "com.belrelia.audiobook.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Data to pass to broadcast receivers, etc
	private static Playlist currentPlaylist;

	// The loader object
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Volatile because the worker thread writes it through setStatus while onDestroy reads it on
	 * the main thread; sendError and the not-loaded broadcast send status.name(), so the status
	 * must be set before those calls.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile so that a CANCEL handled on the main thread sees the expander the worker thread has
	 * just stored.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only when a CANCEL intent arrives and never cleared in this class, so it stays true for
	 * the rest of this service instance.
	 */
	private volatile boolean cancelled;

	public Podcast_1586766737_153f278cb0_PlaylistManager()
	{
		// IntentService gives this name to its worker thread.
		super("Podcast_1586766737_153f278cb0_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	public static String getPrefix()
	{
		return "com.belrelia.audiobook.Podcast_1586766737_153f278cb0.PlaylistManager.";
	}

	/**
	 * Creates an intent that you can pass to startService() to
	 * load a playlist file
	 * 
	 * @param filename Filename to load
	 * @return Intent to use wtih context.startService()
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		// The explicit component makes startService deliver the intent to this service, and a max
		// age of 0 skips the freshness test in loadPlaylist, which only applies when maxAgeMillis
		// is above 0.
		Intent intent = new Intent(LOAD_ACTION, null, context,
				Podcast_1586766737_153f278cb0_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		// Always load the file we're told, do not check if it's stale
		intent.putExtra(MAX_AGE_EXTRA, (long) 0);

		return intent;
	}

	/**
	 * Returns a playlist only when the load neither failed nor was cancelled and the file is fresh
	 * enough; otherwise it returns null and leaves the reason in status. A cancelled but not
	 * failed load leaves status at LOADING for onHandleIntent to change. The loader is stored in
	 * the field first, so a CANCEL arriving mid-load can mark it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if(loader != null)
		{
			try
			{
				long start = System.currentTimeMillis();
				loader.load(this, filename);

				// Because onHandleIntent is running in the background thread
				// we might process a CANCEL_ACTION at any time. So we need to
				// make sure we've successfully loaded the file before calling
				// loader.getPlaylist()
				if(!loader.isCancelled() && !loader.hasFailed())
				{
					// Age of the loaded file
					long time = (start - loader.timestamp);

					// Example: with start 10,000,000 and a timestamp of 9,000,000, the age is
					// 1,000,000 ms, which is fresh under the one-day default of 86,400,000. A
					// timestamp later than start gives a negative age, which counts as stale. A
					// stale file returns null without calling getPlaylist.
					if((maxAgeMillis > 0) && ((time < 0) || (time > maxAgeMillis)))
						setStatus(PlaylistStatus.STALE);
					else
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService receives the playlist on this worker thread before
						// onHandleIntent sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if(loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch(FileNotFoundException e)
			{
				// Caught before the general IOException so that a missing file gets its own
				// NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				// TODO: Handle this better
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the same preferences file and key that writeStatusPref writes, so any component in the
	 * app sees the last status set. It returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = cw.getSharedPreferences(
				"com.belrelia.audiobook.Podcast_1586766737_153f278cb0.PlaylistManager", MODE_PRIVATE);
		if((prefs != null) && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();

			if(LOAD_ACTION.equals(action))
			{
				// Set first, so isLoading reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				// When the extra is absent, the default of 24*60*60*1000 = 86,400,000 ms (one day)
				// applies; createLoadIntent always passes 0.
				final long maxAge = intent.getLongExtra(MAX_AGE_EXTRA, 24 * 60 * 60 * 1000);

				if((filename == null) || "".equals(filename))
				{
					// Covers both a null and an empty filename; sendError then leaves out the
					// filename extra because it is null or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAge);
					
					// Check if we were cancelled while loading
					if(cancelled || 
							(loader != null && loader.isCancelled()) || 
							(expander != null && expander.isCancelled()))
					{
						// Any one of the three cancel signals wins over a successful read: status
						// becomes CANCELLED_LOADING and an error broadcast is sent even if the
						// playlist was loaded.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(filename, null);
					}
					else if(playlist != null)
					{
						if(playlist != null)
						{
							// Success! Send a broadcast to let interested 
							// parties know we've loaded the playlist
							final Intent notify = new Intent();
							notify.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
							notify.addCategory(Intent.CATEGORY_DEFAULT);
							// Set the current playlist
							currentPlaylist = playlist;
							// Send the filename and the playlist ID
							notify.putExtra(FILENAME_EXTRA, filename);
							notify.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
							// currentPlaylist is assigned before this send, so a receiver that
							// calls getCurrentPlaylist gets the playlist named by
							// PLAYLIST_ID_EXTRA.
							broadcastManager.sendBroadcast(notify);
						}
					}
					else
					{
						// Failed to load the playlist.
						final Intent notify = new Intent();
						notify.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
						notify.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason left by loadPlaylist, for example STALE, NOT_FOUND or
						// ERROR_LOADING, so receivers can tell these cases apart.
						notify.putExtra(STATUS_EXTRA, status.name());
						notify.putExtra(FILENAME_EXTRA, filename);
						broadcastManager.sendBroadcast(notify);
					}
				}
			}
			else if(EXPAND_ACTION.equals(action))
			{				
				setStatus(PlaylistStatus.EXPANDING);
				Playlist unexpandedPlaylist = currentPlaylist;

				Playlist expandedPlaylist = null;

				if(unexpandedPlaylist != null)
				{
					String playlistId = unexpandedPlaylist.id;

					// Get resource IDs
					int filesId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					// A missing resource ID extra defaults to 0, which getStringArray rejects with
					// Resources.NotFoundException, so callers must supply all four IDs.
					int titlesId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					int descriptionsId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					int trackTypesId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);

					// If requested, save the file if all went well
					String filename = intent.getStringExtra(FILENAME_EXTRA);
					// A null filename still makes this true when the extra is set; savePlaylist
					// then refuses the null name and broadcasts ERROR_SAVING.
					boolean autoSave = !"".equals(filename) &&
							intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

					// TODO: proper alert
					if(cancelled)
					{
						// Send an error broadcast; indicate that we
						// know which playlist was being expanded
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, unexpandedPlaylist.id);
						// Returns before any expander is created, so no expansion or save happens.
						return;
					}
					else if(unexpandedPlaylist != null)
					{
						Resources res = getResources();
						if(res != null)
						{
							// Stored in the field before expand runs so that onStartCommand can
							// cancel it mid-expansion.
							expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
							if(expander != null)
							{
								String[] files = res.getStringArray(filesId);
								String[] titles = res.getStringArray(titlesId);
								String[] descriptions = res.getStringArray(descriptionsId);
								String[] trackTypes = res.getStringArray(trackTypesId);
								// These fields are not passed to the constructor, so they are
								// copied here to keep the author, image, description and category
								// on the expanded playlist.
								expander.author = unexpandedPlaylist.author;
								expander.imageUrl = unexpandedPlaylist.imageUrl;
								expander.description = unexpandedPlaylist.description;
								expander.category = unexpandedPlaylist.category;
								expandedPlaylist = expander.
										expand(files, titles, descriptions, trackTypes).
										build();
							}
						}
					}

					// CANCEL_ACTION sets the cancelled flag but CANCEL_ACTION and EXPAND_ACTION
					// messages might both come in when our handler isn't currently
					// processing a message, and they might be re-ordered.
					if((expander != null) && expander.isCancelled())
					{
						// TODO: handle when it's both loading and expanding
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// The ID comes from the unexpanded playlist because expandedPlaylist may
						// be null after a cancel.
						sendError(null, playlistId);
					}
					else if(expandedPlaylist != null)
					{
						// Order: the status becomes EXPANDED, AudioService gets the new playlist,
						// currentPlaylist is replaced and the broadcast is sent, and then the
						// optional save sets its own SAVING and then SAVED or ERROR_SAVING status.
						setStatus(PlaylistStatus.EXPANDED);

						// Release the original playlist
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if(expandedPlaylist != null)
						{
							// Success! Send a broadcast to let interested 
							// parties know we've loaded the playlist
							final Intent notify = new Intent();
							notify.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
							notify.addCategory(Intent.CATEGORY_DEFAULT);
							// Set the current playlist
							currentPlaylist = expandedPlaylist;
							// Send the playlist ID
							notify.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
							broadcastManager.sendBroadcast(notify);
						}

						// If caller requested autoSave, then save
						if(autoSave)
							savePlaylist(expandedPlaylist, filename);
					}
					else
					{
						// Failed to load the playlist.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						// Reached when expansion produced nothing, for example when getResources
						// returned null.
						sendError(null, playlistId);
					}

				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// No current playlist exists, so the error carries neither a filename nor an
					// ID.
					sendError(null, null);
				}
			}
			else if(SAVE_ACTION.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves the static currentPlaylist; when that is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_EXTRA));
			}
			else if(CANCEL_ACTION.equals(action))
			{
				// Handle in onStartCommand
			}
		}
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// The field is set first, then the preference, so both in-process and cross-component
		// readers see the new value.
		writeStatusPref("STATUS", status);
	}

	private void writeStatusPref(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(
				"com.belrelia.audiobook.Podcast_1586766737_153f278cb0.PlaylistManager", MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously; every setStatus call in this class comes from
				// onHandleIntent on the worker thread, never the main thread.
				editor.commit();
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before IntentService queues it, so a CANCEL
	 * takes effect while the worker is still busy. The CANCEL intent is still queued by super and
	 * is ignored in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			final String action = intent.getAction();

			if(CANCEL_ACTION.equals(action))
			{
				// Flag the request as cancelled
				cancelled = true;

				if(loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				
				// Cancel the expander
				if(expander != null)
					expander.cancel();

				stopSelf();
			}
		}

		// Queues the intent, including a CANCEL, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// savePlaylist reuses the loader field for writing, so the SAVING check keeps an
		// in-progress save from being marked cancelled.
		if((this.status != PlaylistStatus.SAVING) && 
				(loader != null) && 
				(loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if((expander != null) &&
				(expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		
		// Reads the shared preference rather than the field, so it works from any component with a
		// ContextWrapper.
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		
		// Also true while expanding, so callers treat the EXPAND phase as still loading.
		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));		
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static boolean isSaving(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		
		// Also true while expanding, because an expansion may end with an automatic save.
		return ((status == PlaylistStatus.SAVING) || 
				(status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
	 * broadcast. The loader field is replaced with one built from the playlist. An IOException
	 * falls through to the same error path, while success returns before it.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if((playlist != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null)
				return;
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendPlaylistSaved(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendError(filename, null);
	}

	private void sendError(String filename, String playlistId)
	{
		Intent notify = new Intent();
		notify.setAction(ERROR_BROADCAST_ACTION);
		notify.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status is current, so callers call setStatus before this.
		notify.putExtra(STATUS_EXTRA, status.name());
		// Include both just in case..
		if(filename != null)
			notify.putExtra(FILENAME_EXTRA, filename);
		if(playlistId != null)
			notify.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		broadcastManager.sendBroadcast(notify);
	}

	private void sendPlaylistSaved(String filename)
	{
		Intent notify = new Intent();
		notify.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
		notify.addCategory(Intent.CATEGORY_DEFAULT);
		notify.putExtra(FILENAME_EXTRA, filename);
		broadcastManager.sendBroadcast(notify);
	}
}
