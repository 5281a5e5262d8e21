/*
 * Displays one episode of a podcast playlist and drives its playback and offline download. onStart
 * resolves the playlist and the shown trackIndex, binds AudioService and AudioCacheService, and
 * registers three local broadcast receivers. onStop saves the cache, unbinds both services and
 * unregisters the receivers, so every service field can be null between those calls. trackIndex is
 * the shared key: getCurrentFile maps it to the episode uri, and the receivers drop almost every
 * broadcast whose uri differs. showTrack fills the views, while the receivers, the one-second seek
 * bar ticker and the menu handlers keep buttons, status text, seek position and menu visibility in
 * step with both services.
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

/**
 * Extends AndromoActivity and overrides its hooks for toolbar use, detail and parent-navigation
 * flags, ad loading and analytics titles.
 */
public class Podcast_1585029692_6245f59f19_Episode extends AndromoActivity {

    /**
     * Static and never reassigned in this class. When false, onPrepareOptionsMenu hides download,
     * cancel and delete, and the context menu leaves out its two download entries.
     */
    private static boolean downloadsEnabled = true;

    /**
     * Shared by all instances; isParentReachable delegates to it with this activity and the fixed
     * string "material".
     */
    private static AndromoActivity.ParentActivityChecker navigationHelper = new AndromoActivity.ParentActivityChecker();

    /**
     * Receives cache-service broadcasts. Each branch returns once handled. Every branch except
     * LOADED acts only when the broadcast's uri or file equals getCurrentFile(), so events for
     * other episodes change nothing here.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // Only the legacy shared cache file or this podcast's own cache file triggers a menu
            // refresh. These are the two files that cacheConnection merges and selects.
            if ("com.belrelia.audiobook.AudioCache.broadcast.LOADED".equals(action))
            {
                final String filename = intent.getStringExtra("com.belrelia.audiobook.extra.FILENAME");
                if ((filename != null) && ((filename.equals("audio_cache.dat")) || (filename.equals("Podcast_1585029692_6245f59f19_cache.dat"))))
                    updateCacheMenuItems();
                return;
            }

            if ("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    // Only the menu is refreshed here; the download progress bar is driven by
                    // FileDownloaderReceiver's PROGRESS branch.
                    if (fromUri.equals(getCurrentFile()))
                        updateCacheMenuItems();
                }
                return;
            }

            // A finished download and a file that was already cached are handled the same way: the
            // progress bar is hidden, the menu is refreshed, the label becomes DOWNLOADED and the
            // new status is written to the cache.
            if (("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED".equals(action)) || ("com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)))
            {
                final String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if (fromUri.equals(getCurrentFile()))
                    {
                        hideDownloadProgress();
                        updateCacheMenuItems();
                        showCacheStatus(CacheItem.CacheStatus.DOWNLOADED);
                        if ((audioCache != null) && (playlist != null))
                        {
                            // -1 means there is no live position to keep. When the service holds
                            // this track, its position is stored together with DOWNLOADED so the
                            // resume point survives. Otherwise only the status is changed.
                            int currentSeekPosition = -1;
                            if (isCurrentPlaying())
                                currentSeekPosition = audioService.getPosition();
                            if (currentSeekPosition != -1)
                                audioCache.setProgressAndStatus(fromUri, currentSeekPosition, CacheItem.CacheStatus.DOWNLOADED);
                            else
                                audioCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        }
                    }
                }
                return;
            }

            if ("com.belrelia.audiobook.AudioCache.broadcast.DELETED".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if (fromUri.equals(getCurrentFile()))
                    {
                        // The deletion message appears at once. 4500 ms later the runnable
                        // replaces it with PLAYING or PAUSED from the player, or otherwise with
                        // the cache status of whatever track is shown at that moment, since
                        // getCurrentFile is called again when the runnable runs.
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if (handler != null)
                        {
                            handler.postDelayed(new Runnable()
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
                                        else
                                        {
                                            if (audioCache != null)
                                                showCacheStatus(audioCache.getStatus(getCurrentFile()));
                                        }
                                    }
                                    else
                                    {
                                        if (audioCache != null)
                                            showCacheStatus(audioCache.getStatus(getCurrentFile()));
                                    }
                                    updateCacheMenuItems();
                                }
                            }, 4500L);
                        }
                        // The toast uses the activity as its context rather than the receiver's
                        // context argument.
                        Toast.makeText(Podcast_1585029692_6245f59f19_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }

            if ("com.belrelia.audiobook.AudioCache.broadcast.CANCELLED".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if (fromUri.equals(getCurrentFile()))
                    {
                        showCacheStatus(CacheItem.CacheStatus.CANCELLED);
                        updateCacheMenuItems();
                    }
                }
                return;
            }

            if ("com.belrelia.audiobook.AudioCache.broadcast.ERROR".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if (fromUri.equals(getCurrentFile()))
                    {
                        // A non-empty error text is shown through the R.string.error_message
                        // format. A missing or empty one falls back to the generic ERROR status
                        // label.
                        final String errorMessage = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0))
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        else
                            showCacheStatus(CacheItem.CacheStatus.ERROR);
                        updateCacheMenuItems();
                    }
                }
                return;
            }

            if ("com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                final String filename = intent.getStringExtra("com.belrelia.audiobook.extra.FILE");
                if ((filename != null) && (filename.length() > 0))
                {
                    if (filename.equals(getCurrentFile()))
                    {
                        final String status = intent.getStringExtra("com.belrelia.audiobook.extra.STATUS");
                        if (status != null)
                        {
                            // The STATUS extra must be the exact name of a CacheStatus constant;
                            // otherwise valueOf throws IllegalArgumentException.
                            final CacheItem.CacheStatus newStatus = CacheItem.CacheStatus.valueOf(status);

                            showCacheStatus(newStatus);
                            updateCacheMenuItems();
                        }
                    }
                }
                return;
            }
        }

    }

    /**
     * Receives downloader broadcasts and applies progress, cancellation and error only for the
     * episode shown.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        public FileDownloaderReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.belrelia.audiobook.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if (fromUri.equals(getCurrentFile()))
                    {
                        // Missing extras default to 0. An unknown total therefore takes the else
                        // branch, which shows only the byte count received so far, with no bar.
                        final long progressBytes = intent.getLongExtra("com.belrelia.audiobook.extra.PROGRESS_BYTES", 0L);
                        final long totalBytes = intent.getLongExtra("com.belrelia.audiobook.extra.TOTAL_BYTES", 0L);
                        if (totalBytes > 0L)
                        {
                            setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                            // ProgressBar takes int max and progress values, so both long byte
                            // counts go through the same toProgressUnits conversion before use.
                            final int intProgressBytes = TimeFormatter.toProgressUnits(progressBytes);
                            final int intTotalBytes = TimeFormatter.toProgressUnits(totalBytes);
                            if (downloadProgress == null)
                                downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                            if (downloadProgress != null)
                            {
                                downloadProgress.setMax(intTotalBytes);
                                downloadProgress.setProgress(intProgressBytes);
                                // The bar hides once progress reaches the total. For example,
                                // 5,000,000 bytes of 5,000,000 convert to equal units and set
                                // GONE.
                                downloadProgress.setVisibility(intProgressBytes < intTotalBytes ? View.VISIBLE : View.GONE);
                            }
                        }
                        else
                            setStatusMessage(TimeFormatter.formatByteCount(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                        updateCacheMenuItems();
                    }
                }
                return;
            }

            if ("com.belrelia.audiobook.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if (fromUri.equals(getCurrentFile()))
                    {
                        showCacheStatus(CacheItem.CacheStatus.CANCELLED);
                        hideDownloadProgress();
                        updateCacheMenuItems();
                    }
                }
                return;
            }

            if ("com.belrelia.audiobook.FileDownloader.broadcast.ERROR".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if (fromUri.equals(getCurrentFile()))
                    {
                        final String errorMessage = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0))
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        else
                            showCacheStatus(CacheItem.CacheStatus.ERROR);
                        hideDownloadProgress();
                        updateCacheMenuItems();
                    }
                }
                return;
            }
        }

    }

    /**
     * Receives AudioService broadcasts about playback state, position, track changes and errors,
     * and mirrors them in this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.belrelia.audiobook.broadcast.STATE_CHANGED".equals(action))
            {
                final String state = intent.getStringExtra("com.belrelia.audiobook.extra.STATE");
                final int playerType = intent.getIntExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 0);
                final AudioItem currentItem = (AudioItem)intent.getParcelableExtra("com.belrelia.audiobook.extra.CURRENT_ITEM");
                // The new state applies only when all of these hold: the broadcast comes from
                // player type 2, the same type this activity puts on its own intents; the
                // playlist's current index is the shown track; and the service's item matches that
                // track. Otherwise the screen falls back to its idle look.
                if ((playerType == 2) && (playlist != null) && (currentItem != null)
                        && (playlist.getCurrentIndex() == trackIndex) && (currentItem.isSameAs(playlist.getCurrentItem())))
                {
                    // The STATE extra must be the name of a PlaybackState constant. valueOf throws
                    // on an unknown name or on null.
                    final AudioService.PlaybackState playState = AudioService.PlaybackState.valueOf(state);
                    updateControlButtons(playState == AudioService.PlaybackState.Playing);
                    CacheItem.CacheStatus cacheStatus;
                    if (playState == AudioService.PlaybackState.Playing)
                    {
                        updateSeekBar();
                        stopBlink();
                        // While playing, a specific cache status such as DOWNLOADED or STREAMING
                        // is shown in preference to the generic PLAYING. resolveCacheStatus falls
                        // back to PLAYING only when the cache reports NONE.
                        cacheStatus = resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING);
                    }
                    else if (playState == AudioService.PlaybackState.Paused)
                    {
                        // A paused track makes the current-time text blink until another state
                        // stops it.
                        startBlink();
                        cacheStatus = CacheItem.CacheStatus.PAUSED;
                    }
                    else if (playState == AudioService.PlaybackState.Stopped)
                    {
                        resetProgress();
                        stopBlink();
                        cacheStatus = resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED);
                    }
                    else if (playState == AudioService.PlaybackState.Preparing)
                    {
                        // Preparing shows "buffering" only for a remote item that is not
                        // downloaded yet. It then returns before showCacheStatus so the text is
                        // not overwritten. Any other unlisted state also returns without changing
                        // the label.
                        stopBlink();
                        if (playlist != null)
                        {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null)
                            {
                                if ((item.isRemote()) && ((audioCache == null) || (!audioCache.isDownloaded(item.uri))))
                                    setStatusMessage(getString(R.string.buffering));
                            }
                        }
                        return;
                    }
                    else
                        return;

                    showCacheStatus(cacheStatus);
                    // The goto-current-track menu item is refreshed only for the Playing state.
                    if (AudioService.PlaybackState.Playing == AudioService.PlaybackState.valueOf(state))
                        updateGotoTrackItem();
                }
                else
                {
                    // Another track or player owns the service. The seek bar is zeroed, then
                    // restoreDownloadProgress puts back this episode's saved resume position if it
                    // is above 0. Play is shown and blinking stops.
                    resetProgress();
                    restoreDownloadProgress(getCurrentFile());
                    updateControlButtons(false);
                    stopBlink();
                }
                return;
            }

            if ("com.belrelia.audiobook.broadcast.POSITION_CHANGED".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FILE");
                // Position updates for this episode move the seek bar and the time text, and are
                // stored as the cache resume point. getSeekBar sets the seekBar field, so the
                // field is non-null inside the block.
                if (isCurrentFile(fromUri))
                {
                    final int seekPosition = intent.getIntExtra("com.belrelia.audiobook.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    }
                    if (audioCache != null)
                        audioCache.setProgress(fromUri, seekPosition);
                }
                return;
            }

            // This action is part of the filter but is consumed with no visible change.
            if ("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                return;
            }

            if ("com.belrelia.audiobook.broadcast.TRACK_CHANGED".equals(action))
            {
                // The screen follows the service to a new track only while the service plays this
                // same playlist and the new index differs from the one shown. A missing extra
                // reads as -1.
                final int newTrackIndex = intent.getIntExtra("com.belrelia.audiobook.extra.TRACK_INDEX", -1);
                if (isPlaylistPlaying() && newTrackIndex != trackIndex)
                    showTrack(newTrackIndex);
                return;
            }

            if ("com.belrelia.audiobook.broadcast.ERROR".equals(action))
            {
                // An error is shown only while the service is bound.
                if (audioService != null)
                {
                    showCacheStatus(CacheItem.CacheStatus.ERROR);
                }
                return;
            }
        }

    }

    /**
     * Stays -1 until onCreate looks it up; showTrack passes it to AppUtils.getActivityName.
     */
    int analyticsId = -1;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is non-null exactly while its receiver is registered. onStart creates
     * and registers a receiver when its field is null, and onStop unregisters it and sets the
     * field back to null.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;

	/**
	 * Index into playlist of the episode shown; -1 means none. It is saved under "Track" in
	 * onSaveInstanceState and read back in onCreate.
	 */
	private int trackIndex = -1;

    private boolean showShareOption = true;
	/**
	 * Starts as STREAM and is reread from PodcastPreferences on each onStart. The play button and
	 * context menu entry 15 pass it to playTrack.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	/**
	 * Created with the activity, so it posts to the thread that built the activity. It delays the
	 * status restore after a deletion.
	 */
	private final Handler handler = new Handler();
	/**
	 * The ...Binding flags mark a bind request that has been sent, and the ...Bound flags mark a
	 * live connection. onStart binds only when both flags of a pair are false, which prevents a
	 * second bind.
	 */
	private boolean cacheBinding;
	private boolean cacheBound;
	private AudioCacheService audioCache;
	private boolean serviceBinding;
	private boolean serviceBound;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private AudioService audioService;
	private TextView totalTimeText;
	private TextView currentTimeText;
	private View buttonsView;
	private TextView statusText;
	private ProgressBar downloadProgress;
	/**
	 * Taken from the inflated options menu in onCreateOptionsMenu and null until then, so every
	 * visibility update checks them first.
	 */
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private MenuItem gotoCurrentTrackItem;
	private Playlist playlist;
	/**
	 * Flips on each blink tick; the next tick shows the time text when true and hides it when
	 * false.
	 */
	private boolean statusVisible;
	private int toolbarColor;
    /**
     * Tint for the play and pause icons and for the status texts. applyToolbarColor replaces it
     * with the theme or swatch text color.
     */
    private int statusColor = 0xdfffffff;

	// toggles the current time text on every tick
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Ticks do nothing until currentTimeText has been looked up by setCurrentTime.
			if (currentTimeText != null) {
				currentTimeText.setVisibility(statusVisible ? View.VISIBLE : View.INVISIBLE);
				statusVisible = !statusVisible;
			}
		}
	});

    /**
     * The same instance is set on the play button and, whenever playback is not active, on the
     * whole buttons area by updateControlButtons.
     */
    private PlayClickListener playListener = new PlayClickListener();

    final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			playTrack(playMode);
			getActivityTitleForAnalytics();
		}
    }

    private PauseClickListener pauseListener = new PauseClickListener();

    final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			pausePlayback();
		}
    }

    /**
     * Self-rescheduling one-second tick. It moves the seek bar only when the service holds this
     * track, and posts itself again only while the service is playing, so a pause or stop ends the
     * loop.
     */
    private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if ((seekBar != null) && (audioService != null))
			{
				if ((audioService.isPlaying()) || (audioService.isPaused()))
				{
					final boolean playlistPlaying = (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
					final boolean currentItem = (playlistPlaying) && (audioService.currentTrackIndex == trackIndex);
					int seekPosition;
					if (currentItem)
					{
						seekPosition = audioService.getPosition();
						// A position of 0 or less shows 0:00.
						if (seekPosition > 0)
						{
							seekBar.setProgress(seekPosition);
							setCurrentTime(TimeFormatter.formatTime(seekPosition));
						}
						else
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
					// The tick keeps running while the service plays any track, so the bar picks
					// up the position as soon as the shown track becomes the service's current
					// one.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

    private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
			// The binder carries the service through serviceRef. If get() returns null, the method
			// returns early and serviceBound stays false.
			final ServiceBinder binder = (ServiceBinder)iBinder;
			audioService = (AudioService)binder.serviceRef.get();
			if (audioService == null)
				return;
			serviceBound = true;

			updateSeekBar();

			// check if we are already playing something
			if (playlist != null)
			{
				final Playlist currentPlaylist = audioService.getPlaylist();
				// An idle service with no playlist, or an empty one, receives this activity's
				// playlist and player type 2.
				if ((currentPlaylist == null) || (currentPlaylist.size() == 0))
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else
				{
					// For the same playlist, the activity takes the service's instance so indexes
					// and state come from the copy that is actually playing. A different playlist
					// replaces the service's only when it is not preparing, playing or paused, so
					// active playback of another list continues.
					if (playlist.isSamePlaylist(currentPlaylist))
						playlist = currentPlaylist;
					else if ((currentPlaylist.state != AudioService.PlaybackState.Preparing) && (currentPlaylist.state != AudioService.PlaybackState.Playing) && (currentPlaylist.state != AudioService.PlaybackState.Paused))
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				// Rebuilds the options menu so the goto and cache items see the bound service.
				supportInvalidateOptionsMenu();

				if (audioService != null)
				{
					// Reconnecting to a paused service on this same track starts the blink again,
					// since onStop stopped it.
					if ((playlist.getCurrentIndex() == trackIndex) && (audioService.state == AudioService.PlaybackState.Paused))
					{
						final AudioItem item = playlist.getCurrentItem();
						if (item != null)
						{
							if (item.isSameAs(audioService.getCurrentItem()))
								startBlink();
						}
					}
				}
			}
			else
			{
				// With no playlist of its own, the activity adopts a non-empty service playlist of
				// type 2 when that playlist's recorded activity class equals this class, or this
				// class name contains its owner name. It then shows the service's current track.
				final Playlist currentPlaylist = audioService.getPlaylist();
				if ((currentPlaylist != null) && (currentPlaylist.size() > 0))
				{
					if (audioService.getPlayerType() == 2)
					{
						final String contextClassName = getClass().getName();
						if ((contextClassName.equals(currentPlaylist.activityClassName)) || (contextClassName.contains(currentPlaylist.ownerName)))
						{
							playlist = currentPlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			serviceBound = false;
			audioService = null;
		}
	};

    /**
     * Binds the cache service, picks this podcast's cache file, then shows the shown track's
     * status, resume point and menu entries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
			final ServiceBinder binder = (ServiceBinder)iBinder;
			audioCache = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;

			if (audioCache != null)
			{
				// The legacy shared file is merged and removed, and this podcast's file is
				// selected. Both calls happen before any status or progress is read below.
				audioCache.mergeAndDelete("audio_cache.dat");
				audioCache.selectCache("Podcast_1585029692_6245f59f19_cache.dat");

				if (playlist != null)
				{
					final AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						updateCacheStatus(item.uri);
						boolean shouldHideProgress = true;
						// When the service holds this track, its live position owns the seek bar;
						// the saved cache progress is restored only otherwise.
						if ((audioService != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex))
							shouldHideProgress = false;
						if (shouldHideProgress)
							restoreDownloadProgress(item.uri);
					}
					updateCacheMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			cacheBound = false;
			audioCache = null;
		}
	};

	@Override
    protected boolean getHandleCustomWindowColor()
	{
		return(false);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return(true);
	}

	/**
	 * Returns the parent activity class names from the R.array.activity_000_classes resource.
	 */
	@Override
    public String[] getParentClassNamesArray()
	{
		return(getResources().getStringArray(R.array.activity_000_classes));
	}

	@Override
	protected boolean isDetailActivity()
	{
		return(true);
	}

	/**
	 * After the base handling, an ad is loaded into contentAdLayout, as onCreate also does.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void setContentView()
	{
        setContentView(R.layout.audio_episode_main);
    }

	@Override
    public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1585029692_6245f59f19_activity_title);

		// Inflates the episode controls into the music_controls stub. With NO_ID the inflated root
		// keeps the id from its own layout. The stub is hidden if inflation returns nothing.
		final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			final View controls = stub.inflate();
			if (controls == null)
				stub.setVisibility(View.GONE);
		}

		// Play, pause and the buttons area get both click listeners and context menus, so a long
		// press opens onCreateContextMenu.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(playListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			registerForContextMenu(buttonsView);

		// Looked up once per instance; the -1 check skips the lookup if the id is already known.
		if (analyticsId == -1)
			analyticsId = AppUtils.getActivityId(this, "com.belrelia.audiobook.Podcast_1585029692_6245f59f19");

        // On recreation, the shown index comes back from the "Track" key. Bundle.getInt returns 0
        // when that key is absent.
        final boolean newSavedState = (savedInstanceState != null);
        if (newSavedState)
        {
            trackIndex = savedInstanceState.getInt("Track");
            if ((playlist != null) && (trackIndex != -1))
                showTrack(trackIndex);
        }

        // The intent's TRACK_INDEX is read here only when a playlist is already set and no track
        // is known; onStart reads it in the other cases.
        boolean updateFile = (playlist != null);
        if ((updateFile) && (trackIndex == -1))
        {
            final Intent currentIntent = getIntent();
            if (currentIntent != null)
            {
                int newTrackIndex = currentIntent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1585029692_6245f59f19_PlaylistManager.getCurrentPlaylist();
                showTrack(newTrackIndex);
            }
        }

        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 tells applyToolbarColor to take the text color from the toolbar theme.
        applyToolbarColor(-1);
    }

	/**
	 * A reused instance adopts the manager's current playlist if there is one and shows the new
	 * TRACK_INDEX. With -1 the shown track stays as it was.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			setIntent(intent);
			final Playlist currentPlaylist = Podcast_1585029692_6245f59f19_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null)
				playlist = currentPlaylist;
			final int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (newTrackIndex != -1)
				showTrack(newTrackIndex);
		}
	}

	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}

	/**
	 * Finds the progress bar lazily and hides it; does nothing if the layout has no such view.
	 */
	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	/**
	 * Caches the seek bar lazily. Callers then read the seekBar field after a non-null check,
	 * because this method has just set it.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		return(seekBar);
	}

    /**
     * -1 means no swatch color: the control and header backgrounds keep their look, and the text
     * color is derived as applyToolbarColor does for -1.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor)
	{
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			final LinearLayout controlsView = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsView != null)
				controlsView.setBackgroundColor(toolbarColor);
			final LinearLayout headerView = (LinearLayout)findViewById(R.id.episode_header);
			if (headerView != null)
				headerView.setBackgroundColor(toolbarColor);
		}
        applyToolbarColor(swatchTextColor);
    }

    /**
     * For -1, the text color comes from the toolbar theme when the theme attribute resolves to a
     * nonzero resource; if it is 0, statusColor keeps its previous value. Any other value is used
     * directly. The icons and status texts are then tinted with statusColor.
     */
    private void applyToolbarColor(int swatchTextColor)
    {
		if (swatchTextColor == -1)
		{
			int colorResource = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (colorResource != 0)
			{
				swatchTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, colorResource));
				statusColor = swatchTextColor;
			}
		}
		else
			statusColor = swatchTextColor;

		final ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(statusColor, PorterDuff.Mode.SRC_IN);
		final ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(statusColor, PorterDuff.Mode.SRC_IN);

		final TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setTextColor(statusColor);
		final TextView statusView = (TextView)findViewById(R.id.status_text);
		if (statusView != null)
			statusView.setTextColor(statusColor);
		final TextView timeTotalView = (TextView)findViewById(R.id.time_total);
		if (timeTotalView != null)
			timeTotalView.setTextColor(statusColor);
		final TextView trackView = (TextView)findViewById(R.id.track_text);
		if (trackView != null)
			trackView.setTextColor(statusColor);
		final TextView dateView = (TextView)findViewById(R.id.date_text);
		if (dateView != null)
			dateView.setTextColor(statusColor);
    }

	/**
	 * The service is started so it outlives the binding, and it is bound if not bound yet. When it
	 * is already bound, no new connection callback will come, so the seek bar is refreshed here
	 * instead.
	 */
	private void startAudioService(Intent audioIntent)
	{
		startService(audioIntent);
		if (serviceBound == false)
		{
			serviceBinding = true;
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
			updateSeekBar();
	}

	/**
	 * Example: a cache status of DOWNLOADED returns DOWNLOADED. A status of NONE, or no bound
	 * cache, returns defaultStatus.
	 */
	private CacheItem.CacheStatus resolveCacheStatus(String filename, CacheItem.CacheStatus defaultStatus)
	{
		final CacheItem.CacheStatus cacheStatus = audioCache != null ? audioCache.getStatus(filename) : CacheItem.CacheStatus.NONE;
		if (cacheStatus != CacheItem.CacheStatus.NONE)
			return(cacheStatus);
		else
			return(defaultStatus);
	}

	/**
	 * Null and empty names are rejected, so the "" that getCurrentFile returns with no track never
	 * counts as a match.
	 */
	private boolean isCurrentFile(String filename)
	{
		return((filename != null) && (filename.length() > 0) && (filename.equals(getCurrentFile())));
	}

	/**
	 * An index with no item is ignored and trackIndex keeps its value. Otherwise the index becomes
	 * the shown track, and every view, the progress state and the menus are refreshed from it.
	 */
	private void showTrack(int index)
	{
	    if (playlist == null)
	        return;

		final AudioItem item = playlist.getItem(index);
        if (item == null)
        	return;
		this.trackIndex = index;

		final String title = item.title;
		final String description = item.description;
		String subtitle = "";
		if ((item.date != null) && (item.date.length() > 0))
		{
			// A parsed date is shown relative to now at one-minute resolution with abbreviated
			// units and months. An unparseable date shows its raw text.
			final Date original = DateParser.parse(item.date);
			final Date currentTime = new Date();
			if (original != null)
				subtitle = DateUtils.getRelativeTimeSpanString(original.getTime(), currentTime.getTime(), 60000L, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			else
				subtitle = item.date;
		}

		final TextView titleView = (TextView)findViewById(R.id.title_text);
		if (titleView != null)
			titleView.setText(title);
		final TextView trackView = (TextView)findViewById(R.id.track_text);
		if ((this.trackIndex != -1) && (playlist != null))
		{
			// Shows a 1-based position: index 2 of a 10-item playlist passes 3 and 10 to the
			// x_of_y string.
			final String trackText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
			if (trackView != null)
			{
				trackView.setText(trackText);
				trackView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (trackView != null)
				trackView.setVisibility(View.GONE);
		}
		final TextView dateView = (TextView)findViewById(R.id.date_text);
		if ((subtitle != null) && (subtitle.length() > 0))
		{
			if (dateView != null)
			{
				dateView.setText(subtitle);
				dateView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (dateView != null)
				dateView.setVisibility(View.GONE);
		}
		final TextView descriptionView = (TextView)findViewById(R.id.description_text);
		if (descriptionView != null)
			descriptionView.setText((description != null) ? description : getString(R.string.no_description));

		final TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
		final View artistLine = (View)findViewById(R.id.artist_line);
		final TextView artistText = (TextView)findViewById(R.id.artist_text);
		// trackArtist stays empty here, so the else branch hides the artist heading, line and
		// text.
		String trackArtist = "";
		if (trackArtist.length() > 0)
		{
			if (artistHeading != null)
				artistHeading.setVisibility(View.VISIBLE);
			if (artistLine != null)
				artistLine.setVisibility(View.VISIBLE);
			if (artistText != null)
			{
				artistText.setText("");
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

		// The progress bar is hidden unless the cache reports this uri as downloading, so a
		// download in progress keeps its bar.
		updateCacheStatus(item.uri);
		if (getCacheState(item.uri) != CacheItem.CacheStatus.DOWNLOADING)
            hideDownloadProgress();

		// item.duration is formatted as seconds and multiplied by 1000 for the seek bar; for
		// example, 1800 gives a max of 1,800,000.
		if (item.duration > 0)
		{
			final String durationStr = TimeFormatter.formatSeconds(item.duration);
			setTotalTime(durationStr);

			if (getSeekBar() != null)
				seekBar.setMax(item.duration * 1000);
		}
		// The saved resume position is applied first; syncPlaybackState may then override the
		// controls and label with the live player state.
		restoreDownloadProgress(item.uri);
		updateGotoTrackItem();
		updateCacheMenuItems();

		syncPlaybackState();

		final String current = getActivityTitleForAnalytics();
		final String newTitle = "Podcast (" + AppUtils.getActivityName(this, analyticsId) + ")";
	}

    /**
     * Does nothing while the cache is unbound.
     */
    private void updateCacheStatus(String filename)
    {
        if (audioCache != null)
            showCacheStatus(audioCache.getStatus(filename));
    }

    /**
     * STOPPED and READY clear the status text; every other status shows its label.
     */
    private void showCacheStatus(CacheItem.CacheStatus cacheStatus)
    {
        if (statusText == null)
            statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null)
        {
			if ((cacheStatus == CacheItem.CacheStatus.STOPPED) || (cacheStatus == CacheItem.CacheStatus.READY))
				statusText.setText("");
			else
            	statusText.setText(cacheStatus.getLabel(this));
        }
    }

	/**
	 * Saves the shown index so onCreate can restore it after recreation.
	 */
	@Override
    public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		outState.putInt("Track", trackIndex);
	}

	/**
	 * Gets the activity ready to be seen: it resolves the track, rebinds both services and
	 * re-registers the receivers that onStop released.
	 */
	@Override
    public void onStart()
	{
		super.onStart();

		//  update the playlist
		if (playlist == null)
			playlist = Podcast_1585029692_6245f59f19_PlaylistManager.getCurrentPlaylist();

		if (playlist != null)
		{
			// This local variable hides the field; showTrack sets the field. A remembered
			// trackIndex wins over the intent's TRACK_INDEX.
			int trackIndex = -1;
			if (this.trackIndex != -1)
			{
				trackIndex = this.trackIndex;
				showTrack(trackIndex);
			}
			else
			{
				final Intent intent = getIntent();
				if (intent != null)
				{
					trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1)
						showTrack(trackIndex);
				}
			}
		}

        // Reread on every start, so a change made in the preferences screen applies when the user
        // comes back.
        playMode = PodcastPreferences.getPlayerType(this);

		// Binding with BIND_AUTO_CREATE creates the service without delivering the START action to
		// onStartCommand, so no playback starts here; startAudioService starts the service when
		// the user plays.
		if ((serviceBound == false) && (serviceBinding == false))
		{
			serviceBinding = true;

			final Intent audioIntent = new Intent("com.belrelia.audiobook.audio.action.START", null, getApplicationContext(), AudioService.class);
			audioIntent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is started as well as bound, so it keeps running after onStop unbinds
		// it. BIND_IMPORTANT asks the system to treat it as important to this client.
		if ((cacheBound == false) && (cacheBinding == false))
		{
			cacheBinding = true;

			final Intent cacheIntent = new Intent("com.belrelia.audiobook.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound == true)
		{
			// Already bound: the same merge and selection as in cacheConnection run again for this
			// start.
			if (audioCache != null)
			{
				audioCache.mergeAndDelete("audio_cache.dat");
				audioCache.selectCache("Podcast_1585029692_6245f59f19_cache.dat");
			}
		}

        // Receivers are registered with LocalBroadcastManager, so they receive only broadcasts
        // sent inside this app's process.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.belrelia.audiobook.broadcast.STATE_CHANGED");
            filter.addAction("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belrelia.audiobook.broadcast.POSITION_CHANGED");
            filter.addAction("com.belrelia.audiobook.broadcast.TRACK_CHANGED");
            filter.addAction("com.belrelia.audiobook.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to each filter, so broadcasts that carry that category
            // still match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (fileDownloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.belrelia.audiobook.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.belrelia.audiobook.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.belrelia.audiobook.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.belrelia.audiobook.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
        }
        if (audioCacheReceiver == null)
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
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
            	localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
        }

		// Refreshes the seek bar and buttons when the service is already bound; otherwise the
		// connection callback does it.
		updateSeekBar();
    }

	/**
	 * Applies the service's current state the same way AudioServiceReceiver does for
	 * STATE_CHANGED, but reads the state directly. showTrack calls it so a screen opened during
	 * playback matches the player at once.
	 */
	private void syncPlaybackState()
	{
		if (audioService != null)
		{
			// The service is not on this track: Play is shown and the blink stops, and the cache
			// label set by showTrack stays.
			if (!isCurrentPlaying())
			{
				updateControlButtons(false);
				stopBlink();
				return;
			}
			updateControlButtons(audioService.isPlaying());

			final AudioService.PlaybackState playState = audioService.getState();
			CacheItem.CacheStatus cacheStatus;

			if (playState == AudioService.PlaybackState.Playing)
			{
				updateSeekBar();
				stopBlink();
				cacheStatus = resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING);
			}
			else if (playState == AudioService.PlaybackState.Paused)
			{
				startBlink();
				cacheStatus = CacheItem.CacheStatus.PAUSED;
			}
			else if (playState == AudioService.PlaybackState.Stopped)
			{
				resetProgress();
				stopBlink();
				cacheStatus = resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED);
			}
			else if (playState == AudioService.PlaybackState.Preparing)
			{
				stopBlink();
				if (playlist != null)
				{
					final AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						if ((item.isRemote()) && ((audioCache == null) || (!audioCache.isDownloaded(item.uri))))
							setStatusMessage(getString(R.string.buffering));
					}
				}
				return;
			}
			else
				return;

			showCacheStatus(cacheStatus);
		}
	}

    /**
     * Zeroes the bar and shows 0:00; the cached resume point is left as it was.
     */
    private void resetProgress()
    {
		if (getSeekBar() != null)
			seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    private void setStatusMessage(String message)
    {
		if (statusText == null)
            statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setText(message);
    }

	/**
	 * Always finds the seek bar again, because onStop clears the field. Without a bound service it
	 * does nothing, so the drag listener is first installed once the service connects.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if ((seekBar != null) && (audioService != null))
		{
			final boolean playlistPlaying = (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
			final boolean currentItem = (playlistPlaying) && (audioService.currentTrackIndex == trackIndex);
			// A prepared service holding this track supplies the bar max, the position and the
			// total time, and starts the ticker if it is playing.
			if ((audioService.isPrepared()) && (currentItem))
			{
				seekBar.setMax(audioService.getDuration());
				int seekPosition = audioService.getPosition();
				if (seekPosition > 0)
				{
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.formatTime(seekPosition));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				final int duration = audioService.getDuration();
				if (duration > 0)
				{
					final String durationStr = TimeFormatter.formatTime(duration);
					setTotalTime(durationStr);
				}
				else
					setTotalTime("0:00");
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
			else
			{
				// Otherwise the saved cache progress is shown. playTrack reads it back through
				// getSeekProgress and sends it as SEEK_TO, so playback resumes there.
				int seekPosition = 0;
				final AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
				if ((audioCache != null) && (item != null))
				{
					seekPosition = audioCache.getProgress(item.uri);
					if (seekPosition > 0)
					{
						seekBar.setProgress(seekPosition);								// even if the player isnt loaded this makes it set up the correct progress position
						setCurrentTime(TimeFormatter.formatTime(seekPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else
					seekBar.setProgress(0);
			}

			// Only user drags act. The service seeks only when it holds this track, but the time
			// text and the cache resume point always follow the drag, so a later play starts from
			// the dragged position.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					if ((fromUser) && (audioService != null))
					{
						final boolean playlistPlaying = (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
						final boolean currentItem = (playlistPlaying) && (audioService.currentTrackIndex == trackIndex);
						if (currentItem)
							audioService.seekTo(progress);
						setCurrentTime(TimeFormatter.formatTime(progress));
						if (audioCache != null)
							audioCache.setProgress(getCurrentFile(), progress);            // update with new position from seek
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});

			// Pause is shown only while the service is playing this track.
			final boolean shouldShow = (audioService.isPlaying()) && (currentItem);
			updateControlButtons(shouldShow);
		}
	}

	private void setCurrentTime(String timeString)
	{
		if (currentTimeText == null)
			currentTimeText = (TextView)findViewById(R.id.time_current);
		if (currentTimeText != null)
			currentTimeText.setText(timeString);
	}

	private void setTotalTime(String timeString)
	{
		if (totalTimeText == null)
			totalTimeText = (TextView)findViewById(R.id.time_total);
		if (totalTimeText != null)
			totalTimeText.setText(timeString);
	}

	private void startBlink()
	{
		if (blinkTimer != null)
			blinkTimer.start();
	}

	/**
	 * Does nothing until currentTimeText has been found. After the timer stops, the text is forced
	 * visible, because the last tick may have left it hidden.
	 */
	private void stopBlink()
	{
		if ((blinkTimer != null) && (currentTimeText != null))
		{
			blinkTimer.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * true shows Pause and sends taps on the buttons area to pause; false shows Play and sends
	 * them to play.
	 */
	private void updateControlButtons(boolean isPlaying)
	{
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);

		if (buttonsView != null)
			buttonsView.setOnClickListener(isPlaying ? pauseListener : playListener);
		if (playButton != null)
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}

	/**
	 * Returns 0 when the layout has no seek bar, so play then starts from the beginning.
	 */
	private int getSeekProgress()
	{
		int seekProgress = 0;
		if (getSeekBar() != null)
			seekProgress = seekBar.getProgress();
		return seekProgress;
	}

	@Override
    public void onResume()
	{
		super.onResume();
	}

	@Override
    public void onPause()
	{
		super.onPause();
	}

    /**
     * Releases both services and all receivers so nothing updates this screen while it is hidden.
     */
    @Override
    public void onStop()
	{
        super.onStop();

        // The cache is saved before audioCache is set to null below.
        AudioCacheService.requestSave(this, audioCache);

        // Unbinding also when only a bind request has been sent releases a connection still in
        // flight.
        if (serviceBound || serviceBinding)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCache = null;
        }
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
        stopBlink();
        // View references are dropped here; setStatusMessage, showCacheStatus and updateSeekBar
        // find them again.
        statusText = null;
        seekBar = null;
 	}

	/**
	 * Goto-current-track is visible when the service holds this playlist, the playlist has a
	 * current index, and that index differs from the shown track.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (gotoCurrentTrackItem != null)
		{
			if ((playlist != null) && (audioService != null))
			{
				boolean playlistPlaying = (playlist.isSamePlaylist(audioService.getPlaylist()));
				int playlistCurrentTrackIndex = playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible((playlistPlaying) && (playlistCurrentTrackIndex != -1) && (playlistCurrentTrackIndex != trackIndex));
			}
			else
				gotoCurrentTrackItem.setVisible(false);
		}

		// Download shows for a remote, uncached episode whose status allows a new download. Delete
		// shows for any downloaded episode.
		if (downloadsEnabled)
		{
			if (audioCache != null && playlist != null)
			{
				String filename = getCurrentFile();
				boolean isCachable = false;
				AudioItem item = playlist.getItem(trackIndex);
				// Cacheable means the item is remote and not yet cached. Download and cancel are
				// gated on this value.
				if (item != null)
					isCachable = (item.isRemote()) && (audioCache.isDownloaded(filename) == false);
				if (downloadItem != null)
					downloadItem.setVisible(isCachable && canDownload(filename));
				// Here Cancel also covers QUEUED, while updateCacheMenuItems shows it only while
				// DOWNLOADING.
				if (cancelDownloadItem != null)
					cancelDownloadItem.setVisible(isCachable && isQueuedOrDownloading(filename));
				if (deleteItem != null)
					deleteItem.setVisible(audioCache.isDownloaded(getCurrentFile()));
			}
			else
			{
				if (downloadItem != null)
					downloadItem.setVisible(false);
				if (cancelDownloadItem != null)
					cancelDownloadItem.setVisible(false);
				if (deleteItem != null)
					deleteItem.setVisible(false);
			}
		}
		else
		{
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
		}

		return(super.onPrepareOptionsMenu(menu));
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return(getString(R.string.Podcast_1585029692_6245f59f19_activity_title));
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return("Podcast Episode");
	}

	/**
	 * These references belong to the menu just inflated and are replaced each time
	 * onCreateOptionsMenu runs.
	 */
	private void getCacheMenuItems(Menu menu)
	{
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
	}

	private void getGotoCurrentTrackMenuItems(Menu menu)
	{
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
	}

	/**
	 * Visibility changes, and a menu rebuild is requested, only when the state actually differs,
	 * so repeated state broadcasts do not rebuild the menu each time.
	 */
	private void updateGotoTrackItem()
	{
		if (gotoCurrentTrackItem != null)
		{
			boolean oldState = gotoCurrentTrackItem.isVisible();
			boolean newState = (audioService != null) && (trackIndex != -1) && (isPlaylistPlaying()) && (!isCurrentTrack());
			if (oldState != newState)
			{
				gotoCurrentTrackItem.setVisible(newState);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * true whenever the service holds this playlist, whether it is playing, paused or stopped.
	 */
	private boolean isPlaylistPlaying()
	{
		return((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
	}

	/**
	 * Compares against the playlist's own current index, not the service's.
	 */
	private boolean isCurrentTrack()
	{
		return((playlist != null) && (playlist.getCurrentIndex() == trackIndex));
	}

	/**
	 * true when the service's playlist and current index match the shown track, whatever the play
	 * state.
	 */
	private boolean isCurrentPlaying()
	{
		return((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex));
	}

	/**
	 * Applies the cache menu rules one item at a time and invalidates the menu only if something
	 * changed. Example: a remote episode with status DOWNLOADING is cacheable, so Download is
	 * hidden because canDownload is false, Cancel is shown, and Delete is hidden.
	 */
	private void updateCacheMenuItems()
	{
		if ((audioCache != null) && (playlist != null))
		{
			String filename = getCurrentFile();
			boolean isCachable = false;
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
				isCachable = (item.isRemote()) && (audioCache.isDownloaded(filename) == false);
			boolean menuChanged = false;
			if (downloadItem != null)
			{
				boolean oldState = downloadItem.isVisible();
				boolean newState = isCachable && canDownload(filename);
				if (oldState != newState)
				{
					downloadItem.setVisible(newState);
					menuChanged = true;
				}
			}
			if (cancelDownloadItem != null)
			{
				boolean oldState = cancelDownloadItem.isVisible();
				boolean newState = isCachable && isDownloading(filename);
				if (oldState != newState)
				{
					cancelDownloadItem.setVisible(newState);
					menuChanged = true;
				}
			}
			if (deleteItem != null)
			{
				boolean oldState = deleteItem.isVisible();
				boolean newState = (audioCache.isDownloaded(getCurrentFile()));
				if (oldState != newState)
				{
					deleteItem.setVisible(newState);
					menuChanged = true;
				}
			}
			if (menuChanged)
				supportInvalidateOptionsMenu();
		}
		else
		{
			boolean menuChanged = false;

			if ((downloadItem != null) && (downloadItem.isVisible()))
			{
				downloadItem.setVisible(false);
				menuChanged = true;
			}
			if ((cancelDownloadItem != null) && (cancelDownloadItem.isVisible()))
			{
				cancelDownloadItem.setVisible(false);
				menuChanged = true;
			}
			if ((deleteItem != null) && (deleteItem.isVisible()))
			{
				deleteItem.setVisible(false);
				menuChanged = true;
			}
			if (menuChanged)
				supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Allowed for every status except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, so ERROR or
	 * CANCELLED allow a retry. Returns false while the cache is unbound.
	 */
	private boolean canDownload(String filename)
	{
		if (audioCache == null)
			return(false);
		final CacheItem.CacheStatus status = audioCache.getStatus(filename);
		return((status != CacheItem.CacheStatus.QUEUED) && (status != CacheItem.CacheStatus.DOWNLOADING) && (status != CacheItem.CacheStatus.DOWNLOADED) && (status != CacheItem.CacheStatus.PLAYING));
	}

	/**
	 * Matches QUEUED as well as DOWNLOADING; isDownloading below matches only DOWNLOADING.
	 */
	private boolean isQueuedOrDownloading(String filename)
	{
		if (audioCache == null)
			return(false);
		final CacheItem.CacheStatus status = audioCache.getStatus(filename);
		return((status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING));
	}

	private boolean isDownloading(String filename)
	{
		if (audioCache == null)
			return(false);
		return(audioCache.getStatus(filename) == CacheItem.CacheStatus.DOWNLOADING);
	}

	/**
	 * NONE while the cache is unbound, the same fallback resolveCacheStatus uses.
	 */
	private CacheItem.CacheStatus getCacheState(String filename)
	{
		if (audioCache != null)
			return(audioCache.getStatus(filename));
		else
			return(CacheItem.CacheStatus.NONE);
	}

	/**
	 * A saved position of 0 or less resets the bar to zero.
	 */
	private void restoreDownloadProgress(String filename)
	{
		// With no cache bound, the seek bar is left as it is.
		if (audioCache != null)
		{
			int seekPosition = audioCache.getProgress(filename);
			if (seekPosition > 0)
			{
				if (getSeekBar() != null)
				{
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.formatTime(seekPosition));
				}
			}
			else
			{
				resetProgress();
			}
		}
	}

	/**
	 * Local files and assets play directly. A remote item plays from the cache if downloaded,
	 * streams in STREAM mode, or else starts a download. Each play path sends the seek bar value
	 * as SEEK_TO and stores it as the cache resume point.
	 */
	private void playTrack(PlayerType playMode)
	{
		if ((playlist == null) || (!playlist.isValidIndex(trackIndex)))
			return;

		// The shown playlist is handed to the service before the PLAY intent arrives, so
		// TRACK_INDEX refers to it.
		if (audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setCacheEnabled(true);
		}

		final AudioItem item = playlist.getItem(trackIndex);
		if (item == null)
			return;

		// Local and asset items skip all cache checks.
		if ((item.isLocalFile()) || (item.isAsset()))
		{
			Intent audioIntent = new Intent("com.belrelia.audiobook.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			audioIntent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", trackIndex);
			audioIntent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
			final int seekProgress = getSeekProgress();
			audioIntent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", seekProgress);
			if (audioCache != null)
				audioCache.setProgress(item.uri, seekProgress);
			showCacheStatus(CacheItem.CacheStatus.PLAYING);
			startAudioService(audioIntent);
			return;
		}

		if ((item.isAsset()) || (!item.isRemote()))
			return;

		// Remote playback needs the cache bound; without it only a toast is shown.
		if (audioCache == null)
		{
			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			return;
		}

		// A downloaded file plays locally. The label is STREAMING only when the service's current
		// item is this file and is still streaming.
		if (audioCache.isDownloaded(item.uri))
		{
			Intent audioIntent = new Intent("com.belrelia.audiobook.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			audioIntent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", trackIndex);
			audioIntent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
			final int seekProgress = getSeekProgress();
			audioIntent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", seekProgress);
			audioCache.setProgress(item.uri, seekProgress);
			showCacheStatus((audioService != null) && (isCurrentFile(audioService.getCurrentItem().uri)) && (audioService.isStreaming()) ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
			startAudioService(audioIntent);
			return;
		}

		// Stream mode plays the remote uri. The label is PLAYING only when the service already
		// plays this file locally.
		if (playMode == PlayerType.STREAM)
		{
			Intent audioIntent = new Intent("com.belrelia.audiobook.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			audioIntent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", trackIndex);
			audioIntent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
			final int seekProgress = getSeekProgress();
			audioIntent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", seekProgress);
			audioCache.setProgress(item.uri, seekProgress);
			showCacheStatus((audioService != null) && (isCurrentFile(audioService.getCurrentItem().uri)) && (audioService.isPlayingLocal()) ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
			startAudioService(audioIntent);
			return;
		}

		// Any other mode downloads instead. The resume point is stored first, and download gets
		// true as its second argument, where the plain Download menu passes false, matching the
		// AUTOPLAY extra of its intent fallback.
		if (canDownload(item.uri))
		{
			final String uri = item.uri;
			if ((uri != null) && (uri.length() > 0))
			{
				if (StorageChecker.isExternalStorageAvailable())
				{
					audioCache.setProgress(item.uri, getSeekProgress());
					if (!audioCache.download(uri, true))
						Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Pauses only when the service holds this track. The cache status is set to PAUSED before the
	 * PAUSE action is sent.
	 */
	private void pausePlayback()
	{
		final boolean shouldPause = (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex);
		if (shouldPause)
		{
			if (audioCache != null)
				audioCache.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
			startService(new Intent("com.belrelia.audiobook.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
		}
	}

	/**
	 * Skips ids the menu already holds, so no entry appears twice.
	 */
	private static void addMenuItemIfMissing(ContextMenu menu, int menuId, int titleId)
	{
		final MenuItem menuItem = menu.findItem(menuId);
		if (menuItem == null)
			menu.add(Menu.NONE, menuId, 0, titleId);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;

		switch (item.getItemId())
		{
			// Jumps to the playlist's current index, or explains with a toast why it cannot.
			case R.id.goto_current_track:
				if (playlist != null)
				{
					int playlistCurrentTrackIndex = playlist.getCurrentIndex();
					if (playlistCurrentTrackIndex != -1)
						showTrack(playlistCurrentTrackIndex);
					else
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return(true);
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return(true);
			// Seeks the player to the start, clears the resume point of the playlist's current
			// item, and zeroes the bar.
			case R.id.rewind:
				if (isCurrentPlaying())
				{
					audioService.seekTo(0);
					if (audioCache != null && playlist != null)
					{
						final AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
						{
							audioCache.setProgress(currentItem.uri, 0);
						}
					}
					if ((getSeekBar() != null) && (isCurrentPlaying()))
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return(true);
			case R.id.stop:
				if (isPlaylistPlaying())
				{
	                Intent audioIntent = new Intent("com.belrelia.audiobook.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(audioIntent);
				}
				return(true);
			// With the cache unbound, the request goes to the cache service as an intent with the
			// uri in FROM_URI.
			case R.id.delete:
				if (audioCache != null)
					audioCache.deleteCache(getCurrentFile());
				else
				{
					Intent audioIntent = new Intent("com.belrelia.audiobook.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					audioIntent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentFile());
					startService(audioIntent);
				}
				return(true);
			case R.id.download:
				if (audioCache != null)
					audioCache.download(getCurrentFile(), false);
				else
				{
					Intent audioIntent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					audioIntent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentFile());
					audioIntent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", false);
					startService(audioIntent);
				}
				return(true);
			case R.id.cancel_download:
				if (audioCache != null)
					audioCache.cancelDownload(getCurrentFile());
				return(true);
			// Builds "title (artist, album, date) uri" from the parts present. For example, title
			// T, no artist, album A and a parseable date give "T (A, date) uri". An unparseable
			// date is dropped, but its parentheses stay, as in "T () uri".
			case R.id.share:
                String trackTitle = "";
                String extra;
                String album;
                String dateString;

				final String currentTitle = getTitle().toString();
                String shareText = currentTitle;
                if (playlist != null)
                {
                    final AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null)
                    {
                        trackTitle = currentItem.title;
                        extra = currentItem.artist;
                        album = currentItem.album;
                        dateString = currentItem.date;

                        boolean haveExtra = (extra != null) && (extra.length() > 0);
                        boolean haveAlbum = (album != null) && (album.length() > 0);
                        boolean haveDate = (dateString != null) && (dateString.length() > 0);
                        if ((haveExtra) || (haveAlbum) || (haveDate))
                        {
                            trackTitle += " (";
                            if (haveExtra)
                            {
                                trackTitle += extra;
                                if (haveAlbum)
                                    trackTitle += ", " + album;
                                if (haveDate)
                                {
                                    final Date original = DateParser.parse(dateString);
                                    if (original != null)
                                        trackTitle += ", " + DateUtils.formatDateTime(this, original.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            else if (haveAlbum)
                            {
                                trackTitle += album;
                                if (haveDate)
                                {
                                    final Date original = DateParser.parse(dateString);
                                    if (original != null)
                                        trackTitle += ", " + DateUtils.formatDateTime(this, original.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            else if (haveDate)
                            {
                                final Date original = DateParser.parse(dateString);
                                if (original != null)
                                    trackTitle += DateUtils.formatDateTime(this, original.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                            trackTitle += ")";
                        }
                        trackTitle += " ";
                        trackTitle += currentItem.uri;
                    }
                    // With a playlist but no item at trackIndex, the shared text is built from an
                    // empty title.
                    shareText = trackTitle;
                }
                else
                    shareText = currentTitle;
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
				startActivity(intent);
				return(true);
		}

        return(super.onOptionsItemSelected(item));
    }

	@Override
	protected boolean isParentReachable()
	{
		return navigationHelper.isReachable(this, "material");
	}

	/**
	 * Inflates the episode menu and keeps references to the goto and cache items for the
	 * visibility updates.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// The references are taken before onPrepareOptionsMenu runs, because it reads them.
		getGotoCurrentTrackMenuItems(menu);
		getCacheMenuItems(menu);

		if (showShareOption)
		{
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

        return(super.onCreateOptionsMenu(inflater, menu, true));
	}

	/**
	 * Handles the ids 11 to 19 that onCreateContextMenu adds.
	 */
	@Override
    public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent;

        switch (item.getItemId())
		{
			case 11:				// Download and play
				if (playlist != null)
				{
					final AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null)
					{
						// A fresh request code keeps this PendingIntent from being matched to an
						// earlier one for another track.
						final int extraCode = IdGenerator.next();
						final PendingIntent pendingIntent = Podcast_1585029692_6245f59f19.buildPlayPendingIntent(this, playlist, trackIndex, currentItem.title, extraCode);
						if (audioCache != null)
							audioCache.download(getCurrentFile(), false, true, pendingIntent);
						else
						{
							intent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentFile());
							intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", true);
							intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}
						getActivityTitleForAnalytics();
					}
				}
				return (true);
			case 12:				// Download
				if (audioCache != null)
					audioCache.download(getCurrentFile(), false);
				else
				{
					intent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", false);
					startService(intent);
				}
				return (true);
			case 13:				// Cancel download
				if (audioCache != null)
					audioCache.cancelDownload(getCurrentFile());
				return (true);
			case 14:				// Stream
				playTrack(PlayerType.STREAM);
				getActivityTitleForAnalytics();
				return (true);
			case 15:				// Play
				playTrack(playMode);
				getActivityTitleForAnalytics();
				return (true);
			case 16:				// Pause
				if (isCurrentPlaying())
					pausePlayback();
				return (true);
			case 17:				// Stop
				if (isPlaylistPlaying())
				{
					intent = new Intent("com.belrelia.audiobook.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return (true);
			// Unlike the options-menu rewind, this runs whenever the service holds this playlist.
			// The bar and time text are zeroed only for the shown track.
			case 18:				// Rewind
				if (isPlaylistPlaying())
				{
					audioService.seekTo(0);
					if (audioCache != null && playlist != null)
					{
						final AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
						{
							audioCache.setProgress(currentItem.uri, 0);
						}
					}
					if ((getSeekBar() != null) && (isCurrentPlaying()))
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return (true);
			case 19:				// Delete
				if (audioCache != null)
					audioCache.deleteCache(getCurrentFile());
				else
				{
					intent = new Intent("com.belrelia.audiobook.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return (true);
		}

        return super.onContextItemSelected(item);
    }

	/**
	 * Returns "" when there is no playlist or no item at trackIndex; isCurrentFile treats that as
	 * no file.
	 */
	private String getCurrentFile()
	{
		if (playlist != null)
		{
			final AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
				return(item.uri);
		}
		return("");
	}

	/**
	 * Builds the long-press entries from cache and player state. When the cache or playlist is
	 * missing, only the header title is set.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if ((audioCache != null) && (playlist != null))
		{
			final AudioItem item = playlist.getItem(trackIndex);
			// Cacheable means remote and not yet downloaded, the same rule the options menu uses.
			boolean isCacheable = (item != null) && (item.isRemote()) && (audioCache.isDownloaded(getCurrentFile()) == false);
			if (isCacheable)
			{
				if ((downloadsEnabled) && (canDownload(getCurrentFile())))
				{
					addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFile()))
					addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
				// Stream is offered only when the file is not already streaming, downloading,
				// downloaded, playing or paused.
				boolean canStream = false;
				if (audioCache != null)
				{
					CacheItem.CacheStatus status = audioCache.getStatus(getCurrentFile());
					canStream = (status != CacheItem.CacheStatus.STREAMING) && (status != CacheItem.CacheStatus.DOWNLOADING) && (status != CacheItem.CacheStatus.DOWNLOADED) && (status != CacheItem.CacheStatus.PLAYING) && (status != CacheItem.CacheStatus.PAUSED);
				}
				if (canStream)
					addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
				if ((isCurrentPlaying()) && (audioService.isPlaying()))
					addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
				if ((isCurrentPlaying()) && ((audioService.isPlaying()) || (audioService.isPaused())))
					addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
			}
			else
			{
				// With no service, isCurrentPlaying is false, so the check short-circuits and adds
				// Play without touching audioService.
				if (audioService == null)
				{
					if ((!isCurrentPlaying()) || (!audioService.isPlaying()))
						addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
				}
				else
				{
					if ((!isCurrentPlaying()) || (!audioService.isPlaying()))
						addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
					if ((isCurrentPlaying()) && (audioService.isPlaying()))
						addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
					if ((isCurrentPlaying()) && ((audioService.isPlaying()) || (audioService.isPaused())))
						addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			// Reads the seekBar field directly, so Rewind is missing until something has found the
			// seek bar again after onStop.
			if ((seekBar != null) && (seekBar.getProgress() > 0))
				addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
			if (audioCache.isDownloaded(getCurrentFile()))
				addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
		}
	}
}
