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
 * An {@link IntentService} to load or save a playlist in the
 * background or to expand it with metadata, and handle communication
 * with the {@link AudioService} regarding the results of these
 * operations.
 */
public class Audioplayer_1585029691_adad385fcf_PlaylistManager extends IntentService {
	/**
	 * Created in onCreate; every broadcast method relies on it, so none may run before the service
	 * is created.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the last value passed to setStatus. It is volatile because onDestroy reads it on the
	 * main thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by ACTION_CANCEL on the main thread and read by the worker thread. It is never reset, so
	 * every later LOAD or EXPAND handled by this instance reports itself as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader of the current load or save. onStartCommand and onDestroy reach it from the
	 * main thread to mark it cancelled while the worker thread is still using it.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	/**
	 * Holds the expander of the current EXPAND, so that a cancel arriving on the main thread can
	 * reach it.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	/*
	 * The playlist currently loaded.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * The prefix of the action and broadcast names of this service.
	 */
	public static String getPrefix() {
		// Every action and broadcast name in this class starts with this string, so changing it
		// renames them all. The extras use a separate fixed prefix.
		return "com.belrelia.audiobook.Audioplayer_1585029691_adad385fcf.PlaylistManager.";
	}

	/**
	 * The {@code SharedPreferences} key used to store the
	 * status of this service.
	 */
	private static final String STATUS = "STATUS";
	/**
	 * Tells this service to load the playlist specified by the FILENAME extra.
	 * This operation is cancellable through the {@link #ACTION_CANCEL} action.<br><br>
	 * Extras:
	 * <ul>
	 * <li>FILENAME: The pathname of the playlist file to load. If null or empty, nothing
	 *     is loaded and a generic error is broadcast.</li> 
	 * <li>MAX_AGE_MILLISECS: The age limit of the saved playlist in milliseconds, the default
	 *     being one day. If this value is not positive, no age limit is used.</li>
	 * </ul> 
	 */
	private static final String ACTION_LOAD = getPrefix()  + "action.LOAD";
	/**
	 * Tells this service to expand the currently loaded playlist with metadata
	 * from array resources; an error is broadcast if no playlist is loaded. This
	 * operation is cancellable through the {@link #ACTION_CANCEL} action.<br><br>
	 * Extras:
	 * <ul>
	 * <li>FILES_RES_ID: The {@code String[]} array resource identifier containing the file IDs.</li> 
	 * <li>TITLES_RES_ID: The {@code String[]} array resource identifier containing the track titles.</li> 
	 * <li>DESCRIPTIONS_RES_ID: The {@code String[]} array resource identifier containing the descriptions.</li>
	 * <li>TRACK_TYPES_RES_ID: The {@code String[]} array resource identifier containing the track types.</li> 
	 * <li>FILENAME: If {@code SAVE_AFTER_EXPANDING} is {@code true}, specifies the file name used to store
	 * the playlist after expanding it. If empty, the expanded playlist is not saved.</li>
	 * <li>SAVE_AFTER_EXPANDING: If {@code true}, the expanded playlist is saved to {@code FILENAME}.</li>
	 * </ul> 
	 */
	private static final String ACTION_EXPAND = getPrefix()  + "action.EXPAND";
	/**
	 * Tells this service to save the currently loaded playlist to the file
	 * with the name supplied by the FILENAME extra; an error is broadcast if no playlist
	 * is loaded. This operation is not affected by the {@link #ACTION_CANCEL} action,
	 * and runs until it succeeds or fails.<br><br>
	 * Extras:
	 * <ul>
	 * <li>FILENAME: The pathname of the playlist file to save. If null or empty, nothing
	 *     is saved, and a generic error is broadcast.</li> 
	 * </ul> 
	 */
	private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	/**
	 * Tells this service to cancel the ongoing loading or expanding, if any,
	 * and to stop itself.<br><br>
	 * Extras:
	 * <ul>
	 * <li>No extras.</li> 
	 * </ul> 
	 */
	static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

	/**
	 * Broadcast sent when a playlist has been loaded. The loaded playlist
	 * can be got from {@link #getLoadedPlaylist()}.<br><br>
	 * Extras:
	 * <ul>
	 * <li>FILENAME: The filename of the loaded playlist.</li> 
	 * <li>PLAYLIST_ID: The ID of the playlist loaded.</li> 
	 * </ul> 
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = getPrefix()  + "broadcast.PLAYLIST_LOADED";
	/**
	 * Broadcast sent when a playlist has not been loaded.<br><br>
	 * Extras:
	 * <ul>
	 * <li>STATUS: The {@code PlaylistStatus} after attempting to load a playlist.</li> 
	 * <li>FILENAME: The filename of the playlist that wasn't loaded.</li>
	 * </ul> 
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix()  + "broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Broadcast sent when a playlist has been expanded with metadata.
	 * The expanded playlist can be got from {@link #getLoadedPlaylist()}.<br><br>
	 * Extras:
	 * <ul>
	 * <li>PLAYLIST_ID: The ID of the expanded playlist.</li> 
	 * </ul> 
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix()  + "broadcast.PLAYLIST_EXPANDED";
	/**
	 * Broadcast sent when a playlist has been saved.<br><br>
	 * Extras:
	 * <ul>
	 * <li>FILENAME: The filename of the saved playlist.</li> 
	 * </ul> 
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = getPrefix()  + "broadcast.PLAYLIST_SAVED";
	/**
	 * Broadcast sent when a playlist hasn't been loaded, expanded or saved because
	 * of an error or a cancellation.<br><br>
	 * Extras:
	 * <ul>
	 * <li>STATUS: The {@code PlaylistStatus} after attempting to perform an operation.</li> 
	 * <li>FILENAME: The filename of the playlist that wasn't loaded or saved, if any.</li> 
	 * <li>PLAYLIST_ID: The ID of the playlist that wasn't expanded, if any.</li> 
	 * </ul> 
	 */
	public static final String BROADCAST_ERROR = getPrefix()  + "broadcast.ERROR";

    public Audioplayer_1585029691_adad385fcf_PlaylistManager() {
    	// The name is given to the worker thread that runs onHandleIntent.
    	super("Audioplayer_1585029691_adad385fcf_PlaylistManager");
    }

    @Override
    public void onCreate() {
    	// The superclass creates the worker thread here; onHandleIntent runs there, not on the
    	// main thread.
    	super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// If not saving, allow loading of a playlist to be interrupted
    	if(status != PlaylistStatus.SAVING && playlistFile != null &&
    			playlistFile.isRunning()) {
    		// While a save is running, the loader is left alone so that a half-written file is not
    		// abandoned. Otherwise only an active load or read is marked cancelled, which is
    		// checked after loadPlaylist returns.
    		playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    	}
    	if(playlistExpander != null &&
    			(playlistExpander.isRunning() || playlistExpander.isPending())) {
    		// Only a running or pending expansion is cancelled; a finished one keeps its result.
    		playlistExpander.cancel();
    	}
		// Cancellation is marked before the superclass quits the worker thread's looper, so the
		// running operation can still see it.
		super.onDestroy();
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is handed straight to the superclass without inspection.
		if(intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled here, on the main thread, rather than in onHandleIntent. Intents
			// are queued for the worker thread, so a cancel processed there would only run after
			// the operation it is meant to stop.
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// Either field may be null if nothing has started yet. A loader or expander left
				// from a finished operation is marked as well.
				if(playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if(playlistExpander != null) {
					playlistExpander.cancel();
				}
				// The CANCEL intent is still passed to the superclass below and queued.
				// onHandleIntent ignores it when its turn comes.
				stopSelf();
			}
		}
		// Every intent, including CANCEL and a null one, reaches the superclass, which queues it
		// for the worker thread.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
    	// Intents are handled one at a time on a single worker thread, so LOAD, EXPAND and SAVE
    	// never overlap within one instance.
    	if (intent != null) {
    		final String action = intent.getAction();
    		if(ACTION_LOAD.equals(action)) {
    			// LOADING is stored even when the file name turns out to be missing; ERROR_LOADING
    			// then replaces it.
    			setStatus(PlaylistStatus.LOADING);
    	        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
    	        // Default age limit: one day
    	        final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
    	        										86400000L);
    	        // A null or empty name skips loading and falls through to an ERROR_LOADING
    	        // broadcast.
    	        if (fileName != null && !"".equals(fileName)) {
    	        	// loadPlaylist itself sets FRESH, STALE, NOT_FOUND or ERROR_LOADING. It leaves
    	        	// LOADING in place for a cancelled load. The branches below only decide what
    	        	// to broadcast.
    	        	Playlist playlist = loadPlaylist(fileName, maxAge);
    	        	// Cancellation takes priority over the result. A playlist that loaded but was
    	        	// cancelled is reported as an error, even though loadPlaylist may already have
    	        	// passed it to AudioService.
    	        	if(cancelled ||
    	        		(playlistFile != null && playlistFile.isCancelled()) ||
					   (playlistExpander != null && playlistExpander.isCancelled())) {
    	        		setStatus(PlaylistStatus.CANCELLED_LOADING);
    	        		broadcastError(fileName, null);
    	        	} else if (playlist != null) {
    	        		// Reached with FRESH stored; the broadcast method also stores the playlist
    	        		// in loadedPlaylist.
    	        		broadcastPlaylistLoaded(fileName, playlist);
    	        	} else {
    	        		// A null result that was not cancelled means the file was stale, missing
    	        		// or unreadable.
    	        		broadcastPlaylistNotLoaded(fileName);
    	        	}
    	        	// Returning here keeps the ERROR_LOADING branch below for a missing or empty
    	        	// file name only.
    	        	return;
    	        }
    	        // Error loading
    	        setStatus(PlaylistStatus.ERROR_LOADING);
    	        broadcastError(fileName, null);
    		} else if(ACTION_EXPAND.equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);
    			// The static field is copied once, so a concurrent setLoadedPlaylist cannot change
    			// the playlist halfway through this operation.
    			final Playlist loaded = loadedPlaylist;
    	        if(loaded != null) {
    	        	// The ID is taken before expanding, so every error broadcast below names the
    	        	// playlist that was asked for.
    	        	final String playlistId = loaded.id;
    	        	boolean save = false;
    	        	// A missing resource extra defaults to 0. 0 is not a valid resource ID, so
    	        	// getStringArray below fails on it.
    	        	final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    	        	final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    	        	final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    	        	final int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    	        	final String fileName = intent.getStringExtra(EXTRA_FILENAME);
    	        	// Saving requires both the flag and a non-empty name. A null name passes this
    	        	// check; savePlaylist then rejects it with ERROR_SAVING.
    	        	if(!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
    	        		save = true;
    	        	}
    	        	Playlist playlist = null;
    	        	// A CANCEL received before this EXPAND began stops it before any resource is
    	        	// read or a new expander is made.
    	        	if(cancelled) {
    	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    	        		broadcastError(null, loaded.id);
    	        		return;
    	        	} else if (loaded != null) {
        	        	final Resources res = getResources();
        	        	if(res != null) {
    		        		// Each EXPAND replaces the expander, so a cancel only affects the
    		        		// current expansion.
    		        		playlistExpander = new Playlist.PlaylistExpander(loaded.id, loaded.title);
    		        		if(playlistExpander != null) {
    				        	final String[] files = res.getStringArray(filesId);
    				        	final String[] titles = res.getStringArray(titlesId);
    				        	final String[] descriptions = res.getStringArray(descriptionsId);
    				        	final String[] trackTypes = res.getStringArray(typesId);
    				        	// The local copy keeps the calls below on the expander just
    				        	// created.
    				        	final Playlist.PlaylistExpander expander = playlistExpander;
    		        			// The expander copies these header fields from the loaded
    		        			// playlist; the expansion builds the new playlist from them.
    		        			expander.artist = loaded.artist;
    		        			expander.album = loaded.album;
    		        			expander.publisher = loaded.publisher;
    		        			expander.publisherLogoResId = loaded.publisherLogoResId;
    		        			playlist = expander.expand(files, titles, descriptions, trackTypes).build();
    		        		}
        	        	}
    	        	}
    	        	// A cancelled expansion is reported as cancelled even if finish() produced a
    	        	// playlist.
    	        	if(playlistExpander != null && playlistExpander.isCancelled()) {
    	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    	        		broadcastError(null, playlistId);
    	        	} else if(playlist != null) {
    	        		// When a save follows, savePlaylist replaces this with SAVING and then
    	        		// SAVED or ERROR_SAVING, so EXPANDED is not the final stored status.
    	        		setStatus(PlaylistStatus.EXPANDED);
    	        		// AudioService is given the expanded result; broadcastPlaylistExpanded
    	        		// then replaces loadedPlaylist with the same result.
    	        		AudioService.onPlaylistExpanded(playlist);
    	        		// The result is stored in loadedPlaylist before the optional save, so a
    	        		// failed save does not undo the expansion.
    	        		broadcastPlaylistExpanded(playlist);
    	        		// Save playlist if requested
    	        		if(save) savePlaylist(playlist, fileName);
    	        	} else {
    	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
    	        		broadcastError(null, playlistId);
    	        	}
    	        	return;
    	        }
    	        // No playlist to expand
    	        setStatus(PlaylistStatus.ERROR_EXPANDING);
    	        // With no loaded playlist there is neither a file name nor an ID, so the error
    	        // carries only the status.
    	        broadcastError(null, null);
    		} else if(ACTION_SAVE.equals(action)) {
    			// SAVING is stored before savePlaylist runs, so onDestroy leaves any loader alone
    			// from the start of the request.
    			setStatus(PlaylistStatus.SAVING);
    	        // A null or empty name is rejected inside savePlaylist, which then stores
    	        // ERROR_SAVING and broadcasts the error.
    	        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
    	        // The save reads the static field at the moment it runs, so an EXPAND queued
    	        // earlier will already have replaced it.
    	        savePlaylist(Audioplayer_1585029691_adad385fcf_PlaylistManager.loadedPlaylist, fileName);
    		} else if(ACTION_CANCEL.equals(action)) {
    			// Handled in onStartCommand()
            }
        }
    }

	/**
	 * Creates an {@link Intent} that can be used to request the loading of
	 * a playlist without an age limit.
	 * 
	 * @param context The {@link Context} to create the {@link Intent} from.
	 * @param fileName The file name of the playlist to load from disk.
	 * @return The loading {@link Intent} that can be passed to {@link Context#startService(Intent)}.
	 */
	static Intent createLoadIntent(final Context context, final String fileName) {
		// The explicit class makes this intent start this service directly, with ACTION_LOAD as
		// its action.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1585029691_adad385fcf_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// 0 disables the age check in loadPlaylist; without this extra the default limit of one
		// day would apply.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads the playlist from the given file, unless the loading is cancelled,
	 * fails, or the saved playlist is older than the age limit.
	 * 
     * @param fileName The file name of the playlist to load from disk.
     * @param maxAgeMillis The age limit of the saved playlist in milliseconds, or 0 or less for no limit.
	 * @return The loaded playlist, or null if the load operation was cancelled or otherwise failed.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		// Stays null for a stale, missing, failed or cancelled load.
		Playlist playlist = null;
		// The field is assigned before open() so that a cancel arriving on the main thread during
		// loading can reach this loader.
		playlistFile = new Playlist.PlaylistLoader();
		if(playlistFile != null) {
			try {
				// The time is taken before opening, so a slow read does not make the file look
				// older than it was when the load started.
				final long now = System.currentTimeMillis();
				playlistFile.load(this, fileName);
				// A cancelled load that has not failed gets no status here; the caller reports the
				// cancellation.
				if(!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					final long age = now - playlistFile.timestamp;
					// A limit of 0 or less disables the check. A negative age, meaning the
					// timestamp lies in the future, also counts as stale. Example: with a limit of
					// 86400000 and an age of 90000000, the playlist is stale.
					if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Only a fresh, uncancelled playlist is built and handed to the audio
						// service. A stale file never reaches it.
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Also set the playlist in the audio service
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if(playlistFile.hasFailed()) {
					// A loader that failed without throwing ends in ERROR_LOADING, the same as an
					// IOException below.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch(FileNotFoundException e) {
				// This catch must stay before the IOException catch; as a subclass it would
				// otherwise be unreachable.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Saves the playlist specified to the given file.
	 * 
     * @param playlist The {@link Playlist} to save.
     * @param fileName The file name of the playlist to save to disk.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		// This is checked before the loader field is touched, so a rejected save leaves the
		// previous loader in place.
		if(playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		// Stored again here because EXPAND reaches this method without passing through
		// ACTION_SAVE.
		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader field, so onDestroy sees the saving loader and, while the status is
		// SAVING, does not cancel it.
		playlistFile = new Playlist.PlaylistLoader(playlist);
		if(playlistFile == null) {
			return;
		}
		try {
			playlistFile.save(this, fileName);
			// Only reached if save() did not throw. On an IOException, control falls through to
			// the error branch below.
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
			return;
		} catch(IOException e) {
			e.printStackTrace();
		}
		// Reached only when save() threw an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Parameter used by {@link #ACTION_LOAD} specifying the age limit on the saved playlist.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.belrelia.audiobook.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Parameter used by {@link #ACTION_EXPAND} specifying the {@code String} array resource identifier containing the file IDs.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * Parameter used by {@link #ACTION_EXPAND} specifying the {@code String} array resource identifier containing the track titles.
	 */
	private static final String EXTRA_TITLES_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.TITLES_RES_ID";
	/**
	 * Parameter used by {@link #ACTION_EXPAND} specifying the {@code String} array resource identifier containing the descriptions.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * Parameter used by {@link #ACTION_EXPAND} specifying the {@code String} array resource identifier containing the track types.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Parameter used by {@link #ACTION_EXPAND} specifying whether to save the playlist to disk after expanding.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belrelia.audiobook.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Parameter used by {@link #BROADCAST_ERROR} and {@link #BROADCAST_PLAYLIST_NOT_LOADED} specifying the {@link PlaylistStatus}.
	 */
	public static final String EXTRA_STATUS = "com.belrelia.audiobook.PlaylistManager.extra.STATUS";
	/**
	 * Parameter used by the broadcasts storing a playlist identifier, if any.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.belrelia.audiobook.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Parameter used by the actions and broadcasts storing a pathname of the playlist file, if any.
	 */
	public static final String EXTRA_FILENAME = "com.belrelia.audiobook.PlaylistManager.extra.FILENAME";

	/**
	 * Retrieves the {@link Playlist} loaded or expanded,
	 * or null if none are loaded.
	 */
	static Playlist getLoadedPlaylist() {
		// The field is static, so it is shared by all instances and outlives the service itself.
		return Audioplayer_1585029691_adad385fcf_PlaylistManager.loadedPlaylist;
	}

	/**
	 * Sets the loaded playlist.
	 * 
     * @param playlist The {@link Playlist} loaded.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		// The next successful load or expand overwrites whatever is set here.
		Audioplayer_1585029691_adad385fcf_PlaylistManager.loadedPlaylist = playlist;
	}

	/**
	 * Retrieves the playlist's status from {@code SharedPreferences}.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		// UNKNOWN is returned when no status has been stored yet.
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		// Restore preferences
		final SharedPreferences settings
				= ctx.getSharedPreferences("com.belrelia.audiobook.Audioplayer_1585029691_adad385fcf.PlaylistManager", Context.MODE_PRIVATE);
		if(settings != null && settings.contains(STATUS)) {
	        // contains() was checked first, so the UNKNOWN default applies only if the key
	        // vanishes in between.
	        final String status = settings.getString(STATUS, PlaylistStatus.UNKNOWN.name());
	        // valueOf throws if the stored name is no longer a PlaylistStatus constant.
	        playlistStatus = PlaylistStatus.valueOf(status);
		}
		return playlistStatus;
	}

	/**
	 * Stores the playlists's status in {@code SharedPreferences}.
	 * 
     * @param status The playlist's status.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first, so later broadcasts report the new status even if the
		// preferences cannot be obtained.
		this.status = status;
		storeStatus(STATUS, status);
	}

	/**
	 * Saves the playlist's status to {@code SharedPreferences}.
	 * 
     * @param key The key pertaining to settings.
     * @param status The playlist's status.
	 */
	private void storeStatus(String key, PlaylistStatus status) {
		final SharedPreferences settings
				= getSharedPreferences("com.belrelia.audiobook.Audioplayer_1585029691_adad385fcf.PlaylistManager", Context.MODE_PRIVATE);
		if(settings != null) {
			final SharedPreferences.Editor ed = settings.edit();
			if(ed != null) {
				// Stored as the constant's name. Renaming a PlaylistStatus constant makes values
				// already stored unreadable.
				ed.putString(key, status.name());
				// commit() is synchronous, so the status is already stored when getStatus is
				// called from another component.
				ed.commit();
			}
		}
	}

	/**
	 * Tells whether the playlist is currently expanding.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		// This reads the stored status rather than the field, so callers outside the service can
		// use it even when no instance is running.
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Tells whether the playlist is currently loading or expanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		final PlaylistStatus status = getStatus(ctx);
		// SAVING counts as neither.
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Tells whether the playlist is currently saving or expanding.
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		final PlaylistStatus status = getStatus(ctx);
		// LOADING is not included.
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

    /**
	 * Tells other components of this app that the given playlist
	 * has been loaded from disk.
	 * 
     * @param filename The name of the playlist file loaded.
     * @param playlist The {@link Playlist} loaded.
     * @see #BROADCAST_PLAYLIST_LOADED
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
	    Intent intent = new Intent();
	    intent.setAction(BROADCAST_PLAYLIST_LOADED);
	    // Because the intent carries CATEGORY_DEFAULT, a receiver's IntentFilter must list that
	    // category too, or it will not match.
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
    	// loadedPlaylist is assigned before sending, so receivers can rely on getLoadedPlaylist to
    	// return this playlist.
    	loadedPlaylist = playlist;
	    intent.putExtra(EXTRA_FILENAME, filename);
	    // playlist.id is read without a null check; the only caller passes a non-null playlist.
	    intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    broadcastManager.sendBroadcast(intent);
    }

    /**
	 * Tells other components of this app that the given playlist
	 * has not been loaded from disk.
	 * 
     * @param fileName The name of the playlist file not loaded.
     * @see #BROADCAST_PLAYLIST_NOT_LOADED
	 */
	private void broadcastPlaylistNotLoaded(String fileName) {
	    Intent intent = new Intent();
	    intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    // Reports whatever status loadPlaylist last set, such as STALE, NOT_FOUND or
	    // ERROR_LOADING.
	    intent.putExtra(EXTRA_STATUS, status.name());
	    intent.putExtra(EXTRA_FILENAME, fileName);
	    broadcastManager.sendBroadcast(intent);
	}

    /**
	 * Tells other components of this app that the given playlist
	 * has been expanded with metadata.
	 * 
     * @param playlist The {@link Playlist} expanded.
     * @see #BROADCAST_PLAYLIST_EXPANDED
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {
	    Intent intent = new Intent();
	    intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
    	// loadedPlaylist is replaced by the expanded playlist before listeners are notified.
    	loadedPlaylist = playlist;
	    // The only caller has checked the playlist for null before this read.
	    intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    broadcastManager.sendBroadcast(intent);
	}
	
    /**
	 * Tells other objects in this app that the given playlist
	 * has been saved to disk.
	 * 
     * @param fileName The name of the playlist file saved.
     * @see #BROADCAST_PLAYLIST_SAVED
	 */
	private void broadcastPlaylistSaved(String fileName) {
	    Intent intent = new Intent();
	    intent.setAction(BROADCAST_PLAYLIST_SAVED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    // Sent after SAVED is stored, so a receiver that calls getStatus sees SAVED.
	    intent.putExtra(EXTRA_FILENAME, fileName);
	    broadcastManager.sendBroadcast(intent);
    }

	/**
	 * Tells other objects in this app that loading, expanding or saving
	 * a playlist has failed or has been cancelled.
	 * 
	 * @param fileName The name of the playlist file, if any.
	 * @param playlistId The ID of the playlist, if any.
     * @see #BROADCAST_ERROR
	 */
	private void broadcastError(String fileName, String playlistId) {
	    Intent intent = new Intent();
	    intent.setAction(BROADCAST_ERROR);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    // Uses the status field, so callers must call setStatus before calling this method.
	    intent.putExtra(EXTRA_STATUS, status.name());
	    // The file name and ID are added only when non-null, so a receiver must treat a missing
	    // extra as not applicable.
	    if(fileName != null) {
		    intent.putExtra(EXTRA_FILENAME, fileName);
		}
	    if(playlistId != null) {
		    intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
	    broadcastManager.sendBroadcast(intent);
	}
}
