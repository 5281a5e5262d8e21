/*
 * Shows a podcast playlist in a RecyclerView and controls playback and downloads for it through
 * two bound services: AudioService plays tracks and AudioCacheService tracks downloads and saved
 * positions. The playlist comes from one of two places: it is built straight from resource arrays,
 * or a playlist manager service loads or expands it and reports back through local broadcasts,
 * which PlaylistManagerReceiver adopts. onStart binds both services and registers four local
 * broadcast receivers, and onStop saves state, unbinds and unregisters them in the reverse
 * direction. CacheSyncTask reconciles each row's cache status with files on disk and with the
 * player state. Row context menus encode the action as the group id and the track index as the
 * item id.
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
 * An activity to select and play a single audio item from a list.
 */
public class Podcast_1586765642_608cfbdd13 extends AndromoActivity implements View.OnClickListener,
        ContextListener.EpisodeClickListener, ContextListener.ContextMenuBuilder,
        PlaylistAdapter.AdapterClickListener,
        PlaylistAdapter.AdapterLongClickListener {

    /**
     * Extra key for the track index handed to the episode screen, both from openEpisode and from
     * the go-to-current-track menu item.
     */
    static final String TRACK_INDEX = "TRACK_INDEX";
    /**
     * Launch extra that names a track to start playing. onCreate reads it only when there is no
     * saved state, so a rotation does not replay it. The default of -1 means no autoplay.
     */
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * Keys for the instance-state bundle. onSaveInstanceState writes them and onCreate reads them
     * back, so the track info dialog, the refresh flags and the status text survive recreation.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Key under which setRepeatMode stores the chosen repeat mode's enum name, in the
     * "com.belrelia.audiobook.SoundBoardActivity" preferences file.
     */
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * Name of the stored playlist file. It is passed to the manager for LOAD, EXPAND and SAVE, and
     * also to the load PendingIntent that createPlayIntent embeds.
     */
    private static final String PLAYLIST_FILENAME = "Podcast_1586765642_608cfbdd13_playlist.json";
    /**
     * On each cache service connection or restart, the asset cache file is merged and deleted and
     * then this screen's own cache file is selected. A LOADED broadcast for either name triggers a
     * cache sync.
     */
    private static final String CACHE_ASSET_FILENAME = "audio_cache.dat";
    private static final String CACHE_FILENAME = "Podcast_1586765642_608cfbdd13_cache.dat";

    /**
     * Dialog ids used with showDialog and removeDialog. onCreateDialog builds the dialogs and
     * onPrepareDialog fills them in or starts the lookup.
     */
    private static final int NOTIFICATION_GETTING_TRACK_INFO = 3;
    private static final int NOTIFICATION_VIEW_TRACK_INFO = 2;

    /**
     * Permission request codes. They are also stored in pendingPermissionRequest, and
     * onRequestPermissionsResult maps them one to one onto RingtoneManager types: 1 to ringtone, 2
     * to notification, 3 to alarm.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Context menu action ids. buildContextMenu passes one of them as the menu item's group id and
     * the playlist index as the item id, and onContextItemSelected switches on the group id to
     * pick the action.
     */
    public static final int ACTION_ALARM_SOUND = 3;
    public static final int ACTION_NOTIFICATION_SOUND = 2;
    public static final int ACTION_RINGTONE = 1;
    private static final int ACTION_SHARE = 4;
    private static final int ACTION_TRACK_INFO = 6;
    private static final int ACTION_DOWNLOAD_AND_PLAY = 11;
    private static final int ACTION_DOWNLOAD = 12;
    private static final int ACTION_CANCEL_DOWNLOAD = 13;
    private static final int ACTION_STREAM = 14;
    private static final int ACTION_PLAY = 15;
    private static final int ACTION_PAUSE = 16;
    private static final int ACTION_STOP = 17;
    private static final int ACTION_REWIND = 18;
    private static final int ACTION_DELETE = 19;

    /**
     * Static switch that buildContextMenu checks before offering the two download items.
     */
    private static boolean downloadEnabled = true;

    /**
     * Shared by all instances. isParentReachable asks it about this activity with the "material"
     * key.
     */
    private static AndromoActivity.ParentActivityChecker parentReachability =
            new AndromoActivity.ParentActivityChecker();

/**
 * Receives the result broadcasts of the ringtone-setting service. onStart registers it with
 * LocalBroadcastManager and onStop unregisters it.
 */
public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!"com.belrelia.audiobook.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.belrelia.audiobook.SetRingtoneService.ERROR".equals(action);
        }
    }
}
/**
 * Stays null while unregistered. onStart creates the receiver only when this is null, and onStop
 * resets it to null, so there is at most one registration.
 */
private SetRingtoneReceiver ringtoneReceiver;

/**
 * Handles the playlist manager's broadcasts. A loaded or expanded playlist replaces the screen's
 * playlist and is handed to the audio service. A missing stored playlist starts an expansion. An
 * expansion error ends the refresh animation.
 */
public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.belrelia.audiobook.Podcast_1586765642_608cfbdd13.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before playlist is reassigned below, because afterwards the comparison
            // would be against the new object. It is also true when the service holds no playlist
            // at all, so an idle service is given this one.
            boolean wasPlayingPlaylist =
                    audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
            // Repeat and shuffle are the screen's current ones, so they are stamped onto every loaded
            // playlist instead of keeping whatever the stored file held.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getPlayOrder();
            // The manager exposes the playlist it just produced through a static accessor. When
            // that is null, the broadcast changes nothing.
            Playlist loadedPlaylist = Podcast_1586765642_608cfbdd13_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
                playlist = loadedPlaylist;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                // Hands the new list to the service first, keeping the service's current track in
                // place, and only then rebuilds the rows, so the adapter sees the updated current
                // index.
                updateServicePlaylist(playlist);
                refreshList();
                // Writes the adopted playlist back to PLAYLIST_FILENAME, now carrying this
                // screen's repeat and shuffle modes.
                savePlaylist();
                if (wasPlayingPlaylist) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                }
                // Rebuilds the options menu so that onPrepareOptionsMenu re-evaluates whether "go
                // to current track" is visible.
                supportInvalidateOptionsMenu();
            }
        } else if ("com.belrelia.audiobook.Podcast_1586765642_608cfbdd13.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // There is no stored playlist to load, so the list is expanded from resources instead.
            // expandPlaylist starts the refresh animation, and the EXPANDED or ERROR_EXPANDING
            // branch later stops it.
            expandPlaylist();
        } else if ("com.belrelia.audiobook.Podcast_1586765642_608cfbdd13.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same adoption as for PLAYLIST_LOADED but without a savePlaylist call, because
            // expandPlaylist already asked the manager to save after expanding.
            boolean wasPlayingPlaylist =
                    audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getPlayOrder();
            Playlist loadedPlaylist = Podcast_1586765642_608cfbdd13_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
                playlist = loadedPlaylist;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                updateServicePlaylist(playlist);
                refreshList();
                if (wasPlayingPlaylist) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                }
                supportInvalidateOptionsMenu();
            }
            // Ends the refresh animation even when the manager returned no playlist.
            stopRefreshAnimation();
        } else if ("com.belrelia.audiobook.Podcast_1586765642_608cfbdd13.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // nothing to do
        } else if ("com.belrelia.audiobook.Podcast_1586765642_608cfbdd13.PlaylistManager.broadcast.ERROR".equals(action)) {
            // The extra carries a PlaylistStatus enum name. valueOf throws
            // IllegalArgumentException for a name the enum does not define.
            String statusName = intent.getStringExtra("com.belrelia.audiobook.PlaylistManager.extra.STATUS");
            if (statusName != null) {
                PlaylistStatus errorStatus = PlaylistStatus.valueOf(statusName);
                switch (errorStatus) {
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
private PlaylistManagerReceiver playlistReceiver;

/**
 * Keeps the seek bar, the elapsed time and the status line in step with the audio service. It
 * ignores every broadcast while the service is not playing this screen's playlist.
 */
public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // isPlayingPlaylist is false while the service is unbound or there is no playlist, so the
        // handlers below may use audioService without a null check.
        if (!isPlayingPlaylist()) {
            return;
        }
        if ("com.belrelia.audiobook.broadcast.STATE_CHANGED".equals(action)) {
            intent.getStringExtra("com.belrelia.audiobook.extra.STATE");
            intent.getIntExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 0);
            // A state change can alter which row is PLAYING, PAUSED or STREAMING, so a fresh sync
            // task is started. The field keeps only the newest task, and onStop cancels whichever
            // task it holds.
            cacheSyncTask = new Podcast_1586765642_608cfbdd13.CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
            if (seekBar != null) {
                // getDuration can be negative before a track is prepared; clamping to 0 gives the
                // seek bar a valid maximum.
                seekBar.setMax(Math.max(audioService.getDuration(), 0));
            }
        } else if ("com.belrelia.audiobook.broadcast.POSITION_CHANGED".equals(action)) {
            if (seekBar != null) {
                // The broadcast position is used both as the seek bar progress and, after
                // formatting by TimeFormatter, as the elapsed time text.
                int seekPosition = intent.getIntExtra("com.belrelia.audiobook.extra.SEEK_POSITION", 0);
                seekBar.setProgress(seekPosition);
                setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
            }
        } else if ("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            // nothing to do
        } else if ("com.belrelia.audiobook.broadcast.TRACK_CHANGED".equals(action)) {
            // nothing to do
        } else if ("com.belrelia.audiobook.broadcast.ERROR".equals(action)) {
            // setStatusText also stores the message in statusText, so it is restored after a
            // configuration change.
            String errorMessage = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");
            if (errorMessage != null) {
                setStatusText(errorMessage);
            }
        }
    }
}
private AudioServiceReceiver audioServiceReceiver;

/**
 * Reacts to AudioCacheService broadcasts by redrawing the rows, starting a cache sync, or showing
 * a toast.
 */
public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            // The adapter is null until refreshList first runs, so a broadcast that arrives
            // earlier only causes no redraw.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else if ("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                playlist.indexOfUri(fromUri);
            }
        } else if ("com.belrelia.audiobook.AudioCache.broadcast.DELETED".equals(action)) {
            String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                // The toast appears only when the deleted URI belongs to this playlist; indexOfUri
                // gives -1 for any other URI.
                int index = playlist.indexOfUri(fromUri);
                if (index != -1) {
                    Toast.makeText(Podcast_1586765642_608cfbdd13.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            }
        } else if ("com.belrelia.audiobook.AudioCache.broadcast.LOADED".equals(action)) {
            String filename = intent.getStringExtra("com.belrelia.audiobook.extra.FILENAME");
            // The cache service is shared, so only loads of the two cache files named by this
            // screen trigger a resync and a redraw.
            if (filename != null && (filename.equals(CACHE_ASSET_FILENAME) || filename.equals(CACHE_FILENAME))) {
                cacheSyncTask = new Podcast_1586765642_608cfbdd13.CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        } else if ("com.belrelia.audiobook.AudioCache.broadcast.CANCELLED".equals(action)) {
            // nothing to do
        } else if ("com.belrelia.audiobook.AudioCache.broadcast.ERROR".equals(action)) {
            String errorMessage = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");
            // Empty error messages are dropped rather than shown as a blank toast.
            if (errorMessage != null && errorMessage.length() > 0) {
                Toast.makeText(Podcast_1586765642_608cfbdd13.this, errorMessage, Toast.LENGTH_LONG).show();
            }
        }
    }
}
private AudioCacheServiceReceiver cacheReceiver;
/**
 * Holds the most recently started sync task, so that onStop can cancel it.
 */
private Podcast_1586765642_608cfbdd13.CacheSyncTask cacheSyncTask;

/**
 * Brings the cache status of every playlist item in line with the files on disk and the player state.
 */
private class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * Runs on a worker thread. It returns true when any cache entry was written, so that
     * onPostExecute redraws the rows only after a change.
     */
    @Override
    protected Boolean doInBackground(Void... params) {
        Playlist activePlaylist = playlist;
        final AudioCacheService audioCacheService = Podcast_1586765642_608cfbdd13.this.audioCacheService;
        boolean cacheChanged = false;

        if (activePlaylist != null && audioCacheService != null) {
            // Both checks run once per pass. When storage is unavailable, "present" is false for
            // every entry, so each downloaded entry is demoted on that pass.
            boolean storageAvailable = StorageChecker.isExternalStorageAvailable();
            boolean autoDownload = StorageChecker.isDownloadAllowed();

            // Without a bound audio service there is no player state to mirror, so this branch
            // only reconciles the downloaded flags with the files on disk.
            if (audioService == null) {
                int len = playlist.size();
                for (int n = 0; n < len; ++n) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = playlist.getItem(n);
                    if (item != null) {
                        String uri = item.uri;
                        if (audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = audioCacheService.get(uri);
                            // Two repairs. An entry flagged downloaded whose file is gone loses
                            // the flag. An entry with status DOWNLOADED but no flag gains the flag
                            // if its file exists, and otherwise drops to status NONE. For example,
                            // status DOWNLOADED, flag false and a file that exists gives a flag of
                            // true and a change.
                            if (cacheItem.downloaded) {
                                boolean present =
                                        storageAvailable &&
                                        isCachedFilePresent(cacheItem.fileName);
                                if (!present) {
                                    cacheChanged = true;
                                    audioCacheService.setDownloadedFlag(uri, false);
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                boolean present =
                                        storageAvailable &&
                                        isCachedFilePresent(cacheItem.fileName);
                                if (present) {
                                    audioCacheService.setDownloadedFlag(uri, true);
                                } else {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                                // Both sub-branches above write to the cache, so the pass counts
                                // as a change either way.
                                cacheChanged = true;
                            }
                        }
                    }
                }
            } else {
                // When the service plays some other list, playingItem is AudioItem.empty(), which
                // none of this list's items should match, so no row here is treated as the playing
                // one.
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                AudioItem playingItem = playingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                int len = playlist.size();
                for (int n = 0; n < len; ++n) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = playlist.getItem(n);
                    if (item != null) {
                        String uri = item.uri;
                        boolean playing = item.isSameAs(playingItem);
                        if (audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = audioCacheService.get(uri);
                            if (cacheItem.downloaded) {
                                // Same downloaded-flag repair as in the branch without a service,
                                // applied here before the player-related status updates.
                                boolean present = storageAvailable && isCachedFilePresent(cacheItem.fileName);
                                if (!present) {
                                    audioCacheService.setDownloadedFlag(uri, false);
                                    cacheChanged = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                boolean present = storageAvailable && isCachedFilePresent(cacheItem.fileName);
                                if (present) {
                                    audioCacheService.setDownloadedFlag(uri, true);
                                } else {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                                cacheChanged = true;
                            }

                            // Queued remote, non-live items begin downloading only when
                            // StorageChecker allows downloads. A row still marked PLAYING or
                            // STREAMING becomes STOPPED once it is no longer the service's current
                            // item in this playlist.
                            CacheItem.CacheStatus status = cacheItem.status;
                            if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    audioCacheService.download(item.uri, false);
                                }
                            } else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                if (!playingPlaylist || !playing) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                        }
                        // This block sits outside the hasItem check, so the service's current item
                        // gets a status even if the cache has no entry for it yet. When the player
                        // is neither playing nor paused, the status is left unchanged.
                        if (playingPlaylist && playing) {
                            if (audioService.isPlaying()) {
                                boolean streaming = audioService.isStreaming();
                                // The status depends on how the track is being played: STREAMING
                                // when the service reports streaming, otherwise PLAYING.
                                audioCacheService.setStatus(uri, streaming ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                                cacheChanged = true;
                            } else if (audioService.isPaused()) {
                                audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                cacheChanged = true;
                            }
                        }
                    }
                }
            }
        }

        return cacheChanged;
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Boolean cacheChanged) {
        // A cancelled task or an unchanged cache skips the redraw. The recyclerView check covers a
        // result that arrives when no list view is present.
        if (!isCancelled() && cacheChanged && recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}

/**
 * Answers false for an unbound cache service or a null or empty name. Otherwise the name is
 * resolved to a path through the service and the file's existence is checked.
 */
private boolean isCachedFilePresent(String filename) {
    AudioCacheService cacheService = audioCacheService;
    return cacheService != null && filename != null && filename.length() > 0
            && new File(cacheService.getFilePath(filename)).exists();
}

/**
 * Builds share text from an item's metadata and wraps it in the listening_to string. For example,
 * title "Ep 1", album "A", artist "B", no date and uri "ep1.mp3" give "Ep 1 (A, B) ep1.mp3".
 * Without a title, only the uri is used. A null item, or one with neither title nor uri, passes an
 * empty string to listening_to.
 */
private String buildTrackDescription(AudioItem currentAudioItem) {
    String trackName = "";
    if (currentAudioItem != null) {
        String title = currentAudioItem.title;
        if (title != null && title.length() > 0) {
            String album = currentAudioItem.album;
            String artist = currentAudioItem.artist;
            String date = currentAudioItem.date;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasDate = date != null && date.length() > 0;
            if (!hasAlbum && !hasArtist && !hasDate) {
                trackName = title;
            } else {
                StringBuilder sb = new StringBuilder();
                sb.append(title).append(" (");
                if (hasAlbum) {
                    sb.append(album);
                    if (hasArtist) {
                        sb.append(", ").append(artist);
                    }
                    if (hasDate) {
                        // The date string is parsed with DateParser and shown as an abbreviated
                        // date only, without the time, formatted for the user's locale by
                        // DateUtils.
                        Date d = DateParser.parse(date);
                        sb.append(", ").append(DateUtils.formatDateTime(Podcast_1586765642_608cfbdd13.this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                    }
                } else if (hasArtist) {
                    sb.append(artist);
                    if (hasDate) {
                        Date d = DateParser.parse(date);
                        sb.append(", ").append(DateUtils.formatDateTime(Podcast_1586765642_608cfbdd13.this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                    }
                } else if (hasDate) {
                    Date d = DateParser.parse(date);
                    sb.append(DateUtils.formatDateTime(Podcast_1586765642_608cfbdd13.this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                }
                sb.append(")");
                trackName = sb.toString();
            }
            // Puts a space between the descriptive text and the appended uri.
            if (trackName.length() > 0) {
                trackName += " ";
            }
            trackName += currentAudioItem.uri;
        } else {
            String url = currentAudioItem.uri;
            if (url != null && url.length() > 0) {
                trackName = currentAudioItem.uri;
            }
        }
    }
    // The text is inserted into the localized listening_to format string as its single argument.
    return getString(R.string.listening_to, trackName);
}

    /**
     * Set to false in onCreate. The code paths that play track 0 run only while it is true, and
     * they reset it once used.
     */
    private boolean autoPlayFirst;
    /**
     * Becomes true when the activity hands over a retained non-configuration instance, and false
     * again in onPause.
     */
    private boolean retainingInstance;

    /**
     * The last status line text. It is saved in the instance state and applied to the track title
     * view again in onCreate.
     */
    private String statusText;

    /**
     * Starts at -1 so that onCreate fills it once from AppUtils.getAccentColor. It is later passed
     * to AppUtils.getAppName when share text falls back to the app name.
     */
    int appNameResId = -1;
    /**
     * Updated from onToolbarSwatchReady only when a title colour other than -1 arrives.
     */
    private int toolbarSwatch;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * These flags gate the ringtone, notification and alarm actions in onContextItemSelected.
     * While a flag is false, choosing that action does nothing.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;

    /**
     * shareEnabled controls the per-row share action. showShareAction decides whether the toolbar
     * share item is kept and pinned as an always-visible action.
     */
    private boolean shareEnabled = false;
    private boolean showShareAction = false;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The list the screen shows. The manager's broadcasts replace it, and AudioServiceConnection
     * swaps in the service's own instance when both describe the same playlist.
     */
    private Playlist playlist;

    /**
     * Looked up lazily by setStatusText. playTrack and onStop reset it to null so the next status
     * update finds the view again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;

    private MenuItem refreshMenuItem;

    /**
     * audioBinding means bindService has been called, and audioBound means the connection arrived.
     * onStart binds only when both are false, and onStop clears both after unbinding.
     */
    private boolean audioBinding = false;
    private boolean audioBound = false;
    /**
     * A pending track to autoplay, or -1 for none. Whichever sees both a playlist and a bound
     * service first consumes it: AudioServiceConnection or refreshList.
     */
    private int autoPlayTrack = -1;
    private AudioService audioService;
    /**
     * Read from PodcastPreferences in onStart. The intents in this file still pass player type 2
     * to the service.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Same request and connect pair of flags as for the audio service, but for AudioCacheService.
     */
    private boolean cacheBinding;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    private int unsetSeekValue = -536870913;
    private int unsetProgressValue = -536870913;

    /**
     * Created on the thread that builds the activity. It is used to post dialog work from task
     * callbacks back to that thread.
     */
    private final Handler handler = new Handler();
    private boolean blinkVisible = false;
    /**
     * Each run toggles the elapsed time view between visible and invisible, producing a blink.
     * blinkVisible flips only when the view exists.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Keeps the seek bar and the elapsed time in step with the player while it plays.
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            // The updater reschedules itself every 1000 ms through the seek bar while the service
            // reports playing, so the loop stops by itself once playback stops or the seek bar is
            // gone.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the player has no position; the elapsed time then
                    // shows "0:00" instead of a formatted -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast_1586765642_608cfbdd13.this.seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The display rotation captured in onCreate; it stays -1 when there is no default display.
     */
    private int displayRotation = -1;

    /**
     * One toast is reused, so quick repeated mode changes replace the text instead of queueing
     * several toasts.
     */
    private Toast toast = null;

    /**
     * Set when a refresh animation is requested before the refresh menu item exists.
     * onCreateOptionsMenu then starts the animation once the item has been created.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu. onCreate sets it for expandable
     * playlists.
     */
    private boolean needRefreshAction;

    /**
     * The request code and track index of a ringtone request that is waiting on a permission or
     * settings screen. Both are -1 when nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionItem = -1;

    /**
     * Whether this playlist is built by the manager's expansion rather than straight from
     * resources. It decides the load, refresh and save behaviour in onCreate, onRestart and
     * onStop.
     */
    private boolean playlistExpandable;
    private CacheSnapshot cacheStatus;

    /**
     * Wraps the play intent in a service PendingIntent. With flags 0, a PendingIntent with the
     * same request code and an equal intent would be reused with its earlier extras, which is why
     * callers pass a fresh IdGenerator code.
     */
    static PendingIntent getPlayPendingIntent(
            Context context,
            Playlist currentPlaylist,
            int index,
            String title,
            int requestCode) {
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, currentPlaylist, index, title), 0);
    }

    /**
     * Builds an explicit PLAY intent for AudioService carrying the track index, player type 2, the
     * playlist id when there is one, the manager's action prefix and an optional title. It also
     * embeds a PendingIntent that loads PLAYLIST_FILENAME, so the service can trigger a load of
     * this screen's stored playlist.
     */
    private static Intent createPlayIntent(Context context,
                                           Playlist currentPlaylist,
                                           int index,
                                           String title) {
        Intent intent = new Intent("com.belrelia.audiobook.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", index);
        intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
        if (currentPlaylist != null) {
            intent.putExtra("com.belrelia.audiobook.extra.PLAYLIST_ID", currentPlaylist.id);
        }
        intent.putExtra("com.belrelia.audiobook.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1586765642_608cfbdd13_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.belrelia.audiobook.extra.TITLE", title);
        }
        Intent loadIntent = Podcast_1586765642_608cfbdd13_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        intent.putExtra(
                "com.belrelia.audiobook.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context,
                        IdGenerator.next(),
                        loadIntent,
                        0));

        return intent;
    }

    private static String getEventName() {
        // Yields "podcast_event". The call sites in this class discard the result.
        return "Podcast".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int titleColor, int swatchColor) {
        // -1 is treated as "no colour", so the previously stored colour is kept.
        if (titleColor != -1) {
            toolbarSwatch = titleColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1586765642_608cfbdd13_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Restores the dialog and refresh state, reads the autoplay extra, then picks the playlist
        // source. If the manager is already busy, it waits for the manager's broadcast. If the
        // playlist is expandable, it loads the stored playlist. Otherwise it builds a static list
        // from resources and shows it at once.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1586765642_608cfbdd13_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The field starts at -1, so this runs only on the first onCreate of an instance.
        if (appNameResId == -1) {
            appNameResId = AppUtils.getAccentColor(this);
        }

        boolean showingTrackInfoOnEntry = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // A saved lookup item means a track info lookup was in progress. That later forces a
            // load with max age 0 instead of 24 hours.
            if (gettingTrackInfoItem != null) {
                showingTrackInfoOnEntry = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady =
                    savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start; after recreation the saved state
        // governs.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // While the manager is still loading, no second load is started. The flags are computed
        // only on a fresh start, and the refresh animation resumes if an expansion is running.
        if (Podcast_1586765642_608cfbdd13_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Podcast_1586765642_608cfbdd13_track_types,
                        R.array.Podcast_1586765642_608cfbdd13_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast_1586765642_608cfbdd13_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Podcast_1586765642_608cfbdd13_track_types,
                    R.array.Podcast_1586765642_608cfbdd13_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age is 0 when the track info dialog is showing or was pending, and otherwise
                // 1000 * 60 * 60 * 24 = 86,400,000 ms, which is 24 hours.
                long loadMaxAgeMsecs = 0;
                if (!showingTrackInfo && !showingTrackInfoOnEntry) {
                    loadMaxAgeMsecs = (1000 * 60 * 60 * 24);
                }
                loadPlaylist(loadMaxAgeMsecs);
            } else {
                // A fresh instance has no playlist or bound service yet, so getPlayOrder yields
                // SEQUENTIAL and getRepeatMode yields OFF for this static list.
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.name = "Podcast_1586765642_608cfbdd13/podcast_playlist_50";
                playlistBuilder = playlistBuilder.fromResources(this,
                            R.array.Podcast_1586765642_608cfbdd13_track_files,
                            R.array.Podcast_1586765642_608cfbdd13_track_titles,
                            R.array.Podcast_1586765642_608cfbdd13_track_descriptions,
                            R.array.Podcast_1586765642_608cfbdd13_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.MANUAL;
                playlistBuilder.shuffleMode = getPlayOrder();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.detailActivityClassName = "com.belrelia.audiobook.Podcast_1586765642_608cfbdd13_Episode";
                playlist = playlistBuilder.build();
                // The static list needs no manager round trip, so it is shown at once.
                refreshList();
            }
        }

        // Volume keys adjust the music stream while this screen is in front, even when nothing is
        // playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // getDefaultDisplay can be null, in which case displayRotation stays -1.
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds the two dialogs this screen owns and passes other ids to the superclass. The info
        // view is kept in trackInfoView so that onPrepareDialog and onSaveInstanceState can reach
        // its children.
        Dialog dialog;

        switch (id) {
            case NOTIFICATION_VIEW_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog with OK, or by cancelling it, clears the
                                // flag, so the dialog is not restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case NOTIFICATION_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the running lookup and forgets its
                        // item. removeDialog makes the next showDialog build a fresh dialog, which
                        // prepares a new lookup.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(NOTIFICATION_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Fills the info dialog from the trackInfo fields. Each of artist, album, year, shoutcast
        // and description shows its heading, divider line and text only when the text is
        // non-empty, and hides all three otherwise.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case NOTIFICATION_VIEW_TRACK_INFO: {
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView;
                        View view;

                        textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                textView.setText(trackInfoTitle);
                            } else {
                                // An empty title still shows a placeholder rather than a blank
                                // heading.
                                textView.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        // Each heading, divider line and text view are shown or hidden together;
                        // any of them may be absent from the layout, hence the null checks.
                        view = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (view != null) {
                                view.setVisibility(View.VISIBLE);
                            }
                            if (artistLineView != null) {
                                artistLineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                            if (artistLineView != null) {
                                artistLineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        view = trackInfoView.findViewById(R.id.album_heading);
                        View albumLineView = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (view != null) {
                                view.setVisibility(View.VISIBLE);
                            }
                            if (albumLineView != null) {
                                albumLineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                            if (albumLineView != null) {
                                albumLineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        view = trackInfoView.findViewById(R.id.year_heading);
                        View yearLineView = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (view != null) {
                                view.setVisibility(View.VISIBLE);
                            }
                            if (yearLineView != null) {
                                yearLineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                            if (yearLineView != null) {
                                yearLineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        view = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (view != null) {
                                view.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLineView != null) {
                                shoutcastLineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                            if (shoutcastLineView != null) {
                                shoutcastLineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        view = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (view != null) {
                                view.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLineView != null) {
                                descriptionLineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The scroll offset is applied in a posted runnable so that it
                                    // runs after the new text has been laid out; scrolling earlier
                                    // would be limited by the old content height.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                            if (descriptionLineView != null) {
                                descriptionLineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }

                break;
            }
            case NOTIFICATION_GETTING_TRACK_INFO: {
                // Preparing the progress dialog is what starts the lookup. The task type depends
                // on the item: live streams use RemoteInfoTask, assets use AssetInfoTask and other
                // items use StreamInfoTask.
                final AudioItem trackInfoItem = gettingTrackInfoItem;
                if (trackInfoItem != null) {
                    // For live streams, the remote lookup runs only if this URL differs from
                    // lastHtml, the page the remote listener ($15) keeps when a stream sends one
                    // in place of its status page.
                    if (trackInfoItem.type.isLiveStream()) {
                        if (isNewHtml(trackInfoItem.uri)) {
                            gettingTrackInfoItem = trackInfoItem;
                            // The listener receives the item so it can report back through
                            // showTrackInfo, and the item's URL is the task's only input.
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(new Podcast_1586765642_608cfbdd13$15(this, trackInfoItem));
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{trackInfoItem.uri});
                        } else {
                            // The URL matches lastHtml, so no remote query is made and the dialog
                            // opens with empty metadata.
                            showTrackInfo(trackInfoItem, TrackInfo2.empty());
                        }
                    } else {
                        gettingTrackInfoItem = trackInfoItem;
                        TrackInfoCallback trackInfoListener = new Podcast_1586765642_608cfbdd13$16(this, trackInfoItem);
                        if (trackInfoItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String assetFromUri = trackInfoItem.uri;
                                String folderName = playlist != null ? playlist.folder : null;
                                // Asset paths are relative to the playlist folder when there is
                                // one: folder "pod" and uri "ep1.mp3" open "pod/ep1.mp3".
                                if (folderName != null && !"".equals(folderName)) {
                                    assetFromUri = folderName + "/" + assetFromUri;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(assetFromUri);
                                assetInfoTask.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                // When the asset cannot be opened, the task and item are dropped
                                // and a runnable built for this item is posted to the handler.
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Podcast_1586765642_608cfbdd13$17(this, trackInfoItem));
                                }
                            }
                        } else {
                            StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoListener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{trackInfoItem.uri});
                        }
                    }
                } else if (handler != null) {
                    // With no item to look up, a runnable for this activity is posted to the
                    // handler instead.
                    handler.post(new Podcast_1586765642_608cfbdd13$18(this));
                }

                break;
            }
            default: {
                break;
            }
        }
    }

    private void showPermissionRationale(String text,
                                         DialogInterface.OnClickListener onClickListener,
                                         DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one click listener, which tells them apart by the "which" argument.
        // Dismissing the dialog goes to the cancel listener.
        AlertDialog.Builder builder = new AlertDialog.Builder(Podcast_1586765642_608cfbdd13.this);
        builder.setMessage(text)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu rootMenu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, rootMenu);
        // When the share action is enabled it is pinned to the toolbar with its icon; otherwise
        // the item is removed from the menu.
        if (showShareAction) {
            MenuItem shareMenuItem = rootMenu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            rootMenu.removeItem(R.id.share);
        }
        // The refresh item exists only when needRefreshAction is set. A refresh requested before
        // the menu existed starts its animation here.
        if (needRefreshAction) {
            refreshMenuItem = rootMenu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            rootMenu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, rootMenu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // "Go to current track" is visible only when the service plays this playlist and the
        // playlist has a current index other than -1.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                if (isPlaying && index != -1) {
                    visible = true;
                }
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles the toolbar items. Unhandled items, and repeat items chosen while there is no
        // playlist, fall through to the superclass.
        boolean result = false;

        Intent intent;

        switch (item.getItemId()) {
            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                result = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    // Stopping goes through startService with the service's own stop action rather
                    // than a direct method call.
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            }
            case R.id.share: {
                String description = "";
                // The share text is built in order of preference: the service's now-playing text
                // and uri while it is active, then the playlist's current item, then the app name
                // inside listening_to.
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        // The no_track placeholder text is not shared as a title.
                        if (!title.equals(getString(R.string.no_track))) {
                            description = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    description = buildTrackDescription(playlist.getCurrentItem());
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                sendIntent.setType("text/plain");
                Podcast_1586765642_608cfbdd13.this.startActivity(sendIntent);
                result = true;
                break;
            }
            case R.id.goto_current_track: {
                if (playlist != null && audioService != null) {
                    boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    // The break inside this block skips the toast below. Without a playing current
                    // track the method shows no_current_track and still reports the item as
                    // handled.
                    if (isPlayingPlaylist && index != -1) {
                        intent = new Intent(this, Podcast_1586765642_608cfbdd13_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra(TRACK_INDEX, index);
                        // The episode screen receives the playlist through the manager's static
                        // current playlist, and the index through the TRACK_INDEX extra.
                        Podcast_1586765642_608cfbdd13_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        result = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
            case R.id.refresh: {
                // Saving the scroll position first lets refreshList restore it once the expanded
                // playlist arrives.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    // These menu choices pass null as the toast message, so only the indicator
                    // button shows a toast.
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                // Unlike the repeat items, the shuffle items need no playlist; the mode still goes
                // to the service if it is bound.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                result = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                result = true;
                break;
            }
            default:
                break;
        }

        // Lets the superclass handle items this switch did not claim.
        result = result || super.onOptionsItemSelected(item);

        return result;
    }

    @Override
    public final void openEpisode(int index) {
        // A negative index is ignored. Otherwise the episode screen opens after the interstitial
        // step, through ActivityLauncher.
        if (index < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast_1586765642_608cfbdd13_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(TRACK_INDEX, index);
        Podcast_1586765642_608cfbdd13_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    @Override
    public final void buildContextMenu(ContextMenu menu, int position) {
        // The menu is built only for a valid index. Every valid row gets track info, plus share
        // when enabled. Download, stream and playback items appear only while the cache service is
        // bound, split between remote items that are not yet downloaded and all other items.
        Playlist t_pl = playlist;
        if (t_pl != null && t_pl.isValidIndex(position)) {
            int index = position;
            AudioItem item = t_pl.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                // This branch covers remote items that are not local files and have not been
                // downloaded yet. Their playback items come from the live service state.
                if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isDownloaded(item.uri)) {
                    if (downloadEnabled) {
                        String fromUri = item.uri;
                        boolean addDownloadMenuItem = false;
                        if (audioCacheService != null) {
                            CacheItem.CacheStatus status = audioCacheService.getStatus(fromUri);
                            // Downloads are offered unless the item is queued, downloading,
                            // downloaded or playing. Download-and-play is additionally hidden
                            // while streaming, so a streaming item offers only "download".
                            addDownloadMenuItem = status != CacheItem.CacheStatus.QUEUED
                                    && status != CacheItem.CacheStatus.DOWNLOADING
                                    && status != CacheItem.CacheStatus.DOWNLOADED
                                    && status != CacheItem.CacheStatus.PLAYING;
                        }
                        if (addDownloadMenuItem) {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(ACTION_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(ACTION_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
                        }
                    }
                    String fromUri = item.uri;
                    boolean addCancelDownloadMenuItem = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheStatus status = audioCacheService.getStatus(fromUri);
                        // Cancel appears only while the download is actually in progress.
                        if (status == CacheItem.CacheStatus.DOWNLOADING) {
                            addCancelDownloadMenuItem = true;
                        }
                    }
                    if (addCancelDownloadMenuItem) {
                        menu.add(ACTION_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
                    }
                    fromUri = item.uri;
                    boolean addStreamMenuItem = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheStatus status = audioCacheService.getStatus(fromUri);
                        // Stream is offered unless the item is already streaming, downloading,
                        // downloaded or playing.
                        addStreamMenuItem = status != CacheItem.CacheStatus.STREAMING
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING;
                    }
                    if (addStreamMenuItem) {
                        menu.add(ACTION_STREAM, index, 0, R.string.audio_context_menu_stream);
                    }
                    boolean isPlayingPlaylistItem =
                            audioService != null && t_pl.isSamePlaylist(audioService.getPlaylist()) && t_pl.isCurrentIndex(index);
                    // Pause needs active playback. Stop also allows a paused track. Rewind needs a
                    // position above 0, or, for an item that is not current, saved cache progress
                    // above 0.
                    if (isPlayingPlaylistItem && audioService.isPlaying()) {
                        menu.add(ACTION_PAUSE, index, 0, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingPlaylistItem && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(ACTION_STOP, index, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(ACTION_REWIND, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(ACTION_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean isPlayingPlaylistItem =
                            audioService != null && t_pl.isSamePlaylist(audioService.getPlaylist()) && t_pl.isCurrentIndex(index);
                    // Local and downloaded items read playlist.state, which updateServicePlaylist
                    // copies from the service.
                    AudioService.PlaybackState playbackState = t_pl.state;
                    // Play is offered unless this row is the current item and already Playing.
                    // Pause appears while Playing or Preparing, and stop in any state other than
                    // Stopped.
                    if (!isPlayingPlaylistItem || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(ACTION_PLAY, index, 0, R.string.audio_context_menu_play);
                    }
                    if (isPlayingPlaylistItem) {
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(ACTION_PAUSE, index, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(ACTION_STOP, index, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(ACTION_REWIND, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(ACTION_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                    // Only downloaded items offer deleting their cached file.
                    if (item != null && audioCacheService.isDownloaded(item.uri)) {
                        menu.add(ACTION_DELETE, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            menu.add(ACTION_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            if (shareEnabled) {
                menu.add(ACTION_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist index. An id of -1 means the item did not come from
        // buildContextMenu, so the superclass handles it.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            case ACTION_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // The item is stored before showDialog, because onPrepareDialog reads
                        // gettingTrackInfoItem to start the lookup.
                        gettingTrackInfoItem = audioItem;
                        showDialog(NOTIFICATION_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            case ACTION_RINGTONE: {
                if (ringtoneMenuEnabled) {
                    // Setting a sound needs two grants. First the system write-settings
                    // permission, through a settings screen when it is missing, then storage
                    // permission, after which setAsRingtone runs.
                    if (canWriteSettings()) {
                        requestStorageAndSetRingtone(PERMISSION_REQUEST_RINGTONE, index);
                    } else {
                        requestWriteSettingsAndSetRingtone(PERMISSION_REQUEST_RINGTONE, index);
                    }
                }
                break;
            }
            case ACTION_NOTIFICATION_SOUND: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetRingtone(PERMISSION_REQUEST_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsAndSetRingtone(PERMISSION_REQUEST_NOTIFICATION, index);
                    }
                }
                break;
            }
            case ACTION_ALARM_SOUND: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetRingtone(PERMISSION_REQUEST_ALARM, index);
                    } else {
                        requestWriteSettingsAndSetRingtone(PERMISSION_REQUEST_ALARM, index);
                    }
                }
                break;
            }
            case ACTION_SHARE: {
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String description = buildTrackDescription(audioItem);
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case ACTION_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent separate from earlier
                        // ones, so its track index and title extras are not replaced by a matching
                        // older intent.
                        int requestCode = IdGenerator.next();
                        PendingIntent autoplayIntent =
                                getPlayPendingIntent(this, playlist, index, audioItem.title, requestCode);
                        if (autoplayIntent != null) {
                            // A bound cache service is called directly. Otherwise an explicit
                            // DOWNLOAD intent with the same autoplay extras starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent intent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", true);
                                intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case ACTION_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Without a bound cache service, the download request travels as a
                        // DOWNLOAD intent with autoplay set to false.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.download(audioItem.uri, false);
                        }
                    }
                }
                break;
            }
            case ACTION_CANCEL_DOWNLOAD: {
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            }
            // Streaming and playing share playTrack; the service decides from the cache state
            // whether the track streams.
            case ACTION_STREAM:
            case ACTION_PLAY: {
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case ACTION_PAUSE: {
                // Pause and stop apply only to the current item of the playlist the service is
                // playing; any other row is ignored.
                boolean isPlayingPlaylistItem =
                        audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index);
                if (isPlayingPlaylistItem) {
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case ACTION_STOP: {
                boolean isPlayingPlaylistItem =
                        audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index);
                if (isPlayingPlaylistItem) {
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case ACTION_REWIND: {
                // For the current playing item the player seeks to 0 and the saved progress is
                // cleared. For any other item only the saved progress is cleared, which playTrack
                // later sends as SEEK_TO. For example, a saved 90000 becomes 0, so the next play
                // starts at the beginning.
                boolean rewound = false;
                if (audioService != null && playlist != null) {
                    boolean isPlayingPlaylistItem =
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isPlayingPlaylistItem) {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        rewound = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            rewound = true;
                        }
                    }
                    // Rows are redrawn only when a rewind actually happened.
                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case ACTION_DELETE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Deletion goes to the bound service, or to a DELETE intent when the
                        // service is not bound.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.belrelia.audiobook.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }

        // Every action case that breaks counts as handled.
        return true;
    }

    private void startRefreshAnimation() {
        // When the menu item exists, its action view is expanded now and no deferral is recorded.
        // When it does not exist yet, the flag is set so that onCreateOptionsMenu starts the
        // animation later.
        boolean setStartProgressWhenReadyFlag = true;

        if (refreshMenuItem != null) {
            setStartProgressWhenReadyFlag = false;

            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }

        startProgressWhenReady = setStartProgressWhenReadyFlag;
    }

    private void stopRefreshAnimation() {
        // Collapses the animation if the menu item exists and clears any deferred start, so a
        // later onCreateOptionsMenu does not restart it.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved on every pause so refreshList can return to the same row.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The lookup item is written only while a lookup is pending; its presence on restore
        // forces a fresh playlist load in onCreate.
        if (gettingTrackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, gettingTrackInfoItem);
        }
        outState.putString(LAST_BAD7_HTML, lastHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The dialog's scroll offset is read from the live view only while it is showing;
        // otherwise the last stored value is not written.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this pause is part of a configuration change. onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDestroy() {
        // Stops any running lookup and drops the item and service references before the activity
        // goes away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Transport buttons go to the service when it plays this playlist. When it plays another
        // list or none, prev and next only move this playlist's cursor and redraw. The two
        // indicator buttons cycle the shuffle and repeat modes.
        if (v != null) {
            int id = v.getId();

            Intent intent = null;

            if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
            } else if (id == R.id.play) {
                // Play hands this playlist to the service and starts at its current index, or at 0
                // when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", (playlist != null) ?
                            playlist.getCurrentIndex() :
                            0);
                    intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
                if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast for each new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }

            // An intent exists only for buttons that needed the service and found it bound.
            if (intent != null) {
                startService(intent);
                if (id == R.id.play) {
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
        }
    }

    private Playlist.ShuffleMode getPlayOrder() {
        Playlist.ShuffleMode shuffleMode = null;

        if (shuffleMode == null) {
            // Precedence: the playlist's mode, then the service's mode, then SEQUENTIAL when
            // neither exists.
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
     * Repeat reads as the playlist's current mode, OFF while there is no playlist.
     */
    private Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart. Status EXPANDED triggers a new
        // expansion, SAVED reloads with a 24 hour max age, and any other status does nothing.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus playlistStatus = Podcast_1586765642_608cfbdd13_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Track info state for the dialogs. It is package-visible because the lookup listener classes
     * and showTrackInfo fill it, and it is saved in the instance state.
     */
    boolean showingTrackInfo;
    /**
     * Volatile so that a write made on any thread is seen by the comparison in isNewHtml.
     */
    volatile String lastHtml;
    AudioItem gettingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Small mutators that let the lookup listeners reset this activity's state.
     */
    void clearTrackInfoTask() {
        trackInfoTask = null;
    }

    void clearTrackInfoItem() {
        gettingTrackInfoItem = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    void showTrackInfo(final AudioItem item, final TrackInfo2 metadata) {
        // The task and item are cleared at once, and the dialog work is posted to the handler's
        // thread. There the progress dialog is removed, the fields are filled, and the info dialog
        // is shown.
        clearTrackInfoTask();
        clearTrackInfoItem();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(NOTIFICATION_GETTING_TRACK_INFO);
                    String shoutcastText = "";
                    // Metadata counts as present unless it is null or the same object as
                    // TrackInfo2.empty().
                    if (metadata != null &&
                            metadata != TrackInfo2.empty()) {
                        String sep = System.getProperty("line.separator");
                        // With a song title the heading becomes the item title, a blank line, then
                        // the song, for example "Ep 1", a blank line, "Song".
                        trackInfoTitle = metadata.getSongTitle().length() > 0 ?
                                item.title + sep + sep + metadata.getSongTitle() :
                                item.title;
                        StringBuilder sb = new StringBuilder();
                        // A non-zero status means online. The listener counts, peak, maximum and
                        // bitrate follow, one per line.
                        sb.append(getString(metadata.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline))
                            .append(sep)
                            .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners))
                            .append(sep)
                            .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                            .append(sep)
                            .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                            .append(sep)
                            .append(getString(R.string.metadata_bitrate, metadata.bitrate));
                        shoutcastText = sb.toString();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are blanked; only the description comes from the
                    // item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(NOTIFICATION_VIEW_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Returns true only for a non-null URL that differs from the text kept in lastHtml.
     */
    private boolean isNewHtml(String html) {
        boolean result = false;
        if (html != null) {
            if (!html.equals(lastHtml)) {
                result = true;
            }
        }
        return result;
    }

    private class AudioCacheServiceConnection implements ServiceConnection {
        /**
         * Takes the service from the binder, merges the asset cache into this screen's cache and
         * selects it, enables caching if the service plays this playlist, gives the adapter the
         * cache, then starts a sync.
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.mergeAndDelete(CACHE_ASSET_FILENAME);
            audioCacheService.selectCache(CACHE_FILENAME);
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setCacheEnabled(true);
                }
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }
            cacheSyncTask = new Podcast_1586765642_608cfbdd13.CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Detaches the cache from the adapter so rows stop reading a disconnected service.
            cacheBound = false;
            cacheStatus = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    }

    private AudioCacheServiceConnection cacheConnection = new AudioCacheServiceConnection();

    private class AudioServiceConnection implements ServiceConnection {
        /**
         * Takes the service from the binder. When the service holds the same playlist, its
         * instance replaces the local one so both share state. When it holds none or an empty one,
         * the local list is given to it. Then a sync runs and any pending autoplay fires.
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            audioBound = true;

            if (playlist != null && audioService != null) {
                Playlist loadedPlaylist = audioService.getPlaylist();
                // A different, non-empty playlist in the service is left alone; only the sync and
                // autoplay below still run.
                if (loadedPlaylist != null && loadedPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(loadedPlaylist)) {
                        playlist = loadedPlaylist;
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(loadedPlaylist);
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
                cacheSyncTask = new Podcast_1586765642_608cfbdd13.CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }
                // Consumes the pending autoplay here when the service connects after the playlist
                // is already known.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else {
                    if (autoPlayFirst) {
                        playTrack(0);
                        autoPlayFirst = false;
                    }
                }
            }

            // The service is now reachable, so the menu is rebuilt to update the
            // go-to-current-track item.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioBound = false;
        }
    }

    private AudioServiceConnection audioConnection = new AudioServiceConnection();

    /**
     * Hands the given playlist to the audio service, keeping the track it is currently playing,
     * and sets the seek bar to that track's length.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentServicePlaylist = audioService.getPlaylist();
            if (currentServicePlaylist != null) {
                // This compares the service's list with the field playlist, which callers have
                // already set to newPlaylist. A list that is not equal and not the same playlist
                // leaves the service untouched through the early return.
                if (!currentServicePlaylist.isEqualTo(playlist)) {
                    if (!currentServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Finds the service's playing track in the new list, first by item and then by
                    // uri. For example, if the service is on item X at index 3 and X sits at index
                    // 5 in the new list, the current index becomes 5.
                    int playlistIndex = currentServicePlaylist.getCurrentIndex();
                    if (playlistIndex == -1 || !AudioItem.areSame(currentServicePlaylist.getItem(playlistIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            playlistIndex = newPlaylist.indexOf(currentItem);
                            if (playlistIndex == -1) {
                                playlistIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            playlistIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(playlistIndex)) {
                        newPlaylist.setCurrentIndex(playlistIndex);
                    }
                }
                // Copies the player state so that buildContextMenu's playlist.state matches the
                // service.
                newPlaylist.state = audioService.getState();
                if (seekBar != null) {
                    seekBar.setMax(Math.max(audioService.getDuration(), 0));
                }
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    private void playTrack(int index) {
        // Sets the current index, takes the item from the adapter, hands the playlist to the
        // service and starts PLAY with the saved cache position as SEEK_TO when that position is 0
        // or more. Nothing is sent while the adapter, the item or the service is missing.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", index);
            if (audioCacheService != null) {
                int cachedPlayPosition = audioCacheService.getProgress(item.uri);
                if (cachedPlayPosition >= 0) {
                    serviceIntent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", cachedPlayPosition);
                }
            }
            startService(serviceIntent);

            // Forces setStatusText to look up the title view again on the next update.
            trackTitleView = null;

            // Binds with the play intent when not yet bound, so the connection callback follows
            // this start.
            if (!audioBound) {
                audioBinding = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private boolean isPlayingPlaylist() {
        boolean isPlayingPlaylist =
            audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        return isPlayingPlaylist;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The seek bar is looked up on each start because onStop drops the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        playerType = PodcastPreferences.getPlayerType(this);

        // Binding only when neither bound nor binding avoids a second bindService while the first
        // is still pending.
        if (!audioBound && !audioBinding) {
            audioBinding = true;
            Intent serviceIntent = new Intent("com.belrelia.audiobook.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent serviceIntent = new Intent("com.belrelia.audiobook.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds. When it is already bound, the asset merge and cache selection run again
            // instead.
            startService(serviceIntent);
            bindService(serviceIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.mergeAndDelete(CACHE_ASSET_FILENAME);
            audioCacheService.selectCache(CACHE_FILENAME);
        }

        // Each receiver is registered only while its field is null. onStop unregisters it and
        // resets the field, so a receiver has at most one registration.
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
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belrelia.audiobook.broadcast.STATE_CHANGED");
            filter.addAction("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belrelia.audiobook.broadcast.POSITION_CHANGED");
            filter.addAction("com.belrelia.audiobook.broadcast.TRACK_CHANGED");
            filter.addAction("com.belrelia.audiobook.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belrelia.audiobook.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belrelia.audiobook.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belrelia.audiobook.Podcast_1586765642_608cfbdd13.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belrelia.audiobook.Podcast_1586765642_608cfbdd13.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belrelia.audiobook.Podcast_1586765642_608cfbdd13.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.belrelia.audiobook.Podcast_1586765642_608cfbdd13.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belrelia.audiobook.Podcast_1586765642_608cfbdd13.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving.
        if (playlistExpandable) {
            if (!Podcast_1586765642_608cfbdd13_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // Cancels the pending sync task so that its result is not applied after the screen has
        // stopped.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }

        // Rows stop reading the cache before the cache service is unbound.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheSnapshot) null);
        }

        // Called before the field is reset to null, so it receives the live service (or null when
        // it was never bound).
        AudioCacheService.requestSave(this, audioCacheService);

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Drops the view references; onStart and setStatusText look them up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    private static boolean isExternalStorageMounted() {
        // True only when the external storage state is exactly MEDIA_MOUNTED.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // Applies the mode to the service and the playlist, then stores its name with commit,
        // which writes synchronously. A non-empty message is shown through the shared toast.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences repeatModePrefs =
                getSharedPreferences("com.belrelia.audiobook.SoundBoardActivity", Context.MODE_PRIVATE);
        if (repeatModePrefs != null) {
            SharedPreferences.Editor editor = repeatModePrefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null) {
            if (toastMessage.length() > 0) {
                if (toastMessage != null) {
                    if (toastMessage.length() > 0) {
                        if (toast == null) {
                            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                        }
                        if (toast != null) {
                            toast.setText(toastMessage);
                            toast.show();
                        }
                    }
                }
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // Shuffle goes to the service and the playlist only; unlike repeat, it is not written to
        // preferences.
        if (audioService != null) {
            audioService.setShuffleMode(shuffleMode);
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    private void setStatusText(String text) {
        // The text is stored even when the title view cannot be found, so onSaveInstanceState
        // still captures it.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        // Looked up on first use; the reference then stays cached.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // A grant sets the sound for the stored item with the type matching the request code. The
        // pending state is cleared whatever the outcome.
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    private void loadPlaylist(long maxAgeMsecs) {
        // Asks the manager to load the stored playlist file with the given max age. The result
        // arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        Intent loadIntent = new Intent(
                "com.belrelia.audiobook.Podcast_1586765642_608cfbdd13.PlaylistManager.action.LOAD",
                null,
                this,
                Podcast_1586765642_608cfbdd13_PlaylistManager.class);
        loadIntent.putExtra(
                "com.belrelia.audiobook.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        loadIntent.putExtra(
                "com.belrelia.audiobook.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMsecs);
        startService(loadIntent);
    }

    private void expandPlaylist() {
        // Seeds the manager with an empty playlist carrying the name, modes and detail screen,
        // then sends EXPAND with the four resource array ids and a request to save afterwards. The
        // result arrives as PLAYLIST_EXPANDED or ERROR.
        Intent loadIntent = new Intent(
                "com.belrelia.audiobook.Podcast_1586765642_608cfbdd13.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Podcast_1586765642_608cfbdd13_PlaylistManager.class);
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.name = "Podcast_1586765642_608cfbdd13/podcast_playlist_50";
        playlistBuilder.source = Playlist.PlaylistSource.MANUAL;
        playlistBuilder.shuffleMode = getPlayOrder();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.detailActivityClassName = "com.belrelia.audiobook.Podcast_1586765642_608cfbdd13_Episode";
        Podcast_1586765642_608cfbdd13_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        loadIntent.putExtra(
                        "com.belrelia.audiobook.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Podcast_1586765642_608cfbdd13_track_files);
        loadIntent.putExtra(
                    "com.belrelia.audiobook.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Podcast_1586765642_608cfbdd13_track_titles);
        loadIntent.putExtra(
                "com.belrelia.audiobook.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast_1586765642_608cfbdd13_track_descriptions);
        loadIntent.putExtra(
                    "com.belrelia.audiobook.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Podcast_1586765642_608cfbdd13_track_types);
        loadIntent.putExtra(
                    "com.belrelia.audiobook.PlaylistManager.extra.FILENAME",
                    PLAYLIST_FILENAME);
        loadIntent.putExtra(
                    "com.belrelia.audiobook.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    true);
        startService(loadIntent);
        startRefreshAnimation();
    }

    private void savePlaylist() {
        // The manager saves whatever its static current playlist is, so the screen's playlist is
        // set there before the SAVE intent starts.
        Intent saveIntent = new Intent(
                "com.belrelia.audiobook.Podcast_1586765642_608cfbdd13.PlaylistManager.action.SAVE",
                null,
                this,
                Podcast_1586765642_608cfbdd13_PlaylistManager.class);
        saveIntent.putExtra(
                "com.belrelia.audiobook.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        Podcast_1586765642_608cfbdd13_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void refreshList() {
        // On the first call this creates the adapter, later calls swap in the current playlist and
        // cache. The saved scroll position is then restored, and any pending autoplay runs once
        // both a playlist and a service exist.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        audioCacheService,
                        R.layout.podcast_list_row_podcast_1586765642_608cfbdd13));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCache(audioCacheService);
                }
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            boolean isPlayingPlaylist;
            if (autoPlayTrack >= 0) {
                isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay starts only if the service is stopped, or paused on another playlist.
                // For example, with autoPlayTrack 2 and the service paused on this same playlist,
                // nothing plays but autoPlayTrack is still reset to -1.
                if (audioService.isStopped() ||
                        (audioService.isPaused() &&
                                (!isPlayingPlaylist))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (autoPlayFirst) {
                    isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() &&
                                    (!isPlayingPlaylist))) {
                        playTrack(0);
                    }
                } else {
                    // With no autoplay pending, the method ends here.
                    return;
                }
            }
            autoPlayFirst = false;
        }
    }

    private boolean canWriteSettings() {
        // Before Android M, writing system settings needs no runtime grant, so the check passes.
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private void requestWriteSettingsAndSetRingtone(int requestCode, int index) {
        // Remembers the request and item, then explains why the permission is needed. OK opens the
        // system write-settings screen for this package, and onActivityResult continues from
        // there. Any other button, or cancelling, clears the pending state.
        this.pendingPermissionRequest = requestCode;
        this.pendingPermissionItem = index;

        showPermissionRationale(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.belrelia.audiobook"));
                            startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS);
                            break;
                        default:
                            Podcast_1586765642_608cfbdd13.this.pendingPermissionRequest = -1;
                            Podcast_1586765642_608cfbdd13.this.pendingPermissionItem = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Podcast_1586765642_608cfbdd13.this.pendingPermissionRequest = -1;
                    Podcast_1586765642_608cfbdd13.this.pendingPermissionItem = -1;
                }
            });
    }

    private void requestStorageAndSetRingtone(int requestCode, int index) {
        // When storage permission is missing, a rationale shown first leads to a permission
        // request using the stored code, and otherwise the request is made at once. When the
        // permission is already held, the sound is set immediately and the pending state cleared.
        this.pendingPermissionRequest = requestCode;
        this.pendingPermissionItem = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Podcast_1586765642_608cfbdd13.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    default:
                                        Podcast_1586765642_608cfbdd13.this.pendingPermissionRequest = -1;
                                        Podcast_1586765642_608cfbdd13.this.pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Podcast_1586765642_608cfbdd13.this.pendingPermissionRequest = -1;
                                Podcast_1586765642_608cfbdd13.this.pendingPermissionItem = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case PERMISSION_REQUEST_RINGTONE: {
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case PERMISSION_REQUEST_NOTIFICATION: {
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case PERMISSION_REQUEST_ALARM: {
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionItem = -1;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the write-settings screen, the storage step resumes only if the grant is now held
        // and a request is still pending; otherwise the pending state is dropped.
        switch (requestCode) {
            case REQUEST_CODE_MANAGE_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingPermissionItem != -1) {
                        requestStorageAndSetRingtone(pendingPermissionRequest, pendingPermissionItem);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionItem = -1;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setAsRingtone(int index, int ringtoneType) {
        // Requires mounted storage, a playlist, a valid index and a track that is not a live
        // stream. Each failure shows a toast that names the sound type where it applies.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                Podcast_1586765642_608cfbdd13.this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        boolean permittedByPrefs = true;
                        // Only the ringtone type depends on isOnCellular; notification and alarm
                        // sounds go ahead whatever the phone type.
                        if (!isOnCellular() &&
                                ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            permittedByPrefs = false;
                        }
                        if (permittedByPrefs) {
                            Intent intent =
                                    new Intent(Podcast_1586765642_608cfbdd13.this, SetRingtoneService.class);
                            // The item, the playlist folder and the type go to SetRingtoneService,
                            // whose result comes back as a RINGTONE_SET or ERROR broadcast.
                            intent.putExtra("com.belrelia.audiobook.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.belrelia.audiobook.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.belrelia.audiobook.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(
                                    Podcast_1586765642_608cfbdd13.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(
                            Podcast_1586765642_608cfbdd13.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                        Podcast_1586765642_608cfbdd13.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    Podcast_1586765642_608cfbdd13.this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private boolean isOnCellular() {
        // Decides from the device's phone type, not from the current network. GSM, CDMA and SIP
        // give true, NONE gives false, and any other type or a missing TelephonyManager keeps the
        // default of true.
        boolean isOnCellular = true;

        TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            switch (telephonyManager.getPhoneType()) {
                case TelephonyManager.PHONE_TYPE_GSM:
                case TelephonyManager.PHONE_TYPE_CDMA:
                case TelephonyManager.PHONE_TYPE_SIP:
                    isOnCellular = true;
                    break;
                case TelephonyManager.PHONE_TYPE_NONE:
                    isOnCellular = false;
                    break;
                default:
                    break;
            }
        }

        return isOnCellular;
    }

    private String getRingtoneTypeName(int ringtoneType) {
        final String ringtoneTypeName;

        // Only the three RingtoneManager types have names; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM: {
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            }
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return ringtoneTypeName;
    }

    // Scroll Position Utils

    private void saveScrollPosition() {
        // Stores the first completely visible row (0 when none is fully visible), together with
        // the playlist's state name and current index, in this activity's preferences.
        if (layoutManager != null) {
            int index = 0;
            int foundIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (foundIndex != -1) {
                index = foundIndex;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Scrolls to the saved row, or to row 0 when nothing was saved.
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }
}
