/*
 * Shows one podcast episode from a shared playlist and drives its playback and download through
 * two bound services, an audio player and an audio cache. The selected episode is held in
 * trackIndex, and loadTrack pushes it into the header, description, seek bar, status text and
 * menus. Play, pause, rewind, stop, download, cancel and delete requests go straight to the bound
 * service object when it is connected, or else are sent as start-service intents. onStart binds
 * both services and registers three local broadcast receivers, and onStop undoes all of it, so
 * every service field is null between a stop and the next connection callback. Each receiver first
 * checks that the broadcast's URL or track matches the episode on screen, and only then changes
 * the UI.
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

public class Podcast_1586752285_ccdc759ec8_Episode extends AndromoActivity
{
	/**
	 * Stays -1 until onCreate resolves it from the list class name; loadTrack reads it again when
	 * building the page name.
	 */
	int pageId = -1;
	/**
	 * Playlist index of the episode on screen, or -1 before any episode is loaded. loadTrack sets
	 * it only after the lookup finds an item, and onSaveInstanceState stores it under "Track" so a
	 * recreated screen keeps the same episode.
	 */
	private int trackIndex = -1;

	/**
	 * While false, onCreateOptionsMenu removes the share item instead of showing it as an action.
	 */
	private boolean showShare = false;

	/**
	 * Starts as the shared playlist from getSharedPlaylist. When the audio service reports the
	 * same playlist, audioConnection swaps in the service's own instance.
	 */
	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheService audioCacheService;

	private LocalBroadcastManager broadcastManager;

	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Shared by all instances; while false, the download entries are left out of both the context
	 * menu and the options menu.
	 */
	private static boolean downloadsAllowed = true;
	private static AndromoActivity.ParentActivityChecker parentReachability = new AndromoActivity.ParentActivityChecker();
	/**
	 * The "binding" flags mark a bind request that is still in flight, so onStart does not issue a
	 * second one before the connection callback sets the matching "bound" flag; onStop clears both
	 * pairs.
	 */
	private boolean audioBound;
	private boolean audioBinding;
	private boolean cacheBound;
	private boolean cacheBinding;

	/**
	 * Starts as STREAM and is re-read from PodcastPreferences on every onStart. The play button
	 * and the context-menu Play entry pass it to startPlayback.
	 */
	private PlayerType playMode = PlayerType.STREAM;

	/**
	 * Posts the delayed status refresh that follows a delete broadcast.
	 */
	private final Handler handler = new Handler();

	private int toolbarColor;
	/**
	 * Starting tint, kept when applyTintColor gets no text color and finds no toolbar theme.
	 */
	private int tintColor = -536870913;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private SeekBar seekBar;
	private View buttonsView;

	/**
	 * Captured in onCreateOptionsMenu and null until the options menu has been built, which is why
	 * every refresh method checks them for null.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	private ProgressBar downloadProgress;

	/**
	 * One instance of each listener is shared by the buttons and the buttons container, so
	 * updatePlayPauseButtons can switch the container between them.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	// The family identity; a subclass episode screen of another family overrides these.
	protected int getTitleResId()
	{
		return R.string.Podcast_1586752285_ccdc759ec8_activity_title;
	}

	/**
	 * Used by onCreate to resolve pageId through AppUtils.getActivityId.
	 */
	protected String getListClassName()
	{
		return "com.belrelia.audiobook.Podcast_1586752285_ccdc759ec8";
	}

	/**
	 * Per-family cache file. Both onStart and cacheConnection first merge the shared
	 * "audio_cache.dat" into the cache service and then select this file; the LOADED broadcast
	 * refreshes the download menu for either name.
	 */
	protected String getCacheFileName()
	{
		return "Podcast_1586752285_ccdc759ec8_cache.dat";
	}

	protected Playlist getSharedPlaylist()
	{
		return Podcast_1586752285_ccdc759ec8_PlaylistManager.getSharedPlaylist();
	}

	/**
	 * Builds the intent that the cache service fires for download-and-play, so that a finished
	 * download can start this track.
	 */
	protected PendingIntent createPlayPendingIntent(Playlist playlist, int trackIndex, String title, int requestCode)
	{
		return Podcast_1586752285_ccdc759ec8.createPlayPendingIntent(this, playlist, trackIndex, title, requestCode);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(getTitleResId());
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	/**
	 * Passes the "material" key to the static checker that all instances share.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentReachability.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * A color of -1 means no swatch: the control and header backgrounds are left alone, but the
	 * tint is still applied, and a text color of -1 makes applyTintColor fall back to the toolbar
	 * theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
	{
		if (color != -1)
		{
			toolbarColor = color;

			LinearLayout layout;

			layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);

			layout = (LinearLayout) findViewById(R.id.episode_header);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}

		applyTintColor(textColor);
	}

	@Override
	protected void setContentView() 
	{
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Given -1, takes the text color of the toolbar theme; if that theme attribute resolves to 0,
	 * tintColor keeps its previous value. SRC_IN lets the play and pause icons keep their shape
	 * while taking the tint, and the five time, status, track and date labels get the same color.
	 * onCreate calls this with -1, and onToolbarSwatchReady may call it again later with a real
	 * color.
	 */
	private void applyTintColor(int textColor)
	{
		// -1 means no text color was supplied, so fall back to the toolbar theme
		if (textColor == -1)
		{
			int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
				tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
		}
		else
			tintColor = textColor;

		ImageView imageView;

		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		TextView textView;

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(tintColor);

		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null)
			textView.setTextColor(tintColor);

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(tintColor);

		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null)
			textView.setTextColor(tintColor);

		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null)
			textView.setTextColor(tintColor);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{		
        super.onCreate(savedInstanceState);

		// Kept so that onStart can register the three receivers and onStop can unregister them on
		// the same manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);	

        setToolbarTitle(getTitleResId());

		// Inflates episode_controls in place of the stub. NO_ID lets the inflated view keep the id
		// of the layout's root, and the stub is hidden if nothing is inflated.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.episode_controls);
			controlsStub.setInflatedId(ViewStub.NO_ID);

			View controlsView = controlsStub.inflate();
			if (controlsView == null)
				controlsStub.setVisibility(View.GONE);
		}

		// Each view is looked up only if not already cached. Both buttons and their container are
		// registered for the context menu, so a long press opens the playback and download menu.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}


		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}


		if (buttonsView == null)
			buttonsView = (View) findViewById(R.id.buttons);

		if (buttonsView != null)
			registerForContextMenu(buttonsView);


		if (pageId == -1)
			pageId = AppUtils.getActivityId(this, getListClassName());

		// The restored index survives in trackIndex even while no playlist is set; onStart reloads
		// that index once a playlist is available.
		if (savedInstanceState != null)
		{
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null)
				if (trackIndex != -1)
					loadTrack(trackIndex);
		}

		if (playlist != null)
		{
			if (trackIndex == -1)
			{
		        Intent intent = getIntent();
		        if (intent != null) 
				{
		            int changeTrack = intent.getIntExtra("TRACK_INDEX",
						-1);

					playlist = getSharedPlaylist();
					loadTrack(changeTrack);
		        }	
			}
		}

		// onDelayedAdLoad repeats this same load into contentAdLayout.
		AdLoader.loadAd(this,
			(LinearLayout) findViewById(R.id.contentAdLayout));

		// Volume keys on this screen adjust the music stream rather than the ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Applies the theme tint right away, before any toolbar swatch arrives.
		applyTintColor(-1);
	}

	/**
	 * Skips an id that is already present, so an id reached by two branches still appears once.
	 * Ids 11 to 19 are the actions handled in onContextItemSelected.
	 */
	private static void addMenuItemIfMissing(ContextMenu menu, int id, int resourceId)
	{
		MenuItem item = menu.findItem(id);
		if (item == null)
			menu.add(Menu.NONE, id, 0, resourceId);
	}

	/**
	 * Builds the entries from the episode's cache status and the audio service's state. Without a
	 * cache service or a playlist, only the header is set.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService == null || playlist == null)
			return;

		AudioItem contentItem = playlist.getItem(trackIndex);

		// A remote episode that is not yet downloaded gets the download, cancel and stream
		// entries. For example, with status QUEUED, isDownloadable is false, so both download
		// entries are left out, cancel is added, and stream is added because QUEUED is not in the
		// excluded set.
		if (contentItem != null && contentItem.isRemote() && !audioCacheService.isDownloaded(getCurrentUrl()))
		{
			if (downloadsAllowed && isDownloadable(getCurrentUrl()))
			{
				addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
				addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
			}

			if (isQueuedOrDownloading(getCurrentUrl()))
				addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);

			String streamUrl = getCurrentUrl();
			boolean canStream = false;
			if (audioCacheService != null)
			{
				CacheItem.CacheStatus status = audioCacheService.getStatus(streamUrl);
				// Streaming is offered only when the episode is not already streaming,
				// downloading, downloaded, playing or paused.
				canStream = 
					status != CacheItem.CacheStatus.STREAMING && 
					status != CacheItem.CacheStatus.DOWNLOADING && 
					status != CacheItem.CacheStatus.DOWNLOADED &&
					status != CacheItem.CacheStatus.PLAYING &&
					status != CacheItem.CacheStatus.PAUSED;
			}
			if (canStream)
				addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);

			if (isCurrentPlaying() && audioService.isPlaying())
				addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);

			if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused()))
				addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
		}
		else if (audioService == null)
		{
			// With no audio service, isCurrentPlaying is false, so the Play entry is added and the
			// service itself is never dereferenced.
			if (!isCurrentPlaying() || !audioService.isPlaying())
				addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
		}
		else
		{
			// A local, asset or downloaded episode gets Play unless this track is already playing,
			// plus Pause and Stop for whatever state the service is in.
			if (!isCurrentPlaying() || !audioService.isPlaying())
				addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);

			if (isCurrentPlaying() && audioService.isPlaying())
				addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);

			if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused()))
				addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
		}

		// Rewind is offered only once the seek bar has moved past 0.
		if (seekBar != null && seekBar.getProgress() > 0)
			addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);

		// Delete is shown for a downloaded file no matter which branch ran above.
		if (audioCacheService.isDownloaded(getCurrentUrl()))
			addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
	}

	/**
	 * Cases 14, 15 and 11 break out to the trailing title lookup, and the other handled cases
	 * return directly. An id outside 11 to 19 goes to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent;

		switch (item.getItemId()) 
		{
			case 14:
				startPlayback(PlayerType.STREAM);
				break;

			case 15:
				startPlayback(playMode);
				break;

			case 16:
				// Pauses only when the service is holding this very track, so a paused command
				// can't hit another episode.
				if (isCurrentPlaying())
					pausePlayback();
				return true;

			case 17:
				// Stop goes out as an intent, and only when the service is playing this playlist.
				if (isServicePlayingPlaylist())
				{
					intent = new Intent("com.belrelia.audiobook.audio.action.STOP", null, 
						getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;

			case 18:
				// Seeks the service to 0 and zeroes the saved progress of the playlist's current
				// item; the seek bar and time label are reset only when the service track is the
				// one on screen.
				if (isServicePlayingPlaylist())
				{
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
							audioCacheService.setProgress(currentItem.uri, 0);
					}

					if (getSeekBar() != null)
					{
						if (isCurrentPlaying())
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;

			case 11:
				if (playlist != null)
				{
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null)
					{
						// A fresh request code from IdGenerator.next keeps separate pending
						// intents from replacing one another. When the service isn't bound, the
						// same download is sent as a DOWNLOAD intent with AUTOPLAY true and the
						// pending intent attached.
						int intentRequestCode = IdGenerator.next();
						PendingIntent pendingIntent = createPlayPendingIntent(
							playlist, trackIndex, currentItem.title, intentRequestCode);

						if (audioCacheService != null)
							audioCacheService.download(getCurrentUrl(), false, true, pendingIntent);
						else
						{
							intent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentUrl());
							intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", true);
							intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY_INTENT", pendingIntent);

							startService(intent);
						}
						break;
					}
				}
				return true;

			case 12:
				// Plain download with autoplay off; when the cache service isn't bound, the
				// request goes as an intent with AUTOPLAY false.
				if (audioCacheService != null)
					audioCacheService.download(getCurrentUrl(), false);
				else
				{
					intent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD",
						null,
						getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentUrl());
					intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;

			case 13:
				// Cancel is sent only through a bound cache service; there is no intent path here.
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentUrl());
				return true;

			case 19:
				// Deletes the cached file for the episode, by a direct call or, when unbound, by a
				// DELETE intent.
				if (audioCacheService != null)
					audioCacheService.deleteCache(getCurrentUrl());
				else
				{
					intent = new Intent("com.belrelia.audiobook.AudioCache.action.DELETE",
						null,
						getApplicationContext(), AudioCacheService.class);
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

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// Read back under the same key in onCreate.
		savedInstanceState.putInt("Track", trackIndex);
	}

    /**
     * A new launch swaps in the shared playlist when there is one, then loads TRACK_INDEX; a
     * missing extra gives -1 and keeps the current episode.
     */
    @Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			setIntent(intent);

			Playlist sessionPlaylist = getSharedPlaylist();
			if (sessionPlaylist != null)
				playlist = sessionPlaylist;

            int changeTrack = intent.getIntExtra("TRACK_INDEX", -1);
			if (changeTrack != -1)
				loadTrack(changeTrack);
		}
	}

	@Override
	public void onStart() 
	{
		super.onStart();

		// The playlist is fetched here rather than in onCreate.
		if (playlist == null)
			playlist = getSharedPlaylist();

		// On a first start the TRACK_INDEX extra picks the episode; when trackIndex is already
		// set, it is reloaded so the views show fresh cache and playback state.
		if (playlist != null)
		{
			if (trackIndex == -1)
			{
				Intent intent = getIntent();
				if (intent != null) 
				{
					int changeTrack = intent.getIntExtra("TRACK_INDEX", 
						-1);
					if (changeTrack != -1)
						loadTrack(changeTrack);
				}
			}
			else
				loadTrack(trackIndex);
		}

		playMode = PodcastPreferences.getPlayerType(this);

		// Binds with a START intent carrying player type 2. audioBinding is set before the call so
		// that a restart before the connection arrives does not bind twice.
		if (!audioBound && !audioBinding)
		{
			audioBinding = true;

			Intent startIntent = new Intent("com.belrelia.audiobook.audio.action.START", null, 
				getApplicationContext(), AudioService.class);
			startIntent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is started as well as bound, so it keeps running once unbound;
		// BIND_WAIVE_PRIORITY keeps the binding from raising the service's process priority. When
		// it is already bound, the cache files are just merged and selected again.
		if (!cacheBound && !cacheBinding)
		{
			cacheBinding = true;

			Intent intent = new Intent("com.belrelia.audiobook.AudioCache.action.START", null, 
				getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE |
				Context.BIND_WAIVE_PRIORITY);
		}
		else if (cacheBound)
		{
			if (audioCacheService != null)
			{
				audioCacheService.mergeAndDelete("audio_cache.dat");
				audioCacheService.selectCache(getCacheFileName());
			}
		}

		// Each receiver is created and registered only when its field is null, and onStop
		// unregisters it and sets the field back to null, so one start registers each receiver
		// once.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.belrelia.audiobook.broadcast.STATE_CHANGED");
			filter.addAction("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.belrelia.audiobook.broadcast.POSITION_CHANGED");
			filter.addAction("com.belrelia.audiobook.broadcast.TRACK_CHANGED");
			filter.addAction("com.belrelia.audiobook.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}

		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.belrelia.audiobook.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.belrelia.audiobook.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.belrelia.audiobook.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.belrelia.audiobook.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, filter);
		}

		if (cacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.LOADED");
			filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.DELETED");
			filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
				broadcastManager.registerReceiver(cacheReceiver, filter);
		}

		// Returns at once until the audio service is bound; audioConnection calls it again on
		// connect.
		updateProgress();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onStop() 
	{
		super.onStop();

		// Asks for the cache to be saved before the unbind below clears audioCacheService.
		AudioCacheService.requestSave(this, audioCacheService);

		// Also unbinds when a bind is still pending, so that no connection callback arrives after
		// the screen has stopped.
		if (audioBound || audioBinding)
		{
			unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
			audioService = null;
		}

		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
			audioCacheService = null;
		}

		// Unregistering before the next onStart lets the null checks there register fresh
		// receivers.
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// The blink starts again on the next start once the service reconnects paused.
		stopBlink();
		// Forces fresh lookups on the next start. A null seekBar also makes progressUpdater return
		// without reposting, which ends its one-second loop.
		statusText = null;
		seekBar = null;
	}	

	@Override
	public void onDestroy() 
	{
		super.onDestroy();
	}

	@Override
	public void onBackPressed() 
	{
		finish();
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdLoader.loadAd(this,
			(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * The four items are kept for the refresh methods. Share is shown as an action with its icon
	 * when showShare is set, and removed otherwise.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu optionsMenu) 
	{        
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu,
			optionsMenu);

		gotoTrackItem = optionsMenu.findItem(R.id.goto_current_track);
		downloadItem = optionsMenu.findItem(R.id.download);
		cancelDownloadItem = optionsMenu.findItem(R.id.cancel_download);
		deleteItem = optionsMenu.findItem(R.id.delete);

		if (showShare)
		{
			MenuItem shareMenuItem = optionsMenu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			optionsMenu.removeItem(R.id.share);

		return super.onCreateOptionsMenu(inflater, optionsMenu, true);
	}

	/**
	 * The go-to-current-track item appears only when the service holds this playlist, the
	 * playlist's current index is set, and that index differs from the screen's. For example, with
	 * the service on track 3 and the screen on 5 it is shown; with the screen on 3 it is hidden.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu optionsMenu) 
	{
		if (gotoTrackItem != null)
		{
			if (playlist == null || audioService == null)
				gotoTrackItem.setVisible(false);
			else
			{
				boolean visible = false;

				visible = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				visible &= currentTrack != -1;
				visible &= currentTrack != trackIndex;

				gotoTrackItem.setVisible(visible);
			}
		}

		// Without downloads allowed, a cache service or a playlist, all three download items are
		// hidden. Otherwise download needs a remote, undownloaded, downloadable episode, cancel
		// needs a queued or running download, and delete needs a downloaded file.
		if (!downloadsAllowed || audioCacheService == null || playlist == null)
		{
			if (downloadItem != null)
				downloadItem.setVisible(false);

			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);

			if (deleteItem != null)
				deleteItem.setVisible(false);
		}
		else
		{
			String streamUrl = getCurrentUrl();

			AudioItem contentItem = playlist.getItem(trackIndex);
			boolean isNonDownloaded = contentItem != null && contentItem.isRemote() &&
				!audioCacheService.isDownloaded(streamUrl);

			if (downloadItem != null)
				downloadItem.setVisible(isNonDownloaded && isDownloadable(streamUrl));

			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(isNonDownloaded && isQueuedOrDownloading(streamUrl));

			if (deleteItem != null)
				deleteItem.setVisible(audioCacheService.isDownloaded(getCurrentUrl()));
		}

		return super.onPrepareOptionsMenu(optionsMenu);
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{
			// Same routing as context entry 12: a direct call when bound, or a DOWNLOAD intent
			// with AUTOPLAY false.
			case R.id.download:
				if (audioCacheService != null)
					audioCacheService.download(getCurrentUrl(), false);
				else
				{
					Intent intent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD",
						null,
						getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentUrl());
					intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", false);
					startService(intent);
				}

				return true;

			case R.id.cancel_download:
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentUrl());
				return true;

			case R.id.delete:
				if (audioCacheService != null)
					audioCacheService.deleteCache(getCurrentUrl());
				else
				{
					Intent intent = new Intent("com.belrelia.audiobook.AudioCache.action.DELETE",
						null,
						getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentUrl());
					startService(intent);
				}

				return true;

			case R.id.stop:
				if (isServicePlayingPlaylist())
				{
					Intent intent = new Intent("com.belrelia.audiobook.audio.action.STOP", null, 
						getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;

			case R.id.rewind:
				// Unlike the context-menu rewind, this one requires the service to be on this
				// exact track before seeking to 0.
				if (isCurrentPlaying())
				{
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
							audioCacheService.setProgress(currentItem.uri, 0);
					}

					if (getSeekBar() != null)
					{
						if (isCurrentPlaying())
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;

			// Jumps the screen to the playlist's current index, or shows a toast when there is no
			// playlist or no current track.
			case R.id.goto_current_track:
				if (playlist == null)
				{
					Toast toast = Toast.makeText(this, 
						R.string.error_no_playlist,
						Toast.LENGTH_LONG);
					toast.show();
				}
				else
				{
					int currentTrack = playlist.getCurrentIndex();
					if (currentTrack == -1)
					{
						Toast toast = Toast.makeText(this, 
							R.string.no_current_track,
							Toast.LENGTH_LONG);
						toast.show();
					}
					else
						loadTrack(currentTrack);
				}
				return true;

			case R.id.preferences:
				{
					Intent launchPreferencesIntent = new Intent().setClass(this, PodcastPreferences.class);

					startActivity(launchPreferencesIntent);
				}
				return true;

			// Builds "title (series, album, date) uri" from the fields that are present. For
			// example, title "Ep 1", series "Show", no album and a parsable date give "Ep 1 (Show,
			// <abbreviated date>) <uri>". Without a playlist, the activity title is shared.
			case R.id.share:
				{
					String itemTitle = "";
					String itemName = "";
					String series = "";
					String album = "";
					String episode = "";

					itemTitle = getTitle().toString();

					if (playlist != null)
					{
						AudioItem currentItem = playlist.getItem(trackIndex);
						if (currentItem != null)
						{
							boolean hasSeries = false;
							boolean hasAlbum = false;
							boolean hasEpisode = false;

							itemName = currentItem.title;
							series = currentItem.artist;
							album = currentItem.album;
							episode = currentItem.date;

							hasSeries = series != null && series.length() > 0;
							hasAlbum = album != null && album.length() > 0;
							hasEpisode = episode != null && episode.length() > 0;

							if (hasSeries || hasAlbum || hasEpisode)
							{
								itemName += " (";

								if (hasSeries)
								{
									itemName += series;
									if (hasAlbum)
										itemName += ", " + album;

									if (hasEpisode)
									{
										Date published = DateParser.parse(episode);
										if (published != null)
											itemName += ", " + 
												DateUtils.formatDateTime(
													this, published.getTime(), 
													DateUtils.FORMAT_SHOW_DATE | 
													DateUtils.FORMAT_ABBREV_ALL);
									}
								}
								else if (hasAlbum)
								{
									itemName += album;
									if (hasEpisode)
									{
										Date published = DateParser.parse(episode);
										if (published != null)
											itemName += ", " + 
												DateUtils.formatDateTime(
													this, published.getTime(), 
													DateUtils.FORMAT_SHOW_DATE | 
													DateUtils.FORMAT_ABBREV_ALL);
									}
								}
								else if (hasEpisode)
								{
									Date published = DateParser.parse(episode);
									if (published != null)
										itemName += 
											DateUtils.formatDateTime(
												this, published.getTime(), 
												DateUtils.FORMAT_SHOW_DATE | 
												DateUtils.FORMAT_ABBREV_ALL);
								}

								itemName += ")";
							}

							itemName += " ";
							itemName += currentItem.uri;
						}
						itemTitle = itemName;
					}

					Intent sendIntent = new Intent();
					sendIntent.setAction(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					// The text is wrapped in the listening_to string and handed to any app that
					// accepts plain-text sends.
					sendIntent.putExtra(Intent.EXTRA_TEXT, 
						getString(R.string.listening_to, itemTitle));

					startActivity(sendIntent);
				}
				return true;
        }

		return super.onOptionsItemSelected(item);
    }

	/**
	 * Does nothing when the index has no item, -1 included, so trackIndex only takes indexes whose
	 * item was found. A parsable date becomes a relative time span with minute resolution; an
	 * unparsable one is shown as raw text.
	 */
	private void loadTrack(int index)
	{
		if (playlist == null)
			return;

		AudioItem contentItem = playlist.getItem(index);
		if (contentItem == null)
			return;

		trackIndex = index;

		String title = contentItem.title;
		String description = contentItem.description;
		String published = "";
		if (contentItem.date != null && contentItem.date.length() > 0)
		{
			Date date = DateParser.parse(contentItem.date);
			Date now = new Date();
			if (date != null)
				published = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
					DateUtils.MINUTE_IN_MILLIS,
					DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			else
				published = contentItem.date;
		}

		TextView titleText = (TextView) findViewById(R.id.title_text);
		if (titleText != null)
			titleText.setText(title);

		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null)
		{
			// Shows a 1-based position: trackIndex 0 in a 12-item playlist is formatted with 1 and
			// 12.
			String trackString = getString(R.string.x_of_y, Integer.valueOf(trackIndex + 1),
				Integer.valueOf(playlist.size()));
			if (trackText != null)
			{
				trackText.setText(trackString);
				trackText.setVisibility(View.VISIBLE);
			}
		}
		else if (trackText != null)
			trackText.setVisibility(View.GONE);

		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (published != null && published.length() > 0)
		{
			if (dateText != null)
			{
				dateText.setText(published);
				dateText.setVisibility(View.VISIBLE);
			}
		}
		else if (dateText != null)
			dateText.setVisibility(View.GONE);

		TextView descriptionText = (TextView) findViewById(R.id.description_text);
		// A null description is replaced by the no_description string.
		if (descriptionText != null)
			descriptionText.setText(description == null ? getString(R.string.no_description) : description);

		TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView) findViewById(R.id.artist_text);
		String artist = "";
		// artist starts empty, so the else branch hides the artist heading, line and text.
		if (artist.length() > 0)
		{
			if (artistHeading != null)
				artistHeading.setVisibility(View.VISIBLE);

			if (artistLine != null)
				artistLine.setVisibility(View.VISIBLE);

			if (artistText != null)
			{
				artistText.setText(artist);
				artistText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (artistHeading != null)
				artistHeading.setVisibility(View.GONE);

			if (artistLine != null)
				artistLine.setVisibility(View.GONE);

			if (artistText != null)
				artistText.setVisibility(View.GONE);
		}

		// The status label comes from the cache, and the download bar stays visible only while the
		// episode is DOWNLOADING.
		refreshCacheStatus(contentItem.uri);

		if (getCacheStatus(contentItem.uri) != CacheItem.CacheStatus.DOWNLOADING)
			hideDownloadProgress();

		// The duration is in seconds while the seek bar works in milliseconds: 1800 s gives a max
		// of 1800000. A duration of 0 or less leaves the total time and max as they were.
		if (contentItem.duration > 0)
		{
			setTotalTime(TimeFormatter.formatSeconds(contentItem.duration));
			if (getSeekBar() != null)
				seekBar.setMax(contentItem.duration * 1000);
		}
		restoreSeekPosition(contentItem.uri);

		// Menu items, play/pause buttons and blink are brought in line with the new episode.
		refreshMenuVisibility();
		refreshDownloadMenu();
		syncPlayerState();

		getActivityTitleForAnalytics();
		new StringBuilder("Podcast (").append(AppUtils.getActivityName(this, pageId)).append(")");
	}

	/**
	 * Tries each case in order: invalid index does nothing; local file or asset plays; live stream
	 * or non-remote stops; no cache service shows a toast; downloaded plays; STREAM mode streams;
	 * anything else starts a download with autoplay. Each play intent carries the track index,
	 * player type 2 and the seek bar position in ms, and that position is also saved as the item's
	 * progress.
	 */
	private void startPlayback(PlayerType playerType)
	{
		if (playlist == null || !playlist.isValidIndex(trackIndex))
			return;

		// Hands the playlist to the service first, so the TRACK_INDEX sent below indexes into this
		// same playlist.
		if (audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setCacheEnabled(true);
		}

		AudioItem contentItem = playlist.getItem(trackIndex);
		if (contentItem == null)
			return;

		if (contentItem.isLocalFile() || contentItem.isAsset())
		{
			Intent intent = new Intent("com.belrelia.audiobook.audio.action.PLAY", null,
				getApplicationContext(), AudioService.class);
			intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
			int seekPosition = getSeekPosition();
			intent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", seekPosition);
			if (audioCacheService != null)
				audioCacheService.setProgress(contentItem.uri, seekPosition);
			showCacheStatus(CacheItem.CacheStatus.PLAYING);
			startAndBindAudio(intent);
			return;
		}

		if (contentItem.type.isLiveStream() || !contentItem.isRemote())
			return;

		if (audioCacheService == null)
		{
			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			return;
		}

		if (audioCacheService.isDownloaded(contentItem.uri))
		{
			Intent intent = new Intent("com.belrelia.audiobook.audio.action.PLAY", null,
				getApplicationContext(), AudioService.class);
			intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
			int seekPosition = getSeekPosition();
			intent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", seekPosition);
			audioCacheService.setProgress(contentItem.uri, seekPosition);
			// Shows STREAMING when the service's current item is this URL and it is streaming, and
			// PLAYING otherwise.
			showCacheStatus(audioService != null && isCurrentItem(audioService.getCurrentItem().uri)
				&& audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
			startAndBindAudio(intent);
			return;
		}

		if (playerType == PlayerType.STREAM)
		{
			Intent intent = new Intent("com.belrelia.audiobook.audio.action.PLAY", null,
				getApplicationContext(), AudioService.class);
			intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
			int seekPosition = getSeekPosition();
			intent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", seekPosition);
			audioCacheService.setProgress(contentItem.uri, seekPosition);
			// Shows PLAYING when the service is already playing this URL from a local file, and
			// STREAMING otherwise.
			showCacheStatus(audioService != null && isCurrentItem(audioService.getCurrentItem().uri)
				&& audioService.isPlayingLocal() ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
			startAndBindAudio(intent);
			return;
		}

		// Download mode goes ahead only when the episode is not already queued, downloading,
		// downloaded or playing, its URL is non-empty, and external storage is available. The seek
		// position is saved first, as in the play branches.
		if (isDownloadable(contentItem.uri))
		{
			String streamUrl = contentItem.uri;
			if (streamUrl != null && streamUrl.length() > 0)
			{
				if (StorageChecker.isExternalStorageAvailable())
				{
					audioCacheService.setProgress(contentItem.uri, getSeekPosition());
					if (!audioCacheService.download(streamUrl, true))
						Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Marks the cache entry PAUSED before sending PAUSE, so the status is set without waiting for
	 * the service's broadcast.
	 */
	private void pausePlayback()
	{
		if (!isCurrentPlaying())
			return;

		if (audioCacheService != null)
			audioCacheService.setStatus(getCurrentUrl(), CacheItem.CacheStatus.PAUSED);

		startService(new Intent("com.belrelia.audiobook.audio.action.PAUSE", null,
			getApplicationContext(), AudioService.class));
	}

	private boolean isServicePlayingPlaylist()
	{
		// True whenever the service holds this playlist, whichever track it is on.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isCurrentTrack()
	{
		// Compares the playlist's own current index with the screen's.
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	private boolean isCurrentPlaying()
	{
		// Also true when the service is paused or stopped on this track; it does not check whether
		// audio is playing.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
			&& audioService.currentTrackIndex == trackIndex;
	}

	private boolean isCurrentItem(String streamUrl)
	{
		// A null or empty URL never matches, and since getCurrentUrl returns "" with nothing
		// loaded, broadcasts are ignored until an episode is loaded.
		return streamUrl != null && streamUrl.length() > 0 && streamUrl.equals(getCurrentUrl());
	}

	private String getCurrentUrl()
	{
		// Falls back to "" when there is no playlist or no item at trackIndex.
		if (playlist != null)
		{
			AudioItem currentItem = playlist.getItem(trackIndex);
			if (currentItem != null)
				return currentItem.uri;
		}

		return "";
	}

	private int getSeekPosition()
	{
		// Position in milliseconds, or 0 when there is no seek bar.
		if (getSeekBar() != null)
			return seekBar.getProgress();

		return 0;
	}

	private CacheItem.CacheStatus getCacheStatus(String streamUrl)
	{
		// Reports NONE while the cache service is unbound.
		if (audioCacheService != null)
			return audioCacheService.getStatus(streamUrl);

		return CacheItem.CacheStatus.NONE;
	}

	private boolean isDownloadable(String streamUrl)
	{
		// False while unbound. Any status outside the four listed, such as NONE, CANCELLED or
		// ERROR, counts as downloadable.
		if (audioCacheService == null)
			return false;

		CacheItem.CacheStatus status = audioCacheService.getStatus(streamUrl);
		return status != CacheItem.CacheStatus.QUEUED &&
			status != CacheItem.CacheStatus.DOWNLOADING &&
			status != CacheItem.CacheStatus.DOWNLOADED &&
			status != CacheItem.CacheStatus.PLAYING;
	}

	private boolean isDownloading(String streamUrl)
	{
		if (audioCacheService == null)
			return false;

		return audioCacheService.getStatus(streamUrl) == CacheItem.CacheStatus.DOWNLOADING;
	}

	private boolean isQueuedOrDownloading(String streamUrl)
	{
		if (audioCacheService == null)
			return false;

		CacheItem.CacheStatus status = audioCacheService.getStatus(streamUrl);
		return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
	}

	private void refreshCacheStatus(String streamUrl)
	{
		if (audioCacheService != null)
			showCacheStatus(audioCacheService.getStatus(streamUrl));
	}

	/**
	 * A saved position of 90000 ms puts the bar at 90000 and shows the formatted time; 0 or less
	 * resets to "0:00". While the cache service is unbound, nothing changes.
	 */
	private void restoreSeekPosition(String streamUrl)
	{
		if (audioCacheService == null)
			return;

		int position = audioCacheService.getProgress(streamUrl);
		if (position > 0 && getSeekBar() != null)
		{
			seekBar.setProgress(position);
			setCurrentTime(TimeFormatter.formatTime(position));
		}
		else
		{
			resetProgress();
		}
	}

	private void showStatusMessage(String message)
	{
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);

		if (statusText != null)
			statusText.setText(message);
	}

	/**
	 * The bar hides once progress reaches max: 50 of 100 shows it, 100 of 100 hides it.
	 */
	private void showDownloadProgress(int progress, int max)
	{
		if (downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);

		if (downloadProgress != null)
		{
			downloadProgress.setMax(max);
			downloadProgress.setProgress(progress);
			downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
		}
	}

	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);

		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	/**
	 * Starting the service keeps playback going after the screen unbinds. When already bound no
	 * connection callback will follow, so progress is refreshed here instead.
	 */
	private void startAndBindAudio(Intent startIntent)
	{
		startService(startIntent);
		if (!audioBound)
		{
			audioBinding = true;
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
			updateProgress();
	}

	/**
	 * Exactly one of play and pause is visible, and a tap on the container runs whichever action
	 * that visible button stands for.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);

		if (buttonsView != null)
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);

		if (playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);

		if (pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}

	/**
	 * Invalidates the options menu only when the go-to item's visibility actually changes, so
	 * redundant rebuilds are avoided.
	 */
	private void refreshMenuVisibility()
	{
		if (gotoTrackItem != null)
		{
			boolean visible = gotoTrackItem.isVisible();
			boolean shouldShow = false;

			shouldShow = audioService != null &&
				trackIndex != -1 &&
				isServicePlayingPlaylist() &&
				!isCurrentTrack();

			if (visible != shouldShow)
			{
				gotoTrackItem.setVisible(shouldShow);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Applies the same rules as onPrepareOptionsMenu, except that cancel is shown only while
	 * DOWNLOADING. Changes are collected in refresh so the menu is invalidated once.
	 */
	private void refreshDownloadMenu()
	{
		boolean refresh = false;

		if (audioCacheService == null || playlist == null)
		{
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				refresh = true;
			}

			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				refresh = true;
			}

			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				refresh = true;
			}
		}
		else
		{
			String streamUrl = getCurrentUrl();

			AudioItem contentItem = playlist.getItem(trackIndex);
			boolean isNonDownloaded = contentItem != null && contentItem.isRemote() &&
				!audioCacheService.isDownloaded(streamUrl);

			if (downloadItem != null)
			{
				boolean visible = downloadItem.isVisible();
				boolean shouldShow = isNonDownloaded && isDownloadable(streamUrl);
				if (visible != shouldShow)
				{
					downloadItem.setVisible(shouldShow);
					refresh = true;
				}
			}

			if (cancelDownloadItem != null)
			{
				boolean visible = cancelDownloadItem.isVisible();
				boolean shouldShow = isNonDownloaded && isDownloading(streamUrl);
				if (visible != shouldShow)
				{
					cancelDownloadItem.setVisible(shouldShow);
					refresh = true;
				}
			}

			if (deleteItem != null)
			{
				boolean visible = deleteItem.isVisible();
				boolean shouldShow = audioCacheService.isDownloaded(getCurrentUrl());
				if (visible != shouldShow)
				{
					deleteItem.setVisible(shouldShow);
					refresh = true;
				}
			}

		}

		if (refresh)
			supportInvalidateOptionsMenu();
	}

	private SeekBar getSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);

		return seekBar;
	}

	/**
	 * Playing starts the progress loop, stops the blink and shows the cache status, or PLAYING
	 * when it is NONE. Paused starts the blink. Stopped resets the position, and Preparing shows
	 * "buffering" for a remote episode that isn't downloaded.
	 */
	private void updatePlaybackState(AudioService.PlaybackState state)
	{
		updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

		if (state == AudioService.PlaybackState.Playing)
		{
			updateProgress();
			stopBlink();
			showCacheStatus(resolveCacheStatus(getCurrentUrl(), CacheItem.CacheStatus.PLAYING));
		}
		else if (state == AudioService.PlaybackState.Paused)
		{
			startBlink();
			showCacheStatus(CacheItem.CacheStatus.PAUSED);
		}
		else if (state == AudioService.PlaybackState.Stopped)
		{
			resetProgress();
			stopBlink();
			showCacheStatus(resolveCacheStatus(getCurrentUrl(), CacheItem.CacheStatus.STOPPED));
		}
		else if (state == AudioService.PlaybackState.Preparing)
		{
			stopBlink();
			if (playlist != null)
			{
				AudioItem contentItem = playlist.getItem(trackIndex);
				if (contentItem != null)
					if (contentItem.isRemote() && 
						(audioCacheService == null || !audioCacheService.isDownloaded(contentItem.uri)))
						showStatusMessage(getString(R.string.buffering));
			}
		}
	}

	/**
	 * Mirrors updatePlaybackState, but reads the state from the bound service. When the service
	 * holds another track, only the play button is shown and the blink stops.
	 */
	private void syncPlayerState()
	{
		if (audioService == null)
			return;

		if (!isCurrentPlaying())
		{
			updatePlayPauseButtons(false);
			stopBlink();
			return;
		}
		updatePlayPauseButtons(audioService.isPlaying());

		AudioService.PlaybackState currentState = audioService.getState();
		if (currentState == AudioService.PlaybackState.Playing)
		{
			updateProgress();
			stopBlink();
			showCacheStatus(resolveCacheStatus(getCurrentUrl(), CacheItem.CacheStatus.PLAYING));
		}
		else if (currentState == AudioService.PlaybackState.Paused)
		{
			startBlink();
			showCacheStatus(CacheItem.CacheStatus.PAUSED);
		}
		else if (currentState == AudioService.PlaybackState.Stopped)
		{
			resetProgress();
			stopBlink();
			showCacheStatus(resolveCacheStatus(getCurrentUrl(), CacheItem.CacheStatus.STOPPED));
		}
		else if (currentState == AudioService.PlaybackState.Preparing)
		{
			stopBlink();
			if (playlist != null)
			{
				AudioItem currentItem = playlist.getItem(trackIndex);
				if (currentItem != null)
				{
					if (currentItem.isRemote())
						if (audioCacheService == null || !audioCacheService.isDownloaded(currentItem.uri))
							showStatusMessage(getString(R.string.buffering));
				}
			}
		}
	}

	private void setCurrentTime(String positionString)
	{
		if (currentTimeText == null)
			currentTimeText = (TextView) findViewById(R.id.time_current);

		if (currentTimeText != null)
			currentTimeText.setText(positionString);
	}

	private void setTotalTime(String positionString)
	{
		if (totalTimeText == null)
			totalTimeText = (TextView) findViewById(R.id.time_total);

		if (totalTimeText != null)
			totalTimeText.setText(positionString);
	}

	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
			seekBar.setProgress(0);

		setCurrentTime("0:00");
	}

	private void updateProgress()
	{
		// Looked up again on every call, since onStop clears the cached view.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null || audioService == null)
			return;

		boolean isSameService = false;
		if (playlist != null)
			isSameService = playlist.isSamePlaylist(audioService.getPlaylist());

		boolean sameTrack = false;

		if (isSameService && audioService.currentTrackIndex == trackIndex)
			sameTrack = true;

		// When the service has this track prepared, its duration and position drive the bar, and a
		// one-second refresh is scheduled while it plays. Otherwise the position saved in the
		// cache is shown.
		if (audioService.isPrepared() && sameTrack)
		{
			seekBar.setMax(audioService.getDuration());

			String time = "0:00";
			int progress = audioService.getPosition();
			if (progress > 0)
			{
				seekBar.setProgress(progress);
				time = TimeFormatter.formatTime(progress);
			}
			else
				seekBar.setProgress(0);

			setCurrentTime(time);

			time = "0:00";
			progress = audioService.getDuration();
			if (progress > 0)
				time = TimeFormatter.formatTime(progress);

			setTotalTime(time);

			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
		}
		else
		{
			AudioItem item = null;
			if (playlist != null)
				item = playlist.getItem(trackIndex);
			
			if (audioCacheService != null && item != null)
			{
				String time = "0:00";
				int progress = audioCacheService.getProgress(item.uri);
				if (progress > 0)
				{
					seekBar.setProgress(progress);
					time = TimeFormatter.formatTime(progress);
				}
				else
					seekBar.setProgress(0);

				setCurrentTime(time);
			}
			else
				seekBar.setProgress(0);
		}

		// Replaced on every call. Only user drags act, and only while the audio service is bound:
		// the service is seeked only when it is on this track, while the label and the saved
		// progress are always updated.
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
			public void onProgressChanged(SeekBar seekBar, int progress, 
				boolean fromUser) 
			{
				if (!fromUser)
					return;

				if (audioService != null)
				{
					boolean currentService = false;
					if (playlist != null)
						currentService = playlist.isSamePlaylist(audioService.getPlaylist());
					if (currentService && audioService.currentTrackIndex == trackIndex)
						audioService.seekTo(progress);

					setCurrentTime(TimeFormatter.formatTime(progress));

					if (audioCacheService != null)
						audioCacheService.setProgress(getCurrentUrl(), progress);
				}
			}
		});

		updatePlayPauseButtons(audioService.isPlaying() && sameTrack);
	}

	/**
	 * Stops when onStop has cleared seekBar, when the service is gone, or when it is neither
	 * playing nor paused. It reposts only while playing, so after a pause it runs one last update
	 * and then ends.
	 */
	private final Runnable progressUpdater = new Runnable() 
	{
		@Override
		public void run() 
		{
			if (seekBar == null)
				return;

			if (audioService == null)
				return;

			if (!audioService.isPlaying() && !audioService.isPaused())
				return;

			boolean isSameService = false;
			if (playlist != null)
				isSameService = playlist.isSamePlaylist(audioService.getPlaylist());

			boolean sameTrack = false;

			if (isSameService && audioService.currentTrackIndex == trackIndex)
				sameTrack = true;

			if (sameTrack)
			{
				int progress = audioService.getPosition();
				if (progress > 0)
				{
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatTime(progress));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}

			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
		}
	};

	/**
	 * Flips on every tick, so the time label alternates between visible and invisible while
	 * paused.
	 */
	private boolean blinkOn;

	private BlinkTimer blinker = new BlinkTimer(
		new Runnable()
		{
			@Override
			public void run() 
			{
				if (currentTimeText != null)
				{
					currentTimeText.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
					blinkOn = !blinkOn;
				}
			}
		}
	);

	private void startBlink()
	{
		if (blinker != null)
			blinker.start();
	}

	/**
	 * Restores the time label to visible so that a stop during the hidden phase does not leave it
	 * hidden.
	 */
	private void stopBlink()
	{
		if (blinker != null && currentTimeText != null)
		{
			blinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The cache status wins unless it is NONE. For example, a downloaded episode that starts
	 * playing shows DOWNLOADED rather than PLAYING.
	 */
	private CacheItem.CacheStatus resolveCacheStatus(String streamUrl, CacheItem.CacheStatus defaultStatus)
	{
		CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;

		if (audioCacheService != null)
			status = audioCacheService.getStatus(streamUrl);

		if (status != CacheItem.CacheStatus.NONE)
			return status;

		return defaultStatus;
	}

	/**
	 * STOPPED and READY clear the text, and every other status shows its label.
	 */
	private void showCacheStatus(CacheItem.CacheStatus status)
	{
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);

		if (statusText != null)
		{
			if (status == CacheItem.CacheStatus.STOPPED || 
				status == CacheItem.CacheStatus.READY)
				statusText.setText("");
			else
				statusText.setText(status.getLabel(this));
		}
	}

	/**
	 * The binder's serviceRef may give null, and then nothing is marked bound. The playlists are
	 * reconciled next: an empty service playlist takes ours; the same playlist makes this screen
	 * adopt the service's instance; a different one is replaced only while the service is not
	 * preparing, playing or paused, so active playback elsewhere is not cut off.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() 
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) 
		{
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			if (audioService == null)
				return;

			audioBound = true;

			updateProgress();

			if (playlist != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
					}
					else
					{
						AudioService.PlaybackState playbackState = servicePlaylist.state;

						if (playbackState != AudioService.PlaybackState.Preparing && 
							playbackState != AudioService.PlaybackState.Playing &&
							playbackState != AudioService.PlaybackState.Paused)
						{
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				}

				supportInvalidateOptionsMenu();

				if (audioService != null)
				{
					// Restarts the blink when the service is paused on this same item.
					if (playlist.getCurrentIndex() == trackIndex)
						if (audioService.state == AudioService.PlaybackState.Paused)
						{
							AudioItem currentItem = playlist.getCurrentItem();
							if (currentItem != null)
							{
								if (currentItem.isSameAs(audioService.getCurrentItem()))
									startBlink();
							}
						}
				}
			}
			else {
                // Without a playlist of its own, the screen adopts the service's playlist when it
                // uses player type 2 and belongs to this activity by class name or owner name,
                // then loads its current track.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null) {
                    if (servicePlaylist.size() > 0) {
                        if (audioService.getPlayerType() == 2) {
                            String activityName = Podcast_1586752285_ccdc759ec8_Episode.this.getClass().getName();
                            boolean isCurrentActivityPlaying =
                                activityName.equals(servicePlaylist.activityClassName) ||
                                activityName.contains(servicePlaylist.ownerName);

                            if (isCurrentActivityPlaying) {
                                playlist = servicePlaylist;
                                loadTrack(playlist.getCurrentIndex());
                            }
                        }
                    }
                }

			}
		}
		@Override
		public void onServiceDisconnected(ComponentName className) 
		{
			// The service field is cleared so the null checks elsewhere skip service calls until
			// the next connection.
			audioBound = false;
			audioService = null;
		}
	};

	final class PlayClickListener implements View.OnClickListener 
	{
		@Override
		public void onClick(View v) {
			startPlayback(playMode);
			getActivityTitleForAnalytics();
		}
	}

	final class PauseClickListener implements View.OnClickListener 
	{
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Merges the shared cache file into the service and selects this family's file, then shows the
	 * episode's status. The saved position is restored only when the service is not on this track,
	 * since updateProgress already shows the live position there.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() 
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) 
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			if (audioCacheService != null)
			{
				audioCacheService.mergeAndDelete("audio_cache.dat");
				audioCacheService.selectCache(getCacheFileName());

				if (playlist != null)
				{
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null)
					{
						String streamUrl = currentItem.uri;
						refreshCacheStatus(streamUrl);

						boolean sameTrack = false;
						if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
							if (audioService.currentTrackIndex == trackIndex)
								sameTrack = true;

						if (!sameTrack)
							restoreSeekPosition(currentItem.uri);
					}

					refreshDownloadMenu();
				}
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName className) 
		{
			cacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Every branch acts only when the broadcast's URL matches the episode on screen, and then
	 * returns.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String broadcastAction = intent.getAction();

			if ("com.belrelia.audiobook.AudioCache.broadcast.LOADED".equals(broadcastAction))
			{
				// The download menu is refreshed when either the shared cache file or this
				// family's file finishes loading.
				String fileName = intent.getStringExtra("com.belrelia.audiobook.extra.FILENAME");
				if (fileName != null)
					if (fileName.equals("audio_cache.dat") ||
						fileName.equals(getCacheFileName()))
					{
						refreshDownloadMenu();
					}

				return;
			}

			if ("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADING".equals(broadcastAction))
			{
				String streamUrl = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
				if (streamUrl != null && streamUrl.length() > 0)
					if (streamUrl.equals(getCurrentUrl()))
						refreshDownloadMenu();

				return;
			}

			if ("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED".equals(broadcastAction) ||
				"com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE".equals(broadcastAction))
			{
				String fromUrl = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0)
					if (fromUrl.equals(getCurrentUrl()))
					{
						hideDownloadProgress();
						refreshDownloadMenu();
						showCacheStatus(CacheItem.CacheStatus.DOWNLOADED);

						String streamUrl = fromUrl;
						if (streamUrl == null)
							return;

						if (audioCacheService == null || playlist == null)
							return;

						// If the service is on this track, its position is stored together with
						// the DOWNLOADED status; for example, 42000 ms gives
						// setProgressAndStatus(url, 42000, DOWNLOADED). Otherwise only the status
						// is set.
						int seekPosition = -1;
						if (isCurrentPlaying())
							seekPosition = audioService.getPosition();

						if (seekPosition != -1)
							audioCacheService.setProgressAndStatus(streamUrl, seekPosition, CacheItem.CacheStatus.DOWNLOADED);
						else
							audioCacheService.setStatus(streamUrl, CacheItem.CacheStatus.DOWNLOADED);
					}

				return;
			}

			if ("com.belrelia.audiobook.AudioCache.broadcast.DELETED".equals(broadcastAction))
			{
				String fromUrl = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0)
					if (fromUrl.equals(getCurrentUrl()))
					{
						showStatusMessage(context.getString(R.string.status_deleted));

						// The "deleted" message stays for 4.5 s before the status is worked out
						// again from the service or the cache.
						if (handler != null)
							handler.postDelayed(
								new Runnable()
								{
									@Override
									public void run()
									{
										if (audioService != null)
										{
											if (audioService.isPlaying())
												showCacheStatus(CacheItem.CacheStatus.PLAYING);
											else if (audioService.isPaused())
												showCacheStatus(CacheItem.CacheStatus.PAUSED);
											else if (audioCacheService != null)
												showCacheStatus(
													audioCacheService.getStatus(getCurrentUrl()));
										}
										else if (audioCacheService != null)
											showCacheStatus(
												audioCacheService.getStatus(getCurrentUrl()));

										refreshDownloadMenu();
									}
								},
								4500);

						Toast.makeText(Podcast_1586752285_ccdc759ec8_Episode.this,
							context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
					}

				return;
			}

			if ("com.belrelia.audiobook.AudioCache.broadcast.CANCELLED".equals(broadcastAction))
			{
				String streamUrl = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
				if (streamUrl != null && streamUrl.length() > 0)
					if (streamUrl.equals(getCurrentUrl()))
					{
						showCacheStatus(CacheItem.CacheStatus.CANCELLED);
						refreshDownloadMenu();
					}

				return;
			}

			if ("com.belrelia.audiobook.AudioCache.broadcast.ERROR".equals(broadcastAction))
			{
				String streamUrl = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
				if (streamUrl != null && streamUrl.length() > 0)
					if (streamUrl.equals(getCurrentUrl()))
					{
						String error = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");
						if (error != null && error.length() > 0)
							showStatusMessage(
								context.getString(R.string.error_message, error));
						else
							showCacheStatus(CacheItem.CacheStatus.ERROR);
						refreshDownloadMenu();
					}

				return;
			}

			if ("com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE".equals(broadcastAction))
			{
				// Matched on the FILE extra rather than FROM_URI. The STATUS extra holds the enum
				// constant's name and is turned back into the enum with valueOf.
				String streamUrl = intent.getStringExtra("com.belrelia.audiobook.extra.FILE");
				if (streamUrl != null && streamUrl.length() > 0)
					if (streamUrl.equals(getCurrentUrl()))
					{
						String status = intent.getStringExtra("com.belrelia.audiobook.extra.STATUS");
						if (status != null)
						{
							CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.valueOf(status);

							showCacheStatus(cacheStatus);
							refreshDownloadMenu();
						}
							
					}

				return;
			}
		}
	}

	/**
	 * Each branch checks that FROM_URI matches the current episode before updating the status, the
	 * bar and the menu.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String broadcastAction = intent.getAction();

			if ("com.belrelia.audiobook.FileDownloader.broadcast.PROGRESS".equals(broadcastAction))
			{
				String fromUrl = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0)
					if (fromUrl.equals(getCurrentUrl()))
					{
						long progressBytes = intent.getLongExtra("com.belrelia.audiobook.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.belrelia.audiobook.extra.TOTAL_BYTES", 0);

						// With a known total, shows "x of y" and scales both byte counts through
						// toProgressUnits for the bar. With an unknown total of 0, only the bytes
						// so far are shown and the bar is left as it is.
						if (totalBytes > 0)
						{
							showStatusMessage(
								TimeFormatter.formatProgress(context, progressBytes, totalBytes,
									context.getString(R.string.downloading_x_of_y_bytesize)));

							showDownloadProgress(TimeFormatter.toProgressUnits(progressBytes),
								TimeFormatter.toProgressUnits(totalBytes));
						}
						else
							showStatusMessage(
								TimeFormatter.formatByteCount(context, progressBytes,
									context.getString(R.string.downloading_x_bytesize)));

						refreshDownloadMenu();
					}

				return;
			}

			if ("com.belrelia.audiobook.FileDownloader.broadcast.CANCELLED".equals(broadcastAction))
			{
				String fromUrl = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0)
					if (fromUrl.equals(getCurrentUrl()))
					{
						showCacheStatus(CacheItem.CacheStatus.CANCELLED);
						hideDownloadProgress();
						refreshDownloadMenu();
					}

				return;
			}

			if ("com.belrelia.audiobook.FileDownloader.broadcast.ERROR".equals(broadcastAction))
			{
				String fromUrl = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0)
					if (fromUrl.equals(getCurrentUrl()))
					{
						String error = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");
						if (error != null && error.length() > 0)
							showStatusMessage(
								context.getString(R.string.error_message, error));
						else
							showCacheStatus(CacheItem.CacheStatus.ERROR);

						hideDownloadProgress();
						refreshDownloadMenu();
					}

				return;
			}
		}
	}

	/**
	 * Handles playback broadcasts from the audio service; the state, position and track changes
	 * are applied only when they concern this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String broadcastAction = intent.getAction();

			if ("com.belrelia.audiobook.broadcast.STATE_CHANGED".equals(broadcastAction))
			{
				String status = intent.getStringExtra("com.belrelia.audiobook.extra.STATE");
				int playerType = intent.getIntExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 0);

				AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.belrelia.audiobook.extra.CURRENT_ITEM");

				// Applied only when the player type is 2 and the broadcast's item is the
				// playlist's current item, which must also be the track on screen. Otherwise the
				// display falls back to the saved position with the play button shown.
				if (playerType == 2 && playlist != null && currentItem != null
					&& playlist.getCurrentIndex() == trackIndex
					&& currentItem.isSameAs(playlist.getCurrentItem()))
				{
					updatePlaybackState(AudioService.PlaybackState.valueOf(status));

					if (AudioService.PlaybackState.valueOf(status) == AudioService.PlaybackState.Playing)
					{
						// Playing can make the service's track differ from the screen's, so the
						// go-to item is checked again.
						refreshMenuVisibility();
						return;
					}
				}
				else
				{
					resetProgress();
					restoreSeekPosition(getCurrentUrl());
					updatePlayPauseButtons(false);
					stopBlink();
				}
				return;
			}

			if ("com.belrelia.audiobook.broadcast.POSITION_CHANGED".equals(broadcastAction))
			{
				String remoteUrl = intent.getStringExtra("com.belrelia.audiobook.extra.FILE");

				// Matched by URL: the bar, the label and the saved progress all take the reported
				// position.
				if (isCurrentItem(remoteUrl))
				{
					int progress = intent.getIntExtra("com.belrelia.audiobook.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.formatTime(progress));
					}
					if (audioCacheService != null)
						audioCacheService.setProgress(remoteUrl, progress);
				}
				return;
			}

			if ("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(broadcastAction))
			{
				return;
			}

			if ("com.belrelia.audiobook.broadcast.TRACK_CHANGED".equals(broadcastAction))
			{
				int index = intent.getIntExtra("com.belrelia.audiobook.extra.TRACK_INDEX", -1);
				// Follows the service to its new track only when it is playing this playlist; an
				// index of -1 makes loadTrack return without change.
				if (isServicePlayingPlaylist() && index != trackIndex)
					loadTrack(index);

				return;
			}

			if ("com.belrelia.audiobook.broadcast.ERROR".equals(broadcastAction))
			{
				// The error status is shown only while the audio service is bound.
				if (audioService != null)
					showCacheStatus(CacheItem.CacheStatus.ERROR);
			}
		}
	}
}
