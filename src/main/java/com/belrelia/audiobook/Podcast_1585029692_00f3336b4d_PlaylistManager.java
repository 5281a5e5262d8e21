/*
 * Runs playlist work as queued intents on a single background worker: LOAD reads a stored playlist
 * and checks its age, EXPAND builds a new playlist from the last one plus four string-array
 * resources, and SAVE writes the last playlist to a file. Results go out as local broadcasts. Each
 * step's PlaylistStatus is kept both in a field and in private shared preferences, so the static
 * is-methods can query it from anywhere. The static lastPlaylist links the actions: LOAD and
 * EXPAND set it, EXPAND and SAVE read it, so one of those or setLastPlaylist must run first.
 * CANCEL is acted on in onStartCommand on the main thread, which flags the current loader and
 * expander.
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

public class Podcast_1585029692_00f3336b4d_PlaylistManager extends IntentService {
    /**
     * Shared by every instance of the service, so a playlist loaded in one run is still there for
     * a later EXPAND or SAVE; it is null until the first successful LOAD, EXPAND or
     * setLastPlaylist call.
     */
    private static Playlist lastPlaylist = null;

    private LocalBroadcastManager localBroadcastManager = null;
    /**
     * These are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread; nothing in this class resets cancelled once
     * it is set.
     */
    private volatile boolean cancelled = false;
    private volatile Playlist.PlaylistLoader playlistLoader        = null;
    private volatile Playlist.PlaylistExpander playlistExpander        = null;
    /**
     * In-memory copy of the last status set; broadcastError and the PLAYLIST_NOT_LOADED broadcast
     * report it by name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Podcast_1585029692_00f3336b4d_PlaylistManager() {
        super("Podcast_1585029692_00f3336b4d_PlaylistManager");
    }

    /*package*/
    static Intent createLoadIntent(Context context, String playlistFilename) {
        // Builds a LOAD intent with a maximum age of 0, which loadPlaylist treats as no age limit,
        // so a stored playlist of any age is accepted.
        Intent result = new Intent(
            getActionPrefix() + "action.LOAD",
            null, context, Podcast_1585029692_00f3336b4d_PlaylistManager.class
        );

        result.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", playlistFilename);
        result.putExtra("com.belrelia.audiobook.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return result;
    }

    /*package*/
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // Same preferences file that saveStatusPref writes; if the service has never stored a
        // STATUS key, the result stays UNKNOWN.
        SharedPreferences pref = context.getSharedPreferences("com.belrelia.audiobook.Podcast_1585029692_00f3336b4d.PlaylistManager", Context.MODE_PRIVATE);

        if (pref != null) {
            if (pref.contains("STATUS")) {
                // valueOf needs an exact constant name; setStatus only ever stores status.name(),
                // so values written by this class round-trip.
                result = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    public static String getActionPrefix() {
        // Every action and broadcast name is this prefix plus a suffix such as action.LOAD or
        // broadcast.ERROR, so senders and receivers must build their names with it.
        return "com.belrelia.audiobook.Podcast_1585029692_00f3336b4d.PlaylistManager.";
    }

    /*package*/
    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /*package*/
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * Returns true if expanding a playlist is in progress.
     */
    /*package*/
    static boolean isExpanding(ContextWrapper context) {
        boolean result = false;

        result = PlaylistStatus.EXPANDING == readStatus(context);

        return result;
    }

    /**
     * Returns true if loading or expanding a playlist is in progress.
     */
    /*package*/
    static boolean isLoading(ContextWrapper context) {
        boolean result = false;

        PlaylistStatus status = readStatus(context);

        if (PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status) {
            result = true;
        }

        return result;
    }

    /**
     * Returns true if saving or expanding a playlist is in progress.
     */
    /*package*/
    static boolean isBusy(ContextWrapper context) {
        boolean result = false;

        // Unlike isLoading, LOADING alone does not count as busy, so this returns false while a
        // plain load runs.
        PlaylistStatus status = readStatus(context);

        if (PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status) {
            result = true;
        }

        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Fetched here because every broadcast method uses it, and those run only after onCreate.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (PlaylistStatus.SAVING != status) { // don't cancel saving
            // The loader is flagged by setting its state field directly, the same way
            // onStartCommand does it.
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }

        // The expander is cancelled regardless of status.
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        if (workIntent != null) {
            final String action = workIntent.getAction();

            // Each branch compares the action with a freshly built prefixed name; a null or
            // unknown action matches no branch and does nothing.
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // LOADING is stored first, so isLoading reports true for the whole load, including
                // the file read.
                setStatus(PlaylistStatus.LOADING);
                final String playlistFilename = workIntent.getStringExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME");
                // The default of 86,400,000 ms applies only when the intent lacks the extra;
                // createLoadIntent always sets 0.
                final long maxAgeMS = workIntent.getLongExtra("com.belrelia.audiobook.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24); // one day

                if (playlistFilename != null && !"".equals(playlistFilename)) {
                    Playlist playlist = loadPlaylist(playlistFilename, maxAgeMS);

                    // Cancellation wins over a result: even if loadPlaylist returned a playlist
                    // and set FRESH, the status becomes CANCELLED_LOADING and an error broadcast
                    // goes out instead of PLAYLIST_LOADED.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled() || (playlistExpander != null && playlistExpander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before the broadcast is sent, so a receiver that calls
                            // getLastPlaylist sees this playlist.
                            setLastPlaylist(playlist);

                            loadedIntent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", playlistFilename);
                            loadedIntent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            localBroadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // A null result without cancellation carries the status loadPlaylist left,
                        // such as STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell why.
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedIntent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.STATUS", status.name());
                        loadedIntent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", playlistFilename);
                        localBroadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                    // A null or empty filename never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local, so a setLastPlaylist call during the expansion does not
                // change its source.
                Playlist sourcePlaylist      = lastPlaylist;
                String   sourcePlaylistId    = null;
                int      playlistItemsResId  = 0;
                int      playlistTitlesResId = 0;
                int      playlistDescResId   = 0;
                int      playlistTypesResId  = 0;
                boolean  savePlaylist        = false;
                String   outputFile          = null;
                Playlist newPlaylist         = null;

                // Expand files against resources
                if (sourcePlaylist != null) {
                    sourcePlaylistId    = sourcePlaylist.id;
                    // Each of the four IDs defaults to 0 when its extra is missing, and all four
                    // are later passed to getStringArray, so callers must supply real array
                    // resources.
                    playlistItemsResId  = workIntent.getIntExtra("com.belrelia.audiobook.PlaylistManager.extra.FILES_RES_ID", 0);
                    playlistTitlesResId = workIntent.getIntExtra("com.belrelia.audiobook.PlaylistManager.extra.TITLES_RES_ID", 0);
                    playlistDescResId   = workIntent.getIntExtra("com.belrelia.audiobook.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    playlistTypesResId  = workIntent.getIntExtra("com.belrelia.audiobook.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    outputFile          = workIntent.getStringExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME");
                    // Saving needs a non-empty name and SAVE_AFTER_EXPANDING set; a null name
                    // passes this test, but savePlaylist then rejects it with ERROR_SAVING.
                    savePlaylist        = !"".equals(outputFile) && workIntent.getBooleanExtra("com.belrelia.audiobook.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // With no source playlist there is no id, so the error broadcast has neither a
                    // filename nor an id extra.
                    broadcastError(null, null);
                    return;
                }

                String[] items      = null;
                String[] titles     = null;
                String[] descs      = null;
                String[] types      = null;

                // Catches a CANCEL that arrived before the expander existed; later cancels reach
                // playlistExpander directly.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else {
                    if (sourcePlaylist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // Assigned to the field before expanding, so onStartCommand and
                            // onDestroy can cancel this expansion while it runs.
                            playlistExpander = new Playlist.PlaylistExpander(
                                sourcePlaylist.id,
                                sourcePlaylist.title
                            );

                            if (playlistExpander != null) {
                                items   = resources.getStringArray(playlistItemsResId);
                                titles  = resources.getStringArray(playlistTitlesResId);
                                descs   = resources.getStringArray(playlistDescResId);
                                types   = resources.getStringArray(playlistTypesResId);

                                // Author, image, description and language are copied from the
                                // source; only the tracks come from resources.
                                playlistExpander.author = sourcePlaylist.author;
                                playlistExpander.imageUrl = sourcePlaylist.imageUrl;
                                playlistExpander.description = sourcePlaylist.description;
                                playlistExpander.language = sourcePlaylist.language;

                                // The four arrays are passed in a fixed order: items, titles,
                                // descriptions, types.
                                newPlaylist = playlistExpander.expand(items, titles, descs, types).build();
                            }
                        }
                    }
                }

                // Cancellation takes precedence over a built playlist, so a cancelled expansion
                // reports CANCELLED_EXPANDING even when newPlaylist is non-null.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                } else if (newPlaylist != null) {
                    // The order here is: status EXPANDED, AudioService notified, lastPlaylist
                    // replaced and PLAYLIST_EXPANDED sent, then an optional save that moves the
                    // status on to SAVING and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);

                    // Receives the expanded playlist.
                    AudioService.onPlaylistExpanded(newPlaylist);

                    if (newPlaylist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        setLastPlaylist(newPlaylist);

                        loadedIntent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);

                        localBroadcastManager.sendBroadcast(loadedIntent);
                    }

                    if (savePlaylist) {
                        savePlaylist(newPlaylist, outputFile);
                    }
                } else {
                    // Reached when getResources returned null or the expander built no playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever lastPlaylist holds; if nothing was loaded or expanded,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(lastPlaylist, workIntent.getStringExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME"));
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Loads the playlist stored in the given file if it's updated time is within maxAgeMS milliseconds.
     * @param playlistFilename The name of the file to load playlist data from.
     * @param maxAgeMillis The maximum age of the stored playlist. If the playlist was saved more than maxAgeMS ago it is treated as stale.
     * @return The stored playlist or null if there was an error or the playlist is stale.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
        Playlist result = null;

        // The new loader is put in the field before loading, so a CANCEL or onDestroy can flag it
        // while the load runs.
        Playlist.PlaylistLoader loader = playlistLoader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Captured before load runs, so the time spent loading does not count toward the
                // age.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, playlistFilename);

                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    final long age = now - playlistLoader.timestamp;

                    // Example: now 1,000,000 and timestamp 900,000 give an age of 100,000, which
                    // the one-day default of 86,400,000 accepts. A timestamp ahead of now gives a
                    // negative age, which counts as stale unless maxAgeMillis is 0 or less; that
                    // setting accepts any age.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        result = playlistLoader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about a fresh playlist here, before onHandleIntent
                        // checks for cancellation.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!playlistLoader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    private void savePlaylist(Playlist playlist, String outputFile) {
        // A null playlist, a null name or an empty name each end in ERROR_SAVING and an error
        // broadcast carrying that name.
        if (playlist == null || outputFile == null || "".equals(outputFile)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(outputFile, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one that wraps this playlist; onDestroy leaves it
            // alone while SAVING, but a CANCEL in onStartCommand still sets its state.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }

            try {
                playlistLoader.save(this, outputFile);

                // SAVED is set only after save returns without an IOException, and before the
                // PLAYLIST_SAVED broadcast goes out.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(outputFile);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(outputFile, null);
            }
        }
    }

    private void broadcastPlaylistSaved(String outputFile) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", outputFile);

        localBroadcastManager.sendBroadcast(savedIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
        // worker is still busy with an earlier intent.
        if (intent != null) {
            final String action = intent.getAction();

            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                stopSelf();
            }
        }

        // A CANCEL intent is still passed to super and queued, and onHandleIntent then does
        // nothing for it.
        int result = super.onStartCommand(intent, flags, startId);

        return result;
    }

    /**
     * Keeps the field and the stored preference in step; every status change in this class goes
     * through here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref("STATUS", status);
    }

    private void saveStatusPref(String name, PlaylistStatus status) {
        SharedPreferences pref = getSharedPreferences("com.belrelia.audiobook.Podcast_1585029692_00f3336b4d.PlaylistManager", Context.MODE_PRIVATE);

        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();

            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously, so a readStatus call right afterwards sees the new
                // value.
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status field, so callers set the status first; the filename and id
     * extras are added only when they are non-null.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.STATUS", status.name());

        if (playlistFilename != null) {
            intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", playlistFilename);
        }

        if (playlistId != null) {
            intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        localBroadcastManager.sendBroadcast(intent);
    }
}
