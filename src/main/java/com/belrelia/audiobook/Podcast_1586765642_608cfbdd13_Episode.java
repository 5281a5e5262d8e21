/*
 * Shows one podcast episode from a shared playlist and controls its playback and offline caching
 * through two bound services: an audio player service and an audio cache service. onStart binds
 * both services and registers three local broadcast receivers, and onStop releases all of them.
 * When a service connects, its callback either adopts the service's playlist or hands over this
 * screen's playlist. showTrack fills the detail views for a playlist index and then calls the
 * progress, status and menu helpers; these read whichever services are bound and fall back to
 * stored cache progress or neutral values when none is. Button and menu actions call a bound
 * service directly, or send the service a start intent carrying an action and extras when it is
 * not bound. Broadcasts about playback state, position, track changes and downloads update the
 * seek bar, status line, buttons and menu items, but only for the track this screen is showing.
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

// Supports playback from remote media and local cache
public class Podcast_1586765642_608cfbdd13_Episode extends AndromoActivity
{
    /**
     * Static, so it holds across instances. It gates the two download entries in the context menu
     * and the download-related items in onPrepareOptionsMenu.
     */
    private static boolean downloadEnabled = true;
    /**
     * One checker is shared by every instance and is queried only by isParentReachable.
     */
    private static ParentActivityChecker parentChecker = new ParentActivityChecker();
    /**
     * -1 means the id has not been looked up yet, so onCreate resolves it only once per instance.
     */
    int analyticsId = -1;
    /**
     * Position of the displayed episode in playlist, or -1 when none is shown. It is set only by
     * showTrack or by the saved-state restore in onCreate, and onSaveInstanceState stores it under
     * "Track".
     */
    private int trackIndex = -1;
    /**
     * While false, onCreateOptionsMenu removes the share item, so the share branch of
     * onOptionsItemSelected is reachable only when this is true.
     */
    private boolean shareEnabled = false;
    /**
     * Read from PodcastPreferences in every onStart and passed to startPlayback by the play button
     * and context item 15. startPlayback only tests it against STREAM, so any other value sends an
     * uncached remote episode down the download path.
     */
    private PlayerType playMode = PlayerType.STREAM;
    /**
     * Receives the player service once binding completes and reconciles this screen's playlist
     * with the one the service holds.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The service is reached through a reference held by the binder. If that reference
            // yields null, the callback returns before serviceBound is set, so the screen behaves
            // as if the service were unbound.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            if (audioService == null) {
                return;
            }

            serviceBound = true;
            // Runs before the playlist reconciliation below, so the seek bar reflects whatever the
            // service reports at connection time.
            updateProgressUi();
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Three outcomes. If both hold the same playlist, the service's instance is
                    // adopted so the current index and state are shared. If the service holds a
                    // different playlist and is not preparing, playing or paused, it is given this
                    // one. If the service is busy with another playlist, that playlist is left
                    // alone. An absent or empty service playlist is always replaced.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                    } else if (servicePlaylist.state != AudioService.PlaybackState.Preparing
                            && servicePlaylist.state != AudioService.PlaybackState.Playing
                            && servicePlaylist.state != AudioService.PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        // 2 is the same player type this class puts in every PLAYER_TYPE extra,
                        // and the STATE_CHANGED handler acts only on broadcasts carrying that
                        // value.
                        audioService.playerType = 2;
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Invalidating the menu makes onPrepareOptionsMenu recompute the
                // goto-current-track item now that the service's playlist is known.
                supportInvalidateOptionsMenu();
                // Resumes the blinking time label when the service is paused on the shown index.
                // The item comparison guards against the index matching while the service holds a
                // different item at that position.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex
                        && audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                        startBlink();
                    }
                }
                return;
            }

            // No local playlist yet. The service's playlist is adopted only if it is non-empty,
            // uses player type 2, and names this activity class exactly or appears within the
            // class name through ownerName. The service's current track is then displayed.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                String className = Podcast_1586765642_608cfbdd13_Episode.this.getClass().getName();
                if (className.equals(servicePlaylist.activityClassName) || className.contains(servicePlaylist.ownerName)) {
                    playlist = servicePlaylist;
                    showTrack(playlist.getCurrentIndex());
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // The framework calls this when the service dies unexpectedly, so the reference is
            // dropped and the helpers go back to treating the service as absent.
            serviceBound = false;
            audioService = null;
        }
    };
    /**
     * Receives the cache service, which supplies per-URI status, stored playback positions and
     * downloads.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            // cacheBound becomes true even if the reference is null. In that case every helper
            // still sees audioCacheService as null and treats the cache as unavailable, while
            // onStop will still unbind.
            cacheBound = true;
            if (audioCacheService != null) {
                // The call with the shared cache file name runs before this screen's own cache
                // file is selected. onStart repeats the same pair in the same order when the cache
                // is already bound.
                audioCacheService.mergeAndDelete("audio_cache.dat");
                audioCacheService.selectCache("Podcast_1586765642_608cfbdd13_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateStatus(item.uri);
                        // Stored progress is restored only when the player service is not on this
                        // track. Otherwise the live position written by updateProgressUi and
                        // progressRunnable would be replaced by a stale stored value.
                        if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                                && audioService.currentTrackIndex == trackIndex)) {
                            restoreProgress(item.uri);
                        }
                    }

                    // Menu items that depend on cache status can only be decided once the cache is
                    // bound, so they are refreshed here.
                    updateMenuVisibility();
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
    /**
     * Obtained in onCreate; all three receivers are registered and unregistered through this
     * instance.
     */
    private LocalBroadcastManager localBroadcastManager;
    private Playlist playlist;
    /**
     * Container of the play and pause buttons. Its click listener is swapped by updatePlayButtons
     * so that tapping anywhere in it toggles playback.
     */
    private View controlsView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The four menu item fields stay null until onCreateOptionsMenu runs, and every helper that
     * touches them checks for null first.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private TextView timeTotalText;
    private ProgressBar downloadProgress;
    private TextView statusText;
    /**
     * The current-time label (time_current), looked up lazily in setCurrentTime. The blink timer
     * hides and shows this view while playback is paused.
     */
    private TextView blinkingText;
    /**
     * Flips on every blink tick; see the blink runnable below.
     */
    private boolean statusVisible;
    /**
     * Polls the player once a second while it is playing to move the seek bar and current-time
     * label. The first run is posted by updateProgressUi.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            // The chain ends once the bar is gone, the service is unbound, or the service is
            // neither playing nor paused; a paused service gets one last update and no repost.
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && audioService.currentTrackIndex == trackIndex) {
                    int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    // Posted through the seek bar's message queue, so the next run comes 1000 ms
                    // later on the UI thread.
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };
    /**
     * Each tick of the timer runs this toggle. startBlink and stopBlink control the timer, and
     * stopBlink also leaves the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (blinkingText != null) {
                TextView view;
                int visibility;
                // The visibility is chosen from statusVisible before it is flipped. Starting from
                // false, the ticks give INVISIBLE, VISIBLE, INVISIBLE and so on, making the time
                // label blink.
                if (statusVisible) {
                    view = blinkingText;
                    visibility = View.VISIBLE;
                } else {
                    view = blinkingText;
                    visibility = View.INVISIBLE;
                }

                view.setVisibility(visibility);
                statusVisible = !statusVisible;
            }
        }
    });
    /**
     * Non-null only between onServiceConnected and either onServiceDisconnected or onStop; every
     * user checks for null first.
     */
    private AudioService audioService;
    private boolean cacheBound;
    /**
     * Set in onStart when the cache service is started and bound, so a second onStart before the
     * connection arrives does not bind again. onStop clears it only together with cacheBound.
     */
    private boolean cacheStarted;
    private AudioCacheService audioCacheService;
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * True after the player connection succeeds. Together with serviceStarted it keeps onStart
     * from binding twice, and onStop unbinds if either is set.
     */
    private boolean serviceBound;
    /**
     * Set whenever a bind to the player has been requested, even before the connection callback
     * has run.
     */
    private boolean serviceStarted;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Background colour from the toolbar swatch, painted onto the controls and header layouts.
     */
    private int toolbarColor;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Created with the activity's thread, so the delayed status restore after a deletion runs on
     * the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Starting tint; applyThemeColor replaces it with a theme or swatch colour.
     */
    private int themeColor = -536870913;
    /**
     * The same two listener instances are reused; updatePlayButtons assigns one of them to
     * controlsView depending on the playback state.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    private SeekBar seekBar;

    /**
     * Lazily finds the seek bar. onStop clears the field, so the next call looks the view up
     * again.
     */
    private SeekBar getSeekBar()
    {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }

        return this.seekBar;
    }

    /**
     * The cache status wins whenever it is anything but NONE. For example, a cache status of
     * DOWNLOADED is shown even while playing, whereas NONE shows the given fallback such as
     * PLAYING. With no cache bound the status counts as NONE, so the fallback is returned.
     */
    private CacheItem.CacheStatus resolveStatus(String uri, CacheItem.CacheStatus fallback)
    {
        CacheItem.CacheStatus status;
        if (this.audioCacheService != null) {
            status = this.audioCacheService.getStatus(uri);
        } else {
            status = CacheItem.CacheStatus.NONE;
        }

        if (status != CacheItem.CacheStatus.NONE) {
            return status;
        }
        return fallback;
    }

    /**
     * A colour of -1 means "use the theme": the toolbar_theme attribute is resolved and its text
     * colour taken. If that attribute is missing (resource id 0), themeColor keeps its previous
     * value. The resulting colour is applied to the control icons and every text view in the
     * header.
     */
    private void applyThemeColor(int color)
    {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                this.themeColor = color;
            }
        } else {
            this.themeColor = color;
        }

        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN replaces the icon's own colour with themeColor while keeping its shape.
            playView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(this.themeColor);
        }

        TextView statusView = (TextView) this.findViewById(R.id.status_text);
        if (statusView != null) {
            statusView.setTextColor(this.themeColor);
        }

        TextView timeTotalView = (TextView) this.findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(this.themeColor);
        }

        TextView trackView = (TextView) this.findViewById(R.id.track_text);
        if (trackView != null) {
            trackView.setTextColor(this.themeColor);
        }

        TextView dateView = (TextView) this.findViewById(R.id.date_text);
        if (dateView != null) {
            dateView.setTextColor(this.themeColor);
        }
    }

    /**
     * startService runs first so the service keeps running after this screen unbinds. If a bind is
     * already in place, no new connection callback will come, so the progress views are refreshed
     * here instead.
     */
    private void startAudioService(Intent intent)
    {
        this.startService(intent);
        if (!this.serviceBound) {
            this.serviceStarted = true;
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        this.updateProgressUi();
    }

    /**
     * The findItem check keeps an id from being added twice if the same menu is filled again.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int titleRes)
    {
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, titleRes);
        }
    }

    /**
     * STOPPED and READY leave the status line blank; every other status shows its label.
     */
    private void setStatusText(CacheItem.CacheStatus status)
    {
        if (this.statusText == null) {
            this.statusText = (TextView) this.findViewById(R.id.status_text);
        }

        if (this.statusText != null) {
            if (status != CacheItem.CacheStatus.STOPPED && status != CacheItem.CacheStatus.READY) {
                this.statusText.setText(status.getLabel(this));
            } else {
                this.statusText.setText("");
            }
        }
    }

    /**
     * setMax runs before setProgress so the new progress is not clamped to an old maximum. The bar
     * is visible only while progress is below max; for example 40 of 100 shows it and 100 of 100
     * hides it.
     */
    private void updateDownloadProgress(int progress, int max)
    {
        if (this.downloadProgress == null) {
            this.downloadProgress = (ProgressBar) this.findViewById(R.id.download_progress);
        }

        if (this.downloadProgress != null) {
            this.downloadProgress.setMax(max);
            this.downloadProgress.setProgress(progress);
            this.downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Applies a state broadcast for this screen's track. Playing refreshes progress and stops
     * blinking, Paused starts blinking, and Stopped resets progress to zero. Playing and Stopped
     * take the cache status if there is one and otherwise the PLAYING or STOPPED fallback.
     */
    private void applyPlaybackState(AudioService.PlaybackState state)
    {
        this.updatePlayButtons(state == AudioService.PlaybackState.Playing);
        CacheItem.CacheStatus status;
        if (state == AudioService.PlaybackState.Playing) {
            this.updateProgressUi();
            this.stopBlink();
            status = this.resolveStatus(this.getCurrentUri(), CacheItem.CacheStatus.PLAYING);
        } else if (state == AudioService.PlaybackState.Paused) {
            this.startBlink();
            status = CacheItem.CacheStatus.PAUSED;
        } else {
            // Preparing shows "buffering" only for a remote episode that is not already
            // downloaded. Preparing and any unlisted state return before setStatusText, leaving
            // the previous status text in place.
            if (state != AudioService.PlaybackState.Stopped) {
                if (state == AudioService.PlaybackState.Preparing) {
                    this.stopBlink();
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(this.trackIndex);
                        if (item != null && item.isRemote()
                                && (this.audioCacheService == null || !this.audioCacheService.isDownloaded(item.uri))) {
                            this.setStatusMessage(this.getString(R.string.buffering));
                        }
                    }
                }
                return;
            }
            this.resetProgress();
            this.stopBlink();
            status = this.resolveStatus(this.getCurrentUri(), CacheItem.CacheStatus.STOPPED);
        }
        this.setStatusText(status);
    }

    /**
     * The position is saved along with the status only when a bound service is on this track to
     * report it. Otherwise only the status is updated.
     */
    private void saveCacheStatus(String uri, CacheItem.CacheStatus status)
    {
        // Without a cache, a URI or a playlist, nothing is stored.
        if (uri != null && this.audioCacheService != null && this.playlist != null) {
            int position;
            if (this.isCurrentTrackPlaying()) {
                position = this.audioService.getPosition();
            } else {
                position = -1;
            }

            if (position != -1) {
                this.audioCacheService.setProgressAndStatus(uri, position, status);
                return;
            }
            this.audioCacheService.setStatus(uri, status);
        }
    }

    /**
     * Decides how to play the shown episode. A local file or asset plays at once. A remote,
     * non-live episode needs the cache: if downloaded it plays; if not, STREAM mode streams it and
     * any other mode queues a download. Only those two kinds of item lead to an action.
     */
    private void startPlayback(PlayerType mode)
    {
        if (this.playlist != null && this.playlist.isValidIndex(this.trackIndex)) {
            if (this.audioService != null) {
                // Giving the service this playlist first makes the TRACK_INDEX extra in the play
                // intent refer to this screen's list.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 2;
                this.audioService.setCacheEnabled(true);
            }

            AudioItem item = this.playlist.getItem(this.trackIndex);
            if (item != null) {
                if (!item.isLocalFile() && !item.isAsset()) {
                    if (!item.type.isLiveStream() && item.isRemote()) {
                        if (this.audioCacheService != null) {
                            if (this.audioCacheService.isDownloaded(item.uri)) {
                                Intent intent = new Intent("com.belrelia.audiobook.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                                intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", this.trackIndex);
                                intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
                                // SEEK_TO carries the seek bar position, so playback starts where
                                // the bar shows. The same value is saved in the cache as the
                                // resume point.
                                int position = this.getSeekProgress();
                                intent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", position);
                                this.audioCacheService.setProgress(item.uri, position);
                                // A downloaded file normally shows PLAYING, but if the service is
                                // already streaming this same URI the status shows STREAMING.
                                this.setStatusText(this.audioService != null && this.isCurrentFile(this.audioService.getCurrentItem().uri)
                                        && this.audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                                this.startAudioService(intent);
                                return;
                            }

                            if (mode == PlayerType.STREAM) {
                                Intent intent = new Intent("com.belrelia.audiobook.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                                intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", this.trackIndex);
                                intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
                                int position = this.getSeekProgress();
                                intent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", position);
                                this.audioCacheService.setProgress(item.uri, position);
                                // Here the reverse default applies: STREAMING, unless the service
                                // is already playing this URI from a local copy.
                                this.setStatusText(this.audioService != null && this.isCurrentFile(this.audioService.getCurrentItem().uri)
                                        && this.audioService.isPlayingLocal() ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
                                this.startAudioService(intent);
                                return;
                            }

                            // A download is started only when the cache is not already queued,
                            // downloading, downloaded or playing for this URI; in those cases the
                            // tap does nothing.
                            if (this.isDownloadable(item.uri)) {
                                String uri = item.uri;
                                if (uri != null && uri.length() > 0) {
                                    if (StorageChecker.isExternalStorageAvailable()) {
                                        // The current bar position is stored before the download
                                        // starts, so playing after the download can resume from
                                        // it.
                                        this.audioCacheService.setProgress(item.uri, this.getSeekProgress());
                                        if (!this.audioCacheService.download(uri, true)) {
                                            // A false return from download means the download
                                            // could not be started, and the user is told with a
                                            // toast.
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                        return;
                                    }

                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                                return;
                            }
                        } else {
                            // Remote episodes cannot be played or downloaded from here until the
                            // cache service is bound.
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Intent intent = new Intent("com.belrelia.audiobook.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                    intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", this.trackIndex);
                    intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
                    int position = this.getSeekProgress();
                    intent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", position);
                    if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(item.uri, position);
                    }
                    this.setStatusText(CacheItem.CacheStatus.PLAYING);
                    this.startAudioService(intent);
                }
            }
        }
    }

    /**
     * Keeps exactly one of play and pause visible and points the container's click at the matching
     * action. For example, playing=true hides play, shows pause and makes the container pause.
     */
    private void updatePlayButtons(boolean playing)
    {
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.controlsView == null) {
            this.controlsView = this.findViewById(R.id.buttons);
        }

        if (this.controlsView != null) {
            this.controlsView.setOnClickListener(playing ? this.pauseClickListener : this.playClickListener);
        }

        if (this.playButton != null) {
            this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(!playing ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Any status other than the four listed counts as downloadable, so NONE, STREAMING, PAUSED,
     * CANCELLED and ERROR all allow a download. Without a cache the result is false.
     */
    private boolean isDownloadable(String uri)
    {
        if (this.audioCacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = this.audioCacheService.getStatus(uri);
        return status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING
                && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
    }

    /**
     * An index with no item leaves everything unchanged, including trackIndex. A valid index first
     * fills the text views and then brings progress, status, menus and buttons in line with that
     * track.
     */
    private void showTrack(int playlistIndex)
    {
        if (this.playlist != null) {
            AudioItem item = this.playlist.getItem(playlistIndex);
            if (item != null) {
                this.trackIndex = playlistIndex;
                String title = item.title;
                String description = item.description;
                String dateText = "";
                if (item.date != null && item.date.length() > 0) {
                    Date date = DateParser.parse(item.date);
                    Date currentDate = new Date();
                    if (date != null) {
                        // The date is shown relative to now with a one-minute minimum resolution
                        // (60000 ms). If DateParser cannot parse it, the raw date string is shown
                        // instead.
                        dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), currentDate.getTime(), 60000L, 327680).toString();
                    } else {
                        dateText = item.date;
                    }
                }

                TextView titleText = (TextView) this.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }

                TextView trackText = (TextView) this.findViewById(R.id.track_text);
                if (this.trackIndex != -1 && this.playlist != null) {
                    // The label is one-based: index 2 in a 10-item playlist passes 3 and 10 to the
                    // x_of_y string.
                    String trackLabel = this.getString(R.string.x_of_y, Integer.valueOf(this.trackIndex + 1), Integer.valueOf(this.playlist.size()));
                    if (trackText != null) {
                        trackText.setText(trackLabel);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else if (trackText != null) {
                    trackText.setVisibility(View.GONE);
                }

                TextView dateTextView = (TextView) this.findViewById(R.id.date_text);
                if (dateText != null && dateText.length() > 0) {
                    if (dateTextView != null) {
                        dateTextView.setText(dateText);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                } else if (dateTextView != null) {
                    dateTextView.setVisibility(View.GONE);
                }

                TextView descriptionText = (TextView) this.findViewById(R.id.description_text);
                if (descriptionText != null) {
                    // A null description shows the no_description string; an empty one is shown as
                    // it is.
                    descriptionText.setText(description == null ? this.getString(R.string.no_description) : description);
                }

                String artist = "";
                TextView artistHeading = (TextView) this.findViewById(R.id.artist_heading);
                View artistLine = this.findViewById(R.id.artist_line);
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

                this.updateStatus(item.uri);
                // The download bar stays visible only while the cache reports DOWNLOADING for this
                // episode.
                if (this.getDownloadStatus(item.uri) != CacheItem.CacheStatus.DOWNLOADING) {
                    this.hideDownloadProgress();
                }

                if (item.duration > 0) {
                    this.setTotalTime(TimeFormatter.formatSeconds(item.duration));
                    if (this.getSeekBar() != null) {
                        // The duration is formatted with formatSeconds and multiplied by 1000 for
                        // the bar's maximum; for example 125 gives a maximum of 125000. Without a
                        // positive duration the previous maximum stays until updateProgressUi sets
                        // it from the service.
                        this.seekBar.setMax(item.duration * 1000);
                    }
                }
                // The stored position is applied first. syncPlayerState then overrides the buttons
                // and status, and for a playing track the progress too, from the live service.
                this.restoreProgress(item.uri);

                this.updateGotoTrackVisibility();
                this.updateMenuVisibility();
                this.syncPlayerState();
                this.getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(AppUtils.getActivityName(this, this.analyticsId)).append(")");
            }
        }
    }

    /**
     * True when the service holds the same playlist, whatever track it is on.
     */
    private boolean isPlaylistActive()
    {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Counts only DOWNLOADING, not QUEUED; isQueuedOrDownloading covers both.
     */
    private boolean isDownloading(String uri)
    {
        if (this.audioCacheService == null) {
            return false;
        }
        return this.audioCacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Compares against the playlist's own current index, which may differ from the shown track
     * once the user browses to another episode.
     */
    private boolean isCurrentTrack()
    {
        return this.playlist != null && this.playlist.getCurrentIndex() == this.trackIndex;
    }

    private boolean isQueuedOrDownloading(String uri)
    {
        if (this.audioCacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = this.audioCacheService.getStatus(uri);
        return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * True whenever the service shares the playlist and sits on the shown index, regardless of
     * whether it is playing, paused or stopped. Callers check isPlaying or isPaused separately
     * where it matters.
     */
    private boolean isCurrentTrackPlaying()
    {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                && this.audioService.currentTrackIndex == this.trackIndex;
    }

    /**
     * Null or empty URIs never match. This keeps broadcasts without a file extra from affecting
     * the screen.
     */
    private boolean isCurrentFile(String uri)
    {
        return uri != null && uri.length() > 0 && uri.equals(this.getCurrentUri());
    }

    /**
     * Returns NONE when no cache is bound, matching how resolveStatus treats that case.
     */
    private CacheItem.CacheStatus getDownloadStatus(String uri)
    {
        if (this.audioCacheService != null) {
            return this.audioCacheService.getStatus(uri);
        }
        return CacheItem.CacheStatus.NONE;
    }

    /**
     * Pausing applies only to the service's track on this playlist. The cache is marked PAUSED
     * before the PAUSE intent is sent, so the status is stored even if the service's state
     * broadcast comes later.
     */
    private void pausePlayback()
    {
        if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                && this.audioService.currentTrackIndex == this.trackIndex) {
            if (this.audioCacheService != null) {
                this.audioCacheService.setStatus(this.getCurrentUri(), CacheItem.CacheStatus.PAUSED);
            }

            this.startService(new Intent("com.belrelia.audiobook.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class));
        }
    }

    /**
     * Returns 0 when there is no seek bar, so a play intent then starts from the beginning.
     */
    private int getSeekProgress()
    {
        if (this.getSeekBar() != null) {
            return this.seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Shows free text, such as buffering, download or error messages, in the same view that
     * setStatusText fills from a status.
     */
    private void setStatusMessage(String message)
    {
        if (this.statusText == null) {
            this.statusText = (TextView) this.findViewById(R.id.status_text);
        }

        if (this.statusText != null) {
            this.statusText.setText(message);
        }
    }

    /**
     * Returns "" rather than null when nothing is shown, so callers can compare broadcast URIs
     * with equals without a null check.
     */
    private String getCurrentUri()
    {
        if (this.playlist != null) {
            AudioItem item = this.playlist.getItem(this.trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    /**
     * Without a bound cache the status line is left unchanged.
     */
    private void updateStatus(String uri)
    {
        if (this.audioCacheService != null) {
            this.setStatusText(this.audioCacheService.getStatus(uri));
        }
    }

    private void hideDownloadProgress()
    {
        if (this.downloadProgress == null) {
            this.downloadProgress = (ProgressBar) this.findViewById(R.id.download_progress);
        }

        if (this.downloadProgress != null) {
            this.downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing without a cache. A stored position of 0 or less, or a missing seek bar, resets
     * the bar and label to 0:00.
     */
    private void restoreProgress(String uri)
    {
        if (this.audioCacheService != null) {
            int position = this.audioCacheService.getProgress(uri);
            if (position > 0 && this.getSeekBar() != null) {
                this.seekBar.setProgress(position);
                this.setCurrentTime(TimeFormatter.formatTime(position));
            } else {
                resetProgress();
            }
        }
    }

    /**
     * The goto item is shown only when the service shares this playlist and the playlist's current
     * index differs from the shown track. The menu is invalidated only when the visibility
     * actually changes.
     */
    private void updateGotoTrackVisibility()
    {
        if (this.gotoTrackItem != null) {
            boolean visible = this.gotoTrackItem.isVisible();
            boolean shouldShow = this.audioService != null && this.trackIndex != -1 && this.isPlaylistActive() && !this.isCurrentTrack();
            if (visible != shouldShow) {
                this.gotoTrackItem.setVisible(shouldShow);
                this.supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String time)
    {
        if (this.timeTotalText == null) {
            this.timeTotalText = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.timeTotalText != null) {
            this.timeTotalText.setText(time);
        }
    }

    /**
     * Recomputes download, cancel and delete visibility from cache status. Without a cache or
     * playlist all three are hidden. The menu is rebuilt only if at least one item changed.
     */
    private void updateMenuVisibility()
    {
        boolean changed = false;
        if (this.audioCacheService != null && this.playlist != null) {
            String uri = this.getCurrentUri();
            AudioItem item = this.playlist.getItem(this.trackIndex);
            // Download and cancel apply only to a remote episode that is not yet in the cache;
            // delete depends only on whether a downloaded copy exists.
            boolean remoteNotCached = item != null && item.isRemote() && !this.audioCacheService.isDownloaded(uri);

            if (this.downloadItem != null) {
                boolean visible = this.downloadItem.isVisible();
                boolean shouldShow = remoteNotCached && this.isDownloadable(uri);
                if (visible != shouldShow) {
                    this.downloadItem.setVisible(shouldShow);
                    changed = true;
                }
            }

            if (this.cancelDownloadItem != null) {
                boolean visible = this.cancelDownloadItem.isVisible();
                // Cancel is shown here only for DOWNLOADING. onPrepareOptionsMenu also shows it
                // for QUEUED.
                boolean shouldShow = remoteNotCached && this.isDownloading(uri);
                if (visible != shouldShow) {
                    this.cancelDownloadItem.setVisible(shouldShow);
                    changed = true;
                }
            }

            if (this.deleteItem != null) {
                boolean visible = this.deleteItem.isVisible();
                boolean shouldShow = this.audioCacheService.isDownloaded(this.getCurrentUri());
                if (visible != shouldShow) {
                    this.deleteItem.setVisible(shouldShow);
                    changed = true;
                }
            }
        } else {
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
        }

        if (changed) {
            this.supportInvalidateOptionsMenu();
        }
    }

    /**
     * Binds blinkingText on first use, so the blink timer has a view to toggle once a time has
     * been shown.
     */
    private void setCurrentTime(String time)
    {
        if (this.blinkingText == null) {
            this.blinkingText = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.blinkingText != null) {
            this.blinkingText.setText(time);
        }
    }

    /**
     * Called from showTrack, so a freshly shown track reflects what the service is doing with it
     * right now.
     */
    private void syncPlayerState()
    {
        if (this.audioService != null) {
            // When the service is on another track, this screen shows a plain play button with a
            // steady time label.
            if (!this.isCurrentTrackPlaying()) {
                this.updatePlayButtons(false);
                this.stopBlink();
                return;
            }
            this.updatePlayButtons(this.audioService.isPlaying());
            // The same state mapping as applyPlaybackState, but driven by the service's current
            // state rather than a broadcast.
            AudioService.PlaybackState state = this.audioService.getState();
            CacheItem.CacheStatus status;
            if (state == AudioService.PlaybackState.Playing) {
                this.updateProgressUi();
                this.stopBlink();
                status = this.resolveStatus(this.getCurrentUri(), CacheItem.CacheStatus.PLAYING);
            } else if (state == AudioService.PlaybackState.Paused) {
                this.startBlink();
                status = CacheItem.CacheStatus.PAUSED;
            } else {
                if (state != AudioService.PlaybackState.Stopped) {
                    if (state == AudioService.PlaybackState.Preparing) {
                        this.stopBlink();
                        if (this.playlist != null) {
                            AudioItem item = this.playlist.getItem(this.trackIndex);
                            if (item != null && item.isRemote()
                                    && (this.audioCacheService == null || !this.audioCacheService.isDownloaded(item.uri))) {
                                this.setStatusMessage(this.getString(R.string.buffering));
                            }
                            return;
                        }
                    }
                    return;
                }
                this.resetProgress();
                this.stopBlink();
                status = this.resolveStatus(this.getCurrentUri(), CacheItem.CacheStatus.STOPPED);
            }
            this.setStatusText(status);
        }
    }

    /**
     * Looks up the seek bar if needed and resets both the bar and the time label to zero.
     */
    private void resetProgress()
    {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTime("0:00");
    }

    /**
     * The seek bar is looked up again on every call. With a prepared service on this track, the
     * bar takes the live duration and position and polling starts. Otherwise the bar shows the
     * cached resume point. Nothing happens until the player service is bound.
     */
    private void updateProgressUi()
    {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null && this.audioService != null) {
            boolean isCurrent = this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                    && this.audioService.currentTrackIndex == this.trackIndex;

            if (this.audioService.isPrepared() && isCurrent) {
                // The maximum comes from the service's duration, in the same units as getPosition,
                // replacing the item-based maximum set in showTrack.
                this.seekBar.setMax(this.audioService.getDuration());
                int position = this.audioService.getPosition();
                if (position > 0) {
                    this.seekBar.setProgress(position);
                    this.setCurrentTime(TimeFormatter.formatTime(position));
                } else {
                    this.seekBar.setProgress(0);
                    this.setCurrentTime("0:00");
                }

                int duration = this.audioService.getDuration();
                this.setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");
                // Polling starts only while playing; a paused track keeps its static position.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                AudioItem item;
                if (this.playlist != null) {
                    item = this.playlist.getItem(this.trackIndex);
                } else {
                    item = null;
                }

                // Without a cache or an item, the bar goes to 0 but the time label keeps its
                // previous text.
                if (this.audioCacheService != null && item != null) {
                    int position = this.audioCacheService.getProgress(item.uri);
                    if (position > 0) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
            }

            // A new listener replaces the previous one on every call, so only one seek handler is
            // active.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                {
                    // Only drags by the user are handled. The setProgress calls from polling and
                    // broadcasts report fromUser as false, so they do not seek the player back
                    // into itself.
                    if (fromUser && audioService != null) {
                        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                                && audioService.currentTrackIndex == trackIndex) {
                            // The player is moved only when it is on this track. Otherwise the
                            // drag just sets the time label and the stored resume point, which
                            // startPlayback later sends as SEEK_TO.
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(TimeFormatter.formatTime(progress));
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentUri(), progress);
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar)
                {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar)
                {
                }
            });
            // The pause button shows only if the service is playing this very track.
            this.updatePlayButtons(this.audioService.isPlaying() && isCurrent);
        }
    }

    private void startBlink()
    {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Stopping also forces the label visible, so it is never left hidden partway through a blink.
     */
    private void stopBlink()
    {
        if (this.blinkTimer != null && this.blinkingText != null) {
            this.blinkTimer.stop();
            this.blinkingText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Supplies the screen title shown by onCreate and the setToolbarTitle call.
        return this.getString(R.string.Podcast_1586765642_608cfbdd13_activity_title);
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
        // Parent activity class names come from a string array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared checker with the "material" key whether a parent screen can be navigated
        // to.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onBackPressed()
    {
        // The activity is finished before the default back handling runs.
        this.finish();
        super.onBackPressed();
    }

    /**
     * Handles the context menu ids 11 to 19 that onCreateContextMenu adds. Cache actions go
     * straight to the bound cache or, if it is unbound, to the cache service as a start intent
     * with the same URI and flags.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent;
        switch (item.getItemId()) {
            case 11:
                if (this.playlist != null) {
                    AudioItem currentItem = this.playlist.getItem(this.trackIndex);
                    if (currentItem != null) {
                        int requestCode = IdGenerator.next();
                        // The PendingIntent is built to play this playlist at the shown index with
                        // the item title. It is handed to the download so that playback can begin
                        // once the file arrives.
                        PendingIntent playIntent = Podcast_1586765642_608cfbdd13.getPlayPendingIntent(this, this.playlist, this.trackIndex, currentItem.title, requestCode);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(this.getCurrentUri(), false, true, playIntent);
                            break;
                        }
                        Intent downloadIntent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.belrelia.audiobook.extra.FROM_URI", this.getCurrentUri());
                        // Without a bound cache, the same download is sent as an intent with
                        // AUTOPLAY true and the play PendingIntent as extras.
                        downloadIntent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY_INTENT", playIntent);
                        this.startService(downloadIntent);
                        break;
                    }
                }
                return true;
            case 12:
                if (this.audioCacheService != null) {
                    this.audioCacheService.download(this.getCurrentUri(), false);
                    return true;
                }
                intent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", this.getCurrentUri());
                intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", false);
                this.startService(intent);
                return true;
            case 13:
                if (this.audioCacheService != null) {
                    this.audioCacheService.cancelDownload(this.getCurrentUri());
                }
                return true;
            case 14:
                this.startPlayback(PlayerType.STREAM);
                break;
            case 15:
                // Item 15 follows the preferred play mode; item 14 forces streaming.
                this.startPlayback(this.playMode);
                break;
            case 16:
                if (this.isCurrentTrackPlaying()) {
                    this.pausePlayback();
                }
                return true;
            case 17:
                if (this.isPlaylistActive()) {
                    // STOP is sent whenever the service holds this playlist, even if it is on
                    // another track of it.
                    intent = new Intent("com.belrelia.audiobook.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    this.startService(intent);
                    return true;
                }
                return true;
            case 18:
                if (this.isPlaylistActive()) {
                    // Rewind seeks the service and clears the stored position of the playlist's
                    // current item. The on-screen bar is reset only when the service is on the
                    // shown track.
                    this.audioService.seekTo(0);
                    if (this.audioCacheService != null && this.playlist != null) {
                        AudioItem currentItem = this.playlist.getCurrentItem();
                        if (currentItem != null) {
                            this.audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if (this.getSeekBar() != null && this.isCurrentTrackPlaying()) {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                        return true;
                    }
                }
                return true;
            case 19:
                if (this.audioCacheService != null) {
                    this.audioCacheService.deleteCache(this.getCurrentUri());
                    return true;
                }
                // Without a bound cache, deletion is requested from the cache service by intent.
                intent = new Intent("com.belrelia.audiobook.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", this.getCurrentUri());
                this.startService(intent);
                return true;
            default:
                return super.onContextItemSelected(item);
        }

        this.getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Runs once per instance: it inflates the controls, wires the buttons, remembers the analytics
     * id and restored track, loads the ad, and applies the theme colour. Binding the services and
     * showing a track happen later, in onStart.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Podcast_1586765642_608cfbdd13_activity_title);
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // NO_ID (-1) lets the inflated controls keep the id from their layout file.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this.playClickListener);
            // The play button, pause button and controls container all open the same audio context
            // menu on long press.
            this.registerForContextMenu(this.playButton);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this.pauseClickListener);
            this.registerForContextMenu(this.pauseButton);
        }

        if (this.controlsView == null) {
            this.controlsView = this.findViewById(R.id.buttons);
        }

        if (this.controlsView != null) {
            this.registerForContextMenu(this.controlsView);
        }

        if (this.analyticsId == -1) {
            this.analyticsId = AppUtils.getActivityId(this, "com.belrelia.audiobook.Podcast_1586765642_608cfbdd13");
        }

        if (bundle != null) {
            // The restored index stays in trackIndex, so onStart shows that track once the
            // playlist is loaded.
            this.trackIndex = bundle.getInt("Track");
            if (this.playlist != null && this.trackIndex != -1) {
                this.showTrack(this.trackIndex);
            }
        }

        if (this.playlist != null && this.trackIndex == -1) {
            Intent intent = this.getIntent();
            if (intent != null) {
                // When the launching intent is used, the playlist is taken from the playlist
                // manager and the TRACK_INDEX extra picks the item; -1 shows nothing.
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                this.playlist = Podcast_1586765642_608cfbdd13_PlaylistManager.getCurrentPlaylist();
                this.showTrack(index);
            }
        }

        AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 makes applyThemeColor take the colour from the toolbar theme.
        this.applyThemeColor(-1);
    }

    /**
     * Builds the long-press menu. A remote episode that is not cached gets download, cancel,
     * stream, pause and stop entries; any other episode gets play, pause and stop. Rewind and
     * delete are added in both cases. Apart from the header, nothing is added unless both the
     * cache and the playlist are present.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (this.audioCacheService != null && this.playlist != null) {
            AudioItem item = this.playlist.getItem(this.trackIndex);
            if (item != null && item.isRemote() && !this.audioCacheService.isDownloaded(this.getCurrentUri())) {
                if (downloadEnabled && this.isDownloadable(this.getCurrentUri())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }

                if (this.isQueuedOrDownloading(this.getCurrentUri())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                String uri = this.getCurrentUri();
                boolean canStream = false;
                if (this.audioCacheService != null) {
                    CacheItem.CacheStatus status = this.audioCacheService.getStatus(uri);
                    // Streaming is offered unless the cache already shows the episode streaming,
                    // downloading, downloaded, playing or paused.
                    canStream = status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING
                            && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING
                            && status != CacheItem.CacheStatus.PAUSED;
                }

                if (canStream) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                if (this.isCurrentTrackPlaying() && this.audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if (this.isCurrentTrackPlaying() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else if (this.audioService == null) {
                if (!this.isCurrentTrackPlaying() || !this.audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                if (!this.isCurrentTrackPlaying() || !this.audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }

                if (this.isCurrentTrackPlaying() && this.audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if (this.isCurrentTrackPlaying() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }

            // Rewind is offered only when the bar is past its start.
            if (this.seekBar != null && this.seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            if (this.audioCacheService.isDownloaded(this.getCurrentUri())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Keeps references to the items that the visibility helpers toggle later, and removes share
     * unless it is enabled.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = this.getMenuInflater();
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

        // The superclass variant receives the inflater and the menu with a true flag; its result
        // becomes this method's result.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Reused instance: the playlist manager's playlist replaces the current one only if it is
     * non-null, and a missing TRACK_INDEX (-1) keeps the shown track.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        if (intent != null) {
            this.setIntent(intent);
            Playlist currentPlaylist = Podcast_1586765642_608cfbdd13_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                this.playlist = currentPlaylist;
            }

            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                this.showTrack(index);
            }
        }
    }

    /**
     * Most branches act and return true. Preferences and share only build an intent and break out
     * to the shared startActivity call at the end.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.cancel_download:
                if (this.audioCacheService != null) {
                    this.audioCacheService.cancelDownload(this.getCurrentUri());
                }
                return true;
            case R.id.delete:
                if (this.audioCacheService != null) {
                    this.audioCacheService.deleteCache(this.getCurrentUri());
                } else {
                    Intent deleteIntent = new Intent("com.belrelia.audiobook.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.belrelia.audiobook.extra.FROM_URI", this.getCurrentUri());
                    this.startService(deleteIntent);
                }
                return true;
            case R.id.download:
                if (this.audioCacheService != null) {
                    this.audioCacheService.download(this.getCurrentUri(), false);
                } else {
                    Intent downloadIntent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.belrelia.audiobook.extra.FROM_URI", this.getCurrentUri());
                    downloadIntent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", false);
                    this.startService(downloadIntent);
                }
                return true;
            // Jumps the screen to the playlist's current track, or shows a toast explaining why it
            // cannot: there is no playlist, or no current track.
            case R.id.goto_current_track:
                {
                    int messageRes;
                    if (this.playlist != null) {
                        int currentIndex = this.playlist.getCurrentIndex();
                        if (currentIndex != -1) {
                            this.showTrack(currentIndex);
                            return true;
                        }
                        messageRes = R.string.no_current_track;
                    } else {
                        messageRes = R.string.error_no_playlist;
                    }
                    Toast.makeText(this, messageRes, Toast.LENGTH_LONG).show();
                    return true;
                }
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            case R.id.rewind:
                // Rewind works only when the service is on the shown track. It seeks to 0, clears
                // the stored position of the playlist's current item, and resets the bar.
                if (this.isCurrentTrackPlaying()) {
                    this.audioService.seekTo(0);
                    if (this.audioCacheService != null && this.playlist != null) {
                        AudioItem currentItem = this.playlist.getCurrentItem();
                        if (currentItem != null) {
                            this.audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if (this.getSeekBar() != null && this.isCurrentTrackPlaying()) {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                }
                return true;
            // Builds share text as title, an optional bracket of details, then the URI. For
            // example, title "Ep 5", artist "A", album "B" and a parseable date give "Ep 5 (A, B,
            // <formatted date>) <uri>". An unparseable date is left out. With a playlist but no
            // item, the subject is empty; with no playlist it is the screen title.
            case R.id.share:
                {
                    String shareText = "";
                    String subject = this.getTitle().toString();
                    if (this.playlist != null) {
                        AudioItem currentItem = this.playlist.getItem(this.trackIndex);
                        if (currentItem != null) {
                            String itemTitle = currentItem.title;
                            String artist = currentItem.artist;
                            String album = currentItem.album;
                            String date = currentItem.date;
                            boolean hasArtist = artist != null && artist.length() > 0;
                            boolean hasAlbum = album != null && album.length() > 0;
                            boolean hasDate = date != null && date.length() > 0;

                            if (hasArtist || hasAlbum || hasDate) {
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

                            shareText = itemTitle + " " + currentItem.uri;
                        }
                        subject = shareText;
                    }

                    intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    // The subject is wrapped in the listening_to string and sent as plain text to
                    // any app that accepts SEND.
                    intent.putExtra("android.intent.extra.TEXT", this.getString(R.string.listening_to, subject));
                    break;
                }
            case R.id.stop:
                // As in the context menu, STOP is sent whenever the service holds this playlist.
                if (this.isPlaylistActive()) {
                    this.startService(new Intent("com.belrelia.audiobook.audio.action.STOP", null, this.getApplicationContext(), AudioService.class));
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

        this.startActivity(intent);
        return true;
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    /**
     * Runs each time the menu is shown and sets every item outright rather than only on change.
     * Unlike updateMenuVisibility, download items also need downloadEnabled, and cancel is shown
     * for a queued download too.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (this.gotoTrackItem != null) {
            if (this.playlist != null && this.audioService != null) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int currentIndex = this.playlist.getCurrentIndex();
                // The goto item is visible only when the service shares this playlist and its
                // current index is valid and not the shown track.
                this.gotoTrackItem.setVisible(samePlaylist && currentIndex != -1 && currentIndex != this.trackIndex);
            } else {
                this.gotoTrackItem.setVisible(false);
            }
        }

        if (downloadEnabled && this.audioCacheService != null && this.playlist != null) {
            String uri = this.getCurrentUri();
            AudioItem item = this.playlist.getItem(this.trackIndex);
            boolean remoteNotCached = item != null && item.isRemote() && !this.audioCacheService.isDownloaded(uri);

            if (this.downloadItem != null) {
                this.downloadItem.setVisible(remoteNotCached && this.isDownloadable(uri));
            }

            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(remoteNotCached && this.isQueuedOrDownloading(uri));
            }

            if (this.deleteItem != null) {
                this.deleteItem.setVisible(this.audioCacheService.isDownloaded(this.getCurrentUri()));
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
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        // Saved after the superclass state so onCreate can restore the shown track after
        // recreation.
        bundle.putInt("Track", this.trackIndex);
    }

    /**
     * Loads the playlist and shows a track, reads the play mode, binds the player and starts and
     * binds the cache, then registers the receivers. The final updateProgressUi does nothing until
     * the player is bound; the connection callback calls it again.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        if (this.playlist == null) {
            this.playlist = Podcast_1586765642_608cfbdd13_PlaylistManager.getCurrentPlaylist();
        }

        if (this.playlist != null) {
            // A known trackIndex, from restored state or a previous start, takes priority over the
            // launching intent's TRACK_INDEX.
            if (this.trackIndex != -1) {
                this.showTrack(this.trackIndex);
            } else {
                Intent intent = this.getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        this.showTrack(index);
                    }
                }
            }
        }

        this.playMode = PodcastPreferences.getPlayerType(this);
        // The player is only bound, not started; BIND_AUTO_CREATE creates it for the binding.
        // serviceStarted stops a second bind before the callback sets serviceBound.
        if (!this.serviceBound && !this.serviceStarted) {
            this.serviceStarted = true;
            Intent serviceIntent = new Intent("com.belrelia.audiobook.audio.action.START", null, this.getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
            this.bindService(serviceIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!this.cacheBound && !this.cacheStarted) {
            // The cache service is started as well as bound so it keeps running after onStop
            // unbinds, and BIND_IMPORTANT raises its priority while bound.
            this.cacheStarted = true;
            Intent serviceIntent = new Intent("com.belrelia.audiobook.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            this.startService(serviceIntent);
            this.bindService(serviceIntent, this.cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (this.cacheBound && this.audioCacheService != null) {
            this.audioCacheService.mergeAndDelete("audio_cache.dat");
            this.audioCacheService.selectCache("Podcast_1586765642_608cfbdd13_cache.dat");
        }

        // Each receiver is created only when its field is null. onStop nulls the fields, so each
        // start registers exactly one of each.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belrelia.audiobook.broadcast.STATE_CHANGED");
            filter.addAction("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belrelia.audiobook.broadcast.POSITION_CHANGED");
            filter.addAction("com.belrelia.audiobook.broadcast.TRACK_CHANGED");
            filter.addAction("com.belrelia.audiobook.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belrelia.audiobook.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.belrelia.audiobook.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.belrelia.audiobook.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.belrelia.audiobook.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.fileDownloaderReceiver = new FileDownloaderReceiver();
            if (this.fileDownloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.fileDownloaderReceiver, filter);
            }
        }

        if (this.audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.LOADED");
            filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.DELETED");
            filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (this.audioCacheServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioCacheServiceReceiver, filter);
            }
        }

        this.updateProgressUi();
    }

    /**
     * Releases everything onStart acquired, in this order: the cache save request while the
     * reference is still set, both service bindings, the three receivers, the blink, and finally
     * the cached views.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        // Runs before the cache reference is cleared below, so the save request can still be given
        // the bound instance.
        AudioCacheService.requestSave(this, this.audioCacheService);
        // Unbinds even when only a bind request was made, since serviceStarted alone means
        // bindService was called.
        if (this.serviceBound || this.serviceStarted) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceStarted = false;
            this.audioService = null;
        }

        if (this.cacheBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
            this.cacheStarted = false;
            this.audioCacheService = null;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.fileDownloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
            this.fileDownloaderReceiver = null;
        }

        if (this.audioCacheServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }

        // The blink starts again on the next start once the service reconnects paused.
        stopBlink();
        // Cleared views are looked up again after the next start, in case the layout changed.
        this.statusText = null;
        this.seekBar = null;
    }

    /**
     * A background colour of -1 leaves the controls and header backgrounds alone. The text colour
     * is always passed on, and -1 there makes applyThemeColor fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }

            LinearLayout headerLayout = (LinearLayout) this.findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColor(textColor);
    }

    @Override
    protected void setContentView()
    {
        // Sets the episode layout, which holds the music_controls stub inflated in onCreate.
        this.setContentView(R.layout.audio_episode_main);
    }

    /**
     * Used by the pause button and, while playing, by the controls container.
     */
    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(View view)
        {
            pausePlayback();
        }
    }

    /**
     * Plays using the preferred mode from the latest onStart.
     */
    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(View view)
        {
            startPlayback(Podcast_1586765642_608cfbdd13_Episode.this.playMode);
            Podcast_1586765642_608cfbdd13_Episode.this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Handles cache broadcasts. Every branch except LOADED acts only when the broadcast's URI
     * equals the shown episode's URI. DOWNLOADED and ALREADY_IN_CACHE share the final block.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.belrelia.audiobook.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.belrelia.audiobook.extra.FILENAME");
                // LOADED matters only for the shared cache file or this screen's own cache file;
                // both change which entries are known.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast_1586765642_608cfbdd13_cache.dat"))) {
                    updateMenuVisibility();
                }
                return;
            }

            if ("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    updateMenuVisibility();
                }
                return;
            }

            if (!"com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED".equals(action)
                    && !"com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                if ("com.belrelia.audiobook.AudioCache.broadcast.DELETED".equals(action)) {
                    String uri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                    if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                        setStatusMessage(context.getString(R.string.status_deleted));
                        // The deleted message stays for 4500 ms. The restore then prefers the live
                        // player state (playing or paused) over the cache status, and uses the
                        // cache status when the player is idle or unbound.
                        if (handler != null) {
                            // Replace the "deleted" message with the actual status after a delay
                            handler.postDelayed(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatusText(CacheItem.CacheStatus.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setStatusText(CacheItem.CacheStatus.PAUSED);
                                        } else if (audioCacheService != null) {
                                            setStatusText(audioCacheService.getStatus(getCurrentUri()));
                                        }
                                    } else if (audioCacheService != null) {
                                        setStatusText(audioCacheService.getStatus(getCurrentUri()));
                                    }

                                    updateMenuVisibility();
                                }
                            }, 4500L);
                        }

                        Toast.makeText(Podcast_1586765642_608cfbdd13_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                    return;
                }

                if ("com.belrelia.audiobook.AudioCache.broadcast.CANCELLED".equals(action)) {
                    String uri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                    if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                        setStatusText(CacheItem.CacheStatus.CANCELLED);
                        updateMenuVisibility();
                    }
                    return;
                }

                if ("com.belrelia.audiobook.AudioCache.broadcast.ERROR".equals(action)) {
                    String uri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                    if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                        String errorMessage = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatusText(CacheItem.CacheStatus.ERROR);
                        }

                        updateMenuVisibility();
                    }
                    return;
                }

                if ("com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                    String file = intent.getStringExtra("com.belrelia.audiobook.extra.FILE");
                    if (file != null && file.length() > 0 && file.equals(getCurrentUri())) {
                        String statusName = intent.getStringExtra("com.belrelia.audiobook.extra.STATUS");
                        if (statusName != null) {
                            // The STATUS extra must be the exact name of a CacheStatus constant
                            // for valueOf to map it.
                            CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusName);
                            setStatusText(status);
                            updateMenuVisibility();
                        }
                    }
                }
                return;
            }

            // Reached for DOWNLOADED and ALREADY_IN_CACHE: the bar is hidden, the menus refreshed
            // and the status set to DOWNLOADED.
            String uri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                hideDownloadProgress();
                updateMenuVisibility();
                setStatusText(CacheItem.CacheStatus.DOWNLOADED);
                // Also stores the live position with the status if the player is on this track;
                // otherwise only the status is stored.
                saveCacheStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
            }
        }
    }

    /**
     * Handles player broadcasts. State changes are applied only when they concern this screen's
     * track. Position updates apply to the shown file, and track changes are followed while the
     * playlist is shared.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.belrelia.audiobook.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.belrelia.audiobook.extra.STATE");
                int playerType = intent.getIntExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.belrelia.audiobook.extra.CURRENT_ITEM");
                // A state broadcast applies only when it carries player type 2 and an item, this
                // playlist's current index is the shown track, and that item is the playlist's
                // current item. Any other broadcast shows this track as idle: bar from stored
                // progress, play button, steady label.
                if (playerType == 2 && playlist != null && currentItem != null
                        && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem())) {
                    applyPlaybackState(AudioService.PlaybackState.valueOf(state));
                    // Only the Playing state also refreshes the goto item, since starting playback
                    // may move the playlist's current index.
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        updateGotoTrackVisibility();
                        return;
                    }
                } else {
                    resetProgress();
                    restoreProgress(getCurrentUri());
                    updatePlayButtons(false);
                    stopBlink();
                }
                return;
            }

            if ("com.belrelia.audiobook.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("com.belrelia.audiobook.extra.FILE");
                // The file extra is matched against the shown URI. The position moves the bar and
                // label and is stored as the resume point.
                if (isCurrentFile(file)) {
                    int position = intent.getIntExtra("com.belrelia.audiobook.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(file, position);
                    }
                }
                return;
            }

            // NOW_PLAYING_TEXT_CHANGED is registered but deliberately has no effect here.
            if (!"com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                if ("com.belrelia.audiobook.broadcast.TRACK_CHANGED".equals(action)) {
                    int index = intent.getIntExtra("com.belrelia.audiobook.extra.TRACK_INDEX", -1);
                    // Follows the service to its new track only while it shares this playlist; the
                    // same index is not redrawn.
                    if (isPlaylistActive() && index != trackIndex) {
                        showTrack(index);
                    }
                    return;
                }

                // Player errors are shown only while the player is bound, and regardless of which
                // track failed.
                if ("com.belrelia.audiobook.broadcast.ERROR".equals(action) && audioService != null) {
                    setStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Handles file download broadcasts for the shown URI: byte progress, cancellation and errors.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.belrelia.audiobook.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    long progressBytes = intent.getLongExtra("com.belrelia.audiobook.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.belrelia.audiobook.extra.TOTAL_BYTES", 0L);
                    // With a known total, the message shows "x of y" and the bar uses both values
                    // converted through toProgressUnits. A total of 0 means unknown, so only the
                    // byte count is shown and the bar is not touched.
                    if (totalBytes > 0L) {
                        setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        updateDownloadProgress(TimeFormatter.toProgressUnits(progressBytes), TimeFormatter.toProgressUnits(totalBytes));
                    } else {
                        setStatusMessage(TimeFormatter.formatByteCount(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }

                    // Menus are refreshed on each progress broadcast so cancel and download follow
                    // the cache status as it moves from queued to downloading.
                    updateMenuVisibility();
                }
                return;
            }

            if ("com.belrelia.audiobook.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    setStatusText(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateMenuVisibility();
                }
                return;
            }

            if ("com.belrelia.audiobook.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // A non-empty error message is shown verbatim inside error_message;
                        // otherwise the generic ERROR status label is shown.
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheItem.CacheStatus.ERROR);
                    }

                    hideDownloadProgress();
                    updateMenuVisibility();
                }
            }
        }
    }
}
