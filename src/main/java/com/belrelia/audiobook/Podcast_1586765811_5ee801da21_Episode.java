/*
 * Drives a podcast episode detail screen: it shows one track of a playlist, plays, pauses, seeks
 * and stops it through AudioService, and downloads, cancels or deletes its cached copy through
 * AudioCacheService. onStart binds both services and registers three local broadcast receivers,
 * and onStop undoes all of it, so service and receiver fields are only non-null between those two
 * calls. The receivers filter every broadcast down to the URI of the shown track (trackIndex in
 * playlist), then refresh the status text, seek bar, play/pause buttons and the download, cancel
 * and delete menu items. Playback position is kept in two places, the service while this track
 * plays and the cache service's saved progress otherwise, and the seek bar is filled from
 * whichever applies.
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

/**
 * Reads trackIndex from the saved state, from the TRACK_INDEX intent extra or from the playing
 * service, and keeps it together with playlist as the single notion of "this track" that every
 * handler compares against.
 */
public class Podcast_1586765811_5ee801da21_Episode extends AndromoActivity {
	/**
	 * Reacts to cache service broadcasts; apart from LOADED, each branch acts only when the
	 * broadcast's URI equals getCurrentUri(), so events for other episodes are ignored.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// LOADED carries a cache file name rather than a URI, and both names this activity
			// passes to mergeAndDelete and selectCache count, since either file finishing its load
			// can change which menu items apply.
			if ("com.belrelia.audiobook.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.belrelia.audiobook.extra.FILENAME");
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast_1586765811_5ee801da21_cache.dat"))) {
					updateMenuItems();
				}
			}
			else if ("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						updateMenuItems();
					}
				}
			}
			else if ("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// DOWNLOADED and ALREADY_IN_CACHE share one branch because both mean a local copy
				// now exists, so the progress bar is hidden and the download item gives way to
				// delete.
				String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						hideDownloadProgress();
						updateMenuItems();
						updateStatusText(CacheItem.CacheStatus.DOWNLOADED);
						// The status is written back so the cache service records DOWNLOADED even
						// if it was playing or paused, keeping the position when the service is on
						// this track.
						if (cacheService != null && playlist != null) {
							AudioService service = audioService;
							// A position of -1 stands for "the service is not on this track", so the status is
							// then stored without a position.
							int position = isPlayingThisTrack() ? service.getPosition() : -1;
							if (position != -1) {
								cacheService.setProgressAndStatus(fromUri, position, CacheItem.CacheStatus.DOWNLOADED);
							} else {
								cacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
							}
						}
					}
				}
			}
			else if ("com.belrelia.audiobook.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						setStatusMessage(context.getString(R.string.status_deleted));
						// The deleted message stays up for 4.5 seconds; after that the runnable
						// rebuilds the normal status from the service state (playing, paused) or,
						// failing those, from the cache status.
						if (handler != null) {
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (audioService != null) {
										if (audioService.isPlaying()) {
											updateStatusText(CacheItem.CacheStatus.PLAYING);
										} else if (audioService.isPaused()) {
											updateStatusText(CacheItem.CacheStatus.PAUSED);
										} else if (cacheService != null) {
											updateStatusText(cacheService.getStatus(getCurrentUri()));
										}
									} else if (cacheService != null) {
										updateStatusText(cacheService.getStatus(getCurrentUri()));
									}
									updateMenuItems();
								}
							}, 4500);
						}
						// The toast fires at once, while the status text swap waits for the
						// handler.
						Toast.makeText(Podcast_1586765811_5ee801da21_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.belrelia.audiobook.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						updateStatusText(CacheItem.CacheStatus.CANCELLED);
						updateMenuItems();
					}
				}
			}
			else if ("com.belrelia.audiobook.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0) {
					if(fromUri.equals(getCurrentUri())) {
						String errorMessage = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							// A non-empty error message from the service wins over the generic
							// ERROR label.
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						} else {
							updateStatusText(CacheItem.CacheStatus.ERROR);
						}
						updateMenuItems();
					}
				}
			} else if ("com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String file = intent.getStringExtra("com.belrelia.audiobook.extra.FILE");
				if (file != null && file.length() > 0) {
					if (file.equals(getCurrentUri())) {
						String statusString = intent.getStringExtra("com.belrelia.audiobook.extra.STATUS");
						if (statusString != null) {
							// valueOf throws IllegalArgumentException for a string that is not a
							// CacheStatus constant name, so the sender must put an exact enum name
							// in the STATUS extra.
							CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusString);
							updateStatusText(status);
							updateMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Reacts to playback broadcasts from AudioService; state changes update the buttons and status
	 * only when they concern this screen's track, and position, track and error events are
	 * filtered separately per branch.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.belrelia.audiobook.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.belrelia.audiobook.extra.STATE");
				int playerType = intent.getIntExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 0);
				AudioItem itemState = intent.getParcelableExtra("com.belrelia.audiobook.extra.CURRENT_ITEM");
				// All five checks must pass: player type 2, a playlist, an item in the broadcast,
				// the playlist's current index equal to the shown track, and the broadcast item
				// matching the playlist's current item; any other state change is treated as "not
				// this track".
				if (playerType == 2 && playlist != null && itemState != null && playlist.getCurrentIndex() == trackIndex && itemState.isSameAs(playlist.getCurrentItem())) {
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
					if (state == AudioService.PlaybackState.Playing) {
						updateSeekBar();
						stopBlinking();
						// While playing, a known cache status such as DOWNLOADED or STREAMING is
						// shown in preference to the plain PLAYING label.
						updateStatusText(resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.PLAYING));
						updateGotoTrackItem();
					} else if (state == AudioService.PlaybackState.Paused) {
						// Paused blinks the current time and skips updateSeekBar, so the bar stays
						// where playback stopped.
						startBlinking();
						updateStatusText(CacheItem.CacheStatus.PAUSED);
					} else if (state == AudioService.PlaybackState.Stopped) {
						resetProgress();
						stopBlinking();
						updateStatusText(resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.STOPPED));
					} else if (state == AudioService.PlaybackState.Preparing) {
						stopBlinking();
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							// Buffering is only announced for remote items with no downloaded
							// copy; a local or cached file starts without it.
							if (item != null && item.isRemote()) {
								if (cacheService == null || !cacheService.isDownloaded(item.uri)) {
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
				} else {
					// For another track or player the service position does not apply, so the bar
					// is zeroed and then filled from the saved progress for this URI, if the cache
					// service has one above 0.
					resetProgress();
					restoreProgress(getCurrentUri());
					updatePlayPauseButtons(false);
					stopBlinking();
				}
			} else if ("com.belrelia.audiobook.broadcast.POSITION_CHANGED".equals(action)) {
				String file = intent.getStringExtra("com.belrelia.audiobook.extra.FILE");
				// isCurrentFile rejects null and empty names, so a missing FILE extra is ignored.
				if (isCurrentFile(file)) {
					int seekPosition = intent.getIntExtra("com.belrelia.audiobook.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatTime(seekPosition));
					}
					if (cacheService != null) {
						// Every position tick is also saved, so leaving and returning restores the
						// last heard point.
						cacheService.setProgress(file, seekPosition);
					}
				}
			} else if ("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.belrelia.audiobook.broadcast.TRACK_CHANGED".equals(action)) {
				int index = intent.getIntExtra("com.belrelia.audiobook.extra.TRACK_INDEX", -1);
				// Follows the service to its new track only when it plays this playlist; a default
				// of -1 differs from any shown index, so showTrack is called and, finding no item,
				// leaves the screen as it is.
				if (isCurrentPlaylistActive() && index != trackIndex) {
					showTrack(index);
				}
			} else if ("com.belrelia.audiobook.broadcast.ERROR".equals(action)) {
				// The error label is only shown while bound.
				if (audioService != null) {
					updateStatusText(CacheItem.CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Listener for the play button.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// Uses the player mode read from preferences in onStart, so a remote episode is either
			// streamed or downloaded first.
			playEpisode(playerMode);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Listener for the pause button.
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			pausePlayback();
		}
	}

	/**
	 * Relays download progress, cancel and error broadcasts for the shown URI into the status text
	 * and the horizontal progress bar.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.belrelia.audiobook.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						long progressBytes = intent.getLongExtra("com.belrelia.audiobook.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.belrelia.audiobook.extra.TOTAL_BYTES", 0);
						// A total of 0 or less means the size is unknown, so only the received
						// byte count is shown and the progress bar is left alone.
						if (totalBytes > 0) {
							setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
							int current = TimeFormatter.toProgressUnits(progressBytes);
							int total = TimeFormatter.toProgressUnits(totalBytes);
							if (downloadProgress == null) {
								downloadProgress = findViewById(R.id.download_progress);
							}
							if (downloadProgress != null) {
								downloadProgress.setMax(total);
								downloadProgress.setProgress(current);
								// The bar hides itself when current reaches total, so a finished
								// download clears it without waiting for the cache service's
								// DOWNLOADED broadcast.
								downloadProgress.setVisibility(current < total ? View.VISIBLE : View.GONE);
							}
						} else {
							setStatusMessage(TimeFormatter.formatByteCount(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
						}
						updateMenuItems();
					}
				}
			} else if ("com.belrelia.audiobook.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						updateStatusText(CacheItem.CacheStatus.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			} else if ("com.belrelia.audiobook.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						String errorMessage = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						} else {
							updateStatusText(CacheItem.CacheStatus.ERROR);
						}
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Stays -1 until onCreate looks the activity up by name.
	 */
	int analyticsId = -1;

	@Override
	protected String getActivityTypeForAnalytics() { return "Podcast Episode"; }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1586765811_5ee801da21_activity_title);
	}

	/**
	 * Static, so the value is shared by every instance; the context menu and onPrepareOptionsMenu
	 * only offer downloads while it is true.
	 */
	private static boolean cacheEnabled = true;
	private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();
	/**
	 * Flipped on each blink tick; the tick shows the view when it is true and hides it when false.
	 */
	private boolean blinkVisible;
	// Toggles the current time text on each tick so that it blinks
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null) {
				if (blinkVisible) {
					currentTimeText.setVisibility(View.VISIBLE);
				} else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	private View buttonsView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ProgressBar downloadProgress;
	private TextView statusText;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private LocalBroadcastManager broadcastManager;
	private AudioService audioService;
	/**
	 * audioBound turns true only in onServiceConnected, while audioConnecting marks a bind in
	 * progress; onStart checks both so it never binds twice, and onStop unbinds when either is
	 * set.
	 */
	private boolean audioBound;
	private boolean audioConnecting;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private AudioCacheService cacheService;
	/**
	 * Same pairing as audioBound and audioConnecting, for the cache service.
	 */
	private boolean cacheBound;
	private boolean cacheConnecting;
	/**
	 * Set from the playlist manager in onStart or onNewIntent, or taken over from the audio
	 * service when it already plays this activity's playlist.
	 */
	private Playlist playlist;
	/**
	 * -1 means no track is shown yet; showTrack sets it only after finding an item at the index.
	 */
	private int trackIndex = -1;
	private boolean showShare = true;
	private ServiceConnection audioConnection;
	private ServiceConnection cacheConnection;
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * Background color from the toolbar swatch, applied to the controls and header.
	 */
	private int toolbarColor;
	private int toolbarIconColor = 0xdfffffff;
	/**
	 * Overwritten from preferences in every onStart before any play click can use it.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	/**
	 * Created on the main thread in the field initializer, so delayed runnables posted on it touch
	 * views on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Returns the shown item's URI, or an empty string when there is no playlist or no item at
	 * trackIndex; the receivers require a non-empty URI, so nothing matches then.
	 */
	private String getCurrentUri() {
		AudioItem item;
		if (playlist != null && (item = playlist.getItem(trackIndex)) != null) {
			return item.uri;
		}
		return "";
	}

	/**
	 * Offers a download unless the episode is already queued, downloading, downloaded or playing;
	 * without the cache service nothing can be downloaded.
	 */
	private boolean canDownload(String uri) {
		if (cacheService == null) {
			return false;
		}
		CacheItem.CacheStatus status = cacheService.getStatus(uri);
		return status != CacheItem.CacheStatus.QUEUED &&
				status != CacheItem.CacheStatus.DOWNLOADING &&
				status != CacheItem.CacheStatus.DOWNLOADED &&
				status != CacheItem.CacheStatus.PLAYING;
	}

	/**
	 * Used for the cancel action in the context menu and onPrepareOptionsMenu, where a queued
	 * download also counts.
	 */
	private boolean isQueuedOrDownloading(String uri) {
		if (cacheService == null) {
			return false;
		}
		CacheItem.CacheStatus status = cacheService.getStatus(uri);
		return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
	}

	/**
	 * Unlike isQueuedOrDownloading, a queued item does not count here; updateMenuItems uses this
	 * one for the cancel item.
	 */
	private boolean isDownloading(String uri) {
		if (cacheService == null) {
			return false;
		}
		return cacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING;
	}

	private boolean isCurrentFile(String uri) {
		return (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()));
	}

	/**
	 * True only when the service holds the same playlist and sits on the shown index, whatever its
	 * play state.
	 */
	private boolean isPlayingThisTrack() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	}

	/**
	 * Compares the playlist's own current index, so it can be true without any bound service.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	private boolean isCurrentPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private CacheItem.CacheStatus getCacheStatus(String uri) {
		return cacheService != null ? cacheService.getStatus(uri) : CacheItem.CacheStatus.NONE;
	}

	/**
	 * Example: a downloaded episode that starts playing shows DOWNLOADED, while one with status
	 * NONE, or with no cache service, falls back to PLAYING.
	 */
	private CacheItem.CacheStatus resolveCacheStatus(String uri, CacheItem.CacheStatus fallback) {
		CacheItem.CacheStatus status = (cacheService != null) ? cacheService.getStatus(uri) : CacheItem.CacheStatus.NONE;
		if (status != CacheItem.CacheStatus.NONE) {
			return status;
		}
		return fallback;
	}

	private void refreshCacheStatus(String uri) {
		if (cacheService != null) {
			updateStatusText(cacheService.getStatus(uri));
		}
	}

	/**
	 * STOPPED and READY clear the text rather than showing a label; every other status shows its
	 * label.
	 */
	private void updateStatusText(CacheItem.CacheStatus status) {
		if (statusText == null) {
			statusText = findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (status != CacheItem.CacheStatus.STOPPED && status != CacheItem.CacheStatus.READY) {
				statusText.setText(status.getLabel(this));
			} else {
				statusText.setText("");
			}
		}
	}

	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeText == null) {
			currentTimeText = findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeText == null) {
			totalTimeText = findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(time);
		}
	}

	/**
	 * Shows "0:00" even when the seek bar view cannot be found.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Reads the bar, not the service, so a position dragged while nothing plays becomes the start
	 * point for playEpisode.
	 */
	private int getSeekProgress() {
		SeekBar bar = getSeekBar();
		return bar != null ? bar.getProgress() : 0;
	}

	/**
	 * Only positions above 0 are applied. A saved 0 resets the bar to zero.
	 */
	private void restoreProgress(String uri) {
		// Without the cache service the bar is left untouched, not reset.
		if (cacheService != null) {
			int position = cacheService.getProgress(uri);
			if (position > 0) {
				SeekBar bar = getSeekBar();
				if (bar != null) {
					// Uses the field that getSeekBar just filled, so bar and seekBar are the same
					// view here.
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatTime(position));
				}
			} else {
				resetProgress();
			}
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Only pauses when the service is on this exact track; the status is marked PAUSED before the
	 * PAUSE action is sent through startService.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
			if (audioService.currentTrackIndex == trackIndex) {
				if (cacheService != null) {
					cacheService.setStatus(getCurrentUri(), CacheItem.CacheStatus.PAUSED);
				}
				Intent intent = new Intent("com.belrelia.audiobook.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}

	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * The whole button area swaps its click listener as well, so a tap anywhere in it pauses while
	 * playing and plays otherwise.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Brings buttons, blink, seek bar and status into line with the bound service; without a
	 * service nothing changes, and when it is on another track only the play button and a steady
	 * time are shown.
	 */
	private void syncWithService() {
		if (audioService != null) {
			if (!isPlayingThisTrack()) {
				updatePlayPauseButtons(false);
				stopBlinking();
				return;
			}
			updatePlayPauseButtons(audioService.isPlaying());
			AudioService.PlaybackState state = audioService.getState();
			CacheItem.CacheStatus status;
			if (state == AudioService.PlaybackState.Playing) {
				updateSeekBar();
				stopBlinking();
				status = resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.PLAYING);
			} else if (state == AudioService.PlaybackState.Paused) {
				startBlinking();
				status = CacheItem.CacheStatus.PAUSED;
			} else if (state == AudioService.PlaybackState.Stopped) {
				resetProgress();
				stopBlinking();
				status = resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.STOPPED);
			} else if (state == AudioService.PlaybackState.Preparing) {
				// Preparing returns early so that the buffering message, or the status already on
				// screen, is not overwritten below.
				stopBlinking();
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isRemote()) {
						if (cacheService == null || !cacheService.isDownloaded(item.uri)) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
				return;
			} else {
				// Any other playback state leaves the status text as it is.
				return;
			}
			updateStatusText(status);
		}
	}

	/**
	 * The menu can be rebuilt with items already present, so an item is added only once per id.
	 */
	private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int titleRes) {
		if (menu.findItem(itemId) == null) {
			menu.add(Menu.NONE, itemId, Menu.NONE, titleRes);
		}
	}

	/**
	 * startService keeps the service running beyond this binding; when already bound, only the
	 * seek bar is refreshed so it picks up the new track.
	 */
	private void startAndBind(Intent serviceIntent) {
		startService(serviceIntent);
		if (!audioBound) {
			audioConnecting = true;
			bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * The timer is stopped only once the time view has been looked up, and the view is then forced
	 * visible, since a blink could have ended on invisible.
	 */
	private void stopBlinking() {
		if (blinkTimer != null) {
			if (currentTimeText != null) {
				blinkTimer.stop();
				currentTimeText.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * finish() runs before the superclass handling, so the activity closes even if the base class
	 * would otherwise navigate elsewhere.
	 */
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Builds both service connections before any bind can use them, inflates the player controls
	 * into the stub, wires the buttons, and takes the track index from saved state or the
	 * launching intent.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		audioConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
				ServiceBinder binder = (ServiceBinder) iBinder;
				// get() can return null, in which case the activity stays unbound and ignores the
				// connection.
				audioService = (AudioService) binder.serviceRef.get();
				if (audioService == null) {
					return;
				}
				audioBound = true;
				updateSeekBar();
				if (playlist != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					// An empty service takes this playlist and player type 2 at once.
					if (servicePlaylist == null || servicePlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					} else if (!playlist.isSamePlaylist(servicePlaylist)) {
						// A different playlist is replaced only while the service is idle, so
						// binding never interrupts something that is preparing, playing or paused.
						if (servicePlaylist.state != AudioService.PlaybackState.Preparing && servicePlaylist.state != AudioService.PlaybackState.Playing && servicePlaylist.state != AudioService.PlaybackState.Paused) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					} else {
						// For the same playlist the service's instance is adopted, so its current
						// index and state are what this screen reads afterwards.
						playlist = servicePlaylist;
					}
					supportInvalidateOptionsMenu();
					if (audioService != null) {
						// Reconnecting to a paused service on this track restarts the blink
						// stopped in onStop.
						if (playlist.getCurrentIndex() == trackIndex) {
							if (audioService.state == AudioService.PlaybackState.Paused) {
								AudioItem item = playlist.getCurrentItem();
								if (item != null) {
									AudioItem current = audioService.getCurrentItem();
									if (item.isSameAs(current)) {
										startBlinking();
									}
								}
							}
						}
					}
				} else {
					// With no playlist of its own, the activity adopts the service's playlist only
					// for player type 2 and when the playlist names this class, or has an owner
					// name contained in the class name, then shows the service's current track.
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() > 0) {
						if (audioService.getPlayerType() == 2) {
							String activityName = getClass().getName();
							if (activityName.equals(servicePlaylist.activityClassName) || activityName.contains(servicePlaylist.ownerName)) {
								playlist = servicePlaylist;
								showTrack(playlist.getCurrentIndex());
							}
						}
					}
				}
			}
			@Override
			public void onServiceDisconnected(ComponentName componentName) {
				audioBound = false;
				audioService = null;
			}
		};
		cacheConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
				ServiceBinder binder = (ServiceBinder) iBinder;
				// cacheBound is set even if get() returns null, so onStop still unbinds.
				cacheService = (AudioCacheService) binder.serviceRef.get();
				cacheBound = true;
				if (cacheService != null) {
					// mergeAndDelete runs before selectCache, so entries from the first file are
					// folded into the selected one before statuses are read.
					cacheService.mergeAndDelete("audio_cache.dat");
					cacheService.selectCache("Podcast_1586765811_5ee801da21_cache.dat");
					if (playlist != null) {
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null) {
							refreshCacheStatus(item.uri);
							// Saved progress is applied only when the service is not on this
							// track; otherwise the live position from updateSeekBar is kept.
							boolean restore = true;
							if (audioService != null) {
								if (playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex)) {
									restore = false;
								}
							}
							if (restore) {
								restoreProgress(item.uri);
							}
						}
						updateMenuItems();
					}
				}
			}
			@Override
			public void onServiceDisconnected(ComponentName componentName) {
				cacheBound = false;
				cacheService = null;
			}
		};
		setToolbarTitle(R.string.Podcast_1586765811_5ee801da21_activity_title);
		// The stub is replaced by the episode controls layout; NO_ID keeps the inflated root's own
		// id so later findViewById calls can reach it.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		playButton = findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		if (analyticsId == -1) {
			analyticsId = AppUtils.getActivityId(this, "com.belrelia.audiobook.Podcast_1586765811_5ee801da21");
		}
		if (savedInstanceState != null) {
			// The index saved in onSaveInstanceState comes back here, and onStart shows that track
			// once the playlist is loaded.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast_1586765811_5ee801da21_PlaylistManager.getLoadedPlaylist();
				showTrack(index);
			}
		}
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// Hardware volume keys then adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// 0xffffffff is the sentinel that makes applyToolbarColor take its color from the toolbar
		// theme.
		applyToolbarColor(0xffffffff);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Loads the playlist and shows a track, reads the player mode, binds both services and
	 * registers the three receivers, all undone in onStop.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (playlist == null) {
			playlist = Podcast_1586765811_5ee801da21_PlaylistManager.getLoadedPlaylist();
		}
		if (playlist != null) {
			// An index kept from an earlier start wins over the launching intent's extra.
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else if (getIntent() != null) {
				int index = getIntent().getIntExtra("TRACK_INDEX", -1);
				if (index != -1) {
					showTrack(index);
				}
			}
		}
		playerMode = PodcastPreferences.getPlayerType(this);
		// The audio service is only bound here, not started; startAndBind starts it on first play.
		if (!audioBound && !audioConnecting) {
			audioConnecting = true;
			Intent serviceIntent = new Intent("com.belrelia.audiobook.audio.action.START", null, getApplicationContext(), AudioService.class);
			serviceIntent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
			bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
		}
		// The cache service is both started and bound with BIND_IMPORTANT, and when a binding
		// already exists the cache files are merged and selected again.
		if (!cacheBound && !cacheConnecting) {
			cacheConnecting = true;
			Intent intent = new Intent("com.belrelia.audiobook.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
		} else if (cacheBound && cacheService != null) {
			cacheService.mergeAndDelete("audio_cache.dat");
			cacheService.selectCache("Podcast_1586765811_5ee801da21_cache.dat");
		}
		// Each receiver is created and registered at most once per start; onStop unregisters it
		// and sets the field to null.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.belrelia.audiobook.broadcast.STATE_CHANGED");
			filter.addAction("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.belrelia.audiobook.broadcast.POSITION_CHANGED");
			filter.addAction("com.belrelia.audiobook.broadcast.TRACK_CHANGED");
			filter.addAction("com.belrelia.audiobook.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.belrelia.audiobook.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.belrelia.audiobook.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.belrelia.audiobook.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.belrelia.audiobook.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.LOADED");
			filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.DELETED");
			filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}
		// Fills the seek bar from the service if it is already bound, or from saved progress once
		// the cache binding completes.
		updateSeekBar();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * White counts as "no swatch color" here, so only a real color is painted on the controls and
	 * header, while the icon color is always applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int iconColor) {
		if (color != 0xffffffff) {
			toolbarColor = color;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
			LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
			if (header != null) {
				header.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(iconColor);
	}

	/**
	 * For white, the icon color becomes the text color of the themed toolbar context, or keeps its
	 * previous value when the theme attribute resolves to 0; any other color is used as given.
	 */
	private void applyToolbarColor(int color) {
		if (color == 0xffffffff) {
			int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (theme != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
				toolbarIconColor = color;
			}
		} else {
			toolbarIconColor = color;
		}
		ImageView playIcon = findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeCurrentText = (TextView) findViewById(R.id.time_current);
		if (timeCurrentText != null) {
			timeCurrentText.setTextColor(toolbarIconColor);
		}
		TextView statusTextView = (TextView) findViewById(R.id.status_text);
		if (statusTextView != null) {
			statusTextView.setTextColor(toolbarIconColor);
		}
		TextView timeTotalText = (TextView) findViewById(R.id.time_total);
		if (timeTotalText != null) {
			timeTotalText.setTextColor(toolbarIconColor);
		}
		TextView trackTextView = (TextView) findViewById(R.id.track_text);
		if (trackTextView != null) {
			trackTextView.setTextColor(toolbarIconColor);
		}
		TextView dateTextView = (TextView) findViewById(R.id.date_text);
		if (dateTextView != null) {
			dateTextView.setTextColor(toolbarIconColor);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Asks the cache service to save before its field is cleared, then unbinds both services and
	 * unregisters all three receivers.
	 */
	@Override
	public void onStop() {
		super.onStop();
		AudioCacheService.requestSave(this, cacheService);
		// A bind still in progress is unbound too, so a late connection callback does not arrive
		// after the activity stops.
		if (audioBound || audioConnecting) {
			unbindService(audioConnection);
			audioBound = false;
			audioConnecting = false;
			audioService = null;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheConnecting = false;
			cacheService = null;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// The blink starts again on the next start once the service reconnects paused.
		stopBlinking();
		// Cached view lookups are dropped so the next start finds the views again.
		statusText = null;
		seekBar = null;
	}

	/**
	 * Reuses the running screen for a new episode: the intent is replaced, so onStart later reads
	 * the new TRACK_INDEX, and a freshly loaded playlist replaces the current one.
	 */
	@Override
	public void onNewIntent(Intent newIntent) {
		if (newIntent != null) {
			setIntent(newIntent);
			Playlist newPlaylist = Podcast_1586765811_5ee801da21_PlaylistManager.getLoadedPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}
			int index = newIntent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1) {
				showTrack(index);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The index is restored in onCreate.
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Builds the long-press menu for the play, pause and button views; without the cache service
	 * or a playlist only the header title is set.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View listView, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, listView, menuInfo);
		if (menu != null) {
			AudioItem item;
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (cacheService != null && playlist != null) {
				item = playlist.getItem(trackIndex);
				// Remote episodes without a local copy get the download, cancel and stream
				// choices; local or downloaded ones get plain play instead.
				if (item != null && item.isRemote() && !cacheService.isDownloaded(getCurrentUri())) {
					if (cacheEnabled && canDownload(getCurrentUri())) {
						addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
					}
					if (isQueuedOrDownloading(getCurrentUri())) {
						addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
					}
					// Stream is hidden while the episode is streaming, downloading, downloaded,
					// playing or paused.
					if (getCacheStatus(getCurrentUri()) != CacheItem.CacheStatus.STREAMING &&
						getCacheStatus(getCurrentUri()) != CacheItem.CacheStatus.DOWNLOADING &&
						getCacheStatus(getCurrentUri()) != CacheItem.CacheStatus.DOWNLOADED &&
						getCacheStatus(getCurrentUri()) != CacheItem.CacheStatus.PLAYING &&
						getCacheStatus(getCurrentUri()) != CacheItem.CacheStatus.PAUSED) {
						addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
					}
					if (isPlayingThisTrack() && audioService.isPlaying()) {
						addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
					}
				} else {
					if (audioService == null) {
						// With no bound service isPlayingThisTrack is false, so play is always
						// added in this branch.
						if (isPlayingThisTrack() && audioService.isPlaying()) {
						} else {
							addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
						}
					} else {
						if (isPlayingThisTrack() && audioService.isPlaying()) {
						} else {
							addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
						}
						if (isPlayingThisTrack() && audioService.isPlaying()) {
							addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
						}
						if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
							addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
						}
					}
				}
				// Rewind is offered only when the bar shows a position above 0.
				if (seekBar != null && seekBar.getProgress() > 0) {
					addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
				}
				if (cacheService.isDownloaded(getCurrentUri())) {
					addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	/**
	 * Cases that return true skip the analytics title call below; case 11 with a valid item, 14
	 * and 15 break out and reach it.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 11:
				AudioItem audioItem;
				if (playlist != null && (audioItem = playlist.getItem(trackIndex)) != null) {
					// A fresh request id keeps each play PendingIntent distinct from earlier ones.
					int requestId = IdGenerator.next();
					PendingIntent intent = Podcast_1586765811_5ee801da21.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestId);
					if (cacheService != null) {
						// Downloads and then plays by firing the PendingIntent; with no bound
						// cache service the same request is sent as a DOWNLOAD action with
						// AUTOPLAY extras.
						cacheService.download(getCurrentUri(), false, true, intent);
					} else {
						Intent serviceIntent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						serviceIntent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentUri());
						serviceIntent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", true);
						serviceIntent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY_INTENT", intent);
						startService(serviceIntent);
					}
					break;
				}
				return true;
			case 12:
				if (cacheService != null) {
					cacheService.download(getCurrentUri(), false);
				} else {
					Intent intent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case 13:
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentUri());
				}
				return true;
			case 14:
				playEpisode(PlayerType.STREAM);
				break;
			case 15:
				playEpisode(playerMode);
				break;
			case 16:
				if (isPlayingThisTrack()) {
					pausePlayback();
				}
				return true;
			case 17:
				if (isCurrentPlaylistActive()) {
					Intent stopIntent = new Intent("com.belrelia.audiobook.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				return true;
			case 18:
				if (isCurrentPlaylistActive()) {
					// isCurrentPlaylistActive already guarantees a non-null service here.
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						// The saved progress reset uses the playlist's current item, which can
						// differ from the shown track, while the bar is zeroed only when the
						// service is on the shown track.
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							cacheService.setProgress(currentItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isPlayingThisTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			case 19:
				if (cacheService != null) {
					cacheService.deleteCache(getCurrentUri());
				} else {
					Intent intent = new Intent("com.belrelia.audiobook.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
		getActivityTitleForAnalytics();
		return true;
	}

	/**
	 * Chooses how to play the shown track: local files and assets play directly, remote downloaded
	 * files play from cache, and remote files without a copy either stream or download first
	 * depending on mode; live streams and invalid indexes do nothing.
	 */
	private void playEpisode(PlayerType mode) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				// Handing the playlist to the service first makes the TRACK_INDEX extra refer to
				// this playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setCacheEnabled(true);
			}
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if (item.isLocalFile() || item.isAsset()) {
					Intent intent = new Intent("com.belrelia.audiobook.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
					// The bar position becomes the start point and is saved, so a track paused at
					// 2:00 and reopened resumes there.
					int position = getSeekProgress();
					intent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", position);
					if (cacheService != null) {
						cacheService.setProgress(item.uri, position);
					}
					updateStatusText(CacheItem.CacheStatus.PLAYING);
					startAndBind(intent);
				} else if (item.isRemote() && !item.type.isLiveStream()) {
					// Remote playback needs the cache service to check for a local copy, so
					// without it the user only sees a toast.
					if (cacheService == null) {
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						return;
					}
					if (cacheService.isDownloaded(item.uri)) {
						Intent intent = new Intent("com.belrelia.audiobook.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
						int position = getSeekProgress();
						intent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", position);
						cacheService.setProgress(item.uri, position);
						updateStatusText((audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
						startAndBind(intent);
					} else {
						if (mode == PlayerType.STREAM) {
							Intent intent = new Intent("com.belrelia.audiobook.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
							int position = getSeekProgress();
							intent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", position);
							cacheService.setProgress(item.uri, position);
							updateStatusText((audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocal()) ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
							startAndBind(intent);
						} else if (canDownload(item.uri)) {
							String uri = item.uri;
							if (uri != null && uri.length() > 0) {
								// Downloads need external storage; the position is saved before
								// the download starts so playback later resumes there.
								if (StorageChecker.isExternalStorageAvailable()) {
									int position = getSeekProgress();
									cacheService.setProgress(item.uri, position);
									if (!cacheService.download(uri, true)) {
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
		}
	}

	/**
	 * Keeps references to the goto, download, cancel and delete items so the update methods can
	 * toggle them without a menu argument.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (showShare) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// Passes the inflater and menu to the base class with an extra flag; its result is what
		// this method returns.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Branches that set intent end in startActivity below; the others act directly and return
	 * true, and unknown ids go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;
		switch (item.getItemId()) {
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				break;
			case R.id.download:
				if (cacheService != null) {
					cacheService.download(getCurrentUri(), false);
				} else {
					intent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case R.id.cancel_download:
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentUri());
				}
				return true;
			case R.id.delete:
				if (cacheService != null) {
					cacheService.deleteCache(getCurrentUri());
				} else {
					intent = new Intent("com.belrelia.audiobook.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				return true;
			case R.id.goto_current_track:
				if (playlist != null) {
					int index = playlist.getCurrentIndex();
					// -1 from the playlist means nothing is current, which is reported with a
					// toast instead.
					if (index != -1) {
						showTrack(index);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			case R.id.rewind:
				if (isPlayingThisTrack()) {
					// Rewinds only when the service is on this track; the saved progress of the
					// playlist's current item is zeroed as well.
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							cacheService.setProgress(currentItem.uri, 0);
						}
					}
					if (getSeekBar() != null) {
						if (isPlayingThisTrack()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;
			case R.id.stop:
				if (isCurrentPlaylistActive()) {
					Intent stopIntent = new Intent("com.belrelia.audiobook.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				return true;
			case R.id.share: {
				// Builds "title (artist, album, date) uri", leaving out empty parts; for example
				// title T, artist A, album B and a parsable date D give "T (A, B, D) U", while an
				// unparsable date is dropped.
				String message = "";
				String clip = getTitle().toString();
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						String title = audioItem.title;
						String artist = audioItem.artist;
						String album = audioItem.album;
						String dateString = audioItem.date;
						boolean artistOkay = (artist != null && artist.length() > 0);
						boolean albumOkay = (album != null && album.length() > 0);
						boolean dateOkay = (dateString != null && dateString.length() > 0);
						message = title;
						if (artistOkay || albumOkay || dateOkay) {
							message += " (";
							if (artistOkay) {
								message += artist;
								if (albumOkay) {
									message += ", " + album;
								}
								if (dateOkay) {
									Date date = DateParser.parse(dateString);
									if (date != null) {
										message += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (albumOkay) {
								message += album;
								if (dateOkay) {
									Date date = DateParser.parse(dateString);
									if (date != null) {
										message += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							// With only a date, it follows the opening parenthesis with no comma.
							if (dateOkay && !artistOkay && !albumOkay) {
								Date date = DateParser.parse(dateString);
								if (date != null) {
									message += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							message += ")";
						}
						message += " " + audioItem.uri;
					}
					// With a playlist but no item at trackIndex, message is still empty, so clip
					// becomes empty rather than the title.
					clip = message;
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, clip));
				break;
			}
		}
		if (intent != null) {
			startActivity(intent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Shows title, position, date and description for the item at position, then refreshes cache
	 * status, download bar, total time, saved progress, menu items and service state; an index
	 * with no item changes nothing, not even trackIndex.
	 */
	private void showTrack(int position) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				trackIndex = position;
				String titleString = item.title;
				String descriptionString = item.description;
				String dateString = "";
				if (item.date != null && item.date.length() > 0) {
					Date date = DateParser.parse(item.date);
					Date now = new Date();
					// Dates are shown relative to now, in minute steps; a date the parser cannot
					// read is shown as the raw string.
					dateString = (date != null) ? DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString() : item.date;
				} else {
					dateString = "";
				}
				String track = "";
				TextView titleTextView = (TextView) findViewById(R.id.title_text);
				if (titleTextView != null) {
					titleTextView.setText(titleString);
				}
				TextView trackTextView = (TextView) findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// The index is 0-based, so trackIndex 0 in a 12-item playlist shows position 1
					// of 12.
					track = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (trackTextView != null) {
						trackTextView.setText(track);
						trackTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackTextView != null) {
						trackTextView.setVisibility(View.GONE);
					}
				}
				TextView dateTextView = (TextView) findViewById(R.id.date_text);
				if (dateString != null && dateString.length() > 0) {
					if (dateTextView != null) {
						dateTextView.setText(dateString);
						dateTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateTextView != null) {
						dateTextView.setVisibility(View.GONE);
					}
				}
				TextView descriptionTextView = findViewById(R.id.description_text);
				if (descriptionTextView != null) {
					descriptionTextView.setText((descriptionString != null) ? descriptionString : getString(R.string.no_description));
				}
				String artist = "";
				TextView artistHeadingView = findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistTextView = findViewById(R.id.artist_text);
				if (artist.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(artist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}
				refreshCacheStatus(item.uri);
				// The download bar stays only while this episode is downloading, so switching
				// tracks hides another episode's progress.
				if (getCacheStatus(item.uri) != CacheItem.CacheStatus.DOWNLOADING) {
					hideDownloadProgress();
				}
				// duration is in seconds and the bar in milliseconds; a 90-second item gives a max
				// of 90000, and a duration of 0 leaves both the total time and max unchanged.
				if (item.duration > 0) {
					setTotalTime(TimeFormatter.formatSeconds(item.duration));
					if (getSeekBar() != null) seekBar.setMax(item.duration * 1000);
				}
				// Saved progress is applied first, and syncWithService then replaces it with the
				// live service position when the service is on this track.
				restoreProgress(item.uri);
				updateGotoTrackItem();
				updateMenuItems();
				syncWithService();
				getActivityTitleForAnalytics();
				new StringBuilder("Podcast (").append(AppUtils.getActivityName(this, analyticsId)).append(")");
			}
		}
	}

	/**
	 * Fills the bar from the service when it is prepared on this track, otherwise from saved
	 * progress, then reinstalls the drag listener and sets the buttons; without a bound service it
	 * does nothing.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean forCurrentTrack = true;
			if (playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist()) || (audioService.currentTrackIndex != trackIndex)) {
				forCurrentTrack = false;
			}
			if (audioService.isPrepared() && forCurrentTrack) {
				// The service's duration replaces the max set from the item's metadata, so the bar
				// matches the real file length.
				seekBar.setMax(audioService.getDuration());
				int seekPosition = audioService.getPosition();
				if (seekPosition > 0) {
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.formatTime(seekPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int duration = audioService.getDuration();
				setTotalTime((duration > 0) ? TimeFormatter.formatTime(duration) : "0:00");
				if (audioService.isPlaying()) {
					// Starts the once-a-second progressUpdater loop; callers during playback may
					// post it again.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				int seekPosition = 0;
				AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
				if (cacheService != null && item != null) {
					seekPosition = cacheService.getProgress(item.uri);
					if (seekPosition > 0) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatTime(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					// Without cache data the bar goes to 0 but the time text is left as it was.
					seekBar.setProgress(seekPosition);
				}
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags seek; programmatic setProgress calls also land here but are
					// ignored.
					if (fromUser && audioService != null) {
						boolean forCurrentTrack = true;
						if (playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist()) || (audioService.currentTrackIndex != trackIndex)) {
							forCurrentTrack = false;
						}
						if (forCurrentTrack) {
							audioService.seekTo(progress);
						}
						// A drag on another track only moves the bar, updates the time and saves
						// progress, which playEpisode later uses as the start point.
						setCurrentTime(TimeFormatter.formatTime(progress));
						if (cacheService != null) {
							cacheService.setProgress(getCurrentUri(), progress);
						}
					}
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
			});
			boolean play = true;
			// The pause button shows only when the service is playing this track.
			if (!audioService.isPlaying() || !forCurrentTrack) {
				play = false;
			}
			updatePlayPauseButtons(play);
		}
	}

	/**
	 * Updates the bar from the service every second and reschedules itself only while playing, so
	 * pausing or stopping ends the loop until updateSeekBar posts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				boolean forCurrentTrack = true;
				if (playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist()) || (audioService.currentTrackIndex != trackIndex)) {
					forCurrentTrack = false;
				}
				if (forCurrentTrack) {
					int seekPosition = audioService.getPosition();
					if (seekPosition > 0) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatTime(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * The goto item is shown when the service plays this playlist but the playlist's current track
	 * is not the one on screen; the menu is invalidated only on a change.
	 */
	private void updateGotoTrackItem() {
		if (gotoTrackItem != null) {
			boolean visible = gotoTrackItem.isVisible();
			boolean newVisible = (audioService != null && trackIndex != -1) &&
				isCurrentPlaylistActive() &&
				!isCurrentTrack();
			if (visible != newVisible) {
				gotoTrackItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Toggles the download, cancel and delete items, calling supportInvalidateOptionsMenu only
	 * when a visibility really changed so broadcast floods do not rebuild the menu each time.
	 */
	private void updateMenuItems() {
		boolean invalidate = false;
		// Without the cache service or a playlist, all three items are hidden.
		if (cacheService == null || playlist == null) {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				invalidate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				invalidate = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				invalidate = true;
			}
			if (invalidate) {
				supportInvalidateOptionsMenu();
			}
			return;
		}
		String uri = getCurrentUri();
		AudioItem item = playlist.getItem(trackIndex);
		// Only remote items not yet downloaded can be downloaded or cancelled; delete depends
		// solely on a local copy existing.
		boolean isDownloadableObject = (item != null && item.isRemote() && !cacheService.isDownloaded(uri));
		if (downloadItem != null) {
			boolean visible = downloadItem.isVisible();
			boolean newVisible = (isDownloadableObject && canDownload(uri));
			if (visible != newVisible) {
				downloadItem.setVisible(newVisible);
				invalidate = true;
			}
		}
		if (cancelDownloadItem != null) {
			boolean visible = cancelDownloadItem.isVisible();
			// Here cancel needs an active download, while onPrepareOptionsMenu also shows it for a
			// queued one.
			boolean newVisible = (isDownloadableObject && isDownloading(uri));
			if (visible != newVisible) {
				cancelDownloadItem.setVisible(newVisible);
				invalidate = true;
			}
		}
		if (deleteItem != null) {
			boolean visible = deleteItem.isVisible();
			boolean newVisible = cacheService.isDownloaded(getCurrentUri());
			if (visible != newVisible) {
				deleteItem.setVisible(newVisible);
				invalidate = true;
			}
		}
		if (invalidate) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Recomputes every toggled item each time the menu is prepared, so its values replace whatever
	 * the update methods set before.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
				int current = playlist.getCurrentIndex();
				// Goto is visible when the service holds this playlist and its current index is
				// set and differs from the shown track.
				gotoTrackItem.setVisible(same && (current != -1) && (current != trackIndex));
			} else {
				gotoTrackItem.setVisible(false);
			}
		}
		// Unlike updateMenuItems, this also honors cacheEnabled and hides all three cache items
		// when it is false.
		if (cacheEnabled && cacheService != null && playlist != null) {
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isDownloadableObject = (item != null && item.isRemote() && !cacheService.isDownloaded(uri));
			if (downloadItem != null) {
				downloadItem.setVisible(isDownloadableObject && canDownload(uri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isDownloadableObject && isQueuedOrDownloading(uri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(cacheService.isDownloaded(getCurrentUri()));
			}
		} else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
}
