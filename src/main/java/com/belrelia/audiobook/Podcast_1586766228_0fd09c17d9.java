/*
 * Runs a podcast playlist screen. It builds the playlist from local resources or has the playlist
 * manager service load or expand it, shows it in a RecyclerView through PlaylistAdapter, and turns
 * button, menu and context-menu choices into intents or calls on AudioService, AudioCacheService,
 * SetRingtoneService and the playlist manager. onStart binds the audio and cache services and
 * registers four local broadcast receivers; onStop saves, cancels, unbinds and unregisters them,
 * so code between those calls must allow audioService, cacheService or playlist to be null until
 * each binding or load completes. Playlist results come back through PlaylistManagerReceiver,
 * which swaps the playlist field and reruns setupList, while CacheStateUpdateTask brings per-item
 * cache statuses in line with the files and the player off the main thread. Track info is fetched
 * by preparing a progress dialog that starts a background task, whose result reaches showTrackInfo
 * and then the info dialog.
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
 * The activity is its own click listener for the transport buttons and the episode-click and
 * context-menu builder that PlaylistAdapter calls back into. Each context menu item it builds
 * stores the action code as its group id and the track position as its item id, and
 * onContextItemSelected decodes the two.
 */
public class Podcast_1586766228_0fd09c17d9 extends AndromoActivity implements View.OnClickListener, ContextListener.EpisodeClickListener, ContextListener.ContextMenuBuilder, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterLongClickListener {
    /**
     * Ids for the managed dialogs. DLG_TRACK_INFO shows gathered info; DLG_GETTING_TRACK_INFO is
     * the progress dialog, and preparing it is what starts the background fetch.
     */
    protected static final int DLG_TRACK_INFO = 2;
    protected static final int DLG_GETTING_TRACK_INFO = 3;

    /**
     * Static switch read only by buildContextMenu. While true, remote items that are not yet
     * downloaded get the download entries.
     */
    private static boolean downloadOptionsEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();

    /**
     * Text for the track info dialog, written by showTrackInfo and read by onPrepareDialog. A null
     * or empty value hides that section. All six are saved in onSaveInstanceState so an open
     * dialog refills after recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's description. onSaveInstanceState captures it from the
     * live view, onPrepareDialog reapplies it after layout, and fresh info resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * True from showTrackInfo until the info dialog is dismissed with OK or cancelled.
     * onPrepareDialog fills the dialog only while it is true, and onCreate uses it to pick a max
     * playlist age of 0 instead of one day.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Item whose info is being fetched. It must be set before showDialog(DLG_GETTING_TRACK_INFO),
     * because onPrepareDialog reads it to start the task. It is parcelled across recreation and
     * cleared when the task ends or the dialog is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch, if any. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared by showTrackInfo.
     */
    TrackInfoTask activeTask;
    /**
     * isNewBadHtml compares a live stream URI against this value; when they are equal, the remote
     * fetch is skipped and empty info is shown. Saved and restored under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * A value of -1 means not yet resolved. onCreate replaces it with the accent color, which is
     * later passed to AppUtils.getAppName for the share fallback text.
     */
    int themeColor = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    // Data
    private Playlist playlist;
    /**
     * Last status or error line shown in the track_title view, kept so onSaveInstanceState can
     * store it and onCreate can show it again.
     */
    private String statusText;

    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * One Toast reused by setRepeatMode and setShuffleMode. Rapid toggles therefore replace the
     * visible message instead of queueing a series of toasts.
     */
    private Toast toast = null;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * autoPlayPending asks for track 0. autoPlayTrack asks for a given index, with -1 meaning
     * none. Both are consumed once by whichever of setupList or the player connection callback
     * first runs with both a playlist and a bound service.
     */
    private boolean autoPlayPending;
    /**
     * Set from the starting intent's AutoPlayTrack extra only on a fresh start, never on
     * recreation.
     */
    private int autoPlayTrack = -1;
    private int displayRotation = -1;

    // Services, receivers, bindings
    private boolean audioServiceBound = false;
    /**
     * True between bindService and onServiceConnected. Together with audioServiceBound it stops
     * onStart from binding twice; both are reset on unbind.
     */
    private boolean audioServiceBinding = false;
    /**
     * Same pair of flags as for the audio service, guarding the cache service binding made in
     * onStart.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSnapshot cacheSnapshot;
    /**
     * Only the most recently started update task is referenced, so onStop cancels that one.
     */
    private CacheStateUpdateTask cacheUpdateTask;

    // Options menu
    private MenuItem refreshItem; // Null if playlist expansion not necessary
    /**
     * Records a refresh-animation request made before the refresh menu item existed.
     * onCreateOptionsMenu starts the animation once the item is found and clears the flag.
     */
    private boolean refreshInProgress;

    /**
     * True when the playlist comes from the playlist manager service rather than being built
     * directly from resources. It decides whether onStop saves the playlist and whether onRestart
     * reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh action in the options menu; otherwise onCreateOptionsMenu removes it.
     */
    private boolean needRefresh;
    private SetRingtoneReceiver ringtoneReceiver;

    // Playlist, preferences
    private PlaylistManagerReceiver playlistReceiver;

    // Miscellaneous
    private boolean retainingConfig; // Set to true if onRetainCustomNonConfigurationInstance was called
    /**
     * Every receiver here is registered on this in-process LocalBroadcastManager, so only
     * broadcasts sent through the same manager inside the app arrive.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread. showTrackInfo and the dialog code use it to return there.
     */
    private final Handler uiHandler = new Handler();

    // Pending ringtone request: menu group and track position
    private int pendingPermissionGroup = -1;
    /**
     * A value of -1 in both fields means no ringtone request is waiting. They are set before a
     * settings or permission prompt and read when its result arrives, and every exit path resets
     * them.
     */
    private int pendingPermissionItem = -1;

    /**
     * Gate context menu groups 1, 2 and 3 in that order in onContextItemSelected. While a flag is
     * false, choosing that group does nothing.
     */
    private boolean downloadPermissionGranted = false;
    private boolean playPermissionGranted = false;
    private boolean ringtonePermissionGranted = false;
    /**
     * Controls the per-item Share entry in the context menu and its handling.
     */
    private boolean shareEnabled = true;
    /**
     * Controls whether the toolbar keeps the Share action; when false, onCreateOptionsMenu removes
     * it.
     */
    private boolean shareMenuEnabled = true;
    private int toolbarColor;

    private boolean blinkVisible = false;
    /**
     * Each tick flips the elapsed-time view between visible and invisible and then inverts
     * blinkVisible, so consecutive ticks alternate.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Skips the tick until the time view has been found by setCurrentTimeText.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and elapsed time once a second while playing
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // getPosition returns -1 when there is no position. The bar then gets -1 and
                    // the label shows 0:00 instead of a formatted time.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Reposts itself only while audio is playing. The loop ends on its own after
                    // pause or stop, and a fresh post is needed to restart it.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Wraps buildPlayIntent in a service PendingIntent with flags 0. Android treats intents that
     * differ only in extras as equal, so the caller must pass a fresh request code. Otherwise an
     * existing PendingIntent with old extras would be returned; the download-and-play path uses
     * IdGenerator.next() for this.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent playIntent = buildPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    /**
     * Builds the PLAY intent for AudioService carrying the track index, player type 2 (the value
     * used throughout this screen), the playlist id when there is a playlist, the manager's action
     * prefix, and an optional title.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent playIntent = new Intent("com.belrelia.audiobook.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            playIntent.putExtra("com.belrelia.audiobook.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra("com.belrelia.audiobook.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1586766228_0fd09c17d9_PlaylistManager.getActionPrefix());
        // Leaves out the title extra when the title is null or empty.
        if (title != null && !title.isEmpty()) {
            playIntent.putExtra("com.belrelia.audiobook.extra.TITLE", title);
        }
        // Also hands the service a PendingIntent for the playlist manager's load of this screen's
        // saved JSON file.
        Intent playlistLoadIntent = Podcast_1586766228_0fd09c17d9_PlaylistManager.createLoadIntent(context, "Podcast_1586766228_0fd09c17d9_playlist.json");
        // A new request code keeps each load PendingIntent distinct, for the same reason as in
        // buildPlayPendingIntent.
        PendingIntent playlistLoadPendingIntent = PendingIntent.getService(context, IdGenerator.next(), playlistLoadIntent, 0);
        playIntent.putExtra("com.belrelia.audiobook.extra.PLAYLIST_LOAD_INTENT", playlistLoadPendingIntent);
        return playIntent;
    }

    /**
     * Delegates to TimeFormatter for the elapsed-time label and the POSITION_CHANGED updates.
     */
    private static String formatTime(int millis) {
        return TimeFormatter.formatTime(millis);
    }

    private void setCurrentTimeText(String text) {
        // Looks the view up once and caches it. If the layout has no such view, the text is
        // dropped.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private boolean cachedFileExists(String fileName) {
        // Copies the field to a local first, because CacheStateUpdateTask calls this off the main
        // thread while onStop may null cacheService. Returns false with no service or with a null
        // or empty name.
        AudioCacheService service = cacheService;
        return service != null && fileName != null && fileName.length() > 0
                && new File(service.getFilePath(fileName)).exists();
    }

    private String buildItemDescription(AudioItem audioItem) {
        // Builds "title (album, artist, date) uri", keeping only the parts present, and wraps it
        // in the listening_to string. For example, title "Ep 1", album "Show", artist "Band", no
        // date and uri "ep1.mp3" give "Ep 1 (Show, Band) ep1.mp3".
        String listeningTo = "";
        if (audioItem != null) {
            String itemTitle = audioItem.title;
            String album = audioItem.album;
            String artist = audioItem.artist;
            String strItemDate = audioItem.date;

            // With a title, the parenthesis appears only when at least one of album, artist or
            // date is present; with none of them the result is "Ep 1 ep1.mp3".
            if (itemTitle != null && itemTitle.length() > 0) {
                StringBuilder itemDescription = new StringBuilder(itemTitle);

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasItemDate = strItemDate != null && strItemDate.length() > 0;
                // Dates go through DateParser and are shown abbreviated, date only, in the
                // device's locale by DateUtils.
                if (hasAlbum || hasArtist || hasItemDate) {
                    itemDescription.append(" (");
                    if (hasAlbum) {
                        itemDescription.append(album);
                        if (hasArtist) {
                            itemDescription.append(", ").append(artist);
                        }
                        if (hasItemDate) {
                            Date itemDate = DateParser.parse(strItemDate);
                            itemDescription.append(", ").append(DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                        }
                    } else if (hasArtist) {
                        itemDescription.append(artist);
                        if (hasItemDate) {
                            Date itemDate = DateParser.parse(strItemDate);
                            itemDescription.append(", ").append(DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                        }
                    } else if (hasItemDate) {
                        Date itemDate = DateParser.parse(strItemDate);
                        itemDescription.append(DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                    }
                    itemDescription.append(")");
                }

                if (itemDescription.length() > 0) {
                    itemDescription.append(" ");
                }
                itemDescription.append(audioItem.uri);
                listeningTo = itemDescription.toString();
            } else {
                // Without a title the URI stands alone. If it is also empty, listening_to is
                // formatted with an empty string.
                String itemUri = audioItem.uri;
                if (itemUri != null && itemUri.length() > 0) {
                    listeningTo = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, listeningTo);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Type label reported with this screen's analytics events.
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title reported with analytics events, taken from the localized activity title.
        return getString(R.string.Podcast_1586766228_0fd09c17d9_activity_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The broadcast manager is fetched first, because receivers registered in onStart depend
        // on it.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1586766228_0fd09c17d9_activity_title);

        // Get the RecyclerView set up
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once per instance; -1 marks it as unset.
        if (themeColor == -1) {
            themeColor = AppUtils.getAccentColor(this);
        }

        boolean wasGettingTrackInfo = false;

        // Restores the track info and refresh state written by onSaveInstanceState; each key must
        // match the one used there.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key spelling LastBad7Html must stay identical to the one in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null item means a fetch was running when the previous instance went away. It
            // also forces a zero max age for the playlist load below.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                wasGettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Shows the restored status line again in the title view.
            if (statusText != null) {
                setStatusText(statusText);
            }

            // These flags win over recomputation on restore, so the refresh action and its
            // animation come back as they were.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // See if we got a track number from a notification or other source
        Intent startingIntent = getIntent();
        // Only on a fresh start, so that recreating the activity, for example after rotation, does
        // not replay the autoplay request.
        if (startingIntent != null && savedInstanceState == null) {
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }

        // A new instance never carries a pending play-from-start request.
        autoPlayPending = false;

        // When the manager is not already loading, either build the playlist from resources now or
        // ask the manager for the saved copy. When it is loading, its PLAYLIST_LOADED broadcast
        // supplies the playlist later.
        if (!Podcast_1586766228_0fd09c17d9_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1586766228_0fd09c17d9_track_types, R.array.Podcast_1586766228_0fd09c17d9_track_files);
            if (!playlistExpandable) {
                // Nothing to expand, will use local assets
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                // expandPlaylist sets the same name, source, modes and detail activity, so both
                // paths configure the playlist alike.
                playlistExpander.name = "Podcast_1586766228_0fd09c17d9/podcast_playlist_54";
                Playlist.PlaylistExpander trackExpander = playlistExpander.fromResources(this, R.array.Podcast_1586766228_0fd09c17d9_track_files, R.array.Podcast_1586766228_0fd09c17d9_track_titles, R.array.Podcast_1586766228_0fd09c17d9_track_descriptions, R.array.Podcast_1586766228_0fd09c17d9_track_types);
                trackExpander.source = Playlist.PlaylistSource.MANUAL;
                // In onCreate there is neither a playlist nor a bound service yet, so
                // getShuffleMode yields SEQUENTIAL here.
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.detailActivityClassName = "com.belrelia.audiobook.Podcast_1586766228_0fd09c17d9_Episode";
                playlist = trackExpander.build();
                setupList();
            } else {
                // Playlist is expandable, load the saved copy
                needRefresh = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day. The value 0 is passed while the
                // info dialog is shown or its fetch was under way.
                long maxAgeMillis = !showingTrackInfo && !wasGettingTrackInfo ? 86400000L : 0L; // One day unless track info is being shown
                loadPlaylist(maxAgeMillis);
            }
        } else {
            // If not restoring from saved state, find out whether the playlist is expandable
            if (savedInstanceState == null) {
                // On a fresh start expandability is computed here. On restore, the values read
                // from the bundle above are kept.
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1586766228_0fd09c17d9_track_types, R.array.Podcast_1586766228_0fd09c17d9_track_files);
                needRefresh = playlistExpandable;
            }

            // Playlist is in process of being expanded
            if (Podcast_1586766228_0fd09c17d9_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Allow volume up/down buttons to set media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Records the display rotation when the screen is created.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Looked up on every start because onStop clears the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        // Player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding is skipped while bound or mid-bind, so repeated starts do not create extra
        // connections.
        if (!audioServiceBound && !audioServiceBinding) {
            // Bind to AudioService (local service)
            audioServiceBinding = true;
            // Binds with a START action and player type 2; the player connection callback then
            // hands over or adopts the playlist.
            Intent playIntent = new Intent("com.belrelia.audiobook.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Connect to AudioCacheService
        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;
            // The cache service is both started and bound. Started, it keeps running after onStop
            // unbinds; BIND_ADJUST_WITH_ACTIVITY ties its importance to this activity.
            Intent cacheIntent = new Intent("com.belrelia.audiobook.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE | BIND_ADJUST_WITH_ACTIVITY);
        } else {
            // Already bound from an earlier start: repeat the same merge and cache-file selection
            // that the connection callback performs on a first bind. While still binding, the
            // callback will do it.
            if (cacheServiceBound && cacheService != null) {
                cacheService.mergeAndDelete("audio_cache.dat");
                cacheService.selectCache("Podcast_1586766228_0fd09c17d9_cache.dat");
            }
        }

        // Filter for AudioCacheService broadcasts
        if (cacheServiceReceiver == null) {
            // Each receiver is created and registered only when onStop has cleared it, so a start
            // never registers the same receiver twice.
            IntentFilter intentFilter = new IntentFilter("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                broadcastManager.registerReceiver(cacheServiceReceiver, intentFilter);
            }
        }

        // Filter for AudioService broadcasts
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.belrelia.audiobook.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.belrelia.audiobook.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.belrelia.audiobook.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.belrelia.audiobook.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Filter for SetRingtoneService broadcasts
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.belrelia.audiobook.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.belrelia.audiobook.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Filter for PlaylistManager broadcasts
        if (playlistReceiver == null) {
            // The actions carry this screen's manager prefix, so only this playlist manager's
            // broadcasts arrive here.
            IntentFilter intentFilter = new IntentFilter("com.belrelia.audiobook.Podcast_1586766228_0fd09c17d9.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.belrelia.audiobook.Podcast_1586766228_0fd09c17d9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.belrelia.audiobook.Podcast_1586766228_0fd09c17d9.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.belrelia.audiobook.Podcast_1586766228_0fd09c17d9.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.belrelia.audiobook.Podcast_1586766228_0fd09c17d9.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    // Analytics event name for this activity type
    private static String getEventName() {
        // Yields "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save expandable playlist unless a save is already under way
        if (playlistExpandable && !Podcast_1586766228_0fd09c17d9_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Stop the cache update task
        if (cacheUpdateTask != null) {
            // The running update task reads cacheService, so it is cancelled before that field is
            // nulled below.
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // Unbind AudioService
        if (audioServiceBound) {
            // Both flags are reset so the next onStart binds again.
            unbindService(playerConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        // The adapter drops its cache before the cache service is unbound, so it stops consulting
        // it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheSnapshot) null);
        }

        // Must run before cacheService is nulled below, because the service reference is passed
        // in.
        AudioCacheService.requestSave(this, cacheService);

        // Unbind cacheService
        if (cacheServiceBound) {
            // cacheService is nulled here. Work that may still run off the main thread reads it
            // through a local copy.
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            cacheService = null;
        }

        // Unregister receivers
        if (cacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cleared so onStart and the lazy lookups fetch fresh views on the next start.
        titleView = null;
        seekBar = null;

        // Collapses the refresh action and clears any pending refresh request.
        stopRefreshAnimation();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The item is written only when a fetch is pending; onCreate treats its presence as "was
        // getting track info".
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Captures the scroll position now, while the dialog view is live, so the restored dialog
        // can scroll back to it.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        // Saved so onCreate can restore the refresh action and its pending animation without
        // recomputing them.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        // On return to a manager-built playlist, checks the manager's last status: EXPANDED means
        // the playlist is expanded again, SAVED means the saved copy is reloaded if it is at most
        // one day old.
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            // Any other status leaves the current playlist as it is.
            PlaylistStatus playlistStatus = Podcast_1586766228_0fd09c17d9_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // The service is given this playlist on every Play tap, so it plays this screen's list
            // even if another list was set before.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Starts from the playlist's current index, or 0 when there is no playlist.
                playIntent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
                startService(playIntent);

                // Save event
                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // Uses the service only when it holds this playlist. Otherwise the local cursor moves
            // and the list redraws, so a later Play starts from the new position.
            if (isPlayingCurrentPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else {
                // We can still change track so that playlist will be in appropriate state if user hits play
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
            if (isPlayingCurrentPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else {
                // We can still change track so that playlist will be in appropriate state if user hits play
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
            // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches to
            // SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycle among repeat modes
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist the mode
            // counts as OFF, so the first tap sets ONE_TRACK.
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

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Applies the mode to the service and the playlist, whichever exist, then stores it.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Persists the enum name under REPEAT_MODE in the preferences file named here; commit
        // writes synchronously before the toast.
        SharedPreferences sharedPreferences = getSharedPreferences("com.belrelia.audiobook.SoundBoardActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            // The toast is created once and reused. Callers from the options menu pass null so no
            // toast appears.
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
     * Applies the mode to the service and to the playlist. A null or empty message suppresses the
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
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

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            // Prefers the playlist's own mode, then the bound service's, and falls back to
            // SEQUENTIAL when neither exists, as in onCreate before binding.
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

    @Override
    public void onPause() {
        // Stores the list position, playback state and current track on every pause, so
        // restoreScrollPosition has fresh data.
        super.onPause();

        // Save browse list position
        savePlaybackState();
        // Clears the flag that onRetainCustomNonConfigurationInstance sets.
        retainingConfig = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Let onPause know that config data is about to be retained
        retainingConfig = true;
        // Sets the flag first so onPause can tell a configuration retention is under way.
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // Cancel any track info fetch in progress
        if (activeTask != null) {
            // Cancels any running info fetch so its callback does not reach this instance after it
            // is destroyed.
            activeTask.cancel(true);
            activeTask = null;
        }
        // A recreation has already saved pendingItem in onSaveInstanceState by now, so clearing it
        // here does not lose it.
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    private boolean isPlayingCurrentPlaylist() {
        // True when the bound service holds a playlist that isSamePlaylist accepts as this one,
        // whether or not it is playing.
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker, with "material", whether the parent screen can be reached.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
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
    protected void onToolbarSwatchReady(int newColor, int textColor) {
        // A value of -1 means no swatch color, and the previous toolbar color stays.
        if (newColor != -1) {
            toolbarColor = newColor;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Items in the inflated menu are then kept or removed according to the share and refresh
        // flags.
        MenuInflater menuInflater = getMenuInflater();

        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

        // Share stays in the toolbar when room allows and gets the share icon; when disabled it is
        // removed from the menu.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove share button altogether
            menu.removeItem(R.id.share);
        }

        // If we'll need to expand the playlist or update expanded playlist, include refresh menu action
        if (needRefresh) {
            // The refresh item is remembered so startRefreshAnimation can expand it. A request
            // recorded before the menu existed is applied now.
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshAnimation();
            }
        } else {
            // Clearing the reference makes later refresh requests fall back to the
            // refreshInProgress flag.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Enable Go To Current Track option only if a track is active
        MenuItem currentTrackItem = menu.findItem(R.id.goto_current_track);
        // Go To Current Track is visible only when the service holds this playlist and it has a
        // current index other than -1.
        if (currentTrackItem != null) {
            currentTrackItem.setVisible(playlist != null && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.getCurrentIndex() != -1);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unhandled items fall through to the superclass.
        boolean subsumed = true;
        // Repeat entries need a playlist and otherwise go to the superclass. Shuffle entries work
        // without one, because setShuffleMode tolerates null fields.
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                break;
            case R.id.repeat_mode_off:
                // Menu repeat changes pass a null message, so no toast is shown.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    subsumed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    subsumed = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    subsumed = false;
                }
                break;
            case R.id.goto_current_track:
                Intent currentTrackIntent;
                // Same visibility test as onPrepareOptionsMenu; checked again in case the state
                // changed after the menu was prepared.
                if (playlist != null && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.getCurrentIndex() != -1) {
                    currentTrackIntent = new Intent(this, Podcast_1586766228_0fd09c17d9_Episode.class);
                    currentTrackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    // Provide track number to display
                    currentTrackIntent.putExtra("TRACK_INDEX", playlist.getCurrentIndex());
                    // Publishes the playlist through the manager before launching the episode
                    // screen with TRACK_INDEX.
                    Podcast_1586766228_0fd09c17d9_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(currentTrackIntent);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.share:
                String currentTrackDescription = "";
                // While the service is active, the share text comes from its now-playing text plus
                // the current item's URI. For example "Ep 2" and "ep2.mp3" give listening_to("Ep
                // 2") followed by " ep2.mp3".
                if (audioService != null && audioService.isActive()) {
                    String itemTitle = audioService.getNowPlayingText();
                    if (itemTitle != null && itemTitle.length() > 0) {
                        // The placeholder no_track text is not shared as a title.
                        if (!itemTitle.equals(getString(R.string.no_track))) {
                            currentTrackDescription = getString(R.string.listening_to, itemTitle);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (currentTrackDescription.length() > 0) {
                            currentTrackDescription += " ";
                        }
                        currentTrackDescription += audioItem.uri;
                    }
                } else {
                    // Without an active service, the playlist's current item is described by
                    // buildItemDescription; with no current index, nothing is added.
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            currentTrackDescription = buildItemDescription(audioItem);
                        }
                    }
                }
                // Falls back to listening_to with the app name when nothing else produced text.
                if (currentTrackDescription.length() == 0) {
                    currentTrackDescription = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, currentTrackDescription);
                startActivity(shareIntent);
                break;
            case R.id.refresh:
                // Save playback state so that track position can be restored after refresh
                savePlaybackState();

                // Expand the playlist
                expandPlaylist();

                // Save event
                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();

                break;
            default:
                subsumed = false;
                break;
        }
        // Handled items return true; anything not handled here goes to the superclass.
        return subsumed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the system's write settings screen
        if (requestCode == 50) {
            // Request code 50 matches startActivityForResult in requestWriteSettings. If access is
            // now granted and a request is still pending, it continues into saveToStorage;
            // otherwise the pending request is dropped.
            if (canWriteSettings()) {
                if (pendingPermissionGroup != -1 && pendingPermissionItem != -1) {
                    saveToStorage(pendingPermissionGroup, pendingPermissionItem);
                }
            } else {
                pendingPermissionGroup = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are the context menu groups that saveToStorage passes when
        // asking for storage access, mapped here to ringtone, notification and alarm types.
        switch (requestCode) {
            case 1:
                // An empty result array, as when the request is interrupted, is treated as a
                // refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, including codes passed to the
        // superclass.
        pendingPermissionGroup = -1;
        pendingPermissionItem = -1;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Managed dialogs are created once per id and reused. Only removeDialog makes the next
        // showDialog create a new one.
        switch (id) {
            case DLG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog can fill it each time
                // the dialog is shown.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                // Both OK and cancel clear showingTrackInfo, so onSaveInstanceState stops saving
                // the dialog as open.
                dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DLG_GETTING_TRACK_INFO:
                // Indeterminate, because the fetch gives no progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the task and drops pendingItem. Without the dialog removal
                // below, a reused dialog would not restart the fetch cleanly.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Only acts when a task is running; a cancel after the task finished
                        // leaves state alone.
                        if (activeTask != null) {
                            activeTask.cancel(true);
                            activeTask = null;
                            pendingItem = null;

                            // Remove dialog so that progress can be restarted completely if re-requested by user
                            removeDialog(DLG_GETTING_TRACK_INFO);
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs on every showDialog for these ids, so the info dialog is refilled and the progress
        // dialog starts a new fetch each time.
        switch (id) {
            case DLG_TRACK_INFO:
                // Each optional section has a heading, a divider line and a text view. A section
                // with empty text is set to GONE as a whole so the layout closes up.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or null title falls back to track_has_no_title.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album and year are always emptied by showTrackInfo, so those
                    // sections stay hidden unless restored values fill them.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    // Only the description section restores the saved scroll position, because it
                    // holds the long text.
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Scroll to last position if track info dialog had been shown before
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // Posted so scrolling happens after layout, when the scroll view knows
                            // its content height; an earlier scrollTo would be clamped.
                            if (scrollView != null) {
                                // Wait until layout is done so that scrolling is possible
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Uses the field's value when the runnable runs, which is
                                        // 0 for fresh info.
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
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
            case DLG_GETTING_TRACK_INFO:
                // Start the background task that fetches the track information
                final AudioItem audioItem = pendingItem;
                // A null item means there is nothing to fetch; that case is handled at the end of
                // this branch.
                if (audioItem != null) {
                    // Live streams are queried remotely unless their URI equals lastBadHtml, in
                    // which case empty info is shown at once.
                    if (audioItem.type.isLiveStream()) {
                        // Radio station
                        if (isNewBadHtml(audioItem.uri)) {
                            // The listener receives both this activity and the item, so the result
                            // can come back to showTrackInfo.
                            pendingItem = audioItem;
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(new Podcast_1586766228_0fd09c17d9_TrackInfoDownloadListener(this, audioItem));
                            activeTask = remoteInfoTask;
                            remoteInfoTask.execute(pendingItem.uri);
                        } else {
                            // Empty info makes showTrackInfo show only the item title with no
                            // stream details.
                            showTrackInfo(audioItem, TrackInfo2.empty());
                        }
                    } else {
                        // Episode or audio book
                        pendingItem = audioItem;
                        // Episodes and audio books are read from the asset file or the remote
                        // stream through the same callback type.
                        TrackInfoCallback trackInfoCallback = new Podcast_1586766228_0fd09c17d9_TrackInfoLoadedCallback(this, audioItem);
                        // Asset paths are formed as folder/uri. For example folder "podcast" and
                        // uri "ep1.mp3" give "podcast/ep1.mp3"; a null or empty folder leaves the
                        // URI alone.
                        if (audioItem.isAsset()) {
                            // Asset items need to have the name prefixed with the directory
                            AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoCallback);
                            // Set before execute so a cancel that arrives while opening the file
                            // finds the task.
                            activeTask = assetInfoTask;
                            try {
                                String fileName = audioItem.uri;
                                String audioFolder = playlist != null ? playlist.folder : null;
                                String filePath = (audioFolder == null || "".equals(audioFolder)) ? fileName : audioFolder + "/" + fileName;
                                assetInfoTask.execute(getAssets().openFd(filePath));
                            } catch (IOException e) {
                                // A missing or unreadable asset still shows a dialog, through the
                                // posted runnable, after the task state is cleared.
                                e.printStackTrace();
                                activeTask = null;
                                pendingItem = null;

                                if (uiHandler != null) {
                                    // Posted rather than run directly, so the progress dialog
                                    // finishes preparing before it is replaced.
                                    uiHandler.post(new Podcast_1586766228_0fd09c17d9_ShowTrackInfoRunnable(this, audioItem));
                                }
                            }
                        } else {
                            // Non-asset items are read from their URI by StreamInfoTask.
                            StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoCallback);
                            activeTask = streamInfoTask;
                            streamInfoTask.execute(audioItem.uri);
                        }
                    }
                } else {
                    // Nothing to fetch, so the progress dialog is dismissed on the next loop and the
                    // user is told.
                    if (uiHandler != null) {
                        uiHandler.post(new UnableToGetTrackInfoRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Package-private state resets beside showTrackInfo, which calls the first two before posting.
     */
    void clearTrackInfoTask() {
        activeTask = null;
    }

    void clearTrackInfoItem() {
        pendingItem = null;
    }

    /**
     * Returns the description to the top the next time the dialog is filled.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Callable from any thread: it clears the task state at once and then does all dialog and
     * field work in a runnable posted to uiHandler.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 info) {

        // Cleared before posting, so a cancel arriving meanwhile finds no task to cancel.
        clearTrackInfoTask();
        clearTrackInfoItem();

        if (uiHandler != null) {
            // Every change to the track info fields and dialogs happens on the main thread through
            // this post.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {

                    // Removed rather than dismissed, so the next request builds a fresh progress
                    // dialog.
                    removeDialog(DLG_GETTING_TRACK_INFO);
                    // Compares by identity with the shared empty instance, as returned for skipped
                    // live streams.
                    if (info == null || info == TrackInfo2.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newLine = System.getProperty("line.separator");
                        // A non-empty song title is added after a blank line. For example item
                        // "Radio" and song "Tune" give "Radio", an empty line, then "Tune".
                        trackInfoTitle = info.getSongTitle().length() > 0 ? audioItem.title + newLine + newLine + info.getSongTitle() : audioItem.title;

                        String strShoutcast;
                        // A non-zero status counts as online; the lines that follow list current
                        // and unique listeners, peak, maximum and bitrate, one per line.
                        if (info.status != 0) {
                            strShoutcast = getString(R.string.metadata_status_online);
                        } else {
                            strShoutcast = getString(R.string.metadata_status_offline);
                        }
                        strShoutcast += newLine;
                        strShoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        strShoutcast += newLine;
                        strShoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners);
                        strShoutcast += newLine;
                        strShoutcast += getString(R.string.metadata_max_listeners, info.maxListeners);
                        strShoutcast += newLine;
                        strShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoShoutcast = strShoutcast;
                    }
                    // Cleared every time, so the artist, album and year sections hide for freshly
                    // gathered info.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // Fresh info starts at the top of the description.
                    trackInfoScrollY = 0;

                    // Display found information
                    showingTrackInfo = true;
                    // Marks the dialog as open before showing it, because onPrepareDialog fills it
                    // only while showingTrackInfo is true.
                    showDialog(DLG_TRACK_INFO);

                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, final DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder permissionPromptBuilder = new AlertDialog.Builder(this);
        // Both buttons share one listener, which tells them apart by the which argument; a
        // back-press cancel goes to cancelListener.
        AlertDialog permissionPrompt = permissionPromptBuilder.setMessage(message).setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create();
        permissionPrompt.show();
    }

    /**
     * True for any non-null URI that differs from the text kept in lastBadHtml.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    // Receives the result of a track info task
    private boolean canWriteSettings() {
        // Writing system settings needs a runtime grant only from API 23; earlier versions grant
        // it at install, so this returns true.
        boolean canWriteSettings;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    /**
     * Records the group and position, explains why access is needed, and on OK opens the system
     * write-settings screen for this package. The result comes back to onActivityResult with code
     * 50.
     */
    private void requestWriteSettings(int group, int position) {
        pendingPermissionGroup = group;
        pendingPermissionItem = position;
        String message = getString(R.string.write_settings_permission_request);
        // OK opens the settings screen; Cancel and any other button drop the pending request.
        DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system screen where the user grants this package permission to
                        // modify settings.
                        String action = "android.settings.action.MANAGE_WRITE_SETTINGS";
                        Intent settingsIntent = new Intent(action);
                        String uriString = "package:com.belrelia.audiobook";
                        Uri uri = Uri.parse(uriString);
                        settingsIntent.setData(uri);

                        // Result arrives in onActivityResult()
                        startActivityForResult(settingsIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Clearing both fields makes a later onActivityResult ignore the request.
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                        break;
                }
            }
        };
        // A back-press dismissal drops the pending request like Cancel.
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionGroup = -1;
                pendingPermissionItem = -1;
            }
        };
        showPermissionDialog(message, okClickListener, onCancelListener);
    }

    /**
     * Records the request, then either asks for storage access, using the group number as request
     * code so onRequestPermissionsResult can pick the ringtone type, or sets the ringtone at once
     * when access is already granted.
     */
    private void saveToStorage(final int group, final int position) {
        pendingPermissionGroup = group;
        pendingPermissionItem = position;
        // Without storage access, the result arrives later in onRequestPermissionsResult, which
        // reads pendingPermissionItem.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android advises a rationale, an explanation is shown before the system request;
            // otherwise the request is made directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the recorded group as request code, which matches group
                                // unless the request was reset in between.
                                ActivityCompat.requestPermissions(Podcast_1586766228_0fd09c17d9.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionGroup);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                    }
                };
                showPermissionDialog(message, okClickListener, onCancelListener);
            } else {
                // Direct request with the group as request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, group);
            }
        } else {
            // Groups 1, 2 and 3 map to ringtone, notification and alarm; any other value sets
            // nothing.
            switch (group) {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The request is finished here, so the pending fields return to -1.
            pendingPermissionGroup = -1;
            pendingPermissionItem = -1;
        }
    }

    // Update playlist UI when bound to AudioService
    private ServiceConnection playerConnection = new ServiceConnection() {

        // Handles the binding started in onStart or playTrack.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

            // We've bound to the local service, cast the IBinder and get the service instance
            ServiceBinder playerBinder = (ServiceBinder) binder;
            // Takes the service instance held by the local binder.
            audioService = (AudioService) playerBinder.serviceRef.get();
            audioServiceBound = true;

            // Playlist hand-over and autoplay need a playlist. If it is not loaded yet, setupList
            // does the autoplay once PlaylistManagerReceiver delivers it.
            if (playlist != null && audioService != null) {
                Playlist adService2Playlist = audioService.getPlaylist();
                // An empty service receives this playlist. A service holding the same playlist is
                // adopted instead, so the activity and the service share one object with one
                // current index and state. A different playlist in the service is left alone.
                if (adService2Playlist == null || adService2Playlist.size() == 0) {
                    // Service has no playlist yet, so give it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                } else {
                    // Same playlist in the service, adopt the service's copy
                    if (playlist.isSamePlaylist(adService2Playlist)) {
                        // From here on the adapter and this activity use the service's copy.
                        playlist = adService2Playlist;
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(adService2Playlist);
                        }
                        if (seekBar != null) {
                            // The bar's maximum follows the service's duration, never below 0.
                            seekBar.setMax(Math.max(audioService.getDuration(), 0));
                        }
                    }
                }
                // Reconciles cache statuses now that the player state is known.
                cacheUpdateTask = new CacheStateUpdateTask();
                if (cacheUpdateTask != null) {
                    cacheUpdateTask.execute();
                }
                // A requested track wins over the play-from-start request, and both are consumed
                // here so setupList does not repeat them.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Lets onPrepareOptionsMenu re-evaluate Go To Current Track against the newly bound
            // service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference.
            audioServiceBound = false;
        }
    };

    // Hand the cache service to the list when bound to AudioCacheService
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Takes the cache service instance held by the local binder.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // Same merge and cache-file selection as the already-bound path in onStart.
            cacheService.mergeAndDelete("audio_cache.dat");
            cacheService.selectCache("Podcast_1586766228_0fd09c17d9_cache.dat");
            // Enables caching on the player only when it is playing this playlist.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setCacheEnabled(true);
            }
            // The adapter now reads per-item cache state from the service.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(cacheService);
            }
            // Statuses are reconciled now that a cache service is available.
            cacheUpdateTask = new CacheStateUpdateTask();
            if (cacheUpdateTask != null) {
                cacheUpdateTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The adapter's cache is cleared so it stops reading from the lost service.
            cacheServiceBound = false;
            cacheSnapshot = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };

    private void setStatusText(String statusText) {
        // Stored even when no view exists yet, so onSaveInstanceState keeps it.
        this.statusText = statusText;
        // Looked up lazily because onStop and playTrack clear the reference.
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(statusText);
        }
    }

    /**
     * Sets the playlist's current index, then, when both the adapter item and the service exist,
     * starts the service playing that index. With no item or no service, only the index changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // Done first so the list highlights the chosen track even if playback cannot start.
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            // The adapter supplies the item, whose URI is used to look up the saved position.
            audioItem = (AudioItem) adapter.getItem(trackIndex);
        }
        // Both an item and a bound service are needed; the service gets this playlist, player type
        // 2 and caching on.
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);

            // Start the service so that it keeps running when the activity leaves
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The same index that was set on the playlist above.
            playIntent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", trackIndex);

            // Resume from the saved position, if any
            if (cacheService != null) {
                // A saved position of 0 or more is sent as SEEK_TO; for example a saved 90000 ms
                // resumes 90 seconds in. A negative value adds no extra.
                int seekTo = cacheService.getProgress(audioItem.uri);
                if (seekTo >= 0) {
                    playIntent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", seekTo);
                }
            }
            startService(playIntent);

            // Cleared so the next setStatusText finds the title view again.
            titleView = null;
            // Binds with the play intent when no binding exists yet.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and for the ringtone type a phone radio. Only then does SetRingtoneService get the
     * item, the playlist folder and the type.
     */
    private void setRingtone(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    // Each failed check shows its own toast, so the user learns which condition
                    // blocked the request.
                    if (audioItem.type.isLiveStream()) {
                        // Live streams have no file to use
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // Ringtone can't be set since device has no telephony service
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Results come back through SetRingtoneReceiver.
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.belrelia.audiobook.SetRingtoneService.AUDIO_ITEM", audioItem);
                        setRingtoneIntent.putExtra("com.belrelia.audiobook.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.belrelia.audiobook.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to labels for the toasts in setRingtone.
     */
    private String getRingtoneLabel(int ringtoneType) {
        String label;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                // Any other type throws; setRingtone only receives the three types handled above.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return label;
    }

    /**
     * True only when external storage reports MEDIA_MOUNTED; read-only and missing media return
     * false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Only a device reporting PHONE_TYPE_NONE counts as lacking telephony; if the TelephonyManager
     * cannot be obtained, telephony is assumed.
     */
    private boolean hasTelephony() {
        boolean hasService;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null manager yields true, so the ringtone path is allowed.
        hasService = (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasService;
    }

    @Override
    public void buildContextMenu(ContextMenu menu, int position) {
        // Selections are handled in onContextItemSelected()
        if (playlist == null) {
            // Invalid positions get no menu at all.
            return;
        }
        // An out-of-range position gets no menu at all.
        if (!playlist.isValidIndex(position)) {
            return;
        }
        AudioItem selectedItem = playlist.getItem(position);
        if (selectedItem != null) {
            String itemTitle = selectedItem.title;
            menu.setHeaderTitle(itemTitle);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Download, stream and playback-control entries need the cache service; without it, only
        // Track Info and Share are added below.
        if (cacheService != null) {
            String uri;
            // Remote items that are neither local files nor downloaded get download and stream
            // entries; every other item gets the play, pause, stop and delete set in the else
            // branch.
            if (selectedItem != null && selectedItem.isRemote() && !selectedItem.isLocalFile() && !cacheService.isDownloaded(selectedItem.uri)) {

                // While download options are enabled, download entries are offered.
                if (downloadOptionsEnabled) {
                    uri = selectedItem.uri;
                    boolean canDownload = false;
                    if (cacheService != null) {
                        CacheItem.CacheStatus cacheStatus = cacheService.getStatus(uri);
                        // Download is offered unless the item is queued, downloading, downloaded
                        // or playing.
                        canDownload = cacheStatus != CacheItem.CacheStatus.QUEUED && cacheStatus != CacheItem.CacheStatus.DOWNLOADING && cacheStatus != CacheItem.CacheStatus.DOWNLOADED && cacheStatus != CacheItem.CacheStatus.PLAYING;
                    }
                    if (canDownload) {
                        CacheItem.CacheStatus cacheStatus = cacheService.getStatus(selectedItem.uri);
                        // Download-and-play is hidden while the item is streaming; plain download
                        // (group 12) remains.
                        if (cacheStatus != CacheItem.CacheStatus.STREAMING) {
                            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        }
                        // Plain download remains available when download-and-play is hidden.
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                }
                // Cancel is offered only while the item is actively downloading.
                uri = selectedItem.uri;
                boolean isDownloading;
                if (cacheService != null) {
                    CacheItem.CacheStatus cacheStatus = cacheService.getStatus(uri);
                    isDownloading = cacheStatus == CacheItem.CacheStatus.DOWNLOADING;
                } else {
                    isDownloading = false;
                }
                if (isDownloading) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                uri = selectedItem.uri;
                boolean canStream = false;
                if (cacheService != null) {
                    CacheItem.CacheStatus cacheStatus = cacheService.getStatus(uri);
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    canStream = cacheStatus != CacheItem.CacheStatus.STREAMING && cacheStatus != CacheItem.CacheStatus.DOWNLOADING && cacheStatus != CacheItem.CacheStatus.DOWNLOADED && cacheStatus != CacheItem.CacheStatus.PLAYING;
                }
                if (canStream) {
                    menu.add(14, position, 0, R.string.audio_context_menu_stream);
                }

                // Playback entries depend on this item being the current track of the playlist the
                // service holds.
                boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                // In this branch Pause requires the service to be playing; Stop requires playing
                // or paused.
                if (isCurrentTrack && audioService.isPlaying()) {
                    // Currently playing, so show Pause option
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                    // Playback can be stopped only when there is a current track
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    if (audioService != null) {
                        // Rewind for the current track depends on the live player position; for
                        // other tracks, on a saved position above 0.
                        if (audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    // A track that is not current gets Rewind only when it has a saved position
                    // above 0.
                    if (cacheService.getProgress(selectedItem.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
            } else {
                // In the local and downloaded branch, the playlist's own state field decides which
                // entries appear.
                boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                // Read from the playlist's state field rather than from the service.
                AudioService.PlaybackState playbackState = playlist.state;
                // Play appears unless this is the current track and it is playing.
                if (!isCurrentTrack || playbackState != AudioService.PlaybackState.Playing) {
                    menu.add(15, position, 0, R.string.audio_context_menu_play);
                }
                if (isCurrentTrack) {
                    // Pause covers Preparing as well as Playing; Stop appears for any state other
                    // than Stopped.
                    if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop appears for any state other than Stopped.
                    if (playbackState != AudioService.PlaybackState.Stopped) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null) {
                        if (audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    // A track that is not current gets Rewind only when it has a saved position
                    // above 0.
                    if (cacheService.getProgress(selectedItem.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                // Delete appears only for items the cache service reports as downloaded.
                if (selectedItem != null && cacheService.isDownloaded(selectedItem.uri)) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }

        // Track Info is offered for every valid item, with or without a cache service.
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        // Share option for every item
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Negative positions are ignored. Otherwise it publishes the playlist and launches the episode
     * screen for that index through AdLoader.
     */
    @Override
    public void openEpisode(int position) {
        // A negative position does not open anything.
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast_1586766228_0fd09c17d9_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Provide track number to display
        intent.putExtra("TRACK_INDEX", position);
        // Published before the launch so the episode screen can reach the same playlist through
        // the manager.
        Podcast_1586766228_0fd09c17d9_PlaylistManager.setCurrentPlaylist(playlist);
        // The launch is handed to AdLoader.showInterstitial as a Runnable instead of being started
        // directly.
        Runnable runnable = new ActivityLauncher(this, intent);
        AdLoader.showInterstitial(this, runnable);
    }

    /**
     * Decodes the choice from buildContextMenu: the item id is the track position and the group id
     * is the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids of these entries are positions, so -1 marks a menu item not built by this
        // screen.
        int position = item.getItemId();
        // An id of -1 is passed to the superclass.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        // Unknown groups go to the superclass; handled ones return true.
        int itemGroup = item.getGroupId();
        AudioItem audioItem;
        switch (itemGroup) {
            case 1: // Set as ringtone
                // Setting a sound needs write-settings access first; without it, the settings
                // screen is requested, and its result re-enters saveToStorage.
                if (downloadPermissionGranted) {
                    // When write-settings access is already granted, it goes straight to the
                    // storage check.
                    if (canWriteSettings()) {
                        saveToStorage(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;
            case 2: // Set as notification sound
                if (playPermissionGranted) {
                    if (canWriteSettings()) {
                        saveToStorage(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;
            case 3: // Set as alarm sound
                if (ringtonePermissionGranted) {
                    if (canWriteSettings()) {
                        saveToStorage(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                break;
            case 4: // Share
                // Builds the same description as the toolbar share for the long-pressed item, or
                // shows a toast if the playlist or item is missing.
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Falls back to the app name when the description is empty.
                            String currentTrackDescription = buildItemDescription(audioItem);
                            if (currentTrackDescription.length() == 0) {
                                currentTrackDescription = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, currentTrackDescription);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6: // Track properties
                // With no playlist, nothing happens.
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(position);
                    if (currentItem != null) {
                        // Must be set before showDialog, because onPrepareDialog reads it to start
                        // the fetch.
                        pendingItem = currentItem;
                        // Opening the progress dialog starts the fetch in onPrepareDialog.
                        showDialog(DLG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 11: // Download and play
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    // Only remote items that are not live streams can be downloaded.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // A fresh request code keeps this play PendingIntent from reusing one with
                        // another track's extras.
                        int requestCode = IdGenerator.next();
                        PendingIntent playPendingIntent = buildPlayPendingIntent(this, playlist, position, audioItem.title, requestCode);
                        if (playPendingIntent != null) {
                            // A bound service gets the download directly with the play intent;
                            // otherwise the service is started with a DOWNLOAD action carrying the
                            // URI, autoplay true and the same intent.
                            if (cacheService != null) {
                                // Just add item to running service
                                cacheService.download(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                // Start cache service with the pending intent to play when done
                                Intent downloadIntent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                // The start intent carries what the direct download call would
                                // pass.
                                downloadIntent.putExtra("com.belrelia.audiobook.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12: // Download only
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // If cache service isn't running, we have to start it. If it is, just add item to it
                        if (cacheService == null) {
                            // Started with autoplay false, so the file is only stored.
                            Intent downloadIntent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.belrelia.audiobook.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            // The bound service just queues the URI.
                            cacheService.download(audioItem.uri, false);
                        }
                    }
                }
                break;
            case 13: // Cancel download
                if (playlist != null) {
                    // Cancel needs a bound cache service; otherwise nothing happens.
                    if (cacheService != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case 14: // Stream
            case 15: // Play
                // Stream and Play share playTrack; whether the item is streamed or played from
                // cache is left to the service.
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: // Pause
                if (audioService != null) {
                    // Pauses only when the chosen position is the current track of the playlist
                    // the service holds.
                    if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17: // Stop
                if (audioService != null && playlist != null) {
                    // Stops only when the chosen position is the current track of the playlist the
                    // service holds.
                    boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isCurrentTrack) {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            case 18: // Rewind
                if (audioService != null && playlist != null) {
                    boolean onHandled = false;
                    // The current track seeks to 0 in the player, and its saved position is also
                    // reset. Other tracks only get their saved position reset, which needs the
                    // cache service.
                    boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isCurrentTrack) {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        // The player jumps back to the start of the current track.
                        audioService.seekTo(0);

                        // Override any cached position
                        if (cacheService != null) {
                            // Resets the saved position too, so a later playTrack does not resume
                            // from the old one.
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        onHandled = true;
                    } else {
                        // For a track that is not current, only the saved position is reset.
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            onHandled = true;
                        }
                    }
                    if (onHandled) {
                        // Redrawn only when something was reset, so the Rewind entry and progress
                        // shown in rows update.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // Delete download
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // With no bound service, a DELETE intent starts it; otherwise the bound
                        // service deletes the URI directly.
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.belrelia.audiobook.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.belrelia.audiobook.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            // The bound service deletes the cached file for this URI.
                            cacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                // Groups not built by this screen go to the superclass.
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * With a refresh menu item, it expands the item's action view and clears the flag; without
     * one, it sets refreshInProgress so onCreateOptionsMenu starts it once the item exists.
     */
    private void startRefreshAnimation() {
        // If there is no reference to refresh menu item, animation will be started during onCreateOptionsMenu()
        if (refreshItem != null) {
            // Expanding the action view shows the animation; the request is then done, so the flag
            // is cleared.
            MenuItemCompat.expandActionView(refreshItem);
            refreshInProgress = false;
        } else {
            // No menu item yet, so the request is remembered.
            refreshInProgress = true;
        }
    }

    /**
     * Collapses the action view when present and always clears the pending flag, so a later menu
     * creation does not restart it.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // Clearing the flag stops a later onCreateOptionsMenu from restarting the animation.
        refreshInProgress = false;
    }

    /**
     * Writes the first fully visible row, the playlist's state name and the current index to the
     * activity's private preferences; restoreScrollPosition reads listIndex back.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {

            // Get the first item shown on the screen
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row is fully visible, position 0 is stored.
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            // These are private to this activity, separate from the file used by setRepeatMode.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // Save playlist top item
                    editor.putInt("listIndex", firstVisibleItem);

                    // The state and track are written only when a playlist exists; the list index
                    // is written regardless.
                    if (playlist != null) {
                        AudioService.PlaybackState playerState = playlist.state;
                        String stateName = playerState.name();
                        editor.putString("playerState", stateName);
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // goes on.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the playlist manager service to build the playlist from this screen's resource arrays
     * and save it afterwards. The result arrives as PLAYLIST_EXPANDED or ERROR in
     * PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        // Expand playlist from resources
        Intent expandIntent = new Intent("com.belrelia.audiobook.Podcast_1586766228_0fd09c17d9.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1586766228_0fd09c17d9_PlaylistManager.class);
        // Configured like the resource-built playlist in onCreate, with the same name, source,
        // modes and detail activity.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Podcast_1586766228_0fd09c17d9/podcast_playlist_54";
        playlistExpander.source = Playlist.PlaylistSource.MANUAL;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.detailActivityClassName = "com.belrelia.audiobook.Podcast_1586766228_0fd09c17d9_Episode";
        // The manager receives this configuration through setCurrentPlaylist before the intent is
        // sent.
        Podcast_1586766228_0fd09c17d9_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        // The resource ids tell the manager which files, titles, descriptions and track types to
        // expand.
        expandIntent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1586766228_0fd09c17d9_track_files);
        expandIntent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1586766228_0fd09c17d9_track_titles);
        expandIntent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1586766228_0fd09c17d9_track_descriptions);
        expandIntent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1586766228_0fd09c17d9_track_types);
        expandIntent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", "Podcast_1586766228_0fd09c17d9_playlist.json");
        // Saving after expansion is why the PLAYLIST_EXPANDED handler does not call savePlaylist
        // itself.
        expandIntent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // Shown until the expanded or error broadcast stops it.
        startRefreshAnimation();
    }

    /**
     * Publishes the current playlist through the manager, then asks it to write that playlist to
     * this screen's JSON file. The PLAYLIST_SAVED reply needs no handling.
     */
    private void savePlaylist() {
        // Save the current playlist so it is available for future runs of the application
        Intent saveIntent = new Intent("com.belrelia.audiobook.Podcast_1586766228_0fd09c17d9.PlaylistManager.action.SAVE", null, this, Podcast_1586766228_0fd09c17d9_PlaylistManager.class);
        saveIntent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", "Podcast_1586766228_0fd09c17d9_playlist.json");
        // Must come before startService, since the save reads the published playlist.
        Podcast_1586766228_0fd09c17d9_PlaylistManager.setCurrentPlaylist(playlist);
        // The reply arrives as PLAYLIST_SAVED, which the receiver does not act on.
        startService(saveIntent);
    }

    /**
     * Asks the manager to load the saved JSON, bounded by maxAgeMillis. PLAYLIST_LOADED installs
     * the result; PLAYLIST_NOT_LOADED makes the receiver expand instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Load the saved playlist unless it is older than maxAgeMillis
        Intent loadIntent = new Intent("com.belrelia.audiobook.Podcast_1586766228_0fd09c17d9.PlaylistManager.action.LOAD", null, this, Podcast_1586766228_0fd09c17d9_PlaylistManager.class);
        loadIntent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", "Podcast_1586766228_0fd09c17d9_playlist.json");
        // onCreate passes one day or 0, and onRestart passes one day.
        loadIntent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Creates the adapter on first use, possibly with a null cache, or gives the existing adapter
     * the new playlist and current cache. It then restores the scroll position and runs any
     * pending autoplay once a service is bound.
     */
    private void setupList() {
        // Make sure activity UI is in place
        if (recyclerView == null) {
            return;
        }
        // The first call builds the adapter with the playlist, cache service and row layout; later
        // calls reuse it.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast_1586766228_0fd09c17d9);
            recyclerView.setAdapter(adapter);
        } else {
            // The existing adapter gets the new playlist, and the cache service too when it is
            // bound.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCache(cacheService);
                }
            }
        }

        // Restore items position
        restoreScrollPosition();
        // Without a bound service, autoplay waits for onServiceConnected.
        if (playlist != null && audioService != null) {
            // If autoplay, initiate playback
            if (autoPlayTrack >= 0) {
                // Start playback if service not already playing
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay only starts when the service is stopped, or paused on another playlist,
                // so it never interrupts playback already running.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is consumed even if playback was not started, so it is not
                // replayed later.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Same test for the play-from-start request, which always uses track 0.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
            } else {
                // Nothing to do
                return;
            }
            // Reached only from the two autoplay branches; both requests are now consumed.
            autoPlayPending = false;
        }
    }

    /**
     * Scrolls to the saved listIndex, or to the top when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to 0 when nothing has been saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Handles the playlist manager's replies. Loaded and expanded playlists replace the current
     * one and are handed to the service; a failed load triggers expansion; an expansion error
     * stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belrelia.audiobook.Podcast_1586766228_0fd09c17d9.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the swap: the service counts as following this screen when it
                // holds no playlist or the same playlist as the old one.
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the playlist field is replaced, so the new playlist keeps the old
                // shuffle mode, while repeat is reset to OFF.
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager publishes the loaded playlist as its current playlist.
                Playlist libraryPlaylist = Podcast_1586766228_0fd09c17d9_PlaylistManager.getCurrentPlaylist();
                if (libraryPlaylist != null) {
                    playlist = libraryPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Aligns the service's current track with the new playlist before the list is
                    // rebuilt.
                    updateAudioServicePlaylist(playlist);
                    setupList();

                    // Save newer playlist in our own storage
                    savePlaylist();

                    // A service that followed this screen is given the new object with caching on.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.belrelia.audiobook.Podcast_1586766228_0fd09c17d9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, so the playlist is expanded from resources again.
                expandPlaylist();
            } else if ("com.belrelia.audiobook.Podcast_1586766228_0fd09c17d9.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as for a loaded playlist, minus the save, because the expand request
                // asked the manager to save afterwards.
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Podcast_1586766228_0fd09c17d9_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Aligns the service's current track with the expanded playlist before the
                    // list is rebuilt.
                    updateAudioServicePlaylist(playlist);
                    setupList();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                    }
                    supportInvalidateOptionsMenu();
                }
                // Stopped even when no playlist came back, so the refresh action does not spin
                // forever.
                stopRefreshAnimation();
            } else if ("com.belrelia.audiobook.Podcast_1586766228_0fd09c17d9.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do here
            } else if ("com.belrelia.audiobook.Podcast_1586766228_0fd09c17d9.PlaylistManager.broadcast.ERROR".equals(action)) {
                String strStatus = intent.getStringExtra("com.belrelia.audiobook.PlaylistManager.extra.STATUS");
                if (strStatus != null) {
                    // The status name is parsed into PlaylistStatus; only ERROR_EXPANDING needs
                    // handling.
                    PlaylistStatus status = PlaylistStatus.valueOf(strStatus);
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

    /**
     * Callers have already stored the new playlist in the field, so playlist and libraryPlaylist
     * are the same object here. It carries the service's current track and state into the new
     * playlist and then gives it to the service.
     */
    private void updateAudioServicePlaylist(Playlist libraryPlaylist) {
        if (audioService != null && libraryPlaylist != null) {
            final Playlist adService2Playlist = audioService.getPlaylist();
            if (adService2Playlist != null) {
                // When the service already holds an equal playlist, the index mapping is skipped.
                if (!adService2Playlist.isEqualTo(playlist)) {
                    // A service playing a different playlist is left untouched and keeps its own
                    // list.
                    if (!adService2Playlist.isSamePlaylist(libraryPlaylist)) {
                        return;
                    }

                    // Find the service's current track in the new playlist
                    int currentTrackNumber = adService2Playlist.getCurrentIndex();
                    // The service's index is kept when it still points at the playing item;
                    // otherwise the item is looked up in the new list, first as an item and then
                    // by URI. For example, an item that moved from index 3 to 5 is found at 5.
                    if (currentTrackNumber == -1 || !AudioItem.areSame(adService2Playlist.getItem(currentTrackNumber), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            // The item is searched for as an item first.
                            currentTrackNumber = libraryPlaylist.indexOf(currentTrack);
                            if (currentTrackNumber == -1) {
                                // When no item matches, it is matched by URI.
                                currentTrackNumber = libraryPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            currentTrackNumber = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves its current index
                    // unchanged.
                    if (libraryPlaylist.isValidIndex(currentTrackNumber)) {
                        libraryPlaylist.setCurrentIndex(currentTrackNumber);
                    }
                }
                // Copies the live player state so the local branch of the context menu reflects
                // it.
                libraryPlaylist.state = audioService.getState();
                if (seekBar != null) {
                    seekBar.setMax(Math.max(audioService.getDuration(), 0));
                }
            }
            // Reached also when the service held no playlist, so an empty service receives this
            // one.
            audioService.setPlaylist(libraryPlaylist);
            audioService.playerType = 2;
        }
    }

    // Receives AudioCacheService status broadcasts
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Handles cache status broadcasts: redraws on status changes, warns about deleted files of
         * this playlist, refreshes statuses when this screen's cache file loads, and toasts
         * errors.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any status change redraws all rows, since the broadcast is not tied to a row here.
            if ("com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(uri);
                }
            } else if ("com.belrelia.audiobook.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                // Warns only when the deleted URI belongs to this playlist.
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        int currentTrack = playlist.indexOfUri(fromUri);
                        // indexOfUri returns -1 for URIs not in the playlist.
                        if (currentTrack != -1) {
                            Toast.makeText(Podcast_1586766228_0fd09c17d9.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.belrelia.audiobook.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.belrelia.audiobook.extra.FILENAME");
                if (fileName != null) {
                    // Reacts only to the two cache files this screen uses, the merged one and its
                    // own.
                    if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast_1586766228_0fd09c17d9_cache.dat")) {

                        // Refresh the cache state of every playlist item
                        cacheUpdateTask = new CacheStateUpdateTask();
                        // Recomputes statuses from the newly loaded cache data, then redraws the
                        // rows.
                        if (cacheUpdateTask != null) {
                            cacheUpdateTask.execute();
                        }
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.belrelia.audiobook.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Nothing to do
            } else if ("com.belrelia.audiobook.AudioCache.broadcast.ERROR".equals(action)) {
                // Empty or missing messages are not shown.
                String message = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast_1586766228_0fd09c17d9.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    // Receives AudioService status broadcasts
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles player broadcasts, but only while the service holds this playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only relevant while the service plays this playlist
            if (!isPlayingCurrentPlaylist()) {
                // Broadcasts from playback of another playlist are ignored.
                return;
            }

            if ("com.belrelia.audiobook.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.belrelia.audiobook.extra.STATE");
                intent.getIntExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 0);

                // A player state change alters which row is playing, paused or stopped, so
                // statuses are reconciled and the bar's maximum follows the new duration.
                cacheUpdateTask = new CacheStateUpdateTask();
                if (cacheUpdateTask != null) {
                    cacheUpdateTask.execute();
                }
                // The bar's maximum follows the new duration, never below 0.
                if (seekBar != null) {
                    seekBar.setMax(Math.max(audioService.getDuration(), 0));
                }
            } else if ("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.belrelia.audiobook.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.belrelia.audiobook.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra resets the bar and label to 0.
                    int currentTimeMillis = intent.getIntExtra("com.belrelia.audiobook.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentTimeMillis);
                    setCurrentTimeText(formatTime(currentTimeMillis));
                }
            } else if ("com.belrelia.audiobook.broadcast.ERROR".equals(action)) {
                // Errors replace the status line, which onSaveInstanceState keeps.
                String errorMessage = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Registered so results of SetRingtoneService arrive here; both actions are accepted without
     * any further step.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both outcomes need no action on this screen.
            if ("com.belrelia.audiobook.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.belrelia.audiobook.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    // Brings the cache status of each playlist item in line with the files and the player
    final class CacheStateUpdateTask extends AsyncTask<Void, Void, Object> {

        /**
         * Brings each playlist item's cache status in line with the files and the player. It runs
         * off the main thread, stops between items once cancelled, and redraws the list in
         * onPostExecute if anything changed.
         */
        public CacheStateUpdateTask() {
        }

        @Override
        protected Object doInBackground(Void... params) {
            // Works on a local copy of cacheService, because onStop may null the field meanwhile.
            final AudioCacheService cacheService = Podcast_1586766228_0fd09c17d9.this.cacheService;
            boolean needNotify = false;
            if (playlist != null && cacheService != null) {
                // Storage availability and download permission are read once per run, not per
                // item.
                boolean externalStorageMounted = StorageChecker.isExternalStorageAvailable();
                boolean canDownloadOnPlayback = StorageChecker.isDownloadAllowed();
                // With a bound service, file checks also include player status; without one, only
                // the file checks in the else branch run.
                if (audioService != null) {

                    // Play marks are set only when the service holds this playlist.
                    boolean inSynch = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the playlists differ, AudioItem.empty() stands as the playing item so
                    // that no playlist item is expected to match it.
                    final AudioItem playingItem = inSynch ? audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    CacheItem.CacheStatus itemStatus;
                    AudioItem audioItem;
                    String fromUri;
                    boolean isPlayingItem;
                    CacheItem cacheItem;
                    // Checks for cancellation before each item, so a cancel in onStop stops the
                    // loop between items.
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            fromUri = audioItem.uri;
                            isPlayingItem = audioItem.isSameAs(playingItem);
                            // Items the cache service has never recorded are left as they are.
                            if (cacheService.hasItem(fromUri)) {
                                cacheItem = cacheService.get(fromUri);
                                // A downloaded flag whose file is missing, or whose storage is
                                // unmounted, is cleared. For example, a downloaded item whose file
                                // was deleted outside the app loses its flag and triggers a
                                // redraw.
                                if (cacheItem.downloaded) {
                                    // Downloaded file is gone
                                    if (!(externalStorageMounted && cachedFileExists(cacheItem.fileName))) {
                                        // The flag is cleared and the rows are redrawn later.
                                        cacheService.setDownloadedFlag(fromUri, false);
                                        needNotify = true;
                                    }
                                } else {
                                    // Status DOWNLOADED without the flag gets the flag when the
                                    // file exists, and otherwise falls back to NONE.
                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        if (externalStorageMounted && cachedFileExists(cacheItem.fileName)) {
                                            cacheService.setDownloadedFlag(fromUri, true);
                                        } else {
                                            cacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
                                        }
                                        needNotify = true;
                                    }
                                }
                                itemStatus = cacheItem.status;
                                // Queued items start downloading when downloads are allowed, but
                                // only remote items that are not live streams.
                                if (canDownloadOnPlayback && itemStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        // Item is queued for download, so download it
                                        cacheService.download(audioItem.uri, false);
                                    }
                                } else if ((itemStatus == CacheItem.CacheStatus.PLAYING || itemStatus == CacheItem.CacheStatus.STREAMING) && (!inSynch || !isPlayingItem)) {
                                    // Item is not playing in the audio service
                                    cacheService.setStatus(fromUri, CacheItem.CacheStatus.STOPPED);
                                    // Items still marked PLAYING or STREAMING while the player is
                                    // on another item or list are set to STOPPED.
                                    needNotify = true;
                                }
                            }
                            // The playing item gets STREAMING or PLAYING from the player, or
                            // PAUSED; in any other player state its status is left alone.
                            if (inSynch && isPlayingItem) {
                                // Item is active in the audio service, so make sure status is correct
                                CacheItem.CacheStatus cacheStatus = null;
                                // Playing splits into STREAMING or PLAYING depending on whether
                                // the service streams; a paused player gives PAUSED.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheStatus = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        cacheStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                // Left unchanged when the player is neither playing nor paused.
                                if (cacheStatus != null) {
                                    cacheService.setStatus(fromUri, cacheStatus);
                                    needNotify = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded flags and statuses are checked
                    // against the files.
                    int trackCount = playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            if (cacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = cacheService.get(fromUri);
                                if (cacheItem.downloaded) {
                                    if (!(externalStorageMounted && cachedFileExists(cacheItem.fileName))) {
                                        cacheService.setDownloadedFlag(fromUri, false);
                                        needNotify = true;
                                    }
                                } else {
                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        if (externalStorageMounted && cachedFileExists(cacheItem.fileName)) {
                                            cacheService.setDownloadedFlag(fromUri, true);
                                        } else {
                                            cacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
                                        }
                                        needNotify = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The boolean is autoboxed into the Object result and unboxed in onPostExecute.
            return needNotify;
        }

        @Override
        protected void onPostExecute(Object info) {
            // The result is the boolean from doInBackground.
            boolean needNotify = (Boolean) info;
            // Redraws only when a status changed and the task was not cancelled, so a task
            // cancelled in onStop does not touch the list.
            if (!isCancelled() && needNotify) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
