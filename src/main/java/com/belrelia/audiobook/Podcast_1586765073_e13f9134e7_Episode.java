/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline download
 * through two bound services, an audio player service and an audio cache service. onStart picks
 * the playlist and track, binds both services and registers three local broadcast receivers. The
 * connection callbacks reconcile this screen's playlist with the service's, and the receivers keep
 * the play and pause buttons, seek bar, status text and menus in step with playback state,
 * download progress and cache status, acting only on broadcasts for the shown track's URI. Play,
 * pause, seek, download, delete and share come from click listeners, the options menu and a
 * context menu on the controls. The position of each URI is stored in the cache service, so a
 * track reopened later starts from its saved place, and onStop saves that cache, unbinds,
 * unregisters and drops the looked-up views so onStart can build everything again.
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
 * The screen works on the item at trackIndex inside playlist; every receiver branch and menu
 * action finds "the current track" through getCurrentUri, so trackIndex must point into the
 * playlist currently held.
 */
public class Podcast_1586765073_e13f9134e7_Episode extends AndromoActivity {

    /**
     * Container around the play and pause buttons; updatePlayPauseButtons swaps its click listener
     * with the playing state, so a tap anywhere in it does what the visible button would do.
     */
    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * These views are found on first use by the setters and getSeekBar; onStop clears statusText
     * and seekBar so the next start looks them up again in the current layout.
     */
    private TextView totalTimeText;
    private TextView statusText;
    private TextView currentTimeText;
    private SeekBar seekBar;

    /**
     * Set from the binder on connect and cleared on disconnect and in onStop; every use checks it
     * for null because broadcasts and clicks can arrive before a bind completes.
     */
    private AudioService audioService;
    private boolean audioBound;
    /**
     * True from the call to bindService until onStop, so onStart and startAndBindAudio do not bind
     * a second time while the connection is still pending; onStop unbinds when either this flag or
     * audioBound is set.
     */
    private boolean audioBindRequested;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Plays the same role for the cache service as audioBindRequested does for the audio service,
     * but onStop checks only cacheBound before unbinding.
     */
    private boolean cacheBindRequested;
    private Playlist playlist;
    /**
     * Index of the shown item, -1 until showTrack accepts an index; it is saved under the key
     * "Track" across recreation and read back in onCreate.
     */
    private int trackIndex = -1;
    /**
     * Looked up once in onCreate from the activity name; showTrack passes it to
     * AppUtils.getActivityName when building a category string.
     */
    int activityId = -1;

    /**
     * Main-thread handler used for the delayed status restore that follows a DELETED cache
     * broadcast.
     */
    private final Handler handler = new Handler();
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloadReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Tint for icons and texts until applyColorTint replaces it with a swatch or the theme's
     * toolbar text color.
     */
    private int tintColor = 0xdfffffff;
    /**
     * Background color given to the controls and header layouts when a toolbar swatch arrives.
     */
    private int toolbarColor;

    /**
     * Menu item handles are captured in onCreateOptionsMenu; they stay null until the menu has
     * been built, so every updater checks them before toggling visibility.
     */
    private MenuItem goToTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * While false, onCreateOptionsMenu removes the share item from the inflated menu.
     */
    private boolean showShareItem = false;
    /**
     * Found lazily in the progress handler and hideDownloadProgress, then reused.
     */
    private ProgressBar downloadProgress;
    /**
     * Replaced in each onStart by the podcast preferences; playWithMode uses it to choose between
     * streaming a remote track and downloading it first.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Static switch read by the context menu and onPrepareOptionsMenu before any download entry is
     * offered.
     */
    private static boolean downloadEnabled = true;
    /**
     * Obtained in onCreate; all three receivers are registered on it in onStart and removed in
     * onStop, so they only receive broadcasts sent within this app process.
     */
    private LocalBroadcastManager localBroadcastManager;
    private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();

    /**
     * Kept as fields so updatePlayPauseButtons can attach the same listener instances to the
     * buttons container each time the playing state flips.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Receives the audio service on bind, then decides whose playlist wins and redraws the seek
     * bar, menu and blink for the shown track.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference that can yield null; in that case audioBound stays
            // false and nothing else is set up.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            if (audioService == null) {
                return;
            }
            audioBound = true;
            // Draws the seek bar from the service's live position when it is on the shown track,
            // otherwise from the track's saved position.
            refreshSeekBar();

            // An empty service takes this list; an equal list is adopted from the service so its
            // current index reflects playback; a different list replaces the service's only when
            // the service is not preparing, playing or paused.
            if (playlist != null) {
                Playlist targetPlaylist = audioService.getPlaylist();
                if (targetPlaylist == null || targetPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Player type 2 is the same value this screen sends in every PLAY intent and
                    // the only value the STATE_CHANGED handler and the adoption branch below
                    // accept.
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(targetPlaylist)) {
                    // ignore since we already have it
                    playlist = targetPlaylist;
                } else {
                    if (targetPlaylist.state == PlaybackState.Preparing
                            || targetPlaylist.state == PlaybackState.Playing
                            || targetPlaylist.state == PlaybackState.Paused) {
                        // not the same playlist
                        // but we don't want to interrupt so
                        // do nothing
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                // Go-to-track, download and delete visibility depend on the service and playlist
                // now known, so the options menu is rebuilt.
                supportInvalidateOptionsMenu();

                if (audioService != null) {
                    // While this track is paused in the service, the time display blinks.
                    if (playlist.getCurrentIndex() == trackIndex) {
                        // The blink restarts only when the service's paused item is the same item
                        // this playlist holds as current and that index is the one shown, so a
                        // different paused track does not make this time display blink.
                        if (audioService.state == PlaybackState.Paused) {
                            AudioItem mediaItem = playlist.getCurrentItem();
                            AudioItem playItem = audioService.getCurrentItem();
                            if (mediaItem != null && mediaItem.isSameAs(playItem)) {
                                startTimeTicker();
                            }
                        }
                    }
                }
            } else {
                // With no playlist of its own, the screen takes over the service's list if it is
                // non-empty, was set up with player type 2, and belongs to this class, matched by
                // full class name or by the list's owner name appearing inside it.
                Playlist targetPlaylist = audioService.getPlaylist();
                if (targetPlaylist != null && targetPlaylist.size() > 0
                        && audioService.getPlayerType() == 2) {
                    String className = Podcast_1586765073_e13f9134e7_Episode.this.getClass().getName();
                    if (className.equals(targetPlaylist.activityClassName)
                            || className.contains(targetPlaylist.ownerName)) {
                        playlist = targetPlaylist;
                        // showTrack sets trackIndex to the service's current track and redraws the
                        // whole screen for it.
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        // Only the reference and flag are cleared; audioBindRequested stays set, so onStart does
        // not bind again until onStop resets it.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioBound = false;
            audioService = null;
        }
    };

    /**
     * Receives the cache service on bind, selects this podcast's cache file and redraws status,
     * saved position and menus for the shown track.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            if (audioCacheService != null) {
                // The same two calls run in onStart when the cache is already bound, so both paths
                // select this podcast's own cache file before any status or progress is read.
                audioCacheService.mergeAndDelete("audio_cache.dat");
                audioCacheService.selectCache("Podcast_1586765073_e13f9134e7_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // The cached status is shown first; the saved position is restored only
                        // when the service is not on this track, because then the seek bar already
                        // follows the live position.
                        refreshStatus(item.uri);
                        boolean isSamePlaylist = audioService != null
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && audioService.currentTrackIndex == trackIndex;
                        if (!isSamePlaylist) {
                            restoreSavedProgress(item.uri);
                        }
                    }
                    // Menus are updated even when no item is found at trackIndex, which hides the
                    // download entries.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    // toggles the current time text on every tick
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        // Each tick flips visibility, so the current time blinks at the timer's period while
        // playback is paused.
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(statusBlinkShown ? View.VISIBLE
                        : View.INVISIBLE);
                statusBlinkShown = !statusBlinkShown;
            }
        }
    });
    /**
     * Next visibility the blink applies, flipped on each tick; stopTimeTicker does not reset it
     * but forces the text visible directly.
     */
    private boolean statusBlinkShown;

    /**
     * Polls the service once a second while it plays and stops reposting itself once playback is
     * paused or stopped; refreshSeekBar and the Playing state start it again.
     */
    private Runnable seekBarUpdater = new Runnable() {

        @Override
        public void run() {
            if (seekBar != null && audioService != null
                    && (audioService.isPlaying() || audioService.isPaused())) {
                // Positions are written only for the shown track; if another track plays, the loop
                // keeps running but leaves the seek bar untouched.
                boolean isSamePlaylist = playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isSameTrack = isSamePlaylist && audioService.currentTrackIndex == trackIndex;
                if (isSameTrack) {
                    int position = audioService.getPosition();
                    // A position of 0 or less shows the bar at 0 and the text 0:00.
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekBarUpdater, 1000); // loop again
                }
            }
        }
    };

    // AUDIO CACHE RECEIVER

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every action except LOADED is matched to the shown track by comparing a URI extra
            // with getCurrentUri; empty extras are rejected, and getCurrentUri returns an empty
            // string when no item is shown, so nothing matches before showTrack has found an item.
            String action = intent.getAction();
            // LOADED: a cache file was loaded, so the download menu items may change.
            if ("com.belrelia.audiobook.AudioCache.broadcast.LOADED".equals(action)) {
                // LOADED names a cache file; only the shared file and this podcast's own file
                // affect this screen's menus.
                String filename = intent.getStringExtra("com.belrelia.audiobook.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals("audio_cache.dat")
                            || filename.equals("Podcast_1586765073_e13f9134e7_cache.dat")) {
                        updateMenuItems();
                    }
                }
            } else if ("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentUri())) {
                    updateMenuItems();
                }
            } else if ("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A finished download and a file already in the cache are handled the same way:
                // the progress bar hides, menus switch to delete, and the status becomes
                // DOWNLOADED.
                String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentUri())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    updateStatusStyle(CacheStatus.DOWNLOADED);

                    if (audioCacheService != null && playlist != null) {
                        // If the service is playing or paused on this track, its live position is
                        // stored together with the new status so the listener's place is kept;
                        // otherwise only the status is stored and any saved position stays.
                        int position = -1;
                        if (isPlayingCurrentTrack()
                                && (audioService.isPlaying() || audioService.isPaused())) {
                            position = audioService.getPosition();
                        }
                        if (position != -1) {
                            audioCacheService.setProgressAndStatus(fromUri, position, CacheStatus.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.belrelia.audiobook.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentUri())) {
                    // The deleted message stays for 4.5 seconds, then the status is recomputed:
                    // playback state wins while the service is bound and playing or paused,
                    // otherwise the cache status of the shown URI is used.
                    setStatusText(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        updateStatusStyle(CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        updateStatusStyle(CacheStatus.PAUSED);
                                    } else if (audioCacheService != null) {
                                        updateStatusStyle(audioCacheService.getStatus(getCurrentUri()));
                                    }
                                } else if (audioCacheService != null) {
                                    updateStatusStyle(audioCacheService.getStatus(getCurrentUri()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    // The toast is shown at once, independent of the delayed status restore.
                    Toast.makeText(Podcast_1586765073_e13f9134e7_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.belrelia.audiobook.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentUri())) {
                    updateStatusStyle(CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.belrelia.audiobook.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentUri())) {
                    // A non-empty error message is shown verbatim through the error_message
                    // format; without one the generic ERROR label is used.
                    String errorMessage = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        updateStatusStyle(CacheStatus.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS_CHANGE carries the URI in the FILE extra, not FROM_URI like the other
                // cache broadcasts.
                String file = intent.getStringExtra("com.belrelia.audiobook.extra.FILE");
                if (file != null && file.length() > 0
                        && file.equals(getCurrentUri())) {
                    String statusString = intent.getStringExtra("com.belrelia.audiobook.extra.STATUS");
                    if (statusString != null) {
                        // valueOf throws IllegalArgumentException for any string that is not a
                        // CacheStatus constant name, so the sender must use the enum's names.
                        CacheStatus status = CacheStatus.valueOf(statusString);
                        updateStatusStyle(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    // FILE DOWNLOADER RECEIVER

    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the downloader's progress, cancel and error broadcasts, again only for the
            // shown track's URI.
            final String action = intent.getAction();
            if ("com.belrelia.audiobook.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentUri())) {
                    long progressBytes = intent.getLongExtra("com.belrelia.audiobook.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.belrelia.audiobook.extra.TOTAL_BYTES", 0L);
                    // With a known total, a "x of y" text and a progress bar are shown; with a
                    // total of 0 only the byte count so far is shown and the bar is left as it
                    // was.
                    if (totalBytes > 0) {
                        setStatusText(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

                        // set progress bar also
                        int progress = TimeFormatter.toProgressUnits(progressBytes);
                        // Both byte counts go through the same conversion, so the bar's max and
                        // progress share one scale.
                        int max = TimeFormatter.toProgressUnits(totalBytes);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(progress);
                            // The bar hides itself once progress reaches max, so the final
                            // progress broadcast leaves no full bar on screen.
                            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusText(TimeFormatter.formatByteCount(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    // Menus are refreshed so the cancel item appears while bytes are arriving.
                    updateMenuItems();
                }
            } else if ("com.belrelia.audiobook.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentUri())) {
                    updateStatusStyle(CacheStatus.CANCELLED);
                    // Cancel and error both hide the bar, since no further progress will come for
                    // this URI.
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.belrelia.audiobook.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        updateStatusStyle(CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    // AUDIO SERVICE RECEIVERS
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Playback broadcasts drive the buttons, seek bar, blink and status for the shown
            // track, track changes and errors.
            String action = intent.getAction();
            if ("com.belrelia.audiobook.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.belrelia.audiobook.extra.STATE");
                // A missing PLAYER_TYPE reads as 0 and therefore never matches type 2.
                int playerType = intent.getIntExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 0);
                AudioItem playItem = intent.getParcelableExtra("com.belrelia.audiobook.extra.CURRENT_ITEM");
                // only follow the standard player while it plays the track shown here
                if (playerType == 2
                        && playlist != null && playItem != null
                        && playlist.getCurrentIndex() == trackIndex
                        && playItem.isSameAs(playlist.getCurrentItem())) {
                    // state must be a PlaybackState name; valueOf throws on any other string and
                    // on null.
                    PlaybackState playbackState = PlaybackState.valueOf(state);
                    updatePlayPauseButtons(playbackState == PlaybackState.Playing);
                    if (playbackState == PlaybackState.Playing) {
                        refreshSeekBar();
                        stopTimeTicker();
                        String target = getCurrentUri();
                        // A cache status such as STREAMING or DOWNLOADED takes priority over the
                        // plain PLAYING label; PLAYING is used only when the cache reports NONE or
                        // is unbound.
                        CacheStatus status = resolveCacheStatus(target, CacheStatus.PLAYING);
                        updateStatusStyle(status);
                    } else if (playbackState == PlaybackState.Paused) {
                        // Paused keeps the seek bar as it is and only starts the blink, so the
                        // last position stays visible.
                        startTimeTicker();
                        updateStatusStyle(CacheStatus.PAUSED);
                    } else if (playbackState == PlaybackState.Stopped) {
                        // The status falls back to STOPPED only when the cache has no status.
                        resetSeekBar();
                        stopTimeTicker();
                        String target = getCurrentUri();
                        CacheStatus status = resolveCacheStatus(target, CacheStatus.STOPPED);
                        updateStatusStyle(status);
                    } else if (playbackState == PlaybackState.Preparing) {
                        stopTimeTicker();
                        // Buffering is shown only for a remote item with no downloaded copy; local
                        // and downloaded files start without it.
                        if (playlist != null) {
                            AudioItem idItem = playlist.getItem(trackIndex);
                            if (idItem != null && idItem.isRemote()
                                    && (audioCacheService == null || !audioCacheService.isDownloaded(idItem.uri))) {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                    // have to call this to update 'Go to current track' item
                    if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
                        // Only the Playing state triggers the go-to-track update, so that item
                        // changes when playback actually begins.
                        updateGoToTrackItem();
                    }
                } else {
                    // Broadcasts about another track, list or player type leave this screen
                    // showing its own saved position, a play button and no blink.
                    resetSeekBar();
                    restoreSavedProgress(getCurrentUri());
                    updatePlayPauseButtons(false);
                    stopTimeTicker();
                }
            } else if ("com.belrelia.audiobook.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("com.belrelia.audiobook.extra.FILE");
                // The position is also stored as the track's progress in the cache, so leaving and
                // reopening the screen resumes from the last reported place.
                if (isCurrentFile(file)) {
                    // A missing SEEK_POSITION reads as 0, which moves the bar to the start.
                    int position = intent.getIntExtra("com.belrelia.audiobook.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        getSeekBar().setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(file, position);
                    }
                }
            } else if ("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // now playing text is not shown on this screen
            } else if ("com.belrelia.audiobook.broadcast.TRACK_CHANGED".equals(action)) {
                // The screen follows the service to its new track only while the service plays
                // this same playlist; the index already shown is ignored.
                int track = intent.getIntExtra("com.belrelia.audiobook.extra.TRACK_INDEX", -1);
                if (isPlaylistActive() && track != trackIndex) {
                    showTrack(track);
                }
            } else if ("com.belrelia.audiobook.broadcast.ERROR".equals(action)) {
                if (audioService != null) {
                    // Errors are shown only while the service is bound, and without a URI check,
                    // so any player error marks this screen.
                    updateStatusStyle(CacheStatus.ERROR);
                }
            }
        }
    }

    // LOW-LEVEL ACCESSORS
    private SeekBar getSeekBar() {
        // Finds the seek bar on first use and caches it; callers null-check the result because the
        // layout may not contain it.
        if (seekBar == null) {
            seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int tintSwatch) {
        // -1 means no swatch; then only the tint is applied and both layouts keep their own
        // backgrounds.
        if (toolbarSwatch != -1) {
            toolbarColor = toolbarSwatch;
            LinearLayout controlsLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
            LinearLayout headerLayout = (LinearLayout) this.findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTint(tintSwatch);
    }

    private void applyColorTint(int tintSwatch) {
        // Without a swatch the tint falls back to the text color of the themed toolbar context; if
        // the theme lacks the toolbar_theme attribute, the previous tintColor is kept.
        if (tintSwatch == -1) {
            int colorAttrId = ThemeUtils.resolveAttribute(this,
                    R.attr.toolbar_theme);
            if (colorAttrId != 0) {
                tintSwatch = ThemeUtils.getTextColor(ThemeUtils
                        .getThemedContext(this, colorAttrId));
                tintColor = tintSwatch;
            }
        } else {
            tintColor = tintSwatch;
        }
        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN keeps only the icon's shape and fills it with the tint color.
            playView.setColorFilter(tintColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(tintColor,
                    PorterDuff.Mode.SRC_IN);
        }
        // These lookups use local variables, so they tint the views without filling the lazily
        // cached fields.
        TextView currentTimeText = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(tintColor);
        }
        TextView statusText = (TextView) this.findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(tintColor);
        }
        TextView totalTimeText = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(tintColor);
        }
        TextView titleText = (TextView) this.findViewById(R.id.track_text);
        if (titleText != null) {
            titleText.setTextColor(tintColor);
        }
        TextView dateText = (TextView) this.findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(tintColor);
        }
    }

    // UTILITY METHODS

    private CacheItem.CacheStatus resolveCacheStatus(String target, CacheItem.CacheStatus defaultStatus) {
        // The cache service's status wins unless it is NONE or the service is unbound; for
        // example, with no cache service the call with PLAYING as the default returns PLAYING.
        CacheItem.CacheStatus status = audioCacheService != null
                ? audioCacheService.getStatus(target)
                : CacheItem.CacheStatus.NONE;
        if (status == CacheItem.CacheStatus.NONE) {
            status = defaultStatus;
        }
        return status;
    }

    private static void addContextMenuItem(ContextMenu menu, int id, int textResId) {
        // Ids already in the menu are skipped, so building the context menu again does not
        // duplicate entries.
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, Menu.NONE, textResId);
        }
    }

    /**
     * Returns the URI of the item at trackIndex, or an empty string when there is no playlist or
     * no item at that index.
     */
    private String getCurrentUri() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    /**
     * The seek bar position is the start offset for play requests, so a drag on a stopped track
     * sets where playback begins; 0 when the seek bar is missing.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        } else {
            return 0;
        }
    }

    /**
     * True when the service holds a list equal to this one, whichever track it is on.
     */
    private boolean isPlaylistActive() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Narrower than isPlaylistActive: the service must also be on the shown track.
     */
    private boolean isPlayingCurrentTrack() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Compares against the playlist's own current index, which can differ from the service's
     * currentTrackIndex when the lists are separate instances.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * A download is allowed for any status other than QUEUED, DOWNLOADING, DOWNLOADED and PLAYING,
     * so NONE, CANCELLED or ERROR allow another try; without a cache service it is always false.
     */
    private boolean canDownloadFile(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheStatus status = audioCacheService.getStatus(uri);
        return status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING
                && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING;
    }

    /**
     * Used by the context menu and onPrepareOptionsMenu to offer cancel while a download is
     * waiting or running.
     */
    private boolean isQueuedOrDownloading(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheStatus status = audioCacheService.getStatus(uri);
        return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
    }

    private boolean isDownloading(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheStatus status = audioCacheService.getStatus(uri);
        return status == CacheStatus.DOWNLOADING;
    }

    private boolean isCurrentFile(String file) {
        // Matches a broadcast's file extra against the shown track, rejecting null and empty
        // values.
        return file != null && file.length() > 0 && file.equals(getCurrentUri());
    }

    // HIGH-LEVEL ACCESSORS

    private CacheItem.CacheStatus getCacheStatus(String uri) {
        // NONE stands in for an unbound cache service, which showTrack reads as "not downloading".
        return audioCacheService != null ? audioCacheService.getStatus(uri) : CacheStatus.NONE;
    }

    // UI ACTION FUNCTIONS

    private void showTrack(int index) {
        // An index with no item in the playlist is ignored and trackIndex stays as it was; a found
        // item moves trackIndex and redraws title, track number, date, description, status,
        // duration, saved progress, menus and playback state for it.
        if (playlist != null) {
            AudioItem mediaItem = playlist.getItem(index);
            if (mediaItem != null) {
                trackIndex = index;
                String title = mediaItem.title;
                String description = mediaItem.description;
                String artist = "";
                String date = mediaItem.date;
                // A parseable date becomes a relative span counted in minutes at finest, with
                // abbreviated units and month; an unparseable date is shown as given, and a null
                // or empty one hides the date view.
                if (date != null && date.length() > 0) {
                    java.util.Date date_date = DateParser.parse(date);
                    Date now = new Date();
                    String timeSpan;
                    if (date_date != null) {
                        timeSpan = DateUtils.getRelativeTimeSpanString(date_date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        timeSpan = date;
                    }
                    date = timeSpan;
                } else {
                    date = "";
                }

                TextView titleView = (TextView) this.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(title);
                }
                TextView trackView = (TextView) this.findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // Track numbers are 1-based: index 2 in a 10-item playlist passes 3 and 10 to
                    // the x_of_y string.
                    int trackNumber = trackIndex + 1;
                    int trackCount = playlist.size();
                    String trackNumberText = getString(R.string.x_of_y, trackNumber, trackCount);
                    if (trackView != null) {
                        trackView.setText(trackNumberText);
                        trackView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackView != null) {
                        trackView.setVisibility(View.GONE);
                    }
                }
                TextView dateView = (TextView) this.findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (dateView != null) {
                        dateView.setText(date);
                        dateView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateView != null) {
                        dateView.setVisibility(View.GONE);
                    }
                }
                TextView descriptionView = (TextView) this.findViewById(R.id.description_text);
                if (descriptionView != null) {
                    // A null description shows the no_description string instead of leaving the
                    // previous track's text.
                    descriptionView.setText(description != null ? description
                            : getString(R.string.no_description));
                }
                TextView artistHeading = (TextView) this.findViewById(R.id.artist_heading);
                View artistLine = (View) this.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.findViewById(R.id.artist_text);
                if (artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                // restore cache status when not playing
                refreshStatus(mediaItem.uri);
                // hide download progress unless the file is downloading
                if (getCacheStatus(mediaItem.uri) != CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }
                // The duration is in seconds for the total time text and multiplied by 1000 for
                // the seek bar, so a 90 second item gives a max of 90000; a duration of 0 leaves
                // both as they were.
                int duration = mediaItem.duration;
                if (duration > 0) {
                    setTotalTimeText(TimeFormatter.formatSeconds(duration));
                    if (getSeekBar() != null) {
                        getSeekBar().setMax(duration * 1000);
                    }
                }
                // show saved progress
                restoreSavedProgress(mediaItem.uri);
                // update menu items
                updateGoToTrackItem();
                // syncPlaybackState runs after the cached status and saved position are drawn, so
                // when the service is on this track its live state overrides them.
                updateMenuItems();

                // sync show with current state of playback
                syncPlaybackState();
                getActivityTitleForAnalytics();
                String category = "Podcast (" + AppUtils.getActivityName(this, activityId) + ")";
            }
        }
    }

    private void playWithMode(PlayerType playerType) {
        // Nothing happens unless trackIndex is valid for the playlist; when bound, the service is
        // handed this playlist first so the TRACK_INDEX in the play intent refers to the same
        // list.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setCacheEnabled(true);
            }
            AudioItem mediaItem = playlist.getItem(trackIndex);
            if (mediaItem != null) {
                // start playing item
                // handle stream, play local, or download the file first
                if (mediaItem.isLocalFile() || mediaItem.isAsset()) {
                    Intent intent = new Intent("com.belrelia.audiobook.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
                    int position = getSeekPosition();
                    intent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", position);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(mediaItem.uri, position);
                    }
                    updateStatusStyle(CacheStatus.PLAYING);
                    startAndBindAudio(intent);
                } else if (!mediaItem.type.isLiveStream() && mediaItem.isRemote()) {
                    if (audioCacheService != null) {
                        if (audioCacheService.isDownloaded(mediaItem.uri)) {
                            Intent intent = new Intent("com.belrelia.audiobook.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
                            int position = getSeekPosition();
                            intent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", position);
                            audioCacheService.setProgress(mediaItem.uri, position);
                            // The label stays STREAMING when the service is already streaming this
                            // very file, even though a downloaded copy now exists.
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                                    && audioService.isStreaming()) {
                                updateStatusStyle(CacheStatus.STREAMING);
                            } else {
                                updateStatusStyle(CacheStatus.PLAYING);
                            }
                            startAndBindAudio(intent);
                        } else if (playerType == PlayerType.STREAM) {
                            Intent intent = new Intent("com.belrelia.audiobook.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
                            int position = getSeekPosition();
                            intent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", position);
                            audioCacheService.setProgress(mediaItem.uri, position);
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                                    && audioService.isPlayingLocal()) {
                                updateStatusStyle(CacheStatus.PLAYING);
                            } else {
                                updateStatusStyle(CacheStatus.STREAMING);
                            }
                            startAndBindAudio(intent);
                        } else if (canDownloadFile(mediaItem.uri)) {
                            String from = mediaItem.uri;
                            if (from != null && from.length() > 0) {
                                if (StorageChecker.isExternalStorageAvailable()) {
                                    audioCacheService.setProgress(mediaItem.uri, getSeekPosition());
                                    boolean started = audioCacheService.download(from, true);
                                    if (!started) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    // no external storage available, tell the user
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } else {
                        // A remote track cannot be played from here while the cache service is
                        // unbound.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    private void pausePlayback() {
        // pause playback if the current track is playing
        if (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex) {

            if (audioCacheService != null) {
                // The PAUSED status is written to the cache before the pause intent is sent, so
                // the cache reads PAUSED before the service handles the request.
                audioCacheService.setStatus(getCurrentUri(), CacheStatus.PAUSED);
            }
            startService(new Intent("com.belrelia.audiobook.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
        }
    }

    /**
     * Applies the same state mapping as the STATE_CHANGED handler, but reads the state from the
     * service directly when a track is shown; any track that is not the service's current one gets
     * a play button and no blink.
     */
    private void syncPlaybackState() {
        // sync show with current state of playback
        if (audioService != null) {
            if (!isPlayingCurrentTrack()) {
                updatePlayPauseButtons(false);
                stopTimeTicker();
                return;
            }
            updatePlayPauseButtons(audioService.isPlaying());
            PlaybackState playbackState = audioService.getState();
            if (playbackState == PlaybackState.Playing) {
                refreshSeekBar();
                stopTimeTicker();
                String target = getCurrentUri();
                CacheStatus status = resolveCacheStatus(target, CacheStatus.PLAYING);
                updateStatusStyle(status);
            } else if (playbackState == PlaybackState.Paused) {
                startTimeTicker();
                updateStatusStyle(CacheStatus.PAUSED);
            } else if (playbackState == PlaybackState.Stopped) {
                resetSeekBar();
                stopTimeTicker();
                String target = getCurrentUri();
                CacheStatus status = resolveCacheStatus(target, CacheStatus.STOPPED);
                updateStatusStyle(status);
            } else if (playbackState == PlaybackState.Preparing) {
                stopTimeTicker();
                if (playlist != null) {
                    AudioItem mediaItem = playlist.getItem(trackIndex);
                    if (mediaItem != null && mediaItem.isRemote()
                            && (audioCacheService == null || !audioCacheService.isDownloaded(mediaItem.uri))) {
                        setStatusText(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * startService delivers the intent on every call; the bind happens only once, and when already
     * bound the seek bar is refreshed at once because onServiceConnected will not run again.
     */
    private void startAndBindAudio(Intent audioIntent) {
        startService(audioIntent);
        if (!audioBound) {
            audioBindRequested = true;
            Intent startIntent = audioIntent;
            bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
        } else {
            refreshSeekBar();
        }
    }

    // PRIVATE UI UPDATERS

    private void updatePlayPauseButtons(boolean playing) {
        // Looks up the buttons if needed, then shows exactly one of play or pause.
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = (View) this.findViewById(R.id.buttons);
        }
        // Without this swap a tap on the container would keep sending play while the track is
        // playing.
        if (buttonsView != null) {
            // swap click listener to match the playing state
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) this.findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Writes raw text, bypassing the labels of updateStatusStyle; the next status update
     * overwrites it.
     */
    private void setStatusText(String message) {
        if (statusText == null) {
            statusText = (TextView) this.findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Recomputes download, cancel and delete visibility from the cache and invalidates the menu
     * only when a visibility actually changed, so frequent progress broadcasts do not rebuild the
     * menu each time.
     */
    private void updateMenuItems() {
        boolean show;
        boolean redrawOptions = false;
        if (audioCacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem mediaItem = playlist.getItem(trackIndex);
            // show is true only for a remote item without a downloaded copy; download also needs
            // canDownloadFile, cancel needs the DOWNLOADING status, and delete depends only on a
            // downloaded copy existing.
            show = mediaItem != null && mediaItem.isRemote() && !audioCacheService.isDownloaded(uri);
            if (downloadItem != null) {
                boolean wasVisible = downloadItem.isVisible();
                boolean isVisible = show && canDownloadFile(uri);
                if (wasVisible != isVisible) {
                    downloadItem.setVisible(isVisible);
                    redrawOptions = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean wasVisible = cancelDownloadItem.isVisible();
                boolean isVisible = show && isDownloading(uri);
                if (wasVisible != isVisible) {
                    cancelDownloadItem.setVisible(isVisible);
                    redrawOptions = true;
                }
            }
            if (deleteItem != null) {
                boolean wasVisible = deleteItem.isVisible();
                boolean isVisible = audioCacheService.isDownloaded(getCurrentUri());
                if (wasVisible != isVisible) {
                    deleteItem.setVisible(isVisible);
                    redrawOptions = true;
                }
            }
        } else {
            // Without the cache service or a playlist all three items are hidden.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                redrawOptions = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                redrawOptions = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                redrawOptions = true;
            }
        }

        if (redrawOptions) {
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) this.findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(timeText);
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) this.findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(totalTime);
        }
    }

    private void updateGoToTrackItem() {
// update visibility of 'Go to current track' item if available
// make invisible if current track
        if (goToTrackItem != null) {
            boolean wasVisible = goToTrackItem.isVisible();
            boolean isVisible = false;
            // For example, if the playlist's current index is 4 while index 2 is shown and the
            // service holds this list, isCurrentTrack is false and the item appears.
            if (audioService != null && trackIndex != -1
                    && isPlaylistActive() && !isCurrentTrack()) {
                // if active playlist is the same as this one
                // and the track is not the current track
                // then show button
                isVisible = true;
            }
            if (wasVisible != isVisible) {
                goToTrackItem.setVisible(isVisible);
                // The menu is invalidated only on a change, matching updateMenuItems.
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void refreshStatus(String uri) {
        // While the cache service is unbound the status line keeps its previous text.
        if (audioCacheService != null) {
            CacheStatus status = audioCacheService.getStatus(uri);
            updateStatusStyle(status);
        }
    }

    private void restoreSavedProgress(String uri) {
        // A saved position above 0 is drawn on the bar and as text; 0, a negative value or a
        // missing seek bar resets to 0:00; an unbound cache leaves everything untouched.
        if (audioCacheService != null) {
            int position = audioCacheService.getProgress(uri);
            if (position > 0 && getSeekBar() != null) {
                getSeekBar().setProgress(position);
                setCurrentTimeText(TimeFormatter.formatTime(position));
            } else {
                resetSeekBar();
            }
        }
    }

    /**
     * Unlike getSeekBar this path still writes 0:00 when the layout has no seek bar.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * The seek bar is always looked up again, since onStop clears the field. With the service
     * prepared on the shown track it draws the live position and duration and starts the
     * once-a-second updater; otherwise it shows the track's saved position.
     */
    private void refreshSeekBar() {
        seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isSamePlaylist = playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isSameTrack = isSamePlaylist
                    && audioService.currentTrackIndex == trackIndex;
            if (audioService.isPrepared() && isSameTrack) {
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                // A duration of 0 or less shows 0:00 as the total.
                setTotalTimeText(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekBarUpdater, 1000);
                }
            } else {
                // show the saved position of this track
                AudioItem mediaItem = playlist != null ? playlist.getItem(trackIndex) : null;
                if (audioCacheService != null && mediaItem != null) {
                    int position = audioCacheService.getProgress(mediaItem.uri);
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    // Without the cache service or an item the bar goes to 0 but the time text
                    // keeps its value.
                    seekBar.setProgress(0);
                }
            }
            // The listener is reinstalled on each refresh and reacts only to user drags while the
            // service is bound: a drag seeks the service when it is on the shown track and always
            // stores the new position, which getSeekPosition later uses as the start offset.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // update 0:00 display
                    if (fromUser && audioService != null) {
                        boolean isSamePlaylist = playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isSameTrack = isSamePlaylist
                                && audioService.currentTrackIndex == trackIndex;
                        if (isSameTrack) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.formatTime(progress));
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

            // The pause button appears only when the service is playing the shown track.
            updatePlayPauseButtons(audioService.isPlaying() && isSameTrack);
        }
    }

    private void startTimeTicker() {
        // Both tickers need currentTimeText, which is set only after setCurrentTimeText has run
        // once; before that they do nothing.
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void stopTimeTicker() {
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            // The text is forced visible on stop so the blink never leaves it hidden.
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void updateStatusStyle(CacheItem.CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView) this.findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // STOPPED and READY clear the status line; every other status shows its label.
            if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1586765073_e13f9134e7_activity_title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        // Preferences opens PodcastPreferences; onStart rereads the player type when this screen
        // returns.
        switch (item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            case R.id.download:
                // With the cache service bound the download is requested directly; otherwise the
                // service is started with a DOWNLOAD intent carrying the URI and AUTOPLAY false.
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUri(), false);
                } else {
                    intent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case R.id.rewind:
                // The seek to 0 goes to the service track, and the saved position is reset for the
                // playlist's current item. Both are the shown track.
                if (isPlayingCurrentTrack()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        if (playlist != null) {
                            AudioItem mediaItem = playlist.getCurrentItem();
                            if (mediaItem != null) {
                                audioCacheService.setProgress(mediaItem.uri, 0);
                            }
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        getSeekBar().setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case R.id.stop:
                // Stop is sent only while the service holds this playlist, so this menu does not
                // end playback started from another list.
                if (isPlaylistActive()) {
                    startService(new Intent("com.belrelia.audiobook.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentUri());
                } else {
                    intent = new Intent("com.belrelia.audiobook.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
            case R.id.share:
                // The message has the form title (artist, album, date) uri, with only the parts
                // present; for example title T with only a parseable date gives "T (date) uri",
                // and a date that fails to parse is dropped while its parentheses stay. With no
                // playlist the message is the activity title, and with a playlist but no item it
                // stays empty.
                String shareMessage = "";

                String activityTitle = getTitle().toString();
                if (playlist != null) {
                    AudioItem item2Share = playlist.getItem(trackIndex);
                    if (item2Share != null) {
                        String msg = item2Share.title;
                        String artist = item2Share.artist;
                        String collection = item2Share.album;
                        String date = item2Share.date;

                        boolean hasArtist = artist != null
                                && artist.length() > 0;
                        boolean hasCollection = collection != null
                                && collection.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;

                        if (hasArtist || hasCollection || hasDate) {
                            msg += " (";
                            if (hasArtist) {
                                msg += artist;
                                if (hasCollection) {
                                    msg += ", " + collection;
                                }
                                if (hasDate) {
                                    java.util.Date date_date = DateParser.parse(date);
                                    if (date_date != null) {
                                        // FORMAT_SHOW_DATE with FORMAT_ABBREV_ALL gives an
                                        // abbreviated date without time.
                                        msg += ", " + DateUtils.formatDateTime(this, date_date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasCollection) {
                                msg += collection;
                                if (hasDate) {
                                    java.util.Date date_date = DateParser.parse(date);
                                    if (date_date != null) {
                                        msg += ", " + DateUtils.formatDateTime(this, date_date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                java.util.Date date_date = DateParser.parse(date);
                                if (date_date != null) {
                                    msg += DateUtils.formatDateTime(this, date_date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            msg += ")";
                        }
                        msg += " ";
                        msg += item2Share.uri;
                        shareMessage = msg;
                    }
                } else {
                    shareMessage = activityTitle;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The listening_to string wraps the message before it is sent as plain text
                // through the share chooser.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareMessage));
                startActivity(intent);
                return true;
            case R.id.goto_current_track:
                // The playlist's own current index decides the target; -1 means no track is
                // current and a toast is shown instead.
                int currentIndex = -1;
                if (playlist != null) {
                    currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Attached to the play button and, while not playing, to the buttons container.
     */
    final class PlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // plays, streams or downloads the current track depending on the player mode
            PlayerType mode = playerMode;
            playWithMode(mode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Attached to the pause button and, while playing, to the buttons container.
     */
    final class PauseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // set title
        setToolbarTitle(R.string.Podcast_1586765073_e13f9134e7_activity_title);

        // The controls layout is inflated into the music_controls stub; setInflatedId(-1) leaves
        // the inflated root with the id from its own layout.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // grab play button and assign listener
        if (playButton == null) {
            // Each button gets its click listener and is registered for the context menu, so a
            // long press opens the playback and download menu built in onCreateContextMenu.
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = (View) this.findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // The activity id is resolved only when not already set.
        if (activityId == -1) {
            String activityName = "com.belrelia.audiobook.Podcast_1586765073_e13f9134e7";
            activityId = AppUtils.getActivityId(this, activityName);
        }
        // After recreation the index saved under "Track" is restored; it is drawn here only if a
        // playlist is already held, otherwise onStart shows it once a playlist is found.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                // This local index shadows the field; showTrack sets the field only if the
                // playlist has an item at that index.
                int trackIndex = intent
                        .getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1586765073_e13f9134e7_PlaylistManager.getCurrentPlaylist();
                // show the track at the specified index
                showTrack(trackIndex);
            }
        }

        // show ad
        LinearLayout adWrapper = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adWrapper);
        // set media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The theme tint is applied at once; onToolbarSwatchReady may replace it later with a
        // swatch.
        applyColorTint(-1);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }

        // add items now
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Without the cache service or a playlist the menu keeps only its header.
        boolean show = audioCacheService != null && playlist != null;
        if (show) {
            AudioItem mediaItem = playlist.getItem(trackIndex);

            // Remote tracks without a downloaded copy get download, cancel and stream entries;
            // local or downloaded tracks get play instead.
            if (mediaItem != null && mediaItem.isRemote()
                    && !audioCacheService.isDownloaded(getCurrentUri())) {
                if (downloadEnabled && canDownloadFile(getCurrentUri())) {
                    addContextMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addContextMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentUri())) {
                    addContextMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                boolean notPlayingAudio;
                String target = getCurrentUri();
                if (audioCacheService != null) {
                    CacheStatus status = audioCacheService.getStatus(target);
                    // Stream is offered only when the cache status shows the track is not already
                    // streaming, downloading, downloaded, playing or paused.
                    notPlayingAudio = (status != CacheStatus.STREAMING
                            && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING && status != CacheStatus.PAUSED);
                } else {
                    notPlayingAudio = false;
                }
                if (notPlayingAudio) {
                    addContextMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addContextMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addContextMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                // When unbound, isPlayingCurrentTrack is false, so the second operand is never
                // evaluated and play is always offered.
                if (audioService == null) {
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addContextMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addContextMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                        addContextMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addContextMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Rewind appears once the seek bar is past 0; delete appears whenever a downloaded
            // copy exists.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addContextMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            if (audioCacheService.isDownloaded(getCurrentUri())) {
                addContextMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // custom popup menu items
        Intent intent;
        // Ids 11 to 19 match those added in onCreateContextMenu; cases 14 and 15 break out of the
        // switch and reach the analytics call below, the others return directly.
        switch (item.getItemId()) {
            case 11:
                if (playlist != null) {
                    AudioItem mediaItem = playlist.getItem(trackIndex);
                    if (mediaItem != null) {
                        // A fresh request code for each call keeps separate play PendingIntents
                        // from being matched as the same one by the system.
                        int requestCode = IdGenerator.next();
                        PendingIntent playIntent = Podcast_1586765073_e13f9134e7.createPlayPendingIntent(this, playlist, trackIndex, mediaItem.title, requestCode);
                        if (audioCacheService != null) {
                            audioCacheService.download(getCurrentUri(), false, true, playIntent);
                        } else {
                            intent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentUri());
                            intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", true);
                            intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;
            case 12:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUri(), false);
                } else {
                    intent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13:
                // cancel downloading
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case 14:
                // Stream forces STREAM mode whatever the preference says, while play uses the
                // preferred mode.
                playWithMode(PlayerType.STREAM);
                break;
            case 15:
                playWithMode(playerMode);
                break;
            case 16:
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            case 17:
                if (isPlaylistActive()) {
                    intent = new Intent("com.belrelia.audiobook.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18:
                if (isPlaylistActive()) {
                    // The service is seeked to 0 whenever it holds this playlist, but the seek bar
                    // is zeroed only when the service is on the shown track.
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        if (playlist != null) {
                            AudioItem mediaItem = playlist.getCurrentItem();
                            if (mediaItem != null) {
                                audioCacheService.setProgress(mediaItem.uri, 0);
                            }
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        getSeekBar().setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case 19:
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentUri());
                } else {
                    intent = new Intent("com.belrelia.audiobook.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentUri());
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // cache handle to certain menu items
        goToTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (showShareItem) {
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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Recomputed on every preparation: go-to-track shows when the service holds this list and
        // the playlist's current index is set and differs from the shown track.
        if (goToTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                boolean show = isSamePlaylist
                        && currentTrackIndex != -1
                        && currentTrackIndex != trackIndex;
                goToTrackItem.setVisible(show);
            } else {
                goToTrackItem.setVisible(false);
            }
        }

        // Here cancel shows for QUEUED as well as DOWNLOADING, and all download entries hide while
        // downloads are switched off.
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem mediaItem = playlist.getItem(trackIndex);
            boolean show = mediaItem != null && mediaItem.isRemote() && !audioCacheService.isDownloaded(uri);
            if (downloadItem != null) {
                downloadItem.setVisible(show && canDownloadFile(uri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(show && isQueuedOrDownloading(uri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(audioCacheService.isDownloaded(getCurrentUri()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }

        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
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
    protected boolean isParentReachable() {
        // The parent is reachable when the shared checker accepts this activity for the "material"
        // style.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // The new intent replaces the stored one so later reads of TRACK_INDEX see it; the
            // playlist manager's current list is adopted when present, and a track is shown only
            // when the intent names one.
            setIntent(intent);
            Playlist targetPlaylist = Podcast_1586765073_e13f9134e7_PlaylistManager.getCurrentPlaylist();
            if (targetPlaylist != null) {
                playlist = targetPlaylist;
            }
            int trackIndexFromIntent = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndexFromIntent != -1) {
                showTrack(trackIndexFromIntent);
            }
        }

    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The playlist comes from the playlist manager when this screen holds none, for example on
        // first start.
        if (playlist == null) {
            playlist = Podcast_1586765073_e13f9134e7_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            int trackIndex;
            // A track already chosen wins over the intent's TRACK_INDEX, so returning to the
            // screen keeps the track the user moved to.
            if (this.trackIndex != -1) {
                trackIndex = this.trackIndex;
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }
        playerMode = PodcastPreferences.getPlayerType(this);
        // register

        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("com.belrelia.audiobook.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started and bound; when the binding is still live from before, the
        // cache file is selected again instead.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.belrelia.audiobook.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.mergeAndDelete("audio_cache.dat");
            audioCacheService.selectCache("Podcast_1586765073_e13f9134e7_cache.dat");
        }

        // Each receiver is created and registered only after onStop has cleared it, so repeated
        // starts never register the same receiver twice.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.belrelia.audiobook.broadcast.STATE_CHANGED"
            );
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
        if (downloadReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belrelia.audiobook.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.belrelia.audiobook.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.belrelia.audiobook.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.belrelia.audiobook.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                localBroadcastManager.registerReceiver(downloadReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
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
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }
        // refreshSeekBar runs last so the seek bar reflects the shown track even before the
        // services connect.
        refreshSeekBar();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // save current track
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The cache is saved while audioCacheService is still set, because the unbind below clears
        // it.
        AudioCacheService.requestSave(this, audioCacheService);
        // The unbind happens whenever a bind was requested, even if the connection never arrived,
        // and both flags are cleared so onStart binds again.
        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
            audioService = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
        // unregister
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloadReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // The blink starts again on the next start once the service reconnects paused.
        stopTimeTicker();
        // The views are dropped so the next start looks them up again, while currentTimeText stays
        // cached for the tickers.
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
        // The ad is loaded again into the same content wrapper used in onCreate.
        LinearLayout adWrapper = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adWrapper);
    }
}
