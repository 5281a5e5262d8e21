/*
 * Shows one episode of a podcast playlist and drives its playback and download. onStart fetches
 * the shared playlist from the playlist manager and shows the track index. It binds AudioService
 * and AudioCacheService and registers three local broadcast receivers; onStop saves the cache and
 * undoes all of this. Buttons, the options menu and the context menu either call the bound
 * services directly or send action intents to them. The receivers keep the seek bar, status text,
 * play/pause buttons and menu items in step with the services. Binding is asynchronous, so most
 * paths check audioService and audioCacheService for null before use.
 */
package com.belrelia.audiobook;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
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
 * Overrides the AndromoActivity hooks for the toolbar swatch, analytics title, delayed ads and
 * parent reachability, and keeps the episode screen's own state. That state is the playlist, the
 * shown track index, the two service references with their binding flags, and the cached views and
 * menu items.
 */
public class Podcast_1586765444_03fc21b2ac_Episode extends AndromoActivity {
	/**
	 * -1 means the id has not been looked up yet; onCreate fills it once from
	 * AppUtils.getActivityId.
	 */
	int analyticsId = -1;

	private LocalBroadcastManager broadcastManager = null;

	/**
	 * Flipped on each run of the blinker, so the current-time text alternates between visible and
	 * invisible while playback is paused. The runnable does nothing until setCurrentTime has
	 * looked up timeCurrent.
	 */
	private boolean blinkVisible = false;
	private BlinkTimer blinker  = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrent != null) {
				timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Set from the playlist manager, or replaced by the service's own Playlist instance when both
	 * hold the same playlist, so both then share that instance's state.
	 */
	private Playlist playlist;
	/**
	 * Index of the shown item in playlist, or -1 before any track is shown. Only showTrack changes
	 * it, and only when the index finds an item. It is saved under "Track" across recreation.
	 */
	private int trackIndex = -1;
	private boolean shareEnabled = false;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Static, so it is shared by every instance of this activity. It gates the download entries in
	 * both the options menu and the context menu.
	 */
	private static boolean downloadsEnabled = true;

	private final Handler handler = new Handler();
	/**
	 * Runs on the seek bar's queue about once a second. It updates the bar only when the service
	 * holds this playlist at the shown index, and it re-posts itself only while the service is
	 * playing. A pause, a stop or a null seekBar (cleared in onStop) therefore ends the loop.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				boolean isTrackAlreadyLoaded = ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
				if (isTrackAlreadyLoaded && ((audioService.currentTrackIndex == trackIndex))) {
					int currentPosition = audioService.getPosition();
					// A position of zero or below is shown as 0:00 rather than being formatted.
					if (currentPosition > 0) {
						seekBar.setProgress(currentPosition);
						String currentTimeString = TimeFormatter.formatTime(currentPosition);
						setCurrentTime(currentTimeString);
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1 * 1000);
			}
		}
	};

	private SeekBar seekBar;
	/**
	 * Lazy lookup. onStop clears seekBar, so the next use finds the view again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
		return seekBar;
	}

	private TextView timeTotal;
	private TextView timeCurrent;
	private TextView statusText;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem gotoCurrentItem;
	private MenuItem deleteItem;
	private ProgressBar downloadProgress;

	/**
	 * swatchColor holds the last toolbar swatch. textColor starts at the 0xdfffffff default until
	 * applyTextColor stores a real color.
	 */
	private int swatchColor;
	private int textColor = 0xdfffffff;
	private View buttonsView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	// A text color of -1 means the color is taken from the toolbar theme.
	private void applyTextColor(int textColor) {
		// 0xffffffff is -1 as an int. When the toolbar_theme attribute does not resolve,
		// this.textColor keeps its earlier value, which is 0xdfffffff on the first call from
		// onCreate.
		if (textColor == 0xffffffff) {
			int toolbarThemeAttrId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarThemeAttrId != 0) {
				Context toolbarTheme = ThemeUtils.getThemedContext(this, toolbarThemeAttrId);
				textColor = ThemeUtils.getTextColor(toolbarTheme);
				this.textColor = textColor;
			}
		} else {
			this.textColor = textColor;
		}

		ImageView playButtonImage = (ImageView)findViewById(R.id.play);
		if (playButtonImage != null) {
			// SRC_IN keeps each icon's alpha shape but replaces its pixels with the text color, so
			// both icons follow the theme.
			playButtonImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButtonImage = (ImageView)findViewById(R.id.pause);
		if (pauseButtonImage != null) {
			pauseButtonImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setTextColor(this.textColor);
		}
		TextView statusTextView = (TextView)findViewById(R.id.status_text);
		if (statusTextView != null) {
			statusTextView.setTextColor(this.textColor);
		}
		TextView timeTotalView = (TextView)findViewById(R.id.time_total);
		if (timeTotalView != null) {
			timeTotalView.setTextColor(this.textColor);
		}
		TextView trackTextView = (TextView)findViewById(R.id.track_text);
		if (trackTextView != null) {
			trackTextView.setTextColor(this.textColor);
		}
		TextView dateTextView = (TextView)findViewById(R.id.date_text);
		if (dateTextView != null) {
			dateTextView.setTextColor(this.textColor);
		}
	}

	/**
	 * Called when the toolbar swatch is known. A swatch of -1 leaves the control and header
	 * backgrounds unchanged, but the text color is still applied, which includes resolving -1 from
	 * the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(this.swatchColor);
			}
			LinearLayout headerLayout = (LinearLayout)findViewById(R.id.episode_header);
			if (headerLayout != null) headerLayout.setBackgroundColor(this.swatchColor);
		}
		applyTextColor(textColor);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1586765444_03fc21b2ac_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected void setContentView() {
		// The layout must supply the music_controls stub, the seek bar, the time and status texts
		// and the episode text views that this class looks up by id.
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Static, so one checker serves every instance of this activity.
	 */
	private static ParentActivityChecker materialChecker = new ParentActivityChecker();

	@Override
	protected boolean isParentReachable() {
		return materialChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		Resources res = getResources();
		return res.getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onBackPressed() {
		// finish runs before the superclass handling, so the screen closes even if the superclass
		// would navigate elsewhere.
		finish();
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Inflates the control bar, wires the buttons, resolves the analytics id, loads the ad and
	 * picks the text color. Services, receivers and the playlist are handled in onStart, which
	 * runs after this.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast_1586765444_03fc21b2ac_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			// -1 is ViewStub.NO_ID, so the inflated episode_controls view keeps the id given in
			// its own layout rather than taking the stub's.
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) stub.setVisibility(View.GONE);
		}

		// Registering the buttons for context menus makes a long press open onCreateContextMenu,
		// where the play, stream, download and delete options are built.
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		if (analyticsId == -1) analyticsId = AppUtils.getActivityId(this, "com.belrelia.audiobook.Podcast_1586765444_03fc21b2ac");

		if (savedInstanceState != null) {
			// getInt returns 0 when the key is missing. onStart shows this restored index once the
			// playlist has been fetched.
			trackIndex = savedInstanceState.getInt("Track");
			if ((playlist != null) && (trackIndex != -1)) showTrack(trackIndex);
		}

		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast_1586765444_03fc21b2ac_PlaylistManager.getCurrentPlaylist();
				showTrack(trackIndex);
			}
		}

		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 asks applyTextColor to take the text color from the toolbar theme.
		applyTextColor(0xffffffff);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves -1 when no track has been shown, which makes onStart fall back to the intent's
		// TRACK_INDEX.
		outState.putInt("Track", trackIndex);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Runs in order: fetch the playlist, show the saved or requested track, read the player-type
	 * preference, bind the audio service, bind or re-select the cache, register the receivers,
	 * then set up the seek bar. With both services still binding, setupSeekBar here only finds the
	 * view again; the connection callbacks finish the work.
	 */
	@Override
	public void onStart() {
		super.onStart();

		if (playlist == null) playlist = Podcast_1586765444_03fc21b2ac_PlaylistManager.getCurrentPlaylist();

		if (playlist != null) {
			if (this.trackIndex != -1) {
				int trackIndex = this.trackIndex;
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) showTrack(trackIndex);
				}
			}
		}

		playerType = PodcastPreferences.getPlayerType(this);

		// The two flags stop a second bind while one is pending or live. audioServiceBinding stays
		// true after connecting and is cleared only in onStop.
		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;
			Intent intent = new Intent("com.belrelia.audiobook.audio.action.START", null, getApplicationContext(), AudioService.class);
			// The value 2 is the same player type this class writes to audioService.playerType and
			// checks in STATE_CHANGED broadcasts.
			intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// When a cache bind is already pending, nothing is done. When it is connected, the shared
		// "audio_cache.dat" is merged and deleted and this podcast's cache file is selected, as in
		// onServiceConnected.
		if (cacheConnected || cacheBinding) {
			if (cacheConnected && (audioCacheService != null)) {
				audioCacheService.mergeAndDelete("audio_cache.dat");
				audioCacheService.selectCache("Podcast_1586765444_03fc21b2ac_cache.dat");
			}
		} else {
			cacheBinding = true;
			Intent intent = new Intent("com.belrelia.audiobook.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// startService comes before bindService, so the cache service stays running after
			// onStop unbinds. BIND_IMPORTANT raises the bound service's priority.
			startService(intent);
			bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}

		// Each receiver is created only when null. onStop unregisters it and sets it to null, so
		// each start/stop pair registers it once.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.belrelia.audiobook.broadcast.STATE_CHANGED");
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
			IntentFilter filter = new IntentFilter("com.belrelia.audiobook.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.belrelia.audiobook.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.belrelia.audiobook.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.belrelia.audiobook.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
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
				broadcastManager.registerReceiver(audioCacheReceiver, filter);
			}
		}

		setupSeekBar();
	}

	/**
	 * requestSave runs first, while audioCacheService still refers to the bound service. The lines
	 * below then unbind, clear the service references and drop the receivers.
	 */
	@Override
	public void onStop() {
		super.onStop();

		AudioCacheService.requestSave(this, audioCacheService);

		// A bind that is still pending is also unbound, because bindService was called in onStart.
		if (audioServiceBound || audioServiceBinding) {
			unbindService(audioConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
			audioService = null;
		}

		if (cacheConnected) {
			unbindService(audioCacheConnection);
			cacheConnected = false;
			cacheBinding = false;
			audioCacheService = null;
		}

    	if (audioServiceReceiver != null) {
    		broadcastManager.unregisterReceiver(audioServiceReceiver);
    		audioServiceReceiver = null;
    	}

    	if (fileDownloaderReceiver != null) {
    		broadcastManager.unregisterReceiver(fileDownloaderReceiver);
    		fileDownloaderReceiver = null;
    	}

    	if (audioCacheReceiver != null) {
    		broadcastManager.unregisterReceiver(audioCacheReceiver);
    		audioCacheReceiver = null;
    	}

    	// The blink starts again on the next start once the service reconnects paused.
    	stopBlink();
    	// Cleared so the views are looked up again after a restart.
    	statusText = null;
    	seekBar = null;
	}

	/**
	 * Starts the audio service with the play intent so playback goes on after unbinding. When the
	 * service is already bound, the connection callback will not fire again, so the seek bar is
	 * refreshed here instead.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);
		if (!audioServiceBound) {
			audioServiceBinding = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			setupSeekBar();
		}
	}

	/**
	 * Sets menu item visibility each time the menu is shown. Goto-current is visible only when the
	 * service holds this playlist at a different index. For example, a playlist current index of 3
	 * while track 1 is shown makes it visible.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentItem != null) {
    		if (playlist != null && audioService != null) {
    			boolean isTrackAlreadyLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
    			int currentIndex = playlist.getCurrentIndex();

    			boolean visible = (isTrackAlreadyLoaded && (currentIndex != -1) && (currentIndex != trackIndex));
    			gotoCurrentItem.setVisible(visible);
    		} else {
    			gotoCurrentItem.setVisible(false);
    		}
    	}

    	// Download is visible when the item is remote, not yet downloaded, and its status is not
    	// QUEUED, DOWNLOADING, DOWNLOADED or PLAYING. Cancel is visible while the item is QUEUED
    	// or DOWNLOADING, and delete while a downloaded file exists.
    	if (downloadsEnabled && (audioCacheService != null) && (playlist != null)) {
    		String fileName = getCurrentUri();

    		AudioItem audioItem = playlist.getItem(trackIndex);
    		boolean canDownload = ((audioItem != null) && audioItem.isRemote() && !audioCacheService.isDownloaded(fileName));
    		if (downloadItem != null) downloadItem.setVisible(canDownload && canDownload(fileName));
    		if (cancelDownloadItem != null) cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(fileName));
    		if (deleteItem != null) deleteItem.setVisible(audioCacheService.isDownloaded(getCurrentUri()));
    	} else {
    		if (downloadItem != null) downloadItem.setVisible(false);
    		if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
    		if (deleteItem != null) deleteItem.setVisible(false);
    	}

    	return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Keeps references to the dynamic menu items for later visibility updates. The share item is
	 * shown as an icon action when sharing is enabled and removed when it is not.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (shareEnabled) {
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

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Menu actions go to the bound cache service when it is connected; otherwise download and
	 * delete are sent as intents to AudioCacheService.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		switch(itemId) {
			case R.id.download:
			{
				if (audioCacheService != null) {
					// The false flag requests a download without autoplay, matching the
					// AUTOPLAY=false extra used in the intent branch.
					audioCacheService.download(getCurrentUri(), false);
				} else {
					Intent intent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}
			case R.id.cancel_download:
			{
				// Cancel works only through the bound service; with the service unbound, the item
				// is consumed without further action.
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUri());
				}
				return true;
			}
			case R.id.delete:
			{
				if (audioCacheService != null) {
					audioCacheService.deleteCache(getCurrentUri());
				} else {
					Intent intent = new Intent("com.belrelia.audiobook.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				return true;
			}
			case R.id.goto_current_track:
			{
        		// Jumps to the playlist's current index. Otherwise a toast names the reason: no
        		// playlist, or a current index of -1.
        		int errorResId = 0;
        		if (playlist != null) {
        			int currentIndex = playlist.getCurrentIndex();
        			if (currentIndex != -1) {
        				showTrack(currentIndex);
        				return true;
        			}
        			errorResId = R.string.no_current_track;
        		} else {
        			errorResId = R.string.error_no_playlist;
        		}

        		Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
    			return true;
    		}
			case R.id.preferences:
			{
    			Intent intent = new Intent(this, PodcastPreferences.class);
    			startActivity(intent);
    			return true;
    		}
			case R.id.rewind:
			{
				// Rewind acts only when the service is on this playlist at the shown index.
				if (isPlayingCurrentTrack()) {
					audioService.seekTo(0);
					// The rewound position is saved for the service's current item, which is the
					// one shown when the service is playing this track.
					if ((audioCacheService != null) && (playlist != null)) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) audioCacheService.setProgress(audioItem.uri, 0);
					}
					if (getSeekBar() != null) {
						if (isPlayingCurrentTrack()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
	    		return true;
	    	}
	        case R.id.share:
	        {
	        	// Builds "title (author, show, date) uri", leaving out absent parts. For example,
	        	// title "Ep 5", author "Ann", no show and a parseable date D give "Ep 5 (Ann, D) "
	        	// followed by the item uri. A date that DateParser cannot parse is dropped from
	        	// the text.
	        	String shareText = "";
	    		String podcastTitle = getTitle().toString();
	    		if (playlist != null) {
	    			AudioItem audioItem = playlist.getItem(trackIndex);
	    			if (audioItem != null) {
	    				String title = audioItem.title;
	    				String author = audioItem.artist;
	    				String show = audioItem.album;
	    				String date = audioItem.date;

	    				boolean hasAuthor = ((author != null) && (author.length() > 0));
	    				boolean hasShow = ((show != null) && (show.length() > 0));
	    				boolean hasDate = ((date != null) && (date.length() > 0));
	    				if (hasAuthor || hasShow || hasDate) {
	    					title += " (";
	    					if (hasAuthor) {
	    						title += author;
	    						if (hasShow) title += ", " + show;
	    						if (hasDate) {
	    							Date shareDate = DateParser.parse(date);
	    							if (shareDate != null) {
	    								title += ", " + android.text.format.DateUtils.formatDateTime(this, shareDate.getTime(), android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_ABBREV_ALL);
	    							}
	    						}
	    					} else if (hasShow) {
								title += show;
								if (hasDate) {
									Date shareDate = DateParser.parse(date);
									if (shareDate != null) title += ", " + android.text.format.DateUtils.formatDateTime(this, shareDate.getTime(), android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_ABBREV_ALL);
	    						}
	    					} else if (hasDate) {
	    						Date shareDate = DateParser.parse(date);
	    						if (shareDate != null) title += android.text.format.DateUtils.formatDateTime(this, shareDate.getTime(), android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_ABBREV_ALL);
	    					}

	    					title += ")";
	    				}
	    				title += " ";
	    				title += audioItem.uri;
	    				shareText = title;
	    			}
	    			// With a playlist, the activity title is replaced by the built text, which
	    			// stays empty when trackIndex finds no item. Without a playlist, the activity
	    			// title is shared.
	    			podcastTitle = shareText;
	    		}

	    		Intent intent = new Intent(Intent.ACTION_SEND);
	    		intent.setType("text/plain");
	    		// The text is sent through the listening_to format string to any app that accepts
	    		// text/plain.
	    		intent.putExtra(Intent.EXTRA_TEXT,  getString(R.string.listening_to, podcastTitle));
	    		startActivity(intent);

	    		return true;
	        }
	        case R.id.stop:
	        {
	        	// STOP is sent whenever the service holds this playlist, even when it is playing a
	        	// different track from the one shown.
	        	if (isPlaylistActive()) {
	        		Intent intent = new Intent("com.belrelia.audiobook.audio.action.STOP", null, getApplicationContext(), AudioService.class);
	        		startService(intent);
	        	}
	        	return true;
	        }
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Stores the new intent so a later onStart reads its TRACK_INDEX. The current playlist is kept
	 * when the manager returns none, and a missing index leaves the shown track unchanged.
	 */
	@Override
    public void onNewIntent(Intent newIntent) {
        if (newIntent != null) {
            setIntent(newIntent);

            Playlist playlist = Podcast_1586765444_03fc21b2ac_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) this.playlist = playlist;

			int trackIndex = newIntent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) showTrack(trackIndex);
        }
    }

	/**
	 * Fills the screen for one index. An index with no item (for example -1 or past the end)
	 * changes nothing, trackIndex included. After the text views, it refreshes cache status,
	 * download progress, total time, saved position, menus and the play/pause state, in that
	 * order.
	 */
	private void showTrack(int trackIndex) {
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				this.trackIndex = trackIndex;
				String title = audioItem.title;
				String description = audioItem.description;
				String dateString = "";
				if ((audioItem.date != null) && (audioItem.date.length() > 0)) {
					Date date = DateParser.parse(audioItem.date);
					Date now = new Date();
					if (date != null) {
						// Shown relative to now, with no unit finer than a minute. A date string
						// that DateParser cannot parse is shown as given.
						dateString = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						dateString = audioItem.date;
					}
				}

				TextView titleText = (TextView)findViewById(R.id.title_text);
				if (titleText != null) titleText.setText(title);

				TextView trackText = (TextView)findViewById(R.id.track_text);
				if ((this.trackIndex != -1) && (playlist != null)) {
					// Shown 1-based. For example, index 0 in a ten-item playlist passes 1 and 10
					// to the x_of_y format.
					String trackString = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
					if (trackText != null) {
						trackText.setText(trackString);
						trackText.setVisibility(View.VISIBLE);
					}
				} else if (trackText != null) {
					trackText.setVisibility(View.GONE);
				}

				TextView dateText = (TextView)findViewById(R.id.date_text);
				if ((dateString != null) && (dateString.length() > 0)) {
					if (dateText != null) {
						dateText.setText(dateString);
						dateText.setVisibility(View.VISIBLE);
					}
				} else if (dateText != null) {
					dateText.setVisibility(View.GONE);
				}

				TextView descriptionText = (TextView)findViewById(R.id.description_text);
				if (descriptionText != null) {
					descriptionText.setText((description == null) ? getString(R.string.no_description) : description);
				}

				// The artist text is empty, so the artist views are hidden.
				String artist = "";
				TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView)findViewById(R.id.artist_text);
				if (artist.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}

				updateCacheStatus(audioItem.uri);
				// The download bar is hidden unless this item is DOWNLOADING. With the cache
				// unbound, getCacheState returns NONE, so it is hidden.
				if (getCacheState(audioItem.uri) != CacheStatus.DOWNLOADING) hideDownloadProgress();
				// duration is in seconds while positions are in milliseconds, so 90 seconds gives
				// a seek bar max of 90000. A duration of 0 or below leaves the total time and max
				// unchanged.
				if (audioItem.duration > 0) {
					setTotalTime(TimeFormatter.formatSeconds(audioItem.duration));
					if (getSeekBar() != null) seekBar.setMax(audioItem.duration * 1000);
				}
				restoreDownloadProgress(audioItem.uri);
				updateGotoTrackMenu();
				updateDownloadMenuItems();
				updatePlaybackState();
				getActivityTitleForAnalytics();
				new StringBuilder("Podcast (").append(AppUtils.getActivityName(this, analyticsId)).append(")");
			}
		}
	}

	/**
	 * Applies the service's current state to this screen, with the same per-state steps as the
	 * STATE_CHANGED broadcast. When the service is on another track, only the play button is shown
	 * and blinking stops. A state other than Playing, Paused, Stopped or Preparing returns without
	 * changing the status text.
	 */
	private void updatePlaybackState() {
		if (audioService != null) {
			if (!isPlayingCurrentTrack()) {
				updatePlayPauseButtons(false);
				stopBlink();
				return;
			}
			updatePlayPauseButtons(audioService.isPlaying());
			PlaybackState playbackState = audioService.getState();
			CacheStatus cacheStatus;
			if (playbackState == PlaybackState.Playing) {
				setupSeekBar();
				stopBlink();
				cacheStatus = resolveCacheState(getCurrentUri(), CacheStatus.PLAYING);
			} else if (playbackState == PlaybackState.Paused) {
				startBlink();
				cacheStatus = CacheStatus.PAUSED;
			} else if (playbackState == PlaybackState.Stopped) {
				resetSeekBar();
				stopBlink();
				cacheStatus = resolveCacheState(getCurrentUri(), CacheStatus.STOPPED);
			} else {
				if (playbackState == PlaybackState.Preparing) {
					stopBlink();
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						// Buffering is shown only for a remote item that has no downloaded copy,
						// or whose download status cannot be checked because the cache is unbound.
						if ((audioItem != null) && audioItem.isRemote() && ((audioCacheService == null) || !audioCacheService.isDownloaded(audioItem.uri))) setStatusMessage(getString(R.string.buffering));
					}
				}
				return;
			}
			showCacheStatus(cacheStatus);
		}
	}

    /**
     * Item ids for the long-press menu. addMenuItem skips an id that is already present, so none
     * of them appears twice.
     */
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_PLAY = 15;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_STREAM = 14;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE_DOWNLOADED_FILE = 19;

	/**
	 * Builds the long-press menu for the shown track; without a bound cache service and a
	 * playlist, only the header is set. Items that are local, missing or already downloaded get
	 * play, pause and stop. Remote items without a download get download, cancel, stream, pause
	 * and stop. Rewind and delete are added to both.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		if (menu == null) return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if ((audioCacheService != null) && (playlist != null)) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if ((audioItem == null) || !audioItem.isRemote() || audioCacheService.isDownloaded(getCurrentUri())) {
				if (audioService != null) {
					if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
						addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
					}
					if (isPlayingCurrentTrack() && audioService.isPlaying()) {
						addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
					}
					if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
					}
				} else {
					// audioService is null in this branch, so isPlayingCurrentTrack returns false,
					// the condition is true, and play is always offered without dereferencing the
					// service.
					if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
						addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
					}
				}
			} else {
				if (downloadsEnabled && canDownload(getCurrentUri())) {
					addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
				}

				if (isQueuedOrDownloading(getCurrentUri())) addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);

				{
					boolean canStream = true;

					String fileName = getCurrentUri();
					if (audioCacheService != null) {
						CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(fileName);
						// Streaming is offered unless the item is STREAMING, DOWNLOADING,
						// DOWNLOADED, PLAYING or PAUSED. A QUEUED item can still be streamed.
						canStream = ((cacheStatus != CacheStatus.STREAMING) && (cacheStatus != CacheStatus.DOWNLOADING) && (cacheStatus != CacheStatus.DOWNLOADED) && (cacheStatus != CacheStatus.PLAYING) && (cacheStatus != CacheStatus.PAUSED));
					}

					if (canStream) addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
				}

				// isPlayingCurrentTrack is false when audioService is null, so the && stops before
				// audioService is dereferenced.
				if (isPlayingCurrentTrack() && audioService.isPlaying()) {
					addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
				}
			}

			// Rewind depends only on the seek bar showing a position above zero, which can be a
			// saved position while the service is elsewhere.
			if ((seekBar != null) && (seekBar.getProgress() > 0)) {
				addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
			}

			if (audioCacheService.isDownloaded(getCurrentUri())) addMenuItem(menu, MENU_DELETE_DOWNLOADED_FILE, R.string.audio_context_menu_delete);
		}
	}

	/**
	 * Adds to group 0 at order 0, so entries keep the order of the calls.
	 */
	private static void addMenuItem(ContextMenu menu, int option, int resId) {
		if (menu.findItem(option) == null) {
			menu.add(0, option, 0, resId);
		}
	}

	/**
	 * Cases that break, namely play, stream and a started download-and-play, fall through to the
	 * analytics title call and return true. The other cases return directly. Play uses the
	 * preference's player type, while stream forces STREAM.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case MENU_PLAY:
			{
				startPlayback(playerType);
				break;
			}
			
			case MENU_STREAM:
			{
				startPlayback(PlayerType.STREAM);
				break;
			}

			case MENU_PAUSE:
			{
				if (isPlayingCurrentTrack()) {
					pausePlayback();
				}

				return true;
			}

			case MENU_STOP:
			{
				if (isPlaylistActive()) {
					Intent intent = new Intent("com.belrelia.audiobook.audio.action.STOP", null, getApplicationContext(), AudioService.class);
	        		startService(intent);
				}
				return true;
			}

			case MENU_DELETE_DOWNLOADED_FILE:
			{
				if (audioCacheService != null) {
					audioCacheService.deleteCache(getCurrentUri());
				} else {
					Intent intent = new Intent("com.belrelia.audiobook.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				return true;
			}

			case MENU_REWIND:
			{
				// Unlike the options-menu rewind, this one seeks whenever the service holds this
				// playlist, even if it is on another track. The seek bar is reset only when that
				// track is the one shown.
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if ((audioCacheService != null) && (playlist != null)) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) audioCacheService.setProgress(audioItem.uri, 0);
					}
					if (getSeekBar() != null) {
						if (isPlayingCurrentTrack()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
	    		return true;
			}

			case MENU_DOWNLOAD:
			{
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentUri(), false);
				} else {
					Intent intent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}
			case MENU_DOWNLOAD_AND_PLAY:
			{
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
	    			if (audioItem != null) {
	    				// Each download-and-play builds its play PendingIntent with a fresh id
	    				// from IdGenerator. The intent is handed to the cache service together
	    				// with the autoplay flag, either directly or as an extra.
	    				int pendingIntentId = IdGenerator.next();
	    				PendingIntent autoplayIntent = Podcast_1586765444_03fc21b2ac.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, pendingIntentId);
						if (audioCacheService != null) {
							audioCacheService.download(getCurrentUri(), false, true, autoplayIntent);
						} else {
							Intent intent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentUri());
							intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", true);
							intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(intent);
						}
						break;
					}
				}
	    		return true;
			}
			case MENU_CANCEL_DOWNLOAD:
			{
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUri());
				}
				return true;
			}
			default: return super.onContextItemSelected(item);
		}
		getActivityTitleForAnalytics();
		return true;
	}

	/**
	 * Returns false without the cache service. Otherwise it returns true unless the status is
	 * QUEUED, DOWNLOADING, DOWNLOADED or PLAYING; for example, NONE or CANCELLED returns true.
	 */
	private boolean canDownload(String uri) {
		if (audioCacheService == null) return false;
		CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(uri);
		return ((cacheStatus != CacheItem.CacheStatus.QUEUED) && (cacheStatus != CacheItem.CacheStatus.DOWNLOADING) && (cacheStatus != CacheItem.CacheStatus.DOWNLOADED) && (cacheStatus != CacheItem.CacheStatus.PLAYING));
	}

	/**
	 * True when the service holds the same playlist as this screen, whichever track it is on.
	 */
	private boolean isPlaylistActive() {
		return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private boolean isDownloading(String uri) {
		if (audioCacheService == null) return false;
		return (audioCacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING);
	}

	/**
	 * Compares with the playlist's own current index, not with the service's currentTrackIndex as
	 * isPlayingCurrentTrack does.
	 */
	private boolean isCurrentTrack() {
		if ((playlist != null) && (playlist.getCurrentIndex() == trackIndex)) return true;
		return false;
	}

	private boolean isQueuedOrDownloading(String uri) {
		if (audioCacheService == null) return false;
		CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(uri);
		return ((cacheStatus == CacheItem.CacheStatus.QUEUED) || (cacheStatus == CacheItem.CacheStatus.DOWNLOADING));
	}

	/**
	 * Requires both that the service holds this playlist and that its currentTrackIndex equals the
	 * shown index. It returns false whenever audioService or playlist is null.
	 */
	private boolean isPlayingCurrentTrack() {
		boolean isTrackAlreadyLoaded = ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
		return (isTrackAlreadyLoaded && (audioService.currentTrackIndex == trackIndex));
	}

	/**
	 * A null or empty name never matches, so an item without a uri is never treated as the current
	 * file.
	 */
	private boolean isCurrentFile(String currentFile) {
		return ((currentFile != null) && (currentFile.length() > 0) && currentFile.equals(getCurrentUri()));
	}

	/**
	 * NONE stands in for every file while the cache service is unbound.
	 */
	private CacheStatus getCacheState(String fileName) {
		return (audioCacheService != null) ? audioCacheService.getStatus(fileName) : CacheStatus.NONE;
	}

	// Uses the cached status of the file, or the given status when the cache knows nothing about it.
	private CacheStatus resolveCacheState(String fileName, CacheStatus defaultStatus) {
		CacheStatus cacheStatus = (audioCacheService != null) ? audioCacheService.getStatus(fileName) : CacheStatus.NONE;
		if (cacheStatus != CacheStatus.NONE) return cacheStatus;
		return defaultStatus;
	}

	/**
	 * The PAUSED status is written to the cache before the PAUSE intent is sent, so it is recorded
	 * without waiting for the service's broadcast. Nothing happens when the service is on another
	 * track.
	 */
	private void pausePlayback() {
		boolean isTrackAlreadyLoaded = ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
		if (isTrackAlreadyLoaded && ((audioService.currentTrackIndex == trackIndex))) {
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheStatus.PAUSED);
			}
			Intent intent = new Intent("com.belrelia.audiobook.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/**
	 * Milliseconds from the seek bar, or 0 when the bar cannot be found. The value becomes the
	 * SEEK_TO extra and the saved progress.
	 */
	private int getSeekPosition() {
		int seekPosition = 0;
		if (getSeekBar() != null) {
			seekPosition = seekBar.getProgress();
		}
		return seekPosition;
	}

	private void setStatusMessage(String statusMessage) {
		if (statusText == null) {
    		statusText = (TextView)findViewById(R.id.status_text);
    	}
    	if (statusText != null) {
    		statusText.setText(statusMessage);
    	}
	}

	/**
	 * Returns "" when there is no playlist or trackIndex finds no item. isCurrentFile and the
	 * receivers never match an empty name.
	 */
	private String getCurrentUri() {
		String uri = "";
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) uri = audioItem.uri;
		}
		return uri;
	}

	/**
	 * STOPPED and READY clear the status text; every other status shows its label.
	 */
	private void showCacheStatus(CacheItem.CacheStatus cacheStatus) {
    	if (statusText == null) {
    		statusText = (TextView)findViewById(R.id.status_text);
    	}
    	if (statusText != null) {
    		if ((cacheStatus == CacheItem.CacheStatus.STOPPED) || (cacheStatus == CacheItem.CacheStatus.READY)) {
    			statusText.setText("");
    		} else {
    			statusText.setText(cacheStatus.getLabel(this));
    		}
    	}
	}

	private void updateCacheStatus(String uri) {
		if (audioCacheService != null) {
			CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(uri);
			showCacheStatus(cacheStatus);
		}
	}

	/**
	 * Loads the position saved in the cache for this uri onto the seek bar. With the cache
	 * unbound, nothing changes.
	 */
	private void restoreDownloadProgress(String uri) {
		if (audioCacheService != null) {
			int cachePosition = audioCacheService.getProgress(uri);
			// A saved position of 0 or less resets the bar to zero.
			if ((cachePosition > 0) && (getSeekBar() != null)) {
				seekBar.setProgress(cachePosition);
				String currentTimeString = TimeFormatter.formatTime(cachePosition);
				setCurrentTime(currentTimeString);
			} else {
				resetSeekBar();
			}
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Visible when the service holds this playlist and the playlist's current index is not the
	 * shown track. The menu is rebuilt only when the visibility actually changes.
	 */
	private void updateGotoTrackMenu() {
		if (gotoCurrentItem != null) {
        	boolean goToTrackButtonVisible = gotoCurrentItem.isVisible();

        	boolean showGotoButton = ((audioService != null) && (trackIndex != -1) && isPlaylistActive() && !isCurrentTrack());
        	if (goToTrackButtonVisible != showGotoButton) {
        		gotoCurrentItem.setVisible(showGotoButton);
        		supportInvalidateOptionsMenu();
        	}
		}
	}

	private void setCurrentTime(String currentTimeString) {
    	if (timeCurrent == null) timeCurrent = (TextView)findViewById(R.id.time_current);

    	if (timeCurrent != null) {
    		timeCurrent.setText(currentTimeString);
    	}
    }

    private void setTotalTime(String totalTimeString) {
    	if (timeTotal == null) timeTotal = (TextView)findViewById(R.id.time_total);

    	if (timeTotal != null) {
    		timeTotal.setText(totalTimeString);
    	}
	}

	/**
	 * audioServiceBound becomes true in onServiceConnected, while audioServiceBinding is set when
	 * a bind starts. onStart binds only when both are false.
	 */
	private AudioService audioService;
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;

    private AudioCacheService audioCacheService;
    private boolean cacheConnected = false;
    private boolean cacheBinding = false;

    final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			startPlayback(playerType);
			getActivityTitleForAnalytics();
		}
    }

    final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
    }

    /**
     * One instance of each listener is shared by the buttons and by the buttons area, which
     * updatePlayPauseButtons switches between them.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Does nothing for an invalid index. A local file or asset, or a remote download already in
     * the cache, is played through a PLAY intent. With the STREAM player type, a remote item is
     * streamed. Otherwise the item is queued for download with autoplay. Each PLAY sends the seek
     * bar position as SEEK_TO and saves it as the item's progress.
     */
    private void startPlayback(PlayerType playerType) {
    	if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
			Intent intent;
			int seekPosition;

			if (audioService != null) {
				// The playlist is handed to the bound service before the intent, so TRACK_INDEX
				// refers to this playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setCacheEnabled(true);
			}

			AudioItem audioItem = playlist.getItem(trackIndex);

    		if (audioItem != null) {
    			if (audioItem.isLocalFile() || audioItem.isAsset()) {
    				intent = new Intent("com.belrelia.audiobook.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
        			intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", trackIndex);
         			intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
         			seekPosition = getSeekPosition();
         			intent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", seekPosition);
         			if (audioCacheService != null) audioCacheService.setProgress(audioItem.uri, seekPosition);
         			showCacheStatus(CacheStatus.PLAYING);
         			startAudioService(intent);
         			return;
    			}

	    		if (!audioItem.type.isLiveStream() && audioItem.isRemote()) {
	        		if (audioCacheService != null) {
	    				if (audioCacheService.isDownloaded(audioItem.uri)) {
	         				intent = new Intent("com.belrelia.audiobook.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
	            			intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", trackIndex);
	            			intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
	            			seekPosition = getSeekPosition();
	             			intent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", seekPosition);
	            			audioCacheService.setProgress(audioItem.uri, seekPosition);
	            			CacheStatus cacheStatus = CacheStatus.PLAYING;
	            			// When the service is already streaming this same file, the status
	            			// shows STREAMING rather than PLAYING.
	            			if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) cacheStatus = CacheStatus.STREAMING;
	            			showCacheStatus(cacheStatus);
	            			startAudioService(intent);
	            			return;
	    		        }

	    		        if (playerType == PlayerType.STREAM) {
	            			intent = new Intent("com.belrelia.audiobook.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
	        	    	    intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", trackIndex);
	        	    	    intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
	            			seekPosition = getSeekPosition();
	             			intent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", seekPosition);
	            			audioCacheService.setProgress(audioItem.uri, seekPosition);
	            			CacheStatus cacheStatus = CacheStatus.STREAMING;
	            			// When the service is already playing this file from local storage,
	            			// the status shows PLAYING rather than STREAMING.
	            			if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocal()) cacheStatus = CacheStatus.PLAYING;
	            			showCacheStatus(cacheStatus);
	            			startAudioService(intent);
	            			return;
	    		        }

	    		        if (canDownload(audioItem.uri)) {
	    		    		String uri = audioItem.uri;
	    		    		if ((uri != null) && (uri.length() > 0)) {
	    		    			if (StorageChecker.isExternalStorageAvailable()) {
	    		    				// The seek position is saved before the download is queued.
	    		    				// The true argument matches the autoplay flag used for
	    		    				// download-and-play intents.
	    		    				audioCacheService.setProgress(audioItem.uri, getSeekPosition());

	    		    				boolean downloadStarted = audioCacheService.download(uri, true);
	    		    				if (!downloadStarted) {
	    		    					Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
	    		    				}
	    		    			} else {
	    		    				Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
	    		    			}
	    		    		}
	    		        }
	    		    } else {
	    		        // A remote item cannot be played or downloaded while the cache service is
	    		        // unbound.
	    		        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
	    		    }
	    		}
	    	}
    	}
    }

    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;

    /**
     * Reacts to playback broadcasts from AudioService. State changes update the buttons, blink,
     * seek bar and status; position changes move the bar and save the progress; track changes move
     * the screen to the new track; errors show the error status.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();

    		if ("com.belrelia.audiobook.broadcast.STATE_CHANGED".equals(action)) {
    			String state = intent.getStringExtra("com.belrelia.audiobook.extra.STATE");
    			int playerType = intent.getIntExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 0);
    			AudioItem currentItem = intent.getParcelableExtra("com.belrelia.audiobook.extra.CURRENT_ITEM");
    			// A broadcast for another player type, another item, or a playlist whose current
    			// index is not the shown track resets this screen to its saved position with play
    			// showing. It returns before the state string is parsed.
    			if (((playerType != 2) || (playlist == null) || (currentItem == null) || (playlist.getCurrentIndex() != trackIndex) || !currentItem.isSameAs(playlist.getCurrentItem()))) {
    				resetSeekBar();
    				restoreDownloadProgress(getCurrentUri());
    				updatePlayPauseButtons(false);
    				stopBlink();
    				return;
    			}
    			// The state extra must be one of PlaybackState's names; Enum.valueOf throws for
    			// any other string and for null.
    			PlaybackState playbackState = PlaybackState.valueOf(state);
    			boolean isPlaying = (playbackState == PlaybackState.Playing);
    			updatePlayPauseButtons(isPlaying);
    			CacheStatus cacheStatus;
    			if (playbackState == PlaybackState.Playing) {
    				setupSeekBar();
    				stopBlink();
    				cacheStatus = resolveCacheState(getCurrentUri(), CacheStatus.PLAYING);
    			} else if (playbackState == PlaybackState.Paused) {
					startBlink();
					cacheStatus = CacheStatus.PAUSED;
				} else if (playbackState == PlaybackState.Stopped) {
					resetSeekBar();
					stopBlink();
					cacheStatus = resolveCacheState(getCurrentUri(), CacheStatus.STOPPED);
				} else {
					if (playbackState == PlaybackState.Preparing) {
						stopBlink();
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if ((audioItem != null) && audioItem.isRemote() && ((audioCacheService == null) || !audioCacheService.isDownloaded(audioItem.uri))) setStatusMessage(getString(R.string.buffering));
						}
					}
					return;
				}
    			showCacheStatus(cacheStatus);

    			if (playbackState == PlaybackState.Playing) {
    				updateGotoTrackMenu();
    			}
    		} else if ("com.belrelia.audiobook.broadcast.POSITION_CHANGED".equals(action)) {
    			String currentFile = intent.getStringExtra("com.belrelia.audiobook.extra.FILE");
    			if (isCurrentFile(currentFile)) {
    				int currentPosition = intent.getIntExtra("com.belrelia.audiobook.extra.SEEK_POSITION", 0);
    				if (getSeekBar() != null) {
    					seekBar.setProgress(currentPosition);
    					String currentTimeString = TimeFormatter.formatTime(currentPosition);
    					setCurrentTime(currentTimeString);
    				}
    				if (audioCacheService != null) {
    					audioCacheService.setProgress(currentFile, currentPosition);
    				}
    			}
    		} else if ("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
    		} else if ("com.belrelia.audiobook.broadcast.TRACK_CHANGED".equals(action)) {
    			// A track change reported by the service for this playlist moves the screen to
    			// that track. A value of -1 is dropped by showTrack because getItem finds no item.
    			int trackIndex = intent.getIntExtra("com.belrelia.audiobook.extra.TRACK_INDEX", -1);
    			if (isPlaylistActive() && (trackIndex != Podcast_1586765444_03fc21b2ac_Episode.this.trackIndex)) showTrack(trackIndex);
    		} else if ("com.belrelia.audiobook.broadcast.ERROR".equals(action)) {
    			if (audioService != null) {
    				showCacheStatus(CacheStatus.ERROR);
    			}
    		}
    	}
    }

    /**
     * Handles FileDownloader broadcasts for the shown uri only. Progress updates the status text
     * and download bar, while cancel and error hide the bar. Each of them refreshes the download
     * menu items.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		if("com.belrelia.audiobook.FileDownloader.broadcast.PROGRESS".equals(action)) {
    			String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
    			if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUri())) {
    				long progressBytes = intent.getLongExtra("com.belrelia.audiobook.extra.PROGRESS_BYTES", 0);
    				long totalBytes = intent.getLongExtra("com.belrelia.audiobook.extra.TOTAL_BYTES", 0);

    				String progressString = "";
    				// With a known size, both byte counts go through toProgressUnits to fit the
    				// int ProgressBar, and the bar hides once progress reaches max. With a total
    				// of 0 or less, only the byte count is shown and the bar is left as it is.
    				if (totalBytes > 0) {
    					progressString = TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
    					setStatusMessage(progressString);
    					int progress = TimeFormatter.toProgressUnits(progressBytes);
    			    	int max = TimeFormatter.toProgressUnits(totalBytes);
    					if (downloadProgress == null) downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
    					if (downloadProgress != null) {
    						downloadProgress.setMax(max);
    	    				downloadProgress.setProgress(progress);
    	    				int progressVisibility = ((progress < max) ? View.VISIBLE : View.GONE);
    	    				downloadProgress.setVisibility(progressVisibility);
    	    			}
    				} else {
    					progressString = TimeFormatter.formatByteCount(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
    					setStatusMessage(progressString);
    				}

    				updateDownloadMenuItems();
    			}
    		} else if("com.belrelia.audiobook.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUri())) {
					showCacheStatus(CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateDownloadMenuItems();
				}
			} else if("com.belrelia.audiobook.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUri())) {
					String errorMessage = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");
					if ((errorMessage != null) && (errorMessage.length() > 0)) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						showCacheStatus(CacheStatus.ERROR);
					}
					hideDownloadProgress();
					updateDownloadMenuItems();
				}
			}
    	}
    }

    /**
     * Exactly one of play and pause is visible. A click on the buttons area does the opposite of
     * the current state: it pauses while playing and plays otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
    	if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
    	if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
    	if (buttonsView == null) buttonsView = findViewById(R.id.buttons);

    	if (buttonsView != null) {
    		if (isPlaying) {
    			buttonsView.setOnClickListener(pauseClickListener);
    		} else {
    			buttonsView.setOnClickListener(playClickListener);
    		}
    	}

        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
    	}

        if (pauseButton != null) {
    		pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    	}
    }

    /**
     * Changes visibility only where it differs and rebuilds the menu once at the end if anything
     * changed. Unlike onPrepareOptionsMenu, cancel here is shown only while DOWNLOADING, not while
     * QUEUED.
     */
    private void updateDownloadMenuItems() {
    	boolean invalidateMenu = false;

    	if ((audioCacheService != null) && (playlist != null)) {
			final String fileName = getCurrentUri();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean canDownload = ((audioItem != null) && audioItem.isRemote() && !audioCacheService.isDownloaded(fileName));

			if (downloadItem != null) {
    			boolean downloadVisible = downloadItem.isVisible();
    			boolean showDownload = (canDownload && canDownload(fileName));
    			if (downloadVisible != showDownload) {
					downloadItem.setVisible(showDownload);
					invalidateMenu = true;
				}
			}
    		if (cancelDownloadItem != null) {
    			boolean cancelDownloadVisible = cancelDownloadItem.isVisible();
    			boolean showCancelDownload = (canDownload && isDownloading(fileName));
    			if (cancelDownloadVisible != showCancelDownload) {
    				cancelDownloadItem.setVisible(showCancelDownload);
					invalidateMenu = true;
    			}
    		}
    		if (deleteItem != null) {
    			boolean deleteVisible = deleteItem.isVisible();
    			boolean showDelete = (audioCacheService.isDownloaded(getCurrentUri()));
    			if (deleteVisible != showDelete) {
    				deleteItem.setVisible(showDelete);
    				invalidateMenu = true;
    			}
    		}
    	} else {
    		if ((downloadItem != null) && downloadItem.isVisible()) {
				invalidateMenu = true;
    			downloadItem.setVisible(false);
    		}
    		if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible()) {
    			invalidateMenu = true;
    			cancelDownloadItem.setVisible(false);
    		}
    		if ((deleteItem != null) && deleteItem.isVisible()) {
				invalidateMenu = true;
    			deleteItem.setVisible(false);
    		}
    	}

    	if (invalidateMenu) supportInvalidateOptionsMenu();
	}

    /**
     * Links the activity to the running audio service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
		// serviceRef may yield null, in which case the connection is left unmarked. Otherwise the
		// two playlists are reconciled: an empty service list takes this playlist, and a matching
		// list is adopted so both share one instance. A different list is replaced only when it is
		// not Preparing, Playing or Paused, so playback elsewhere is not interrupted.
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			audioService = (AudioService)serviceBinder.serviceRef.get();
			if (audioService == null) return;
			audioServiceBound = true;
			setupSeekBar();

			if (playlist != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				if ((audioPlaylist == null) || (audioPlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else {
					if (playlist.isSamePlaylist(audioPlaylist)) {
						playlist = audioPlaylist;
					} else if ((audioPlaylist.state != PlaybackState.Preparing) && (audioPlaylist.state != PlaybackState.Playing) && (audioPlaylist.state != PlaybackState.Paused)) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				supportInvalidateOptionsMenu();
				// A paused track that matches the one shown blinks its time text.
				if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex) && (audioService.state == AudioService.PlaybackState.Paused)) {
					AudioItem audioItem = playlist.getCurrentItem();
					if ((audioItem != null) && audioItem.isSameAs(audioService.getCurrentItem())) startBlink();
				}
			} else {
				// Without a playlist of its own, the screen adopts the service's playlist and
				// shows its current track. This happens only for player type 2 when the playlist's
				// activityClassName equals this class name or ownerName is part of it.
				Playlist audioPlaylist = audioService.getPlaylist();
				if ((audioPlaylist != null) && (audioPlaylist.size() > 0) && audioService.getPlayerType() == 2) {
					String activityClassName = Podcast_1586765444_03fc21b2ac_Episode.this.getClass().getName();
					if (activityClassName.equals(audioPlaylist.activityClassName) || (activityClassName.contains(audioPlaylist.ownerName))) {
						playlist = audioPlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		// audioServiceBinding is left unchanged, so onStart does not bind again. The existing
		// binding remains, and Android calls onServiceConnected again if the service comes back.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioServiceBound = false;
			audioService = null;
		}
	};

    /**
     * Also sets the time text to 0:00, even when the seek bar view cannot be found.
     */
    private void resetSeekBar() {
    	if (seekBar == null) {
    		seekBar = (SeekBar)findViewById(R.id.seekbar);
    	}
    	if (seekBar != null) {
    		seekBar.setProgress(0);
    	}
    	setCurrentTime("0:00");
    }

    /**
     * Finds the view again on each call and needs the bound audio service. When the service is
     * prepared on the shown track, the bar takes the service's duration and position and the
     * update loop starts if playing. Otherwise the bar shows the cache's saved position, or 0.
     */
    private void setupSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if ((seekBar != null) && (audioService != null)) {
	    	int currentPosition = 0;
	    	int totalDuration = 0;
			boolean isTrackAlreadyLoaded = ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
			boolean isPlayingCurrentTrack = (isTrackAlreadyLoaded && (audioService.currentTrackIndex == trackIndex));

			if (audioService.isPrepared() && isPlayingCurrentTrack) {
				seekBar.setMax(audioService.getDuration());
				currentPosition = audioService.getPosition();
				if (currentPosition > 0) {
					seekBar.setProgress(currentPosition);
					String currentTimeString = TimeFormatter.formatTime(currentPosition);
					setCurrentTime(currentTimeString);
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				totalDuration = audioService.getDuration();
				String totalDurationString = (totalDuration > 0) ? TimeFormatter.formatTime(totalDuration) : "0:00";
				setTotalTime(totalDurationString);

				// Starts progressUpdater, which keeps re-posting itself only while playing.
				if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1 * 1000);
			} else {
				AudioItem audioItem = (playlist != null) ? playlist.getItem(trackIndex) : null;
				if ((audioCacheService != null) && (audioItem != null)) {
					int cachePosition = audioCacheService.getProgress(audioItem.uri);
					if (cachePosition > 0) {
						seekBar.setProgress(cachePosition);
						String currentTimeString = TimeFormatter.formatTime(cachePosition);
						setCurrentTime(currentTimeString);
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					// With the cache unbound or no item, only the bar is zeroed, and the time text
					// keeps its last value.
					seekBar.setProgress(0);
				}
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				// Only user drags act here. The service seeks only when it is on the shown track,
				// but the time text and saved progress follow the drag in every case, so the next
				// play starts from that point.
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && (audioService != null)) {
						boolean isTrackAlreadyLoaded = ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
						boolean isPlayingCurrentTrack = (isTrackAlreadyLoaded && (audioService.currentTrackIndex == trackIndex));
						if (isPlayingCurrentTrack) audioService.seekTo(progress);
						String currentTimeString = TimeFormatter.formatTime(progress);
			    		setCurrentTime(currentTimeString);
						if (audioCacheService != null) {
							audioCacheService.setProgress(getCurrentUri(), progress);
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

			boolean playing = isPlayingCurrentTrack && audioService.isPlaying();
			updatePlayPauseButtons(playing);
		}
	}

	/**
	 * Links the activity to the cache service. On connect, it merges the shared "audio_cache.dat"
	 * into and selects this podcast's cache file before reading any status. The saved position is
	 * restored only when the audio service is not on the shown track, so it does not overwrite the
	 * live position from the player.
	 */
	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			audioCacheService = (AudioCacheService)serviceBinder.serviceRef.get();
			cacheConnected = true;
			if (audioCacheService != null) {
				audioCacheService.mergeAndDelete("audio_cache.dat");
				audioCacheService.selectCache("Podcast_1586765444_03fc21b2ac_cache.dat");
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						updateCacheStatus(audioItem.uri);
						boolean isPlayingCurrentTrack = ((audioService != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex));
						if (!isPlayingCurrentTrack) {
							restoreDownloadProgress(audioItem.uri);
						}
					}
					updateDownloadMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheConnected = false;
			audioCacheService = null;
		}
	};

    /**
     * Handles AudioCache broadcasts. A load of either cache file refreshes the menu; the other
     * actions apply only when their uri is the shown one and update status, progress and menus.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();

    		if("com.belrelia.audiobook.AudioCache.broadcast.LOADED".equals(action)) {
    			String fileName = intent.getStringExtra("com.belrelia.audiobook.extra.FILENAME");
    			if ((fileName != null) && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast_1586765444_03fc21b2ac_cache.dat"))) {
    				updateDownloadMenuItems();
    			}
    		} else if("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADING".equals(action)) {
    			String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
    			if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUri())) {
    				updateDownloadMenuItems();
    			}
    		} else if("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
    			String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
    			if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUri())) {
    				hideDownloadProgress();

    				updateDownloadMenuItems();

    				showCacheStatus(CacheStatus.DOWNLOADED);

    				if ((audioCacheService != null) && (playlist != null)) {
    					Podcast_1586765444_03fc21b2ac_Episode activity = Podcast_1586765444_03fc21b2ac_Episode.this;
        				// -1 stands for "the audio service is not on this episode". In that case the
        				// status is stored without a position.
        				int position = activity.isPlayingCurrentTrack() ? activity.audioService.getPosition() : -1;
        				// With the player on this episode, its live position is stored together
        				// with DOWNLOADED so a later session resumes there.
        				if (position != -1) audioCacheService.setProgressAndStatus(fromUri, position, CacheStatus.DOWNLOADED);
        				else audioCacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
    				}
    			}

    		} else if("com.belrelia.audiobook.AudioCache.broadcast.DELETED".equals(action)) {
    			String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
    			if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUri())) {
    				setStatusMessage(context.getString(R.string.status_deleted));
    				if (handler != null) {
    					handler.postDelayed(new Runnable() {
    						@Override
    						public void run() {
    							if (audioService != null) {
    								if (audioService.isPlaying()) {
    									showCacheStatus(CacheStatus.PLAYING);
    								} else if (audioService.isPaused()) {
    									showCacheStatus(CacheStatus.PAUSED);
    								} else if (audioCacheService != null) {
    									showCacheStatus(audioCacheService.getStatus(getCurrentUri()));
    								}
    							} else if (audioCacheService != null) {
    								showCacheStatus(audioCacheService.getStatus(getCurrentUri()));
    							}

    							updateDownloadMenuItems();
    						}
    					}, 4500L);
    				}
    				Toast.makeText(Podcast_1586765444_03fc21b2ac_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
    			}
    		} else if("com.belrelia.audiobook.AudioCache.broadcast.CANCELLED".equals(action)) {
    			String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
    			if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUri())) {
    				showCacheStatus(CacheStatus.CANCELLED);
    				updateDownloadMenuItems();
    			}
    		} else if("com.belrelia.audiobook.AudioCache.broadcast.ERROR".equals(action)) {
    			String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
    			if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUri())) {
    				String errorMessage = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");
    				if ((errorMessage != null) && (errorMessage.length() > 0)) {
    					setStatusMessage(context.getString(R.string.error_message, errorMessage));
    				} else {
    					showCacheStatus(CacheStatus.ERROR);
    				}
    				updateDownloadMenuItems();
    			}
    		} else if("com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
    			String fileName = intent.getStringExtra("com.belrelia.audiobook.extra.FILE");
    			if ((fileName != null) && (fileName.length() > 0) && fileName.equals(getCurrentUri())) {
    				String statusString = intent.getStringExtra("com.belrelia.audiobook.extra.STATUS");
    				if (statusString != null) {
    					CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.valueOf(statusString);
	    				showCacheStatus(cacheStatus);
	    				updateDownloadMenuItems();
    				}
    			}
    		}
    	}
    }

	/**
	 * Does nothing until setCurrentTime has looked up timeCurrent. Both stopBlink and startBlink
	 * depend on that view.
	 */
	private void stopBlink() {
		// Stopping makes the view visible again, so a blink never ends hidden.
		if ((blinker != null) && (timeCurrent != null)) {
			blinker.stop();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The text starts visible, and the blinker's runnable then toggles it on each tick until
	 * stopBlink is called.
	 */
	private void startBlink() {
		if ((blinker != null) && (timeCurrent != null)) {
			blinker.start();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}
}
