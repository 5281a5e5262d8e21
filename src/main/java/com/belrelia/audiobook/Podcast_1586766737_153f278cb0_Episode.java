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
 * Activity to play a podcast episode
 */
public class Podcast_1586766737_153f278cb0_Episode extends AndromoActivity {
	private static AndromoActivity.ParentActivityChecker parentHelper = new AndromoActivity.ParentActivityChecker();

	// Whether or not file download controls are enabled
	private static boolean downloadEnabled = true;

	// Index looked up from the podcast class name
	int themeIndex = -1;

	// Toolbar color
	private int toolbarColor;

	// Text color
	private int textColor = 0xDFFFFFFF;

	// Track index within current playlist
	private int trackIndex = -1;

	// Whether to show share item on action bar
	private boolean showShareItem = true;

	// Preferred player type
	private PlayerType playerType = PlayerType.STREAM;

	// Play and pause button click listeners
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	// Handler for UI updates
	private final Handler handler = new Handler();

	// Local broadcast manager
	private LocalBroadcastManager localBroadcastManager;

	// Current Playlist
	private Playlist playlist;

	// Audio Service instance
	private AudioService audioService;

	// Audio Service bind flag
	private boolean serviceBound;

	// Audio Service binding in progress flag
	private boolean serviceBinding;

	// Audio Service receiver
	private AudioServiceReceiver audioServiceReceiver;

	// File download receiver
	private FileDownloaderReceiver fileDownloaderReceiver;

	// Audio Cache Service receiver
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	// Audio Cache Service instance
	private AudioCacheService audioCacheService;

	// Audio cache bind flag
	private boolean audioCacheBound;

	// Audio cache binding in progress flag
	private boolean audioCacheBinding;

	// Time text blinker
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		public void run() {
			if (timeCurrentText != null) {
				timeCurrentText.setVisibility(adTextVisible ? View.VISIBLE : View.INVISIBLE);
				adTextVisible = !adTextVisible;
			}
		}
	});

	// Whether the blinking time text is visible or not
	private boolean adTextVisible;

	/**
	 * PlayClickListener
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View view) {
			// Depending on preference, play either in streaming mode or download
			// mode
			playWithType(playerType);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * PauseClickListener
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View view) {
			// Pause playback
			pausePlayback();
		}
	}

	// Service connection for audio service
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Get service instance
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

			// Check instance
			if (audioService == null)
				return;

			// Service is now fully bound
			serviceBound = true;

			// Set up seekbar, if playing
			setupSeekBar();

			// With a playlist of our own, the service's playlist wins when it is the same one, so
			// this screen follows the running playback. A different playlist is swapped in only
			// when the service is idle; one that is preparing, playing or paused is never
			// interrupted.
			if (playlist != null) {
				// Got playlist, let's get service's playlist
				final Playlist svcPlaylist = audioService.getPlaylist();

				// If service playlist is empty, set up service
				if (svcPlaylist == null || svcPlaylist.size() == 0) {
					// Inject playlist and set player type
					audioService.setPlaylist(playlist);
					// The value 2 is the player type this screen always uses. It matches the START
					// and PLAY intents and the check in the no-playlist branch below, so all of
					// these must change together.
					audioService.playerType = 2;
				} else {
					// Same playlist?
					if (playlist.isSamePlaylist(svcPlaylist)) {
						// Use service playlist
						playlist = svcPlaylist;
					} else if (svcPlaylist.state != AudioService.PlaybackState.Preparing
							&& svcPlaylist.state != AudioService.PlaybackState.Playing
							&& svcPlaylist.state != AudioService.PlaybackState.Paused) {
						// Service is not preparing, playing or paused, so
						// replace its playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}

				// Update options menu
				supportInvalidateOptionsMenu();

				// Paused?
				if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
					if (audioService.state == AudioService.PlaybackState.Paused) {
						final AudioItem item = playlist.getCurrentItem();
						if (item != null && item.isSameAs(audioService.getCurrentItem())) {
							startBlink();
						}
					}
				}
			} else {
				// No playlist yet, try to take over the service playlist

				// Service valid and initialized?
				Playlist svcPlaylist = audioService.getPlaylist();
				// Without a playlist of our own, this screen adopts the service's playlist only if
				// it is non-empty, uses the same player type, and belongs to this podcast.
				// Ownership is recognised by an exact class name match or by the playlist key
				// appearing in this class name.
				if (svcPlaylist != null && svcPlaylist.size() > 0) {
					// Service is using the playlist player type?
					if (audioService.getPlayerType() == 2) {
						// This is the runtime class name, so a subclass would compare under its
						// own name, not this one.
						final String activeClassName = Podcast_1586766737_153f278cb0_Episode.this.getClass().getName();

						// Class name matches or contains the playlist key?
						if (activeClassName.equals(svcPlaylist.activityClassName)
								|| activeClassName.contains(svcPlaylist.ownerName)) {
							// Seems to be same playlist as this one
							playlist = svcPlaylist;

							// Load track
							loadTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// This runs when the service process dies, not on unbind. Clearing the reference makes
			// every audioService null check treat the service as gone until it reconnects.
			serviceBound = false;
			audioService = null;
		}
	};

	// Service connection for audio cache
	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder holds the service through a reference that can already be cleared. The
			// bound flag is set even then, so onStart will not try to bind again while the
			// reference is null.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			audioCacheBound = true;

			// Check instance
			if (audioCacheService != null) {
				// Load cache file
				audioCacheService.mergeAndDelete("audio_cache.dat");

				// Load playlist cache file
				audioCacheService.selectCache("Podcast_1586766737_153f278cb0_cache.dat");

				// Cache-derived UI can only be filled once both the playlist and the cache service
				// exist. Whichever of them arrives last must refresh the status text and menu
				// items.
				if (playlist != null) {
					// Set status text
					final AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						// Update status text
						updateCacheStatus(item.uri);

						// Restore seekbar progress if not currently playing
						if (audioService == null || !playlist.isSamePlaylist(audioService.getPlaylist())
								|| audioService.currentTrackIndex != trackIndex) {
							restoreCachedProgress(item.uri);
						}
					}

					// Update menu items
					updateCacheMenuItems();
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			audioCacheBound = false;
			audioCacheService = null;
		}
	};

	// Progress updater
	private Runnable progressUpdater = new Runnable() {
		// This re-posts itself every 1000 ms on the seekbar only while the service is playing.
		// Once playback pauses or stops, the loop ends after one final position update and is
		// restarted from setupSeekBar.
		public void run() {
			// Check for seekbar
			if (seekBar == null || audioService == null) {
				return;
			}

			// Playing or paused? Update position
			if (audioService.isPlaying() || audioService.isPaused()) {
				// Check for playlist
				final boolean playlistActive = (playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()));

				// Only update if this track is the one being played
				final boolean seekEligible = playlistActive && audioService.currentTrackIndex == trackIndex;

				// Update if eligible
				if (seekEligible) {
					// Get current position and update
					int progress = audioService.getPosition();
					// A position of zero or less shows as 0:00 rather than being formatted.
					if (progress > 0) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.formatTime(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				// Playing? Repeat
				if (audioService.isPlaying()) {
					// Repeat after 1 sec
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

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
		return parentHelper.isReachable(this, "material");
	}

	/**
	 * The activity is finished before the default back handling runs.
	 */
	@Override
	public void onBackPressed() {
		// Finish activity before going back
		finish();

		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Call super
		super.onCreate(savedInstanceState);

		// Get local broadcast manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set title
		setToolbarTitle(R.string.Podcast_1586766737_153f278cb0_activity_title);

		// Inflate player controls
		final ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		// The controls layout is swapped into the stub before inflating. NO_ID keeps the inflated
		// root under its own id. If inflation yields nothing, the stub is hidden so it takes no
		// space.
		if (controls != null) {
			controls.setLayoutResource(R.layout.episode_controls);
			controls.setInflatedId(View.NO_ID);
			final View inflatedControls = controls.inflate();
			if (inflatedControls == null) {
				controls.setVisibility(View.GONE);
			}
		}

		// Set click listener for play button
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		// Set click listener for pause button
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		// Register for context menu
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// Look up index for this podcast
		if (themeIndex == -1) {
			themeIndex = AppUtils.getActivityId(this,
					"com.belrelia.audiobook.Podcast_1586766737_153f278cb0");
		}

		// Restore saved state
		if (savedInstanceState != null) {
			// Restore track, if provided
			trackIndex = savedInstanceState.getInt("Track");

			// Load track
			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}

		// Playlist passed explicitly? Load it
		if (playlist != null && trackIndex == -1) {
			// Load init values
			final Intent intent = getIntent();
			if (intent != null) {
				// A missing TRACK_INDEX extra gives -1. loadTrack then finds no item and leaves
				// the screen unchanged.
				final int index = intent.getIntExtra("TRACK_INDEX", -1);

				// Get playlist
				playlist = Podcast_1586766737_153f278cb0_PlaylistManager.getCurrentPlaylist();

				// Load track
				loadTrack(index);
			}
		}

		// Load ad into ad container
		final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// The ad is loaded here and again in onDelayedAdLoad, using the same container.
		AdLoader.loadAd(this, adLayout);

		// Set volume control stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Apply default text color
		applyTextColors(-1);
	}

	/**
	 * The new intent replaces the stored one, so later getIntent calls in onStart read this track
	 * index. The playlist is replaced only when the manager has one, and -1 leaves the current
	 * track loaded.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		// Reload the track given by the new intent

		// Got intent?
		if (intent != null) {
			// Set intent
			setIntent(intent);

			// Get playlist and track index
			final Playlist currentPlaylist = Podcast_1586766737_153f278cb0_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null) {
				playlist = currentPlaylist;
			}
			final int index = intent.getIntExtra("TRACK_INDEX", -1);

			// Load track
			if (index != -1) {
				loadTrack(index);
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Call super
		super.onCreateContextMenu(menu, v, menuInfo);

		// Check for menu
		if (menu == null) {
			return;
		}

		// Set context menu title
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Need cache service and playlist
		if (audioCacheService == null || playlist == null) {
			return;
		}

		// Get current item
		final AudioItem item = playlist.getItem(trackIndex);

		// See if audio still has to be downloaded before it's playable from local storage
		if (item != null && item.isRemote() && !audioCacheService.isDownloaded(getCurrentFileUrl())) {
			// File is not in cache

			// Add cache items
			if (downloadEnabled && canDownload(getCurrentFileUrl())) {
				addMenuItemIfMissing(menu, CONTEXT_MENU_DOWNLOAD_AND_PLAY,
						R.string.audio_context_menu_download_and_play);
				addMenuItemIfMissing(menu, CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download);
			}

			if (isQueuedOrDownloading(getCurrentFileUrl())) {
				addMenuItemIfMissing(menu, CONTEXT_MENU_CANCEL_DOWNLOAD,
						R.string.audio_context_menu_cancel_download);
			}

			// Check if this file can be streamed
			boolean canStream = false;
			if (audioCacheService != null) {
				CacheItem.CacheStatus status = audioCacheService.getStatus(getCurrentFileUrl());
				canStream = status != CacheItem.CacheStatus.STREAMING
						&& status != CacheItem.CacheStatus.DOWNLOADING
						&& status != CacheItem.CacheStatus.DOWNLOADED
						&& status != CacheItem.CacheStatus.PLAYING
						&& status != CacheItem.CacheStatus.PAUSED;
			}

			// Add stream item
			if (canStream) {
				addMenuItemIfMissing(menu, CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);
			}

			// Add pause item
			if (isPlayingCurrent() && audioService.isPlaying()) {
				addMenuItemIfMissing(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
			}

			// Add stop item
			if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItemIfMissing(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
			}
		} else {
			// File is playable already

			if (audioService == null) {
				// Audio service unavailable.. just give user play item

				// Play
				if (!isPlayingCurrent() || !audioService.isPlaying()) {
					addMenuItemIfMissing(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
				}
			} else {
				// Play
				if (!isPlayingCurrent() || !audioService.isPlaying()) {
					addMenuItemIfMissing(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
				}

				// Pause
				if (isPlayingCurrent() && audioService.isPlaying()) {
					addMenuItemIfMissing(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
				}

				// Stop
				if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItemIfMissing(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
				}
			}
		}

		// Rewind (if not at beginning)
		if (seekBar != null && seekBar.getProgress() > 0) {
			addMenuItemIfMissing(menu, CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
		}

		// Delete cached item
		if (audioCacheService.isDownloaded(getCurrentFileUrl())) {
			addMenuItemIfMissing(menu, CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
		}
	}

	/**
	 * Adding an id that is already present would create a duplicate entry. Each id is therefore
	 * added at most once, even if several branches ask for it.
	 */
	private static void addMenuItemIfMissing(ContextMenu menu, int id, int title) {
		if (menu.findItem(id) == null) {
			menu.add(Menu.NONE, id, Menu.NONE, title);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// Without a bound cache service, the download is requested by starting the service with an
		// intent instead, so it still runs before binding completes.
		case CONTEXT_MENU_DOWNLOAD:
			// Download current file
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentFileUrl(), false);
			} else {
				// Download current file
				final Intent intent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD",
						null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentFileUrl());
				intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", false);
				startService(intent);
			}

			return true;
		// The pending intent replays this playlist and track when the download finishes. Each
		// request gets a fresh code from IdGenerator so earlier pending intents are not reused or
		// replaced.
		case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
			// Download current file and autoplay after download
			if (playlist != null) {
				// Get track
				final AudioItem currentItem = playlist.getItem(trackIndex);
				if (currentItem != null) {
					// Get request code
					final int pendingIntentRequestId = IdGenerator.next();

					// Create pending intent
					final PendingIntent intent = Podcast_1586766737_153f278cb0.createPlayPendingIntent(
							Podcast_1586766737_153f278cb0_Episode.this, playlist, trackIndex,
							currentItem.title, pendingIntentRequestId);

					// With no bound cache service, the same request goes through a service intent
					// carrying the autoplay flag and the pending intent.
					if (audioCacheService != null) {
						// Download and autoplay on download completion
						audioCacheService.download(getCurrentFileUrl(), false, true, intent);
					} else {
						// Download current file and autoplay on download
						// completion
						final Intent downloadIntent = new Intent(
								"com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.belrelia.audiobook.extra.FROM_URI",
								getCurrentFileUrl());
						downloadIntent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", true);
						downloadIntent
								.putExtra("com.belrelia.audiobook.extra.AUTOPLAY_INTENT", intent);
						startService(downloadIntent);
					}

					// Analytics
					getActivityTitleForAnalytics();
				}
			}

			return true;
		case CONTEXT_MENU_PLAY:
			// Play with preferred player type
			playWithType(playerType);
			getActivityTitleForAnalytics();
			return true;
		case CONTEXT_MENU_STREAM:
			// Stream current file
			playWithType(PlayerType.STREAM);

			// Analytics
			getActivityTitleForAnalytics();

			return true;
		case CONTEXT_MENU_CANCEL_DOWNLOAD:
			// Cancel download
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFileUrl());
			}
			return true;
		case CONTEXT_MENU_PAUSE:
			// Pause current file
			if (isPlayingCurrent()) {
				pausePlayback();
			}
			return true;
		// Stop is sent only when this screen's playlist is the one in the service, so it cannot
		// stop another podcast's playback.
		case CONTEXT_MENU_STOP:
			// Stop current file
			if (isPlaylistActive()) {
				startService(new Intent("com.belrelia.audiobook.audio.action.STOP", null,
						getApplicationContext(), AudioService.class));
			}
			return true;
		// The service seek runs only when the playlist is active. The stored position is reset for
		// the service's current item, and the seekbar only moves when that item is also this
		// screen's track.
		case CONTEXT_MENU_REWIND:
			// Rewind to beginning
			if (isPlaylistActive()) {
				// Set audio service progress
				audioService.seekTo(0);

				// Set cache progress
				if (audioCacheService != null && playlist != null) {
					AudioItem cacheItem = playlist.getCurrentItem();
					if (cacheItem != null) {
						audioCacheService.setProgress(cacheItem.uri, 0);
					}
				}

				// Update seekbar
				if (getSeekBar() != null && isPlayingCurrent()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		// Without a bound cache service, deletion goes through a service intent keyed by the
		// current URL.
		case CONTEXT_MENU_DELETE:
			// Delete current file
			if (audioCacheService != null) {
				audioCacheService.deleteCache(getCurrentFileUrl());
			} else {
				// Delete through service intent
				final Intent intent = new Intent("com.belrelia.audiobook.AudioCache.action.DELETE",
						null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentFileUrl());
				startService(intent);
			}
			return true;
		}

		// Call super
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate menu items
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// Save menu item that's needed later
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// Share menu item
		if (showShareItem) {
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

		// Call super
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Update goto track visibility state
		if (gotoTrackItem != null) {
			// Go to track is shown only while the service plays this playlist, a current index
			// exists, and that index differs from the shown track.
			if (playlist == null || audioService == null) {
				// If no playlist or service, menu items get hidden
				gotoTrackItem.setVisible(false);
			} else {
				// If current track is same as the clicked track, hide else show
				final boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
				final int currentTrack = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(playlistActive && currentTrack != -1
						&& currentTrack != trackIndex);
			}
		}

		// Update download controls visibility state
		if (downloadEnabled && audioCacheService != null && playlist != null) {
			// Create flag that indicates if this file needs downloading (not
			// already local)
			boolean needsLocal = false;
			String fromUri = getCurrentFileUrl();

			// Check local playlist item
			AudioItem cacheItem = playlist.getItem(trackIndex);
			if (cacheItem != null) {
				// If item is already in cache or is local, download is not
				// needed
				if (cacheItem.isRemote()) {
					// Item is not local, need to check cache state
					if (!audioCacheService.isDownloaded(fromUri)) {
						// Item is not in cache, download is required
						needsLocal = true;
					}
				}
			}

			// Update download item
			if (downloadItem != null) {
				downloadItem.setVisible(needsLocal && canDownload(fromUri));
			}

			// Update download cancel item
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(needsLocal && isQueuedOrDownloading(fromUri));
			}

			// Update delete item
			if (deleteItem != null) {
				deleteItem.setVisible(audioCacheService.isDownloaded(getCurrentFileUrl()));
			}
		} else {
			// Make download items invisible
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}

			// Remove download cancel item
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}

			// Remove delete item
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}

		// Call super
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.share:
			// Create message content
			String detail = "";
			String title = getTitle().toString();

			// Playlist available?
			if (playlist != null) {
				// Get current item
				final AudioItem currentItem = playlist.getItem(trackIndex);
				if (currentItem != null) {
					// Attempt to build detail from artist, album and date
					String itemTitle = currentItem.title;
					String artist = currentItem.artist;
					String album = currentItem.album;
					String dateString = currentItem.date;
					boolean hasArtist = artist != null && artist.length() > 0;
					boolean hasAlbum = album != null && album.length() > 0;
					boolean hasDate = dateString != null && dateString.length() > 0;

					// Any of metadata values set?
					if (hasArtist || hasAlbum || hasDate) {
						detail = itemTitle + " (";

						// Artist is set?
						if (hasArtist) {
							// Add artist
							detail += artist;

							// Album is set?
							if (hasAlbum) {
								detail += ", " + album;
							}

							// Date is set?
							if (hasDate) {
								Date date = DateParser.parse(dateString);
								if (date != null) {
									detail += ", " + DateUtils.formatDateTime(this, date.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasAlbum) {
							// Add album
							detail += album;

							// Date is set?
							if (hasDate) {
								Date date = DateParser.parse(dateString);
								if (date != null) {
									detail += ", " + DateUtils.formatDateTime(this, date.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasDate) {
							// Only the date is set
							Date date = DateParser.parse(dateString);
							if (date != null) {
								detail += DateUtils.formatDateTime(this, date.getTime(),
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}

						detail += ")";
					} else {
						detail = itemTitle;
					}

					// Append file URL
					detail += " ";
					detail += currentItem.uri;
				}

				// Build title
				title = detail;
			}

			// Create intent
			final Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);

			// Set type
			sendIntent.setType("text/plain");

			// Create message
			final String message = getString(R.string.listening_to, title);

			// Set content
			sendIntent.putExtra(Intent.EXTRA_TEXT, message);

			// Start activity
			startActivity(sendIntent);

			return true;
		case R.id.preferences:
			// Launch configuration activity
			final Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			return true;
		case R.id.goto_current_track:
			// Goto track functionality
			if (playlist != null) {
				final int currentTrack = playlist.getCurrentIndex();

				// Got current track?
				if (currentTrack != -1) {
					loadTrack(currentTrack);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				// Playlist null
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return true;
		case R.id.download:
			// Download current file
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentFileUrl(), false);
			} else {
				// Download current file
				final Intent downloadIntent = new Intent(
						"com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentFileUrl());
				downloadIntent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", false);
				startService(downloadIntent);
			}
			return true;
		case R.id.cancel_download:
			// Cancel download
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFileUrl());
			}
			return true;
		case R.id.stop:
			// Stop current file
			if (isPlaylistActive()) {
				startService(new Intent("com.belrelia.audiobook.audio.action.STOP", null,
						getApplicationContext(), AudioService.class));
			}
			return true;
		case R.id.rewind:
			// Rewind to beginning
			if (isPlayingCurrent()) {
				// Set audio service progress
				audioService.seekTo(0);

				// Set cache progress
				if (audioCacheService != null && playlist != null) {
					AudioItem cacheItem = playlist.getCurrentItem();
					if (cacheItem != null) {
						audioCacheService.setProgress(cacheItem.uri, 0);
					}
				}

				// Update seekbar
				if (getSeekBar() != null && isPlayingCurrent()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		case R.id.delete:
			// Delete item from cache
			if (audioCacheService != null) {
				audioCacheService.deleteCache(getCurrentFileUrl());
			} else {
				// Delete through service intent
				final Intent deleteIntent = new Intent("com.belrelia.audiobook.AudioCache.action.DELETE",
						null, getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentFileUrl());
				startService(deleteIntent);
			}
			return true;
		}

		// Call super
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onToolbarSwatchReady(int mutedColor, int mutedTextColor) {
		// Update audio controls color if we got the color
		if (mutedColor != -1) {
			// Color retrieved, save it
			toolbarColor = mutedColor;

			// Set color
			final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}

			// Set color for header
			final LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(toolbarColor);
			}
		}

		// Update text color (if needed)
		applyTextColors(mutedTextColor);
	}

	private void applyTextColors(int mutedTextColor) {
		// For -1 the color comes from the toolbar theme. If that attribute resolves to 0, the
		// previous textColor is kept, starting from the field default.
		if (mutedTextColor == -1) {
			// Load color from theme
			int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				mutedTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));

				// Save it
				textColor = mutedTextColor;
			}
		} else {
			// Color provided, save it
			textColor = mutedTextColor;
		}

		// Play button
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			// SRC_IN tints the button icons with the text color while keeping their shape.
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		// Pause button
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		// Current time
		TextView textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(textColor);
		}

		// Status message
		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null) {
			textView.setTextColor(textColor);
		}

		// Time total text
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(textColor);
		}

		// Track text
		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null) {
			textView.setTextColor(textColor);
		}

		// Date text
		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null) {
			textView.setTextColor(textColor);
		}
	}

	@Override
	public void onDelayedAdLoad() {
		// Run super
		super.onDelayedAdLoad();

		// Load ad into ad container
		final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout);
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
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save track index
		outState.putInt("Track", trackIndex);
	}

	@Override
	public void onStart() {
		// Call super
		super.onStart();

		// Initialize if needed
		if (playlist == null) {
			// The playlist is fetched lazily here because onCreate runs before any playlist is set
			// on a fresh start.
			playlist = Podcast_1586766737_153f278cb0_PlaylistManager.getCurrentPlaylist();
		}

		// Load track
		if (playlist != null) {
			// Save track
			final int track = (trackIndex == -1 ? -1 : trackIndex);

			if (track != -1) {
				loadTrack(track);
			} else {
				// Load init values
				final Intent intent = getIntent();
				if (intent != null) {
					final int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						loadTrack(index);
					}
				}
			}
		}

		// Get preferred player type
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to audio service
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			final Intent intent = new Intent("com.belrelia.audiobook.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to cache service
		if (!audioCacheBound && !audioCacheBinding) {
			audioCacheBinding = true;
			final Intent cacheIntent = new Intent(
					"com.belrelia.audiobook.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound, so it keeps running after this screen
			// unbinds. BIND_IMPORTANT raises its priority while bound.
			startService(cacheIntent);
			bindService(cacheIntent, audioCacheConnection, Context.BIND_AUTO_CREATE
					| Context.BIND_IMPORTANT);
		} else if (audioCacheBound && audioCacheService != null) {
			// Load cache file
			audioCacheService.mergeAndDelete("audio_cache.dat");

			// Load playlist cache file
			audioCacheService.selectCache("Podcast_1586766737_153f278cb0_cache.dat");
		}

		// Register for local state broadcasts from audio service
		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.belrelia.audiobook.broadcast.STATE_CHANGED");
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

		// Register for broadcasts from file download service
		if (fileDownloaderReceiver == null) {
			// Register for local broadcasts
			final IntentFilter filter = new IntentFilter("com.belrelia.audiobook.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.belrelia.audiobook.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.belrelia.audiobook.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.belrelia.audiobook.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}

		// Register for broadcasts from audio cache service
		if (audioCacheServiceReceiver == null) {
			// Register for local broadcasts
			final IntentFilter filter = new IntentFilter("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.LOADED");
			filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.DELETED");
			filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
			}
		}

		// Prepare seekbar
		setupSeekBar();
	}

	@Override
	public void onStop() {
		// Call super
		super.onStop();

		// Persist cache file
		AudioCacheService.requestSave(this, audioCacheService);

		// Unbind from audio service if we're already bound
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);

			// Release service objects
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}

		// Unbind from cache service if we're already bound
		if (audioCacheBound) {
			unbindService(audioCacheConnection);

			// Release service objects
			audioCacheBound = false;
			audioCacheBinding = false;
			audioCacheService = null;
		}

		// Unregister receivers
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// The blink starts again on the next start once the service reconnects paused.
		stopBlink();
		// Clear reference to status text and seekbar
		statusText = null;
		seekBar = null;
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.belrelia.audiobook.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.belrelia.audiobook.extra.STATE");
				final int source = intent.getIntExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 0);
				final AudioItem item = intent.getParcelableExtra("com.belrelia.audiobook.extra.CURRENT_ITEM");

				// Audio source matches?
				if (source == 2 && playlist != null && item != null
						&& playlist.getCurrentIndex() == trackIndex
						&& item.isSameAs(playlist.getCurrentItem())) {
					// valueOf throws if the state extra is missing or names no PlaybackState
					// constant.
					updatePlayPauseButtons(AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing);

					// Prepare seekbar and start blink
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
						setupSeekBar();
						stopBlink();

						// Set status text
						updateStatusText(resolveCacheState(getCurrentFileUrl(),
								CacheItem.CacheStatus.PLAYING));
					} else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Paused) {
						// Stop blink and set status text
						startBlink();

						// Set status text
						updateStatusText(CacheItem.CacheStatus.PAUSED);
					} else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Stopped) {
						// Reset progress and start blink
						resetProgress();
						stopBlink();

						// Set status text
						updateStatusText(resolveCacheState(getCurrentFileUrl(),
								CacheItem.CacheStatus.STOPPED));
					} else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Preparing) {
						// Start blink
						stopBlink();

						// Check for current playlist item
						if (playlist != null) {
							// Try to get current item
							AudioItem mediaItem = playlist.getItem(trackIndex);
							if (mediaItem != null && mediaItem.isRemote()) {
								// Show buffering unless the file is cached
								if (audioCacheService == null || !audioCacheService.isDownloaded(mediaItem.uri)) {
									// Set status message
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}

					// Check for playing state
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
						// Update goto track button visibility
						updateGoToTrackVisibility();
					}
				} else {
					// Reset
					resetProgress();
					restoreCachedProgress(getCurrentFileUrl());
					updatePlayPauseButtons(false);

					// Start blink
					stopBlink();
				}
			} else if ("com.belrelia.audiobook.broadcast.POSITION_CHANGED".equals(action)) {
				String file = intent.getStringExtra("com.belrelia.audiobook.extra.FILE");
				// Position updates for other files are ignored. Accepted positions are also stored
				// in the cache so they can be restored later.
				if (isCurrentFile(file)) {
					int position = intent.getIntExtra("com.belrelia.audiobook.extra.SEEK_POSITION", 0);

					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}

					// Update cache progress
					if (audioCacheService != null) {
						audioCacheService.setProgress(file, position);
					}
				}
			} else if ("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to do for now playing text changes
			} else if ("com.belrelia.audiobook.broadcast.TRACK_CHANGED".equals(action)) {
				// Get track index
				final int newIndex = intent.getIntExtra("com.belrelia.audiobook.extra.TRACK_INDEX", -1);

				// Track changed? Reload
				if (isPlaylistActive() && newIndex != trackIndex) {
					loadTrack(newIndex);
				}
			} else if ("com.belrelia.audiobook.broadcast.ERROR".equals(action)) {
				// Set status to error
				if (audioService != null) {
					// Set status text
					updateStatusText(CacheItem.CacheStatus.ERROR);
				}
			}
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Get action
			final String action = intent.getAction();

			if ("com.belrelia.audiobook.FileDownloader.broadcast.PROGRESS".equals(action)) {
				// Get URI
				final String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");

				// Current item?
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentFileUrl())) {
					// Get downloaded bytes
					long progressBytes = intent.getLongExtra("com.belrelia.audiobook.extra.PROGRESS_BYTES",
							0L);

					// Get total bytes
					long totalBytes = intent.getLongExtra("com.belrelia.audiobook.extra.TOTAL_BYTES", 0L);

					// Create string
					if (totalBytes > 0) {
						// Total size and progress is known

						// Generate progress string
						String progressString = TimeFormatter.formatProgress(context, progressBytes,
								totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));

						// Set status message
						setStatusMessage(progressString);

						// Update download progress bar
						int displayProgress = TimeFormatter.toProgressUnits(progressBytes);
						int displayTotal = TimeFormatter.toProgressUnits(totalBytes);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(displayTotal);
							downloadProgress.setProgress(displayProgress);

							if (displayProgress < displayTotal) {
								// Show download progress bar
								downloadProgress.setVisibility(View.VISIBLE);
							} else {
								// Hide if finished
								downloadProgress.setVisibility(View.GONE);
							}
						}
					} else {
						// Since we don't have the total size, just update the
						// text to show current downloaded bytes

						// Generate progress string
						String progressString = TimeFormatter.formatByteCount(context, progressBytes,
								context.getString(R.string.downloading_x_bytesize));

						// Set status message
						setStatusMessage(progressString);
					}

					// Update download cancel
					updateCacheMenuItems();
				}
			} else if ("com.belrelia.audiobook.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// Get URI
				final String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");

				// Current item?
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentFileUrl())) {
					// Set status text
					updateStatusText(CacheItem.CacheStatus.CANCELLED);

					// Hide download progress
					hideDownloadProgress();

					// Update download cancel
					updateCacheMenuItems();
				}
			} else if ("com.belrelia.audiobook.FileDownloader.broadcast.ERROR".equals(action)) {
				// Get URI
				final String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");

				// Current item?
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentFileUrl())) {
					// Get message
					String errorMessage = intent
							.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");

					// Create string
					if (errorMessage != null && errorMessage.length() > 0) {
						String message = context.getString(R.string.error_message, errorMessage);
						setStatusMessage(message);
					} else {
						// Set status message
						updateStatusText(CacheItem.CacheStatus.ERROR);
					}

					// Hide download progress
					hideDownloadProgress();

					// Update download cancel
					updateCacheMenuItems();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Get action
			final String action = intent.getAction();

			if ("com.belrelia.audiobook.AudioCache.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.belrelia.audiobook.extra.FILENAME");
				// Only loads of the shared cache file or this podcast's playlist cache affect the
				// menu.
				if (filename != null
						&& (filename.equals("audio_cache.dat") || filename
								.equals("Podcast_1586766737_153f278cb0_cache.dat"))) {
					// Update cache menu items
					updateCacheMenuItems();
				}
			} else if ("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				// Get URI
				final String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");

				// Current item?
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentFileUrl())) {
					// Update cache menu items
					updateCacheMenuItems();
				}
			} else if ("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// Get URI
				final String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");

				// Current item?
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentFileUrl())) {
					// Hide download progress
					hideDownloadProgress();

					// Update cache menu items
					updateCacheMenuItems();

					// Set status message
					updateStatusText(CacheItem.CacheStatus.DOWNLOADED);

					// Update status and progress
					cacheFileDownloaded(fromUri);
				}
			} else if ("com.belrelia.audiobook.AudioCache.broadcast.CANCELLED".equals(action)) {
				// Get URI
				final String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");

				// Current item?
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentFileUrl())) {
					// Set status text
					updateStatusText(CacheItem.CacheStatus.CANCELLED);

					// Update cache menu items
					updateCacheMenuItems();
				}
			} else if ("com.belrelia.audiobook.AudioCache.broadcast.ERROR".equals(action)) {
				// Get URI
				final String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");

				// Current item?
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentFileUrl())) {
					// Get message
					String errorMessage = intent
							.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");

					// Create string
					if (errorMessage != null && errorMessage.length() > 0) {
						String message = context.getString(R.string.error_message, errorMessage);
						setStatusMessage(message);
					} else {
						// Set status message
						updateStatusText(CacheItem.CacheStatus.ERROR);
					}

					// Update cache menu items
					updateCacheMenuItems();
				}
			} else if ("com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// Get file
				final String filename = intent.getStringExtra("com.belrelia.audiobook.extra.FILE");

				// Current item?
				if (filename != null && filename.length() > 0
						&& filename.equals(getCurrentFileUrl())) {
					// Get status
					String cacheStatus = intent.getStringExtra("com.belrelia.audiobook.extra.STATUS");

					// Set status message
					if (cacheStatus != null) {
						// valueOf throws if the status string names no CacheStatus constant.
						CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(cacheStatus);
						updateStatusText(status);
						updateCacheMenuItems();
					}
				}
			} else if ("com.belrelia.audiobook.AudioCache.broadcast.DELETED".equals(action)) {
				// Get URI
				final String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");

				// Current item?
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentFileUrl())) {
					// Set status text to "Deleted"
					setStatusMessage(context.getString(R.string.status_deleted));

					// Set handler to reset status after a few seconds
					if (handler != null) {
						// "Deleted" stays visible for 4500 ms, then the status is recomputed.
						// Playing and paused come from the audio service first, and the cache
						// status is used otherwise.
						handler.postDelayed(new Runnable() {
							public void run() {
								// Playing and Paused states are special states we need to check for
								if (audioService != null) {
									if (audioService.isPlaying()) {
										// Playing
										updateStatusText(CacheItem.CacheStatus.PLAYING);
									} else if (audioService.isPaused()) {
										// Paused
										updateStatusText(CacheItem.CacheStatus.PAUSED);
									} else {
										// Otherwise get from cache
										if (audioCacheService != null) {
											// Set status text
											updateStatusText(audioCacheService
													.getStatus(getCurrentFileUrl()));
										}
									}
								} else {
									if (audioCacheService != null) {
										// Get from cache
										updateStatusText(audioCacheService
												.getStatus(getCurrentFileUrl()));
									}
								}

								// Update cache menu items
								updateCacheMenuItems();
							}
						}, 4500);
					}

					// Show toast "Downloaded file deleted"
					Toast.makeText(Podcast_1586766737_153f278cb0_Episode.this,
							context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG)
							.show();
				}
			}
		}
	}

	// Saves the downloaded status, with the current position if known, for the given file
	private void cacheFileDownloaded(String fromUri) {
		// Need file, cache service and playlist
		if (fromUri == null || audioCacheService == null || playlist == null) {
			return;
		}

		// Get position
		final int position;
		if (isPlayingCurrent()) {
			// Service on this track, get its position
			position = audioService.getPosition();
		} else {
			// Service not on this track, no position
			position = -1;
		}

		// If we have position, save it
		if (position != -1) {
			audioCacheService.setProgressAndStatus(fromUri, position, CacheItem.CacheStatus.DOWNLOADED);
		} else {
			audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
		}
	}

	// Gets the seekbar, initializing if needed
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	// Returns the cache status of the file, or the given status if the cache
	// has none
	private CacheItem.CacheStatus resolveCacheState(String filename, CacheItem.CacheStatus current) {
		CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.NONE;
		if (audioCacheService != null) {
			cacheStatus = audioCacheService.getStatus(filename);
		}
		if (cacheStatus != CacheItem.CacheStatus.NONE) {
			return cacheStatus;
		}
		return current;
	}

	// Returns whether current playlist is active or not
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	// Returns whether current file is downloading or not
	private boolean isDownloading(String filename) {
		// Check cache service
		if (audioCacheService == null) {
			return false;
		}

		// Get cache state and check downloading mode
		return audioCacheService.getStatus(filename) == CacheItem.CacheStatus.DOWNLOADING;
	}

	// Returns whether this track is the one loaded in the audio service
	private boolean isPlayingCurrent() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.currentTrackIndex == trackIndex;
	}

	// Returns whether current file is queued or downloading already, so it
	// doesn't get queued or downloaded again
	private boolean isQueuedOrDownloading(String filename) {
		// Check cache service
		if (audioCacheService == null) {
			return false;
		}

		// Check for queued and downloading states
		final CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(filename);
		return cacheStatus == CacheItem.CacheStatus.QUEUED
				|| cacheStatus == CacheItem.CacheStatus.DOWNLOADING;
	}

	// Returns whether can download current file or not
	private boolean canDownload(String filename) {
		// Check cache service
		if (audioCacheService == null) {
			return false;
		}

		// Get cache state
		final CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(filename);

		// Can't download if it's already queued, downloading, downloaded or
		// playing
		return (cacheStatus != CacheItem.CacheStatus.QUEUED
				&& cacheStatus != CacheItem.CacheStatus.DOWNLOADING
				&& cacheStatus != CacheItem.CacheStatus.DOWNLOADED && cacheStatus != CacheItem.CacheStatus.PLAYING);
	}

	// Returns whether current file is same as given file or not
	private boolean isCurrentFile(String filename) {
		return filename != null && filename.length() > 0 && filename.equals(getCurrentFileUrl());
	}

	// Returns current filename/URL
	private String getCurrentFileUrl() {
		// Check playlist
		if (playlist != null) {
			// Get current item
			final AudioItem currentItem = playlist.getItem(trackIndex);
			if (currentItem != null) {
				// Return URI
				return currentItem.uri;
			}
		}

		// Fallback to empty
		return "";
	}

	// Plays current file with given type (stream or download)
	private void playWithType(PlayerType playerType) {
		// No playlist nor valid track set?
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			// Do nothing
			return;
		}

		// Set up service
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setCacheEnabled(true);
		}

		// Get current playlist item
		final AudioItem item = playlist.getItem(trackIndex);
		if (item != null) {
			// If local file, use local file
			if (!item.isLocalFile() && !item.isAsset()) {
				// Only available remote files can be played from here
				if (!item.type.isLiveStream() && item.isRemote()) {
					if (audioCacheService != null) {
						// If we store a local copy of this file, just play it
						if (audioCacheService.isDownloaded(item.uri)) {
							// Play from cache
							final Intent mainIntent = new Intent(
									"com.belrelia.audiobook.audio.action.PLAY", null,
									getApplicationContext(), AudioService.class);
							mainIntent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", trackIndex);
							mainIntent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);

							// Attempt to restore previous download/buffer
							// position for current file
							final int progress = getSeekProgress();
							mainIntent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", progress);
							audioCacheService.setProgress(item.uri, progress);

							// Set status text
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
									&& audioService.isStreaming()) {
								updateStatusText(CacheItem.CacheStatus.STREAMING);
							} else {
								updateStatusText(CacheItem.CacheStatus.PLAYING);
							}

							// Start and bind to service
							startAndBindService(mainIntent);
							return;
						}

						// Check player type to figure out whether to stream
						// or to download
						if (playerType == PlayerType.STREAM) {
							// Streaming mode
							final Intent mainIntent = new Intent(
									"com.belrelia.audiobook.audio.action.PLAY", null,
									getApplicationContext(), AudioService.class);
							mainIntent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", trackIndex);
							mainIntent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);

							// Attempt to restore previous download/buffer position
							// for current file
							final int progress = getSeekProgress();
							mainIntent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", progress);
							audioCacheService.setProgress(item.uri, progress);

							// Set status text, expect for cases where streaming or
							// playing is already under way
							if (audioService != null) {
								if (isCurrentFile(audioService.getCurrentItem().uri)) {
									if (audioService.isPlayingLocal()) {
										updateStatusText(CacheItem.CacheStatus.PLAYING);
									} else {
										updateStatusText(CacheItem.CacheStatus.STREAMING);
									}
								} else {
									updateStatusText(CacheItem.CacheStatus.STREAMING);
								}
							} else {
								updateStatusText(CacheItem.CacheStatus.STREAMING);
							}

							// Start and bind to service
							startAndBindService(mainIntent);
						} else {
							// Download mode

							// Check to see if file can be downloaded
							if (canDownload(item.uri)) {
								// Check if file URI was given
								String fromUri = item.uri;
								if (fromUri == null || fromUri.length() <= 0) {
									// Cannot download file that has no URI
									return;
								}

								// Check for external storage
								if (StorageChecker.isExternalStorageAvailable()) {
									// Attempt to restore previous download/buffer
									// position for current file
									final int progress = getSeekProgress();
									audioCacheService.setProgress(item.uri, progress);

									// Download current file in download mode
									if (!audioCacheService.download(fromUri, true)) {
										// Show error message
										Toast.makeText(
												Podcast_1586766737_153f278cb0_Episode.this,
												R.string.error_unable_to_start_download,
												Toast.LENGTH_LONG).show();
									}
								} else {
									// Toast message "External storage not
									// currently available"
									Toast.makeText(
											Podcast_1586766737_153f278cb0_Episode.this,
											R.string.error_external_storage_not_available,
											Toast.LENGTH_LONG).show();
								}
							}
						}
					} else {
						// Toast message "Unable to get access to cache"
						Toast.makeText(Podcast_1586766737_153f278cb0_Episode.this, R.string.error_unable_to_access_cache,
								Toast.LENGTH_LONG).show();
					}
				}
			} else {
				// File is local, can just play it
				final Intent mainIntent = new Intent(
						"com.belrelia.audiobook.audio.action.PLAY", null,
						getApplicationContext(), AudioService.class);
				mainIntent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", trackIndex);
				mainIntent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);

				// Restore previous position for current file
				final int progress = getSeekProgress();
				mainIntent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", progress);
				if (audioCacheService != null) {
					audioCacheService.setProgress(item.uri, progress);
				}

				// Update status text
				updateStatusText(CacheItem.CacheStatus.PLAYING);

				// Start and bind to service
				startAndBindService(mainIntent);
			}
		}
	}

	// Returns current seekbar progress
	private int getSeekProgress() {
		// Take the value from UI (seekbar)
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}

		// If we do not know the progress, just return 0
		return 0;
	}

	/**
	 * Starts the service first so it keeps running after this activity unbinds in onStop, then
	 * binds only if no connection exists yet. When already bound, onServiceConnected will not run
	 * again, so the seekbar is refreshed here instead.
	 */
	private void startAndBindService(Intent intent) {
		// Start service, create connection if we're not yet
		// connected to service
		startService(intent);
		if (!serviceBound) {
			serviceBinding = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			// Prepare seekbar
			setupSeekBar();
		}
	}

	/**
	 * An index with no item leaves trackIndex and the whole screen unchanged. A valid index
	 * refreshes all track views and syncs with the service.
	 */
	private void loadTrack(int index) {
		// Get playlist and return if null
		if (playlist == null)
			return;

		// Get current item
		final AudioItem item = playlist.getItem(index);
		if (item == null) {
			return;
		}

		// Set track
		trackIndex = index;

		// Set title and subtitle
		final String itemTitle = item.title;
		final String subtitle = item.description;

		// Set relative time string
		String dateString = "";
		if (item.date != null && item.date.length() > 0) {
			// Parse date string
			Date date = DateParser.parse(item.date);
			Date now = new Date();

			// Got date?
			if (date != null) {
				// Relative date
				CharSequence relativeTime = DateUtils.getRelativeTimeSpanString(date.getTime(),
						now.getTime(), 60000L, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
				dateString = relativeTime.toString();
			} else {
				// Date format unrecognized, set it anyway
				dateString = item.date;
			}
		}

		// Set title
		TextView textView = (TextView) findViewById(R.id.title_text);
		if (textView != null) {
			textView.setText(itemTitle);
		}

		// Set track number
		textView = (TextView) findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null) {
			// Generate text
			String text = getString(R.string.x_of_y, trackIndex + 1, playlist.size());

			if (textView != null) {
				textView.setText(text);
				textView.setVisibility(View.VISIBLE);
			}
		} else {
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}

		// Set date
		textView = (TextView) findViewById(R.id.date_text);
		if (dateString != null && dateString.length() > 0) {
			if (textView != null) {
				textView.setText(dateString);
				textView.setVisibility(View.VISIBLE);
			}
		} else {
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}

		// Set description
		textView = (TextView) findViewById(R.id.description_text);
		if (textView != null) {
			textView.setText(subtitle == null ? getString(R.string.no_description) : subtitle);
		}

		// Set artist details
		TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView) findViewById(R.id.artist_text);
		// The artist is always an empty string here, so the artist views are always hidden.
		final String id3Artist = "";
		if (id3Artist.length() > 0) {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.VISIBLE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistText != null) {
				artistText.setText(id3Artist);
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

		// Update status text
		updateCacheStatus(item.uri);
		// The download bar stays visible only while this file is downloading, so a bar left over
		// from another track is hidden.
		if (getCacheState(item.uri) != CacheItem.CacheStatus.DOWNLOADING) {
			// Hide download progress
			hideDownloadProgress();
		}

		// Populate seekbar
		final int lengthMin = item.duration;
		// item.duration is in seconds and the seekbar works in milliseconds. For example, 125 s
		// shows as 2:05 with a seekbar max of 125000.
		if (lengthMin > 0) {
			setTotalTime(TimeFormatter.formatSeconds(lengthMin));

			// Seekbar max in milliseconds
			final int duration = item.duration * 1000;

			// Sets max
			if (getSeekBar() != null) {
				seekBar.setMax(duration);
			}

		}

		// Restore seekbar progress from cache
		restoreCachedProgress(item.uri);

		// Update goto track visibility
		updateGoToTrackVisibility();

		// Update cache menu items
		updateCacheMenuItems();

		// Update buttons
		syncWithService();

		// Get analytics title
		getActivityTitleForAnalytics();

		// Build analytics label
		String fullMessage = "Podcast (";
		fullMessage += AppUtils.getActivityName(this, themeIndex);
		fullMessage += ")";
	}

	private void restoreCachedProgress(String filename) {
		if (audioCacheService == null)
			return;

		final int previousProgress = audioCacheService.getProgress(filename);
		// A saved position of 0 or less resets the seekbar.
		if (previousProgress > 0 && getSeekBar() != null) {
			// Update seekbar for cached progress
			seekBar.setProgress(previousProgress);

			// Update player current time progress
			setCurrentTime(TimeFormatter.formatTime(previousProgress));
		} else {
			resetProgress();
		}
	}

	private void setupSeekBar() {
		// Set up seekbar
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			// Determine whether current playlist is active or not
			final boolean playlistActive = (playlist != null && playlist.isSamePlaylist(audioService
					.getPlaylist()));

			final boolean current = (playlistActive && audioService.currentTrackIndex == trackIndex);

			// Prepared and current? Update from service
			if (audioService.isPrepared() && current) {

				// Set current max
				seekBar.setMax(audioService.getDuration());

				// Set current progress
				int progress = audioService.getPosition();
				String timeText = "0:00";

				if (progress > 0) {
					seekBar.setProgress(progress);
					timeText = TimeFormatter.formatTime(progress);
				} else {
					seekBar.setProgress(0);
				}

				// Set current time
				setCurrentTime(timeText);

				// Set total time
				timeText = "0:00";
				progress = audioService.getDuration();
				if (progress > 0) {
					timeText = TimeFormatter.formatTime(progress);
				}
				setTotalTime(timeText);

				// Playing? Repeat runnable
				if (audioService.isPlaying()) {
					// Repeat after 1 sec
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				// Get current item
				final AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;

				// Update progress, if we have a saved position for currently loaded item
				if (audioCacheService != null && item != null) {
					// Restore previous position, if any
					final int previousProgress = audioCacheService.getProgress(item.uri);
					if (previousProgress > 0) {
						// Update seekbar
						seekBar.setProgress(previousProgress);

						// Update player current time progress
						setCurrentTime(TimeFormatter.formatTime(previousProgress));
					} else {
						// Set seekbar progress to 0
						seekBar.setProgress(0);

						// Set current time to 0
						setCurrentTime("0:00");
					}
				} else {
					// Just set seekbar progress to 0
					seekBar.setProgress(0);
				}
			}

			// Seek bar change listener
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Called when user moves the progress bar
					if (fromUser && audioService != null) {
						// Check for playlist
						final boolean playlistActive = (playlist != null && playlist
								.isSamePlaylist(audioService.getPlaylist()));

						// Only seek the service if this track is the one being played
						final boolean seekEligible = playlistActive
								&& audioService.currentTrackIndex == trackIndex;

						// Update if eligible
						if (seekEligible) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.formatTime(progress));

						// Update cache
						if (audioCacheService != null) {
							audioCacheService.setProgress(getCurrentFileUrl(), progress);
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			// Update play/pause state
			updatePlayPauseButtons((audioService.isPlaying() && current));
		}
	}

	private void updateGoToTrackVisibility() {
		if (gotoTrackItem != null) {
			final boolean oldValue = gotoTrackItem.isVisible();
			// Visible only when the service plays this playlist and its current index is another
			// track. The options menu is invalidated only when visibility actually changes.
			final boolean newValue = audioService != null && trackIndex != -1
					&& isPlaylistActive()
					&& !isCurrentTrack();
			if (oldValue != newValue) {
				gotoTrackItem.setVisible(newValue);

				// Refresh the options menu
				supportInvalidateOptionsMenu();
			}
		}
	}

	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	private CacheItem.CacheStatus getCacheState(String filename) {
		if (audioCacheService != null) {
			return audioCacheService.getStatus(filename);
		}
		return CacheItem.CacheStatus.NONE;
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Show/hide play and pause buttons
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		// Set on click listener
		if (buttonsView == null) {
			buttonsView = (View) findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			// Tapping the whole buttons area acts as pause while playing and as play otherwise.
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}

		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	private void stopBlink() {
		if (blinkTimer != null && timeCurrentText != null) {
			blinkTimer.stop();
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}

	private void startBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void syncWithService() {
		if (audioService != null) {
			if (!isPlayingCurrent()) {
				updatePlayPauseButtons(false);
				stopBlink();
				return;
			}
			// Update play/pause buttons
			updatePlayPauseButtons(audioService.isPlaying());

			// Get playback state
			final AudioService.PlaybackState state = audioService.getState();

			// Update status text
			if (state == AudioService.PlaybackState.Playing) {
				// Prepare seekbar
				setupSeekBar();
				stopBlink();

				// Set status text
				updateStatusText(resolveCacheState(getCurrentFileUrl(),
						CacheItem.CacheStatus.PLAYING));
			} else if (state == AudioService.PlaybackState.Paused) {
				// Stop blink and set status text
				startBlink();

				// Set status text
				updateStatusText(CacheItem.CacheStatus.PAUSED);
			} else if (state == AudioService.PlaybackState.Stopped) {
				// Reset progress and start blink
				resetProgress();
				stopBlink();

				// Set status text
				updateStatusText(resolveCacheState(getCurrentFileUrl(),
						CacheItem.CacheStatus.STOPPED));
			} else if (state == AudioService.PlaybackState.Preparing) {
				// Start blink
				stopBlink();

				// Check for current playlist item
				if (playlist != null) {
					// Try to get current item
					final AudioItem mediaItem = playlist.getItem(trackIndex);
					if (mediaItem != null && mediaItem.isRemote()) {
						// Show buffering unless the file is cached
						if (audioCacheService == null || !audioCacheService.isDownloaded(mediaItem.uri)) {
							// Set status message
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}

	private void updateStatusText(CacheItem.CacheStatus status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null) {
			// STOPPED and READY clear the text instead of showing a label.
			if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
				// Stopped and ready states show no text
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	private void setTotalTime(String time) {
		if (timeTotalText == null) {
			timeTotalText = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalText != null) {
			timeTotalText.setText(time);
		}
	}

	private void setCurrentTime(String time) {
		if (timeCurrentText == null) {
			timeCurrentText = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentText != null) {
			timeCurrentText.setText(time);
		}
	}

	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null) {
			statusText.setText(message);
		}
	}

	// Pauses playback
	private void pausePlayback() {
		// Check that this track is the one being played
		final boolean playlistActive = (audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
		if (playlistActive) {
			// Tell audio cache service to set current file caching state to
			// paused
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentFileUrl(), CacheItem.CacheStatus.PAUSED);
			}

			// Send pause intent to service
			startService(new Intent("com.belrelia.audiobook.audio.action.PAUSE", null,
					getApplicationContext(), AudioService.class));
		}
	}

	private void updateCacheMenuItems() {
		// The options menu is invalidated only when some item's visibility actually changed, which
		// avoids redrawing on every progress broadcast.
		boolean invalidate = false;

		// Update cache visibility state
		if (audioCacheService != null && playlist != null) {
			// Create flag that indicates if this file needs downloading (not
			// already local)
			boolean needsLocal = false;
			String fromUri = getCurrentFileUrl();

			// Check local playlist item
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				// If item is already in cache or is local, download is not
				// needed
				if (item.isRemote()) {
					// Item is not local, need to check cache state
					if (!audioCacheService.isDownloaded(fromUri)) {
						// Item is not in cache, download is required
						needsLocal = true;
					}
				}
			}

			// Update download item
			if (downloadItem != null) {
				final boolean oldValue = downloadItem.isVisible();
				final boolean newValue = (needsLocal && canDownload(fromUri));
				if (oldValue != newValue) {
					downloadItem.setVisible(newValue);
					invalidate = true;
				}
			}

			// Update download cancel
			if (cancelDownloadItem != null) {
				final boolean oldValue = cancelDownloadItem.isVisible();
				// This uses isDownloading, while onPrepareOptionsMenu uses isQueuedOrDownloading,
				// so queued files show cancel only after the menu is rebuilt.
				final boolean newValue = (needsLocal && isDownloading(fromUri));
				if (oldValue != newValue) {
					cancelDownloadItem.setVisible(newValue);
					invalidate = true;
				}
			}

			// Update delete item
			if (deleteItem != null) {
				final boolean oldValue = deleteItem.isVisible();
				final boolean newValue = (audioCacheService
						.isDownloaded(getCurrentFileUrl()));
				if (oldValue != newValue) {
					deleteItem.setVisible(newValue);
					invalidate = true;
				}
			}
		} else {
			// Make download items invisible
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				invalidate = true;
			}

			// Remove download cancel item
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				invalidate = true;
			}

			// Remove delete item
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				invalidate = true;
			}
		}

		// Invalidate menu
		if (invalidate) {
			supportInvalidateOptionsMenu();
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	private void updateCacheStatus(String filename) {
		// Update cache status text
		if (audioCacheService != null) {
			// Set status based on cache
			CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(filename);
			updateStatusText(cacheStatus);
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1586766737_153f278cb0_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	// Progress bar
	private ProgressBar downloadProgress;

	// Text views
	private TextView statusText;
	private TextView timeTotalText;
	private TextView timeCurrentText;

	// Seek bar
	private SeekBar seekBar;

	// Buttons and content views
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	// Menu items
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	// Menu item IDs
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_STREAM = 14;
	private static final int CONTEXT_MENU_PLAY = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_REWIND = 18;
	private static final int CONTEXT_MENU_DELETE = 19;
}
