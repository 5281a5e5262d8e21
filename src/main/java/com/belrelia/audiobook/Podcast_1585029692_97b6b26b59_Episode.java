/*
 * Shows one episode of the current podcast playlist and controls its playback and its offline
 * cache. onStart takes the playlist from the playlist manager and shows the track named by saved
 * state or by the intent. It then binds AudioService and AudioCacheService and registers three
 * local broadcast receivers, and onStop undoes all of that. Button, option-menu and context-menu
 * actions call the bound services directly, or send an intent when the service object is not
 * available. Service broadcasts then update the seek bar, status text, play/pause buttons,
 * download progress and menu visibility, mostly only when the service's playlist and track index
 * match this screen's playlist and trackIndex.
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
 * Podcast episode activity allows playback of episodes in the podcast
 */

public class Podcast_1585029692_97b6b26b59_Episode extends AndromoActivity
{
    // Constants
    private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();

    // Limitations
    private static boolean downloadEnabled = true;

    // Global storage
    int activityId = -1;
    /**
     * Index into playlist of the episode on screen, with -1 meaning none is shown yet. showTrack
     * sets it, and onCreate restores it from the "Track" key. It is the value that the service
     * comparisons in isPlayingCurrentTrack, the receivers and the seek bar code check against
     * audioService.currentTrackIndex.
     */
    private int trackIndex = -1;
    /**
     * Read in onCreateOptionsMenu to decide whether the share item is kept and pinned to the
     * toolbar or removed from the menu.
     */
    private boolean shareEnabled = true;
    /**
     * May be replaced in onServiceConnected by the service's own instance when isSamePlaylist
     * matches. After that, getCurrentIndex here reflects the track the service is on, which
     * isCurrentTrack and updateGotoMenu rely on.
     */
    private Playlist playlist;
    /**
     * Replaced in onStart by the value from PodcastPreferences. The play button and the context
     * Play item pass it to playItem, while the context Stream item always passes STREAM.
     */
    private PlayerType playerMode = PlayerType.STREAM; // Default to stream
    /**
     * The play/pause button area. updateControls points its click listener at pause while playing
     * and at play otherwise.
     */
    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Looked up lazily by setStatusText and setStatusMessage, and cleared in onStop so the next
     * lookup finds the view again.
     */
    private TextView statusText;
    /**
     * Cleared in onStop, which also ends the progressUpdater loop because that runnable does
     * nothing and does not repost when seekBar is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private ProgressBar downloadProgress;
    /**
     * This and the next three menu items are null until onCreateOptionsMenu runs. Every user
     * checks for null, so cache or track updates that arrive before the menu exists change no menu
     * state.
     */
    private MenuItem gotoTrackMenuItem;
    private MenuItem downloadMenuItem;
    private MenuItem cancelDownloadMenuItem;
    private MenuItem deleteMenuItem;
    /**
     * Created with the activity on the UI thread. The DELETED handler uses it to post the delayed
     * status rewrite.
     */
    private final Handler uiHandler = new Handler();

    // Service stuff
    private boolean audioServiceBound; // Set when service is bound
    /**
     * Set before bindService so that a second onStart before onServiceConnected does not bind
     * again. onStop clears it together with audioServiceBound.
     */
    private boolean audioServiceBindRequested; // Helps to avoid duplicate Bind requests
    /**
     * Non-null only between onServiceConnected and onStop or a disconnect. Nearly every method
     * checks it before use and falls back to intents or to the cached state.
     */
    private AudioService audioService;
    /**
     * Same roles as the audio service flags, for AudioCacheService. onStop resets these when
     * cacheServiceBound is set.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBindRequested;
    /**
     * Source of cache status, saved playback positions and download control. Without it the
     * download menus stay hidden and playItem cannot reach remote episodes.
     */
    private AudioCacheService audioCacheService;

    /**
     * Starting tint for the play/pause icons and header texts until applyToolbarColor stores a
     * theme text color or a swatch font color.
     */
    private int toolbarColor = -536870913;
    /**
     * Last swatch passed to onToolbarSwatchReady, used as the background of the controls panel and
     * the episode header.
     */
    private int swatchColor;
    /**
     * One instance of each listener is shared by the buttons and the button area, so
     * updateControls can switch the area's handler without allocating.
     */
    private Podcast_1585029692_97b6b26b59_Episode.PlayClickListener playClickListener = new Podcast_1585029692_97b6b26b59_Episode.PlayClickListener();
    private Podcast_1585029692_97b6b26b59_Episode.PauseClickListener pauseClickListener = new Podcast_1585029692_97b6b26b59_Episode.PauseClickListener();

    // Broadcast receiver to handle broadcasts from AudioService
    private Podcast_1585029692_97b6b26b59_Episode.AudioServiceReceiver audioServiceReceiver;
    /**
     * The three receivers are created and registered in onStart, then unregistered and set to null
     * in onStop. A null field is how onStart knows a fresh receiver is needed.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;
    private Podcast_1585029692_97b6b26b59_Episode.AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Local broadcasts stay inside this process. All three receivers are registered through this
     * manager.
     */
    private LocalBroadcastManager localBroadcastManager;

    // Progress bar tracker
    private Runnable progressUpdater = new Runnable() {

        // Moves the seek bar and time text only when this screen's track is the service's current
        // track of the same playlist, so playback of another episode leaves this bar alone. While
        // the service is playing it reposts itself every 1000 ms. A pause, a stop or a null
        // seekBar ends the loop, and initSeekBar starts it again.
        @Override
        public void run()
        {
            if (seekBar != null && audioService != null)
            {
                if (audioService.isPlaying() || audioService.isPaused())
                {
                    // Update play time
                    boolean update = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            audioService.currentTrackIndex == trackIndex;
                    if (update)
                    {
                        int pos = audioService.getPosition();

                        // A position of zero or less is shown as 0:00 instead of being passed to
                        // the formatter.
                        if (pos > 0)
                        {
                            seekBar.setProgress(pos);
                            setCurrentTime(TimeFormatter.formatTime(pos));
                        }
                        else
                        {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }

                // The repost depends only on isPlaying, so a paused service lets the loop lapse
                // until a Playing broadcast calls initSeekBar again.
                if (audioService.isPlaying())
                {
                    // Call this routine again in 1 second
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    /**
     * Toggled on each blink tick, so currentTimeText alternates between visible and invisible
     * while paused. stopBlinking forces it back to visible.
     */
    private boolean blinkVisible;
    /**
     * BlinkTimer runs this runnable repeatedly between start() and stop(). The runnable is a no-op
     * until the current time view has been looked up.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run()
        {
            if (currentTimeText != null)
            {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible; // Toggle for next time
            }
        }
    });

    /**
     * Called when activity is first created
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1585029692_97b6b26b59_activity_title);

        // This activity instantiates the audio playback controls
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is null when the layout has no such view or when it was already replaced by an
        // earlier inflate. In that case the controls are not inflated again.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.episode_controls);
            // With NO_ID the inflated view keeps the id given in its own layout, instead of taking
            // the stub's id.
            stub.setInflatedId(ViewStub.NO_ID);
            final View inflatedView = stub.inflate();
            if (inflatedView == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Register view context menus
        if (playButton == null)
        {
            // The buttons come from the inflated controls, so the lookup must follow the stub
            // inflation above. A null here skips the listener and the context menu for that
            // button.
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            // Registering the buttons and the button area makes a long press on them open the menu
            // built in onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null)
        {
            registerForContextMenu(buttonsView);
        }

        if (activityId == -1)
        {
            // Resolved once per instance from the podcast class name. showTrack uses it when
            // building the activity name.
            activityId = AppUtils.getActivityId(this, "com.belrelia.audiobook.Podcast_1585029692_97b6b26b59");
        }

        if (savedInstanceState != null)
        {
            // Restores the index saved by onSaveInstanceState. While playlist is still null, the
            // track is shown later by onStart, which also reads trackIndex.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1)
            {
                showTrack(trackIndex);
            }
        }
        // The intent's TRACK_INDEX is used here only when a playlist is already present and no
        // index was restored. Otherwise onStart reads the same extra.
        if (playlist != null && trackIndex == -1)
        {
            Intent intent = getIntent();
            if (intent != null)
            {
                int idx = intent.getIntExtra("TRACK_INDEX", -1);
                // The manager's current playlist replaces the field before showing the track.
                // showTrack ignores -1 or any index for which getItem gives null.
                playlist = Podcast_1585029692_97b6b26b59_PlaylistManager.getCurrentPlaylist();
                showTrack(idx);
            }
        }

        // Fills the content ad slot. onDelayedAdLoad repeats this for ads that arrive later.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Ensure device volume controls music stream when this activity is focused
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 means no color was supplied, so applyToolbarColor uses the text color of the theme's
        // toolbar_theme.
        applyToolbarColor(-1);
    }

    /**
     * Creates a context (long-press) menu
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);

        // A null menu gets no header and no items.
        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Items are added only once both the cache service and a playlist exist. Before the cache
        // service connects, a long press shows just the header.
        if (audioCacheService != null && playlist != null)
        {
            // Single track menu items
            AudioItem item = playlist.getItem(trackIndex);
            // There are three branches. The first is for a remote episode not yet downloaded
            // (download, cancel, stream, pause, stop). The second is for no audio service (play
            // only). The third is for a downloaded or local episode with the service bound (play,
            // pause, stop).
            if (item != null && item.isRemote() && !audioCacheService.isDownloaded(getCurrentFileUri()))
            {
                // Allow download and play if enabled and track isn't already downloading or downloaded
                if (downloadEnabled && isDownloadable(getCurrentFileUri()))
                {
                    // Both download entries need downloadEnabled and isDownloadable, which rules
                    // out QUEUED, DOWNLOADING, DOWNLOADED and PLAYING.
                    addMenuItem(menu, CONTEXT_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download);
                }

                // Cancel appears while the cache status is QUEUED or DOWNLOADING.
                if (isQueuedOrDownloading(getCurrentFileUri()))
                {
                    addMenuItem(menu, CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }

                CacheItem.CacheStatus status = getCacheStatus(getCurrentFileUri());
                // Stream is hidden while the file is already streaming, downloading, downloaded,
                // playing or paused. A status such as NONE or CANCELLED leaves it offered.
                boolean isStreamable = status != CacheItem.CacheStatus.STREAMING &&
                        status != CacheItem.CacheStatus.DOWNLOADING &&
                        status != CacheItem.CacheStatus.DOWNLOADED &&
                        status != CacheItem.CacheStatus.PLAYING &&
                        status != CacheItem.CacheStatus.PAUSED;
                if (isStreamable)
                {
                    addMenuItem(menu, CONTEXT_MENU_ONLINE_PLAY, R.string.audio_context_menu_stream);
                }

                // Pause needs this track to be the service's current track and actually playing.
                // Stop below also accepts a paused service.
                if (isPlayingCurrentTrack() && audioService.isPlaying())
                {
                    addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
                }

                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                {
                    addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
                }
            }
            else if (audioService == null)
            {
                //---------------------------------------------------------------
                // Cached file menu items
                //---------------------------------------------------------------
                if (!isPlayingCurrentTrack() || !audioService.isPlaying())
                {
                    // With no audio service, isPlayingCurrentTrack() is false, so this condition
                    // short-circuits before audioService is dereferenced and Play is added.
                    addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
                }
            }
            else
            {
                // Play is offered unless this very track is playing, which covers a paused track,
                // another track, or a stopped service.
                if (!isPlayingCurrentTrack() || !audioService.isPlaying())
                {
                    addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
                }

                if (isPlayingCurrentTrack() && audioService.isPlaying())
                {
                    addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
                }

                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                {
                    addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
                }
            }

            // The following menu items apply to both streaming and cached playback

            if (seekBar != null)
            {
                // Rewind is offered only when the seek bar is past zero. The bar may show a saved
                // position rather than live playback.
                int position = seekBar.getProgress();
                if (position > 0)
                {
                    addMenuItem(menu, CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
                }
            }

            // Delete depends only on the downloaded state, so it can appear in any of the branches
            // above.
            if (audioCacheService.isDownloaded(getCurrentFileUri()))
            {
                addMenuItem(menu, CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Handles menu item context (long-press) selections
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent;

        // Handled ids fall through to the shared return true. Unknown ids go to the superclass.
        switch (item.getItemId())
        {
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                // Without a playlist or track item there is nothing to build a play intent for,
                // but the selection still counts as handled.
                if (playlist == null)
                    return true;

                AudioItem trackItem = playlist.getItem(trackIndex);
                if (trackItem == null)
                    return true;

                // A fresh request code keeps this PendingIntent from matching one built earlier
                // for another track.
                int requestCode = IdGenerator.next();
                // The pending intent is handed to the cache service as the autoplay action, so the
                // episode can start once its download ends.
                PendingIntent autoPlayIntent = Podcast_1585029692_97b6b26b59.buildPlayPendingIntent(
                        this, playlist, trackIndex, trackItem.title, requestCode);

                if (audioCacheService != null)
                {
                    // The bound call and the intent fallback carry the same URI and autoplay
                    // pending intent.
                    audioCacheService.download(getCurrentFileUri(), false, true, autoPlayIntent);
                }
                else
                {
                    // Note: using intent-based service control since the service object is not available
                    intent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    // The FROM_URI, AUTOPLAY and AUTOPLAY_INTENT extras mirror the arguments of
                    // the bound download call.
                    intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", true);
                    intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    startService(intent);
                }
                getActivityTitleForAnalytics();
                break;

            // Plain download. The intent fallback sets AUTOPLAY to false.
            case CONTEXT_MENU_DOWNLOAD:
                if (audioCacheService != null)
                {
                    audioCacheService.download(getCurrentFileUri(), false);
                }
                else
                {
                    // Note: using intent-based service control since the service object is not available
                    intent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;

            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                // Cancel goes only through the bound service, so without it the selection has no
                // effect.
                if (audioCacheService != null)
                {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                break;

            // Delete uses the bound service or a DELETE intent. The DELETED broadcast later
            // updates the status and menus.
            case CONTEXT_MENU_DELETE:
                if (audioCacheService != null)
                {
                    audioCacheService.deleteCache(getCurrentFileUri());
                }
                else
                {
                    // Note: using intent-based service control since the service object is not available
                    intent = new Intent("com.belrelia.audiobook.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                break;

            case CONTEXT_MENU_ONLINE_PLAY:
                // Forces streaming whatever the preference is, unlike CONTEXT_MENU_PLAY, which
                // uses playerMode.
                playItem(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                break;

            case CONTEXT_MENU_PLAY:
                playItem(playerMode);
                getActivityTitleForAnalytics();
                break;

            case CONTEXT_MENU_PAUSE:
                // Pause is sent only when this screen's track is the one the service is on.
                // pausePlayback checks the same condition again.
                if (isPlayingCurrentTrack())
                {
                    pausePlayback();
                }
                break;

            case CONTEXT_MENU_REWIND:
                // isPlaylistActive compares playlists only, so this seeks whatever track the
                // service is on. The zero position is stored for the playlist's current item. The
                // seek bar is reset only when that item is the track on screen.
                if (isPlaylistActive())
                {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                        {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingCurrentTrack())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;

            case CONTEXT_MENU_STOP:
                // Stop is sent as an intent to AudioService. The screen changes when the
                // STATE_CHANGED broadcast comes back.
                if (isPlaylistActive())
                {
                    intent = new Intent("com.belrelia.audiobook.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * This is called when the activity is sent a new intent
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        if (intent != null)
        {
            // setIntent makes later getIntent calls, such as the one in onStart, see this newer
            // intent.
            setIntent(intent);

            // A null playlist from the manager keeps the current one rather than clearing it.
            Playlist newPlaylist = Podcast_1585029692_97b6b26b59_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
            {
                playlist = newPlaylist;
            }

            // Without a TRACK_INDEX extra the shown track stays as it was.
            int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (newTrackIndex != -1)
            {
                showTrack(newTrackIndex);
            }
        }
    }

    // Creates the menu items
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // Keeps references to the items that onPrepareOptionsMenu, updateGotoMenu and
        // updateCacheMenus show or hide.
        gotoTrackMenuItem = menu.findItem(R.id.goto_current_track);
        downloadMenuItem = menu.findItem(R.id.download);
        cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
        deleteMenuItem = menu.findItem(R.id.delete);

        // Show the share menu item
        if (shareEnabled)
        {
            // Pins the share item to the toolbar with the share icon when sharing is enabled.
            // Otherwise the item is removed from the menu entirely.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The superclass variant receives the inflater and the menu so it can add its own items.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    // Prepares the menu items for display
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (gotoTrackMenuItem != null)
        {
            // The goto item is visible when the service holds this playlist, the playlist has a
            // current index, and that index differs from the track on screen. For example, with
            // track 2 playing and track 5 on screen, it is visible.
            if (playlist != null && audioService != null)
            {
                boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIdx = playlist.getCurrentIndex();
                gotoTrackMenuItem.setVisible(playlistActive && currentTrackIdx != -1 && currentTrackIdx != trackIndex);
            }
            else
            {
                gotoTrackMenuItem.setVisible(false);
            }
        }

        // cacheable means remote and not yet downloaded. For a remote episode in QUEUED, download
        // is hidden because isDownloadable is false, while cancel is shown.
        if (downloadEnabled && audioCacheService != null && playlist != null)
        {
            String fromUri = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean cacheable = item != null && item.isRemote() && !audioCacheService.isDownloaded(fromUri);

            if (downloadMenuItem != null)
            {
                downloadMenuItem.setVisible(cacheable && isDownloadable(fromUri));
            }

            if (cancelDownloadMenuItem != null)
            {
                cancelDownloadMenuItem.setVisible(cacheable && isQueuedOrDownloading(fromUri));
            }

            if (deleteMenuItem != null)
            {
                deleteMenuItem.setVisible(audioCacheService.isDownloaded(getCurrentFileUri()));
            }
        }
        else
        {
            if (downloadMenuItem != null)
            {
                downloadMenuItem.setVisible(false);
            }

            if (cancelDownloadMenuItem != null)
            {
                cancelDownloadMenuItem.setVisible(false);
            }

            if (deleteMenuItem != null)
            {
                deleteMenuItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // Handles the menu item selections
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Cases that touch only services or toolbar state break to the final return true. The
        // others return directly.
        Intent intent;

        // Handle item selection
        switch (item.getItemId())
        {
            case R.id.preferences:
                // After the preferences screen returns, onStart reads the player type again, so a
                // changed mode applies to the next play.
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            case R.id.stop:
                // Stop is sent only when the service holds this playlist, whichever of its tracks
                // is playing.
                if (isPlaylistActive())
                {
                    intent = new Intent("com.belrelia.audiobook.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case R.id.goto_current_track:
                if (playlist != null)
                {
                    // Jumps to the playlist's current index. -1 means nothing is current, so a
                    // toast explains instead.
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1)
                    {
                        showTrack(currentTrack);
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

            case R.id.rewind:
                // Unlike the context rewind, this one requires that the track on screen is the
                // service's current track.
                if (isPlayingCurrentTrack())
                {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null)
                    {
                        AudioItem cacheItem = playlist.getCurrentItem();
                        if (cacheItem != null)
                        {
                            // The saved position is zeroed so a later play or restoreProgress does
                            // not jump back to the old spot.
                            audioCacheService.setProgress(cacheItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null)
                    {
                        if (isPlayingCurrentTrack())
                        {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;

            case R.id.download:
                if (audioCacheService != null)
                {
                    // Same bound and intent paths as the context Download item, without autoplay.
                    audioCacheService.download(getCurrentFileUri(), false);
                }
                else
                {
                    // Note: using intent-based service control since the service object is not available
                    intent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;

            case R.id.cancel_download:
                if (audioCacheService != null)
                {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                break;

            case R.id.delete:
                if (audioCacheService != null)
                {
                    audioCacheService.deleteCache(getCurrentFileUri());
                }
                else
                {
                    // Note: using intent-based service control since the service object is not available
                    intent = new Intent("com.belrelia.audiobook.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                break;

            case R.id.share:
                // The shared line is "title (artist, album, date) uri", with the missing parts
                // left out. For example, title "Ep 5", artist "A", no album and a parseable date
                // give "Ep 5 (A, <formatted date>) <uri>".
                String shareText = "";
                String titleText = getTitle().toString();
                if (playlist != null)
                {
                    AudioItem shareItem = playlist.getItem(trackIndex);
                    if (shareItem != null)
                    {
                        String info;

                        String title = shareItem.title;
                        String artist = shareItem.artist;
                        String album = shareItem.album;
                        String date = shareItem.date;
                        // A null or empty value counts as absent. When all three are absent, the
                        // title is used with no parentheses.
                        boolean haveArtist = (artist != null && artist.length() > 0);
                        boolean haveAlbum = (album != null && album.length() > 0);
                        boolean haveDate = (date != null && date.length() > 0);
                        if (haveArtist || haveAlbum || haveDate)
                        {
                            info = title + " (";
                            if (haveArtist)
                            {
                                info += artist;
                                if (haveAlbum)
                                {
                                    info += ", " + album;
                                }

                                if (haveDate)
                                {
                                    // A date that DateParser cannot parse is left out of the line
                                    // instead of being shown raw.
                                    Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null)
                                    {
                                        info += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else if (haveAlbum)
                            {
                                info += album;
                                if (haveDate)
                                {
                                    Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null)
                                    {
                                        info += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else if (haveDate)
                            {
                                Date parsedDate = DateParser.parse(date);
                                if (parsedDate != null)
                                {
                                    info += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            info += ")";
                            title = info;
                        }

                        info = title + " ";
                        shareText = info + shareItem.uri;
                    }
                    // With a playlist, titleText is replaced by shareText. Without one, the
                    // activity title is shared.
                    titleText = shareText;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The text goes into the listening_to string and is sent as plain text through the
                // system share chooser.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, titleText));
                startActivity(intent);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    private boolean isPlaylistActive()
    {
        // Checks only that the service holds this playlist. isPlayingCurrentTrack additionally
        // requires the track index to match.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast_1585029692_97b6b26b59_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // Label used by the analytics base class for this screen type.
        return "Podcast Episode";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int fontColor)
    {
        // A swatch of -1 means none was extracted, so the backgrounds stay as they are while the
        // font color is still applied.
        if (swatchColor != -1)
        {
            this.swatchColor = swatchColor;

            // The same swatch paints both the controls panel and the header so they match the
            // toolbar.
            LinearLayout panel = (LinearLayout) findViewById(R.id.music_controls);
            if (panel != null)
            {
                panel.setBackgroundColor(this.swatchColor);
            }

            panel = (LinearLayout) findViewById(R.id.episode_header);
            if (panel != null)
            {
                panel.setBackgroundColor(this.swatchColor);
            }
        }

        applyToolbarColor(fontColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    private void applyToolbarColor(int toolbarItemColor)
    {
        // For -1, the text color comes from the theme named by toolbar_theme. When that attribute
        // resolves to 0, toolbarColor keeps its previous value.
        if (toolbarItemColor == -1)
        {
            // No color specified.  Fetch default value based on theme
            int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                Context themedContext = ThemeUtils.getThemedContext(this, themeId);
                toolbarItemColor = ThemeUtils.getTextColor(themedContext);
                toolbarColor = toolbarItemColor;
            }
        }
        else
        {
            toolbarColor = toolbarItemColor;
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            // SRC_IN replaces the icon's color with toolbarColor while keeping the icon's shape
            // and alpha.
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(toolbarColor);
        }

        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null)
        {
            textView.setTextColor(toolbarColor);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(toolbarColor);
        }

        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null)
        {
            textView.setTextColor(toolbarColor);
        }

        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null)
        {
            textView.setTextColor(toolbarColor);
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Tries the ad slot again for ads that were not ready during onCreate.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onBackPressed()
    {
        // finish() runs before the default back handling.
        finish();
        super.onBackPressed();
    }

    /**
     * Saves information to restore state of activity
     */
    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        // Saved under "Track", the key onCreate reads back.
        state.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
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

    /**
     * Called when activity is being stopped
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Asks AudioCacheService to save, passing the bound instance before the reference is
        // cleared below.
        AudioCacheService.requestSave(this, audioCacheService);

        // Unbinding also runs when only a bind was requested, which cancels a connection still
        // pending.
        if (audioServiceBound || audioServiceBindRequested)
        {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBindRequested = false;
            audioService = null;
        }

        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBindRequested = false;
            audioCacheService = null;
        }

        // Receivers are unregistered and nulled so that onStart registers new ones and no
        // broadcast reaches a stopped screen.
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
        stopBlinking();
        // Both views are looked up again lazily. A null seekBar also ends progressUpdater on its
        // next tick.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Parent reachability is checked with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Reconciles the service's playlist with this screen's playlist on connect. It then sets up
     * the seek bar and shows the paused state if this track is paused.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Called when connection is made or restored
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference that can yield null. In that case audioServiceBound
            // stays false and nothing is set up.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            if (audioService == null) // Can rarely happen
            {
                return;
            }
            else
            {
                audioServiceBound = true;

                // Initialize seek bar display
                initSeekBar();

                boolean isUnknownPlaylist = (playlist == null);
                if (!isUnknownPlaylist)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // If the service has no tracks, it takes this playlist with player type 2 (the
                    // playlist player).
                    if (servicePlaylist == null || servicePlaylist.size() == 0)
                    {
                        // If empty, just set to current playlist (2 = playlist player)
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    else if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // Same playlist, so use the service's copy
                        playlist = servicePlaylist;
                    }
                    else if (servicePlaylist.state != AudioService.PlaybackState.Preparing &&
                            servicePlaylist.state != AudioService.PlaybackState.Playing &&
                            servicePlaylist.state != AudioService.PlaybackState.Paused)
                    {
                        // Use current playlist since existing one is not active
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // Invalidating makes onPrepareOptionsMenu recompute the goto and cache items
                    // against the new service.
                    supportInvalidateOptionsMenu(); // Update menu

                    // If the service is paused on this track, the blink shows the paused state
                    // right after reconnecting.
                    if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
                            audioService.state == AudioService.PlaybackState.Paused)
                    {
                        // If service state is 'paused', then show status of this track as 'paused'
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null && item.isSameAs(audioService.getCurrentItem()))
                        {
                            startBlinking();
                        }
                    }
                }
                else
                {
                    // No playlist yet, so take the service's playlist if it belongs to this activity
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // With no playlist of its own, the screen adopts the service's playlist if it
                    // is a playlist-player list owned by this activity class or its podcast. It
                    // then shows the service's current track.
                    if (servicePlaylist != null && servicePlaylist.size() > 0)
                    {
                        if (audioService.getPlayerType() == 2)
                        {
                            String className = Podcast_1585029692_97b6b26b59_Episode.this.getClass().getName();
                            if (className.equals(servicePlaylist.activityClassName) ||
                                    className.contains(servicePlaylist.ownerName))
                            {
                                playlist = servicePlaylist;
                                showTrack(playlist.getCurrentIndex());
                            }
                        }
                    }
                }
            }
        }

        // Called when connection is lost
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the reference so later calls take their service-absent paths until the next
            // connection.
            audioServiceBound = false;
            audioService = null;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Called when connection is made or restored
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // On connect, loads the cache files, shows the cache status of the track on screen and
            // restores its saved position. It then updates the cache menus.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            if (audioCacheService != null)
            {
                // Load data files
                audioCacheService.mergeAndDelete("audio_cache.dat");
                audioCacheService.selectCache("Podcast_1585029692_97b6b26b59_cache.dat");

                // Update status for currently selected track
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        updateStatusFor(item.uri);

                        // The saved position is restored only when the service is not on this
                        // track. When it is, the live position from initSeekBar and
                        // progressUpdater takes precedence.
                        boolean update = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                audioService.currentTrackIndex == trackIndex;
                        if (!update)
                        {
                            restoreProgress(item.uri);
                        }
                    }

                    updateCacheMenus();
                }
            }
        }

        // Called when connection is lost
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    // Sets up the seek bar from the playing service or from the saved position
    private void initSeekBar()
    {
        // Looked up again on each call, since onStop clears the field. Without a bound audio
        // service the method stops after the lookup.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null)
        {
            // Live values are used only when the service is prepared on this very track. Otherwise
            // the cache's saved position fills the bar.
            boolean update = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    audioService.currentTrackIndex == trackIndex;
            if (audioService.isPrepared() && update)
            {
                // The maximum is set before the progress, because SeekBar clamps progress to its
                // current maximum.
                seekBar.setMax(audioService.getDuration());
                int pos = audioService.getPosition();
                if (pos > 0)
                {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.formatTime(pos));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                // Get total time
                int duration = audioService.getDuration();
                setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");

                // Starts the once-a-second progress loop. progressUpdater reposts itself while
                // playback continues.
                if (audioService.isPlaying())
                {
                    // Update progress in 1 second
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
                if (audioCacheService != null && item != null)
                {
                    // For an episode that is not live, the bar shows where listening last stopped.
                    // Zero or no record resets it to 0:00.
                    int pos = audioCacheService.getProgress(item.uri);
                    if (pos > 0)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.formatTime(pos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
            }

            //-----------------------------------------
            // Set listener for seekbar position change
            //-----------------------------------------

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                public void onStopTrackingTouch(SeekBar seekBar) {

                }

                // Only user drags act. The service seeks only when it is on this track. The saved
                // position is always written, so a later playItem starts there through SEEK_TO.
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean update = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                        if (update) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(TimeFormatter.formatTime(progress));

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentFileUri(), progress);
                        }
                    }
                }
            });

            // Update the play/pause buttons
            updateControls(audioService.isPlaying() && update);
        }
    }

    private void setTotalTime(String text)
    {
        // Looked up on first use and cached in the field.
        if (totalTimeText == null)
        {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeText != null)
        {
            totalTimeText.setText(text);
        }
    }

    private void setCurrentTime(String text)
    {
        // Looked up on first use. The blinker and stopBlinking also depend on this field being
        // set.
        if (currentTimeText == null)
        {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeText != null)
        {
            currentTimeText.setText(text);
        }
    }

    private SeekBar getSeekBar()
    {
        // Lazy lookup that is reused by callers which then use the field directly.
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    private void updateGotoMenu()
    {
        if (gotoTrackMenuItem != null)
        {
            boolean visible = gotoTrackMenuItem.isVisible();

            // Shows the goto item when the service holds this playlist and its current track is
            // not the one on screen. The menu is invalidated only when visibility actually
            // changes.
            boolean show = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
            if (visible != show)
            {
                gotoTrackMenuItem.setVisible(show);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private boolean isCurrentTrack()
    {
        // Compares the playlist's own current index, which the service updates once
        // onServiceConnected has adopted its copy.
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private void updateStatusFor(String uri)
    {
        // Without the cache service the status text is left unchanged.
        if (audioCacheService != null)
        {
            CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
            setStatusText(status);
        }
    }

    /**
     * Shows track newTrack and brings the status, seek bar, menus and play state in line with it.
     * It returns early on a null playlist or a missing item, leaving trackIndex unchanged.
     */
    private void showTrack(int newTrack)
    {
        // Preconditions
        if (playlist == null)
            return;

        AudioItem item = playlist.getItem(newTrack);
        if (item == null)
            return;

        TextView textView;
        // Set before any lookups below, because getCurrentFileUri, restoreProgress and
        // syncPlaybackState all read trackIndex.
        trackIndex = newTrack;

        // Update track title
        String title = item.title;
        String description = item.description;

        String pubDate = "";
        if (item.date != null && item.date.length() > 0)
        {
            // A parseable date is shown relative to now, with abbreviated month and units. An
            // unparseable date is shown as the raw string.
            Date date = DateParser.parse(item.date);
            Date currentDate = new Date();
            if (date != null)
            {
                pubDate = DateUtils.getRelativeTimeSpanString(date.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            }
            else
            {
                pubDate = item.date;
            }
        }

        String artist = "";

        //-------------------
        //Update the header
        //-------------------

        textView = (TextView) findViewById(R.id.title_text);
        if (textView != null)
        {
            textView.setText(title);
        }

        textView = (TextView) findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null)
        {
            // The position is one-based. For example, trackIndex 0 in a 12-item playlist passes 1
            // and 12 to x_of_y.
            String tractStatus = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (textView != null)
            {
                textView.setText(tractStatus);
                textView.setVisibility(View.VISIBLE);
            }
        }
        else if (textView != null)
        {
            textView.setVisibility(View.GONE);
        }

        textView = (TextView) findViewById(R.id.date_text);
        if (pubDate != null && pubDate.length() > 0)
        {
            if (textView != null)
            {
                textView.setText(pubDate);
                textView.setVisibility(View.VISIBLE);
            }
        }
        else if (textView != null)
        {
            textView.setVisibility(View.GONE);
        }

        //------------
        //Update body
        //------------

        textView = (TextView) findViewById(R.id.description_text);
        if (textView != null)
        {
            // A null description shows the no_description string. An empty string is shown as is.
            textView.setText(description == null ? getString(R.string.no_description) : description);
        }

        TextView headingView = (TextView) findViewById(R.id.artist_heading);
        View lineView = findViewById(R.id.artist_line);
        textView = (TextView) findViewById(R.id.artist_text);
        if (artist.length() > 0)
        {
            if (headingView != null)
            {
                headingView.setVisibility(View.VISIBLE);
            }

            if (lineView != null)
            {
                lineView.setVisibility(View.VISIBLE);
            }

            if (textView != null)
            {
                textView.setText(artist);
                textView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (headingView != null)
            {
                headingView.setVisibility(View.GONE);
            }

            if (lineView != null)
            {
                lineView.setVisibility(View.GONE);
            }

            if (textView != null)
            {
                textView.setVisibility(View.GONE);
            }
        }

        updateStatusFor(item.uri);
        CacheItem.CacheStatus status = getCacheStatus(item.uri);
        // The download bar stays visible only while DOWNLOADING. The PROGRESS broadcast shows it
        // again as bytes arrive.
        if (status != CacheItem.CacheStatus.DOWNLOADING)
        {
            hideDownloadProgress();
        }

        // The maximum is item.duration × 1000, so a duration of 1800 gives a max of 1800000. It is
        // set before restoreProgress so the saved position is not clamped by an older, smaller
        // maximum.
        if (item.duration > 0)
        {
            setTotalTime(TimeFormatter.formatSeconds(item.duration));

            if (getSeekBar() != null)
            {
                seekBar.setMax(item.duration * 1000);
            }
        }
        // The saved position is applied once the maximum is set. A zero position resets the
        // seek bar to zero.
        restoreProgress(item.uri);

        // These follow the track change so the menus and play/pause controls refer to the new
        // trackIndex.
        updateGotoMenu();
        updateCacheMenus();
        syncPlaybackState();

        getActivityTitleForAnalytics();
        new StringBuilder("Podcast (").append(AppUtils.getActivityName(this, activityId)).append(")");
    }

    /**
     * Shows the saved position for uri, or zero. Nothing happens without the cache service.
     */
    private void restoreProgress(String uri)
    {
        // Runs only with the cache service. A saved position of 0 or less resets the bar to zero.
        if (audioCacheService != null)
        {
            int seekPos = audioCacheService.getProgress(uri);
            // When the seek bar cannot be found, resetSeekBar still resets the time text to 0:00.
            if (seekPos > 0 && getSeekBar() != null)
            {
                seekBar.setProgress(seekPos);
                setCurrentTime(TimeFormatter.formatTime(seekPos));
            }
            else
            {
                resetSeekBar();
            }
        }
    }

    private void hideDownloadProgress()
    {
        // Looked up lazily and kept. The FileDownloader PROGRESS handler fills the same field.
        if (downloadProgress == null)
        {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }

        if (downloadProgress != null)
        {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    private boolean isCurrentFile(String uri)
    {
        // A null or empty uri never matches, so broadcasts without a file are ignored. With no
        // track shown, getCurrentFileUri returns "" and nothing matches.
        return uri != null && uri.length() > 0 &&
                uri.equals(getCurrentFileUri());
    }

    private String getCurrentFileUri()
    {
        // Returns "" when there is no playlist or the index has no item. Callers compare against
        // it, so an empty value matches no broadcast.
        String url = "";
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                url = item.uri;
            }
        }

        return url;
    }

    /**
     * Sets the text in the audio status field
     * @param status The status to display
     */
    private void setStatusText(CacheItem.CacheStatus status)
    {
        if (statusText == null)
        {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null)
        {
            // STOPPED and READY clear the status line. Other statuses show their own label.
            if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY)
            {
                statusText.setText("");
            }
            else
            {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    private void setStatusMessage(String message)
    {
        if (statusText == null)
        {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null)
        {
            // Shows free text, such as buffering, error or download progress, instead of a status
            // label.
            statusText.setText(message);
        }
    }

    /**
     * Shows the play or the pause button and sets the click handler of the button area.
     *
     * @param playing If true, then the current track is playing
     */
    private void updateControls(boolean playing)
    {
        // The views are looked up lazily because this can run from service callbacks before or
        // after onCreate's lookups.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null)
        {
            // While playing, a tap anywhere in the button area pauses. Otherwise it plays.
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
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

    // Brings the controls and status in line with the current state of the audio service
    private void syncPlaybackState()
    {
        // Mirrors the STATE_CHANGED handling but reads the state from the bound service. showTrack
        // uses it to show the right controls right away. If the service is on another track, it
        // shows play and stops the blink.
        if (audioService != null)
        {
            if (!isPlayingCurrentTrack())
            {
                updateControls(false);
                stopBlinking();
                return;
            }
            updateControls(audioService.isPlaying());
            AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Playing)
            {
                initSeekBar();
                stopBlinking();
                // resolveStatus prefers the cache's own status, such as DOWNLOADED or STREAMING,
                // and uses PLAYING only when the cache reports NONE.
                setStatusText(resolveStatus(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING));
            }
            else if (state == AudioService.PlaybackState.Paused)
            {
                startBlinking();
                setStatusText(CacheItem.CacheStatus.PAUSED);
            }
            else if (state == AudioService.PlaybackState.Stopped)
            {
                resetSeekBar();
                stopBlinking();
                setStatusText(resolveStatus(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED));
            }
            else if (state == AudioService.PlaybackState.Preparing)
            {
                stopBlinking();

                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    // Buffering is shown only for a remote file not yet downloaded. A downloaded
                    // or local file prepares without the message.
                    if (item != null && item.isRemote() &&
                            (audioCacheService == null || !audioCacheService.isDownloaded(item.uri)))
                    {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    @Override
    public void onStart()
    {
        // Shows the track, binds both services and registers the receivers. It ends with
        // initSeekBar, which does little until the audio service has connected and calls it again.
        super.onStart();

        if (playlist == null)
        {
            // An existing playlist is kept, for example one adopted from the service before a stop
            // and restart.
            playlist = Podcast_1585029692_97b6b26b59_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null)
        {
            // A known index wins over the intent. The intent is consulted only while trackIndex is
            // still -1.
            if (trackIndex != -1)
            {
                showTrack(trackIndex);
            }
            else
            {
                Intent intent = getIntent();
                if (intent != null)
                {
                    int idx = intent.getIntExtra("TRACK_INDEX", -1);
                    if (idx != -1)
                    {
                        showTrack(idx);
                    }
                }
            }
        }

        // Read on every start, so a change made in PodcastPreferences applies on return.
        playerMode = PodcastPreferences.getPlayerType(this);

        //////////////////////////////////////////////////////////////////////////
        // Establish two-way connection with our AudioService using binding model
        //////////////////////////////////////////////////////////////////////////

        if (!audioServiceBound && !audioServiceBindRequested)
        {
            audioServiceBindRequested = true;

            // Establish a connection with the service. When a connection is established,
            // our onServiceConnected() handler will be called.
            Intent intent = new Intent("com.belrelia.audiobook.audio.action.START", null, getApplicationContext(), AudioService.class);
            // Asks the service for player type 2, the playlist player that onServiceConnected and
            // the receivers compare against.
            intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        ///////////////////////////////////////////////////////////////////////////////////////////
        // Establish two-way connection with our AudioCacheService using binding model
        ///////////////////////////////////////////////////////////////////////////////////////////

        if (!cacheServiceBound && !cacheServiceBindRequested)
        {
            // The cache service is started as well as bound, so it keeps running for downloads
            // after onStop unbinds it.
            cacheServiceBindRequested = true;

            Intent intent = new Intent("com.belrelia.audiobook.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            // BIND_NOT_FOREGROUND keeps this binding from raising the service to foreground
            // scheduling priority.
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_NOT_FOREGROUND);
        }
        else if (cacheServiceBound && audioCacheService != null)
        {
            // Load data files
            audioCacheService.mergeAndDelete("audio_cache.dat");
            // Reloads the cache files when the service stayed bound across a stop and restart.
            audioCacheService.selectCache("Podcast_1585029692_97b6b26b59_cache.dat");
        }

        // Create a new receiver to handle data coming back from our AudioService
        if (audioServiceReceiver == null)
        {
            // Service state, text, position, track and error broadcasts all go to
            // AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.belrelia.audiobook.broadcast.STATE_CHANGED");
            filter.addAction("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belrelia.audiobook.broadcast.POSITION_CHANGED");
            filter.addAction("com.belrelia.audiobook.broadcast.TRACK_CHANGED");
            filter.addAction("com.belrelia.audiobook.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Podcast_1585029692_97b6b26b59_Episode.AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        /////////////////////////////////////////////////////////
        // Create a receiver to listen for download broadcasts //
        /////////////////////////////////////////////////////////

        if (fileDownloaderReceiver == null)
        {
            // Download progress, completion, cancel and error broadcasts from the file downloader.
            IntentFilter filter = new IntentFilter("com.belrelia.audiobook.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.belrelia.audiobook.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.belrelia.audiobook.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.belrelia.audiobook.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        /////////////////////////////////////////////////////////////////
        // Create a receiver to listen for AudioCacheService broadcasts //
        /////////////////////////////////////////////////////////////////

        if (audioCacheReceiver == null)
        {
            // Cache lifecycle broadcasts. Most handlers act only when FROM_URI or FILE equals the
            // shown track's URI.
            IntentFilter filter = new IntentFilter("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.LOADED");
            filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.DELETED");
            filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new Podcast_1585029692_97b6b26b59_Episode.AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        // Runs after the binds are requested. bindService connects asynchronously, so the live
        // setup usually happens again in onServiceConnected.
        initSeekBar();
    }

    /**
     * Starts playback of the shown track
     */
    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            // Uses the preferred player mode from onStart, like CONTEXT_MENU_PLAY.
            playItem(playerMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The listener for the pause button and for the button area while playing.
     */
    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            // Pause request
            pausePlayback();
        }
    }

    /**
     * Broadcast receiver class to handle broadcasts from AudioService
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context ctx, Intent in)
        {
            // Dispatches on the action. Most branches act only for the track on screen.
            String action = in.getAction();
            if ("com.belrelia.audiobook.broadcast.STATE_CHANGED".equals(action))
            {
                String stateParam = in.getStringExtra("com.belrelia.audiobook.extra.STATE");
                int serviceType = in.getIntExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 0);
                AudioItem currentFile = in.getParcelableExtra("com.belrelia.audiobook.extra.CURRENT_ITEM");

                // If same type, make sure the state matches
                if (serviceType == 2 && playlist != null && currentFile != null &&
                        playlist.getCurrentIndex() == trackIndex && currentFile.isSameAs(playlist.getCurrentItem()))
                {
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateParam);
                    updateControls(state == AudioService.PlaybackState.Playing);

                    if (state == AudioService.PlaybackState.Playing)
                    {
                        initSeekBar();
                        stopBlinking();
                        setStatusText(resolveStatus(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING));
                    }
                    else if (state == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                        setStatusText(CacheItem.CacheStatus.PAUSED);
                    }
                    else if (state == AudioService.PlaybackState.Stopped)
                    {
                        resetSeekBar();
                        stopBlinking();
                        setStatusText(resolveStatus(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED));
                    }
                    else if (state == AudioService.PlaybackState.Preparing)
                    {
                        stopBlinking();

                        if (playlist != null)
                        {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isRemote() &&
                                    (audioCacheService == null || !audioCacheService.isDownloaded(item.uri)))
                            {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }

                    // Reaching Playing may make a goto item necessary, so it is rechecked only
                    // then.
                    if (AudioService.PlaybackState.valueOf(stateParam) == AudioService.PlaybackState.Playing)
                    {
                        updateGotoMenu();
                    }
                }
                else
                {
                    // When the broadcast concerns another track, this screen returns to its own
                    // saved position and idle controls.
                    resetSeekBar();
                    restoreProgress(getCurrentFileUri());
                    updateControls(false);
                    stopBlinking();
                }
            }
            else if ("com.belrelia.audiobook.broadcast.POSITION_CHANGED".equals(action))
            {
                String fileUri = in.getStringExtra("com.belrelia.audiobook.extra.FILE");
                // The position is applied only for the shown file, and it is saved to the cache so
                // a later restore resumes there.
                if (isCurrentFile(fileUri))
                {
                    int seekPosition = in.getIntExtra("com.belrelia.audiobook.extra.SEEK_POSITION", 0);

                    // Update seek bar as well
                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    }

                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(fileUri, seekPosition);
                    }
                }
            }
            else if ("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Now-playing text is not shown by this activity
            }
            else if ("com.belrelia.audiobook.broadcast.TRACK_CHANGED".equals(action))
            {
                // Update track position
                int trackPosition = in.getIntExtra("com.belrelia.audiobook.extra.TRACK_INDEX", -1);
                // When the service moves on within this playlist, the screen follows it to the new
                // track.
                if (isPlaylistActive() && trackPosition != trackIndex)
                {
                    showTrack(trackPosition);
                }
            }
            else if ("com.belrelia.audiobook.broadcast.ERROR".equals(action))
            {
                //-----------------------------------------
                // Sent when the podcast cannot be played
                //-----------------------------------------

                if (audioService != null)
                {
                    setStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Sets the bar and time text to zero. The bar is looked up if onStop cleared it.
     */
    private void resetSeekBar()
    {
        // Reset seek bar
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    // Handles broadcasts from AudioCacheService
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.belrelia.audiobook.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.belrelia.audiobook.extra.FILENAME");
                if (filename != null)
                {
                    // Reloads the menus after either cache file this screen uses has been loaded.
                    // Loads of other podcasts' files are ignored.
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast_1585029692_97b6b26b59_cache.dat"))
                    {
                        updateCacheMenus();
                    }
                }
            }
            else if ("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                // A download starting for the shown file can change which cache menu items apply.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
                {
                    updateCacheMenus();
                }
            }
            else if ("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
                {
                    hideDownloadProgress();
                    updateCacheMenus();
                    setStatusText(CacheItem.CacheStatus.DOWNLOADED);

                    // Store the downloaded status, with the playback position if there is one
                    if (fromUri != null && audioCacheService != null && playlist != null)
                    {
                        // A download that finishes during playback records the live position along
                        // with the DOWNLOADED status. When this track is not playing or paused, only
                        // the status is updated.
                        int newPosition = isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()) ? audioService.getPosition() : -1;
                        if (newPosition != -1)
                        {
                            audioCacheService.setProgressAndStatus(fromUri, newPosition, CacheItem.CacheStatus.DOWNLOADED);
                        }
                        else
                        {
                            audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("com.belrelia.audiobook.AudioCache.broadcast.DELETED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
                {
                    // Display the 'deleted' message for 4.5 seconds, and then update to the current status
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (uiHandler != null)
                    {
                        // Schedule an update to rewrite the status message after a delay
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run()
                            {
                                if (audioService != null)
                                {
                                    if (audioService.isPlaying())
                                    {
                                        setStatusText(CacheItem.CacheStatus.PLAYING);
                                    }
                                    else if (audioService.isPaused())
                                    {
                                        setStatusText(CacheItem.CacheStatus.PAUSED);
                                    }
                                    else if (audioCacheService != null)
                                    {
                                        setStatusText(audioCacheService.getStatus(getCurrentFileUri()));
                                    }
                                }
                                else if (audioCacheService != null)
                                {
                                    setStatusText(audioCacheService.getStatus(getCurrentFileUri()));
                                }

                                updateCacheMenus();
                            }
                        }, 4500);
                    }

                    // A toast confirms the deletion in addition to the temporary status text.
                    Toast.makeText(Podcast_1585029692_97b6b26b59_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.belrelia.audiobook.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
                {
                    // A cancelled download shows CANCELLED and may bring back the download menu
                    // item.
                    setStatusText(CacheItem.CacheStatus.CANCELLED);
                    updateCacheMenus();
                }
            }
            // Note that broadcasts may be received for background downloads that may not be included in the current playlist
            else if ("com.belrelia.audiobook.AudioCache.broadcast.ERROR".equals(action))
            {
                //-----------------------------------------
                // Param1 = file URI or local file path
                // Param2 = error message if one is returned
                //-----------------------------------------

                String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
                {
                    String errorMessage = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");
                    // A non-empty message from the service is shown inside error_message.
                    // Otherwise the generic ERROR label is shown.
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    else
                    {
                        setStatusText(CacheItem.CacheStatus.ERROR);
                    }

                    updateCacheMenus();
                }
            }
            else if ("com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                String fileUri = intent.getStringExtra("com.belrelia.audiobook.extra.FILE");
                // The status extra holds an enum constant name, and it is converted back with
                // valueOf before display.
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri()))
                {
                    // Get new status
                    String statusText = intent.getStringExtra("com.belrelia.audiobook.extra.STATUS");
                    if (statusText != null)
                    {
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusText);
                        setStatusText(status);
                        updateCacheMenus();
                    }
                }
            }
        }
    }

    /**
     * Returns the cache's status for fromUri, or defaultStatus when the cache is unavailable or
     * reports NONE. For example, NONE with PLAYING gives PLAYING, while DOWNLOADED stays
     * DOWNLOADED.
     */
    private CacheItem.CacheStatus resolveStatus(String fromUri, CacheItem.CacheStatus defaultStatus)
    {
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
        if (audioCacheService != null)
        {
            status = audioCacheService.getStatus(fromUri);
        }

        if (status == CacheItem.CacheStatus.NONE)
        {
            status = defaultStatus;
        }

        return status;
    }

    // Adds menu item if not already added
    private static void addMenuItem(ContextMenu menu, int id, int titleId)
    {
        // The findItem check keeps an id from being added twice to the same context menu.
        MenuItem item = menu.findItem(id);
        if (item == null)
        {
            menu.add(0, id, 0, titleId);
        }
    }

    /**
     * Starting the service keeps playback alive independently of this binding. If already bound,
     * the seek bar is refreshed at once instead of waiting for onServiceConnected.
     */
    private void startAndBindAudioService(Intent intent)
    {
        startService(intent);
        if (!audioServiceBound)
        {
            audioServiceBindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            initSeekBar();
        }
    }

    // Handles broadcasts from FileDownloaderService about status of current downloads
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Progress is shown only for the shown file. A total of 0 means the size is unknown,
            // so only the byte count is displayed.
            if ("com.belrelia.audiobook.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
                {
                    long bytesRead = intent.getLongExtra("com.belrelia.audiobook.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.belrelia.audiobook.extra.TOTAL_BYTES", 0);

                    if (totalBytes > 0)
                    {
                        // Format into user-readable progress info and display it
                        setStatusMessage(TimeFormatter.formatProgress(context, bytesRead, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

                        if (downloadProgress == null)
                        {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }

                        if (downloadProgress != null)
                        {
                            // Byte counts are long, while ProgressBar takes int, so both are
                            // converted to progress units first. The bar hides once read reaches
                            // total.
                            int formattedBytesRead = TimeFormatter.toProgressUnits(bytesRead);
                            int formattedTotalBytes = TimeFormatter.toProgressUnits(totalBytes);

                            downloadProgress.setMax(formattedTotalBytes);
                            downloadProgress.setProgress(formattedBytesRead);
                            downloadProgress.setVisibility(formattedBytesRead < formattedTotalBytes ? View.VISIBLE : View.GONE);
                        }
                    }
                    else
                    {
                        setStatusMessage(TimeFormatter.formatByteCount(context, bytesRead, context.getString(R.string.downloading_x_bytesize)));
                    }

                    updateCacheMenus();
                }
            }
            else if ("com.belrelia.audiobook.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
                {
                    // Shows CANCELLED and hides the progress bar.
                    setStatusText(CacheItem.CacheStatus.CANCELLED);

                    // Update control status here
                    hideDownloadProgress();

                    updateCacheMenus();
                }
            }
            else if ("com.belrelia.audiobook.FileDownloader.broadcast.ERROR".equals(action))
            {
                //-----------------------------------------
                // Param1 = file URI or local file path
                // Param2 = error message if one is returned
                //-----------------------------------------

                String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
                {
                    String errorMessage = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");
                    // Same message rule as the cache ERROR broadcast. The progress bar is hidden
                    // as well.
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    else
                    {
                        setStatusText(CacheItem.CacheStatus.ERROR);
                    }

                    // Update control status here
                    hideDownloadProgress();

                    updateCacheMenus();
                }
            }
        }
    }

    /**
     * NONE stands for unknown when the cache service is not bound.
     */
    private CacheItem.CacheStatus getCacheStatus(String uri)
    {
        return (audioCacheService != null) ? audioCacheService.getStatus(uri) : CacheItem.CacheStatus.NONE;
    }

    /**
     * Returns true if the shown track is the one the audio service is playing from this playlist.
     */
    private boolean isPlayingCurrentTrack()
    {
        // True for the matching track whether the service is playing, paused or stopped, so
        // callers add isPlaying or isPaused where it matters.
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Returns true if the file can be queued for download.
     */
    private boolean isDownloadable(String fromUri)
    {
        // False without the cache service. For example, NONE, CANCELLED or ERROR allow a download,
        // while QUEUED, DOWNLOADING, DOWNLOADED and PLAYING do not.
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;

        if (audioCacheService != null)
        {
            status = audioCacheService.getStatus(fromUri);

            return (status != CacheItem.CacheStatus.QUEUED &&
                    status != CacheItem.CacheStatus.DOWNLOADING &&
                    status != CacheItem.CacheStatus.DOWNLOADED &&
                    status != CacheItem.CacheStatus.PLAYING);
        }

        return false;
    }

    /**
     * QUEUED or DOWNLOADING. Used by the context menu and onPrepareOptionsMenu to offer cancel.
     */
    private boolean isQueuedOrDownloading(String fromUri)
    {
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;

        if (audioCacheService != null)
        {
            status = audioCacheService.getStatus(fromUri);

            return (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING);
        }

        return false;
    }

    /**
     * DOWNLOADING only. updateCacheMenus uses this to show the cancel item.
     */
    private boolean isDownloading(String fromUri)
    {
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;

        if (audioCacheService != null)
        {
            status = audioCacheService.getStatus(fromUri);

            return (status == CacheItem.CacheStatus.DOWNLOADING);
        }

        return false;
    }

    /**
     * Handles pausing the current audio being played in the playlist
     */
    private void pausePlayback()
    {
        // The cache is marked PAUSED before the PAUSE intent is sent. The buttons and blink change
        // when the STATE_CHANGED broadcast arrives.
        if (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex)
        {
            if (audioCacheService != null)
            {
                audioCacheService.setStatus(getCurrentFileUri(), CacheItem.CacheStatus.PAUSED);
            }

            Intent intent = new Intent("com.belrelia.audiobook.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    private void playItem(PlayerType playerType)
    {
        // Starts the shown track as a local or asset file, from cache, as a stream, or as a
        // background download, depending on the item and playerType.
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            if (audioService != null)
            {
                // Gives the service this playlist as a playlist player with caching on, so the
                // later broadcasts match this screen.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setCacheEnabled(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                // Local files and assets play directly, starting from the seek bar's position.
                if (item.isLocalFile() || item.isAsset())
                {
                    Intent intent = new Intent("com.belrelia.audiobook.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);

                    // Store current position so the service starts from it
                    int seekPos = getSeekProgress();
                    intent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", seekPos);
                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(item.uri, seekPos);
                    }
                    setStatusText(CacheItem.CacheStatus.PLAYING);
                    startAndBindAudioService(intent);
                }
                else if (!item.type.isLiveStream() && item.isRemote())
                {
                    if (audioCacheService != null)
                    {
                        if (audioCacheService.isDownloaded(item.uri))
                        {
                            // Play from local cache
                            Intent intent = new Intent("com.belrelia.audiobook.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);

                            // Store current position so the service starts from it
                            int seekPos = getSeekProgress();
                            intent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", seekPos);
                            audioCacheService.setProgress(item.uri, seekPos);

                            // If the service is already streaming this same file, the status stays
                            // STREAMING until the switch to the cached copy.
                            boolean playing = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming();
                            CacheItem.CacheStatus status = playing ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
                            setStatusText(status);

                            startAndBindAudioService(intent);
                            return;
                        }

                        // A remote file that is not cached is streamed in STREAM mode. The status
                        // shows PLAYING only if the service is already playing this file locally.
                        if (playerType == PlayerType.STREAM)
                        {
                            // Start streaming this file since it's not cached
                            Intent intent = new Intent("com.belrelia.audiobook.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);

                            // Store current position so the service starts from it
                            int seekPos = getSeekProgress();
                            intent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", seekPos);
                            audioCacheService.setProgress(item.uri, seekPos);

                            boolean playing = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocal();
                            CacheItem.CacheStatus status = playing ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING;
                            setStatusText(status);

                            startAndBindAudioService(intent);
                            return;
                        }

                        // In other modes, an uncached remote file is downloaded in the background
                        // instead of played, and only when it is not already queued, downloading
                        // or playing.
                        if (isDownloadable(item.uri))
                        {
                            // Start background download if not already downloading
                            String uri = item.uri;
                            if (uri != null && uri.length() > 0)
                            {
                                // Ensure external storage is available
                                if (StorageChecker.isExternalStorageAvailable())
                                {
                                    // Save current position in case of interruption
                                    audioCacheService.setProgress(item.uri, getSeekProgress());

                                    boolean status = audioCacheService.download(uri, true);
                                    // A false return from download is reported in a toast.
                                    if (!status)
                                    {
                                        Toast.makeText(Podcast_1585029692_97b6b26b59_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                }
                                else
                                {
                                    Toast.makeText(Podcast_1585029692_97b6b26b59_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    else
                    {
                        Toast.makeText(Podcast_1585029692_97b6b26b59_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    private int getSeekProgress()
    {
        // Returns 0 when the seek bar cannot be found.
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * Updates the download, cancel and delete menu items
     */
    private void updateCacheMenus()
    {
        // Tracks whether any visibility changed, so the options menu is invalidated only when
        // needed.
        boolean update = false;

        // Update the menu items as needed
        if (audioCacheService != null && playlist != null)
        {
            String fromUri = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);
            // Cacheable here also means "not cached yet".
            boolean cacheable = item != null && item.isRemote() &&
                    !audioCacheService.isDownloaded(fromUri);

            if (downloadMenuItem != null)
            {
                boolean visible = downloadMenuItem.isVisible();
                boolean show = cacheable && isDownloadable(fromUri);
                if (visible != show)
                {
                    downloadMenuItem.setVisible(show);
                    update = true;
                }
            }

            if (cancelDownloadMenuItem != null)
            {
                boolean visible = cancelDownloadMenuItem.isVisible();
                boolean show = cacheable && isDownloading(fromUri);
                if (visible != show)
                {
                    cancelDownloadMenuItem.setVisible(show);
                    update = true;
                }
            }

            if (deleteMenuItem != null)
            {
                boolean visible = deleteMenuItem.isVisible();
                boolean show = audioCacheService.isDownloaded(getCurrentFileUri());
                if (visible != show)
                {
                    deleteMenuItem.setVisible(show);
                    update = true;
                }
            }
        }
        else
        {
            // Without the cache service or a playlist, any visible cache item is hidden.
            if (downloadMenuItem != null && downloadMenuItem.isVisible())
            {
                downloadMenuItem.setVisible(false);
                update = true;
            }

            if (cancelDownloadMenuItem != null && cancelDownloadMenuItem.isVisible())
            {
                cancelDownloadMenuItem.setVisible(false);
                update = true;
            }

            if (deleteMenuItem != null && deleteMenuItem.isVisible())
            {
                deleteMenuItem.setVisible(false);
                update = true;
            }
        }

        if (update)
        {
            supportInvalidateOptionsMenu();
        }
    }

    
    //=======================================================================================================
    // The following are used for context menu functionality
    //=======================================================================================================

    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    /**
     * Ids matched in onContextItemSelected. They must differ from each other for the switch to
     * compile.
     */
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_ONLINE_PLAY = 14;
    private static final int CONTEXT_MENU_PLAY = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REWIND = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    // Makes the current time blink while playback is paused
    private void startBlinking()
    {
        // Starts the paused blink of the current time.
        if (blinker != null)
        {
            blinker.start();
        }
    }

    // Stops the blinking and leaves the current time visible
    private void stopBlinking()
    {
        // The time view is forced back to visible because the blink may have left it invisible.
        // Nothing happens before that view has been looked up.
        if (blinker != null && currentTimeText != null)
        {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }
}
