/*
 * Shows one episode of a podcast playlist with play and pause controls, a seek bar, a status line
 * and download options, and keeps them in step with a bound playback service and a bound download
 * cache service. onStart chooses the playlist and track index, binds both services and registers
 * three local broadcast receivers; onStop saves the cache, unbinds and unregisters, so every path
 * that touches audioService or cacheService has to cope with null outside that window. Service
 * callbacks, broadcasts and user actions all feed a small set of helpers that read the shared
 * fields playlist and trackIndex: loadTrack, syncWithService, updateSeekBar, showStatus and
 * updateMenuItems. Playback commands go to the audio service as intents. Downloads go straight to
 * the cache service when it is bound, or as start intents when it is not, and the cache service
 * also keeps the saved playback position for each file.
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

public class Podcast_1586766871_87c9abcef7_Episode extends AndromoActivity
{
	/**
	 * Static switch read by the context menu and onPrepareOptionsMenu. When it is false, the
	 * download, cancel and delete options menu items are hidden, and the two download entries are
	 * left out of the context menu.
	 */
	private static boolean downloadEnabled = true;

	/**
	 * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
	 * can be reached under the "material" key.
	 */
	private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();
	
	/**
	 * -1 means the id has not been looked up yet; onCreate resolves it once from the podcast
	 * activity name, and loadTrack passes it to AppUtils.getActivityName.
	 */
	int		analyticsId = -1;
	/**
	 * Index into playlist of the episode on screen, or -1 before loadTrack has accepted an index
	 * that has an item. onSaveInstanceState stores it under "Track", and onStart reloads it before
	 * the intent's TRACK_INDEX is considered. Most checks compare it with
	 * audioService.currentTrackIndex to decide whether service updates apply to this screen.
	 */
	private int trackIndex = -1;

	/*
	 * Utilities 
	 */
	private Playlist		playlist;
	
	/**
	 * Filled by onCreateOptionsMenu and null until the menu is inflated, so updateMenuItems,
	 * updateGotoMenuItem and onPrepareOptionsMenu check each one before use.
	 */
	private MenuItem		gotoCurrentMenuItem;
	private MenuItem		downloadMenuItem;
	private MenuItem		cancelDownloadMenuItem;
	private MenuItem		deleteMenuItem;

	/**
	 * View references are looked up lazily with findViewById the first time a helper needs them.
	 * onStop clears statusText and seekBar so they are looked up again after a restart.
	 */
	private TextView		timeCurrent;
	private SeekBar			seekBar;
	private TextView		statusText;
	private TextView		timeTotal;
	private ProgressBar		downloadProgress;
	private ImageButton		pauseButton;
	private ImageButton		playButton;

	/**
	 * STREAM until onStart replaces it with the saved preference; the play button passes it to
	 * playWithType, where it only matters for a remote file that is not cached yet.
	 */
	private PlayerType		playerType = PlayerType.STREAM;
	
	private LocalBroadcastManager	localBroadcastManager;

	/**
	 * While false, onCreateOptionsMenu removes the share item from the inflated menu.
	 */
	private boolean 		showShareOption = false;

	/**
	 * Main-thread handler (created with the activity) used to post the delayed status reset after
	 * a cached file is deleted.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Tint for the play and pause icons and the player text views. applyToolbarColor overwrites it
	 * with the toolbar text color, and keeps this initial value only when the theme attribute
	 * cannot be resolved.
	 */
	private int playerColor = -536870913;

	/**
	 * Single instances, so updateControls can swap buttonsView's click handler between play and
	 * pause without creating new listeners.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();

	private PauseClickListener pauseClickListener = new PauseClickListener();

	private View buttonsView;

	/**
	 * Background color last received in onToolbarSwatchReady, applied to the controls area and the
	 * episode header.
	 */
	private int toolbarSwatchColor;

	/**
	 * Plays the shown track with the preferred player type, then calls
	 * getActivityTitleForAnalytics, whose result is not used here.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			playWithType(playerType);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Pauses only when the shown track is the one the audio service is on; see pausePlayback.
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			pausePlayback();
		}
	}
	
	/**
	 *  AudioService 
	 */
	private AudioService audioService;
	
	/**
	 * True only after onServiceConnected received a live service instance; cleared by
	 * onServiceDisconnected and onStop.
	 */
	private boolean audioServiceBound = false;
	
	/**
	 * Set when bindService is called, so onStart does not bind a second time while a connection is
	 * pending; onStop unbinds when either flag is set.
	 */
	private boolean audioServiceBinding = false;
	
	/**
	 * Reconciles this screen's playlist with the one the audio service already holds, then
	 * refreshes the seek bar, menu and blink state.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		
		// The binder carries a reference to the service; the service instance is taken from it by
		// calling get().
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// Bound to the service, get its instance from the binder
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

			// A cleared reference leaves audioServiceBound false. audioServiceBinding stays true,
			// so onStop still unbinds.
			if (audioService == null) {
				return;
			}
			
			audioServiceBound = true;

			// Run first so the seek bar reflects the service's position and duration before the
			// playlist decisions below.
			updateSeekBar();
			
			if (playlist != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				// The service has no tracks: hand it this playlist and tag it with player type 2,
				// the same value this screen sends in its play intents and expects in
				// STATE_CHANGED broadcasts.
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					// Start playlist in audio service
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else if (playlist.isSamePlaylist(currentPlaylist)) {
					// They were already linked, use that one
					playlist = currentPlaylist;
				} else {
					// A different playlist is loaded in the service. It is kept while it is
					// preparing, playing or paused, so opening this screen does not interrupt
					// other playback; in any other state this screen's playlist replaces it.
					switch (currentPlaylist.state) {
					case Preparing:
					case Playing:
					case Paused:
						break;
					default:
						// Start playlist in audio service
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				// Makes onPrepareOptionsMenu run again, now that the service is known, so the
				// go-to-current item and download items are recomputed.
				supportInvalidateOptionsMenu();
				
				// When this screen's track is the paused current item, the paused time blinks
				// (startBlink starts the blink).
				if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
					// This is the track to show
					AudioItem audioItem = playlist.getCurrentItem();
					// Blinks only when the service's current item is the same file as the
					// playlist's current item, not just the same index.
					if (audioItem != null) {
						boolean playingCurrentFile = audioItem.isSameAs(audioService.getCurrentItem());
						if (playingCurrentFile) {
							// Blink the paused time
							startBlink();
						}
					}
				}
			} else {
				// Without a playlist of its own, the screen adopts the service's playlist only
				// when it has tracks, was started with player type 2 and belongs to this screen.
				// Ownership means the class name equals activityClassName or contains ownerName as
				// a substring. In that case the service's current track is shown.
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist != null && currentPlaylist.size() > 0) {
					if (audioService.getPlayerType() == 2) {
						String thisClassName = Podcast_1586766871_87c9abcef7_Episode.this.getClass().getName();
						if (thisClassName.equals(currentPlaylist.activityClassName) || thisClassName.contains(currentPlaylist.ownerName)) {
							// Show the info
							playlist = currentPlaylist;
							loadTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Runs when the connection is lost; clearing the reference makes every later service
			// check treat playback as unavailable until the next bind.
			audioServiceBound = false;
			audioService = null;
		}

	};
	
	/**
	 *  CacheService 
	 */
	private AudioCacheService cacheService;
	
	private boolean cacheBound = false;
	
	private boolean cacheBinding = false;
	
	/**
	 * On connect, selects this podcast's cache file, then shows the saved status and position of
	 * the shown track.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// Bound to the service, get its instance from the binder
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			
			// Set even when the reference turns out to be cleared, so onStop still unbinds this
			// connection.
			cacheBound = true;

			if (cacheService == null) {
				return;
			}
			
			// Make sure cache is loaded
			cacheService.mergeAndDelete("audio_cache.dat");
			// Same two calls, in the same order, as onStart makes when the service is already
			// bound; AudioCacheServiceReceiver reacts to LOADED only for these two file names.
			cacheService.selectCache("Podcast_1586766871_87c9abcef7_cache.dat");

			if (playlist != null) {
				// Uses trackIndex, so nothing is shown until a track has been loaded; getItem
				// returning null skips the status refresh.
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					// Refresh status
					refreshCacheStatus(audioItem.uri);
					
					// When the audio service is on this very track, the seek bar is driven by the
					// service through updateSeekBar, so the saved position must not overwrite it.
					boolean playingCurrentFile = false;
					
					if (audioService != null) {
						Playlist currentPlaylist = audioService.getPlaylist();
						if (playlist.isSamePlaylist(currentPlaylist) && audioService.currentTrackIndex == trackIndex) {
							playingCurrentFile = true;
						}
					}
					
					if (!playingCurrentFile) {
						// Restore the last playback position
						restoreDownloadProgress(audioItem.uri);
					}
				}
				// The cache service now answers isDownloaded and getStatus, so the download,
				// cancel and delete items can be decided.
				updateMenuItems();
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheService = null;
		}

	};
	
	/**
	 * Prefers the cache service's status and falls back to defaultValue when the service is
	 * missing or reports NONE. For example, a downloaded file that is playing shows DOWNLOADED,
	 * while a file the cache does not know shows the PLAYING default.
	 */
	private CacheItem.CacheStatus resolveCacheStatus(String file, CacheItem.CacheStatus defaultValue) {
		CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.NONE;

		if (cacheService != null) {
			cacheStatus = cacheService.getStatus(file);
		}
		
		if (cacheStatus == CacheItem.CacheStatus.NONE) {
			cacheStatus = defaultValue;
		}
		
		return cacheStatus;
	}

	/*
	 * Status blinker
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		// Each tick flips the time text between visible and invisible; BlinkTimer decides when
		// ticks happen, and stopBlink restores visibility.
		@Override
		public final void run() {
			// Blink the current time text
			if (timeCurrent != null) {
				timeCurrent.setVisibility(statusVisible? View.VISIBLE: View.INVISIBLE);
				statusVisible = !statusVisible;
			}
		}
	});

	/**
	 * Visibility applied on the next blink tick; toggled after every tick.
	 */
	private boolean statusVisible;

	/**
	 * Polls the service position once a second while it plays. The self-repost happens only while
	 * isPlaying is true, so after a pause or stop the loop ends at its next run.
	 */
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public final void run() {
			if (seekBar != null && audioService != null) {
				boolean playingCurrentFile = audioService.isPlaying() || audioService.isPaused();
				
				// Paused still counts, so the last position is shown once more after pausing.
				if (playingCurrentFile) {
					boolean isCurrentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isCurrentTrack = isCurrentPlaylist && audioService.currentTrackIndex == trackIndex;

					// Only the service's current track of the same playlist moves this screen's
					// bar; other tracks are left at their saved position.
					if (isCurrentTrack) {
						int	currentPosition = audioService.getPosition();
						// A position of zero or less is shown as the start, "0:00".
						if (currentPosition > 0) {
							seekBar.setProgress(currentPosition);
							setCurrentTime(TimeFormatter.formatTime(currentPosition));
						} else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
					
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekBarUpdater, 1000);
					}
				}
			}
		}
	};

	
	/**
	 *  AudioServiceReceiver class
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Handles playback broadcasts. For state changes, only those from player type 2, for this
		 * playlist's current track, with that track on screen, drive the controls; every other
		 * case resets the screen to its idle look.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.belrelia.audiobook.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.belrelia.audiobook.extra.STATE");
				int ownerPlayerType = intent.getIntExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 0);
				
				AudioItem audioItem = intent.getParcelableExtra("com.belrelia.audiobook.extra.CURRENT_ITEM");
				
				// Another player type, no playlist or no item in the broadcast: show the saved
				// position with a play button and a steady time.
				if (ownerPlayerType != 2 || playlist == null || audioItem == null) {
					resetProgress();
					// resetProgress zeroes the bar first, and restoreDownloadProgress then applies
					// the saved position when it is above zero.
					restoreDownloadProgress(getCurrentFile());
					
					updateControls(false);

					stopBlink();
					
					return;
				}

				// Both checks are needed: the index must be the shown one, and the service's item
				// must be the same file as the playlist's current item.
				final boolean isCurrentTrack = playlist.getCurrentIndex() == trackIndex;
				final boolean isCurrentFile = audioItem.isSameAs(playlist.getCurrentItem());

				if (!isCurrentTrack || !isCurrentFile) {
					resetProgress();
					restoreDownloadProgress(getCurrentFile());
					
					updateControls(false);

					stopBlink();

					return;
				}
				
				// Enum.valueOf throws when the STATE extra is missing or is not a constant name.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

				updateControls(playbackState == AudioService.PlaybackState.Playing);

				CacheItem.CacheStatus status;
				
				// Playing restarts seek polling and ends the blink. Paused blinks the time.
				// Stopped clears the time. Each of these picks a status to show below.
				if (playbackState == AudioService.PlaybackState.Playing) {
					updateSeekBar();
					stopBlink();
					
					status = resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING);
				} else if (playbackState == AudioService.PlaybackState.Paused) {
					startBlink();
					status = CacheItem.CacheStatus.PAUSED;
				} else if (playbackState == AudioService.PlaybackState.Stopped) {
					resetProgress();
					
					stopBlink();

					status = resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED);
				} else if (playbackState == AudioService.PlaybackState.Preparing) {
					stopBlink();
					
					if (playlist != null) {
						audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isRemote()) {
							if (cacheService == null || !cacheService.isDownloaded(audioItem.uri)) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
					
					return;
				} else {
					// Any other state leaves the status text untouched.
					return;
				}
				
				showStatus(status);

				// The go-to-current menu item is only rechecked when playback starts.
				if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
					updateGotoMenuItem();
				}
			} else if ("com.belrelia.audiobook.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are applied only when the broadcast's file equals the shown
				// file; the position is also written to the cache so it survives leaving the
				// screen.
				String filename = intent.getStringExtra("com.belrelia.audiobook.extra.FILE");
				boolean isCurrentFile = isCurrentFile(filename);
				if (isCurrentFile) {
					final int seekPosition = intent.getIntExtra("com.belrelia.audiobook.extra.SEEK_POSITION", 0);
					// getSeekBar looks the bar up again if onStop cleared it.
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatTime(seekPosition));
					}
					
					if (cacheService != null) {
						cacheService.setProgress(filename, seekPosition);
					}
				}
			} else if ("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Not supported
			} else if ("com.belrelia.audiobook.broadcast.TRACK_CHANGED".equals(action)) {
				// Update the playing track
				final int newTrackIndex = intent.getIntExtra("com.belrelia.audiobook.extra.TRACK_INDEX", -1);
				// Follows the service to its new track when this screen's playlist is the active
				// one; the -1 default points at no item, so loadTrack ignores it.
				if (isPlaylistActive() && newTrackIndex != trackIndex) {
					loadTrack(newTrackIndex);
				}
			} else if ("com.belrelia.audiobook.broadcast.ERROR".equals(action)) {
				// The error status is shown only while the audio service is bound.
				if (audioService != null) {
					showStatus(CacheItem.CacheStatus.ERROR);
				}
			}
		}
		
	}
	
	/**
	 * FileDownloaderReceiver
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		/**
		 * Reflects download progress, cancellation and errors for the shown file. Broadcasts whose
		 * FROM_URI is missing, empty or for another file are ignored.
		 */
		@Override
		public void onReceive(final Context context, Intent intent) {
			
			String action = intent.getAction();
			
			if ("com.belrelia.audiobook.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");

				if (fromUri == null || fromUri.length() == 0 || !fromUri.equals(getCurrentFile())) {
					return;
				}

				long progress = intent.getLongExtra("com.belrelia.audiobook.extra.PROGRESS_BYTES", 0);
				long progressMax = intent.getLongExtra("com.belrelia.audiobook.extra.TOTAL_BYTES", 0);

				// With a known total, the text shows "x of y" and the bar shows progress. Both
				// byte counts go through the same toProgressUnits conversion, so the int bar gets
				// a matching value and maximum.
				if (progressMax > 0) {
					// We know the size of the download
					setStatusMessage(TimeFormatter.formatProgress(context, progress, progressMax, context.getString(R.string.downloading_x_of_y_bytesize)));

					// Show progress bar
					int progressUnits = TimeFormatter.toProgressUnits(progress);
					int maxUnits = TimeFormatter.toProgressUnits(progressMax);

					// showDownloadProgress hides the bar once progress reaches the maximum.
					showDownloadProgress(progressUnits, maxUnits);
					
				} else {
					// Unknown total (zero): only the byte count is shown, and the progress bar is
					// left as it was.
					setStatusMessage(TimeFormatter.formatByteCount(context, progress, context.getString(R.string.downloading_x_bytesize)));
				}

				// Update menu items
				updateMenuItems();
				
			} else if ("com.belrelia.audiobook.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
				
				if (fromUri == null || fromUri.length() == 0 || !fromUri.equals(getCurrentFile())) {
					return;
				}

				showStatus(CacheItem.CacheStatus.CANCELLED);

				// Remove progress bar, if any
				hideDownloadProgress();
				
				// Update menu items
				updateMenuItems();

			} else if ("com.belrelia.audiobook.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
				
				if (fromUri == null || fromUri.length() == 0 || !fromUri.equals(getCurrentFile())) {
					return;
				}

				String errorMessage = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					// The service's own message wins; an empty or missing message falls back to
					// the generic error label.
					setStatusMessage(context.getString(R.string.error_message, errorMessage));
				} else {
					showStatus(CacheItem.CacheStatus.ERROR);
				}
				
				// Remove progress bar, if any
				hideDownloadProgress();
				
				// Update menu items
				updateMenuItems();
			}

		}
	}

	private FileDownloaderReceiver	fileDownloaderReceiver;

	
	/**
	 * AudioCacheServiceReceiver 
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		/**
		 * Keeps status text, menu items and the saved position in step with cache events for the
		 * shown file; every action except LOADED is filtered by file.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			
			if ("com.belrelia.audiobook.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.belrelia.audiobook.extra.FILENAME");
				
				// LOADED only matters for the shared cache file and this podcast's file, the two
				// names selected when the service connects.
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast_1586766871_87c9abcef7_cache.dat"))) {
					// Update menu items
					updateMenuItems();
				}
			} else if ("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
				
				if (fromUri == null || fromUri.length() == 0 || !fromUri.equals(getCurrentFile())) {
					return;
				}

				// Update menu items
				updateMenuItems();
				
			} else if ("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
				
				if (fromUri == null || fromUri.length() == 0 || !fromUri.equals(getCurrentFile())) {
					return;
				}

				// The same handling serves a finished download and a file that was already cached.
				hideDownloadProgress();
				
				// Update menu items
				updateMenuItems();

				showStatus(CacheItem.CacheStatus.DOWNLOADED);
				
				// After a download, the live playback position is stored with the DOWNLOADED
				// status. Without the audio service on this track only the status is stored, so an earlier saved
				// position is kept.
				if (cacheService != null && playlist != null) {
					// -1 marks "no live position". isCurrentTrackPlaying already requires a bound
					// service on this track, so only then is the service position read and stored
					// with the DOWNLOADED status; otherwise only the status is set, keeping any
					// earlier saved position.
					int lastPosition = -1;
					if (isCurrentTrackPlaying()) {
						lastPosition = audioService.getPosition();
					}
					
					if (lastPosition != -1) {
						cacheService.setProgressAndStatus(fromUri, lastPosition, CacheItem.CacheStatus.DOWNLOADED);
					} else {
						cacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
					}
				}

			} else if ("com.belrelia.audiobook.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
				
				if (fromUri == null || fromUri.length() == 0 || !fromUri.equals(getCurrentFile())) {
					return;
				}

				// Shows the deleted message for a while before the real status returns.
				setStatusMessage(context.getString(R.string.status_deleted));
				
				// We need to reset after a few seconds
				if (handler != null) {
					// Delay of 4 × 1000 + 1000 / 2 = 4500 ms. The status is then recomputed:
					// playing, paused, or whatever the cache reports. If this runs after onStop,
					// both service fields are null and only updateMenuItems runs.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (audioService != null) {
								if (audioService.isPlaying()) {
									showStatus(CacheItem.CacheStatus.PLAYING);
								} else if (audioService.isPaused()) {
									showStatus(CacheItem.CacheStatus.PAUSED);
								} else if (cacheService != null) {
									showStatus(cacheService.getStatus(getCurrentFile()));
								}
							} else if (cacheService != null) {
								showStatus(cacheService.getStatus(getCurrentFile()));
							}

							// Update menu items
							updateMenuItems();
						}
					}, DateUtils.SECOND_IN_MILLIS * 4 + DateUtils.SECOND_IN_MILLIS / 2);
				}
				
				// Show toast
				Toast.makeText(Podcast_1586766871_87c9abcef7_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
			} else if ("com.belrelia.audiobook.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
				
				if (fromUri == null || fromUri.length() == 0 || !fromUri.equals(getCurrentFile())) {
					return;
				}

				// A cancelled download is reported by both this receiver and
				// FileDownloaderReceiver; both set the same CANCELLED status.
				showStatus(CacheItem.CacheStatus.CANCELLED);

				// Update menu items
				updateMenuItems();
			} else if ("com.belrelia.audiobook.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
				
				if (fromUri == null || fromUri.length() == 0 || !fromUri.equals(getCurrentFile())) {
					return;
				}

				String errorMessage = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					setStatusMessage(context.getString(R.string.error_message, errorMessage));
				} else {
					showStatus(CacheItem.CacheStatus.ERROR);
				}
				
				// Update menu items
				updateMenuItems();
			} else if ("com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String filename = intent.getStringExtra("com.belrelia.audiobook.extra.FILE");

				// STATUS_CHANGE carries the file under FILE rather than FROM_URI, with the same
				// empty and mismatch filtering.
				if (filename == null || filename.length() == 0 || !filename.equals(getCurrentFile())) {
					return;
				}

				final String status = intent.getStringExtra("com.belrelia.audiobook.extra.STATUS");
				if (status != null) {
					// Enum.valueOf throws for a STATUS value that is not a constant name; a null
					// status is skipped above.
					CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.valueOf(status);
					showStatus(cacheStatus);
					
					// Update menu items
					updateMenuItems();
				}
			}
		}
		
	}
	private AudioServiceReceiver	audioServiceReceiver;
	private AudioCacheServiceReceiver cacheServiceReceiver;

	public Podcast_1586766871_87c9abcef7_Episode() {
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Class names of the screens treated as this screen's parents, read from a string array
		// resource.
		return (getResources().getStringArray(R.array.activity_000_classes));
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	protected void setContentView() {
		// Called by the base activity to set this screen's layout; the controls stub inside it is
		// inflated in onCreate.
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public void onBackPressed()
	{
		// Finishes explicitly before the default back handling.
		finish();

		super.onBackPressed();
	}

	/**
	 * Handles the context menu ids added in onCreateContextMenu: 14 stream, 15 play with
	 * preference, 16 pause, 18 rewind, 17 stop, 11 download and play, 12 download, 13 cancel
	 * download, 19 delete. Cases that return true skip the analytics call at the end; only 14, 15
	 * and 11 reach it.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		
		switch (item.getItemId()) {
			case 14:
				// Streams regardless of the saved preference.
				playWithType(PlayerType.STREAM);
				break;
			case 15:
				playWithType(playerType);
				break;
			case 16:
				if (isCurrentTrackPlaying()) {
					pausePlayback();
				}
				return true;
			case 18:
				// Rewinds whenever the service holds this playlist, and resets the saved position
				// of the playlist's current item, which is not necessarily the shown track.
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					
					if (cacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							cacheService.setProgress(audioItem.uri, 0);
						}
					}
					
					// The on-screen bar is only zeroed when the shown track is the one the service
					// is on.
					if (getSeekBar() != null && isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			case 17:
				if (isPlaylistActive()) {
					// Stop goes through an intent rather than a direct call, so the service
					// handles it like other commands.
					intent = new Intent("com.belrelia.audiobook.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case 11:
			{
				// Nothing to download without a playlist or an item at trackIndex.
				if (playlist == null) {
					return true;
				}
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem == null) {
					return true;
				}
				
				// A fresh request code per request keeps each play PendingIntent distinct, since
				// the platform reuses a pending intent whose request code and intent match an
				// existing one.
				int requestCode = IdGenerator.next();
				
				// Handed to AudioService to play the element after it's downloaded
				PendingIntent autoplayIntent = Podcast_1586766871_87c9abcef7.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
				
				// Direct call when bound; otherwise the same request goes as a DOWNLOAD start
				// intent with AUTOPLAY and the play intent as extras.
				if (cacheService != null) {
					cacheService.download(getCurrentFile(), false, true, autoplayIntent);
				} else {
					intent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", true);
					intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY_INTENT", autoplayIntent);
					
					startService(intent);
				}
			}
				break;
			case 12:
				if (cacheService != null) {
					// Same as download and play, but without autoplay.
					cacheService.download(getCurrentFile(), false);
				} else {
					intent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case 13:
				if (cacheService != null) {
					// Cancelling needs the bound service; without it nothing happens.
					cacheService.cancelDownload(getCurrentFile());
				}
				return true;
			case 19:
				if (cacheService != null) {
					// Delete falls back to a DELETE start intent when the service is not bound.
					cacheService.deleteCache(getCurrentFile());
				} else {
					intent = new Intent("com.belrelia.audiobook.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentFile());
	
					startService(intent);
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
		
		getActivityTitleForAnalytics();

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The base class runs setContentView before the views below are looked up.
		super.onCreate(savedInstanceState);

		// All three receivers are registered with this local manager in onStart and removed in
		// onStop.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast_1586766871_87c9abcef7_activity_title);

		// Inflate the music controls
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			// NO_ID keeps the root id from episode_controls instead of giving the inflated view
			// the stub's id.
			controlsStub.setLayoutResource(R.layout.episode_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View view = controlsStub.inflate();
			// If inflation gives no view, the stub is hidden.
			if (view == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null) {
			// Buttons exist only after the stub is inflated. Registering them for the context menu
			// makes a long press open the play and download menu built in onCreateContextMenu.
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		
		if (buttonsView == null) {
			buttonsView = (View) findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		
		// Resolved once per instance; -1 means not yet looked up.
		if (analyticsId == -1) {
			analyticsId = AppUtils.getActivityId(this, "com.belrelia.audiobook.Podcast_1586766871_87c9abcef7");
		}

		if (savedInstanceState != null) {
			// Bundle.getInt returns 0 when the key is missing. The restored index is loaded in
			// onStart, once a playlist is known.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast_1586766871_87c9abcef7_PlaylistManager.getCurrentPlaylist();
				loadTrack(index);
			}
		}

		// Load ad
		final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);

		// A second ad request can come later through onDelayedAdLoad into the same layout.
		com.belrelia.audiobook.AdLoader.loadAd(this, layout);
		
		// Hardware volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 selects the toolbar theme's text color for the player controls.
		applyToolbarColor(-1);
	}

	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(contextMenu, v, menuInfo);

		if (contextMenu == null) {
			return;
		}
		
		contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

		// Show only when a cache service exists
		if (cacheService == null || playlist == null) {
			return;
		}

		AudioItem audioItem = playlist.getItem(trackIndex);
		// Local files, assets, missing items and already downloaded files cannot be downloaded, so
		// only play, pause and stop are offered.
		if (audioItem == null || !audioItem.isRemote() || cacheService.isDownloaded(getCurrentFile())) {
			// Not downloadable

			// - Play with player
			if (audioService == null) {
				// Not playing -- Show Play option
				if (!(isCurrentTrackPlaying() && audioService.isPlaying())) {
					addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
				}
			} else {
				// Show options based on player status
				
				// -- Show Play option when not playing
				if (!(isCurrentTrackPlaying() && audioService.isPlaying())) {
					addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
				}
				
				// -- Show Pause option only when playing
				if (isCurrentTrackPlaying() && audioService.isPlaying()) {
					addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
				}
				
				// -- Show Stop option only while playing or paused
				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
				}
			}
		} else {
			// Download entries need the switch on and a status that is not queued, downloading,
			// downloaded or playing.
			if (downloadEnabled && isDownloadable(getCurrentFile())) {
				// - Download and play
				addMenuItem(contextMenu, 11, R.string.audio_context_menu_download_and_play);
				
				// - Download
				addMenuItem(contextMenu, 12, R.string.audio_context_menu_download);
			}
			
			// Cancel is offered for queued as well as active downloads.
			if (isQueuedOrDownloading(getCurrentFile())) {
				// - Cancel download
				addMenuItem(contextMenu, 13, R.string.audio_context_menu_cancel_download);
			}

			// - Stream
			switch (getCacheStatus(getCurrentFile())) {
				case STREAMING:
				case DOWNLOADING:
				case DOWNLOADED:
				case PLAYING:
				case PAUSED:
					break;
				default:
					addMenuItem(contextMenu, 14, R.string.audio_context_menu_stream);
			}
			
			// -- Show Pause option only when playing
			if (isCurrentTrackPlaying() && audioService.isPlaying()) {
				addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
			}
			
			// -- Show Stop option only while playing or paused
			if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
			}
		}

		// Rewind needs a non-zero seek position; a bar cleared by onStop and not yet found again
		// hides it.
		if (seekBar != null && seekBar.getProgress() > 0) {
			// - Rewind
			addMenuItem(contextMenu, 18, R.string.audio_context_menu_rewind);
		}
		
		// -- Delete
		if (cacheService.isDownloaded(getCurrentFile())) {
			// Delete local file
			addMenuItem(contextMenu, 19, R.string.audio_context_menu_delete);
		}
	}

	/**
	 * Adds an item only when no item with that id exists, so an id already in the menu is not
	 * added twice.
	 */
	private static void addMenuItem(ContextMenu contextMenu, int menuItemId, int menuText) {

		if (contextMenu.findItem(menuItemId) == null) {
			contextMenu.add(0, menuItemId, 0, menuText);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		// The four items are cached so later state changes can toggle them without rebuilding the
		// menu.
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoCurrentMenuItem = menu.findItem(R.id.goto_current_track);
		downloadMenuItem = menu.findItem(R.id.download);
		cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
		deleteMenuItem = menu.findItem(R.id.delete);

		// The share item shows its icon on the toolbar only when sharing is enabled; otherwise it
		// is removed from the menu.
		if (showShareOption) {
			// Configure the share action
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Passes the inflater and menu to the base class's variant of this method.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		// Reloads the ad into the same layout used in onCreate.
		super.onDelayedAdLoad();

		final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);

		com.belrelia.audiobook.AdLoader.loadAd(this, layout);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
	}

	@Override
	public void onNewIntent(Intent newIntent)
	{
		// setIntent makes a later getIntent in onStart see this intent. The current playlist is
		// adopted before the index is applied, so the index refers to that playlist.
		if (newIntent != null) {
			setIntent(newIntent);

			// Get the current playlist
			Playlist currentPlaylist = Podcast_1586766871_87c9abcef7_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null) {
				playlist = currentPlaylist;
			}

			int index = newIntent.getIntExtra("TRACK_INDEX", -1);

			// -1 (no TRACK_INDEX extra) keeps the episode already on screen.
			if (index != -1) {
				loadTrack(index);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{

		switch (item.getItemId()) {
			case R.id.preferences: {
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
			}
				break;
			case R.id.goto_current_track:
				// Jumps to the playlist's current index; -1 means nothing has been played, which
				// is reported with a toast.
				if (playlist != null) {
					int playingTrackIndex = playlist.getCurrentIndex();
					if (playingTrackIndex != -1) {
						loadTrack(playingTrackIndex);
					} else {
						// No audio file is currently playing
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					// Playlist not available
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.download:
				if (cacheService != null) {
					// Toolbar download never autoplays, unlike context menu id 11.
					cacheService.download(getCurrentFile(), false);
				} else {
					Intent intent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", false);
					
					startService(intent);
				}
				break;
			case R.id.cancel_download:
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentFile());
				}
				break;
			case R.id.delete:
				if (cacheService != null) {
					cacheService.deleteCache(getCurrentFile());
				} else {
					Intent intent = new Intent("com.belrelia.audiobook.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentFile());
	
					startService(intent);
				}
				break;
			// Builds "title (details) uri" as text to share. Details are author, source and date,
			// in that order, joined by ", ", with the date formatted only if it parses. For
			// example, author "A", source "S" and an unparsable date give "T (A, S) uri".
			case R.id.share:
			{
				String shareSubject = "";
				String subjectInfo = "";

				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					
					if (audioItem != null) {
						String title = audioItem.title;
						String author = audioItem.artist;
						String source = audioItem.album;
						String publicationDate = audioItem.date;
						
						boolean authorAvailable = author != null && author.length() > 0;
						boolean sourceAvailable = source != null && source.length() > 0;
						boolean dateAvailable = publicationDate != null && publicationDate.length() > 0;
						
						// If only a date is present and it does not parse, extraInfo stays empty
						// and the title gets " ()".
						if (authorAvailable || sourceAvailable || dateAvailable) {
							String extraInfo = "";
							
							if (authorAvailable) {
								extraInfo += author;
								if (sourceAvailable) {
									extraInfo += ", " + source;
								}
								if (dateAvailable) {
									Date parsedDate = DateParser.parse(publicationDate);
									if (parsedDate != null) {
										extraInfo += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (sourceAvailable) {
								extraInfo += source;
								if (dateAvailable) {
									Date parsedDate = DateParser.parse(publicationDate);
									if (parsedDate != null) {
										extraInfo += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (dateAvailable) {
								Date parsedDate = DateParser.parse(publicationDate);
								if (parsedDate != null) {
									extraInfo += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							
							title += " (" + extraInfo + ")";
						}
						
						subjectInfo = title + " " + audioItem.uri;
					}

					shareSubject = subjectInfo;
				} else {
					// With no playlist, the screen's title is shared instead.
					shareSubject = getTitle().toString();
				}
				
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				// The subject is wrapped in the listening_to format string.
				shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareSubject));

				startActivity(shareIntent);
			}
				break;
			case R.id.rewind:
				// Unlike context menu rewind, this requires the shown track to be the service's
				// current one.
				if (isCurrentTrackPlaying()) {
					audioService.seekTo(0);
					
					if (cacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							cacheService.setProgress(audioItem.uri, 0);
						}
					}
					
					if (getSeekBar() != null && isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				break;
			case R.id.stop:
				if (isPlaylistActive()) {
					Intent intent = new Intent("com.belrelia.audiobook.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				break;
			default:
				// Handle other menu options
				return super.onOptionsItemSelected(item);
		}

		return true;
	}

	private boolean isPlaylistActive() {
		// True when the service holds this screen's playlist, whatever track or state it is in.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
   
	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The go-to-current item shows only when the service holds this playlist on a different
		// track. For example, it shows for shown track 2 with track 5 playing, and is hidden when
		// track 2 plays or no track is current.
		if (gotoCurrentMenuItem != null) {
			// Show option to go to current track when there is a playlist and a different track was played
			
			boolean available = playlist != null && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
			int playingTrackIndex = available? playlist.getCurrentIndex(): -1;
			
			gotoCurrentMenuItem.setVisible(available && playingTrackIndex != -1 && playingTrackIndex != trackIndex);
		}
		
		// The download items need the switch, a bound cache service and a playlist; otherwise all
		// three are hidden.
		if (downloadEnabled && cacheService != null && playlist != null) {
			String filename = getCurrentFile();
			AudioItem audioItem = playlist.getItem(trackIndex);
			// Only a remote item that is not yet downloaded counts as downloadable.
			boolean downloadable = audioItem != null && audioItem.isRemote() && !cacheService.isDownloaded(filename);
			
			if (downloadMenuItem != null) {
				boolean visible = downloadable && isDownloadable(filename);
				downloadMenuItem.setVisible(visible);
			}
			
			if (cancelDownloadMenuItem != null) {
				// Here cancel is shown for queued or downloading files.
				boolean visible = downloadable && isQueuedOrDownloading(filename);
				cancelDownloadMenuItem.setVisible(visible);
			}

			if (deleteMenuItem != null) {
				// Delete depends only on whether the file is downloaded.
				boolean visible = cacheService.isDownloaded(getCurrentFile());
				deleteMenuItem.setVisible(visible);
			}
		} else {
			if (downloadMenuItem != null) {
				downloadMenuItem.setVisible(false);
			}
			
			if (cancelDownloadMenuItem != null) {
				cancelDownloadMenuItem.setVisible(false);
			}

			if (deleteMenuItem != null) {
				deleteMenuItem.setVisible(false);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outBundle)
	{
		super.onSaveInstanceState(outBundle);
		
		// Save currently shown track index
		outBundle.putInt("Track", trackIndex);
	}

	@Override
	public void onStart() {
		// Order matters. The playlist and track come first, then the preference, then the service
		// binds, then the receivers, and the seek bar last. The callbacks from the binds use
		// playlist and trackIndex.
		super.onStart();

		// Initialize the playlist on startup using the current one
		if (playlist == null) {
			Playlist currentPlaylist = Podcast_1586766871_87c9abcef7_PlaylistManager.getCurrentPlaylist();
			
			if (currentPlaylist != null) {
				playlist = currentPlaylist;
			}
		}
		
		if (playlist != null) {
			int index = -1;

			// A restored or previously shown index wins over the intent's TRACK_INDEX.
			if (trackIndex != -1) {
				index = trackIndex;
				loadTrack(index);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						loadTrack(index);
					}
				}
			}
		}
		
		// Reread on every start so a preference changed in PodcastPreferences applies when
		// returning.
		playerType = PodcastPreferences.getPlayerType(this);

		// Skips binding when a bind is already pending or established.
		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;
			
			Intent intent = new Intent("com.belrelia.audiobook.audio.action.START", null, getApplicationContext(), AudioService.class);
			// Binds with player type 2, the value used for this screen's playback.
			intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
	
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			
			Intent intent = new Intent("com.belrelia.audiobook.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
	
			// The cache service is started before binding, so it keeps running after onStop
			// unbinds it.
			startService(intent);
	
			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && cacheService != null) {
			// Make sure cache is loaded
			cacheService.mergeAndDelete("audio_cache.dat");
			cacheService.selectCache("Podcast_1586766871_87c9abcef7_cache.dat");
		}

		// Register AudioService broadcast receiver
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.belrelia.audiobook.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.belrelia.audiobook.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.belrelia.audiobook.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.belrelia.audiobook.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		// Register FileDownloader broadcast receiver
		if (fileDownloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.belrelia.audiobook.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.belrelia.audiobook.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.belrelia.audiobook.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.belrelia.audiobook.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
			}
		}

		// Register the AudioCacheService broadcast receiver
		if (cacheServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new AudioCacheServiceReceiver();
			if (cacheServiceReceiver != null) {
				localBroadcastManager.registerReceiver(cacheServiceReceiver, intentFilter);
			}
		}

		// Usually a no-op at this point because audioService is still null; onServiceConnected
		// calls it again after binding.
		updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Requested before cacheService is cleared below.
		AudioCacheService.requestSave(this, cacheService);
		
		// Unbind from the services
		if (audioServiceBound || audioServiceBinding) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
			audioService = null;
		}

		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBinding = false;
			cacheService = null;
		}
		
		// Unregister broadcast receivers
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (cacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}

		// The blink starts again on the next start once the service reconnects paused.
		stopBlink();
		// Both references are cleared and looked up again by showStatus, setStatusMessage,
		// getSeekBar and updateSeekBar.
		statusText = null;

		seekBar = null;
	}
	
	// Handlers
	/**
	 * Refresh current status
	 * @param filename
	 */
	private void refreshCacheStatus(String filename) {
		// Without a bound cache service, the status text is left as it is.
		if (cacheService != null) {
			// Retrieve file status from cache service
			CacheItem.CacheStatus cacheStatus = cacheService.getStatus(filename);
			
			// Show status accordingly
			showStatus(cacheStatus);
		}
	}
	
	/**
	 * Shows the label for a cache status. STOPPED and READY clear the text so an idle file shows
	 * no status.
	 */
	private void showStatus(CacheItem.CacheStatus fileCacheStatus) {
		
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null) {
			if (fileCacheStatus == CacheItem.CacheStatus.STOPPED || fileCacheStatus == CacheItem.CacheStatus.READY) {
				// No status to show
				statusText.setText("");
			} else {
				statusText.setText(fileCacheStatus.getLabel(this));
			}
		}
	}

	private boolean isCurrentTrackPlaying() {
		// Checks only the playlist and the index, not the playback state, so it is also true while
		// paused, stopped or preparing on this track.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	}

	private boolean isCurrentTrack() {
		// Uses the playlist's own current index, which needs no bound service.
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	private CacheItem.CacheStatus getCacheStatus(String filename) {
		// NONE when the cache service is not bound.
		CacheItem.CacheStatus fileCacheStatus = CacheItem.CacheStatus.NONE;
		
		if (cacheService != null) {
			fileCacheStatus = cacheService.getStatus(filename);
		}
		
		return fileCacheStatus;
	}

	private boolean isQueuedOrDownloading(String filename) {
		if (cacheService == null) {
			return false;
		}
		
		CacheItem.CacheStatus fileCacheStatus = cacheService.getStatus(filename);
		// True for QUEUED and DOWNLOADING; false without a cache service.
		return fileCacheStatus == CacheItem.CacheStatus.QUEUED || fileCacheStatus == CacheItem.CacheStatus.DOWNLOADING;
	}

	private boolean isDownloading(String filename) {
		if (cacheService == null) {
			return false;
		}
		
		CacheItem.CacheStatus fileCacheStatus = cacheService.getStatus(filename);
		// Only an active download counts here; a queued file returns false.
		return fileCacheStatus == CacheItem.CacheStatus.DOWNLOADING;
	}

	private boolean isDownloadable(String filename) {
		if (cacheService == null) {
			return false;
		}
		
		CacheItem.CacheStatus fileCacheStatus = cacheService.getStatus(filename);
		// Any other status, including PAUSED, STREAMING and NONE, still allows a download; without
		// a cache service nothing is downloadable.
		return fileCacheStatus != CacheItem.CacheStatus.QUEUED &&
		       fileCacheStatus != CacheItem.CacheStatus.DOWNLOADING &&
		       fileCacheStatus != CacheItem.CacheStatus.DOWNLOADED &&
		       fileCacheStatus != CacheItem.CacheStatus.PLAYING;
	}

	private void pausePlayback() {
		// Same condition as isCurrentTrackPlaying. The cache status is set to PAUSED before the
		// PAUSE intent goes out, so the status text does not wait for the service.
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
			if (cacheService != null) {
				cacheService.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
			}
			
			Intent intent = new Intent("com.belrelia.audiobook.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}
	

	/**
	 * @param playerSelection how to play a remote file that is not cached yet
	 */
	private void playWithType(PlayerType playerSelection) {
		// Invalid indexes, including -1 before any track is loaded, do nothing.
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}

		// This playlist always replaces the service's playlist here, even when another one was
		// playing.
		if (audioService != null) {
			// Start playlist in audio service
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;

			audioService.setCacheEnabled(true);
		}
		
		Intent intent;
		final AudioItem audioItem = playlist.getItem(trackIndex);
		if (audioItem != null) {
			CacheItem.CacheStatus status;
			
			// Local files and assets play directly from the seek bar position, which is also saved
			// as the file's progress.
			if (audioItem.isLocalFile() || audioItem.isAsset()) {
				// Save current track/position
				intent = new Intent("com.belrelia.audiobook.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
				
				int seekTo = getSeekProgress();
				intent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", seekTo);
				
				if (cacheService != null) {
					cacheService.setProgress(audioItem.uri, seekTo);
				}
				
				status = CacheItem.CacheStatus.PLAYING;
				
				showStatus(status);
				
				startAudioIntent(intent);
			} else if (!audioItem.type.isLiveStream() && audioItem.isRemote()) {
				// A remote file needs the cache service to know whether it is downloaded.
				if (cacheService == null) {
					Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					return;
				}
				
				// Use the audio service for playback
				boolean cached = cacheService.isDownloaded(audioItem.uri);
				
				// A cached file plays from the seek bar position. The status says STREAMING only
				// if the service is already on this file and streaming it.
				if (cached) {
					// Save current track/position in cache
					intent = new Intent("com.belrelia.audiobook.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
					
					int seekTo = getSeekProgress();
					intent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", seekTo);
					
					cacheService.setProgress(audioItem.uri, seekTo);
					
					status = CacheItem.CacheStatus.PLAYING;
					if (audioService != null) {
						String currentFile = audioService.getCurrentItem().uri;
						boolean isActiveFile = isCurrentFile(currentFile);
						boolean playing = isActiveFile && audioService.isStreaming();
						if (playing) {
							status = CacheItem.CacheStatus.STREAMING;
						}
					}

					
					showStatus(status);
					
					startAudioIntent(intent);
				} else if (playerSelection == PlayerType.STREAM) {
					// Save current track/position in cache
					intent = new Intent("com.belrelia.audiobook.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
					
					int seekTo = getSeekProgress();
					intent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", seekTo);
					
					cacheService.setProgress(audioItem.uri, seekTo);
					
					status = CacheItem.CacheStatus.STREAMING;
					if (audioService != null) {
						String currentFile = audioService.getCurrentItem().uri;
						boolean isActiveFile = isCurrentFile(currentFile);
						boolean playing = isActiveFile && audioService.isPlayingLocal();
						if (playing) {
							status = CacheItem.CacheStatus.PLAYING;
						}
					}
					
					showStatus(status);
					
					startAudioIntent(intent);
				} else {
					// Download the file
					if (isDownloadable(audioItem.uri)) {
						
						// Make sure there is a file to download
						String sourceUri = audioItem.uri;
						if (sourceUri == null || sourceUri.length() <= 0)
						{
							return;
						}
				
						if (StorageChecker.isExternalStorageAvailable()) {
							// Download the file creating a status in the cache service
							int lastPosition = getSeekProgress();
				
							// The current position is saved so playback can resume from it after
							// the download.
							cacheService.setProgress(audioItem.uri, lastPosition);				
	
							// download returns false when the request could not be queued, which
							// is reported with a toast.
							boolean queued = cacheService.download(sourceUri, true);
							
							if (!queued) {
								Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
							}
				
						} else {
							Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}
	
	private void startAudioIntent(Intent intent) {
	
		// The PLAY intent is delivered with startService and, when the service is not bound yet,
		// reused to bind it, so onServiceConnected refreshes the seek bar; otherwise the seek bar
		// is refreshed right away.
		startService(intent);

		if (!audioServiceBound) {
			audioServiceBinding = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	
	}

	private SeekBar getSeekBar() {
		// Looks the bar up again after onStop cleared it.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * @return The current seek position in milliseconds
	 */
	private int getSeekProgress() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}

		return 0;
	}

	/**
	 * Shows exactly one of play and pause. The whole buttons area's click handler matches the
	 * visible button, so tapping it while playing pauses.
	 */
	private void updateControls(boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = (View) findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(playing? pauseClickListener: playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(playing? View.GONE: View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing? View.VISIBLE: View.GONE);
		}
	}

	private void updateGotoMenuItem() {
		if (gotoCurrentMenuItem != null) {
			boolean visible = gotoCurrentMenuItem.isVisible();
			// Visible when the service holds this playlist and its current index differs from the
			// shown track; the menu is invalidated only on an actual change.
			boolean newVisible = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
			if (visible != newVisible) {
				gotoCurrentMenuItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Recomputes the three download items from the cache status of the shown file. The menu is
	 * invalidated only when some visibility actually changed, which avoids rebuilding the toolbar
	 * on every progress broadcast.
	 */
	private void updateMenuItems() {
		boolean invalidate = false;
		
		if (cacheService != null && playlist != null) {
			String filename = getCurrentFile();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean downloadable = audioItem != null && audioItem.isRemote() && !cacheService.isDownloaded(filename);
			
			if (downloadMenuItem != null) {
				boolean visible = downloadMenuItem.isVisible();
				boolean newVisible = downloadable && isDownloadable(filename);
				if (visible != newVisible) {
					downloadMenuItem.setVisible(newVisible);
					invalidate = true;
				}
			}
			
			if (cancelDownloadMenuItem != null) {
				boolean visible = cancelDownloadMenuItem.isVisible();
				// Here the cancel item only shows during an active download; queued files do not
				// count.
				boolean newVisible = downloadable && isDownloading(filename);
				if (visible != newVisible) {
					cancelDownloadMenuItem.setVisible(newVisible);
					invalidate = true;
				}
			}

			if (deleteMenuItem != null) {
				boolean visible = deleteMenuItem.isVisible();
				boolean newVisible = cacheService.isDownloaded(getCurrentFile());
				if (visible != newVisible) {
					deleteMenuItem.setVisible(newVisible);
					invalidate = true;
				}
			}
		} else {
			// Without a cache service or playlist, all three items are hidden.
			if (downloadMenuItem != null && downloadMenuItem.isVisible()) {
				downloadMenuItem.setVisible(false);
				invalidate = true;
			}
			
			if (cancelDownloadMenuItem != null && cancelDownloadMenuItem.isVisible()) {
				cancelDownloadMenuItem.setVisible(false);
				invalidate = true;
			}

			if (deleteMenuItem != null && deleteMenuItem.isVisible()) {
				deleteMenuItem.setVisible(false);
				invalidate = true;
			}
		}

		if (invalidate) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Indexes with no item leave the screen unchanged. Otherwise trackIndex is set first, because
	 * every later helper resolves the shown file through it.
	 */
	private void loadTrack(int trackIndex) {
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				this.trackIndex = trackIndex;

				String title = audioItem.title;
				String description = audioItem.description;
				String date = "";
				String artist = "";

				if (audioItem.date != null && audioItem.date.length() > 0) {
					Date parsedDate = DateParser.parse(audioItem.date);
					Date now = new Date();
					if (parsedDate != null) {
						// Relative date at minute resolution with abbreviated month and relative
						// words; an unparsable date is shown as the raw string.
						CharSequence relativeTimeSpanString = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE);
						date = relativeTimeSpanString.toString();
					} else {
						date = audioItem.date;
					}
				}
				
				TextView textView;
				textView = (TextView) findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(title);
				}

				textView = (TextView) findViewById(R.id.track_text);
				String trackNumber = null;
				if (this.trackIndex != -1 && playlist != null) {
					// The position shown is one-based: index 0 in a 10-track playlist passes 1 and
					// 10 to the x_of_y string.
					trackNumber = getString(R.string.x_of_y, this.trackIndex +1, playlist.size());
				}
				if (trackNumber != null) {
					if (textView != null) {
						textView.setText(trackNumber);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				textView = (TextView) findViewById(R.id.date_text);
				if (date != null && date.length() > 0) {
					if (textView != null) {
						textView.setText(date);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				textView = (TextView) findViewById(R.id.description_text);
				if (textView != null) {
					// A null description shows the no_description text; an empty one is shown as
					// empty.
					textView.setText(description == null? getString(R.string.no_description): description);
				}
				
				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = (View) findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);
				if (artist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				
				// Status is refreshed before the progress bar decision below, which reads the same
				// cache status.
				refreshCacheStatus(audioItem.uri);

				// Hide the download progress bar unless a download is in progress
				CacheItem.CacheStatus status = getCacheStatus(audioItem.uri);
				// The download bar stays visible only while this file is downloading; otherwise a
				// bar left from the previous track is hidden.
				if (status != CacheItem.CacheStatus.DOWNLOADING) {
					hideDownloadProgress();
				}

				// Duration is in seconds, while the bar works in milliseconds; for example, 90
				// seconds gives a maximum of 90000. A duration of zero keeps the previous maximum
				// and total time.
				if (audioItem.duration > 0) {
					setTotalTime(TimeFormatter.formatSeconds(audioItem.duration));

					if (getSeekBar() != null) {
						seekBar.setMax(audioItem.duration*1000);
					}
				}
				// Shows the saved position, or zero. syncWithService then replaces it when the
				// service is on this track.
				restoreDownloadProgress(audioItem.uri);

				updateGotoMenuItem();

				// Enable/disable download option
				updateMenuItems();

				// Sync controls with the audio service
				syncWithService();
				
				getActivityTitleForAnalytics();
				new StringBuilder("Podcast (").append(AppUtils.getActivityName(this, analyticsId)).append(")");
			}
		}
	}

	private boolean isCurrentFile(String filename) {
		// Null and empty names never match, even when getCurrentFile also returns an empty string.
		return filename != null && filename.length() > 0 && filename.equals(getCurrentFile());
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		// Reads the activity title resource on every call.
		String title = getString(R.string.Podcast_1586766871_87c9abcef7_activity_title);

		return (title);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	/**
	 * Empty string when there is no playlist or no item at trackIndex; receivers drop empty URIs
	 * before comparing, so nothing matches then.
	 */
	private String getCurrentFile() {
		if (playlist == null) {
			return "";
		}
		AudioItem audioItem = playlist.getItem(trackIndex);
		
		if (audioItem == null) {
			return "";
		}
		
		return audioItem.uri;
	}

	private void setCurrentTime(String timeString) {
		if (timeCurrent == null) {
			timeCurrent = (TextView) findViewById(R.id.time_current);
		}
		
		if (timeCurrent != null) {
			timeCurrent.setText(timeString);
		}
	}
	
	private void setTotalTime(String timeString) {
		if (timeTotal == null) {
			timeTotal = (TextView) findViewById(R.id.time_total);
		}
		
		if (timeTotal != null) {
			timeTotal.setText(timeString);
		}
	}
	
	private void syncWithService() {
		// Brings the buttons, blink and status in line with the service for the shown track.
		// Without a bound service nothing changes. When the service is on another track, the
		// screen shows a play button and a steady time.
		if (audioService == null) {
			return;
		}
		
		if (!isCurrentTrackPlaying()) {
			updateControls(false);
			stopBlink();
			return;
		}
		// Update the control buttons
		updateControls(audioService.isPlaying());

		// The state decides the same way as a STATE_CHANGED broadcast: Playing polls, Paused
		// blinks, Stopped resets, Preparing may show buffering.
		AudioService.PlaybackState playbackState = audioService.getState();
		
		if (playbackState == AudioService.PlaybackState.Playing) {
			// No blink while playing
			updateSeekBar();

			stopBlink();

			String file = getCurrentFile();
			
			CacheItem.CacheStatus status = resolveCacheStatus(file, CacheItem.CacheStatus.PLAYING);

			showStatus(status);
		} else if (playbackState == AudioService.PlaybackState.Paused) {
			// Make the time blink while paused
			startBlink();
			
			CacheItem.CacheStatus status = CacheItem.CacheStatus.PAUSED;

			showStatus(status);
		} else if (playbackState == AudioService.PlaybackState.Stopped) {
			// Clear time...
			resetProgress();
			
			// ...and show it steadily
			stopBlink();

			String file = getCurrentFile();
			
			CacheItem.CacheStatus status = resolveCacheStatus(file, CacheItem.CacheStatus.STOPPED);

			showStatus(status);
			
			return;
		} else if (playbackState == AudioService.PlaybackState.Preparing) {
			// Show the time steadily
			stopBlink();
			
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null && audioItem.isRemote()) {
					if (cacheService == null || !cacheService.isDownloaded(audioItem.uri)) {
						// Buffering text only for a remote file that has not been downloaded.
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
			
			// Nothing else to do
			return;
		}
		
	}
	
	/**
	 * Zeroes the bar, if it can be found, and always sets the time text to "0:00".
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	
	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null) {
			statusText.setText(message);
		}
	}

	/**
	 * Restore the last playback position saved in the cache, if any
	 */
	private void restoreDownloadProgress(String filename) {
		if (cacheService != null) {
			int lastPosition = cacheService.getProgress(filename);

			// Only positive saved positions are applied; a fresh file resets the bar to zero.
			if (lastPosition > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(lastPosition);
					setCurrentTime(TimeFormatter.formatTime(lastPosition));
				}
			} else {
				resetProgress();
			}
		}
	}
	
	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Hides the bar once progress reaches the maximum. For example, 50 of 100 stays visible while
	 * 100 of 100 is hidden; a maximum of 0 hides it too.
	 */
	private void showDownloadProgress(int progress, int progressMax) {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setMax(progressMax);
			downloadProgress.setProgress(progress);
			downloadProgress.setVisibility(progress < progressMax? View.VISIBLE: View.GONE);
		}
	}
	
	private void updateSeekBar() {
		// Always looked up again, since onStop clears the reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean isCurrentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			boolean isCurrentTrack = isCurrentPlaylist && audioService.currentTrackIndex == trackIndex;
			
			// With the service prepared on this track, the bar's range and position come from the
			// service. Otherwise the bar shows the position saved in the cache.
			if (audioService.isPrepared() && isCurrentTrack) {
				seekBar.setMax(audioService.getDuration());
				
				int	currentPosition = audioService.getPosition();
				if (currentPosition > 0) {
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.formatTime(currentPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				
				int totalTime = audioService.getDuration();
				setTotalTime(totalTime > 0? TimeFormatter.formatTime(totalTime): "0:00");
				
				// Show seek position (only if playing)
				if (audioService.isPlaying()) {
					final int delay = 1000;
					seekBar.postDelayed(seekBarUpdater, delay);
				}
			} else {
				AudioItem track = null;
				if (playlist != null) {
					track = playlist.getItem(trackIndex);
				}
				
				if (cacheService != null && track != null) {
					// Retrieve last playback time
					int lastPosition = cacheService.getProgress(track.uri);
		
					if (lastPosition > 0) {
						seekBar.setProgress(lastPosition);
						setCurrentTime(TimeFormatter.formatTime(lastPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					// Without a cache service or track, the bar is zeroed but the time text is
					// left as it was.
					seekBar.setProgress(0);
				}
			}
			
			// A new listener replaces the previous one on each call. Only user drags are handled:
			// they seek the service when it is on this track, and always update the time text and
			// the saved position.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						boolean isCurrentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
						boolean isCurrentTrack = isCurrentPlaylist && audioService.currentTrackIndex == trackIndex;
						
						if (isCurrentTrack) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.formatTime(progress));

						if (cacheService != null) {
							cacheService.setProgress(getCurrentFile(), progress);
						}
					}
				}
			});
		
			// The controls show pause only if this track is the one actually playing.
			boolean playingCurrentFile = audioService.isPlaying() && isCurrentTrack;
			updateControls(playingCurrentFile);
		}
	}

	/**
	 * stopBlink stops the blink and leaves the time shown (once timeCurrent has been found), and
	 * startBlink starts it: the time blinks only while paused.
	 */
	private void stopBlink() {
		// Does nothing until timeCurrent has been found. Once it stops, the time is left visible,
		// so a blink ended mid-cycle does not leave it hidden.
		if (blinkTimer != null && timeCurrent != null) {
			blinkTimer.stop();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	private void startBlink() {
		// Starts the timer that toggles the current time's visibility.
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int background, int foreground) {
		// -1 means no background swatch, so the current backgrounds are kept; the foreground is
		// applied either way.
		if (background != -1) {
			toolbarSwatchColor = background;
			LinearLayout layout;
			layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarSwatchColor);
			}
			layout = (LinearLayout) findViewById(R.id.episode_header);
			if (layout != null) {
				layout.setBackgroundColor(toolbarSwatchColor);
			}
		}

		applyToolbarColor(foreground);
	}

	private void applyToolbarColor(int toolbarTextColor) {
		// -1 asks for the toolbar theme's text color. A theme attribute that resolves to 0 keeps
		// the current playerColor.
		if (toolbarTextColor == -1) {
			// Use theme color
			int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				playerColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			playerColor = toolbarTextColor;
		}

		ImageView image;
		TextView text;

		// Looked up directly instead of through the cached fields, so the tint applies even before
		// those fields are filled.
		image = (ImageView) findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(playerColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(playerColor, PorterDuff.Mode.SRC_IN);
		}

		text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(playerColor);
		}
		text = (TextView) findViewById(R.id.status_text);
		if (text != null) {
			text.setTextColor(playerColor);
		}
		text = (TextView) findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(playerColor);
		}
		text = (TextView) findViewById(R.id.track_text);
		if (text != null) {
			text.setTextColor(playerColor);
		}
		text = (TextView) findViewById(R.id.date_text);
		if (text != null) {
			text.setTextColor(playerColor);
		}
	}
}
