/*
 * Shows a podcast episode list, obtains its playlist and drives playback and offline caching
 * through two bound services, keeping the rows in step with the broadcasts those services send. A
 * fixed playlist is built at once from four parallel resource arrays; an expandable one comes from
 * a playlist manager service that loads a saved JSON copy or expands the resources, and then
 * answers with local broadcasts. onStart binds the audio and cache services and registers four
 * receivers, and onStop saves the playlist and cache, unbinds and unregisters them. Context menu
 * picks, toolbar buttons and options menu items become intents or calls to those services. A
 * background sync task matches each track's cache status to the files on disk and to the player.
 * Track info is fetched behind a progress dialog and shown in a second dialog whose fields survive
 * re-creation.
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
 * Acts as its own listener for row clicks, long clicks, episode opening and context menu building;
 * refreshList passes this activity three times when it creates the PlaylistAdapter, so every row
 * action returns here.
 */
public class Podcast_1585029692_97b6b26b59 extends AndromoActivity
        implements
        View.OnClickListener,
        ContextListener.EpisodeClickListener,
        ContextListener.ContextMenuBuilder,
        PlaylistAdapter.AdapterClickListener,
        PlaylistAdapter.AdapterLongClickListener {

    //!
    //! Members - Active Objects
    //!

    private int accentColor = -1;

    /**
     * Holds the last toolbar color reported to onToolbarSwatchReady. A reported value of -1 leaves
     * the earlier value in place, so the field keeps the last real color.
     */
    private int toolbarColor;

    /**
     * Starts as STREAM and is replaced in every onStart with the type PodcastPreferences returns.
     * The intents built in this activity still pass player type 2 explicitly.
     */
    private PlayerType playerPreference = PlayerType.STREAM;

    /**
     * Runnable handed to BlinkTimer that toggles the current-time text between visible and
     * invisible on each run. blinkVisible records which state comes next, so two runs in a row
     * return the view to where it started.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (timeCurrentView != null) {
                // The flag is read before it flips: with blinkVisible false the view is hidden and
                // the flag becomes true, so the next run shows it again. Nothing happens until
                // setCurrentTimeText has found the view.
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * A single Toast that showMessage creates on first use and then reuses, changing its text for
     * each new message rather than building a new Toast each time.
     */
    private Toast toast = null;

    /**
     * The list shown on screen. It is replaced by the manager's loaded or expanded copy, or by the
     * service's own instance when both describe the same playlist, so a reference held across
     * those events can point at an object the screen no longer uses.
     */
    private Playlist playlist;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Set from the binder when the player connection completes and cleared in onDestroy. Binding
     * is asynchronous, so every use checks it for null first; playback requests made before the
     * connection completes are skipped or deferred through autoPlayTrack.
     */
    private AudioService audioService;
    /**
     * Set when the cache connection completes and cleared in onStop right after unbinding.
     * CacheSyncTask reads it from its background thread, copying it into a local first.
     */
    private AudioCacheService audioCacheService;

    /**
     * Each receiver field is non-null only between onStart registering it and onStop unregistering
     * it. The null checks in onStart use this to avoid registering the same receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;

    //!
    //! Members - Flags and State Variables
    //!

    private int unsetFlagsA = -536870913;

    private int unsetFlagsB = -536870913;

    // Service binding
    private boolean serviceBound = false;
    /**
     * serviceBound turns true once onServiceConnected runs; serviceBinding marks a bind already
     * requested, so onStart does not bind a second time while the connection is pending. onStop
     * resets both together after unbinding.
     */
    private boolean serviceBinding = false;
    /**
     * The same bound and binding pair for the cache service, reset together in onStop when the
     * cache connection is unbound.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * True when Playlist.isExpandable reports that the track resources need expanding. It selects
     * the manager-based load path in onCreate, the reload checks in onRestart and the save in
     * onStop, and it survives re-creation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next chance to play starts track 0; refreshList and the player connection
     * clear it once they act. onCreate sets it false, so on entry only autoPlayTrack can request
     * playback.
     */
    private boolean autoPlayPending;
    private boolean blinkVisible = false;

    // Settings
    private boolean shareEnabled = true;
    /**
     * These three gate the ringtone, notification and alarm context actions, menu groups 1, 2 and
     * 3. With a flag false, picking that group does nothing at all, not even the permission
     * checks.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Decides in onCreateOptionsMenu whether the share item stays in the toolbar or is removed.
     * shareEnabled separately gates the per-track share entry in the context menu.
     */
    private boolean showShareAction = true;

    // More state variables
    private boolean retainingConfig;
    /**
     * Records that refresh progress was requested while refreshMenuItem did not exist yet;
     * onCreateOptionsMenu shows the progress once it finds the item. The flag is saved across
     * re-creation.
     */
    private boolean progressRunning;
    /**
     * Keeps the refresh item in the options menu. It is set for expandable playlists and saved
     * across re-creation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog (id 2) should be filled and shown. The dialog's OK and
     * cancel handlers clear it, and after re-creation onCreate uses it to request the saved
     * playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;

    //!
    //! Async Task Members
    //!

    private final Handler mainHandler = new Handler();
    /**
     * The lookup started for the progress dialog, kept so that cancelling that dialog or
     * destroying the activity can cancel it.
     */
    TrackInfoTask pendingTrackTask;
    /**
     * Only the most recently started sync is held here, and onStop cancels that one.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSnapshot cacheLoadTask;

    /**
     * Scroll offset of the track info dialog. onSaveInstanceState captures it, onPrepareDialog
     * applies it after the description is laid out, and showTrackInfo resets it to 0 for each new
     * item.
     */
    int trackInfoScrollY;
    /**
     * Saved and restored under the key LastBad7Html. hasNewBadHtml compares a live stream uri
     * against it to decide whether that stream is queried again. volatile makes a write on one
     * thread visible to reads on another.
     */
    volatile String lastBadHtml;
    /**
     * Text for the sections of the track info dialog. A null or empty value hides that section's
     * heading, line and text in onPrepareDialog, and all of them are saved and restored so the
     * dialog refills after re-creation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;

    /**
     * Item whose info is being looked up. The track info context action sets it, preparing the
     * progress dialog reads it to start the lookup, and it is parceled into saved state so a
     * re-created activity sees that a lookup was under way.
     */
    AudioItem pendingTrackItem;

    //!
    //! Members - User Interface (TextView, Layout, etc.)
    //!

    private View trackInfoView;
    /**
     * Last text given to setTrackTitle, such as a player error message, kept so onCreate can show
     * it again after re-creation.
     */
    private String statusText;
    /**
     * Looked up in each onStart and set to null in onStop, so progress and state updates arriving
     * while stopped are skipped by their null checks.
     */
    private SeekBar seekBar;
    /**
     * Found lazily by setCurrentTimeText and kept afterwards; the blinker does nothing until this
     * lookup has happened.
     */
    private TextView timeCurrentView;
    /**
     * Found lazily by setTrackTitle. onStop and playTrack set it to null, so the next call looks
     * the view up again.
     */
    private TextView trackTitleView;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when the menu has no
     * refresh item; showRefreshAction and hideRefreshAction check it before touching the action
     * view.
     */
    private MenuItem refreshMenuItem;

    //!
    //! Members - System State
    //!

    private int autoPlayTrack = -1; // track index to auto play
    /**
     * Rotation of the default display, captured at the end of onCreate; it stays -1 when no
     * display is returned.
     */
    private int displayRotation = -1;

    /**
     * Context action (1 ringtone, 2 notification, 3 alarm) and track index waiting on a permission
     * answer. -1 in both means nothing is pending, and every path that ends a request clears the
     * two together.
     */
    private int pendingPermissionGroup = -1;
    private int pendingPermissionItem  = -1;

    //!
    //! Shared State
    //!

    private static AndromoActivity.ParentActivityChecker activityHelper = new AndromoActivity.ParentActivityChecker();
    /**
     * Static, so its value is shared by every instance of this activity; buildContextMenu offers
     * the download items only while it is true.
     */
    private static boolean allowDownload = true;


    //!
    //! Service Connections
    //!

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries the service in serviceRef. serviceBound is set even if get()
            // returns null, and the playlist handover below then does nothing because it checks
            // audioService.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Nothing is handed over until both the playlist and the service exist. A playlist
            // that arrives later is handed over by the manager receiver instead.
            if (playlist != null && audioService != null) {

                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or absent service playlist is simply replaced by ours. When the service
                // already holds a list that isSamePlaylist matches, the service's instance is
                // adopted so its current index and state carry over, and the adapter and seek bar
                // switch to it. A different playlist in the service is left playing untouched.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                    if (seekBar != null) {
                        // Negative durations are clamped to 0 so the seek bar never gets a
                        // negative maximum.
                        seekBar.setMax(Math.max(audioService.getDuration(), 0));
                    }
                }

                // Begin a synchronization task to verify cache files exist and
                // update their cache states in this playlist.
                startCacheSync();

                // An explicit track from the launching intent wins over the generic auto-play of
                // track 0. Both requests are consumed here, so a later refreshList does not start
                // playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Service binding complete, update MenuItems
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared here; audioService and serviceBinding keep their
            // current values.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // Reference used by the adapter, the context menu builder, playTrack and the sync
            // task.
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // Read cache files
            audioCacheService.mergeAndDelete("audio_cache.dat");
            // The shared file name goes to mergeAndDelete first, and then this list's own file is
            // loaded. The cache receiver runs another sync when a LOADED broadcast names either of
            // these two files.
            audioCacheService.loadCache(
                    "Podcast_1585029692_97b6b26b59_cache.dat");

            // If the audio service is playing this playlist, let it pick up the cache
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setCacheEnabled(true);
            }

            // Gives the adapter the live cache so rows can reflect download and progress state.
            // onServiceDisconnected and onStop hand it null again.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCache(audioCacheService);

            // Verify that the cache has all of the right files
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;

            cacheLoadTask = null;

            // Casting null to CacheSnapshot selects which setCache overload receives the null
            // argument.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCache((CacheSnapshot) null);
        }
    };


    //!
    //! Receivers
    //!

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent data) {
            String action = data.getAction();

            // Every action string includes this activity's name, and the filter registered in
            // onStart lists exactly these five actions.
            if ("com.belrelia.audiobook.Podcast_1585029692_97b6b26b59.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before playlist is replaced, so the comparison uses the list the user
                // was viewing. A service that has no playlist at all also counts as playing ours.
                boolean playingThisPlaylist =
                        (audioService != null) &&
                                ((audioService.getPlaylist() == null) ||
                                        (audioService.getPlaylist().isSamePlaylist(playlist)));

                // The new copy always starts with repeat off, while shuffle keeps the mode from
                // the current playlist, the service or the SEQUENTIAL default, read before the
                // swap below.
                Playlist.RepeatMode priorRepeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode priorShuffle = getShuffleMode();

                Playlist currentPlaylist = Podcast_1585029692_97b6b26b59_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = priorRepeat;
                    playlist.shuffleMode = priorShuffle;

                    // syncServicePlaylist runs before refreshList, so the new list already carries
                    // the service's current index and playback state when the rows are drawn.
                    syncServicePlaylist(playlist);

                    refreshList();

                    // If the playlist needs any updates, persist it back to storage
                    savePlaylist();

                    // Handing the list over again also enables the service's cache, which
                    // syncServicePlaylist does not do on its own.
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                    }

                    supportInvalidateOptionsMenu();
                }

            } else if ("com.belrelia.audiobook.Podcast_1585029692_97b6b26b59.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // With no copy to load, the resource arrays are expanded instead. expandPlaylist
                // also shows the refresh progress, which the EXPANDED branch or an ERROR_EXPANDING
                // status hides.
                expandPlaylist();

            } else if ("com.belrelia.audiobook.Podcast_1585029692_97b6b26b59.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same handover as PLAYLIST_LOADED, except that nothing is saved here, because the
                // expand request already set SAVE_AFTER_EXPANDING, and the refresh progress is
                // hidden at the end.
                boolean playingThisPlaylist =
                        (audioService != null) &&
                                ((audioService.getPlaylist() == null) ||
                                        (audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode priorRepeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode priorShuffle = getShuffleMode();

                Playlist currentPlaylist = Podcast_1585029692_97b6b26b59_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = priorRepeat;
                    playlist.shuffleMode = priorShuffle;

                    // Update the audio service
                    syncServicePlaylist(playlist);

                    refreshList();

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                    }

                    supportInvalidateOptionsMenu();
                }

                hideRefreshAction();

            } else if ("com.belrelia.audiobook.Podcast_1585029692_97b6b26b59.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do once the playlist is saved

            } else if ("com.belrelia.audiobook.Podcast_1585029692_97b6b26b59.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status extra must be the exact name of a PlaylistStatus constant, since
                // valueOf throws IllegalArgumentException for any other string. Only
                // ERROR_EXPANDING has an effect: it stops the refresh progress that expandPlaylist
                // started.
                String playlistStatus = data.getStringExtra("com.belrelia.audiobook.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered for the ringtone service's two result actions; both are received and have no
     * effect on this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent data) {
            String action = data.getAction();

            if ("com.belrelia.audiobook.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do once the ringtone is set
            } else if ("com.belrelia.audiobook.SetRingtoneService.ERROR".equals(action)) {
                // Ringtone errors are not reported here
            }
        }
    }

    /**
     * Mirrors player broadcasts into the seek bar, the time text and the cache states, but only
     * while this list is the one the service plays.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent data) {

            // Determine the intent and process as appropriate
            String action = data.getAction();

            // Ignore broadcasts when the audio service is not playing our playlist
            if (!isPlayingThisPlaylist())
                return;

            if ("com.belrelia.audiobook.broadcast.STATE_CHANGED".equals(action)) {
                // These extras are read but not used. Any state change resyncs the cache states,
                // and the sync redraws the rows when they changed.
                data.getStringExtra("com.belrelia.audiobook.extra.STATE");
                data.getIntExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 0);

                if (seekBar != null) {
                    // The duration can change with the track, so every state change resizes the
                    // seek bar, clamped at 0, and then starts a fresh cache sync.
                    seekBar.setMax(Math.max(audioService.getDuration(), 0));
                }
                startCacheSync();

            } else if ("com.belrelia.audiobook.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position drives both the bar and the time text; a missing extra reads as
                    // 0, so the time then shows whatever formatTime gives for 0.
                    int pos = data.getIntExtra(
                            "com.belrelia.audiobook.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(formatTime(pos));
                }

            } else if ("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now playing text is not shown in this list

            } else if ("com.belrelia.audiobook.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes arrive through state changes

            } else if ("com.belrelia.audiobook.broadcast.ERROR".equals(action)) {
                // Player errors replace the title text and, through statusText, are shown again
                // after re-creation.
                String error = data.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Redraws rows when the cache changes, and reports deletions of this list's files and cache
     * errors with toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent data) {
            String action = data.getAction();

            if ("com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS_CHANGE redraws every row without checking which entry changed.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else if ("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                       "com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

                String uri = data.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null)
                    playlist.indexOfUri(uri);

            } else if ("com.belrelia.audiobook.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = data.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                // The toast appears only when the deleted uri belongs to this playlist; indexOfUri
                // answers -1 for a uri it does not hold.
                if (uri != null && uri.length() > 0 && playlist != null) {
                    int index = playlist.indexOfUri(uri);
                    if (index != -1) {
                        Toast.makeText(Podcast_1585029692_97b6b26b59.this,
                                R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }

            } else if ("com.belrelia.audiobook.AudioCache.broadcast.LOADED".equals(action)) {
                // Either cache file finishing its load can change which entries exist, so a fresh
                // sync and a full redraw follow; a LOADED broadcast for any other file name is
                // ignored.
                String filename = data.getStringExtra("com.belrelia.audiobook.extra.FILENAME");
                if (filename != null &&
                        (filename.equals("audio_cache.dat") ||
                         filename.equals("Podcast_1585029692_97b6b26b59_cache.dat"))) {
                    startCacheSync();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }

            } else if ("com.belrelia.audiobook.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Nothing to do when a download is cancelled
            } else if ("com.belrelia.audiobook.AudioCache.broadcast.ERROR".equals(action)) {
                // Empty error messages are ignored, so no blank toast appears.
                String error = data.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");
                if (error != null && error.length() > 0)
                    Toast.makeText(Podcast_1585029692_97b6b26b59.this,
                            error, Toast.LENGTH_LONG).show();
            }
        }
    }


    //!
    //! Callables
    //!

    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // Works on a local copy of the field for the whole run, so the reference cannot change
            // between the null check and the calls below.
            AudioService s = audioService;
            if (s == null)
                return;

            if (seekBar != null) {
                int pos = s.getPosition();
                // A position of -1 still goes to the bar, but the text shows 0:00 rather than a
                // formatted -1.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(formatTime(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }

                // Reschedules itself every 1000 ms on the seek bar's queue only while the service
                // reports playing, so after a pause or stop the chain ends after one more update.
                // A null seek bar ends it as well.
                if (s.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };


    //!
    //! Lifecycle Methods (Create, Stop, etc.)
    //!

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The broadcast manager has to exist before onStart registers the receivers and before
        // onStop unregisters them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1585029692_97b6b26b59_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that changes to the adapter's contents do not change
        // the view's own size, so it can skip requesting a new layout of its parent.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the color as not fetched yet; it is fetched once per instance and used in the
        // share texts.
        if (accentColor == -1)
            accentColor = AppUtils.getAccentColor(this);

        boolean needPlaylistLoad = false;
        // Restores what onSaveInstanceState wrote. An open track info dialog or an item still
        // being looked up sets needPlaylistLoad, which later requests the saved playlist with a
        // maximum age of 0 instead of one day.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            needPlaylistLoad = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A non-null item means a lookup was running when the activity went away; preparing
            // the progress dialog again starts a new lookup for it.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                needPlaylistLoad = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // A restored status text is written to the title view at once.
            if (statusText != null)
                setTrackTitle(statusText);

            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The auto-play track is read only on a fresh start, so a re-created activity does not
        // start the same track again; -1 means no track was requested.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Unless the manager is loading or expanding it, the playlist is built here. An expandable
        // playlist is requested from the manager, while a fixed one is built directly from the
        // resource arrays.
        if (!Podcast_1585029692_97b6b26b59_PlaylistManager.isLoadingOrExpanding(this)) {
            // Set up base playlist. This will be replaced if one is loaded.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast_1585029692_97b6b26b59_track_types,
                    R.array.Podcast_1585029692_97b6b26b59_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                long maxAge;
                // Example: a fresh start passes 86400000 ms, so a saved copy up to 24 hours old is
                // accepted; a re-creation with the track info dialog open passes 0 instead.
                if (showingTrackInfo || needPlaylistLoad) {
                    maxAge = 0L;
                } else {
                    maxAge = 86400000L;
                }

                requestPlaylistLoad(maxAge);

            } else {    // playlist fully known from resources
                // A fixed playlist is built synchronously from four parallel resource arrays, with
                // repeat off and the current shuffle mode, and shown at once; no manager request
                // is made for it.
                Playlist.PlaylistExpander b = new Playlist.PlaylistExpander(this);
                b.name = "Podcast_1585029692_97b6b26b59/podcast_playlist_39";
                Playlist.PlaylistExpander loaded = b.fromResources(
                        this,
                        R.array.Podcast_1585029692_97b6b26b59_track_files,
                        R.array.Podcast_1585029692_97b6b26b59_track_titles,
                        R.array.Podcast_1585029692_97b6b26b59_track_descriptions,
                        R.array.Podcast_1585029692_97b6b26b59_track_types
                );
                loaded.source = Playlist.PlaylistSource.MANUAL;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                // The episode screen class is named as a string here; openEpisode starts the same
                // class directly.
                loaded.detailActivityClassName =
                        "com.belrelia.audiobook.Podcast_1585029692_97b6b26b59_Episode";
                playlist = loaded.build();

                refreshList();
            }

        } else {

            // While the manager is busy the playlist arrives later through its broadcasts. Only
            // the flags are set here, and only on a fresh start, because a re-created activity
            // restored them already.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast_1585029692_97b6b26b59_track_types,
                        R.array.Podcast_1585029692_97b6b26b59_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already under way shows the refresh progress now, or as soon as the
            // menu exists, through progressRunning.
            if (Podcast_1585029692_97b6b26b59_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show advertisements
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Returning from the stopped state checks the manager's status: EXPANDED starts a new
        // expansion, SAVED reloads with a maximum age of one day (86400000 ms), and any other
        // status leaves the current list as it is. Fixed playlists skip all of this.
        if (playlistExpandable) {
            AdLoader.reset();

            PlaylistStatus status =
                    Podcast_1585029692_97b6b26b59_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The seek bar is looked up on every start because onStop sets the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        playerPreference = PodcastPreferences.getPlayerType(this);

        // Two flags prevent a duplicate bind: serviceBound after the connection completes and
        // serviceBinding while the request is still pending.
        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;

                // The START action and player type 2 travel with the bind intent, and
                // BIND_AUTO_CREATE creates the service if it is not running.
                Intent serviceIntent = new Intent("com.belrelia.audiobook.audio.action.START", null,
                        this, AudioService.class);
                serviceIntent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (!cacheBound) {
            if (!cacheBinding) {
                cacheBinding = true;

                Context serviceContext = getApplicationContext();

                // Start the service so it is not automatically stopped when we unbind.
                Intent serviceIntent = new Intent("com.belrelia.audiobook.AudioCache.action.START", null,
                        serviceContext, AudioCacheService.class);
                startService(serviceIntent);

                // BIND_IMPORTANT asks the system to treat the cache service as important to this
                // client while the binding lasts.
                bindService(serviceIntent, cacheConnection,
                        Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
            }
        } else {
            // Reconfigure cache service
            if (audioCacheService != null) {
                // Read cache files
                audioCacheService.mergeAndDelete("audio_cache.dat");
                audioCacheService.loadCache(
                        "Podcast_1585029692_97b6b26b59_cache.dat");
            }
        }

        // Registered on the local broadcast manager, so only broadcasts sent within this app's
        // process reach it.
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED");

            cacheFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }

        // The player receiver listens for state, now-playing text, position, track and error
        // broadcasts, and ignores all of them while another playlist is playing.
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.belrelia.audiobook.broadcast.STATE_CHANGED");

            audioFilter.addAction("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.belrelia.audiobook.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.belrelia.audiobook.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.belrelia.audiobook.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.belrelia.audiobook.SetRingtoneService.RINGTONE_SET");

            ringtoneFilter.addAction("com.belrelia.audiobook.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.belrelia.audiobook.Podcast_1585029692_97b6b26b59.PlaylistManager.broadcast.PLAYLIST_LOADED");

            playlistFilter.addAction(
                    "com.belrelia.audiobook.Podcast_1585029692_97b6b26b59.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(
                    "com.belrelia.audiobook.Podcast_1585029692_97b6b26b59.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction(
                    "com.belrelia.audiobook.Podcast_1585029692_97b6b26b59.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction(
                    "com.belrelia.audiobook.Podcast_1585029692_97b6b26b59.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onPause() {
        super.onPause();

        // Persist the scroll position and player state
        saveScrollState();

        // Reset on every pause; onRetainCustomNonConfigurationInstance sets it to true when the
        // activity is kept across a configuration change.
        retainingConfig = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Persist the playlist if it can be reloaded and is not still loading or expanding
        if (playlistExpandable &&
            !Podcast_1585029692_97b6b26b59_PlaylistManager.isLoadingOrExpanding(this)) {
            savePlaylist();
        }

        // Stop cache synchronization
        if (cacheSyncTask != null) {
            // cancel(true) may interrupt the background thread. A cancelled AsyncTask runs
            // onCancelled instead of onPostExecute, and the loops inside the task check
            // isCancelled on every track.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind audio player and cache services
        if (serviceBound) {
            // Unbinding drops this activity as a client; if the player service was also started
            // through startService, it keeps running after that.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Deregister cache source for the adapter
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter is detached from the cache before the service is unbound below, so it no
        // longer reads from a service this activity has let go.
        if (adapter != null)
            adapter.setCache((CacheSnapshot) null);

        // The save request is made while the service reference is still held, before the unbind
        // below sets it to null.
        AudioCacheService.requestSave(this, audioCacheService);

        if (cacheBound) {
            // audioCacheService becomes null together with the unbind, so the sync task, the menus
            // and playTrack see no service from here on.
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }

        // Deregister broadcast receivers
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

        // Reset UI elements
        trackTitleView = null;
        // With the views set to null, progressUpdater and setCurrentTimeText calls that still
        // arrive skip the seek bar work, and setTrackTitle looks the title view up again.
        seekBar = null;
        // Also clears progressRunning, so a stopped activity does not carry a pending refresh
        // progress into the next menu.
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {

        // A lookup still running is cancelled so it cannot report back into a destroyed activity,
        // and its item is dropped.
        if (pendingTrackTask != null) {
            pendingTrackTask.cancel(true);
            pendingTrackTask = null;
        }
        pendingTrackItem = null;

        // Cleared last, after the lookup is cancelled, so nothing in this activity calls the
        // service afterwards.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outInstanceState) {
        // Every key written here is read back in onCreate, so a name changed on one side has to
        // change on the other.
        super.onSaveInstanceState(outInstanceState);

        // Written only while a lookup is in progress; its presence is what tells onCreate a lookup
        // was interrupted.
        if (pendingTrackItem != null)
            outInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outInstanceState.putString("LastBad7Html", lastBadHtml);
        outInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        outInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        outInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        outInstanceState.putString("TrackInfoYear", trackInfoYear);
        outInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        outInstanceState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        outInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this activity is being kept across a configuration change before the base
        // class supplies the retained object.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }


    //!
    //! Menu Methods
    //!

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The Current item is shown only when this playlist is the one the service holds and it
        // has a current index.
        MenuItem itemCurrent = menu.findItem(R.id.goto_current_track);
        if (itemCurrent != null) {
            // Enable "Current" menu item only if the current playlist is playing
            boolean playingThisPlaylist = (playlist != null) &&
                    (audioService != null) &&
                    (playlist.isSamePlaylist(audioService.getPlaylist()));
            // Example: this playlist is playing with current index 4, so the item is visible; if
            // the service plays another list, the index is forced to -1 and the item is hidden.
            int currentIndex = (!playingThisPlaylist) ? -1 :
                    (playlist != null) ?
                            playlist.getCurrentIndex() : -1;
            itemCurrent.setVisible(playingThisPlaylist && currentIndex != -1);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // Add or remove share menu option
        if (showShareAction) {
            // The share item stays on the toolbar with the share icon; when showShareAction is
            // false it is removed from the menu instead.
            MenuItem itemShare = menu.findItem(R.id.share);
            if (itemShare != null) {
                itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (itemShare != null) {
                    itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    itemShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is captured only when the refresh action is needed. A progressRunning
        // left by showRefreshAction means a refresh started before the menu existed, so the
        // progress is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning)
                showRefreshAction();
        } else {
            refreshMenuItem = null;
            // Remove the option if it isn't needed
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.share: {
                String text = "";
                // Example: the service is active with now-playing text Ep 3 and current item uri
                // U, giving the listening_to text for Ep 3, a space, then U. Now-playing text
                // equal to the no_track string is left out, so only the uri remains.
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null) {
                        if (text.length() > 0)
                            text = text + " ";
                        text = text + track.uri;
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    // Without an active player, the playlist's current item is described instead.
                    text = describeItem(playlist.getCurrentItem());
                }

                // With nothing to describe, the share text names the app through listening_to.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            AppUtils.getAppName(this, accentColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                result = true;
                break;
            }

            case R.id.refresh: {
                // Save anything that needs saving
                saveScrollState();
                // Expanding again fetches a fresh version of the playlist, and the refresh
                // progress shows until the manager answers.
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }

            // The visibility test from onPrepareOptionsMenu is repeated because the service may
            // have changed since the menu was prepared. On success the episode screen opens at the
            // current index, with the playlist handed over through setCurrentPlaylist.
            case R.id.goto_current_track: {
                boolean playingThisPlaylist = (playlist != null) &&
                        (audioService != null) &&
                        (playlist.isSamePlaylist(audioService.getPlaylist()));
                int currentIndex = (!playingThisPlaylist) ? -1 :
                        (playlist != null) ?
                                playlist.getCurrentIndex() : -1;
                if (!playingThisPlaylist || currentIndex == -1) {
                    Toast.makeText(Podcast_1585029692_97b6b26b59.this,
                            R.string.no_current_track, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this,
                            Podcast_1585029692_97b6b26b59_Episode.class);
                    // FLAG_ACTIVITY_CLEAR_TOP reuses an episode screen already in the task,
                    // finishing the activities above it, instead of stacking a second one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentIndex);
                    Podcast_1585029692_97b6b26b59_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                }

                result = true;
                break;
            }

            // The stop action name comes from the service itself and is sent with startService to
            // the service's own class.
            case R.id.stop: {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                result = true;
                break;
            }

            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                result = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                result = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                result = true;
                break;
            }

            // The repeat items need a playlist; without one result stays false and the base class
            // receives the item.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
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
        }

        // Items not handled here fall through to the base class.
        return (result || super.onOptionsItemSelected(item));
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Context menu items use the track index as their item id and the action code as their
        // group id, as set up in buildContextMenu.
        int track = menuItem.getItemId();
        // -1 is not a track index, so such items belong to the base class.
        if (track == -1)
            return super.onContextItemSelected(menuItem);
        int menuGroup = menuItem.getGroupId();

        Intent intent;
        Intent playlistItent;

        switch (menuGroup) {
            // Write-settings access is checked first, then storage access; either step may leave
            // the action pending in pendingPermissionGroup and pendingPermissionItem until the
            // user answers.
            case 1:  // ringtone
                if (ringtoneAllowed) {
                    if (canWriteSettings())
                        ensureStorageAccess(1, track);
                    else
                        requestWriteSettings(1, track);
                }
                break;

            case 2:  // notification sound
                if (notificationAllowed) {
                    if (canWriteSettings())
                        ensureStorageAccess(2, track);
                    else
                        requestWriteSettings(2, track);
                }
                break;

            case 3:  // alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings())
                        ensureStorageAccess(3, track);
                    else
                        requestWriteSettings(3, track);
                }
                break;

            case 4:  // share
                if (shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(track);
                        if (item != null) {
                            String text = describeItem(item);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                break;

            case 6: // track info (tag info or live stream metadata)
            {
                AudioItem item;
                if (playlist != null &&
                        (item = playlist.getItem(track)) != null) {
                    // The item is stored before showDialog(3) so that onPrepareDialog for the
                    // progress dialog finds it and starts the lookup.
                    pendingTrackItem = item;
                    showDialog(3);
                }
            }
            break;

            case 11: { // download and play when complete
                if (playlist != null) {
                    AudioItem item = playlist.getItem(track);
                    // Only remote tracks that are not live streams can be downloaded; any other
                    // track is ignored.
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        // Each download gets its own request code; PendingIntents that match in
                        // action, component and request code and differ only in extras are treated
                        // as one by the platform.
                        int requestCode = IdGenerator.next();
                        PendingIntent intentCompleted =
                                buildPlayPendingIntent(this, playlist, track, item.title, requestCode);

                        // A null PendingIntent is reported as the audio service being unable to
                        // start.
                        if (intentCompleted != null) {
                            // With the cache service bound, the download is requested directly;
                            // otherwise the same request goes out as a DOWNLOAD intent carrying
                            // the autoplay flag and the play PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false,
                                        true, intentCompleted);
                            } else {
                                playlistItent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                playlistItent.putExtra("com.belrelia.audiobook.extra.FROM_URI", item.uri);
                                playlistItent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", true);
                                playlistItent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY_INTENT",
                                        intentCompleted);
                                startService(playlistItent);
                            }

                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();

                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case 12: { // download only
                if (playlist != null) {
                    AudioItem item = playlist.getItem(track);
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            playlistItent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            playlistItent.putExtra("com.belrelia.audiobook.extra.FROM_URI", item.uri);
                            playlistItent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", false);
                            startService(playlistItent);
                        } else {
                            audioCacheService.download(item.uri, false);
                        }
                    }
                }
                break;
            }

            case 13: { // cancel download
                if (playlist != null) {
                    // Cancelling a download needs the bound service; without it the pick does
                    // nothing.
                    if (audioCacheService != null) {
                        AudioItem item = playlist.getItem(track);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                }
                break;
            }

            // Stream and play both go through playTrack, which resumes from any saved cache
            // position.
            case 14: // stream
            case 15: { // play
                playTrack(track);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            }

            case 16: { // pause current track
                // Pause and stop act only when the picked row is the current track of the playlist
                // the service is playing; the service is set back to player type 2 with cache
                // enabled before the action goes out.
                if (audioService != null &&
                    playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(track)) {
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                    intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case 17: { // stop current track
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(track)) {
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                    intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case 18: { // rewind track
                if (audioService != null && playlist != null) {
                    // Example: rewinding the track the service is playing seeks the player to 0
                    // and also resets the saved cache progress; rewinding any other row resets
                    // only the saved progress, and only when the cache service is bound.
                    boolean rewindPlayer = (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(track));
                    boolean rewindCache = false;

                    if (rewindPlayer) {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(track), 0);
                        }
                        rewindCache = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(track), 0);
                        rewindCache = true;
                    }

                    // The rows redraw only when some progress was reset.
                    if (rewindCache) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }

            case 19: // delete a cached file
                if (playlist != null) {
                    AudioItem item = playlist.getItem(track);
                    if (item != null) {
                        // Without a bound cache service the deletion is sent as a DELETE intent
                        // with the track's uri; otherwise the service is called directly.
                        if (audioCacheService == null) {
                            playlistItent = new Intent("com.belrelia.audiobook.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            playlistItent.putExtra("com.belrelia.audiobook.extra.FROM_URI", item.uri);
                            startService(playlistItent);
                        } else {
                            audioCacheService.deleteCache(item.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Wraps the play intent so playback can start later on its own. With flags 0 an existing
     * matching PendingIntent is returned with its original extras, which is why callers pass a
     * distinct request code.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist,
                                                int index, String trackName,
                                                int requestCode) {
        return PendingIntent.getService(context, requestCode,
                buildPlayIntent(context, playlist, index, trackName), 0);
    }

    /**
     * Builds a self-contained play request: track index, player type 2, playlist id and manager
     * prefix, the title when it is not empty, and a PendingIntent that asks the manager to load
     * the saved playlist JSON.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int index,
                                          String trackName) {
        Intent intent = new Intent("com.belrelia.audiobook.audio.action.PLAY",
                null, context, AudioService.class);
        intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", index);
        intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
        if (playlist != null)
            intent.putExtra("com.belrelia.audiobook.extra.PLAYLIST_ID", playlist.id);
        intent.putExtra("com.belrelia.audiobook.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast_1585029692_97b6b26b59_PlaylistManager.getPrefix());
        if (trackName != null && !trackName.isEmpty())
            intent.putExtra("com.belrelia.audiobook.extra.TITLE", trackName);

        Intent loadIntent = Podcast_1585029692_97b6b26b59_PlaylistManager.createLoadIntent(context,
                "Podcast_1585029692_97b6b26b59_playlist.json");
        // The load PendingIntent gets a request code of its own, separate from the play request.
        intent.putExtra("com.belrelia.audiobook.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, IdGenerator.next(), loadIntent, 0));
        return intent;
    }

    private void requestWriteSettings(int menuGroup, int track) {
        // Remembers the action, explains the request in a dialog and, on OK, opens the system
        // screen for changing system settings for this package. The negative button, any other
        // button and dismissal all clear the pending pair.
        pendingPermissionGroup = menuGroup;
        pendingPermissionItem = track;

        showRationaleDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent actionIntent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                actionIntent.setData(Uri.parse("package:com.belrelia.audiobook"));
                                // Request code 50 must match the check in onActivityResult, which
                                // resumes the action once access is granted.
                                startActivityForResult(actionIntent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                    }
                }
        );
    }

    private void setAsRingtone(int track, int ringtoneType) {
        // Checks in order: external storage mounted, a playlist, a valid index, not a live stream,
        // and a phone-capable device when the type is ringtone. Each failure ends in its own
        // toast; notification and alarm sounds skip the phone check.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;

                if (playlist.isValidIndex(track)) {
                    item = playlist.getItem(track);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() &&
                            ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The ringtone service receives the item, the playlist folder and the
                        // RingtoneManager type, and reports back through the actions
                        // SetRingtoneReceiver listens for.
                        Intent actionIntent = new Intent(this, SetRingtoneService.class);
                        actionIntent.putExtra("com.belrelia.audiobook.SetRingtoneService.AUDIO_ITEM", item);
                        actionIntent.putExtra("com.belrelia.audiobook.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        actionIntent.putExtra("com.belrelia.audiobook.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(actionIntent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException, and the callers in this activity pass only those three.
     */
    private String getRingtoneTypeName(int type) {
        int stringId;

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


    //!
    //! Interface Implementations
    //!

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // Only a real color replaces the stored one; the text color is not kept.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    /**
     * Builds a row's context menu with the action code as group id and the track index as item id,
     * which onContextItemSelected decodes. Nothing is added for a missing playlist or an invalid
     * index.
     */
    @Override
    public final void buildContextMenu(ContextMenu contextMenu, int track) {
        if (playlist == null || !playlist.isValidIndex(track)) {
            return;
        }

        AudioItem item = playlist.getItem(track);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Without a bound cache service, only the track info and share items can be added, because
        // every other item depends on cache state.
        if (audioCacheService != null) {
            // This branch covers remote, non-local tracks not yet downloaded; local files and
            // downloaded tracks go to the else branch.
            if (item != null &&
                item.isRemote() &&
                !item.isLocalFile() &&
                !audioCacheService.isDownloaded(item.uri)) {

                // Remote track that has not been downloaded yet
                if (allowDownload) {
                    String uri = item.uri;
                    boolean showQueue = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(uri);
                        // Example: a status of QUEUED, DOWNLOADING, DOWNLOADED or PLAYING hides
                        // the download items; NONE shows them.
                        showQueue = (cacheStatus != CacheItem.CacheStatus.QUEUED &&
                                cacheStatus != CacheItem.CacheStatus.DOWNLOADING &&
                                cacheStatus != CacheItem.CacheStatus.DOWNLOADED &&
                                cacheStatus != CacheItem.CacheStatus.PLAYING);
                    }

                    if (showQueue) {
                        // Download-and-play is hidden while the track is streaming, but
                        // download-only stays available.
                        if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                            contextMenu.add(
                                    11,                       // download and play
                                    track,                    // itemId
                                    0,                        // display order (not used)
                                    R.string.audio_context_menu_download_and_play);
                        }
                        contextMenu.add(
                                12,                           // download only
                                track,                        // itemId
                                0,                            // display order (not used)
                                R.string.audio_context_menu_download);
                    }
                }

                // Show the Cancel Download only when the file is currently downloading
                boolean showCancel = audioCacheService != null &&
                        audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING;
                // Cancel appears only for DOWNLOADING, not for QUEUED.
                if (showCancel) {
                    contextMenu.add(
                            13,                               // cancel download
                            track,                            // itemId
                            0,                                // display order (not used)
                            R.string.audio_context_menu_cancel_download);
                }

                // Show the Stream item only when the file is not streaming, downloading,
                // downloaded or playing.
                boolean showStream = false;
                if (audioCacheService != null) {
                    CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(item.uri);
                    showStream = (cacheStatus != CacheItem.CacheStatus.STREAMING &&
                            cacheStatus != CacheItem.CacheStatus.DOWNLOADING &&
                            cacheStatus != CacheItem.CacheStatus.DOWNLOADED &&
                            cacheStatus != CacheItem.CacheStatus.PLAYING);
                }
                if (showStream) {
                    contextMenu.add(
                            14,                // stream
                            track,             // itemId
                            0,                 // display order (not used)
                            R.string.audio_context_menu_stream);
                }

                // The track counts as current only when the service holds this list and the row is
                // its current index.
                boolean isPlayingThisTrack =
                        audioService != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(track);

                // Pause needs the service to report playing; stop also accepts paused; rewind
                // needs a player position above 0. For any other row, rewind appears when the
                // cache holds saved progress above 0.
                if (isPlayingThisTrack && audioService.isPlaying()) {
                    contextMenu.add(
                            16,                // pause
                            track,             // itemId
                            0,                 // display order (not used)
                            R.string.audio_context_menu_pause);
                }

                if (isPlayingThisTrack && (audioService.isPlaying() || audioService.isPaused())) {
                    contextMenu.add(
                            17,                // stop
                            track,             // itemId
                            0,                 // display order (not used)
                            R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0) {
                        contextMenu.add(
                                18,            // rewind
                                track,         // itemId
                                0,             // display order (not used)
                                R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(item.uri) > 0) {
                    contextMenu.add(
                            18,                // rewind
                            track,             // itemId
                            0,                 // display order (not used)
                            R.string.audio_context_menu_rewind);
                }

            } else {

                // For local or downloaded tracks the playback state comes from playlist.state,
                // which syncServicePlaylist copies from the service, rather than from the service
                // directly.
                boolean isPlayingThisTrack =
                        audioService != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(track);
                AudioService.PlaybackState state = playlist.state;

                // Only display the Play menu item if the track is not currently playing
                if (!isPlayingThisTrack ||
                        state != AudioService.PlaybackState.Playing) {
                    contextMenu.add(
                            15,                // play
                            track,             // itemId
                            0,                 // display order (not used)
                            R.string.audio_context_menu_play);
                }

                // If this is the current track, set up menu options for Pause,
                // Stop and Rewind
                if (isPlayingThisTrack) {
                    // Preparing counts as playing for pause, and stop is offered in every state
                    // except Stopped.
                    if (state == AudioService.PlaybackState.Playing ||
                            state == AudioService.PlaybackState.Preparing) {
                        contextMenu.add(
                                16,            // pause
                                track,         // itemId
                                0,             // display order (not used)
                                R.string.audio_context_menu_pause);
                    }
                    if (state != AudioService.PlaybackState.Stopped) {
                        contextMenu.add(
                                17,            // stop
                                track,         // itemId
                                0,             // display order (not used)
                                R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getPosition() > 0) {
                        contextMenu.add(
                                18,            // rewind
                                track,         // itemId
                                0,             // display order (not used)
                                R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(item.uri) > 0) {
                    contextMenu.add(
                            18,                // rewind
                            track,             // itemId
                            0,                 // display order (not used)
                            R.string.audio_context_menu_rewind);
                }

                // Add a Delete action if the file is currently cached
                if (item != null &&
                        audioCacheService.isDownloaded(item.uri)) {
                    // Delete appears only for tracks whose file the cache reports as downloaded.
                    contextMenu.add(
                            19,                // delete
                            track,             // itemId
                            0,                 // display order (not used)
                            R.string.audio_context_menu_delete);
                }
            }
        }

        // Track info is added for every valid row, share only while shareEnabled is set.
        contextMenu.add(6, track, 0, R.string.audio_context_menu_track_info);
        if (shareEnabled) {
            contextMenu.add(4, track, 0, R.string.audio_context_menu_share);
        }
    }


    //!
    //! Click Listeners
    //!

    @Override
    public void onClick(View v) {

        if (v == null)
            return;

        switch (v.getId()) {
            case R.id.play:
                // Hands the playlist over and plays its current index, or index 0 when there is no
                // playlist; unlike playTrack it sends no saved seek position.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra(
                            "com.belrelia.audiobook.extra.TRACK_INDEX",
                            playlist != null ?
                                    playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // When the service plays this list, moving to the previous or next track is left to
            // the service. Otherwise only the local current index moves and the rows redraw,
            // without starting playback.
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Position previous track
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Podcast_1585029692_97b6b26b59.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Advance to next track without playing
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Podcast_1585029692_97b6b26b59.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            // SEQUENTIAL switches to SHUFFLE, and any other mode switches to SEQUENTIAL, with a
            // toast naming the new state.
            case R.id.indicator_shuffle: {
                Playlist.ShuffleMode shuffle = getShuffleMode();
                String toast;

                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffle = Playlist.ShuffleMode.SHUFFLE;
                    toast = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                    toast = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(shuffle, toast);

                break;
            }

            case R.id.indicator_repeat: {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each step with
                // a toast; with no playlist the cycle starts from OFF.
                Playlist.RepeatMode playbackMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (playbackMode) {
                    case OFF:
                        playbackMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(playbackMode,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        playbackMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(playbackMode,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        playbackMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(playbackMode,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }

                break;
            }

            default:
                // Clicks on any other view are ignored.
                return;
        }
    }


    //!
    //! Audio Methods
    //!

    private boolean isPlayingThisPlaylist() {
        // True only when both objects exist and isSamePlaylist matches the service's list; the
        // receivers and the previous and next buttons rely on it.
        return audioService != null && playlist != null &&
               playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void openEpisode(int track) {
        // Negative indexes are ignored. The playlist goes through setCurrentPlaylist before the
        // launch, which is routed through AdLoader.showInterstitial with an ActivityLauncher
        // wrapping the intent.
        if (track < 0)
            return;

        Intent intent = new Intent(this,
                Podcast_1585029692_97b6b26b59_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", track);

        Podcast_1585029692_97b6b26b59_PlaylistManager.setCurrentPlaylist(playlist);

        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    private void playTrack(int track) {
        // The current index is set first, so the list marks the track even when no service is
        // bound yet.
        if (playlist != null)
            playlist.setCurrentIndex(track);

        PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so playback needs refreshList to have created it; with
        // no adapter or no service nothing is sent.
        AudioItem item = (a != null ? (AudioItem) a.getItem(track) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());

            intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", track);

            // Resume from the saved cache position, if any
            if (audioCacheService != null) {
                // Saved progress of 0 or more is sent as the seek position; a negative value sends
                // none.
                int seekPos = audioCacheService.getProgress(item.uri);
                if (seekPos >= 0)
                    intent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", seekPos);
            }

            startService(intent);

            // The title view is looked up again the next time a title is set.
            trackTitleView = null;

            // If the service is not bound yet, the play intent is also used to bind it, and
            // serviceBinding is marked.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON copy, accepting one no older than the given age in
     * milliseconds; the receiver handles PLAYLIST_LOADED and PLAYLIST_NOT_LOADED as the outcomes.
     */
    private void requestPlaylistLoad(long maxPlaylistAgeMillis) {
        Intent intent = new Intent(
                "com.belrelia.audiobook.Podcast_1585029692_97b6b26b59.PlaylistManager.action.LOAD",
                null, this, Podcast_1585029692_97b6b26b59_PlaylistManager.class);
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME",
                "Podcast_1585029692_97b6b26b59_playlist.json");
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxPlaylistAgeMillis);
        startService(intent);
    }

    /**
     * The playlist is handed to setCurrentPlaylist before the SAVE intent is sent, so it is in
     * place when the request goes out.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.belrelia.audiobook.Podcast_1585029692_97b6b26b59.PlaylistManager.action.SAVE",
                null, this, Podcast_1585029692_97b6b26b59_PlaylistManager.class);
        saveIntent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME",
                "Podcast_1585029692_97b6b26b59_playlist.json");
        Podcast_1585029692_97b6b26b59_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // Hand a newly loaded playlist to the audio service, keeping the track it is on
    // and sizing the seek bar to that track
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist prior = audioService.getPlaylist();
            if (prior != null) {
                // When the service holds a different instance of the same playlist, the new list
                // takes over its position. Example: prior current index -1 and service item with
                // uri U at index 7 of the new list gives index 7. If the prior index still points
                // at the service's item, that index is reused unchanged.
                if (!prior.isEqualTo(playlist)) {
                    if (!prior.isSamePlaylist(newPlaylist))
                        return;
                    int index = prior.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.areSame(prior.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(current.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // Copy current state
                newPlaylist.state = audioService.getState();
                // The seek bar is resized only when the service already had a playlist.
                if (seekBar != null) {
                    seekBar.setMax(Math.max(audioService.getDuration(), 0));
                }
            }

            // The new list always reaches the service, even when the position could not be carried
            // over.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Stores the text first so it survives re-creation even when the view is not found.
     */
    private void setTrackTitle(String trackTitle) {
        // Save the new state text
        statusText = trackTitle;

        // Update the displayed title if the view is available
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(trackTitle);
    }

    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * Delegates to TimeFormatter; the argument is the millisecond position the player reports.
     */
    private static String formatTime(int millis) {
        return TimeFormatter.formatTime(millis);
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise progressRunning
     * defers this to onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressRunning = false;
        } else
            // Menu not created yet; show the action once it is
            progressRunning = true;
    }

    /**
     * Collapses the action view if present and always clears the deferred flag.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }


    //!
    //! Core Audio Helpers
    //!

    private boolean canWriteSettings() {
        // Below API 23 there is no separate permission for changing system settings, so the answer
        // is true there.
        return (Build.VERSION.SDK_INT < 23 ? true :
                Settings.System.canWrite(this));
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports no
     * phone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Needs the bound service to turn a file name into a path; with no service, or a null or empty
     * name, the answer is false.
     */
    private boolean isCachedFilePresent(String fileName) {
        AudioCacheService service = audioCacheService;
        return service != null && fileName != null && fileName.length() > 0
                && new File(service.getFilePath(fileName)).exists();
    }

    /**
     * Each call starts a new task and keeps only that one in cacheSyncTask; an earlier task still
     * running is not cancelled here.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null)
            cacheSyncTask.execute();
    }

    /**
     * Creates the adapter on first use, otherwise swaps in the current playlist and, when bound,
     * the cache. It then restores the scroll position and consumes any pending auto-play.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist,
                    audioCacheService,
                    R.layout.podcast_list_row_podcast_1585029692_97b6b26b59));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null)
                    adapter.setCache(audioCacheService);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean activeNow = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: a service paused on another list, or stopped, gets the requested track;
                // a service paused on this list or playing anything is left alone. The request is
                // consumed either way.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !activeNow)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean activeNow = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !activeNow)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Whether a parent screen can be reached is answered by the shared activityHelper, passed
        // this activity and material.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    //!
    //! Playlist Setup Helpers
    //!

    private Playlist.ShuffleMode getShuffleMode() {
        // Prefers the playlist's mode, then the service's, then SEQUENTIAL.
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /** The track info lookup has ended: no task runs for it any more. */
    void clearTrackInfoTask() {
        pendingTrackTask = null;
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
     * Returns false for a null uri and for one equal to lastBadHtml. Example: with lastBadHtml
     * null, any non-null uri returns true.
     */
    private boolean hasNewBadHtml(String url) {

        // Return true only if the URL differs from the text kept in lastBadHtml
        if (url != null) {
            if (!url.equals(lastBadHtml)) {
                return true;
            }
        }

        return false;
    }

    // Persist the list scroll position so it can be restored on a later visit
    private void saveScrollState() {
        // NO_POSITION, returned when no row is fully visible, is stored as 0.
        if (layoutManager != null) {
            int itemIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemIndex == RecyclerView.NO_POSITION)
                itemIndex = 0;

            SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", itemIndex);

                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.state.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }

                    // commit writes the values before returning, so restoreScrollPosition reads
                    // them even if it runs right after.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the saved row, or to row 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
        if (sharedPrefs != null) {
            int itemIndex = sharedPrefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(itemIndex);
        }
    }

    /**
     * Seeds the manager with a playlist built from an expander holding only name, source, modes
     * and detail class. It then sends the four resource array ids and the JSON file name with
     * save-after-expanding set, and shows the refresh progress.
     */
    private void expandPlaylist() {
        Intent expanderIntent = new Intent(
                "com.belrelia.audiobook.Podcast_1585029692_97b6b26b59.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast_1585029692_97b6b26b59_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.name = "Podcast_1585029692_97b6b26b59/podcast_playlist_39";

        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName =
                "com.belrelia.audiobook.Podcast_1585029692_97b6b26b59_Episode";

        // The seed playlist is set before the EXPAND intent goes out, so it is already in place
        // when the request is sent.
        Podcast_1585029692_97b6b26b59_PlaylistManager.setCurrentPlaylist(expander.build());

        expanderIntent.putExtra(
                "com.belrelia.audiobook.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast_1585029692_97b6b26b59_track_files);

        expanderIntent.putExtra(
                "com.belrelia.audiobook.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast_1585029692_97b6b26b59_track_titles);

        expanderIntent.putExtra(
                "com.belrelia.audiobook.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast_1585029692_97b6b26b59_track_descriptions);

        expanderIntent.putExtra(
                "com.belrelia.audiobook.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast_1585029692_97b6b26b59_track_types);

        expanderIntent.putExtra(
                "com.belrelia.audiobook.PlaylistManager.extra.FILENAME",
                "Podcast_1585029692_97b6b26b59_playlist.json");

        expanderIntent.putExtra(
                "com.belrelia.audiobook.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(expanderIntent);

        showRefreshAction();
    }

    /**
     * Applies the mode to the service and the playlist, stores its name under REPEAT_MODE, and
     * shows the message only when it is not empty; the menu items pass null, so they change the
     * mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // The repeat mode is stored in a named preferences file, separate from this activity's own
        // preferences used for the scroll state.
        SharedPreferences prefs =
                getSharedPreferences("com.belrelia.audiobook.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    /**
     * Applies the mode to the service and the playlist; unlike the repeat mode, nothing is stored
     * here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (audioService != null) {
            audioService.setShuffleMode(shuffleMode);
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        if (msg != null && msg.length() > 0) {
            showMessage(msg);
        }
    }

    /**
     * Returns podcast_event.
     */
    private static String getAnalyticsEvent() {
        return ("Podcast".toLowerCase() + "_event");
    }


    //!
    //! Resource Getters
    //!

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(
                R.string.Podcast_1585029692_97b6b26b59_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }


    //!
    //! Dialog Helpers
    //!

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;

        switch (id) {
            case 2: {     // track info dialog
                LayoutInflater inflater = LayoutInflater.from(this);
                // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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

            case 3: {     // progress dialog while track info is retrieved
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling stops the lookup, drops the pending item and removes dialog 3, so the
                // next showDialog(3) builds a fresh one; this happens only while a task is
                // recorded.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTrackTask != null) {
                            pendingTrackTask.cancel(true);
                            pendingTrackTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                result = pd;
                break;
            }

            default: {
                result = super.onCreateDialog(id);
                break;
            }
        }

        return result;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Fills the sections from the stored strings only while showingTrackInfo is set;
                // an empty section hides its heading, line and text together.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        String title;
                        // A missing or empty title shows the track_has_no_title text instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            title = trackInfoTitle;
                        else
                            title = getString(R.string.track_has_no_title);
                        text.setText(title);
                    }
                    View head = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (head != null)
                            head.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (head != null)
                            head.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                    head = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (head != null)
                            head.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (head != null)
                            head.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                    head = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (head != null)
                            head.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (head != null)
                            head.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                    head = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (head != null)
                            head.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (head != null)
                            head.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                    head = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (head != null)
                            head.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // The scroll restore is posted so it runs after the description text
                            // has been laid out, when the scroll range is known.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (head != null)
                            head.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                }
                break;
            }

            case 3: {     // retrieving track info
                if (pendingTrackItem != null) {
                    AudioItem item = pendingTrackItem;
                    // Live streams go to RemoteInfoTask, assets to AssetInfoTask, and other items
                    // to StreamInfoTask; each task is recorded in pendingTrackTask so it can be
                    // cancelled.
                    if (item.type.isLiveStream()) {
                        // A live stream whose uri is the text kept in lastBadHtml is not queried
                        // again. Empty info is shown straight away instead.
                        if (hasNewBadHtml(item.uri)) {
                            pendingTrackItem = item;
                            TrackInfoListener listener =
                                    new TrackInfoListener(this, item);
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            // Recorded before execute, so cancelling the progress dialog can reach
                            // the task.
                            pendingTrackTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        TrackInfoLoadedCallback listener =
                                new TrackInfoLoadedCallback(this, item);
                        // Assets are opened as a file descriptor from the asset manager, under the
                        // playlist folder when it has one. Example: folder audio and uri ep1.mp3
                        // give audio/ep1.mp3.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            pendingTrackTask = task;
                            try {
                                String uri = item.uri,
                                        filename;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder == null || "".equals(folder))
                                    filename = uri;
                                else
                                    filename = folder + "/" + uri;
                                // On an IO failure the pending state is cleared and the dialog shows
                                // the item's own title and description.
                                task.execute(getAssets().openFd(filename));
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTrackTask = null;
                                pendingTrackItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new ShowTrackInfoDialogTask(this, item));
                                }
                            }
                        } else {
                            // Any other item that is not a live stream or an asset goes to
                            // StreamInfoTask with its uri.
                            StreamInfoTask task = new StreamInfoTask(listener);
                            pendingTrackTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else if (mainHandler != null) {
                    // With no item pending, the failure toast is posted instead of starting a
                    // lookup.
                    mainHandler.post(new TrackInfoFailureToast(this));
                }
                break;
            }
        }
    }

    /**
     * Builds title (album, artist, date) uri from the parts that are not empty, then wraps it in
     * the listening_to string. Example: title Ep 1, album A, no artist and a year give Ep 1 (A,
     * abbreviated date), a space, then the uri. Without a title only the uri is used.
     */
    private String describeItem(AudioItem item) {
        String subject = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.date;
                boolean showAlbum = (album != null && album.length() > 0);
                boolean showArtist = (artist != null && artist.length() > 0);
                boolean showYear = (year != null && year.length() > 0);
                if (showAlbum || showArtist || showYear) {
                    title = title + " (";
                    if (showAlbum) {
                        title = title + album;
                        if (showArtist) {
                            title = title + ", " + artist;
                        }
                        if (showYear) {
                            Date d = DateParser.parse(year);
                            title = title + ", " +
                                    DateUtils.formatDateTime(this, d.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                                    DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (showArtist) {
                        title = title + artist;
                        if (showYear) {
                            Date d = DateParser.parse(year);
                            title = title + ", " +
                                    DateUtils.formatDateTime(this, d.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                                    DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (showYear) {
                        Date d = DateParser.parse(year);
                        title = title +
                                DateUtils.formatDateTime(this, d.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE |
                                                DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title = title + ")";
                }
                subject = (title.length() > 0 ? title + " " : title) + item.uri;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    subject = item.uri;
            }
        }
        return getString(R.string.listening_to, subject);
    }


    //!
    //! Permission Methods
    //!

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        // Request 50 is the settings screen opened by requestWriteSettings. The action continues
        // only when both pending values are set; if access is still missing, the pending pair is
        // cleared.
        if (request == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionGroup != -1 && pendingPermissionItem != -1)
                    ensureStorageAccess(pendingPermissionGroup, pendingPermissionItem);
            } else {
                pendingPermissionGroup = -1;
                pendingPermissionItem = -1;
            }
        }

        super.onActivityResult(request, result, data);
    }

    /**
     * The action code doubles as the permission request code, so the cases 1 to 3 in
     * onRequestPermissionsResult map back to ringtone, notification and alarm. With the permission
     * already granted, the action runs at once and the pending pair is cleared.
     */
    private void ensureStorageAccess(int menuGroup, int track) {
        pendingPermissionGroup = menuGroup;
        pendingPermissionItem = track;

        // Determine if the app has the external storage permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showRationaleDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionGroup still holds menuGroup here, set
                                        // at the top of this method.
                                        ActivityCompat.requestPermissions(
                                                Podcast_1585029692_97b6b26b59.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingPermissionGroup
                                        );
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingPermissionGroup = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                            }
                        }
                );

            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        menuGroup
                );
            }
        } else {
            // Permission is granted
            switch (menuGroup) {
                case 1:
                    setAsRingtone(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(track, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionGroup = -1;
            pendingPermissionItem = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int group, String[] permissions,
                                           int[] grantResults) {
        // Other request codes go to the base class. Whatever the outcome, the pending pair is
        // cleared at the end.
        switch (group) {

            case 1:
            case 2:
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The track index comes from pendingPermissionItem, saved when the request
                    // started.
                    switch (group) {
                        case 1:
                            setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                            break;
                        case 2:
                            setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                            break;
                        case 3:
                            setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                            break;
                    }
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(group, permissions, grantResults);
                break;
            }
        }

        pendingPermissionGroup = -1;
        pendingPermissionItem = -1;
    }


    //!
    //! Navigation
    //!

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    //!
    //! Track Info Methods.
    //!

    void showTrackInfo(final AudioItem item,
                               final TrackInfo2 info) {
        // Remove pending get info progress dialog, if present
        clearTrackInfoTask();
        // The pending state is cleared at once on the calling thread, while the dialog work is
        // posted to the main thread handler.
        clearTrackInfoItem();

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing dialog 3 rather than dismissing it discards the instance, so the
                    // next lookup creates a new progress dialog.
                    removeDialog(3);

                    // Initialize the member variables
                    String stream = "";
                    // TrackInfo2.empty() is compared by reference; that value and null both give
                    // the item's title alone with no stream section.
                    if (info != null && info != TrackInfo2.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // Example: item title Episode 5 and song title Intro give Episode 5, a
                            // blank line, then Intro.
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status reads as online. The lines list current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, joined by the
                        // platform line separator.
                        stream = getString(
                                info.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners,
                                        info.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners,
                                        info.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate,
                                        info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = stream;
                    // Artist, album and year are blanked so values from an earlier item do not
                    // show; the description comes from the item itself.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    resetTrackInfoScroll();

                    // Flip on the track info flag so onPrepareDialog fills the dialog
                    showingTrackInfo = true;
                    // showingTrackInfo must be true before showDialog(2), because onPrepareDialog
                    // fills the views only while it is set.
                    showDialog(2);

                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by the button constant;
     * dismissing the dialog calls the cancel listener instead.
     */
    private void showRationaleDialog(String prompt, final DialogInterface.OnClickListener listener,
                                     DialogInterface.OnCancelListener cancel) {
        new AlertDialog.Builder(this).setMessage(prompt)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancel)
                .create().show();
    }


    //!
    //! Member Methods
    //!

    private void showMessage(String message) {
        // Null or empty messages show nothing.
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files and the player
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Runs on a background thread and reports through its Boolean whether any cache state
         * changed.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            // Read the shared field once, so onStop clearing it cannot affect this run
            final AudioCacheService audioCacheService =
                    Podcast_1585029692_97b6b26b59.this.audioCacheService;
            // result turns true whenever a cache state is changed, and only then does
            // onPostExecute redraw.
            boolean result = false;

            if (playlist != null &&
                audioCacheService != null) {
                // Storage availability and the download check are read once per run, not once per
                // track.
                boolean gotStorage = StorageChecker.isExternalStorageAvailable();
                boolean gotWifi = StorageChecker.isDownloadAllowed();

                if (audioService != null) {
                    boolean playingThisPlaylist =
                            playlist.isSamePlaylist(audioService.getPlaylist());
                    // When this list is not the one playing, current is AudioItem.empty();
                    // isCurrent is then used only together with playingThisPlaylist, which is
                    // false.
                    AudioItem current = (playingThisPlaylist ?
                            audioService.getCurrentItem() : AudioItem.empty());

                    // The loop stops early once the task is cancelled, as onStop does.
                    for (int i = 0, n = playlist.size(); (i < n) && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        boolean isCurrent = (item.isSameAs(current));

                        if (audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = audioCacheService.get(uri);
                            // A downloaded flag whose file is missing, or whose storage is
                            // unavailable, is cleared. A DOWNLOADED status without the flag is
                            // settled by the file: present sets the flag, missing resets the
                            // status to NONE.
                            if (cacheItem.downloaded) {
                                boolean haveFile = gotStorage && isCachedFilePresent(cacheItem.fileName);
                                if (!haveFile) {
                                    audioCacheService.setDownloadedFlag(uri, false);
                                    result = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                boolean haveFile = gotStorage && isCachedFilePresent(cacheItem.fileName);
                                if (haveFile) {
                                    audioCacheService.setDownloadedFlag(uri, true);
                                } else {
                                    audioCacheService.setStatus(
                                            uri, CacheItem.CacheStatus.NONE);
                                }
                                result = true;
                            }


                            CacheItem.CacheStatus status = cacheItem.status;

                            // Example: a QUEUED remote episode with downloads allowed starts
                            // downloading on this pass; a QUEUED live stream does not.
                            if (gotWifi && status == CacheItem.CacheStatus.QUEUED) {
                                // queued file found with wifi available; download
                                if (item.isRemote() && !(item.type.isLiveStream())) {
                                    audioCacheService.download(item.uri, false);
                                }
                            } else if (status == CacheItem.CacheStatus.PLAYING ||
                                    status == CacheItem.CacheStatus.STREAMING) {
                                // A PLAYING or STREAMING mark on any row that is not the service's
                                // current item of this list is reset to STOPPED.
                                if (!playingThisPlaylist || !isCurrent) {
                                    // cached file shows playing when not in use
                                    audioCacheService.setStatus(
                                            uri, CacheItem.CacheStatus.STOPPED);
                                    result = true;
                                }
                            }
                        }

                        // The current item's status follows the player even when it had no cache
                        // entry: STREAMING or PLAYING while playing, PAUSED while paused; other
                        // player states leave it as it was.
                        if (playingThisPlaylist && isCurrent) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    // current item streaming
                                    audioCacheService.setStatus(
                                            uri, CacheItem.CacheStatus.STREAMING);
                                } else {
                                    // current item playing from cache
                                    audioCacheService.setStatus(
                                            uri, CacheItem.CacheStatus.PLAYING);
                                }
                                result = true;

                            } else if (audioService.isPaused()) {
                                audioCacheService.setStatus(
                                        uri, CacheItem.CacheStatus.PAUSED);
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the file checks run; play marks and queued downloads
                    // are left as they are.
                    for (int i = 0, n = playlist.size(); (i < n) && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        if (audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = audioCacheService.get(uri);
                            if (cacheItem.downloaded) {
                                boolean haveFile = gotStorage && isCachedFilePresent(cacheItem.fileName);
                                if (!haveFile) {
                                    audioCacheService.setDownloadedFlag(uri, false);
                                    result = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                boolean haveFile = gotStorage && isCachedFilePresent(cacheItem.fileName);
                                if (haveFile) {
                                    audioCacheService.setDownloadedFlag(uri, true);
                                } else {
                                    audioCacheService.setStatus(
                                            uri, CacheItem.CacheStatus.NONE);
                                }
                                result = true;
                            }
                        }
                    }
                }

            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }

            return Boolean.valueOf(result);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Skips the redraw after cancellation or when nothing changed.
            if (!isCancelled() && result.booleanValue()) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
