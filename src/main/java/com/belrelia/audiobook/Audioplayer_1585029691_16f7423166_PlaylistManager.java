/*
 * Runs playlist load, expand and save requests as an IntentService, one queued intent at a time on
 * a worker thread, and reports each outcome through local broadcasts whose action names share
 * ACTION_PREFIX. Each step records a PlaylistStatus both in the volatile status field and in
 * SharedPreferences under PREFS_KEY, so the static is* helpers can read progress without a service
 * instance. A loaded or expanded playlist is kept in the static currentPlaylist, which a later
 * EXPAND uses as its base and a SAVE writes out. Cancel intents are caught in onStartCommand on
 * the main thread, which flags the running loader or expander and stops the service.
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

public class Audioplayer_1585029691_16f7423166_PlaylistManager extends IntentService {
  private static final String ACTION_PREFIX = "com.belrelia.audiobook.Audioplayer_1585029691_16f7423166.PlaylistManager.";
  /**
   * Drops the trailing dot, so the preferences key is the action prefix ending in
   * "PlaylistManager" rather than "PlaylistManager.".
   */
  static final String PREFS_KEY = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  private static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  private static final String EXTRA_PREFIX = "com.belrelia.audiobook.PlaylistManager.extra.";
  protected static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

  private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
  private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

  protected static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
  protected static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

  private LocalBroadcastManager broadcastManager;
  /**
   * Static, so it outlives any one service instance; it is set by the loaded and expanded
   * broadcasts and by setCurrentPlaylist, and read by EXPAND as its base and by SAVE.
   */
  private static Playlist currentPlaylist = null;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * The loader, expander and cancelled fields are volatile because onStartCommand and onDestroy
   * touch them on the main thread while onHandleIntent uses them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;

  public Audioplayer_1585029691_16f7423166_PlaylistManager() {
    super(Audioplayer_1585029691_16f7423166_PlaylistManager.class.getSimpleName());
  }

  /**
   * A max age of 0 turns off the age check in loadPlaylist, so a saved playlist of any age is
   * accepted; intents without this extra get the one-day default instead.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1585029691_16f7423166_PlaylistManager.class);
    loadIntent.putExtra(EXTRA_FILENAME, filename);
    loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
    return loadIntent;
  }

  /**
   * Returns the playlist only when the loader neither failed nor was cancelled and the data is
   * young enough; otherwise it returns null with the reason left in the status (STALE,
   * ERROR_LOADING or NOT_FOUND), while a cancelled loader leaves LOADING for the caller to detect.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();

    if (loader != null) {

      try {
        // The time is taken before load runs, so the age is measured from when loading started.
        long loaderNow = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.hasFailed()) {
          // Check age
          long ageMillisecs = loaderNow - loader.timestamp;
          // A max age of 0 or less accepts any age; otherwise the age must lie in 0..max, so with
          // a one-day max of 86,400,000 ms a playlist 90,000,000 ms old is STALE, and a timestamp
          // later than now gives a negative age, which is STALE too.
          if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // Hand the loaded playlist to the audio service
            AudioService.onPlaylistLoaded(playlist);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        } else if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }

    }

    return playlist;
  }

  /**
   * Reads the persisted status, not an instance field, so callers outside the service see the last
   * setStatus of any instance; with nothing stored it gives UNKNOWN, and a stored string naming no
   * constant makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs;
    prefs = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS"))
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

    return status;
  }

  static void setCurrentPlaylist(Playlist playlist) {

    currentPlaylist = playlist;

  }

  /**
   * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
   * broadcast; otherwise the loader field is replaced by one wrapping the playlist, and because
   * the status stays SAVING while it runs, onDestroy does not mark this loader cancelled.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    loader = new Playlist.PlaylistLoader(playlist);
    if (loader == null) return;
    try {
      loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(filename);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename,  null);
    }
  }

  private void putStatus(String statusKey, PlaylistStatus status) {
    SharedPreferences prefs;
    prefs = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(statusKey, status.name());
        // commit writes synchronously, so a getStatus call right after setStatus already sees the
        // new value.
        editor.commit();
      }
    }
  }

  /**
   * Callers set the status before any broadcast, since broadcastError and the not-loaded broadcast
   * copy this.status into EXTRA_STATUS.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    putStatus("STATUS", status);
  }

  private void broadcastError(String filename, String playlistId) {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_STATUS, this.status.name());
    if (filename != null)
      broadcast.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(broadcast);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcast);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * These helpers compare only the persisted status, so they report what the last run recorded
   * even when no instance is alive.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A loader is left alone while saving so the save in progress is not flagged cancelled; any
    // pending or running expander is cancelled.
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
      loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    if (expander != null && (expander.isPending() || expander.isRunning()))
      expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    long ageMaxMillisecs;
    if (intent == null) return;
    final String action = intent.getAction();
    // IntentService calls this on its worker thread one intent after another, so within an
    // instance a LOAD, EXPAND and SAVE never overlap.
    if (ACTION_LOAD.equals(action)) {
      String filename;
      setStatus(PlaylistStatus.LOADING);
      Playlist playlist = null;

      // Default maximum age: one day
      ageMaxMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long)(1) * 24 * 60 * 60 * 1000);
      if ((filename = intent.getStringExtra(EXTRA_FILENAME)) == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
      }
      else {
        playlist = loadPlaylist(filename, ageMaxMillisecs);
        // A cancel from onStartCommand sets the flag or marks the loader; either wins over the
        // load result and is reported as CANCELLED_LOADING even when a playlist came back.
        if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        }
        else if (playlist == null) {
          // The status left by loadPlaylist goes out in EXTRA_STATUS so receivers can tell STALE
          // from NOT_FOUND or ERROR_LOADING.
          Intent broadcast;
          broadcast = new Intent();
          broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra(EXTRA_STATUS, this.status.name());
          broadcast.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(broadcast);
        }
        else if (playlist != null) {
          broadcastPlaylistLoaded(playlist, filename);
        }

      }
    }

    else if (ACTION_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist expanded;
      final Playlist base;
      String filename;
      // The base is the static current playlist, so EXPAND needs an earlier LOAD, expand or
      // setCurrentPlaylist; with none it reports ERROR_EXPANDING with neither filename nor id.
      base = getCurrentPlaylist();
      if (base == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = base.id;
      // Absent extras give id 0, which is not a valid resource id, so getStringArray would throw
      // Resources.NotFoundException.
      int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      filename = intent.getStringExtra(EXTRA_FILENAME);
      // Saving depends on the boolean extra and an empty filename turns it off; a null filename
      // still passes this check, and savePlaylist then reports ERROR_SAVING.
      final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

      // A cancel that arrived before expansion began ends here with CANCELLED_EXPANDING.
      if (cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, base.id);
        expanded = null;
        return;
      }
      else {
        Resources res;
        res = getResources();
        if (res != null) {
          expander = new Playlist.PlaylistExpander(base.id, base.title);
          if (expander != null) {
            String[] files  = res.getStringArray(filesResId);
            String[] titles = res.getStringArray(titlesResId);
            String[] descs  = res.getStringArray(descriptionsResId);
            String[] types  = res.getStringArray(trackTypesResId);
            // The expander starts from the base's id and title and copies its author, base URL,
            // narrator and image, so the expanded playlist keeps the base's metadata.
            expander.author = base.author;
            expander.baseUrl = base.baseUrl;
            expander.narrator = base.narrator;
            expander.imageUrl = base.imageUrl;
            expanded = expander.expand(
                files, titles, descs, types
            ).build();
          }
          else expanded = null;
        }
        else expanded = null;
      }
      // The expander can be cancelled from the main thread while expand runs, so cancellation is
      // checked before the result is used.
      if (expander != null && expander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
      }
      else {
        if (expanded != null) {
          // Status, audio service and broadcast come first; the broadcast makes the expanded
          // playlist current before the optional save starts.
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(expanded);
          broadcastPlaylistExpanded(expanded, playlistId);
          if (saveAfterExpanding) {
            savePlaylist(expanded, filename);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      }
    }

    else if (ACTION_SAVE.equals(action)) {
      setStatus(PlaylistStatus.SAVING);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      final Playlist playlist;
      // SAVE writes whichever playlist is current at that moment, set by an earlier LOAD, EXPAND
      // or setCurrentPlaylist.
      playlist = getCurrentPlaylist();

      savePlaylist(playlist, filename);
    }

    else if (ACTION_CANCEL.equals(action)) {
      // Cancelling is handled in onStartCommand
    }
  }

  /**
   * Replaces the current playlist even when playlist is null, but broadcasts the new id only when
   * it is non-null.
   */
  private void broadcastPlaylistExpanded(Playlist playlist, String prevPlaylistId) {

    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    currentPlaylist = playlist;
    if (playlist != null) {
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(broadcast);
    }
  }

  /**
   * The loaded playlist is made current before sending, so a receiver calling getCurrentPlaylist
   * on this broadcast finds it.
   */
  private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
    Intent broadcast;
    broadcast = new Intent();
    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    currentPlaylist = playlist;
    broadcast.putExtra(EXTRA_FILENAME, filename);
    if (currentPlaylist != null) {
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    }
    broadcastManager.sendBroadcast(broadcast);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
          if (loader != null)
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
          if (expander != null)
            expander.cancel();
        // Stopping the service leads to onDestroy, which again cancels any pending or running
        // loader or expander.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

}
