/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load reads a file through
 * Playlist.PlaylistLoader and keeps it only if its timestamp is within a maximum age. An expand
 * builds a new playlist from four string-array resources with Playlist.PlaylistExpander, and can
 * save it afterwards. A save writes the static current playlist. Each phase records a
 * PlaylistStatus both in a volatile field and in shared preferences, so other components can read
 * progress through getStatus without binding. A cancel intent is handled in onStartCommand on the
 * calling thread, so it can flag a loader or expander that the worker thread is still running.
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

public class Podcast_1586764623_df03d1b4fc_PlaylistManager extends IntentService 
{
	private static final String PREFERENCE_KEY_PREFIX = 
		"com.belrelia.audiobook.Podcast_1586764623_df03d1b4fc.PlaylistManager.";
	
	/**
	 * Preferences file holding the single "STATUS" entry that saveStatus writes and the static
	 * getStatus reads.
	 */
	private static final String PREFERENCES_NAME = 
		"com.belrelia.audiobook.Podcast_1586764623_df03d1b4fc.PlaylistManager";
	
	static final String ACTION_LOAD = 
		"com.belrelia.audiobook.Podcast_1586764623_df03d1b4fc.PlaylistManager.action.LOAD";
	
	private static final String ACTION_SAVE = 
		"com.belrelia.audiobook.Podcast_1586764623_df03d1b4fc.PlaylistManager.action.SAVE";

	private static final String ACTION_EXPAND = 
		"com.belrelia.audiobook.Podcast_1586764623_df03d1b4fc.PlaylistManager.action.EXPAND";
	
	/**
	 * Handled in onStartCommand rather than onHandleIntent, so it takes effect while another
	 * request is still running on the worker thread.
	 */
	private static final String ACTION_CANCEL = 
		"com.belrelia.audiobook.Podcast_1586764623_df03d1b4fc.PlaylistManager.action.CANCEL";

	/**
	 * Used both as a request extra and as an extra on the result broadcasts.
	 */
	private static final String EXTRA_FILENAME = 
		"com.belrelia.audiobook.PlaylistManager.extra.FILENAME";
	
	private static final String EXTRA_MAX_AGE_MILLISECS = 
		"com.belrelia.audiobook.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_STATUS = 
		"com.belrelia.audiobook.PlaylistManager.extra.STATUS";
	
	private static final String EXTRA_PLAYLIST_ID = 
		"com.belrelia.audiobook.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String EXTRA_FILES_RES_ID = 
		"com.belrelia.audiobook.PlaylistManager.extra.FILES_RES_ID";
	
	private static final String EXTRA_TITLES_RES_ID = 
		"com.belrelia.audiobook.PlaylistManager.extra.TITLES_RES_ID";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
		"com.belrelia.audiobook.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
		"com.belrelia.audiobook.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
		"com.belrelia.audiobook.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * 86,400,000 ms is 24 hours, the age limit for a load intent that carries no
	 * EXTRA_MAX_AGE_MILLISECS; a value of zero or less turns the age check off in loadPlaylist.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives each service instance while the process lives; load and expand
	 * replace it, and save and expand read it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Last value passed to setStatus; broadcastError copies it into EXTRA_STATUS, and onDestroy
	 * checks it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent and never reset, so every later load or expand handled by this
	 * instance ends as cancelled.
	 */
	private volatile boolean cancelRequested;
	/**
	 * Kept in a field so onStartCommand and onDestroy, on another thread, can mark it cancelled;
	 * both loadPlaylist and savePlaylist replace it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
			
	/**
	 * Creates the service; the name is used for its worker thread.
	 */
	public Podcast_1586764623_df03d1b4fc_PlaylistManager() 
	{
		super("Podcast_1586764623_df03d1b4fc_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the file whatever its timestamp, so a file stamped
	 * a week ago still loads as FRESH.
	 */
	static Intent buildLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1586764623_df03d1b4fc_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Reads the persisted status, which stays after the service stops, so the answer is the last
	 * recorded phase rather than proof that work is running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = Podcast_1586764623_df03d1b4fc_PlaylistManager.getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = Podcast_1586764623_df03d1b4fc_PlaylistManager.getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = Podcast_1586764623_df03d1b4fc_PlaylistManager.getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * This method is invoked on the worker thread with a request to process. Only one Intent is
	 * processed at a time.
	 *
	 * @param intent The value passed to startService(Intent).
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is recorded before validation, so even an empty filename passes through
				// LOADING before ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				final long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						DEFAULT_MAX_AGE_MILLISECS);
				
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return;
				}

				// loadPlaylist sets the final status itself (FRESH, STALE, NOT_FOUND or
				// ERROR_LOADING) and returns non-null only for FRESH.
				Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
				
				// A load that finishes after a cancel is dropped: currentPlaylist is not replaced
				// and the error broadcast carries CANCELLED_LOADING, although loadPlaylist may
				// already have notified AudioService.
				if (cancelRequested || 
					(loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				
				if (playlist != null)
				{
					if (playlist != null)
					{
						Podcast_1586764623_df03d1b4fc_PlaylistManager.currentPlaylist = playlist;

						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getPlaylistLoadedAction());
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}					
				}
				else
				{
					// The status name tells receivers why nothing loaded, for example STALE when
					// the file is older than the max age.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getPlaylistNotLoadedAction());
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} 
			else if (ACTION_EXPAND.equals(action))
			{
				// Expansion works on currentPlaylist, so a load or setCurrentPlaylist must have
				// supplied one; otherwise the result is ERROR_EXPANDING with no id.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				String playlistId = (playlist != null) ? playlist.id : null;
				
				final int filesResId = 
					intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = 
					intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId =
					intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId =
					intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = 
					intent.getStringExtra(EXTRA_FILENAME);
				
				// A null filename passes this test; savePlaylist then rejects it and records
				// ERROR_SAVING after the expansion succeeds.
				final boolean saveAfterExpanding = (!"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				if (playlist != null)
				{
					Playlist expandedPlaylist = null;
					
					if (cancelRequested)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
						return;
					}
					else
					{
						final Resources res = getResources();
						
						if (res != null)
						{
							// The expander copies the current playlist's metadata, and build runs
							// synchronously here, so a cancel from onStartCommand can only reach
							// it through the expander field.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							
							if (expander != null)
							{
								expander.author = playlist.author;
								expander.imageUrl = playlist.imageUrl;
								expander.description = playlist.description;
								expander.copyright = playlist.copyright;
								expandedPlaylist = expander.expand(res.getStringArray(filesResId),
										res.getStringArray(titlesResId), 
										res.getStringArray(descriptionsResId), 
										res.getStringArray(trackTypesResId)).build();
							}
						}
					}

					// Checked after build returns, so a cancelled expansion is dropped even if it
					// produced a playlist.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
						return;
					}
					
					if (expandedPlaylist != null)
					{
						// EXPANDED is recorded before AudioService and receivers are told; with
						// saveAfterExpanding the status then moves on to SAVING and SAVED or
						// ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService is given the expanded playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null)
						{
							Podcast_1586764623_df03d1b4fc_PlaylistManager.currentPlaylist = expandedPlaylist;

							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getPlaylistExpandedAction());
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves whatever currentPlaylist holds; a null playlist or empty filename ends in
				// ERROR_SAVING and an error broadcast.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Each broadcast helper needs this manager; onCreate runs before any intent reaches
		// onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			// Runs on the main thread while the worker may be inside load or expand; the flag and
			// the loader state are checked by onHandleIntent once that work returns.
			if (ACTION_CANCEL.equals(action))
			{
				cancelRequested = true;
				
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				
				if (expander != null)
					expander.cancel();
				
				stopSelf();
			}
		}
		
		// The cancel intent is still queued by the superclass; onHandleIntent matches none of its
		// branches for it, so it does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy()
	{
		// The loader may be the one created by savePlaylist; while the status is SAVING it is left
		// alone so the write is not marked cancelled.
		if ((status != PlaylistStatus.SAVING) &&
			(loader != null && (loader.isRunning() || loader.isPending())))
		{
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		
		if (expander != null && 
				(expander.isRunning() || expander.isPending()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final String statusKey = "STATUS";
		final String statusDefaultValue = PlaylistStatus.UNKNOWN.name();
		final SharedPreferences prefs =
				context.getSharedPreferences(PREFERENCES_NAME,
						Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(statusKey))
		{
			status = 
				PlaylistStatus.valueOf(prefs.getString(statusKey, statusDefaultValue));
		}
		
		return status;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Replaces the playlist that the next expand or save request will use.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		Podcast_1586764623_df03d1b4fc_PlaylistManager.currentPlaylist = playlist;
	}
	
	public static String getPreferenceKeyPrefix()
	{
		return PREFERENCE_KEY_PREFIX;
	}
	
	/**
	 * Age is measured from a clock read taken before the load; with max 86,400,000 and a file
	 * stamped 90,000,000 ms earlier, age exceeds the limit, so the status is STALE and null is
	 * returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs)
	{
		Playlist playlist = null;
				
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null)
		{
			try
			{
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				// On cancellation the status is left as LOADING; onHandleIntent then sees the
				// cancelled loader and records CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed())
				{
					if (loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				
				final long age = (now - loader.timestamp);
				
				// A negative age, from a timestamp later than now, also counts as STALE whenever a
				// positive limit is set.
				if ((maxAgeInMillisecs <= 0) || (age >= 0 && age <= maxAgeInMillisecs))
				{
					playlist = loader.getPlaylist(this);
					
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				else			
					setStatus(PlaylistStatus.STALE);
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
				
		return playlist;
	}
	
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return;
		}
		else
			setStatus(PlaylistStatus.SAVING);
				
		// The loader field now wraps the playlist being saved, which is why onDestroy skips
		// cancelling it during SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader == null)
			return;
		
		try 
		{
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			this.broadcastSaved(filename);
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}
	
	/**
	 * The field is written first, then preferences; commit writes synchronously, so getStatus in
	 * another component sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void saveStatus(String statusKey, PlaylistStatus status)
	{
		final SharedPreferences prefs =
			this.getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString(statusKey, status.name());
				editor.commit();
			}
		}
	}

	/* Send a playlist-saved broadcast. */
	private void broadcastSaved(String filename) 
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getPlaylistSavedAction());
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/* Send an error broadcast carrying the current status. */
	private void broadcastError(String filename, String playlistId) 
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getPlaylistErrorAction());
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);

		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private String getPlaylistSavedAction()
	{
		return getBroadcastPrefix() + ".PLAYLIST_SAVED";
	}

	private String getPlaylistLoadedAction()
	{
		return getBroadcastPrefix() + ".PLAYLIST_LOADED";
	}

	private String getPlaylistExpandedAction()
	{
		return getBroadcastPrefix() + ".PLAYLIST_EXPANDED";
	}

	private String getPlaylistNotLoadedAction()
	{
		return getBroadcastPrefix() + ".PLAYLIST_NOT_LOADED";
	}
	
	private String getPlaylistErrorAction()
	{
		return getBroadcastPrefix() + ".ERROR";
	}

	/**
	 * All five result actions are this prefix plus a suffix, for example the prefix followed by
	 * ".PLAYLIST_LOADED".
	 */
	private String getBroadcastPrefix()
	{
		return "com.belrelia.audiobook.Podcast_1586764623_df03d1b4fc.PlaylistManager.broadcast";
	}
}
