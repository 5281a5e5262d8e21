/*
 * Shows one episode of a shared playlist with play and pause controls, a seek bar, time and status
 * texts and download, delete and share actions, and drives playback and caching through two bound
 * services. onStart takes the playlist from Podcast_1586767330_907418057d_PlaylistManager, binds
 * AudioService and AudioCacheService and registers three local broadcast receivers; onStop saves
 * the cache and undoes all of that, so every service call and receiver callback happens between
 * the two. The shown track is held only in trackIndex, and getCurrentFile turns it into the item
 * URI that each receiver compares against incoming broadcasts. showTrack fills the views for an
 * index and then refreshes status, stored progress, menu items and play controls, while the
 * service connections and receivers keep those views in step with the services afterwards.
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

public class Podcast_1586767330_907418057d_Episode extends AndromoActivity {
	/**
	 * Comes from the shared playlist manager, but when AudioService already holds the same
	 * playlist the service's instance is adopted, so getCurrentIndex reflects what the player is
	 * on.
	 */
	private Playlist playlist;
	/**
	 * Index of the shown item, -1 while nothing is shown; only showTrack changes it, and only to
	 * an index that has an item. It is saved under STATE_TRACK_INDEX and preferred over the intent
	 * extra in onStart.
	 */
	private int trackIndex = -1;
	/**
	 * When true the share item is pinned to the toolbar; when false it is removed from the menu.
	 */
	private boolean shareEnabled = true;

	/**
	 * Replaced from PodcastPreferences in each onStart; the play button and the context Play item
	 * use it, while the context Stream item forces STREAM.
	 */
	private PlayerType playerMode = PlayerType.STREAM;

	/**
	 * Posts the delayed status restore that follows a DELETED broadcast.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Resolved once in onCreate from the fixed class name; -1 means not yet resolved.
	 */
	int activityId = -1;

	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Its click listener is swapped between pause and play by updateControls, so a tap on the area
	 * does whatever the visible button would do.
	 */
	private View buttonsView;

	/**
	 * These four are captured in onCreateOptionsMenu and stay null until the menu is built, which
	 * is why every visibility update checks them for null.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	private SeekBar seekBar;

	private AudioService audioService;
	/**
	 * Bound is set by the connection callback, while requested is set before bindService, so a
	 * second onStart before the callback does not bind again; onStop clears both.
	 */
	private boolean audioServiceBound;
	private boolean audioServiceBindRequested;

	private AudioCacheService audioCacheService;
	/**
	 * Flipped on each blink tick, so successive ticks alternate between visible and invisible.
	 */
	private boolean blinkVisible;

	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;

	private TextView totalTimeText;
	private TextView currentTimeText;
	private TextView statusText;
	private ProgressBar downloadProgress;

	/**
	 * Same pair as for the audio service, for the cache connection.
	 */
	private boolean cacheServiceBound;
	private boolean cacheServiceBindRequested;

	private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();
	private int swatchColor;
	/**
	 * Starting text and icon colour; setToolbarColor replaces it with the theme colour or with the
	 * colour handed to onToolbarSwatchReady.
	 */
	private int toolbarColor = -536870913;
	/**
	 * Static gate for every download-related menu and context item; when false only delete logic
	 * and playback remain.
	 */
	private static boolean downloadEnabled = true;

	/**
	 * Set in onCreate; onStart registers and onStop unregisters all receivers through it, so
	 * onCreate has to run first.
	 */
	private LocalBroadcastManager localBroadcastManager;

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// Every case returns true itself except preferences, which breaks out of the switch and
		// reaches the startActivity call at the end.
		int itemId = menuItem.getItemId();
		Intent viewIntent;

		switch (itemId) {
			case R.id.cancel_download:
				// Cancelling needs the bound service; without it the selection is consumed and
				// nothing is sent.
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFile());
				}
				return true;

			case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.deleteCache(getCurrentFile());
				} else {
					Intent deleteIntent = new Intent(ACTION_DELETE, null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra(EXTRA_FROM_URI, getCurrentFile());
					startService(deleteIntent);
				}
				return true;

			case R.id.download:
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFile(), false);
				} else {
					Intent downloadIntent = new Intent(ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra(EXTRA_FROM_URI, getCurrentFile());
					downloadIntent.putExtra(EXTRA_AUTOPLAY, false);
					startService(downloadIntent);
				}
				return true;

			case R.id.goto_current_track:
				int messageResID;
				// Jumps to the item the playlist marks as current; a toast explains when there is
				// no playlist or no current index.
				if (playlist != null) {
					int idx = playlist.getCurrentIndex();
					if (idx != -1) {
						showTrack(idx);
						return true;
					} else {
						messageResID = R.string.no_current_track;
					}
				} else {
					messageResID = R.string.error_no_playlist;
				}
				Toast.makeText(this, messageResID, Toast.LENGTH_LONG).show();
				return true;

			case R.id.preferences:
				viewIntent = new Intent(this, PodcastPreferences.class);
				break;

			// Rewinding resets the stored progress of the playlist's current item, which is
			// the track shown here. The bar is reset only when the shown track is the
			// one playing.
			case R.id.rewind:
				if (isCurrentTrackPlaying()) {
					audioService.seekTo(0);
					if ((audioCacheService != null) && (playlist != null)) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCacheService.setProgress(currentItem.uri, 0);
						}
					}
					if ((getSeekBar() != null) && isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTimeText(ZERO_TIME);
					}
				}
				return true;

			// Builds "T (A, B, D) uri" from title T, artist A, album B and a parsed abbreviated
			// date D, leaving out the parts that are empty; with only an album it gives "T (B, D)
			// uri", and with only a date "T (D) uri".
			case R.id.share:
				String text = "";
				String title = getTitle().toString();
				String itemTitle;
				String itemArtist;
				String itemAlbum;
				String itemDate;
				boolean validArtist, validAlbum, validDate;

				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);

					if (item != null) {
						itemTitle = item.title;
						itemArtist = item.artist;
						itemAlbum = item.album;
						itemDate = item.date;
						validArtist = (itemArtist != null) && (itemArtist.length() > 0);
						validAlbum = (itemAlbum != null) && (itemAlbum.length() > 0);
						validDate = (itemDate != null) && (itemDate.length() > 0);

						if (validArtist || validAlbum || validDate) {
							itemTitle += " (";

							if (validArtist) {
								itemTitle += itemArtist;
								if (validAlbum) {
									itemTitle += ", " + itemAlbum;
								}
								if (validDate) {
									// A date that DateParser cannot parse is dropped from the text
									// rather than shown raw.
									Date date = DateParser.parse(itemDate);
									if (date != null) {
										itemTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							} else {
								if (validAlbum) {
									itemTitle += itemAlbum;
									if (validDate) {
										Date date = DateParser.parse(itemDate);
										if (date != null) {
											itemTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
										}
									}
								}
							}
							if (validDate && !validArtist && !validAlbum) {
								Date date = DateParser.parse(itemDate);
								if (date != null) {
									itemTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
							itemTitle += ")";
						}

						itemTitle += " ";
						text = itemTitle + item.uri;
					}
					// With a playlist set, the page title is replaced by the built text, which
					// stays empty when trackIndex has no item.
					title = text;
				}

				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				// The chosen text is formatted into the listening_to string and offered to any
				// plain-text share target.
				sharingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));

				startActivity(sharingIntent);
				return true;

			case R.id.stop:
				// Stop is sent only when the service is playing from this playlist, so another
				// playlist's playback is left alone.
				if (isPlaylistActive()) {
					Intent stopIntent = new Intent(ACTION_STOP, null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				return true;

			default:
				return super.onOptionsItemSelected(menuItem);
		}

		startActivity(viewIntent);
		return true;
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onNewIntent(Intent intent) {
		// setIntent makes later getIntent calls, such as the one in onStart, see this intent and
		// not the launching one.
		if (intent == null) {
			return;
		}

		setIntent(intent);
		int newIndex = -1;

		// A newer shared playlist replaces the current one before the index is applied, so the
		// index is looked up in the playlist it was sent for.
		Playlist sharedPlaylist = Podcast_1586767330_907418057d_PlaylistManager.getSharedPlaylist();
		if (sharedPlaylist != null) {
			playlist = sharedPlaylist;
		}
		newIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);

		if (newIndex != -1) {
			showTrack(newIndex);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * The order matters: the playlist and track come first so the service connections can compare
	 * and hand over the playlist, then the services are bound, then receivers are registered and
	 * the seek bar synced.
	 */
	@Override
	public void onStart() {
		super.onStart();

		if (playlist == null) {
			playlist = Podcast_1586767330_907418057d_PlaylistManager.getSharedPlaylist();
		}

		if (playlist != null) {
			int newIndex;

			// A trackIndex that survived a stop and restart, or was restored from saved state,
			// wins over the intent extra so the user stays on the episode last shown.
			if (trackIndex != -1) {
				newIndex = trackIndex;
				showTrack(newIndex);
			} else {
				Intent activityIntent = getIntent();
				if (activityIntent != null) {
					newIndex = activityIntent.getIntExtra(EXTRA_TRACK_INDEX, -1);
					if (newIndex != -1) {
						showTrack(newIndex);
					}
				}
			}
		}

		playerMode = PodcastPreferences.getPlayerType(this);

		if (!audioServiceBound && !audioServiceBindRequested) {
			audioServiceBindRequested = true;
			// The player type extra is the same value 2 that this class writes to
			// audioService.playerType and checks in broadcasts.
			Intent audioServiceIntent = new Intent(ACTION_START, null, getApplicationContext(), AudioService.class);
			audioServiceIntent.putExtra(EXTRA_PLAYER_TYPE, 2);
			bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound && !cacheServiceBindRequested) {
			cacheServiceBindRequested = true;
			// Starting the service as well as binding it keeps it running after onStop unbinds,
			// which download progress relies on.
			Intent audioCacheServiceIntent = new Intent(ACTION_CACHE_START, null, getApplicationContext(), AudioCacheService.class);
			startService(audioCacheServiceIntent);
			bindService(audioCacheServiceIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else {
			// While a bind is still pending nothing happens here; cacheServiceConnection makes the
			// same two calls, in the same order, once it connects.
			if (cacheServiceBound && (audioCacheService != null)) {
				audioCacheService.mergeAndDelete(CACHE_FILENAME);
				audioCacheService.selectCache(SECONDARY_CACHE_FILENAME);
			}
		}

		// Each receiver is created only when null, and onStop nulls it after unregistering, so
		// every start registers each receiver once.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.belrelia.audiobook.broadcast.STATE_CHANGED");
			filter.addAction("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.belrelia.audiobook.broadcast.POSITION_CHANGED");
			filter.addAction("com.belrelia.audiobook.broadcast.TRACK_CHANGED");
			filter.addAction("com.belrelia.audiobook.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.belrelia.audiobook.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.belrelia.audiobook.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.belrelia.audiobook.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.belrelia.audiobook.FileDownloader.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}

		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.LOADED");
			filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.DELETED");
			filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
			}
		}

		// Usually returns early because audioService is not connected yet; the connection callback
		// runs it again once the service is there.
		syncSeekBar();
	}

	/**
	 * Saves the cache before unbinding while the service reference is still set, then drops
	 * both services and all receivers. Views cached in fields are cleared so the next start looks
	 * them up again.
	 */
	@Override
	public void onStop() {
		super.onStop();

		AudioCacheService.requestSave(this, audioCacheService);

		// A bind that is only requested is unbound too, so a connection still pending from onStart
		// does not arrive after the activity stopped.
		if (audioServiceBound || audioServiceBindRequested) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBindRequested = false;
			audioService = null;
		}

		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBindRequested = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// The blink starts again on the next start once the service reconnects paused.
		stopBlink();
		statusText = null;
		seekBar = null;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1586767330_907418057d_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled) {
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

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Example for a remote, not yet downloaded item in status QUEUED: download is hidden because
	 * canDownload is false, cancel is shown because isQueuedOrDownloading is true, and delete is
	 * hidden because the item still counts as downloadable.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
			if ((playlist != null) && (audioService != null)) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();

				// Shown only when the service plays this playlist and its current item is some
				// other index, so the user can jump to it.
				gotoTrackItem.setVisible(isSamePlaylist && (currentTrackIndex != -1) && (currentTrackIndex != trackIndex));
			} else {
				gotoTrackItem.setVisible(false);
			}
		}

		if (downloadEnabled && (audioCacheService != null) && (playlist != null)) {
			String filename = getCurrentFile();
			boolean isFileDownloadable = false;
			AudioItem item = playlist.getItem(trackIndex);

			if ((item != null) && item.isRemote() && !audioCacheService.isDownloaded(filename)) {
				isFileDownloadable = true;
			}

			if (downloadItem != null) {
				if (isFileDownloadable) {
					downloadItem.setVisible(canDownload(filename));
				} else {
					downloadItem.setVisible(false);
				}
			}
			if (cancelDownloadItem != null) {
				if (isFileDownloadable) {
					cancelDownloadItem.setVisible(isQueuedOrDownloading(filename));
				} else {
					cancelDownloadItem.setVisible(false);
				}
			}
			if (deleteItem != null) {
				// Delete is offered only for an item that is not downloadable and is in the cache,
				// which covers downloaded remote items.
				if (!isFileDownloadable) {
					deleteItem.setVisible(audioCacheService.isDownloaded(getCurrentFile()));
				} else {
					deleteItem.setVisible(false);
				}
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

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if ((audioCacheService != null) && (playlist != null)) {
			AudioItem item = playlist.getItem(trackIndex);

			// An item with no remote source, or one already downloaded, can be played at once, so
			// only play, pause and stop are offered.
			if ((item == null) || !item.isRemote() || audioCacheService.isDownloaded(getCurrentFile())) {
				if (audioService == null) {
					if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
						addMenuItem(menu, CONTEXT_ITEM_PLAY, R.string.audio_context_menu_play);
					}
				} else {
					if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
						addMenuItem(menu, CONTEXT_ITEM_PLAY, R.string.audio_context_menu_play);
					}
					if (isCurrentTrackPlaying() && audioService.isPlaying()) {
						addMenuItem(menu, CONTEXT_ITEM_PAUSE, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, CONTEXT_ITEM_STOP, R.string.audio_context_menu_stop);
					}
				}
			} else {
				if (downloadEnabled && canDownload(getCurrentFile())) {
					addMenuItem(menu, CONTEXT_ITEM_DOWNLOADANDPLAY, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, CONTEXT_ITEM_DOWNLOAD, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFile())) {
					addMenuItem(menu, CONTEXT_ITEM_CANCEL, R.string.audio_context_menu_cancel_download);
				}
				if (fileNeedsStreaming(getCurrentFile())) {
					addMenuItem(menu, CONTEXT_ITEM_STREAM, R.string.audio_context_menu_stream);
				}
				if (isCurrentTrackPlaying() && audioService.isPlaying()) {
					addMenuItem(menu, CONTEXT_ITEM_PAUSE, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, CONTEXT_ITEM_STOP, R.string.audio_context_menu_stop);
				}
			}

			// Rewind is offered once the bar has moved past zero, whether the progress came from
			// playback or from the cache.
			if ((seekBar != null) && (seekBar.getProgress() > 0)) {
				addMenuItem(menu, CONTEXT_ITEM_REWIND, R.string.audio_context_menu_rewind);
			}
			if (audioCacheService.isDownloaded(getCurrentFile())) {
				addMenuItem(menu, CONTEXT_ITEM_DELETE, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Skips an id already present, so adding the same item from two branches leaves one entry;
	 * every item goes into group 0 with order 0.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int stringResId) {
		if (menu.findItem(itemId) == null) {
			menu.add(0, itemId, 0, stringResId);
		}
	}

	/**
	 * Reports NONE while the cache service is not bound, which showTrack treats like any status
	 * other than DOWNLOADING.
	 */
	private CacheItem.CacheStatus getCacheStatus(String filename) {
		if (audioCacheService != null) {
			return audioCacheService.getStatus(filename);
		} else {
			return CacheItem.CacheStatus.NONE;
		}
	}

	/**
	 * True unless the file is already streaming, downloading, downloaded, playing or paused; false
	 * without the cache service, which hides the Stream entry.
	 */
	private boolean fileNeedsStreaming(String filename) {
		if (audioCacheService == null) {
			return false;
		}

		CacheItem.CacheStatus status;
		status = audioCacheService.getStatus(filename);

		return (status != CacheItem.CacheStatus.STREAMING) && (status != CacheItem.CacheStatus.DOWNLOADING) && (status != CacheItem.CacheStatus.DOWNLOADED) && (status != CacheItem.CacheStatus.PLAYING) && (status != CacheItem.CacheStatus.PAUSED);
	}

	/**
	 * Compares against the playlist's own current index, not the service's track index.
	 */
	private boolean isCurrentTrack() {
		return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
	}

	private boolean isPlaylistActive() {
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Requires the service to play from this playlist and to be on the shown index; most playback
	 * actions are gated on this.
	 */
	private boolean isCurrentTrackPlaying() {
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent actionIntent;

		switch (item.getItemId()) {
			// Play and Stream break to the shared tail of the method; every other case returns on
			// its own.
			case CONTEXT_ITEM_PLAY:
				startPlayback(playerMode);
				break;

			case CONTEXT_ITEM_STREAM:
				startPlayback(PlayerType.STREAM);
				break;

			// Pausing is done only when the shown track is the one the service plays.
			case CONTEXT_ITEM_PAUSE:
				if (isCurrentTrackPlaying()) {
					pausePlayback();
				}
				return true;

			case CONTEXT_ITEM_REWIND:
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if ((audioCacheService != null) && (playlist != null)) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCacheService.setProgress(currentItem.uri, 0);
						}
					}
					if ((getSeekBar() != null) && isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTimeText(ZERO_TIME);
					}
				}
				return true;

			case CONTEXT_ITEM_STOP:
				if (isPlaylistActive()) {
					actionIntent = new Intent(ACTION_STOP, null, getApplicationContext(), AudioService.class);
					startService(actionIntent);
				}
				return true;

			case CONTEXT_ITEM_DELETE:
				if (audioCacheService != null) {
					audioCacheService.deleteCache(getCurrentFile());
				} else {
					actionIntent = new Intent(ACTION_DELETE, null, getApplicationContext(), AudioCacheService.class);
					actionIntent.putExtra(EXTRA_FROM_URI, getCurrentFile());
					startService(actionIntent);
				}
				return true;

			case CONTEXT_ITEM_DOWNLOAD:
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFile(), false);
				} else {
					actionIntent = new Intent(ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
					actionIntent.putExtra(EXTRA_FROM_URI, getCurrentFile());
					actionIntent.putExtra(EXTRA_AUTOPLAY, false);
					startService(actionIntent);
				}
				return true;

			case CONTEXT_ITEM_DOWNLOADANDPLAY:
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						// Each download-and-play request gets a new id from IdGenerator for its
						// play PendingIntent, which the cache service is handed to start playback
						// once the download ends.
						int generatedId = IdGenerator.next();
						PendingIntent pendingIntent = Podcast_1586767330_907418057d.buildPlayPendingIntent(this, playlist, trackIndex, currentItem.title, generatedId);

						if (audioCacheService != null) {
							audioCacheService.download(getCurrentFile(), false, true, pendingIntent);
						} else {
							Intent serviceIntent = new Intent(ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra(EXTRA_FROM_URI, getCurrentFile());
							serviceIntent.putExtra(EXTRA_AUTOPLAY, true);
							serviceIntent.putExtra(EXTRA_AUTOPLAY_INTENT, pendingIntent);
							startService(serviceIntent);
						}
						// This break sits inside the item check, so with no playlist or no item
						// the case returns without reaching the tail.
						break;
					}
				}
				return true;

			case CONTEXT_ITEM_CANCEL:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFile());
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}

		getActivityTitleForAnalytics();
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Obtained first because onStart registers receivers through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1586767330_907418057d_activity_title);

		// inflate the music controls into their stub
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			// With NO_ID the inflated layout keeps its own root id, which onToolbarSwatchReady
			// finds as music_controls.
			stub.setInflatedId(ViewStub.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The buttons get click listeners and context menus, so a tap plays or pauses and a long
		// press opens the action menu.
		if (playButton == null) {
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
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		if (activityId == -1) {
			String classname = "com.belrelia.audiobook.Podcast_1586767330_907418057d";
			activityId = AppUtils.getActivityId(this, classname);
		}

		// Restores the saved index; onStart then shows it once the shared playlist is loaded,
		// since a set trackIndex wins there.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt(STATE_TRACK_INDEX);

			if ((playlist != null) && (trackIndex != -1)) {
				showTrack(trackIndex);
			}
		}

		if (playlist != null) {
			if (trackIndex == -1) {
				Intent activityIntent = getIntent();
				int newIndex;
				if (activityIntent != null) {
					newIndex = activityIntent.getIntExtra(EXTRA_TRACK_INDEX, -1);
					playlist = Podcast_1586767330_907418057d_PlaylistManager.getSharedPlaylist();
					showTrack(newIndex);
				}
			}
		}

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, layout);

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 tells setToolbarColor to take the text colour from the toolbar theme until a swatch
		// arrives.
		setToolbarColor(-1);
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int textColor) {
		LinearLayout view;

		// A swatch of -1 means none was found, so the backgrounds are left alone but the text
		// colour is still applied.
		if (swatch != -1) {
			swatchColor = swatch;
			view = (LinearLayout) findViewById(R.id.music_controls);
			if (view != null) {
				view.setBackgroundColor(swatchColor);
			}
			view = (LinearLayout) findViewById(R.id.episode_header);
			if (view != null) {
				view.setBackgroundColor(swatchColor);
			}
		}

		setToolbarColor(textColor);
	}

	/**
	 * With -1 the colour comes from the theme set in the toolbar_theme attribute, and toolbarColor
	 * keeps its previous value if that attribute does not resolve; the colour then tints the play
	 * and pause icons and five text views.
	 */
	private void setToolbarColor(int textColor) {
		int themeResId;
		if (textColor == -1) {
			themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

			if (themeResId != 0) {
				toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		} else {
			toolbarColor = textColor;
		}

		ImageView imageView;
		TextView textView;

		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(toolbarColor);
		}
		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null) {
			textView.setTextColor(toolbarColor);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(toolbarColor);
		}
		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null) {
			textView.setTextColor(toolbarColor);
		}
		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null) {
			textView.setTextColor(toolbarColor);
		}
	}

	/**
	 * Actions and extras sent to or read from AudioService and AudioCacheService; the receivers
	 * compare broadcast actions as literal strings below.
	 */
	private static final String ACTION_START = "com.belrelia.audiobook.audio.action.START";
	private static final String ACTION_STOP = "com.belrelia.audiobook.audio.action.STOP";
	private static final String ACTION_PAUSE = "com.belrelia.audiobook.audio.action.PAUSE";
	private static final String ACTION_PLAY = "com.belrelia.audiobook.audio.action.PLAY";
	private static final String ACTION_CACHE_START = "com.belrelia.audiobook.AudioCache.action.START";
	private static final String ACTION_DOWNLOAD = "com.belrelia.audiobook.AudioCache.action.DOWNLOAD";
	private static final String ACTION_DELETE = "com.belrelia.audiobook.AudioCache.action.DELETE";
	private static final String EXTRA_PLAYER_TYPE = "com.belrelia.audiobook.extra.PLAYER_TYPE";
	private static final String EXTRA_PLAY_TRACK_INDEX = "com.belrelia.audiobook.extra.TRACK_INDEX";
	private static final String EXTRA_SEEK_TO = "com.belrelia.audiobook.extra.SEEK_TO";
	private static final String EXTRA_FROM_URI = "com.belrelia.audiobook.extra.FROM_URI";
	private static final String EXTRA_AUTOPLAY = "com.belrelia.audiobook.extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = "com.belrelia.audiobook.extra.AUTOPLAY_INTENT";
	/**
	 * On every cache connect CACHE_FILENAME is passed to mergeAndDelete first and
	 * SECONDARY_CACHE_FILENAME to selectCache second; LOADED broadcasts for either file refresh
	 * the menu.
	 */
	private static final String SECONDARY_CACHE_FILENAME = "Podcast_1586767330_907418057d_cache.dat";
	private static final String CACHE_FILENAME = "audio_cache.dat";
	/**
	 * Distinct ids for the context items; addMenuItem uses them to avoid duplicates and
	 * onContextItemSelected switches on them.
	 */
	private static final int CONTEXT_ITEM_DOWNLOADANDPLAY = 11;
	private static final int CONTEXT_ITEM_DOWNLOAD = 12;
	private static final int CONTEXT_ITEM_CANCEL = 13;
	private static final int CONTEXT_ITEM_STREAM = 14;
	private static final int CONTEXT_ITEM_PLAY = 15;
	private static final int CONTEXT_ITEM_PAUSE = 16;
	private static final int CONTEXT_ITEM_STOP = 17;
	private static final int CONTEXT_ITEM_REWIND = 18;
	private static final int CONTEXT_ITEM_DELETE = 19;

	/**
	 * Key of the launching intent's extra, which is not the same key as EXTRA_PLAY_TRACK_INDEX
	 * sent to the service and read from TRACK_CHANGED.
	 */
	private static final String EXTRA_TRACK_INDEX = "TRACK_INDEX";
	private static final String STATE_TRACK_INDEX = "Track";
	private static final String ZERO_TIME = "0:00";

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// If the binder's reference yields null, the connection is not marked bound and
			// nothing else is done.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			if (audioService == null) {
				return;
			}

			audioServiceBound = true;

			syncSeekBar();

			// An empty service gets this playlist; the same playlist is adopted from the service;
			// a different one is replaced only when it is not preparing, playing or paused, so
			// running playback from elsewhere is not cut off.
			if (playlist != null) {
				Playlist allegedPlaylist = audioService.getPlaylist();
				if ((allegedPlaylist == null) || (allegedPlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else {
					if (playlist.isSamePlaylist(allegedPlaylist)) {
						playlist = allegedPlaylist;
					} else {
						if ((allegedPlaylist.state != AudioService.PlaybackState.Preparing)
							&& (allegedPlaylist.state != AudioService.PlaybackState.Playing)
							&& (allegedPlaylist.state != AudioService.PlaybackState.Paused)) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				}

				// Options are recomputed because the goto and download items depend on the service
				// state just read.
				Podcast_1586767330_907418057d_Episode.this.supportInvalidateOptionsMenu();

				// When the service is paused on this very item, the time display blinks (startBlink
				// starts the blink).
				if ((audioService != null)
					&& (playlist.getCurrentIndex() == trackIndex)
					&& (audioService.state == AudioService.PlaybackState.Paused)) {
					AudioItem currentItem = playlist.getCurrentItem();
					if ((currentItem != null) && currentItem.isSameAs(audioService.getCurrentItem())) {
						startBlink();
					}
				}

			} else {
				// Without a playlist of its own the activity adopts the service's playlist when it
				// uses player type 2 and belongs to this class, by exact activity class name or by
				// the class name containing ownerName, and then shows the track being played.
				Playlist allegedPlaylist = audioService.getPlaylist();
				if ((allegedPlaylist != null) && (allegedPlaylist.size() > 0) && (audioService.getPlayerType() == 2)) {
					String classname = Podcast_1586767330_907418057d_Episode.this.getClass().getName();
					if (classname.equals(allegedPlaylist.activityClassName) || classname.contains(allegedPlaylist.ownerName)) {
						playlist = allegedPlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the reference and bound flag are dropped; bindRequested stays set, so onStart
			// does not bind again on its own.
			audioServiceBound = false;
			audioService = null;
		}
	};
	private Podcast_1586767330_907418057d_Episode.PlayClickListener playClickListener = new PlayClickListener();
	private Podcast_1586767330_907418057d_Episode.PauseClickListener pauseClickListener = new PauseClickListener();
	/**
	 * Each run refreshes bar and time from the service when the shown track is the one playing and
	 * reposts itself after 1000 ms only while playing, so pausing ends the chain after one more
	 * run.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if ((seekBar != null) && (audioService != null) && (audioService.isPlaying() || audioService.isPaused())) {
				boolean isSameTrack = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);
				if (isSameTrack) {
					int seekPosition = audioService.getPosition();
					// A position of zero or less is shown as 0:00 with the bar at its start.
					if (seekPosition > 0) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText(ZERO_TIME);
					}

				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	// toggles the current time text on every tick
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// When the time view has not been looked up yet the tick does nothing and blinkVisible
			// is left unchanged.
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
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			// Marked bound before the null check, so a null service reference still counts as
			// bound and onStop will unbind it.
			cacheServiceBound = true;
			if (audioCacheService != null) {
				audioCacheService.mergeAndDelete(CACHE_FILENAME);
				audioCacheService.selectCache(SECONDARY_CACHE_FILENAME);

				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						// Status comes from the cache for the shown item; progress is restored
						// from the cache only when the service is not on this track, since
						// syncSeekBar and progressUpdater own the bar then.
						updateStatus(item.uri);

						// if we're not playing the track, update the seekbar
						// from the cache
						boolean isSameTrack = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);
						if (!isSameTrack) {
							restoreProgress(item.uri);
						}

					}

					refreshMenu();
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Each branch handles one cache broadcast and returns; apart from LOADED, every branch acts
	 * only when the URI extra is non-empty and equals the shown item, so news about other episodes
	 * is ignored.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// LOADED carries a cache file name, not a URI, and refreshes the menu for either of
			// the two cache files.
			if ("com.belrelia.audiobook.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.belrelia.audiobook.extra.FILENAME");
				if ((filename != null) && (filename.equals(CACHE_FILENAME) || filename.equals(SECONDARY_CACHE_FILENAME))) {
					refreshMenu();
				}
				return;
			}

			if ("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (fromUri.equals(getCurrentFile())) {
						refreshMenu();
					}
				}
				return;
			}

			// Marks the item downloaded; when the shown track is playing or paused, the current
			// position is stored with the status, for example setProgressAndStatus(uri, 90000,
			// DOWNLOADED) at 90 seconds.
			if ("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED".equals(action)
				|| "com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (fromUri.equals(getCurrentFile())) {
						hideDownloadProgress();

						refreshMenu();
						setStatusText(CacheItem.CacheStatus.DOWNLOADED);

						if ((fromUri != null) && (audioCacheService != null) && (playlist != null)) {
							int position = -1;
							if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
								position = audioService.getPosition();
							}
							if (position != -1) {
								audioCacheService.setProgressAndStatus(fromUri, position, CacheItem.CacheStatus.DOWNLOADED);
							} else {
								audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
							}
						}
					}
				}
				return;
			}

			if ("com.belrelia.audiobook.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (fromUri.equals(getCurrentFile())) {
						// The deleted message stays for 4500 ms before the runnable below puts
						// back a status derived from current state.
						setStatusMessage(context.getString(R.string.status_deleted));
						if (uiHandler != null) {
							uiHandler.postDelayed(
								new Runnable() {
									// Playing beats paused, which beats whatever the cache
									// reports; with no audio service only the cache status is
									// used.
									public void run() {
										if (audioService != null) {
											if (audioService.isPlaying()) {
												setStatusText(CacheItem.CacheStatus.PLAYING);
											} else {
												if (audioService.isPaused()) {
													setStatusText(CacheItem.CacheStatus.PAUSED);
												} else {
													if (audioCacheService != null) {
														setStatusText(audioCacheService.getStatus(getCurrentFile()));
													}
												}

											}
										} else {
											if (audioCacheService != null) {
												setStatusText(audioCacheService.getStatus(getCurrentFile()));
											}
										}
										refreshMenu();
									}
								}, 4500);
						}

						Toast.makeText(Podcast_1586767330_907418057d_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
				return;
			}

			if ("com.belrelia.audiobook.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (fromUri.equals(getCurrentFile())) {
						setStatusText(CacheItem.CacheStatus.CANCELLED);
						refreshMenu();
					}
				}
				return;
			}

			if ("com.belrelia.audiobook.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (fromUri.equals(getCurrentFile())) {
						String errorMessage = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");
						if ((errorMessage != null) && (errorMessage.length() > 0)) {
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						} else {
							setStatusText(CacheItem.CacheStatus.ERROR);
						}
						refreshMenu();
					}
				}
				return;
			}

			if ("com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// This broadcast names the file with the FILE extra rather than FROM_URI.
				String filename = intent.getStringExtra("com.belrelia.audiobook.extra.FILE");
				if ((filename != null) && (filename.length() > 0)) {
					if (filename.equals(getCurrentFile())) {
						String statusString = intent.getStringExtra("com.belrelia.audiobook.extra.STATUS");

						if (statusString != null) {
							// valueOf needs the exact name of a CacheStatus constant; any other
							// string throws IllegalArgumentException.
							CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusString);

							setStatusText(status);
							refreshMenu();
						}
					}
				}
				return;
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent rcvdIntent) {
			Intent intent = rcvdIntent;
			// Every branch returns after its action; NOW_PLAYING_TEXT_CHANGED is received but
			// deliberately ignored.
			String action = intent.getAction();

			if ("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				return;

			}

			if ("com.belrelia.audiobook.broadcast.STATE_CHANGED".equals(action)) {
				String playbackState = intent.getStringExtra("com.belrelia.audiobook.extra.STATE");
				int playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				AudioItem currentAudioItem = (AudioItem) intent.getParcelableExtra("com.belrelia.audiobook.extra.CURRENT_ITEM");
				// State is applied only when the broadcast uses player type 2, this playlist's
				// current index is the shown track and the broadcast item matches that current
				// item; anything else shows the page as idle with its stored progress.
				if ((playerType == 2)
					&& (playlist != null)
					&& (currentAudioItem != null)
					&& (playlist.getCurrentIndex() == trackIndex)
					&& currentAudioItem.isSameAs(playlist.getCurrentItem())) {
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackState);

					updateControls(state == AudioService.PlaybackState.Playing);

					CacheItem.CacheStatus status;
					// Playing syncs the bar and stops the blink; Paused starts it; Stopped resets
					// the bar; the status shown prefers the cache's status over the playback one,
					// except for PAUSED.
					if (state == AudioService.PlaybackState.Playing) {
						Podcast_1586767330_907418057d_Episode.this.syncSeekBar();
						stopBlink();
						status = resolveStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING);
					} else {
						if (state == AudioService.PlaybackState.Paused) {
							startBlink();
							status = CacheItem.CacheStatus.PAUSED;
						} else {
							if (state == AudioService.PlaybackState.Stopped) {
								resetSeekBar();
								stopBlink();
								status = resolveStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED);
							} else {
								// Preparing shows "buffering" only for a remote item not yet
								// downloaded and returns without setStatusText, as does any other
								// state.
								if (state == AudioService.PlaybackState.Preparing) {
									stopBlink();
									if (playlist != null) {
										AudioItem currentItem = playlist.getItem(trackIndex);
										if ((currentItem != null) && currentItem.isRemote()) {
											if ((audioCacheService == null)
												|| !audioCacheService.isDownloaded(currentItem.uri)) {
												setStatusMessage(getString(R.string.buffering));
											}
										}
									}
									return;
								} else {
									return;
								}
							}
						}
					}

					setStatusText(status);

					if (AudioService.PlaybackState.valueOf(playbackState) == AudioService.PlaybackState.Playing) {
						updateGotoTrackVisibility();
					}
				} else {
					// The reset comes first so that restoreProgress, which leaves the bar alone
					// when the cache service is missing, starts from zero.
					resetSeekBar();
					restoreProgress(getCurrentFile());
					updateControls(false);
					stopBlink();
				}
				return;
			}

			if ("com.belrelia.audiobook.broadcast.POSITION_CHANGED".equals(action)) {
				String filename = intent.getStringExtra("com.belrelia.audiobook.extra.FILE");
				// isCurrentFile rejects null and empty names, so a broadcast without the FILE
				// extra is ignored.
				if (Podcast_1586767330_907418057d_Episode.this.isCurrentFile(filename)) {
					int seekPosition = intent.getIntExtra("com.belrelia.audiobook.extra.SEEK_POSITION", 0);

					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
					}

					if (audioCacheService != null) {
						// Stored so the position can be restored after the track stops or the page
						// is reopened.
						audioCacheService.setProgress(filename, seekPosition);
					}
				}
				return;
			}

			// Follows the player to its new track of this playlist so the page shows what is
			// playing. An index of -1 is passed to showTrack, which ignores indexes that have no item.
			if ("com.belrelia.audiobook.broadcast.TRACK_CHANGED".equals(action)) {
				int trackIndex = intent.getIntExtra(EXTRA_PLAY_TRACK_INDEX, -1);
				// The local trackIndex holds the broadcast's index and shadows the field, which is
				// why the field is named through the outer instance.
				if (isPlaylistActive() && trackIndex != Podcast_1586767330_907418057d_Episode.this.trackIndex) {
					showTrack(trackIndex);
				}
				return;
			}

			if ("com.belrelia.audiobook.broadcast.ERROR".equals(action)) {
				// The error status is shown only while the audio service is bound.
				if (audioService != null) {
					setStatusText(CacheItem.CacheStatus.ERROR);
				}
				return;
			}
		}
	}

	final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View view) {
			pausePlayback();
		}
	}

	final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View view) {
			// Uses the player mode read from preferences in onStart.
			startPlayback(playerMode);

			getActivityTitleForAnalytics();
		}
	}

	/**
	 * The cache's status wins unless it is NONE; example: a downloaded file that starts playing
	 * shows DOWNLOADED, while an uncached one falls back to PLAYING.
	 */
	private CacheItem.CacheStatus resolveStatus(String filename, CacheItem.CacheStatus fallback) {
		CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
		if (audioCacheService != null) {
			status = audioCacheService.getStatus(filename);
		}
		if (status != CacheItem.CacheStatus.NONE) {
			return status;
		} else {
			return fallback;
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate under the same key.
		outState.putInt(STATE_TRACK_INDEX, trackIndex);
	}

	private void pausePlayback() {
		// Same check as isCurrentTrackPlaying: the pause is sent only for the track the service
		// plays, and the cache entry is marked PAUSED before the intent goes out.
		if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex)) {
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
			}

			Intent actionIntent = new Intent(ACTION_PAUSE, null, getApplicationContext(), AudioService.class);
			startService(actionIntent);
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, layout);
	}

	/**
	 * Sets menu item visibility directly and invalidates the options menu only when a value
	 * actually changed, which avoids redrawing on every progress broadcast. Download and cancel
	 * appear only for remote items not yet cached; delete appears when the item is downloaded.
	 */
	private void refreshMenu() {
		boolean invalidateMenu = false;

		if ((audioCacheService != null) && (playlist != null)) {
			String filename = getCurrentFile();
			boolean isItemCacheable = false;
			AudioItem item = playlist.getItem(trackIndex);

			if ((item != null) && item.isRemote() && !audioCacheService.isDownloaded(filename)) {
				isItemCacheable = true;
			}

			if (downloadItem != null) {
				boolean currentValue = downloadItem.isVisible();
				boolean needsValue = isItemCacheable && canDownload(filename);
				if (currentValue != needsValue) {
					invalidateMenu = true;
					downloadItem.setVisible(needsValue);
				}
			}
			if (cancelDownloadItem != null) {
				boolean currentValue = cancelDownloadItem.isVisible();
				// Cancel here follows isDownloading, so it shows only in the DOWNLOADING status.
				boolean needsValue = isItemCacheable && isDownloading(filename);
				if (currentValue != needsValue) {
					invalidateMenu = true;
					cancelDownloadItem.setVisible(needsValue);
				}
			}
			if (deleteItem != null) {
				boolean currentValue = deleteItem.isVisible();
				boolean needsValue = audioCacheService.isDownloaded(getCurrentFile());
				if (currentValue != needsValue) {
					invalidateMenu = true;
					deleteItem.setVisible(needsValue);
				}
			}
		} else {
			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					invalidateMenu = true;
					downloadItem.setVisible(false);
				}
			}
			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					invalidateMenu = true;
					cancelDownloadItem.setVisible(false);
				}
			}
			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					invalidateMenu = true;
					deleteItem.setVisible(false);
				}
			}
		}

		if (invalidateMenu) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Looks the bar up lazily because onStop clears the field.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * The bar's position is used as the resume position in startPlayback, which is how a drag on
	 * an idle track sets where playback starts; 0 when the bar is missing.
	 */
	private int getSeekProgress() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

	/**
	 * Exactly one of play and pause is visible, and the buttons area gets the matching listener.
	 */
	private void updateControls(boolean isPlaying) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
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

	private boolean isQueuedOrDownloading(String filename) {
		if (audioCacheService == null) {
			return false;
		}

		CacheItem.CacheStatus status;
		status = audioCacheService.getStatus(filename);

		return (status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING);
	}

	/**
	 * Download is offered unless the file is queued, downloading, downloaded or playing; NONE,
	 * CANCELLED, ERROR and PAUSED all allow it, and the result is false without the cache service.
	 */
	private boolean canDownload(String filename) {
		if (audioCacheService == null) {
			return false;
		}

		CacheItem.CacheStatus status;
		status = audioCacheService.getStatus(filename);

		return (status != CacheItem.CacheStatus.QUEUED) && (status != CacheItem.CacheStatus.DOWNLOADING) && (status != CacheItem.CacheStatus.DOWNLOADED) && (status != CacheItem.CacheStatus.PLAYING);
	}

	private boolean isDownloading(String filename) {
		if (audioCacheService != null) {
			return audioCacheService.getStatus(filename) == CacheItem.CacheStatus.DOWNLOADING;
		} else {
			return false;
		}
	}

	/**
	 * Handing the playlist to the service first makes the play intent's index refer to this
	 * playlist. Local files and assets play at once; a remote non-live item plays from the cache
	 * when downloaded, streams in STREAM mode, and otherwise starts a download with autoplay true.
	 */
	private void startPlayback(PlayerType playerType) {
		if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setCacheEnabled(true);
			}
			AudioItem currentItem = playlist.getItem(trackIndex);
			if (currentItem != null) {
				if (currentItem.isLocalFile() || currentItem.isAsset()) {
					Intent actionIntent = new Intent(ACTION_PLAY, null, getApplicationContext(), AudioService.class);
					actionIntent.putExtra(EXTRA_PLAY_TRACK_INDEX, trackIndex);
					actionIntent.putExtra(EXTRA_PLAYER_TYPE, 2);
					// Each play intent carries the shown index, player type 2 and the seek bar
					// position, which is also stored in the cache as the item's progress.
					int seekTo = getSeekProgress();
					actionIntent.putExtra(EXTRA_SEEK_TO, seekTo);
					if (audioCacheService != null) {
						audioCacheService.setProgress(currentItem.uri, seekTo);
					}

					setStatusText(CacheItem.CacheStatus.PLAYING);

					startAudioService(actionIntent);
				} else if (!currentItem.type.isLiveStream() && currentItem.isRemote()) {
					if (audioCacheService != null) {
						if (audioCacheService.isDownloaded(currentItem.uri)) {
							Intent actionIntent = new Intent(ACTION_PLAY, null, getApplicationContext(), AudioService.class);
							actionIntent.putExtra(EXTRA_PLAY_TRACK_INDEX, trackIndex);
							actionIntent.putExtra(EXTRA_PLAYER_TYPE, 2);
							int seekTo = getSeekProgress();
							actionIntent.putExtra(EXTRA_SEEK_TO, seekTo);

							audioCacheService.setProgress(currentItem.uri, seekTo);
							boolean isStillStreaming = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming();

							// Shows STREAMING when the service is still streaming this very file,
							// otherwise PLAYING.
							setStatusText(isStillStreaming ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
							startAudioService(actionIntent);
						} else {
							if (playerType == PlayerType.STREAM) {
								Intent actionIntent = new Intent(ACTION_PLAY, null, getApplicationContext(), AudioService.class);
								actionIntent.putExtra(EXTRA_PLAY_TRACK_INDEX, trackIndex);
								actionIntent.putExtra(EXTRA_PLAYER_TYPE, 2);
								int seekTo = getSeekProgress();
								actionIntent.putExtra(EXTRA_SEEK_TO, seekTo);

								audioCacheService.setProgress(currentItem.uri, seekTo);
								boolean isAlreadyPlaying = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocal();

								// Shows PLAYING when the service already plays this file locally,
								// otherwise STREAMING.
								setStatusText(isAlreadyPlaying ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
								startAudioService(actionIntent);
							} else {
								if (canDownload(currentItem.uri)) {

									String uri = currentItem.uri;
									// A download needs a non-empty URI and available external
									// storage; each failure is reported by toast, including a
									// false result from download.
									if ((uri != null) && (uri.length() > 0)) {
										if (StorageChecker.isExternalStorageAvailable()) {
											audioCacheService.setProgress(currentItem.uri, getSeekProgress());
											boolean result = audioCacheService.download(uri, true);

											if (!result) {
												Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
											}
										} else {
											Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
										}
									}
								}
							}
						}
					} else {
						// A remote item cannot be played from this activity without the cache
						// service, since the cache decides between cached playback, streaming and
						// download.
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * The service is started before binding so it keeps playing after the activity unbinds in
	 * onStop; when already bound only the seek bar is synced.
	 */
	private void startAudioService(Intent serviceIntent) {
		startService(serviceIntent);
		if (!audioServiceBound) {
			audioServiceBindRequested = true;
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			syncSeekBar();
		}
	}

	private void setStatusText(CacheItem.CacheStatus status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null) {
			// STOPPED and READY clear the text, so an idle episode shows no status.
			if ((status == CacheItem.CacheStatus.STOPPED) || (status == CacheItem.CacheStatus.READY)) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	/**
	 * Returns "" when there is no playlist or no item at trackIndex; receivers require a non-empty
	 * URI before comparing, so "" never matches a broadcast.
	 */
	private String getCurrentFile() {
		String filename = "";
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				filename = item.uri;
			}
		}
		return filename;
	}

	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null) {
			statusText.setText(message);
		}
	}

	private boolean isCurrentFile(String filename) {
		return (filename != null) && (filename.length() > 0) && filename.equals(getCurrentFile());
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
	 * Shows the cached position when it is above zero and the bar exists, otherwise resets to
	 * 0:00; does nothing while the cache service is unbound.
	 */
	private void restoreProgress(String currentFile) {
		if (audioCacheService != null) {
			int position = audioCacheService.getProgress(currentFile);
			if ((position > 0) && (getSeekBar() != null)) {
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.formatTime(position));
			} else {
				resetSeekBar();
			}
		}
	}

	/**
	 * Handles downloader progress, cancel and error for the shown item only; the DOWNLOADED action
	 * is registered too, and its completion is handled through the cache receiver's DOWNLOADED
	 * branch.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.belrelia.audiobook.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (fromUri.equals(getCurrentFile())) {
						long progress = intent.getLongExtra("com.belrelia.audiobook.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.belrelia.audiobook.extra.TOTAL_BYTES", 0);

						// With a known total the status reads "x of y" and the bar is scaled
						// through toProgressUnits and hidden once progress reaches the total; an
						// unknown total of zero shows only the byte count.
						if (total > 0) {
							setStatusMessage(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));

							int progressUnits = TimeFormatter.toProgressUnits(progress);
							int totalUnits = TimeFormatter.toProgressUnits(total);

							if (downloadProgress == null) {
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							}
							if (downloadProgress != null) {
								downloadProgress.setMax(totalUnits);
								downloadProgress.setProgress(progressUnits);
								downloadProgress.setVisibility((progressUnits < totalUnits) ? View.VISIBLE : View.GONE);
							}
						} else {
							setStatusMessage(TimeFormatter.formatByteCount(context, progress, context.getString(R.string.downloading_x_bytesize)));
						}
						refreshMenu();
					}
				}
				return;
			}

			if ("com.belrelia.audiobook.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (fromUri.equals(getCurrentFile())) {
						setStatusText(CacheItem.CacheStatus.CANCELLED);
						hideDownloadProgress();
						refreshMenu();
					}
				}
				return;
			}

			if ("com.belrelia.audiobook.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (fromUri.equals(getCurrentFile())) {
						String errorMessage = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");
						if ((errorMessage != null) && (errorMessage.length() > 0)) {
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						} else {
							setStatusText(CacheItem.CacheStatus.ERROR);
						}

						hideDownloadProgress();
						refreshMenu();
					}
				}
				return;
			}
		}
	}

	private void updateStatus(String filename) {
		if (audioCacheService != null) {
			setStatusText(audioCacheService.getStatus(filename));
		}
	}

	// The time blinks only while paused.
	private void startBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * This stops the blink; the text is made visible so the last tick does not
	 * leave it hidden.
	 */
	private void stopBlink() {
		if ((blinkTimer != null) && (currentTimeText != null)) {
			blinkTimer.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Finds the bar itself rather than through getSeekBar, with the same lazy lookup.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText(ZERO_TIME);
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(text);
		}
	}

	private void syncSeekBar() {
		// Looked up again on every call because onStop nulls the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if ((seekBar == null) || (audioService == null)) {
			return;
		}

		boolean isSamePlaylist = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
		boolean isSameTrack = isSamePlaylist && (audioService.currentTrackIndex == trackIndex);

		// Only a prepared service on the shown track supplies duration and position; otherwise the
		// bar shows the progress stored in the cache.
		if (audioService.isPrepared() && isSameTrack) {
			seekBar.setMax(audioService.getDuration());

			int seekPosition = audioService.getPosition();
			if (seekPosition > 0) {
				seekBar.setProgress(seekPosition);
				setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
			} else {
				seekBar.setProgress(0);
				setCurrentTimeText(ZERO_TIME);
			}

			int duration = audioService.getDuration();
			if (duration > 0) {
				setTotalTimeText(TimeFormatter.formatTime(duration));
			} else {
				setTotalTimeText(ZERO_TIME);
			}

			if (audioService.isPlaying()) {
				// Starts the progressUpdater chain, which keeps reposting itself while playback
				// continues.
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {
			int seekPosition = 0;
			AudioItem currentItem = null;
			if (playlist != null) {
				currentItem = playlist.getItem(trackIndex);
			}
			if ((audioCacheService != null) && (currentItem != null)) {
				seekPosition = audioCacheService.getProgress(currentItem.uri);
				if (seekPosition > 0) {
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText(ZERO_TIME);
				}
			} else {
				seekBar.setProgress(0);
			}
		}

		// The listener is set again on each sync; a user drag seeks the service only when it is on
		// this track, but the time text and stored progress follow the drag either way.
		seekBar.setOnSeekBarChangeListener(
			new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && (audioService != null)) {
						boolean isSamePlaylist = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
						boolean isSameTrack = isSamePlaylist && (audioService.currentTrackIndex == trackIndex);

						if (isSameTrack) {
							audioService.seekTo(progress);
						}

						setCurrentTimeText(TimeFormatter.formatTime(progress));

						if (audioCacheService != null) {
							audioCacheService.setProgress(getCurrentFile(), progress);
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
			}
		);

		// The pause button is shown only when the service is playing the shown track.
		updateControls(audioService.isPlaying() && isSameTrack);
	}

	/**
	 * Ignores indexes that have no item, so -1 or an out-of-range index leaves the page unchanged;
	 * trackIndex is set first because every helper called below derives the file from it.
	 */
	private void showTrack(int index) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(index);

			if (item != null) {
				this.trackIndex = index;

				String title = item.title;
				String desc = item.description;
				String date = "";

				if ((item.date != null) && (item.date.length() > 0)) {
					Date parsedDate = DateParser.parse(item.date);
					Date now = new Date();
					if (parsedDate != null) {
						// A parseable date is shown relative to now at minute resolution, for
						// example "3 days ago"; an unparseable one is shown as stored.
						date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						date = item.date;
					}
				}

				TextView textView = (TextView) findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(title);
				}

				textView = (TextView) findViewById(R.id.track_text);
				if ((trackIndex != -1) && (playlist != null)) {
					// The count is one-based: index 0 of a twelve-item playlist shows with 1 and
					// 12.
					String trackCountText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (textView != null) {
						textView.setText(trackCountText);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				textView = (TextView) findViewById(R.id.date_text);
				if ((date != null) && (date.length() > 0)) {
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
					// A null description shows the no_description string; an empty one is shown as
					// empty.
					textView.setText((desc == null) ? getString(R.string.no_description) : desc);
				}

				String artist = "";
				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View rule = findViewById(R.id.artist_line);

				textView = (TextView) findViewById(R.id.artist_text);
				if (artist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (rule != null) {
						rule.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(artist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (rule != null) {
						rule.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				updateStatus(item.uri);
				// The download bar stays only while the item is downloading, so switching tracks
				// does not leave another file's progress visible.
				if (getCacheStatus(item.uri) != CacheItem.CacheStatus.DOWNLOADING) {
					hideDownloadProgress();
				}

				// item.duration is in seconds while the bar works in milliseconds, so 1800 seconds
				// gives a maximum of 1800000; a duration of zero or less leaves both unchanged.
				if (item.duration > 0) {
					setTotalTimeText(TimeFormatter.formatSeconds(item.duration));

					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}
				// The stored progress is shown first; refreshPlaybackState then replaces it with
				// live state when this track is the one playing.
				restoreProgress(item.uri);
				updateGotoTrackVisibility();
				refreshMenu();
				refreshPlaybackState();

				getActivityTitleForAnalytics();

				new StringBuilder("Podcast (").append(AppUtils.getActivityName(this, activityId)).append(")");
			}
		}
	}

	/**
	 * Visible when the service is bound, a track is shown, the service plays this playlist and its
	 * current index is not this track; the menu is invalidated only when visibility changes.
	 */
	private void updateGotoTrackVisibility() {
		if (gotoTrackItem != null) {
			boolean currentVisibility = gotoTrackItem.isVisible();
			boolean needVisibility = false;

			needVisibility = (audioService != null) && (trackIndex != -1) && isPlaylistActive() && !isCurrentTrack();

			if (currentVisibility != needVisibility) {
				gotoTrackItem.setVisible(needVisibility);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Applies the service's current state the way the STATE_CHANGED branch does, for when the
	 * shown track changes rather than the player; a track the service is not on gets the play
	 * button and no blink.
	 */
	private void refreshPlaybackState() {
		if (audioService != null) {
			if (!isCurrentTrackPlaying()) {
				updateControls(false);
				stopBlink();
				return;
			}
			updateControls(audioService.isPlaying());

			AudioService.PlaybackState state = audioService.getState();
			CacheItem.CacheStatus status;

			if (state == AudioService.PlaybackState.Playing) {
				syncSeekBar();
				stopBlink();
				status = resolveStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING);
			} else if (state == AudioService.PlaybackState.Paused) {
				startBlink();
				status = CacheItem.CacheStatus.PAUSED;
			} else if (state == AudioService.PlaybackState.Stopped) {
				resetSeekBar();
				stopBlink();
				status = resolveStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED);
			} else {
				// Preparing sets the buffering message only for a remote item not in the cache,
				// and every state other than Playing, Paused or Stopped returns without touching
				// the status text.
				if (state == AudioService.PlaybackState.Preparing) {
					stopBlink();
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(trackIndex);
						if ((currentItem != null) && currentItem.isRemote()) {
							if ((audioCacheService == null)
								|| !audioCacheService.isDownloaded(currentItem.uri)) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
				}
				return;
			}

			setStatusText(status);
		}
	}
}
