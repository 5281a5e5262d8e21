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

public class Podcast_1586761215_c0300433cc_Episode extends AndromoActivity {

    //region AndromoActivity Implementation

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Parent reachability is checked with the material style.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1586761215_c0300433cc_activity_title);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 means none was extracted, and the layout keeps its default backgrounds.
        // The text colour is applied in either case.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout audioLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (audioLayout != null) {
                audioLayout.setBackgroundColor(this.swatchColor);
            }
            LinearLayout headerLayout = (LinearLayout)findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(this.swatchColor);
            }
        }

        applyTextColor(textColor);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent classes come from the string array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        // The activity finishes before the parent's back handling runs.
        this.finish();
        super.onBackPressed();
    }

    //endregion

    //region Activity Overrides

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the track index.
        outState.putInt("Track", this.trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Sets up the controls, reads the track index from saved state or the intent, and loads the
     * ad.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Call through.
        super.onCreate(savedInstanceState);

        // Get the local broadcast manager instance.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        //region Standard Initialization

        // Set the toolbar title.
        setToolbarTitle(R.string.Podcast_1586761215_c0300433cc_activity_title);

        //endregion

        //region Initialize User Interface

        // Create the music controls.
        ViewStub musicStub = (ViewStub)findViewById(R.id.music_controls);
        // The stub is inflated with NO_ID, so the inflated view keeps its own ids, which the
        // findViewById calls for play, pause and buttons rely on.
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.episode_controls);
            musicStub.setInflatedId(View.NO_ID);
            View musicView = musicStub.inflate();
            if (musicView == null) {
                musicStub.setVisibility(View.GONE);
            }
        }

        // Set the play click listener.
        if (this.playButton == null) {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this.playListener);
            // Play, pause and the controls area all open the same audio context menu on long
            // press.
            this.registerForContextMenu(this.playButton);
        }

        // Set the pause click listener.
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this.pauseListener);
            this.registerForContextMenu(this.pauseButton);
        }

        // The controls area acts as the play or pause toggle set in updatePlayPauseButtons.
        if (this.controlsView == null) {
            this.controlsView = findViewById(R.id.buttons);
        }
        if (this.controlsView != null) {
            this.registerForContextMenu(this.controlsView);
        }

        //endregion

        //region Extract Settings from Intent Extras

        // Set the activity id used for analytics.
        if (this.analyticsId == -1) {
            // The activity id is looked up only once and is kept for the analytics page name built
            // in showTrack.
            this.analyticsId = AppUtils.getActivityId(this, "com.belrelia.audiobook.Podcast_1586761215_c0300433cc");
        }

        // Check whether the activity was recreated.
        if (savedInstanceState != null) {

            // Yes - get the track index.
            this.trackIndex = savedInstanceState.getInt("Track");
            // On recreation the saved index is shown only if the playlist is already set.
            // Otherwise onStart loads the playlist and shows trackIndex.
            if ((this.playlist != null) && (this.trackIndex != -1)) {

                // Show the track.
                this.showTrack(this.trackIndex);
            }
        }

        // Check whether the playlist has been set.
        if ((this.playlist != null) && (this.trackIndex == -1)) {

            // No - get the track index from the intent extras.
            Intent intent = this.getIntent();
            if (intent != null) {

                // Get the selected track.
                int selectedTrack = intent.getIntExtra("TRACK_INDEX", -1);

                // Get an instance of the playlist.
                this.playlist = Podcast_1586761215_c0300433cc_PlaylistManager.getCurrentPlaylist();

                // Show the track.
                this.showTrack(selectedTrack);
            }
        }

        //endregion

        //region Initialize Ad

        AdLoader.loadAd(
                this,                                                           // Activity reference.
                (LinearLayout)findViewById(R.id.contentAdLayout)                // Ad layout.
        );

        //endregion

        // Allow the hardware volume keys to adjust the volume for the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize to the default color for the theme color scheme.
        applyTextColor(-1);
    }

    /**
     * Keeps references to the cache items so updateDownloadMenuItems can toggle them later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // The menu is inflated before the items are looked up.
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Get references to the menu items.
        this.gotoTrackMenuItem = menu.findItem(R.id.goto_current_track);
        this.downloadMenuItem = menu.findItem(R.id.download);
        this.cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
        this.deleteMenuItem = menu.findItem(R.id.delete);

        // Check whether the share button is displayed.
        if (this.showShare) {

            // Replace the standard Android Share icon.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {

            // No - remove the share button.
            menu.removeItem(R.id.share);
        }

        // Call through.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Menu visibility is recalculated every time the menu is prepared.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu) {

        // Check whether the goto current track menu item has been initialized.
        if (this.gotoTrackMenuItem != null) {

            // Yes - check whether a playlist has been set.
            if ((this.playlist != null) && (this.audioService != null)) {

                // Yes - check whether the playlist is the one bound to the audio service.
                boolean isCorrectPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

                // Get the current track index.
                int currentTrackIndex = this.playlist.getCurrentIndex();

                // Show the goto current track menu item if the playlist is the same as the playing playlist and there is a current track selected that isn't this one.
                this.gotoTrackMenuItem.setVisible(isCorrectPlaylist && (currentTrackIndex != -1) && (currentTrackIndex != this.trackIndex));
            }
            else {

                // No - hide the goto current track menu item.
                this.gotoTrackMenuItem.setVisible(false);
            }
        }

        // Check whether downloads are allowed and the cache service is ready.
        if (downloadsAllowed && (this.cacheService != null) && (this.playlist != null)) {

            // Yes - get the current file.
            String currentFile = this.getCurrentFile();

            // Check whether the current track is downloadable.
            AudioItem item = this.playlist.getItem(this.trackIndex);
            // Download and cancel actions require a downloadable item that is not yet cached.
            boolean isDownloadable = (item != null) && item.isRemote() && !this.cacheService.isDownloaded(currentFile);

            //region Download

            // Check whether the download track menu item has been initialized.
            if (this.downloadMenuItem != null) {

                // Check whether the download track menu item should be shown.
                this.downloadMenuItem.setVisible(isDownloadable && this.isDownloadable(currentFile));
            }

            //endregion

            //region Cancel Download

            // Check whether the cancel download menu item has been initialized.
            if (this.cancelDownloadMenuItem != null) {

                // Yes - check whether the cancel download menu item should be shown.
                this.cancelDownloadMenuItem.setVisible(isDownloadable && this.isQueuedOrDownloading(currentFile));
            }

            //endregion

            //region Delete

            // Check whether the delete menu item has been initialized.
            if (this.deleteMenuItem != null) {

                this.deleteMenuItem.setVisible(this.cacheService.isDownloaded(this.getCurrentFile()));
            }

            //endregion
        }
        else {

            //region Download

            // Check whether the download track menu item has been initialized.
            if (this.downloadMenuItem != null) {

                // Hide the download track menu item.
                this.downloadMenuItem.setVisible(false);
            }

            //endregion

            //region Cancel Download

            // Check whether the cancel download menu item has been initialized.
            if (this.cancelDownloadMenuItem != null) {

                // Hide the cancel download menu item.
                this.cancelDownloadMenuItem.setVisible(false);
            }

            //endregion

            //region Delete

            // Check whether the delete menu item has been initialized.
            if (this.deleteMenuItem != null) {

                this.deleteMenuItem.setVisible(false);
            }

            //endregion
        }

        // Call through.
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Actions handled here return true. Anything else goes to the parent.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        boolean overridden = false;

        switch (item.getItemId()) {

            //region User Options

            // Go to the currently playing track if there is one in this playlist.
            case R.id.goto_current_track:

                // Check whether a playlist has been set.
                if (this.playlist != null) {

                    // Show the currently playing track, if any.
                    int currentIndex = this.playlist.getCurrentIndex();
                    // The current index is -1 when nothing has played.
                    if (currentIndex != -1) {
                        this.showTrack(currentIndex);
                    }
                    else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                // We've handled this one.
                overridden = true;
                break;

            //endregion

            //region Playback

            // Rewind the current track.
            case R.id.rewind:

                // Check whether the service is on this track.
                if (this.isCurrentTrackPlaying()) {

                    // Rewind the audio.
                    this.audioService.seekTo(0);

                    // Reset the position in the global cache as well.
                    if ((this.cacheService != null) && (this.playlist != null)) {
                        AudioItem currentItem = this.playlist.getCurrentItem();
                        if (currentItem != null) {
                            this.cacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    // Reset the UI.
                    if ((getSeekBar() != null) && this.isCurrentTrackPlaying()) {
                        // The seek bar is reset only for the shown track.
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                }

                overridden = true;
                break;

            // Stop the current track.
            case R.id.stop:

                // Check whether the playlist is active.
                if (this.isPlaylistActive()) {
                    // A stop is sent only when the service holds this playlist.
                    startService(new Intent("com.belrelia.audiobook.audio.action.STOP", null, this.getApplicationContext(), AudioService.class));
                }

                overridden = true;
                break;

            //endregion

            //region Cache Management

            // Download the current track.
            case R.id.download:

                // Check whether the cache service is bound.
                if (this.cacheService != null) {

                    // Yes - queue the track for download.
                    this.cacheService.download(this.getCurrentFile(), false);
                }
                else {

                    // No - add the track to the queue.
                    intent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    // The URI is the shown track's file path.
                    intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", this.getCurrentFile());
                    intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", false);
                    startService(intent);
                }

                overridden = true;
                break;

            case R.id.cancel_download:

                // Check whether the cache service is bound.
                if (this.cacheService != null) {

                    // Yes - cancel the track download.
                    this.cacheService.cancelDownload(this.getCurrentFile());
                }

                overridden = true;
                break;

            case R.id.delete:

                // Check whether the cache service is bound.
                if (this.cacheService != null) {

                    // Yes - delete the cached file.
                    this.cacheService.deleteCache(this.getCurrentFile());
                }
                else {

                    // No - ask the cache service to delete the cached file.
                    intent = new Intent("com.belrelia.audiobook.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", this.getCurrentFile());
                    startService(intent);
                }

                overridden = true;
                break;

            //endregion

            //region Share

            // Share the current track.
            case R.id.share:
                // With no playlist, the activity title is shared. With a playlist, the shared text
                // is title, then details in parentheses, then the file path. It is empty if there
                // is no item at the shown index.
                String shareText = "";
                // The activity title is the fallback when there is no playlist.
                String listeningTo = getTitle().toString();
                if (this.playlist != null) {
                    AudioItem shareItem = this.playlist.getItem(this.trackIndex);
                    if (shareItem != null) {
                        String title = shareItem.title;
                        String artist = shareItem.artist;
                        String album = shareItem.album;
                        String trackDate = shareItem.date;
                        boolean hasArtist = (artist != null) && (artist.length() > 0);
                        boolean hasAlbum = (album != null) && (album.length() > 0);
                        boolean hasDate = (trackDate != null) && (trackDate.length() > 0);

                        // Append the track details in parentheses.
                        if (hasArtist || hasAlbum || hasDate) {
                            String details = title + " (";
                            if (hasArtist) {
                                details = details + artist;
                                if (hasAlbum) {
                                    details = details + ", " + album;
                                }
                                if (hasDate) {
                                    Date date = DateParser.parse(trackDate);
                                    if (date != null) {
                                        details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasAlbum) {
                                details = details + album;
                                if (hasDate) {
                                    Date date = DateParser.parse(trackDate);
                                    if (date != null) {
                                        details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasDate) {
                                Date date = DateParser.parse(trackDate);
                                if (date != null) {
                                    details = details + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title = details + ")";
                        }
                        shareText = title + " " + shareItem.uri;
                    }
                    // With a playlist, the built text replaces the title, even when it is empty.
                    listeningTo = shareText;
                }
                intent = new Intent("android.intent.action.SEND");
                // The text is shared as plain text through the system chooser.
                intent.setType("text/plain");
                // The listening_to string wraps the built text.
                intent.putExtra("android.intent.extra.TEXT", getString(R.string.listening_to, listeningTo));
                startActivity(intent);
                overridden = true;
                break;

            //endregion

            //region Settings

            // Show the podcast preferences.
            case R.id.preferences:

                // Bring up the settings for this podcast.
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                overridden = true;
                break;

            //endregion
        }

        // Check whether the item was handled.
        if (!overridden) {

            // No - call through and return its result.
            overridden = super.onOptionsItemSelected(item);
        }

        // Done.
        return overridden;
    }

    /**
     * Builds the context menu from the current cache and playback state. addMenuItem skips ids
     * that are already present.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        // Check whether the menu is not yet initialized.
        if (menu == null) {
            return;
        }

        // Set the button menu title.
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        //region Cache

        // Check whether the cache service is available and a playlist is initialized.
        if ((this.cacheService != null) && (this.playlist != null)){

            // Yes - check whether the current track is downloadable and not in the cache.
            AudioItem item = this.playlist.getItem(this.trackIndex);
            // The download, stream and cancel options are offered only for a downloadable item
            // that is not cached.
            if ((item != null) && item.isRemote() && !this.cacheService.isDownloaded(this.getCurrentFile())) {

                //region Download

                // Check whether the download option should be added.
                if (downloadsAllowed && this.isDownloadable(this.getCurrentFile())) {

                    // Yes - add download and play option.
                    addMenuItem(menu, CM_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);

                    // Yes - add download only option.
                    addMenuItem(menu, CM_DOWNLOAD_ONLY, R.string.audio_context_menu_download);
                }

                //endregion

                //region Cancel Download

                // Check whether the current file is queued or downloading.
                if (this.isQueuedOrDownloading(this.getCurrentFile())) {

                    // Yes - allow cancelling the download.
                    addMenuItem(menu, CM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }

                //endregion

                //region Stream

                // Check whether the current file is not already streaming, downloading, downloaded, playing or paused.
                String currentFile = this.getCurrentFile();
                // Streaming is offered unless the file is already streaming, downloading,
                // downloaded, playing or paused. Without the cache service it is never offered.
                boolean streamingAllowed = false;
                if (this.cacheService != null) {
                    CacheItem.CacheStatus status = this.cacheService.getStatus(currentFile);
                    streamingAllowed = (status != CacheItem.CacheStatus.STREAMING) &&
                            (status != CacheItem.CacheStatus.DOWNLOADING) &&
                            (status != CacheItem.CacheStatus.DOWNLOADED) &&
                            (status != CacheItem.CacheStatus.PLAYING) &&
                            (status != CacheItem.CacheStatus.PAUSED);
                }
                if (streamingAllowed) {

                    // Yes - allow stream and play.
                    addMenuItem(menu, CM_PLAY_STREAM, R.string.audio_context_menu_stream);
                }

                //endregion

                //region Playback

                // Check whether the current track is playing.
                if (this.isCurrentTrackPlaying() && this.audioService.isPlaying()) {

                    // Yes - show the pause button.
                    addMenuItem(menu, CM_PAUSE, R.string.audio_context_menu_pause);
                }

                // Check whether the current track is playing or paused.
                if (this.isCurrentTrackPlaying() && (this.audioService.isPlaying() || this.audioService.isPaused())) {

                    // Yes - show the stop button.
                    addMenuItem(menu, CM_STOP, R.string.audio_context_menu_stop);
                }

                //endregion
            }
            else if (this.audioService == null) {

                // Check whether the current track is already playing.
                if (!this.isCurrentTrackPlaying() || !this.audioService.isPlaying()) {

                    // No - add play option.
                    addMenuItem(menu, CM_PLAY_LOCAL, R.string.audio_context_menu_play);
                }
            }
            else {

                // Check whether the current track is already playing.
                if (!this.isCurrentTrackPlaying() || !this.audioService.isPlaying()) {

                    // No - add play option.
                    addMenuItem(menu, CM_PLAY_LOCAL, R.string.audio_context_menu_play);
                }

                //region Playback

                // Check whether the current track is playing.
                if (this.isCurrentTrackPlaying() && this.audioService.isPlaying()) {

                    // Yes - show the pause button.
                    addMenuItem(menu, CM_PAUSE, R.string.audio_context_menu_pause);
                }

                // Check whether the current track is playing or paused.
                if (this.isCurrentTrackPlaying() && (this.audioService.isPlaying() || this.audioService.isPaused())) {

                    // Yes - show the stop button.
                    addMenuItem(menu, CM_STOP, R.string.audio_context_menu_stop);
                }

                //endregion
            }

            //region Rewind

            // Check whether there is a seek bar and it is not at the start.
            if ((this.seekBar != null) && (this.seekBar.getProgress() > 0)) {

                // Allow the user to reset the current track.
                addMenuItem(menu, CM_REWIND, R.string.audio_context_menu_rewind);
            }

            //endregion

            //region Delete

            // Check whether there is a cache entry that can be deleted.
            if (this.cacheService.isDownloaded(this.getCurrentFile())) {

                addMenuItem(menu, CM_DELETE, R.string.audio_context_menu_delete);
            }

            //endregion
        }

        //endregion
    }

    /**
     * Each handled action returns true. Unknown ids go to the parent.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Process the menu item.
        switch (item.getItemId()) {

            //region Playback

            // Stream the audio.
            case CM_PLAY_STREAM:
                // Streaming forces STREAM, whatever the preferences say.
                this.startPlayback(PlayerType.STREAM);
                break;

            // Play the audio.
            case CM_PLAY_LOCAL:
                // Plain play uses the play mode from preferences, while the stream option always
                // forces STREAM.
                this.startPlayback(this.playMode);
                break;

            // Pause the audio.
            case CM_PAUSE:
                // Pauses only the shown track.
                if (this.isCurrentTrackPlaying()) {
                    this.pausePlayback();
                }
                return true;

            // Stop the audio.
            case CM_STOP:

                // Check whether the playlist is active.
                if (this.isPlaylistActive()) {

                    // Stop the audio service.
                    Intent intent = new Intent("com.belrelia.audiobook.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            // Rewind the audio.
            case CM_REWIND:

                // Check whether the playlist is active.
                if (this.isPlaylistActive()) {

                    // Rewind the audio.
                    this.audioService.seekTo(0);

                    // Reset the position in the global cache as well.
                    if ((this.cacheService != null) && (this.playlist != null)) {
                        AudioItem currentItem = this.playlist.getCurrentItem();
                        if (currentItem != null) {
                            this.cacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    // Reset the UI.
                    boolean hasSeekBar = getSeekBar() != null;
                    if (hasSeekBar) {
                        if (this.isCurrentTrackPlaying()) {
                            this.seekBar.setProgress(0);
                            // The time label resets only for the shown track.
                            this.setCurrentTime("0:00");
                        }
                    }
                }
                return true;

            //endregion

            //region Download

            // Download the file to disk and play it.
            case CM_DOWNLOAD_AND_PLAY:

                // Check whether the playlist has been initialized.
                if (this.playlist != null) {

                    // Yes - get the current audio item.
                    AudioItem currentItem = this.playlist.getItem(this.trackIndex);
                    if (currentItem != null) {

                        // Queue the file for download.
                        int notificationId = IdGenerator.next();
                        // The autoplay intent is built with a fresh notification id. The cache
                        // service fires it once the download completes, so the track then plays
                        // from the cache.
                        PendingIntent autoplayIntent = Podcast_1586761215_c0300433cc.createPlayPendingIntent(this, this.playlist, this.trackIndex, currentItem.title, notificationId);

                        // Check whether the cache service is available.
                        if (this.cacheService != null) {

                            // Yes - queue the track for download.
                            this.cacheService.download(this.getCurrentFile(), false, true, autoplayIntent);
                        }
                        else {

                            // No - add the track to the queue.
                            Intent intent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", this.getCurrentFile());
                            intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", true);
                            intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;

            // Download the file to disk.
            case CM_DOWNLOAD_ONLY:

                // Check whether the cache service is bound.
                if (this.cacheService != null) {

                    // Yes - queue the track for download.
                    this.cacheService.download(this.getCurrentFile(), false);
                }
                else {

                    // Queue the file for download.
                    Intent intent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", this.getCurrentFile());
                    intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            // Cancel the download.
            case CM_CANCEL_DOWNLOAD:

                // Check whether the audio cache service has been bound.
                if (this.cacheService != null) {

                    // Yes - cancel the download.
                    this.cacheService.cancelDownload(this.getCurrentFile());
                }
                return true;

            //endregion

            //region Delete

            // Delete the file from the global cache.
            case CM_DELETE:

                // Check whether the global cache service is bound.
                if (this.cacheService != null) {

                    // Yes - delete the file from the global cache.
                    this.cacheService.deleteCache(this.getCurrentFile());
                }
                else {

                    // No - set the start up parameters for the audio cache service.
                    Intent intent = new Intent("com.belrelia.audiobook.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", this.getCurrentFile());

                    // Start the global cache service.
                    startService(intent);
                }
                return true;

            //endregion

            default:

                // Call through and return its result.
                return super.onContextItemSelected(item);
        }

        // We've handled the menu item.
        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public void onDelayedAdLoad() {

        // Call through.
        super.onDelayedAdLoad();

        // Initialize the Ad.
        AdLoader.loadAd(
                this,                                                           // Activity reference.
                (LinearLayout)findViewById(R.id.contentAdLayout)                // Ad layout.
        );
    }

    /**
     * onStart loads the playlist, shows a track, binds both services and registers the receivers.
     * onStop undoes each of these.
     */
    @Override
    public void onStart() {

        // Call through.
        super.onStart();

        //region Playlist

        // Check whether the playlist is not initialized.
        if (this.playlist == null) {

            // No - get an instance of the playlist.
            this.playlist = Podcast_1586761215_c0300433cc_PlaylistManager.getCurrentPlaylist();
        }

        // Check whether the playlist is initialized.
        if (this.playlist != null) {
            int selectedTrack;

            // Check whether the track index is valid.
            if (this.trackIndex != -1) {

                // Yes - show the track.
                selectedTrack = this.trackIndex;
                this.showTrack(selectedTrack);
            }
            else {

                // No - get the selected track.
                Intent episodeIntent = this.getIntent();
                if (episodeIntent != null) {

                    // Get the selected track.
                    selectedTrack = episodeIntent.getIntExtra("TRACK_INDEX", -1);

                    // Check whether a track is selected.
                    if (selectedTrack != -1) {

                        // Yes - show the track.
                        this.showTrack(selectedTrack);
                    }
                }
            }
        }

        // Get the play mode from the preferences.
        this.playMode = PodcastPreferences.getPlayerType(this);

        //endregion

        //region Bind Services

        // Bind to the audio service.
        if (!this.audioBound && !this.audioBinding) {

            // Bind to the music service.
            this.audioBinding = true;

            // Configure the music service to start if not already running.
            Intent audioIntent = new Intent("com.belrelia.audiobook.audio.action.START", null, this.getApplicationContext(), AudioService.class);
            // Player type 2 tells the service which kind of screen is binding. Broadcasts are
            // later filtered against that same value.
            audioIntent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
            // Binding auto-creates the service, so no separate start is needed.
            bindService(audioIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the cache service.
        if (!this.cacheBound && !this.cacheBinding) {

            // Bind to the cache service.
            this.cacheBinding = true;

            // Configure the cache service to start if not already running.
            Intent intent = new Intent("com.belrelia.audiobook.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            // The cache service is both started and bound, so it keeps running after onStop
            // unbinds it.
            startService(intent);

            // Bind to the cache service.
            bindService(intent, this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (this.cacheBound && (this.cacheService != null)) {

            // Load the cache.
            this.cacheService.mergeAndDelete("audio_cache.dat");
            this.cacheService.selectCache("Podcast_1586761215_c0300433cc_cache.dat");
        }

        //endregion

        //region Register Broadcast Receivers

        // Check whether we haven't yet registered the receiver for audio service messages.
        if (this.audioReceiver == null) {

            // Attach the audio service receiver.
            IntentFilter filter = new IntentFilter("com.belrelia.audiobook.broadcast.STATE_CHANGED");
            // The audio receiver listens for state, text, position, track and error broadcasts.
            filter.addAction("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belrelia.audiobook.broadcast.POSITION_CHANGED");
            filter.addAction("com.belrelia.audiobook.broadcast.TRACK_CHANGED");
            filter.addAction("com.belrelia.audiobook.broadcast.ERROR");
            // The default category is added to each filter, matching the broadcasts the services
            // send.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                // The receiver is always created here, so registration happens once per start.
                localBroadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        // Register the file downloader receiver.
        if (this.fileDownloaderReceiver == null) {

            // Add the message handler.
            IntentFilter filter = new IntentFilter("com.belrelia.audiobook.FileDownloader.broadcast.DOWNLOADED");
            // The downloader receiver listens for downloaded, progress, cancelled and error
            // broadcasts.
            filter.addAction("com.belrelia.audiobook.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.belrelia.audiobook.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.belrelia.audiobook.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.fileDownloaderReceiver = new FileDownloaderReceiver();
            if (this.fileDownloaderReceiver != null) {
                // Registered on the local broadcast manager only, so only in-app broadcasts reach
                // it.
                localBroadcastManager.registerReceiver(this.fileDownloaderReceiver, filter);
            }
        }

        // Register the audio cache receiver.
        if (this.cacheReceiver == null) {

            // Add the message handler.
            IntentFilter filter = new IntentFilter("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED");
            // The cache receiver listens for downloaded, status, in-cache, deleted, cancelled and
            // error broadcasts.
            filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.LOADED");
            filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.DELETED");
            filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheReceiver = new AudioCacheServiceReceiver();
            if (this.cacheReceiver != null) {
                // Cache broadcasts for other files are dropped inside the receiver.
                localBroadcastManager.registerReceiver(this.cacheReceiver, filter);
            }
        }

        //endregion

        // Initialize the seek bar.
        this.setupSeekBar();
    }

    /**
     * Runs the reverse of onStart. The services stay alive because they were started as well as
     * bound.
     */
    @Override
    public void onStop() {

        // Call through.
        super.onStop();

        // Save the cache.
        AudioCacheService.requestSave(this, this.cacheService);

        //region Disconnect from Services

        // Check whether we've bound to the audio service.
        if (this.audioBound || this.audioBinding) {
            // Unbinding and clearing the flags lets onStart bind again next time. audioService is
            // nulled, so later broadcasts treat the service as absent.
            this.unbindService(this.audioConnection);
            this.audioBound = false;
            this.audioBinding = false;
            this.audioService = null;
        }

        // Check whether we've bound to the cache service.
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheBinding = false;
            this.cacheService = null;
        }

        //endregion

        //region Unregister Broadcast Receivers

        // Unregister the broadcast receivers.
        if (this.audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
            this.fileDownloaderReceiver = null;
        }
        if (this.cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }

        //endregion

        // The blink starts again on the next start once the service reconnects paused.
        stopBlink();
        // Invalidate widgets.
        this.statusText = null;
        this.seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {

        // Call through.
        super.onPause();
    }

    /**
     * Reused by a new intent: the playlist is reloaded and any requested track is shown.
     */
    @Override
    public void onNewIntent(Intent intent) {

        if (intent != null) {

            // Set the new intent.
            this.setIntent(intent);

            //region Playlist

            // Get the latest playlist.
            Playlist playlist = Podcast_1586761215_c0300433cc_PlaylistManager.getCurrentPlaylist();
            // The current playlist is kept if the loader returns null.
            if (playlist != null) {

                // Set the new playlist.
                this.playlist = playlist;
            }

            // A missing extra gives -1, which leaves the current track in place.
            int selectedTrack = intent.getIntExtra("TRACK_INDEX", -1);
            if (selectedTrack != -1) {

                // Show the selected track.
                showTrack(selectedTrack);
            }

            //endregion
        }
    }

    //endregion

    //region Constants

    // Context Menu Settings
    static private final int CM_PLAY_STREAM = 14;
    static private final int CM_PLAY_LOCAL = 15;
    static private final int CM_PAUSE = 16;
    static private final int CM_STOP = 17;
    static private final int CM_REWIND = 18;
    static private final int CM_DELETE = 19;

    /**
     * Ids 11–13 are the download actions. Ids 14–19 are the playback and cache actions.
     */
    static private final int CM_DOWNLOAD_AND_PLAY = 11;
    static private final int CM_DOWNLOAD_ONLY = 12;
    static private final int CM_CANCEL_DOWNLOAD = 13;

    //endregion

    //region Fields

    // ...Activity
    private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();

    // ...Analytics
    int analyticsId = -1;

    // ...Intent Extras
    private int trackIndex = -1;
    /**
     * Stays false in this class, so the share item is removed from the menu.
     */
    private boolean showShare = false;

    // ...Audio
    private PlayerType playMode = PlayerType.STREAM;

    // ...Context Menu
    private static boolean downloadsAllowed = true;

    // ...Performance Optimization
    private final Handler handler = new Handler();

    // ...User Interface
    private Playlist playlist;
    /**
     * Kept so the swatch colour can be applied again to the views.
     */
    private int swatchColor;
    /**
     * The text colour defaults to mostly opaque white until a theme or swatch colour is applied.
     */
    private int textColor = 0xDFFFFFFF;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View controlsView;
    private TextView statusText;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private SeekBar seekBar;
    /**
     * The progress bar is looked up lazily by the receivers.
     */
    private ProgressBar downloadProgress;

    // ...Menu Items
    private MenuItem gotoTrackMenuItem;                 // Go to currently playing track menu item.
    /**
     * Null until onCreateOptionsMenu runs, and every use checks for that.
     */
    private MenuItem downloadMenuItem;                  // Download track menu item.
    private MenuItem cancelDownloadMenuItem;            // Cancel track download menu item.
    private MenuItem deleteMenuItem;                    // Delete track menu item.

    //region Listeners

    //region Play

    /**
     * Play button click listener.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {

            // Play the audio.
            Podcast_1586761215_c0300433cc_Episode.this.startPlayback(Podcast_1586761215_c0300433cc_Episode.this.playMode);

            // Track the event.
            Podcast_1586761215_c0300433cc_Episode.this.getActivityTitleForAnalytics();
        }
    }

    /**
     * A single listener instance is reused for both the play button and the controls area.
     */
    private PlayClickListener playListener = new PlayClickListener();

    //endregion

    //region Pause

    /**
     * Pause button click listener.
     */
    final class PauseClickListener implements View.OnClickListener {
        /**
         * Sends a pause only for the shown track.
         */
        @Override
        public final void onClick(View view) {

            // Pause the audio.
            Podcast_1586761215_c0300433cc_Episode.this.pausePlayback();
        }
    }

    /**
     * A single listener instance is reused for both the pause button and the controls area.
     */
    private Podcast_1586761215_c0300433cc_Episode.PauseClickListener pauseListener = new Podcast_1586761215_c0300433cc_Episode.PauseClickListener();

    //endregion

    //endregion

    //region Broadcast Receivers

    //region Audio Service

    /**
     * Receives messages from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.belrelia.audiobook.broadcast.STATE_CHANGED".equals(action)) {

                // Get the state from the intent extras.
                String state = intent.getStringExtra("com.belrelia.audiobook.extra.STATE");

                // Check whether the broadcast is from our playlist.
                int playerMode = intent.getIntExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem)intent.getParcelableExtra("com.belrelia.audiobook.extra.CURRENT_ITEM");
                // The broadcast is applied only when it comes from player type 2, which is the
                // type this screen loads into the audio service. The playing index must also equal
                // the shown track, and the broadcast item must be the same track as the playlist's
                // current item. In every other case the shown track is not the one playing, so the
                // controls fall back to the idle play state.
                if ((playerMode != 2) ||
                        (Podcast_1586761215_c0300433cc_Episode.this.playlist == null) ||
                        (currentItem == null) ||
                        (Podcast_1586761215_c0300433cc_Episode.this.playlist.getCurrentIndex() != Podcast_1586761215_c0300433cc_Episode.this.trackIndex) ||
                        !currentItem.isSameAs(Podcast_1586761215_c0300433cc_Episode.this.playlist.getCurrentItem())) {

                    // No - reset the UI.
                    resetProgress();
                    restoreDownloadProgress(getCurrentFile());

                    // Update the control buttons.
                    updatePlayPauseButtons(false);
                    // The blink ends and the time stays visible when the broadcast is not for this
                    // screen.
                    stopBlink();

                    return;
                }

                // Update the UI.
                AudioService.PlaybackState parsedState = AudioService.PlaybackState.valueOf(state);
                updatePlayPauseButtons(parsedState == AudioService.PlaybackState.Playing);

                if (parsedState == AudioService.PlaybackState.Playing) {
                    setupSeekBar();
                    stopBlink();
                    // While playing, the cache status is shown if it has one, for example
                    // DOWNLOADED. Otherwise PLAYING is shown.
                    setStatusText(resolveStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING));
                }
                else if (parsedState == AudioService.PlaybackState.Paused) {
                    startBlink();
                    // Paused blinks the time label and shows PAUSED.
                    setStatusText(CacheItem.CacheStatus.PAUSED);
                }
                else if (parsedState == AudioService.PlaybackState.Stopped) {
                    resetProgress();
                    // When stopped, the UI resets to 0 and the status falls back to the cache
                    // status.
                    stopBlink();
                    setStatusText(resolveStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED));
                }
                else if (parsedState == AudioService.PlaybackState.Preparing) {
                    // Preparing ends the blink; the time stays visible while the service buffers.
                    stopBlink();
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if ((item != null) &&
                                item.isRemote() &&
                                ((cacheService == null) ||
                                        !cacheService.isDownloaded(item.uri))) {
                            // Buffering is shown only for a downloadable item that is not in the
                            // cache.
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }

                // The menu action that jumps to the playing track is re-evaluated only when
                // playback starts, because that is when another track can become current.
                if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                    updateGotoTrackItem();
                }
            }
            else if ("com.belrelia.audiobook.broadcast.POSITION_CHANGED".equals(action)) {

                // Get the file and position from the intent extras.
                String file = intent.getStringExtra("com.belrelia.audiobook.extra.FILE");
                // Positions for other files are ignored, so a different track playing does not
                // move this seek bar.
                if (isCurrentFile(file)) {

                    // Display the position in the UI.
                    int position = intent.getIntExtra("com.belrelia.audiobook.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }

                    // Save the position.
                    if (cacheService != null) {
                        // Every position broadcast is saved so the cache keeps the last-heard
                        // point.
                        cacheService.setProgress(file, position);
                    }
                }
            }
            else if ("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // Nothing to update.
            }
            else if ("com.belrelia.audiobook.broadcast.TRACK_CHANGED".equals(action)) {

                // Get the current track index from the intent extras.
                int currentIndex = intent.getIntExtra("com.belrelia.audiobook.extra.TRACK_INDEX", -1);
                // A track change broadcast of this playlist switches the shown track to follow
                // playback. A -1 index is ignored by showTrack because the playlist has no item there.
                if (isPlaylistActive() && currentIndex != Podcast_1586761215_c0300433cc_Episode.this.trackIndex) {

                    // Show the new track.
                    showTrack(currentIndex);
                }
            }
            else if ("com.belrelia.audiobook.broadcast.ERROR".equals(action)) {

                // Audio errors are shown only while bound to the service.
                if (audioService != null) {

                    // Show the error status.
                    setStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    // ...instance
    private Podcast_1586761215_c0300433cc_Episode.AudioServiceReceiver audioReceiver;

    //endregion

    //region File Downloader

    /**
     * Receives messages from the file downloader.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Check whether we've received a progress message.
            String action = intent.getAction();
            if ("com.belrelia.audiobook.FileDownloader.broadcast.PROGRESS".equals(action)) {

                // Yes - check whether it's for the current file.
                String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                // Progress broadcasts carry the URI being downloaded. Only broadcasts for the
                // shown track's file update this screen.
                if ((fromUri != null) &&
                        (fromUri.length() > 0) &&
                        fromUri.equals(getCurrentFile())) {

                    // Yes - get the progress and display it.
                    long progress = intent.getLongExtra("com.belrelia.audiobook.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.belrelia.audiobook.extra.TOTAL_BYTES", 0L);
                    // A total of 0 or less means the size is unknown. In that case only the byte
                    // count is shown and the progress bar is left untouched.
                    if (total > 0L) {

                        // Display the known progress.
                        setStatusMessage(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));

                        // Display the progress in the download progress bar.
                        int downloadProgress = TimeFormatter.toProgressUnits(progress);
                        int downloadTotal = TimeFormatter.toProgressUnits(total);

                        // The progress view is looked up lazily on the first progress broadcast.
                        if (Podcast_1586761215_c0300433cc_Episode.this.downloadProgress == null) {
                            Podcast_1586761215_c0300433cc_Episode.this.downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        }
                        if (Podcast_1586761215_c0300433cc_Episode.this.downloadProgress != null) {
                            Podcast_1586761215_c0300433cc_Episode.this.downloadProgress.setMax(downloadTotal);
                            Podcast_1586761215_c0300433cc_Episode.this.downloadProgress.setProgress(downloadProgress);
                            // The bar hides itself once progress reaches the total.
                            Podcast_1586761215_c0300433cc_Episode.this.downloadProgress.setVisibility(downloadProgress < downloadTotal ? View.VISIBLE : View.GONE);
                        }
                    }
                    else {

                        // Display the progress, but we don't know the total.
                        setStatusMessage(TimeFormatter.formatByteCount(context, progress, context.getString(R.string.downloading_x_bytesize)));
                    }

                    // Update the menu.
                    Podcast_1586761215_c0300433cc_Episode.this.updateDownloadMenuItems();
                }
            }
            else if ("com.belrelia.audiobook.FileDownloader.broadcast.CANCELLED".equals(action)) {

                // Yes - check whether it's for the current file.
                String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if ((fromUri != null) &&
                        (fromUri.length() > 0) &&
                        fromUri.equals(getCurrentFile())) {

                    // Display the cancellation in the UI.
                    setStatusText(CacheItem.CacheStatus.CANCELLED);
                    // Cancel and error broadcasts both hide the bar and refresh the download
                    // actions.
                    hideDownloadProgress();
                    Podcast_1586761215_c0300433cc_Episode.this.updateDownloadMenuItems();
                }
            }
            else if ("com.belrelia.audiobook.FileDownloader.broadcast.ERROR".equals(action)) {

                // Yes - check whether it's for the current file.
                String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if ((fromUri != null) &&
                        (fromUri.length() > 0) &&
                        fromUri.equals(getCurrentFile())) {

                    // Yes - check whether an error message was passed.
                    String errorMessage = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");
                    // A non-empty error message is preferred over the generic label.
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {

                        // Yes - show it.
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    else {

                        // No - show the standard error message.
                        setStatusText(CacheItem.CacheStatus.ERROR);
                    }

                    hideDownloadProgress();
                    Podcast_1586761215_c0300433cc_Episode.this.updateDownloadMenuItems();
                }
            }
        }
    }

    // ...instance
    private Podcast_1586761215_c0300433cc_Episode.FileDownloaderReceiver fileDownloaderReceiver;

    //endregion

    //region Audio Cache Service

    /**
     * Receives messages from the track cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Check whether the file cache has been loaded.
            String action = intent.getAction();
            if ("com.belrelia.audiobook.AudioCache.broadcast.LOADED".equals(action)) {

                // Check whether the filename matches.
                String filename = intent.getStringExtra("com.belrelia.audiobook.extra.FILENAME");
                if ((filename != null) &&
                        (filename.equals("audio_cache.dat") ||
                                filename.equals("Podcast_1586761215_c0300433cc_cache.dat"))
                        ) {

                    // Update the menu items.
                    updateDownloadMenuItems();
                }
            }
            else if ("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADING".equals(action)) {

                // Check whether the cache item matches.
                String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {

                    // Update the menu items.
                    updateDownloadMenuItems();
                }
            }
            else if (
                    ("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED".equals(action)) ||
                            ("com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))) {

                // Check whether the cache item matches.
                String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {

                    // Hide the download progress.
                    hideDownloadProgress();

                    // Update the menu items.
                    updateDownloadMenuItems();

                    // Display the downloaded status.
                    setStatusText(CacheItem.CacheStatus.DOWNLOADED);

                    // Check whether the cache service and playlist are available.
                    if ((fromUri != null) && (cacheService != null) && (playlist != null)) {

                        // Get the current position.
                        int currentPosition = isCurrentTrackPlaying() ? audioService.getPosition() : -1;

                        // Update the global cache item.
                        if (currentPosition != -1) {

                            // Update the cached item including playback position.
                            cacheService.setProgressAndStatus(fromUri, currentPosition, CacheItem.CacheStatus.DOWNLOADED);
                        }
                        else {

                            // We don't have a playback position - update the status only.
                            cacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("com.belrelia.audiobook.AudioCache.broadcast.DELETED".equals(action)) {

                // Check whether the cache item matches.
                String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {

                    // Show the deleted status.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    // The handler field is final and set at construction, so this check always
                    // passes.
                    if (handler != null) {

                        // Reset the status text after 4.5 seconds.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public final void run() {

                                // Check whether the audio service is available.
                                if (audioService != null) {

                                    // Check whether the audio is playing.
                                    if (audioService.isPlaying()) {

                                        // Yes - display the playing message.
                                        setStatusText(CacheItem.CacheStatus.PLAYING);
                                    }
                                    else if (audioService.isPaused()) {

                                        // Yes - display the paused message.
                                        setStatusText(CacheItem.CacheStatus.PAUSED);
                                    }
                                    else if (cacheService != null) {

                                        // Display the cache status.
                                        setStatusText(cacheService.getStatus(getCurrentFile()));
                                    }
                                }
                                else if (cacheService != null) {

                                    // Display the cache status.
                                    setStatusText(cacheService.getStatus(getCurrentFile()));
                                }

                                // Update the menu items.
                                updateDownloadMenuItems();
                            }
                        }, 4500L);
                    }

                    // Display the deletion in the UI.
                    Toast.makeText(Podcast_1586761215_c0300433cc_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.belrelia.audiobook.AudioCache.broadcast.CANCELLED".equals(action)) {

                // Yes - check whether it's for the current file.
                String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {

                    // Display the cancellation in the UI.
                    setStatusText(CacheItem.CacheStatus.CANCELLED);

                    // Update the menu items.
                    updateDownloadMenuItems();
                }
            }
            else if ("com.belrelia.audiobook.AudioCache.broadcast.ERROR".equals(action)) {

                // Yes - check whether it's for the current file.
                String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {

                    // Yes - check whether an error message was passed.
                    String errorMessage = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");
                    // An error message from the sender is shown when there is one. Otherwise the
                    // generic error label is shown.
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {

                        // Yes - show it.
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    else {

                        // No - show the standard error message.
                        setStatusText(CacheItem.CacheStatus.ERROR);
                    }

                    // Update the menu items.
                    updateDownloadMenuItems();
                }
            }
            else if ("com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {

                // Check whether the cache file matches.
                String file = intent.getStringExtra("com.belrelia.audiobook.extra.FILE");
                if ((file != null) && (file.length() > 0) && file.equals(getCurrentFile())) {

                    // Get the item status.
                    String status = intent.getStringExtra("com.belrelia.audiobook.extra.STATUS");
                    // A null status is ignored. A non-null status must be a CacheStatus constant
                    // name, or valueOf throws.
                    if (status != null) {

                        // Parse the item status.
                        CacheItem.CacheStatus current = CacheItem.CacheStatus.valueOf(status);

                        // Display the current status in the UI.
                        setStatusText(current);

                        // Update the menu items.
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    // ...instance
    private Podcast_1586761215_c0300433cc_Episode.AudioCacheServiceReceiver cacheReceiver;

    //endregion

    //endregion

    //region Local Broadcast Manager

    private LocalBroadcastManager localBroadcastManager;

    //endregion

    //region Service Connections

    //region Audio Service

    private AudioService audioService;
    /**
     * audioBinding marks a bind that is in flight, and audioBound marks one that has completed.
     */
    private boolean audioBound, audioBinding;

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service. If that reference is already empty,
            // the connection is left unbound and audioService stays null, so every guarded call in
            // this class treats the service as absent.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            if (audioService == null) {

                // Not ready yet.
                return;
            }

            audioBound = true;

            // Initialize the seek bar.
            setupSeekBar();

            // Check whether a playlist has been set.
            if (playlist != null) {

                Playlist boundListType = audioService.getPlaylist();
                // An empty or missing service playlist means nothing is playing, so this screen's
                // playlist can take over the service without interrupting anything.
                if ((boundListType == null) || (boundListType.size() == 0)) {

                    // No bound playlist - load this one.
                    audioService.setPlaylist(playlist);
                    // Marks the service as holding this screen's type.
                    audioService.playerType = 2;
                }
                else if (playlist.isSamePlaylist(boundListType)) {

                    // Yes - use this one.
                    playlist = boundListType;
                }
                else {
                    // A different playlist is replaced only when the service is not Preparing,
                    // Playing or Paused. That way, opening this screen never cuts off audio that
                    // another playlist is playing.
                    switch(boundListType.state) {

                        // Okay to switch playlists.
                        default:
                            // Use this playlist.
                            audioService.setPlaylist(playlist);
                            // Marks the type after switching playlists.
                            audioService.playerType = 2;
                            break;

                        // The bound playlist is active.
                        case Preparing:
                        case Playing:
                        case Paused:
                            break;
                    }
                }

                // Refresh the menu.
                supportInvalidateOptionsMenu();

                // Check whether the current track is the shown one.
                if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex)) {

                    // Check whether the audio service is paused.
                    boolean paused = audioService.state == AudioService.PlaybackState.Paused;
                    if (paused) {

                        AudioItem item = playlist.getCurrentItem();
                        // The blink starts only when the service is paused on exactly the
                        // shown track, so the paused position blinks.
                        if ((item != null) && item.isSameAs(audioService.getCurrentItem())) {
                            startBlink();
                        }
                    }
                }
            }
            else {

                // No - just show the current track.
                Playlist boundListType = audioService.getPlaylist();
                // With no local playlist yet, the service's playlist is adopted. This happens only
                // if it was loaded by player type 2 and its class name matches this activity,
                // exactly or by fragment, so another screen's playlist is never shown here.
                if ((boundListType != null) && (boundListType.size() > 0)) {

                    // Check whether the currently bound player type matches.
                    boolean correctType = audioService.getPlayerType() == 2;
                    if (correctType) {

                        // Yes - check whether the currently bound playlist belongs to this activity.
                        String className = Podcast_1586761215_c0300433cc_Episode.this.getClass().getName();
                        // The match is made either on the full class name or on a fragment of it.
                        if (className.equals(boundListType.activityClassName) || className.contains(boundListType.ownerName)) {

                            // Yes - display the current track.
                            playlist = boundListType;
                            // The service's current index becomes the shown track.
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clears the reference after an unexpected disconnect so guarded calls treat the
            // service as absent.
            audioBound = false;
            audioService = null;
        }
    };

    //endregion

    //region Audio Cache Service

    private AudioCacheService cacheService;
    /**
     * cacheBinding and cacheBound follow the same rule for the cache service.
     */
    private boolean cacheBound, cacheBinding;

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // cacheBound is set even when the reference is empty. The null check below then skips
            // loading.
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;

            // Load the cache.
            if (cacheService != null) {
                // Both the shared cache file and this podcast's own cache file are loaded each
                // time the service connects. The receiver below refreshes the menus when either
                // one reports LOADED.
                cacheService.mergeAndDelete("audio_cache.dat");
                // Loads this podcast's own cache file.
                cacheService.selectCache("Podcast_1586761215_c0300433cc_cache.dat");

                // Check whether a playlist is active.
                if (playlist != null) {

                    // Yes - get the shown track.
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {

                        // Yes - show the status and restore the saved position.
                        refreshCacheStatus(item.uri);
                        // The saved position is restored onto the seek bar only when the shown
                        // track is not the one the service is currently on. For the current track,
                        // the live position from the service takes precedence.
                        boolean isCurrentTrack = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);
                        if (!isCurrentTrack) {

                            // Restores the position saved in the cache onto the seek bar.
                            restoreDownloadProgress(item.uri);
                        }
                    }

                    // Update the menu items.
                    updateDownloadMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // An unexpected disconnect clears the reference. The bound flag is also reset, so
            // onStart binds again.
            cacheBound = false;
            cacheService = null;
        }
    };

    //endregion

    //endregion

    //region Blinker

    private boolean blinkOn;
    /**
     * Each tick flips the current time label between visible and invisible. The label is skipped
     * until it has been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeText != null) {
                // The visibility flips on each tick.
                currentTimeText.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Resets the blink timer and shows the current time.
     */
    private void stopBlink() {

        // Check whether the blinker and the current time view exist.
        if ((this.blinkTimer != null) && (this.currentTimeText != null)) {

            // Stop the blinker.
            this.blinkTimer.stop();

            // Show the current time.
            this.currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Triggers the blink timer.
     */
    private void startBlink() {

        // Check whether the blinker exists.
        if (this.blinkTimer != null) {
            // Starts the timer.
            this.blinkTimer.start();
        }
    }

    //endregion

    //region Progress Bar Animator

    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            // The seek bar is updated only while the service is playing or paused, and only when
            // it is on this playlist and this track.
            if (seekBar != null && (audioService != null) && (audioService.isPlaying() || audioService.isPaused())){

                boolean isSamePlaylist = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                // Updates only the shown track.
                if (isSamePlaylist && (audioService.currentTrackIndex == trackIndex)) {

                    // Yes - push the seek bar forward.
                    int currentTime = audioService.getPosition();
                    // A position of 0 or less shows "0:00".
                    if (currentTime > 0) {

                        seekBar.setProgress(currentTime);
                        setCurrentTime(TimeFormatter.formatTime(currentTime));
                    }
                    else {

                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                // Check whether the audio service is still playing.
                if (audioService.isPlaying()) {

                    // Yes - run the progress updater again in 1 second.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    //endregion

    //endregion

    //region Initialization

    //region User Interface

    private SeekBar getSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        return this.seekBar;
    }

    /**
     * Adds an item to the context menu if it isn't already present.
     * @param menu Menu to add the item to.
     * @param id Item id.
     * @param caption Item caption.
     */
    private static void addMenuItem(ContextMenu menu, int id, int caption) {

        // Check whether the menu item isn't already added.
        if (menu.findItem(id) == null) {

            // No - add the menu item.
            menu.add(Menu.NONE, id, Menu.NONE, caption);
        }
    }

    /**
     * Applies the text color to the playback controls.
     * @param color Color to apply, or -1 to use the toolbar theme color.
     */
    private void applyTextColor(int color) {

        // Check whether the theme color should be used.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            // A theme resource of 0 means the attribute is missing, and the previous text colour
            // is kept.
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.textColor = color;
            }
        }
        else {
            this.textColor = color;
        }

        // Tint the play and pause buttons.
        ImageView playImage = (ImageView)this.findViewById(R.id.play);
        if (playImage != null) {
            // SRC_IN tints the icon's opaque pixels with the text colour.
            playImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView)this.findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        // Color the text views.
        TextView currentTime = (TextView)this.findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.textColor);
        }
        TextView status = (TextView)this.findViewById(R.id.status_text);
        if (status != null) {
            status.setTextColor(this.textColor);
        }
        TextView totalTime = (TextView)this.findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.textColor);
        }
        TextView track = (TextView)this.findViewById(R.id.track_text);
        if (track != null) {
            track.setTextColor(this.textColor);
        }
        TextView date = (TextView)this.findViewById(R.id.date_text);
        if (date != null) {
            date.setTextColor(this.textColor);
        }
    }

    /**
     * Brings the buttons, blink and status in line with the service's current state. It does
     * nothing while unbound.
     */
    private void updateFromAudioState() {

        // Check whether the audio service has started.
        if (this.audioService != null) {

            if (!this.isCurrentTrackPlaying()) {
                this.updatePlayPauseButtons(false);
                this.stopBlink();
                return;
            }
            // Yes - set the play or pause button.
            this.updatePlayPauseButtons(this.audioService.isPlaying());

            // Change the blinking mode.
            CacheItem.CacheStatus status;
            AudioService.PlaybackState savedState = this.audioService.getState();
            if (savedState == AudioService.PlaybackState.Playing) {

                setupSeekBar();
                stopBlink();
                // A cache status takes precedence over PLAYING when there is one.
                status = resolveStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING);
            }
            else if (savedState == AudioService.PlaybackState.Paused) {

                startBlink();
                // A Paused state shows PAUSED directly, without consulting the cache status.
                status = CacheItem.CacheStatus.PAUSED;
            }
            else if (savedState != AudioService.PlaybackState.Stopped) {

                // Check whether we're in the transition state.
                if (savedState == AudioService.PlaybackState.Preparing) {

                    stopBlink();

                    // Display the buffering message.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if ((item != null) &&
                                item.isRemote() &&
                                ((cacheService == null) ||
                                        !cacheService.isDownloaded(item.uri))) {
                            // Buffering is shown only when the item will come over the network.
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
                // Any state other than Playing, Paused or Stopped returns without touching the
                // status line, so buffering or earlier text remains.
                return;
            }
            else {

                // Reset the UI.
                resetProgress();

                stopBlink();
                // Stopped falls back to the cache status.
                status = resolveStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED);
            }

            // Set the status text.
            setStatusText(status);
        }
    }

    /**
     * This resets the visible position only. The saved cache position is not changed.
     */
    private void resetProgress() {

        // Reset the seekbar.
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        // Reset the current time.
        setCurrentTime("0:00");
    }

    /**
     * Connects the seek bar to the live player, or to the saved position, and hooks user seeks.
     */
    private void setupSeekBar() {

        // The seek bar is looked up again here instead of reusing the field, because onStop clears
        // that field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (this.audioService != null) {

                boolean isSamePlaylist = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                // The shown track must be the service's current track.
                boolean isCurrentTrack = isSamePlaylist && (audioService.currentTrackIndex == this.trackIndex);

                // Check whether the audio is playing the requested file.
                if (this.audioService.isPrepared() && isCurrentTrack) {

                    //region Streaming/Playing Audio

                    // Initialize the seekbar length.
                    seekBar.setMax(this.audioService.getDuration());

                    // Initialize the seekbar position and current time display.
                    int currentPosition = this.audioService.getPosition();
                    if (currentPosition > 0) {
                        String formattedPosition = TimeFormatter.formatTime(currentPosition);
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(formattedPosition);
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // Set the total time.
                    int duration = this.audioService.getDuration();
                    // A duration of 0 or less displays as "0:00".
                    String formattedDuration = duration > 0 ? TimeFormatter.formatTime(duration) : "0:00";
                    setTotalTime(formattedDuration);

                    if (this.audioService.isPlaying()) {
                        // The first progress update is scheduled one second after playback starts.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }

                    //endregion
                }
                else {

                    //region Preparing/Caching

                    AudioItem item = this.playlist != null ? this.playlist.getItem(this.trackIndex) : null;
                    if ((this.cacheService != null) && (item != null)) {

                        //region Show Cached Position

                        // Get and restore the saved position.
                        int savedPosition = this.cacheService.getProgress(item.uri);
                        // A position of 0 or less shows the start of the track.
                        if (savedPosition > 0) {

                            seekBar.setProgress(savedPosition);
                            setCurrentTime(TimeFormatter.formatTime(savedPosition));
                        }
                        else {

                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }

                        //endregion
                    }
                    else {

                        // Reset the seekbar.
                        seekBar.setProgress(0);
                    }

                    //endregion
                }

                // Hook the seek bar progress change event.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        // Check whether we have a service and the progress changed was from the user.
                        if (fromUser && (audioService != null)) {

                            // Yes - check whether the current track is playing.
                            boolean isSamePlaylist = (Podcast_1586761215_c0300433cc_Episode.this.playlist != null) && Podcast_1586761215_c0300433cc_Episode.this.playlist.isSamePlaylist(audioService.getPlaylist());
                            // Seeking requires the same playlist and the same track.
                            boolean isCurrentTrack = isSamePlaylist && (audioService.currentTrackIndex == Podcast_1586761215_c0300433cc_Episode.this.trackIndex);
                            // Seeking is sent to the service only when it is on the shown track.
                            // For any other track, the dragged position is only saved, so that the
                            // next play starts from it.
                            if (isCurrentTrack) {

                                // Seek to the requested position.
                                audioService.seekTo(progress);
                            }

                            // Show and store the position.
                            setCurrentTime(TimeFormatter.formatTime(progress));
                            if (cacheService != null) {
                                // Every drag is saved, even when the track is not playing.
                                cacheService.setProgress(getCurrentFile(), progress);
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}
                });

                // Restore the play or pause button.
                this.updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack);
            }
        }
    }

    /**
     * Play and pause are mutually exclusive: exactly one is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        // Check whether the buttons have been initialized.
        if (this.playButton == null) {
            // The buttons are looked up lazily.
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        // The controls area is looked up lazily.
        if (this.controlsView == null) {
            this.controlsView = this.findViewById(R.id.buttons);
        }
        if (this.controlsView != null) {
            // The whole controls area acts as a single toggle. Its listener is swapped to match
            // the button that is visible.
            this.controlsView.setOnClickListener(isPlaying ? this.pauseListener : this.playListener);
        }

        // Check whether the play button is initialized.
        if (this.playButton != null) {

            // Yes - hide it while playing.
            this.playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        // Check whether the pause button is initialized.
        if (this.pauseButton != null) {

            // Yes - show it while playing.
            this.pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The view is looked up lazily, so calls made before the layout is ready do nothing.
     */
    private void setCurrentTime(String text) {

        // Initialize current time view.
        if (this.currentTimeText == null) {
            this.currentTimeText = (TextView)this.findViewById(R.id.time_current);
        }

        // Check whether the view was initialized.
        if (this.currentTimeText != null) {

            // Update the current time label.
            this.currentTimeText.setText(text);
        }
    }

    /**
     * Sets the total time label.
     */
    private void setTotalTime(String text) {

        // Initialize total time view.
        if (this.totalTimeText == null) {
            this.totalTimeText = (TextView)this.findViewById(R.id.time_total);
        }

        // Check whether the view was initialized.
        if (this.totalTimeText != null) {

            // Update the total time label.
            this.totalTimeText.setText(text);
        }
    }

    /**
     * Invalidates the menu only when the go-to-track action's visibility changes.
     */
    private void updateGotoTrackItem() {
        if (this.gotoTrackMenuItem != null) {
            boolean current = this.gotoTrackMenuItem.isVisible();
            // The go-to-track action is shown when the service holds this playlist and its current
            // index differs from the shown track.
            boolean isNewTrackPlaying = (this.audioService != null) && (this.trackIndex != -1) && this.isPlaylistActive() && !this.isCurrentTrack();
            if (current != isNewTrackPlaying) {
                this.gotoTrackMenuItem.setVisible(isNewTrackPlaying);
                supportInvalidateOptionsMenu();
            }
        }
    }


    private void setStatusText(CacheItem.CacheStatus status) {

        if (this.statusText == null) {
            this.statusText = (TextView)this.findViewById(R.id.status_text);
        }

        // Does nothing until the status view exists.
        if (this.statusText != null) {

            // STOPPED and READY clear the status line instead of showing a label.
            if ((status == CacheItem.CacheStatus.STOPPED) || (status == CacheItem.CacheStatus.READY)) {
                this.statusText.setText("");
            }
            else {
                this.statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Sets free text, for example buffering or error messages, which the next status update
     * replaces.
     */
    private void setStatusMessage(String text) {

        if (this.statusText == null) {
            this.statusText = (TextView)this.findViewById(R.id.status_text);
        }

        if (this.statusText != null) {
            // Sets the text verbatim.
            this.statusText.setText(text);
        }
    }

    private void startPlaybackService(Intent intent) {

        // Pass the selected track to the service.
        startService(intent);

        // If the activity is not bound yet, the play intent is also used to bind. The service is
        // already started by startService, so the binding attaches to the same instance.
        if (!audioBound) {
            // Marks a bind in flight.
            audioBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            // Already bound, so the seek bar is refreshed directly.
            setupSeekBar();
        }
    }

    /**
     * The play mode chooses between streaming and downloading only for items that are neither
     * local nor already cached.
     */
    private void startPlayback(PlayerType lastPlayMode) {

        // Check whether the playlist is available.
        if ((this.playlist != null) && this.playlist.isValidIndex(this.trackIndex)) {

            // Yes - load the playlist into the audio service.
            if (audioService != null) {

                // The service is handed this playlist and marked as type 2 before the play intent
                // is sent. This makes the broadcasts it sends pass this activity's player type
                // check.
                audioService.setPlaylist(this.playlist);
                audioService.playerType = 2;
                audioService.setCacheEnabled(true);
            }

            // Check whether the current track is cached.
            AudioItem item = this.playlist.getItem(this.trackIndex);
            // A null item does nothing.
            if (item != null) {

                // Determine whether the cache is unavailable.
                boolean ignoreCache = this.cacheService == null;
                // Local or already downloaded items are played straight from storage, whatever the
                // play mode.
                if (item.isLocalFile() || item.isAsset()) {

                    // Yes - play the item from storage.
                    Intent localIntent = new Intent("com.belrelia.audiobook.audio.action.PLAY",
                            null, this.getApplicationContext(),
                            AudioService.class);
                    localIntent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", this.trackIndex);
                    localIntent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
                    // The play position is taken from the seek bar, so a position the user dragged
                    // to before playback is honoured. It is also saved to the cache so it survives
                    // if the activity is recreated.
                    int localPosition = this.getSeekPosition();
                    localIntent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", localPosition);
                    if (this.cacheService != null) {
                        // The saved position matches the one sent to the service.
                        this.cacheService.setProgress(item.uri, localPosition);
                    }

                    // Play the audio.
                    this.setStatusText(CacheItem.CacheStatus.PLAYING);
                    // Starts the service and binds if needed.
                    this.startPlaybackService(localIntent);
                }
                else if (!item.type.isLiveStream() && item.isRemote()) {

                    // No - check whether we can try playing it from the cache.
                    if (!ignoreCache) {

                        // Yes - check whether the file is in the cache.
                        boolean isStored = this.cacheService.isDownloaded(item.uri);
                        // A cached file plays from storage.
                        if (isStored) {

                            // Yes - play the cached file.
                            Intent cacheIntent = new Intent("com.belrelia.audiobook.audio.action.PLAY",
                                    null, this.getApplicationContext(),
                                    AudioService.class);
                            cacheIntent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", this.trackIndex);
                            cacheIntent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
                            int cachePosition = this.getSeekPosition();
                            cacheIntent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", cachePosition);
                            this.cacheService.setProgress(item.uri, cachePosition);

                            // Play the audio.
                            CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;
                            // A cached file is shown as STREAMING if the service is still
                            // streaming the same file.
                            if ((this.audioService != null) &&
                                    this.isCurrentFile(this.audioService.getCurrentItem().uri) &&
                                    this.audioService.isStreaming()) {
                                status = CacheItem.CacheStatus.STREAMING;
                            }
                            this.setStatusText(status);
                            // Starts the cache playback intent.
                            this.startPlaybackService(cacheIntent);
                        }
                        else {

                            // No - check whether streaming is the play mode.
                            if (lastPlayMode == PlayerType.STREAM) {

                                // Yes - stream the file.
                                Intent streamIntent = new Intent("com.belrelia.audiobook.audio.action.PLAY",
                                        null, this.getApplicationContext(),
                                        AudioService.class);
                                streamIntent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", this.trackIndex);
                                streamIntent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
                                int streamPosition = this.getSeekPosition();
                                streamIntent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", streamPosition);
                                // The saved position lets playback resume after switching to the
                                // cache later.
                                this.cacheService.setProgress(item.uri, streamPosition);

                                // Stream the audio.
                                CacheItem.CacheStatus status = CacheItem.CacheStatus.STREAMING;
                                // A stream request is shown as PLAYING if the service is already
                                // playing the same file locally.
                                if ((this.audioService != null) &&
                                        this.isCurrentFile(this.audioService.getCurrentItem().uri) &&
                                        this.audioService.isPlayingLocal()) {
                                    status = CacheItem.CacheStatus.PLAYING;
                                }
                                this.setStatusText(status);
                                // Starts streaming playback.
                                this.startPlaybackService(streamIntent);
                            }
                            else {

                                // No - check whether the file is downloadable.
                                if (this.isDownloadable(item.uri)) {

                                    // Yes - check whether a valid file was found in the current playlist.
                                    String filePath = item.uri;
                                    // An empty path skips the download.
                                    if ((filePath != null) && (filePath.length() > 0)) {

                                        // Yes - check whether the external media is mounted for writing.
                                        if (StorageChecker.isExternalStorageAvailable()) {

                                            // Yes - download the file and play it.
                                            this.cacheService.setProgress(item.uri, this.getSeekPosition());

                                            // startDownload returns false when the download could
                                            // not be started, and the user is told.
                                            boolean startedDownload = this.cacheService.download(filePath, true);
                                            // The user is told on failure.
                                            if (!startedDownload) {
                                                // A toast tells the user the download could not be
                                                // started.
                                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                        else {

                                            // No - show the storage error message.
                                            Toast.makeText(this,
                                                    R.string.error_external_storage_not_available,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else {

                        // No - display the unable to access cache message.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    private void pausePlayback() {

        // Check whether the current track is playing.
        if ((this.audioService != null) &&
                (this.playlist != null) &&
                (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                        (this.audioService.currentTrackIndex == this.trackIndex))) {

            // Yes - check whether the cache service is available.
            if (this.cacheService != null) {

                // Update the global cache item.
                this.cacheService.setStatus(this.getCurrentFile(), CacheItem.CacheStatus.PAUSED);
            }

            // Pause the selected track.
            Intent pauseIntent = new Intent("com.belrelia.audiobook.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            // The pause is sent as a service intent, not as a direct call.
            startService(pauseIntent);
        }
    }

    /**
     * Shows the cache status for the file. It does nothing while the cache service is unbound.
     */
    private void refreshCacheStatus(String filename) {
        if (this.cacheService != null) {
            // Reads the file's status.
            CacheItem.CacheStatus status = this.cacheService.getStatus(filename);
            this.setStatusText(status);
        }
    }

    /**
     * Without a cache service, no file counts as downloading.
     */
    private boolean isDownloading(String filename) {

        // Check whether the file cache has been initialized.
        if (this.cacheService == null) {

            // No - return false.
            return false;
        }

        // Return whether the file is downloading.
        return this.cacheService.getStatus(filename) == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * A null cache service gives false.
     */
    private boolean isQueuedOrDownloading(String filename) {

        // Check whether the file cache has been initialized.
        if (this.cacheService == null) {

            // No - return false.
            return false;
        }

        // Return whether the file is queued or downloading.
        CacheItem.CacheStatus status = this.cacheService.getStatus(filename);
        // "Queued or downloading" is what decides whether cancel is offered in
        // onPrepareOptionsMenu and the context menu. updateDownloadMenuItems uses isDownloading,
        // which checks DOWNLOADING only.
        return (status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING);
    }

    private void restoreDownloadProgress(String filename) {

        // Check whether the cache service is available.
        if (this.cacheService != null) {

            // Get the saved position.
            int savedPosition = this.cacheService.getProgress(filename);
            // Requires both a position and a seek bar.
            if ((savedPosition > 0) && (getSeekBar() != null)) {

                // Set the seek bar and time display.
                this.seekBar.setProgress(savedPosition);
                this.setCurrentTime(TimeFormatter.formatTime(savedPosition));
            } else {
                resetProgress();
            }
        }
    }

    /**
     * The progress bar is looked up lazily and hidden.
     */
    private void hideDownloadProgress() {

        // Hide the download progress bar.
        if (this.downloadProgress == null) {
            this.downloadProgress = (ProgressBar)this.findViewById(R.id.download_progress);
        }
        if (this.downloadProgress != null) {
            // GONE also frees the bar's space in the layout.
            this.downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Called from receivers while downloads progress, so it only changes what differs.
     */
    private void updateDownloadMenuItems() {

        // Check whether we are showing the current track.
        boolean refreshMenu = false;
        // With no cache service or playlist, every download action is hidden.
        if ((this.cacheService != null) && (this.playlist != null)) {

            //region Filename

            // Get the shown file, if any.
            String currentFile = this.getCurrentFile();

            //endregion

            //region Availability

            // Check whether the current track is downloadable.
            AudioItem item = this.playlist.getItem(this.trackIndex);
            // The same availability rule as onPrepareOptionsMenu.
            boolean isDownloadable = (item != null) && item.isRemote() && !this.cacheService.isDownloaded(currentFile);

            //endregion

            //region Download Menu Item

            // Check whether the download menu item is initialized.
            if (this.downloadMenuItem != null) {

                // Yes - change the visibility of the menu item
                boolean current = this.downloadMenuItem.isVisible();
                boolean required = isDownloadable && this.isDownloadable(currentFile);
                // Visibility is set, and the menu invalidated, only when the required state
                // differs from the current one. This avoids a menu rebuild on every progress
                // broadcast.
                if (current != required) {
                    this.downloadMenuItem.setVisible(required);
                    refreshMenu = true;
                }
            }

            //endregion

            //region Cancel Download Menu Item

            // Check whether the cancel download menu item is initialized.
            if (this.cancelDownloadMenuItem != null) {

                // Yes - change the visibility of the cancel download menu item
                boolean current = this.cancelDownloadMenuItem.isVisible();
                boolean required = isDownloadable && this.isDownloading(currentFile);
                // For the cancel action, only actual DOWNLOADING counts, not QUEUED.
                if (current != required) {
                    this.cancelDownloadMenuItem.setVisible(required);
                    refreshMenu = true;
                }
            }

            //endregion

            //region Delete Menu Item

            // Check whether the delete menu item is initialized.
            if (this.deleteMenuItem != null) {

                // Yes - change the visibility of the delete menu item
                boolean current = this.deleteMenuItem.isVisible();
                // Delete is shown for an item that is cached.
                boolean required = this.cacheService.isDownloaded(this.getCurrentFile());
                if (current != required) {
                    this.deleteMenuItem.setVisible(required);
                    refreshMenu = true;
                }
            }

            //endregion
        }
        else {

            //region Download Menu Item

            // Check whether the download menu item is initialized.
            if (this.downloadMenuItem != null) {

                // Check whether the download menu item is visible.
                if (this.downloadMenuItem.isVisible()) {

                    // Yes - hide the download menu item.
                    this.downloadMenuItem.setVisible(false);
                    refreshMenu = true;
                }
            }

            //endregion

            //region Cancel Download Menu Item

            // Check whether the cancel download menu item is initialized.
            if (this.cancelDownloadMenuItem != null) {

                // Check whether the cancel download menu item is visible.
                if (this.cancelDownloadMenuItem.isVisible()) {

                    // Yes - hide the cancel download menu item.
                    this.cancelDownloadMenuItem.setVisible(false);
                    refreshMenu = true;
                }
            }

            //endregion

            //region Delete Menu Item

            // Check whether the delete menu item is initialized.
            if (this.deleteMenuItem != null) {

                // Check whether the delete menu item is visible.
                if (this.deleteMenuItem.isVisible()) {

                    // Yes - hide the delete menu item.
                    this.deleteMenuItem.setVisible(false);
                    refreshMenu = true;
                }
            }

            //endregion
        }

        // Check whether we should refresh the menu.
        if (refreshMenu) {

            // Yes - refresh the menu.
            this.supportInvalidateOptionsMenu();
        }
    }


    //endregion

    //region Filename and Status

    private boolean isCurrentTrack() {
        // Compares the playlist's current index with the shown track. The service is not checked.
        return (this.playlist != null) && (this.playlist.getCurrentIndex() == this.trackIndex);
    }

    /**
     * The status is read from the cache. This is separate from AudioItem.isDownloadable, which
     * describes the item itself.
     */
    private boolean isDownloadable(String filename) {

        // Check whether the file cache has been initialized.
        if (this.cacheService == null) {

            // No - return false.
            return false;
        }

        // Check whether the file is queued, downloading, downloaded or playing.
        CacheItem.CacheStatus status = this.cacheService.getStatus(filename);
        // A file counts as downloadable unless it is already queued, downloading, downloaded or
        // playing. A null cache service always gives false.
        return  (status != CacheItem.CacheStatus.QUEUED) &&
                (status != CacheItem.CacheStatus.DOWNLOADING) &&
                (status != CacheItem.CacheStatus.DOWNLOADED) &&
                (status != CacheItem.CacheStatus.PLAYING);
    }

    /**
     * Gets the file of the shown track.
     * @return File of the shown track, or an empty string.
     */
    private String getCurrentFile() {

        // Get a reference to the current audio item.
        String filename = "";
        if (this.playlist != null) {

            // A missing item gives an empty name.
            AudioItem item = this.playlist.getItem(this.trackIndex);
            if (item != null) {

                filename = item.uri;
            }
        }

        // The result is the path, or empty.
        return filename;
    }

    /**
     * Playing and stopped screens show the cache status when there is one, for example DOWNLOADED,
     * instead of the plain playback state.
     */
    private CacheItem.CacheStatus resolveStatus(String file, CacheItem.CacheStatus now) {
        CacheItem.CacheStatus status = this.cacheService != null ? this.cacheService.getStatus(file) : CacheItem.CacheStatus.NONE;
        // A cache status of NONE means the cache knows nothing about the file, so the
        // playback-derived status passed in is used instead.
        return status != CacheItem.CacheStatus.NONE ? status : now;
    }

    /**
     * Returns NONE while the cache service is unbound.
     */
    private CacheItem.CacheStatus getDownloadStatus(String filename) {

        if (this.cacheService != null) {
            return this.cacheService.getStatus(filename);
        }

        // NONE means no cache data.
        return CacheItem.CacheStatus.NONE;
    }

    /**
     * Checks whether the specified file is the file of the shown track.
     * @param filename Filename to check.
     * @return Whether it is the file of the shown track.
     */
    private boolean isCurrentFile(String filename) {

        // Check whether a filename was specified.
        return
            (filename != null) &&
            (filename.length() > 0) &&
            // Yes - check whether it is the current filename.
            filename.equals(this.getCurrentFile());
    }

    /**
     * Used to gate stop and rewind, so they act only on this playlist's audio.
     */
    private boolean isPlaylistActive() {
        // The playlist counts as active when the service holds this same playlist, whichever track
        // it is on.
        return (this.audioService != null) && (this.playlist != null) && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private boolean isCurrentTrackPlaying() {
        // This is stricter than isPlaylistActive: the service must also be on the shown track.
        // Despite the name, the service does not have to be playing.
        return (this.audioService != null) && (this.playlist != null) && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && (this.audioService.currentTrackIndex == this.trackIndex);
    }


    /**
     * Returns the seek bar's current progress as the start position.
     */
    private int getSeekPosition() {
        // The position is 0 when there is no seek bar.
        return this.getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    //endregion

    //endregion

    //region Show Track

    private void showTrack(int trackIndex) {

        //region Show Selected Track

        // Check whether the playlist is initialized.
        if (this.playlist != null) {
            AudioItem item = this.playlist.getItem(trackIndex);
            // An index with no item is ignored, so trackIndex keeps its previous value.
            if (item != null) {

                // Yes - set the current track.
                this.trackIndex = trackIndex;

                // Get the selected track info.
                String trackTitle = item.title;
                // The description is shown as is, or a placeholder when it is null.
                String description = item.description;
                // The date stays empty unless the item has one.
                String trackDate = "";

                // Check whether a date was specified.
                if ((item.date != null) && (item.date.length() > 0)) {
                    Date date = DateParser.parse(item.date);
                    // The reference time for the relative date is taken at the moment the track is
                    // shown.
                    Date now = new Date();
                    if (date != null) {

                        // Get a relative time span.
                        trackDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, 327680).toString();
                    }
                    else {

                        // Show the date specified in the metadata.
                        trackDate = item.date;
                    }
                }

                //region Track Title

                // Display the track title.
                TextView trackTitleText = (TextView)this.findViewById(R.id.title_text);
                if (trackTitleText != null) {
                    trackTitleText.setText(trackTitle);
                }

                //endregion

                //region Track Index

                // Display the index of the selected track.
                TextView selectedText = (TextView)this.findViewById(R.id.track_text);
                if ((this.trackIndex != -1) && (this.playlist != null)) {

                    // Display the index.
                    String total = getString(R.string.x_of_y, (this.trackIndex + 1), this.playlist.size());
                    // Skipped when the view is absent.
                    if (selectedText != null) {

                        selectedText.setText(total);
                        selectedText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (selectedText != null) {

                        selectedText.setVisibility(View.GONE);
                    }
                }

                //endregion

                //region Track Date

                // Check whether the date is set.
                TextView dateText = (TextView)this.findViewById(R.id.date_text);
                // The date label is hidden when the date is empty.
                boolean isDateSet = (trackDate != null) && (trackDate.length() > 0);
                if (isDateSet) {
                    // Yes - set it.
                    if (dateText != null) {
                        dateText.setText(trackDate);
                        // Shown only when the date is set.
                        dateText.setVisibility(View.VISIBLE);
                    }
                }
                else {

                    // No - hide it.
                    if (dateText != null) {
                        // Hidden when there is no date.
                        dateText.setVisibility(View.GONE);
                    }
                }

                //endregion

                //region Track Description

                // Display the track info.
                TextView descriptionText = (TextView)this.findViewById(R.id.description_text);
                if (descriptionText != null) {
                    // A null description shows the no_description string, while an empty one shows
                    // as empty.
                    descriptionText.setText(description == null ? getString(R.string.no_description) : description);
                }

                //endregion

                //region Track Author

                String author = "";

                // Check whether an author is set.
                TextView authorHeading = (TextView)this.findViewById(R.id.artist_heading);
                // These three views are shown and hidden together.
                View authorLine = this.findViewById(R.id.artist_line);
                TextView authorText = (TextView)this.findViewById(R.id.artist_text);
                // The author string is empty at this point, so the author views are hidden.
                if (author.length() > 0) {

                    // Yes - display the author's name in the appropriate text view.
                    if (authorHeading != null) {
                        authorHeading.setVisibility(View.VISIBLE);
                    }
                    if (authorLine != null) {
                        authorLine.setVisibility(View.VISIBLE);
                    }
                    if (authorText != null) {
                        authorText.setText(author);
                        authorText.setVisibility(View.VISIBLE);
                    }
                }
                else {

                    // No - hide the author's name.
                    if (authorHeading != null) {
                        authorHeading.setVisibility(View.GONE);
                    }
                    if (authorLine != null) {
                        authorLine.setVisibility(View.GONE);
                    }
                    if (authorText != null) {
                        // Hidden when there is no author.
                        authorText.setVisibility(View.GONE);
                    }
                }

                //endregion

                //region Refresh

                // Update the status for the new track.
                this.refreshCacheStatus(item.uri);

                // Hide the download progress bar unless the track is downloading.
                CacheItem.CacheStatus status = this.getDownloadStatus(item.uri);
                // The progress bar is left as it is only while this track is downloading.
                // Otherwise it is hidden so progress from a previous track does not linger.
                if (status != CacheItem.CacheStatus.DOWNLOADING) {
                    // Hidden unless downloading.
                    this.hideDownloadProgress();
                }

                //endregion

                //region Total Time

                int duration = item.duration;
                // The duration is applied only when it is positive. Otherwise the total time and
                // maximum from the previous track are kept.
                if (duration > 0) {

                    // Yes - provide it to the seek bar.
                    String formattedDuration = TimeFormatter.formatSeconds(duration);
                    // The formatted total is shown.
                    setTotalTime(formattedDuration);
                    if (this.getSeekBar() != null) {
                        // The item duration is multiplied by 1000 to give the seek bar maximum.
                        // For example, 300 becomes 300000, which matches the millisecond positions
                        // set elsewhere.
                        seekBar.setMax(duration * 1000);
                    }
                }
                // Show the saved position for this track.
                this.restoreDownloadProgress(item.uri);

                //endregion

                //region Refresh

                // Refresh the menus.
                this.updateGotoTrackItem();
                // Both menus refresh after trackIndex changes.
                this.updateDownloadMenuItems();

                // Configure the play and pause buttons.
                this.updateFromAudioState();

                // Track the event.
                getActivityTitleForAnalytics();
                // The page name wraps the activity name looked up by analyticsId.
                String analyticsPageName = "Podcast (" + AppUtils.getActivityName(this, analyticsId) + ")";

                //endregion
            }
        }

        //endregion
    }

    //endregion
}
