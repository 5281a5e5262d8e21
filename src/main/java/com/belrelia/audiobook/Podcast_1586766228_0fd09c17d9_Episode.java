/*
 * Shows one podcast episode from a shared playlist and controls its playback and offline copy
 * through two bound services: a playback service and an audio cache service. onStart picks up the
 * playlist, shows the track from the saved index or the launching intent, binds both services and
 * registers three local broadcast receivers. onStop saves the cache, unbinds both services and
 * unregisters the receivers. The connection callbacks, the receivers and the once-a-second
 * progress runnable all feed a small set of view-update methods. Those methods compare this
 * screen's playlist and trackIndex with the playlist and track index the playback service holds.
 * Commands reach the services as intents through startService, or as direct calls when a bound
 * cache service instance is available.
 */
package com.belrelia.audiobook;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast_1586766228_0fd09c17d9_Episode extends AndromoActivity
{
	/**
	 * Ids for the long-press context menu built in onCreateContextMenu and dispatched in
	 * onContextItemSelected. They are added in group 0 through addMenuItem, which skips an id
	 * already present, so each id appears at most once per menu.
	 */
	private static final int MENU_ITEM_PLAY_AND_DOWNLOAD = 11;
	private static final int MENU_ITEM_DOWNLOAD = 12;
	private static final int MENU_ITEM_CANCEL_DOWNLOAD = 13;
	private static final int MENU_ITEM_STREAM = 14;
	private static final int MENU_ITEM_PLAY = 15;
	private static final int MENU_ITEM_PAUSE = 16;
	private static final int MENU_ITEM_STOP = 17;
	private static final int MENU_ITEM_REWIND = 18;
	private static final int MENU_ITEM_DELETE = 19;

	/**
	 * Gates the download entries in onCreateContextMenu and the download-related options in
	 * onPrepareOptionsMenu. It is private and nothing in this class assigns it after
	 * initialisation.
	 */
	private static boolean downloadsEnabled = true;

	/**
	 * One checker shared by every instance; isParentReachable passes it this activity and the
	 * "material" key.
	 */
	private static ParentActivityChecker parentChecker = new ParentActivityChecker();

	/**
	 * -1 means the id has not been looked up yet. onCreate fills it once from
	 * AppUtils.getActivityId, and showTrack passes it to AppUtils.getActivityName.
	 */
	int analyticsId = -1;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Set when a bind request is issued and cleared only in onStop. Together with
	 * audioServiceBound it keeps onStart from binding twice. onStop unbinds when either flag is
	 * set, because a bind that has not connected yet must still be released.
	 */
	private boolean audioServiceBinding;
	/**
	 * True only after onServiceConnected received a non-null service; cleared on disconnect and in
	 * onStop.
	 */
	private boolean audioServiceBound;
	private ServiceConnection audioServiceConnection;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView statusText;
	private View buttonsView;
	private SeekBar seekBar;
	private TextView totalTimeText;
	private TextView currentTimeText;
	private ProgressBar downloadProgress;
	/**
	 * cacheServiceBound follows the connection callbacks. cacheServiceStarted records that onStart
	 * already issued the start and bind, and onStop clears it only together with a connected
	 * binding.
	 */
	private boolean cacheServiceBound;
	private boolean cacheServiceStarted;
	private AudioCacheService cacheService;
	private ServiceConnection cacheServiceConnection;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	private int toolbarColor;
	/**
	 * Holds the visibility the next blink tick applies; each tick flips it.
	 */
	private boolean blinkVisible;
	private BlinkTimer blinkTimer;
	private AudioService audioService;
	private Playlist playlist;
	/**
	 * -1 means no track is shown. Only showTrack assigns it, and only when the playlist has an
	 * item at the requested index. onSaveInstanceState stores it under "Track".
	 */
	private int trackIndex = -1;
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private boolean shareEnabled = true;
	/**
	 * Default until onStart replaces it with the value from PodcastPreferences.getPlayerType.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that
	 * builds the activity. It runs the delayed status restore after a cached file is deleted.
	 */
	private final Handler handler = new Handler();
	/**
	 * Default tint until applyTextColor resolves a theme color or receives one from the toolbar
	 * swatch.
	 */
	private int textColor = 0xDFFFFFFF;

	public Podcast_1586766228_0fd09c17d9_Episode()
	{
		audioServiceConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				// The binder carries a reference to the service. If that reference yields null,
				// the callback returns early and audioServiceBound stays false.
				audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
				if (audioService == null)
				{
					return;
				}
				audioServiceBound = true;
				setupSeekBar();
				// Reconciles this screen's list with the service's list. An empty service list
				// takes this one. An equal list is adopted from the service. A different list is
				// replaced only when it is not preparing, playing or paused, so playback in
				// progress on another list is left alone.
				if (playlist != null)
				{
					Playlist audioServicePlaylist = audioService.getPlaylist();
					if (audioServicePlaylist == null || audioServicePlaylist.size() == 0)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					else
					{
						if (playlist.isSamePlaylist(audioServicePlaylist))
						{
							// Adopting the service's own instance means getCurrentIndex and state
							// on this screen's playlist now track the service directly.
							playlist = audioServicePlaylist;
						}
						else
						{
							if (!(audioServicePlaylist.state == AudioService.PlaybackState.Preparing || audioServicePlaylist.state == AudioService.PlaybackState.Playing || audioServicePlaylist.state == AudioService.PlaybackState.Paused))
							{
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
							}
						}
					}
					// Forces onPrepareOptionsMenu to recompute the goto-current-track and download
					// items now that a service is available.
					supportInvalidateOptionsMenu();
					if (audioService != null)
					{
						// If the shown track is the playlist's current one and the service is
						// paused on that same item, the current-time text starts blinking again.
						if (playlist.getCurrentIndex() == trackIndex)
						{
							if (audioService.state == AudioService.PlaybackState.Paused)
							{
								AudioItem currentItem = playlist.getCurrentItem();
								if (currentItem != null)
								{
									AudioItem serviceItem = audioService.getCurrentItem();
									if (currentItem.isSameAs(serviceItem))
									{
										startBlinking();
									}
								}
							}
						}
					}
				}
				else
				{
					// With no playlist of its own yet, the screen borrows the service's list. The
					// list must be non-empty, belong to player type 2, and be owned by this class:
					// its activityClassName must equal the runtime class name, or the class name
					// must contain ownerName. The list's current track is then shown.
					Playlist audioServicePlaylist = audioService.getPlaylist();
					if (audioServicePlaylist != null && audioServicePlaylist.size() > 0 && audioService.getPlayerType() == 2)
					{
						String className = Podcast_1586766228_0fd09c17d9_Episode.this.getClass().getName();
						boolean classNameMatch = className.equals(audioServicePlaylist.activityClassName) || className.contains(audioServicePlaylist.ownerName);
						if (classNameMatch)
						{
							playlist = audioServicePlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				// audioServiceBinding is not cleared here, so onStart does not issue a second
				// bind; onStop still unbinds the connection.
				audioServiceBound = false;
				audioService = null;
			}
		};
		cacheServiceConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				// cacheServiceBound is set even if the reference yields null; every use below
				// checks cacheService itself.
				cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
				cacheServiceBound = true;
				if (cacheService != null)
				{
					// The same merge-then-select pair also runs in onStart when the service is
					// already bound. Either way, the selected cache is this screen's own file
					// after the shared "audio_cache.dat" is merged.
					cacheService.mergeAndDelete("audio_cache.dat");
					cacheService.selectCache("Podcast_1586766228_0fd09c17d9_cache.dat");
					if (playlist != null)
					{
						AudioItem currentAudioItem = playlist.getItem(trackIndex);
						if (currentAudioItem != null)
						{
							updateCacheStatus(currentAudioItem.uri);
							// The saved position is restored only when the playback service does
							// not have this exact track loaded. When it does, the live position
							// from setupSeekBar and the POSITION_CHANGED broadcasts wins.
							boolean currentAudioItemCued = false;
							if (audioService != null)
							{
								if (playlist.isSamePlaylist(audioService.getPlaylist()))
								{
									if (audioService.currentTrackIndex == trackIndex)
									{
										currentAudioItemCued = true;
									}
								}
							}
							if (!currentAudioItemCued)
							{
								restorePosition(currentAudioItem.uri);
							}
						}
						updateDownloadMenuItems();
					}
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				cacheServiceBound = false;
				cacheService = null;
			}
		};
		// Each tick shows or hides the current-time text. blinkVisible starts false, so the first
		// tick hides the text, sets the flag true, and the second tick shows it again.
		// stopBlinking forces the text visible when blinking ends.
		blinkTimer = new BlinkTimer(new Runnable()
		{
			@Override
			public void run()
			{
				if (currentTimeText != null)
				{
					int visibility;
					if (blinkVisible)
					{
						visibility = View.VISIBLE;
					}
					else
					{
						visibility = View.INVISIBLE;
					}
					currentTimeText.setVisibility(visibility);
					blinkVisible = !blinkVisible;
				}
			}
		});
	}

	/**
	 * Returns the uri of the playlist item at trackIndex. It returns an empty string when there is
	 * no playlist or no item at that index. Broadcast handlers compare against this value only
	 * after requiring a non-empty uri, so the empty result never matches.
	 */
	private String getCurrentFile()
	{
		String currentFile = "";
		if (playlist != null)
		{
			AudioItem currentAudioItem = playlist.getItem(trackIndex);
			if (currentAudioItem != null)
			{
				currentFile = currentAudioItem.uri;
			}
		}
		return currentFile;
	}

	/**
	 * NONE is returned when the cache service is not bound.
	 */
	private CacheItem.CacheStatus getCacheStatus(String file)
	{
		if (cacheService != null)
		{
			return cacheService.getStatus(file);
		}
		else
		{
			return CacheItem.CacheStatus.NONE;
		}
	}

	/**
	 * Prefers the cache's own status over the caller's default. For example, while playing, a file
	 * the cache reports as DOWNLOADING shows DOWNLOADING, and a file with status NONE shows the
	 * default PLAYING.
	 */
	private CacheItem.CacheStatus resolveCacheStatus(String file, CacheItem.CacheStatus defaultCacheStatus)
	{
		CacheItem.CacheStatus cacheStatus = getCacheStatus(file);
		if (cacheStatus != CacheItem.CacheStatus.NONE)
		{
			return cacheStatus;
		}
		return defaultCacheStatus;
	}

	/**
	 * A null or empty argument never matches, even when getCurrentFile itself returns an empty
	 * string.
	 */
	private boolean isCurrentFile(String file)
	{
		boolean result = false;
		if (file != null)
		{
			if (file.length() > 0)
			{
				String currentFile = getCurrentFile();
				if (file.equals(currentFile))
				{
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * False whenever the cache service is unbound, so the cancel items stay hidden until it
	 * connects.
	 */
	private boolean isDownloading(String file)
	{
		boolean downloading = false;
		if (cacheService != null)
		{
			CacheItem.CacheStatus jobStatus = cacheService.getStatus(file);
			if (jobStatus == CacheItem.CacheStatus.DOWNLOADING)
			{
				downloading = true;
			}
		}
		return downloading;
	}

	/**
	 * True for any status other than QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, for example
	 * NONE, PAUSED, CANCELLED or ERROR. It is false when the cache service is unbound.
	 */
	private boolean isDownloadable(String file)
	{
		boolean downloadable = false;
		if (cacheService != null)
		{
			CacheItem.CacheStatus jobStatus = cacheService.getStatus(file);
			if (jobStatus != CacheItem.CacheStatus.QUEUED && jobStatus != CacheItem.CacheStatus.DOWNLOADING && jobStatus != CacheItem.CacheStatus.DOWNLOADED && jobStatus != CacheItem.CacheStatus.PLAYING)
			{
				downloadable = true;
			}
		}
		return downloadable;
	}

	/**
	 * Broader than isDownloading: a file waiting in the queue also counts. The context menu and
	 * onPrepareOptionsMenu use this check to offer cancel.
	 */
	private boolean isQueuedOrDownloading(String file)
	{
		boolean queuedOrDownloading = false;
		if (cacheService != null)
		{
			CacheItem.CacheStatus jobStatus = cacheService.getStatus(file);
			if (jobStatus == CacheItem.CacheStatus.QUEUED || jobStatus == CacheItem.CacheStatus.DOWNLOADING)
			{
				queuedOrDownloading = true;
			}
		}
		return queuedOrDownloading;
	}

	/**
	 * True when the service holds a playlist that isSamePlaylist considers equal to this screen's,
	 * regardless of which track is loaded.
	 */
	private boolean isCurrentPlaylist()
	{
		boolean match = false;
		if (audioService != null && playlist != null)
		{
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (playlist.isSamePlaylist(audioServicePlaylist))
			{
				match = true;
			}
		}
		return match;
	}

	/**
	 * Compares only this screen's playlist's current index with trackIndex. It does not consult
	 * the service, so it can be true with no service bound.
	 */
	private boolean isCurrentTrack()
	{
		boolean match = false;
		if (playlist != null && playlist.getCurrentIndex() == trackIndex)
		{
			match = true;
		}
		return match;
	}

	/**
	 * The strictest check: same playlist, and the service's currentTrackIndex equals the shown
	 * track. When it returns true, audioService is non-null, so callers use the service right
	 * after it.
	 */
	private boolean isCurrentTrackLoaded()
	{
		boolean match = false;
		if (audioService != null && playlist != null)
		{
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (playlist.isSamePlaylist(audioServicePlaylist))
			{
				if (audioService.currentTrackIndex == trackIndex)
				{
					match = true;
				}
			}
		}
		return match;
	}

	private void pause()
	{
		// Pausing is allowed only when the service has this exact track loaded; otherwise the call
		// does nothing.
		boolean pause = false;
		if (audioService != null && playlist != null)
		{
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (playlist.isSamePlaylist(audioServicePlaylist))
			{
				if (audioService.currentTrackIndex == trackIndex)
				{
					pause = true;
				}
			}
		}
		if (pause)
		{
			if (cacheService != null)
			{
				// The cache status is set to PAUSED before the PAUSE intent goes out, so the
				// stored status is already PAUSED when the service acts.
				cacheService.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
			}
			Intent pauseIntent = new Intent("com.belrelia.audiobook.audio.action.PAUSE");
			pauseIntent.setClass(getApplicationContext(), AudioService.class);
			startService(pauseIntent);
		}
	}

	/**
	 * Seek bar progress is in milliseconds, because showTrack sets the max to the item's duration
	 * in seconds times 1000; for example, 90 s gives a max of 90000. It returns 0 when the seek
	 * bar view is absent.
	 */
	private int getSeekPosition()
	{
		int seekPosition = 0;
		if (getSeekBar() != null)
		{
			seekPosition = seekBar.getProgress();
		}
		return seekPosition;
	}

	private void setStatusText(String statusTextValue)
	{
		// The view is looked up lazily and cached. onStop clears the field, so the view is found
		// again after a restart.
		if (statusText == null)
		{
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null)
		{
			statusText.setText(statusTextValue);
		}
	}

	private void updateCacheStatus(String cacheFileUri)
	{
		// With no bound cache service the previous status text is left unchanged.
		if (cacheService != null)
		{
			showCacheStatus(cacheService.getStatus(cacheFileUri));
		}
	}

	/**
	 * A position of 0 resets the bar to zero.
	 */
	private void restorePosition(String file)
	{
		// With no bound cache service nothing changes: neither restore nor reset. A saved value of
		// 65000 puts the bar at 65000 and shows TimeFormatter.formatTime(65000); a value of 0 or
		// less resets the bar.
		if (cacheService != null)
		{
			int bufferPosition = cacheService.getProgress(file);
			if (bufferPosition > 0)
			{
				if (getSeekBar() != null)
				{
					seekBar.setProgress(bufferPosition);
					String timeDisplay = TimeFormatter.formatTime(bufferPosition);
					setCurrentTime(
							timeDisplay
					);
				}
			}
			else
			{
				resetPosition();
			}
		}
	}

	private SeekBar getSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * The item is shown only when a service is bound, a track is shown, the service holds this
	 * playlist, and the playlist's current track is a different one. The menu is invalidated only
	 * when the visibility actually changes. onPrepareOptionsMenu later recomputes the item with
	 * its own rule.
	 */
	private void updateGotoCurrentTrackItem()
	{
		if (gotoCurrentTrackItem != null)
		{
			boolean currentTrackItemVisible = gotoCurrentTrackItem.isVisible();
			boolean newVisible = false;
			if (audioService != null)
			{
				if (trackIndex != -1)
				{
					if (isCurrentPlaylist())
					{
						if (!isCurrentTrack())
						{
							newVisible = true;
						}
					}
				}
			}
			if (currentTrackItemVisible != newVisible)
			{
				gotoCurrentTrackItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Looked up lazily like the other text views. The blink timer and stopBlinking act on the same
	 * cached field.
	 */
	private void setCurrentTime(String timeData)
	{
		if (currentTimeText == null)
		{
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null)
		{
			currentTimeText.setText(timeData);
		}
	}

	private void setTotalTime(String timeData)
	{
		if (totalTimeText == null)
		{
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null)
		{
			totalTimeText.setText(timeData);
		}
	}

	/**
	 * Download and cancel items apply only to remote files that the cache does not already hold;
	 * delete applies to a file the cache holds. Without a cache service or a playlist, all three
	 * are hidden. The options menu is invalidated at most once, after every change.
	 */
	private void updateDownloadMenuItems()
	{
		// Tracks whether any item changed, so at most one menu invalidation follows. In this
		// method the cancel item needs DOWNLOADING specifically; a QUEUED file gets cancel only
		// from onPrepareOptionsMenu, which uses isQueuedOrDownloading.
		boolean changedVisibility = false;
		if (cacheService != null && playlist != null)
		{
			String currentFile = getCurrentFile();
			boolean cacheableFile = false;
			AudioItem currentAudioItem = playlist.getItem(trackIndex);
			if (currentAudioItem != null)
			{
				if (currentAudioItem.isRemote())
				{
					boolean stickyCached = cacheService.isDownloaded(currentFile);
					if (!stickyCached)
					{
						cacheableFile = true;
					}
				}
			}
			if (downloadItem != null)
			{
				boolean visible = downloadItem.isVisible();
				boolean newVisible = false;
				if (cacheableFile)
				{
					boolean downloadable = isDownloadable(currentFile);
					if (downloadable)
					{
						newVisible = true;
					}
				}
				if (visible != newVisible)
				{
					downloadItem.setVisible(newVisible);
					changedVisibility = true;
				}
			}
			if (cancelDownloadItem != null)
			{
				boolean visible = cancelDownloadItem.isVisible();
				boolean newVisible = false;
				if (cacheableFile)
				{
					boolean downloading = isDownloading(currentFile);
					if (downloading)
					{
						newVisible = true;
					}
				}
				if (visible != newVisible)
				{
					cancelDownloadItem.setVisible(newVisible);
					changedVisibility = true;
				}
			}
			if (deleteItem != null)
			{
				boolean visible = deleteItem.isVisible();
				boolean newVisible = false;
				// Delete depends only on whether the cache holds the file, not on whether the item
				// is remote.
				boolean cached = cacheService.isDownloaded(getCurrentFile());
				if (cached)
				{
					newVisible = true;
				}
				if (visible != newVisible)
				{
					deleteItem.setVisible(newVisible);
					changedVisibility = true;
				}
			}
		}
		else
		{
			if (downloadItem != null)
			{
				boolean visible = downloadItem.isVisible();
				if (visible)
				{
					downloadItem.setVisible(false);
					changedVisibility = true;
				}
			}
			if (cancelDownloadItem != null)
			{
				boolean visible = cancelDownloadItem.isVisible();
				if (visible)
				{
					cancelDownloadItem.setVisible(false);
					changedVisibility = true;
				}
			}
			if (deleteItem != null)
			{
				boolean visible = deleteItem.isVisible();
				if (visible)
				{
					deleteItem.setVisible(false);
					changedVisibility = true;
				}
			}
		}
		if (changedVisibility)
		{
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Mirrors the service's state onto the buttons, the blink and the status text, following the
	 * same mapping as the STATE_CHANGED handler. If this track is not the loaded one, the play
	 * button is shown, blinking stops, and the status text is left as it is.
	 */
	private void updatePlayerState()
	{
		if (audioService != null)
		{
			if (!isCurrentTrackLoaded())
			{
				updatePlayPauseButtons(false);
				stopBlinking();
				return;
			}
			boolean isPlaying = audioService.isPlaying();
			updatePlayPauseButtons(isPlaying);
			AudioService.PlaybackState state = audioService.getState();
			CacheItem.CacheStatus cacheStatus;
			// Playing refreshes the bar and duration from the service. Paused blinks. Stopped
			// resets the position. Each of these then shows a status through showCacheStatus.
			if (state == AudioService.PlaybackState.Playing)
			{
				setupSeekBar();
				stopBlinking();
				String currentFile = getCurrentFile();
				cacheStatus = resolveCacheStatus(currentFile, CacheItem.CacheStatus.PLAYING);
			}
			else if (state == AudioService.PlaybackState.Paused)
			{
				startBlinking();
				cacheStatus = CacheItem.CacheStatus.PAUSED;
			}
			else if (state == AudioService.PlaybackState.Stopped)
			{
				resetPosition();
				stopBlinking();
				String currentFile = getCurrentFile();
				cacheStatus = resolveCacheStatus(currentFile, CacheItem.CacheStatus.STOPPED);
			}
			else if (state == AudioService.PlaybackState.Preparing)
			{
				stopBlinking();
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						if (audioItem.isRemote())
						{
							boolean stickyCached = false;
							if (cacheService != null)
							{
								stickyCached = cacheService.isDownloaded(audioItem.uri);
							}
							if (!stickyCached)
							{
								setStatusText(getString(R.string.buffering));
							}
						}
					}
				}
				return;
			}
			else
			{
				// Any other state leaves the display untouched.
				return;
			}
			showCacheStatus(cacheStatus);
		}
	}

	private void resetPosition()
	{
		// Does the same lazy lookup as getSeekBar, then zeroes both the bar and the current-time
		// text.
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void setupSeekBar()
	{
		// Unlike getSeekBar, this looks the view up on every call and overwrites the cached field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		// Nothing happens until the playback service is bound, so the calls from onStart usually
		// do work only after the connection callback repeats them.
		if (seekBar != null && audioService != null)
		{
			boolean match = false;
			if (playlist != null)
			{
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if (playlist.isSamePlaylist(audioServicePlaylist))
				{
					if (audioService.currentTrackIndex == trackIndex)
					{
						match = true;
					}
				}
			}
			// Live values are used only when the service is prepared and has this track loaded.
			// Otherwise the bar shows the position saved in the cache for the shown item.
			if (audioService.isPrepared() && match)
			{
				// The bar max comes from the service's duration, in the same milliseconds as the
				// positions set below.
				seekBar.setMax(audioService.getDuration());
				int audioServicePosition = audioService.getPosition();
				if (audioServicePosition > 0)
				{
					seekBar.setProgress(audioServicePosition);
					String timeDisplay = TimeFormatter.formatTime(audioServicePosition);
					setCurrentTime(timeDisplay);
				}
				else
				{
					seekBar.setProgress(0);
					String timeDisplay = "0:00";
					setCurrentTime(timeDisplay);
				}
				int audioServiceDuration = audioService.getDuration();
				String timeDisplay = "0:00";
				if (audioServiceDuration > 0)
				{
					timeDisplay = TimeFormatter.formatTime(audioServiceDuration);
				}
				setTotalTime(
						timeDisplay
				);
				// Starts the once-a-second refresh only while playing; progressUpdater reschedules
				// itself after that.
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				AudioItem currentAudioItem = null;
				if (playlist != null)
				{
					currentAudioItem = playlist.getItem(trackIndex);
				}
				if (cacheService != null && currentAudioItem != null)
				{
					int bufferPosition = cacheService.getProgress(currentAudioItem.uri);
					if (bufferPosition > 0)
					{
						seekBar.setProgress(bufferPosition);
						String timeDisplay = TimeFormatter.formatTime(bufferPosition);
						setCurrentTime(timeDisplay);
					}
					else
					{
						seekBar.setProgress(0);
						String timeDisplay = "0:00";
						setCurrentTime(timeDisplay);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
			}
			// Replaces any listener installed by an earlier call, so only one listener is active
			// at a time.
			seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener()
					{
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
						{
							// Only user drags act, and only with the service bound. The service
							// seeks only when this track is loaded. The time text and the saved
							// cache progress update in either case, so dragging while another
							// track plays just moves the start position that play later sends as
							// SEEK_TO.
							if (fromUser)
							{
								if (audioService != null)
								{
									boolean match = false;
									if (playlist != null)
									{
										Playlist audioServicePlaylist = audioService.getPlaylist();
										if (playlist.isSamePlaylist(audioServicePlaylist))
										{
											if (audioService.currentTrackIndex == trackIndex)
											{
												match = true;
											}
										}
									}
									if (match)
									{
										audioService.seekTo(progress);
									}
									String timeDisplay = TimeFormatter.formatTime(progress);
									setCurrentTime(timeDisplay);
									if (cacheService != null)
									{
										cacheService.setProgress(getCurrentFile(), progress);
									}
								}
							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar)
						{
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar)
						{
						}
					}
			);
			// Reuses the match computed above, so the pause button appears only when this very
			// track is playing.
			boolean playing = false;
			if (audioService.isPlaying())
			{
				if (match)
				{
					playing = true;
				}
			}
			updatePlayPauseButtons(playing);
		}
	}

	private void startBlinking()
	{
		if (blinkTimer != null)
		{
			blinkTimer.start();
		}
	}

	/**
	 * Does nothing until the current-time text has been looked up. Otherwise it stops the timer
	 * and forces the text visible, so it is never left hidden mid-blink.
	 */
	private void stopBlinking()
	{
		if (blinkTimer != null)
		{
			if (currentTimeText != null)
			{
				blinkTimer.stop();
				currentTimeText.setVisibility(View.VISIBLE);
			}
		}
	}

	private PlayClickListener playClickListener = new PlayClickListener();

	/**
	 * The tap plays in the mode read from preferences in onStart. onCreate attaches this listener
	 * to the play button, and updatePlayPauseButtons attaches it to the button container while
	 * nothing plays.
	 */
	private final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			play(playMode);
			getActivityTitleForAnalytics();
		}
	}

	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Attached to the pause button, and to the container while this track plays; pause itself
	 * checks that this track is loaded.
	 */
	private final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			pause();
		}
	}

	private void startAudioService(Intent intent)
	{
		// startService always runs first, so the service keeps the command even before any binding
		// exists. Without a binding the same intent is used to bind, and the seek bar is set up
		// later by onServiceConnected.
		startService(intent);
		if (!audioServiceBound)
		{
			audioServiceBinding = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			return;
		}
		setupSeekBar();
	}

	private static void addMenuItem(ContextMenu menu, int itemId, int titleRes)
	{
		// Adds in group 0 with order 0, and only when the menu does not already contain the id.
		if (menu.findItem(itemId) == null)
		{
			menu.add(0, itemId, 0, titleRes);
		}
	}

	private void play(PlayerType mode)
	{
		// Ignored unless a playlist exists and trackIndex is a valid index in it.
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			if (audioService != null)
			{
				// The playlist is pushed so the service switches to this screen's list even if
				// another list was loaded.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setCacheEnabled(true);
			}
			// Local files and assets go straight to the service. A remote item is handled below
			// only when it is not a live stream, and only with the cache service bound. A
			// downloaded copy plays directly. STREAM mode plays from the network. Otherwise a
			// download is started if the file is downloadable.
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null)
			{
				if (!audioItem.isLocalFile() && !audioItem.isAsset())
				{
					if (!audioItem.type.isLiveStream() && audioItem.isRemote())
					{
						if (cacheService != null)
						{
							if (cacheService.isDownloaded(audioItem.uri))
							{
								// Each play intent in this method carries the track index, player
								// type 2 and SEEK_TO taken from the seek bar. The same position is
								// also stored as cache progress. For example, a bar at 30000 sends
								// SEEK_TO 30000 and saves 30000.
								Intent playIntent = new Intent("com.belrelia.audiobook.audio.action.PLAY");
								playIntent.setClass(getApplicationContext(), AudioService.class);
								playIntent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", trackIndex);
								playIntent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
								int seekPosition = getSeekPosition();
								playIntent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", seekPosition);
								cacheService.setProgress(audioItem.uri, seekPosition);
								// The label is STREAMING only if the service is already streaming
								// this same file; otherwise it is PLAYING.
								showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
								startAudioService(playIntent);
								return;
							}
							if (mode == PlayerType.STREAM)
							{
								Intent playIntent = new Intent("com.belrelia.audiobook.audio.action.PLAY");
								playIntent.setClass(getApplicationContext(), AudioService.class);
								playIntent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", trackIndex);
								playIntent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
								int seekPosition = getSeekPosition();
								playIntent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", seekPosition);
								cacheService.setProgress(audioItem.uri, seekPosition);
								// The label is PLAYING only if the service is already playing this
								// same file locally; otherwise it is STREAMING.
								showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocal() ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
								startAudioService(playIntent);
								return;
							}
							// A file that is already queued, downloading or playing is not
							// downloaded again, and the method simply returns.
							if (isDownloadable(audioItem.uri))
							{
								String file = audioItem.uri;
								if (file != null && file.length() > 0)
								{
									if (StorageChecker.isExternalStorageAvailable())
									{
										// The current seek position is stored before the download
										// starts, so a later play of the downloaded copy can
										// resume from it.
										cacheService.setProgress(audioItem.uri, getSeekPosition());
										// A false result from download means the job was not
										// started; the toast reports this, and the method returns
										// either way.
										if (!cacheService.download(file, true))
										{
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
										return;
									}
									// Reached only when external storage is unavailable; the
									// return below ends the method.
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
								return;
							}
						}
						else
						{
							// Without a bound cache service a remote item cannot be played from
							// here, so only the toast appears.
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				}
				else
				{
					Intent playIntent = new Intent("com.belrelia.audiobook.audio.action.PLAY");
					playIntent.setClass(getApplicationContext(), AudioService.class);
					playIntent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
					int seekPosition = getSeekPosition();
					playIntent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", seekPosition);
					if (cacheService != null)
					{
						cacheService.setProgress(audioItem.uri, seekPosition);
					}
					showCacheStatus(CacheItem.CacheStatus.PLAYING);
					startAudioService(playIntent);
				}
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible. The container's click is switched to match, so a
	 * tap anywhere on it performs the visible button's action.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null)
		{
			if (playing)
			{
				buttonsView.setOnClickListener(pauseClickListener);
			}
			else
			{
				buttonsView.setOnClickListener(playClickListener);
			}
		}
		if (playButton != null)
		{
			if (playing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void showCacheStatus(CacheItem.CacheStatus cacheStatus)
	{
		if (statusText == null)
		{
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null)
		{
			// STOPPED and READY clear the status text; every other status shows its own label.
			if (cacheStatus == CacheItem.CacheStatus.STOPPED || cacheStatus == CacheItem.CacheStatus.READY)
			{
				statusText.setText("");
			}
			else
			{
				statusText.setText(cacheStatus.getLabel(this));
			}
		}
	}

	private void showTrack(int index)
	{
		if (playlist != null)
		{
			// An index with no item, such as -1 or one past the end, leaves trackIndex and the
			// whole display unchanged.
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null)
			{
				trackIndex = index;
				String titleText = audioItem.title;
				String descriptionText = audioItem.description;
				String dateText = "";
				// A parseable date is shown relative to now at minute resolution with abbreviated
				// month; an unparseable one is shown as the raw string.
				if (audioItem.date != null && audioItem.date.length() > 0)
				{
					Date itemDate = DateParser.parse(audioItem.date);
					Date now = new Date();
					if (itemDate != null)
					{
						dateText = DateUtils.getRelativeTimeSpanString(
								itemDate.getTime(),
								now.getTime(),
								DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE
						).toString();
					}
					else
					{
						dateText = audioItem.date;
					}
				}
				TextView titleTextView = (TextView) findViewById(R.id.title_text);
				if (titleTextView != null)
				{
					titleTextView.setText(titleText);
				}
				TextView trackTextView = (TextView) findViewById(R.id.track_text);
				// The position is 1-based: index 0 in a 12-item playlist passes 1 and 12 to the
				// x_of_y string.
				if (trackIndex != -1 && playlist != null)
				{
					String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (trackTextView != null)
					{
						trackTextView.setText(trackText);
						trackTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (trackTextView != null)
					{
						trackTextView.setVisibility(View.GONE);
					}
				}
				TextView dateTextView = (TextView) findViewById(R.id.date_text);
				if (dateText != null && dateText.length() > 0)
				{
					if (dateTextView != null)
					{
						dateTextView.setText(dateText);
						dateTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (dateTextView != null)
					{
						dateTextView.setVisibility(View.GONE);
					}
				}
				TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
				if (descriptionTextView != null)
				{
					descriptionTextView.setText(descriptionText == null ? getString(R.string.no_description) : descriptionText);
				}
				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) findViewById(R.id.artist_text);
				// No artist is configured, so the artist section is always hidden
				String artist = "";
				if (artist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null)
					{
						artistTextView.setText(artist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistTextView != null)
					{
						artistTextView.setVisibility(View.GONE);
					}
				}
				updateCacheStatus(audioItem.uri);
				// The download bar stays visible only while this item is downloading, so a bar
				// from an earlier track does not linger.
				if (getCacheStatus(audioItem.uri) != CacheItem.CacheStatus.DOWNLOADING)
				{
					hideDownloadProgress();
				}
				// Duration is in seconds. For example, 125 gives a total text from
				// formatSeconds(125) and a bar max of 125000, the millisecond units used by
				// positions.
				if (audioItem.duration > 0)
				{
					setTotalTime(TimeFormatter.formatSeconds(audioItem.duration));
					if (getSeekBar() != null)
					{
						seekBar.setMax(audioItem.duration * 1000);
					}
				}
				// The max is set before the position is restored, because SeekBar clamps progress
				// to its max and an older, smaller max would cut the restored value.
				restorePosition(audioItem.uri);
				updateGotoCurrentTrackItem();
				updateDownloadMenuItems();
				// Runs after the saved position is restored, so a live state from the service,
				// such as Stopped resetting to 0:00, takes precedence.
				updatePlayerState();
				getActivityTitleForAnalytics();
				new StringBuilder("Podcast (").append(AppUtils.getActivityName(this, analyticsId)).append(")");
			}
		}
	}

	/**
	 * Registered in onStart and unregistered in onStop, so it only runs while the screen is
	 * started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.belrelia.audiobook.broadcast.STATE_CHANGED".equals(action))
			{
				String stateValue = intent.getStringExtra("com.belrelia.audiobook.extra.STATE");
				int currentPlayerType = intent.getIntExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 0);
				AudioItem currentAudioItem = intent.getParcelableExtra("com.belrelia.audiobook.extra.CURRENT_ITEM");
				boolean matchedPlaylist = false;
				// A state change counts only when it is for player type 2 and this screen has a
				// playlist. The broadcast item must equal the playlist's current item, and that
				// current item must be the shown track.
				if (currentPlayerType == 2)
				{
					if (playlist != null)
					{
						if (currentAudioItem != null)
						{
							if (playlist.getCurrentIndex() == trackIndex)
							{
								if (currentAudioItem.isSameAs(playlist.getCurrentItem()))
								{
									matchedPlaylist = true;
								}
							}
						}
					}
				}
				if (matchedPlaylist)
				{
					// stateValue must be the exact name of a PlaybackState constant; Enum.valueOf
					// throws for any other string, including null.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
					boolean isPlaying = state == AudioService.PlaybackState.Playing;
					updatePlayPauseButtons(isPlaying);
					CacheItem.CacheStatus cacheStatus;
					if (state == AudioService.PlaybackState.Playing)
					{
						setupSeekBar();
						stopBlinking();
						String currentFile = getCurrentFile();
						cacheStatus = resolveCacheStatus(currentFile, CacheItem.CacheStatus.PLAYING);
						showCacheStatus(cacheStatus);
					}
					else if (state == AudioService.PlaybackState.Paused)
					{
						startBlinking();
						cacheStatus = CacheItem.CacheStatus.PAUSED;
						showCacheStatus(cacheStatus);
					}
					else if (state == AudioService.PlaybackState.Stopped)
					{
						resetPosition();
						stopBlinking();
						String currentFile = getCurrentFile();
						cacheStatus = resolveCacheStatus(currentFile, CacheItem.CacheStatus.STOPPED);
						showCacheStatus(cacheStatus);
					}
					else if (state == AudioService.PlaybackState.Preparing)
					{
						stopBlinking();
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null)
							{
								if (audioItem.isRemote())
								{
									boolean stickyCached = false;
									if (cacheService != null)
									{
										stickyCached = cacheService.isDownloaded(audioItem.uri);
									}
									if (!stickyCached)
									{
										setStatusText(getString(R.string.buffering));
									}
								}
							}
						}
					}
					// Only Playing refreshes the goto-current-track item.
					if (state == AudioService.PlaybackState.Playing)
					{
						updateGotoCurrentTrackItem();
					}
				}
				else
				{
					// The broadcast is for other playback, so the display falls back to this
					// track's saved position with the play button. With no bound cache service,
					// restorePosition does nothing and the bar stays at zero.
					resetPosition();
					restorePosition(getCurrentFile());
					updatePlayPauseButtons(false);
					stopBlinking();
				}
			}
			else if ("com.belrelia.audiobook.broadcast.POSITION_CHANGED".equals(action))
			{
				String file = intent.getStringExtra("com.belrelia.audiobook.extra.FILE");
				// Positions for other files are ignored. The shown file's bar, time text and saved
				// cache progress follow the service.
				if (isCurrentFile(file))
				{
					int seekPosition = intent.getIntExtra("com.belrelia.audiobook.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(seekPosition);
						String timeDisplay = TimeFormatter.formatTime(seekPosition);
						setCurrentTime(timeDisplay);
					}
					if (cacheService != null)
					{
						cacheService.setProgress(file, seekPosition);
					}
				}
			}
			else if ("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// nothing to update on this screen
			}
			else if ("com.belrelia.audiobook.broadcast.TRACK_CHANGED".equals(action))
			{
				int newTrackIndex = intent.getIntExtra("com.belrelia.audiobook.extra.TRACK_INDEX", -1);
				// The screen follows the service to its new track only when the service holds this
				// playlist. A missing extra gives -1, which showTrack ignores.
				if (isCurrentPlaylist() && newTrackIndex != trackIndex)
				{
					showTrack(newTrackIndex);
				}
			}
			else if ("com.belrelia.audiobook.broadcast.ERROR".equals(action))
			{
				// The error label is shown only while the playback service is bound.
				if (audioService != null)
				{
					showCacheStatus(CacheItem.CacheStatus.ERROR);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.belrelia.audiobook.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.belrelia.audiobook.extra.FILENAME");
				if (filename != null)
				{
					// A load of either the shared or this screen's cache file can change what is
					// downloaded, so the menu items are recomputed.
					if (filename.equals("audio_cache.dat") || filename.equals("Podcast_1586766228_0fd09c17d9_cache.dat"))
					{
						updateDownloadMenuItems();
					}
				}
			}
			else if ("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					// All broadcasts from here on are filtered to the shown file by comparing
					// FROM_URI, or FILE, with getCurrentFile.
					if (fromUri.equals(getCurrentFile()))
					{
						updateDownloadMenuItems();
					}
				}
			}
			else if ("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFile()))
					{
						hideDownloadProgress();
						updateDownloadMenuItems();
						showCacheStatus(CacheItem.CacheStatus.DOWNLOADED);
						if (fromUri != null)
						{
							if (cacheService != null)
							{
								if (playlist != null)
								{
									// -1 means the service has not loaded this track for playback.
									// Then only the status is marked DOWNLOADED and the saved
									// position is kept.
									int position = -1;
									// Only a loaded track that is playing or paused has a live
									// position worth saving with the DOWNLOADED status.
									if (isCurrentTrackLoaded() && (audioService.isPlaying() || audioService.isPaused()))
									{
										position = audioService.getPosition();
									}
									if (position != -1)
									{
										cacheService.setProgressAndStatus(fromUri, position, CacheItem.CacheStatus.DOWNLOADED);
									}
									else
									{
										cacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
									}
								}
							}
						}
					}
				}
			}
			else if ("com.belrelia.audiobook.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFile()))
					{
						// The deleted text shows for 4500 ms. Then the runnable replaces it with
						// the live playback status, or the cache status when nothing plays or no
						// service is bound, and refreshes the menu items.
						setStatusText(context.getString(R.string.status_deleted));
						if (handler != null)
						{
							Runnable restoreStatus = new Runnable()
							{
								@Override
								public void run()
								{
									if (audioService != null)
									{
										if (audioService.isPlaying())
										{
											showCacheStatus(CacheItem.CacheStatus.PLAYING);
										}
										else
										{
											if (audioService.isPaused())
											{
												showCacheStatus(CacheItem.CacheStatus.PAUSED);
											}
											else
											{
												if (cacheService != null)
												{
													showCacheStatus(cacheService.getStatus(getCurrentFile()));
												}
											}
										}
									}
									else
									{
										if (cacheService != null)
										{
											showCacheStatus(cacheService.getStatus(getCurrentFile()));
										}
									}
									updateDownloadMenuItems();
								}
							};
							handler.postDelayed(restoreStatus, 4500);
						}
						Toast.makeText(Podcast_1586766228_0fd09c17d9_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.belrelia.audiobook.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFile()))
					{
						// The status is set to CANCELLED, and the menu items are recomputed so
						// that download is offered again.
						showCacheStatus(CacheItem.CacheStatus.CANCELLED);
						updateDownloadMenuItems();
					}
				}
			}
			else if ("com.belrelia.audiobook.AudioCache.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFile()))
					{
						String message = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0)
						{
							// A non-empty message from the broadcast is shown inside the
							// error_message text; otherwise the generic ERROR label is used.
							setStatusText(context.getString(R.string.error_message, message));
						}
						else
						{
							showCacheStatus(CacheItem.CacheStatus.ERROR);
						}
						updateDownloadMenuItems();
					}
				}
			}
			else if ("com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String file = intent.getStringExtra("com.belrelia.audiobook.extra.FILE");
				if (file != null && file.length() > 0)
				{
					if (file.equals(getCurrentFile()))
					{
						String jobStatusName = intent.getStringExtra("com.belrelia.audiobook.extra.STATUS");
						if (jobStatusName != null)
						{
							// The STATUS extra must name a CacheStatus constant exactly, or
							// valueOf throws.
							CacheItem.CacheStatus updatedJobStatus = CacheItem.CacheStatus.valueOf(jobStatusName);
							showCacheStatus(updatedJobStatus);
							updateDownloadMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Reports byte progress of the download for the shown file in the status text and the download
	 * bar.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.belrelia.audiobook.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFile()))
					{
						long downloadedBytes = intent.getLongExtra("com.belrelia.audiobook.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.belrelia.audiobook.extra.TOTAL_BYTES", 0);
						// With a known total, the text shows both sizes and the bar uses
						// toProgressUnits for both values, so they share one scale. The bar hides
						// once progress reaches max. With a total of 0 or less, only the
						// downloaded byte count is shown and the bar is left as it was.
						if (totalBytes > 0)
						{
							String progressDisplay = TimeFormatter.formatProgress(
									context,
									downloadedBytes,
									totalBytes,
									context.getString(R.string.downloading_x_of_y_bytesize)
							);
							setStatusText(progressDisplay);
							int progress = TimeFormatter.toProgressUnits(downloadedBytes);
							int max = TimeFormatter.toProgressUnits(totalBytes);
							if (downloadProgress == null)
							{
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							}
							if (downloadProgress != null)
							{
								downloadProgress.setMax(max);
								downloadProgress.setProgress(progress);
								int progressBarVisibility = View.VISIBLE;
								if (progress >= max)
								{
									progressBarVisibility = View.GONE;
								}
								downloadProgress.setVisibility(progressBarVisibility);
							}
						}
						else
						{
							setStatusText(
									TimeFormatter.formatByteCount(
											context,
											downloadedBytes,
											context.getString(R.string.downloading_x_bytesize)
									)
							);
						}
						updateDownloadMenuItems();
					}
				}
			}
			else if ("com.belrelia.audiobook.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFile()))
					{
						// Cancellation and errors from the downloader also hide the download bar;
						// the cache-service broadcasts for the same events do not.
						showCacheStatus(CacheItem.CacheStatus.CANCELLED);
						hideDownloadProgress();
						updateDownloadMenuItems();
					}
				}
			}
			else if ("com.belrelia.audiobook.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFile()))
					{
						String message = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0)
						{
							setStatusText(context.getString(R.string.error_message, message));
						}
						else
						{
							showCacheStatus(CacheItem.CacheStatus.ERROR);
						}
						hideDownloadProgress();
						updateDownloadMenuItems();
					}
				}
			}
		}
	}

	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
		{
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null)
		{
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Runs every 1000 ms through the seek bar's handler and reschedules itself only while the
	 * service is playing, so a pause ends the loop after one more update. onStop clears seekBar,
	 * so the next tick returns without rescheduling.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (seekBar != null)
			{
				if (audioService != null)
				{
					if (audioService.isPlaying() || audioService.isPaused())
					{
						boolean match = false;
						if (playlist != null)
						{
							Playlist audioServicePlaylist = audioService.getPlaylist();
							if (playlist.isSamePlaylist(audioServicePlaylist))
							{
								if (audioService.currentTrackIndex == trackIndex)
								{
									match = true;
								}
							}
						}
						// The bar is moved only when this track is loaded, but the loop keeps
						// running while the service plays any track of any playlist.
						if (match)
						{
							int audioServicePosition = audioService.getPosition();
							if (audioServicePosition > 0)
							{
								seekBar.setProgress(audioServicePosition);
								String timeDisplay = TimeFormatter.formatTime(audioServicePosition);
								setCurrentTime(timeDisplay);
							}
							else
							{
								seekBar.setProgress(0);
								String timeDisplay = "0:00";
								setCurrentTime(timeDisplay);
							}
						}
						if (audioService.isPlaying())
						{
							seekBar.postDelayed(Podcast_1586766228_0fd09c17d9_Episode.this.progressUpdater, 1000);
						}
					}
				}
			}
		}
	};

	@Override
	protected String getActivityTitleForAnalytics()
	{
		// The same string resource is the toolbar title set in onCreate.
		String activityTitle = getString(R.string.Podcast_1586766228_0fd09c17d9_activity_title);
		return activityTitle;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		String activityTitle = "Podcast Episode";
		return activityTitle;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent activity class names come from the activity_000_classes string array
		// resource.
		String[] parentClassNamesArray = getResources().getStringArray(R.array.activity_000_classes);
		return parentClassNamesArray;
	}

	@Override
	protected boolean isDetailActivity()
	{
		boolean detailActivity = true;
		return detailActivity;
	}

	@Override
	protected boolean isParentReachable()
	{
		boolean parentReachable = parentChecker.isReachable(this, "material");
		return parentReachable;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		boolean enabled = true;
		return enabled;
	}

	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// handled stays true for every id listed here; only unknown ids defer to the base class.
		// usesStandardHandler marks the play-type actions that call getActivityTitleForAnalytics
		// afterwards.
		boolean handled = true;
		boolean usesStandardHandler = false;
		Intent intent;
		switch (item.getItemId())
		{
			case MENU_ITEM_PLAY_AND_DOWNLOAD:
			{
				if (playlist != null)
				{
					AudioItem currentAudioItem = playlist.getItem(trackIndex);
					if (currentAudioItem != null)
					{
						// Each autoplay PendingIntent gets a fresh request code from IdGenerator,
						// because the platform treats PendingIntents that differ only in extras as
						// the same one.
						int requestCode = IdGenerator.next();
						PendingIntent autoplayIntent = Podcast_1586766228_0fd09c17d9.buildPlayPendingIntent(this, playlist, trackIndex, currentAudioItem.title, requestCode);
						if (cacheService != null)
						{
							// With the cache service bound the download is requested directly.
							// Otherwise an equivalent DOWNLOAD intent with autoplay set is sent,
							// which also starts the service.
							cacheService.download(getCurrentFile(), false, true, autoplayIntent);
						}
						else
						{
							intent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD");
							intent.setClass(getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentFile());
							intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", true);
							intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(intent);
						}
						usesStandardHandler = true;
					}
				}
				break;
			}
			case MENU_ITEM_DOWNLOAD:
			{
				if (cacheService != null)
				{
					cacheService.download(getCurrentFile(), false);
				}
				else
				{
					intent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD");
					intent.setClass(getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", false);
					startService(intent);
				}
				break;
			}
			case MENU_ITEM_CANCEL_DOWNLOAD:
			{
				if (cacheService != null)
				{
					cacheService.cancelDownload(getCurrentFile());
				}
				break;
			}
			case MENU_ITEM_STREAM:
			{
				play(PlayerType.STREAM);
				usesStandardHandler = true;
				break;
			}
			case MENU_ITEM_PLAY:
			{
				play(playMode);
				usesStandardHandler = true;
				break;
			}
			case MENU_ITEM_PAUSE:
			{
				if (isCurrentTrackLoaded())
				{
					pause();
				}
				break;
			}
			case MENU_ITEM_STOP:
			{
				if (isCurrentPlaylist())
				{
					intent = new Intent("com.belrelia.audiobook.audio.action.STOP");
					intent.setClass(getApplicationContext(), AudioService.class);
					startService(intent);
				}
				break;
			}
			case MENU_ITEM_REWIND:
			{
				// isCurrentPlaylist guarantees a bound service. The service seeks to 0, and the
				// saved progress of the playlist's current item is cleared. The visible bar resets
				// only when the shown track is the loaded one.
				if (isCurrentPlaylist())
				{
					audioService.seekTo(0);
					if (cacheService != null)
					{
						if (playlist != null)
						{
							AudioItem currentAudioItem = playlist.getCurrentItem();
							if (currentAudioItem != null)
							{
								cacheService.setProgress(currentAudioItem.uri, 0);
							}
						}
					}
					if (getSeekBar() != null)
					{
						if (isCurrentTrackLoaded())
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				break;
			}
			case MENU_ITEM_DELETE:
			{
				if (cacheService != null)
				{
					cacheService.deleteCache(getCurrentFile());
				}
				else
				{
					intent = new Intent("com.belrelia.audiobook.AudioCache.action.DELETE");
					intent.setClass(getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				break;
			}
			default:
			{
				handled = super.onContextItemSelected(item);
			}
		}
		if (usesStandardHandler)
		{
			getActivityTitleForAnalytics();
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast_1586766228_0fd09c17d9_activity_title);
		// The stub is replaced by the episode_controls layout. NO_ID keeps the inflated root's own
		// id instead of overriding it. If inflation yields no view, the stub is hidden.
		ViewStub musicControlsView = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsView != null)
		{
			musicControlsView.setLayoutResource(R.layout.episode_controls);
			musicControlsView.setInflatedId(View.NO_ID);
			View inflatedView = musicControlsView.inflate();
			if (inflatedView == null)
			{
				musicControlsView.setVisibility(View.GONE);
			}
		}
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			// Long-pressing play, pause or the button container opens the audio context menu built
			// in onCreateContextMenu.
			registerForContextMenu(playButton);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}
		if (analyticsId == -1)
		{
			analyticsId = AppUtils.getActivityId(Podcast_1586766228_0fd09c17d9_Episode.this, "com.belrelia.audiobook.Podcast_1586766228_0fd09c17d9");
		}
		if (savedInstanceState != null)
		{
			// The restored index takes effect in onStart, which shows the track whenever
			// trackIndex is not -1.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null)
			{
				if (trackIndex != -1)
				{
					showTrack(trackIndex);
				}
			}
		}
		if (playlist != null)
		{
			if (trackIndex == -1)
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					playlist = Podcast_1586766228_0fd09c17d9_PlaylistManager.getCurrentPlaylist();
					showTrack(newTrackIndex);
				}
			}
		}
		LinearLayout adContentView = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adContentView);
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 resolves the tint from the toolbar theme; onToolbarSwatchReady may later apply a
		// swatch color.
		applyTextColor(-1);
	}

	private void applyTextColor(int color)
	{
		// -1 means the text color is taken from the toolbar theme
		if (color == -1)
		{
			int textColorAttribute = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			// If the attribute does not resolve, the field keeps its previous value and that value
			// is applied below.
			if (textColorAttribute != 0)
			{
				int textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, textColorAttribute));
				this.textColor = textColor;
			}
		}
		else
		{
			this.textColor = color;
		}
		ImageView playImageView = (ImageView) findViewById(R.id.play);
		if (playImageView != null)
		{
			// SRC_IN makes the play and pause icons take the text color while keeping their
			// shapes.
			playImageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
		if (pauseImageView != null)
		{
			pauseImageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(textColor);
		}
		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null)
		{
			textView.setTextColor(textColor);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(textColor);
		}
		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null)
		{
			textView.setTextColor(textColor);
		}
		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null)
		{
			textView.setTextColor(textColor);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null)
		{
			return;
		}
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		int itemId;
		int itemType;
		// Beyond the header, items are added only when the cache service is bound and a playlist
		// exists.
		if (cacheService != null)
		{
			if (playlist != null)
			{
				boolean cacheableFile = false;
				AudioItem currentAudioItem = playlist.getItem(trackIndex);
				if (currentAudioItem != null)
				{
					if (currentAudioItem.isRemote())
					{
						boolean cached = cacheService.isDownloaded(getCurrentFile());
						if (!cached)
						{
							cacheableFile = true;
						}
					}
				}
				// For a remote file not yet downloaded, the menu offers: download entries while
				// downloadable, cancel while queued or downloading, and stream unless the file is
				// streaming, downloading, downloaded, playing or paused. Pause appears while this
				// track plays, and stop while it plays or is paused.
				if (cacheableFile)
				{
					if (downloadsEnabled)
					{
						boolean downloadable = isDownloadable(getCurrentFile());
						if (downloadable)
						{
							itemId = MENU_ITEM_PLAY_AND_DOWNLOAD;
							itemType = R.string.audio_context_menu_download_and_play;
							addMenuItem(menu, itemId, itemType);
							itemId = MENU_ITEM_DOWNLOAD;
							itemType = R.string.audio_context_menu_download;
							addMenuItem(menu, itemId, itemType);
						}
					}
					boolean queuedOrDownloading = isQueuedOrDownloading(getCurrentFile());
					if (queuedOrDownloading)
					{
						itemId = MENU_ITEM_CANCEL_DOWNLOAD;
						itemType = R.string.audio_context_menu_cancel_download;
						addMenuItem(menu, itemId, itemType);
					}
					boolean streamable = false;
					if (cacheService != null)
					{
						CacheItem.CacheStatus jobStatus = cacheService.getStatus(getCurrentFile());
						if (jobStatus != CacheItem.CacheStatus.STREAMING && jobStatus != CacheItem.CacheStatus.DOWNLOADING && jobStatus != CacheItem.CacheStatus.DOWNLOADED && jobStatus != CacheItem.CacheStatus.PLAYING && jobStatus != CacheItem.CacheStatus.PAUSED)
						{
							streamable = true;
						}
					}
					if (streamable)
					{
						itemId = MENU_ITEM_STREAM;
						itemType = R.string.audio_context_menu_stream;
						addMenuItem(menu, itemId, itemType);
					}
					if (isCurrentTrackLoaded())
					{
						if (audioService.isPlaying())
						{
							itemId = MENU_ITEM_PAUSE;
							itemType = R.string.audio_context_menu_pause;
							addMenuItem(menu, itemId, itemType);
						}
					}
					if (isCurrentTrackLoaded())
					{
						if (audioService.isPlaying() || audioService.isPaused())
						{
							itemId = MENU_ITEM_STOP;
							itemType = R.string.audio_context_menu_stop;
							addMenuItem(menu, itemId, itemType);
						}
					}
				}
				else
				{
					// In this branch isCurrentTrackLoaded returns false, so Play is always added
					// and the service is never dereferenced.
					if (audioService == null)
					{
						if (!(isCurrentTrackLoaded() && audioService.isPlaying()))
						{
							itemId = MENU_ITEM_PLAY;
							itemType = R.string.audio_context_menu_play;
							addMenuItem(menu, itemId, itemType);
						}
					}
					else
					{
						if (!(isCurrentTrackLoaded() && audioService.isPlaying()))
						{
							itemId = MENU_ITEM_PLAY;
							itemType = R.string.audio_context_menu_play;
							addMenuItem(menu, itemId, itemType);
						}
						if (isCurrentTrackLoaded() && audioService.isPlaying())
						{
							itemId = MENU_ITEM_PAUSE;
							itemType = R.string.audio_context_menu_pause;
							addMenuItem(menu, itemId, itemType);
						}
						if (isCurrentTrackLoaded() && (audioService.isPlaying() || audioService.isPaused()))
						{
							itemId = MENU_ITEM_STOP;
							itemType = R.string.audio_context_menu_stop;
							addMenuItem(menu, itemId, itemType);
						}
					}
				}
				// Rewind appears only when the bar is past zero; the seekBar field is used as it
				// stands, without a fresh lookup.
				if (seekBar != null)
				{
					if (seekBar.getProgress() > 0)
					{
						itemId = MENU_ITEM_REWIND;
						itemType = R.string.audio_context_menu_rewind;
						addMenuItem(menu, itemId, itemType);
					}
				}
				// Delete is offered for any downloaded file, remote check aside.
				boolean cached = cacheService.isDownloaded(getCurrentFile());
				if (cached)
				{
					itemId = MENU_ITEM_DELETE;
					itemType = R.string.audio_context_menu_delete;
					addMenuItem(menu, itemId, itemType);
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		// The four item references are kept so the update methods can change visibility outside
		// menu callbacks; they are replaced each time the menu is inflated.
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		// When share is enabled, it is forced into the action bar with its icon; when disabled, it
		// is removed from the menu.
		if (shareEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The inflater is passed to the base class along with the menu so it can add its own
		// items.
		boolean handled = super.onCreateOptionsMenu(inflater, menu, true);
		return handled;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// The ad is loaded into the same container that onCreate uses.
		LinearLayout adContentView = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adContentView);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		// The new intent replaces the stored one so later getIntent calls see it. The manager's
		// current playlist replaces this screen's only if it is non-null, and a track is shown
		// only when TRACK_INDEX is present.
		if (intent != null)
		{
			setIntent(intent);
			Playlist newPlaylist = Podcast_1586766228_0fd09c17d9_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null)
			{
				playlist = newPlaylist;
			}
			int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (newTrackIndex != -1)
			{
				showTrack(newTrackIndex);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				int currentTrackIndex;
				if (playlist != null)
				{
					// A playlist with no current track gives -1, which shows a toast instead of
					// jumping.
					currentTrackIndex = playlist.getCurrentIndex();
					if (currentTrackIndex != -1)
					{
						showTrack(currentTrackIndex);
					}
					else
					{
						Toast.makeText(
								Podcast_1586766228_0fd09c17d9_Episode.this,
								R.string.no_current_track,
								Toast.LENGTH_LONG
						).show();
					}
				}
				else
				{
					Toast.makeText(
							Podcast_1586766228_0fd09c17d9_Episode.this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG
					).show();
				}
				return true;
			case R.id.download:
				if (cacheService != null)
				{
					cacheService.download(getCurrentFile(), false);
				}
				else
				{
					intent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD");
					intent.setClass(getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case R.id.delete:
				if (cacheService != null)
				{
					cacheService.deleteCache(getCurrentFile());
				}
				else
				{
					intent = new Intent("com.belrelia.audiobook.AudioCache.action.DELETE");
					intent.setClass(getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;
			case R.id.cancel_download:
				if (cacheService != null)
				{
					cacheService.cancelDownload(getCurrentFile());
				}
				return true;
			case R.id.share:
			{
				// Without a playlist the shared text is just the activity title. When the playlist
				// has no item at trackIndex, the text becomes empty.
				String title = getTitle().toString();
				if (playlist != null)
				{
					String shareText = "";
					AudioItem currentAudioItem = playlist.getItem(trackIndex);
					if (currentAudioItem != null)
					{
						String itemTitle = currentAudioItem.title;
						String itemAuthor = currentAudioItem.artist;
						String itemSource = currentAudioItem.album;
						String itemDate = currentAudioItem.date;
						Date trackDate;
						boolean author = itemAuthor != null && itemAuthor.length() > 0;
						boolean source = itemSource != null && itemSource.length() > 0;
						boolean date = itemDate != null && itemDate.length() > 0;
						// Details go in parentheses after the title: artist, album and a short
						// parsed date, in that order, joined by commas. For example, title Episode
						// 5, artist Host, album Show and a parseable date give "Episode 5 (Host,
						// Show, date) " followed by the uri.
						if (author || source || date)
						{
							String details = itemTitle + " (";
							if (author)
							{
								details += itemAuthor;
								if (source)
								{
									details += ", " + itemSource;
								}
								if (date)
								{
									trackDate = DateParser.parse(itemDate);
									if (trackDate != null)
									{
										details += ", " + DateUtils.formatDateTime(
												this,
												trackDate.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL
										);
									}
								}
							}
							else if (source)
							{
								details += itemSource;
								if (date)
								{
									trackDate = DateParser.parse(itemDate);
									if (trackDate != null)
									{
										details += ", " + DateUtils.formatDateTime(
												this,
												trackDate.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL
										);
									}
								}
							}
							else if (date)
							{
								Date episodeDate = DateParser.parse(itemDate);
								if (episodeDate != null)
								{
									details += DateUtils.formatDateTime(
											this,
											episodeDate.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL
									);
								}
							}
							itemTitle = details + ")";
						}
						shareText = itemTitle + " " + currentAudioItem.uri;
					}
					title = shareText;
				}
				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				startActivity(intent);
				return true;
			}
			case R.id.rewind:
				// Unlike the context-menu rewind, this requires the shown track to be loaded, not
				// just the same playlist.
				if (isCurrentTrackLoaded())
				{
					audioService.seekTo(0);
					if (cacheService != null)
					{
						if (playlist != null)
						{
							AudioItem currentAudioItem = playlist.getCurrentItem();
							if (currentAudioItem != null)
							{
								cacheService.setProgress(currentAudioItem.uri, 0);
							}
						}
					}
					if (getSeekBar() != null)
					{
						if (isCurrentTrackLoaded())
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;
			case R.id.stop:
				if (isCurrentPlaylist())
				{
					intent = new Intent("com.belrelia.audiobook.audio.action.STOP");
					intent.setClass(getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			default:
				boolean handled = super.onOptionsItemSelected(item);
				return handled;
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Recomputes the visibility from scratch on every menu preparation. The goto item
		// additionally requires a current index other than -1.
		if (gotoCurrentTrackItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean match = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				boolean visible = match && currentTrackIndex != -1 && currentTrackIndex != trackIndex;
				gotoCurrentTrackItem.setVisible(visible);
			}
			else
			{
				gotoCurrentTrackItem.setVisible(false);
			}
		}
		// The download items are shown only when downloadsEnabled is set, the cache service is
		// bound and a playlist exists; otherwise all three are hidden.
		if (downloadsEnabled && cacheService != null && playlist != null)
		{
			String currentFile = getCurrentFile();
			boolean cacheableFile = false;
			AudioItem currentAudioItem = playlist.getItem(trackIndex);
			if (currentAudioItem != null)
			{
				if (currentAudioItem.isRemote())
				{
					boolean cached = cacheService.isDownloaded(currentFile);
					if (!cached)
					{
						cacheableFile = true;
					}
				}
			}
			if (downloadItem != null)
			{
				boolean visible = false;
				if (cacheableFile)
				{
					visible = isDownloadable(currentFile);
				}
				downloadItem.setVisible(visible);
			}
			if (cancelDownloadItem != null)
			{
				boolean visible = false;
				if (cacheableFile)
				{
					// Cancel is offered for queued as well as downloading files here.
					visible = isQueuedOrDownloading(currentFile);
				}
				cancelDownloadItem.setVisible(visible);
			}
			if (deleteItem != null)
			{
				boolean visible = false;
				boolean cached = cacheService.isDownloaded(getCurrentFile());
				if (cached)
				{
					visible = true;
				}
				deleteItem.setVisible(visible);
			}
		}
		else
		{
			if (downloadItem != null)
			{
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null)
			{
				deleteItem.setVisible(false);
			}
		}
		boolean success = super.onPrepareOptionsMenu(menu);
		return success;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// Stored after the base state so onCreate can read it back under the same "Track" key.
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// The playlist comes from the playlist manager only when the screen does not already hold
		// one, for example one adopted from the service or set by onNewIntent.
		if (playlist == null)
		{
			playlist = Podcast_1586766228_0fd09c17d9_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null)
		{
			int newTrackIndex = -1;
			// A restored or previously shown index wins over the intent's TRACK_INDEX; the intent
			// is consulted only when trackIndex is still -1.
			if (trackIndex != -1)
			{
				newTrackIndex = trackIndex;
				showTrack(newTrackIndex);
			}
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (newTrackIndex != -1)
					{
						showTrack(newTrackIndex);
					}
				}
			}
		}
		playMode = PodcastPreferences.getPlayerType(this);
		// The playback service is bound, not started, with the START action and player type 2. The
		// flag check prevents a second bind while one is pending or connected.
		if (!this.audioServiceBound && !this.audioServiceBinding)
		{
			audioServiceBinding = true;
			Intent serviceIntent = new Intent("com.belrelia.audiobook.audio.action.START");
			serviceIntent.setClass(getApplicationContext(), AudioService.class);
			serviceIntent.putExtra(
					"com.belrelia.audiobook.extra.PLAYER_TYPE",
					2
			);
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is both started and bound, with BIND_IMPORTANT. When the binding
		// survived, the cache files are re-merged and reselected instead.
		if (!cacheServiceBound && !cacheServiceStarted)
		{
			cacheServiceStarted = true;
			Intent serviceIntent = new Intent("com.belrelia.audiobook.AudioCache.action.START");
			serviceIntent.setClass(getApplicationContext(), AudioCacheService.class);
			startService(serviceIntent);
			bindService(serviceIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else
		{
			if (cacheServiceBound)
			{
				if (cacheService != null)
				{
					cacheService.mergeAndDelete("audio_cache.dat");
					cacheService.selectCache("Podcast_1586766228_0fd09c17d9_cache.dat");
				}
			}
		}
		// Each receiver is created and registered only when its field is null. onStop unregisters
		// it and clears the field, so each start registers it exactly once.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.belrelia.audiobook.broadcast.STATE_CHANGED");
			filter.addAction("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.belrelia.audiobook.broadcast.POSITION_CHANGED");
			filter.addAction("com.belrelia.audiobook.broadcast.TRACK_CHANGED");
			filter.addAction("com.belrelia.audiobook.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (fileDownloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.belrelia.audiobook.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.belrelia.audiobook.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.belrelia.audiobook.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.belrelia.audiobook.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}
		if (cacheServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.LOADED");
			filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.DELETED");
			filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new AudioCacheServiceReceiver();
			if (cacheServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
			}
		}
		// Usually runs before the services connect, so it only looks up the bar; the connection
		// callbacks call it again.
		setupSeekBar();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Passes the bound cache service instance, which is null when the service never connected.
		AudioCacheService.requestSave(
				Podcast_1586766228_0fd09c17d9_Episode.this,
				cacheService
		);
		if (audioServiceBound || audioServiceBinding)
		{
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
			audioService = null;
		}
		if (cacheServiceBound)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceStarted = false;
			cacheService = null;
		}
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (cacheServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}
		// The blink starts again on the next start once the service reconnects paused.
		stopBlinking();
		// Clearing the cached views forces fresh lookups after a restart and stops the progress
		// runnable at its next tick.
		statusText = null;
		seekBar = null;
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
	{
		// -1 means no swatch color, so the backgrounds are left as they are. The text color is
		// still forwarded, and a -1 there makes applyTextColor use the theme.
		if (color != -1)
		{
			toolbarColor = color;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
			LinearLayout episodeHeaderView = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeHeaderView != null)
			{
				episodeHeaderView.setBackgroundColor(toolbarColor);
			}
		}
		applyTextColor(textColor);
	}

	@Override
	protected void setContentView()
	{
		// Inflates audio_episode_main, the layout whose views every findViewById call in this
		// class resolves against.
		setContentView(R.layout.audio_episode_main);
	}
}
