/*
 * Shows one episode of a podcast playlist and drives its playback and offline caching through two
 * bound services: AudioService plays the audio, and AudioCacheService tracks downloads, cache
 * status and saved positions per URI. onStart takes the shared playlist, loads the track at
 * trackIndex or at the intent's TRACK_INDEX extra, binds both services and registers three local
 * broadcast receivers; onStop saves the cache, unbinds and unregisters them. Service callbacks and
 * broadcasts update one shared set of views (seek bar, time texts, status text, play and pause
 * buttons, download bar) and the download, cancel, delete and go-to-track menu items, after
 * checking that the broadcast's URI or track is the one shown. Button clicks, context menu and
 * options menu choices become start-service intents or direct service calls. Seek positions are
 * copied into the cache service as saved progress, so a track reopened later resumes where its
 * seek bar was left.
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

public class Podcast_1586142621_f7e33c3b21_Episode extends AndromoActivity {
    /**
     * Started by clicks on the play button and, while not playing, on the buttons container. It
     * plays the shown track in playerMode, which onStart reads from the podcast preferences each
     * time the screen becomes visible.
     */
    final class PlayClickListener implements View.OnClickListener {
        private PlayClickListener() {
        }

        @Override
        public final void onClick(View v) {
            Podcast_1586142621_f7e33c3b21_Episode.this.startPlayback(Podcast_1586142621_f7e33c3b21_Episode.this.playerMode);
            Podcast_1586142621_f7e33c3b21_Episode.this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Set on the pause button and, while playing, on the buttons container. pausePlayback only
     * acts when the service is on this playlist and on this track, so a click while another track
     * plays does nothing.
     */
    final class PauseClickListener implements View.OnClickListener {
        private PauseClickListener() {
        }

        @Override
        public final void onClick(View v) {
            Podcast_1586142621_f7e33c3b21_Episode.this.pausePlayback();
        }
    }

    /**
     * Receives AudioService broadcasts through LocalBroadcastManager. onStart registers it for
     * STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR;
     * NOW_PLAYING_TEXT_CHANGED matches no branch, so it has no effect here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belrelia.audiobook.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra holds the name of a PlaybackState constant. A broadcast without
                // PLAYER_TYPE reads as 0 and so fails the player type test below.
                String state = intent.getStringExtra("com.belrelia.audiobook.extra.STATE");
                int playerType = intent.getIntExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = (AudioItem) intent.getParcelableExtra("com.belrelia.audiobook.extra.CURRENT_ITEM");
                // Updates apply only when the broadcast comes from player type 2, which is what
                // this screen sets, and names the track shown here. Any other broadcast means
                // another player or track is active, so the controls fall back to play and the
                // seek bar shows the saved position.
                if (playerType != 2 || Podcast_1586142621_f7e33c3b21_Episode.this.playlist == null || audioItem == null || Podcast_1586142621_f7e33c3b21_Episode.this.playlist.getCurrentIndex() != Podcast_1586142621_f7e33c3b21_Episode.this.trackIndex || !audioItem.isSameAs(Podcast_1586142621_f7e33c3b21_Episode.this.playlist.getCurrentItem())) {
                    Podcast_1586142621_f7e33c3b21_Episode.this.resetSeekBar();
                    Podcast_1586142621_f7e33c3b21_Episode.this.restoreDownloadProgress(Podcast_1586142621_f7e33c3b21_Episode.this.getCurrentUri());
                    Podcast_1586142621_f7e33c3b21_Episode.this.updatePlayPauseButtons(false);
                    Podcast_1586142621_f7e33c3b21_Episode.this.stopBlink();
                    return;
                }
                // PlaybackState.valueOf throws IllegalArgumentException for a name that is not a
                // constant and NullPointerException for a missing extra, so a STATE_CHANGED
                // broadcast for this track must carry a valid state.
                Podcast_1586142621_f7e33c3b21_Episode.this.onStateChanged(PlaybackState.valueOf(state));
                if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
                    // Once this track plays, the service's current index may match or differ from
                    // the shown one, so the go-to-track item is checked again.
                    Podcast_1586142621_f7e33c3b21_Episode.this.updateGotoTrackItem();
                }
            } else if ("com.belrelia.audiobook.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("com.belrelia.audiobook.extra.FILE");
                // Position broadcasts name the file URI being played. Only those for the shown
                // track move the seek bar and are stored as progress, so another episode playing
                // in the background cannot overwrite this episode's resume point.
                if (Podcast_1586142621_f7e33c3b21_Episode.this.isCurrentTrackUri(file)) {
                    int position = intent.getIntExtra("com.belrelia.audiobook.extra.SEEK_POSITION", 0);
                    // getSeekBar finds the view again if needed, because onStop clears the cached
                    // seekBar field.
                    if (Podcast_1586142621_f7e33c3b21_Episode.this.getSeekBar() != null) {
                        Podcast_1586142621_f7e33c3b21_Episode.this.seekBar.setProgress(position);
                        Podcast_1586142621_f7e33c3b21_Episode.this.setCurrentTime(TimeFormatter.formatTime(position));
                    }
                    if (Podcast_1586142621_f7e33c3b21_Episode.this.audioCacheService != null) {
                        Podcast_1586142621_f7e33c3b21_Episode.this.audioCacheService.setProgress(file, position);
                    }
                }
            } else if ("com.belrelia.audiobook.broadcast.TRACK_CHANGED".equals(action)) {
                // When the service moves to another track of this same playlist, the screen
                // follows it by loading the new index; broadcasts about another playlist, or about
                // the index already shown, are ignored.
                int newTrackIndex = intent.getIntExtra("com.belrelia.audiobook.extra.TRACK_INDEX", -1);
                if (Podcast_1586142621_f7e33c3b21_Episode.this.isPlaylistPlaying() && newTrackIndex != Podcast_1586142621_f7e33c3b21_Episode.this.trackIndex) {
                    Podcast_1586142621_f7e33c3b21_Episode.this.loadTrack(newTrackIndex);
                }
            } else if ("com.belrelia.audiobook.broadcast.ERROR".equals(action)) {
                // A playback error only changes the status text while the playback service is
                // bound.
                if (Podcast_1586142621_f7e33c3b21_Episode.this.audioService != null) {
                    Podcast_1586142621_f7e33c3b21_Episode.this.setCacheStatusText(CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Receives AudioCacheService broadcasts. Apart from LOADED, each action is ignored unless its
     * URI is non-empty and equals getCurrentUri, which is empty when no track is loaded, so an
     * unloaded screen reacts to none of them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belrelia.audiobook.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.belrelia.audiobook.extra.FILENAME");
                // LOADED names the cache file that finished loading; only the two files this
                // screen merges and selects when the cache service connects affect the menu items.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast_1586142621_f7e33c3b21_cache.dat"))) {
                    Podcast_1586142621_f7e33c3b21_Episode.this.updateCacheMenuItems();
                }
            } else if ("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast_1586142621_f7e33c3b21_Episode.this.getCurrentUri())) {
                    Podcast_1586142621_f7e33c3b21_Episode.this.updateCacheMenuItems();
                }
            } else if ("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast_1586142621_f7e33c3b21_Episode.this.getCurrentUri())) {
                    Podcast_1586142621_f7e33c3b21_Episode.this.hideDownloadProgress();
                    Podcast_1586142621_f7e33c3b21_Episode.this.updateCacheMenuItems();
                    Podcast_1586142621_f7e33c3b21_Episode.this.setCacheStatusText(CacheStatus.DOWNLOADED);
                    // Completion is written back to the cache with the live position when the
                    // service is on this track, or as status alone otherwise, as decided in
                    // saveDownloadedStatus.
                    Podcast_1586142621_f7e33c3b21_Episode.this.saveDownloadedStatus(fromUri, CacheStatus.DOWNLOADED);
                }
            } else if ("com.belrelia.audiobook.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast_1586142621_f7e33c3b21_Episode.this.getCurrentUri())) {
                    // The deleted message stays up for 4500 ms; the delayed task then replaces it
                    // with the status that fits the state at that moment.
                    Podcast_1586142621_f7e33c3b21_Episode.this.setStatusMessage(context.getString(R.string.status_deleted));
                    if (Podcast_1586142621_f7e33c3b21_Episode.this.uiHandler != null) {
                        // Priority inside the task: playing, then paused, then whatever status the
                        // cache service reports for the shown URI. If neither service is bound by
                        // then, the text keeps the deleted message and only the menu items are
                        // refreshed.
                        Podcast_1586142621_f7e33c3b21_Episode.this.uiHandler.postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                if (Podcast_1586142621_f7e33c3b21_Episode.this.audioService != null) {
                                    if (Podcast_1586142621_f7e33c3b21_Episode.this.audioService.isPlaying()) {
                                        Podcast_1586142621_f7e33c3b21_Episode.this.setCacheStatusText(CacheStatus.PLAYING);
                                    } else if (Podcast_1586142621_f7e33c3b21_Episode.this.audioService.isPaused()) {
                                        Podcast_1586142621_f7e33c3b21_Episode.this.setCacheStatusText(CacheStatus.PAUSED);
                                    } else if (Podcast_1586142621_f7e33c3b21_Episode.this.audioCacheService != null) {
                                        Podcast_1586142621_f7e33c3b21_Episode.this.setCacheStatusText(Podcast_1586142621_f7e33c3b21_Episode.this.audioCacheService.getStatus(Podcast_1586142621_f7e33c3b21_Episode.this.getCurrentUri()));
                                    }
                                } else if (Podcast_1586142621_f7e33c3b21_Episode.this.audioCacheService != null) {
                                    Podcast_1586142621_f7e33c3b21_Episode.this.setCacheStatusText(Podcast_1586142621_f7e33c3b21_Episode.this.audioCacheService.getStatus(Podcast_1586142621_f7e33c3b21_Episode.this.getCurrentUri()));
                                }
                                Podcast_1586142621_f7e33c3b21_Episode.this.updateCacheMenuItems();
                            }
                        }, 4500L);
                    }
                    // Shown even when uiHandler posting was skipped, so the user is told of the
                    // deletion either way.
                    Toast.makeText(Podcast_1586142621_f7e33c3b21_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.belrelia.audiobook.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast_1586142621_f7e33c3b21_Episode.this.getCurrentUri())) {
                    Podcast_1586142621_f7e33c3b21_Episode.this.setCacheStatusText(CacheStatus.CANCELLED);
                    Podcast_1586142621_f7e33c3b21_Episode.this.updateCacheMenuItems();
                }
            } else if ("com.belrelia.audiobook.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast_1586142621_f7e33c3b21_Episode.this.getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");
                    // A missing or empty error message falls back to the generic ERROR label;
                    // otherwise the message is inserted into the error_message string.
                    if (errorMessage == null || errorMessage.length() <= 0) {
                        Podcast_1586142621_f7e33c3b21_Episode.this.setCacheStatusText(CacheStatus.ERROR);
                    } else {
                        Podcast_1586142621_f7e33c3b21_Episode.this.setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    Podcast_1586142621_f7e33c3b21_Episode.this.updateCacheMenuItems();
                }
            } else if ("com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("com.belrelia.audiobook.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(Podcast_1586142621_f7e33c3b21_Episode.this.getCurrentUri())) {
                    String statusName = intent.getStringExtra("com.belrelia.audiobook.extra.STATUS");
                    if (statusName != null) {
                        // valueOf throws if the STATUS extra is not the name of a CacheStatus
                        // constant; a missing extra is skipped by the null check above.
                        CacheStatus status = CacheStatus.valueOf(statusName);
                        Podcast_1586142621_f7e33c3b21_Episode.this.setCacheStatusText(status);
                        Podcast_1586142621_f7e33c3b21_Episode.this.updateCacheMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Receives progress, cancel and error broadcasts from the file downloader for the shown URI.
     * onStart also registers it for the downloader's DOWNLOADED action, which matches no branch
     * here; completion is handled through the cache receiver's DOWNLOADED and ALREADY_IN_CACHE
     * actions.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belrelia.audiobook.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast_1586142621_f7e33c3b21_Episode.this.getCurrentUri())) {
                    long progressBytes = intent.getLongExtra("com.belrelia.audiobook.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.belrelia.audiobook.extra.TOTAL_BYTES", 0L);
                    // A total of 0, which is also what a missing extra reads as, means the size is
                    // unknown: only the bytes so far are shown and the progress bar is left as it
                    // was. With a known total, both counts go through toProgressUnits before
                    // reaching the ProgressBar, whose max and progress are ints.
                    if (totalBytes > 0L) {
                        Podcast_1586142621_f7e33c3b21_Episode.this.setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        Podcast_1586142621_f7e33c3b21_Episode.this.updateDownloadProgress(TimeFormatter.toProgressUnits(progressBytes), TimeFormatter.toProgressUnits(totalBytes));
                    } else {
                        Podcast_1586142621_f7e33c3b21_Episode.this.setStatusMessage(TimeFormatter.formatByteCount(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    // Each progress tick refreshes the menu so download and cancel follow the
                    // changing cache status.
                    Podcast_1586142621_f7e33c3b21_Episode.this.updateCacheMenuItems();
                }
            } else if ("com.belrelia.audiobook.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast_1586142621_f7e33c3b21_Episode.this.getCurrentUri())) {
                    Podcast_1586142621_f7e33c3b21_Episode.this.setCacheStatusText(CacheStatus.CANCELLED);
                    // A cancelled or failed download hides the bar so it does not stay frozen at
                    // its last value.
                    Podcast_1586142621_f7e33c3b21_Episode.this.hideDownloadProgress();
                    Podcast_1586142621_f7e33c3b21_Episode.this.updateCacheMenuItems();
                }
            } else if ("com.belrelia.audiobook.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast_1586142621_f7e33c3b21_Episode.this.getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");
                    if (errorMessage == null || errorMessage.length() <= 0) {
                        Podcast_1586142621_f7e33c3b21_Episode.this.setCacheStatusText(CacheStatus.ERROR);
                    } else {
                        Podcast_1586142621_f7e33c3b21_Episode.this.setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    Podcast_1586142621_f7e33c3b21_Episode.this.hideDownloadProgress();
                    Podcast_1586142621_f7e33c3b21_Episode.this.updateCacheMenuItems();
                }
            }
        }
    }

    /**
     * Static, so shared by every instance; it gates the download entries in the context menu and
     * in onPrepareOptionsMenu.
     */
    private static boolean downloadEnabled = true;
    /**
     * Static, so one checker serves every instance; isParentReachable passes it this activity and
     * a fixed style name.
     */
    private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();
    /**
     * -1 until onCreate looks up this activity's id from its class name.
     */
    int activityId = -1;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Set in onServiceConnected and cleared on disconnect and in onStop; every user checks it for
     * null, because the service can be unbound at any point in the lifecycle.
     */
    private AudioCacheService audioCacheService;
    /**
     * On connect, takes the service from the binder's serviceRef. cacheServiceBound is set even if
     * the reference yields null; the setup below only runs when a service was obtained.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
            Podcast_1586142621_f7e33c3b21_Episode.this.audioCacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceRef.get();
            Podcast_1586142621_f7e33c3b21_Episode.this.cacheServiceBound = true;
            if (Podcast_1586142621_f7e33c3b21_Episode.this.audioCacheService != null) {
                // The same two calls are made again in onStart when the service is still bound, so
                // the selected cache is this podcast's file before any status or progress lookup
                // that follows.
                Podcast_1586142621_f7e33c3b21_Episode.this.audioCacheService.mergeAndDelete("audio_cache.dat");
                Podcast_1586142621_f7e33c3b21_Episode.this.audioCacheService.selectCache("Podcast_1586142621_f7e33c3b21_cache.dat");
                if (Podcast_1586142621_f7e33c3b21_Episode.this.playlist != null) {
                    AudioItem audioItem = Podcast_1586142621_f7e33c3b21_Episode.this.playlist.getItem(Podcast_1586142621_f7e33c3b21_Episode.this.trackIndex);
                    if (audioItem != null) {
                        // The status text and menu items are only correct once the cache service
                        // exists, so they are refreshed here for the track loaded before the bind
                        // completed.
                        Podcast_1586142621_f7e33c3b21_Episode.this.refreshCacheStatus(audioItem.uri);
                        // When the playback service is already on this track, its live position
                        // stays on the seek bar and the saved progress is not written over it.
                        boolean playingThisTrack = Podcast_1586142621_f7e33c3b21_Episode.this.audioService != null && Podcast_1586142621_f7e33c3b21_Episode.this.playlist.isSamePlaylist(Podcast_1586142621_f7e33c3b21_Episode.this.audioService.getPlaylist()) && Podcast_1586142621_f7e33c3b21_Episode.this.audioService.currentTrackIndex == Podcast_1586142621_f7e33c3b21_Episode.this.trackIndex;
                        if (!playingThisTrack) {
                            Podcast_1586142621_f7e33c3b21_Episode.this.restoreDownloadProgress(audioItem.uri);
                        }
                    }
                    Podcast_1586142621_f7e33c3b21_Episode.this.updateCacheMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Podcast_1586142621_f7e33c3b21_Episode.this.cacheServiceBound = false;
            Podcast_1586142621_f7e33c3b21_Episode.this.audioCacheService = null;
        }
    };
    /**
     * Set when a bind is issued and cleared in onStop, so onStart issues no second bind while the
     * first is still connecting.
     */
    private boolean cacheServiceBindRequested;
    private boolean cacheServiceBound;
    // Toggles the current time text on and off while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips blinkVisible, so the time text alternates between shown and hidden;
            // INVISIBLE keeps its layout space so the row does not shift.
            if (Podcast_1586142621_f7e33c3b21_Episode.this.currentTimeText != null) {
                if (Podcast_1586142621_f7e33c3b21_Episode.this.blinkVisible) {
                    Podcast_1586142621_f7e33c3b21_Episode.this.currentTimeText.setVisibility(0);
                } else {
                    Podcast_1586142621_f7e33c3b21_Episode.this.currentTimeText.setVisibility(4);
                }
                Podcast_1586142621_f7e33c3b21_Episode.this.blinkVisible = !Podcast_1586142621_f7e33c3b21_Episode.this.blinkVisible;
            }
        }
    });
    /**
     * Phase of the paused-time blink: true means the next tick shows the text.
     */
    private boolean blinkVisible;
    /**
     * Container around the play and pause buttons; updatePlayPauseButtons swaps its click listener
     * so a tap anywhere on it plays or pauses.
     */
    private View buttonsView;
    /**
     * The three cache menu items and gotoTrackItem are set in onCreateOptionsMenu and stay null
     * until the options menu exists; every user checks them first.
     */
    private MenuItem cancelDownloadItem;
    private TextView currentTimeText;
    private MenuItem deleteItem;
    private MenuItem downloadItem;
    /**
     * Found lazily; shown by updateDownloadProgress while a download of the shown track is below
     * its total, hidden when it completes, fails or is cancelled.
     */
    private ProgressBar downloadProgress;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private MenuItem gotoTrackItem;
    /**
     * Obtained in onCreate and used to register and unregister all three receivers.
     */
    private LocalBroadcastManager localBroadcastManager;
    private ImageButton pauseButton;
    private ImageButton playButton;
    /**
     * Single instances, so updatePlayPauseButtons can switch the container between them without
     * allocating.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    /**
     * The playlist this screen shows. It comes from the playlist manager in onStart or
     * onNewIntent, or is replaced by the service's own instance when both describe the same
     * playlist.
     */
    private Playlist playlist;
    /**
     * STREAM until onStart reads the preferred player type; startPlayback uses it to choose
     * between streaming and downloading a remote track.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Polls the service once per second while this screen's track is active. It is posted on the
     * seek bar, so it runs on the UI thread, and it reschedules itself only while playing: a
     * paused track gets one last update and the polling stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Podcast_1586142621_f7e33c3b21_Episode.this.seekBar != null && Podcast_1586142621_f7e33c3b21_Episode.this.audioService != null && (Podcast_1586142621_f7e33c3b21_Episode.this.audioService.isPlaying() || Podcast_1586142621_f7e33c3b21_Episode.this.audioService.isPaused())) {
                boolean isThisTrack = Podcast_1586142621_f7e33c3b21_Episode.this.playlist != null && Podcast_1586142621_f7e33c3b21_Episode.this.playlist.isSamePlaylist(Podcast_1586142621_f7e33c3b21_Episode.this.audioService.getPlaylist()) && Podcast_1586142621_f7e33c3b21_Episode.this.audioService.currentTrackIndex == Podcast_1586142621_f7e33c3b21_Episode.this.trackIndex;
                if (isThisTrack) {
                    int currentPosition = Podcast_1586142621_f7e33c3b21_Episode.this.audioService.getPosition();
                    // A zero or negative position shows as 0:00 with the bar at its start.
                    if (currentPosition > 0) {
                        Podcast_1586142621_f7e33c3b21_Episode.this.seekBar.setProgress(currentPosition);
                        Podcast_1586142621_f7e33c3b21_Episode.this.setCurrentTime(TimeFormatter.formatTime(currentPosition));
                    } else {
                        Podcast_1586142621_f7e33c3b21_Episode.this.seekBar.setProgress(0);
                        Podcast_1586142621_f7e33c3b21_Episode.this.setCurrentTime("0:00");
                    }
                }
                if (Podcast_1586142621_f7e33c3b21_Episode.this.audioService.isPlaying()) {
                    Podcast_1586142621_f7e33c3b21_Episode.this.seekBar.postDelayed(Podcast_1586142621_f7e33c3b21_Episode.this.progressUpdater, 1000L);
                }
            }
        }
    };
    private AudioServiceReceiver receiver;
    /**
     * On connect, takes the playback service from the binder and reconciles its playlist with this
     * screen's. The seek bar is refreshed first, before the playlist may change.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder rawBinder) {
            Podcast_1586142621_f7e33c3b21_Episode.this.audioService = (AudioService) ((ServiceBinder) rawBinder).serviceRef.get();
            if (Podcast_1586142621_f7e33c3b21_Episode.this.audioService == null) {
                return;
            }
            Podcast_1586142621_f7e33c3b21_Episode.this.audioServiceBound = true;
            Podcast_1586142621_f7e33c3b21_Episode.this.updateSeekBarFromService();
            Playlist currentPlaylist;
            // With a playlist on this screen: an empty service gets ours; a service holding the
            // same playlist is kept and its instance adopted, so getCurrentIndex reflects the
            // service; a different playlist is replaced only when it is not preparing, playing or
            // paused, so another podcast's active playback is left alone.
            if (Podcast_1586142621_f7e33c3b21_Episode.this.playlist != null) {
                currentPlaylist = Podcast_1586142621_f7e33c3b21_Episode.this.audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    Podcast_1586142621_f7e33c3b21_Episode.this.audioService.setPlaylist(Podcast_1586142621_f7e33c3b21_Episode.this.playlist);
                    // Player type 2 marks the service as serving this kind of screen;
                    // AudioServiceReceiver only applies state broadcasts that carry this type.
                    Podcast_1586142621_f7e33c3b21_Episode.this.audioService.playerType = 2;
                } else if (Podcast_1586142621_f7e33c3b21_Episode.this.playlist.isSamePlaylist(currentPlaylist)) {
                    Podcast_1586142621_f7e33c3b21_Episode.this.playlist = currentPlaylist;
                } else if (currentPlaylist.state != PlaybackState.Preparing && currentPlaylist.state != PlaybackState.Playing
                        && currentPlaylist.state != PlaybackState.Paused) {
                    Podcast_1586142621_f7e33c3b21_Episode.this.audioService.setPlaylist(Podcast_1586142621_f7e33c3b21_Episode.this.playlist);
                    Podcast_1586142621_f7e33c3b21_Episode.this.audioService.playerType = 2;
                }
                // The options menu is prepared again so go-to-track and the cache items reflect
                // the new service.
                Podcast_1586142621_f7e33c3b21_Episode.this.supportInvalidateOptionsMenu();
                // Reconnecting to a paused session of this exact track restarts the blinking time
                // that onStop stopped.
                if (Podcast_1586142621_f7e33c3b21_Episode.this.audioService != null && Podcast_1586142621_f7e33c3b21_Episode.this.playlist.getCurrentIndex() == Podcast_1586142621_f7e33c3b21_Episode.this.trackIndex && Podcast_1586142621_f7e33c3b21_Episode.this.audioService.state == PlaybackState.Paused) {
                    AudioItem currentItem = Podcast_1586142621_f7e33c3b21_Episode.this.playlist.getCurrentItem();
                    if (currentItem != null && currentItem.isSameAs(Podcast_1586142621_f7e33c3b21_Episode.this.audioService.getCurrentItem())) {
                        Podcast_1586142621_f7e33c3b21_Episode.this.startBlink();
                    }
                }
            } else {
                currentPlaylist = Podcast_1586142621_f7e33c3b21_Episode.this.audioService.getPlaylist();
                // Without a playlist yet, the screen takes the service's playlist only if it was
                // started for this screen type and belongs to this activity, matched by exact
                // class name or by ownerName appearing in the class name, and then shows its
                // current track.
                if (currentPlaylist != null && currentPlaylist.size() > 0 && Podcast_1586142621_f7e33c3b21_Episode.this.audioService.getPlayerType() == 2) {
                    String className = Podcast_1586142621_f7e33c3b21_Episode.this.getClass().getName();
                    if (className.equals(currentPlaylist.activityClassName) || className.contains(currentPlaylist.ownerName)) {
                        Podcast_1586142621_f7e33c3b21_Episode.this.playlist = currentPlaylist;
                        Podcast_1586142621_f7e33c3b21_Episode.this.loadTrack(Podcast_1586142621_f7e33c3b21_Episode.this.playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Podcast_1586142621_f7e33c3b21_Episode.this.audioServiceBound = false;
            Podcast_1586142621_f7e33c3b21_Episode.this.audioService = null;
        }
    };
    /**
     * Same role as cacheServiceBindRequested for the playback service; startAndBind also sets it.
     */
    private boolean audioServiceBindRequested;
    private boolean audioServiceBound;
    /**
     * Cached seek bar, cleared in onStop; getSeekBar and resetSeekBar look it up again, and
     * updateSeekBarFromService always looks it up anew.
     */
    private SeekBar seekBar;
    private AudioService audioService;
    private TextView statusText;
    private boolean shareEnabled = false;
    private int swatchColor;
    private TextView totalTimeText;
    /**
     * Index of the shown item in playlist, -1 while nothing is loaded. It is saved in
     * onSaveInstanceState under "Track" and read back in onCreate.
     */
    private int trackIndex = -1;
    private int toolbarColor = -536870913;
    /**
     * Created with the activity, so it posts to the looper of the thread that constructs it; used
     * to delay the status reset after a deletion.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Adds a context menu entry unless an item with that id is already present, so no entry
     * appears twice even if a branch is reached again.
     */
    private static void addMenuItem(ContextMenu contextMenu, int itemId, int titleResId) {
        if (contextMenu.findItem(itemId) == null) {
            contextMenu.add(0, itemId, 0, titleResId);
        }
    }

    /**
     * A color of -1 means use the toolbar theme's text color; if the theme attribute does not
     * resolve, toolbarColor keeps its previous value. The play and pause icons are tinted with
     * SRC_IN, which keeps each icon's shape and replaces its color, and the header texts take the
     * same color.
     */
    private void applyHeaderTextColor(int textColor) {
        if (textColor == -1) {
            int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                this.toolbarColor = textColor;
            }
        } else {
            this.toolbarColor = textColor;
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.toolbarColor);
        }
        TextView statusView = (TextView) findViewById(R.id.status_text);
        if (statusView != null) {
            statusView.setTextColor(this.toolbarColor);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.toolbarColor);
        }
        TextView trackView = (TextView) findViewById(R.id.track_text);
        if (trackView != null) {
            trackView.setTextColor(this.toolbarColor);
        }
        TextView dateView = (TextView) findViewById(R.id.date_text);
        if (dateView != null) {
            dateView.setTextColor(this.toolbarColor);
        }
    }

    /**
     * False while the cache service is unbound. Otherwise a download may start unless the URI is
     * already queued, downloading, downloaded or playing; any other status, such as NONE, ERROR or
     * CANCELLED, allows it.
     */
    private boolean canStartDownload(String uri) {
        if (this.audioCacheService == null) {
            return false;
        }
        CacheStatus status = this.audioCacheService.getStatus(uri);
        return status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED
                && status != CacheStatus.PLAYING;
    }

    /**
     * NONE stands in for every URI while the cache service is unbound.
     */
    private CacheStatus getCacheStatus(String uri) {
        if (this.audioCacheService != null) {
            return this.audioCacheService.getStatus(uri);
        }
        return CacheStatus.NONE;
    }

    /**
     * Returns the URI of the item at trackIndex, or an empty string when there is no playlist or
     * no item there. Callers that match broadcasts also require a non-empty URI, so an empty
     * result matches nothing.
     */
    private String getCurrentUri() {
        if (this.playlist != null) {
            AudioItem audioItem = this.playlist.getItem(this.trackIndex);
            if (audioItem != null) {
                return audioItem.uri;
            }
        }
        return "";
    }

    /**
     * Finds the seek bar again after onStop has cleared the field; null if the layout has none.
     */
    private SeekBar getSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return this.seekBar;
    }

    /**
     * Reads the seek bar as the playback start point; startPlayback sends it as SEEK_TO and stores
     * it as progress.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return this.seekBar.getProgress();
        }
        return 0;
    }

    private void hideDownloadProgress() {
        if (this.downloadProgress == null) {
            this.downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (this.downloadProgress != null) {
            this.downloadProgress.setVisibility(8);
        }
    }

    /**
     * True when the playlist's own current index is the shown track. After the service's playlist
     * is adopted, this index follows the service.
     */
    private boolean isCurrentTrack() {
        return this.playlist != null && this.playlist.getCurrentIndex() == this.trackIndex;
    }

    private boolean isCurrentTrackUri(String uri) {
        return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
    }

    /**
     * Only DOWNLOADING counts here, not QUEUED; updateCacheMenuItems uses it for the cancel item.
     */
    private boolean isDownloading(String uri) {
        if (this.audioCacheService == null) {
            return false;
        }
        return this.audioCacheService.getStatus(uri) == CacheStatus.DOWNLOADING;
    }

    /**
     * True when the service holds this same playlist and its current track is the shown one; it
     * says nothing of whether audio is actually running.
     */
    private boolean isPlayingThisTrack() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.currentTrackIndex == this.trackIndex;
    }

    /**
     * Like isPlayingThisTrack but ignores which track the service is on.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private boolean isQueuedOrDownloading(String uri) {
        if (this.audioCacheService == null) {
            return false;
        }
        CacheStatus status = this.audioCacheService.getStatus(uri);
        return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
    }

    /**
     * Shows the item at index and makes it the current track; an index with no item leaves
     * trackIndex and every view unchanged. Afterwards the saved position, the menu items and the
     * playback controls are brought in line with the caches and the service.
     */
    private void loadTrack(int index) {
        if (this.playlist != null) {
            AudioItem audioItem = this.playlist.getItem(index);
            if (audioItem != null) {
                this.trackIndex = index;
                String title = audioItem.title;
                String description = audioItem.description;
                String dateText = "";
                if (audioItem.date != null && audioItem.date.length() > 0) {
                    Date date = DateParser.parse(audioItem.date);
                    Date now = new Date();
                    if (date != null) {
                        // The date is shown relative to now with a minimum resolution of 60000 ms,
                        // one minute; a date that does not parse is shown as stored.
                        dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), 60000L, 327680)
                                .toString();
                    } else {
                        dateText = audioItem.date;
                    }
                }
                TextView titleView = (TextView) findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(title);
                }
                TextView trackView = (TextView) findViewById(R.id.track_text);
                if (this.trackIndex != -1 && this.playlist != null) {
                    // The track label counts from 1: trackIndex 2 in a playlist of 10 items passes
                    // 3 and 10 to x_of_y.
                    String trackText = getString(R.string.x_of_y, Integer.valueOf(this.trackIndex + 1),
                            Integer.valueOf(this.playlist.size()));
                    if (trackView != null) {
                        trackView.setText(trackText);
                        trackView.setVisibility(0);
                    }
                } else if (trackView != null) {
                    trackView.setVisibility(8);
                }
                TextView dateView = (TextView) findViewById(R.id.date_text);
                if (dateText != null && dateText.length() > 0) {
                    if (dateView != null) {
                        dateView.setText(dateText);
                        dateView.setVisibility(0);
                    }
                } else if (dateView != null) {
                    dateView.setVisibility(8);
                }
                TextView descriptionView = (TextView) findViewById(R.id.description_text);
                if (descriptionView != null) {
                    descriptionView.setText(description == null ? getString(R.string.no_description) : description);
                }
                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                if ("".length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(0);
                    }
                    if (artistText != null) {
                        artistText.setText("");
                        artistText.setVisibility(0);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(8);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(8);
                    }
                }
                // The download bar is hidden unless the new track is itself downloading, so a bar
                // left over from another track does not stay on screen.
                refreshCacheStatus(audioItem.uri);
                if (getCacheStatus(audioItem.uri) != CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }
                // The item's duration is in seconds while the seek bar works in milliseconds, so
                // 125 seconds gives a max of 125000. When the service has prepared this track,
                // updateSeekBarFromService later sets the max from the service's own duration.
                if (audioItem.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(audioItem.duration));
                    if (getSeekBar() != null) {
                        this.seekBar.setMax(audioItem.duration * 1000);
                    }
                }
                // The saved position is applied first; syncWithService then replaces it with the
                // live position when the service is playing this track.
                restoreDownloadProgress(audioItem.uri);
                updateGotoTrackItem();
                updateCacheMenuItems();
                syncWithService();
                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(AppUtils.getActivityName(this, this.activityId)).append(")");
            }
        }
    }

    /**
     * Maps a playback state of the shown track onto controls and status. Playing and Stopped
     * prefer the cache's own status when it is not NONE, so a downloaded track that starts shows
     * its cache status rather than PLAYING. Paused always shows PAUSED and blinks the time.
     * Preparing shows buffering only for a remote item not yet downloaded. Any other state changes
     * nothing past the buttons.
     */
    private void onStateChanged(PlaybackState state) {
        updatePlayPauseButtons(state == PlaybackState.Playing);
        CacheStatus resolveCacheStatus;
        if (state == PlaybackState.Playing) {
            updateSeekBarFromService();
            stopBlink();
            resolveCacheStatus = resolveCacheStatus(getCurrentUri(), CacheStatus.PLAYING);
        } else if (state == PlaybackState.Paused) {
            startBlink();
            resolveCacheStatus = CacheStatus.PAUSED;
        } else if (state == PlaybackState.Stopped) {
            resetSeekBar();
            stopBlink();
            resolveCacheStatus = resolveCacheStatus(getCurrentUri(), CacheStatus.STOPPED);
        } else {
            if (state == PlaybackState.Preparing) {
                stopBlink();
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(this.trackIndex);
                    if (audioItem != null && audioItem.isRemote() && (this.audioCacheService == null || !this.audioCacheService.isDownloaded(audioItem.uri))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
            return;
        }
        setCacheStatusText(resolveCacheStatus);
    }

    /**
     * Acts only when the service is on this track. The cache status is set to PAUSED before the
     * PAUSE intent is sent, so status lookups made before the state broadcast arrives already
     * report paused.
     */
    private void pausePlayback() {
        if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.currentTrackIndex == this.trackIndex) {
            if (this.audioCacheService != null) {
                this.audioCacheService.setStatus(getCurrentUri(), CacheStatus.PAUSED);
            }
            startService(new Intent("com.belrelia.audiobook.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
        }
    }

    /**
     * Does nothing while the cache service is unbound, leaving the current text.
     */
    private void refreshCacheStatus(String uri) {
        if (this.audioCacheService != null) {
            setCacheStatusText(this.audioCacheService.getStatus(uri));
        }
    }

    /**
     * Looks the seek bar up again if onStop cleared it, and sets the time to 0:00 even when no bar
     * is found.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Shows the cache's saved position for uri, or zero when it has none. Nothing happens while
     * the cache service is unbound, so the bar keeps whatever it showed.
     */
    private void restoreDownloadProgress(String uri) {
        if (this.audioCacheService != null) {
            int progress = this.audioCacheService.getProgress(uri);
            // The saved resume point is applied only when it is above 0. A fresh track starts the
            // seek bar from zero.
            if (progress > 0 && getSeekBar() != null) {
                this.seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.formatTime(progress));
            } else {
                resetSeekBar();
            }
        }
    }

    /**
     * Uses the cache status unless it is NONE or the service is unbound. For example, a track
     * whose cache status is DOWNLOADED resolves to DOWNLOADED with fallback PLAYING, while an
     * uncached track resolves to PLAYING.
     */
    private CacheStatus resolveCacheStatus(String uri, CacheStatus fallback) {
        CacheStatus status = this.audioCacheService != null ? this.audioCacheService.getStatus(uri) : CacheStatus.NONE;
        return status != CacheStatus.NONE ? status : fallback;
    }

    /**
     * Needs a URI, a bound cache service and a playlist, otherwise nothing is written.
     */
    private void saveDownloadedStatus(String uri, CacheStatus status) {
        if (uri != null && this.audioCacheService != null && this.playlist != null) {
            // -1 means the service is not on this track, and then only the status is saved, keeping the stored
            // position.
            int position = isPlayingThisTrack() ? this.audioService.getPosition() : -1;
            if (position != -1) {
                this.audioCacheService.setProgressAndStatus(uri, position, status);
                return;
            }
            this.audioCacheService.setStatus(uri, status);
        }
    }

    /**
     * STOPPED and READY clear the status line; every other status shows its label.
     */
    private void setCacheStatusText(CacheStatus cacheStatus) {
        if (this.statusText == null) {
            this.statusText = (TextView) findViewById(R.id.status_text);
        }
        if (this.statusText != null) {
            if (cacheStatus == CacheStatus.STOPPED || cacheStatus == CacheStatus.READY) {
                this.statusText.setText("");
            } else {
                this.statusText.setText(cacheStatus.getLabel(this));
            }
        }
    }

    private void setCurrentTime(String time) {
        if (this.currentTimeText == null) {
            this.currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeText != null) {
            this.currentTimeText.setText(time);
        }
    }

    /**
     * One flag drives three views: the play button shows when not playing, the pause button when
     * playing, and the container's click does the opposite of what is showing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.buttonsView == null) {
            this.buttonsView = findViewById(R.id.buttons);
        }
        if (this.buttonsView != null) {
            this.buttonsView.setOnClickListener(playing ? this.pauseClickListener : this.playClickListener);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Writes free text into the same status line that setCacheStatusText uses, so whichever call
     * comes last wins.
     */
    private void setStatusMessage(String message) {
        if (this.statusText == null) {
            this.statusText = (TextView) findViewById(R.id.status_text);
        }
        if (this.statusText != null) {
            this.statusText.setText(message);
        }
    }

    private void setTotalTime(String time) {
        if (this.totalTimeText == null) {
            this.totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeText != null) {
            this.totalTimeText.setText(time);
        }
    }

    /**
     * startService delivers the PLAY intent to the service. The bind only happens the first time:
     * when already bound, the seek bar is refreshed at once, and otherwise onServiceConnected
     * refreshes it once the bind completes.
     */
    private void startAndBind(Intent intent) {
        startService(intent);
        if (this.audioServiceBound) {
            updateSeekBarFromService();
            return;
        }
        this.audioServiceBindRequested = true;
        bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * startBlink and stopBlink are only driven by the shown track's paused state, via
     * onStateChanged, syncWithService and the service connection.
     */
    private void startBlink() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Local files and assets play straight away. A remote track needs the cache service: a
     * downloaded copy plays, STREAM mode streams it, and any other mode downloads it when a
     * download may start. When the cache service is unbound, an error toast is shown instead.
     */
    private void startPlayback(PlayerType playerType) {
        AudioItem audioItem;
        if (this.playlist != null && this.playlist.isValidIndex(this.trackIndex)) {
            if (this.audioService != null) {
                // The service gets this playlist before the PLAY intent, so the TRACK_INDEX extra
                // refers to it.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 2;
                this.audioService.setCacheEnabled(true);
            }
            audioItem = this.playlist.getItem(this.trackIndex);
            if (audioItem != null) {
                if (!audioItem.isLocalFile() && !audioItem.isAsset()) {
                    if (!audioItem.type.isLiveStream() && audioItem.isRemote()) {
                        if (this.audioCacheService != null) {
                            if (this.audioCacheService.isDownloaded(audioItem.uri)) {
                                Intent intent = new Intent("com.belrelia.audiobook.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", this.trackIndex);
                                intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
                                // Playback starts where the seek bar stands, and the same position
                                // is stored so the cache and the service agree.
                                int seekPosition = getSeekPosition();
                                intent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", seekPosition);
                                this.audioCacheService.setProgress(audioItem.uri, seekPosition);
                                // The label says STREAMING if the service is already streaming
                                // this track and PLAYING otherwise; the streaming branch below
                                // makes the opposite choice around isPlayingLocal.
                                CacheStatus cacheStatus = (this.audioService != null && isCurrentTrackUri(this.audioService.getCurrentItem().uri) && this.audioService.isStreaming()) ? CacheStatus.STREAMING : CacheStatus.PLAYING;
                                setCacheStatusText(cacheStatus);
                                startAndBind(intent);
                                return;
                            } else if (playerType == PlayerType.STREAM) {
                                Intent intent = new Intent("com.belrelia.audiobook.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", this.trackIndex);
                                intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
                                int seekPosition = getSeekPosition();
                                intent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", seekPosition);
                                this.audioCacheService.setProgress(audioItem.uri, seekPosition);
                                CacheStatus cacheStatus = (this.audioService != null && isCurrentTrackUri(this.audioService.getCurrentItem().uri) && this.audioService.isPlayingLocal()) ? CacheStatus.PLAYING : CacheStatus.STREAMING;
                                setCacheStatusText(cacheStatus);
                                startAndBind(intent);
                                return;
                            } else if (canStartDownload(audioItem.uri)) {
                                String uri = audioItem.uri;
                                if (uri != null && uri.length() > 0) {
                                    if (StorageChecker.isExternalStorageAvailable()) {
                                        // The seek position is stored before the download starts;
                                        // a false result from download shows an error toast.
                                        this.audioCacheService.setProgress(audioItem.uri, getSeekPosition());
                                        if (!this.audioCacheService.download(uri, true)) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                        return;
                                    }
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                                return;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                    return;
                }
                Intent intent = new Intent("com.belrelia.audiobook.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", this.trackIndex);
                intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
                int seekPosition = getSeekPosition();
                intent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", seekPosition);
                if (this.audioCacheService != null) {
                    this.audioCacheService.setProgress(audioItem.uri, seekPosition);
                }
                setCacheStatusText(CacheStatus.PLAYING);
                startAndBind(intent);
            }
        }
    }

    /**
     * The time text is made visible again, because the blink may have stopped while it was hidden.
     * Without a time view there is nothing to restore, and the timer is left alone.
     */
    private void stopBlink() {
        if (this.blinkTimer != null && this.currentTimeText != null) {
            this.blinkTimer.stop();
            this.currentTimeText.setVisibility(0);
        }
    }

    /**
     * Reads the service state directly instead of waiting for a broadcast, so a freshly loaded
     * track shows the right controls at once. The state mapping matches onStateChanged. If the
     * service is not on this track, the controls fall back to play without blinking. Nothing
     * happens while the service is unbound.
     */
    private void syncWithService() {
        if (this.audioService != null) {
            if (!isPlayingThisTrack()) {
                updatePlayPauseButtons(false);
                stopBlink();
                return;
            }
            updatePlayPauseButtons(this.audioService.isPlaying());
            PlaybackState playbackState = this.audioService.getState();
            CacheStatus resolveCacheStatus;
            if (playbackState == PlaybackState.Playing) {
                updateSeekBarFromService();
                stopBlink();
                resolveCacheStatus = resolveCacheStatus(getCurrentUri(), CacheStatus.PLAYING);
            } else if (playbackState == PlaybackState.Paused) {
                startBlink();
                resolveCacheStatus = CacheStatus.PAUSED;
            } else if (playbackState == PlaybackState.Stopped) {
                resetSeekBar();
                stopBlink();
                resolveCacheStatus = resolveCacheStatus(getCurrentUri(), CacheStatus.STOPPED);
            } else {
                if (playbackState == PlaybackState.Preparing) {
                    stopBlink();
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(this.trackIndex);
                        if (audioItem != null && audioItem.isRemote() && (this.audioCacheService == null || !this.audioCacheService.isDownloaded(audioItem.uri))) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
                return;
            }
            setCacheStatusText(resolveCacheStatus);
        }
    }

    /**
     * Without a cache service or playlist all three cache items are hidden. Otherwise download
     * shows when the item is remote, not cached and may start downloading; cancel while it is
     * downloading; delete when it is cached. The menu is invalidated only if some visibility
     * actually changed, which avoids a rebuild on every progress broadcast.
     */
    private void updateCacheMenuItems() {
        boolean changed = false;
        if (this.audioCacheService == null || this.playlist == null) {
            if (this.downloadItem != null && this.downloadItem.isVisible()) {
                this.downloadItem.setVisible(false);
                changed = true;
            }
            if (this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
                this.cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if (this.deleteItem != null && this.deleteItem.isVisible()) {
                this.deleteItem.setVisible(false);
                changed = true;
            }
        } else {
            boolean visible;
            boolean show;
            String currentUri = getCurrentUri();
            AudioItem audioItem = this.playlist.getItem(this.trackIndex);
            // Only downloadable items that are not yet cached get download or cancel entries.
            boolean downloadable = audioItem != null && audioItem.isRemote() && !this.audioCacheService.isDownloaded(currentUri);
            if (this.downloadItem != null) {
                visible = this.downloadItem.isVisible();
                show = downloadable && canStartDownload(currentUri);
                if (visible != show) {
                    this.downloadItem.setVisible(show);
                    changed = true;
                }
            }
            if (this.cancelDownloadItem != null) {
                visible = this.cancelDownloadItem.isVisible();
                show = downloadable && isDownloading(currentUri);
                if (visible != show) {
                    this.cancelDownloadItem.setVisible(show);
                    changed = true;
                }
            }
            if (this.deleteItem != null) {
                visible = this.deleteItem.isVisible();
                show = this.audioCacheService.isDownloaded(getCurrentUri());
                if (visible != show) {
                    this.deleteItem.setVisible(show);
                    changed = true;
                }
            }
        }
        if (changed) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * The bar is visible while progress is below max: 50 of 100 shows it, 100 of 100 hides it.
     */
    private void updateDownloadProgress(int progress, int max) {
        if (this.downloadProgress == null) {
            this.downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (this.downloadProgress != null) {
            this.downloadProgress.setMax(max);
            this.downloadProgress.setProgress(progress);
            this.downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The go-to-track item shows when the service holds this playlist but is on another track,
     * letting the user jump to what is actually playing; the menu is invalidated only when
     * visibility changes.
     */
    private void updateGotoTrackItem() {
        if (this.gotoTrackItem != null) {
            boolean ready = this.gotoTrackItem.isVisible();
            boolean visible = this.audioService != null && this.trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack();
            if (ready != visible) {
                this.gotoTrackItem.setVisible(visible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Always looks the seek bar up again because onStop clears it. If the service has prepared
     * this track, the bar takes the service's duration and live position and polling starts while
     * playing; otherwise it shows the cache's saved position for the shown item. Nothing happens
     * while the service is unbound.
     */
    private void updateSeekBarFromService() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null && this.audioService != null) {
            boolean isThisTrack = this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.currentTrackIndex == this.trackIndex;
            AudioItem audioItem;
            if (this.audioService.isPrepared() && isThisTrack) {
                this.seekBar.setMax(this.audioService.getDuration());
                int currentPosition = this.audioService.getPosition();
                if (currentPosition > 0) {
                    this.seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.formatTime(currentPosition));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = this.audioService.getDuration();
                setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(this.trackIndex);
                } else {
                    audioItem = null;
                }
                if (this.audioCacheService == null || audioItem == null) {
                    this.seekBar.setProgress(0);
                } else {
                    int savedProgress = this.audioCacheService.getProgress(audioItem.uri);
                    if (savedProgress > 0) {
                        this.seekBar.setProgress(savedProgress);
                        setCurrentTime(TimeFormatter.formatTime(savedProgress));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
            }
            // Only user drags act: they seek the service when it is on this track, show the new
            // time, and always store the position, so a later play resumes from it through
            // SEEK_TO.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && Podcast_1586142621_f7e33c3b21_Episode.this.audioService != null) {
                        boolean samePlaylist = Podcast_1586142621_f7e33c3b21_Episode.this.playlist != null && Podcast_1586142621_f7e33c3b21_Episode.this.playlist.isSamePlaylist(Podcast_1586142621_f7e33c3b21_Episode.this.audioService.getPlaylist());
                        if (samePlaylist && Podcast_1586142621_f7e33c3b21_Episode.this.audioService.currentTrackIndex == Podcast_1586142621_f7e33c3b21_Episode.this.trackIndex) {
                            Podcast_1586142621_f7e33c3b21_Episode.this.audioService.seekTo(progress);
                        }
                        Podcast_1586142621_f7e33c3b21_Episode.this.setCurrentTime(TimeFormatter.formatTime(progress));
                        if (Podcast_1586142621_f7e33c3b21_Episode.this.audioCacheService != null) {
                            Podcast_1586142621_f7e33c3b21_Episode.this.audioCacheService.setProgress(Podcast_1586142621_f7e33c3b21_Episode.this.getCurrentUri(), progress);
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // Pause shows only when the service is playing and it is this track; another track
            // playing leaves this screen on play.
            updatePlayPauseButtons(this.audioService.isPlaying() && isThisTrack);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1586142621_f7e33c3b21_activity_title);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the static checker whether a parent screen can be reached from here, passing this
        // activity and the fixed style name.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * finish is called before the default back handling, so the screen closes even if the default
     * handling does not close it.
     */
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * The ids are the ones onCreateContextMenu adds. Cases that return inside the switch skip the
     * analytics call at the end; the two play cases and a successful download-and-play reach it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        Intent cacheIntent;
        switch (item.getItemId()) {
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(this.trackIndex);
                    if (audioItem != null) {
                        // A fresh id is passed to createAudioPendingIntent for each request; the
                        // PendingIntent is handed to the cache service as the action that starts
                        // playback once the download finishes.
                        int requestId = IdGenerator.next();
                        PendingIntent pendingIntent = Podcast_1586142621_f7e33c3b21.createAudioPendingIntent(this, this.playlist, this.trackIndex, audioItem.title, requestId);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(getCurrentUri(), false, true, pendingIntent);
                            break;
                        }
                        // Without a bound cache service, the same request goes out as a DOWNLOAD
                        // intent, with AUTOPLAY set and the pending intent attached, which also
                        // starts the service.
                        intent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentUri());
                        intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", true);
                        intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY_INTENT", pendingIntent);
                        startService(intent);
                        break;
                    }
                }
                // With no playlist or no item at trackIndex, the choice is consumed without doing
                // anything.
                return true;
            case 12:
                if (this.audioCacheService != null) {
                    this.audioCacheService.download(getCurrentUri(), false);
                } else {
                    cacheIntent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentUri());
                    cacheIntent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", false);
                    startService(cacheIntent);
                }
                return true;
            case 13:
                if (this.audioCacheService != null) {
                    this.audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case 14:
                startPlayback(PlayerType.STREAM);
                break;
            case 15:
                startPlayback(this.playerMode);
                break;
            case 16:
                if (isPlayingThisTrack()) {
                    pausePlayback();
                }
                return true;
            case 17:
                if (isPlaylistPlaying()) {
                    intent = new Intent("com.belrelia.audiobook.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            // Rewind seeks whatever track the service holds in this playlist to 0 and clears the
            // saved progress of the playlist's current item; the seek bar is reset only when that
            // track is the shown one.
            case 18:
                if (isPlaylistPlaying()) {
                    this.audioService.seekTo(0);
                    if (this.audioCacheService != null && this.playlist != null) {
                        AudioItem currentItem = this.playlist.getCurrentItem();
                        if (currentItem != null) {
                            this.audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 19:
                if (this.audioCacheService != null) {
                    this.audioCacheService.deleteCache(getCurrentUri());
                } else {
                    cacheIntent = new Intent("com.belrelia.audiobook.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentUri());
                    startService(cacheIntent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Inflates the episode controls into the stub and wires play, pause and the container for
     * clicks and for long press, which opens the context menu. Only trackIndex is read back from
     * the saved state; the track itself is loaded in onStart once the playlist has been fetched.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1586142621_f7e33c3b21_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            // -1 equals View.NO_ID, so the inflated root keeps the id given in its own layout,
            // which onToolbarSwatchReady later looks up.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(8);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this.playClickListener);
            registerForContextMenu(this.playButton);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this.pauseClickListener);
            registerForContextMenu(this.pauseButton);
        }
        if (this.buttonsView == null) {
            this.buttonsView = findViewById(R.id.buttons);
        }
        if (this.buttonsView != null) {
            registerForContextMenu(this.buttonsView);
        }
        if (this.activityId == -1) {
            this.activityId = AppUtils.getActivityId(this, "com.belrelia.audiobook.Podcast_1586142621_f7e33c3b21");
        }
        if (savedInstanceState != null) {
            this.trackIndex = savedInstanceState.getInt("Track");
            if (this.playlist != null && this.trackIndex != -1) {
                loadTrack(this.trackIndex);
            }
        }
        if (this.playlist != null && this.trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                this.playlist = Podcast_1586142621_f7e33c3b21_PlaylistManager.getCurrentPlaylist();
                loadTrack(index);
            }
        }
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // While this screen is in front, the volume keys change the music stream instead of the
        // ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 asks for the toolbar theme's text color; onToolbarSwatchReady later replaces it with
        // the header color it is given.
        applyHeaderTextColor(-1);
    }

    /**
     * Entries are only added while the cache service is bound and a playlist exists; otherwise the
     * menu has just its header. A remote track not yet cached gets download, cancel, stream, pause
     * and stop entries as its status allows; any other track gets play, pause and stop. Rewind
     * needs a seek position above 0, and delete needs a cached copy.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AudioItem audioItem;
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (this.audioCacheService != null && this.playlist != null) {
                audioItem = this.playlist.getItem(this.trackIndex);
                boolean downloadable = audioItem != null && audioItem.isRemote() && !this.audioCacheService.isDownloaded(getCurrentUri());
                boolean canStream;
                CacheStatus cacheStatus;
                if (downloadable) {
                    if (downloadEnabled && canStartDownload(getCurrentUri())) {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }
                    if (isQueuedOrDownloading(getCurrentUri())) {
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }
                    String currentUri = getCurrentUri();
                    if (this.audioCacheService != null) {
                        cacheStatus = this.audioCacheService.getStatus(currentUri);
                        // Streaming is offered only while the cache status is none of streaming,
                        // downloading, downloaded, playing or paused, so the track is not opened a
                        // second way while already in use.
                        if (cacheStatus == CacheStatus.STREAMING || cacheStatus == CacheStatus.DOWNLOADING || cacheStatus == CacheStatus.DOWNLOADED || cacheStatus == CacheStatus.PLAYING || cacheStatus == CacheStatus.PAUSED) {
                            canStream = false;
                        } else {
                            canStream = true;
                        }
                    } else {
                        canStream = false;
                    }
                    if (canStream) {
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }
                    if (isPlayingThisTrack() && this.audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingThisTrack() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else if (this.audioService == null) {
                    // With no playback service, isPlayingThisTrack is false, so the test
                    // short-circuits and only Play is offered.
                    if (!isPlayingThisTrack() || !this.audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isPlayingThisTrack() || !this.audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isPlayingThisTrack() && this.audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingThisTrack() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
                if (this.seekBar != null && this.seekBar.getProgress() > 0) {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }
                if (this.audioCacheService.isDownloaded(getCurrentUri())) {
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * Keeps references to the go-to-track and cache items so updateCacheMenuItems and
     * onPrepareOptionsMenu can change their visibility later. shareEnabled is false unless
     * changed, so the share item is removed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        this.gotoTrackItem = menu.findItem(R.id.goto_current_track);
        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);
        if (this.shareEnabled) {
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
        // Passes the inflater and menu to AndromoActivity's own overload, with a third argument of
        // true.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Reuses this screen for a new episode: the manager's current playlist replaces ours when it
     * has one, and a TRACK_INDEX of -1 keeps the shown track.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist currentPlaylist = Podcast_1586142621_f7e33c3b21_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                this.playlist = currentPlaylist;
            }
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                loadTrack(index);
            }
        }
    }

    /**
     * Cache and playback choices act at once and return true; preferences and share build an
     * intent that the shared startActivity call after the switch opens.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.cancel_download:
                if (this.audioCacheService != null) {
                    this.audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case R.id.delete:
                if (this.audioCacheService != null) {
                    this.audioCacheService.deleteCache(getCurrentUri());
                } else {
                    Intent deleteIntent = new Intent("com.belrelia.audiobook.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentUri());
                    startService(deleteIntent);
                }
                return true;
            case R.id.download:
                if (this.audioCacheService != null) {
                    this.audioCacheService.download(getCurrentUri(), false);
                } else {
                    Intent downloadIntent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentUri());
                    downloadIntent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            // Jumps to the track the playlist marks as current. A toast explains when there is no
            // playlist or no current track.
            case R.id.goto_current_track: {
                int messageId;
                if (this.playlist != null) {
                    int currentIndex = this.playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        loadTrack(currentIndex);
                        return true;
                    }
                    messageId = R.string.no_current_track;
                } else {
                    messageId = R.string.error_no_playlist;
                }
                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                return true;
            }
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            // Unlike the context menu rewind, this one acts only when the service is on the shown
            // track.
            case R.id.rewind:
                if (isPlayingThisTrack()) {
                    this.audioService.seekTo(0);
                    if (this.audioCacheService != null && this.playlist != null) {
                        AudioItem currentItem = this.playlist.getCurrentItem();
                        if (currentItem != null) {
                            this.audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.share: {
                // With a playlist, the subject becomes shareText, which stays empty when no item
                // sits at trackIndex; without a playlist, the window title is shared.
                String shareText = "";
                String subject = getTitle().toString();
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(this.trackIndex);
                    if (audioItem != null) {
                        String itemTitle = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        if (hasArtist || hasAlbum || hasDate) {
                            // The format is title (artist, album, date). Each part is included
                            // only when present, and a date that does not parse is dropped.
                            String details = itemTitle + " (";
                            if (hasArtist) {
                                details = details + artist;
                                if (hasAlbum) {
                                    details = details + ", " + album;
                                }
                                if (hasDate) {
                                    Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null) {
                                        details = details + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                details = details + album;
                                if (hasDate) {
                                    Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null) {
                                        details = details + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date parsedDate = DateParser.parse(date);
                                if (parsedDate != null) {
                                    details = details + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            itemTitle = details + ")";
                        }
                        // The shared text is the title, with any details, followed by the item
                        // URI; a title of Episode 5 with only an album Series gives Episode 5
                        // (Series) and then the URI.
                        shareText = itemTitle + " " + audioItem.uri;
                    }
                    subject = shareText;
                }
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", getString(R.string.listening_to, subject));
                break;
            }
            case R.id.stop:
                if (isPlaylistPlaying()) {
                    startService(new Intent("com.belrelia.audiobook.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
        startActivity(intent);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Recomputes every item each time the menu is prepared. Go-to-track shows when the service
     * holds this playlist and its current index is valid and not the shown track. The cache items
     * follow the same rules as updateCacheMenuItems, except that cancel also shows while queued,
     * and all three hide when downloads are disabled or a service or the playlist is missing.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (this.gotoTrackItem != null) {
            if (this.playlist == null || this.audioService == null) {
                this.gotoTrackItem.setVisible(false);
            } else {
                boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int currentIndex = this.playlist.getCurrentIndex();
                this.gotoTrackItem.setVisible(isSamePlaylist && currentIndex != -1 && currentIndex != this.trackIndex);
            }
        }
        if (downloadEnabled && this.audioCacheService != null && this.playlist != null) {
            String currentUri = getCurrentUri();
            AudioItem audioItem = this.playlist.getItem(this.trackIndex);
            boolean downloadable = audioItem != null && audioItem.isRemote() && !this.audioCacheService.isDownloaded(currentUri);
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(downloadable && canStartDownload(currentUri));
            }
            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(currentUri));
            }
            if (this.deleteItem != null) {
                this.deleteItem.setVisible(this.audioCacheService.isDownloaded(getCurrentUri()));
            }
        } else {
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(false);
            }
            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(false);
            }
            if (this.deleteItem != null) {
                this.deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The index is restored in onCreate and loaded by onStart once the playlist is back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", this.trackIndex);
    }

    /**
     * Order matters: the playlist and track come first so the service callbacks find them. The
     * playback service is only bound here and is created by the bind, while the cache service is
     * also started, so it keeps running after onStop unbinds it. The receivers are registered
     * next, and the seek bar is refreshed last.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (this.playlist == null) {
            this.playlist = Podcast_1586142621_f7e33c3b21_PlaylistManager.getCurrentPlaylist();
        }
        if (this.playlist != null) {
            // trackIndex is set when it was restored from the saved state or kept from an earlier
            // start; otherwise the launching intent's TRACK_INDEX is used, and -1 loads nothing.
            if (this.trackIndex != -1) {
                loadTrack(this.trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        loadTrack(index);
                    }
                }
            }
        }
        // Read on each start, so a change made on the preferences screen applies on return.
        this.playerMode = PodcastPreferences.getPlayerType(this);
        Intent serviceIntent;
        if (!this.audioServiceBound && !this.audioServiceBindRequested) {
            this.audioServiceBindRequested = true;
            serviceIntent = new Intent("com.belrelia.audiobook.audio.action.START", null, getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound && !this.cacheServiceBindRequested) {
            this.cacheServiceBindRequested = true;
            serviceIntent = new Intent("com.belrelia.audiobook.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(serviceIntent);
            // The cache service is bound with BIND_IMPORTANT added, which asks the system to treat
            // it as important as this foreground screen.
            bindService(serviceIntent, this.audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (this.cacheServiceBound && this.audioCacheService != null) {
            this.audioCacheService.mergeAndDelete("audio_cache.dat");
            this.audioCacheService.selectCache("Podcast_1586142621_f7e33c3b21_cache.dat");
        }
        // Each receiver is created only when null; onStop unregisters and nulls all three, so
        // every start registers a fresh set exactly once.
        if (this.receiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.belrelia.audiobook.broadcast.STATE_CHANGED");
            receiverFilter.addAction("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED");
            receiverFilter.addAction("com.belrelia.audiobook.broadcast.POSITION_CHANGED");
            receiverFilter.addAction("com.belrelia.audiobook.broadcast.TRACK_CHANGED");
            receiverFilter.addAction("com.belrelia.audiobook.broadcast.ERROR");
            receiverFilter.addCategory("android.intent.category.DEFAULT");
            this.receiver = new AudioServiceReceiver();
            if (this.receiver != null) {
                this.localBroadcastManager.registerReceiver(this.receiver, receiverFilter);
            }
        }
        if (this.fileDownloaderReceiver == null) {
            IntentFilter fileDownloaderFilter = new IntentFilter("com.belrelia.audiobook.FileDownloader.broadcast.DOWNLOADED");
            fileDownloaderFilter.addAction("com.belrelia.audiobook.FileDownloader.broadcast.PROGRESS");
            fileDownloaderFilter.addAction("com.belrelia.audiobook.FileDownloader.broadcast.CANCELLED");
            fileDownloaderFilter.addAction("com.belrelia.audiobook.FileDownloader.broadcast.ERROR");
            fileDownloaderFilter.addCategory("android.intent.category.DEFAULT");
            this.fileDownloaderReceiver = new FileDownloaderReceiver();
            if (this.fileDownloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.fileDownloaderReceiver, fileDownloaderFilter);
            }
        }
        if (this.audioCacheReceiver == null) {
            IntentFilter audioCacheFilter = new IntentFilter("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED");
            audioCacheFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.LOADED");
            audioCacheFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADING");
            audioCacheFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.DELETED");
            audioCacheFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.CANCELLED");
            audioCacheFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.ERROR");
            audioCacheFilter.addCategory("android.intent.category.DEFAULT");
            this.audioCacheReceiver = new AudioCacheServiceReceiver();
            if (this.audioCacheReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioCacheReceiver, audioCacheFilter);
            }
        }
        // If the playback service has not connected yet, this only finds the seek bar again; the
        // full refresh runs from onServiceConnected.
        updateSeekBarFromService();
    }

    /**
     * Undoes onStart. The cache save is requested before the service reference is cleared below.
     * The playback service is unbound even if its bind was only requested and never connected,
     * whereas the cache service is unbound only once connected.
     */
    @Override
    public void onStop() {
        super.onStop();
        AudioCacheService.requestSave(this, this.audioCacheService);
        if (this.audioServiceBound || this.audioServiceBindRequested) {
            unbindService(this.serviceConnection);
            this.audioServiceBound = false;
            this.audioServiceBindRequested = false;
            this.audioService = null;
        }
        if (this.cacheServiceBound) {
            unbindService(this.audioCacheServiceConnection);
            this.cacheServiceBound = false;
            this.cacheServiceBindRequested = false;
            this.audioCacheService = null;
        }
        if (this.receiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.receiver);
            this.receiver = null;
        }
        if (this.fileDownloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
            this.fileDownloaderReceiver = null;
        }
        if (this.audioCacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioCacheReceiver);
            this.audioCacheReceiver = null;
        }
        // The blink is started again on the next start once the service reconnects in the paused state.
        stopBlink();
        // The cached views are cleared so that later lookups find the views again.
        this.statusText = null;
        this.seekBar = null;
    }

    /**
     * A swatch of -1 leaves the controls and header backgrounds unchanged; the header text color
     * is applied either way, and a header color of -1 falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int headerTextColor) {
        LinearLayout linearLayout;
        if (swatch != -1) {
            this.swatchColor = swatch;
            linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.swatchColor);
            }
            linearLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.swatchColor);
            }
        }
        applyHeaderTextColor(headerTextColor);
    }

    /**
     * Supplies the layout that holds the music_controls stub, the episode header and the ad
     * container used in onCreate.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }
}
