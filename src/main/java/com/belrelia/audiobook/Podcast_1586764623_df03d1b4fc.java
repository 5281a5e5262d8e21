/*
 * Shows the podcast's track list in a RecyclerView and runs playback through a bound AudioService
 * and downloads through a bound AudioCacheService. onCreate either builds the playlist straight
 * from array resources or asks the playlist manager service to load or expand it. The manager
 * answers with local broadcasts, and PlaylistManagerReceiver uses them to replace the playlist,
 * hand it to the player and redraw the list. onStart binds both services and registers four
 * receivers, and onStop saves, unbinds and unregisters them, so the service fields are only
 * reliable between those two callbacks. Context-menu choices are routed by menu group id to
 * playback, cache, share, track-info or ringtone actions, and the ringtone actions first gather
 * the write-settings and storage permissions.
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

/**
 * Podcast Main Activity
 * Media File List View
 */

public class Podcast_1586764623_df03d1b4fc extends AndromoActivity implements android.view.View.OnClickListener,
                                                                              ContextListener.EpisodeClickListener,
                                                                              ContextListener.ContextMenuBuilder,
                                                                              PlaylistAdapter.AdapterClickListener,
                                                                              PlaylistAdapter.AdapterLongClickListener {

    /**
     * Shared by every instance; when false, buildContextMenu leaves out the "download" and
     * "download and play" entries for remote tracks.
     */
    private static boolean showDownloadOptions = true;
    /**
     * One checker shared by all instances; isParentReachable asks it whether the "material" parent
     * can be reached.
     */
    private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();

    /**
     * Layout inflated once in onCreateDialog for dialog 2; onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog; it is saved in the bundle, restored in
     * onCreate, reset to 0 for each new track and re-applied by onPrepareDialog after the
     * description text is set.
     */
    int trackInfoScrollY;
    /**
     * This field and the five after it hold the text shown by the track info dialog;
     * prepareTrackInfo fills them, the bundle carries them across recreation, and a null or empty
     * value hides that section's heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up; it is saved in the bundle,
     * and a non-null value in onCreate marks a fetch that was still running.
     */
    AudioItem trackInfoItem;
    /**
     * Running info-fetch task; the progress dialog's cancel listener and onDestroy both cancel it
     * and clear it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI compared by isNewBadHtml; for a live stream whose URI equals it, onPrepareDialog skips
     * the remote fetch and shows the dialog with no metadata. Being volatile, a write to it from
     * any thread is seen by later reads on other threads.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resources describe a playlist that the manager service must expand; the
     * playlist is then loaded and saved through the manager, and a refresh action is offered.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshPlaylistView and the service connection play track 0 once the playlist and
     * the player are both available.
     */
    private boolean autoPlayFirstTrack;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean configurationRetained;

    protected RecyclerView recyclerView;
    /**
     * Used by saveListState to find the first fully visible row and by restoreListScroll to scroll
     * back to it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu entry whose action view is expanded while an expand is running; null before the
     * menu is built or when the entry has been removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh-progress request made before refreshMenuItem existed;
     * onCreateOptionsMenu starts the progress once it finds the item. It is saved in the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh entry; true only for expandable playlists, and
     * saved in the bundle.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is meant to be on screen; its OK button and its cancel both
     * clear it, and onCreate uses it to load the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;

    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, or -1 for none; it is
     * consumed (set back to -1) the first time it is acted on.
     */
    private int autoPlayTrack;

    /**
     * Request code 1, 2 or 3 (ringtone, notification sound, alarm) kept while permission dialogs
     * or the settings screen are open; -1 means nothing is pending.
     */
    private int permissionRequestCode;
    /**
     * Despite its name, this holds the track index chosen from the context menu; every caller
     * passes selectedTrackIndex as requestType. -1 means nothing is pending.
     */
    private int pendingRingtoneType;

    /**
     * The list shown on screen; it may be swapped for the manager's loaded copy or for the
     * service's own instance when the service already holds the same playlist.
     */
    private Playlist playlist;
    /**
     * Set in the service connection; onDestroy nulls it, but onStop and onServiceDisconnected
     * leave it set, so a stale reference can remain after unbinding.
     */
    private AudioService audioService;
    private boolean audioServiceBound;
    /**
     * Set before bindService and cleared in onStop, so onStart does not issue a second bind while
     * the first is still connecting.
     */
    private boolean audioServiceStartRequested;
    private AudioCacheService audioCacheService;
    /**
     * Bound flag and start flag for the cache service work like the pair above; audioCacheService
     * is nulled in onStop.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceStarted;

    /**
     * Most recent sync task; onStop cancels it. A new task replaces the reference each time one
     * starts, so only the last one started can be cancelled.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSnapshot cacheSnapshot;

    /**
     * These five flags start false; the ringtone, notification and alarm entries in
     * onContextItemSelected and the share entries check them before acting.
     */
    private boolean canSetRingtone;
    private boolean canSetNotification;
    private boolean canSetAlarm;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;

    /**
     * The seek bar and the two text views are looked up lazily and nulled in onStop, so code that
     * uses them checks for null or looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Visibility that the blink runnable applies on its next run; it is flipped after each run.
     */
    private boolean blinkVisible;
    /**
     * Created in the constructor; a Handler with no Looper argument binds to the constructing
     * thread, which for an activity is the main thread, so runnables posted to it touch views
     * safely.
     */
    private final Handler handler;
    private BlinkTimer blinkTimer;
    /**
     * Self-rescheduling runnable that moves the seek bar and the time text; see the constructor.
     */
    private Runnable progressUpdater;

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation;

    /**
     * Player type read from PodcastPreferences in each onStart.
     */
    private PlayerType streamType;

    /**
     * Accent color from AppUtils, filled in onCreate while still -1; passed to AppUtils.getAppName
     * when a share needs a fallback text.
     */
    int themeId;
    /**
     * Toolbar color from onToolbarSwatchReady; a value of -1 there leaves it unchanged.
     */
    private int toolbarColor;
    /**
     * Last text written to the track title view; it is saved in the bundle and shown again in
     * onCreate.
     */
    private String statusText;

    /**
     * One toast reused by setRepeatMode and setShuffleMode, so quick taps replace its text instead
     * of queuing new toasts.
     */
    private Toast toast;

    /**
     * Both seek positions start at the same marker value set in the constructor.
     */
    private int pendingSeekPosition;
    private int lastSeekPosition;

    /**
     * Obtained in onCreate; every receiver below is registered and unregistered through it.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver is non-null only while registered: onStart registers one only when it is null,
     * and onStop unregisters it and nulls it, so no receiver is registered twice.
     */
    private AudioCacheServiceReceiver audioCacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;


    /**
     * Sets each field to its "none" marker (-1 for indices and codes, null for references, false
     * for flags) and builds the two runnables that are later posted to views.
     */
    public Podcast_1586764623_df03d1b4fc() {

        super();
        themeId = -1;
        handler = new Handler();
        // Each run shows or hides the current-time text and flips blinkVisible, so runs alternate
        // between visible and invisible.
        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });

            // Reads the player position; a position of -1 still goes to the seek bar but shows
            // "0:00". It reposts itself every 1000 ms only while the service reports playing, so
            // the loop ends on pause or stop and must be posted again to restart.
            progressUpdater = new Runnable() {
                @Override
                public void run() {
                    if (audioService != null && seekBar != null) {
                        int position = audioService.getPosition();
                        if (position != -1) {
                            seekBar.setProgress(position);
                            if (currentTimeView == null) {
                                // Looked up on first use because onStop nulls the view fields and
                                // the layout may not have been queried yet.
                                currentTimeView = (TextView)findViewById(R.id.time_current);
                            }
                            if (currentTimeView != null) {
                                currentTimeView.setText(TimeFormatter.formatTime(position));
                            }
                        }
                        else {
                            seekBar.setProgress(position);
                            if (currentTimeView == null) {
                                currentTimeView = (TextView)findViewById(R.id.time_current);
                            }
                            if (currentTimeView != null) {
                                currentTimeView.setText("0:00");
                            }
                        }
                        // Rescheduling goes through the seek bar's own message queue, so the loop
                        // also needs the seek bar to still be attached.
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            };

        layoutManager = null;
        recyclerView = null;
        playlist = null;
        trackInfoTitle = null;
        trackInfoAlbum = null;
        trackInfoArtist = null;
        trackInfoYear = null;
        trackInfoShoutcast = null;
        trackInfoDescription = null;
        trackInfoItem = null;
        trackInfoTask = null;
        lastBadHtml = null;
        showingTrackInfo = false;
        pendingSeekPosition = -536870913;
        lastSeekPosition = -536870913;
        displayRotation = -1;
        // Stays STREAM until onStart reads the preference.
        streamType = PlayerType.STREAM;

        // Both permission fields and the autoplay index use -1 for "nothing pending".
        autoPlayTrack = -1;
        permissionRequestCode = -1;
        pendingRingtoneType = -1;

        audioService = null;
        audioServiceBound = false;
        audioServiceStartRequested = false;
        audioCacheService = null;
        cacheServiceBound = false;
        cacheServiceStarted = false;

        cacheSyncTask = null;
        cacheSnapshot = null;

        seekBar = null;
        currentTimeView = null;
        trackTitleView = null;

        canSetRingtone = false;
        canSetNotification = false;
        canSetAlarm = false;
        shareEnabled = false;
        shareMenuEnabled = false;

        blinkVisible = false;

        toast = null;

        localBroadcastManager = null;
        audioCacheReceiver = null;
        audioServiceReceiver = null;
        setRingtoneReceiver = null;
        playlistManagerReceiver = null;

    }

    /**
     * Build a pending intent used to play an episode
     *
     * @param context the context to use
     * @param playlist the playlist associated with the track to be played
     * @param trackId the ID of the track within the playlist
     * @param title the title
     * @param requestID the request code to use for the intent
     * @return the pending intent
     */

    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackId, String title, int requestID) {

        // Wraps buildPlayIntent in a service PendingIntent. With flags 0 the system hands back an
        // existing PendingIntent when one matches the same request code and intent (extras are not
        // compared), keeping its old extras; a different request code gives a separate one.
        return PendingIntent.getService(context, requestID, buildPlayIntent(context, playlist, trackId, title), 0);

    }

    /**
     * The PLAY intent names AudioService explicitly and carries the track index, player type 2,
     * the playlist id when there is a playlist, the manager's preference prefix and the title when
     * it is non-empty.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackId, String title) {

        Intent intent = new Intent("com.belrelia.audiobook.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", trackId);
        intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.belrelia.audiobook.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.belrelia.audiobook.extra.PLAYLIST_MANAGER_PREFIX",
                        Podcast_1586764623_df03d1b4fc_PlaylistManager.getPreferenceKeyPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.belrelia.audiobook.extra.TITLE", title);
        }
        // Adds a second PendingIntent that starts the manager's load of this podcast's saved
        // playlist file, with its request code taken from IdGenerator.next().
        Intent loadIntent = Podcast_1586764623_df03d1b4fc_PlaylistManager.buildLoadIntent(context, "Podcast_1586764623_df03d1b4fc_playlist.json");
        intent.putExtra("com.belrelia.audiobook.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, IdGenerator.next(), loadIntent, 0));

        return intent;

    }

    /**
     * Ignores negative indexes. The playlist goes into the manager's current-playlist slot before
     * launch, and the start is routed through AdLoader.showInterstitial with an ActivityLauncher
     * wrapping the intent. FLAG_ACTIVITY_CLEAR_TOP reuses an episode activity already in the task
     * and closes anything above it.
     */
    @Override
    public void openEpisode(int trackIndex) {

        if (trackIndex < 0)
            return;

        Intent intent = new Intent(this, Podcast_1586764623_df03d1b4fc_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);
        Podcast_1586764623_df03d1b4fc_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));

    }

    /**
     * Registered in onStart for the two SetRingtoneService actions it compares against.
     */
    @SuppressWarnings("WeakerAccess")
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.belrelia.audiobook.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.belrelia.audiobook.SetRingtoneService.ERROR".equals(action)) {
            }

        }

    }

    /**
     * Handles the manager's load, expand, save and error broadcasts. The first two swap in the
     * manager's current playlist and keep the player pointed at it.
     */
    @SuppressWarnings("WeakerAccess")
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.belrelia.audiobook.Podcast_1586764623_df03d1b4fc.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true when the service has no
                // playlist or holds the same playlist as the one shown. If it were computed after
                // the swap, the check would be made against the new list.
                boolean isPlaylistPlaying = (audioService != null &&
                                             (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // Repeat is forced back to OFF, while shuffle is carried over; getShuffleMode
                // reads the old playlist because the field has not been replaced yet.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // A null result from the manager leaves the screen and the service unchanged.
                Playlist savedPlaylist = Podcast_1586764623_df03d1b4fc_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order matters: syncServicePlaylist copies the service's current index and
                    // state into the new list before the view redraws it, and savePlaylist then
                    // writes the adjusted list back through the manager.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (isPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                    }
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.belrelia.audiobook.Podcast_1586764623_df03d1b4fc.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved copy available, the list is rebuilt from the track resources;
                // expandPlaylist also starts the refresh progress, which the EXPANDED branch
                // stops.
                expandPlaylist();
            }
            else if ("com.belrelia.audiobook.Podcast_1586764623_df03d1b4fc.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED but without an explicit save, because
                // expandPlaylist already asks the manager to save after expanding; it also ends
                // the refresh progress.
                boolean isPlaylistPlaying = (audioService != null &&
                                             (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist savedPlaylist = Podcast_1586764623_df03d1b4fc_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (isPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshProgress();
            }
            else if ("com.belrelia.audiobook.Podcast_1586764623_df03d1b4fc.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.belrelia.audiobook.Podcast_1586764623_df03d1b4fc.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is an enum name; PlaylistStatus.valueOf throws
                // IllegalArgumentException for a name that is not a constant. Only ERROR_EXPANDING
                // gets handling here: it stops the refresh spinner.
                String status = intent.getStringExtra("com.belrelia.audiobook.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }

        }

    }

    /*
     * Hand a newly loaded playlist to the player, keeping its current track where possible, and
     * set the seek bar to the track's length
     */

    private void syncServicePlaylist(Playlist newPlaylist) {

        // Does nothing without a service or a new list. When the service has no playlist, the new
        // one is handed over directly and no index or state is copied.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Compared with the playlist field, which callers have already set to newPlaylist.
                // When the service holds an equal list, index matching is skipped and only state
                // and duration are copied.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service playing a different playlist keeps it; the method returns before
                    // setPlaylist, so the new list is not pushed.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when its item matches the item actually
                    // playing. Example: index 4, but the playing item now sits at 6 in the
                    // reloaded list, so indexOf gives 6, with a URI lookup if the item match
                    // fails.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new list's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.state = audioService.getState();
                if (seekBar != null) {
                    // Negative durations, such as before a track is prepared, are clamped so the
                    // seek bar's max is at least 0.
                    seekBar.setMax(Math.max(audioService.getDuration(), 0));
                }
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }

    }

    /**
     * Build a status message describing an audio item
     *
     * @param item the audio item
     * @return a status message describing the item
     */

    @SuppressWarnings("WeakerAccess")
    private String describeItem(AudioItem item) {

        String desc = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String date = item.date;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasDate = (date != null && date.length() > 0);
                if (hasArtist || hasAlbum || hasDate) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasDate) {
                            // The stored date text is parsed by DateParser and formatted as a date
                            // with abbreviated names; the same formatting is used in all three
                            // date branches.
                            title += ", " + DateUtils.formatDateTime(this,
                                    DateParser.parse(date).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasDate) {
                            title += ", " + DateUtils.formatDateTime(this,
                                    DateParser.parse(date).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasDate) {
                        title += DateUtils.formatDateTime(this,
                                DateParser.parse(date).getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }
                if (title.length() > 0) {
                    desc = title + " ";
                }
                desc += item.uri;
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    desc = item.uri;
                }
            }
        }

        // An item that is null yields the listening_to text with an empty description.
        return getString(R.string.listening_to, desc);

    }

    /*
     * Fill in the track info fields and show the track info dialog
     */

    void clearTrackInfoTask() {
        // The three helpers below reset the fetch state that prepareTrackInfo must clear before
        // the dialog is shown.
        trackInfoTask = null;
    }

    void clearTrackInfoItem() {
        trackInfoItem = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Clears the task and item first so the progress dialog's cancel listener no longer acts on a
     * finished fetch. The UI work is posted to the handler so it runs on the main thread whichever
     * thread the fetch callback uses.
     */
    void prepareTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {

        clearTrackInfoTask();
        clearTrackInfoItem();

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {

                    // Removing dialog 3 drops the cached progress dialog, so the next
                    // showDialog(3) builds it again and onPrepareDialog starts a new fetch.
                    Podcast_1586764623_df03d1b4fc.this.removeDialog(3);

                    String separator = System.getProperty("line.separator");
                    // TrackInfo2.empty() is compared by reference as the "no metadata" marker.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        // A non-empty song title from the stream metadata is added below the item
                        // title after two line separators.
                        trackInfoTitle = (trackInfo.getSongTitle().length() > 0)
                                         ? (item.title + separator + separator + trackInfo.getSongTitle())
                                         : item.title;
                        // Joins five lines with the line separator: online or offline (status not
                        // 0 means online), current and unique listeners, peak listeners, maximum
                        // listeners and bitrate.
                        trackInfoShoutcast = (getString((trackInfo.status != 0)
                                                        ? R.string.metadata_status_online
                                                        : R.string.metadata_status_offline) + separator) +
                                             (getString(R.string.metadata_current_listeners,
                                                        trackInfo.currentListeners,
                                                        trackInfo.uniqueListeners) + separator) +
                                             (getString(R.string.metadata_peak_listeners,
                                                        trackInfo.peakListeners) + separator) +
                                             (getString(R.string.metadata_max_listeners,
                                                        trackInfo.maxListeners) + separator) +
                                             getString(R.string.metadata_bitrate,
                                                       trackInfo.bitrate);
                    }
                    else {
                        // Without metadata only the item title is shown, and the empty stream text
                        // hides the stream section.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always cleared here, so onPrepareDialog hides
                    // those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    resetTrackInfoScroll();

                    // Set before showDialog so onPrepareDialog, which runs on each show, fills the
                    // view instead of skipping it.
                    showingTrackInfo = true;
                    Podcast_1586764623_df03d1b4fc.this.showDialog(2);
                    isNewBadHtml(item.uri);
                }

            });
        }

    }

    /*
     * Change the repeat mode, remember it and optionally show a message
     */

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        // Applies the mode to the player and the list. The name is written under REPEAT_MODE with
        // commit, which writes synchronously, and a toast is shown only for a non-empty message.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences sp = getSharedPreferences("com.belrelia.audiobook.SoundBoardActivity", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString("REPEAT_MODE", repeatMode.name());
                spe.commit();
            }
        }
        if (message != null && message.length() > 0) {
            // Created once with empty text and then reused, so repeated taps update one toast.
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
     * Like setRepeatMode but without saving the mode to preferences.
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

    /*
     * Show permission request rationale
     */

    private void showPermissionDialog(String messageText,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {

        // Both buttons share clickListener, which tells them apart by the which argument; back or
        // a touch outside goes to cancelListener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(messageText)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();


    }

    /*
     * Whether the URI differs from the last one that returned bad HTML
     */

    private boolean isNewBadHtml(String uri) {

        // True for a non-null URI that differs from lastBadHtml; a null URI gives false. Example:
        // lastBadHtml null and uri "a" gives true.
        return (uri !=null && !uri.equals(lastBadHtml));

    }

    private boolean canWriteSettings() {

        // The write-settings grant only exists from Android M on; older versions are treated as
        // granted.
        return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true);

    }

    /**
     * Stores the request code and track index, then explains why the permission is needed. OK
     * opens the system write-settings screen for this package with request code 50, which
     * onActivityResult checks; any other button or a cancel clears both pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int requestType) {

        permissionRequestCode = requestCode;
        pendingRingtoneType = requestType;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                             new DialogInterface.OnClickListener() {

                                 @Override
                                 public void onClick(DialogInterface dialog, int which) {

                                     switch (which) {

                                         case DialogInterface.BUTTON_POSITIVE: {
                                             Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                             writeSettingsIntent.setData(Uri.parse("package:com.belrelia.audiobook"));
                                             startActivityForResult(writeSettingsIntent, 50);
                                             break;
                                         }

                                         case DialogInterface.BUTTON_NEGATIVE:
                                         default: {
                                             permissionRequestCode = -1;
                                             pendingRingtoneType = -1;
                                             break;
                                         }

                                     }

                                 }

                             },
                             new DialogInterface.OnCancelListener() {

                                 @Override
                                 public void onCancel(DialogInterface dialog) {

                                     permissionRequestCode = -1;
                                     pendingRingtoneType = -1;

                                 }

                             });

    }

    /**
     * Stores the code and track index, then checks storage permission. If it is missing, the
     * request is made either after a rationale dialog or directly, and the answer arrives in
     * onRequestPermissionsResult. If it is granted, the ringtone is set at once. Example: code 2
     * and track 5 with permission granted calls setAsRingtone(5, TYPE_NOTIFICATION).
     */
    private void ensureStoragePermission(int requestCode, int requestType) {

        permissionRequestCode = requestCode;
        pendingRingtoneType = requestType;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                                     new DialogInterface.OnClickListener() {

                                         @Override
                                         public void onClick(DialogInterface dialog, int which) {

                                             switch (which) {

                                                 case DialogInterface.BUTTON_POSITIVE: {
                                                     // Uses the stored code, which equals requestCode
                                                     // because it was set on entry, so
                                                     // onRequestPermissionsResult can tell which sound
                                                     // type was asked for.
                                                     ActivityCompat.requestPermissions(Podcast_1586764623_df03d1b4fc.this,
                                                                                       new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                                       permissionRequestCode);
                                                     break;
                                                 }

                                                 case DialogInterface.BUTTON_NEGATIVE:
                                                 default: {
                                                     permissionRequestCode = -1;
                                                     pendingRingtoneType = -1;
                                                     break;
                                                 }

                                             }

                                         }
                                     },
                                     new DialogInterface.OnCancelListener() {

                                         @Override
                                         public void onCancel(DialogInterface dialog) {

                                             permissionRequestCode = -1;
                                             pendingRingtoneType = -1;

                                         }
                                     });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // Codes 1, 2 and 3 map to ringtone, notification and alarm; any other code sets
            // nothing but still clears the pending values.
            switch (requestCode) {

                case 1: {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                    break;
                }

            }
            permissionRequestCode = -1;
            pendingRingtoneType = -1;
        }

    }

    /**
     * Also records the text in statusText so it survives recreation through the bundle.
     */
    private void setTrackTitle(String title) {

        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }

    }

    /*
     * Play an item from the list
     */

    private void playTrack(int position) {

        // The index is set on the list before the list is handed to the service, so the service
        // receives the chosen position.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // The item is read through the adapter rather than the playlist; with no item or no
        // service, only the list's current index changes.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", position);
            if (audioCacheService != null) {
                // A saved listening position of 0 or more from the cache service is sent as
                // SEEK_TO, so playback resumes where it stopped.
                int startPosition = audioCacheService.getProgress(item.uri);
                if (startPosition >= 0) {
                    intent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", startPosition);
                }
            }
            // The service is started and then bound with the same intent if not bound yet;
            // starting keeps it running after the activity unbinds.
            startService(intent);
            // Forces setTrackTitle to look up the title view again on its next call.
            trackTitleView = null;
            if (!audioServiceBound) {
                audioServiceStartRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }

    }

    /*
     * Set a playlist item as ringtone, notification or alarm sound
     */

    private void setAsRingtone(int trackIndex, int setAsType) {

        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast toast = Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(setAsType)),
                                Toast.LENGTH_LONG);
                        toast.show();
                    }
                    else if (!hasPhoneService() && setAsType == RingtoneManager.TYPE_RINGTONE) {
                        Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.belrelia.audiobook.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.belrelia.audiobook.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.belrelia.audiobook.SetRingtoneService.RINGTONE_TYPE", setAsType);
                        startService(intent);
                    }
                }
                else {
                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        }
        else {
            Toast toast = Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(setAsType)),
                    Toast.LENGTH_LONG);
            toast.show();
        }

    }

    /*
     * Get displayable name for ringtone type
     */

    private String getRingtoneTypeName(int type) {

        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException. setAsRingtone is only called here with those three constants.
        int id;
        switch (type) {

            case RingtoneManager.TYPE_RINGTONE: {
                id = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                id = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                id = R.string.alarm_sound;
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }

        }

        return getString(id);

    }

    private boolean hasPhoneService() {

        // A missing TelephonyManager is counted as having phone service; only PHONE_TYPE_NONE
        // counts as none.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

    }

    private static boolean isExternalStorageMounted() {

        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

    }

    private static String getAnalyticsEventName() {

        // Evaluates to "podcast_event".
        return "Podcast".toLowerCase() + "_event";

    }

    @Override
    protected String getActivityTitleForAnalytics() {

        return getString(R.string.Podcast_1586764623_df03d1b4fc_activity_title);

    }

    @Override
    protected String getActivityTypeForAnalytics() {

        return "Podcast";

    }

    @Override
    protected boolean isToolbarEnabled() {

        return true;

    }

    @Override
    protected boolean isDetailActivity() {

        return false;

    }

    @Override
    protected boolean getHandleCustomWindowColor() {

        return false;

    }

    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);

    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int statusBarColor) {

        // -1 means no color was found, so the previous toolbar color is kept.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
        }

    }

    /*
     * Set up the UI and load or build the playlist
     */

    @SuppressWarnings("ResourceType")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Sets up the list, restores dialog and menu state from the bundle, then chooses how to
        // get the playlist: load or expand through the manager, build directly from resources, or
        // wait for a manager job that is already running.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1586764623_df03d1b4fc_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppUtils.getAccentColor(this);
        }

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Each bundle key must match the one used in onSaveInstanceState, or the value comes
            // back null, false or 0.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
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
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        Intent intent = getIntent();
        // The autoplay index is only read on a fresh launch; on recreation the bundle is present,
        // so a rotation does not restart playback.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirstTrack = false;

        // Only when the manager has no load or expand in progress does this activity start a new
        // one; otherwise a broadcast from the running job will bring the playlist.
        if (!Podcast_1586764623_df03d1b4fc_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1586764623_df03d1b4fc_track_types, R.array.Podcast_1586764623_df03d1b4fc_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A maximum age of 0 is passed while the track info dialog is shown or being
                // fetched, and 86400000 ms (24 hours) otherwise.
                long maxAgeMillis = ((showingTrackInfo || gettingTrackInfo) ? 0L : 86400000L);
                loadPlaylist(maxAgeMillis);
            }
            else {
                // A non-expandable list is built synchronously from the four track arrays, so it
                // is on screen without a manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Podcast_1586764623_df03d1b4fc/podcast_playlist_47";
                Playlist.PlaylistExpander trackExpander = expander.fromResources(this,
                        R.array.Podcast_1586764623_df03d1b4fc_track_files,
                        R.array.Podcast_1586764623_df03d1b4fc_track_titles,
                        R.array.Podcast_1586764623_df03d1b4fc_track_descriptions,
                        R.array.Podcast_1586764623_df03d1b4fc_track_types);
                trackExpander.source = Playlist.PlaylistSource.MANUAL;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.detailActivityClassName = "com.belrelia.audiobook.Podcast_1586764623_df03d1b4fc_Episode";
                playlist = trackExpander.build();
                refreshPlaylistView();
            }
        }
        else {
            // On recreation the expandable flag was already restored from the bundle, so it is
            // only computed for a fresh launch.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1586764623_df03d1b4fc_track_types, R.array.Podcast_1586764623_df03d1b4fc_track_files);
                needRefreshAction = playlistExpandable;
            }
            // While expanding, the spinner is requested now; if the menu does not exist yet,
            // startRefreshProgress sets the flag that onCreateOptionsMenu acts on.
            if (Podcast_1586764623_df03d1b4fc_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Makes the hardware volume keys control music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Records the rotation at creation; nothing in this method depends on it.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        return;

    }

    /*
     * Bind to the services and register the broadcast receivers
     */

    @Override
    public void onStart() {

        // Re-binds services and re-registers receivers that onStop released. The seek bar is
        // looked up each time because onStop nulls it.
        super.onStart();
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        streamType = PodcastPreferences.getPlayerType(this);

        // Binding with BIND_AUTO_CREATE creates the player service if needed; the START action and
        // player type 2 go with the bind intent.
        if (!audioServiceBound && !audioServiceStartRequested) {
            audioServiceStartRequested = true;
            Intent intent = new Intent("com.belrelia.audiobook.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started and then bound, so it keeps running after unbinding;
        // BIND_IMPORTANT asks the system to treat it with the activity's priority.
        if (!cacheServiceBound && !cacheServiceStarted) {
            cacheServiceStarted = true;
            Intent intent = new Intent("com.belrelia.audiobook.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.mergeAndDelete("audio_cache.dat");
            audioCacheService.selectCache("Podcast_1586764623_df03d1b4fc_cache.dat");
        }

        // Seven cache actions are routed to AudioCacheServiceReceiver; each action added here must
        // also be matched in its onReceive to have an effect.
        if (audioCacheReceiver == null) {
            IntentFilter audioCacheFilter = new IntentFilter("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED");
            audioCacheFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.DELETED");
            audioCacheFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.LOADED");
            audioCacheFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.CANCELLED");
            audioCacheFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.ERROR");
            audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, audioCacheFilter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.belrelia.audiobook.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.belrelia.audiobook.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.belrelia.audiobook.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.belrelia.audiobook.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.belrelia.audiobook.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.belrelia.audiobook.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        // The manager's action names include this activity's class name, so only this podcast's
        // manager broadcasts are received.
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.belrelia.audiobook.Podcast_1586764623_df03d1b4fc.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.belrelia.audiobook.Podcast_1586764623_df03d1b4fc.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.belrelia.audiobook.Podcast_1586764623_df03d1b4fc.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.belrelia.audiobook.Podcast_1586764623_df03d1b4fc.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.belrelia.audiobook.Podcast_1586764623_df03d1b4fc.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        return;

    }

    @SuppressWarnings("ResourceType")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuEnabled) {

            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        }
        else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem must be set before startRefreshProgress, which otherwise only sets the
        // flag again.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to the base class's three-argument overload with the same inflater and menu.
        return super.onCreateOptionsMenu(inflater, menu, true);

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // "Go to current track" is visible only when the service plays this playlist and the list
        // has a current index.
        MenuItem currentTrackItem = menu.findItem(R.id.goto_current_track);
        if (currentTrackItem != null) {
            boolean isPlayingFromPlaylist = false;
            boolean havePlaylistAndService = (playlist != null && audioService != null);
            boolean inPlaylist = false;
            int currentTrackIndex = -1;
            if (havePlaylistAndService) {
                isPlayingFromPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                currentTrackIndex = playlist.getCurrentIndex();
                inPlaylist = (isPlayingFromPlaylist && currentTrackIndex != -1);
            }
            currentTrackItem.setVisible(inPlaylist);
        }

        return super.onPrepareOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Unhandled ids, including repeat entries chosen while there is no playlist, fall through
        // to the base class.
        boolean handled = false;
        switch (item.getItemId()) {

            case R.id.preferences: {
                Intent prefsActivity = new Intent(this, PodcastPreferences.class);
                startActivity(prefsActivity);
                handled = true;
                break;
            }

            case R.id.share: {
                String trackDesc = "";
                // An active service gives the now-playing text, unless it equals the no_track
                // string, followed by the playing URI; otherwise the list's current item is
                // described. The app name is used when both give nothing.
                if (audioService != null && audioService.isActive()) {
                    String serviceTrackName = audioService.getNowPlayingText();
                    if (serviceTrackName != null && serviceTrackName.length() > 0 && !serviceTrackName.equals(getString(R.string.no_track))) {
                        trackDesc = getString(R.string.listening_to, serviceTrackName);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null) {
                        if (trackDesc.length() > 0) {
                            trackDesc += " ";
                        }
                        trackDesc += currentTrack.uri;
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem playlistItem = playlist.getCurrentItem();
                        trackDesc = describeItem(playlistItem);
                    }
                }
                if (trackDesc.length() == 0) {
                    trackDesc = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                }
                final String shareText = trackDesc;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }

            // Opens the episode for the playing track directly with startActivity, without the
            // interstitial that openEpisode goes through.
            case R.id.goto_current_track: {
                boolean haveCurrentTrack = false;
                if (playlist != null && audioService != null) {
                    boolean isPlayingFromPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrackIndex = playlist.getCurrentIndex();
                    haveCurrentTrack = (isPlayingFromPlaylist && currentTrackIndex != -1);
                    if (haveCurrentTrack) {
                        Intent intent = new Intent(this, Podcast_1586764623_df03d1b4fc_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrackIndex);
                        Podcast_1586764623_df03d1b4fc_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    }
                }
                if (!haveCurrentTrack) {
                    Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                    toast.show();
                }
                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                handled = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                handled = true;
                break;
            }

            // The scroll position is saved before expanding so refreshPlaylistView can return the
            // list to it afterwards.
            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

        }

        return (handled || super.onOptionsItemSelected(item));

    }

    private void startRefreshProgress() {

        // Expanding the item's action view shows progress; without the item the request is kept in
        // startProgressWhenReady until the menu is built.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }

    }

    private void stopRefreshProgress() {

        // The flag is cleared even without a menu item, so a later onCreateOptionsMenu does not
        // start a spinner for work that already ended.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;

    }

    /*
     * Persist the playlist
     */

    @SuppressWarnings("ConstantConditions")
    private void savePlaylist() {

        // The list itself goes to the manager through its static current-playlist slot, not the
        // intent, so setCurrentPlaylist must run before startService. The intent carries only the
        // file name.
        Intent intent = new Intent("com.belrelia.audiobook.Podcast_1586764623_df03d1b4fc.PlaylistManager.action.SAVE", null, this, Podcast_1586764623_df03d1b4fc_PlaylistManager.class);
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", "Podcast_1586764623_df03d1b4fc_playlist.json");
        Podcast_1586764623_df03d1b4fc_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);

    }

    @SuppressWarnings("ConstantConditions")
    private void loadPlaylist(long maxAgeMillis) {

        // Asks the manager to load the saved playlist file with the given maximum age;
        // PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED answers.
        Intent intent = new Intent("com.belrelia.audiobook.Podcast_1586764623_df03d1b4fc.PlaylistManager.action.LOAD", null, this, Podcast_1586764623_df03d1b4fc_PlaylistManager.class);
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", "Podcast_1586764623_df03d1b4fc_playlist.json");
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);

    }

    /*
     * Expand the playlist based on the track array resources
     */

    @SuppressWarnings("ConstantConditions")
    private void expandPlaylist() {

        // A playlist with the podcast's name, MANUAL source, current shuffle, repeat OFF and the
        // episode class is placed in the manager's slot. The intent carries the four resource
        // array ids, the file name and save-after-expanding, and the application context is used
        // for the start.
        Intent intent = new Intent("com.belrelia.audiobook.Podcast_1586764623_df03d1b4fc.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1586764623_df03d1b4fc_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Podcast_1586764623_df03d1b4fc/podcast_playlist_47";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName = "com.belrelia.audiobook.Podcast_1586764623_df03d1b4fc_Episode";
        Podcast_1586764623_df03d1b4fc_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1586764623_df03d1b4fc_track_files);
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1586764623_df03d1b4fc_track_titles);
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1586764623_df03d1b4fc_track_descriptions);
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1586764623_df03d1b4fc_track_types);
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", "Podcast_1586764623_df03d1b4fc_playlist.json");
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until an EXPANDED broadcast, or an ERROR with ERROR_EXPANDING status,
        // stops it.
        startRefreshProgress();

    }

    private Playlist.ShuffleMode getShuffleMode() {

        // Uses the first available source: the shown playlist, then the service, then SEQUENTIAL.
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

    private void refreshPlaylistView() {

        // Nothing happens before onCreate has found the RecyclerView.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The adapter is created once, with this activity passed for its three listener
            // parameters; later calls only swap its playlist and, when bound, its cache service.
            recyclerView.setAdapter(new PlaylistAdapter(this,
                                                         this,
                                                         this,
                                                         playlist,
                                                         audioCacheService,
                                                         R.layout.podcast_list_row_podcast_1586764623_df03d1b4fc));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCache(audioCacheService);
                }
            }
        }

        // Scrolls back to the row saved by saveListState, or row 0 when nothing was saved.
        restoreListScroll();

        if (playlist != null && audioService != null) {
            // A requested track plays only if the player is stopped, or paused on another
            // playlist; the request is consumed either way. Example: autoPlayTrack 3 while this
            // list is paused leaves playback alone and resets the request to -1.
            if (autoPlayTrack >= 0) {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) ||
                    (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayFirstTrack) {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) ||
                    (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(0);
                }
            }
            else {
                // Without an autoplay request the method ends here, leaving autoPlayFirstTrack
                // untouched.
                return;
            }
            autoPlayFirstTrack = false;
        }

    }

    private void saveListState() {

        if (layoutManager != null) {
            // NO_POSITION, for example an empty list, is stored as row 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            // getPreferences returns this activity's own private preference file, so the keys
            // cannot clash with other screens.
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor spe = sp.edit();
                if (spe != null) {
                    spe.putInt("listIndex", index);
                    if (playlist != null) {
                        // Saves state.name(), so state must not be null when a
                        // playlist is present.
                        spe.putString("playerState", playlist.state.name());
                        spe.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    spe.commit();
                }
            }
        }

    }

    private void restoreListScroll() {

        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            // Row 0 is the default when no index has been saved yet.
            int listIndex = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

    }

    private boolean isPlayingThisPlaylist() {

        // True only when the service exists and holds the same playlist as the one shown.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));

    }

    @Override
    public void buildContextMenu(ContextMenu menu, int trackIndex) {

        // Each entry's group id names the action and its item id carries the track index;
        // onContextItemSelected decodes both. An invalid index or a missing playlist gives an
        // empty menu.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Without a bound cache service, only track info and share are offered.
            if (audioCacheService != null) {
                // First branch: remote items not yet downloaded, which offer download, cancel and
                // stream actions; the else branch covers local or downloaded items.
                if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isDownloaded(item.uri)) {
                    String audioUri;
                    if (showDownloadOptions) {
                        boolean canDownload = false;
                        audioUri = item.uri;
                        if (audioCacheService != null) {
                            CacheItem.CacheStatus status = audioCacheService.getStatus(audioUri);
                            // Download is offered unless the item is already QUEUED, DOWNLOADING,
                            // DOWNLOADED or PLAYING.
                            canDownload = ((status == CacheItem.CacheStatus.QUEUED) ||
                                           (status == CacheItem.CacheStatus.DOWNLOADING) ||
                                           (status == CacheItem.CacheStatus.DOWNLOADED) ||
                                           (status == CacheItem.CacheStatus.PLAYING))
                                           ? false
                                           : true;
                        }
                        if (canDownload) {
                            // "Download and play" is also left out while the item is STREAMING,
                            // but plain download stays available.
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                        }
                    }
                    audioUri = item.uri;
                    boolean downloading = false;
                    if (audioCacheService != null) {
                        downloading = (audioCacheService.getStatus(audioUri) == CacheItem.CacheStatus.DOWNLOADING);
                    }
                    if (downloading) {
                        menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                    }
                    audioUri = item.uri;
                    boolean canStream = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheStatus status = audioCacheService.getStatus(audioUri);
                        // Stream is offered unless the item is already STREAMING, DOWNLOADING,
                        // DOWNLOADED or PLAYING.
                        canStream = ((status == CacheItem.CacheStatus.STREAMING) ||
                                     (status == CacheItem.CacheStatus.DOWNLOADING) ||
                                     (status == CacheItem.CacheStatus.DOWNLOADED) ||
                                     (status == CacheItem.CacheStatus.PLAYING))
                                     ? false
                                     : true;
                    }
                    if (canStream) {
                        menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
                    }
                    boolean isPlayingFromPlaylist = false;
                    boolean havePlaylistAndService = (playlist != null && audioService != null);
                    boolean isSelectedTrack = false;
                    if (havePlaylistAndService) {
                        isPlayingFromPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isPlayingFromPlaylist) {
                            isSelectedTrack = playlist.isCurrentIndex(trackIndex);
                        }
                    }
                    // isSelectedTrack is only true when the service is non-null, so dereferencing
                    // it here is guarded.
                    if (isSelectedTrack && audioService.isPlaying()) {
                        menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop and rewind are offered for the selected track while it plays or is
                    // paused; rewind needs a position above 0. For other tracks, rewind depends on
                    // the saved cache progress.
                    if (isSelectedTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else {
                        if (audioCacheService.getProgress(item.uri) > 0) {
                            menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                }
                else {
                    boolean isPlayingFromPlaylist = false;
                    boolean havePlaylistAndService = (playlist != null && audioService != null);
                    boolean isSelectedTrack = false;
                    if (havePlaylistAndService) {
                        isPlayingFromPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isPlayingFromPlaylist) {
                            isSelectedTrack = playlist.isCurrentIndex(trackIndex);
                        }
                    }
                    // This branch uses the list's recorded playback state, copied from the service
                    // by syncServicePlaylist, rather than asking the service.
                    AudioService.PlaybackState playbackState = playlist.state;
                    // Play is offered unless this is the selected track and the list's state is
                    // Playing.
                    if (!isSelectedTrack || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
                    }
                    if (isSelectedTrack) {
                        // Pause is offered for Playing and Preparing; stop for any state but
                        // Stopped.
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else {
                        if (audioCacheService.getProgress(item.uri) > 0) {
                            menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    // Delete is only offered when the cache holds a downloaded file for the item.
                    if (item != null && audioCacheService.isDownloaded(item.uri)) {
                        menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id is the track index set by buildContextMenu; -1 marks entries from other
        // menus, which go to the base class.
        int selectedTrackIndex = item.getItemId();
        if (selectedTrackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {

            // Group 15 (play) and group 14 (stream) both start the track through playTrack.
            case 15: {
                playTrack(selectedTrackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case 14: {
                playTrack(selectedTrackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Pause acts only on the current track of the playlist the service is playing; choices
            // for other tracks are ignored.
            case 16: {
                boolean isPlayingFromPlaylist = false;
                if (audioService != null && playlist != null) {
                    isPlayingFromPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isPlayingFromPlaylist && playlist.isCurrentIndex(selectedTrackIndex)) {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            case 17: {
                boolean isPlayingFromPlaylist = false;
                if (audioService != null && playlist != null) {
                    isPlayingFromPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isPlayingFromPlaylist && playlist.isCurrentIndex(selectedTrackIndex)) {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            // Rewind seeks the service to 0 only for the playing track, but clears the saved cache
            // progress for any track, so the next play starts from the beginning. The list is
            // redrawn when anything changed.
            case 18: {
                boolean changed = false;
                boolean haveCurrentTrackService = (audioService != null && playlist != null);
                if (haveCurrentTrackService) {
                    boolean isPlayingFromPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isPlayingFromPlaylist && playlist.isCurrentIndex(selectedTrackIndex)) {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(selectedTrackIndex), 0);
                        }
                        changed = true;
                    }
                    else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(selectedTrackIndex), 0);
                            changed = true;
                        }
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Downloads without autoplay, and only for remote, non-live items. A bound service is
            // called directly; otherwise an intent starts the cache service with the same request.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selectedTrackIndex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false);
                        }
                        else {
                            Intent intent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(selectedTrackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            // Download then play: a play PendingIntent for this track and list goes along with the
            // download, so playback can start when the download ends.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selectedTrackIndex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        int requestID = IdGenerator.next();
                        PendingIntent playIntent = buildPlayPendingIntent(this, playlist, selectedTrackIndex, audioItem.title, requestID);
                        if (playIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, playIntent);
                            }
                            else {
                                Intent intent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", true);
                                intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                }
                break;
            }

            // Deletes the cached file, directly through the bound service or through a DELETE
            // intent.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selectedTrackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.belrelia.audiobook.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            // Shares the item description, with the app name as a fallback when the description is
            // empty; errors are reported by toast and no share sheet opens.
            case 4: {
                if (shareEnabled) {
                    String trackDesc = "";
                    boolean haveAudioItem = false;
                    Intent intent = null;
                    if (playlist  != null) {
                        AudioItem audioItem = playlist.getItem(selectedTrackIndex);
                        if (audioItem != null) {
                            haveAudioItem = true;
                            trackDesc = describeItem(audioItem);
                        }
                        else {
                            String errorMessage = getString(R.string.error_could_not_get_selected_item);
                            Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                    else {
                        String errorMessage = getString(R.string.error_no_playlist);
                        Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    if (haveAudioItem) {
                        if (trackDesc.length() == 0) {
                            trackDesc = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                        }
                        final String shareText = trackDesc;
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }

            // Storing the item before showDialog(3) matters: onPrepareDialog reads it to pick the
            // fetch method.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selectedTrackIndex);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }

            // Ringtone, notification and alarm follow the same path: the capability flag, then the
            // write-settings grant on Android M and later, then storage permission, then
            // setAsRingtone.
            case 1: {
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, selectedTrackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(1, selectedTrackIndex);
                    }
                }
                break;
            }

            case 2: {
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, selectedTrackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(2, selectedTrackIndex);
                    }
                }
                break;
            }

            case 3: {
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, selectedTrackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(3, selectedTrackIndex);
                    }
                }
                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }

        }

        return true;

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request 50 is the write-settings screen opened by requestWriteSettingsPermission. If the
        // grant now holds, the stored code and track continue to the storage step; otherwise both
        // pending values are dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingRingtoneType != -1) {
                    ensureStoragePermission(permissionRequestCode, pendingRingtoneType);
                }
            }
            else {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    @SuppressWarnings("ResourceType")
    public void onRequestPermissionsResult(int requestCode, final String permissions[], int grantResults[]) {

        // The request code is the sound type from ensureStoragePermission. Empty result arrays,
        // which the platform gives when the request is interrupted, count as a denial.
        switch (requestCode) {

            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }

        }
        // Pending values are cleared for every request code, including ones passed to the base
        // class.
        permissionRequestCode = -1;
        pendingRingtoneType = -1;

    }

    @Override
    public void onStop() {

        // Saves the playlist, releases services and receivers, and drops view references; onStart
        // restores them all.
        super.onStop();

        // Saves only expandable playlists, and only when the manager is not already saving or
        // expanding.
        if (playlistExpandable) {
            if (!Podcast_1586764623_df03d1b4fc_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioServiceBound) {
            this.unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceStartRequested = false;
        }
        // The adapter drops its cache reference before audioCacheService is nulled below, so rows
        // do not keep using an unbound service.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheSnapshot)null);
        }
        // Asks for the cache to be written before the binding is released.
        AudioCacheService.requestSave(this, audioCacheService);
        if (cacheServiceBound) {
            this.unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;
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
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The views are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();

    }

    @Override
    protected boolean isParentReachable() {

        // Uses the shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");

    }

    @Override
    public String[] getParentClassNamesArray() {

        return getResources().getStringArray(R.array.activity_000_classes);

    }

    @Override
    protected void onUserLeaveHint () {

    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();

    }

    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    }

    @Override
    public void onPause() {

        super.onPause();
        // The list position is saved on each pause, so a later restoreListScroll returns to it.
        saveListState();
        configurationRetained = false;

    }

    @Override
    public void onResume() {

        super.onResume();

    }

    @Override
    public void onDestroy() {

        // The fetch is cancelled so its result does not arrive after the activity is gone.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Marks that this instance is being replaced by a configuration change; onPause resets the
        // flag.
        configurationRetained = true;
        return super.onRetainCustomNonConfigurationInstance();

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // Writes the same keys that onCreate reads. The scroll offset is refreshed from the live
        // dialog view only while the dialog is shown.
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    protected void onRestart() {

        super.onRestart();
        // Only expandable playlists are refreshed: EXPANDED status starts a new expand, and SAVED
        // status loads the file with a 24-hour maximum age.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus playlistStatus = Podcast_1586764623_df03d1b4fc_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else {
                if (playlistStatus == PlaylistStatus.SAVED) {
                    long maxAgeMillis = 86400000L;
                    loadPlaylist(maxAgeMillis);
                }
            }
        }

    }

    @Override
    @SuppressWarnings("ResourceType")
    public void onClick(View v) {

        if (v == null) {
            return;
        }

        // Transport buttons and the shuffle and repeat indicators are told apart by view id.
        final int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Plays the list's current index, or 0 when there is no playlist, after handing
                // the list to the service.
                intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // When the service plays this list, previous goes to the service; otherwise only the
            // list's cursor moves back and the rows are redrawn.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        }
        else if (id == R.id.next) {
            // Next follows the same rule; a MANUAL advance is recorded when the cursor moves
            // locally.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and shows a matching toast.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            String toastMessage = null;
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                toastMessage = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(shuffleMode, toastMessage);
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                toastMessage = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(shuffleMode, toastMessage);
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Example: ONE_TRACK becomes
            // ALL_TRACKS with the "repeating all songs" toast. With no playlist the cycle starts
            // from OFF.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {

                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }

                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }

                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }

                default: {
                    break;
                }

            }
        }

        return;

    }

    @Override
    protected Dialog onCreateDialog(int dialogID) {

        // These are managed dialogs: onCreateDialog runs once per id until removeDialog, and
        // onPrepareDialog runs on every showDialog.
        Dialog dialog = null;
        switch (dialogID) {

            case 2: {
                // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
                // reach it later.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                                    .setView(trackInfoView)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            // Clearing the flag on OK or cancel stops
                                            // onSaveInstanceState from reading the scroll offset
                                            // and stops onCreate from forcing a fresh load.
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

            case 3: {
                // Indeterminate spinner shown while an info fetch runs; cancelling it stops the
                // fetch.
                dialog = new ProgressDialog(this);
                ProgressDialog progressDialog = (ProgressDialog)dialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        // Only acts while a fetch is running; removing the dialog makes the next
                        // showDialog(3) build it again and start a new fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            Podcast_1586764623_df03d1b4fc.this.removeDialog(3);
                        }

                    }

                });
                break;
            }

            default: {
                dialog = super.onCreateDialog(dialogID);
                break;
            }

        }

        return dialog;

    }

    @Override
    protected void onPrepareDialog(int dialogID, Dialog dialog) {

        super.onPrepareDialog(dialogID, dialog);

        switch (dialogID) {

            case 2: {
                // Each section's heading, line and text are shown or hidden together depending on
                // whether its field has text; the title falls back to the track_has_no_title
                // string.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null){
                        titleView.setText(((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title)));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    View shoutCastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutCastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutCastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutCastHeading != null) {
                            shoutCastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutCastLine != null) {
                            shoutCastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutCastView != null) {
                            shoutCastView.setText(trackInfoShoutcast);
                            shoutCastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutCastHeading != null) {
                            shoutCastHeading.setVisibility(View.GONE);
                        }
                        if (shoutCastLine != null) {
                            shoutCastLine.setVisibility(View.GONE);
                        }
                        if (shoutCastView != null) {
                            shoutCastView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting the scroll delays it until after the new text has been
                                // laid out; scrolling before that would be limited by the old
                                // content height.
                                scrollView.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }

                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case 3: {
                // Picks the fetch by item type: remote metadata for live streams, asset metadata
                // for bundled files, stream metadata for other URIs. Every path ends in
                // prepareTrackInfo or a posted runnable.
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // A live stream whose URI equals lastBadHtml skips the fetch and shows the
                        // dialog at once with no stream metadata.
                        if (isNewBadHtml(audioItem.uri)) {
                            trackInfoItem = audioItem;
                            String m3uUrl = audioItem.uri;
                            // The task receives a callback object built from this activity and the
                            // item, and runs with the stream URI as its only argument.
                            RemoteInfoTask remoteTask = new RemoteInfoTask(new Podcast_1586764623_df03d1b4fc$15(this, audioItem));
                            trackInfoTask = remoteTask;
                            remoteTask.execute(m3uUrl);
                        }
                        else {
                            prepareTrackInfo(audioItem, TrackInfo2.empty());
                        }
                    }
                    else {
                        trackInfoItem = audioItem;
                        TrackInfoCallback listener = new Podcast_1586764623_df03d1b4fc$16(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            String assetPath = audioItem.uri;
                            // Asset URIs are relative to the playlist folder when one is set.
                            // Example: folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3".
                            String audioFolder = playlist != null ? playlist.folder : null;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                assetPath = audioFolder + "/" + assetPath;
                            }
                            try {
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                assetTask.execute(afd);
                            }
                            catch (IOException err) {
                                err.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Podcast_1586764623_df03d1b4fc$17(this, audioItem));
                                }
                            }
                        }
                        else {
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            trackInfoTask = streamTask;
                            String streamUrl = audioItem.uri;
                            streamTask.execute(streamUrl);
                        }
                    }
                }
                else {
                    // With no item to fetch, a runnable built from this activity is posted to the
                    // handler.
                    if (handler != null) {
                        handler.post(new Podcast_1586764623_df03d1b4fc$18(this));
                    }
                }
                break;
            }

        }

    }

    /*
     * Sync the cache states of the playlist items with storage and the player
     */

    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        public CacheSyncTask() {}

        /**
         * Runs off the main thread and reads the activity's fields directly. Per item it corrects
         * the downloaded flag against the file on disk, starts queued downloads and sets the
         * status of the playing track. The result is true when any cache entry changed.
         */
        @Override
        protected Boolean doInBackground(Void... params) {

            boolean updated = false;
            // Copied into a local because onStop nulls the field; the loop keeps one reference
            // throughout.
            final AudioCacheService audioCacheService = Podcast_1586764623_df03d1b4fc.this.audioCacheService;
            if (playlist != null && audioCacheService != null) {
                // When external storage is unavailable, no file can be found, so every downloaded
                // item is treated as missing.
                boolean isExternalStorage = StorageChecker.isExternalStorageAvailable();
                boolean canDownload = StorageChecker.isDownloadAllowed();
                if (audioService != null) {
                    boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is used as the
                    // comparison item, and sameTrack only matters together with
                    // isPlayingThisPlaylist.
                    AudioItem serviceItem = (isPlayingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty());
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Cancellation is checked once per item, so onStop's cancel ends the loop
                        // at the next item.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem playlistItem = playlist.getItem(i);
                        if (playlistItem == null) {
                            continue;
                        }
                        String itemUrl = playlistItem.uri;
                        boolean sameTrack = playlistItem.isSameAs(serviceItem);
                        if (audioCacheService.hasItem(itemUrl)) {
                            CacheItem cacheItem = audioCacheService.get(itemUrl);
                            // A downloaded flag whose file is gone is cleared. Example: the file
                            // was deleted outside the app, so the flag becomes false and a redraw
                            // follows.
                            if (cacheItem.downloaded) {
                                boolean isFileStored = false;
                                if (isExternalStorage && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    String filePath = audioCacheService.getFilePath(cacheItem.fileName);
                                    File cacheFile = new File(filePath);
                                    isFileStored = cacheFile.exists();
                                }
                                if (!isFileStored) {
                                    audioCacheService.setDownloadedFlag(itemUrl, false);
                                    updated = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                boolean isFileStored = false;
                                if (isExternalStorage && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    String filePath = audioCacheService.getFilePath(cacheItem.fileName);
                                    File cacheFile = new File(filePath);
                                    isFileStored = cacheFile.exists();
                                }
                                if (isFileStored) {
                                    audioCacheService.setDownloadedFlag(itemUrl, true);
                                }
                                else {
                                    audioCacheService.setStatus(itemUrl, CacheItem.CacheStatus.NONE);
                                }
                                updated = true;
                            }
                            CacheItem.CacheStatus itemStatus = cacheItem.status;
                            // Queued remote, non-live items are handed to the downloader when
                            // downloads are allowed.
                            if (canDownload && itemStatus == CacheItem.CacheStatus.QUEUED) {
                                if (playlistItem.isRemote() && !playlistItem.type.isLiveStream()) {
                                    audioCacheService.download(playlistItem.uri, false);
                                }
                            }
                            else if ((itemStatus == CacheItem.CacheStatus.PLAYING || itemStatus == CacheItem.CacheStatus.STREAMING) &&
                                      !(isPlayingThisPlaylist && sameTrack)) {
                                audioCacheService.setStatus(itemUrl, CacheItem.CacheStatus.STOPPED);
                                updated = true;
                            }
                        }
                        // The playing track's status mirrors the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused; any other state leaves the entry as
                        // it is.
                        if (isPlayingThisPlaylist && sameTrack) {
                            CacheItem.CacheStatus cacheStatus;
                            boolean isPlaying = audioService.isPlaying();
                            if (isPlaying) {
                                boolean isStreaming = audioService.isStreaming();
                                cacheStatus = (isStreaming ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                            }
                            else if (audioService.isPaused()) {
                                cacheStatus = CacheItem.CacheStatus.PAUSED;
                            }
                            else {
                                continue;
                            }
                            audioCacheService.setStatus(itemUrl, cacheStatus);
                            updated = true;
                        }
                    }
                }
                else {
                    // Without a player only the file checks run; no status is changed for
                    // playback.
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem playlistItem = playlist.getItem(i);
                        if (playlistItem == null) {
                            continue;
                        }
                        String itemUrl = playlistItem.uri;
                        if (audioCacheService.hasItem(itemUrl)) {
                            CacheItem cacheItem = audioCacheService.get(itemUrl);
                            if (cacheItem.downloaded) {
                                boolean isFileStored = false;
                                if (isExternalStorage && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    String filePath = audioCacheService.getFilePath(cacheItem.fileName);
                                    File cacheFile = new File(filePath);
                                    isFileStored = cacheFile.exists();
                                }
                                if (!isFileStored) {
                                    audioCacheService.setDownloadedFlag(itemUrl, false);
                                    updated = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                boolean isFileStored = false;
                                if (isExternalStorage && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    String filePath = audioCacheService.getFilePath(cacheItem.fileName);
                                    File cacheFile = new File(filePath);
                                    isFileStored = cacheFile.exists();
                                }
                                if (isFileStored) {
                                    audioCacheService.setDownloadedFlag(itemUrl, true);
                                }
                                else {
                                    audioCacheService.setStatus(itemUrl, CacheItem.CacheStatus.NONE);
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
            }

            return updated;

        }

        @Override
        protected void onPostExecute(Boolean updated) {

            // Rows are redrawn on the main thread only when something changed and the task was not
            // cancelled.
            if (!isCancelled() && updated) {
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

    /*
     * Receiver for broadcasts from the cache service
     */

    @SuppressWarnings("WeakerAccess")
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // A status change only needs the rows redrawn, since the adapter reads status from the
            // cache.
            if ("com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                     "com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            }
            else if ("com.belrelia.audiobook.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    int i = playlist.indexOfUri(fromUri);
                    if (i != -1) {
                        Toast toast = Toast.makeText(Podcast_1586764623_df03d1b4fc.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            }
            else if ("com.belrelia.audiobook.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.belrelia.audiobook.extra.FILENAME");
                // After either cache file loads, a sync task reconciles the entries with files on
                // disk and the rows redraw at once with the loaded data.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast_1586764623_df03d1b4fc_cache.dat"))) {
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.belrelia.audiobook.AudioCache.broadcast.CANCELLED".equals(action)) {
            }
            else if ("com.belrelia.audiobook.AudioCache.broadcast.ERROR".equals(action)) {
                // Cache errors are shown as a toast only when the message is non-empty.
                String errorMessage = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast toast = Toast.makeText(Podcast_1586764623_df03d1b4fc.this, errorMessage, Toast.LENGTH_LONG);
                    toast.show();
                }
            }

        }

    }

    /*
     * Receiver for broadcasts from the player
     */

    @SuppressWarnings("WeakerAccess")
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Every player broadcast is ignored unless the service is playing this screen's
            // playlist.
            boolean isPlayingFromPlaylist = isPlayingThisPlaylist();
            if (!isPlayingFromPlaylist) {
                return;
            }

            if ("com.belrelia.audiobook.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.belrelia.audiobook.extra.STATE");
                intent.getIntExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 0);
                if (seekBar != null) {
                    // A state change can mean a new track, so the seek bar range, the cache
                    // statuses and the rows are all refreshed.
                    seekBar.setMax(Math.max(audioService.getDuration(), 0));
                }
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.execute();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.belrelia.audiobook.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when it is missing.
                    int position = intent.getIntExtra("com.belrelia.audiobook.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatTime(position));
                    }
                }
            }
            else if ("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("com.belrelia.audiobook.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.belrelia.audiobook.broadcast.ERROR".equals(action)) {
                // Player errors replace the track title text, and statusText keeps them across
                // recreation.
                String errorMessage = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }

        }

    }

    /*
     * Connection between the activity and the playback service
     */

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @SuppressWarnings("ConstantConditions")
        public void onServiceConnected(ComponentName className, IBinder binder) {

            // The binder is this app's ServiceBinder, and its serviceRef supplies the service
            // instance.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            audioServiceBound = true;

            if (playlist != null && audioService != null) {
                Playlist finalPlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty copy of this playlist, the service's
                // instance is adopted, so the index and state on screen are the player's own. If
                // the service holds a different non-empty list, nothing is pushed.
                if (finalPlaylist != null && finalPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(finalPlaylist)) {
                        playlist = finalPlaylist;
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(finalPlaylist);
                        }
                        if (seekBar != null) {
                            seekBar.setMax(Math.max(audioService.getDuration(), 0));
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                }
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }
                // A pending autoplay request is acted on here if the service connects after the
                // playlist is ready, and it is consumed so refreshPlaylistView does not repeat it.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirstTrack = false;
                }
                else if (autoPlayFirstTrack) {
                    playTrack(0);
                    autoPlayFirstTrack = false;
                }
            }

            // The menu is refreshed so "go to current track" reflects the new service state.
            supportInvalidateOptionsMenu();

        }

        public void onServiceDisconnected(ComponentName className) {

            // Only the flag is cleared; the audioService reference stays until onDestroy.
            audioServiceBound = false;

        }

    };

    /*
     * Connection between the activity and the cache service
     */

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder binder) {

            // Right after binding: calls mergeAndDelete on the shared cache file name, selects
            // this podcast's cache file, enables caching on the player when it plays this list,
            // gives the adapter the service and starts a sync.
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.mergeAndDelete("audio_cache.dat");
            audioCacheService.selectCache("Podcast_1586764623_df03d1b4fc_cache.dat");
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setCacheEnabled(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }

        }

        public void onServiceDisconnected(ComponentName className) {

            // Drops the snapshot and the adapter's cache reference; audioCacheService itself is
            // only nulled in onStop.
            cacheServiceBound = false;
            cacheSnapshot = null;
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot)null);
            }

        }

    };

}
