/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, one queued intent at a
 * time. Each step is recorded as a PlaylistStatus, both in a field and in a SharedPreferences
 * file, and each outcome is sent as a LocalBroadcastManager broadcast. The static loadedPlaylist
 * links the actions: LOAD sets it, EXPAND reads it and replaces it, and SAVE writes it to a file.
 * A CANCEL intent is handled in onStartCommand on the main thread, which sets volatile state that
 * the worker thread checks after loading or expanding. The static helpers read the stored status,
 * so other components can query it without binding to the service.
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
 * Intent service to manage Playlist classes.
 */
public class Audioplayer_1585029691_b7c57b7c19_PlaylistManager extends IntentService {

	/**
	 * Every action, broadcast and preferences name is built from this prefix. The preferences file
	 * name is the prefix with its trailing dot removed.
	 */
	public static String getPrefix() {
		return "com.belrelia.audiobook.Audioplayer_1585029691_b7c57b7c19.PlaylistManager.";
	}

	/**
	 * Static, so it outlives any single service instance and is shared with callers through
	 * setLoadedPlaylist and getLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist = null;

	private LocalBroadcastManager broadcastManager;

	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread and touch
	 * them while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Mirrors the last value written by setStatus. broadcastError and the not-loaded broadcast
	 * read it to fill the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile boolean cancelled;

	public Audioplayer_1585029691_b7c57b7c19_PlaylistManager() {
		super("Audioplayer_1585029691_b7c57b7c19_PlaylistManager");
	}

	/**
	 * MAX_AGE is set to 0, which turns off the staleness check in loadPlaylist because that check
	 * needs maxAge > 0. An intent without the extra would get the one-day default in
	 * onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {

		Intent intent = new Intent(getPrefix() + "action.LOAD", null, context,
				Audioplayer_1585029691_b7c57b7c19_PlaylistManager.class);

		intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", filename);

		intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	/**
	 * Returns null when the playlist is stale, fails to load, is cancelled, is not found or hits
	 * an IOException, and sets the matching status first. Example: with maxAge 86400000 and a
	 * stored timestamp 90000000 ms before now, age is greater than maxAge, so the result is STALE
	 * and null.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {

		Playlist pl = null;

		playlistStore = new Playlist.PlaylistLoader();

		if (playlistStore != null) {

			try {

				// The time is taken before loading, so the time spent loading does not count
				// toward the age.
				long now = System.currentTimeMillis();

				playlistStore.load(this, filename);

				// If the loader was cancelled, neither branch changes the status, so it stays
				// LOADING. onHandleIntent then detects the cancel itself.
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {

					long age = now - playlistStore.timestamp;

					// A negative age, meaning a timestamp in the future, is also treated as stale.
					if (maxAge > 0L && (age < 0L || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return pl;
					}

					pl = playlistStore.getPlaylist(this);

					setStatus(PlaylistStatus.FRESH);

					// AudioService is told here, before onHandleIntent stores the playlist in
					// loadedPlaylist and broadcasts it.
					AudioService.onPlaylistLoaded(pl);

				} else if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		}

		return pl;

	}

	/**
	 * Returns UNKNOWN when no status has been stored. Enum.valueOf throws IllegalArgumentException
	 * if the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// This must stay the same file name that putStatus writes to.
		SharedPreferences preferences = context.getSharedPreferences(getPrefix()
				.substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);

		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString(
					"STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;

	}

	static void setLoadedPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Null or empty input gives ERROR_SAVING and an error broadcast, which leaves out FILENAME
	 * when the name is null. A successful save gives SAVED and a PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist(final Playlist pl, final String filename) {

		if (pl == null || filename == null || "".equals(filename)) {

			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);

			return;

		}

		setStatus(PlaylistStatus.SAVING);

		playlistStore = new Playlist.PlaylistLoader(pl);

		if (playlistStore == null)
			return;

		try {

			playlistStore.save(this, filename);

			setStatus(PlaylistStatus.SAVED);

			// Broadcast intent informing that the playlist has been saved
			broadcastPlaylistSaved(filename);

		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}

	}

	private void setStatus(PlaylistStatus status) {

		final String KEY = "STATUS";

		// The field is set before the preference is written, so a broadcastError that follows
		// reports the new status.
		this.status = status;

		putStatus(KEY, status);

	}

	private void putStatus(String key, PlaylistStatus status) {

		SharedPreferences preferences = getSharedPreferences(getPrefix().substring(0,
				getPrefix().length() - 1), Context.MODE_PRIVATE);

		if (preferences != null) {

			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {

				editor.putString(key, status.name());

				// commit writes synchronously, so the new status can be seen by readStatus as soon
				// as setStatus returns.
				editor.commit();

			}

		}

	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * These helpers go by the stored status, so they can report a value written by an earlier
	 * service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {

		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;

	}

	static boolean isSavingOrExpanding(ContextWrapper context) {

		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;

	}

	@Override
	public void onCreate() {

		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);

	}

	@Override
	public void onDestroy() {

		// A running loader is marked cancelled unless the status is SAVING. A running or pending
		// expander is always cancelled.
		if (status != PlaylistStatus.SAVING && playlistStore != null) {

			if (playlistStore.isRunning()) {
				playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}

		}

		if (playlistExpander != null) {

			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}

		}

		super.onDestroy();

	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			if ((getPrefix() + "action.LOAD").equals(action)) {

				// LOADING is written before the filename is checked, so a missing filename moves
				// the status straight from LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(
						"com.belrelia.audiobook.PlaylistManager.extra.FILENAME");

				// When the extra is missing, the maximum age defaults to 86400000 ms, which is 24
				// hours.
				final long maxAge = intent.getLongExtra(
						"com.belrelia.audiobook.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);

				if (filename != null && !"".equals(filename)) {

					// Load the file
					Playlist pl = loadPlaylist(filename, maxAge);

					// A cancel takes precedence over a successful load: the playlist in pl is
					// dropped and CANCELLED_LOADING is reported.
					if (cancelled
							|| (playlistStore != null && playlistStore
									.isCancelled())
							|| (playlistExpander != null && playlistExpander
									.isCancelled())) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(filename, null);

						return;

					}

					if (pl != null) {

						if (pl != null) {

							Intent loadedIntent = new Intent();

							loadedIntent.setAction((getPrefix() + "broadcast.PLAYLIST_LOADED"));

							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// loadedPlaylist is set before the broadcast, so receivers that call
							// getLoadedPlaylist see the new playlist.
							loadedPlaylist = pl;

							loadedIntent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", filename);

							loadedIntent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.PLAYLIST_ID",
									pl.id);

							broadcastManager.sendBroadcast(loadedIntent);

						}

						return;

					}

					// Broadcast intent informing that a valid playlist was not
					// loaded

					Intent notLoadedIntent = new Intent();

					// The STATUS extra carries whatever status loadPlaylist left, such as STALE,
					// NOT_FOUND or ERROR_LOADING.
					notLoadedIntent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");

					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

					notLoadedIntent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.STATUS", status.name());

					notLoadedIntent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", filename);

					broadcastManager.sendBroadcast(notLoadedIntent);

					return;

				} else {

					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

					return;

				}

			} else if ((getPrefix() + "action.EXPAND").equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				Playlist expandedPlaylist = null;

				if (loadedPlaylist != null) {

					String plid = loadedPlaylist.id;

					// The four resource ids default to 0 when the extra is missing. They are
					// turned into string arrays for the expander.
					final int filesResId = intent.getIntExtra(
							"com.belrelia.audiobook.PlaylistManager.extra.FILES_RES_ID", 0);

					final int titlesResId = intent.getIntExtra(
							"com.belrelia.audiobook.PlaylistManager.extra.TITLES_RES_ID", 0);

					final int descriptionsResId = intent.getIntExtra(
							"com.belrelia.audiobook.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

					final int trackTypesResId = intent.getIntExtra(
							"com.belrelia.audiobook.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					final String filename = intent.getStringExtra(
							"com.belrelia.audiobook.PlaylistManager.extra.FILENAME");

					// A null filename passes this test, because "".equals(null) is false. If
					// SAVE_AFTER is set, savePlaylist then reports ERROR_SAVING.
					final boolean saveAfter = !"".equals(filename)
							&& intent.getBooleanExtra(
									"com.belrelia.audiobook.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// A cancel that arrived before expanding stops the action before any resources
					// are read.
					if (cancelled) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, loadedPlaylist.id);

						return;

					} else if (loadedPlaylist != null) {

						Resources resources = getResources();

						if (resources != null) {

							playlistExpander = new Playlist.PlaylistExpander(
									loadedPlaylist.id, loadedPlaylist.title);

							if (playlistExpander != null) {

								// Create String arrays from the passed
								// resource
								// identifiers

								String[] files = resources
										.getStringArray(filesResId);

								String[] titles = resources
										.getStringArray(titlesResId);

								String[] descriptions = resources
										.getStringArray(descriptionsResId);

								String[] trackTypes = resources
										.getStringArray(trackTypesResId);

								// The expanded playlist takes its metadata from the loaded one.
								// Only the tracks come from the resource arrays.
								playlistExpander.baseUrl = loadedPlaylist.baseUrl;
								playlistExpander.description = loadedPlaylist.description;
								playlistExpander.author = loadedPlaylist.author;
								playlistExpander.imageUrl = loadedPlaylist.imageUrl;

								expandedPlaylist = playlistExpander
										.expand(files, titles, descriptions,
												trackTypes).build();

							}

						}

					}

					// The expander can be cancelled from onStartCommand while expand is running,
					// so it is checked again afterward.
					if (playlistExpander != null
							&& playlistExpander.isCancelled()) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, plid);

						return;

					}

					if (expandedPlaylist != null) {

						setStatus(PlaylistStatus.EXPANDED);

						// The audio service is told before loadedPlaylist is swapped, and it
						// receives the expanded playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {

							Intent expandedIntent = new Intent();

							expandedIntent.setAction(getPrefix()
									+ "broadcast.PLAYLIST_EXPANDED");

							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// The expanded playlist replaces loadedPlaylist before the broadcast,
							// so a later SAVE action writes the expanded version.
							loadedPlaylist = expandedPlaylist;

							expandedIntent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.PLAYLIST_ID",
									expandedPlaylist.id);

							broadcastManager.sendBroadcast(expandedIntent);

						}

						// Saving overwrites EXPANDED with SAVING and then with SAVED or
						// ERROR_SAVING.
						if (saveAfter) {

							savePlaylist(expandedPlaylist, filename);

							return;

						}

					} else {

						setStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null, plid);

						return;

					}

				} else {

					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);

					return;

				}

			} else if ((getPrefix() + "action.SAVE").equals(action)) {

				setStatus(PlaylistStatus.SAVING);

				// SAVE writes whatever loadedPlaylist currently holds. If it is null, the result
				// is ERROR_SAVING.
				Playlist pl = loadedPlaylist;

				final String filename = intent.getStringExtra(
						"com.belrelia.audiobook.PlaylistManager.extra.FILENAME");

				savePlaylist(pl, filename);

				return;

			} else if ((getPrefix() + "action.CANCEL").equals(action)) {

				// Cancelling is handled in onStartCommand

			}

		}

	}

	/**
	 * This runs on the main thread before the intent is queued, so a CANCEL takes effect at once
	 * instead of waiting behind queued work. The CANCEL intent is still queued, but onHandleIntent
	 * does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {

			final String action = intent.getAction();

			if ((getPrefix() + "action.CANCEL").equals(action)) {

				cancelled = true;

				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				// stopSelf leads to onDestroy, which checks the loader and expander once more.
				stopSelf();

			}

		}

		return super.onStartCommand(intent, flags, startId);

	}

	private void broadcastPlaylistSaved(String filename) {

		// Create intent to broadcast save event
		Intent intent = new Intent();

		intent.setAction((getPrefix() + "broadcast.PLAYLIST_SAVED"));

		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", filename);

		// Broadast the saved event
		broadcastManager.sendBroadcast(intent);

	}

	/**
	 * STATUS is taken from the current status field. FILENAME and PLAYLIST_ID are added only when
	 * they are not null.
	 */
	private void broadcastError(String filename, String loadedPlaylistId) {

		Intent intent = new Intent();

		intent.setAction((getPrefix() + "broadcast.ERROR"));

		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.STATUS", status.name());

		if (filename != null) {
			intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", filename);
		}

		if (loadedPlaylistId != null) {
			intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylistId);
		}

		broadcastManager.sendBroadcast(intent);

	}

}
