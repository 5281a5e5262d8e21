/*
 * Shows one episode of a podcast playlist and lets the user play, pause, stop, rewind, seek,
 * download, cancel a download or delete the downloaded copy. onCreate inflates the controls and
 * wires them up. onStart loads the shared playlist and track, binds the audio and cache services
 * and registers three local broadcast receivers, and onStop saves the cache, unbinds both services
 * and unregisters the receivers. User commands go out as service intents or as direct calls on a
 * bound service. The receivers and the polling runnable feed state, position and download progress
 * back into the seek bar, status text, play/pause buttons and menu items. trackIndex names the
 * episode on screen, and most checks compare it with the service's playlist and current track.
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

import com.belrelia.audiobook.CacheItem.CacheStatus;

import java.util.Date;

public class Podcast_1586708824_be5870fed8_Episode extends AndromoActivity
{
    /**
     * Looked up once in onCreate while it is still -1, then passed to AppUtils when a track is
     * shown.
     */
    int activityId = -1;

	/**
	 * Static, so every instance shares it; it gates the download entries in both the context menu
	 * and the options menu.
	 */
	private static boolean downloadEnabled = true;

    /**
     * Shared by all instances and used only by isParentReachable.
     */
    private static ParentActivityChecker parentChecker = new ParentActivityChecker();

    /**
     * Holds the visibility to apply on the next blink tick; the tick flips it after applying it,
     * so ticks alternate between shown and hidden.
     */
    private boolean blinkVisible;

    /**
     * Set by onToolbarSwatchReady only when a swatch exists (not -1), and used as the background
     * of the controls and the header.
     */
    private int swatchColor;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set in audioServiceConnection and cleared in onServiceDisconnected and onStop; null means no
     * audio calls can be made, and every use checks for it.
     */
    private AudioService audioService;
    /**
     * Bound becomes true only once the connection callback delivers a live service; requested
     * becomes true as soon as bindService is called, so onStart does not bind a second time while
     * a connection is pending.
     */
    private boolean audioServiceBound;
    private boolean audioServiceBindRequested;
    /**
     * Same pattern as the audio fields, but onStop unbinds the cache only when cacheServiceBound
     * is set, so a bind that is still pending leaves cacheServiceBindRequested set and the next
     * onStart does not bind again.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private boolean cacheServiceBindRequested;

    /**
     * Comes from the playlist manager in onStart or onNewIntent, or is swapped for the service's
     * own instance in onServiceConnected when both describe the same playlist, so current index
     * and state are then shared with the service.
     */
    private Playlist playlist;

    /**
     * Captured in onCreateOptionsMenu; they stay null until the options menu exists, which is why
     * every use checks for null first.
     */
    private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
    /**
     * Found lazily by findViewById the first time download progress or hiding is needed.
     */
    private ProgressBar downloadProgress;

    /**
     * View references cached lazily by their setters; onStop clears statusText and seekBar so the
     * next start looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView statusText;
    private TextView totalTimeText;
    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;

	/**
	 * A non-null receiver means it is registered: onStart registers each only while null, and
	 * onStop unregisters each and sets it back to null.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;

	/**
	 * While false, onCreateOptionsMenu removes the share item from the menu.
	 */
	private boolean shareEnabled = false;

	/**
	 * Index into playlist of the episode on screen; -1 until showTrack accepts an index that has
	 * an item. It is saved under "Track" in onSaveInstanceState.
	 */
	private int trackIndex = -1;

    /**
     * Read from the podcast preferences on every onStart and passed to playItem by the play button
     * and by context item 15; context item 14 forces STREAM instead.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    // Toggles the visibility of the current time text on each tick
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // The text view is found lazily elsewhere, so ticks before it exists do nothing and do
            // not flip the flag.
            if (currentTimeText != null)
            {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created on the thread that builds the activity; the DELETED branch uses it to post the
     * delayed status restore.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Default tint for the player controls and text; applyToolbarColor replaces it with the swatch
     * title color or the theme's toolbar text color.
     */
    private int toolbarColor = -536870913;

	/**
	 * Fixed type label reported to analytics for every episode screen.
	 */
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast_1586708824_be5870fed8_activity_title);
    }

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Handles ids 11 to 19, which onCreateContextMenu adds depending on cache and playback state;
	 * each handled id returns true and any other id goes to the base class. Download and delete
	 * fall back to a start-service intent carrying the same request when the cache service is not
	 * yet bound.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
        Intent intent;

        switch (item.getItemId())
        {
            case 12: // download
            {
	            // When bound, the cache service is called directly; otherwise the DOWNLOAD intent
	            // carries the episode URI in FROM_URI and AUTOPLAY false, so the file is only
	            // fetched, not played afterwards.
	            if (audioCacheService != null)
	                audioCacheService.download(getCurrentFileName(), false);
	            else
	            {
                    intent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentFileName());
                    intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", false);
    	  	        startService(intent);
	            }
	            return true;
            }

            case 13: // cancel download
            {
	            // There is no intent fallback here, so while the cache service is unbound a cancel
	            // request does nothing.
	            if (audioCacheService != null)
	                audioCacheService.cancelDownload(getCurrentFileName());
                return true;
            }

            case 19: // delete
            {
	            if (audioCacheService != null)
	                audioCacheService.deleteCache(getCurrentFileName());
	            else
	            {
                    intent = new Intent("com.belrelia.audiobook.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentFileName());
    	  	        startService(intent);
	            }
                return true;
            }

            case 14: // stream
            {
                // Streams no matter which player type the preferences chose.
                playItem(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                return true;
            }

            case 15: // play
            {
                // Uses the preference-chosen mode read in onStart; for a remote file not yet
                // downloaded that may start a download with autoplay instead of streaming.
                playItem(playerMode);
                getActivityTitleForAnalytics();
                return true;
            }

            case 16: // pause
            {
                // Pauses only when this episode is the service's current track; pausePlayback
                // repeats that check itself.
                if (isPlayingThisTrack())
                    pausePlayback();
                return true;
            }

            case 17: // stop
            {
                // Stops whenever the service holds this playlist, even if it is on another track
                // of it.
                if (isPlayingPlaylist())
                {
                    intent = new Intent("com.belrelia.audiobook.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }

            case 11: // download and play
            {
                // Builds a pending intent that will reopen playback of this track, with a fresh id
                // from IdGenerator.next(), and hands it to the cache service with autoplay true so
                // playback can start once the download finishes.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        PendingIntent pendingIntent = Podcast_1586708824_be5870fed8.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, IdGenerator.next());

	                    if (audioCacheService != null)
	                        audioCacheService.download(getCurrentFileName(), false, true, pendingIntent);
	                    else
	                    {
                            intent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentFileName());
                            intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", true);
                            intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
	                    }

                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            }

            case 18: // rewind
            {
                // Requires only that the service holds this playlist. The saved progress set to 0
                // belongs to the playlist's current item, which can differ from the episode on
                // screen.
                if (isPlayingPlaylist())
                {
                    audioService.seekTo(0);

	                if (audioCacheService != null && playlist != null)
	                {
		                AudioItem audioItem = playlist.getCurrentItem();
		                if (audioItem != null)
		                	audioCacheService.setProgress(audioItem.uri, 0);
	                }

                    // The on-screen bar is reset only when the shown episode is the one playing,
                    // so viewing another episode keeps its saved position visible.
                    if (getSeekBar() != null && isPlayingThisTrack())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }
        }

        return super.onContextItemSelected(item);
	}

    /**
     * Options-menu counterpart of the context menu, plus preferences, share and
     * jump-to-current-track; unhandled ids go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemID = item.getItemId();

        switch (itemID)
        {
	        // Same two paths as context item 12: a direct call when the cache service is bound,
	        // otherwise a DOWNLOAD intent with AUTOPLAY false.
	        case R.id.download:
            {
	            if (audioCacheService != null)
	                audioCacheService.download(getCurrentFileName(), false);
	            else
	            {
                    Intent intent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentFileName());
                    intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", false);
    	  	        startService(intent);
	            }
	            return true;
            }

            // As in the context menu, cancelling needs a bound cache service and is otherwise a
            // no-op.
            case R.id.cancel_download:
            {
	            if (audioCacheService != null)
	                audioCacheService.cancelDownload(getCurrentFileName());
                return true;
            }

            case R.id.delete:
            {
	            if (audioCacheService != null)
	                audioCacheService.deleteCache(getCurrentFileName());
	            else
	            {
                    Intent intent = new Intent("com.belrelia.audiobook.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentFileName());
    	  	        startService(intent);
	            }

                return true;
            }

            case R.id.preferences:
            {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            }

            // Sends STOP through startService, so it reaches the audio service even though this
            // screen only binds to it.
            case R.id.stop:
            {
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent("com.belrelia.audiobook.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }

            case R.id.rewind:
            {
                // Unlike context item 18, this rewind requires the shown episode itself to be the
                // playing track, not just the same playlist.
                if (isPlayingThisTrack())
                {
                    audioService.seekTo(0);

	                if (audioCacheService != null && playlist != null)
	                {
		                AudioItem audioItem = playlist.getCurrentItem();
		                if (audioItem != null)
		                	audioCacheService.setProgress(audioItem.uri, 0);
	                }

                    if (getSeekBar() != null && isPlayingThisTrack())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }

            // Shares plain text built from the current item: title, an optional parenthesised
            // list, a space, then the item URI. With title "Ep 5", artist "Ann", album "Show" and
            // no date the text argument is "Ep 5 (Ann, Show) " followed by the URI. Without a
            // playlist the window title is shared instead.
            case R.id.share:
            {
                String activityTitle = getTitle().toString();
                String albumTitle = "";
                String albumArtist = "";

                String shareTitle = "";

                if (playlist != null)
                {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null)
                    {
                        shareTitle = currentItem.title;

                        // Note the assignment order: albumTitle takes the artist field and
                        // albumArtist the album field, so the artist comes first in the list.
                        albumTitle = currentItem.artist;
                        albumArtist = currentItem.album;
                        String releaseDate = currentItem.date;

                        boolean hasTitle = (albumTitle != null) && (albumTitle.length() > 0);
                        boolean hasArtist = (albumArtist != null) && (albumArtist.length() > 0);
                        boolean hasReleaseDate = (releaseDate != null) && (releaseDate.length() > 0);

                        // Parts join with ", " in the order artist, album, date, and the date part
                        // appears only when DateParser returns a date for it.
                        if (hasTitle || hasArtist || hasReleaseDate)
                        {
                            StringBuilder description = new StringBuilder();

                            if (hasTitle)
                            {
                                description.append(albumTitle);

                                if (hasArtist)
                                    description.append(", ").append(albumArtist);

                                if (hasReleaseDate)
                                {
                                    // Formatted with abbreviated names and the date only, no time.
                                    Date dateValue = DateParser.parse(releaseDate);
                                    if (dateValue != null)
                                        description.append(", ").append(DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
                                }
                            }
                            else if (hasArtist)
                            {
                                description.append(albumArtist);

                                if (hasReleaseDate)
                                {
                                    Date dateValue = DateParser.parse(releaseDate);
                                    if (dateValue != null)
                                        description.append(", ").append(DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
                                }
                            }
                            else if (hasReleaseDate)
                            {
                                Date dateValue = DateParser.parse(releaseDate);
                                if (dateValue != null)
                                    description.append(DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
                            }

                            // The parenthesised part is added only when at least one of the three
                            // fields is non-empty.
                            shareTitle = shareTitle + " (" + description.toString() + ")";
                        }

                        shareTitle = shareTitle + " ";

                        shareTitle = shareTitle + currentItem.uri;
                    }

                    activityTitle = shareTitle;
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");

                // The chosen text is the argument of the listening_to string resource, which wraps
                // it for the share sheet.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, activityTitle));

                startActivity(intent);
                return true;
            }

            // Jumps the screen to the playlist's current track; a toast explains why not when
            // there is no playlist or its current index is -1.
            case R.id.goto_current_track:
            {
                int messageId;

                if (playlist != null)
                {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1)
                    {
                        showTrack(currentTrack);
                        return true;
                    }
                    else
                        messageId = R.string.no_current_track;
                }
                else
                    messageId = R.string.error_no_playlist;

                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Receives the audio service's local broadcasts registered in onStart and keeps the controls,
     * seek bar and status in step with playback.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // A state change is applied only for player type 2 with an item attached while a
            // playlist is loaded; every other case resets the controls to idle.
            if ("com.belrelia.audiobook.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.belrelia.audiobook.extra.STATE");
                int playerType = intent.getIntExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = intent.getParcelableExtra("com.belrelia.audiobook.extra.CURRENT_ITEM");
                // Only type 2 broadcasts that carry an item are applied, and only while a playlist
                // is loaded. Anything else resets the controls to the idle state.
                if ((playerType == 2) && (playlist != null) && (audioItem != null))
                {
                    // The broadcast is applied in full only when the playlist's current index is
                    // the shown track and the broadcast item matches the playlist's current item;
                    // otherwise the screen shows its saved position and idle controls.
                    int playlistTrack = playlist.getCurrentIndex();
	                if ((playlistTrack == trackIndex) && audioItem.isSameAs(playlist.getCurrentItem()))
                    {
                        // The STATE extra must be the exact name of a PlaybackState constant,
                        // since Enum.valueOf throws for null or unknown names.
                        setPlayingControls(AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing);

                        if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
                        {
                            updatePlaybackUi();
                            stopBlink();

	                        // A stored cache status wins over the default, so a downloaded episode
	                        // that is playing shows DOWNLOADED rather than PLAYING; NONE or an
	                        // unbound cache falls back to PLAYING.
	                        CacheStatus cacheStatus = statusOrDefault(getCurrentFileName(), CacheStatus.PLAYING);
                            showCacheStatus(cacheStatus);
                        }
                        else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Paused)
                        {
                            startBlink();
                            showCacheStatus(CacheStatus.PAUSED);
                        }
                        else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Stopped)
                        {
                            resetSeekBar();
                            stopBlink();
	                        CacheStatus cacheStatus = statusOrDefault(getCurrentFileName(), CacheStatus.STOPPED);
                            showCacheStatus(cacheStatus);
                        }
                        else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Preparing)
                        {
                            stopBlink();

                            if (playlist != null)
                            {
                                AudioItem playlistAudioItem = playlist.getItem(trackIndex);
                                if (playlistAudioItem != null)
                                {
                                    // The buffering text appears only for remote items that the
                                    // cache service does not report as downloaded; an unbound
                                    // cache counts as not downloaded.
                                    if (playlistAudioItem.isRemote() && ((audioCacheService == null) || !audioCacheService.isDownloaded(playlistAudioItem.uri)))
                                        setStatusText(getString(R.string.buffering));
                                }
                            }
                        }

	                    // The jump-to-current item is refreshed only on Playing, since that is
	                    // when the service's current track may have moved away from the shown one.
	                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
		                    updateGotoItem();
                    }
                    else
                    {
                        // restoreDownloadProgress puts this episode's saved seek position back, or
                        // zero when none is saved or the cache is unbound.
                        resetSeekBar();
                        restoreDownloadProgress(getCurrentFileName());
                        setPlayingControls(false);
                        stopBlink();
                    }
                }
                else
                {
                    resetSeekBar();
                    restoreDownloadProgress(getCurrentFileName());
                    setPlayingControls(false);
                    stopBlink();
                }
            }
            else if ("com.belrelia.audiobook.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates count only for the shown episode's file; the position is also
                // stored in the cache so it comes back when the episode is reopened.
                String fileName = intent.getStringExtra("com.belrelia.audiobook.extra.FILE");
                if (isCurrentFile(fileName))
                {
                    int position = intent.getIntExtra("com.belrelia.audiobook.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }

	                if (audioCacheService != null)
	                	audioCacheService.setProgress(fileName, position);
                }
            }
            else if ("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // nothing to update
            }
            else if ("com.belrelia.audiobook.broadcast.TRACK_CHANGED".equals(action))
            {
                // Follows the service to its new track while it holds this playlist; a missing
                // extra gives -1, and an index with no item leaves the screen unchanged.
                int newTrack = intent.getIntExtra("com.belrelia.audiobook.extra.TRACK_INDEX", -1);
                if (isPlayingPlaylist() && newTrack != trackIndex)
                    showTrack(newTrack);
            }
            else if ("com.belrelia.audiobook.broadcast.ERROR".equals(action))
            {
                // The error status is shown only while the audio service is bound.
                if (audioService != null)
                    showCacheStatus(CacheStatus.ERROR);
            }
        }
    }

    /**
     * Receives the cache service's local broadcasts. Every branch except LOADED acts only for a
     * non-empty file name equal to the shown episode's URI, so the empty name returned when no
     * item is shown never matches.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.belrelia.audiobook.AudioCache.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.belrelia.audiobook.extra.FILENAME");
				if (fileName != null)
				{
					// Refreshes the menu when either the shared cache file merged in
					// onServiceConnected or this podcast's own cache file has loaded.
					if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast_1586708824_be5870fed8_cache.dat"))
						updateDownloadMenu();
				}
            }
            else if ("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fileName = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
				if ((fileName != null) && (fileName.length() > 0) && fileName.equals(getCurrentFileName()))
					updateDownloadMenu();
			}
            else if ("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fileName = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if ((fileName != null) && (fileName.length() > 0) && fileName.equals(getCurrentFileName()))
                {
                    hideDownloadProgress();

	                updateDownloadMenu();

					showCacheStatus(CacheStatus.DOWNLOADED);

					// Records DOWNLOADED in the cache store; when this episode is the playing
					// track the current service position is saved along with it.
					if ((audioCacheService != null) && (playlist != null))
					{
						int position = -1;
						if (isPlayingThisTrack())
							position = audioService.getPosition();

						// A position of -1 means this episode is not the one playing. In that case only the status is
						// updated, not the progress.
						if (position != -1)
							audioCacheService.setProgressAndStatus(fileName, position, CacheStatus.DOWNLOADED);
						else
							audioCacheService.setStatus(fileName, CacheStatus.DOWNLOADED);
					}
                }
            }
		    else if ("com.belrelia.audiobook.AudioCache.broadcast.DELETED".equals(action))
            {
                String fileName = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if ((fileName != null) && (fileName.length() > 0) && fileName.equals(getCurrentFileName()))
	            {
		            // Shows the deleted text first and restores the real status 4.5 seconds later.
		            setStatusText(context.getString(R.string.status_deleted));

	                if (uiHandler != null)
	                {
	                    // The runnable reads the service fields when it runs, not when posted,
	                    // because the services may unbind during the 4500 ms; it prefers live
	                    // playing or paused state and otherwise the cache status.
	                    uiHandler.postDelayed(new Runnable()
	                    {
		                    @Override
		                    public void run()
		                    {
			                    if (audioService != null)
			                    {
				                    if (audioService.isPlaying())
					                    showCacheStatus(CacheStatus.PLAYING);
									else if (audioService.isPaused())
										showCacheStatus(CacheStatus.PAUSED);
				                    else if (audioCacheService != null)
					                    showCacheStatus(audioCacheService.getStatus(getCurrentFileName()));
			                    }
			                    else if (audioCacheService != null)
			                        showCacheStatus(audioCacheService.getStatus(getCurrentFileName()));

		                        updateDownloadMenu();
		                    }
		                }, 4500);
	                }

                    Toast.makeText(Podcast_1586708824_be5870fed8_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
	            }
            }
			else if ("com.belrelia.audiobook.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if ((fileName != null) && (fileName.length() > 0) && fileName.equals(getCurrentFileName()))
                {
                    showCacheStatus(CacheStatus.CANCELLED);

	                updateDownloadMenu();
                }
            }
			else if ("com.belrelia.audiobook.AudioCache.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if ((fileName != null) && (fileName.length() > 0) && fileName.equals(getCurrentFileName()))
                {
					// A non-empty ERROR_MESSAGE is shown through the error_message format; without
					// one the generic ERROR label is used.
					String message = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");
					if ((message != null) && (message.length() > 0))
		                setStatusText(context.getString(R.string.error_message, message));
					else
						showCacheStatus(CacheStatus.ERROR);

	                updateDownloadMenu();
                }
            }
            else if ("com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                String fileName = intent.getStringExtra("com.belrelia.audiobook.extra.FILE");
                if ((fileName != null) && (fileName.length() > 0) && fileName.equals(getCurrentFileName()))
                {
                    String value = intent.getStringExtra("com.belrelia.audiobook.extra.STATUS");
                    if (value != null)
                    {
                        // The STATUS extra must name a CacheStatus constant exactly, as valueOf
                        // throws otherwise; a missing extra is ignored.
                        showCacheStatus(CacheStatus.valueOf(value));

	                    updateDownloadMenu();
                    }
                }
            }
        }
    }

    /**
     * Receives file downloader broadcasts and turns them into download progress text, the progress
     * bar and menu updates for the shown episode only.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.belrelia.audiobook.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fileName = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if ((fileName != null) && (fileName.length() > 0) && fileName.equals(getCurrentFileName()))
                {
                    long bytes = intent.getLongExtra("com.belrelia.audiobook.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.belrelia.audiobook.extra.TOTAL_BYTES", 0);
                    // With a known total size the status shows bytes of total and the bar is
                    // updated; with an unknown size (zero or less) only the byte count is shown
                    // and the bar is left alone.
                    if (totalBytes > 0)
                    {
	                    setStatusText(TimeFormatter.formatProgress(context, bytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

                        // Both byte counts go through the same toProgressUnits conversion so max
                        // and progress share one scale for the int-based ProgressBar.
                        final int currentValue = TimeFormatter.toProgressUnits(bytes);
                        final int totalValue = TimeFormatter.toProgressUnits(totalBytes);
                        if (downloadProgress == null)
	                    	downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
	                    if (downloadProgress != null)
                        {
	                    	downloadProgress.setMax(totalValue);
	                    	downloadProgress.setProgress(currentValue);
	                    	// The bar is visible only while current is below total; when the count
	                    	// reaches the total, for example equal values, the bar is hidden.
	                    	downloadProgress.setVisibility((currentValue < totalValue) ? View.VISIBLE : View.GONE);
                        }
                    }
                    else
	                    setStatusText(TimeFormatter.formatByteCount(context, bytes, context.getString(R.string.downloading_x_bytesize)));

                    updateDownloadMenu();
                }
            }
            else if ("com.belrelia.audiobook.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if ((fileName != null) && (fileName.length() > 0) && fileName.equals(getCurrentFileName()))
                {
                    showCacheStatus(CacheStatus.CANCELLED);

                    hideDownloadProgress();

                    updateDownloadMenu();
                }
            }
            else if ("com.belrelia.audiobook.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if ((fileName != null) && (fileName.length() > 0) && fileName.equals(getCurrentFileName()))
                {
                    String message = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");
                    if ((message != null) && (message.length() > 0))
                        setStatusText(context.getString(R.string.error_message, message));
                    else
                        showCacheStatus(CacheStatus.ERROR);

                    hideDownloadProgress();

                    updateDownloadMenu();
                }
            }
        }
    }

    /**
     * Reconciles this screen's playlist with the one held by the audio service once binding
     * completes, then refreshes the playback UI and menu.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder hands back a reference to the service; if that reference is empty the
            // method returns early and audioServiceBound stays false.
            audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
            if (audioService == null)
                return;

            audioServiceBound = true;

            updatePlaybackUi();

            // Same playlist: adopt the service's instance so index and state are shared. Different
            // playlist: hand ours over with player type 2 only when the service is not Preparing,
            // Playing or Paused. Empty or missing service playlist: hand ours over.
            if (playlist != null)
            {
                Playlist podcastPlaylist = audioService.getPlaylist();
                if ((podcastPlaylist != null) && (podcastPlaylist.size() != 0))
                {
                    if (playlist.isSamePlaylist(podcastPlaylist))
                        playlist = podcastPlaylist;
                    else if ((podcastPlaylist.state != AudioService.PlaybackState.Preparing) && (podcastPlaylist.state != AudioService.PlaybackState.Playing) && (podcastPlaylist.state != AudioService.PlaybackState.Paused))
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                else
                {
        	    	audioService.setPlaylist(playlist);
            		audioService.playerType = 2;
                }

		    	// Rebuilds the options menu so the goto and download items reflect the newly bound
		    	// service.
		    	supportInvalidateOptionsMenu();

                // When the shown episode is the playlist's current track and the service is paused
                // on that same item, the time text starts blinking.
                if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex))
                {
                    if (audioService.state == AudioService.PlaybackState.Paused)
                    {
	                    AudioItem currentItem = playlist.getCurrentItem();
	                    if ((currentItem != null) && currentItem.isSameAs(audioService.getCurrentItem()))
                                startBlink();
                    }
                }
            }
            else
            {
                // With no local playlist the screen adopts the service's playlist, but only for
                // player type 2 and only when its recorded owner is this activity class by full
                // name or its owner name occurs in that class name.
                Playlist podcastPlaylist = audioService.getPlaylist();
                if ((podcastPlaylist != null) && (podcastPlaylist.size() > 0))
                {
                    if (audioService.getPlayerType() == 2)
                    {
                        String activityClass = Podcast_1586708824_be5870fed8_Episode.this.getClass().getName();
                        if (activityClass.equals(podcastPlaylist.activityClassName) ||
                            activityClass.contains(podcastPlaylist.ownerName))
                        {
                            playlist = podcastPlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            audioServiceBound = false;
            audioService = null;
        }
    };

    /**
     * Once bound, merges the shared cache file into the store and selects this podcast's cache
     * file before any status lookup, so the queries that follow read from that file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
            cacheServiceBound = true;

            if (audioCacheService != null)
            {
                audioCacheService.mergeAndDelete("audio_cache.dat");
                audioCacheService.selectCache("Podcast_1586708824_be5870fed8_cache.dat");

                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        updateCacheStatus(audioItem.uri);

		                // The saved position is restored only when this episode is not the one
		                // playing; a playing track's position comes from the service instead.
		                boolean playingThisTrack = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);
		                if (!playingThisTrack)
                            restoreDownloadProgress(audioItem.uri);
                    }

                    updateDownloadMenu();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Polls the service position once per 1000 ms while playing and updates the bar only for the
     * shown track; it stops rescheduling itself once the service is paused or stopped, and
     * updatePlaybackUi posts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if ((seekBar != null) && (audioService != null) && (audioService.isPlaying() || audioService.isPaused()))
            {
                boolean playingThisPlaylist = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean playingThisTrack = playingThisPlaylist && (audioService.currentTrackIndex == trackIndex);
                if (playingThisTrack)
                {
                    int position = audioService.getPosition();
                    // Zero or negative positions are shown as the start, 0:00.
                    if (position > 0)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    private SeekBar getSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);

        return seekBar;
    }

    /**
     * Returns 0 when the bar is missing; playItem sends this value as SEEK_TO, so playback starts
     * where the bar currently sits.
     */
    private int getSeekPosition()
    {
        return (getSeekBar() != null) ? getSeekBar().getProgress() : 0;
    }

    /**
     * Returns the shown item's URI, or an empty string when there is no playlist or no item at
     * trackIndex.
     */
    private String getCurrentFileName()
    {
        if (playlist != null)
        {
	        AudioItem audioItem = playlist.getItem(trackIndex);

            if (audioItem != null)
                return audioItem.uri;
        }
        return "";
    }

	/**
	 * Returns the stored cache status unless it is NONE or the cache is unbound, then the default.
	 * For example a DOWNLOADED status is returned as is, while NONE with default STOPPED returns
	 * STOPPED.
	 */
	private CacheStatus statusOrDefault(String fileName, CacheStatus defaultStatus)
	{
		CacheStatus status = (audioCacheService != null) ? audioCacheService.getStatus(fileName) : CacheStatus.NONE;
		return (status != CacheStatus.NONE) ? status : defaultStatus;
	}

    /**
     * Recomputes the download, cancel and delete item visibility and invalidates the options menu
     * only when at least one visibility actually changed, which avoids a menu rebuild on every
     * progress broadcast.
     */
    private void updateDownloadMenu()
    {
        boolean changes = false;

        if ((audioCacheService != null) && (playlist != null))
        {
            String currentFileName = getCurrentFileName();

            boolean merit = false;

	        AudioItem audioItem = playlist.getItem(trackIndex);

	        // merit is true only for remote items the cache service does not report as downloaded;
	        // local and downloaded items never show download or cancel.
	        if ((audioItem != null) && audioItem.isRemote())
	        	merit = (audioCacheService != null) && !audioCacheService.isDownloaded(currentFileName);

            if (downloadItem != null)
            {
                boolean isVisible = downloadItem.isVisible();
                // Download needs merit plus a status outside QUEUED, DOWNLOADING, DOWNLOADED and
                // PLAYING.
                boolean showDownloadButton = merit && canDownload(currentFileName);
                if (isVisible != showDownloadButton)
                {
                    downloadItem.setVisible(showDownloadButton);
                    changes = true;
                }
            }

            if (cancelDownloadItem != null)
            {
                boolean isVisible = cancelDownloadItem.isVisible();
                // Cancel here needs status DOWNLOADING; onPrepareOptionsMenu also shows it for
                // QUEUED.
                boolean showCancelButton = merit && isDownloading(currentFileName);
                if (isVisible != showCancelButton)
                {
                    cancelDownloadItem.setVisible(showCancelButton);
                    changes = true;
                }
            }

            if (deleteItem != null)
            {
                boolean isVisible = deleteItem.isVisible();
                // Delete depends only on a downloaded copy existing, not on merit.
                boolean showDeleteItem = (audioCacheService.isDownloaded(getCurrentFileName()));
                if (isVisible != showDeleteItem)
                {
                    deleteItem.setVisible(showDeleteItem);
                    changes = true;
                }
            }

        }
        else
        {
            // Without a bound cache service or a playlist all three items are hidden.
            if (downloadItem != null)
            {
                if (downloadItem.isVisible())
                {
                    downloadItem.setVisible(false);
                    changes = true;
                }
            }

            if (cancelDownloadItem != null)
            {
                if (cancelDownloadItem.isVisible())
                {
                    cancelDownloadItem.setVisible(false);
                    changes = true;
                }
            }

            if (deleteItem != null)
            {
                if (deleteItem.isVisible())
                {
                    deleteItem.setVisible(false);
                    changes = true;
                }
            }

        }

        if (changes)
        	supportInvalidateOptionsMenu();
    }

    /**
     * Finds the view on first use and silently does nothing if the layout has no such view; the
     * two setters below follow the same pattern.
     */
    private void setCurrentTime(String value)
    {
        if (currentTimeText == null)
            currentTimeText = (TextView)findViewById(R.id.time_current);

        if (currentTimeText != null)
            currentTimeText.setText(value);
    }

    private void setTotalTime(String value)
    {
        if (totalTimeText == null)
            totalTimeText = (TextView)findViewById(R.id.time_total);

        if (totalTimeText != null)
            totalTimeText.setText(value);
    }

    private void setStatusText(String value)
    {
        if (statusText == null)
            statusText = (TextView)findViewById(R.id.status_text);

        if (statusText != null)
            statusText.setText(value);
    }

    /**
     * Shows the saved position for fileName when it is positive and resets to 0:00 otherwise; with
     * the cache unbound the bar is left unchanged.
     */
    private void restoreDownloadProgress(String fileName)
    {
        if (audioCacheService != null)
        {
            int position = audioCacheService.getProgress(fileName);
            // Only positive saved positions are restored. Zero resets the bar to zero.
            if (position > 0)
            {
                if (getSeekBar() != null)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                }
            }
            else
            {
                resetSeekBar();
            }
        }
    }

    private void hideDownloadProgress()
    {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);

        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * Puts the bar at zero and the current time at 0:00; the text is reset even when the bar is
     * missing.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTime("0:00");
    }

    /**
     * STOPPED and READY clear the status line; every other status shows its label from getLabel.
     */
    private void showCacheStatus(CacheStatus cacheStatus)
    {
	    if (statusText == null)
            statusText = (TextView)findViewById(R.id.status_text);

        if (statusText != null)
        {
            if ((cacheStatus == CacheStatus.STOPPED) || (cacheStatus == CacheStatus.READY))
                statusText.setText("");
            else
                statusText.setText(cacheStatus.getLabel(this));
        }
    }

    /**
     * Click handler for the play button and, while not playing, the buttons container.
     */
    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            playItem(playerMode);
            getActivityTitleForAnalytics();
        }
    }

    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            pausePlayback();
        }
    }

    /**
     * Kept as single instances so setPlayingControls can swap them on the container without
     * allocating.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Exactly one of play and pause is visible, and a click on the container performs the opposite
     * of the current state: pause while playing, play otherwise.
     */
    private void setPlayingControls(boolean playing)
    {
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null)
        {
            buttonsView.setOnClickListener((playing) ? pauseClickListener : playClickListener);
        }

        if (playButton != null)
        {
            playButton.setVisibility((playing) ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null)
        {
            pauseButton.setVisibility((playing) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True whenever the bound service holds this same playlist, whatever its playback state.
     */
    private boolean isPlayingPlaylist()
    {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Adds the requirement that the service's current track index equals the shown track.
     */
    private boolean isPlayingThisTrack()
    {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);
    }

    /**
     * Uses only the local playlist's current index; the service is not consulted.
     */
    private boolean isCurrentTrack()
    {
        return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
    }
    
    private boolean isCurrentFile(String fileName)
    {
        return (fileName != null) && (fileName.length() > 0) && fileName.equals(getCurrentFileName());
    }

    /**
     * Starts the shown episode. Live streams and local files play directly; remote non-asset items
     * play directly when downloaded, stream when the mode is STREAM, or otherwise start a download
     * with autoplay. Nothing happens without a playlist or with an invalid trackIndex.
     */
    private void playItem(PlayerType playMode)
    {
        if ((playlist != null) && playlist.isValidIndex(trackIndex))
        {
	        if (audioService != null)
	        {
	            // The service receives this playlist before the PLAY intent so that the
	            // TRACK_INDEX extra refers to it.
	            audioService.setPlaylist(playlist);
	            audioService.playerType = 2;
	            audioService.setCacheEnabled(true);
	        }

			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null)
			{
				if (audioItem.type.isLiveStream() || audioItem.isLocalFile())
				{
					Intent intent = new Intent("com.belrelia.audiobook.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);

					// The current bar position becomes both the start position sent to the service
					// and the saved progress for the item.
					int seekPosition = getSeekPosition();
					intent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", seekPosition);

                    if (audioCacheService != null)
                    	audioCacheService.setProgress(audioItem.uri, seekPosition);

					showCacheStatus(CacheStatus.PLAYING);
					startAndBind(intent);
				}
				else if (!audioItem.isAsset() && audioItem.isRemote())
				{
					if (audioCacheService != null)
					{
						if (audioCacheService.isDownloaded(audioItem.uri))
						{
							Intent intent = new Intent("com.belrelia.audiobook.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
							int seekPosition = getSeekPosition();
							intent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", seekPosition);
		                    audioCacheService.setProgress(audioItem.uri, seekPosition);
	                        // STREAMING is shown when the service is already streaming this same
	                        // file, otherwise PLAYING, because the downloaded copy will be played.
	                        boolean playingThisFile = (audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming();
							showCacheStatus(playingThisFile ? CacheStatus.STREAMING : CacheStatus.PLAYING);
							startAndBind(intent);
							return;
						}
						else if (playMode == PlayerType.STREAM)
						{
							Intent intent = new Intent("com.belrelia.audiobook.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
							int seekPosition = getSeekPosition();
							intent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", seekPosition);
		                    audioCacheService.setProgress(audioItem.uri, seekPosition);
	                        // The reverse of the check above: PLAYING when the service is already
	                        // playing this file locally, otherwise STREAMING.
	                        boolean playingThisFile = (audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocal();
							showCacheStatus(playingThisFile ? CacheStatus.PLAYING : CacheStatus.STREAMING);
							startAndBind(intent);
							return;
						}
						else if (canDownload(audioItem.uri))
						{
							String uri = audioItem.uri;
							if ((uri != null) && (uri.length() > 0))
							{
								if (StorageChecker.isExternalStorageAvailable())
								{
									// The bar position is saved before the download so playback
									// can resume from it once the file arrives.
									audioCacheService.setProgress(audioItem.uri, getSeekPosition());
									boolean result = audioCacheService.download(uri, true);
									if (!result)
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
								}
								else
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
							}
						}
					}
					else
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				}
			}
        }
    }

    /**
     * Marks the file PAUSED in the cache before sending PAUSE, and does so only when this episode
     * is the service's current track.
     */
    private void pausePlayback()
    {
	    if (audioService == null)
            return;
		if (playlist == null)
            return;

	    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        boolean playingThisTrack = playingThisPlaylist && (audioService.currentTrackIndex == trackIndex);
	    if (playingThisTrack)
        {
			if (audioCacheService != null)
				audioCacheService.setStatus(getCurrentFileName(), CacheStatus.PAUSED);

	        Intent intent = new Intent("com.belrelia.audiobook.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
	        startService(intent);
        }
    }

    /**
     * Looks up the seek bar again on each call. With the service prepared on this track the bar
     * takes the service's duration and position and polling starts; otherwise it shows the saved
     * cache position. It also reattaches the seek listener and sets the play/pause controls.
     */
    private void updatePlaybackUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if ((seekBar != null) && (audioService != null))
        {
            boolean playingThisPlaylist = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean playingThisTrack = playingThisPlaylist && (audioService.currentTrackIndex == trackIndex);
            if (audioService.isPrepared() && playingThisTrack)
            {
                // The max is taken from the service duration here, while showTrack sets it from
                // the item duration in seconds times 1000, for example 95 becomes 95000.
                seekBar.setMax(audioService.getDuration());

                int position = audioService.getPosition();
                if (position > 0)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int totalDuration = audioService.getDuration();
                setTotalTime((totalDuration > 0) ? TimeFormatter.formatTime(totalDuration) : "0:00");

                // Polling is started only while actually playing; a paused track shows a fixed
                // position.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else
            {
                AudioItem audioItem = (playlist != null) ? playlist.getItem(trackIndex) : null;
                if ((audioCacheService != null) && (audioItem != null))
                {
                    int position = audioCacheService.getProgress(audioItem.uri);
                    if (position > 0)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                else
                    seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Only drags by the user are handled; the programmatic setProgress calls
                    // elsewhere pass fromUser false, so service position updates do not come back
                    // as seeks.
                    if (fromUser && (audioService != null))
                    {
                        boolean playingThisPlaylist = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	                    boolean playingThisTrack = playingThisPlaylist && (audioService.currentTrackIndex == trackIndex);
	                    // Seeks the service only when this episode is playing; otherwise the new
	                    // position is just saved, and getSeekPosition later sends it as the start
	                    // position.
	                    if (playingThisTrack)
                            audioService.seekTo(progress);

                        setCurrentTime(TimeFormatter.formatTime(progress));

	                    if (audioCacheService != null)
	                    	audioCacheService.setProgress(getCurrentFileName(), progress);
                    }
                }
            });

            setPlayingControls(audioService.isPlaying() && playingThisTrack);
        }
    }

    /**
     * False when the cache is unbound; otherwise true for any status other than QUEUED,
     * DOWNLOADING, DOWNLOADED and PLAYING, so NONE, CANCELLED or ERROR allow a new download.
     */
    private boolean canDownload(String fileName)
    {
        if (audioCacheService == null)
            return false;

	    CacheStatus cacheStatus = audioCacheService.getStatus(fileName);
	    return (cacheStatus != CacheStatus.QUEUED) && (cacheStatus != CacheStatus.DOWNLOADING) && (cacheStatus != CacheStatus.DOWNLOADED) && (cacheStatus != CacheStatus.PLAYING);
    }

    /**
     * True only for QUEUED or DOWNLOADING, and false while the cache service is unbound.
     */
    private boolean isQueuedOrDownloading(String fileName)
    {
        if (audioCacheService == null)
            return false;

	    CacheStatus cacheStatus = audioCacheService.getStatus(fileName);
        return (cacheStatus == CacheStatus.QUEUED) || (cacheStatus == CacheStatus.DOWNLOADING);
    }

	private boolean isDownloading(String fileName)
	{
		if (audioCacheService == null)
		    return false;

		CacheStatus cacheStatus = audioCacheService.getStatus(fileName);
		return (cacheStatus == CacheStatus.DOWNLOADING);
	}

    /**
     * Returns NONE while the cache service is unbound.
     */
    private CacheStatus getCacheStatus(String fileName)
    {
        if (audioCacheService != null)
            return audioCacheService.getStatus(fileName);
        else
            return CacheStatus.NONE;
    }

    private void updateCacheStatus(String fileName)
    {
        if (audioCacheService != null)
            showCacheStatus(audioCacheService.getStatus(fileName));
    }

    /**
     * Adds the item only if the menu has no item with that id yet, so an id is never added twice.
     */
    private static void addMenuItem(ContextMenu menu, int id, int resourceId)
    {
	    MenuItem menuItem = menu.findItem(id);
	    if (menuItem == null)
	    	menu.add(Menu.NONE, id, Menu.NONE, resourceId);
    }

    /**
     * Does nothing until the time text view has been found; otherwise it stops the timer and
     * leaves the text visible whatever the last tick did.
     */
    private void stopBlink()
    {
        if ((blinkTimer != null) && (currentTimeText != null))
        {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink()
    {
        if (blinkTimer != null)
        	blinkTimer.start();
    }

    /**
     * Starts the service before binding so playback keeps running after this screen unbinds. Binds
     * only once; when already bound onServiceConnected will not run again, so the UI is refreshed
     * directly.
     */
    private void startAndBind(Intent intent)
    {
        startService(intent);
        if (!audioServiceBound)
        {
	        audioServiceBindRequested = true;
        	bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        else
        	updatePlaybackUi();
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Closes this screen on back instead of returning to an earlier state of it.
     */
    @Override
    public void onBackPressed()
    {
        finish();
        super.onBackPressed();
    }

	/**
	 * Builds the long-press menu on the play, pause and container views. Entries are added only
	 * while the cache service is bound and a playlist exists; otherwise the menu keeps just its
	 * header.
	 */
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null)
        	return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

	    CacheStatus cacheStatus;

	    if (audioCacheService != null && playlist != null)
	    {
		    AudioItem audioItem = playlist.getItem(trackIndex);
		    boolean canDownload = audioItem != null && audioItem.isRemote();
		    // A remote episode with no downloaded copy gets download, cancel and stream entries
		    // depending on its cache status; any other episode gets play, pause and stop entries.
		    if ((audioItem != null) && canDownload && !audioCacheService.isDownloaded(getCurrentFileName()))
            {
                if (downloadEnabled)
                {
                    if (canDownload(getCurrentFileName()))
                    {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }
                }

                if (isQueuedOrDownloading(getCurrentFileName()))
                	addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);

	            cacheStatus = getCacheStatus(getCurrentFileName());
	            // Stream is offered unless the episode is streaming, downloading, downloaded,
	            // playing or paused; QUEUED still allows it.
	            boolean canStream = (cacheStatus != CacheStatus.STREAMING) && (cacheStatus != CacheStatus.DOWNLOADING) && (cacheStatus != CacheStatus.DOWNLOADED) && (cacheStatus != CacheStatus.PLAYING) && (cacheStatus != CacheStatus.PAUSED);
	            if (canStream)
	            	addMenuItem(menu, 14, R.string.audio_context_menu_stream);

                if (isPlayingThisTrack() && audioService.isPlaying())
                	addMenuItem(menu, 16, R.string.audio_context_menu_pause);

                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
	                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
            else
            {
	            // With the service unbound isPlayingThisTrack is false, so the condition
	            // short-circuits before touching the service and play is always offered.
	            if (audioService == null)
	            {
                    if (!isPlayingThisTrack() || !audioService.isPlaying())
	            		addMenuItem(menu, 15, R.string.audio_context_menu_play);
	            }
	            else
                {
                    if (!isPlayingThisTrack() || !audioService.isPlaying())
	            		addMenuItem(menu, 15, R.string.audio_context_menu_play);

                    if (isPlayingThisTrack() && audioService.isPlaying())
	                	addMenuItem(menu, 16, R.string.audio_context_menu_pause);

                    if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
	                	addMenuItem(menu, 17, R.string.audio_context_menu_stop);
		        }
            }

            // Rewind appears whenever the bar is past zero, whether or not the episode is playing.
            if ((seekBar != null) && (seekBar.getProgress() > 0))
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);

	        // Delete appears for any episode with a downloaded copy.
	        if (audioCacheService.isDownloaded(getCurrentFileName()))
	        	addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
    }

    /**
     * Runs before the options menu is shown. The goto item is visible only when the service holds
     * this playlist and its current track is set and differs from the shown one.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (gotoTrackItem != null)
        {
            if ((playlist != null) && (audioService != null))
            {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
	            gotoTrackItem.setVisible(playingThisPlaylist && (currentTrack != -1) && (currentTrack != trackIndex));
            }
            else
	            gotoTrackItem.setVisible(false);
        }

	    if (downloadEnabled && audioCacheService != null && playlist != null)
		{
			String currentFileName = getCurrentFileName();

	        AudioItem audioItem = playlist.getItem(trackIndex);
		    boolean canDownload = audioItem != null && audioItem.isRemote();
		    // For a remote episode not yet downloaded, download depends on canDownload and cancel
		    // on a QUEUED or DOWNLOADING status.
		    if ((audioItem != null) && canDownload && !audioCacheService.isDownloaded(currentFileName))
            {
                if (downloadItem != null)
                    downloadItem.setVisible(canDownload(currentFileName));
                if (cancelDownloadItem != null)
                    cancelDownloadItem.setVisible(isQueuedOrDownloading(currentFileName));
                if (deleteItem != null)
	            	deleteItem.setVisible(audioCacheService.isDownloaded(getCurrentFileName()));
            }
            else
            {
	            if (downloadItem != null)
	                downloadItem.setVisible(false);
	            if (cancelDownloadItem != null)
	                cancelDownloadItem.setVisible(false);
	            if (deleteItem != null)
	                deleteItem.setVisible(audioCacheService.isDownloaded(currentFileName));
			}
		}
		else
		{
            // Without download support, a bound cache or a playlist, all three download items are
            // hidden.
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
		}

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the episode menu and keeps references to the items that other methods toggle, then
     * lets the base class finish the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

	    return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Order matters: the playlist and track are loaded first, then the preference, then the audio
     * and cache binds, then the receivers, and finally a UI refresh. Binding completes
     * asynchronously, so the service callbacks arrive after this method returns.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        if (playlist == null)
            playlist = Podcast_1586708824_be5870fed8_PlaylistManager.getCurrentPlaylist();

        if (playlist != null)
        {
            int currentTrack = -1;

            // A track already set, for example one restored from saved state, wins over the
            // launching intent's TRACK_INDEX.
            if (trackIndex != -1)
                currentTrack = trackIndex;
            else
            {
                Intent intent = getIntent();
                if (intent != null)
                    currentTrack = intent.getIntExtra("TRACK_INDEX", -1);
            }

            if (currentTrack != -1)
                showTrack(currentTrack);
        }

	    playerMode = PodcastPreferences.getPlayerType(this);

		// bindService does not deliver this START intent to onStartCommand; the audio service is
		// started only by startAndBind or by the intents sent elsewhere.
		if (!audioServiceBound && !audioServiceBindRequested)
		{
			audioServiceBindRequested = true;
			Intent intent = new Intent("com.belrelia.audiobook.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}

        // The cache service is both started and bound. When it is already bound, the merge and
        // select are repeated directly, because onServiceConnected will not run again.
        if (!cacheServiceBound && !cacheServiceBindRequested)
		{
			cacheServiceBindRequested = true;
			Intent intent = new Intent("com.belrelia.audiobook.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
		}
		else if (cacheServiceBound && (audioCacheService != null))
		{
			audioCacheService.mergeAndDelete("audio_cache.dat");
			audioCacheService.selectCache("Podcast_1586708824_be5870fed8_cache.dat");
		}

		// All three receivers use the local broadcast manager, so they receive only broadcasts
		// sent within this process; the filters add the default category alongside their actions.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.belrelia.audiobook.broadcast.STATE_CHANGED");
			filter.addAction("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.belrelia.audiobook.broadcast.POSITION_CHANGED");
			filter.addAction("com.belrelia.audiobook.broadcast.TRACK_CHANGED");
			filter.addAction("com.belrelia.audiobook.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (fileDownloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.belrelia.audiobook.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.belrelia.audiobook.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.belrelia.audiobook.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.belrelia.audiobook.FileDownloader.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
		}

		if (audioCacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.LOADED");
			filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.DELETED");
			filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
				localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
		}

        // If the audio service has not connected yet this only finds the seek bar; the connection
        // callback refreshes the UI again later.
        updatePlaybackUi();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }
    
    /**
     * Shows the goto item only when a track is shown, the service holds this playlist and the
     * playlist's current track differs from the shown one; the menu is invalidated only on a
     * change.
     */
    private void updateGotoItem()
    {
        if (gotoTrackItem != null)
        {
            boolean isVisible = gotoTrackItem.isVisible();
            boolean showButton = (audioService != null) && (trackIndex != -1) && isPlayingPlaylist() && !isCurrentTrack();
            if (isVisible != showButton)
            {
                gotoTrackItem.setVisible(showButton);
                supportInvalidateOptionsMenu();
            }
        }
    }
    
    /**
     * Switches the screen to the episode at index, or does nothing if the playlist has no item
     * there. It fills title, track count, date and description, then refreshes cache status,
     * duration, saved position, menus and playback state.
     */
    private void showTrack(int index)
    {
        if (playlist != null)
        {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null)
            {
                trackIndex = index;

                String title = audioItem.title;
                String description = audioItem.description;
                String releaseDate = "";
                // A parseable date is shown relative to now in abbreviated form, such as a few
                // days ago; an unparseable one is shown as its raw text.
                if ((audioItem.date != null) && (audioItem.date.length() > 0))
                {
                    Date dateValue = DateParser.parse(audioItem.date);
                    Date today = new Date();
                    if (dateValue != null)
                    	releaseDate = DateUtils.getRelativeTimeSpanString(dateValue.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    else
                    	releaseDate = audioItem.date;
                }

                TextView titleText = (TextView)findViewById(R.id.title_text);
                if (titleText != null)
                    titleText.setText(title);

                String currentTrackText = "";
                TextView trackText = (TextView)findViewById(R.id.track_text);
                // The count is one-based: index 0 in a playlist of 12 yields the x_of_y string
                // with arguments 1 and 12.
                if ((trackIndex != -1) && (playlist != null))
                    currentTrackText = getString(R.string.x_of_y, Integer.valueOf(trackIndex + 1), Integer.valueOf(playlist.size()));
                if (trackText != null)
                {
                    if (trackIndex != -1)
                    {
                        trackText.setText(currentTrackText);
                        trackText.setVisibility(View.VISIBLE);
                    }
                    else
                        trackText.setVisibility(View.GONE);
                }

                TextView dateText = (TextView)findViewById(R.id.date_text);
                if ((releaseDate != null) && (releaseDate.length() > 0))
                {
                    if (dateText != null)
                    {
                        dateText.setText(releaseDate);
                        dateText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (dateText != null)
                        dateText.setVisibility(View.GONE);
                }

                TextView descriptionText = (TextView)findViewById(R.id.description_text);
                // A null description shows the no_description placeholder; an empty one is shown
                // as empty text.
                if (descriptionText != null)
                	descriptionText.setText((description == null) ? getString(R.string.no_description) : description);

                TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView)findViewById(R.id.artist_text);
                if ("".length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText("");
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                updateCacheStatus(audioItem.uri);

                // The download bar is hidden unless the episode is downloading right now.
                if (getCacheStatus(audioItem.uri) != CacheStatus.DOWNLOADING)
                	hideDownloadProgress();

                // Only a positive duration in seconds updates the total text and the bar max;
                // otherwise both keep their previous values.
                if (audioItem.duration > 0)
                {
                    setTotalTime(TimeFormatter.formatSeconds(audioItem.duration));
                    if (getSeekBar() != null)
	                    seekBar.setMax(audioItem.duration * 1000);
                }
                // The saved position is applied first; syncPlaybackState below may then replace it
                // with the live position when this episode is playing.
                restoreDownloadProgress(audioItem.uri);

	            updateGotoItem();
	            updateDownloadMenu();

                syncPlaybackState();

                getActivityTitleForAnalytics();

                new StringBuilder("Podcast (").append(AppUtils.getActivityName(this, activityId)).append(")");
            }
        }
    }

    /**
     * Brings the controls in line with the service's current state without waiting for a
     * broadcast, mirroring the STATE_CHANGED handling. If another track is playing the controls go
     * idle and blinking stops.
     */
    private void syncPlaybackState()
    {
        if (audioService == null)
            return;

        if (!isPlayingThisTrack())
        {
            setPlayingControls(false);
            stopBlink();
            return;
        }
        setPlayingControls(audioService.isPlaying());

        AudioService.PlaybackState playbackState = audioService.getState();
        if (playbackState == AudioService.PlaybackState.Playing)
        {
            updatePlaybackUi();
            stopBlink();
	        CacheStatus cacheStatus = statusOrDefault(getCurrentFileName(), CacheStatus.PLAYING);
            showCacheStatus(cacheStatus);
        }
        else if (playbackState == AudioService.PlaybackState.Paused)
        {
            startBlink();
            showCacheStatus(CacheStatus.PAUSED);
        }
        else if (playbackState == AudioService.PlaybackState.Stopped)
        {
            resetSeekBar();
            stopBlink();
	        CacheStatus cacheStatus = statusOrDefault(getCurrentFileName(), CacheStatus.STOPPED);
            showCacheStatus(cacheStatus);
        }
        else if (playbackState == AudioService.PlaybackState.Preparing)
        {
            stopBlink();

            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null)
                {
                    if (audioItem.isRemote() && ((audioCacheService == null) || !audioCacheService.isDownloaded(audioItem.uri)))
                        setStatusText(getString(R.string.buffering));
                }
            }
        }
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
    }

	/**
	 * A swatch of -1 leaves the control and header backgrounds as they are; the title color goes
	 * to applyToolbarColor either way, where -1 means use the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleColor)
	{
		if (swatchColor != -1)
        {
            this.swatchColor = swatchColor;

		    LinearLayout musicLayout = (LinearLayout)findViewById(R.id.music_controls);
		    if (musicLayout != null)
		        musicLayout.setBackgroundColor(this.swatchColor);
		    
		    LinearLayout headerLayout = (LinearLayout)findViewById(R.id.episode_header);
		    if (headerLayout != null)
		        headerLayout.setBackgroundColor(this.swatchColor);
        }

        applyToolbarColor(titleColor);
	}

    /**
     * With -1 the toolbar theme's text color is used; if the theme attribute does not resolve, the
     * previous toolbarColor is kept. The result tints the play and pause icons and the time,
     * status, track and date texts.
     */
    private void applyToolbarColor(int color)
    {
        if (color == -1)
        {
            int themeResource = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeResource != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResource));
                toolbarColor = color;
            }
        }
        else
	        toolbarColor = color;

        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null)
            playImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null)
            pauseImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

        TextView currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setTextColor(toolbarColor);

        TextView statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setTextColor(toolbarColor);

        TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setTextColor(toolbarColor);

        TextView trackText = (TextView)findViewById(R.id.track_text);
        if (trackText != null)
            trackText.setTextColor(toolbarColor);

        TextView dateText = (TextView)findViewById(R.id.date_text);
        if (dateText != null)
            dateText.setTextColor(toolbarColor);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Read back in onCreate, and onStart then prefers it over the intent's track index.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onStop()
    {
        super.onStop();

    	// This must occur BEFORE the audioCacheService has been nulled out!
		AudioCacheService.requestSave(this, audioCacheService);

		// Unbinds when a bind was only requested too, so a connection still in progress is
		// released as well.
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
        stopBlink();
        // Dropped so the next start looks the views up again instead of reusing references from
        // before the stop.
        statusText = null;
        seekBar = null;
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Reloads the shared playlist when one exists and shows the intent's track; a missing
     * TRACK_INDEX (-1) keeps the episode already on screen.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        if (intent == null)
            return;

        setIntent(intent);

        Playlist newPlaylist = Podcast_1586708824_be5870fed8_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null)
        	playlist = newPlaylist;

        int currentTrack = intent.getIntExtra("TRACK_INDEX", -1);
        if (currentTrack != -1)
            showTrack(currentTrack);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Inflates the player controls, attaches click and context-menu handling, reads the saved
     * track and loads the ad. The local broadcast manager must be set here, because onStart
     * registers the receivers with it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

	    setToolbarTitle(R.string.Podcast_1586708824_be5870fed8_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
			stub.setLayoutResource(R.layout.episode_controls);
			// With NO_ID the inflated view keeps the id from its own layout instead of taking the
			// stub's id.
			stub.setInflatedId(View.NO_ID);
			View musicControlsView = stub.inflate();
			if (musicControlsView == null)
				stub.setVisibility(View.GONE);
		}

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            // Each control view takes its click listener and is registered for the long-press menu
            // built in onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
        	pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            registerForContextMenu(buttonsView);

        if (activityId == -1)
            activityId = AppUtils.getActivityId(this, "com.belrelia.audiobook.Podcast_1586708824_be5870fed8");

        if (savedInstanceState != null)
        {
            // The restored index is shown later by onStart, which prefers a set trackIndex over
            // the intent extra.
            trackIndex = savedInstanceState.getInt("Track");
            if ((playlist != null) && (trackIndex != -1))
            	showTrack(trackIndex);
        }

        if ((playlist != null) && (trackIndex == -1))
        {
            Intent intent = getIntent();
            if (intent != null)
            {
                int currentTrack = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast_1586708824_be5870fed8_PlaylistManager.getCurrentPlaylist();
                showTrack(currentTrack);
            }
        }
        
	    AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

	    // Hardware volume keys adjust the music stream while this screen is in front, even when
	    // nothing is playing.
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Sets the initial tint from the toolbar theme; a later swatch callback may replace it.
        applyToolbarColor(-1);
    }
    
}
