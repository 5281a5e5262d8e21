/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step is recorded through setStatus,
 * which keeps the status in a field and also writes it to private SharedPreferences, so the static
 * helpers such as readStatus and isLoadingOrExpanding can query it from any ContextWrapper. A
 * loaded or expanded playlist is held in the static currentPlaylist, which a later EXPAND or SAVE
 * reads. A CANCEL intent is handled in onStartCommand on the main thread, by setting flags that
 * the worker thread checks.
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

public class Podcast_1585029692_97b6b26b59_PlaylistManager extends IntentService
{
   /**
    * Static so it outlives a service instance; it is set after a successful load or expand and is
    * read by EXPAND and SAVE.
    */
   private static Playlist currentPlaylist;
   /**
    * Volatile because onDestroy and onStartCommand read these on the main thread while
    * onHandleIntent writes them on the worker thread.
    */
   private volatile PlaylistStatus status;
   private volatile Playlist.PlaylistLoader fileStore;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Set only in onStartCommand and never reset in this class, so after a CANCEL every later LOAD
    * or EXPAND handled by this instance reports cancellation.
    */
   private volatile boolean cancelled;
   /**
    * Created in onCreate, and every broadcast method uses it, so none of them may run before
    * onCreate.
    */
   private LocalBroadcastManager broadcastManager;
   public Podcast_1585029692_97b6b26b59_PlaylistManager()
   {
      super("Podcast_1585029692_97b6b26b59_PlaylistManager");
      // This UNKNOWN lives only in memory; nothing is stored in preferences until setStatus runs.
      this.status = PlaylistStatus.UNKNOWN;
   }

   /**
    * Writes the playlist under playlistName through a PlaylistLoader and reports SAVED with a
    * PLAYLIST_SAVED broadcast; a null playlist, a null or empty name, or an IOException all fall
    * through to ERROR_SAVING and an ERROR broadcast.
    */
   private void savePlaylist(Playlist playlist, String playlistName)
   {
      if (playlist != null && playlistName != null && !"".equals(playlistName))
      {
         this.setStatus(PlaylistStatus.SAVING);
         this.fileStore = new Playlist.PlaylistLoader(playlist);
         if (this.fileStore == null)
         {
            return;
         }

         try
         {
            this.fileStore.save(this, playlistName);
            this.setStatus(PlaylistStatus.SAVED);
            this.sendSavedBroadcast(playlistName);
            // Returning here skips the shared error path below.
            return;
         }
         catch (IOException e)
         {
            e.printStackTrace();
         }
      }

      // The status is set before the broadcast because sendErrorBroadcast copies the current
      // status into its STATUS extra.
      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.sendErrorBroadcast(playlistName, null);
   }

   /**
    * Builds an explicit LOAD intent for this service; a max age of 0 turns off the staleness check
    * in loadPlaylist, so any saved file is accepted.
    */
   static Intent createLoadIntent(Context context, String playlistName)
   {
      Intent intent = new Intent("com.belrelia.audiobook.Podcast_1585029692_97b6b26b59.PlaylistManager.action.LOAD", null, context, com.belrelia.audiobook.Podcast_1585029692_97b6b26b59_PlaylistManager.class);
      intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", playlistName);
      intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * Returns null on every failure and leaves the reason in the status: NOT_FOUND, STALE,
    * ERROR_LOADING, or unchanged if the load was cancelled.
    */
   private Playlist loadPlaylist(String playlistName, long maxAgeMilllis)
   {
      Playlist result = null;
      this.fileStore = new Playlist.PlaylistLoader();
      if (this.fileStore == null)
      {
         return result;
      }

      try
      {
         // The time is taken before the load, so the age below is measured from when the request
         // started, not from when the read finished.
         long now = System.currentTimeMillis();
         this.fileStore.load(this, playlistName);
         if (this.fileStore.isCancelled() || this.fileStore.hasFailed())
         {
            if (this.fileStore.hasFailed())
            {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
            return result;
         }

         // a non-positive maximum age disables the staleness check
         long age = now - this.fileStore.timestamp;
         // Example with a max age of 3000 ms: a timestamp 4000 ms before now gives age 4000 and
         // STALE, and a timestamp later than now gives a negative age, which is also STALE.
         if (maxAgeMilllis > 0L && (age < 0L || age > maxAgeMilllis))
         {
            this.setStatus(PlaylistStatus.STALE);
            return result;
         }

         result = this.fileStore.getPlaylist(this);
         this.setStatus(PlaylistStatus.FRESH);
         // AudioService is told of the playlist here, before onHandleIntent checks for
         // cancellation or broadcasts PLAYLIST_LOADED.
         AudioService.onPlaylistLoaded(result);
         return result;
      }
      catch (FileNotFoundException e)
      {
         // A missing file is kept apart from other I/O errors, so the STATUS extra can tell the
         // two apart.
         this.setStatus(PlaylistStatus.NOT_FOUND);
         return result;
      }
      catch (IOException e)
      {
         e.printStackTrace();
      }

      this.setStatus(PlaylistStatus.ERROR_LOADING);
      return result;
   }

   /**
    * Returns the status last written by setStatus, or UNKNOWN when none is stored; Enum.valueOf
    * throws IllegalArgumentException if the stored string names no PlaylistStatus constant.
    */
   static PlaylistStatus readStatus(ContextWrapper contextWrapper)
   {
      PlaylistStatus statusResult = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = contextWrapper.getSharedPreferences("com.belrelia.audiobook.Podcast_1585029692_97b6b26b59.PlaylistManager", Context.MODE_PRIVATE);
      if (prefs != null && prefs.contains("STATUS"))
      {
         statusResult = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return statusResult;
   }

   public static String getPrefix()
   {
      return "com.belrelia.audiobook.Podcast_1585029692_97b6b26b59.PlaylistManager.";
   }

   static void setCurrentPlaylist(Playlist playlist)
   {
      Podcast_1585029692_97b6b26b59_PlaylistManager.currentPlaylist = playlist;
   }

   /**
    * Every status change goes through here, so the field and the stored copy read by readStatus
    * stay the same.
    */
   private void setStatus(PlaylistStatus status)
   {
      this.status = status;
      this.putStatus("STATUS", status);
   }

   private void sendSavedBroadcast(String playlistFilename)
   {
      Intent intent = new Intent();
      intent.setAction("com.belrelia.audiobook.Podcast_1585029692_97b6b26b59.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", playlistFilename);
      this.broadcastManager.sendBroadcast(intent);
   }

   private void putStatus(String key, PlaylistStatus status)
   {
      SharedPreferences prefs = this.getSharedPreferences("com.belrelia.audiobook.Podcast_1585029692_97b6b26b59.PlaylistManager", Context.MODE_PRIVATE);
      if (prefs == null)
      {
         return;
      }

      SharedPreferences.Editor editor = prefs.edit();
      if (editor == null)
      {
         return;
      }

      editor.putString(key, status.name());
      // commit writes synchronously, so the status is stored before this returns and before the
      // next step runs.
      editor.commit();
   }

   /**
    * The filename and playlist id extras are added only when they are not null; the status extra
    * is always added.
    */
   private void sendErrorBroadcast(String fileName, String currentPlaylistId)
   {
      Intent intent = new Intent();
      intent.setAction("com.belrelia.audiobook.Podcast_1585029692_97b6b26b59.PlaylistManager.broadcast.ERROR");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.STATUS", this.status.name());
      if (fileName != null)
      {
         intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", fileName);
      }

      if (currentPlaylistId != null)
      {
         intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.PLAYLIST_ID", currentPlaylistId);
      }

      this.broadcastManager.sendBroadcast(intent);
   }

   static Playlist getCurrentPlaylist()
   {
      return Podcast_1585029692_97b6b26b59_PlaylistManager.currentPlaylist;
   }

   /**
    * These helpers see only the stored status, so they report the last state written, even after
    * the service has stopped.
    */
   static boolean isExpanding(ContextWrapper contextWrapper)
   {
      return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
   {
      PlaylistStatus status = readStatus(contextWrapper);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }
   
   static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
   {
      PlaylistStatus status = readStatus(contextWrapper);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   public void onCreate()
   {
      super.onCreate();
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   /**
    * A loader that is still pending or running is marked CANCELLED unless the status is SAVING,
    * which leaves a save in progress running; a busy expander is cancelled in every case.
    */
   public void onDestroy()
   {
      if (this.status != PlaylistStatus.SAVING && this.fileStore != null && (this.fileStore.isPending() || this.fileStore.isRunning()))
      {
         this.fileStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }

      if (this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
      {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   /**
    * Runs on the IntentService worker thread, one intent at a time in arrival order.
    */
   protected void onHandleIntent(Intent intent)
   {
      if (intent == null)
         return;

      String action = intent.getAction();

      if ("com.belrelia.audiobook.Podcast_1585029692_97b6b26b59.PlaylistManager.action.LOAD".equals(action))
      {
         this.setStatus(PlaylistStatus.LOADING);
         String playlistFilename = intent.getStringExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME");
         // When the extra is absent the maximum age is 24*60*60*1000 = 86,400,000 ms, one day;
         // createLoadIntent always supplies 0 instead.
         long maxAgeMilllis = intent.getLongExtra("com.belrelia.audiobook.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000L);
         if (playlistFilename == null || "".equals(playlistFilename))
         {
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            this.sendErrorBroadcast(playlistFilename, null);
            return;
         }

         Playlist playlist = this.loadPlaylist(playlistFilename, maxAgeMilllis);
         // Cancellation is checked after the load returns and takes priority over its result, so
         // even a loaded playlist is dropped with CANCELLED_LOADING.
         if (this.cancelled || (this.fileStore != null && this.fileStore.isCancelled()) || (this.expander != null && this.expander.isCancelled()))
         {
            this.setStatus(PlaylistStatus.CANCELLED_LOADING);
            this.sendErrorBroadcast(playlistFilename, null);
            return;
         }

         // The STATUS extra carries whatever reason loadPlaylist left in status.
         if (playlist == null)
         {
            Intent broadcast = new Intent();
            broadcast.setAction("com.belrelia.audiobook.Podcast_1585029692_97b6b26b59.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcast.addCategory("android.intent.category.DEFAULT");
            broadcast.putExtra("com.belrelia.audiobook.PlaylistManager.extra.STATUS", this.status.name());
            broadcast.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", playlistFilename);
            this.broadcastManager.sendBroadcast(broadcast);
         }
         else
         {
            if (playlist != null)
            {
               Intent broadcast = new Intent();
               broadcast.setAction("com.belrelia.audiobook.Podcast_1585029692_97b6b26b59.PlaylistManager.broadcast.PLAYLIST_LOADED");
               broadcast.addCategory("android.intent.category.DEFAULT");
               // The static playlist is replaced before the broadcast, so receivers that call
               // getCurrentPlaylist see the new one.
               Podcast_1585029692_97b6b26b59_PlaylistManager.setCurrentPlaylist(playlist);
               broadcast.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", playlistFilename);
               broadcast.putExtra("com.belrelia.audiobook.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
               this.broadcastManager.sendBroadcast(broadcast);
            }
         }
      }
      else if ("com.belrelia.audiobook.Podcast_1585029692_97b6b26b59.PlaylistManager.action.EXPAND".equals(action))
      {
         this.setStatus(PlaylistStatus.EXPANDING);
         // EXPAND works on the static playlist, so it fails with ERROR_EXPANDING unless a load, an
         // expand or setCurrentPlaylist has stored one.
         Playlist playlist = Podcast_1585029692_97b6b26b59_PlaylistManager.getCurrentPlaylist();
         if (playlist == null)
         {
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.sendErrorBroadcast(null, null);
            return;
         }

         String currentPlaylistId = playlist.id;
         // All four resource ids must be supplied, because getStringArray throws
         // Resources.NotFoundException for an id with no resource, such as the default 0.
         int filesResId = intent.getIntExtra("com.belrelia.audiobook.PlaylistManager.extra.FILES_RES_ID", 0);
         int titlesResId = intent.getIntExtra("com.belrelia.audiobook.PlaylistManager.extra.TITLES_RES_ID", 0);
         int descriptionsResId = intent.getIntExtra("com.belrelia.audiobook.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
         int trackTypesResId = intent.getIntExtra("com.belrelia.audiobook.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
         String playlistFilename = intent.getStringExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME");
         // A null filename passes the empty-string test, so saving can still be requested;
         // savePlaylist then reports ERROR_SAVING.
         boolean saveAfterExpanding = !"".equals(playlistFilename) && intent.getBooleanExtra("com.belrelia.audiobook.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

         Playlist dstPlaylist = null;
         // A CANCEL that arrived before this point stops the expansion before any resources are
         // read.
         if (this.cancelled)
         {
            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            this.sendErrorBroadcast(null, playlist.id);
            return;
         }
         else if (playlist != null)
         {
            Resources resources = this.getResources();
            if (resources != null)
            {
               this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
               if (this.expander != null)
               {
                  String[] srcDefaultFiles = resources.getStringArray(filesResId);
                  String[] srcDefaultTitles = resources.getStringArray(titlesResId);
                  String[] srcDefaultDescriptions = resources.getStringArray(descriptionsResId);
                  String[] srcDefaultTrackTypes = resources.getStringArray(trackTypesResId);
                  // The source playlist's metadata is copied onto the expander before expand, so
                  // the built playlist keeps it.
                  this.expander.description = playlist.description;
                  this.expander.author = playlist.author;
                  this.expander.category = playlist.category;
                  this.expander.language = playlist.language;
                  dstPlaylist = this.expander.expand(srcDefaultFiles, srcDefaultTitles, srcDefaultDescriptions, srcDefaultTrackTypes).build();
               }
            }
         }

         // A cancel during expand takes priority over any built playlist, as with loading.
         if (this.expander != null && this.expander.isCancelled())
         {
            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            this.sendErrorBroadcast(null, currentPlaylistId);
            return;
         }

         if (dstPlaylist == null)
         {
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.sendErrorBroadcast(null, currentPlaylistId);
            return;
         }

         this.setStatus(PlaylistStatus.EXPANDED);
         // AudioService is given the expanded playlist.
         AudioService.onPlaylistExpanded(dstPlaylist);
         if (dstPlaylist != null)
         {
            Intent broadcast = new Intent();
            broadcast.setAction("com.belrelia.audiobook.Podcast_1585029692_97b6b26b59.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcast.addCategory("android.intent.category.DEFAULT");
            Podcast_1585029692_97b6b26b59_PlaylistManager.setCurrentPlaylist(dstPlaylist);
            broadcast.putExtra("com.belrelia.audiobook.PlaylistManager.extra.PLAYLIST_ID", dstPlaylist.id);
            this.broadcastManager.sendBroadcast(broadcast);
         }

         // Saving runs after the EXPANDED broadcast, so the stored status moves from EXPANDED to
         // SAVING and then to SAVED or ERROR_SAVING.
         if (saveAfterExpanding)
         {
            this.savePlaylist(dstPlaylist, playlistFilename);
         }
      }
      else if ("com.belrelia.audiobook.Podcast_1585029692_97b6b26b59.PlaylistManager.action.SAVE".equals(action))
      {
         this.setStatus(PlaylistStatus.SAVING);
         // SAVE writes the static playlist; with none stored, savePlaylist reports ERROR_SAVING.
         this.savePlaylist(Podcast_1585029692_97b6b26b59_PlaylistManager.currentPlaylist, intent.getStringExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME"));
      }
      else if ("com.belrelia.audiobook.Podcast_1585029692_97b6b26b59.PlaylistManager.action.CANCEL".equals(action))
      {
         // cancelling is handled in onStartCommand
      }
   }

   /**
    * Runs on the main thread as each intent arrives, before it is queued for the worker, so a
    * CANCEL can reach a load or expand that is already in progress.
    */
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if (intent != null)
      {
         String action = intent.getAction();
         if ("com.belrelia.audiobook.Podcast_1585029692_97b6b26b59.PlaylistManager.action.CANCEL".equals(action))
         {
            this.cancelled = true;
            if (this.fileStore != null)
            {
               this.fileStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (this.expander != null)
            {
               this.expander.cancel();
            }

            // super.onStartCommand still queues the CANCEL intent, and its branch in
            // onHandleIntent does nothing.
            this.stopSelf();
         }
      }

      return super.onStartCommand(intent, flags, startId);
   }
}
