/*
 * Runs playlist jobs for the podcast screen on an IntentService worker thread: it loads a playlist
 * from a file, expands the current playlist from string-array resources, and saves a playlist,
 * handling one queued intent at a time. Results go out as local broadcasts. The current playlist
 * lives in a static field, which an expand or save reads as its input and which a successful load
 * or expand replaces. Each step's status is kept in a volatile field and also written to private
 * shared preferences, so other components can query it through getStatus and the is… helpers
 * without an instance. A cancel intent is caught in onStartCommand on the main thread, where it
 * sets flags that the worker checks after loading and before and after expanding.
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

public class Podcast_1585029692_6245f59f19_PlaylistManager extends IntentService {
    private static final String PACKAGE_NAME = "com.belrelia.audiobook";
    /**
     * Preferences file holding only the last status; because it persists, the static getStatus can
     * read it without a running service.
     */
    private static final String SHARED_PREFS_NAME = PACKAGE_NAME + ".Podcast_1585029692_6245f59f19.PlaylistManager";
    private static final String STATUS_PREF = "STATUS";

    public static final String ACTION_PREFIX = PACKAGE_NAME + ".Podcast_1585029692_6245f59f19.PlaylistManager.";
    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    /**
     * Extras use a shorter prefix than actions and broadcasts, with no podcast segment, so senders
     * must use these constants rather than derive keys from ACTION_PREFIX.
     */
    public static final String EXTRA_PREFIX = PACKAGE_NAME + ".PlaylistManager.extra.";

    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Builds the same string as ACTION_PREFIX from scratch rather than returning the constant.
     */
    public static String getActionPrefix() {
        return PACKAGE_NAME + ".Podcast_1585029692_6245f59f19.PlaylistManager.";
    }

    /**
     * A max age of 0 makes loadPlaylist accept a saved playlist of any age; without this extra,
     * onHandleIntent would fall back to 86400000 ms, which is one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1585029692_6245f59f19_PlaylistManager.class);
        intent.putExtra(Podcast_1585029692_6245f59f19_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Podcast_1585029692_6245f59f19_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * A load or expand on the worker thread sets this, and ACTION_EXPAND and ACTION_SAVE read it
     * as their input.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored; stored values come from saveStatus as enum
     * names, so valueOf maps them back to constants.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(STATUS_PREF)) {
                status = PlaylistStatus.valueOf(preferences.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        if (getStatus(contextWrapper) == PlaylistStatus.EXPANDING) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The answer is read from preferences, so it reflects the last setStatus call, even one made
     * by a service instance that has since been destroyed.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
            return true;
        } else {
            return false;
        }
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
            return true;
        } else {
            return false;
        }
    }

    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcaster;
    /**
     * Set on the main thread in onStartCommand and read on the worker thread, hence volatile; once
     * set, it stays true for the rest of this instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Podcast_1585029692_6245f59f19_PlaylistManager() {
        super(Podcast_1585029692_6245f59f19_PlaylistManager.class.getSimpleName());
    }
    
    /**
     * Carries the status at the time of sending so receivers can tell which step failed; the
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Returns a playlist only when the loader finished without cancellation or failure and the
     * saved timestamp is within maxAgeMillis; otherwise it returns null and leaves the reason in
     * status. A cancelled loader sets no status here, and onHandleIntent then records
     * CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist loadedPlaylist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long startTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Age is measured from when the load started, not when it finished. Example: a
                    // max age of 86400000 and a timestamp 7200000 ms before the start give an age
                    // of 7200000, so the result is FRESH. A timestamp later than the start gives a
                    // negative age, which is STALE unless the max age is non-positive.
                    long loadAgeMillis = startTimeMillis - loader.timestamp;
                    // A non-positive maximum age accepts a playlist of any age
                    if ((maxAgeMillis <= 0) || ((loadAgeMillis >= 0) && (loadAgeMillis <= maxAgeMillis))) {
                        loadedPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * A null playlist or a null or empty filename skips the save and falls through to ERROR_SAVING
     * and an error broadcast, as an IOException does. Only success returns early with SAVED and a
     * saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && ((filename != null) && !"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the new status is in preferences before the
                // caller sends its broadcast and any receiver calling getStatus sees it.
                editor.commit();
            }
        }
    }

    /**
     * Keeps the in-memory status, which the broadcasts use, and the persisted one that getStatus
     * reads in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_PREF, status);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // IntentService calls onCreate before any intent is handled, so broadcaster is set before
        // the first broadcast.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not marked cancelled while the status is SAVING, so a save under way is left
        // to finish; otherwise a running loader is flagged by setting its state directly.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before any check, so the is… helpers report loading for the whole
                // request, including an empty filename that ends in ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 86400000 ms (one day) when the extra is absent; createLoadIntent
                // passes 0 to accept any age.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((filename != null) && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

                    // A cancel may arrive while loadPlaylist runs, so it is checked only after the
                    // load returns. An expander left over from an earlier request in this instance
                    // also counts if it was cancelled.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The current playlist is replaced before the broadcast goes out, so
                            // receivers that call getCurrentPlaylist see the new one.
                            setCurrentPlaylist(loadedPlaylist);

                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // After a failed load, the status here is STALE, NOT_FOUND or
                        // ERROR_LOADING, which tells receivers why nothing was loaded.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist expandedPlaylist = null;

                // Expansion works on whatever an earlier load or expand left as current; with
                // none, it ends in ERROR_EXPANDING with no playlist id.
                final Playlist currentPlaylist = getCurrentPlaylist();

                if (currentPlaylist != null) {
                    String playlistId = currentPlaylist.id;

                    // The resource ids default to 0 when absent, and 0 is never a valid resource
                    // id, so getStringArray would throw; the sender must supply all four.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off saving. A null filename with the flag set still
                    // passes, and savePlaylist then reports ERROR_SAVING.
                    final boolean savePlaylist = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // The cancel flag is checked once before expanding starts and again through
                    // expander.isCancelled after expand returns.
                    if (cancelled) {
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the current playlist's id and title, and
                            // the description, image URL, author and link are copied so the built
                            // playlist keeps them.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null) {
                                final String[] sourceList = resources.getStringArray(filesResId);
                                final String[] titleList = resources.getStringArray(titlesResId);
                                final String[] descriptionList = resources.getStringArray(descriptionsResId);
                                final String[] trackTypeList = resources.getStringArray(trackTypesResId);

                                expander.description = currentPlaylist.description;
                                expander.imageUrl = currentPlaylist.imageUrl;
                                expander.author = currentPlaylist.author;
                                expander.link = currentPlaylist.link;
                                expandedPlaylist = expander.expand(sourceList, titleList, descriptionList,
                                        trackTypeList).build();
                            }
                        }
                    }

                    // A cancel during expand wins over any result, so a cancelled expansion never
                    // becomes current and is never saved.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, which becomes current just
                        // below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist becomes current before the broadcast and
                            // before the optional save, which reads it through the argument.
                            setCurrentPlaylist(expandedPlaylist);

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // The save runs in the same worker call after the expanded broadcast. The
                        // status moves on to SAVING, then SAVED or ERROR_SAVING, with its own
                        // broadcast.
                        if (savePlaylist) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves the current playlist; with none set, savePlaylist reports ERROR_SAVING.
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = (intent == null) ? null : intent.getAction();

        if (intent != null) {
            if (ACTION_CANCEL.equals(action)) {
                // The loader and expander are stopped through their own state as well, and
                // stopSelf ends the service once the queue is handled.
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
        return super.onStartCommand(intent, flags, startId);
    }
}
