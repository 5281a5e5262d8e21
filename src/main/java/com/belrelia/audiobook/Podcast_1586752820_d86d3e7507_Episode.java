/*
 * Shows one track of a shared playlist with playback, download and share actions, and keeps the
 * controls in step with a bound audio service and audio-cache service. onStart fetches the
 * playlist, shows the track, binds both services and registers three local broadcast receivers.
 * onStop saves the cache, unbinds the services and unregisters the receivers, so either service
 * reference may be null at any time. Incoming broadcasts are matched to the shown track by URI or
 * track index, then routed to helpers that update the seek bar, time labels, status text, blinking
 * time and menu items. Player type 2 tags play requests and filters state changes.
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

public class Podcast_1586752820_d86d3e7507_Episode extends AndromoActivity {

    /**
     * -1 means not yet resolved. onCreate looks it up by the podcast activity's class name, and
     * only while it is still -1.
     */
    int podcastId = -1;                 // Index of the parent podcast activity
    /**
     * -1 means no track is shown. showTrack assigns it only after the playlist yields an item for
     * the index. onSaveInstanceState stores it under "Track" and onCreate reads it back, so a
     * recreated screen reopens the same episode.
     */
    private int trackIndex = -1;        // Index of track shown by this activity
    /**
     * Fetched from Podcast_1586752820_d86d3e7507_PlaylistManager in onStart or onNewIntent. When
     * the bound audio service reports the same playlist, onServiceConnected swaps in the service's
     * instance, so this screen and the service then refer to one object.
     */
    private Playlist playlist;          // Playlist that contains the track

    /**
     * Static, so its value is shared by every instance of this screen. It gates the download
     * entries of the context menu and, in onPrepareOptionsMenu, the download, cancel and delete
     * options; updateMenuItems does not read it.
     */
    private static boolean downloadEnabled = true;
    /**
     * Read only in onCreateOptionsMenu: true pins the share item to the toolbar with its icon, and
     * false removes it from the menu.
     */
    private boolean shareEnabled = true;

    /**
     * Reloaded from PodcastPreferences on every onStart. In playTrack, STREAM plays an
     * undownloaded remote item at once, while any other mode queues a download first.
     */
    private PlayerType playMode = PlayerType.STREAM; // Play mode, as configured in preferences

    private AudioService audioService;
    /**
     * Set only when onServiceConnected receives a non-null service, and cleared on disconnect or
     * in onStop.
     */
    private boolean audioServiceBound = false; // Has audio service been bound?
    /**
     * Set as soon as bindService is issued, before the connection arrives. This stops onStart from
     * binding a second time and lets onStop unbind a request whose callback has not run yet.
     */
    private boolean audioServiceBindRequested = false; // Has service bind request already been made?
    private AudioServiceReceiver audioReceiver; // Receiver for intents coming to our activity
    /**
     * True from the moment a connection delivers the binder until onStop or a disconnect;
     * audioCache itself can still be null while this is true.
     */
    private boolean audioCacheBound = false; // Has audio-cache service been bound?
    private AudioCacheService audioCache;
    /**
     * Marks a cache bind already issued, so onStart does not issue another while it is pending.
     * onStop clears it together with audioCacheBound.
     */
    private boolean audioCacheBinding = false;
    private AudioCacheServiceReceiver audioCacheReceiver; // Receiver for intents coming to our activity (from audio-cache service)
    private FileDownloaderReceiver downloadReceiver; // Receiver for intents coming to our activity (from downloader service)
    /**
     * Applied first and flipped afterwards on each blink tick, so the current-time label
     * alternates between visible and invisible from one tick to the next.
     */
    private boolean blinkVisible;
    private static AndromoActivity.ParentActivityChecker parentHelper = new AndromoActivity.ParentActivityChecker();
    /**
     * Background colour from the last toolbar swatch, painted onto the controls layout and the
     * episode header layout.
     */
    private int toolbarColor;
    /**
     * Assigned in onCreate and used by onStart and onStop to register and unregister the three
     * receivers, so it must be set before onStart runs.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The view fields below start null. The helper that needs a view looks it up on first use and
     * reuses it afterwards. onStop clears statusText and seekBar so they are fetched again after a
     * restart.
     */
    private TextView statusText;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private TextView timeTotalView;
    private ProgressBar downloadProgress;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * Captured in onCreateOptionsMenu and null until the options menu exists, which is why every
     * helper that changes their visibility checks them first.
     */
    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    // Handler for timed events
    private final Handler handler = new Handler();

    /**
     * Tint for the play and pause icons and the text labels of the controls, with a translucent
     * white default. applyToolbarColor replaces it with the swatch colour or the toolbar theme's
     * text colour.
     */
    private int toolbarTint = 0xDFFFFFFF;

    /**
     * Callers that get a non-null result go on to use the seekBar field directly, relying on this
     * method having stored the view there.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            // Attempt to find seekbar (if not already found)
            seekBar = ((SeekBar) findViewById(R.id.seekbar));
        }
        return seekBar;
    }

    /**
     * Find cache status
     * @param uri Item
     * @param defaultStatus Default status if no information available
     * @return Status
     */
    private CacheItem.CacheStatus resolveCacheStatus(String uri, CacheItem.CacheStatus defaultStatus) {
        // Without a bound cache the lookup counts as NONE. NONE means the cache knows nothing
        // about the URI, so the caller's default is used; any other status wins. For example, a
        // DOWNLOADED file reported as playing keeps DOWNLOADED, while an unknown file with default
        // STOPPED yields STOPPED.
        CacheItem.CacheStatus cacheStatus = (audioCache != null) ? audioCache.getStatus(uri) : CacheItem.CacheStatus.NONE;
        return (cacheStatus != CacheItem.CacheStatus.NONE) ? cacheStatus : defaultStatus;
    }

    /**
     * -1 asks for the text colour of the toolbar theme; if the theme attribute resolves to 0, the
     * previous toolbarTint is kept. Any other value is used as given. onCreate passes -1 and
     * onToolbarSwatchReady passes the swatch text colour, so the swatch colour replaces the theme
     * colour once it arrives.
     */
    private void applyToolbarColor(int tintColor) {
        if (tintColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                toolbarTint = tintColor;
            }
        }
        else {
            toolbarTint = tintColor;
        }

        ImageView imageView;
        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN keeps the icon's shape from its alpha and fills it with the tint colour.
            imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarTint);
        }
        textView = (TextView)findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(toolbarTint);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(toolbarTint);
        }
        textView = (TextView)findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(toolbarTint);
        }
        textView = (TextView)findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(toolbarTint);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means the swatch has no background colour. The layouts then keep their own
        // background, but the text tint is still applied below.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout topLayout;
            topLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (topLayout != null) {
                topLayout.setBackgroundColor(toolbarColor);
            }
            topLayout = (LinearLayout)findViewById(R.id.episode_header);
            if (topLayout != null) {
                topLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Used by every play path in playTrack. The intent carries the PLAY action with the track
     * index, player type 2 and the SEEK_TO position, and startService delivers it whether or not
     * the service is bound.
     */
    private void startAudioService(Intent intent) {
        // Start and bind (first-time bindings require a separate call to "bindService" besides "startService").
        startService(intent);
        // A first binding is made here when none exists. When the service is already bound, no
        // onServiceConnected callback will follow, so the seek bar and controls are refreshed at
        // once instead.
        if (!audioServiceBound) {
            // Marked before binding so onStop unbinds this request even if the connection callback
            // has not arrived.
            audioServiceBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            // Take care of any UI that needs updating based on audio status
            updateSeekBar();
        }
    }

    /**
     * Skips ids the menu already holds, so building the context menu again never adds a second
     * copy. Ids 11 to 19 are the ones handled in onContextItemSelected.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int id, int labelResourceId) {
        MenuItem item = menu.findItem(id);
        if (item == null) {
            menu.add(Menu.NONE, id, Menu.NONE, labelResourceId);
        }
    }

    /**
     * STOPPED and READY clear the text, so an idle or ready track shows no status. Every other
     * status shows the label that getLabel returns for this context.
     */
    private void setStatusText(CacheItem.CacheStatus status) {
        // Attempt to find status (if not already found and bound)
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
                statusText.setText("");
            }
            else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Receives broadcasts from the file downloader
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each branch acts only when the broadcast's FROM_URI equals the shown track's URI, so
            // downloads of other episodes never touch this screen.
            String action = intent.getAction();
            if ("com.belrelia.audiobook.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                // The null and length checks keep an absent URI from matching when no track is
                // shown.
                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentUri()))) {
                    long bytesDownloaded = intent.getLongExtra("com.belrelia.audiobook.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.belrelia.audiobook.extra.TOTAL_BYTES", 0);
                    // A total of 0 or less means the size is unknown. Only the downloaded byte
                    // count is shown, and the progress bar is left untouched.
                    if (totalBytes > 0) {
                        setStatusMessage(TimeFormatter.formatProgress(context, bytesDownloaded, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

                        // Both byte counts go through the same TimeFormatter conversion before
                        // being given to the int-based ProgressBar.
                        int progress = TimeFormatter.toProgressUnits(bytesDownloaded);
                        int max = TimeFormatter.toProgressUnits(totalBytes);
                        // Attempt to find progress indicator (if not already found and bound)
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(progress);
                            // The bar hides itself once progress reaches max; for example, 200 of
                            // 500 units stays visible, while 500 of 500 is hidden.
                            downloadProgress.setVisibility((progress < max) ? View.VISIBLE : View.GONE);
                        }
                    }
                    else {
                        setStatusMessage(TimeFormatter.formatByteCount(context, bytesDownloaded, context.getString(R.string.downloading_x_bytesize)));
                    }
                    // Download progress means the cache status may now be DOWNLOADING, which
                    // changes whether download or cancel should be offered.
                    updateMenuItems();
                }
            }
            else if ("com.belrelia.audiobook.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentUri()))) {
                    setStatusText(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
            else if ("com.belrelia.audiobook.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentUri()))) {
                    String errorMessage = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");
                    // A non-empty message is shown through the error_message format string; a
                    // missing or empty one falls back to the generic ERROR label.
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    else {
                        setStatusText(CacheItem.CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Receives broadcasts from the audio-cache service
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Besides updating the UI, this receiver writes back to the cache when a download
            // completes. The STATUS_CHANGE branch takes the URI from the FILE extra instead of
            // FROM_URI.
            String action = intent.getAction();
            if ("com.belrelia.audiobook.AudioCache.broadcast.LOADED".equals(action)) {
                // Cache items have been loaded
                String filename = intent.getStringExtra("com.belrelia.audiobook.extra.FILENAME");
                // LOADED is accepted for either file name that onStart and the cache connection
                // pass to mergeAndDelete and selectCache, since either load can change what the
                // menus should offer.
                if ((filename != null) && (filename.equals("audio_cache.dat") || filename.equals("Podcast_1586752820_d86d3e7507_cache.dat"))) {
                    updateMenuItems();
                }
            }
            else if ("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // Download started
                String uri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUri()))) {
                    updateMenuItems();
                }
            }
            else if ("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Download completed or already available
                String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentUri()))) {
                    hideDownloadProgress();
                    updateMenuItems();

                    setStatusText(CacheItem.CacheStatus.DOWNLOADED);

                    if ((audioCache != null) && (playlist != null)) {
                        // -1 stands for no live position. The service's position is saved with the
                        // DOWNLOADED status only when the service holds this playlist at this
                        // track. For example, a track playing at 42000 ms stores 42000, so the
                        // seek bar can later be restored from it.
                        int seekPosition = -1;
                        // isTrackPlaying is false whenever audioService is null, which guards the
                        // getPosition call; it does not require the service to be actually
                        // playing.
                        if (isTrackPlaying()){
                            seekPosition = audioService.getPosition();
                        }
                        if (seekPosition != -1)
                        {
                            // Update cache status and seek position
                            audioCache.setProgressAndStatus(fromUri, seekPosition, CacheItem.CacheStatus.DOWNLOADED);
                        }
                        else {
                            audioCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("com.belrelia.audiobook.AudioCache.broadcast.DELETED".equals(action)) {
                // Download deleted
                String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentUri()))) {
                    // The deleted message is shown at once. After 4.5 seconds it is replaced by a
                    // status taken from the service's play or pause state, or from the cache when
                    // the service is idle or unbound. When both are null the message stays, but
                    // the menus are still refreshed.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        // The delayed task reads audioService and audioCache as they are when it
                        // runs, not as they were when it was posted, so it copes with either
                        // having been cleared by onStop.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    // Set new status (as it was after deletion)
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheItem.CacheStatus.PLAYING);
                                    }
                                    else if (audioService.isPaused()) {
                                        setStatusText(CacheItem.CacheStatus.PAUSED);
                                    }
                                    else if (audioCache != null) {
                                        // Set to cache status
                                        setStatusText(audioCache.getStatus(getCurrentUri()));
                                    }
                                }
                                else if (audioCache != null){
                                    // Set current item to cache status
                                    setStatusText(audioCache.getStatus(getCurrentUri()));
                                }
                                updateMenuItems();
                            }
                        }, 4500L);
                    }
                    Toast.makeText(Podcast_1586752820_d86d3e7507_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.belrelia.audiobook.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentUri()))) {
                    // Update UI
                    setStatusText(CacheItem.CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            }
            else if ("com.belrelia.audiobook.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentUri()))) {
                    String errorMessage = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    else {
                        setStatusText(CacheItem.CacheStatus.ERROR);
                    }
                    updateMenuItems();
                }
            }
            else if ("com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS_CHANGE names the file in the FILE extra rather than FROM_URI; the same
                // guard against an absent URI applies.
                String filename = intent.getStringExtra("com.belrelia.audiobook.extra.FILE");
                if ((filename != null) && (filename.length() > 0) && (filename.equals(getCurrentUri()))) {
                    String statusName = intent.getStringExtra("com.belrelia.audiobook.extra.STATUS");
                    if (statusName != null) {
                        // statusName must exactly match a CacheStatus constant, since Enum.valueOf
                        // throws IllegalArgumentException for any other name.
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusName);
                        setStatusText(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * This is triggered by audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // State-change broadcasts are not matched by URI but by player type, the playlist's
            // current index and the current item.
            String action = intent.getAction();
            if ("com.belrelia.audiobook.broadcast.STATE_CHANGED".equals(action)) {
                // Playback state changed
                String stateName = intent.getStringExtra("com.belrelia.audiobook.extra.STATE");
                // A missing PLAYER_TYPE reads as 0, which never equals 2, so such a broadcast
                // takes the reset branch at the end.
                int playerType = intent.getIntExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.belrelia.audiobook.extra.CURRENT_ITEM");
                // The state is applied only when three things hold: the service plays with player
                // type 2, this playlist's current index is the shown track, and the broadcast item
                // is the same as the playlist's current item. A null playlist or item also takes
                // the reset branch.
                if ((playerType == 2) && (playlist != null) && (currentItem != null) &&
                        (playlist.getCurrentIndex() == trackIndex) && (currentItem.isSameAs(playlist.getCurrentItem()))) {
                    // stateName must name a PlaybackState constant, since valueOf throws for
                    // unknown names and for null. The controls show pause only for Playing and
                    // play for every other state.
                    updateControls(AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing);
                    if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        stopBlinking();
                        // Update status (cache status takes precedence)
                        setStatusText(resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.PLAYING));
                        // This track has just become the playing one, so the go-to-current item is
                        // hidden if it was shown.
                        updateGotoCurrentItem();
                    }
                    else if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Paused) {
                        // Paused is shown by a blinking time label. The cache status is not
                        // consulted here, because PAUSED is always applied.
                        startBlinking();
                        // Update status
                        setStatusText(CacheItem.CacheStatus.PAUSED);
                    }
                    else if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Stopped) {
                        // Stopped rewinds the displayed position to zero. The cache status, if
                        // known, is shown instead of STOPPED, so a downloaded file still reads as
                        // DOWNLOADED.
                        resetProgress();
                        stopBlinking();
                        // Update status (cache status takes precedence)
                        setStatusText(resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.STOPPED));
                    }
                    else if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Preparing) {
                        stopBlinking();

                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(trackIndex);
                            if (selectedItem != null) {
                                // Buffering is shown only for remote items that are not already
                                // downloaded; local and cached files start without it. Without a
                                // cache, the remote item is always treated as not downloaded.
                                if (selectedItem.isRemote() && ((audioCache == null) || !audioCache.isDownloaded(selectedItem.uri))) {
                                    // Show buffering status
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                }
                else {
                    // Another track or playlist changed state, so this screen falls back to its
                    // idle view: zero progress, then the position saved in the cache for this
                    // track, the play button and a steady time label. For example, a saved
                    // position of 65000 ms replaces the zero just set.
                    resetProgress();
                    restoreDownloadProgress(getCurrentUri());
                    updateControls(false);
                    stopBlinking();
                }
            }
            else if ("com.belrelia.audiobook.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates carry the file URI. Only those for the shown track move the
                // seek bar and are persisted, so the last position survives the screen being
                // closed.
                String fileName = intent.getStringExtra("com.belrelia.audiobook.extra.FILE");
                if (isCurrentFile(fileName)) {
                    int seekPosition = intent.getIntExtra("com.belrelia.audiobook.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        // seekBar was just stored by getSeekBar, so the field is non-null here.
                        // The seek bar counts milliseconds, as showTrack sets its max to the
                        // duration in seconds times 1000.
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    }

                    // Update cache seek position
                    if ((audioCache != null)) {
                        audioCache.setProgress(fileName, seekPosition);
                    }
                }
            }
            else if ("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now-playing text is not shown here
            }
            else if ("com.belrelia.audiobook.broadcast.TRACK_CHANGED".equals(action)) {
                // Switch track
                int trackIndex = intent.getIntExtra("com.belrelia.audiobook.extra.TRACK_INDEX", -1);
                // The local trackIndex shadows the field, so the field is reached through the
                // outer instance. The screen follows the service to its new track only while the
                // service plays this playlist and the index differs from the shown one.
                if (isPlaylistActive() && trackIndex != Podcast_1586752820_d86d3e7507_Episode.this.trackIndex) {
                    showTrack(trackIndex);
                }
            }
            else if ("com.belrelia.audiobook.broadcast.ERROR".equals(action)) {
                // Display error using status text (if audio service is bound)
                if (audioService != null) {
                    // Errors are shown only while the audio service is bound, and the broadcast is
                    // not matched to a track.
                    setStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Set on the play button in onCreate, and on the buttons container by updateControls while
     * nothing is playing here.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Uses the play mode loaded from preferences in onStart, unlike the context menu's
            // stream entry, which forces STREAM.
            playTrack(Podcast_1586752820_d86d3e7507_Episode.this.playMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Play track
     *
     * @param playMode Play mode
     */
    private void playTrack(PlayerType playMode) {
        // Play current track from playlist
        if ((playlist != null) && (playlist.isValidIndex(trackIndex))) {
            // The service is given this playlist and player type 2 before the PLAY intent is sent.
            // If the service is not bound yet, only the intent carries the track, and
            // startAudioService binds it.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setCacheEnabled(true);
            }

            // Local files and assets play at once. Remote items that are not live streams need the
            // cache: a downloaded copy plays, STREAM mode streams, and otherwise a download is
            // queued if the status allows it. An item matching neither case starts nothing here.
            AudioItem selectedItem = playlist.getItem(this.trackIndex);
            if (selectedItem != null) {
                if (selectedItem.isLocalFile() || selectedItem.isAsset()) {
                    // Start playing local file
                    Intent intent = new Intent("com.belrelia.audiobook.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", this.trackIndex);
                    intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
                    // Include seek position (if set)
                    int seekPosition = getSeekProgress();
                    // The slider position, in milliseconds, becomes SEEK_TO, so playback starts
                    // where the seek bar stands; it is 0 when no seek bar was found.
                    intent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", seekPosition);
                    // Update cache seek position
                    if (audioCache != null) {
                        // Saving the same position in the cache keeps the stored position and the
                        // sent position in step.
                        audioCache.setProgress(selectedItem.uri, seekPosition);
                    }
                    // Update cache status
                    setStatusText(CacheItem.CacheStatus.PLAYING);

                    startAudioService(intent);
                }
                else if (!selectedItem.type.isLiveStream() && selectedItem.isRemote()) {
                    // Without the cache a remote item cannot choose between cached playback,
                    // streaming and downloading, so an unbound cache only shows an error toast.
                    if (audioCache != null) {
                        if (audioCache.isDownloaded(selectedItem.uri)) {
                            // A downloaded copy is played even in STREAM mode. The status reads
                            // STREAMING only when the service is already on this file and still
                            // streaming it; otherwise it reads PLAYING.
                            Intent intent = new Intent("com.belrelia.audiobook.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", this.trackIndex);
                            intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
                            // Include seek position (if set)
                            int seekPosition = getSeekProgress();
                            intent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", seekPosition);
                            // Update cache seek position
                            audioCache.setProgress(selectedItem.uri, seekPosition);
                            // Update cache status
                            setStatusText((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);

                            startAudioService(intent);
                        }
                        else if (playMode == PlayerType.STREAM) {
                            // Stream remote file
                            Intent intent = new Intent("com.belrelia.audiobook.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            // Streaming path. The status reads PLAYING only when the service is
                            // already on this file and playing it locally; otherwise it reads
                            // STREAMING.
                            intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", this.trackIndex);
                            intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
                            // Include seek position (if set)
                            int seekPosition = getSeekProgress();
                            intent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", seekPosition);
                            // Update cache seek position
                            audioCache.setProgress(selectedItem.uri, seekPosition);
                            // Update cache status
                            setStatusText((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocal() ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);

                            startAudioService(intent);
                        }
                        else if (isDownloadable(selectedItem.uri)) {
                            // Download first
                            String uri = selectedItem.uri;
                            // Download-first path, reached only when the mode is not STREAM and
                            // the file is not already queued, downloading, downloaded or playing.
                            // The seek position is saved first, so the seek bar can be restored
                            // from it once the file is ready.
                            if ((uri != null) && (uri.length() > 0)) {
                                // Check if SD card is available
                                if (StorageChecker.isExternalStorageAvailable()) {
                                    // Update cache seek position
                                    audioCache.setProgress(selectedItem.uri, getSeekProgress());
                                    // Add this file to be downloaded
                                    boolean added = audioCache.download(uri, true);
                                    // download returns false when the file could not be queued,
                                    // and that case is reported with a toast.
                                    if (!added) {
                                        Toast.makeText(Podcast_1586752820_d86d3e7507_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    // No usable external storage was reported, so no download is
                                    // attempted and the saved position is left unchanged.
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Pausing is ignored unless the service is on this track; see pausePlayback.
            pausePlayback();
        }
    }

    /**
     * Pause playback
     */
    private void pausePlayback() {
        // Pause playback (if current track is in playlist)
        if (audioService != null) {
            // This is the same test as isTrackPlaying: pause acts only when the service holds this
            // playlist at this track, so this screen never pauses a different episode. The cache
            // is marked PAUSED before the PAUSE intent is sent.
            boolean playlistExists = (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex);
            if (playlistExists) {
                // Update cache status
                if (audioCache != null) {
                    audioCache.setStatus(getCurrentUri(), CacheItem.CacheStatus.PAUSED);
                }

                Intent intent = new Intent("com.belrelia.audiobook.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * Return existance of playlist to audio service
     *
     * @return true if current playlist exists to audio service
     */
    private boolean isPlaylistActive() {
        // Does not compare tracks, so it is true whichever track of this playlist the service is
        // on. The stop actions and the handling of TRACK_CHANGED rely on that.
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Return existance of current track index in playing playlist
     *
     * @return true if current playlist index is the same as the current track to audio service
     */
    private boolean isCurrentTrackIndex() {
        // Reads the index stored on this screen's playlist object rather than the service's
        // currentTrackIndex.
        return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
    }

    private boolean isTrackPlaying() {
        // True in any playback state, stopped and paused included, whenever the service holds this
        // playlist at this track. Callers add isPlaying or isPaused where the state matters.
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex);
    }

    private boolean isCurrentFile(String filename) {
        // Rejects null and empty names before comparing with the shown track's URI.
        return (filename != null) && (filename.length() > 0) && (filename.equals(getCurrentUri()));
    }

    private int getSeekProgress() {
        // Falls back to 0, the start of the track, when the seek bar cannot be found.
        int seekPosition = 0;
        if (getSeekBar() != null) {
            seekPosition = seekBar.getProgress();
        }
        return seekPosition;
    }

    private void setCurrentTime(String currentTime) {
        // Attempt to find time (if not already found and bound)
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(currentTime);
        }
    }

    /**
     * Always writes "0:00" to the time label, even when no seek bar is found.
     */
    private void resetProgress() {
        // Set to zero progress (regardless of whether it belongs to our current file)
        if (seekBar == null) {
            seekBar = ((SeekBar)findViewById(R.id.seekbar));
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Shows free text such as errors or buffering, bypassing the status-to-label mapping of
     * setStatusText.
     */
    private void setStatusMessage(String message) {
        // Attempt to find status (if not already found and bound)
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Each tick shows or hides the current-time label, so a paused position flashes. Ticks change
     * nothing until setCurrentTime has looked up timeCurrentView.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(Podcast_1586752820_d86d3e7507_Episode.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Podcast_1586752820_d86d3e7507_Episode.this.blinkVisible = !Podcast_1586752820_d86d3e7507_Episode.this.blinkVisible;
            }
        }
    });

    /**
     * Stops the blink timer and leaves the time visible, used for playing, stopped and preparing
     * states.
     */
    private void stopBlinking() {
        // The timer is stopped only once the time view has been looked up. The view is then forced
        // visible, so stopping never leaves it hidden mid-blink.
        if ((blinkTimer != null) && (timeCurrentView != null)) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Return URI of the current track
     *
     * @return URI of currently selected track
     */
    private String getCurrentUri()
    {
        // Stays empty when there is no playlist or no item at trackIndex.
        String uri = "";
        if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(this.trackIndex);
            if (selectedItem != null) {
                uri = selectedItem.uri;
            }
        }
        return uri;
    }

    /**
     * Check if a file is downloadable
     *
     * @param uri Uri of file to check
     * @return true if file can be downloaded
     */
    private boolean isDownloadable(String uri) {
        // Without a cache nothing counts as downloadable. Any status other than the four listed is
        // downloadable, so a CANCELLED or ERROR item can be retried.
        if (audioCache == null) {
            return false;
        }
        CacheItem.CacheStatus status = audioCache.getStatus(uri);
        return (status != CacheItem.CacheStatus.QUEUED) && (status != CacheItem.CacheStatus.DOWNLOADING) &&
               (status != CacheItem.CacheStatus.DOWNLOADED) && (status != CacheItem.CacheStatus.PLAYING);
    }

    /**
     * Check if a file is downloading
     *
     * @param uri Uri of file to check
     * @return true if file is currently downloading
     */
    private boolean isDownloading(String uri) {
        if (audioCache == null) {
            return false;
        }
        // True only during an active download; a QUEUED file returns false here, unlike in
        // isQueuedOrDownloading.
        return (audioCache.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING);
    }

    /**
     * Refresh cache status
     */
    private void refreshCacheStatus(String uri) {
        // Leaves the status text as it is when the cache is not bound.
        if (audioCache != null) {
            setStatusText(audioCache.getStatus(uri));
        }
    }

    /**
     * Check if a file is downloading or queued for download
     *
     * @param uri Uri of file to check
     * @return true if file is downloading or queued for download
     */
    private boolean isQueuedOrDownloading(String uri) {
        if (audioCache == null) {
            return false;
        }
        CacheItem.CacheStatus status = audioCache.getStatus(uri);
        // Used for the cancel entries of the context and options menus, so a download can be
        // cancelled before it starts.
        return (status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING);
    }

    /**
     * Get status for a file on audio cache
     *
     * @param uri Uri of file to check
     * @return Status of item
     */
    private CacheItem.CacheStatus getCacheStatus(String uri) {
        // NONE stands in for an unbound cache. It differs from every status that callers compare
        // against.
        return (audioCache != null) ? audioCache.getStatus(uri) : CacheItem.CacheStatus.NONE;
    }

    /**
     * Hide download progress indicator
     */
    private void hideDownloadProgress() {
        // Attempt to find progress indicator (if not already found and bound)
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Restore seek position from cache
     */
    private void restoreDownloadProgress(String uri) {
        // Restores the playback position saved in the cache for this URI, not a download
        // percentage. A saved value of 0 or less resets the bar to zero, and with no cache nothing
        // changes. For example, 90000 puts the bar at 90000 ms and the time label at
        // formatTime(90000).
        if (audioCache != null) {
            int progress = audioCache.getProgress(uri);
            if (progress > 0) {
                // Restore progress in seek bar
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatTime(progress));
                }
            } else {
                resetProgress();
            }
        }
    }

    /**
     * Update go-to current item
     */
    private void updateGotoCurrentItem() {
        // The item is visible only when the service holds this playlist, a track is shown and the
        // playlist's current index is a different track. The menu is invalidated only when the
        // visibility actually flips.
        if (gotoCurrentItem != null) {
            boolean isVisible = gotoCurrentItem.isVisible();
            boolean shouldBeVisible = false;
            if ((audioService != null) && (trackIndex != -1) && isPlaylistActive() && !isCurrentTrackIndex()) {
                shouldBeVisible = true;
            }
            if (isVisible != shouldBeVisible) {
                gotoCurrentItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Update menu items
     */
    private void updateMenuItems() {
        // Collects changes to the three cache items and invalidates the menu once at the end, and
        // only if something changed.
        boolean needsInvalidate = false;
        if ((audioCache != null) && (playlist != null)) {
            String uri = getCurrentUri();
            AudioItem selectedItem = playlist.getItem(this.trackIndex);
            // Downloadable means a remote item with no downloaded copy yet; it gates both download
            // and cancel.
            boolean downloadable = (selectedItem != null) && (selectedItem.isRemote()) && !audioCache.isDownloaded(uri);
            if (downloadItem != null) {
                boolean isVisible = downloadItem.isVisible();
                // Download is offered only while the status is not already queued, downloading,
                // downloaded or playing.
                boolean shouldBeVisible = downloadable && isDownloadable(uri);
                if (isVisible != shouldBeVisible) {
                    downloadItem.setVisible(shouldBeVisible);
                    needsInvalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean isVisible = cancelDownloadItem.isVisible();
                // Cancel appears here only while the status is DOWNLOADING.
                boolean shouldBeVisible = downloadable && isDownloading(uri);
                if (isVisible != shouldBeVisible) {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    needsInvalidate = true;
                }
            }
            if (deleteItem != null) {
                boolean isVisible = deleteItem.isVisible();
                // Delete depends only on a downloaded copy existing, whether or not the item is
                // remote.
                boolean shouldBeVisible = audioCache.isDownloaded(getCurrentUri());
                if (isVisible != shouldBeVisible) {
                    deleteItem.setVisible(shouldBeVisible);
                    needsInvalidate = true;
                }
            }
        }
        else {
            // Without the cache or the playlist no cache action can work, so all three items are
            // hidden.
            if ((downloadItem != null) && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                needsInvalidate = true;
            }
            if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                needsInvalidate = true;
            }
            if ((deleteItem != null) && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                needsInvalidate = true;
            }
        }
        // Invalidating leads to onPrepareOptionsMenu, which recomputes the same items from the
        // current state.
        if (needsInvalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    private void setTotalTime(String timeTotal) {
        // Attempt to find time (if not already found and bound)
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(timeTotal);
        }
    }

    /**
     * Update playback controls
     *
     * @param isPlaying Is audio playing?
     */
    private void updateControls(boolean isPlaying)
    {
        // Attempt to find buttons (if not already found and bound)
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            // Tapping the buttons container does the opposite of the current state: it pauses
            // while playing and plays otherwise.
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Update slider and playback status indicator
     */
    private void updateSeekBar()
    {
        // Looks the seek bar up again on every call, replacing any stored view, and does nothing
        // until the audio service is bound.
        seekBar = ((SeekBar)findViewById(R.id.seekbar));
        if ((seekBar != null) && (audioService != null)) {
            boolean currentItemExists = (this.playlist != null) && (this.playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentTrackIndex == this.trackIndex);
            // Live values are used only when the service is prepared on this exact track;
            // otherwise the position saved in the cache is shown.
            boolean isPlaying = audioService.isPrepared() && currentItemExists;
            if (isPlaying) {
                // Get progress and total length from audio service
                seekBar.setMax(audioService.getDuration());
                int seekPosition = audioService.getPosition();
                if (seekPosition > 0) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.formatTime(seekPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int totalDuration = audioService.getDuration();
                // A duration of 0 or less, as for an unknown length, shows "0:00" as the total.
                setTotalTime((totalDuration > 0) ? TimeFormatter.formatTime(totalDuration) : "0:00");

                // Schedule progress updates while playing
                if (audioService.isPlaying()) {
                    // Starts the one-second progressUpdater chain, which keeps rescheduling itself
                    // while playback continues.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                // The service is not prepared or is on another track, so the position saved for
                // the shown track is shown instead.
                AudioItem selectedItem = (this.playlist != null) ? this.playlist.getItem(this.trackIndex) : null;
                // Retrieve last position from cache
                if ((audioCache != null) && (selectedItem != null)) {
                    int seekPosition = audioCache.getProgress(selectedItem.uri);
                    if (seekPosition > 0) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                else {
                    // Without a cache or an item, the bar goes to zero but the time label keeps
                    // its text.
                    seekBar.setProgress(0);
                }
            }

            // Each call replaces the previous listener with a new one.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Only drags by the user act. setProgress calls from the updates above pass
                    // fromUser as false, so they do not loop back into seekTo.
                    if (fromUser && (audioService != null)) {
                        // Seek to new position (if current track in playlist)
                        if ((Podcast_1586752820_d86d3e7507_Episode.this.playlist != null) && (Podcast_1586752820_d86d3e7507_Episode.this.playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentTrackIndex == Podcast_1586752820_d86d3e7507_Episode.this.trackIndex)) {
                            // The service seeks only when it is on this track. Otherwise the drag
                            // just moves the saved position, which playTrack later sends as
                            // SEEK_TO.
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatTime(progress));
                        // Update cache seek position
                        if (audioCache != null) {
                            audioCache.setProgress(getCurrentUri(), progress);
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

            // Shows pause only when the service is playing this track.
            updateControls(audioService.isPlaying() && currentItemExists);
        }
    }

    /**
     * Show next or previous item
     *
     * @param track Index of track to display
     */
    private void showTrack(int track) {
        // Nothing changes when the playlist is missing or has no item at the index, so trackIndex
        // is never set to an index without an item.
        if (this.playlist != null) {
            AudioItem selectedItem = this.playlist.getItem(track);
            if (selectedItem != null) {
                this.trackIndex = track;

                // Reference UI components
                View view = null;
                TextView textView = null;
                TextView headingView = null;

                // Retrieve values
                String title = selectedItem.title;
                // artist is left empty, so hasArtists below is false and the artist heading, line
                // and text are hidden.
                String artist = "";
                String date = selectedItem.date;
                String description = selectedItem.description;

                String dateText = "";
                if ((date != null) && (date.length() > 0)) {
                    // A parsed date becomes a relative span from now, with minute resolution and
                    // abbreviated units. A date DateParser cannot read is shown as given, and an
                    // empty date hides the label.
                    Date dt = DateParser.parse(date);
                    Date now = new Date();
                    if (dt != null) {
                        dateText = DateUtils.getRelativeTimeSpanString(dt.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateText = date;
                    }
                }

                // Update UI controls
                textView = (TextView)findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(title);
                }
                textView = (TextView)findViewById(R.id.track_text);
                if ((this.trackIndex != -1) && (this.playlist != null)) {
                    // Positions are shown 1-based: trackIndex 0 in a 12-item playlist formats
                    // x_of_y with 1 and 12.
                    String trackText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
                    if (textView != null) {
                        textView.setText(trackText);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                textView = (TextView)findViewById(R.id.date_text);
                if ((dateText != null) && (dateText.length() > 0)) {
                    if (textView != null) {
                        textView.setText(dateText);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                textView = (TextView)findViewById(R.id.description_text);
                if (textView != null) {
                    // A null description shows the no_description text; an empty one is shown as
                    // empty.
                    textView.setText((description == null) ? getString(R.string.no_description) : description);
                }
                headingView = (TextView)findViewById(R.id.artist_heading);
                view = findViewById(R.id.artist_line);
                textView = (TextView)findViewById(R.id.artist_text);

                boolean hasArtists = (artist.length() > 0);
                if (hasArtists) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(artist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Update cache status
                refreshCacheStatus(selectedItem.uri);

                // The progress bar is kept only while this item is downloading, so it does not
                // linger from a previous track.
                if (getCacheStatus(selectedItem.uri) != CacheItem.CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // Update total duration, if supplied with the item
                if (selectedItem.duration > 0) {
                    // An item with a known duration in seconds sets the total label and a seek bar
                    // max in milliseconds; for example, 1800 s gives a max of 1800000. The max is
                    // set before the saved position is restored, because SeekBar clamps progress
                    // to its max. Without a duration the previous max stays.
                    setTotalTime(TimeFormatter.formatSeconds(selectedItem.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(selectedItem.duration * 1000);
                    }
                }
                // Always attempt to retrieve (progress) status
                restoreDownloadProgress(selectedItem.uri);
                // Refreshes the go-to-current and cache menu items for the new track.
                // syncPlaybackState then lets the live service state override the cached status
                // and position when this track is the playing one.
                updateGotoCurrentItem();
                updateMenuItems();

                // Sync playback position and status
                syncPlaybackState();

                getActivityTitleForAnalytics();

                new StringBuilder("Podcast (").append(AppUtils.getActivityName(this, podcastId)).append(")");
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        Intent intent;
        switch (item.getItemId())
        {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            // Jumps to the playlist's current track. An index of -1 shows no_current_track, and a
            // missing playlist shows error_no_playlist instead.
            case R.id.goto_current_track:
                int messageId = R.string.no_current_track;
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        showTrack(index);
                        return true;
                    }
                } else {
                    messageId = R.string.error_no_playlist;
                }
                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                return true;
            case R.id.stop:
                // Stops whatever track of this playlist the service holds, not only the shown one.
                if (isPlaylistActive()) {
                    startService(new Intent("com.belrelia.audiobook.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }
                return true;
            case R.id.rewind:
                // Rewind seeks only when the service is on this track. The cache position cleared
                // is that of the playlist's current item, and the seek bar is zeroed immediately
                // rather than waiting for a position broadcast.
                if (isTrackPlaying()) {
                    // Seek to start
                    audioService.seekTo(0);
                    // Also update audio-cache
                    if ((audioCache != null) && (playlist != null)) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCache.setProgress(currentItem.uri, 0);
                        }
                    }
                    if ((getSeekBar() != null) && isTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.download:
                // Without a bound cache, the request goes to the cache service as a DOWNLOAD
                // intent with AUTOPLAY false, so the option works before the binding completes.
                if (audioCache != null) {
                    audioCache.download(getCurrentUri(), false);
                } else {
                    // Send intent to download-service
                    intent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (audioCache != null) {
                    audioCache.cancelDownload(getCurrentUri());
                }
                return true;
            case R.id.delete:
                // Delete likewise falls back to a DELETE intent when the cache is not bound; a
                // DELETED broadcast for this URI is handled by the cache receiver.
                if (audioCache != null) {
                    audioCache.deleteCache(getCurrentUri());
                } else {
                    intent = new Intent("com.belrelia.audiobook.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
            case R.id.share:
                // The text starts as the activity title and is replaced by the episode text when a
                // playlist exists.
                String flattenedTags = "";
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        String itemTitle = selectedItem.title;
                        String artist = selectedItem.artist;
                        String album = selectedItem.album;
                        String date = selectedItem.date;

                        boolean hasArtists = (artist != null) && (artist.length() > 0);
                        boolean hasAlbum = (album != null) && (album.length() > 0);
                        boolean hasDate = (date != null) && (date.length() > 0);
                        // Tags are joined with commas inside parentheses after the title. For
                        // example, title T with album B and a parseable date gives "T (B, date)",
                        // while title T with artist A and album B gives "T (A, B)".
                        if (hasArtists || hasAlbum || hasDate) {
                            // Flatten all tags into a string using commas
                            String tags = itemTitle + " (";
                            if (hasArtists) {
                                tags += artist;
                                if (hasAlbum) {
                                    tags += ", " + album;
                                }
                                if (hasDate) {
                                    Date dt = DateParser.parse(date);
                                    if (dt != null)
                                    {
                                        tags += ", " + DateUtils.formatDateTime(this,
                                                dt.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL
                                        );
                                    }
                                }
                            } else if (hasAlbum) {
                                tags += album;
                                if (hasDate) {
                                    Date dt = DateParser.parse(date);
                                    if (dt != null)
                                    {
                                        tags += ", " + DateUtils.formatDateTime(this,
                                                dt.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL
                                        );
                                    }
                                }
                            } else if (hasDate) {
                                Date dt = DateParser.parse(date);
                                if (dt != null)
                                {
                                    tags += DateUtils.formatDateTime(this,
                                            dt.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL
                                    );
                                }
                            }
                            // A date DateParser cannot read is dropped, so a title whose only tag
                            // is such a date ends as "T ()".
                            itemTitle = tags + ")";
                        }
                        // The item URI follows the title after a space, so the shared text names
                        // the episode and points to it.
                        flattenedTags = itemTitle + " " + selectedItem.uri;
                    }
                    // With a playlist but no item at trackIndex, flattenedTags is still empty, so
                    // the shared title is empty.
                    title = flattenedTags;
                }

                // A plain-text ACTION_SEND lets the user pick any app that accepts shared text,
                // and the listening_to string wraps the title.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Runs about once a second through the seek bar, refreshing the position while the service is
     * on this track. It stops rescheduling once playback is no longer playing, so a paused track
     * is updated once more and then left. The chain also ends when onStop clears seekBar or the
     * service is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run()
        {
            // Update seek status (if not already unbound)
            if ((seekBar != null) && (audioService != null) && (audioService.isPlaying() || audioService.isPaused())) {
                // If another track or playlist is playing, the bar is left unchanged, but the
                // chain continues while the service plays.
                boolean currentItemExists = (Podcast_1586752820_d86d3e7507_Episode.this.playlist != null) && (Podcast_1586752820_d86d3e7507_Episode.this.playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentTrackIndex == Podcast_1586752820_d86d3e7507_Episode.this.trackIndex);
                if (currentItemExists) {
                    // Update seek bar and time indicator
                    int seekPosition = audioService.getPosition();
                    if (seekPosition > 0) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                // Launch another progress update (if audio is still playing)
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Aligns the controls with the live service after showTrack, and does nothing while the
     * service is unbound.
     */
    private void syncPlaybackState() {
        if (audioService != null) {
            // When the service is on another track or playlist, this screen shows play and a
            // steady time label and leaves the restored position in place.
            if (!isTrackPlaying()) {
                updateControls(false);
                stopBlinking();
                return;
            }
            // The pause button shows only while actually playing; Preparing and Paused show play.
            updateControls(audioService.isPlaying());

            // Mirrors the STATE_CHANGED handling, so a screen opened mid-playback looks as it
            // would after a broadcast.
            AudioService.PlaybackState playbackState = audioService.getState();
            // Sync playback position and status
            if (playbackState == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                stopBlinking();
                // Update cache status
                setStatusText(resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.PLAYING));
            } else if (playbackState == AudioService.PlaybackState.Stopped) {
                resetProgress();
                stopBlinking();
                // Update cache status
                setStatusText(resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.STOPPED));
            } else if (playbackState == AudioService.PlaybackState.Paused) {
                startBlinking();
                // Update cache status
                setStatusText(CacheItem.CacheStatus.PAUSED);
            } else if (playbackState == AudioService.PlaybackState.Preparing) {
                stopBlinking();

                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        if (selectedItem.isRemote() && ((audioCache == null) || !audioCache.isDownloaded(selectedItem.uri))) {
                            // Show buffering status
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Podcast Episode"; }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Podcast_1586752820_d86d3e7507_activity_title); }


    @Override protected boolean getHandleCustomWindowColor() { return false; }
    @Override protected boolean isParentReachable() { return parentHelper.isReachable(this, "material"); }
    @Override protected boolean isDetailActivity() { return true; }
    @Override protected boolean isToolbarEnabled() { return true; }
    @Override public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    public void onBackPressed()
    {
        finish();
        super.onBackPressed();
    }

    // Playback controls
    private final PlayClickListener playClickListener = new PlayClickListener();
    /**
     * Both listeners are created once per activity, so updateControls can swap the container's
     * listener without allocating new ones.
     */
    private final PauseClickListener pauseClickListener = new PauseClickListener();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Capture local broadcast requests
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1586752820_d86d3e7507_activity_title);

        // The episode controls layout is inflated into the music_controls stub.
        // setInflatedId(View.NO_ID) makes the inflated root keep its own layout id instead of
        // taking one from the stub.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View siteView = stub.inflate();
            if (siteView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        // Long-pressing any of the three control views opens the context menu built in
        // onCreateContextMenu.
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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

        // Resolved only once; a value that is already set is kept.
        if (podcastId == -1) {
            podcastId = AppUtils.getActivityId(this, "com.belrelia.audiobook.Podcast_1586752820_d86d3e7507");
        }

        // The saved index is kept even while no playlist is available; onStart shows it once the
        // playlist manager supplies one.
        if (savedInstanceState != null)
        {
            // Retrieve track index
            trackIndex = savedInstanceState.getInt("Track");
            if ((playlist != null) && (trackIndex != -1))
            {
                // Show user interface for track
                showTrack(trackIndex);
            }
        }
        if ((playlist != null) && (trackIndex == -1))
        {
            // Retrieve details from intent
            Intent intent = getIntent();
            if (intent != null)
            {
                // Retrieve track index and playlist
                int index = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast_1586752820_d86d3e7507_PlaylistManager.getCurrentPlaylist();
                // Show user interface for track
                showTrack(index);
            }
        }

        // Add ad-banner(s)
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Make volume keys change media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Starts with the text colour of the toolbar theme; onToolbarSwatchReady replaces it when
        // a swatch arrives.
        applyToolbarColor(-1);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(menu, view, contextMenuInfo);
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            // Nothing beyond the header is added unless both the cache and the playlist are
            // available.
            if ((audioCache != null) && (playlist != null)) {
                AudioItem selectedItem = playlist.getItem(trackIndex);
                // Remote items without a downloaded copy get download, cancel and stream entries;
                // every other item gets plain play, pause and stop.
                boolean downloadable = (selectedItem != null) && (selectedItem.isRemote()) && !audioCache.isDownloaded(getCurrentUri());
                if (downloadable) {
                    // The download entries need downloadEnabled and a status that is not already
                    // queued, downloading, downloaded or playing.
                    if (downloadEnabled && isDownloadable(getCurrentUri())) {
                        addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
                    }
                    if (isQueuedOrDownloading(getCurrentUri())) {
                        addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheStatus status = getCacheStatus(getCurrentUri());
                    // Stream is offered only while the item is not already streaming, downloading,
                    // downloaded, playing or paused.
                    if ((status == CacheItem.CacheStatus.STREAMING) || (status == CacheItem.CacheStatus.DOWNLOADING) ||
                            (status == CacheItem.CacheStatus.DOWNLOADED) || (status == CacheItem.CacheStatus.PLAYING) ||
                            (status == CacheItem.CacheStatus.PAUSED)) {
                        // Do nothing (cannot stream)
                    } else {
                        // Prompt to play using streaming
                        addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
                    }
                    // isTrackPlaying is false when audioService is null, so these checks never
                    // reach an unbound service.
                    if (isTrackPlaying() && audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else if (audioService == null) {
                    // Here audioService is null, so isTrackPlaying is false and the condition
                    // short-circuits to true; play is always offered.
                    if (!isTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    // Local or downloaded item with a bound service: play is offered when this
                    // track is not playing, pause while it plays, and stop while it plays or is
                    // paused.
                    if (!isTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isTrackPlaying() && (audioService.isPlaying())) {
                        addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
                // Uses the stored seekBar without a fresh lookup. Rewind appears only when the bar
                // shows a position past the start.
                if ((seekBar != null) && (seekBar.getProgress() > 0)) {
                    addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
                }
                // Delete appears for any item that has a downloaded copy.
                if (audioCache.isDownloaded(getCurrentUri())) {
                    addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Process user input
        switch(item.getItemId())
        {
            // Download and play: a pending intent that plays this track, tagged with a fresh
            // notification id from IdGenerator, goes with the download request.
            case 11:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        int notificationId = IdGenerator.next();
                        PendingIntent pendingIntent = Podcast_1586752820_d86d3e7507.createPlayPendingIntent(
                                Podcast_1586752820_d86d3e7507_Episode.this,
                                playlist,
                                trackIndex,
                                selectedItem.title,
                                notificationId
                        );

                        // The bound cache receives the pending intent directly. Otherwise the
                        // cache service gets it as the AUTOPLAY_INTENT extra of a DOWNLOAD intent.
                        if (audioCache != null) {
                            audioCache.download(getCurrentUri(), false, true, pendingIntent);
                        }
                        else {
                            // Send intent to download service
                            Intent intent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentUri());
                            intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", true);
                            // Play downloaded file when done
                            intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        // break leaves the switch and goes to the analytics call and return true
                        // below; when no item is found, the case returns true directly instead.
                        break;
                    }
                }
                return true;
            case 12:
                if (audioCache != null) {
                    audioCache.download(getCurrentUri(), false);
                }
                else {
                    // Send intent to download service
                    Intent intent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13:
                if (audioCache != null) {
                    audioCache.cancelDownload(getCurrentUri());
                }
                return true;
            case 14:
                // Play item as stream
                playTrack(PlayerType.STREAM);
                // Cases 14 and 15 also break to the shared analytics call after the switch.
                break;
            case 15:
                // Play item using the configured play mode
                playTrack(playMode);
                break;
            case 16:
                // Pause is forwarded only when the service is on this track, and pausePlayback
                // repeats the same check.
                if (isTrackPlaying()) {
                    pausePlayback();
                }
                return true;
            case 17:
                if (isPlaylistActive()) {
                    startService(new Intent("com.belrelia.audiobook.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }
                return true;
            case 18:
                // Unlike the options-menu rewind, this seeks whenever the service holds this
                // playlist, whichever track it is on. The seek bar is zeroed only when that track
                // is the shown one.
                if (isPlaylistActive()) {
                    // Seek to start
                    audioService.seekTo(0);
                    // Also update audio-cache
                    if ((audioCache != null) && (playlist != null)) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCache.setProgress(currentItem.uri, 0);
                        }
                    }
                    if ((getSeekBar() != null) && isTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 19:
                if (audioCache != null) {
                    audioCache.deleteCache(getCurrentUri());
                } else {
                    Intent intent = new Intent("com.belrelia.audiobook.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }

        // Reached only through the break in cases 11, 14 and 15; every other case returns inside
        // the switch.
        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // The items are kept so updateMenuItems and updateGotoCurrentItem can change them without
        // a menu reference.
        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (shareEnabled) {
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
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentItem != null) {
            if ((playlist != null) && (audioService != null)) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                // Go-to-current shows only when the service holds this playlist and the playlist's
                // current index is a track other than the shown one. For example, current 3 while
                // showing 5 shows it, and current -1 hides it.
                gotoCurrentItem.setVisible(samePlaylist && (currentIndex != -1) && (currentIndex != this.trackIndex));
            } else {
                gotoCurrentItem.setVisible(false);
            }
        }
        // Unlike updateMenuItems, this also honours downloadEnabled, so turning it off hides
        // download, cancel and delete on every rebuild.
        if (downloadEnabled && (audioCache != null) && (playlist != null)) {
            String uri = getCurrentUri();
            AudioItem selectedItem = playlist.getItem(this.trackIndex);
            boolean downloadable = (selectedItem != null) && (selectedItem.isRemote()) && !audioCache.isDownloaded(uri);
            if (downloadItem != null) {
                downloadItem.setVisible(downloadable && isDownloadable(uri));
            }
            if (cancelDownloadItem != null) {
                // Here cancel covers queued files as well as active downloads.
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(uri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(audioCache.isDownloaded(getCurrentUri()));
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        if (intent != null)
        {
            // Replaces the stored intent, so a later onStart that reads TRACK_INDEX sees the new
            // one.
            setIntent(intent);
            // A null playlist from the manager keeps the current one, and a missing TRACK_INDEX
            // leaves the shown track unchanged.
            Playlist playlist = Podcast_1586752820_d86d3e7507_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                this.playlist = playlist;
            }
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1)
            {
                // Show user interface for track
                showTrack(index);
            }
        }
    }

    /**
     * Standard lifecycle method called when app is Resumed
     */
    @Override public void onResume() {
        super.onResume();
    }

    /**
     * Standard lifecycle method called when app is Paused
     */
    @Override public void onPause() {
        super.onPause();
    }

    /**
     * Standard lifecycle method called when the state is being restored
     */
    @Override protected void onRestoreInstanceState(Bundle savedBundle) {
        super.onRestoreInstanceState(savedBundle);
    }

    /**
     * Standard lifecycle method called when the activity is being destroyed
     */
    @Override public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Standard lifecycle method called when the activity is being stopped
     */
    @Override public void onStop() {
        // Releases everything onStart acquired. The cache is saved before unbinding, while
        // audioCache is still set.
        super.onStop();

        // Save cache to disk
        AudioCacheService.requestSave(this, audioCache);

        // Unbind from services
        if (audioServiceBound || audioServiceBindRequested) {
            // Unbinds even when the bind was only requested, so a connection still in progress is
            // released too.
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBindRequested = false;
            audioService = null; // help gc
        }
        // The cache is unbound only after a connection arrived. Both of its flags are then
        // cleared, so onStart binds afresh.
        if (audioCacheBound) {
            // Unbind from service
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
            audioCache = null; // help gc
        }

        // Clear receivers
        if (audioReceiver != null) {
            // Receivers are unregistered and nulled, so onStart registers fresh ones.
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloadReceiver != null) {
            broadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // The blink starts again on the next start once the service reconnects paused.
        stopBlinking();
        // Clear references
        this.statusText = null;
        // Clearing seekBar also ends a pending progressUpdater chain, since each run checks the
        // field first.
        this.seekBar = null;
    }

    /**
     * Save the shown track
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // call superclass to save any view hierarchy
        super.onSaveInstanceState(outState);

        // Save track if the activity is destroyed and restored
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Attempt to retrieve playlist (if not already assigned)
        if (playlist == null) {
            // The playlist is kept across stop and start and is fetched only when still missing.
            this.playlist = Podcast_1586752820_d86d3e7507_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            // Show user interface for track
            int index;
            // An index already shown or restored wins over the intent's TRACK_INDEX; the intent is
            // read only when no track is set.
            if (trackIndex != -1) {
                index = trackIndex;
                showTrack(index);
            }
            else {
                // Retrieve details from intent
                Intent intent = getIntent();
                if (intent != null) {
                    index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }

        // Load preferences
        playMode = PodcastPreferences.getPlayerType(this);

        // Bind service(s)
        if (!audioServiceBound && !audioServiceBindRequested)
        {
            // Unlike the cache service, the audio service is only bound here, not started;
            // startAudioService starts it with a PLAY intent.
            audioServiceBindRequested = true;
            // Create and bind to service
            Intent intent = new Intent("com.belrelia.audiobook.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Binds the cache once per start. Starting the service as well as binding it keeps it
        // running on its own after this screen unbinds in onStop.
        if (!audioCacheBound && !audioCacheBinding)
        {
            audioCacheBinding = true;
            // Create and bind to service
            Intent intent = new Intent("com.belrelia.audiobook.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

            // Start service and bind to activity
            startService(intent);
            // BIND_IMPORTANT raises the cache service's priority to that of this screen while it
            // is bound.
            bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (audioCacheBound && (audioCache != null)) {
            // Load cache files
            audioCache.mergeAndDelete("audio_cache.dat");
            // When the cache is still bound, the same merge-then-select sequence as on connection
            // reloads this podcast's cache file.
            audioCache.selectCache("Podcast_1586752820_d86d3e7507_cache.dat");
        }

        // Each receiver is created and registered once per start and removed in onStop.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.belrelia.audiobook.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.belrelia.audiobook.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.belrelia.audiobook.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.belrelia.audiobook.broadcast.ERROR");
            // With DEFAULT in the filter, broadcasts that carry the DEFAULT category still match.
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }
        if (downloadReceiver == null) {
            IntentFilter downloadFilter = new IntentFilter("com.belrelia.audiobook.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.belrelia.audiobook.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.belrelia.audiobook.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.belrelia.audiobook.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                broadcastManager.registerReceiver(downloadReceiver, downloadFilter);
            }
        }
        if (audioCacheReceiver == null) {
            IntentFilter audioCacheFilter = new IntentFilter("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED");
            audioCacheFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.LOADED");
            audioCacheFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADING");
            audioCacheFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.DELETED");
            audioCacheFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.CANCELLED");
            audioCacheFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.ERROR");
            audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                broadcastManager.registerReceiver(audioCacheReceiver, audioCacheFilter);
            }
        }

        // Take care of any UI that needs updating based on audio status
        updateSeekBar();
    }

    /**
     * Service connection that binds to audio-cache service
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Bind to LocalService
            ServiceBinder audioCacheBinder = (ServiceBinder)binder;
            // The bound flag is set before the null check, so onStop unbinds even when no service
            // instance came back.
            audioCache = (AudioCacheService) audioCacheBinder.serviceRef.get();
            audioCacheBound = true;
            if (audioCache != null)
            {
                // Load cache files
                audioCache.mergeAndDelete("audio_cache.dat");
                // The shared file is merged before this podcast's file is selected, the same order
                // as in onStart; LOADED broadcasts for either file refresh the menus.
                audioCache.selectCache("Podcast_1586752820_d86d3e7507_cache.dat");

                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        // Refresh status
                        refreshCacheStatus(selectedItem.uri);

                        // Check if this track is the one the audio service is on
                        boolean isCurrent = (audioService != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex);
                        // When the service is on this track, updateSeekBar shows the live
                        // position, so the saved one is not applied over it.
                        if (!isCurrent) {
                            // Restore seek position from cache
                            restoreDownloadProgress(selectedItem.uri);
                        }
                    }
                    // Menus are refreshed for any playlist, even when there is no item at
                    // trackIndex.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference makes every helper treat the cache as unbound.
            audioCacheBound = false;
            audioCache = null;
        }
    };

    /**
     * Service connection that binds to audio service
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Bind to LocalService
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService) binder.serviceRef.get();
            // With no service instance, audioServiceBound stays false but
            // audioServiceBindRequested stays set, so onStop still unbinds.
            if (audioService == null) {
                return;
            }
            audioServiceBound = true;

            // Take care of any UI that needs updating based on audio status
            updateSeekBar();

            if (playlist != null) {
                // Sync current playlist with the service
                Playlist serviceList = audioService.getPlaylist();
                // Reconciles the two playlists. The service's instance is adopted when it is the
                // same playlist. Ours replaces a different one only when the service is not
                // preparing, playing or paused. An empty or missing service playlist simply takes
                // ours.
                if ((serviceList != null) && (serviceList.size() != 0)) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        // Use the service's instance of the playlist
                        playlist = serviceList;
                    } else if ((serviceList.state != AudioService.PlaybackState.Preparing) &&
                            (serviceList.state != AudioService.PlaybackState.Playing) &&
                            (serviceList.state != AudioService.PlaybackState.Paused)) {
                        // Hand our playlist to the service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                } else {
                    // Hand our playlist to the service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // invalidate the options menu, since Go To Current Item can be displayed
                supportInvalidateOptionsMenu();

                // Sync UI with paused playback
                if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex) && (audioService.state == AudioService.PlaybackState.Paused)) {
                    // The screen blinks only when the playlist's current index is the shown track,
                    // the service is paused, and the service's item is the playlist's current
                    // item.
                    AudioItem currentItem = playlist.getCurrentItem();
                    if ((currentItem != null) && (currentItem.isSameAs(audioService.getCurrentItem()))) {
                        startBlinking();
                    }
                }
            }
            else {
                Playlist serviceList = audioService.getPlaylist();
                // Without a playlist of its own, the screen adopts the service's playlist if it is
                // non-empty, has player type 2 and names this class, either exactly through
                // activityClassName or through ownerName appearing within the class name. It then
                // shows that playlist's current track.
                if ((serviceList != null) && (serviceList.size() > 0) && (audioService.getPlayerType() == 2)) {
                    String className = Podcast_1586752820_d86d3e7507_Episode.this.getClass().getName();
                    if (className.equals(serviceList.activityClassName) || (className.contains(serviceList.ownerName))) {
                        playlist = serviceList;
                        // Show user interface for the service's current track
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // audioServiceBindRequested stays set, so onStop still calls unbindService for this
            // connection.
            audioServiceBound = false;
            audioService = null;
        }
    };
}
