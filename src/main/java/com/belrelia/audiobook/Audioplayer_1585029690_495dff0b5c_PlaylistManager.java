/*
 * Background service that loads, expands and saves one shared playlist, handling LOAD, EXPAND and
 * SAVE intents one at a time on the IntentService worker thread. Each step records a
 * PlaylistStatus in a field and in private shared preferences, so the static helpers can report
 * progress from any context. Results go out as local broadcasts carrying the filename, playlist id
 * or status name. EXPAND and SAVE work on the static current playlist, so a LOAD or
 * setCurrentPlaylist must come first. A CANCEL intent is handled in onStartCommand, on the calling
 * thread, and marks the running loader and expander cancelled.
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

public class Audioplayer_1585029690_495dff0b5c_PlaylistManager extends IntentService {

	/**
	 * Shared by all instances and the static accessors; replaced only after a successful load or
	 * expansion.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onDestroy and onStartCommand read worker state from another thread;
	 * setStatus keeps it in step with the persisted value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in a field so that a CANCEL or onDestroy can mark the load cancelled while it is
	 * running.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistBuilder;
	
	
	/**
	 * Set only by a CANCEL intent and never reset, so later LOAD requests, and EXPAND requests
	 * with a current playlist, handled by this instance report cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	
	public Audioplayer_1585029690_495dff0b5c_PlaylistManager() {
		super("Audioplayer_1585029690_495dff0b5c_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, whereas a LOAD intent without
	 * this extra falls back to one day (86400000 ms).
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.belrelia.audiobook.Audioplayer_1585029690_495dff0b5c.PlaylistManager.action.LOAD",
				null, context, Audioplayer_1585029690_495dff0b5c_PlaylistManager.class);
		intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Runs the loader on the worker thread and returns the playlist, or null when it is stale,
	 * missing, failed or cancelled. Every outcome except cancellation sets a status;
	 * onHandleIntent detects cancellation itself. Example with a max age of 86400000: a file
	 * stamped 90000000 ms before now gives age 90000000, which exceeds the maximum, so the result
	 * is STALE and null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before loading, so the time spent reading the file does not count toward
				// the age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = now - playlistLoader.timestamp;
					// a positive maximum age rejects playlists that are too old or dated in the future
					if ((maxAgeMillisecs > 0L) && ((age < 0L) || (age > maxAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// The audio service learns of the playlist before onHandleIntent sends
					// PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the value last persisted by setStatus and returns UNKNOWN when none was written. A
	 * stored name that is not a PlaylistStatus constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
				"com.belrelia.audiobook.Audioplayer_1585029690_495dff0b5c.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				String name = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(name);
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		return "com.belrelia.audiobook.Audioplayer_1585029690_495dff0b5c.PlaylistManager.";
	}

	/**
	 * Lets other code supply the playlist that EXPAND and SAVE act on without a LOAD.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException while writing all end in
	 * ERROR_SAVING and an error broadcast. Success sets SAVED and broadcasts the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here keeps the error path below from running after a successful save.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		writeStatusPreference("STATUS", newStatus);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.belrelia.audiobook.Audioplayer_1585029690_495dff0b5c.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously, so readStatus from another component sees the new value at
	 * once.
	 */
	private void writeStatusPreference(String key, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences(
				"com.belrelia.audiobook.Audioplayer_1585029690_495dff0b5c.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Callers set the failing status just before this call, so the status extra tells receivers
	 * which step failed. Filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.belrelia.audiobook.Audioplayer_1585029690_495dff0b5c.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		this.broadcastManager.sendBroadcast(intent);
	}
	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, not the field, so they work without a reference to
	 * the running service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return PlaylistStatus.EXPANDING == readStatus(context);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Needed before any broadcast; onCreate runs before the first intent is handled.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A load is left alone while a save is under way; otherwise a pending or running load is
		// marked cancelled, and a pending or running expansion is cancelled either way.
		if (PlaylistStatus.SAVING != this.status) {
			if ((this.playlistLoader != null)
					&& ((this.playlistLoader.isPending()) || this.playlistLoader.isRunning()))
				this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if ((this.playlistBuilder != null)
				&& ((this.playlistBuilder.isPending()) || this.playlistBuilder.isRunning())) {
			this.playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
		
			if ("com.belrelia.audiobook.Audioplayer_1585029690_495dff0b5c.PlaylistManager.action.LOAD".equals(action)) {
				// Set before the filename is checked, so an empty filename moves from LOADING to
				// ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME");
				long maxAgeMillisecs = intent.getLongExtra(
						"com.belrelia.audiobook.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Checked after loading, so even a loaded playlist is discarded and not made
				// current once cancelled. A cancelled expander left over from an earlier EXPAND
				// also makes this load report cancellation.
				if ((this.cancelled) || (((this.playlistLoader != null) && (playlistLoader.isCancelled())) ||
						((this.playlistBuilder != null) && (playlistBuilder.isCancelled())))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent loaded = new Intent();
						loaded.setAction("com.belrelia.audiobook.Audioplayer_1585029690_495dff0b5c.PlaylistManager.broadcast.PLAYLIST_LOADED");
						loaded.addCategory("android.intent.category.DEFAULT");
						// Set before the broadcast so receivers can fetch it through
						// getCurrentPlaylist.
						currentPlaylist = playlist;
						loaded.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", filename);
						loaded.putExtra("com.belrelia.audiobook.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						this.broadcastManager.sendBroadcast(loaded);
					}
					return;
				}

				// Reached when loading returned no playlist without a cancellation; the status
				// extra, such as STALE or NOT_FOUND, says why.
				Intent notLoaded = new Intent();
				notLoaded.setAction("com.belrelia.audiobook.Audioplayer_1585029690_495dff0b5c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				notLoaded.addCategory("android.intent.category.DEFAULT");
				notLoaded.putExtra("com.belrelia.audiobook.PlaylistManager.extra.STATUS", this.status.name());
				notLoaded.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", filename);
				this.broadcastManager.sendBroadcast(notLoaded);
				return;
			}

			if ("com.belrelia.audiobook.Audioplayer_1585029690_495dff0b5c.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					// The four ids name parallel string-array resources that are read below and
					// handed to the expander.
					int filesResId = intent.getIntExtra("com.belrelia.audiobook.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.belrelia.audiobook.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.belrelia.audiobook.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResId = intent.getIntExtra("com.belrelia.audiobook.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					String filename = intent.getStringExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME");
					// Only an empty string blocks saving here: a missing (null) filename still
					// passes, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename))
							&& intent.getBooleanExtra("com.belrelia.audiobook.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expandedPlaylist = null;
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							// The expanded playlist keeps the source id and title and copies its
							// author, album, image URL and genre.
							this.playlistBuilder = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (this.playlistBuilder != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] types = resources.getStringArray(typesResId);
								Playlist.PlaylistExpander expander = this.playlistBuilder;
								expander.author = playlist.author;
								expander.album = playlist.album;
								expander.imageUrl = playlist.imageUrl;
								expander.genre = playlist.genre;
								expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
							}
						}
					}
					// Catches a CANCEL that arrived while expand was running.
					if ((this.playlistBuilder != null) && (this.playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expandedPlaylist != null) {
						// The audio service is notified first, then the expanded playlist replaces
						// the current one and is broadcast.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent expanded = new Intent();
							expanded.setAction("com.belrelia.audiobook.Audioplayer_1585029690_495dff0b5c.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expanded.addCategory("android.intent.category.DEFAULT");
							currentPlaylist = expandedPlaylist;
							expanded.putExtra("com.belrelia.audiobook.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							this.broadcastManager.sendBroadcast(expanded);
						}
						// The status then moves on through SAVING to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
							return;
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					return;
				}
				// Reached when there is no current playlist, so the error carries neither filename
				// nor id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			if ("com.belrelia.audiobook.Audioplayer_1585029690_495dff0b5c.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME"));
				return;
			}
			if ("com.belrelia.audiobook.Audioplayer_1585029690_495dff0b5c.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && ("com.belrelia.audiobook.Audioplayer_1585029690_495dff0b5c.PlaylistManager.action.CANCEL".equals(intent.getAction())))
		{
			this.cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (playlistBuilder != null) {
				playlistBuilder.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
