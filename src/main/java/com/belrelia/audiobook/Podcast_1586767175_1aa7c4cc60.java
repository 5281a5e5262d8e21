/*
 * Shows one podcast's episodes in a RecyclerView and drives playback and downloads for them
 * through two bound services, AudioService and AudioCacheService. The list comes either straight
 * from resource arrays in onCreate or, when those arrays describe an expandable playlist, from
 * Podcast_1586767175_1aa7c4cc60_PlaylistManager, whose PLAYLIST_LOADED and PLAYLIST_EXPANDED
 * broadcasts replace the playlist field, hand it to the audio service and rebuild the list.
 * onStart binds both services and registers local receivers for audio, cache, ringtone and
 * playlist-manager broadcasts, and onStop saves state and undoes those steps. The playlist field
 * is shared state: the audio connection may swap in the service's own instance, and CacheSyncTask
 * reads it on a background thread to bring cache flags in line with files on disk and with what is
 * playing. Context menus, the options menu and the player buttons all lead into a few shared
 * helpers such as playTrack, setRepeatMode and setShuffleMode.
 */
package com.belrelia.audiobook;

import android.Manifest;
import android.app.Activity;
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

import com.belrelia.audiobook.CacheItem.CacheStatus;
import com.belrelia.audiobook.Playlist.AdvanceReason;
import com.belrelia.audiobook.Playlist.PlaylistSource;
import com.belrelia.audiobook.Playlist.RepeatMode;
import com.belrelia.audiobook.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity is its own click listener, episode opener and context-menu builder, which is why
 * refreshList passes this as the first three arguments when it creates the PlaylistAdapter.
 */
public class Podcast_1586767175_1aa7c4cc60 extends AndromoActivity implements View.OnClickListener,
        ContextListener.EpisodeClickListener, ContextListener.ContextMenuBuilder, PlaylistAdapter.AdapterClickListener,
        PlaylistAdapter.AdapterLongClickListener {
    /**
     * Action of the play request built by createPlayIntent; the START action on the next line is
     * only used for the intent that binds AudioService in onStart.
     */
    private static final String INTENT_ACTION_AUDIO_PLAY = "com.belrelia.audiobook.audio.action.PLAY";
    private static final String START = "com.belrelia.audiobook.audio.action.START";
    /**
     * These cache actions are the fallback when audioCacheService is not bound: CACHE_START starts
     * and binds the service in onStart, CACHE_DOWNLOAD and CACHE_DELETE carry a request as a
     * started-service intent from the context menu.
     */
    private static final String CACHE_START = "com.belrelia.audiobook.AudioCache.action.START";
    private static final String CACHE_DOWNLOAD = "com.belrelia.audiobook.AudioCache.action.DOWNLOAD";
    private static final String CACHE_DELETE = "com.belrelia.audiobook.AudioCache.action.DELETE";
    /**
     * Read from the LOADED cache broadcast to learn which cache file finished loading; only the
     * two file names declared further down trigger a resync.
     */
    private static final String EXTRA_FILENAME = "com.belrelia.audiobook.extra.FILENAME";

    /**
     * Every extra key below is this prefix plus a suffix, so EXTRA_TRACK_INDEX is the prefix
     * followed by TRACK_INDEX; a receiving component looks extras up by the full key, so changing
     * the prefix changes all of them at once.
     */
    private static final String prefix = "com.belrelia.audiobook.extra.";
    private static final String EXTRA_TRACK_INDEX = prefix + "TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = prefix + "PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = prefix + "PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = prefix + "PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = prefix + "TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = prefix + "PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_FROM_URI = prefix + "FROM_URI";
    private static final String EXTRA_AUTOPLAY = prefix + "AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = prefix + "AUTOPLAY_INTENT";
    private static final String EXTRA_STATE = prefix + "STATE";
    private static final String EXTRA_SEEK_POSITION = prefix + "SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = prefix + "ERROR_MESSAGE";

    /**
     * Carries the stored cache progress of a track into the play request built by playTrack, so
     * playback can resume from that value.
     */
    private static final String EXTRA_SEEK_TO = prefix + "SEEK_TO";

    // Broadcasts from the audio cache service
    private static final String INTENT_ACTION_DOWNLOADED = "com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED";
    private static final String INTENT_ACTION_STATUS_CHANGE = "com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE";
    private static final String INTENT_ACTION_ALREADY_IN_CACHE = "com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String INTENT_ACTION_DELETED = "com.belrelia.audiobook.AudioCache.broadcast.DELETED";
    /**
     * Among the cache broadcasts, LOADED and STATUS_CHANGE lead to a list redraw, and LOADED also
     * starts a CacheSyncTask when the file name matches one of the two cache files.
     */
    private static final String INTENT_ACTION_LOADED = "com.belrelia.audiobook.AudioCache.broadcast.LOADED";
    private static final String INTENT_ACTION_CANCELLED = "com.belrelia.audiobook.AudioCache.broadcast.CANCELLED";
    private static final String INTENT_ACTION_CACHE_ERROR = "com.belrelia.audiobook.AudioCache.broadcast.ERROR";

    // Broadcasts from the audio service
    private static final String INTENT_ACTION_STATE_CHANGED = "com.belrelia.audiobook.broadcast.STATE_CHANGED";
    private static final String INTENT_ACTION_NP_CHANGED = "com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String INTENT_ACTION_POSITION_CHANGED = "com.belrelia.audiobook.broadcast.POSITION_CHANGED";
    private static final String INTENT_ACTION_TRACK_CHANGED = "com.belrelia.audiobook.broadcast.TRACK_CHANGED";
    private static final String INTENT_ACTION_ERROR = "com.belrelia.audiobook.broadcast.ERROR";

    /**
     * The shared cache file is merged into CACHE_FILE and removed each time the cache service is
     * reached, in onStart and on connection, and CACHE_FILE is then selected as the active cache.
     */
    private static final String SHARED_CACHE_FILE = "audio_cache.dat";
    private static final String CACHE_FILE = "Podcast_1586767175_1aa7c4cc60_cache.dat";
    /**
     * File name the playlist manager is told to use for load, save and expand requests and inside
     * the load intent of createPlayIntent.
     */
    private static final String PLAYLIST_FILENAME = "Podcast_1586767175_1aa7c4cc60_playlist.json";
    /**
     * Playlist name set on the expander both when onCreate builds the playlist directly and when
     * expandPlaylist seeds the manager.
     */
    private static final String PLAYLIST_NAME = "Podcast_1586767175_1aa7c4cc60/podcast_playlist_60";

    // Context menu groups
    private static final int MENU_GROUP_SETRINGTONE = 1;
    private static final int MENU_GROUP_SETNOTIFICATION = 2;
    private static final int MENU_GROUP_SETALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_EPISODE = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_STREAM = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REWIND = 18;
    private static final int MENU_GROUP_DELETE = 19;

    /**
     * Wraps createPlayIntent in a PendingIntent for AudioService; the download-and-play menu entry
     * hands it to the cache service so playback can start once the file is ready. Because flags
     * are 0, a PendingIntent matching an existing one by intent and request code would be reused
     * with its old extras, so callers pass a fresh IdGenerator value as requestCode.
     */
    static PendingIntent createPlayPendingIntent(final Context context, Playlist playlist, final int trackIndex,
            String title, int requestCode) {
        Intent playIntent = createPlayIntent(context, playlist, trackIndex, title);
        PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, playIntent, 0);
        return pendingIntent;
    }

    /**
     * Builds the play request for AudioService: track index, player type 2, the playlist id when a
     * playlist is given, the manager prefix, an optional title and a nested PendingIntent that
     * asks the playlist manager to load PLAYLIST_FILENAME.
     */
    private static Intent createPlayIntent(final Context context, final Playlist playlist, final int trackIndex,
            final String title) {
        Intent i = new Intent(INTENT_ACTION_AUDIO_PLAY, null, context, AudioService.class);
        i.putExtra(EXTRA_TRACK_INDEX, trackIndex);
        i.putExtra(EXTRA_PLAYER_TYPE, 2);
        // A null playlist leaves out the playlist id extra; every other extra is still added.
        if (playlist != null)
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        i.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Podcast_1586767175_1aa7c4cc60_PlaylistManager.getPrefix());
        // A null or empty title is left out rather than sent as an empty string.
        if (title != null && !title.isEmpty()) {
            i.putExtra(EXTRA_TITLE, title);
        }
        // The load request is nested as a PendingIntent so the receiving service can fire it later
        // without holding a Context of this activity.
        Intent li = Podcast_1586767175_1aa7c4cc60_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        // Each nested load PendingIntent gets its own request code from IdGenerator, so separate
        // play intents do not share one PendingIntent.
        PendingIntent pi = PendingIntent.getService(context, IdGenerator.next(), li, 0);
        i.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, pi);
        return i;
    }

    /**
     * Static, so the value is shared by every instance of this activity; while false,
     * buildContextMenu adds no download entries.
     */
    private static boolean downloadAllowed = true;
    /**
     * Shared checker used by isParentReachable with the "material" key.
     */
    private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();
    // Dialog IDs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed dialog ids: showDialog creates each through onCreateDialog once and runs
     * onPrepareDialog on every show.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    // Request codes for permissions
    private static final int RC_RINGTONE = 1, RC_NOTIFICATION = 2, RC_ALARM = 3, RC_WRITE_SETTINGS_PERMISSION = 50;

    // String resource ID of the application name, resolved at runtime
    int appNameId = -1;
    /**
     * Current playlist; replaced by the service's own instance in onServiceConnected, by the
     * manager's playlist on PLAYLIST_LOADED and PLAYLIST_EXPANDED, and read from a background
     * thread by CacheSyncTask.
     */
    private Playlist playlist;
    /**
     * Set when the audio binding connects and cleared only in onDestroy, so it can still hold the
     * service after onStop has unbound it; serviceConnected tells whether the binding is live.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when the cache binding connects and set to null in onStop after unbinding; menu actions
     * fall back to started-service intents while it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * cacheBinding is set before bindService so a second onStart before the connection arrives
     * does not bind again; both flags are reset together in onStop once bound.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSnapshot cacheData;
    /**
     * Most recent sync task; each new sync replaces the reference, so onStop cancels only the
     * latest one.
     */
    private Podcast_1586767175_1aa7c4cc60.CacheSyncTask cacheSyncTask;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private View trackInfoView;
    /**
     * Track info dialog state; every one of these is written to and read back from the saved
     * instance state so the dialog survives recreation with the same text and scroll offset.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item waiting for an info lookup: set before DIALOG_GETTING_TRACK_INFO is shown, cleared when
     * the lookup finishes or is cancelled, and saved so a lookup still pending at recreation runs
     * again.
     */
    AudioItem trackInfoItem;
    /**
     * Running info lookup; cancelled in onDestroy and when the progress dialog is cancelled.
     */
    TrackInfoTask infoTask;
    /**
     * Compared by isNewHtml against a live stream's uri to decide whether remote info is fetched;
     * saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * Cleared in onCreate; when true, onServiceConnected or refreshList plays track 0 and clears
     * it again.
     */
    private boolean startPlayPending;
    /**
     * Remember which set-as action and track wait for a permission answer; -1 means none, and
     * every path that ends the request resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * One Toast is reused so repeated shuffle or repeat changes replace the shown text instead of
     * queueing a new toast each time.
     */
    private Toast toast = null;
    private int defaultDialogFlags = -536870913;
    private int dialogFlags = -536870913;
    private int toolbarSwatch;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    /**
     * Same guard pattern as the cache flags: serviceBinding stops onStart from binding twice
     * before onServiceConnected sets serviceConnected.
     */
    private boolean serviceConnected = false;
    private boolean serviceBinding = false;
    /**
     * These gates decide whether the set-as and share entries appear; while false, the matching
     * context menu entries are not added and the matching actions do nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareEnabled = false;
    private boolean shareAsActionEnabled = false;
    /**
     * Flipped by the blinker on each tick.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run there and can
     * touch dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * Kept so the message can be saved and reapplied to the title view after recreation.
     */
    private String statusText;
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; the first of
     * onServiceConnected or refreshList that finds both playlist and service uses and clears it.
     */
    private int autoPlayTrack = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Toggles the visibility of the current time view
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Shows the view when blinkOn is true and hides it otherwise, then flips the flag, so
            // two ticks make one on and off cycle; nothing happens before the view has been looked
            // up.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The runnable reposts itself on the seek bar only while the service reports playing,
            // so once playback stops the chain ends and it has to be posted again to resume.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // getPosition returns -1 when there is no position; the text then shows 0:00
                    // and the SeekBar clamps the -1 progress to its minimum.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Reloads the ad into contentAdLayout after the base class has done its own delayed-load work.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Supplies audio_main as the layout for the base activity's setContentView hook.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the list, restores saved dialog and refresh state, then picks how the playlist is
     * obtained: if the manager is idle and the arrays are expandable, a load is requested and the
     * list fills in when a manager broadcast arrives; if not expandable, the playlist is built
     * from resource arrays at once; if the manager is already busy, only the flags are set and the
     * spinner is shown while expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Becomes true when saved state holds an open info dialog or a pending lookup item; it
        // makes the playlist load below ask for a max age of 0.
        boolean haveTrackInfoCache = false;
        super.onCreate(savedInstanceState);

        // Obtained here because onStart registers all receivers with this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1586767175_1aa7c4cc60_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled only while still -1, so a value set earlier in this instance is kept.
        if (appNameId == -1)
            appNameId = AppUtils.getAccentColor(this);

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            if (showingTrackInfo) {
                haveTrackInfoCache = true;
            }
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                haveTrackInfoCache = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Reapplies a restored status message to the track title view.
            if (statusText != null)
                setStatusText(statusText);
            // Restored before the options menu is built, because onCreateOptionsMenu reads both
            // flags to decide whether to keep the refresh item and start its spinner.
            progressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else
            showingTrackInfo = haveTrackInfoCache = false;

        // The auto-play extra is read only on a fresh start, so a rotation does not replay the
        // same track.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startPlayPending = false;

        // The manager is idle here, so this activity decides how to get the playlist itself.
        if (!Podcast_1586767175_1aa7c4cc60_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1586767175_1aa7c4cc60_track_types,
                    R.array.Podcast_1586767175_1aa7c4cc60_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                boolean showingTrackInfoOrHaveCachedInfo = showingTrackInfo || haveTrackInfoCache;
                // Max age is 0 when track info is showing or pending, otherwise 86400000 ms, one
                // day, the same as DateUtils.DAY_IN_MILLIS in onRestart; the manager receives it
                // as MAX_AGE_MILLISECS.
                loadPlaylist(showingTrackInfoOrHaveCachedInfo ? 0 : 86400000);
            } else {
                // In a fresh activity both playlist and audioService are still null here, so
                // getShuffleMode yields SEQUENTIAL for the new playlist.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.name = PLAYLIST_NAME;
                Playlist.PlaylistExpander expander = pe.fromResources(this,
                        R.array.Podcast_1586767175_1aa7c4cc60_track_files,
                        R.array.Podcast_1586767175_1aa7c4cc60_track_titles,
                        R.array.Podcast_1586767175_1aa7c4cc60_track_descriptions,
                        R.array.Podcast_1586767175_1aa7c4cc60_track_types);
                expander.source = PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = RepeatMode.OFF;
                expander.detailActivityClassName = "com.belrelia.audiobook.Podcast_1586767175_1aa7c4cc60_Episode";
                playlist = expander.build();
                // The cache service is not bound yet, so the adapter starts with a null cache; the
                // cache connection hands it the service later.
                refreshList();
            }
        } else {
            // The manager is busy: without saved state the flags are worked out from the arrays,
            // otherwise the restored flags stand, and the playlist arrives later by broadcast.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1586767175_1aa7c4cc60_track_types,
                        R.array.Podcast_1586767175_1aa7c4cc60_track_files);
                refreshNeeded = playlistExpandable;
            }
            // If the refresh item does not exist yet, showRefreshProgress only records
            // progressVisible and onCreateOptionsMenu starts the spinner later.
            if (Podcast_1586767175_1aa7c4cc60_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // A null display leaves displayRotation at -1.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
    }

    /**
     * True for non-null text that differs from lastBadHtml; for example with lastBadHtml null and
     * uri "x" it returns true, and a null uri returns false, which shows the item without fetched
     * info.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Binds both services and registers the four local receivers; each step is guarded by a flag
     * or a null check so calling onStart again without an onStop does nothing twice, and onStop
     * undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        playbackMode = PodcastPreferences.getPlayerType(this);

        if (!serviceConnected && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent(START, null, this, AudioService.class);
            // The bind intent carries player type 2, the same value sent with every play request
            // from this class.
            intent.putExtra(EXTRA_PLAYER_TYPE, 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            // Start cache service
            Context appContext = getApplicationContext();
            Intent intent = new Intent(CACHE_START, null, appContext, AudioCacheService.class);
            // Starting the cache service before binding keeps it running after onStop unbinds,
            // since a started service stays alive until it is stopped.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            // Already bound from an earlier start: repeat the merge and selection that
            // onServiceConnected performs, so the active cache file is this activity's.
            if (cacheBound) {
                if (audioCacheService != null) {
                    audioCacheService.mergeAndDelete(SHARED_CACHE_FILE);
                    audioCacheService.selectCache(CACHE_FILE);
                }
            }
        }

        // AudioCacheServiceReceiver
        if (cacheReceiver == null) {
            // Each action here has a branch in AudioCacheServiceReceiver; an action left out of
            // this filter never reaches it.
            IntentFilter filter = new IntentFilter(INTENT_ACTION_DOWNLOADED);
            filter.addAction(INTENT_ACTION_STATUS_CHANGE);
            filter.addAction(INTENT_ACTION_ALREADY_IN_CACHE);
            filter.addAction(INTENT_ACTION_DELETED);
            filter.addAction(INTENT_ACTION_LOADED);
            filter.addAction(INTENT_ACTION_CANCELLED);
            filter.addAction(INTENT_ACTION_CACHE_ERROR);

            // Adding a category does not exclude broadcasts sent without one, because only the
            // intent's own categories must all appear in the filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new Podcast_1586767175_1aa7c4cc60.AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // AudioServiceReceiver
        if (audioServiceReceiver == null) {
            // AudioServiceReceiver drops every one of these unless the service is playing this
            // activity's playlist.
            IntentFilter filter = new IntentFilter(INTENT_ACTION_STATE_CHANGED);
            filter.addAction(INTENT_ACTION_NP_CHANGED);
            filter.addAction(INTENT_ACTION_POSITION_CHANGED);
            filter.addAction(INTENT_ACTION_TRACK_CHANGED);
            filter.addAction(INTENT_ACTION_ERROR);

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Podcast_1586767175_1aa7c4cc60.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // SetRingtoneReceiver
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belrelia.audiobook.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belrelia.audiobook.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Podcast_1586767175_1aa7c4cc60.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // PlaylistManagerReceiver
        if (playlistReceiver == null) {
            // These action strings must equal the ones the playlist manager broadcasts, or loads
            // and expansions never update this activity.
            IntentFilter filter = new IntentFilter(
                    "com.belrelia.audiobook.Podcast_1586767175_1aa7c4cc60.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.belrelia.audiobook.Podcast_1586767175_1aa7c4cc60.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.belrelia.audiobook.Podcast_1586767175_1aa7c4cc60.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.belrelia.audiobook.Podcast_1586767175_1aa7c4cc60.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belrelia.audiobook.Podcast_1586767175_1aa7c4cc60.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Podcast_1586767175_1aa7c4cc60.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * For expandable playlists only, the manager's stored status decides what happens on return:
     * EXPANDED asks for a fresh expansion, SAVED asks for a load with a one-day max age, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast_1586767175_1aa7c4cc60_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the list scroll position and playback state to the activity preferences before the
     * activity may stop, and clears retainingConfig.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        retainingConfig = false;
    }

    /**
     * Marks that the activity is being kept across a configuration change; the next onPause clears
     * it again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Teardown order matters: the playlist is saved unless the manager is already saving or
     * expanding, the sync task is cancelled, the audio binding is dropped, then the adapter is
     * detached from the cache before the cache is saved and unbound, and finally every receiver is
     * unregistered.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Podcast_1586767175_1aa7c4cc60_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Only the flags are reset; audioService keeps its reference until onDestroy.
        if (serviceConnected) {
            unbindService(audioConnection);
            serviceConnected = false;
            serviceBinding = false;
        }
        // The adapter gets a null cache first so it stops reading a service that is about to be
        // unbound.
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
            adapter.setCache((CacheSnapshot) null);

        // The cache is saved before the connection is dropped.
        AudioCacheService.requestSave(this, audioCacheService);
        // Unbinds only a completed binding; the cache service reference is dropped with it.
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

        // Dropped so the views are looked up again after a restart; onStart finds the seek bar
        // again.
        trackTitleView = null;
        seekBar = null;
        // Collapses the spinner and clears progressVisible so a later menu rebuild does not start
        // it again.
        hideRefreshProgress();
    }

    /**
     * Does not call super, so any action of the base class on this callback is skipped.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Cancels a pending info lookup and drops the service reference that onStop left in place.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Maps each set-as request code back to a ringtone type and applies it to pendingTrackIndex
     * when the first permission was granted; only one permission is ever requested per call, so
     * the first result is the one that matters. The pending pair is reset in every case, including
     * unknown codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
        case RC_RINGTONE: {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }
        case RC_NOTIFICATION: {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }
        case RC_ALARM: {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        }
        default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Returning from the write-settings screen: the grant is read from canWriteSettings rather
     * than from resultCode, and on success the remembered request goes on to the storage
     * permission step; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (RC_WRITE_SETTINGS_PERMISSION == requestCode) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    checkStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Keys here must match those read in onCreate; the info dialog's scroll offset is read from
     * its live view only when the dialog is showing, otherwise the last stored offset is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressVisible);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * DIALOG_TRACK_INFO keeps its inflated view in trackInfoView so onPrepareDialog and
     * onSaveInstanceState can reach its children; OK and cancel both clear showingTrackInfo so the
     * dialog is not reopened after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
        case DIALOG_TRACK_INFO: {
            final LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
            break;
        }
        // Cancelling the progress dialog stops the lookup, forgets the item and removes the
        // dialog, but only while a lookup task exists.
        case DIALOG_GETTING_TRACK_INFO: {
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        trackInfoItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    /**
     * Runs on every showDialog: for the info dialog it copies the stored fields into the view, and
     * for the progress dialog it starts the lookup whose callback ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        switch (id) {
        case DIALOG_TRACK_INFO: {
            // Fields are filled only while the dialog is meant to be showing; a false flag leaves
            // the view untouched.
            if (showingTrackInfo) {
                if (trackInfoView != null) {

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or null title shows the track_has_no_title text instead.
                        textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    // Each optional section follows one rule: heading, divider line and text are
                    // shown only for a non-empty value and set to GONE otherwise, so empty fields
                    // leave no gap.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }

                    // Album, year and Shoutcast sections below repeat the same show-or-GONE rule
                    // with their own fields.
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albmText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albmText != null) {
                            albmText.setText(trackInfoAlbum);
                            albmText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albmText != null)
                            albmText.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    // The description section also restores the saved scroll offset, because it is
                    // the part of the dialog long enough to scroll.
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll view may not be laid out yet, so scroll from a posted runnable
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null)
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }

                }
            }
            break;
        }
        // Three lookup paths: remote info for live streams with new text, a file descriptor from
        // the assets for asset items, and a stream read by uri for other items.
        case DIALOG_GETTING_TRACK_INFO: {
            if (trackInfoItem != null) {
                final AudioItem audioItem = trackInfoItem;
                // Live streams go to RemoteInfoTask only when isNewHtml accepts their uri;
                // otherwise the dialog opens at once with TrackInfo2.empty().
                if (audioItem.type.isLiveStream()) {
                    // Live-stream info is fetched only when the uri differs from the text kept in
                    // lastBadHtml. Otherwise the item is shown without metadata.
                    if (isNewHtml(audioItem.uri)) {
                        trackInfoItem = audioItem; // This cached item is going to be needed again

                        // The callback object receives this activity and the item so the result
                        // can be shown against that item.
                        infoTask = new RemoteInfoTask(new Podcast_1586767175_1aa7c4cc60$15(this, audioItem));
                        ((RemoteInfoTask) infoTask).execute(audioItem.uri);
                    } else {
                        showTrackInfo(audioItem, TrackInfo2.empty());
                    }
                } else {
                    trackInfoItem = audioItem; // This cached item is going to be needed again

                    // The same callback serves both the asset task and the stream task below.
                    final TrackInfoCallback fileInfoHandler = new Podcast_1586767175_1aa7c4cc60$16(this, audioItem);
                    if (audioItem.isAsset()) {
                        infoTask = new AssetInfoTask(fileInfoHandler);
                        try {
                            // Asset paths are relative to the playlist folder when one is set; for
                            // example folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3", while
                            // an empty folder opens "ep1.mp3".
                            String fullPath = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                fullPath = folder + "/" + fullPath;
                            }
                            ((AssetInfoTask) infoTask).execute(getAssets().openFd(fullPath));
                        } catch (IOException e) {
                            // A missing asset makes openFd throw; the task and item are dropped so
                            // nothing is left pending.
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            // The dialog is replaced from a posted runnable, because
                            // onPrepareDialog is still running for that same dialog.
                            if (handler != null) {
                                handler.post(new Podcast_1586767175_1aa7c4cc60$17(this, audioItem));
                            }
                        }
                    } else {
                        // Non-asset files are read from their uri by StreamInfoTask.
                        infoTask = new StreamInfoTask(fileInfoHandler);
                        ((StreamInfoTask) infoTask).execute(audioItem.uri);
                    }
                }
            } else {
                // With no stored item there is nothing to look up, so the progress dialog is
                // dismissed straight away and the failure is told.
                if (handler != null) {
                    handler.post(new Podcast_1586767175_1aa7c4cc60$18(this));
                }
            }
            break;
        }
        }
    }

    /**
     * The lookup task and item are dropped once a result arrives, so a save in between does not
     * restart a finished lookup after recreation.
     */
    void clearTrackInfoTask() {
        infoTask = null;
    }

    void clearTrackInfoItem() {
        trackInfoItem = null;
    }

    /**
     * A newly shown info dialog starts scrolled to the top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Called with a lookup result: the task and item are cleared on the calling thread, then on
     * the handler's thread the progress dialog is removed, the fields are filled and
     * DIALOG_TRACK_INFO is shown, whose onPrepareDialog reads those fields.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 mediaInfo) {
        // Close results of track info
        clearTrackInfoTask();
        clearTrackInfoItem();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Compared by reference with what TrackInfo2.empty() returns: only a non-null
                    // object other than that value is treated as stream metadata.
                    if (mediaInfo != null && mediaInfo != TrackInfo2.empty()) {
                        // mediaInfo has Shoutcast info
                        String newline = System.getProperty("line.separator");
                        // A non-empty song title is put under the item title after a blank line,
                        // so "Show" and "Song" give "Show", two line separators, then "Song"; an
                        // empty song title leaves just "Show".
                        trackInfoTitle = mediaInfo.getSongTitle().length() > 0 ? audioItem.title + newline + newline
                                + mediaInfo.getSongTitle() : audioItem.title;
                        // Five lines joined by the platform line separator: online when status is
                        // non-zero and offline for 0, then current and unique listeners, peak,
                        // maximum and bitrate.
                        trackInfoShoutcast = new StringBuilder()
                                .append(getString(mediaInfo.status != 0 ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline))
                                .append(newline)
                                .append(getString(R.string.metadata_current_listeners, mediaInfo.currentListeners,
                                        mediaInfo.uniqueListeners))
                                .append(newline)
                                .append(getString(R.string.metadata_peak_listeners, mediaInfo.peakListeners))
                                .append(newline)
                                .append(getString(R.string.metadata_max_listeners, mediaInfo.maxListeners))
                                .append(newline)
                                .append(getString(R.string.metadata_bitrate, mediaInfo.bitrate)).toString();
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // Artist, album and year are cleared just above, so only title, Shoutcast text
                    // and description come from this lookup.
                    trackInfoDescription = audioItem.description;
                    resetTrackInfoScroll();
                    // Set before showDialog, because onPrepareDialog fills the view only while
                    // this flag is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1586767175_1aa7c4cc60_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent class names come from the activity_000_classes array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Evaluates to "podcast_event".
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * The go-to-current-track item is visible only when the service holds this same playlist and
     * that playlist has a current index; supportInvalidateOptionsMenu calls after loads and
     * connections run this again.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        final MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            Playlist pl = playlist;
            item.setVisible(pl != null && audioService != null && pl.isSamePlaylist(audioService.getPlaylist())
                    && pl.getCurrentIndex() != -1);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share item becomes an always-shown action only when shareAsActionEnabled, otherwise it
     * is removed; the refresh item is kept only when refreshNeeded.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareAsActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner asked for before the menu existed is started now that refreshMenuItem is
            // set.
            if (progressVisible) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        final boolean menuResult = super.onCreateOptionsMenu(inflater, menu, true);
        return menuResult;
    }

    /**
     * True when the bound service holds the same playlist as this activity; receivers and the
     * previous and next buttons depend on it.
     */
    private boolean isPlaylistActive() {
        Playlist pl = playlist;
        return audioService != null && pl != null && pl.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as available; only PHONE_TYPE_NONE blocks setting a
     * ringtone.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * handled starts true and is set false by branches that cannot act, which then fall through to
     * super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Intent intent;
        switch (item.getItemId()) {
        case R.id.preferences: {
            intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            break;
        }
        // The share text comes from the first source that has one: the active service's
        // now-playing text and current uri, else the playlist's current item, else a generic
        // message with the app name.
        case R.id.share: {
            String shareableTrackListingMessage = "";
            if (audioService != null && audioService.isActive()) {
                String currentTrackListing = audioService.getNowPlayingText();
                // The no_track placeholder is not shared as a title; for example now-playing "Ep
                // 1" with uri "u" gives listening_to("Ep 1") followed by " u".
                if (currentTrackListing != null
                        && currentTrackListing.length() > 0
                        && !currentTrackListing.equals(getString(R.string.no_track))) {

                    shareableTrackListingMessage = getString(R.string.listening_to, currentTrackListing);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null) {
                    if (shareableTrackListingMessage.length() > 0)
                        shareableTrackListingMessage = shareableTrackListingMessage + " ";
                    shareableTrackListingMessage = shareableTrackListingMessage + currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // buildTrackDescription already wraps the text in listening_to, so this branch
                // yields a full message.
                AudioItem currentItem = playlist.getCurrentItem();
                shareableTrackListingMessage = buildTrackDescription(currentItem);
            }
            // Reached with an empty message when the service branch found neither text nor item,
            // or when neither branch ran.
            if (shareableTrackListingMessage.length() == 0) {
                shareableTrackListingMessage = getString(R.string.listening_to,
                        AppUtils.getAppName(this, appNameId));
            }
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareableTrackListingMessage);
            this.startActivity(sendIntent);
            break;
        }
        // Repeat entries pass a null message, so they change the mode silently; without a playlist
        // the item is left to super.
        case R.id.repeat_mode_off: {
            if (playlist != null)
                setRepeatMode(RepeatMode.OFF, null);
            else
                handled = false;
            break;
        }
        case R.id.repeat_mode_all: {
            if (playlist != null)
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
            else
                handled = false;
            break;
        }
        case R.id.repeat_mode_single: {
            if (playlist != null)
                setRepeatMode(RepeatMode.ONE_TRACK, null);
            else
                handled = false;
            break;
        }
        // Shuffle entries show a toast with the new state through setShuffleMode.
        case R.id.shuffle_mode_off: {
            if (playlist != null)
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            else
                handled = false;
            break;
        }
        case R.id.shuffle_mode_on: {
            if (playlist != null)
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                handled = false;
            break;
        }
        // The stop intent uses the action and class reported by the bound service instance.
        case R.id.stop: {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            break;
        }
        // The scroll position is saved before expansion replaces the list, so refreshList can
        // restore it afterwards.
        case R.id.refresh: {
            saveListState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            break;
        }
        case R.id.goto_current_track: {
            final Playlist pl = playlist;
            final AudioService svc = audioService;

            // The same checks as onPrepareOptionsMenu are repeated here because the menu may be
            // stale when the item is tapped.
            if (pl == null || svc == null || !pl.isSamePlaylist(svc.getPlaylist())
                    || pl.getCurrentIndex() == -1) {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            } else {
                // The episode screen receives the playlist's current index;
                // FLAG_ACTIVITY_CLEAR_TOP reuses an existing episode activity on the back stack.
                final int trackListIndex = pl.getCurrentIndex();
                intent = new Intent(this, Podcast_1586767175_1aa7c4cc60_Episode.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("TRACK_INDEX", trackListIndex);

                // make sure the new activity will use the current version of the playlist
                Podcast_1586767175_1aa7c4cc60_PlaylistManager.setCurrentPlaylist(playlist);
                startActivity(intent);
            }
            break;
        }
        default:
            handled = false;
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Context entries carry the track position as item id and the action as group id, as built in
     * buildContextMenu; an item id of -1 is not one of those entries and goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1)
            return super.onContextItemSelected(item);

        // Group ids such as MENU_GROUP_DOWNLOAD (12) or MENU_GROUP_DELETE (19) select the action;
        // they are distinct values, so one switch recovers the action.
        int action = item.getGroupId();
        boolean handled = true;
        Intent intent;
        switch (action) {
        // Download-and-play only acts on remote items that are not live streams, and hands over a
        // PendingIntent that later starts playback of this track.
        case MENU_GROUP_DOWNLOAD_AND_PLAY: {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                    // Each such request gets a new request code so two downloads with play never
                    // share one PendingIntent.
                    int requestCode = IdGenerator.next();
                    PendingIntent pi = createPlayPendingIntent(this, playlist, trackIndex,
                            audioItem.title, requestCode);
                    if (pi != null) {
                        // With the cache service bound the call goes straight to it; otherwise the
                        // same request travels as a CACHE_DOWNLOAD intent with the uri, autoplay
                        // flag and PendingIntent as extras.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, pi);
                        } else {
                            Context context = getApplicationContext();
                            Intent ci = new Intent(CACHE_DOWNLOAD, null, context, AudioCacheService.class);
                            ci.putExtra(EXTRA_FROM_URI, audioItem.uri);
                            ci.putExtra(EXTRA_AUTOPLAY, true);
                            ci.putExtra(EXTRA_AUTOPLAY_INTENT, pi);
                            startService(ci);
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
        // Plain download: same item checks as above, autoplay false and no PendingIntent.
        case MENU_GROUP_DOWNLOAD: {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.download(audioItem.uri, false);
                    } else {
                        intent = new Intent(CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                        intent.putExtra(EXTRA_AUTOPLAY, false);
                        startService(intent);
                    }
                }
            }
            break;
        }
        // Cancelling needs the bound cache service; there is no intent fallback.
        case MENU_GROUP_CANCEL_DOWNLOAD: {
            if (playlist != null && audioCacheService != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }
            break;
        }
        // Stream and Play both go through playTrack; whether the file is streamed or read from the
        // cache is left to the services.
        case MENU_GROUP_STREAM:
        case MENU_GROUP_PLAY: {
            playTrack(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
            break;
        }
        // Pause and stop act only on the track the service is playing from this playlist; player
        // type 2 and caching are set on the service before the intent is sent.
        case MENU_GROUP_PAUSE: {
            boolean isPlaylistActive = audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist());
            if (isPlaylistActive && playlist.isCurrentIndex(trackIndex)) {
                audioService.playerType = 2;
                audioService.setCacheEnabled(true);
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        }
        case MENU_GROUP_STOP: {
            boolean isPlaylistActive = audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist());
            if (isPlaylistActive && playlist.isCurrentIndex(trackIndex)) {
                audioService.playerType = 2;
                audioService.setCacheEnabled(true);
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        }
        // Rewind on the current track seeks the service to 0 and clears the stored progress; on
        // any other track it only clears the stored progress, which needs the cache service. The
        // list is redrawn only when one of these happened.
        case MENU_GROUP_REWIND: {
            if (audioService != null && playlist != null) {
                boolean isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean handledRewind = false;
                if (isPlaylistActive && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                    audioService.seekTo(0);
                    handledRewind = true;
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                    }
                } else {
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        handledRewind = true;
                    }
                }
                if (handledRewind) {
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            break;
        }
        // Deletes the cached file, directly or through a CACHE_DELETE intent when the cache
        // service is not bound.
        case MENU_GROUP_DELETE: {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCache(audioItem.uri);
                    } else {
                        intent = new Intent(CACHE_DELETE, null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                        startService(intent);
                    }
                }
            }
            break;
        }
        // Sharing a single track uses buildTrackDescription and falls back to the generic app-name
        // message for an empty result.
        case MENU_GROUP_SHARE: {
            if (shareEnabled) {
                intent = null;
                String shareableTrackListingMessage;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        shareableTrackListingMessage = buildTrackDescription(audioItem);
                        if (shareableTrackListingMessage.length() == 0)
                            shareableTrackListingMessage = getString(R.string.listening_to,
                                    AppUtils.getAppName(this, appNameId));

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareableTrackListingMessage);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null)
                    startActivity(intent);
            }
            break;
        }
        // Storing the item and showing the progress dialog is enough: onPrepareDialog starts the
        // lookup for trackInfoItem.
        case MENU_GROUP_EPISODE: {
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(trackIndex);
                if (trackItem != null) {
                    trackInfoItem = trackItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            break;
        }
        // Setting a sound needs two grants in order: system settings write access first, then
        // storage; each step remembers the request in the pending fields so it can resume from a
        // result callback.
        case MENU_GROUP_SETRINGTONE: {
            if (ringtoneAllowed) {
                if (canWriteSettings()) {
                    checkStoragePermissionThenSet(RC_RINGTONE, trackIndex);
                } else {
                    requestWriteSettingsPermission(RC_RINGTONE, trackIndex);
                }
            }
            break;
        }
        case MENU_GROUP_SETNOTIFICATION: {
            if (notificationAllowed) {
                if (canWriteSettings()) {
                    checkStoragePermissionThenSet(RC_NOTIFICATION, trackIndex);
                } else {
                    requestWriteSettingsPermission(RC_NOTIFICATION, trackIndex);
                }
            }
            break;
        }
        case MENU_GROUP_SETALARM: {
            if (alarmAllowed) {
                if (canWriteSettings()) {
                    checkStoragePermissionThenSet(RC_ALARM, trackIndex);
                } else {
                    requestWriteSettingsPermission(RC_ALARM, trackIndex);
                }
            }
            break;
        }
        default:
            handled = false;
            break;
        }
        return handled ? true : super.onContextItemSelected(item);
    }

    /**
     * Stores the pending request before asking, because the answer arrives later in
     * onActivityResult; the positive button opens the system write-settings screen, and the
     * negative button, any other button or a cancel drops the request.
     */
    private void requestWriteSettingsPermission(int request, final int trackIndex) {
        pendingRequestCode = request;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE: {
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package uri names this app's package so the settings screen opens on
                    // this app's toggle.
                    intent.setData(Uri.parse("package:com.belrelia.audiobook"));
                    startActivityForResult(intent, RC_WRITE_SETTINGS_PERMISSION);
                    break;
                }
                case DialogInterface.BUTTON_NEGATIVE: {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
                default: {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(message, clickListener, cancelListener);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * With storage access granted the sound is set at once; otherwise the user sees a rationale
     * dialog or a direct system request, and the answer arrives in onRequestPermissionsResult
     * under the same request code.
     */
    private void checkStoragePermissionThenSet(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            // The stored pendingRequestCode becomes the permission request code,
                            // so it must be one of RC_RINGTONE, RC_NOTIFICATION or RC_ALARM for
                            // onRequestPermissionsResult to act on it.
                            ActivityCompat.requestPermissions(Podcast_1586767175_1aa7c4cc60.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingRequestCode);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE: {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                        default: {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(message, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // An unknown code sets nothing, but the pending pair is still cleared below.
            switch (requestCode) {
            case RC_RINGTONE: {
                setAudioAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case RC_NOTIFICATION: {
                setAudioAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case RC_ALARM: {
                setAudioAs(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks run in order and each failure shows its own toast: external storage mounted, a
     * playlist, a valid index, not a live stream, and for ringtones a phone radio; only then is
     * SetRingtoneService started with the item, folder and type.
     */
    private void setAudioAs(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // An out-of-range index becomes null and reports that the selected item could not
                // be read.
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.belrelia.audiobook.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.belrelia.audiobook.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.belrelia.audiobook.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names and throws for any other value;
     * the callers in this class pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_ALARM:
            nameId = R.string.alarm_sound;
            break;
        case RingtoneManager.TYPE_RINGTONE:
            nameId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            nameId = R.string.notification_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return getString(nameId);
    }

    /**
     * Applies the mode to the service and the playlist, then persists its enum name under
     * REPEAT_MODE in the "com.belrelia.audiobook.SoundBoardActivity" preferences with a
     * synchronous commit; a null or empty message shows no toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getSharedPreferences("com.belrelia.audiobook.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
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
     * Unlike setRepeatMode, the shuffle mode is only set on the service and playlist, not written
     * to preferences.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        if (audioService != null) {
            audioService.setShuffleMode(shuffleMode);
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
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
     * Builds the per-track menu: a header title, cache-dependent entries only while the cache
     * service is bound, then track info for every valid position and share when enabled.
     */
    @Override
    public final void buildContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                // First branch: remote items that are not local files and not yet downloaded; the
                // else branch covers local or downloaded items.
                if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile()
                        && !audioCacheService.isDownloaded(audioItem.uri)) {
                    // Download entries are offered unless the item is queued, downloading,
                    // downloaded or playing; download-and-play is also withheld while streaming,
                    // so a STREAMING item gets only Download.
                    if (downloadAllowed) {
                        CacheStatus status = audioCacheService.getStatus(audioItem.uri);
                        boolean mayDownload = status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING
                                && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING;
                        if (mayDownload) {
                            if (audioCacheService.getStatus(audioItem.uri) != CacheStatus.STREAMING) {
                                menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, position, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(MENU_GROUP_DOWNLOAD, position, 0,
                                    R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel download appears only while the status is DOWNLOADING.
                    if (audioCacheService.getStatus(audioItem.uri) == CacheStatus.DOWNLOADING) {
                        menu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, 0,
                                R.string.audio_context_menu_cancel_download);
                    }
                    CacheStatus streamStatus = audioCacheService.getStatus(audioItem.uri);
                    // Stream is withheld while streaming, downloading, downloaded or playing; a
                    // QUEUED item can still be streamed.
                    boolean mayStream = streamStatus != CacheStatus.STREAMING
                            && streamStatus != CacheStatus.DOWNLOADING
                            && streamStatus != CacheStatus.DOWNLOADED && streamStatus != CacheStatus.PLAYING;
                    if (mayStream) {
                        menu.add(MENU_GROUP_STREAM, position, 0,
                                R.string.audio_context_menu_stream);
                    }
                    boolean isPlaylistActive = audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist());

                    boolean itemIsActiveItemInPlaylist = isPlaylistActive && playlist.isCurrentIndex(position);
                    // Pause needs the current track to be playing, stop and rewind need it playing
                    // or paused, and rewind also needs a position above 0.
                    if (itemIsActiveItemInPlaylist && audioService.isPlaying()) {
                        menu.add(MENU_GROUP_PAUSE, position, 0,
                                R.string.audio_context_menu_pause);
                    }
                    if (itemIsActiveItemInPlaylist
                            && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(MENU_GROUP_STOP, position, 0,
                                R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(MENU_GROUP_REWIND, position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else {
                        // For a track that is not current, rewind appears when the cache holds
                        // progress above 0 for it.
                        if (audioCacheService.getProgress(audioItem.uri) > 0) {
                            menu.add(MENU_GROUP_REWIND, position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    boolean isPlaylistActive = false;
                    // In this branch the playlist's own state decides the entries instead of
                    // querying the service.
                    AudioService.PlaybackState trackState = playlist.state;
                    if (audioService != null)
                        isPlaylistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean itemIsInPlayablePlaylist = isPlaylistActive
                            && playlist.isCurrentIndex(position);
                    boolean itemIsActivePlaylistItem = itemIsInPlayablePlaylist
                            && trackState == AudioService.PlaybackState.Playing;
                    // Play is hidden only for the current track while the playlist state is
                    // Playing.
                    if (!itemIsActivePlaylistItem) {
                        menu.add(MENU_GROUP_PLAY, position, 0,
                                R.string.audio_context_menu_play);
                    }
                    // Pause appears while Playing or Preparing and stop for any state but Stopped.
                    if (itemIsInPlayablePlaylist) {
                        if (trackState == AudioService.PlaybackState.Playing
                                || trackState == AudioService.PlaybackState.Preparing) {
                            menu.add(MENU_GROUP_PAUSE, position, 0,
                                    R.string.audio_context_menu_pause);
                        }
                        if (trackState != AudioService.PlaybackState.Stopped) {
                            menu.add(MENU_GROUP_STOP, position, 0,
                                    R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(MENU_GROUP_REWIND, position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(MENU_GROUP_REWIND, position, 0,
                                R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only for items the cache reports as downloaded.
                    if (audioItem != null && audioCacheService.isDownloaded(audioItem.uri)) {
                        menu.add(MENU_GROUP_DELETE, position, 0,
                                R.string.audio_context_menu_delete);
                    }
                }
            }
            // Track info is added for every valid position, with or without the cache service.
            menu.add(MENU_GROUP_EPISODE, position, 0,
                    R.string.audio_context_menu_track_info);
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reacts to AudioService broadcasts only while the service holds this activity's playlist: a
     * state change starts a cache sync and resizes the seek bar, a position change moves the bar
     * and time text, and an error shows its message as status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlaylistActive()) {
                return;
            }

            if (INTENT_ACTION_STATE_CHANGED.equals(action)) {
                intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // Each state change resyncs cache statuses, so the list shows which item is
                // playing, paused or stopped.
                cacheSyncTask = new Podcast_1586767175_1aa7c4cc60.CacheSyncTask();
                if (cacheSyncTask != null)
                    cacheSyncTask.execute();
                // A negative duration is clamped to 0 by Math.max, so for example -1 gives a
                // maximum of 0.
                if (seekBar != null)
                    seekBar.setMax(Math.max(audioService.getDuration(), 0));
            } else if (INTENT_ACTION_POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    final int seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(seekPosition);
                    if (timeCurrentView == null)
                        timeCurrentView = (TextView) findViewById(R.id.time_current);
                    if (timeCurrentView != null)
                        timeCurrentView.setText(TimeFormatter.formatTime(seekPosition));
                }
            } else if (INTENT_ACTION_NP_CHANGED.equals(action)) {
            } else if (INTENT_ACTION_TRACK_CHANGED.equals(action)) {
            } else if (INTENT_ACTION_ERROR.equals(action)) {
                String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (message != null) {
                    setStatusText(message);
                }
            }
        }

    }

    /**
     * STATUS_CHANGE redraws the list, DELETED shows a toast when the uri belongs to this playlist,
     * LOADED for either cache file resyncs and redraws, and ERROR shows a non-empty message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (INTENT_ACTION_DOWNLOADED.equals(action)
                    || INTENT_ACTION_ALREADY_IN_CACHE.equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            } else if (INTENT_ACTION_STATUS_CHANGE.equals(action)) {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if (INTENT_ACTION_DELETED.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && playlist != null
                        && playlist.indexOfUri(fromUri) != -1) {
                    Toast.makeText(Podcast_1586767175_1aa7c4cc60.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG)
                            .show();
                }
            } else if (INTENT_ACTION_LOADED.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Loads of other cache files are ignored, since this activity reads only the
                // shared file and its own.
                if (filename != null && (filename.equals(SHARED_CACHE_FILE)
                        || filename.equals(CACHE_FILE))) {

                    cacheSyncTask = new Podcast_1586767175_1aa7c4cc60.CacheSyncTask();
                    if (cacheSyncTask != null)
                        cacheSyncTask.execute();

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            } else if (INTENT_ACTION_CANCELLED.equals(action)) {
            } else if (INTENT_ACTION_CACHE_ERROR.equals(action)) {
                String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast_1586767175_1aa7c4cc60.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.belrelia.audiobook.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.belrelia.audiobook.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * LOADED and EXPANDED take the manager's current playlist, reset repeat to OFF, keep the
     * shuffle mode, sync it with the service and rebuild the list; LOADED also saves it back,
     * NOT_LOADED falls back to expansion, and expansion errors hide the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.belrelia.audiobook.Podcast_1586767175_1aa7c4cc60.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                final AudioService svc = audioService;
                // Computed before the field is replaced: true when the service is bound and either
                // has no playlist or has the same one as the old field.
                boolean isPlaying = svc != null
                        && (svc.getPlaylist() == null || svc.getPlaylist().isSamePlaylist(playlist));

                RepeatMode repeatMode = RepeatMode.OFF;
                // Read before the playlist field changes, so the new playlist inherits the
                // previous shuffle mode.
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist pl = Podcast_1586767175_1aa7c4cc60_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    if (audioService != null) {
                        // Carries the service's current track and state over before the list is
                        // rebuilt.
                        syncServicePlaylist(playlist);
                    }
                    refreshList();
                    // The loaded playlist is saved again through the manager.
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.belrelia.audiobook.Podcast_1586767175_1aa7c4cc60.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A failed load leads to a full expansion from the resource arrays.
                expandPlaylist();
            } else if ("com.belrelia.audiobook.Podcast_1586767175_1aa7c4cc60.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                final AudioService svc = audioService;
                boolean isPlaying = svc != null
                        && (svc.getPlaylist() == null || svc.getPlaylist().isSamePlaylist(playlist));

                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist pl = Podcast_1586767175_1aa7c4cc60_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    if (audioService != null) {
                        syncServicePlaylist(playlist);
                    }
                    refreshList();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner is hidden even when no playlist came back.
                hideRefreshProgress();
            } else if ("com.belrelia.audiobook.Podcast_1586767175_1aa7c4cc60.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.belrelia.audiobook.Podcast_1586767175_1aa7c4cc60.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusName = intent.getStringExtra("com.belrelia.audiobook.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus; only ERROR_EXPANDING has an effect here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                    case ERROR_EXPANDING: {
                        hideRefreshProgress();
                        break;
                    }
                    default:
                        break;
                    }
                }
            }
        }
    }

    // Carries the service's current track and state over to a newly loaded playlist, and sets
    // the seek bar to the track's length
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service's playlist equals the activity's old playlist, the index mapping is
        // skipped; a different, unrelated service playlist ends the method without handing
        // anything over.
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                if (!svcPlaylist.isEqualTo((Object) playlist)) {
                    if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = svcPlaylist.getCurrentIndex();
                    // The service's index is kept when it still points at the item being played;
                    // otherwise the new playlist is searched by item, then by uri, for example
                    // index 3 pointing at a different item leads to a search.
                    if (index == -1
                            || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index that is not valid in the new playlist, such as -1, leaves its
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state and duration are copied only when it already had a
                // playlist.
                newPlaylist.state = audioService.getState();
                if (seekBar != null)
                    seekBar.setMax(Math.max(audioService.getDuration(), 0));
            }
            // The service receives the new playlist with player type 2 on every path except the
            // early return.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Resolves the mode from the playlist first, then from the service, then SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Seeds the manager with a playlist built from the expander settings only, passes the four
     * array resource ids so the manager builds the items, and asks it to save after expanding; the
     * result arrives as PLAYLIST_EXPANDED while the spinner runs.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent(
                "com.belrelia.audiobook.Podcast_1586767175_1aa7c4cc60.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast_1586767175_1aa7c4cc60_PlaylistManager.class);
        // Handle playlist
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        // Repeat is OFF and shuffle follows getShuffleMode, the same settings the load and expand
        // receivers apply.
        pe.name = PLAYLIST_NAME;
        pe.source = PlaylistSource.MANUAL;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = RepeatMode.OFF;
        pe.detailActivityClassName = "com.belrelia.audiobook.Podcast_1586767175_1aa7c4cc60_Episode";
        Podcast_1586767175_1aa7c4cc60_PlaylistManager.setCurrentPlaylist(pe.build());

        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast_1586767175_1aa7c4cc60_track_files);
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast_1586767175_1aa7c4cc60_track_titles);
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast_1586767175_1aa7c4cc60_track_descriptions);
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast_1586767175_1aa7c4cc60_track_types);
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // With this flag the expanded playlist is written to PLAYLIST_FILENAME, which a later load
        // with a max age can read.
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshProgress();
    }

    /**
     * The intent carries only the file name; the playlist itself is handed over through the static
     * setCurrentPlaylist call made before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.belrelia.audiobook.Podcast_1586767175_1aa7c4cc60.PlaylistManager.action.SAVE",
                null, this, Podcast_1586767175_1aa7c4cc60_PlaylistManager.class);
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Podcast_1586767175_1aa7c4cc60_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts a new background reconciliation; the reference replaces any earlier task.
     */
    private void startCacheSync() {
        cacheSyncTask = new Podcast_1586767175_1aa7c4cc60.CacheSyncTask();
        if (cacheSyncTask != null)
            cacheSyncTask.execute();
    }

    /**
     * Once bound, the cache service is given the merged cache file, told to cache for the audio
     * service when this playlist is playing, attached to the adapter, and followed by a sync pass.
     */
    private class AudioCacheServiceConnection implements ServiceConnection {

        public void onServiceConnected(ComponentName classname, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds a reference to the service instance, which is read once here.
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // Merging before selecting means entries from the shared file end up in this
            // activity's cache file.
            audioCacheService.mergeAndDelete(SHARED_CACHE_FILE);
            audioCacheService.selectCache(CACHE_FILE);
            if (audioService != null && playlist != null) {
                final boolean isPlaylistItem = playlist.isSamePlaylist(audioService.getPlaylist());
                if (isPlaylistItem) {
                    audioService.setCacheEnabled(true);
                }
            }
            // The adapter may not exist yet when the playlist arrives later; refreshList then
            // passes the cache service itself.
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCache(audioCacheService);

            cacheSyncTask = new Podcast_1586767175_1aa7c4cc60.CacheSyncTask();
            if (cacheSyncTask != null)
                cacheSyncTask.execute();
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheData = null;
            // The adapter stops reading cache data once the service is gone.
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCache((CacheSnapshot) null);
        }
    }

    private AudioCacheServiceConnection cacheConnection = new Podcast_1586767175_1aa7c4cc60.AudioCacheServiceConnection();

    /**
     * On connection the playlist is reconciled with the service: an empty service takes this one,
     * a service with the same playlist lends its own instance so index and state are shared, and a
     * service with another playlist is left alone. Then pending auto-play runs and the menu is
     * rebuilt.
     */
    private class AudioServiceConnection implements ServiceConnection {

        public void onServiceConnected(ComponentName classname, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceConnected = true;
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                // A null or empty service playlist is replaced with this activity's playlist.
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                } else if (playlist.isSamePlaylist(svcPlaylist)) {
                    // Adopting the service's instance makes the list show the service's current
                    // index and state.
                    playlist = svcPlaylist;
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(svcPlaylist);
                    }
                    if (seekBar != null)
                        seekBar.setMax(Math.max(audioService.getDuration(), 0));
                }
                // Every connection with a playlist starts a cache sync, whichever branch ran
                // above.
                startCacheSync();
                // An explicit auto-play track wins over a pending start; both are cleared once
                // used.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlayPending = false;
                } else if (startPlayPending) {
                    playTrack(0);
                    startPlayPending = false;
                }
            }
            // Runs even without a playlist so the go-to-current-track item is re-evaluated.
            supportInvalidateOptionsMenu();
        }

        /**
         * Only the flag is cleared; audioService keeps its reference.
         */
        public void onServiceDisconnected(ComponentName name) {
            serviceConnected = false;
        }
    }

    /**
     * Asks the manager to load PLAYLIST_FILENAME with the given max age; the answer comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.belrelia.audiobook.Podcast_1586767175_1aa7c4cc60.PlaylistManager.action.LOAD",
                null, this, Podcast_1586767175_1aa7c4cc60_PlaylistManager.class);
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Marks the track as current, then, when the adapter has that item and the service is known,
     * hands over the playlist and sends a play request with the track index and the stored cache
     * progress; without a service only the index changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem currentItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (currentItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setCacheEnabled(true);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                if (audioCacheService != null) {
                    int bytePosition = audioCacheService.getProgress(currentItem.uri);
                    // Progress of 0 or more is sent as EXTRA_SEEK_TO, so a track stopped at 0
                    // sends 0; a negative value sends nothing.
                    if (bytePosition >= 0)
                        intent.putExtra(EXTRA_SEEK_TO, bytePosition);
                }
                startService(intent);
                trackTitleView = null;
                // audioService can still be set after onStop, so serviceConnected decides whether
                // to bind again, reusing this play intent for the binding.
                if (!serviceConnected) {
                    serviceBinding = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                }
            }

        }
    }

    /**
     * Creates the adapter on first use or updates its playlist and cache, restores the scroll
     * position, then runs any pending auto-play once both playlist and service exist.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast_1586767175_1aa7c4cc60));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null)
                    adapter.setCache(audioCacheService);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads stopped or (paused and not this
                // playlist); a service paused on this same playlist does not auto-play.
                if (audioService.isStopped() || audioService.isPaused() && !isActive) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is cleared even when the service state prevented playing it.
                autoPlayTrack = -1;
            } else {
                // With nothing pending the method ends here and startPlayPending stays false.
                if (!startPlayPending)
                    return;
                boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isActive) {
                    playTrack(0);
                }
            }
            startPlayPending = false;
        }
    }

    /**
     * Background pass over every playlist item that brings cache entries in line with files on
     * disk and, when the service plays this playlist, with the playback state; it returns whether
     * any entry changed so onPostExecute can redraw.
     */
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {

        public CacheSyncTask() {
        }

        @Override
        protected Boolean doInBackground(Void... ignoredParam) {
            boolean itemsChanged = false;
            boolean validStorage;
            boolean runAsAccessAllowed;
            boolean cacheActive;

            // Fields are copied into locals once so the loop works on one playlist and one cache
            // even if the activity replaces them meanwhile.
            Playlist pl = playlist;
            AudioCacheService cache = audioCacheService;
            if (pl != null && cache != null) {
                AudioService audioService_ = audioService;

                // When storage is unavailable, every downloaded entry counts as missing.
                validStorage = StorageChecker.isExternalStorageAvailable();
                // Needed for queued downloads to start
                runAsAccessAllowed = StorageChecker.isDownloadAllowed();
                if (audioService_ != null) {
                    final AudioItem currentAudioItem;
                    // When the service plays another playlist, AudioItem.empty() stands for the
                    // current item so no item here matches it.
                    cacheActive = pl.isSamePlaylist(audioService_.getPlaylist());
                    if (cacheActive) {
                        currentAudioItem = audioService_.getCurrentItem();
                    } else {
                        currentAudioItem = AudioItem.empty();
                    }
                    final int cnt = pl.size();
                    for (int i = 0; i < cnt && !isCancelled(); i++) {
                        final AudioItem item = pl.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentAudioItem);

                            if (cache.hasItem(uri)) {
                                CacheItem cacheItem = cache.get(uri);
                                // A downloaded flag without an existing file, or with no file
                                // name, is cleared.
                                if (cacheItem.downloaded) {
                                    boolean archiveAvailable = validStorage;
                                    if (archiveAvailable) {
                                        if (cache != null && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0) {
                                            String archiveFilename = cache
                                                    .getFilePath(cacheItem.fileName);
                                            File file = new File(archiveFilename);
                                            archiveAvailable = file.exists();
                                        } else {
                                            archiveAvailable = false;
                                        }
                                    }
                                    if (!archiveAvailable) {
                                        cache.setDownloadedFlag(uri, false);
                                        itemsChanged = true;
                                    }
                                } else if (cacheItem.status == CacheStatus.DOWNLOADED) {
                                    // A DOWNLOADED status without the flag gets the flag when the
                                    // file exists and is reset to NONE otherwise; either case
                                    // counts as a change.
                                    boolean archiveAvailable = validStorage;
                                    if (archiveAvailable) {
                                        if (cache != null && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0) {
                                            String archiveFilename = cache
                                                    .getFilePath(cacheItem.fileName);
                                            File file = new File(archiveFilename);
                                            archiveAvailable = file.exists();
                                        } else {
                                            archiveAvailable = false;
                                        }
                                    }
                                    if (archiveAvailable) {
                                        cache.setDownloadedFlag(uri, true);
                                    } else {
                                        cache.setStatus(uri, CacheStatus.NONE);
                                    }
                                    itemsChanged = true;
                                }
                                CacheStatus status = cacheItem.status;
                                // Queued remote items that are not live streams are submitted to
                                // the cache again when downloads are allowed.
                                if (runAsAccessAllowed && status == CacheStatus.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cache.download(item.uri, false);
                                    }
                                } else if (status == CacheStatus.PLAYING || status == CacheStatus.STREAMING) {
                                    // PLAYING or STREAMING on an item that is not the current one,
                                    // or when this playlist is not playing, becomes STOPPED.
                                    if (!cacheActive || !isCurrent) {
                                        cache.setStatus(uri, CacheStatus.STOPPED);
                                        itemsChanged = true;
                                    }
                                }
                            }

                            // The current item takes its status from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; a stopped service leaves
                            // the status as it is.
                            if (cacheActive && isCurrent) {
                                if (audioService_.isPlaying()) {
                                    if (audioService_.isStreaming()) {
                                        cache.setStatus(uri, CacheStatus.STREAMING);
                                    } else {
                                        cache.setStatus(uri, CacheStatus.PLAYING);
                                    }
                                    itemsChanged = true;
                                } else if (audioService_.isPaused()) {
                                    cache.setStatus(uri, CacheStatus.PAUSED);
                                    itemsChanged = true;
                                }
                            }

                        }
                    }
                } else {
                    // Without a service only the file checks run; queued and playing statuses are
                    // left untouched.
                    final int cnt = pl.size();
                    for (int i = 0; i < cnt && !isCancelled(); i++) {
                        final AudioItem item = pl.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (cache.hasItem(uri)) {
                                CacheItem cacheItem = cache.get(uri);
                                if (cacheItem.downloaded) {
                                    boolean archiveAvailable = validStorage;
                                    if (archiveAvailable) {
                                        if (cache != null && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0) {
                                            String archiveFilename = cache
                                                    .getFilePath(cacheItem.fileName);
                                            File file = new File(archiveFilename);
                                            archiveAvailable = file.exists();
                                        } else {
                                            archiveAvailable = false;
                                        }
                                    }
                                    if (!archiveAvailable) {
                                        cache.setDownloadedFlag(uri, false);
                                        itemsChanged = true;
                                    }
                                } else if (cacheItem.status == CacheStatus.DOWNLOADED) {
                                    boolean archiveAvailable = validStorage;
                                    if (archiveAvailable) {
                                        if (cache != null && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0) {
                                            String archiveFilename = cache
                                                    .getFilePath(cacheItem.fileName);
                                            File file = new File(archiveFilename);
                                            archiveAvailable = file.exists();
                                        } else {
                                            archiveAvailable = false;
                                        }
                                    }
                                    if (archiveAvailable) {
                                        cache.setDownloadedFlag(uri, true);
                                    } else {
                                        cache.setStatus(uri, CacheStatus.NONE);
                                    }
                                    itemsChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            return itemsChanged;
        }

        @Override
        protected void onPostExecute(Boolean itemsChanged) {
            // A cancelled task does not redraw, even if it changed entries before stopping.
            if (!isCancelled()) {
                if (itemsChanged) {
                    if (recyclerView != null) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    private AudioServiceConnection audioConnection = new AudioServiceConnection();

    /**
     * Player buttons: play gives the service this playlist and the current index, pause and stop
     * forward the service's actions, previous and next go through the service when it plays this
     * playlist and otherwise just move the local index, and the indicators cycle shuffle and
     * repeat.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {

            if (v.getId() == R.id.play) {
                final AudioService svc = audioService;
                if (svc != null) {
                    // The current index is sent as it is, including -1 when none is set; without a
                    // playlist 0 is sent.
                    svc.setPlaylist(playlist);
                    svc.playerType = 2;
                    final Intent intent = new Intent(svc.getPlayAction(), null, this, svc.getClass());
                    intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 2);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (v.getId() == R.id.pause) {
                // Pause and stop need a service reference but no playlist check.
                final AudioService svc = audioService;
                if (svc != null) {
                    startService(new Intent(svc.getPauseAction(), null, this, svc.getClass()));
                }
            } else if (v.getId() == R.id.stop) {
                final AudioService svc = audioService;
                if (svc != null)
                    startService(new Intent(svc.getStopAction(), null, this, svc.getClass()));
            } else if (v.getId() == R.id.prev) {
                // When the service plays another playlist, only this playlist's index moves and
                // the list is redrawn; nothing starts playing.
                if (isPlaylistActive()) {
                    final AudioService svc = audioService;
                    startService(new Intent(svc.getPreviousAction(), null, this, svc.getClass()));
                } else {
                    final Playlist pl = playlist;
                    if (pl != null) {
                        pl.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (v.getId() == R.id.next) {
                if (isPlaylistActive()) {
                    final AudioService svc = audioService;
                    startService(new Intent(svc.getNextAction(), null, this, svc.getClass()));
                } else {
                    final Playlist pl = playlist;
                    if (pl != null) {
                        pl.next(AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (v.getId() == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast for the new state.
                ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    shuffleMode = ShuffleMode.SHUFFLE;
                    String message = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(shuffleMode, message);
                } else {
                    shuffleMode = ShuffleMode.SEQUENTIAL;
                    String message = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(shuffleMode, message);
                }
            } else if (v.getId() == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, for example a tap
                // while ONE_TRACK switches to ALL_TRACKS; without a playlist the cycle starts from
                // OFF.
                RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
                switch (repeatMode) {
                case OFF: {
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                default:
                    break;
                }
            }
        }
    }

    /**
     * Negative indexes are ignored; the episode screen opens through the ad loader, which shows an
     * interstitial and then runs the launcher with the intent.
     */
    @Override
    public final void openEpisode(int index) {
        if (index >= 0) {
            Intent intent = new Intent(this, Podcast_1586767175_1aa7c4cc60_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", index);

            // make sure the new activity will use the current version of the playlist
            Podcast_1586767175_1aa7c4cc60_PlaylistManager.setCurrentPlaylist(playlist);
            AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
        }
    }

    /**
     * Builds "title (artist, album, date) uri" and wraps it in listening_to; missing parts drop
     * out, so title "Ep 1" with album "B" and no artist or date gives "Ep 1 (B) " followed by the
     * uri.
     */
    private String buildTrackDescription(AudioItem item) {
        String title = "";
        if (item != null) {
            String itemTitle = item.title;

            // Without a title only the uri is used, and a null item yields listening_to with an
            // empty string.
            if (itemTitle != null && itemTitle.length() > 0) {
                title = itemTitle;
                String artist = item.artist;
                String album = item.album;
                String year = item.date;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // The parenthesis is added only when at least one of artist, album or date is
                // present, and the date is parsed and shown in abbreviated form.
                if (haveArtist || haveAlbum || haveYear) {
                    Date instant;
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            instant = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, instant.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            instant = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, instant.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (haveYear) {
                        instant = DateParser.parse(year);
                        title += DateUtils.formatDateTime(this, instant.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }
                if (title.length() > 0)
                    title += " ";
                title += item.uri;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    title = item.uri;
                }
            }
        }
        // The result always passes through listening_to, even when the description is empty.
        return getString(R.string.listening_to, title);
    }

    /**
     * The text is kept for saving across recreation and shown in the track_title view, which is
     * looked up lazily and forgotten in onStop.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * The time view is looked up on first use and cached.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * Scrolls to the index saved by saveListState, or to 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences appPreferences = getPreferences(Activity.MODE_PRIVATE);
        if (appPreferences != null) {
            int listIndex = appPreferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first fully visible row, 0 when none is, plus the playlist's state name and
     * current track in the activity's private preferences.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences appPreferences = getPreferences(Activity.MODE_PRIVATE);
            if (appPreferences != null) {
                SharedPreferences.Editor editor = appPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * -1 means no swatch and leaves the stored one unchanged.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchNo, int color) {
        if (swatchNo != -1) {
            toolbarSwatch = swatchNo;
        }
    }

    /**
     * True when a spinner was requested before the refresh item existed; onCreateOptionsMenu
     * starts it then, and the flag is saved across recreation.
     */
    private boolean progressVisible;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists.
     */
    private boolean refreshNeeded;
    /**
     * Set in onCreateOptionsMenu while refreshNeeded, null otherwise.
     */
    private MenuItem refreshMenuItem;

    /**
     * Expands the refresh action view when it exists; otherwise only records the request in
     * progressVisible.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressVisible = false;
        } else
            progressVisible = true;
    }

    /**
     * Collapses the action view when it exists and always clears the deferred request.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressVisible = false;
    }
}
