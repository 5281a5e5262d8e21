/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline caching
 * through two bound services, one for audio and one for the cache. The episode to show comes from
 * the saved state, the launching intent or the audio service's own playlist. loadTrack fills the
 * views, then brings the controls, menu items and seek bar in line with what the services report.
 * User actions become direct calls on a bound service or, when that service is not bound, intents
 * passed to startService. Three local broadcast receivers, registered in onStart and removed in
 * onStop, keep the status text, progress and menus current; playlist and trackIndex are the shared
 * state that every handler keys on.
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

/**
 * Most handlers decide whether the shown episode is the one the service is handling by comparing
 * playlist and trackIndex with the audio service's playlist and currentTrackIndex.
 */
@SuppressWarnings("RedundantIfStatement")
public class Podcast_1585029692_b4904c6ab5_Episode extends AndromoActivity {

	/**
	 * Constant gate for the download, cancel and delete menu entries; while it is true, their
	 * visibility depends only on the cache service and the track state.
	 */
	private static final boolean downloadsEnabled = true;

	/**
	 * -1 means the id has not been looked up yet; onCreate fills it once from
	 * AppUtils.getActivityId.
	 */
	int analyticsId = -1;
	/**
	 * Last toolbar swatch colour other than opaque white; it is used as the background of the
	 * controls and the episode header.
	 */
	private int toolbarColor;

	// Saved state key
	private static final String mTrack = "Track";
	
	/**
	 * Shared by every instance of the activity and consulted only by isParentReachable.
	 */
	private static final ParentActivityChecker navigationHelper = new ParentActivityChecker();

	/**
	 * Playlist whose item at trackIndex is shown. It is swapped for the service's instance when
	 * both describe the same playlist, so the current index and state are shared with the service.
	 */
	private Playlist playlist;
	/**
	 * Set only after onServiceConnected obtained a live service, and cleared on disconnect and in
	 * onStop.
	 */
	private boolean serviceBound;
	private boolean cacheServiceBound;
	/**
	 * Index of the shown episode in playlist, where -1 means none; loadTrack changes it only when
	 * the playlist returns an item for the index.
	 */
	private int trackIndex = -1;
	private boolean showShareItem = true;
	/**
	 * Options menu items found in onCreateOptionsMenu. They stay null until the menu exists, so
	 * every user checks them first.
	 */
	private MenuItem goToTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView statusView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsLayout;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Player type preference, read again in each onStart and used by the play button; until then
	 * it is STREAM.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Phase flag for the blink runnable, flipped on each run while the time view exists.
	 */
	private boolean statusVisible;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * These flags stop onStart from calling bindService again while an earlier bind has not yet
	 * connected.
	 */
	private boolean serviceBinding;
	private boolean cacheServiceBinding;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	/**
	 * Posts the delayed status reset after a deletion, on the thread that built the activity.
	 */
	private final Handler handler = new Handler();
	/**
	 * Default tint, kept when applyTintColor gets opaque white but the theme has no toolbar theme
	 * attribute.
	 */
	private int tintColor = 0xDFFFFFFF;

	/**
	 * One instance of each listener, so updateControls can switch the buttons area's click target
	 * without allocating.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Caches the seek bar lookup and returns null when the layout has none; callers test the
	 * result before they use the seekBar field directly.
	 */
	private SeekBar getSeekBar() {
		if(seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
	/**
	 * Prefers the cache service's status for url and falls back to defaultStatus when the service
	 * is unbound or reports NONE. For example, a track with cache status NONE passed PLAYING shows
	 * PLAYING, while a DOWNLOADING status wins over PLAYING.
	 */
	private CacheStatus resolveCacheState(String url, CacheStatus defaultStatus) {
		CacheStatus cacheStatus = audioCacheService != null? audioCacheService.getStatus(url) : CacheStatus.NONE;
		if(cacheStatus != CacheStatus.NONE) {
			return cacheStatus;
		} else {
			return defaultStatus;
		}
	}
	
	/**
	 * Opaque white asks for the text colour of the themed toolbar context. If the theme has no
	 * toolbar_theme attribute, the previous tintColor is kept, which starts as 0xDFFFFFFF; any
	 * other value is used as given. The colour is applied to the play and pause images with
	 * SRC_IN, which recolours their opaque pixels, and to five text views, skipping any that are
	 * missing from the layout.
	 */
	private void applyTintColor(int newTintColor) {
		if(newTintColor == 0xFFFFFFFF) {
			int themeAttr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeAttr != 0) {
				Context themedContext = ThemeUtils.getThemedContext(this, themeAttr);
				newTintColor = ThemeUtils.getTextColor(themedContext); 
				this.tintColor = newTintColor;
			}
		} else {
			this.tintColor = newTintColor;
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if(play != null) {
			play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if(pause != null) {
			pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if(currentTime != null) {
			currentTime.setTextColor(tintColor);
		}

		TextView statusText = (TextView) findViewById(R.id.status_text);
		if(statusText != null) {
			statusText.setTextColor(tintColor);
		}

		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if(totalTime != null) {
			totalTime.setTextColor(tintColor);
		}

		TextView trackText = (TextView) findViewById(R.id.track_text);
		if(trackText != null) {
			trackText.setTextColor(tintColor);
		}

		TextView dateText = (TextView) findViewById(R.id.date_text);
		if(dateText != null) {
			dateText.setTextColor(tintColor);
		}

	}

	/**
	 * Supplies the layout that the base activity inflates.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}
	
	/**
	 * Connection for the playback service, which reconciles playlists on connect. If this screen
	 * holds a playlist, it adopts the service's equal instance, or hands its own to the service
	 * unless the service is preparing, playing or paused on a different one. If it holds none, it
	 * adopts the service's playlist when that playlist was built for this activity.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries a reference to the service; a null result leaves the connection
			// unmarked as bound and skips everything below.
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioService = (AudioService) serviceBinder.serviceRef.get();
			if(audioService == null) {
				return;
			}
			serviceBound = true;
			// Runs before the playlists are reconciled, so the seek bar reflects the service even
			// when the checks below change nothing.
			refreshProgress();
			if(playlist != null) {
				Playlist otherInstance = audioService.getPlaylist();
				// A missing or empty service playlist is always replaced by this screen's
				// playlist.
				if(otherInstance != null && otherInstance.size() != 0) {
					if(playlist.isSamePlaylist(otherInstance)) {
						playlist = otherInstance;
					} else if(otherInstance.state != PlaybackState.Preparing
							&& otherInstance.state != PlaybackState.Playing
							&& otherInstance.state != PlaybackState.Paused) {
						// Only an idle service is redirected; a service busy with another playlist
						// keeps it, and isCurrentPlaying then stays false for this screen.
						audioService.setPlaylist(playlist);
						// The same value this activity sends as the PLAYER_TYPE extra and expects
						// back in STATE_CHANGED broadcasts.
						audioService.playerType = 2;
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				// The Go to track item depends on the service's playlist, so the options menu is
				// rebuilt.
				supportInvalidateOptionsMenu();

				if(audioService != null) {
					// The time is set blinking (startBlinking runs the blink timer) only when the
					// paused service item is the very item shown here.
					if(playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
						AudioItem selectedItem = playlist.getCurrentItem();
						if(selectedItem != null) {
							if(selectedItem.isSameAs(audioService.getCurrentItem())) {
								startBlinking();
							}
						}
					}
				}

			} else {
				Playlist otherInstance = audioService.getPlaylist();
				if(otherInstance != null && otherInstance.size() > 0 && audioService.getPlayerType() == 2) {
					// Accepts either the exact recorded class name or a class name that contains
					// the owner name, then shows the service's current track.
					String activityClassName = Podcast_1585029692_b4904c6ab5_Episode.this.getClass().getName();
					if(activityClassName.equals(otherInstance.activityClassName) || activityClassName.contains(otherInstance.ownerName)) {
						playlist = otherInstance;
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
			audioService = null;
		}
	};
	
	/**
	 * Connection for the cache service. On connect it selects this podcast's cache file and
	 * refreshes the status of the shown track. Unless that track is the one being played, it also
	 * restores the track's saved position from the cache.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
			// Set even when the reference yields null, so onStop still unbinds.
			cacheServiceBound = true;
			if(audioCacheService != null) {

				// These two file names are the ones the LOADED branch of AudioCacheServiceReceiver
				// reacts to.
				audioCacheService.mergeAndDelete("audio_cache.dat");
				audioCacheService.selectCache("Podcast_1585029692_b4904c6ab5_cache.dat");

				// Set the position if not currently playing:
				if(playlist != null) {
					AudioItem trackItem = playlist.getItem(trackIndex);
					if(trackItem != null) {
						updateCacheStatus(trackItem.uri);
						// While the service plays this very track, the seek bar follows the
						// service through refreshProgress instead of the saved value.
						boolean isPlayingTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
						if(!isPlayingTrack) {
							restoreDownloadProgress(trackItem.uri);
						}	
					}
					updateMenuItems();
				}

			}
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The receivers are registered through this manager in onStart.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1585029692_b4904c6ab5_activity_title);

		// Set up the playback controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if(stub != null) {
			// The episode controls layout replaces the stub, and NO_ID keeps the inflated root's
			// own id instead of assigning a new one.
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if(inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// The buttons are looked up only after inflation because they live in the controls layout.
		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Register context menus for buttons
			registerForContextMenu(playButton);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			// Register context menus for buttons
			registerForContextMenu(pauseButton);
		}
		if(buttonsLayout == null) {
			buttonsLayout = findViewById(R.id.buttons);
		}
		if(buttonsLayout != null) {
			// A long press on the buttons area opens the menu built in onCreateContextMenu.
			registerForContextMenu(buttonsLayout);
		}

		// Look up the analytics id:
		if(analyticsId == -1) {
			// Checking for -1 first means the id is looked up only once.
			analyticsId = AppUtils.getActivityId(this, "com.belrelia.audiobook.Podcast_1585029692_b4904c6ab5");
		}

		// A recreated activity gets its episode back through the saved index.
		if(savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt(mTrack);
			if(playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}

		// Load track item passed in intent, if any
		if(playlist != null && trackIndex == -1) {
			// The manager's current playlist replaces the held one before the intent's
			// TRACK_INDEX, with default -1, is passed to loadTrack.
			Intent intent = getIntent();
			if(intent != null) {
				int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast_1585029692_b4904c6ab5_PlaylistManager.getCurrentPlaylist(); 
				loadTrack(newTrackIndex);
			}
		}

		// Load advertisements
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout);

		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);


		// Set initial tint color
		applyTintColor(0xFFFFFFFF);
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1585029692_b4904c6ab5_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the index is saved; onStart takes the playlist from the manager again.
		outState.putInt(mTrack, trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onStart() {
		// The order matters: the track is loaded before any binding, so the connection callbacks
		// find trackIndex already set.
		super.onStart();

		// Use latest playlist instance, if available:
		if(playlist == null) {
			// The manager's playlist is used only when none is held yet.
			playlist = Podcast_1585029692_b4904c6ab5_PlaylistManager.getCurrentPlaylist(); 
		}
		
		if(playlist != null) {
			int newTrackIndex = -1;			
			// A track that is already shown or restored wins over the intent's TRACK_INDEX.
			if(trackIndex != -1) {
				newTrackIndex = trackIndex;
				loadTrack(newTrackIndex);
			} else {
				Intent intent = getIntent();
				if(intent != null) {
					newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if(newTrackIndex != -1) {
						loadTrack(newTrackIndex);
					}
				}
			}
		}

		// Load player type preference from Settings
		this.playerType = PodcastPreferences.getPlayerType(this);
		
		// Set up audio service
		if(!serviceBound && !serviceBinding) {
			// Set before bindService, so a second onStart before the connection arrives does not
			// bind twice; onStop clears it.
			serviceBinding = true;
			// Bind the audio service
			Intent intent = new Intent("com.belrelia.audiobook.audio.action.START", null, getApplicationContext(), AudioService.class);
			// PLAYER_TYPE 2 matches the value this screen checks in received STATE_CHANGED
			// broadcasts.
			intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Set up audio cache service
		if(!cacheServiceBound && !cacheServiceBinding) {
			cacheServiceBinding = true;
			Intent intent = new Intent("com.belrelia.audiobook.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// The service is started as well as bound, so it keeps running after onStop unbinds
			// it; BIND_IMPORTANT raises its priority while bound.
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if(cacheServiceBound && audioCacheService != null) {
			// When the binding is still alive on a restart, the cache selection made on first
			// connect is repeated.
			audioCacheService.mergeAndDelete("audio_cache.dat");
			audioCacheService.selectCache("Podcast_1585029692_b4904c6ab5_cache.dat");
		}

		// Register a broadcast receiver to receive updates from the audio service
		if(audioReceiver == null) {
			// Each receiver is created only when null, and onStop unregisters and clears it, so
			// each start and stop pair registers it exactly once.
			IntentFilter audioFilter = new IntentFilter("com.belrelia.audiobook.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.belrelia.audiobook.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.belrelia.audiobook.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.belrelia.audiobook.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}

		// Register a broadcast receiver to receive updates from the file downloader
		if(fileDownloaderReceiver == null) {
			IntentFilter fileFilter = new IntentFilter("com.belrelia.audiobook.FileDownloader.broadcast.DOWNLOADED");
			fileFilter.addAction("com.belrelia.audiobook.FileDownloader.broadcast.PROGRESS");
			fileFilter.addAction("com.belrelia.audiobook.FileDownloader.broadcast.CANCELLED");
			fileFilter.addAction("com.belrelia.audiobook.FileDownloader.broadcast.ERROR");
			fileFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if(fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, fileFilter);
			}
		}

		// Register a broadcast receiver to receive updates from the audio cache service
		if(audioCacheReceiver == null) {
			IntentFilter fileFilter = new IntentFilter("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED");
			fileFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.LOADED");
			fileFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADING");
			fileFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE");
			fileFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE");
			fileFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.DELETED");
			fileFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.CANCELLED");
			fileFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.ERROR");
			fileFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if(audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver, fileFilter);
			}
		}

		// Final sync of the seek bar; it does nothing until the audio service has connected.
		refreshProgress();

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
	public void onStop() {
		super.onStop();

		// Persists the cache state before the binding is dropped.
		AudioCacheService.requestSave(this, audioCacheService);

		// A bind that is still pending is also undone, since bindService has already been called
		// for it.
		if(serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}

		if(cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
			audioCacheService = null;
		}

		if(audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if(fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if(audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		
		// The blink starts again on the next start once the service reconnects paused.
		stopBlinking();
		// Dropping the views makes the next start look them up again, as refreshProgress and
		// setStatusState do when these fields are null.
		statusView = null;
		seekBar = null;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// Passes the theme key "material" to the shared checker.
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Shows the playlist item at index: title, position as "x of y", date, description and cache
	 * status. It then restores the saved progress and syncs the menus and controls with the
	 * services. An index with no item changes nothing, not even trackIndex.
	 */
	private void loadTrack(int index) {
		
		if(playlist != null) {
			AudioItem trackItem = playlist.getItem(index);
			if(trackItem != null) {
				
				// Set first because the helpers called below read trackIndex through getCurrentUrl
				// and isCurrentPlaying.
				trackIndex = index;
				
				String trackTitle = trackItem.title;
				String description = trackItem.description;
				
				String date = "";
				// A date that DateParser can parse becomes a relative span with minute resolution
				// and abbreviated units and months; a date it cannot parse is shown as the raw
				// string.
				if (trackItem.date != null && trackItem.date.length() > 0) {
					Date podcastDate = DateParser.parse(trackItem.date);
					Date currDate = new Date();
					if (podcastDate != null) {
						CharSequence relativeDate = DateUtils.getRelativeTimeSpanString(podcastDate.getTime(), currDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
						date = relativeDate.toString();
					} else {
						date = trackItem.date;
					}
				}				

				TextView trackField;

				// Format and show title
				TextView titleField = (TextView) findViewById(R.id.title_text);
				if(titleField != null) {
					titleField.setText(trackTitle);
				}

				// Format and show track number
				trackField = (TextView) findViewById(R.id.track_text);
				String trackDescription = null;
				if(trackIndex != -1 && playlist != null) {
					// Turns the zero-based index into a one-based position: index 2 in a 10-item
					// playlist formats 3 and 10 into x_of_y.
					trackDescription = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
				}
				if(trackDescription != null) {
					if(trackField != null) {
						trackField.setText(trackDescription);
						trackField.setVisibility(View.VISIBLE);
					}
				} else {
					if(trackField != null) {
						trackField.setVisibility(View.GONE);
					}
				}
				
				// Format and show date
				TextView dateField = (TextView) findViewById(R.id.date_text);
				if(date != null && date.length() > 0) {
					if(dateField != null) {
						dateField.setText(date);
						dateField.setVisibility(View.VISIBLE);
					}
				} else {
					if(dateField != null) {
						dateField.setVisibility(View.GONE);
					}
				}

				// Format and show description
				TextView metaField = (TextView) findViewById(R.id.description_text);
				if(metaField != null) {
					// A null description shows the no_description text; an empty one is shown as
					// it is.
					if(description == null) {
						metaField.setText(getString(R.string.no_description));
					} else {
						metaField.setText(description);
					}
				}
				
				// Format and show artist if available, otherwise hide section with stubs
				TextView artistTitleField = (TextView) findViewById(R.id.artist_heading);
				View artistDescriptionLayout = findViewById(R.id.artist_line);
				TextView artistField = (TextView) findViewById(R.id.artist_text);
				String artistDescription = "";
				if(artistDescription.length() > 0) {
					if(artistTitleField != null) {
						artistTitleField.setVisibility(View.VISIBLE);
					}
					if(artistDescriptionLayout != null) {
						artistDescriptionLayout.setVisibility(View.VISIBLE);
					}
					if(artistField != null) {
						artistField.setText(artistDescription);
						artistField.setVisibility(View.VISIBLE);
					}
				} else {
					if(artistTitleField != null) {
						artistTitleField.setVisibility(View.GONE);
					}
					if(artistDescriptionLayout != null) {
						artistDescriptionLayout.setVisibility(View.GONE);
					}
					if(artistField != null) {
						artistField.setVisibility(View.GONE);
					}
				}
				
				// Update cache status
				updateCacheStatus(trackItem.uri);
				
				// Check if this track is being downloaded
				CacheStatus cacheStatus = getCacheState(trackItem.uri);
				// Any status other than DOWNLOADING hides a progress bar left over from another
				// track; a running download keeps the bar until its next progress broadcast.
				if(cacheStatus != CacheStatus.DOWNLOADING) {
					hideDownloadProgress();
				}
				
				// Show track duration in seconds (<1s = unknown)
				if(trackItem.duration > 0) {
					setTotalTime(TimeFormatter.formatSeconds(trackItem.duration));
					if(getSeekBar() != null) {
						// Set before restoreDownloadProgress runs, because SeekBar clamps progress
						// to its current max and a smaller old max would cut off the saved
						// position.
						seekBar.setMax(trackItem.duration * 1000);
					}
				}
				// Restore the saved playback position, if any
				restoreDownloadProgress(trackItem.uri);
				updateGoToTrackItem();
				updateMenuItems();
				// Runs last, so the controls reflect whether the service is handling the newly
				// shown track.
				syncWithService();
				
				getActivityTitleForAnalytics();
				StringBuilder sb = new StringBuilder();
				sb.append("Podcast").append(" (").append(AppUtils.getActivityName(this, analyticsId)).append(")");

			}
		}
		
	}
	
	/**
	 * An opaque white swatch leaves the backgrounds unchanged; the text colour is still applied,
	 * and if it is also opaque white, applyTintColor falls back to the theme colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		if(color != 0xFFFFFFFF) {
			toolbarColor = color;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if(musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
			LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
			if(episodeHeader != null) {
				episodeHeader.setBackgroundColor(toolbarColor);
			}
		}

		applyTintColor(textColor);
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		if(intent != null) {
			// Stores the new intent so later getIntent calls in onStart read its TRACK_INDEX.
			setIntent(intent);
			
			// Use latest playlist instance, if available:
			Playlist newInstance = Podcast_1585029692_b4904c6ab5_PlaylistManager.getCurrentPlaylist();
			if(newInstance != null) {
				playlist = newInstance;
			}

			int newTrackIndex = -1;			
			newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);			
			// Without a TRACK_INDEX extra the shown track stays as it is, even though the playlist
			// may have been replaced.
			if(newTrackIndex != -1) {
				loadTrack(newTrackIndex);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		// Look up option menu items
		goToTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		if(showShareItem) {
			MenuItem share = menu.findItem(R.id.share);
			if(share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// This overload, which takes the inflater and true, belongs to the base activity.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		// Enable/disable Go to Track option menu item
		if(goToTrackItem != null) {
			// Go to track is visible only while the service holds this playlist and the playlist's
			// current item is not the shown one.
			if(playlist != null && audioService != null) {
				boolean playerMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				if(playerMatch && currentIndex != -1 && currentIndex != trackIndex) {
					goToTrackItem.setVisible(true);
				} else {
					goToTrackItem.setVisible(false);
				}
			} else {
				goToTrackItem.setVisible(false);
			}
		}
		
		if(downloadsEnabled) {
			if(audioCacheService != null && playlist != null) {

				String currentUrl = getCurrentUrl();
				
				boolean downloadable = false;
				AudioItem trackItem = playlist.getItem(trackIndex);
				if(trackItem != null) {
					// Only remote items that are not yet downloaded can be downloaded or
					// cancelled; delete depends only on whether the file is downloaded.
					downloadable = trackItem.isRemote() && !audioCacheService.isDownloaded(currentUrl);
				}

				if(downloadItem != null) {
					downloadItem.setVisible(downloadable && canDownload(currentUrl));
				}

				if(cancelDownloadItem != null) {
					// Cancel shows for QUEUED as well as DOWNLOADING.
					cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(currentUrl)); 
				}

				if(deleteItem != null) {
					deleteItem.setVisible(audioCacheService.isDownloaded(getCurrentUrl()));
				}

			} else {
				if(downloadItem != null) {
					downloadItem.setVisible(false);
				}
				if(cancelDownloadItem != null) {
					cancelDownloadItem.setVisible(false);
				}
				if(deleteItem != null) {
					deleteItem.setVisible(false);
				}
			}
		} else {
			if(downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if(cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if(deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;
		switch (item.getItemId()) {
		case R.id.download:
			// Download file
			if(audioCacheService != null) {
				// A bound cache service gets a direct call; otherwise the DOWNLOAD action,
				// carrying the url and AUTOPLAY false, reaches the service through startService.
				audioCacheService.download(getCurrentUrl(), false);
			} else {
				intent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentUrl());
				intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		case R.id.delete:
			// Delete file
			if(audioCacheService != null) {
				audioCacheService.deleteCache(getCurrentUrl());
			} else {
				intent = new Intent("com.belrelia.audiobook.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentUrl());
				startService(intent);
			}
			return true;
		case R.id.cancel_download:
			// Cancel has no intent fallback, so it does nothing without a bound cache service.
			if(audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentUrl());
			}
			return true;
		case R.id.rewind:
			// Rewind
			if(isCurrentPlaying()) {
				// Rewind acts only when the service is on this exact track. It seeks to 0, clears
				// the saved progress of the playlist's current item and resets the shown time.
				audioService.seekTo(0);
				if(audioCacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if(currentItem != null) {
						audioCacheService.setProgress(currentItem.uri, 0); 
					}
				}
				if(getSeekBar() != null && isCurrentPlaying()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		case R.id.stop:
			// Stop playback
			if(isPlayingPlaylist()) {
				// Stop only needs the service to hold this playlist, not this track.
				intent = new Intent("com.belrelia.audiobook.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		case R.id.goto_current_track:
			// Go to current track
			int messageId = 0;
			// Loads the playlist's current item when there is one; otherwise a toast says whether
			// the current track or the playlist is missing.
			if(playlist != null) {
				int currentTrackIndex = playlist.getCurrentIndex(); 
				if(currentTrackIndex != -1) {
					loadTrack(currentTrackIndex);
					return true;
				}
				messageId = R.string.no_current_track;
			} else {
				messageId = R.string.error_no_playlist;
			}
			Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
			return true;
		case R.id.preferences:
			// Go to app preferences
			intent = new Intent(this, PodcastPreferences.class);
			// Cases that break instead of returning share the startActivity call after the switch.
			break;
		case R.id.share:
			// Share episode title and link
			String podcast = "";
			// Builds "title (album, artist, date) url" and leaves out absent parts. For example,
			// title T, album A and artist B with no date give "T (A, B) url". A date is added only
			// when DateParser can parse it, and it is formatted as an abbreviated date.
			String shareText = getTitle().toString();
			if(playlist != null) {
				AudioItem trackItem = playlist.getItem(trackIndex);
				if(trackItem != null) {
					String trackTitle = trackItem.title;
					String artist = trackItem.artist;
					String author = trackItem.album;
					String date = trackItem.date;
					boolean hasArtist = (artist != null && artist.length() > 0);
					boolean hasAuthor = (author != null && author.length() > 0);
					boolean hasDate = (date != null && date.length() > 0);

					// Append author, artist and date, if available
					if(hasArtist || hasAuthor || hasDate) {
						String artistDescription = trackTitle + " (";
						if(hasAuthor) {
							artistDescription = artistDescription + author;
							if(hasArtist) {
								artistDescription = artistDescription + ", " + artist;
							}
							if(hasDate) {
								Date podcastDate = DateParser.parse(date);
								if (podcastDate != null) {
									date = DateUtils.formatDateTime(this, podcastDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									artistDescription = artistDescription + ", " + date;
								}
							}
						} else if(hasArtist) {
							artistDescription = artistDescription + artist;
							if(hasDate) {
								Date podcastDate = DateParser.parse(date);
								if (podcastDate != null) {
									date = DateUtils.formatDateTime(this, podcastDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									artistDescription = artistDescription + ", " + date;
								}
							}
						} else if(hasDate) {
							Date podcastDate = DateParser.parse(date);
							if (podcastDate != null) {
								date = DateUtils.formatDateTime(this, podcastDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								artistDescription = artistDescription + date;
							}
						}
						trackTitle = artistDescription + ")";
					}
					podcast = trackTitle + " " + trackItem.uri;
				}
				// Without a playlist, the activity title is shared instead.
				shareText = podcast;
			} 
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
			break;
			
		default:
			return super.onOptionsItemSelected(item);
		}
		startActivity(intent);
		return true;
	}

	@Override
	public void onBackPressed() {
		finish();
    	super.onBackPressed();
	}

	/**
	 * Builds the context menu from the same cache and playback state as the options menu. Remote
	 * items that are not yet downloaded get the download, cancel, stream, pause and stop entries,
	 * and other items get play, pause and stop. Rewind needs a seek position above zero, and
	 * delete needs a downloaded file. Nothing is added unless both the cache service and a
	 * playlist are present.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if(menu == null) {
			return;
		}
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if(audioCacheService != null && playlist != null) {
  			
			boolean downloadable = false;
			AudioItem trackItem = playlist.getItem(trackIndex);
			if(trackItem != null) {
				downloadable = trackItem.isRemote() && !audioCacheService.isDownloaded(getCurrentUrl());
			}
			
			if(downloadable) {
				
				String currentPlaylistUrl = getCurrentUrl();
				if(downloadsEnabled && canDownload(currentPlaylistUrl)) {
					addMenuItem(menu, AUDIO_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, AUDIO_DOWNLOAD, R.string.audio_context_menu_download);
				}
				
				if(isQueuedOrDownloading(currentPlaylistUrl)) {
					addMenuItem(menu, AUDIO_DOWNLOAD_CANCEL, R.string.audio_context_menu_cancel_download);
				}					
				
				CacheStatus status = CacheStatus.NONE;
				if(audioCacheService != null) {
					status = audioCacheService.getStatus(currentPlaylistUrl);
				}
				// Streaming is offered only when the track is not already streaming, downloading,
				// downloaded, playing or paused.
				boolean available = !(
					status == CacheStatus.STREAMING ||
					status == CacheStatus.DOWNLOADING ||
					status == CacheStatus.DOWNLOADED ||
					status == CacheStatus.PLAYING ||
					status == CacheStatus.PAUSED 
				);
				if(available) {
					addMenuItem(menu, AUDIO_STREAM, R.string.audio_context_menu_stream);
				}

				// Pause needs the service to be playing this exact track; stop also accepts
				// paused.
				if(isCurrentPlaying() && audioService.isPlaying()) {
					addMenuItem(menu, AUDIO_PAUSE, R.string.audio_context_menu_pause);
				}
				if(isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, AUDIO_STOP, R.string.audio_context_menu_stop);
				}

			} else {
			
				if(audioService == null) {
					
					if(!isCurrentPlaying() || !audioService.isPlaying()) {
						addMenuItem(menu, AUDIO_PLAY, R.string.audio_context_menu_play);
					}

				} else {
	
					if(!isCurrentPlaying() || !audioService.isPlaying()) {
						addMenuItem(menu, AUDIO_PLAY, R.string.audio_context_menu_play);
					}

					if(isCurrentPlaying() && audioService.isPlaying()) {
						addMenuItem(menu, AUDIO_PAUSE, R.string.audio_context_menu_pause);
					}
					
					if(isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, AUDIO_STOP, R.string.audio_context_menu_stop);
					}
					
				}
				
			}
			
			// Reads the field without a fresh lookup, so no rewind entry appears while onStop's
			// reset has left it null.
			if(seekBar != null) {
				int currentPosition = seekBar.getProgress();
				if(currentPosition > 0) {
					addMenuItem(menu, AUDIO_REWIND, R.string.audio_context_menu_rewind);
				}
			}

			if(audioCacheService.isDownloaded(getCurrentUrl())) {
				addMenuItem(menu, AUDIO_DELETE, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Skips ids that are already present, so no entry is added twice.
	 */
	private static void addMenuItem(final ContextMenu menu, final int itemId, final int titleResourceId) {
		if(menu.findItem(itemId) == null) {
			menu.add(0, itemId, 0, titleResourceId);
		}
	}
	
	/**
	 * Context menu item ids, used only within this activity and handled in onContextItemSelected.
	 */
	private static final int AUDIO_DOWNLOAD_AND_PLAY = 11;
	private static final int AUDIO_DOWNLOAD = 12;
	private static final int AUDIO_DOWNLOAD_CANCEL = 13;
	private static final int AUDIO_STREAM = 14;
	private static final int AUDIO_PLAY = 15;
	private static final int AUDIO_PAUSE = 16;
	private static final int AUDIO_STOP = 17;
	private static final int AUDIO_REWIND = 18;
	private static final int AUDIO_DELETE = 19;
	
	/**
	 * Runs the action for a context menu entry. Cases that break fall through to the analytics
	 * title call and return true. The intent variable is only used by cases that pass it to
	 * startService themselves.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent = null;
		switch(item.getItemId()) {
		case AUDIO_DOWNLOAD_AND_PLAY:
			// Download and play file
			if(playlist != null) {
				AudioItem trackItem = playlist.getItem(trackIndex);
				if(trackItem != null) {
					// A fresh id from IdGenerator.next is passed with the playlist and index to
					// build the pending intent, which goes to the cache service together with
					// autoplay true.
					int pendingIntentId = IdGenerator.next();
					PendingIntent playIntent = Podcast_1585029692_b4904c6ab5.buildPlayPendingIntent(this, playlist, trackIndex, trackItem.title, pendingIntentId);
					if(audioCacheService != null) {
						audioCacheService.download(getCurrentUrl(), false, true, playIntent);
					} else {
						intent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentUrl());
						intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", true);
						intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY_INTENT", playIntent);
						startService(intent);
					}
					// Breaks only when an item exists; with no item, the case returns true without
					// reaching the analytics call.
					break;
				}
			}
			return true;
		case AUDIO_DOWNLOAD:
			// Download file
			if(audioCacheService != null) {
				audioCacheService.download(getCurrentUrl(), false);
			} else {
				intent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentUrl());
				intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		case AUDIO_STREAM:
			// Streams whatever the player type preference says.
			playItem(PlayerType.STREAM);
			break;
		case AUDIO_PLAY:
			// Play file
			playItem(playerType);
			break;
		case AUDIO_PAUSE:
			// Pause playback
			if(isCurrentPlaying()) {
				pausePlayback();
			}
			return true;
		case AUDIO_STOP:
			// Stop playback
			if(isPlayingPlaylist()) {
				intent = new Intent("com.belrelia.audiobook.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		case AUDIO_REWIND:
			// Rewind
			if(isPlayingPlaylist()) {
				// Unlike the options menu rewind, this only requires the service to hold this
				// playlist; the seek bar is reset only when the service is on this track.
				audioService.seekTo(0);
				if(audioCacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if(currentItem != null) {
						audioCacheService.setProgress(currentItem.uri, 0);
					}
				}
				if(getSeekBar() != null && isCurrentPlaying()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		case AUDIO_DOWNLOAD_CANCEL:
			if(audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentUrl());
			}
			return true;
		case AUDIO_DELETE:
			// Delete file
			if(audioCacheService != null) {
				audioCacheService.deleteCache(getCurrentUrl());
			} else {
				intent = new Intent("com.belrelia.audiobook.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentUrl());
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
	 * Shows pause while playing and play otherwise, and points the whole buttons area at the
	 * matching listener, so a tap anywhere in it toggles playback.
	 */
	private void updateControls(boolean isPlaying) {

		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(buttonsLayout == null) {
			buttonsLayout = findViewById(R.id.buttons);
		}
		if(buttonsLayout != null) {
			buttonsLayout.setOnClickListener(isPlaying? pauseClickListener : playClickListener);
		}
		
		if(playButton != null) {
			playButton.setVisibility(isPlaying? View.GONE : View.VISIBLE);
		}
		if(pauseButton != null) {
			pauseButton.setVisibility(isPlaying? View.VISIBLE : View.GONE);
		}		
		
	}
	
	/**
	 * Brings the controls, blink and status in line with the service's state for the shown track.
	 * A track the service is not handling gets the play button and a steady time. Playing
	 * refreshes progress, Paused blinks the time, Stopped resets progress, and Preparing shows
	 * buffering for remote items with no cached copy. Does nothing before the service connects.
	 */
	private void syncWithService() {
		if(audioService != null) {
			if(!isCurrentPlaying()) {
				updateControls(false);
				stopBlinking();
				return;
			}
			updateControls(audioService.isPlaying());
			PlaybackState state = audioService.getState();
			if (state == PlaybackState.Playing) {
				refreshProgress();
				stopBlinking();
				String currentUrl = getCurrentUrl();
				CacheStatus cacheStatus = resolveCacheState(currentUrl, CacheStatus.PLAYING);
				setStatusState(cacheStatus);
			} else if (state == PlaybackState.Paused) {
				startBlinking();
				setStatusState(CacheStatus.PAUSED);
			} else if (state == PlaybackState.Stopped) {
				resetProgress();
				stopBlinking();
				String currentUrl = getCurrentUrl();
				CacheStatus cacheStatus = resolveCacheState(currentUrl, CacheStatus.STOPPED);
				setStatusState(cacheStatus);
			} else if (state == PlaybackState.Preparing) {
				stopBlinking();
				// Set a "Buffering..." label for Preparing status if not cached
				if(playlist != null) {
					AudioItem trackItem = playlist.getItem(trackIndex);
					if(trackItem != null && trackItem.isRemote()) {
						if(audioCacheService == null || !audioCacheService.isDownloaded(trackItem.uri)) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}

	/**
	 * Plays the shown track with the preferred player type, then calls the analytics title getter.
	 */
	private class PlayClickListener implements View.OnClickListener {
		public PlayClickListener() {
		}
		@Override
		public void onClick(View v) {

			playItem(playerType);
			
			getActivityTitleForAnalytics();

		}
	}

	private class PauseClickListener implements View.OnClickListener {
		public PauseClickListener() {
		}
		@Override
		public void onClick(View v) {
			// pausePlayback ignores the click when the service is on another track.
			pausePlayback();
		}
	}

	/**
	 * Starts the shown track. Local files and assets play through the service. Remote items that
	 * are not live streams play from the cache when downloaded, stream when the type is STREAM,
	 * and are otherwise handed to the cache service for download. Live streams match no branch, so
	 * nothing starts. Each playback path first stores the seek bar position in the cache and
	 * passes it as SEEK_TO, so playback starts where the bar shows.
	 */
	private void playItem(PlayerType playerType) {

		boolean validIndex = playlist != null && playlist.isValidIndex(trackIndex);
		if(validIndex) {

			// Hands over this playlist even when the service was on another one, so the PLAY
			// intent's TRACK_INDEX refers to this playlist.
			if(audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setCacheEnabled(true);
			}
			
			AudioItem trackItem = playlist.getItem(trackIndex);
			if(trackItem != null) {
				if(trackItem.isLocalFile() || trackItem.isAsset()) {

					// Resume playback of the loaded item
					Intent intent = new Intent("com.belrelia.audiobook.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
					int seekPosition = getSeekPosition();
					intent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", seekPosition);
					if(audioCacheService != null) {
						audioCacheService.setProgress(trackItem.uri, seekPosition); 
					}
					// The status is set at once, before the service broadcasts its own state.
					setStatusState(CacheStatus.PLAYING);
					startAndBind(intent);

				} else if(!trackItem.type.isLiveStream() && trackItem.isRemote()) {

					// Check if this track is in the cache
					if(audioCacheService != null) {
						String url = trackItem.uri;
						boolean isCached = audioCacheService.isDownloaded(url);
						if(!isCached) {
							if(playerType == PlayerType.STREAM) {

								// Start streaming
								Intent intent = new Intent("com.belrelia.audiobook.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);

								int seekPosition = getSeekPosition();
								intent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", seekPosition);
								audioCacheService.setProgress(trackItem.uri, seekPosition);
								// If the service already plays this url from a local copy, the
								// status shows PLAYING instead of STREAMING.
								CacheStatus status = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocal()?
									CacheStatus.PLAYING : CacheStatus.STREAMING; 
								setStatusState(status);
								startAndBind(intent);
								
							} else {
								
								// Skipped without a message when the url is already queued,
								// downloading, downloaded or playing.
								if(canDownload(url)) {

									// Let the audio cache handle the download
									if(!(url == null || url.length() == 0)) {
										if(StorageChecker.isExternalStorageAvailable()) {
											// The bar position is stored before the download is
											// requested.
											audioCacheService.setProgress(trackItem.uri, getSeekPosition()); 
											boolean result = audioCacheService.download(url, true);
											// A false result from download shows a toast and
											// leaves the status unchanged.
											if(!result) {
												Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
											}
										} else {
											Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
										}
									}

								}
							}
						} else {
							
							// Since the audio is available locally, start the player
							Intent intent = new Intent("com.belrelia.audiobook.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);

							int seekPosition = getSeekPosition();
							intent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", seekPosition);
							audioCacheService.setProgress(trackItem.uri, seekPosition); 
							// Mirror of the streaming case: if the service is still streaming this
							// url, STREAMING is shown.
							CacheStatus status = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()?
								CacheStatus.STREAMING : CacheStatus.PLAYING;
							setStatusState(status);
							startAndBind(intent);

						}

					} else {
						// Remote items need the cache service to choose between the cached copy
						// and the network.
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}

				}
			}
		}
	}
	
	/**
	 * Starting the service before binding keeps it running after onStop unbinds, so playback
	 * continues. If the service is already bound, only the seek bar is refreshed.
	 */
	private void startAndBind(Intent intent) {
		startService(intent);

		if(!serviceBound) {
			serviceBinding = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			refreshProgress();
		}
	}	
	
	/**
	 * True unless the url's cache status is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING, so NONE,
	 * STREAMING, PAUSED, CANCELLED and ERROR allow a download. Always false without the cache
	 * service.
	 */
	private boolean canDownload(String url) {
		if(audioCacheService == null) {
			return false;
		}
		else {
			CacheStatus cacheStatus = audioCacheService != null? audioCacheService.getStatus(url) : CacheStatus.NONE;
			return cacheStatus != CacheStatus.QUEUED &&
			       cacheStatus != CacheStatus.DOWNLOADING && 
			       cacheStatus != CacheStatus.DOWNLOADED &&
			       cacheStatus != CacheStatus.PLAYING &&
			       true;
		}
	}
	
	private boolean isQueuedOrDownloading(String url) {
		if(audioCacheService == null) {
			return false;
		}
		else {
			CacheStatus cacheStatus = audioCacheService != null? audioCacheService.getStatus(url) : CacheStatus.NONE;
			return cacheStatus == CacheStatus.QUEUED ||
		           cacheStatus == CacheStatus.DOWNLOADING;
		}
	}	
	
	/**
	 * True when the service holds the same playlist and its current index is the shown track.
	 */
	private boolean isCurrentPlaying() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
	}
	
	/**
	 * Compares with the playlist's own current index without asking the service.
	 */
	private boolean isCurrentTrack() {
		return (playlist != null && playlist.getCurrentIndex() == trackIndex);
	}
	
	/**
	 * A null or empty url never matches, even when getCurrentUrl also returns "".
	 */
	private boolean isCurrentFile(String trackUrl) {
		return (trackUrl != null && trackUrl.length() > 0) && trackUrl.equals(getCurrentUrl());
	}
	
	/**
	 * True only for DOWNLOADING; QUEUED does not count.
	 */
	private boolean isDownloading(String url) {
		if(audioCacheService == null) {
			return false;
		}
		else {
			CacheStatus cacheStatus = audioCacheService != null? audioCacheService.getStatus(url) : CacheStatus.NONE;
			return cacheStatus == CacheStatus.DOWNLOADING;
		}
	}
	
	/**
	 * True for the same playlist as the service, whatever track the service is on.
	 */
	private boolean isPlayingPlaylist() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Recomputes the visibility of download, cancel and delete, and invalidates the options menu
	 * only when one of them changes, so repeated progress broadcasts do not rebuild the menu each
	 * time. Without the cache service or a playlist, all three are hidden.
	 */
	private void updateMenuItems() {
		
		boolean cacheServiceAvailable = (audioCacheService != null && playlist != null);
		
		boolean refreshMenus = false;
		
		if(cacheServiceAvailable) {
			
			String currentUrl = getCurrentUrl();
			
			boolean downloadable = false;
			AudioItem trackItem = playlist.getItem(trackIndex);
			if(trackItem != null) {
				downloadable = trackItem.isRemote() && !audioCacheService.isDownloaded(currentUrl);
			}

			if(downloadItem != null) {
				boolean available = downloadItem.isVisible();
				boolean showDownloadItem = downloadable && canDownload(currentUrl);
				if(available != showDownloadItem) {
					downloadItem.setVisible(showDownloadItem);
					refreshMenus = true;
				}
			}
			if(cancelDownloadItem != null) {
				boolean available = cancelDownloadItem.isVisible();
				// Here the cancel item follows DOWNLOADING only.
				boolean showCancelDownloadItem = downloadable && isDownloading(currentUrl);
				if(available != showCancelDownloadItem) {
					cancelDownloadItem.setVisible(showCancelDownloadItem);
					refreshMenus = true;
				}
			}
			if(deleteItem != null) {
				boolean available = deleteItem.isVisible();
				boolean showDeleteItem = audioCacheService.isDownloaded(getCurrentUrl());
				if(available != showDeleteItem) {
					deleteItem.setVisible(showDeleteItem);
					refreshMenus = true;
				}
			}

		} else {
			
			if(downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				refreshMenus = true;
			}
			if(cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				refreshMenus = true;
			}
			if(deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				refreshMenus = true;
			}
			
		}
		
		if(refreshMenus) {
			supportInvalidateOptionsMenu();
		}
	}
	
	/**
	 * Moves the seek bar to the position stored in the cache for url, or resets it when the stored
	 * value is 0 or less. For example, a stored 30000 sets progress 30000 and formats the time
	 * text from it. Does nothing while the cache service is unbound.
	 */
	private void restoreDownloadProgress(String url) {
		if(audioCacheService != null) {
			int progressSeconds = audioCacheService.getProgress(url);
			if(progressSeconds > 0 && getSeekBar() != null) {
				seekBar.setProgress(progressSeconds);
				setCurrentTime(TimeFormatter.formatTime(progressSeconds));
			} else {
				resetProgress();
			}
		}
	}
	
	/**
	 * The bar hides itself once progress reaches max, so 100 of 100 hides it.
	 */
	private void showDownloadProgress(int progress, int max) {
		if(downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if(downloadProgress != null) {
			downloadProgress.setMax(max);
			downloadProgress.setProgress(progress);
			downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
		}
	}
	
	private void hideDownloadProgress() {
		if(downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if(downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}
	
	/**
	 * An unbound cache service leaves the status text as it was.
	 */
	private void updateCacheStatus(String url) {
		if(audioCacheService != null) {
			CacheStatus cacheStatus = audioCacheService.getStatus(url);
			setStatusState(cacheStatus);
		}
	}
		
	/**
	 * Returns "" when there is no playlist or no item, which the url checks in the receivers treat
	 * as no match.
	 */
	private String getCurrentUrl() {
		String url = "";
		if(playlist != null) {
			AudioItem trackItem = playlist.getItem(trackIndex);
			if(trackItem != null) {
				url = trackItem.uri;
			}
		}
		return url;
	}
	
	/**
	 * The seek bar's progress is the start position; it is 0 without a seek bar.
	 */
	private int getSeekPosition() {
		return getSeekBar() != null? seekBar.getProgress() : 0;
	}
	
	/**
	 * Marks the url PAUSED in the cache before asking the service to pause, and does nothing when
	 * the service is on another track.
	 */
	private void pausePlayback() {
		if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
			if(audioCacheService != null) {
				audioCacheService.setStatus(getCurrentUrl(), CacheStatus.PAUSED);
			}
			Intent intent = new Intent("com.belrelia.audiobook.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/**
	 * NONE when the cache service is unbound.
	 */
	private CacheStatus getCacheState(String url) {
		CacheStatus cacheStatus = CacheStatus.NONE;
		if(audioCacheService != null) {
			cacheStatus = audioCacheService.getStatus(url);
		}
		return cacheStatus;
	}
	
	/**
	 * Receives playback broadcasts from the audio service. STATE_CHANGED drives the controls and
	 * status, and POSITION_CHANGED moves the seek bar and saves the position. TRACK_CHANGED
	 * follows the service to a new track of this playlist, and ERROR shows an error status.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
		}
		@SuppressWarnings("synthetic-access")
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.belrelia.audiobook.broadcast.STATE_CHANGED".equals(action)) {
				
				String stateName = intent.getStringExtra("com.belrelia.audiobook.extra.STATE");
				int playerMode = intent.getIntExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.belrelia.audiobook.extra.CURRENT_ITEM");
				
				// True only for PLAYER_TYPE 2, and only when the playlist's current index is the
				// shown track and the broadcast item matches that current item.
				boolean isCurrentTrack = (playerMode == 2 && playlist != null && currentItem != null && isCurrentTrack() && currentItem.isSameAs(playlist.getCurrentItem()));
					
					if(!isCurrentTrack) {
					
						// A state for another track resets the bar to the shown track's saved
						// position and shows the play button.
						resetProgress();
						restoreDownloadProgress(getCurrentUrl());
						updateControls(false);
						stopBlinking();
					
					} else {
						
						// stateName must be the name of a PlaybackState constant, since valueOf
						// throws otherwise.
						PlaybackState state = PlaybackState.valueOf(stateName);
						updateControls(state == PlaybackState.Playing);
						if(state == PlaybackState.Playing) {
							
							refreshProgress();
	
							stopBlinking();
							String currentUrl = getCurrentUrl();
							CacheStatus cacheStatus = resolveCacheState(currentUrl, CacheStatus.PLAYING);
							setStatusState(cacheStatus);
							updateGoToTrackItem();
							
						} else if(state == PlaybackState.Paused) {
							
							startBlinking();
							setStatusState(CacheStatus.PAUSED);
							
						} else if (state == PlaybackState.Stopped) {
							
							resetProgress();
							stopBlinking();
							String currentUrl = getCurrentUrl();
							CacheStatus cacheStatus = resolveCacheState(currentUrl, CacheStatus.STOPPED);
							setStatusState(cacheStatus);
							
						} else if(state == PlaybackState.Preparing) {
							
							stopBlinking();

							// Set a "Buffering..." label for Preparing status if not cached
							if(playlist != null) {
								AudioItem trackItem = playlist.getItem(trackIndex);
								if(trackItem != null && trackItem.isRemote()) {
									if(audioCacheService == null || !audioCacheService.isDownloaded(trackItem.uri)) {
										setStatusMessage(getString(R.string.buffering));
									}
								}
							}
							
						}
						
						
					}
				
			} else if("com.belrelia.audiobook.broadcast.POSITION_CHANGED".equals(action)) {

				String file = intent.getStringExtra("com.belrelia.audiobook.extra.FILE");
				// Positions for other urls are ignored, and an empty FILE extra never matches.
				boolean isCurrentTrack = isCurrentFile(file);
				if(isCurrentTrack) {
					int position = intent.getIntExtra("com.belrelia.audiobook.extra.SEEK_POSITION", 0);
					if(getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}
					if(audioCacheService != null) {
						// Each position broadcast is saved, so the position survives leaving this
						// screen.
						audioCacheService.setProgress(file, position);
					}
				}
				
			} else if("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Now playing text is not shown here
			} else if("com.belrelia.audiobook.broadcast.TRACK_CHANGED".equals(action)) {
				// Service notifies about changes to current audio track
				int newTrackIndex = intent.getIntExtra("com.belrelia.audiobook.extra.TRACK_INDEX", -1);
				boolean newTrack = (newTrackIndex != trackIndex);
				// Follows the service only when it is on this playlist and the index differs from
				// the shown one.
				if(newTrack && isPlayingPlaylist()) {
					loadTrack(newTrackIndex);
				}
			} else if("com.belrelia.audiobook.broadcast.ERROR".equals(action) && audioService != null) {
				// Reacts only while the service is bound.
				setStatusState(CacheStatus.ERROR);					
			}
		}
	}
	
	/**
	 * Syncs the seek bar with the service. If the service has not prepared the shown track or is
	 * not handling it, the bar shows the cached position. For the prepared current track, the bar
	 * takes the service's duration and position and, while playing, schedules progressUpdater one
	 * second later. A new change listener passes the user's drags on to the service and the cache.
	 */
	private void refreshProgress() {
		// Always looked up again, because onStop cleared the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if(seekBar == null || audioService == null) {
			return;
		}

		boolean isCurrentTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
		if(!audioService.isPrepared() || !isCurrentTrack) {
			AudioItem trackItem = playlist != null? playlist.getItem(trackIndex) : null; 
			if(audioCacheService != null && trackItem != null) {
				int seconds = audioCacheService.getProgress(trackItem.uri);
				if(seconds > 0) {
					seekBar.setProgress(seconds);
					setCurrentTime(TimeFormatter.formatTime(seconds));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			} else {
				// Without the cache service or an item, only the bar is reset and the time text is
				// left as it was.
				seekBar.setProgress(0);
			}			
		} else {

			// Playing the same track, so set maximum and progress
			seekBar.setMax(audioService.getDuration());

			int position = audioService.getPosition();
			if(position > 0) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.formatTime(position));
			} else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
			int duration = audioService.getDuration();
			// A duration of 0 or less shows "0:00".
			String totalTimeText = duration > 0? TimeFormatter.formatTime(duration) : "0:00";
			setTotalTime(totalTimeText);
			if(audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}

		}
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// A drag seeks the service only on this track, but the new position is saved to
				// the cache in every case, so playItem later starts from it.
				if(fromUser && audioService != null) {
					if(playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
						audioService.seekTo(progress);
					}
					setCurrentTime(TimeFormatter.formatTime(progress));
					if(audioCacheService != null) {
						audioCacheService.setProgress(getCurrentUrl(), progress); 
					}
				}
			}
		});

		// Update controls:
		updateControls(audioService.isPlaying() && isCurrentTrack);

	}
	
	/**
	 * Visible while the service plays this playlist on a different track; the menu is rebuilt only
	 * when the visibility changes.
	 */
	private void updateGoToTrackItem() {
		if(goToTrackItem != null) {
			boolean enabled = goToTrackItem.isVisible();
			boolean isPlaying = audioService != null && trackIndex != -1 && isPlayingPlaylist();
			boolean newEnabledState = isPlaying && !isCurrentTrack();
			if(enabled != newEnabledState) {
				goToTrackItem.setVisible(newEnabledState);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Receives cache service broadcasts. Each branch acts only for the shown track's url, except
	 * LOADED, which reacts to the two cache files this screen selects.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.belrelia.audiobook.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.belrelia.audiobook.extra.FILENAME");
				if(filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast_1585029692_b4904c6ab5_cache.dat"))) {
					updateMenuItems();
				}
			}
			else if("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUrl = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
				if(fromUrl != null && fromUrl.length() > 0 && fromUrl.equals(getCurrentUrl())) {
					updateMenuItems();
				}
			}
			else if("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED".equals(action) ||
			        "com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUrl = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
				if(fromUrl != null && fromUrl.length() > 0 && fromUrl.equals(getCurrentUrl())) {
					hideDownloadProgress();
					updateMenuItems();
					setStatusState(CacheStatus.DOWNLOADED);
					if(audioCacheService != null && playlist != null) {
						// -1 marks that the service is not on this track, in which case only the
						// status is stored.
						int currentPosition = isCurrentPlaying()? audioService.getPosition() : -1;
						if(currentPosition != -1) {
							// Stores the live playback position together with DOWNLOADED.
							audioCacheService.setProgressAndStatus(fromUrl, currentPosition, CacheStatus.DOWNLOADED);
						} else {
							audioCacheService.setStatus(fromUrl, CacheStatus.DOWNLOADED);
						}
					}
				}
			}
			else if("com.belrelia.audiobook.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUrl = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
				if(fromUrl != null && fromUrl.length() > 0 && fromUrl.equals(getCurrentUrl())) {
					setStatusMessage(context.getString(R.string.status_deleted));
					// After 4500 ms the deleted message is replaced by the current playback or
					// cache status, and the menu is refreshed.
					if(handler != null) {
						// Show the regular status again after a delay
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if(audioService != null) {
									if(audioService.isPlaying()) {
										setStatusState(CacheStatus.PLAYING);
									} else if(audioService.isPaused()) {
										setStatusState(CacheStatus.PAUSED);
									} else if(audioCacheService != null) {
										setStatusState(audioCacheService.getStatus(getCurrentUrl()));
									}
								} else if(audioCacheService != null) {
									setStatusState(audioCacheService.getStatus(getCurrentUrl()));
								}
								updateMenuItems();
							}
						}, 4500);
					}										
					// The toast uses the activity as its context.
					Toast.makeText(Podcast_1585029692_b4904c6ab5_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if("com.belrelia.audiobook.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUrl = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
				if(fromUrl != null && fromUrl.length() > 0 && fromUrl.equals(getCurrentUrl())) {
					setStatusState(CacheStatus.CANCELLED);
					updateMenuItems();
				}
			}
			else if("com.belrelia.audiobook.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUrl = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
				if(fromUrl != null && fromUrl.length() > 0 && fromUrl.equals(getCurrentUrl())) {
					String errorMessage = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");
					if(errorMessage != null && errorMessage.length() > 0) {
						// A non-empty ERROR_MESSAGE is shown through error_message; otherwise the
						// ERROR label appears.
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatusState(CacheStatus.ERROR);
					}
					updateMenuItems();
				}
			}
			else if("com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// Check whether the current file triggered the request and handle the status change
				String file = intent.getStringExtra("com.belrelia.audiobook.extra.FILE");
				if(file != null && file.length() > 0 && file.equals(getCurrentUrl())) {
					String statusName = intent.getStringExtra("com.belrelia.audiobook.extra.STATUS");
					if(statusName != null) {
						// STATUS must name a CacheStatus constant, since valueOf throws otherwise;
						// a null STATUS is ignored.
						CacheStatus status = CacheStatus.valueOf(statusName);
						setStatusState(status);
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Receives download progress, cancellation and errors from the file downloader, acting only
	 * for the shown track's url.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		public FileDownloaderReceiver() {
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.belrelia.audiobook.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUrl = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
				if(fromUrl != null && fromUrl.length() > 0 && fromUrl.equals(getCurrentUrl())) {
					long progressBytes = intent.getLongExtra("com.belrelia.audiobook.extra.PROGRESS_BYTES", 0L);
					long totalBytes = intent.getLongExtra("com.belrelia.audiobook.extra.TOTAL_BYTES", 0L);
					// With a known total, both a text and the bar are shown, the bar measured in
					// TimeFormatter progress units; a total of 0 shows only the byte count.
					if(totalBytes > 0L) {
						setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
						showDownloadProgress(TimeFormatter.toProgressUnits(progressBytes), TimeFormatter.toProgressUnits(totalBytes));
					} else {
						setStatusMessage(TimeFormatter.formatByteCount(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
					}
					updateMenuItems();
				}
			}
			else if("com.belrelia.audiobook.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUrl = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
				if(fromUrl != null && fromUrl.length() > 0 && fromUrl.equals(getCurrentUrl())) {
					setStatusState(CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			}
			else if("com.belrelia.audiobook.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUrl = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
				if(fromUrl != null && fromUrl.length() > 0 && fromUrl.equals(getCurrentUrl())) {
					String errorMessage = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");
					if(errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatusState(CacheStatus.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}
	
	/**
	 * STOPPED and READY clear the status text; every other status shows its label.
	 */
	private void setStatusState(CacheStatus state) {
		
		if(statusView == null) {
			statusView = (TextView) findViewById(R.id.status_text);
		}

		if(statusView != null) {
			if(state == CacheStatus.STOPPED || state == CacheStatus.READY) {
				statusView.setText("");
			} else {
				statusView.setText(state.getLabel(this));
			}
		}
		
	}
	
	/**
	 * Used for text with no matching CacheStatus, such as buffering, download progress and
	 * deletion.
	 */
	private void setStatusMessage(String message) {
		
		if(statusView == null) {
			statusView = (TextView) findViewById(R.id.status_text);
		}

		if(statusView != null) {
			statusView.setText(message);
		}
		
	}

	private void stopBlinking() {
		// This ends the blink and leaves the time visible, and startBlinking runs the blink timer,
		// so the time blinks only while paused. Before setCurrentTime has looked up the time view,
		// this does nothing.
		if(blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Only starts the timer; the blink itself comes from the runnable given to BlinkTimer.
	 */
	private void startBlinking() {
		if(blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Looks the bar up again when onStop cleared the field; the time text is reset even when there
	 * is no seek bar.
	 */
	private void resetProgress() {
		if(seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if(seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void setCurrentTime(String time) {
		if(currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if(currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}
	
	private void setTotalTime(String time) {
		if(totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if(totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Each run shows the time when statusVisible is true and hides it otherwise, then flips the
	 * flag, so alternate runs blink it. INVISIBLE keeps the view's space, so the layout does not
	 * shift, and stopBlinking makes it visible again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if(currentTimeView != null) {
				currentTimeView.setVisibility(statusVisible? View.VISIBLE : View.INVISIBLE);
				statusVisible = !statusVisible;
			}
		}
	});

	/**
	 * Polls the service once a second while it plays. A paused service gets one update with no
	 * further scheduling, and the loop also ends once the seek bar or the service is cleared.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if(seekBar == null || audioService == null) {
				return;
			}
			if(audioService.isPlaying() || audioService.isPaused()) {
				boolean isCurrentTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
				if(isCurrentTrack) {
					// Update progress only if currently the selected track has been loaded
					int position = audioService.getPosition();
					// A position of 0 or less shows "0:00".
					if(position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				if(audioService.isPlaying()) {
					// Poll once a second
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

}
