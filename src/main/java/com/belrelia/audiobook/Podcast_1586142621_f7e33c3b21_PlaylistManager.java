/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while a cancel request is acted on at once by onStartCommand on the main thread. Each stage
 * records a PlaylistStatus with setStatus in private SharedPreferences, which the static getStatus
 * and is* helpers read back, and results go out as local broadcasts such as PLAYLIST_LOADED or
 * ERROR. Loading and expanding replace the static current playlist that expanding and saving read,
 * so an expansion needs a playlist loaded or set first. The volatile loader and expander fields
 * are shared with the cancel and onDestroy paths.
 */
package com.belrelia.audiobook;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists on a background thread.
 */
public class Podcast_1586142621_f7e33c3b21_PlaylistManager extends IntentService {
  /**
   * The locally stored playlist.
   */
  private static Playlist currentPlaylist = null;

  /**
   * Offers status information, such as is a loading operation in progress.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Flag indicating whether an operation was cancelled.
   */
  private volatile boolean cancelled = false;

  /**
   * Preference key under which setStatus stores, and getStatus reads, the status name.
   */
  private static final String STATUS_KEY = "STATUS";
  
  /**
   * Set by loadPlaylist and savePlaylist on the worker thread and read by onStartCommand and
   * onDestroy on the main thread, hence volatile; it keeps the latest loader even after that
   * loader has finished.
   */
  private volatile Playlist.PlaylistLoader playlistLoader = null;
  /**
   * Built for each EXPAND request; onStartCommand and onDestroy cancel it from the main thread,
   * and the LOAD branch also checks it for cancellation.
   */
  private volatile Playlist.PlaylistExpander playlistExpander = null;
  /**
   * Obtained in onCreate, so it is set before any onHandleIntent call uses it to send broadcasts.
   */
  private LocalBroadcastManager broadcastManager = null;
  
  /**
   * Shared by the action and broadcast names but not by the EXTRA_ keys, which use their own
   * prefix.
   */
  private static final String ACTION_PREFIX = "com.belrelia.audiobook.Podcast_1586142621_f7e33c3b21.PlaylistManager.";

  /**
   * Sent when the playlist has been successfully loaded.
   */
  public static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

  /**
   * Sent when the playlist has been successfully saved.
   */
  public static final String PLAYLIST_SAVED =  ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  
  /**
   * Sent when the playlist has been successfully expanded.
   */
  public static final String PLAYLIST_EXPANDED =  ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

  /**
   * Used when the playlist couldn't be loaded.
   */
  public static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

  /**
   * Sent when an error occurs.
   */
  public static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";

  /**
   * Extra holding the current status of playlist loading.
   */
  public static final String EXTRA_STATUS = "com.belrelia.audiobook.PlaylistManager.extra.STATUS";  
  
  /**
   * Extra holding the identity of the playlist.
   */
  public static final String EXTRA_PLAYLIST_ID = "com.belrelia.audiobook.PlaylistManager.extra.PLAYLIST_ID";
  
  /**
   * The maximum age of the locally stored playlist before it is treated as
   * stale, in milliseconds.
   */
  private static final long MAX_AGE_MILLISECS_DEFAULT = 86400000L;
  
  /**
   * Loads the playlist contained in the file named by <code>EXTRA_FILENAME</code>.
   */
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

  /**
   * Package-visible key for the filename in LOAD, SAVE and EXPAND requests and in the LOADED,
   * NOT_LOADED and SAVED broadcasts, and in ERROR when a filename is known.
   */
  static final String EXTRA_FILENAME = "com.belrelia.audiobook.PlaylistManager.extra.FILENAME";
  
  /**
   * Expands the current playlist with the track data from the string-array
   * resources named by the <code>*_RES_ID</code> extras.
   */
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

  /**
   * Each *_RES_ID extra defaults to 0 when absent, and getStringArray rejects 0 with
   * Resources.NotFoundException, so an EXPAND request needs all four.
   */
  private static final String EXTRA_FILES_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.FILES_RES_ID";

  private static final String EXTRA_TITLES_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.TITLES_RES_ID";
  
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  
  /**
   * Honoured only when EXTRA_FILENAME is not the empty string; see saveAfterExpanding in
   * onHandleIntent.
   */
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belrelia.audiobook.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  
  /**
   * Saves the current playlist.  Requires the <code>EXTRA_FILENAME</code> parameter.
   */
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  
  /**
   * Cancels any current operation.
   */
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  public Podcast_1586142621_f7e33c3b21_PlaylistManager() {
    // IntentService uses this name for its worker thread.
    super("Podcast_1586142621_f7e33c3b21_PlaylistManager");
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }  
  
  /**
   * Provides an intent to load a playlist from a local file.
   * 
   * @param context The context in which to load the intent.
   * @param filename The filename of the local playlist file.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent load = new Intent(ACTION_LOAD, null, context, Podcast_1586142621_f7e33c3b21_PlaylistManager.class);
    load.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 turns off the staleness check in loadPlaylist, so a file loaded through this
    // intent is never reported as STALE.
    load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return load;
  }
  
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.belrelia.audiobook.PlaylistManager.extra.MAX_AGE_MILLISECS";
  
  /**
   * The field is static, so the playlist set here outlives this service instance and is what later
   * EXPAND and SAVE requests in the same process work on.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }
    String action = intent.getAction();  
    if (ACTION_LOAD.equals(action)) {
      // LOADING is persisted before any check, so isLoadingOrExpanding reports true for the whole
      // load.
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      Playlist playlist;
      // A playlist loaded longer ago than this is treated as stale.
      long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
          MAX_AGE_MILLISECS_DEFAULT);
      // A missing or empty filename ends the request with ERROR_LOADING before any loader is
      // created.
      if (filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      playlist = loadPlaylist(filename, maxAgeMillisecs);
      // Cancellation wins over any result: if cancel ran during the load, or the loader or an
      // expander left from an earlier request is marked cancelled, the playlist is discarded and
      // ERROR is sent with status CANCELLED_LOADING.
      if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
          || (playlistExpander != null && playlistExpander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      } else if (playlist != null) {
        if (playlist != null) {
          Intent loaded = new Intent();
          loaded.setAction(PLAYLIST_LOADED);
          loaded.addCategory(Intent.CATEGORY_DEFAULT);
          // The current playlist is replaced before the broadcast goes out, so a receiver calling
          // getCurrentPlaylist sees the new one.
          setCurrentPlaylist(playlist);
          loaded.putExtra(EXTRA_FILENAME, filename);
          loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          broadcastManager.sendBroadcast(loaded);
        }
      } else {
        // Reached when loadPlaylist returned null without a cancellation; the status extra carries
        // the reason it set, for example STALE, NOT_FOUND or ERROR_LOADING.
        Intent notLoaded = new Intent();
        notLoaded.setAction(PLAYLIST_NOT_LOADED);
        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
        notLoaded.putExtra(EXTRA_STATUS, status.name());
        notLoaded.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(notLoaded);
      }
    } else if (ACTION_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist newPlaylist = null;
      // Expansion works on the static current playlist; without one the request ends with
      // ERROR_EXPANDING and no playlist id in the broadcast.
      Playlist origPlaylist = getCurrentPlaylist();
      if (origPlaylist == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = origPlaylist.id;
      int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      String filename = intent.getStringExtra(EXTRA_FILENAME); 
      // Only an empty string turns saving off; a null filename passes this test and savePlaylist
      // later rejects it with ERROR_SAVING.
      boolean saveAfterExpanding = !"".equals(filename) 
          && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
      if (cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, origPlaylist.id);
        return;
      } else if (origPlaylist != null) {
        Resources res = getResources();
        if (res != null) {
          // The new expander keeps the original id and title plus the four base fields copied
          // below, and expand receives the four resource arrays in parallel before build yields
          // the new playlist.
          playlistExpander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.title);
          if (playlistExpander != null) {
            String[] files = res.getStringArray(filesResId);
            String[] titles = res.getStringArray(titlesResId);
            String[] descriptions = res.getStringArray(descriptionsResId);
            String[] trackTypes = res.getStringArray(trackTypesResId);
            playlistExpander.baseUrl = origPlaylist.baseUrl;
            playlistExpander.baseShoutcast = origPlaylist.baseShoutcast;
            playlistExpander.baseArtist = origPlaylist.baseArtist;
            playlistExpander.baseAlbum = origPlaylist.baseAlbum;
            newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
          }
        }
      }

      // Checked after expand returns because onStartCommand may cancel the expander while it runs;
      // the result is then dropped and CANCELLED_EXPANDING is reported.
      if (playlistExpander != null && playlistExpander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      } else if (newPlaylist != null) {
        setStatus(PlaylistStatus.EXPANDED);
        // AudioService is told about the expanded playlist, before the current playlist is
        // replaced with it.
        AudioService.onPlaylistExpanded(newPlaylist);
        if (newPlaylist != null) {
          Intent savedIntent = new Intent();
          savedIntent.setAction(PLAYLIST_EXPANDED);
          savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // As with loading, the current playlist is replaced before PLAYLIST_EXPANDED is sent.
          setCurrentPlaylist(newPlaylist);
          savedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
          broadcastManager.sendBroadcast(savedIntent);
        }
        // Saving moves the status on from EXPANDED to SAVING and then to SAVED or ERROR_SAVING,
        // with its own broadcast.
        if (saveAfterExpanding) {
          savePlaylist(newPlaylist, filename);
        }
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);        
      }
    } else if (ACTION_SAVE.equals(action)) {
      // SAVE writes whatever playlist is current; with none, savePlaylist reports ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      savePlaylist(getCurrentPlaylist(), filename);
    } else if (ACTION_CANCEL.equals(action)) {
      // Nothing to do here.
    }
  }

  private void savePlaylist(Playlist playlist, String filename) {
    // A null playlist or a null or empty filename ends in ERROR_SAVING before any loader is built.
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    // Create a loader holding the playlist so that it can be saved.
    setStatus(PlaylistStatus.SAVING);
    // Holding the playlist in playlistLoader lets onDestroy see it, and onDestroy leaves the
    // loader alone while the status is SAVING.
    playlistLoader = new Playlist.PlaylistLoader(playlist);
    if (playlistLoader == null) {
      return;
    }
    try {
      // SAVED and its broadcast follow only if save returns normally; an IOException gives
      // ERROR_SAVING and an ERROR broadcast with the filename instead.
      playlistLoader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastSaved(filename);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }    
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    
    if (intent != null) {
      String action = intent.getAction();
      // This runs on the main thread for each start request before it is queued, so CANCEL takes
      // effect while onHandleIntent is still busy with an earlier request.
      if (ACTION_CANCEL.equals(action)) {
        // The flag is read by the LOAD and EXPAND branches after their work, and the loader and
        // expander states are set so their own isCancelled checks see it too.
        cancelled = true;
        if (playlistLoader != null) {
          playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        // stopSelf asks the system to stop the service, which leads to onDestroy; the CANCEL
        // intent is still passed to super below, and onHandleIntent does nothing with it.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }  

  private void broadcastSaved(String filename) {
    Intent savedIntent = new Intent();
    savedIntent.setAction(PLAYLIST_SAVED);
    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    savedIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(savedIntent);    
  }
  
  private void broadcastError(String filename, String playlistId) {
    Intent error = new Intent();
    error.setAction(ERROR);
    error.addCategory(Intent.CATEGORY_DEFAULT);    
    // The status extra is the status at the moment of sending, so each caller sets the status
    // first; filename and playlist id are added only when non-null.
    error.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      error.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(error);    
  }
  
  private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
    playlistLoader = new Playlist.PlaylistLoader();
    if (playlistLoader == null) {
      return null;
    }
    try {
      // now is taken before the load, so the age is measured from when loading started.
      long now = System.currentTimeMillis();
      playlistLoader.load(this, filename);
      // A cancelled loader returns null without changing the status, and onHandleIntent then turns
      // that into CANCELLED_LOADING.
      if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
        if (playlistLoader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
      }
      // For example, a max age of 86400000 and a file timestamp 90000000 ms before now gives
      // 90000000 > 86400000, so STALE; a timestamp in the future gives a negative age, also STALE,
      // and a max age of 0 or less skips the check.
      long millisecsSinceLastLoad = now - playlistLoader.timestamp;
      if (maxAgeMilliSecs > 0 && (millisecsSinceLastLoad < 0 || millisecsSinceLastLoad > maxAgeMilliSecs)) {
        setStatus(PlaylistStatus.STALE);
        return null;
      }
      Playlist playlist = playlistLoader.getPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      // AudioService hears about the playlist here, before onHandleIntent stores it as current and
      // sends PLAYLIST_LOADED.
      AudioService.onPlaylistLoaded(playlist);
      return playlist;
    } catch (FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return null;
  }
  
  @Override
  public void onDestroy() {
    // A loader that is saving is left alone so the write can finish; otherwise a pending or
    // running load or expansion is marked cancelled as the service goes away.
    if (status != PlaylistStatus.SAVING && playlistLoader != null) {
      if (playlistLoader.isPending() || playlistLoader.isRunning()) {
        playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
    }
    if (playlistExpander != null) {
      if (playlistExpander.isPending() || playlistExpander.isRunning()) {
        playlistExpander.cancel();
      }
    }
    super.onDestroy();
  }

  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    // Each status change is persisted at once, so the static helpers see it from any component,
    // even after this instance is destroyed.
    saveStatus(STATUS_KEY, status);
  }
  
  private void saveStatus(String key, PlaylistStatus playlistStatus) {
    SharedPreferences settings = getSharedPreferences(
        "com.belrelia.audiobook.Podcast_1586142621_f7e33c3b21.PlaylistManager", MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString(key, playlistStatus.name());
        // commit writes synchronously, so a getStatus call right after setStatus returns the new
        // value.
        editor.commit();
      }
    }
  }

  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
    // Must use the same preferences name as saveStatus.
    SharedPreferences settings = context.getSharedPreferences(
        "com.belrelia.audiobook.Podcast_1586142621_f7e33c3b21.PlaylistManager", Context.MODE_PRIVATE);
    if (settings != null) {
      if (settings.contains(STATUS_KEY)) {
        // A missing key leaves UNKNOWN; a stored string that is not a PlaylistStatus name makes
        // valueOf throw IllegalArgumentException.
        currentStatus = PlaylistStatus.valueOf(
            settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
      }
    }
    return currentStatus;
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * These read the persisted status, not the instance field, so they report the last status
   * written, which stays, for example, LOADING if the process ends mid-load.
   */
  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING
        || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING
        || status == PlaylistStatus.EXPANDING;
  } 

}
