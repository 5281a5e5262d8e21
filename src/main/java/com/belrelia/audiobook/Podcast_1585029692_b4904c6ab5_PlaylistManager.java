/*
 * A background IntentService that loads a playlist from a cache file, expands the shared current
 * playlist from string-array resources, or saves that playlist; each request is an intent action
 * handled in turn on the worker thread. Each step records a PlaylistStatus in a volatile field and
 * in private SharedPreferences, so static helpers can read it through any ContextWrapper. Results
 * go out as local broadcasts, and a successful load or expand stores the playlist in the static
 * currentPlaylist just before its broadcast. A cancel intent is caught in onStartCommand, before
 * it is queued, to flag cancellation and stop the loader or expander in flight.
 */
package com.belrelia.audiobook;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast_1585029692_b4904c6ab5_PlaylistManager extends IntentService {

	private static final String BASE_PACKAGE = "com.belrelia.audiobook.Podcast_1585029692_b4904c6ab5";
	private static final String EXTRA_PREFIX = "com.belrelia.audiobook.PlaylistManager.extra.";
	/**
	 * Broadcast actions use this prefix, while the request actions LOAD, EXPAND, CANCEL and SAVE
	 * build the same prefix inline from BASE_PACKAGE, so senders and receivers must agree on it.
	 */
	public static String getActionPrefix() {
		return BASE_PACKAGE + ".PlaylistManager.";
	}
	
	public static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_LOAD =
			BASE_PACKAGE + ".PlaylistManager.action.LOAD";
	
	public static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_EXPAND =
			BASE_PACKAGE + ".PlaylistManager.action.EXPAND";
	
	private static final String ACTION_CANCEL =
			BASE_PACKAGE + ".PlaylistManager.action.CANCEL";
	
	public static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_SAVE =
			BASE_PACKAGE + ".PlaylistManager.action.SAVE";

	/**
	 * Sent for every failed, rejected or cancelled request; receivers read EXTRA_STATUS to tell
	 * which, and get EXTRA_FILENAME or EXTRA_PLAYLIST_ID only when the failing path passed one.
	 */
	public static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
	/**
	 * Extra from which to get the status of the {@link Podcast_1585029692_b4904c6ab5_PlaylistManager}. This
	 * field of the action intent is not typically set but set by the broadcast
	 * sender. It returns the value of the current status, as a
	 * {@link PlaylistStatus} enum, when a request of this playlist manager
	 * fails.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	/**
	 * When this extra is absent, the load uses DEFAULT_MAX_AGE_MILLISECS (one day); zero or a
	 * negative value disables the staleness check in loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "MAX_AGE_MILLISECS";
	/**
	 * Resource ids of the string arrays read during expand; each defaults to 0 when the extra is
	 * missing.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "TRACK_TYPES_RES_ID";

	private static final long DEFAULT_MAX_AGE_MILLISECS = AlarmManager.INTERVAL_DAY;
	
	/** Keeps track of the current playlist. */
	private static Playlist currentPlaylist = null;

	/** Keeps track of the current status. */
	private static final String STATUS = "STATUS";
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker; setStatus keeps it mirrored in preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Reads the persisted status rather than the instance field, so it needs no running service;
	 * returns UNKNOWN when the key was never written, and valueOf throws IllegalArgumentException
	 * if the stored name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPref = context.getSharedPreferences(
				BASE_PACKAGE + ".PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPref != null) {
			if (sharedPref.contains(STATUS)) {
				final String statusStr = sharedPref.getString(STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusStr);
			}
		}
		return status;
	}
	private LocalBroadcastManager broadcastManager;

	/**
	 * The loader and expander of the current request are kept in fields so that onStartCommand and
	 * onDestroy can reach them from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent and not cleared anywhere in this class, so later load or expand
	 * requests handled by the same instance end as cancelled.
	 */
	private volatile boolean cancelled = false;

	/**
	 * Creates an intent that loads the given cache file, with age checking
	 * disabled.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		// A max age of 0 makes loadPlaylist skip the staleness check, so any cache file that loads
		// is accepted.
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1585029692_b4904c6ab5_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * With no playlist or no file name it fails at once with ERROR_SAVING and an error broadcast;
	 * otherwise status goes SAVING, then SAVED with a saved broadcast or ERROR_SAVING with an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);

		/*
		 * Create a new loader with the playlist to save.
		 */
		playlistStore = new Playlist.PlaylistLoader(playlist);
		if (playlistStore == null)
			return;
		// playlistStore holds this save loader while status is SAVING, which is why onDestroy
		// leaves it running.
		try {
			playlistStore.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
	}
	
	public Podcast_1585029692_b4904c6ab5_PlaylistManager() {
		super("Podcast_1585029692_b4904c6ab5_PlaylistManager");
	}

	/**
	 * Updates the field and commits it synchronously to preferences, so readStatus elsewhere sees
	 * each transition once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS, status);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager; onCreate runs before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Stops any load or expand operation in progress. 
	 */
	@Override
	public void onDestroy() {
		/*
		 * Cancel any load or expand operation, but not a save in progress.
		 */
		if (status != PlaylistStatus.SAVING
				&& playlistStore != null
				&& (playlistStore.isRunning() || playlistStore.isPending())) {
			// Setting the state to CANCELLED is how this class stops a loader; a cancel intent
			// makes the same assignment.
			playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && expander.isRunning())
			expander.cancel();
		super.onDestroy();
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * commit blocks until written; a null preferences object or editor skips persistence, leaving
	 * only the in-memory field updated.
	 */
	private void saveStatus(String key, PlaylistStatus value) {
		final SharedPreferences sharedPref = this.getSharedPreferences(
				BASE_PACKAGE + ".PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPref != null) {
			final SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Honoured during expand only when the filename extra is not the empty string.
	 */
	final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "SAVE_AFTER_EXPANDING";

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent carries no action and is ignored.
		if (intent == null)
			return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is persisted before validation, so isLoadingOrExpanding reports true for the
			// whole request; a missing or empty file name ends it as ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillisecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}

			// loadPlaylist sets the final status itself (FRESH, STALE, NOT_FOUND or ERROR_LOADING)
			// and returns null on the non-fresh paths; a null result goes out as
			// PLAYLIST_NOT_LOADED carrying that status.
			final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
			
			/*
			 * Don't broadcast anything to the receiver if it was cancelled.
			 */
			if (cancelled
					|| (playlistStore != null && playlistStore.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				// Cancellation overrides any result, even a loaded playlist, so receivers get
				// ACTION_ERROR with CANCELLED_LOADING instead of PLAYLIST_LOADED.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}
			
			/*
			 * Playlist loaded. Broadcast the result.
			 */
			if (playlist != null)
					broadcastPlaylistLoaded(playlist, fileName);
			else
				broadcastPlaylistNotLoaded(fileName);
		} else if (ACTION_EXPAND.equals(action)) {
			// Expansion works on the static currentPlaylist, so a load or setCurrentPlaylist must
			// already have run in this process; otherwise the request ends as ERROR_EXPANDING with
			// neither file name nor id.
			setStatus(PlaylistStatus.EXPANDING);
			Playlist src = currentPlaylist;
			if (src == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// The id is captured up front so that error broadcasts can name the playlist even when
			// no result is built.
			String expandedPlaylistId = src.id;
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(
					EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypeResId = intent.getIntExtra(
					EXTRA_TRACK_TYPES_RES_ID, 0);
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			boolean saveAfterExpanding = false;
			// A missing filename gives null, which does not equal the empty string, so
			// saveAfterExpanding is still read, and savePlaylist then rejects the null name.
			if (!"".equals(fileName)) {
				saveAfterExpanding = intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false);
			}

			Playlist playlist = null;
			// Checked once before work starts; a cancel that arrives mid-expansion is caught by
			// expander.isCancelled below.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, src.id);
				return;
			} else if (src != null) {
				final Resources res = getResources();
				if (res == null) {
					// Something really wrong here, bail out with error.
				} else {
					// The expander copies folder, sort order, path and date added from the source,
					// then expands the four string arrays and builds the result.
					expander = new Playlist.PlaylistExpander(
							src.id, src.title);
					if (expander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res
								.getStringArray(descriptionsResId);
						String[] trackTypes = res
								.getStringArray(trackTypeResId);
						expander.folder = src.folder;
						expander.sortOrder = src.sortOrder;
						expander.path = src.path;
						expander.dateAdded = src.dateAdded;
						playlist = expander
	.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			/*
			 * Check for trouble. Only broadcast result after setting current
			 * playlist so it is available to receivers of the broadcast.
			 */
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, expandedPlaylistId);
				return;
			}
			// AudioService is notified first; then broadcastPlaylistExpanded makes the playlist
			// current before sending, so receivers calling getCurrentPlaylist see it. Saving comes
			// last and writes that same playlist.
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null)
					broadcastPlaylistExpanded(playlist);
				if (saveAfterExpanding)
					savePlaylist(playlist, fileName);
			} else {
				// Reached when resources were null or the build returned null.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, expandedPlaylistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Saves whatever currentPlaylist holds when this intent is handled, which may come
			// from an earlier load or expand.
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = currentPlaylist;
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, fileName);
		} else if (ACTION_CANCEL.equals(action)) {
			// Don't do anything here. onStartCommand does it before this method is called.
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread at delivery, before the intent is queued, so a cancel takes
		// effect while an earlier request is still being handled; the cancel intent is still
		// queued and then ignored by onHandleIntent.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null)
					playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// Asks the service to stop; onDestroy then applies its own cancellation checks.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The status comes from the field, so callers call setStatus first; a null file name or id
	 * leaves that extra out.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			errorIntent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Loads a playlist from the cache file.
	 * @param fileName
	 *            Name of cache file from which to load the playlist.
	 * @param maxAgeMillisecs
	 *            Maximum age for a valid playlist. If playlist is older than
	 *            this, it considered stale and is not loaded. Setting
	 *            millisecs to zero or a negative value disables age checking.
	 * @return Playlist if successful, otherwise null.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore == null)
			return null;
		Playlist playlist = null;
		try {
			final long now = System.currentTimeMillis();
			playlistStore.load(this, fileName);

			/*
			 * If cancelled or failed, no point going forward, so just return.
			 */
			if (playlistStore.isCancelled())
				return null;
			if (playlistStore.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
			// Age is measured from the time taken before the load, so a slow read does not add to
			// it. Example: with max age 86400000 and a timestamp 90000000 ms before now, the age
			// exceeds the limit and gives STALE; a future timestamp gives a negative age, also
			// STALE.
			final long cacheAgeMillisecs = now - playlistStore.timestamp;

			if (maxAgeMillisecs > 0
					&& (cacheAgeMillisecs < 0 || cacheAgeMillisecs > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			/*
			 * OK, succeeded in loading playlist. Build the Playlist object
			 * here.
			 */
			playlist = playlistStore.getPlaylist(this);
			// FRESH is set and AudioService told only after the playlist is built; currentPlaylist
			// is set later, in broadcastPlaylistLoaded, after the cancel check.
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			// A missing cache file gets its own status, NOT_FOUND, with no stack trace, and null
			// is returned.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Static, so the playlist is shared across service instances and with other components in the
	 * process.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * These checks read the persisted status, which keeps its last value between requests and
	 * across service instances.
	 */
	static boolean isExpanding(ContextWrapper context) {
		if (readStatus(context) == PlaylistStatus.EXPANDING)
			return true;
		else
			return false;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus currentStatus = readStatus(context);
		if (currentStatus == PlaylistStatus.LOADING
				|| currentStatus == PlaylistStatus.EXPANDING)
			return true;
		else
			return false;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus currentStatus = readStatus(context);
		
		if (currentStatus == PlaylistStatus.SAVING
				|| currentStatus == PlaylistStatus.EXPANDING)
			return true;
		else
			return false;
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending so receivers can fetch the playlist through getCurrentPlaylist; only
		// its id travels in the intent.
		currentPlaylist = playlist;

		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// As with expansion, the playlist becomes current before receivers hear of it.
		currentPlaylist = playlist;
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistNotLoaded(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so receivers can tell
		// why nothing loaded.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

}
