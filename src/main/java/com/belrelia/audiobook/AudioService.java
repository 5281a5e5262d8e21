package com.belrelia.audiobook;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.ServiceCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer: from the track's URL, from an asset, from a
 * local file, or from the downloaded copy when the audio cache has one. Screens bind to it
 * through a ServiceBinder, hand it their playlist and send it the play, pause, stop, next and
 * previous actions; it reports by local broadcast and shows a notification with the same
 * controls while it plays.
 */
public class AudioService extends Service
	implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public enum PlaybackState
	{
		Stopped,
		Preparing,
		Playing,
		Paused
	}

	private static final String TAG = "AudioService";

	private static final String ACTION_PREFIX = "com.belrelia.audiobook.audio.action.";
	private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
	private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
	private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
	private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
	private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";

	private static final String BROADCAST_PREFIX = "com.belrelia.audiobook.broadcast.";
	private static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private static final String EXTRA_PREFIX = "com.belrelia.audiobook.extra.";
	private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
	private static final String EXTRA_SEEK_TO = EXTRA_PREFIX + "SEEK_TO";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
	private static final String EXTRA_CURRENT_ITEM = EXTRA_PREFIX + "CURRENT_ITEM";
	private static final String EXTRA_FILE = EXTRA_PREFIX + "FILE";
	private static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
	private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

	private static final String CHANNEL_ID = "audio_playback";
	private static final int NOTIFICATION_ID = 1;
	private static final int POSITION_INTERVAL_MILLIS = 1000;

	/**
	 * The static playlist callbacks post here, so running and the service's fields are touched
	 * only on the main thread.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());
	/** The service while it exists; the playlist managers' static calls reach it on the main thread */
	private static AudioService running;

	public PlaybackState state = PlaybackState.Stopped;
	/** Kind of screen that plays through the service; it comes with the intents and goes out with STATE_CHANGED */
	public int playerType;
	/** Index in the playlist of the track in the player; -1 when none */
	public int currentTrackIndex = -1;

	private Playlist playlist;
	/** The track in the player, or the last one played */
	private AudioItem currentItem;
	private MediaPlayer player;
	private boolean prepared;
	private boolean streaming;
	private int seekOnPrepare;
	private boolean cacheEnabled;
	private AudioCacheService audioCache;
	private LocalBroadcastManager broadcaster;
	private NotificationManager notificationManager;

	/** A track to play once the manager of a playlist the service does not hold has loaded it */
	private String pendingPlaylistId;
	private int pendingTrackIndex;
	private int pendingSeek;

	/**
	 * Reposts itself every second while the state is Playing. setState removes it on every change,
	 * so only one copy runs.
	 */
	private final Runnable positionUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (state == PlaybackState.Playing)
			{
				broadcastPosition(player.getCurrentPosition());
				mainHandler.postDelayed(this, POSITION_INTERVAL_MILLIS);
			}
		}
	};

	private final ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// A host that runs no bound service hands over no binder
			if (binder instanceof ServiceBinder)
				audioCache = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			audioCache = null;
		}
	};

	/**
	 * A playlist manager has loaded playlist from its file. When a play request waits for that
	 * playlist, the service takes it and plays the track asked for; an idle service without a
	 * playlist takes it as well.
	 */
	public static void onPlaylistLoaded(final Playlist playlist)
	{
		// Posted so the service is reached on the main thread, whatever thread the manager calls
		// from.
		mainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (running != null)
					running.playlistLoaded(playlist);
			}
		});
	}

	/**
	 * A playlist manager has made a new version of playlist. A service that holds the old version
	 * without playing it lets it go, so that the next screen to bind hands over the new one.
	 */
	public static void onPlaylistExpanded(final Playlist playlist)
	{
		mainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// Only a stopped service lets go of the playlist; one that is preparing, playing
				// or paused keeps the old version.
				if (running != null && running.state == PlaybackState.Stopped && playlist.isSamePlaylist(running.playlist))
					running.playlist = null;
			}
		});
	}

	private void playlistLoaded(Playlist loaded)
	{
		// A waiting request takes precedence over the idle case. A pending index of -1 means the
		// playlist's own current index, clamped to at least 0.
		if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id))
		{
			pendingPlaylistId = null;
			setPlaylist(loaded);
			play(pendingTrackIndex != -1 ? pendingTrackIndex : Math.max(loaded.getCurrentIndex(), 0), pendingSeek);
		}
		else if (playlist == null || playlist.size() == 0)
		{
			setPlaylist(loaded);
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		running = this;
		broadcaster = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26; earlier versions ignore the channel id
		// given to the builder.
		if (Build.VERSION.SDK_INT >= 26)
		{
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setShowBadge(false);
			notificationManager.createNotificationChannel(channel);
		}
		// Bound for the service's whole life. audioCache stays null until the connection arrives,
		// so every use checks it.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Assumes a non-null intent. Under START_NOT_STICKY the system does not restart the
		// service with a null intent.
		String action = intent.getAction();
		// A missing PLAYER_TYPE keeps the previous value.
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		if (ACTION_PLAY.equals(action))
		{
			handlePlay(intent);
		}
		else if (ACTION_PAUSE.equals(action))
		{
			pause();
		}
		else if (ACTION_STOP.equals(action))
		{
			stopPlayback();
			// Stop also ends the service, while pause keeps it alive so playback can resume.
			stopSelf();
		}
		else if (ACTION_NEXT.equals(action))
		{
			skip(true);
		}
		else if (ACTION_PREVIOUS.equals(action))
		{
			skip(false);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		stopPlayback();
		unbindService(cacheConnection);
		// Cleared only if it still points to this instance, in case a newer service has already
		// set it.
		if (running == this)
			running = null;
		super.onDestroy();
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	/**
	 * Takes newPlaylist as the playlist to play. A new version of the playlist being played keeps
	 * its track playing, and takes the service's current index if it has a current track; another
	 * playlist stops it.
	 */
	public void setPlaylist(Playlist newPlaylist)
	{
		if (newPlaylist == playlist)
			return;
		if (newPlaylist != null && newPlaylist.isSamePlaylist(playlist))
		{
			if (currentItem != null)
			{
				// The index is looked up again because the new version may hold the track at
				// another position.
				currentTrackIndex = newPlaylist.indexOf(currentItem);
				newPlaylist.setCurrentIndex(currentTrackIndex);
			}
		}
		else
		{
			// A different playlist stops playback and forgets the index. currentItem is kept as
			// the last track played.
			stopPlayback();
			currentTrackIndex = -1;
		}
		playlist = newPlaylist;
		if (playlist != null)
			playlist.state = state;
	}

	/** Lets the service play the downloaded copy of a track that the audio cache holds. */
	public void setCacheEnabled(boolean enabled)
	{
		cacheEnabled = enabled;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		if (playlist != null)
			playlist.repeatMode = repeatMode;
	}

	public void setShuffleMode(Playlist.ShuffleMode shuffleMode)
	{
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/** The track in the player, or the last one played; an empty item before the first. */
	public AudioItem getCurrentItem()
	{
		return currentItem != null ? currentItem : AudioItem.empty();
	}

	public PlaybackState getState()
	{
		return state;
	}

	public int getPlayerType()
	{
		return playerType;
	}

	public boolean isPlaying()
	{
		return state == PlaybackState.Playing;
	}

	public boolean isPaused()
	{
		return state == PlaybackState.Paused;
	}

	public boolean isStopped()
	{
		return state == PlaybackState.Stopped;
	}

	/** A track is being prepared, played or paused. */
	public boolean isActive()
	{
		return state != PlaybackState.Stopped;
	}

	/** The player holds a prepared track, so position and duration are known. */
	public boolean isPrepared()
	{
		return prepared;
	}

	/** The active track comes from the network. */
	public boolean isStreaming()
	{
		return isActive() && streaming;
	}

	/** The active track comes from the device: an asset, a local file or a downloaded copy. */
	public boolean isPlayingLocal()
	{
		return isActive() && !streaming;
	}

	/** Position in the track in milliseconds; -1 when no track is prepared. */
	public int getPosition()
	{
		// Returns -1 instead of asking the player, which has no position before it is prepared.
		return prepared ? player.getCurrentPosition() : -1;
	}

	/** Length of the track in milliseconds; -1 when no track is prepared. */
	public int getDuration()
	{
		return prepared ? player.getDuration() : -1;
	}

	/** Moves to millis in the track; a track still preparing starts there. */
	public void seekTo(int millis)
	{
		if (prepared)
		{
			player.seekTo(millis);
			broadcastPosition(millis);
		}
		else
		{
			// onPrepared applies this seek; the next play call overwrites it.
			seekOnPrepare = millis;
		}
	}

	/** Title of the active track, or the no-track text. */
	public String getNowPlayingText()
	{
		if (!isActive())
			return getString(R.string.no_track);
		return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
	}

	public String getPlayAction()
	{
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getNextAction()
	{
		return ACTION_NEXT;
	}

	public String getPreviousAction()
	{
		return ACTION_PREVIOUS;
	}

	/**
	 * Plays the track of TRACK_INDEX (the track in the player when there is none) from SEEK_TO,
	 * or goes on with it when it is paused. A PLAYLIST_ID the service does not hold is first
	 * loaded through PLAYLIST_LOAD_INTENT, the load intent of the playlist's manager.
	 */
	private void handlePlay(Intent intent)
	{
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, 0);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		// A request for a playlist that is not held waits until its manager has loaded it;
		// playlistLoaded then calls play.
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
		{
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			if (loadIntent != null)
			{
				pendingPlaylistId = playlistId;
				pendingTrackIndex = index;
				pendingSeek = seekTo;
				try
				{
					loadIntent.send();
				}
				catch (PendingIntent.CanceledException e)
				{
					Log.w(TAG, "Unable to load the playlist " + playlistId, e);
					// A cancelled load intent drops the waiting request, so a later load of that
					// playlist does not start it.
					pendingPlaylistId = null;
				}
			}
			// Without a load intent the request is dropped, and the playlist already held is not
			// played instead.
			return;
		}
		if (playlist == null)
			return;
		// Without an index, the track in the player is used, else the playlist's current one,
		// clamped to 0 when that is -1.
		if (index == -1)
			index = currentTrackIndex != -1 ? currentTrackIndex : Math.max(playlist.getCurrentIndex(), 0);
		// A paused current track resumes where it stopped and ignores SEEK_TO. A current track
		// that is playing or preparing is left alone.
		if (index == currentTrackIndex && state == PlaybackState.Paused)
		{
			player.start();
			setState(PlaybackState.Playing);
		}
		else if (index != currentTrackIndex || state == PlaybackState.Stopped)
		{
			play(index, seekTo);
		}
	}

	private void play(int index, int seekTo)
	{
		AudioItem item = playlist.getItem(index);
		if (item == null)
			return;
		// The old track is marked STOPPED before the player is swapped, while currentItem still
		// names it.
		if (audioCache != null && currentItem != null && state != PlaybackState.Stopped)
			audioCache.setStatus(currentItem.uri, CacheItem.CacheStatus.STOPPED);
		releasePlayer();
		playlist.setCurrentIndex(index);
		currentTrackIndex = index;
		currentItem = item;
		seekOnPrepare = seekTo;
		// Reset here, because only the last branch, a remote track without a downloaded copy,
		// streams.
		streaming = false;
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try
		{
			if (item.isAsset())
			{
				// Asset paths are relative to the playlist's folder: a folder of "books" and a uri
				// of "ch1.mp3" open "books/ch1.mp3".
				String path = playlist.folder != null && playlist.folder.length() > 0 ? playlist.folder + "/" + item.uri : item.uri;
				AssetFileDescriptor asset = getAssets().openFd(path);
				try
				{
					player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
				}
				finally
				{
					// Closing right after setDataSource is allowed, because the player keeps its
					// own access to the data.
					asset.close();
				}
			}
			else if (item.isRemote() && cacheEnabled && audioCache != null && audioCache.isDownloaded(item.uri))
			{
				// The downloaded copy is used only for remote tracks, and only while caching is
				// enabled and the cache service is bound.
				player.setDataSource(audioCache.getCachePath(item.uri));
			}
			else
			{
				streaming = item.isRemote();
				player.setDataSource(item.uri);
			}
		}
		catch (IOException | RuntimeException e)
		{
			// setDataSource also throws IllegalArgumentException and SecurityException
			Log.w(TAG, "Unable to play " + item.uri, e);
			// fail reports the track that currentItem already names, then stops playback.
			fail();
			return;
		}
		// Broadcast before preparing, so screens learn of the new track even if preparation fails
		// later.
		broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, currentTrackIndex));
		broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
		setState(PlaybackState.Preparing);
		// Returns at once; onPrepared or onError follows later on the main thread.
		player.prepareAsync();
	}

	private void pause()
	{
		if (state == PlaybackState.Playing)
		{
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	/** Plays the next or the previous track of the playlist, from the track in the player. */
	private void skip(boolean forward)
	{
		if (playlist == null)
			return;
		// The playlist's index may have moved since this track started, so it is reset to the
		// track in the player before stepping.
		if (currentTrackIndex != -1)
			playlist.setCurrentIndex(currentTrackIndex);
		if (forward)
			playlist.next(Playlist.AdvanceReason.MANUAL);
		else
			playlist.previous();
		play(playlist.getCurrentIndex(), 0);
	}

	private void stopPlayback()
	{
		releasePlayer();
		// Only a real change is broadcast, so stopping a stopped service sends nothing.
		if (state != PlaybackState.Stopped)
		{
			setState(PlaybackState.Stopped);
			broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
		}
	}

	private void releasePlayer()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
		// prepared is cleared together with the player, so getPosition and getDuration stop
		// querying a released player.
		prepared = false;
	}

	/** Reports that the track in the player cannot be played, and stops. */
	private void fail()
	{
		String name = currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
		broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play, name)));
		stopPlayback();
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		prepared = true;
		// The seek comes before start, so playback begins at the saved position; a position of 0
		// needs no seek.
		if (seekOnPrepare > 0)
			mp.seekTo(seekOnPrepare);
		mp.start();
		setState(PlaybackState.Playing);
	}

	/** Moves on as the playlist's repeat and shuffle modes say; past its end the service stops. */
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		// The index is reset to the finished track first, so next steps from that track even if a
		// screen has moved the index.
		playlist.setCurrentIndex(currentTrackIndex);
		playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED);
		// An index of -1 after next means the playlist has ended under its repeat mode.
		if (playlist.getCurrentIndex() == -1)
		{
			stopPlayback();
			stopSelf();
		}
		else
		{
			play(playlist.getCurrentIndex(), 0);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		Log.w(TAG, "MediaPlayer error " + what + "/" + extra + " on " + currentItem.uri);
		fail();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	private void setState(PlaybackState newState)
	{
		state = newState;
		if (playlist != null)
			playlist.state = newState;
		// The screens show a track's play state from its cache status.
		if (audioCache != null && currentItem != null)
		{
			// Preparing and Paused leave the cache status as it was.
			if (newState == PlaybackState.Playing)
				audioCache.setStatus(currentItem.uri, streaming ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
			else if (newState == PlaybackState.Stopped)
				audioCache.setStatus(currentItem.uri, CacheItem.CacheStatus.STOPPED);
		}
		broadcast(new Intent(BROADCAST_STATE_CHANGED)
				.putExtra(EXTRA_STATE, newState.name())
				.putExtra(EXTRA_PLAYER_TYPE, playerType)
				.putExtra(EXTRA_CURRENT_ITEM, getCurrentItem())
				.putExtra(EXTRA_FILE, getCurrentItem().uri)
				.putExtra(EXTRA_SEEK_POSITION, getPosition()));
		// Removed first, so a repeated Playing never leaves two updaters running.
		mainHandler.removeCallbacks(positionUpdater);
		if (newState == PlaybackState.Playing)
			mainHandler.post(positionUpdater);
		if (newState == PlaybackState.Stopped)
		{
			ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
			notificationManager.cancel(NOTIFICATION_ID);
		}
		else if (newState == PlaybackState.Paused)
		{
			// Leaves the foreground but keeps the notification, now dismissible, with a Play
			// action.
			ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH);
			notificationManager.notify(NOTIFICATION_ID, buildNotification());
		}
		else
		{
			// Preparing and Playing run in the foreground, and startForeground also refreshes the
			// notification.
			startForeground(NOTIFICATION_ID, buildNotification());
		}
	}

	private Notification buildNotification()
	{
		// Preparing counts as playing here, so the notification is ongoing and offers Pause.
		boolean playing = state != PlaybackState.Paused;
		return new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getNowPlayingText())
				.setContentText(playlist != null ? playlist.title : null)
				.setOngoing(playing)
				.addAction(android.R.drawable.ic_media_previous, getString(R.string.playback_previous), actionIntent(ACTION_PREVIOUS))
				.addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
						getString(playing ? R.string.playback_pause : R.string.playback_play),
						actionIntent(playing ? ACTION_PAUSE : ACTION_PLAY))
				.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.playback_stop), actionIntent(ACTION_STOP))
				.addAction(android.R.drawable.ic_media_next, getString(R.string.playback_next), actionIntent(ACTION_NEXT))
				.build();
	}

	/** The action as a PendingIntent to this service, one request code per action. */
	private PendingIntent actionIntent(String action)
	{
		Intent intent = new Intent(action, null, this, AudioService.class);
		// Each action gets its own request code. FLAG_IMMUTABLE is mandatory from API 31 onwards.
		return PendingIntent.getService(this, action.hashCode(), intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	private void broadcastPosition(int millis)
	{
		broadcast(new Intent(BROADCAST_POSITION_CHANGED)
				.putExtra(EXTRA_SEEK_POSITION, millis)
				.putExtra(EXTRA_FILE, getCurrentItem().uri));
	}

	private void broadcast(Intent intent)
	{
		// Receivers' filters must list CATEGORY_DEFAULT, because every category of the intent must
		// appear in the filter.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcaster.sendBroadcast(intent);
	}
}
