/*
 * Loads, expands and saves the playlist on the IntentService worker thread, one intent at a time,
 * and reports each outcome as a local broadcast. A load goes through loadPlaylist, which rejects a
 * copy older than the requested age. A successful load or expansion replaces the static
 * currentPlaylist, which other classes read through getCurrentPlaylist. Expansion builds a new
 * playlist from four string-array resources on top of the current one and may then save it. Each
 * step records a PlaylistStatus in the volatile field and in private SharedPreferences, so
 * readStatus and isLoading can query it without the service. ACTION_CANCEL is handled in
 * onStartCommand on the main thread, where it flags the running loader or expander.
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

public class Podcast_1585029692_397b314e9c_PlaylistManager extends
		IntentService {

	/**
	 * Set in onCreate, and every broadcast goes through it, so no broadcast method may run before
	 * onCreate.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes it while perhapsCancelCurrentActivity reads it on
	 * the main thread. broadcastError copies its name into EXTRA_STATUS, so it must be set before
	 * each error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a single service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker replaces it for each load or save while onStartCommand cancels
	 * it from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by ACTION_CANCEL in onStartCommand and checked by onHandleIntent before and after a load
	 * or expansion.
	 */
	private volatile boolean cancelled;
	
	private static final String ACTION_PREFIX = "com.belrelia.audiobook.Podcast_1585029692_397b314e9c.PlaylistManager.";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String EXTRA_PREFIX = "com.belrelia.audiobook.PlaylistManager.extra.";
	
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	/**
	 * Error broadcasts carry EXTRA_STATUS, plus EXTRA_FILENAME and EXTRA_PLAYLIST_ID when those
	 * are known.
	 */
	protected static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	public static final String PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	/**
	 * Name of the private preferences file where setStatus stores the status under
	 * STATUSPREFKEY_STATUS.
	 */
	public static final String STATUSPREF = "com.belrelia.audiobook.Podcast_1585029692_397b314e9c.PlaylistManager";
	public static final String STATUSPREFKEY_STATUS = "STATUS";
	
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000, computed in int arithmetic, which fits well under the int
	 * limit before widening to long.
	 */
	public static final long MILLISECS_PER_DAY = 1000 * 60 * 60 * 24;
	/**
	 * Used by ACTION_LOAD when the intent has no EXTRA_MAX_AGE_MILLISECS extra.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = MILLISECS_PER_DAY;
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	public Podcast_1585029692_397b314e9c_PlaylistManager() {
		super("Podcast_1585029692_397b314e9c_PlaylistManager");
	}

	/**
	 * The returned intent is meant for startService. A max age of 0 makes loadPlaylist accept a
	 * copy of any age, because its age check runs only when the limit is above 0.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1585029692_397b314e9c_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Disable max age
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	* Returns the most recently loaded or expanded playlist (may be null if
	* none has been set).
	*/
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Skips the loader while SAVING because savePlaylist reuses the same loader field to write the
	 * file. Each object is flagged only while it is pending or running.
	 */
	private void perhapsCancelCurrentActivity() {
		// Cancel the current load or expansion (saving is not cancelled)
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning()) ) {
			expander.cancel();
		}

	}
	
	@Override
	public void onDestroy() {
		// Runs before super.onDestroy so the worker thread sees the cancellation flags.
		perhapsCancelCurrentActivity();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Recorded before any work so that isLoading reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				boolean error = false;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is one day, 86,400,000 ms.
				final long maxAgeSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				// A null or empty filename skips loading entirely and ends in ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeSecs);
					// Cancellation is tested first because a cancelled load also returns null and
					// would otherwise be reported as PLAYLIST_NOT_LOADED.
					if (cancelled
						 || (loader != null && loader.isCancelled())
						 || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(PLAYLIST_NOT_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedIntent.putExtra(EXTRA_STATUS, status.name());
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(loadedIntent);
					} else if (playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Assigned before the broadcast so a receiver calling getCurrentPlaylist
						// already sees the new playlist.
						currentPlaylist = playlist;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				} else {
					error = true;
				}
				if (error) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// This local snapshot shadows the static field, so a setCurrentPlaylist call
				// during expansion does not change which playlist is expanded.
				final Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null) {
					final String playlistId = currentPlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					final boolean save = !("".equals(filename))
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					String[] files;
					String[] titles;
					String[] descriptions;
					String[] types;
					Playlist expandedPlaylist = null;
					
					// Checked before reading any resources, so an early cancel skips the work and
					// reports the current playlist's id.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else {
						final Resources resources = getResources();
						if (resources != null) {
							// Stored in the field so that onStartCommand can cancel it while
							// expand is running.
							expander = new Playlist.PlaylistExpander(currentPlaylist.id,
														  			  currentPlaylist.title);
							if (expander != null) {
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								types = resources.getStringArray(typesResId);
								// Copy the playlist's settings to the expander
								expander.baseUrl = currentPlaylist.baseUrl;
								expander.fileSuffix = currentPlaylist.fileSuffix;
								expander.filePrefix = currentPlaylist.filePrefix;
								expander.author = currentPlaylist.author;
								// A null result from build falls through to the ERROR_EXPANDING
								// branch below.
								expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
							}
						}
					}
					// Cancellation wins over a built result, so a playlist that was expanded but
					// cancelled is discarded.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Called with the expanded playlist, before the current
						// playlist is replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							// Replaced before PLAYLIST_EXPANDED is sent, so receivers already read
							// the expanded playlist.
							setCurrentPlaylist(expandedPlaylist);
							// Broadcast successful expansion
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						// Saving happens after the expanded broadcast, so the status moves
						// EXPANDED, then SAVING, then SAVED or ERROR_SAVING, and PLAYLIST_SAVED or
						// ERROR follows PLAYLIST_EXPANDED.
						if (save) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current. If none is set, savePlaylist reports
				// ERROR_SAVING with the given filename.
				savePlaylist(getCurrentPlaylist(),
							 intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Only IOException is caught. Every rejection, whether a null playlist, a null or empty
	 * filename or a failed write, ends as ERROR_SAVING with the filename attached.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					error = true;
				}
			}
		} else {
			error = true;
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}		
	}

	/**
	 * Returns null for a cancelled, failed, stale or missing file and records a status for each
	 * case. Example: with a limit of 86,400,000, a file stamped two days before loadTime gives an
	 * age of 172,800,000, which exceeds the limit, so the status is STALE. A timestamp later than
	 * loadTime gives a negative age and is also treated as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeSecs) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load runs, so the time spent reading does not count toward the
				// file's age.
				long loadTime = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load leaves the status at LOADING. onHandleIntent then sets
				// CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					playlist = null;
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long age = loadTime - loader.timestamp;
					if (maxAgeSecs > 0 && (age < 0 || age > maxAgeSecs)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified before onHandleIntent sends PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			} catch (IOException e) {
				e.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Writes the field and then the preferences. Because commit is synchronous, readStatus sees
	 * the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status  = status;
		saveStatus(STATUSPREFKEY_STATUS, status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(STATUSPREF, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. Stored values only ever come from
	 * status.name(), so valueOf can parse them back.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(STATUSPREF, Context.MODE_PRIVATE);
		if (preferences != null) {
			if(preferences.contains(STATUSPREFKEY_STATUS)){
				status = PlaylistStatus.valueOf(preferences.getString(STATUSPREFKEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		    }
		}
		return status;
	}

	private void broadcastSaved(String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(savedIntent);
	}	

	/**
	 * Reads the status field at send time, so callers set the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}	

	/**
	 * Reads the stored status rather than the service, so any component holding a ContextWrapper
	 * can ask, even when the service is not running. It counts both LOADING and EXPANDING as
	 * loading.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null
			&& ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
