/*
 * Runs the screen for one podcast episode. The screen shows one playlist item chosen by index and
 * lets the user play, pause, stream, download or delete it. Playback commands go to AudioService
 * as started intents. The bound AudioService and AudioCacheService objects are read directly for
 * position, playback state and cache status. Three local broadcast receivers, live between onStart
 * and onStop, feed state, position, track, download and cache events into the status text, seek
 * bar, buttons and menu. The playlist and trackIndex fields are the shared key that every handler
 * checks before it touches the UI.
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

public class Podcast_1586766333_7159bfa752_Episode extends AndromoActivity {
    /**
     * Class-wide switch read by onPrepareOptionsMenu and onCreateContextMenu. While it is true,
     * download entries may appear; nothing in this file changes it.
     */
    private static boolean downloadEnabled = true;

    @Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Podcast_1586766333_7159bfa752_activity_title);
	}
    
    @Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}
	
    /**
     * Handles AudioService broadcasts. Each branch first ties the event to this screen, by player
     * type, playlist position or file uri, so events for another player or episode do not
     * overwrite what is shown here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

        	if ("com.belrelia.audiobook.broadcast.STATE_CHANGED".equals(action)) {
        		String value = intent.getStringExtra("com.belrelia.audiobook.extra.STATE");
        		int playerType = intent.getIntExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 0);
        		AudioItem item = (AudioItem)intent.getParcelableExtra("com.belrelia.audiobook.extra.CURRENT_ITEM");
        		
        		// Acts only when the broadcast comes from player type 2, carries an item, and the
        		// playlist's current index equals trackIndex with that same item. For example,
        		// with the service on track 3 and this screen on track 4, the else branch runs.
        		if (playerType == 2 && playlist != null && item != null && playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem())) {
    				// Enum.valueOf throws on a null or unknown name, so the service must send a
    				// valid PlaybackState name in the STATE extra.
    				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);
    				updatePlayButtons(state == AudioService.PlaybackState.Playing);
    
    				if (state == AudioService.PlaybackState.Playing) {
    					updateProgressUi();
    					stopBlink();
    					// A cache status the cache knows, such as DOWNLOADED or STREAMING, is
    					// shown instead of the generic PLAYING label.
    					showStatus(resolveCacheStatus(getCurrentUri(), CacheStatus.PLAYING));
    				} else if (state == AudioService.PlaybackState.Paused) {
    					// Paused playback makes the current time blink until a later Playing or
    					// Stopped state stops it.
    					startBlink();
    					showStatus(CacheStatus.PAUSED);
    				} else if (state == AudioService.PlaybackState.Stopped) {
        				resetProgress();
    					stopBlink();
    					showStatus(resolveCacheStatus(getCurrentUri(), CacheStatus.STOPPED));
    				} else if (state == AudioService.PlaybackState.Preparing) {
    					stopBlink();

    					if (playlist != null) {
    						AudioItem currentItem = playlist.getItem(trackIndex);
    						// The buffering text is only for remote items not yet in the cache.
    						// Local or downloaded items keep their previous status text.
    						if (currentItem != null && currentItem.isRemote() && !(audioCache != null && audioCache.isDownloaded(currentItem.uri))) {
    							setStatusText(getString(R.string.buffering));
    						}
    					}
    				}
    				
    				// The goto-track item is refreshed only on Playing; other states leave its
    				// visibility as it was.
    				if (AudioService.PlaybackState.valueOf(value) == AudioService.PlaybackState.Playing) {
    					updateGotoTrackButton();
    				}
        		} else {
	        		// A broadcast for another player or track returns this screen to idle. The bar
	        		// is zeroed first, then the saved position for this episode replaces the zero
	        		// if it is above zero.
	        		resetProgress();
	        		restoreDownloadProgress(getCurrentUri());
         			updatePlayButtons(false);
	    			stopBlink();
        		}        		
        	} else if ("com.belrelia.audiobook.broadcast.POSITION_CHANGED".equals(action)) {
        		// The file uri, not the track index, decides whether the position belongs to this
        		// episode.
        		String filePath = intent.getStringExtra("com.belrelia.audiobook.extra.FILE");

        		if (isCurrentItem(filePath)) {
        			// The value is in seek bar units (loadTrack sets the maximum to duration times
        			// 1000). A missing extra yields 0.
        			int seekPosition = intent.getIntExtra("com.belrelia.audiobook.extra.SEEK_POSITION", 0);
    				
			    	if (getSeekBar() != null) {
			    		seekBar.setProgress(seekPosition);
			    		setCurrentTime(TimeFormatter.formatTime(seekPosition));
			    	}
			    	
			    	if (audioCache != null) {
						// Storing each reported position in the cache lets restoreDownloadProgress
						// and updateProgressUi put the bar back after the service moves on or the
						// screen restarts.
						audioCache.setProgress(filePath, seekPosition);
					}
        		}
            } else if ("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // the now-playing text is not shown on this screen
            } else if ("com.belrelia.audiobook.broadcast.TRACK_CHANGED".equals(action)) {
            	// The value is -1 when the extra is absent. loadTrack changes nothing when the
            	// playlist returns no item for the index.
            	final int newTrackIndex = intent.getIntExtra("com.belrelia.audiobook.extra.TRACK_INDEX", -1);
            	
            	// The screen follows the service to the new track only when the service holds this
            	// same playlist, and it skips reloading the track already shown.
            	if (isPlaylistActive() && newTrackIndex != trackIndex) {
            		loadTrack(newTrackIndex);
            	}
            } else if ("com.belrelia.audiobook.broadcast.ERROR".equals(action)) {
            	// Errors are shown only while the audio service is bound.
            	if (audioService != null) {
            		showStatus(CacheStatus.ERROR);
            	}
            }
        }
    }
    
    /**
     * Reflects FileDownloader progress, cancel and error broadcasts, but only for the episode
     * whose uri equals getCurrentUri(). A missing or zero-length uri never matches.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.belrelia.audiobook.FileDownloader.broadcast.PROGRESS".equals(action)) {
            	String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");

            	if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
	            	long downloadedBytes = intent.getLongExtra("com.belrelia.audiobook.extra.PROGRESS_BYTES", 0);
	                long totalBytes = intent.getLongExtra("com.belrelia.audiobook.extra.TOTAL_BYTES", 0);

	                // With a known total, the status reads as downloaded of total and the bar
	                // fills. For example, 5 MB of 20 MB sets the maximum from 20 MB and the
	                // progress from 5 MB, after both pass through toProgressUnits. A total of zero
	                // or less means the size is unknown, so only the byte count is shown and the
	                // bar is left alone.
	                if (totalBytes > 0) {
	                	setStatusText(TimeFormatter.formatProgress(context, downloadedBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
	                	
	                	int downloadedTime = TimeFormatter.toProgressUnits(downloadedBytes);
	                	int totalTime = TimeFormatter.toProgressUnits(totalBytes);

	                	// Looked up once and kept; onStop does not clear this field.
	                	if (downloadProgress == null) {
		                	downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
	                	}
	                	
	                	if (downloadProgress != null) {
			                downloadProgress.setMax(totalTime);
			                downloadProgress.setProgress(downloadedTime);			                
			                // The bar hides itself once the converted downloaded value reaches the
			                // converted total.
			                downloadProgress.setVisibility(downloadedTime < totalTime ? View.VISIBLE : View.GONE);
	                	}
	                } else {
	                	setStatusText(TimeFormatter.formatByteCount(context, downloadedBytes, context.getString(R.string.downloading_x_bytesize)));
	                }
	                
	                // The download and cancel entries depend on cache status, which changes while
	                // a download runs.
	                updateMenuVisibility();
            	}
            } else if ("com.belrelia.audiobook.FileDownloader.broadcast.CANCELLED".equals(action)) {
            	String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");

            	if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
	            	// A cancelled download hides the bar and shows CANCELLED for this episode
	            	// only.
	            	showStatus(CacheStatus.CANCELLED);
	            	hideDownloadProgress();
	            	updateMenuVisibility();
            	}
            } else if ("com.belrelia.audiobook.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
	                String message = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");
	
	                // A message from the downloader is preferred over the generic ERROR label; an
	                // empty message counts as none.
	                if (message != null && message.length() > 0) {
	                	setStatusText(context.getString(R.string.error_message, message));
	                } else {
	                	showStatus(CacheStatus.ERROR);
	                }
	                
	            	hideDownloadProgress();
	                updateMenuVisibility();
                }
            }
        }
    }
    
    /**
     * Reacts to AudioCacheService broadcasts: cache file loads, download start, completion,
     * deletion, cancel, errors and status changes. LOADED is filtered by cache file name; every
     * other action is filtered to this episode's uri.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.belrelia.audiobook.AudioCache.broadcast.LOADED".equals(action)) {
            	final String filename = intent.getStringExtra("com.belrelia.audiobook.extra.FILENAME");
            	
            	// Both the shared cache file and this podcast's own cache file count, since either
            	// can change which menu items apply.
            	if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast_1586766333_7159bfa752_cache.dat"))) {
            		updateMenuVisibility();
            	}
            } else if ("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADING".equals(action)) {
            	String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
            	
            	if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
            		updateMenuVisibility();
            	}
            } else if ("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED".equals(action)) {
            	String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
            	
            	if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
            		hideDownloadProgress();
            		updateMenuVisibility();
            		
            		// The status label is updated before anything is stored, so it changes even
            		// when no cache or playlist is available.
            		showStatus(CacheStatus.DOWNLOADED);
            		
            		if (audioCache != null && playlist != null) {
            			// -1 stands for "no position known"; only when the service is on this track is the
            			// current playback position saved along with the DOWNLOADED status.
            			int currentPosition = -1;
            			
            			if (audioService != null && isCurrentTrackPlaying()) {
		        			// The service's position is taken only when the service is on the
		        			// track shown here.
		        			currentPosition = audioService.getPosition();
		        		}

	                	// With a known position, position and status are saved together. Otherwise
	                	// only the status changes and any saved position stays.
	                	if (currentPosition != -1) {
	                		audioCache.setProgressAndStatus(fromUri, currentPosition, CacheStatus.DOWNLOADED);
	                	} else {
		    				audioCache.setStatus(fromUri, CacheStatus.DOWNLOADED);
	                	}
            		}
            	}
            } else if ("com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            	// Handled like DOWNLOADED: a request for a file already cached ends in the same UI
            	// and the same stored status.
            	String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
            	
            	if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
            		hideDownloadProgress();
            		updateMenuVisibility();
            		
            		showStatus(CacheStatus.DOWNLOADED);
            		
            		if (audioCache != null && playlist != null) {
            			int currentPosition = -1;
            			
            			// isCurrentTrackPlaying() returns false when audioService is null, so
            			// getPosition below only runs with a bound service.
            			if (isCurrentTrackPlaying()) {
		        			currentPosition = audioService.getPosition();
		        		}

	                	if (currentPosition != -1) {
	                		audioCache.setProgressAndStatus(fromUri, currentPosition, CacheStatus.DOWNLOADED);
	                	} else {
		    				audioCache.setStatus(fromUri, CacheStatus.DOWNLOADED);
	                	}
            		}
            	}
            } else if ("com.belrelia.audiobook.AudioCache.broadcast.DELETED".equals(action)) {
            	String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
            	
            	if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
            		// The deleted notice stays for 4500 ms. The delayed task then replaces it with
            		// live state: PLAYING or PAUSED from the service, otherwise the cache's status
            		// for whatever episode is shown at that moment.
            		setStatusText(context.getString(R.string.status_deleted));
            		
            		if (handler != null) {
	            		// The runnable reads audioService and audioCache when it runs, not when it
	            		// is posted. After an intervening onStop both are null, so it only
	            		// refreshes the menu.
	            		handler.postDelayed(new Runnable() {
		        			@Override
		        			public void run() {
		        				if (audioService != null) {
		        					if (audioService.isPlaying()) {
		        						showStatus(CacheStatus.PLAYING);
		        					} else if (audioService.isPaused()) {
		        						showStatus(CacheStatus.PAUSED);
		        					} else if (audioCache != null) {
		        						showStatus(audioCache.getStatus(getCurrentUri()));
		        					}
		        				} else if (audioCache != null) {
		        					showStatus(audioCache.getStatus(getCurrentUri()));
		        				}
		        				
		        				updateMenuVisibility();
		        			}
	            		}, 4500);
            		}
            		
            		// The toast is shown whether or not the delayed status refresh was scheduled.
            		Toast.makeText(Podcast_1586766333_7159bfa752_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
            	}
            } else if ("com.belrelia.audiobook.AudioCache.broadcast.CANCELLED".equals(action)) {
            	String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
            	
            	if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
            		showStatus(CacheStatus.CANCELLED);
            		updateMenuVisibility();
            	}
            } else if ("com.belrelia.audiobook.AudioCache.broadcast.ERROR".equals(action)) {
            	String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
            	
            	if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
            		String message = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");

	                if (message != null && message.length() > 0) {
	                	setStatusText(context.getString(R.string.error_message, message));
	                } else {
	                	showStatus(CacheStatus.ERROR);
	                }
	                
	                updateMenuVisibility();
            	}
            } else if ("com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            	// STATUS_CHANGE names its uri in the FILE extra, not FROM_URI.
            	String file = intent.getStringExtra("com.belrelia.audiobook.extra.FILE");
            	
            	if (file != null && file.length() > 0 && file.equals(getCurrentUri())) {
            		String value = intent.getStringExtra("com.belrelia.audiobook.extra.STATUS");
            		
            		if (value != null) {
            			// valueOf throws for a name CacheStatus does not define, so senders must
            			// use CacheStatus names. A null value was already skipped.
            			CacheStatus status = CacheStatus.valueOf(value);
            			showStatus(status);
                		updateMenuVisibility();
            		}
            	}
            }
        }
    }

    /**
     * Resolved once in onCreate from the activity's package-qualified name; -1 means not yet
     * resolved.
     */
    int activityId = -1;

    /**
     * Playlist shown here. After the audio service connects, this field may point at the service's
     * own playlist object, so current index and item are then shared with the service.
     */
    private Playlist playlist;
    
    /**
     * Index of the shown item in playlist. It stays -1 until loadTrack accepts an index, and it is
     * saved under the key Track across recreation.
     */
    private int trackIndex = -1;

    private boolean showShareOption = true;

	/**
	 * Menu items cached by onCreateOptionsMenu so that broadcasts and service callbacks can toggle
	 * visibility without rebuilding the menu. They are null until the menu exists, and every user
	 * checks for that.
	 */
	private MenuItem gotoTrackItem;

	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Last swatch color applied to the controls and header backgrounds.
	 */
	private int toolbarColor;

	private ProgressBar downloadProgress;
	
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;

    /**
     * Mode used by the play button and the context Play entry. onStart replaces it with the user's
     * preference each time the screen starts.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    
	/**
	 * Handler for the play button, and for the whole buttons area while paused or stopped. It
	 * plays in the preference-chosen mode.
	 */
	final class PlayClickListener implements View.OnClickListener {
	    @Override
	    public final void onClick(View view) {
	    	playWithMode(streamMode);
	    	
    		getActivityTitleForAnalytics();
		}
	}

	final class PauseClickListener  implements View.OnClickListener {
	    @Override
	    public final void onClick(View view) {
	    	pausePlayback();
		}
	}
	
	/**
	 * Created during construction on the main thread, so posted tasks run on the UI thread.
	 */
	private final Handler handler = new Handler();
	
	private int themeColor = 0xdfffffff;
    
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    
    private LocalBroadcastManager localBroadcastManager;

    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Inflates the episode controls into the stub, wires the play and pause buttons, and restores
     * or reads the track index. Service binding and receivers wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Podcast_1586766333_7159bfa752_activity_title);
        
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.episode_controls);
			// -1 equals View.NO_ID, so the inflated root keeps the id given in its own layout.
			viewStub.setInflatedId(-1);
			View controls = viewStub.inflate();

			if (controls == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Registering these views for context menus makes a long press open
			// onCreateContextMenu with the play, download and cache choices.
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
		
        if (activityId == -1) {
        	activityId = AppUtils.getActivityId(this, "com.belrelia.audiobook.Podcast_1586766333_7159bfa752");
        }

		// The saved index is kept even if it cannot be loaded yet; onStart loads it once a
		// playlist is available.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");

			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}

        if (playlist != null && trackIndex == -1) {
	        Intent intent = this.getIntent();

	        if (intent != null) {
		        int index = intent.getIntExtra("TRACK_INDEX", -1);

	        	playlist = Podcast_1586766333_7159bfa752_PlaylistManager.getLoadedPlaylist();	        
		        
	            loadTrack(index);
	        }
        }

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);
        
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // 0xffffffff is -1 as a Java int, so applyThemeColor takes its theme-attribute branch
        // instead of using a literal color.
        applyThemeColor(0xffffffff);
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
	protected boolean isDetailActivity() {
		return true;
	}

    @Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Reuses this screen for a new episode request. The intent replaces getIntent(), a freshly
	 * loaded playlist replaces the old one if present, and an index of -1 keeps the current track.
	 */
	@Override
    public void onNewIntent(Intent intent) {
    	if (intent != null) {
    		this.setIntent(intent);
    		
    		Playlist newPlaylist = Podcast_1586766333_7159bfa752_PlaylistManager.getLoadedPlaylist();
            
            if (newPlaylist != null) {
            	playlist = newPlaylist;
            }
            
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            
            if (index != -1) {
            	loadTrack(index);
            }
    	}
    }

	/**
	 * Sets trackIndex and fills the header views from the item, then aligns status, progress,
	 * menus and buttons with the cache and the service. An index with no item changes nothing, not
	 * even trackIndex.
	 */
	private void loadTrack(int index) {
		if (playlist != null) {
			AudioItem newItem = playlist.getItem(index);

    		if (newItem != null) {
				trackIndex = index;

				String trackTitle = newItem.title;
	    		String description = newItem.description;
	    		String releaseDateText = "";
	    		String dateString = newItem.date;
	    		Date date;
	    		Date now = new Date();
				
	    		// A parsable date becomes a relative span with one-minute resolution (60 * 1000
	    		// ms). An unparsable one is shown as written, and a null or zero-length one hides
	    		// the date row.
	    		if (dateString != null && dateString.length() > 0) {
	    			date = DateParser.parse(dateString);
	
	    			if (date != null) {
	    				releaseDateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), 60 * 1000, 0x00050000).toString();
	    			} else {
	    				releaseDateText = dateString;
	    			}
	    		}
	    		
	    		TextView titleText = (TextView)findViewById(R.id.title_text);

				if (titleText != null) {
					titleText.setText(trackTitle);
				}

	    		TextView trackText = (TextView)findViewById(R.id.track_text);

				if (trackIndex != -1 && playlist != null) {
			    	// x_of_y gets 1-based numbers: index 2 in a 10-item playlist passes 3 and 10.
			    	String text = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			    	
			    	if (trackText != null) {
			    		trackText.setText(text);
			    		trackText.setVisibility(View.VISIBLE);
			    	}
				} else if (trackText != null) {
					trackText.setVisibility(View.GONE);
				}
				
	    		TextView dateText = (TextView)findViewById(R.id.date_text);
	    		
				if (releaseDateText != null && releaseDateText.length() > 0) {
					if (dateText != null) {
						dateText.setText(releaseDateText);
						dateText.setVisibility(View.VISIBLE);
					}
				} else if (dateText != null) {
					dateText.setVisibility(View.GONE);
				}
				
				TextView descriptionText = (TextView)findViewById(R.id.description_text);
				
				if (descriptionText != null) {
					descriptionText.setText(description != null ? description : getString(R.string.no_description));
				}
				
    			TextView artistHeadingText = (TextView)findViewById(R.id.artist_heading);
    			View artistLine = (View)findViewById(R.id.artist_line);
    			TextView artistText = (TextView)findViewById(R.id.artist_text);
    			
				if ("".length() > 0) {
					if (artistHeadingText != null) {
						artistHeadingText.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText("");
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingText != null) {
						artistHeadingText.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				
				updateCacheStatus(newItem.uri);
				
            	// The download bar stays only while this uri is DOWNLOADING, so switching tracks
            	// hides another episode's progress.
            	if (getCacheStatus(newItem.uri) != CacheStatus.DOWNLOADING) {
            		hideDownloadProgress();
            	}

				// Item duration is in seconds and the bar uses thousandths, so 90 seconds gives a
				// maximum of 90000. A duration of zero or less leaves the previous maximum and
				// total time until the service reports one.
				if (newItem.duration > 0) {
		    		setTotalTime(TimeFormatter.formatSeconds(newItem.duration));
		    		
		    		if (getSeekBar() != null) {
		    			seekBar.setMax(newItem.duration * 1000);
		    		}
				}
            	// The saved position is applied before syncWithService, so a service Playing on
            	// this track can then replace it through updateProgressUi.
            	restoreDownloadProgress(newItem.uri);
								
    			updateGotoTrackButton();
    			updateMenuVisibility();
    			syncWithService();
    	        
    	        @SuppressWarnings("unused")
    			String activityTitle = this.getActivityTitleForAnalytics();

				@SuppressWarnings("unused")
				String activityLabel = "Podcast (" + AppUtils.getActivityName(this, activityId) + ")";
    		}
		}
	}

    @Override
    public void onBackPressed() {
    	this.finish();
    	
    	super.onBackPressed();
    }

    /**
     * Inflates the menu and keeps the items that updateMenuVisibility and onPrepareOptionsMenu
     * toggle. While showShareOption is true, share is pinned to the toolbar; otherwise it is
     * removed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        
        downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
    	if (showShareOption) {
			MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
    	} else {
    		menu.removeItem(R.id.share);
    	}
    	
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Reconnects everything onStop tore down. It loads the playlist and track, reads the player
     * preference, binds the audio and cache services, and registers the three receivers. The
     * binding flags stop a second bind while one is pending.
     */
    @Override
    public void onStart() {
        super.onStart();

		// getLoadedPlaylist may still return null. In that case no track loads here, and the audio
		// connection may adopt the service's playlist instead.
		if (playlist == null) {
        	playlist = Podcast_1586766333_7159bfa752_PlaylistManager.getLoadedPlaylist();
		}

        if (playlist != null) {
        	int index = -1;
        	
	        if (trackIndex != -1) {
	        	index = trackIndex;
	        	
	            loadTrack(index);
	        } else {
		        Intent intent = this.getIntent();
		        
		        if (intent != null) {
			        index = intent.getIntExtra("TRACK_INDEX", -1);
			        
			        if (index != -1) {
			        	loadTrack(index);
			        }
		        }
	        }
        }
        
        streamMode = PodcastPreferences.getPlayerType(this);
		
        if (!serviceBound && !serviceBinding) {
        	serviceBinding = true;

        	// The START action and player type 2 travel with the bind intent; BIND_AUTO_CREATE
        	// creates the service if needed.
        	Intent startServiceIntent = new Intent("com.belrelia.audiobook.audio.action.START", null, this.getApplicationContext(), AudioService.class);
			startServiceIntent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);

			Intent service = startServiceIntent;
        	
			this.bindService(service, audioConnection, BIND_AUTO_CREATE);
        }
        
        if (!cacheBound && !cacheBinding) {
        	cacheBinding = true;

        	Intent startCacheServiceIntent = new Intent("com.belrelia.audiobook.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);

			Intent cacheService = startCacheServiceIntent;
        	
			// Starting the cache service before binding keeps it running after onStop unbinds, so
			// downloads continue while the screen is gone.
			startService(cacheService);
			bindService(cacheService, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheBound && audioCache != null) {
			audioCache.mergeAndDelete("audio_cache.dat");
			audioCache.selectCache("Podcast_1586766333_7159bfa752_cache.dat");
        }
        
        // Receivers exist only between onStart and onStop; the null checks prevent a second
        // registration.
        if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.belrelia.audiobook.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.belrelia.audiobook.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.belrelia.audiobook.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.belrelia.audiobook.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioReceiver = new AudioServiceReceiver();
			
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
        }
        
        if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.belrelia.audiobook.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.belrelia.audiobook.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.belrelia.audiobook.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.belrelia.audiobook.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			downloaderReceiver = new FileDownloaderReceiver();

			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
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
        
		// Called last so the seek bar reflects whatever the bindings above already provide. A
		// pending bind calls it again on connect.
		updateProgressUi();
    }

    /**
     * Asks the cache service to save before audioCache is cleared below. It then unbinds both
     * services and unregisters all receivers, so no broadcast reaches a stopped screen.
     */
    @Override
    public void onStop() {
    	super.onStop();
    	
    	AudioCacheService.requestSave(this, audioCache);
    	
		// Unbinding while still binding cancels the pending connection, so onServiceConnected
		// cannot run after stop.
		if (serviceBound || serviceBinding) {
	        unbindService(audioConnection);

	        serviceBound = false;
	        serviceBinding = false;

	        audioService = null;
        }
		
		if (cacheBound) {
	        unbindService(cacheConnection);

	        cacheBound = false;
	        cacheBinding = false;

	        audioCache = null;
		}
		
        if (audioReceiver != null) {
        	localBroadcastManager.unregisterReceiver(audioReceiver);
        	
        	audioReceiver = null;
        }

        if (downloaderReceiver != null) {
        	localBroadcastManager.unregisterReceiver(downloaderReceiver);
        	
        	downloaderReceiver = null;
        }
        
        if (cacheReceiver != null) {
        	localBroadcastManager.unregisterReceiver(cacheReceiver);
        	
        	cacheReceiver = null;
        }
        
        // The blink starts again on the next start once the service reconnects paused.
        stopBlink();
        // Clearing seekBar also ends the progressUpdater loop, which stops reposting once it sees
        // a null seekBar. Both views are looked up again on next use.
        statusText = null;
        seekBar = null;
    }

    /**
     * Recomputes all menu visibility from scratch each time the menu is shown, reading the bound
     * services directly.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
        	if (playlist != null && audioService != null) {
        		boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

	        	int newTrackIndex = playlist.getCurrentIndex();
	        	
	        	// Goto is shown only when the service holds this playlist, has a current index,
	        	// and that index differs from the shown one. For example, service on 2 and screen
	        	// on 5 shows it.
	        	this.gotoTrackItem.setVisible(isPlaylist && newTrackIndex != -1 && newTrackIndex != trackIndex);
        	} else {
        		this.gotoTrackItem.setVisible(false);
        	}
        }
        
    	if (downloadEnabled && audioCache != null && playlist != null) {
    		String currentUri = getCurrentUri();
    		
        	boolean downloadable = false;
			
    		AudioItem item = playlist.getItem(trackIndex);
    		
    		if (item != null) {
    			// Download and cancel need a remote item that is not cached yet.
    			if (item.isRemote() && !audioCache.isDownloaded(currentUri)) {
    				downloadable = true;
    			}
    		}

    		if (downloadItem != null) {
    			// Download needs a status other than QUEUED, DOWNLOADING, DOWNLOADED or PLAYING;
    			// cancel needs QUEUED or DOWNLOADING.
    			downloadItem.setVisible(downloadable && canDownload(currentUri));
    		}

    		if (cancelDownloadItem != null) {
    			cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(currentUri));
    		}

    		if (deleteItem != null) {
    			// Delete depends only on the file being cached, whether or not the item is remote.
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

    /**
     * Handles options menu actions. With the cache service bound, downloads and deletes are called
     * on it directly; otherwise an intent starts AudioCacheService with the same request.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	Intent intent;

        switch (item.getItemId()) {
			case R.id.goto_current_track:
				if (playlist != null) {
		        	int newTrackIndex = playlist.getCurrentIndex();
		        	
		        	if (newTrackIndex != -1) {
		        		loadTrack(newTrackIndex);
		        	} else {
		            	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		        	}
				} else {
		        	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				
				return true;
				
			case R.id.stop:
				// Stop is sent only when the service holds this playlist, whichever track it is
				// on.
				if (isPlaylistActive()) {
					intent = new Intent("com.belrelia.audiobook.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
					
		        	this.startService(intent);
				}
				
				return true;
				
			case R.id.rewind:
				// Rewind applies only when the service is on this exact track.
				if (isCurrentTrackPlaying()) {
		        	// isCurrentTrackPlaying() is true only when audioService is non-null, so this call
		        	// cannot hit a null service.
		        	audioService.seekTo(0);

		        	if (audioCache != null && playlist != null) {
		        		AudioItem currentItem = playlist.getCurrentItem();
		        		
		        		if (currentItem != null) {
		        			// The saved position is reset for the service's current item, which
		        			// is the shown one.
		        			audioCache.setProgress(currentItem.uri, 0);
		        		}
		        	}

		        	if (getSeekBar() != null && isCurrentTrackPlaying()) {
		        		seekBar.setProgress(0);
		        		setCurrentTime("0:00");
		        	}
		        }
				
				return true;
				
			case R.id.download:
				if (audioCache != null) {
	        		audioCache.download(getCurrentUri(), false);
	        	} else {
	        		intent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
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
				if (audioCache != null) {
	    			audioCache.deleteCache(getCurrentUri());
	    		} else {
	        		intent = new Intent("com.belrelia.audiobook.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentUri());

					startService(intent);
	        	}
				
				return true;

			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
        		this.startActivity(intent);
        		
				return true;
				
			// Builds a share line from title, artist, album and date, followed by the item uri.
			// For example, title Ep 5, artist Ann, no album and a parsable date give Ep 5 (Ann,
			// short date) then the uri. With no playlist, the activity title is used; with a
			// playlist but no item, the text stays empty.
			case R.id.share:
				String text = "";
				String subject = getTitle().toString();

				if (playlist != null) {
					AudioItem newItem = playlist.getItem(trackIndex);
				
					if (newItem != null) {
						String itemTitle = newItem.title;
						String artist = newItem.artist;
						String album = newItem.album;
						String dateStr = newItem.date;
						
						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasDate = dateStr != null && dateStr.length() > 0;
						
						if (hasArtist || hasAlbum || hasDate) {
							itemTitle += " (";
							
							if (hasArtist) {
								itemTitle += artist;
								
								if (hasAlbum) {
									itemTitle += ", " + album;
								}
	
								if (hasDate) {
									Date date = DateParser.parse(dateStr);
									
									if (date != null) {
										// A date that DateParser.parse cannot read is left out of
										// the text, not shown raw.
										itemTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							} else if (hasAlbum) {
								itemTitle += album;
	
								if (hasDate) {
									Date date = DateParser.parse(dateStr);
									
									if (date != null) {
										itemTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							} else if (hasDate) {
								Date date = DateParser.parse(dateStr);
								
								if (date != null) {
									itemTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
							
							itemTitle += ")";
						}
						
						itemTitle += " ";
						itemTitle += newItem.uri;
						
						text = itemTitle;
					}

					subject = text;
				}
				
				// ACTION_SEND with text/plain lets the user pick any app that accepts shared text.
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, subject));
				this.startActivity(intent);
				
				return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Context menu ids 11 to 19 are the ones added in onCreateContextMenu: download and play,
     * download, cancel, stream, play, pause, stop, rewind, delete. Cases that break reach the
     * final return true; unknown ids go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
			case 14:
				// Stream forces STREAM mode, whatever the stored preference.
				playWithMode(PlayerType.STREAM);
				break;
				
			case 11:
				if (playlist != null) {
					AudioItem newItem = playlist.getItem(trackIndex);
					
					if (newItem != null) {
						// Android treats PendingIntents with equal intents and the same request
						// code as one. The code from IdGenerator.next() therefore decides whether
						// an earlier autoplay intent is reused or a new one is made.
						int requestCode = IdGenerator.next();
						
						// This pending intent goes to the cache service together with the autoplay
						// request for this track.
						PendingIntent autoplayIntent = Podcast_1586766333_7159bfa752.createPlayPendingIntent(this, playlist, trackIndex, newItem.title, requestCode);

				        if (audioCache != null) {
							audioCache.download(getCurrentUri(), false, true, autoplayIntent);
			        	} else {
			        		Intent intent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentUri());
							intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", true);
							intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY_INTENT", autoplayIntent);

							startService(intent);
			        	}

				        break;
					}
				}
	        	
				return true;
				
			case 12:
		        if (audioCache != null) {
	        		audioCache.download(getCurrentUri(), false);
	        	} else {
	        		Intent intent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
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

			case 15:
				// Play uses the preference-chosen mode, which for an uncached remote item may
				// start a download instead.
				playWithMode(streamMode);
				
				break;

			case 16:
				// Pause is sent only when the service is on this track; pausePlayback repeats that
				// check.
				if (isCurrentTrackPlaying()) {
	    			pausePlayback();
	        	}
				
				return true;

			case 17:
				if (isPlaylistActive()) {
					Intent intent = new Intent("com.belrelia.audiobook.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
					
		        	this.startService(intent);
				}
				
				return true;

			case 18:
				if (isPlaylistActive()) {
		        	// Rewinds the service's current track whenever the service holds this
		        	// playlist. The seek bar below is reset only when that track is the shown one.
		        	audioService.seekTo(0);

		        	if (audioCache != null && playlist != null) {
		        		AudioItem currentItem = playlist.getCurrentItem();
		        		
		        		if (currentItem != null) {
		        			audioCache.setProgress(currentItem.uri, 0);
		        		}
		        	}

		        	if (getSeekBar() != null && isCurrentTrackPlaying()) {
		        		seekBar.setProgress(0);
		        		setCurrentTime("0:00");
		        	}
		        }
		        
				return true;
				
			case 19:
				if (audioCache != null) {
	    			audioCache.deleteCache(getCurrentUri());
	    		} else {
	        		Intent intent = new Intent("com.belrelia.audiobook.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", getCurrentUri());

					startService(intent);
	        	}
		        
				return true;
				
			default:
        		return super.onContextItemSelected(item);
        }

        @SuppressWarnings("unused")
		String activityTitle = this.getActivityTitleForAnalytics();

        return true;
    }

	/**
	 * Adds the item only if its id is not already in the menu, so repeated requests for one id
	 * leave a single entry.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleId) {
		MenuItem menuItem = menu.findItem(id);

		if (menuItem == null) {
			menu.add(Menu.NONE, id, 0, titleId);
		}
	}

    /**
     * Builds the long-press menu. Without both cache and playlist, only the header is set. Items
     * that are not downloadable (local or already cached) get play, pause and stop; downloadable
     * ones get download, cancel and stream choices. Rewind and delete are added in both cases when
     * their conditions hold.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        
        if (menu == null) {
        	return;
        }
        
    	menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCache != null && playlist != null) {
    		boolean downloadable = false;
    		
    		AudioItem item = playlist.getItem(trackIndex);
    		
    		if (item != null) {
    			if (item.isRemote() && !audioCache.isDownloaded(getCurrentUri())) {
    				downloadable = true;
    			}
    		}
    		
    		if (!downloadable) {
        		if (audioService == null) {
    	    		// With no bound service, isCurrentTrackPlaying() is false, so the first
    	    		// operand is true, isPlaying is never called, and Play is always offered.
    	    		if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
    	    			addMenuItem(menu, 15, R.string.audio_context_menu_play);
    	    		}
        		} else {
	        		if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
	        			addMenuItem(menu, 15, R.string.audio_context_menu_play);
	        		}

		    		if (isCurrentTrackPlaying() && audioService.isPlaying()) {
		    			addMenuItem(menu, 16, R.string.audio_context_menu_pause);
		        	}
		    		
		    		if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
		    			addMenuItem(menu, 17, R.string.audio_context_menu_stop);
		        	}
        		}
        	} else {
        		// The download entries need downloads enabled and canDownload; cancel is offered
        		// separately for queued or downloading items.
        		if (downloadEnabled && canDownload(getCurrentUri())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
        		
        		if (isQueuedOrDownloading(getCurrentUri())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
        		}

    			String currentUri = getCurrentUri();
				
        		boolean streamMenuVisible = true;
        		CacheStatus status = CacheStatus.NONE;
				
		        if (audioCache != null) {
	        		status = audioCache.getStatus(currentUri);
	        		// Stream is hidden once the item is already streaming, downloading,
	        		// downloaded, playing or paused.
	        		if ((status == CacheStatus.STREAMING) || (status == CacheStatus.DOWNLOADING) || (status == CacheStatus.DOWNLOADED) || (status == CacheStatus.PLAYING) || (status == CacheStatus.PAUSED)) {
	    				streamMenuVisible = false;
	        		}
	        	}

        		if (streamMenuVisible) {
	    			addMenuItem(menu, 14, R.string.audio_context_menu_stream);
        		}
		        
	    		if (isCurrentTrackPlaying() && audioService.isPlaying()) {
	    			addMenuItem(menu, 16, R.string.audio_context_menu_pause);
	        	}
	    		
	    		if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
	    			addMenuItem(menu, 17, R.string.audio_context_menu_stop);
	        	}
	        }
    		
    		// Rewind needs a seek bar above zero. The field may be null after onStop until
    		// getSeekBar runs again.
    		if (seekBar != null && seekBar.getProgress() > 0) {
    			addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
    		}
    		
    		if (audioCache.isDownloaded(getCurrentUri())) {
    			addMenuItem(menu, 19, R.string.audio_context_menu_delete);
    		}
        }
    }

	/**
	 * True when the playlist's own current index is the shown track; the service is not consulted.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	private boolean isQueuedOrDownloading(String uri) {
		if (audioCache != null) {
			CacheStatus status = audioCache.getStatus(uri);
			
			if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * False without a bound cache. Otherwise false only for queued, downloading, downloaded or
	 * playing, so NONE, CANCELLED, ERROR and other statuses allow a new download.
	 */
	private boolean canDownload(String uri) {
		if (audioCache != null) {
			CacheStatus status = audioCache.getStatus(uri);
			
			if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING || status == CacheStatus.DOWNLOADED || status == CacheStatus.PLAYING) {
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}

	private boolean isDownloading(String uri) {
		if (audioCache != null) {
			CacheStatus status = audioCache.getStatus(uri);
			
			if (status == CacheStatus.DOWNLOADING) {
				return true;
			}
		}
		
		return false;
	}

	private CacheStatus getCacheStatus(String uri) {
		// Returns NONE when the cache is not bound, the same value resolveCacheStatus treats as
		// unknown.
		if (audioCache != null) {
			return audioCache.getStatus(uri);
		}
		
		return CacheStatus.NONE;
	}

	/**
	 * Finds the seek bar lazily. Callers null-check the result and then use the seekBar field
	 * directly.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		
		return seekBar;
	}
	
	private void setCurrentTime(String text) {
		if (currentTimeText == null) {
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		
		if (currentTimeText != null) {
			currentTimeText.setText(text);
		}
	}
	
	private void setTotalTime(String text) {
		if (totalTimeText == null) {
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		
		if (totalTimeText != null) {
			totalTimeText.setText(text);
		}
	}
	
	private void setStatusText(String text) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		
		if (statusText != null) {
			statusText.setText(text);
		}
	}
	
	private void showStatus(CacheStatus status) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}

		if (statusText != null) {
			// STOPPED and READY clear the text; every other status shows its label.
			if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	private void hideDownloadProgress() {
    	if (downloadProgress == null) {
        	downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
    	}
    	
    	if (downloadProgress != null) {
    		downloadProgress.setVisibility(View.GONE);
    	}
	}

	/**
	 * Moves the seek bar to the saved position for this uri. Despite the name it concerns playback
	 * position, not download progress. A saved position of 0 or less resets the bar to zero.
	 */
	private void restoreDownloadProgress(String fileUri) {
        // Without a bound cache nothing changes, so any position already on the bar stays.
        if (audioCache != null) {
        	final int position = audioCache.getProgress(fileUri);
        	
            if (position > 0) {
		    	if (getSeekBar() != null) {
		    		seekBar.setProgress(position);
		    		setCurrentTime(TimeFormatter.formatTime(position));
		    	}
            } else {
            	resetProgress();
            }
        }
	}

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Only the track index survives recreation; the playlist comes back from the playlist
        // manager or from the service.
        savedInstanceState.putInt("Track", trackIndex);
    }

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
	}

	/**
	 * serviceBinding is set when a bind is requested, and serviceBound once the binder yields a
	 * service. onStop clears both.
	 */
	private boolean serviceBinding;
	private boolean serviceBound;
	private AudioService audioService;

	/**
	 * Connection for AudioService. On connect, this screen's playlist is installed when the
	 * service has none or is idle on a different one. The service's object is adopted when both
	 * are the same playlist, and a different playlist that is active is left playing. Without a
	 * local playlist, the service's playlist is adopted if it belongs to this screen.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            
            // A null service returns early with serviceBound false and serviceBinding still true,
            // so onStart does not bind again until onStop clears the flag.
            if (audioService == null) {
            	return;
            }
            
            serviceBound = true;

			updateProgressUi();
			
			if (playlist != null) {
	    		Playlist servicePlaylist = audioService.getPlaylist();

	    		if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					// Uses the same player type value that the STATE_CHANGED handler requires.
					audioService.playerType = 2;
	    		} else if (playlist.isSamePlaylist(servicePlaylist)) {
	    			playlist = servicePlaylist;
	    		} else if (servicePlaylist.state != AudioService.PlaybackState.Preparing && servicePlaylist.state != AudioService.PlaybackState.Playing && servicePlaylist.state != AudioService.PlaybackState.Paused) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
	    		}
				
				// The menu is rebuilt because goto-track and the download entries depend on the
				// service.
				supportInvalidateOptionsMenu();
				
				if (audioService != null) {
		    		// A reconnect to a service paused on this very item restarts the blink that
		    		// onStop stopped.
		    		if (playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
		    			AudioItem currentItem = playlist.getCurrentItem();
		    			
		    			if (currentItem != null) {
		    				if (currentItem.isSameAs(audioService.getCurrentItem())) {
		    					startBlink();
		    				}
		    			}
		    		}
				}
			} else {
	    		Playlist servicePlaylist = audioService.getPlaylist();
	    		
	    		if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
	    			String thisClassName = Podcast_1586766333_7159bfa752_Episode.this.getClass().getName();
	    			
	    			// The service's playlist is adopted only if its recorded activity class name
	    			// equals this class, or this class name contains its owner name.
	    			if (thisClassName.equals(servicePlaylist.activityClassName) || thisClassName.contains(servicePlaylist.ownerName)) {
	    				playlist = servicePlaylist;
	    				loadTrack(playlist.getCurrentIndex());
	    			}
	    		}
			}
        }

		@Override
        public final void onServiceDisconnected(ComponentName className) {
			// Cleared on disconnect, so later calls take their no-service paths.
			serviceBound = false;

			audioService = null;
        }
    };

	/**
	 * Shows exactly one of play and pause, and points the whole buttons area at the matching
	 * listener, so a tap anywhere on it toggles playback.
	 */
	private void updatePlayButtons(boolean playing) {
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
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}

		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
    }

	private int getSeekProgress() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		} else {
			return 0;
		}
	}

	/**
	 * Starts this track in the requested mode. Local files and assets play directly, and live
	 * streams and other non-remote items do nothing. Remote items play from the cache if
	 * downloaded, stream in STREAM mode, or otherwise start a download. Each play path saves the
	 * seek position to the cache and sends it as SEEK_TO.
	 */
	private void playWithMode(PlayerType playerType) {
		// isValidIndex rejects a trackIndex of -1 or one past the end before anything reaches the
		// service.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
	    		// The service's playlist is replaced even while it plays another one.
	    		audioService.setPlaylist(playlist);
				audioService.playerType = 2;
	    		audioService.setCacheEnabled(true);
			}

			AudioItem newItem = playlist.getItem(trackIndex);

			if (newItem != null) {
				if (newItem.isLocalFile() || newItem.isAsset()) {
	    			Intent intent = new Intent("com.belrelia.audiobook.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
					intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", trackIndex);
	    			intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
					int seekProgress = getSeekProgress();
					intent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", seekProgress);
					if (audioCache != null) {
		        		audioCache.setProgress(newItem.uri, seekProgress);
					}
	        		showStatus(CacheStatus.PLAYING);
	        		
	        		startPlayback(intent);
	    		} else if ((newItem.type.isLiveStream()) || (!newItem.isRemote())) {
					// nothing to play
				} else {
					if (audioCache != null) {
						if (audioCache.isDownloaded(newItem.uri)) {
			    			Intent intent = new Intent("com.belrelia.audiobook.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
							intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", trackIndex);
			    			intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
							int seekProgress = getSeekProgress();
							intent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", seekProgress);
			        		audioCache.setProgress(newItem.uri, seekProgress);
			        		// STREAMING is shown when the service is already on this item and
			        		// reports streaming; otherwise PLAYING.
			        		showStatus(audioService != null && isCurrentItem(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheStatus.STREAMING : CacheStatus.PLAYING);
			        		
			        		startPlayback(intent);
						} else if (playerType == PlayerType.STREAM) {
			    			Intent intent = new Intent("com.belrelia.audiobook.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
							intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", trackIndex);
			    			intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
							int seekProgress = getSeekProgress();
							intent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", seekProgress);
							audioCache.setProgress(newItem.uri, seekProgress);
			        		// In stream mode, PLAYING is shown if the service is already on this
			        		// item and playing locally; otherwise STREAMING.
			        		showStatus(audioService != null && isCurrentItem(audioService.getCurrentItem().uri) && audioService.isPlayingLocal() ? CacheStatus.PLAYING : CacheStatus.STREAMING);

			        		startPlayback(intent);
						} else if (canDownload(newItem.uri)) {
							String fileUri = newItem.uri;

					        if (fileUri != null && fileUri.length() > 0) {
								// A download needs external storage; without it a toast is shown
								// and nothing is queued. The seek position is saved first, so
								// playback after the download starts there.
								if (StorageChecker.isExternalStorageAvailable()) {
									audioCache.setProgress(newItem.uri, getSeekProgress());
									
					        		// download returns false when it could not start, and the user
					        		// then sees a toast.
					        		if (!audioCache.download(fileUri, true)) {
							        	Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
					        		}
								} else {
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

	/**
	 * Uses the same intent to start the service and, if not yet bound, to bind it; startService
	 * keeps it alive past unbinding. When already bound, the UI refreshes now; otherwise
	 * onServiceConnected refreshes it.
	 */
	private void startPlayback(Intent intent) {
		Intent service = intent;
		
		this.startService(service);
		
		boolean isBound = serviceBound;

        if (!isBound) {
        	serviceBinding = true;
		
			Intent bindIntent = intent;
			
			this.bindService(bindIntent, audioConnection, BIND_AUTO_CREATE);
        } else {
    		updateProgressUi();
        }
    }

	/**
	 * True whenever the service holds this playlist with this track as current, whether playing,
	 * paused or stopped. Callers check isPlaying or isPaused separately where that matters.
	 */
	private boolean isCurrentTrackPlaying() {
		if (audioService == null || playlist == null) {
			return false;
		}
		
		if (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * True when the service holds this same playlist, on any track.
	 */
	private boolean isPlaylistActive() {
		if (audioService == null || playlist == null) {
			return false;
		}
		
		if (playlist.isSamePlaylist(audioService.getPlaylist())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * With no shown item the result has length zero, and the broadcast checks require length above
	 * zero, so nothing matches then.
	 */
	private String getCurrentUri() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			
			if (item != null) {
				return item.uri;
			}
		}
		
		return "";
	}

	private boolean isCurrentItem(String filePath) {
		return filePath != null && filePath.length() > 0 && filePath.equals(getCurrentUri());
	}

    /**
     * Pauses only when the service is on this exact track. PAUSED is written to the cache before
     * the PAUSE intent is sent.
     */
    private void pausePlayback() {
    	if (audioService != null && playlist != null) {
    		if (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
    	        if (audioCache != null) {
        			audioCache.setStatus(getCurrentUri(), CacheStatus.PAUSED);
    	        }
    	        
				Intent intent = new Intent("com.belrelia.audiobook.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class);
				
	        	this.startService(intent);
	        }
    	}
    }

	/**
	 * Does nothing until currentTimeText has been looked up. Otherwise it halts the timer and
	 * leaves the time visible rather than hidden mid-blink.
	 */
	private void stopBlink() {
		if (blinkTimer != null && currentTimeText != null) {
			blinkTimer.stop();

			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	private void startBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Flipped on each blink tick; the time is shown on ticks where it was true.
	 */
	private boolean blinkVisible;
	
    // toggles the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
        	if (currentTimeText != null) {
        		currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
		        blinkVisible = !blinkVisible;
        	}
        }
    });

	/**
	 * Ticks once a second. When the service is on this track, it copies the position to the bar.
	 * It reposts only while the service plays, so it stops once playback pauses or onStop clears
	 * seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
        	if (seekBar != null) {
            	if (audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
	            	boolean isPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	            	boolean isTrack = isPlaylist && audioService.currentTrackIndex == trackIndex;
	            	
            		if (isTrack) {
            			int position = audioService.getPosition();            			
	                	// A position of zero or less shows the start.
	                	if (position > 0) {
	    		    		seekBar.setProgress(position);
	    		    		setCurrentTime(TimeFormatter.formatTime(position));
	                	} else {
			        		seekBar.setProgress(0);
	                		setCurrentTime("0:00");
	                	}
            		}
        			
            		if (audioService.isPlaying()) {
	        			seekBar.postDelayed(this, 1000);
            		}
            	}
        	}
		}
    };

	/**
	 * Brings buttons, blink, progress and status in line with the service without waiting for a
	 * broadcast. A service on another track leaves this screen showing Play.
	 */
	private void syncWithService() {
		if (audioService != null) {
			if (!isCurrentTrackPlaying()) {
				updatePlayButtons(false);
				stopBlink();
				return;
			}
			updatePlayButtons(audioService.isPlaying());
			
			AudioService.PlaybackState state = audioService.getState();

			if (state == AudioService.PlaybackState.Playing) {
				updateProgressUi();
				stopBlink();
				showStatus(resolveCacheStatus(getCurrentUri(), CacheStatus.PLAYING));
			} else if (state == AudioService.PlaybackState.Paused) {
				startBlink();
				showStatus(CacheStatus.PAUSED);
			} else if (state == AudioService.PlaybackState.Stopped) {
				resetProgress();
				stopBlink();
				showStatus(resolveCacheStatus(getCurrentUri(), CacheStatus.STOPPED));
				return;
			} else if (state == AudioService.PlaybackState.Preparing) {
				stopBlink();
				
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null && currentItem.isRemote() && !(audioCache != null && audioCache.isDownloaded(currentItem.uri))) {
						setStatusText(getString(R.string.buffering));
					}
				}
			}
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		
		setCurrentTime("0:00");
	}

	/**
	 * A cache status other than NONE wins over the fallback. For example, DOWNLOADED stays
	 * DOWNLOADED during playback, while NONE or an unbound cache yields the fallback, such as
	 * PLAYING.
	 */
	private CacheStatus resolveCacheStatus(String filePath, CacheStatus fallbackStatus) {
		CacheStatus status = CacheStatus.NONE;
		
		if (audioCache != null) {
			status = audioCache.getStatus(filePath);
		}
		
		if (status != CacheStatus.NONE) {
			return status;
		} else {
			return fallbackStatus;
		}
	}

	/**
	 * Sets the seek bar from the service when it is prepared on this track, otherwise from the
	 * cache's saved position. It then installs the drag listener and the play and pause buttons.
	 * Nothing happens without both a seek bar and a bound service.
	 */
	private void updateProgressUi() {
		// Always looks the seek bar up again, since onStop clears the field.
		seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		
		if (seekBar != null && audioService != null) {
			boolean isPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        	boolean isTrack = isPlaylist && audioService.currentTrackIndex == trackIndex;
    		
        	if (audioService.isPrepared() && isTrack) {
    		    // Once preparation is done, the service's duration replaces the item-based maximum
    		    // set in loadTrack.
    		    seekBar.setMax(audioService.getDuration());

                int position = audioService.getPosition();
                
                if (position > 0) {
		    		seekBar.setProgress(position);
		    		setCurrentTime(TimeFormatter.formatTime(position));
                } else {
                	seekBar.setProgress(0);
                	setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                
                if (duration > 0) {
                	setTotalTime(TimeFormatter.formatTime(duration));
                } else {
                	setTotalTime("0:00");
                }
                
                if (audioService.isPlaying()) {
	    			// Starts the once-a-second progressUpdater while the service plays.
	    			seekBar.postDelayed(progressUpdater, 1000);
                }
        	} else {
	        	AudioItem item = null;
	        	
        		if (playlist != null) {
        			item = playlist.getItem(trackIndex);
        		}
        		
                if (audioCache != null && item != null) {
                	final int position = audioCache.getProgress(item.uri);
                    
                	if (position > 0) {
    		    		seekBar.setProgress(position);
    		    		setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                    	seekBar.setProgress(0);
                    	setCurrentTime("0:00");
                    }
                } else {
                	// Without a cache or item, the bar goes to zero and the time text is left as
                	// it was.
                	seekBar.setProgress(0);
                }
        	}
        	
        	seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	        	@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	        		// Only user drags act. The service seeks only when it is on this track, but
	        		// the time text and saved cache position follow every drag, so dragging on an
	        		// episode that is not playing sets where it will start.
	        		if (fromUser) {
			        	if (audioService != null) {
			        		boolean isPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
				        	boolean isTrack = isPlaylist && audioService.currentTrackIndex == trackIndex;
				        	
				        	if (isTrack) {
				        		audioService.seekTo(progress);
				        	}

				        	setCurrentTime(TimeFormatter.formatTime(progress));
				        	
				        	if (audioCache != null) {
								audioCache.setProgress(getCurrentUri(), progress);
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
        	
        	updatePlayButtons(audioService.isPlaying() && isTrack);
		}
	}

	private boolean cacheBound;
	private boolean cacheBinding;
	private AudioCacheService audioCache;

	/**
	 * On connect, merges the shared cache file into this podcast's cache and selects it, then
	 * shows the episode's cache status and refreshes the menu. The saved position is restored only
	 * when the service is not on this track, so a live position is not overwritten.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCache = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;

            if (audioCache != null) {
				audioCache.mergeAndDelete("audio_cache.dat");
				audioCache.selectCache("Podcast_1586766333_7159bfa752_cache.dat");
				
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					
					if (item != null) {
						updateCacheStatus(item.uri);
						
						if (audioService == null || !playlist.isSamePlaylist(audioService.getPlaylist()) || audioService.currentTrackIndex != trackIndex) {
			            	restoreDownloadProgress(item.uri);
						}
					}
					
					updateMenuVisibility();
				}
            }
        }

		@Override
        public final void onServiceDisconnected(ComponentName className) {
            // Cleared on disconnect, so downloads and deletes fall back to intents and other cache
            // calls are skipped.
            cacheBound = false;

			audioCache = null;
        }
    };

	private void updateCacheStatus(String fileUri) {
        if (audioCache != null) {
        	CacheStatus status = audioCache.getStatus(fileUri);
        	showStatus(status);
        }
	}

	/**
	 * Goto is visible when the service holds this playlist and its current index is not the shown
	 * track. The menu is invalidated only when visibility actually changes.
	 */
	private void updateGotoTrackButton() {
		if (gotoTrackItem != null) {
	    	boolean isPlaylistActive = audioService != null && trackIndex != -1 && isPlaylistActive();
	    	boolean isCurrentTrack = isCurrentTrack();
	    	
	    	boolean visible = isPlaylistActive && !isCurrentTrack;
	    	
	    	if (gotoTrackItem.isVisible() != visible) {    	
	    		gotoTrackItem.setVisible(visible);
		    	
	    		supportInvalidateOptionsMenu();
	    	}
		}
	}

	/**
	 * Updates download, cancel and delete visibility in place and invalidates the menu only if
	 * something changed. Without a cache or playlist, all three are hidden.
	 */
	private void updateMenuVisibility() {
        if (audioCache != null && playlist != null) {
        	String currentUri = getCurrentUri();
			
        	boolean downloadable = false;
        	boolean invalidateMenu = false;
			
    		AudioItem item = playlist.getItem(trackIndex);
    		
    		if (item != null) {
    			if (item.isRemote() && !audioCache.isDownloaded(currentUri)) {
    				downloadable = true;
    			}
    		}

    		if (downloadItem != null) {
    			boolean visible = downloadable && canDownload(currentUri);
    			
    			if (downloadItem.isVisible() != visible) {
    				downloadItem.setVisible(visible);
    				invalidateMenu = true;
    			}
    		}

    		if (cancelDownloadItem != null) {
    			boolean visible = downloadable && isDownloading(currentUri);
    			
    			if (cancelDownloadItem.isVisible() != visible) {
    				cancelDownloadItem.setVisible(visible);
    				invalidateMenu = true;
    			}
    		}

    		if (deleteItem != null) {
    			boolean visible = audioCache.isDownloaded(getCurrentUri());
    			
    			if (deleteItem.isVisible() != visible) {
    				deleteItem.setVisible(visible);
    				invalidateMenu = true;
    			}
    		}
        	
    		if (invalidateMenu) {
        		supportInvalidateOptionsMenu();
        	}
        } else {
    		boolean invalidateMenu = false;

        	if (downloadItem != null && downloadItem.isVisible()) {
    			downloadItem.setVisible(false);
    			invalidateMenu = true;
    		}

    		if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
    			cancelDownloadItem.setVisible(false);
    			invalidateMenu = true;
    		}

    		if (deleteItem != null && deleteItem.isVisible()) {
    			deleteItem.setVisible(false);
    			invalidateMenu = true;
    		}
    		
    		if (invalidateMenu) {
        		supportInvalidateOptionsMenu();
        	}
        }
	}
	
	/**
	 * -1 selects the text color of the toolbar theme attribute; if that attribute resolves to 0,
	 * themeColor keeps its previous value. Any other value is used as given. The result tints the
	 * play and pause icons and colors the time, status, track and date texts.
	 */
	private void applyThemeColor(int newColor) {
		if (newColor == -1) {
		    int toolbarIconsColorAttr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		    
		    if (toolbarIconsColorAttr != 0) {
			    newColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarIconsColorAttr));
			    
			    themeColor = newColor;
		    }
		} else {
			themeColor = newColor;
		}
	    
    	ImageView playIcon = (ImageView)findViewById(R.id.play);
    	if (playIcon != null) {
    		playIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    	}
    	
    	ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
    	if (pauseIcon != null) {
    		pauseIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    	}
    	
    	TextView currentTimeView = (TextView)findViewById(R.id.time_current);
    	if (currentTimeView != null) {
    		currentTimeView.setTextColor(themeColor);
    	}

    	TextView statusView = (TextView)findViewById(R.id.status_text);
    	if (statusView != null) {
    		statusView.setTextColor(themeColor);
    	}

    	TextView totalTimeView = (TextView)findViewById(R.id.time_total);
    	if (totalTimeView != null) {
    		totalTimeView.setTextColor(themeColor);
    	}
    	
    	TextView trackView = (TextView)findViewById(R.id.track_text);
    	if (trackView != null) {
    		trackView.setTextColor(themeColor);
    	}

    	TextView dateView = (TextView)findViewById(R.id.date_text);
    	if (dateView != null) {
    		dateView.setTextColor(themeColor);
    	}
	}
	
	@Override
	protected void onToolbarSwatchReady(int vibrantSwatchColor, int textColor) {
		// -1 means no swatch color. The backgrounds then stay as they are, but textColor still
		// goes to applyThemeColor, where -1 again means use the theme.
		if (vibrantSwatchColor != -1) {
			toolbarColor = vibrantSwatchColor;

	    	LinearLayout controlsBackground = (LinearLayout)findViewById(R.id.music_controls);
	    	
	    	if (controlsBackground != null) {
	    		controlsBackground.setBackgroundColor(toolbarColor);
	    	}

	    	LinearLayout headerBackground = (LinearLayout)findViewById(R.id.episode_header);
	    	
	    	if (headerBackground != null) {
	    		headerBackground.setBackgroundColor(toolbarColor);
	    	}
		}
		
	    applyThemeColor(textColor);
	}

	/**
	 * Loads the content ad again when the superclass signals a delayed ad load.
	 */
	@Override
	public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
		
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isParentReachable() {
		// Delegates to the static parentChecker, passing the string material as is.
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Static, so one checker is shared by every instance of this screen.
	 */
	private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();
	
}
