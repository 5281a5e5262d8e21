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

import com.belrelia.audiobook.CacheItem.CacheStatus;

import java.util.Date;

/**
 * Displays details about one podcast episode and allows playback.
 */
public class Podcast_1586765919_2bd9d47685_Episode extends AndromoActivity
{
    /**
     * Activity contentId.
     */
    int contentId = -1;

    /**
     * Playlist the current episode is in.
     */
    private Playlist playlist;

    /**
     * Index of currently displayed track.
     */
    private int trackIndex = -1;

    /**
     * Set to true to show the share option in the options menu.
     */
    private boolean showShareOption = true;

    /**
     * Currently bound AudioService.
     */
    private AudioService audioService;

    /**
     * Mark true if service binding is in progress
     */
    private boolean serviceBinding;

    /**
     * Mark true if service is already bound
     */
    private boolean serviceBound;

    /**
     * Currently bound AudioCacheService.
     */
    private AudioCacheService audioCacheService;

    /**
     * Mark true if cache service is bound
     */
    private boolean cacheBound;

    /**
     * Mark true if cache service is starting
     */
    private boolean cacheStarted;

    /**
     * Menu item for jumping to track that is currently playing.
     */
    private MenuItem gotoTrackItem;

    /**
     * Menu item to download the file.
     */
    private MenuItem downloadItem;

    /**
     * Menu item to cancel the download.
     */
    private MenuItem cancelDownloadItem;

    /**
     * Menu item to delete a downloaded file.
     */
    private MenuItem deleteItem;

    /**
     * Play mode taken from the podcast preferences.
     */
    private PlayerType playMode = PlayerType.STREAM;

    private TextView statusText;
    private TextView currentTimeText;
    private TextView timeTotalText;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * Helper for determining if Up should go to Material or Fragment version.
     */
    private static ParentActivityChecker navigationHelper = new ParentActivityChecker();

    /**
     * Handler for delayed status updates.
     */
    private final Handler handler = new Handler();

    /**
     * Timer for creating blinking animation.
     */
    private BlinkTimer blinkTimer;

    /**
     * Keep track of time view visibility state.
     */
    private boolean statusVisible;

    /**
     * Set to true to enable the downloading and playing feature; false to disable.
     */
    private static boolean downloadEnabled = true;

    /**
     * Toolbar background color.
     */
    private int toolbarColor;

    // Tint color for the playback controls and texts
    private int tintColor = -536870913;

    // helper for play button
    private PlayClickListener playListener = new PlayClickListener();


    /**
     * Click listener for play button.
     */
    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(final View v)
        {
            playItem(playMode);
            getActivityTitleForAnalytics();
        }
    }


    // helper for pause button
    private PauseClickListener pauseListener = new PauseClickListener();


    /**
     * Click listener for pause button.
     */
    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(final View v)
        {
            pausePlayback();
        }
    }


    /**
     * Receiver for audio service broadcast messages.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            if ("com.belrelia.audiobook.broadcast.STATE_CHANGED".equals(action))
            {
                // Get AudioService state and track index
                final String state = intent.getStringExtra("com.belrelia.audiobook.extra.STATE");
                final int playerType = intent.getIntExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 0);
                final AudioItem item = intent.getParcelableExtra("com.belrelia.audiobook.extra.CURRENT_ITEM");

                // Update UI if it's for our track
                if ((playerType == 2) &&
                        (playlist != null) && (item != null) &&
                        (playlist.getCurrentIndex() == trackIndex) &&
                        (item.isSameAs(playlist.getCurrentItem())))
                {
                    // Process new state
                    onPlaybackStateChanged(AudioService.PlaybackState.valueOf(state));

                    // The goto-track item only needs refreshing once playback really starts,
                    // because that is when the service's current index can differ from the
                    // displayed one.
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
                    {
                        updateGotoTrackItem();
                    }
                }
                else
                {
                    // Not for our track so make sure we're in an inactive state
                    resetSeekBar(); // 0, 0:00
                    restoreCacheProgress(getCurrentFile());
                    updatePlayPauseButtons(false); // Show play button, hide pause button
                    stopBlinking();
                }
            }
            else if ("com.belrelia.audiobook.broadcast.POSITION_CHANGED".equals(action))
            {
                // Playback position has changed so update seekbar and text
                final String file = intent.getStringExtra("com.belrelia.audiobook.extra.FILE");
                // Position broadcasts are matched by file URI rather than index, so a duplicate
                // URI elsewhere in the playlist would update this seek bar too.
                if (isPlayingFile(file))
                {
                    final int seekPosition = intent.getIntExtra("com.belrelia.audiobook.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null)
                    {
                        getSeekBar().setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                    }

                    // Also store the position in the cache service
                    if (audioCacheService != null)
                    {
                        // Every position tick is written to the cache service so a later visit can
                        // resume from it.
                        audioCacheService.setProgress(file, seekPosition);
                    }
                }
            }
            else if ("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Nothing to update for this action
            }
            else if ("com.belrelia.audiobook.broadcast.TRACK_CHANGED".equals(action))
            {
                // Selected track changed so display new one
                final int newIndex = intent.getIntExtra("com.belrelia.audiobook.extra.TRACK_INDEX", -1);

                // Reloading only on a real index change avoids redrawing the whole screen when the
                // service re-announces the same track.
                if (isPlaylistActive() && newIndex != trackIndex)
                {
                    loadTrack(newIndex);
                }
            }
            else if ("com.belrelia.audiobook.broadcast.ERROR".equals(action))
            {
                // An error occurred
                if (audioService != null)
                {
                    setStatusFromState(CacheStatus.ERROR);
                }
            }
        }
    }


    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager localBroadcastManager;


    /**
     * Receiver for FileDownloader broadcast messages.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            if ("com.belrelia.audiobook.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                // Make sure the progress is updating for our file
                final String file = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                // An empty or missing URI never matches, so when there is no current item
                // getCurrentFile's "" never causes a false match.
                if ((file != null) && (file.length() > 0) &&
                        file.equals(getCurrentFile()))
                {
                    final long bytes = intent.getLongExtra("com.belrelia.audiobook.extra.PROGRESS_BYTES", 0);
                    final long total = intent.getLongExtra("com.belrelia.audiobook.extra.TOTAL_BYTES", 0);

                    // A total of zero or less means the size is unknown, so only the byte count is
                    // shown and the progress bar keeps its previous state.
                    if (total > 0)
                    {
                        setStatusText(TimeFormatter.formatProgress(context, bytes, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Byte counts are scaled before reaching the ProgressBar, which takes int
                        // max and progress, so files over the int range do not overflow.
                        updateDownloadProgress(TimeFormatter.toProgressUnits(bytes), TimeFormatter.toProgressUnits(total));
                    }
                    else
                    {
                        setStatusText(TimeFormatter.formatByteCount(context, bytes, context.getString(R.string.downloading_x_bytesize)));
                    }

                    updateCacheMenuItems();
                }
            }
            else if ("com.belrelia.audiobook.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                // Make sure the cancellation is for our file
                final String file = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if ((file != null) && (file.length() > 0) &&
                        file.equals(getCurrentFile()))
                {
                    setStatusFromState(CacheStatus.CANCELLED);
                    hideDownloadProgress();

                    // Refresh context menu
                    updateCacheMenuItems();
                }
            }
            else if ("com.belrelia.audiobook.FileDownloader.broadcast.ERROR".equals(action))
            {
                // Make sure the failure is for our file
                final String file = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if ((file != null) && (file.length() > 0) &&
                        file.equals(getCurrentFile()))
                {
                    // Display error message
                    final String errMsg = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");
                    // A non-empty message from the downloader wins over the generic error label.
                    if ((errMsg != null) && (errMsg.length() > 0))
                    {
                        setStatusText(context.getString(R.string.error_message, errMsg));
                    }
                    else
                    {
                        setStatusFromState(CacheStatus.ERROR);
                    }

                    hideDownloadProgress();

                    // Refresh context menu
                    updateCacheMenuItems();
                }
            }
        }
    }


    /**
     * Receiver for cache service broadcast messages.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if ("com.belrelia.audiobook.AudioCache.broadcast.LOADED".equals(action))
            {
                // Make sure this is for our file
                final String filename = intent.getStringExtra("com.belrelia.audiobook.extra.FILENAME");
                // LOADED carries the cache file name, not an episode URI, so it is matched against
                // the two files this screen loads.
                if ((filename != null) && (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast_1586765919_2bd9d47685_cache.dat")))
                {
                    updateCacheMenuItems();
                }
            }
            else if ("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                // Make sure this is for our file
                final String file = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if ((file != null) && (file.length() > 0) && file.equals(getCurrentFile()))
                {
                    // Refresh context menu
                    updateCacheMenuItems();
                }
            }
            else if ("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                // Make sure this is for our file
                final String file = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if ((file != null) && (file.length() > 0) && file.equals(getCurrentFile()))
                {
                    // Hide progress bar
                    hideDownloadProgress();

                    // Refresh context menu
                    updateCacheMenuItems();

                    // Reset status text
                    setStatusFromState(CacheStatus.DOWNLOADED);

                    // Store position and status
                    updateCacheProgress(file, CacheStatus.DOWNLOADED);
                }
            }
            else if ("com.belrelia.audiobook.AudioCache.broadcast.DELETED".equals(action))
            {
                // Make sure this is for our file
                final String file = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if ((file != null) && (file.length() > 0) && file.equals(getCurrentFile()))
                {
                    // Let user know the file has been deleted
                    setStatusText(context.getString(R.string.status_deleted));

                    // Status text must become whatever it was prior to the deletion
                    if (handler != null)
                    {
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Playing and paused take priority over the cache status, because
                                // the cached state alone would hide active playback of a stream.
                                if (audioService != null)
                                {
                                    if (audioService.isPlaying())
                                    {
                                        setStatusFromState(CacheStatus.PLAYING);
                                    }
                                    else if (audioService.isPaused())
                                    {
                                        setStatusFromState(CacheStatus.PAUSED);
                                    }
                                    else if (audioCacheService != null)
                                    {
                                        // Use existing cache state
                                        setStatusFromState(audioCacheService.getStatus(getCurrentFile()));
                                    }
                                }
                                else if (audioCacheService != null)
                                {
                                    // Use existing cache state
                                    setStatusFromState(audioCacheService.getStatus(getCurrentFile()));
                                }

                                // Refresh context menu
                                updateCacheMenuItems();
                            }
                        }, 4500);
                    }

                    Toast.makeText(Podcast_1586765919_2bd9d47685_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.belrelia.audiobook.AudioCache.broadcast.CANCELLED".equals(action))
            {
                // Make sure this is for our file
                final String file = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if ((file != null) && (file.length() > 0) && file.equals(getCurrentFile()))
                {
                    setStatusFromState(CacheStatus.CANCELLED);

                    // Refresh context menu
                    updateCacheMenuItems();
                }
            }
            else if ("com.belrelia.audiobook.AudioCache.broadcast.ERROR".equals(action))
            {
                // Make sure this is for our file
                final String file = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if ((file != null) && (file.length() > 0) && file.equals(getCurrentFile()))
                {
                    // Display error message
                    final String errMsg = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");
                    if ((errMsg != null) && (errMsg.length() > 0))
                    {
                        setStatusText(context.getString(R.string.error_message, errMsg));
                    }
                    else
                    {
                        setStatusFromState(CacheStatus.ERROR);
                    }

                    // Refresh context menu
                    updateCacheMenuItems();
                }
            }
            else if ("com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // Make sure this is for our file
                final String file = intent.getStringExtra("com.belrelia.audiobook.extra.FILE");
                if ((file != null) && (file.length() > 0) && file.equals(getCurrentFile()))
                {
                    // Get and display status text
                    final String stateName = intent.getStringExtra("com.belrelia.audiobook.extra.STATUS");
                    if (stateName != null)
                    {
                        // valueOf throws IllegalArgumentException for a name that is not a
                        // CacheStatus, so the sender must pass an exact enum constant name.
                        final CacheStatus state = CacheStatus.valueOf(stateName);
                        setStatusFromState(state);

                        // Refresh context menu
                        updateCacheMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Context menu item id for Pause.
     */
    private static final int CONTEXT_MENU_PAUSE = 16;

    /**
     * Context menu item id for Stop.
     */
    private static final int CONTEXT_MENU_STOP = 17;

    /**
     * Context menu item id for Rewind.
     */
    private static final int CONTEXT_MENU_REWIND = 18;

    /**
     * Context menu item id for Download and Play.
     */
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;

    /**
     * Context menu item id for Download.
     */
    private static final int CONTEXT_MENU_DOWNLOAD = 12;

    /**
     * Context menu item id for Cancel Download.
     */
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;

    /**
     * Context menu item id for Stream.
     */
    private static final int CONTEXT_MENU_STREAM = 14;

    /**
     * Context menu item id for Play.
     */
    private static final int CONTEXT_MENU_PLAY = 15;

    /**
     * Context menu item id for Delete.
     */
    private static final int CONTEXT_MENU_DELETE = 19;


    /**
     * Handler for updating sound play progress.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Only update while the service is playing or paused
            if ((seekBar != null) && (audioService != null) &&
                    (audioService.isPlaying() || audioService.isPaused()))
            {
                // Make sure active player is on this track
                final boolean active =
                        (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                (audioService.currentTrackIndex == trackIndex);
                if (active)
                {
                    // Update seekbar
                    final int seekPosition = audioService.getPosition();
                    // Zero or negative positions, for example before the player has prepared, are
                    // shown as 0:00.
                    if (seekPosition > 0)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };


    /**
     * Handler for updating time display visibility and creating our "blink" animation.
     */
    private Runnable flasher = new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeText != null)
            {
                // Each run flips visibility, so the blink period is twice the BlinkTimer interval.
                currentTimeText.setVisibility(statusVisible ? View.VISIBLE : View.INVISIBLE);
                statusVisible = !statusVisible;
            }
        }
    };


    /**
     * Helper method for adding menu item if it doesn't exist already.
     * @param menu Menu to add item to.
     * @param menuId Item id.
     * @param textId Resource id of item text.
     */
    private static void addMenuItem(final ContextMenu menu, final int menuId, final int textId)
    {
        // The context menu can be rebuilt on the same instance, so adding only absent ids keeps
        // each option listed once.
        if (menu.findItem(menuId) == null) // Prevent items showing up twice
        {
            menu.add(0, menuId, 0, textId);
        }
    }


    /**
     * Finish activity when Back pressed.
     */
    @Override
    public void onBackPressed()
    {
        finish();
        super.onBackPressed();
    }


    /**
     * Get the seek bar instance.
     * @return Seekbar instance.
     */
    private SeekBar getSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = findViewById(R.id.seekbar);
        }

        return seekBar;
    }


    /**
     * Called when playback state changes so display appropriate buttons.
     * @param newState New play state - playing, paused, etc.
     */
    private void onPlaybackStateChanged(final AudioService.PlaybackState newState)
    {
        updatePlayPauseButtons(newState == AudioService.PlaybackState.Playing);

        if (newState == AudioService.PlaybackState.Playing)
        {
            // Update seekbar
            syncSeekBar();

            stopBlinking();

            // A cache status such as DOWNLOADED is shown while playing. PLAYING is used only when
            // the cache reports NONE.
            setStatusFromState(resolveCacheState(getCurrentFile(), CacheStatus.PLAYING));
        }
        else if (newState == AudioService.PlaybackState.Paused)
        {
            // Update UI
            startBlinking();

            setStatusFromState(CacheStatus.PAUSED);
        }
        else if (newState == AudioService.PlaybackState.Stopped)
        {
            // Update UI
            resetSeekBar();
            stopBlinking();

            setStatusFromState(resolveCacheState(getCurrentFile(), CacheStatus.STOPPED));
        }
        else if (newState == AudioService.PlaybackState.Preparing)
        {
            stopBlinking();

            // "Buffering" is only shown for cacheable items not yet cached. A cached or local file
            // starts without that label.
            if (playlist != null)
            {
                final AudioItem item = playlist.getItem(trackIndex);
                if ((item != null) && item.isRemote())
                {
                    if ((audioCacheService == null) || !audioCacheService.isDownloaded(item.uri))
                    {
                        // Not cached so show buffering
                        setStatusText(getString(R.string.buffering));
                    }
                }
            }
        }
    }


    /**
     * Given a file URI, return appropriate state for cache status display.
     * @param file Song URI.
     * @param defaultState If service returns NONE for the status, this will be returned instead.
     * @return Cache status to display.
     */
    private CacheStatus resolveCacheState(final String file, final CacheStatus defaultState)
    {
        // Without a cache service the state counts as NONE, so the caller's default is returned.
        CacheStatus state = (audioCacheService != null) ?
                audioCacheService.getStatus(file) : CacheStatus.NONE;
        if (state == CacheStatus.NONE)
        {
            state = defaultState;
        }

        return state;
    }


    /**
     * Update UI based on cache status value.
     * @param status Cache status.
     */
    private void setStatusFromState(final CacheStatus status)
    {
        if (statusText == null)
        {
            statusText = findViewById(R.id.status_text);
        }

        if (statusText != null)
        {
            // STOPPED and READY have no label on screen, so the status line is cleared for them.
            if ((status != CacheStatus.STOPPED) &&
                    (status != CacheStatus.READY))
            {
                // Show status text
                statusText.setText(status.getLabel(this));
            }
            else
            {
                // Clear status text
                statusText.setText("");
            }
        }
    }


    /**
     * Show download progress; the bar is hidden once progress reaches max.
     * @param progress Current value.
     * @param max Final value.
     */
    private void updateDownloadProgress(final int progress, final int max)
    {
        if (downloadProgress == null)
        {
            downloadProgress = findViewById(R.id.download_progress);
        }

        if (downloadProgress != null)
        {
            downloadProgress.setMax(max);
            downloadProgress.setProgress(progress);
            // The bar hides itself when progress reaches max. For example 100 of 100 is GONE, and
            // 40 of 100 is shown at 40%.
            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
        }
    }


    /**
     * Hide download progress bar.
     */
    private void hideDownloadProgress()
    {
        if (downloadProgress == null)
        {
            downloadProgress = findViewById(R.id.download_progress);
        }

        if (downloadProgress != null)
        {
            downloadProgress.setVisibility(View.GONE);
        }
    }


    /**
     * Store the status of a file in the cache service, together with the current playback position if known.
     * @param file Audio item absolute file URI.
     * @param status Cache status to store.
     */
    private void updateCacheProgress(final String file, final CacheStatus status)
    {
        if ((file != null) && (audioCacheService != null) && (playlist != null))
        {
            // -1 stands for "the service is not on this track". Then only the status is stored and the
            // saved position is kept.
            int seekPosition = isCurrentTrackActive() ? audioService.getPosition() : -1;

            if (seekPosition != -1)
            {
                audioCacheService.setProgressAndStatus(file, seekPosition, status);
            }
            else
            {
                audioCacheService.setStatus(file, status);
            }
        }
    }


    /**
     * Set up options menu items based on download status.
     */
    private void updateCacheMenuItems()
    {
        boolean refresh = false;

        if ((audioCacheService != null) && (playlist != null))
        {
            final String file = getCurrentFile();
            final AudioItem item = playlist.getItem(trackIndex);
            // Download and cancel need an item that is cacheable and not yet cached; delete needs
            // a cached file.
            final boolean cacheable = (item != null) && item.isRemote() && !audioCacheService.isDownloaded(file);

            if (downloadItem != null)
            {
                final boolean visible = cacheable && canStartDownload(file);
                // Visibility is only set, and the menu only invalidated, when a value actually
                // changes, because every progress broadcast calls this method.
                if (downloadItem.isVisible() != visible)
                {
                    downloadItem.setVisible(visible);
                    refresh = true;
                }
            }

            if (cancelDownloadItem != null)
            {
                final boolean visible = cacheable && isDownloading(file);
                if (cancelDownloadItem.isVisible() != visible)
                {
                    cancelDownloadItem.setVisible(visible);
                    refresh = true;
                }
            }

            if (deleteItem != null)
            {
                final boolean visible = audioCacheService.isDownloaded(getCurrentFile());
                if (deleteItem.isVisible() != visible)
                {
                    deleteItem.setVisible(visible);
                    refresh = true;
                }
            }
        }
        else
        {
            if ((downloadItem != null) && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                refresh = true;
            }

            if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                refresh = true;
            }

            if ((deleteItem != null) && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
                refresh = true;
            }
        }

        // One invalidate covers all three items so the toolbar is redrawn once per call.
        if (refresh)
        {
            supportInvalidateOptionsMenu();
        }
    }


    /**
     * Start the blink timer and make the time view visible.
     */
    private void startBlinking()
    {
        // Blinking needs both the timer from onCreate and the time view, so it does nothing before
        // either exists.
        if ((blinkTimer != null) && (currentTimeText != null))
        {
            blinkTimer.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Stop the blink timer and leave the time view visible.
     */
    private void stopBlinking()
    {
        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }
        if (currentTimeText != null)
        {
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Check if our playlist is the one loaded in the audio service.
     * @return true If we can control this playlist; false if another playlist
     */
    private boolean isPlaylistActive()
    {
        return (audioService != null) &&
                (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }


    /**
     * Check if specified file is currently downloading or queued.
     * @param file File to check.
     * @return true if queued or downloading.
     */
    private boolean isQueuedOrDownloading(final String file)
    {
        CacheStatus state = (audioCacheService != null) ?
                audioCacheService.getStatus(file) : CacheStatus.NONE;
        return (state == CacheStatus.QUEUED) ||
                (state == CacheStatus.DOWNLOADING);
    }


    /**
     * Check if a download can be started for the specified file.
     * @param file File to check.
     * @return true if not queued, downloading, downloaded or playing.
     */
    private boolean canStartDownload(final String file)
    {
        if (audioCacheService == null) return false;

        CacheStatus state = audioCacheService.getStatus(file);
        // PLAYING also blocks a new download, so a file already in playback is not fetched again.
        return (state != CacheStatus.QUEUED) &&
                (state != CacheStatus.DOWNLOADING) &&
                (state != CacheStatus.DOWNLOADED) &&
                (state != CacheStatus.PLAYING);
    }


    /**
     * Check if specified file is currently downloading.
     * @param file File to check.
     * @return true if downloading.
     */
    private boolean isDownloading(final String file)
    {
        if (audioCacheService == null) return false;

        CacheStatus state = audioCacheService.getStatus(file);
        return (state == CacheStatus.DOWNLOADING);
    }


    /**
     * Check if a specific file or stream is the current file.
     * @param file File to check.
     * @return true if specified file is current; false if not.
     */
    private boolean isPlayingFile(final String file)
    {
        return ((file != null) && (file.length() > 0) && file.equals(getCurrentFile()));
    }


    /**
     * Check if the current track is the active track in the audio service.
     * @return true If current track is active; false if not.
     */
    private boolean isCurrentTrackActive()
    {
        return (audioService != null) &&
                (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                (audioService.currentTrackIndex == trackIndex);
    }


    /**
     * Check if the current track is set in the playlist.
     * @return true If active; false if not.
     */
    private boolean isCurrentTrack()
    {
        return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
    }


    /**
     * Get the state of current file download.
     * @param file Unique download key for cache manager.
     * @return Cache status.
     */
    private CacheStatus getCacheState(final String file)
    {
        return (audioCacheService != null) ?
                audioCacheService.getStatus(file) : CacheStatus.NONE;
    }


    /**
     * Get path/filename of the current file or stream.
     * @return Path/filename.
     */
    private String getCurrentFile()
    {
        if (playlist != null)
        {
            final AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                return item.uri;
            }
        }

        // An empty string means there is no item. All URI matches above reject empty strings, so
        // "" never matches a broadcast.
        return "";
    }


    /**
     * Start playing a track, regardless of if one is playing.
     * @param mode Play mode - stream only or download and stream.
     */
    private void playItem(final PlayerType mode)
    {
        // Make sure we have a playlist
        if ((playlist == null) || !playlist.isValidIndex(trackIndex)) return;

        // Set the playlist if we're going to use it
        if (audioService != null)
        {
            // The user starting playback makes this playlist the service's playlist under player
            // type 2, replacing whatever was loaded before.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true); // Auto-play since user initiated
        }

        // Get item data
        final AudioItem item = playlist.getItem(trackIndex);

        // Show play status
        if (item != null)
        {
            // If local or cached file, play normally
            if (item.isLocalFile() ||
                    item.isAsset())
            {
                // Play or resume playing
                final Intent audioIntent = new Intent("com.belrelia.audiobook.audio.action.PLAY", null,
                        getApplicationContext(), AudioService.class);
                audioIntent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", trackIndex);
                audioIntent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
                final int seekPosition = getSeekPosition();
                audioIntent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", seekPosition);
                if (audioCacheService != null)
                {
                    // The resume position is saved before the service starts so the cache holds it
                    // even if playback fails.
                    audioCacheService.setProgress(item.uri, seekPosition);
                }
                setStatusFromState(CacheStatus.PLAYING);

                startAndBindAudio(audioIntent);
            }
            else if (!item.type.isLiveStream() &&
                    item.isRemote())
            {
                // If cache service isn't up, don't try anything
                if (audioCacheService == null)
                {
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
                else if (audioCacheService.isDownloaded(item.uri))
                {
                    // File cached so resume playing
                    final Intent audioIntent = new Intent("com.belrelia.audiobook.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    audioIntent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", trackIndex);
                    audioIntent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
                    final int seekPosition = getSeekPosition();
                    audioIntent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", seekPosition);
                    audioCacheService.setProgress(item.uri, seekPosition);
                    // When the service is already on this URI and streaming, the status reads
                    // STREAMING rather than PLAYING.
                    final boolean playing = (audioService != null) &&
                            isPlayingFile(audioService.getCurrentItem().uri);
                    setStatusFromState((playing && audioService.isStreaming()) ? CacheStatus.STREAMING : CacheStatus.PLAYING);

                    startAndBindAudio(audioIntent);
                }
                else
                {
                    // File not cached so figure out how we're going to play it
                    if (mode == PlayerType.STREAM)
                    {
                        // User just wants to stream without a download
                        final Intent audioIntent = new Intent("com.belrelia.audiobook.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        audioIntent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", trackIndex);
                        audioIntent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
                        final int seekPosition = getSeekPosition();
                        audioIntent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", seekPosition);
                        audioCacheService.setProgress(item.uri, seekPosition);
                        final boolean playing = (audioService != null) &&
                                isPlayingFile(audioService.getCurrentItem().uri);
                        setStatusFromState((playing && audioService.isPlayingLocal()) ? CacheStatus.PLAYING : CacheStatus.STREAMING);

                        startAndBindAudio(audioIntent);
                    }
                    else if (canStartDownload(item.uri))
                    {
                        // User wants to download then play so start the download
                        final String file = item.uri;
                        if ((file != null) && (file.length() > 0))
                        {
                            // Downloads need external storage, so without it no download is
                            // attempted and the user is told why.
                            if (StorageChecker.isExternalStorageAvailable())
                            {
                                audioCacheService.setProgress(item.uri, getSeekPosition());
                                // The true argument to startDownload, compared with false in
                                // startDownload() below, is the autoplay choice: playback follows
                                // the download here.
                                if (!audioCacheService.download(file, true))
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
            }
        }
    }


    /**
     * Start a new download of the current file.
     */
    private void startDownload()
    {
        // With no bound cache service, the download is handed over by intent with AUTOPLAY false,
        // and the service may then start itself.
        if (audioCacheService != null)
        {
            audioCacheService.download(getCurrentFile(), false);
        }
        else
        {
            // Let the cache service handle the download
            final Intent downloaderIntent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            downloaderIntent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentFile());
            downloaderIntent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", false);
            startService(downloaderIntent);
        }
    }


    /**
     * Start audio service, then bind to it if not bound yet.
     */
    private void startAndBindAudio(final Intent audioIntent)
    {
        startService(audioIntent);

        // startService keeps playback alive after unbinding. Binding happens only once, and an
        // already bound service just has the seek bar synced.
        if (!serviceBound)
        {
            serviceBinding = true;
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            // Already bound
            syncSeekBar();
        }
    }


    /**
     * Pause current playback.
     */
    private void pausePlayback()
    {
        // Pausing only applies when the service is on this playlist and index, so the pause button
        // never pauses another track.
        if ((audioService != null) &&
                (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                (audioService.currentTrackIndex == trackIndex))
        {
            // Store paused status
            if (audioCacheService != null)
            {
                // PAUSED is stored before the PAUSE intent is sent so the cache state is already
                // set when the service reacts.
                audioCacheService.setStatus(getCurrentFile(), CacheStatus.PAUSED);
            }

            startService(new Intent("com.belrelia.audiobook.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class));
        }
    }


    /**
     * Get seekbar position as saved position.
     * @return Seek bar progress, or 0 if there is no seek bar.
     */
    private int getSeekPosition()
    {
        if (getSeekBar() != null)
        {
            return getSeekBar().getProgress();
        }
        else
        {
            return 0;
        }
    }


    /**
     * Set play/pause button states.
     * @param playing true if playing; false if paused or stopped.
     */
    private void updatePlayPauseButtons(final boolean playing)
    {
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }

        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null)
        {
            // Tapping the whole buttons area acts on the visible button: pause while playing, play
            // otherwise.
            buttonsView.setOnClickListener(playing ? pauseListener : playListener);
        }

        if (playButton != null)
        {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }


    /**
     * Set up full UI for this item.
     * @param index Track index.
     */
    private void loadTrack(final int index)
    {
        // Make sure we have a playlist
        if (playlist == null) return;

        // Load data for track
        final AudioItem item = playlist.getItem(index);
        // An invalid index leaves the screen and trackIndex unchanged.
        if (item == null) return;

        trackIndex = index;

        final String title = item.title;
        final String description = item.description;
        final String date;
        if ((item.date != null) && (item.date.length() > 0))
        {
            // Show time ago (eg 1 hr ago)
            Date dt = DateParser.parse(item.date);
            Date cur = new Date();

            if (dt != null)
            {
                // Relative time is in minutes with abbreviated units, for example a date 90
                // minutes ago. A date DateParser cannot read is shown as the raw string.
                date = DateUtils.getRelativeTimeSpanString(dt.getTime(), cur.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
            }
            else
            {
                date = item.date;
            }
        }
        else
        {
            date = "";
        }
        // Episodes have no artist text
        final String artist = "";

        // Display data
        TextView text = findViewById(R.id.title_text);
        if (text != null)
        {
            text.setText(title);
        }

        if (description != null)
        {
            text = findViewById(R.id.description_text);
            if (text != null)
            {
                text.setText(description);
            }
        }
        else
        {
            text = findViewById(R.id.description_text);
            if (text != null)
            {
                text.setText(getString(R.string.no_description));
            }
        }

        // Show track number
        text = findViewById(R.id.track_text);
        if ((trackIndex != -1) && (playlist != null))
        {
            // The track number is shown from 1, so index 0 of 12 reads "1 of 12".
            final String trackStr = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
            if (text != null)
            {
                text.setText(trackStr);
                text.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (text != null)
            {
                text.setVisibility(View.GONE);
            }
        }

        // Date field is only shown if a date was provided
        text = findViewById(R.id.date_text);
        if ((date != null) && (date.length() > 0))
        {
            if (text != null)
            {
                text.setText(date);
                text.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (text != null)
            {
                text.setVisibility(View.GONE);
            }
        }

        // Artist displayed only if there is data for it
        TextView heading = findViewById(R.id.artist_heading);
        View line = findViewById(R.id.artist_line);
        TextView val = findViewById(R.id.artist_text);
        if (artist.length() > 0)
        {
            if (heading != null)
            {
                heading.setVisibility(View.VISIBLE);
            }

            if (line != null)
            {
                line.setVisibility(View.VISIBLE);
            }

            if (val != null)
            {
                val.setText(artist);
                val.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (heading != null)
            {
                heading.setVisibility(View.GONE);
            }

            if (line != null)
            {
                line.setVisibility(View.GONE);
            }

            if (val != null)
            {
                val.setVisibility(View.GONE);
            }
        }

        // Check file cache state and if it's not downloading, hide progress bar
        refreshCacheState(item.uri);
        // The progress bar stays only for a download that is in progress. Any other state hides
        // the bar from a previous track.
        if (getCacheState(item.uri) != CacheStatus.DOWNLOADING)
        {
            hideDownloadProgress();
        }

        // Set length time
        if (item.duration > 0)
        {
            setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
            if (getSeekBar() != null)
            {
                // The item duration is in seconds, while the seek bar works in milliseconds like
                // the service position, so 300 s gives a max of 300000.
                getSeekBar().setMax(item.duration * 1000);
            }
        }
        restoreCacheProgress(item.uri);

        // Update menu
        updateGotoTrackItem();
        updateCacheMenuItems();

        // Update play/pause based on current player state
        refreshPlaybackState();

        getActivityTitleForAnalytics();
        new StringBuilder("Podcast (").append(AppUtils.getActivityName(this, contentId)).append(")");
    }


    /**
     * Load current download state and display it.
     * @param uri File to refresh state for.
     */
    private void refreshCacheState(final String uri)
    {
        if (audioCacheService != null)
        {
            CacheStatus state = audioCacheService.getStatus(uri);
            setStatusFromState(state);
        }
    }


    /**
     * Restore the saved seek position from the cache service.
     * @param uri File to refresh state for.
     */
    private void restoreCacheProgress(final String uri)
    {
        if (audioCacheService != null)
        {
            final int progress = audioCacheService.getProgress(uri);
            if ((progress > 0) && (getSeekBar() != null))
            {
                getSeekBar().setProgress(progress);
                setCurrentTimeText(TimeFormatter.formatTime(progress));
            }
            else
            {
                resetSeekBar();
            }
        }
    }


    /**
     * Update UI from the current audio service state.
     */
    private void refreshPlaybackState()
    {
        if (audioService != null)
        {
            if (!isCurrentTrackActive())
            {
                updatePlayPauseButtons(false);
                stopBlinking();
                return;
            }
            updatePlayPauseButtons(audioService.isPlaying());

            final AudioService.PlaybackState newState = audioService.getState();
            if (newState == AudioService.PlaybackState.Playing)
            {
                // Update seekbar
                syncSeekBar();

                stopBlinking();

                setStatusFromState(resolveCacheState(getCurrentFile(), CacheStatus.PLAYING));
            }
            else if (newState == AudioService.PlaybackState.Paused)
            {
                // Update UI
                startBlinking();

                setStatusFromState(CacheStatus.PAUSED);
            }
            else if (newState == AudioService.PlaybackState.Stopped)
            {
                // Update UI
                resetSeekBar();
                stopBlinking();

                setStatusFromState(resolveCacheState(getCurrentFile(), CacheStatus.STOPPED));
            }
            else if (newState == AudioService.PlaybackState.Preparing)
            {
                stopBlinking();

                if (playlist != null)
                {
                    final AudioItem item = playlist.getItem(trackIndex);
                    if ((item != null) && item.isRemote())
                    {
                        if ((audioCacheService == null) || !audioCacheService.isDownloaded(item.uri))
                        {
                            // Not cached so show buffering
                            setStatusText(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }


    /**
     * Reset seekbar and time readout.
     */
    private void resetSeekBar()
    {
        if (getSeekBar() != null) seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }


    /**
     * Synchronise seekbar and time readout with service time.
     */
    private void syncSeekBar()
    {
        // The seek bar is looked up again each time because onStop clears the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if ((seekBar != null) && (audioService != null))
        {
            // Set up seek bar
            final boolean active =
                    ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            (audioService.currentTrackIndex == trackIndex));
            // Only a prepared player on this track supplies duration and position. Otherwise the
            // saved progress from the cache is used.
            if (audioService.isPrepared() && active)
            {
                // getDuration replaces the item-based max from loadTrack with the real length.
                seekBar.setMax(audioService.getDuration());

                final int seekPosition = audioService.getPosition();
                if (seekPosition > 0)
                {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                final int duration = audioService.getDuration();
                setTotalTimeText((duration > 0) ? TimeFormatter.formatTime(duration) : "0:00");

                if (audioService.isPlaying())
                {
                    // Posting the updater starts the one-second refresh loop, which runs on while
                    // playback continues.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                // Load last saved position
                final AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
                if ((audioCacheService != null) && (item != null))
                {
                    final int progress = audioCacheService.getProgress(item.uri);
                    if (progress > 0)
                    {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.formatTime(progress));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
            }

            // Handle position changes
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Update track if current
                    if (fromUser && (audioService != null))
                    {
                        final boolean active =
                                ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        (audioService.currentTrackIndex == trackIndex));
                        // Dragging the bar on an inactive track only moves the saved start point,
                        // which playItem later sends as SEEK_TO.
                        if (active)
                        {
                            // Update player
                            audioService.seekTo(progress);
                        }

                        // Update time text
                        setCurrentTimeText(TimeFormatter.formatTime(progress));

                        // Also store the position in the cache service
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(getCurrentFile(), progress);
                        }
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

            // Update UI
            final boolean playing = audioService.isPlaying() && active;
            updatePlayPauseButtons(playing);
        }
    }


    /**
     * Sets the label for the current time.
     * @param text String built with formatTime(), such as 0:00 or 5:15.
     */
    private void setCurrentTimeText(final String text)
    {
        if (currentTimeText == null)
        {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) currentTimeText.setText(text);
    }


    /**
     * Sets the label for the total time.
     * @param text String built with formatTime(), such as 0:00 or 5:15.
     */
    private void setTotalTimeText(final String text)
    {
        if (timeTotalText == null)
        {
            timeTotalText = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalText != null) timeTotalText.setText(text);
    }


    /**
     * Show or hide the Goto Current Track menu item.
     */
    private void updateGotoTrackItem()
    {
        if (gotoTrackItem != null)
        {
            final boolean visible = gotoTrackItem.isVisible();
            // The goto item shows only when the service holds this playlist and its current index
            // differs from the displayed track.
            final boolean show = (audioService != null) &&
                    (trackIndex != -1) &&
                    isPlaylistActive() &&
                    !isCurrentTrack();
            if (visible != show)
            {
                gotoTrackItem.setVisible(show);

                supportInvalidateOptionsMenu();
            }
        }
    }


    /**
     * Set status to provided message.
     * @param text String to show.
     */
    private void setStatusText(final String text)
    {
        if (statusText == null)
        {
            statusText = findViewById(R.id.status_text);
        }

        if (statusText != null)
        {
            statusText.setText(text);
        }
    }


    /**
     * Connection to the audio service.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder only holds a reference to the service, and that reference can already be
            // empty, so the connection is ignored without marking the service as bound.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            if (audioService == null) return;

            serviceBound = true;

            // Make sure seekbar is ready
            syncSeekBar();

            // Keep service playlist synchronised
            if (playlist != null)
            {
                // Compare with our playlist
                final Playlist svcPlaylist = audioService.getPlaylist();
                // An empty service playlist means nothing is loaded there, so ours is loaded and
                // playerType is set to 2, the value every playback intent and broadcast check in
                // this class uses.
                if ((svcPlaylist == null) || (svcPlaylist.size() == 0))
                {
                    // Load our playlist into the service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                else if (playlist.isSamePlaylist(svcPlaylist))
                {
                    // Same playlist so switch to service instance
                    playlist = svcPlaylist;
                }
                else if ((svcPlaylist.state == AudioService.PlaybackState.Preparing) ||
                        (svcPlaylist.state == AudioService.PlaybackState.Playing) ||
                        (svcPlaylist.state == AudioService.PlaybackState.Paused))
                {
                    // Do nothing, service has an active playlist
                }
                else
                {
                    // Load our playlist into the service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Update UI
                supportInvalidateOptionsMenu();

                // If this is the current track and the service is paused on the same item, start blinking
                if ((audioService != null) &&
                        (playlist.getCurrentIndex() == trackIndex) &&
                        (audioService.state == AudioService.PlaybackState.Paused))
                {
                    AudioItem curItem = playlist.getCurrentItem();
                    AudioItem svcItem = audioService.getCurrentItem();
                    if ((curItem != null) && curItem.isSameAs(svcItem))
                    {
                        startBlinking();
                    }
                }
            }
            else
            {
                // Check if current service playlist is for us
                final Playlist svcPlaylist = audioService.getPlaylist();

                // With no playlist of our own yet, the service's playlist is adopted only if it
                // came from player type 2 and was built by this class name or one that contains
                // its suffix.
                if ((svcPlaylist != null) && (svcPlaylist.size() > 0) &&
                        (audioService.getPlayerType() == 2))
                {
                    final String basePodcastClassName = Podcast_1586765919_2bd9d47685_Episode.this.getClass().getName();
                    if (basePodcastClassName.equals(svcPlaylist.activityClassName) ||
                            basePodcastClassName.contains(svcPlaylist.ownerName))
                    {
                        // It's our playlist so show its current track
                        playlist = svcPlaylist;
                        // loadTrack sets trackIndex, so the screen jumps to whatever track the
                        // service currently holds.
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
            audioService = null;
        }
    };


    /**
     * AudioCacheService connection for handling download and stream button actions.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The cache service is marked bound even when its reference is empty, which stops
            // onStart from starting and binding it a second time while this connection stays open.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            if (audioCacheService != null)
            {
                // Both cache files are loaded on every connection. The LOADED broadcast for either
                // file name refreshes the menu once the data arrives.
                audioCacheService.mergeAndDelete("audio_cache.dat");
                audioCacheService.selectCache("Podcast_1586765919_2bd9d47685_cache.dat");

                if (playlist != null)
                {
                    // Get current playlist item for updating UI
                    final AudioItem item = playlist.getItem(trackIndex);

                    // Refresh the status and saved position
                    if (item != null)
                    {
                        refreshCacheState(item.uri);

                        // Check if current file is playing and restore progress if not
                        final boolean currentPlaying = (audioService != null) &&
                                (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        (audioService.currentTrackIndex == trackIndex));
                        if (!currentPlaying)
                        {
                            restoreCacheProgress(item.uri);
                        }
                    }
                    updateCacheMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            audioCacheService = null;
        }
    };


    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast_1586765919_2bd9d47685_activity_title);
    }


    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }


    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    /**
     * Test if Up button should go to Material or Fragment version.
     * @return Result of the navigation check for the material theme.
     */
    @Override
    protected boolean isParentReachable()
    {
        return navigationHelper.isReachable(this, "material");
    }


    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }


    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int background, int titleText)
    {
        // -1 means the toolbar has no swatch color, so the control backgrounds keep their layout
        // color.
        if (background != -1)
        {
            toolbarColor = background;
            LinearLayout viewGroup = (LinearLayout) findViewById(R.id.music_controls);
            if (viewGroup != null)
            {
                viewGroup.setBackgroundColor(toolbarColor);
            }

            // additional views
            viewGroup = (LinearLayout) findViewById(R.id.episode_header);
            if (viewGroup != null)
            {
                viewGroup.setBackgroundColor(toolbarColor);
            }

        }

        // The title text color is passed on as the tint. -1 makes applyTintColor fall back to the
        // theme.
        applyTintColor(titleText);
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Local broadcast manager for service broadcasts
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1586765919_2bd9d47685_activity_title);

        // Set up our custom layout
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            // The stub is swapped for the episode controls. NO_ID keeps the inflated view's own id
            // instead of taking the stub's.
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(playListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) registerForContextMenu(buttonsView);

        // BlinkTimer must exist before any loadTrack below, since startBlinking ignores a null
        // timer.
        blinkTimer = new BlinkTimer(flasher);

        // Handle ID lookup so Analytics works properly
        if (contentId == -1)
        {
            // contentId is looked up by activity class name only while it still has the -1
            // default.
            contentId = AppUtils.getActivityId(this, "com.belrelia.audiobook.Podcast_1586765919_2bd9d47685");
        }

        // Restore state
        if (savedInstanceState != null)
        {
            // getInt returns 0 for a missing key, so an empty bundle selects track 0 rather than
            // -1.
            trackIndex = savedInstanceState.getInt("Track");

            if ((playlist != null) && (trackIndex != -1))
            {
                loadTrack(trackIndex);
            }
        }

        // Preload item to get title, etc.
        if (playlist != null && trackIndex == -1)
        {
            final Intent intent = getIntent();
            if (intent != null)
            {
                final int oldIndex = intent.getIntExtra("TRACK_INDEX", -1);

                // Playlist may have changed so load
                playlist = Podcast_1586765919_2bd9d47685_PlaylistManager.getLoadedPlaylist();

                loadTrack(oldIndex);
            }
        }

        // Set up banner ad
        final LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);

        // Set audio volume to media so hardware buttons will work.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        applyTintColor(-1);
    }

    /**
     * Put up playback and download context menu.
     * @param menu  Menu instance.
     * @param v     View that is responsible.
     * @param menuInfo Extra menu information.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if ((audioCacheService != null) && (playlist != null))
        {
            AudioItem item = playlist.getItem(trackIndex);
            final boolean playable = (item != null) && item.isRemote();

            // Cacheable items that are not yet cached get download, cancel and stream options.
            // Everything else gets only play controls.
            if (playable && !audioCacheService.isDownloaded(getCurrentFile()))
            {
                // If not downloaded or downloading, give download option
                if (downloadEnabled && canStartDownload(getCurrentFile()))
                {
                    addMenuItem(menu, CONTEXT_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download);
                }

                // Allow canceling a download
                if (isQueuedOrDownloading(getCurrentFile()))
                {
                    addMenuItem(menu, CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }

                // Show stream option if we're not streaming
                final CacheStatus status = getCacheState(getCurrentFile());
                // Stream is offered only while the file is idle, which means not streaming,
                // downloading, downloaded, playing or paused.
                final boolean show = (status != CacheStatus.STREAMING) &&
                        (status != CacheStatus.DOWNLOADING) &&
                        (status != CacheStatus.DOWNLOADED) &&
                        (status != CacheStatus.PLAYING) &&
                        (status != CacheStatus.PAUSED);
                if (show)
                {
                    addMenuItem(menu, CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);
                }

                // Show pause and stop options if we're playing this track
                if (isCurrentTrackActive() && audioService.isPlaying())
                {
                    addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
                }

                if (isCurrentTrackActive() &&
                        (audioService.isPlaying() ||
                                audioService.isPaused()))
                {
                    addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
                }
            }
            else
            {
                if (audioService == null)
                {
                    // Allow user to start playback
                    if (!isCurrentTrackActive() || !audioService.isPlaying())
                    {
                        addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
                    }
                }
                else
                {
                    // Allow user to play this track
                    if (!isCurrentTrackActive() || !audioService.isPlaying())
                    {
                        addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
                    }

                    // Show pause and stop options if we're playing this track
                    if (isCurrentTrackActive() && audioService.isPlaying())
                    {
                        addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
                    }

                    if (isCurrentTrackActive() &&
                            (audioService.isPlaying() ||
                                    audioService.isPaused()))
                    {
                        addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Allow rewind if we're not at beginning
            if ((seekBar != null) && (seekBar.getProgress() > 0))
            {
                addMenuItem(menu, CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
            }

            // Allow downloads to be deleted
            if (audioCacheService.isDownloaded(getCurrentFile()))
            {
                addMenuItem(menu, CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }


    /**
     * Called when user chooses an item from the context menu.
     * @param item Menu item selected.
     * @return true to halt processing, else false to allow continued processing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final Intent intent;

        switch (item.getItemId())
        {
            case CONTEXT_MENU_DELETE:
                // Delete downloaded audio file
                if (audioCacheService != null)
                {
                    audioCacheService.deleteCache(getCurrentFile());
                }
                else
                {
                    intent = new Intent("com.belrelia.audiobook.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;

            case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null)
                {
                    // Get item data
                    final AudioItem playItem = playlist.getItem(trackIndex);
                    if (playItem != null)
                    {
                        // Intent used to start playback once the download completes
                        final int nextId = IdGenerator.next();
                        final PendingIntent nextTrack = Podcast_1586765919_2bd9d47685.buildPlayPendingIntent(this, playlist, trackIndex, playItem.title, nextId);

                        if (audioCacheService != null)
                        {
                            // The arguments are false and true, matching AUTOPLAY true in the
                            // intent fallback: playback follows once the download completes.
                            audioCacheService.download(getCurrentFile(), false, true, nextTrack);
                        }
                        else
                        {
                            intent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", true);
                            intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY_INTENT", nextTrack);
                            startService(intent);
                        }
                        // break leaves the switch to the analytics call. Missing data returns true
                        // without it.
                        break;
                    }
                }
                return true;

            case CONTEXT_MENU_DOWNLOAD:
                startDownload();
                return true;

            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                if (audioCacheService != null)
                {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;

            case CONTEXT_MENU_PAUSE:
                // Pause the active track
                if (isCurrentTrackActive())
                {
                    pausePlayback();
                }
                return true;

            case CONTEXT_MENU_STOP:
                // Stop the active track
                if (isPlaylistActive())
                {
                    intent = new Intent("com.belrelia.audiobook.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case CONTEXT_MENU_REWIND:
                // Restart the currently playing song from 0
                if (isPlaylistActive())
                {
                    audioService.seekTo(0);
                    if ((audioCacheService != null) && (playlist != null))
                    {
                        final AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                        {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if ((getSeekBar() != null) && isCurrentTrackActive())
                    {
                        getSeekBar().setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;

            case CONTEXT_MENU_STREAM:
                // Play without downloading
                playItem(PlayerType.STREAM);
                break;

            case CONTEXT_MENU_PLAY:
                // Play using mode from preferences
                playItem(playMode);
                break;

            default:
                return super.onContextItemSelected(item);
        }

        getActivityTitleForAnalytics();

        return true;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Save handy references to our menu actions
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareOption)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                // Share is always shown as a toolbar action rather than in the overflow menu.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // Set up share button
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The base class gets the inflater so it can add its own items. The third argument is
        // passed as true.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (gotoTrackItem != null)
        {
            if ((playlist != null) && (audioService != null))
            {
                final boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                final int currentIndex = playlist.getCurrentIndex();
                // A current index of -1 means nothing is selected in the playlist, so there is no
                // track to go to.
                gotoTrackItem.setVisible(sameList && (currentIndex != -1) && (currentIndex != trackIndex));
            }
            else
            {
                gotoTrackItem.setVisible(false);
            }
        }

        // downloadEnabled false hides all download items, even with a working cache service.
        if (downloadEnabled && (audioCacheService != null) && (playlist != null))
        {
            final String file = getCurrentFile();
            final AudioItem item = playlist.getItem(trackIndex);
            final boolean cacheable = (item != null) && item.isRemote() && !audioCacheService.isDownloaded(file);

            if (downloadItem != null)
            {
                downloadItem.setVisible(cacheable && canStartDownload(file));
            }

            if (cancelDownloadItem != null)
            {
                // Unlike updateCacheMenuItems, cancel here also shows for a QUEUED file, not only
                // DOWNLOADING.
                cancelDownloadItem.setVisible(cacheable && isQueuedOrDownloading(file));
            }

            if (deleteItem != null)
            {
                deleteItem.setVisible(audioCacheService.isDownloaded(getCurrentFile()));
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
    public boolean onOptionsItemSelected(MenuItem item)
    {
        final Intent intent;

        switch(item.getItemId())
        {
            case R.id.delete:
                // Delete downloaded audio file
                if (audioCacheService != null)
                {
                    audioCacheService.deleteCache(getCurrentFile());
                }
                else
                {
                    intent = new Intent("com.belrelia.audiobook.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;

            case R.id.download:
                startDownload();
                return true;

            case R.id.cancel_download:
                if (audioCacheService != null)
                {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;

            case R.id.goto_current_track:
                // Go to track assigned to current playlist
                if (playlist != null)
                {
                    int index = playlist.getCurrentIndex();
                    if (index != -1)
                    {
                        loadTrack(index);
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
                // Stop playing
                if (isPlaylistActive())
                {
                    intent = new Intent("com.belrelia.audiobook.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case R.id.rewind:
                // Restart the currently playing song from 0
                if (isCurrentTrackActive())
                {
                    audioService.seekTo(0);
                    if ((audioCacheService != null) && (playlist != null))
                    {
                        final AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                        {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if ((getSeekBar() != null) && isCurrentTrackActive())
                    {
                        getSeekBar().setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            case R.id.share:
                // Share text stays empty if the playlist has no item for this track
                String message = "";

                // Use activity title if there is no playlist
                final String shareStation = getTitle().toString();
                String shareNameText = shareStation;

                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        // Combine artist, title and album if we have them
                        shareNameText = audioItem.title;
                        final String shareArtistText = audioItem.artist;
                        final String shareAlbumText = audioItem.album;
                        final String shareDateText = audioItem.date;

                        final boolean haveArtist = (shareArtistText != null) && (shareArtistText.length() > 0);
                        final boolean haveAlbum = (shareAlbumText != null) && (shareAlbumText.length() > 0);
                        final boolean haveDate = (shareDateText != null) && (shareDateText.length() > 0);
                        if (haveArtist || haveAlbum || haveDate)
                        {
                            // Build string like this: Track Title (Artist Title, Album Title)
                            shareNameText += " (";

                            if (haveArtist)
                            {
                                shareNameText += shareArtistText;

                                if (haveAlbum)
                                {
                                    shareNameText += ", " + shareAlbumText;
                                }

                                if (haveDate)
                                {
                                    Date dt = DateParser.parse(shareDateText);
                                    if (dt != null)
                                    {
                                        shareNameText += ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else
                            {
                                // No artist so just use album
                                if (haveAlbum)
                                {
                                    shareNameText += shareAlbumText;

                                    if (haveDate)
                                    {
                                        Date dt = DateParser.parse(shareDateText);
                                        if (dt != null)
                                        {
                                            shareNameText += ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        }
                                    }
                                }
                            }

                            if (haveDate && !haveArtist && !haveAlbum)
                            {
                                Date dt = DateParser.parse(shareDateText);
                                if (dt != null)
                                {
                                    shareNameText += DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            shareNameText += ")";
                        }

                        // Add the episode URI
                        message = shareNameText + " " + audioItem.uri;
                    }

                    shareNameText = message;
                }

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The assembled name is wrapped in the listening_to string resource.
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareNameText));
                startActivity(shareIntent);
                return true;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        // First call the base class to do the base restoring.
        super.onRestoreInstanceState(state);
    }


    @Override
    public void onSaveInstanceState(Bundle saveState)
    {
        super.onSaveInstanceState(saveState);

        // Save state
        saveState.putInt("Track", trackIndex);
    }


    @Override
    public void onDelayedAdLoad()
    {
        // Load active ad layout
        super.onDelayedAdLoad();
        final LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);
    }


    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }


    @Override
    public void onStart()
    {
        super.onStart();

        // Get playlist if we don't have one
        if (playlist == null)
        {
            // onStart fetches the playlist when none is held yet. Before that, onCreate's restore
            // paths only run if a playlist is already set.
            playlist = Podcast_1586765919_2bd9d47685_PlaylistManager.getLoadedPlaylist();
        }

        // Initialize with a track if needed
        if (playlist != null)
        {
            if (trackIndex != -1)
            {
                loadTrack(trackIndex);
            }
            else
            {
                Intent intent = getIntent();
                if (intent != null)
                {
                    int oldIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    // An intent without TRACK_INDEX leaves the screen empty until the service
                    // connection picks a track.
                    if (oldIndex != -1)
                    {
                        loadTrack(oldIndex);
                    }
                }
            }
        }

        // Get current play mode
        playMode = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            final Intent audioIntent = new Intent("com.belrelia.audiobook.audio.action.START", null, getApplicationContext(), AudioService.class);
            audioIntent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Start and bind the cache service
        if (!cacheBound && !cacheStarted)
        {
            cacheStarted = true;
            final Intent cacheIntent = new Intent("com.belrelia.audiobook.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            // The cache service is started as well as bound so it outlives this screen.
            // BIND_IMPORTANT raises its priority while bound.
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound)
        {
            if (audioCacheService != null)
            {
                audioCacheService.mergeAndDelete("audio_cache.dat");
                audioCacheService.selectCache("Podcast_1586765919_2bd9d47685_cache.dat");
            }
        }

        // Register for audio service broadcasts
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.belrelia.audiobook.broadcast.STATE_CHANGED");
            filter.addAction("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belrelia.audiobook.broadcast.POSITION_CHANGED");
            filter.addAction("com.belrelia.audiobook.broadcast.TRACK_CHANGED");
            filter.addAction("com.belrelia.audiobook.broadcast.ERROR");
            // Receivers are local-only and registered once per start. onStop clears them to null
            // so the next start registers them again.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Register for download broadcasts
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.belrelia.audiobook.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.belrelia.audiobook.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.belrelia.audiobook.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.belrelia.audiobook.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Register for cache service broadcasts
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
            {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // Draw our UI based on current state
        syncSeekBar();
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

    @Override
    public void onStop()
    {
        super.onStop();

        // Release the cache service
        AudioCacheService.requestSave(this, audioCacheService);

        // Unbind from services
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
            cacheStarted = false;
            audioCacheService = null;
        }

        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (cacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // The blink starts again on the next start once the service reconnects paused.
        stopBlinking();
        // Reset UI element references
        statusText = null;
        seekBar = null;
    }


    @Override
    public void onNewIntent(Intent intent)
    {
        // Load new track
        if (intent != null)
        {
            setIntent(intent);

            // A loaded playlist from the manager replaces ours. If the manager returns null, the
            // current one is kept.
            final Playlist oldList = Podcast_1586765919_2bd9d47685_PlaylistManager.getLoadedPlaylist();
            if (oldList != null)
            {
                playlist = oldList;
            }

            int oldIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (oldIndex != -1)
            {
                loadTrack(oldIndex);
            }
        }
    }


    /**
     * Apply the tint color to the playback buttons and texts.
     * @param tintColorOnly Color to use, or -1 to take it from the toolbar theme.
     */
    private void applyTintColor(final int tintColorOnly)
    {
        // Adjust play and pause button foreground color
        if (tintColorOnly == -1)
        {
            // Colors weren't provided so use theme color value
            final int themeStyleId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            // Theme style id 0 means the attribute is missing, and the previous tintColor is kept.
            if (themeStyleId != 0)
            {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeStyleId));
            }
        }
        else
        {
            // Use provided color override
            tintColor = tintColorOnly;
        }

        // Set button tint color
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            // SRC_IN recolors the button icons to the tint while keeping their shape.
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        // Set text tint color
        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(tintColor);
        }

        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null)
        {
            textView.setTextColor(tintColor);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(tintColor);
        }

        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null)
        {
            textView.setTextColor(tintColor);
        }

        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null)
        {
            textView.setTextColor(tintColor);
        }
    }
}
