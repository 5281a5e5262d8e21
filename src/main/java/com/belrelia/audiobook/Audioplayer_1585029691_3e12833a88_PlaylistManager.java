/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * keeping the result in a static playlist shared by every caller and reporting each outcome as a
 * local broadcast. Every step records its status both in a field and in private SharedPreferences,
 * so the static query helpers can read it from any ContextWrapper without a service instance.
 * Expand and save act on whatever currentPlaylist holds, so a load or setCurrentPlaylist must come
 * first or they report ERROR_EXPANDING or ERROR_SAVING. A cancel request is handled on the main
 * thread in onStartCommand, which flips volatile flags that the worker checks once its current
 * step returns.
 */
package com.belrelia.audiobook;

import static com.belrelia.audiobook.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1585029691_3e12833a88_PlaylistManager extends IntentService {
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Set after a successful load or expand and by setCurrentPlaylist; read by expand and save.
	 * Being static, it outlives any single service instance.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * broadcastError and the not-loaded broadcast read this field as the reported status, so
	 * callers set the status before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by onStartCommand and never cleared here, so once set, every later load or expand
	 * handled by the same instance reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistBuilder;

	public Audioplayer_1585029691_3e12833a88_PlaylistManager() {
		super("Audioplayer_1585029691_3e12833a88_PlaylistManager");
	}

	/**
	 * Max age 0 turns off the staleness check in loadPlaylist, so the stored file is used whatever
	 * its timestamp; an intent without this extra gets the one-day default.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1585029691_3e12833a88_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when the load neither failed nor was cancelled and is fresh
	 * enough; otherwise returns null with status STALE, ERROR_LOADING or NOT_FOUND, or left at
	 * LOADING when the loader was cancelled. Example: maxAgeMillis 86,400,000 and a timestamp
	 * 90,000,000 ms old gives age greater than max, so STALE and null. A timestamp in the future
	 * (negative age) is also stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore == null) return null;
		try {
			// Taken before the load, so time spent reading the file does not count toward the age.
			final long now = System.currentTimeMillis();
			playlistStore.load(this, filename);
			if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
				final long age = now - playlistStore.timestamp;
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(STALE);
				} else {
					playlist = playlistStore.getPlaylist(this);
					setStatus(FRESH);
					// AudioService hears about the playlist here, before onHandleIntent checks for
					// cancellation and stores it in currentPlaylist.
					AudioService.onPlaylistLoaded(playlist);
				}
			} else if (playlistStore.hasFailed()) {
				setStatus(ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			// Caught before IOException because FileNotFoundException is its subclass and would
			// otherwise be reported as a generic load error.
			setStatus(NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing was stored yet; stored values come from status.name() in
	 * saveStatus, so valueOf maps them back to the same constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = UNKNOWN;

		final SharedPreferences prefs = context.getSharedPreferences(PRIVATE_KEY, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			final String statusName = prefs.getString(STATUS_KEY, UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}

		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException from save all end in
	 * ERROR_SAVING plus an error broadcast; only a completed save sets SAVED and broadcasts the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null) return;
			try {
				playlistStore.save(this, filename);
				saved = true;

				setStatus(SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (!saved) {
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the field and the stored copy in step; commit writes synchronously, which is
	 * acceptable here because this runs on the worker thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String name, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PRIVATE_KEY, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Null arguments are left out of the intent, so receivers must expect either extra to be
	 * missing.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the stored status rather than the field, so other components can call
	 * them without a reference to the service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == LOADING || status == EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == SAVING || status == EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts are sent through this manager, which the service lifecycle creates before any
		// intent is handled.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running load is marked cancelled unless a save is under way, since saving reuses
		// playlistStore and must not be cut off here.
		if (status != SAVING && playlistStore != null && playlistStore.isRunning()) {
			playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Default of 86,400,000 ms (one day) applies when the intent carries no max-age extra.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

			// LOADING has already been stored, so an empty or missing filename replaces it with
			// ERROR_LOADING before the error broadcast.
			if (filename == null || "".equals(filename)) {
				setStatus(ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Checked after the load returns, so a cancel that arrives mid-load discards even a
			// successfully loaded playlist; any of the three flags counts.
			if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
				setStatus(CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist != null) {
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast so receivers calling getCurrentPlaylist see the
					// new playlist.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				// Loading playlist failed - notify activity
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the reason set by loadPlaylist, such as STALE, NOT_FOUND or
				// ERROR_LOADING.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(EXPANDING);

			// Read once into a local, so a concurrent setCurrentPlaylist cannot swap the playlist
			// midway through expansion.
			final Playlist playlist = currentPlaylist;

			if (playlist != null) {
				final String oldPlaylistId = playlist.id;
				Playlist newPlaylist = null;

				// Each id defaults to 0, so callers must supply all four resource ids for
				// getStringArray to find the arrays.
				final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String outputFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this check when the flag is set; savePlaylist then
				// rejects it with ERROR_SAVING.
				final boolean autoSave =
						!"".equals(outputFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					setStatus(CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						// The expander starts from the old id and title and copies author, image,
						// description and category, so the expanded playlist keeps the same
						// identity.
						playlistBuilder = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (playlistBuilder != null) {
							final String[] files = resources.getStringArray(filesId);
							final String[] titles = resources.getStringArray(titlesId);
							final String[] descriptions = resources.getStringArray(descriptionsId);
							final String[] trackTypes = resources.getStringArray(trackTypesId);
							playlistBuilder.author = playlist.author;
							playlistBuilder.imageUrl = playlist.imageUrl;
							playlistBuilder.description = playlist.description;
							playlistBuilder.category = playlist.category;
							newPlaylist = playlistBuilder.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Cancellation of the expander wins over any playlist it produced.
				if (playlistBuilder != null && playlistBuilder.isCancelled()) {
					setStatus(CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
				} else if (newPlaylist != null) {
					setStatus(EXPANDED);
					// Order here is AudioService notice, then replacing currentPlaylist and
					// broadcasting, then the optional save, so a saved broadcast always follows
					// the expanded one.
					AudioService.onPlaylistExpanded(newPlaylist);
					if (newPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}

					if (autoSave) {
						savePlaylist(newPlaylist, outputFilename);
					}
				} else {
					setStatus(ERROR_EXPANDING);
					// Reports the id of the playlist that failed to expand.
					broadcastError(null, oldPlaylistId);
				}
			} else {
				setStatus(ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Status is set here as well as in savePlaylist, so it reads SAVING even before the
			// playlist and filename are validated.
			setStatus(SAVING);

			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}

	/**
	 * Runs on the main thread when an intent arrives, so a cancel reaches the running job at once
	 * instead of waiting behind it in the queue; the cancel intent is still passed on and later
	 * handled as a no-op.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (playlistBuilder != null) {
				playlistBuilder.cancel();
			}
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Shared prefix that keeps this service's actions and broadcasts distinct from other intents.
	 */
	private static final String ACTION_PREFIX =
			"com.belrelia.audiobook.Audioplayer_1585029691_3e12833a88.PlaylistManager.";

	public static final String PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	private static final String EXTRA_FILENAME =
			"com.belrelia.audiobook.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS =
			"com.belrelia.audiobook.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID =
			"com.belrelia.audiobook.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.belrelia.audiobook.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID =
			"com.belrelia.audiobook.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			"com.belrelia.audiobook.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.belrelia.audiobook.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.belrelia.audiobook.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.belrelia.audiobook.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Name of the private preferences file holding the status under STATUS_KEY.
	 */
	private static final String PRIVATE_KEY =
			"com.belrelia.audiobook.Audioplayer_1585029691_3e12833a88.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
}
