/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, rewind,
 * stop, download, cancel or delete it. In onStart the screen binds to AudioService for playback
 * and to AudioCacheService for downloads and saved positions, and registers three local broadcast
 * receivers; onStop drops both bindings and all three receivers. Each broadcast is matched against
 * the displayed item's uri or track index. Matching broadcasts go to a few helpers that set the
 * status text, seek bar, play/pause buttons and menu visibility. The displayed track is the index
 * held in trackIndex, which loadTrack sets while refreshing the views from the playlist item and
 * the cache. Most playback updates apply only when the service holds the same playlist, checked
 * with isSamePlaylist, and its currentTrackIndex equals the displayed index.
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
 * Overrides the AndromoActivity hooks for toolbar, layout, analytics, ads and parent lookup; the
 * rest of the class is the episode player. Most fields below are view or service references that
 * can be null at any moment, so every helper checks them before use.
 */
public class Podcast_1586710093_b7940a45a6_Episode extends AndromoActivity {
    /**
     * Cached view references found lazily with findViewById; each stays null when the layout lacks
     * that view, and every use checks for that.
     */
    private View buttonsView;
    private ProgressBar downloadProgress;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private SeekBar seekBar;
    private TextView totalTimeText;
    /**
     * Background color taken from the toolbar swatch; it is set only when onToolbarSwatchReady
     * receives a swatch other than -1.
     */
    private int accentColor;

    /**
     * Click handler for the pause button, and for the buttons container while playback runs on the
     * displayed track (see updatePlayPauseButtons).
     */
    final class PauseClickListener implements View.OnClickListener {
        private PauseClickListener() {
        }

        @Override
        public final void onClick(View view) {
            Podcast_1586710093_b7940a45a6_Episode.this.pausePlayback();
        }

        /**
         * The byte argument is ignored; it only lets the enclosing class reach the private
         * constructor.
         */
        PauseClickListener(byte b) {
            this();
        }
    }

    /**
     * Click handler for the play button and, while not playing, for the buttons container. It
     * plays with the mode held in playMode, which onStart refreshes from the podcast preferences.
     */
    final class PlayClickListener implements View.OnClickListener {
        private PlayClickListener() {
        }

        @Override
        public final void onClick(View v) {
            Podcast_1586710093_b7940a45a6_Episode.this.playTrack(Podcast_1586710093_b7940a45a6_Episode.this.playMode);
            Podcast_1586710093_b7940a45a6_Episode.this.getActivityTitleForAnalytics();
        }

        /**
         * Same ignored-argument constructor as in PauseClickListener.
         */
        PlayClickListener(byte b) {
            this();
        }
    }

    /**
     * Returns the cached seek bar or looks it up on first use. onStop sets the field to null, so
     * the first call after a restart finds the current view again. Returns null when the layout
     * has no seekbar view.
     */
    private SeekBar getSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return this.seekBar;
    }

    /**
     * Picks the status to show for a playing or stopped track: any recorded cache status wins over
     * the fallback. For example, a file the cache reports as DOWNLOADED returns DOWNLOADED even
     * when the fallback is PLAYING. NONE, or no bound cache service, returns the fallback.
     */
    private CacheItem.CacheStatus resolveCacheState(String file, CacheItem.CacheStatus fallback) {
        CacheItem.CacheStatus cacheStatus = this.audioCacheService != null ? this.audioCacheService.getStatus(file) : CacheItem.CacheStatus.NONE;
        return cacheStatus != CacheItem.CacheStatus.NONE ? cacheStatus : fallback;
    }

    /**
     * Static, so one checker serves every instance of this screen; isParentReachable queries it
     * with the "material" key.
     */
    private static AndromoActivity.ParentActivityChecker parentReachability = new AndromoActivity.ParentActivityChecker();
    /**
     * Static switch read by onPrepareOptionsMenu and onCreateContextMenu. When it is false, the
     * download, cancel and delete options-menu items are hidden and the two download context
     * entries are left out.
     */
    private static boolean downloadsEnabled = true;
    /**
     * The episode list this screen draws from. It stays null until onStart, onNewIntent or the
     * service connection supplies one, and many helpers do nothing while it is null.
     */
    private Playlist playlist = null;
    /**
     * -1 means not yet resolved; onCreate resolves it once per instance.
     */
    int activityId = -1;
    /**
     * Index of the displayed item within playlist; -1 means none. It is saved under "Track" across
     * recreation and compared with the service's currentTrackIndex to decide whether live playback
     * belongs to this screen.
     */
    private int trackIndex = -1;
    /**
     * Options-menu items captured in onCreateOptionsMenu. They are null until the menu exists,
     * which is why updateGoToTrackItem and updateMenuItems check them first.
     */
    private MenuItem goToTrackItem = null;
    private MenuItem downloadItem = null;
    private MenuItem cancelDownloadItem = null;
    private MenuItem deleteItem = null;
    /**
     * Current-time and status views, looked up on first use. onStop nulls statusText so it is
     * found again after a restart.
     */
    private TextView currentTimeText = null;
    private TextView statusText = null;
    /**
     * When true, the share item is shown as an action with an icon; when false,
     * onCreateOptionsMenu removes it.
     */
    private boolean shareEnabled = false;
    /**
     * Play mode for the play button and context item 15; onStart replaces this default with the
     * stored preference. playTrack tests only for STREAM. With any other mode, a remote item that
     * is not yet cached is downloaded instead of streamed.
     */
    private PlayerType playMode = PlayerType.STREAM;
    /**
     * Main-thread handler that restores the status text a few seconds after a delete.
     */
    private final Handler handler = new Handler();
    /**
     * Blink phase: the next blink tick shows the current time when true and hides it when false.
     */
    private boolean statusVisible = false;
    /**
     * Tint for the play and pause icons and text color for the labels; applyAccentColor replaces
     * this default.
     */
    private int themeColor = -536870913;
    private PlayClickListener playClickListener = new PlayClickListener((byte) 0);
    private PauseClickListener pauseClickListener = new PauseClickListener((byte) 0);
    /**
     * serviceBinding marks a bind request that has not connected yet, and serviceBound marks a
     * live connection. onStart checks both so that no second bindService is issued while the first
     * is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService = null;
    private AudioServiceReceiver audioServiceReceiver = null;
    private FileDownloaderReceiver fileDownloaderReceiver = null;
    private LocalBroadcastManager localBroadcastManager = null;
    /**
     * Same pair for the cache service. cacheBinding is set in onStart and cleared in onStop only
     * when cacheBound is true.
     */
    private boolean cacheBound = false;
    private boolean cacheBinding = false;
    private AudioCacheService audioCacheService = null;
    private AudioCacheServiceReceiver audioCacheServiceReceiver = null;
    /**
     * Runs when AudioService connects. It stores the service and refreshes the seek bar, then
     * reconciles the playlists of this screen and the service before updating the menu and the
     * blink state.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds the service through serviceRef. When get() yields null, nothing is
            // marked bound and the callback ends.
            ServiceBinder binder = (ServiceBinder) service;
            Podcast_1586710093_b7940a45a6_Episode.this.audioService = (AudioService) binder.serviceRef.get();
            if (Podcast_1586710093_b7940a45a6_Episode.this.audioService != null) {
                Podcast_1586710093_b7940a45a6_Episode.this.serviceBound = true;
                Podcast_1586710093_b7940a45a6_Episode.this.updateSeekBar();
                // With a local playlist there are three cases. If the service has no playlist or
                // an empty one, it gets ours with player type 2. If it has the same playlist, ours
                // is replaced by the service's instance so both share one current index. If it has
                // another playlist, that one is replaced only when it is not Preparing, Playing or
                // Paused; otherwise it is left alone.
                if (Podcast_1586710093_b7940a45a6_Episode.this.playlist != null) {
                    Playlist audioPlaylist = Podcast_1586710093_b7940a45a6_Episode.this.audioService.getPlaylist();
                    if (audioPlaylist == null || audioPlaylist.size() == 0) {
                        Podcast_1586710093_b7940a45a6_Episode.this.audioService.setPlaylist(Podcast_1586710093_b7940a45a6_Episode.this.playlist);
                        Podcast_1586710093_b7940a45a6_Episode.this.audioService.playerType = 2;
                    } else if (Podcast_1586710093_b7940a45a6_Episode.this.playlist.isSamePlaylist(audioPlaylist)) {
                        Podcast_1586710093_b7940a45a6_Episode.this.playlist = audioPlaylist;
                    } else if (audioPlaylist.state != AudioService.PlaybackState.Preparing && audioPlaylist.state != AudioService.PlaybackState.Playing && audioPlaylist.state != AudioService.PlaybackState.Paused) {
                        Podcast_1586710093_b7940a45a6_Episode.this.audioService.setPlaylist(Podcast_1586710093_b7940a45a6_Episode.this.playlist);
                        Podcast_1586710093_b7940a45a6_Episode.this.audioService.playerType = 2;
                    }
                    // The go-to-track item depends on the service playlist just settled, so the
                    // menu is rebuilt.
                    Podcast_1586710093_b7940a45a6_Episode.this.supportInvalidateOptionsMenu();
                    // A service paused on the displayed track restarts the blinking time display,
                    // but only when the playlist's current item matches the service's current
                    // item. Every branch here returns, so the adoption code below runs only when
                    // this screen had no playlist.
                    if (Podcast_1586710093_b7940a45a6_Episode.this.audioService != null && Podcast_1586710093_b7940a45a6_Episode.this.playlist.getCurrentIndex() == Podcast_1586710093_b7940a45a6_Episode.this.trackIndex && Podcast_1586710093_b7940a45a6_Episode.this.audioService.state == AudioService.PlaybackState.Paused) {
                        AudioItem playingItem = Podcast_1586710093_b7940a45a6_Episode.this.playlist.getCurrentItem();
                        if (playingItem != null && playingItem.isSameAs(Podcast_1586710093_b7940a45a6_Episode.this.audioService.getCurrentItem())) {
                            Podcast_1586710093_b7940a45a6_Episode.this.startBlinking();
                            return;
                        }
                        return;
                    }
                    return;
                }
                // Without a local playlist, the screen adopts the service's playlist only when it
                // is non-empty, uses player type 2 and belongs to this screen. For example, a
                // playlist whose activityClassName equals this class's full name matches, as does
                // one whose ownerName appears within that name. The service's current track is
                // then loaded.
                Playlist servicePlaylist = Podcast_1586710093_b7940a45a6_Episode.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0 && Podcast_1586710093_b7940a45a6_Episode.this.audioService.getPlayerType() == 2) {
                    String currentActivity = Podcast_1586710093_b7940a45a6_Episode.this.getClass().getName();
                    if (currentActivity.equals(servicePlaylist.activityClassName) || currentActivity.contains(servicePlaylist.ownerName)) {
                        Podcast_1586710093_b7940a45a6_Episode.this.playlist = servicePlaylist;
                        Podcast_1586710093_b7940a45a6_Episode.this.loadTrack(Podcast_1586710093_b7940a45a6_Episode.this.playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the connection state is cleared. serviceBinding keeps its value, so onStart
            // does not bind again until onStop has reset both flags.
            Podcast_1586710093_b7940a45a6_Episode.this.serviceBound = false;
            Podcast_1586710093_b7940a45a6_Episode.this.audioService = null;
        }
    };
    /**
     * Runs when AudioCacheService connects. It selects this podcast's cache file, then shows the
     * displayed item's cache status and saved position and refreshes the download menu items.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // cacheBound is set before the null check, so onStop still unbinds even when the
            // binder yields no service.
            Podcast_1586710093_b7940a45a6_Episode.this.audioCacheService = (AudioCacheService) binder.serviceRef.get();
            Podcast_1586710093_b7940a45a6_Episode.this.cacheBound = true;
            if (Podcast_1586710093_b7940a45a6_Episode.this.audioCacheService != null) {
                // The shared "audio_cache.dat" goes through mergeAndDelete before the podcast's
                // own file is selected. onStart repeats the same two calls when the service is
                // already bound.
                Podcast_1586710093_b7940a45a6_Episode.this.audioCacheService.mergeAndDelete("audio_cache.dat");
                Podcast_1586710093_b7940a45a6_Episode.this.audioCacheService.selectCache("Podcast_1586710093_b7940a45a6_cache.dat");
                if (Podcast_1586710093_b7940a45a6_Episode.this.playlist != null) {
                    boolean serviceIsThisActivity = false;
                    AudioItem playItem = Podcast_1586710093_b7940a45a6_Episode.this.playlist.getItem(Podcast_1586710093_b7940a45a6_Episode.this.trackIndex);
                    if (playItem != null) {
                        // The saved position is restored only when the audio service is not on
                        // this track. Otherwise the seek bar already follows the live position
                        // that updateSeekBar sets.
                        Podcast_1586710093_b7940a45a6_Episode.this.updateStatusFromCache(playItem.uri);
                        if (Podcast_1586710093_b7940a45a6_Episode.this.audioService != null && Podcast_1586710093_b7940a45a6_Episode.this.playlist.isSamePlaylist(Podcast_1586710093_b7940a45a6_Episode.this.audioService.getPlaylist()) && Podcast_1586710093_b7940a45a6_Episode.this.audioService.currentTrackIndex == Podcast_1586710093_b7940a45a6_Episode.this.trackIndex) {
                            serviceIsThisActivity = true;
                        }
                        if (!serviceIsThisActivity) {
                            Podcast_1586710093_b7940a45a6_Episode.this.restoreCachedProgress(playItem.uri);
                        }
                    }
                    // Menu visibility depends on cache state that was unknown until now.
                    Podcast_1586710093_b7940a45a6_Episode.this.updateMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Podcast_1586710093_b7940a45a6_Episode.this.cacheBound = false;
            Podcast_1586710093_b7940a45a6_Episode.this.audioCacheService = null;
        }
    };
    /**
     * Each tick toggles the current-time view and then flips statusVisible, so successive ticks
     * alternate between shown and hidden. Ticks before the view has been looked up change nothing,
     * and stopBlinking forces the view visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Podcast_1586710093_b7940a45a6_Episode.this.currentTimeText != null) {
                Podcast_1586710093_b7940a45a6_Episode.this.currentTimeText.setVisibility(Podcast_1586710093_b7940a45a6_Episode.this.statusVisible ? View.VISIBLE : View.INVISIBLE);
                Podcast_1586710093_b7940a45a6_Episode.this.statusVisible = !Podcast_1586710093_b7940a45a6_Episode.this.statusVisible;
            }
        }
    });
    /**
     * Polls the service once a second to move the seek bar, and writes to the bar only when the
     * service is on the displayed track. It reposts itself only while playing, so a pause or stop
     * ends the loop; updateSeekBar starts it again. Because onStop nulls seekBar, a run still
     * queued after stop exits at the first check.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Podcast_1586710093_b7940a45a6_Episode.this.seekBar != null && Podcast_1586710093_b7940a45a6_Episode.this.audioService != null && (Podcast_1586710093_b7940a45a6_Episode.this.audioService.isPlaying() || Podcast_1586710093_b7940a45a6_Episode.this.audioService.isPaused())) {
                boolean serviceIsThisActivity = Podcast_1586710093_b7940a45a6_Episode.this.playlist != null && Podcast_1586710093_b7940a45a6_Episode.this.playlist.isSamePlaylist(Podcast_1586710093_b7940a45a6_Episode.this.audioService.getPlaylist()) && Podcast_1586710093_b7940a45a6_Episode.this.audioService.currentTrackIndex == Podcast_1586710093_b7940a45a6_Episode.this.trackIndex;
                if (serviceIsThisActivity) {
                    int progress = Podcast_1586710093_b7940a45a6_Episode.this.audioService.getPosition();
                    // A position above zero is shown and formatted, for example 65000 goes to
                    // formatTime; zero or negative resets the bar and shows 0:00.
                    if (progress > 0) {
                        Podcast_1586710093_b7940a45a6_Episode.this.seekBar.setProgress(progress);
                        Podcast_1586710093_b7940a45a6_Episode.this.setCurrentTimeText(TimeFormatter.formatTime(progress));
                    } else {
                        Podcast_1586710093_b7940a45a6_Episode.this.seekBar.setProgress(0);
                        Podcast_1586710093_b7940a45a6_Episode.this.setCurrentTimeText("0:00");
                    }
                }
                if (Podcast_1586710093_b7940a45a6_Episode.this.audioService.isPlaying()) {
                    Podcast_1586710093_b7940a45a6_Episode.this.seekBar.postDelayed(Podcast_1586710093_b7940a45a6_Episode.this.seekBarUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the player controls, wires the buttons and context menus, resolves the activity id
     * and keeps the saved track index. Services and receivers are connected later, in onStart.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1586710093_b7940a45a6_activity_title);

        // The controls layout is inflated into the music_controls stub. An inflated id of -1,
        // which is View.NO_ID, leaves the inflated root with its own id instead of renaming it. A
        // stub that yields no view is hidden.
        final ViewStub musicControlsViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsViewStub != null) {
            musicControlsViewStub.setLayoutResource(R.layout.episode_controls);
            musicControlsViewStub.setInflatedId(-1);
            if (musicControlsViewStub.inflate() == null) {
                musicControlsViewStub.setVisibility(View.GONE);
            }
        }

        // Play, pause and the buttons container all open the context menu on long press. That menu
        // is built in onCreateContextMenu from the current cache and playback state.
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

        // The -1 check skips the lookup when the field already holds an id.
        if (this.activityId == -1) {
            this.activityId = AppUtils.getActivityId(this, "com.belrelia.audiobook.Podcast_1586710093_b7940a45a6");
        }

        // The saved index is kept even when no playlist exists yet, because onStart loads
        // trackIndex once one is available. Loading here needs both a playlist and a real index.
        if (savedInstanceState != null) {
            this.trackIndex = savedInstanceState.getInt("Track");
            if (this.playlist != null && this.trackIndex != -1) {
                loadTrack(this.trackIndex);
            }
        }
        // With a playlist but no saved index, the intent's TRACK_INDEX extra picks the track,
        // after the playlist is refreshed from the playlist manager. An absent extra gives -1.
        if (this.playlist != null && this.trackIndex == -1) {
            final Intent onCreateIntent = getIntent();
            if (onCreateIntent != null) {
                final int trackIndex = onCreateIntent.getIntExtra("TRACK_INDEX", -1);
                this.playlist = Podcast_1586710093_b7940a45a6_PlaylistManager.getCurrentPlaylist();
                loadTrack(trackIndex);
            }
        }

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Passing -1 makes applyAccentColor take the text color from the toolbar theme.
        applyAccentColor(-1);
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Receives colors taken from the toolbar. A swatch of -1 means none, and both backgrounds stay
     * as they are. The text color is always applied, and -1 there again falls back to the theme.
     */
    protected void onToolbarSwatchReady(int swatch, int text) {
        if (swatch != -1) {
            this.accentColor = swatch;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.accentColor);
            }
            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(this.accentColor);
            }
        }
        applyAccentColor(text);
    }

    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Sets themeColor, then tints the play and pause icons with SRC_IN, which keeps each icon's
     * shape and replaces its color, and colors the five labels. With -1, the color comes from the
     * toolbar_theme attribute. When that attribute resolves to 0, themeColor keeps its previous
     * value.
     */
    private void applyAccentColor(int textColor) {
        if (textColor == -1) {
            final int themeResourceId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeResourceId != 0) {
                final Context themedContext = ThemeUtils.getThemedContext(this, themeResourceId);
                textColor = ThemeUtils.getTextColor(themedContext);
                this.themeColor = textColor;
            }
        } else {
            this.themeColor = textColor;
        }
        final ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.themeColor);
        }
        TextView statusView = (TextView) findViewById(R.id.status_text);
        if (statusView != null) {
            statusView.setTextColor(this.themeColor);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.themeColor);
        }
        TextView trackLabel = (TextView) findViewById(R.id.track_text);
        if (trackLabel != null) {
            trackLabel.setTextColor(this.themeColor);
        }
        TextView dateView = (TextView) findViewById(R.id.date_text);
        if (dateView != null) {
            dateView.setTextColor(this.themeColor);
        }
    }

    /**
     * Connects this screen to its playlist, both services and the three broadcast receivers.
     * Binding is asynchronous, so updateSeekBar at the end works only with a service already
     * connected. The connection callbacks refresh the views again once the services arrive.
     */
    public void onStart() {
        super.onStart();
        if (this.playlist == null) {
            this.playlist = Podcast_1586710093_b7940a45a6_PlaylistManager.getCurrentPlaylist();
        }
        if (this.playlist != null) {
            // A saved or earlier index wins; otherwise TRACK_INDEX from the intent is used when
            // present.
            if (this.trackIndex != -1) {
                loadTrack(this.trackIndex);
            } else {
                final Intent onStartIntent = getIntent();
                if (onStartIntent != null) {
                    final int onStartTrackIndex = onStartIntent.getIntExtra("TRACK_INDEX", -1);
                    if (onStartTrackIndex != -1) {
                        loadTrack(onStartTrackIndex);
                    }
                }
            }
        }

        // Read again on every start, so a change made in the preferences screen applies when the
        // user comes back.
        this.playMode = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // The audio service is only bound here, not started. startAndBindAudioService starts
            // it when a track is played.
            final Intent startServiceIntent = new Intent("com.belrelia.audiobook.audio.action.START", null, getApplicationContext(), AudioService.class);
            startServiceIntent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
            bindService(startServiceIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!this.cacheBound && !this.cacheBinding) {
            this.cacheBinding = true;
            // The cache service is both started and bound, so it keeps running after onStop
            // unbinds. BIND_IMPORTANT raises its priority while bound.
            final Intent cacheStartIntent = new Intent("com.belrelia.audiobook.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheStartIntent);
            bindService(cacheStartIntent, this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (this.cacheBound && this.audioCacheService != null) {
            this.audioCacheService.mergeAndDelete("audio_cache.dat");
            this.audioCacheService.selectCache("Podcast_1586710093_b7940a45a6_cache.dat");
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and clears the field, so each start registers one of each.
        if (this.audioServiceReceiver == null) {
            final IntentFilter serviceFilter = new IntentFilter("com.belrelia.audiobook.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.belrelia.audiobook.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.belrelia.audiobook.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.belrelia.audiobook.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, serviceFilter);
            }
        }

        if (this.fileDownloaderReceiver == null) {
            final IntentFilter downloadFilter = new IntentFilter("com.belrelia.audiobook.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.belrelia.audiobook.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.belrelia.audiobook.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.belrelia.audiobook.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.fileDownloaderReceiver = new FileDownloaderReceiver();
            if (this.fileDownloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.fileDownloaderReceiver, downloadFilter);
            }
        }

        if (this.audioCacheServiceReceiver == null) {
            final IntentFilter cacheFilter = new IntentFilter("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (this.audioCacheServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioCacheServiceReceiver, cacheFilter);
            }
        }

        // Sets the seek bar, time labels and buttons from the service if it is already connected.
        updateSeekBar();
    }

    public void onResume() {
        super.onResume();
    }

    public void onPause() {
        super.onPause();
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stores -1 when no track is shown, and onCreate restores that value as is.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("Track", this.trackIndex);
    }

    /**
     * finish() runs before the default back handling.
     */
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Saves the cache first, while audioCacheService still refers to the bound service. It then
     * unbinds both services and unregisters the three receivers.
     */
    public void onStop() {
        super.onStop();
        AudioCacheService.requestSave(this, this.audioCacheService);
        // A pending bind is unbound as well, which cancels the connection request. Both flags are
        // reset so the next onStart binds again.
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
            this.audioService = null;
        }

        // The cache connection is unbound only when it actually connected; cacheBinding is reset
        // only here.
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheBinding = false;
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
        stopBlinking();
        // Dropped so the next start looks these views up again.
        this.statusText = null;
        this.seekBar = null;
    }

    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Options-menu actions. Download, delete and cancel act on the displayed item's uri. When the
     * cache service is not bound, download and delete go to it as intents carrying the uri in
     * FROM_URI, while cancel does nothing.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.cancel_download:
                if (this.audioCacheService != null) {
                    this.audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case R.id.delete:
                if (this.audioCacheService != null) {
                    this.audioCacheService.deleteCache(getCurrentFile());
                } else {
                    final Intent deleteIntent = new Intent("com.belrelia.audiobook.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentFile());
                    startService(deleteIntent);
                }
                return true;
            case R.id.download:
                if (this.audioCacheService != null) {
                    // The false argument matches the AUTOPLAY false sent in the intent form below.
                    this.audioCacheService.download(getCurrentFile(), false);
                } else {
                    final Intent downloadIntent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentFile());
                    downloadIntent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            // Jumps to the playlist's current index. -1 means the playlist has no current track,
            // and a toast says so.
            case R.id.goto_current_track:
                if (this.playlist != null) {
                    final int currentTrack = this.playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        loadTrack(currentTrack);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;
            // Rewind acts only when the service is on this track. The saved position of the
            // playlist's current item is also reset to 0, so a later resume starts from the
            // beginning.
            case R.id.rewind:
                if (isPlayingCurrentTrack()) {
                    this.audioService.seekTo(0);
                    if (this.audioCacheService != null && this.playlist != null) {
                        final AudioItem rewindItem = this.playlist.getCurrentItem();
                        if (rewindItem != null) {
                            this.audioCacheService.setProgress(rewindItem.uri, 0);
                        }
                    }
                    // The seek bar is reset only if the service is still on the displayed track
                    // after the seek.
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case R.id.share:
                // Builds "title (artist, album, date) uri" from whichever parts exist. For
                // example, title "Intro" with album "Talks" and no artist or date gives "Intro
                // (Talks) " followed by the uri. Dates that DateParser cannot parse are left out,
                // so a date-only item with such a date gives "Intro () " plus the uri. With a
                // playlist but no item at trackIndex, the text is empty; with no playlist, the
                // screen title is used.
                String itemTitle = getTitle().toString();
                if (this.playlist != null) {
                    final AudioItem currentItem = this.playlist.getItem(this.trackIndex);
                    if (currentItem != null) {
                        itemTitle = currentItem.title;
                        final String itemArtist = currentItem.artist;
                        final String itemAlbum = currentItem.album;
                        final String itemDateString = currentItem.date;
                        final boolean haveArtist = itemArtist != null && itemArtist.length() > 0;
                        final boolean haveAlbum = itemAlbum != null && itemAlbum.length() > 0;
                        final boolean haveDate = itemDateString != null && itemDateString.length() > 0;
                        if (haveArtist || haveAlbum || haveDate) {
                            itemTitle += " (";
                            if (haveArtist) {
                                itemTitle += itemArtist;
                                if (haveAlbum) {
                                    itemTitle += ", " + itemAlbum;
                                }
                                if (haveDate) {
                                    final Date itemDate = DateParser.parse(itemDateString);
                                    if (itemDate != null) {
                                        itemTitle += ", " + DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (haveAlbum) {
                                itemTitle += itemAlbum;
                                if (haveDate) {
                                    final Date itemDate = DateParser.parse(itemDateString);
                                    if (itemDate != null) {
                                        itemTitle += ", " + DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (haveDate) {
                                final Date itemDate = DateParser.parse(itemDateString);
                                if (itemDate != null) {
                                    itemTitle += DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            itemTitle += ")";
                        }
                        itemTitle += " ";
                        itemTitle += currentItem.uri;
                    } else {
                        itemTitle = "";
                    }
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The built text fills the listening_to string resource, and ACTION_SEND lets the
                // user choose the app to share with.
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, itemTitle));
                startActivity(shareIntent);
                return true;
            case R.id.stop:
                // Stop is sent only when the service holds this playlist, whatever track it is on.
                if (isPlaylistPlaying()) {
                    final Intent stopIntent = new Intent("com.belrelia.audiobook.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Keeps references to the go-to, download, cancel and delete items so their visibility can
     * change later without the Menu object. The share item is promoted to the action bar or
     * removed, according to shareEnabled.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        this.goToTrackItem = menu.findItem(R.id.goto_current_track);
        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);
        if (this.shareEnabled) {
            final MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1586710093_b7940a45a6_activity_title);
    }

    /**
     * Reloads the ad into the same container that onCreate filled.
     */
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    /**
     * Parent class names come from the activity_000_classes array resource.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Reacts to cache service broadcasts. LOADED is matched on the cache filename. Every other
     * action is ignored unless its uri extra equals the displayed item's uri, so events for other
     * episodes leave the screen alone.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String intentAction = intent.getAction();
            if ("com.belrelia.audiobook.AudioCache.broadcast.LOADED".equals(intentAction)) {
                final String loadedFilename = intent.getStringExtra("com.belrelia.audiobook.extra.FILENAME");
                // Either the shared cache file or this podcast's file finishing loading changes
                // what the cache reports, so the menu is refreshed.
                if (loadedFilename != null && (loadedFilename.equals("audio_cache.dat") || loadedFilename.equals("Podcast_1586710093_b7940a45a6_cache.dat"))) {
                    Podcast_1586710093_b7940a45a6_Episode.this.updateMenuItems();
                }
            } else if ("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADING".equals(intentAction)) {
                final String downloadingUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if (downloadingUri != null && downloadingUri.length() > 0 && downloadingUri.equals(Podcast_1586710093_b7940a45a6_Episode.this.getCurrentFile())) {
                    Podcast_1586710093_b7940a45a6_Episode.this.updateMenuItems();
                }
            } else if ("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED".equals(intentAction) || "com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE".equals(intentAction)) {
                final String downloadedUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if (downloadedUri != null && downloadedUri.length() > 0 && downloadedUri.equals(Podcast_1586710093_b7940a45a6_Episode.this.getCurrentFile())) {
                    Podcast_1586710093_b7940a45a6_Episode.this.hideDownloadProgress();
                    Podcast_1586710093_b7940a45a6_Episode.this.updateMenuItems();
                    Podcast_1586710093_b7940a45a6_Episode.this.setStatusFromState(CacheItem.CacheStatus.DOWNLOADED);
                    // A finished download stores the DOWNLOADED status. If the audio service is
                    // on this track, its current position is stored along with the status.
                    if (Podcast_1586710093_b7940a45a6_Episode.this.audioCacheService != null && Podcast_1586710093_b7940a45a6_Episode.this.playlist != null) {
                        // -1 marks that there is no live position; a service on this track at
                        // position 0 still stores 0 together with the status.
                        int position = -1;
                        if (Podcast_1586710093_b7940a45a6_Episode.this.isPlayingCurrentTrack()) {
                            position = Podcast_1586710093_b7940a45a6_Episode.this.audioService.getPosition();
                        }
                        if (position != -1) {
                            Podcast_1586710093_b7940a45a6_Episode.this.audioCacheService.setProgressAndStatus(downloadedUri, position, CacheItem.CacheStatus.DOWNLOADED);
                        } else {
                            Podcast_1586710093_b7940a45a6_Episode.this.audioCacheService.setStatus(downloadedUri, CacheItem.CacheStatus.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.belrelia.audiobook.AudioCache.broadcast.DELETED".equals(intentAction)) {
                final String deletedUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if (deletedUri != null && deletedUri.length() > 0 && deletedUri.equals(Podcast_1586710093_b7940a45a6_Episode.this.getCurrentFile())) {
                    // The deleted message stays for 4500 ms. After that, the status shows PLAYING
                    // or PAUSED from the service, or the cache status when the service is idle or
                    // unbound, and the menu is refreshed.
                    Podcast_1586710093_b7940a45a6_Episode.this.setStatusMessage(context.getString(R.string.status_deleted));
                    if (Podcast_1586710093_b7940a45a6_Episode.this.handler != null) {
                        Podcast_1586710093_b7940a45a6_Episode.this.handler.postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                if (Podcast_1586710093_b7940a45a6_Episode.this.audioService != null) {
                                    if (Podcast_1586710093_b7940a45a6_Episode.this.audioService.isPlaying()) {
                                        Podcast_1586710093_b7940a45a6_Episode.this.setStatusFromState(CacheItem.CacheStatus.PLAYING);
                                    } else if (Podcast_1586710093_b7940a45a6_Episode.this.audioService.isPaused()) {
                                        Podcast_1586710093_b7940a45a6_Episode.this.setStatusFromState(CacheItem.CacheStatus.PAUSED);
                                    } else if (Podcast_1586710093_b7940a45a6_Episode.this.audioCacheService != null) {
                                        Podcast_1586710093_b7940a45a6_Episode.this.setStatusFromState(Podcast_1586710093_b7940a45a6_Episode.this.audioCacheService.getStatus(Podcast_1586710093_b7940a45a6_Episode.this.getCurrentFile()));
                                    }
                                } else if (Podcast_1586710093_b7940a45a6_Episode.this.audioCacheService != null) {
                                    Podcast_1586710093_b7940a45a6_Episode.this.setStatusFromState(Podcast_1586710093_b7940a45a6_Episode.this.audioCacheService.getStatus(Podcast_1586710093_b7940a45a6_Episode.this.getCurrentFile()));
                                }
                                Podcast_1586710093_b7940a45a6_Episode.this.updateMenuItems();
                            }
                        }, 4500L);
                    }
                    Toast.makeText(Podcast_1586710093_b7940a45a6_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.belrelia.audiobook.AudioCache.broadcast.CANCELLED".equals(intentAction)) {
                final String cancelledUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if (cancelledUri != null && cancelledUri.length() > 0 && cancelledUri.equals(Podcast_1586710093_b7940a45a6_Episode.this.getCurrentFile())) {
                    Podcast_1586710093_b7940a45a6_Episode.this.setStatusFromState(CacheItem.CacheStatus.CANCELLED);
                    Podcast_1586710093_b7940a45a6_Episode.this.updateMenuItems();
                }
            } else if ("com.belrelia.audiobook.AudioCache.broadcast.ERROR".equals(intentAction)) {
                final String errorUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if (errorUri != null && errorUri.length() > 0 && errorUri.equals(Podcast_1586710093_b7940a45a6_Episode.this.getCurrentFile())) {
                    final String error = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        Podcast_1586710093_b7940a45a6_Episode.this.setStatusMessage(context.getString(R.string.error_message, error));
                    } else {
                        Podcast_1586710093_b7940a45a6_Episode.this.setStatusFromState(CacheItem.CacheStatus.ERROR);
                    }
                    Podcast_1586710093_b7940a45a6_Episode.this.updateMenuItems();
                }
            } else if ("com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE".equals(intentAction)) {
                // This action carries the file under FILE rather than FROM_URI. The STATUS extra
                // must be a CacheItem.CacheStatus constant name, because valueOf throws on any
                // other string.
                final String statusFile = intent.getStringExtra("com.belrelia.audiobook.extra.FILE");
                if (statusFile != null && statusFile.length() > 0 && statusFile.equals(Podcast_1586710093_b7940a45a6_Episode.this.getCurrentFile())) {
                    final String statusNew = intent.getStringExtra("com.belrelia.audiobook.extra.STATUS");
                    if (statusNew != null) {
                        final CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusNew);
                        Podcast_1586710093_b7940a45a6_Episode.this.setStatusFromState(status);
                        Podcast_1586710093_b7940a45a6_Episode.this.updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Reacts to AudioService broadcasts for state changes, position changes, track changes and
     * errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String intentAction = intent.getAction();
            if ("com.belrelia.audiobook.broadcast.STATE_CHANGED".equals(intentAction)) {
                final String stateChangeString = intent.getStringExtra("com.belrelia.audiobook.extra.STATE");
                final int playerType = intent.getIntExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 0);
                final AudioItem currentItem = intent.getParcelableExtra("com.belrelia.audiobook.extra.CURRENT_ITEM");
                // A state change applies to this screen only when it comes from player type 2, the
                // playlist's current index is the displayed track, and the broadcast item matches
                // the playlist's current item. Any other state change resets the screen to the
                // displayed item's saved position, with the play button showing and no blink.
                if (playerType == 2 && Podcast_1586710093_b7940a45a6_Episode.this.playlist != null && currentItem != null && Podcast_1586710093_b7940a45a6_Episode.this.playlist.getCurrentIndex() == Podcast_1586710093_b7940a45a6_Episode.this.trackIndex && currentItem.isSameAs(Podcast_1586710093_b7940a45a6_Episode.this.playlist.getCurrentItem())) {
                    // The STATE extra must name an AudioService.PlaybackState constant; valueOf throws
                    // otherwise.
                    final AudioService.PlaybackState audioState = AudioService.PlaybackState.valueOf(stateChangeString);
                    Podcast_1586710093_b7940a45a6_Episode.this.updatePlayPauseButtons(audioState == AudioService.PlaybackState.Playing);
                    CacheItem.CacheStatus newState = null;
                    // Playing refreshes the seek bar, which may restart the one-second updater;
                    // Paused blinks the time; Stopped zeroes the progress. Playing and Stopped
                    // show the cache status when one exists, so a downloaded file reads DOWNLOADED
                    // rather than PLAYING.
                    if (audioState == AudioService.PlaybackState.Playing) {
                        Podcast_1586710093_b7940a45a6_Episode.this.updateSeekBar();
                        Podcast_1586710093_b7940a45a6_Episode.this.stopBlinking();
                        newState = resolveCacheState(Podcast_1586710093_b7940a45a6_Episode.this.getCurrentFile(), CacheItem.CacheStatus.PLAYING);
                    } else if (audioState == AudioService.PlaybackState.Paused) {
                        Podcast_1586710093_b7940a45a6_Episode.this.startBlinking();
                        newState = CacheItem.CacheStatus.PAUSED;
                    } else if (audioState == AudioService.PlaybackState.Stopped) {
                        Podcast_1586710093_b7940a45a6_Episode.this.resetProgress();
                        Podcast_1586710093_b7940a45a6_Episode.this.stopBlinking();
                        newState = resolveCacheState(Podcast_1586710093_b7940a45a6_Episode.this.getCurrentFile(), CacheItem.CacheStatus.STOPPED);
                    } else if (audioState == AudioService.PlaybackState.Preparing) {
                        // While a remote item that is not cached is preparing, "buffering" is
                        // shown. Every Preparing path returns, so newState is never applied for
                        // this state.
                        Podcast_1586710093_b7940a45a6_Episode.this.stopBlinking();
                        if (Podcast_1586710093_b7940a45a6_Episode.this.playlist != null) {
                            final AudioItem preparingItem = Podcast_1586710093_b7940a45a6_Episode.this.playlist.getItem(Podcast_1586710093_b7940a45a6_Episode.this.trackIndex);
                            if (preparingItem != null && preparingItem.isRemote() && (Podcast_1586710093_b7940a45a6_Episode.this.audioCacheService == null || !Podcast_1586710093_b7940a45a6_Episode.this.audioCacheService.isDownloaded(preparingItem.uri))) {
                                Podcast_1586710093_b7940a45a6_Episode.this.setStatusMessage(Podcast_1586710093_b7940a45a6_Episode.this.getString(R.string.buffering));
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    if (newState != null) {
                        Podcast_1586710093_b7940a45a6_Episode.this.setStatusFromState(newState);
                    }

                    // After Playing, the go-to-track item may need to change; the other states
                    // fall through to the end.
                    if (AudioService.PlaybackState.valueOf(stateChangeString) == AudioService.PlaybackState.Playing) {
                        Podcast_1586710093_b7940a45a6_Episode.this.updateGoToTrackItem();
                        return;
                    }
                } else {
                    // The displayed item's saved position replaces whatever the seek bar showed
                    // before.
                    Podcast_1586710093_b7940a45a6_Episode.this.resetProgress();
                    Podcast_1586710093_b7940a45a6_Episode.this.restoreCachedProgress(Podcast_1586710093_b7940a45a6_Episode.this.getCurrentFile());
                    Podcast_1586710093_b7940a45a6_Episode.this.updatePlayPauseButtons(false);
                    Podcast_1586710093_b7940a45a6_Episode.this.stopBlinking();
                }
            } else if ("com.belrelia.audiobook.broadcast.POSITION_CHANGED".equals(intentAction)) {
                // Position updates are matched on the file uri rather than the track index. Each
                // one is also written to the cache as the item's saved position.
                final String broadcastFile = intent.getStringExtra("com.belrelia.audiobook.extra.FILE");
                if (Podcast_1586710093_b7940a45a6_Episode.this.isCurrentFile(broadcastFile)) {
                    final int seekPosition = intent.getIntExtra("com.belrelia.audiobook.extra.SEEK_POSITION", 0);
                    if (Podcast_1586710093_b7940a45a6_Episode.this.getSeekBar() != null) {
                        Podcast_1586710093_b7940a45a6_Episode.this.seekBar.setProgress(seekPosition);
                        Podcast_1586710093_b7940a45a6_Episode.this.setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                    }
                    if (Podcast_1586710093_b7940a45a6_Episode.this.audioCacheService != null) {
                        Podcast_1586710093_b7940a45a6_Episode.this.audioCacheService.setProgress(broadcastFile, seekPosition);
                    }
                }
            } else if ("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
            } else {
                // A track change of this playlist reloads the screen unless it already shows that
                // index. loadTrack ignores indexes that have no item, including -1.
                if ("com.belrelia.audiobook.broadcast.TRACK_CHANGED".equals(intentAction)) {
                    final int trackChangeIndex = intent.getIntExtra("com.belrelia.audiobook.extra.TRACK_INDEX", -1);
                    if (Podcast_1586710093_b7940a45a6_Episode.this.isPlaylistPlaying() && trackChangeIndex != Podcast_1586710093_b7940a45a6_Episode.this.trackIndex) {
                        Podcast_1586710093_b7940a45a6_Episode.this.loadTrack(trackChangeIndex);
                    }
                } else if ("com.belrelia.audiobook.broadcast.ERROR".equals(intentAction) && Podcast_1586710093_b7940a45a6_Episode.this.audioService != null) {
                    // Playback errors are shown only while the service is bound, whichever track
                    // they concern.
                    Podcast_1586710093_b7940a45a6_Episode.this.setStatusFromState(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Reacts to file downloader broadcasts for the displayed item's uri, driving the status text
     * and the download progress bar.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String intentAction = intent.getAction();
            if ("com.belrelia.audiobook.FileDownloader.broadcast.PROGRESS".equals(intentAction)) {
                final String progressUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if (progressUri != null && progressUri.length() > 0 && progressUri.equals(Podcast_1586710093_b7940a45a6_Episode.this.getCurrentFile())) {
                    final long progressBytes = intent.getLongExtra("com.belrelia.audiobook.extra.PROGRESS_BYTES", 0L);
                    final long totalBytes = intent.getLongExtra("com.belrelia.audiobook.extra.TOTAL_BYTES", 0L);
                    // With a known total, the status reads "x of y" and the bar shows progress.
                    // Both counts pass through toProgressUnits, so max and progress share one
                    // scale, and the bar hides once progress reaches the total. A total of 0 or
                    // less shows only the bytes received so far.
                    if (totalBytes > 0) {
                        Podcast_1586710093_b7940a45a6_Episode.this.setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        final int progressInt = TimeFormatter.toProgressUnits(progressBytes);
                        final int totalInt = TimeFormatter.toProgressUnits(totalBytes);
                        if (Podcast_1586710093_b7940a45a6_Episode.this.downloadProgress == null) {
                            Podcast_1586710093_b7940a45a6_Episode.this.downloadProgress = (ProgressBar) Podcast_1586710093_b7940a45a6_Episode.this.findViewById(R.id.download_progress);
                        }
                        if (Podcast_1586710093_b7940a45a6_Episode.this.downloadProgress != null) {
                            Podcast_1586710093_b7940a45a6_Episode.this.downloadProgress.setMax(totalInt);
                            Podcast_1586710093_b7940a45a6_Episode.this.downloadProgress.setProgress(progressInt);
                            Podcast_1586710093_b7940a45a6_Episode.this.downloadProgress.setVisibility(progressInt < totalInt ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        Podcast_1586710093_b7940a45a6_Episode.this.setStatusMessage(TimeFormatter.formatByteCount(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    Podcast_1586710093_b7940a45a6_Episode.this.updateMenuItems();
                }
            } else if ("com.belrelia.audiobook.FileDownloader.broadcast.CANCELLED".equals(intentAction)) {
                final String cancelledUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                // Cancel and error both hide the bar. An error that has a message shows that
                // message; otherwise the generic ERROR label appears.
                if (cancelledUri != null && cancelledUri.length() > 0 && cancelledUri.equals(Podcast_1586710093_b7940a45a6_Episode.this.getCurrentFile())) {
                    Podcast_1586710093_b7940a45a6_Episode.this.setStatusFromState(CacheItem.CacheStatus.CANCELLED);
                    Podcast_1586710093_b7940a45a6_Episode.this.hideDownloadProgress();
                    Podcast_1586710093_b7940a45a6_Episode.this.updateMenuItems();
                }
            } else if ("com.belrelia.audiobook.FileDownloader.broadcast.ERROR".equals(intentAction)) {
                final String errorUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if (errorUri != null && errorUri.length() > 0 && errorUri.equals(Podcast_1586710093_b7940a45a6_Episode.this.getCurrentFile())) {
                    final String error = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        Podcast_1586710093_b7940a45a6_Episode.this.setStatusMessage(context.getString(R.string.error_message, error));
                    } else {
                        Podcast_1586710093_b7940a45a6_Episode.this.setStatusFromState(CacheItem.CacheStatus.ERROR);
                    }
                    Podcast_1586710093_b7940a45a6_Episode.this.hideDownloadProgress();
                    Podcast_1586710093_b7940a45a6_Episode.this.updateMenuItems();
                }
            }
        }
    }

    /**
     * Starts playback of the displayed track. The playlist is first handed to the bound service
     * with player type 2 and caching enabled. Local files and assets play at once, and live
     * streams and other non-remote items start nothing here. Remote items need the cache service:
     * they play from cache if downloaded, stream when playerType is STREAM, or start a download.
     */
    private void playTrack(PlayerType playerType) {
        if (this.playlist != null && this.playlist.isValidIndex(this.trackIndex)) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 2;
                this.audioService.setCacheEnabled(true);
            }
            final AudioItem playItem = this.playlist.getItem(this.trackIndex);
            if (playItem != null) {
                if (playItem.isLocalFile() || playItem.isAsset()) {
                    // The PLAY intent names the track, player type 2 and the seek bar position to
                    // start from, and the same position is stored as the item's saved progress.
                    // For example, a seek bar at 30000 sends SEEK_TO 30000 and stores 30000.
                    final Intent audioIntent = new Intent("com.belrelia.audiobook.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    audioIntent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", this.trackIndex);
                    audioIntent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
                    final int seekPosition = getSeekProgress();
                    audioIntent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", seekPosition);
                    if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(playItem.uri, seekPosition);
                    }
                    setStatusFromState(CacheItem.CacheStatus.PLAYING);
                    startAndBindAudioService(audioIntent);
                } else if (playItem.type.isLiveStream() || !playItem.isRemote()) {
                } else {
                    if (this.audioCacheService != null) {
                        if (this.audioCacheService.isDownloaded(playItem.uri)) {
                            final Intent audioIntent = new Intent("com.belrelia.audiobook.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            audioIntent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", this.trackIndex);
                            audioIntent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
                            final int seekPosition = getSeekProgress();
                            audioIntent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", seekPosition);
                            this.audioCacheService.setProgress(playItem.uri, seekPosition);
                            // The label reads STREAMING only when the service is already streaming
                            // this same file; otherwise it reads PLAYING.
                            setStatusFromState(this.audioService != null && isCurrentFile(this.audioService.getCurrentItem().uri) && this.audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                            startAndBindAudioService(audioIntent);
                        } else if (playerType == PlayerType.STREAM) {
                            final Intent audioIntent = new Intent("com.belrelia.audiobook.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            audioIntent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", this.trackIndex);
                            audioIntent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
                            final int seekPosition = getSeekProgress();
                            audioIntent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", seekPosition);
                            this.audioCacheService.setProgress(playItem.uri, seekPosition);
                            // The reverse of the case above: PLAYING only when the service already
                            // plays this file locally, otherwise STREAMING.
                            setStatusFromState(this.audioService != null && isCurrentFile(this.audioService.getCurrentItem().uri) && this.audioService.isPlayingLocal() ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
                            startAndBindAudioService(audioIntent);
                        } else if (canDownload(playItem.uri)) {
                            final String currentUri = playItem.uri;
                            if (currentUri == null || currentUri.length() <= 0) {
                                return;
                            }
                            if (StorageChecker.isExternalStorageAvailable()) {
                                this.audioCacheService.setProgress(playItem.uri, getSeekProgress());
                                if (!this.audioCacheService.download(currentUri, true)) {
                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }
                        }
                    } else {
                        // Without the cache service, a remote item can be neither checked nor
                        // downloaded, so only a toast is shown.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Pauses only when the service is on the displayed track, and other tracks are left playing.
     * The PAUSED status is written to the cache before the PAUSE intent goes out.
     */
    private void pausePlayback() {
        boolean showingCurrent = false;
        if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.currentTrackIndex == this.trackIndex) {
            showingCurrent = true;
        }
        if (showingCurrent) {
            if (this.audioCacheService != null) {
                this.audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
            }
            final Intent audioIntent = new Intent("com.belrelia.audiobook.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(audioIntent);
        }
    }

    /**
     * Switches the screen to newTrackIndex and refreshes every view from that playlist item and
     * the cache. An index without an item changes nothing, trackIndex included.
     */
    private void loadTrack(int newTrackIndex) {
        if (this.playlist != null) {
            final AudioItem currentItem = this.playlist.getItem(newTrackIndex);
            if (currentItem != null) {
                this.trackIndex = newTrackIndex;
                final String title = currentItem.title;
                final String description = currentItem.description;
                final String baseline = currentItem.date;
                String formattedDate = "";
                // A parseable date is shown relative to now, an unparseable one as the raw string,
                // and an empty or missing one hides the date view.
                if (baseline != null && baseline.length() > 0) {
                    final Date date = DateParser.parse(baseline);
                    final Date now = new Date();
                    if (date != null) {
                        formattedDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, 327680).toString();
                    } else {
                        formattedDate = baseline;
                    }
                }

                TextView trackView = (TextView) findViewById(R.id.title_text);
                if (trackView != null) {
                    trackView.setText(title);
                }
                TextView trackIndexView = (TextView) findViewById(R.id.track_text);
                if (this.trackIndex != -1 && this.playlist != null) {
                    // Shown one-based: index 0 in a 12-item playlist passes 1 and 12 to the x_of_y
                    // string.
                    final String trackMessage = getString(R.string.x_of_y, Integer.valueOf(this.trackIndex + 1), Integer.valueOf(this.playlist.size()));
                    if (trackIndexView != null) {
                        trackIndexView.setText(trackMessage);
                        trackIndexView.setVisibility(View.VISIBLE);
                    }
                } else if (trackIndexView != null) {
                    trackIndexView.setVisibility(View.GONE);
                }
                TextView dateView = (TextView) findViewById(R.id.date_text);
                if (formattedDate != null && formattedDate.length() > 0) {
                    if (dateView != null) {
                        dateView.setText(formattedDate);
                        dateView.setVisibility(View.VISIBLE);
                    }
                } else if (dateView != null) {
                    dateView.setVisibility(View.GONE);
                }
                TextView descriptionView = (TextView) findViewById(R.id.description_text);
                if (descriptionView != null) {
                    // A missing description shows the no_description string instead.
                    descriptionView.setText(description != null ? description : getString(R.string.no_description));
                }
                final TextView artistHeadingView = (TextView) findViewById(R.id.artist_heading);
                final View artistLineView = findViewById(R.id.artist_line);
                final TextView artistView = (TextView) findViewById(R.id.artist_text);
                // The artist text is always empty here, so the artist views end up hidden
                if ("".length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText("");
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                // The status comes from the cache, and the download bar stays visible only while
                // the item is DOWNLOADING.
                updateStatusFromCache(currentItem.uri);
                if (getCacheStatus(currentItem.uri) != CacheItem.CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }
                // The item duration is treated as seconds here, since it goes to formatSeconds,
                // and the seek bar max is scaled by 1000. For example, a 90-second item gives a
                // max of 90000. A duration of 0 or less keeps the previous max and total text.
                if (currentItem.duration > 0) {
                    setTotalTimeText(TimeFormatter.formatSeconds(currentItem.duration));
                    if (getSeekBar() != null) {
                        this.seekBar.setMax(currentItem.duration * 1000);
                    }
                }
                // The saved position is shown first; refreshPlaybackState then applies the
                // service's state when the service is on this track.
                restoreCachedProgress(currentItem.uri);
                updateGoToTrackItem();
                updateMenuItems();
                refreshPlaybackState();
                getActivityTitleForAnalytics();
                final StringBuilder detail = new StringBuilder("Podcast (").append(AppUtils.getActivityName(this, this.activityId)).append(")");
            }
        }
    }

    /**
     * Applies the service's current state to the buttons, blink and status, the same way the
     * STATE_CHANGED receiver does. When the service is on another track, the play button shows and
     * the blink stops. Preparing, and any state other than the four handled, leave the status
     * label unchanged.
     */
    private void refreshPlaybackState() {
        if (this.audioService != null) {
            if (!isPlayingCurrentTrack()) {
                updatePlayPauseButtons(false);
                stopBlinking();
                return;
            }
            updatePlayPauseButtons(this.audioService.isPlaying());
            final AudioService.PlaybackState playbackState = this.audioService.getState();
            CacheItem.CacheStatus state;
            if (playbackState == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                stopBlinking();
                state = resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.PLAYING);
            } else if (playbackState == AudioService.PlaybackState.Paused) {
                startBlinking();
                state = CacheItem.CacheStatus.PAUSED;
            } else if (playbackState == AudioService.PlaybackState.Stopped) {
                resetProgress();
                stopBlinking();
                state = resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.STOPPED);
            } else if (playbackState == AudioService.PlaybackState.Preparing) {
                stopBlinking();
                if (this.playlist != null) {
                    final AudioItem playItem = this.playlist.getItem(this.trackIndex);
                    if (playItem != null && playItem.isRemote() && (this.audioCacheService == null || !this.audioCacheService.isDownloaded(playItem.uri))) {
                        setStatusMessage(getString(R.string.buffering));
                        return;
                    }
                    return;
                }
                return;
            } else {
                return;
            }
            setStatusFromState(state);
        }
    }

    /**
     * The service is started as well as bound, so it keeps running after onStop unbinds. If
     * already bound, the seek bar is refreshed now; otherwise onServiceConnected does it.
     */
    private void startAndBindAudioService(Intent intent) {
        startService(intent);
        if (!this.serviceBound) {
            this.serviceBinding = true;
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Unlike getSeekBar, this looks the view up on every call. With a prepared service on the
     * displayed track, it shows the live position and duration and starts the one-second updater
     * while playing. Otherwise it shows the item's saved position from the cache, or 0.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null && this.audioService != null) {
            boolean showingCurrent = this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.currentTrackIndex == this.trackIndex;
            if (this.audioService.isPrepared() && showingCurrent) {
                this.seekBar.setMax(this.audioService.getDuration());
                final int progress = this.audioService.getPosition();
                if (progress > 0) {
                    this.seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.formatTime(progress));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                final int duration = this.audioService.getDuration();
                // A duration of 0 or less shows 0:00 as the total.
                setTotalTimeText(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.seekBarUpdater, 1000L);
                }
            } else {
                AudioItem playItem = null;
                if (this.playlist != null) {
                    playItem = this.playlist.getItem(this.trackIndex);
                }
                if (this.audioCacheService != null && playItem != null) {
                    final int progress = this.audioCacheService.getProgress(playItem.uri);
                    if (progress > 0) {
                        this.seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.formatTime(progress));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
            }
            // The listener is replaced on each call. A user drag seeks the service only when it is
            // on the displayed track, but the time label and saved position always change. A later
            // play of this track therefore starts from the dragged point, through getSeekProgress.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && Podcast_1586710093_b7940a45a6_Episode.this.audioService != null) {
                        boolean showingCurrentNow = Podcast_1586710093_b7940a45a6_Episode.this.playlist != null && Podcast_1586710093_b7940a45a6_Episode.this.playlist.isSamePlaylist(Podcast_1586710093_b7940a45a6_Episode.this.audioService.getPlaylist()) && Podcast_1586710093_b7940a45a6_Episode.this.audioService.currentTrackIndex == Podcast_1586710093_b7940a45a6_Episode.this.trackIndex;
                        if (showingCurrentNow) {
                            Podcast_1586710093_b7940a45a6_Episode.this.audioService.seekTo(progress);
                        }
                        Podcast_1586710093_b7940a45a6_Episode.this.setCurrentTimeText(TimeFormatter.formatTime(progress));
                        if (Podcast_1586710093_b7940a45a6_Episode.this.audioCacheService != null) {
                            Podcast_1586710093_b7940a45a6_Episode.this.audioCacheService.setProgress(Podcast_1586710093_b7940a45a6_Episode.this.getCurrentFile(), progress);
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
            // Pause shows only while the service is playing the displayed track.
            updatePlayPauseButtons(this.audioService.isPlaying() && showingCurrent);
        }
    }

    /**
     * True when the service holds this playlist, on any track and in any state.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Compares only with the playlist's own current index, without asking the service.
     */
    private boolean isCurrentTrack() {
        return this.playlist != null && this.playlist.getCurrentIndex() == this.trackIndex;
    }

    /**
     * True when the service holds this playlist and is on the displayed track; it does not tell
     * whether audio is actually playing.
     */
    private boolean isPlayingCurrentTrack() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.currentTrackIndex == this.trackIndex;
    }

    /**
     * Null and empty names never match, so the "" returned when nothing is shown matches no
     * broadcast.
     */
    private boolean isCurrentFile(String filename) {
        return filename != null && filename.length() > 0 && filename.equals(getCurrentFile());
    }

    /**
     * The displayed item's uri, or "" when there is no playlist or no item at trackIndex.
     */
    private String getCurrentFile() {
        if (this.playlist != null) {
            final AudioItem currentItem = this.playlist.getItem(this.trackIndex);
            if (currentItem != null) {
                return currentItem.uri;
            }
        }
        return "";
    }

    /**
     * 0 when no seek bar exists, so playback then starts from the beginning.
     */
    private int getSeekProgress() {
        return getSeekBar() != null ? this.seekBar.getProgress() : 0;
    }

    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void setStatusMessage(String newStatus) {
        if (this.statusText == null) {
            this.statusText = (TextView) findViewById(R.id.status_text);
        }
        if (this.statusText != null) {
            this.statusText.setText(newStatus);
        }
    }

    /**
     * STOPPED and READY clear the text instead of showing a label; every other status shows its
     * label.
     */
    private void setStatusFromState(CacheItem.CacheStatus cacheStatus) {
        if (this.statusText == null) {
            this.statusText = (TextView) findViewById(R.id.status_text);
        }
        if (this.statusText != null) {
            if (cacheStatus != CacheItem.CacheStatus.STOPPED && cacheStatus != CacheItem.CacheStatus.READY) {
                this.statusText.setText(cacheStatus.getLabel(this));
            } else {
                this.statusText.setText("");
            }
        }
    }

    /**
     * Leaves the text unchanged when the cache service is not bound.
     */
    private void updateStatusFromCache(String file) {
        if (this.audioCacheService != null) {
            setStatusFromState(this.audioCacheService.getStatus(file));
        }
    }

    private void setCurrentTimeText(String timeStr) {
        if (this.currentTimeText == null) {
            this.currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeText != null) {
            this.currentTimeText.setText(timeStr);
        }
    }

    private void setTotalTimeText(String timeStr) {
        if (this.totalTimeText == null) {
            this.totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeText != null) {
            this.totalTimeText.setText(timeStr);
        }
    }

    /**
     * Exactly one of play and pause is visible, and a tap on the buttons container does what the
     * visible button would do.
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

    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Nothing happens until the time view has been looked up. Then the timer stops and the view is
     * forced visible, so it cannot stay hidden mid-blink.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null && this.currentTimeText != null) {
            this.blinkTimer.stop();
            this.currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Visible when the service holds this playlist while the playlist's current track differs from
     * the one shown. The menu is invalidated only when visibility actually changes.
     */
    private void updateGoToTrackItem() {
        if (this.goToTrackItem != null) {
            final boolean wasVisible = this.goToTrackItem.isVisible();
            boolean visible;
            if (this.audioService != null && this.trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack()) {
                visible = true;
            } else {
                visible = false;
            }
            if (wasVisible != visible) {
                this.goToTrackItem.setVisible(visible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void hideDownloadProgress() {
        if (this.downloadProgress == null) {
            this.downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (this.downloadProgress != null) {
            this.downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Allows a download for any status except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, NONE
     * included; returns false without the cache service.
     */
    private boolean canDownload(String uri) {
        if (this.audioCacheService == null) {
            return false;
        }
        final CacheItem.CacheStatus status = this.audioCacheService.getStatus(uri);
        return status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
    }

    private boolean isQueuedOrDownloading(String uri) {
        if (this.audioCacheService == null) {
            return false;
        }
        final CacheItem.CacheStatus status = this.audioCacheService.getStatus(uri);
        return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
    }

    private boolean isDownloading(String uri) {
        if (this.audioCacheService == null) {
            return false;
        }
        return this.audioCacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Returns NONE when the cache service is not bound.
     */
    private CacheItem.CacheStatus getCacheStatus(String uri) {
        return this.audioCacheService != null ? this.audioCacheService.getStatus(uri) : CacheItem.CacheStatus.NONE;
    }

    /**
     * Shows the item's saved position from the cache; without a bound cache service, the seek bar
     * keeps its value.
     */
    private void restoreCachedProgress(String uri) {
        if (this.audioCacheService != null) {
            final int cachedPosition = this.audioCacheService.getProgress(uri);
            // Zero or negative cached positions reset the seek bar to zero.
            if (cachedPosition > 0 && getSeekBar() != null) {
                this.seekBar.setProgress(cachedPosition);
                setCurrentTimeText(TimeFormatter.formatTime(cachedPosition));
            } else {
                resetProgress();
            }
        }
    }

    /**
     * Sets download, cancel and delete visibility from the cache and invalidates the menu only
     * when one of them changed, so repeated broadcasts with no change cause no rebuild. Without a
     * cache service or playlist, all three are hidden.
     */
    private void updateMenuItems() {
        boolean invalidate = false;
        if (this.audioCacheService == null || this.playlist == null) {
            if (this.downloadItem != null && this.downloadItem.isVisible()) {
                this.downloadItem.setVisible(false);
                invalidate = true;
            }
            if (this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
                this.cancelDownloadItem.setVisible(false);
                invalidate = true;
            }
            if (this.deleteItem != null && this.deleteItem.isVisible()) {
                this.deleteItem.setVisible(false);
                invalidate = true;
            }
        } else {
            final String uri = getCurrentFile();
            boolean canDownload = false;
            final AudioItem item = this.playlist.getItem(this.trackIndex);
            // Download and cancel require a remote item that is not yet cached.
            if (item != null && item.isRemote() && !this.audioCacheService.isDownloaded(uri)) {
                canDownload = true;
            }
            if (this.downloadItem != null) {
                final boolean downloadVisible = this.downloadItem.isVisible();
                // Download needs both a remote, uncached item and a status that canDownload
                // allows. For example, a QUEUED remote item keeps it hidden.
                final boolean downloadEnabled = canDownload && canDownload(uri);
                if (downloadVisible != downloadEnabled) {
                    this.downloadItem.setVisible(downloadEnabled);
                    invalidate = true;
                }
            }
            if (this.cancelDownloadItem != null) {
                final boolean downloadVisible = this.cancelDownloadItem.isVisible();
                // Here cancel shows only while DOWNLOADING. onPrepareOptionsMenu also shows it for
                // QUEUED, and it runs whenever the menu is invalidated.
                final boolean downloadEnabled = canDownload && isDownloading(uri);
                if (downloadVisible != downloadEnabled) {
                    this.cancelDownloadItem.setVisible(downloadEnabled);
                    invalidate = true;
                }
            }
            if (this.deleteItem != null) {
                final boolean downloadVisible = this.deleteItem.isVisible();
                // Delete depends only on whether the file is cached.
                final boolean downloadEnabled = this.audioCacheService.isDownloaded(getCurrentFile());
                if (downloadVisible != downloadEnabled) {
                    this.deleteItem.setVisible(downloadEnabled);
                    invalidate = true;
                }
            }
        }

        if (invalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Recomputes every captured item each time the menu is prepared and also applies
     * downloadsEnabled, so its values hold after any invalidate. Go-to is visible when the service
     * holds this playlist and its current index is set and differs from the shown one.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (this.goToTrackItem != null) {
            if (this.playlist != null && this.audioService != null) {
                final boolean playlistPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                final int currentTrack = this.playlist.getCurrentIndex();
                final boolean currentTrackEnabled = playlistPlaying && currentTrack != -1 && currentTrack != this.trackIndex;
                this.goToTrackItem.setVisible(currentTrackEnabled);
            } else {
                this.goToTrackItem.setVisible(false);
            }
        }

        if (!downloadsEnabled || this.audioCacheService == null || this.playlist == null) {
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(false);
            }
            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(false);
            }
            if (this.deleteItem != null) {
                this.deleteItem.setVisible(false);
            }
        } else {
            final String uri = getCurrentFile();
            boolean canDownload = false;
            final AudioItem item = this.playlist.getItem(this.trackIndex);
            if (item != null && item.isRemote() && !this.audioCacheService.isDownloaded(uri)) {
                canDownload = true;
            }
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(canDownload && canDownload(uri));
            }
            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(uri));
            }
            if (this.deleteItem != null) {
                this.deleteItem.setVisible(this.audioCacheService.isDownloaded(getCurrentFile()));
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Reuses this instance for a new launch. setIntent makes later getIntent calls see the new
     * extras, and the playlist is replaced only when the manager has one. A TRACK_INDEX other than
     * -1 is loaded at once.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            final Playlist loadedPlaylist = Podcast_1586710093_b7940a45a6_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
                this.playlist = loadedPlaylist;
            }
            final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
    }

    /**
     * Builds the long-press menu; ids 11 to 19 match the cases in onContextItemSelected. Without
     * both the cache service and a playlist, only the header is set.
     */
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (this.audioCacheService != null && this.playlist != null) {
            final AudioItem menuTrackItem = this.playlist.getItem(this.trackIndex);
            // A remote item not yet cached offers download, cancel, stream, pause and stop as
            // their states allow. A cached or non-remote item offers play, pause and stop.
            if (menuTrackItem != null && menuTrackItem.isRemote() && !this.audioCacheService.isDownloaded(getCurrentFile())) {
                if (downloadsEnabled && canDownload(getCurrentFile())) {
                    addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                final String file = getCurrentFile();
                boolean canPlay = false;
                if (this.audioCacheService != null) {
                    final CacheItem.CacheStatus status = this.audioCacheService.getStatus(file);
                    // Streaming is offered only for a status other than STREAMING, DOWNLOADING,
                    // DOWNLOADED, PLAYING or PAUSED.
                    canPlay = status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING && status != CacheItem.CacheStatus.PAUSED;
                }
                if (canPlay) {
                    addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
                }

                if (isPlayingCurrentTrack() && this.audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                }

                if (isPlayingCurrentTrack() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                    addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                // Without a service, play is always added, because isPlayingCurrentTrack is then
                // false.
                if (this.audioService == null) {
                    if (!(isPlayingCurrentTrack() && this.audioService.isPlaying())) {
                        addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!(isPlayingCurrentTrack() && this.audioService.isPlaying())) {
                        addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isPlayingCurrentTrack() && this.audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingCurrentTrack() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }

            // In either branch, rewind appears once the seek bar is past 0, and delete appears
            // once the file is cached.
            if (this.seekBar != null && this.seekBar.getProgress() > 0) {
                addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
            }

            if (this.audioCacheService.isDownloaded(getCurrentFile())) {
                addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Handles context-menu ids 11 to 19, added in onCreateContextMenu.
     */
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 11:
                if (this.playlist != null) {
                    final AudioItem currentItem = this.playlist.getItem(this.trackIndex);
                    if (currentItem != null) {
                        // Download and play: a PendingIntent that plays this track is built with a
                        // request code from IdGenerator. It is passed to the cache service, or
                        // sent in AUTOPLAY_INTENT when the service is not bound.
                        final int requestCode = IdGenerator.next();
                        final PendingIntent autoplayIntent = Podcast_1586710093_b7940a45a6.buildPlayPendingIntent(this, this.playlist, this.trackIndex, currentItem.title, requestCode);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(getCurrentFile(), false, true, autoplayIntent);
                        } else {
                            final Intent downloadIntent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentFile());
                            downloadIntent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            case 12:
                if (this.audioCacheService != null) {
                    this.audioCacheService.download(getCurrentFile(), false);
                } else {
                    final Intent downloadIntent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentFile());
                    downloadIntent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            case 13:
                if (this.audioCacheService != null) {
                    this.audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case 14:
                // Item 14 always streams; item 15 uses the play mode from preferences.
                playTrack(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                return true;
            case 15:
                playTrack(this.playMode);
                getActivityTitleForAnalytics();
                return true;
            case 16:
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            case 17:
                if (isPlaylistPlaying()) {
                    final Intent stopIntent = new Intent("com.belrelia.audiobook.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            case 18:
                // Unlike the options-menu rewind, this acts whenever the service holds this
                // playlist, on any track. It resets the saved position of the playlist's current
                // item, and resets the seek bar only for the displayed track.
                if (isPlaylistPlaying()) {
                    this.audioService.seekTo(0);
                    if (this.audioCacheService != null && this.playlist != null) {
                        final AudioItem rewindMenuItem = this.playlist.getCurrentItem();
                        if (rewindMenuItem != null) {
                            this.audioCacheService.setProgress(rewindMenuItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case 19:
                if (this.audioCacheService != null) {
                    this.audioCacheService.deleteCache(getCurrentFile());
                } else {
                    final Intent deleteIntent = new Intent("com.belrelia.audiobook.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentFile());
                    startService(deleteIntent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Adds the item only when no item with that id is in the menu yet.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int titleResId) {
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, titleResId);
        }
    }
}
