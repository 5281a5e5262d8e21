/*
 * Runs playlist load, expand and save jobs as an IntentService. onStartCommand handles CANCEL at
 * once on the calling thread, and every other intent is queued to onHandleIntent, which runs them
 * one at a time on a single worker thread. Each job moves through PlaylistStatus values via
 * setStatus, which updates the volatile status field and also writes it to private
 * SharedPreferences, so the static readStatus helpers can report it from any ContextWrapper.
 * Results go out as local broadcasts, and loaded or expanded playlists also go to AudioService.
 * The static currentPlaylist links the actions: a successful LOAD sets it, EXPAND reads and
 * replaces it, and SAVE writes it to a file.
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

public class Podcast_1586761215_c0300433cc_PlaylistManager extends IntentService {

    /**
     * The worker thread writes these, and onStartCommand and onDestroy read them on the main
     * thread to cancel a job in progress, hence volatile; savePlaylist also reuses the loader
     * field for writing.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /** cancelled gets set to true when a cancel action is received. */
    private volatile boolean cancelled;
    /** status is set to the current status of this service as we read
    it, load, expand, and save playlists. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set in onCreate, which the framework runs before any onStartCommand or onHandleIntent, so
     * every broadcast method can rely on it.
     */
    private LocalBroadcastManager broadcastManager;
    /** currentPlaylist references the current playlist. */
    private static Playlist currentPlaylist;

    /**
     * The name passed to super becomes the name of the IntentService worker thread.
     */
    public Podcast_1586761215_c0300433cc_PlaylistManager() {
        super("Podcast_1586761215_c0300433cc_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent with a maximum age of 0, which loadPlaylist treats as "no age
     * limit", so a file loaded this way is never reported STALE.
     */
    static Intent buildLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.belrelia.audiobook.Podcast_1586761215_c0300433cc.PlaylistManager.action.LOAD", null, context,
                Podcast_1586761215_c0300433cc_PlaylistManager.class);
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

  /**
   * These checks read the persisted status rather than an instance field, so they work even when
   * no instance of the service is running; a status left by an earlier job counts until the next
   * setStatus.
   */
  static boolean isExpanding(final ContextWrapper context) {
            return readStatus(context) == PlaylistStatus.EXPANDING;
        }

        static boolean isLoadingOrExpanding(final ContextWrapper context) {
            final PlaylistStatus plStatus = readStatus(context);
            return plStatus == PlaylistStatus.LOADING ||
                   plStatus == PlaylistStatus.EXPANDING;
        }

  static boolean isSavingOrExpanding(final ContextWrapper context) {
            final PlaylistStatus plStatus = readStatus(context);
            return plStatus == PlaylistStatus.SAVING ||
                   plStatus == PlaylistStatus.EXPANDING;
        }

    @Override
    public void onCreate() {
        super.onCreate();
      broadcastManager = LocalBroadcastManager.getInstance(this);
    }

  /** onDestroy cancels a running load (unless a save is in progress) and a
        running expansion. */
    @Override
    public void onDestroy() {
        // savePlaylist keeps its writer in the same loader field, so skipping this step while
        // SAVING keeps a save from being marked cancelled during shutdown.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending()) ) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /** Get the last-known status of the PlaylistManager provided as contextWrapper. */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      final SharedPreferences preferences = contextWrapper.getSharedPreferences("com.belrelia.audiobook.Podcast_1586761215_c0300433cc.PlaylistManager",
                                  Context.MODE_PRIVATE);
      // With no STATUS key yet, for example before any job has run, the result stays UNKNOWN.
      if (preferences != null && preferences.contains("STATUS")) {
        // Stored values are enum names written by putStatus; valueOf throws
        // IllegalArgumentException for a string that is no longer a PlaylistStatus name.
        status = PlaylistStatus.valueOf(preferences.getString("STATUS",
                                                     PlaylistStatus.UNKNOWN.name()));
      }
      return status;
    }

    /**
     * Runs on the worker thread one intent at a time, so a LOAD queued before an EXPAND finishes
     * first and sets the currentPlaylist that EXPAND needs.
     */
    @Override
  protected void onHandleIntent(final Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      String filename;

      if ("com.belrelia.audiobook.Podcast_1586761215_c0300433cc.PlaylistManager.action.LOAD".equals(action)) {
        // LOADING is set before the filename is checked, so status readers see the job as started
        // even when it fails at once.
        setStatus(PlaylistStatus.LOADING);
        filename = intent.getStringExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME");
        // If the extra is absent, the default is 86400000 ms, which is 24 hours; a value of 0 or
        // below turns off the age check in loadPlaylist.
        long maxAgeMillisecs = intent.getLongExtra("com.belrelia.audiobook.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                                     86400000L);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          // loadPlaylist sets the status itself, such as FRESH, STALE or NOT_FOUND, and returns a
          // playlist only in the FRESH case.
          final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
          // If loading or expanding has been cancelled, stop here.
          if (cancelled || (loader != null && loader.isCancelled()) ||
              (expander != null && expander.isCancelled())) {
            // A cancel takes priority over a loaded playlist: currentPlaylist is left as it was
            // and no PLAYLIST_LOADED is sent.
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null) {
            if (playlist != null) {
              final Intent loadedIntent = new Intent();
              loadedIntent.setAction("com.belrelia.audiobook.Podcast_1586761215_c0300433cc.PlaylistManager.broadcast.PLAYLIST_LOADED");
              loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // currentPlaylist is set before the broadcast, so receivers that call
              // getCurrentPlaylist see the new playlist.
              currentPlaylist = playlist;
              loadedIntent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", filename);
              loadedIntent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              broadcastManager.sendBroadcast(loadedIntent);
            }
          } else {
            // Couldn't open the playlist or it is stale.
            // Broadcast an alert to the app.
            final Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction(
                "com.belrelia.audiobook.Podcast_1586761215_c0300433cc.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Carries whatever status loadPlaylist left, such as STALE or NOT_FOUND, so receivers
            // can tell why nothing was loaded.
            notLoadedIntent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.STATUS", status.name());
            notLoadedIntent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(notLoadedIntent);
          }
        }
      } else if ("com.belrelia.audiobook.Podcast_1586761215_c0300433cc.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // EXPAND works only on currentPlaylist; with none set, it ends below with ERROR_EXPANDING
        // and an error broadcast that carries neither a filename nor an id.
        final Playlist tempPlaylist = currentPlaylist;
        if (tempPlaylist != null) {
          final String playlistId = tempPlaylist.id;
          // All four extras must name string-array resources, because Resources.getStringArray
          // throws Resources.NotFoundException for an id it cannot resolve, and that includes the
          // default 0.
          final int trackFilesResourceId =
                  intent.getIntExtra("com.belrelia.audiobook.PlaylistManager.extra.FILES_RES_ID",
                                     0);
          final int trackTitlesResourceId =
               intent.getIntExtra("com.belrelia.audiobook.PlaylistManager.extra.TITLES_RES_ID",
                                          0);
          final int trackDescriptionsResourceId =
                  intent.getIntExtra(
                      "com.belrelia.audiobook.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                      0);
          final int trackTypesResourceId =
                  intent.getIntExtra(
                      "com.belrelia.audiobook.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          filename = intent.getStringExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME");
          // Saving is requested by the boolean extra and is skipped when the filename is the empty
          // string.
          final boolean saveAfterExpanding =
                  !"".equals(filename) &&
                  intent.getBooleanExtra(
                              "com.belrelia.audiobook.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          Playlist playlist=null;

          // A cancel that arrives before expansion starts ends the job with CANCELLED_EXPANDING
          // and leaves currentPlaylist unchanged.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, tempPlaylist.id);
            return;
          } else if (tempPlaylist != null) {
            final Resources resources = getResources();

            if (resources != null) {
              // The expander is stored in the field before the work starts, so onStartCommand or
              // onDestroy can cancel it part-way through expand.
              expander = new Playlist.PlaylistExpander(tempPlaylist.id,
                                              tempPlaylist.title);
              if (expander != null) {
                final String[] trackFilenames =
                    resources.getStringArray(trackFilesResourceId);
                final String[] trackTitles =
                    resources.getStringArray(trackTitlesResourceId);
                final String[] trackDescriptions = resources
                    .getStringArray(trackDescriptionsResourceId);
                final String[] trackTypes = resources
                    .getStringArray(trackTypesResourceId);
                // The old playlist's index, shuffle mode, repeat mode and position are set on the
                // expander before expand runs, so they are in place when it builds the new
                // playlist.
                expander.currentIndex =
                    tempPlaylist.getCurrentIndex();
                expander.shuffleMode =
                    tempPlaylist.shuffleMode;
                expander.repeatMode =
                    tempPlaylist.repeatMode;
                expander.position =
                    tempPlaylist.position;

                playlist=expander.expand(trackFilenames, trackTitles, trackDescriptions, trackTypes)
                        .build();
              }
            }
          }
          // This check comes after building but before the result is published or saved, so a
          // cancelled expansion is thrown away.
          if (expander != null && expander.isCancelled()) {
            // If the expander has been cancelled, stop this thread before saving the
            // expanded playlist.
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // The audio service gets the expanded playlist.
            AudioService.onPlaylistExpanded(playlist);
            if (playlist != null) {
              final Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.belrelia.audiobook.Podcast_1586761215_c0300433cc.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Replacing currentPlaylist means a later SAVE, or the save just below, writes the
              // expanded playlist rather than the one that was loaded.
              currentPlaylist = playlist;
              expandedIntent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              broadcastManager.sendBroadcast(expandedIntent);
            }
            // The save runs in the same worker pass, so the status moves from EXPANDED to SAVING
            // and then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(playlist, filename);
            }
          } else {
            // Reached when getResources returned null or no playlist was built.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ("com.belrelia.audiobook.Podcast_1586761215_c0300433cc.PlaylistManager.action.SAVE".equals(action)) {
        filename =
            intent.getStringExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME");
        setStatus(PlaylistStatus.SAVING);
        // Fails with ERROR_SAVING when no playlist has been loaded or expanded yet, or when the
        // filename is null or empty.
        savePlaylist(currentPlaylist, filename);
      } else if ("com.belrelia.audiobook.Podcast_1586761215_c0300433cc.PlaylistManager.action.CANCEL".equals(action)) {
        // Do nothing if an ACTION_CANCEL intent is received since its
        // job has been done in onStartCommand.
      }
    }
  }

    /** Handles a cancel request as soon as it arrives, before it is queued. */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
      if (intent != null) {
        final String action = intent.getAction();

        // CANCEL is handled here on the main thread because a queued intent would wait behind the
        // running job; stopSelf then ends the service, and onDestroy repeats the cancellation.
        if ("com.belrelia.audiobook.Podcast_1586761215_c0300433cc.PlaylistManager.action.CANCEL".equals(action)) {
          cancelled = true;
          if (loader != null) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
          }
          if (expander != null) {
            expander.cancel();
          }
          stopSelf();
        }
      }
        // The super call still queues every intent, CANCEL included, and onHandleIntent ignores
        // CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Every status change goes through this method, so the field and the persisted value stay the
     * same.
     */
    private void setStatus(final PlaylistStatus status) {
    this.status = status;
    putStatus("STATUS", status);
    }

    private void putStatus(final String key, final PlaylistStatus status) {
      final SharedPreferences preferences = this.getSharedPreferences("com.belrelia.audiobook.Podcast_1586761215_c0300433cc.PlaylistManager", Context.MODE_PRIVATE);

      if (preferences != null) {
        final SharedPreferences.Editor prefEditor = preferences.edit();

        if (prefEditor != null) {
          prefEditor.putString(key, status.name());
          // commit writes synchronously, so readStatus in another component sees the new value as
          // soon as setStatus returns.
          prefEditor.commit();
        }
      }
    }

    /**
     * Returns a playlist only when it loaded without cancel or failure and is not too old; every
     * other outcome returns null with the status set to STALE, NOT_FOUND or ERROR_LOADING, or left
     * at LOADING when the loader was cancelled.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
      Playlist playlist = null;
      loader = new Playlist.PlaylistLoader();

      if (loader != null) {
        try {
          // The time is read before the load, so the time spent loading does not add to the
          // playlist's age.
          final long currentTimeMillis = System.currentTimeMillis();
          loader.load(this, filename);

          if (!loader.isCancelled() && !loader.hasFailed()) {
            final long loadedtimeMillis = loader.timestamp;
            final long ageMillis = currentTimeMillis - loadedtimeMillis;

            // With maxAgeMillisecs 86400000, a timestamp 90000000 ms in the past gives an age
            // above the limit and the result is STALE; a timestamp in the future gives a negative
            // age and is also STALE.
            if (maxAgeMillisecs > 0 &&
                (ageMillis < 0 || ageMillis > maxAgeMillisecs)) {
              setStatus(PlaylistStatus.STALE);
            } else {
              // Only this fresh path hands the playlist to AudioService.
              playlist = loader.getPlaylist(this);
              setStatus(PlaylistStatus.FRESH);
              // Hand the loaded playlist to the audio service.
              AudioService.onPlaylistLoaded(playlist);
            }
          } else if (loader.hasFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
        } catch (final FileNotFoundException e) {
          // FileNotFoundException is a subclass of IOException, so it has to be caught first or a
          // missing file would report ERROR_LOADING.
          setStatus(PlaylistStatus.NOT_FOUND);
        } catch (final IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }

      return playlist;
    }

    /**
     * Writes the playlist to filename, broadcasts PLAYLIST_SAVED on success, and falls through to
     * the error tail when either argument is unusable or the write throws.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
      if (playlist != null && filename != null && !"".equals(filename)) {
        // Overwrite the existing playlist file.
        setStatus(PlaylistStatus.SAVING);
        // The new loader replaces the field, which is why onDestroy leaves it alone while the
        // status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
          try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            // Returning here skips the error tail below.
            return;
          } catch (final IOException e) {
            e.printStackTrace();
          }
        }
      }
      // Reached when the playlist is null, the filename is null or empty, or save threw an
      // IOException.
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }

    /**
     * The STATUS extra is always present; FILENAME and PLAYLIST_ID are added only when they are
     * non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
      final Intent intent = new Intent();
      intent.setAction("com.belrelia.audiobook.Podcast_1586761215_c0300433cc.PlaylistManager.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // Provide the internal status and filename and (if
      // necessary) playlist ID.
      intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.STATUS", status.name());

      if (filename != null) {
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", filename);
      }
      if (playlistId != null) {
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      // LocalBroadcastManager delivers only to receivers registered in this app's process.
      broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(final String filename) {
      final Intent intent = new Intent();
      intent.setAction("com.belrelia.audiobook.Podcast_1586761215_c0300433cc.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);

      intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", filename);
      broadcastManager.sendBroadcast(intent);
    }

    /**
     * Static, so any component in the process can read the playlist set by the last successful
     * LOAD or EXPAND, even after the service has stopped.
     */
    static Playlist getCurrentPlaylist() {
    return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
    currentPlaylist = playlist;
    }

  /**
   * Returns the prefix shared by the action and broadcast names above; the extra keys use a
   * different prefix.
   */
  public static String actionPrefix() {
    return "com.belrelia.audiobook.Podcast_1586761215_c0300433cc.PlaylistManager.";
  }
}
