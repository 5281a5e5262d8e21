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
 * Service that loads, expands and saves playlists on its worker thread.
 */
public class Audioplayer_1585029691_c2cd05e9df_PlaylistManager extends IntentService {
	/**
	 * Created in onCreate, so every broadcast helper assumes onCreate has already run.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because onStartCommand runs on the main thread and sets cancel flags while
	 * onHandleIntent is still working on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expandBuilder;
	private volatile Playlist.PlaylistLoader fileHandler;
	private volatile PlaylistStatus status;
	/**
	 * Never reset once set, so after a cancel every LOAD or EXPAND this instance still handles
	 * reports a cancelled status.
	 */
	private volatile boolean cancelRequested;
	
	/**
	 * Static so the loaded or expanded playlist outlives this service instance; EXPAND and SAVE
	 * read it instead of taking a playlist in the intent.
	 */
	private static Playlist currentPlaylist;
	
	private static final String PREFS_KEY = "com.belrelia.audiobook.Audioplayer_1585029691_c2cd05e9df.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	
	private static final String ACTION_BASE = "com.belrelia.audiobook.Audioplayer_1585029691_c2cd05e9df.PlaylistManager";
	private static final String BROADCAST_BASE = ACTION_BASE + ".broadcast";
	
	public static String getPrefix() { return ACTION_BASE + "."; }
	
	public static final String ACTION_LOAD = ACTION_BASE + ".action.LOAD";
	public static final String ACTION_SAVE = ACTION_BASE + ".action.SAVE";
	public static final String ACTION_EXPAND = ACTION_BASE + ".action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_BASE + ".action.CANCEL";
	
	public static final String BROADCAST_ERROR = BROADCAST_BASE + ".ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + ".PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + ".PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + ".PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + ".PLAYLIST_EXPANDED";
	
	public static final String PARAM_FILENAME = "com.belrelia.audiobook.PlaylistManager.extra.FILENAME";
	public static final String PARAM_MAX_AGE_MILLISECS = "com.belrelia.audiobook.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	public static final String PARAM_FILES_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.FILES_RES_ID";
	public static final String PARAM_TITLES_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.TITLES_RES_ID";
	public static final String PARAM_DESCRIPTIONS_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String PARAM_TRACK_TYPES_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	public static final String PARAM_SAVE_AFTER_EXPANDING = "com.belrelia.audiobook.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String PARAM_PLAYLIST_ID = "com.belrelia.audiobook.PlaylistManager.extra.PLAYLIST_ID";
	public static final String PARAM_STATUS = "com.belrelia.audiobook.PlaylistManager.extra.STATUS";
	
	public Audioplayer_1585029691_c2cd05e9df_PlaylistManager() {
		super(Audioplayer_1585029691_c2cd05e9df_PlaylistManager.class.getSimpleName());
		// Starts as UNKNOWN, but status.name() is read by the broadcasts, so status must never be
		// null.
		status = PlaylistStatus.UNKNOWN;
	}
		
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// CANCEL is handled here, not in the intent queue, because the queued handler would
			// only run after the current long load or expand had finished.
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				
				if (fileHandler != null) {
					fileHandler.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				
				if (expandBuilder != null) {
					expandBuilder.cancel();
				}
				
				// Stopping the service triggers onDestroy, which cancels any loader or expander
				// that is still running.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// A save that is in progress is left to finish so the file is not cut short; only loads
		// are cancelled.
		if (status != PlaylistStatus.SAVING && fileHandler != null && (fileHandler.isRunning() || fileHandler.isPending())) {
			fileHandler.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		
		if (expandBuilder != null && (expandBuilder.isRunning() || expandBuilder.isPending())) {
			expandBuilder.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Handle status update intents.  Intents are handled one after another on the worker
	 * thread.  For LOAD and SAVE intents, we save a reference to the PlaylistLoader object
	 * so that a cancel request can stop it.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String playlistFilename = intent.getStringExtra(PARAM_FILENAME);
				// Defaults to one day (24*60*60*1000 = 86,400,000 ms) when no max age is given;
				// createLoadIntent passes 0 so any age is accepted.
				final long maxAgeMillis = intent.getLongExtra(PARAM_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				Playlist playlist = null;
				
				// An empty or missing filename fails at once, with no NOT_LOADED broadcast.
				if (playlistFilename == null || "".equals(playlistFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}
				
				// If a cancel was requested while loading the playlist, we report
				// CANCELLED_LOADING through the error broadcast instead of the load result.
				
				playlist = loadPlaylist(playlistFilename, maxAgeMillis);
				
				// The cancel can come from the flag or from either worker object, so all three are
				// checked before the load result is trusted.
				if (!cancelRequested && (fileHandler == null || !fileHandler.isCancelled()) && (expandBuilder == null || !expandBuilder.isCancelled())) {
					// we'll use the playlist value returned from loadPlaylist as a flag to
					// determine whether loading succeeded or not.  Note: Load does NOT expand
					// the loaded playlist.  If you wish to expand (or re-expand) the playlist,
					// you must call the ACTION_EXPAND intent with the parameters specifying
					// which resource files to read to determine the original track titles, 
					// descriptions, and filenames.
					if (playlist != null) {
						// Notify the activity that the playlist has been loaded
						Intent playlistLoadedIntent = new Intent();
						playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						currentPlaylist = playlist;
						
						// stick the playlist id into the extra so that we can access the correct 
						// playlist when this intent gets broadcast to the activity
						playlistLoadedIntent.putExtra(PARAM_FILENAME, playlistFilename);
						playlistLoadedIntent.putExtra(PARAM_PLAYLIST_ID, playlist.id);
						
						broadcastManager.sendBroadcast(playlistLoadedIntent);
					} else {
						// Notify the activity that the playlist could not be loaded
						Intent playlistNotLoadedIntent = new Intent();
						playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// status here is whatever loadPlaylist left: NOT_FOUND, STALE or
						// ERROR_LOADING.
						playlistNotLoadedIntent.putExtra(PARAM_STATUS, status.name());
						playlistNotLoadedIntent.putExtra(PARAM_FILENAME, playlistFilename);
						
						broadcastManager.sendBroadcast(playlistNotLoadedIntent);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFilename, null);
				}
				
				return;
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// EXPAND works only on the playlist that LOAD or setCurrentPlaylist stored; it
				// fails with ERROR_EXPANDING if there is none.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				
				Playlist playlist = null;
				String playlistId = sourcePlaylist.id;
				
				// A missing resource id defaults to 0, and passing 0 to getStringArray makes it
				// throw instead of returning null.
				int filesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
				int descsResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
				int typesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
				
				String playlistFilename = intent.getStringExtra(PARAM_FILENAME);
				// A null filename still passes this check; savePlaylist later rejects null and
				// reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(playlistFilename) && intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false);
				
				if (cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				}
				
				if (sourcePlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expandBuilder = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
						if (expandBuilder != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descs = resources.getStringArray(descsResId);
							String[] types = resources.getStringArray(typesResId);
							
							// Copy additional fields from the loaded playlist
							expandBuilder.author = sourcePlaylist.author;
							expandBuilder.imageUrl = sourcePlaylist.imageUrl;
							expandBuilder.description = sourcePlaylist.description;
							expandBuilder.language = sourcePlaylist.language;
							
							playlist = expandBuilder.expand(files, titles, descs, types).build();
						}
					}
				}
				
				// A cancel that arrives during build() is reported as cancelled even when build()
				// returned a playlist.
				if (expandBuilder != null && expandBuilder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Gets the expanded result, not the pre-expansion source playlist.
					AudioService.onPlaylistExpanded(playlist);
					
					if (playlist != null) {
						Intent playlistExpandedIntent = new Intent();
						playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						currentPlaylist = playlist;
						
						playlistExpandedIntent.putExtra(PARAM_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(playlistExpandedIntent);
					}
					
					if (saveAfterExpanding) {
						// Runs on the same worker call, so status moves from EXPANDED to SAVING to
						// SAVED or ERROR_SAVING.
						savePlaylist(playlist, playlistFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				
				return;
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra(PARAM_FILENAME);
				Playlist playlist = currentPlaylist;
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Save the specified playlist to the file indicated by the "filename".
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, goes straight to the error path below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			fileHandler = new Playlist.PlaylistLoader(playlist);
			
			if (fileHandler == null) return;
			
			try {
				fileHandler.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Set various error states here, since the code above fell through without 
		// returning
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Open an existing playlist file by name and create a new 
	 * Playlist object that we can load into the player
	 * 
	 * @param filename name of the file that stores the playlist
	 * @param maxAgeMillis maximum accepted age of the file, or 0 for any age
	 * @return Playlist object, or null when an error occurs
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		fileHandler = new Playlist.PlaylistLoader();
		if (fileHandler == null) return null;
		
		Playlist playlist = null;
		
		try {
			// The time is taken before load(), so a long load does not add to the measured age.
			long currentTime = System.currentTimeMillis();
			
			fileHandler.load(this, filename);
			if (fileHandler.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			if (fileHandler.isCancelled() || fileHandler.hasFailed()) return playlist;
			
			long ageMillis = currentTime - fileHandler.timestamp;
			// A negative age (file timestamp in the future) also counts as stale; maxAgeMillis <=
			// 0 turns the check off. Example: max 86,400,000 and age 90,000,000 gives STALE.
			if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
				
			playlist = fileHandler.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	
	/**
	 * Helper method to broadcast an intent that an error has taken place.
	 */
	private void broadcastError(String playlistFilename, String playlistId) {
		Intent errIntent = new Intent();
		errIntent.setAction(BROADCAST_ERROR);
		errIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read after the caller has set the error state, so it explains why the
		// error was sent.
		errIntent.putExtra(PARAM_STATUS, status.name());
		if (playlistFilename != null) errIntent.putExtra(PARAM_FILENAME, playlistFilename);
		if (playlistId != null) errIntent.putExtra(PARAM_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(errIntent);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent playlistSavedIntent = new Intent();
		playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistSavedIntent.putExtra(PARAM_FILENAME, filename);
		broadcastManager.sendBroadcast(playlistSavedIntent);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS_KEY, this.status);
	}
	
	/**
	 * Save the string representation of a PlaylistStatus value in a shared preferences
	 * file, where readStatus can find it.
	 */
	private void putStatus(String prefsKey, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
		if (prefs == null) return;
		
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) return;
		
		editor.putString(prefsKey, status.name());
		// commit() writes synchronously so that readStatus in another component sees the new state
		// right away.
		editor.commit();
	}
	
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_KEY)) {
				// valueOf throws if the stored name no longer matches an enum constant.
				status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent load = new Intent(ACTION_LOAD, null, ctx, Audioplayer_1585029691_c2cd05e9df_PlaylistManager.class);
		load.putExtra(PARAM_FILENAME, filename);
		// 0 disables the age check, so a file of any age is loaded.
		load.putExtra(PARAM_MAX_AGE_MILLISECS, 0L);
		return load;
	}
}
