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
 * Helper service for loading, expanding, and saving a playlist.
 */
public class Audioplayer_1585029691_25056dc15c_PlaylistManager extends IntentService {

    public static final String ACTION_LOAD = "com.belrelia.audiobook.Audioplayer_1585029691_25056dc15c.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.belrelia.audiobook.Audioplayer_1585029691_25056dc15c.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.belrelia.audiobook.Audioplayer_1585029691_25056dc15c.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.belrelia.audiobook.Audioplayer_1585029691_25056dc15c.PlaylistManager.action.CANCEL";

    public static final String EXTRA_FILENAME = "com.belrelia.audiobook.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.belrelia.audiobook.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belrelia.audiobook.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.belrelia.audiobook.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.belrelia.audiobook.PlaylistManager.extra.PLAYLIST_ID";

	public static final String BROADCAST_LOADED = "com.belrelia.audiobook.Audioplayer_1585029691_25056dc15c.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_EXPANDED = "com.belrelia.audiobook.Audioplayer_1585029691_25056dc15c.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_NOT_LOADED = "com.belrelia.audiobook.Audioplayer_1585029691_25056dc15c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_SAVED = "com.belrelia.audiobook.Audioplayer_1585029691_25056dc15c.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.belrelia.audiobook.Audioplayer_1585029691_25056dc15c.PlaylistManager.broadcast.ERROR";

	public static final String APP_PREFS = "com.belrelia.audiobook.Audioplayer_1585029691_25056dc15c.PlaylistManager";

	private static final String KEY_STATUS = "STATUS";
	
	/**
	 * Set only from onStartCommand on the main thread and read on the worker thread, hence
	 * volatile; nothing here ever resets it to false.
	 */
	private volatile boolean cancelled = false;
	/** The current playlist */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audioplayer_1585029691_25056dc15c_PlaylistManager() {
		super("Audioplayer_1585029691_25056dc15c_PlaylistManager");
	}

	/**
	 * Creates an intent that loads the given playlist file regardless of its age
	 * @param context The context used to address this service
	 * @param filename The playlist file to load
	 * @return The load intent
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1585029691_25056dc15c_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the age check in loadPlaylist, so this intent loads the file
		// however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Every status change is also written to shared preferences, so getStatus still works after
	 * the service is destroyed.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// save playlist status to shared preference so that another object can retrieve it later (even after this intent service has been destroyed)
		saveStatus(KEY_STATUS, newStatus);
	}

	private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Saves a playlist under the given filename
	 * @param pl The playlist to be saved
	 * @param filename The filename to be used for save
	 */
	private void savePlaylist(final Playlist pl, final String filename) {
		if (pl != null) {
			if (filename != null) {
				if (!"".equals(filename)) {
					setStatus(PlaylistStatus.SAVING);
					// Instantiate the playlist store
					store = new Playlist.PlaylistLoader(pl);
					if (store == null) {
						return;
					}
					try {
						store.save(this, filename);
						setStatus(PlaylistStatus.SAVED);
						broadcastPlaylistSaved(filename);
						return;
					} catch (IOException e) { // can't save to local file
						e.printStackTrace();
					}
				}
			}
		}
		// Reached for a null playlist, a null or empty filename, or a failed write; the error
		// broadcast carries the status name and the filename when it is non-null.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Loads a playlist from the given file
	 * @param filename The file to load the playlist from
	 * @param maxAgeMillisecs The maximum allowed file age; 0 or less allows any age
	 * @return the loaded playlist, or null if it was not loaded
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist pl = null;
		// Instantiate the playlist store
		store = new Playlist.PlaylistLoader();
		if (store != null) {
			try {
				long now = System.currentTimeMillis();
				store.load(this, filename);
				boolean cancel = store.isCancelled();
				if (cancel || store.hasFailed()) {
					// loading was cancelled or there was an error
					if (!cancel) setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				// The age is measured from the time taken before load, so a slow load does not
				// count against the file; a negative age means the timestamp lies in the future
				// and is treated as stale.
				long fileAge = now - store.timestamp;
				if (maxAgeMillisecs > 0) {
					// check if the file age exceeds the allowed maximum
					if (fileAge < 0 || fileAge > maxAgeMillisecs) {
						// file age exceeds allowed maximum age
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				// retrieve the playlist
				pl = store.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// file is not out of date; hand the playlist to the audio service
				AudioService.onPlaylistLoaded(pl);
				return pl;
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) { // can't read from local file
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Reached only after an exception, so this returns null with status NOT_FOUND or
		// ERROR_LOADING.
		return pl;

	}

	private void saveStatus(final String key, final PlaylistStatus value) {
		// saves most recent status code to shared preferences
		SharedPreferences sharedPref = getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit is synchronous, so a status read by another component right afterwards
				// already sees this value.
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String id) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (id != null) intent.putExtra(EXTRA_PLAYLIST_ID, id);
		broadcastManager.sendBroadcast(intent);
	}
	
	@Override
    public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
    public void onDestroy() {
		// A save in progress is left running when the service is destroyed; only loads and
		// expansions are cancelled.
		if (status != PlaylistStatus.SAVING) {
			// a load can be cancelled; saving should continue even if activity was destroyed or un-bound
			if (store != null) {
				if (store.isPending() || store.isRunning()) {
					// the playlist is being loaded; tell it to cancel
					store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			// the playlist is being expanded; tell it to cancel
			if (expander.isPending() || expander.isRunning()) expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
    protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// handle loading of a playlist from a file
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a file older than one day (86400000 ms) is rejected as STALE;
				// callers wanting any age must pass 0 or less.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist pl = null; // the loaded playlist
				boolean err = false;
				if (filename != null) {
					if (!"".equals(filename)) {
						// load the existing playlist
						pl = loadPlaylist(filename, maxAgeMillisecs);
						err = (pl == null);
						// A cancel is checked before the error result, so a cancelled load reports
						// CANCELLED_LOADING instead of NOT_LOADED.
						if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
							// activity was requested to be destroyed or unbound
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
							return;
						} else if (err) {
							final Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(BROADCAST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(notLoadedIntent);
							return;
						}
					}
				}
				// pl is null here when the filename was null or empty, because every failed load
				// has already returned above.
				if (pl != null) {
					// playlist was loaded successfully
					if (pl != null) {
						final Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced only after a successful load.
						currentPlaylist = pl;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				} else {
					// no filename was given
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				return;
			}
			
			if (ACTION_EXPAND.equals(action)) {
				// handle expanding the current playlist with the tracks given by resource arrays
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist pl = currentPlaylist; // get reference to the current playlist
				if (pl == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String plid = pl.id;
				// These four resource ids default to 0 when the extra is missing, and the four
				// arrays are read from them.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A save is requested only when the filename is not empty; a null filename still
				// passes this test and then fails in savePlaylist with ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist = null;
				// expand the current playlist
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, pl.id);
					return;
				} else if (pl != null) {
					final Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(pl.id, pl.title);
						if (expander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.description = pl.description;
							expander.genre = pl.genre;
							expander.author = pl.author;
							expander.imageUrl = pl.imageUrl;
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel takes precedence over a result, so a cancelled expansion never replaces
				// the current playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, plid);
					return;
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// The audio service is told about the expanded playlist, which then replaces
					// the current playlist.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					// the expanded playlist overwrites the current list
					if (expandedPlaylist != null) {
						final Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}
					if (saveAfterExpanding) {
						// EXPANDED is broadcast first, so listeners get the new id even if the
						// save then fails.
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, plid);
					return;
				}
				return;
			}
			
			if (ACTION_SAVE.equals(action)) {
				// handle saving of the playlist to a file
				setStatus(PlaylistStatus.SAVING);
				final Playlist pl = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(pl, filename);
				return;
			}
			
			if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
				return;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Cancel is handled here on the main thread, because onHandleIntent runs the queued
			// intents one at a time and would reach CANCEL only after the current work.
			if (ACTION_CANCEL.equals(action)) {
				// stop loading and expanding, if in progress
				cancelled = true;
				if (store != null) store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		// The super call queues the intent for onHandleIntent, where CANCEL is ignored.
		return super.onStartCommand(intent, flags, startId);
	}

	static PlaylistStatus getStatus(final ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// retrieves most recent status code from shared preferences
		SharedPreferences sharedPref = cw.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
		if (sharedPref != null) {
			if (sharedPref.contains(KEY_STATUS)) {
				String statusName = sharedPref.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				// valueOf throws if the stored name matches no PlaylistStatus constant.
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return "com.belrelia.audiobook.Audioplayer_1585029691_25056dc15c.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist pl) {
		currentPlaylist = pl;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper cw) {
		return (getStatus(cw) == PlaylistStatus.EXPANDING);
		
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

}
