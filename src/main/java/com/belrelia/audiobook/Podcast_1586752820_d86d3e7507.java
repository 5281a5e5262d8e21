/*
 * Shows a podcast's track list in a RecyclerView and drives playback and downloads for it, acting
 * as the go-between for three services and their local broadcasts. The activity obtains the
 * playlist in one of two ways: the playlist manager service loads or expands it and reports back
 * through PlaylistManagerReceiver, or onCreate builds it straight from resource arrays. The same
 * playlist object is then handed to the bound AudioService, so index, modes and state set on one
 * side are seen by the other. The bound AudioCacheService tracks download and playback status per
 * track URI, and CacheSyncTask reconciles that status with the files on storage and with the
 * player. onStart binds both services and registers the four receivers; onStop saves, cancels the
 * sync, unbinds and unregisters in the reverse direction. Context and options menus, permission
 * prompts for ringtones, and a two-stage track info dialog (progress, then details) sit on top of
 * this state.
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
 * Passes itself three times to the PlaylistAdapter constructor in refreshList, so row clicks, long
 * clicks and context menu requests from the list all come back to methods of this activity.
 */
public class Podcast_1586752820_d86d3e7507 extends AndromoActivity implements View.OnClickListener,
        ContextListener.EpisodeClickListener, ContextListener.ContextMenuBuilder, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterLongClickListener {
    // Whether the download options are offered in the track context menu
    private static boolean allowDownloadMenu = true;
    // Context menu group ids
    private static final int MENU_RINGTONE_START = 1;
    /**
     * Group ids are the only thing onContextItemSelected switches on, so the ringtone groups 1 to
     * 3, share 4, track info 6 and the download range 11 to 19 must not overlap.
     */
    private static final int MENU_SHARE_START = 4;
    /**
     * Download and playback groups are numbered from this base. buildContextMenu builds some of
     * them from MENU_DOWNLOAD_END instead, so both ranges must stay in step: END + 1 = 15 = START
     * + 4 (Play), END + 2 = 16 = START + 5 (Pause), END + 3 = 17 = START + 6 (Stop), END + 4 = 18
     * = START + 7 (Rewind), END + 5 = 19 = START + 8 (Delete).
     */
    private static final int MENU_DOWNLOAD_START = 11;
    private static final int MENU_DOWNLOAD_END = 14;
    /**
     * Handled before the switch in onContextItemSelected, so this group needs no case there.
     */
    private static final int MENU_SHOW_TRACK_INFO = 6;
    // Dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Showing this dialog id is what starts the info lookup, because onPrepareDialog launches a
     * task for pendingTrackItem each time the dialog is prepared.
     */
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    // Which context menu features are offered
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar with its
     * icon or removed from the menu.
     */
    private boolean shareMenuVisible = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when progress is requested before the refresh menu item exists; onCreateOptionsMenu
     * replays it once the item is found, and it is kept across recreation under
     * StartProgressWhenActionReady.
     */
    private boolean refreshProgressActive;
    /**
     * True only for an expandable playlist; when false, onCreateOptionsMenu removes the refresh
     * item and forgets refreshMenuItem.
     */
    private boolean needRefreshAction;
    private boolean retainingConfig;
    /**
     * After the audio service connects this can be the very object the service holds, so
     * setCurrentIndex, next, previous and mode changes made here are also seen by the player.
     */
    private Playlist playlist;
    /**
     * Read by refreshList and onServiceConnected, which start track 0 when it is set and then
     * reset it to false, so only one of them acts on it.
     */
    private boolean autoPlayPending;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Last text shown in the track title view; kept even if the view is missing, saved under
     * StatusText and shown again in onCreate.
     */
    private String statusText;
    private boolean blinkVisible = false;
    /**
     * Stays -1 until onCreate reads the default display's rotation.
     */
    private int rotation = -1;

    /**
     * Builds the share text "title (artist, album, date) uri" wrapped in the listening_to string.
     * Each part in parentheses is added only when non-empty, and separators appear only between
     * parts. Example: title "Ep 1", artist "Ann", album and date empty gives "Ep 1 (Ann) "
     * followed by the URI. With no title, only the URI is used; with neither, listening_to is
     * formatted with an empty argument.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.date;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            // The date string is parsed and formatted again with FORMAT_SHOW_DATE
                            // and abbreviations, so this part shows a short date rather than the
                            // raw text.
                            Date yearDate = DateParser.parse(year);
                            title = title + ", " + DateUtils.formatDateTime(this, yearDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        // The album follows "(" directly, with no leading comma, because no artist
                        // came before it.
                        title = title + album;
                        if (hasYear) {
                            Date yearDate = DateParser.parse(year);
                            title = title + ", " + DateUtils.formatDateTime(this, yearDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        // Only the date is present here: hasArtist and hasAlbum are both false,
                        // yet the outer test passed.
                        Date yearDate = DateParser.parse(year);
                        title = title + DateUtils.formatDateTime(this, yearDate.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title = title + ")";
                }
                if (title.length() > 0) {
                    title = title + " ";
                }
                // The track URI always ends the titled message, after a single space.
                nowPlaying = title + item.uri;
            } else {
                // Without a title the URI alone is used; if it is empty too, nowPlaying stays "".
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        String message = getString(R.string.listening_to, nowPlaying);
        return message;
    }

    /**
     * Reacts to the playlist manager service. LOADED and EXPANDED adopt the manager's current
     * playlist, NOT_LOADED falls back to rebuilding it from resources, and an expansion error
     * stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belrelia.audiobook.Podcast_1586752820_d86d3e7507.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True when the service holds no playlist or holds this same playlist, so the
                // fresh copy may replace it without taking over playback of some other list.
                boolean wasPlaying = (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist)));
                // The loaded list's own modes are overwritten: repeat is reset to OFF and shuffle
                // is carried over from the current list, or the service, or SEQUENTIAL.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayMode();
                Playlist newList = Podcast_1586752820_d86d3e7507_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Runs before the list is shown so the service's current index and playback
                    // state are first copied into the new object.
                    updateServicePlaylist(playlist);
                    refreshList();
                    // Make sure the playlist is saved
                    savePlaylist();
                    // Assigning the playlist again here also turns caching on, which
                    // updateServicePlaylist does not do.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.belrelia.audiobook.Podcast_1586752820_d86d3e7507.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so an EXPAND request rebuilds it from the
                // resource arrays and starts the refresh spinner.
                expandPlaylist();
            } else if ("com.belrelia.audiobook.Podcast_1586752820_d86d3e7507.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for PLAYLIST_LOADED, but no separate save is sent, because
                // expandPlaylist already asked the manager with SAVE_AFTER_EXPANDING. The spinner
                // is stopped even when no playlist came back.
                boolean wasPlaying = (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayMode();
                Playlist newList = Podcast_1586752820_d86d3e7507_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshProgress();
            } else if ("com.belrelia.audiobook.Podcast_1586752820_d86d3e7507.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved
            } else if ("com.belrelia.audiobook.Podcast_1586752820_d86d3e7507.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.belrelia.audiobook.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        // Only an expansion failure needs UI work, which is stopping the spinner
                        // that expandPlaylist started; other statuses are ignored.
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands a newly loaded playlist to the audio service, keeping the service's current track and state
    // and setting the seek bar to the track's length
    private void updateServicePlaylist(Playlist newPlaylist) {
        // With no bound service or no new list there is nothing to hand over, and the service is
        // left untouched.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // If the service already holds the object shown here, the index is shared and
                // needs no repair. Otherwise the new list must be the same playlist as the
                // service's, or the method returns and the service keeps playing its other list.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when it points at the item actually
                    // playing. Otherwise the playing item is looked up in the new list, first with
                    // indexOf and then by URI. Example: the service says index 3 but its current
                    // item sits at 5 in the reloaded list, so 5 is used.
                    int newIndex = servicePlaylist.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newIndex = newPlaylist.indexOf(currentItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            // With no current item the index becomes -1, and it is applied only if
                            // isValidIndex accepts it.
                            newIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // Preserve playlist state set by audio service
                newPlaylist.state = audioService.getState();
                if (seekBar != null) {
                    // Clamped at 0 so a negative duration from the service never becomes the seek
                    // bar maximum.
                    seekBar.setMax(Math.max(audioService.getDuration(), 0));
                }
            }
            // Reached when the service had no playlist as well as after the index repair; from
            // here on the service plays the new object.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Updates the list when the audio cache service reports changes.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A status change only needs a redraw, because the adapter reads per-track status from
            // the cache service it was given in refreshList or on connect.
            if ("com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                       "com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            } else if ("com.belrelia.audiobook.AudioCache.broadcast.DELETED".equals(action)) {
                // The toast appears only when the deleted URI belongs to this playlist.
                String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        if (playlist.indexOfUri(fromUri) != -1) {
                            Toast.makeText(Podcast_1586752820_d86d3e7507.this,
                                    R.string.downloaded_file_deleted,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.belrelia.audiobook.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.belrelia.audiobook.extra.FILENAME");
                // Accepts both the file passed to mergeAndDelete and the one passed to selectCache
                // in onServiceConnected; when either finishes loading, statuses are synced again
                // and rows redrawn.
                if (filename != null && (filename.equals("audio_cache.dat")
                        || filename.equals("Podcast_1586752820_d86d3e7507_cache.dat"))) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.belrelia.audiobook.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Nothing to do when a download is cancelled
            } else if ("com.belrelia.audiobook.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    // Only a non-empty error message is shown; otherwise the broadcast is dropped.
                    Toast.makeText(Podcast_1586752820_d86d3e7507.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Reconciles the cache status of the playlist's tracks with the files on storage and the
     * state of the audio service.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Replaces cacheSyncTask with a fresh task on each call; onStop cancels whichever task is
     * latest. It is called on cache connect, audio connect, the cache LOADED broadcast and the
     * audio STATE_CHANGED broadcast.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute(new Void[0]);
        }
    }

    /**
     * Resolves the cache file name to a path through the bound cache service and checks that the
     * file exists. Returns false for a null or empty name or with no service bound.
     */
    private boolean fileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Takes the service as a parameter so the background sync can keep using the reference it
     * captured, even after onStop clears the audioCacheService field.
     */
    private static boolean fileExists(AudioCacheService service, String fileName) {
        return service != null && fileName != null && fileName.length() > 0
                && new File(service.getFilePath(fileName)).exists();
    }

    /**
     * Raw AsyncTask whose result is a boxed Boolean telling onPostExecute whether any cache entry
     * changed.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;
            // Captured once, because onStop sets audioCacheService to null on the main thread
            // while this loop may still be running.
            final AudioCacheService syncCache = audioCacheService;
            if (playlist != null && syncCache != null) {
                // Both storage checks are made once per sync and apply to every track in the loop.
                boolean isCacheEnabled = StorageChecker.isExternalStorageAvailable();
                boolean isDownloadEnabled = StorageChecker.isDownloadAllowed();
                if (audioService != null) {
                    // Only when the service is playing this list can a track be marked PLAYING,
                    // STREAMING or PAUSED. AudioItem.empty() makes isCurrent false for every item
                    // otherwise.
                    boolean isPlayingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem current = isPlayingThisList ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    // The loop stops early once the task is cancelled, which onStop does with
                    // interruption allowed.
                    for (int counter = 0; counter < size && !isCancelled(); counter++) {
                        AudioItem item = playlist.getItem(counter);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            // Only tracks the cache already knows about are reconciled here; the
                            // PLAYING, STREAMING or PAUSED mark below is applied whether or not
                            // the cache knew the track.
                            if (syncCache.hasItem(fromUri)) {
                                CacheItem cacheItem = syncCache.get(fromUri);
                                // Repairs in both directions. A downloaded flag whose file is
                                // gone, or whose storage is unavailable, is cleared. A DOWNLOADED
                                // status without the flag gets the flag back if the file exists,
                                // or drops to NONE otherwise. Example: a file deleted outside the
                                // app turns the flag false and sets changed.
                                if (cacheItem.downloaded) {
                                    if (!(isCacheEnabled && fileExists(syncCache, cacheItem.fileName))) {
                                        syncCache.setDownloadedFlag(fromUri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        if (isCacheEnabled && fileExists(syncCache, cacheItem.fileName)) {
                                            syncCache.setDownloadedFlag(fromUri, true);
                                        } else {
                                            syncCache.setStatus(fromUri, CacheItem.CacheStatus.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                // A QUEUED track resumes downloading when downloads are allowed,
                                // but only if it is remote and not a live stream. A PLAYING or
                                // STREAMING mark on anything other than this list's current track
                                // is reset to STOPPED.
                                if (isDownloadEnabled && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        syncCache.download(item.uri, false);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING)
                                        && (!isPlayingThisList || !isCurrent)) {
                                    syncCache.setStatus(fromUri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other player state,
                            // continue leaves the status as set above and changed untouched.
                            if (isPlayingThisList && isCurrent) {
                                CacheItem.CacheStatus cacheStatus;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheStatus = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        cacheStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheStatus = CacheItem.CacheStatus.PAUSED;
                                } else {
                                    continue;
                                }
                                syncCache.setStatus(fromUri, cacheStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the downloaded flags are reconciled; playback
                    // marks are left as they are.
                    int size = playlist.size();
                    for (int counter = 0; counter < size && !isCancelled(); counter++) {
                        AudioItem item = playlist.getItem(counter);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (syncCache.hasItem(fromUri)) {
                                CacheItem cacheItem = syncCache.get(fromUri);
                                if (cacheItem.downloaded) {
                                    if (!(isCacheEnabled && fileExists(syncCache, cacheItem.fileName))) {
                                        syncCache.setDownloadedFlag(fromUri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        if (isCacheEnabled && fileExists(syncCache, cacheItem.fileName)) {
                                            syncCache.setDownloadedFlag(fromUri, true);
                                        } else {
                                            syncCache.setStatus(fromUri, CacheItem.CacheStatus.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService cacheService = audioCacheService;
            }
            // Autoboxed into the Boolean that onPostExecute unboxes.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object param) {
            Boolean changed = (Boolean)param;
            // If it wasn't cancelled and the cache changed, refresh the list to show the changes.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // For player UI
    private AudioService audioService;
    /**
     * Registered once in onStart and unregistered in onStop; set back to null so the next onStart
     * registers a fresh receiver.
     */
    private AudioServiceReceiver audioReceiver;
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared together with serviceBound in onStop, so onStart
     * asks to bind at most once per start.
     */
    private boolean serviceBindRequested = false;
    /**
     * Connecting adopts the service's playlist when it isSamePlaylist as the one shown, so both
     * share one object. If the service holds none, or an empty one, it is given this screen's list
     * instead.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder exposes the service through serviceRef; if get() yields null, the check
            // below skips all playlist work.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // If playlist is ready, send it to the service.
            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist != null && newPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(newPlaylist)) {
                        playlist = newPlaylist;
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        // The adapter is pointed at the service's object so its rows follow index
                        // changes made by the player.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                        if (seekBar != null) {
                            seekBar.setMax(Math.max(audioService.getDuration(), 0));
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                }

                // Update track states on every connect
                startCacheSync();

                // A track index from the launching intent takes precedence over the plain
                // auto-play request. Both are cleared here so refreshList will not start playback
                // a second time. Unlike refreshList, this path does not check whether the service
                // is already playing.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Rebuilds the options menu so the visibility of goto_current_track reflects the newly
            // connected service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    // For cache service
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // onStart calls startService before binding, so the cache service keeps running after
            // onStop unbinds.
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // mergeAndDelete runs on the shared file first and selectCache then picks this
            // activity's own file; onStart repeats the same pair when the service is already
            // bound.
            audioCacheService.mergeAndDelete("audio_cache.dat");
            audioCacheService.selectCache("Podcast_1586752820_d86d3e7507_cache.dat");

            // Caching for playback is switched on only when the service is playing this very
            // playlist.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setCacheEnabled(true);
            }

            // recyclerView is assigned in onCreate, before onStart binds, so it is set whenever
            // this callback runs.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }

            // Make sure any downloaded files still exist
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The adapter's cache is cleared so rows stop reading from a service that has gone
            // away.
            activeLoadTask = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };
    private CacheSnapshot activeLoadTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarColorValue;
    /**
     * Holds request code 1, 2 or 3 of a ringtone action waiting on a permission, paired with
     * pendingTrackIndex; both go back to -1 once the request is granted, refused or dismissed.
     */
    private int pendingRingtoneType = -1;
    /**
     * These three values serve both as permission request codes and as the type argument of
     * requestStoragePermissionForRingtone, which maps them to RingtoneManager types.
     */
    protected static final int RC_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    protected static final int RC_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    protected static final int RC_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * Activity request code for the system write-settings screen; it is kept apart from the 1 to 3
     * permission codes so onActivityResult can tell them apart.
     */
    protected static final int RC_WRITE_SETTINGS = 50;
    private PlayerType playerMode = PlayerType.STREAM;
    private Toast toast = null;
    private int lastPositionMs = -536870913;
    private int lastDurationMs = -536870913;
    /**
     * Track index from the AutoPlayTrack extra of the launching intent, read only on a fresh
     * start; -1 means nothing to auto-play.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread.
     */
    private final Handler mainHandler = new Handler();
    // Toggles the current time view on each tick
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Wraps buildPlayIntent in a service PendingIntent for the cache service, which receives it on
     * download-and-play. Callers pass a fresh IdGenerator id as requestCode, so the new pending
     * intent does not match and replace an earlier one that differs only in its extras.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int index, String name, int requestCode) {
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, index, name), 0);
    }

    /**
     * Packs everything the audio service needs to play without this activity: track index, player
     * type, playlist id, the manager's action prefix, an optional title, and a nested
     * PendingIntent that loads this activity's playlist JSON through the manager.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String name) {
        Intent intent = new Intent("com.belrelia.audiobook.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", index);
        intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.belrelia.audiobook.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.belrelia.audiobook.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast_1586752820_d86d3e7507_PlaylistManager.getActionPrefix());
        if (name != null && !name.isEmpty()) {
            intent.putExtra("com.belrelia.audiobook.extra.TITLE", name);
        }
        Intent plIntent = Podcast_1586752820_d86d3e7507_PlaylistManager.createLoadIntent(context,
                "Podcast_1586752820_d86d3e7507_playlist.json");
        intent.putExtra("com.belrelia.audiobook.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, IdGenerator.next(), plIntent, 0));
        return intent;
    }

    /**
     * Stores type and index first, because with no permission the answer comes later through
     * onRequestPermissionsResult, which reads them back. With the permission already held it acts
     * at once: 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM, and the
     * pending pair is then reset.
     */
    private void requestStoragePermissionForRingtone(final int type, final int index) {
        pendingRingtoneType = type;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user, then try again to request the permission.
                showPermissionDialog(getString(
                        R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast_1586752820_d86d3e7507.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel, or any other button, abandons the pending
                                        // ringtone action.
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog without pressing a button also abandons
                                // the action.
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case RC_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setRingtoneOfType(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case RC_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                    setRingtoneOfType(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case RC_WRITE_EXTERNAL_STORAGE_ALARM:
                    setRingtoneOfType(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Receives the results of the ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belrelia.audiobook.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.belrelia.audiobook.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Asks the manager service to load this activity's playlist JSON; PlaylistManagerReceiver
     * handles the LOADED or NOT_LOADED outcome. onCreate passes 86400000 ms (one day) or 0, and
     * onRestart passes the one-day value.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.belrelia.audiobook.Podcast_1586752820_d86d3e7507.PlaylistManager.action.LOAD", null, this,
                Podcast_1586752820_d86d3e7507_PlaylistManager.class);
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", "Podcast_1586752820_d86d3e7507_playlist.json");

        // How long to use the cached list before consulting the file for updates.
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The track info dialog's content is filled by applyTrackInfo and saved and restored across
     * recreation, so the dialog can be redrawn with the same text and scroll offset.
     */
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    /**
     * True while the info dialog is up; onPrepareDialog fills the fields only when it is set, and
     * OK or cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched. It is set before the progress dialog is shown and
     * cleared when a result arrives, when the fetch fails or is cancelled, or in onDestroy.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch; it is cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Saved under LastBad7Html and compared with a live stream's URI by isNewHtml.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays call for expansion through the manager. It decides whether
     * onCreate loads through the manager, onRestart reloads and onStop saves, or whether the list
     * is built directly from resources.
     */
    private boolean playlistExpandable;

    /**
     * True for a non-null value that differs from lastBadHtml; a live stream whose URI equals
     * lastBadHtml skips the remote query.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * trackTitleView is looked up lazily because onStop and playTrack clear it to force a fresh
     * lookup.
     */
    private void showTrackTitle(String message) {
        statusText = message;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    /**
     * A single listener serves both buttons, and callers tell them apart by the whichButton value.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * From API 23 on, the write-settings grant can only be given on a system screen. Its return is
     * seen in onActivityResult under RC_WRITE_SETTINGS, which then continues to the storage
     * permission with the stored type and index.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingRingtoneType = type;
        pendingTrackIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI opens that screen for this app rather than the
                                // general list.
                                intent.setData(Uri.parse("package:com.belrelia.audiobook"));
                                startActivityForResult(intent, RC_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Applies the mode to the service and the shown list, then stores its enum name under
     * REPEAT_MODE in the SoundBoardActivity preferences file. A null or empty toastTitle, as the
     * options menu passes, skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastTitle) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Save repeat mode setting
        SharedPreferences prefs = getSharedPreferences(
                "com.belrelia.audiobook.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously on the calling thread.
                editor.commit();
            }
        }
        if (toastTitle != null && toastTitle.length() > 0) {
            if (toastTitle != null && toastTitle.length() > 0) {
                // One Toast is created lazily and reused, so quick repeated taps replace its text
                // instead of queueing new toasts.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastTitle);
                    toast.show();
                }
            }
        }
    }

    /**
     * Unlike setRepeatMode, the shuffle mode is not written to preferences; it lives only in the
     * service and the playlist.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastTitle) {
        if (audioService != null) {
            audioService.setShuffleMode(shuffleMode);
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        if (toastTitle != null && toastTitle.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastTitle);
                toast.show();
            }
        }
    }

    /**
     * Checks run in this order: storage mounted, playlist present, valid index with an item, not a
     * live stream, and telephony present for the ringtone type only. Each failure shows its own
     * toast. On success the item, the playlist folder and the RingtoneManager type go to
     * SetRingtoneService.
     */
    private void setRingtoneOfType(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isTelephonyAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.belrelia.audiobook.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.belrelia.audiobook.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.belrelia.audiobook.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names and throws for any other value, for
     * example -1.
     */
    private String getRingtoneTypeName(int type) {
        int stringId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    /**
     * Evaluates to "podcast_event".
     */
    static private String analyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Seeds the manager's current playlist with a builder set up like onCreate's (name, MANUAL
     * source, current shuffle, repeat OFF, episode detail class), then sends EXPAND with the four
     * resource array ids and the file name. SAVE_AFTER_EXPANDING asks for the result to be written
     * out. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.belrelia.audiobook.Podcast_1586752820_d86d3e7507.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Podcast_1586752820_d86d3e7507_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Podcast_1586752820_d86d3e7507/podcast_playlist_11";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getPlayMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName = "com.belrelia.audiobook.Podcast_1586752820_d86d3e7507_Episode";
        Podcast_1586752820_d86d3e7507_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1586752820_d86d3e7507_track_files);
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1586752820_d86d3e7507_track_titles);
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1586752820_d86d3e7507_track_descriptions);
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1586752820_d86d3e7507_track_types);
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", "Podcast_1586752820_d86d3e7507_playlist.json");
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use and later only swaps in the current playlist and cache,
     * then scrolls to the saved position.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this, this, this,
                    playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast_1586752820_d86d3e7507);
            recyclerView.setAdapter(adapter);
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

        // If there is an index to start playing, do that here
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Prefers the shown list's shuffle mode, then the service's, and falls back to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlayMode() {
        Playlist.ShuffleMode playMode = null;
        if (playMode == null) {
            if (playlist != null) {
                playMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playMode = audioService.getShuffleMode();
            } else {
                playMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playMode;
    }

    // Save/restore list position between restarts in this Activity
    private void restoreListPosition() {
        // Reads the listIndex stored by saveListPosition in this activity's own preferences; 0
        // when nothing was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Returns -1 when no row is fully visible, which is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // state is assumed non-null whenever a playlist exists.
                        editor.putString("playerState", playlist.state.name());
                        // Stores the current index next to the state name; -1 is stored as is when
                        // no track is current.
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both services' sides exist and the service's list isSamePlaylist as the one
     * shown.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private int themeColor = -1;

    /**
     * Before API 23 there is no runtime write-settings grant, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A missing TelephonyManager counts as telephony present. PHONE_TYPE_NONE counts as absent,
     * which setRingtoneOfType uses to refuse only the ringtone type.
     */
    private boolean isTelephonyAvailable() {
        boolean result = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            result = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * If the menu item does not exist yet, the request is parked in refreshProgressActive for
     * onCreateOptionsMenu to replay; once shown, the flag is cleared.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressActive = false;
        } else {
            refreshProgressActive = true;
        }
    }

    /**
     * Always clears the parked request as well, so a later menu rebuild does not restart the
     * spinner.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressActive = false;
    }

    /**
     * Returning from the write-settings screen, canWriteSettings is checked directly and
     * resultCode is not consulted. If writing is now allowed and an action is pending, it
     * continues to the storage permission step; otherwise the pending action is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionForRingtone(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Index of the track a pending ringtone action applies to; -1 when none.
     */
    private int pendingTrackIndex = -1;

    /**
     * Codes 1 to 3 come from requestStoragePermissionForRingtone. On a grant, setRingtoneOfType
     * runs for the remembered index. The pending pair is reset for every outcome, including codes
     * passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RC_WRITE_EXTERNAL_STORAGE_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case RC_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case RC_WRITE_EXTERNAL_STORAGE_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player control buttons. Play hands this list to the service and plays its
     * current index, or 0 with no list. Pause and stop go straight to the service. Previous and
     * next go through the service when it plays this list; otherwise only this list's index moves
     * and the rows are redrawn.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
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
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, so any mode other than
                // SEQUENTIAL switches to SEQUENTIAL.
                if (getPlayMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist
                // it starts from OFF.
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
    }

    /**
     * The list goes to the manager through its current-playlist slot rather than in the intent,
     * whose extras carry only the file name, so the slot is set before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.belrelia.audiobook.Podcast_1586752820_d86d3e7507.PlaylistManager.action.SAVE", null, this,
                Podcast_1586752820_d86d3e7507_PlaylistManager.class);
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", "Podcast_1586752820_d86d3e7507_playlist.json");
        Podcast_1586752820_d86d3e7507_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Ignores a negative index. The episode screen gets the track through the TRACK_INDEX extra
     * and the list through the manager's current-playlist slot. CLEAR_TOP brings back an existing
     * instance of that screen in the task instead of stacking another one, and the launch is
     * routed through AdLoader.showInterstitial.
     */
    @Override
    public final void openEpisode(int index) {
        if (index < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast_1586752820_d86d3e7507_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast_1586752820_d86d3e7507_PlaylistManager.setCurrentPlaylist(playlist);
        ActivityLauncher launcher = new ActivityLauncher(this, intent);
        AdLoader.showInterstitial(this, launcher);
    }

    /**
     * Item ids carry the row index and group ids pick the action. Remote, non-live tracks that are
     * not downloaded get download, cancel, stream, pause, stop and rewind entries based on cache
     * status and the player. Other tracks get play, pause, stop, rewind and delete entries based
     * on the list's playback state. Track info, and share when enabled, are added for every valid
     * index.
     */
    @Override
    public final void buildContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // With no cache service bound, only track info and share are offered.
        if (audioCacheService != null) {
            // An item that is null, local, a live stream or already downloaded takes the else
            // branch; that branch reads playlist.state and is where Delete is offered.
            if (item != null && item.isRemote() && !item.type.isLiveStream() && !audioCacheService.isDownloaded(item.uri)) {
                // Show Download option
                if (allowDownloadMenu) {
                    String fromUri = item.uri;
                    CacheItem.CacheStatus status;
                    boolean showItem = false;
                    if (audioCacheService != null) {
                        status = audioCacheService.getStatus(fromUri);
                        // Not offered for anything queued, downloading, already downloaded or playing.
                        showItem = (status != CacheItem.CacheStatus.QUEUED
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING);
                    }
                    if (showItem) {
                        // Only add Download and Play when not currently streaming
                        if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                            menu.add(MENU_DOWNLOAD_START, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(MENU_DOWNLOAD_START + 1, index, Menu.NONE, R.string.audio_context_menu_download);
                    }
                }
                boolean downloadingMenu = false;
                String fromUri = item.uri;
                if (audioCacheService != null) {
                    // Cancel is offered only while a download is in progress.
                    downloadingMenu = (audioCacheService.getStatus(fromUri) ==
                            CacheItem.CacheStatus.DOWNLOADING);
                }
                if (downloadingMenu) {
                    menu.add(MENU_DOWNLOAD_START + 2, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
                }
                // Show Stream option
                boolean showStream = false;
                fromUri = item.uri;
                if (audioCacheService != null) {
                    CacheItem.CacheStatus status = audioCacheService.getStatus(fromUri);
                    // Not offered for anything streaming, downloading, already downloaded or playing.
                    showStream = (status != CacheItem.CacheStatus.STREAMING
                            && status != CacheItem.CacheStatus.DOWNLOADING
                            && status != CacheItem.CacheStatus.DOWNLOADED
                            && status != CacheItem.CacheStatus.PLAYING);
                }
                if (showStream) {
                    // Stream uses group END (14, equal to START + 3), which onContextItemSelected
                    // plays just like Play.
                    menu.add(MENU_DOWNLOAD_END, index, Menu.NONE, R.string.audio_context_menu_stream);
                }
                // A row counts as current only if the service plays this list and the row is the
                // list's current index.
                boolean isCurrent = (audioService != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()));
                isCurrent = isCurrent && playlist.isCurrentIndex(index);
                if (isCurrent && audioService.isPlaying()) {
                    menu.add(MENU_DOWNLOAD_END + 2, index, Menu.NONE, R.string.audio_context_menu_pause);
                }
                if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(MENU_DOWNLOAD_END + 3, index, Menu.NONE, R.string.audio_context_menu_stop);
                    // Only add Rewind when already playing or paused
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(MENU_DOWNLOAD_END + 4, index, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(item.uri) > 0) {
                    // Rewind a track with a saved position
                    menu.add(MENU_DOWNLOAD_END + 4, index, Menu.NONE, R.string.audio_context_menu_rewind);
                }
            } else {
                boolean isCurrent = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                isCurrent = isCurrent && playlist.isCurrentIndex(index);
                // Uses the list's state, which updateServicePlaylist copies from the service,
                // rather than asking the player directly.
                AudioService.PlaybackState playerState = playlist.state;
                // Play is offered unless this row is current and Playing. Example: a current row
                // that is Paused gets Play, Stop (since it is not Stopped) and Rewind if the
                // player position is above 0.
                if (!isCurrent || playerState != AudioService.PlaybackState.Playing) {
                    menu.add(MENU_DOWNLOAD_END + 1, index, Menu.NONE, R.string.audio_context_menu_play);
                }
                if (isCurrent) {
                    if (playerState == AudioService.PlaybackState.Playing
                            || playerState == AudioService.PlaybackState.Preparing) {
                        menu.add(MENU_DOWNLOAD_END + 2, index, Menu.NONE, R.string.audio_context_menu_pause);
                    }
                    if (playerState != AudioService.PlaybackState.Stopped) {
                        menu.add(MENU_DOWNLOAD_END + 3, index, Menu.NONE, R.string.audio_context_menu_stop);
                    }
                    // Only add Rewind when already playing
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(MENU_DOWNLOAD_END + 4, index, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(item.uri) > 0) {
                    // Rewind a track with a saved position
                    menu.add(MENU_DOWNLOAD_END + 4, index, Menu.NONE, R.string.audio_context_menu_rewind);
                }
                // Delete is offered only for tracks whose file the cache reports as downloaded.
                if (item != null && audioCacheService.isDownloaded(item.uri)) {
                    menu.add(MENU_DOWNLOAD_END + 5, index, Menu.NONE, R.string.audio_context_menu_delete);
                }
            }
        }
        menu.add(MENU_SHOW_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
        if (shareEnabled) {
            menu.add(MENU_SHARE_START, index, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row index set by buildContextMenu; -1 means an item this activity did
        // not add.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        if (group == MENU_SHOW_TRACK_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    // Stored before showDialog because onPrepareDialog for the progress dialog
                    // reads pendingTrackItem to start the lookup.
                    pendingTrackItem = audioItem;
                    showDialog(DIALOG_TRACK_INFO_PROGRESS);
                }
            }
            return true;
        }
        switch (group) {
            case MENU_RINGTONE_START:
                // Each ringtone kind first needs the write-settings grant; only with it does the
                // storage permission step follow.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionForRingtone(RC_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(RC_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
                    }
                }
                break;
            case MENU_RINGTONE_START + 1:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionForRingtone(RC_WRITE_EXTERNAL_STORAGE_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsPermission(RC_WRITE_EXTERNAL_STORAGE_NOTIFICATION, index);
                    }
                }
                break;
            case MENU_RINGTONE_START + 2:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionForRingtone(RC_WRITE_EXTERNAL_STORAGE_ALARM, index);
                    } else {
                        requestWriteSettingsPermission(RC_WRITE_EXTERNAL_STORAGE_ALARM, index);
                    }
                }
                break;
            case MENU_SHARE_START:
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String nowPlaying = buildNowPlayingText(audioItem);
                            // Falls back to the app name if the built text is empty.
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            case MENU_DOWNLOAD_START:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Live streams can't be downloaded.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, index, audioItem.title, requestCode);
                        if (pendingIntent != null) {
                            // With the cache service bound, the download with autoplay is
                            // requested directly. Otherwise a DOWNLOAD intent with AUTOPLAY and
                            // the same pending intent starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", true);
                                intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case MENU_DOWNLOAD_START + 1:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Live streams can't be downloaded.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            // Plain download with no autoplay: the bound service is called
                            // directly, or a DOWNLOAD intent with AUTOPLAY false is sent.
                            audioCacheService.download(audioItem.uri, false);
                        } else {
                            Intent intent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case MENU_DOWNLOAD_START + 2:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // START + 3 is the Stream entry (END) and START + 4 is Play (END + 1); both simply
            // play the row.
            case MENU_DOWNLOAD_START + 3:
            case MENU_DOWNLOAD_START + 4:
                playTrack(index);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // START + 5 is Pause (END + 2), and it acts only on the current track of this list.
            case MENU_DOWNLOAD_START + 5:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            // START + 6 is Stop (END + 3), with the same current-track condition as Pause.
            case MENU_DOWNLOAD_START + 6:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            // START + 7 is Rewind (END + 4). The current track seeks to 0 and its saved progress
            // is cleared. Any other track only has its saved progress cleared, which needs the
            // cache service; either way the audio service must be bound for anything to happen.
            case MENU_DOWNLOAD_START + 7:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // START + 8 is Delete (END + 5), sent to the bound cache service or as a DELETE
            // intent; the DELETED broadcast then shows the toast.
            case MENU_DOWNLOAD_START + 8:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.belrelia.audiobook.AudioCache.action.DELETE", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", audioItem.uri);
                            startService(intent);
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
     * Sets the list's index even when nothing can be played; playback also needs an adapter row
     * and a bound service. Any saved cache position of 0 or more is sent as SEEK_TO, so the track
     * resumes where it stopped. trackTitleView is cleared to force a fresh lookup, and the play
     * intent is also used to bind if serviceBound is false.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        } else {
            item = null;
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", index);
            if (audioCacheService != null) {
                // Resume from the saved position, if any
                int position = audioCacheService.getProgress(item.uri);
                if (position >= 0) {
                    intent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", position);
                }
            }
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1586752820_d86d3e7507_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The array comes from resources, and the base class uses it to know which screens can be
        // parents of this one.
        String[] result = getResources().getStringArray(R.array.activity_000_classes);
        return result;
    }

    /**
     * Views and the layout manager are set up before anything can call refreshList, and the saved
     * state is read before deciding how to load. The playlist then comes from one of three paths:
     * the manager is already busy, so its broadcast is awaited; the list is expandable, so it is
     * loaded through the manager; or it is fixed and built right away from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1586752820_d86d3e7507_activity_title);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The accent color is read only once, while themeColor still holds its -1 default.
        if (themeColor == -1) {
            themeColor = AppUtils.getAccentColor(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The LastBad7Html key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was in flight at save time also counts as restoring track info, which
            // makes the load below use a max age of 0.
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                showTrackTitle(statusText);
            }
            refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        // The auto-play index is read only on a fresh start, so recreating the activity, for
        // example on rotation, does not replay the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        if (Podcast_1586752820_d86d3e7507_PlaylistManager.isLoadingOrExpanding(this)) {
            // On a fresh start while the manager is already working, the expandable flag is
            // computed again; after recreation the saved value is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast_1586752820_d86d3e7507_track_types,
                        R.array.Podcast_1586752820_d86d3e7507_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast_1586752820_d86d3e7507_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast_1586752820_d86d3e7507_track_types,
                    R.array.Podcast_1586752820_d86d3e7507_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is one day, so a cached list younger than that is reused. 0 is used
                // when the info dialog is showing or being restored.
                long maxAgeMilliseconds = (!showingTrackInfo && !restoringTrackInfo) ?
                        86400000L :
                        0L;
                loadPlaylist(maxAgeMilliseconds);
            } else {
                // A fixed list is built synchronously from the four resource arrays and shown at
                // once, with no manager broadcast involved.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Podcast_1586752820_d86d3e7507/podcast_playlist_11";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Podcast_1586752820_d86d3e7507_track_files,
                        R.array.Podcast_1586752820_d86d3e7507_track_titles,
                        R.array.Podcast_1586752820_d86d3e7507_track_descriptions,
                        R.array.Podcast_1586752820_d86d3e7507_track_types);
                loaded.source = Playlist.PlaylistSource.MANUAL;
                loaded.shuffleMode = getPlayMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.detailActivityClassName = "com.belrelia.audiobook.Podcast_1586752820_d86d3e7507_Episode";
                playlist = loaded.build();
                refreshList();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, layout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTVColor) {
        // -1 means no swatch color, and the previous toolbar color is kept.
        if (swatchColor != -1) {
            toolbarColorValue = swatchColor;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private static AndromoActivity.ParentActivityChecker navigationHelper = new AndromoActivity.ParentActivityChecker();

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Managed dialogs: onCreateDialog runs once per id until removeDialog, while onPrepareDialog
     * runs every time the dialog is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_TRACK_INFO_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog, so the next showDialog builds
                // and prepares a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String text = trackInfoTitle != null && (trackInfoTitle.length() > 0) ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title);
                        titleText.setText(text);
                    }
                    View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistLabel != null) {
                            artistLabel.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistLabel != null) {
                            artistLabel.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumLabel != null) {
                            albumLabel.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumLabel != null) {
                            albumLabel.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearLabel != null) {
                            yearLabel.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearLabel != null) {
                            yearLabel.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastLabel != null) {
                            shoutcastLabel.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastLabel != null) {
                            shoutcastLabel.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionLabel != null) {
                            descriptionLabel.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            // Restore the scroll position once the text view is laid out
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionLabel != null) {
                            descriptionLabel.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_TRACK_INFO_PROGRESS: {
                // Each time the progress dialog is prepared, the right info task is started for
                // the pending item. A live stream is queried remotely, an asset is read through
                // its file descriptor, and anything else is read as a stream. With no pending item
                // the dialog is removed and the failure shown.
                final AudioItem pendingItem = pendingTrackItem;
                if (pendingItem != null) {
                    if (pendingItem.type.isLiveStream()) {
                        // A live stream whose URI equals lastBadHtml skips the remote query and
                        // posts ShowTrackInfoTask for the item instead.
                        if (isNewHtml(pendingItem.uri)) {
                            pendingTrackItem = pendingItem;
                            RemoteInfoTask task = new RemoteInfoTask(new Podcast_1586752820_d86d3e7507_TrackListenerImpl(this, pendingItem));
                            trackInfoTask = task;
                            task.execute(new String[]{pendingItem.uri});
                            return;
                        }
                        mainHandler.post(new Podcast_1586752820_d86d3e7507_ShowTrackInfoTask(this, pendingItem));
                        return;
                    }
                    pendingTrackItem = pendingItem;
                    TrackInfoCallback listener = new Podcast_1586752820_d86d3e7507_TrackInfoCallbackImpl(this, pendingItem);
                    if (pendingItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String fromUri = pendingItem.uri;
                            String fromFolder = playlist != null ? playlist.folder : null;
                            // The asset path is folder/uri when the playlist has a non-empty
                            // folder; for example folder "a" and uri "b.mp3" give "a/b.mp3".
                            String path = fromFolder != null && !"".equals(fromFolder) ? fromFolder + "/" + fromUri : fromUri;
                            // openFd throws IOException when the asset cannot be opened by
                            // descriptor, which leads to the error path below.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            // On failure the task and item are cleared before the error runnable
                            // is posted, so no stale state remains for a later lookup.
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Podcast_1586752820_d86d3e7507_TrackInfoErrorTask(this));
                            }
                            return;
                        }
                    }
                    StreamInfoTask task = new StreamInfoTask(listener);
                    trackInfoTask = task;
                    task.execute(new String[]{pendingItem.uri});
                    return;
                }
                // With no pending item there is nothing to look up, and the error runnable is
                // posted instead.
                if (mainHandler != null) {
                    mainHandler.post(new Podcast_1586752820_d86d3e7507_TrackInfoErrorTask(this));
                }
                break;
            }
            default:
                break;
        }
    }

    void clearTrackInfoTask() {
        trackInfoTask = null;
    }

    void clearTrackInfoItem() {
        pendingTrackItem = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Clears the task and item at once, then posts the dialog work to mainHandler so it runs on
     * the UI thread whichever thread calls this. On that thread the progress dialog is removed,
     * the fields are filled, the scroll is reset to the top, and showingTrackInfo is set before
     * showDialog, because onPrepareDialog fills the view only when it is true.
     */
    void showTrackInfo(final AudioItem pendingItem, final TrackInfo2 result) {
        clearTrackInfoTask();
        clearTrackInfoItem();
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    applyTrackInfo(pendingItem, result);
                    resetTrackInfoScroll();
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(pendingItem.uri);
                }
            });
        }
    }

    /**
     * TrackInfo2.empty() is compared by identity as the no-data marker. With data, the title
     * becomes the item title, a blank line, then the song title if there is one, and the shoutcast
     * text lists status, listeners, peak, maximum and bitrate on separate lines. Artist, album and
     * year are always emptied so those sections hide, and the description comes from the item.
     */
    private void applyTrackInfo(AudioItem item, TrackInfo2 result) {
        String shoutcastText;
        if (result != null && result != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Only append the song title if there is one
            trackInfoTitle = (result.getSongTitle().length() > 0) ?
                    item.title + lineSeparator + lineSeparator + result.getSongTitle() :
                    item.title;
            shoutcastText = getString(result.status != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline) +
                    lineSeparator +
                    getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                    lineSeparator +
                    getString(R.string.metadata_peak_listeners, result.peakListeners) +
                    lineSeparator +
                    getString(R.string.metadata_max_listeners, result.maxListeners) +
                    lineSeparator +
                    getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The refresh item is kept only when needRefreshAction is set; a spinner parked by
     * startRefreshProgress is replayed once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressActive) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is set while a configuration change is being retained, and onPause clears it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad into the same layout that onCreate uses.
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, layout);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists refresh on restart: EXPANDED status re-expands and SAVED reloads
        // with a one-day max age, while other statuses change nothing.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast_1586752820_d86d3e7507_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs before onStop, so the list position and playback state are stored whenever the
        // screen leaves the foreground.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public void onDestroy() {
        // Cancels any info fetch so its callback does not touch a destroyed activity's dialogs.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys here must match those read in onCreate.
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                // Preserve the text scroll position when orientation changes
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Updates the UI when the audio service reports changes for the playlist shown here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                // If the visible playlist is not the current one, just ignore everything
                return;
            }
            if ("com.belrelia.audiobook.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.belrelia.audiobook.extra.STATE");
                intent.getIntExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 0);
                if (seekBar != null) {
                    // A state change can mean a new track, so the duration, the cache statuses and
                    // the rows are all refreshed.
                    seekBar.setMax(Math.max(audioService.getDuration(), 0));
                }
                startCacheSync();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.belrelia.audiobook.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The same position value drives both the seek bar and the time text.
                    int seekPosition = intent.getIntExtra("com.belrelia.audiobook.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    showCurrentTime(TimeFormatter.formatTime(seekPosition));
                }
            } else if ("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.belrelia.audiobook.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.belrelia.audiobook.broadcast.ERROR".equals(action)) {
                String shortText = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");
                if (shortText != null) {
                    // Error text replaces the track title and is kept in statusText.
                    showTrackTitle(shortText);
                }
            }
        }
    }

    /**
     * currentTimeView is looked up lazily; a missing view simply drops the text.
     */
    private void showCurrentTime(String displayedTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(displayedTime);
        }
    }

    /**
     * Shows the player position once and, while the service is playing, reposts itself on the seek
     * bar every 1000 ms. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    showCurrentTime(TimeFormatter.formatTime(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    showCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(Podcast_1586752820_d86d3e7507.this.progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // The seek bar is looked up again on every start because onStop clears it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        playerMode = PodcastPreferences.getPlayerType(this);
        // The audio service is only bound here, not started, so binding alone keeps it alive for
        // this screen.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.belrelia.audiobook.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Start the cache service so it keeps running, then bind to it
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.belrelia.audiobook.AudioCache.action.START", null, getApplicationContext(),
                    AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.mergeAndDelete("audio_cache.dat");
            audioCacheService.selectCache("Podcast_1586752820_d86d3e7507_cache.dat");
        }

        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // sets the field back to null, so registrations never pile up.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.DELETED");
            filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.LOADED");
            filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belrelia.audiobook.broadcast.STATE_CHANGED");
            filter.addAction("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belrelia.audiobook.broadcast.POSITION_CHANGED");
            filter.addAction("com.belrelia.audiobook.broadcast.TRACK_CHANGED");
            filter.addAction("com.belrelia.audiobook.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belrelia.audiobook.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belrelia.audiobook.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belrelia.audiobook.Podcast_1586752820_d86d3e7507.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belrelia.audiobook.Podcast_1586752820_d86d3e7507.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belrelia.audiobook.Podcast_1586752820_d86d3e7507.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.belrelia.audiobook.Podcast_1586752820_d86d3e7507.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belrelia.audiobook.Podcast_1586752820_d86d3e7507.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * The order matters: the playlist is saved, the sync cancelled, the audio service unbound, the
     * adapter detached from the cache, and a cache save requested while the service reference is
     * still set. Only then is the cache service unbound and the four receivers unregistered.
     */
    @Override
    public void onStop() {
        super.onStop();

        // No save is sent while the manager is already saving or expanding.
        if (playlistExpandable && !Podcast_1586752820_d86d3e7507_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheSnapshot) null);
        }
        // Called before audioCacheService is set to null below, so the bound instance is passed.
        AudioCacheService.requestSave(this, audioCacheService);
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // View references are dropped so the next start finds them again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go to current track is shown only when the service plays this list and it has a current
        // index.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                if (isCurrent && index != -1) {
                    visible = true;
                }
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A case sets intent when a new screen should open; it is started after the switch and the
        // item then counts as handled.
        boolean result = true;
        Intent intent = null;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    // When a current track exists, the break skips the no_current_track toast and
                    // the Episode activity opens with the same extras as openEpisode.
                    if (isCurrent && index != -1) {
                        intent = new Intent(this, Podcast_1586752820_d86d3e7507_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);
                        Podcast_1586752820_d86d3e7507_PlaylistManager.setCurrentPlaylist(playlist);
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;
            }
            case R.id.share: {
                String nowPlaying = "";
                // An active player's now-playing text is preferred, skipping the no_track
                // placeholder, followed by its current item's URI. With no active player, the
                // list's current item is used, and with neither, the app name.
                if (audioService != null && audioService.isActive()) {
                    String status = audioService.getNowPlayingText();
                    if (status != null && status.length() > 0 && !status.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, status);
                    }
                    AudioItem info = audioService.getCurrentItem();
                    if (info != null) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += info.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                break;
            }
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                result = false;
                break;
        }
        if (intent != null) {
            startActivity(intent);
            result = true;
        }
        // super is consulted only when no case handled the item.
        return result || super.onOptionsItemSelected(item);
    }
}
