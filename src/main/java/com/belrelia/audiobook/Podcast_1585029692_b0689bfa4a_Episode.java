/*
 * Shows one episode of a podcast playlist with play and pause buttons, a seek slider, a status
 * line for download and playback state, and options and context menus for streaming, downloading,
 * cancelling, deleting, rewinding and stopping. It binds to an audio playback service, which holds
 * the playlist being played, and to a cache service, which holds downloads, saved positions and a
 * status for each episode URI. Both bindings are made in onStart and released in onStop, so nearly
 * every helper checks the service fields for null first. Three local broadcast receivers,
 * registered in onStart, report playback state, position, track changes, download progress and
 * cache events back into the UI; most handlers first check that the event concerns the episode on
 * screen. The episode on screen is trackIndex within playlist. showTrack sets the index and
 * redraws the screen, and getCurrentFile derives the episode URI from that pair for most other
 * methods.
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
 * Detail screen for a single episode. Toolbar, ads, analytics titles and parent navigation come
 * from the base activity through the overridden hooks near the end. Playback itself always runs in
 * the audio service and is driven by intents passed to startService.
 */
public class Podcast_1585029692_b0689bfa4a_Episode extends AndromoActivity {
    /**
     * Item ids for the context menu built in onCreateContextMenu and handled in
     * onContextItemSelected. The nine values 11 to 19 are distinct, and addMenuItem uses them to
     * keep each entry from being added twice.
     */
    private static final int CONTEXT_PODCAST_DOWNLOAD_PLAY = 11;
    private static final int CONTEXT_PODCAST_DOWNLOAD = 12;
    private static final int CONTEXT_PODCAST_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_PODCAST_PLAY_STREAM = 14;
    private static final int CONTEXT_PODCAST_PLAY = 15;
    private static final int CONTEXT_PODCAST_PAUSE = 16;
    private static final int CONTEXT_PODCAST_STOP = 17;
    private static final int CONTEXT_PODCAST_REWIND = 18;
    private static final int CONTEXT_PODCAST_DELETE = 19;

    /**
     * -1 means not yet looked up. onCreate resolves it once, and showTrack passes it to
     * AppUtils.getActivityName.
     */
    int pageId = -1;
    /**
     * Becomes true only after onServiceConnected gets a non-null service from the binder.
     * audioBinding is set separately when a bind request goes out, so onStart and startAudio do
     * not issue a second bind while the first is pending.
     */
    private boolean audioBound;
    private AudioService audioService;
    /**
     * Called when the audio service is bound. It refreshes the slider and then reconciles this
     * screen's playlist with the one the service holds, so that both sides refer to a single
     * playlist object when they describe the same list.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service, and get() may yield null. In that
            // case the method returns early and audioBound stays false.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            if (audioService == null) return;
            audioBound = true;

            updateSeekBar(); // Update the progress slider

            if (playlist != null) {
                // See if the service is playing a playlist different from this one
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service holds no playlist, or an empty one, it takes this screen's list.
                // playerType is set to 2, the same value sent in every PLAY and START intent here
                // and checked on the service side in the branch below and in the STATE_CHANGED
                // handler.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service has no playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    // A different playlist in the service is replaced only when it is not
                    // preparing, playing or paused, so opening this screen does not interrupt
                    // active playback of another list. When the lists match, the service's
                    // instance is adopted, so later checks such as getCurrentIndex see the
                    // service's position in the list.
                    if (!playlist.isSamePlaylist(servicePlaylist)) {
                        AudioService.PlaybackState playbackState = servicePlaylist.state;
                        if (playbackState != AudioService.PlaybackState.Preparing &&
                                playbackState != AudioService.PlaybackState.Playing &&
                                playbackState != AudioService.PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    } else {
                        // Lists are the same, use the audio service's version
                        playlist = servicePlaylist;
                    }
                }

                // Forces onPrepareOptionsMenu to run again now that audioService is set, so the
                // go-to-current-track item can become visible.
                supportInvalidateOptionsMenu();

                // Set the UI to match the recording's state
                if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                    // If the service is paused on the episode shown here, the current time starts
                    // blinking as it does on a Paused broadcast. Both the playlist's current index
                    // and the service's current item must match this episode.
                    if (audioService.state == AudioService.PlaybackState.Paused) {
                        AudioItem currentAudioItem = playlist.getCurrentItem();
                        if (currentAudioItem != null &&
                                currentAudioItem.isSameAs(audioService.getCurrentItem())) {
                            startBlink();
                        }
                    }
                }
            } else {
                // This screen has no playlist yet, so it may adopt the one in the service. It does
                // so only if the list was set with player type 2 and records this activity as its
                // owner: either the class name is equal to activityClassName or it contains
                // ownerName. The service's current track is then shown.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        // Only adopt the service's playlist if it belongs to this activity
                        String contextClassName = Podcast_1585029692_b0689bfa4a_Episode.this.getClass().getName();
                        if (contextClassName.equals(servicePlaylist.activityClassName) || contextClassName.contains(servicePlaylist.ownerName)) {
                            playlist = servicePlaylist;

                            // This local shadows the field; showTrack assigns the field itself
                            // when the index has an item.
                            int trackIndex = playlist.getCurrentIndex();
                            Podcast_1585029692_b0689bfa4a_Episode.this.showTrack(trackIndex);
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing both fields makes every helper fall back to its no-service path until the
            // next bind.
            audioBound = false;
            audioService = null;
        }
    };
    private boolean audioBinding;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * A reference to {@link com.belrelia.audiobook.AudioCacheService}
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Called when the cache service is bound. It selects the cache files for this page, then
     * brings the status line, the slider and the download menu items up to date for the episode
     * shown.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // cacheBound becomes true even when the reference resolves to null, so onStart will
            // not bind again. Each user of the cache checks cacheService itself.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            if (cacheService != null) {
                // Load the cache indexes now that we're bound to the service
                cacheService.mergeAndDelete("audio_cache.dat");
                cacheService.selectCache("Podcast_1585029692_b0689bfa4a_cache.dat");

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        updateCacheStatus(audioItem.uri);
                        // Update seekbar progress
                        boolean audioServiceIsBusy = audioService != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                audioService.currentTrackIndex == trackIndex;
                        if (!audioServiceIsBusy) {
                            restoreSeekPosition(audioItem.uri);
                        }
                    }

                    // The cache service can now answer isDownloaded and getStatus, so the
                    // download, cancel and delete items are recomputed.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheService = null;
        }
    };
    private boolean cacheBinding;
    private AudioCacheServiceReceiver cacheReceiver;
    private FileDownloaderReceiver downloadReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Index of the episode on screen within playlist, or -1 when none is shown. It is set by
     * showTrack and restored from the "Track" key of the saved state in onCreate.
     */
    private int trackIndex = -1;
    /**
     * The playlist shown here. It can be replaced by the audio service's instance when both
     * describe the same list, and by the playlist manager's current list in onStart and
     * onNewIntent.
     */
    private Playlist playlist;
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    /**
     * Gates the download, cancel and delete entries in both menus. When false,
     * onPrepareOptionsMenu hides them all.
     */
    private static boolean downloadEnabled = true;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private boolean shareEnabled = true;
    private int toolbarColor;
    /**
     * How the Play button and the context Play entry start a remote episode that is not
     * downloaded. It is reread from PodcastPreferences on every onStart; STREAM plays it directly,
     * and any other value downloads it first through the cache.
     */
    private PlayerType playMode = PlayerType.STREAM;
    /**
     * Created when the activity is constructed. It delays restoring the status text after a
     * DELETED broadcast.
     */
    private final Handler handler = new Handler();

    private static AndromoActivity.ParentActivityChecker parentHelper = new AndromoActivity.ParentActivityChecker();

    /**
     * Colour applied by applyTint to the play and pause icons and to the text views of the header
     * and controls. It is replaced by a swatch colour or a theme colour when one is available.
     */
    private int toolbarTint = 0xdfffffff;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();


    private SeekBar seekBar;
    private TextView statusText;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private View buttonsView;

    // Toggles the current time on and off while blinking
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                if (statusBlinkOn) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }

                statusBlinkOn = !statusBlinkOn;
            }
        }
    });

    private boolean statusBlinkOn;

    /**
     * Moves the slider and time text once a second while the service plays the episode shown here.
     * It posts itself again only while isPlaying is true, so a pause or stop ends the loop after
     * one last update.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                boolean audioServiceIsBusy = playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        audioService.currentTrackIndex == trackIndex;

                // The service may be playing a different episode or list. The slider moves only
                // when the playlist is the same and the service's track index equals trackIndex.
                if (audioServiceIsBusy) {
                    // Set progress to current progress
                    int currentProgress = audioService.getPosition();
                    // A position of 0 or less, for example before the player reports a position,
                    // shows 0:00 at the start of the slider.
                    if (currentProgress > 0) {
                        seekBar.setProgress(currentProgress);
                        setCurrentTime(TimeFormatter.formatTime(currentProgress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Looks the view up lazily. onStop clears the field, so after a restart the slider is found
     * again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * Sets up the controls and resolves the page id. Playlist loading, service binding and
     * receivers wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1585029692_b0689bfa4a_activity_title);

        // Inflate the playback controls
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // Swaps the stub for the episode_controls layout. With NO_ID as the inflated id, the
        // inflated root keeps the id from its own layout. If nothing is inflated, the stub is
        // hidden.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();

            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up after inflation so that controls from the inflated layout can
        // be found. Each is registered for the context menu, so a long press opens the same menu
        // as on the button area.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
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

        // Looked up once per instance; it stays -1 until then.
        if (pageId == -1) {
            pageId = AppUtils.getActivityId(this, "com.belrelia.audiobook.Podcast_1585029692_b0689bfa4a");
        }

        // A recreated activity gets back the saved track index. onStart then shows that index
        // because trackIndex is no longer -1.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1585029692_b0689bfa4a_PlaylistManager.getCurrentPlaylist();
                showTrack(index);
            }
        }

        // Add the ad if needed
        AdLoader.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks applyTint to take the tint from the toolbar theme until a palette swatch arrives
        // in onToolbarSwatchReady.
        applyTint(-1);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1585029692_b0689bfa4a_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Read back in onCreate under the same "Track" key. The value is -1 if no episode was
        // shown.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds the menu fresh from the current cache and playback state each time it opens. Nothing
     * beyond the header is added unless both the cache service and the playlist exist.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService != null && playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            // The first branch covers a remote episode not yet downloaded, which can offer
            // download, cancel and stream. The other two branches offer plain play, pause and
            // stop.
            if (audioItem != null && audioItem.isRemote() && !cacheService.isDownloaded(getCurrentFile())) {
                if (downloadEnabled && canDownload(getCurrentFile())) {
                    addMenuItem(menu, CONTEXT_PODCAST_DOWNLOAD_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, CONTEXT_PODCAST_DOWNLOAD, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItem(menu, CONTEXT_PODCAST_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }

                // Starts false and becomes true only if the cache status of the file is none of
                // the five active or cached states.
                boolean canStream = false;

                if (cacheService != null) {
                    String filename = getCurrentFile();
                    CacheItem.CacheStatus status = cacheService.getStatus(filename);

                    // Streaming is offered only while the episode is not already being played or cached
                    canStream = status != CacheItem.CacheStatus.STREAMING &&
                            status != CacheItem.CacheStatus.DOWNLOADING &&
                            status != CacheItem.CacheStatus.DOWNLOADED &&
                            status != CacheItem.CacheStatus.PLAYING &&
                            status != CacheItem.CacheStatus.PAUSED;
                }

                if (canStream) {
                    addMenuItem(menu, CONTEXT_PODCAST_PLAY_STREAM, R.string.audio_context_menu_stream);
                }

                // Pause and Stop apply only when the service is on this playlist and this track.
                // Stop is also offered while paused.
                if (isCurrentPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, CONTEXT_PODCAST_PAUSE, R.string.audio_context_menu_pause);
                }

                if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, CONTEXT_PODCAST_STOP, R.string.audio_context_menu_stop);
                }
            } else if (audioService == null) {
                if (!isCurrentPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, CONTEXT_PODCAST_PLAY, R.string.audio_context_menu_play);
                }
            } else {
                if (!isCurrentPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, CONTEXT_PODCAST_PLAY, R.string.audio_context_menu_play);
                }

                if (isCurrentPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, CONTEXT_PODCAST_PAUSE, R.string.audio_context_menu_pause);
                }

                if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, CONTEXT_PODCAST_STOP, R.string.audio_context_menu_stop);
                }
            }

            // Rewind appears only when the slider is past 0, whether that position is live or
            // restored from the cache.
            if (seekBar != null) {
                if (seekBar.getProgress() > 0) {
                    addMenuItem(menu, CONTEXT_PODCAST_REWIND, R.string.audio_context_menu_rewind);
                }
            }

            // Delete is offered in every branch once the cache reports the file as downloaded.
            if (cacheService.isDownloaded(getCurrentFile())) {
                addMenuItem(menu, CONTEXT_PODCAST_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Adds the entry only when no item with that id exists yet, so each id appears at most once
     * even if a caller asks for it again.
     */
    private static void addMenuItem(ContextMenu menu, int id, int resId) {
        MenuItem existingMenuItem = menu.findItem(id);

        if (existingMenuItem == null) {
            menu.add(Menu.NONE, id, Menu.NONE, resId);
        }
    }

    /**
     * Each handled id returns true. Ids that are not handled go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case CONTEXT_PODCAST_PLAY_STREAM:
                playTrack(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                return true;
            // STOP is sent as a service intent rather than a direct call, and only when the
            // service's playlist is this one.
            case CONTEXT_PODCAST_STOP:
                if (isPlaylistPlaying()) {
                    final Intent stopIntent = new Intent("com.belrelia.audiobook.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            // Uses the bound cache service when it is available. Otherwise it starts the service
            // with a DOWNLOAD intent that carries the file URI and an autoplay flag of false.
            case CONTEXT_PODCAST_DOWNLOAD: {
                if (cacheService != null) {
                    cacheService.download(getCurrentFile(), false);
                    return true;
                }
                Intent intent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentFile());
                intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", false);
                startService(intent);
                return true;
            }
            // Builds a PendingIntent that plays this track from this playlist, with a request code
            // from IdGenerator.next(). The cache is given this intent along with the download,
            // either directly or as extras with autoplay set to true. Nothing happens if the track
            // index has no item.
            case CONTEXT_PODCAST_DOWNLOAD_PLAY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        int requestCode = IdGenerator.next();
                        PendingIntent playIntent = Podcast_1585029692_b0689bfa4a.buildServicePendingIntent(this, playlist, trackIndex,
                                audioItem.title, requestCode);
                        if (cacheService != null) {
                            cacheService.download(getCurrentFile(), false, true, playIntent);
                        } else {
                            Intent intent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", true);
                            intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            }
            case CONTEXT_PODCAST_PLAY: {
                playTrack(playMode);
                getActivityTitleForAnalytics();
                return true;
            }
            case CONTEXT_PODCAST_PAUSE: {
                if (isCurrentPlaying()) {
                    pausePlayback();
                }
                return true;
            }
            // Rewind needs only this playlist in the service. The stored position of 0 goes to the
            // playlist's current item, while the slider resets only if that item is also the
            // episode shown here.
            case CONTEXT_PODCAST_REWIND: {
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    // Update any cache we might have for this file
                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            cacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            }
            // Cancelling goes only through a bound cache service; no intent is sent when it is
            // missing.
            case CONTEXT_PODCAST_CANCEL_DOWNLOAD: {
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;
            }
            // Deletes through the bound service if there is one, otherwise with a DELETE intent to
            // the cache service.
            case CONTEXT_PODCAST_DELETE: {
                if (cacheService != null) {
                    cacheService.deleteCache(getCurrentFile());
                } else {
                    Intent intent = new Intent("com.belrelia.audiobook.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }

                return true;
            }
            default:
                break;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * textColor -1 means no swatch colour. The tint then comes from the text colour of the theme's
     * toolbar_theme attribute, and a resolved value of 0 leaves the previous tint in place. The
     * icons take the tint through SRC_IN, and the five text views take it as their text colour.
     */
    private void applyTint(int textColor) {
        if (textColor != -1) {
            toolbarTint = textColor;
        } else {
            // See if the application's theme can be used to make a good guess
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }

        final ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(toolbarTint);
        }

        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(toolbarTint);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(toolbarTint);
        }

        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(toolbarTint);
        }

        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(toolbarTint);
        }
    }

    /**
     * A swatchColor of -1 leaves both backgrounds unchanged. The text tint is applied in every
     * case, so a swatchTextColor of -1 falls back to the theme's colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout playerPanel = (LinearLayout) findViewById(R.id.music_controls);

            if (playerPanel != null) {
                playerPanel.setBackgroundColor(toolbarColor);
            }

            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);

            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }

        applyTint(swatchTextColor);
    }

    /**
     * Keeps references to the go-to, download, cancel and delete items so that
     * onPrepareOptionsMenu, updateMenuItems and updateGotoItem can show or hide them later. The
     * share item is pinned to the toolbar when sharing is on and removed otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Share and Preferences leave the switch with an intent that the shared startActivity call at
     * the end launches. Every other case returns directly.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            // Jumps to the playlist's current index. A playlist with no current track (-1), or no
            // playlist at all, gives a long toast instead.
            case R.id.goto_current_track: {
                int messageId;
                if (playlist != null) {
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                        return true;
                    }
                    messageId = R.string.no_current_track;
                } else {
                    messageId = R.string.error_no_playlist;
                }

                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                return true;
            }
            // Builds the text to share. Without a playlist it is the activity title; with one it
            // is the episode title, an optional parenthesised detail, then the URI. For example,
            // title "Ep 5", artist "Ann" and album "Talks" without a date give "Ep 5 (Ann, Talks)
            // " followed by the URI. The date is added only when DateParser can read it.
            case R.id.share: {
                String textToShare = getTitle().toString();

                if (playlist != null) {
                    String itemText = "";
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        String title = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String dateText = audioItem.date;

                        boolean hasArtist = (artist != null && artist.length() > 0);
                        boolean hasAlbum = (album != null && album.length() > 0);
                        boolean hasDate = (dateText != null && dateText.length() > 0);

                        if (hasArtist || hasAlbum || hasDate) {
                            String description = title + " (";
                            if (hasArtist) {
                                description += artist;
                                if (hasAlbum) {
                                    description += ", " + album;
                                }
                                if (hasDate) {
                                    Date date = DateParser.parse(dateText);
                                    if (date != null) {
                                        description += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                description += album;
                                if (hasDate) {
                                    Date date = DateParser.parse(dateText);
                                    if (date != null) {
                                        description += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date date = DateParser.parse(dateText);
                                if (date != null) {
                                    description += DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title = description + ")";
                        }

                        itemText = title + " " + audioItem.uri;
                    }

                    // With a playlist but no item at trackIndex, the shared text becomes the empty
                    // itemText rather than the title.
                    textToShare = itemText;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The chosen text is placed into the listening_to string resource and sent as
                // plain text through ACTION_SEND.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, textToShare));
                break;
            }
            case R.id.delete: {
                if (cacheService != null) {
                    cacheService.deleteCache(getCurrentFile());
                } else {
                    Intent intentDelete = new Intent("com.belrelia.audiobook.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);

                    intentDelete.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentFile());
                    startService(intentDelete);
                }

                return true;
            }
            case R.id.download: {
                if (cacheService != null) {
                    cacheService.download(getCurrentFile(), false);
                } else {
                    Intent intentDownload = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);

                    intentDownload.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentFile());
                    intentDownload.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", false);
                    startService(intentDownload);
                }

                return true;
            }
            case R.id.cancel_download: {
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }

                return true;
            }
            // Unlike the context Rewind, which needs only this playlist in the service, this one
            // requires the service to be on this exact track.
            case R.id.rewind: {
                if (isCurrentPlaying()) {
                    audioService.seekTo(0);
                    // Update any cache we might have for this file
                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            cacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            }
            case R.id.stop: {
                if (isPlaylistPlaying()) {
                    Intent stopIntent = new Intent("com.belrelia.audiobook.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            }
            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                break;
            }
            default:
                return super.onOptionsItemSelected(item);
        }

        startActivity(intent);

        return true;
    }

    /**
     * Runs whenever the menu is invalidated. The go-to item is visible only when the service holds
     * this playlist and the playlist's current index is set and differs from the one shown; for
     * example, showing index 2 while the current index is 5 makes it visible.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean hasNewTrack = false;
                int currentTrackIndex = playlist.getCurrentIndex();
                if (currentTrackIndex != -1 && currentTrackIndex != trackIndex) {
                    hasNewTrack = true;
                }

                gotoCurrentTrackItem.setVisible(playlistPlaying && hasNewTrack);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // The three items depend on the episode being remote and on the cache service being bound.
        // Otherwise hasTrack stays false and all three are hidden.
        if (downloadEnabled) {
            boolean hasTrack = false;
            boolean isCached = false;

            if (cacheService != null && playlist != null) {
                String currentFile = getCurrentFile();
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null && audioItem.isRemote()) {
                    hasTrack = true;
                    isCached = cacheService.isDownloaded(currentFile);
                }
            }

            if (downloadItem != null) {
                downloadItem.setVisible(hasTrack && !isCached && canDownload(getCurrentFile()));
            }

            if (cancelDownloadItem != null) {
                // Here the cancel item also shows for queued downloads, while updateMenuItems uses
                // the narrower isDownloading check. The two methods can therefore disagree while a
                // download is queued.
                cancelDownloadItem.setVisible(hasTrack && !isCached && isQueuedOrDownloading(getCurrentFile()));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(hasTrack && cacheService.isDownloaded(getCurrentFile()));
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

    /**
     * Shared by the play button and, while not playing, by the whole button area (see
     * setPlayingUi). It starts the shown track in the preferred playMode.
     */
    final class PlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            playTrack(playMode);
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
     * Starts the shown episode. It needs a playlist and a valid trackIndex, and hands the playlist
     * to the service first if one is bound. Local files and assets are played directly. A remote
     * episode that is not a live stream plays from the cache if downloaded, streams in STREAM
     * mode, and otherwise is downloaded with the second argument true when canDownload allows.
     * Remote live streams get no play intent here.
     */
    private void playTrack(PlayerType playerType) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) return;

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);
        }

        AudioItem audioItem = playlist.getItem(trackIndex);

        if (audioItem != null) {
            if (audioItem.isLocalFile() || audioItem.isAsset()) {
                // Items that don't go through the cache are played directly
                Intent intent = new Intent("com.belrelia.audiobook.audio.action.PLAY", null,
                        getApplicationContext(), AudioService.class);
                intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", trackIndex); // Set the track
                intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
                // Playback resumes from the slider position, which is also stored as the cache
                // progress for this URI.
                int seekPosition = getSeekPosition();
                intent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", seekPosition);
                if (cacheService != null) {
                    cacheService.setProgress(audioItem.uri, seekPosition);
                }
                showCacheStatus(CacheItem.CacheStatus.PLAYING);
                startAudio(intent);
            } else if (!audioItem.type.isLiveStream() && audioItem.isRemote()) {
                if (cacheService != null) {
                    if (cacheService.isDownloaded(audioItem.uri)) {
                        Intent intent = new Intent("com.belrelia.audiobook.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
                        int seekPosition = getSeekPosition();
                        intent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", seekPosition);
                        cacheService.setProgress(audioItem.uri, seekPosition);

                        // The file is downloaded, but if the service is already on this file and
                        // streaming, the status line shows STREAMING instead of PLAYING.
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;

                        // Check if we are streaming the file to cache it
                        if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) {
                            if (audioService.isStreaming()) {
                                status = CacheItem.CacheStatus.STREAMING;
                            }
                        }

                        showCacheStatus(status);
                        startAudio(intent);
                    } else {
                        // The inverse of the check above: streaming is shown unless the service is
                        // already on this file and playing it locally.
                        if (playerType == PlayerType.STREAM) {
                            Intent intent = new Intent("com.belrelia.audiobook.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            intent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", seekPosition);
                            cacheService.setProgress(audioItem.uri, seekPosition);

                            CacheItem.CacheStatus status = CacheItem.CacheStatus.STREAMING;

                            // Check if the service already plays this file from the cache
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) {
                                if (audioService.isPlayingLocal()) {
                                    status = CacheItem.CacheStatus.PLAYING;
                                }
                            }

                            showCacheStatus(status);
                            startAudio(intent);
                        } else if (canDownload(audioItem.uri)) {
                            String filename = audioItem.uri;
                            if (filename != null && filename.length() > 0) {
                                if (StorageChecker.isExternalStorageAvailable()) {
                                    cacheService.setProgress(audioItem.uri, getSeekPosition());
                                    if (!cacheService.download(filename, true)) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * False without the cache service. Otherwise it is true for every status except QUEUED,
     * DOWNLOADING, DOWNLOADED and PLAYING, so a PAUSED or STREAMING episode can still be
     * downloaded.
     */
    private boolean canDownload(String file) {
        if (cacheService == null) {
            return false;
        }

        CacheItem.CacheStatus status = cacheService.getStatus(file);
        return status != CacheItem.CacheStatus.QUEUED &&
                status != CacheItem.CacheStatus.DOWNLOADING &&
                status != CacheItem.CacheStatus.DOWNLOADED &&
                status != CacheItem.CacheStatus.PLAYING;
    }

    /**
     * Returns the slider value, or 0 when the slider is not in the layout, which makes playback
     * start from the beginning.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }

        return 0;
    }

    /**
     * Only the service's current track on this playlist can be paused from here. The cache status
     * is marked PAUSED before the PAUSE intent goes out, so the status is already set when the
     * service's STATE_CHANGED broadcast arrives.
     */
    private void pausePlayback() {
        if (isCurrentPlaying() && audioService != null && playlist != null) {
            if (cacheService != null) {
                cacheService.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
            }
            final Intent pauseIntent = new Intent("com.belrelia.audiobook.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class);
            startService(pauseIntent);
        }
    }

    /**
     * True when the service holds this playlist and its track index equals trackIndex. It does not
     * check the playback state, so it is also true while paused or stopped on this track.
     */
    private boolean isCurrentPlaying() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
    }

    /**
     * The intent both starts the service and, if not yet bound, is used to bind it. When already
     * bound, the slider is refreshed at once instead of waiting for onServiceConnected.
     */
    private void startAudio(Intent intent) {
        startService(intent);

        if (!audioBound) {
            audioBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Null and empty names never match, so the "" that getCurrentFile returns when nothing is
     * shown cannot match a broadcast.
     */
    private boolean isCurrentFile(String filename) {
        return (filename != null && filename.length() > 0 && filename.equals(getCurrentFile()));
    }

    /**
     * Returns the URI of the item at trackIndex, or "" when there is no playlist or no item at
     * that index.
     */
    private String getCurrentFile() {
        String file = "";

        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                file = audioItem.uri;
            }
        }

        return file;
    }

    /**
     * Runs in this order: load the playlist, show the track, read the play mode, bind the audio
     * service, start and bind the cache service, register receivers, refresh the slider. After
     * onStop the service fields are null, so showTrack's cache-dependent parts do nothing until
     * the connection callbacks run them again.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast_1585029692_b0689bfa4a_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            int index;
            if (trackIndex != -1) {
                index = trackIndex;
                showTrack(index);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }

        playMode = PodcastPreferences.getPlayerType(this);

        // audioBinding prevents a second bind while one is pending. The START intent carries the
        // same player type 2 used by the play intents.
        if (!audioBound && !audioBinding) {
            audioBinding = true;

            Intent serviceIntent = new Intent("com.belrelia.audiobook.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            int playerType = 2;
            serviceIntent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", playerType);

            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it keeps running after onStop unbinds.
        // When the binding already exists, only the cache files are selected again.
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;

            Intent serviceIntent = new Intent("com.belrelia.audiobook.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(serviceIntent);

            bindService(serviceIntent, cacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            if (cacheBound && cacheService != null) {
                // Load the cache indexes since we're bound to the service
                cacheService.mergeAndDelete("audio_cache.dat");
                cacheService.selectCache("Podcast_1585029692_b0689bfa4a_cache.dat");
            }
        }

        // Each receiver is created only when its field is null. onStop unregisters it and clears
        // the field, so each start registers at most one of each.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.belrelia.audiobook.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.belrelia.audiobook.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.belrelia.audiobook.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.belrelia.audiobook.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (downloadReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.belrelia.audiobook.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.belrelia.audiobook.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.belrelia.audiobook.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.belrelia.audiobook.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                localBroadcastManager.registerReceiver(downloadReceiver, intentFilter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }

        // Update the seek bar
        updateSeekBar();
    }

    /**
     * Mirrors the audio service's broadcasts into the play and pause buttons, the blinking time,
     * the slider and the status line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.belrelia.audiobook.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.belrelia.audiobook.extra.STATE");
                int playerType = intent.getIntExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = intent.getParcelableExtra("com.belrelia.audiobook.extra.CURRENT_ITEM");
                // The playing UI is applied only when the broadcast is for player type 2, the
                // playlist's current index equals the shown track, and the broadcast item is the
                // playlist's current item. Any other state change shows the play button and resets
                // the slider to the stored cache position.
                if (playerType == 2 &&
                        playlist != null && audioItem != null &&
                        playlist.getCurrentIndex() == trackIndex && audioItem.isSameAs(playlist.getCurrentItem())) {
                    // stateString must be one of the PlaybackState names; valueOf throws
                    // otherwise.
                    AudioService.PlaybackState audioServicePlaybackState = AudioService.PlaybackState.valueOf(stateString);
                    setPlayingUi(audioServicePlaybackState == AudioService.PlaybackState.Playing);

                    if (audioServicePlaybackState == AudioService.PlaybackState.Playing) {
                        updateSeekBar();

                        stopBlink();

                        // A cache status other than NONE, such as DOWNLOADED or STREAMING, is
                        // shown instead of PLAYING (see resolveCacheStatus).
                        String currentFile = getCurrentFile();
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;
                        status = resolveCacheStatus(currentFile, status);
                        showCacheStatus(status);
                    } else if (audioServicePlaybackState == AudioService.PlaybackState.Paused) {
                        startBlink();
                        showCacheStatus(CacheItem.CacheStatus.PAUSED);
                    } else if (audioServicePlaybackState == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopBlink();

                        String currentFile = getCurrentFile();
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.STOPPED;
                        status = resolveCacheStatus(currentFile, status);
                        showCacheStatus(status);
                    } else if (audioServicePlaybackState == AudioService.PlaybackState.Preparing) {
                        stopBlink();

                        if (playlist != null) {
                            AudioItem currentAudioItem = playlist.getItem(trackIndex);
                            if (currentAudioItem != null) {
                                if (currentAudioItem.isRemote()) {
                                    // "Buffering" is shown only for remote episodes that are not
                                    // already downloaded.
                                    if (cacheService == null || !cacheService.isDownloaded(currentAudioItem.uri)) {
                                        setStatusMessage(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                    }

                    // The go-to item is refreshed only when playback starts.
                    if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing) {
                        updateGotoItem();
                    }
                } else {
                    resetProgress();
                    restoreSeekPosition(getCurrentFile());

                    setPlayingUi(false);

                    stopBlink();
                }
            } else if ("com.belrelia.audiobook.broadcast.POSITION_CHANGED".equals(action)) {
                String filename = intent.getStringExtra("com.belrelia.audiobook.extra.FILE");
                if (isCurrentFile(filename)) {
                    int seekPosition = intent.getIntExtra("com.belrelia.audiobook.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    }

                    // Update any cache we might have for this file
                    if (cacheService != null) {
                        cacheService.setProgress(filename, seekPosition);
                    }
                }
            } else if ("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("com.belrelia.audiobook.broadcast.TRACK_CHANGED".equals(action)) {
                // The local shadows the field. The screen follows the service to a new track only
                // while it plays this playlist; for example, if the service moves from 3 to 4
                // while 3 is shown, index 4 is shown. An index of -1 finds no item, and showTrack
                // leaves the screen as it is.
                int trackIndex = intent.getIntExtra("com.belrelia.audiobook.extra.TRACK_INDEX", -1);
                if (isPlaylistPlaying() && trackIndex != Podcast_1585029692_b0689bfa4a_Episode.this.trackIndex) {
                    showTrack(trackIndex);
                }
            } else if ("com.belrelia.audiobook.broadcast.ERROR".equals(action)) {
                // Shown whenever a bound service reports an error, without checking which file it
                // concerns.
                if (audioService != null) {
                    showCacheStatus(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Reacts to cache service events for the shown file by updating the status line, the download
     * progress bar and the menu items. It also records the final status and position when a
     * download completes.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // LOADED and DOWNLOADING may change the download menu items.
            if ("com.belrelia.audiobook.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.belrelia.audiobook.extra.FILENAME");
                // Only the two cache files selected by this screen trigger a menu refresh.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast_1585029692_b0689bfa4a_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    String filename = fromUri;
                    if (filename != null && filename.equals(getCurrentFile())) {
                        updateMenuItems();
                    }
                }
            } else if ("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    String filename = fromUri;
                    if (filename != null && filename.equals(getCurrentFile())) {
                        // Hide UI
                        hideDownloadProgress();
                        updateMenuItems();
                        showCacheStatus(CacheItem.CacheStatus.DOWNLOADED);

                        // If the service is on this track, its live position is stored with the
                        // DOWNLOADED status. Otherwise, with pos still -1, only the status is
                        // stored and the saved position is kept.
                        if (cacheService != null && playlist != null) {
                            int pos = -1;
                            if (isCurrentPlaying()) {
                                pos = audioService.getPosition();
                            }

                            // Update any cache we have for this file
                            if (pos != -1) {
                                cacheService.setProgressAndStatus(filename, pos, CacheItem.CacheStatus.DOWNLOADED);
                            } else {
                                cacheService.setStatus(filename, CacheItem.CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.belrelia.audiobook.AudioCache.broadcast.DELETED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    String filename = fromUri;
                    if (filename != null && filename.equals(getCurrentFile())) {
                        // The "deleted" message stays for 4500 ms. After that the status is
                        // recomputed: PLAYING or PAUSED from the audio service, otherwise the
                        // file's cache status, and the menu items are updated.
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            // Replace the "deleted" message with the current status after a while
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            showCacheStatus(CacheItem.CacheStatus.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            showCacheStatus(CacheItem.CacheStatus.PAUSED);
                                        } else if (cacheService != null) {
                                            showCacheStatus(cacheService.getStatus(getCurrentFile()));
                                        }
                                    } else if (cacheService != null) {
                                        showCacheStatus(cacheService.getStatus(getCurrentFile()));
                                    }
                                    updateMenuItems();
                                }
                            }, 4500);
                        }
                        Toast.makeText(Podcast_1585029692_b0689bfa4a_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.belrelia.audiobook.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    String filename = fromUri;
                    if (filename != null && filename.equals(getCurrentFile())) {
                        showCacheStatus(CacheItem.CacheStatus.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("com.belrelia.audiobook.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    String filename = fromUri;
                    if (filename != null && filename.equals(getCurrentFile())) {
                        String errorMessage = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            showCacheStatus(CacheItem.CacheStatus.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String filename = intent.getStringExtra("com.belrelia.audiobook.extra.FILE");
                if (filename != null && filename.length() > 0) {
                    if (filename != null && filename.equals(getCurrentFile())) {
                        String statusName = intent.getStringExtra("com.belrelia.audiobook.extra.STATUS");
                        if (statusName != null) {
                            // statusName must be a CacheStatus name; valueOf throws otherwise.
                            CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusName);
                            showCacheStatus(status);
                            updateMenuItems();
                        }
                    }
                }

            }
        }
    }

    /**
     * Shows the byte progress of the file downloader for the shown file, and restores the status
     * line and menus when a download is cancelled or fails.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.belrelia.audiobook.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    String filename = fromUri;
                    if (filename != null && filename.equals(getCurrentFile())) {
                        long progressBytes = intent.getLongExtra("com.belrelia.audiobook.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.belrelia.audiobook.extra.TOTAL_BYTES", 0);

                        // Update statusText with received bytes and total bytes values
                        if (totalBytes > 0) {
                            setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

                            final int progress = TimeFormatter.toProgressUnits(progressBytes);
                            final int total = TimeFormatter.toProgressUnits(totalBytes);

                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }

                            if (downloadProgress != null) {
                                downloadProgress.setMax(total);
                                downloadProgress.setProgress(progress);
                                downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            setStatusMessage(TimeFormatter.formatByteCount(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                        }

                        updateMenuItems();
                    }
                }
            } else if ("com.belrelia.audiobook.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    String filename = fromUri;
                    if (filename != null && filename.equals(getCurrentFile())) {
                        // Restore UI
                        showCacheStatus(CacheItem.CacheStatus.CANCELLED);

                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            } else if ("com.belrelia.audiobook.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    String filename = fromUri;
                    if (filename != null && filename.equals(getCurrentFile())) {
                        // Restore UI
                        String errorMessage = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            showCacheStatus(CacheItem.CacheStatus.ERROR);
                        }

                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Recomputes the download, cancel and delete items. Each item is changed only when its
     * visibility differs, and the menu is invalidated once if any of them changed. Without the
     * cache service or a playlist, all three are hidden.
     */
    private void updateMenuItems() {
        boolean changed = false;

        if (cacheService != null && playlist != null) {
            String file = getCurrentFile();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean hasTrack = (audioItem != null && audioItem.isRemote());
            boolean isCached = hasTrack ? cacheService.isDownloaded(file) : false;

            if (downloadItem != null) {
                boolean state = downloadItem.isVisible();

                boolean newState = hasTrack && !isCached && canDownload(file);

                if (state != newState) {
                    downloadItem.setVisible(newState);
                    changed = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean state = cancelDownloadItem.isVisible();

                boolean newState = hasTrack && !isCached && isDownloading(file);

                if (state != newState) {
                    cancelDownloadItem.setVisible(newState);
                    changed = true;
                }
            }

            if (deleteItem != null) {
                boolean state = deleteItem.isVisible();

                boolean newState = hasTrack && cacheService.isDownloaded(getCurrentFile());

                if (state != newState) {
                    deleteItem.setVisible(newState);
                    changed = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                changed = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                changed = true;
            }
        }

        if (changed) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Only DOWNLOADING counts; a QUEUED file returns false here. It also returns false when the
     * cache service is not bound.
     */
    private boolean isDownloading(String filename) {
        if (cacheService == null) {
            return false;
        }

        CacheItem.CacheStatus cacheState = cacheService.getStatus(filename);

        return (cacheState == CacheItem.CacheStatus.DOWNLOADING);
    }

    /**
     * Compares the playlist's own current index with the shown one; the service's track index is
     * not consulted.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Used where a queued download should also count, such as the context Cancel entry and the
     * cancel item in onPrepareOptionsMenu.
     */
    private boolean isQueuedOrDownloading(String filename) {
        if (cacheService == null) {
            return false;
        }

        CacheItem.CacheStatus cacheState = cacheService.getStatus(filename);

        return (cacheState == CacheItem.CacheStatus.QUEUED || cacheState == CacheItem.CacheStatus.DOWNLOADING);
    }

    /**
     * True whenever the service holds this playlist, whatever its playback state.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Reuses this screen for a new episode. The playlist manager's current list replaces the field
     * only when it is not null, and an intent without TRACK_INDEX keeps the episode already shown.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist currentPlaylist = Podcast_1585029692_b0689bfa4a_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }

            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                showTrack(index);
            }
        }
    }

    /**
     * Redraws the screen for track index. An index with no item leaves trackIndex and the UI
     * untouched.
     */
    private void showTrack(int index) {
        if (playlist == null) return;

        AudioItem audioItem = playlist.getItem(index);

        if (audioItem != null) {

            trackIndex = index;

            // Update UI
            String title = audioItem.title;
            String description = audioItem.description;

            // The relative span is measured against now at minute resolution with abbreviated
            // units. A date DateParser cannot read is shown as given.
            String friendlyDate = "";
            if (audioItem.date != null && audioItem.date.length() > 0) {
                String slashDate = audioItem.date;

                Date date = DateParser.parse(slashDate);
                Date currentDate = new Date();
                if (date != null) {
                    friendlyDate = DateUtils.getRelativeTimeSpanString(date.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS,
                            DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                } else {
                    // Show the raw date
                    friendlyDate = slashDate;
                }
            }

            TextView titleText = (TextView) findViewById(R.id.title_text);
            if (titleText != null) {
                titleText.setText(title);
            }

            String trackText;

            TextView trackTextView = (TextView) findViewById(R.id.track_text);

            if (trackIndex != -1 && playlist != null) {
                // The index is shown 1-based: trackIndex 0 in a 12-item playlist is passed as 1
                // and 12.
                trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());

                if (trackTextView != null) {
                    trackTextView.setText(trackText);
                    trackTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (trackTextView != null) {
                    trackTextView.setVisibility(View.GONE);
                }
            }

            TextView dateTextView = (TextView) findViewById(R.id.date_text);

            if (friendlyDate != null && friendlyDate.length() > 0) {

                if (dateTextView != null) {
                    dateTextView.setText(friendlyDate);
                    dateTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (dateTextView != null) {
                    dateTextView.setVisibility(View.GONE);
                }
            }

            TextView descriptionText = (TextView) findViewById(R.id.description_text);
            if (descriptionText != null) {
                if (description != null) {
                    descriptionText.setText(description);
                } else {
                    descriptionText.setText(getString(R.string.no_description));
                }
            }

            TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
            View artistLine = (View) findViewById(R.id.artist_line);
            TextView artistText = (TextView) findViewById(R.id.artist_text);

            String artistName = "";
            if (artistName.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(artistName);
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

            updateCacheStatus(audioItem.uri);

            // The download bar stays visible only while this file is DOWNLOADING. Without a cache
            // service the status is NONE, so the bar is hidden.
            if (getCacheStatus(audioItem.uri) != CacheItem.CacheStatus.DOWNLOADING) {
                hideDownloadProgress();
            }
            // The slider maximum is the duration multiplied by 1000, so a duration of 95 gives a
            // maximum of 95000. An item without a duration keeps the previous maximum and total
            // time.
            if (audioItem.duration > 0) {
                String totalTimeString = TimeFormatter.formatSeconds(audioItem.duration);
                setTotalTime(totalTimeString);

                if (getSeekBar() != null) {
                    seekBar.setMax(audioItem.duration * 1000);
                }
            }
            // The stored position is applied after the maximum is set from the duration above.
            restoreSeekPosition(audioItem.uri);

            // The menus and the play or pause state are brought in line with the new trackIndex
            // after the views are filled.
            updateGotoItem();
            updateMenuItems();
            syncPlaybackState();

            getActivityTitleForAnalytics();

            StringBuilder sb = new StringBuilder();
            sb.append("Podcast");
            sb.append(" (");
            sb.append(AppUtils.getActivityName(this, pageId));
            sb.append(")");
        }
    }

    /**
     * The go-to item is visible when the service is bound on this playlist, a track is shown, and
     * the playlist's current index differs from it. The menu is invalidated only when the
     * visibility actually changes.
     */
    private void updateGotoItem() {
        if (gotoCurrentTrackItem == null) return;

        boolean state = gotoCurrentTrackItem.isVisible();

        boolean newState = (audioService != null && trackIndex != -1) &&
                (isPlaylistPlaying() && !isCurrentTrack());

        if (state != newState) {
            gotoCurrentTrackItem.setVisible(newState);
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Looks the view up lazily; onStop clears the field so it is found again after a restart.
     */
    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * The cache status wins unless it is NONE or there is no cache service. For example,
     * DOWNLOADED with PLAYING requested shows DOWNLOADED, while NONE with PLAYING requested shows
     * PLAYING.
     */
    private CacheItem.CacheStatus resolveCacheStatus(String file, CacheItem.CacheStatus status) {
        CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.NONE;
        if (cacheService != null) {
            cacheStatus = cacheService.getStatus(file);
        }
        if (cacheStatus == CacheItem.CacheStatus.NONE) {
            cacheStatus = status;
        }

        return cacheStatus;
    }

    /**
     * Does nothing without the cache service, so the status line keeps its text.
     */
    private void updateCacheStatus(String file) {
        if (cacheService != null) {
            CacheItem.CacheStatus status = cacheService.getStatus(file);
            showCacheStatus(status);
        }
    }

    /**
     * Returns NONE when the cache service is not bound.
     */
    private CacheItem.CacheStatus getCacheStatus(String file) {
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;

        if (cacheService != null) {
            status = cacheService.getStatus(file);
        }

        return status;
    }

    /**
     * STOPPED and READY clear the status line. Every other status shows its own label from
     * getLabel.
     */
    private void showCacheStatus(CacheItem.CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheItem.CacheStatus.STOPPED) {
                statusText.setText("");
            } else if (status == CacheItem.CacheStatus.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    private ProgressBar downloadProgress;

    /**
     * Does nothing when the cache service is not bound, so the slider keeps its current value.
     */
    private void restoreSeekPosition(String file) {
        if (cacheService != null) {
            int cacheSeekPosition = cacheService.getProgress(file);
            // A stored position of 0 or less resets the slider to zero.
            if (cacheSeekPosition > 0 && getSeekBar() != null) {
                seekBar.setProgress(cacheSeekPosition);
                setCurrentTime(TimeFormatter.formatTime(cacheSeekPosition));
            } else {
                resetProgress();
            }
        }
    }

    /**
     * Lazily finds the bar, which the PROGRESS handler shows again.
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
     * Applies the same state handling as a STATE_CHANGED broadcast, but reads the state from the
     * bound service. If the service is not on this playlist and track, the idle UI is shown, with
     * the play button and steady time text.
     */
    private void syncPlaybackState() {
        if (audioService != null) {
            if (!isCurrentPlaying()) {
                setPlayingUi(false);
                stopBlink();
                return;
            }
            // Update button states
            setPlayingUi(audioService.isPlaying());

            AudioService.PlaybackState audioServicePlaybackState = audioService.getState();

            if (audioServicePlaybackState == AudioService.PlaybackState.Playing) {
                updateSeekBar();

                stopBlink();

                String currentFile = getCurrentFile();
                CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;
                status = resolveCacheStatus(currentFile, status);
                showCacheStatus(status);
            } else if (audioServicePlaybackState == AudioService.PlaybackState.Paused) {
                startBlink();
                showCacheStatus(CacheItem.CacheStatus.PAUSED);
            } else if (audioServicePlaybackState == AudioService.PlaybackState.Stopped) {
                resetProgress();

                stopBlink();

                String currentFile = getCurrentFile();
                CacheItem.CacheStatus status = CacheItem.CacheStatus.STOPPED;
                status = resolveCacheStatus(currentFile, status);
                showCacheStatus(status);
            } else if (audioServicePlaybackState == AudioService.PlaybackState.Preparing) {
                stopBlink();

                if (playlist != null) {
                    AudioItem currentAudioItem = playlist.getItem(trackIndex);
                    if (currentAudioItem != null) {
                        if (currentAudioItem.isRemote()) {
                            if (cacheService == null || !cacheService.isDownloaded(currentAudioItem.uri)) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows exactly one of the play and pause buttons. A tap on the surrounding button area does
     * whatever the visible button would do.
     */
    private void setPlayingUi(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        // While playing, the whole area pauses; otherwise it plays.
        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ?
                    pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(playing ?
                    View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(playing ?
                    View.VISIBLE : View.GONE);
        }
    }

    /**
     * Always looks the slider up again. When the service is prepared on this playlist and track,
     * the slider takes the service's duration and live position and starts the one-second refresh
     * if playing. Otherwise it shows the cache's saved position. A new change listener is
     * installed on every call.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null) {
                boolean progressValid = false;

                boolean playlistServicePlaying = playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist());

                if (playlistServicePlaying) {
                    // Progress only applies when the service plays this track
                    if (audioService.currentTrackIndex == trackIndex) {
                        progressValid = true;
                    }
                }

                // Here the maximum comes from the service's duration, where showTrack derived it
                // from the item's duration times 1000.
                if (audioService.isPrepared() && progressValid) {
                    seekBar.setMax(audioService.getDuration());

                    // Set progress to current progress
                    int currentProgress = audioService.getPosition();
                    if (currentProgress > 0) {
                        seekBar.setProgress(currentProgress);
                        setCurrentTime(TimeFormatter.formatTime(currentProgress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    String totalTime = "0:00";

                    if (duration > 0) {
                        totalTime = TimeFormatter.formatTime(duration);
                    }
                    setTotalTime(totalTime);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    // Fall back to the position stored in the cache
                    AudioItem audioItem = null;

                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                    }

                    if (cacheService != null && audioItem != null) {
                        int seek = cacheService.getProgress(audioItem.uri);

                        if (seek > 0) {
                            seekBar.setProgress(seek);
                            setCurrentTime(TimeFormatter.formatTime(seek));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    } else {
                        seekBar.setProgress(0);
                    }
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user are handled. The service seeks only when it is on
                        // this playlist and track, but the time text and the cached position are
                        // updated in every case while the service is bound.
                        if (fromUser) {
                            if (audioService != null) {
                                boolean playlistServicePlaying = playlist != null &&
                                        playlist.isSamePlaylist(audioService.getPlaylist());

                                if (playlistServicePlaying) {
                                    // Only seek the service when it plays this track
                                    if (audioService.currentTrackIndex == trackIndex) {
                                        audioService.seekTo(progress);
                                    }
                                }

                                Podcast_1585029692_b0689bfa4a_Episode.this.setCurrentTime(TimeFormatter.formatTime(progress));

                                // Update any cache we might have for this file
                                if (cacheService != null) {
                                    cacheService.setProgress(getCurrentFile(), progress);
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

                // The pause button shows only if the service is playing this exact track.
                setPlayingUi(audioService.isPlaying() && progressValid);
            }
        }
    }

    /**
     * Zeroes the slider and time text. The stored cache position is left as it is.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Starts the timer whose ticks toggle the current-time visibility.
     */
    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * The timer is stopped only once the time view has been found, and the time is then left
     * visible so a stop never freezes it in its hidden phase.
     */
    private void stopBlink() {
        if (blinkTimer != null) {
            if (currentTimeText != null) {
                blinkTimer.stop();

                currentTimeText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Loads the ad into the same layout used in onCreate when the base activity calls for a
     * delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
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
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Asks the cache service to save before the reference is released, then unbinds both services,
     * unregisters the three receivers, stops the blink and clears the cached views. The audio
     * connection is unbound even if its bind is still pending.
     */
    @Override
    public void onStop() {
        super.onStop();

        AudioCacheService.requestSave(this, cacheService);

        if (audioBound || audioBinding) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
            audioService = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            cacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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
        stopBlink();
        // Clearing these makes the lazy lookups find the views again after the next start.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Delegates to the shared ParentActivityChecker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    /**
     * Parent activity classes are listed in a string-array resource rather than hard-coded.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}
