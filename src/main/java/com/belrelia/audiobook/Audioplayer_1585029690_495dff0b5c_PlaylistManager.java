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
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread; CANCEL is acted on
 * in onStartCommand so it can interrupt the job that is running.
 */
public class Audioplayer_1585029690_495dff0b5c_PlaylistManager extends IntentService {

	/**
	 * Static so it outlives each service instance; EXPAND and SAVE read it, and a successful LOAD
	 * or EXPAND replaces it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * changes these fields on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistBuilder;
	
	
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	
	public Audioplayer_1585029690_495dff0b5c_PlaylistManager() {
		super("Audioplayer_1585029690_495dff0b5c_PlaylistManager");
	}

	static Intent buildLoadIntent(Context paramContext, String paramString) {
		Intent localIntent = new Intent("com.belrelia.audiobook.Audioplayer_1585029690_495dff0b5c.PlaylistManager.action.LOAD",
				null, paramContext, Audioplayer_1585029690_495dff0b5c_PlaylistManager.class);
		localIntent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", paramString);
		// A zero maximum age turns the age check off, so a playlist loaded from here is never
		// reported STALE.
		localIntent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return localIntent;
	}

	/**
	 * Returns null when the file is missing, unreadable, cancelled, failed or too old; the reason
	 * is left in the status.
	 */
	private Playlist loadPlaylist(String paramString, long paramLong) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long l1 = System.currentTimeMillis();
				playlistLoader.load(this, paramString);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Age is now minus the saved timestamp; with a saved time of 1000 and now 5000
					// the age is 4000 ms.
					long l2 = l1 - playlistLoader.timestamp;
					// a positive maximum age rejects playlists that are too old or dated in the future
					if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong))) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					// FRESH is set only after the playlist is built, so readers never see FRESH
					// without a playlist.
					playlist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException localFileNotFoundException) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException localIOException) {
				localIOException.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status so other components can ask about progress without binding to the
	 * service; UNKNOWN when nothing was ever written.
	 */
	static PlaylistStatus readStatus(ContextWrapper paramContextWrapper) {
		PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences(
				"com.belrelia.audiobook.Audioplayer_1585029690_495dff0b5c.PlaylistManager", 0);
		if (localSharedPreferences != null) {
			if (localSharedPreferences.contains("STATUS")) {
				String str = localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				// valueOf throws on a stored name that is not a PlaylistStatus constant.
				localPlaylistStatus = PlaylistStatus.valueOf(str);
			}
		}
		return localPlaylistStatus;
	}

	public static String getActionPrefix() {
		return "com.belrelia.audiobook.Audioplayer_1585029690_495dff0b5c.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist paramPlaylist) {
		currentPlaylist = paramPlaylist;
	}

	private void savePlaylist(Playlist paramPlaylist, String paramString) {
		// A null playlist or a null or empty file name falls through to ERROR_SAVING.
		if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString))) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(paramPlaylist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, paramString);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(paramString);
				return;
			} catch (IOException localIOException) {
				localIOException.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(paramString, null);
	}

	/**
	 * Keeps the field and the shared preference in step; commit writes synchronously, so
	 * readStatus on another thread sees the new value.
	 */
	private void setStatus(PlaylistStatus paramPlaylistStatus) {
		status = paramPlaylistStatus;
		writeStatusPreference("STATUS", paramPlaylistStatus);
	}

	private void broadcastPlaylistSaved(String paramString) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.belrelia.audiobook.Audioplayer_1585029690_495dff0b5c.PlaylistManager.broadcast.PLAYLIST_SAVED");
		localIntent.addCategory("android.intent.category.DEFAULT");
		localIntent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", paramString);
		broadcastManager.sendBroadcast(localIntent);
	}

	private void writeStatusPreference(String paramString, PlaylistStatus paramPlaylistStatus) {
		SharedPreferences localSharedPreferences = getSharedPreferences(
				"com.belrelia.audiobook.Audioplayer_1585029690_495dff0b5c.PlaylistManager", 0);
		if (localSharedPreferences != null) {
			SharedPreferences.Editor localEditor = localSharedPreferences.edit();
			if (localEditor != null) {
				localEditor.putString(paramString, paramPlaylistStatus.name());
				localEditor.commit();
			}
		}
	}

	private void broadcastError(String paramString1, String paramString2) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.belrelia.audiobook.Audioplayer_1585029690_495dff0b5c.PlaylistManager.broadcast.ERROR");
		localIntent.addCategory("android.intent.category.DEFAULT");
		// The status must be set before this call, because receivers use it to tell which step
		// failed.
		localIntent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.STATUS", status.name());
		if (paramString1 != null)
			localIntent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", paramString1);
		if (paramString2 != null)
			localIntent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.PLAYLIST_ID", paramString2);
		this.broadcastManager.sendBroadcast(localIntent);
	}
	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper paramContextWrapper) {
		return PlaylistStatus.EXPANDING == readStatus(paramContextWrapper);
	}

	static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper) {
		PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
		return (PlaylistStatus.LOADING == localPlaylistStatus) || (PlaylistStatus.EXPANDING == localPlaylistStatus);
	}

	static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper) {
		PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
		return (PlaylistStatus.SAVING == localPlaylistStatus) || (PlaylistStatus.EXPANDING == localPlaylistStatus);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is writing a save is left running so the file is not cut off half written.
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
	protected void onHandleIntent(Intent paramIntent) {
		if (paramIntent != null) {
			String str1 = paramIntent.getAction();
		
			if ("com.belrelia.audiobook.Audioplayer_1585029690_495dff0b5c.PlaylistManager.action.LOAD".equals(str1)) {
				// LOADING is persisted before the file name is checked, so isLoadingOrExpanding is
				// true for the whole request.
				setStatus(PlaylistStatus.LOADING);
				String str2 = paramIntent.getStringExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME");
				long l = paramIntent.getLongExtra(
						"com.belrelia.audiobook.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if ((str2 == null) || ("".equals(str2))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(str2, null);
					return;
				}
				Playlist localPlaylist = loadPlaylist(str2, l);
				// Checked after loading because a CANCEL can arrive while the file is being read;
				// cancellation then wins over any result.
				if ((this.cancelled) || (((this.playlistLoader != null) && (playlistLoader.isCancelled())) ||
						((this.playlistBuilder != null) && (playlistBuilder.isCancelled())))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(str2, null);
					return;
				}
				if (localPlaylist != null) {
					if (localPlaylist != null) {
						Intent localIntent2 = new Intent();
						localIntent2.setAction("com.belrelia.audiobook.Audioplayer_1585029690_495dff0b5c.PlaylistManager.broadcast.PLAYLIST_LOADED");
						localIntent2.addCategory("android.intent.category.DEFAULT");
						// The static playlist is replaced before the broadcast goes out, so
						// receivers can read it with getCurrentPlaylist.
						currentPlaylist = localPlaylist;
						localIntent2.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", str2);
						localIntent2.putExtra("com.belrelia.audiobook.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
						this.broadcastManager.sendBroadcast(localIntent2);
					}
					return;
				}

				Intent localIntent1 = new Intent();
				localIntent1.setAction("com.belrelia.audiobook.Audioplayer_1585029690_495dff0b5c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				localIntent1.addCategory("android.intent.category.DEFAULT");
				localIntent1.putExtra("com.belrelia.audiobook.PlaylistManager.extra.STATUS", this.status.name());
				localIntent1.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", str2);
				this.broadcastManager.sendBroadcast(localIntent1);
				return;
			}

			if ("com.belrelia.audiobook.Audioplayer_1585029690_495dff0b5c.PlaylistManager.action.EXPAND".equals(str1)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist localPlaylist = currentPlaylist;
				if (localPlaylist != null) {
					String str3 = localPlaylist.id;
					// Zero is not a valid resource id, so getStringArray below throws when an id
					// extra is missing.
					int i = paramIntent.getIntExtra("com.belrelia.audiobook.PlaylistManager.extra.FILES_RES_ID", 0);
					int j = paramIntent.getIntExtra("com.belrelia.audiobook.PlaylistManager.extra.TITLES_RES_ID", 0);
					int k = paramIntent.getIntExtra("com.belrelia.audiobook.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int i3 = paramIntent.getIntExtra("com.belrelia.audiobook.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					String localObject = paramIntent.getStringExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME");
					// Saving after expanding needs both the flag and a non-empty name; a null name
					// still passes this test and savePlaylist then reports ERROR_SAVING.
					boolean bool = (!"".equals(localObject))
							&& paramIntent.getBooleanExtra("com.belrelia.audiobook.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist localPlaylist3 = null;
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, localPlaylist.id);
						return;
					} else {
						Resources localResources = getResources();
						if (localResources != null) {
							this.playlistBuilder = new Playlist.PlaylistExpander(localPlaylist.id, localPlaylist.title);
							if (this.playlistBuilder != null) {
								String[] arrayOfString1 = localResources.getStringArray(i);
								String[] arrayOfString2 = localResources.getStringArray(j);
								String[] arrayOfString3 = localResources.getStringArray(k);
								String[] arrayOfString4 = localResources.getStringArray(i3);
								Playlist.PlaylistExpander localPlaylistExpander = this.playlistBuilder;
								localPlaylistExpander.author = localPlaylist.author;
								localPlaylistExpander.album = localPlaylist.album;
								localPlaylistExpander.imageUrl = localPlaylist.imageUrl;
								localPlaylistExpander.genre = localPlaylist.genre;
								// The four arrays come from the resource ids in the intent;
								// metadata is copied from the current playlist so the expanded one
								// keeps it.
								localPlaylist3 = localPlaylistExpander.expand(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
							}
						}
					}
					// Cancellation is checked again because a CANCEL can arrive while tracks are
					// being added.
					if ((this.playlistBuilder != null) && (this.playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, str3);
						return;
					}
					if (localPlaylist3 != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(localPlaylist3);
						if (localPlaylist3 != null) {
							Intent localIntent3 = new Intent();
							localIntent3.setAction("com.belrelia.audiobook.Audioplayer_1585029690_495dff0b5c.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							localIntent3.addCategory("android.intent.category.DEFAULT");
							// Swapped before broadcasting, so a later SAVE writes the expanded
							// playlist.
							currentPlaylist = localPlaylist3;
							localIntent3.putExtra("com.belrelia.audiobook.PlaylistManager.extra.PLAYLIST_ID", localPlaylist3.id);
							this.broadcastManager.sendBroadcast(localIntent3);
						}
						if (bool) {
							savePlaylist(localPlaylist3, localObject);
							return;
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, str3);
					}
					return;
				}
				// EXPAND with no current playlist can only fail; no id is known to report.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			if ("com.belrelia.audiobook.Audioplayer_1585029690_495dff0b5c.PlaylistManager.action.SAVE".equals(str1)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME"));
				return;
			}
			if ("com.belrelia.audiobook.Audioplayer_1585029690_495dff0b5c.PlaylistManager.action.CANCEL".equals(str1)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2) {
		if ((paramIntent != null) && ("com.belrelia.audiobook.Audioplayer_1585029690_495dff0b5c.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
		{
			// Sets the flags before the intent is queued, so the job in progress sees them at its
			// next check.
			this.cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (playlistBuilder != null) {
				playlistBuilder.cancel();
			}
			// Stops the service, which also runs onDestroy and its cancel logic.
			stopSelf();
		}
		return super.onStartCommand(paramIntent, paramInt1, paramInt2);
	}
}
