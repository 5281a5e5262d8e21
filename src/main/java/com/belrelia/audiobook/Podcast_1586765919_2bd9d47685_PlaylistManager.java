/*
 * Loads, expands and saves one playlist at a time on the IntentService worker thread, driven by
 * LOAD, EXPAND, SAVE and CANCEL actions built from the PACKAGE prefix. onHandleIntent dispatches
 * each action and records every change through setStatus, which keeps the status in a field and in
 * SharedPreferences, so the static readStatus helpers can report it to other components. Results
 * go out as local broadcasts. A successful load or expansion is kept in the static loadedPlaylist,
 * which later EXPAND and SAVE requests read, so those need an earlier LOAD. CANCEL is acted on in
 * onStartCommand, ahead of the queue, through volatile fields that the worker checks.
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

public class Podcast_1586765919_2bd9d47685_PlaylistManager extends IntentService {

	/**
	 * Prefix for action names, broadcast actions and the preferences file name; unlike
	 * EXTRA_PREFIX it carries the class-specific segment, so each such manager has its own actions
	 * and status file.
	 */
	private static final String PACKAGE = "com.belrelia.audiobook.Podcast_1586765919_2bd9d47685.";

	// Intent extras share one prefix that does not include the podcast id
	private static final String EXTRA_PREFIX = "com.belrelia.audiobook.PlaylistManager.extra.";
	
	/**
	 * Receivers must match broadcast actions built from this, e.g. PACKAGE +
	 * "PlaylistManager.broadcast.ERROR".
	 */
	public static String getActionPrefix() {
		return PACKAGE + "PlaylistManager.";
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a stored playlist of any
	 * age loads; an intent without the extra gets the one-day default instead.
	 */
	static Intent newLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(PACKAGE + "PlaylistManager.action.LOAD", null, context, Podcast_1586765919_2bd9d47685_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
		return intent;
	}
    
	/**
	 * Replaced on every load and save; onStartCommand and onDestroy read it from the main thread
	 * to cancel it, which is why it is volatile.
	 */
	private volatile Playlist.PlaylistLoader store;
	
	private volatile Playlist.PlaylistExpander expander;
	
	private static Playlist loadedPlaylist;
	
	/**
	 * Set only by a CANCEL in onStartCommand and never cleared in this class, so it stays true for
	 * the rest of this instance's life.
	 */
	private volatile boolean cancelled;

	/**
	 * Mirrors the last value written to preferences; error and not-loaded broadcasts send its
	 * name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Podcast_1586765919_2bd9d47685_PlaylistManager() {
		super("Podcast_1586765919_2bd9d47685_PlaylistManager");
	}

	/**
	 * Returns a playlist only when the store loaded, was not cancelled and passed the age check;
	 * every other path returns null, with the reason left in status.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		this.store = new Playlist.PlaylistLoader();
		if (this.store != null) {
			try {
				// The time is taken before loading, so the age does not include the time spent
				// reading the file.
				final long now = System.currentTimeMillis();
				this.store.load(this, filename);
				// A cancelled or failed store builds no playlist and returns null; a failure is stored
				// as ERROR_LOADING.
				if (!this.store.isCancelled() && !this.store.hasFailed()) {
					// Example: maxAge 86400000 and a timestamp 90000000 ms before now gives age
					// 90000000 > maxAge, so STALE and null; a timestamp after now gives a negative
					// age and is stale too.
					final long age = now - this.store.timestamp;
					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
			    		playlist = this.store.getPlaylist(this);
			    		setStatus(PlaylistStatus.FRESH);
			    		// AudioService hears about the playlist before onHandleIntent sends the
			    		// PLAYLIST_LOADED broadcast.
			    		AudioService.onPlaylistLoaded(playlist);
					}
				} else if (this.store.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * A null list or a null or empty filename ends as ERROR_SAVING with an error broadcast that
	 * carries the given filename.
	 */
	private void savePlaylist(final Playlist list, final String filename) {

		String error = filename;
		if (list == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(error, null);
		} else {
    		setStatus(PlaylistStatus.SAVING);
    		// The new loader replaces store, so a CANCEL during a save marks the saving loader
    		// cancelled, while onDestroy leaves it running while the status is SAVING.
    		this.store = new Playlist.PlaylistLoader(list);
    		if (this.store != null) {
    			try {
    				this.store.save(this, filename);
    				setStatus(PlaylistStatus.SAVED);
    				this.broadcastPlaylistSaved(filename);
    			}
    			catch (IOException ioe) {
    				ioe.printStackTrace();
    				setStatus(PlaylistStatus.ERROR_SAVING);
    				this.broadcastError(error, null);
    			}
    		}
		}
	}

	/**
	 * commit() writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		storeStatus(PREF_STATUS, status);
	}
	
	/**
	 * Receivers tell the kind of failure from the STATUS extra, so callers must set the status
	 * before calling this.
	 */
	private void broadcastError(final String filename, final String playlistId) {

    	Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "STATUS", this.status.name());
        if (filename != null) {        
        	intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        }
        if (playlistId != null) {
        	intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(final String filename) {

		final Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
	}
	
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Returns UNKNOWN when no status was ever stored; Enum.valueOf throws IllegalArgumentException
	 * if the stored string is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PACKAGE + "PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	/**
	 * Uses the same preferences file name as readStatus; both must change together or readers will
	 * see UNKNOWN.
	 */
	private void storeStatus(final String pref, final PlaylistStatus status) {

		final SharedPreferences prefs = getSharedPreferences(PACKAGE + "PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(pref, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Static accessors for the playlist that EXPAND and SAVE work on; other classes may replace it
	 * between requests.
	 */
	static Playlist getLoadedPlaylist() {
		return Podcast_1586765919_2bd9d47685_PlaylistManager.loadedPlaylist;
	}
	
	static void setLoadedPlaylist(final Playlist playlist) {
		Podcast_1586765919_2bd9d47685_PlaylistManager.loadedPlaylist = playlist;
	}

	static boolean isExpanding(final ContextWrapper wrapper) {
		return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Each check rereads preferences, so it follows the last setStatus made by any instance of
	 * this service.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	private LocalBroadcastManager broadcastManager;
	
	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is handled, so every broadcast method can rely on this
		// being set.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((PACKAGE + "PlaylistManager.action.CANCEL").equals(action)) {
				this.cancelled = true;
				if (this.store != null) {
					this.store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// onDestroy then cancels any store or expander still running.
				this.stopSelf();
			}
		}
		// The CANCEL intent is still queued here; onHandleIntent receives it later and does
		// nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent == null) return;
		final String action = intent.getAction();

		if ((PACKAGE + "PlaylistManager.action.LOAD").equals(action)) {

			// LOADING is set first so that any failure below overwrites it with the reason.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
			// defaults to one day
			final long maxAge = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 86400000L);
		
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(filename, null);
				return;
			}

			final Playlist playlist = this.loadPlaylist(filename, maxAge);
			// Cancellation is checked even when a playlist came back; a cancelled result is
			// dropped and reported as CANCELLED_LOADING.
			if (this.cancelled || this.store != null && this.store.isCancelled() || this.expander != null && this.expander.isCancelled()) {
	    		setStatus(PlaylistStatus.CANCELLED_LOADING);
	    		this.broadcastError(filename, null);
	    		return;
			}
			// The STATUS extra here says why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
			if (playlist == null) {
	            final Intent notLoadedIntent = new Intent();
	            notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
	            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            notLoadedIntent.putExtra(EXTRA_PREFIX + "STATUS", this.status.name());
	            notLoadedIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
	            this.broadcastManager.sendBroadcast(notLoadedIntent);				
			}
			else {
				if (playlist != null) {
		            final Intent loadedIntent = new Intent();
		            loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
		            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            // Stored before the broadcast, so receivers that call getLoadedPlaylist see
		            // the new playlist.
		            loadedPlaylist = playlist;
		            loadedIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		            loadedIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
		            this.broadcastManager.sendBroadcast(loadedIntent);
				}			
			}
		}
        else if ((PACKAGE + "PlaylistManager.action.EXPAND").equals(action)) {
        	
        	setStatus(PlaylistStatus.EXPANDING);
            
            // Expansion works on whatever the last LOAD, EXPAND or setLoadedPlaylist left here.
            final Playlist playlist = loadedPlaylist;
            String playlistId = null;
            
            if (playlist == null) {
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
            	this.broadcastError(null, playlistId);
            }
            else {
            	playlistId = playlist.id;
            	// All four resource ids default to 0 and must be supplied, since getStringArray
            	// throws Resources.NotFoundException for an id it cannot resolve.
            	final int filesResource = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
            	final int titlesResource = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
                final int descriptionsResource = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResource = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                // An empty filename turns saving off; a null filename still honours the flag, and
                // savePlaylist then reports ERROR_SAVING.
                final boolean storeAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);
                Playlist expandedPlaylist = null;
                if (this.cancelled) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	this.broadcastError(null, playlist.id);
                	return;
                }
                else {
		            if (playlist != null) {
		                final Resources resources = getResources();
		                if (resources != null) {
		                	this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
		                    if (this.expander != null) {
		                        final String[] files = resources.getStringArray(filesResource);
		                        final String[] titles = resources.getStringArray(titlesResource);
		                        final String[] descriptions = resources.getStringArray(descriptionsResource);
		                        final String[] trackTypes = resources.getStringArray(trackTypesResource);
		                        this.expander.title = playlist.title;
		                        this.expander.description = playlist.description;
		                        this.expander.author = playlist.author;
		                        this.expander.imageUrl = playlist.imageUrl;
		                        expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
		                    }
		                }
		            }
                }
                // The expander's cancel state is checked first, so a cancel during expand discards
                // its result even if expand returned one.
                if (this.expander != null && this.expander.isCancelled()) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	this.broadcastError(null, playlistId);
                }
                else if (expandedPlaylist != null) {
                	setStatus(PlaylistStatus.EXPANDED);
                	AudioService.onPlaylistExpanded(expandedPlaylist);
		            if (expandedPlaylist != null) {
		                final Intent expandedIntent = new Intent();
		                expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
		                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                // The expanded playlist replaces the loaded one, so a later SAVE writes
		                // the expanded version.
		                loadedPlaylist = expandedPlaylist;
		                expandedIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", expandedPlaylist.id);
		                this.broadcastManager.sendBroadcast(expandedIntent);
		            }			
		            // Saving happens after the EXPANDED broadcast; the status then moves on to
		            // SAVING and ends as SAVED or ERROR_SAVING.
		            if (storeAfterExpanding) {
		            	this.savePlaylist(expandedPlaylist, filename);
		            }
                }
                else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	this.broadcastError(null, playlistId);
                }
            }
        }
        else if ((PACKAGE + "PlaylistManager.action.SAVE").equals(action)) {
        	setStatus(PlaylistStatus.SAVING);
        	// Saves the static loadedPlaylist; with nothing loaded, savePlaylist reports
        	// ERROR_SAVING.
        	final Playlist playlistToSave = loadedPlaylist;
            final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
        	this.savePlaylist(playlistToSave, filename);
        }
        else if ((PACKAGE + "PlaylistManager.action.CANCEL").equals(action)) {
        	// cancellation is handled in onStartCommand
        }
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone so the write can finish; only a running load is
		// marked cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.store != null) {
				if (this.store.isRunning()) {
					this.store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (this.expander != null) {
			if (this.expander.isRunning() || this.expander.isPending()) {
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}
}
