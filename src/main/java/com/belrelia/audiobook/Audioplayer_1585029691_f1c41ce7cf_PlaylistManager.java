/*
 * Background service that loads a playlist file, expands the current playlist from string-array
 * resources, and saves a playlist, one queued intent at a time on the IntentService worker thread.
 * Every step goes through setStatus, which keeps the status in a volatile field and commits it to
 * private shared preferences, where the static status queries read it back. Results leave as local
 * broadcasts carrying the filename, playlist id or status name. The loaded or expanded playlist
 * sits in a static field that callers read and set directly. A cancel intent is caught in
 * onStartCommand on the main thread and sets flags that the worker checks once loading or
 * expanding returns.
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
 * An {@link IntentService} subclass that handles the loading, expanding and saving of {@link Playlist}s
 * in a background thread.
 */
public class Audioplayer_1585029691_f1c41ce7cf_PlaylistManager extends IntentService
{
	/**
	 * Prefix for every action and broadcast name, also returned by getPackagePrefix.
	 */
	private static final String PACKAGE_PREFIX = "com.belrelia.audiobook.Audioplayer_1585029691_f1c41ce7cf.PlaylistManager.";

	private static final String ACTION_LOAD =  PACKAGE_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND =  PACKAGE_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE =  PACKAGE_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL =  PACKAGE_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED =  PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =  PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_EXPANDED =  PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =  PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";

	/**
	 * Extra keys use a different prefix from the actions, so senders and receivers must use these
	 * exact constants.
	 */
	private static final String EXTRA_FILENAME_PREFIX = "com.belrelia.audiobook.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_FILENAME_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_FILENAME_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_FILENAME_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_FILENAME_PREFIX + "STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_FILENAME_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_FILENAME_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_FILENAME_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_FILENAME_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_FILENAME_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
	 * it is only ever set to true, so it stays set for this service instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives the service instance; EXPAND reads it as input, SAVE writes it, and
	 * LOAD and EXPAND replace it on success.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Loader from the most recent load or save; onStartCommand and onDestroy cancel it by setting
	 * its state field.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;

	private volatile Playlist.PlaylistExpander playlistExpander;

	private static final String PREFS = "com.belrelia.audiobook.Audioplayer_1585029691_f1c41ce7cf.PlaylistManager";

	private static final String PREF_STATUS = "STATUS";

	public Audioplayer_1585029691_f1c41ce7cf_PlaylistManager()
	{
		// The name passed to IntentService names its worker thread.
		super("Audioplayer_1585029691_f1c41ce7cf_PlaylistManager");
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
		// A loader used for saving is not marked cancelled while the status is SAVING; only a
		// pending or running load is.
		if (status != PlaylistStatus.SAVING && playlistFile != null)
		{
			if (playlistFile.isPending() || playlistFile.isRunning())
			{
				playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if (playlistExpander != null)
		{
			if (playlistExpander.isPending() || playlistExpander.isRunning())
			{
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// reaches a load or expansion already running on the worker; the intent still goes to
			// super and then reaches onHandleIntent, where it does nothing.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if (playlistFile != null)
				{
					playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if
	 * the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
		{
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so both report true during an
	 * expansion.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				// createLoadIntent always supplies 0 for the max age, which turns the staleness
				// check in loadPlaylist off.
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist = null;

				// A null or empty filename fails at once with ERROR_LOADING; the error broadcast
				// includes the filename only when it is non-null, so "" is sent but null is not.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				else
				{
					playlist = loadPlaylist(filename, maxAgeMillis);
				}

				// Checked after loading returns: the service flag, a cancelled loader, or a
				// cancelled expander left from an earlier EXPAND in this instance each turn the
				// result into CANCELLED_LOADING even if a playlist was read.
				if (cancelled ||
					(playlistFile != null && playlistFile.isCancelled()) ||
					(playlistExpander != null && playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// loadPlaylist has already set FRESH; the playlist becomes current before the
				// broadcast so receivers calling getCurrentPlaylist see it.
				if (playlist != null)
				{
					if (playlist != null)
					{
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						final String playlistId = playlist.id;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					return;
				}
				else
				{
					// Here the status is STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist,
					// and its name tells receivers which.
					final Intent broadcastIntent = new Intent();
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

				// Expansion needs a playlist already made current by a load or an earlier
				// expansion.
				if (currentPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final String playlistId = currentPlaylist.id;
				Playlist expandedPlaylist = null;
				// Each id must name a string-array resource; a missing extra defaults to 0, which
				// getStringArray rejects with Resources.NotFoundException.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty-string test, so a requested save still runs and
				// then ends in ERROR_SAVING inside savePlaylist.
				final boolean saveAfterExpanding =
					(!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				// Only the service flag is checked before building; the expander's own cancel
				// state is checked after expand returns.
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					expandedPlaylist = null;
					return;
				}
				else if (currentPlaylist == null) { expandedPlaylist = null; }
				else
				{
					final Resources resources = getResources();
					if (resources == null) { expandedPlaylist = null; }
					else
					{
						// The expander takes id and title from the current playlist, then gets its
						// description, image URL, author and narrator before expanding with the
						// four resource arrays.
						playlistExpander = new Playlist.PlaylistExpander(
							currentPlaylist.id, currentPlaylist.title);

						if (playlistExpander == null) { expandedPlaylist = null; }
						else
						{
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);

							playlistExpander.description = currentPlaylist.description;
							playlistExpander.imageUrl = currentPlaylist.imageUrl;
							playlistExpander.author = currentPlaylist.author;
							playlistExpander.narrator = currentPlaylist.narrator;
							expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// A cancel that arrived during expand discards the result, so the current playlist
				// stays unchanged.
				if ((playlistExpander != null && playlistExpander.isCancelled())
					)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (expandedPlaylist != null)
				{
					// Order on success: status EXPANDED, AudioService notified, current playlist
					// replaced, broadcast sent, and only then the optional save.
					setStatus(PlaylistStatus.EXPANDED);

					// Receives the expanded playlist, before setCurrentPlaylist is called.
					AudioService.onPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null)
					{
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						setCurrentPlaylist(expandedPlaylist);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					if (saveAfterExpanding)
					{
						// savePlaylist moves the status on to SAVING and then SAVED or
						// ERROR_SAVING, so EXPANDED is not the final status when saving follows.
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Saves whichever playlist is current; with none, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	/**
	 * Keeps field and preferences in step; commit writes synchronously, so readStatus sees the new
	 * value once this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		writeStatus(PREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Carries the current status name so receivers can tell which step failed; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) { broadcastIntent.putExtra(EXTRA_FILENAME, filename); }
		if (playlistId != null) { broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist()
	{
		return Audioplayer_1585029691_f1c41ce7cf_PlaylistManager.currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist)
	{
		Audioplayer_1585029691_f1c41ce7cf_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Returns a playlist only when the file loads, is neither cancelled nor failed, and is young
	 * enough; otherwise it returns null, and a cancelled load leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();

		if (playlistFile != null)
		{
			try
			{
				// now is taken before load, so time spent reading the file does not count toward
				// its age.
				final long now = System.currentTimeMillis();
				playlistFile.load(this, filename);

				if (playlistFile.isCancelled() ||
					playlistFile.hasFailed())
				{
					if (playlistFile.hasFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else
				{
					final long age = now - playlistFile.timestamp;

					// A max age of 0 or less skips the check, and a future timestamp (negative
					// age) counts as stale; with the default 86,400,000 ms, a file saved
					// 90,000,000 ms ago gives STALE.
					if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, before the caller makes the playlist current
						// and broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is caught before its superclass IOException, so a missing
				// file gives NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Builds an explicit LOAD intent with max age 0, so the saved file is used however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1585029691_f1c41ce7cf_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename ends with ERROR_SAVING and an error
		// broadcast before anything is written.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// The saving loader replaces playlistFile, so a later cancel intent marks it CANCELLED,
		// while onDestroy leaves it alone as long as the status is SAVING.
		playlistFile = new Playlist.PlaylistLoader(playlist);

		if (playlistFile == null)
		{
			return;
		}

		try
		{
			playlistFile.save(this, filename);

			// SAVED is stored before the broadcast, so receivers that call readStatus already see
			// it.
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch (IOException e)
		{
			e.printStackTrace();

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	public static String getPackagePrefix()
	{
		return PACKAGE_PREFIX;
	}

	private void writeStatus(String key, PlaylistStatus status)
	{
		// Uses the same preferences file and key that readStatus reads.
		SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
}
