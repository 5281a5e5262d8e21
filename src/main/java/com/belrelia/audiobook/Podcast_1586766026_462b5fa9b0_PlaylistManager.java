/*
 * Loads, expands and saves a single playlist on a background worker, taking LOAD, EXPAND, SAVE and
 * CANCEL requests as intents that run one after another. onHandleIntent dispatches each request to
 * loadPlaylist, the expansion steps or savePlaylist, and reports the outcome through local
 * broadcasts: loaded, not loaded, expanded, saved or error. Every status change is kept in a field
 * and also written to private shared preferences, so the static helpers readStatus, isLoading,
 * isExpanding and isSaving can query it from an activity. The static currentPlaylist is shared
 * with the rest of the app, and EXPAND and SAVE work on whatever it holds, so a load or
 * setCurrentPlaylist must come first. CANCEL is handled in onStartCommand, which flags the loader
 * and expander while a request is still running.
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

public class Podcast_1586766026_462b5fa9b0_PlaylistManager
    extends IntentService {

   /**
    * The action and broadcast names below all begin with this prefix, which getActionPrefix
    * exposes; the extra keys that follow use a shorter, different prefix.
    */
   private static final String ACTION_PREFIX = "com.belrelia.audiobook.Podcast_1586766026_462b5fa9b0.PlaylistManager.";
   private static final String ACTION_LOAD = "com.belrelia.audiobook.Podcast_1586766026_462b5fa9b0.PlaylistManager.action.LOAD";
   private static final String ACTION_EXPAND = "com.belrelia.audiobook.Podcast_1586766026_462b5fa9b0.PlaylistManager.action.EXPAND";
   private static final String ACTION_SAVE = "com.belrelia.audiobook.Podcast_1586766026_462b5fa9b0.PlaylistManager.action.SAVE";
   private static final String ACTION_CANCEL = "com.belrelia.audiobook.Podcast_1586766026_462b5fa9b0.PlaylistManager.action.CANCEL";
   private static final String BROADCAST_SAVED = "com.belrelia.audiobook.Podcast_1586766026_462b5fa9b0.PlaylistManager.broadcast.PLAYLIST_SAVED";
   private static final String BROADCAST_ERROR = "com.belrelia.audiobook.Podcast_1586766026_462b5fa9b0.PlaylistManager.broadcast.ERROR";
   private static final String BROADCAST_LOADED = "com.belrelia.audiobook.Podcast_1586766026_462b5fa9b0.PlaylistManager.broadcast.PLAYLIST_LOADED";
   private static final String BROADCAST_NOT_LOADED = "com.belrelia.audiobook.Podcast_1586766026_462b5fa9b0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_EXPANDED = "com.belrelia.audiobook.Podcast_1586766026_462b5fa9b0.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   private static final String EXTRA_FILENAME = "com.belrelia.audiobook.PlaylistManager.extra.FILENAME";
   private static final String EXTRA_MAX_AGE_MILLISECS = "com.belrelia.audiobook.PlaylistManager.extra.MAX_AGE_MILLISECS";
   private static final String EXTRA_STATUS = "com.belrelia.audiobook.PlaylistManager.extra.STATUS";
   private static final String EXTRA_PLAYLIST_ID = "com.belrelia.audiobook.PlaylistManager.extra.PLAYLIST_ID";
   private static final String EXTRA_FILES_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = "com.belrelia.audiobook.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belrelia.audiobook.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   /**
    * Name of the preferences file in which STATUS_FLAG stores the current PlaylistStatus as its
    * enum name.
    */
   private static final String PREFS_NAME = "com.belrelia.audiobook.Podcast_1586766026_462b5fa9b0.PlaylistManager";
   private static final String STATUS_FLAG = "STATUS";

   /**
    * Static, so the playlist outlives each service instance and is shared by the static accessors
    * and every request.
    */
   private static Playlist currentPlaylist;
   private LocalBroadcastManager broadcaster;
   /**
    * Volatile because onStartCommand writes cancellation state on the main thread while
    * onHandleIntent uses these objects on the worker thread.
    */
   private volatile Playlist.PlaylistLoader playlistFile;
   private volatile Playlist.PlaylistExpander playlistBuilder;
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Set to true by a CANCEL request and checked by both the load and expand branches of
    * onHandleIntent.
    */
   private volatile boolean cancelled;

   /**
   * Use this to create a load intent that can be used to load a playlist.
   * @param context
   * The Android context (i.e. the activity) from which the intent will be launched.
   * @param filename
   * The name of the file that will be loaded.
   * @returns An Intent, ready to be launched.
   */
   static Intent createLoadIntent(Context context, String filename) {

      // The explicit component makes the intent start this service; a max age of 0 accepts a saved
      // file of any age and replaces the one-day default used when the extra is missing.
      Intent intent = new Intent(Podcast_1586766026_462b5fa9b0_PlaylistManager.ACTION_LOAD, null,
                                 context, Podcast_1586766026_462b5fa9b0_PlaylistManager.class);

      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }

   /**
   * load a previously saved playlist
   * @param filename the non-localized filename of the playlist file
   *                to load
   * @param maxAge the maximum age in milliseconds, or 0 for any age
   * @return the newly loaded playlist, or null if the load was unsuccessful
   * The status can be checked for details.
   */
   private Playlist loadPlaylist(final String filename, final long maxAge) {

      Playlist playList = null;
      playlistFile = new Playlist.PlaylistLoader();

      if (playlistFile == null) {
         return null;
      }

      try {
         // The current time is taken before loading starts, so age is measured against the start
         // of the load. Example: with maxAge 60000 and a timestamp 90000 ms old, age 90000 > 60000
         // gives STALE and null is returned; a timestamp in the future makes age negative and is
         // also STALE.
         long now = System.currentTimeMillis();
         playlistFile.load(this, filename);

         // A cancelled load that has not failed sets no status here and returns null, leaving
         // onHandleIntent to detect the cancellation.
         if ( !playlistFile.isCancelled() &&
                                !playlistFile.hasFailed()) {
            long age = now - playlistFile.timestamp;

            if ( (maxAge > 0) && ( (age < 0) || (age > maxAge))) {
               setStatus(PlaylistStatus.STALE);
            }
            else {
               playList = playlistFile.getPlaylist(this);
               setStatus(PlaylistStatus.FRESH);
               // AudioService is told about the new playlist before onHandleIntent broadcasts it.
               AudioService.onPlaylistLoaded(playList);
            }
         }
         else if (playlistFile.hasFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      catch (FileNotFoundException fe) {
      setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioe) {
         ioe.printStackTrace();
         setStatus(PlaylistStatus.ERROR_LOADING);
      }

      return playList;
   }

   /**
   * @param targetContext the context (activity) from which to query the playlist status
   * @return the playlist status
   */
   static PlaylistStatus readStatus(ContextWrapper targetContext) {

      // Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if
      // the stored string does not match an enum name.
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = targetContext.getSharedPreferences(PREFS_NAME,
                                Context.MODE_PRIVATE);

      if (prefs != null) {
         if (prefs.contains(STATUS_FLAG)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_FLAG, PlaylistStatus.UNKNOWN.name()));
         }
      }

      return status;
   }

   public static String getActionPrefix() {

      return ACTION_PREFIX;
   }

   static void setCurrentPlaylist(Playlist playlist) {

      currentPlaylist = playlist;
   }

   /**
   * Save a playlist
   * @param playlistToSave the playlist to save
   * @param filename the non-localized filename to save it under
   */
   private void savePlaylist(Playlist playlistToSave, final String filename) {

      boolean saved = false;

      // A null playlist or a null or empty filename skips the save and ends in ERROR_SAVING plus
      // an error broadcast.
      if ( (playlistToSave != null) && (filename != null) && !"".equals(filename)) {
         setStatus(PlaylistStatus.SAVING);
         // Replacing playlistFile with the saver matters for onDestroy, which leaves it alone
         // while the status is SAVING.
         playlistFile = new Playlist.PlaylistLoader(playlistToSave);

         if (playlistFile == null) {
            return;
         }

         try {
            playlistFile.save(this, filename);
            saved = true;
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
         }
         catch (IOException ioe) {
            ioe.printStackTrace();
         }
      }

      if (!saved) {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
   }

   private void setStatus(PlaylistStatus status) {

      // The field is set before the preferences are written, and commit writes synchronously, so a
      // readStatus that runs after this returns the new value.
      this.status = status;
      putStatus(STATUS_FLAG, status);
   }

   private void broadcastSaved(String filename) {

      Intent savedIntent = new Intent();
      savedIntent.setAction(BROADCAST_SAVED);
      savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
      savedIntent.putExtra(EXTRA_FILENAME, filename);
      broadcaster.sendBroadcast(savedIntent);
   }

   private void putStatus(final String key, final PlaylistStatus status) {

      SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

      if (prefs != null) {
         SharedPreferences.Editor prefsEditor = prefs.edit();

         if (prefsEditor != null) {
            prefsEditor.putString(key, status.name());
            prefsEditor.commit();
         }
      }
   }

   private void broadcastError(String filename, String playlistId) {

      Intent savedIntent = new Intent();
      savedIntent.setAction(BROADCAST_ERROR);
      savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // The broadcast reports the current status field, so callers must call setStatus before
      // broadcastError.
      savedIntent.putExtra(EXTRA_STATUS, status.name());

      if (filename != null) {
         savedIntent.putExtra(EXTRA_FILENAME, filename);
      }

      if (playlistId != null) {
         savedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }

      broadcaster.sendBroadcast(savedIntent);
   }

   /**
   * @return the currentPlaylist
   */
   static Playlist getCurrentPlaylist() {

      return currentPlaylist;
   }

   /**
   * @param targetContext the context (activity) from which to query the expanding status
   * @return true if we're currently expanding a playlist
   */
   static boolean isExpanding(ContextWrapper targetContext) {

      // isLoading and isSaving below also count EXPANDING, because an expansion can end with a
      // save.
      return (readStatus(targetContext) == PlaylistStatus.EXPANDING);
   }

   /**
   * @param targetContext the context (activity) from which to query the loading status
   * @return true if we're currently loading a playlist
   */
   static boolean isLoading(ContextWrapper targetContext) {

      PlaylistStatus status = readStatus(targetContext);
      return ( (status == PlaylistStatus.LOADING) ||
               (status == PlaylistStatus.EXPANDING));
   }

   /**
   * @param targetContext the context (activity) from which to query the saving status
   * @return true if we're currently saving a playlist
   */
   static boolean isSaving(ContextWrapper targetContext) {

      PlaylistStatus status = readStatus(targetContext);
      return ( (status == PlaylistStatus.SAVING) ||
               (status == PlaylistStatus.EXPANDING));
   }

   public Podcast_1586766026_462b5fa9b0_PlaylistManager() {

      // The name given to the worker thread on which onHandleIntent runs.
      super("Podcast_1586766026_462b5fa9b0_PlaylistManager");
   }

   @Override
   public void onCreate() {

      super.onCreate();
      // The broadcaster is created here, before any request reaches onHandleIntent, and every
      // broadcast in this class depends on it.
      broadcaster = LocalBroadcastManager.getInstance(this);
   }

   @Override public void onDestroy() {

      PlaylistStatus oldStatus = status;

      // A save in progress is not cancelled when the service is destroyed; a running load is
      // cancelled by setting the loader's state directly.
      if ( (oldStatus != PlaylistStatus.SAVING) &&
            (playlistFile != null) &&
            playlistFile.isRunning()) {
         playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }

      if ( (playlistBuilder != null) &&
            (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
         playlistBuilder.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {

      String action;

      if (intent != null) {
         action = intent.getAction();

         if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, files older than one day (86400000 ms) are rejected as STALE;
            // createLoadIntent always sets 0 instead.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                              86400000L);

            if ( (filename != null) && !"".equals(filename)) {
               final Playlist playList = loadPlaylist(filename, maxAge);

               // Cancellation is checked before the result, so a playlist returned by loadPlaylist
               // is still reported as CANCELLED_LOADING if a cancel arrived.
               if (cancelled ||
                     (playlistFile != null) && playlistFile.isCancelled() ||
                     (playlistBuilder != null) && playlistBuilder.isCancelled()) {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
               else if (playList != null) {
                  if (playList != null) {
                     Intent loadedIntent = new Intent();
                     loadedIntent.setAction(BROADCAST_LOADED);
                     loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // The playlist is stored before the broadcast so that receivers can fetch it
                     // with getCurrentPlaylist.
                     Podcast_1586766026_462b5fa9b0_PlaylistManager.currentPlaylist = playList;
                     loadedIntent.putExtra(EXTRA_FILENAME, filename);
                     loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playList.id);
                     broadcaster.sendBroadcast(loadedIntent);
                  }
               }
               else {
                  // EXTRA_STATUS carries the reason set by loadPlaylist, such as STALE, NOT_FOUND
                  // or ERROR_LOADING.
                  Intent notLoadedIntent = new Intent();
                  notLoadedIntent.setAction(BROADCAST_NOT_LOADED);
                  notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                  notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                  broadcaster.sendBroadcast(notLoadedIntent);
               }
            }
            else {
               // Reached when the filename extra is missing or empty.
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
         }
         else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            boolean savePlaylist = false;
            // A local snapshot of the static field, so the whole expansion works on one playlist.
            final Playlist originalPlaylist = currentPlaylist;
            Playlist newPlaylist = null;

            if (originalPlaylist == null) {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
               return;
            }

            String playlistId = originalPlaylist.id;

            int filesId = 0;
            int titlesId = 0;
            int descriptionsId = 0;
            int trackTypesId = 0;

            // Each of the four IDs is passed to getStringArray below and must name a string-array
            // resource.
            filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            // A null filename also passes this test; if saving was requested, savePlaylist then
            // rejects the null name and broadcasts ERROR_SAVING.
            if ( !"".equals(filename)) {
               savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }

            if (cancelled) {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, originalPlaylist.id);
               return;
            }
            else if (originalPlaylist != null) {
               Resources resources = getResources();

               if (resources != null) {
                  // Only the id and title go to the expander's constructor; the other metadata is
                  // copied from the original just before expanding.
                  this.playlistBuilder = new Playlist.PlaylistExpander(originalPlaylist.id,
                        originalPlaylist.title);

                  if (this.playlistBuilder != null) {
                     String[] files = resources.getStringArray(filesId);
                     String[] titles = resources.getStringArray(titlesId);
                     String[] descriptions = resources.getStringArray(descriptionsId);
                     String[] trackTypes = resources.getStringArray(trackTypesId);
                     playlistBuilder.description = originalPlaylist.description;
                     playlistBuilder.imageUrl = originalPlaylist.imageUrl;
                     playlistBuilder.author = originalPlaylist.author;
                     playlistBuilder.link = originalPlaylist.link;
                     newPlaylist = playlistBuilder.expand(files, titles, descriptions, trackTypes).build();
                  }
               }
            }

            // Catches a CANCEL that reached the expander from onStartCommand while expand was
            // running.
            if ( (playlistBuilder != null) && playlistBuilder.isCancelled()) {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, playlistId);
               return;
            }

            if ( (newPlaylist != null)) {
               setStatus(PlaylistStatus.EXPANDED);
               // AudioService is told first, then currentPlaylist is replaced by the expanded
               // playlist and the expanded broadcast carries its id.
               AudioService.onPlaylistExpanded(newPlaylist);

               if (newPlaylist != null) {
                  Intent loadedIntent = new Intent();
                  loadedIntent.setAction(BROADCAST_EXPANDED);
                  loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  Podcast_1586766026_462b5fa9b0_PlaylistManager.currentPlaylist = newPlaylist;
                  loadedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                  broadcaster.sendBroadcast(loadedIntent);
               }

               // Saving reuses savePlaylist, so a SAVED or ERROR_SAVING status and broadcast
               // follow EXPANDED.
               if (savePlaylist) {
                  savePlaylist(newPlaylist, filename);
               }
            }
            else {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, playlistId);
            }
         }
         else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever currentPlaylist holds; if it is null, savePlaylist sets ERROR_SAVING
            // and broadcasts an error.
            final Playlist ourPlaylist = currentPlaylist;
            savePlaylist(ourPlaylist, filename);
         }
         else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
         }
      }
   }

   /**
    * onStartCommand runs on the main thread as each intent arrives, so CANCEL takes effect at once
    * instead of waiting behind the current request in the worker queue.
    */
   @Override public int onStartCommand(Intent intent, int flags, int startId) {

      String action = null;

      if (intent != null) {
         action = intent.getAction();

         if (ACTION_CANCEL.equals(action)) {
            cancelled = true;

            if (playlistFile != null) {
               playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (playlistBuilder != null) {
               playlistBuilder.cancel();
            }

            // Stopping the service triggers onDestroy, which again cancels a loader or expander
            // that is still running.
            stopSelf();
         }
      }

      // The superclass still queues every intent, including CANCEL, which onHandleIntent then
      // ignores.
      return super.onStartCommand(intent, flags, startId);
   }
}
