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
    A long-running asynchronous service that loads, expands and saves Playlists.

    The background service, which runs in its own thread, handles intents to
    load, expand and save playlists, as well as intents to cancel any current
    operations. This class provides also static methods for accessing the
    currently loaded ("active") playlist and getting information about
    the service's current state.
 */
public class Podcast_1586765642_608cfbdd13_PlaylistManager extends IntentService {
	/** Action to read in a playlist from a file. */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD"; //$NON-NLS-1$

	/** Action to expand the current playlist with episodes from resource arrays. */
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND"; //$NON-NLS-1$

	/** Action to save a playlist. */
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE"; //$NON-NLS-1$

	/** Action to cancel the current load or expand operation. */
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL"; //$NON-NLS-1$

	// Parameters for ACTION_LOAD
	/** Path to the local file containing the playlist. */
	private static final String PARAM_FILENAME = "com.belrelia.audiobook.PlaylistManager.extra.FILENAME"; //$NON-NLS-1$

	/** Maximum age of the playlist file, in milliseconds. If the file is
	 *  older than this, the playlist is not loaded.
	 */
	private static final String PARAM_MAX_AGE_MILLISECS = "com.belrelia.audiobook.PlaylistManager.extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$

	/** Default maximum file age (24 hours) */
	private static final long MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	// Parameters and result bundle fields for ACTION_EXPAND
	/** Resource ID for the episode filenames. */
	private static final String PARAM_FILES_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.FILES_RES_ID"; //$NON-NLS-1$

	/** Resource ID for the episode titles. */
	private static final String PARAM_TITLES_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.TITLES_RES_ID"; //$NON-NLS-1$

	/** Resource ID for the episode descriptions. */
	private static final String PARAM_DESCRIPTIONS_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$

	/** Resource ID for the episode types. */
	private static final String PARAM_TRACK_TYPES_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$

	/** Boolean telling whether to save the playlist after expanding. */
	private static final String PARAM_SAVE_AFTER_EXPANDING = "com.belrelia.audiobook.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$

	// Result bundle fields
	/** Status of the playlist manager. */
	private static final String PARAM_STATUS = "com.belrelia.audiobook.PlaylistManager.extra.STATUS"; //$NON-NLS-1$

	/** ID of the playlist. */
	private static final String PARAM_PLAYLIST_ID = "com.belrelia.audiobook.PlaylistManager.extra.PLAYLIST_ID"; //$NON-NLS-1$

	/** Name of the shared preferences holding the status. */
	private static final String PREFERENCES_NAME = "com.belrelia.audiobook.Podcast_1586765642_608cfbdd13.PlaylistManager"; //$NON-NLS-1$

	/** The loader that loads or saves the audiobook file. */
	private volatile Playlist.PlaylistLoader playlistFile;

	/** The expander that expands a playlist. */
	private volatile Playlist.PlaylistExpander expander;

	/** The static playlist that was last loaded or expanded. */
	private static Playlist currentPlaylist = null;

	/** The current status of the playlist manager */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Flag indicating if an in-progress operation has been cancelled. */
	private volatile boolean cancelled;

	/** Helper for sending local broadcasts. */
	private LocalBroadcastManager broadcastManager;

	/**
	 	Creates a playlist manager service.
	 */
	public Podcast_1586765642_608cfbdd13_PlaylistManager() {
		// The name passed to the superclass names the worker thread that runs onHandleIntent, so
		// every intent is handled one at a time, in arrival order.
		super("Podcast_1586765642_608cfbdd13_PlaylistManager"); //$NON-NLS-1$
	}

	/** Create an intent that will read in the playlist file.
		@param context The application context.
		@param playlistXmlAsset Name of the file containing the playlist.
	 */
	static Intent createLoadIntent(Context context, String playlistXmlAsset) {
		// The explicit component makes sure the intent reaches only this service, whatever the
		// action string.
		final Intent intent = new Intent(
				ACTION_LOAD,
				null,
				context,
				Podcast_1586765642_608cfbdd13_PlaylistManager.class);

		// Filename to load the playlist from
		intent.putExtra(PARAM_FILENAME, playlistXmlAsset);

		// Max age of file before it's loaded. Zero means no age limit.
		intent.putExtra(PARAM_MAX_AGE_MILLISECS, 0L);

		// The intent always carries a zero max age, so the 24-hour default is used only by intents
		// built elsewhere that leave the extra out.
		return intent;
	}

	/**
	 	Loads the playlist from the given file.
		@param playlistXmlAsset Name of the file containing the playlist.
		@param maxAgeInMillis The maximum age of the data file, in milliseconds.
		@return The playlist that was loaded
	 */
	private Playlist loadPlaylist(String playlistXmlAsset, long maxAgeInMillis) {
		// Parse the file and create an audiobook from the data
		Playlist audiobook = null;
		try {
			// A new loader replaces the previous one, so onDestroy and onStartCommand cancel only
			// the most recent load or save.
			this.playlistFile = new Playlist.PlaylistLoader();
			if (this.playlistFile != null) {
				// The time is read before the load, so a slow load does not count toward the
				// file's age.
				final long currentTime = System.currentTimeMillis();

				// ****************
				// Load in the file
				// ****************
				this.playlistFile.load(this, playlistXmlAsset);

				// Check if operation has been cancelled from somewhere else
				if (this.playlistFile.isCancelled()) {
					// ****
					// EXIT
					// ****
					return null;
				}

				// ************
				// Check status
				// ************
				if (this.playlistFile.hasFailed()) {
					// Exit without creating a playlist; the failure is stored as ERROR_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
					// ****
					// EXIT 
					// ****
					return null;
				}

				// Example: with a file modified 2 hours ago and a 24-hour limit, the age is
				// 7,200,000 ms, which is under 86,400,000 ms, so the file is used. A negative age,
				// meaning a modification time in the future, is also treated as stale.
				final long dataLoadTimeInMSecs = currentTime - this.playlistFile.timestamp;
				if (maxAgeInMillis>0 && (dataLoadTimeInMSecs < 0 || dataLoadTimeInMSecs > maxAgeInMillis)) {
					// The file is too old.
					setStatus(PlaylistStatus.STALE);

					// ****
					// EXIT 
					// ****
					return null;
				}

				// *****************
				// Create a playlist
				// *****************
				audiobook = this.playlistFile.getPlaylist(this);
				// FRESH is set before the audio service is told, so anything it reads during the
				// callback already sees the loaded state.
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(audiobook);
			}
		}
		catch(final FileNotFoundException ex) {
			// A missing file is an expected case, so no stack trace is printed, and the status
			// alone tells it apart from a read error.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch(final IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		// Null here means cancelled, failed, stale or an exception, and the caller tells these
		// apart by the status and cancel flags.
		return audiobook;
	}

	/**
	 	Reads and returns the current status of the playlist manager service.
		@param context The application context.
		@return The playlist service's current status.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;

		// The status is read from preferences, not from a field, so these static helpers work
		// without a reference to the running service.
		final SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

		// Restore preferences
		if (settings != null && settings.contains("STATUS")) { //$NON-NLS-1$
			// valueOf throws if the stored text does not match a constant name, so renaming a
			// PlaylistStatus constant breaks statuses already stored.
			returnValue = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name())); //$NON-NLS-1$
		}

		return returnValue;
	}

	/**
	 	Returns the prefix for all actions and broadcasts for playlist manager.
		@return The actions/broadcasts prefix.
	 */
	public static String getActionPrefix() {
		// This prefix also forms the static action constants, so changing it changes every action
		// and broadcast name.
		return "com.belrelia.audiobook.Podcast_1586765642_608cfbdd13.PlaylistManager" + "."; //$NON-NLS-1$ //$NON-NLS-2$
	}

	// Sets the shared "active" playlist, which is also the one saved by the SAVE action.
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// Saves a playlist to the given file and reports the result.
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		// An empty or missing filename, or no playlist, is reported as a save error without
		// touching the file.
		if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) { //$NON-NLS-1$
			setStatus(PlaylistStatus.ERROR_SAVING);

			// Send broadcast
			broadcastError(playlistFilename, null);

			// ****
			// EXIT
			// ****
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// The loader built here replaces any load loader. Because the status is SAVING, onDestroy
		// will not cancel this write.
		this.playlistFile = new Playlist.PlaylistLoader(playlist);
		if (this.playlistFile != null) {
			// ****************
			// Save to the file
			// ****************
			try {
				this.playlistFile.save(this, playlistFilename);
			}
			catch (final IOException ex) {
				ex.printStackTrace();

				setStatus(PlaylistStatus.ERROR_SAVING);

				// Send broadcast
				broadcastError(playlistFilename, null);

				// ****
				// EXIT
				// ****
				return;
			}

			// SAVED is set only after save returns without an IOException.
			setStatus(PlaylistStatus.SAVED);

			broadcastPlaylistSaved(playlistFilename);
		}
	}

	/**
	 	Change the status of the playlist service, and persist the new status in private shared
		preferences.
		@param newStatus The new status to change to.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is set before it is persisted because broadcastError reads the field, not the
		// preferences.
		this.status = newStatus;
		// Save new status to shared preferences so other activities can read the status.
		saveStatus("STATUS", newStatus); //$NON-NLS-1$
	}

	/**
	 	Broadcasts a successful "playlist saved" message.
		@param playlistFile The file to which the playlist was saved.
	 */
	private void broadcastPlaylistSaved(String playlistFile) {
		// Create the Intent to sent for a successful completion
		final Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED"); //$NON-NLS-1$
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Send the file name back in the intent.
		intent.putExtra(PARAM_FILENAME, playlistFile);

		// Broadcasts the Intent to the receivers in this application.
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 	Saves the playlist manager's status into shared preferences.

		@param key Preferences key
		@param status New status.
	 */
	private void saveStatus(final String key, final PlaylistStatus status) {
		// Create (or obtain existing) preferences for this application
		final SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

		// The write is synchronous through commit, so readStatus on another thread sees the new
		// value once setStatus returns.
		if (settings != null) {
			// Create editor for setting the preferences
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				// Store the status under the key.
				editor.putString(key, status.name());

				// Write the prefs
				editor.commit();
			}
		}
	}

	/**
	 	Broadcasts an error message .
		@param playlistFile The file that was to be loaded/saved.
		@param playlistId ID of the playlist that was to be expanded.
	 */
	private void broadcastError(String playlistFile, String playlistId) {
		// Create the Intent to sent for an error
		final Intent intent = new Intent();
		// Receivers tell the kind of failure apart by the STATUS extra, not by the action, because
		// every error uses the same action.
		intent.setAction(getActionPrefix() + "broadcast.ERROR"); //$NON-NLS-1$
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Status - for reporting exactly the error. This value is equal to the status field.
		intent.putExtra(PARAM_STATUS, this.status.name());

		// Send back the arguments sent to this activity. Note that only the
		// ones not null will be sent.
		if (playlistFile != null) {
			intent.putExtra(PARAM_FILENAME, playlistFile);
		}
		if (playlistId != null) {
			intent.putExtra(PARAM_PLAYLIST_ID, playlistId);
		}

		// Broadcasts the Intent to the receivers in this application.
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
		Returns the shared "active" playlist.
		@return The current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 	Convenience method determines whether the playlist manager is currently expanding the
		playlist.
		@param context The application context.
		@return True if expanding, otherwise false.
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Busy expanding audiobook
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 	Convenience method determines whether the PlaylistService is currently loading (or expanding)
		@param context The application context.
		@return True if the playlist service is currently loading the playlist.
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);

		// Busy loading (or expanding) audiobook
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	// Convenience method determines whether the PlaylistService is
	// currently saving.
	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);

		// Busy saving (or expanding) audiobook
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Get helper for sending local broadcasts
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// If currently loading, then cancel it. But don't do anything if we're currently saving the playlist.
		if (this.status != PlaylistStatus.SAVING && this.playlistFile != null &&
		    (this.playlistFile.isPending() || this.playlistFile.isRunning())) {
			// Setting the state directly marks the loader as cancelled; the load path then sees it
			// through isCancelled.
			this.playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		// If currently expanding, then cancel that.
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// ******************
			// ACTION: LOAD
			// ******************
			if (ACTION_LOAD.equals(action)) {
				// Load the playlist from file and create internal representation.
				setStatus(PlaylistStatus.LOADING);

				// Get the name of the playlist file.
				final String playlistXmlAsset = intent.getStringExtra(PARAM_FILENAME);

				// Get the maximum age for the saved data file.
				final long maxAgeInMillis = intent.getLongExtra(PARAM_MAX_AGE_MILLISECS,
						MAX_AGE_MILLISECS);

				if (playlistXmlAsset != null && ! "".equals(playlistXmlAsset)) { //$NON-NLS-1$

					// Cancellation is checked after the load returns, so a cancelled load reports
					// CANCELLED_LOADING even if loadPlaylist already set another status.
					final Playlist audiobook = loadPlaylist(playlistXmlAsset, maxAgeInMillis);

					// Check if operation has been cancelled from somewhere else
					if (this.cancelled ||
						(this.playlistFile != null && this.playlistFile.isCancelled()) ||
						(this.expander != null && this.expander.isCancelled())) {

						// The expander check also covers an expand that was cancelled before this
						// load began, because the expander field keeps its last value.
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						// Send broadcast
						broadcastError(playlistXmlAsset, null);

						// ****
						// EXIT
						// ****
						return;
					}

					if (audiobook != null) {
						// Create the Intent to report successful completion
						if (audiobook != null) {
							final Intent reportIntent = new Intent();
							reportIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED"); //$NON-NLS-1$
							reportIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Store static playlist, so it's available to all activities
							currentPlaylist = audiobook;

							// Send the file name back in the intent.
							reportIntent.putExtra(PARAM_FILENAME, playlistXmlAsset);

							// Send back the playlist ID
							reportIntent.putExtra(PARAM_PLAYLIST_ID, audiobook.id);

							// Broadcast the result
							this.broadcastManager.sendBroadcast(reportIntent);
						}
					}
					else {
						// Couldn't load the playlist. Broadcast a message saying so.

						// Not loaded. Create the Intent to sent for a failure
						final Intent reportIntent = new Intent();
						reportIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED"); //$NON-NLS-1$
						reportIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Send the status back in the intent.
						reportIntent.putExtra(PARAM_STATUS, this.status.name());

						// Send back the file name that couldn't be loaded
						reportIntent.putExtra(PARAM_FILENAME, playlistXmlAsset);

						// Broadcast the result
						this.broadcastManager.sendBroadcast(reportIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);

					// Send broadcast
					broadcastError(playlistXmlAsset, null);
				}
			}
			// **********************
			// ACTION: EXPAND
			// **********************
			else if (ACTION_EXPAND.equals(action)) {
				// Expand the currently active playlist.

				setStatus(PlaylistStatus.EXPANDING);

				// The shared playlist is copied to a local first, so the expand works on one
				// consistent playlist even if it is replaced meanwhile.
				final Playlist originalPlaylist = currentPlaylist;
				if (originalPlaylist != null) {
					// Track the status from steps 1 (expand) to step 2 (save)
					Playlist expandedPlaylist = null;
					final String originalPlaylistID = originalPlaylist.id;
					// A missing resource ID arrives as 0, and getStringArray then throws
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
					final String playlistFilename = intent.getStringExtra(PARAM_FILENAME);
					// A null filename still counts as savable here; savePlaylist then rejects it
					// with ERROR_SAVING.
					final boolean saveAfterExpandingOrig = intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false) &&
						! "".equals(playlistFilename); //$NON-NLS-1$

					// Check if operation has been cancelled from somewhere else
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						// Send broadcast
						broadcastError(null, originalPlaylistID);
						return;
					}
					// *********************************************************************************
					// 1: Expand the playlist with the episode data from the resource arrays
					// *********************************************************************************
					else if (originalPlaylist != null) {
						final Resources res = getResources();

						if (res != null) {
							// Only id and title go to the constructor; the other metadata fields
							// are copied below before expand runs.
							this.expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);

							if (this.expander != null) {
								final String [] episodeFiles = res.getStringArray(filesResId);
								final String [] episodeTitles = res.getStringArray(titlesResId);
								final String [] episodeDescriptions = res.getStringArray(descriptionsResId);
								final String [] episodeTrackTypes = res.getStringArray(trackTypesResId);

								this.expander.author = originalPlaylist.author;
								this.expander.narrator = originalPlaylist.narrator;
								this.expander.description = originalPlaylist.description;
								this.expander.language = originalPlaylist.language;
								expandedPlaylist = this.expander.expand(
									episodeFiles,
									episodeTitles,
									episodeDescriptions,
									episodeTrackTypes).build();
							}
						}
					}

					// Check if operation has been cancelled from somewhere else
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						// Send broadcast
						broadcastError(null, originalPlaylistID);

						// ****
						// EXIT
						// ****
						return;
					}

					if (expandedPlaylist != null) {
						// Expanding was successful.
						setStatus(PlaylistStatus.EXPANDED);

						// Let AudioService know the playlist was expanded.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						// ************************************************************************************
						// 2: Report successful completion before the optional save.
						// ************************************************************************************
						if (expandedPlaylist != null) {
							final Intent reportIntent = new Intent();
							reportIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED"); //$NON-NLS-1$
							reportIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Store static playlist, so it's available to all activities
							currentPlaylist = expandedPlaylist;

							// Send back the playlist ID
							reportIntent.putExtra(PARAM_PLAYLIST_ID, expandedPlaylist.id);

							this.broadcastManager.sendBroadcast(reportIntent);
						}

						// ****************************************************************************
						// 3: If this was a two-step operation, saving after expanding it, then do that
						// ****************************************************************************
						if (saveAfterExpandingOrig) {
							// The save runs on this same worker thread after the expanded
							// broadcast, so a SAVED or error broadcast always follows
							// PLAYLIST_EXPANDED.
							savePlaylist(expandedPlaylist, playlistFilename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						// Send broadcast
						broadcastError(null, originalPlaylistID);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					// Send broadcast
					broadcastError(null, null);
				}
			}
			// **********************************************
			// ACTION: SAVE PREVIOUSLY LOADED / EXPANDED PLAYLIST
			// **********************************************
			else if (ACTION_SAVE.equals(action)) {
				// Save the current playlist to the given file.

				setStatus(PlaylistStatus.SAVING);

				final String playlistFilename = intent.getStringExtra(PARAM_FILENAME);
				// SAVING is set again inside savePlaylist unless the input is rejected first.
				savePlaylist(currentPlaylist, playlistFilename);
			}
			// *********
			// ACTION: CANCEL
			// *********
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Cancel is handled here rather than in onHandleIntent, because onStartCommand runs on
			// the main thread while the worker may still be busy; the queued CANCEL intent then
			// does nothing. The cancelled flag is never reset, so it stays set for as long as this
			// service instance lives.
			this.cancelled = true;

			if (this.playlistFile != null) {
				this.playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}

			// Stop the service
			stopSelf();
		}

		// Every intent, CANCEL included, still goes to the superclass so it is queued and its
		// start ID is tracked.
		return super.onStartCommand(intent, flags, startId);
	}
}
