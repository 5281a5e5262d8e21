/*
 * Shows a podcast's episodes in a RecyclerView and lets the user play, stream, download, rewind,
 * delete, share and inspect them by calling and sending intents to an audio playback service and
 * an audio cache service. onStart binds both services and registers four local broadcast
 * receivers, and onStop saves state, unbinds and unregisters them. The connections and receivers
 * fill the shared fields that nearly every method null-checks. The playlist arrives from a
 * playlist manager service as PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcasts, or is built
 * straight from resource arrays. CacheSyncTask reconciles cache entries with stored files and
 * playback state and redraws rows when something changed.
 */
package com.belrelia.audiobook;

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
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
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
 * Passes itself as the first three constructor arguments of PlaylistAdapter (see
 * updatePlaylistAdapter). It receives the player button clicks in onClick, opens the detail screen
 * in openEpisode and fills each row's context menu in buildContextMenu. The chosen entry comes
 * back through onContextItemSelected.
 */
public class Podcast_1585029692_f2da601784 extends AndromoActivity implements View.OnClickListener,
        ContextListener.EpisodeClickListener, ContextListener.ContextMenuBuilder,
        PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterLongClickListener
{
    //region Constants
    private static final int MENU_GROUP_ID_DOWNLOAD = 11;
    /**
     * Every context menu entry is added with one of these group ids and with the row's playlist
     * index as its item id, so onContextItemSelected finds the action from the group and the track
     * from the item id. All fourteen values differ, which keeps the switch cases apart. The
     * ringtone, notification and alarm groups equal 1, 2 and 3, the same literals
     * onContextItemSelected passes on as sound types.
     */
    private static final int MENU_GROUP_ID_DOWNLOAD_ONLY = 12;
    private static final int MENU_GROUP_ID_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_ID_STREAM = 14;
    private static final int MENU_GROUP_ID_PLAY = 15;
    private static final int MENU_GROUP_ID_PAUSE = 16;
    private static final int MENU_GROUP_ID_STOP = 17;
    private static final int MENU_GROUP_ID_REWIND = 18;
    private static final int MENU_GROUP_ID_DELETE = 19;
    private static final int MENU_GROUP_ID_SHARE = 4;
    private static final int MENU_GROUP_ID_RINGTONE = 1;
    private static final int MENU_GROUP_ID_NOTIFICATION = 2;
    private static final int MENU_GROUP_ID_ALARM = 3;
    private static final int MENU_GROUP_ID_INFO = 6;
    //endregion

    //region Private variables
    private static boolean cacheEnabled = true;
    /**
     * Static, so one checker serves every instance of this screen; isParentReachable asks it, with
     * the "material" argument, whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentActivityChecker navigationHelper = new AndromoActivity.ParentActivityChecker();

    /**
     * The list this screen shows and controls. When the service already holds the same playlist,
     * the service's instance replaces it; on PLAYLIST_LOADED or PLAYLIST_EXPANDED, the playlist
     * manager's loaded instance replaces it. It stays null until one of those or onCreate's direct
     * build sets it.
     */
    private Playlist playlist;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so after onStop it
     * can still refer to the service although the binding is gone.
     */
    private AudioService audioService;
    /**
     * Set when the cache connection attaches and cleared in onStop after unbinding. While it is
     * null, delete and download fall back to intents sent to AudioCacheService, and other cache
     * work is skipped.
     */
    private AudioCacheService audioCacheService;
    private CacheSnapshot audioCache;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * True when the track resources describe a playlist the manager can expand. It chooses loading
     * over a direct build in onCreate, enables re-expanding or reloading in onRestart and enables
     * saving in onStop. It is kept across recreation in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set whenever the playlist
     * is expandable.
     */
    private boolean needRefreshAction;
    private boolean retainingConfig;
    /**
     * Records that a refresh spinner should be running while refreshMenuItem does not exist yet;
     * onCreateOptionsMenu starts the spinner once the item is found.
     */
    private boolean refreshProgress;
    /**
     * autoPlayPending asks for track 0, and autoPlayTrackIndex asks for a given track, once both
     * the service and the playlist exist; -1 means no track. Whichever of onServiceConnected or
     * updatePlaylistAdapter runs first with both present consumes the request.
     */
    private boolean autoPlayPending;
    private int autoPlayTrackIndex = -1;
    /**
     * These flags gate the ringtone, notification and alarm entries in onContextItemSelected; all
     * three start false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    /**
     * Toggled by each tick of timeBlinker. The tick applies the old value before flipping it, so
     * the first tick makes the time text invisible.
     */
    private boolean blinkVisible = false;
    /**
     * The last text given to setTrackTitle; it is saved as StatusText and reapplied in onCreate
     * after recreation.
     */
    private String statusText;
    /**
     * State of the track-info dialog (dialog id 2): whether it is open, the texts onPrepareDialog
     * puts in its sections, and the scroll offset of its description. All are written to the saved
     * instance state and read back in onCreate, so after rotation the dialog comes back with the
     * same content.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * The track whose info is being fetched while progress dialog 3 is up; onPrepareDialog starts
     * the fetch for it. It is saved as GettingTrackInfo, and a restored non-null value makes
     * onCreate treat the info dialog as showing.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch; the progress dialog's cancel listener cancels it, and so does
     * onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * isNewHtml compares a live stream's url against this value to decide whether to fetch remote
     * info again. It is saved and restored under the key LastBad7Html, and volatile makes a write
     * on one thread visible to reads on another.
     */
    volatile String lastBadHtml;
    /**
     * audioCacheStarted marks that the cache service was started and a bind was requested, so a
     * second onStart before the connection arrives does not start and bind it again.
     * audioCacheBound turns true only when the connection arrives. onStop clears both.
     */
    private boolean audioCacheBound;
    private boolean audioCacheStarted;
    /**
     * The latest sync task started by startCacheSync; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * serviceBindRequested keeps onStart and playTrackAt from binding a second time while a bind
     * is pending. serviceBound turns true in onServiceConnected. onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * shareAllowed adds the Share entry to the context menu and enables its handling;
     * shareMenuShown keeps the toolbar share action in onCreateOptionsMenu.
     */
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;
    /**
     * The toolbar refresh item, or null when the menu has none. Starting and stopping the refresh
     * spinner expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * -1 until onCreate fills it once; it is passed to AppUtils.getAppName when share text falls
     * back to the app name.
     */
    int appTitleId = -1;
    /**
     * The sound type (1 ringtone, 2 notification, 3 alarm) and the row index that wait for a
     * permission or write-settings result; -1 means nothing is pending. The permission and
     * settings handlers reset both to -1 when they are done with them.
     */
    private int pendingRequestType = -1;
    private int pendingRequestIndex = -1;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * Created once and reused, so a new mode message replaces the text of the toast already on
     * screen instead of queuing another toast.
     */
    private Toast toast = null;
    private int defaultTitleColor = -536870913;
    private int defaultTextColor = -536870913;
    private int toolbarColor;
    /**
     * A Handler built without a Looper argument is tied to the thread that constructs the
     * activity, its main thread, so runnables posted here run on that thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * The screen rotation, read from the default display in onCreate.
     */
    private int displayRotation = -1;

    /**
     * When the playback service connects, this adopts or supplies the playlist, turns on caching
     * for it, starts a cache sync and runs any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder whose serviceRef supplies the service; the test
            // below guards against a null result.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            isProgressShown();
            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // There are three outcomes. If the service holds a non-empty playlist that is this
                // same playlist, its instance replaces ours so the current index and state match
                // what plays. If the service holds no playlist or an empty one, ours is handed to
                // it. If it holds a different non-empty playlist, that playlist is left playing
                // untouched.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(isCachingSupported());
                        isCachingSupported();
                        // The adapter and the seek bar are pointed at the adopted instance, so the
                        // rows and the bar reflect the service's track.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                        if (seekBar != null)
                        {
                            // Math.max keeps a negative duration from becoming the bar's maximum,
                            // so the maximum is always 0 or more.
                            seekBar.setMax(Math.max(audioService.getDuration(), 0));
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(isCachingSupported());
                }
                isCachingSupported();
                startCacheSync();
                // An explicit track index wins over the general request for track 0. Both requests
                // are cleared, so autoplay runs only once.
                if (autoPlayTrackIndex >= 0)
                {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Rebuilds the options menu, because the visibility of the go-to-current-track item
            // depends on the service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    };

    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            audioCacheBound = true;
            // Calls mergeAndDelete on audio_cache.dat and then selects this screen's own cache
            // file. onStart repeats both calls when the service is already bound.
            audioCacheService.mergeAndDelete("audio_cache.dat");
            audioCacheService.selectCache("Podcast_1585029692_f2da601784_cache.dat");
            isCachingSupported();
            // Caching on the playback service is switched on only when the service plays this
            // playlist.
            if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))) {
                audioService.setCacheEnabled(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The adapter's cache is set to null so rows stop reading from a service that has
            // gone.
            audioCacheBound = false;
            audioCache = null;
            isCachingSupported();
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };

    /**
     * Each tick flips the current-time text between visible and invisible, which makes the time
     * blink.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Shows the service's position on the seek bar and in the time text. While the service plays,
     * it reposts itself for one second later, so polling stops by itself once playback ends.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position. The bar is given -1, which a
                    // ProgressBar clamps to its minimum, and the text reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Reposted through the seek bar for 1000 ms later.
                        seekBar.postDelayed(Podcast_1585029692_f2da601784.this.progressUpdater, 1000L);
                    }
                    return;
                }
                isProgressShown();
            }
        }
    };
    //endregion

    //region Inner classes
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {}

        /**
         * Runs on a background thread and returns a Boolean telling whether any cache entry
         * changed. For each track with a cache entry, it reconciles the downloaded flag with the
         * file on storage. When the service exists, it also starts queued downloads if downloads
         * are allowed, marks a stale PLAYING or STREAMING entry STOPPED, and writes the real state
         * of the track the service plays. Cancellation is checked before each track.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            // The fields are copied into locals, so the loops below keep working on one playlist
            // and one set of services even if the fields are reassigned while the task runs.
            Playlist playlist = Podcast_1585029692_f2da601784.this.playlist;
            AudioCacheService audioCacheService = Podcast_1585029692_f2da601784.this.audioCacheService;
            AudioService audioService = Podcast_1585029692_f2da601784.this.audioService;
            Playlist currentPlaylist = playlist;
            boolean changed = false;
            if ((currentPlaylist != null) && (audioCacheService != null))
            {
                // Read once per run. While storage is unavailable, every downloaded flag checked
                // below is cleared and every DOWNLOADED status drops to NONE.
                boolean storageAvailable = StorageChecker.isExternalStorageAvailable();
                boolean networkAvailable = StorageChecker.isDownloadAllowed();
                if (audioService != null)
                {
                    // When the service plays another playlist, playingItem is AudioItem.empty()
                    // and playlistActive is false, which keeps the per-track playback updates
                    // below from running.
                    boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem playingItem = playlistActive ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); i++)
                    {
                        AudioItem track = playlist.getItem(i);
                        if (track != null)
                        {
                            String uri = track.uri;
                            boolean isPlayingTrack = track.isSameAs(playingItem);
                            if (audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = audioCacheService.get(uri);
                                // If the downloaded flag is set, it is cleared when storage is
                                // unavailable or the file is gone. If the flag is unset but the
                                // status is DOWNLOADED, the flag is set when the file exists;
                                // otherwise the status drops to NONE. Example: status DOWNLOADED,
                                // flag false, file present and storage up give flag true and
                                // changed true, so onPostExecute redraws the list.
                                if (cacheItem.downloaded)
                                {
                                    if (!(storageAvailable && cachedFileExists(cacheItem.fileName)))
                                    {
                                        audioCacheService.setDownloadedFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    if (storageAvailable && cachedFileExists(cacheItem.fileName)) {
                                        audioCacheService.setDownloadedFlag(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                // The status is read from the CacheItem fetched above.
                                CacheItem.CacheStatus status = cacheItem.status;
                                // A QUEUED entry is downloaded now if downloads are allowed, but
                                // only for a remote track that is not a live stream.
                                if (networkAvailable && (status == CacheItem.CacheStatus.QUEUED))
                                {
                                    if (track.isRemote() && (!track.type.isLiveStream()))
                                    {
                                        audioCacheService.download(track.uri, false);
                                    }
                                }
                                else if (((status == CacheItem.CacheStatus.PLAYING) || (status == CacheItem.CacheStatus.STREAMING))
                                        && ((!playlistActive) || (!isPlayingTrack)))
                                {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // For the track the service plays in this playlist, the cache status
                            // follows the service: STREAMING or PLAYING while it plays, PAUSED
                            // while it is paused. In any other state the loop moves on without
                            // writing anything or marking a change.
                            if (playlistActive && isPlayingTrack)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                }
                                else
                                {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the playback service, only the downloaded flags are reconciled, by
                    // the same rules as above; play states are left alone.
                    int count = playlist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); i++)
                    {
                        AudioItem track = playlist.getItem(i);
                        if (track != null)
                        {
                            String uri = track.uri;
                            if (audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = audioCacheService.get(uri);
                                // A flagged entry whose file still exists needs nothing, so the
                                // loop moves on without setting changed.
                                if (cacheItem.downloaded)
                                {
                                    if (storageAvailable && cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setDownloadedFlag(uri, false);
                                }
                                else
                                {
                                    // An unflagged entry is touched only when its status is
                                    // DOWNLOADED.
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && cachedFileExists(cacheItem.fileName)) {
                                        audioCacheService.setDownloadedFlag(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Boxed to a Boolean for onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Runs on the main thread. A cancelled task or an unchanged cache leaves the list
            // alone; otherwise every row is redrawn.
            if ((!isCancelled()) && changed && (recyclerView != null)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reacts to cache service broadcasts. A status change or a finished load of a relevant cache
     * file redraws the list. The deletion of one of this playlist's tracks, and an error with a
     * non-empty message, each show a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCachingSupported();
            String action = intent.getAction();
            if ("com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String uri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && (playlist != null)) {
                    playlist.indexOfUri(uri);
                }
            }
            else if ("com.belrelia.audiobook.AudioCache.broadcast.DELETED".equals(action))
            {
                String uri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                // The toast appears only when the deleted uri belongs to this playlist, because
                // indexOfUri returns -1 for any other uri.
                if ((uri != null) && (uri.length() > 0) && (playlist != null) && (playlist.indexOfUri(uri) != -1))
                {
                    Toast.makeText(Podcast_1585029692_f2da601784.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.belrelia.audiobook.AudioCache.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.belrelia.audiobook.extra.FILENAME");
                // Only a load of the shared file or of this screen's own file matters here; the
                // sync brings the loaded entries in line with storage and playback.
                if ((fileName != null) && ((fileName.equals("audio_cache.dat")) || (fileName.equals("Podcast_1585029692_f2da601784_cache.dat"))))
                {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) { adapter.notifyDataSetChanged(); }
                }
            }
            else if (!"com.belrelia.audiobook.AudioCache.broadcast.CANCELLED".equals(action)
                    && "com.belrelia.audiobook.AudioCache.broadcast.ERROR".equals(action))
            {
                // Only ERROR reaches this branch; CANCELLED and other actions do nothing. An empty
                // or absent message shows nothing.
                String message = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");
                if ((message != null) && (message.length() > 0)) {
                    Toast.makeText(Podcast_1585029692_f2da601784.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Follows the playback service, but only while it plays this playlist; broadcasts about other
     * playlists are dropped at the first check.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The check also guarantees that audioService is non-null in the branches below.
            if (!isCurrentPlaylistActive()) { return; }

            if ("com.belrelia.audiobook.broadcast.STATE_CHANGED".equals(action))
            {
                // These extras are read and their values discarded. STATE_CHANGED sets the seek
                // bar's maximum to the track's duration and starts a cache sync, which brings the
                // play state into the cache and redraws the rows.
                intent.getStringExtra("com.belrelia.audiobook.extra.STATE");
                intent.getIntExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 0);
                if (seekBar != null)
                {
                    seekBar.setMax(Math.max(audioService.getDuration(), 0));
                }
                startCacheSync();
            }
            else if ("com.belrelia.audiobook.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position comes from the broadcast, 0 when absent, and updates both the
                    // bar and the time text.
                    int position = intent.getIntExtra("com.belrelia.audiobook.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                    return;
                }
                isProgressShown();
            }
            else if ("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                isNowPlayingShown();
            }
            else if (!"com.belrelia.audiobook.broadcast.TRACK_CHANGED".equals(action)
                    && "com.belrelia.audiobook.broadcast.ERROR".equals(action))
            {
                // Only ERROR reaches here; TRACK_CHANGED does nothing. The error message replaces
                // the track title and is remembered as statusText.
                String message = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");
                if (message != null) { setTrackTitle(message); }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.belrelia.audiobook.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.belrelia.audiobook.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results. A loaded or expanded playlist replaces the current
     * one, a failed load starts an expansion from the resources, and an expansion error stops the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belrelia.audiobook.Podcast_1585029692_f2da601784.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Evaluated before playlist is replaced, so it tests the old playlist. It is true
                // when the service exists and holds either no playlist or this same one, and false
                // when the service is missing or plays another playlist. Example: a service
                // holding playlist B while this screen showed A gives false, so B keeps playing.
                boolean updateService = !((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist))));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands over its result through a static holder, not through the
                // intent.
                Playlist loadedPlaylist = Podcast_1585029692_f2da601784_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    // Repeat is always forced to OFF on load, and shuffle is carried over through
                    // getShuffleMode. A saved repeat preference is not applied here.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The order matters. updatePlaylistBinding first copies the service's current
                    // index and state into the new instance, the adapter then shows that instance,
                    // and savePlaylist sends it back to the manager.
                    updatePlaylistBinding(playlist);
                    updatePlaylistAdapter();
                    savePlaylist();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                    }
                    isEmptyViewShown();
                    isProgressShown();
                    isCachingSupported();
                    Podcast_1585029692_f2da601784.this.supportInvalidateOptionsMenu();
                }
            }
            else if ("com.belrelia.audiobook.Podcast_1585029692_f2da601784.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No stored playlist could be loaded, so a fresh one is expanded from the
                // resources; its result arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.belrelia.audiobook.Podcast_1585029692_f2da601784.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // The same steps as PLAYLIST_LOADED, except that no save is started here, because
                // expandPlaylist asked the manager to save after expanding. The refresh spinner
                // stops even when no playlist came back.
                boolean updateService = !((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist))));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast_1585029692_f2da601784_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updatePlaylistBinding(playlist);
                    updatePlaylistAdapter();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                    }
                    isCachingSupported();
                    Podcast_1585029692_f2da601784.this.supportInvalidateOptionsMenu();
                }
                stopRefreshProgress();
            }
            else if (!"com.belrelia.audiobook.Podcast_1585029692_f2da601784.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.belrelia.audiobook.Podcast_1585029692_f2da601784.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // PlaylistStatus.valueOf throws IllegalArgumentException for a name that is not a
                // constant of that enum.
                String statusName = intent.getStringExtra("com.belrelia.audiobook.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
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
    //endregion

    //region Internal Methods

    static PendingIntent createPlayPendingIntent(Context applicationContext, Playlist playlist, int trackIndex, String trackDescription, int requestId)
    {
        // Builds a PendingIntent that starts AudioService playing one track. Extras do not count
        // when the system compares pending intents, so different request ids keep the pending
        // intents for different tracks apart.
        return PendingIntent.getService(applicationContext, requestId, buildPlayIntent(applicationContext, playlist, trackIndex, trackDescription), 0);
    }

    private static Intent buildPlayIntent(Context applicationContext, Playlist playlist, int trackIndex, String description)
    {
        // Carries the track index and player type, the playlist id when a playlist is given, the
        // playlist manager's prefix, and the title when it is non-empty. It also carries a
        // PendingIntent for the manager's load of this screen's saved playlist file.
        Intent intent = new Intent("com.belrelia.audiobook.audio.action.PLAY", null, applicationContext, AudioService.class);
        intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.belrelia.audiobook.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.belrelia.audiobook.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1585029692_f2da601784_PlaylistManager.getPrefix());
        if ((description != null) && (!description.isEmpty())) {
            intent.putExtra("com.belrelia.audiobook.extra.TITLE", description);
        }
        Intent loadIntent = Podcast_1585029692_f2da601784_PlaylistManager.createLoadIntent(applicationContext, "Podcast_1585029692_f2da601784_playlist.json");
        intent.putExtra("com.belrelia.audiobook.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(applicationContext, IdGenerator.next(), loadIntent, 0));
        return intent;
    }

    /**
     * Builds share text of the form title (artist, album, date) uri. The brackets list only the
     * parts present, and the date is parsed and shown abbreviated for the locale. Example: title
     * Intro, artist Host, and no album or date give Intro (Host), a space, then the uri. With no
     * title the uri alone is used; with neither, the description is empty. The result is wrapped
     * in the listening_to string.
     */
    private String describeTrack(AudioItem item)
    {
        String desc = "";

        if ((item != null) && (item.title != null) && (item.title.length() > 0))
        {
            boolean hasArtist = (item.artist != null) && (item.artist.length() > 0);
            boolean hasAlbum = (item.album != null) && (item.album.length() > 0);
            boolean hasYear = (item.date != null) && (item.date.length() > 0);
            desc = item.title;
            if ((hasArtist) || (hasAlbum) || (hasYear))
            {
                desc = desc + " (";
                if (hasArtist)
                {
                    desc = desc + item.artist;
                    if (hasAlbum) { desc = desc + ", " + item.album; }
                    if (hasYear)
                    {
                        // This assumes DateParser returns a non-null Date for any non-empty
                        // date. A null Date would throw on getTime.
                        Date date = DateParser.parse(item.date);
                        desc = desc + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                }
                else if (hasAlbum)
                {
                    desc = desc + item.album;
                    if (hasYear)
                    {
                        Date date = DateParser.parse(item.date);
                        desc = desc + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                }
                else if (hasYear)
                {
                    Date date = DateParser.parse(item.date);
                    desc = desc + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                }
                desc = desc + ")";
            }

            // desc always holds the title here, so a space separates it from the uri.
            if (desc.length() > 0) { desc = desc + " "; }
            desc = desc + item.uri;
        }
        else if ((item != null) && (item.uri != null) && (item.uri.length() > 0)) {
            desc = item.uri;
        }
        return getString(R.string.listening_to, desc);
    }

    /**
     * Asks for storage write permission before handing a track to setAsSound. If it is granted,
     * the sound is set at once and the pending request is cleared. If a rationale is needed, a
     * dialog explains it, and OK requests the permission with the sound type as request code.
     * Otherwise the permission is requested directly, and onRequestPermissionsResult finishes the
     * job with pendingRequestIndex.
     */
    private void checkStoragePermissionThenSet(int soundType, int index)
    {
        pendingRequestType = soundType;
        pendingRequestIndex = index;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == android.content.pm.PackageManager.PERMISSION_GRANTED)
        {
            switch (soundType)
            {
                case 1:
                    setAsSound(index, android.media.RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, android.media.RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, android.media.RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingRequestIndex = -1;
        }
        else if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            String rationale = getString(R.string.file_save_permission_request);
            DialogInterface.OnClickListener optionListener = new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestType = -1;
                            pendingRequestIndex = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            // Uses the pending type stored above as the request code, so the
                            // result handler knows which sound to set.
                            ActivityCompat.requestPermissions(Podcast_1585029692_f2da601784.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                            break;
                        default:
                            pendingRequestType = -1;
                            pendingRequestIndex = -1;
                            break;
                    }
                }
            };
            // Back or a touch outside the dialog drops the request, the same as Cancel.
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestType = -1;
                    pendingRequestIndex = -1;
                }
            };
            showPermissionRationale(rationale, optionListener, cancelListener);
        }
        else
        {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
        }
    }

    /**
     * Asks the playlist manager service to load this screen's saved playlist file, passing the
     * maximum age in milliseconds. PlaylistManagerReceiver handles the PLAYLIST_LOADED and
     * PLAYLIST_NOT_LOADED broadcasts.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.belrelia.audiobook.Podcast_1585029692_f2da601784.PlaylistManager.action.LOAD", null, this, Podcast_1585029692_f2da601784_PlaylistManager.class);
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", "Podcast_1585029692_f2da601784_playlist.json");
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    void clearTrackInfoTask() {
        infoTask = null;
    }

    void clearTrackInfoItem() {
        pendingTrackItem = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Swaps the progress dialog for the track-info dialog. The task and pending item are cleared
     * first, so the progress dialog's cancel listener no longer acts. The dialog fields are then
     * filled on the main thread and dialog 2 is shown, and its onPrepareDialog copies them into
     * the view. Artist, album and year are always reset to empty, which hides those sections.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        clearTrackInfoTask();
        clearTrackInfoItem();
        if (mainHandler != null)
        {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    String shoutcastInfo;
                    removeDialog(3);
                    // info is compared by reference with the shared empty instance. A real result
                    // adds the stream's song title under the item title, plus the listener and
                    // bitrate lines.
                    if ((info != null) && (info != TrackInfo2.empty()))
                    {
                        String nl = System.getProperty("line.separator");
                        // Example: item title News with song title Theme gives News, two line
                        // separators, then Theme.
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + nl + nl + info.getSongTitle() : item.title;
                        shoutcastInfo = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                                getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + nl +
                                getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + nl +
                                getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + nl +
                                getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    resetTrackInfoScroll();
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets the repeat mode, and saves the state on the service and in preferences.
     *
     * @param repeatMode The RepeatMode to change to:
     *                   <ul>
     *                   <li>
     *                   {@link Playlist.RepeatMode#ALL_TRACKS}
     *                   - repeat all tracks.
     *                   </li>
     *
     *                   <li>
     *                   {@link Playlist.RepeatMode#ONE_TRACK}
     *                   - repeat the currently playing track forever.
     *                   </li>
     *
     *                   <li>
     *                   {@link Playlist.RepeatMode#OFF}
     *                   - turn repeat off. The playlist will end on the last track.
     *                   </li>
     *                   </ul>
     * @param message Text to show when the mode changes, or null or empty string to skip
     *                showing the message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) { audioService.setRepeatMode(repeatMode); }
        if (playlist != null) { playlist.repeatMode = repeatMode; }

        // The repeat mode is stored by enum name under REPEAT_MODE in this shared preference file;
        // commit writes synchronously.
        final String PREF_PLAYER_NAME = "com.belrelia.audiobook.SoundBoardActivity";
        final String PREF_REPEAT_MODE = "REPEAT_MODE";
        SharedPreferences preferences = getSharedPreferences(PREF_PLAYER_NAME, Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            if ((message != null) && (message.length() > 0)) {
                // The toast is created once with empty text and then reused.
                if (toast == null) { toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Unlike setRepeatMode, this does not write the shuffle mode to preferences. The mode lives on
     * the service and the playlist, and getShuffleMode reads it back from them.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (audioService != null) { audioService.setShuffleMode(shuffleMode); }
        if (playlist != null) { playlist.shuffleMode = shuffleMode; }

        if ((message != null) && (message.length() > 0)) {
            if (toast == null) { toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; dismissing
     * the dialog with back or an outside touch goes to the cancel listener.
     */
    private void showPermissionRationale(String rationale, DialogInterface.OnClickListener optionListener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
        dlgBuilder.setMessage(rationale).setPositiveButton(android.R.string.ok, optionListener).setNegativeButton(android.R.string.cancel, optionListener).setOnCancelListener(cancelListener).create().show();
    }

    private static boolean isProgressShown() {
        return false;
    }

    /**
     * False when the cache service is unbound or the name is null or empty. Otherwise the service
     * turns the name into a path and the file system is checked.
     */
    private boolean cachedFileExists(String fileName) {
        AudioCacheService cacheService = audioCacheService;
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Returns true when url differs from lastBadHtml, the page a failed info fetch sent, kept by
     * $15. A null url gives false.
     */
    private boolean isNewHtml(String url) {
        boolean result = false;
        if (url != null) {
            if (!url.equals(lastBadHtml)) { result = true; }
        }
        return result;
    }

    /**
     * From API 23, writing system settings needs the user's approval on a settings screen. OK
     * opens that screen for this app's package with request code 50, and onActivityResult goes on
     * to the storage step when approval was given. Cancel or dismissal drops the request.
     */
    private void requestWriteSettingsThenSet(int soundType, int index)
    {
        pendingRequestType = soundType;
        pendingRequestIndex = index;

        String rationale = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener optionListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.belrelia.audiobook"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        };
        showPermissionRationale(rationale, optionListener, cancelListener);
    }

    // Keeps the service's current track and state when it already plays the given playlist, and
    // sets the seek bar to the length of its track.
    private void updatePlaylistBinding(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // When the service's playlist equals the current one, the index needs no mapping.
                // Otherwise the service's playlist must at least be the same playlist as the new
                // one; if it is not, the service keeps playing its own list and nothing else
                // happens.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // If the service's stored index is unset or no longer points at the item the
                    // service plays, that item is looked up in the new playlist by identity and
                    // then by uri. Example: a refresh moves the playing episode from row 3 to row
                    // 5, and the lookup yields 5.
                    if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Only an index valid for the new playlist is applied, so -1 from a failed
                    // lookup leaves the playlist's own index alone.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.state = audioService.getState();
                if (seekBar != null)
                {
                    seekBar.setMax(Math.max(audioService.getDuration(), 0));
                }
            }
            // Also reached when the service had no playlist, which then receives the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * The view is looked up lazily and cached; onStop and playTrackAt clear the cache so the next
     * call finds the view again.
     */
    private void setTrackTitle(String description)
    {
        statusText = description;
        if (trackTitleView == null) {
            trackTitleView = ((TextView) findViewById(R.id.track_title));
        }
        if (trackTitleView != null) {
            trackTitleView.setText(description);
        }
    }

    private static boolean isNowPlayingShown() {
        return false;
    }

    /**
     * Makes the track current. When the adapter supplies an item and the service is known, it
     * gives the service this playlist and starts it with a play intent. A saved cache position of
     * 0 or more is sent as SEEK_TO, so playback resumes where it stopped. A bind follows only when
     * no binding exists yet.
     */
    private void playTrackAt(int index)
    {
        AudioItem audioItem = null;
        if (playlist != null) {
            // The index becomes current even when nothing can be played.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(index);
        }
        if ((audioItem != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", index);
            if (audioCacheService != null)
            {
                int savedPosition = audioCacheService.getProgress(audioItem.uri);
                if (savedPosition >= 0) { intent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", savedPosition); }
            }
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks, in order, for mounted external storage, a playlist, a valid item, a track that is
     * not a live stream, and either telephony or a non-ringtone type; the first failure shows a
     * toast. If all pass, SetRingtoneService gets the item, the playlist folder and the type.
     * Example: on a device without voice radio, a ringtone request shows the wifi message, while a
     * notification sound goes through.
     */
    private void setAsSound(int index, int type)
    {
        AudioItem audioItem = null;
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                if (playlist.isValidIndex(index)) { audioItem = playlist.getItem(index); }
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if ((hasTelephony()) || (type != android.media.RingtoneManager.TYPE_RINGTONE))
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.belrelia.audiobook.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.belrelia.audiobook.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.belrelia.audiobook.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isCachingSupported() {
        return true;
    }

    /**
     * Callers pass only the three RingtoneManager types; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        String result;
        switch (type)
        {
            case android.media.RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case android.media.RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case android.media.RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    private static boolean isEmptyViewShown() {
        return false;
    }

    /**
     * Always yields podcast_event.
     */
    private static String getEventName()
    {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Starts a fresh build of the playlist from the track resource arrays. First, a placeholder
     * playlist with this screen's name, modes and detail class goes into the manager's static
     * holder. The EXPAND intent then carries the resource ids and the file name and asks for a
     * save afterwards. The refresh spinner runs until PLAYLIST_EXPANDED or an expansion error
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.belrelia.audiobook.Podcast_1585029692_f2da601784.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1585029692_f2da601784_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Podcast_1585029692_f2da601784/podcast_playlist_42";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName = "com.belrelia.audiobook.Podcast_1585029692_f2da601784_Episode";
        Playlist placeholderPlaylist = expander.build();
        Podcast_1585029692_f2da601784_PlaylistManager.setLoadedPlaylist(placeholderPlaylist);
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1585029692_f2da601784_track_files);
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1585029692_f2da601784_track_titles);
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1585029692_f2da601784_track_descriptions);
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1585029692_f2da601784_track_types);
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", "Podcast_1585029692_f2da601784_playlist.json");
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use; later calls hand it the current playlist and cache. It
     * then restores the saved scroll position and serves any pending autoplay.
     */
    private void updatePlaylistAdapter() {
        if (recyclerView == null) { return; }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast_1585029692_f2da601784));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) { adapter.setCache(audioCacheService); }
            }
        }
        restoreScrollPosition();
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrackIndex >= 0)
            {
                boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay starts only when the service is stopped, or paused on another playlist,
                // so it never interrupts playback that is already under way. Example: a service
                // paused on this playlist keeps its pause, and the request is dropped.
                if ((audioService.isStopped()) || (((audioService.isPaused()) && (!playlistActive))))
                {
                    playTrackAt(autoPlayTrackIndex);
                }
                // The index request is cleared whether or not it played.
                autoPlayTrackIndex = -1;
            }
            else if (autoPlayPending)
            {
                boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) || (((audioService.isPaused()) && (!playlistActive))))
                {
                    playTrackAt(0);
                }
            }
            else
            {
                // No request is pending, so autoPlayPending is left as it is.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Prefers the playlist's shuffle mode, then the service's, and falls back to SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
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
     * Scrolls to the row index saved under listIndex in this activity's preferences, or to 0 when
     * none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's state name and current index; restoreScrollPosition reads the row back.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollPosition == RecyclerView.NO_POSITION) {
                scrollPosition = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is known and plays this same playlist; it gates service commands
     * and the handling of service broadcasts.
     */
    private boolean isCurrentPlaylistActive() {
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Below API 23 no approval is needed, so the result stays true.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Each call creates a new task, and the field keeps only the latest, which onStop cancels.
     * AsyncTask.execute runs tasks one after another on its serial executor.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute(new Void[0]);
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, a device
     * without voice radio, returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Without a refresh item, the request is kept in refreshProgress for onCreateOptionsMenu to
     * apply.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
        refreshProgress = (refreshMenuItem == null);
    }

    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgress = false;
    }

    /**
     * The playlist is placed in the manager's static holder before the SAVE action, which names
     * the file, is started.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.belrelia.audiobook.Podcast_1585029692_f2da601784.PlaylistManager.action.SAVE", null, this, Podcast_1585029692_f2da601784_PlaylistManager.class);
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", "Podcast_1585029692_f2da601784_playlist.json");
        Podcast_1585029692_f2da601784_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    //endregion

    //region List callbacks
    @Override
    public final void openEpisode(int index) {
        // A negative index opens nothing.
        if (index < 0) {
            return;
        }
        // The episode screen opens with CLEAR_TOP and the track index after this playlist is
        // published for it; the launch goes through AdLoader.showInterstitial with an
        // ActivityLauncher.
        Intent intent = new Intent(this, Podcast_1585029692_f2da601784_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast_1585029692_f2da601784_PlaylistManager.setLoadedPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    @Override
    public final void buildContextMenu(ContextMenu menu, int index) {
        if ((playlist != null) && (playlist.isValidIndex(index)))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null)
            {
                boolean isCurrentTrack = true;
                if ((item != null) && (item.isRemote()) && (!item.isLocalFile()) && (!audioCacheService.isDownloaded(item.uri)))
                {
                    if (cacheEnabled)
                    {
                        CacheItem.CacheStatus downloadStatus;
                        // The download entries are offered unless the track is queued,
                        // downloading, downloaded or playing; Download and play is also held back
                        // while it streams. Example: a remote episode with status NONE that is not
                        // playing shows Download and play, Download, Stream, Info and Share, plus
                        // Rewind when a saved position exists.
                        boolean canDownload = (audioCacheService != null)
                                && ((downloadStatus = audioCacheService.getStatus(item.uri)) != CacheItem.CacheStatus.QUEUED)
                                && (downloadStatus != CacheItem.CacheStatus.DOWNLOADING)
                                && (downloadStatus != CacheItem.CacheStatus.DOWNLOADED)
                                && (downloadStatus != CacheItem.CacheStatus.PLAYING);
                        if (canDownload)
                        {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(MENU_GROUP_ID_DOWNLOAD, index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(MENU_GROUP_ID_DOWNLOAD_ONLY, index, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if ((audioCacheService != null) && (audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING)) {
                        menu.add(MENU_GROUP_ID_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheStatus streamStatus;
                    // Stream is offered unless the track already streams, is downloading, is
                    // downloaded or plays.
                    boolean canStream = (audioCacheService != null)
                            && ((streamStatus = audioCacheService.getStatus(item.uri)) != CacheItem.CacheStatus.STREAMING)
                            && (streamStatus != CacheItem.CacheStatus.DOWNLOADING)
                            && (streamStatus != CacheItem.CacheStatus.DOWNLOADED)
                            && (streamStatus != CacheItem.CacheStatus.PLAYING);
                    if (canStream) {
                        menu.add(MENU_GROUP_ID_STREAM, index, 0, R.string.audio_context_menu_stream);
                    }
                    // The track counts as current only when the service exists, plays this
                    // playlist, and has this row as its current index. That also guarantees a
                    // non-null audioService for the uses below.
                    if (!((audioService != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))) || (!playlist.isCurrentIndex(index))) {
                        isCurrentTrack = false;
                    }
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(MENU_GROUP_ID_PAUSE, index, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        menu.add(MENU_GROUP_ID_STOP, index, 0, R.string.audio_context_menu_stop);
                        if ((audioService != null) && (audioService.getPosition() > 0)) {
                            menu.add(MENU_GROUP_ID_REWIND, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getProgress(item.uri) > 0) {
                        // A track that is not current still gets Rewind when the cache holds a
                        // saved position greater than 0.
                        menu.add(MENU_GROUP_ID_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else
                {
                    if (!((audioService != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))) || (!playlist.isCurrentIndex(index))) {
                        isCurrentTrack = false;
                    }
                    // This branch reads the playlist's own state rather than asking the service.
                    AudioService.PlaybackState state = playlist.state;
                    // Play is offered unless this row is current and playing.
                    if ((!isCurrentTrack) || (state != AudioService.PlaybackState.Playing)) {
                        menu.add(MENU_GROUP_ID_PLAY, index, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack)
                    {
                        if ((state == AudioService.PlaybackState.Playing) || (state == AudioService.PlaybackState.Preparing)) {
                            menu.add(MENU_GROUP_ID_PAUSE, index, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(MENU_GROUP_ID_STOP, index, 0, R.string.audio_context_menu_stop);
                        }
                        if ((audioService != null) && (audioService.getPosition() > 0)) {
                            menu.add(MENU_GROUP_ID_REWIND, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(MENU_GROUP_ID_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                    if ((item != null) && (audioCacheService.isDownloaded(item.uri))) {
                        menu.add(MENU_GROUP_ID_DELETE, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            menu.add(MENU_GROUP_ID_INFO, index, 0, R.string.audio_context_menu_track_info);
            if (shareAllowed) {
                menu.add(MENU_GROUP_ID_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }
    //endregion

    //region Overrides
    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Podcast_1585029692_f2da601784_activity_title); }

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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable() { return navigationHelper.isReachable(this, "material"); }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected void onToolbarSwatchReady(int color, int themeColor)
    {
        // -1 means there is no swatch color, and the stored toolbar color is kept.
        if (color != -1)
        {
            toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }
    //endregion

    //region Activity Callbacks
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request 50 comes back from the write-settings screen opened by
        // requestWriteSettingsThenSet. With approval and a pending request, the flow moves on to
        // the storage permission check; otherwise the request is dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((pendingRequestType != -1) && (pendingRequestIndex != -1)) {
                    checkStoragePermissionThenSet(pendingRequestType, pendingRequestIndex);
                }
            }
            else {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) { return; }
        Intent intent;

        switch (view.getId())
        {
            // Play hands this playlist to the service and starts it at the current index, or at 0
            // when there is no playlist.
            case R.id.play:
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null)
                {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                // Previous and Next go through the service when it plays this playlist. Otherwise
                // only the local current index moves and the rows are redrawn, without playing
                // anything.
                if (isCurrentPlaylistActive())
                {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) { adapter.notifyDataSetChanged(); }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isCurrentPlaylistActive())
                {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) { adapter.notifyDataSetChanged(); }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows the matching message.
                Playlist.ShuffleMode preferredMode = getShuffleMode();
                if (preferredMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    Playlist.ShuffleMode newPreferredMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(newPreferredMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    Playlist.ShuffleMode newPreferredMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(newPreferredMode, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode nextMode;
                String message;
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no
                // playlist it counts as OFF, so the first press selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode)
                {
                    case OFF:
                        nextMode = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        setRepeatMode(nextMode, message);
                        break;
                    case ONE_TRACK:
                        nextMode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(nextMode, message);
                        break;
                    case ALL_TRACKS:
                        nextMode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(nextMode, message);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        String shareText;
        // The item id is the playlist index of the row the menu was built for; an id of -1 goes to
        // the superclass.
        final int selectedId = item.getItemId();
        if (selectedId != -1)
        {
            AudioItem audioItem;
            Intent intent;
            int groupId = item.getGroupId();
            // Info stores the track and shows progress dialog 3, whose onPrepareDialog starts the
            // fetch that ends in showTrackInfo.
            if (groupId == MENU_GROUP_ID_INFO)
            {
                if (playlist != null)
                {
                    audioItem = playlist.getItem(selectedId);
                    if (audioItem != null)
                    {
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
            }
            else
            {
                switch (groupId)
                {
                    case MENU_GROUP_ID_RINGTONE:
                        // Each sound entry needs its allowed flag. Write-settings approval is
                        // checked first and storage permission after it, and the literals 1, 2 and
                        // 3 carry the sound type through that chain.
                        if (ringtoneAllowed)
                        {
                            if (canWriteSettings()) { checkStoragePermissionThenSet(1, selectedId); }
                            else { requestWriteSettingsThenSet(1, selectedId); }
                        }
                        break;
                    case MENU_GROUP_ID_NOTIFICATION:
                        if (notificationSoundAllowed)
                        {
                            if (canWriteSettings()) { checkStoragePermissionThenSet(2, selectedId); }
                            else { requestWriteSettingsThenSet(2, selectedId); }
                        }
                        break;
                    case MENU_GROUP_ID_ALARM:
                        if (alarmSoundAllowed)
                        {
                            if (canWriteSettings()) { checkStoragePermissionThenSet(3, selectedId); }
                            else { requestWriteSettingsThenSet(3, selectedId); }
                        }
                        break;
                    case MENU_GROUP_ID_SHARE:
                        Intent shareIntent = null;
                        if (shareAllowed)
                        {
                            int toastmsg = 0;
                            if (playlist != null)
                            {
                                audioItem = playlist.getItem(selectedId);
                                if (audioItem != null)
                                {
                                    // An empty description falls back to the app name inside the
                                    // listening_to text.
                                    shareText = describeTrack(audioItem);
                                    if (shareText.length() == 0) {
                                        shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appTitleId));
                                    }
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                }
                                else { toastmsg = R.string.error_could_not_get_selected_item; }
                            }
                            else { toastmsg = R.string.error_no_playlist; }
                            if (toastmsg != 0) { Toast.makeText(this, toastmsg, Toast.LENGTH_LONG).show(); }
                            if (shareIntent != null) { startActivity(shareIntent); }
                        }
                        break;
                    case MENU_GROUP_ID_DELETE:
                        if (playlist != null)
                        {
                            audioItem = playlist.getItem(selectedId);
                            if (audioItem != null)
                            {
                                // Without a bound cache service, the delete is sent as an intent
                                // to AudioCacheService instead.
                                if (audioCacheService == null)
                                {
                                    intent = new Intent("com.belrelia.audiobook.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", audioItem.uri);
                                    startService(intent);
                                }
                                else { audioCacheService.deleteCache(audioItem.uri); }
                            }
                        }
                        break;
                    case MENU_GROUP_ID_STREAM:
                    // Stream and Play share one path: playTrackAt starts the row on the service.
                    case MENU_GROUP_ID_PLAY:
                        playTrackAt(selectedId);
                        getEventName();
                        getActivityTitleForAnalytics();
                        break;
                    case MENU_GROUP_ID_PAUSE:
                        // Pause and Stop act only on the row the service plays in this playlist;
                        // other rows are ignored.
                        boolean canPause = (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedId));
                        if (canPause)
                        {
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                        break;
                    case MENU_GROUP_ID_STOP:
                        boolean canStop = (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedId));
                        if (canStop)
                        {
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                        break;
                    case MENU_GROUP_ID_DOWNLOAD:
                        if (playlist != null)
                        {
                            audioItem = playlist.getItem(selectedId);
                            if ((audioItem != null) && (audioItem.isRemote()) && (!audioItem.type.isLiveStream()))
                            {
                                // A fresh request id keeps this PendingIntent apart from earlier
                                // ones. The download is then requested with autoplay set and this
                                // play intent, either directly on a bound cache service or by an
                                // intent to AudioCacheService.
                                int requestCode = IdGenerator.next();
                                PendingIntent playIntent = createPlayPendingIntent(this, playlist, selectedId, audioItem.title, requestCode);
                                if (playIntent != null)
                                {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, true, playIntent);
                                    }
                                    else {
                                        intent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", true);
                                        intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY_INTENT", playIntent);
                                        startService(intent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                }
                                else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    case MENU_GROUP_ID_DOWNLOAD_ONLY:
                        if (playlist != null)
                        {
                            audioItem = playlist.getItem(selectedId);
                            if ((audioItem != null) && (audioItem.isRemote()) && (!audioItem.type.isLiveStream()))
                            {
                                // Download only runs the same checks but sends no autoplay intent.
                                if (audioCacheService != null) { audioCacheService.download(audioItem.uri, false); }
                                else {
                                    intent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    case MENU_GROUP_ID_CANCEL_DOWNLOAD:
                        if (playlist != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioItem = playlist.getItem(selectedId);
                                if (audioItem != null) { audioCacheService.cancelDownload(audioItem.uri); }
                            }
                        }
                        break;
                    case MENU_GROUP_ID_REWIND:
                        if ((audioService != null) && (playlist != null))
                        {
                            boolean resetWasRequested = false;
                            // For the row currently playing in this playlist, the service seeks to
                            // 0 and the saved position is reset. For any other row only the saved
                            // position is reset, which needs the cache service. Rows are redrawn
                            // only when a reset was made.
                            if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(selectedId)))
                            {
                                audioService.playerType = 2;
                                audioService.setCacheEnabled(true);
                                audioService.seekTo(0);
                                if (audioCacheService != null) { audioCacheService.setProgress(playlist.getUri(selectedId), 0); }
                                resetWasRequested = true;
                            }
                            else if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getUri(selectedId), 0);
                                resetWasRequested = true;
                            }
                            if (resetWasRequested)
                            {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) { adapter.notifyDataSetChanged(); }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The recycler and its layout manager are set up before any adapter exists, because
        // updatePlaylistAdapter and restoreScrollPosition use them.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1585029692_f2da601784_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appTitleId == -1) { appTitleId = AppUtils.getAccentColor(this); }
        boolean isShowingTrackInfo = false;
        // Restores the track-info dialog fields, the status text and the refresh flags; a pending
        // fetch counts as a showing info dialog.
        if (savedInstanceState != null)
        {
            isShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = isShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) { isShowingTrackInfo = true; }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) { setTrackTitle(statusText); }

            refreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get the intent and look at the track index to determine if we should start playing
        Intent intent = getIntent();
        // The autoplay index is read from the intent only on a fresh start, so recreation after
        // rotation does not start playback again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is already loading or expanding, no new request is made here.
        if (!Podcast_1585029692_f2da601784_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1585029692_f2da601784_track_types, R.array.Podcast_1585029692_f2da601784_track_files);
            long maxAgeMillis;
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // The max age is 0 while an info dialog is being restored, and 86400000 ms, 24
                // hours, otherwise.
                if ((showingTrackInfo) || (isShowingTrackInfo)) { maxAgeMillis = 0L; } else { maxAgeMillis = 86400000L; }
                loadPlaylist(maxAgeMillis);
            }
            else {
                // A playlist that cannot be expanded is built at once from the resource arrays and
                // shown.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Podcast_1585029692_f2da601784/podcast_playlist_42";
                expander = expander.fromResources(this, R.array.Podcast_1585029692_f2da601784_track_files, R.array.Podcast_1585029692_f2da601784_track_titles, R.array.Podcast_1585029692_f2da601784_track_descriptions, R.array.Podcast_1585029692_f2da601784_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.detailActivityClassName = "com.belrelia.audiobook.Podcast_1585029692_f2da601784_Episode";
                playlist = expander.build();
                updatePlaylistAdapter();
            }
        }
        else {
            // On a fresh start the expandable flag is worked out here; after recreation it came
            // from the saved state. A running expansion brings the spinner back.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1585029692_f2da601784_track_types, R.array.Podcast_1585029692_f2da601784_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast_1585029692_f2da601784_PlaylistManager.isExpanding(this)) { startRefreshProgress(); }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            // Dialog 2 shows track info. Its view is kept in trackInfoView for onPrepareDialog and
            // onSaveInstanceState, and both OK and cancel mark the dialog as closed.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder = dialogBuilder.setView(trackInfoView);
                DialogInterface.OnClickListener closeButtonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dlg, int which) {
                        showingTrackInfo = false;
                    }
                };
                dialogBuilder = dialogBuilder.setPositiveButton(android.R.string.ok, closeButtonListener);
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        showingTrackInfo = false;
                    }
                };
                dialogBuilder = dialogBuilder.setOnCancelListener(cancelListener);
                dialog = dialogBuilder.create();
                break;
            case 3:
                // Dialog 3 is an indeterminate progress dialog. Cancelling it cancels the fetch
                // and removes the dialog, so the next showDialog(3) builds and prepares it afresh.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only while a refresh action is needed; a spinner that was
        // requested before the menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgress) { startRefreshProgress(); }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // The fetch is cancelled and the references dropped, so nothing shows a dialog after
        // destruction.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override  // Handles options menu presses
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean itemHandled = false;
        Intent intent = null;
        switch (item.getItemId()) {
            // Refresh saves the scroll position and state first, then expands the playlist again.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                itemHandled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemHandled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                itemHandled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                itemHandled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                itemHandled = true;
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                itemHandled = true;
                break;
            // Opens the episode screen for the track the service plays in this playlist; when
            // there is none, a toast says there is no current track.
            case R.id.goto_current_track:
                itemHandled = true;
                if ((playlist != null) && (audioService != null)) {
                    boolean canGoToPlayingTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if ((canGoToPlayingTrack) && (currentTrackIndex != -1)) {
                        intent = new Intent(this, Podcast_1585029692_f2da601784_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrackIndex);
                        Podcast_1585029692_f2da601784_PlaylistManager.setLoadedPlaylist(playlist);
                        startActivity(intent);
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                // When the service is active, the share text is the listening_to text for the
                // now-playing string, unless that is empty or the no-track text, followed by the
                // current item's uri. Otherwise it describes the playlist's current track. Failing
                // both, it is the listening_to text with the app name.
                String shareText = "";
                if ((audioService != null) && (audioService.isActive())) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + nowPlayingItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    shareText = describeTrack(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appTitleId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                itemHandled = true;
                break;
            default:
                break;
        }
        return itemHandled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        // Saves the scroll position and playlist state each time the screen leaves the foreground.
        super.onPause();
        savePlaylistState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // For dialog 2, each section (artist, album, year, stream info, description) is shown with
        // its text when non-empty and hidden otherwise; the title falls back to
        // track_has_no_title.
        if (id == 2)
        {
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
                    if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
                    if (artistLine != null) { artistLine.setVisibility(View.GONE); }
                    if (artistText != null) { artistText.setVisibility(View.GONE); }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
                    if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
                    if (albumLine != null) { albumLine.setVisibility(View.GONE); }
                    if (albumText != null) { albumText.setVisibility(View.GONE); }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
                    if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
                    if (yearLine != null) { yearLine.setVisibility(View.GONE); }
                    if (yearText != null) { yearText.setVisibility(View.GONE); }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
                    if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
                    if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
                    if (shoutcastText != null) { shoutcastText.setVisibility(View.GONE); }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
                    if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, when the description has
                        // its height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                    if (descriptionHeading != null) { descriptionHeading.setVisibility(View.GONE); }
                    if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
                    if (descriptionText != null) { descriptionText.setVisibility(View.GONE); }
                }
            }
        }
        else if (id == 3)
        {
            // Dialog 3 starts the fetch that fits the track type and stores it in infoTask, so
            // cancelling the dialog can stop it. A live stream whose url isNewHtml accepts gets
            // remote info, an asset gets its info read from the app's assets, and anything else
            // gets stream info. A live stream that isNewHtml rejects shows the info dialog at once
            // with empty info.
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem != null)
            {
                if (trackItem.type.isLiveStream())
                {
                    if (isNewHtml(trackItem.uri))
                    {
                        pendingTrackItem = trackItem;
                        RemoteInfoTask remoteTask = new RemoteInfoTask(new Podcast_1585029692_f2da601784$15(this, trackItem));
                        infoTask = remoteTask;
                        remoteTask.execute(new String[]{trackItem.uri});
                        return;
                    }
                    showTrackInfo(trackItem, TrackInfo2.empty());
                    return;
                }

                pendingTrackItem = trackItem;
                TrackInfoCallback fileInfoListener = new Podcast_1585029692_f2da601784$16(this, trackItem);
                if (trackItem.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(fileInfoListener);
                    infoTask = assetTask;
                    try {
                        String filename = trackItem.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // Example: folder audio and uri ep1.mp3 give audio/ep1.mp3; a null or
                        // empty folder leaves the uri alone as the path.
                        String path = ((folder != null) && (!"".equals(folder))) ? folder + "/" + filename : filename;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        // An asset that cannot be opened clears the fetch state before the failure
                        // is posted to the main thread.
                        e.printStackTrace();
                        infoTask = null;
                        pendingTrackItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Podcast_1585029692_f2da601784$17(this, trackItem));
                        }
                        return;
                    }
                }
                StreamInfoTask streamTask = new StreamInfoTask(fileInfoListener);
                infoTask = streamTask;
                streamTask.execute(new String[]{trackItem.uri});
                return;
            }
            // With no pending item there is no info to get: the dialog is removed and the user
            // told so.
            if (mainHandler != null) {
                // Posted to the main thread through mainHandler.
                mainHandler.post(new Podcast_1585029692_f2da601784$18(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The go-to-current-track item is visible only while the service plays this playlist and
        // the playlist has a current index.
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null)
        {
            boolean enabled = false;
            if ((playlist != null) && (audioService != null))
            {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                if ((isCurrentPlaylist) && (trackIndex != -1)) { enabled = true; }
            }
            gotoItem.setVisible(enabled);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1, 2 and 3 are the sound types from checkStoragePermissionThenSet, and a
        // grant sets that sound for pendingRequestIndex. After every code, granted or not, the
        // pending request is cleared.
        switch (requestCode)
        {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingRequestIndex, android.media.RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingRequestIndex, android.media.RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingRequestIndex, android.media.RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults); break;
        }
        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // When the user comes back to the screen, an expandable playlist is refreshed according to
        // the manager's last status. EXPANDED expands again, SAVED reloads with a one-day max age,
        // and any other status does nothing.
        if (playlistExpandable)
        {
            AdLoader.reset();
            PlaylistStatus playlistStatus = Podcast_1585029692_f2da601784_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The keys must match those read in onCreate, including LastBad7Html as spelled. The
        // scroll offset is taken from the live view only while the info dialog is showing.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Looked up on each start, because onStop drops it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        playbackMode = PodcastPreferences.getPlayerType(this);
        // Binds the playback service once with a START intent. serviceBindRequested stays set
        // until onStop, so repeated starts do not stack bindings.
        if ((!serviceBound) && (!serviceBindRequested)) {
            serviceBindRequested = true;
            Intent serviceIntent = new Intent("com.belrelia.audiobook.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so it keeps running after this screen
        // unbinds, and BIND_IMPORTANT raises its priority while it is bound. If it is still bound,
        // the cache files are selected again instead.
        if ((!audioCacheBound) && (!audioCacheStarted)) {
            audioCacheStarted = true;
            Intent audioCacheIntent = new Intent("com.belrelia.audiobook.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(audioCacheIntent);
            bindService(audioCacheIntent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if ((audioCacheBound) && (audioCacheService != null)) {
            audioCacheService.mergeAndDelete("audio_cache.dat");
            audioCacheService.selectCache("Podcast_1585029692_f2da601784_cache.dat");
        }
        // Each receiver is registered with LocalBroadcastManager only while its field is null.
        // onStop unregisters it and resets the field, so registrations never pile up.
        if (audioCacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) { localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter); }
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.belrelia.audiobook.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.belrelia.audiobook.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.belrelia.audiobook.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.belrelia.audiobook.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) { localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter); }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.belrelia.audiobook.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.belrelia.audiobook.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) { localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter); }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.belrelia.audiobook.Podcast_1585029692_f2da601784.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.belrelia.audiobook.Podcast_1585029692_f2da601784.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.belrelia.audiobook.Podcast_1585029692_f2da601784.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.belrelia.audiobook.Podcast_1585029692_f2da601784.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.belrelia.audiobook.Podcast_1585029692_f2da601784.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) { localBroadcastManager.registerReceiver(playlistReceiver, intentFilter); }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding.
        if ((playlistExpandable) && (!Podcast_1585029692_f2da601784_PlaylistManager.isSavingOrExpanding(this))) { savePlaylist(); }
        // The sync is cancelled before the services go away, because it reads them.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // The adapter loses its cache before the cache service is unbound.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (playlistAdapter != null) { playlistAdapter.setCache((CacheSnapshot) null); }

        // A save of the cache is requested before unbinding, while audioCacheService is still set.
        AudioCacheService.requestSave(this, audioCacheService);
        if (audioCacheBound) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheStarted = false;
            audioCacheService = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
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
        // Views found lazily are dropped so the next start looks them up again, and the refresh
        // spinner stops.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }
    //endregion

}
