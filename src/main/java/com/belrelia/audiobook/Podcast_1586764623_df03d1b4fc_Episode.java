/*
 * Shows one podcast episode from a shared playlist and lets the user play, stream, pause, rewind,
 * download or delete it. The activity binds to AudioService and AudioCacheService only between
 * onStart and onStop, and either calls them directly or sends them intents when they are not
 * bound. Both ServiceConnection callbacks reconcile the activity's playlist with the one the audio
 * service holds, and then refresh the seek bar, status text and menus. Three local broadcast
 * receivers keep that UI in step with playback state, position, track changes and download events,
 * each first checking that the event is about the episode at trackIndex. trackIndex, playlist and
 * the two service references are the state every method reads, so the bind and unbind order in
 * onStart and onStop matters.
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

public class Podcast_1586764623_df03d1b4fc_Episode extends AndromoActivity
{
	/**
	 * Gates the download and download-and-play context entries, and decides whether
	 * onPrepareOptionsMenu may show the download, cancel and delete items at all. Being static, it
	 * is shared by every instance of this activity.
	 */
	private static boolean canDownload = true;
	/**
	 * Used by isParentReachable to decide whether the parent screen can be reached.
	 */
	private static AndromoActivity.ParentActivityChecker navHelper = new AndromoActivity.ParentActivityChecker();
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set from the binder in audioConnection and cleared on disconnect or in onStop; every use
	 * checks it for null because it is absent whenever the service is not bound.
	 */
	private AudioService audioService;
	/**
	 * Set when bindService has been requested, so onStart does not bind twice; it stays true after
	 * the connection completes until onStop clears it, and onStop unbinds when either this flag or
	 * audioBound is set.
	 */
	private boolean audioBindPending;
	private AudioCacheServiceReceiver audioCacheReceiver;
	/**
	 * Set in onStart together with the cache bind request so a second start does not bind again
	 * before the first connection arrives.
	 */
	private boolean cacheBindPending;
	private AudioCacheService audioCacheService;
	private boolean audioBound;
	private boolean cacheBound;
	/**
	 * Index into playlist of the episode on screen; -1 means none. It is saved to the Bundle as
	 * "Track" and drives getCurrentUri, so every cache lookup follows it.
	 */
	private int trackIndex;
	private boolean showShare = false;
	/**
	 * When the audio service already holds an equal playlist, this is replaced by the service's
	 * instance so getCurrentIndex here reflects the service's current track.
	 */
	private Playlist playlist;
	private LocalBroadcastManager localBroadcastManager;
	private TextView timeCurrentText;
	private TextView timeTotalText;
	private SeekBar seekBar;
	private ImageButton pauseButton;
	private View buttonsView;
	private ImageButton playButton;
	private TextView statusText;
	/**
	 * Re-read from PodcastPreferences on each onStart; playEpisode takes it as the default when
	 * the play button is tapped.
	 */
	private PlayerType playerType;
	private int toolbarColor;
	/**
	 * Colour used to tint the play and pause icons and the control texts until applyTint replaces
	 * it; the literal is white with alpha 0xdf.
	 */
	private int toolbarIconColor;
	/**
	 * Flipped on every blink tick; the value before the flip picks visible or invisible.
	 */
	private boolean titleVisible;
	/**
	 * Runs the delayed status restore after a cached file is deleted.
	 */
	private final Handler handler;
	/**
	 * These menu items are null until onCreateOptionsMenu finds them, so each updater skips them
	 * until then.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private ProgressBar downloadProgress;
	private BlinkTimer blinkTimer;

	int themeId = -1;

	public Podcast_1586764623_df03d1b4fc_Episode()
	{
		super();

		// Starts at -1 so nothing is treated as shown until showTrack sets a valid index.
		this.trackIndex = -1;
		this.playerType = PlayerType.STREAM;
		this.handler = new Handler();
		this.toolbarIconColor = 0xdfffffff;
		this.playClickListener = new PlayClickListener();
		this.pauseClickListener = new PauseClickListener();
		// Reconciles playlists on connect: the service gets ours when it has none or is idle on a
		// different one, we adopt its instance when the two are the same, and when ours is null we
		// adopt the service's list if this activity owns it.
		this.audioConnection = new ServiceConnection()
		{
			@Override
			public final void onServiceConnected(ComponentName className, IBinder service)
			{
				// When the service reference yields null the callback returns at once, leaving
				// audioBound false and the UI untouched.
				ServiceBinder binder = (ServiceBinder)service;
				audioService = (AudioService)binder.serviceRef.get();
				if (audioService == null)
				{
					return;
				}

				audioBound = true;
				// bindSeekBar runs with the activity's playlist as it stands, before the
				// reconciliation below can swap in the service's instance.
				bindSeekBar();

				if (playlist != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					// Code 2 is the same player-type value sent in every PLAY intent and checked
					// by AudioServiceReceiver, so the service's state broadcasts are matched back
					// to this screen.
					if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
					{
						// no playlist yet
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					else
					{
						// Taking the service's instance shares one current index between the
						// service and this screen, which isCurrentTrack and the goto item rely on.
						if (playlist.isSamePlaylist(servicePlaylist))
						{
							// same playlist, take the service's copy
							playlist = servicePlaylist;
						}
						else
						{
							// A different playlist that is preparing, playing or paused is left
							// alone, so opening this screen does not interrupt other playback; the
							// activity then keeps its own list and isPlaylistActive stays false.
							if ((servicePlaylist.state != PlaybackState.Preparing) &&
								(servicePlaylist.state != PlaybackState.Playing) &&
								(servicePlaylist.state != PlaybackState.Paused))
							{
								// different playlist and the service's one is not
								// preparing, playing or paused
								// load this one
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
							}
						}
					}

					// Forces onPrepareOptionsMenu to recompute the goto-current-track item now
					// that the service state is known.
					supportInvalidateOptionsMenu();

					// does service think same track is paused?
					if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex) &&
						(audioService.state == AudioService.PlaybackState.Paused))
					{
						// paused
						// does service think it is the same file?
						AudioItem serviceCurrentItem = playlist.getCurrentItem();
						if ((serviceCurrentItem != null) && (serviceCurrentItem.isSameAs(audioService.getCurrentItem())))
						{
							// paused, same track, start blinking
							startBlinking();
						}
					}
				}
				else
				{
					// activity playlist not set. See if service has one for us
					Playlist servicePlaylist = audioService.getPlaylist();
					// With no playlist of its own, the activity adopts the service's list when it
					// is non-empty, uses player type 2, and names this activity either by exact
					// class name or by an ownerName contained in that name.
					if ((servicePlaylist != null) && (servicePlaylist.size() > 0) &&
						(audioService.getPlayerType() == 2))
					{
						String activityName = Podcast_1586764623_df03d1b4fc_Episode.this.getClass().getName();
						if (activityName.equals(servicePlaylist.activityClassName) ||
							activityName.contains(servicePlaylist.ownerName))
						{
							playlist = servicePlaylist;
							// Shows whatever track the service has as current, which also sets
							// trackIndex and syncs buttons with playback.
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}

			@Override
			public final void onServiceDisconnected(ComponentName className)
			{
				// Only clears state; the UI keeps its last values until the next connection or
				// broadcast.
				audioBound = false;
				audioService = null;
			}
		};

		// Unlike the audio connection, cacheBound is set even when the service reference yields
		// null, so that case leaves cacheBound true with no service.
		this.cacheConnection = new ServiceConnection()
		{
			@Override
			public final void onServiceConnected(ComponentName className, IBinder service)
			{
				ServiceBinder binder = (ServiceBinder)service;
				audioCacheService = (AudioCacheService)binder.serviceRef.get();
				cacheBound = true;
				if (audioCacheService != null)
				{
					// Merges the shared "audio_cache.dat" and then selects this podcast's own
					// cache file; onStart repeats the same pair when already bound, so both paths
					// reach the same selected cache.
					audioCacheService.mergeAndDelete("audio_cache.dat");
					audioCacheService.selectCache("Podcast_1586764623_df03d1b4fc_cache.dat");

					if (playlist != null)
					{
						AudioItem current = playlist.getItem(trackIndex);
						if (current != null)
						{
							// The status label is filled first so it reflects the cache as soon as
							// the service is reachable.
							refreshStatus(current.uri);

							// only restore progress if AudioService not bound
							// or another track is current
							boolean currentTrackAudio = (audioService != null) &&
								(playlist.isSamePlaylist(audioService.getPlaylist())) &&
								(audioService.currentTrackIndex == trackIndex);
							if (!currentTrackAudio)
							{
								restoreDownloadProgress(current.uri);
							}
						}

						// Download, cancel and delete visibility depend on the cache service, so
						// they are recomputed now that it is bound.
						updateMenuItems();
					}
				}
			}

			@Override
			public final void onServiceDisconnected(ComponentName className)
			{
				cacheBound = false;
				audioCacheService = null;
			}
		};

		// Each tick flips the current time's visibility; starting with titleVisible false, the
		// first tick hides it, the second shows it, and so on.
		this.blinkTimer = new BlinkTimer(new Runnable()
		{
			@Override
			public final void run()
			{
				// The text view is looked up lazily by setCurrentTime, so before that the tick
				// does nothing.
				if (timeCurrentText == null)
				{
					return;
				}

				timeCurrentText.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);

				titleVisible = !titleVisible;
			}
		});

		// Posts itself again every 1000 ms while the service is playing; the loop ends on the
		// first tick that finds the service paused or stopped, or finds seekBar or audioService
		// null, as after onStop.
		this.progressUpdater = new Runnable()
		{
			@Override
			public final void run()
			{
				if ((seekBar != null) && (audioService != null))
				{
					if (audioService.isPlaying() || audioService.isPaused())
					{
						// Only the shown episode's bar is moved; if the service plays another
						// track, the bar keeps this episode's saved position while the loop keeps
						// running.
						boolean isCurrentTrack = (playlist != null) &&
							(playlist.isSamePlaylist(audioService.getPlaylist())) &&
							(audioService.currentTrackIndex == trackIndex);

						// avoid clobbering
						if (isCurrentTrack)
						{
							int time = audioService.getPosition();
							// Positions of zero or below are shown as 0 and "0:00" rather than
							// formatted.
							if (time > 0)
							{
								seekBar.setProgress(time);
								setCurrentTime(TimeFormatter.formatTime(time));
							}
							else
							{
								seekBar.setProgress(0);
								setCurrentTime("0:00");
							}
						}

						if (audioService.isPlaying())
						{
							seekBar.postDelayed(progressUpdater, 1000L);
						}
					}
				}
			}
		};
	}

	/**
	 * Skips ids already present, so an id that two branches of onCreateContextMenu could add
	 * appears only once.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleId)
	{
		if (menu.findItem(id) == null)
		{
			menu.add(Menu.NONE, id, Menu.NONE, titleId);
		}
	}

	/**
	 * Looks the view up again after onStop has nulled the field.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		return seekBar;
	}

	/**
	 * A cache status other than NONE wins over the fallback; e.g. during playback a DOWNLOADED
	 * file shows DOWNLOADED, while NONE or an unbound cache service shows the fallback PLAYING.
	 */
	private CacheStatus resolveCacheStatus(String key, CacheStatus fallback)
	{
		CacheStatus status = (audioCacheService != null) ? audioCacheService.getStatus(key) : CacheStatus.NONE;
		return (status != CacheStatus.NONE) ? status : fallback;
	}

	/**
	 * -1 means take the text colour of the toolbar theme attribute; if that attribute resolves to
	 * 0 the previous icon colour is kept. Because -1 is also the int value of opaque white
	 * (0xFFFFFFFF), an opaque white title colour takes the theme path too.
	 */
	private void applyTint(int accentColor)
	{
		if (accentColor == -1)
		{
			int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
				this.toolbarIconColor = accentColor;
			}
		}
		else
		{
			this.toolbarIconColor = accentColor;
		}

		// SRC_IN keeps each icon's shape and replaces its colour with the icon colour.
		ImageView iv = (ImageView)findViewById(R.id.play);
		if (iv != null)
		{
			iv.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView)findViewById(R.id.pause);
		if (iv != null)
		{
			iv.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}

		// The time, status, track and date texts share the icon colour so they stay readable on
		// the toolbar-coloured controls.
		TextView tv = (TextView)findViewById(R.id.time_current);
		if (tv != null)
		{
			tv.setTextColor(this.toolbarIconColor);
		}

		tv = (TextView)findViewById(R.id.status_text);
		if (tv != null)
		{
			tv.setTextColor(this.toolbarIconColor);
		}

		tv = (TextView)findViewById(R.id.time_total);
		if (tv != null)
		{
			tv.setTextColor(this.toolbarIconColor);
		}

		tv = (TextView)findViewById(R.id.track_text);
		if (tv != null)
		{
			tv.setTextColor(this.toolbarIconColor);
		}

		tv = (TextView)findViewById(R.id.date_text);
		if (tv != null)
		{
			tv.setTextColor(this.toolbarIconColor);
		}
	}

	/**
	 * startService keeps the service running after this activity unbinds; binding is requested
	 * only when not yet bound, otherwise the seek bar is refreshed directly because no
	 * onServiceConnected will follow to do it.
	 */
	private void startAudioService(Intent intent)
	{
		startService(intent);
		if (!this.audioBound)
		{
			this.audioBindPending = true;
			bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			bindSeekBar();
		}
	}

	/**
	 * A missing view makes this a no-op; STOPPED and READY show blank text and every other status
	 * shows its own label.
	 */
	private void showStatus(CacheStatus status)
	{
		if (this.statusText == null)
		{
			// lazy init
			this.statusText = (TextView)findViewById(R.id.status_text);
		}

		if (this.statusText != null)
		{
			if ((status == CacheStatus.STOPPED) || (status == CacheStatus.READY))
			{
				// don't display this. Blank.
				this.statusText.setText("");
			}
			else
			{
				this.statusText.setText(status.getLabel(this));
			}
		}
	}

	/**
	 * Order of attempts: local or asset file, then a file already cached, then streaming, then
	 * download before play. Live streams, and items that are neither local nor remote, do
	 * nothing.
	 */
	private void playEpisode(PlayerType player)
	{
		// A missing playlist or an index outside it makes play a no-op.
		if ((this.playlist == null) || (!this.playlist.isValidIndex(this.trackIndex)))
		{
			return;
		}

		// The playlist goes to the service before the intent is sent so the TRACK_INDEX extra
		// refers to this list.
		if (this.audioService != null)
		{
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 2;
			this.audioService.setCacheEnabled(true);
		}

		AudioItem item = this.playlist.getItem(this.trackIndex);
		if (item == null)
		{
			return;
		}

		if (item.isAsset() || item.isLocalFile())
		{
			// local file, play it directly
			Intent playIntent = new Intent(
				"com.belrelia.audiobook.audio.action.PLAY",
				null,
				this.getApplicationContext(),
				AudioService.class);
			// Every PLAY intent carries the track index, player type 2 and the seek bar position
			// in milliseconds as SEEK_TO.
			playIntent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", this.trackIndex);
			playIntent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
			// The bar's max is the duration in milliseconds, so a bar at 90000 resumes playback 90
			// seconds in; storing the same value as cache progress lets restoreDownloadProgress
			// show it again later.
			int seekTo = this.getSeekPosition();
			playIntent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", seekTo);
			if (this.audioCacheService != null)
			{
				this.audioCacheService.setProgress(item.uri, seekTo);
			}
			this.showStatus(CacheStatus.PLAYING);
			this.startAudioService(playIntent);
			return;
		}

		// Past this point the item is remote and not a live stream.
		if (item.type.isLiveStream() || !item.isRemote())
		{
			return;
		}

		// Cached playback, streaming and download all need the cache service, so without it the
		// user sees a toast and nothing starts.
		if (this.audioCacheService == null)
		{
			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			return;
		}

		if (this.audioCacheService.isDownloaded(item.uri))
		{
			// already in the cache, play the cached file
			Intent playIntent = new Intent(
				"com.belrelia.audiobook.audio.action.PLAY",
				null,
				this.getApplicationContext(),
				AudioService.class);
			playIntent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", this.trackIndex);
			playIntent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
			int seekTo = this.getSeekPosition();
			playIntent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", seekTo);
			this.audioCacheService.setProgress(item.uri, seekTo);
			// Shows STREAMING only when the service's current item has this episode's URI and the
			// service reports streaming; otherwise the cached file is labelled PLAYING.
			this.showStatus(((this.audioService != null) &&
				this.isNowPlaying(this.audioService.getCurrentItem().uri) &&
				this.audioService.isStreaming()) ? CacheStatus.STREAMING : CacheStatus.PLAYING);
			this.startAudioService(playIntent);
			return;
		}

		// Stream when the chosen player is STREAM, including the stream context entry, which
		// forces it.
		if (player == PlayerType.STREAM)
		{
			Intent playIntent = new Intent(
				"com.belrelia.audiobook.audio.action.PLAY",
				null,
				this.getApplicationContext(),
				AudioService.class);
			playIntent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", this.trackIndex);
			playIntent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
			int seekTo = this.getSeekPosition();
			playIntent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", seekTo);
			this.audioCacheService.setProgress(item.uri, seekTo);
			// The reverse test: PLAYING when the service already plays this URI from a local copy,
			// otherwise STREAMING.
			this.showStatus(((this.audioService != null) &&
				this.isNowPlaying(this.audioService.getCurrentItem().uri) &&
				this.audioService.isPlayingLocal()) ? CacheStatus.PLAYING : CacheStatus.STREAMING);
			this.startAudioService(playIntent);
			return;
		}

		// Other player types download before playing, and only when isDownloadable allows it, so a
		// queued or running download is not started twice.
		if (this.isDownloadable(item.uri))
		{
			// download first, playback follows
			String uri = item.uri;
			if ((uri != null) && (uri.length() > 0))
			{
				// Without external storage there is nowhere to cache the file, so a toast is shown
				// instead of downloading.
				if (StorageChecker.isExternalStorageAvailable())
				{
					// The position is saved first so playback after the download starts where the
					// bar was.
					this.audioCacheService.setProgress(item.uri, this.getSeekPosition());
					// Passes true as the second argument, where the plain download actions pass
					// false; a false result is reported with a toast.
					if (!this.audioCacheService.download(uri, true))
					{
						Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible, and the surrounding buttons view gets the matching
	 * listener so a tap anywhere on it acts like the visible button.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		if (this.playButton == null)
		{
			// lazy init button
			this.playButton = (ImageButton)findViewById(R.id.play);
		}

		if (this.pauseButton == null)
		{
			// lazy init button
			this.pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (this.buttonsView == null)
		{
			this.buttonsView = findViewById(R.id.buttons);
		}

		if (this.buttonsView != null)
		{
			// hook up tap on buttons
			this.buttonsView.setOnClickListener(playing ? this.pauseClickListener : this.playClickListener);
		}

		if (this.playButton != null)
		{
			this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}

		if (this.pauseButton != null)
		{
			this.pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Allows downloading for any status except QUEUED, DOWNLOADING, DOWNLOADED or PLAYING, so e.g.
	 * CANCELLED or ERROR can be retried; without a cache service nothing is downloadable.
	 */
	private boolean isDownloadable(String uri)
	{
		if (this.audioCacheService == null)
		{
			return false;
		}

		// allow download if not in cache already
		CacheStatus status = this.audioCacheService.getStatus(uri);
		return (status != CacheStatus.QUEUED) &&
			(status != CacheStatus.DOWNLOADING) &&
			(status != CacheStatus.DOWNLOADED) &&
			(status != CacheStatus.PLAYING);
	}

	/**
	 * An index that playlist.getItem rejects leaves trackIndex and the screen unchanged.
	 */
	private void showTrack(int track)
	{
		if (this.playlist == null)
		{
			return;
		}

		AudioItem item = this.playlist.getItem(track);

		if (item == null)
		{
			return;
		}

		// Set before any lookup below, because getCurrentUri, the menus and syncWithService all
		// read trackIndex.
		this.trackIndex = track;

		String urlTitle = item.title;
		String tracknfo = item.description;
		String dateText = null;

		// Parsed dates are shown relative to now with minute resolution and abbreviated units and
		// months; an unparseable date string is shown raw.
		if ((item.date != null) && (item.date.length() > 0))
		{
			Date itemDate = DateParser.parse(item.date);
			Date now = new Date();
			if (itemDate != null)
			{
				CharSequence relativeDate = DateUtils.getRelativeTimeSpanString(
					itemDate.getTime(),
					now.getTime(),
					DateUtils.MINUTE_IN_MILLIS,
					DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
				dateText = relativeDate.toString();
			}
			else
			{
				// cannot parse, display as-is
				dateText = item.date;
			}
		}

		TextView tv = (TextView)findViewById(R.id.title_text);
		if (tv != null)
		{
			tv.setText(urlTitle);
		}

		String trackText = null;

		// The count is 1-based: trackIndex 2 in a 10-item playlist formats x_of_y with 3 and 10.
		if ((this.trackIndex != -1) && (this.playlist != null))
		{
			trackText = this.getString(
				R.string.x_of_y,
				this.trackIndex + 1,
				this.playlist.size());
		}

		TextView trackTextView = (TextView)findViewById(R.id.track_text);

		if (trackText != null)
		{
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

		TextView dtv = (TextView)findViewById(R.id.date_text);
		if ((dateText != null) &&
			(dateText.length() > 0))
		{
			if (dtv != null)
			{
				dtv.setText(dateText);
				dtv.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (dtv != null)
			{
				dtv.setVisibility(View.GONE);
			}
		}

		TextView tracknfoView = (TextView)findViewById(R.id.description_text);
		if (tracknfoView != null)
		{
			// A null description falls back to the no_description string.
			tracknfoView.setText((tracknfo != null) ? tracknfo : this.getString(R.string.no_description));
		}

		TextView artistLabel = (TextView)findViewById(R.id.artist_heading);
		View artistRuler = findViewById(R.id.artist_line);
		TextView artistView = (TextView)findViewById(R.id.artist_text);

		String artist = "";
		if (artist.length() > 0)
		{
			if (artistLabel != null)
			{
				artistLabel.setVisibility(View.VISIBLE);
			}

			if (artistRuler != null)
			{
				artistRuler.setVisibility(View.VISIBLE);
			}

			if (artistView != null)
			{
				artistView.setText(artist);
				artistView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (artistLabel != null)
			{
				artistLabel.setVisibility(View.GONE);
			}

			if (artistRuler != null)
			{
				artistRuler.setVisibility(View.GONE);
			}

			if (artistView != null)
			{
				artistView.setVisibility(View.GONE);
			}
		}

		// update status
		this.refreshStatus(item.uri);

		// The download bar stays visible only while this episode is downloading.
		CacheStatus cacheStatus = this.getCacheStatus(item.uri);
		if (cacheStatus != CacheStatus.DOWNLOADING)
		{
			this.hideDownloadProgress();
		}

		// Durations are in seconds and the bar in milliseconds, so 1800 s gives a max of 1800000;
		// a duration of 0 leaves the previous max and total time in place.
		if (item.duration > 0)
		{
			setTotalTime(TimeFormatter.formatSeconds(item.duration));

			if (this.getSeekBar() != null)
			{
				this.seekBar.setMax(item.duration * 1000);
			}
		}
		// restore saved position after hiding
		this.restoreDownloadProgress(item.uri);

		// Menus and play state are refreshed last, once trackIndex and the bar describe the new
		// episode.
		this.updateGotoTrackItem();
		this.updateMenuItems();
		this.syncWithService();

		this.getActivityTitleForAnalytics();
		new StringBuilder("Podcast (").append(AppUtils.getActivityName(this, this.themeId)).append(")");
	}

	/**
	 * True when the service holds this same playlist, whatever track it is on.
	 */
	private boolean isPlaylistActive()
	{
		return (this.audioService != null) &&
			(this.playlist != null) &&
			(this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
	}

	private boolean isDownloading(String key)
	{
		if (this.audioCacheService == null)
		{
			return false;
		}

		CacheStatus status = this.audioCacheService.getStatus(key);
		return status == CacheStatus.DOWNLOADING;
	}

	/**
	 * Compares with the playlist's own current index, which follows the service once the service's
	 * playlist instance has been adopted.
	 */
	private boolean isCurrentTrack()
	{
		return (this.playlist != null) &&
			(this.playlist.getCurrentIndex() == this.trackIndex);
	}

	private boolean isQueuedOrDownloading(String key)
	{
		if (this.audioCacheService == null)
		{
			return false;
		}

		CacheStatus status = this.audioCacheService.getStatus(key);
		return (status == CacheStatus.QUEUED) || (status == CacheStatus.DOWNLOADING);
	}

	/**
	 * Stricter than isPlaylistActive: the service must also be on the shown episode.
	 */
	private boolean isActiveTrack()
	{
		return (this.audioService != null) &&
			(this.playlist != null) &&
			(this.playlist.isSamePlaylist(this.audioService.getPlaylist())) &&
			(this.audioService.currentTrackIndex == this.trackIndex);
	}

	/**
	 * Compares with the shown episode's URI; null or empty keys never match, so the "" from
	 * getCurrentUri never counts as playing.
	 */
	private boolean isNowPlaying(String key)
	{
		return (key != null) &&
			(key.length() > 0) &&
			(key.equals(this.getCurrentUri()));
	}

	private CacheStatus getCacheStatus(String key)
	{
		return (this.audioCacheService != null) ? this.audioCacheService.getStatus(key) : CacheStatus.NONE;
	}

	/**
	 * Pausing another track is a no-op; for this one, the cache status becomes PAUSED before the
	 * PAUSE intent goes out.
	 */
	private void pausePlayback()
	{
		// determine if we are pausing current track
		boolean isCurrentTrack = (this.audioService != null) &&
			(this.playlist != null) &&
			(this.playlist.isSamePlaylist(this.audioService.getPlaylist())) &&
			(this.audioService.currentTrackIndex == this.trackIndex);

		if (isCurrentTrack)
		{
			if (this.audioCacheService != null)
			{
				this.audioCacheService.setStatus(this.getCurrentUri(), CacheStatus.PAUSED);
			}

			Intent playIntent = new Intent(
				"com.belrelia.audiobook.audio.action.PAUSE",
				null,
				this.getApplicationContext(),
				AudioService.class);
			this.startService(playIntent);
		}
	}

	private int getSeekPosition()
	{
		// Falls back to 0 when the bar view is missing, so playback then starts from the
		// beginning.
		return (this.getSeekBar() != null) ? seekBar.getProgress() : 0;
	}

	private void setStatusMessageText(String message)
	{
		if (this.statusText == null)
		{
			// lazy init
			this.statusText = (TextView)findViewById(R.id.status_text);
		}

		if (this.statusText != null)
		{
			this.statusText.setText(message);
		}
	}

	/**
	 * Returns "" when there is no playlist or the index is invalid, which no broadcast URI check
	 * accepts.
	 */
	private String getCurrentUri()
	{
		if (this.playlist != null)
		{
			AudioItem item = this.playlist.getItem(this.trackIndex);
			if (item != null)
			{
				return item.uri;
			}
		}

		return "";
	}

	private void refreshStatus(String key)
	{
		if (this.audioCacheService != null)
		{
			showStatus(this.audioCacheService.getStatus(key));
		}
	}

	/**
	 * The bar is looked up lazily, so this works before any progress broadcast has created it.
	 */
	private void hideDownloadProgress()
	{
		if (this.downloadProgress == null)
		{
			// lazy init
			this.downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}

		if (this.downloadProgress != null)
		{
			this.downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Despite the name, this restores the saved playback position in milliseconds, not download
	 * progress; 0 resets the bar to zero.
	 */
	private void restoreDownloadProgress(String key)
	{
		// Without the cache service nothing changes; a saved value of 0 or less resets the bar to
		// "0:00".
		if (this.audioCacheService != null)
		{
			int progress = this.audioCacheService.getProgress(key);
			if (progress > 0)
			{
				if (this.getSeekBar() != null)
				{
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatTime(progress));
				}
			}
			else
			{
				resetSeekBar();
			}
		}
	}

	/**
	 * Visible only when the service holds this playlist but its current index is another episode;
	 * invalidation is requested only when visibility actually changes.
	 */
	private void updateGotoTrackItem()
	{
		if (this.gotoCurrentTrackItem != null)
		{
			boolean isVisible = this.gotoCurrentTrackItem.isVisible();
			boolean shouldBeVisible =
				(this.audioService != null) &&
				(this.trackIndex != -1) &&
				(this.isPlaylistActive()) &&
				(!this.isCurrentTrack());
			if (isVisible != shouldBeVisible)
			{
				this.gotoCurrentTrackItem.setVisible(shouldBeVisible);
				this.supportInvalidateOptionsMenu();
			}
		}
	}

	private void setTotalTime(String timeDescription)
	{
		if (this.timeTotalText == null)
		{
			// lazy init
			this.timeTotalText = (TextView)findViewById(R.id.time_total);
		}

		if (this.timeTotalText != null)
		{
			this.timeTotalText.setText(timeDescription);
		}
	}

	/**
	 * Download needs a remote, uncached item whose status isDownloadable accepts; cancel needs a
	 * remote, uncached item that is DOWNLOADING; delete needs a cached file.
	 */
	private void updateMenuItems()
	{
		if ((this.audioCacheService != null) && (this.playlist != null))
		{
			String key = this.getCurrentUri();
			AudioItem item = this.playlist.getItem(this.trackIndex);
			// Download and cancel need a remote item that is not cached.
			boolean isDownloadable =
				(item != null) &&
				(item.isRemote()) &&
				(!this.audioCacheService.isDownloaded(key));
			boolean requestInvalidation = false;

			if (this.downloadItem != null)
			{
				boolean isVisible = this.downloadItem.isVisible();
				boolean shouldBeVisible = isDownloadable && this.isDownloadable(key);
				if (isVisible != shouldBeVisible)
				{
					this.downloadItem.setVisible(shouldBeVisible);
					requestInvalidation = true;
				}
			}

			if (this.cancelDownloadItem != null)
			{
				boolean isVisible = this.cancelDownloadItem.isVisible();
				boolean shouldBeVisible = isDownloadable && this.isDownloading(key);
				if (isVisible != shouldBeVisible)
				{
					this.cancelDownloadItem.setVisible(shouldBeVisible);
					requestInvalidation = true;
				}
			}

			if (this.deleteItem != null)
			{
				boolean isVisible = this.deleteItem.isVisible();
				boolean shouldBeVisible = this.audioCacheService.isDownloaded(this.getCurrentUri());
				if (isVisible != shouldBeVisible)
				{
					this.deleteItem.setVisible(shouldBeVisible);
					requestInvalidation = true;
				}
			}

			// One invalidation covers any number of items that changed.
			if (requestInvalidation)
			{
				this.supportInvalidateOptionsMenu();
			}
		}
		else
		{
			// hide menu items
			boolean requestInvalidation = false;

			if (this.downloadItem != null)
			{
				if (this.downloadItem.isVisible())
				{
					this.downloadItem.setVisible(false);
					requestInvalidation = true;
				}
			}

			if (this.cancelDownloadItem != null)
			{
				if (this.cancelDownloadItem.isVisible())
				{
					this.cancelDownloadItem.setVisible(false);
					requestInvalidation = true;
				}
			}

			if (this.deleteItem != null)
			{
				if (this.deleteItem.isVisible())
				{
					this.deleteItem.setVisible(false);
					requestInvalidation = true;
				}
			}

			if (requestInvalidation)
			{
				this.supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * The view is looked up lazily, which is also what enables startBlinking and stopBlinking.
	 */
	private void setCurrentTime(String timeDescription)
	{
		if (this.timeCurrentText == null)
		{
			// lazy init
			this.timeCurrentText = (TextView)findViewById(R.id.time_current);
		}

		if (this.timeCurrentText != null)
		{
			this.timeCurrentText.setText(timeDescription);
		}
	}

	/**
	 * Brings buttons, blinking and status in line with the service after showTrack, using the same
	 * rules as the STATE_CHANGED handler; when the service is not bound nothing changes.
	 */
	private void syncWithService()
	{
		CacheStatus cacheStatus;

		if (this.audioService != null)
		{
			// If the service is on another track or playlist, this episode shows play and stops
			// blinking.
			if (!isActiveTrack())
			{
				updatePlayPauseButtons(false);
				stopBlinking();
				return;
			}
			updatePlayPauseButtons(this.audioService.isPlaying());

			PlaybackState state = this.audioService.getState();
			if (state == PlaybackState.Playing)
			{
				this.bindSeekBar();
				this.stopBlinking();
				// While playing, a cache status such as DOWNLOADED overrides the PLAYING label.
				cacheStatus = this.resolveCacheStatus(this.getCurrentUri(), CacheStatus.PLAYING);
			}
			else if (state == PlaybackState.Paused)
			{
				this.startBlinking();
				cacheStatus = CacheStatus.PAUSED;
			}
			else if (state == PlaybackState.Stopped)
			{
				this.resetSeekBar();
				this.stopBlinking();
				cacheStatus = this.resolveCacheStatus(this.getCurrentUri(), CacheStatus.STOPPED);
			}
			else if (state == PlaybackState.Preparing)
			{
				this.stopBlinking();

				// While preparing, only a remote episode without a cached copy shows "buffering";
				// the method returns without showStatus so the previous label otherwise stays.
				if (this.playlist != null)
				{
					AudioItem current = this.playlist.getItem(this.trackIndex);
					if (current != null)
					{
						if ((current.isRemote()) &&
							((this.audioCacheService == null) ||
							(!this.audioCacheService.isDownloaded(current.uri))))
						{
							this.setStatusMessageText(this.getString(R.string.buffering));
						}
					}
				}

				return;
			}
			else
			{
				// Any other playback state changes nothing beyond the buttons already updated.
				return;
			}

			this.showStatus(cacheStatus);
		}
	}

	private void resetSeekBar()
	{
		// Resets both the bar and the time text; the text resets even when the bar view is
		// missing.
		if (this.seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		if (this.seekBar != null)
		{
			this.seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	private void bindSeekBar()
	{
		// always rebind the seekbar
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		// Without a bar view or a bound service, nothing is done, including no listener change.
		if ((this.seekBar != null) && (this.audioService != null))
		{
			boolean isPlaying =
				(this.playlist != null) &&
				(this.playlist.isSamePlaylist(this.audioService.getPlaylist())) &&
				(this.audioService.currentTrackIndex == this.trackIndex);

			boolean isCurrentTrack = isPlaying;

			// With the service prepared on this track, the bar takes the service's duration as max
			// and its live position; otherwise it shows the position saved in the cache.
			if (this.audioService.isPrepared() && isCurrentTrack)
			{
				// This max comes from the service and replaces the duration times 1000 set in
				// showTrack.
				int seekMax = this.audioService.getDuration();
				this.seekBar.setMax(seekMax);

				int position = this.audioService.getPosition();
				String time = "0:00";
				if (position > 0)
				{
					this.seekBar.setProgress(position);
					time = TimeFormatter.formatTime(position);
				}
				else
				{
					this.seekBar.setProgress(0);
				}

				setCurrentTime(time);

				int durationMillis = this.audioService.getDuration();
				time = (durationMillis > 0) ? TimeFormatter.formatTime(
					durationMillis) : "0:00";
				setTotalTime(time);

				// keep the position updated while playing
				if (this.audioService.isPlaying())
				{
					// Starts the once-a-second progressUpdater loop; it is not started when the
					// service is only paused.
					this.seekBar.postDelayed(this.progressUpdater, 1000L);
				}
			}
			else
			{
				AudioItem item = null;
				if (this.playlist != null)
				{
					item = this.playlist.getItem(this.trackIndex);
				}

				// Without the cache service or a current item, the bar resets to 0 while the time
				// text keeps its value.
				if ((this.audioCacheService != null) && (item != null))
				{
					int progress = this.audioCacheService.getProgress(item.uri);
					if (progress > 0)
					{
						this.seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.formatTime(progress));
					}
					else
					{
						this.seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else
				{
					this.seekBar.setProgress(0);
				}
			}

			// Only user drags act: the service seeks only when it is on this track, and the
			// position is always stored as cache progress so the next PLAY starts there through
			// SEEK_TO. When the audio service is not bound, a drag moves the bar but saves
			// nothing.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// determine match
					if (fromUser)
					{
						if (audioService != null)
						{
							boolean isCurrentTrack = (playlist != null) &&
								(playlist.isSamePlaylist(
									audioService.getPlaylist())) &&
								(audioService.currentTrackIndex == trackIndex);

							// avoid clobbering
							if (isCurrentTrack)
							{
								audioService.seekTo(progress);
							}

							setCurrentTime(TimeFormatter.formatTime(progress));

							if (audioCacheService != null)
							{
								// remember the position
								audioCacheService.setProgress(getCurrentUri(), progress);
							}
						}
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public final void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});

			// Pause is shown only while the service plays this very track.
			boolean isPlayingCurrentTrack = this.audioService.isPlaying() && isCurrentTrack;
			this.updatePlayPauseButtons(isPlayingCurrentTrack);
		}
	}

	/**
	 * Does nothing until setCurrentTime has looked up the time view; otherwise the timer stops and
	 * the text is left visible.
	 */
	private void stopBlinking()
	{
		if ((this.blinkTimer != null) &&
			(this.timeCurrentText != null))
		{
			this.blinkTimer.stop();
			this.timeCurrentText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The text is forced visible so blinking always starts from a shown state.
	 */
	private void startBlinking()
	{
		if ((this.blinkTimer != null) &&
			(this.timeCurrentText != null))
		{
			this.blinkTimer.start();

			// leaves text on as it blinks
			this.timeCurrentText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return this.getString(R.string.Podcast_1586764623_df03d1b4fc_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent class names come from the activity_000_classes array resource.
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Asks navHelper whether the parent is reachable with the "material" key.
		return Podcast_1586764623_df03d1b4fc_Episode.navHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onBackPressed()
	{
		this.finish();
		super.onBackPressed();
	}

	/**
	 * Ids 11 to 19 are the same ones onCreateContextMenu adds, so each case runs only for an entry
	 * that was offered.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent playIntent;
		// Starts as the preferred player type; case 14 replaces it with STREAM and then falls into
		// case 15.
		PlayerType player = this.playerType;

		switch (item.getItemId())
		{
			case 11:
			{
				// download and play
				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(this.trackIndex);
					if (audioItem != null)
					{
						// The request code comes from IdGenerator.next(); Android treats
						// PendingIntents that differ only in extras as the same one when their
						// request codes match.
						int requestCode = IdGenerator.next();
						PendingIntent autoPlayIntent = Podcast_1586764623_df03d1b4fc.buildPlayPendingIntent(
							this, this.playlist, this.trackIndex,
							audioItem.title, requestCode);

						// With the cache service bound, the download call carries the auto-play
						// PendingIntent; otherwise a DOWNLOAD intent carries the URI, AUTOPLAY
						// true and the same PendingIntent.
						if (this.audioCacheService != null)
						{
							this.audioCacheService.download(this.getCurrentUri(), false, true, autoPlayIntent);
						}
						else
						{
							playIntent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null,
													this.getApplicationContext(),
													AudioCacheService.class);
							playIntent.putExtra("com.belrelia.audiobook.extra.FROM_URI", this.getCurrentUri());
							playIntent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", true);
							playIntent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY_INTENT", autoPlayIntent);
							this.startService(playIntent);
						}

						this.getActivityTitleForAnalytics();
					}
				}

				return true;
			}

			case 12:
			{
				// download
				if (this.audioCacheService != null)
				{
					this.audioCacheService.download(this.getCurrentUri(), false);
				}
				else
				{
					// Without a bound cache service, the download request goes as a DOWNLOAD
					// intent with AUTOPLAY false.
					playIntent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null,
											this.getApplicationContext(),
											AudioCacheService.class);
					playIntent.putExtra("com.belrelia.audiobook.extra.FROM_URI", this.getCurrentUri());
					playIntent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", false);
					this.startService(playIntent);
				}

				return true;
			}

			case 13:
			{
				// cancel download
				if (this.audioCacheService != null)
				{
					this.audioCacheService.cancelDownload(this.getCurrentUri());
				}

				return true;
			}

			case 14:
			{
				// stream
				player = PlayerType.STREAM;
			}
			// fall through

			case 15:
			{
				// play
				this.playEpisode(player);
				this.getActivityTitleForAnalytics();
				return true;
			}

			case 16:
			{
				// pause
				boolean isCurrentTrack = this.isActiveTrack();
				if (isCurrentTrack)
				{
					this.pausePlayback();
				}

				return true;
			}

			case 17:
			{
				// stop
				boolean isCurrentTrack = this.isPlaylistActive();

				if (isCurrentTrack)
				{
					Intent stopIntent = new Intent(
						"com.belrelia.audiobook.audio.action.STOP",
						null,
						this.getApplicationContext(),
						AudioService.class);

					startService(stopIntent);
				}

				return true;
			}

			case 18:
			{
				// rewind
				boolean isCurrentTrack = this.isPlaylistActive();

				if (isCurrentTrack)
				{
					this.audioService.seekTo(0);

					if ((this.audioCacheService != null) && (this.playlist != null))
					{
						AudioItem current = this.playlist.getCurrentItem();
						if (current != null)
						{
							this.audioCacheService.setProgress(current.uri, 0);
						}
					}

					if ((this.getSeekBar() != null) &&
						(this.isActiveTrack()))
					{
						// reset UI
						this.seekBar.setProgress(0);
						this.setCurrentTime("0:00");
					}
				}

				return true;
			}

			case 19:
			{
				// delete
				if (this.audioCacheService != null)
				{
					this.audioCacheService.deleteCache(this.getCurrentUri());
				}
				else
				{
					playIntent = new Intent("com.belrelia.audiobook.AudioCache.action.DELETE", null,
											this.getApplicationContext(),
											AudioCacheService.class);
					playIntent.putExtra("com.belrelia.audiobook.extra.FROM_URI", this.getCurrentUri());
					this.startService(playIntent);
				}

				return true;
			}
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

		this.setToolbarTitle(R.string.Podcast_1586764623_df03d1b4fc_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

		if (stub != null)
		{
			// Inflates the episode controls into the stub; NO_ID lets the inflated view keep the
			// id from its own layout, and a null inflation hides the stub.
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (this.playButton == null)
		{
			// lazy init button
			this.playButton = (ImageButton)findViewById(R.id.play);
		}

		if (this.playButton != null)
		{
			this.playButton.setOnClickListener(this.playClickListener);
			// Registering play, pause and the buttons view for context menus makes a long press
			// open onCreateContextMenu.
			this.registerForContextMenu(this.playButton);
		}

		if (this.pauseButton == null)
		{
			// lazy init button
			this.pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (this.pauseButton != null)
		{
			this.pauseButton.setOnClickListener(this.pauseClickListener);
			this.registerForContextMenu(this.pauseButton);
		}

		if (this.buttonsView == null)
		{
			this.buttonsView = findViewById(R.id.buttons);
		}

		if (this.buttonsView != null)
		{
			this.registerForContextMenu(this.buttonsView);
		}

		if (this.themeId == -1)
		{
			// Resolved once per instance from the podcast activity name; showTrack passes it to
			// AppUtils.getActivityName.
			this.themeId = AppUtils.getActivityId(this, "com.belrelia.audiobook.Podcast_1586764623_df03d1b4fc");
		}

		// restore last track
		if (savedInstanceState != null)
		{
			// The saved index is restored here; if the playlist is not yet loaded, onStart loads
			// it from the playlist manager and shows this index.
			this.trackIndex = savedInstanceState.getInt("Track");

			if ((this.playlist != null) && (this.trackIndex != -1))
			{
				// use activity playlist
				this.showTrack(this.trackIndex);
			}
		}

		if ((this.playlist != null) && (this.trackIndex == -1))
		{
			// show the track supplied in the intent
			Intent intent = this.getIntent();

			if (intent != null)
			{
				// show this track
				int track = intent.getIntExtra("TRACK_INDEX", -1);
				// get the playlist reference
				this.playlist = Podcast_1586764623_df03d1b4fc_PlaylistManager.getCurrentPlaylist();

				this.showTrack(track);
			}
		}

		LinearLayout advertsLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		// Ads are loaded into the content ad layout; onDelayedAdLoad repeats this.
		AdLoader.loadAd(this, advertsLayout);

		// Hardware volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 makes applyTint take the colour from the toolbar theme.
		this.applyTint(-1);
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

		// Only the header title is set when the cache service or playlist is missing, so the menu
		// then has no actions.
		if ((this.audioCacheService == null) ||
			(this.playlist == null))
		{
			return;
		}

		AudioItem item = this.playlist.getItem(this.trackIndex);
		// For a remote episode not yet cached, the menu offers download, cancel, stream, pause and
		// stop as they apply; every other episode gets play, pause and stop, and all of them can
		// get rewind and delete.
		if ((item != null) &&
			(item.isRemote()) &&
			(!this.audioCacheService.isDownloaded(this.getCurrentUri())))
		{
			// Both download entries also need canDownload and a status isDownloadable accepts.
			if ((canDownload) && (this.isDownloadable(this.getCurrentUri())))
			{
				// downloadable file

				addMenuItem(
					menu,
					11,
					R.string.audio_context_menu_download_and_play);

				addMenuItem(
					menu,
					12,
					R.string.audio_context_menu_download);
			}

			// Cancel is offered for QUEUED as well as DOWNLOADING.
			if (this.isQueuedOrDownloading(this.getCurrentUri()))
			{
				addMenuItem(
					menu,
					13,
					R.string.audio_context_menu_cancel_download);
			}

			String key = this.getCurrentUri();
			CacheStatus status = (this.audioCacheService != null) ? audioCacheService.getStatus(key) : CacheStatus.NONE;

			// Stream is offered only when the status is none of these five, so it is not offered
			// again while streaming, downloading, downloaded, playing or paused.
			if (  (status == CacheStatus.STREAMING) ||
                (status == CacheStatus.DOWNLOADING) ||
				(status == CacheStatus.DOWNLOADED) ||
				(status == CacheStatus.PLAYING) ||
				(status == CacheStatus.PAUSED))
			{
				// already streaming, downloaded or playing
			}
			else
			{
				addMenuItem(
                        menu,
                        14,
                        R.string.audio_context_menu_stream);
			}

			// Pause needs the service playing this episode; stop also accepts paused.
			if ((this.isActiveTrack()) &&
				((this.audioService.isPlaying())))
			{
				addMenuItem(
					menu,
					16,
					R.string.audio_context_menu_pause);
			}

			if ((this.isActiveTrack()) &&
				((this.audioService.isPlaying() ||
				this.audioService.isPaused())))
			{
				addMenuItem(
					menu,
					17,
					R.string.audio_context_menu_stop);
			}
		}
		else if (this.audioService == null)
		{
			// With no audio service, isActiveTrack is false, so the short-circuit adds play
			// without calling isPlaying on the null service.
			if ((!this.isActiveTrack()) ||
				(!this.audioService.isPlaying()))
			{
				addMenuItem(menu, 15, R.string.audio_context_menu_play);
			}
		}
		else
		{
			if ((!this.isActiveTrack()) ||
				(!this.audioService.isPlaying()))
			{
				addMenuItem(menu, 15, R.string.audio_context_menu_play);
			}

			if ((this.isActiveTrack()) &&
				(this.audioService.isPlaying()))
			{
				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
			}

			if ((this.isActiveTrack()) &&
				((this.audioService.isPlaying() ||
				this.audioService.isPaused())))
			{
				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
		}

		// Rewind is offered whenever the bar shows a position past 0, whatever the service state.
		if ((this.seekBar != null) && (this.seekBar.getProgress() > 0))
		{
			addMenuItem(
				menu,
				18,
				R.string.audio_context_menu_rewind);
		}

		// audioCacheService cannot be null here, because the method returned earlier when it was.
		if (this.audioCacheService.isDownloaded(this.getCurrentUri()))
		{
			addMenuItem(
				menu,
				19,
				R.string.audio_context_menu_delete);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// The items are kept so updateMenuItems and onPrepareOptionsMenu can toggle them later.
		this.gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

		this.downloadItem = menu.findItem(R.id.download);
		this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
		this.deleteItem = menu.findItem(R.id.delete);

		// The share item is shown as an action with its icon when showShare is set, and removed
		// otherwise.
		if (this.showShare)
		{
			MenuItem miShare = menu.findItem(R.id.share);
			if (miShare != null)
			{
				miShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (miShare != null)
				{
					miShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					miShare.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout advertsLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, advertsLayout);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		// A null intent is ignored; otherwise the playlist is refreshed from the manager, keeping
		// the current one when the manager returns null.
		if (intent != null)
		{
			this.setIntent(intent);
			Playlist newPlaylist = Podcast_1586764623_df03d1b4fc_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null)
			{
				this.playlist = newPlaylist;
			}
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

			// Only an explicit TRACK_INDEX switches the shown episode.
			if (trackIndex != -1)
			{
				this.showTrack(trackIndex);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent playIntent;

		switch (item.getItemId())
		{
			// Cancel, delete and download act on the shown episode's URI, falling back to intents
			// where the cache service is not bound.
			case R.id.cancel_download:
			{
				if (this.audioCacheService != null)
				{
					this.audioCacheService.cancelDownload(this.getCurrentUri());
				}

				return true;
			}

			case R.id.delete:
			{
				if (this.audioCacheService != null)
				{
					this.audioCacheService.deleteCache(this.getCurrentUri());
				}
				else
				{
					playIntent = new Intent("com.belrelia.audiobook.AudioCache.action.DELETE", null,
											this.getApplicationContext(),
											AudioCacheService.class);
					playIntent.putExtra("com.belrelia.audiobook.extra.FROM_URI", this.getCurrentUri());
					this.startService(playIntent);
				}

				return true;
			}

			case R.id.download:
			{
				if (this.audioCacheService != null)
				{
					this.audioCacheService.download(this.getCurrentUri(), false);
				}
				else
				{
					playIntent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null,
											this.getApplicationContext(),
											AudioCacheService.class);
					playIntent.putExtra("com.belrelia.audiobook.extra.FROM_URI", this.getCurrentUri());
					playIntent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", false);
					this.startService(playIntent);
				}

				return true;
			}

			case R.id.goto_current_track:
			{
				int messageId;

				// Jumps to the playlist's current index, which follows the service once its
				// playlist instance is shared; otherwise a toast tells whether there is no current
				// track or no playlist.
				if (this.playlist != null)
				{
					int current = this.playlist.getCurrentIndex();

					if (current != -1)
					{
						this.showTrack(current);
						return true;
					}
					else
					{
						messageId = R.string.no_current_track;
					}
				}
				else
				{
					messageId = R.string.error_no_playlist;
				}

				Toast.makeText(
					this,
					messageId,
					Toast.LENGTH_LONG).show();

				return true;
			}

			case R.id.preferences:
			{
				// Opens the podcast preferences; the player type chosen there is read again in
				// onStart.
				playIntent = new Intent(
					this,
					PodcastPreferences.class);
				this.startActivity(playIntent);
				return true;
			}

			case R.id.share:
			{
				// Builds "title (artist, album, date) uri", leaving out missing parts; e.g. title
				// "Ep 5" with artist "Host", album "Show" and a parseable date gives "Ep 5 (Host,
				// Show, <short date>) " followed by the URI.
				String shareUrl = "";
				String title = this.getTitle().toString();

				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(this.trackIndex);
					if (audioItem != null)
					{
						String episodeTitle = audioItem.title;
						String artist = audioItem.artist;
						String album = audioItem.album;
						String itemDate = audioItem.date;

						boolean hasArtist = ((artist != null) && (artist.length() > 0));
						boolean hasAlbum = ((album != null) && (album.length() > 0));
						boolean hasDate = ((itemDate != null) && (itemDate.length() > 0));

						if (hasArtist || hasAlbum || hasDate)
						{
							episodeTitle += " (";
						}

						Date parsedDate;

						if (hasArtist)
						{
							episodeTitle += artist;

							if (hasAlbum)
							{
								episodeTitle += ", ";
								episodeTitle += album;
							}

							if (hasDate)
							{
								// Dates are formatted only when DateParser can parse them, as an
								// abbreviated calendar date rather than the relative time shown on
								// screen.
								parsedDate = DateParser.parse(itemDate);
								if (parsedDate != null)
								{
									episodeTitle +=
										(", " + DateUtils.formatDateTime(
											this, parsedDate.getTime(),
											DateUtils.FORMAT_SHOW_DATE |
											DateUtils.FORMAT_ABBREV_ALL));
								}
							}
						}
						else if (hasAlbum)
						{
							episodeTitle += album;
							if (hasDate)
							{
								parsedDate = DateParser.parse(itemDate);
								if (parsedDate != null)
								{
									episodeTitle +=
										(", " + DateUtils.formatDateTime(
											this, parsedDate.getTime(),
											DateUtils.FORMAT_SHOW_DATE |
											DateUtils.FORMAT_ABBREV_ALL));
								}
							}
						}
						else if (hasDate)
						{
							parsedDate = DateParser.parse(itemDate);
							if (parsedDate != null)
							{
								episodeTitle += DateUtils.formatDateTime(
										this, parsedDate.getTime(),
										DateUtils.FORMAT_SHOW_DATE |
										DateUtils.FORMAT_ABBREV_ALL);
							}
						}

						if (hasArtist || hasAlbum || hasDate)
						{
							episodeTitle += ")";
						}

						shareUrl = episodeTitle + " ";

						shareUrl += audioItem.uri;
					}

					title = shareUrl;
				}

				// The built text is wrapped in the listening_to string and sent as plain text to
				// any app that handles ACTION_SEND.
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, this.getString(R.string.listening_to, title));
				startActivity(shareIntent);
				return true;
			}

			case R.id.stop:
			{
				// Stop, as in the context menu, applies to the service whenever it holds this
				// playlist.
				if (this.isPlaylistActive())
				{
					playIntent = new Intent(
						"com.belrelia.audiobook.audio.action.STOP",
						null,
						this.getApplicationContext(),
						AudioService.class);
					startService(playIntent);
				}

				return true;
			}

			case R.id.rewind:
			{
				// determine if match
				boolean isCurrentTrack = this.isActiveTrack();

				if (isCurrentTrack)
				{
					this.audioService.seekTo(0);

					if ((this.audioCacheService != null) && (this.playlist != null))
					{
						AudioItem current = this.playlist.getCurrentItem();
						if (current != null)
						{
							this.audioCacheService.setProgress(current.uri, 0);
						}
					}

					if ((this.getSeekBar() != null) &&
						(this.isActiveTrack()))
					{
						// reset UI
						this.seekBar.setProgress(0);
						this.setCurrentTime("0:00");
					}
				}

				return true;
			}

			default:
			{
				break;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The goto item is visible when the service holds this playlist and its current index is
		// set and differs from the shown one.
		if (this.gotoCurrentTrackItem != null)
		{
			if ((this.playlist != null) &&
				(this.audioService != null))
			{
				boolean isCurrentTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				int currentIndex = this.playlist.getCurrentIndex();
				this.gotoCurrentTrackItem.setVisible(
					isCurrentTrack &&
					(currentIndex != -1) &&
					(currentIndex != this.trackIndex));
			}
			else
			{
				this.gotoCurrentTrackItem.setVisible(false);
			}
		}

		// The same rules as updateMenuItems, except that cancel is also shown for QUEUED and all
		// three items need canDownload.
		if ((canDownload) &&
			(this.audioCacheService != null) &&
			(this.playlist != null))
		{
			String file = this.getCurrentUri();
			AudioItem item = this.playlist.getItem(this.trackIndex);
			boolean isDownloadable =
				(item != null) &&
				(item.isRemote()) &&
				(!this.audioCacheService.isDownloaded(file));

			if (this.downloadItem != null)
			{
				this.downloadItem.setVisible(isDownloadable && this.isDownloadable(file));
			}

			if (this.cancelDownloadItem != null)
			{
				this.cancelDownloadItem.setVisible(isDownloadable && this.isQueuedOrDownloading(file));
			}

			if (this.deleteItem != null)
			{
				this.deleteItem.setVisible(this.audioCacheService.isDownloaded(this.getCurrentUri()));
			}
		}
		else
		{
			if (this.downloadItem != null)
			{
				this.downloadItem.setVisible(false);
			}

			if (this.cancelDownloadItem != null)
			{
				this.cancelDownloadItem.setVisible(false);
			}

			if (this.deleteItem != null)
			{
				this.deleteItem.setVisible(false);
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
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// remember last track
		outState.putInt("Track", this.trackIndex);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// The playlist comes from the shared playlist manager the first time, or after it was
		// never set.
		if (this.playlist == null)
		{
			this.playlist = Podcast_1586764623_df03d1b4fc_PlaylistManager.getCurrentPlaylist();
		}

		if (this.playlist != null)
		{
			// A known trackIndex from the Bundle or an earlier start wins over the intent's
			// TRACK_INDEX.
			if (this.trackIndex != -1)
			{
				// use activity playlist
				this.showTrack(this.trackIndex);
			}
			else
			{
				// not set
				// try to see if there is one in the intent
				Intent intent = this.getIntent();

				if (intent != null)
				{
					// is there one here?
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

					if (trackIndex != -1)
					{
						this.showTrack(trackIndex);
					}
				}
			}
		}

		this.playerType = PodcastPreferences.getPlayerType(this);

		// bind to services only while this activity is running
		if (!this.audioBound && !this.audioBindPending)
		{
			this.audioBindPending = true;
			Intent playIntent = new Intent(
				"com.belrelia.audiobook.audio.action.START",
				null,
				getApplicationContext(),
				AudioService.class);
			playIntent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
			bindService(playIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
		}

		// bind to services only while this activity is running
		if (!this.cacheBound && !this.cacheBindPending)
		{
			// The cache service is started as well as bound, with BIND_IMPORTANT raising its
			// priority while bound.
			this.cacheBindPending = true;
			Intent playIntent = new Intent(
				"com.belrelia.audiobook.AudioCache.action.START",
				null,
				getApplicationContext(),
				AudioCacheService.class);
			this.startService(playIntent);
			bindService(
				playIntent,
				this.cacheConnection,
				Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else
		{
			// already bound
			if ((this.cacheBound) && (this.audioCacheService != null))
			{
				this.audioCacheService.mergeAndDelete("audio_cache.dat");
				this.audioCacheService.selectCache("Podcast_1586764623_df03d1b4fc_cache.dat");
			}
		}

		// set up BroadcastReceivers
		if (this.audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.belrelia.audiobook.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.belrelia.audiobook.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.belrelia.audiobook.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.belrelia.audiobook.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.audioServiceReceiver = new AudioServiceReceiver();

			if (this.audioServiceReceiver != null)
			{
				this.localBroadcastManager.registerReceiver(
					this.audioServiceReceiver, intentFilter);
			}
		}

		if (this.fileDownloaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
				"com.belrelia.audiobook.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.belrelia.audiobook.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.belrelia.audiobook.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.belrelia.audiobook.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.fileDownloaderReceiver = new FileDownloaderReceiver();

			if (this.fileDownloaderReceiver != null)
			{
				this.localBroadcastManager.registerReceiver(
					this.fileDownloaderReceiver, intentFilter);
			}
		}

		if (this.audioCacheReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
				"com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.audioCacheReceiver = new AudioCacheServiceReceiver();

			if (this.audioCacheReceiver != null)
			{
				this.localBroadcastManager.registerReceiver(
					this.audioCacheReceiver, intentFilter);
			}
		}

		// restore the counter if applicable
		this.bindSeekBar();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// The cache is asked to save before unbinding, while the service reference is still set.
		AudioCacheService.requestSave(this, this.audioCacheService);

		if (this.audioBound || this.audioBindPending)
		{
			// Unbinding also covers a bind still pending, and every flag is cleared so the next
			// onStart binds again.
			unbindService(this.audioConnection);
			this.audioBound = false;
			this.audioBindPending = false;
			this.audioService = null;
		}

		// The cache connection is unbound only once it has connected.
		if (this.cacheBound)
		{
			unbindService(this.cacheConnection);
			cacheBound = false;
			cacheBindPending = false;
			audioCacheService = null;
		}

		// Each receiver is unregistered and nulled so the next onStart registers a fresh one.
		if (this.audioServiceReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(
				this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.fileDownloaderReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
			this.fileDownloaderReceiver = null;
		}

		if (this.audioCacheReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.audioCacheReceiver);
			this.audioCacheReceiver = null;
		}

		// The blink starts again on the next start once the service reconnects paused.
		stopBlinking();
		// Both views are looked up again on the next start, since getSeekBar and showStatus treat
		// null as not yet found.
		this.statusText = null;

		this.seekBar = null;
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int titleTextColor)
	{
		// -1 means no primary colour, so both backgrounds keep their layout colour; the title
		// colour always goes on to applyTint.
		if (primaryColor != -1)
		{
			this.toolbarColor = primaryColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(this.toolbarColor);
			}

			layout = (LinearLayout)findViewById(R.id.episode_header);
			if (layout != null)
			{
				layout.setBackgroundColor(this.toolbarColor);
			}
		}

		applyTint(titleTextColor);
	}

	@Override
	protected void setContentView()
	{
		this.setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Assigned in the constructor, so they exist before onCreate registers listeners or onStart
	 * binds.
	 */
	private ServiceConnection audioConnection;
	private ServiceConnection cacheConnection;
	private PlayClickListener playClickListener;
	private PauseClickListener pauseClickListener;
	private Runnable progressUpdater;

	@SuppressWarnings("synthetic-access")
	final class PauseClickListener implements View.OnClickListener
	{
		private PauseClickListener()
		{
		}

		@Override
		public final void onClick(View v)
		{
			Podcast_1586764623_df03d1b4fc_Episode.this.pausePlayback();
		}
	}

	@SuppressWarnings("synthetic-access")
	final class PlayClickListener implements View.OnClickListener
	{
		private PlayClickListener()
		{
		}

		@Override
		public final void onClick(View v)
		{
			Podcast_1586764623_df03d1b4fc_Episode.this.playEpisode(Podcast_1586764623_df03d1b4fc_Episode.this.playerType);
			Podcast_1586764623_df03d1b4fc_Episode.this.getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each cache event is matched to the shown episode by URI before it touches the status text or
	 * menus; LOADED is matched by cache file name instead.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@SuppressWarnings("synthetic-access")
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// LOADED: a cache file was loaded, so the download menu items may change.
			if ("com.belrelia.audiobook.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.belrelia.audiobook.extra.FILENAME");
				// Only the shared cache file and this podcast's own cache file count.
				if ((filename != null) &&
					((filename.equals("audio_cache.dat")) ||
					(filename.equals("Podcast_1586764623_df03d1b4fc_cache.dat"))))
				{
					updateMenuItems();
				}
			}
			else if ("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String uri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0))
				{
					// determine if match
					if (uri.equals(getCurrentUri()))
					{
						updateMenuItems();
					}
				}
			}
			else if (("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED".equals(action)) ||
				("com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)))
			{
				// file is downloaded
				String uri = intent.getStringExtra(
					"com.belrelia.audiobook.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0))
				{
					// determine if match
					if (uri.equals(getCurrentUri()))
					{
						// When a download completes, or the file was already cached, the progress
						// bar hides and the menus switch from download to delete.
						hideDownloadProgress();
						updateMenuItems();

						showStatus(CacheStatus.DOWNLOADED);

						CacheStatus status = CacheStatus.DOWNLOADED;

						if ((audioCacheService != null) && (playlist != null))
						{
							// keep the playback position with the new status
							int progress = -1;
							if (isActiveTrack())
							{
								progress = audioService.getPosition();
							}

							if (progress != -1)
							{
								audioCacheService.setProgressAndStatus(uri, progress, status);
							}
							else
							{
								audioCacheService.setStatus(uri, status);
							}
						}
					}
				}
			}
			else if ("com.belrelia.audiobook.AudioCache.broadcast.DELETED".equals(action))
			{
				String uri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0))
				{
					// determine if match
					if (uri.equals(getCurrentUri()))
					{
						// The deleted message stays for 4.5 s; then the status is rebuilt from the
						// service: PLAYING or PAUSED when it is so, otherwise the cache status.
						setStatusMessageText(context.getString(R.string.status_deleted));

						if (handler != null)
						{
							handler.postDelayed(new Runnable()
							{
								@Override
								public final void run()
								{
									if (audioService != null)
									{
										if (audioService.isPlaying())
										{
											showStatus(CacheStatus.PLAYING);
										}
										else if (audioService.isPaused())
										{
											showStatus(CacheStatus.PAUSED);
										}
										else if (audioCacheService != null)
										{
											showStatus(audioCacheService.getStatus(getCurrentUri()));
										}
									}
									else if (audioCacheService != null)
									{
										showStatus(audioCacheService.getStatus(getCurrentUri()));
									}

									updateMenuItems();
								}
							}, 4500L);
						}

						// The toast uses the activity as context, not the broadcast context.
						Toast.makeText(
							Podcast_1586764623_df03d1b4fc_Episode.this,
							context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.belrelia.audiobook.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String uri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0))
				{
					// determine if match
					if (uri.equals(getCurrentUri()))
					{
						showStatus(CacheStatus.CANCELLED);
						updateMenuItems();
					}
				}
			}
			else if ("com.belrelia.audiobook.AudioCache.broadcast.ERROR".equals(action))
			{
				String uri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0))
				{
					// determine if match
					if (uri.equals(getCurrentUri()))
					{
						String message = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");
						// A non-empty error message is shown in the error_message format;
						// otherwise the generic ERROR label.
						if ((message != null) && (message.length() > 0))
						{
							setStatusMessageText(context.getString(R.string.error_message, message));
						}
						else
						{
							showStatus(CacheStatus.ERROR);
						}

						updateMenuItems();
					}
				}
			}
			else if ("com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String url = intent.getStringExtra("com.belrelia.audiobook.extra.FILE");
				if ((url != null) && (url.length() > 0))
				{
					// determine if match
					if (url.equals(getCurrentUri()))
					{
						// valid
						String statusString = intent.getStringExtra("com.belrelia.audiobook.extra.STATUS");
						if (statusString != null)
						{
							// valueOf throws for a name that is not a CacheStatus constant.
							CacheStatus status = CacheStatus.valueOf(statusString);
							showStatus(status);

							updateMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Translates the audio service's broadcasts into UI changes for the shown episode, following
	 * the same playback-state rules as syncWithService.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@SuppressWarnings("synthetic-access")
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.belrelia.audiobook.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.belrelia.audiobook.extra.STATE");
				int playerType = intent.getIntExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.belrelia.audiobook.extra.CURRENT_ITEM");

				// determine if match... could be another track URI that is same index
				if ((playerType == 2) &&
					(playlist != null) &&
					(currentItem != null) &&
					(playlist.getCurrentIndex() == trackIndex) &&
					(currentItem.isSameAs(playlist.getCurrentItem())))
				{
					// update UI
					updatePlayPauseButtons(AudioService.PlaybackState.valueOf(
							stateString) == AudioService.PlaybackState.Playing);

					CacheStatus cacheStatus;

					// Each branch parses the same STATE string; valueOf throws for a name that is
					// not a PlaybackState constant.
					if (AudioService.PlaybackState.valueOf(
							stateString) == AudioService.PlaybackState.Playing)
					{
						bindSeekBar();
						stopBlinking();
						cacheStatus = resolveCacheStatus(getCurrentUri(), CacheStatus.PLAYING);
					}
					else if (AudioService.PlaybackState.valueOf(
							stateString) == AudioService.PlaybackState.Paused)
					{
						startBlinking();
						cacheStatus = CacheStatus.PAUSED;
					}
					else if (AudioService.PlaybackState.valueOf(
							stateString) == AudioService.PlaybackState.Stopped)
					{
						resetSeekBar();
						stopBlinking();
						cacheStatus = resolveCacheStatus(getCurrentUri(), CacheStatus.STOPPED);
					}
					else if (AudioService.PlaybackState.valueOf(
							stateString) == AudioService.PlaybackState.Preparing)
					{
						stopBlinking();

						if (playlist != null)
						{
							AudioItem current = playlist.getItem(trackIndex);
							if (current != null)
							{
								if ((current.isRemote()) &&
									((audioCacheService == null) ||
									(!audioCacheService.isDownloaded(current.uri))))
								{
									setStatusMessageText(getString(R.string.buffering));
								}
							}
						}

						// While preparing, a remote episode that is not cached shows "buffering",
						// and the status label is not otherwise replaced.
						return;
					}
					else
					{
						return;
					}

					showStatus(cacheStatus);

					// The goto item is rechecked only on the move to Playing.
					if (AudioService.PlaybackState.valueOf(
							stateString) == AudioService.PlaybackState.Playing)
					{
						updateGotoTrackItem();
					}
				}
				else
				{
					// different track not handled by activity
					resetSeekBar();
					restoreDownloadProgress(getCurrentUri());

					// not for this URI
					updatePlayPauseButtons(false);

					stopBlinking();
				}
			}
			else if ("com.belrelia.audiobook.broadcast.POSITION_CHANGED".equals(action))
			{
				String mrl = intent.getStringExtra("com.belrelia.audiobook.extra.FILE");

				// determine if match... could be another track URI that is same index
				if (Podcast_1586764623_df03d1b4fc_Episode.this.isNowPlaying(mrl))
				{
					int seekPosition = intent.getIntExtra(
						"com.belrelia.audiobook.extra.SEEK_POSITION",
						0);

					// update UI
					if (getSeekBar() != null)
					{
						Podcast_1586764623_df03d1b4fc_Episode.this.seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatTime(seekPosition));
					}

					if (audioCacheService != null)
					{
						audioCacheService.setProgress(mrl, seekPosition);
					}
				}
			}
			else if ("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("com.belrelia.audiobook.broadcast.TRACK_CHANGED".equals(action))
			{
				// redraw if different track
				int requestedTrack = intent.getIntExtra("com.belrelia.audiobook.extra.TRACK_INDEX",
					-1);

				// Follows the service to a new track only when it holds this playlist; e.g. the
				// service advancing from index 3 to 4 while 3 is shown calls showTrack(4).
				if (isPlaylistActive() && requestedTrack != trackIndex)
				{
					Podcast_1586764623_df03d1b4fc_Episode.this.showTrack(requestedTrack);
				}
			}
			else if ("com.belrelia.audiobook.broadcast.ERROR".equals(action))
			{
				// Errors show the ERROR label only while the audio service is bound.
				if (audioService != null)
				{
					showStatus(CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Shows byte-level download progress for the shown episode, and clears it on cancel or error.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@SuppressWarnings("synthetic-access")
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.belrelia.audiobook.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String uri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0))
				{
					// determine if match
					if (uri.equals(getCurrentUri()))
					{
						// valid
						long progress = intent.getLongExtra(
							"com.belrelia.audiobook.extra.PROGRESS_BYTES",
							0);
						long total = intent.getLongExtra(
							"com.belrelia.audiobook.extra.TOTAL_BYTES",
							0);

						// With a known total, the text shows "x of y" and the bar shows the
						// fraction; without one only the byte count is shown.
						if (total > 0)
						{
							setStatusMessageText(TimeFormatter.formatProgress(
									context,
									progress,
									total,
									context.getString(R.string.downloading_x_of_y_bytesize)));

							// Both byte counts go through toProgressUnits so the ProgressBar gets
							// int values, and the bar hides once progress reaches the max.
							int progr = TimeFormatter.toProgressUnits(progress);
							int maxr = TimeFormatter.toProgressUnits(total);

							// update progress
							if (downloadProgress == null)
							{
								// lazy init
								downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
							}

							if (downloadProgress != null)
							{
								downloadProgress.setMax(maxr);
								downloadProgress.setProgress(progr);
								downloadProgress.setVisibility((progr < maxr) ? View.VISIBLE : View.GONE);
							}
						}
						else
						{
							setStatusMessageText(TimeFormatter.formatByteCount(
									context,
									progress,
									context.getString(R.string.downloading_x_bytesize)));
						}

						// Menus are refreshed on each progress event, so cancel appears as soon as
						// the status becomes DOWNLOADING.
						updateMenuItems();
					}
				}
			}
			else if ("com.belrelia.audiobook.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String uri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0))
				{
					// determine if match
					if (uri.equals(getCurrentUri()))
					{
						// A cancelled download shows CANCELLED, hides the bar and lets the
						// download actions return.
						showStatus(CacheStatus.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
			else if ("com.belrelia.audiobook.FileDownloader.broadcast.ERROR".equals(action))
			{
				String uri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0))
				{
					// determine if match
					if (uri.equals(getCurrentUri()))
					{
						String message = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");
						// As in the cache receiver, a non-empty message is shown formatted and
						// otherwise the ERROR label; the progress bar is hidden either way.
						if ((message != null) && (message.length() > 0))
						{
							setStatusMessageText(context.getString(R.string.error_message, message));
						}
						else
						{
							showStatus(CacheStatus.ERROR);
						}

						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	}
}
