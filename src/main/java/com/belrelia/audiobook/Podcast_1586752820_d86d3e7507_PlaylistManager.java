/*
 * Loads, expands and saves the app's playlist in the background, one request at a time on the
 * IntentService worker thread, and reports each outcome as a local broadcast. Each request sets a
 * PlaylistStatus that is kept both in a field and in private shared preferences, so the static
 * helpers can read it from any component. A successful load or expansion replaces the static
 * currentPlaylist. Expand and save requests then work on that playlist, so one must be loaded
 * first unless setCurrentPlaylist supplied it. Cancel intents are handled in onStartCommand on the
 * main thread, which flips volatile fields that the running request checks.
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

public class Podcast_1586752820_d86d3e7507_PlaylistManager extends IntentService
{
	/**
	 * Actions and broadcasts share this prefix, but the extra keys below use a separate fixed
	 * prefix, so senders and receivers must use these constants rather than rebuild the strings.
	 */
	private static final String ACTION_PREFIX = "com.belrelia.audiobook.Podcast_1586752820_d86d3e7507.PlaylistManager.";
	// Playlist loading
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String EXTRA_FILENAME = "com.belrelia.audiobook.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.belrelia.audiobook.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	// Playlist expanding
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String EXTRA_FILES_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belrelia.audiobook.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.belrelia.audiobook.PlaylistManager.extra.PLAYLIST_ID";

	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	// Playlist saving
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	// Playlist cancellation
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String EXTRA_STATUS = "com.belrelia.audiobook.PlaylistManager.extra.STATUS";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, used only when a load intent carries no max-age extra.
	 */
	private static final int DEFAULT_MAX_PLAYLIST_AGE_MILLISEC = 24 * 60 * 60 * 1000;
	/**
	 * Static, so it outlives a single service instance; it is replaced only by a successful load
	 * or expansion, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private static final String SHARED_PREFS_NAME = "com.belrelia.audiobook.Podcast_1586752820_d86d3e7507.PlaylistManager";
	private static final String SHARED_PREFS_KEY_STATUS = "STATUS";
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
	 * objects while onHandleIntent is using them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the last status; its name is sent in the error and not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel in onStartCommand and never cleared in this class, so later load or expand
	 * requests handled by the same instance end as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Podcast_1586752820_d86d3e7507_PlaylistManager()
	{
		super("Podcast_1586752820_d86d3e7507_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist, so the file is accepted
	 * however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1586752820_d86d3e7507_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when the file loads and passes the age check. Every other path
	 * returns null after setting STALE, NOT_FOUND or ERROR_LOADING, or leaves the status at
	 * LOADING when the loader was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisec)
	{
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		this.loader = loader;
		
		if (loader == null)
		{
			return null;
		}
		
		Playlist playlist = null;
		
		try
		{
			// The time is taken before reading, so the file's age is measured from when the
			// request began.
			long currentTime = System.currentTimeMillis();
			loader.load(this, filename);
			
			if (!loader.isCancelled() && !loader.hasFailed())
			{
				long fileAge = currentTime - loader.timestamp;
				// With the default 86,400,000 ms, a file written 2 hours earlier has fileAge
				// 7,200,000 and is FRESH, while one written 25 hours earlier is STALE. A negative
				// age, from a timestamp later than now, is STALE unless the limit is 0 or less.
				if (maxAgeMillisec <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillisec))
				{
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService gets the playlist before the broadcast goes out and before
					// onHandleIntent replaces currentPlaylist.
					AudioService.onPlaylistLoaded(playlist);
				}
				else
				{
					setStatus(PlaylistStatus.STALE);
				}
			}
			else if (loader.hasFailed())
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		catch (FileNotFoundException e)
		{
			// A missing file gets its own status, so receivers can tell it apart from a read
			// failure.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Reads the persisted status, so callers need no reference to the service; it returns UNKNOWN
	 * when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (sharedPrefs != null)
		{
			if (sharedPrefs.contains(SHARED_PREFS_KEY_STATUS))
			{
				String statusName = sharedPrefs.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A save in progress is left to finish. A running or pending load is cancelled by setting its
	 * state directly, and a live expansion is cancelled.
	 */
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isRunning() || loader.isPending())
				{
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		
		if (expander != null)
		{
			if (expander.isRunning() || expander.isPending())
			{
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one queued intent at a time; cancel intents also arrive here, but
	 * their work was already done in onStartCommand.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}
		
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action))
		{
			// LOADING is stored first, so isLoadingOrExpanding reports true while the file is
			// read.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra the 24-hour default applies; createLoadIntent passes 0 to accept
			// any age.
			long maxAgeMillisec =
				intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MILLISEC);
			
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(filename, maxAgeMillisec);
			
			// Checked after loading, so a cancel that arrived mid-load wins even when a playlist
			// was returned.
			if (cancelled ||
				(loader != null && loader.isCancelled()) ||
				(expander != null && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if (playlist != null)
			{
				if (playlist != null)
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before the broadcast is sent, so receivers that call
					// getCurrentPlaylist get the new playlist.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else
			{
				// The status name tells receivers whether the file was stale, missing or
				// unreadable.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			// A local copy keeps this request on one playlist even if the static field changes
			// meanwhile.
			Playlist current = currentPlaylist;
			
			if (current == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			final String id = current.id;
			// Callers must supply all four ids, because each one is passed to getStringArray and 0
			// is the value used when an extra is missing.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test, so saving is attempted and savePlaylist then
			// reports ERROR_SAVING; only an empty name skips the save.
			boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			Playlist expandedPlaylist = null;
			
			Resources resources = null;
			
			// When cancelled nothing is expanded
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, current.id);
				return;
			}
			else if (current != null)
			{
				resources = getResources();
			}
			
			if (resources != null)
			{
				// Stored in the field so that onStartCommand or onDestroy can cancel it while
				// expand runs.
				expander = new Playlist.PlaylistExpander(current.id, current.folder);
				
				if (expander != null)
				{
					String[] files = resources.getStringArray(filesResId);
					String[] titles = resources.getStringArray(titlesResId);
					String[] descriptions = resources.getStringArray(descriptionsResId);
					String[] trackTypes = resources.getStringArray(trackTypesResId);
					
					// Set the title, description, author, and imageUrl of the playlist
					expander.title = current.title;
					expander.description = current.description;
					expander.author = current.author;
					expander.imageUrl = current.imageUrl;
					// build() produces the playlist published below; a null result ends the
					// request as ERROR_EXPANDING.
					expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
				}
			}
			
			if (expander != null)
			{
				// A cancel during expand is checked before the result is used, so a cancelled
				// expansion is not published even if build returned a playlist.
				if (expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				}
			}
			
			if (expandedPlaylist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				// The playlist passed here is expandedPlaylist, not the one from before expansion.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null)
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// As in the load branch, the playlist is replaced before the broadcast, and
					// after AudioService has been given the expanded playlist.
					currentPlaylist = expandedPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, id);
				return;
			}
			
			// Saving comes after the EXPANDED broadcast, so receivers get a second broadcast,
			// SAVED or ERROR, for the same request.
			if (save)
			{
				savePlaylist(expandedPlaylist, filename);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			// Saves whatever currentPlaylist holds right now; if nothing is loaded, savePlaylist
			// reports ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// Cancellation is handled in onStartCommand
		}
	}

	/**
	 * Runs on the main thread as each intent arrives and before it is queued, which lets a cancel
	 * reach a request already running in onHandleIntent. The cancel intent is still passed to
	 * super and queued, and onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				
				if (expander != null)
				{
					expander.cancel();
				}
				
				// stopSelf leads to onDestroy, which again cancels any loader or expander still
				// running or pending.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Writes through a PlaylistLoader built around the playlist, and replaces the loader field
	 * with it. With the status at SAVING, onDestroy leaves this loader alone.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || (filename == null || "".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);

		if (loader == null)
		{
			return;
		}

		try
		{
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the field and shared preferences together; commit writes synchronously, so getStatus
	 * in another component sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus(SHARED_PREFS_KEY_STATUS, status);
	}

	private void broadcastSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Filename and playlist id are added only when non-null. The status extra comes from the
	 * field, which is why each call site sets the status first.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Stored by enum name so that getStatus can rebuild it with valueOf.
	 */
	private void putStatus(String name, PlaylistStatus status)
	{
		SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (sharedPrefs != null)
		{
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null)
			{
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * Sets the playlist that later expand and save requests use, without a load.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
}
