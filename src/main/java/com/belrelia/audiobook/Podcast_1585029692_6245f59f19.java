/*
 * Shows one podcast's episode list and drives playback of it through a bound AudioService, while a
 * bound AudioCacheService keeps each episode's download status, saved progress and cached file.
 * When the track resource arrays need no expansion, the playlist is built directly in onCreate.
 * Otherwise a PlaylistManager service loads or expands it and reports back by local broadcasts,
 * and PlaylistManagerReceiver adopts the result, syncs it with the player and refreshes the list.
 * Both services are bound and four receivers registered in onStart, and all of them are released
 * in onStop, so audioService and audioCacheService can be null at many points. CacheSyncTask
 * reconciles cache records with the files on disk and the player's state, and context and option
 * menu choices send service intents, set ringtones after permission checks, share a description or
 * fetch track info into dialogs that survive recreation.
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
import android.content.res.AssetFileDescriptor;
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
 * Serves as the list's click, long-click, episode and context-menu listener: refreshAdapter passes
 * this activity three times into the PlaylistAdapter constructor. buildContextMenu and
 * onContextItemSelected must agree on the numeric group ids, because the group id alone decides
 * which action a chosen entry runs.
 */
public class Podcast_1585029692_6245f59f19 extends AndromoActivity
                                   implements View.OnClickListener,
                                              ContextListener.EpisodeClickListener,
                                              ContextListener.ContextMenuBuilder,
                                              PlaylistAdapter.AdapterClickListener,
                                              PlaylistAdapter.AdapterLongClickListener {
	// ************************************ CONSTANTS ***********************************

    // request codes
    private static final int REQUEST_RINGTONE_PERMISSION = 1;
    /**
     * The three permission request codes double as a type selector. setRingtoneWithPermission and
     * onRequestPermissionsResult each map them to a RingtoneManager type (ringtone, notification,
     * alarm). A value of -1 in pendingRequestCode means no request is waiting.
     */
    private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_ALARM_PERMISSION = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult resumes a pending
     * ringtone request only when a result arrives under this code.
     */
    private static final int REQUEST_SETTINGS = 50;

    /**
     * Ids of the two managed dialogs built in onCreateDialog. DLG_GET_TRACK_INFO is the progress
     * dialog whose preparation starts the metadata lookup. DLG_TRACK_INFO shows the result, which
     * onPrepareDialog fills in.
     */
    private static final int DLG_TRACK_INFO = 2;
    private static final int DLG_GET_TRACK_INFO = 3;

    // bundle keys
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; renaming a key on only
     * one side silently loses that value after a rotation or other recreation.
     */
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Keys for the track info dialog's text sections and scroll offset, so an open dialog
     * reappears after recreation with the same content and scroll position.
     */
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    // preference keys
    private static final String LIST_INDEX_KEY = "listIndex";
    /**
     * Keys in the activity's own getPreferences storage. saveScrollPosition writes the first fully
     * visible row, the playlist's state name and its current index. restoreScrollPosition reads
     * the row back.
     */
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String TRACK_KEY = "currentTrack";

    /**
     * Actions broadcast by the ringtone service; onStart registers SetRingtoneReceiver for both of
     * them.
     */
    private static final String RINGTONE_SET_ACTION
            = "com.belrelia.audiobook.SetRingtoneService.RINGTONE_SET";
    private static final String SET_RINGTONE_ERROR_ACTION
            = "com.belrelia.audiobook.SetRingtoneService.ERROR";

    /**
     * Lower-cases the activity type and appends a suffix, which gives "podcast_event".
     */
    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

	// ********************************* INNER CLASSES **********************************

    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Background pass that brings the cache service's per-episode records in line with the
         * files on disk and with the player. It is started on every cache load broadcast, player
         * state change and service connection, and onStop cancels it.
         */
        public CacheSyncTask() {
        }

        /**
         * Walks every playlist entry off the main thread. A pinned (downloaded) entry whose file
         * is gone is unpinned. An unpinned entry marked DOWNLOADED is pinned again if its file
         * exists, or reset to NONE if not. QUEUED entries are started when downloads are allowed,
         * and stale playing marks become STOPPED. The method returns whether any record changed,
         * so onPostExecute knows whether to redraw.
         */
        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean changedPlaylist = false;
            // Reads the service into a local once, so the whole pass uses one reference even if
            // onStop sets the field to null on the main thread meanwhile.
            final AudioCacheService audioCacheService = Podcast_1585029692_6245f59f19.this.audioCacheService;

            // With no playlist or no cache service there is nothing to reconcile, and false means
            // no redraw.
            if (playlist == null || audioCacheService == null) {
                return changedPlaylist;
            }

            // The file-existence checks below run only when
            // StorageChecker.isExternalStorageAvailable returns true. When it returns false, every
            // pinned entry is unpinned and every DOWNLOADED entry is reset to NONE without its
            // file being looked at.
            final boolean networkAvailable = StorageChecker.isExternalStorageAvailable();
            final boolean downloadAllowed = StorageChecker.isDownloadAllowed();

            int i, n;

            // With a bound player the pass also aligns play statuses with the player. Without one,
            // the else branch makes only the file checks.
            if (audioService != null) {
                final boolean isPlayingThisPlaylist
                        = playlist.isSamePlaylist(audioService.getPlaylist());

                final AudioItem currentItem;
                // When the player holds another playlist, entries are compared against
                // AudioItem.empty() instead of the player's item, so none of them is treated as
                // current.
                if (isPlayingThisPlaylist) {
                    currentItem = audioService.getCurrentItem();
                }
                else {
                    currentItem = AudioItem.empty();
                }

                for (i = 0, n = playlist.size(); i < n; i++) {
                    // Checked before each entry so that cancel(true) from onStop ends the walk
                    // early. Cache changes already made in this pass stay in place.
                    if (isCancelled()) {
                        break;
                    }

                    final AudioItem item = playlist.getItem(i);
                    // A null entry is skipped, and the walk goes on with the next index.
                    if (item == null) {
                        continue;
                    }

                    final String key = item.uri;
                    final boolean isCurrentItem = item.isSameAs(currentItem);

                    // Only entries the cache already knows get the file and queue checks. The
                    // current-item block further down still runs for entries that have no record.
                    if (audioCacheService.hasItem(key)) {
                        final CacheItem cacheItem = audioCacheService.get(key);

                        // A pinned entry stays pinned only if the storage check passed and its
                        // file exists at the cache service's path for it. Otherwise it is unpinned
                        // and counted as a change.
                        if (cacheItem.downloaded) {
                            final boolean checkFileForPinned = networkAvailable
                                    && isCacheFileAvailable(cacheItem.fileName);
                            if (!checkFileForPinned) {
                                audioCacheService.setDownloadedFlag(key, false);
                                changedPlaylist = true;
                            }
                        }
                        else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                            // An unpinned DOWNLOADED entry is always changed: it is pinned when
                            // its file is found and reset to NONE when it is not.
                            boolean checkFileForUnpinned = false;
                            if (networkAvailable) {
                                checkFileForUnpinned = isCacheFileAvailable(cacheItem.fileName);
                            }

                            if (checkFileForUnpinned) {
                                audioCacheService.setDownloadedFlag(key, true);
                            }
                            else {
                                audioCacheService.setStatus(key, CacheItem.CacheStatus.NONE);
                            }

                            changedPlaylist = true;
                        }

                        final CacheItem.CacheStatus status = cacheItem.status;
                        // QUEUED entries start downloading only when downloads are allowed, and
                        // only for remote items that are not live streams. Other QUEUED entries
                        // wait for a later pass.
                        if (downloadAllowed && status == CacheItem.CacheStatus.QUEUED) {
                            if (item.isRemote() && !item.type.isLiveStream()) {
                                audioCacheService.download(item.uri, false);
                            }
                        }
                        else {
                            // A PLAYING or STREAMING mark on an entry that is not the player's
                            // current item of this playlist is turned to STOPPED. For example, if
                            // track 3 is marked PLAYING but the player moved to track 4, track 3
                            // becomes STOPPED.
                            if (status == CacheItem.CacheStatus.PLAYING
                                    || status == CacheItem.CacheStatus.STREAMING) {
                                if (!isPlayingThisPlaylist || !isCurrentItem) {
                                    audioCacheService.setStatus(
                                            key, CacheItem.CacheStatus.STOPPED);
                                    changedPlaylist = true;
                                }
                            }
                        }
                    }

                    // The current item's status is written from the live player on every pass:
                    // STREAMING or PLAYING while it plays, PAUSED while it is paused, and
                    // unchanged otherwise. So the result is true on every pass while this playlist
                    // is playing or paused.
                    if (isPlayingThisPlaylist && isCurrentItem) {
                        if (audioService.isPlaying()) {
                            if (audioService.isStreaming()) {
                                audioCacheService.setStatus(key,
                                        CacheItem.CacheStatus.STREAMING);
                            }
                            else {
                                audioCacheService.setStatus(
                                        key, CacheItem.CacheStatus.PLAYING);
                            }
                            changedPlaylist = true;

                        }
                        else if (audioService.isPaused()) {
                            audioCacheService.setStatus(key, CacheItem.CacheStatus.PAUSED);
                            changedPlaylist = true;
                        }
                    }
                }
            }
            else {
                // Same file checks as above, without the play-status rules, because there is no
                // player state to compare against.
                for (i = 0, n = playlist.size(); i < n; i++) {
                    if (isCancelled()) {
                        break;
                    }

                    final AudioItem item = playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    final String uri = item.uri;
                    if (audioCacheService.hasItem(uri)) {
                        final CacheItem cacheItem = audioCacheService.get(uri);

                        if (cacheItem.downloaded) {
                            final boolean checkFileForPinned = networkAvailable
                                    && isCacheFileAvailable(cacheItem.fileName);
                            if (!checkFileForPinned) {
                                audioCacheService.setDownloadedFlag(uri, false);
                                changedPlaylist = true;
                            }
                        }
                        else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                            boolean checkFileForUnpinned = false;
                            if (networkAvailable) {
                                checkFileForUnpinned = isCacheFileAvailable(cacheItem.fileName);
                            }

                            if (checkFileForUnpinned) {
                                audioCacheService.setDownloadedFlag(uri, true);
                            }
                            else {
                                audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                            }

                            changedPlaylist = true;
                        }
                    }
                }
            }

            return changedPlaylist;
        }

        /**
         * Runs on the main thread. The list is redrawn only when the pass changed a record and the
         * task was not cancelled.
         */
        @Override
        protected void onPostExecute(Boolean changedPlaylist) {
            if (isCancelled()) {
                changedPlaylist = false;
            }

            if (changedPlaylist && recyclerView != null) {
                final RecyclerView.Adapter adapter;
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Reacts to cache service broadcasts. A status change redraws the list. Deleting a download
     * that belongs to this playlist shows a toast. Loading the shared cache file or this podcast's
     * own file starts a new sync and redraws. An error with a non-empty message is shown as a
     * toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            action = intent.getAction();

            if ("com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final RecyclerView.Adapter adapter;
                // recyclerView is set in onCreate, and this receiver is registered only between
                // onStart and onStop, so the field is set whenever a broadcast arrives.
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String key = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if (key != null && key.length() > 0 && playlist != null) {
                    playlist.indexOfUri(key);
                }
            }
            else if ("com.belrelia.audiobook.AudioCache.broadcast.DELETED".equals(action)) {
                final String key = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if (key != null && key.length() > 0 && playlist != null) {
                    // indexOfUri returns -1 for a uri outside this playlist, so deletions of other
                    // items stay silent.
                    final int iPlaylist = playlist.indexOfUri(key);
                    if (iPlaylist != -1) {
                        Toast.makeText(Podcast_1585029692_6245f59f19.this,
                                R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.belrelia.audiobook.AudioCache.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.belrelia.audiobook.extra.FILENAME");
                if (fileName != null) {
                    // cacheConnection and onStart merge the shared file into this podcast's file
                    // and then select this podcast's file. A load of either file can therefore
                    // change this list's records, so both names trigger a sync.
                    if (fileName.equals("audio_cache.dat")
                            || fileName.equals("Podcast_1585029692_6245f59f19_cache.dat")) {
                        // The field keeps only the newest task, and that is the one onStop
                        // cancels.
                        cacheSyncTask = new CacheSyncTask();
                        if (cacheSyncTask != null) {
                            cacheSyncTask.execute();
                        }

                        final RecyclerView.Adapter adapter;
                        adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            else if ("com.belrelia.audiobook.AudioCache.broadcast.CANCELLED".equals(action)) {
            }
            else if ("com.belrelia.audiobook.AudioCache.broadcast.ERROR".equals(action)) {
                final String errMsg
                        = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");
                if (errMsg != null && errMsg.length() > 0) {
                    Toast.makeText(Podcast_1585029692_6245f59f19.this, errMsg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Handles player broadcasts, but only while the player holds this activity's playlist. A state
     * change resizes the seek bar to the track duration and starts a cache sync so row statuses
     * follow the player. A position change moves the seek bar and the time label. An error message
     * goes to the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            action = intent.getAction();

            // Besides filtering out other playlists, this check guarantees that audioService and
            // playlist are non-null for the calls below.
            if (!isPlayingThisPlaylist()) {
                // Not our playlist
                return;
            }

            if ("com.belrelia.audiobook.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.belrelia.audiobook.extra.STATE");
                final int type = intent.getIntExtra(
                        "com.belrelia.audiobook.extra.PLAYER_TYPE", 0);
                if (seekBar != null) {
                    // Math.max turns a negative duration from the service into 0, so the seek bar
                    // never gets a negative maximum.
                    seekBar.setMax(Math.max(audioService.getDuration(), 0));
                }
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }
            }
            else if ("com.belrelia.audiobook.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position comes from the broadcast extra and defaults to 0; the same
                    // value sets the bar and, through TimeFormatter, the label text.
                    final int position
                            = intent.getIntExtra("com.belrelia.audiobook.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    // The time label is looked up once and then cached. Unlike trackTitleView and
                    // seekBar, onStop does not clear this field.
                    if (timeCurrentView == null) {
                        timeCurrentView = (TextView)findViewById(R.id.time_current);
                    }
                    if (timeCurrentView != null) {
                        timeCurrentView.setText(TimeFormatter.formatTime(position));
                    }
                }
            }
            else if ("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("com.belrelia.audiobook.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.belrelia.audiobook.broadcast.ERROR".equals(action)) {
                final String errorMessage
                        = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the ringtone service's success and error broadcasts. It is registered with the
     * local broadcast manager in onStart and removed in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver  {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            action = intent.getAction();
            if (RINGTONE_SET_ACTION.equals(action)) {
            }
            else if (SET_RINGTONE_ERROR_ACTION.equals(action)) {
            }
        }
    }

    /**
     * Takes results from the playlist manager service. LOADED and EXPANDED both adopt the
     * manager's current playlist, force repeat OFF, keep the current shuffle mode, sync with the
     * player and refresh the list. LOADED also saves the list, and EXPANDED stops the refresh
     * spinner. NOT_LOADED falls back to expanding from resources, and an ERROR_EXPANDING error
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            action = intent.getAction();
            if ("com.belrelia.audiobook.Podcast_1585029692_6245f59f19.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before playlist is replaced, so the player is compared against the old
                // list. A player with no playlist also counts as a match, so a fresh player is
                // handed the new list.
                final boolean isPlayingThisPlaylist
                        = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // getShuffleMode still reads the old playlist here, which carries the current
                // shuffle choice over to the loaded list.
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist
                        = Podcast_1585029692_6245f59f19_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncWithActivePlaylist returns without touching the player when the player
                    // holds a different playlist. In that case only the matching branch below, if
                    // taken, hands this list over.
                    syncWithActivePlaylist(playlist);

                    refreshAdapter();
                    // Only the LOADED path saves here. The EXPANDED path does not need to, because
                    // expandPlaylist asks the manager to save after expanding.
                    savePlaylist();

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                    }

                    // Rebuilds the options menu so the go-to-current-track entry reflects the new
                    // list.
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.belrelia.audiobook.Podcast_1585029692_6245f59f19.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved list could be loaded, so the manager is asked to rebuild it from the
                // resource arrays, which also starts the spinner.
                expandPlaylist();
            }
            else if ("com.belrelia.audiobook.Podcast_1585029692_6245f59f19.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same adoption as for LOADED, without the save, which the expand request already
                // covers.
                final boolean isPlayingThisPlaylist
                        = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist
                        = Podcast_1585029692_6245f59f19_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithActivePlaylist(playlist);

                    refreshAdapter();
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                    }

                    supportInvalidateOptionsMenu();
                }

                // The spinner stops whether or not a playlist came back, so a null result cannot
                // leave it running.
                stopRefreshAnimation();
            }
            else if ("com.belrelia.audiobook.Podcast_1585029692_6245f59f19.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            }
            else if ("com.belrelia.audiobook.Podcast_1585029692_6245f59f19.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                final String statusName;
                statusName = intent.getStringExtra("com.belrelia.audiobook.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant, so the manager must send exact enum names in this
                    // extra.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    // *********************************** INNER FIELDS *********************************

    private static ParentActivityChecker navigationChecker = new ParentActivityChecker();
    /**
     * When false, buildContextMenu offers neither download entry. The field is static, so its
     * value is shared by every instance of this activity.
     */
    private static boolean showDownloadOptions = true;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * The bound flags are set in the connection callbacks. The requested flags are set when
     * bindService is called, so onStart does not bind twice before a connection arrives. onStop
     * clears both pairs.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Newest cache sync task. Each sync start replaces it, and onStop cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the track resource arrays need the playlist manager to expand them. The list then
     * arrives by broadcast instead of being built in onCreate, and onStop and onRestart save and
     * resync it through the manager.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshAdapter or the audio connection starts track 0 if the player is idle, and
     * then resets it. onCreate sets it false.
     */
    private boolean refreshPending;
    private int lastRotation = -1;
    private boolean retainingInstance;
    private MenuItem refreshMenuItem;
    /**
     * The list on screen. After the audio connection finds the player holding the same playlist,
     * this refers to the player's own object, so index and state changes show up here directly.
     */
    private Playlist playlist;
    private int toolbarColor;
    private CacheSnapshot cacheAdapterTask;

    /**
     * Item whose info is being looked up. It is set from the context menu, kept across recreation
     * through the bundle, and cleared once info is shown or the lookup is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * Running lookup. Cancelling the progress dialog or destroying the activity cancels it with
     * cancel(true).
     */
    TrackInfoTask currentTrackTask;
    /**
     * True while the info dialog should show. onPrepareDialog fills the dialog only then, and OK
     * or cancel clears the flag.
     */
    boolean showingTrackInfo;
    /**
     * Compared with a live stream's uri in isNewErrorHtml, and saved and restored through the
     * bundle. It is volatile, so each read sees the latest write from any thread.
     */
    volatile String lastErrorHtml;
    private View trackInfoView;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    int trackInfoScrollY;
    private TextView trackTitleView;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * Ringtone request waiting on a permission or settings answer; -1 in both fields means none.
     * Dialog denials and cancels, the granted path in setRingtoneWithPermission, and
     * onRequestPermissionsResult all reset the pair.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Last status or error text, kept so the title view can be restored after recreation.
     */
    private String statusText;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast shared by setRepeatMode and setShuffleMode, so quick repeated toggles replace
     * its text instead of queueing new toasts.
     */
    private Toast toast = null;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    /**
     * Set in onCreate from AppUtils.getAccentColor while still -1, and passed to
     * AppUtils.getAppName for the share fallback text.
     */
    int themeIndex = -1;
    private int titleColor = -536870913;
    private int subtitleColor = -536870913;

    // ************************************ INNER FIELDS ********************************

    private boolean blinkVisible = false;
    /**
     * Feature switches. The ringtone, notification and alarm flags gate context groups 1 to 3 in
     * onContextItemSelected. shareInContextMenu gates both the share entry and its handler.
     * shareMenuEnabled decides whether the toolbar share item is kept.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareInContextMenu = true;
    private boolean shareMenuEnabled = true;

    /**
     * Created when the activity object is built, so posted work runs on that thread's looper.
     * showTrackInfo and onPrepareDialog post their dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is used once by
     * refreshAdapter or by the audio connection, whichever first has both a playlist and a player,
     * and then reset to -1.
     */
    private int autoPlayTrack = -1;

	// *********************************** INNER METHODS ********************************

    static PendingIntent buildPlayPendingIntent(final Context context,
                                                final Playlist playlist,
                                                final int trackIndex,
                                                final String title,
                                                final int requestCode) {
        // Flags 0 plus a caller-supplied request code: PendingIntents with different request codes
        // are kept apart, so each download-and-play request keeps its own track index and title.
        final int flags = 0;
        final Intent intent = buildPlayIntent(context, playlist, trackIndex, title);

        PendingIntent pendingIntent;
        pendingIntent = PendingIntent.getService(context, requestCode, intent, flags);

        return pendingIntent;
    }

    private String describeTrack(final AudioItem item) {
        // Builds share text: the title, then artist, album and date in parentheses, then the uri,
        // all wrapped in the listening_to string. For example, title "Ep 1", artist "Ann", album
        // "Vol 2", no date and uri "u" give "Ep 1 (Ann, Vol 2) u". A null item passes an empty
        // name to listening_to.
        String itemName = "";

        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                final String itemArtist = item.artist;
                final String itemAlbum = item.album;
                final String itemYear = item.date;

                final boolean needArtist = itemArtist != null && itemArtist.length() > 0;
                final boolean needAlbum = itemAlbum != null && itemAlbum.length() > 0;
                final boolean needYear = itemYear != null && itemYear.length() > 0;

                if (needArtist || needAlbum || needYear) {
                    itemTitle += " (";

                    if (needArtist) {
                        itemTitle += itemArtist;
                        if (needAlbum) {
                            itemTitle += ", " + itemAlbum;
                        }

                        if (needYear) {
                            // The non-empty date string is parsed with DateParser and printed by
                            // DateUtils as a date only, with month and weekday names abbreviated.
                            final Date showDate = DateParser.parse(itemYear);
                            itemTitle += ", "
                                    + (DateUtils.formatDateTime(Podcast_1585029692_6245f59f19.this,
                                    showDate.getTime(), DateUtils.FORMAT_SHOW_DATE
                                            | DateUtils.FORMAT_ABBREV_ALL));
                        }
                    }
                    else if (needAlbum) {
                        itemTitle += itemAlbum;
                        if (needYear) {
                            final Date showDate = DateParser.parse(itemYear);
                            itemTitle += ", "
                                    + (DateUtils.formatDateTime(Podcast_1585029692_6245f59f19.this,
                                    showDate.getTime(), DateUtils.FORMAT_SHOW_DATE
                                            | DateUtils.FORMAT_ABBREV_ALL));
                        }
                    }
                    else if (needYear) {
                        // With only a date, no comma comes before it, which gives "Ep 1 (date) u".
                        final Date showDate = DateParser.parse(itemYear);
                        itemTitle += (DateUtils.formatDateTime(Podcast_1585029692_6245f59f19.this,
                                showDate.getTime(), DateUtils.FORMAT_SHOW_DATE
                                        | DateUtils.FORMAT_ABBREV_ALL));
                    }

                    itemTitle += ")";
                }

                itemName = itemTitle;
                // The title is non-empty on this path, so a space always separates it from the
                // uri.
                if (itemName.length() > 0) {
                    itemName += " ";
                }

                itemName += item.uri;
            }
            else {
                // With no title the uri alone is used. With neither a title nor a uri the name
                // stays empty.
                final String itemUri = item.uri;
                if (itemUri != null && itemUri.length() > 0) {
                    itemName = item.uri;
                }
            }
        }

        final String listeningTo = getString(R.string.listening_to, itemName);
        return listeningTo;
    }

    private void setRingtoneWithPermission(final int permission, final int itemIndex) {
        // Records the request first, so the permission callbacks can finish it later.
        // setAsRingtone runs only once WRITE_EXTERNAL_STORAGE is granted.
        pendingRequestCode = permission;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, an explanation dialog comes first. Only its
            // OK button requests the permission; the other button or dismissing the dialog drops
            // the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog,
                                                final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code sent is the pending one of the three
                                        // REQUEST_ codes, which onRequestPermissionsResult maps
                                        // back to a ringtone type.
                                        ActivityCompat.requestPermissions(Podcast_1585029692_6245f59f19.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permission);
            }
        } else {
            // Already granted, so the action runs now. For example,
            // REQUEST_NOTIFICATION_PERMISSION with index 4 makes item 4 the notification sound.
            switch (permission) {
                case REQUEST_RINGTONE_PERMISSION:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_PERMISSION:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_PERMISSION:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // On this path the pending pair is cleared here. The request paths above leave it for
            // onRequestPermissionsResult.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load this podcast's saved JSON playlist, accepting it only up
     * to maxAgeMillis old. The answer arrives as a broadcast to PlaylistManagerReceiver: LOADED
     * adopts the list, and NOT_LOADED falls back to expansion.
     */
    private void refreshPlaylist(final long maxAgeMillis) {
        final Intent intent;
        intent = new Intent("com.belrelia.audiobook.Podcast_1585029692_6245f59f19.PlaylistManager.action.LOAD",
                null,
                Podcast_1585029692_6245f59f19.this,
                Podcast_1585029692_6245f59f19_PlaylistManager.class);
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME",
                "Podcast_1585029692_6245f59f19_playlist.json");
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /** The track info lookup has ended: no task runs for it any more. */
    void clearTrackInfoTask() {
        currentTrackTask = null;
    }

    /** The track info dialog is for no item that is still being looked up. */
    void clearTrackInfoItem() {
        pendingTrackItem = null;
    }

    /** The track info dialog opens scrolled to its top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Clears the lookup state at once, then posts the dialog work to handler. With no info, the
     * title is the item's title and the stream section is empty. With info, a non-empty song title
     * goes after a blank line, and the stream section lists online status, listener counts and
     * bitrate, one per line.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        clearTrackInfoTask();
        clearTrackInfoItem();

        if (handler != null) {
            handler.post(new Runnable() {
                             @Override
                             public void run() {
                                 removeDialog(DLG_GET_TRACK_INFO);
                                 String shoutcastInfo;
                                 // Reference comparison: only null or the exact object returned by
                                 // TrackInfo2.empty() counts as no info.
                                 if (info == null || info == TrackInfo2.empty()) {
                                     trackTitle = item.title;
                                     shoutcastInfo = "";
                                 }
                                 else {
                                     final String newLine = System.getProperty("line.separator");
                                     if (info.getSongTitle().length() > 0) {
                                         trackTitle = item.title + newLine + newLine + info.getSongTitle();
                                     }
                                     else {
                                         trackTitle = item.title;
                                     }
                                     // A status of 0 reads as offline; any other value reads as
                                     // online.
                                     shoutcastInfo = getString(info.status != 0
                                             ? R.string.metadata_status_online
                                             : R.string.metadata_status_offline)
                                             + newLine
                                             + getString(R.string.metadata_current_listeners,
                                             info.currentListeners,
                                             info.uniqueListeners) + newLine
                                             + getString(R.string.metadata_peak_listeners,
                                             info.peakListeners) + newLine
                                             + getString(R.string.metadata_max_listeners,
                                             info.maxListeners) + newLine
                                             + getString(R.string.metadata_bitrate,
                                             info.bitrate);
                                 }

                                 trackShoutcast = shoutcastInfo;

                                 // Artist, album and year are blanked, so onPrepareDialog hides
                                 // those sections and no values carry over from an earlier track.
                                 trackArtist = "";
                                 trackAlbum = "";
                                 trackYear = "";

                                 trackDescription = item.description;

                                 resetTrackInfoScroll();

                                 showingTrackInfo = true;
                                 showDialog(DLG_TRACK_INFO);
                                 isNewErrorHtml(item.uri);
                             }
                         }
            );
        }
    }

    /**
     * Applies the mode to the player and the playlist and stores its name under REPEAT_MODE in the
     * SoundBoardActivity preferences file. A non-empty message is shown through the shared toast.
     * commit writes synchronously on the calling thread.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        final SharedPreferences preferences
                = getSharedPreferences("com.belrelia.audiobook.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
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
     * Works like setRepeatMode but persists nothing. The mode lives only in the player and the
     * playlist, and getShuffleMode reads it back from them.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String msg) {
        if (audioService != null) {
            audioService.setShuffleMode(shuffleMode);
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument. Back or a
     * touch outside the dialog goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message,
                                      final DialogInterface.OnClickListener onClickListener,
                                      final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * True only for a non-empty name whose file exists at the path the cache service builds for
     * it. The result is false whenever the cache service is unbound.
     */
    private boolean isCacheFileAvailable(final String fileName) {
        final AudioCacheService cache = audioCacheService;
        return cache != null && fileName != null && fileName.length() > 0
                && new File(cache.getFilePath(fileName)).exists();
    }

    /**
     * True when the uri differs from the text kept in lastErrorHtml. A null uri always gives false.
     */
    private boolean isNewErrorHtml(final String uri) {
        final String thisHtml = uri;
        boolean changed = false;

        if (thisHtml != null) {
            // equals with a null lastErrorHtml returns false, so any non-null uri counts as new
            // until the field holds that same uri.
            changed = !thisHtml.equals(lastErrorHtml);
        }

        return changed;
    }

    /**
     * Reached only when canWriteSettings is false, which happens only from API 23 on. OK opens the
     * system write-settings screen for this package, and onActivityResult resumes under
     * REQUEST_SETTINGS. The other button or a cancel drops the request.
     */
    private void requestSettingsPermission(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog,
                                        final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri sends the user straight to this app's entry on
                                // the write-settings screen.
                                intent.setData(Uri.parse("package:com.belrelia.audiobook"));
                                startActivityForResult(intent, REQUEST_SETTINGS);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Hands the loaded playlist to the audio service, carrying over the
     * current track and playback state of the active playlist, and sizing
     * the seek bar to that track.
     */
    private void syncWithActivePlaylist(final Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            final Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                // If the player's list is a different object from this activity's list, the
                // current index is carried over only when the player's list is the same playlist
                // as the loaded one. A different playlist returns here and leaves the player
                // alone.
                if (!activePlaylist.isEqualTo(playlist)) {
                    if (!activePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }

                    // The player list's own index is trusted only when its item matches the
                    // player's current item. Otherwise that item is searched in the loaded list,
                    // first with indexOf and then by uri. For example, if the player's item has
                    // uri u and u sits at index 5 of the loaded list, index 5 is used.
                    int iCurrent = activePlaylist.getCurrentIndex();
                    if (iCurrent == -1
                            || !AudioItem.areSame(activePlaylist.getItem(iCurrent),
                            audioService.getCurrentItem())) {
                        final AudioItem currentItem;
                        currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            iCurrent = loadedPlaylist.indexOf(currentItem);
                            if (iCurrent == -1) {
                                iCurrent = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            iCurrent = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the loaded list's current index as
                    // it was.
                    if (loadedPlaylist.isValidIndex(iCurrent)) {
                        loadedPlaylist.setCurrentIndex(iCurrent);
                    }
                }

                // buildContextMenu reads playlist.state to choose the play, pause and stop
                // entries, so the loaded list takes the player's state.
                loadedPlaylist.state = audioService.getState();
                if (seekBar != null) {
                    seekBar.setMax(Math.max(audioService.getDuration(), 0));
                }
            }
            // This is also reached when the player has no playlist, so a fresh player takes the
            // loaded list.
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Keeps the text for onSaveInstanceState and writes it to the track title view. The view is
     * looked up once and cached until playTrack or onStop clears it.
     */
    private void setStatusText(final String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Moves the current index, then sends the player a play intent for that index. When the cache
     * has saved progress of 0 or more for the item, a seek position is added, so playback resumes
     * there. For example, progress 42000 adds SEEK_TO 42000, while -1 adds nothing.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        final PlaylistAdapter playlistAdapter;
        // The item comes from the adapter at the same index. With no adapter item or no player
        // nothing plays, although the playlist's index has already moved.
        playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();

        AudioItem item = null;
        if (playlistAdapter != null) {
            item = (AudioItem)playlistAdapter.getItem(trackIndex);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);

            Intent intent = null;
            intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());

            intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", trackIndex);

            if (audioCacheService != null) {
                final int pos = audioCacheService.getProgress(item.uri);
                if (pos >= 0) {
                    intent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", pos);
                }
            }

            startService(intent);

            // Dropping the cached view makes the next setStatusText look it up again.
            trackTitleView = null;

            // audioService keeps its last value after onServiceDisconnected, which clears only
            // serviceBound, so this binds again after a lost connection.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index
     * holds an item, that the item is not a live stream and, for the phone ringtone type, that the
     * device has telephony. The first failed check shows its toast. If all pass,
     * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsRingtone(final int itemIndex, final int settingsType) {
        AudioItem item;
        boolean externalStorageAvailable;

        externalStorageAvailable = isExternalStorageMounted();

        if (externalStorageAvailable) {
            item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        final String msg;
                        msg = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(settingsType));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                    else {
                        if (!hasTelephony() && settingsType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                        else {
                            final Intent intent;
                            intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.belrelia.audiobook.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.belrelia.audiobook.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.belrelia.audiobook.SetRingtoneService.RINGTONE_TYPE",
                                    settingsType);

                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            final String msg;
            msg = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(settingsType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names. Any other value throws
     * IllegalArgumentException, so callers must pass one of the three.
     */
    private String getRingtoneTypeName(int settingsType) {
        int typeResId;

        typeResId = R.string.ringtone;

        switch (settingsType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeResId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeResId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + settingsType);
        }

        return getString(typeResId);
    }

    /**
     * Playlist name used by both expanders: the activity name and a playlist label joined by a
     * slash.
     */
    private String getPlaylistRes() {
        return "Podcast_1585029692_6245f59f19" + "/" + "podcast_playlist_40";
    }

    /**
     * Builds a playlist with this podcast's name, source, modes and detail screen but without the
     * track arrays, and publishes it as the manager's current playlist. It then asks the manager
     * to fill it from the four resource arrays and save it to the JSON file. The result arrives as
     * PLAYLIST_EXPANDED, and the spinner runs until then or until an ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        final Intent intent;
        intent = new Intent("com.belrelia.audiobook.Podcast_1585029692_6245f59f19.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Podcast_1585029692_6245f59f19_PlaylistManager.class);

        final Playlist.PlaylistExpander expander;
        expander = new Playlist.PlaylistExpander(this);

        expander.name = getPlaylistRes();
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName = "com.belrelia.audiobook.Podcast_1585029692_6245f59f19_Episode";

        final Playlist infoPlaylist = expander.build();
        // Published before the intent is sent, so it is already in place when the manager handles
        // EXPAND.
        Podcast_1585029692_6245f59f19_PlaylistManager.setCurrentPlaylist(infoPlaylist);

        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILES_RES_ID",
        		 R.array.Podcast_1585029692_6245f59f19_track_files);

        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.TITLES_RES_ID",
        		            R.array.Podcast_1585029692_6245f59f19_track_titles);

        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        		       R.array.Podcast_1585029692_6245f59f19_track_descriptions);

        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        	        		   R.array.Podcast_1585029692_6245f59f19_track_types);

        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME",
                "Podcast_1585029692_6245f59f19_playlist.json");

        // Asks the manager to write the expanded list to the file, which is why the EXPANDED
        // handler does not save again.
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call; later calls swap in the current playlist and cache.
     * It then restores the scroll position and may start playback, with autoPlayTrack taking
     * precedence over refreshPending. For example, autoPlayTrack 2 with the player stopped plays
     * track 2, then sets autoPlayTrack to -1 and refreshPending to false.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        PlaylistAdapter adapter;

        if (recyclerView.getAdapter() == null) {
            // The activity is the click, long-click and context listener. The cache service may
            // still be null here, and cacheConnection supplies it to the adapter later.
            adapter = new PlaylistAdapter(this, this,
                    this, playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast_1585029692_6245f59f19);
            recyclerView.setAdapter(adapter);
        }
        else {
            adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCache(audioCacheService);
                }
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean isPlayingThisPlaylist;
                isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // A track starts only when the player is stopped, or is paused on a different
                // list, so an active session of this list is never restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Without a pending refresh this returns early and leaves refreshPending
                // unchanged.
                if (!refreshPending) {
                    return;
                }

                final boolean isPlayingThisPlaylist;
                isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(0);
                }
            }
            refreshPending = false;
        }
    }

    /**
     * The playlist's mode comes first, then the player's, and SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row that saveScrollPosition stored, or to row 0 when nothing was saved.
     */
    private void restoreScrollPosition() {
        int listIndex;
        listIndex = 0;

        final SharedPreferences preferences;
        preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            listIndex = preferences.getInt(LIST_INDEX_KEY, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, storing 0 when no row is fully visible (-1), plus the
     * playlist's state name and current index, all written with commit.
     */
    private void saveScrollPosition() {
        if (layoutManager == null) {
            return;
        }

        int listIndex;
        listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }

        final SharedPreferences preferences;
        SharedPreferences.Editor editor = null;

        preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            editor = preferences.edit();
        }

        if (editor != null) {
            editor.putInt(LIST_INDEX_KEY, listIndex);
            if (playlist != null) {
                editor.putString(PLAYER_STATE_KEY, playlist.state.name());
                editor.putInt(TRACK_KEY, playlist.getCurrentIndex());
            }
            editor.commit();
        }
    }

    /**
     * True only with a player whose playlist isSamePlaylist as this one. Callers also rely on it
     * to guarantee that audioService and playlist are non-null.
     */
    private boolean isPlayingThisPlaylist() {
        final boolean isPlayingThisPlaylist;
        isPlayingThisPlaylist = (audioService != null)
                && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist());

        return isPlayingThisPlaylist;
    }

    /**
     * Before API 23 no runtime grant is needed, so the result is true. From API 23 on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * True unless TelephonyManager reports PHONE_TYPE_NONE. A missing TelephonyManager also counts
     * as having telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony;
        hasTelephony = true;

        final TelephonyManager telephonyManager;
        telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            hasTelephony = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasTelephony;
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only, removed or unmounted storage gives false.
     */
    private static boolean isExternalStorageMounted() {
        final String state = Environment.getExternalStorageState();
        final boolean isMounted = Environment.MEDIA_MOUNTED.equals(state);
        return isMounted;
    }

    /**
     * Before the options menu exists there is no refresh item, so the request is remembered in
     * startProgressWhenReady and onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the remembered request, so a menu created after this call starts no spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void savePlaylist() {
        final Intent intent;
        intent = new Intent("com.belrelia.audiobook.Podcast_1585029692_6245f59f19.PlaylistManager.action.SAVE",
                null,
                this,
                Podcast_1585029692_6245f59f19_PlaylistManager.class);
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME",
                "Podcast_1585029692_6245f59f19_playlist.json");
        // The manager saves its current playlist, so this list is published before the SAVE intent
        // is sent.
        Podcast_1585029692_6245f59f19_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Play intent for AudioService carrying the track index, player type 2, the playlist id when
     * there is a playlist, the manager's action prefix, an optional title, and a PendingIntent
     * that loads this podcast's playlist file. Each call takes a new IdGenerator id for that
     * PendingIntent, so earlier ones are not overwritten.
     */
    private static Intent buildPlayIntent(final Context context,
                                          final Playlist playlist,
                                          final int trackIndex,
                                          final String title) {
        final Intent intent = new Intent("com.belrelia.audiobook.audio.action.PLAY",
                null,
                context,
                AudioService.class);

        intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.belrelia.audiobook.extra.PLAYLIST_ID", playlist.id);
        }

        intent.putExtra("com.belrelia.audiobook.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast_1585029692_6245f59f19_PlaylistManager.getActionPrefix());

        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.belrelia.audiobook.extra.TITLE", title);
        }

        final Intent playlistLoadIntent;
        playlistLoadIntent = Podcast_1585029692_6245f59f19_PlaylistManager.createLoadIntent(context,
                "Podcast_1585029692_6245f59f19_playlist.json");
        final PendingIntent pendingLoadIntent;
        pendingLoadIntent = PendingIntent.getService(context,
                IdGenerator.next(),
                playlistLoadIntent, 0);
        intent.putExtra("com.belrelia.audiobook.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

        return intent;
    }

    // *********************************** PUBLIC METHODS *******************************

    @Override
    public void openEpisode(final int episodeIndex) {
        // Negative indexes are ignored. The episode screen opens with CLEAR_TOP, so an existing
        // instance is brought forward instead of stacking a new one.
        if (episodeIndex < 0) {
            return;
        }

        final Intent intent = new Intent(this, Podcast_1585029692_6245f59f19_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", episodeIndex);

        // Published as the manager's current playlist before the episode screen starts.
        Podcast_1585029692_6245f59f19_PlaylistManager.setCurrentPlaylist(playlist);

        // AdLoader may show an interstitial first, and ActivityLauncher starts the episode intent.
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Menu group ids here are matched in onContextItemSelected: 11 download and play, 12 download,
     * 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, 6 track
     * info, and 4 share. The item id is always the episode index.
     */
    @Override
    public void buildContextMenu(final ContextMenu menu, final int episodeIndex) {
        int groupId;
        int itemId;

        // With no playlist or an invalid index nothing is added, and the menu stays empty.
        if (playlist != null) {
            if (playlist.isValidIndex(episodeIndex)) {
                final AudioItem item = playlist.getItem(episodeIndex);
                String itemName = null;
                if (item != null) {
                    itemName = item.title;
                    menu.setHeaderTitle(itemName);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // Every playback and download entry needs the cache service. Without it, only
                // track info and share appear.
                if (audioCacheService != null) {
                    boolean isDownloadAvailable;
                    boolean allowDownload;
                    boolean isPlayingThisPlaylist;
                    boolean isCurrentItem;

                    groupId = 1;
                    itemId = episodeIndex;

                    // Remote items not yet downloaded get the download, cancel, stream and control
                    // entries. Local files and downloaded items take the else branch with play,
                    // pause, stop, rewind and delete.
                    if (item != null && item.isRemote() && !item.isLocalFile()
                            && !audioCacheService.isDownloaded(item.uri)) {
                        allowDownload = false;
                        if (showDownloadOptions) {
                            String key = null;
                            key = item.uri;

                            allowDownload = true;
                            if (audioCacheService != null) {
                                final CacheItem.CacheStatus status = audioCacheService.getStatus(key);
                                // Download is withheld while the item is queued, downloading,
                                // downloaded or playing. Download-and-play is also withheld while
                                // streaming, so status STREAMING adds only Download.
                                if (status == CacheItem.CacheStatus.QUEUED
                                        || status == CacheItem.CacheStatus.DOWNLOADING
                                        || status == CacheItem.CacheStatus.DOWNLOADED
                                        || status == CacheItem.CacheStatus.PLAYING) {
                                    allowDownload = false;
                                }
                            }

                            if (allowDownload) {
                                if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                    menu.add(groupId + 10, itemId, 0,
                                            R.string.audio_context_menu_download_and_play);
                                }
                                menu.add(groupId + 11, itemId, 0,
                                        R.string.audio_context_menu_download);
                            }
                        }

                        String key = item.uri;

                        isDownloadAvailable = false;
                        if (audioCacheService != null) {
                            final CacheItem.CacheStatus status = audioCacheService.getStatus(key);
                            isDownloadAvailable = (status == CacheItem.CacheStatus.DOWNLOADING);
                        }

                        // Cancel appears only while a download is actually running.
                        if (isDownloadAvailable) {
                            menu.add(groupId + 12, itemId, 0,
                                    R.string.audio_context_menu_cancel_download);
                        }

                        key = item.uri;
                        allowDownload = true;
                        if (audioCacheService != null) {
                            final CacheItem.CacheStatus status = audioCacheService.getStatus(key);
                            // Stream is offered unless the item is already streaming, downloading,
                            // downloaded or playing.
                            if (status == CacheItem.CacheStatus.STREAMING
                                    || status == CacheItem.CacheStatus.DOWNLOADING
                                    || status == CacheItem.CacheStatus.DOWNLOADED
                                    || status == CacheItem.CacheStatus.PLAYING) {
                                allowDownload = false;
                            }
                        }

                        if (allowDownload) {
                            menu.add(groupId + 13, itemId, 0, R.string.audio_context_menu_stream);
                        }

                        isPlayingThisPlaylist = audioService != null
                                && playlist.isSamePlaylist(audioService.getPlaylist());
                        isCurrentItem = false;
                        if (isPlayingThisPlaylist) {
                            isCurrentItem = playlist.isCurrentIndex(episodeIndex);
                        }

                        // For this playlist's current item, Pause appears only while the player
                        // plays.
                        if (isPlayingThisPlaylist && isCurrentItem) {
                            allowDownload = audioService.isPlaying();
                            if (allowDownload) {
                                menu.add(groupId + 15, itemId, 0,
                                        R.string.audio_context_menu_pause);
                            }
                        }

                        // Stop appears while the current item is playing or paused, and Rewind
                        // when the player's position is above 0. Other items get Rewind when the
                        // cache holds progress above 0.
                        if (isPlayingThisPlaylist && isCurrentItem
                                && (audioService.isPlaying() || audioService.isPaused())) {
                            menu.add(groupId + 16, itemId, 0,
                                    R.string.audio_context_menu_stop);
                            if (audioService != null && audioService.getPosition() > 0) {
                                menu.add(groupId + 17, itemId, 0,
                                        R.string.audio_context_menu_rewind);
                            }
                        }
                        else if (audioCacheService.getProgress(item.uri) > 0) {
                            menu.add(groupId + 17, itemId, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                    else {
                        // Local or downloaded items: Play is offered unless this is the current
                        // item in the Playing state. Pause appears while Playing or Preparing, and
                        // Stop unless Stopped. Delete is offered only for downloaded items.
                        isPlayingThisPlaylist = audioService != null
                                && playlist.isSamePlaylist(audioService.getPlaylist());
                        isCurrentItem = isPlayingThisPlaylist && playlist.isCurrentIndex(episodeIndex);
                        final AudioService.PlaybackState state = playlist.state;

                        if (!isCurrentItem
                                || (state != AudioService.PlaybackState.Playing)) {
                            menu.add(groupId + 14, itemId, 0, R.string.audio_context_menu_play);
                        }

                        if (isCurrentItem) {
                            if (state == AudioService.PlaybackState.Playing
                                    || state == AudioService.PlaybackState.Preparing) {
                                menu.add(groupId + 15, itemId, 0,
                                        R.string.audio_context_menu_pause);
                            }
                            if (state != AudioService.PlaybackState.Stopped) {
                                menu.add(groupId + 16, itemId, 0,
                                        R.string.audio_context_menu_stop);
                            }
                            if (audioService != null && audioService.getPosition() > 0) {
                                menu.add(groupId + 17, itemId, 0,
                                        R.string.audio_context_menu_rewind);
                            }
                        }
                        else if (audioCacheService.getProgress(item.uri) > 0) {
                            menu.add(groupId + 17, itemId, 0,
                                    R.string.audio_context_menu_rewind);
                        }

                        if (item != null && audioCacheService.isDownloaded(item.uri)) {
                            menu.add(groupId + 18, itemId, 0,
                                    R.string.audio_context_menu_delete);
                        }
                    }
                }

                // Track info (group 6) is added for every valid index, and share (group 4, that is
                // 3 plus 1) is added when shareInContextMenu is set.
                groupId = 3;
                itemId = episodeIndex;
                menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
                if (shareInContextMenu) {
                    menu.add(groupId + 1, itemId, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1585029692_6245f59f19_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        final String[] parentNames;
        parentNames = getResources().getStringArray(R.array.activity_000_classes);
        return parentNames;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        final boolean reachable;
        reachable = navigationChecker.isReachable(this, "material");
        return reachable;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles only REQUEST_SETTINGS. If settings are now writable and a request is pending, the
     * ringtone flow resumes at the storage-permission step; otherwise the pending request is
     * dropped. The base class sees every result.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case REQUEST_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int viewId = view.getId();

            // Play hands this playlist to the player and plays its current index, or index 0
            // without a playlist. Unlike playTrack it sends no seek position and does not rebind.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    final Intent intent;
                    intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());

                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);

                    startService(intent);
                    final String event = getAnalyticsEventName();
                    final String label = getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    final Intent intent;
                    intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    final Intent intent;
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev) {
                // Previous and next go through the player only when it holds this list. Otherwise
                // they only move this list's current index and redraw, and nothing starts playing.
                if (isPlayingThisPlaylist()) {
                    final Intent intent;

                    intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();

                        final RecyclerView.Adapter adapter;
                        adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        final String msg;
                        msg = getString(R.string.error_no_playlist);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    final Intent intent;
                    intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        final RecyclerView.Adapter adapter;
                        adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        final String msg;
                        msg = getString(R.string.error_no_playlist);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as
                // on and is turned off.
                final Playlist.ShuffleMode shuffle = getShuffleMode();
                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    String message;
                    message = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
                }
                else {
                    String message;
                    message = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist it starts
                // from OFF, so the first tap sets ONE_TRACK.
                final Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (mode) {
                case OFF:
                    String message = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                    break;
                case ONE_TRACK:
                    message = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                    break;
                case ALL_TRACKS:
                    message = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, message);
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Dispatches by group id, with the item id as the episode index. An item id of -1 or an
     * unknown group goes to the base class. Every other case returns true, even when the action
     * could not run.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId != -1) {
            final int groupId = item.getGroupId();
            switch (groupId) {
            // Groups 1 to 3 set a ringtone, notification or alarm sound when enabled. With
            // write-settings access the storage-permission step runs; otherwise the user is first
            // sent to grant that access.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_RINGTONE_PERMISSION, itemId);
                    }
                    else {
                        requestSettingsPermission(REQUEST_RINGTONE_PERMISSION, itemId);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_NOTIFICATION_PERMISSION, itemId);
                    }
                    else {
                        requestSettingsPermission(REQUEST_NOTIFICATION_PERMISSION, itemId);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_ALARM_PERMISSION, itemId);
                    }
                    else {
                        requestSettingsPermission(REQUEST_ALARM_PERMISSION, itemId);
                    }
                }
                break;
            // Share text comes from describeTrack. An empty result falls back to the app name
            // inside listening_to.
            case 4:
                if (shareInContextMenu) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null) {
                            String itemTitle = describeTrack(audioItem);

                            if (itemTitle.length() == 0) {
                                String themeName;
                                themeName = AppUtils.getAppName(this, themeIndex);
                                itemTitle = getString(R.string.listening_to, themeName);
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, itemTitle);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Stores the item and shows the progress dialog; onPrepareDialog then starts the
            // lookup for it.
            case 6:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(DLG_GET_TRACK_INFO);
                    }
                }
                break;

            // Works only for remote items that are not live streams. A play PendingIntent with a
            // fresh request code goes with the download, either to the bound cache service or,
            // when it is unbound, in a DOWNLOAD intent with AUTOPLAY true.
            case 11: // Download and Play
                if (playlist != null) {
                    AudioItem audioItem;
                    audioItem = playlist.getItem(itemId);

                    if (audioItem != null) {
                        if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            PendingIntent pendingIntent;

                            int requestCode;
                            requestCode = IdGenerator.next();

                            pendingIntent = buildPlayPendingIntent(this, playlist,
                            		itemId, audioItem.title, requestCode);

                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                }
                                else {
                                    Intent cacheIntent;
                                    cacheIntent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    cacheIntent.putExtra("com.belrelia.audiobook.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY_INTENT", pendingIntent);

                                    startService(cacheIntent);
                                }
                                final String event = getAnalyticsEventName();
                                final String category = getActivityTitleForAnalytics();
                            }
                            else {
                                final String msg;
                                msg = getString(R.string.error_unable_to_start_audio_service);
                                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            // Plain download follows the same remote, non-live rule, with AUTOPLAY false when sent
            // by intent.
            case 12: // Download
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                final Intent cacheIntent = new Intent(
                                        "com.belrelia.audiobook.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.belrelia.audiobook.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", false);

                                startService(cacheIntent);
                            }
                            else {
                                audioCacheService.download(audioItem.uri, false);
                            }
                        }
                    }
                }
                break;
            case 13: // Cancel Download
                if (playlist != null && audioCacheService != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Group 14 (stream) and group 15 (play) both start the item through playTrack.
            case 14:
            case 15: { // Play
                playTrack(itemId);
                String s = getAnalyticsEventName();
                s = getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only when the index is this playlist's current item in the
            // player; for any other item they do nothing.
            case 16: // Pause
                if (audioService != null && playlist != null) {
                    boolean isPlayingThisTrack;

                    isPlayingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId);
                    if (isPlayingThisTrack) {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);

                        final Intent intent;
                        intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17: // Stop
                if (audioService != null && playlist != null) {
                    boolean isPlayingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId);
                    if (isPlayingThisTrack) {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);

                        final Intent intent;
                        intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Needs a player even for other items. The saved progress is reset to 0, and for the
            // current item the player also seeks to 0. The list is redrawn so the progress shown
            // changes.
            case 18: // Rewind/Restart
                if (audioService != null && playlist != null) {
                    boolean isPlayingThisTrack;
                    boolean doUpdate;

                    doUpdate = false;

                    isPlayingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId);
                    if (isPlayingThisTrack) {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        doUpdate = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        doUpdate = true;
                    }
                    if (doUpdate) {
                        final RecyclerView.Adapter adapter;
                        adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes through the bound cache service, or by a DELETE intent when it is unbound.
            // The DELETED broadcast later raises the toast.
            case 19: // Delete
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        String uri;
                        uri = audioItem.uri;
                        if (audioCacheService == null) {
                            final Intent cacheIntent = new Intent(
                                    "com.belrelia.audiobook.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.belrelia.audiobook.extra.FROM_URI", uri);

                            startService(cacheIntent);
                        }
                        else {
                            audioCacheService.deleteCache(uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }
        }
        else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the list and restores saved UI state, then gets the playlist in one of three ways.
     * It builds it from resource arrays that need no expansion, asks the manager for the saved
     * file when expansion is needed, or leaves it to a manager job already running, whose
     * broadcast delivers it.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1585029692_6245f59f19_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // A fixed size lets the RecyclerView skip measuring itself again when adapter contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = AppUtils.getAccentColor(this);
        }

        boolean savePlaylistInfo = false;
        // Everything read here was written by onSaveInstanceState; keys that are missing give
        // null, false or 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastErrorHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);

            // A surviving pendingTrackItem means a lookup was interrupted by recreation, and it
            // forces a fresh playlist load further down.
            if (pendingTrackItem != null) {
                savePlaylistInfo = true;
            }
            trackTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setStatusText(statusText);
            }

            startProgressWhenReady
                    = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction
                    = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable
                    = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }


        // Read only on first creation, so a rotation does not start the track again.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            final boolean instant;
            instant = intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // When the manager is not already loading or expanding, the resource arrays decide which
        // path is taken.
        if (!Podcast_1585029692_6245f59f19_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(
                    this, R.array.Podcast_1585029692_6245f59f19_track_types,
                    R.array.Podcast_1585029692_6245f59f19_track_files);
            // Arrays needing no expansion build the playlist right here with repeat OFF and the
            // current shuffle mode, and fill the adapter; no refresh action is offered.
            if (!this.playlistExpandable) {
                Playlist.PlaylistExpander expander;
                expander = new Playlist.PlaylistExpander(this);

                expander.name = getPlaylistRes();
                expander = expander.fromResources(this, R.array.Podcast_1585029692_6245f59f19_track_files,
                        R.array.Podcast_1585029692_6245f59f19_track_titles,
                        R.array.Podcast_1585029692_6245f59f19_track_descriptions,
                        R.array.Podcast_1585029692_6245f59f19_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.detailActivityClassName = "com.belrelia.audiobook.Podcast_1585029692_6245f59f19_Episode";

                playlist = expander.build();

                refreshAdapter();
            }
            else {
                // Expandable lists show the refresh action and are loaded from the saved file.
                this.needRefreshAction = true;

                long maxAge;
                // A saved file up to 86400000 ms (24 hours) old is accepted. Age 0 forces a fresh
                // load when the info dialog was open or a lookup was pending before recreation.
                maxAge = 86400000L;
                if (this.showingTrackInfo || savePlaylistInfo) {
                    maxAge = 0L;
                }

                refreshPlaylist(maxAge);
            }
        }
        else {
            // A manager job is running. On first creation the refresh action is shown only for
            // expandable arrays, and a running expansion starts the spinner, which becomes visible
            // once the menu exists.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast_1585029692_6245f59f19_track_types,
                        R.array.Podcast_1585029692_6245f59f19_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Podcast_1585029692_6245f59f19_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout layout;
        layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, layout);

        // Records the current display rotation.
        final Display defaultDisplay
                = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
    }

    /**
     * Builds each managed dialog once; the Activity keeps it, so content for each showing is
     * filled in onPrepareDialog. OK or back on the info dialog clears showingTrackInfo. Cancelling
     * the progress dialog cancels a running lookup and removes the dialog, so it is built fresh
     * next time.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;

        switch (id) {
        case DLG_TRACK_INFO:
            final LayoutInflater inflater;
            inflater = LayoutInflater.from(this);

            this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            };

            dialog = new AlertDialog.Builder(this)
                    .setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog,
                                            final int whichButton) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(onCancelListener)
                    .create();

            break;

        case DLG_GET_TRACK_INFO:
            ProgressDialog progress;

            progress = new ProgressDialog(this);
            dialog = progress;

            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);

            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    if (currentTrackTask != null) {
                        currentTrackTask.cancel(true);
                        currentTrackTask = null;
                        pendingTrackItem = null;
                        removeDialog(DLG_GET_TRACK_INFO);
                    }
                }
            });

            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * Keeps or removes the share and refresh items. A kept refresh item is stored so the spinner
     * can be shown on it, and a spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater;
        inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuEnabled) {
            final MenuItem menuItem;
            menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Loads the ad into the content ad layout again when the base class signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout layout;
        layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, layout);
    }

    /**
     * Cancels any running lookup and drops the pending item and the player reference. Unbinding
     * has already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (this.currentTrackTask != null) {
            this.currentTrackTask.cancel(true);
            this.currentTrackTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Each listed item reports handled, except the repeat items when there is no playlist, which
     * fall through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled;

        handled = false;

        switch (item.getItemId()) {
            // Opens the episode screen only when the player holds this list and it has a current
            // index, the same test onPrepareOptionsMenu uses to show the item. Otherwise a toast
            // says there is no current track.
            case R.id.goto_current_track:
                if (this.playlist != null && audioService != null) {
                    boolean isPlayingThisPlaylist;

                    isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    final int currentIndex = playlist.getCurrentIndex();
                    if (isPlayingThisPlaylist && currentIndex != -1) {
                        final Intent intent;
                        intent = new Intent(this, Podcast_1585029692_6245f59f19_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast_1585029692_6245f59f19_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        handled = true;
                    }
                }

                if (!handled) {
                    final String msg = getString(R.string.no_current_track);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;

            case R.id.preferences:
                final Intent prefsIntent;
                prefsIntent = new Intent(this, PodcastPreferences.class);
                startActivity(prefsIntent);
                handled = true;
                break;

            case R.id.refresh:
                // Saves the scroll position, then expands again from resources, which also starts
                // the spinner.
                saveScrollPosition();
                expandPlaylist();
                final String event = getAnalyticsEventName();
                final String category = getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    final Playlist.RepeatMode repeatMode;
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    final Playlist.RepeatMode repeatMode;
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    final Playlist.RepeatMode repeatMode;
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            // While the player is active, the share text is its now-playing text, unless that is
            // the no_track text, followed by the current uri. Otherwise the text comes from
            // describeTrack on this list's current item. An empty result falls back to the app
            // name.
            case R.id.share:
                String itemTitle = "";
                if (audioService != null && audioService.isActive()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null
                            && currentTitle.length() > 0
                            && !currentTitle.equals(getString(R.string.no_track))) {
                        itemTitle = getString(R.string.listening_to, currentTitle);
                    }

                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (itemTitle.length() > 0) {
                            itemTitle += " ";
                        }
                        itemTitle += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    final AudioItem currentItem;
                    currentItem = playlist.getCurrentItem();
                    itemTitle = describeTrack(currentItem);
                }

                if (itemTitle.length() == 0) {
                    String themeName;
                    themeName = AppUtils.getAppName(this, themeIndex);
                    itemTitle = getString(R.string.listening_to, themeName);
                }

                final Intent shareIntent;
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, itemTitle);

                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    final Intent intent;
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and playback preferences each time the screen leaves the foreground,
     * and clears retainingInstance.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * Runs before each showing of a managed dialog. For the info dialog it fills each section from
     * the track fields and hides the heading, divider and text of empty sections. For the progress
     * dialog it starts the right lookup for the pending item.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        TextView tv;

        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DLG_TRACK_INFO:
                // The info dialog is filled only while showingTrackInfo is set; otherwise its
                // views keep their previous content.
                if (!this.showingTrackInfo) {
                    break;
                }

                if (trackInfoView != null) {
                    tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        String title;
                        title = this.trackTitle;
                        // A null or empty title shows the track_has_no_title text.
                        if (title == null || title.length() == 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        tv.setText(title);
                    }

                    View vh;
                    View vl;

                    vh = trackInfoView.findViewById(R.id.artist_heading);
                    vl = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each section shows its heading, divider and text together, or hides all
                    // three with GONE so no empty gap is left.
                    if (this.trackArtist != null && this.trackArtist.length() > 0) {
                        if (vh != null) {
                            vh.setVisibility(View.VISIBLE);
                        }
                        if (vl != null) {
                            vl.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(this.trackArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (vh != null) {
                            vh.setVisibility(View.GONE);
                        }
                        if (vl != null) {
                            vl.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    vh = trackInfoView.findViewById(R.id.album_heading);
                    vl = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
                        if (vh != null) {
                            vh.setVisibility(View.VISIBLE);
                        }
                        if (vl != null) {
                            vl.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(this.trackAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (vh != null) {
                            vh.setVisibility(View.GONE);
                        }
                        if (vl != null) {
                            vl.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    vh = trackInfoView.findViewById(R.id.year_heading);
                    vl = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (this.trackYear != null && this.trackYear.length() > 0) {
                        if (vh != null) {
                            vh.setVisibility(View.VISIBLE);
                        }
                        if (vl != null) {
                            vl.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(this.trackYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (vh != null) {
                            vh.setVisibility(View.GONE);
                        }
                        if (vl != null) {
                            vl.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    vh = trackInfoView.findViewById(R.id.shoutcast_heading);
                    vl = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                        if (vh != null) {
                            vh.setVisibility(View.VISIBLE);
                        }
                        if (vl != null) {
                            vl.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(this.trackShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (vh != null) {
                            vh.setVisibility(View.GONE);
                        }
                        if (vl != null) {
                            vl.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    vh = trackInfoView.findViewById(R.id.description_heading);
                    vl = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (this.trackDescription != null && this.trackDescription.length() > 0) {
                        if (vh != null) {
                            vh.setVisibility(View.VISIBLE);
                        }
                        if (vl != null) {
                            vl.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            final ScrollView scroll;
                            tv.setText(this.trackDescription);
                            tv.setVisibility(View.VISIBLE);
                            // The scroll is restored only when a description is shown, and it is
                            // posted so it runs after layout has measured the text.
                            scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (vh != null) {
                            vh.setVisibility(View.GONE);
                        }
                        if (vl != null) {
                            vl.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                }
                break;
            // Each branch stores its task in currentTrackTask, so cancelling the progress dialog
            // can stop it.
            case DLG_GET_TRACK_INFO:
                // Without a pending item there is nothing to fetch, so the dialog removes itself and
                // the user is told the info could not be got. This is posted because it cannot run
                // while the dialog is being prepared.
                if (pendingTrackItem == null) {
                    if (handler != null) {
                        handler.post(new TrackInfoErrorTask(this));
                    }
                    break;
                }

                // Live streams query remote information by uri. Other items go through
                // AssetInfoTask when they are bundled assets and StreamInfoTask otherwise.
                if (pendingTrackItem.type.isLiveStream()) {
                    final AudioItem item;
                    final String url;

                    item = pendingTrackItem;
                    url = item.uri;
                    // Live stream metadata is fetched only for a uri different from the text kept in
                    // lastErrorHtml. A repeat shows the dialog with no stream information.
                    if (isNewErrorHtml(url)) {
                        pendingTrackItem = item;

                        final RemoteInfoTask downloader = new RemoteInfoTask(new TrackInfoDownloadListener(this, item));
                        currentTrackTask = downloader;
                        downloader.execute(url);
                    }
                    else {
                        showTrackInfo(pendingTrackItem, TrackInfo2.empty());
                    }
                }
                else {
                    final AudioItem item;
                    item = pendingTrackItem;

                    final TrackInfoCallback listener = new TrackInfoReadyCallback(this, item);

                    if (item.isAsset()) {
                        final AssetInfoTask fetcher;
                        fetcher = new AssetInfoTask(listener);
                        currentTrackTask = fetcher;
                        try {
                            final String filename;
                            filename = item.uri;

                            String assetSubfolder;
                            assetSubfolder = null;

                            if (playlist != null) {
                                assetSubfolder = playlist.folder;
                            }

                            String fn;
                            fn = filename;

                            // Assets sit under the playlist's folder when it has one; folder f and
                            // file a.mp3 open f/a.mp3.
                            if (assetSubfolder != null && !"".equals(assetSubfolder)) {
                                fn = assetSubfolder + "/" + filename;
                            }

                            // openFd throws IOException for a missing asset, and the catch below
                            // handles that.
                            final AssetFileDescriptor fd = getAssets().openFd(fn);
                            fetcher.execute(fd);
                        }
                        catch (final IOException e) {
                            // When the asset cannot be opened the lookup is abandoned and a
                            // TrackInfoFallbackTask for the item is posted.
                            e.printStackTrace();
                            currentTrackTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new TrackInfoFallbackTask(this, item));
                            }
                        }
                    }
                    else {
                        final StreamInfoTask loadTask;
                        loadTask = new StreamInfoTask(listener);
                        currentTrackTask = loadTask;
                        loadTask.execute(item.uri);
                    }
                }
                break;
        }
    }

    /**
     * Shows go-to-current-track only when the player holds this list and it has a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem menuItem;

        menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            boolean showGoTo = false;

            if (playlist != null && audioService != null) {
                boolean isPlayingThisPlaylist;

                isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                final int currentIndex = playlist.getCurrentIndex();
                if (isPlayingThisPlaylist && currentIndex != -1) {
                    showGoTo = true;
                }
            }
            menuItem.setVisible(showGoTo);
        }

        final boolean handled = super.onPrepareOptionsMenu(menu);

        return handled;
    }

    /**
     * A grant runs setAsRingtone with the pending index for the type that matches the request
     * code. A denial or an empty result does nothing. The pending pair is cleared afterwards in
     * every case, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           final String permissions[],
                                           final int[] results) {
        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSION:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_PERMISSION:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_PERMISSION:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * For expandable lists, coming back resyncs with the manager. After an expansion the list is
     * expanded again; after a save it is reloaded if the file is under 86400000 ms old. Other
     * statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdLoader.reset();

            PlaylistStatus status;
            status = Podcast_1585029692_6245f59f19_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                refreshPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Sets retainingInstance when the activity is kept across a configuration change; onPause
     * clears it again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate reads back. The info dialog's scroll offset is read from its
     * ScrollView only while the dialog shows; otherwise no offset is stored and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
             outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
        }

        outState.putString(LAST_BAD_7_HTML, this.lastErrorHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, this.showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            final View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackTitle);
        outState.putString(TRACK_INFO_ALBUM, trackAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackArtist);
        outState.putString(TRACK_INFO_YEAR, trackYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Binds both services, selects this podcast's cache file and registers the four receivers.
     * Each step is guarded, so a second onStart without an onStop between them neither binds nor
     * registers twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        // Load preferences
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Bind to AudioService
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent intent;
            intent = new Intent("com.belrelia.audiobook.audio.action.START", null,
		    Podcast_1585029692_6245f59f19.this, AudioService.class);
            intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
            // The player is only bound here, not started. playTrack starts it with startService.
            bindService (intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to AudioCacheService
        if (!cacheBound && !cacheBindRequested) {
            // The cache service is both started and bound with BIND_IMPORTANT, so it keeps running
            // after onStop unbinds.
            cacheBindRequested = true;

            Intent intent;
            intent = new Intent("com.belrelia.audiobook.AudioCache.action.START",
                   null, Podcast_1585029692_6245f59f19.this.getApplicationContext(),
                   AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && audioCacheService != null) {
            // Already bound from an earlier start, so the shared cache is merged and this
            // podcast's file selected again without waiting for a connection.
            audioCacheService.mergeAndDelete("audio_cache.dat");
            audioCacheService.selectCache(
                   "Podcast_1585029692_6245f59f19" + "_cache.dat");
        }

        // AudioCacheServiceReceiver
        if (cacheReceiver == null) {
            String[] cacheActions = {
                    "com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED",
                    "com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE",
                    "com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE",
                    "com.belrelia.audiobook.AudioCache.broadcast.DELETED",
                    "com.belrelia.audiobook.AudioCache.broadcast.LOADED",
                    "com.belrelia.audiobook.AudioCache.broadcast.CANCELLED",
                    "com.belrelia.audiobook.AudioCache.broadcast.ERROR"
            };
            IntentFilter cacheFilter = new IntentFilter("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED");
            // The filter is created with the first action, so the loop adds the others starting
            // from index 1.
            for (int i = 1; i < cacheActions.length; i++) {
                cacheFilter.addAction(cacheActions[i]);
            }
            // CATEGORY_DEFAULT is added to each filter; a broadcast that carries categories
            // matches only if the filter has every one of them.
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }

        // AudioServiceReceiver
        if (audioReceiver == null) {
            String[] audioActions = {
                    "com.belrelia.audiobook.broadcast.STATE_CHANGED",
                    "com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED",
                    "com.belrelia.audiobook.broadcast.POSITION_CHANGED",
                    "com.belrelia.audiobook.broadcast.TRACK_CHANGED",
                    "com.belrelia.audiobook.broadcast.ERROR"
            };
            IntentFilter audioFilter = new IntentFilter("com.belrelia.audiobook.broadcast.STATE_CHANGED");
            for (int i = 1; i < audioActions.length; i++) {
                audioFilter.addAction(audioActions[i]);
            }
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        // SetRingtoneReceiver
        if (ringtoneReceiver == null) {
            String[] ringtoneActions = {
                    RINGTONE_SET_ACTION,
                    SET_RINGTONE_ERROR_ACTION
            };
            IntentFilter ringtoneFilter = new IntentFilter(ringtoneActions[0]);
            for (int i = 1; i < ringtoneActions.length; i++) {
                ringtoneFilter.addAction(ringtoneActions[i]);
            }
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // PlaylistManagerReceiver
        if (playlistReceiver == null) {
            String[] playlistActions = {
                    "com.belrelia.audiobook.Podcast_1585029692_6245f59f19.PlaylistManager.broadcast.PLAYLIST_LOADED",
                    "com.belrelia.audiobook.Podcast_1585029692_6245f59f19.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
                    "com.belrelia.audiobook.Podcast_1585029692_6245f59f19.PlaylistManager.broadcast.PLAYLIST_SAVED",
                    "com.belrelia.audiobook.Podcast_1585029692_6245f59f19.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
                    "com.belrelia.audiobook.Podcast_1585029692_6245f59f19.PlaylistManager.broadcast.ERROR"
            };
            IntentFilter playlistFilter = new IntentFilter(playlistActions[0]);
            for (int i = 1; i < playlistActions.length; i++) {
                playlistFilter.addAction(playlistActions[i]);
            }
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
    }

    /**
     * Tears down in order. It saves the playlist, cancels the sync, unbinds the player, detaches
     * the cache from the adapter and requests a cache save, unbinds the cache, unregisters every
     * receiver and drops views that were looked up.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist unless the manager is busy with it
        if (this.playlistExpandable) {
            if (!Podcast_1585029692_6245f59f19_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Stop the cache sync task
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Release the audio service
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Detach the cache task from the adapter
        final PlaylistAdapter adapter;
        // The adapter's cache is cleared before the cache service is released.
        adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            final CacheSnapshot handle = null;
            adapter.setCache(handle);
        }
        // requestSave receives the service as it was before unbinding; this is null if the cache
        // never connected.
        AudioCacheService.requestSave(this, audioCacheService);

        // Unbind from the cache service
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        // Unregister the cache receiver
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Unregister the audio receiver
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Unregister the ringtone receiver
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister the playlist receiver
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views looked up on demand are dropped here; onStart looks the seek bar up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Keeps the swatch colour unless it is -1.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatch, final int pos) {
        if (swatch != -1) {
            toolbarColor = swatch;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The recycler id is required by onCreate; the seek bar, time, title and ad views looked up by
     * id are null-checked.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * On connect it stores the player and reconciles playlists. A player with an empty or missing
     * list takes this one. A player already holding the same playlist has its object adopted here,
     * so both share one list. Either way a sync runs and any pending auto-play or refresh starts.
     */
    private ServiceConnection audioConnection =  new ServiceConnection(){
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {
                final Playlist activePlaylist = audioService.getPlaylist();
                if (activePlaylist == null || activePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                }
                else if (playlist.isSamePlaylist(activePlaylist)) {
                    // Sharing the player's object means index and state changes made by the player
                    // appear in this list directly.
                    playlist = activePlaylist;
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                    final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(activePlaylist);
                    }
                    if (seekBar != null) {
                        seekBar.setMax(Math.max(audioService.getDuration(), 0));
                    }
                }

                // Started only when both a playlist and the player exist, so row statuses reflect
                // the player from the first pass.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }

                // Same priority as in refreshAdapter, but here the track starts without checking
                // whether the player is stopped.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared. audioService keeps its last value, and playTrack uses the
            // flag to rebind.
            serviceBound = false;
        }
    };

    /**
     * On connect it merges the shared cache into this podcast's file, selects that file and, when
     * the player holds this list, enables caching for it. It then gives the adapter the cache and
     * starts a sync. On disconnect the adapter's cache is detached.
     */
    private ServiceConnection cacheConnection =  new ServiceConnection(){
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;

            // The merge runs before selectCache here and in onStart.
            audioCacheService.mergeAndDelete("audio_cache.dat");
            audioCacheService.selectCache("Podcast_1585029692_6245f59f19" + "_cache.dat");

            // Caching is enabled only for a player holding this playlist.
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setCacheEnabled(true);
                }
            }

            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Only cacheBound is cleared, while audioCacheService keeps its last value.
            cacheBound = false;
            cacheAdapterTask = null;

            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot)null);
            }
        }
    };

    /**
     * Updates the time field to simulate blinking numbers.
     *
     */
    private class BlinkRunnable implements Runnable {

        /**
         * Each run flips the time label between visible and invisible. Without a time label it
         * does nothing and keeps the same phase.
         */
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    }

    /**
     * Timer that runs BlinkRunnable.
     */
    private BlinkTimer blinkTask
            = new BlinkTimer(new BlinkRunnable());

    /**
     * Updates the seek bar with the current position.
     * It will post a delayed action to call itself, if needed.
     *
     */
    private Runnable progressUpdater = new Runnable() {
        // Reads the player's position into the bar and label, and reschedules itself only while
        // the player is playing.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();

                    // A position of -1 still goes to setProgress, which the seek bar clamps to 0,
                    // and the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        if (timeCurrentView == null) {
                            timeCurrentView = (TextView)findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText(TimeFormatter.formatTime(position));
                        }
                    }
                    else {
                        seekBar.setProgress(position);
                        if (timeCurrentView == null) {
                            timeCurrentView = (TextView)findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText("0:00");
                        }
                    }

                    // Posts itself on the seek bar every 1000 ms while playing, so the loop stops
                    // once playback stops or onStop drops the seek bar.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

}
