/*
 * Shows one podcast episode, picked by trackIndex from a shared Playlist, and lets the user play,
 * pause, seek, rewind, stop, download, cancel, delete and share it. onStart restores the playlist
 * from the playlist manager, loads the track into the views, binds AudioService and
 * AudioCacheService and registers three local broadcast receivers; onStop saves the cache, unbinds
 * both services and unregisters the receivers. User actions from the buttons, seek bar, context
 * menu and options menu either call a bound service directly or, when it is not bound, send it an
 * action intent. The receivers and the two service connections write back into shared state: the
 * status text, the seek bar and time texts, the blinking current-time view, the play/pause buttons
 * and the menu item visibility. Most broadcast handlers first check that the file URL or playlist
 * named in the broadcast belongs to this screen's track, so work on other episodes leaves the
 * display alone.
 */
package com.belrelia.audiobook;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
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
 * Detail screen for a single episode. Its state is the playlist, the selected trackIndex, the two
 * bound service references with their binding flags, lazily looked-up views and the cached menu
 * items. Almost every method reads trackIndex through getCurrentFileUrl() or
 * playlist.getItem(trackIndex), so trackIndex must be set by loadTrack before playback, download
 * or status calls can match anything.
 */
public class Podcast_1585029692_f2da601784_Episode extends AndromoActivity {

    /**
     * Listener for the play button and, while not playing, for the whole button area set in
     * updatePlayPauseButtons.
     */
    final class PlayClickListener implements View.OnClickListener {


        @Override
        public void onClick(View v) {
            // Uses the player type read from preferences in onStart; until then the STREAM default
            // applies.
            playTrack(playerType);

            getActivityTitleForAnalytics();

        }
    }

    /**
     * Listener for the pause button and, while playing, for the button area; pausePlayback ignores
     * the tap unless the service is on this screen's track.
     */
    final class PauseClickListener implements View.OnClickListener {


        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Receives progress, cancel and error broadcasts from the file downloader. Each branch
     * compares the broadcast's FROM_URI extra with this screen's file URL, and a null or empty URL
     * is rejected, so downloads of other episodes never touch the status text or progress bar.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belrelia.audiobook.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fileUrl = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl())) {
                    long progressBytes = intent.getLongExtra("com.belrelia.audiobook.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.belrelia.audiobook.extra.TOTAL_BYTES", 0);

                    // A total of 0 or less means the size is unknown, so only the running byte
                    // count is shown and the progress bar is left as it was; with a known total
                    // the "x of y" text and the bar are both updated.
                    if (totalBytes > 0) {
                        String statusMessage = TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(statusMessage);

                        // Both byte counts go through the same conversion so the bar's max and
                        // progress stay on one scale and fit the bar's int range.
                        int progressUnits = TimeFormatter.toProgressUnits(progressBytes);
                        int totalUnits = TimeFormatter.toProgressUnits(totalBytes);
                        // The bar is looked up once and kept in the field shared with
                        // hideDownloadProgress.
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalUnits);
                            downloadProgress.setProgress(progressUnits);
                            // The bar stays visible while progress is below the total and
                            // disappears once they are equal, for example 40 of 100 units shows it
                            // and 100 of 100 hides it.
                            downloadProgress.setVisibility((progressUnits < totalUnits) ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        String statusMessage = TimeFormatter.formatByteCount(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
                        setStatusMessage(statusMessage);
                    }
                    // Download state changes which of Download, Cancel and Delete should be
                    // offered, so the cached menu items are re-evaluated on every progress tick.
                    updateMenuItems();
                }
            } else if ("com.belrelia.audiobook.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileUrl = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl())) {
                    // A cancelled download clears the bar and shows the cancelled label from the
                    // cache status.
                    showStatus(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();

                    updateMenuItems();
                }
            } else if ("com.belrelia.audiobook.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileUrl = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl())) {
                    String errorMessage = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");
                    // A non-empty error text from the downloader is shown inside the error_message
                    // format; otherwise the generic ERROR label is shown.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showStatus(CacheItem.CacheStatus.ERROR);
                    }
                    hideDownloadProgress();

                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Download progress bar, found by id on first use and reused by the receiver and
     * hideDownloadProgress.
     */
    private ProgressBar downloadProgress;
    /**
     * Created and registered in onStart, unregistered and set back to null in onStop, so a new
     * instance is built on each start.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * Receives playback broadcasts from AudioService and mirrors them onto the play/pause buttons,
     * seek bar, time text and status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belrelia.audiobook.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.belrelia.audiobook.extra.STATE");
                int type = intent.getIntExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 0);

                AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.belrelia.audiobook.extra.CURRENT_ITEM");
                // Ignore the state change unless it comes from player type 2 and the service's
                // current item is this screen's track. Otherwise show the saved position and the
                // play button and keep the time visible, so another episode's playback never drives
                // this screen.
                if (type != 2 || playlist == null || currentItem == null || (playlist.getCurrentIndex() != trackIndex) || !currentItem.isSameAs(playlist.getCurrentItem())) {
                    resetSeekBar();
                    restoreProgress(getCurrentFileUrl());
                    updatePlayPauseButtons(false);

                    stopBlinking();
                    return;
                }
                // PlaybackState.valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException for a missing STATE extra, so the service must always send
                // a valid state name.
                updatePlayPauseButtons(AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                // Playing: updateSeekBarState reads the live position and schedules
                // progressUpdater, and the status prefers the cache's own status for this file
                // over the plain PLAYING label.
                if (state == AudioService.PlaybackState.Playing) {
                    updateSeekBarState();
                    stopBlinking();
                    showStatus(resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheStatus.PLAYING));
                } else if (state == AudioService.PlaybackState.Paused) {
                    // Paused: the current-time text starts blinking until playback resumes or
                    // stops.
                    startBlinking();
                    showStatus(CacheItem.CacheStatus.PAUSED);
                } else if (state == AudioService.PlaybackState.Stopped) {
                    // Stopped: the seek bar and time go back to 0:00 and the status falls back to
                    // STOPPED, which showStatus renders as empty text unless the cache holds
                    // another status.
                    resetSeekBar();
                    stopBlinking();
                    showStatus(resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheStatus.STOPPED));
                } else if (state == AudioService.PlaybackState.Preparing) {
                    stopBlinking();

                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            if (item.isRemote()) {
                                if (audioCacheService == null || !audioCacheService.isDownloaded(item.uri)) {
                                    String statusMessage = getString(R.string.buffering);
                                    setStatusMessage(statusMessage);
                                }
                            }
                        }
                    }
                }

                // The goto-current-track menu item depends on which track the service plays, so it
                // is refreshed when playback starts.
                if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing) {
                    updateGotoButton();
                }
            } else if ("com.belrelia.audiobook.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates carry the file in the FILE extra rather than FROM_URI; only
                // updates for this screen's file are applied.
                String fileUrl = intent.getStringExtra("com.belrelia.audiobook.extra.FILE");
                if (isCurrentFile(fileUrl)) {
                    // update seekbar position
                    int seekPosition = intent.getIntExtra("com.belrelia.audiobook.extra.SEEK_POSITION", 0);

                    // getSeekBar() fills the seekBar field, so after a non-null result the field
                    // can be used directly.
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                    }

                    // Saving the position in the cache lets restoreProgress and playTrack resume
                    // from here after the screen or the app restarts.
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(fileUrl, seekPosition);
                    }
                }
            } else if ("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to update
            } else if ("com.belrelia.audiobook.broadcast.TRACK_CHANGED".equals(action)) {
                // When the service moves to another track of this same playlist, the screen
                // follows it by loading that track; a change within another playlist is ignored.
                int trackIndex = intent.getIntExtra("com.belrelia.audiobook.extra.TRACK_INDEX", -1);
                if (isPlaylistPlaying() && trackIndex != Podcast_1585029692_f2da601784_Episode.this.trackIndex) {
                    loadTrack(trackIndex);
                }
            } else if ("com.belrelia.audiobook.broadcast.ERROR".equals(action)) {
                // Errors are shown only while bound; the broadcast itself is not matched against
                // this screen's file.
                if (audioService != null) {
                    showStatus(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Receives cache service broadcasts about cache files loading and about downloads, deletions
     * and status changes, each matched against this screen's file URL.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belrelia.audiobook.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.belrelia.audiobook.extra.FILENAME");
                if (filename != null) {
                    // Either the shared cache file or this podcast's own cache file has been
                    // loaded, so the cached download state may have changed and the menu is
                    // refreshed.
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast_1585029692_f2da601784_cache.dat")) {
                        updateMenuItems();
                    }
                }
            } else if ("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fileUrl = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl())) {
                    updateMenuItems();
                }
            } else if ("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String fileUrl = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl())) {
                    hideDownloadProgress();

                    updateMenuItems();
                    showStatus(CacheItem.CacheStatus.DOWNLOADED);
                    // Keeps the live playback position when this track is playing or paused, see
                    // updateDownloadCacheStatus.
                    updateDownloadCacheStatus(fileUrl);
                }
            } else if ("com.belrelia.audiobook.AudioCache.broadcast.DELETED".equals(action)) {
                final String fileUrl = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl())) {
                    // The "deleted" text is shown at once together with a toast, and 4.5 seconds
                    // later it is replaced by the real status.
                    setStatusMessage(context.getString(R.string.status_deleted));

                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The services are read when the delayed task runs, not when it
                                // was posted, because onStop may have unbound them in between;
                                // with no services bound only the menu refresh runs.
                                if (audioService != null) {

                                    // A playing or paused service wins over the cache status;
                                    // otherwise the status comes from the cache entry for the
                                    // current file.
                                    if (audioService.isPlaying()) {
                                        showStatus(CacheItem.CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        showStatus(CacheItem.CacheStatus.PAUSED);
                                    } else {
                                        if (audioCacheService != null) {
                                            showStatus(audioCacheService.getStatus(getCurrentFileUrl()));
                                        }
                                    }
                                } else {
                                    if (audioCacheService != null) {
                                        showStatus(audioCacheService.getStatus(getCurrentFileUrl()));
                                    }
                                }

                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast_1585029692_f2da601784_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.belrelia.audiobook.AudioCache.broadcast.CANCELLED".equals(action)) {
                final String fileUrl = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl())) {
                    showStatus(CacheItem.CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.belrelia.audiobook.AudioCache.broadcast.ERROR".equals(action)) {
                String fileUrl = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl())) {
                    String errorMessage = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showStatus(CacheItem.CacheStatus.ERROR);
                    }

                    updateMenuItems();
                }
            } else if ("com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fileUrl = intent.getStringExtra("com.belrelia.audiobook.extra.FILE");
                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl())) {
                    String statusString = intent.getStringExtra("com.belrelia.audiobook.extra.STATUS");
                    if (statusString != null) {
                        // CacheStatus.valueOf throws IllegalArgumentException for a status name
                        // the enum does not define.
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusString);

                        showStatus(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Static flag read by the context menu and onPrepareOptionsMenu; nothing in this class assigns
     * it, so download items are gated only by the cache state.
     */
    private static boolean allowDownload = true;

    /**
     * Flips the current-time view between visible and invisible on each run; blinkTimer runs it
     * while the track is paused. Nothing happens before setCurrentTimeText has found the view.
     */
    private final class BlinkRunnable implements Runnable {

        @Override
        public void run() {
            if (blinkingView != null) {
                blinkingView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    }

    /**
     * One checker is shared by all instances, created once in the static initializer and used by
     * isParentReachable.
     */
    private static AndromoActivity.ParentActivityChecker themeChecker;

    static {
        themeChecker = new AndromoActivity.ParentActivityChecker();
    }

    /**
     * Marks the screen as a detail screen for the parent activity class.
     */
    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    // track Activity in Analytics
    int analyticsId = -1;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1585029692_f2da601784_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * serviceBinding is set when bindService is requested and serviceBound when the connection
     * arrives; onStart uses both to avoid a second bind while one is pending, and onStop clears
     * both. cacheBinding and cacheConnected play the same roles for the cache service.
     */
    private boolean serviceBinding;
    private boolean serviceBound;
    private boolean cacheBinding;
    private boolean cacheConnected;

    /**
     * Playlist shown by this screen; it may be replaced by the service's instance in
     * onServiceConnected when both describe the same playlist.
     */
    private Playlist playlist;
    /**
     * Index of the displayed episode in playlist; -1 means no track is loaded yet, and
     * onSaveInstanceState stores it under "Track".
     */
    private int trackIndex = -1;

    /**
     * Nothing in this class changes it, so onCreateOptionsMenu keeps the share item and forces it
     * into the action bar.
     */
    private boolean showShareOption = true;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;

    // tools
    private TextView statusText;
    /**
     * The current-time text view; it shows the position and is also the view that blinks while
     * paused.
     */
    private TextView blinkingView;
    private boolean blinkVisible;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private View buttonsView;
    private TextView timeTotalText;

    // menu items
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Chooses streaming over download-then-play in playTrack; replaced by the preference value in
     * each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Theme color from onToolbarSwatchReady, used for the controls and header backgrounds.
     */
    private int toolbarColor;

    private AudioService audioService;
    /**
     * Connection to AudioService. On connect it reconciles the service's playlist with this
     * screen's playlist before deciding what to display.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands out a reference that can yield null; in that case the connection is
            // treated as unusable and serviceBound stays false.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            if (audioService == null) {
                return;
            }

            serviceBound = true;

            // Runs before the playlist reconciliation, so the seek bar first reflects whatever the
            // service is already playing.
            updateSeekBarState();
            if (playlist != null) {
                // get playlist from audio service
                Playlist activePlaylist = audioService.getPlaylist();
                if (activePlaylist == null || activePlaylist.size() == 0) {
                    // audio service has no playlist assigned, but we have, so assign our current playlist to the service
                    audioService.setPlaylist(playlist);
                    // Player type 2 marks the service as driven by an episode screen;
                    // STATE_CHANGED handling and the no-playlist branch below only accept a
                    // service whose player type is 2.
                    audioService.playerType = 2;

                } else {
                    // ok both the audio service and we have loaded a playlist..
                    // Are we the same playlist?
                    if (playlist.isSamePlaylist(activePlaylist)) {
                        // yes, so use the same playlist
                        playlist = activePlaylist;

                    } else {
                        // different playlists.
                        // Load our playlist into the audio service, but only
                        // if the audio service isn't currently playing anything.
                        if (activePlaylist.state == AudioService.PlaybackState.Preparing
                                || activePlaylist.state == AudioService.PlaybackState.Playing
                                || activePlaylist.state == AudioService.PlaybackState.Paused) {
                            // audio service is active, so do nothing
                        } else {
                            // audio service is not active, so set the playlist
                            audioService.setPlaylist(playlist);

                            audioService.playerType = 2;
                        }
                    }
                }

                // The options menu depends on audioService, which was null until now, so it is
                // rebuilt.
                supportInvalidateOptionsMenu();
                if (audioService != null) {
                    // Restarts blinking when the service is paused on this screen's track, since
                    // onStop stopped it and no STATE_CHANGED broadcast arrives for an unchanged
                    // state.
                    if (playlist.getCurrentIndex() == trackIndex) {
                        if (audioService.state == AudioService.PlaybackState.Paused) {
                            AudioItem item = playlist.getCurrentItem();
                            if (item != null) {
                                if (item.isSameAs(audioService.getCurrentItem())) {
                                    startBlinking();
                                }
                            }
                        }
                    }
                }
            } else {
                // no playlist loaded locally, but one exists in the service. That playlist
                // may or may not be ours.
                Playlist activePlaylist = audioService.getPlaylist();
                // With no local playlist, the service's playlist is adopted only when it belongs
                // to this screen: player type 2 and either the exact activity class name or a
                // class name containing the playlist's owner name. The screen then shows the
                // service's current track.
                if (activePlaylist != null && activePlaylist.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        String locationType = Podcast_1585029692_f2da601784_Episode.this.getClass().getName();
                        if (locationType.equals(activePlaylist.activityClassName) || locationType.contains(activePlaylist.ownerName)) {
                            playlist = activePlaylist;
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        // Called when the service process goes away unexpectedly; onStop clears the same fields on
        // a normal unbind.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;


            audioService = null;
        }
    };

    private AudioCacheService audioCacheService;
    /**
     * Connection to AudioCacheService, which keeps per-file download status and saved playback
     * positions.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheConnected = true;

            if (audioCacheService != null) {
                // open the shared and the podcast cache files
                audioCacheService.mergeAndDelete("audio_cache.dat");
                audioCacheService.selectCache("Podcast_1585029692_f2da601784_cache.dat");

                // load cache status for the current track
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        refreshStatus(item.uri);

                        // restore seekbar position of the trackIndex. If the audio service is playing
                        // the trackIndex, updateSeekBarState() will handle the seekbar position.
                        boolean playlistPlaying = false;
                        if (audioService != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
                                playlistPlaying = true;
                            }
                        }

                        if (!playlistPlaying) {
                            restoreProgress(item.uri);
                        }
                    }
                    // Menu items can only be decided once both the cache service and the playlist
                    // exist, so they are refreshed here.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheConnected = false;

            audioCacheService = null;
        }
    };

    /**
     * Compares with the playlist's own current index, which may differ from the index the service
     * reports in currentTrackIndex.
     */
    private boolean isCurrentTrack() {
        if (playlist == null) {
            // no local or remote playlist
            return false;
        }

        return playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * True when the service holds this same playlist and its current index is this screen's track;
     * it says nothing about the play state, so callers also check isPlaying() or isPaused().
     */
    private boolean isPlayingCurrentTrack() {
        if (audioService == null || playlist == null) {
            return false;
        }

        return playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * True whenever the service holds this same playlist, whatever track it is on and whether or
     * not it is playing.
     */
    private boolean isPlaylistPlaying() {
        if (audioService == null || playlist == null) {
            return false;
        }

        Playlist activePlaylist = audioService.getPlaylist();
        return playlist.isSamePlaylist(activePlaylist);
    }

    /**
     * The cache's status wins unless it is NONE; for example a file the cache reports as STREAMING
     * shows STREAMING even when the caller passes PLAYING, and with no cache service bound the
     * caller's status is returned.
     */
    private CacheItem.CacheStatus resolveCacheStatus(String fileUrl, CacheItem.CacheStatus currentStatus) {
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
        if (audioCacheService != null) {
            status = audioCacheService.getStatus(fileUrl);
        }
        if (status != CacheItem.CacheStatus.NONE) {
            return status;
        }
        return currentStatus;
    }

    /**
     * The time text is reset even when the seek bar view cannot be found.
     */
    private void resetSeekBar() {
        if (getSeekBar() != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Null and empty values are rejected first, so the empty URL that getCurrentFileUrl returns
     * with no loaded track never counts as a match.
     */
    private boolean isCurrentFile(String file) {
        if (file == null) {
            return false;
        }
        if (file.length() > 0) {
            if (file.equals(getCurrentFileUrl())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns an empty string when there is no playlist or no item at trackIndex; callers compare
     * URLs with equals, so that value never matches a broadcast with a real URL.
     */
    private String getCurrentFileUrl() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }

        return "";
    }

    /**
     * Only DOWNLOADING counts; a QUEUED file returns false here but true in isQueuedOrDownloading.
     */
    private boolean isDownloading(String fileUrl) {
        if (audioCacheService == null) {
            // no service bound yet
            return false;
        }
        CacheItem.CacheStatus status = audioCacheService.getStatus(fileUrl);
        return status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Any status other than QUEUED, DOWNLOADING, DOWNLOADED and PLAYING allows a new download, so
     * NONE, CANCELLED, ERROR, STREAMING and PAUSED all qualify. With no cache service bound it
     * returns false.
     */
    private boolean isDownloadable(String fileUrl) {
        if (audioCacheService == null) {
            // no service bound yet
            return false;
        }
        CacheItem.CacheStatus status = audioCacheService.getStatus(fileUrl);
        return status != CacheItem.CacheStatus.QUEUED
                && status != CacheItem.CacheStatus.DOWNLOADING
                && status != CacheItem.CacheStatus.DOWNLOADED
                && status != CacheItem.CacheStatus.PLAYING
                ;
    }

    /**
     * Decides whether Cancel Download is offered in the context menu and onPrepareOptionsMenu.
     */
    private boolean isQueuedOrDownloading(String fileUrl) {
        if (audioCacheService == null) {
            // no service bound yet
            return false;
        }
        CacheItem.CacheStatus status = audioCacheService.getStatus(fileUrl);
        return status == CacheItem.CacheStatus.QUEUED
                || status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Colors the play/pause icons and the five text views in the controls and header. White text
     * means "use the theme's toolbar text color", resolved from the toolbar_theme attribute; when
     * that attribute is missing the previous toolbarIconColor is kept.
     */
    private void applyColorTheme(int textColor) {
        if (textColor == Color.WHITE) {
            // get theme default toolbar text color
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int defaultToolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));

                textColor = defaultToolbarColor;
                toolbarIconColor = textColor;
            }
        } else {
            toolbarIconColor = textColor;
        }

        // now update theme to the icon color
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(toolbarIconColor);
        }
        tv = (TextView) findViewById(R.id.status_text);
        if (tv != null) {
            tv.setTextColor(toolbarIconColor);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(toolbarIconColor);
        }
        tv = (TextView) findViewById(R.id.track_text);
        if (tv != null) {
            tv.setTextColor(toolbarIconColor);
        }
        tv = (TextView) findViewById(R.id.date_text);
        if (tv != null) {
            tv.setTextColor(toolbarIconColor);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The episode layout contains the music_controls stub that onCreate inflates.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Parent screen class names come from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // The check is done by the shared static themeChecker with the "material" name.
        return themeChecker.isReachable(this, "material");
    }

    /**
     * Sets up views, listeners, analytics id and the first track. Playlist loading and service
     * binding mostly happen in onStart, which runs after this.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get broadcast receiver manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1585029692_f2da601784_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // must set the layout before doing anything else with the ViewStub
            stub.setLayoutResource(R.layout.episode_controls);
            // With NO_ID the inflated controls layout keeps the id it has in its own layout file,
            // so lookups such as R.id.play still find its views.
            stub.setInflatedId(ViewStub.NO_ID);
            // show the layout
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // adjust UI elements
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // A long press on the play button, pause button or button area opens the menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // get activity id for Analytics
        if (analyticsId == -1) {
            // Looked up only once per instance; the field starts at -1.
            analyticsId = AppUtils.getActivityId(this, "com.belrelia.audiobook.Podcast_1585029692_f2da601784");
        }

        // get previously loaded track
        if (savedInstanceState != null) {
            // Restores the index saved by onSaveInstanceState; if the playlist is not available
            // yet, onStart loads this index after restoring the playlist.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        // Uses the TRACK_INDEX extra of the launching intent together with the playlist manager's
        // loaded playlist.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1585029692_f2da601784_PlaylistManager.getLoadedPlaylist();

                loadTrack(trackIndex);
            }
        }

        // show ads
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, layout);

        // make volume controls adjust media stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // apply colour theme
        applyColorTheme(Color.WHITE);
    }

    /**
     * Cached after the first lookup; onStop clears the field so the view is looked up again on the
     * next start.
     */
    private TextView getStatusText() {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        return statusText;
    }

    /**
     * Same lazy lookup as getStatusText; updateSeekBarState also refreshes the field directly.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    private void setTotalTimeText(String text) {
        if (timeTotalText == null) {
            timeTotalText = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalText != null) {
            timeTotalText.setText(text);
        }
    }

    private void setStatusMessage(String message) {
        if (getStatusText() != null) {
            statusText.setText(message);
        }
    }

    /**
     * STOPPED and READY show an empty status line; every other status shows its label.
     */
    private void showStatus(CacheItem.CacheStatus status) {
        if (getStatusText() != null) {
            if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * The same view blinks while paused, so writing the time here also gives blinkTimer its view.
     */
    private void setCurrentTimeText(String text) {
        if (blinkingView == null) {
            blinkingView = (TextView) findViewById(R.id.time_current);
        }
        if (blinkingView != null) {
            blinkingView.setText(text);
        }
    }

    /**
     * Exactly one of the play and pause buttons is visible at a time, and the button area gets the
     * listener that matches.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            // Tapping the button area pauses while playing and plays otherwise.
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Acts only when the service holds this playlist and is on this screen's track. PAUSED is
     * written to the cache before the PAUSE action is sent, so the cache and the display agree
     * before the service's broadcast arrives.
     */
    private void pausePlayback() {
        if (audioService == null) {
            return;
        }
        if (playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                if (audioService.currentTrackIndex == trackIndex) {
                    if (audioCacheService != null) {
                        String fileUrl = getCurrentFileUrl();
                        audioCacheService.setStatus(fileUrl, CacheItem.CacheStatus.PAUSED);
                    }
                    Intent intent = new Intent("com.belrelia.audiobook.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Position in milliseconds, because loadTrack sets the seek bar's max to the duration times
     * 1000; 0 when the bar cannot be found.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    // starts the audio service with the given intent and binds to it if not yet bound
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        // When already bound the seek bar is refreshed right away; otherwise onServiceConnected
        // refreshes it once the bind completes.
        updateSeekBarState();
    }

    /**
     * Starts this screen's track. Cases are tried in order: invalid index does nothing; a local
     * file or asset plays directly; a live stream or other non-remote item does nothing; no cache
     * service shows a toast; a cached copy plays; the STREAM player type streams; anything else is
     * downloaded first. Each play path passes the seek bar position as SEEK_TO and also stores it
     * as the cache progress.
     */
    private void playTrack(PlayerType type) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        if (audioService != null) {
            // Handing the playlist to the service before the PLAY intent makes TRACK_INDEX refer
            // to this playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) {
            return;
        }

        if (item.isLocalFile() || item.isAsset()) {
            // play the file directly
            Intent intent = new Intent("com.belrelia.audiobook.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekPosition();
            intent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", seekPosition);
            if (audioCacheService != null) {
                audioCacheService.setProgress(item.uri, seekPosition);
            }
            showStatus(CacheItem.CacheStatus.PLAYING);
            startAudioService(intent);
            return;
        }

        if (item.type.isLiveStream() || !item.isRemote()) {
            return;
        }

        if (audioCacheService == null) {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioCacheService.isDownloaded(item.uri)) {
            // play the cached copy
            Intent intent = new Intent("com.belrelia.audiobook.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekPosition();
            intent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", seekPosition);
            audioCacheService.setProgress(item.uri, seekPosition);
            // Shows STREAMING when the service is already streaming this file, otherwise PLAYING.
            showStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()
                    ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
            startAudioService(intent);
            return;
        }

        if (type == PlayerType.STREAM) {
            Intent intent = new Intent("com.belrelia.audiobook.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekPosition();
            intent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", seekPosition);
            audioCacheService.setProgress(item.uri, seekPosition);
            // Shows PLAYING when the service is already playing this file from local storage,
            // otherwise STREAMING.
            showStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocal()
                    ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
            startAudioService(intent);
            return;
        }

        // download first, then play
        if (isDownloadable(item.uri)) {
            String fileUrl = item.uri;
            if (fileUrl != null && fileUrl.length() > 0) {
                // The download path needs external storage; when it is missing a toast is shown
                // and nothing is queued.
                if (StorageChecker.isExternalStorageAvailable()) {
                    audioCacheService.setProgress(item.uri, getSeekPosition());
                    // The true argument asks the cache service to play once the download finishes;
                    // a false return means it could not start, reported by a toast.
                    if (!audioCacheService.download(fileUrl, true)) {
                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Called when the screen is already open and receives a new launch intent. The intent replaces
     * getIntent() so onStart later reads the new TRACK_INDEX, the manager's playlist replaces the
     * current one when present, and a given track is loaded at once.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist externalPlaylist = Podcast_1585029692_f2da601784_PlaylistManager.getLoadedPlaylist();
            if (externalPlaylist != null) {
                playlist = externalPlaylist;
            }

            int track = intent.getIntExtra("TRACK_INDEX", -1);
            if (track != -1) {
                loadTrack(track);
            }
        }
    }

    /**
     * Makes track the displayed episode: sets trackIndex, fills title, position, date,
     * description, duration and status, restores the saved position and refreshes the goto item,
     * menu items and play state. An index with no item leaves everything unchanged.
     */
    private void loadTrack(int track) {
        if (playlist == null) {
            return;
        }

        AudioItem item = playlist.getItem(track);
        if (item == null) {
            return;
        }

        this.trackIndex = track;

        String name = item.title;
        String description = item.description;

        String dateText = "";
        // A parsable date is shown relative to now with minute resolution in abbreviated form; an
        // unparsable date is shown as written, and an empty one hides the date view.
        if (item.date != null) {
            if (item.date.length() > 0) {
                Date pubDate = DateParser.parse(item.date);
                Date now = new Date();
                if (pubDate != null) {
                    dateText = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                } else {
                    dateText = item.date;
                }
            }
        }

        TextView tv = (TextView) findViewById(R.id.title_text);
        if (tv != null) {
            tv.setText(name);
        }

        tv = (TextView) findViewById(R.id.track_text);
        if (trackIndex != -1) {
            if (playlist != null) {
                // Shows a one-based position, for example trackIndex 0 in a 12-item playlist
                // passes 1 and 12 to the x_of_y string.
                String signText = getString(R.string.x_of_y, trackIndex+1, playlist.size());
                if (tv != null) {
                    tv.setText(signText);
                    tv.setVisibility(View.VISIBLE);
                }
            }
        } else {
            if (tv != null) tv.setVisibility(View.GONE);
        }

        tv = (TextView) findViewById(R.id.date_text);
        if (dateText != null && dateText.length() > 0) {
            if (tv != null) {
                tv.setText(dateText);
                tv.setVisibility(View.VISIBLE);
            }
        } else {
            if (tv != null) tv.setVisibility(View.GONE);
        }

        tv = (TextView) findViewById(R.id.description_text);
        if (tv != null) {
            // A missing description shows the no_description text instead of leaving the old
            // episode's text.
            if (description == null) {
                description = getString(R.string.no_description);
            }
            tv.setText(description);
        }

        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);
        if ("".length() > 0) {
            if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
            if (artistLine  != null) artistLine.setVisibility(View.VISIBLE);
            if (artistText != null) {
                artistText.setText("");
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null) artistHeading.setVisibility(View.GONE);
            if (artistLine  != null) artistLine.setVisibility(View.GONE);
            if (artistText != null) artistText.setVisibility(View.GONE);
        }

        refreshStatus(item.uri);

        // The download bar stays visible only while the cache reports this file as DOWNLOADING.
        if (getCacheStatus(item.uri) != CacheItem.CacheStatus.DOWNLOADING) {
            hideDownloadProgress();
        }

        // set total duration
        if (item.duration > 0) {
            String timeTotalString = TimeFormatter.formatSeconds(item.duration);
            setTotalTimeText(timeTotalString);

            if (getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }
        // set saved position
        restoreProgress(item.uri);

        // show / hide goto button
        updateGotoButton();

        // show / hide Download / Cancel Download / Delete Cache file menu items
        updateMenuItems();

        // sync with existing AudioService
        syncWithService();

        String sectionName = getActivityTitleForAnalytics();
        String activityTitle = "Podcast" + " (" + AppUtils.getActivityName(this, analyticsId) + ")";
    }

    /**
     * The goto item is visible only when the service is bound, a track is loaded, the service
     * holds this playlist and the playlist's current track is another one. The menu is rebuilt
     * only when the visibility actually changes.
     */
    private void updateGotoButton() {
        if (gotoTrackItem != null) {
            boolean prevVisible = gotoTrackItem.isVisible();
            boolean isVisible = false;
            if (audioService != null) {
                if (trackIndex != -1) {
                    if (isPlaylistPlaying() && !isCurrentTrack()) {
                        isVisible = true;
                    }
                }
            }

            if (prevVisible != isVisible) {
                gotoTrackItem.setVisible(isVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * The context menu can be rebuilt while items already exist, so an id already present is not
     * added a second time.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int titleResourceId) {
        if (menu.findItem(itemId) == null) {
            menu.add(Menu.NONE, itemId, Menu.NONE, titleResourceId);
        }
    }

    /**
     * Builds the long-press menu using numeric item ids 11 to 19, handled in
     * onContextItemSelected. The header is set first, but no items are added until the cache
     * service and playlist exist.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService == null || playlist == null) {
            return;
        }

        AudioItem item = playlist.getItem(trackIndex);
        // can we offer a download / stream menu item?
        if (item != null && item.isRemote() && !audioCacheService.isDownloaded(getCurrentFileUrl())) {
            // download not yet complete
            if (allowDownload) {
                if (isDownloadable(getCurrentFileUrl())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);

                    addMenuItem(menu, 12, R.string.audio_context_menu_download);

                }
            }

            if (isQueuedOrDownloading(getCurrentFileUrl())) {
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            }

            // Streaming is offered only when the file is not already streaming, downloading,
            // downloaded, playing or paused.
            boolean canStream = false;
            String fileUrl = getCurrentFileUrl();
            if (audioCacheService != null) {
                CacheItem.CacheStatus status = audioCacheService.getStatus(fileUrl);
                canStream = status != CacheItem.CacheStatus.STREAMING
                        && status != CacheItem.CacheStatus.DOWNLOADING
                        && status != CacheItem.CacheStatus.DOWNLOADED
                        && status != CacheItem.CacheStatus.PLAYING
                        && status != CacheItem.CacheStatus.PAUSED;
            }
            if (canStream) {
                addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            }

            if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }

            if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }

        } else {
            // download complete (or not required), play locally cached copy
            if (audioService == null) {
                // audio service not running
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                // audio service is running
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    // either not playing this, or not playing at all
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);

                }

                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);

                }

                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
        }

        // Rewind is offered only when the seek bar has moved from the start; the field may be null
        // after onStop until a lookup refills it.
        if (seekBar != null) {
            if (seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
        }

        // Delete is offered for any cached copy, whichever branch ran above.
        if (audioCacheService.isDownloaded(getCurrentFileUrl())) {
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Carries out the numeric context menu items; ids outside 11 to 19 are handed to the parent
     * class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean doTrack = false;

        switch (item.getItemId()) {
            case 11:
                // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // A fresh request code gives each download-and-play request its own
                        // PendingIntent instead of reusing an earlier one with the same intent.
                        int requestCode = IdGenerator.next();
                        PendingIntent autoPlayIntent = Podcast_1585029692_f2da601784.createPlayPendingIntent(
                                this,
                                playlist,
                                trackIndex,
                                audioItem.title,
                                requestCode);
                        if (audioCacheService != null) {
                            audioCacheService.download(getCurrentFileUrl(), false, true, autoPlayIntent);
                        } else {
                            // start downloader service
                            Intent intentDownload = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intentDownload.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentFileUrl());
                            intentDownload.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", true);
                            intentDownload.putExtra("com.belrelia.audiobook.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(intentDownload);
                        }
                        doTrack = true;
                    }
                }
                break;

            case 12:
                // download
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileUrl(), false);
                } else {
                    // start downloader service
                    Intent intentDownload = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intentDownload.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentFileUrl());
                    intentDownload.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", false);
                    startService(intentDownload);
                }
                break;

            case 13:
                // cancel download
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                }
                break;

            case 14:
                // stream
                playTrack(PlayerType.STREAM);

                doTrack = true;
                break;

            case 15:
                // play
                playTrack(playerType);

                doTrack = true;
                break;

            case 16:
                // pause playback
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                break;

            case 17:
                // stop playback
                if (isPlaylistPlaying()) {
                    Intent intentStop = new Intent("com.belrelia.audiobook.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    startService(intentStop);
                }
                break;

            case 18:
                // rewind playback
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isPlayingCurrentTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                break;

            case 19:
                // delete cached file
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentFileUrl());
                } else {
                    Intent intentDelete = new Intent("com.belrelia.audiobook.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intentDelete.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentFileUrl());
                    startService(intentDelete);

                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        if (doTrack) {
            String sectionName = getActivityTitleForAnalytics();
        }

        return true;
    }

    /**
     * Inflates the options menu and keeps references to the goto, download, cancel and delete
     * items; these fields are null until the menu exists, which is why updateGotoButton and
     * updateMenuItems check them.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (showShareOption) {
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

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Recomputes the visibility of the goto and cache items whenever the menu is prepared; with
     * downloads disabled or the cache service or playlist missing, all three cache items are
     * hidden.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if (playlist == null || audioService == null) {
                gotoTrackItem.setVisible(false);
            } else {
                boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                // A current index of -1 means the playlist has no current track, so the goto item
                // stays hidden.
                boolean isPlayingOtherTrack = currentTrackIndex != -1 && currentTrackIndex != trackIndex;
                gotoTrackItem.setVisible(serviceHasPlaylist && isPlayingOtherTrack);
            }
        }

        if (!allowDownload) {
            if (downloadItem != null) downloadItem.setVisible(false);
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
            if (deleteItem != null) deleteItem.setVisible(false);
            return super.onPrepareOptionsMenu(menu);
        }

        if (audioCacheService == null || playlist == null) {
            if (downloadItem != null) downloadItem.setVisible(false);
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
            if (deleteItem != null) deleteItem.setVisible(false);
            return super.onPrepareOptionsMenu(menu);
        }

        String fileUrl = getCurrentFileUrl();
        AudioItem item = playlist.getItem(trackIndex);
        // Download and Cancel are possible only for a remote item not already cached; Delete
        // depends only on whether a cached copy exists.
        boolean canDownload = (item != null && item.isRemote() && !audioCacheService.isDownloaded(fileUrl));

        if (downloadItem != null) {
            downloadItem.setVisible(canDownload && isDownloadable(fileUrl));
        }
        if (cancelDownloadItem != null) {
            cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(fileUrl));
        }
        if (deleteItem != null) {
            deleteItem.setVisible(audioCacheService.isDownloaded(getCurrentFileUrl()));
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;
        switch (item.getItemId()) {
            // Jumps the screen to the playlist's current track; a toast explains when there is no
            // current track or no playlist.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        loadTrack(currentTrack);
                        break;
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.download:
                // start downloader service
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileUrl(), false);
                } else {
                    Intent intentDownload = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intentDownload.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentFileUrl());
                    intentDownload.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", false);
                    startService(intentDownload);
                }
                break;

            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                }
                break;

            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentFileUrl());
                } else {
                    Intent intentDelete = new Intent("com.belrelia.audiobook.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intentDelete.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentFileUrl());
                    startService(intentDelete);
                }
                break;

            case R.id.rewind:
                // rewind playback
                if (isPlayingCurrentTrack()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isPlayingCurrentTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                break;

            case R.id.stop:
                // stop playback
                if (isPlaylistPlaying()) {
                    Intent intentStop = new Intent("com.belrelia.audiobook.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    startService(intentStop);
                }
                break;

            // Builds the share text from the episode title followed by the non-empty artist, album
            // and date parts in parentheses, then the file URL; for example a title "Ep 5" with
            // artist "Ann" and no album or date gives "Ep 5 (Ann) " followed by the URL. The date
            // part appears only when DateParser can parse it.
            case R.id.share:
                String sharedString = "";
                String strTitle = getTitle().toString();

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String episodeTitle = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String pubDate = audioItem.date;
                        boolean doArtist = artist != null && artist.length() > 0;
                        boolean doAlbum = album != null && album.length() > 0;
                        boolean doDate = pubDate != null && pubDate.length() > 0;
                        if (doArtist || doAlbum || doDate) {
                            String seriesText = episodeTitle + " (";
                            if (doArtist) {
                                seriesText += artist;
                                if (doAlbum) {
                                    seriesText += ", " + album;
                                }
                                if (doDate) {
                                    Date parsedDate = DateParser.parse(pubDate);
                                    if (parsedDate != null) {
                                        seriesText += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (doAlbum) {
                                seriesText += album;
                                if (doDate) {
                                    Date parsedDate = DateParser.parse(pubDate);
                                    if (parsedDate != null) {
                                        seriesText += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (doDate) {
                                Date parsedDate = DateParser.parse(pubDate);
                                if (parsedDate != null) {
                                    seriesText += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            episodeTitle = seriesText + ")";
                        }
                        sharedString = episodeTitle + " " + audioItem.uri;
                    }

                    strTitle = sharedString;
                }

                // Only share and preferences create an intent to launch; every handled item
                // returns true whether or not an intent was started.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, strTitle));
                break;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        if (intent != null) {
            startActivity(intent);

            return true;
        } else {
            return true;
        }
    }

    /**
     * Applies the service's current state to the screen the same way the STATE_CHANGED handler
     * does, but reads the state directly from the service. Without a bound service nothing
     * changes; when the service is not on this track the play button shows and blinking stops.
     */
    private void syncWithService() {
        if (audioService != null) {

            if (!isPlayingCurrentTrack()) {
                updatePlayPauseButtons(false);
                stopBlinking();
                return;
            }
            updatePlayPauseButtons(audioService.isPlaying());

            AudioService.PlaybackState playbackState = audioService.getState();
            if (playbackState == AudioService.PlaybackState.Playing) {
                updateSeekBarState();

                stopBlinking();
                showStatus(resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheStatus.PLAYING));

            } else if (playbackState == AudioService.PlaybackState.Paused) {
                startBlinking();
                showStatus(CacheItem.CacheStatus.PAUSED);

            } else if (playbackState == AudioService.PlaybackState.Stopped) {
                resetSeekBar();

                stopBlinking();
                showStatus(resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheStatus.STOPPED));

            } else if (playbackState == AudioService.PlaybackState.Preparing) {
                // display buffering if not yet ready to play
                stopBlinking();

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (item.isRemote()) {
                            if (audioCacheService == null || !audioCacheService.isDownloaded(item.uri)) {
                                String statusMessage = getString(R.string.buffering);
                                setStatusMessage(statusMessage);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Refreshes the seek bar from the live playback when the service is prepared on this track,
     * otherwise from the position saved in the cache, and then installs the seek listener and sets
     * the play/pause buttons. The view is looked up again each time, and nothing happens until the
     * service is bound.
     */
    private void updateSeekBarState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null) {
            boolean playlistPlaying = false;
            if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
                playlistPlaying = true;
            }

            if (audioService.isPrepared() && playlistPlaying) {
                // playlist playing, update progress
                seekBar.setMax(audioService.getDuration());

                // anything other than a zero position?
                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);

                    String timeString = TimeFormatter.formatTime(position);
                    setCurrentTimeText(timeString);

                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int durationMillis = audioService.getDuration();
                if (durationMillis > 0) {
                    String durationString = TimeFormatter.formatTime(durationMillis);
                    setTotalTimeText(durationString);
                } else {
                    setTotalTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    // Starts the once-per-second progress updates; while paused they are not
                    // scheduled.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // restore the last known position from the cache
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }
                if (audioCacheService != null && item != null) {

                    int position = audioCacheService.getProgress(item.uri);
                    if (position > 0) {
                        seekBar.setProgress(position);

                        String timeString = TimeFormatter.formatTime(position);
                        setCurrentTimeText(timeString);

                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    // With no cache service or item the bar goes to the start, but the time text
                    // keeps its last value.
                    seekBar.setProgress(0);
                }
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user seek; programmatic setProgress calls report fromUser
                    // as false, so position updates from the service do not loop back into seeks.
                    if (fromUser) {
                        if (audioService != null) {
                            // seek
                            boolean playlistPlaying = false;
                            if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                                playlistPlaying = true;
                            }

                            // The service seeks only when it is on this screen's track; the new
                            // position is still stored in the cache, so playTrack and
                            // restoreProgress start from it later.
                            if (playlistPlaying) {
                                if (audioService.currentTrackIndex == trackIndex) {
                                    audioService.seekTo(progress);
                                }
                            }
                            setCurrentTimeText(TimeFormatter.formatTime(progress));

                            if (audioCacheService != null) {
                                String fileUrl = getCurrentFileUrl();
                                audioCacheService.setProgress(fileUrl, progress);
                            }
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

            // update play / pause state
            if (audioService.isPlaying() && playlistPlaying) {
                updatePlayPauseButtons(true);
            } else {
                updatePlayPauseButtons(false);
            }
        }
    }

    // Runnable to update the progress bar
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar == null || audioService == null) {
                return;
            }

            if (audioService.isPlaying() || audioService.isPaused()) {
                boolean playlistPlaying = false;
                if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
                    playlistPlaying = true;
                }

                if (playlistPlaying) {
                    // anything other than a zero position?
                    int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);

                        String timeText = TimeFormatter.formatTime(position);
                        setCurrentTimeText(timeText);

                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Shows the cache status for the file; with no cache service bound the status text is left as
     * it is.
     */
    private void refreshStatus(String fileUrl) {
        if (audioCacheService != null) {
            CacheItem.CacheStatus status = audioCacheService.getStatus(fileUrl);
            showStatus(status);
        }
    }

    private void restoreProgress(String fileUrl) {
        if (audioCacheService != null) {
            // Positions are milliseconds, matching the seek bar's scale; without a cache service
            // the seek bar is left as it is.
            int position = audioCacheService.getProgress(fileUrl);
            // A position of 0 puts the seek bar back to the start.
            if (position > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(position);

                    String timeString = TimeFormatter.formatTime(position);
                    setCurrentTimeText(timeString);
                }
            } else {
                resetSeekBar();
            }
        }
    }

    /**
     * Created with the activity on the main thread, so the delayed DELETED status task runs on
     * that thread and may touch views.
     */
    private final Handler handler = new Handler();

    // toggles the visibility of the current time view
    private BlinkTimer blinkTimer = new BlinkTimer(new BlinkRunnable());
    /**
     * Icon and text tint used by applyColorTheme; it keeps this starting value when the theme has
     * no toolbar_theme attribute.
     */
    private int toolbarIconColor = -536870913;


    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Does nothing before the time view has been found; otherwise it makes the view visible so
     * stopping mid-blink cannot leave the time hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && blinkingView != null) {
            blinkTimer.stop();
            blinkingView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * NONE when the cache service is not bound, which loadTrack reads as "not downloading" and so
     * hides the bar.
     */
    private CacheItem.CacheStatus getCacheStatus(String fileUrl) {
        if (audioCacheService != null) {
            CacheItem.CacheStatus status = audioCacheService.getStatus(fileUrl);
            return status;
        }
        return CacheItem.CacheStatus.NONE;
    }

    /**
     * Marks the file DOWNLOADED in the cache. When the service is playing or paused on this track,
     * the live position is stored in the same call, for example 120000 ms becomes the saved
     * progress; otherwise only the status changes and the saved progress stays.
     */
    private void updateDownloadCacheStatus(String fileUrl) {
        if (fileUrl != null && audioCacheService != null && playlist != null) {
            int seekPosition = -1;
            if (audioService != null && isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                seekPosition = audioService.getPosition();
            }
            if (seekPosition != -1) {
                audioCacheService.setProgressAndStatus(fileUrl, seekPosition, CacheItem.CacheStatus.DOWNLOADED);
            } else {
                audioCacheService.setStatus(fileUrl, CacheItem.CacheStatus.DOWNLOADED);
            }
        }
    }

    /**
     * Keeps the cached Download, Cancel and Delete items in step with the cache state outside of
     * menu preparation, and rebuilds the menu only when a visibility actually changed. Unlike
     * onPrepareOptionsMenu, Cancel here depends on DOWNLOADING alone, not on QUEUED.
     */
    private void updateMenuItems() {
        // show / hide Download / Cancel Download / Delete Cache file menu items
        boolean invalidateOptionsMenu = false;
        if (audioCacheService != null && playlist != null) {
            String fileUrl = getCurrentFileUrl();
            AudioItem item = playlist.getItem(trackIndex);
            boolean canDownload = (item != null && item.isRemote() && !audioCacheService.isDownloaded(fileUrl));

            if (downloadItem != null) {
                boolean oldVisibility = downloadItem.isVisible();
                boolean visibility = canDownload && isDownloadable(fileUrl);
                if (oldVisibility != visibility) {
                    downloadItem.setVisible(visibility);
                    invalidateOptionsMenu = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean oldVisibility = cancelDownloadItem.isVisible();
                boolean visibility = canDownload && isDownloading(fileUrl);
                if (oldVisibility != visibility) {
                    cancelDownloadItem.setVisible(visibility);
                    invalidateOptionsMenu = true;
                }
            }
            if (deleteItem != null) {
                boolean oldVisibility = deleteItem.isVisible();
                boolean visibility = audioCacheService.isDownloaded(getCurrentFileUrl());
                if (oldVisibility != visibility) {
                    deleteItem.setVisible(visibility);
                    invalidateOptionsMenu = true;
                }
            }
        } else {
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    invalidateOptionsMenu = true;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    invalidateOptionsMenu = true;
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    invalidateOptionsMenu = true;
                }
            }
        }
        if (invalidateOptionsMenu) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Shares the downloadProgress field with the downloader receiver.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * A theme color of -1 leaves the backgrounds unchanged; the text color is applied in every
     * case.
     */
    @Override
    protected void onToolbarSwatchReady(int themeColor, int textColor) {
        // apply theme colour
        if (themeColor != -1) {
            toolbarColor = themeColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }

            LinearLayout episodeHeaderLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeaderLayout != null) {
                episodeHeaderLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyColorTheme(textColor);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The saved index is read back in onCreate under the same "Track" key.
        super.onSaveInstanceState(outState);
        // save trackIndex
        outState.putInt("Track", trackIndex);
    }

    /**
     * Restores the playlist and track, reads the player type, binds both services and registers
     * the three receivers. The final seek bar update does nothing until the audio service has
     * connected, after which onServiceConnected repeats it.
     */
    @Override
    public void onStart() {
        super.onStart();

        // restore playlist (if application was killed)
        if (playlist == null) {
            // The playlist manager still holds the playlist when only this screen was recreated;
            // when it has none, no track is loaded here.
            playlist = Podcast_1585029692_f2da601784_PlaylistManager.getLoadedPlaylist();
        }

        if (playlist != null) {
            // A trackIndex kept from onCreate or an earlier start wins over the launching intent's
            // TRACK_INDEX.
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        loadTrack(trackIndex);
                    }
                }
            }
        }

        // configure settings from preferences
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to Service if not yet bound and do this any time the activity starts.
        // On Stop() of any activity, the service is unbound to ensure no leak conditions.
        // The onServiceConnected will handle re-adding the playlist and syncing the active
        // playlist, if any, with this activity.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.belrelia.audiobook.audio.action.START", null, this.getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
            // The audio service is only bound here, not started; playback intents sent through
            // startAudioService start it.
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // bind to cache service
        if (!cacheConnected && !cacheBinding) {
            cacheBinding = true;
            Intent serviceIntent = new Intent("com.belrelia.audiobook.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // Starting the cache service as well as binding it keeps it running after onStop
            // unbinds, so downloads can continue.
            startService(serviceIntent);

            this.bindService(serviceIntent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            if (cacheConnected && audioCacheService != null) {
                audioCacheService.mergeAndDelete("audio_cache.dat");
                audioCacheService.selectCache("Podcast_1585029692_f2da601784_cache.dat");
            }
        }

        // set up and register the audio service broadcast receiver
        if (audioServiceReceiver == null) {
            // Each receiver is registered with LocalBroadcastManager, so it only sees broadcasts
            // sent inside this app's process.
            final IntentFilter rcvIntentFilter = new IntentFilter("com.belrelia.audiobook.broadcast.STATE_CHANGED");
            rcvIntentFilter.addAction("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED");
            rcvIntentFilter.addAction("com.belrelia.audiobook.broadcast.POSITION_CHANGED");
            rcvIntentFilter.addAction("com.belrelia.audiobook.broadcast.TRACK_CHANGED");
            rcvIntentFilter.addAction("com.belrelia.audiobook.broadcast.ERROR");
            rcvIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, rcvIntentFilter);
            }
        }

        // set up and register the downloader service broadcast receiver
        if (fileDownloaderReceiver == null) {
            // The filter includes DOWNLOADED, which FileDownloaderReceiver has no branch for;
            // finished downloads are handled through the cache service's broadcasts.
            final IntentFilter rcvIntentFilter = new IntentFilter("com.belrelia.audiobook.FileDownloader.broadcast.DOWNLOADED");
            rcvIntentFilter.addAction("com.belrelia.audiobook.FileDownloader.broadcast.PROGRESS");
            rcvIntentFilter.addAction("com.belrelia.audiobook.FileDownloader.broadcast.CANCELLED");
            rcvIntentFilter.addAction("com.belrelia.audiobook.FileDownloader.broadcast.ERROR");
            rcvIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, rcvIntentFilter);
            }
        }

        // set up and register the cache service broadcast receiver
        if (audioCacheReceiver == null) {
            final IntentFilter rcvIntentFilter = new IntentFilter("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED");
            rcvIntentFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.LOADED");
            rcvIntentFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADING");
            rcvIntentFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE");
            rcvIntentFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE");
            rcvIntentFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.DELETED");
            rcvIntentFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.CANCELLED");
            rcvIntentFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.ERROR");
            rcvIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                broadcastManager.registerReceiver(audioCacheReceiver, rcvIntentFilter);
            }
        }
        updateSeekBarState();
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The cache is saved before unbinding, while the service reference is still set.
        AudioCacheService.requestSave(this, audioCacheService);

        // unbind from AudioService
        if (serviceBound || serviceBinding) {
            // A bind still in progress is also undone, so the connection cannot arrive after the
            // screen has stopped.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;

            audioService = null;
        }

        // unbind from audio cache service
        if (cacheConnected) {
            // Only a completed cache connection is unbound; cacheBinding is reset here together
            // with it.
            unbindService(audioCacheServiceConnection);
            cacheConnected = false;
            cacheBinding = false;

            audioCacheService = null;
        }

        // unregister audio service broadcast receiver
        if (audioServiceReceiver != null) {
            // Each receiver field is reset to null so onStart builds and registers a fresh
            // receiver.
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // unregister download service broadcast receiver
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        // unregister cache service broadcast receiver
        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // The blink starts again on the next start once the service reconnects paused.
        stopBlinking();
        // The cached views are dropped so the next start looks them up again.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the ad into the same layout that onCreate used.
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, layout);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

}
