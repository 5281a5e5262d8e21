/*
 * Shows a podcast's episodes in a RecyclerView and lets the user play, stream, download, delete,
 * share or inspect each one. In onCreate the playlist is built directly from resource arrays, or
 * requested from the playlist manager service, whose LOADED, NOT_LOADED, EXPANDED and ERROR
 * broadcasts later replace it. onStart binds to AudioService and AudioCacheService and registers
 * local broadcast receivers, and onStop undoes all of this. CacheSyncTask reconciles each row's
 * cache status with the files on storage and with the player's state, then redraws the list.
 * Context-menu actions are keyed by group id and row index, and ringtone actions pass through a
 * two-step permission flow that keeps the pending request in shared fields.
 */
package com.belrelia.audiobook;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Lists the podcast's episodes in a RecyclerView.<br />
 * <br />
 * Binds to AudioService to play the tracks and to AudioCacheService
 * to download them, and keeps the list rows in step with both services.<br />
 */
public class Podcast_1586767330_907418057d extends AndromoActivity implements
		View.OnClickListener,
		ContextListener.EpisodeClickListener,
		ContextListener.ContextMenuBuilder,
		PlaylistAdapter.AdapterClickListener,
		PlaylistAdapter.AdapterLongClickListener
{
	/**
	 * Action given to every play intent built by buildPlayIntent; AudioService is the component
	 * that receives it.
	 */
	private static final String ACTION_START_PLAY_FROM_NOTIFICATION = "com.belrelia.audiobook.audio.action.PLAY";

	/**
	 * Ids for the showDialog and onCreateDialog pair. DIALOG_TRACK_INFO shows the collected
	 * details, and preparing DIALOG_GETTING_TRACK_INFO is what starts the lookup.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	/**
	 * Menu item that onPrepareOptionsMenu shows only while the player holds this playlist and it
	 * has a current track.
	 */
	private static final int DISPLAY_MENU_ITEM_ID = R.id.goto_current_track;

	/**
	 * One checker shared by every instance of the screen; isParentReachable asks it whether the
	 * parent screen can be reached.
	 */
	private static AndromoActivity.ParentActivityChecker parentNavigator = new AndromoActivity.ParentActivityChecker();

	/**
	 * Builds a start-service intent for AudioService with the track index and player type 2, the
	 * playlist id when a playlist is given, the playlist manager prefix and the title when it is
	 * non-empty. It also attaches a PendingIntent wrapping the manager's load intent for this
	 * screen's JSON playlist file, so the service gets a way to ask for that playlist.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int track, String title)
	{
		Intent intent = new Intent(ACTION_START_PLAY_FROM_NOTIFICATION, null, context, AudioService.class);
		intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", track);
		intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra("com.belrelia.audiobook.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.belrelia.audiobook.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1586767330_907418057d_PlaylistManager.getPrefix());
		if (title != null && !title.isEmpty()) {
			intent.putExtra("com.belrelia.audiobook.extra.TITLE", title);
		}
		Intent playlistLoadIntent = Podcast_1586767330_907418057d_PlaylistManager.createLoadIntent(context, "Podcast_1586767330_907418057d_playlist.json");
		// IdGenerator.next() gives this PendingIntent its own request code, so it is not matched
		// to and replaced by another playlist-load PendingIntent with an equal intent.
		PendingIntent pendingIntent = PendingIntent.getService(context, IdGenerator.next(), playlistLoadIntent, 0);
		intent.putExtra("com.belrelia.audiobook.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
		return intent;
	}

	/**
	 * Wraps buildPlayIntent in a service PendingIntent. With flags 0, Android returns an existing
	 * PendingIntent whose request code and intent match and keeps that one's old extras, so
	 * callers pass distinct request codes (download-and-play uses IdGenerator.next()) to keep each
	 * track index and title.
	 */
	static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int track, String title, int requestCode)
	{
		Intent intent = buildPlayIntent(context, playlist, track, title);
		PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, intent, 0);
		return pendingIntent;
	}
	
	/**
	 * Set in onCreate. Most methods read its adapter and cast it to PlaylistAdapter.
	 */
	protected RecyclerView recyclerView = null;
	protected LinearLayoutManager listLayoutManager = null;
	/**
	 * Filled from onToolbarSwatchReady whenever a swatch id other than -1 arrives.
	 */
	private int toolbarColor;
	/**
	 * Bound and requested are tracked apart so onStart does not bind a second time while a bind is
	 * still in progress. onStop clears both flags.
	 */
	private boolean cacheServiceBound = false;
	private boolean cacheStartRequested = false;
	/**
	 * Replaced each time a sync is started, so onStop can only cancel the most recent task.
	 */
	private Podcast_1586767330_907418057d.CacheSyncTask cacheSyncTask = null; // updates cache status of the list items
	/**
	 * Consumed by onServiceConnected or refreshAdapter, whichever first has both a playlist and a
	 * service. onCreate resets it to false.
	 */
	private boolean pendingAutoPlay = false; // if true, start playing after playlist is loaded
	/**
	 * True when the episode list comes from sources the playlist manager can expand. It is kept
	 * across recreation and decides whether onStop saves the playlist and whether onRestart
	 * reloads or re-expands it.
	 */
	private boolean playlistExpandable = false;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean configRetained = false;
	/**
	 * Applied as the repeat mode of every playlist delivered by the manager, so a freshly loaded
	 * or expanded playlist starts with repeat OFF.
	 */
	private static Playlist.RepeatMode getRepeatModeNone()
	{
		return Playlist.RepeatMode.OFF;
	}
	/**
	 * Gates the download entries that buildContextMenu adds for remote tracks that are not yet
	 * cached.
	 */
	private static boolean downloadMenuEnabled = true;
	/**
	 * shareEnabled gates the share context entry and its handler. shareMenuShown decides whether
	 * the toolbar keeps its share item.
	 */
	private boolean shareEnabled = true;
	private boolean shareMenuShown = true;
	/**
	 * The three flags gate context groups 1 to 3 in onContextItemSelected. Each group goes on to
	 * the write-settings and storage permission checks.
	 */
	private boolean ringtoneAllowed = false; // when true, context menu can set ringtone, notification, and alarm
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	/**
	 * Set when the cache connection is made and cleared in onStop. While it is null, download and
	 * delete fall back to intents that start the cache service.
	 */
	private AudioCacheService audioCacheService = null;
	private AudioCacheServiceReceiver cacheServiceReceiver = null;
	private AudioServiceReceiver audioServiceReceiver = null;
	private SetRingtoneReceiver ringtoneReceiver = null;
	private PlaylistManagerReceiver playlistReceiver = null;
	/**
	 * Receivers are registered through this instance in onStart and unregistered in onStop, so
	 * they only receive broadcasts while the screen is started.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused for shuffle and repeat messages, so quick toggles replace the shown text
	 * rather than queueing more toasts.
	 */
	private Toast toast = null;
  
  /**
   * Inflated in onCreateDialog and read by onPrepareDialog and onSaveInstanceState to fill and
   * scroll the track-info dialog.
   */
  private View trackInfoView;
	boolean showingTrackInfo = false;
  /**
   * The track-info fields below are saved in onSaveInstanceState and restored in onCreate, so the
   * dialog can be rebuilt with the same text and scroll offset after recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose details are being fetched. It is non-null from the context-menu choice until
   * showTrackInfo or a cancel clears it.
   */
  AudioItem pendingTrackItem;
  /**
   * Compared by isNewBadHtml to decide whether a live stream's details are fetched remotely or
   * shown empty at once.
   */
  volatile String lastBadHtml;
  TrackInfoTask trackInfoTask;
	/**
	 * refreshInProgress remembers a request to show the refresh spinner made before the menu item
	 * existed. refreshPending decides whether the refresh item stays in the menu.
	 */
	private boolean refreshInProgress = false;
	private boolean refreshPending = false;
	/**
	 * Last text passed to setTrackTitle. It is saved so onCreate can put it back in the title
	 * view.
	 */
	private String statusText;
	
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private boolean blinkVisible = false;
	/**
	 * Each run flips the current-time view between visible and invisible, using blinkVisible as
	 * the toggle.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run()
		{
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Created when the activity is constructed on the main thread, so posts from background
	 * callbacks such as showTrackInfo run on the UI thread.
	 */
	private final Handler uiHandler = new Handler();
	private MenuItem refreshMenuItem = null;
	private int displayRotation = -1;
	
	/**
	 * Track index taken from the launch intent's AutoPlayTrack extra, with -1 meaning none. It is
	 * consumed at most once and cleared to -1.
	 */
	private int autoPlayTrack = -1;
	
	private Playlist playlist = null;
	
	/**
	 * Filled once in onCreate from AppUtils.getAccentColor and passed to AppUtils.getAppName when
	 * share text falls back to the app name.
	 */
	int themeIndex = -1;

	/**
	 * Ringtone type (1 ringtone, 2 notification, 3 alarm) and row index of a request waiting on a
	 * permission, both -1 when nothing is pending. The type doubles as the runtime-permission
	 * request code.
	 */
	private int pendingPermissionType = -1;
	private int pendingItemIndex = -1;

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast_1586767330_907418057d_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Reads the parent class names from the activity_000_classes string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentNavigator.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	private AudioService audioService = null;
	private boolean serviceBound = false;
	private boolean serviceStartRequested = false;
	/**
	 * When the connection arrives, the screen's playlist is matched against whatever the service
	 * already holds before any autoplay request is honoured.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The service instance is taken from the binder's serviceRef and may come back null,
			// which the check below covers.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			
			// With no playlist yet, nothing is reconciled here. A later manager broadcast calls
			// syncWithPlayerPlaylist once the playlist exists.
			if (playlist != null && audioService != null) {
				// reuse current track position/playing/paused/stopped state
				Playlist playerPlaylist = audioService.getPlaylist();
				// Three cases. If the service holds nothing, it is handed this playlist. If it
				// holds the same playlist, the screen adopts the service's instance so position
				// and state are shared. If it holds a different playlist, it keeps playing and
				// this screen's copy is left as it is.
				if (playerPlaylist == null || playerPlaylist.size() == 0) {
					// the service has no playlist yet, give it this one
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);
				} else if (playlist.isSamePlaylist(playerPlaylist)) {
					playlist = playerPlaylist;	
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);
					
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playerPlaylist);
					}
					if (seekBar != null) {
						seekBar.setMax(Math.max(audioService.getDuration(), 0));
					}
				}
				
				// Now that the player state is known, a sync marks the playing or paused row in
				// the cache statuses.
				cacheSyncTask = new Podcast_1586767330_907418057d.CacheSyncTask();
				if (cacheSyncTask != null) {
					cacheSyncTask.execute();
				}

				// An explicit launch track takes precedence over a plain pending autoplay of track
				// 0. Both are cleared so playback starts only once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}

			// Rebuilds the menu so onPrepareOptionsMenu can show or hide the go-to-current-track
			// item for the newly known player state.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; the audioService reference itself stays until onDestroy.
			serviceBound = false;
		}
	};
	
  private CacheSnapshot activeLoader;
  /**
   * When the cache connects, the service selects this screen's cache file, the adapter is given
   * the cache to read row statuses from, and a sync is started.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheServiceBound = true;

			// mergeAndDelete is called on the shared cache file name before selectCache picks this
			// screen's own file. onStart repeats the same pair when the connection already exists.
			audioCacheService.mergeAndDelete("audio_cache.dat");
      audioCacheService.selectCache("Podcast_1586767330_907418057d_cache.dat");
			
			// Caching is only re-enabled on the player while the player holds this screen's
			// playlist.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
        audioService.setCacheEnabled(true);
      }
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setCache(audioCacheService);
      }
			
      cacheSyncTask = new Podcast_1586767330_907418057d.CacheSyncTask();
      if (cacheSyncTask != null) {
        cacheSyncTask.execute();
      }
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// The adapter is given a null cache so rows stop reading from a service that is gone.
			cacheServiceBound = false;
      activeLoader = null;
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setCache((CacheSnapshot) null);
      }
		}
	};
	
	/**
	 * Updates the seek bar and time label from the player's position. A position of -1 is passed
	 * to the seek bar as is and the label shows 0:00. It posts itself again after 1000 ms only
	 * while the service reports playing, so the loop ends when playback stops or when onStop
	 * clears seekBar.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null) {
				if (seekBar != null) {
					int time = audioService.getPosition();
					if (time != -1) {
						int position = (int) time;
						seekBar.setProgress(position);
						if (currentTimeView == null) {
							currentTimeView = (TextView) findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText(TimeFormatter.formatTime(position));
						}
					} else {
						seekBar.setProgress(time);
						if (currentTimeView == null) {
							currentTimeView = (TextView) findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText("0:00");
						}
					}
	
					// post in handler to run again in 1 sec
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
	
	/**
	 * Builds share text in the form "title (album, artist, date) uri" and wraps it in the
	 * listening_to string. For example, title T, no album, artist A, no date and uri U gives "T
	 * (A) U". With no title the text is just the uri, and with neither the wrapper receives an
	 * empty string. Dates are parsed by DateParser and formatted as a short date with an
	 * abbreviated month.
	 */
	private String describeItem(AudioItem item)
	{
		String title = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				title = item.title;
				String album = item.album;
				String artist = item.artist;
				String timestamp = item.date;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasTimestamp = timestamp != null && timestamp.length() > 0;
				if (hasAlbum || hasArtist || hasTimestamp) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasTimestamp) {
							Date date = DateParser.parse(timestamp);
							title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
						}
					} else if (hasArtist) {
						title += artist;
						if (hasTimestamp) {
							Date date = DateParser.parse(timestamp);
							title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
						}
					} else if (hasTimestamp) {
						Date date = DateParser.parse(timestamp);
						title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
					}
					title += ")";
				}
				if (title.length() > 0) {
					title += " ";
				}
				title += item.uri;
			} else if (item.uri != null && item.uri.length() > 0){
				title = item.uri;
			}
		} 
    return getString(R.string.listening_to, title);
	}

	/**
	 * The pending type and index are stored first so the rationale dialog and
	 * onRequestPermissionsResult can finish the request later. Without WRITE_EXTERNAL_STORAGE the
	 * request code is the ringtone type (1, 2 or 3), which onRequestPermissionsResult maps back.
	 * With the permission already granted, the type is mapped to a RingtoneManager constant, and
	 * any other value does nothing.
	 */
	private void setRingtoneWithPermission(int ringtoneType, int index)
	{
		// Check for permission on devices supporting runtime permissions
		pendingPermissionType = ringtoneType;
		pendingItemIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is read from pendingPermissionType when the
								// button is pressed, not when the dialog was built.
								ActivityCompat.requestPermissions(Podcast_1586767330_907418057d.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingItemIndex = -1;
								break;
							}
						}
					};
				// Dismissing the dialog with back or an outside touch clears the pending request,
				// as the negative button does, so a stale index is never reused.
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							pendingPermissionType = -1;
							pendingItemIndex = -1;
						}
					};
				showPermissionRationale(getString(R.string.file_save_permission_request), listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
			// Returning here leaves the pending fields set. The result callback completes the
			// request and clears them.
			return;
		}
		switch (ringtoneType) {
		case 1:
			setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setAsRingtone(index, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		pendingPermissionType = -1;
		pendingItemIndex = -1;
	}
	
	/**
	 * The same click listener serves both buttons and tells them apart by the which argument.
	 */
	private void showPermissionRationale(String message, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist, passing maxAge as
	 * MAX_AGE_MILLISECS. Callers pass 86400000 (24 hours) or 0. The outcome arrives as
	 * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts expandPlaylist.
	 */
	private void startPlaylistLoad(long maxAge)
	{
		Intent intent = new Intent("com.belrelia.audiobook.Podcast_1586767330_907418057d.PlaylistManager.action.LOAD", null, this, Podcast_1586767330_907418057d_PlaylistManager.class);
		intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", "Podcast_1586767330_907418057d_playlist.json");
		intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
  void clearTrackInfoTask()
  {
    trackInfoTask = null;
  }

  void clearTrackInfoItem()
  {
    pendingTrackItem = null;
  }

  void resetTrackInfoScroll()
  {
    trackInfoScrollY = 0;
  }

  /**
   * Can be called from a lookup task's callback. It clears the task and pending item at once, then
   * posts the dialog work to the UI thread. If the lookup returned a song title, the dialog title
   * becomes the item title, a blank line and that song title. The shoutcast block lists online
   * status, current and unique listeners, peak, maximum and bitrate. Artist, album and year are
   * blanked, and onPrepareDialog fills the views.
   */
  void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
  {
    clearTrackInfoTask();
    clearTrackInfoItem();
    if (uiHandler != null) {
      uiHandler.post(new Runnable() {
          @Override
          public final void run()
          {
            // The progress dialog is removed before the info dialog is shown, so the two never
            // appear together.
            removeDialog(DIALOG_GETTING_TRACK_INFO);
            String shoutcast = "";
            String newline = System.getProperty("line.separator");
            // The check against the object returned by TrackInfo2.empty() is by reference. The
            // empty case shows just the item title with no shoutcast section.
            if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
              trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? item.title + newline + newline + trackInfo.getSongTitle() : item.title;
              shoutcast =
                getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                newline + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) +
                newline + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) +
                newline + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) +
                newline + getString(R.string.metadata_bitrate, trackInfo.bitrate);
            } else {
              trackInfoTitle = item.title;
              shoutcast = "";
            }
            trackInfoShoutcast = shoutcast;
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoDescription = item.description;
            resetTrackInfoScroll();
            showingTrackInfo = true;
            showDialog(DIALOG_TRACK_INFO);
            isNewBadHtml(item.uri);
          }
        });
    }
  }

  /**
   * Returns true when the uri is non-null and differs from lastBadHtml, which includes the case
   * where lastBadHtml is null. A null uri returns false.
   */
  private boolean isNewBadHtml(String uriString)
  {
    if (uriString != null) {
      return !uriString.equals(lastBadHtml);
    }
    return false;
  }

  /**
   * The playlist is put in the manager's static shared slot before the SAVE service is started, so
   * the service has it to save. Completion is broadcast as PLAYLIST_SAVED.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.belrelia.audiobook.Podcast_1586767330_907418057d.PlaylistManager.action.SAVE", null, this, Podcast_1586767330_907418057d_PlaylistManager.class);
    intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", "Podcast_1586767330_907418057d_playlist.json");
    Podcast_1586767330_907418057d_PlaylistManager.setSharedPlaylist(playlist);
    startService(intent);
  }
  
	/**
	 * The view lookup is cached. playTrack and onStop clear the cached view so the next call finds
	 * it again.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Applies the mode to the player and the playlist, then stores its enum name under REPEAT_MODE
	 * in the SoundBoardActivity preferences with a synchronous commit. A null or empty msg gives
	 * no toast, which is how the options-menu choices set it quietly.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
	{
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getSharedPreferences("com.belrelia.audiobook.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if (msg != null && msg.length() > 0) {
			if (msg != null && msg.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(Podcast_1586767330_907418057d.this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(msg);
					toast.show();
				}
			}
		}
	}

	/**
	 * Same as setRepeatMode, except that the shuffle mode is not written to preferences.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg)
	{
		if (audioService != null) {
			audioService.setShuffleMode(shuffleMode);
		}
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(Podcast_1586767330_907418057d.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	// Brings a newly loaded playlist in line with the one the player service is using, and sets
	// the seek bar to the track's length
	private void syncWithPlayerPlaylist(Playlist newPlaylist)
	{
		// If the player's playlist equals the screen's current one, index matching is skipped. If
		// it is a different playlist altogether, the method returns and the player keeps its own.
		// Otherwise the player's current track is found again in the new list, for example an item
		// at index 3 in the old copy that sits at index 5 in the new one becomes index 5. If the
		// player has no playlist, it is simply given the new one.
		if (audioService != null && newPlaylist != null) {
			Playlist playerPlaylist = audioService.getPlaylist();
			if (playerPlaylist != null) {
				if (!playerPlaylist.isEqualTo(playlist)) {
					if (!playerPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// keep the player's current track selected in the new playlist
					int newTrack = playerPlaylist.getCurrentIndex();
					// The player's index is trusted only when it still points at the item the
					// player is on. Otherwise the item is searched for by identity and then by
					// uri.
					if (newTrack == -1 || !AudioItem.areSame(playerPlaylist.getItem(newTrack), audioService.getCurrentItem())) {
						AudioItem newItem = audioService.getCurrentItem();
						if (newItem != null) {
							newTrack = newPlaylist.indexOf(newItem);
							if (newTrack == -1) {
								newTrack = newPlaylist.indexOfUri(newItem.uri);
							}
						} else {
							newTrack = -1;
						}
					}
					if (newPlaylist.isValidIndex(newTrack)) {
						newPlaylist.setCurrentIndex(newTrack);
					}
				}
				// The playback state is copied so rows show the player's real state.
				newPlaylist.state = audioService.getState();
				if (seekBar != null) {
					seekBar.setMax(Math.max(audioService.getDuration(), 0));
				}
			}
			// Reached both after a match and when the player had no playlist, so the service
			// always ends up with the new instance on these paths.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Creates the adapter once with the episode row layout, or hands it the new playlist and
	 * cache. It then restores the saved scroll position and honours any pending autoplay. Autoplay
	 * only starts playback when the player is stopped, or paused on a different playlist, so a
	 * track of this playlist that is already playing or paused is not restarted.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null) {
			return;
		}
		
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					audioCacheService, R.layout.podcast_list_row_podcast_1586767330_907418057d));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					adapter.setCache(audioCacheService);
				}
			}
		}
		
		restoreListPosition();
		
		// With no service bound yet, the autoplay request stays pending for onServiceConnected.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || 
					(audioService.isPaused() && !playlistPlaying)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (pendingAutoPlay) {
				boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || 
					(audioService.isPaused() && !playlistPlaying)) {
					playTrack(0);
				} 
			} else {
				return;
			}
			pendingAutoPlay = false;
		}		
	}

  /**
   * Takes the shuffle mode from the playlist first, then from the player, and falls back to
   * SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode = null;
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }
  
	/**
	 * Scrolls to the row stored under listIndex in this activity's preferences, 0 if nothing is
	 * stored.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);	
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (listLayoutManager != null) {
				listLayoutManager.scrollToPosition(index);
			}
		}
	}
	
	/**
	 * Stores the first fully visible row, or 0 when none is (NO_POSITION). It also stores the
	 * playlist's state name and current track. Nothing is written without a layout manager.
	 */
	private void saveListPosition()
	{
		if (listLayoutManager != null) {
			int index = listLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);

          if (playlist != null) {
            editor.putString("playerState", playlist.state.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
						
					editor.commit();
				}
			}
		}
	}

  /**
   * True whenever the bound player holds this playlist, whether or not it is actually playing.
   */
  private boolean isThisPlaylistPlaying()
  {
    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
      return true;
    }
    return false;
  }
  
	/**
	 * Sets the playlist's current index, then takes the row's item from the adapter. With no item
	 * or no service, nothing more happens. Otherwise the player is given this playlist with
	 * caching on, and a play intent starts it at that index, resuming from the cache's saved
	 * progress when that is 0 or more. It binds too if no binding exists.
	 */
	private void playTrack(int index)
	{
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}
		
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setCacheEnabled(true);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", index);
			if (audioCacheService != null) {
				int lastSeekPosition = audioCacheService.getProgress(item.uri);
				if (lastSeekPosition >= 0) {
					intent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", lastSeekPosition);
				}
			}
			startService(intent);
			
			trackTitleView = null;
			if (!serviceBound) {
				serviceStartRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}	
	}
      
	/**
	 * If the refresh menu item exists, its spinner is expanded now. Otherwise refreshInProgress
	 * asks onCreateOptionsMenu to expand it once the menu is built.
	 */
	private void showRefreshAction()
	{
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}
	
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshInProgress = false;
	}

	/**
	 * Builds an empty skeleton playlist (name, modes, detail screen) and shares it through the
	 * manager's static slot. It then asks the manager to fill it from the four resource arrays and
	 * save it afterwards. The local variable hides the field, so the screen keeps its current
	 * playlist until the PLAYLIST_EXPANDED broadcast replaces it.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.belrelia.audiobook.Podcast_1586767330_907418057d.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1586767330_907418057d_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Podcast_1586767330_907418057d/podcast_playlist_61";
		expander.source = Playlist.PlaylistSource.MANUAL;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.detailActivityClassName = "com.belrelia.audiobook.Podcast_1586767330_907418057d_Episode";
		Playlist playlist = expander.build();
		Podcast_1586767330_907418057d_PlaylistManager.setSharedPlaylist(playlist);
		intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1586767330_907418057d_track_files);
		intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1586767330_907418057d_track_titles);
		intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1586767330_907418057d_track_descriptions);
		intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1586767330_907418057d_track_types);
		intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", "Podcast_1586767330_907418057d_playlist.json");
		// Because saving is requested here, the EXPANDED handler does not call savePlaylist as the
		// LOADED handler does.
		intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}

	private static String getEventName()
	{
		// Lower-cases the literal and appends "_event", giving "podcast_event".
		return "Podcast".toLowerCase() + "_event";
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver 
	{
		public SetRingtoneReceiver()
		{
			
		}
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();
			if ("com.belrelia.audiobook.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
			} else if ("com.belrelia.audiobook.SetRingtoneService.ERROR".equals(intentAction)) {
			}
		}	
	}
	
	/**
	 * Applies the playlist manager's results. Loaded and expanded playlists replace the screen's
	 * playlist, and errors stop the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver 
	{
		public PlaylistManagerReceiver()
		{
			
		}
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();
			if ("com.belrelia.audiobook.Podcast_1586767330_907418057d.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
        // Worked out against the old playlist before it is replaced: true when the player has no
        // playlist or holds this one. The shuffle mode is also read before the reassignment, so
        // the new playlist takes the mode the user had rather than its own.
        boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode savedRepeatMode = getRepeatModeNone();
        Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
				Playlist sharedPlaylist = Podcast_1586767330_907418057d_PlaylistManager.getSharedPlaylist();
				if (sharedPlaylist != null) {
					playlist = sharedPlaylist;
          playlist.repeatMode = savedRepeatMode;
          playlist.shuffleMode = savedShuffleMode;
          // Sync first so the new playlist carries the player's current index and state before the
          // adapter draws it. Then the loaded result is saved.
          syncWithPlayerPlaylist(playlist);
					refreshAdapter();
					savePlaylist();
          if (isPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);
          }
					supportInvalidateOptionsMenu();
				}
			} else if ("com.belrelia.audiobook.Podcast_1586767330_907418057d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
				// Nothing was saved or it could not be loaded, so the playlist is rebuilt from
				// resources.
				expandPlaylist();
			} else if ("com.belrelia.audiobook.Podcast_1586767330_907418057d.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
        boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode savedRepeatMode = getRepeatModeNone();
        Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
				Playlist sharedPlaylist = Podcast_1586767330_907418057d_PlaylistManager.getSharedPlaylist();
				if (sharedPlaylist != null) {
					playlist = sharedPlaylist;
          playlist.repeatMode = savedRepeatMode;
          playlist.shuffleMode = savedShuffleMode;
          syncWithPlayerPlaylist(playlist);
					refreshAdapter();
          if (isPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);
          }
					supportInvalidateOptionsMenu();
				}
				// The spinner is hidden whether or not a playlist was delivered.
				hideRefreshAction();
			} else if ("com.belrelia.audiobook.Podcast_1586767330_907418057d.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
			} else if ("com.belrelia.audiobook.Podcast_1586767330_907418057d.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
				String status = intent.getStringExtra("com.belrelia.audiobook.PlaylistManager.extra.STATUS");
				if (status != null) {
					// PlaylistStatus.valueOf throws IllegalArgumentException for a name that is
					// not a constant. Only ERROR_EXPANDING stops the spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
					{
						hideRefreshAction();
					}
					break;
					default:
						break;
					}
				}
			}
		}	
	}
	
	/**
	 * Keeps the rows in step with the cache service's broadcasts.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver 
	{
		public AudioCacheServiceReceiver()
		{
			
		}
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();
			// A status change can touch any row, so the whole list is redrawn.
			if ("com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE".equals(intentAction)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED".equals(intentAction) || 
				"com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE".equals(intentAction)) {
				String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (playlist != null) {
						playlist.indexOfUri(fromUri);
					}
				}
			} else if ("com.belrelia.audiobook.AudioCache.broadcast.DELETED".equals(intentAction)) {
				String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
				// The deletion toast appears only when the deleted uri belongs to this playlist.
				if (fromUri != null && fromUri.length() > 0) {
					if (playlist != null) {
						int track = playlist.indexOfUri(fromUri);
						if (track != -1) {
							Toast.makeText(Podcast_1586767330_907418057d.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
						}
					}
				}
			} else if ("com.belrelia.audiobook.AudioCache.broadcast.LOADED".equals(intentAction)) {
				String filename = intent.getStringExtra("com.belrelia.audiobook.extra.FILENAME");
				// Only reacts when one of the two cache files this screen uses has been loaded. It
				// then resyncs and redraws.
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast_1586767330_907418057d_cache.dat"))) {
				  cacheSyncTask = new CacheSyncTask();
				  if (cacheSyncTask != null) {
					  cacheSyncTask.execute();
				  }
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.belrelia.audiobook.AudioCache.broadcast.CANCELLED".equals(intentAction)) {
			} else if ("com.belrelia.audiobook.AudioCache.broadcast.ERROR".equals(intentAction)) {
				String errorMessage = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast_1586767330_907418057d.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
		
	}
	
	/**
	 * Drives the seek bar and title from the player's broadcasts.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver 
	{
		public AudioServiceReceiver()
		{
			
		}
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();

      // Every broadcast is ignored unless the player holds this playlist, so another screen's
      // playback never moves this seek bar.
      if (!isThisPlaylistPlaying()) return;

			// A state change resyncs the row statuses and resets the seek bar's maximum to the
			// current duration, with negative durations clamped to 0.
			if ("com.belrelia.audiobook.broadcast.STATE_CHANGED".equals(intentAction)) {
				String stateString = intent.getStringExtra("com.belrelia.audiobook.extra.STATE");
				int playerType = intent.getIntExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 0);
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
          cacheSyncTask.execute();
        }
        if (seekBar != null) {
          seekBar.setMax(Math.max(audioService.getDuration(), 0));
        }
			} else if ("com.belrelia.audiobook.broadcast.POSITION_CHANGED".equals(intentAction)) {
				// The seek bar and time label both take the SEEK_POSITION extra, which defaults to
				// 0.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.belrelia.audiobook.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
          }
					if (currentTimeView != null) {
            currentTimeView.setText(TimeFormatter.formatTime(position));
          }
				}
			} else if ("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
			} else if ("com.belrelia.audiobook.broadcast.TRACK_CHANGED".equals(intentAction)) {
			} else if ("com.belrelia.audiobook.broadcast.ERROR".equals(intentAction)) {
				// Player errors are shown in the track-title view and remembered through
				// statusText.
				String errorMessage = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}	

	/**
	 * Runs in the background over every playlist item. It fixes cache flags whose files are gone
	 * or were never flagged, starts queued downloads, and makes the current item's status match
	 * the player. It returns whether anything changed, and onPostExecute redraws only in that case
	 * and only if the task was not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> 
	{
		public CacheSyncTask() 
		{
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean cacheChanged = false;
			// The service is copied into a local so onStop setting the field to null cannot change
			// it in the middle of the loop.
			final AudioCacheService audioCacheService = Podcast_1586767330_907418057d.this.audioCacheService;
			if (playlist != null && audioCacheService != null) {
				// When this is false, every downloaded entry is treated as missing its file.
				boolean keepCachedFiles = StorageChecker.isExternalStorageAvailable();
        boolean autoDownloadEnabled = StorageChecker.isDownloadAllowed();
				if (audioService != null) {
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the player is on another playlist, AudioItem.empty() is used as the
					// comparison item.
					AudioItem currentTrackItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) break;
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean itemHasPermission = item.isSameAs(currentTrackItem);
							if (audioCacheService.hasItem(url)) {
								CacheItem cacheItem = audioCacheService.get(url);
								// Two repairs. A downloaded flag whose file is missing is cleared.
								// A DOWNLOADED status without the flag gets the flag if the file
								// exists, or is reset to NONE. For example, a file deleted outside
								// the app turns downloaded=true into false.
								if (cacheItem.downloaded) {
									boolean fileExists = keepCachedFiles && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
									if (!fileExists) {
										// file not available, drop its cached state
										audioCacheService.setDownloadedFlag(url, false);
										cacheChanged = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									boolean fileExists = keepCachedFiles && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
 									if (fileExists) {
										audioCacheService.setDownloadedFlag(url, true);
									} else {
										audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
									}
									cacheChanged = true;
								}
								CacheItem.CacheStatus cacheStatus = cacheItem.status;
								// Queued items are downloaded only when downloads are allowed and
								// the item is remote and not a live stream.
								if (cacheStatus == CacheItem.CacheStatus.QUEUED) {
									if (autoDownloadEnabled) {
										if (item.isRemote() && !item.type.isLiveStream()) {
											audioCacheService.download(item.uri, false);
										}
									}
								} else if (cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING) {
									if (!isCurrentPlaylist || !itemHasPermission) {
										// status is playing, but audioService is not, set STOPPED
										audioCacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
										cacheChanged = true;
									}
								}
							}
							// The current item's status follows the player: STREAMING or PLAYING
							// while playing, depending on isStreaming, and PAUSED while paused. In
							// any other state it is left unchanged.
							if (isCurrentPlaylist && itemHasPermission) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(url, CacheItem.CacheStatus.STREAMING);
									} else {
										audioCacheService.setStatus(url, CacheItem.CacheStatus.PLAYING);
									}
									cacheChanged = true;
								} else if (audioService.isPaused()) {
									audioCacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
									cacheChanged = true;
								} else {
									// keep original status
								}
							}
						} 
					}					
				} else {
					// audioService is null, only check the cached files
					int count = playlist.size();
					// Without the player only the file checks apply; play statuses are not
					// touched.
					for (int i = 0; i < count; i++) {
						if (isCancelled()) break;
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (audioCacheService.hasItem(url)) {
								CacheItem cacheItem = audioCacheService.get(url);
								if (cacheItem.downloaded) {
									boolean fileExists = keepCachedFiles && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
									if (!fileExists) {
										// file not available, drop its cached state
										audioCacheService.setDownloadedFlag(url, false);
										cacheChanged = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									boolean fileExists = keepCachedFiles && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
									if (fileExists) {
										audioCacheService.setDownloadedFlag(url, true);
									} else {
										audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
									}
									cacheChanged = true;
								}
							}
						} 
					}					
				}
			}
			return Boolean.valueOf(cacheChanged);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean cacheChanged = (Boolean) result;
			if (!isCancelled()) {
				if (cacheChanged && recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}
	
	/**
	 * Request code 50 comes from the system write-settings screen opened by
	 * requestWriteSettingsThenSet. If the permission is now granted, the pending ringtone request
	 * continues through setRingtoneWithPermission, which checks storage next. Otherwise it is
	 * dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode) {
		case 50:
			// check for permission again
			if (canWriteSystemSettings()) {
				// only resume the last pending action after successfully requesting permission
				if (pendingPermissionType != -1 && pendingItemIndex != -1) {
					setRingtoneWithPermission(pendingPermissionType, pendingItemIndex);
				}
			} else {
				// if not granted, reset pending action now
				pendingPermissionType = -1;
				pendingItemIndex = -1;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handles the transport buttons and the shuffle and repeat toggles.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Play starts the player at the playlist's current index, or at 0 with no
				// playlist.
				intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
				startService(intent);
				
				String eventName = getEventName();
				String eventType = getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// Previous and next go to the player when it holds this playlist. Otherwise only the
			// list's own current index moves and the rows are redrawn, and with no playlist a
			// toast appears.
			if (isThisPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(Podcast_1586767330_907418057d.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isThisPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(Podcast_1586767330_907418057d.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
      Playlist.ShuffleMode shuffleMode = getShuffleMode();
      if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        String msg = getString(R.string.audio_shuffle_is_on);
        setShuffleMode(shuffleMode, msg);
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        String msg = getString(R.string.audio_shuffle_is_off);
        setShuffleMode(shuffleMode, msg);
      }
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
			// step. A missing playlist counts as OFF.
			switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}		
	}

	/**
	 * Each entry's group id is the action and its item id is the row index, which is what
	 * onContextItemSelected reads back. An invalid index leaves the menu empty.
	 */
	@Override
	public final void buildContextMenu(ContextMenu contextMenu, int index)
	{
		if (playlist == null || !playlist.isValidIndex(index)) return;
		AudioItem item = playlist.getItem(index);
		if (item != null) {
			contextMenu.setHeaderTitle(item.title);
		} else {
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (audioCacheService != null) {
			// True when the player holds this playlist and this row is its current one, whether
			// playing, paused or stopped.
			boolean itemIsPlaying = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

			// Remote, uncached tracks. Download is offered unless the status is QUEUED,
			// DOWNLOADING, DOWNLOADED or PLAYING, and download-and-play is also hidden while
			// STREAMING. Cancel appears while DOWNLOADING. Stream is offered unless STREAMING,
			// DOWNLOADING, DOWNLOADED or PLAYING.
			if (item != null && item.isRemote() && !item.isLocalFile() &&
				!audioCacheService.isDownloaded(item.uri)) {
				// remote track that is not in the cache: it can be downloaded or streamed
				if (Podcast_1586767330_907418057d.downloadMenuEnabled) {
					String fromUri = item.uri; 
					boolean showDownload = false;
					if (audioCacheService != null) {
						CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(fromUri);
						showDownload = cacheStatus != CacheItem.CacheStatus.QUEUED
							&& cacheStatus != CacheItem.CacheStatus.DOWNLOADING
							&& cacheStatus != CacheItem.CacheStatus.DOWNLOADED
							&& cacheStatus != CacheItem.CacheStatus.PLAYING;
					}
					if (showDownload) {
						if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
							// prevent download of a file URI currently being streamed
							contextMenu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
						}
						contextMenu.add(12, index, 0, R.string.audio_context_menu_download);
					}
				}
				if (audioCacheService != null && audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING) {
					contextMenu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
				}
				String fromUri = item.uri;
				boolean showStreaming = false;
				if (audioCacheService != null) {
					CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(fromUri);
					showStreaming = cacheStatus != CacheItem.CacheStatus.STREAMING
						&& cacheStatus != CacheItem.CacheStatus.DOWNLOADING
						&& cacheStatus != CacheItem.CacheStatus.DOWNLOADED
						&& cacheStatus != CacheItem.CacheStatus.PLAYING;
				}
				if (showStreaming) {
					contextMenu.add(14, index, 0, R.string.audio_context_menu_stream);
				}

				if (itemIsPlaying && audioService.isPlaying()) {
					contextMenu.add(16, index, 0, R.string.audio_context_menu_pause);
				}
				// Stop, and rewind once the position is past 0, need the row to be current and
				// playing or paused. A row that is not current offers rewind only if it has saved
				// progress.
				if (itemIsPlaying && (audioService.isPlaying() || audioService.isPaused())) {
					contextMenu.add(17, index, 0, R.string.audio_context_menu_stop);
					if (audioService != null && audioService.getPosition() > 0) {
						contextMenu.add(18, index, 0, R.string.audio_context_menu_rewind);
					}
				} else if (audioCacheService.getProgress(item.uri) > 0) {
					contextMenu.add(18, index, 0, R.string.audio_context_menu_rewind);
				}
			} else {
				// Local or downloaded tracks, judged by the playlist's copied state. Play is
				// offered unless this row is already Playing, and pause while Playing or
				// Preparing. Stop is offered unless Stopped, and delete when the file is
				// downloaded.
				AudioService.PlaybackState playbackState = playlist.state;
				if (!itemIsPlaying || playbackState != AudioService.PlaybackState.Playing) {
					contextMenu.add(15, index, 0, R.string.audio_context_menu_play);
				}
				if (itemIsPlaying) {
					if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
						contextMenu.add(16, index, 0, R.string.audio_context_menu_pause);
					}
					if (playbackState != AudioService.PlaybackState.Stopped) {
						contextMenu.add(17, index, 0, R.string.audio_context_menu_stop);
					}
					if (audioService != null && audioService.getPosition() > 0) {
						contextMenu.add(18, index, 0, R.string.audio_context_menu_rewind);
					}
				} else if (audioCacheService.getProgress(item.uri) > 0) {
					contextMenu.add(18, index, 0, R.string.audio_context_menu_rewind);
				}
				if (item != null && audioCacheService.isDownloaded(item.uri)) {
					contextMenu.add(19, index, 0, R.string.audio_context_menu_delete);
				}
			}
		}
		// Track info is always added, and share whenever it is enabled, even without a cache
		// service.
		contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
		if (shareEnabled) {
			contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public final void openEpisode(int index)
	{
		// Negative indexes are ignored.
		if (index < 0) return;
		
		final Intent intent = new Intent(this, Podcast_1586767330_907418057d_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", index);
		// The playlist is shared through the manager's static slot before launch, so the episode
		// screen reads this same instance.
		Podcast_1586767330_907418057d_PlaylistManager.setSharedPlaylist(playlist);

		// The episode screen is not started directly: AdLoader.showInterstitial receives an
		// ActivityLauncher built with the intent.
		AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
		return;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);	
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast_1586767330_907418057d_activity_title);
		
		boolean startInfoTask = false;
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    listLayoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(listLayoutManager);
    
    if (themeIndex == -1) {
      themeIndex = AppUtils.getAccentColor(this);
    }


    if (savedInstanceState != null) {
			// startInfoTask is true when the info dialog was showing or a lookup was pending. In
			// that case the playlist load below is asked for with a maximum age of 0.
			startInfoTask = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				startInfoTask = true;
			}
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// The launch intent's autoplay track is only read on a fresh start, so recreation does not
		// start playback again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;
		// Three paths. If the manager is already loading or expanding, the screen waits for its
		// broadcast and shows the spinner while expanding. If the playlist is expandable, a load
		// is started. Otherwise the playlist is built straight from the resource arrays and shown
		// at once.
		boolean loadingPlaylist = Podcast_1586767330_907418057d_PlaylistManager.isLoadingOrExpanding(this);
		if (loadingPlaylist) {
			if (savedInstanceState == null) {
				// On a fresh start the refresh item follows expandability. After recreation both
				// values come from the saved bundle.
				playlistExpandable = refreshPending = Playlist.isExpandable(this, R.array.Podcast_1586767330_907418057d_track_types, R.array.Podcast_1586767330_907418057d_track_files);
			}
			if (Podcast_1586767330_907418057d_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1586767330_907418057d_track_types, R.array.Podcast_1586767330_907418057d_track_files);
			if (playlistExpandable) {
				refreshPending = true;
				// Maximum age of 0 with track info pending, otherwise 86400000 ms (24 hours).
				startPlaylistLoad(showingTrackInfo || startInfoTask ? 0L : 86400000L);
			} else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Podcast_1586767330_907418057d/podcast_playlist_61";
        expander = expander.fromResources(this, R.array.Podcast_1586767330_907418057d_track_files, R.array.Podcast_1586767330_907418057d_track_titles,
                                R.array.Podcast_1586767330_907418057d_track_descriptions, R.array.Podcast_1586767330_907418057d_track_types);
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName = "com.belrelia.audiobook.Podcast_1586767330_907418057d_Episode";
        playlist = expander.build();
				refreshAdapter();
			}
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout);

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// The display rotation is recorded once at creation.
			displayRotation = display.getRotation();
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);	
	}
	
	@Override
	protected void onToolbarSwatchReady(int swatchId, int requestId)
	{
		if (swatchId != -1) {
			toolbarColor = swatchId;
		}
	}

	/**
	 * The info dialog's view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState.
	 * Both OK and cancel clear showingTrackInfo, so a later save does not restore a closed dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
    DialogInterface.OnClickListener listener = null;
    DialogInterface.OnCancelListener cancelListener = null;
		switch (id) {
    case DIALOG_TRACK_INFO:
      LayoutInflater factory = LayoutInflater.from(this);
      trackInfoView = factory.inflate(R.layout.audio_track_info, null);

      listener = new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            showingTrackInfo = false;
          }
        };
      cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            showingTrackInfo = false;
          }
        };
      dialog = new AlertDialog.Builder(this)
        .setView(trackInfoView)
        .setPositiveButton(android.R.string.ok, listener)
        .setOnCancelListener(cancelListener)
        .create();
      break;
    
    case DIALOG_GETTING_TRACK_INFO:
    {
		  ProgressDialog getting = new ProgressDialog(this);
		  getting.setMessage(getString(R.string.getting_track_info));
		  getting.setIndeterminate(true);
		  
		  // Cancelling the progress dialog cancels the lookup with interruption and clears its
		  // state. The dialog is removed so the next request creates a fresh one.
		  DialogInterface.OnCancelListener gettingListener = new DialogInterface.OnCancelListener()
			  {
				  @Override
				  public final void onCancel(DialogInterface dialog)
				  {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
				  }
			  };
		  getting.setOnCancelListener(gettingListener);
		  dialog = getting;
    }
    break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
	  return dialog;
	}

	/**
	 * For the info dialog, each of the five sections (artist, album, year, shoutcast, description)
	 * shows its heading, divider and text only when its text is non-empty. The title falls back to
	 * the track_has_no_title string.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
    if (id == DIALOG_TRACK_INFO) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          titleText.setText(trackInfoTitle == null || trackInfoTitle.length() <= 0 ? getString(R.string.track_has_no_title) : trackInfoTitle);
        }

        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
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

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // The scroll is posted so the saved offset is applied after the dialog's views are
            // laid out.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                  @Override
                  public final void run()
                  {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
            }
            return;
          }
        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == DIALOG_GETTING_TRACK_INFO) {
      // Preparing the progress dialog starts the lookup. With no pending item the dialog is closed
      // on the next UI pass, with the failure toast.
      if (pendingTrackItem != null) {
        // Live streams are fetched remotely unless their uri matches lastBadHtml, in which case
        // empty details are shown at once. Assets are opened through the AssetManager. All other
        // items are read by StreamInfoTask. Each task reports back through a callback object built
        // with this activity and the item.
        final AudioItem item = pendingTrackItem;
        if (item.type.isLiveStream()) {
          if (isNewBadHtml(item.uri)) {
            pendingTrackItem = item;
            RemoteInfoTask downloader = new RemoteInfoTask(new Podcast_1586767330_907418057d$15(this, item));
            trackInfoTask = downloader;
		        downloader.execute(new String[]{item.uri});
          } else {
            showTrackInfo(item, TrackInfo2.empty());
          }
        } else {
          pendingTrackItem = item;
          TrackInfoCallback artListener = new Podcast_1586767330_907418057d$16(this, item);
          if (item.isAsset()) {
            AssetInfoTask assetTask = new AssetInfoTask(artListener);
            trackInfoTask = assetTask;
            try {
              String filename = item.uri;
              String folder = playlist != null ? playlist.folder : null;
              // A non-empty playlist folder is put in front of the asset name, so folder f and uri
              // a.mp3 open "f/a.mp3".
              if (folder != null && !"".equals(folder)) {
                filename = folder + "/" + filename;
              }
              assetTask.execute(getAssets().openFd(filename));
            } catch (IOException ex) {
              ex.printStackTrace();
              trackInfoTask = null;
              pendingTrackItem = null;
              if (uiHandler != null) {
                uiHandler.post(new Podcast_1586767330_907418057d$17(this, item));
              }
            }
          } else {
            StreamInfoTask artTask = new StreamInfoTask(artListener);
            trackInfoTask = artTask;
            artTask.execute(new String[]{item.uri});
          }
        }
      } else {
        // With no pending item, a runnable built with this activity is posted to the UI thread.
        if (uiHandler != null) {
          uiHandler.post(new Podcast_1586767330_907418057d$18(this));
        }
      }
    }
  }

	/**
	 * Handles the commands of the track context menu.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// The item id carries the row index. An id of -1 is passed straight to the superclass.
		int index = menuItem.getItemId();

		if (index == -1) return super.onContextItemSelected(menuItem);
		
		int groupId = menuItem.getGroupId();
		// Group numbers match the ones buildContextMenu uses: 4 share, 6 info, 11 to 19 download,
		// playback and cache actions, and 1 to 3 ringtone types.
		int option = groupId;
		
		switch (option) {
		// Ringtone, notification and alarm first need the write-settings permission and then
		// storage access.
		case 1:	// Ringtone
			if (ringtoneAllowed) {
				if (canWriteSystemSettings()) {
					setRingtoneWithPermission(1, index);
				} else {
					requestWriteSettingsThenSet(1, index);
				}
			}
			break;
		case 2:	// Notification
			if (notificationAllowed) {
				if (canWriteSystemSettings()) {
					setRingtoneWithPermission(2, index);
				} else {
					requestWriteSettingsThenSet(2, index);
				}
			}
			break;
		case 3:	// Alarm
			if (alarmAllowed) {
				if (canWriteSystemSettings()) {
					setRingtoneWithPermission(3, index);
				} else {
					requestWriteSettingsThenSet(3, index);
				}
			}
			break;
		case 4:	// Share
			if (shareEnabled) {
				Intent intent = null;
				String msg = null;
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						// describeItem's text is used. The app-name fallback applies only when
						// that text is empty.
						msg = describeItem(item);
						if (msg.length() == 0) {
							msg = getString(R.string.listening_to, 
                              AppUtils.getAppName(this, themeIndex));
						}
				
						intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
					} else {
						Toast.makeText(Podcast_1586767330_907418057d.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(Podcast_1586767330_907418057d.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		case 6:	// track info
		{
			if (playlist != null) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
          // The item is stored before showDialog, because preparing the progress dialog reads it
          // to start the lookup.
          pendingTrackItem = item;
          showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			
		}
		break;
		case 11:	// Download and play
		{
			if (playlist != null) {
				AudioItem item = playlist.getItem(index);
				if (item != null && item.isRemote() && !item.type.isLiveStream()) {
					// A fresh request code gives this download its own play PendingIntent, which
					// the cache service uses to start playback once the file is ready. Without a
					// bound cache service, the same request goes out as a DOWNLOAD start intent
					// with the AUTOPLAY extras.
					int pendingIntentId = IdGenerator.next();
					PendingIntent pendingIntent = buildPlayPendingIntent(this, playlist, index, item.title, pendingIntentId);
					if (pendingIntent != null) {
						if (audioCacheService != null) {
							audioCacheService.download(item.uri, false, true, pendingIntent);
						} else {
							Intent service = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							service.putExtra("com.belrelia.audiobook.extra.FROM_URI", item.uri);
              service.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", true);
              service.putExtra("com.belrelia.audiobook.extra.AUTOPLAY_INTENT", pendingIntent);
              startService(service);
						}

						String eventName = getEventName();
						String eventType = getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
		break;
		case 12:	// Download
		{
			if (playlist != null) {
				AudioItem item = playlist.getItem(index);
				if (item != null && item.isRemote() && !item.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.download(item.uri, false);
					} else {
						Intent service = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						service.putExtra("com.belrelia.audiobook.extra.FROM_URI", item.uri);
            service.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", false);
            startService(service);
					}
				}
			}
		}
		break;
		case 13:	// Cancel download
			// Cancelling needs a bound cache service; otherwise the choice is ignored.
			if (playlist != null && audioCacheService != null) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					audioCacheService.cancelDownload(item.uri);
				}
			}
			break;
		// Stream and play both go through playTrack, which resumes from the cache's saved
		// progress.
		case 14:
		case 15:
		{
			playTrack(index);

			String eventName = getEventName();
			String eventType = getActivityTitleForAnalytics();
		}
		break;
		case 16:	// Pause
		{
			// Pause and stop only reach the player when it holds this playlist and this row is its
			// current track.
			boolean itemIsPlaying = (audioService != null) && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
			if (itemIsPlaying) {
				audioService.playerType = 2;
				audioService.setCacheEnabled(true);
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		break;
		case 17:	// Stop
		{
			boolean itemIsPlaying = (audioService != null) && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
			if (itemIsPlaying) {
				audioService.playerType = 2;
				audioService.setCacheEnabled(true);
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		break;
		case 18:	// Rewind (restart from 0, keep playing or paused)
		{
			// For the current track the player seeks to 0 and the saved progress is reset. For any
			// other track only the saved progress is reset, which needs the cache service. Rows
			// are redrawn when something changed.
			if (audioService != null && playlist != null) {
				boolean itemIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
				boolean updateNeeded = false;
				if (itemIsPlaying) {
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);
					audioService.seekTo(0);
					updateNeeded = true;
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(index), 0);
					}
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getUri(index), 0);
					updateNeeded = true;
				}
				if (updateNeeded) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
		break;
		case 19:	// Delete
			// Deletion goes to the bound service or to a DELETE start intent. The cache service's
			// DELETED broadcast then brings the toast.
			if (playlist != null) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCache(item.uri);
					} else {
						Intent service = new Intent("com.belrelia.audiobook.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						service.putExtra("com.belrelia.audiobook.extra.FROM_URI", item.uri);
						startService(service);
					}
				}
			}
			break;

		default:
			return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	/**
	 * Checks in order: storage mounted, valid item, not a live stream, and a phone present. That
	 * last check applies only to TYPE_RINGTONE, so notification and alarm sounds can still be set
	 * on devices without a phone. It then passes the item, the playlist folder and the type to
	 * SetRingtoneService.
	 */
	private void setAsRingtone(int index, int type)
	{
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, 
				getString(R.string.unable_to_set_no_external_storage, 
									getRingtoneTypeName(type)),
				Toast.LENGTH_LONG).show();

			return;
		}
		
		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(index)) {
				item = playlist.getItem(index);
			}
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this, 
						getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
						Toast.LENGTH_LONG).show();
				
					return;
				}
			
				if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
		
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.belrelia.audiobook.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.belrelia.audiobook.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.belrelia.audiobook.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names and throws for any other. Every caller
	 * here passes one of those three constants.
	 */
	private String getRingtoneTypeName(int type)
	{
		int typeNameId;
		switch(type) {
		case RingtoneManager.TYPE_RINGTONE:
			typeNameId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeNameId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			typeNameId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(typeNameId);
	}
	
	@Override
	public void onDestroy()
	{
		// The lookup task is cancelled with interruption. Unbinding was already done in onStop;
		// only the reference is cleared here.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
    pendingTrackItem = null;
    audioService = null;

		super.onDestroy();
	}

	/**
	 * The share item is forced into the toolbar. The refresh item is kept only while
	 * refreshPending, and a spinner request that came before the menu existed is carried out now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareMenuShown) {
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
		if (refreshPending) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		Intent intent = null;
		
		switch (item.getItemId()) {
		// Opens the current episode only while the player holds this playlist and a track is
		// current. Otherwise a no-current-track toast appears.
		case R.id.goto_current_track:
        if (playlist != null && audioService != null) {
          boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
          int trackIndex = playlist.getCurrentIndex();
          if (playlistPlaying && trackIndex != -1) {
            intent = new Intent(this, Podcast_1586767330_907418057d_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", trackIndex);
            Podcast_1586767330_907418057d_PlaylistManager.setSharedPlaylist(playlist);
            startActivity(intent);
            return true;
          }
        }
        
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
			break;
		// The repeat choices apply only with a playlist, and pass no message so no toast appears.
		case R.id.repeat_mode_off:
        if (playlist != null) {
          Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(newRepeatMode, null);
          handled = true;
        }
			break;
		case R.id.repeat_mode_single:
        if (playlist != null) {
          Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(newRepeatMode, null);
          handled = true;
        }
			break;
		case R.id.repeat_mode_all:
        if (playlist != null) {
          Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(newRepeatMode, null);
          handled = true;
        }
			break;
		case R.id.shuffle_mode_on:
		{
        Playlist.ShuffleMode savedShuffleMode = Playlist.ShuffleMode.SHUFFLE;
        if (playlist != null) {
          setShuffleMode(savedShuffleMode, getString(R.string.audio_shuffle_is_on));
          handled = true;
        }
		}
      break;
		case R.id.shuffle_mode_off:
		{
        Playlist.ShuffleMode savedShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (playlist != null) {
          setShuffleMode(savedShuffleMode, getString(R.string.audio_shuffle_is_off));
          handled = true;
        }
		}
      break;
		case R.id.stop:
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        handled = true;
			break;
		case R.id.refresh:
		{
			// The scroll position is saved first, so restoreListPosition puts the user back in the
			// same place when the expanded playlist arrives.
			saveListPosition();
			expandPlaylist();

			String eventName = getEventName();
			String eventType = getActivityTitleForAnalytics();
            return true;
		}
		case R.id.share:
		{
        AudioItem currentItem = null;
        String msg = "";
        // While the player is active, the text is the now-playing text wrapped in listening_to
        // (unless it is empty or equals the no_track string), followed by the current item's uri.
        // Text X and uri U give listening_to(X) followed by " U". Otherwise the playlist's current
        // item is described, and the app name is the last fallback.
        if (audioService != null && audioService.isActive()) {
          msg = audioService.getNowPlayingText();
          if (msg != null && msg.length() > 0 && !msg.equals(getString(R.string.no_track))) {
            msg = getString(R.string.listening_to, msg);
          } else {
            msg = "";
          }
          currentItem = audioService.getCurrentItem();
          if (currentItem != null) {
            if (msg.length() > 0) {
              msg += " ";
            }
            msg += currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          currentItem = playlist.getCurrentItem();
          msg = describeItem(currentItem);
        }
        if (msg.length() == 0) {
          msg = getString(R.string.listening_to, 
                          AppUtils.getAppName(this, themeIndex));
        }
        intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
        startActivity(intent);
        return true;
		}
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			return true;
		default:
			break;
		}
				
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		// The list position is saved each time the screen pauses, so it is ready when the adapter
		// is refreshed.
		super.onPause();
		saveListPosition();
		configRetained = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// show the "go to current track" item only while this playlist has a current track
		MenuItem displayMenuItem = menu.findItem(DISPLAY_MENU_ITEM_ID);
		if (displayMenuItem != null) {
			boolean canGoToCurrentTrack = false;
			if (playlist != null && audioService != null) {
				boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				if (playlistPlaying && currentTrack != -1) {
					canGoToCurrentTrack = true;
				}
			}
			displayMenuItem.setVisible(canGoToCurrentTrack);
		}

		return super.onPrepareOptionsMenu(menu);
	}

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Codes 1 to 3 are the ringtone types used as request codes by setRingtoneWithPermission.
		// A grant sets the stored row with the matching type. The pending request is cleared on
		// every path, including the superclass case.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// permission was newly granted, proceed
				setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingPermissionType = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists are refreshed. An EXPANDED status expands again, a SAVED
		// status loads with a 24-hour maximum age, and any other status does nothing.
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Podcast_1586767330_907418057d_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// The dialog's scroll offset is read live from the view only while it is showing.
		// Otherwise no offset is written and onCreate restores 0.
		super.onSaveInstanceState(outState);

    if (pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }

    outState.putString("LastBad7Html", lastBadHtml);
      
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", refreshPending);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		// The seek bar is looked up again on each start because onStop sets it to null.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		playerType = PodcastPreferences.getPlayerType(this);
		
		// Bind to the audio service
		if (!serviceBound && !serviceStartRequested) {
			serviceStartRequested = true;
			Intent intent = new Intent("com.belrelia.audiobook.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Bind to cache service
		if (!cacheServiceBound && !cacheStartRequested) {
			cacheStartRequested = true;
			Intent intent = new Intent("com.belrelia.audiobook.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
      bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    } else if (cacheServiceBound && audioCacheService != null) {
      audioCacheService.mergeAndDelete("audio_cache.dat");
      audioCacheService.selectCache("Podcast_1586767330_907418057d_cache.dat");
    }
			
		// Register the receivers if not registered yet
		if (cacheServiceReceiver == null) {
			IntentFilter cacheIntentFilter = new IntentFilter("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED");
			cacheIntentFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE");
			cacheIntentFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheIntentFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.DELETED");
			cacheIntentFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.LOADED");
			cacheIntentFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.CANCELLED");
			cacheIntentFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.ERROR");
			cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new AudioCacheServiceReceiver();
			if (cacheServiceReceiver != null) {
				localBroadcastManager.registerReceiver(cacheServiceReceiver, cacheIntentFilter);
			}
		}
		if (audioServiceReceiver == null) {
			IntentFilter audioIntentFilter = new IntentFilter("com.belrelia.audiobook.broadcast.STATE_CHANGED");
			audioIntentFilter.addAction("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction("com.belrelia.audiobook.broadcast.POSITION_CHANGED");
			audioIntentFilter.addAction("com.belrelia.audiobook.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("com.belrelia.audiobook.broadcast.ERROR");
			audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneIntentFilter = new IntentFilter("com.belrelia.audiobook.SetRingtoneService.RINGTONE_SET");
			ringtoneIntentFilter.addAction("com.belrelia.audiobook.SetRingtoneService.ERROR");
			ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.belrelia.audiobook.Podcast_1586767330_907418057d.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.belrelia.audiobook.Podcast_1586767330_907418057d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.belrelia.audiobook.Podcast_1586767330_907418057d.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.belrelia.audiobook.Podcast_1586767330_907418057d.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.belrelia.audiobook.Podcast_1586767330_907418057d.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}	
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		
		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable && !Podcast_1586767330_907418057d_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceStartRequested = false;
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCache((CacheSnapshot) null);
		}
		
		// requestSave gets the cache service reference before the unbind below sets it to null.
		AudioCacheService.requestSave(this, audioCacheService);
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheStartRequested = false;
			audioCacheService = null;
		}
				
		if (cacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// View references are dropped, which also ends the progress loop because it needs seekBar.
		trackTitleView = null;
		seekBar = null;
		
		hideRefreshAction();
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}

	private static boolean isExternalStorageMounted()
	{
		// True only when the external storage state is MEDIA_MOUNTED.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	// Device has a phone
	private boolean hasPhoneService()
	{
		// A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE returns false.
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Stores the pending request, then explains why the write-settings permission is needed. The
	 * positive button opens the system write-settings screen for this package with request code
	 * 50, which onActivityResult handles. Negative or cancel drops the request.
	 */
	private void requestWriteSettingsThenSet(int ringtoneType, int index)
	{
		pendingPermissionType = ringtoneType;
		pendingItemIndex = index;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.belrelia.audiobook"));
						startActivityForResult(intent, 50); 
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// On negative action, assume WRITE_SETTINGS permission is denied; user can request
						// again with another action
						pendingPermissionType = -1;
						pendingItemIndex = -1;
						break;
					}
				}
			};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					pendingPermissionType = -1;
					pendingItemIndex = -1;
				}
			};
		showPermissionRationale(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	private boolean canWriteSystemSettings()
	{
		// Before Android M there is no runtime check for writing system settings, so the method
		// returns true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}
}
