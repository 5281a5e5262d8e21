/*
 * Lists a podcast's tracks in a RecyclerView and drives playback through a bound AudioService and
 * downloads through a bound AudioCacheService. onStart binds both services and registers four
 * local broadcast receivers, and onStop saves state, unbinds and unregisters them, so the service
 * fields are only usable between those two calls. The Playlist is either built synchronously from
 * resource arrays in onCreate or delivered by the playlist manager's broadcasts. In both cases it
 * is then pushed into the adapter and, when fitting, into the audio service. A background
 * CacheSyncTask reconciles cache entries with files on storage and with the player's state.
 * Context menu group ids route each row's download, stream, play, pause, stop, rewind, delete,
 * track info and share actions, and track info goes through a wait dialog whose preparation starts
 * a loader that ends in showTrackInfo.
 */
package com.belrelia.audiobook;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The adapter and the context listener call back into this activity through the implemented
 * interfaces, so row clicks, long clicks, episode opening and context menu building all land here.
 */
public class Podcast_1586710093_b7940a45a6 extends AndromoActivity implements View.OnClickListener,
		ContextListener.EpisodeClickListener, ContextListener.ContextMenuBuilder,
		PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterLongClickListener {
	/**
	 * Ids for the deprecated managed dialogs. The wait dialog's preparation starts a loader, and
	 * showTrackInfo later removes it and shows DIALOG_TRACK_INFO.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_WAIT_TRACK_INFO = 3;

	private LocalBroadcastManager localBroadcastManager;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private boolean retainingConfig;

	/**
	 * Refresh action from the options menu. It is null until the menu is built or when the refresh
	 * item was removed, and startRefreshAnimation then defers through startProgressWhenReady.
	 */
	private MenuItem refreshItem;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private AudioCacheService cacheService;
	private CacheSnapshot activeTrackTask;

	private AudioService audioService;

	/**
	 * Holds the most recently started sync task. Each trigger replaces it with a new task, and
	 * onStop cancels the one held here.
	 */
	private CacheSyncTask cacheSyncTask;
	private Playlist playlist;
	/**
	 * autoPlayTrack comes from the "AutoPlayTrack" extra on a fresh start, and -1 means no
	 * request. The service connection or refreshAdapter consumes it, whichever first finds both a
	 * playlist and a service.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack;
	/**
	 * Stays true while the track info dialog should be up. It is saved in the bundle, and both
	 * dialog exits clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
	 * expandable and is restored from the bundle.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when a refresh animation is asked for before the menu item exists, so
	 * onCreateOptionsMenu can start it once the item is found.
	 */
	private boolean startProgressWhenReady;
	private boolean playlistExpandable;
	/**
	 * Carries a ringtone, notification or alarm request across permission dialogs, with -1 meaning
	 * none. Codes 1, 2 and 3 become sound types 1, 2 and 4 when setAsSound is finally called.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private View trackInfoView;
	private int toolbarColor;

	/**
	 * Holds the accent color from AppUtils.getAccentColor, with -1 meaning not yet fetched, and is
	 * passed to AppUtils.getAppName when building share text.
	 */
	int fallbackIcon;

	/**
	 * Text for the track info dialog rows. showTrackInfo fills these fields, the bundle restores
	 * them, and onPrepareDialog hides any row whose value is null or empty.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	int trackInfoScrollY;
	/**
	 * Last text passed to showTrackTitle. It is saved so that onCreate can put the same text back
	 * after recreation.
	 */
	private String statusText;
	/**
	 * The item whose info is being fetched. If it is non-null in a restored bundle, onCreate
	 * treats a fetch as in progress and loads the playlist with no maximum age.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoLoader;
	/**
	 * Compared against a live stream's uri by isNewBadResponse, and carried through the saved
	 * instance state under "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * Static switch that gates the download entries in buildContextMenu for every instance.
	 */
	private static boolean downloadEnabled = true;
	private static ParentActivityChecker parentChecker = new ParentActivityChecker();

	/**
	 * audioBindRequested stops onStart from issuing a second bindService while a bind is still
	 * pending. onStop clears both flags after unbinding.
	 */
	private boolean audioBound;
	private boolean audioBindRequested;

	/**
	 * These flags gate the ringtone, notification, alarm and share context actions (groups 1 to
	 * 4). showShareAction decides whether the share menu item stays in the menu.
	 */
	private boolean ringtoneEnabled;
	private boolean notificationEnabled;
	private boolean alarmEnabled;
	private boolean shareEnabled;
	private boolean showShareAction;

	private PlayerType playerMode;
	/**
	 * cacheStarted stops onStart from starting and binding the cache service twice. onStop resets
	 * it together with cacheBound.
	 */
	private boolean cacheBound;
	private boolean cacheStarted;
	private boolean blinkVisible;
	/**
	 * Created in the constructor, so it posts to the looper of the thread that builds the
	 * activity. Dialog work posted here therefore runs there.
	 */
	private final Handler handler;
	/**
	 * Display rotation recorded at the end of onCreate, with -1 until it is read.
	 */
	private int lastRotation;

	private int unsetFlags;
	private int unsetFlagsAlt;
	/**
	 * A single reused Toast, so a quick run of shuffle or repeat changes replaces the visible
	 * message instead of queuing several.
	 */
	private Toast toast;

	/**
	 * Wraps buildPlayIntent in a service PendingIntent. PendingIntents whose intents differ only
	 * in extras match each other, so callers pass a fresh requestCode to keep each one separate.
	 * With flags 0, a matching existing PendingIntent is reused with its old extras.
	 */
	static PendingIntent buildPlayPendingIntent(Context appContext, Playlist playlist, int trackIndex, String title,
			int requestCode) {
		Intent playIntent = buildPlayIntent(appContext, playlist, trackIndex, title);

		return PendingIntent.getService(appContext, requestCode, playIntent, 0);
	}

	/**
	 * Builds a PLAY intent for AudioService that carries the track index, player type 2 (the same
	 * value this activity sets everywhere), the playlist id when there is one, the manager's prefs
	 * prefix and a non-empty title. It also carries a nested PendingIntent that asks the playlist
	 * manager to load the saved playlist file.
	 */
	private static Intent buildPlayIntent(Context appContext, Playlist playlist, int trackIndex, String title) {
		Intent playIntent = new Intent("com.belrelia.audiobook.audio.action.PLAY", null, appContext, AudioService.class);

		playIntent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", trackIndex);
		playIntent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);

		if (playlist != null)
			playIntent.putExtra("com.belrelia.audiobook.extra.PLAYLIST_ID", playlist.id);

		String managerPrefix = Podcast_1586710093_b7940a45a6_PlaylistManager.prefsName();

		playIntent.putExtra("com.belrelia.audiobook.extra.PLAYLIST_MANAGER_PREFIX", managerPrefix);

		if (title != null && !title.isEmpty())
			playIntent.putExtra("com.belrelia.audiobook.extra.TITLE", title);

		Intent loadPlaylistIntent = Podcast_1586710093_b7940a45a6_PlaylistManager.buildLoadIntent(appContext,
				"Podcast_1586710093_b7940a45a6_playlist.json");
		// The nested intent gets its own id from IdGenerator.next(), so it does not match earlier
		// load intents created the same way.
		PendingIntent playlistLoadIntent = PendingIntent.getService(appContext, IdGenerator.next(), loadPlaylistIntent, 0);

		playIntent.putExtra("com.belrelia.audiobook.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);

		return playIntent;
	}

	/**
	 * Every index and request field starts at -1 as its "none" value. The player mode starts as
	 * STREAM until onStart reads the preference.
	 */
	public Podcast_1586710093_b7940a45a6() {
		lastRotation = -1;
		fallbackIcon = -1;
		pendingRequestCode = -1;
		pendingTrackIndex = -1;

		autoPlayTrack = -1;
		playerMode = PlayerType.STREAM;
		toast = null;

		unsetFlags = -536870913;
		unsetFlagsAlt = -536870913;

		handler = new Handler();
	}

	/**
	 * On connect, the service is resolved through binder.serviceRef and the bound flag is set. The
	 * two playlists are reconciled only when both this activity's playlist and the service exist.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder;
			binder = (ServiceBinder) service;

			AudioService audioService;
			audioService = (AudioService) binder.serviceRef.get();
			Podcast_1586710093_b7940a45a6.this.audioService = audioService;

			Podcast_1586710093_b7940a45a6.this.audioBound = true;

			if (playlist != null && audioService != null) {
				// Get the Playlist being used in AudioService.
				Playlist servicePlaylist = audioService.getPlaylist();

				// There are three cases. If the service has no tracks, it takes our playlist. If
				// it holds the same playlist, we adopt the service's instance so both share one
				// object, and refresh the adapter. If it holds a different playlist, the service
				// is left alone.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// AudioService has no tracks, so give it our Playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);
				} else {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// AudioService and this activity are using the same Playlist.
						// OK to update our Playlist reference and refresh the adapter.
						playlist = servicePlaylist;

						audioService.playerType = 2;
						audioService.setCacheEnabled(true);

						PlaylistAdapter adapter;
						adapter = ((PlaylistAdapter) recyclerView.getAdapter());

						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
						// Math.max turns a negative duration into a maximum of 0, so the seek bar
						// never gets a negative range.
						if (seekBar != null)
							seekBar.setMax(Math.max(audioService.getDuration(), 0));
					}
				}

				// Check if cache is ready for querying.
				cacheSyncTask = new CacheSyncTask();

				if (cacheSyncTask != null)
					cacheSyncTask.execute(new Void[0]);

				// An explicit track index takes priority over the pending flag. Both are cleared
				// so that a later rebind does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1; // Done.
					autoPlayPending = false;
				} else {
					if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}

			// The menu is rebuilt so that the goto-current-track item reflects the new binding.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared here, and the audioService reference stays set until
			// onDestroy.
			audioBound = false;
		}
	};

	/**
	 * The shared cache file is merged in before the per-podcast cache file is selected. The same
	 * pair of calls runs again in onStart when the service is already bound.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;

			// Reload the cache from file.
			cacheService.mergeAndDelete("audio_cache.dat");
			cacheService.selectCache("Podcast_1586710093_b7940a45a6_cache.dat");

			if (audioService != null) {
				if (playlist != null) {
					// If the current playlist is being used in AudioService, need to tell it to update
					// the cache so that it is using this fresh one.
					Playlist servicePlaylist = audioService.getPlaylist();

					// setCacheEnabled is turned on only when the service is playing this
					// activity's playlist.
					if (playlist.isSamePlaylist(servicePlaylist))
						audioService.setCacheEnabled(true);
				}
			}

			PlaylistAdapter adapter;
			adapter = ((PlaylistAdapter) recyclerView.getAdapter());

			if (adapter != null)
				adapter.setCache(cacheService);

			// A sync runs here because any earlier sync found cacheService null and did nothing.
			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null)
				cacheSyncTask.execute(new Void[0]);
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Dropping the cache from the adapter keeps rows from querying a service that is gone.
			cacheBound = false;
			activeTrackTask = null;

			PlaylistAdapter adapter;
			adapter = ((PlaylistAdapter) recyclerView.getAdapter());

			if (adapter != null)
				adapter.setCache(null);
		}
	};

	// Toggles the visibility of the current time text.
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Visibility follows the flag before it flips. For example, false hides the text and
			// sets the flag to true, so the next run shows it again.
			if (currentTimeView != null) {
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);

				blinkVisible = !blinkVisible;
			}
		}
	});

	// Updates the seek bar and current time once a second while playing.
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();

					// A position of -1 still reaches the seek bar unchanged, but the time text
					// shows "0:00" instead of a formatted value.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					// The runnable reposts itself on the seek bar every 1000 ms only while the
					// service reports playing, so it stops after pause or stop until something
					// posts it again.
					if (audioService.isPlaying())
						seekBar.postDelayed(Podcast_1586710093_b7940a45a6.this.progressUpdater, 1000L);
				}
			}
		}
	};

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				// Only react while this playlist is the one in AudioService.
				return;
			}

			// After a state change, the seek bar's maximum is refreshed and a sync runs, so the
			// cache statuses shown in rows follow the player.
			if ("com.belrelia.audiobook.broadcast.STATE_CHANGED".equals(action)) {
				String playbackState = intent.getStringExtra("com.belrelia.audiobook.extra.STATE");
				int playerType = intent.getIntExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 0);
				if (seekBar != null)
					seekBar.setMax(Math.max(audioService.getDuration(), 0));

				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null)
					cacheSyncTask.execute(new Void[0]);
			} else if ("com.belrelia.audiobook.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.belrelia.audiobook.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPosition);

					setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
				}
			} else if ("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Ignored.
			} else if ("com.belrelia.audiobook.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.belrelia.audiobook.broadcast.ERROR".equals(action)) {
				// showTrackTitle also stores the message in statusText, so an error remains
				// visible after the activity is recreated.
				String errorMessage = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");

				if (errorMessage != null)
					showTrackTitle(errorMessage);
			}
		}
	};

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.belrelia.audiobook.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.belrelia.audiobook.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// A cache status change redraws every row, because the intent does not say which track
			// changed.
			if ("com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView recyclerView = Podcast_1586710093_b7940a45a6.this.recyclerView;
				RecyclerView.Adapter audioAdapter = recyclerView.getAdapter();

				if (audioAdapter != null)
					audioAdapter.notifyDataSetChanged();
			} else if ("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromFile = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");

				if (fromFile != null && fromFile.length() > 0) {
					if (playlist != null) {
						playlist.indexOfUri(fromFile);
					}
				}
			} else if ("com.belrelia.audiobook.AudioCache.broadcast.DELETED".equals(action)) {
				String fromFile = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");

				if (fromFile != null && fromFile.length() > 0) {
					if (playlist != null) {
						int index = playlist.indexOfUri(fromFile);

						// The toast appears only when the deleted file belongs to the current
						// playlist. Deletions of other podcasts' files pass silently.
						if (index != -1) {
							// The deleted file is referred to by the current playlist.
							Toast.makeText(Podcast_1586710093_b7940a45a6.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
						}
					}
				}
			} else if ("com.belrelia.audiobook.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.belrelia.audiobook.extra.FILENAME");

				// Only the shared file and this podcast's cache file count. Loading one of them
				// triggers a sync and a full redraw.
				if (filename != null && (filename.equals("audio_cache.dat")
						|| filename.equals("Podcast_1586710093_b7940a45a6_cache.dat"))) {
					// The cache file has been loaded. Need to update status of items in the current
					// playlist.

					cacheSyncTask = new CacheSyncTask();
					if (cacheSyncTask != null)
						cacheSyncTask.execute(new Void[0]);

					RecyclerView recyclerView = Podcast_1586710093_b7940a45a6.this.recyclerView;
					RecyclerView.Adapter audioAdapter = recyclerView.getAdapter();

					if (audioAdapter != null)
						audioAdapter.notifyDataSetChanged();
				}
			} else if ("com.belrelia.audiobook.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.belrelia.audiobook.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");

				// Error toasts appear only for a non-empty message.
				if (errorMessage != null && errorMessage.length() > 0)
					Toast.makeText(Podcast_1586710093_b7940a45a6.this, errorMessage, Toast.LENGTH_LONG).show();
			}
		}
	};

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.belrelia.audiobook.Podcast_1586710093_b7940a45a6.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// resumePlaying is computed before the playlist field is replaced. It is true when
				// the service holds no playlist or holds the same playlist as the old one.
				boolean resumePlaying;

				if (audioService == null)
					resumePlaying = false;
				else {
					Playlist servicePlaylist = audioService.getPlaylist();

					if (servicePlaylist == null) {
						resumePlaying = true;
					} else {
						if (servicePlaylist.isSamePlaylist(playlist))
							resumePlaying = true;
						else
							resumePlaying = false;
					}
				}

				// Repeat is reset to OFF. Shuffle is carried over through getShuffleMode, which
				// reads the old playlist first, then the service.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Podcast_1586710093_b7940a45a6_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist == null) {
					// No change, carry on.
				} else {
					// Update our playlist.
					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// syncServicePlaylist runs before refreshAdapter, so a new playlist already
					// carries the service's current index and state when the rows are built.
					syncServicePlaylist(playlist);

					refreshAdapter();

					savePlaylist();

					// resumePlaying can only be true when audioService is non-null, so no extra
					// null check is needed here.
					if (resumePlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);
					}

					supportInvalidateOptionsMenu();
				}
			} else if ("com.belrelia.audiobook.Podcast_1586710093_b7940a45a6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// When no saved playlist could be loaded, the playlist is rebuilt from the
				// resource arrays through the manager's expand action.
				expandPlaylist();
			} else if ("com.belrelia.audiobook.Podcast_1586710093_b7940a45a6.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same handling as PLAYLIST_LOADED, with two differences: there is no savePlaylist
				// call, because expandPlaylist already asks for a save after expanding, and the
				// refresh animation stops at the end.
				boolean resumePlaying;

				if (audioService == null)
					resumePlaying = false;
				else {
					Playlist servicePlaylist = audioService.getPlaylist();

					if (servicePlaylist == null) {
						resumePlaying = true;
					} else {
						if (servicePlaylist.isSamePlaylist(playlist))
							resumePlaying = true;
						else
							resumePlaying = false;
					}
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Podcast_1586710093_b7940a45a6_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist == null) {
					// No change, carry on.
				} else {
					// Update our playlist.
					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();

					if (resumePlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);
					}

					supportInvalidateOptionsMenu();
				}

				stopRefreshAnimation();
			} else if ("com.belrelia.audiobook.Podcast_1586710093_b7940a45a6.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.belrelia.audiobook.Podcast_1586710093_b7940a45a6.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String serverStatus = intent.getStringExtra("com.belrelia.audiobook.PlaylistManager.extra.STATUS");

				if (serverStatus != null) {
					// valueOf throws IllegalArgumentException for a status name that is not in
					// PlaylistStatus. Only ERROR_EXPANDING stops the animation.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(serverStatus);

					if (playlistStatus == PlaylistStatus.ERROR_EXPANDING)
						stopRefreshAnimation();
				}
			}
		}
	};

	@Override
	public void onClick(View view) {
		if (view == null)
			return;

		int viewId = view.getId();

		// Play hands the playlist to the service and starts at the playlist's current index, or at
		// 0 when there is no playlist. Nothing happens while the service is unbound.
		if (viewId == R.id.play) {
			if (audioService == null) {
			} else {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = (playlist == null ? 0 : playlist.getCurrentIndex());

				intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);

				startService(intent);

				String eventName = getAnalyticsEventName();
				String activityTitle = getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.prev) {
			// Previous and Next go to the service only while it holds this playlist. Otherwise
			// only the local index moves and the rows are redrawn.
			if (isPlayingThisPlaylist()) {
				// We are playing and will be at a previous track, so don't affect the display.
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
				return;
			} else {
				// This playlist is not playing, so we can affect its display.
				if (playlist == null) {
					Toast.makeText(Podcast_1586710093_b7940a45a6.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				} else {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		} else if (viewId == R.id.next) {
			if (isPlayingThisPlaylist()) {
				// We are playing and will be at the next track, so don't affect the display.
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
				return;
			} else {
				// This playlist is not playing, so we can affect its display.
				if (playlist == null) {
					Toast.makeText(Podcast_1586710093_b7940a45a6.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				} else {
					playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		} else if (viewId == R.id.indicator_shuffle) {
			String shuffleMessage;

			// Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from whatever
			// getShuffleMode reports.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				shuffleMessage = getString(R.string.audio_shuffle_is_on);
				setShuffleMode(shuffleMode, shuffleMessage);
			} else {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				shuffleMessage = getString(R.string.audio_shuffle_is_off);
				setShuffleMode(shuffleMode, shuffleMessage);
			}

		} else if (viewId == R.id.indicator_repeat) {
			String repeatMessage;

			// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, and a missing playlist counts as
			// OFF.
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

			switch(repeatMode) {
			case OFF: {
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				repeatMessage = getString(R.string.repeating_current_song);
				setRepeatMode(repeatMode, repeatMessage);
				break;
			}
			case ONE_TRACK: {
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				repeatMessage = getString(R.string.repeating_all_songs);
				setRepeatMode(repeatMode, repeatMessage);
				return;
			}
			case ALL_TRACKS: {
				repeatMode = Playlist.RepeatMode.OFF;
				repeatMessage = getString(R.string.repeat_is_off);
				setRepeatMode(repeatMode, repeatMessage);
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * Negative indexes are ignored. The playlist is stored through the manager's
	 * setCurrentPlaylist before the episode activity is launched through
	 * AdLoader.showInterstitial.
	 */
	@Override
	public void openEpisode(int trackIndex) {
		// Ignore invalid track index.
		if (trackIndex < 0)
			return;

		Intent intent;
		intent = new Intent(this, Podcast_1586710093_b7940a45a6_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", trackIndex);

		Podcast_1586710093_b7940a45a6_PlaylistManager.setCurrentPlaylist(playlist);

		AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
	}

	@Override 
	public void buildContextMenu(ContextMenu menu, int trackIndex) {
		// No menu is built for a missing playlist or an index outside it.
		if (playlist == null || !playlist.isValidIndex(trackIndex))
			return;

		AudioItem audioItem = playlist.getItem(trackIndex);

		if (audioItem != null)
			menu.setHeaderTitle(audioItem.title);
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Cache-dependent entries need a bound cache service. Without one only the track info and
		// share entries can appear.
		if (cacheService != null) {
			boolean isCurrentTrack = true;

			// This branch covers remote, non-live items that are not downloaded yet. Local files,
			// live streams and downloaded items take the else branch, which relies on
			// playlist.state.
			if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()
					&& !cacheService.isDownloaded(audioItem.uri)) {
				if (downloadEnabled) {
					String audioFilename = audioItem.uri;
					boolean downloadable;

					if (cacheService == null) {
						downloadable = false;
					} else {
						CacheItem.CacheStatus cacheStatus = cacheService.getStatus(audioFilename);

						// Download is offered unless the item is already QUEUED, DOWNLOADING,
						// DOWNLOADED or PLAYING. Download-and-play is also left out while the item
						// is STREAMING.
						if (cacheStatus == CacheItem.CacheStatus.QUEUED
								|| cacheStatus == CacheItem.CacheStatus.DOWNLOADING
								|| cacheStatus == CacheItem.CacheStatus.DOWNLOADED
								|| cacheStatus == CacheItem.CacheStatus.PLAYING) {
							downloadable = false;
						} else {
							downloadable = true;
						}
					}

					if (downloadable) {
						if (cacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
							menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
						}

						menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
					}
				}

				String audioFilename = audioItem.uri;
				boolean clearableDownload;

				// Cancel is offered only while the status is DOWNLOADING.
				if (cacheService == null)
					clearableDownload = false;
				else if (cacheService.getStatus(audioFilename) == CacheItem.CacheStatus.DOWNLOADING)
					clearableDownload = true;
				else
					clearableDownload = false;

				if (clearableDownload)
					menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);

				String streamLink = audioItem.uri;
				boolean streamable;

				if (cacheService == null) {
					streamable = false;
				} else {
					CacheItem.CacheStatus cacheStatus = cacheService.getStatus(streamLink);

					// Stream is offered unless the item is already streaming, downloading,
					// downloaded or playing.
					if (cacheStatus == CacheItem.CacheStatus.STREAMING
							|| cacheStatus == CacheItem.CacheStatus.DOWNLOADING
							|| cacheStatus == CacheItem.CacheStatus.DOWNLOADED
							|| cacheStatus == CacheItem.CacheStatus.PLAYING) {
						streamable = false;
					} else {
						streamable = true;
					}
				}

				if (streamable)
					menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);

				// isCurrentTrack stays true only when the service holds this playlist and
				// trackIndex is its current index.
				if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(trackIndex))
					isCurrentTrack = false;

				if (isCurrentTrack && audioService.isPlaying())
					menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);

				// Stop and rewind need the current track to be playing or paused, and rewind also
				// needs a position above 0. For any other track, rewind appears when the cache
				// holds saved progress above 0.
				if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
					menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);

					if (audioService != null && audioService.getPosition() > 0)
						menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
				} else if (cacheService.getProgress(audioItem.uri) > 0) {
					menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
				}
			} else {
				if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(trackIndex))
					isCurrentTrack = false;

				AudioService.PlaybackState playbackState = playlist.state;

				// Play is offered unless this row is the current track and is already in the
				// Playing state.
				if (!isCurrentTrack || playbackState != AudioService.PlaybackState.Playing)
					menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);

				if (isCurrentTrack) {
					if (playbackState == AudioService.PlaybackState.Playing
							|| playbackState == AudioService.PlaybackState.Preparing)
						menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);

					// Stop is offered for the current track in any state except Stopped. Pause is
					// offered only while it is Playing or Preparing.
					if (playbackState != AudioService.PlaybackState.Stopped)
						menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);

					if (audioService != null && audioService.getPosition() > 0)
						menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
				} else if (cacheService.getProgress(audioItem.uri) > 0) {
					menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
				}

				// Delete appears only for items the cache reports as downloaded.
				if (audioItem != null && cacheService.isDownloaded(audioItem.uri)) {
					// Make available for deletion.
					menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
				}
			}
		}

		// Group ids 4, 6 and 11 to 19 here must match the switch in onContextItemSelected, and the
		// item id carries the track index.
		menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);

		// Share stays last so it comes after the track info entry in the menu.
		if (shareEnabled) {
			menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1586710093_b7940a45a6_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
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
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Whether the parent screen can be reached is decided by the static checker with the
		// "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
		// Request 50 comes from the write-settings screen opened by
		// saveWithWriteSettingsPermission. The result code is not read. canWriteSettings is
		// checked again, and on success the storage-permission step resumes with the saved code
		// and index.
		if (requestCode == 50) {
			if (canWriteSettings() == false) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			} else {
				if (pendingRequestCode != -1) {
					if (pendingTrackIndex != -1)
						saveToStorageWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, resultIntent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int optionId = item.getItemId();

		// Every entry added by buildContextMenu uses the track index as its item id, so -1 means
		// the item is not one of this activity's entries.
		if (optionId == -1)
			return super.onContextItemSelected(item);

		int itemGroupId = item.getGroupId();
		AudioItem audioItem;

		Intent serviceIntent;

		// Track info only records the item and shows the wait dialog. The fetch itself starts in
		// onPrepareDialog.
		if (itemGroupId == 6) {
			// Show track information.
			if (playlist != null) {
				audioItem = playlist.getItem(optionId);

				if (audioItem != null) {
					pendingTrackItem = audioItem;
					showDialog(DIALOG_WAIT_TRACK_INFO);
				}
			}

			return true;
		}

		switch(itemGroupId) {
		case 1:
			// Groups 1 to 3 need write-settings access first. If it is missing, the system
			// settings screen comes first and onActivityResult continues the flow.
			if (ringtoneEnabled) {
				if (canWriteSettings())
					saveToStorageWithPermission(1, optionId);
				else
					saveWithWriteSettingsPermission(1, optionId);
			}
			break;
		case 2:
			if (notificationEnabled) {
				if (canWriteSettings())
					saveToStorageWithPermission(2, optionId);
				else
					saveWithWriteSettingsPermission(2, optionId);
			}
			break;
		case 3:
			if (alarmEnabled) {
				if (canWriteSettings())
					saveToStorageWithPermission(3, optionId);
				else
					saveWithWriteSettingsPermission(3, optionId);
			}
			break;
		case 4:
			if (shareEnabled) {
				Intent shareIntent = null;

				if (playlist == null) {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				} else {
					audioItem = playlist.getItem(optionId);

					if (audioItem == null) {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					} else {
						String trackDescription = describeTrack(audioItem);

						if (trackDescription.length() == 0) {
							trackDescription = getString(R.string.listening_to,
									AppUtils.getAppName(this, fallbackIcon));
						}

						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
					}
				}

				if (shareIntent != null)
					startActivity(shareIntent);
			}
			break;
		case 11:
			if (playlist != null) {
				audioItem = playlist.getItem(optionId);

				if (audioItem != null && audioItem.isRemote() && audioItem.type.isLiveStream() == false) {
					// A fresh request code keeps this autoplay PendingIntent from matching one
					// made for another track.
					int noCacheRequestCode = IdGenerator.next();
					PendingIntent autoPlayPendingIntent = buildPlayPendingIntent(this, playlist, optionId,
							audioItem.title, noCacheRequestCode);

					if (autoPlayPendingIntent == null) {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					} else {
						// A bound cache service gets a direct call. Otherwise the same download
						// with autoplay is requested by starting the service with a DOWNLOAD
						// intent.
						if (cacheService != null) {
							cacheService.download(audioItem.uri, false, true, autoPlayPendingIntent);
						} else {
							serviceIntent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.belrelia.audiobook.extra.FROM_URI", audioItem.uri);
							serviceIntent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", true);
							serviceIntent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);

							startService(serviceIntent);
						}

						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
			}
			break;
		case 12:
			if (playlist != null) {
				audioItem = playlist.getItem(optionId);

				if (audioItem != null && audioItem.isRemote() && audioItem.type.isLiveStream() == false) {
					if (cacheService == null) {
						serviceIntent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						serviceIntent.putExtra("com.belrelia.audiobook.extra.FROM_URI", audioItem.uri);
						serviceIntent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", false);

						startService(serviceIntent);
					} else {
						cacheService.download(audioItem.uri, false);
					}
				}
			}
			break;
		case 13:
			if (playlist != null && cacheService != null) {
				audioItem = playlist.getItem(optionId);

				if (audioItem != null)
					cacheService.cancelDownload(audioItem.uri);
			}
			break;
		case 14:
		case 15:
			// Stream and play both go through playTrack, which passes the stored cache progress
			// along as a seek target.
			playTrack(optionId);

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		case 16:
			if (audioService != null && playlist != null) {
				// Pause and stop act only on the service's current track of this playlist, and
				// other rows do nothing.
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(optionId)) {
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);

					serviceIntent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(serviceIntent);
				}
			}
			break;
		case 17:
			if (audioService != null && playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(optionId)) {
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);

					serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			break;
		case 18:
			if (audioService != null && playlist != null) {
				// Rewind seeks the service to 0 when the row is the one playing. Otherwise it only
				// resets the stored progress in the cache. The rows are redrawn when either
				// happened.
				boolean updated = false;

				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(optionId)) {
					// Service is playing this playlist.
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);

					audioService.seekTo(0);

					// Update the cache.
					if (cacheService != null)
						cacheService.setProgress(playlist.getUri(optionId), 0);

					updated = true;
				} else if (cacheService != null) {
					// Service is playing another playlist, so update the cache manually.
					cacheService.setProgress(playlist.getUri(optionId), 0);
					updated = true;
				}

				if (updated) {
					// Refresh list.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;
		case 19:
			if (playlist != null) {
				audioItem = playlist.getItem(optionId);

				if (audioItem != null) {
					if (cacheService == null) {
						serviceIntent = new Intent("com.belrelia.audiobook.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						serviceIntent.putExtra("com.belrelia.audiobook.extra.FROM_URI", audioItem.uri);

						startService(serviceIntent);
					} else {
						cacheService.deleteCache(audioItem.uri);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1586710093_b7940a45a6_activity_title);

		// Fixed size lets RecyclerView skip relayout when only the adapter's contents change.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (fallbackIcon == -1)
			fallbackIcon = AppUtils.getAccentColor(this);

		boolean gettingTrackInfo = false;

		if (savedInstanceState != null) {
			// State restored from the bundle must be in place before the playlist branch below,
			// which reads showingTrackInfo and gettingTrackInfo.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingTrackItem != null)
				gettingTrackInfo = true;

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null)
				showTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		// The AutoPlayTrack extra is read only on a fresh start, so recreating the activity does
		// not start playback again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// No shown path in this activity sets autoPlayPending to true after this line.
		autoPlayPending = false;

		// Unless the playlist manager is already loading or expanding one, the playlist is either
		// loaded or expanded (when expandable) or built synchronously from the bundled resource
		// arrays. Only the synchronous path fills the adapter before onCreate returns.
		if (!Podcast_1586710093_b7940a45a6_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1586710093_b7940a45a6_track_types,
					R.array.Podcast_1586710093_b7940a45a6_track_files);

			if (playlistExpandable) {
				// The saved playlist is accepted if it is younger than 86400000 ms (24 × 60 × 60 ×
				// 1000, one day). A maximum age of 0 is used when track info is shown or pending.
				needRefreshAction = true;

				// Don't use a maximum age if showing or expecting track info.
				loadPlaylist(showingTrackInfo == true || gettingTrackInfo == true ? 0L : 86400000L);
			} else {
				// A playlist that is not expandable is built on the spot from the bundled arrays,
				// with the same path, source and episode class that expandPlaylist uses.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

				playlistExpander.path = "Podcast_1586710093_b7940a45a6/podcast_playlist_8";

				Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this,
						R.array.Podcast_1586710093_b7940a45a6_track_files, R.array.Podcast_1586710093_b7940a45a6_track_titles,
						R.array.Podcast_1586710093_b7940a45a6_track_descriptions, R.array.Podcast_1586710093_b7940a45a6_track_types);

				resourceExpander.source = Playlist.PlaylistSource.MANUAL;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;

				resourceExpander.detailActivityClassName = "com.belrelia.audiobook.Podcast_1586710093_b7940a45a6_Episode";

				playlist = resourceExpander.build();

				refreshAdapter();
			}
		} else {
			// While a load or expand is running, the flags are derived only on a fresh start,
			// because otherwise the bundle has already restored them.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1586710093_b7940a45a6_track_types,
						R.array.Podcast_1586710093_b7940a45a6_track_files);
				needRefreshAction = playlistExpandable;
			}

			// If the menu is not built yet, the animation request is kept in
			// startProgressWhenReady.
			if (Podcast_1586710093_b7940a45a6_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		{
			Display display;
			// The current rotation is stored in lastRotation.
			display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

			if (display != null)
				lastRotation = display.getRotation();
		}
	}

	@Override
	@SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		// Managed dialogs are created once per id and reused until removeDialog. onPrepareDialog
		// runs on every showDialog, so the content is filled there.
		switch (id) {
		case DIALOG_TRACK_INFO: {
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			// Both the button and the cancel path clear showingTrackInfo so the dialog is not
			// restored.
			dialog = new AlertDialog.Builder(this).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();

			break;
		}
		case DIALOG_WAIT_TRACK_INFO:
			// An indeterminate progress dialog. Canceling it cancels the loader and removes the
			// dialog only while a loader is held, so the next request builds a fresh one.
			dialog = new ProgressDialog(this);

			ProgressDialog progressDialog = (ProgressDialog) dialog;

			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);

			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (trackInfoLoader != null) {
						trackInfoLoader.cancel(true);
						trackInfoLoader = null;
						pendingTrackItem = null;

						removeDialog(DIALOG_WAIT_TRACK_INFO);
					}
				}
			});

			break;
		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// The share item is kept and forced into the toolbar when showShareAction is set.
		// Otherwise it is removed from the menu.
		if (showShareAction) {
			MenuItem shareItem;
			shareItem = menu.findItem(R.id.share);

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

		// refreshItem is captured here so that start and stop of the animation can reach it. A
		// deferred animation request is started now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady)
				startRefreshAnimation();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// The loader is cancelled so its callback does not run for a destroyed activity.
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}

		pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean optionResult;

		optionResult = true;

		switch(itemId) {
		case R.id.goto_current_track: {
			// Goto-current-track opens the episode only when the service holds this playlist and
			// has a current index. In every other case it shows the no-track toast.
			if (playlist != null && audioService != null) {
				boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();

				if (isPlayingThisPlaylist && trackIndex != -1) {
					Intent intent;

					intent = new Intent(this, Podcast_1586710093_b7940a45a6_Episode.class);

					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", trackIndex);

					Podcast_1586710093_b7940a45a6_PlaylistManager.setCurrentPlaylist(playlist);

					startActivity(intent);
					break;
				}
			}

			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

			break;
		}
		case R.id.refresh: {
			// Scroll position and player state are saved before the playlist is rebuilt.
			savePlaybackState();
			expandPlaylist();

			String eventName = getAnalyticsEventName();
			String activityTitle = getActivityTitleForAnalytics();

			break;
		}
		case R.id.shuffle_mode_off: {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

			setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
			break;
		}
		case R.id.shuffle_mode_on: {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;

			setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
			break;
		}
		case R.id.repeat_mode_all: {
			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;

			// Repeat changes from the menu pass a null message, so no toast appears. Without a
			// playlist the item is left to super.
			if (playlist != null)
				setRepeatMode(repeatMode, null);
			else
				optionResult = false;

			break;
		}
		case R.id.repeat_mode_off: {
			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

			if (playlist != null)
				setRepeatMode(repeatMode, null);
			else
				optionResult = false;

			break;
		}
		case R.id.repeat_mode_single: {
			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;

			if (playlist != null)
				setRepeatMode(repeatMode, null);
			else
				optionResult = false;

			break;
		}
		case R.id.stop: {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}

			break;
		}
		case R.id.share: {
			String shareMessage = "";

			AudioService audioService = this.audioService;
			// Share text prefers the service's now-playing text, unless it equals the no-track
			// string, and appends the current item's uri. For example, text "Ep 3" with uri "u"
			// gives the listening_to string with "Ep 3" followed by " u".
			if (audioService != null && audioService.isActive()) {
				String trackTitle = audioService.getNowPlayingText();

				if (trackTitle != null && trackTitle.length() > 0
						&& trackTitle.equals(getString(R.string.no_track)) == false)
					shareMessage = getString(R.string.listening_to, trackTitle);

				AudioItem playerAudioItem = audioService.getCurrentItem();

				if (playerAudioItem != null) {
					if (shareMessage.length() > 0)
						shareMessage = shareMessage + " ";

					shareMessage = shareMessage + playerAudioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// When the service is not active, the playlist's current item is described through
				// describeTrack.
				shareMessage = describeTrack(playlist.getCurrentItem());
			}

			// If nothing else produced text, the share message names the app through the
			// listening_to string.
			if (shareMessage.length() == 0) {
				shareMessage = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackIcon));
			}

			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
			startActivity(sharingIntent);

			break;
		}
		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			break;
		default:
			optionResult = false;
		}

		// super.onOptionsItemSelected is consulted only for ids this switch did not handle.
		return optionResult || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Scroll and player state are saved on every pause.
		savePlaybackState();

		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			// Each info row (artist, album, year, station, description) is either filled or hidden
			// as a whole, heading, divider and text together, depending on whether its value is
			// empty.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText;

				titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (titleText != null)
					titleText.setText(trackTitle == null || trackTitle.length() == 0 ? getString(R.string.track_has_no_title)
							: trackTitle);

				View artistHeading;
				View artistLine;
				TextView artistText;

				artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				artistLine = trackInfoView.findViewById(R.id.artist_line);

				artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackArtist == null || trackArtist.length() == 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);

					if (artistLine != null)
						artistLine.setVisibility(View.GONE);

					if (artistText != null)
						artistText.setVisibility(View.GONE);
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);

					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);

					if (artistText != null) {
						artistText.setText(trackArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}

				View albumHeading;
				View albumLine;
				TextView albumText;

				albumHeading = trackInfoView.findViewById(R.id.album_heading);
				albumLine = trackInfoView.findViewById(R.id.album_line);

				albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackAlbum == null || trackAlbum.length() == 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);

					if (albumLine != null)
						albumLine.setVisibility(View.GONE);

					if (albumText != null)
						albumText.setVisibility(View.GONE);
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);

					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);

					if (albumText != null) {
						albumText.setText(trackAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}

				View yearHeading;
				View yearLine;
				TextView yearText;

				yearHeading = trackInfoView.findViewById(R.id.year_heading);
				yearLine = trackInfoView.findViewById(R.id.year_line);

				yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackYear == null || trackYear.length() == 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);

					if (yearLine != null)
						yearLine.setVisibility(View.GONE);

					if (yearText != null)
						yearText.setVisibility(View.GONE);
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);

					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);

					if (yearText != null) {
						yearText.setText(trackYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}

				View shoutcastHeading;
				View shoutcastLine;
				TextView shoutcastText;

				shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);

				shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackShoutcast == null || trackShoutcast.length() == 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);

					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);

					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);

					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);

					if (shoutcastText != null) {
						shoutcastText.setText(trackShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}

				View descriptionHeading;
				View descriptionLine;
				TextView descriptionText;

				descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				descriptionLine = trackInfoView.findViewById(R.id.description_line);

				descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackDescription == null || trackDescription.length() == 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);

					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);

					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);

					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);

					if (descriptionText != null) {
						descriptionText.setText(trackDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView;

						scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {
							// The scroll restore is posted so it runs after the new description
							// text is applied, using the offset saved in onSaveInstanceState.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
			}
		} else if (id == DIALOG_WAIT_TRACK_INFO) {
			AudioItem trackItem = pendingTrackItem;

			if (trackItem != null) {
				if (trackItem.type.isLiveStream()) {
					// Get station data.
					if (isNewBadResponse(trackItem.uri)) {
						// For live streams, a new fetch starts only when isNewBadResponse reports
						// the uri as new. Otherwise the dialog opens at once with
						// TrackInfo2.empty().
						pendingTrackItem = trackItem;

						// The remote task runs off the main thread and reports back through $15.
						// showTrackInfo then posts to the handler, so the dialog swap always
						// happens on the main thread.
						RemoteInfoTask loader = new RemoteInfoTask(new Podcast_1586710093_b7940a45a6$15(this, trackItem));

						trackInfoLoader = loader;

						loader.execute(new String[] { trackItem.uri });
					} else {
						showTrackInfo(trackItem, TrackInfo2.empty());
					}
				} else {
					pendingTrackItem = trackItem;

					TrackInfoCallback trackListener = new Podcast_1586710093_b7940a45a6$16(this, trackItem);

					// Asset tracks are read through an AssetFileDescriptor. A playlist folder "ep"
					// and uri "a.mp3" give the asset path "ep/a.mp3", and an empty folder uses the
					// uri as it is.
					if (trackItem.isAsset()) {
						AssetInfoTask loader = new AssetInfoTask(trackListener);

						trackInfoLoader = loader;

						try {
							String trackFilename = trackItem.uri;
							String dataFolder = playlist != null ? playlist.folder : null;
							String resourcePath;

							if (dataFolder == null || "".equals(dataFolder)) {
								// Assume the track filename includes any required path.
								resourcePath = trackFilename;
							} else {
								resourcePath = dataFolder + "/" + trackFilename;
							}

							AssetFileDescriptor fileDescriptor = getAssets().openFd(resourcePath);
							loader.execute(new AssetFileDescriptor[] { fileDescriptor });
						} catch (IOException e) {
							// If the asset cannot be opened, the loader and item are cleared and a
							// follow-up runnable built with the item is posted to the handler.
							e.printStackTrace();
							trackInfoLoader = null;
							pendingTrackItem = null;

							if (handler != null) {
								handler.post(new Podcast_1586710093_b7940a45a6$17(this, trackItem));
							}
						}
					} else {
						// Non-asset, non-live tracks are read from their uri by StreamInfoTask.
						StreamInfoTask loader = new StreamInfoTask(trackListener);

						trackInfoLoader = loader;

						loader.execute(new String[] { trackItem.uri });
					}
				}
			} else {
				// With no pending item there is no info to get. The dismissal and the failure toast
				// are posted rather than done inline because the dialog is still being prepared at
				// this point.
				if (handler != null) {
					handler.post(new Podcast_1586710093_b7940a45a6$18(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

		if (gotoCurrentTrackItem != null) {
			boolean showGotoCurrent = false;

			// Uses the same test as the goto-current-track handler, so the item is visible exactly
			// when selecting it would open an episode.
			if (playlist != null && audioService != null) {
				boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();

				if (isPlayingThisPlaylist && trackIndex != -1) {
					showGotoCurrent = true;
				}
			}

			gotoCurrentTrackItem.setVisible(showGotoCurrent);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		// Request codes 1, 2 and 3 map to sound types 1, 2 and 4, the same mapping used by
		// saveToStorageWithPermission and describeSoundType. The track comes from
		// pendingTrackIndex, because the permission callback carries no index.
		case 1: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, 1);
			}

			break;
		}
		case 2: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, 2);
			}

			break;
		}
		case 3: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, 4);
			}

			break;
		}
		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		}

		// Pending values are cleared after every result, granted or not, including codes this
		// switch does not handle.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On restart, an expandable playlist is refreshed again. It is expanded when the stored
		// status is EXPANDED, or reloaded with a one-day maximum age when the status is SAVED.
		if (playlistExpandable) {
			AdLoader.reset();

			PlaylistStatus playlistStatus = Podcast_1586710093_b7940a45a6_PlaylistManager.readStatus(this);

			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being retained across a configuration change. onPause clears
		// it.
		retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);

		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live dialog view only while it is showing. Otherwise
		// the last stored value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();

				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackArtist);
		savedInstanceState.putString("TrackInfoYear", trackYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onStart() {
		super.onStart();
		// The seek bar is looked up on every start because onStop clears the reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		// The preferred player type is read again on each start, so a change made in
		// PodcastPreferences applies after returning.
		playerMode = PodcastPreferences.getPlayerType(this);

		// The bind uses a START intent with player type 2. audioConnection handles the rest once
		// the service connects.
		if (audioBound == false && !audioBindRequested) {
			audioBindRequested = true;

			Intent intent = new Intent("com.belrelia.audiobook.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is both started and bound, so it is not torn down by this activity's
		// unbind in onStop.
		if (cacheBound == false && cacheStarted == false) {
			cacheStarted = true;
			Intent intent = new Intent("com.belrelia.audiobook.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else {
			// When the service is already bound, the cache files are merged and selected again,
			// the same way onServiceConnected does.
			if (cacheBound && cacheService != null) {
				// Reload the cache from file.
				cacheService.mergeAndDelete("audio_cache.dat");
				cacheService.selectCache("Podcast_1586710093_b7940a45a6_cache.dat");
			}
		}

		// Each receiver is registered only when its field is null. onStop unregisters it and nulls
		// the field, so the pair stays balanced across start/stop cycles.
		if (cacheReceiver == null) {
			IntentFilter cacheFilter;
			cacheFilter = new IntentFilter("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();

			if (cacheReceiver != null)
				localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
		}

		if (audioServiceReceiver == null) {
			IntentFilter audioFilter;
			audioFilter = new IntentFilter("com.belrelia.audiobook.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.belrelia.audiobook.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.belrelia.audiobook.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.belrelia.audiobook.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter;
			ringtoneFilter = new IntentFilter("com.belrelia.audiobook.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.belrelia.audiobook.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
		}

		if (playlistReceiver == null) {
			IntentFilter playlistFilter;
			playlistFilter = new IntentFilter("com.belrelia.audiobook.Podcast_1586710093_b7940a45a6.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.belrelia.audiobook.Podcast_1586710093_b7940a45a6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.belrelia.audiobook.Podcast_1586710093_b7940a45a6.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.belrelia.audiobook.Podcast_1586710093_b7940a45a6.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.belrelia.audiobook.Podcast_1586710093_b7940a45a6.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			// An expandable playlist is written before stopping, unless a save or expand is
			// already running.
			if (!Podcast_1586710093_b7940a45a6_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}

		// Cancelling stops the loop early, because it checks isCancelled, and onPostExecute then
		// skips the redraw.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// After unbinding, audioBindRequested is reset so the next onStart binds again.
		if (audioBound) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
		}

		RecyclerView recyclerView = Podcast_1586710093_b7940a45a6.this.recyclerView;
		PlaylistAdapter audioAdapter;

		// The adapter drops the cache before the cache service is unbound below.
		audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (audioAdapter != null)
			audioAdapter.setCache(null);

		// The save request is made while cacheService still refers to the bound service. The field
		// is nulled only after unbinding.
		AudioCacheService.requestSave(this, cacheService);

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStarted = false;
			cacheService = null;
		}

		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// View references are cleared so that onStart and showTrackTitle look them up again.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int rgb, int titleColor) {
		// A value of -1 leaves the stored toolbar color unchanged.
		if (rgb != -1)
			toolbarColor = rgb;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds the share text. A missing title falls back to the bare uri. Otherwise album, artist
	 * and a formatted date go in parentheses. For example, title "T", album "A", artist "R", no
	 * date, uri "u" give "T (A, R) u", wrapped in the listening_to string.
	 */
	private String describeTrack(AudioItem trackItem) {
		String currentTitle = "";

		if (trackItem != null) {
			String trackTitle;

			trackTitle = trackItem.title;

			if (trackTitle == null || trackTitle.length() == 0) {
				String streamUri;

				streamUri = trackItem.uri;

				if (streamUri != null && streamUri.length() > 0)
					currentTitle = trackItem.uri;
			} else {
				String trackAlbum;
				String trackArtist;
				String trackYear;

				trackAlbum = trackItem.album;
				trackArtist = trackItem.artist;
				trackYear = trackItem.date;

				// Each part counts only when it is non-null and non-empty. With none present, the
				// result is just the title followed by the uri.
				boolean hasAlbum = (trackAlbum == null || trackAlbum.length() == 0) ? false : true;
				boolean hasArtist = (trackArtist == null || trackArtist.length() == 0) ? false : true;
				boolean hasYear = (trackYear == null || trackYear.length() == 0) ? false : true;

				if (hasAlbum || hasArtist || hasYear) {
					currentTitle = trackTitle + " (";

					if (hasAlbum) {
						currentTitle += trackAlbum;

						if (hasArtist)
							currentTitle += ", " + trackArtist;

						if (hasYear) {
							Date trackDate;

							// The date string is parsed by DateParser and formatted as an
							// abbreviated date in the device locale.
							trackDate = DateParser.parse(trackYear);
							currentTitle += ", " + DateUtils.formatDateTime(this, trackDate.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasArtist) {
						currentTitle += trackArtist;

						if (hasYear) {
							Date trackDate;

							trackDate = DateParser.parse(trackYear);
							currentTitle += ", " + DateUtils.formatDateTime(this, trackDate.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else {
						if (hasYear) {
							Date trackDate;

							trackDate = DateParser.parse(trackYear);
							currentTitle += DateUtils.formatDateTime(this, trackDate.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}

					currentTitle += ")";
				} else {
					currentTitle += trackTitle;
				}

				if (currentTitle.length() > 0)
					currentTitle += " ";

				currentTitle += trackItem.uri;
			}
		}

		// A null item still produces a message, with an empty string passed to listening_to.
		return getString(R.string.listening_to, currentTitle);
	}

	/**
	 * Stores the request, then checks the storage permission. Without it, the code either shows a
	 * rationale dialog or asks directly, using id as the request code. onRequestPermissionsResult
	 * then finishes. If the permission is already granted, the sound is set right away.
	 */
	private void saveToStorageWithPermission(int id, int trackIndex) {
		pendingRequestCode = id;
		pendingTrackIndex = trackIndex;

		// Check if we have permission to write to storage.
		int checkPermission;

		checkPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

		// shouldShowRequestPermissionRationale decides whether the explanation dialog comes before
		// the system prompt.
		if (checkPermission != PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// App explains to the user why the permission is needed.
				DialogInterface.OnClickListener clickListener;

				clickListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Request permission.
							ActivityCompat.requestPermissions(Podcast_1586710093_b7940a45a6.this,
									new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							// Clear stored values.
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						default:
							// Treat like negative. Clear stored values.
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener;

				cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Clear stored values.
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};

				showChoiceDialog(getString(R.string.file_save_permission_request),
						clickListener, cancelListener);
			} else {
				// App requests the permission.
				ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
						id);
			}
		} else {
			// Permission already granted.
			switch (id) {
			// The code-to-type mapping is 1→1, 2→2, 3→4, the same as in
			// onRequestPermissionsResult.
			case 1:
				setAsSound(trackIndex, 1);
				break;
			case 2:
				setAsSound(trackIndex, 2);
				break;
			case 3:
				setAsSound(trackIndex, 4);
				break;
			default:
				break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Applies the mode to the service and the playlist, then stores its name under REPEAT_MODE in
	 * a private preferences file. commit writes synchronously before the toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String repeatMessage) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		SharedPreferences preferences;

		preferences = getSharedPreferences("com.belrelia.audiobook.SoundBoardActivity", MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// A null or empty message skips the toast. The menu handlers rely on this to change the
		// mode silently.
		if (repeatMessage != null && repeatMessage.length() > 0) {
			if (repeatMessage != null && repeatMessage.length() > 0) {
				if (toast == null)
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

				if (toast != null) {
					toast.setText(repeatMessage);
					toast.show();
				}
			}
		}
	}

	/**
	 * Unlike repeat, the shuffle mode is applied to the service and the playlist but not stored in
	 * preferences.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String shuffleMessage) {
		if (audioService != null)
			audioService.setShuffleMode(shuffleMode);

		if (playlist != null)
			playlist.shuffleMode = shuffleMode;

		if (shuffleMessage != null && shuffleMessage.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null) {
				toast.setText(shuffleMessage);
				toast.show();
			}
		}
	}

	/**
	 * Priority order is the playlist's mode, then the service's mode, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				// Check the service.
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * statusText is stored even when the title view is missing, so the text can be shown after
	 * recreation.
	 */
	private void showTrackTitle(String title) {
		statusText = title;

		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null)
			currentTimeView = ((TextView) findViewById(R.id.time_current));

		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * Asks the user to grant write-settings access. The positive button opens the system screen
	 * for this package with request code 50, and any other outcome clears the pending request.
	 */
	private void saveWithWriteSettingsPermission(int id, int trackIndex) {
		// Save values for later.
		pendingRequestCode = id;
		pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener clickListener;

		clickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// Show permission request screen.
					Intent writePermissionIntent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
					writePermissionIntent.setData(Uri.parse("package:com.belrelia.audiobook"));
					startActivityForResult(writePermissionIntent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					// Clear stored values.
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				default:
					// Treat like negative. Clear stored values.
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener;

		cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Clear stored values.
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};

		showChoiceDialog(getString(R.string.write_settings_permission_request),
				clickListener, cancelListener);
	}

	/**
	 * Reports true when badHtml is non-null and differs from lastBadHtml. The field itself is not
	 * changed here.
	 */
	private boolean isNewBadResponse(String badHtml) {
		boolean newBad;

		if (badHtml != null && !badHtml.equals(lastBadHtml))
			newBad = true;
		else
			newBad = false;

		return newBad;
	}

	/**
	 * Reports false when the cache service is unbound or the name is empty. Otherwise it checks
	 * the file at the cache's path on disk.
	 */
	private boolean fileExists(String cachedFile) {
		final AudioCacheService cacheService = this.cacheService;
		return cacheService != null && cachedFile != null && cachedFile.length() > 0
				&& new File(cacheService.getFilePath(cachedFile)).exists();
	}

	/**
	 * Both buttons share one click listener, which tells them apart through the which argument.
	 */
	private void showChoiceDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, clickListener)
		.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create()
		.show();
	}

	/**
	 * Reconciles each playlist item's cache entry with storage and with the player. It returns
	 * whether anything changed, so that onPostExecute redraws only when needed.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		public CacheSyncTask() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// doInBackground returns a boxed Boolean, so unboxing it here is safe.
			Boolean wasModified = (Boolean) result;

			if (!this.isCancelled()) {
				if (wasModified) {
					// Update file table.
					RecyclerView recyclerView = Podcast_1586710093_b7940a45a6.this.recyclerView;

					if (recyclerView != null) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final Object doInBackground(Object... params) {
			boolean wasModified = false;

			boolean hasInternet;
			boolean hasExternalStorage;

			Playlist playlist;

			// The playlist and the cache service are copied into locals, so onStop nulling
			// cacheService cannot swap the reference during the loop.
			playlist = Podcast_1586710093_b7940a45a6.this.playlist;

			final AudioCacheService cacheService = Podcast_1586710093_b7940a45a6.this.cacheService;

			if (playlist != null && cacheService != null) {
				hasExternalStorage = StorageChecker.isExternalStorageAvailable();
				hasInternet = StorageChecker.isDownloadAllowed();

				String audioFilename;
				AudioItem audioItem;
				CacheItem cacheItem;
				CacheItem.CacheStatus cacheStatus;

				// With a bound service, playing-state statuses are reconciled too. Without one,
				// only downloaded flags and files are checked.
				if (audioService != null) {
					boolean isPlayingFromCache = playlist.isSamePlaylist(audioService.getPlaylist());

					AudioItem playingItem;

					// When the service plays another playlist, AudioItem.empty() stands in, so
					// isSameAs never matches a row.
					if (isPlayingFromCache)
						playingItem = audioService.getCurrentItem();
					else
						playingItem = AudioItem.empty();

					int trackCount = playlist.size();

					for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
						audioItem = playlist.getItem(trackIndex);

						if (audioItem == null)
							continue;

						audioFilename = audioItem.uri;

						boolean isPlayingTrack = audioItem.isSameAs(playingItem);

						if (cacheService.hasItem(audioFilename)) {
							cacheItem = cacheService.get(audioFilename);

							// If the downloaded flag is set but the file is gone or storage is
							// missing, the flag is cleared. For example, a downloaded item with
							// external storage unavailable loses its flag and marks the result
							// modified.
							if (cacheItem.downloaded) {
								if (!(hasExternalStorage && fileExists(cacheItem.fileName))) {
									cacheService.setDownloadedFlag(audioFilename, false);
									wasModified = true;
								}
							} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
								// For a DOWNLOADED status without the flag, the flag is set if the
								// file exists, and otherwise the status drops to NONE.
								if (hasExternalStorage && fileExists(cacheItem.fileName)) {
									cacheService.setDownloadedFlag(audioFilename, true);
								} else {
									cacheService.setStatus(audioFilename, CacheItem.CacheStatus.NONE);
								}

								wasModified = true;
							}

							/*
							 * Reset "QUEUED" statuses.
							 */
							cacheStatus = cacheItem.status;

							// QUEUED items are requested again only when StorageChecker allows
							// downloads and the item is remote and not live. This does not mark
							// the result modified.
							if (hasInternet && cacheStatus == CacheItem.CacheStatus.QUEUED) {
								if (audioItem.isRemote() && audioItem.type.isLiveStream() == false) {
									cacheService.download(audioItem.uri, false);
								}
							}
							// Playing or streaming tracks that are no longer playing become stopped.
							else if (cacheStatus == CacheItem.CacheStatus.PLAYING
									|| cacheStatus == CacheItem.CacheStatus.STREAMING) {
								// A PLAYING or STREAMING status on a row the service is no longer
								// playing becomes STOPPED.
								if (!isPlayingFromCache || !isPlayingTrack) {
									cacheService.setStatus(audioFilename, CacheItem.CacheStatus.STOPPED);

									wasModified = true;
								}
							}
						}

						// The row that is really playing gets STREAMING, PLAYING or PAUSED to
						// match the service. When the service is stopped, its status stays as it
						// is.
						if (isPlayingFromCache && isPlayingTrack) {
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									cacheService.setStatus(audioFilename, CacheItem.CacheStatus.STREAMING);
								} else {
									cacheService.setStatus(audioFilename, CacheItem.CacheStatus.PLAYING);
								}

								wasModified = true;
							} else if (audioService.isPaused()) {
								cacheService.setStatus(audioFilename, CacheItem.CacheStatus.PAUSED);
								wasModified = true;
							}
						}
					}
				} else {
					// Same file checks as above, but each unchanged item skips with continue, so
					// wasModified is set only when a flag or status changed.
					int trackCount = playlist.size();

					for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
						audioItem = playlist.getItem(trackIndex);

						if (audioItem == null)
							continue;

						audioFilename = audioItem.uri;

						if (cacheService.hasItem(audioFilename)) {
							cacheItem = cacheService.get(audioFilename);

							if (cacheItem.downloaded) {
								if (hasExternalStorage && fileExists(cacheItem.fileName))
									continue;

								cacheService.setDownloadedFlag(audioFilename, false);
							} else {
								if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED)
									continue;

								if (hasExternalStorage && fileExists(cacheItem.fileName)) {
									cacheService.setDownloadedFlag(audioFilename, true);
								} else {
									cacheService.setStatus(audioFilename, CacheItem.CacheStatus.NONE);
								}
							}

							wasModified = true;
						}
					}
				}
			}

			return wasModified;
		};

		@Override
		protected final void onCancelled() {
		}
	};

	/**
	 * Asks the playlist manager to load the saved playlist file if it is younger than
	 * maxAgeMillis. The PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent;

		intent = new Intent(
				"com.belrelia.audiobook.Podcast_1586710093_b7940a45a6.PlaylistManager.action.LOAD",
				null, this, Podcast_1586710093_b7940a45a6_PlaylistManager.class);
		intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", "Podcast_1586710093_b7940a45a6_playlist.json");
		intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);
	}

	/**
	 * Checks, in order, for mounted external storage, a playlist, a valid item, a non-live stream,
	 * and telephony when type 1 is requested. Each failure shows its own toast. Only if every
	 * check passes is SetRingtoneService started with the item, the folder and the type.
	 */
	private void setAsSound(int trackIndex, int ringtoneType) {
		// Ensure the SD card is available.
		if (isExternalStorageMounted() == false) {
			String ringtoneDescription = describeSoundType(ringtoneType);
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, ringtoneDescription),
					Toast.LENGTH_LONG).show();
		} else {
			if (playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else {
				AudioItem audioItem = null;

				if (playlist.isValidIndex(trackIndex))
					audioItem = playlist.getItem(trackIndex);

				if (audioItem == null) {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				} else if (audioItem.type.isLiveStream()) {
					// Can't set live streams as ringtones.
					String ringtoneDescription = describeSoundType(ringtoneType);
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, ringtoneDescription),
							Toast.LENGTH_LONG).show();
				} else {
					// Type 1 on a device without a phone radio is refused. Types 2 and 4 go ahead.
					if (hasTelephony() == false && ringtoneType == 1) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.belrelia.audiobook.SetRingtoneService.AUDIO_ITEM", audioItem);
						setRingtoneIntent.putExtra("com.belrelia.audiobook.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtoneIntent.putExtra("com.belrelia.audiobook.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

						startService(setRingtoneIntent);
					}
				}
			}
		}
	}

	/**
	 * Maps sound types 1, 2 and 4 to their display strings. Any other value throws
	 * IllegalArgumentException.
	 */
	private String describeSoundType(int ringtoneType) {
		int stringId;

		switch(ringtoneType) {
		case 1: {
			stringId = R.string.ringtone;
			break;
		}
		case 2: {
			stringId = R.string.notification_sound;
			break;
		}
		case 4: {
			stringId = R.string.alarm_sound;
			break;
		}
		default: {
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		}

		return getString(stringId);
	}

	/**
	 * Lowercasing "Podcast" gives "podcast_event".
	 */
	private static String getAnalyticsEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	void clearTrackInfoTask() {
		trackInfoLoader = null;
	}

	void clearTrackInfoItem() {
		pendingTrackItem = null;
	}

	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/**
	 * Clears the loader and the pending item at once, then posts all dialog work to the handler,
	 * so it runs on the handler's thread whatever thread calls this method.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
		clearTrackInfoTask();
		clearTrackInfoItem();

		if (handler != null) {
			// The wait dialog is removed before the info dialog is shown, so a later request
			// builds a fresh wait dialog.
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_WAIT_TRACK_INFO);

					String trackInfoString;

					// The reference comparison to TrackInfo2.empty() only holds if empty() hands
					// back a single shared instance. A separately built empty TrackInfo2 falls
					// through to the listener-statistics branch.
					if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
						trackTitle = audioItem.title;
						trackInfoString = "";
					} else {
						final String lineSeparator = System.getProperty("line.separator");

						// A non-empty song title is added below the item title after two line
						// separators. An empty one leaves just the item title.
						if (trackInfo.getSongTitle().length() == 0) {
							trackTitle = audioItem.title;
						} else {
							trackTitle = audioItem.title + lineSeparator + lineSeparator
									+ trackInfo.getSongTitle();
						}

						// Status 0 reads as offline and any other value as online. Listener counts
						// and bitrate follow on separate lines.
						trackInfoString = getString(trackInfo.status == 0 ? R.string.metadata_status_offline
								: R.string.metadata_status_online)
										+ lineSeparator
										+ getString(R.string.metadata_current_listeners, trackInfo.currentListeners,
												trackInfo.uniqueListeners) + lineSeparator
												+ getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
												+ lineSeparator
												+ getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
												+ lineSeparator
												+ getString(R.string.metadata_bitrate, trackInfo.bitrate);
					}

					// Artist, album and year are cleared, so onPrepareDialog hides those rows.
					// Only the station text and the description are shown.
					trackShoutcast = trackInfoString;
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = audioItem.description;

					resetTrackInfoScroll();
					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);
					isNewBadResponse(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Points the service at newPlaylist and tries to keep its place in it. Callers assign the
	 * playlist field before calling, so playlist and newPlaylist are the same object here. Without
	 * a service playlist, the alignment is skipped.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				// If the service holds an unrelated playlist, the method returns without touching
				// the service. A playlist equal to ours skips alignment.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;

					// Try to move the new playlist to the service's position.
					int newPosition = servicePlaylist.getCurrentIndex();

					// The service's index is trusted only when it points at the service's current
					// item. Otherwise the item is searched in the new playlist, first as an object
					// and then by uri. For example, if the current item sits at index 5 in the new
					// list, newPosition becomes 5.
					if (newPosition == -1
							|| AudioItem.areSame(servicePlaylist.getItem(newPosition), audioService.getCurrentItem()) == false) {
						// Service and playlist are NOT at the same place.
						AudioItem serviceTrack = audioService.getCurrentItem();

						if (serviceTrack == null)
							newPosition = -1;
						else {
							if ((newPosition = newPlaylist.indexOf(serviceTrack)) == -1)
								newPosition = newPlaylist.indexOfUri(serviceTrack.uri);
						}
					}

					// An index of -1, or one outside the new list, leaves newPlaylist's current
					// index unchanged.
					if (newPlaylist.isValidIndex(newPosition)) {
						newPlaylist.setCurrentIndex(newPosition);
					}
				}

				// Keep the status of the player.
				newPlaylist.state = audioService.getState();
				if (seekBar != null)
					seekBar.setMax(Math.max(audioService.getDuration(), 0));
			}

			// Player type 2 is set together with the playlist, as everywhere else in this
			// activity.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * The current index moves even without a service. The item is looked up through the adapter,
	 * so nothing plays before an adapter exists.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter;
		adapter = (PlaylistAdapter) recyclerView.getAdapter();

		AudioItem audioItem = null;

		if (adapter != null)
			audioItem = (AudioItem) adapter.getItem(trackIndex);

		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setCacheEnabled(true);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", trackIndex);

				if (cacheService != null) {
					int seekTo = cacheService.getProgress(audioItem.uri);

					// Saved cache progress of 0 or more becomes the SEEK_TO extra, so playback
					// resumes from where that track was left.
					if (seekTo >= 0) {
						intent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", seekTo);
					}
				}

				startService(intent);

				// The title view is looked up again on the next showTrackTitle call.
				trackTitleView = null;

				// If the service is not bound yet, the play intent is reused for binding, so the
				// connection callback can run the usual playlist reconciliation.
				if (audioBound == false) {
					audioBindRequested = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	/**
	 * Stores the first fully visible row, with -1 (none visible) becoming 0, plus the player state
	 * name and current index, in this activity's private preferences. restoreListScroll reads back
	 * listIndex.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == -1)
				listIndex = 0;

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();

				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					if (playlist != null) {
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * The playlist is published through setCurrentPlaylist before the SAVE action starts, so the
	 * manager has an object to write to the JSON file.
	 */
	private void savePlaylist() {
		Intent intent;

		intent = new Intent("com.belrelia.audiobook.Podcast_1586710093_b7940a45a6.PlaylistManager.action.SAVE", null, this,
				Podcast_1586710093_b7940a45a6_PlaylistManager.class);
		intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", "Podcast_1586710093_b7940a45a6_playlist.json");

		Podcast_1586710093_b7940a45a6_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * True when the service holds this playlist, whether or not it is actually playing.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before Android M, the check is not made and true is returned.
	 */
	private boolean canWriteSettings() {
		boolean canWrite;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}

		return canWrite;
	}

	/**
	 * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE reports false.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony;

		TelephonyManager telephonyManager;

		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		if (telephonyManager == null) {
			hasTelephony = true;
		} else {
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				hasTelephony = false;
			} else
				hasTelephony = true;
		}

		return hasTelephony;
	}

	/**
	 * Compares the storage state with MEDIA_MOUNTED, so read-only or missing storage reports
	 * false.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED
				.equals(Environment.getExternalStorageState());
	}

	/**
	 * Publishes a playlist built from the expander's settings, then asks the manager to expand it
	 * from the resource arrays and save the result to the JSON file. The receiver picks up the
	 * outcome as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent intent;

		intent = new Intent(
				"com.belrelia.audiobook.Podcast_1586710093_b7940a45a6.PlaylistManager.action.EXPAND", null, getApplicationContext(),
				Podcast_1586710093_b7940a45a6_PlaylistManager.class);

		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

		playlistExpander.path = "Podcast_1586710093_b7940a45a6/podcast_playlist_8";

		playlistExpander.source = Playlist.PlaylistSource.MANUAL;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;

		playlistExpander.detailActivityClassName = "com.belrelia.audiobook.Podcast_1586710093_b7940a45a6_Episode";

		Podcast_1586710093_b7940a45a6_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1586710093_b7940a45a6_track_files);
		intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1586710093_b7940a45a6_track_titles);
		intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast_1586710093_b7940a45a6_track_descriptions);
		intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1586710093_b7940a45a6_track_types);
		intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", "Podcast_1586710093_b7940a45a6_playlist.json");
		intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// The animation starts at once, or is deferred until the menu exists.
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter once, with this activity as all three listeners. Later calls only swap
	 * in the current playlist and cache. The list scroll is then restored and any pending autoplay
	 * is handled.
	 */
	private void refreshAdapter() {
		if (recyclerView == null)
			return;

		// Ensure the list adapter exists.
		boolean createNewAdapter;

		if (recyclerView.getAdapter() == null)
			createNewAdapter = true;
		else
			createNewAdapter = false;

		Playlist currentPlaylist = playlist;

		if (createNewAdapter) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, cacheService,
					R.layout.podcast_list_row_podcast_1586710093_b7940a45a6));
		} else {
			PlaylistAdapter adapter;

			adapter = ((PlaylistAdapter) recyclerView.getAdapter());
			if (adapter != null) {
				adapter.setPlaylist(currentPlaylist);

				if (cacheService != null)
					adapter.setCache(cacheService);
			}
		}

		// The scroll position comes from the value savePlaybackState stored, with row 0 as the
		// default.
		restoreListScroll();

		if (currentPlaylist != null && audioService != null) {
			// A requested track plays only when the service is stopped, or paused on another
			// playlist. The request is cleared either way, so it is tried once.
			if (autoPlayTrack >= 0) {
				boolean isPlayingThisPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist))
					playTrack(autoPlayTrack);

				autoPlayTrack = -1; // Done.
			} else {
				if (autoPlayPending) {
					// If the service is stopped, or it is paused on another playlist, play.
					boolean isPlayingThisPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());

					if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist))
						playTrack(0);
				} else {
					// With neither an explicit track nor a pending flag, the method returns
					// without touching autoPlayPending.
					return;
				}
			}

			autoPlayPending = false;
		}
	}

	/**
	 * Scrolls to the stored listIndex. A missing value scrolls to row 0.
	 */
	private void restoreListScroll() {
		SharedPreferences sharedPreferences;
		int listIndex;

		sharedPreferences = getPreferences(Context.MODE_PRIVATE);

		if (sharedPreferences != null) {
			listIndex = sharedPreferences.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	/**
	 * Expanding the action view shows the progress animation. Without the menu item,
	 * startProgressWhenReady records the request for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);

			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * The deferred request is cleared even when no menu item exists, so a later menu build does
	 * not start the animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}

		startProgressWhenReady = false;
	}
}
