/*
 * Shows one episode of a podcast playlist and lets the user play, pause, stream, download or
 * delete it. onStart binds an AudioService for playback and an AudioCacheService for downloads,
 * status and saved positions, and registers local receivers for player, cache and downloader
 * broadcasts; onStop undoes all of it. The services fill in state through their connection
 * callbacks, so methods check playlist, trackIndex and both service fields for null before use.
 * loadTrack redraws the episode, while syncWithService, updateSeekBar and the receivers keep the
 * seek bar, status text, blinking time and menus in step with the service.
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

import com.belrelia.audiobook.AudioService.PlaybackState;
import com.belrelia.audiobook.CacheItem.CacheStatus;

import java.util.Date;

public class Podcast_1585029692_397b314e9c_Episode extends AndromoActivity
{
    // ===========================================================
    // Constants
    // ===========================================================

	private static boolean downloadEnabled = true;

    // ===========================================================
    // Fields
    // ===========================================================

	private static AndromoActivity.ParentActivityChecker materialChecker = new AndromoActivity.ParentActivityChecker();

	/**
	 * Section id of the podcast list activity; -1 means not looked up yet, and onCreate then fills
	 * it from AppUtils.getActivityId using that activity's class name.
	 */
	int sectionId = -1;

	/**
	 * Index of the episode shown in playlist, -1 until loadTrack succeeds. It is saved under
	 * "Track" across recreation, and getCurrentFileUri resolves the cache key for every status,
	 * progress and download call through it.
	 */
	private int trackIndex = -1;
	/**
	 * Tint for the play and pause icons and the time, status, track and date text. applyTint
	 * replaces it with the dark toolbar color, or with the toolbar theme's text color when called
	 * with -1 and the theme attribute resolves; otherwise this starting value stays.
	 */
	private int tintColor = -536870913;
	/**
	 * Toolbar background color from onToolbarSwatchReady, also painted onto the controls strip and
	 * the episode header.
	 */
	private int toolbarColor;
	/**
	 * When true, onCreateOptionsMenu pins the share item to the action bar; when false it removes
	 * the item.
	 */
	private boolean showShare = true;
	/**
	 * Play mode for the play button and the Play context item, reloaded from PodcastPreferences on
	 * each onStart. In playEpisode, STREAM streams a remote episode that is not downloaded; any
	 * other mode downloads it instead, when canDownload allows.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	
	/**
	 * Bound playback service, set in onServiceConnected and cleared on disconnect and in onStop,
	 * so it is null whenever the activity is not bound.
	 */
	private AudioService audioService;
	/**
	 * Bound cache service holding download status and saved positions per URI; while it is null,
	 * download and delete actions fall back to sending intents to the service.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * True from bindService until onStop, so onStart does not bind again while a connection is
	 * pending; serviceBound becomes true only after a live service reference arrives.
	 */
	private boolean serviceBinding;
	private boolean serviceBound;
	/**
	 * cacheBound is set on connection and cacheStarted when onStart starts and binds the cache
	 * service; together they prevent a second start and bind until onStop resets both.
	 */
	private boolean cacheBound;
	private boolean cacheStarted;
	/**
	 * Visibility to apply on the next blink tick; the blink runnable flips it after every tick.
	 */
	private boolean blinkOn;
	
	/**
	 * Shared with the playback service when this playlist is the active one; onServiceConnected
	 * may swap in the service's own instance so current index and state live in one object.
	 */
	private Playlist playlist;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Receivers for the three local broadcast streams; each is non-null exactly while registered,
	 * between onStart and onStop.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	/**
	 * Main-thread handler, used to restore the status text a few seconds after the shown episode's
	 * cached file is deleted.
	 */
	private final Handler handler = new Handler();

	/**
	 * Shared click listeners; updateControls assigns one of them to the whole controls area
	 * according to the playing state.
	 */
	private PlayClickListener playListener = new PlayClickListener();
	private PauseClickListener pauseListener = new PauseClickListener();

	private SeekBar seekBar;

	/**
	 * Options menu items kept from onCreateOptionsMenu so updateMenuItems and
	 * updateGoToTrackVisibility can toggle them without rebuilding the menu; each stays null until
	 * the menu is created.
	 */
	private MenuItem goToTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Views looked up lazily on first use and then cached; onStop clears statusText and the seek
	 * bar so the next start looks them up again.
	 */
	private ProgressBar downloadProgress;
	private TextView statusText;
	private TextView statusBlink;
	private View controlsView;
	private TextView totalTimeView;

	/**
	 * Reconciles this screen's playlist with the service's once bound: the activity either hands
	 * its playlist to the service or adopts the one already loaded there.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder hands out the service through serviceRef; when that reference has been
			// cleared, this returns with serviceBound still false, and serviceBinding stays true
			// until onStop.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();

			if (audioService == null)
			{
				return;
			}

			// Set the flag to true so we can unbind when the activity stops.
			serviceBound = true;
			updateSeekBar();

			// Three cases: the service has no tracks, so it takes ours; it holds the same
			// playlist, so its instance is adopted and both share current index and state; or it
			// holds another playlist, which is replaced only when that one is not Preparing,
			// Playing or Paused, leaving active playback of it untouched.
			if (playlist != null)
			{
				Playlist currentPlaylist = audioService.getPlaylist();

				if (currentPlaylist == null || currentPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					// Player type 2 is the value this activity writes whenever it hands over a
					// playlist, and the value checked in the branch below and by the STATE_CHANGED
					// receiver.
					audioService.playerType = 2;
				}
				else if (playlist.isSamePlaylist(currentPlaylist))
				{
					playlist = currentPlaylist;
				}
				else if (currentPlaylist.state != PlaybackState.Preparing &&
						currentPlaylist.state != PlaybackState.Playing &&
						currentPlaylist.state != PlaybackState.Paused)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				// Rebuild the options menu now that audioService is set, so onPrepareOptionsMenu
				// recomputes the go-to-track item.
				supportInvalidateOptionsMenu();

				// If the service sits paused on this very item, restart the blinking time that
				// onStop stopped.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
					audioService.state == PlaybackState.Paused)
				{
					AudioItem item = playlist.getCurrentItem();

					if (item != null && item.isSameAs(audioService.getCurrentItem()))
					{
						startBlinking();
					}
				}
			}
			else
			{
				// Without a playlist of its own, the activity adopts the service's loaded playlist
				// only when the service player type is 2 and the playlist belongs to this class,
				// by exact activity class name or by this class name containing the owner name; it
				// then shows that playlist's current track.
				Playlist activePlaylist = audioService.getPlaylist();

				if (activePlaylist != null && activePlaylist.size() > 0)
				{
					// If there is an already loaded playlist, set it.
					boolean isEpisodeClass = audioService.getPlayerType() == 2;

					if (isEpisodeClass)
					{
						String myClassName = getClass().getName();

						if (myClassName.equals(activePlaylist.activityClassName) ||
								myClassName.contains(activePlaylist.ownerName))
						{
							playlist = activePlaylist;
							loadTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		// Called when the connection to the service is lost; clearing the reference makes every
		// method treat playback as unbound.
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
			audioService = null;
		}
	};

	/**
	 * Once the cache service is bound, selects this podcast's cache and refreshes the status text,
	 * saved position and menu items for the shown episode.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			// Marked bound before the null check so onStop still unbinds even when the reference
			// has been cleared.
			cacheBound = true;

			if (audioCacheService == null)
			{
				return;
			}

			// Runs the merge on the shared audio_cache.dat and selects this podcast's cache file
			// before any lookup below, so status and progress come from this podcast's cache;
			// onStart repeats the pair when the service is still bound.
			audioCacheService.mergeAndDelete("audio_cache.dat");
			audioCacheService.selectCache("Podcast_1585029692_397b314e9c_cache.dat");

			if (playlist == null)
			{
				return;
			}

			AudioItem item = playlist.getItem(trackIndex);

			if (item != null)
			{
				updateCacheStatus(item.uri);

				// Restore the saved position only when the service is not on this track; otherwise
				// updateSeekBar and the position broadcasts show the live position.
				if (!isPlayingCurrent())
				{
					restoreProgress(item.uri);
				}
			}

			updateMenuItems();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Each tick shows or hides the current-time view, so a paused episode's time flashes;
	 * stopBlinking stops the timer and leaves the view visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (statusBlink == null)
			{
				return;
			}

			statusBlink.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
			blinkOn = !blinkOn;
		}
	});

	/**
	 * Refreshes the seek bar and time from the service once a second. It posts itself again only
	 * while the service is playing, so a pause ends the loop and a later updateSeekBar call starts
	 * a new one.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (seekBar == null || audioService == null)
			{
				return;
			}

			// Neither playing nor paused: nothing is shown and the loop ends.
			if (!audioService.isPlaying() && !audioService.isPaused())
			{
				return;
			}

			boolean playlistPlaying = (playlist == null ? false : playlist.isSamePlaylist(audioService.getPlaylist()));
			boolean trackPlaying = (playlistPlaying && audioService.currentTrackIndex == trackIndex);

			// When another track or playlist is playing, the bar is left alone, but the loop still
			// continues while the service plays.
			if (trackPlaying)
			{
				// Only update the position when this track is the one being played.
				int currentPosition = audioService.getPosition();

				// A position of 0 or less shows 0:00 instead of a formatted time.
				if (currentPosition > 0)
				{
					seekBar.setProgress(currentPosition);

					String timeText = TimeFormatter.formatTime(currentPosition);
					setCurrentTime(timeText);
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}

			if (audioService.isPlaying())
			{
				// Keep updating while playing.
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

    // ===========================================================
    // Methods
    // ===========================================================

	private SeekBar getSeekBar()
	{
		// Looks the view up once and caches it; onStop clears the cache, and updateSeekBar always
		// looks it up again.
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		return seekBar;
	}

	/**
	 * Prefers the cache's status for the URI and falls back to defaultState when the cache has
	 * none or is not bound. For example, default PLAYING with a DOWNLOADED entry returns
	 * DOWNLOADED, and with NONE it returns PLAYING.
	 */
	private CacheStatus resolveCacheState(String uri, CacheStatus defaultState)
	{
		CacheStatus cacheStatus = (audioCacheService != null ? audioCacheService.getStatus(uri) : CacheStatus.NONE);

		if (cacheStatus != CacheStatus.NONE)
		{
			defaultState = cacheStatus;
		}

		return defaultState;
	}

	private void applyTint(int tintColor)
	{
		// -1 asks for the text color of the toolbar theme; if the toolbar_theme attribute does not
		// resolve (0), the earlier tintColor is kept and applied to the views below.
		if (tintColor == -1)
		{
			int attrId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

			if (attrId != 0)
			{
				tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attrId));
				this.tintColor = tintColor;
			}
		}
		else
		{
			this.tintColor = tintColor;
		}

		// Update control tints.
		ImageView playImage = (ImageView)this.findViewById(R.id.play);

		// Each view may be absent from the layout, so a null lookup is simply skipped.
		if (playImage != null)
		{
			playImage.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImage = (ImageView)this.findViewById(R.id.pause);

		if (pauseImage != null)
		{
			pauseImage.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView currentText = (TextView)this.findViewById(R.id.time_current);

		if (currentText != null)
		{
			currentText.setTextColor(this.tintColor);
		}

		TextView statusText = (TextView)this.findViewById(R.id.status_text);

		if (statusText != null)
		{
			statusText.setTextColor(this.tintColor);
		}

		TextView totalText = (TextView)this.findViewById(R.id.time_total);

		if (totalText != null)
		{
			totalText.setTextColor(this.tintColor);
		}

		TextView trackText = (TextView)this.findViewById(R.id.track_text);

		if (trackText != null)
		{
			trackText.setTextColor(this.tintColor);
		}

		TextView dateText = (TextView)this.findViewById(R.id.date_text);

		if (dateText != null)
		{
			dateText.setTextColor(this.tintColor);
		}
	}

	/**
	 * Starts the service before binding, so it keeps running after onStop unbinds. When a bind is
	 * needed, onServiceConnected later refreshes the seek bar; when already bound the refresh
	 * happens at once.
	 */
	private void startAudioService(Intent serviceIntent)
	{
		startService(serviceIntent);

		if (!serviceBound)
		{
			serviceBinding = true;
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			// Already bound, so refresh the seek bar now.
			updateSeekBar();
		}
	}

	/**
	 * Adds with group and order 0, skipping an id already present so an entry is never listed
	 * twice.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleId)
	{
		if (menu.findItem(id) == null)
		{
			menu.add(0, id, 0, titleId);
		}
	}

	/**
	 * STOPPED and READY clear the status text; every other status shows its label. A missing
	 * status view makes this a no-op.
	 */
	private void showCacheStatus(CacheStatus cacheStatus)
	{
		if (statusText == null)
		{
			// Set the status textview
			statusText = (TextView)findViewById(R.id.status_text);
		}

		if (statusText == null)
		{
			return;
		}

		if (cacheStatus == CacheStatus.STOPPED || cacheStatus == CacheStatus.READY)
		{
			statusText.setText("");
		}
		else
		{
			statusText.setText(cacheStatus.getLabel(this));
		}
	}

	/**
	 * Plays or fetches the shown episode. When bound it first makes this playlist the service's
	 * playlist with player type 2 and caching on, then picks a path: local files and assets play
	 * at once; remote non-live items play if downloaded, stream in STREAM mode, or else start a
	 * download. Live streams and other items get only the handoff.
	 */
	private void playEpisode(PlayerType playMode)
	{
		// Needs a playlist and a valid track index; otherwise nothing happens, not even the
		// handoff to the service.
		if (playlist == null || !playlist.isValidIndex(trackIndex))
		{
			return;
		}

		if (audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setCacheEnabled(true);
		}

		AudioItem item = playlist.getItem(trackIndex);

		if (item == null)
		{
			return;
		}

		if (item.isLocalFile() || item.isAsset())
		{
			// Launch the AudioService
			Intent serviceIntent = new Intent("com.belrelia.audiobook.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);

			// Set the track index to play
			serviceIntent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", trackIndex);
			// The PLAY intent carries the track index, player type 2 and a seek position;
			// startAudioService both starts and binds the service with it.
			serviceIntent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);

			// Check to see if there is a saved seek position.
			int seekPosition = getSeekPosition();
			// The seek bar value, restored from the cache or dragged by the user, becomes SEEK_TO
			// so playback resumes there, and is also saved as this URI's progress.
			serviceIntent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", seekPosition);

			if (audioCacheService != null)
			{
				audioCacheService.setProgress(item.uri, seekPosition);
			}

			// Update the status text
			showCacheStatus(CacheStatus.PLAYING);

			// Begin playback
			startAudioService(serviceIntent);
		}
		else if (!item.type.isLiveStream() && item.isRemote())
		{
			// Remote items need the cache service to tell downloaded from not; without it the user
			// gets a toast and nothing plays.
			if (audioCacheService == null)
			{
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				return;
			}

			if (audioCacheService.isDownloaded(item.uri))
			{
				// Launch the AudioService
				Intent serviceIntent = new Intent("com.belrelia.audiobook.audio.action.PLAY", null,
						getApplicationContext(), AudioService.class);

				// Set the track index to play
				serviceIntent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", trackIndex);
				serviceIntent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);

				// Check to see if there is a saved seek position.
				int seekPosition = getSeekPosition();
				serviceIntent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", seekPosition);
				audioCacheService.setProgress(item.uri, seekPosition);

				// Update the status text
				boolean isStreaming = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
						audioService.isStreaming();
				// Shows STREAMING only when the service is already streaming this same file, else
				// PLAYING, since in this branch a downloaded copy exists.
				CacheStatus cacheStatus =
						(isStreaming ? CacheStatus.STREAMING : CacheStatus.PLAYING);
				showCacheStatus(cacheStatus);

				startAudioService(serviceIntent);
			}
			else if (playMode == PlayerType.STREAM)
			{
				// Launch the AudioService
				Intent serviceIntent = new Intent("com.belrelia.audiobook.audio.action.PLAY", null,
						getApplicationContext(), AudioService.class);

				// Set the track index to play
				serviceIntent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", trackIndex);
				serviceIntent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);

				// Check to see if there is a saved seek position.
				int seekPosition = getSeekPosition();
				serviceIntent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", seekPosition);
				audioCacheService.setProgress(item.uri, seekPosition);

				// Update the status text
				boolean isPlaying = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
						audioService.isPlayingLocal();
				// The reverse default: STREAMING unless the service is already playing this same
				// file from a local copy.
				CacheStatus cacheStatus =
						(isPlaying ? CacheStatus.PLAYING : CacheStatus.STREAMING);
				showCacheStatus(cacheStatus);

				startAudioService(serviceIntent);
			}
			else if (canDownload(item.uri))
			{
				// Reached only for a remote item not yet downloaded when the play mode is not
				// STREAM and canDownload allows it; a null or empty URI stops here.
				String uri = item.uri;
				if (uri == null || uri.length() <= 0)
				{
					return;
				}

				// Downloads need external storage. The seek position is saved first so later
				// playback of the download resumes there; a false return from download means it
				// could not start and is reported by toast.
				if (StorageChecker.isExternalStorageAvailable())
				{
					// Save the seek position before downloading.
					int seekPosition = getSeekPosition();
					audioCacheService.setProgress(item.uri, seekPosition);

					if (!audioCacheService.download(uri, true))
					{
						Toast.makeText(this, R.string.error_unable_to_start_download,
								Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_external_storage_not_available,
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Shows exactly one of play and pause and points the controls area's click listener at the
	 * matching action, so a tap there pauses while playing and plays otherwise. Views are looked
	 * up once and cached.
	 */
	private void updateControls(boolean isPlaying)
	{
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (controlsView == null)
		{
			controlsView = findViewById(R.id.buttons);
		}

		if (controlsView != null)
		{
			controlsView.setOnClickListener((isPlaying ? pauseListener : playListener));
		}

		if (playButton != null)
		{
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}

		if (pauseButton != null)
		{
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * False without the cache service. Otherwise true unless the URI is QUEUED, DOWNLOADING,
	 * DOWNLOADED or PLAYING; any other status, NONE included, allows a download.
	 */
	private boolean canDownload(String uri)
	{
		if (audioCacheService == null)
		{
			return false;
		}

		CacheStatus cacheStatus = audioCacheService.getStatus(uri);

		return (cacheStatus != CacheStatus.QUEUED &&
			cacheStatus != CacheStatus.DOWNLOADING &&
			cacheStatus != CacheStatus.DOWNLOADED &&
			cacheStatus != CacheStatus.PLAYING);
	}

	/**
	 * Redraws the screen for the track at newIndex and makes it the shown track. An index with no
	 * item returns before trackIndex changes, so the previous episode stays on screen.
	 */
	private void loadTrack(int newIndex)
	{
		if (playlist == null)
		{
			return;
		}

		AudioItem item = playlist.getItem(newIndex);

		if (item == null)
		{
			return;
		}

		trackIndex = newIndex;
		String current_title = item.title;
		String current_description = item.description;

		// Update date description, if available
		String current_date_description = "";

		// A parsable date becomes an abbreviated time span relative to now with minute resolution;
		// an unparsable one is shown as given; a missing or empty date hides the date view.
		if (item.date != null && item.date.length() > 0)
		{
			Date itemDate = DateParser.parse(item.date);
			Date nowDate = new Date();

			if (itemDate != null)
			{
				current_date_description = DateUtils.getRelativeTimeSpanString(
						itemDate.getTime(), nowDate.getTime(), DateUtils.MINUTE_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			}
			else
			{
				current_date_description = item.date;
			}
		}

		TextView titleView = (TextView)findViewById(R.id.title_text);

		if (titleView != null)
		{
			titleView.setText(current_title);
		}

		TextView currentTrackView = (TextView)findViewById(R.id.track_text);

		// The counter is 1-based: index 0 in a 12-item playlist is formatted with x_of_y as 1 and
		// 12.
		if (trackIndex != -1 && playlist != null)
		{
			String currentTrackTitle = getString(R.string.x_of_y, trackIndex + 1, playlist.size());

			if (currentTrackView != null)
			{
				currentTrackView.setText(currentTrackTitle);
				currentTrackView.setVisibility(View.VISIBLE);
			}
		}
		else if (currentTrackView != null)
		{
			currentTrackView.setVisibility(View.GONE);
		}

		TextView currentDateView = (TextView)findViewById(R.id.date_text);

		if (current_date_description != null && current_date_description.length() > 0)
		{
			if (currentDateView != null)
			{
				currentDateView.setText(current_date_description);
				currentDateView.setVisibility(View.VISIBLE);
			}
		}
		else if (currentDateView != null)
		{
			currentDateView.setVisibility(View.GONE);
		}

		TextView descriptionText = (TextView)findViewById(R.id.description_text);

		// Update the description
		if (descriptionText != null)
		{
			// A null description shows the no_description text so the view is never left with the
			// previous episode's text.
			if (current_description != null)
			{
				descriptionText.setText(current_description);
			}
			else
			{
				descriptionText.setText(getString(R.string.no_description));
			}
		}

		// Look for artist(s)
		TextView artistHeadingText = (TextView)findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView)findViewById(R.id.artist_text);

		// Update the artists
		String current_artists = "";

		if (current_artists != null && current_artists.length() > 0)
		{
			if (artistHeadingText != null)
			{
				artistHeadingText.setVisibility(View.VISIBLE);
			}

			if (artistLine != null)
			{
				artistLine.setVisibility(View.VISIBLE);
			}

			if (artistText != null)
			{
				artistText.setText(current_artists);
				artistText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (artistHeadingText != null)
			{
				artistHeadingText.setVisibility(View.GONE);
			}

			if (artistLine != null)
			{
				artistLine.setVisibility(View.GONE);
			}

			if (artistText != null)
			{
				artistText.setVisibility(View.GONE);
			}
		}

		// Status text comes from the cache; the download progress bar stays only while this URI is
		// DOWNLOADING.
		updateCacheStatus(item.uri);
		CacheStatus cacheStatus = getCacheState(item.uri);

		if (cacheStatus != CacheStatus.DOWNLOADING)
		{
			hideDownloadProgress();
		}

		// Set the max of the seekbar.
		if (item.duration > 0)
		{
			// Set total time
			String totalTimeText = TimeFormatter.formatSeconds(item.duration);
			setTotalTime(totalTimeText);

			if (getSeekBar() != null)
			{
				// item.duration is formatted as seconds and the bar counts thousandths of it, so a
				// duration of 90 gives a max of 90000, matching the millisecond positions the
				// service reports.
				seekBar.setMax(item.duration * 1000);
			}
		}
		// Runs after the max is set because a SeekBar clamps progress to its max, so a saved
		// position beyond the previous episode's length would otherwise be cut short.
		restoreProgress(item.uri);

		// Then the go-to-track item, the cache menu items and the play controls are brought in
		// line with the service for the new track.
		updateGoToTrackVisibility();
		updateMenuItems();
		syncWithService();

		String activityTitle = getActivityTitleForAnalytics();
		StringBuilder titleBuilder = new StringBuilder("Podcast (");
		titleBuilder.append(AppUtils.getActivityName(this, sectionId));
		titleBuilder.append(")");
	}

	private boolean isPlaylistActive()
	{
		// True when the service holds this same playlist, whichever track it is on.
		return (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private boolean isDownloading(String uri)
	{
		if (audioCacheService == null)
		{
			return false;
		}

		CacheStatus cacheStatus = audioCacheService.getStatus(uri);
		return cacheStatus == CacheStatus.DOWNLOADING;
	}

	private boolean isCurrentTrack()
	{
		// Uses the playlist's own current index, unlike isPlayingCurrent, which uses the service's
		// currentTrackIndex.
		return (playlist != null && playlist.getCurrentIndex() == trackIndex);
	}

	/**
	 * QUEUED or DOWNLOADING; decides whether Cancel download is offered. False without the cache
	 * service.
	 */
	private boolean isQueuedOrDownloading(String uri)
	{
		if (audioCacheService == null)
		{
			return false;
		}

		CacheStatus cacheStatus = audioCacheService.getStatus(uri);
		return (cacheStatus == CacheStatus.QUEUED || cacheStatus == CacheStatus.DOWNLOADING);
	}

	private boolean isPlayingCurrent()
	{
		// True only when the service holds this playlist and its current track index is the shown
		// one; pause, rewind, seeking and live position display are limited to this case.
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.currentTrackIndex == trackIndex);
	}

	private boolean isCurrentFile(String uri)
	{
		// Null or empty URIs never match, so broadcasts without a file are ignored.
		if (uri == null || uri.length() <= 0)
		{
			return false;
		}

		return (uri.equals(getCurrentFileUri()));
	}

	private CacheStatus getCacheState(String uri)
	{
		if (audioCacheService != null)
		{
			return audioCacheService.getStatus(uri);
		}
		else
		{
			return CacheStatus.NONE;
		}
	}

	/**
	 * Acts only when the service is on the shown track: it marks the URI PAUSED in the cache, then
	 * sends the PAUSE action; otherwise a pause tap does nothing.
	 */
	private void pausePlayback()
	{
		boolean playlistPlaying = (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);

		if (playlistPlaying)
		{
			if (audioCacheService != null)
			{
				audioCacheService.setStatus(getCurrentFileUri(), CacheStatus.PAUSED);
			}

			Intent serviceIntent = new Intent("com.belrelia.audiobook.audio.action.PAUSE", null,
					getApplicationContext(), AudioService.class);
			startService(serviceIntent);
		}
	}

	/**
	 * The seek bar is the source of the position to resume from; 0 when there is no seek bar.
	 */
	private int getSeekPosition()
	{
		return (getSeekBar() != null ? seekBar.getProgress() : 0);
	}

	/**
	 * Writes raw text into the status view, bypassing the CacheStatus labels of showCacheStatus;
	 * the next showCacheStatus call overwrites it.
	 */
	private void setStatusMessage(String message)
	{
		if (statusText == null)
		{
			statusText = (TextView)findViewById(R.id.status_text);
		}

		if (statusText != null)
		{
			statusText.setText(message);
		}
	}

	/**
	 * Returns the URI of the shown item, or an empty string when there is no playlist or no item
	 * at trackIndex. Cache lookups, broadcast matching and menu actions all key on this value.
	 */
	private String getCurrentFileUri()
	{
		String uri = "";

		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);

			if (item != null)
			{
				uri = item.uri;
			}
		}

		return uri;
	}

	/**
	 * Does nothing until the cache service is bound; onServiceConnected calls it again once it is.
	 */
	private void updateCacheStatus(String uri)
	{
		if (audioCacheService != null)
		{
			CacheStatus cacheStatus = audioCacheService.getStatus(uri);
			showCacheStatus(cacheStatus);
		}
	}

	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
		{
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}

		if (downloadProgress != null)
		{
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the cache's saved position for the URI, or 0:00 when it is not above 0. Without the
	 * cache service the bar is left untouched.
	 */
	private void restoreProgress(String uri)
	{
		if (audioCacheService == null)
		{
			return;
		}

		int seekPosition = audioCacheService.getProgress(uri);

		if (seekPosition > 0 && getSeekBar() != null)
		{
			// Set the seekbar progress
			seekBar.setProgress(seekPosition);

			// Set the 'current time' text
			String currentText = TimeFormatter.formatTime(seekPosition);
			setCurrentTime(currentText);
		}
		else
		{
			resetSeekBar();
		}
	}

	/**
	 * The item is visible when bound, a track is loaded, this playlist is active and its current
	 * track is not the shown one. The menu is invalidated only when visibility flips, avoiding a
	 * rebuild on every call.
	 */
	private void updateGoToTrackVisibility()
	{
		if (goToTrackItem != null)
		{
			boolean isVisible = goToTrackItem.isVisible();
			boolean isPlaying = (audioService != null && trackIndex != -1 && isPlaylistActive() &&
					!isCurrentTrack());

			if (isVisible != isPlaying)
			{
				goToTrackItem.setVisible(isPlaying);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setTotalTime(String timeText)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * Toggles the download, cancel and delete items in place and invalidates the menu only when
	 * one of them changed. Download and cancel need a remote item that is not downloaded; delete
	 * needs a downloaded file. With no cache service or playlist all three are hidden.
	 */
	private void updateMenuItems()
	{
		AudioCacheService service = audioCacheService;

		if (service != null && playlist != null)
		{
			boolean needUpdate = false;
			String uri = getCurrentFileUri();

			AudioItem item = playlist.getItem(trackIndex);
			// Only remote items not yet cached get download actions.
			boolean canShowDownload = (item != null && item.isRemote() &&
					!audioCacheService.isDownloaded(uri));

			if (downloadItem != null)
			{
				boolean isVisible = downloadItem.isVisible();
				boolean isPlaying = (canShowDownload && canDownload(uri));

				if (isVisible != isPlaying)
				{
					downloadItem.setVisible(isPlaying);
					needUpdate = true;
				}
			}

			if (cancelDownloadItem != null)
			{
				boolean isVisible = cancelDownloadItem.isVisible();
				boolean isPlaying = (canShowDownload && isDownloading(uri));

				if (isVisible != isPlaying)
				{
					cancelDownloadItem.setVisible(isPlaying);
					needUpdate = true;
				}
			}

			if (deleteItem != null)
			{
				boolean isVisible = deleteItem.isVisible();
				boolean isPlaying = (audioCacheService.isDownloaded(getCurrentFileUri()));

				if (isVisible != isPlaying)
				{
					deleteItem.setVisible(isPlaying);
					needUpdate = true;
				}
			}

			if (needUpdate)
			{
				supportInvalidateOptionsMenu();
			}
		}
		else
		{
			boolean needUpdate = false;

			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				needUpdate = true;
			}

			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				needUpdate = true;
			}

			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				needUpdate = true;
			}

			if (needUpdate)
			{
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Writes into time_current, the same view the blink timer flashes, kept in statusBlink.
	 */
	private void setCurrentTime(String timeText)
	{
		if (statusBlink == null)
		{
			statusBlink = (TextView)findViewById(R.id.time_current);
		}

		if (statusBlink != null)
		{
			statusBlink.setText(timeText);
		}
	}

	/**
	 * Brings controls, blinking and status in line with the service. If the service is not on the
	 * shown track, only a play button and steady time remain. Playing refreshes the seek bar,
	 * Paused blinks the time and shows PAUSED, Stopped resets to 0:00; Playing and Stopped show
	 * the cache's status when it has one. Preparing only shows buffering for a remote file not
	 * downloaded, and other states change nothing more.
	 */
	private void syncWithService()
	{
		if (audioService == null)
		{
			return;
		}

		if (!isPlayingCurrent())
		{
			updateControls(false);
			stopBlinking();
			return;
		}
		updateControls(audioService.isPlaying());
		PlaybackState playbackState = audioService.getState();
		CacheStatus cacheStatus;

		if (playbackState == PlaybackState.Playing)
		{
			updateSeekBar();
			stopBlinking();
			String uri = getCurrentFileUri();
			cacheStatus = resolveCacheState(uri, CacheStatus.PLAYING);
		}
		else if (playbackState == PlaybackState.Paused)
		{
			startBlinking();
			cacheStatus = CacheStatus.PAUSED;
		}
		else if (playbackState == PlaybackState.Stopped)
		{
			resetSeekBar();
			stopBlinking();
			String uri = getCurrentFileUri();
			cacheStatus = resolveCacheState(uri, CacheStatus.STOPPED);
		}
		else if (playbackState == PlaybackState.Preparing)
		{
			stopBlinking();

			if (playlist != null)
			{
				AudioItem playingItem = playlist.getItem(trackIndex);

				if (playingItem != null)
				{
					boolean downloadable = playingItem.isRemote();
					boolean isCached = (audioCacheService != null ?
							audioCacheService.isDownloaded(playingItem.uri) : false);

					if (downloadable && !isCached)
					{
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}

			return;
		}
		else
		{
			return;
		}

		showCacheStatus(cacheStatus);
	}

	/**
	 * Moves the bar to 0 and shows 0:00, looking the bar up first if onStop cleared it.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	/**
	 * Looks the seek bar up afresh, then shows the live or the saved position. When the service is
	 * prepared on the shown track, max and progress come from the service and the once-a-second
	 * updater starts if playing; otherwise the cache's saved position for the item is shown. It
	 * also installs the drag listener and sets play or pause.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		
		if (seekBar != null && audioService != null)
		{
			boolean playlistPlaying = (playlist == null ? false : playlist.isSamePlaylist(audioService.getPlaylist()));
			boolean trackPlaying = (playlistPlaying && audioService.currentTrackIndex == trackIndex);

			if (audioService.isPrepared() && trackPlaying)
			{
				// Set the seekbar max and progress
				int audioServiceDuration = audioService.getDuration();
				seekBar.setMax(audioServiceDuration);

				int currentPosition = audioService.getPosition();

				if (currentPosition > 0)
				{
					seekBar.setProgress(currentPosition);

					String timeText = TimeFormatter.formatTime(currentPosition);
					setCurrentTime(timeText);
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				// Set total time
				audioServiceDuration = audioService.getDuration();
				// Total time from the service duration; a duration of 0 or less shows 0:00.
				String totalTimeText = (audioServiceDuration > 0 ?
						TimeFormatter.formatTime(audioServiceDuration) : "0:00");
				setTotalTime(totalTimeText);

				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				// Not playing here: fall back to the cache's saved position so the bar shows where
				// play would resume.
				AudioItem cachedItem = (playlist != null ? playlist.getItem(trackIndex) : null);

				if (audioCacheService != null && cachedItem != null)
				{
					// Check for saved seek position.
					int seekPosition = audioCacheService.getProgress(cachedItem.uri);

					if (seekPosition > 0)
					{
						// Set the seekbar progress
						seekBar.setProgress(seekPosition);

						// Set the 'current time' text
						String currentText = TimeFormatter.formatTime(seekPosition);
						setCurrentTime(currentText);
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else
				{
					// With no cache service or no item, the bar goes to 0 and the time text is
					// left as it was.
					seekBar.setProgress(0);
				}
			}

			// The listener is replaced on every call, so only one is ever attached.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// Only user drags act. The service seeks only when it is on this track, but
					// the time text and saved progress change in every case, so a later play of
					// this episode starts from the dragged position through getSeekPosition.
					if (fromUser && audioService != null)
					{
						boolean playlistPlaying = (playlist == null ? false : playlist.isSamePlaylist(audioService.getPlaylist()));
						boolean trackPlaying = (playlistPlaying && audioService.currentTrackIndex == trackIndex);

						if (trackPlaying)
						{
							audioService.seekTo(progress);
						}

						// Update the 'current time' text.
						String currentText = TimeFormatter.formatTime(progress);
						setCurrentTime(currentText);

						if (audioCacheService != null)
						{
							audioCacheService.setProgress(getCurrentFileUri(), progress);
						}
					}
				}
			});

			// Pause shows only when the service plays this very track.
			updateControls(audioService.isPlaying() && trackPlaying);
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
     * Does nothing until the time view has been looked up; after stopping, the view is forced
     * visible so the time is not left hidden on an off tick.
     */
    private void stopBlinking()
    {
        if (blinkTimer != null && statusBlink != null)
        {
            blinkTimer.stop();
            statusBlink.setVisibility(View.VISIBLE);
        }
    }

    // ===========================================================
    // AndromoActivity Overrides
    // ===========================================================

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast_1585029692_397b314e9c_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

    @Override
    protected boolean isDetailActivity() { return true; }

	/**
	 * Parent activity classes come from the activity_000_classes string array.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return materialChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * A toolbar color of -1 leaves the controls and header background as they are; the dark color
	 * always goes to applyTint, where -1 means use the theme's text color.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarBgColor, int toolbarBgColorDark)
	{
		if (toolbarBgColor != -1)
		{
			toolbarColor = toolbarBgColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);

			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}

			LinearLayout header = (LinearLayout)findViewById(R.id.episode_header);

			if (header != null)
			{
				header.setBackgroundColor(toolbarColor);
			}
		}

		applyTint(toolbarBgColorDark);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}

	/**
	 * Handles context menu ids 11 to 19 added in onCreateContextMenu. When the cache service is
	 * not bound, download and delete fall back to intents for the cache service. Cases 14, 15 and
	 * 11 with an item break to the shared tail; the others return true directly.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case 11:
			{
				if (playlist != null)
				{
					AudioItem currentItem = playlist.getItem(trackIndex);

					if (currentItem != null)
					{
						// A fresh request code from IdGenerator keeps this PendingIntent distinct
						// from earlier ones; it goes to the cache service with the download as the
						// autoplay intent.
						int requestCode = IdGenerator.next();
						PendingIntent playIntent = Podcast_1585029692_397b314e9c.createPlayPendingIntent(this,
								playlist, trackIndex, currentItem.title, requestCode);

						if (audioCacheService != null)
						{
							audioCacheService.download(getCurrentFileUri(), false, true, playIntent);
						}
						else
						{
							// Not bound: send the same request as a DOWNLOAD intent with AUTOPLAY
							// on, carrying the pending intent.
							Intent cacheIntent = new Intent(
									"com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.belrelia.audiobook.extra.FROM_URI",
									getCurrentFileUri());
							cacheIntent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", true);
							cacheIntent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY_INTENT",
									playIntent);
							startService(cacheIntent);
						}

						break;
					}
				}

				// No playlist or no item: nothing is downloaded, but the selection is still
				// consumed.
				return true;
			}

			case 12:
			{
				// Download only: the same request as id 11 without autoplay or a pending intent.
				if (audioCacheService != null)
				{
					audioCacheService.download(getCurrentFileUri(), false);
				}
				else
				{
					Intent cacheIntent = new Intent(
							"com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra("com.belrelia.audiobook.extra.FROM_URI",
							getCurrentFileUri());
					cacheIntent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", false);
					startService(cacheIntent);
				}

				return true;
			}

			case 13:
			{
				// Cancel needs the bound service; without it the selection is consumed with no
				// effect.
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentFileUri());
				}

				return true;
			}

			case 14:
			{
				// Stream forces STREAM mode whatever the preference; Play (15) uses the preference
				// instead.
				PlayerType playMode = PlayerType.STREAM;
				playEpisode(playMode);
				break;
			}

			case 15:
			{
				PlayerType playMode = playerMode;
				playEpisode(playMode);
				break;
			}

			case 16:
			{
				if (isPlayingCurrent())
				{
					pausePlayback();
				}

				return true;
			}

			case 17:
			{
				if (isPlaylistActive())
				{
					Intent serviceIntent = new Intent("com.belrelia.audiobook.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(serviceIntent);
				}

				return true;
			}

			case 18:
			{
				// This rewind needs only that this playlist is active: the service seeks to 0 even
				// on another track, and progress 0 is saved for the playlist's current item; the
				// seek bar is reset only when that track is the shown one.
				if (isPlaylistActive())
				{
					// Restart from beginning
					audioService.seekTo(0);

					if (audioCacheService != null && playlist != null)
					{
						AudioItem currentItem = playlist.getCurrentItem();

						if (currentItem != null)
						{
							audioCacheService.setProgress(currentItem.uri, 0);
						}
					}

					if (getSeekBar() != null && isPlayingCurrent())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				return true;
			}

			case 19:
			{
				// Delete falls back to a DELETE intent when the cache service is not bound; the
				// DELETED broadcast then updates this screen.
				if (audioCacheService != null)
				{
					audioCacheService.deleteCache(getCurrentFileUri());
				}
				else
				{
					Intent cacheIntent = new Intent(
							"com.belrelia.audiobook.AudioCache.action.DELETE",
							null,
							getApplicationContext(),
							AudioCacheService.class);
					cacheIntent.putExtra("com.belrelia.audiobook.extra.FROM_URI",
							getCurrentFileUri());
					startService(cacheIntent);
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
	 * The controls are inflated from the ViewStub before the play, pause and controls views are
	 * looked up, given listeners and registered for the context menu, since those views come from
	 * that layout.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Prepare the local broadcast manager.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1585029692_397b314e9c_activity_title);

		// Inflate the playback controls.
		ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);

		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.episode_controls);
			// NO_ID lets the inflated root keep the id it has in its own layout.
			viewStub.setInflatedId(ViewStub.NO_ID);
			View inflatedView = viewStub.inflate();

			if (inflatedView == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(playListener);
			// Registering makes a long press open onCreateContextMenu with the episode actions.
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(pauseButton);
		}

		if (controlsView == null)
		{
			controlsView = findViewById(R.id.buttons);
		}

		if (controlsView != null)
		{
			registerForContextMenu(controlsView);
		}

        // Fetch the section id if it isn't already set.
        if (sectionId == -1)
        {
            sectionId = AppUtils.getActivityId(this, "com.belrelia.audiobook.Podcast_1585029692_397b314e9c");
        }

		if (savedInstanceState != null)
		{
			// Restores the index saved by onSaveInstanceState; onStart then loads that track once
			// the playlist is fetched.
			trackIndex = savedInstanceState.getInt("Track");

			if (playlist != null && trackIndex != -1)
			{
				loadTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1)
		{
			// Load the track index
			Intent intent = getIntent();

			if (intent != null)
			{
				int newIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast_1585029692_397b314e9c_PlaylistManager.getCurrentPlaylist();
				loadTrack(newIndex);
			}
		}

		// The ad loads here and again on each onDelayedAdLoad.
		LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout);

		// Set the stream type for adjusting the volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// The theme's text color is the tint until onToolbarSwatchReady supplies a swatch color.
		applyTint(-1);
	}

	/**
	 * Builds the long-press menu from cache and playback state; without a bound cache service or a
	 * playlist only the header is set. A remote episode not downloaded gets download, cancel,
	 * stream, pause and stop items as they apply; a local or downloaded one gets play, pause and
	 * stop. Rewind and delete are checked in both cases.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);

		if (menu == null)
		{
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null && playlist != null)
		{

			AudioItem item = playlist.getItem(trackIndex);

			if (item != null && item.isRemote() && !audioCacheService.isDownloaded(getCurrentFileUri()))
			{
				if (downloadEnabled && canDownload(getCurrentFileUri()))
				{
					// Download and play the current file, if it isn't downloaded
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);

					// Download the current file, if it isn't downloaded
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}

				if (isQueuedOrDownloading(getCurrentFileUri()))
				{
					// Cancel downloading, if it is downloading
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}

				String uri = getCurrentFileUri();
				CacheStatus cacheStatus;

				// Stream is offered only when the URI is not already STREAMING, DOWNLOADING,
				// DOWNLOADED, PLAYING or PAUSED in the cache.
				boolean canStream = (audioCacheService != null ?
						(((cacheStatus = audioCacheService.getStatus(uri)) != CacheStatus.STREAMING)
								&& cacheStatus != CacheStatus.DOWNLOADING &&
								cacheStatus != CacheStatus.DOWNLOADED &&
								cacheStatus != CacheStatus.PLAYING &&
								cacheStatus != CacheStatus.PAUSED) : false);

				if (canStream)
				{
					// Stream the current file, if it isn't downloaded
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}

				if (isPlayingCurrent() && audioService.isPlaying())
				{
					// Pause playing
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}

				if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused()))
				{
					// Stop playing
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			else
			{
				// Without a bound service isPlayingCurrent is false, so Play is always offered and
				// isPlaying is never evaluated.
				if (audioService == null)
				{
					if (!isPlayingCurrent() || !audioService.isPlaying())
					{
						// Start playing
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				}
				else
				{
					if (!isPlayingCurrent() || !audioService.isPlaying())
					{
						// Start playing
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}

					if (isPlayingCurrent() && audioService.isPlaying())
					{
						// Pause playing
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}

					if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused()))
					{
						// Stop playing
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}

			// Rewind is offered once the bar shows any progress, saved or live.
			if (seekBar != null && seekBar.getProgress() > 0)
			{
				// Restart from beginning
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}

			if (audioCacheService.isDownloaded(getCurrentFileUri()))
			{
				// Delete the downloaded file
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// Find the menu items that will be toggled when the track changes.
		goToTrackItem = menu.findItem(R.id.goto_current_track);
		// References are kept so the visibility of these items can change later without inflating
		// the menu again.
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (showShare == true)
		{
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null)
			{
				// Always show the share item in the action bar.
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					int drawableResourceId = R.drawable.ic_share_black_24dp;
					shareItem.setIcon(drawableResourceId);
				}
			}
		}
		else
		{
			// Remove the share menu item.
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * Reuses this activity for a new episode: the playlist is refetched from the PlaylistManager
	 * when it has one, and a TRACK_INDEX of -1 keeps the current track.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}

		setIntent(intent);

		// Load the playlist if one exists
		Playlist intentPlaylist = Podcast_1585029692_397b314e9c_PlaylistManager.getCurrentPlaylist();

		if (intentPlaylist != null)
		{
			playlist = intentPlaylist;
		}

		// Load the track index
		int newIndex = intent.getIntExtra("TRACK_INDEX", -1);

		if (newIndex != -1)
		{
			loadTrack(newIndex);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.share:
			{
				// The activity title is the subject when there is no playlist.
				String shareSubject = getTitle().toString();

				if (playlist != null)
				{
					String shareText = "";
					AudioItem currentItem = playlist.getItem(trackIndex);

					if (currentItem != null)
					{
						String name = currentItem.title;
						String artist = currentItem.artist;
						String album = currentItem.album;
						String date = currentItem.date;

						boolean hasArtist = (artist != null && artist.length() > 0);
						boolean hasAlbum = (album != null && album.length() > 0);
						boolean hasDate = (date != null && date.length() > 0);
						// Builds "title (artist, album, date) uri" from the parts present; for
						// example title Ep 5, artist Host and album Show give "Ep 5 (Host, Show) "
						// followed by the URI. A date is added only when DateParser can parse it.
						shareText = name;

						if (hasArtist || hasAlbum || hasDate)
						{
							shareText += " (";
						}

						if (hasArtist)
						{
							shareText += artist;

							if (hasAlbum)
							{
								shareText += ", " + album;
							}

							if (hasDate)
							{
								Date formattedDate = DateParser.parse(date);

								if (formattedDate != null)
								{
									shareText += ", " +
											DateUtils.formatDateTime(this, formattedDate.getTime(),
													DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						}
						else if (hasAlbum)
						{
							shareText += album;

							if (hasDate)
							{
								Date formattedDate = DateParser.parse(date);

								if (formattedDate != null)
								{
									shareText += ", " +
											DateUtils.formatDateTime(this, formattedDate.getTime(),
													DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						}
						else if (hasDate)
						{
							Date formattedDate = DateParser.parse(date);

							if (formattedDate != null)
							{
								shareText += DateUtils.formatDateTime(this, formattedDate.getTime(),
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}

						if (hasArtist || hasAlbum || hasDate)
						{
							shareText += ")";
						}

						shareText += " ";
						shareText += currentItem.uri;
					}

					// With a playlist the built text replaces the title, and stays empty when
					// there is no item at trackIndex.
					shareSubject = shareText;
				}

				final Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				// The text is wrapped in the listening_to string and sent as a plain-text
				// ACTION_SEND.
				sendIntent.putExtra(Intent.EXTRA_TEXT,
						getString(R.string.listening_to, shareSubject));
				startActivity(sendIntent);
				return true;
			}

			case R.id.preferences:
			{
				Intent settingsActivity = new Intent(this,
						PodcastPreferences.class);
				startActivity(settingsActivity);
				return true;
			}

			// Jumps the screen to the playlist's current track; -1 means nothing is current and
			// only a toast appears.
			case R.id.goto_current_track:
				if (playlist != null)
				{
					int currentIndex = playlist.getCurrentIndex();

					if (currentIndex != -1)
					{
						loadTrack(currentIndex);
					}
					else
					{
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				return true;

			case R.id.stop:
				if (isPlaylistActive())
				{
					Intent serviceIntent = new Intent("com.belrelia.audiobook.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(serviceIntent);
				}

				return true;

			// Unlike the context menu rewind, this needs the service to be on the shown track.
			case R.id.rewind:
				if (isPlayingCurrent())
				{
					// Restart from beginning
					audioService.seekTo(0);

					if (audioCacheService != null && playlist != null)
					{
						AudioItem playingItem = playlist.getCurrentItem();

						if (playingItem != null)
						{
							audioCacheService.setProgress(playingItem.uri, 0);
						}
					}

					if (getSeekBar() != null && isPlayingCurrent())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				return true;

			case R.id.delete:
				// Same delete as context id 19, with the same DELETE intent fallback when not
				// bound.
				if (audioCacheService != null)
				{
					audioCacheService.deleteCache(getCurrentFileUri());
				}
				else
				{
					Intent cacheIntent = new Intent(
							"com.belrelia.audiobook.AudioCache.action.DELETE",
							null,
							getApplicationContext(),
							AudioCacheService.class);
					cacheIntent.putExtra("com.belrelia.audiobook.extra.FROM_URI",
							getCurrentFileUri());
					startService(cacheIntent);
				}

				return true;

			case R.id.download:
				if (audioCacheService != null)
				{
					audioCacheService.download(getCurrentFileUri(), false);
				}
				else
				{
					Intent cacheIntent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentFileUri());
					cacheIntent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", false);
					startService(cacheIntent);
				}

				return true;

			case R.id.cancel_download:
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentFileUri());
				}

				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	/**
	 * Runs whenever the menu is prepared and sets all four toggled items from scratch, unlike
	 * updateMenuItems, which only flips changed ones. The download actions also require
	 * downloadEnabled.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Enable or disable the 'Go To Current Track' menu item based on if there is an active
		// playlist loaded, and if it is the current activity's playlist.
		if (goToTrackItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				goToTrackItem.setVisible(playlistMatch &&
						currentIndex != -1 && currentIndex != trackIndex);
			}
			else
			{
				goToTrackItem.setVisible(false);

			}
		}

		if (downloadEnabled && audioCacheService != null && playlist != null)
		{
			String uri = getCurrentFileUri();

			AudioItem item = playlist.getItem(trackIndex);
			boolean canShowDownload = (item != null && item.isRemote() &&
					!audioCacheService.isDownloaded(uri));

			if (downloadItem != null)
			{
				downloadItem.setVisible(canShowDownload && canDownload(uri));
			}

			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(canShowDownload && isQueuedOrDownloading(uri));
			}

			if (deleteItem != null)
			{
				deleteItem.setVisible(audioCacheService.isDownloaded(getCurrentFileUri()));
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

		return super.onPrepareOptionsMenu(menu);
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
		// The shown index survives recreation under "Track" and is read back in onCreate.
		savedInstanceState.putInt("Track", trackIndex);
	}

	/**
	 * Fetches the playlist, loads the restored or requested track, reads the play mode, binds the
	 * audio service, starts and binds the cache service, registers the three receivers, then
	 * refreshes the seek bar. Each step is guarded so it runs once per start and stop cycle.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		if (playlist == null)
		{
			// The playlist is kept across stops and fetched only while the field is still null.
			playlist = Podcast_1585029692_397b314e9c_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null)
		{
			// Load the track index
			if (trackIndex != -1)
			{
				// A restored or earlier index wins over the intent's TRACK_INDEX.
				loadTrack(trackIndex);
			}
			else
			{
				// Load the track index
				Intent intent = getIntent();

				if (intent != null)
				{
					int newIndex = intent.getIntExtra("TRACK_INDEX", -1);

					if (newIndex != -1)
					{
						loadTrack(newIndex);
					}
				}
			}
		}

		playerMode = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.belrelia.audiobook.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			// Player type 2 matches the value this activity writes into the service and checks in
			// onServiceConnected and STATE_CHANGED.
			serviceIntent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to the cache service.
		if (!cacheBound && !cacheStarted)
		{
			// Started as well as bound so the cache service keeps running after onStop unbinds;
			// BIND_IMPORTANT raises its priority to this client's level while bound.
			cacheStarted = true;
			Intent cacheIntent = new Intent("com.belrelia.audiobook.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE |
					Context.BIND_IMPORTANT);
		}
		else if (cacheBound && audioCacheService != null)
		{
			// Already bound: repeat the cache selection done on first connection.
			audioCacheService.mergeAndDelete("audio_cache.dat");
			audioCacheService.selectCache("Podcast_1585029692_397b314e9c_cache.dat");
		}

		// Prepare the intent filter.
		if (audioServiceReceiver == null)
		{
			// Each receiver is created and registered only while its field is null, so a repeated
			// onStart does not register it twice.
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.belrelia.audiobook.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.belrelia.audiobook.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.belrelia.audiobook.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.belrelia.audiobook.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (fileDownloaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.belrelia.audiobook.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.belrelia.audiobook.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.belrelia.audiobook.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.belrelia.audiobook.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
			}
		}

		if (audioCacheReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
			}
		}

		// Refresh with whatever is bound by now; onServiceConnected refreshes again when a bind
		// completes.
		updateSeekBar();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Requested before unbinding, while audioCacheService is still set.
		AudioCacheService.requestSave(this, audioCacheService);

		if (serviceBound || serviceBinding)
		{
			// A pending bind is unbound as well, which cancels it, and both flags are reset so
			// onStart binds afresh.
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}

		if (cacheBound)
		{
			unbindService(cacheConnection);
			// Resetting cacheStarted lets the next onStart start and bind the cache service again.
			cacheBound = false;
			cacheStarted = false;
			audioCacheService = null;
		}

		// Clean up the broadcast receivers.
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

		if (audioCacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// The blink starts again on the next start once the service reconnects paused.
		stopBlinking();
		// Cleared so the next start looks these views up again.
		statusText = null;
		seekBar = null;
	}

	// ===========================================================
	// Inner and Anonymous Classes
	// ===========================================================

	/**
	 * @brief		Listener for handling playing an episode.
	 */
	final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// Plays with the mode read from preferences in onStart.
			PlayerType playMode = playerMode;
			playEpisode(playMode);
			String activityTitle = getActivityTitleForAnalytics();
		}
	}

	/**
	 * @brief		Listener for handling pausing an episode.
	 */
	final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			pausePlayback();
		}
	}

	/**
	 * @brief		Audio service broadcast receiver.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Follows player broadcasts. STATE_CHANGED updates this screen only for player type 2 when
		 * the playlist's current track is the shown one and the broadcast item matches it; any
		 * other state change resets the screen to the saved position with a play button.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.belrelia.audiobook.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.belrelia.audiobook.extra.STATE");
				int playerType = intent.getIntExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 0);
				AudioItem item = (AudioItem)intent.getParcelableExtra("com.belrelia.audiobook.extra.CURRENT_ITEM");

				if (playerType == 2 && playlist != null && item != null &&
						playlist.getCurrentIndex() == trackIndex &&
						item.isSameAs(playlist.getCurrentItem()))
				{
					// valueOf needs the STATE extra to be an exact PlaybackState name.
					PlaybackState playbackState = PlaybackState.valueOf(state);
					updateControls(playbackState == PlaybackState.Playing);

					if (playbackState == PlaybackState.Playing)
					{
						updateSeekBar();
						stopBlinking();
						String uri = getCurrentFileUri();
						CacheStatus cacheStatus = resolveCacheState(uri, CacheStatus.PLAYING);
						showCacheStatus(cacheStatus);
					}
					else if (playbackState == PlaybackState.Paused)
					{
						startBlinking();
						showCacheStatus(CacheStatus.PAUSED);
					}
					else if (playbackState == PlaybackState.Stopped)
					{
						resetSeekBar();
						stopBlinking();
						String uri = getCurrentFileUri();
						CacheStatus cacheStatus = resolveCacheState(uri, CacheStatus.STOPPED);
						showCacheStatus(cacheStatus);
					}
					else if (playbackState == PlaybackState.Preparing)
					{
						stopBlinking();

						if (playlist != null)
						{
							AudioItem playingItem = playlist.getItem(trackIndex);

							if (playingItem != null)
							{
								boolean downloadable = playingItem.isRemote();
								boolean isCached = (audioCacheService != null ?
										audioCacheService.isDownloaded(playingItem.uri) : false);

								if (downloadable && !isCached)
								{
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}

					// The go-to-track item is refreshed only when playback starts.
					if (PlaybackState.valueOf(state) == PlaybackState.Playing)
					{
						updateGoToTrackVisibility();
					}
				}
				else
				{
					// The change is not about the shown track: show its saved position, the play
					// button and a steady time.
					resetSeekBar();
					restoreProgress(getCurrentFileUri());
					updateControls(false);
					stopBlinking();
				}
			}
			else if ("com.belrelia.audiobook.broadcast.POSITION_CHANGED".equals(action))
			{
				String uri = intent.getStringExtra("com.belrelia.audiobook.extra.FILE");
				boolean isCurrentFile = isCurrentFile(uri);

				// Position updates move the bar and time only for the shown file, and are also
				// saved as its progress so a later visit resumes there.
				if (isCurrentFile)
				{
					int seekPosition = intent.getIntExtra("com.belrelia.audiobook.extra.SEEK_POSITION", 0);

					if (getSeekBar() != null)
					{
						// Set the seekbar progress
						seekBar.setProgress(seekPosition);

						// Set the 'current time' text
						String currentText = TimeFormatter.formatTime(seekPosition);
						setCurrentTime(currentText);
					}

					if (audioCacheService != null)
					{
						audioCacheService.setProgress(uri, seekPosition);
					}
				}
			}
			else if ("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("com.belrelia.audiobook.broadcast.TRACK_CHANGED".equals(action))
			{
				// Update the track information
				int currentIndex = intent.getIntExtra("com.belrelia.audiobook.extra.TRACK_INDEX", -1);

				// Load the track information.
				if (isPlaylistActive() && currentIndex != trackIndex)
				{
					// Follows the service to its new track only while this playlist is the active
					// one.
					loadTrack(currentIndex);
				}
			}
			else if ("com.belrelia.audiobook.broadcast.ERROR".equals(action))
			{
				// Show the error state while bound to the service.
				if (audioService != null)
				{
					// Errors are shown only while bound to the service.
					showCacheStatus(CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * @brief		Audio cache service broadcast receiver.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Reacts to cache events. Every event except LOADED is matched against the shown file's
		 * URI and ignored for other files.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.belrelia.audiobook.AudioCache.broadcast.LOADED".equals(action))
			{
				String file = intent.getStringExtra("com.belrelia.audiobook.extra.FILENAME");

				// Either the shared cache file or this podcast's own one finishing a load
				// refreshes the menu items.
				if (file != null && (file.equals("audio_cache.dat") ||
						file.equals("Podcast_1585029692_397b314e9c_cache.dat")))
				{
					updateMenuItems();
				}
			}
			else if ("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String uri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");

				if (uri != null && uri.length() > 0)
				{
					if (uri.equals(getCurrentFileUri()))
					{
						updateMenuItems();
					}
				}
			}
			else if ("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String uri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");

				if (uri != null && uri.length() > 0)
				{
					if (uri.equals(getCurrentFileUri()))
					{
						// A finished or already-present download hides the progress bar, refreshes
						// the menus and marks the episode DOWNLOADED.
						hideDownloadProgress();
						updateMenuItems();
						showCacheStatus(CacheStatus.DOWNLOADED);

						if (audioCacheService != null && playlist != null)
						{
							// -1 means the service is not on this track, so only the status is
							// updated and the saved position is left as it is.
							int seekPosition = -1;

							if (isPlayingCurrent())
							{
								seekPosition = audioService.getPosition();
							}

							if (seekPosition != -1)
							{
								audioCacheService.setProgressAndStatus(uri, seekPosition, CacheStatus.DOWNLOADED);
							}
							else
							{
								audioCacheService.setStatus(uri, CacheStatus.DOWNLOADED);
							}
						}
					}
				}
			}
			else if ("com.belrelia.audiobook.AudioCache.broadcast.DELETED".equals(action))
			{
				String uri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");

				if (uri != null && uri.length() > 0)
				{
					if (uri.equals(getCurrentFileUri()))
					{
						// Restore the status message after a delay.
						setStatusMessage(context.getString(R.string.status_deleted));

						if (handler != null)
						{
							// After 4500 ms the deleted message gives way to PLAYING or PAUSED
							// from the service when bound, else to the cache status. If the
							// activity has stopped by then, both service fields are null and only
							// updateMenuItems runs, hiding the cache items.
							handler.postDelayed(new Runnable()
							{
								public void run()
								{
									if (audioService != null)
									{
										if (audioService.isPlaying())
										{
											showCacheStatus(CacheStatus.PLAYING);
										}
										else if (audioService.isPaused())
										{
											showCacheStatus(CacheStatus.PAUSED);
										}
										else if (audioCacheService != null)
										{
											showCacheStatus(audioCacheService.getStatus(getCurrentFileUri()));
										}
									}
									else if (audioCacheService != null)
									{
										showCacheStatus(audioCacheService.getStatus(getCurrentFileUri()));
									}

									updateMenuItems();
								}
							}, 4500);
						}

						Toast.makeText(Podcast_1585029692_397b314e9c_Episode.this,
								context.getString(R.string.downloaded_file_deleted),
								Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.belrelia.audiobook.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String uri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");

				if (uri != null && uri.length() > 0)
				{
					if (uri.equals(getCurrentFileUri()))
					{
						showCacheStatus(CacheStatus.CANCELLED);
						updateMenuItems();
					}
				}
			}
			else if ("com.belrelia.audiobook.AudioCache.broadcast.ERROR".equals(action))
			{
				String uri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");

				if (uri != null && uri.length() > 0)
				{
					if (uri.equals(getCurrentFileUri()))
					{
						String message = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");

						// A non-empty message is shown through the error_message string; otherwise
						// the generic ERROR label is used.
						if (message != null && message.length() > 0)
						{
							setStatusMessage(context.getString(R.string.error_message, message));
						}
						else
						{
							showCacheStatus(CacheStatus.ERROR);
						}

						updateMenuItems();
					}
				}
			}
			else if ("com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// This action names the file in the FILE extra, not FROM_URI.
				String uri = intent.getStringExtra("com.belrelia.audiobook.extra.FILE");

				if (uri != null && uri.length() > 0)
				{
					if (uri.equals(getCurrentFileUri()))
					{
						String status = intent.getStringExtra("com.belrelia.audiobook.extra.STATUS");

						if (status != null)
						{
							// valueOf needs the STATUS extra to be an exact CacheStatus name.
							CacheStatus cacheStatus = CacheStatus.valueOf(status);
							showCacheStatus(cacheStatus);
							updateMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * @brief		File downloader service broadcast receiver.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		/**
		 * Reacts to downloader progress, cancel and error broadcasts for the shown file only.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.belrelia.audiobook.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String uri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");

				if (uri != null && uri.length() > 0)
				{
					if (uri.equals(getCurrentFileUri()))
					{
						long totalBytesReceived = intent.getLongExtra(
								"com.belrelia.audiobook.extra.PROGRESS_BYTES", 0);
						long size = intent.getLongExtra(
								"com.belrelia.audiobook.extra.TOTAL_BYTES", 0);

						// With a known size the status shows received of total and the progress
						// bar shows the ratio; with a size of 0 only the received count is shown
						// and the bar is left as it is.
						if (size > 0)
						{
							String output = TimeFormatter.formatProgress(context, totalBytesReceived, size,
									context.getString(R.string.downloading_x_of_y_bytesize));
							setStatusMessage(output);
							int progressInt = TimeFormatter.toProgressUnits(totalBytesReceived);
							int maxInt = TimeFormatter.toProgressUnits(size);

							if (downloadProgress == null)
							{
								downloadProgress = (ProgressBar)
										findViewById(R.id.download_progress);
							}

							if (downloadProgress != null)
							{
								downloadProgress.setMax(maxInt);
								downloadProgress.setProgress(progressInt);
								// The bar hides once progress reaches the max; when received
								// equals size both convert to the same value, so the bar goes
								// away.
								int visibleState = (progressInt < maxInt ? View.VISIBLE : View.GONE);
								downloadProgress.setVisibility(visibleState);
							}
						}
						else
						{
							String output = TimeFormatter.formatByteCount(context, totalBytesReceived,
									context.getString(R.string.downloading_x_bytesize));
							setStatusMessage(output);
						}

						// Menus are refreshed on each tick so the cancel item follows the
						// DOWNLOADING status.
						updateMenuItems();
					}
				}
			}
			else if ("com.belrelia.audiobook.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String uri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");

				if (uri != null && uri.length() > 0)
				{
					if (uri.equals(getCurrentFileUri()))
					{
						showCacheStatus(CacheStatus.CANCELLED);
						// Cancel hides the progress bar and refreshes the menus so they match the
						// new status.
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
			else if ("com.belrelia.audiobook.FileDownloader.broadcast.ERROR".equals(action))
			{
				String uri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");

				if (uri != null && uri.length() > 0)
				{
					if (uri.equals(getCurrentFileUri()))
					{
						String message = intent
								.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");

						if (message != null && message.length() > 0)
						{
							setStatusMessage(context.getString(R.string.error_message, message));
						}
						else
						{
							showCacheStatus(CacheStatus.ERROR);
						}

						// An error also hides the progress bar and refreshes the menus.
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	}
}
