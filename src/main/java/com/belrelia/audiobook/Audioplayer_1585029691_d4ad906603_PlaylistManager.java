/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * reporting outcomes through local broadcasts. Each request sets a PlaylistStatus, kept in a
 * volatile field and stored in private shared preferences under key STATUS, so static helpers such
 * as isLoadingOrExpanding can read it from any ContextWrapper. Successful loads and expansions
 * become the static currentPlaylist and are passed to AudioService. Expansion builds a new
 * playlist from four string-array resources named in the intent and can go on to save it. Cancel
 * requests are caught in onStartCommand, which flags the running loader or expander and stops the
 * service.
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

public class Audioplayer_1585029691_d4ad906603_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.belrelia.audiobook.Audioplayer_1585029691_d4ad906603.PlaylistManager";
	/**
	 * Also the shared-preferences file name used by getStatus and saveStatus.
	 */
	private static final String PREF_PREFIX = "com.belrelia.audiobook.Audioplayer_1585029691_d4ad906603.PlaylistManager";

	private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

	/**
	 * Every outgoing broadcast carries this category, so receivers that filter on it match.
	 */
	private static final String BROADCAST_CATEGORY = "android.intent.category.DEFAULT";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + ".broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";

	/**
	 * Extra keys use a shorter prefix than the actions; senders and receivers must use these exact
	 * strings.
	 */
	private static final String EXTRA_FILENAME = "com.belrelia.audiobook.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.belrelia.audiobook.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.belrelia.audiobook.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.belrelia.audiobook.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belrelia.audiobook.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private static Playlist currentPlaylist;
	/**
	 * Set by a cancel request and never reset, so it affects every later request handled by this
	 * instance.
	 */
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the last status; setStatus also persists it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager localBroadcastManager;

	public Audioplayer_1585029691_d4ad906603_PlaylistManager() {
		super("Audioplayer_1585029691_d4ad906603_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, whereas an intent without this
	 * extra gets one day (86,400,000 ms).
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1585029691_d4ad906603_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 * Returns the playlist only when loading succeeds and it is fresh enough; every other outcome
	 * returns null with the reason left in status. Example: with maxPlaylistAgeMs 3,600,000 and a
	 * loader timestamp two hours before the call, age is 7,200,000, so the status becomes STALE
	 * and null is returned.
	 */
	private Playlist loadPlaylist(final String filename, final long maxPlaylistAgeMs) {
		Playlist playlist = null;
		// Stored in the field so onStartCommand and onDestroy can cancel it mid-load.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before loading so the load's own duration is not counted in the age.
				final long before = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if ( !playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					final long age = before - playlistLoader.timestamp;
					// A negative age (timestamp after the call started) counts as stale unless the
					// check is turned off with a non-positive max age.
					if ((maxPlaylistAgeMs <= 0) || ((age >= 0) && (age <= maxPlaylistAgeMs))) {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.hasFailed()) {
					// Reached only for failures; a cancelled load sets no status here and
					// onHandleIntent reports it as CANCELLED_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				// A missing file gets its own status, so receivers of PLAYLIST_NOT_LOADED can tell
				// it from other read errors through EXTRA_STATUS.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status, so it reflects the last setStatus even after the service has
	 * stopped; UNKNOWN if nothing was stored. A stored name matching no enum constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = context.getSharedPreferences(PREF_PREFIX, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN
						.name()));
			}
		}
		return result;
	}

	public static String getPrefix() {
		return PREF_PREFIX + ".";
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException ends in ERROR_SAVING plus an
	 * error broadcast; success returns early after the SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		// Stays null, so the error broadcast below carries only the filename and status.
		String playlistId = null;
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Held in the shared field, and because status is SAVING, onDestroy leaves this loader
			// uncancelled.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, playlistId);
	}

	/**
	 * The field is updated first, so broadcastError, which reads the field, reports the new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(BROADCAST_CATEGORY);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously on the worker thread, so the status is stored before any
	 * broadcast that follows.
	 */
	private void saveStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences settings = getSharedPreferences(PREF_PREFIX, Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Status comes from the field, so callers call setStatus first to report the right reason.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(BROADCAST_CATEGORY);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * This and the two helpers below read the persisted status rather than the field, so they work
	 * from any context without a service instance.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because the broadcast helpers need it and onHandleIntent only runs after
		// onCreate.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only loads and expansions still pending or running
		// are cancelled when the service is destroyed.
		if ((status != PlaylistStatus.SAVING)
				&& (playlistLoader != null)
				&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((playlistExpander != null)
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			String filename;
			String playlistId;
			if (ACTION_LOAD.equals(action)) {
				// Set before the filename is checked, so isLoadingOrExpanding is true for the
				// whole request.
				setStatus(PlaylistStatus.LOADING);
				long maxPlaylistAgeMs;
				filename = intent.getStringExtra(EXTRA_FILENAME);
				maxPlaylistAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000l * 60l * 60l
						* 24l);
				if ((filename != null) && !"".equals(filename)) {
					final Playlist playlist;
					playlist = loadPlaylist(filename, maxPlaylistAgeMs);
					// Cancellation takes precedence over any result, even a playlist already
					// loaded and handed to AudioService.
					if (cancelled
							|| ((playlistLoader != null) && playlistLoader.isCancelled())
							|| ((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								final Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(BROADCAST_CATEGORY);
								// Set only on success, so getCurrentPlaylist keeps the previous
								// playlist after a failed load.
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								localBroadcastManager.sendBroadcast(broadcast);
							}
						} else {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(BROADCAST_CATEGORY);
							// Carries the reason set by loadPlaylist, such as NOT_FOUND, STALE or
							// ERROR_LOADING.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(broadcast);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expansion works on the static currentPlaylist, so a load must have succeeded, or
				// setCurrentPlaylist been called, first.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				Playlist newPlaylist = null;
				if (playlist != null) {
					playlistId = playlist.id;
					// All four resource-id extras are required: a missing one defaults to 0, which
					// getStringArray cannot resolve.
					final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResourceId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this test; the save then fails in savePlaylist
					// with ERROR_SAVING after the EXPANDED broadcast.
					final boolean saveAfterExpanding = ! "".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel received before expansion starts ends the request here without
					// building anything.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								playlistExpander = new Playlist.PlaylistExpander(playlist.id,
										playlist.title);
								if (playlistExpander != null) {
									final String[] files = resources
											.getStringArray(filesResourceId);
									final String[] titles = resources
											.getStringArray(titlesResourceId);
									String[] descriptions;
									descriptions = resources
											.getStringArray(descriptionsResourceId);
									String[] trackTypes;
									trackTypes = resources.getStringArray(trackTypesResourceId);
									// The expander gets id and title through its constructor and
									// the remaining metadata from the source playlist.
									playlistExpander.author = playlist.author;
									playlistExpander.publisher = playlist.publisher;
									playlistExpander.narrator = playlist.narrator;
									playlistExpander.imageUrl = playlist.imageUrl;
									newPlaylist = playlistExpander.expand(files, titles, descriptions,
											trackTypes).build();
								}
							}
						}
					}
					// Checked before the result, so a cancelled expansion reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, and only afterwards is
						// currentPlaylist replaced with it.
						AudioService.onPlaylistExpanded(newPlaylist);
						playlist = newPlaylist;
						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(BROADCAST_CATEGORY);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(broadcast);
						}
						// Runs after the EXPANDED broadcast, so status then moves on to SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds; a null one ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread as soon as the intent arrives, whereas onHandleIntent would only
		// see a cancel after the running request ends; that is why the flags are set here.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// The intent is still passed to the superclass below, which queues it for
			// onHandleIntent, where ACTION_CANCEL does nothing.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
