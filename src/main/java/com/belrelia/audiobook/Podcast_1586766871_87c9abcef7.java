/*
 * Shows a podcast's episode list and drives playback, downloads, ringtone setting and per-track
 * info through an audio service, an audio cache service and a playlist manager service. onCreate
 * either builds the playlist at once from string-array resources or, when the playlist is
 * expandable, asks the playlist manager to load its saved JSON copy. The manager's
 * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED and PLAYLIST_EXPANDED broadcasts then install the result
 * through syncWithServicePlaylist and setupAdapter. onStart binds both services and registers four
 * local broadcast receivers, and onStop saves the playlist, unbinds the services and unregisters
 * the receivers. Playback commands travel as intents to the audio service, while CacheRefreshTask
 * matches each item's cache status against the files on storage and against what is playing.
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

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * setupAdapter hands this activity to the PlaylistAdapter constructor three times, so list events
 * come back to the listener methods here, among them openEpisode and buildContextMenu.
 * Context-menu entries carry an action code as their group id and the track index as their item
 * id.
 */
public class Podcast_1586766871_87c9abcef7 extends AndromoActivity implements View.OnClickListener, ContextListener.EpisodeClickListener, ContextListener.ContextMenuBuilder, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterLongClickListener {

    /**
     * Stays -1 until onCreate looks it up by this class's name through AppUtils.getActivityId.
     * Both share handlers pass it to AppUtils.getActivityName for their fallback text.
     */
    int             activityId              = -1;
    /**
     * Static, so every instance shares it. buildContextMenu offers the download and
     * download-and-play entries only while it is true.
     */
    private static  boolean                 showDownloadOptions     = true;

    /**
     * One checker shared by all instances, asked by isParentReachable with the key "material".
     */
    private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();

    // Permission group and track index waiting for a permission result.
    private int pendingPermissionGroup = -1;
    /**
     * Both pending fields are -1 when nothing is waiting. handleStorageAction and
     * requestWriteSettingsPermission set them; the dialog listeners and onActivityResult put them
     * back to -1 once the answer is known, and onRequestPermissionsResult resets them whatever the
     * request code.
     */
    private int pendingTrackIndex = -1;

    // Play the first track once the playlist and the audio service are ready.
    boolean refreshPending;
    /**
     * Set true by onRetainCustomNonConfigurationInstance and back to false by onPause.
     */
    private boolean retainingInstance;

    /**
     * Created lazily by setRepeatMode or setShuffleMode and then given new text and shown again,
     * so both methods share one Toast instead of making one per message.
     */
    private Toast toast = null;

    private int progressColor = -536870913;
    private int selectorColor = -536870913;

    // Keep track when audio cache service binding was requested.
    private boolean cacheServiceBindRequested;

    // Keep track when audio service is bound or connecting.
    private boolean audioServiceBindRequested;

    // Broadcast receivers.
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and onStop
     * unregisters it and sets the field back to null, so a second onStart without an onStop never
     * registers a duplicate.
     */
    private AudioCacheServiceReceiver audioCacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Keep track whether ringtone, notification, and alarm options are enabled.
    private boolean ringtoneEnabled = false;
    /**
     * These flags gate the ringtone, notification, alarm and share context-menu entries and their
     * handlers in onContextItemSelected; a false flag makes the handler do nothing even when its
     * menu group arrives.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    /**
     * onCreateOptionsMenu reads this to decide whether the toolbar share item is pinned as an
     * always-shown action or removed; it starts false.
     */
    private boolean shareMenuEnabled;

    // Refresh menu item and its progress animation.
    private MenuItem refreshMenuItem;
    private boolean refreshInProgress;                             // Start the animation once the menu item is available.
    /**
     * True when the options menu should keep its refresh item. It is saved with the instance state
     * because the onCreate branch that waits for a running load recomputes it only on a fresh
     * start.
     */
    private boolean refreshNeeded;
    /**
     * Chooses between loading a saved playlist through the manager and building one from
     * resources, and decides whether onStop saves the playlist and whether onRestart checks the
     * manager's status.
     */
    private boolean playlistExpandable;

    // For blinking the time-current when playback is loading:
    private boolean blinkVisible = false;
    /**
     * Constructed together with the activity, so it posts to the main thread; showTrackInfo and
     * the track-info lookup in onPrepareDialog use it to work with dialogs from callbacks.
     */
    private final Handler uiHandler = new Handler();

    // Audio service connection.
    private boolean audioServiceBound = false;
    /**
     * Set from the binder in audioServiceConnection and cleared in onDestroy. Handlers check it
     * for null because commands can arrive before the binding completes.
     */
    private AudioService audioService;

    // Information for track-info dialog.
    boolean showingTrackInfo;
    /**
     * Scroll offset of the description's ScrollView in dialog 2: captured in onSaveInstanceState,
     * applied again by onPrepareDialog, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * These strings fill the sections of dialog 2. onPrepareDialog hides each section whose string
     * is null or empty, and all of them are saved to and read back from the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up; non-null means a lookup is pending. onSaveInstanceState
     * stores it, and onCreate treats a restored one like a showing dialog when it picks the
     * playlist's maximum age.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup. The progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewBadHtml compares item URLs with this value, and it is kept across recreation under the
     * key "LastBad7Html". Because it is volatile, a write from any thread is visible to the next
     * read on another.
     */
    volatile String lastBadHtml;
    /**
     * Root view of dialog 2, inflated once in onCreateDialog and searched by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * The list this screen shows. It is replaced by the service's copy when both describe the same
     * playlist, and by the manager's result on PLAYLIST_LOADED or PLAYLIST_EXPANDED.
     */
    private Playlist playlist;
    private CacheSnapshot cacheSnapshot;

    // Track to play automatically, taken from the launching intent.
    int autoPlayTrack = -1;

    /**
     * Rotation of the default display, taken at the end of onCreate; stays -1 when no display is
     * returned.
     */
    private int displayRotation = -1;

    // Service connection to sync the playlist and play the requested track.
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Adopts or hands over the playlist, refreshes cache statuses and performs any pending
        // auto-play once the audio service is bound. This may run before or after the playlist
        // exists; setupAdapter handles the other order.
        @Override public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The cast throws ClassCastException if the service returns any other kind of IBinder.
            ServiceBinder binder = (ServiceBinder) rawBinder;
            audioService = (AudioService) binder.serviceRef.get();
            audioServiceBound = true;
            // Without a playlist nothing is synced here; when the playlist arrives later,
            // setupAdapter performs the same auto-play step.
            if (playlist != null) {
                // Sync playlist with audio service.
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A non-empty service playlist is adopted only when it is the same playlist,
                    // keeping the current index and state the service is using. A different one is
                    // left untouched, and an empty or missing one receives ours.
                    if (servicePlaylist != null && servicePlaylist.size() != 0)
                    {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            // Service was shut down but restarted
                            playlist = servicePlaylist;
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);

                            // There may already be an adapter instance.
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            // The adapter, if already built, is pointed at the adopted instance so
                            // that its rows read the same current track as the service.
                            if (adapter != null)
                                adapter.setPlaylist(servicePlaylist);
                            if (seekBar != null)
                                seekBar.setMax(Math.max(audioService.getDuration(), 0));

                        }
                    }
                    else {
                        // Service has no playlist (yet).
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                    }

                    // Statuses depend on what the service is playing, so they are recomputed now
                    // that the service is reachable.
                    cacheRefreshTask = new CacheRefreshTask();
                    if (cacheRefreshTask != null)
                        cacheRefreshTask.execute();

                    // Play now or wait for button?
                    if (autoPlayTrack >= 0) {
                        // A launch-intent track index wins over refreshPending. Both are cleared,
                        // so each auto-play happens at most once.
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        refreshPending = false;
                    }
                    else if (refreshPending) {
                        playTrack(0);
                        refreshPending = false;
                    }
                }
            }
            // Rebuilds the options menu so that onPrepareOptionsMenu checks again whether
            // go-to-current-track is visible.
            supportInvalidateOptionsMenu();
        }

        @Override public void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is reset; onDestroy clears the audioService reference.
            audioServiceBound = false;
        }
    };

    // Service connection for audio cache service.
    boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Connects the cache service: selects this screen's cache file, turns caching back on for
        // a service already playing this playlist, gives the adapter the cache and starts a status
        // refresh.
        @Override public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            ServiceBinder binder = (ServiceBinder) rawBinder;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            // Load cache snapshot: the activity will respond to the resulting broadcast.
            audioCacheService.mergeAndDelete("audio_cache.dat");
            // onStart runs the same pair while the service is still bound.
            // AudioCacheServiceReceiver accepts LOADED only for these two file names.
            audioCacheService.selectCache("Podcast_1586766871_87c9abcef7_cache.dat");

            // Caching is switched on only when the service is playing this very playlist, so a
            // different playlist on the service is left as it is.
            if (audioService != null && playlist != null)
                if (playlist.isSamePlaylist(audioService.getPlaylist()))
                    audioService.setCacheEnabled(true);

            // There may already be an adapter instance.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            // The adapter may have been built before this connection, with a null cache.
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }

            // Statuses can only be reconciled once the cache service is reachable, so a refresh
            // starts here as well.
            cacheRefreshTask = new CacheRefreshTask();
            if (cacheRefreshTask != null)
                cacheRefreshTask.execute();
        }

        // After an unexpected disconnect the adapter stops reading cache state and the snapshot is
        // dropped; onStop clears audioCacheService itself.
        @Override public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            cacheSnapshot = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(null);
            }
        }
    };

    /**
     * Each tick applies the current blinkVisible and then flips it, so runs alternate: the first
     * run hides the time text, the second shows it, and so on.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility((blinkVisible ? View.VISIBLE : View.INVISIBLE));
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Looked up lazily by seekBarUpdater and AudioServiceReceiver the first time they need it.
     */
    private TextView currentTimeText;
    /**
     * Found in onStart and set to null in onStop, so updates that arrive while the screen is
     * stopped skip the bar.
     */
    private SeekBar seekBar;

    private TextView trackTitleText;
    /**
     * Last text put into the track-title view, kept so that onSaveInstanceState can store it and
     * onCreate can apply it again.
     */
    private String statusText;
    /**
     * Palette colour from onToolbarSwatchReady; a palette value of -1 leaves the old value in
     * place.
     */
    private int toolbarColor;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Holds the most recently started refresh; onStop cancels the one held here.
     */
    private CacheRefreshTask cacheRefreshTask;

    // Player type from the podcast preferences.
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Copies the service's position into the seek bar and the time text. It posts itself again
     * every 1000 ms while the service reports playing, so the loop ends by itself when playback
     * stops.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            // Ends the chain once the service or the bar is gone, as after onStop.
            if (audioService == null || seekBar == null)
                return;

            int seekPos = audioService.getPosition();
            // A position of -1 is shown as "0:00" instead of being formatted.
            if (seekPos != -1) {
                seekBar.setProgress(seekPos);
                if (currentTimeText == null)
                    currentTimeText = (TextView) findViewById(R.id.time_current);
                if (currentTimeText != null) {
                    currentTimeText.setText(TimeFormatter.formatTime(seekPos));
                }
            }
            else {
                seekBar.setProgress(seekPos);
                if (currentTimeText == null)
                    currentTimeText = (TextView) findViewById(R.id.time_current);
                if (currentTimeText != null) {
                    currentTimeText.setText("0:00");
                }
            }

            if (audioService.isPlaying())
                seekBar.postDelayed(seekBarUpdater, 1000);
        }
    };

    /**
     * The notification id is also the PendingIntent request code. With flag 0, an equal intent
     * with an equal code would return the existing PendingIntent, so distinct ids keep each
     * download's play intent separate.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int notificationId) {

        Intent intent = buildPlayIntent(context, playlist, trackIndex, title);

        return PendingIntent.getService(context, notificationId, intent, 0);
    }

    /**
     * Builds the PLAY intent for AudioService with the track index, player type 2, the playlist id
     * and the playlist manager's action prefix, plus a PendingIntent that starts a load of this
     * screen's saved playlist file.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("com.belrelia.audiobook.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
        if (playlist != null)
            intent.putExtra("com.belrelia.audiobook.extra.PLAYLIST_ID", playlist.id);

        String actionPrefix = Podcast_1586766871_87c9abcef7_PlaylistManager.getActionPrefix();
        intent.putExtra("com.belrelia.audiobook.extra.PLAYLIST_MANAGER_PREFIX", actionPrefix);

        // A null or empty title leaves the TITLE extra out.
        if (title != null && !title.isEmpty())
            intent.putExtra("com.belrelia.audiobook.extra.TITLE", title);

        Intent loadIntent = Podcast_1586766871_87c9abcef7_PlaylistManager.buildLoadIntent(context, "Podcast_1586766871_87c9abcef7_playlist.json");
        // A fresh IdGenerator value as request code keeps each load PendingIntent separate from
        // earlier ones for the same file.
        PendingIntent loadPendingIntent = PendingIntent.getService(context, IdGenerator.next(), loadIntent, 0);
        intent.putExtra("com.belrelia.audiobook.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return intent;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1586766871_87c9abcef7_activity_title);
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
     * Formats an item as "title (album, artist, date) uri" for sharing, dropping absent parts, and
     * wraps the result in the listening_to string. For example, title "Ep 9" with only an artist
     * "Ann" gives "Ep 9 (Ann) " followed by the URI. An item without a title contributes just its
     * URI, and a null item passes an empty string to listening_to.
     */
    private String buildShareText(AudioItem audioItem) {
        String nowPlaying = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String date = audioItem.date;
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveDate = (date != null && date.length() > 0);

                // The parenthesis is added only when at least one of album, artist or date is
                // present; the first part present gets no leading comma.
                if (haveAlbum || haveArtist || haveDate) {
                    Date fileDate;
                    title += " (";
                    if (haveAlbum) {
                        title += album;
                        if (haveArtist)
                            title += (", " + artist);
                        if (haveDate) {
                            // Dates are parsed with DateParser and shown in abbreviated form
                            // through DateUtils, in the device's locale.
                            fileDate = DateParser.parse(date);
                            title += (", " + DateUtils.formatDateTime(this, fileDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                        }
                    }
                    else if (haveArtist) {
                        title += artist;
                        if (haveDate) {
                            fileDate = DateParser.parse(date);
                            title += (", " + DateUtils.formatDateTime(this, fileDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                        }
                    }
                    else if (haveDate) {
                        fileDate = DateParser.parse(date);
                        title += (DateUtils.formatDateTime(this, fileDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                    }

                    title += ")";
                }

                // The title was checked as non-empty above, so a single space always separates it
                // from the URI.
                if (title.length() > 0)
                    nowPlaying += title + " ";

                nowPlaying += audioItem.uri;
            }
            else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0)
                    nowPlaying += audioItem.uri;
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Stores the request and track as pending. It then either makes the ringtone, notification or
     * alarm change at once, when external-storage write permission is held, or asks for that
     * permission; onRequestPermissionsResult finishes the job with the stored track.
     */
    private void handleStorageAction(int requestCode, final int trackIndex) {
        pendingPermissionGroup = requestCode;
        pendingTrackIndex = trackIndex;

        // We need the android.permission.WRITE_EXTERNAL_STORAGE.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the explanation dialog comes first. OK requests the
            // permission with pendingPermissionGroup as request code, while Cancel or Back clears
            // both pending fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast_1586766871_87c9abcef7.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionGroup);
                                        break;

                                    default:                // BUTTON_NEUTRAL, BUTTON_NEGATIVE
                                        pendingPermissionGroup = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override public void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionGroup = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {
                // No rationale is needed, so the permission is requested directly, with the action
                // number as request code so that onRequestPermissionsResult can tell the three
                // actions apart.
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else {
            // Request codes map to setSound types: 1 (ringtone) to 1, 2 (notification) to 2, 3
            // (alarm) to 4. The alarm type is 4, not 3, and soundTypeName rejects 3.
            switch (requestCode) {
                case 1:         // Ringtone.
                    setSound(trackIndex, 1);
                    break;
                case 2:         // Notification.
                    setSound(trackIndex, 2);
                    break;
                case 3:         // Alarm.
                    setSound(trackIndex, 4);
                    break;
            }

            pendingPermissionGroup = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Starts the playlist manager's LOAD for this screen's JSON file, passing maxAgeMillisecs
     * through unchanged, for example 86,400,000 for one day. PlaylistManagerReceiver reacts to the
     * manager's PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.belrelia.audiobook.Podcast_1586766871_87c9abcef7.PlaylistManager.action.LOAD", null, this, Podcast_1586766871_87c9abcef7_PlaylistManager.class);
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", "Podcast_1586766871_87c9abcef7_playlist.json");
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    void clearTrackInfoTask() {
        trackInfoTask = null;
    }

    void clearTrackInfoItem() {
        trackInfoItem = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Clears the lookup task and item first. It then posts to the main thread to drop progress
     * dialog 3, fill the track-info fields from the playlist item and the optional live metadata,
     * and show dialog 2. Because trackInfoItem is null afterwards, preparing dialog 3 again finds
     * nothing to look up.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        clearTrackInfoTask();
        clearTrackInfoItem();

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override public void run() {
                    removeDialog(3);

                    String shoutcast = "";
                    // TrackInfo2.empty() is compared by reference; any other info adds the
                    // metadata title and five status lines.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String newline = System.getProperty("line.separator");

                        // If there is a title from metadata, show it under the one given in the playlist.
                        String name = trackInfo.getSongTitle();
                        // A metadata title goes under the playlist title after a blank line: "Ep
                        // 9" and "Song" give "Ep 9", two line separators, then "Song". An empty
                        // metadata title keeps just the playlist title.
                        trackInfoTitle = (name.length() > 0) ? audioItem.title + newline + newline + name : audioItem.title;

                        // A status of 0 selects the offline heading; any other value selects the
                        // online one.
                        String statusHeading = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String listenersHeading = getString(R.string.metadata_current_listeners,   trackInfo.currentListeners, trackInfo.uniqueListeners);
                        String peakHeading      = getString(R.string.metadata_peak_listeners,      trackInfo.peakListeners);
                        String maxHeading       = getString(R.string.metadata_max_listeners,       trackInfo.maxListeners);
                        String bitrateHeading   = getString(R.string.metadata_bitrate,             trackInfo.bitrate);

                        shoutcast = statusHeading   + newline +
                                listenersHeading    + newline +
                                peakHeading         + newline +
                                maxHeading          + newline +
                                bitrateHeading;
                    }
                    else {
                        trackInfoTitle = audioItem.title;
                    }

                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those three sections; only the title, the status block and the description
                    // can appear.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = audioItem.description;

                    // New content starts at the top, not at a scroll offset left over from an
                    // earlier dialog.
                    resetTrackInfoScroll();
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the service and the local playlist, stores its name under REPEAT_MODE in
     * a named preferences file with a synchronous commit, and shows msg when it is non-empty. The
     * options menu passes null to skip the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getSharedPreferences("com.belrelia.audiobook.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            if (msg != null && msg.length() > 0) {
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

                if (toast != null) {
                    toast.setText(msg);
                    toast.show();
                }
            }
        }
    }

    /**
     * Same as setRepeatMode, except that the shuffle mode is not written to preferences.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (audioService != null)
            audioService.setShuffleMode(shuffleMode);

        if (playlist != null)
            playlist.shuffleMode = shuffleMode;

        if (msg != null && msg.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Both buttons share clickListener, which tells them apart by its which argument. The cancel
     * listener covers back presses and outside taps, which don't reach the click listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(Podcast_1586766871_87c9abcef7.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();

    }

    /**
     * Returns false for a null URL or for a URL equal to the text kept in lastBadHtml (the page a
     * stream sent in place of its status page), so that live metadata is not fetched again for it.
     */
    private boolean isNewBadHtml(String url) {
        if (url == null)
            return false;

        // Have we seen this html?
        if (url.equals(lastBadHtml))
            return false;

        return true;
    }

    /**
     * Stores the request as pending and asks the user to allow changes to system settings. OK
     * opens the system write-settings screen with request code 50, which onActivityResult handles;
     * any other answer clears the pending fields.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingPermissionGroup = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                //noinspection InlinedApi
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Limits the settings screen to this app's package.
                                intent.setData(Uri.parse("package:com.belrelia.audiobook"));
                                startActivityForResult(intent, 50);
                                break;

                            default:                // BUTTON_NEUTRAL, BUTTON_NEGATIVE
                                pendingPermissionGroup = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionGroup = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Keeps the text for onSaveInstanceState and shows it in the track-title view. The view is
     * looked up lazily because playTrack and onStop drop the cached reference.
     */
    private void setStatusText(String statusText) {
        this.statusText = statusText;

        if (trackTitleText == null)
            trackTitleText = (TextView) findViewById(R.id.track_title);

        if (trackTitleText != null)
            trackTitleText.setText(statusText);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Result of the write-settings permission screen.
        if (requestCode == 50) {
            // The screen's result code is not used; the permission is checked again instead. If it
            // is granted, the stored action continues through handleStorageAction, which still
            // needs storage permission.
            if (canWriteSettings()) {
                if (pendingPermissionGroup != -1 && pendingTrackIndex != -1)
                    handleStorageAction(pendingPermissionGroup, pendingTrackIndex);
            }
            else {
                pendingPermissionGroup = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the transport buttons and the shuffle and repeat indicators. Play hands the local
     * playlist to the service and starts its current index, or 0 without a playlist. Previous and
     * next go to the service only when it plays this playlist; otherwise they just move the local
     * cursor and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);

                startService(intent);

                eventPrefix();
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
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so the toggle turns it off.
            if (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist the state
            // counts as OFF, so the next mode is ONE_TRACK, applied to the service and the
            // preferences only.
            switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Decodes entries added by buildContextMenu: the group id selects the action and the item id
     * is the track index. Known groups return true even when their flag or a null service made
     * them do nothing; unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled = false;

        int trackIndex = menuItem.getItemId();
        if (trackIndex != -1) {
            handled = true;

            switch (menuItem.getGroupId()) {

                // Ringtone-style actions need two permissions in turn: write-settings first, then
                // external storage through handleStorageAction. Groups 1, 2 and 3 are reused as
                // request codes.
                case 1:         // Set ringtone.
                    if (ringtoneEnabled) {
                        if (canWriteSettings())
                            handleStorageAction(1, trackIndex);
                        else
                            requestWriteSettingsPermission(1, trackIndex);
                    }
                    break;
                case 2:         // Set notification tone.
                    if (notificationEnabled) {
                        if (canWriteSettings())
                            handleStorageAction(2, trackIndex);
                        else
                            requestWriteSettingsPermission(2, trackIndex);
                    }
                    break;
                case 3:         // Set alarm tone.
                    if (alarmEnabled) {
                        if (canWriteSettings())
                            handleStorageAction(3, trackIndex);
                        else
                            requestWriteSettingsPermission(3, trackIndex);
                    }
                    break;
                // Shares the selected track's text as plain text, falling back to the activity
                // name when buildShareText returns an empty string, or shows a toast with the
                // reason no intent could be built.
                case 4:         // Share.
                    if (shareEnabled) {
                        Intent intent = null;
                        int errResId = -1;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String nowPlaying = buildShareText(audioItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, AppUtils.getActivityName(Podcast_1586766871_87c9abcef7.this, activityId));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                            }
                            else {
                                errResId = R.string.error_could_not_get_selected_item;
                            }
                        }
                        else {
                            errResId = R.string.error_no_playlist;
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                        else if (errResId != -1) {
                            Toast.makeText(this, errResId, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // trackInfoItem must be set before showDialog(3), because preparing that dialog
                // reads it to choose and start the lookup.
                case 6:         // Info.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Only remote, non-live items are downloaded. The request carries AUTOPLAY
                // together with a PendingIntent that starts playback of this track.
                case 11:        // Download and play.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                            int notificationId = IdGenerator.next();

                            PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, trackIndex, item.title, notificationId);
                            if (pendingIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request goes out as a DOWNLOAD intent, which also starts the
                                // service.
                                if (audioCacheService != null) {
                                    audioCacheService.download(item.uri, false, true, pendingIntent);
                                }
                                else {
                                    Intent downloadPlayIntent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadPlayIntent.putExtra("com.belrelia.audiobook.extra.FROM_URI", item.uri);
                                    downloadPlayIntent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", true);
                                    downloadPlayIntent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadPlayIntent);
                                }

                                eventPrefix();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Plain download: the same remote, non-live check, with autoplay off.
                case 12:        // Download.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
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

                // Cancelling goes only through the bound cache service.
                case 13:        // Cancel download.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Stream and Play share playTrack, which resumes from any progress the cache
                // remembers.
                case 14:        // Stream.
                case 15:        // Play now.
                    playTrack(trackIndex);
                    eventPrefix();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and Stop act only when the service is playing this playlist and the chosen
                // track is its current one.
                case 16:        // Pause.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:        // Stop.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // For the current track, the player seeks to 0 and the cache's saved progress is
                // set to zero. For any other track only the saved progress is set to zero, which
                // needs the cache service. The list redraws only if something was reset.
                case 18:        // Rewind.
                    // Reset the track's position.
                    if (audioService != null && playlist != null) {
                        boolean didRewind = false;
                        boolean currentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                        if (currentTrack) {
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            didRewind = true;
                        }
                        else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                                didRewind = true;
                            }
                        }

                        if (didRewind) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // Deletes the cached file through the bound service, or through a DELETE intent to
                // the cache service when it isn't bound.
                case 19:        // Delete.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.belrelia.audiobook.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                            else {
                                audioCacheService.deleteCache(item.uri);
                            }
                        }
                    }
                    break;

                default:
                    handled = false;
                    break;
            }
        }

        if (handled)
            return true;

        return super.onContextItemSelected(menuItem);
    }

    /**
     * Sets up the list, restores dialog and refresh state, reads the auto-play track from a fresh
     * launch, and either starts the playlist manager or builds the playlist directly. The services
     * are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained here, before onStart registers the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1586766871_87c9abcef7_activity_title);

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Looked up once per instance, since the field starts at -1.
        if (activityId == -1)
            activityId = AppUtils.getActivityId(this, "com.belrelia.audiobook.Podcast_1586766871_87c9abcef7");

        boolean hasRestoredState = (savedInstanceState != null);

        boolean haveGettingInfo = false;

        // view state
        if (hasRestoredState) {
            // The keys here must match those written in onSaveInstanceState.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A pending lookup counts like a showing dialog below and forces a maximum age of 0
            // when the playlist is loaded.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                haveGettingInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setStatusText(statusText);

            // A refresh animation that was pending when the state was saved starts again once
            // onCreateOptionsMenu finds the refresh item.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The auto-play extra is read only when there is no saved state, so recreating the
        // activity doesn't start the track again.
        if (intent != null && !hasRestoredState) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play of track 0 stays off here; only an AutoPlayTrack extra starts playback from
        // this path.
        refreshPending = false;

        // Start the task to load the playlist.
        if (!Podcast_1586766871_87c9abcef7_PlaylistManager.isLoadingOrExpanding(this)) {

            // Determine if playlist is expandable.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1586766871_87c9abcef7_track_types, R.array.Podcast_1586766871_87c9abcef7_track_files);
            // The manager isn't busy in this branch, so this screen starts the work itself. If the
            // manager were already loading or expanding, the else branch would wait for its
            // broadcast instead of asking a second time.
            if (playlistExpandable) {
                // The load below asks for a maximum age of 0 when track info is showing or being
                // fetched, and otherwise 24*60*60*1000 = 86,400,000 ms.
                refreshNeeded = true;

                // Load the saved playlist, at most a day old unless the track info is being shown.
                loadPlaylist(showingTrackInfo || haveGettingInfo ? 0 : 24 * 60 * 60 * 1000);
            }
            else {
                // Build the playlist from the resources.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // Non-expandable playlists are built at once from four parallel string arrays,
                // under the same name that expandPlaylist uses, and the adapter is attached
                // straight away.
                builder.name = "Podcast_1586766871_87c9abcef7/podcast_playlist_59";
                Playlist.PlaylistExpander expander = builder.fromResources(this, R.array.Podcast_1586766871_87c9abcef7_track_files, R.array.Podcast_1586766871_87c9abcef7_track_titles, R.array.Podcast_1586766871_87c9abcef7_track_descriptions, R.array.Podcast_1586766871_87c9abcef7_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                // In a new instance, playlist and audioService are both still null here, so this
                // resolves to SEQUENTIAL.
                expander.shuffleMode = resolveShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.detailActivityClassName = "com.belrelia.audiobook.Podcast_1586766871_87c9abcef7_Episode";
                playlist = expander.build();

                setupAdapter();
            }
        }
        else {
            // A saved playlist will be found if PLAYLIST_LOADED comes through.
            if (savedInstanceState == null)
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1586766871_87c9abcef7_track_types, R.array.Podcast_1586766871_87c9abcef7_track_files);

            // On a fresh start the flags above were computed; after recreation the restored values
            // are kept. An expansion in progress shows the refresh animation, which
            // startRefreshAnimation defers if the menu item doesn't exist yet.
            if (Podcast_1586766871_87c9abcef7_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
    }

    /**
     * Creates the managed dialogs: 2 shows track info from the trackInfo fields, and 3 is an
     * indeterminate progress shown while info is fetched. Each dialog is created once until
     * removeDialog is called, and onPrepareDialog fills it on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog alertDialog;
        switch (id) {

            case 2:         // Track info.
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                // OK and Cancel both clear showingTrackInfo, so the saved state no longer reports
                // the dialog as showing.
                alertDialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:         // Getting track info.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress stops the running task and clears the item;
                        // removeDialog discards the dialog, so the next Info request creates a new
                        // one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                alertDialog = progressDialog;
                break;

            default:
                alertDialog = super.onCreateDialog(id);
                break;
        }
        return alertDialog;
    }

    /**
     * Share is kept as an always-visible action only when shareMenuEnabled is set. Refresh is kept
     * only when refreshNeeded is set, and a deferred refresh animation starts here once the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();

        mi.inflate(R.menu.podcast_list_options_menu, menu);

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

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress)
                startRefreshAnimation();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup and drops the references to the item and the service before the
     * activity goes away.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Dispatches toolbar items. The shuffle and repeat items need a playlist and report unhandled
     * without one, so the superclass sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.share:
                if (onOptionsShare(item))
                    handled = true;
                break;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;

            case R.id.refresh:
                if (onOptionsRefresh(item))
                    handled = true;
                break;

            case R.id.stop:
                if (onOptionsStopPlayback(item))
                    handled = true;
                break;

            case R.id.shuffle_mode_on:
                if (playlist != null) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                if (playlist != null) {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    handled = true;
                }
                break;

            // Repeat items from the menu pass a null message, so no toast appears, unlike with the
            // repeat indicator button.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                if (onOptionsGotoCurrentTrack(item))
                    handled = true;
                break;

            default:
                break;
        }

        if (handled)
            return true;

        return super.onOptionsItemSelected(item);
    }

    /**
     * Stores the list position and the playlist state whenever the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveScrollState();

        retainingInstance = false;
    }

    /**
     * Fills dialog 2 again from the trackInfo fields, or, for dialog 3, starts the lookup that
     * fetches them.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {

            case 2:         // Track info.
                // Each of the five sections below has a heading, a divider line and text. All
                // three are shown together when the section's string is non-empty and set to GONE
                // otherwise; any of the views may be missing from the layout.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    // A missing title shows the track_has_no_title text instead of an empty line.
                    if (textView != null)
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override public void run() {
                                        // Restore the saved scroll position once laid out.
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:         // Getting track info.
                // Dialog 3 starts the lookup when it is prepared. A null item means the lookup was
                // cancelled or has already finished, so the dialog closes itself with the failure
                // toast.
                final AudioItem audioItem = trackInfoItem;

                if (audioItem == null) {
                    if (uiHandler != null) {
                        uiHandler.post(new Podcast_1586766871_87c9abcef7$18(this));
                    }
                    return;
                }

                // Live streams are queried remotely, unless their URL is the text kept in
                // lastBadHtml, in which case empty info is shown at once.
                if (audioItem.type.isLiveStream()) {
                    if (!isNewBadHtml(audioItem.uri)) {
                        showTrackInfo(audioItem, TrackInfo2.empty());
                        break;
                    }

                    // Kept non-null while the lookup runs, so onSaveInstanceState records it.
                    trackInfoItem = audioItem;

                    // The remote task queries the item's URL; its callback object is built with
                    // this activity and the item.
                    RemoteInfoTask remoteInfoTask = new RemoteInfoTask(new Podcast_1586766871_87c9abcef7$15(this, audioItem));
                    trackInfoTask = remoteInfoTask;
                    remoteInfoTask.execute(audioItem.uri);
                }
                else {
                    trackInfoItem = audioItem;

                    TrackInfoCallback resultListener = new Podcast_1586766871_87c9abcef7$16(this, audioItem);

                    // Assets are opened relative to the playlist's folder when it has one: folder
                    // "audio" and URI "ep1.mp3" give "audio/ep1.mp3".
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(resultListener);
                        trackInfoTask = assetInfoTask;

                        try {
                            String path = audioItem.uri;
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
                                path = playlist.folder + "/" + path;

                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(path);
                            assetInfoTask.execute(assetFileDescriptor);
                        }
                        catch (IOException e) {
                            // If the asset can't be opened, no task runs: task and item are
                            // cleared, and a runnable built with the item is posted to the main
                            // thread.
                            e.printStackTrace();
                            //  FileNotFoundException is child of IOException.
                            trackInfoTask = null;
                            trackInfoItem = null;

                            // Update the info to identify what kind of error happened.
                            if (uiHandler != null) {
                                uiHandler.post(new Podcast_1586766871_87c9abcef7$17(this, audioItem));
                            }
                        }
                    }
                    else {
                        // Items that are neither live nor assets are probed from their URI by a
                        // StreamInfoTask.
                        StreamInfoTask streamInfoTask = new StreamInfoTask(resultListener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(audioItem.uri);
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * The go-to-current-track item is visible only when the service plays this playlist and that
     * playlist has a current index, the same test onOptionsGotoCurrentTrack makes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean enabled = false;
            if (playlist != null && audioService != null) {
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (matches && currentIndex != -1)
                    enabled = true;
            }

            item.setVisible(enabled);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * An empty grantResults array, as after an interrupted request, counts as denied. Request
     * codes 1, 2 and 3 map to setSound types 1, 2 and 4 for pendingTrackIndex, and both pending
     * fields are cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:         // Ringtone.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, 1);
                }
                break;
            case 2:         // Notification.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, 2);
                }
                break;
            case 3:         // Alarm.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionGroup = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists, checks the manager's stored status when the screen returns:
     * EXPANDED triggers a new expansion, SAVED reloads the saved file with a one-day maximum age,
     * and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            // Do a mini-refresh.
            AdLoader.reset();

            // And check the current state of the expander.
            PlaylistStatus playlistStatus = Podcast_1586766871_87c9abcef7_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                // Refresh the saved playlist if more than a day old.
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the lookup item, the track-info texts, the refresh flags and the status text under
     * the keys onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // If we were getting track info, keep track of it to continue.
        if (trackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while dialog 2 is showing; otherwise
        // no TrackInfoScrollY is written, and onCreate restores 0.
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

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service once per start, with audioServiceBindRequested blocking a second
     * bind while the first is still connecting. It also starts and binds the cache service and
     * registers the receivers.
     */
    @Override
    public void onStart() {
        super.onStart();
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        // Read again on every start, so a change made in PodcastPreferences takes effect when the
        // user returns.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!audioServiceBound) {
            if(!audioServiceBindRequested) {
                audioServiceBindRequested = true;

                Intent intent = new Intent("com.belrelia.audiobook.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (!cacheServiceBound) {
            if (!cacheServiceBindRequested) {
                cacheServiceBindRequested = true;
                // Starting the service before binding it keeps it alive after onStop unbinds it,
                // until something stops it.
                Intent intent = new Intent("com.belrelia.audiobook.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
                startService(intent);
                bindService(intent, cacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
            }
        }
        else {
            // Already bound, so only the cache files are selected again, as onServiceConnected
            // does.
            if (audioCacheService != null) {
                audioCacheService.mergeAndDelete("audio_cache.dat");
                audioCacheService.selectCache("Podcast_1586766871_87c9abcef7_cache.dat");
            }
        }

        // Local broadcasts stay within this process. Each filter lists the actions delivered to
        // its receiver.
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
            if (audioCacheReceiver != null)
                localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.belrelia.audiobook.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.belrelia.audiobook.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.belrelia.audiobook.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.belrelia.audiobook.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.belrelia.audiobook.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.belrelia.audiobook.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.belrelia.audiobook.Podcast_1586766871_87c9abcef7.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.belrelia.audiobook.Podcast_1586766871_87c9abcef7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.belrelia.audiobook.Podcast_1586766871_87c9abcef7.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.belrelia.audiobook.Podcast_1586766871_87c9abcef7.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.belrelia.audiobook.Podcast_1586766871_87c9abcef7.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }
    }

    /**
     * Saves the playlist if it is expandable and the manager isn't already saving or expanding. It
     * then cancels the refresh, unbinds both services, asks the cache to save, and unregisters the
     * receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the current playlist.
        if (playlistExpandable) {
            if (!Podcast_1586766871_87c9abcef7_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBindRequested = false;
        }

        // The adapter stops reading cache state before the cache service reference is dropped
        // below.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache(null);
        }
        // requestSave is called even when the service is not bound, so it receives a null service in
        // that case.
        AudioCacheService.requestSave(this, audioCacheService);
        // The service reference is cleared only after requestSave has received it.
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBindRequested = false;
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

        // The views are dropped, so later broadcasts and setStatusText look them up again.
        trackTitleText = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int paletteColor, int toolbarColor) {
        if (paletteColor != -1)
            this.toolbarColor = paletteColor;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * While the service is active, shares its now-playing text (unless it equals the no_track
     * string) plus the current item's URI. Otherwise it shares the local current item through
     * buildShareText, and with neither it shares the activity name.
     */
    boolean onOptionsShare(MenuItem item) {

        String nowPlaying = "";
        if (this.audioService != null && this.audioService.isActive()) {

            String helper = audioService.getNowPlayingText();
            if (helper != null && helper.length() > 0 && !helper.equals(getString(R.string.no_track)))
                nowPlaying += getString(R.string.listening_to, helper);

            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null) {
                if (nowPlaying.length() > 0)
                    nowPlaying += " ";
                nowPlaying += audioItem.uri;
            }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {

            AudioItem audioItem = playlist.getCurrentItem();

            nowPlaying += buildShareText(audioItem);
        }

        String shareText;
        shareText = (nowPlaying.length() != 0)
                ? nowPlaying
                : getString(R.string.listening_to, AppUtils.getActivityName(Podcast_1586766871_87c9abcef7.this, activityId));

        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
        startActivity(intent);

        return true;
    }

    /**
     * Saves the list position, then expands the playlist again from resources; the result arrives
     * as PLAYLIST_EXPANDED.
     */
    boolean onOptionsRefresh(MenuItem item) {
        saveScrollState();
        expandPlaylist();

        eventPrefix();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Opens the episode screen for the service's current track of this playlist, handing the
     * playlist over through the manager's static holder. CLEAR_TOP brings an existing episode
     * activity forward instead of stacking another one.
     */
    boolean onOptionsGotoCurrentTrack(MenuItem item) {
        if (playlist != null && audioService != null) {
            boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
            int currentIndex = playlist.getCurrentIndex();
            if (matches && currentIndex != -1) {
                Intent intent = new Intent(this, Podcast_1586766871_87c9abcef7_Episode.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("TRACK_INDEX", currentIndex);

                Podcast_1586766871_87c9abcef7_PlaylistManager.setCurrentPlaylist(playlist);

                startActivity(intent);
                return true;
            }
        }

        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        return true;
    }

    boolean onOptionsStopPlayback(MenuItem item) {
        if (audioService != null) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }

        return true;
    }

    // Ask the playlist manager to expand the playlist from the resources and save it afterwards.
    private void expandPlaylist() {
        // The manager receives a playlist built only from name, source and modes, plus the four
        // resource ids. SAVE_AFTER_EXPANDING asks it to write the JSON file afterwards; the
        // PLAYLIST_EXPANDED handler does not call savePlaylist itself.
        Intent intent = new Intent("com.belrelia.audiobook.Podcast_1586766871_87c9abcef7.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1586766871_87c9abcef7_PlaylistManager.class);

        String id = "Podcast_1586766871_87c9abcef7/podcast_playlist_59";
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = id;
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = resolveShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.belrelia.audiobook.Podcast_1586766871_87c9abcef7_Episode";

        // The holder is filled before the EXPAND request is started.
        Podcast_1586766871_87c9abcef7_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1586766871_87c9abcef7_track_files);
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1586766871_87c9abcef7_track_titles);
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1586766871_87c9abcef7_track_descriptions);
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1586766871_87c9abcef7_track_types);

        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", "Podcast_1586766871_87c9abcef7_playlist.json");
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Attaches the adapter on the first call and updates it afterwards, then restores the scroll
     * position. Pending auto-play runs only if the service is stopped, or paused on a different
     * playlist, so playback in progress is never interrupted; the pending flags are cleared either
     * way.
     */
    private void setupAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast_1586766871_87c9abcef7));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null)
                    adapter.setCache(audioCacheService);
            }
        }

        restoreScrollPosition();

        // This may be too early to determine whether the track is playing, paused, etc.
        if (playlist != null && audioService != null) {
            // Play now or wait for button?
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matches))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                refreshPending = false;
            }
            else if (refreshPending) {
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matches))
                    playTrack(0);
                refreshPending = false;
            }
        }
    }

    /**
     * Prefers the local playlist's mode, then the service's, and falls back to SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null)
            shuffleMode = playlist != null ? playlist.shuffleMode : (audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);

        return shuffleMode;
    }

    /**
     * Scrolls to the item index that saveScrollState stored in this activity's own preferences
     * file, or to 0 when none is stored.
     */
    private void restoreScrollPosition() {

        // Restore index and position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row (0 when the layout manager reports -1 because no row is
     * fully visible), plus the playlist's state name and current index when a playlist exists.
     */
    private void saveScrollState() {

        // Save index and top position
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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
     * True when the service is bound and holds the same playlist as this screen.
     */
    private boolean isPlayingPlaylist() {
        return (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
    }

    /**
     * Settings.System.canWrite exists from API 23 onward; earlier releases are treated as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);

        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE, as on devices without
     * telephony, returns false, and setSound then refuses the ringtone type.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private static boolean isExternalStorageMounted() {
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    /**
     * Without the menu item, the request is remembered in refreshInProgress, which
     * onCreateOptionsMenu checks and the instance state preserves.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        }
        else
            refreshInProgress = true;
    }

    /**
     * Collapses the action view if present and clears any deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);

        refreshInProgress = false;
    }

    /**
     * The playlist reaches the manager through its static holder, which is set before the SAVE
     * request starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.belrelia.audiobook.Podcast_1586766871_87c9abcef7.PlaylistManager.action.SAVE", null, this, Podcast_1586766871_87c9abcef7_PlaylistManager.class);
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", "Podcast_1586766871_87c9abcef7_playlist.json");

        Podcast_1586766871_87c9abcef7_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    // Give the new playlist the audio service's current track and state and set the seek bar to the
    // track's length, then hand it to the service.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Nothing is synced without a service or a new playlist; the service keeps what it has.
        if (audioService == null || newPlaylist == null)
            return;

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            // Callers assign the field before calling, so this compares the service's playlist
            // with newPlaylist. When they differ but describe the same playlist, the service's
            // current track is located in newPlaylist; a different playlist returns without
            // handing anything over.
            if (!servicePlaylist.isEqualTo((Object) playlist)) {
                if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    return;

                int index = servicePlaylist.getCurrentIndex();
                // The service's index is trusted only if its item is the one playing. Otherwise
                // the playing item is searched for by identity, then by URI: if it sits at index 5
                // of newPlaylist, index becomes 5.
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        index = newPlaylist.indexOf(currentItem);
                        if (index == -1)
                            index = newPlaylist.indexOfUri(currentItem.uri);
                    }
                    else {
                        index = -1;
                    }
                }

                // An index of -1 or one out of range leaves newPlaylist's current index unchanged.
                if (newPlaylist.isValidIndex(index))
                    newPlaylist.setCurrentIndex(index);
            }
            // The state and the seek-bar maximum are copied whenever the service has a playlist,
            // even an equal one.
            newPlaylist.state = audioService.getState();
            if (seekBar != null)
                seekBar.setMax(Math.max(audioService.getDuration(), 0));
        }

        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 2;
    }

    /**
     * Updates the seek bar, the time text and the status from audio service broadcasts, but only
     * while the service plays this screen's playlist. Actions not tested below are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist())
                return;

            if ("com.belrelia.audiobook.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.belrelia.audiobook.extra.STATE");
                intent.getIntExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 0);

                // A state change can alter which item counts as playing, paused or streaming, so
                // the cache statuses are recomputed.
                cacheRefreshTask = new CacheRefreshTask();
                if (cacheRefreshTask != null)
                    cacheRefreshTask.execute();
                if (seekBar != null)
                    seekBar.setMax(Math.max(audioService.getDuration(), 0));
            }
            else if ("com.belrelia.audiobook.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION shows as position 0.
                    int position = intent.getIntExtra("com.belrelia.audiobook.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    if (currentTimeText == null)
                        currentTimeText = (TextView) findViewById(R.id.time_current);
                    if (currentTimeText != null)
                        currentTimeText.setText(TimeFormatter.formatTime(position));
                }
            }
            else if ("com.belrelia.audiobook.broadcast.ERROR".equals(action)) {
                // A null message leaves the status text as it was.
                String errorMessage = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setStatusText(errorMessage);
            }
        }
    }

    /**
     * Installs the manager's loaded or expanded playlist, asks for an expansion when nothing could
     * be loaded, and stops the refresh animation when expansion finishes or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belrelia.audiobook.Podcast_1586766871_87c9abcef7.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap, against the old playlist. A service with no playlist
                // also counts, so it receives the new one.
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the swap, so the old playlist's shuffle mode carries over; repeat is
                // always reset to OFF.
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

                Playlist loadedPlaylist = Podcast_1586766871_87c9abcef7_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    setupAdapter();
                    // The loaded copy is saved straight back through the manager.
                    savePlaylist();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.belrelia.audiobook.Podcast_1586766871_87c9abcef7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the playlist is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.belrelia.audiobook.Podcast_1586766871_87c9abcef7.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

                Playlist expandedPlaylist = Podcast_1586766871_87c9abcef7_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    setupAdapter();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                    }

                    supportInvalidateOptionsMenu();
                }
                // Runs even when no playlist came back, so the animation always stops after an
                // expansion broadcast.
                stopRefreshAnimation();
            }
            else if ("com.belrelia.audiobook.Podcast_1586766871_87c9abcef7.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.belrelia.audiobook.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a name that isn't a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        // Only an expansion failure is handled here, and it ends the animation.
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
     * Matches the cache service's status for each item against the files on storage and the audio
     * service's playback, off the main thread, and redraws the list when anything changed.
     */
    final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {

        public CacheRefreshTask() {
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean hasStatusChange = false;

            // The fields are read once into locals, so the loop keeps working with the same
            // objects even if the activity replaces its fields in the meantime.
            final Playlist playlist = Podcast_1586766871_87c9abcef7.this.playlist;
            final AudioCacheService audioCacheService = Podcast_1586766871_87c9abcef7.this.audioCacheService;
            final AudioService audioService = Podcast_1586766871_87c9abcef7.this.audioService;

            // Without a playlist or a cache service there is nothing to match, and false means no
            // redraw.
            if (playlist == null || audioCacheService == null)
                return hasStatusChange;

            boolean externalStorageMounted = StorageChecker.isExternalStorageAvailable();
            boolean networkMounted = StorageChecker.isDownloadAllowed();

            boolean foundFile;

            if (audioService != null) {
                // isCurrent matters only when the service plays this playlist; otherwise the
                // comparison is made against AudioItem.empty().
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                AudioItem currentAudio = isPlaying ? audioService.getCurrentItem() : AudioItem.empty();

                int size = playlist.size();
                for (int i = 0; i < size; i++) {
                    // Checked for each item, so onStop's cancel(true) ends the loop promptly.
                    if (isCancelled())
                        break;

                    AudioItem audioItem = playlist.getItem(i);
                    if (audioItem == null)
                        continue;

                    String fromUri = audioItem.uri;
                    boolean isCurrent = audioItem.isSameAs(currentAudio);
                    if (audioCacheService.hasItem(fromUri)) {
                        CacheItem cacheItem = audioCacheService.get(fromUri);
                        // An item that is being deleted keeps its downloaded flag only while its
                        // file still exists.
                        if (cacheItem.deleting) {
                            // Make sure the file isn't a leftover from a clean install...
                            foundFile = (externalStorageMounted && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists());
                            // A file counts as found only with external storage mounted and a
                            // non-empty file name; a fileName of "" counts as missing.
                            if (!foundFile) {
                                audioCacheService.setDownloadedFlag(fromUri, false);
                                hasStatusChange = true;
                            }
                        } else if (cacheItem.status == CacheStatus.DOWNLOADED) {
                            // Make sure the file isn't a leftover from a clean install...
                            foundFile = (externalStorageMounted && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists());
                            // A DOWNLOADED entry whose file exists gets the downloaded flag;
                            // without the file its status drops to NONE. Either way the list is
                            // redrawn.
                            if (foundFile)
                                audioCacheService.setDownloadedFlag(fromUri, true);
                            else
                                audioCacheService.setStatus(fromUri, CacheStatus.NONE);
                            hasStatusChange = true;
                        }

                        CacheStatus cacheStatus = cacheItem.status;

                        // Restart a queued download.
                        if (networkMounted && cacheStatus == CacheStatus.QUEUED) {
                            // Queued downloads restart only when downloading is allowed and the
                            // item is remote and not live.
                            boolean downloadable = audioItem.isRemote() && !audioItem.type.isLiveStream();
                            if (downloadable)
                                audioCacheService.download(audioItem.uri, false);
                        } else if (cacheStatus == CacheStatus.PLAYING || cacheStatus == CacheStatus.STREAMING) {
                            // A PLAYING or STREAMING status left on an item that isn't the
                            // service's current one becomes STOPPED.
                            if (!isPlaying || !isCurrent) {
                                audioCacheService.setStatus(fromUri, CacheStatus.STOPPED);
                                hasStatusChange = true;
                            }
                        }
                    }

                    // The current item of this playlist gets STREAMING or PLAYING while the
                    // service plays and PAUSED while it is paused, and keeps its status otherwise.
                    if (isPlaying) {
                        if (isCurrent) {
                            CacheStatus cacheStatus = null;
                            if (audioService.isPlaying()) {
                                cacheStatus = (audioService.isStreaming() ? CacheStatus.STREAMING : CacheStatus.PLAYING);
                            } else if (audioService.isPaused()) {
                                cacheStatus = CacheStatus.PAUSED;
                            }

                            if (cacheStatus != null) {
                                audioCacheService.setStatus(fromUri, cacheStatus);
                                hasStatusChange = true;
                            }
                        }
                    }
                }
            }
            else {
                // Without an audio service only the file checks run; playback statuses are left as
                // they are.
                int size = playlist.size();
                for (int i = 0; i < size; i++) {
                    if (isCancelled())
                        break;

                    AudioItem audioItem = playlist.getItem(i);
                    if (audioItem == null)
                        continue;

                    String fromUri = audioItem.uri;
                    if (audioCacheService.hasItem(fromUri)) {
                        CacheItem cacheItem = audioCacheService.get(fromUri);
                        if (cacheItem.deleting) {
                            // Make sure the file isn't a leftover from a clean install...
                            foundFile = (externalStorageMounted && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists());
                            if (!foundFile) {
                                audioCacheService.setDownloadedFlag(fromUri, false);
                                hasStatusChange = true;
                            }
                        } else if (cacheItem.status == CacheStatus.DOWNLOADED) {
                            // Make sure the file isn't a leftover from a clean install...
                            foundFile = (externalStorageMounted && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists());
                            if (foundFile)
                                audioCacheService.setDownloadedFlag(fromUri, true);
                            else
                                audioCacheService.setStatus(fromUri, CacheStatus.NONE);
                            hasStatusChange = true;
                        }
                    }
                }
            }

            return hasStatusChange;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the main thread; a cancelled task, or one that changed nothing, leaves the
            // list alone.
            if (!isCancelled() && result && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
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

    /**
     * Reacts to cache service broadcasts: status changes redraw the list, a LOADED cache file
     * restarts the status refresh, and deletions of tracks in this playlist and errors show
     * toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

                final String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            }
            else if ("com.belrelia.audiobook.AudioCache.broadcast.DELETED".equals(action)) {

                String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                boolean hasFileLocally = false;
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        // The toast appears only when the deleted URI is in this playlist, for
                        // example at index 4; a URI from another playlist gives -1 and shows
                        // nothing.
                        final int index = playlist.indexOfUri(fromUri);
                        if (index != -1) {
                            hasFileLocally = true;
                        }
                    }
                }

                if (hasFileLocally) {
                    Toast.makeText(Podcast_1586766871_87c9abcef7.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.belrelia.audiobook.AudioCache.broadcast.LOADED".equals(action)) {

                String filename = intent.getStringExtra("com.belrelia.audiobook.extra.FILENAME");
                // Only the two file names passed to mergeAndDelete and selectCache count.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast_1586766871_87c9abcef7_cache.dat"))) {
                    cacheRefreshTask = new CacheRefreshTask();
                    if (cacheRefreshTask != null)
                        cacheRefreshTask.execute();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            else if ("com.belrelia.audiobook.AudioCache.broadcast.ERROR".equals(action)) {

                String errorMesssage = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");
                // A missing or empty message shows no toast.
                if (errorMesssage != null && errorMesssage.length() > 0) {
                    Toast.makeText(Podcast_1586766871_87c9abcef7.this, errorMesssage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Opens the episode screen for a row. Negative indexes are ignored, the playlist is passed
     * through the manager's static holder, and the start goes through AdLoader.showInterstitial
     * with an ActivityLauncher for the intent.
     */
    @Override
    public void openEpisode(int trackIndex) {
        if (trackIndex < 0)
            return;

        Intent intent = new Intent(this, Podcast_1586766871_87c9abcef7_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);

        Podcast_1586766871_87c9abcef7_PlaylistManager.setCurrentPlaylist(playlist);

        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Adds the entries that apply to the track, each with the action code as group and the track
     * index as item id, as onContextItemSelected decodes them. An invalid index adds nothing, and
     * without a cache service only Info, plus Share when enabled, is offered.
     */
    @Override
    public void buildContextMenu(ContextMenu menu, int trackIndex) {
        if (this.playlist == null)
            return;

        if (!this.playlist.isValidIndex(trackIndex))
            return;

        AudioItem audioItem = this.playlist.getItem(trackIndex);
        if (audioItem != null)
            menu.setHeaderTitle(audioItem.title);
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null) {
            // Remote items not yet downloaded get streaming and download actions; the other branch
            // offers play, pause, stop, rewind and delete.
            if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile() && !audioCacheService.isDownloaded(audioItem.uri)) {

                if (showDownloadOptions) {
                    String fromUri = audioItem.uri;

                    boolean isPossibleDownload;
                    CacheStatus downloadStatus;
                    // The download entries appear unless the status is QUEUED, DOWNLOADING,
                    // DOWNLOADED or PLAYING, and download-and-play is also hidden while STREAMING.
                    // A DOWNLOADING item gets Cancel download below instead.
                    if (audioCacheService != null
                            && (downloadStatus = audioCacheService.getStatus(fromUri)) != CacheStatus.QUEUED
                            && downloadStatus != CacheStatus.DOWNLOADING
                            && downloadStatus != CacheStatus.DOWNLOADED
                            && downloadStatus != CacheStatus.PLAYING) {
                        isPossibleDownload = true;
                    } else {
                        isPossibleDownload = false;
                    }
                    if (isPossibleDownload) {
                        if (audioCacheService.getStatus(audioItem.uri) != CacheStatus.STREAMING)
                            menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                    }
                }

                String fromUri = audioItem.uri;
                boolean isPossibleCancel = (audioCacheService != null && audioCacheService.getStatus(fromUri) == CacheStatus.DOWNLOADING);
                if (isPossibleCancel) {
                    menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                }

                boolean isPossibleStream;
                CacheStatus streamStatus;
                // Stream is offered unless the item is already STREAMING, DOWNLOADING, DOWNLOADED
                // or PLAYING.
                if (audioCacheService != null
                        && (streamStatus = audioCacheService.getStatus(fromUri)) != CacheStatus.STREAMING
                        && streamStatus != CacheStatus.DOWNLOADING
                        && streamStatus != CacheStatus.DOWNLOADED
                        && streamStatus != CacheStatus.PLAYING) {
                    isPossibleStream = true;
                } else {
                    isPossibleStream = false;
                }
                if (isPossibleStream) {
                    menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
                }

                // Pause needs the current track to be playing. Stop also accepts a paused track,
                // and Rewind then needs a position above 0; for any other track, Rewind depends on
                // the progress the cache has saved.
                boolean currentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                if (currentTrack && audioService.isPlaying()) {
                    menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                }
                if (currentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    if (audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                }
            }
            else {
                boolean currentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                // Uses the local playlist's state, which syncWithServicePlaylist copies from the
                // service.
                AudioService.PlaybackState playbackState = playlist.state;

                // Play is offered unless this is the current track and it is already Playing.
                // Pause covers Playing and Preparing, and Stop covers any state except Stopped.
                if (!currentTrack || playbackState != AudioService.PlaybackState.Playing) {
                    menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
                }
                if (currentTrack) {
                    if (playbackState == AudioService.PlaybackState.Playing ||
                            playbackState == AudioService.PlaybackState.Preparing) {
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
                    if (audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                }

                // Delete is offered only when the cache reports the file as downloaded.
                boolean isOfflineReady = (audioItem != null && audioCacheService.isDownloaded(audioItem.uri));
                if (isOfflineReady) {
                    menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);            // delete file from cache
                }
            }
        }

        // Info is always offered; Share only when shareEnabled is set.
        menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        if (shareEnabled) {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Makes position the current index in the local playlist, hands the playlist to the service
     * and sends PLAY for that index, resuming from the progress the cache has saved. It returns
     * early, after moving the local cursor, when the adapter has no item at that position or the
     * service isn't bound.
     */
    private void playTrack(int position) {
        if (this.playlist != null)
            this.playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem currentItem = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if (currentItem == null || audioService == null)
            return;

        audioService.setPlaylist(this.playlist);
        audioService.playerType = 2;
        audioService.setCacheEnabled(true);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", position);

        // Resume from the position remembered by the cache.
        if (audioCacheService != null) {
            int startAt = audioCacheService.getProgress(currentItem.uri);
            // A negative progress leaves SEEK_TO out; 0 or more, for example 90000, is passed as
            // it is.
            if (startAt >= 0)
                intent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", startAt);
        }

        startService(intent);

        // Dropped so that setStatusText looks the title view up again.
        trackTitleText = null;

        // If the service isn't bound yet, it is bound with the same PLAY intent, and the
        // connection syncs the playlist once it connects.
        if (audioServiceBound == false) {
            audioServiceBindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Checks, in order, for mounted external storage, a playlist, a valid item, a non-live item
     * and, for ringtones, a phone, showing a toast for the first failure. It then asks
     * SetRingtoneService to apply the item, with the playlist folder and the type (1, 2 or 4).
     */
    private void setSound(int trackIndex, int audioType) {

        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(audioType)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(trackIndex))
                audioItem = this.playlist.getItem(trackIndex);
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(audioType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Only the ringtone type needs telephony; notification and alarm sounds skip this check.
        if (!isPhoneAvailable() && audioType == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.belrelia.audiobook.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.belrelia.audiobook.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        intent.putExtra("com.belrelia.audiobook.SetRingtoneService.RINGTONE_TYPE", audioType);
        startService(intent);
    }

    /**
     * Maps types 1, 2 and 4 to their display names and throws IllegalArgumentException for
     * anything else, for example 3.
     */
    private String soundTypeName(int audioType) {
        int resourceId;

        switch (audioType) {
            case 1:         // Ringtone.
                resourceId = R.string.ringtone;
                break;
            case 2:         // Notification.
                resourceId = R.string.notification_sound;
                break;
            case 4:         // Alarm.
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + audioType);
        }

        return getString(resourceId);
    }

    /**
     * Lower-cases "Podcast" and appends "_event", giving "podcast_event".
     */
    private static String eventPrefix() {
        String prefix = "Podcast";
        return prefix.toLowerCase() + "_event";
    }
}
