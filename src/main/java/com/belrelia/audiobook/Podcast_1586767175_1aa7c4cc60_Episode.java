/*
 * Shows one episode of a playlist and drives its playback and download from the screen. The
 * activity binds to the audio playback service and to the cache service. It listens for local
 * broadcasts from the audio service, the file downloader and the cache. From these it keeps the
 * seek bar, time labels, status text, play/pause buttons and menu items in step. The shared state
 * is playlist, trackIndex, audioService and cacheService. Most updates apply only when the
 * service's playlist and current track match the shown trackIndex. onStart loads the track, binds
 * both services and registers the receivers, and onStop undoes all of this in reverse. Play
 * requests go to the audio service as intents carrying track index, player type and seek position.
 * Download, cancel and delete go to the cache service directly when it is bound, or as start
 * intents when it is not.
 */
package com.belrelia.audiobook;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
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

public class Podcast_1586767175_1aa7c4cc60_Episode extends AndromoActivity
{
	/**
	 * Playlist whose item at trackIndex is shown. When the service holds an equal playlist, this
	 * field is replaced by the service's own instance, so later index and state reads see the
	 * service's changes.
	 */
	private Playlist playlist;
	/**
	 * Set by audioConnection on connect and cleared on disconnect and in onStop. It is null
	 * whenever the service is not bound, so every use is null-checked or guarded by
	 * isPlayingThisTrack or isPlaylistActive.
	 */
	private AudioService audioService;

	/**
	 * Click handler for the pause state. pausePlayback sends nothing unless the service is on this
	 * very track.
	 */
	final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			pausePlayback();
		}
	}

	/**
	 * Click handler for the play state. It plays in the mode read from preferences in onStart,
	 * which is STREAM until then.
	 */
	final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			playWithMode(playMode);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Reconciles this screen's playlist with the one the service holds once binding completes. It
	 * then refreshes the seek bar, menus and blinking to match the service.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) 
        {
        	// The binder exposes the service through serviceRef. get() may yield null, so
        	// audioBound is only set once a live reference is in hand.
        	audioService = (AudioService)((ServiceBinder)rawBinder).serviceRef.get();
        	
        	if (audioService != null)
        	{
            	audioBound = true;
            	
                updateSeekBar();
        		
        		if (playlist != null)
        		{
	        		Playlist servicePlaylist = audioService.getPlaylist();
	        		
	        		if (servicePlaylist != null && servicePlaylist.size() != 0)
	        		{
	        			// An equal playlist is adopted as the service's instance rather than
	        			// overwritten. This keeps an ongoing session and its current index intact.
	        			if (playlist.isSamePlaylist(servicePlaylist))
	        			{
	        				playlist = servicePlaylist;
	        			}
	    				else if (servicePlaylist.state != PlaybackState.Preparing &&
	    							servicePlaylist.state != PlaybackState.Playing &&
	    							servicePlaylist.state != PlaybackState.Paused)
	    				{
	    					// A different playlist replaces the service's one only when that one
	    					// is not preparing, playing or paused. Opening this screen therefore
	    					// never interrupts playback of something else.
	    					audioService.setPlaylist(playlist);
	    					// Player type 2 is the value sent in every PLAY intent here and
	    					// required in STATE_CHANGED broadcasts. Keep all these places equal.
	    					audioService.playerType = 2;
	    				}
	        		}
	        		else
	        		{
    					// The service holds no playlist, or an empty one, so this one is handed
    					// over without further checks.
    					audioService.setPlaylist(playlist);
    					audioService.playerType = 2;
	        		}
                	
    		        // Menu visibility depends on audioService, which has only just become
    		        // available, so the menu is rebuilt.
    		        supportInvalidateOptionsMenu();
    		        
    	        	// The time blinks (startBlinking starts it) only when the service is paused on
    	        	// exactly the item shown here.
    	        	if (audioService != null && 
    	        			playlist.getCurrentIndex() == trackIndex &&
    	        			audioService.state == PlaybackState.Paused)
    	        	{
    		        	// Blinking resumes only if the paused item is the same one this screen
    		        	// shows, not just the same index.
    		        	AudioItem currentItem = playlist.getCurrentItem();
    		        	
    		        	if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem()))
    		        	{
    		        		startBlinking();
    		        	}
    	        	}
        		}
   				else 
   				{
   					// With no playlist of its own yet, the screen takes the service's playlist
   					// only when it belongs to this screen and was started with player type 2.
   					Playlist servicePlaylist = audioService.getPlaylist();
   					
       	        	if (servicePlaylist != null && servicePlaylist.size() > 0 &&
       	        			audioService.getPlayerType() == 2)
       	        	{
       	        		String activityClassName = Podcast_1586767175_1aa7c4cc60_Episode.this.getClass().getName();

       					// Ownership means the playlist records exactly this class name, or this
       					// class name contains the playlist's owner name.
       					if (activityClassName.equals(servicePlaylist.activityClassName) || activityClassName.contains(servicePlaylist.ownerName))
       					{
       						playlist = servicePlaylist;
       						
   							// Shows the track the service is on, which also sets trackIndex to it.
   							loadTrack(playlist.getCurrentIndex());
       					}
       	        	}
            	}
        	}
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
        	// Cleared here because the service can go away without onStop. Later calls then see it
        	// as unbound.
        	audioBound = false;
        	audioService = null;
        }
    };

    private AudioCacheService cacheService;
    
    /**
     * Selects this podcast's cache when binding completes, then shows the shown track's cache
     * status, saved progress and download menu items.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder)
        {
        	cacheService = (AudioCacheService)((ServiceBinder)rawBinder).serviceRef.get();
        	// Set even when the reference is null, so onStop still unbinds the connection.
        	cacheBound = true;
        	
        	if (cacheService != null)
        	{
	        	// The shared cache file is merged and deleted before this podcast's own cache file
	        	// is selected. The same pair of calls runs in onStart when the cache is already
	        	// bound.
	        	cacheService.mergeAndDelete("audio_cache.dat");
	        	cacheService.selectCache("Podcast_1586767175_1aa7c4cc60_cache.dat");
	
	        	if (playlist != null)
	        	{
	        		AudioItem currentItem = playlist.getItem(trackIndex);
	
	        		if (currentItem != null)
	        		{
	        			// Puts the stored cache status into the status line, for example
	        			// DOWNLOADED or PAUSED.
	        			refreshCacheStatus(currentItem.uri);

		        		// Restore progress from cache and set to where playback stopped
		        		boolean playingThisTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;

		        		// Saved progress is restored only when the service is not on this track.
		        		// Otherwise the live position from updateSeekBar and the position
		        		// broadcasts must not be overwritten.
		        		if (!playingThisTrack)
		        		{
		        			restoreProgress(currentItem.uri);
		        		}
	        		}

	        		// Download, cancel and delete items depend on the cache, so they are
	        		// recomputed now that it is bound.
	        		updateDownloadMenuItems();
	        	}
	        }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
        	cacheBound = false;
        	cacheService = null;
        }
    };

    /**
     * Receives playback broadcasts from the audio service and mirrors them onto this screen. Only
     * the item shown here is affected.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
    	@Override
    	public void onReceive(Context context, Intent intent)
    	{
    		String action = intent.getAction();
        	
        	if ("com.belrelia.audiobook.broadcast.STATE_CHANGED".equals(action))
        	{
        		// State name as a string; it is turned back into the enum below.
        		String strState = intent.getStringExtra("com.belrelia.audiobook.extra.STATE");
        		int playerType = intent.getIntExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 0);
        		AudioItem currentItem = intent.getParcelableExtra("com.belrelia.audiobook.extra.CURRENT_ITEM");

        		// The state is applied only for player type 2, when the playlist's current index
        		// is the shown track and the broadcast item is that same item. Every other case
        		// puts the screen at rest in the else branch.
        		if (playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex
        				&& currentItem.isSameAs(playlist.getCurrentItem()))
        		{
        	        // Enum valueOf throws on a missing or unknown name, so the service must send
        	        // one of PlaybackState's names.
        	        PlaybackState state = PlaybackState.valueOf(strState);
        	        
        	        updatePlayPauseButtons(state == PlaybackState.Playing);
        	        
        	        if (state == PlaybackState.Playing)
        	        {
        	        	updateSeekBar();
        	        	stopBlinking();
        	        	
        	        	// While playing, a stored cache status other than NONE is shown instead of
        	        	// PLAYING. For example, a downloaded file shows DOWNLOADED.
        	        	setStatusText(resolveCacheState(getCurrentUri(), CacheStatus.PLAYING));
        	        }
        	        else if (state == PlaybackState.Paused)
        	        {
        	        	// Paused is the only state that starts the time blinking. Every other
        	        	// state stops it.
        	        	startBlinking();
        	        	
        	        	setStatusText(CacheStatus.PAUSED);
        	        }
        	        else if (state == PlaybackState.Stopped)
        	        {
        	        	resetProgress();
        	        	stopBlinking();
        	        	
        	        	setStatusText(resolveCacheState(getCurrentUri(), CacheStatus.STOPPED));
        	        }
        	        else if (state == PlaybackState.Preparing)
        	        {
        	        	stopBlinking();
        	        	
        	        	if (playlist != null)
        	        	{
            				AudioItem item = playlist.getItem(trackIndex);
            				
            				// Buffering is shown only for remote items that have not been
            				// downloaded. With the cache unbound, a remote item also counts as not
            				// downloaded.
            				if (item != null && item.isRemote() && (cacheService == null || !cacheService.isDownloaded(item.uri)))
            				{
            					setStatusMessage(getString(R.string.buffering));
            				}
        	        	}
        	        }
        	        
        			// Playing may mean the service has moved to another track, so the
        			// go-to-current-track item is rechecked.
        			if (PlaybackState.valueOf(strState) == PlaybackState.Playing)
        			{
        	        	updateGotoMenuItem();
        			}
        		}
        		else
        		{
        			// Current stream playing in service isn't in this activity, so just set things at rest
        			resetProgress();
        			// After the reset, the saved position for the shown track comes back from the
        			// cache, or the display stays at zero if the cache has none.
        			restoreProgress(getCurrentUri());
        			updatePlayPauseButtons(false);
        			stopBlinking();
        		}
        	}
        	else if ("com.belrelia.audiobook.broadcast.POSITION_CHANGED".equals(action))
        	{
        		// Position ticks name the file, so ticks for any other item are dropped.
        		String fileUri = intent.getStringExtra("com.belrelia.audiobook.extra.FILE");
        		
        		// Ignore the signal if the file being updated isn't currently visible
        		if (!isCurrentFile(fileUri))
        		{
        			return;
        		}
        		
    			int position = intent.getIntExtra("com.belrelia.audiobook.extra.SEEK_POSITION", 0);
        		
        		if (getSeekBar() != null)
        		{
        			// getSeekBar() has just filled the seekBar field, which is why the field is
        			// used directly.
        			seekBar.setProgress(position);
        			setCurrentTime(TimeFormatter.formatTime(position));
        		}

        		if (cacheService != null)
        		{
        			// Each tick is also written to the cache, so reopening the episode resumes
        			// from the last heard position.
        			cacheService.setProgress(fileUri, position);
        		}
        	}
        	else if ("com.belrelia.audiobook.broadcast.TRACK_CHANGED".equals(action))
        	{
        		// -1 is used when the extra is missing. A missing extra then differs from any
        		// loaded trackIndex and is passed to loadTrack, which ignores indexes that have no
        		// item.
        		int service_trackIndex = intent.getIntExtra("com.belrelia.audiobook.extra.TRACK_INDEX", -1);
        		
        		// The screen follows the service to its new track only while the service plays
        		// this playlist.
        		if (isPlaylistActive() && service_trackIndex != trackIndex)
        		{
        			loadTrack(service_trackIndex);
        		}
        	}
        	else if ("com.belrelia.audiobook.broadcast.ERROR".equals(action))
        	{
        		if (audioService != null)
        		{
        			// The error is shown only while bound, since the broadcast does not name a
        			// file.
        			setStatusText(CacheStatus.ERROR);
        		}
        	}
    	}
    }
    
    /**
     * Shows download progress, cancellation and errors reported by the file downloader for the
     * shown item.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
    	@Override public void onReceive(Context context, Intent intent)
    	{
    		String action = intent.getAction();
    		
    		if ("com.belrelia.audiobook.FileDownloader.broadcast.PROGRESS".equals(action))
    		{
         		String fileUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
        		
        		// Ignore the signal if the file being updated isn't currently visible
        		if (fileUri == null || fileUri.length() == 0 || !fileUri.equals(getCurrentUri()))
        		{
        			return;
        		}

        		// Both sizes default to 0. A total of 0 is treated as an unknown size, so only the
        		// byte count is shown.
        		long progressBytes = intent.getLongExtra("com.belrelia.audiobook.extra.PROGRESS_BYTES", 0);
        		long totalBytes = intent.getLongExtra("com.belrelia.audiobook.extra.TOTAL_BYTES", 0);
        		
        		if (totalBytes > 0)
        		{
        			setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
        			
            		// Both counts go through the same conversion, so the bar's maximum and
            		// progress stay on one scale.
            		int kbProgress = TimeFormatter.toProgressUnits(progressBytes);
           			int kbTotal = TimeFormatter.toProgressUnits(totalBytes);
           			
           			// setDownloadProgress hides the bar once progress reaches the total.
           			setDownloadProgress(kbProgress, kbTotal);
        		}
        		else
        		{
        			// Unknown total: only the downloaded amount is shown and the bar is left as it
        			// was.
        			setStatusMessage(TimeFormatter.formatByteCount(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
        		}
        		
        		updateDownloadMenuItems();
    		}
    		else if ("com.belrelia.audiobook.FileDownloader.broadcast.CANCELLED".equals(action))
    		{
         		String fileUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
        		
        		// Ignore the signal if the file being updated isn't currently visible
        		if (fileUri == null || fileUri.length() == 0 || !fileUri.equals(getCurrentUri()))
        		{
        			return;
        		}
        		
    			// The status line shows CANCELLED and the progress bar is hidden.
    			setStatusText(CacheItem.CacheStatus.CANCELLED);
    			hideDownloadProgress();
    			updateDownloadMenuItems();
    		}
    		else if ("com.belrelia.audiobook.FileDownloader.broadcast.ERROR".equals(action))
    		{
         		String fileUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
        		
        		// Ignore the signal if the file being updated isn't currently visible
        		if (fileUri == null || fileUri.length() == 0 || !fileUri.equals(getCurrentUri()))
        		{
        			return;
        		}

    			String message = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");
    			
    			if (message != null && message.length() > 0)
    			{
            		// The downloader's own message, when present, is placed into the error string.
            		// Otherwise the generic ERROR label is shown.
            		setStatusMessage(context.getString(R.string.error_message, message));
    			}
    			else
    			{
        			setStatusText(CacheItem.CacheStatus.ERROR);
    			}

   				hideDownloadProgress();
    			updateDownloadMenuItems();
    		}
    	}
    }
    
    /**
     * Reacts to cache service events for the shown item. It keeps the status line and the download
     * menu items current and records the downloaded status in the cache.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
    	@Override
    	public void onReceive(Context context, Intent intent)
    	{
    		String action = intent.getAction();
    		
    		if ("com.belrelia.audiobook.AudioCache.broadcast.LOADED".equals(action))
    		{
    			String filename = intent.getStringExtra("com.belrelia.audiobook.extra.FILENAME");

    			// A load of either the shared cache file or this podcast's cache file can change
    			// what is downloaded, so the menu is rechecked.
    			if (filename != null && 
    					(filename.equals("audio_cache.dat") ||
    					filename.equals("Podcast_1586767175_1aa7c4cc60_cache.dat")))
    			{
    				updateDownloadMenuItems();
    			}
    		}
    		else if ("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADING".equals(action))
    		{
         		String fileUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
        		
        		// Downloading only changes which menu items apply. The status line is left to the
        		// progress broadcasts.
        		if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentUri()))
        		{
        			updateDownloadMenuItems();
        		}
    		}
    		else if ("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED".equals(action) ||
    					"com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
    		{
         		String fileUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
        		
        		// Ignore the signal if the file being updated isn't currently visible
        		if (fileUri == null || fileUri.length() == 0 || !fileUri.equals(getCurrentUri()))
        		{
        			return;
        		}
        		
        		// Finished or already present: the bar is hidden and the menu switches from
        		// download to delete.
        		hideDownloadProgress();
        		updateDownloadMenuItems();

        		setStatusText(CacheStatus.DOWNLOADED);

        		// Store the downloaded status, with the playback position when one is known
        		
    			if (cacheService != null && playlist != null)
    			{
    				// -1 marks that no live position is known.
    				int position = -1;

            		// A live position is taken only while the service is on this exact track.
            		// Otherwise only the status is stored, without a position.
            		if (isPlayingThisTrack())
            		{
            			position = audioService.getPosition();
            		}

        			if (position != -1)
    				{
    					cacheService.setProgressAndStatus(fileUri, position, CacheStatus.DOWNLOADED);
    				}
    				else
    				{
    					cacheService.setStatus(fileUri, CacheStatus.DOWNLOADED);
    				}
    			}
    		}
    		else if ("com.belrelia.audiobook.AudioCache.broadcast.DELETED".equals(action))
    		{
         		String fileUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
        		
        		// Ignore the signal if the file being updated isn't currently visible
        		if (fileUri == null || fileUri.length() == 0 || !fileUri.equals(getCurrentUri()))
        		{
        			return;
        		}
        		
        		// This message shows for 4500 ms. The runnable below then replaces it with the
        		// status current at that time.
        		setStatusMessage(context.getString(R.string.status_deleted));
        		
        		if (handler != null)
        		{
	        		// The status is recomputed after the delay rather than captured now, because
	        		// playback or cache state may change in between.
	        		handler.postDelayed(new Runnable()
	        		{
						@Override
						public void run()
						{
	        		        if (audioService != null)
	        		        {
	        		        	if (audioService.isPlaying())
	        		        	{
	        		        		setStatusText(CacheStatus.PLAYING);
	        		        	}
	        		        	else if (audioService.isPaused())
	        		        	{
	        		        		setStatusText(CacheStatus.PAUSED);
	        		        	}
	        		        	else if (cacheService != null)
	        		        	{
	        		        		setStatusText(cacheService.getStatus(getCurrentUri()));
	        		        	}
	        		        }
	        		        else if (cacheService != null)
	        		        {
	        		    		setStatusText(cacheService.getStatus(getCurrentUri()));
	        		        }
	        			
	        				// The delete item must disappear and the download item may return, so
	        				// the menu is recomputed once the message is gone.
	        				updateDownloadMenuItems();
						}
	        		}, 4500);
        		}

        		// Notify user that file was deleted
        		
        		Toast.makeText(Podcast_1586767175_1aa7c4cc60_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
    		}
    		else if ("com.belrelia.audiobook.AudioCache.broadcast.CANCELLED".equals(action))
    		{
         		String fileUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");

        		// Ignore the signal if the file being updated isn't currently visible
        		if (fileUri == null || fileUri.length() == 0 || !fileUri.equals(getCurrentUri()))
        		{
        			return;
        		}
        		
        		// The status line shows CANCELLED and the download menu items are recomputed.
        		setStatusText(CacheItem.CacheStatus.CANCELLED);
				updateDownloadMenuItems();
    		}
    		else if ("com.belrelia.audiobook.AudioCache.broadcast.ERROR".equals(action))
    		{
         		String fileUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
        		
        		// Ignore the signal if the file being updated isn't currently visible
        		if (fileUri == null || fileUri.length() == 0 || !fileUri.equals(getCurrentUri()))
        		{
        			return;
        		}
        		
    			String message = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");
    			
    			if (message != null && message.length() > 0)
    			{
            		setStatusMessage(context.getString(R.string.error_message, message));
    			}
    			else
    			{
        			setStatusText(CacheItem.CacheStatus.ERROR);
    			}

        		// The menu is recomputed in both cases, since a failed download may be offered
        		// again.
        		updateDownloadMenuItems();
    		}
    		else if ("com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE".equals(action))
    		{
	       		String fileUri = intent.getStringExtra("com.belrelia.audiobook.extra.FILE");
	      		
	      		if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentUri()))
	      		{
	      			String status = intent.getStringExtra("com.belrelia.audiobook.extra.STATUS");

	      			if (status != null)
	      			{ 
	      				// valueOf throws on a name that is not a CacheStatus, so the cache must
	      				// send enum names.
	      				CacheStatus cacheStatus = CacheStatus.valueOf(status);

	      				setStatusText(cacheStatus);
	      				updateDownloadMenuItems();
	      			}
	      		}
    		}
    	}
    }

	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();

	/**
	 * Static and always true as set here. It gates the download entries in the context menu and
	 * all download items in onPrepareOptionsMenu.
	 */
	private static boolean allowDownload = true;

	private SeekBar seekBar;
	private View buttonsView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * The three receivers are non-null only between registration in onStart and unregistration in
	 * onStop. That null check is what prevents double registration.
	 */
	private AudioServiceReceiver audioReceiver; 
	private AudioCacheServiceReceiver cacheReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * The binding flags mark a bind request in flight. onStart skips binding while either flag is
	 * set, and onStop unbinds the audio connection when either is set.
	 */
	private boolean audioBound, audioBinding;
	/**
	 * onStop clears both cache flags, but only when cacheBound is set.
	 */
	private boolean cacheBound, cacheBinding;
	private int toolbarColor;
	/**
	 * Looked up in onCreateOptionsMenu and null until the menu exists, so every update checks them
	 * first.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * Looked up lazily on first use. statusText is cleared in onStop so the next start looks it up
	 * again.
	 */
	private TextView currentTimeText, totalTimeText, statusText;
	private ProgressBar downloadProgress;
	/**
	 * The visibility the next blink tick will apply. The tick then flips the value.
	 */
	private boolean blinkOn;
	
    /**
     * Looks the seek bar up only when the field is empty. Callers then use the field directly
     * after a non-null result.
     */
    private SeekBar getSeekBar()
    {
    	if (seekBar == null)
    	{
    		seekBar = (SeekBar)findViewById(R.id.seekbar);
    	}
        
        return seekBar;
    }

	/**
	 * Prefers the stored cache status over the status passed in. For example, PLAYING with a cache
	 * status of DOWNLOADED gives DOWNLOADED, while a cache status of NONE or an unbound cache
	 * gives PLAYING.
	 */
	private CacheStatus resolveCacheState(String uri, CacheStatus blinkState)
    {
    	if (cacheService != null)
    	{
    		CacheStatus cacheState = cacheService.getStatus(uri);
    	
    		if (cacheState != CacheStatus.NONE)
    		{
     			return cacheState;
    		}
    	}
    		
    	return blinkState;
    }

    /**
     * Tint and text color for the controls. It keeps this starting value when applyTextColor gets
     * white and the toolbar theme attribute does not resolve.
     */
    private int textColor = -536870913;

	/**
	 * -1 until onCreate looks up this activity's id. The lookup only happens while it is still -1.
	 */
	int analyticsId = -1;

	/**
	 * White is treated as a request to take the text color from the toolbar theme. Any other color
	 * is used as given. The result is applied to the play/pause icons and the time, status, track
	 * and date labels.
	 */
	private void applyTextColor(int color)
    {
        if (color == Color.WHITE)
        {
	        int toolbarFrame = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
	        
	        // 0 means the attribute did not resolve, and then the previous textColor is kept.
	        if (toolbarFrame != 0)
	        {
	       		color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarFrame));
	       		
	       		textColor = color;
	        }
        }
       	else
       	{
       		textColor = color;
       	}
       	
        ImageView imageView = (ImageView)findViewById(R.id.play);

        if (imageView != null)
    	{
            // SRC_IN keeps the icon's shape and replaces its pixels with the tint color.
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    	}
        
        imageView = (ImageView)findViewById(R.id.pause);
        
    	if (imageView != null)
    	{
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    	}
    	
		TextView textView = (TextView)findViewById(R.id.time_current);
    	if (textView != null) { textView.setTextColor(textColor); }

    	textView = (TextView)findViewById(R.id.status_text);
    	if (textView != null) { textView.setTextColor(textColor); }
    	
    	textView = (TextView)findViewById(R.id.time_total);
    	if (textView != null) { textView.setTextColor(textColor); }

    	textView = (TextView)findViewById(R.id.track_text);
    	if (textView != null) { textView.setTextColor(textColor); }
    	
    	textView = (TextView)findViewById(R.id.date_text);
    	if (textView != null) { textView.setTextColor(textColor); }
    }
	
	/**
	 * A white swatch leaves the control and header backgrounds unchanged. The text color is
	 * applied either way, and the parameter here shadows the textColor field.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
	{
		// Set color to background of control panel

        if (color != Color.WHITE)
        {
			toolbarColor = color;
			
			LinearLayout view = (LinearLayout)findViewById(R.id.music_controls);
			
			if (view != null)
			{
				view.setBackgroundColor(toolbarColor);
			}

	        view = (LinearLayout)findViewById(R.id.episode_header);
			
			if (view != null)
			{
				view.setBackgroundColor(toolbarColor);
			}
        }

         applyTextColor(textColor);
	}
	
	/**
	 * Starting the service before binding keeps it running after this screen unbinds. Bind only if
	 * not yet bound; when already bound, onServiceConnected will not fire again, so the seek bar
	 * is refreshed here.
	 */
	private void startAudioService(Intent intent)
	{
		startService(intent);
		
		if (!audioBound)
		{
			audioBinding = true;
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		else
		{
			updateSeekBar();
		}
	}
	
	/**
	 * Shows exactly one of play and pause. The buttons container's click is pointed at the
	 * matching listener, so a tap anywhere on it toggles.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

        if (buttonsView == null)
        {
        	buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null)
        {
        	buttonsView.setOnClickListener(isPlaying ? pauseListener : playListener);
        }

		if (playButton != null)
		{
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		
		if (pauseButton != null)
		{
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}
	
	private void setCurrentTime(String timeString)
	{
		if (currentTimeText == null)
		{
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		
		if (currentTimeText != null)
		{
			currentTimeText.setText(timeString);
		}
	}
	
	private void setTotalTime(String timeString)
	{
		if (totalTimeText == null)
		{
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		
		if (totalTimeText != null)
		{
			totalTimeText.setText(timeString);
		}
	}
	
	/**
	 * STOPPED and READY clear the status line. Every other status shows its label.
	 */
	private void setStatusText(CacheStatus cacheState)
	{
		if (statusText == null)
		{
			statusText = (TextView)findViewById(R.id.status_text);
		}
		
		if (statusText != null)
		{
			if (cacheState == CacheStatus.STOPPED || cacheState == CacheStatus.READY)
			{
				statusText.setText("");
			}
			else
			{
				statusText.setText(cacheState.getLabel(this));
			}
		}
	}
	
	private void setStatusMessage(String message)
	{
		if (statusText == null)
		{
			statusText = (TextView)findViewById(R.id.status_text);
		}
		
		if (statusText != null)
		{
    		statusText.setText(message);
		}
	}
	
	/**
	 * The bar is visible only while progress is below the total. For example, 50 of 100 shows it,
	 * while 100 of 100 or more hides it.
	 */
	private void setDownloadProgress(int progress, int totalSize)
	{
		if (downloadProgress == null)
		{
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		
		if (downloadProgress != null)
		{
			downloadProgress.setMax(totalSize);
			downloadProgress.setProgress(progress);
			
			downloadProgress.setVisibility(progress < totalSize ? View.VISIBLE : View.GONE);
		}
	}
	
	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
		{
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		
		if (downloadProgress != null)
		{
			downloadProgress.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Shows the live position when the service is prepared on this track, and otherwise the saved
	 * cache position. It then installs the drag listener and sets play/pause. Unlike getSeekBar,
	 * it always looks the view up again.
	 */
	private void updateSeekBar()
	{
		// Update seek bar progress to match position of audio service instance, if any
		
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null && audioService != null)
		{
    		boolean playingThisPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    		boolean playingThisTrack = playingThisPlaylist && audioService.currentTrackIndex == trackIndex;
    		
    		// A prepared service on another track must not drive this bar, so that case falls back
    		// to the cache.
    		if (audioService.isPrepared() && playingThisTrack)
    		{
    			// Service positions, cache progress and the bar share one scale. loadTrack sets
    			// the same bar's maximum to the item's duration times 1000.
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

    			int duration = audioService.getDuration();
    			
    			setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");
    			
    			if (audioService.isPlaying())
    			{
        			// Starts the once-a-second progressUpdater loop. It keeps re-posting itself
        			// only while the service keeps playing.
        			seekBar.postDelayed(progressUpdater, 1000);
    			}
    		}
    		else
    		{
        		// Restore progress from cache and set to where playback stopped

    			AudioItem item = null;
    			
  				if (playlist != null)
    			{
    				item = playlist.getItem(trackIndex);
    			}
  				
    			if (cacheService != null && item != null)
    			{
    				int position = cacheService.getProgress(item.uri);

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
    			{
    				seekBar.setProgress(0);
    			}
    		}
    		
			// Installed again on every call. Only user drags act, so the setProgress calls made by
			// this code do not seek.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
    		{
    			@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    			{
    		        if (fromUser && audioService != null)
    		        {
    		            // Now move player to the new position
    	    			
    		        	boolean playingThisPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    		    		boolean playingThisTrack = playingThisPlaylist && audioService.currentTrackIndex == trackIndex;

    		        	// Off this track, a drag only moves the shown time and the stored
    		        	// progress. The next play then starts from there through getSeekProgress.
    		        	if (playingThisTrack)
    					{
    		        		audioService.seekTo(progress);
    					}
    		        	
        	    		setCurrentTime(TimeFormatter.formatTime(progress));
    		        	
    	    			if (cacheService != null)
    	    			{
    	    				cacheService.setProgress(getCurrentUri(), progress);
    	    			}
    		        }
    			}

    			@Override public void onStartTrackingTouch(SeekBar seekBar)
    			{
    			}

    			@Override public void onStopTrackingTouch(SeekBar seekBar)
    			{
    			}
    		});
    		
    		// Pause is shown only when the service is playing this very track.
    		boolean showPlaying = audioService.isPlaying() && playingThisTrack;

    		updatePlayPauseButtons(showPlaying);
		}
	}

    /**
     * Mirrors the service's current state onto this screen, using the same rules as the
     * STATE_CHANGED broadcast. When the service is on another track or playlist, the screen is put
     * at rest.
     */
    private void syncWithService()
	{
    	if (audioService != null)
        {
			if (!isPlayingThisTrack())
			{
				updatePlayPauseButtons(false);
				stopBlinking();
				return;
			}
			updatePlayPauseButtons(audioService.isPlaying());

    		PlaybackState state = audioService.getState();
        	
        	if (state == PlaybackState.Playing)
        	{
        		updateSeekBar();
        		stopBlinking();

	        	setStatusText(resolveCacheState(getCurrentUri(), CacheStatus.PLAYING));
        	}
        	else if (state == PlaybackState.Paused)
        	{
        		startBlinking();

        		setStatusText(CacheStatus.PAUSED);
        	}
        	else if (state == PlaybackState.Stopped)
        	{
	        	resetProgress();
        		stopBlinking();

        		setStatusText(resolveCacheState(getCurrentUri(), CacheStatus.STOPPED));
      	    }
        	else if (state == PlaybackState.Preparing)
        	{
        		stopBlinking();

        		if (playlist != null)
	        	{
  					AudioItem item = playlist.getItem(trackIndex);
    				
    				if (item != null)
    				{
    					if (item.isRemote())
    					{
    						if (cacheService == null || !cacheService.isDownloaded(item.uri))
    						{
			    		        setStatusMessage(getString(R.string.buffering));
   		        			}
    					}
	        		}
   				}
        	}
        }
	}
	
	/**
	 * Moves the bar and the current-time label to zero. The stored cache progress is left
	 * untouched.
	 */
	private void resetProgress()
	{
		seekBar = getSeekBar();

		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}
	
	/**
	 * Returns "" when there is no playlist or trackIndex has no item. isCurrentFile and the
	 * receivers reject empty URIs, so broadcasts never match that case.
	 */
	private String getCurrentUri()
	{
		if (playlist != null)
		{
			AudioItem currentItem = playlist.getItem(trackIndex);
			
			if (currentItem != null)
			{
				return currentItem.uri;
			}
		}
		
		return "";
	}
    
    /**
     * An unbound cache counts as not downloading.
     */
    private boolean isDownloading(String uri)
    {
    	if (cacheService == null)
    	{
    		return false;
    	}
    	
    	CacheStatus cacheState = cacheService.getStatus(uri);
    	
    	return cacheState == CacheStatus.DOWNLOADING;
    }

    /**
     * Used for the cancel items, so a queued download can also be cancelled.
     */
    private boolean isQueuedOrDownloading(String uri)
    {
    	if (cacheService == null)
    	{
    		return false;
    	}
    	
    	CacheStatus cacheState = cacheService.getStatus(uri);
    	
    	return cacheState == CacheStatus.QUEUED || cacheState == CacheStatus.DOWNLOADING;
    }

	/**
	 * False while the cache is unbound. Otherwise true for any status except QUEUED, DOWNLOADING,
	 * DOWNLOADED and PLAYING, and NONE counts as downloadable.
	 */
	private boolean canDownload(String uri)
	{
    	if (cacheService == null)
    	{
    		return false;
    	}
    	
		CacheStatus status = cacheService.getStatus(uri);
		
		return !(status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING || status == CacheStatus.DOWNLOADED || status == CacheStatus.PLAYING);
	}

	private boolean isCurrentFile(String uri)
	{
		return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
	}

    /**
     * Compares with the service's currentTrackIndex. isPlaylistAtTrack instead uses the playlist's
     * own current index.
     */
    private boolean isPlayingThisTrack()
    {
    	return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }

    private boolean isPlaylistActive()
    {
    	return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Needs no service, but the playlist is the service's instance after adoption, so its index
     * follows playback.
     */
    private boolean isPlaylistAtTrack()
    {
    	return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    // The time blinks only while paused.
    private void startBlinking()
    {
    	if (blinkTimer != null)
    	{
    		blinkTimer.start();
    	}
    }
    
    private void stopBlinking()
    {
    	// This stops the blink, once the time view has been looked up; the view
    	// is made visible so a half-finished blink cycle does not leave it hidden.
    	if (blinkTimer != null && currentTimeText != null)
    	{
    		blinkTimer.stop();
    		currentTimeText.setVisibility(View.VISIBLE);
    	}
    }
	
	/**
	 * Created with the activity so they exist before onCreate wires the buttons and before
	 * updatePlayPauseButtons swaps them.
	 */
	private PlayClickListener playListener = new PlayClickListener();
	private PauseClickListener pauseListener = new PauseClickListener();

    /**
     * Created on the main thread with the activity, so its delayed runnables run on the UI thread.
     */
    private final Handler handler = new Handler();
	
	/**
	 * Stays STREAM until onStart reads the preference, and is read again on every start.
	 */
	private PlayerType playMode = PlayerType.STREAM;

    /**
     * -1 means no track is loaded. The value is saved under "Track" in onSaveInstanceState.
     */
    private int trackIndex = -1;
    
	/**
	 * Context menu ids. addMenuItem adds each at most once per menu.
	 */
	private static final int AUDIO_PLAY_DOWNLOADED_ID = 11;
	private static final int AUDIO_DOWNLOAD_AS_ID = 12;
	private static final int AUDIO_CANCEL_DOWNLOAD = 13;
	private static final int AUDIO_STREAM_ID = 14;
	private static final int AUDIO_PLAY_ID = 15;
	private static final int AUDIO_PAUSE_ID = 16;
	private static final int AUDIO_STOP_ID = 17;
	private static final int AUDIO_REWIND_ID = 18;
	private static final int AUDIO_DELETE_ID = 19;

	/**
	 * Each tick flips the current-time label between visible and invisible. blinkOn starts false,
	 * so the first tick hides it.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
    		if (currentTimeText != null)
    		{
        		currentTimeText.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
        		blinkOn = !blinkOn;
    		}
    	}
	});

	/**
	 * Refreshes the bar from the service while it is on this track. It re-posts itself after 1000
	 * ms only while playing, so pausing, stopping or unbinding ends the loop.
	 */
	private Runnable progressUpdater = new Runnable()
    {
        @Override public void run()
        {
           // A paused service still gets one last update, so the bar shows where playback stopped.
           if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
           {
   	    		boolean playingThisPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
   	    		boolean playingThisTrack = playingThisPlaylist && audioService.currentTrackIndex == trackIndex;

       			if (playingThisTrack)
       			{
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
       			}

        	   if (audioService.isPlaying())
        	   {
        		   seekBar.postDelayed(progressUpdater, 1000);
        	   }
           }
       }
    };
	
    /**
     * Plays the shown item through the audio service. Local files and assets play directly. A
     * remote item plays from its downloaded copy when there is one; otherwise it streams in STREAM
     * mode or queues a download in any other mode.
     */
    private void playWithMode(PlayerType playerType)
    {
    	// A missing playlist or an index with no item does nothing.
    	if (playlist == null || !playlist.isValidIndex(trackIndex))
    	{
    		return;
    	}

        if (audioService != null)
        {
        	// Hand the playlist to the audio service in playlist mode
	
    		audioService.setPlaylist(playlist);
        	// The playlist is handed over unconditionally here, since the user asked to play this
        	// item.
        	audioService.playerType = 2;
            audioService.setCacheEnabled(true);
        }
        
        AudioItem item = playlist.getItem(trackIndex);
		
        if (item != null)
		{
	    	if (item.isLocalFile() || item.isAsset())
	    	{
	    		// If play local file, set cache status and create intent to send to audio service
	
	          	Intent playIntent = new Intent("com.belrelia.audiobook.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
	        	playIntent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", trackIndex);
	        	playIntent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
         	
	           	// Playback resumes from wherever the bar shows. That position is also stored in
	           	// the cache so both agree.
	           	int progress = getSeekProgress();
	        	playIntent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", progress);
	
	        	if (cacheService != null)
	        	{
	        		cacheService.setProgress(item.uri, progress);
	        	}
	        	
	        	setStatusText(CacheStatus.PLAYING);
	        	
	        	startAudioService(playIntent);
	    	}
	    	else if (!item.type.isLiveStream() && item.isRemote())
	    	{
	    		// Get the cache state of the track's download URI.
	    		
	    		// Is this particular download URI cached?
	
	        	if (cacheService != null)
        		{
	        		// A downloaded remote item plays from the cache regardless of playerType.
	        		if (cacheService.isDownloaded(item.uri))
	        		{
	           			Intent playIntent = new Intent("com.belrelia.audiobook.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
	                	playIntent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", trackIndex);
	                	playIntent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
	             	
	                	// Set seek position for start of playback and set cache position accordingly
	        	    	
	               		int progress = getSeekProgress();
	               		playIntent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", progress);
	
	               		cacheService.setProgress(item.uri, progress);
	        	    					
	               		// STREAMING is shown only when the service is already streaming this same
	               		// file. Otherwise the status is PLAYING.
	               		if (audioService == null || 
	                			!isCurrentFile(audioService.getCurrentItem().uri) || 
	                			!audioService.isStreaming())
	                	{
	                		setStatusText(CacheStatus.PLAYING);
		        		}
	                	else
	                	{
	                		setStatusText(CacheStatus.STREAMING);
	                	}
	
	               		startAudioService(playIntent);
	        		}
	        		else
	        		{
		                // Stream, or else queue a download
	        			
	                	if (playerType == PlayerType.STREAM)
	                	{
	      	          		// Streaming mode plays the remote URI. The status is STREAMING unless
	      	          		// the service is already playing a local copy of this same file.
	      	          		Intent playIntent = new Intent("com.belrelia.audiobook.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
	   	                	playIntent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", trackIndex);
	   	                	playIntent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
	   	             	
	                    	int progress = getSeekProgress();
	                    	playIntent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", progress);
		
	                    	cacheService.setProgress(item.uri, progress);
   		                    		       	        	
	    		        	if (audioService == null || 
	    		        			!isCurrentFile(audioService.getCurrentItem().uri) || 
	    		        			!audioService.isPlayingLocal())
	    		        	{
	    	        			setStatusText(CacheStatus.STREAMING);
	    	        		}
	        	        	else
	        	        	{
	        	        		setStatusText(CacheStatus.PLAYING);
	        	        	}
   			
	 	                	startAudioService(playIntent);
 	                	} 
	                	else
	                	{
			        		// Any mode other than STREAM queues a download instead of playing.
			        		if (canDownload(item.uri))
			    			{
			    				String url = item.uri;

						        if (url != null && url.length() > 0)
							    {
						        	// Download only when external storage is available, and report
						        	// it with a toast otherwise.
						        	if (StorageChecker.isExternalStorageAvailable())
								    {
						                // The current bar position is stored before the download
						                // starts, so the downloaded file resumes from it.
						                cacheService.setProgress(item.uri, getSeekProgress());
						        		
										// A false result means the download did not start, and the
										// user is told.
										if (!cacheService.download(url, true))
								        {
								        	Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
								        }
								    }
								    else
									{
							        	Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
							    }
				        	}
	                	}
	        		}
	        	}
	        	else
	        	{
	        		// Remote items cannot be checked or played while the cache is unbound, so the
	        		// user is told.
	        		Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
	        	}
	    	}
		}
    }
	
    /**
     * 0 when the seek bar is not in the layout.
     */
    private int getSeekProgress()
    {
    	int progress = 0;
    	
    	if (getSeekBar() != null)
		{
			progress = seekBar.getProgress();
		}
    	
    	return progress;
    }
    
    /**
     * Shows the saved position for fileUri. Nothing happens while the cache is unbound, and a
     * saved position of 0 or less resets the bar and label.
     */
    private void restoreProgress(String fileUri)
    {
    	if (cacheService == null)
    	{
    		return;
    	}
    	
		int position = cacheService.getProgress(fileUri);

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
			resetProgress();
		}
    }
    
    /**
     * Pauses only when the service is on this very track. The PAUSED status is written to the
     * cache first, so it is recorded even before the service's broadcast arrives.
     */
    private void pausePlayback()
    {
		boolean playingThisPlaylist = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
		boolean playingThisTrack = playingThisPlaylist && audioService.currentTrackIndex == trackIndex;
		
    	if (audioService != null && playlist != null && playingThisTrack)
    	{
    		// Save pause status for current cached file
    		
    		if (cacheService != null)
    		{
    			cacheService.setStatus(getCurrentUri(), CacheStatus.PAUSED);
    		}
    		
        	Intent playIntent = new Intent("com.belrelia.audiobook.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
        	startService(playIntent);
    	}
    }
    
    /**
     * The go-to item shows when the service plays this playlist but the playlist's current index
     * is not the shown track. The menu is invalidated only when visibility actually changes.
     */
    private void updateGotoMenuItem()
    {
    	if (gotoTrackItem != null)
		{
			boolean wasVisible = gotoTrackItem.isVisible();
			boolean shouldBeVisible = audioService != null && trackIndex != -1 && isPlaylistActive() && !isPlaylistAtTrack();
			
			if (wasVisible != shouldBeVisible)
			{
				gotoTrackItem.setVisible(shouldBeVisible);
				supportInvalidateOptionsMenu();
			}
		}
    }
    
    /**
     * Shows the stored status, and does nothing while the cache is unbound.
     */
    private void refreshCacheStatus(String uri)
    {
    	if (cacheService != null)
    	{
			CacheStatus status = cacheService.getStatus(uri);
			
			setStatusText(status);
    	}
    }
    
    /**
     * Keeps the download, cancel and delete items in line with the cache. The menu is invalidated
     * only when some visibility changed. Unlike onPrepareOptionsMenu, cancel shows only while
     * DOWNLOADING, not QUEUED, and allowDownload is not checked.
     */
    private void updateDownloadMenuItems()
    {
		boolean changed = false;
   	
		boolean canShowMenuItems = cacheService != null && playlist != null; 
		
		if (canShowMenuItems)
		{
			String uri = getCurrentUri();
		
			AudioItem item = null;
			
    		if (playlist != null)
    		{
    			item = playlist.getItem(trackIndex);
    		}
    		
			// Only remote items that are not yet downloaded can show download or cancel.
			boolean downloadable = item != null && item.isRemote() && !cacheService.isDownloaded(uri);

			if (downloadItem != null)
			{
				boolean wasVisible = downloadItem.isVisible();
				boolean shouldBeVisible = downloadable && canDownload(uri);
				
				if (wasVisible != shouldBeVisible)
				{
					downloadItem.setVisible(shouldBeVisible);
					changed = true;
				}
			}
			
			if (cancelDownloadItem != null)
			{
				boolean wasVisible = cancelDownloadItem.isVisible();
				boolean shouldBeVisible = downloadable && isDownloading(uri);
				
				if (wasVisible != shouldBeVisible)
				{
					cancelDownloadItem.setVisible(shouldBeVisible);
					changed = true;
				}
			}
			
			if (deleteItem != null)
			{
				boolean wasVisible = deleteItem.isVisible();
				// Delete follows the downloaded status alone, whatever the item type.
				boolean shouldBeVisible = cacheService.isDownloaded(getCurrentUri());
				
				if (wasVisible != shouldBeVisible)
				{
					deleteItem.setVisible(shouldBeVisible);
					changed = true;
				}
			}
		}
		else
		{
			// Without the cache or a playlist, all three items are hidden.
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				changed = true;
			}
			
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				changed = true;
			}
			
			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				changed = true;
			}
		}
		
		if (changed)
		{
			supportInvalidateOptionsMenu();
		}
    }

	/**
	 * False here, so onCreateOptionsMenu removes the share item.
	 */
	private boolean shareEnabled = false;
	/**
	 * Every receiver in this activity is registered through this local manager, so only broadcasts
	 * sent inside the app process arrive.
	 */
	private LocalBroadcastManager localBroadcast;
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Podcast_1586767175_1aa7c4cc60_activity_title);
        
		// Replaces the stub with the episode controls layout before the buttons inside it are
		// looked up below.
		ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
	    
	    if (controls != null)
	    {
	        controls.setLayoutResource(R.layout.episode_controls);
	        // -1 is View.NO_ID, so the inflated layout keeps the id from its own layout file.
	        controls.setInflatedId(-1);
	   
	        View inflated = controls.inflate();
	        
	        if (inflated == null)
	        {
	        	controls.setVisibility(View.GONE);
	        }
	    }
        
    	if (playButton == null)
    	{
    		playButton = (ImageButton)findViewById(R.id.play);
    	}
    	
    	if (playButton != null)
		{
			playButton.setOnClickListener(playListener);
			// Play, pause and the container all open the same context menu on long press.
			registerForContextMenu(playButton);
		}
    	
    	if (pauseButton == null)
    	{
    		pauseButton = (ImageButton)findViewById(R.id.pause);
    	}
		
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseListener);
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
		
		if (analyticsId == -1)
		{
			analyticsId = AppUtils.getActivityId(this, "com.belrelia.audiobook.Podcast_1586767175_1aa7c4cc60");
		}
		
		if (savedInstanceState != null)
		{
			// The restored index is loaded later by onStart, which calls loadTrack whenever
			// trackIndex is not -1.
			trackIndex = savedInstanceState.getInt("Track");
		
			if (playlist != null && trackIndex != -1)
			{
				loadTrack(trackIndex);
			}
		}
		if (playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();
			
			if (intent != null)
			{
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				 
				playlist = Podcast_1586767175_1aa7c4cc60_PlaylistManager.getCurrentPlaylist();
				loadTrack(index);
			}
		}
		
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// Volume keys adjust the music stream while this screen is showing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // White asks applyTextColor to take the color from the toolbar theme.
        applyTextColor(Color.WHITE);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onDelayedAdLoad()
    {
    	super.onDelayedAdLoad();
    	AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        // Finishing before the default handling closes this screen instead of leaving it on the
        // back stack.
        finish();
        super.onBackPressed();
    }

    /**
     * Builds the long-press menu from the cache and playback state. A remote item that is not
     * downloaded gets download, cancel and stream entries as they apply, plus pause and stop. Any
     * other item gets play, pause and stop. Rewind and delete are added in both cases.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
    	super.onCreateContextMenu(menu, v, menuInfo);

    	if (menu == null)
    	{
    		return;
    	}
    	
    	menu.setHeaderTitle(R.string.audio_context_menu_title);
    	
    	boolean canShowMenuItems = cacheService != null && playlist != null; 
    	
    	if (canShowMenuItems)
    	{
	    	AudioItem item = playlist.getItem(trackIndex);
	    	
	    	// Remote and not yet in the cache; downloaded and local items take the else branch.
	    	if (item != null && item.isRemote() && !cacheService.isDownloaded(getCurrentUri()))
	    	{
		    	if (allowDownload && canDownload(getCurrentUri()))
	    		{
					addMenuItem(menu, AUDIO_PLAY_DOWNLOADED_ID, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, AUDIO_DOWNLOAD_AS_ID, R.string.audio_context_menu_download);
	    		}
	    		
	    		if (isQueuedOrDownloading(getCurrentUri()))
		    	{
		    		addMenuItem(menu, AUDIO_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
		    	}
	    		
	    		String uri = getCurrentUri();
	    		CacheStatus status;
	    		// The status is read inside the condition. Streaming is offered only when the item
	    		// is not already streaming, downloading, downloaded, playing or paused.
	    		boolean canStream = cacheService != null && (status = cacheService.getStatus(uri)) != CacheStatus.STREAMING
	    				&& status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED
	    				&& status != CacheStatus.PLAYING && status != CacheStatus.PAUSED;
	    		
		    	if (canStream)
		    	{
		    		addMenuItem(menu, AUDIO_STREAM_ID, R.string.audio_context_menu_stream);
		    	}
		    	
		    	if (isPlayingThisTrack())
		    	{
		    		if (audioService.isPlaying())
		    		{
		    			addMenuItem(menu, AUDIO_PAUSE_ID, R.string.audio_context_menu_pause);
		    		}
		    	}
		    	
		    	if (isPlayingThisTrack())
		    	{
		    		if (audioService.isPlaying() || audioService.isPaused())
		    		{
		    			addMenuItem(menu, AUDIO_STOP_ID, R.string.audio_context_menu_stop);
		    		}
		    	}
	    	}
    		else
    		{
    			if (audioService == null)
    			{
		        	// With audioService null, isPlayingThisTrack() is false, so Play is always
		        	// added and the isPlaying call is never reached.
		        	if (!isPlayingThisTrack() || !audioService.isPlaying())
		        	{
		        		addMenuItem(menu, AUDIO_PLAY_ID, R.string.audio_context_menu_play);
		    		}
    			}
    			else 
        		{
		        	if (!isPlayingThisTrack() || !audioService.isPlaying())
		        	{
		        		addMenuItem(menu, AUDIO_PLAY_ID, R.string.audio_context_menu_play);
		    		}
	    		
		        	if (isPlayingThisTrack())
		        	{
		        		if (audioService.isPlaying())
		        		{
		        			addMenuItem(menu, AUDIO_PAUSE_ID, R.string.audio_context_menu_pause);
		        		}
		        	}
		        	
		        	if (isPlayingThisTrack())
		        	{
		        		if (audioService.isPlaying() || audioService.isPaused())
		        		{
		        			addMenuItem(menu, AUDIO_STOP_ID, R.string.audio_context_menu_stop);
		        		}
		        	}
    			}
    		}
        	
    		// Rewind is offered only when the bar is past zero.
    		if (seekBar != null && seekBar.getProgress() > 0)
	    	{
	    		addMenuItem(menu, AUDIO_REWIND_ID, R.string.audio_context_menu_rewind);
	    	}
    		
		    // Delete is offered for any downloaded item.
		    if (cacheService.isDownloaded(getCurrentUri()))
	        {
		    	addMenuItem(menu, AUDIO_DELETE_ID, R.string.audio_context_menu_delete);
	        }
    	}
    }

	/**
	 * Skips ids already present, so the same entry never appears twice.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int resource) 
	{
		if (menu.findItem(id) == null)
		{
			menu.add(0, id, 0, resource);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
	    
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

	    // The items are kept in fields so the update methods can change their visibility between
	    // menu rebuilds.
	    gotoTrackItem = menu.findItem(R.id.goto_current_track);
	    
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled)
    	{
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
	    	// Share is removed entirely when disabled, not just hidden.
	    	menu.removeItem(R.id.share);
	    }
		
	    return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Runs on every invalidate and recomputes visibility from current state. Here the go-to item
	 * also requires the playlist's current index to be set, and cancel also shows for queued
	 * downloads.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (gotoTrackItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
				int playlistTrackIndex = playlist.getCurrentIndex();
			
				gotoTrackItem.setVisible(playlistActive && playlistTrackIndex != -1 && playlistTrackIndex != trackIndex);
			}
			else
			{
				gotoTrackItem.setVisible(false);
			}
		}
			
		// allowDownload hides all three items when false, including delete.
		boolean canShowMenuItems = allowDownload && cacheService != null && playlist != null; 
		
		if (canShowMenuItems)
		{
			String uri = getCurrentUri();

    		AudioItem item = null;
			
    		if (playlist != null)
    		{
    			item = playlist.getItem(trackIndex);
    		}
    		
			boolean downloadable = item != null && item.isRemote() && !cacheService.isDownloaded(uri);
			
			if (downloadItem != null)
			{
				downloadItem.setVisible(downloadable && canDownload(uri));
			}
			
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(uri));
			}
			
			if (deleteItem != null)
			{
				deleteItem.setVisible(cacheService.isDownloaded(getCurrentUri()));
			}
		}
		else
		{
			if (downloadItem != null)
			{
				downloadItem.setVisible(false);
			}
			
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(false);
			}
			
			if (deleteItem != null)
			{
				deleteItem.setVisible(false);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

    // Called when the Activity becomes invisible
	@Override
    public void onStop()
    {
        super.onStop();

        // The cache is saved before unbinding, while the reference is still held.
        AudioCacheService.requestSave(this, cacheService);
        
        // A bind still in flight is unbound too, so a later connect cannot deliver a service to a
        // stopped screen.
        if (audioBound || audioBinding)
    	{
    		unbindService(audioConnection);
    		audioBound = false;
    		audioBinding = false;
    		audioService = null;
    	}
        
        // Clearing cacheService stops the receivers and callbacks from touching the cache until
        // the next bind.
        if (cacheBound)
        {
        	unbindService(cacheConnection);
        	cacheBound = false;
        	cacheBinding = false;
        	cacheService = null;
        }

        // Receivers are unregistered and nulled so onStart registers fresh ones.
        if (audioReceiver != null)
        {
        	localBroadcast.unregisterReceiver(audioReceiver);
        	audioReceiver = null;
        }
        
        if (downloaderReceiver != null)
        {
        	localBroadcast.unregisterReceiver(downloaderReceiver);
        	downloaderReceiver = null;
        }
        
        if (cacheReceiver != null)
        {
        	localBroadcast.unregisterReceiver(cacheReceiver);
        	cacheReceiver = null;
        }
        
        // The blink starts again on the next start once the service reconnects paused.
        stopBlinking();
        // The cached views are cleared so they are looked up again after a restart.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }
   
    /**
     * Loads the track from saved state or from the launch intent. It reads the play mode, binds
     * both services, registers the three receivers and syncs the seek bar.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        if (playlist == null)
        {
        	// The playlist comes from the playlist manager whenever the screen has none yet.
        	playlist = Podcast_1586767175_1aa7c4cc60_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null)
        {
            // A track already chosen, including one restored from saved state, takes priority over
            // the intent's TRACK_INDEX.
            if (trackIndex != -1)
            {
                loadTrack(trackIndex);
            }
            else
            {
	        	Intent intent = getIntent();
	        	
	        	if (intent != null)
		        {
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					
					if (index != -1)
					{
						loadTrack(index);
					}
		        }
	        }
        }
 
		// Read on every start, so a preference change applies after returning from the settings
		// screen.
		playMode = PodcastPreferences.getPlayerType(this);

		// Bind only, without starting the service. The service is started when playback is
		// requested through startAudioService.
		if (!audioBound && !audioBinding)
        {
			audioBinding = true;
			
            Intent intent = new Intent("com.belrelia.audiobook.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
           
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        
		if (!cacheBound && !cacheBinding)
        {
			cacheBinding = true;
			
            Intent intent = new Intent("com.belrelia.audiobook.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running downloads after
            // this screen unbinds.
            startService(intent);
            
            bindService(intent, cacheConnection, BIND_IMPORTANT | BIND_AUTO_CREATE);
        }
		else if (cacheBound)
		{
			// Already bound across a stop: the cache selection is reapplied just as in
			// onServiceConnected.
			if (cacheService != null)
			{
				cacheService.mergeAndDelete("audio_cache.dat");
				cacheService.selectCache("Podcast_1586767175_1aa7c4cc60_cache.dat");
			}
		}

		if (audioReceiver == null)
        {
        	IntentFilter audioFilter = new IntentFilter("com.belrelia.audiobook.broadcast.STATE_CHANGED");

        	audioFilter.addAction("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED");
        	audioFilter.addAction("com.belrelia.audiobook.broadcast.POSITION_CHANGED");
        	audioFilter.addAction("com.belrelia.audiobook.broadcast.TRACK_CHANGED");
        	audioFilter.addAction("com.belrelia.audiobook.broadcast.ERROR");
	        audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
	         
        	audioReceiver = new AudioServiceReceiver();
        	
        	if (audioReceiver != null)
        	{
        		localBroadcast.registerReceiver(audioReceiver, audioFilter);
        	}
        }
        
        if (downloaderReceiver == null)
        {
        	IntentFilter cacheFilter = new IntentFilter("com.belrelia.audiobook.FileDownloader.broadcast.DOWNLOADED");
        	cacheFilter.addAction("com.belrelia.audiobook.FileDownloader.broadcast.PROGRESS");
        	cacheFilter.addAction("com.belrelia.audiobook.FileDownloader.broadcast.CANCELLED");
        	cacheFilter.addAction("com.belrelia.audiobook.FileDownloader.broadcast.ERROR");
        	cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	
        	downloaderReceiver = new FileDownloaderReceiver();
        	
        	if (downloaderReceiver != null)
        	{
        		localBroadcast.registerReceiver(downloaderReceiver, cacheFilter);
        	}
        }
        
        if (cacheReceiver == null)
        {
        	IntentFilter cacheFilter = new IntentFilter("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED");

        	cacheFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.LOADED");
        	cacheFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADING");
        	cacheFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE");
        	cacheFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE");
        	cacheFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.DELETED");
        	cacheFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.CANCELLED");
        	cacheFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.ERROR");
        	cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	
        	cacheReceiver = new AudioCacheServiceReceiver();
        	
        	if (cacheReceiver != null)
        	{
        		localBroadcast.registerReceiver(cacheReceiver, cacheFilter);
        	}
        }

        // Brings the seek bar and buttons up to date right away. If the service connects later,
        // onServiceConnected refreshes them again.
        updateSeekBar();
    }
   
    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
    	return "Podcast Episode";
    }

    @Override
    protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast_1586767175_1aa7c4cc60_activity_title);
	}
	
	@Override
	public void onNewIntent(Intent intent)
	{
		// Keeps the new intent so later getIntent calls see it. The manager's current playlist is
		// taken when present, and the requested track is shown.
		if (intent != null)
		{
			setIntent(intent);

			Playlist currentPlaylist = Podcast_1586767175_1aa7c4cc60_PlaylistManager.getCurrentPlaylist();
			
			if (currentPlaylist != null)
			{
				playlist = currentPlaylist;
			}
			
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			
			if (index != -1)
			{
				loadTrack(index);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
	    super.onSaveInstanceState(savedInstanceState);

	    // Save current track
	    savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
    @Override
    public String[] getParentClassNamesArray()
    {
    	// Parent activity class names come from a string array resource.
    	return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Handles the long-press menu entries. Download, cancel, delete, stop, rewind and pause return
     * at once. Stream and play break out of the switch and finish after the analytics title call.
     */
    @Override
	public boolean onContextItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
	    	case AUDIO_DOWNLOAD_AS_ID:
	    		if (cacheService != null)
	    		{
		    		// With the cache unbound, the branch below sends the same request as a start
		    		// intent instead.
		    		cacheService.download(getCurrentUri(), false);
	    		}
	    		else
	    		{
		            Intent playIntent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					playIntent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentUri());
		            playIntent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", false);
			        startService(playIntent);
	    		}
	    		
				return true;
				
	    	case AUDIO_PLAY_DOWNLOADED_ID:
	    		if (playlist != null)
	    		{
		    		AudioItem audioItem = playlist.getItem(trackIndex);
		        	
		        	if (audioItem != null)
	    			{
		        		// A fresh request code keeps this pending intent from matching an earlier
		        		// one, which would otherwise be reused in its place.
		        		int requestCode = IdGenerator.next();
		        		// The cache starts this pending intent to play the track once the download
		        		// completes.
		        		PendingIntent playIntent = Podcast_1586767175_1aa7c4cc60.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);

		        		if (cacheService != null)
						{
			        		cacheService.download(getCurrentUri(), false, true, playIntent);
						}
		        		else
		        		{
				            Intent downloadIntent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentUri());
				            downloadIntent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", true);
				            downloadIntent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY_INTENT", playIntent);
				            startService(downloadIntent);
		        		}
		        		
		        		break;
	    			}
	    		}
	    		
				return true;
				
	    	case AUDIO_CANCEL_DOWNLOAD:
	    		if (cacheService != null)
	    		{
		    		cacheService.cancelDownload(getCurrentUri());
	    		}
	    		
	    		return true;

	    	case AUDIO_STREAM_ID:
	    		playWithMode(PlayerType.STREAM);
	    		break;
	    		
	    	case AUDIO_PLAY_ID:
	    		playWithMode(playMode);
	    		break;
	    		
	    	case AUDIO_STOP_ID:
	    		// Stop is sent only while the service plays this playlist, whichever track is
	    		// current.
	    		if (isPlaylistActive())
	    		{
	    		   	Intent playIntent = new Intent("com.belrelia.audiobook.audio.action.STOP", null, getApplicationContext(), AudioService.class);
	            	startService(playIntent);
	    		}
	    		
	    		return true;

	    	case AUDIO_REWIND_ID:
	    		// Rewind here seeks whenever the service plays this playlist, and resets the
	    		// stored progress of the playlist's current item. The options menu rewind requires
	    		// this very track instead.
	    		if (isPlaylistActive())
	    		{
	    			audioService.seekTo(0);
	    			
	    	        if (cacheService != null && playlist != null)
	    	        {
	             		AudioItem audioItem = playlist.getCurrentItem();
	             		
	             		if (audioItem != null)
             			{
    						cacheService.setProgress(audioItem.uri, 0);
             			}
	    	        }
	    			
	    			// The bar and label reset only when the shown track is the one rewound.
	    			if (getSeekBar() != null && isPlayingThisTrack())
	    			{
	    				seekBar.setProgress(0);
	            	    setCurrentTime("0:00");
	    			}
	    		}
	    		
	    		return true;

	    	case AUDIO_PAUSE_ID:
	    		if (isPlayingThisTrack())
	    		{
	    			pausePlayback();
	    		}
	    		
	    		return true;
	    		
	    	case AUDIO_DELETE_ID:
	    		if (cacheService != null)
	    		{
		    		cacheService.deleteCache(getCurrentUri());
		    	}
		    	else
		    	{
		    		Intent deleteIntent = new Intent("com.belrelia.audiobook.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		    		deleteIntent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentUri());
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
     * Handles the options menu. Preferences and share build an intent that is started after the
     * switch, and unknown ids go to the base class.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent = null;
        boolean handled = true;
		
        switch (item.getItemId())
        {
	    	case R.id.rewind:
	    		// Rewind acts only when the service is on the shown track.
	    		if (isPlayingThisTrack())
	    		{
	    			audioService.seekTo(0);
	    			
	    	        if (cacheService != null && playlist != null)
	    	        {
	             		AudioItem audioItem = playlist.getCurrentItem();
	             		
	             		if (audioItem != null)
             			{
    						cacheService.setProgress(audioItem.uri, 0);
             			}
	    	        }
	    			
	    			if (getSeekBar() != null && isPlayingThisTrack())
	    			{
	    				seekBar.setProgress(0);
		            	setCurrentTime("0:00");
	    			}
	    		}
	    		
	    		break;

	    	case R.id.stop:
	    		if (isPlaylistActive())
	    		{
	    			Intent audioIntent = new Intent("com.belrelia.audiobook.audio.action.STOP", null, getApplicationContext(), AudioService.class);
		            startService(audioIntent);
	    		}
	    		
	    		break;

	    	case R.id.download:
	    		if (cacheService != null)
	    		{
		    		cacheService.download(getCurrentUri(), false);
		    	}
		    	else
		    	{
		    		Intent playIntent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					playIntent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentUri());
			        playIntent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", false);
			        startService(playIntent);
		    	}
		    		
				break;
			    			    				
	    	case R.id.cancel_download:
	    		if (cacheService != null)
	    		{
		    		cacheService.cancelDownload(getCurrentUri());
	    		}
	    		
	    		break;
	    				
	    	case R.id.delete:
	    		if (cacheService != null)
	    		{
		    		cacheService.deleteCache(getCurrentUri());
		    	}
		    	else
		    	{
		    		Intent deleteIntent = new Intent("com.belrelia.audiobook.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		    		deleteIntent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentUri());
		        	startService(deleteIntent);
		    	}
	    		
	    		break;
	    				
	    	case R.id.goto_current_track:
	    		if (playlist != null)
	    		{
	    			int index = playlist.getCurrentIndex();
	    			
	    			if (index != -1)
	    			{
	    				// Shows the track the playlist is currently on, or a toast when there is
	    				// none.
	    				loadTrack(index);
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
					
				break;
				
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				break;
				
			case R.id.share:
    			intent = new Intent(Intent.ACTION_SEND);
    			intent.setType("text/plain");

    			// The screen title is the subject only when there is no playlist. With a playlist,
    			// it is replaced by the share text built below.
    			String subject = getTitle().toString();
    			
    			if (playlist != null)
    			{
    				String shareText = "";
    				AudioItem audioItem = playlist.getItem(trackIndex);
    				
    				if (audioItem != null)
    				{
        	    		String title = audioItem.title;
        	    		String artist = audioItem.artist;
        	    		String album = audioItem.album;
        	    		String date = audioItem.date;
        	    		
        	    		boolean hasArtist = artist != null && artist.length() > 0;
        	    		boolean hasAlbum = album != null && album.length() > 0;
        	    		boolean hasDate = date != null && date.length() > 0;
        	    		
        	    		// Details follow the title in parentheses, in the order artist, album,
        	    		// date. For example, title "T" with artist "A", album "B" and a parseable
        	    		// date gives "T (A, B, date)", while an item with only a date gives "T
        	    		// (date)".
        	    		if (hasArtist || hasAlbum || hasDate)
        	    		{
        	    			String details = title + " (";
        	    			
        	    			if (hasArtist)
        	    			{
        	    				details += artist;
        	    				
        	    				if (hasAlbum)
        	    				{
        	    					details += ", " + album;
        	    				}
        	    				
        	    				if (hasDate)
        		    			{
        		    				Date parsedDate = DateParser.parse(date);
        		    				
        		    				if (parsedDate != null)
        	    	    			{
        		    					details += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
        		    				}
        		    			}
        	    			}
        	    			else if (hasAlbum)
        	    			{
        	    				details += album;
        	    				
        	    				if (hasDate)
        		    			{
        		    				Date parsedDate = DateParser.parse(date);
        		    				
        		    				if (parsedDate != null)
        	    	    			{
        		    					details += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
        		    				}
        		    			}
        	    			}
        	    			else if (hasDate)
        	    			{
	        		    		Date parsedDate = DateParser.parse(date);
	        		    				
	        		    		if (parsedDate != null)
	        	    	    	{
	        		    			details += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
	        		    		}
        		    		}
        	    			
        		    		title = details + ")";
        	    		}
        	    		
    					// The shared text is the title, a space, then the item's URI. When the
    					// item is missing, it stays "".
    					shareText = title + " " + audioItem.uri;
    				}
    				
    				subject = shareText;
    			}

    			// The subject is placed into the listening_to template.
    			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, subject));
    			break;
				
			default:
        		handled = super.onOptionsItemSelected(item);
        }
        
        if (intent != null)
        {
    		startActivity(intent);
        }
        
        return handled;
	}
    
    /**
     * Shows the item at index and makes it the shown track. It fills the title, track count, date,
     * description and artist section, then cache status, duration and saved progress, and finally
     * syncs menus and buttons with the service. An index with no item leaves everything unchanged.
     */
    private void loadTrack(final int index)
    {
    	if (playlist == null)
    	{
    		return;
    	}
    	
		AudioItem currentItem = playlist.getItem(index);
		
		if (currentItem == null)
		{
			return;
		}
		
	    // trackIndex changes only after the item is found, so a failed load keeps the previous
	    // track.
	    trackIndex = index;
	    
	    final String title = currentItem.title;
		final String description = currentItem.description;
	    
		String dateString = "";
		
	    if (currentItem.date != null && currentItem.date.length() > 0)
	    {
	    	Date date = DateParser.parse(currentItem.date);
	    	Date now = new Date();
	    	
	    	if (date != null)
	    	{
				// A parseable date is shown relative to now, abbreviated. An unparseable one is
				// shown as the raw string.
				dateString = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
	    	}
	    	else
	    	{
				dateString = currentItem.date;
	    	}
	    }
		
		TextView textView = (TextView)findViewById(R.id.title_text);
		
		if (textView != null)
		{
			textView.setText(title);
		}
		
		textView = (TextView)findViewById(R.id.track_text);

		if (trackIndex != -1 && playlist != null)
		{
			// The count is one-based. For example, index 0 in a playlist of 12 displays 1 and 12.
			String trackString = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
		
			if (textView != null)
			{
				textView.setText(trackString);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else if (textView != null)
		{
			textView.setVisibility(View.GONE);
		}
		
		textView = (TextView)findViewById(R.id.date_text);

		if (dateString != null && dateString.length() > 0)
		{
			if (textView != null)
			{
				textView.setText(dateString);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else if (textView != null)
		{
			textView.setVisibility(View.GONE);
		}

		TextView descriptionText = (TextView)findViewById(R.id.description_text);
		
		if (descriptionText != null)
		{
			if (description != null)
			{
				descriptionText.setText(description);
			}
			else
			{
				// A null description shows a placeholder instead of leaving the previous track's
				// text.
				descriptionText.setText(getString(R.string.no_description));
			}
		}

		TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
		View artistUnderline = findViewById(R.id.artist_line);
		TextView artistText = (TextView)findViewById(R.id.artist_text);
		
		String artist = "";
		
		// artist is always empty here, so the artist section is always hidden.
		if (artist.length() > 0)
		{
			if (artistHeading != null)
			{
				artistHeading.setVisibility(View.VISIBLE);
			}
			
			if (artistUnderline != null)
			{
				artistUnderline.setVisibility(View.VISIBLE);
			}
			
			if (artistText != null)
			{
				artistText.setText(artist);
				artistText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (artistHeading != null)
			{
				artistHeading.setVisibility(View.GONE);
			}
			
			if (artistUnderline != null)
			{
				artistUnderline.setVisibility(View.GONE);
			}
			
			if (artistText != null)
			{
				artistText.setVisibility(View.GONE);
			}
		}
		
		refreshCacheStatus(currentItem.uri);
		
		// The progress bar is kept only while this item is downloading.
		CacheStatus cacheStatus = getCacheState(currentItem.uri);
		
		if (cacheStatus != CacheStatus.DOWNLOADING)
		{
			hideDownloadProgress();
		}

		// Set seekbar duration
		
		int duration = currentItem.duration;
		
		if (duration > 0)
		{
			setTotalTime(TimeFormatter.formatSeconds(duration));
			
			if (getSeekBar() != null)
			{
				// duration is in seconds, going by formatSeconds, and the bar works in thousandths
				// of that. For example, 90 gives a maximum of 90000. A duration of 0 or less
				// leaves the previous total and maximum.
				seekBar.setMax(duration * 1000);
			}
		}
		// Restore progress from cache and set to where playback stopped
		restoreProgress(currentItem.uri);
		
		// The menus are recomputed for the new track.
		updateGotoMenuItem();
		updateDownloadMenuItems();
		// Runs last so the live service state overrides the cached progress restored above when
		// the service is on this track.
		syncWithService();

        getActivityTitleForAnalytics();
        new StringBuilder("Podcast (").append(AppUtils.getActivityName(this, analyticsId)).append(")");
    }

    /**
     * Returns NONE while the cache is unbound.
     */
    private CacheStatus getCacheState(String uri)
    {
    	if (cacheService != null)
    	{
    		return cacheService.getStatus(uri);
    	}
		
		return CacheStatus.NONE;
	}
}
