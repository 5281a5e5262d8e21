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
 * The activity is its own click target: the playlist adapter and the context listener call
 * onClick, openEpisode and buildContextMenu on it, and a context-menu choice comes back through
 * onContextItemSelected, where the menu item id is the track position and the group id names the
 * action.
 */
public class Podcast_1586765444_03fc21b2ac extends AndromoActivity
        implements View.OnClickListener, ContextListener.EpisodeClickListener,
        ContextListener.ContextMenuBuilder, PlaylistAdapter.AdapterClickListener,
        PlaylistAdapter.AdapterLongClickListener {

    /**
     * Static switch read only by buildContextMenu; while true, remote, non-live, not yet
     * downloaded items can get the download entries, subject to their cache status.
     */
    private static boolean downloadEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached, passing the key "material".
     */
    private static AndromoActivity.ParentActivityChecker parentResolver = new AndromoActivity.ParentActivityChecker();
    /**
     * Request code of a ringtone, notification or alarm action (1, 2 or 3) that waits on a
     * permission prompt or the system write-settings screen; -1 means nothing is pending, and each
     * dialog button, cancel and result handler puts it back to -1.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Track index paired with pendingPermissionRequest; onRequestPermissionsResult and
     * onActivityResult read it after the asynchronous prompt returns, so it must be set before any
     * prompt is shown.
     */
    private int pendingTrackIndex = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when Playlist.isExpandable reports that the track arrays need expanding; then the
     * playlist comes from the playlist manager, onStop saves it and onRestart reloads or
     * re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh entry in the options menu; onCreateOptionsMenu removes that entry while
     * this is false.
     */
    private boolean needRefreshAction;
    /**
     * Records that refresh progress was requested before the refresh menu item existed;
     * onCreateOptionsMenu replays showRefreshProgress when it finds this set. Saved under the key
     * "StartProgressWhenActionReady".
     */
    private boolean refreshInProgress;
    private boolean retainingInstance;
    /**
     * The list shown on screen. It can be replaced by the service's own instance when that holds
     * the same playlist, and by the manager's current playlist after a load or expansion, so code
     * must not keep an older reference.
     */
    private Playlist playlist;
    private CacheSnapshot pendingTask;
    private LocalBroadcastManager localBroadcastManager;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Most recently started cache reconciliation task; onStop cancels it so its loop stops early.
     */
    private CacheUpdateTask cacheUpdateTask;
    /**
     * Set in onCreateOptionsMenu only when the refresh entry is kept, otherwise null;
     * showRefreshProgress and hideRefreshProgress accept null.
     */
    private MenuItem refreshMenuItem;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Obtained from the binder's serviceRef when the connection comes up and cleared in onDestroy;
     * most methods check it for null before use because playback calls may arrive before the bind
     * completes.
     */
    private AudioService audioService;
    /**
     * Set on cache-service connection and set to null in onStop after unbinding; while null,
     * download and delete requests are sent as intents to the service instead of direct calls.
     */
    private AudioCacheService audioCacheService;
    /**
     * True between onServiceConnected and unbind or disconnection; onStop unbinds only when this
     * is set.
     */
    private boolean audioServiceBound = false;
    /**
     * Marks that a bind was already issued, so a second onStart does not bind again while the
     * first connection is still pending.
     */
    private boolean audioServiceStarted = false;
    /**
     * True while the cache service is connected; together with cacheServiceStarted it decides in
     * onStart whether to bind again or only reselect the cache files.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceStarted;
    /**
     * Gates context-menu group 1 in onContextItemSelected; while false, that selection is consumed
     * with no action. The next two flags do the same for groups 2 and 3.
     */
    private boolean ringtoneRequested = false;
    private boolean notificationRequested = false;
    private boolean alarmRequested = false;
    /**
     * Adds the share entry to each row's context menu and lets group 4 selections build a share
     * intent.
     */
    private boolean shareEnabled = false;
    /**
     * Shows the share item of the options menu as an action with its icon; when false,
     * onCreateOptionsMenu removes that item.
     */
    private boolean shareActionEnabled = false;
    /**
     * One Toast reused by setRepeatMode and setShuffleMode, so quick repeated mode changes replace
     * the shown text instead of queuing several toasts.
     */
    private Toast toast = null;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private int unsetSeekValue = -536870913;
    private int unsetPositionValue = -536870913;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so it can be
     * saved under "StatusText" and shown again in onCreate.
     */
    private String statusText;
    /**
     * Flipped on every blinker tick, so the current-time view alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that created the activity;
     * the track-info flow posts its dialog changes through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * -1 means the accent colour has not been read yet; onCreate reads it once from
     * AppUtils.getAccentColor, and the share fallback passes it to AppUtils.getAppName.
     */
    int accentColor = -1;
    private int toolbarColor;
    /**
     * Scroll offset of the info dialog's scroll view; captured in onSaveInstanceState while that
     * dialog shows, restored by onPrepareDialog and reset to 0 for each new info result.
     */
    int trackInfoScrollY;
    /**
     * Info-dialog fields filled by applyTrackInfo and read by onPrepareDialog(2); an empty or null
     * artist, album, year, status text or description hides that row with its heading and divider.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from the moment showTrackInfo shows dialog 2 until its OK button or cancel; saved so a
     * recreated activity knows the info dialog was open.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched for dialog 3; non-null means a fetch is pending, and
     * onCreate counts a restored non-null value as track info in progress.
     */
    AudioItem pendingInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * The uri compared by hasNewBadHtml; a live stream whose uri equals it gets an empty info
     * result at once instead of a remote query. Saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Inflated by onCreateDialog(2) and kept so onPrepareDialog and onSaveInstanceState can reach
     * its child views.
     */
    private View trackInfoView;

    /**
     * Connection to the playback service. On connect it reconciles playlists: it adopts the
     * service's instance when that holds the same playlist, pushes this activity's playlist when
     * the service has none, and leaves the service alone when it plays a different non-empty
     * playlist.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Podcast_1586765444_03fc21b2ac.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            Podcast_1586765444_03fc21b2ac.this.audioServiceBound = true;
            hasPlayerControls();
            // Nothing is reconciled or auto-played until both the playlist and the service are
            // present; a playlist that arrives later goes through the manager receiver instead.
            if (Podcast_1586765444_03fc21b2ac.this.playlist != null && Podcast_1586765444_03fc21b2ac.this.audioService != null) {
                Playlist servicePlaylist = Podcast_1586765444_03fc21b2ac.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's object makes the current index and playback state
                    // seen by the rows the same object the service changes.
                    if (Podcast_1586765444_03fc21b2ac.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Podcast_1586765444_03fc21b2ac.this.playlist = servicePlaylist;
                        Podcast_1586765444_03fc21b2ac.this.audioService.playerType = 2;
                        Podcast_1586765444_03fc21b2ac.this.audioService.setCacheEnabled(isCacheSupported());
                        isCacheSupported();
                        PlaylistAdapter adapter = (PlaylistAdapter) Podcast_1586765444_03fc21b2ac.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                        if (Podcast_1586765444_03fc21b2ac.this.seekBar != null) {
                            // Clamps a negative duration to 0; for example a duration of -1 before
                            // the track is prepared gives a seek bar maximum of 0.
                            Podcast_1586765444_03fc21b2ac.this.seekBar.setMax(Math.max(Podcast_1586765444_03fc21b2ac.this.audioService.getDuration(), 0));
                        }
                    }
                } else {
                    // The service reports no playlist, or an empty one, so this activity's
                    // playlist becomes the one the service plays.
                    Podcast_1586765444_03fc21b2ac.this.audioService.setPlaylist(Podcast_1586765444_03fc21b2ac.this.playlist);
                    Podcast_1586765444_03fc21b2ac.this.audioService.playerType = 2;
                    Podcast_1586765444_03fc21b2ac.this.audioService.setCacheEnabled(isCacheSupported());
                }
                isCacheSupported();
                // Runs after the playlist choice above so the reconciliation sees the final
                // service playlist and can mark the current item as playing or paused.
                Podcast_1586765444_03fc21b2ac.this.startCacheUpdate();
                // An explicit track from the launch intent wins over playFirstPending; both are
                // cleared afterwards so a later reconnection does not start playback again.
                if (Podcast_1586765444_03fc21b2ac.this.autoPlayTrack >= 0) {
                    Podcast_1586765444_03fc21b2ac.this.playTrackAt(Podcast_1586765444_03fc21b2ac.this.autoPlayTrack);
                    Podcast_1586765444_03fc21b2ac.this.autoPlayTrack = -1;
                    Podcast_1586765444_03fc21b2ac.this.playFirstPending = false;
                } else if (Podcast_1586765444_03fc21b2ac.this.playFirstPending) {
                    Podcast_1586765444_03fc21b2ac.this.playTrackAt(0);
                    Podcast_1586765444_03fc21b2ac.this.playFirstPending = false;
                }
            }
            // The goto-current-track entry depends on the service playlist, so the options menu is
            // rebuilt after connecting.
            Podcast_1586765444_03fc21b2ac.this.supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag changes; the service reference stays until onDestroy clears it.
            Podcast_1586765444_03fc21b2ac.this.audioServiceBound = false;
        }
    };
    /**
     * Connection to the cache service. On connect it selects the cache files, enables caching on
     * the playback service when that plays this playlist, hands the cache to the adapter and
     * starts a reconciliation pass.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Podcast_1586765444_03fc21b2ac.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            Podcast_1586765444_03fc21b2ac.this.cacheServiceBound = true;
            // The call order matters: mergeAndDelete runs on the shared "audio_cache.dat" before
            // selectCache picks this screen's own file, and onStart repeats the same pair when the
            // service is already bound.
            Podcast_1586765444_03fc21b2ac.this.audioCacheService.mergeAndDelete("audio_cache.dat");
            Podcast_1586765444_03fc21b2ac.this.audioCacheService.selectCache("Podcast_1586765444_03fc21b2ac_cache.dat");
            isCacheSupported();
            if (Podcast_1586765444_03fc21b2ac.this.audioService != null && Podcast_1586765444_03fc21b2ac.this.playlist != null
                    && Podcast_1586765444_03fc21b2ac.this.playlist.isSamePlaylist(Podcast_1586765444_03fc21b2ac.this.audioService.getPlaylist())) {
                Podcast_1586765444_03fc21b2ac.this.audioService.setCacheEnabled(true);
            }
            // The adapter receives the cache so rows can show download status;
            // onServiceDisconnected and onStop give it null again.
            PlaylistAdapter adapter = (PlaylistAdapter) Podcast_1586765444_03fc21b2ac.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(Podcast_1586765444_03fc21b2ac.this.audioCacheService);
            }
            Podcast_1586765444_03fc21b2ac.this.startCacheUpdate();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Podcast_1586765444_03fc21b2ac.this.cacheServiceBound = false;
            Podcast_1586765444_03fc21b2ac.this.pendingTask = null;
            isCacheSupported();
            PlaylistAdapter adapter = (PlaylistAdapter) Podcast_1586765444_03fc21b2ac.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(null);
            }
        }
    };
    /**
     * Each tick flips the current-time view between visible and invisible using blinkVisible;
     * nothing happens while that view is missing.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Podcast_1586765444_03fc21b2ac.this.currentTimeView != null) {
                if (Podcast_1586765444_03fc21b2ac.this.blinkVisible) {
                    Podcast_1586765444_03fc21b2ac.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Podcast_1586765444_03fc21b2ac.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Podcast_1586765444_03fc21b2ac.this.blinkVisible = !Podcast_1586765444_03fc21b2ac.this.blinkVisible;
            }
        }
    });
    /**
     * Polls the service position into the seek bar and time text, then posts itself again 1000 ms
     * later only while the service is playing, so polling stops on its own once playback stops or
     * pauses.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Podcast_1586765444_03fc21b2ac.this.audioService != null) {
                if (Podcast_1586765444_03fc21b2ac.this.seekBar != null) {
                    int position = Podcast_1586765444_03fc21b2ac.this.audioService.getPosition();
                    // A position of -1 still goes to the seek bar unchanged, but the time text
                    // shows "0:00" instead of a formatted -1.
                    if (position != -1) {
                        Podcast_1586765444_03fc21b2ac.this.seekBar.setProgress(position);
                        Podcast_1586765444_03fc21b2ac.this.setCurrentTimeText(formatTime(position));
                    } else {
                        Podcast_1586765444_03fc21b2ac.this.seekBar.setProgress(position);
                        Podcast_1586765444_03fc21b2ac.this.setCurrentTimeText("0:00");
                    }
                    if (Podcast_1586765444_03fc21b2ac.this.audioService.isPlaying()) {
                        Podcast_1586765444_03fc21b2ac.this.seekBar.postDelayed(Podcast_1586765444_03fc21b2ac.this.progressUpdater, 1000L);
                    }
                    return;
                }
                hasPlayerControls();
            }
        }
    };
    /**
     * Track index taken from the launch intent's "AutoPlayTrack" extra, -1 when absent; the audio
     * connection or bindAdapter plays it once and then resets it to -1.
     */
    private int autoPlayTrack = -1;
    private boolean playFirstPending;

    /**
     * The requestCode argument is the PendingIntent request code. Callers pass IdGenerator.nextId() so that
     * each play request gets its own PendingIntent instead of updating an earlier one.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        // The request code decides whether Android treats this as a new PendingIntent; with flag
        // 0, a code already used for an equal intent would give back the existing one.
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, title), 0);
    }

    /**
     * Builds the PLAY intent for the playback service with the track index, player type 2, the
     * playlist id when there is a playlist, the playlist manager's action prefix, an optional
     * title, and a nested PendingIntent that runs the manager's load intent for this screen's
     * playlist JSON file.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("com.belrelia.audiobook.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.belrelia.audiobook.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.belrelia.audiobook.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1586765444_03fc21b2ac_PlaylistManager.getActionPrefix());
        // A null or empty title is left out of the intent rather than sent as an empty extra.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.belrelia.audiobook.extra.TITLE", title);
        }
        Intent loadIntent = Podcast_1586765444_03fc21b2ac_PlaylistManager.createLoadIntent(context, "Podcast_1586765444_03fc21b2ac_playlist.json");
        // The nested PendingIntent gets its own IdGenerator.next() request code, so it is distinct
        // from the outer one and from earlier requests.
        intent.putExtra("com.belrelia.audiobook.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, IdGenerator.next(), loadIntent, 0));
        return intent;
    }

    /**
     * Builds the "listening to" text for sharing from the title, optional artist, album and date,
     * followed by the uri. For title "Intro", artist "A", album "B" and no date the argument is
     * "Intro (A, B) " plus the uri; with no title it is the uri alone, or an empty argument when
     * the uri is also empty.
     */
    private String describeItem(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String date = audioItem.date;
                // Empty strings count as missing, so a blank artist adds no stray comma inside the
                // parentheses.
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveDate = date != null && date.length() > 0;
                // Parentheses are added only when at least one detail exists; a title alone gives
                // "Intro " plus the uri.
                if (haveArtist || haveAlbum || haveDate) {
                    String titleWithDetails = title + " (";
                    if (haveArtist) {
                        String withArtist = titleWithDetails + artist;
                        // The pieces join with ", " in the fixed order artist, album, date; for
                        // example title "T" with only album "B" and a date gives "T (B, " plus the
                        // formatted date plus ")".
                        titleWithDetails = haveAlbum ? withArtist + ", " + album : withArtist;
                        if (haveDate) {
                            // The same date flags are passed to formatDateTime unchanged in all
                            // three date branches, so the three branches format dates the same
                            // way.
                            titleWithDetails = titleWithDetails + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (haveAlbum) {
                        titleWithDetails = titleWithDetails + album;
                        if (haveDate) {
                            titleWithDetails = titleWithDetails + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (haveDate) {
                        titleWithDetails = titleWithDetails + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title = titleWithDetails + ")";
                }
                // The title here is never empty, so a single space always separates it from the
                // uri.
                nowPlaying = (title.length() > 0 ? title + " " : title) + audioItem.uri;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }
        // The built text is passed as the format argument of the listening_to string resource, so
        // even an empty argument returns that resource's fixed text.
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Maps request codes 1, 2 and 3 to sound types 1, 2 and 4 for setAsSound. With the storage
     * permission already granted it acts at once; otherwise it shows a rationale dialog or asks
     * the system directly, and the answer arrives in onRequestPermissionsResult, which uses the
     * stored track index.
     */
    private void saveWithStoragePermission(int requestCode, int trackIndex) {
        // Stored before any branch because the dialog buttons and onRequestPermissionsResult run
        // later and read these fields instead of the arguments.
        this.pendingPermissionRequest = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, 1);
                    break;
                case 2:
                    setAsSound(trackIndex, 2);
                    break;
                case 3:
                    setAsSound(trackIndex, 4);
                    break;
                default:
                    break;
            }
            // The action completed synchronously, so nothing stays pending.
            this.pendingPermissionRequest = -1;
            this.pendingTrackIndex = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        // Only the positive button goes on to request the permission, and it
                        // reuses the stored request code.
                        case DialogInterface.BUTTON_NEGATIVE:
                            Podcast_1586765444_03fc21b2ac.this.pendingPermissionRequest = -1;
                            Podcast_1586765444_03fc21b2ac.this.pendingTrackIndex = -1;
                            return;
                        case DialogInterface.BUTTON_POSITIVE:
                            // Asks with the stored request code, so onRequestPermissionsResult can
                            // route the answer to the same sound type.
                            ActivityCompat.requestPermissions(Podcast_1586765444_03fc21b2ac.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Podcast_1586765444_03fc21b2ac.this.pendingPermissionRequest);
                            return;
                        default:
                            Podcast_1586765444_03fc21b2ac.this.pendingPermissionRequest = -1;
                            Podcast_1586765444_03fc21b2ac.this.pendingTrackIndex = -1;
                            return;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    Podcast_1586765444_03fc21b2ac.this.pendingPermissionRequest = -1;
                    Podcast_1586765444_03fc21b2ac.this.pendingTrackIndex = -1;
                }
            });
        } else {
            // No rationale needed: the system prompt appears directly and its result comes back
            // with the same request code.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
        }
    }

    /**
     * Asks the playlist manager to load this screen's playlist JSON, passing the maximum age in
     * milliseconds; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled by PlaylistManagerReceiver, and NOT_LOADED starts an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.belrelia.audiobook.Podcast_1586765444_03fc21b2ac.PlaylistManager.action.LOAD", null, this, Podcast_1586765444_03fc21b2ac_PlaylistManager.class);
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", "Podcast_1586765444_03fc21b2ac_playlist.json");
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * True only when the service reference exists, this activity has a playlist, and the service's
     * playlist counts as the same one; AudioServiceReceiver ignores every broadcast while this is
     * false.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    // Fixed answers for this screen, which shows no seek bar, now-playing text or mode indicators.
    private static boolean hasPlayerControls() {
        return false;
    }

    private static boolean showsNowPlayingText() {
        return false;
    }

    private static boolean hasModeIndicators() {
        return false;
    }

    /**
     * Always true here; cache features such as the adapter's cache and setCacheEnabled are used
     * without any further switch.
     */
    private static boolean isCacheSupported() {
        return true;
    }

    /**
     * PlaylistManagerReceiver applies this to each playlist it adopts, so a freshly loaded or
     * expanded playlist always starts with repeat off here.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Formats milliseconds for the current-time text through TimeFormatter.
     */
    private static String formatTime(int millis) {
        return TimeFormatter.formatTime(millis);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the activity classes that count as parents, read from the activity_000_classes
        // resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected void setContentView() {
        // Inflates audio_main, which must provide the recycler view and the contentAdLayout
        // container used in onCreate.
        setContentView(R.layout.audio_main);
    }

    /**
     * Order matters: the recycler view and layout manager are set up before bindAdapter can run,
     * the saved track-info and refresh state is restored before the playlist source is chosen, and
     * the intent's autoplay track is read only on a fresh start so recreation does not start
     * playback again.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1586765444_03fc21b2ac_activity_title);
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Reads the accent colour only while it still has the unset value -1.
        if (this.accentColor == -1) {
            this.accentColor = AppUtils.getAccentColor(this);
        }
        boolean hasTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one written in onSaveInstanceState exactly, including its
            // spelling.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending info item means an info fetch was under way, which makes the
            // playlist load below use a maximum age of 0.
            if (this.pendingInfoItem != null) {
                hasTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Puts the last status text back on the title view after recreation.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            // The field is saved under "StartProgressWhenActionReady", so that key must stay in
            // step with onSaveInstanceState.
            this.refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // The autoplay track is taken only on a fresh launch; after recreation savedInstanceState
        // is non-null and autoPlayTrack stays -1.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.playFirstPending = false;
        // When the manager is not already loading, this activity chooses the source itself;
        // otherwise it waits for the manager's broadcast.
        if (!Podcast_1586765444_03fc21b2ac_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1586765444_03fc21b2ac_track_types, R.array.Podcast_1586765444_03fc21b2ac_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86,400,000 ms is 24 hours (24 × 60 × 60 × 1000); a showing or pending info
                // dialog lowers the allowed age to 0.
                long maxAgeMillis = 86400000L;
                if (this.showingTrackInfo || hasTrackInfo) {
                    maxAgeMillis = 0L;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // Non-expandable playlists are built synchronously from the resource arrays. In a
                // fresh instance both playlist and audioService are still null here, so
                // getShuffleMode gives SEQUENTIAL.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast_1586765444_03fc21b2ac/podcast_playlist_49";
                Playlist.PlaylistExpander trackExpander = expander.fromResources(this, R.array.Podcast_1586765444_03fc21b2ac_track_files, R.array.Podcast_1586765444_03fc21b2ac_track_titles, R.array.Podcast_1586765444_03fc21b2ac_track_descriptions, R.array.Podcast_1586765444_03fc21b2ac_track_types);
                trackExpander.source = Playlist.PlaylistSource.MANUAL;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.detailActivityClassName = "com.belrelia.audiobook.Podcast_1586765444_03fc21b2ac_Episode";
                this.playlist = trackExpander.build();
                // The playlist exists now, so the adapter can be bound without waiting for a
                // broadcast.
                bindAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // Only a fresh start recomputes these flags; after recreation the restored values
                // are kept.
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1586765444_03fc21b2ac_track_types, R.array.Podcast_1586765444_03fc21b2ac_track_files);
            }
            // Shows progress when the manager is expanding; the resulting playlist arrives later
            // through PlaylistManagerReceiver.
            if (Podcast_1586765444_03fc21b2ac_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys control media volume
        // on this screen.
        setVolumeControlStream(3);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
    }

    /**
     * Binds the playback service, starts and binds the cache service, and registers four local
     * receivers. Each step is guarded by its flag or a null receiver, so a repeated onStart
     * without an onStop does not bind or register twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The seek bar may be absent from the layout; every later use checks it for null.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The playback service is only bound here; playback requests later go through startService
        // with PLAY, PAUSE or STOP actions.
        if (!this.audioServiceBound && !this.audioServiceStarted) {
            this.audioServiceStarted = true;
            Intent intent = new Intent("com.belrelia.audiobook.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound && !this.cacheServiceStarted) {
            this.cacheServiceStarted = true;
            Intent intent = new Intent("com.belrelia.audiobook.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            // The flags 65 combine BIND_AUTO_CREATE with BIND_IMPORTANT. The service is also
            // started, so it keeps running downloads after the activity unbinds.
            bindService(intent, this.cacheServiceConnection, 65);
        } else if (this.cacheServiceBound && this.audioCacheService != null) {
            this.audioCacheService.mergeAndDelete("audio_cache.dat");
            this.audioCacheService.selectCache("Podcast_1586765444_03fc21b2ac_cache.dat");
        }
        // Cache broadcasts: download, status, delete, load, cancel and error events from the cache
        // service.
        if (this.audioCacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioCacheReceiver = new AudioCacheServiceReceiver();
            if (this.audioCacheReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioCacheReceiver, intentFilter);
            }
        }
        // Playback broadcasts; AudioServiceReceiver ignores them unless the service plays this
        // playlist.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.belrelia.audiobook.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.belrelia.audiobook.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.belrelia.audiobook.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.belrelia.audiobook.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.belrelia.audiobook.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.belrelia.audiobook.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        // Playlist-manager broadcasts whose actions carry this screen's action prefix, so other
        // screens' managers do not reach this receiver.
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.belrelia.audiobook.Podcast_1586765444_03fc21b2ac.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.belrelia.audiobook.Podcast_1586765444_03fc21b2ac.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.belrelia.audiobook.Podcast_1586765444_03fc21b2ac.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.belrelia.audiobook.Podcast_1586765444_03fc21b2ac.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.belrelia.audiobook.Podcast_1586765444_03fc21b2ac.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
    }

    /**
     * Mirrors onStart. The playlist is saved only when expandable and not already being saved, the
     * reconciliation task is cancelled, the adapter drops its cache before the cache service is
     * released, and all four receivers are unregistered.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Podcast_1586765444_03fc21b2ac_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.cacheUpdateTask != null) {
            this.cacheUpdateTask.cancel(true);
            this.cacheUpdateTask = null;
        }
        if (this.audioServiceBound) {
            unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.audioServiceStarted = false;
        }
        // The adapter must stop using the cache service before the reference is cleared below.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache(null);
        }
        // The cache is saved before unbinding, while the reference is still non-null.
        AudioCacheService.requestSave(this, this.audioCacheService);
        if (this.cacheServiceBound) {
            unbindService(this.cacheServiceConnection);
            // All three cache fields reset, so the next onStart starts and binds the cache service
            // again.
            this.cacheServiceBound = false;
            this.cacheServiceStarted = false;
            this.audioCacheService = null;
        }
        if (this.audioCacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioCacheReceiver);
            this.audioCacheReceiver = null;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Views are looked up again lazily, since setTrackTitle and onStart find them afresh.
        this.trackTitleView = null;
        this.seekBar = null;
        // Collapses any refresh progress and clears the deferred flag, so a restart does not show
        // stale progress.
        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves every track-info field and the refresh flags under the keys onCreate reads back; a key
     * changed on one side but not the other silently loses that state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read only while the info dialog shows and its scroll view exists;
        // otherwise the field keeps its previous value and is not written.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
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
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * For expandable playlists it asks the manager's stored status: EXPANDED re-runs the
     * expansion, SAVED reloads with a 24-hour maximum age, and any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus readStatus = Podcast_1586765444_03fc21b2ac_PlaylistManager.readStatus(this);
            if (readStatus == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
                return;
            }
            if (readStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Stores the list position and playback state in the activity's preferences each time the
     * screen pauses, so bindAdapter can later scroll back to the same row.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        this.retainingInstance = false;
    }

    /**
     * Cancels any running info task and drops the pending item before the activity goes away, so a
     * late result finds no pending item.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A colour of -1 leaves the previous toolbar colour in place.
        if (color != -1) {
            this.toolbarColor = color;
        }
    }

    /**
     * Routes answers for request codes 1, 2 and 3 to sound types 1, 2 and 4, using the stored
     * track index. An empty grantResults array, as when the request is interrupted, counts as
     * denial, and the pending fields are cleared for every code, including ones passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Dispatches the transport buttons. Play pushes this playlist to the service and sends PLAY
     * with the playlist's current index, or 0 without a playlist. Previous and next go through the
     * service only when it plays this playlist; otherwise they move this playlist's own index and
     * redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 2;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // The index comes from the playlist rather than the service, so play resumes
                    // at whatever this screen last selected.
                    intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, starting from
                // getShuffleMode's answer.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without
                // a playlist the cycle starts from OFF, so the first tap chooses ONE_TRACK.
                Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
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

    @Override
    public final void openEpisode(int position) {
        if (position >= 0) {
            Intent intent = new Intent(this, Podcast_1586765444_03fc21b2ac_Episode.class);
            // FLAG_ACTIVITY_CLEAR_TOP reuses an episode activity already in the back stack instead
            // of stacking another.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);
            Podcast_1586765444_03fc21b2ac_PlaylistManager.setCurrentPlaylist(this.playlist);
            AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
        }
    }

    @Override
    public final void buildContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Without a connected cache service only the info entry, and share when enabled, are
            // added.
            if (this.audioCacheService != null) {
                boolean isCurrent = true;
                if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream() && !this.audioCacheService.isDownloaded(audioItem.uri)) {
                    if (downloadEnabled) {
                        CacheItem.CacheStatus status;
                        // Download is offered only when the item is not queued, downloading,
                        // downloaded or playing; "download and play" additionally requires that it
                        // is not streaming.
                        boolean canDownload = this.audioCacheService != null
                                && (status = this.audioCacheService.getStatus(audioItem.uri)) != CacheItem.CacheStatus.QUEUED
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING;
                        if (canDownload) {
                            if (this.audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
                                contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (this.audioCacheService != null && this.audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                        contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheStatus streamStatus;
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = this.audioCacheService != null
                            && (streamStatus = this.audioCacheService.getStatus(audioItem.uri)) != CacheItem.CacheStatus.STREAMING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                            && streamStatus != CacheItem.CacheStatus.PLAYING;
                    if (canStream) {
                        contextMenu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    // isCurrent holds only when the service plays this playlist and the row is its
                    // current index.
                    if (!(this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) || !this.playlist.isCurrentIndex(position)) {
                        isCurrent = false;
                    }
                    if (isCurrent && this.audioService.isPlaying()) {
                        contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop appears while the current track plays or is paused; rewind appears when
                    // the service position is past 0 or, for other rows, when the cache holds a
                    // saved position above 0.
                    if (isCurrent && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCacheService.getProgress(audioItem.uri) > 0) {
                        contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (!(this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) || !this.playlist.isCurrentIndex(position)) {
                        isCurrent = false;
                    }
                    // This branch reads the playlist's state rather than the service: play is
                    // offered unless this row is current and Playing.
                    AudioService.PlaybackState state = this.playlist.state;
                    if (!isCurrent || state != AudioService.PlaybackState.Playing) {
                        contextMenu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        // Pause appears while the current row is Playing or Preparing, and stop
                        // for any state other than Stopped.
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCacheService.getProgress(audioItem.uri) > 0) {
                        contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only for items whose file the cache reports as downloaded.
                    if (audioItem != null && this.audioCacheService.isDownloaded(audioItem.uri)) {
                        contextMenu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Track info is always offered, after any cache entries.
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        AudioItem audioItem;
        switch (menuItem.getGroupId()) {
            case 1:
                if (this.ringtoneRequested) {
                    // When settings cannot be written, the settings screen is requested first, and
                    // onActivityResult continues to the storage permission step after it returns.
                    if (canWriteSettings()) {
                        saveWithStoragePermission(1, itemId);
                    } else {
                        saveWithSettingsPermission(1, itemId);
                    }
                }
                return true;
            case 2:
                if (this.notificationRequested) {
                    if (canWriteSettings()) {
                        saveWithStoragePermission(2, itemId);
                    } else {
                        saveWithSettingsPermission(2, itemId);
                    }
                }
                return true;
            case 3:
                if (this.alarmRequested) {
                    if (canWriteSettings()) {
                        saveWithStoragePermission(3, itemId);
                    } else {
                        saveWithSettingsPermission(3, itemId);
                    }
                }
                return true;
            case 4:
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            String shareText = describeItem(audioItem);
                            // A share text of length 0 falls back to the app's name as the
                            // listening_to argument.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppUtils.getAppName(this, this.accentColor));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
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
                return true;
            case 6:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        // The item is stored before showDialog(3), because onPrepareDialog(3)
                        // reads it to start the info fetch.
                        this.pendingInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            case 11:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // A fresh request code per request keeps each autoplay PendingIntent
                        // separate from earlier ones.
                        int requestCode = IdGenerator.next();
                        PendingIntent autoplayIntent = createPlayPendingIntent(this, this.playlist, itemId, audioItem.title, requestCode);
                        if (autoplayIntent != null) {
                            // With the cache service connected, the download is requested
                            // directly; otherwise a DOWNLOAD intent carries the same uri, autoplay
                            // flag and PendingIntent to the service.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent intent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", true);
                                intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(intent);
                            }
                            getEventPrefix();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            case 12:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Same split as above: an intent when the cache service is not bound, a
                        // direct call when it is, both without autoplay.
                        if (this.audioCacheService == null) {
                            Intent intent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            this.audioCacheService.download(audioItem.uri, false);
                        }
                    }
                }
                return true;
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            // Stream and play both go through playTrackAt, which resumes from any saved cache
            // position.
            case 14:
            case 15:
                playTrackAt(itemId);
                getEventPrefix();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause and stop act only on the current track of the playlist the service plays;
                // for any other row the selection is consumed with no effect.
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 2;
                    this.audioService.setCacheEnabled(true);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                return true;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 2;
                    this.audioService.setCacheEnabled(true);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return true;
            case 18:
                // Rewind seeks the service to 0 when the row is current and also clears the saved
                // cache position; for other rows it only clears the saved position, and rows are
                // redrawn only when one of these happened.
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 2;
                        this.audioService.setCacheEnabled(true);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                // Deletion goes directly to the cache service when connected, or as a DELETE
                // intent otherwise.
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (this.audioCacheService == null) {
                            Intent intent = new Intent("com.belrelia.audiobook.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            this.audioCacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1586765444_03fc21b2ac_activity_title);
    }

    /**
     * Gives "podcast_event": "Podcast" lower-cased plus "_event".
     */
    private static String getEventPrefix() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Collapses the refresh action view when the menu item exists, and always clears the deferred
     * flag.
     */
    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshInProgress = false;
    }

    /**
     * Without a menu item yet, only the flag is set; onCreateOptionsMenu later finds the flag,
     * calls this again, and the expansion then happens and clears it.
     */
    private void showRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshInProgress = false;
        } else {
            this.refreshInProgress = true;
        }
    }

    /**
     * Precedence is the playlist's own shuffle mode, then the service's, then SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode != null) {
            return shuffleMode;
        }
        if (this.playlist != null) {
            return this.playlist.shuffleMode;
        }
        if (this.audioService != null) {
            return this.audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Saves the first fully visible row, the playback state name and the current index to the
     * activity's preferences. findFirstCompletelyVisibleItemPosition returns -1 when no row is
     * fully visible, which is stored as 0; commit writes synchronously.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisiblePosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.state.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the saved row, or row 0 when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Creates the adapter the first time and afterwards only swaps in the current playlist and, if
     * connected, the cache. It then restores the scroll position and handles a pending autoplay:
     * the track plays only when the service is stopped, or paused on another playlist, so a paused
     * session of this playlist is not restarted. For example autoPlayTrack 3 with the service
     * paused on this playlist plays nothing but still resets autoPlayTrack to -1.
     */
    private void bindAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, this.audioCacheService, R.layout.podcast_list_row_podcast_1586765444_03fc21b2ac));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
                if (this.audioCacheService != null) {
                    adapter.setCache(this.audioCacheService);
                }
            }
        }
        restoreScrollPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // Without an autoplay track or a first-track request there is nothing to start.
                if (!this.playFirstPending) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            }
            this.playFirstPending = false;
        }
    }

    /**
     * Builds a fresh playlist with this screen's path, source, shuffle, repeat and detail
     * activity, publishes it as the manager's current playlist, then asks the manager to expand
     * the resource arrays and save the result to the JSON file. The outcome arrives as a
     * PLAYLIST_EXPANDED or ERROR broadcast, and progress shows until then.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.belrelia.audiobook.Podcast_1586765444_03fc21b2ac.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1586765444_03fc21b2ac_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast_1586765444_03fc21b2ac/podcast_playlist_49";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName = "com.belrelia.audiobook.Podcast_1586765444_03fc21b2ac_Episode";
        Podcast_1586765444_03fc21b2ac_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1586765444_03fc21b2ac_track_files);
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1586765444_03fc21b2ac_track_titles);
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1586765444_03fc21b2ac_track_descriptions);
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1586765444_03fc21b2ac_track_types);
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", "Podcast_1586765444_03fc21b2ac_playlist.json");
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Sets the playlist's current index first, then looks the item up through the adapter, so
     * nothing plays before an adapter is bound. The PLAY intent carries the index and, when the
     * cache knows one, the saved position; a position of 0 is sent too, and only negative values
     * are left out.
     */
    private void playTrackAt(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem;
        if (adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        } else {
            audioItem = null;
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setCacheEnabled(true);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", trackIndex);
            if (this.audioCacheService != null) {
                int position = this.audioCacheService.getProgress(audioItem.uri);
                if (position >= 0) {
                    intent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", position);
                }
            }
            startService(intent);
            // The title view is cleared so setTrackTitle looks it up again.
            this.trackTitleView = null;
            // When the service is not yet bound, the same PLAY intent is used to bind it, so the
            // connection callback can reconcile playlists afterwards.
            if (!this.audioServiceBound) {
                this.audioServiceStarted = true;
                bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * statusText is stored even when the view is missing, so the text still survives recreation.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Each call starts a new task and keeps only the newest reference, which onStop cancels.
     */
    private void startCacheUpdate() {
        this.cacheUpdateTask = new CacheUpdateTask();
        if (this.cacheUpdateTask != null) {
            this.cacheUpdateTask.execute(new Void[0]);
        }
    }

    private boolean isCachedFilePresent(String fileName) {
        return isCachedFilePresent(this.audioCacheService, fileName);
    }

    /**
     * A file counts as present only with a connected cache service, a non-empty file name and an
     * existing file at the path the service builds for that name.
     */
    private static boolean isCachedFilePresent(AudioCacheService service, String fileName) {
        return service != null && fileName != null && fileName.length() > 0
                && new File(service.getFilePath(fileName)).exists();
    }

    // Points the service at the given playlist, keeping its current track when the playlists match,
    // and sets the seek bar to the track's length.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without both a service and a new playlist. When the service has no
        // playlist, the new one is set directly without index recovery.
        if (this.audioService != null && newPlaylist != null) {
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                // Index recovery runs only when the service's playlist differs from this.playlist;
                // the receivers call this after assigning this.playlist, so an equal list skips
                // straight to copying the state.
                if (!current.isEqualTo(this.playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        // A different playlist on the service is left untouched and the service is
                        // not given the new list.
                        return;
                    }
                    int currentIndex = current.getCurrentIndex();
                    // The service's index is kept when it is valid and its item matches the
                    // service's current item. Otherwise the current item is searched for in the
                    // new list, first as an item and then by uri; for example if the service's
                    // index no longer matches and the item sits at index 3 of the new list, the
                    // new list's index becomes 3.
                    if (currentIndex == -1 || !AudioItem.areSame(current.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // A result of -1 or out of range leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist takes over the service's playback state so rows draw playing or
                // paused correctly.
                newPlaylist.state = this.audioService.getState();
                if (this.seekBar != null) {
                    this.seekBar.setMax(Math.max(this.audioService.getDuration(), 0));
                }
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 2;
        }
    }

    /**
     * Reacts to cache-service broadcasts: a status change redraws the rows, a deletion of this
     * playlist's file shows a toast, a cache load for either cache file starts a reconciliation
     * and redraws, and an error shows its message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheSupported();
            String action = intent.getAction();
            if ("com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = Podcast_1586765444_03fc21b2ac.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && Podcast_1586765444_03fc21b2ac.this.playlist != null) {
                    Podcast_1586765444_03fc21b2ac.this.playlist.indexOfUri(uri);
                }
            } else if ("com.belrelia.audiobook.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                // The toast appears only when the deleted uri belongs to this playlist; deletions
                // for other screens pass silently.
                if (uri != null && uri.length() > 0 && Podcast_1586765444_03fc21b2ac.this.playlist != null
                        && Podcast_1586765444_03fc21b2ac.this.playlist.indexOfUri(uri) != -1) {
                    Toast.makeText(Podcast_1586765444_03fc21b2ac.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.belrelia.audiobook.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.belrelia.audiobook.extra.FILENAME");
                // Only loads of the shared file or this screen's own file trigger a
                // reconciliation.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast_1586765444_03fc21b2ac_cache.dat"))) {
                    Podcast_1586765444_03fc21b2ac.this.startCacheUpdate();
                    RecyclerView.Adapter adapter = Podcast_1586765444_03fc21b2ac.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (!"com.belrelia.audiobook.AudioCache.broadcast.CANCELLED".equals(action)
                    && "com.belrelia.audiobook.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast_1586765444_03fc21b2ac.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Reacts to playback broadcasts only while the service plays this playlist: a state change
     * starts a reconciliation, redraws rows and resets the seek bar maximum, a position change
     * updates the seek bar and time, and an error message replaces the title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Past this check audioService is non-null, which the getDuration call below relies
            // on.
            if (!Podcast_1586765444_03fc21b2ac.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.belrelia.audiobook.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.belrelia.audiobook.extra.STATE");
                intent.getIntExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 0);
                Podcast_1586765444_03fc21b2ac.this.startCacheUpdate();
                RecyclerView.Adapter adapter = Podcast_1586765444_03fc21b2ac.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                if (Podcast_1586765444_03fc21b2ac.this.seekBar != null) {
                    Podcast_1586765444_03fc21b2ac.this.seekBar.setMax(Math.max(Podcast_1586765444_03fc21b2ac.this.audioService.getDuration(), 0));
                }
            } else if ("com.belrelia.audiobook.broadcast.POSITION_CHANGED".equals(action)) {
                if (Podcast_1586765444_03fc21b2ac.this.seekBar != null) {
                    // A missing position extra reads as 0, showing "0:00".
                    int position = intent.getIntExtra("com.belrelia.audiobook.extra.SEEK_POSITION", 0);
                    Podcast_1586765444_03fc21b2ac.this.seekBar.setProgress(position);
                    Podcast_1586765444_03fc21b2ac.this.setCurrentTimeText(formatTime(position));
                    return;
                }
                hasPlayerControls();
            } else if ("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
            } else if (!"com.belrelia.audiobook.broadcast.TRACK_CHANGED".equals(action)
                    && "com.belrelia.audiobook.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Podcast_1586765444_03fc21b2ac.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED both adopt the manager's current
     * playlist, apply repeat and shuffle, sync the service and rebind the adapter; LOADED also
     * saves the playlist, EXPANDED ends the refresh progress. NOT_LOADED starts an expansion, and
     * an ERROR with status ERROR_EXPANDING ends the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belrelia.audiobook.Podcast_1586765444_03fc21b2ac.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service against the
                // old playlist; a service with no playlist also counts.
                boolean updateService = Podcast_1586765444_03fc21b2ac.this.audioService != null
                        && (Podcast_1586765444_03fc21b2ac.this.audioService.getPlaylist() == null
                        || Podcast_1586765444_03fc21b2ac.this.audioService.getPlaylist().isSamePlaylist(Podcast_1586765444_03fc21b2ac.this.playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Read before the swap, so the previous playlist's shuffle mode carries over: a
                // list in SHUFFLE stays in SHUFFLE after a reload.
                Playlist.ShuffleMode shuffleMode = Podcast_1586765444_03fc21b2ac.this.getShuffleMode();
                Playlist currentPlaylist = Podcast_1586765444_03fc21b2ac_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Podcast_1586765444_03fc21b2ac.this.playlist = currentPlaylist;
                    Podcast_1586765444_03fc21b2ac.this.playlist.repeatMode = repeatMode;
                    Podcast_1586765444_03fc21b2ac.this.playlist.shuffleMode = shuffleMode;
                    Podcast_1586765444_03fc21b2ac.this.syncServicePlaylist(Podcast_1586765444_03fc21b2ac.this.playlist);
                    Podcast_1586765444_03fc21b2ac.this.bindAdapter();
                    // A freshly loaded playlist is written back to the JSON file at once.
                    Podcast_1586765444_03fc21b2ac.this.savePlaylist();
                    if (updateService) {
                        Podcast_1586765444_03fc21b2ac.this.audioService.setPlaylist(Podcast_1586765444_03fc21b2ac.this.playlist);
                        Podcast_1586765444_03fc21b2ac.this.audioService.playerType = 2;
                        Podcast_1586765444_03fc21b2ac.this.audioService.setCacheEnabled(true);
                    }
                    hasModeIndicators();
                    hasPlayerControls();
                    isCacheSupported();
                    Podcast_1586765444_03fc21b2ac.this.supportInvalidateOptionsMenu();
                }
            } else if ("com.belrelia.audiobook.Podcast_1586765444_03fc21b2ac.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Podcast_1586765444_03fc21b2ac.this.startPlaylistExpand();
            } else if ("com.belrelia.audiobook.Podcast_1586765444_03fc21b2ac.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = Podcast_1586765444_03fc21b2ac.this.audioService != null
                        && (Podcast_1586765444_03fc21b2ac.this.audioService.getPlaylist() == null
                        || Podcast_1586765444_03fc21b2ac.this.audioService.getPlaylist().isSamePlaylist(Podcast_1586765444_03fc21b2ac.this.playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Podcast_1586765444_03fc21b2ac.this.getShuffleMode();
                Playlist currentPlaylist = Podcast_1586765444_03fc21b2ac_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Podcast_1586765444_03fc21b2ac.this.playlist = currentPlaylist;
                    Podcast_1586765444_03fc21b2ac.this.playlist.repeatMode = repeatMode;
                    Podcast_1586765444_03fc21b2ac.this.playlist.shuffleMode = shuffleMode;
                    Podcast_1586765444_03fc21b2ac.this.syncServicePlaylist(Podcast_1586765444_03fc21b2ac.this.playlist);
                    Podcast_1586765444_03fc21b2ac.this.bindAdapter();
                    if (updateService) {
                        Podcast_1586765444_03fc21b2ac.this.audioService.setPlaylist(Podcast_1586765444_03fc21b2ac.this.playlist);
                        Podcast_1586765444_03fc21b2ac.this.audioService.playerType = 2;
                        Podcast_1586765444_03fc21b2ac.this.audioService.setCacheEnabled(true);
                    }
                    isCacheSupported();
                    Podcast_1586765444_03fc21b2ac.this.supportInvalidateOptionsMenu();
                }
                // Runs even when the manager had no current playlist, so progress never stays
                // stuck after an expansion broadcast.
                Podcast_1586765444_03fc21b2ac.this.hideRefreshProgress();
            } else if (!"com.belrelia.audiobook.Podcast_1586765444_03fc21b2ac.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.belrelia.audiobook.Podcast_1586765444_03fc21b2ac.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.belrelia.audiobook.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a string that names no
                    // PlaylistStatus constant; only ERROR_EXPANDING ends the progress.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Podcast_1586765444_03fc21b2ac.this.hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * setCurrentPlaylist must run before the SAVE intent, since the manager receives only the file
     * name in the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.belrelia.audiobook.Podcast_1586765444_03fc21b2ac.PlaylistManager.action.SAVE", null, this, Podcast_1586765444_03fc21b2ac_PlaylistManager.class);
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", "Podcast_1586765444_03fc21b2ac_playlist.json");
        Podcast_1586765444_03fc21b2ac_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad again into the same container onCreate used.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (this.shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                // Opens the episode screen only when the service plays this playlist with a valid
                // current index; in every other case a no-current-track toast appears.
                if (this.playlist != null && this.audioService != null) {
                    boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    int currentIndex = this.playlist.getCurrentIndex();
                    if (samePlaylist && currentIndex != -1) {
                        Intent intent = new Intent(this, Podcast_1586765444_03fc21b2ac_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast_1586765444_03fc21b2ac_PlaylistManager.setCurrentPlaylist(this.playlist);
                        startActivity(intent);
                        handled = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved first, so bindAdapter can scroll back to it once the
                // expanded playlist arrives.
                saveListState();
                startPlaylistExpand();
                getEventPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Without a playlist the repeat items count as unhandled and go to super; these
                // calls pass a null message, so no toast appears.
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                // While the service is active, the now-playing text (unless empty or the no-track
                // string) and the current item's uri form the text; for text "Ep" and uri "u" it
                // becomes the listening_to text for "Ep", then " u". Otherwise the current
                // playlist item is described, and an empty result falls back to the app name.
                String shareText = "";
                if (this.audioService != null && this.audioService.isActive()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = describeItem(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, this.accentColor));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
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
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (handled || super.onOptionsItemSelected(menuItem)) {
            return true;
        }
        return false;
    }

    /**
     * Sets the mode on the service and the playlist, stores its name under REPEAT_MODE in a
     * separate named preferences file, and shows the message in the shared toast only when it is
     * non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("com.belrelia.audiobook.SoundBoardActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0 && message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Same as setRepeatMode but without writing preferences, so the shuffle choice lives only in
     * the playlist and the service.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.audioService != null) {
            this.audioService.setShuffleMode(shuffleMode);
        }
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.belrelia.audiobook.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.belrelia.audiobook.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingPermissionRequest != -1 && this.pendingTrackIndex != -1) {
                    saveWithStoragePermission(this.pendingPermissionRequest, this.pendingTrackIndex);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the pending request, then explains why the system write-settings screen is needed.
     * Only the positive button opens it, for this app's package with request code 50; the negative
     * button, any other button and cancel clear the pending values.
     */
    private void saveWithSettingsPermission(int requestCode, int trackIndex) {
        this.pendingPermissionRequest = requestCode;
        this.pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Podcast_1586765444_03fc21b2ac.this.pendingPermissionRequest = -1;
                        Podcast_1586765444_03fc21b2ac.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.belrelia.audiobook"));
                        Podcast_1586765444_03fc21b2ac.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Podcast_1586765444_03fc21b2ac.this.pendingPermissionRequest = -1;
                        Podcast_1586765444_03fc21b2ac.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Podcast_1586765444_03fc21b2ac.this.pendingPermissionRequest = -1;
                Podcast_1586765444_03fc21b2ac.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Before API 23 there is no runtime write-settings check, so writing always counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * for type 1 a telephony-capable device. Each failure shows its own toast; on success the
     * item, folder and type go to SetRingtoneService.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        } else if (this.playlist != null) {
            AudioItem audioItem = null;
            if (this.playlist.isValidIndex(trackIndex)) {
                audioItem = this.playlist.getItem(trackIndex);
            }
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                } else if (hasTelephony() || soundType != 1) {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.belrelia.audiobook.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.belrelia.audiobook.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.belrelia.audiobook.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Valid types are 1 ringtone, 2 notification and 4 alarm; 3 and every other value throw
     * IllegalArgumentException, so callers must map request code 3 to type 4 as they do.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
            case 4:
                return getString(R.string.alarm_sound);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        boolean hasDescription;
        String title;
        boolean hasValue;
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Prepares nothing unless the info dialog is meant to show and its view has been
            // inflated.
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }
            TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    title = this.trackInfoTitle;
                } else {
                    // A missing or empty title is replaced by the track_has_no_title string.
                    title = getString(R.string.track_has_no_title);
                }
                titleText.setText(title);
            }
            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                hasValue = false;
            } else {
                hasValue = true;
            }
            if (hasValue) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(this.trackInfoArtist);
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
            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                hasValue = false;
            } else {
                hasValue = true;
            }
            if (hasValue) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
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
            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                hasValue = false;
            } else {
                hasValue = true;
            }
            if (hasValue) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(this.trackInfoYear);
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
            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                hasValue = false;
            } else {
                hasValue = true;
            }
            if (hasValue) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoShoutcast);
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
            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                hasDescription = false;
            } else {
                hasDescription = true;
            }
            if (hasDescription) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The scroll runs in a posted runnable so it applies after the dialog has laid
                    // out its text.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Podcast_1586765444_03fc21b2ac.this.trackInfoScrollY);
                            }
                        });
                    }
                }
                // Returns after the description because it is the last row; the other rows are
                // already set.
                return;
            }
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionText != null) {
                descriptionText.setVisibility(View.GONE);
            }
        } else if (id == 3) {
            // Three fetch paths: live streams use a remote info task unless their uri equals
            // lastBadHtml, assets open a file descriptor for an asset info task, and all other
            // items use a stream info task. Each stores its task so the progress dialog's cancel
            // can stop it.
            final AudioItem audioItem = this.pendingInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (hasNewBadHtml(audioItem.uri)) {
                        this.pendingInfoItem = audioItem;
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(new Podcast_1586765444_03fc21b2ac$15(this, audioItem));
                        this.trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    // A live stream whose uri equals lastBadHtml skips the query and shows an
                    // empty result at once.
                    showTrackInfo(audioItem, TrackInfo2.empty());
                    return;
                }
                this.pendingInfoItem = audioItem;
                TrackInfoCallback infoListener = new Podcast_1586765444_03fc21b2ac$16(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        String uri = audioItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Joins a non-empty folder and the uri: folder "media" with uri "a.mp3"
                        // opens "media/a.mp3"; a null or empty folder opens the uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Podcast_1586765444_03fc21b2ac$17(this, audioItem));
                        }
                        return;
                    }
                }
                StreamInfoTask streamInfoTask = new StreamInfoTask(infoListener);
                this.trackInfoTask = streamInfoTask;
                streamInfoTask.execute(new String[]{audioItem.uri});
                return;
            }
            // With no pending item, the progress dialog is removed and the failure shown from a
            // posted runnable, after the current prepare call has returned.
            if (this.handler != null) {
                this.handler.post(new Podcast_1586765444_03fc21b2ac$18(this));
            }
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; while lastBadHtml is null, any
     * non-null uri gives true.
     */
    private boolean hasNewBadHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean visible;
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            if (this.playlist != null && this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.getCurrentIndex() != -1) {
                visible = true;
            } else {
                visible = false;
            }
            gotoItem.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Podcast_1586765444_03fc21b2ac.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Podcast_1586765444_03fc21b2ac.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancel acts only while a task exists; removeDialog(3) drops the managed
                        // dialog, so the next showDialog(3) creates it again.
                        if (Podcast_1586765444_03fc21b2ac.this.trackInfoTask != null) {
                            Podcast_1586765444_03fc21b2ac.this.trackInfoTask.cancel(true);
                            Podcast_1586765444_03fc21b2ac.this.trackInfoTask = null;
                            Podcast_1586765444_03fc21b2ac.this.pendingInfoItem = null;
                            Podcast_1586765444_03fc21b2ac.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    void clearTrackInfoTask() {
        this.trackInfoTask = null;
    }

    void clearTrackInfoItem() {
        this.pendingInfoItem = null;
    }

    void resetTrackInfoScroll() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Clears the task and pending item at once, then on the handler's thread removes the progress
     * dialog, fills the info fields, resets the scroll to 0, marks the dialog as showing and shows
     * dialog 2, whose onPrepareDialog then fills the views.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo2) {
        clearTrackInfoTask();
        clearTrackInfoItem();
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Podcast_1586765444_03fc21b2ac.this.removeDialog(3);
                    Podcast_1586765444_03fc21b2ac.this.applyTrackInfo(audioItem, trackInfo2);
                    Podcast_1586765444_03fc21b2ac.this.resetTrackInfoScroll();
                    Podcast_1586765444_03fc21b2ac.this.showingTrackInfo = true;
                    Podcast_1586765444_03fc21b2ac.this.showDialog(2);
                    Podcast_1586765444_03fc21b2ac.this.hasNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * With real info, the title becomes the item title, two line separators and the song title
     * (when that is non-empty), and the status text lists online state, listeners, peak, maximum
     * and bitrate on separate lines. Artist, album and year are always blanked, so those rows stay
     * hidden, and the description comes from the item.
     */
    private void applyTrackInfo(AudioItem audioItem, TrackInfo2 info) {
        String shoutcast;
        // The info is compared by reference with TrackInfo2.empty(); a null or empty result keeps
        // just the item title and no status text.
        if (info != null && info != TrackInfo2.empty()) {
            String property = System.getProperty("line.separator");
            this.trackInfoTitle = info.getSongTitle().length() > 0 ? audioItem.title + property + property + info.getSongTitle() : audioItem.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(property)
                    .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(property)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(property)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(property)
                    .append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Runs off the main thread over the playlist's items, bringing each cache record in line with
     * the files on storage and, when the playback service exists, with its playback state;
     * onPostExecute redraws the rows if anything changed and the task was not cancelled.
     */
    final class CacheUpdateTask extends AsyncTask<Void, Void, Boolean> {
        public CacheUpdateTask() {
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist currentPlaylist = Podcast_1586765444_03fc21b2ac.this.playlist;
            AudioCacheService cacheService = Podcast_1586765444_03fc21b2ac.this.audioCacheService;
            boolean changed = false;
            // Without a playlist and a cache service there is nothing to reconcile, and the result
            // stays false.
            if (currentPlaylist != null && cacheService != null) {
                boolean storageAvailable = StorageChecker.isExternalStorageAvailable();
                boolean downloadAllowed = StorageChecker.isDownloadAllowed();
                // With a playback service, playback statuses are also updated; without one only
                // file presence is checked.
                if (Podcast_1586765444_03fc21b2ac.this.audioService != null) {
                    boolean samePlaylist = Podcast_1586765444_03fc21b2ac.this.playlist.isSamePlaylist(Podcast_1586765444_03fc21b2ac.this.audioService.getPlaylist());
                    // If the service plays another playlist, AudioItem.empty() stands in as the
                    // current item, so isSameAs() matches nothing here.
                    AudioItem current = samePlaylist ? Podcast_1586765444_03fc21b2ac.this.audioService.getCurrentItem() : AudioItem.empty();
                    int size = Podcast_1586765444_03fc21b2ac.this.playlist.size();
                    changed = false;
                    // The loop checks isCancelled before each item, so onStop's cancel ends the
                    // pass early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = Podcast_1586765444_03fc21b2ac.this.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(current);
                            if (cacheService.hasItem(uri)) {
                                CacheItem cacheItem = cacheService.get(uri);
                                // A downloaded flag with unavailable storage or a missing file is
                                // cleared.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && Podcast_1586765444_03fc21b2ac.isCachedFilePresent(cacheService, cacheItem.fileName))) {
                                        cacheService.setDownloadedFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (storageAvailable && Podcast_1586765444_03fc21b2ac.isCachedFilePresent(cacheService, cacheItem.fileName)) {
                                        cacheService.setDownloadedFlag(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                // Queued remote, non-live items are handed to the download call
                                // when StorageChecker allows downloads.
                                if (downloadAllowed && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        cacheService.download(audioItem.uri, false);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; in any other service state its status stays as it is.
                            if (samePlaylist && isCurrent) {
                                if (Podcast_1586765444_03fc21b2ac.this.audioService.isPlaying()) {
                                    cacheService.setStatus(uri, Podcast_1586765444_03fc21b2ac.this.audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                                    changed = true;
                                } else if (Podcast_1586765444_03fc21b2ac.this.audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int size = Podcast_1586765444_03fc21b2ac.this.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = Podcast_1586765444_03fc21b2ac.this.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (cacheService.hasItem(uri)) {
                                CacheItem cacheItem = cacheService.get(uri);
                                if (cacheItem.downloaded) {
                                    // Unchanged items skip to the next one, so only an actual
                                    // correction sets changed below.
                                    if (storageAvailable && Podcast_1586765444_03fc21b2ac.isCachedFilePresent(cacheService, cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setDownloadedFlag(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && Podcast_1586765444_03fc21b2ac.isCachedFilePresent(cacheService, cacheItem.fileName)) {
                                        cacheService.setDownloadedFlag(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (Podcast_1586765444_03fc21b2ac.this.playlist != null) {
                AudioCacheService service = Podcast_1586765444_03fc21b2ac.this.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // A cancelled task or an unchanged cache leaves the rows alone.
            if (!isCancelled() && changed && Podcast_1586765444_03fc21b2ac.this.recyclerView != null) {
                RecyclerView.Adapter adapter = Podcast_1586765444_03fc21b2ac.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
