/*
 * Shows a podcast playlist in a RecyclerView and controls playback and downloads through two bound
 * services, AudioService and AudioCacheService. onCreate either builds the playlist straight from
 * resource arrays or asks the playlist manager service to load or expand a saved JSON playlist.
 * The manager answers with local broadcasts, and PlaylistManagerReceiver then installs the list,
 * syncs it with the audio service and sets up the adapter. onStart binds both services and
 * registers four receivers, and onStop saves the playlist, unbinds the services and unregisters
 * the receivers, so all of them exist only between those two calls. Menu actions send intents to
 * the services, CacheSyncTask reconciles cache entries with files on disk and with the playing
 * item, and track info is fetched by async tasks and shown in managed dialogs 2 and 3.
 */
package com.belrelia.audiobook;

import android.Manifest;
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
import android.media.RingtoneManager;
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
 * The activity is its own click, episode, context-menu and adapter listener. setupAdapter passes
 * it to PlaylistAdapter as those listeners, so row clicks, long clicks and context menus all come
 * back into the methods below.
 */
public class Podcast_1585029692_397b314e9c
		extends AndromoActivity
		implements View.OnClickListener, ContextListener.EpisodeClickListener,
		ContextListener.ContextMenuBuilder, PlaylistAdapter.AdapterClickListener,
		PlaylistAdapter.AdapterLongClickListener {
	// Static =====================================================================

	static private boolean downloadEnabled = true;

	/**
	 * The caller supplies a distinct requestCode, taken from IdGenerator in onContextItemSelected.
	 * PendingIntent matching ignores extras, so two play intents for different tracks that shared
	 * a request code would be treated as one, and with flags 0 the first one's extras would be
	 * kept.
	 */
	static PendingIntent createPlayPendingIntent(final Context context, Playlist playlist, int index, String playlistTitle,
											  int requestCode) {
		Intent serviceIntent = createPlayIntent(context, playlist, index, playlistTitle);
		return PendingIntent.getService(context, requestCode, serviceIntent, 0);
	}

	/**
	 * Builds the PLAY service intent that the cache service can fire after a download. Player type
	 * 2 is the same value this activity stamps on every intent and on audioService.playerType. A
	 * pending LOAD intent for this activity's playlist JSON file travels with the play request.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int index, String title) {
		Intent serviceIntent = new Intent("com.belrelia.audiobook.audio.action.PLAY", null, context, AudioService.class);
		serviceIntent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", index);
		serviceIntent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
		// A null playlist is allowed; the intent then carries no PLAYLIST_ID extra.
		if (playlist != null) {
			serviceIntent.putExtra("com.belrelia.audiobook.extra.PLAYLIST_ID", playlist.id);
		}
		serviceIntent.putExtra("com.belrelia.audiobook.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast_1585029692_397b314e9c_PlaylistManager.getActionPrefix());
		// A null or empty title adds no TITLE extra, so the receiver sees the extra as absent
		// rather than empty.
		if (title != null && !title.isEmpty()) {
			serviceIntent.putExtra("com.belrelia.audiobook.extra.TITLE", title);
		}
		Intent playlistIntent = Podcast_1585029692_397b314e9c_PlaylistManager.createLoadIntent(context,
				"Podcast_1585029692_397b314e9c_playlist.json");
		// Each call takes a new request code from IdGenerator, so this load intent does not
		// collide with the play intent created by the caller.
		PendingIntent pendingIntent = PendingIntent.getService(context, IdGenerator.next(), playlistIntent, 0);
		serviceIntent.putExtra("com.belrelia.audiobook.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
		return serviceIntent;
	}

	/**
	 * Evaluates to "podcast_event": "Podcast" lowercased, then an empty string, then "_", then
	 * "event".
	 */
	private static String getAnalyticsEventName() {
		return "Podcast".toLowerCase() + "" + "_" + "event";
	}

	// Instance Static ============================================================

	private static AndromoActivity.ParentActivityChecker themeHelper = new AndromoActivity.ParentActivityChecker();

	// Instance Fields ============================================================

	// Services
	private AudioService audioService;
	/**
	 * True from onServiceConnected until onStop unbinds or the system reports a disconnect.
	 * serviceBinding marks a bind request in flight, so onStart does not bind a second time before
	 * the connection arrives.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Null until cacheConnection connects and again after onStop, so every use below checks it
	 * first.
	 */
	private AudioCacheService audioCacheService;
	private boolean audioCacheBound;
	/**
	 * Set before the start and bind calls in onStart, so a second onStart before the connection
	 * arrives does not start the cache service again. onStop resets it together with
	 * audioCacheBound.
	 */
	private boolean audioCacheStarted;
	/**
	 * Each receiver field is registered in onStart only while it is null and is set back to null
	 * after unregistering in onStop. This pairing prevents a double registration.
	 */
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Holds the latest CacheSyncTask. Each trigger replaces this reference, and onStop cancels
	 * whichever task it holds at that moment.
	 */
	private CacheSyncTask cacheTask;

	// Service receivers
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	// Local broadcasts
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Cleared when the cache service disconnects, along with the adapter's cache snapshot.
	 */
	private CacheSnapshot dataLoader;

	// Track info dialog
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info dialog. It is captured in onSaveInstanceState, reapplied
	 * after the description text is set in onPrepareDialog, and reset to 0 by showTrackInfo.
	 */
	int trackInfoScrollY;
	/**
	 * The title through description strings are the rows of dialog 2. A null or empty value hides
	 * that row (except the title), and all of them survive recreation through the saved bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being looked up for dialog 3. When it is restored from the bundle,
	 * onCreate treats the activity as recreating.
	 */
	AudioItem pendingItem;
	/**
	 * The lookup task currently running. It is cancelled when the progress dialog is cancelled and
	 * in onDestroy.
	 */
	TrackInfoTask infoTask;
	/**
	 * The page a stream sent in place of its status page, kept by the remote info callback for
	 * examination. It is volatile because the info callback may set it off the main thread.
	 */
	volatile String lastBadHtml;

	// Playlist properties
	private boolean playlistExpandable;
	/**
	 * The list on screen. It is replaced by the manager's current playlist whenever a load or
	 * expand finishes, and onServiceConnected may swap it for the service's own object when both
	 * describe the same playlist.
	 */
	private Playlist playlist;
	/**
	 * When true, track 0 is played once, either on service connection or in setupAdapter, and the
	 * flag is then cleared.
	 */
	private boolean autoPlayPending;

	// Activity state
	private boolean retainingInstance;
	/**
	 * Stays -1 until onCreate reads the display rotation.
	 */
	private int lastRotation = -1;

	// Data
	protected RecyclerView recyclerView;
	/**
	 * Used by saveScrollPosition and restoreScrollPosition to persist the first fully visible row.
	 */
	protected LinearLayoutManager layoutManager;

	// UI
	private MenuItem refreshMenuItem;
	/**
	 * A refresh animation that was requested before the refresh menu item existed.
	 * onCreateOptionsMenu starts it once the item is found, and the flag is saved across
	 * recreation.
	 */
	private boolean refreshWhenReady;
	/**
	 * Keeps the refresh menu item. It is set only for expandable playlists, and without it
	 * onCreateOptionsMenu removes the item.
	 */
	private boolean needRefreshAction;
	private int toolbarColor;

	// Playback parameters
	private PlayerType playbackMode = PlayerType.STREAM;

	// Manage UI updates to match player state
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that builds the activity, so runnables posted from task callbacks run
	 * where dialogs may be shown.
	 */
	private final Handler handler = new Handler();

	// Ringtone permissions
	private int pendingPermissionGroup = -1;
	/**
	 * The ringtone action waiting on a permission answer: group 1, 2 or 3 and a list index. -1 in
	 * both means nothing is pending, and every path that finishes or abandons the request resets
	 * both.
	 */
	private int pendingPermissionItem = -1;
	/**
	 * The ringtoneAllowed, notificationAllowed and alarmAllowed flags gate context groups 1, 2 and
	 * 3 in onContextItemSelected; shareEnabled gates group 4.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareEnabled = true;

	// Views for speedy access, as these would otherwise be found frequently
	private TextView trackTitleView;
	/**
	 * Looked up in onStart and cleared in onStop, so every writer checks it for null.
	 */
	private SeekBar seekBar;
	/**
	 * Looked up lazily by whichever path first needs it.
	 */
	private TextView currentTimeView;

	/**
	 * Track index from the "AutoPlayTrack" extra, read on first creation only; -1 means none.
	 */
	private int autoPlayTrack = -1;

	// UI
	private boolean showShareAction = true;
	/**
	 * True while dialog 2 is showing. Its OK button or cancel clears it, and the value is saved so
	 * the dialog state is known after recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * The last text shown in the track title view. It is saved in the bundle and shown again in
	 * onCreate.
	 */
	private String statusText;
	/**
	 * A single Toast is reused, so a quick run of mode changes replaces the message on screen
	 * instead of queuing several.
	 */
	private Toast toast = null;
	private int customColor = -536870913;
	private int customSubColor = -536870913;

	// Id of the name used when sharing
	int activityId = -1;

	// Service connections
	private ServiceConnection audioConnection = new ServiceConnection() {
		// The binder exposes the service through serviceRef. The null check below covers a
		// reference that yields no service.
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;

			// Initial state
			if (playlist != null && audioService != null) {
				// Don't just mix up the running service with the currently loaded playlist:
				Playlist servicePlaylist = audioService.getPlaylist();
				// When the service has no list or an empty one, this activity's playlist is handed
				// to it.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);
				} else {
					// When the service already holds the same playlist, the activity adopts the
					// service's object. The adapter, the current index and the playback state are
					// then shared instead of two copies drifting apart.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// The service playlist matches - wants to be used instead of the loaded list
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
						// Sizes the seek bar to the track duration. A negative duration is
						// clamped, so -1 gives a maximum of 0.
						if (seekBar != null) seekBar.setMax(Math.max(audioService.getDuration(), 0));
					}
				}

				// Synch up complete list of tracks based on service state
				cacheTask = new CacheSyncTask();
				if (cacheTask != null) cacheTask.execute();

				// Handle auto-play
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// The visibility of goto_current_track depends on audioService, so the menu is
			// re-evaluated once it is known.
			supportInvalidateOptionsMenu();
		}

		public void onServiceDisconnected(ComponentName className) {
			// Only the bound flag is cleared. audioService keeps its last reference until
			// onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		// On every connection, mergeAndDelete is called on the shared cache file name first, and
		// then this activity's own cache file is selected. onStart repeats the same two calls when
		// the service is already bound.
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
			audioCacheBound = true;
			audioCacheService.mergeAndDelete("audio_cache.dat");
			audioCacheService.selectCache("Podcast_1585029692_397b314e9c_cache.dat");

			// If we're already playing this playlist, let the service use the cache
			if (audioService != null && playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (playlist.isSamePlaylist(servicePlaylist)) {
					audioService.setCacheEnabled(true);
				}
			}

			// recyclerView is set in onCreate, before onStart can bind, so it is read here without
			// a check.
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(audioCacheService);
			}

			// Synch up complete list of tracks based on cache state
			cacheTask = new CacheSyncTask();
			if (cacheTask != null) cacheTask.execute();
		}

		// Drops the cache from the adapter so rows stop reading a disconnected service.
		public void onServiceDisconnected(ComponentName className) {
			audioCacheBound = false;
			dataLoader = null;
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache((CacheSnapshot)null);
			}
		}
	};

	// Blinks the current time view
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		// Each run flips currentTimeView between visible and invisible, starting from visible
		// because blinkVisible starts false and the view is shown on the first tick.
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Progress updater
	private Runnable progressUpdater = new Runnable() {
		// Copies audioService and seekBar into locals so a concurrent null assignment cannot break
		// a run halfway. While the service is playing, the runnable reposts itself every 1000 ms
		// on the seek bar. A position of -1 sets the progress to -1 and the time to "0:00".
		public void run() {
			AudioService service = audioService;
			if (service != null) {
				SeekBar control = seekBar;
				if (control != null) {
					int position = service.getPosition();
					if (position != -1) {
						control.setProgress(position);
						if (currentTimeView == null) {
							currentTimeView = (TextView)findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText(TimeFormatter.formatTime(position));
						}
					} else {
						control.setProgress(position);
						if (currentTimeView == null) {
							currentTimeView = (TextView)findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText("0:00");
						}
					}
					if (service.isPlaying()) {
						control.postDelayed(Podcast_1585029692_397b314e9c.this.progressUpdater, 1000);
					}
				}
			}
		}
	};

	// AbstractActivity Overrides =================================================

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	// =====================================================================

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// Analytics activity values
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1585029692_397b314e9c_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	// UI Handlers ================================================================

	/**
	 * Handle common button clicks.
	 */
	public void onClick(View v) {
		// A null view is ignored; otherwise the branch is picked by view id.
		if (v == null) return;
		final int id = v.getId();
		// Play hands the current playlist to the service and starts it at the playlist's current
		// index, or at 0 when there is no playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
				startService(intent);
				String category = getAnalyticsEventName();
				String action = getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// When the service is not on this playlist, only the local current index moves and the
			// rows are redrawn. Otherwise a PREVIOUS request goes to the service, which then
			// reports the change by broadcast.
			if (!isPlayingThisPlaylist()) {
				if (playlist != null) {
					playlist.previous();
					// So we don't need to wait for the service to send us broadcasts to see the new current item:
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.next) {
			if (!isPlayingThisPlaylist()) {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.indicator_shuffle) {
			// Two-state toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				mode = Playlist.ShuffleMode.SHUFFLE;
				String message = getString(R.string.audio_shuffle_is_on);
				setShuffleMode(mode, message);
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
				String message = getString(R.string.audio_shuffle_is_off);
				setShuffleMode(mode, message);
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. With no playlist the mode counts as OFF,
			// so a press sets ONE_TRACK on the service and in preferences only.
			Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (mode) {
				case OFF:
					mode = Playlist.RepeatMode.ONE_TRACK;
					String message = getString(R.string.repeating_current_song);
					setRepeatMode(mode, message);
					break;
				case ONE_TRACK:
					mode = Playlist.RepeatMode.ALL_TRACKS;
					message = getString(R.string.repeating_all_songs);
					setRepeatMode(mode, message);
					break;
				case ALL_TRACKS:
					mode = Playlist.RepeatMode.OFF;
					message = getString(R.string.repeat_is_off);
					setRepeatMode(mode, message);
					break;
				default:
					break;
			}
		}
	}

	// ----------------------------------------------------------------

	@Override
	public void openEpisode(int index) {
		// Negative indexes are ignored. The episode activity gets its list through the manager's
		// static current playlist, so that is set before the launch, and the launch itself is
		// handed to AdLoader.showInterstitial as an ActivityLauncher.
		if (index < 0) {
			return;
		}
		Intent intent = new Intent(this, Podcast_1585029692_397b314e9c_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", index);
		Podcast_1585029692_397b314e9c_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
	}

	// Options menu ===============================================================

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// When sharing is on, the share item is always shown in the toolbar with its icon;
		// otherwise it is removed from the menu.
		if (showShareAction) {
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
		// The refresh item is remembered so startRefreshAnimation can expand it, and a deferred
		// animation is started now that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// If current track is not in the list, disable the go to current track option
		MenuItem menuItem = menu.findItem(R.id.goto_current_track);
		// goto_current_track is shown only when the service is playing this playlist and the
		// playlist has a valid current index.
		if (menuItem != null) {
			boolean visible = false;
			if (playlist != null && audioService != null) {
				boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				if (playlistIsPlaying && currentTrack != RecyclerView.NO_POSITION) {
					visible = true;
				}
			}
			menuItem.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Intent intent;
		switch (item.getItemId()) {
			// Stop is always reported handled, even with no service bound.
			case R.id.stop:
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				handled = true;
				break;
			// On success the break inside the if leaves the switch; in every other case the code
			// falls through to the "no current track" toast.
			case R.id.goto_current_track: {
				if (playlist != null && audioService != null) {
					boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentTrack = playlist.getCurrentIndex();
					if (playlistIsPlaying && currentTrack != RecyclerView.NO_POSITION) {
						intent = new Intent(this, Podcast_1585029692_397b314e9c_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentTrack);
						Podcast_1585029692_397b314e9c_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
						handled = true;
						break;
					}
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				} break;
			// The three repeat items count as handled only when a playlist exists; otherwise they
			// fall to super.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			// The scroll position is saved first, because the expanded list will rebuild the
			// adapter and setupAdapter restores that position.
			case R.id.refresh: {
				saveScrollPosition();
				expandPlaylist();
				String category = getAnalyticsEventName();
				String action = getActivityTitleForAnalytics();
				handled = true;
				} break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				handled = true;
				break;
			// With an active service the message is "listening to" plus the now-playing text, then
			// a space and the current item's uri. For a title "Ep 1" and uri "ep1.mp3" the result
			// is the listening_to text for "Ep 1" followed by " ep1.mp3". A now-playing text equal
			// to the no_track string is skipped, and with nothing at all the app name is used.
			case R.id.share: {
				String message = "";
				if (audioService != null && audioService.isActive()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (message.length() > 0) {
							message += " ";
						}
						message += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != RecyclerView.NO_POSITION) {
					message = describeItem(playlist.getCurrentItem());
				}
				if (message.length() == 0) {
					message = getString(R.string.listening_to, AppUtils.getAppName(this, activityId));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(sendIntent);

				handled = true;
				} break;
			// Preferences open in their own activity. onStart rereads the player type when this
			// activity returns.
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				handled = true;
				break;
			default:
				break;
		}
		// Unhandled items, or a repeat item with no playlist, go to the superclass.
		return handled || super.onOptionsItemSelected(item);
	}

	// Activity Overrides =========================================================

	@Override
	public void onCreate(Bundle saved) {
		// Order matters: the broadcast manager and the recycler must exist before the playlist
		// branch below, which may call setupAdapter.
		super.onCreate(saved);

		// Set local broadcast manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1585029692_397b314e9c_activity_title);

		// Set up data display via recycler view
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Get the name id for sharing and remember it
		if (activityId == -1) {
			activityId = AppUtils.getAccentColor(this);
		}

		// Get ready to reconstitute instance state after configuration change
		boolean isRecreating = false;
		// A recreated activity counts as recreating when the info dialog was showing or a lookup
		// was pending. That choice changes the max age passed to loadPlaylist below.
		if (saved != null) {
			isRecreating = saved.getBoolean("ShowingTrackInfo");
			showingTrackInfo = isRecreating;
			lastBadHtml = saved.getString("LastBad7Html");
			pendingItem = (AudioItem)saved.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				isRecreating = true;
			}
			trackInfoTitle = saved.getString("TrackInfoTitle");
			trackInfoAlbum = saved.getString("TrackInfoAlbum");
			trackInfoArtist = saved.getString("TrackInfoArtist");
			trackInfoYear = saved.getString("TrackInfoYear");
			trackInfoShoutcast = saved.getString("TrackInfoShoutcast");
			trackInfoDescription = saved.getString("TrackInfoDescription");
			trackInfoScrollY = saved.getInt("TrackInfoScrollY", 0);
			statusText = saved.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			refreshWhenReady = saved.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = saved.getBoolean("NeedRefreshAction");
			playlistExpandable = saved.getBoolean("PlaylistIsExpandable");
		}

		// Handle intent options
		Intent intent = getIntent();
		// Intent extras are read only on first creation, so a rotation does not replay the
		// auto-play request.
		if (intent != null && saved == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Load, expand or build the playlist
		autoPlayPending = false;
		// When the manager is not already loading, an expandable playlist is loaded from its JSON
		// file. The max age is 0 when recreating or showing info, and otherwise 86,400,000 ms,
		// which is 24 hours. A fixed playlist is built right here from the resource arrays.
		if (!Podcast_1585029692_397b314e9c_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1585029692_397b314e9c_track_types, R.array.Podcast_1585029692_397b314e9c_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(isRecreating || showingTrackInfo ? 0 : 86400000L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Podcast_1585029692_397b314e9c/podcast_playlist_41";
				expander = expander.fromResources(this, R.array.Podcast_1585029692_397b314e9c_track_files, R.array.Podcast_1585029692_397b314e9c_track_titles, R.array.Podcast_1585029692_397b314e9c_track_descriptions, R.array.Podcast_1585029692_397b314e9c_track_types);
				expander.source = Playlist.PlaylistSource.MANUAL;
				// At this point playlist and audioService are both still null, so getShuffleMode
				// returns SEQUENTIAL.
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.detailActivityClassName = "com.belrelia.audiobook.Podcast_1585029692_397b314e9c_Episode";
				playlist = expander.build();
				setupAdapter();
			}
		} else {
			// While a load is already running, only a fresh start decides whether the refresh
			// action is needed. A running expansion gets its animation started.
			if (saved == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1585029692_397b314e9c_track_types, R.array.Podcast_1585029692_397b314e9c_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Podcast_1585029692_397b314e9c_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		final LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, layout);

		// Note current display rotation:
		final Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 shows track info and dialog 3 is the indeterminate progress shown while info is
		// fetched. Other ids go to the superclass.
		Dialog dialog = null;
		switch (id) {
			case 2: {
				// Track info
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			}
			break;
			case 3: {
				// Cancelling the progress dialog cancels the lookup task and removes dialog 3, so
				// the next showDialog(3) builds it fresh and the lookup starts again in
				// onPrepareDialog.
				final ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface d) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
			} break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// For dialog 2 each metadata row has a heading, a separator line and a text view. All
		// three are shown when the value is non-empty and set to GONE otherwise, while the title
		// always shows, falling back to track_has_no_title.
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView control = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (control != null) {
					control.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View line = trackInfoView.findViewById(R.id.artist_heading);
				View separator = trackInfoView.findViewById(R.id.artist_line);
				control = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (line != null) line.setVisibility(View.VISIBLE);
					if (separator != null) separator.setVisibility(View.VISIBLE);
					if (control != null) {
						control.setText(trackInfoArtist);
						control.setVisibility(View.VISIBLE);
					}
				} else {
					if (line != null) line.setVisibility(View.GONE);
					if (separator != null) separator.setVisibility(View.GONE);
					if (control != null) {
						control.setVisibility(View.GONE);
					}
				}
				line = trackInfoView.findViewById(R.id.album_heading);
				separator = trackInfoView.findViewById(R.id.album_line);
				control = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (line != null) line.setVisibility(View.VISIBLE);
					if (separator != null) separator.setVisibility(View.VISIBLE);
					if (control != null) {
						control.setText(trackInfoAlbum);
						control.setVisibility(View.VISIBLE);
					}
				} else {
					if (line != null) line.setVisibility(View.GONE);
					if (separator != null) separator.setVisibility(View.GONE);
					if (control != null) {
						control.setVisibility(View.GONE);
					}
				}
				line = trackInfoView.findViewById(R.id.year_heading);
				separator = trackInfoView.findViewById(R.id.year_line);
				control = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (line != null) line.setVisibility(View.VISIBLE);
					if (separator != null) separator.setVisibility(View.VISIBLE);
					if (control != null) {
						control.setText(trackInfoYear);
						control.setVisibility(View.VISIBLE);
					}
				} else {
					if (line != null) line.setVisibility(View.GONE);
					if (separator != null) separator.setVisibility(View.GONE);
					if (control != null) {
						control.setVisibility(View.GONE);
					}
				}
				line = trackInfoView.findViewById(R.id.shoutcast_heading);
				separator = trackInfoView.findViewById(R.id.shoutcast_line);
				control = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (line != null) line.setVisibility(View.VISIBLE);
					if (separator != null) separator.setVisibility(View.VISIBLE);
					if (control != null) {
						control.setText(trackInfoShoutcast);
						control.setVisibility(View.VISIBLE);
					}
				} else {
					if (line != null) line.setVisibility(View.GONE);
					if (separator != null) separator.setVisibility(View.GONE);
					if (control != null) {
						control.setVisibility(View.GONE);
					}
				}
				line = trackInfoView.findViewById(R.id.description_heading);
				separator = trackInfoView.findViewById(R.id.description_line);
				control = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (line != null) line.setVisibility(View.VISIBLE);
					if (separator != null) separator.setVisibility(View.VISIBLE);
					if (control != null) {
						control.setText(trackInfoDescription);
						control.setVisibility(View.VISIBLE);

						// Now that the view has some text to display, set the scroll
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (line != null) line.setVisibility(View.GONE);
					if (separator != null) separator.setVisibility(View.GONE);
					if (control != null) {
						control.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Keep a reference to the AudioItem so we can handle cancel
			final AudioItem item = pendingItem;
			if (item != null) {
				// Live streams get their info from the stream server
				if (item.type.isLiveStream()) {
					// Skip the server if its uri is the text kept in lastBadHtml
					if (isNewHtml(item.uri)) {
						pendingItem = item;
						RemoteInfoTask loader = new RemoteInfoTask(new Podcast_1585029692_397b314e9c$15(this, item));
						infoTask = loader;
						loader.execute(item.uri);
					} else {
						showTrackInfo(item, TrackInfo2.empty());
					}
					return;
				}

				// Show the dialog and start AsyncTask
				pendingItem = item;
				TrackInfoCallback loadListener = new Podcast_1585029692_397b314e9c$16(this, item);

				// Assets are opened under the playlist folder when one is set. Folder "audio" with
				// uri "ep1.mp3" opens "audio/ep1.mp3", while an empty or null folder opens
				// "ep1.mp3" as is.
				if (item.isAsset()) {
					// Asset file
					AssetInfoTask fetcher = new AssetInfoTask(loadListener);
					infoTask = fetcher;
					try {
						// Get a file (not folder) descriptor
						String assetUri = item.uri;
						String assetFolder = playlist != null ? playlist.folder : null;
						if (assetFolder != null && !("".equals(assetFolder))) {
							assetUri = assetFolder + "/" + assetUri;
						}
						AssetFileDescriptor fd = getAssets().openFd(assetUri);
						fetcher.execute(fd);
					} catch (IOException e) {
						// Can't get requested file or folder
						e.printStackTrace();
						infoTask = null;
						pendingItem = null;
						if (handler != null) {
							// Use generic string for title
							handler.post(new Podcast_1585029692_397b314e9c$17(this, item));
						}
					}
				} else {
					// Any other item goes to StreamInfoTask, keyed by its uri.
					StreamInfoTask loader = new StreamInfoTask(loadListener);
					infoTask = loader;
					loader.execute(item.uri);
				}
			} else {
				// With no pending item, a runnable built with this activity is posted to the
				// handler.
				if (handler != null) {
					handler.post(new Podcast_1585029692_397b314e9c$18(this));
				}
			}
		}
	}

	@Override
	protected void onRestart() {
		// Only expandable playlists are refreshed on return. The manager's stored status picks the
		// action: EXPANDED expands again, SAVED loads the file with the 24-hour max age, and any
		// other status does nothing.
		super.onRestart();
		if (playlistExpandable) {
			// Update the activity in case anything has changed
			AdLoader.reset();
			PlaylistStatus status = Podcast_1585029692_397b314e9c_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		// Loads the ad into the same contentAdLayout container that onCreate uses.
		super.onDelayedAdLoad();
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, layout);
	}

	@Override
	protected void onToolbarSwatchReady(int seedColor, int swatchColor) {
		// A seed color of -1 leaves toolbarColor unchanged.
		if (seedColor != -1) {
			toolbarColor = seedColor;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onStart() {
		super.onStart();
		// The seek bar is looked up on each start because onStop cleared it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		// Read the play mode preference each time the activity starts in case it has been changed:
		playbackMode = PodcastPreferences.getPlayerType(this);

		// Bind to Service
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.belrelia.audiobook.audio.action.START", (Uri)null, this, AudioService.class);
			intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is both started and bound. A started service keeps running after
		// onStop unbinds, so pending downloads are not tied to this activity's lifetime.
		if (!audioCacheBound && !audioCacheStarted) {
			audioCacheStarted = true;
			Intent serviceIntent = new Intent("com.belrelia.audiobook.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(serviceIntent);
			bindService(serviceIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (audioCacheBound && audioCacheService != null) {
			audioCacheService.mergeAndDelete("audio_cache.dat");
			audioCacheService.selectCache("Podcast_1585029692_397b314e9c_cache.dat");
		}

		// Set up receivers
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.DELETED");
			filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.LOADED");
			filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				localBroadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.belrelia.audiobook.broadcast.STATE_CHANGED");
			filter.addAction("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.belrelia.audiobook.broadcast.POSITION_CHANGED");
			filter.addAction("com.belrelia.audiobook.broadcast.TRACK_CHANGED");
			filter.addAction("com.belrelia.audiobook.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.belrelia.audiobook.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.belrelia.audiobook.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.belrelia.audiobook.Podcast_1585029692_397b314e9c.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.belrelia.audiobook.Podcast_1585029692_397b314e9c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.belrelia.audiobook.Podcast_1585029692_397b314e9c.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.belrelia.audiobook.Podcast_1585029692_397b314e9c.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.belrelia.audiobook.Podcast_1585029692_397b314e9c.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// Save the playlist unless a save is already in progress
		if (playlistExpandable && !Podcast_1585029692_397b314e9c_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		// Unbind from the service
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// The adapter drops its cache reference before the cache service is unbound.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCache((CacheSnapshot)null);
		}
		// The save request is issued while audioCacheService still holds the bound reference,
		// which is cleared a few lines below.
		AudioCacheService.requestSave(this, audioCacheService);
		if (audioCacheBound) {
			unbindService(cacheConnection);
			audioCacheBound = false;
			audioCacheStarted = false;
			audioCacheService = null;
		}

		// Handle all broadcast receivers
		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Let go of control variables to avoid leak
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);

		if (pendingItem != null) {
			state.putParcelable("GettingTrackInfo", pendingItem);
		}
		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The dialog's live scroll offset is captured only while dialog 2 is showing; otherwise
		// the last stored value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", refreshWhenReady);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle saved) {
		super.onRestoreInstanceState(saved);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// retainingInstance is true from here until the next onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The scroll position and playback state are written to preferences on every pause.
		saveScrollPosition();
		retainingInstance = false;
	}

	@Override
	public void onDestroy() {
		// Clean up the Loader so no callbacks happen
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	// Context menu ===============================================================

	@Override
	public void buildContextMenu(ContextMenu menu, int position) {
		// Invalid positions, or no playlist, give an empty menu. Each added item uses its group id
		// for the action and its item id for the list position, which onContextItemSelected reads
		// back.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Without a bound cache service only the track info and share entries are offered.
			if (audioCacheService != null) {
				// Remote items that are not downloaded get the cache actions
				boolean playable = false;
				// An item gets the download and stream actions only when it is remote, not a local
				// file, and not already downloaded.
				if (item != null && item.isRemote()) {
					playable = true;
					if (item.isLocalFile() || audioCacheService.isDownloaded(item.uri)) {
						playable = false;
					}
				}
				if (playable) {
					// Download is offered unless the status is QUEUED, DOWNLOADING, DOWNLOADED or
					// PLAYING. "Download and play" is also left out while the item is STREAMING.
					if (downloadEnabled) {
						String uri = item.uri;
						boolean isDownloadable = false;
						if (audioCacheService != null) {
							CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
							isDownloadable = status != CacheItem.CacheStatus.QUEUED
									&& status != CacheItem.CacheStatus.DOWNLOADING
									&& status != CacheItem.CacheStatus.DOWNLOADED
									&& status != CacheItem.CacheStatus.PLAYING;
						}
						if (isDownloadable) {
							if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
								menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, position, 0, R.string.audio_context_menu_download);
						}
					}

					String uri = item.uri;
					boolean downloading = false;
					if (audioCacheService != null) {
						CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
						if (status == CacheItem.CacheStatus.DOWNLOADING) {
							downloading = true;
						}
					}
					if (downloading) {
						menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
					}

					boolean streamable = false;
					uri = item.uri;
					if (audioCacheService != null) {
						CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
						// Stream is offered unless the item is STREAMING, DOWNLOADING, DOWNLOADED
						// or PLAYING.
						streamable = status != CacheItem.CacheStatus.STREAMING
								&& status != CacheItem.CacheStatus.DOWNLOADING
								&& status != CacheItem.CacheStatus.DOWNLOADED
								&& status != CacheItem.CacheStatus.PLAYING;
					}

					if (streamable) {
						menu.add(14, position, 0, R.string.audio_context_menu_stream);
					}

					// Is this the item the service is playing?
					boolean playingThis = false;
					if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(position)) {
							playingThis = true;
						}
					}
					// For the current item, pause needs live playback and stop needs playback or
					// pause. Rewind appears when the service position is past 0, or, for any other
					// item, when the cache holds saved progress above 0.
					if (playingThis && audioService.isPlaying()) {
						menu.add(16, position, 0, R.string.audio_context_menu_pause);
					}
					if (playingThis && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, position, 0, R.string.audio_context_menu_stop);
						if (audioService != null) {
							if (audioService.getPosition() > 0) {
								menu.add(18, position, 0, R.string.audio_context_menu_rewind);
							}
						}
					} else {
						if (audioCacheService.getProgress(item.uri) > 0) {
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					}
				} else {
					// Local, downloaded or non-remote items are judged by the playlist's own
					// playback state instead of the service's flags.
					boolean playingThis = false;
					if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(position)) {
							playingThis = true;
						}
					}

					AudioService.PlaybackState state = playlist.state;
					// Play is offered unless this is the current item and it is already Playing.
					if (!playingThis || state != AudioService.PlaybackState.Playing) {
						menu.add(15, position, 0, R.string.audio_context_menu_play);
					}

					if (playingThis) {
						if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
							menu.add(16, position, 0, R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlaybackState.Stopped) {
							menu.add(17, position, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null) {
							if (audioService.getPosition() > 0) {
								menu.add(18, position, 0, R.string.audio_context_menu_rewind);
							}
						}
					} else {
						if (audioCacheService.getProgress(item.uri) > 0) {
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					}

					// Delete appears only for items the cache reports as downloaded.
					if (item != null && audioCacheService.isDownloaded(item.uri)) {
						menu.add(19, position, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the list position and the group id the action, as set in
		// buildContextMenu.
		int index = item.getItemId();
		if (index == RecyclerView.NO_POSITION) {
			// Outside of item area - not our responsibility
			return super.onContextItemSelected(item);
		}
		boolean handled = true;
		int group = item.getGroupId();
		Intent intent = null;
		switch (group) {
		// Group 6 records the item and shows progress dialog 3; onPrepareDialog starts the lookup.
		case 6:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					pendingItem = audioItem;
					showDialog(3);
				}
			}
			break;
		case 4:
			if (shareEnabled) {
				String message = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						message = describeItem(audioItem);
						if (message.length() == 0) {
							message = getString(R.string.listening_to, AppUtils.getAppName(this, activityId));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, message);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
		break;
		// Groups 1 to 3 set the item as ringtone, notification or alarm sound. They first need
		// write-settings access and then storage permission, each requested through its own
		// dialog.
		case 1:
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(1, index);
				} else {
					requestWriteSettingsPermission(1, index);
				}
			}
		break;
		case 2:
			if (notificationAllowed) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(2, index);
				} else {
					requestWriteSettingsPermission(2, index);
				}
			}
		break;
		case 3:
			if (alarmAllowed) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(3, index);
				} else {
					requestWriteSettingsPermission(3, index);
				}
			}
		break;
		// Group 12 downloads without playing, for remote items that are not live streams. It calls
		// the bound service directly or sends a DOWNLOAD intent when the service is not bound.
		case 12:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.download(audioItem.uri, false);
					} else {
						// Start the download
						intent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
		break;
		// Group 11 downloads and then plays. A PLAY pending intent with a fresh request code is
		// handed to the cache service with the autoplay flag.
		case 11:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
					int requestCode = IdGenerator.next();
					PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, index, audioItem.title, requestCode);
					if (pendingIntent != null) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true, pendingIntent);
						} else {
							// Start the download
							intent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", true);
							intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
		break;
		// Play and stream share one path: playTrack picks the cached or streamed source through
		// the service.
		case 15:
		case 14:
			playTrack(index);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		break;
		// Pause and stop act only when the service is on this playlist and the chosen row is its
		// current track.
		case 16:
			if (audioService != null && playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist())) {
					if (playlist.isCurrentIndex(index)) {
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
			}
		break;
		case 17:
			if (audioService != null && playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist())) {
					if (playlist.isCurrentIndex(index)) {
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
			}
		break;
		// Rewind seeks the service to 0 when the row is playing and clears the cached progress for
		// its uri. Otherwise it only clears the progress, and a redraw follows whenever one of
		// these paths ran.
		case 18:
			if (audioService != null && playlist != null) {
				boolean serviceOK = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(index), 0);
					}
					serviceOK = true;
				} else {
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(index), 0);
						serviceOK = true;
					}
				}
				if (serviceOK) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		break;
		case 13:
			if (playlist != null) {
				if (audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
			}
		break;
		case 19:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCache(audioItem.uri);
					} else {
						intent = new Intent("com.belrelia.audiobook.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
				}
			}
		break;
		// Unknown groups go to the superclass and are not reported as handled.
		default:
			return super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Maps a RingtoneManager type to its display name. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		String ringtoneType;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneType = getString(R.string.ringtone);
			break;
			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneType = getString(R.string.notification_sound);
			break;
			case RingtoneManager.TYPE_ALARM:
				ringtoneType = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return ringtoneType;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 returns from the system write-settings screen. If access was granted, the stored
		// ringtone action is retried; otherwise the pending pair is cleared.
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingPermissionGroup != -1 && pendingPermissionItem != -1) {
						setRingtoneWithPermission(pendingPermissionGroup, pendingPermissionItem);
					}
				} else {
					pendingPermissionGroup = -1;
					pendingPermissionItem = -1;
				}
				break;
			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	// UI helpers =================================================================

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
									  DialogInterface.OnCancelListener cancelListener) {
		// OK and Cancel share one listener, which tells the buttons apart by the "which" argument;
		// a cancel goes to the separate listener.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Returns true for a non-null id that differs from the text kept in lastBadHtml.
	 */
	private boolean isNewHtml(String id) {
		boolean isNewHtml = false;
		// With lastBadHtml null, any non-null id returns true; once lastBadHtml equals the id, the
		// same id returns false.
		if (id != null && !id.equals(lastBadHtml)) {
			isNewHtml = true;
		}
		return isNewHtml;
	}

	/** The track info lookup has ended: no task runs for it any more. */
	void clearTrackInfoTask() {
		infoTask = null;
	}

	/** The track info dialog is for no item that is still being looked up. */
	void clearTrackInfoItem() {
		pendingItem = null;
	}

	/** The track info dialog opens scrolled to its top. */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/**
	 * May be called from a task callback. The task and item references are cleared at once, and
	 * the dialog work is posted to the handler.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		clearTrackInfoTask();
		clearTrackInfoItem();
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(3);
					String shoutcast = "";
					// Empty info is detected by identity with TrackInfo2.empty(), so only that
					// shared instance counts as empty.
					if (info == null || info == TrackInfo2.empty()) {
						trackInfoTitle = item.title;
					} else {
						String newLine = System.getProperty("line.separator");
						// For a title "Radio" and song "Tune" the dialog title becomes "Radio",
						// two line separators, then "Tune". The server block then lists the
						// status, listener counts, peak, maximum and bitrate, one per line.
						trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newLine + newLine + info.getSongTitle() : item
								.title;
						// A status other than 0 is shown as online.
						shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
								getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
								getString(R.string.metadata_bitrate, info.bitrate);
					}
					// Artist, album and year are blanked so rows from a previous item do not
					// reappear.
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					resetTrackInfoScroll();
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	// Utilities ==================================================================

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * The pending pair is stored first so the permission callbacks know which action to finish.
	 * The permission request code is the group (1, 2 or 3), matching the cases in
	 * onRequestPermissionsResult. With storage permission already granted, the group maps to
	 * TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, and the pending pair is cleared.
	 */
	private void setRingtoneWithPermission(int type, int index) {
		pendingPermissionGroup = type;
		pendingPermissionItem = index;
		// Ask if not granted
		final int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
									// The stored group serves as the request code, so the result
									// callback can map it to a ringtone type.
									ActivityCompat.requestPermissions(Podcast_1585029692_397b314e9c.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingPermissionGroup);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionGroup = -1;
								pendingPermissionItem = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionGroup = -1;
						pendingPermissionItem = -1;
					}
				};
				showPermissionDialog(message, listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			int ringtoneType = RingtoneManager.TYPE_RINGTONE;
			switch (type) {
				case 1:
					ringtoneType = RingtoneManager.TYPE_RINGTONE;
					setAsRingtone(index, ringtoneType);
				break;
				case 2:
					ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
					setAsRingtone(index, ringtoneType);
				break;
				case 3:
					ringtoneType = RingtoneManager.TYPE_ALARM;
					setAsRingtone(index, ringtoneType);
				break;
				default:
				break;
			}

			pendingPermissionGroup = -1;
			pendingPermissionItem = -1;
		}
	}

	/**
	 * The pair is stored before the dialog appears. OK opens the system write-settings screen for
	 * this package with request code 50, and Cancel or dismissal clears the pair.
	 */
	private void requestWriteSettingsPermission(int type, int index) {
		pendingPermissionGroup = type;
		pendingPermissionItem = index;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.belrelia.audiobook"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionGroup = -1;
						pendingPermissionItem = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionGroup = -1;
				pendingPermissionItem = -1;
			}
		};
		showPermissionDialog(message, listener, cancelListener);
	}

	/**
	 * Below Android M write-settings access is not checked at runtime, so the method returns true.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Codes 1 to 3 set the stored item for the matching type when the first result is granted.
		// The pending pair is cleared after any result, including codes passed to the superclass.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					int ringtoneType = RingtoneManager.TYPE_RINGTONE;
					setAsRingtone(pendingPermissionItem, ringtoneType);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					int ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
					setAsRingtone(pendingPermissionItem, ringtoneType);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					int ringtoneType = RingtoneManager.TYPE_ALARM;
					setAsRingtone(pendingPermissionItem, ringtoneType);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionGroup = -1;
		pendingPermissionItem = -1;
	}

	/**
	 * Returns false only for a device that reports PHONE_TYPE_NONE; a missing telephony manager
	 * counts as having telephony.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager;
		boolean hasTelephony = true;
		telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				hasTelephony = false;
			}
		}
		return hasTelephony;
	}

	/**
	 * Returns true only when the storage state is exactly MEDIA_MOUNTED; a read-only mount counts
	 * as not mounted.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	// Helpers ====================================================================

	private void startRefreshAnimation() {
		// If the refresh item exists, its action view is expanded now; otherwise the request is
		// remembered and onCreateOptionsMenu starts it once the item is found.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshWhenReady = false;
		} else {
			refreshWhenReady = true;
		}
	}

	/**
	 * Clears any deferred request even when there is no menu item to collapse.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshWhenReady = false;
	}

	/**
	 * True only when the service is bound, a playlist exists and the service holds the same
	 * playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * The playlist's mode is preferred, then the service's, and SEQUENTIAL when neither exists.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					mode = audioService.getShuffleMode();
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return mode;
	}

	/**
	 * A starting playlist with only path, source and modes is published as the manager's current
	 * list. The manager gets the four resource array ids and the file name, and is told to save
	 * after expanding. The refresh animation runs until PLAYLIST_EXPANDED or ERROR_EXPANDING
	 * arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.belrelia.audiobook.Podcast_1585029692_397b314e9c.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1585029692_397b314e9c_PlaylistManager.class);

		// Set up a Playlist from scratch:
			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
			expander.path = "Podcast_1585029692_397b314e9c/podcast_playlist_41";
			expander.source = Playlist.PlaylistSource.MANUAL;
			expander.shuffleMode = getShuffleMode();
			expander.repeatMode = Playlist.RepeatMode.OFF;
			expander.detailActivityClassName = "com.belrelia.audiobook.Podcast_1585029692_397b314e9c_Episode";
			Playlist initialPlaylist = expander.build();
			Podcast_1585029692_397b314e9c_PlaylistManager.setCurrentPlaylist(initialPlaylist);
			intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1585029692_397b314e9c_track_files);
			intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1585029692_397b314e9c_track_titles);
			intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1585029692_397b314e9c_track_descriptions);
			intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1585029692_397b314e9c_track_types);

		intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", "Podcast_1585029692_397b314e9c_playlist.json");
		intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.belrelia.audiobook.Podcast_1585029692_397b314e9c.PlaylistManager.action.LOAD", null, this, Podcast_1585029692_397b314e9c_PlaylistManager.class);
		intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", "Podcast_1585029692_397b314e9c_playlist.json");
		intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * The adapter is created once, and later calls swap its playlist and cache instead. Auto-play
	 * runs only when the service is stopped, or paused on a different playlist. Either auto-play
	 * flag is cleared whether or not playback started.
	 */
	private void setupAdapter() {
		if (recyclerView == null) return;

		PlaylistAdapter adapter;
		if (recyclerView.getAdapter() == null) {
			adapter = new PlaylistAdapter(this, this, this,
					playlist, audioCacheService,
					R.layout.podcast_list_row_podcast_1585029692_397b314e9c);
			recyclerView.setAdapter(adapter);
		} else {
			adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					adapter.setCache(audioCacheService);
				}
			}
		}
		// Restore scroll positions
		restoreScrollPosition();

		// potentially restore play
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isPlayingThisPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isPlayingThisPlaylist)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	// Hands a loaded playlist to the service, keeping the service's current track where possible
	// and sizing the seek bar to that track
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		// When the service's list equals the activity's playlist, the index search is skipped. A
		// service list that is a different playlist leaves the service untouched. Otherwise the
		// service's current item is looked up in the loaded list, first by item and then by uri.
		// Example: the service plays index 3, that item sits at index 5 in the new list, and the
		// loaded list's current index becomes 5.
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
						return;
					}
					int servicePosition = servicePlaylist.getCurrentIndex();
					if (servicePosition == RecyclerView.NO_POSITION || !AudioItem.areSame(servicePlaylist.getItem(servicePosition), audioService.getCurrentItem())) {
						// Try to locate current service item in new list and use that as position
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							servicePosition = loadedPlaylist.indexOf(item);
							if (servicePosition == RecyclerView.NO_POSITION) {
								servicePosition = loadedPlaylist.indexOfUri(item.uri);
							}
						} else {
							servicePosition = RecyclerView.NO_POSITION;
						}
					}

					// If item is in playlist, make its position the last looked at
					if (loadedPlaylist.isValidIndex(servicePosition)) {
						loadedPlaylist.setCurrentIndex(servicePosition);
					}
				}
				// The loaded list takes over the service's playback state and the seek bar is
				// resized. The service then receives the loaded list, also when it had no list at
				// all.
				loadedPlaylist.state = audioService.getState();
				if (seekBar != null) seekBar.setMax(Math.max(audioService.getDuration(), 0));
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * The manager saves whatever its static current playlist is, so that is set to this playlist
	 * before the SAVE intent is sent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.belrelia.audiobook.Podcast_1585029692_397b314e9c.PlaylistManager.action.SAVE", null, this, Podcast_1585029692_397b314e9c_PlaylistManager.class);
		intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", "Podcast_1585029692_397b314e9c_playlist.json");
		Podcast_1585029692_397b314e9c_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, in this activity's private
	 * preferences. With a playlist it also stores the playback state name and the current track;
	 * commit writes synchronously.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (itemIndex == RecyclerView.NO_POSITION) {
				itemIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", itemIndex);
					if (playlist != null) {
						AudioService.PlaybackState state = playlist.state;
						editor.putString("playerState", state.name());
						itemIndex = playlist.getCurrentIndex();
						editor.putInt("currentTrack", itemIndex);
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * With no stored value the list scrolls to row 0.
	 */
	private void restoreScrollPosition() {
		int index = RecyclerView.NO_POSITION;
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Checks in order: storage mounted, playlist present, valid item, not a live stream, and, for
	 * the ringtone type only, a device with telephony. Each failure shows its own toast. Otherwise
	 * SetRingtoneService gets the item, the playlist folder and the type, and reports back by
	 * broadcast.
	 */
	private void setAsRingtone(int index, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.belrelia.audiobook.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.belrelia.audiobook.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.belrelia.audiobook.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Builds "title (album, artist, date) uri" with only the present parts. Example: title "Ep 1",
	 * album "Show", no artist and a date gives "Ep 1 (Show, <date>) ep1.mp3". Without album the
	 * bracket starts with the artist, and with only a date it holds just the date. A missing title
	 * leaves the uri alone, and the result is wrapped in the listening_to string.
	 */
	private String describeItem(AudioItem item) {
		String trackDescription = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.date;
				boolean fHaveAlbum = album != null && album.length() > 0;
				boolean fHaveArtist = artist != null && artist.length() > 0;
				boolean fHaveYear = year != null && year.length() > 0;
				if (fHaveAlbum || fHaveArtist || fHaveYear) {
					title += " (";
					if (fHaveAlbum) {
						title += album;
						if (fHaveArtist) {
							title += ", " + artist;
						}
						if (fHaveYear) {
							// The date string is parsed by DateParser and formatted as an
							// abbreviated date in the device locale.
							Date date = DateParser.parse(year);
							title += ", " + DateUtils.formatDateTime(this,
											date.getTime(),
											DateUtils.FORMAT_SHOW_DATE |
													DateUtils.FORMAT_ABBREV_ALL);
						}
					} else {
						if (fHaveArtist) {
							title += artist;
							if (fHaveYear) {
								Date date = DateParser.parse(year);
								title += ", " + DateUtils.formatDateTime(this,
												date.getTime(),
												DateUtils.FORMAT_SHOW_DATE |
														DateUtils.FORMAT_ABBREV_ALL);
							}
						} else {
							if (fHaveYear) {
								Date date = DateParser.parse(year);
								title += DateUtils.formatDateTime(this,
										date.getTime(),
										DateUtils.FORMAT_SHOW_DATE |
												DateUtils.FORMAT_ABBREV_ALL);
							}
						}
					}
					title += ")";
				}
				if (title.length() > 0) {
					title += " ";
				}
				trackDescription = title + item.uri;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					trackDescription = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackDescription);
	}

	/**
	 * The mode goes to the service and the playlist when each exists, and is always written as its
	 * enum name under REPEAT_MODE. A null or empty message shows no toast, as in the menu-driven
	 * calls.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getSharedPreferences("com.belrelia.audiobook.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			if (message != null && message.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * Unlike the repeat mode, the shuffle mode is not written to preferences.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
		if (audioService != null) {
			audioService.setShuffleMode(shuffleMode);
		}
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * The text is remembered so onSaveInstanceState can carry it across recreation.
	 */
	private void setStatusText(String message) {
		statusText = message;
		// Cache the title view value to avoid having to look it up repeatedly
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(message);
		}
	}

	/**
	 * The item comes from the adapter, so nothing plays until the adapter exists. Saved cache
	 * progress of 0 or more is sent as SEEK_TO, so a track resumes where it stopped. When the
	 * service is not bound, the play intent is also used to bind it again.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem)adapter.getItem(index);
		}
		if (item != null) {
			// Start playback
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setCacheEnabled(true);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", index);

				// See if item is cached
				if (audioCacheService != null) {
					int savedPosition = audioCacheService.getProgress(item.uri);
					if (savedPosition >= 0) {
						intent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", savedPosition);
					}
				}

				startService(intent);

				// View has changed
				trackTitleView = null;
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	// Classes ====================================================================

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Every broadcast is ignored unless the service is playing this playlist, which also
		 * guarantees audioService is non-null below. A state change resizes the seek bar and
		 * starts a cache sync, a position change moves the seek bar and the time text, and an
		 * error message goes to the status text.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!isPlayingThisPlaylist()) return;
			if ("com.belrelia.audiobook.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.belrelia.audiobook.extra.STATE");
				int playerType = intent.getIntExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 0);
				if (seekBar != null) seekBar.setMax(Math.max(audioService.getDuration(), 0));
				cacheTask = new CacheSyncTask();
				if (cacheTask != null) cacheTask.execute();
			} else if ("com.belrelia.audiobook.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.belrelia.audiobook.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					if (currentTimeView == null) {
						currentTimeView = (TextView)findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormatter.formatTime(seekPosition));
					}
				}
			} else if ("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				return;
			} else if ("com.belrelia.audiobook.broadcast.TRACK_CHANGED".equals(action)) {
				return;
			} else if ("com.belrelia.audiobook.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");
				if (message != null) {
					setStatusText(message);
				}
			}
		}

	}

	/**
	 * Any status change redraws the list. A load of either cache file starts a sync and a redraw,
	 * and a deletion of an item in this playlist shows a toast. An error with a non-empty message
	 * is shown as a long toast.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// Trigger sync and update of view
			if ("com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uriString = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
				if (uriString != null && uriString.length() > 0 && playlist != null) {
					playlist.indexOfUri(uriString);
				}
			} else if ("com.belrelia.audiobook.AudioCache.broadcast.DELETED".equals(action)) {
				String uriString = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
				if (uriString != null && uriString.length() > 0 && playlist != null) {
					int index = playlist.indexOfUri(uriString);
					if (index != RecyclerView.NO_POSITION) {
						Toast.makeText(Podcast_1585029692_397b314e9c.this, R.string.downloaded_file_deleted,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.belrelia.audiobook.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.belrelia.audiobook.extra.FILENAME");
				if (filename != null && (filename.equals("audio_cache.dat") ||
						filename.equals("Podcast_1585029692_397b314e9c_cache.dat"))) {
					// Trigger sync if appropriate metadata has been loaded
					cacheTask = new CacheSyncTask();
					if (cacheTask != null) cacheTask.execute();

					// Trigger adapter update if appropriate audio metadata has been loaded
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.belrelia.audiobook.AudioCache.broadcast.CANCELLED".equals(action)) {
				// Nothing to do for a cancelled download
			} else if ("com.belrelia.audiobook.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					Toast.makeText(Podcast_1585029692_397b314e9c.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * A loaded or expanded playlist becomes the activity's playlist with repeat OFF and the
	 * shuffle mode carried over from the previous playlist. It is synced with the service and then
	 * shown. A failed load falls back to expanding, and an ERROR_EXPANDING status stops the
	 * refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.belrelia.audiobook.Podcast_1585029692_397b314e9c.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Hand the list to the service only if it has no other list
				boolean autoplay = true;
				// && binds tighter than ||, so autoplay is false when the service is null or holds
				// a different non-null list. The test runs before playlist is replaced, so it
				// compares against the previous playlist.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					autoplay = false;
				}

				// Apply repeat mode and shuffle mode
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Podcast_1585029692_397b314e9c_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Order: sync with the service first so the loaded list gets the service's
					// current index, then bind the adapter, then persist. The expand branch skips
					// the save because the manager was asked to save after expanding.
					syncServicePlaylist(playlist);
					setupAdapter();
					savePlaylist();

					if (autoplay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.belrelia.audiobook.Podcast_1585029692_397b314e9c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.belrelia.audiobook.Podcast_1585029692_397b314e9c.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.belrelia.audiobook.Podcast_1585029692_397b314e9c.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Hand the list to the service only if it has no other list
				boolean autoplay = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					autoplay = false;
				}

				// Apply repeat mode and shuffle mode
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Podcast_1585029692_397b314e9c_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupAdapter();
					if (autoplay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);
					}
					supportInvalidateOptionsMenu();
				}

				stopRefreshAnimation();
			} else if ("com.belrelia.audiobook.Podcast_1585029692_397b314e9c.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.belrelia.audiobook.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.belrelia.audiobook.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.belrelia.audiobook.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Runs the reconciliation in the background but reads the activity's playlist and audioService
	 * fields directly. onPostExecute redraws the list only when something changed and the task was
	 * not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		public CacheSyncTask() {
		}

		@Override
		protected Boolean doInBackground(Void... args) {
			boolean changed = false;
			// The cache service reference is copied once, so the loop keeps the same service even
			// if onStop clears the field mid-run.
			final AudioCacheService audioCacheService = Podcast_1585029692_397b314e9c.this.audioCacheService;
			if (playlist != null && audioCacheService != null) {
				boolean storageReady = StorageChecker.isExternalStorageAvailable();
				boolean networkReady = StorageChecker.isDownloadAllowed();
				if (audioService != null) {
					AudioItem current;
					// The current item is taken from the service only while it plays this
					// playlist; otherwise a placeholder from AudioItem.empty() is used for the
					// comparison.
					boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (isPlayingThisPlaylist) {
						current = audioService.getCurrentItem();
					} else {
						current = AudioItem.empty();
					}
					int count = playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) break;
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs(current);
							// Rules per cached uri: a downloaded flag whose file is missing, or
							// whose storage is unavailable, is cleared. A DOWNLOADED status
							// without the flag sets the flag if the file exists and resets the
							// status to NONE otherwise.
							if (audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = audioCacheService.get(uri);
								if (cacheItem.downloaded) {
									boolean fileExists = false;
									if (storageReady) {
										if (audioCacheService != null &&
												cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											File file = new File(audioCacheService.getFilePath(cacheItem.fileName));
											fileExists = file.exists();
										}
									}
									if (!fileExists) {
										audioCacheService.setDownloadedFlag(uri, false);
										changed = true;
									}
								} else {
									if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
										boolean fileExists = false;
										if (storageReady) {
											if (audioCacheService != null &&
													cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
												File file = new File(audioCacheService.getFilePath(cacheItem.fileName));
												fileExists = file.exists();
											}
										}
										if (fileExists) {
											audioCacheService.setDownloadedFlag(uri, true);
										} else {
											audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
										}
										changed = true;
									}
								}
								CacheItem.CacheStatus status = cacheItem.status;
								// With downloads allowed, QUEUED remote, non-live items are
								// started. PLAYING or STREAMING left on any item that is not the
								// service's current one becomes STOPPED.
								if (networkReady && status == CacheItem.CacheStatus.QUEUED) {
									if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
										audioCacheService.download(audioItem.uri, false);
									}
								} else if ((status == CacheItem.CacheStatus.PLAYING ||
										status == CacheItem.CacheStatus.STREAMING) &&
										(!isPlayingThisPlaylist || !isCurrent)) {
									audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
									changed = true;
								}
							}
							// The current item's status follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, and unchanged otherwise.
							if (isPlayingThisPlaylist && isCurrent) {
								CacheItem.CacheStatus status;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										status = CacheItem.CacheStatus.STREAMING;
									} else {
										status = CacheItem.CacheStatus.PLAYING;
									}
									audioCacheService.setStatus(uri, status);
									changed = true;
								} else if (audioService.isPaused()) {
									audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service only the file checks run; continue skips items whose state
					// already matches, so only real changes set changed.
					int count = playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) break;
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = audioCacheService.get(uri);
								if (cacheItem.downloaded) {
									boolean fileExists = false;
									if (storageReady) {
										if (audioCacheService != null &&
												cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											File file = new File(audioCacheService.getFilePath(cacheItem.fileName));
											fileExists = file.exists();
										}
									}
									if (!fileExists) {
										audioCacheService.setDownloadedFlag(uri, false);
									} else {
										continue;
									}
								} else {
									if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
										boolean fileExists = false;
										if (storageReady) {
											if (audioCacheService != null &&
													cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
												File file = new File(audioCacheService.getFilePath(cacheItem.fileName));
												fileExists = file.exists();
											}
										}
										if (fileExists) {
											audioCacheService.setDownloadedFlag(uri, true);
										} else {
											audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
										}
									} else {
										continue;
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService service = audioCacheService;
			}
			return changed;
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			// Results from a cancelled task are dropped, so a task cancelled in onStop does not
			// touch the list.
			if (!isCancelled()) {
				if (changed && recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

}
