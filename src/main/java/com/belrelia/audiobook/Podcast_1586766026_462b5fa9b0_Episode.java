/*
 * Shows one episode from a podcast playlist, starts and controls its playback through a bound
 * audio service, and manages its download through a bound cache service. The screen's state is the
 * playlist, the shown index trackIndex and the two service references; any of these can be null,
 * so every helper checks them first. onStart resolves the playlist and index, renders the track
 * with showTrack, binds both services and registers three local broadcast receivers. The receivers
 * and the connection callbacks then keep the controls, seek bar, status line and menus in step.
 * onStop saves the cache, unbinds, unregisters and drops cached views. A service counts as "on our
 * track" only when it holds the same playlist and its currentTrackIndex equals trackIndex.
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
 * trackIndex is the playlist position shown, or -1 before one is chosen. audioService and
 * cacheService are non-null only between their connection callbacks and onStop or a disconnect, so
 * every UI path must also work with them unset.
 */
public class Podcast_1586766026_462b5fa9b0_Episode extends AndromoActivity {
	/**
	 * Receives playback broadcasts from the audio service. State changes drive the play/pause
	 * buttons, blinking and status text. Position changes move the seek bar and save the position
	 * to the cache. A track change makes the screen follow the service within the same playlist.
	 * An error shows the error status.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.belrelia.audiobook.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent
						.getStringExtra("com.belrelia.audiobook.extra.STATE");
				// A missing player type reads as 0, which fails the type check below, so such a
				// broadcast is handled as belonging to another screen.
				int type = intent.getIntExtra("com.belrelia.audiobook.extra.PLAYER_TYPE",
						0);

				AudioItem currentItem = intent
						.getParcelableExtra("com.belrelia.audiobook.extra.CURRENT_ITEM");

				// A broadcast counts as this screen's only when the player type is 2, the
				// playlist's current track is the one shown, and the broadcast item is the same as
				// the playlist's current item. Anything else shows the saved progress and resets the
				// controls and blinking so this screen never shows another track's state.
				if (type != 2
						|| playlist == null || currentItem == null
						|| playlist.getCurrentIndex() != trackIndex
						|| !currentItem.isSameAs(playlist.getCurrentItem())) {
					// This is not our track
					resetProgress();
					// resetProgress runs first because restoreDownloadProgress does nothing while
					// the cache service is unbound, so the bar still ends at zero in that case.
					// When a saved position above 0 exists, it replaces the zero.
					restoreDownloadProgress(getCurrentUri());
					updateControlButtons(false);
					stopBlinking();
				} else {
					// This is our track

					AudioService.PlaybackState state = AudioService.PlaybackState
							.valueOf(stateString);
					// Only Playing shows the pause button; Paused, Stopped and Preparing all show
					// play.
					updateControlButtons(state == AudioService.PlaybackState.Playing);

					// Playing reloads max and position from the service and schedules
					// progressUpdater. The status prefers any cache status, for example
					// DOWNLOADED, and falls back to PLAYING only when the cache reports NONE or is
					// unbound.
					if (state == AudioService.PlaybackState.Playing) {
						updateSeekBar();
						stopBlinking();
						showCacheStatus(resolveCacheState(getCurrentUri(),
								CacheItem.CacheStatus.PLAYING));
					} else if (state == AudioService.PlaybackState.Paused) {
						// While paused, the current-time text blinks as a paused indicator, and
						// stopBlinking restores it in every other state.
						startBlinking();

						showCacheStatus(CacheItem.CacheStatus.PAUSED);
					} else if (state == AudioService.PlaybackState.Stopped) {
						resetProgress();
						stopBlinking();

						// Stopped shows the cache status, falling back to STOPPED, which
						// showCacheStatus renders as empty text.
						showCacheStatus(resolveCacheState(getCurrentUri(),
								CacheItem.CacheStatus.STOPPED));
					} else if (state == AudioService.PlaybackState.Preparing) {
						stopBlinking();

						// Only show "Buffering" status if the track hasn't been
						// downloaded
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null) {
								if (item.isRemote()) {
									if (cacheService == null
											|| !cacheService
													.isDownloaded(item.uri)) {
										// This track is not downloaded. Show
										// buffering since it will be streamed
										setStatusMessage(getString(R.string.buffering));
									}
								}
							}
						}
						// The early return skips the go-to-track refresh below, so that refresh
						// happens only for Playing.
						return;
					}

					// stateString is parsed again; the result equals state, so this is true only
					// in the Playing branch.
					if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing) {
						updateGoToTrackItem();
					}
				}
			} else if ("com.belrelia.audiobook.broadcast.POSITION_CHANGED"
					.equals(action)) {
				String fileName = intent
						.getStringExtra("com.belrelia.audiobook.extra.FILE");

				// isCurrentFile rejects null or empty names and compares against the shown track's
				// URI, so positions for other tracks are ignored.
				if (isCurrentFile(fileName)) {
					// Update seekbar
					int seekPosition = intent
							.getIntExtra("com.belrelia.audiobook.extra.SEEK_POSITION", 0);

					// getSeekBar fills the seekBar field when the view exists, which is why the
					// next line can use the field directly.
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatTime(seekPosition));
					}

					if (cacheService != null) {
						// Each position update is saved, so reopening the episode restores it
						// through restoreDownloadProgress.
						cacheService.setProgress(fileName, seekPosition);
					}
				}
			} else if ("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				// Nothing to update for now playing text
			} else if ("com.belrelia.audiobook.broadcast.TRACK_CHANGED"
					.equals(action)) {
				// The extra goes into a local that shadows the field, so the comparison below
				// names the outer field explicitly.
				int trackIndex = intent.getIntExtra(
						"com.belrelia.audiobook.extra.TRACK_INDEX", -1);

				// The screen follows a track change only while the service holds this same
				// playlist, and only if the new index differs from the one shown.
				if (isPlaylistPlaying() && trackIndex != Podcast_1586766026_462b5fa9b0_Episode.this.trackIndex) {
					showTrack(trackIndex);
				}
			} else if ("com.belrelia.audiobook.broadcast.ERROR".equals(action)) {
				// Error broadcasts change the status only while the audio service is bound.
				if (audioService != null) {
					showCacheStatus(CacheItem.CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Shared by the pause button and, while playing, by the whole buttons layout, as set in
	 * updateControlButtons.
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View view) {
			pausePlayback();
		}
	}

	/**
	 * Plays the shown track using the player type that onStart reads from the podcast preferences.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View view) {
			startPlayback(playerType);

			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Receives cache service broadcasts. Except for LOADED, each branch acts only when the
	 * broadcast's URI or file equals getCurrentUri(). They update the status line, the download
	 * progress bar and the options menu for download, cancel and delete.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.belrelia.audiobook.AudioCache.broadcast.LOADED".equals(action)) {
				// Cache has now been loaded. Update status.
				String fileName = intent
						.getStringExtra("com.belrelia.audiobook.extra.FILENAME");

				// Only the two cache files this screen merges and selects on connection are
				// relevant. Loading either can change what is downloaded, so menu visibility is
				// recomputed.
				if (fileName != null
						&& (fileName.equals("audio_cache.dat") || fileName
								.equals("Podcast_1586766026_462b5fa9b0_cache.dat"))) {
					updateMenuItems();
				}
			} else if ("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADING"
					.equals(action)) {
				String sourceUri = intent
						.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");

				// getCurrentUri() returns an empty string when no track is shown. Requiring a
				// non-empty extra keeps an empty URI from matching that case.
				if (sourceUri != null && sourceUri.length() > 0) {
					if (sourceUri.equals(getCurrentUri())) {
						updateMenuItems();
					}
				}
			} else if ("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED"
					.equals(action) || "com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String sourceUri = intent
						.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");

				if (sourceUri != null && sourceUri.length() > 0) {
					if (sourceUri.equals(getCurrentUri())) {
						// DOWNLOADED and ALREADY_IN_CACHE both mean the file is now local. The
						// progress bar goes away, delete becomes available and download is hidden.
						hideDownloadProgress();
						updateMenuItems();
						showCacheStatus(CacheItem.CacheStatus.DOWNLOADED);

						// Update cache status
						if (cacheService != null && playlist != null) {
							// -1 marks "no position known". Without the audio service on this track only the
							// status is saved, and the stored seek position is left untouched.
							int seekPos = -1;

							if (isCurrentTrackPlaying()) {
								// isCurrentTrackPlaying() has already ensured audioService is
								// non-null here.
								seekPos = audioService.getPosition();
							}

							if (seekPos != -1) {
								// Save DOWNLOADED status AND seek position for
								// the current track
								cacheService.setProgressAndStatus(sourceUri,
										seekPos, CacheItem.CacheStatus.DOWNLOADED);
							} else {
								cacheService.setStatus(sourceUri,
										CacheItem.CacheStatus.DOWNLOADED);
							}
						}
					}
				}
			} else if ("com.belrelia.audiobook.AudioCache.broadcast.DELETED".equals(action)) {
				// Downloaded file has been deleted.
				String sourceUri = intent
						.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");

				if (sourceUri != null && sourceUri.length() > 0) {
					if (sourceUri.equals(getCurrentUri())) {
						setStatusMessage(context.getString(R.string.status_deleted));

						// Clear status message after a while since we deleted a
						// file.
						if (handler != null) {
							// The "deleted" message stays for 4.5 seconds. After that the status
							// is rebuilt from live state in priority order: playing, then paused,
							// then the cache's stored status. Fields are read when the runnable
							// runs, so services unbound by then are skipped.
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (audioService != null) {
										if (audioService.isPlaying()) {
											showCacheStatus(CacheItem.CacheStatus.PLAYING);
										} else if (audioService.isPaused()) {
											showCacheStatus(CacheItem.CacheStatus.PAUSED);
										} else if (cacheService != null) {
											showCacheStatus(cacheService
													.getStatus(getCurrentUri()));
										}
									} else if (cacheService != null) {
										showCacheStatus(cacheService
												.getStatus(getCurrentUri()));
									}

									updateMenuItems();
								}
							}, 4500L);
						}

						// The toast shows at once, while the status line is rebuilt later by the
						// delayed runnable.
						Toast.makeText(
								Podcast_1586766026_462b5fa9b0_Episode.this,
								context.getString(R.string.downloaded_file_deleted),
								Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.belrelia.audiobook.AudioCache.broadcast.CANCELLED"
					.equals(action)) {
				// Download has been cancelled.
				String sourceUri = intent
						.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");

				if (sourceUri != null && sourceUri.length() > 0) {
					if (sourceUri.equals(getCurrentUri())) {
						showCacheStatus(CacheItem.CacheStatus.CANCELLED);

						updateMenuItems();
					}
				}
			} else if ("com.belrelia.audiobook.AudioCache.broadcast.ERROR".equals(action)) {
				// Download failed.
				String sourceUri = intent
						.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");

				if (sourceUri != null && sourceUri.length() > 0) {
					if (sourceUri.equals(getCurrentUri())) {
						String errorMessage = intent
								.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");

						// A non-empty message from the service is formatted into the error string;
						// otherwise the generic ERROR label is shown.
						if (errorMessage != null && errorMessage.length() > 0) {
							setStatusMessage(context.getString(
									R.string.error_message, errorMessage));
						} else {
							showCacheStatus(CacheItem.CacheStatus.ERROR);
						}

						updateMenuItems();
					}
				}
			} else if ("com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE"
					.equals(action)) {
				// Cache status has changed.
				String fileName = intent
						.getStringExtra("com.belrelia.audiobook.extra.FILE");

				// Status changes carry the URI in the FILE extra rather than FROM_URI, but they
				// are compared against the same current URI.
				if (fileName != null && fileName.length() > 0) {
					if (fileName.equals(getCurrentUri())) {
						String statusText = intent
								.getStringExtra("com.belrelia.audiobook.extra.STATUS");

						if (statusText != null) {
							// valueOf throws unless the text is the exact name of a CacheStatus
							// constant.
							CacheItem.CacheStatus status = CacheItem.CacheStatus
									.valueOf(statusText);

							showCacheStatus(status);
							updateMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Receives byte-level download progress and ends from the downloader for the shown track. It
	 * drives the status message and the download progress bar.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.belrelia.audiobook.FileDownloader.broadcast.PROGRESS".equals(action)) {
				// File download progress
				String sourceUri = intent
						.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");

				if (sourceUri != null && sourceUri.length() > 0) {
					if (sourceUri.equals(getCurrentUri())) {
						long progressBytes = intent.getLongExtra(
								"com.belrelia.audiobook.extra.PROGRESS_BYTES", 0L);
						long totalBytes = intent.getLongExtra(
								"com.belrelia.audiobook.extra.TOTAL_BYTES", 0L);

						// A positive total means the size is known, so both the "x of y" text and
						// the progress bar can be shown.
						if (totalBytes > 0) {
							setStatusMessage(TimeFormatter.formatProgress(
									context, progressBytes, totalBytes,
									context.getString(R.string.downloading_x_of_y_bytesize)));

							// Both values go through the same conversion so their ratio holds.
							// Converting bytes to smaller units keeps large files within the int
							// range that ProgressBar accepts.
							int progress = TimeFormatter
									.toProgressUnits(progressBytes);
							int max = TimeFormatter.toProgressUnits(totalBytes);

							if (downloadProgress == null) {
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							}

							if (downloadProgress != null) {
								downloadProgress.setMax(max);
								downloadProgress.setProgress(progress);
								// The bar stays visible while progress is below max and hides once
								// they are equal, which is when the whole file has arrived.
								downloadProgress
										.setVisibility(progress < max ? View.VISIBLE
												: View.GONE);
							}
						} else {
							// Size is unknown. Just show downloaded (bytes).
							setStatusMessage(TimeFormatter
									.formatByteCount(
											context,
											progressBytes,
											context.getString(R.string.downloading_x_bytesize)));
						}

						updateMenuItems();
					}
				}
			} else if ("com.belrelia.audiobook.FileDownloader.broadcast.CANCELLED"
					.equals(action)) {
				// Download has been cancelled.
				String sourceUri = intent
						.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");

				if (sourceUri != null && sourceUri.length() > 0) {
					if (sourceUri.equals(getCurrentUri())) {
						showCacheStatus(CacheItem.CacheStatus.CANCELLED);

						// A cancelled download leaves no partial bar behind.
						hideDownloadProgress();

						updateMenuItems();
					}
				}
			} else if ("com.belrelia.audiobook.FileDownloader.broadcast.ERROR"
					.equals(action)) {
				// Download failed.
				String sourceUri = intent
						.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");

				if (sourceUri != null && sourceUri.length() > 0) {
					if (sourceUri.equals(getCurrentUri())) {
						String errorMessage = intent
								.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");

						if (errorMessage != null && errorMessage.length() > 0) {
							setStatusMessage(context.getString(
									R.string.error_message, errorMessage));
						} else {
							showCacheStatus(CacheItem.CacheStatus.ERROR);
						}

						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Stays -1 until onCreate looks up the activity id; used for the activity name when a track is
	 * shown.
	 */
	int themeIndex = -1;
	/**
	 * Static, so it is shared by every instance of this screen. It gates the download entries in
	 * both the context menu and the options menu.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * Saved under SAVED_STATE_TRACK and read back in onCreate. -1 means no track is shown.
	 */
	private int trackIndex = -1;

	/**
	 * Looks up the view lazily and caches it. onStop clears the field, so the next use after a
	 * restart finds it again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		return seekBar;
	}

	private AudioService audioService;
	private AudioCacheService cacheService;

	/**
	 * Each binding flag is set before bindService and each bound flag in the connection callback.
	 * onStart checks both so it never binds twice while a connection is pending, and onStop
	 * unbinds when either is set.
	 */
	private boolean serviceBound;
	private boolean cacheServiceBound;
	private boolean serviceBinding;
	private boolean cacheServiceBinding;

	/**
	 * Created in the constructor because their callbacks read and write this activity's fields.
	 */
	private ServiceConnection audioServiceConnection;
	private ServiceConnection cacheServiceConnection;

	private boolean showShareOption = true;

	private static ParentActivityChecker parentChecker = new ParentActivityChecker();

	/**
	 * Comes from the playlist manager or is replaced by the service's own instance when both refer
	 * to the same playlist.
	 */
	private Playlist playlist;
	/**
	 * The default until onStart reads the preferred type.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Created with the activity, so delayed runnables posted to it run on the thread that created
	 * the activity.
	 */
	private final Handler handler = new Handler();

	/**
	 * Toggled on every blink tick; it selects the visibility for the next tick.
	 */
	private boolean statusBlinkOn;

	/**
	 * Example: with the cache reporting DOWNLOADED while playback runs, DOWNLOADED is shown rather
	 * than PLAYING. A NONE status, or an unbound cache service, yields defaultState.
	 */
	private CacheItem.CacheStatus resolveCacheState(String uri,
			CacheItem.CacheStatus defaultState) {
		CacheItem.CacheStatus status;

		if (cacheService != null) {
			status = cacheService.getStatus(uri);
		} else {
			status = CacheItem.CacheStatus.NONE;
		}

		if (status != CacheItem.CacheStatus.NONE) {
			return status;
		} else {
			return defaultState;
		}
	}

	/**
	 * -1 means "derive from the theme". If the toolbar theme attribute resolves to 0, the stored
	 * accentColor is kept unchanged. The resulting color tints the play/pause icons and the time,
	 * status, track and date texts.
	 */
	private void applyColorTheme(int accentColor) {
		if (accentColor == -1) {
			// Find the accent color from toolbar theme
			int toolbarThemeId = ThemeUtils.resolveAttribute(this,
					R.attr.toolbar_theme);

			if (toolbarThemeId != 0) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this,
						toolbarThemeId));

				this.accentColor = accentColor;
			}
		} else {
			this.accentColor = accentColor;
		}

		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			// SRC_IN replaces the icon's colors with the accent while keeping its shape.
			playImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(this.accentColor);
		}

		TextView statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(this.accentColor);
		}

		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(this.accentColor);
		}

		TextView trackTextText = (TextView) findViewById(R.id.track_text);
		if (trackTextText != null) {
			trackTextText.setTextColor(this.accentColor);
		}

		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(this.accentColor);
		}
	}

	/**
	 * The three receivers are non-null only while registered, from onStart to onStop. The null
	 * checks in onStart depend on onStop clearing them.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;

	/**
	 * startService keeps the audio service running after this screen unbinds. When already bound,
	 * no connection callback will come, so the seek bar is refreshed directly.
	 */
	private void startAndBindService(Intent intent) {
		startService(intent);

		if (!serviceBound) {
			serviceBinding = true;

			bindService(intent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	/**
	 * Context menu items are added by id only once, even if the menu already holds one with that
	 * id. Group and order are both 0.
	 */
	private static void addMenuItemIfAbsent(ContextMenu menu, int id,
			int titleRes) {
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, titleRes);
		}
	}

	/**
	 * STOPPED and READY clear the status line; every other status shows its label.
	 * setStatusMessage writes to the same view, so the last call wins.
	 */
	private void showCacheStatus(CacheItem.CacheStatus status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null) {
			if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	/**
	 * Shows exactly one of the play and pause buttons. A tap anywhere on the buttons layout acts
	 * as the visible button.
	 */
	private void updateControlButtons(boolean isPlaying) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (buttonsLayout == null) {
			buttonsLayout = findViewById(R.id.buttons);
		}

		if (buttonsLayout != null) {
			buttonsLayout.setOnClickListener(isPlaying ? pauseListener
					: playListener);
		}

		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}

		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Returns false while unbound. Otherwise any status other than queued, downloading, downloaded
	 * or playing allows a download, for example NONE, CANCELLED or ERROR.
	 */
	private boolean canDownload(String uri) {
		if (cacheService == null) {
			return false;
		}

		CacheItem.CacheStatus status = cacheService.getStatus(uri);

		return status != CacheItem.CacheStatus.QUEUED
				&& status != CacheItem.CacheStatus.DOWNLOADING
				&& status != CacheItem.CacheStatus.DOWNLOADED
				&& status != CacheItem.CacheStatus.PLAYING;

	}

	/**
	 * Renders the item at index and makes it the shown track. If the playlist is null or has no
	 * item there, nothing changes, including trackIndex. After the texts, it refreshes cache
	 * status, seek bar, menus and service state.
	 */
	private void showTrack(int index) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(index);

			if (item != null) {
				this.trackIndex = index;

				String title = item.title;
				String desc = item.description;
				String dateString = "";
				String date = item.date;

				// A date that parses is shown relative to now in abbreviated form; one that does
				// not parse is shown as stored.
				if (date != null && date.length() > 0) {
					Date dateObj = DateParser.parse(date);
					Date nowObj = new Date();

					// Display a nice date string
					if (dateObj != null) {
						dateString = DateUtils
								.getRelativeTimeSpanString(dateObj.getTime(),
										nowObj.getTime(), DateUtils.MINUTE_IN_MILLIS,
										DateUtils.FORMAT_ABBREV_RELATIVE
												| DateUtils.FORMAT_ABBREV_MONTH)
								.toString();
					} else {
						dateString = date;
					}
				}

				TextView titleText = (TextView) findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(title);
				}

				TextView trackText = (TextView) findViewById(R.id.track_text);
				// For trackIndex 0 in a 12-item playlist the string gets 1 and 12, since the index
				// is zero-based.
				String track = trackIndex != -1 && playlist != null ? getString(
						R.string.x_of_y, trackIndex + 1, playlist.size())
						: null;

				if (track != null) {
					if (trackText != null) {
						trackText.setText(track);
						trackText.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackText != null) {
						trackText.setVisibility(View.GONE);
					}
				}

				TextView dateText = (TextView) findViewById(R.id.date_text);
				if (dateString != null && dateString.length() > 0) {
					if (dateText != null) {
						dateText.setText(dateString);
						dateText.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateText != null) {
						dateText.setVisibility(View.GONE);
					}
				}

				// A null description falls back to the no_description text, while an empty one is
				// shown empty.
				TextView descriptionText = (TextView) findViewById(R.id.description_text);
				if (descriptionText != null) {
					descriptionText
							.setText(desc != null ? desc
									: getString(R.string.no_description));
				}

				TextView artistHeadingText = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);
				// artistStr is set empty here, so the else branch runs and the artist heading,
				// line and text are hidden.
				String artistStr = "";

				if (artistStr.length() > 0) {
					if (artistHeadingText != null) {
						artistHeadingText.setVisibility(View.VISIBLE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artistText != null) {
						artistText.setText(artistStr);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingText != null) {
						artistHeadingText.setVisibility(View.GONE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}

					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				refreshCacheStatus(item.uri);

				// Hide download progress if not downloading.
				if (getCacheState(item.uri) != CacheItem.CacheStatus.DOWNLOADING) {
					hideDownloadProgress();
				}

				// The duration is in seconds. For 90 seconds the max becomes 90000. A zero or
				// negative duration leaves the previous max and total text in place.
				if (item.duration > 0) {
					setTotalTime(TimeFormatter.formatSeconds(item.duration));

					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}
				// Restores only a saved position above 0. Otherwise the seek bar is reset to zero.
				restoreDownloadProgress(item.uri);

				// syncWithService runs after the cache status above, so live playback state
				// replaces the stored status when the service is on this track.
				updateGoToTrackItem();
				updateMenuItems();
				syncWithService();

				getActivityTitleForAnalytics();
				String eventName = "Podcast (" + AppUtils.getActivityName(this, themeIndex) + ")";
			}
		}
	}

	/**
	 * True when the service holds this playlist, whatever the track or playback state.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Only DOWNLOADING counts here; isQueuedOrDownloading also counts QUEUED.
	 */
	private boolean isDownloading(String uri) {
		if (cacheService == null) {
			return false;
		}

		return cacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING;
	}

	/**
	 * Compares the playlist's own current index with the shown index; the service is not
	 * consulted.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	private boolean isQueuedOrDownloading(String uri) {
		if (cacheService == null) {
			return false;
		}

		CacheItem.CacheStatus status = cacheService.getStatus(uri);

		return status == CacheItem.CacheStatus.QUEUED
				|| status == CacheItem.CacheStatus.DOWNLOADING;
	}

	/**
	 * True whenever the service holds this playlist and sits on the shown index, whether it is
	 * playing, paused or stopped.
	 */
	private boolean isCurrentTrackPlaying() {
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.currentTrackIndex == trackIndex;
	}

	private boolean isCurrentFile(String fileName) {
		return fileName != null && fileName.length() > 0
				&& fileName.equals(getCurrentUri());
	}

	/**
	 * Polls the service once a second while it plays. It updates the bar only when the service is
	 * on this track. It stops rescheduling once playback is paused, and updateSeekBar starts it
	 * again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null) {
				if (audioService.isPlaying() || audioService.isPaused()) {
					boolean matches = (playlist != null && playlist
							.isSamePlaylist(audioService.getPlaylist()))
							&& (audioService.currentTrackIndex == trackIndex);

					if (matches) {
						int duration = audioService.getPosition();

						// A position of 0 or an error value below it shows as 0:00.
						if (duration > 0) {
							seekBar.setProgress(duration);
							setCurrentTime(TimeFormatter.formatTime(duration));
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
		}
	};

	/**
	 * NONE stands in for every URI while the cache service is unbound.
	 */
	private CacheItem.CacheStatus getCacheState(String uri) {
		if (cacheService != null) {
			return cacheService.getStatus(uri);
		} else {
			return CacheItem.CacheStatus.NONE;
		}
	}

	/**
	 * Pauses only when the service is on the shown track. The PAUSED status is saved before the
	 * PAUSE action is sent, so the cache is already updated when the state broadcast arrives.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null) {
			boolean matches = playlist.isSamePlaylist(audioService.getPlaylist())
					&& audioService.currentTrackIndex == trackIndex;

			if (matches) {
				if (cacheService != null) {
					cacheService.setStatus(getCurrentUri(),
							CacheItem.CacheStatus.PAUSED);
				}

				Intent serviceIntent = new Intent(
						"com.belrelia.audiobook.audio.action.PAUSE", null,
						getApplicationContext(), AudioService.class);

				startService(serviceIntent);
			}
		}
	}

	/**
	 * The bar's position becomes the SEEK_TO value when playback starts; with no bar, playback
	 * starts from 0.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		} else {
			return 0;
		}
	}

	/**
	 * Free-form text such as download progress or "buffering", which replaces any status label
	 * until the next update.
	 */
	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null) {
			statusText.setText(message);
		}
	}

	/**
	 * Returns an empty string when there is no playlist or no item at trackIndex. Callers compare
	 * broadcast URIs against this value.
	 */
	private String getCurrentUri() {
		String uri = "";

		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);

			if (item != null) {
				uri = item.uri;
			}
		}

		return uri;
	}

	/**
	 * Does nothing while the cache service is unbound, leaving the current text.
	 */
	private void refreshCacheStatus(String uri) {
		if (cacheService != null) {
			showCacheStatus(cacheService.getStatus(uri));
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
	 * Does nothing at all while the cache service is unbound, so callers that need a zero bar
	 * reset it first.
	 */
	private void restoreDownloadProgress(String uri) {
		if (cacheService != null) {
			int seekPosition = cacheService.getProgress(uri);

			// 0 means nothing saved, so the bar is reset to zero.
			if (seekPosition > 0 && getSeekBar() != null) {
				seekBar.setProgress(seekPosition);
				setCurrentTime(TimeFormatter.formatTime(seekPosition));
			} else {
				resetProgress();
			}
		}
	}

	/**
	 * Shown while the service plays this playlist but the playlist's current index is another
	 * track. The menu is invalidated only on an actual change.
	 */
	private void updateGoToTrackItem() {
		if (goToTrackItem != null) {
			boolean isVisible = goToTrackItem.isVisible();
			boolean shouldBeVisible = audioService != null
					&& trackIndex != -1 && isPlaylistPlaying()
					&& !isCurrentTrack();

			if (isVisible != shouldBeVisible) {
				goToTrackItem.setVisible(shouldBeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Null until onCreateOptionsMenu inflates the menu, so every update checks them first.
	 */
	private MenuItem goToTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * View caches filled lazily by their helpers; onStop clears statusText and seekBar.
	 */
	private ProgressBar downloadProgress;

	private SeekBar seekBar;

	private TextView timeCurrent;
	private TextView timeTotal;
	private TextView statusText;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsLayout;

	private void setTotalTime(String time) {
		if (timeTotal == null) {
			timeTotal = (TextView) findViewById(R.id.time_total);
		}

		if (timeTotal != null) {
			timeTotal.setText(time);
		}
	}

	/**
	 * Sets each menu item's visibility and invalidates the menu once if any of them changed.
	 * Because invalidation runs onPrepareOptionsMenu, which computes these items again with its
	 * own rules, the values set here hold only until that runs.
	 */
	private void updateMenuItems() {
		// Update download, cancel download and delete menu items
		if (cacheService != null && playlist != null) {
			String uri = getCurrentUri();

			boolean previousState = false;
			boolean shouldBeVisible = false;

			AudioItem item = playlist.getItem(trackIndex);
			// Download and cancel require a downloadable item that is not yet cached; delete
			// requires a cached one.
			boolean canDownload = item != null && item.isRemote()
					&& !cacheService.isDownloaded(uri);

			boolean showChanged = false;

			// Download
			if (downloadItem != null) {
				previousState = downloadItem.isVisible();
				shouldBeVisible = canDownload && canDownload(uri);

				if (previousState != shouldBeVisible) {
					downloadItem.setVisible(shouldBeVisible);
					showChanged = true;
				}
			}

			// Cancel download
			if (cancelDownloadItem != null) {
				previousState = cancelDownloadItem.isVisible();
				shouldBeVisible = canDownload && isDownloading(uri);

				if (previousState != shouldBeVisible) {
					cancelDownloadItem.setVisible(shouldBeVisible);
					showChanged = true;
				}
			}

			// Delete
			if (deleteItem != null) {
				previousState = deleteItem.isVisible();
				shouldBeVisible = cacheService.isDownloaded(getCurrentUri());

				if (previousState != shouldBeVisible) {
					deleteItem.setVisible(shouldBeVisible);
					showChanged = true;
				}
			}

			if (showChanged) {
				supportInvalidateOptionsMenu();
			}
		} else {
			// Without a bound cache service or a playlist no download action can apply, so all
			// three items are hidden.
			boolean invalidate = false;

			// Hide download, cancel download, delete options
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
		}
	}

	private void setCurrentTime(String time) {
		if (timeCurrent == null) {
			timeCurrent = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrent != null) {
			timeCurrent.setText(time);
		}
	}

	/**
	 * Reads playback state straight from the service rather than waiting for a broadcast. It
	 * mirrors the receiver's state handling, keyed on isCurrentTrackPlaying. If the service is on
	 * another track, only the controls and blinking are reset.
	 */
	private void syncWithService() {
		if (audioService != null) {
			if (!isCurrentTrackPlaying()) {
				updateControlButtons(false);
				stopBlinking();
				return;
			}
			// Update UI to show (or hide) Pause button.
			updateControlButtons(audioService.isPlaying());

			// The state is read after the buttons are set, and each branch then sets the status
			// and seek bar for that state.
			AudioService.PlaybackState state = audioService.getState();

			if (state == AudioService.PlaybackState.Playing) {
				updateSeekBar();
				stopBlinking();

				showCacheStatus(resolveCacheState(getCurrentUri(),
						CacheItem.CacheStatus.PLAYING));
			} else if (state == AudioService.PlaybackState.Paused) {
				startBlinking();

				showCacheStatus(CacheItem.CacheStatus.PAUSED);
			} else if (state == AudioService.PlaybackState.Stopped) {
				resetProgress();
				stopBlinking();

				showCacheStatus(resolveCacheState(getCurrentUri(),
						CacheItem.CacheStatus.STOPPED));
			} else if (state == AudioService.PlaybackState.Preparing) {
				stopBlinking();

				// Only show "Buffering" status if the track hasn't been
				// downloaded
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						if (item.isRemote()) {
							if (cacheService == null
									|| !cacheService.isDownloaded(item.uri)) {
								// This track is not downloaded. Show buffering
								// since it will be streamed
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Each tick hides or shows the current time. statusBlinkOn starts false, so the first tick
	 * hides the text and the second shows it again. It does nothing until setCurrentTime has found
	 * the view.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrent != null) {
				timeCurrent
						.setVisibility(statusBlinkOn ? View.VISIBLE
								: View.INVISIBLE);
				statusBlinkOn = !statusBlinkOn;
			}
		}
	});

	/**
	 * Shared by the stopped and "not our track" paths to return the bar and time text to zero.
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

	/**
	 * Looks the view up again on every call rather than using the cache. If the service is
	 * prepared and on this track, it takes max, position and total time from the service and
	 * starts polling while playing. Otherwise it shows the saved cache position. Each call
	 * installs a fresh change listener and sets the buttons.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null && audioService != null) {
			boolean playlistMatches = playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist());

			boolean playlistIsPlaying = playlistMatches
					&& audioService.currentTrackIndex == trackIndex;

			if (audioService.isPrepared() && playlistIsPlaying) {
				// The service's duration replaces the max that showTrack derived from the item
				// metadata.
				seekBar.setMax(audioService.getDuration());

				int duration = audioService.getPosition();

				if (duration > 0) {
					seekBar.setProgress(duration);
					setCurrentTime(TimeFormatter.formatTime(duration));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				duration = audioService.getDuration();
				setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration)
						: "0:00");

				// Polling starts only while playing; the runnable reschedules itself each second.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				AudioItem currentItem = playlist != null ? playlist
						.getItem(trackIndex) : null;

				// With no saved position, or a saved one of 0, the bar starts at 0.
				int seekPos = 0;

				if (cacheService != null && currentItem != null) {
					seekPos = cacheService.getProgress(currentItem.uri);

					if (seekPos > 0) {
						seekBar.setProgress(seekPos);
						setCurrentTime(TimeFormatter.formatTime(seekPos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}

			// Only user drags act, because progress set from code reports fromUser as false. This
			// keeps broadcasts and polling from feeding back into seekTo.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					if (fromUser && audioService != null) {
						boolean playlistMatches = playlist != null
								&& playlist.isSamePlaylist(audioService.getPlaylist());
						boolean playlistIsPlaying = playlistMatches
								&& audioService.currentTrackIndex == trackIndex;

						if (playlistIsPlaying) {
							// Only seek if our track is the one playing;
							// otherwise just save its seek position.
							audioService.seekTo(progress);
						}

						// Update progress text and save progress to cache.
						setCurrentTime(TimeFormatter.formatTime(progress));

						// The position is saved even when nothing plays, so the next play starts
						// from it.
						if (cacheService != null) {
							cacheService.setProgress(getCurrentUri(),
									progress);
						}
					}
				}
			});

			// The pause button needs both: the service playing and the playing track being this
			// one.
			updateControlButtons(audioService.isPlaying() && playlistIsPlaying);
		}
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * When the time view has not been found yet, this does nothing.
	 */
	private void stopBlinking() {
		// Stop blinking and ensure the timeCurrent text is VISIBLE. This may
		// have been toggled by an earlier event.
		if (blinkTimer != null && timeCurrent != null) {
			blinkTimer.stop();

			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Fixed instances, so updateControlButtons can switch the buttons layout between them.
	 */
	private PlayClickListener playListener = new PlayClickListener();
	private PauseClickListener pauseListener = new PauseClickListener();

	/**
	 * Builds both service connections. The audio connection reconciles the activity's playlist
	 * with the service's. The cache connection loads this screen's cache file and restores status
	 * and position.
	 */
	public Podcast_1586766026_462b5fa9b0_Episode() {
		audioServiceConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName className,
					IBinder theService) {
				// The binder hands over a reference that may be empty. In that case the connection
				// is ignored and serviceBound stays false.
				audioService = (AudioService) ((ServiceBinder) theService)
						.serviceRef.get();

				if (audioService == null) {
					return;
				}

				serviceBound = true;

				// The bar is refreshed from the service before the playlists are reconciled below.
				updateSeekBar();

				// There are four cases. An empty service takes this playlist. The same playlist
				// lets this screen adopt the service's instance, so its current index is shared. A
				// different but idle playlist is replaced. A different playlist that is preparing,
				// playing or paused is left alone.
				if (playlist != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null
							|| servicePlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						// Player type 2 is the value the state receiver checks before it treats a
						// broadcast as this screen's.
						audioService.playerType = 2;
					} else if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
					} else if (servicePlaylist.state != AudioService.PlaybackState.Preparing
							&& servicePlaylist.state != AudioService.PlaybackState.Playing
							&& servicePlaylist.state != AudioService.PlaybackState.Paused) {
						// This is a new playlist. Override the current one.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					// The menu is rebuilt so the go-to-track item reflects the playlist chosen
					// above.
					supportInvalidateOptionsMenu();

					if (audioService != null) {
						// After a reconnect, a paused service on this exact item restarts the
						// blinking that onStop stopped.
						if (playlist.getCurrentIndex() == trackIndex) {
							if (audioService.state == AudioService.PlaybackState.Paused) {
								AudioItem currentItem = playlist.getCurrentItem();

								if (currentItem != null) {
									AudioItem item = audioService
											.getCurrentItem();

									if (currentItem.isSameAs(item)) {
										startBlinking();
									}
								}
							}
						}
					}
				} else {
					// With no playlist, the service's playlist is adopted only if it has items,
					// type 2 and this activity's class name, or a class name containing the owner
					// name.
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() > 0
							&& audioService.getPlayerType() == 2) {
						// No playlist specified in Intent. Use playlist from
						// service if it refers to this activity.
						String activityName = getClass().getName();

						if (activityName.equals(servicePlaylist.activityClassName)
								|| activityName
										.contains(servicePlaylist.ownerName)) {
							playlist = servicePlaylist;

							// Shows the service's current track, since no index came from
							// elsewhere.
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}

			@Override
			public final void onServiceDisconnected(ComponentName className) {
				// Clearing the reference makes every helper treat the service as unbound.
				serviceBound = false;
				audioService = null;
			}
		};

		cacheServiceConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName className,
					IBinder theService) {
				cacheService = (AudioCacheService) ((ServiceBinder) theService)
						.serviceRef.get();
				// The bound flag is set even when the reference came back empty, so onStop still
				// unbinds.
				cacheServiceBound = true;

				if (cacheService != null) {
					// Load cache if not loaded
					cacheService.mergeAndDelete("audio_cache.dat");
					cacheService
							.selectCache("Podcast_1586766026_462b5fa9b0_cache.dat");

					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(trackIndex);

						if (currentItem != null) {
							refreshCacheStatus(currentItem.uri);

							// Restore seek position
							boolean matches = audioService != null
									&& (playlist.isSamePlaylist(audioService
											.getPlaylist()) && audioService
											.currentTrackIndex == trackIndex);

							if (!matches) {
								restoreDownloadProgress(currentItem.uri);

							}
						}

						updateMenuItems();
					}
				}
				
			}

			@Override
			public final void onServiceDisconnected(ComponentName className) {
				cacheServiceBound = false;
				cacheService = null;
			}
		};
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * A primary color of -1 leaves the header and control backgrounds unchanged. The secondary
	 * color is always passed on, where -1 makes applyColorTheme derive the accent from the toolbar
	 * theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
		if (primaryColor != -1) {
			toolbarColor = primaryColor;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}

			LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(toolbarColor);
			}
		}

		applyColorTheme(secondaryColor);
	}

	private int toolbarColor;
	/**
	 * The default accent, kept when neither the swatch nor the toolbar theme supplies one.
	 */
	private int accentColor = -536870913;

	@Override
	protected String getActivityTitleForAnalytics() {
		String title = getString(R.string.Podcast_1586766026_462b5fa9b0_activity_title);

		return title;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The possible parent activities come from a string-array resource, not from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Inflates the controls, wires the play and pause buttons plus long-press menus, and resolves
	 * the theme index. It takes the shown track from saved state, or from the intent when a
	 * playlist is already set, then loads the ad and tints the views.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1586766026_462b5fa9b0_activity_title);

		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);

		if (controls != null) {
			controls.setLayoutResource(R.layout.episode_controls);
			// NO_ID keeps the inflated layout's own id instead of giving it the stub's id.
			controls.setInflatedId(ViewStub.NO_ID);

			if (controls.inflate() == null) {
				controls.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(playListener);
			// Long-pressing either button, or the buttons layout below, opens the context menu
			// built in onCreateContextMenu.
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsLayout == null) {
			buttonsLayout = findViewById(R.id.buttons);
		}

		if (buttonsLayout != null) {
			registerForContextMenu(buttonsLayout);
		}

		if (themeIndex == -1) {
			themeIndex = AppUtils.getActivityId(this, "com.belrelia.audiobook.Podcast_1586766026_462b5fa9b0");
		}

		// The restored index is rendered here only when a playlist is already set; otherwise
		// onStart shows it after loading the playlist.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt(SAVED_STATE_TRACK);

			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}

		if (playlist != null) {
			if (trackIndex == -1) {
				Intent intent = getIntent();

				if (intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					playlist = Podcast_1586766026_462b5fa9b0_PlaylistManager.getCurrentPlaylist();

					showTrack(trackIndex);
				}
			}
		}

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Makes the hardware volume keys adjust media volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 makes the accent come from the toolbar theme until onToolbarSwatchReady supplies a
		// color.
		applyColorTheme(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Replaces the stored intent so later reads of TRACK_INDEX see the new value. The playlist is
	 * replaced only when the manager has one, and an intent without a track index leaves the shown
	 * track unchanged.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);

			Playlist intentPlaylist = Podcast_1586766026_462b5fa9b0_PlaylistManager
					.getCurrentPlaylist();

			if (intentPlaylist != null) {
				playlist = intentPlaylist;
			}

			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
	}

	/**
	 * Builds the long-press menu from the download state and from whether the service is on this
	 * track. Nothing is added while the cache service is unbound or there is no playlist.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View anchor,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, anchor, menuInfo);

		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (cacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			// True only for a remote item that is not yet downloaded. Local, asset and downloaded
			// items take the plain play/pause/stop branch.
			boolean canDownload = item != null && item.isRemote()
					&& !cacheService.isDownloaded(getCurrentUri());

			// Download and play
			if (canDownload) {
				if (downloadEnabled && canDownload(getCurrentUri())) {
					addMenuItemIfAbsent(menu, CMD_DOWNLOAD_AND_PLAY,
							R.string.audio_context_menu_download_and_play);
					addMenuItemIfAbsent(menu, CMD_DOWNLOAD,
							R.string.audio_context_menu_download);
				}

				// Cancel download
				if (isQueuedOrDownloading(getCurrentUri())) {
					addMenuItemIfAbsent(menu, CMD_CANCEL_DOWNLOAD,
							R.string.audio_context_menu_cancel_download);
				}

				// Stream only when the track is not already active or cached
				CacheItem.CacheStatus status = cacheService
						.getStatus(getCurrentUri());

				// Example: a NONE, QUEUED or CANCELLED track offers Stream, while a track already
				// streaming, paused or downloaded does not.
				if (status != CacheItem.CacheStatus.STREAMING
						&& status != CacheItem.CacheStatus.DOWNLOADING
						&& status != CacheItem.CacheStatus.DOWNLOADED
						&& status != CacheItem.CacheStatus.PLAYING
						&& status != CacheItem.CacheStatus.PAUSED) {
					addMenuItemIfAbsent(menu, CMD_STREAM,
							R.string.audio_context_menu_stream);
				}

				// Pause
				if (isCurrentTrackPlaying() && audioService.isPlaying()) {
					addMenuItemIfAbsent(menu, CMD_PAUSE,
							R.string.audio_context_menu_pause);
				}

				if (isCurrentTrackPlaying()
						&& (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItemIfAbsent(menu, CMD_STOP,
							R.string.audio_context_menu_stop);
				}
			} else {
				if (audioService == null) {
					if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
						addMenuItemIfAbsent(menu, CMD_PLAY,
								R.string.audio_context_menu_play);
					}
				} else {
					if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
						addMenuItemIfAbsent(menu, CMD_PLAY,
								R.string.audio_context_menu_play);
					}

					if (isCurrentTrackPlaying() && audioService.isPlaying()) {
						addMenuItemIfAbsent(menu, CMD_PAUSE,
								R.string.audio_context_menu_pause);
					}

					if (isCurrentTrackPlaying()
							&& (audioService.isPlaying() || audioService
									.isPaused())) {
						addMenuItemIfAbsent(menu, CMD_STOP,
								R.string.audio_context_menu_stop);
					}
				}
			}

			// Rewind
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItemIfAbsent(menu, CMD_REWIND,
						R.string.audio_context_menu_rewind);
			}

			// Delete
			if (cacheService.isDownloaded(getCurrentUri())) {
				addMenuItemIfAbsent(menu, CMD_DELETE,
						R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Cases that return finish at once. Cases that break, which are play, stream and
	 * download-and-play with an item, continue to the analytics call at the end.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case CMD_DOWNLOAD_AND_PLAY: {
			if (playlist != null) {
				AudioItem currentItem = playlist.getItem(trackIndex);

				if (currentItem != null) {
					int requestCode = IdGenerator.next();

					// The pending intent carries the playlist, index and title, and goes with the
					// download request whether or not the cache service is bound.
					PendingIntent contentIntent = Podcast_1586766026_462b5fa9b0.createPlayPendingIntent(
							this, playlist, trackIndex, currentItem.title,
							requestCode);

					if (cacheService != null) {
						// Cache service is already bound so queue the download directly.
						cacheService.download(getCurrentUri(), false,
								true, contentIntent);
					} else {
						// Cache service is not bound so queue a download using
						// startService().
						Intent serviceIntent = new Intent(
								"com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);

						serviceIntent.putExtra("com.belrelia.audiobook.extra.FROM_URI",
								getCurrentUri());
						serviceIntent
								.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", true);
						// When the cache service is unbound, the start intent carries the same
						// autoplay flag and pending intent that the direct call passes.
						serviceIntent.putExtra(
								"com.belrelia.audiobook.extra.AUTOPLAY_INTENT",
								contentIntent);

						startService(serviceIntent);
					}

					break;
				}
			}

			return true;
		}
		case CMD_DOWNLOAD: {
			if (cacheService != null) {
				// Cache service is already bound so queue the download directly.
				cacheService.download(getCurrentUri(), false);
			} else {
				// Cache service is not bound so queue a download using
				// startService().
				Intent serviceIntent = new Intent(
						"com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);

				serviceIntent.putExtra("com.belrelia.audiobook.extra.FROM_URI",
						getCurrentUri());
				serviceIntent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", false);

				startService(serviceIntent);
			}

			return true;
		}
		case CMD_CANCEL_DOWNLOAD: {
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentUri());
			}

			return true;
		}
		case CMD_PLAY: {
			// Plays with the preferred player type, which may still download first; CMD_STREAM
			// forces streaming.
			PlayerType type = playerType;

			startPlayback(type);

			break;
		}
		case CMD_STREAM: {
			startPlayback(PlayerType.STREAM);

			break;
		}
		case CMD_PAUSE: {
			if (isCurrentTrackPlaying()) {
				pausePlayback();
			}

			return true;
		}
		case CMD_STOP: {
			// Stop is sent only when the service holds this playlist, on any track.
			if (isPlaylistPlaying()) {
				Intent serviceIntent = new Intent("com.belrelia.audiobook.audio.action.STOP",
						null, getApplicationContext(), AudioService.class);

				startService(serviceIntent);
			}

			return true;
		}
		case CMD_REWIND: {
			if (isPlaylistPlaying()) {
				// Rewinds the service, then clears the saved position of the playlist's current
				// item, which can differ from the shown track. The bar moves only if the service
				// is on the shown track.
				audioService.seekTo(0);

				if (cacheService != null) {
					if (playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();

						if (currentItem != null) {
							cacheService.setProgress(
									currentItem.uri, 0);
						}
					}
				}

				if (getSeekBar() != null) {
					if (isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}

			return true;
		}
		case CMD_DELETE: {
			if (cacheService != null) {
				// When unbound, deletion is requested through a start intent so it still happens.
				// The DELETED broadcast then updates the screen.
				cacheService.deleteCache(getCurrentUri());
			} else {
				// Cache service is not bound so request the deletion using
				// startService().
				Intent serviceIntent = new Intent(
						"com.belrelia.audiobook.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);

				serviceIntent.putExtra("com.belrelia.audiobook.extra.FROM_URI",
						getCurrentUri());

				startService(serviceIntent);
			}

			return true;
		}

		default:
			return super.onContextItemSelected(item);
		}

		getActivityTitleForAnalytics();

		return true;
	}

	/**
	 * Keeps references to the four items that the update helpers toggle. When sharing is enabled,
	 * the share action stays in the toolbar; otherwise it is removed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		goToTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (showShareOption) {
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null) {
				shareItem
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Uses the base class's three-argument variant instead of the framework's two-argument
		// one.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Runs on every menu invalidation and sets visibility from current state. Go-to-track shows
	 * when the service holds this playlist and its current index is set but differs from the shown
	 * one.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (goToTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();

				goToTrackItem.setVisible(matches && (currentIndex != -1)
						&& (currentIndex != trackIndex));
			} else {
				goToTrackItem.setVisible(false);
			}
		}

		// Here cancel is offered for queued as well as downloading tracks, and everything is
		// hidden when downloads are disabled.
		if (downloadEnabled && cacheService != null && playlist != null) {
			String uri = getCurrentUri();

			AudioItem item = playlist.getItem(trackIndex);
			boolean canDownload = item != null && item.isRemote()
					&& !cacheService.isDownloaded(uri);

			if (downloadItem != null) {
				downloadItem.setVisible(canDownload && canDownload(uri));
			}

			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(uri));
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

	/**
	 * Cases that return handle themselves. Share and preferences break out and share the
	 * startActivity at the end.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;

		switch (item.getItemId()) {
		case R.id.goto_current_track: {
			if (playlist != null) {
				int currentTrackIndex = playlist.getCurrentIndex();

				if (currentTrackIndex != -1) {
					// Jumps to the playlist's current track; -1 means there is no current track to
					// jump to.
					showTrack(currentTrackIndex);

					return true;
				} else {
					Toast.makeText(this, R.string.no_current_track,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}

			return true;
		}
		case R.id.download: {
			if (cacheService != null) {
				cacheService.download(getCurrentUri(), false);
			} else {
				// Cache service is not bound so queue a download using
				// startService().
				Intent serviceIntent = new Intent(
						"com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);

				serviceIntent.putExtra("com.belrelia.audiobook.extra.FROM_URI",
						getCurrentUri());
				serviceIntent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", false);

				startService(serviceIntent);
			}

			return true;
		}
		case R.id.cancel_download: {
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentUri());
			}

			return true;
		}
		case R.id.stop: {
			if (isPlaylistPlaying()) {
				Intent serviceIntent = new Intent("com.belrelia.audiobook.audio.action.STOP",
						null, getApplicationContext(), AudioService.class);

				startService(serviceIntent);
			}

			return true;
		}
		case R.id.rewind: {
			// The options-menu rewind requires the service to be on the shown track, whereas the
			// context-menu rewind only needs the same playlist.
			if (isCurrentTrackPlaying()) {
				audioService.seekTo(0);

				if (cacheService != null) {
					if (playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();

						if (currentItem != null) {
							cacheService.setProgress(currentItem.uri, 0);
						}
					}
				}

				if (getSeekBar() != null) {
					if (isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}

			return true;
		}
		case R.id.delete: {
			if (cacheService != null) {
				cacheService.deleteCache(getCurrentUri());
			} else {
				// Cache service is not bound so request the deletion using
				// startService().
				Intent serviceIntent = new Intent(
						"com.belrelia.audiobook.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);

				serviceIntent.putExtra("com.belrelia.audiobook.extra.FROM_URI",
						getCurrentUri());

				startService(serviceIntent);
			}

			return true;
		}
		// Builds "title (artist, album, date) uri" from whichever parts exist. Example: with an
		// album and a parsable date but no artist, the text is "title (album, date) uri". A date
		// that fails to parse is dropped.
		case R.id.share: {
			String shareString = "";
			String title = getTitle().toString();

			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);

				if (audioItem != null) {
					String trackTitle = audioItem.title;

					String artistString = audioItem.artist;
					String albumString = audioItem.album;
					String dateString = audioItem.date;

					boolean hasArtist = artistString != null
							&& artistString.length() > 0;
					boolean hasAlbum = albumString != null
							&& albumString.length() > 0;
					boolean hasDate = dateString != null
							&& dateString.length() > 0;

					if (hasArtist || hasAlbum || hasDate) {
						trackTitle += " (";

						if (hasArtist) {
							trackTitle += artistString;

							if (hasAlbum) {
								trackTitle += ", " + albumString;
							}

							if (hasDate) {
								Date dateObj = DateParser.parse(dateString);

								if (dateObj != null) {
									trackTitle += ", "
											+ DateUtils.formatDateTime(
													Podcast_1586766026_462b5fa9b0_Episode.this,
													dateObj.getTime(),
													DateUtils.FORMAT_SHOW_DATE
															| DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasAlbum) {
							trackTitle += albumString;

							if (hasDate) {
								Date dateObj = DateParser.parse(dateString);

								if (dateObj != null) {
									trackTitle += ", "
											+ DateUtils.formatDateTime(
													Podcast_1586766026_462b5fa9b0_Episode.this,
													dateObj.getTime(),
													DateUtils.FORMAT_SHOW_DATE
															| DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasDate) {
							Date dateObj = DateParser.parse(dateString);

							if (dateObj != null) {
								trackTitle += DateUtils.formatDateTime(
										Podcast_1586766026_462b5fa9b0_Episode.this, dateObj.getTime(),
										DateUtils.FORMAT_SHOW_DATE
												| DateUtils.FORMAT_ABBREV_ALL);
							}
						}

						trackTitle += ")";
					}

					shareString = trackTitle + " " + audioItem.uri;
				}
			} else {
				// With no playlist, the screen title is shared; with a playlist but no item, the
				// text stays empty.
				shareString = title;
			}

			intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			String shareTitleText = getString(R.string.listening_to, shareString);
			intent.putExtra(android.content.Intent.EXTRA_TEXT, shareTitleText);

			break;
		}
		case R.id.preferences: {
			intent = new Intent(this, PodcastPreferences.class);

			break;
		}
		default:

			return super.onOptionsItemSelected(item);
		}

		// Reached only from the share and preferences cases, which both set intent.
		startActivity(intent);

		return true;
	}

	/**
	 * Does nothing without a playlist or a valid index. Local files and assets play directly. A
	 * remote item that is not a live stream plays its downloaded copy when it exists, streams when
	 * the type is STREAM, and otherwise starts a download when allowed. Every play path saves the
	 * bar position to the cache and sends it as SEEK_TO.
	 */
	private void startPlayback(PlayerType playerType) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				// Handing over the playlist first means the PLAY intent's track index refers to
				// this playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setCacheEnabled(true);
			}

			AudioItem item = playlist.getItem(trackIndex);

			if (item != null) {
				if (!item.isLocalFile() && !item.isAsset()) {
					if (!item.type.isLiveStream() && item.isRemote()) {
						if (cacheService != null) {
							if (cacheService.isDownloaded(item.uri)) {
								// Play the downloaded file
								Intent serviceIntent = new Intent(
										"com.belrelia.audiobook.audio.action.PLAY", null,
										getApplicationContext(), AudioService.class);
								serviceIntent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX",
										trackIndex);
								serviceIntent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
								int seekPosition = getSeekPosition();
								serviceIntent.putExtra("com.belrelia.audiobook.extra.SEEK_TO",
										seekPosition);
								// Saving the position before starting lets a later restore or
								// reconnect resume from the same point.
								cacheService.setProgress(item.uri, seekPosition);

								// The status is a first guess until the state broadcast arrives:
								// STREAMING if the service is already streaming this file,
								// otherwise PLAYING.
								showCacheStatus(audioService != null
										&& isCurrentFile(audioService.getCurrentItem().uri)
										&& audioService.isStreaming()
										? CacheItem.CacheStatus.STREAMING
										: CacheItem.CacheStatus.PLAYING);

								startAndBindService(serviceIntent);
								return;
							}

							if (playerType == PlayerType.STREAM) {
								Intent serviceIntent = new Intent(
										"com.belrelia.audiobook.audio.action.PLAY", null,
										getApplicationContext(), AudioService.class);
								serviceIntent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX",
										trackIndex);
								serviceIntent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
								int seekPosition = getSeekPosition();
								serviceIntent.putExtra("com.belrelia.audiobook.extra.SEEK_TO",
										seekPosition);
								cacheService.setProgress(item.uri, seekPosition);

								// The reverse of the downloaded case: PLAYING if the service
								// already plays this file locally, otherwise STREAMING.
								showCacheStatus(audioService != null
										&& isCurrentFile(audioService.getCurrentItem().uri)
										&& audioService.isPlayingLocal()
										? CacheItem.CacheStatus.PLAYING
										: CacheItem.CacheStatus.STREAMING);

								startAndBindService(serviceIntent);
								return;
							}

							if (canDownload(item.uri)) {
								// Download first, then play
								String uri = item.uri;

								if (uri != null && uri.length() > 0) {
									// Downloads need external storage; without it, only the error
									// toast is shown.
									if (StorageChecker.isExternalStorageAvailable()) {
										cacheService.setProgress(item.uri,
												getSeekPosition());

										// download(uri, true) reports failure to queue by
										// returning false, which shows the toast; the position was
										// saved first in either case.
										if (!cacheService.download(uri, true)) {
											Toast.makeText(this,
													R.string.error_unable_to_start_download,
													Toast.LENGTH_LONG).show();
										}

										return;
									}

									Toast.makeText(this,
											R.string.error_external_storage_not_available,
											Toast.LENGTH_LONG).show();
								}

								return;
							}
						} else {
							Toast.makeText(this,
									R.string.error_unable_to_access_cache,
									Toast.LENGTH_LONG).show();
						}
					}
				} else {
					// Local files and assets need no cache service, so a missing one only skips
					// saving the position.
					Intent serviceIntent = new Intent(
							"com.belrelia.audiobook.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					serviceIntent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX",
							trackIndex);
					serviceIntent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
					int seekPosition = getSeekPosition();
					serviceIntent.putExtra("com.belrelia.audiobook.extra.SEEK_TO",
							seekPosition);

					if (cacheService != null) {
						cacheService.setProgress(item.uri, seekPosition);
					}

					showCacheStatus(CacheItem.CacheStatus.PLAYING);

					startAndBindService(serviceIntent);
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onRestoreInstanceState(Bundle outState) {
		super.onRestoreInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Read back in onCreate, so a recreated screen shows the same track.
		outState.putInt(SAVED_STATE_TRACK, trackIndex);
	}

	/**
	 * Runs on every start. It loads the playlist if unset, shows the track (a known trackIndex
	 * wins over the intent's index), and reads the player type. It then binds any services not
	 * bound or binding, registers the receivers and refreshes the seek bar.
	 */
	@Override
	public void onStart() {
		super.onStart();

		if (playlist == null) {
			playlist = Podcast_1586766026_462b5fa9b0_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			int newTrackIndex = -1;

			if (trackIndex != -1) {
				newTrackIndex = trackIndex;
				showTrack(newTrackIndex);
			} else {
				Intent intent = getIntent();

				if (intent != null) {
					newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

					if (newTrackIndex != -1) {
						showTrack(newTrackIndex);
					}
				}
			}
		}

		playerType = PodcastPreferences.getPlayerType(this);

		// The audio service is only bound here with BIND_AUTO_CREATE; startService for it happens
		// when playback starts through startAndBindService.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.belrelia.audiobook.audio.action.START", null,
					getApplicationContext(), AudioService.class);

			serviceIntent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);

			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is started as well as bound, so downloads outlive this screen. When
		// already bound, only the cache files are loaded and selected again.
		if (!cacheServiceBound && !cacheServiceBinding) {
			cacheServiceBinding = true;

			Intent serviceIntent = new Intent("com.belrelia.audiobook.AudioCache.action.START",
					null, getApplicationContext(),
					AudioCacheService.class);
			startService(serviceIntent);

			bindService(serviceIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE |
					Context.BIND_IMPORTANT);
		} else {
			if (cacheServiceBound && cacheService != null) {
				// Load cache if not loaded
				cacheService.mergeAndDelete("audio_cache.dat");
				cacheService
						.selectCache("Podcast_1586766026_462b5fa9b0_cache.dat");
			}
		}

		// Registered once per start; the null check pairs with onStop clearing the field.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.belrelia.audiobook.broadcast.STATE_CHANGED");
			filter.addAction("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.belrelia.audiobook.broadcast.POSITION_CHANGED");
			filter.addAction("com.belrelia.audiobook.broadcast.TRACK_CHANGED");
			filter.addAction("com.belrelia.audiobook.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.belrelia.audiobook.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.belrelia.audiobook.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.belrelia.audiobook.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.belrelia.audiobook.FileDownloader.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				broadcastManager.registerReceiver(fileDownloaderReceiver,
						filter);
			}
		}

		if (cacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.LOADED");
			filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.DELETED");
			filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheServiceReceiver = new AudioCacheServiceReceiver();
			if (cacheServiceReceiver != null) {
				broadcastManager.registerReceiver(cacheServiceReceiver,
						filter);
			}
		}

		// Refreshes the bar only if the audio service is already bound; otherwise the connection
		// callback calls updateSeekBar.
		updateSeekBar();
	}

	/**
	 * Saves the cache while the reference is still set, then unbinds both services, unregisters
	 * all three receivers and clears the cached views.
	 */
	@Override
	public void onStop() {
		super.onStop();

		AudioCacheService.requestSave(this,
				cacheService);

		// A bind still pending is unbound too, so a late callback cannot arrive after this screen
		// has stopped.
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);

			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}

		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);

			cacheServiceBound = false;
			cacheServiceBinding = false;
			cacheService = null;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);

			audioServiceReceiver = null;
		}

		if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);

			fileDownloaderReceiver = null;
		}

		if (cacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(cacheServiceReceiver);

			cacheServiceReceiver = null;
		}

		// The blink starts again on the next start once the service reconnects paused.
		stopBlinking();
		// Cleared so the next start looks these views up again; the other view caches stay.
		statusText = null;
		seekBar = null;
	}

	// Context menu item ids
	private static final int CMD_DOWNLOAD_AND_PLAY = 11;
	private static final int CMD_DOWNLOAD = 12;
	private static final int CMD_CANCEL_DOWNLOAD = 13;
	private static final int CMD_STREAM = 14;
	private static final int CMD_PLAY = 15;
	private static final int CMD_PAUSE = 16;
	private static final int CMD_STOP = 17;
	private static final int CMD_REWIND = 18;
	private static final int CMD_DELETE = 19;

	// Saved state
	private static final String SAVED_STATE_TRACK = "Track";

	@Override
	public void onBackPressed() {
		// finish() runs before the default back handling, so this screen closes on back.
		finish();

		super.onBackPressed();
	}
}
