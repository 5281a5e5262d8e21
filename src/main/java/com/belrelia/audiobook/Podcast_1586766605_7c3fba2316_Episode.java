/*
 * Shows one episode of a podcast playlist and lets the user play, pause, stop, rewind, download,
 * cancel or delete it. onStart fetches the playlist, shows the track at trackIndex, binds the
 * playback and cache services and registers three local broadcast receivers. onStop saves the
 * cache, unbinds both services and unregisters the receivers. Service references stay null until
 * their connection callbacks run, so each helper checks them first. Most broadcasts are matched to
 * this screen by comparing their file uri with getCurrentFileUri. The status line, seek bar,
 * play/pause buttons and download menu items are then redrawn from the combined playback and cache
 * state.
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

	public class Podcast_1586766605_7c3fba2316_Episode extends AndromoActivity 
	{
		
		/**
		 * Stays -1 until onCreate looks up the id of the podcast list activity; it is used only
		 * when building the analytics title in showTrack.
		 */
		int sourceId = -1;
		/**
		 * Index into playlist of the episode on screen, or -1 when none is shown. showTrack
		 * changes it only when the playlist has an item at the new index. onSaveInstanceState
		 * stores it under "Track" and onCreate reads it back.
		 */
		private int trackIndex = -1;
		/**
		 * False here, so onCreateOptionsMenu removes the share item instead of promoting it to the
		 * toolbar.
		 */
		private boolean showShareAction = false;
		/**
		 * Gates the download, download-and-play and cancel entries in both the context menu and
		 * onPrepareOptionsMenu; when false those items stay hidden.
		 */
		private static boolean downloadEnabled = true;
		/**
		 * Mode used by the play button and context item 15. It starts as STREAM and is replaced
		 * from PodcastPreferences on every onStart.
		 */
		private PlayerType playbackMode = PlayerType.STREAM;
		/**
		 * Set in onServiceConnected and cleared in onServiceDisconnected and onStop, so it is null
		 * whenever the playback service is not bound.
		 */
		private AudioService audioService;
		private boolean audioServiceBound;
		/**
		 * Set before bindService so a second onStart or a play request does not bind again while
		 * the first connection is pending; onStop clears it together with audioServiceBound.
		 */
		private boolean audioServiceConnecting;
		private Playlist playlist;
		/**
		 * The view fields below are looked up lazily with findViewById on first use and cached.
		 * onStop nulls statusText and seekBar so the next start finds them again.
		 */
		private View buttonsView;
		private ImageButton playButton;
		private ImageButton pauseButton;
		private TextView statusText;
		private ProgressBar downloadProgress;
		private TextView totalTimeText;
		private TextView currentTimeText;
		private SeekBar seekBar;
		/**
		 * Used only to post the delayed status restore after a cached file is deleted.
		 */
		private final Handler handler = new Handler();
		/**
		 * The four menu items stay null until onCreateOptionsMenu runs; every method that toggles
		 * them skips a null item.
		 */
		private MenuItem gotoCurrentTrackItem;
		private MenuItem deleteItem;
		private MenuItem cancelDownloadItem;
		private MenuItem downloadItem;
		private static ParentActivityChecker navigationHelper = new ParentActivityChecker();
		/**
		 * Set by the cache service connection; null before it connects and after onStop.
		 */
		private AudioCacheService audioCacheService;
		/**
		 * Flipped on each blink tick to decide whether the current-time text is shown or hidden
		 * next.
		 */
		private boolean blinkVisible;
		/**
		 * Set when onStart starts and binds the cache service, so a repeat onStart does not bind
		 * it twice before it connects.
		 */
		private boolean cacheServiceStarting;
		private boolean cacheServiceBound;
		private int swatchColor;
		/**
		 * Colour applied to the play/pause icons and time, status, track and date texts.
		 * applyToolbarColor replaces it with the given or themed text colour.
		 */
		private int tintColor = 0xdfffffff;
		private LocalBroadcastManager broadcastManager;
		/**
		 * Each receiver field is non-null exactly while it is registered with broadcastManager.
		 * onStart registers it only if null and onStop unregisters it and nulls it again.
		 */
		private AudioServiceReceiver audioServiceReceiver;
		private AudioCacheServiceReceiver audioCacheReceiver;
		private FileDownloaderReceiver fileDownloaderReceiver;
		
		
		/**
		 * Reacts to file-downloader progress, cancel and error broadcasts for the episode on
		 * screen. It updates the status text, progress bar and download menu items.
		 */
		public class FileDownloaderReceiver extends BroadcastReceiver 
		{
			
			
			@Override
			public void onReceive(Context context, Intent intent) 
			{
				String action = intent.getAction();					
				
				// Each branch first compares the broadcast's FROM_URI with the uri of the shown
				// track. A null or empty uri is rejected, so broadcasts for other episodes and the
				// "" returned with no track change nothing.
				if("com.belrelia.audiobook.FileDownloader.broadcast.PROGRESS".equals(action)) 
				{							
					
					String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
						
					if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) 
					{
					
						long progress = intent.getLongExtra("com.belrelia.audiobook.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.belrelia.audiobook.extra.TOTAL_BYTES", 0);
												
						// A positive total means the size is known, so both text and bar show
						// progress out of the total. With total 0 only the byte count so far is
						// shown and the bar is left as it was.
						if(total > 0) 
						{
							setStatusText(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
							// Both byte counts go through the same TimeFormatter.toProgressUnits
							// conversion so the bar's max and progress stay in matching units. The
							// bar hides itself once progress reaches total.
							updateDownloadProgressBar(TimeFormatter.toProgressUnits(progress), TimeFormatter.toProgressUnits(total));
						} 
						else 
						{
							setStatusText(TimeFormatter.formatByteCount(context, progress, context.getString(R.string.downloading_x_bytesize)));
						}
						
						// Download state may have moved, for example from queued to downloading,
						// so the download, cancel and delete items are recomputed.
						updateDownloadMenuItems();
					}
						
				} 
				else if("com.belrelia.audiobook.FileDownloader.broadcast.CANCELLED".equals(action)) 
				{
				
					String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
						
					if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) 
					{
										
						showCacheStatus(CacheStatus.CANCELLED);
						hideDownloadProgress();
						updateDownloadMenuItems();
					}
						
				} 
				else if("com.belrelia.audiobook.FileDownloader.broadcast.ERROR".equals(action)) 
				{
	
					String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
						
					if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) 
					{
										
						String errorMessage = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");
						
						// Prefers the error text sent with the broadcast; without one the generic
						// ERROR label is shown.
						if(errorMessage != null && errorMessage.length() > 0) 
						{
							setStatusText(context.getString(R.string.error_message, errorMessage));	
						} 
						else 
						{
							showCacheStatus(CacheStatus.ERROR);
						}
						
						hideDownloadProgress();
						updateDownloadMenuItems();
					}
						
				}					
								
			}
			
		}
		
		
		/**
		 * Handles cache-service broadcasts about downloads, deletions, status changes and
		 * cache-file loads. Most branches act only when the broadcast's uri is the episode on
		 * screen.
		 */
		public class AudioCacheServiceReceiver extends BroadcastReceiver 
		{

			
			@Override
			public void onReceive(Context context, Intent intent) 
			{
				
				String action = intent.getAction();
				
				if("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADING".equals(action)) 
				{
					
					String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
					
					if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) 
					{
																
						// A download starting changes which of download and cancel should be
						// visible.
						updateDownloadMenuItems();	
					}

										
				} 
				else if("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) 
				{

					String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");						
					
					if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) 
					{
										
						hideDownloadProgress();
						
						updateDownloadMenuItems();

						showCacheStatus(CacheStatus.DOWNLOADED);
						
						// Persists DOWNLOADED for this uri. If the service is playing or paused on
						// this track, the live position is saved together with the status.
						updateCacheState(fromUri, CacheStatus.DOWNLOADED);						
					}
		
				} 
				else if("com.belrelia.audiobook.AudioCache.broadcast.DELETED".equals(action)) 
				{

					String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");						
					
					if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) 
					{
													
						// The "deleted" text is shown at once. After 4500 ms the posted task
						// replaces it with the real state.
						setStatusText(context.getString(R.string.status_deleted));
						
						if(handler != null) 
						{
							handler.postDelayed(new Runnable() 
							{		
														
								@Override
								public void run() 
								{
									
									// Order of preference for the restored status: playing, then
									// paused, then whatever the cache service reports for the
									// file. If neither service is available the "deleted" text
									// stays.
									if(audioService != null) 
									{
										
										if(audioService.isPlaying()) 
										{
											showCacheStatus(CacheStatus.PLAYING);
										} 
										else if(audioService.isPaused()) 
										{
											showCacheStatus(CacheStatus.PAUSED);
										} 
										else if(audioCacheService != null) 
										{
											showCacheStatus(audioCacheService.getStatus(getCurrentFileUri()));
										}
										
									} 
									else if(audioCacheService != null) 
									{
										showCacheStatus(audioCacheService.getStatus(getCurrentFileUri()));
									}
									
									// Deleting the file makes the download item available again
									// and hides delete, so the menu is recomputed after the status
									// restore.
									updateDownloadMenuItems();
								}
								
							}, 4500);
						}
						
						Toast.makeText(Podcast_1586766605_7c3fba2316_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();						
		
					}
		
				} 
				else if("com.belrelia.audiobook.AudioCache.broadcast.CANCELLED".equals(action)) 
				{

					String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");						
					
					if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) 
					{
													
						showCacheStatus(CacheStatus.CANCELLED);
										
						updateDownloadMenuItems();																
					}
		
				} 					
				else if("com.belrelia.audiobook.AudioCache.broadcast.ERROR".equals(action)) 
				{

					String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");						
					
					if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) 
					{
													
						String errorMessage = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");
						
						if(errorMessage != null && errorMessage.length() > 0) 
						{
							setStatusText(context.getString(R.string.error_message, errorMessage));
						} 
						else 
						{
							showCacheStatus(CacheStatus.ERROR);
						}
											
						updateDownloadMenuItems();																
					}
	
				} 
				else if("com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE".equals(action)) 
				{
	
					// STATUS_CHANGE carries the file under the FILE extra rather than FROM_URI.
					String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FILE");						
									
					if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) 
					{
													
						String status = intent.getStringExtra("com.belrelia.audiobook.extra.STATUS");
						
						if(status != null) 
						{
							// The extra must name a CacheStatus constant exactly; Enum.valueOf
							// throws IllegalArgumentException for any other string.
							CacheStatus cacheStatus = CacheStatus.valueOf(status);
									
							showCacheStatus(cacheStatus);
														
							updateDownloadMenuItems();
						}
													
					}
	
				} 
				else if("com.belrelia.audiobook.AudioCache.broadcast.LOADED".equals(action)) 
				{	
					
					// a cache file was loaded, so the download menu items may change
					String filename = intent.getStringExtra("com.belrelia.audiobook.extra.FILENAME");
					
					if(filename != null) 
					{
	
						// Only these two cache files affect this screen. They are the same names
						// passed to mergeAndDelete and selectCache when the cache service
						// connects.
						if(filename.equals("audio_cache.dat") || filename.equals("Podcast_1586766605_7c3fba2316_cache.dat")) 
						{
							updateDownloadMenuItems();
						}
						
					}
					
				}									
								
			}
			
		}		
		
		
		
		/**
		 * Reacts to playback-service broadcasts: state, position, track changes and errors. The
		 * play/pause buttons, seek bar, status text and goto-track item are kept in step with the
		 * service.
		 */
		public class AudioServiceReceiver extends BroadcastReceiver 
		{

			
			@Override
			public void onReceive(Context context, Intent intent) 
			{
				
				String action = intent.getAction();
								
				if("com.belrelia.audiobook.broadcast.STATE_CHANGED".equals(action)) 
				{
										
					String state = intent.getStringExtra("com.belrelia.audiobook.extra.STATE");
					int playerType = intent.getIntExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 0);
					AudioItem currentItem = intent.getParcelableExtra("com.belrelia.audiobook.extra.CURRENT_ITEM");
					
					// The new state applies only when the broadcast is for player type 2, the
					// value this screen sends when binding and playing. The playlist's current
					// index must also be the shown track and the broadcast item must match the
					// playlist's current item. Any other state change means the service is busy
					// elsewhere, so the screen drops back to its idle look with the stored
					// position.
					if(playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem())) 
					{
					
						// The STATE extra must name a PlaybackState constant for valueOf to
						// succeed.
						updatePlaybackState(PlaybackState.valueOf(state));
					
						if(PlaybackState.valueOf(state) == PlaybackState.Playing) 
						{
							// Playing may start on a track other than the shown one, so the
							// goto-current-track item is re-evaluated.
							updateGotoTrackItem();
						}
						
					}
					else 
					{
						
						resetProgress();
						restoreCachedPosition(getCurrentFileUri());
						updatePlayPauseVisibility(false);
						stopBlinking();
						
					}
							
				} 
				else if("com.belrelia.audiobook.broadcast.POSITION_CHANGED".equals(action)) 
				{
									
					String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FILE");
						
					if(isCurrentFile(fromUri)) 
					{
										
						// Positions share the seek bar's units. showTrack sizes the bar as
						// duration seconds times 1000, so these are milliseconds.
						int position = intent.getIntExtra("com.belrelia.audiobook.extra.SEEK_POSITION", 0);
						
						if(getSeekBar() != null) 
						{
							seekBar.setProgress(position);
							setCurrentTimeText(TimeFormatter.formatTime(position));
						}
							
						if(audioCacheService != null) 
						{
							// Storing each position lets restoreCachedPosition put the bar back
							// where playback left off when the episode is reopened.
							audioCacheService.setProgress(fromUri, position);
						}
							
					}
										
				} 
				else if("com.belrelia.audiobook.broadcast.TRACK_CHANGED".equals(action)) 
				{
				
					// This local shadows the field and is compared with it through the outer this.
					int trackIndex = intent.getIntExtra("com.belrelia.audiobook.extra.TRACK_INDEX", -1);
						
					// Follows the service to its new track only when the service is playing this
					// screen's playlist and the track actually differs.
					if(isPlaylistLoaded() && trackIndex != Podcast_1586766605_7c3fba2316_Episode.this.trackIndex) 
					{
										
						showTrack(trackIndex);
					}
										
				} 
				else if("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) 
				{
									
					// The now-playing text is not shown on this screen.
					
				} 
				else if("com.belrelia.audiobook.broadcast.ERROR".equals(action)) 
				{
									
					// A playback error is shown only while the service is still bound.
					if(audioService != null) 
					{
										
						showCacheStatus(CacheStatus.ERROR);
					}
										
				}
				
				
			}
			
		}
		

		/**
		 * Returns the cache service's status for the uri when it has one, otherwise the fallback.
		 * For example, playing a downloaded file shows DOWNLOADED instead of PLAYING. A file the
		 * cache has never seen returns NONE, so PLAYING is shown.
		 */
		private CacheStatus resolveCacheState(String fromUri, CacheStatus state) 
		{
			
			CacheStatus cacheState = CacheStatus.NONE;
					
			if(audioCacheService != null) 
			{
				cacheState = audioCacheService.getStatus(fromUri);
			}
			
			if(cacheState != CacheStatus.NONE) 
			{
				state = cacheState;
					
			}
			
			return state;
		}
		
		
		/**
		 * A textColor of -1 means use the toolbar theme's text colour. If the theme attribute is
		 * missing, tintColor keeps its previous value. Any other value is used as given. The
		 * colour then goes to both icons and five text views that exist in the layout.
		 */
		private void applyToolbarColor(int textColor) 
		{
			
			if(textColor == -1) 
			{
				
				int toolbarThemeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
				
				if(toolbarThemeResId != 0) 
				{
					textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
					
					tintColor = textColor;
				}
				
			} 
			else 
			{
				tintColor = textColor;
			}
			

			
			ImageView image = (ImageView) findViewById(R.id.play);
			
			if(image != null) 			
			{
				// SRC_IN keeps the icon's shape but replaces its colour with the tint.
				image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
			}
			
			image = (ImageView) findViewById(R.id.pause);
			
			if(image != null) 
			{
				image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
			}
			
			TextView textView = (TextView) findViewById(R.id.time_current);
			
			if(textView != null) 
			{
				textView.setTextColor(tintColor);
			}
			
			textView = (TextView) findViewById(R.id.status_text);
			
			if(textView != null) 
			{
				textView.setTextColor(tintColor);
			}
			
			textView = (TextView) findViewById(R.id.time_total);
			
			if(textView != null) 
			{
				textView.setTextColor(tintColor);
			}
			
			textView = (TextView) findViewById(R.id.track_text);
			
			if(textView != null) 
			{
				textView.setTextColor(tintColor);			
			}
			
			textView = (TextView) findViewById(R.id.date_text);
			
			if(textView != null) 
			{
				textView.setTextColor(tintColor);
			}
			
		}
		
		
		/**
		 * startService is always sent so the command is delivered and the service outlives the
		 * binding. It binds only if not already bound; when bound, no onServiceConnected will
		 * follow, so the seek bar is refreshed here instead.
		 */
		private void startAndBindAudioService(Intent intent) 
		{
			
			startService(intent);
			
			if(! audioServiceBound) 
			{

				audioServiceConnecting = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);						
									
			} 
			else 
			{			
				updateSeekBar();
			}
			
		}
		
		
		/**
		 * Several context-menu branches can add the same id, such as Play in two places. This
		 * helper adds an entry only if no item with that id exists yet. Group and order are left
		 * as NONE.
		 */
		private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int titleResId) 
		{

			MenuItem menuItem = menu.findItem(itemId);
			
			if(menuItem == null) 
			{

				menu.add(ContextMenu.NONE, itemId, ContextMenu.NONE, titleResId);

			}
			
		}
		

		
		/**
		 * STOPPED and READY clear the status line instead of showing a label. Every other status
		 * shows its own label text.
		 */
		private void showCacheStatus(CacheStatus state) 
		{
			
			if(statusText == null) 
			{
				statusText = (TextView) findViewById(R.id.status_text);
			}
			
			if(statusText != null) 
			{							
				
				if(state == CacheStatus.STOPPED || state == CacheStatus.READY) 
				{
					statusText.setText("");
				} 
				else 
				{
					statusText.setText(state.getLabel(this));
				}				
				
			}
			
		}

		
		
		private void updateDownloadProgressBar(int progress, int total) 
		{
						
			if(downloadProgress == null) 
			{
				downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
			}
			
			if(downloadProgress != null) 
			{
				// The max is set before the progress so the new progress is not clamped to a
				// smaller old max.
				downloadProgress.setMax(total);
				downloadProgress.setProgress(progress);
							
				// The bar is visible only while unfinished. Progress 40 of 100 shows it; 100 of
				// 100 hides it.
				downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);			
			}			
			
		}
		
		
		/**
		 * Maps a playback state from a broadcast onto the buttons, blink, seek bar and status
		 * line. Playing and Stopped defer to the cache status when there is one. Paused always
		 * shows PAUSED and starts the blink. Preparing and any other state return before
		 * showCacheStatus, leaving the status line as it was.
		 */
		private void updatePlaybackState(PlaybackState playbackState) 
		{
			
			CacheStatus state;

			updatePlayPauseVisibility(playbackState == PlaybackState.Playing);
			
			if(playbackState == PlaybackState.Playing) 
			{

				// Playing needs the seek bar synced to the service and the position polling
				// started.
				updateSeekBar();
				stopBlinking();

				state = resolveCacheState(getCurrentFileUri(), CacheStatus.PLAYING);										

			} 
			else if(playbackState == PlaybackState.Paused) 
			{
				
				startBlinking();

				state = CacheStatus.PAUSED;
				
			} 
			else if(playbackState == PlaybackState.Stopped) 
			{
				
				resetProgress();
				stopBlinking();
				
				state = resolveCacheState(getCurrentFileUri(), CacheStatus.STOPPED);						
				
			} 
			else if(playbackState == PlaybackState.Preparing) 
			{
				
				stopBlinking();
				
				if(playlist != null) 
				{
					
					// Buffering text is shown only for remote items that are not already
					// downloaded, since a local or cached file needs no network wait.
					AudioItem audioItem = playlist.getItem(trackIndex);
					
					if(audioItem != null) 
					{
						
						if(audioItem.isRemote()) 
						{
							
							if(audioCacheService == null || ! audioCacheService.isDownloaded(audioItem.uri)) 
							{
								setStatusText(getString(R.string.buffering));
							}
							
						}						
						
					}
					
				}
				
				return;
			} 
			else 
			{					
				return;
			}	
				
			showCacheStatus(state);			

		}
		
		
		/**
		 * Shows exactly one of play and pause. The surrounding buttons view gets the matching
		 * listener, so tapping anywhere in it toggles playback.
		 */
		private void updatePlayPauseVisibility(boolean playing) 
		{
			
			if(playButton == null) 
			{
				playButton = (ImageButton) findViewById(R.id.play);
			}
			
			if(pauseButton == null) 
			{
				pauseButton = (ImageButton) findViewById(R.id.pause);
			}
			
			if(buttonsView == null) 
			{
				buttonsView = findViewById(R.id.buttons);
			}
			
			if(buttonsView != null) 
			{				
				buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
			}
			
			if(playButton != null) 
			{
				playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
			}
			
			if(pauseButton != null) 
			{
				pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
			}
			
		}
		

		
		/**
		 * False while the cache service is unbound. Otherwise a file may be downloaded unless it
		 * is already queued, downloading, downloaded or playing; states such as NONE, CANCELLED or
		 * ERROR allow it.
		 */
		private boolean isDownloadable(String fromUri) 
		{
			
			if(audioCacheService == null) 
			{
				return false;
			}
			
			CacheStatus cacheState = audioCacheService.getStatus(fromUri);
					
			return (cacheState != CacheStatus.QUEUED && cacheState != CacheStatus.DOWNLOADING && cacheState != CacheStatus.DOWNLOADED && cacheState != CacheStatus.PLAYING);
			
		}
		
		
		/**
		 * Makes the given index the shown episode and redraws everything for it. An index with no
		 * playlist item leaves trackIndex and the screen unchanged. Title, track position, date,
		 * description, cache status, seek bar, menu items and playback state are all refreshed
		 * from the item and both services.
		 */
		private void showTrack(int trackIndex) 
		{
		
			if(playlist != null) 
			{
				
				AudioItem audioItem = playlist.getItem(trackIndex);
				
				if(audioItem != null) 
				{
					
					this.trackIndex = trackIndex;
										
					String title = audioItem.title;
					String description = audioItem.description;					
										
					String releaseDate = "";
					
					// A parsable date is shown as an abbreviated relative span measured in minutes
					// or more against now, such as "2 days ago". An unparsable date is shown as
					// the raw string. A missing date hides the date view.
					if(audioItem.date != null && audioItem.date.length() > 0) 
					{
						Date date = DateParser.parse(audioItem.date);
						Date now = new Date();
						
						if(date != null) 
						{
							int flags = 0;
							flags |= DateUtils.FORMAT_ABBREV_RELATIVE;
							flags |= DateUtils.FORMAT_ABBREV_MONTH;						
							
							releaseDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, flags).toString();
						}
						else 
						{
							releaseDate = audioItem.date;							
						}
						
					}
										
					TextView titleTextView = (TextView) findViewById(R.id.title_text);
							
					if(titleTextView != null) 
					{
						titleTextView.setText(title);
					}
			
					TextView trackTextView = (TextView) findViewById(R.id.track_text);
					
					if(this.trackIndex != -1 && playlist != null) 
					{
																				
						// Shown one-based against the playlist size: index 0 of a 12-item list
						// reads as "1 of 12".
						String trackText = getString(R.string.x_of_y, Integer.valueOf(this.trackIndex + 1), Integer.valueOf(playlist.size()));
						
						if(trackTextView != null) 
						{
							trackTextView.setText(trackText);
							trackTextView.setVisibility(View.VISIBLE);
						}
						
					} 
					else 
					{
						
						if(trackTextView != null) 
						{
							trackTextView.setVisibility(View.GONE);
						}
						
					}
					
					TextView dateTextView = (TextView) findViewById(R.id.date_text);
					
					if(releaseDate != null && releaseDate.length() > 0) 
					{
						
						if(dateTextView != null) 
						{
							dateTextView.setText(releaseDate);
							dateTextView.setVisibility(View.VISIBLE);
						}
						
					}
					else 
					{
						
						if(dateTextView != null) 
						{
							dateTextView.setVisibility(View.GONE);
						}						
						
					}
					
					TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
					
					if(descriptionTextView != null) 
					{
										
						if(description == null) 
						{
							description = getString(R.string.no_description);
						}
						
						descriptionTextView.setText(description);
					
					}
					
					// subTitle is empty here, so the artist heading, line and text are hidden
					// every time.
					String subTitle = "";
					
					TextView subtitleLabelTextView = (TextView) findViewById(R.id.artist_heading);
					View subtitleLineView = findViewById(R.id.artist_line);
					TextView subtitleTextView = (TextView) findViewById(R.id.artist_text);
					
					if(subTitle.length() > 0) 
					{
						
						if(subtitleLabelTextView != null) 
						{
							subtitleLabelTextView.setVisibility(View.VISIBLE);
						}
						
						if(subtitleLineView != null) 
						{
							subtitleLineView.setVisibility(View.VISIBLE);
						}
						
						if(subtitleTextView != null) 
						{
							
							subtitleTextView.setText(subTitle);
							subtitleTextView.setVisibility(View.VISIBLE);
						}
						
					} 
					else 
					{
						
						if(subtitleLabelTextView != null) 
						{
							subtitleLabelTextView.setVisibility(View.GONE);
						}
						
						if(subtitleLineView != null) 
						{
							subtitleLineView.setVisibility(View.GONE);
						}
						
						if(subtitleTextView != null) 
						{
							subtitleTextView.setVisibility(View.GONE);
						}
						
					}
															
					String fromUri = audioItem.uri;					
					
					refreshCacheStatus(fromUri);
						
					CacheStatus cacheState = getCacheStatus(fromUri);
								
					// The download progress bar stays only while this file is actively
					// downloading.
					if(cacheState != CacheStatus.DOWNLOADING) 
					{
						hideDownloadProgress();
					}
						
					// Restores the stored position now, so the time text is right even when the
					// item has no duration.
					restoreCachedPosition(fromUri);
									
					if(audioItem.duration > 0) 
					{
						
						int duration = audioItem.duration;						
						
						// Duration is in seconds. The bar's max becomes seconds times 1000, so a
						// 95-second item gets a max of 95000.
						setTotalTimeText(TimeFormatter.formatSeconds(duration));
						
						if(getSeekBar() != null) 
						{
							seekBar.setMax(duration * 1000);
							// Restored again after the new max is set, so a position beyond the
							// old max is not clamped.
							restoreCachedPosition(fromUri);
						}
						
					} 
							
					updateGotoTrackItem();
					updateDownloadMenuItems();	
											
					refreshPlaybackState();
					
					String activityTypeTracked = getActivityTitleForAnalytics();

					StringBuilder activityTitleTracked = new StringBuilder();					
					activityTitleTracked.append("Podcast (");
					activityTitleTracked.append(AppUtils.getActivityName(this, sourceId));
					activityTitleTracked.append(")");	
										
				}
				
			}
			
		}		
		
		
		/**
		 * True only when the service is bound and holds this screen's playlist, whatever track it
		 * is on.
		 */
		private boolean isPlaylistLoaded() 
		{
			
			return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
		}
		
		
		/**
		 * Unlike isQueuedOrDownloading, a queued file does not count here.
		 */
		private boolean isDownloading(String fromUri) 
		{
			
			if(audioCacheService == null) 
			{
				return false;
			}
			
			CacheStatus cacheState = audioCacheService.getStatus(fromUri);			
			
			return cacheState == CacheStatus.DOWNLOADING;
		}

		
		/**
		 * Compares against the playlist's own current index, not the service's.
		 */
		private boolean isCurrentTrack() 
		{
			
			return (playlist != null && playlist.getCurrentIndex() == trackIndex);
		}
		
		
		private boolean isQueuedOrDownloading(String fromUri) 
		{
			
			if(audioCacheService == null) 
			{
				return false;
			}
				
			CacheStatus cacheState = audioCacheService.getStatus(fromUri);			

			return (cacheState == CacheStatus.QUEUED || cacheState == CacheStatus.DOWNLOADING);			
		}
						

		/**
		 * Stricter than isPlaylistLoaded: the service's current track must also be the one on
		 * screen.
		 */
		private boolean isCurrentTrackActive() 
		{
			
			return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
		}
		
		
		/**
		 * An empty uri never matches, so the "" returned when no track is shown matches nothing.
		 */
		private boolean isCurrentFile(String fromUri) 
		{
			
			return (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()));
		}
		
		
		private CacheStatus getCacheStatus(String fromUri) 
		{
			
			if(audioCacheService != null) 
			{
				return audioCacheService.getStatus(fromUri);
			}
			
			return CacheStatus.NONE;
		}
		

		/**
		 * Acts only when the service is on this playlist and track. PAUSED is recorded in the
		 * cache before the pause command goes to the service as a startService intent.
		 */
		private void pausePlayback() 
		{
			
			if(audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex)) 
			{
				
				if(audioCacheService != null) 
				{					
					audioCacheService.setStatus(getCurrentFileUri(), CacheStatus.PAUSED);
				}
				
				Intent intent = new Intent("com.belrelia.audiobook.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);			
				
				startService(intent);	

			}
			
		}

		
		/**
		 * Returns the bar's position, or 0 without a seek bar. startPlayback sends it as SEEK_TO,
		 * so playback resumes where the bar stands.
		 */
		private int getSeekProgress() 
		{
			
			if(getSeekBar() != null) 
			{
				return seekBar.getProgress();
			}
			else 
			{
				return 0;
			}
			
		}
		
		
		private void setStatusText(String message) 
		{
			
			if(statusText == null) 
			{
				statusText = (TextView) findViewById(R.id.status_text);
			}
			
			if(statusText != null) 
			{
				statusText.setText(message);		
			}
			
		}
		
		
		/**
		 * Returns "" when there is no playlist or the index has no item. The receivers and
		 * isCurrentFile rely on that to match nothing.
		 */
		private String getCurrentFileUri() 
		{
			
			if(playlist != null) 
			{
				
				AudioItem audioItem = playlist.getItem(trackIndex);
				
				if(audioItem != null) 
				{
					return audioItem.uri;
				}
				
			}
			
			return "";
		}
		

		private void refreshCacheStatus(String fromUri) 
		{
			
			if(audioCacheService != null) 
			{
				showCacheStatus(audioCacheService.getStatus(fromUri));
			}
			
		}
		
		
		private void hideDownloadProgress() 
		{
						
			if(downloadProgress == null) 
			{
				downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
			}
			
			if(downloadProgress != null) 
			{
				downloadProgress.setVisibility(View.GONE);
			}			
			
		}
		
		
		/**
		 * A stored position above 0 is put on the bar and time text. 0 or less resets both to
		 * 0:00. Nothing happens without the cache service.
		 */
		private void restoreCachedPosition(String fromUri) 
		{
			
			if(audioCacheService != null) 
			{
				
				int position = audioCacheService.getProgress(fromUri);
				
				if(position > 0) 
				{
					
					if(getSeekBar() != null) 
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));	
					}
							
				}
				else
				{
					resetProgress();
				}
				
			}
			
		}
		
		
		/**
		 * Shows goto-current-track when the service plays this playlist, a track is shown and the
		 * playlist's current track is another one. The menu is invalidated only when visibility
		 * actually changes.
		 */
		private void updateGotoTrackItem() 
		{
			
			if(gotoCurrentTrackItem == null) 
			{
				return;
			}
						
			boolean playlistLoaded = isPlaylistLoaded();
			boolean currentTrack = isCurrentTrack();
			
			boolean visible = gotoCurrentTrackItem.isVisible();
			
			boolean show = false;
			
			if(audioService != null && trackIndex != -1 && playlistLoaded && ! currentTrack) 
			{
				show = true;
			}
			
			if(visible != show) 
			{
				gotoCurrentTrackItem.setVisible(show);
			
				supportInvalidateOptionsMenu();
			}
			
		}
		
		
		private void setTotalTimeText(String text) 
		{
			
			if(totalTimeText == null) 
			{
				totalTimeText = (TextView) findViewById(R.id.time_total);
			}
			
			if(totalTimeText != null) 
			{
				totalTimeText.setText(text);
			}
			
		}	
		
		
		/**
		 * Recomputes download, cancel and delete visibility. All three hide while the cache
		 * service or playlist is missing. Download needs a remote, not yet downloaded file that
		 * isDownloadable allows; cancel needs it to be downloading; delete needs it downloaded.
		 * The options menu is invalidated once, and only if any item changed.
		 */
		private void updateDownloadMenuItems() 
		{
							
			boolean menuChanged = false;
			
			if(audioCacheService == null || playlist == null) 
			{
								
				if(downloadItem != null && downloadItem.isVisible()) 
				{
					downloadItem.setVisible(false);
						
					menuChanged = true;
				}
								
				if(cancelDownloadItem != null && cancelDownloadItem.isVisible()) 
				{
					cancelDownloadItem.setVisible(false);
						
					menuChanged = true;
				}
				
				if(deleteItem != null && deleteItem.isVisible()) 
				{
					deleteItem.setVisible(false);
						
					menuChanged = true;
				}
								
			} 
			else 
			{
				
				String fromUri = getCurrentFileUri();
				
				AudioItem audioItem = playlist.getItem(trackIndex);
				
				boolean downloadable = (audioItem != null && audioItem.isRemote() && ! audioCacheService.isDownloaded(fromUri));
				
				if(downloadItem != null) 
				{
					
					boolean visible = downloadItem.isVisible();
					
					boolean show = downloadable && isDownloadable(fromUri);
					
					if(visible != show) 
					{
						
						downloadItem.setVisible(show);
						
						menuChanged = true;
					}
									
				}		
				
				if(cancelDownloadItem != null) 
				{
					
					boolean visible = cancelDownloadItem.isVisible();
					
					boolean show = downloadable && isDownloading(fromUri);
					
					if(visible != show) 
					{
						
						cancelDownloadItem.setVisible(show);
						
						menuChanged = true;
					}
										
				}
			
				
				if(deleteItem != null) 
				{
					
					boolean visible = deleteItem.isVisible();
					
					boolean show = (audioCacheService.isDownloaded(getCurrentFileUri()));
					
					if(visible != show) 
					{
						
						deleteItem.setVisible(show);
						
						menuChanged = true;
					}
									
				}
								
			}
									
			if(menuChanged) 
			{
				supportInvalidateOptionsMenu();
			}
			
		}
			
		
		private void setCurrentTimeText(String text) 
		{
			
			if(currentTimeText == null) 
			{
				currentTimeText = (TextView) findViewById(R.id.time_current);
			}
			
			if(currentTimeText != null) 
			{
				currentTimeText.setText(text);
			}
			
		}
		
		
		/**
		 * Like updatePlaybackState, but reads the state from the bound service instead of a
		 * broadcast. If the service is not on this track, the screen shows the idle play button
		 * with no blink and stops there.
		 */
		private void refreshPlaybackState() 
		{
			
			if(audioService == null) 
			{
				return;
			}
			
			if(! isCurrentTrackActive()) 
			{
				updatePlayPauseVisibility(false);
				stopBlinking();
				return;
			}
			
			updatePlayPauseVisibility(audioService.isPlaying());
		
			PlaybackState playbackState = audioService.getState();
			CacheStatus state;
			
			if(playbackState == PlaybackState.Playing) 
			{
				
				updateSeekBar();				
				stopBlinking();

				state = resolveCacheState(getCurrentFileUri(), CacheStatus.PLAYING);										
			
			}
			else if(playbackState == PlaybackState.Paused) 
			{					
						
				startBlinking();
						
				state = CacheStatus.PAUSED;
			
			}
			else if(playbackState == PlaybackState.Stopped) 
			{
			
				resetProgress();
				stopBlinking();
			
				state = resolveCacheState(getCurrentFileUri(), CacheStatus.STOPPED);						
		
		
			} 
			else if(playbackState == PlaybackState.Preparing) 
			{
				
				stopBlinking();
				
				if(playlist != null) 
				{
					
					AudioItem audioItem = playlist.getItem(trackIndex);
					
					if(audioItem != null) 
					{
						
						if(audioItem.isRemote()) 
						{
							
							if(audioCacheService == null || ! audioCacheService.isDownloaded(audioItem.uri)) 
							{
								setStatusText(getString(R.string.buffering));
							}
							
						}
						
					}
					
				}
			
				return;
			} 
			else 
			{				
				return;
			}				
												
			showCacheStatus(state);					
	
		}
				
		
		/**
		 * Puts the bar back to 0 and the time text to 0:00.
		 */
		private void resetProgress() 
		{
			
			if(seekBar == null) 
			{
				seekBar = (SeekBar) findViewById(R.id.seekbar);
			}
			
			if(seekBar != null) 
			{
				seekBar.setProgress(0);
			}
				
			setCurrentTimeText("0:00");
				
		}
		
		
		private SeekBar getSeekBar()
		{
			
			if(seekBar == null) 
			{
				seekBar = (SeekBar) findViewById(R.id.seekbar);
			}
			
			return seekBar;
		}
		
		
		/**
		 * Looks up the seek bar afresh every time, because onStop clears the cached view. If the
		 * service is prepared on this track, max, position and total time come from the service
		 * and polling starts while it plays. Otherwise the position stored in the cache is shown.
		 * A new change listener is installed on each call.
		 */
		private void updateSeekBar() 
		{
			
			seekBar = (SeekBar) findViewById(R.id.seekbar);
			
			if(seekBar != null && audioService != null) 
			{
								
				boolean samePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));				
				boolean sameIndex = samePlaylist && audioService.currentTrackIndex == trackIndex;								
								
				if(audioService.isPrepared() && sameIndex) 
				{
					
					seekBar.setMax(audioService.getDuration());				
					
					int position = audioService.getPosition();					
					
					if(position > 0) 
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					} 
					else 
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					
					int duration = audioService.getDuration();
					
					if(duration > 0) 
					{
						setTotalTimeText(TimeFormatter.formatTime(duration));
					} 
					else 
					{
						setTotalTimeText("0:00");
					}
					
					if(audioService.isPlaying()) 
					{					
						// Starts the one-second poll in positionUpdater; it reposts itself only
						// while playing.
						seekBar.postDelayed(positionUpdater, 1000);								
					}					
					
				} 
				else 
				{
										
					AudioItem audioItem = null;
					
					if(playlist != null) 
					{
						audioItem = playlist.getItem(trackIndex);
					}
					
					if(audioCacheService != null && audioItem != null)
					{
						int position = audioCacheService.getProgress(audioItem.uri);
						
						if(position > 0) 
						{
							seekBar.setProgress(position);
							setCurrentTimeText(TimeFormatter.formatTime(position));
						} 
						else 
						{
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					} 
					else 
					{
						// Without cache data only the bar resets; the time text keeps whatever it
						// showed.
						seekBar.setProgress(0);						
					}
					
				}				
								
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
				{

					
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
					{

						// Only user drags are handled, so programmatic setProgress calls from
						// polling do not seek the service.
						if(fromUser) 
						{							
							if(audioService != null) 
							{
							
								boolean samePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));								
								boolean sameIndex = samePlaylist && audioService.currentTrackIndex == trackIndex;
								
													
								// The service is told to seek only when it is on this track.
								// Otherwise the drag still moves the time text and stored
								// progress, and startPlayback later sends that position as
								// SEEK_TO.
								if(sameIndex) 
								{									
									audioService.seekTo(progress);
								}
								
								setCurrentTimeText(TimeFormatter.formatTime(progress));
								
								if(audioCacheService != null) 
								{
									audioCacheService.setProgress(getCurrentFileUri(), progress);
								}
												
							}
							
						}										
					}

					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) 
					{
					}
			
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});				
								
				boolean playing = false;
							
				// Uses sameIndex from the prepared check above, so the pause button shows only
				// when the service is playing this very track.
				if(audioService.isPlaying() && sameIndex) 
				{
					playing = true;
				}
				
				updatePlayPauseVisibility(playing);
				
			}
						
		}
			

		
		/**
		 * Polls the service once a second while it is playing this screen's track. The loop ends
		 * once playback stops, or when the service or seek bar is gone at the next tick. While
		 * paused it updates once more and then stops rescheduling.
		 */
		private Runnable positionUpdater = new Runnable() 
		{
			
			@Override
			public void run() 
			{				
				
				if(seekBar != null && audioService != null) 
				{
					if(audioService.isPlaying() || audioService.isPaused()) 
					{				
							
						boolean samePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));								
						boolean sameIndex = samePlaylist && audioService.currentTrackIndex == trackIndex;
						
						if(sameIndex) 
						{
	
							int position = audioService.getPosition();
														
							if(position > 0) 
							{
								seekBar.setProgress(position);
								setCurrentTimeText(TimeFormatter.formatTime(position));
							} 
							else 
							{
								seekBar.setProgress(0);
								setCurrentTimeText("0:00");
							}
								
						}
						
						if(audioService.isPlaying()) 
						{
		
							seekBar.postDelayed(positionUpdater, 1000);								
							
						}				
							
					}				
					
				}
				
			}
			
		};		
		
		
		/**
		 * On connect, reconciles this screen's playlist with the service's. Then, if the service
		 * is paused on the shown track, it starts the blink.
		 */
		private ServiceConnection audioServiceConnection = new ServiceConnection() 
		{
			
			
			@Override
			public void onServiceConnected(ComponentName className, IBinder service) 
			{
						
				ServiceBinder serviceBinder = (ServiceBinder) service;
				
				audioService = (AudioService) serviceBinder.serviceRef.get();
						
				// If the binder's service reference is empty, the connection is left unmarked as
				// bound.
				if(audioService == null) 
				{
					return;
				}
				
				audioServiceBound = true;
										
				updateSeekBar();
					
				if(playlist != null) 
				{					
					
					Playlist activeList = audioService.getPlaylist();
				
					// An empty service gets this playlist and player type 2.
					if(activeList == null || activeList.size() == 0) 
					{
						
						audioService.setPlaylist(playlist);									
						audioService.playerType = 2;						
						
					} 
					else 
					{
							
						if(playlist.isSamePlaylist(activeList)) 
						{
							// When the service already holds the same playlist, its instance is
							// adopted so both share one current index and state.
							playlist = activeList;
						} 
						else 
						{
							
							// A different playlist is replaced only if it is not preparing,
							// playing or paused, so playback started elsewhere is not interrupted.
							if(activeList.state != PlaybackState.Preparing && activeList.state != PlaybackState.Playing && activeList.state != PlaybackState.Paused) 
							{

								audioService.setPlaylist(playlist);									
								audioService.playerType = 2;
								
							}
							
						}
						
					}
							
					
					supportInvalidateOptionsMenu();
					
					if(audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == PlaybackState.Paused) 
					{

						AudioItem audioItem = playlist.getCurrentItem();
						
						if(audioItem != null) 
						{

							if(audioItem.isSameAs(audioService.getCurrentItem())) 
							{

								startBlinking();
								
							}
							
						}
						
					}

				} 
				else 
				{
									
					// With no playlist of its own, the screen adopts the service's playlist only
					// for player type 2. That playlist must also belong to this activity, by exact
					// class name or by the class name containing the owner name, and its current
					// track is then shown.
					Playlist activeList = audioService.getPlaylist();
						
					if(activeList != null) 
					{

						if(activeList.size() > 0) 
						{

							if(audioService.getPlayerType() == 2) 
							{
																								
								String activityId = getClass().getName();
									
								if(activityId.equals(activeList.activityClassName) || activityId.contains(activeList.ownerName)) 
								{
									playlist = activeList;									
									showTrack(playlist.getCurrentIndex());								
								}
									
							}	
							
						}
						
					}
				
				}
				
			}

			
			@Override
			public void onServiceDisconnected(ComponentName name) 
			{
				// Clears the reference so later helpers treat the service as absent until the next
				// bind.
				audioServiceBound = false;
				
				audioService = null;
			}
			
		};
				
		
				
		/**
		 * On connect, switches the cache service to this podcast's cache file before reading any
		 * status for the shown episode.
		 */
		private ServiceConnection audioCacheServiceConnection = new ServiceConnection() 
		{
			
			
			@Override
			public void onServiceConnected(ComponentName className, IBinder service) 
			{
						
				ServiceBinder serviceBinder = (ServiceBinder) service;
						
				audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
						
				cacheServiceBound = true;
						
				if(audioCacheService != null) 
				{

					// Merges entries from the general cache file and selects this podcast's file,
					// so statuses and positions come from the right store.
					audioCacheService.mergeAndDelete("audio_cache.dat");
					audioCacheService.selectCache("Podcast_1586766605_7c3fba2316_cache.dat");
					
					if(playlist != null) 
					{
						
						AudioItem audioItem = playlist.getItem(trackIndex);
						
						if(audioItem != null) 
						{
							
							refreshCacheStatus(audioItem.uri);
							
							boolean samePlaylist = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()));								
							boolean sameIndex = samePlaylist && audioService.currentTrackIndex == trackIndex;														
								
							// The stored position is restored only when the service is not on this
							// track. When it is, updateSeekBar shows the live position instead.
							if(audioService == null || ! sameIndex) 
							{
	
								restoreCachedPosition(audioItem.uri);
								
							}
							
						}
							
						updateDownloadMenuItems();	
						
					}
						
				}
				
			}

			
			@Override
			public void onServiceDisconnected(ComponentName name) 
			{
				cacheServiceBound = false;
				
				audioCacheService = null;
			}
			
		};				
		

		// Toggles the current time text on each tick, so it blinks while playback is paused.
		private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() 
		{
			
			
			@Override
			public void run() 
			{
								
				if(currentTimeText != null) 
				{
					
					currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
										
					
					blinkVisible = ! blinkVisible;		
					
				}
				
			}
			
		});
		
				
		private void startBlinking() 
		{
			
			if(blinkTimer != null) 
			{
				blinkTimer.start();
			}
			
		}
		
		
		/**
		 * Does nothing until the time text view has been found. Stopping also forces the text
		 * visible so it is not left hidden mid-blink.
		 */
		private void stopBlinking() 
		{
			
			if(blinkTimer != null && currentTimeText != null) 
			{
				
				blinkTimer.stop();
				currentTimeText.setVisibility(View.VISIBLE);
							
			}
			
		}		
		
		
		@Override
		protected String getActivityTitleForAnalytics() 
		{		
					
			return getString(R.string.Podcast_1586766605_7c3fba2316_activity_title);
			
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
        public String[] getParentClassNamesArray() 
        {                
                        
                return getResources().getStringArray(R.array.activity_000_classes);
        }
        
        
        @Override
        protected boolean isParentReachable() 
        {
                                
                // Reachability of the parent screen is delegated to the static helper with the
                // "material" key.
                if(navigationHelper.isReachable(this, "material")) 
                {
                        return true;
                }
                
                return false;
        }
        
        
        @Override
        protected boolean isToolbarEnabled() 
        {
                                
                return true;
        }        
        
        
		/**
		 * finish runs before the inherited back handling.
		 */
		@Override
		public void onBackPressed() 
		{
		
			finish();
			
			super.onBackPressed();
			
		}		
		
		
		@Override
		protected boolean getHandleCustomWindowColor() 
		{
		
			return false;
		}
		
		
		/**
		 * Handles the ids added by onCreateContextMenu and passes any other id to the superclass.
		 * 11 downloads and autoplays, 12 downloads, 13 cancels, 14 streams, 15 plays in the
		 * preferred mode, 16 pauses, 17 stops, 18 rewinds and 19 deletes the cached file.
		 */
		@Override
		public boolean onContextItemSelected(MenuItem item) 
		{
			String activityTypeTracked;
			PlayerType playerType;			
			int itemId = item.getItemId();
			
			if(itemId == 11) 
			{
				
				if(playlist != null) 
				{
					
					AudioItem audioItem = playlist.getItem(trackIndex);
					
					if(audioItem != null) 
					{

						// A fresh id ties the pending play intent to this download, so starting
						// playback when it finishes targets this playlist and track.
						int downloadId = IdGenerator.next();
						
						PendingIntent autoplayIntent = Podcast_1586766605_7c3fba2316.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, downloadId);									

						if(audioCacheService != null) 
						{										
							audioCacheService.download(getCurrentFileUri(), false, true, autoplayIntent);
						} 
						else 
						{
						
							// With the cache service unbound, the same request goes as an intent
							// that also starts the service.
							Intent intent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentFileUri());									
							intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", true);
							intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(intent);
							
						}

						activityTypeTracked = getActivityTitleForAnalytics();
									
					}
				}
				
			} 
			else if(itemId == 12) 
			{			
				
				if(audioCacheService != null) 
				{					
					audioCacheService.download(getCurrentFileUri(), false);
				} 
				else 
				{
								
					Intent intent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentFileUri());
					intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", false);
					startService(intent);
					
				}
				
			} 
			else if(itemId == 13) 
			{
				
				if(audioCacheService != null) 
				{					
					audioCacheService.cancelDownload(getCurrentFileUri());
				}
					
			} 
			else if(itemId == 14) 
			{
										
				// Forces streaming regardless of the preferred mode.
				playerType = PlayerType.STREAM;
				
				startPlayback(playerType);
							
				activityTypeTracked = getActivityTitleForAnalytics();
		
			} 
			else if(itemId == 15) 
			{
				
				playerType = playbackMode;
				
				startPlayback(playerType);			
				
				activityTypeTracked = getActivityTitleForAnalytics();
				
			} 
			else if(itemId == 16) 
			{
				
				if(isCurrentTrackActive()) 
				{										
					pausePlayback();
				}
					
			} 
			else if(itemId == 17) 
			{
				
				if(isPlaylistLoaded()) 
				{
						
					Intent intent = new Intent("com.belrelia.audiobook.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					
					startService(intent);						
				}
					
			} 
			else if(itemId == 18) 
			{
				
				// isPlaylistLoaded guarantees audioService is non-null for the seek call below.
				if(isPlaylistLoaded()) 
				{										
					audioService.seekTo(0);
					
					if(audioCacheService != null) 
					{
						
						if(playlist != null) 
						{
	
							// The stored progress is reset for the playlist's current item, the
							// one the service is rewinding.
							AudioItem audioItem = playlist.getCurrentItem();
							
							if(audioItem != null) 
							{
								audioCacheService.setProgress(audioItem.uri, 0);
							}
							
						}
						
					}
						
					// The bar is zeroed only if the service's current track is the one on screen.
					if(getSeekBar() != null && isCurrentTrackActive()) 
					{															
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
						
				}
					
			} 
			else if(itemId == 19) 
			{
				
				if(audioCacheService != null) 
				{					
					audioCacheService.deleteCache(getCurrentFileUri());
				} 
				else 
				{
				
					Intent intent = new Intent("com.belrelia.audiobook.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentFileUri());								
					startService(intent);								
					
				}
					
			} else 
			{					
					
				return super.onContextItemSelected(item);
					
			}				
						
			return true;					
		}	
		
		
		@Override
		public void onCreate(Bundle savedInstanceState) 
		{
			
			// Builds the controls, hooks up play/pause and their context menus, looks up the
			// podcast activity id, restores the saved track index, loads the content ad and
			// applies the initial tint.
			super.onCreate(savedInstanceState);
			
			broadcastManager = LocalBroadcastManager.getInstance(this);
			setToolbarTitle(R.string.Podcast_1586766605_7c3fba2316_activity_title);
			
			ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
			
			if(stub != null) 
			{		
				stub.setLayoutResource(R.layout.episode_controls);
				// -1 is View.NO_ID, so the inflated controls keep the id from their own layout
				// instead of taking the stub's.
				stub.setInflatedId(-1);
				
				View inflated = stub.inflate();
				
				if(inflated == null) 
				{
					stub.setVisibility(View.GONE);
				}
				
			}
			
			if(playButton == null) 
			{
				playButton = (ImageButton) findViewById(R.id.play);
			}
			
			if(playButton != null) 
			{
				
				playButton.setOnClickListener(playClickListener);
				
				// Registering the buttons for the context menu lets a long press open the full
				// play, download and cache menu.
				registerForContextMenu(playButton);										
			}
			
			if(pauseButton == null) 
			{
				pauseButton = (ImageButton) findViewById(R.id.pause);
			}
			
			if(pauseButton != null) 
			{				
				pauseButton.setOnClickListener(pauseClickListener);
									
				registerForContextMenu(pauseButton);															
			}
			
			if(buttonsView == null) 
			{
				buttonsView = findViewById(R.id.buttons);
			}
			
			if(buttonsView != null) 
			{				
				registerForContextMenu(buttonsView);
			}	
						
			if(sourceId == -1) 
			{
				sourceId = AppUtils.getActivityId(this, "com.belrelia.audiobook.Podcast_1586766605_7c3fba2316");
			}
			
			if(savedInstanceState != null) 
			{
				
				// Restores the saved track index; onStart shows it once the playlist has been
				// fetched.
				trackIndex = savedInstanceState.getInt("Track");					
				
				if(playlist != null && trackIndex != -1) 
				{
										
					showTrack(trackIndex);
				}
				
			}
			
			if(playlist != null && trackIndex == -1) 
			{
				
				Intent intent = getIntent();
				
				if(intent != null) 
				{								
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
							
					playlist = Podcast_1586766605_7c3fba2316_PlaylistManager.getCurrentPlaylist();
					
					showTrack(trackIndex);
					
				}
				
			}
			
			LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
			
			AdLoader.loadAd(this, layout);
			
			// Hardware volume keys on this screen adjust the music stream.
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			
			// A fixed colour is passed, not -1, so the theme lookup is skipped.
			applyToolbarColor(0xffffffff);
			
		}
		
		
		/**
		 * Rebuilds the context menu from the current state each time it opens, and only once the
		 * cache service and playlist exist. A local or already downloaded file offers play, pause
		 * and stop. A remote file not yet downloaded offers download, cancel, stream, pause and
		 * stop as the state allows. Rewind and delete are added in both cases when they apply.
		 */
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
		{
		
			super.onCreateContextMenu(menu, v, menuInfo);
			
			if(menu == null) 
			{
				return;
			}
			
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			
			if(audioCacheService != null && playlist != null) 
			{
				
				AudioItem audioItem = playlist.getItem(trackIndex);
				
				if(audioItem == null || ! audioItem.isRemote() || audioCacheService.isDownloaded(getCurrentFileUri())) 
				{
					
					if(audioService == null) 
					{					
						
						// With no audio service, isCurrentTrackActive is false, so the
						// short-circuit adds Play without touching the null service.
						if(! isCurrentTrackActive() || ! audioService.isPlaying()) 
						{
						
							addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
							
						}
						
					} 
					else 
					{

						if(! isCurrentTrackActive() || ! audioService.isPlaying()) 
						{
						
							addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
							
						}
						
						if(isCurrentTrackActive() && audioService.isPlaying()) 
						{
							addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
						}
						
						if(isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) 
						{
													
							addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
						}
						
					}					
					
				} 
				else 
				{
					
					if(downloadEnabled && isDownloadable(getCurrentFileUri())) 
					{				
						
						addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);						
						
					}
					
					if(isQueuedOrDownloading(getCurrentFileUri())) 
					{
						addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
					}
					
					boolean streamable = false;
					
					String fromUri = getCurrentFileUri();							
					
					if(audioCacheService != null) 
					{
								
						CacheStatus state = audioCacheService.getStatus(fromUri);
								
						// Stream is offered only when the file is not already streaming,
						// downloading, downloaded, playing or paused.
						streamable = (state != CacheStatus.STREAMING && state != CacheStatus.DOWNLOADING && state != CacheStatus.DOWNLOADED && state != CacheStatus.PLAYING && state != CacheStatus.PAUSED);
		
					}
					
					if(streamable) 
					{
						addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
					}
					
					// isCurrentTrackActive is false without a service, so audioService is not
					// called when it is null.
					if(isCurrentTrackActive() && audioService.isPlaying()) 
					{
						addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
					}
					
					if(isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) 
					{
													
						addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
					}
					
				}				
				
				// Rewind appears only once the bar has moved past 0.
				if(seekBar != null && seekBar.getProgress() > 0) 
				{
					addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
				}
				
								
				if(audioCacheService.isDownloaded(getCurrentFileUri())) 
				{
					addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
				}
				
			}
					
		}
		
		
		@Override
		public boolean onCreateOptionsMenu(Menu menu) 
		{
			
			MenuInflater inflater = getMenuInflater();
			
			inflater.inflate(R.menu.podcast_episode_options_menu, menu);					
					
			// References to these items are kept so later state changes can show or hide them
			// without rebuilding the menu.
			gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
			
			downloadItem = menu.findItem(R.id.download);
			cancelDownloadItem = menu.findItem(R.id.cancel_download);
			deleteItem = menu.findItem(R.id.delete);
			
			if(showShareAction) 
			{
			
				MenuItem menuItem = menu.findItem(R.id.share);
				
				if(menuItem != null) 
				{
				
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					
					if(menuItem != null) 
					{
										
						menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);	
						menuItem.setIcon(R.drawable.ic_share_black_24dp);						
										
					}
					
				}			
				
			} 
			else 
			{
				menu.removeItem(R.id.share);
			}				
							
						
			return super.onCreateOptionsMenu(inflater, menu, true);		
		}
		
		
		@Override
		public void onDelayedAdLoad() 
		{		
				
			super.onDelayedAdLoad();
			
			LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		
			AdLoader.loadAd(this, layout);
				
		}
		
		
		@Override
		public void onDestroy() 
		{
						
			super.onDestroy();
			
		}
		

		/**
		 * A new intent for the running screen adopts the playlist manager's current playlist and
		 * shows TRACK_INDEX if given. Without that extra the current track stays on screen.
		 */
		@Override
		public void onNewIntent(Intent intent) 
		{
						
			if(intent != null) 
			{						
				
				setIntent(intent);
				
				Playlist activePlaylist = Podcast_1586766605_7c3fba2316_PlaylistManager.getCurrentPlaylist();
	
				if(activePlaylist != null) 
				{
					playlist = activePlaylist;
				}
	
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
	
				if(trackIndex != -1) 
				{
	
					showTrack(trackIndex);
				}
	
			}					
			
		}
		
		
		@Override
		public boolean onOptionsItemSelected(MenuItem item) 
		{
				
			boolean handled = true;
			
			int itemId = item.getItemId();
			
			// The options-menu download, delete and rewind items do the same work as context items
			// 12, 19 and 18.
			if(itemId == R.id.cancel_download) 
			{
				
				if(audioCacheService != null) 
				{
					audioCacheService.cancelDownload(getCurrentFileUri());
				}
				
			} 
			else if(itemId == R.id.download) 
			{
				
				if(audioCacheService != null) 
				{
					audioCacheService.download(getCurrentFileUri(), false);
				} 
				else 
				{
								
					Intent intent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentFileUri());
					intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", false);
					startService(intent);
					
				}			
				
			} 
			else if(itemId == R.id.delete) 
			{
				
				if(audioCacheService != null) 
				{					
					audioCacheService.deleteCache(getCurrentFileUri());
				} 
				else 
				{
				
					Intent intent = new Intent("com.belrelia.audiobook.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentFileUri());								
					startService(intent);								
					
				}
					
				
			} 
			else if(itemId == R.id.goto_current_track) 
			{
				
				if(playlist != null) 
				{					
					
					int currentTrack = playlist.getCurrentIndex();
					
					// A playlist with no current track gives -1, which gets a toast instead of a
					// track change.
					if(currentTrack != -1) 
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
							
				
			} 
			else if(itemId == R.id.preferences) 
			{
				
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);									
				
			} 
			else if(itemId == R.id.rewind) 
			{
				
				if(isPlaylistLoaded()) 
				{										
					audioService.seekTo(0);
					
					if(audioCacheService != null) 
					{
						
						if(playlist != null) 
						{
	
							AudioItem audioItem = playlist.getCurrentItem();
							
							if(audioItem != null) 
							{
								audioCacheService.setProgress(audioItem.uri, 0);
							}
							
						}
						
					}
						
					if(getSeekBar() != null && isCurrentTrackActive()) 
					{															
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
						
				}
					
				
			} 
			else if(itemId == R.id.share) 
			{						
				
				// Builds "title (artist, album, date) uri", leaving out missing parts. For
				// example, title Pilot with artist Band, no album and a parsable date gives "Pilot
				// (Band, formatted date) " followed by the uri. Without a playlist the window
				// title is shared instead.
				String shareString = "";
				
				String title = getTitle().toString();
								
				if(playlist != null) 
				{

					AudioItem audioItem = playlist.getItem(trackIndex);
					
					if(audioItem != null) 
					{
						
						String itemTitle = audioItem.title;						
						String artist = audioItem.artist;						
						String album = audioItem.album;						
						String date = audioItem.date;
						
						boolean showArtist = artist != null && artist.length() > 0;
						boolean showAlbum = album != null && album.length() > 0;
						boolean showDate = date != null && date.length() > 0;
						
						shareString = itemTitle;
						
						if(showArtist || showAlbum || showDate) 
						{

							shareString += " (";	
														
							if(showArtist) 
							{							
								
								shareString += artist;
								
								if(showAlbum) 
								{
									shareString += ", " + album;									
								}
								
								if(showDate) 
								{
								
									// A date that cannot be parsed is left out rather than shown
									// raw.
									Date audioItemDate = DateParser.parse(date);
									
									if(audioItemDate != null) 
									{
									
										int flags = 0;
										
										flags |= DateUtils.FORMAT_SHOW_DATE;
										flags |= DateUtils.FORMAT_ABBREV_ALL;
											
										shareString += ", " + DateUtils.formatDateTime(this, audioItemDate.getTime(), flags);
									}
									
								}
								
							} 
							else if(showAlbum) 
							{
								shareString += album;
								
								if(showDate) 
								{
									
									Date audioItemDate = DateParser.parse(date);
									
									if(audioItemDate != null) 
									{
										
										int flags = 0;
										
										flags |= DateUtils.FORMAT_SHOW_DATE;
										flags |= DateUtils.FORMAT_ABBREV_ALL;
											
										shareString += ", " + DateUtils.formatDateTime(this, audioItemDate.getTime(), flags);
										
									}									
									
								}
								
							} 
							else if(showDate) 
							{
								
								Date audioItemDate = DateParser.parse(date);
								
								if(audioItemDate != null) 
								{								
									
									int flags = 0;
									
									flags |= DateUtils.FORMAT_SHOW_DATE;
									flags |= DateUtils.FORMAT_ABBREV_ALL;
										
									shareString += DateUtils.formatDateTime(this, audioItemDate.getTime(), flags);
								}
								
							}							
							
							shareString += ")";
							
						}
						
						shareString += " ";
						shareString += audioItem.uri;	
						
					}
					
					title = shareString;
				}
					
				Intent intent = new Intent(Intent.ACTION_SEND);
				
				intent.setType("text/plain");
	
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
											
				startActivity(intent);
									
				
			} 
			else if(itemId == R.id.stop) 
			{
				
				if(isPlaylistLoaded()) 
				{
					
					Intent intent = new Intent("com.belrelia.audiobook.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					
					startService(intent);						
				}
					
				
			} 
			else 
			{
				
				handled = super.onOptionsItemSelected(item);
				
			}
			
			return handled;
			
		}
		
		
		@Override
		public void onPause() 
		{
			
				
			super.onPause();
			
		}	
		
		
		/**
		 * Recomputes visibility just before the menu shows. Goto-current-track needs the service
		 * to use this playlist with a current track other than the shown one. Here cancel covers
		 * queued as well as downloading, and all three download items hide while downloadEnabled
		 * is false.
		 */
		@Override
		public boolean onPrepareOptionsMenu(Menu menu) 
		{
		
			if(gotoCurrentTrackItem != null) 
			{
										
				if(playlist == null || audioService == null) 
				{
					
					gotoCurrentTrackItem.setVisible(false);
					
				} 
				else 
				{
					
					boolean usingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentTrack = playlist.getCurrentIndex();
					
					boolean show = (usingPlaylist && currentTrack != -1 && currentTrack != trackIndex);
					
					gotoCurrentTrackItem.setVisible(show);	
					
				}											
			}
			
			if(downloadEnabled) 
			{
				
				if(audioCacheService == null || playlist == null) 
				{
					
					if(downloadItem != null) 
					{
						downloadItem.setVisible(false);
					}
									
					if(cancelDownloadItem != null) 
					{
						cancelDownloadItem.setVisible(false);
					}
					
					if(deleteItem != null) 
					{
						deleteItem.setVisible(false);
					}
								
				} 
				else 
				{
				
					String fromUri = getCurrentFileUri();
					
					AudioItem audioItem = playlist.getItem(trackIndex);
					
					boolean downloadable = (audioItem != null && audioItem.isRemote() && ! audioCacheService.isDownloaded(fromUri));
					
					if(downloadItem != null) 
					{
						downloadItem.setVisible(downloadable && isDownloadable(fromUri));
					}
									
					if(cancelDownloadItem != null) 
					{
						cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(fromUri));
					}
					
				
					if(deleteItem != null) 
					{
						deleteItem.setVisible((audioCacheService.isDownloaded(getCurrentFileUri())));
					}
								
				}
			
			} 
			else 
			{

				if(downloadItem != null) 
				{
					downloadItem.setVisible(false);
				}
								
				if(cancelDownloadItem != null) 
				{
					cancelDownloadItem.setVisible(false);
				}
				
				if(deleteItem != null) 
				{
					deleteItem.setVisible(false);
				}
							
			}
				
			return super.onPrepareOptionsMenu(menu);
		}
		
		
		@Override
		protected void onRestoreInstanceState(Bundle savedInstanceState) 
		{
		
			super.onRestoreInstanceState(savedInstanceState);
			
		}	
		
		
		@Override
		public void onResume() 
		{		
		
			super.onResume();
			
		}
		
		
		@Override
		public void onSaveInstanceState(Bundle outState) 
		{
			
			super.onSaveInstanceState(outState);
			
			// Saved under the key onCreate reads back.
			outState.putInt("Track", trackIndex);
					
			
		}
			
	
		/**
		 * Fetches the playlist if needed and shows the kept track, or TRACK_INDEX from the intent.
		 * It then reads the player preference, binds both services unless already bound or
		 * connecting, and registers the three receivers. Last, it syncs the seek bar.
		 */
		@Override
		public void onStart() 
		{
		
			super.onStart();		
			
			if(playlist == null) 
			{				
				playlist = Podcast_1586766605_7c3fba2316_PlaylistManager.getCurrentPlaylist();
			}
			
			if(playlist != null) 
			{		
				
				int trackIndex;
				
				if(this.trackIndex != -1) 
				{
					trackIndex = this.trackIndex;
										
					showTrack(trackIndex);
					
				} 
				else 
				{			
					
					Intent intent = getIntent();
						
					if(intent != null) 
					{									
						trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
							
						if(trackIndex != -1) 
						{								
							
							showTrack(trackIndex);
						}
						
					}
							
				}
				
			}							
			
			playbackMode = PodcastPreferences.getPlayerType(this);
			
			if(! audioServiceBound && ! audioServiceConnecting) 
			{
				
				audioServiceConnecting = true;
				
				// The playback service is only bound here, not started. It gets started on the
				// first play through startAndBindAudioService.
				Intent audioIntent = new Intent("com.belrelia.audiobook.audio.action.START", null, getApplicationContext(), AudioService.class);			
				audioIntent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
				bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);				
				
			}
			
			if(! cacheServiceBound && ! cacheServiceStarting) 
			{		
				cacheServiceStarting = true;
					
				Intent cacheIntent = new Intent("com.belrelia.audiobook.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);				
				startService(cacheIntent);		
				// The cache service is started and bound so it keeps running after this screen
				// unbinds. BIND_IMPORTANT raises its priority while bound.
				bindService(cacheIntent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
			
			}
			else if(cacheServiceBound && audioCacheService != null) 
			{
				// Already bound on a restart: the cache file is re-selected, since another screen
				// may have switched it.
				audioCacheService.mergeAndDelete("audio_cache.dat");
				audioCacheService.selectCache("Podcast_1586766605_7c3fba2316_cache.dat");
			}
			
			if(audioServiceReceiver == null) 
			{
				
				IntentFilter filter = new IntentFilter("com.belrelia.audiobook.broadcast.STATE_CHANGED");
				
				filter.addAction("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED");
				filter.addAction("com.belrelia.audiobook.broadcast.POSITION_CHANGED");						
				filter.addAction("com.belrelia.audiobook.broadcast.TRACK_CHANGED");						
				filter.addAction("com.belrelia.audiobook.broadcast.ERROR");					
				
				filter.addCategory(Intent.CATEGORY_DEFAULT);
				
				audioServiceReceiver = new AudioServiceReceiver();
				
				// Each receiver listens only through the local broadcast manager, so it hears this
				// app's broadcasts alone.
				if(audioServiceReceiver != null) 
				{				
					broadcastManager.registerReceiver(audioServiceReceiver, filter);				
				}
				
			}
			
			if(fileDownloaderReceiver == null) 
			{
				
				IntentFilter filter = new IntentFilter("com.belrelia.audiobook.FileDownloader.broadcast.DOWNLOADED");
					
				filter.addAction("com.belrelia.audiobook.FileDownloader.broadcast.PROGRESS");
						
				filter.addAction("com.belrelia.audiobook.FileDownloader.broadcast.CANCELLED");
				filter.addAction("com.belrelia.audiobook.FileDownloader.broadcast.ERROR");														
					
				filter.addCategory(Intent.CATEGORY_DEFAULT);
					
				fileDownloaderReceiver = new FileDownloaderReceiver();								
					
				if(fileDownloaderReceiver != null) 
				{				
					broadcastManager.registerReceiver(fileDownloaderReceiver, filter);													
				}
											
			}
			
			if(audioCacheReceiver == null) 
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
			
				if(audioCacheReceiver != null) 
				{				
					broadcastManager.registerReceiver(audioCacheReceiver, filter);													
				}
										
			}
				
			updateSeekBar();
			
		}
		
		
		@Override
		public void onStop() 
		{
		
			super.onStop();
			
			// The cache is saved before unbinding, while audioCacheService still refers to the
			// service.
			AudioCacheService.requestSave(this, audioCacheService);
			
			// Unbinds also while a bind is still pending, so a connection that has not completed
			// is not left behind.
			if(audioServiceBound || audioServiceConnecting) 
			{


				unbindService(audioServiceConnection);
				audioServiceBound = false;
				audioServiceConnecting = false;
				audioService = null;
			}
			
			if(cacheServiceBound) 
			{

				unbindService(audioCacheServiceConnection);
				cacheServiceBound = false;
				cacheServiceStarting = false;
				audioCacheService = null;
				
			}
			
			if(audioServiceReceiver != null) 
			{
				
				broadcastManager.unregisterReceiver(audioServiceReceiver);
				audioServiceReceiver = null;
			}
			
			if(fileDownloaderReceiver != null) 
			{
				
				broadcastManager.unregisterReceiver(fileDownloaderReceiver);
				fileDownloaderReceiver = null;
				
			}
			
			if(audioCacheReceiver != null) 
			{
				
				broadcastManager.unregisterReceiver(audioCacheReceiver);
				audioCacheReceiver = null;
			}
			
			// The blink starts again on the next start once the service reconnects paused.
			stopBlinking();
			statusText = null;
			seekBar = null;
			
		}
			

		/**
		 * A swatch of -1 leaves the backgrounds as they are. The text colour is passed on either
		 * way, and -1 there means the theme colour.
		 */
		@Override
		protected void onToolbarSwatchReady(int swatch, int textColor) 
		{
									
			if(swatch != -1) 
			{
				
				swatchColor = swatch;
				
				LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);		
					
				if(controlsLayout != null) 
				{
					controlsLayout.setBackgroundColor(swatchColor);
				}
				
				LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
				
				if(headerLayout != null) 
				{
					headerLayout.setBackgroundColor(swatchColor);
				}

			}
			
			applyToolbarColor(textColor);
			
		}	
		
			
		/**
		 * Single listeners are shared by the buttons and by updatePlayPauseVisibility when it
		 * swaps the container's handler.
		 */
		private PauseClickListener pauseClickListener = new PauseClickListener();
		
		
		final class PauseClickListener implements View.OnClickListener {		
			
			
			@Override
			public void onClick(View v) 
			{		
				pausePlayback();
			}
			
		}
				
		
		private PlayClickListener playClickListener = new PlayClickListener();		
		
		
		final class PlayClickListener implements View.OnClickListener {		
			

			@Override
			public void onClick(View v) 
			{		
																							
				startPlayback(playbackMode);
				
				String activityTitleTracked = getActivityTitleForAnalytics();
					
			}
			
		}	
		
		
		/**
		 * Saves the state with the player's current position when the service is playing or paused
		 * on this track. Otherwise only the state is saved.
		 */
		private void updateCacheState(String filename, CacheStatus state) 
		{
			
			if(filename != null && audioCacheService != null && playlist != null) 
			{
								
				// -1 marks that no live position is available, so only the status is saved.
				int seekPosition = -1;
		
				if(isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) 
				{
					seekPosition = audioService.getPosition();
				}
				
				if(seekPosition != -1) 
				{
					audioCacheService.setProgressAndStatus(filename, seekPosition, state);
				} 
				else 
				{
					audioCacheService.setStatus(filename, state);
				}		
			
			}
			
		}
		
		
		/**
		 * Starts the shown track. Local files and assets play directly. A remote, non-live file
		 * plays from the cache when downloaded, streams in STREAM mode, or is downloaded for
		 * autoplay in any other mode when isDownloadable allows it. An invalid index or missing
		 * playlist does nothing, and the service is given this playlist, player type 2 and caching
		 * first.
		 */
		private void startPlayback(PlayerType playerType) 
		{	
			
			if(playlist == null) 
			{
				return;
			}
			
			if(! playlist.isValidIndex(trackIndex)) 
			{
				return;
			}
				
			if(audioService != null) 
			{
				
				audioService.setPlaylist(playlist);				
				audioService.playerType = 2;				
				audioService.setCacheEnabled(true);						
				
			}
					
			AudioItem audioItem = playlist.getItem(trackIndex);
			
			if(audioItem == null) 
			{
				return;
			}
			
			if(audioItem.isLocalFile() || audioItem.isAsset()) 
			{

				Intent intent = new Intent("com.belrelia.audiobook.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
				
				// The bar position is both sent as the seek target and stored as the cache
				// progress, so the two agree.
				int seekProgress = getSeekProgress();
				
				intent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", seekProgress);
				
				if(audioCacheService != null) 
				{
					audioCacheService.setProgress(audioItem.uri, seekProgress);
				}
				
				showCacheStatus(CacheStatus.PLAYING);
								
				startAndBindAudioService(intent);
											
			} 
			else if(! audioItem.type.isLiveStream() && audioItem.isRemote()) 
			{
				
				if(audioCacheService != null) 
				{
					
					if(audioCacheService.isDownloaded(audioItem.uri)) 
					{

						Intent intent = new Intent("com.belrelia.audiobook.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
						
						int seekProgress = getSeekProgress();
						intent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", seekProgress);
						
						audioCacheService.setProgress(audioItem.uri, seekProgress);
												
						// The status reads STREAMING if the service is already streaming this same
						// file, otherwise PLAYING.
						boolean streaming = (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming());
					
						showCacheStatus(streaming ? CacheStatus.STREAMING : CacheStatus.PLAYING);
						
						startAndBindAudioService(intent);
						
					} 
					else 
					{
						
						if(playerType == PlayerType.STREAM) 
						{
												
							Intent intent = new Intent("com.belrelia.audiobook.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
						
							int seekProgress = getSeekProgress();
							intent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", seekProgress);
							
							audioCacheService.setProgress(audioItem.uri, seekProgress);
													
							// The status reads PLAYING if the service is already playing this file
							// from local storage, otherwise STREAMING.
							boolean playing = (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocal());
						
							showCacheStatus(playing ? CacheStatus.PLAYING : CacheStatus.STREAMING);
							
							startAndBindAudioService(intent);
					
						}
						else if(isDownloadable(audioItem.uri)) 
						{
								
							String fromUri = audioItem.uri;								
							
							if(fromUri == null || fromUri.length() <= 0) 
							{
								return;
							}
						
							// The current bar position is stored before the download, so autoplay
							// can start from it. Without external storage only a toast is shown.
							if(StorageChecker.isExternalStorageAvailable()) 
							{					
								
								audioCacheService.setProgress(audioItem.uri, getSeekProgress());
								
								if(! audioCacheService.download(fromUri, true)) 
								{															
									
									Toast.makeText(Podcast_1586766605_7c3fba2316_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									
								}
								
							} 
							else 
							{								
								Toast.makeText(Podcast_1586766605_7c3fba2316_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
							}
								
						}
							
					}
					
				} 
				else 
				{				
					// Remote files need the cache service for every path, so an unbound service
					// only produces a toast.
					Toast.makeText(Podcast_1586766605_7c3fba2316_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				}
				
			}
						
		}		
		
		
		@Override
		protected void setContentView() 
		{
		
			setContentView(R.layout.audio_episode_main);		
			
		}

		
	}
