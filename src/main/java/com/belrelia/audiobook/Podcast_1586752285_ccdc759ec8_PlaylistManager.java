/*
 * An IntentService that loads a saved playlist from a file, expands the shared master playlist
 * from string-array resources, and saves a playlist, handling queued intents one at a time on its
 * worker thread. Each step records a PlaylistStatus in a volatile field and in private shared
 * preferences, so other components can poll it through the static getStatus helpers. Results go
 * out as local broadcasts carrying the file name, playlist id or status. The loaded or expanded
 * playlist is kept in a static field that later expand and save requests read, so one must be set
 * before those requests run. Cancel intents are handled on the main thread in onStartCommand, so
 * they can reach a loader or expander that is still running.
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

public class Podcast_1586752285_ccdc759ec8_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance; set after a successful load or expansion
     * and read by the expand and save requests.
     */
    private static Playlist sharedPlaylist;

	/**
	 * Volatile because the worker thread writes it while onDestroy on the main thread reads it;
	 * setStatus mirrors each change into preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, by a cancel intent, so it holds for the rest of this instance's life
	 * and every later load or expand in the instance reports cancellation.
	 */
	private volatile boolean cancelRequested;
	/**
	 * Kept in fields so a cancel or onDestroy on the main thread can reach work running on the
	 * worker thread; savePlaylist reuses the loader field for saving.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	/**
	 * A max age of 0 makes loadPlaylist skip its staleness check, so a saved file of any age is
	 * accepted.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1586752285_ccdc759ec8_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Every action and broadcast name is built from this prefix; getActionPrefix exposes it so
	 * receivers can match the broadcasts.
	 */
	private static final String ACTIONPREFIX = "com.belrelia.audiobook.Podcast_1586752285_ccdc759ec8.PlaylistManager.";

	private static final String ACTION_LOAD = ACTIONPREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTIONPREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTIONPREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTIONPREFIX + "action.CANCEL";
	private static final String BROADCASTPREFIX = ACTIONPREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCASTPREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCASTPREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCASTPREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCASTPREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCASTPREFIX + "ERROR";

	/** Name of the shared preferences file holding the status */
	private static final String STATUS_PREFS_NAME = "com.belrelia.audiobook.Podcast_1586752285_ccdc759ec8.PlaylistManager";
	/** Preference key of the status */
	private static final String PREF_STATUS = "STATUS";

	/** length of time, in millisecs, after which a saved playlist is considered stale */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L;	// 1 day
	/**
	 * Read only when the expand request's file name is not the empty string; with a null name it
	 * is still read, and savePlaylist then reports ERROR_SAVING.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.belrelia.audiobook.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID =
			"com.belrelia.audiobook.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.belrelia.audiobook.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
    		"com.belrelia.audiobook.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
    		"com.belrelia.audiobook.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME =
			"com.belrelia.audiobook.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS =
			"com.belrelia.audiobook.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID =
			"com.belrelia.audiobook.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * When absent the one-day default applies; zero or a negative value turns the staleness check
	 * off, because loadPlaylist tests maxAge > 0.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.belrelia.audiobook.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * The field is written first because broadcastError reads it for its STATUS extra; commit then
	 * writes the preference synchronously on the calling thread.
	 */
	private void setStatus(PlaylistStatus value) {
		this.status = value;
		saveStatus(PREF_STATUS, value);
	}

	/**
	 * Returns UNKNOWN when nothing has been stored; otherwise it parses the stored enum name, and
	 * valueOf throws IllegalArgumentException if the string names no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			String statusAsString = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
	        result = PlaylistStatus.valueOf(statusAsString);
		}
	    return result;
	}
	
	/**
	 * Stores the enum name so getStatus can turn it back with valueOf; value must not be null,
	 * since name() is called on it.
	 */
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	public static String getActionPrefix() {
		return ACTIONPREFIX;
	}

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Podcast_1586752285_ccdc759ec8_PlaylistManager() {
		super("Podcast_1586752285_ccdc759ec8_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper needs this manager, and onCreate runs before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// During a save the loader is the one savePlaylist created, so it is left alone; otherwise
		// a running load is marked CANCELLED, and a running expander is cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// If this is a cancellation request, note that it has been made
		if (intent != null) {
			String action = intent.getAction();
			// Cancels are caught here, on the main thread, because onHandleIntent would only reach
			// this intent after the work queued before it had finished.
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stop the service
				stopSelf();
			}
		}
		// super still queues every intent, cancels included, for onHandleIntent, which ignores
		// ACTION_CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Absent this extra, a saved playlist older than one day counts as stale.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (saveFilename == null || "".equals(saveFilename)) {
					// Nothing to load without a file name
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(saveFilename, null);
					return;
				}
				Playlist savedPlaylist = loadPlaylist(saveFilename, maxAge);
	            // The load runs synchronously, so cancellation is checked only once it returns. By
	            // then loadPlaylist may already have set FRESH and notified AudioService; the
	            // playlist is discarded anyway.
	            if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(saveFilename, null);
	            } else {
					if (savedPlaylist != null) {
						if (savedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is set before the broadcast goes out, so
							// receivers that call getSharedPlaylist see the new one.
							setSharedPlaylist(savedPlaylist);
	            			broadcast.putExtra(EXTRA_FILENAME, saveFilename);
	            			broadcast.putExtra(EXTRA_PLAYLIST_ID, savedPlaylist.id);
	                        broadcastManager.sendBroadcast(broadcast);
	                    }
					} else {
						// A null result covers STALE, NOT_FOUND and ERROR_LOADING; the STATUS
						// extra lets receivers tell these apart.
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, saveFilename);
						broadcastManager.sendBroadcast(broadcast);
					}
	            }
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				Playlist playlistToExpand = getSharedPlaylist();
				String playlistId = null;
				if (playlistToExpand != null) {
					playlistId = playlistToExpand.id;
                    // Each id must name a string-array resource, since getStringArray throws
                    // Resources.NotFoundException for an id that names none; the default is 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean doSave = false;
					if (!"".equals(filename)) {
						doSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					// Checked before any resources are read, so a cancel that arrived earlier
					// skips the expansion entirely.
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null) {
			            // Expand the master playlist
				        Resources resources = getResources();
				        if (resources != null) {
							// Assigned to the field before expand runs, so a cancel arriving
							// mid-expansion can reach it.
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
				            if (expander != null) {
								String[] allFiles = resources.getStringArray(filesResId);
								String[] allTitles = resources.getStringArray(titlesResId);
								String[] allDescriptions = resources.getStringArray(descriptionsResId);
								String[] allTrackTypes = resources.getStringArray(trackTypesResId);
                                // The master's metadata is copied onto the expander so that the
                                // built playlist carries it.
                                expander.baseUrl = playlistToExpand.baseUrl;
                                expander.album = playlistToExpand.album;
                                expander.artist = playlistToExpand.artist;
                                expander.imageUrl = playlistToExpand.imageUrl;
								expandedPlaylist = expander.expand(allFiles, allTitles, allDescriptions, allTrackTypes).build();
				            }
						}
					}
					// The expansion runs synchronously; if it was cancelled meanwhile, the built
					// playlist is dropped and the shared one is left unchanged.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Notify the audio service about the expanded playlist
						AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the master in the shared field, so a
							// later expand or save works on the expanded one.
							setSharedPlaylist(expandedPlaylist);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
                        }
                        // Saving comes after the EXPANDED broadcast, so receivers get that first
                        // and then a SAVED or ERROR broadcast.
                        if (doSave) {
                        	savePlaylist(expandedPlaylist, filename);
                        }
					} else {
						// The master playlist could not be expanded
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// A master playlist hasn't been set yet, so there's nothing to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Save the master playlist
				setStatus(PlaylistStatus.SAVING);
				Playlist playlistToSave = getSharedPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}
	
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	/**
	 * The time is taken before the load. For example, with maxAge 86,400,000 (one day), a file
	 * stamped 25 hours earlier gives an age of 90,000,000 and is STALE. A timestamp in the future
	 * gives a negative age and is also stale. A loader that was cancelled without failing leaves
	 * the status at LOADING and returns null.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
        	try {
        		long currentTime = System.currentTimeMillis();
        		loader.load(this, filename);
	        	if (!loader.isCancelled() && !loader.hasFailed()) {
	        		long fileTime = loader.timestamp;
	        		long age = currentTime - fileTime;
	                if (maxAge > 0L && (age < 0L || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						result = null;
	                } else {
	                	result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, on the worker thread, before onHandleIntent
						// checks for cancellation.
						AudioService.onPlaylistLoaded(result);
	                }
	        	} else if (loader.hasFailed()) {
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        	}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
		return result;
	}

	/**
	 * A null playlist or a null or empty file name skips straight to ERROR_SAVING. An IOException
	 * from save also falls through to ERROR_SAVING, because saved stays false.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		boolean saved = false;
		if (playlistToSave == null || filename == null || "".equals(filename)) {
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the loader field, so onDestroy, which sees SAVING, leaves this save
			// running.
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			String errorString = null;
			// errorString fills the playlistId slot and is null, so the broadcast carries only the
			// file name and status.
			broadcastError(filename, errorString);
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * STATUS comes from the field, so callers set the status before calling this; file name and id
	 * extras are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * These read the status stored in preferences rather than a service instance, so any component
	 * holding a context can call them.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.SAVING 
				|| status == PlaylistStatus.EXPANDING;
	}
}
