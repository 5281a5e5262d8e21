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
 * An {@link android.app.IntentService} used to load, expand and save playlists.
 *
 * @see android.app.IntentService
 */
public class Podcast_1586765811_5ee801da21_PlaylistManager extends IntentService {


	/** The current playlist. Will be null if there's no current loaded playlist. */
	private static Playlist loadedPlaylist = null;


	/** Playlist load intent */
	private static final String PLAYLIST_LOAD_INTENT =
		"com.belrelia.audiobook.Podcast_1586765811_5ee801da21.PlaylistManager.action.LOAD";
	/** Playlist expand intent */
	private static final String PLAYLIST_EXPAND_INTENT =
		"com.belrelia.audiobook.Podcast_1586765811_5ee801da21.PlaylistManager.action.EXPAND";
	/** Playlist cancel intent */
	private static final String PLAYLIST_CANCEL_INTENT =
		"com.belrelia.audiobook.Podcast_1586765811_5ee801da21.PlaylistManager.action.CANCEL";
	/** Playlist save intent */
	private static final String PLAYLIST_SAVE_INTENT =
		"com.belrelia.audiobook.Podcast_1586765811_5ee801da21.PlaylistManager.action.SAVE";
	/** Broadcast Category */
	private static final String BROADCAST_CATEGORY =
		"android.intent.category.DEFAULT";
	/** Playlist loaded broadcast intent */
	private static final String PLAYLIST_LOADED_INTENT =
		"com.belrelia.audiobook.Podcast_1586765811_5ee801da21.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/** Playlist not loaded broadcast intent */
	private static final String PLAYLIST_NOT_LOADED_INTENT =
		"com.belrelia.audiobook.Podcast_1586765811_5ee801da21.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/** Playlist expanded broadcast intent */
	private static final String PLAYLIST_EXPANDED_INTENT =
		"com.belrelia.audiobook.Podcast_1586765811_5ee801da21.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/** Playlist saved broadcast intent */
	private static final String PLAYLIST_SAVED_INTENT =
		"com.belrelia.audiobook.Podcast_1586765811_5ee801da21.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/** Playlist error broadcast intent */
	private static final String ERROR_INTENT =
		"com.belrelia.audiobook.Podcast_1586765811_5ee801da21.PlaylistManager.broadcast.ERROR";

	/** Filename extra */
	private static final String FILENAME_EXTRA =
		"com.belrelia.audiobook.PlaylistManager.extra.FILENAME";
	/** Playlist id extra */
	private static final String PLAYLIST_ID_EXTRA =
		"com.belrelia.audiobook.PlaylistManager.extra.PLAYLIST_ID";
	/** Max age extra */
	private static final String MAX_AGE_EXTRA =
		"com.belrelia.audiobook.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/** Files extra */
	private static final String FILES_EXTRA =
		"com.belrelia.audiobook.PlaylistManager.extra.FILES_RES_ID";
	/** Titles extra */
	private static final String TITLES_EXTRA =
		"com.belrelia.audiobook.PlaylistManager.extra.TITLES_RES_ID";
	/** Descriptions extra */
	private static final String DESCRIPTIONS_EXTRA =
		"com.belrelia.audiobook.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** Track types extra */
	private static final String TRACK_TYPES_EXTRA =
		"com.belrelia.audiobook.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/** Save after expanding extra */
	private static final String SAVE_EXTRA =
		"com.belrelia.audiobook.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/** Status extra */
	private static final String STATUS_EXTRA =
		"com.belrelia.audiobook.PlaylistManager.extra.STATUS";

	/** Status preference */
	private static final String STATUS_PREF = "STATUS";


	/** Current status */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written by the worker thread and read by onDestroy and onStartCommand on the main thread,
	 * hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel request; never reset here, so it lasts for the life of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;


	/**
	 * Set up the intent parameters for a playlist load from a file.
	 *
	 * @param context the application context.
	 * @param filename name of the file to load.
	 * @return the fully-populated intent.
	 */
	static Intent newLoadIntent(final Context context,
			final String filename) {
		// The explicit component means only this service receives the request.
		Intent intent = new Intent(PLAYLIST_LOAD_INTENT, null, context,
			Podcast_1586765811_5ee801da21_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		// 0 means never expires
		intent.putExtra(MAX_AGE_EXTRA, 0L);
		return intent;
	}


	/**
	 * Load a playlist from a file on the device.
	 *
	 * @param filename name of the file to load.
	 * @param maxAge playlists older than this (in milliseconds) are considered stale.
	 * @return the loaded playlist.
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxAge) {
		// Stays null unless the loaded playlist is fresh, so a stale, failed, cancelled or missing
		// file all return null.
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the age excludes the time the load itself
				// takes.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A max age of zero or less turns off the staleness check; a negative age
					// (timestamp in the future) counts as stale. Example: maxAge 86400000 and age
					// 90000000 gives STALE.
					if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Notified before the LOADED broadcast is sent from onHandleIntent.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						/* Playlist is stale */
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				// A missing file is reported through its own status, not as a load error, so
				// callers can tell it apart.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}


	/**
	 * Read the current playlist manager status.
	 *
	 * @param contextWrapper a context wrapper for accessing the status preferences.
	 * @return the current status.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
			"com.belrelia.audiobook.Podcast_1586765811_5ee801da21.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(STATUS_PREF)) {
			// valueOf throws IllegalArgumentException if the stored name is not a current enum
			// constant.
			status = PlaylistStatus.valueOf(
				prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}


	/**
	 * Get the name prefix used by this class.
	 *
	 * @return the prefix, ending in a dot.
	 */
	public static String getPackagePrefix() {
		return "com.belrelia.audiobook.Podcast_1586765811_5ee801da21.PlaylistManager.";
	}


	/**
	 * Set the loaded playlist variable.
	 *
	 * @param playlist playlist to load.
	 */
	static void setLoadedPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}


	/**
	 * Save the playlist to the file specified.
	 *
	 * @param playlist the playlist to save.
	 * @param filename the name of the file to save to.
	 */
	private void savePlaylist(final Playlist playlist,
		final String filename) {
		// A null playlist, null filename or empty filename skips saving and falls through to
		// ERROR_SAVING.
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					/* We're done */
					return;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}


	/**
	 * Update the status preference.
	 *
	 * @param status the new status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Status is kept in preferences so that the static is... methods can read it from any
		// context, even with no service running.
		saveStatus(STATUS_PREF, status);
	}


	/**
	 * Broadcast file saved.
	 *
	 * @param filename the name of the saved file.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_INTENT);
		intent.addCategory(BROADCAST_CATEGORY);
		intent.putExtra(FILENAME_EXTRA, filename);
		broadcastManager.sendBroadcast(intent);
	}


	/**
	 * Convenience method saves a preference.
	 *
	 * @param key the preference key.
	 * @param status the new status.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.belrelia.audiobook.Podcast_1586765811_5ee801da21.PlaylistManager",
			Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a status read straight after sees the new value.
				editor.commit();
			}
		}
	}


	/**
	 * Broadcast playlist error.
	 *
	 * @param filename the name of a file being loaded or saved.
	 * @param playlistId the id of a playlist being expanded.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR_INTENT);
		intent.addCategory(BROADCAST_CATEGORY);
		// Sends the status as it was last set, so callers must set it before broadcasting.
		intent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null) {
			intent.putExtra(FILENAME_EXTRA, filename);
		}
		if (playlistId != null) {
			intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}


	/**
	 * Get the current playlist.
	 *
	 * @return the current playlist, or null if none is loaded.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}


	/**
	 * Is playlist manager in the process of expanding.
	 *
	 * @param contextWrapper a context wrapper for accessing the status preferences.
	 * @return true if playlist expanding; false otherwise.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}


	/**
	 * Is a playlist in the process of loading or expanding.
	 *
	 * @param contextWrapper a context wrapper for accessing the status preferences.
	 * @return true if a playlist is in the process of loading or expanding; false otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING);
	}


	/**
	 * Is a playlist is in the process of being saved or expanded.
	 *
	 * @param contextWrapper a context wrapper for accessing the status preferences.
	 * @return true if a playlist is in the process of being saved or expanded.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING)
			|| (status == PlaylistStatus.EXPANDING);
	}


	/**
	 * Construct a new {@link Podcast_1586765811_5ee801da21_PlaylistManager}.
	 */
	public Podcast_1586765811_5ee801da21_PlaylistManager() {
		super("Podcast_1586765811_5ee801da21_PlaylistManager");
	}


	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() {
		// don't cancel save at last minute
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handle a load, expand or save request.
	 *
	 * @param intent the packed intent.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (PLAYLIST_LOAD_INTENT.equals(action)) {
				// LOADING is stored before the filename is checked, so isLoadingOrExpanding
				// reports true even for a request that fails at once.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				// default max age is one day
				long maxAge = intent.getLongExtra(MAX_AGE_EXTRA,
					86400000L);
				// Perform Load
				if ((filename != null) && (!"".equals(filename))) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					/*
					 * A cancelled load or expand is reported as an error.
					 */
					if (cancelled ||
						((loader != null) && loader.isCancelled()) ||
						((expander != null) && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {

						if (playlist != null) {
							Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction(PLAYLIST_LOADED_INTENT);
							playlistLoadedIntent.addCategory(BROADCAST_CATEGORY);
							// Set before the broadcast so receivers can read it with
							// getLoadedPlaylist.
							Podcast_1586765811_5ee801da21_PlaylistManager.loadedPlaylist = playlist;
							playlistLoadedIntent.putExtra(FILENAME_EXTRA, filename);
							playlistLoadedIntent.putExtra(PLAYLIST_ID_EXTRA,
								playlist.id);
							broadcastManager.sendBroadcast(playlistLoadedIntent);
						}
					} else {
						Intent playlistNotLoadedIntent = new Intent();
						playlistNotLoadedIntent.setAction(PLAYLIST_NOT_LOADED_INTENT);
						playlistNotLoadedIntent.addCategory(BROADCAST_CATEGORY);
						// Carries the status set by loadPlaylist (STALE, NOT_FOUND or
						// ERROR_LOADING) so receivers know why.
						playlistNotLoadedIntent.putExtra(STATUS_EXTRA, status.name());
						playlistNotLoadedIntent.putExtra(FILENAME_EXTRA, filename);
						broadcastManager.sendBroadcast(playlistNotLoadedIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (PLAYLIST_EXPAND_INTENT.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expands whatever playlist the last load or setLoadedPlaylist left in place.
				Playlist playlist = loadedPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					int filesResId = intent.getIntExtra(FILES_EXTRA, 0);
					int titlesResId = intent.getIntExtra(TITLES_EXTRA, 0);
					int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_EXTRA, 0);
					int trackTypesResId = intent.getIntExtra(TRACK_TYPES_EXTRA, 0);
					String filename = intent.getStringExtra(FILENAME_EXTRA);
					// A null filename passes this check, so save then depends on SAVE_EXTRA alone
					// and savePlaylist reports the error.
					boolean save = (!"".equals(filename)) && intent.getBooleanExtra(SAVE_EXTRA, false);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								// Missing resource id extras default to 0, for which
								// getStringArray throws Resources.NotFoundException.
								String[] fileUrls = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.author = playlist.author;
								expander.imageUrl = playlist.imageUrl;
								expander.description = playlist.description;
								expander.link = playlist.link;
								expandedPlaylist = expander.expand(fileUrls, titles,
									descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation takes priority over a completed expansion.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction(PLAYLIST_EXPANDED_INTENT);
							playlistExpandedIntent.addCategory(BROADCAST_CATEGORY);
							// The expanded playlist replaces the loaded one before the broadcast
							// and before any save.
							loadedPlaylist = expandedPlaylist;
							playlistExpandedIntent.putExtra(PLAYLIST_ID_EXTRA,
								expandedPlaylist.id);
							broadcastManager.sendBroadcast(playlistExpandedIntent);
						}
						if (save) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (PLAYLIST_SAVE_INTENT.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist,
					intent.getStringExtra(FILENAME_EXTRA));
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (PLAYLIST_CANCEL_INTENT.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Cancel is handled here on the main thread rather than queued, since a queued
				// cancel would wait behind the work it is meant to stop.
				stopSelf();
			}
		}
		// Other actions are queued to onHandleIntent by IntentService; the cancel intent is queued
		// too but matches no branch there.
		return super.onStartCommand(intent, flags, startId);
	}
}
