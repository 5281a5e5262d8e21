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
 * IntentService that loads, expands and saves playlists on one worker thread, one intent at a
 * time. Cancel requests are handled in onStartCommand on the main thread, which is why the shared
 * fields are volatile.
 */
public class Podcast_1586765073_e13f9134e7_PlaylistManager extends IntentService {

	/**
	 * Static so the playlist outlives this service instance, which stops itself once its queue is
	 * empty. Expand and save both work on this value.
	 */
	private static Playlist currentPlaylist;

	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Kept in memory for error broadcasts and also mirrored into shared preferences by setStatus,
	 * so other components can read it after the service is gone.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

    private static final String ACTION_PREFIX = "com.belrelia.audiobook.Podcast_1586765073_e13f9134e7.PlaylistManager.";

    /**
     * Loads a playlist from a file.
     */
    public static final String ACTION_LOAD= ACTION_PREFIX + "action.LOAD";

    /**
     * Use when you want to expand the playlist currently in memory
     */
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * Saves the playlist currently in memory to a file.
     */
    public static final String ACTION_SAVE= ACTION_PREFIX + "action.SAVE";

    /**
     * Broadcast when playlist was saved successfully
     */
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast when loading, expanding or saving failed or was cancelled
     */
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Use in intent with action ACTION_LOAD to set a maximum age of the stored file. An older file is not loaded and the
     * status becomes PlaylistStatus.STALE. A value of zero or less disables the check.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS= "com.belrelia.audiobook.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Default value (24 hours in milliseconds) for the previous constant.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS= 86400000;

	public static final String EXTRA_PLAYLIST_ID= "com.belrelia.audiobook.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_FILENAME = "com.belrelia.audiobook.PlaylistManager.extra.FILENAME";

	private static final String EXTRA_STATUS = "com.belrelia.audiobook.PlaylistManager.extra.STATUS";

	private static final String EXTRA_FILES_AUDIO_RES_ID= "com.belrelia.audiobook.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID= "com.belrelia.audiobook.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belrelia.audiobook.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String SHARED_PREFS_FILE= "com.belrelia.audiobook.Podcast_1586765073_e13f9134e7.PlaylistManager";

    private static final String SHARED_PREFS_KEY_STATUS = "STATUS";


    public Podcast_1586765073_e13f9134e7_PlaylistManager() {
		super("Podcast_1586765073_e13f9134e7_PlaylistManager");
	}

    /**
     * Will create and return an intent to load a playlist from a file, without any age limit.
     *
     * @param context needed for context
     * @param filename name of the file to load
     * @return a fully configured intent to start this service
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent= new Intent(ACTION_LOAD, null, context, Podcast_1586765073_e13f9134e7_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero turns the age check off. Without this extra, onHandleIntent falls back to the 24
        // hour default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

	/**
	 * Loads a playlist from a file.
	 * For worker threads only!
	 *
	 * @param filename name of the file to load the playlist from
	 * @param maxAgeInMillis maximum age allowed for the stored file; zero or less for no limit
     * @return the loaded playlist; null if none
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
		Playlist result= null;
		playlistFile= new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				long now= System.currentTimeMillis();
                playlistFile.load(this, filename);
                // A cancelled or failed load returns null. A failure is stored as ERROR_LOADING;
                // the caller reports a cancel.
                if (playlistFile.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) return result;
                // Age is measured from the time taken before loading, so a slow load does not make
                // the file look older.
                long age= now - playlistFile.timestamp;
				// A negative age means the file is dated in the future, which also counts as
				// stale. For example, with a 24 hour limit, a file modified 25 hours ago gives age
				// 90000000, more than 86400000, so it is rejected.
				if (maxAgeInMillis > 0l && (age < 0l  || age > maxAgeInMillis)) {
					setStatus(PlaylistStatus.STALE);
					return result;
				}
                result= playlistFile.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(result);
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

    /**
	 * Provides information about the service's loading status
	 *
	 * @param context needed for context
	 * @return one of the possible values of PlaylistStatus
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result= PlaylistStatus.UNKNOWN;
		SharedPreferences preferences= context.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
		// The contains check keeps UNKNOWN when nothing has been stored yet. valueOf throws if the
		// stored name is no longer a constant of PlaylistStatus.
		if (preferences != null && preferences.contains(SHARED_PREFS_KEY_STATUS))
			result= PlaylistStatus.valueOf(preferences.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return result;
	}

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * For worker threads only!
     *
     * @param playlist Playlist to be saved
     * @param filename Filename to use when saving. If null or empty the save fails
     */
	private void savePlaylist(Playlist playlist, String filename) {
		// An empty or missing target is reported as ERROR_SAVING together with an error broadcast,
		// rather than being ignored.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistFile= new Playlist.PlaylistLoader(playlist);
		if (playlistFile != null) {
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Every status change goes to disk as well, so static callers such as isLoadingOrExpanding see
	 * it.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status= newStatus;
		saveStatus(SHARED_PREFS_KEY_STATUS, newStatus);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent= new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String state, PlaylistStatus status) {
		SharedPreferences preferences= getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor= preferences.edit();
			if (editor != null) {
				editor.putString(state, status.name());
				// commit writes synchronously, which is acceptable here because callers run on the
				// worker thread.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent= new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers read the failure reason from this extra, so the status must be set before
		// broadcastError is called.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager= LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels any loading or expanding still in progress.
     */
    @Override
    public void onDestroy() {
        // A save in progress is never cancelled on destroy, so a partly written file is not
        // abandoned.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()) ) playlistFile.state= Playlist.PlaylistLoader.LoadState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
        super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent) {
        String filename, playlistId;
		if (intent != null) {
			final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                filename= intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the 24 hour default applies; newLoadIntent passes 0 to
                // disable the limit.
                long maxAge= intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Checked after loading because a cancel can arrive from onStartCommand while load
                // is running. This takes precedence over any playlist that was returned.
                if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    // looks like we loaded a playlist
                    Intent broadcast= new Intent();
                    if (playlist != null) {
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    return;
                }
                // if we got here the playlist was not loaded (missing, stale or failed)
                Intent broadcast= new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            } else if (ACTION_EXPAND.equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);
            	// Expanding works on the playlist already in memory. If none is loaded, the expand
            	// fails with ERROR_EXPANDING and the error broadcast carries no id.
            	Playlist playlist = currentPlaylist;
            	Playlist newPlaylist= null;
            	if (playlist != null) {
                    playlistId = playlist.id;
            		// Resource ids default to 0. getStringArray throws for an id that does not
            		// exist, so callers must supply all four ids.
            		int audioId= intent.getIntExtra(EXTRA_FILES_AUDIO_RES_ID, 0);
            		int titlesId= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            		int descriptionsId= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            		int trackTypesId= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            		filename= intent.getStringExtra(EXTRA_FILENAME);
    				// A null filename still passes this check, but savePlaylist then rejects it
    				// with ERROR_SAVING.
    				boolean saveAfterExpanding= (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        Resources resources= getResources();
                        if (playlist != null && resources != null) {
                            expander= new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] audio= resources.getStringArray(audioId);
                                String[] titles= resources.getStringArray(titlesId);
                                String[] descriptions= resources.getStringArray(descriptionsId);
                                String[] trackTypes= resources.getStringArray(trackTypesId);
                                expander.description= playlist.description;
                                expander.imageUrl=playlist.imageUrl;
                                expander.author= playlist.author;
                                expander.category= playlist.category;
                                newPlaylist= expander.expand(audio, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The expander may be cancelled from the main thread during addTracks; that
                    // case is reported as a cancel, not as a success.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent broadcast= new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the one in memory before the
                            // broadcast goes out, so receivers that call getCurrentPlaylist see
                            // the new one.
                            currentPlaylist = newPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Saving runs after the expanded broadcast, so receivers hear about the
                        // expansion before the status moves on to SAVING or SAVED.
                        if (saveAfterExpanding) savePlaylist(newPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
    			setStatus(PlaylistStatus.SAVING);
            	filename= intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action= intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Runs on the main thread, so a job already running on the worker thread sees the
				// flag and the cancelled state.
				cancelled= true;
				if (playlistFile != null) playlistFile.state= 
					Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null) expander.cancel();
				// stopSelf ends the service, and onDestroy then cancels whatever work is still
				// pending.
				stopSelf();
			}
		}
        return super.onStartCommand(intent, flags, startId);
	}

    /**
	 * @param context needed for context
	 * @return true if the stored status says the service is loading a playlist or expanding it into memory
     */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status= getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param context needed for context
	 * @return true if the stored status says the service is saving a playlist or expanding it into memory
         */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status= getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Provides a handle to the playlist in memory.
	 * 
     * @return the playlist in memory; null if none
     */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

}
