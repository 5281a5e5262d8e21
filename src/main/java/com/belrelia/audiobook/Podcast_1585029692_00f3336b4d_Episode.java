/*
 * Shows one podcast episode from the shared playlist and lets the user play, pause, seek, stream,
 * download, cancel, delete, rewind, stop and share it. onStart loads the track, binds AudioService
 * and AudioCacheService, and registers three local broadcast receivers. onStop saves the cache,
 * unbinds and unregisters, so the service references are non-null only between those calls and
 * once a connection callback has run. The service connections, the receivers and the menus read
 * the same fields (playlist, trackIndex, audioService, audioCacheService) and act only when a
 * broadcast's URI or track matches the episode on screen. trackIndex selects the shown item in
 * playlist and is kept across recreation under the "Track" key.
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
 * Field initializers such as the click listeners and blinkTimer run before onCreate, so
 * updatePlayPauseButtons can swap listeners on the buttons container from the first call.
 */
public class Podcast_1585029692_00f3336b4d_Episode extends AndromoActivity {

    /**
     * Constant gate for the download items: onCreateContextMenu checks it before adding download
     * entries, and onPrepareOptionsMenu hides download, cancel and delete when it is false.
     */
    private static final boolean downloadEnabled = true;

    /**
     * Set only in onServiceConnected once the binder yields a non-null service. onStart and
     * startAudioService use it to avoid binding twice.
     */
    private boolean audioServiceBound;
    /**
     * Set just before bindService is called. It covers the gap before onServiceConnected runs, so
     * onStart does not issue a second bind, and onStop unbinds a pending bind as well as a
     * completed one.
     */
    private boolean audioServiceBindRequested;
    private AudioService audioService;
    /**
     * Cache-side counterpart of audioServiceBound. Unlike the audio pair, onStop unbinds the cache
     * only when this flag is set.
     */
    private boolean cacheServiceBound;
    /**
     * Set before binding the cache service in onStart and cleared in onStop, so each start issues
     * at most one cache bind.
     */
    private boolean cacheServiceBindRequested;
    private AudioCacheService audioCacheService;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private SeekBar seekBar;
    /**
     * Stays -1 until onCreate resolves it through AppUtils.getActivityId. The -1 check there keeps
     * an already resolved id.
     */
    int activityId = -1;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private ProgressBar downloadProgress;
    /**
     * -1 while no episode is shown. Only loadTrack and restored state assign it, and loadTrack
     * does so only when the playlist has an item at the index.
     */
    private int trackIndex = -1;
    private Playlist playlist;
    /**
     * Static, so every instance of this screen shares one checker for isParentReachable.
     */
    private static ParentActivityChecker parentChecker = new ParentActivityChecker();
    private int swatchColor;
    /**
     * Flipped on every blinkTimer tick, so the current time text alternates between visible and
     * invisible while paused.
     */
    private boolean blinkVisible;
    private boolean shareEnabled = true;
    /**
     * STREAM until onStart reads the preference through PodcastPreferences.getPlayerType. The play
     * button and the Play context item pass it to playWithMode, while the Stream item always
     * passes STREAM.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Final and created with the instance, so the delayed status restore after a delete runs on
     * the thread that created the activity.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Default tint for the play and pause icons and the text views. applyToolbarColor replaces it
     * with an explicit color or the toolbar theme's text color.
     */
    private int toolbarColor = 0xDFFFFFFF;

    /**
     * These four are captured in onCreateOptionsMenu and stay null until the menu exists, so every
     * updater checks them for null first.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;


    /**
     * Looks the seek bar up lazily. onStop clears the field so the next call finds the current
     * view again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Treats NONE from the cache like an unbound cache and returns the fallback instead. Example:
     * the cache reports DOWNLOADED for the file, so DOWNLOADED is shown; it reports NONE and the
     * fallback is PLAYING, so PLAYING is shown.
     */
    private CacheItem.CacheStatus resolveCacheStatus(String fileUri, CacheItem.CacheStatus fallback) {
        CacheItem.CacheStatus status = audioCacheService != null
            ? audioCacheService.getStatus(fileUri)
            : CacheItem.CacheStatus.NONE;
        return status != CacheItem.CacheStatus.NONE ? status : fallback;
    }

    /**
     * A color of -1 means "use the theme": the toolbar_theme attribute is resolved and its text
     * color taken. If the attribute resolves to 0, the previous toolbarColor is kept. The chosen
     * color is then applied to the icons and to every text view in the controls and header that is
     * present.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            toolbarColor = color;
        }

        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            // SRC_IN keeps the icon's shape (its alpha) and replaces its pixels with toolbarColor,
            // so the icon takes the toolbar text color whatever its drawable color.
            playImageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(toolbarColor);
        }

        TextView statusTextView = (TextView) findViewById(R.id.status_text);
        if (statusTextView != null) {
            statusTextView.setTextColor(toolbarColor);
        }

        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(toolbarColor);
        }

        TextView trackTextView = (TextView) findViewById(R.id.track_text);
        if (trackTextView != null) {
            trackTextView.setTextColor(toolbarColor);
        }

        TextView dateTextView = (TextView) findViewById(R.id.date_text);
        if (dateTextView != null) {
            dateTextView.setTextColor(toolbarColor);
        }
    }

    /**
     * startService keeps the service running independently of the binding. When not yet bound, the
     * bind is requested and onServiceConnected sets up the seek bar. When already bound, the seek
     * bar is set up at once.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!audioServiceBound) {
            audioServiceBindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    /**
     * Adds an item only when the id is not in the menu yet, so adding the same id twice leaves a
     * single entry.
     */
    private static void addContextMenuItem(ContextMenu menu, int id, int title) {
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, Menu.NONE, title);
        }
    }

    /**
     * STOPPED and READY clear the status line. Every other status shows its own label from
     * getLabel. The view is looked up lazily because onStop clears the cached reference.
     */
    private void updateStatusText(CacheItem.CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Chooses how to start the shown track. Local files and assets play at once. A remote,
     * non-live item that is not downloaded either streams (STREAM mode) or is queued for download.
     * An already downloaded remote item plays from the cache. Without a bound cache service,
     * remote items only show a toast. Nothing happens when the playlist is missing or trackIndex
     * is out of range.
     */
    private void playWithMode(PlayerType mode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                // The service is given this screen's playlist before any play intent, so the
                // TRACK_INDEX extra refers to the same list. The same value 2 is sent as the
                // PLAYER_TYPE extra and checked by AudioServiceReceiver and by onServiceConnected.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setCacheEnabled(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                if (item.isLocalFile() || item.isAsset()) {
                    Intent playIntent = new Intent("com.belrelia.audiobook.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
                    // Seek bar units are milliseconds, because loadTrack sets its max to duration
                    // * 1000. Example: the bar is at 90000, so SEEK_TO is 90000 and the cache
                    // stores 90000 for this URI, which restoreSavedPosition later brings back.
                    int seekTo = getSeekProgress();
                    playIntent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", seekTo);

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(item.uri, seekTo);
                    }
                    // The status is set before the service starts so the line changes at once.
                    // Later STATE_CHANGED broadcasts overwrite it.
                    updateStatusText(CacheItem.CacheStatus.PLAYING);
                    startAudioService(playIntent);
                } else if (!item.type.isLiveStream() && item.isRemote()) {
                    if (audioCacheService != null) {
                        if (!audioCacheService.isDownloaded(item.uri)) {
                            if (mode == PlayerType.STREAM) {
                                Intent playIntent = new Intent("com.belrelia.audiobook.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                playIntent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
                                int seekTo = getSeekProgress();
                                playIntent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", seekTo);

                                audioCacheService.setProgress(item.uri, seekTo);
                                // Shows PLAYING only when the service is already on this same file
                                // and reports isPlayingLocal. Otherwise the status becomes
                                // STREAMING, since the file is not downloaded and will be read
                                // from the network.
                                CacheItem.CacheStatus status = (audioService != null
                                    && isCurrentFile(audioService.getCurrentItem().uri)
                                    && audioService.isPlayingLocal())
                                    ? CacheItem.CacheStatus.PLAYING
                                    : CacheItem.CacheStatus.STREAMING;
                                updateStatusText(status);
                                startAudioService(playIntent);
                            } else {
                                // download first
                                if (isDownloadable(item.uri)) {
                                    String destinationUri = item.uri;
                                    if (destinationUri != null && destinationUri.length() > 0) {
                                        if (StorageChecker.isExternalStorageAvailable()) {
                                            // The current seek position is stored before the
                                            // download starts, so playback started after the
                                            // download can resume where the bar was.
                                            audioCacheService.setProgress(item.uri, getSeekProgress());
                                            // download returns false when it cannot start. That is
                                            // reported with a toast and no playback is attempted.
                                            if (!audioCacheService.download(destinationUri, true)) {
                                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        } else {
                            // The file is already in the cache, so it plays directly and the same
                            // seek position is passed on and stored.
                            Intent playIntent = new Intent("com.belrelia.audiobook.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            playIntent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
                            int seekTo = getSeekProgress();
                            playIntent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", seekTo);

                            audioCacheService.setProgress(item.uri, seekTo);
                            // Reversed from the stream case: the status is PLAYING unless the
                            // service is on this file and still reports isStreaming, in which case
                            // STREAMING stays visible.
                            CacheItem.CacheStatus status = (audioService != null
                                && isCurrentFile(audioService.getCurrentItem().uri)
                                && audioService.isStreaming())
                                ? CacheItem.CacheStatus.STREAMING
                                : CacheItem.CacheStatus.PLAYING;
                            updateStatusText(status);
                            startAudioService(playIntent);
                        }
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Keeps exactly one of play and pause visible when both exist. The buttons container gets the
     * opposite action, so a tap on it pauses while playing and plays while stopped or paused.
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
     * False while the cache is unbound. Otherwise it is true for any status except QUEUED,
     * DOWNLOADING, DOWNLOADED and PLAYING, so NONE, STREAMING, PAUSED, CANCELLED or ERROR still
     * allow a download.
     */
    private boolean isDownloadable(String canonicalUri) {
        if (audioCacheService == null) return false;
        CacheItem.CacheStatus status = audioCacheService.getStatus(canonicalUri);
        return status != CacheItem.CacheStatus.QUEUED
            && status != CacheItem.CacheStatus.DOWNLOADING
            && status != CacheItem.CacheStatus.DOWNLOADED
            && status != CacheItem.CacheStatus.PLAYING;
    }

    /**
     * Makes the episode at index the shown one and refreshes every view that depends on it. An
     * index with no item (getItem returns null) leaves trackIndex and all views unchanged.
     */
    private void loadTrack(int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                // trackIndex is assigned first because getCurrentFile, the status helpers and the
                // menu updaters below all read the item through it.
                trackIndex = index;

                String title = item.title;
                String description = item.description;
                String datePublished = null;
                // A parseable date is shown as a relative span at minute resolution with
                // abbreviated units and months. A date DateParser cannot parse is shown as the raw
                // string. An empty or null date hides the date line.
                if (item.date != null && item.date.length() > 0) {
                    Date publishDate = DateParser.parse(item.date);
                    Date now = new Date();
                    if (publishDate != null) {
                        datePublished = DateUtils.getRelativeTimeSpanString(publishDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        datePublished = item.date;
                    }
                }

                TextView titleText = (TextView) findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }

                TextView trackText = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // The index is zero-based, so it is shown plus one. Example: index 0 in a
                    // playlist of 12 fills x_of_y with 1 and 12.
                    String trackInfo = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackText != null) {
                        trackText.setText(trackInfo);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else if (trackText != null) {
                    trackText.setVisibility(View.GONE);
                }

                TextView dateText = (TextView) findViewById(R.id.date_text);
                if (datePublished != null && datePublished.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(datePublished);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else if (dateText != null) {
                    dateText.setVisibility(View.GONE);
                }

                TextView descView = (TextView) findViewById(R.id.description_text);
                if (descView != null) {
                    // A null description falls back to the no_description string instead of
                    // leaving the previous episode's text.
                    descView.setText(description != null ? description : getString(R.string.no_description));
                }

                TextView artistsTitleText = (TextView) findViewById(R.id.artist_heading);
                View artistsTitleLine = findViewById(R.id.artist_line);
                TextView artistsText = (TextView) findViewById(R.id.artist_text);
                StringBuilder artists = new StringBuilder();
                if (artists.length() > 0) {
                    if (artistsTitleText != null) {
                        artistsTitleText.setVisibility(View.VISIBLE);
                    }
                    if (artistsTitleLine != null) {
                        artistsTitleLine.setVisibility(View.VISIBLE);
                    }
                    if (artistsText != null) {
                        artistsText.setText(artists.toString());
                        artistsText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistsTitleText != null) {
                        artistsTitleText.setVisibility(View.GONE);
                    }
                    if (artistsTitleLine != null) {
                        artistsTitleLine.setVisibility(View.GONE);
                    }
                    if (artistsText != null) {
                        artistsText.setVisibility(View.GONE);
                    }
                }

                // The status line comes from the cache when it is bound. The download bar stays
                // only while this file is DOWNLOADING, so switching tracks never leaves another
                // file's progress on screen.
                refreshCacheStatus(item.uri);

                CacheItem.CacheStatus status = getCacheStatus(item.uri);
                if (status != CacheItem.CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // item.duration is in seconds and the seek bar works in milliseconds. Example:
                // 1800 seconds sets the max to 1,800,000 and the total time text from
                // formatSeconds(1800). A duration of 0 or less keeps the previous max and total.
                if (item.duration > 0) {
                    setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                // Runs after the max is set, because a progress above the current max would be
                // clamped by the seek bar.
                restoreSavedPosition(item.uri);

                // The menu items, the play/pause state and the status refresh last, once
                // trackIndex and the views reflect the new episode.
                updateGotoTrackItem();
                updateMenuItems();

                updateControls();

                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (")
                        .append(AppUtils.getActivityName(this, activityId))
                        .append(")");
            }
        }
    }

    /**
     * True when the bound service holds the same playlist as this screen, as judged by
     * isSamePlaylist. It does not check which track the service is on.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isDownloading(String canonicalUri) {
        if (audioCacheService == null) return false;
        return audioCacheService.getStatus(canonicalUri) == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Compares the playlist's own current index with the shown track, not the service's index.
     * Used by updateGotoTrackItem.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isQueuedOrDownloading(String canonicalUri) {
        if (audioCacheService == null) return false;
        CacheItem.CacheStatus status = audioCacheService.getStatus(canonicalUri);
        return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Despite its name, this tests only that the bound service holds this playlist and is
     * positioned on the shown track. Callers add isPlaying or isPaused when they need a playback
     * state.
     */
    private boolean isPlayingCurrentTrack() {
        return audioService != null
            && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist())
            && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Null and empty URIs never match. Since getCurrentFile returns an empty string when no item
     * is shown, this keeps a missing URI from matching a missing current file.
     */
    private boolean isCurrentFile(String fileUri) {
        return fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFile());
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * NONE whenever the cache service is unbound, so callers see "no status" rather than null.
     */
    private CacheItem.CacheStatus getCacheStatus(String canonicalUri) {
        return audioCacheService != null
            ? audioCacheService.getStatus(canonicalUri)
            : CacheItem.CacheStatus.NONE;
    }

    /**
     * Acts only when the service is on this track. The cache is marked PAUSED first, then a PAUSE
     * intent is delivered through startService, which also works while a bind is still pending.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null && isPlayingCurrentTrack()) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
            }
            Intent intent = new Intent("com.belrelia.audiobook.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Returns 0 when the seek bar view is absent, so play intents then start from the beginning.
     */
    private int getSeekProgress() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Resolves the shown item's URI through trackIndex. It falls back to an empty string when the
     * playlist or item is missing, and the receivers' length checks then make every comparison
     * fail.
     */
    private String getCurrentFile() {
        String currentFile = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                currentFile = item.uri;
            }
        }
        return currentFile;
    }

    private void refreshCacheStatus(String canonicalUri) {
        if (audioCacheService != null) {
            CacheItem.CacheStatus status = audioCacheService.getStatus(canonicalUri);
            updateStatusText(status);
        }
    }

    /**
     * Looks up the progress bar lazily and hides it if present. Absent views are ignored.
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
     * Copies the cached position (milliseconds) into the seek bar and the time text. Nothing
     * happens while the cache is unbound or the seek bar is missing.
     */
    private void restoreSavedPosition(String canonicalUri) {
        if (audioCacheService != null) {
            int lastPosition = audioCacheService.getProgress(canonicalUri);
            // With no saved position the seek bar starts from zero.
            if (getSeekBar() != null) {
                if (lastPosition > 0) {
                    seekBar.setProgress(lastPosition);
                    setCurrentTimeText(TimeFormatter.formatTime(lastPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            }
        }
    }

    /**
     * The go-to item should show when the service plays this playlist and the playlist's current
     * index is not the shown track. The menu is rebuilt only when visibility actually changes, to
     * avoid redrawing on every call.
     */
    private void updateGotoTrackItem() {
        if (gotoTrackItem != null) {
            boolean visible = gotoTrackItem.isVisible();
            boolean shouldShow = audioService != null
                && trackIndex != -1
                && isPlaylistActive()
                && !isCurrentTrack();
            if (visible != shouldShow) {
                gotoTrackItem.setVisible(shouldShow);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    /**
     * Syncs the download, cancel and delete items with the cache. Download and cancel are gated on
     * the file being remote and not cached. The menu is rebuilt only if something changed.
     */
    private void updateMenuItems() {
        // Collects whether any item changed, so the menu is invalidated once at the end instead of
        // once per item.
        boolean dirty = false;

        if (audioCacheService != null && playlist != null) {
            String currentFile = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            // Shared precondition for download and cancel: the item is remote and the cache does
            // not hold it yet. Local files and downloaded episodes hide both items.
            boolean downloadable = item != null && item.isRemote() && !audioCacheService.isDownloaded(currentFile);

            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                // Download also needs a status other than QUEUED, DOWNLOADING, DOWNLOADED and
                // PLAYING. Example: a remote, undownloaded file in QUEUED state hides download,
                // and here cancel stays hidden too, since it needs DOWNLOADING.
                boolean isVisible = downloadable && isDownloadable(currentFile);
                if (visible != isVisible) {
                    downloadItem.setVisible(isVisible);
                    dirty = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean isVisible = downloadable && isDownloading(currentFile);
                if (visible != isVisible) {
                    cancelDownloadItem.setVisible(isVisible);
                    dirty = true;
                }
            }

            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                // Delete depends only on the cache holding the file, whether the item is remote or
                // not.
                boolean isVisible = audioCacheService.isDownloaded(getCurrentFile());
                if (visible != isVisible) {
                    deleteItem.setVisible(isVisible);
                    dirty = true;
                }
            }
        } else {
            // Without a cache service or a playlist the state cannot be checked, so any visible
            // download, cancel or delete item is hidden.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                dirty = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                dirty = true;
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                dirty = true;
            }
        }

        if (dirty) {
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    /**
     * Pulls the current playback state from the bound service, for use right after loadTrack. If
     * the service is elsewhere, this track shows play and no blink. Otherwise the states are
     * handled as in AudioServiceReceiver's STATE_CHANGED branch, but the state is read from the
     * service instead of a broadcast.
     */
    private void updateControls() {
        if (audioService != null) {
            if (!isPlayingCurrentTrack()) {
                updatePlayPauseButtons(false);
                stopBlink();
                return;
            }
            updatePlayPauseButtons(audioService.isPlaying());

            AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Playing) {
                setupSeekBar();
                stopBlink();
                // While playing, a cache status such as DOWNLOADED or STREAMING wins, and PLAYING
                // is shown only when the cache has nothing for the file.
                updateStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING));
            } else if (state == AudioService.PlaybackState.Paused) {
                startBlink();
                updateStatusText(CacheItem.CacheStatus.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                // Stopped puts the seek bar and time text back to zero before the status is shown.
                resetProgress();
                stopBlink();
                updateStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED));
            } else if (state == AudioService.PlaybackState.Preparing) {
                stopBlink();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote()) {
                        if (audioCacheService == null || !audioCacheService.isDownloaded(item.uri)) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Resets the seek bar to zero and the time text to 0:00. The lookup is inline because
     * getSeekBar is not used here.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    // Toggles the current time text while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Looks up the seek bar again on every call instead of using the cached field. When the
     * service is prepared and on this track, the bar follows the service's duration and position.
     * Otherwise it shows the cache's saved position, or zero. A fresh listener replaces any
     * earlier one each time.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isActiveTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
            if (audioService.isPrepared() && isActiveTrack) {
                seekBar.setMax(audioService.getDuration());
                int currentSeek = audioService.getPosition();
                if (currentSeek > 0) {
                    seekBar.setProgress(currentSeek);
                    setCurrentTimeText(TimeFormatter.formatTime(currentSeek));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                // The total time uses the service's millisecond duration through formatTime,
                // unlike loadTrack, which uses the item's seconds through formatSeconds.
                setTotalTimeText(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");
                if (audioService.isPlaying()) {
                    // The first refresh is one second out. progressUpdater then reschedules itself
                    // while the service keeps playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
                if (audioCacheService != null && item != null) {
                    int lastPosition = audioCacheService.getProgress(item.uri);
                    if (lastPosition > 0) {
                        seekBar.setProgress(lastPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(lastPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    // Without a cache or an item the bar goes to zero, but the time text is left
                    // as it was.
                    seekBar.setProgress(0);
                }
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar slider, int progress, boolean fromUser) {
                    // fromUser filters out the setProgress calls made by the updater and the
                    // receivers, so those never loop back as seeks.
                    if (fromUser && audioService != null) {
                        boolean isActiveTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                        if (isActiveTrack) {
                            // Only the active track seeks the service. For any other track the new
                            // position is just stored, and the next play sends it as SEEK_TO
                            // through getSeekProgress.
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.formatTime(progress));
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentFile(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar slider) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar slider) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying() && isActiveTrack);
        }
    }

    /**
     * Starts the paused-state blink. The null check guards the field, which is set at
     * construction.
     */
    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Does nothing until currentTimeText has been looked up. Otherwise it stops the timer and
     * leaves the text visible, so the blink never stops on its invisible half.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs once a second through postDelayed on the seek bar. It updates position and time text
     * only for the active track and reschedules only while the service is playing, so a pause or
     * stop ends the loop after one more update.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null
                && audioService != null
                && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isActiveTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                if (isActiveTrack) {
                    int currentSeek = audioService.getPosition();
                    if (currentSeek > 0) {
                        seekBar.setProgress(currentSeek);
                        setCurrentTimeText(TimeFormatter.formatTime(currentSeek));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Handles cache broadcasts. Each branch first checks that the broadcast's URI (FROM_URI or
     * FILE) matches getCurrentFile, so events for other episodes leave this screen alone. LOADED
     * is the exception and checks the cache file name instead.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belrelia.audiobook.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.belrelia.audiobook.extra.FILENAME");
                // The two names are the shared cache file and this podcast's own cache file, the
                // same names the connection passes to mergeAndDelete and selectCache. Loading
                // either can change what is downloaded, so the menu is refreshed.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast_1585029692_00f3336b4d_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    updateMenuItems();
                }
            } else if ("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    updateStatusText(CacheItem.CacheStatus.DOWNLOADED);
                    if (fromUri != null && audioCacheService != null && playlist != null) {
                        String key = fromUri;
                        // -1 marks "the service is not on this track". Then only the status is stored, so
                        // a saved position is not overwritten with an invalid value.
                        int currentSeek = isPlayingCurrentTrack() ? audioService.getPosition() : -1;
                        if (currentSeek != -1) {
                            audioCacheService.setProgressAndStatus(key, currentSeek, CacheItem.CacheStatus.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.belrelia.audiobook.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // The deleted message stays for 4.5 seconds. The delayed task then shows the
                    // service's PLAYING or PAUSED state if it reports one, else the cache status,
                    // and refreshes the menu.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (uiHandler != null) {
                        uiHandler.postDelayed(() -> {
                            if (audioService != null) {
                                if (audioService.isPlaying()) {
                                    updateStatusText(CacheItem.CacheStatus.PLAYING);
                                } else if (audioService.isPaused()) {
                                    updateStatusText(CacheItem.CacheStatus.PAUSED);
                                } else {
                                    if (audioCacheService != null) {
                                        updateStatusText(audioCacheService.getStatus(getCurrentFile()));
                                    }
                                }
                            } else if (audioCacheService != null) {
                                updateStatusText(audioCacheService.getStatus(getCurrentFile()));
                            }
                            updateMenuItems();
                        }, 4500);
                    }
                    // The toast uses the activity as context. The receiver's context is used only
                    // to read strings.
                    Toast.makeText(Podcast_1585029692_00f3336b4d_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.belrelia.audiobook.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    updateStatusText(CacheItem.CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.belrelia.audiobook.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    String message = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, message));
                    } else {
                        updateStatusText(CacheItem.CacheStatus.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("com.belrelia.audiobook.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                    String statusStr = intent.getStringExtra("com.belrelia.audiobook.extra.STATUS");
                    if (statusStr != null) {
                        // valueOf throws on a name that is not a CacheItem.CacheStatus, so the STATUS
                        // extra must hold an exact constant name.
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusStr);
                        updateStatusText(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * On connect, the shared cache file is merged away and this podcast's cache file is selected.
     * onStart repeats the same two calls when the cache is already bound, so the selection is
     * renewed on every start.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Both services return a ServiceBinder that holds the service by reference. get() can
            // return null once that service is gone, which the null checks below handle.
            ServiceBinder binder = (ServiceBinder) service;
            // The null check that follows handles a binder whose reference no longer yields a
            // service. cacheServiceBound is still set, so onStop will unbind.
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            if (audioCacheService != null) {
                audioCacheService.mergeAndDelete("audio_cache.dat");
                audioCacheService.selectCache("Podcast_1585029692_00f3336b4d_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // The status is refreshed here because loadTrack may have run in onStart
                        // before the cache was connected, when no status could be read.
                        refreshCacheStatus(item.uri);
                        boolean isActiveTrack = audioService != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && audioService.currentTrackIndex == trackIndex;
                        // When the service is on this track, setupSeekBar owns the bar with the
                        // live position. Only otherwise is the saved position applied, so a stale
                        // saved value never overwrites live progress.
                        if (!isActiveTrack) {
                            restoreSavedPosition(item.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Reconciles playlists between this screen and the service. A matching service playlist
     * replaces this screen's instance, so both share one current index. A different playlist the
     * service is not preparing, playing or paused on is replaced by this screen's. An empty
     * service playlist also receives this screen's. Any other case leaves the service's playlist
     * alone.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            // A reference that no longer yields a service leaves audioServiceBound false, and
            // onStop still unbinds through audioServiceBindRequested.
            if (audioService == null) return;
            audioServiceBound = true;
            // Runs before the playlist reconciliation, so the seek bar reflects the service's
            // state as it was at connection time.
            setupSeekBar();
            if (playlist != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                    } else if (audioServicePlaylist.state != AudioService.PlaybackState.Preparing
                        && audioServicePlaylist.state != AudioService.PlaybackState.Playing
                        && audioServicePlaylist.state != AudioService.PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                supportInvalidateOptionsMenu();
                // Returning to a paused episode restarts the blink that onStop turned off. It
                // requires the playlist's current index to be the shown track and its item to
                // match the service's current item.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                        startBlink();
                    }
                }
            } else {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // With no playlist of its own, the screen adopts the service's playlist only when
                // it is non-empty, was started with player type 2, and names this class (exact
                // class name) or an owner contained in it. It then shows the playlist's current
                // track.
                if (audioServicePlaylist != null && audioServicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    String thisClassName = Podcast_1585029692_00f3336b4d_Episode.this.getClass().getName();
                    if (thisClassName.equals(audioServicePlaylist.activityClassName) || thisClassName.contains(audioServicePlaylist.ownerName)) {
                        playlist = audioServicePlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioServiceBound = false;
            audioService = null;
        }
    };

    /**
     * Shows download progress for the current file only. Known sizes update both the text and the
     * progress bar, while an unknown total shows only the downloaded byte count. Cancel and error
     * hide the bar and refresh the menu.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belrelia.audiobook.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    long progressBytes = intent.getLongExtra("com.belrelia.audiobook.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.belrelia.audiobook.extra.TOTAL_BYTES", 0);
                    // A totalBytes of 0 means the size is unknown, and it is also the default when
                    // the extra is missing, so no ratio is drawn.
                    if (totalBytes > 0) {
                        setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Both byte counts go through toProgressUnits so the bar's max and
                        // progress use the same scale. The bar hides once progress reaches the
                        // total. Example: 512 of 1024 units shows the bar, and 1024 of 1024 hides
                        // it.
                        int progress = TimeFormatter.toProgressUnits(progressBytes);
                        int total = TimeFormatter.toProgressUnits(totalBytes);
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
            } else if ("com.belrelia.audiobook.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    updateStatusText(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.belrelia.audiobook.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    String message = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, message));
                    } else {
                        updateStatusText(CacheItem.CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Follows AudioService broadcasts: state changes, position updates, track changes and errors.
     * State changes apply only when they concern the track shown here, and any other state
     * broadcast returns this screen to its idle, saved-position view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belrelia.audiobook.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.belrelia.audiobook.extra.STATE");
                int playerType = intent.getIntExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.belrelia.audiobook.extra.CURRENT_ITEM");
                // Acts only on player type 2, and only when the playlist's current index is the
                // shown track and the broadcast's item matches it. That keeps another player or
                // another episode from driving these controls.
                if (playerType == 2
                    && playlist != null
                    && currentItem != null
                    && playlist.getCurrentIndex() == trackIndex
                    && currentItem.isSameAs(playlist.getCurrentItem())) {
                    // STATE must hold an exact PlaybackState name, since valueOf throws for any
                    // other string. The same parse is repeated below to decide on the go-to item.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                    updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
                    if (state == AudioService.PlaybackState.Playing) {
                        setupSeekBar();
                        stopBlink();
                        updateStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING));
                    } else if (state == AudioService.PlaybackState.Paused) {
                        startBlink();
                        updateStatusText(CacheItem.CacheStatus.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopBlink();
                        updateStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED));
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        stopBlink();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isRemote()) {
                                if (audioCacheService == null || !audioCacheService.isDownloaded(item.uri)) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                    if (AudioService.PlaybackState.valueOf(stateStr) == AudioService.PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                } else {
                    // The broadcast concerns something else, so this screen shows its own saved
                    // position with the play button and no blink.
                    resetProgress();
                    restoreSavedPosition(getCurrentFile());
                    updatePlayPauseButtons(false);
                    stopBlink();
                }
            } else if ("com.belrelia.audiobook.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("com.belrelia.audiobook.extra.FILE");
                // Only positions for the shown file are applied. The position is also saved to the
                // cache, so reopening the episode resumes there.
                if (isCurrentFile(file)) {
                    int position = intent.getIntExtra("com.belrelia.audiobook.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(file, position);
                    }
                }
            } else if ("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now-playing text is not shown on this screen.
            } else if ("com.belrelia.audiobook.broadcast.TRACK_CHANGED".equals(action)) {
                // When the service moves to another track of this same playlist, the screen
                // follows it. A -1 index falls through to loadTrack, which ignores indexes without
                // an item.
                int newTrackIndex = intent.getIntExtra("com.belrelia.audiobook.extra.TRACK_INDEX", -1);
                if (isPlaylistActive() && newTrackIndex != trackIndex) {
                    loadTrack(newTrackIndex);
                }
            } else if ("com.belrelia.audiobook.broadcast.ERROR".equals(action)) {
                // Errors carry no URI here, so any service error marks the status line while the
                // service is bound.
                if (audioService != null) {
                    updateStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Play uses the preferred playerMode read in onStart, so it either streams or downloads first
     * depending on the setting.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View unused) {
            playWithMode(playerMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Pause goes through pausePlayback, which does nothing unless the service is on this track.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View unused) {
            pausePlayback();
        }
    }

    /**
     * These two instances are swapped onto the buttons container by updatePlayPauseButtons and set
     * once on the play and pause buttons in onCreate.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Builds the controls, wires the buttons and context menus, resolves activityId and picks the
     * initial track. A trackIndex restored here without a playlist is loaded in onStart, which
     * fetches the last playlist when none is set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1585029692_00f3336b4d_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.episode_controls);
            // NO_ID keeps the inflated layout's own id instead of replacing it, so the ids from
            // episode_controls still work afterwards.
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflated = musicControlsStub.inflate();
            if (inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Long-pressing play, pause or their container opens the context menu built in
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

        if (activityId == -1) {
            activityId = AppUtils.getActivityId(this, "com.belrelia.audiobook.Podcast_1585029692_00f3336b4d");
        }

        if (savedInstanceState != null) {
            // "Track" matches the key written in onSaveInstanceState.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                // The playlist is replaced by PlaylistManager's last playlist before the track
                // from the intent is loaded, so the index refers to that list.
                int track = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1585029692_00f3336b4d_PlaylistManager.getLastPlaylist();
                loadTrack(track);
            }
        }

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout);

        // Volume keys on this screen adjust the music stream instead of the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 starts with the toolbar theme's text color. onToolbarSwatchReady can later apply the
        // swatch's body text color.
        applyToolbarColor(-1);
    }

    /**
     * Only the header is shown unless the cache is bound and a playlist is set. A remote,
     * undownloaded file gets download, cancel and stream choices plus pause and stop for the
     * active track. Other files get play, pause and stop. Rewind appears once the bar is past
     * zero, and delete appears for cached files.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            boolean downloadable = item != null && item.isRemote() && !audioCacheService.isDownloaded(getCurrentFile());
            // Download and download-and-play appear together, and only when the status still
            // allows a new download.
            if (downloadable) {
                if (downloadEnabled && isDownloadable(getCurrentFile())) {
                    addContextMenuItem(menu, MENU_ITEM_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addContextMenuItem(menu, MENU_ITEM_DOWNLOAD, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFile())) {
                    addContextMenuItem(menu, MENU_ITEM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }
                String currentFile = getCurrentFile();
                CacheItem.CacheStatus status = getCacheStatus(currentFile);
                // Stream is offered unless the file is already streaming, downloading, downloaded,
                // playing or paused. Example: QUEUED still offers Stream, while DOWNLOADING does
                // not.
                boolean canStream = audioCacheService != null
                    && status != CacheItem.CacheStatus.STREAMING
                    && status != CacheItem.CacheStatus.DOWNLOADING
                    && status != CacheItem.CacheStatus.DOWNLOADED
                    && status != CacheItem.CacheStatus.PLAYING
                    && status != CacheItem.CacheStatus.PAUSED;
                if (canStream) {
                    addContextMenuItem(menu, MENU_ITEM_STREAM, R.string.audio_context_menu_stream);
                }
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addContextMenuItem(menu, MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addContextMenuItem(menu, MENU_ITEM_STOP, R.string.audio_context_menu_stop);
                }
            } else {
                if (audioService == null) {
                    if (!(isPlayingCurrentTrack() && audioService.isPlaying())) {
                        addContextMenuItem(menu, MENU_ITEM_PLAY, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!(isPlayingCurrentTrack() && audioService.isPlaying())) {
                        addContextMenuItem(menu, MENU_ITEM_PLAY, R.string.audio_context_menu_play);
                    }
                    if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                        addContextMenuItem(menu, MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addContextMenuItem(menu, MENU_ITEM_STOP, R.string.audio_context_menu_stop);
                    }
                }
            }
            // Rewind is offered from the local seek bar's progress, whether or not the service is
            // on this track.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addContextMenuItem(menu, MENU_ITEM_REWIND, R.string.audio_context_menu_rewind);
            }
            if (audioCacheService.isDownloaded(getCurrentFile())) {
                addContextMenuItem(menu, MENU_ITEM_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Item ids 11 to 19 added by onCreateContextMenu and matched in onContextItemSelected. Each
     * must stay distinct within the context menu.
     */
    private static final int MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_ITEM_DOWNLOAD = 12;
    private static final int MENU_ITEM_CANCEL_DOWNLOAD = 13;
    private static final int MENU_ITEM_STREAM = 14;
    private static final int MENU_ITEM_PLAY = 15;
    private static final int MENU_ITEM_PAUSE = 16;
    private static final int MENU_ITEM_STOP = 17;
    private static final int MENU_ITEM_REWIND = 18;
    private static final int MENU_ITEM_DELETE = 19;

    /**
     * Cases ending in return true skip the trailing lines. Stream, Play and a download-and-play
     * that found its item reach break and then the final return true. Without a bound cache,
     * download and delete are sent as intents carrying FROM_URI so the cache service handles them
     * once started.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
        case MENU_ITEM_DOWNLOAD_AND_PLAY:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    // The PendingIntent built with this request code is handed to the cache
                    // download so it can launch playback of this track when the download ends.
                    int requestCode = IdGenerator.next();
                    PendingIntent pendingIntent = Podcast_1585029692_00f3336b4d.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                    if (audioCacheService != null) {
                        audioCacheService.download(getCurrentFile(), false, true, pendingIntent);
                    } else {
                        Intent autoplayIntent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        autoplayIntent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentFile());
                        autoplayIntent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", true);
                        autoplayIntent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY_INTENT", pendingIntent);
                        startService(autoplayIntent);
                    }
                    // This break leaves the switch, not just the if, so a found item ends at the
                    // trailing return true.
                    break;
                }
            }
            return true;
        case MENU_ITEM_DOWNLOAD: {
            if (audioCacheService != null) {
                audioCacheService.download(getCurrentFile(), false);
            } else {
                Intent downloadIntent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentFile());
                downloadIntent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", false);
                startService(downloadIntent);
            }
            } return true;
        case MENU_ITEM_CANCEL_DOWNLOAD: {
            if (audioCacheService != null) {
                audioCacheService.cancelDownload(getCurrentFile());
            }
            } return true;
        case MENU_ITEM_STREAM:
            playWithMode(PlayerType.STREAM);
            break;
        case MENU_ITEM_PLAY: {
            playWithMode(playerMode);
            } break;
        case MENU_ITEM_PAUSE: {
            if (isPlayingCurrentTrack()) {
                pausePlayback();
            }
            } return true;
        case MENU_ITEM_STOP: {
            if (isPlaylistActive()) {
                Intent intent = new Intent("com.belrelia.audiobook.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
            } return true;
        case MENU_ITEM_REWIND: {
            if (isPlaylistActive()) {
                // Rewind seeks the service to 0 and clears the saved progress of the playlist's
                // current item. The seek bar resets only if the service is still on the shown
                // track.
                audioService.seekTo(0);
                if (audioCacheService != null && playlist != null) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    if (audioItem != null) {
                        audioCacheService.setProgress(audioItem.uri, 0);
                    }
                }
                if (getSeekBar() != null && isPlayingCurrentTrack()) {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            }
            } return true;
        case MENU_ITEM_DELETE:
            if (audioCacheService != null) {
                audioCacheService.deleteCache(getCurrentFile());
            } else {
                Intent deleteIntent = new Intent("com.belrelia.audiobook.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentFile());
                startService(deleteIntent);
            }
            return true;
        default:
            return super.onContextItemSelected(item);
        }

        getActivityTitleForAnalytics();

        return true;
    }

    /**
     * Keeps references to four items so updateGotoTrackItem and updateMenuItems can toggle them
     * later without a menu argument.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Recomputes visibility whenever the menu is rebuilt. Go-to shows when the service holds this
     * playlist and its current index is set and differs from the shown track. The download items
     * use the same rules as updateMenuItems, but cancel also shows while the file is QUEUED.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(isActive && currentTrack != -1 && currentTrack != trackIndex);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        if (!downloadEnabled || audioCacheService == null || playlist == null) {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        } else {
            String currentFile = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean downloadable = item != null && item.isRemote() && !audioCacheService.isDownloaded(currentFile);
            if (downloadItem != null) {
                downloadItem.setVisible(downloadable && isDownloadable(currentFile));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(currentFile));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(audioCacheService.isDownloaded(getCurrentFile()));
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Cases that act directly return true. Preferences and Share instead set intent and break to
     * the shared startActivity call below.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;

        switch (item.getItemId()) {
            case R.id.rewind: {
                if (isPlayingCurrentTrack()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                }
                return true;
            case R.id.stop: {
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent("com.belrelia.audiobook.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                }
                return true;
            case R.id.goto_current_track: {
                // Go-to loads the playlist's current track and returns at once. A toast appears
                // only when there is no current index or no playlist.
                int msgId = R.string.no_current_track;
                if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        loadTrack(currentTrack);
                        return true;
                    } else {
                        msgId = R.string.no_current_track;
                    }
                } else {
                    msgId = R.string.error_no_playlist;
                }
                Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false);
                } else {
                    Intent downloadIntent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentFile());
                    downloadIntent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentFile());
                } else {
                    Intent deleteIntent = new Intent("com.belrelia.audiobook.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentFile());
                    startService(deleteIntent);
                }
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            // The shared text is the episode title with an optional details part, then its URI.
            // Example: title T, artist A, album B and a parseable date D give "T (A, B, D) uri",
            // while title T with only album B gives "T (B) uri". Without a playlist, the activity
            // title is shared instead.
            case R.id.share: {
                String building = "";
                String podcast = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String episode = audioItem.title;
                        String artists = audioItem.artist;
                        String album = audioItem.album;
                        String published = audioItem.date;
                        boolean includeArtists = artists != null && artists.length() > 0;
                        boolean includeAlbum = album != null && album.length() > 0;
                        boolean includePublished = published != null && published.length() > 0;
                        boolean needDetailsWrap = includeArtists || includeAlbum || includePublished;
                        if (needDetailsWrap) {
                            episode += " (";
                            Date date;
                            if (includeArtists) {
                                episode += artists;
                                if (includeAlbum) {
                                    episode += ", " + album;
                                }
                                if (includePublished) {
                                    date = DateParser.parse(published);
                                    if (date != null) {
                                        episode += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (includeAlbum) {
                                episode += album;
                                if (includePublished) {
                                    date = DateParser.parse(published);
                                    if (date != null) {
                                        episode += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (includePublished) {
                                date = DateParser.parse(published);
                                if (date != null) {
                                    episode += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            episode += ")";
                        }
                        episode += " ";
                        episode += audioItem.uri;
                        building = episode;
                    }
                    podcast = building;
                }
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, podcast));
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        // Reached only by Preferences and Share, both of which set intent before breaking.
        startActivity(intent);

        return true;
    }

    @Override
    public void onBackPressed() {
        // finish is called before the default back handling, so the activity closes even if the
        // base class would otherwise do something else.
        finish();
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * A swatch of -1 leaves the controls and header backgrounds untouched. bodyText goes to
     * applyToolbarColor, where -1 falls back to the theme text color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int bodyText) {
        if (swatch != -1) {
            swatchColor = swatch;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColor(bodyText);
    }

    /**
     * The order matters. The track loads first, then the player preference is read, both services
     * are bound and the receivers registered, and the seek bar is set up last. Bindings complete
     * asynchronously, so the connection callbacks redo the cache status and the seek bar once the
     * services arrive.
     */
    @Override
    public void onStart() {
        super.onStart();
        // When no playlist was kept, PlaylistManager's last playlist is used. An existing
        // trackIndex wins over the intent's TRACK_INDEX.
        if (playlist == null) {
            playlist = Podcast_1585029692_00f3336b4d_PlaylistManager.getLastPlaylist();
        }
        if (playlist != null) {
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int track = intent.getIntExtra("TRACK_INDEX", -1);
                    if (track != -1) {
                        loadTrack(track);
                    }
                }
            }
        }

        playerMode = PodcastPreferences.getPlayerType(this);

        // The audio service is only bound here, not started. startAudioService starts it when
        // playback is requested, and the START action carries player type 2 like every other
        // intent here.
        if (!audioServiceBound && !audioServiceBindRequested) {
            audioServiceBindRequested = true;
            Intent startIntent = new Intent("com.belrelia.audiobook.audio.action.START", null, getApplicationContext(), AudioService.class);
            startIntent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheServiceBindRequested) {
            cacheServiceBindRequested = true;
            Intent startIntent = new Intent("com.belrelia.audiobook.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started before binding, so it keeps running after onStop
            // unbinds. BIND_IMPORTANT raises its priority while bound.
            startService(startIntent);
            bindService(startIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.mergeAndDelete("audio_cache.dat");
            audioCacheService.selectCache("Podcast_1585029692_00f3336b4d_cache.dat");
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // them and clears the fields, so each start registers exactly one of each.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.belrelia.audiobook.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.belrelia.audiobook.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.belrelia.audiobook.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.belrelia.audiobook.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter fileDownloaderFilter = new IntentFilter("com.belrelia.audiobook.FileDownloader.broadcast.DOWNLOADED");
            fileDownloaderFilter.addAction("com.belrelia.audiobook.FileDownloader.broadcast.PROGRESS");
            fileDownloaderFilter.addAction("com.belrelia.audiobook.FileDownloader.broadcast.CANCELLED");
            fileDownloaderFilter.addAction("com.belrelia.audiobook.FileDownloader.broadcast.ERROR");
            fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, fileDownloaderFilter);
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
                localBroadcastManager.registerReceiver(audioCacheReceiver, audioCacheFilter);
            }
        }

        // Uses whatever service reference exists now. Until the service connects, this shows the
        // cache's saved position or zero.
        setupSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // requestSave gets the cache reference before it is cleared below.
        AudioCacheService.requestSave(this, audioCacheService);

        // A bind still pending counts too, so a connection requested in onStart is always released
        // here.
        if (audioServiceBound || audioServiceBindRequested) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBindRequested = false;
            audioService = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBindRequested = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // The blink starts again on the next start once the service reconnects paused.
        stopBlink();
        // Cached view references are dropped so the lazy getters look them up again after the next
        // start.
        statusText = null;
        seekBar = null;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // The layout set here contains the music_controls ViewStub that onCreate inflates.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Returns the podcast activity title string.
        return getString(R.string.Podcast_1585029692_00f3336b4d_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * Loads the content ad again after the base class's delayed load, into the same
     * contentAdLayout used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout);
    }

    /**
     * A reused activity takes the new intent, switches to PlaylistManager's last playlist if one
     * exists, and shows TRACK_INDEX when the extra is present. A missing index keeps the current
     * episode.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist lastPlaylist = Podcast_1585029692_00f3336b4d_PlaylistManager.getLastPlaylist();
            if (lastPlaylist != null) {
                playlist = lastPlaylist;
            }
            int track = intent.getIntExtra("TRACK_INDEX", -1);
            if (track != -1) {
                loadTrack(track);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
