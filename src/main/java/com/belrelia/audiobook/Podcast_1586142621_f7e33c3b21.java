/*
 * Shows a podcast episode list and drives its playback: the activity builds or loads a Playlist,
 * shows it through PlaylistAdapter in a RecyclerView, and sends action intents to a bound
 * AudioService. A second bound service, AudioCacheService, holds per-episode download, status and
 * progress records. CacheSyncTask reconciles those records with files on disk and with what the
 * audio service is playing, then refreshes the list. Loading and expanding the playlist go by
 * intent to the PlaylistManager service, and results return as local broadcasts, as do player and
 * cache events. Services are bound and receivers registered in onStart, then unbound and
 * unregistered in onStop. Context-menu actions, the track-info dialogs and ringtone permission
 * requests share pending-state fields, and most of these are carried across recreation in the
 * saved instance state.
 */
package com.belrelia.audiobook;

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
import android.content.res.AssetFileDescriptor;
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
 * The activity is its own callback target: PlaylistAdapter and ContextListener call openEpisode,
 * buildContextMenu and the click interfaces on it, and the player buttons deliver their clicks to
 * onClick.
 */
public class Podcast_1586142621_f7e33c3b21 extends AndromoActivity implements View.OnClickListener,
    ContextListener.EpisodeClickListener, ContextListener.ContextMenuBuilder,
    PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterLongClickListener {

  /**
   * Static, so one checker serves every instance; only isParentReachable uses it.
   */
  private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();

  /**
   * Built while the activity is constructed on the main thread, so runnables posted to it, such as
   * the dialog work in prepareTrackInfo, run on that thread.
   */
  private final Handler uiHandler = new Handler();
  /**
   * Inflated by onCreateDialog for dialog 2 and read again by onPrepareDialog and
   * onSaveInstanceState; it stays null until that dialog is first created.
   */
  private View trackInfoView;
  /**
   * Vertical scroll offset of the track-info text. onSaveInstanceState captures it and
   * onPrepareDialog reapplies it after recreation, while prepareTrackInfo resets it to 0 for a
   * newly fetched track.
   */
  int trackInfoScrollY;
  /**
   * These strings are the track-info dialog's content. Each is written to and read back from the
   * instance state, and onPrepareDialog hides any section whose text is null or empty.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched. It is set before showDialog(3) and saved as a parcelable,
   * and a non-null value after restore makes onCreate load the playlist with a zero maximum age.
   */
  AudioItem pendingAudioItem;
  /**
   * Lookup currently running. It is cancelled when the progress dialog is cancelled or the
   * activity is destroyed, and cleared by prepareTrackInfo once a result arrives.
   */
  TrackInfoTask currentTask;
  /**
   * Declared volatile, so a write from any thread is seen by the main-thread code that reads it in
   * isDifferentFromLastBad and onSaveInstanceState.
   */
  volatile String lastBadHtml;
  /**
   * True when the track resources call for expansion through PlaylistManager. Such a playlist is
   * loaded or expanded asynchronously and saved in onStop; otherwise onCreate builds it directly
   * from resource arrays.
   */
  private boolean playlistExpandable;
  /**
   * When set, the first point where both playlist and service exist starts track 0, and the flag
   * is cleared after that attempt; onCreate starts it at false.
   */
  private boolean autoPlayPending;
  /**
   * -1 means not yet resolved; onCreate fills it from AppUtils.getAccentColor on first creation.
   */
  int accentColor = -1;
  /**
   * Request code 1, 2 or 3 (ringtone, notification, alarm) and list position, kept across the
   * write-settings screen and the runtime permission prompt. A value of -1 in either means nothing
   * is pending.
   */
  private int pendingPermissionRequest = -1;
  private int pendingPermissionItem = -1;
  /**
   * Flipped on each blinkTimer tick to alternate the elapsed-time label.
   */
  private boolean blinkVisible = false;
  /**
   * True only between onRetainCustomNonConfigurationInstance and the next onPause.
   */
  private boolean retainingInstance;
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Gate for the download entries in buildContextMenu; as a static it applies to every instance at
   * once.
   */
  private static boolean downloadEnabled = true;
  private int unsetIndexA = -536870913;
  private int unsetIndexB = -536870913;
  /**
   * audioServiceStarting is set when a bind is requested and audioServiceBound when it connects;
   * onStart checks both so a bind already in flight is not requested twice.
   */
  private boolean audioServiceBound = false;
  private boolean audioServiceStarting = false;
  /**
   * Each gates one context-menu group in onContextItemSelected: group 1, 2 and 3 respectively.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationSoundAllowed = false;
  private boolean alarmSoundAllowed = false;
  /**
   * shareEnabled controls the per-track share entry and group 4; shareMenuVisible decides whether
   * the options-menu share item is kept.
   */
  private boolean shareEnabled = false;
  private boolean shareMenuVisible = false;
  /**
   * Display rotation captured in onCreate; -1 until then.
   */
  private int rotation = -1;
  /**
   * Track to start from the launch intent's AutoPlayTrack extra; -1 means none, and it is reset
   * once refreshList or the service connection has handled it.
   */
  private int autoPlayTrack = -1;
  private AudioService audioService;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private AudioCacheService audioCacheService;
  /**
   * cacheStarted records that the cache service was started and a bind requested, cacheBound that
   * the connection arrived; onStop resets both only when the bind had completed.
   */
  private boolean cacheBound;
  private boolean cacheStarted;

  /**
   * True while dialog 2 is on screen; saved, and when set at restore onCreate loads the playlist
   * with a zero maximum age.
   */
  boolean showingTrackInfo;
  /**
   * The activity's list. onServiceConnected may replace it with the service's own instance when
   * both describe the same playlist, after which index and state changes made by the service are
   * visible here.
   */
  private Playlist playlist;
  private CacheSnapshot infoTask;
  /**
   * Receives the AudioService binding requested by onStart or playTrack and reconciles the two
   * playlists before any autoplay runs.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder binder) {
      // The binder is cast to ServiceBinder and its serviceRef is read to obtain the AudioService.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      audioServiceBound = true;
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // Three cases: the service has no tracks, so it takes this list; it already holds the same
        // list, so the activity adopts the service's object and seek range; or it holds another
        // list, which is left as it is.
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          audioService.setCacheEnabled(true);
        } else if (playlist.isSamePlaylist(servicePlaylist)) {
          // Pointing the adapter at the adopted instance keeps the rows in step with the service's
          // current index and state.
          playlist = servicePlaylist;
          audioService.playerType = 2;
          audioService.setCacheEnabled(true);
          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
          if (seekBar != null) {
            // Math.max clamps a negative duration to 0 so the seek bar never gets a negative
            // range.
            seekBar.setMax(Math.max(audioService.getDuration(), 0));
          }
        }
        // A sync runs on each connection because the item the service is playing may have changed
        // while unbound.
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
          cacheSyncTask.execute();
        }

        // A track from the launch intent takes precedence over the generic autoplay flag; both are
        // cleared so a later reconnection does not start playback again.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }

      // Rebuilding the options menu lets onPrepareOptionsMenu show goto_current_track now that
      // audioService is set.
      supportInvalidateOptionsMenu();
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
      audioServiceBound = false;
    }
  };

  /**
   * Receives the AudioCacheService binding started in onStart, then selects this screen's cache
   * file and hands the service to the adapter.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder binder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheBound = true;
      // The shared cache file is passed to mergeAndDelete before selectCache picks this screen's
      // own file; onStart repeats the same pair when the service is already bound.
      audioCacheService.mergeAndDelete("audio_cache.dat");
      audioCacheService.selectCache("Podcast_1586142621_f7e33c3b21_cache.dat");

      // Caching on the audio service is switched on here only when it is playing this same
      // playlist.
      if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
        audioService.setCacheEnabled(true);
      }

      // The adapter reads download state through the cache; it may not exist yet if refreshList
      // has not run, in which case refreshList passes the cache when it creates one.
      PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (playlistAdapter != null) {
        playlistAdapter.setCache(audioCacheService);
      }

      cacheSyncTask = new CacheSyncTask();
      if (cacheSyncTask != null) {
        cacheSyncTask.execute();
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      // The adapter's cache reference is cleared so rows stop reading a service that has gone
      // away.
      cacheBound = false;
      infoTask = null;
      PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (playlistAdapter != null) {
        playlistAdapter.setCache((CacheSnapshot) null);
      }
    }
  };
  /**
   * Each tick flips the elapsed-time label between visible and invisible; nothing happens until
   * timeCurrentView has been looked up.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

    @Override
    public void run() {
      if (timeCurrentView != null) {
        timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView trackTitleView;
  /**
   * Copies the service position into the seek bar and time label, then reschedules itself one
   * second later only while the service is playing, so it stops by itself after pause or stop.
   */
  private Runnable progressUpdater = new Runnable() {

    public void run() {
      if (audioService != null && seekBar != null) {
        int timeInMs = audioService.getPosition();
        // A position of -1 still goes to the seek bar unchanged, but the label then shows 0:00
        // instead of a formatted time.
        if (timeInMs != -1) {
          seekBar.setProgress(timeInMs);
          // The label is looked up lazily and kept for later ticks.
          if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
          }
          if (timeCurrentView != null) {
            timeCurrentView.setText(TimeFormatter.formatTime(timeInMs));
          }
        } else {
          seekBar.setProgress(timeInMs);
          if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
          }
          if (timeCurrentView != null) {
            timeCurrentView.setText("0:00");
          }
        }

        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  };

  /**
   * Wraps the play intent in a service PendingIntent. Callers pass a fresh requestCode from
   * IdGenerator, because PendingIntents whose intents differ only in extras would otherwise be
   * treated as the same one.
   */
  static PendingIntent createAudioPendingIntent(Context context, Playlist playlist, int trackIndex,
      String titleOverride, int requestCode) {
    Intent playIntent = createPlayIntent(context, playlist, trackIndex, titleOverride);
    return PendingIntent.getService(context, requestCode, playIntent, 0);
  }

  /**
   * Builds a PLAY intent for AudioService carrying track index, player type 2, playlist id, the
   * PlaylistManager action prefix, an optional title and a PendingIntent that asks PlaylistManager
   * to load the saved playlist file.
   */
  private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex,
      String titleOverride) {
    Intent playIntent = new Intent("com.belrelia.audiobook.audio.action.PLAY", null, context, AudioService.class);
    playIntent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", trackIndex);
    playIntent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
    if (playlist != null) {
      String playlistId = playlist.id;
      playIntent.putExtra("com.belrelia.audiobook.extra.PLAYLIST_ID", playlistId);
    }

    String playlistManagerActionPrefix = Podcast_1586142621_f7e33c3b21_PlaylistManager.getActionPrefix();
    playIntent.putExtra("com.belrelia.audiobook.extra.PLAYLIST_MANAGER_PREFIX", playlistManagerActionPrefix);
    // Null and empty titles are both left out, so the TITLE extra exists only with real text.
    if (titleOverride != null && !titleOverride.isEmpty()) {
      playIntent.putExtra("com.belrelia.audiobook.extra.TITLE", titleOverride);
    }

    String filename = "Podcast_1586142621_f7e33c3b21_playlist.json";
    Intent loadIntent = Podcast_1586142621_f7e33c3b21_PlaylistManager.createLoadIntent(context, filename);
    // A new request code from IdGenerator keeps this load PendingIntent from matching one made
    // earlier for the same intent.
    PendingIntent pendingLoad = PendingIntent.getService(context, IdGenerator.next(), loadIntent, 0);
    playIntent.putExtra("com.belrelia.audiobook.extra.PLAYLIST_LOAD_INTENT", pendingLoad);
    return playIntent;
  }

  /**
   * Runs in the background, checking the cache service's per-URI records against files on disk and
   * against the audio service's current item. It returns whether any record changed, so
   * onPostExecute refreshes the list only then. A new instance is created for each trigger, and
   * only the latest is kept in cacheSyncTask for onStop to cancel.
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

    public CacheSyncTask() {
    }

    /**
     * Runs off the main thread and reads activity fields without locks; playlist and audioService
     * may be replaced or set to null while it runs. audioCacheService is read once at the start.
     */
    protected Boolean doInBackground(Void[] params) {
      final AudioCacheService audioCacheService = Podcast_1586142621_f7e33c3b21.this.audioCacheService;
      boolean changed = false;

      // Without both a playlist and the cache service nothing is checked and the result stays
      // false.
      if (playlist != null && audioCacheService != null) {
        // Storage availability is read once per run; when it is false every record flagged as
        // downloaded has that flag cleared, since its file cannot be reached.
        boolean cacheWriteable = StorageChecker.isExternalStorageAvailable();
        boolean cellDownloadOk = StorageChecker.isDownloadAllowed();
        if (audioService != null) {
          boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
          // When the service holds another list, serviceItem is AudioItem.empty(); the status
          // updates at the end of the loop also require playlistMatches, so none of them apply.
          AudioItem serviceItem = playlistMatches ? audioService.getCurrentItem() : AudioItem.empty();
          int count = playlist.size();

          // isCancelled is checked before each item, so a cancel from onStop ends the scan between
          // items.
          for (int i = 0; i < count && !isCancelled(); ++i) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean itemMatches = item.isSameAs(serviceItem);
              if (audioCacheService.hasItem(uri)) {
                CacheItem cacheItem = audioCacheService.get(uri);
                // A downloaded flag survives only if storage is available and the file name is
                // non-empty and names an existing file. Example: flag true but the file was
                // removed, so the flag is cleared and changed becomes true.
                if (cacheItem.downloaded) {
                  if (!cacheWriteable || (audioCacheService == null || cacheItem.fileName == null ||
                          cacheItem.fileName.length() <= 0 ||
                          !new File(audioCacheService.getFilePath(cacheItem.fileName)).exists())) {
                    audioCacheService.setDownloadedFlag(uri, false);
                    changed = true;
                  }
                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                  boolean exists = cacheWriteable &&
                          audioCacheService != null &&
                          cacheItem.fileName != null &&
                          cacheItem.fileName.length() > 0 &&
                          new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                  if (exists) {
                    audioCacheService.setDownloadedFlag(uri, true);
                  } else {
                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                  }

                  changed = true;
                }

                CacheItem.CacheStatus status = cacheItem.status;
                // With downloads allowed, QUEUED remote items that are not live streams are
                // started, and PLAYING or STREAMING records that are not the service's current
                // item become STOPPED. Without downloads only the STOPPED correction runs.
                if (cellDownloadOk) {
                  if (status != CacheItem.CacheStatus.PLAYING && status != CacheItem.CacheStatus.STREAMING) {
                    if (status == CacheItem.CacheStatus.QUEUED && item.isRemote() && !item.type.isLiveStream()) {
                      audioCacheService.download(item.uri, false);
                    }
                  } else if (!playlistMatches || !itemMatches) {
                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                    changed = true;
                  }
                } else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                  if (!playlistMatches || !itemMatches) {
                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                    changed = true;
                  }
                }
              }

              // The service's current item then becomes STREAMING or PLAYING while it plays, or
              // PAUSED when paused; a stopped service changes nothing here. Example: the service
              // streaming item 2 of this list sets that URI to STREAMING and the task returns
              // true.
              if (playlistMatches && itemMatches) {
                if (audioService.isPlaying()) {
                  if (audioService.isStreaming()) {
                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                  } else {
                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                  }
                  changed = true;
                } else if (audioService.isPaused()) {
                  audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without the audio service only the file checks run, and play states are left as they
          // are.
          int i = 0;

          for (int count = playlist.size(); i < count && !isCancelled(); ++i) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (audioCacheService.hasItem(uri)) {
                CacheItem cacheItem = audioCacheService.get(uri);
                if (cacheItem.downloaded) {
                  if (!cacheWriteable || (audioCacheService == null || cacheItem.fileName == null ||
                          cacheItem.fileName.length() <= 0 ||
                          !new File(audioCacheService.getFilePath(cacheItem.fileName)).exists())) {
                    audioCacheService.setDownloadedFlag(uri, false);
                    changed = true;
                  }
                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                  boolean exists = cacheWriteable &&
                          audioCacheService != null &&
                          cacheItem.fileName != null &&
                          cacheItem.fileName.length() > 0 &&
                          new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                  if (exists) {
                    audioCacheService.setDownloadedFlag(uri, true);
                  } else {
                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                  }

                  changed = true;
                }
              }
            }
          }
        }
      } else if (playlist != null) {
        AudioCacheService service = audioCacheService;
      }

      return changed;
    }

    protected void onCancelled() {
    }

    /**
     * The refresh is skipped after cancellation or when nothing changed, so a sync that finds
     * nothing does not redraw every row.
     */
    protected void onPostExecute(Boolean changed) {
      if (!isCancelled() && changed && recyclerView != null) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Refresh action, present only when needRefreshAction is set; startProgress expands it as the
   * busy indicator.
   */
  private MenuItem refreshMenuItem;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Means the busy indicator should start once the refresh action exists; it is saved as
   * StartProgressWhenActionReady and acted on in onCreateOptionsMenu.
   */
  private boolean progressRunning;
  /**
   * Keeps the refresh item in the options menu; it is set for expandable playlists.
   */
  private boolean needRefreshAction;
  private AudioServiceReceiver audioServiceReceiver;
  private AudioCacheServiceReceiver audioCacheReceiver;
  private CacheSyncTask cacheSyncTask;
  private LocalBroadcastManager localBroadcastManager;
  private int toolbarColor;
  /**
   * Last text put in the track title; saved as StatusText and shown again in onCreate.
   */
  private String statusText;

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Podcast_1586142621_f7e33c3b21_activity_title);
  }

  protected String getActivityTypeForAnalytics() {
    return "Podcast";
  }

  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Parent class names come from the activity_000_classes string array.
   */
  public String[] getParentClassNamesArray() {
    return this.getResources().getStringArray(R.array.activity_000_classes);
  }

  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * Delegates to the shared checker with the "material" key.
   */
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Records the request first, so a later dialog answer or permission result can find it. When
   * storage permission is already granted (0 is PackageManager.PERMISSION_GRANTED), the sound is
   * set at once and the pending values are cleared; otherwise the system is asked, with a
   * rationale dialog shown first when the system says one is due.
   */
  private void checkStoragePermissionAndSet(int requestCode, int trackIndex) {
    this.pendingPermissionRequest = requestCode;
    this.pendingPermissionItem = trackIndex;
    if (ContextCompat.checkSelfPermission(this,
            "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
              "android.permission.WRITE_EXTERNAL_STORAGE")) {
        String message = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

          public void onClick(DialogInterface dialog, int which) {
            // -1 and -2 are DialogInterface's positive and negative buttons. Only the positive
            // button goes on to the system prompt, passing the recorded request code so
            // onRequestPermissionsResult can route the answer.
            switch (which) {
              case -2:
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
                break;
              case -1:
                ActivityCompat.requestPermissions(Podcast_1586142621_f7e33c3b21.this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        pendingPermissionRequest);
                break;
              default:
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }

          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

          public void onCancel(DialogInterface dialog) {
            pendingPermissionRequest = -1;
            pendingPermissionItem = -1;
          }
        };
        showPermissionDialog(message, listener, cancelListener);
      } else {
        // The result arrives in onRequestPermissionsResult, which takes the position from
        // pendingPermissionItem.
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                requestCode);
      }
    } else {
      // Request codes map to sound types: 1 to 1 (ringtone), 2 to 2 (notification), 3 to 4
      // (alarm), matching getRingtoneTypeName.
      switch (requestCode) {
        case 1:
          setAsRingtone(trackIndex, 1);
          break;
        case 2:
          setAsRingtone(trackIndex, 2);
          break;
        case 3:
          setAsRingtone(trackIndex, 4);
      }

      pendingPermissionRequest = -1;
      pendingPermissionItem = -1;
    }

  }

  /**
   * Asks PlaylistManager to load the saved playlist JSON; maxAgeMilliseconds tells it how old that
   * file may be. onCreate passes 86400000 (one day) or 0 while restoring an open track-info view.
   * The answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED, or as
   * PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
   */
  private void loadPlaylist(long maxAgeMilliseconds) {
    Intent loadIntent =
            new Intent("com.belrelia.audiobook.Podcast_1586142621_f7e33c3b21.PlaylistManager.action.LOAD", (Uri) null, this,
                    Podcast_1586142621_f7e33c3b21_PlaylistManager.class);
    String filename = "Podcast_1586142621_f7e33c3b21_playlist.json";
    loadIntent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", filename);
    loadIntent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMilliseconds);
    startService(loadIntent);
  }

  void clearTrackInfoTask() {
    this.currentTask = null;
  }

  void clearTrackInfoItem() {
    this.pendingAudioItem = null;
  }

  void resetTrackInfoScroll() {
    this.trackInfoScrollY = 0;
  }

  /**
   * Takes a finished lookup result. It clears the task and pending item at once, then, through
   * uiHandler, removes progress dialog 3, fills the dialog fields and shows dialog 2. Artist,
   * album and year are set empty, so those sections stay hidden in this path.
   */
  void prepareTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
    clearTrackInfoTask();
    clearTrackInfoItem();
    if (this.uiHandler != null) {
      this.uiHandler.post(new Runnable() {

        public void run() {
          removeDialog(3);
          String shoutcastInfo = "";
          // Stream statistics appear only when real metadata came back; TrackInfo2.empty() gives
          // only the item's title.
          if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            // The song title goes two line breaks below the item title. Example: item "Live" and
            // song "Tune" give "Live", an empty line, then "Tune".
            String lineSeparator = System.getProperty("line.separator");
            if (trackInfo.getSongTitle().length() > 0) {
              trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
            } else {
              trackInfoTitle = audioItem.title;
            }

            // A non-zero status reads as online; the block then lists current and unique
            // listeners, peak, maximum and bitrate on separate lines.
            String onlineStatus = trackInfo.status != 0 ? getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline);
            StringBuilder builder = new StringBuilder();
            builder.append(onlineStatus).append(lineSeparator).append(
                    getString(R.string.metadata_current_listeners, trackInfo.currentListeners,
                            trackInfo.uniqueListeners))
                   .append(lineSeparator).append(
                    getString(R.string.metadata_peak_listeners, trackInfo.peakListeners))
                   .append(lineSeparator).append(
                    getString(R.string.metadata_max_listeners, trackInfo.maxListeners))
                   .append(lineSeparator).append(
                    getString(R.string.metadata_bitrate, trackInfo.bitrate));
            shoutcastInfo = builder.toString();
          } else {
            trackInfoTitle = audioItem.title;
          }

          trackInfoShoutcast = shoutcastInfo;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = audioItem.description;
          resetTrackInfoScroll();
          showingTrackInfo = true;
          // showDialog comes after the fields are set because onPrepareDialog reads them while
          // building the view.
          showDialog(2);
          isDifferentFromLastBad(audioItem.uri);
        }
      });
    }

  }

  /**
   * Both buttons share okListener, which tells them apart by its which argument; dismissing the
   * dialog any other way goes to cancelListener.
   */
  private void showPermissionDialog(String message,
                                    final DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
    (new AlertDialog.Builder(this)).setMessage(message)
                   .setPositiveButton(android.R.string.ok, okListener)
                   .setNegativeButton(android.R.string.cancel, okListener)
                   .setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Returns false for a null URI or one equal to lastBadHtml, the page a failed lookup sent
   * (kept by PrepareTrackInfoListener); that case skips the remote lookup.
   */
  private boolean isDifferentFromLastBad(String last7Html) {
    if (last7Html != null && !last7Html.equals(this.lastBadHtml)) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Used when Settings.System.canWrite is false. It explains the need, then on OK opens the system
   * write-settings screen for this package with request code 50. onActivityResult re-checks and
   * continues with checkStoragePermissionAndSet using the pending values stored here.
   */
  private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
    this.pendingPermissionRequest = requestCode;
    this.pendingPermissionItem = trackIndex;
    String message = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case -2:
            pendingPermissionRequest = -1;
            pendingPermissionItem = -1;
            break;
          case -1:
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:com.belrelia.audiobook"));
            startActivityForResult(intent, 50);
            break;
          default:
            pendingPermissionRequest = -1;
            pendingPermissionItem = -1;
        }

      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

      public void onCancel(DialogInterface dialog) {
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
      }
    };
    this.showPermissionDialog(message, listener, cancelListener);
  }

  /**
   * Applies the mode to the service and to the playlist, and writes its name under REPEAT_MODE in
   * the shared preferences file; setShuffleMode stores nothing. A null or empty message skips the
   * toast.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }

    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    SharedPreferences preferences = getSharedPreferences("com.belrelia.audiobook.SoundBoardActivity", MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      if (message != null && message.length() > 0) {
        // A single Toast is created and reused, so repeated taps replace its text instead of
        // queueing more toasts.
        if (toast == null) {
          toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
          toast.setText(message);
          toast.show();
        }
      }
    }

  }

  /**
   * Applies the mode to the service and the playlist; resolveShuffleMode later reads it back from
   * the playlist.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    if (audioService != null) {
      audioService.setShuffleMode(shuffleMode);
    }

    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
    }

    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Keeps the text in statusText for the saved state, and looks the title view up again whenever
   * playTrack or onStop has cleared it.
   */
  private void setTrackTitle(String message) {
    this.statusText = message;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }

    if (trackTitleView != null) {
      trackTitleView.setText(message);
    }

  }

  /**
   * Marks the track as current, then, if the adapter has that row and the service is connected,
   * hands the playlist to the service and starts it with a PLAY intent. Otherwise only the
   * playlist's current index changes.
   */
  private void playTrack(int trackIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      audioService.setCacheEnabled(true);
      Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      playIntent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", trackIndex);
      int seekTo;
      if (audioCacheService != null) {
        // Saved progress for the URI is sent as SEEK_TO only when it is 0 or more; a negative
        // value sends no seek.
        seekTo = audioCacheService.getProgress(item.uri);
        if (seekTo >= 0) {
          playIntent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", seekTo);
        }
      }

      startService(playIntent);
      // Cleared so the next setTrackTitle looks the view up again.
      trackTitleView = null;
      // startService runs first, so the service keeps running after an unbind; a bind is added
      // only when one is not already in place.
      if (!audioServiceBound) {
        audioServiceStarting = true;
        bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
    }

  }

  /**
   * Checks in order: external storage mounted, a playlist, a valid position, not a live stream,
   * and telephony for ringtones. Each failure shows its own toast; success starts
   * SetRingtoneService with the item, the playlist folder and the type.
   */
  private void setAsRingtone(int trackIndex, int ringtoneType) {
    String insufficientStorage;
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        boolean goodIndex = playlist.isValidIndex(trackIndex);
        AudioItem audioItem = goodIndex ? playlist.getItem(trackIndex) : null;
        if (audioItem != null) {
          if (audioItem.type.isLiveStream()) {
            insufficientStorage = getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, insufficientStorage, Toast.LENGTH_LONG).show();
          } else if (!hasTelephony() && ringtoneType == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.belrelia.audiobook.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.belrelia.audiobook.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.belrelia.audiobook.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      insufficientStorage = getString(R.string.unable_to_set_no_external_storage,
              getRingtoneTypeName(ringtoneType));
      Toast.makeText(this, insufficientStorage, Toast.LENGTH_LONG).show();
    }

  }

  /**
   * Maps type 1, 2 or 4 to its label; 3 and any other value throw IllegalArgumentException.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    int result;
    switch (ringtoneType) {
      case 1:
        result = R.string.ringtone;
        break;
      case 2:
        result = R.string.notification_sound;
        break;
      case 3:
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      case 4:
        result = R.string.alarm_sound;
    }

    return getString(result);
  }

  /**
   * Gives "podcast_event".
   */
  private static String getAnalyticsEventName() {
    return "Podcast".toLowerCase() + "_event";
  }

  /**
   * Publishes a template playlist with manual source, resolved shuffle mode and repeat off, then
   * asks PlaylistManager to expand it from the four track resource arrays and save the result. The
   * busy indicator starts here and stops on PLAYLIST_EXPANDED or an expanding error.
   */
  private void expandPlaylist() {
    Intent expandIntent =
            new Intent("com.belrelia.audiobook.Podcast_1586142621_f7e33c3b21.PlaylistManager.action.EXPAND",
                    null, getApplicationContext(), Podcast_1586142621_f7e33c3b21_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.name = "Podcast_1586142621_f7e33c3b21/podcast_playlist_1";
    builder.source = Playlist.PlaylistSource.MANUAL;
    builder.shuffleMode = resolveShuffleMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.detailActivityClassName = "com.belrelia.audiobook.Podcast_1586142621_f7e33c3b21_Episode";
    // The template is published through setCurrentPlaylist before the EXPAND intent is sent;
    // PlaylistManagerReceiver later reads the result back with getCurrentPlaylist.
    Podcast_1586142621_f7e33c3b21_PlaylistManager.setCurrentPlaylist(builder.build());
    expandIntent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1586142621_f7e33c3b21_track_files);
    expandIntent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1586142621_f7e33c3b21_track_titles);
    expandIntent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1586142621_f7e33c3b21_track_descriptions);
    expandIntent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1586142621_f7e33c3b21_track_types);
    expandIntent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", "Podcast_1586142621_f7e33c3b21_playlist.json");
    expandIntent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);
    startProgress();
  }

  /**
   * Creates the adapter on first use or updates the existing one, restores the saved scroll, then
   * handles a pending autoplay once both playlist and service exist.
   */
  private void refreshList() {
    if (recyclerView != null) {
      boolean hadAdapter = recyclerView.getAdapter() != null;
      PlaylistAdapter adapter = null;
      if (!hadAdapter) {
        adapter = new PlaylistAdapter(this, this, this, playlist,
                audioCacheService, R.layout.podcast_list_row_podcast_1586142621_f7e33c3b21);
        recyclerView.setAdapter(adapter);
      } else {
        adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
          // A missing cache service leaves the adapter's previous cache as it was;
          // cacheServiceConnection supplies it later.
          if (audioCacheService != null) {
            adapter.setCache(audioCacheService);
          }
        }
      }

      restoreScrollPosition();
      if (playlist != null) {
        if (audioService != null) {
          if (autoPlayTrack >= 0) {
            boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            // && binds tighter than ||, so playback starts when the service is stopped, or when it
            // is paused on a different playlist; a paused same list or a playing service is left
            // alone.
            if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
              playTrack(autoPlayTrack);
            }

            // The launch track is consumed even when the service was busy and it was not played.
            autoPlayTrack = -1;
          } else {
            // With no pending autoplay the method returns here and autoPlayPending keeps its
            // value.
            if (!autoPlayPending) {
              return;
            }

            boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
              playTrack(0);
            }
          }

          autoPlayPending = false;
        }
      }
    }

  }

  /**
   * Prefers the playlist's mode, then the service's, then SEQUENTIAL when neither exists.
   */
  private Playlist.ShuffleMode resolveShuffleMode() {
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
   * Reads listIndex from this activity's own preferences, defaulting to the top row.
   */
  private void restoreScrollPosition() {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(listIndex);
      }
    }

  }

  /**
   * Stores the first fully visible row, or 0 when none is fully visible (-1), plus the playlist's
   * state name and current index; commit writes synchronously.
   */
  private void saveScrollPosition() {
    if (this.layoutManager != null) {
      int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1) {
        index = 0;
      }

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefsEditor != null) {
          prefsEditor.putInt("listIndex", index);
          if (playlist != null) {
            prefsEditor.putString("playerState", playlist.state.name());
            prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          prefsEditor.commit();
        }
      }
    }

  }

  /**
   * True only when the service is connected and holds the same playlist as this screen.
   */
  private boolean isPlayingThisPlaylist() {
    boolean result = false;
    if (audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist())) {
      result = true;
    }

    return result;
  }

  /**
   * Before API 23 there is no runtime check for system settings, so writing counts as allowed.
   */
  private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
  }

  /**
   * A null TelephonyManager counts as having a phone; phone type 0 (PHONE_TYPE_NONE) means no
   * telephony.
   */
  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    boolean hasPhone = telephonyManager == null || telephonyManager.getPhoneType() != 0;
    return hasPhone;
  }

  private static boolean isExternalStorageMounted() {
    String storageState = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(storageState);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only request 50, the write-settings screen, is handled here. If the permission is now
    // granted and both pending values are set, the storage step runs; otherwise the pending
    // request is dropped.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingPermissionRequest != -1 && pendingPermissionItem != -1) {
          checkStoragePermissionAndSet(pendingPermissionRequest, pendingPermissionItem);
        }
      } else {
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Routes the player buttons by view id; a null view is ignored.
   */
  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }
    int id = view.getId();
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        // Plays the playlist's current track, or track 0 when there is no playlist.
        intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
        startService(intent);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
    } else if (id == R.id.prev) {
      // When the service plays this list the step goes to the service; otherwise only the playlist
      // pointer moves and the list redraws, without starting playback.
      if (isPlayingThisPlaylist()) {
        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        return;
      }
      if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    } else if (id == R.id.next) {
      if (isPlayingThisPlaylist()) {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        return;
      }
      if (playlist != null) {
        playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    } else if (id == R.id.indicator_shuffle) {
      // Toggles between SEQUENTIAL and SHUFFLE based on the resolved mode, with a toast for the
      // new state.
      if (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
        return;
      }
      Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
    } else if (id == R.id.indicator_repeat) {
      // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist the cycle starts
      // from OFF.
      Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
      switch (repeatMode) {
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
   * Group ids come from buildContextMenu and the item id carries the row position: 1 to 3 set
   * sounds, 4 shares, 6 shows track info, 11 and 12 download, 13 cancels, 14 and 15 play, 16
   * pauses, 17 stops, 18 rewinds and 19 deletes.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    if (itemId == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    // Stores the item and shows progress dialog 3; onPrepareDialog then starts the actual lookup.
    if (groupId == 6) {
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(itemId);
        if (audioItem != null) {
          pendingAudioItem = audioItem;
          showDialog(3);
        }
      }
      return true;
    }

    // Each sound type first needs the system write-settings permission and then storage
    // permission; the flow continues through onActivityResult and onRequestPermissionsResult.
    switch (groupId) {
      case 1:
        if (ringtoneAllowed) {
          if (canWriteSettings()) {
            checkStoragePermissionAndSet(1, itemId);
          } else {
            requestWriteSettingsPermission(1, itemId);
          }
        }
        break;
      case 2:
        if (notificationSoundAllowed) {
          if (canWriteSettings()) {
            checkStoragePermissionAndSet(2, itemId);
          } else {
            requestWriteSettingsPermission(2, itemId);
          }
        }
        break;
      case 3:
        if (alarmSoundAllowed) {
          if (canWriteSettings()) {
            checkStoragePermissionAndSet(3, itemId);
          } else {
            requestWriteSettingsPermission(3, itemId);
          }
        }
        break;
      case 4:
        if (shareEnabled) {
          Intent shareIntent = null;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
              String label = buildTrackLabel(audioItem);
              // Shares the item's label, falling back to the app name when the label is empty.
              String text = label.length() == 0
                      ? getString(R.string.listening_to, AppUtils.getAppName(this, accentColor)) : label;
              shareIntent = new Intent("android.intent.action.SEND");
              shareIntent.setType("text/plain");
              shareIntent.putExtra("android.intent.extra.TEXT", text);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        break;
      // Download and play applies only to remote items that are not live streams. A PendingIntent
      // that plays this row is attached as the autoplay intent, either through the bound cache
      // service or, when it is not bound, through a DOWNLOAD intent with AUTOPLAY extras.
      case 11:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
            int requestCode = IdGenerator.next();
            PendingIntent playIntent = createAudioPendingIntent(this, playlist, itemId, audioItem.title, requestCode);
            if (playIntent != null) {
              if (audioCacheService != null) {
                audioCacheService.download(audioItem.uri, false, true, playIntent);
              } else {
                Intent downloadIntent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.belrelia.audiobook.extra.FROM_URI", audioItem.uri);
                downloadIntent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY_INTENT", playIntent);
                startService(downloadIntent);
              }
              getAnalyticsEventName();
              getActivityTitleForAnalytics();
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      // Plain download for remote items that are not live streams, sent by intent when the cache
      // service is not bound.
      case 12:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
            if (audioCacheService == null) {
              Intent downloadIntent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD",
                      null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.belrelia.audiobook.extra.FROM_URI", audioItem.uri);
              downloadIntent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", false);
              startService(downloadIntent);
            } else {
              audioCacheService.download(audioItem.uri, false);
            }
          }
        }
        break;
      // Cancelling needs the bound cache service; without it nothing happens.
      case 13:
        if (playlist != null && audioCacheService != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      // Both stream and play go through playTrack, which seeks to any saved progress.
      case 14:
      case 15:
        playTrack(itemId);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        break;
      // Pause and stop act only when the service holds this list and this row is its current
      // track.
      case 16:
        if (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
          audioService.playerType = 2;
          audioService.setCacheEnabled(true);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;
      case 17:
        if (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
          audioService.playerType = 2;
          audioService.setCacheEnabled(true);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;
      // On the current item, rewind seeks the player to 0 and clears saved progress; on another
      // item it only clears saved progress, which needs the cache service. The list redraws only
      // if something was reset.
      case 18:
        if (audioService != null && playlist != null) {
          boolean rewound = false;
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUri(itemId), 0);
            }
            rewound = true;
          } else if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.getUri(itemId), 0);
            rewound = true;
          }
          if (rewound) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      // Deletes the cached file, by intent when the cache service is not bound.
      case 19:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null) {
            if (audioCacheService == null) {
              Intent deleteIntent = new Intent("com.belrelia.audiobook.AudioCache.action.DELETE",
                      null, getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.belrelia.audiobook.extra.FROM_URI", audioItem.uri);
              startService(deleteIntent);
            } else {
              audioCacheService.deleteCache(audioItem.uri);
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * Sets up the list, restores saved state, then either waits for PlaylistManager, asks it to
   * load, or builds the playlist directly from resources.
   */
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Podcast_1586142621_f7e33c3b21_activity_title);
    this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.accentColor == -1) {
      this.accentColor = AppUtils.getAccentColor(this);
    }

    // savedIsPending records whether a lookup was in flight, which together with showingTrackInfo
    // decides the load age below.
    boolean savedIsPending = false;
    String savedStatusText = null;
    if (savedInstanceState != null) {
      this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      savedIsPending = this.pendingAudioItem != null;
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      savedStatusText = savedInstanceState.getString("StatusText");
      this.statusText = savedStatusText;
      if (savedStatusText != null) {
        this.setTrackTitle(savedStatusText);
      }

      this.progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = this.getIntent();
    // Launch extras are read only on a fresh start, so a recreated activity does not repeat
    // AutoPlayTrack.
    if (intent != null && savedInstanceState == null) {
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    this.autoPlayPending = false;
    // When PlaylistManager is already busy the activity waits for its broadcast instead of
    // starting another request; otherwise an expandable list is loaded from its saved file and a
    // fixed list is built directly from resource arrays.
    if (!Podcast_1586142621_f7e33c3b21_PlaylistManager.isLoadingOrExpanding(this)) {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1586142621_f7e33c3b21_track_types, R.array.Podcast_1586142621_f7e33c3b21_track_files);
      if (this.playlistExpandable) {
        this.needRefreshAction = true;
        // Restoring an open or pending track-info view passes 0; otherwise 86400000 ms, one day.
        long maxAgeMilliseconds = !this.showingTrackInfo && !savedIsPending ? 86400000L : 0L;
        this.loadPlaylist(maxAgeMilliseconds);
      } else {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Podcast_1586142621_f7e33c3b21/podcast_playlist_1";
        Playlist.PlaylistExpander trackBuilder = builder.fromResources(this, R.array.Podcast_1586142621_f7e33c3b21_track_files,
                R.array.Podcast_1586142621_f7e33c3b21_track_titles,
                R.array.Podcast_1586142621_f7e33c3b21_track_descriptions,
                R.array.Podcast_1586142621_f7e33c3b21_track_types);
        trackBuilder.source = Playlist.PlaylistSource.MANUAL;
        trackBuilder.shuffleMode = resolveShuffleMode();
        trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
        trackBuilder.detailActivityClassName = "com.belrelia.audiobook.Podcast_1586142621_f7e33c3b21_Episode";
        this.playlist = trackBuilder.build();
        this.refreshList();
      }
    } else {
      // On a fresh start the expandable flag is computed here so the refresh action appears; a
      // recreated activity already has it from the saved state.
      if (savedInstanceState == null) {
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1586142621_f7e33c3b21_track_types, R.array.Podcast_1586142621_f7e33c3b21_track_files);
        this.needRefreshAction = this.playlistExpandable;
      }

      // An expansion still running resumes the busy indicator.
      if (Podcast_1586142621_f7e33c3b21_PlaylistManager.isExpanding(this)) {
        this.startProgress();
      }
    }

    this.setVolumeControlStream(3);
    AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      this.rotation = display.getRotation();
    }

  }

  /**
   * Dialog 2 shows track info, with both OK and cancel clearing showingTrackInfo; dialog 3 is an
   * indeterminate progress dialog shown while a lookup runs.
   */
  protected Dialog onCreateDialog(int id) {
    Dialog result = null;
    switch (id) {
      case 2:
        LayoutInflater inflater = LayoutInflater.from(this);
        this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        result = (new AlertDialog.Builder(this)).setView(this.trackInfoView)
                                             .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                               public void onClick(DialogInterface dialog, int which) {
                                                 showingTrackInfo = false;
                                               }
                                             }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                   public void onCancel(DialogInterface dialog) {
                                     showingTrackInfo = false;
                                   }
                                 }).create();
        break;
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        String message = this.getString(R.string.getting_track_info);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(true);
        // Cancelling the progress dialog cancels the lookup and forgets the item; removeDialog
        // runs only when a task exists.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            if (currentTask != null) {
              currentTask.cancel(true);
              currentTask = null;
              pendingAudioItem = null;
              removeDialog(3);
            }
          }
        });
        result = progressDialog;
        break;
      default:
        result = super.onCreateDialog(id);
    }

    return result;
  }

  /**
   * Keeps the share item only when shareMenuVisible is set, and the refresh item only when
   * needRefreshAction is set; a busy indicator requested earlier is started here.
   */
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = this.getMenuInflater();
    inflater.inflate(R.menu.podcast_list_options_menu, menu);
    if (this.shareMenuVisible) {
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

    if (this.needRefreshAction) {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      // If startProgress ran before the menu existed, it now finds refreshMenuItem, expands it and
      // clears progressRunning.
      if (this.progressRunning) {
        this.startProgress();
      }
    } else {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels any lookup and drops the service reference so no callback reaches a destroyed
   * activity's state through them.
   */
  public void onDestroy() {
    if (this.currentTask != null) {
      this.currentTask.cancel(true);
      this.currentTask = null;
    }

    this.pendingAudioItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    Intent intent = null;
    switch (item.getItemId()) {
      case R.id.stop:
        if (this.audioService != null) {
          intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
          this.startService(intent);
        }
        break;
      case R.id.share:
        String text = "";
        // While the service is active, the text is "listening to" plus its now-playing text,
        // unless that text is empty or the no-track label, followed by the item URI. Otherwise the
        // playlist's current item label is used, and finally the app name.
        if (audioService != null && audioService.isActive()) {
          String playerText = audioService.getNowPlayingText();
          if (playerText != null && playerText.length() > 0 && !playerText.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to, playerText);
          }

          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null) {
            if (text.length() > 0) {
              text = text + " ";
            }
            text = text + audioItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          AudioItem currentItem = playlist.getCurrentItem();
          text = buildTrackLabel(currentItem);
        }

        if (text.length() == 0) {
          String appName = AppUtils.getAppName(this, this.accentColor);
          text = getString(R.string.listening_to, appName);
        }

        Intent shareIntent = new Intent("android.intent.action.SEND");
        shareIntent.setType("text/plain");
        shareIntent.putExtra("android.intent.extra.TEXT", text);
        this.startActivity(shareIntent);
        break;
      // Opens the episode screen for the current track only when the service holds this list and
      // an index is set; any other case shows the no-current-track toast.
      case R.id.goto_current_track:
        if (this.playlist != null && this.audioService != null) {
          boolean isCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
          int currentPos = this.playlist.getCurrentIndex();
          if (isCurrentPlaylist && currentPos != -1) {
            intent = new Intent(this, Podcast_1586142621_f7e33c3b21_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", currentPos);
            Podcast_1586142621_f7e33c3b21_PlaylistManager.setCurrentPlaylist(this.playlist);
            this.startActivity(intent);
            break;
          }
        }

        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      case R.id.preferences:
        intent = new Intent(this, PodcastPreferences.class);
        this.startActivity(intent);
        break;
      case R.id.shuffle_mode_on:
        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        break;
      case R.id.shuffle_mode_off:
        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        break;
      case R.id.repeat_mode_off:
        // Repeat-mode items need a playlist; without one they go to the superclass.
        if (this.playlist != null) {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
          this.setRepeatMode(repeatMode, (String) null);
        } else {
          handled = super.onOptionsItemSelected(item);
        }
        break;
      case R.id.repeat_mode_single:
        if (this.playlist != null) {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
          this.setRepeatMode(repeatMode, (String) null);
        } else {
          handled = super.onOptionsItemSelected(item);
        }
        break;
      case R.id.repeat_mode_all:
        if (this.playlist != null) {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          this.setRepeatMode(repeatMode, (String) null);
        } else {
          handled = super.onOptionsItemSelected(item);
        }
        break;
      // The scroll position is saved before expansion so refreshList can return to it when the new
      // list arrives.
      case R.id.refresh:
        this.saveScrollPosition();
        this.expandPlaylist();
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
        break;
      default:
        handled = super.onOptionsItemSelected(item);
    }

    return handled;
  }

  /**
   * Saves the list position each time the screen leaves the foreground.
   */
  public void onPause() {
    super.onPause();
    this.saveScrollPosition();
    this.retainingInstance = false;
  }

  /**
   * Fills dialog 2 from the trackInfo fields, or, for dialog 3, starts the lookup for
   * pendingAudioItem.
   */
  protected void onPrepareDialog(int id, final Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case 2:
        // Each section has a heading, a divider and a text view; a null or empty value hides all
        // three with GONE so no gap is left.
        if (this.showingTrackInfo && this.trackInfoView != null) {
          TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
          String title = this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ?
                  this.trackInfoTitle : this.getString(R.string.track_has_no_title);
          if (textView != null) {
            textView.setText(title);
          }

          View heading = this.trackInfoView.findViewById(R.id.artist_heading);
          View line = this.trackInfoView.findViewById(R.id.artist_line);
          textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
          if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }

            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }

            if (textView != null) {
              textView.setText(this.trackInfoArtist);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }

            if (line != null) {
              line.setVisibility(View.GONE);
            }

            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          heading = this.trackInfoView.findViewById(R.id.album_heading);
          line = this.trackInfoView.findViewById(R.id.album_line);
          textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
          if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }

            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }

            if (textView != null) {
              textView.setText(this.trackInfoAlbum);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }

            if (line != null) {
              line.setVisibility(View.GONE);
            }

            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          heading = this.trackInfoView.findViewById(R.id.year_heading);
          line = this.trackInfoView.findViewById(R.id.year_line);
          textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
          if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }

            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }

            if (textView != null) {
              textView.setText(this.trackInfoYear);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }

            if (line != null) {
              line.setVisibility(View.GONE);
            }

            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
          line = this.trackInfoView.findViewById(R.id.shoutcast_line);
          textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
          if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }

            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }

            if (textView != null) {
              textView.setText(this.trackInfoShoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }

            if (line != null) {
              line.setVisibility(View.GONE);
            }

            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          heading = this.trackInfoView.findViewById(R.id.description_heading);
          line = this.trackInfoView.findViewById(R.id.description_line);
          textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
          if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }

            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }

            if (textView != null) {
              textView.setText(this.trackInfoDescription);
              textView.setVisibility(View.VISIBLE);
              // Scrolling is posted so it runs after the new text is laid out; scrolling at once
              // would work against the old content height.
              final ScrollView scrollView =
                      (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                scrollView.post(new Runnable() {
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }

            if (line != null) {
              line.setVisibility(View.GONE);
            }

            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
        }
        break;
      case 3:
        if (this.pendingAudioItem != null) {
          // Live streams are looked up remotely unless the URI is the text kept in lastBadHtml; in
          // that case the dialog opens at once with no stream data.
          if (this.pendingAudioItem.type.isLiveStream()) {
            final AudioItem audioItem = this.pendingAudioItem;
            if (this.isDifferentFromLastBad(audioItem.uri)) {
              this.pendingAudioItem = audioItem;
              RemoteInfoTask remoteInfoTask = new RemoteInfoTask(new PrepareTrackInfoListener(this, audioItem));
              this.currentTask = (TrackInfoTask) remoteInfoTask;
              ((TrackInfoTask) remoteInfoTask).execute(new String[]{audioItem.uri});
            } else if (this.uiHandler != null) {
              this.uiHandler.post(new ShowTrackInfoRunnable(this, audioItem));
            }
          } else {
            // Non-live items are read either from the app's assets or from their URI, both
            // reporting to the same loaded callback.
            final AudioItem audioItem = this.pendingAudioItem;
            this.pendingAudioItem = audioItem;
            TrackInfoCallback listener = new Podcast_1586142621_f7e33c3b21_TrackInfoLoadedCallback(this, audioItem);
            if (audioItem.isAsset()) {
              AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
              this.currentTask = assetInfoTask;
              AssetFileDescriptor fileDescriptor = null;

              try {
                String uri = audioItem.uri;
                // An asset path is the playlist folder plus the URI when the folder is set,
                // otherwise just the URI. Example: folder "audio" and URI "a.mp3" open
                // "audio/a.mp3".
                String filename = this.playlist != null ? this.playlist.folder : null;
                if (filename != null && !"".equals(filename)) {
                  filename = filename + "/" + uri;
                } else {
                  filename = uri;
                }

                fileDescriptor = this.getAssets().openFd(filename);
                assetInfoTask.execute(new AssetFileDescriptor[]{fileDescriptor});
              } catch (IOException e) {
                e.printStackTrace();
                this.currentTask = null;
                this.pendingAudioItem = null;
                if (this.uiHandler != null) {
                  this.uiHandler.post(new TrackInfoFailedRunnable(this));
                }
              }
            } else {
              StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
              this.currentTask = streamInfoTask;
              streamInfoTask.execute(new String[]{audioItem.uri});
            }
          }
        } else if (this.uiHandler != null) {
          this.uiHandler.post(new Runnable() {
            public void run() {
              if (dialog != null && dialog.isShowing()) {
                removeDialog(3);
                Toast.makeText(Podcast_1586142621_f7e33c3b21.this, R.string.metadata_error_no_info,
                        Toast.LENGTH_SHORT).show();
              }

            }
          });
        }
    }

  }

  /**
   * goto_current_track is visible only when the service holds this list and an index is set, the
   * same test onOptionsItemSelected uses.
   */
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem menuItem = menu.findItem(R.id.goto_current_track);
    if (menuItem != null) {
      boolean ready = this.playlist != null && this.audioService != null;
      boolean isCurrentPlaylist = ready && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
      int currentPos = isCurrentPlaylist ? this.playlist.getCurrentIndex() : -1;
      boolean okToShow = isCurrentPlaylist && currentPos != -1;
      menuItem.setVisible(okToShow);
    }

    boolean result = super.onPrepareOptionsMenu(menu);
    return result;
  }

  /**
   * A grant (0) for request 3 sets an alarm sound, type 4. The pending values are cleared for
   * every request code, including ones passed to the superclass.
   */
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == 0) {
          this.setAsRingtone(this.pendingPermissionItem, 1);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == 0) {
          this.setAsRingtone(this.pendingPermissionItem, 2);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == 0) {
          this.setAsRingtone(this.pendingPermissionItem, 4);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    this.pendingPermissionRequest = -1;
    this.pendingPermissionItem = -1;
  }

  /**
   * Returning to an expandable list re-runs expansion when the manager reports EXPANDED, or
   * reloads the saved file with a one-day limit when it reports SAVED.
   */
  protected void onRestart() {
    super.onRestart();
    if (this.playlistExpandable) {
      AdLoader.reset();
      PlaylistStatus status = Podcast_1586142621_f7e33c3b21_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        this.expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        this.loadPlaylist(86400000L);
      }
    }

  }

  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  public void onResume() {
    super.onResume();
  }

  /**
   * Marks that a configuration change is under way; onPause clears the mark again.
   */
  public Object onRetainCustomNonConfigurationInstance() {
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves the track-info dialog, lookup and busy-indicator state that onCreate reads back.
   */
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (this.pendingAudioItem != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingAudioItem);
    }

    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The scroll offset is taken from the live view only while the dialog is showing; otherwise
    // the last stored value is not written.
    if (this.showingTrackInfo && this.trackInfoView != null) {
      View v = this.trackInfoView.findViewById(R.id.scrollview);
      if (v != null) {
        this.trackInfoScrollY = v.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.progressRunning);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  /**
   * Binds the audio service, starts and binds the cache service, and registers the four local
   * receivers, each guarded so that a repeated onStart does nothing twice.
   */
  public void onStart() {
    super.onStart();
    this.seekBar = (SeekBar) findViewById(R.id.seekbar);
    this.playerType = PodcastPreferences.getPlayerType(this);
    // The START action with player type 2 binds and creates the service; playback itself is
    // requested later by playTrack or onClick.
    if (!this.audioServiceBound && !this.audioServiceStarting) {
      this.audioServiceStarting = true;
      Intent intent = new Intent("com.belrelia.audiobook.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
      this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
    }

    Intent intent;
    // When the cache service is already bound, the cache file pair is reselected; when it was
    // started but not yet bound, the connection will do it.
    if (this.cacheBound || this.cacheStarted) {
      if (this.cacheBound && this.audioCacheService != null) {
        this.audioCacheService.mergeAndDelete("audio_cache.dat");
        this.audioCacheService.selectCache("Podcast_1586142621_f7e33c3b21_cache.dat");
      }
    } else {
      this.cacheStarted = true;
      intent = new Intent("com.belrelia.audiobook.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
      this.startService(intent);
      // The service is started before binding, so it keeps running after onStop unbinds.
      this.bindService(intent, this.cacheServiceConnection, 65);
    }

    IntentFilter filter;
    if (this.audioCacheReceiver == null) {
      filter = new IntentFilter("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.DELETED");
      filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.LOADED");
      filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioCacheReceiver = new AudioCacheServiceReceiver();
      if (this.audioCacheReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.audioCacheReceiver, filter);
      }
    }

    if (this.audioServiceReceiver == null) {
      filter = new IntentFilter("com.belrelia.audiobook.broadcast.STATE_CHANGED");
      filter.addAction("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.belrelia.audiobook.broadcast.POSITION_CHANGED");
      filter.addAction("com.belrelia.audiobook.broadcast.TRACK_CHANGED");
      filter.addAction("com.belrelia.audiobook.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
      }
    }

    if (this.setRingtoneReceiver == null) {
      filter = new IntentFilter("com.belrelia.audiobook.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.belrelia.audiobook.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
      }
    }

    if (this.playlistManagerReceiver == null) {
      filter = new IntentFilter("com.belrelia.audiobook.Podcast_1586142621_f7e33c3b21.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.belrelia.audiobook.Podcast_1586142621_f7e33c3b21.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.belrelia.audiobook.Podcast_1586142621_f7e33c3b21.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.belrelia.audiobook.Podcast_1586142621_f7e33c3b21.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.belrelia.audiobook.Podcast_1586142621_f7e33c3b21.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
      }
    }

  }

  /**
   * Saves the playlist, cancels the sync, unbinds both services and unregisters receivers,
   * reversing onStart.
   */
  public void onStop() {
    super.onStop();
    // The playlist is saved only when PlaylistManager is not already saving or expanding, so the
    // two do not overlap.
    if (this.playlistExpandable && !Podcast_1586142621_f7e33c3b21_PlaylistManager.isSavingOrExpanding(this)) {
      this.savePlaylist();
    }

    if (this.cacheSyncTask != null) {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }

    if (this.audioServiceBound) {
      this.unbindService(this.audioServiceConnection);
      this.audioServiceBound = false;
      this.audioServiceStarting = false;
    }

    PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
    if (playlistAdapter != null) {
      playlistAdapter.setCache((CacheSnapshot) null);
    }

    // requestSave receives the cache service before the field is nulled below.
    AudioCacheService.requestSave(this, this.audioCacheService);
    if (this.cacheBound) {
      this.unbindService(this.cacheServiceConnection);
      this.cacheBound = false;
      this.cacheStarted = false;
      this.audioCacheService = null;
    }

    if (this.audioCacheReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.audioCacheReceiver);
      this.audioCacheReceiver = null;
    }

    if (this.audioServiceReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }

    if (this.setRingtoneReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }

    if (this.playlistManagerReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }

    // Views are dropped so they are looked up again after the next onStart.
    this.trackTitleView = null;
    this.seekBar = null;
    this.stopProgress();
  }

  /**
   * A colour of -1 is ignored and the previous toolbar colour kept.
   */
  protected void onToolbarSwatchReady(int swatchSolidColor, int swatchTitleColor) {
    if (swatchSolidColor != -1) {
      this.toolbarColor = swatchSolidColor;
    }
  }

  protected void onUserLeaveHint() {
  }

  protected void setContentView() {
    this.setContentView(R.layout.audio_main);
  }

  /**
   * Expands the refresh action as a busy indicator. When the action does not exist yet, as in
   * onCreate before the menu is built, progressRunning is set instead so onCreateOptionsMenu
   * starts it later.
   */
  private void startProgress() {
    boolean allowBlink = true;
    if (this.refreshMenuItem != null) {
      MenuItemCompat.expandActionView(this.refreshMenuItem);
      allowBlink = false;
    }

    this.progressRunning = allowBlink;
  }

  /**
   * Collapses the indicator if present and clears the deferred request.
   */
  private void stopProgress() {
    if (this.refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }

    this.progressRunning = false;
  }

  /**
   * Publishes the playlist through setCurrentPlaylist and asks PlaylistManager to write it to the
   * playlist JSON file.
   */
  private void savePlaylist() {
    Intent saveIntent =
            new Intent("com.belrelia.audiobook.Podcast_1586142621_f7e33c3b21.PlaylistManager.action.SAVE",
                    (Uri) null, this, Podcast_1586142621_f7e33c3b21_PlaylistManager.class);
    String filename = "Podcast_1586142621_f7e33c3b21_playlist.json";
    saveIntent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", filename);
    Podcast_1586142621_f7e33c3b21_PlaylistManager.setCurrentPlaylist(this.playlist);
    this.startService(saveIntent);
  }

  /**
   * Negative positions are ignored. The playlist is published for the episode screen, and the
   * launch runs through ActivityLauncher after AdLoader's interstitial step.
   */
  @Override
  public final void openEpisode(int position) {
    if (position < 0) {
      return;
    }
    Intent intent = new Intent(this, Podcast_1586142621_f7e33c3b21_Episode.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("TRACK_INDEX", position);
    Podcast_1586142621_f7e33c3b21_PlaylistManager.setCurrentPlaylist(playlist);
    AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
  }

  /**
   * Adds entries by state for a valid row. Without the cache service only track info and share
   * appear. Remote items that are not local or downloaded get download and stream actions; the
   * rest get play, pause, stop, rewind and delete.
   */
  @Override
  public final void buildContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem audioItem = playlist.getItem(position);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (audioCacheService != null) {
        if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile()
                && !audioCacheService.isDownloaded(audioItem.uri)) {
          if (downloadEnabled) {
            CacheItem.CacheStatus status = audioCacheService.getStatus(audioItem.uri);
            // Download entries are hidden while the item is queued, downloading, downloaded or
            // playing, and download-and-play is also hidden while it streams. Example: a QUEUED
            // item gets no download entry but still gets stream.
            boolean allowDownload = status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING &&
                    status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
            if (allowDownload) {
              if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
              }

              menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
          }

          if (audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheStatus.DOWNLOADING) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
          }

          CacheItem.CacheStatus status = audioCacheService.getStatus(audioItem.uri);
          boolean allowStream = status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING &&
                  status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
          if (allowStream) {
            menu.add(14, position, 0, R.string.audio_context_menu_stream);
          }

          // Play-control entries depend on this row being the service's current track in this same
          // list.
          boolean isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                  && playlist.isCurrentIndex(position);
          if (isCurrent && audioService.isPlaying()) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
          }

          // Rewind appears for the current track when the player position is past 0, or for any
          // other track when the cache holds saved progress.
          if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            if (audioService != null && audioService.getPosition() > 0) {
              menu.add(18, position, 0, R.string.audio_context_menu_rewind);
            }
          } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
          }
        } else {
          // In this branch the playlist's stored state, not the service, decides which play
          // controls appear.
          boolean isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                  && playlist.isCurrentIndex(position);
          AudioService.PlaybackState state = playlist.state;
          if (!isCurrent || state != AudioService.PlaybackState.Playing) {
            menu.add(15, position, 0, R.string.audio_context_menu_play);
          }

          if (isCurrent) {
            if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
              menu.add(16, position, 0, R.string.audio_context_menu_pause);
            }

            if (state != AudioService.PlaybackState.Stopped) {
              menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }

            if (audioService != null && audioService.getPosition() > 0) {
              menu.add(18, position, 0, R.string.audio_context_menu_rewind);
            }
          } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
          }

          if (audioItem != null && audioCacheService.isDownloaded(audioItem.uri)) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete);
          }
        }
      }

      menu.add(6, position, 0, R.string.audio_context_menu_track_info);

      if (shareEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Builds "Title (album, artist, date) uri" and wraps it in the listening_to string. Example:
   * title "Ep 1", album "A", artist "B" and no date give "Ep 1 (A, B) uri". With no title the
   * label is the URI alone.
   */
  private String buildTrackLabel(AudioItem audioItem) {
    String label = "";
    if (audioItem != null) {
      String title = audioItem.title;
      if (title != null && title.length() > 0) {
        String album = audioItem.album;
        String artist = audioItem.artist;
        String year = audioItem.date;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        Date date;
        StringBuilder b;
        if (hasAlbum || hasArtist || hasYear) {
          title = title + " (";
          if (hasAlbum) {
            title = title + album;
            if (hasArtist) {
              title = title + ", " + artist;
            }

            if (hasYear) {
              date = DateParser.parse(year);
              b = new StringBuilder();
              title = b.append(title).append(", ").append(DateUtils.formatDateTime(this, date.getTime(), 524304)).toString();
            }
          } else if (hasArtist) {
            title = title + artist;
            if (hasYear) {
              date = DateParser.parse(year);
              b = new StringBuilder();
              title = b.append(title).append(", ").append(DateUtils.formatDateTime(this, date.getTime(), 524304)).toString();
            }
          } else if (hasYear) {
            date = DateParser.parse(year);
            b = new StringBuilder();
            // With only a date there is no comma, so the date follows the opening parenthesis
            // directly.
            title = b.append(title).append(DateUtils.formatDateTime(this, date.getTime(), 524304)).toString();
          }

          title = title + ")";
        }

        if (title.length() > 0) {
          label = title + " ";
        }

        label = label + audioItem.uri;
      } else {
        String uri = audioItem.uri;
        if (uri != null && uri.length() > 0) {
          label = audioItem.uri;
        }
      }
    }

    return this.getString(R.string.listening_to, label);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.belrelia.audiobook.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.belrelia.audiobook.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Reacts to player broadcasts, but only while the service holds this playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    public AudioServiceReceiver() {
    }

    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      String error;
      if (!isPlayingThisPlaylist()) {
        return;
      }

      // A state change resets the seek range and runs a fresh cache sync so row statuses follow
      // the player.
      if ("com.belrelia.audiobook.broadcast.STATE_CHANGED".equals(action)) {
        intent.getStringExtra("com.belrelia.audiobook.extra.STATE");
        intent.getIntExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 0);
        if (seekBar != null) {
          seekBar.setMax(Math.max(audioService.getDuration(), 0));
        }
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
          cacheSyncTask.execute();
        }
      } else if ("com.belrelia.audiobook.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The position comes from the SEEK_POSITION extra, defaulting to 0.
          int positionMs = intent.getIntExtra("com.belrelia.audiobook.extra.SEEK_POSITION", 0);
          seekBar.setProgress(positionMs);
          if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
          }

          if (timeCurrentView != null) {
            String formattedPosition = TimeFormatter.formatTime(positionMs);
            timeCurrentView.setText(formattedPosition);
          }
        }
      } else if ("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // nothing to update
      } else if ("com.belrelia.audiobook.broadcast.TRACK_CHANGED".equals(action)) {
        // nothing to update
      } else if ("com.belrelia.audiobook.broadcast.ERROR".equals(action)) {
        // A player error replaces the track title with its message.
        error = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");
        if (error != null) {
          setTrackTitle(error);
        }
      }

    }
  }

  /**
   * Receives PlaylistManager results. Loaded and expanded lists replace the activity's playlist; a
   * failed load starts expansion.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      Playlist currentPlaylist;
      if ("com.belrelia.audiobook.Podcast_1586142621_f7e33c3b21.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the playlist is replaced, so it compares the service with the old list;
        // a service with no list also counts as connected.
        boolean isConnectedPlaylist = audioService != null &&
            (audioService.getPlaylist() == null
                || audioService.getPlaylist().isSamePlaylist(playlist));
        // A loaded list starts with repeat off and takes the shuffle mode resolved from the list
        // it replaces.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
        currentPlaylist =
            Podcast_1586142621_f7e33c3b21_PlaylistManager.getCurrentPlaylist();
        if (currentPlaylist != null) {
          playlist = currentPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // The service's position and state are merged in before the list is drawn and saved, so
          // the saved copy carries the current track.
          syncServicePlaylist(playlist);
          refreshList();
          savePlaylist();
          if (isConnectedPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);
          }

          supportInvalidateOptionsMenu();
        }
      } else if ("com.belrelia.audiobook.Podcast_1586142621_f7e33c3b21.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved file was usable, so the list is built again from resources.
        expandPlaylist();
      } else if ("com.belrelia.audiobook.Podcast_1586142621_f7e33c3b21.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean isConnectedPlaylist = audioService != null &&
            (audioService.getPlaylist() == null
                || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
        currentPlaylist =
            Podcast_1586142621_f7e33c3b21_PlaylistManager.getCurrentPlaylist();
        if (currentPlaylist != null) {
          playlist = currentPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          // This branch does not call savePlaylist; expandPlaylist already asks the manager to
          // save after expanding.
          if (isConnectedPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);
          }

          supportInvalidateOptionsMenu();
        }

        stopProgress();
      } else if ("com.belrelia.audiobook.Podcast_1586142621_f7e33c3b21.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // nothing to update
      } else if ("com.belrelia.audiobook.Podcast_1586142621_f7e33c3b21.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusName = intent.getStringExtra("com.belrelia.audiobook.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          // valueOf throws IllegalArgumentException for a name that matches no PlaylistStatus;
          // only ERROR_EXPANDING stops the busy indicator.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
          switch (playlistStatus) {
            case ERROR_EXPANDING:
              stopProgress();
              break;
            default:
              break;
          }
        }
      }

    }

    // Hands the given playlist to the audio service, keeping the service's current track and state
    // and setting the seek bar to the track's length.
    private void syncServicePlaylist(Playlist playlist) {
      if (audioService != null) {
        if (playlist != null) {
          Playlist servicePlaylist = audioService.getPlaylist();
          if (servicePlaylist != null) {
            // When the service list already matches this activity's list, the index is left
            // alone and only the playback state is copied across.
            if (!servicePlaylist.isEqualTo((Object) Podcast_1586142621_f7e33c3b21.this.playlist)) {
              // A list that is neither equal to nor the same as the service's is not handed over,
              // so the service keeps playing its own list.
              if (!servicePlaylist.isSamePlaylist(playlist)) {
                return;
              }
              // The service's index is trusted only when its item is still the service's current
              // item; otherwise that item is found in the new list, first by identity, then by
              // URI. Example: service index -1 with current item X at position 5 of the new list
              // gives index 5.
              int servicePos = servicePlaylist.getCurrentIndex();
              if (servicePos == -1
                  || !AudioItem.areSame(servicePlaylist.getItem(servicePos), audioService.getCurrentItem())) {
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null) {
                  int index = playlist.indexOf(currentItem);
                  if (index == -1) {
                    index = playlist.indexOfUri(currentItem.uri);
                  }

                  servicePos = index;
                } else {
                  servicePos = -1;
                }
              }

              // An index not found (-1) or out of range leaves the new list's own index unchanged.
              if (playlist.isValidIndex(servicePos)) {
                playlist.setCurrentIndex(servicePos);
              }
            }

            // Playback state is copied whenever the service has a list, including when no index
            // was found.
            playlist.state = audioService.getState();
            if (seekBar != null) {
              seekBar.setMax(Math.max(audioService.getDuration(), 0));
            }
          }

          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
        }
      }

    }
  }

  /**
   * Reacts to cache broadcasts: status changes and cache loads redraw the list, deletions and
   * errors show toasts.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    public AudioCacheServiceReceiver() {
    }

    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if (!"com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED".equals(action)
              && !"com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        // The toast appears only when the deleted URI belongs to this playlist.
        if ("com.belrelia.audiobook.AudioCache.broadcast.DELETED".equals(action)) {
          String uri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
          if (uri != null && uri.length() > 0 && playlist != null) {
            int index = playlist.indexOfUri(uri);
            if (index != -1) {
              Toast.makeText(Podcast_1586142621_f7e33c3b21.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
            }
          }
        } else if ("com.belrelia.audiobook.AudioCache.broadcast.LOADED".equals(action)) {
          // Only the shared cache file and this screen's cache file trigger a sync and redraw; a
          // load of any other file is ignored.
          String filename = intent.getStringExtra("com.belrelia.audiobook.extra.FILENAME");
          if (filename != null) {
            if (!filename.equals("audio_cache.dat") && !filename.equals("Podcast_1586142621_f7e33c3b21_cache.dat")) {
              return;
            }

            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
              cacheSyncTask.execute(new Void[0]);
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        } else if ("com.belrelia.audiobook.AudioCache.broadcast.CANCELLED".equals(action)) {
          // nothing to update
        } else if ("com.belrelia.audiobook.AudioCache.broadcast.ERROR".equals(action)) {
          // Null and empty messages produce no toast.
          String msg = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");
          if (msg != null && msg.length() > 0) {
            Toast.makeText(Podcast_1586142621_f7e33c3b21.this, msg, Toast.LENGTH_LONG).show();
          }
        }

      } else {
        String uri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
        if (uri != null && uri.length() > 0 && playlist != null) {
          playlist.indexOfUri(uri);
        }

      }
    }
  }
}
