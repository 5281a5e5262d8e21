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
import android.graphics.Bitmap;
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
import java.util.Date;

/**
 * The activity fills several listener roles itself: refreshAdapter passes this same instance three
 * times to the PlaylistAdapter constructor, and clicks, episode opens and context menu building
 * all come back to methods of this class.
 */
public class Podcast_1586765919_2bd9d47685
        extends AndromoActivity
        implements View.OnClickListener, ContextListener.EpisodeClickListener, ContextListener.ContextMenuBuilder, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterLongClickListener {
    /**
     * Static, so one value is shared by every instance; buildContextMenu offers the download
     * entries (groups 11 and 12) only while it is true.
     */
    private static boolean downloadEnabled = true;
    /**
     * Re-read from PodcastPreferences on every onStart, so a change made on the preferences screen
     * is picked up when this screen becomes visible again.
     */
    private PlayerType playbackSource = PlayerType.STREAM;
    /**
     * Static helper shared by all instances; isParentReachable asks it whether the parent screen
     * can be reached for the "material" key.
     */
    private static AndromoActivity.ParentActivityChecker navigationHelper = new AndromoActivity.ParentActivityChecker();
    /**
     * Created lazily by setRepeatMode or setShuffleMode and then reused, so a new mode message
     * replaces the text of the one on screen instead of queueing a second toast.
     */
    private Toast toast;
    private int defaultToolbarColor;
    private int savedToolbarColor;
    /**
     * Updated only from onToolbarSwatchReady, and only when the reported background is not -1.
     */
    private int toolbarColor;
    /**
     * Set true in onServiceConnected and false on disconnect or in onStop; playTrack checks it to
     * decide whether it still has to bind with its own intent.
     */
    private boolean audioServiceBound;
    /**
     * Set when a bind to AudioService is requested and cleared in onStop; it keeps onStart from
     * issuing a second bind while the first one is still waiting for onServiceConnected.
     */
    private boolean audioServiceStartRequested;
    /**
     * The cache service counterparts of the two flags above; onStop clears both so that the next
     * onStart starts and binds the cache service again.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceStarted;
    /**
     * Obtained from the binder in onServiceConnected; null until then. onDestroy nulls it, but
     * onStop does not, so between onStop and onDestroy it may still refer to the unbound service.
     */
    private AudioService audioService;
    /**
     * Set in the cache connection callback and nulled in onStop; every use checks for null, and
     * several actions fall back to sending intents to AudioCacheService when it is missing.
     */
    private AudioCacheService audioCacheService;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and is
     * unregistered and nulled in onStop; a non-null field therefore means it is registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private Podcast_1586765919_2bd9d47685.PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds only the latest sync task; each trigger replaces it with a fresh instance because an
     * AsyncTask can be executed only once, and onStop cancels just the task held here.
     */
    private Podcast_1586765919_2bd9d47685.CacheSyncTask cacheSyncTask;
    /**
     * Inflated by onCreateDialog for dialog 2 and kept so that onPrepareDialog and
     * onSaveInstanceState can reach its child views.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text, saved as "TrackInfoScrollY" and applied by a post in
     * onPrepareDialog after the description text is set.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the content of the track info dialog; they are saved and restored
     * by key, so the dialog can be rebuilt after recreation without a new lookup.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being looked up. A non-null value makes onPrepareDialog for dialog 3
     * start a lookup, and onCreate treats a restored non-null value as an unfinished lookup.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup; it is cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared by showTrackInfo once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Saved under "LastBad7Html" and compared by isDifferentFromLastHtml; it is volatile so that a
     * write made on another thread is seen by the main thread.
     */
    volatile String lastBadHtml;
    /**
     * All three start false in the constructor; onContextItemSelected acts on groups 1, 2 and 3
     * only when the matching flag is true.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    /**
     * shareItemEnabled gates the Share row entry (group 4) in both the menu builder and the
     * handler; shareMenuEnabled decides whether the toolbar share item is kept.
     */
    private boolean shareItemEnabled;
    private boolean shareMenuEnabled;
    /**
     * True when the resource arrays say the playlist can be expanded; this turns on the refresh
     * action, the save in onStop and the reload in onRestart. It is saved as
     * "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once the list and the service are both ready. onCreate sets it
     * false and nothing shown here sets it true again.
     */
    private boolean playFirstOnLoad;
    /**
     * Set true when a non-configuration instance is retained and reset in onPause.
     */
    private boolean retainingInstance;
    private boolean blinkVisible;
    /**
     * Each tick of this timer flips currentTimeView between visible and invisible.
     */
    private BlinkTimer timeBlinker;
    /**
     * A no-argument Handler binds to the Looper of the thread that constructs the activity; track
     * info results are posted through it so they touch views on that thread.
     */
    private final Handler handler;
    private int displayRotation;
    /**
     * Request id 1, 2 or 3 for the sound being set, plus the row it applies to; -1 means nothing
     * is pending. The values outlive the confirm dialog, the system permission prompt and the trip
     * to the write-settings screen.
     */
    private int pendingPermissionRequest;
    private int pendingPermissionTrack;
    /**
     * Row index taken from the "AutoPlayTrack" extra on first creation only; -1 means none. It is
     * consumed, then reset to -1, by whichever of refreshAdapter or the service connection first
     * sees both a playlist and a service.
     */
    private int autoPlayTrack;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Toolbar refresh item; it stays null until onCreateOptionsMenu keeps it, and is null whenever
     * the refresh action is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation that was asked for before the menu existed; onCreateOptionsMenu
     * starts it once the item is available, and the flag is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether the refresh item stays in the menu; true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be shown; its OK button and its cancel listener
     * clear it.
     */
    boolean showingTrackInfo;
    /**
     * The list shown on screen. It is replaced whenever the playlist manager reports a load or
     * expansion, and it can be swapped for the service's own instance when both refer to the same
     * playlist.
     */
    private Playlist playlist;
    private CacheSnapshot cacheTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private String statusText;
    /**
     * -1 until onCreate fills it from the app accent color; share text uses it to pick the app
     * name.
     */
    int themeColorIndex;
    /**
     * Self-rescheduling task that copies the service position into the seek bar and time label.
     */
    private Runnable progressUpdater;
    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;

    public Podcast_1586765919_2bd9d47685() {
        this.toast = null;
        // Both toolbar color fields start from the same fixed value.
        this.defaultToolbarColor = -536870913;
        this.savedToolbarColor = -536870913;
        this.themeColorIndex = -1;
        this.audioServiceBound = false;
        this.audioServiceStartRequested = false;
        this.ringtoneAllowed = false;
        this.notificationAllowed = false;
        this.alarmAllowed = false;
        this.shareItemEnabled = true;
        this.shareMenuEnabled = true;
        this.blinkVisible = false;
        // The runnable applies the current flag and then inverts it, so successive ticks
        // alternate: the first tick, with blinkVisible false, hides the label, and the next one
        // shows it again.
        this.timeBlinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if(Podcast_1586765919_2bd9d47685.this.currentTimeView != null) {
                    Podcast_1586765919_2bd9d47685.this.currentTimeView.setVisibility(Podcast_1586765919_2bd9d47685.this.blinkVisible?View.VISIBLE:View.INVISIBLE);
                    Podcast_1586765919_2bd9d47685.this.blinkVisible = !Podcast_1586765919_2bd9d47685.this.blinkVisible;
                }

            }
        });
        this.handler = new Handler();
        this.displayRotation = -1;
        this.pendingPermissionRequest = -1;
        this.pendingPermissionTrack = -1;
        this.autoPlayTrack = -1;
        // Each run reads the position once. A real position updates the bar and formats the time;
        // -1 means the service has no position, so the bar gets -1 and the label shows "0:00".
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if(Podcast_1586765919_2bd9d47685.this.audioService != null && Podcast_1586765919_2bd9d47685.this.seekBar != null) {
                    int position = Podcast_1586765919_2bd9d47685.this.audioService.getPosition();
                    if(position != -1) {
                        Podcast_1586765919_2bd9d47685.this.seekBar.setProgress(position);
                        // The label is looked up lazily because onStop and the layout lifecycle
                        // can leave the field null.
                        if(Podcast_1586765919_2bd9d47685.this.currentTimeView == null) {
                            Podcast_1586765919_2bd9d47685.this.currentTimeView = (TextView)Podcast_1586765919_2bd9d47685.this.findViewById(R.id.time_current);
                        }

                        if(Podcast_1586765919_2bd9d47685.this.currentTimeView != null) {
                            Podcast_1586765919_2bd9d47685.this.currentTimeView.setText(TimeFormatter.formatTime(position));
                        }
                    } else {
                        Podcast_1586765919_2bd9d47685.this.seekBar.setProgress(position);
                        if(Podcast_1586765919_2bd9d47685.this.currentTimeView == null) {
                            Podcast_1586765919_2bd9d47685.this.currentTimeView = (TextView)Podcast_1586765919_2bd9d47685.this.findViewById(R.id.time_current);
                        }

                        if(Podcast_1586765919_2bd9d47685.this.currentTimeView != null) {
                            Podcast_1586765919_2bd9d47685.this.currentTimeView.setText("0:00");
                        }
                    }

                    // It reposts itself every 1000 ms only while the service reports playing, so
                    // the loop ends by itself on pause or stop and must be posted again to resume.
                    if(Podcast_1586765919_2bd9d47685.this.audioService.isPlaying()) {
                        Podcast_1586765919_2bd9d47685.this.seekBar.postDelayed(Podcast_1586765919_2bd9d47685.this.progressUpdater, 1000L);
                    }

                }
            }
        };
        // Reconciles the screen's playlist with the one held by AudioService when the bind
        // completes, then runs any pending auto-play.
        this.audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder must be a ServiceBinder, whose serviceRef yields the service object;
                // any other binder type fails at this cast.
                Podcast_1586765919_2bd9d47685.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
                Podcast_1586765919_2bd9d47685.this.audioServiceBound = true;
                // Nothing is reconciled until a playlist has been loaded; in that case the
                // playlist receiver does the hand-over later.
                if(Podcast_1586765919_2bd9d47685.this.playlist != null && Podcast_1586765919_2bd9d47685.this.audioService != null) {
                    Playlist playlist = Podcast_1586765919_2bd9d47685.this.audioService.getPlaylist();
                    // If the service already holds a non-empty list, the screen adopts the
                    // service's instance when both are the same playlist, so the current index and
                    // state are shared; if it is a different list, the service keeps it. An empty
                    // or missing service list is replaced by the screen's playlist.
                    if(playlist != null && playlist.size() != 0) {
                        if(Podcast_1586765919_2bd9d47685.this.playlist.isSamePlaylist(playlist)) {
                            Podcast_1586765919_2bd9d47685.this.playlist = playlist;
                            Podcast_1586765919_2bd9d47685.this.audioService.playerType = 2;
                            Podcast_1586765919_2bd9d47685.this.audioService.setCacheEnabled(true);
                            PlaylistAdapter adapter = (PlaylistAdapter)Podcast_1586765919_2bd9d47685.this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.setPlaylist(playlist);
                            }
                            // A negative duration, for example before a track is prepared, is
                            // clamped to 0 so the seek bar never gets a negative maximum.
                            if(Podcast_1586765919_2bd9d47685.this.seekBar != null) {
                                Podcast_1586765919_2bd9d47685.this.seekBar.setMax(Math.max(Podcast_1586765919_2bd9d47685.this.audioService.getDuration(), 0));
                            }
                        }
                    } else {
                        Podcast_1586765919_2bd9d47685.this.audioService.setPlaylist(Podcast_1586765919_2bd9d47685.this.playlist);
                        Podcast_1586765919_2bd9d47685.this.audioService.playerType = 2;
                        Podcast_1586765919_2bd9d47685.this.audioService.setCacheEnabled(true);
                    }

                    // A new task is built every time because an AsyncTask instance can run only
                    // once; it refreshes cache statuses now that the service state is known.
                    Podcast_1586765919_2bd9d47685.this.cacheSyncTask = new Podcast_1586765919_2bd9d47685.CacheSyncTask();
                    if(Podcast_1586765919_2bd9d47685.this.cacheSyncTask != null) {
                        Podcast_1586765919_2bd9d47685.this.cacheSyncTask.execute(new Void[0]);
                    }

                    // An explicit track from the launch intent wins over playFirstOnLoad, and both
                    // are cleared so auto-play happens once. For example, AutoPlayTrack 3 calls
                    // playTrack(3) and sets autoPlayTrack back to -1.
                    if(Podcast_1586765919_2bd9d47685.this.autoPlayTrack >= 0) {
                        Podcast_1586765919_2bd9d47685.this.playTrack(Podcast_1586765919_2bd9d47685.this.autoPlayTrack);
                        Podcast_1586765919_2bd9d47685.this.autoPlayTrack = -1;
                        Podcast_1586765919_2bd9d47685.this.playFirstOnLoad = false;
                    } else if(Podcast_1586765919_2bd9d47685.this.playFirstOnLoad) {
                        Podcast_1586765919_2bd9d47685.this.playTrack(0);
                        Podcast_1586765919_2bd9d47685.this.playFirstOnLoad = false;
                    }
                }

                // The menu is rebuilt so onPrepareOptionsMenu can show the current-track item now
                // that the service is known.
                Podcast_1586765919_2bd9d47685.this.supportInvalidateOptionsMenu();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; audioService keeps its reference until onDestroy.
                Podcast_1586765919_2bd9d47685.this.audioServiceBound = false;
            }
        };
        // On connect, it points the cache service at this screen's cache file and gives it to the
        // adapter; on disconnect, it removes the cache from the adapter again.
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                Podcast_1586765919_2bd9d47685.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
                Podcast_1586765919_2bd9d47685.this.cacheServiceBound = true;
                // The merge of the shared "audio_cache.dat" runs before this screen's own cache
                // file is selected; onStart repeats the same two calls in the same order when the
                // service is already bound.
                Podcast_1586765919_2bd9d47685.this.audioCacheService.mergeAndDelete("audio_cache.dat");
                Podcast_1586765919_2bd9d47685.this.audioCacheService.selectCache("Podcast_1586765919_2bd9d47685_cache.dat");
                // Caching is turned on only when the service is playing this very playlist, so
                // another screen's playback is left as it is.
                if(Podcast_1586765919_2bd9d47685.this.audioService != null && Podcast_1586765919_2bd9d47685.this.playlist != null && Podcast_1586765919_2bd9d47685.this.playlist.isSamePlaylist(Podcast_1586765919_2bd9d47685.this.audioService.getPlaylist())) {
                    Podcast_1586765919_2bd9d47685.this.audioService.setCacheEnabled(true);
                }

                // recyclerView is assigned in onCreate, before onStart binds, so it exists here;
                // the adapter uses the cache to draw download state per row.
                PlaylistAdapter adapter = (PlaylistAdapter)Podcast_1586765919_2bd9d47685.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setCache(Podcast_1586765919_2bd9d47685.this.audioCacheService);
                }

                Podcast_1586765919_2bd9d47685.this.cacheSyncTask = new Podcast_1586765919_2bd9d47685.CacheSyncTask();
                if(Podcast_1586765919_2bd9d47685.this.cacheSyncTask != null) {
                    Podcast_1586765919_2bd9d47685.this.cacheSyncTask.execute(new Void[0]);
                }

            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Podcast_1586765919_2bd9d47685.this.cacheServiceBound = false;
                // Clearing the adapter's cache reference stops rows from asking a service that is
                // no longer bound.
                Podcast_1586765919_2bd9d47685.this.cacheTask = null;
                PlaylistAdapter adapter = (PlaylistAdapter)Podcast_1586765919_2bd9d47685.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setCache((CacheSnapshot)null);
                }

            }
        };
    }

    /**
     * PendingIntents that differ only in their extras are treated as the same one, so callers pass
     * a fresh request code from IdGenerator to keep each track's play request separate.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int index, String name, int requestCode) {
        Intent intent = buildPlayIntent(context, playlist, index, name);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds the explicit PLAY intent for AudioService: it carries the track index, a fixed player
     * type and the playlist id when there is one. It also carries a PendingIntent for the playlist
     * manager's load of the playlist JSON file, so whoever receives this intent can ask for that
     * load.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String name) {
        Intent intent = new Intent("com.belrelia.audiobook.audio.action.PLAY", (Uri)null, context, AudioService.class);
        intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", index);
        intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
        if(playlist != null) {
            intent.putExtra("com.belrelia.audiobook.extra.PLAYLIST_ID", playlist.id);
        }

        intent.putExtra("com.belrelia.audiobook.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1586765919_2bd9d47685_PlaylistManager.getActionPrefix());
        // The title extra is left out when the name is null or empty.
        if(name != null && !name.isEmpty()) {
            intent.putExtra("com.belrelia.audiobook.extra.TITLE", name);
        }

        Intent loadIntent = Podcast_1586765919_2bd9d47685_PlaylistManager.newLoadIntent(context, "Podcast_1586765919_2bd9d47685_playlist.json");
        intent.putExtra("com.belrelia.audiobook.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, IdGenerator.next(), loadIntent, 0));
        return intent;
    }

    /**
     * Builds the "listening to" text for one item as title, an optional parenthesised list of
     * artist, album and date, then the uri. With placeholders, title T, artist R, date D and uri U
     * give "T (R, D) U". With no title the text is just the uri, and with neither it is empty, but
     * it is still wrapped by listening_to.
     */
    private String describeTrack(AudioItem audioItem) {
        String description = "";
        if(audioItem != null) {
            String title = audioItem.title;
            if(title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String rawDate = audioItem.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = rawDate != null && rawDate.length() > 0;
                // The parentheses are added only when at least one detail exists, so a bare title
                // T gives "T U".
                if(hasArtist || hasAlbum || hasDate) {
                    title = String.format("%s (", new Object[]{title});
                    if(hasArtist) {
                        title = String.format("%s%s", new Object[]{title, artist});
                        if(hasAlbum) {
                            title = String.format("%s, %s", new Object[]{title, album});
                        }

                        if(hasDate) {
                            // The raw date string is parsed by DateParser and then formatted for
                            // the device locale by DateUtils.formatDateTime.
                            Date date = DateParser.parse(rawDate);
                            title = String.format("%s, %s", new Object[]{title, DateUtils.formatDateTime(this, date.getTime(), 524304)});
                        }
                    } else if(hasAlbum) {
                        title = String.format("%s%s", new Object[]{title, album});
                        if(hasDate) {
                            Date date = DateParser.parse(rawDate);
                            title = String.format("%s, %s", new Object[]{title, DateUtils.formatDateTime(this, date.getTime(), 524304)});
                        }
                    } else if(hasDate) {
                        Date date = DateParser.parse(rawDate);
                        title = String.format("%s%s", new Object[]{title, DateUtils.formatDateTime(this, date.getTime(), 524304)});
                    }

                    title = String.format("%s)", new Object[]{title});
                }

                // At this point the title is known to be non-empty, so exactly one space separates
                // the title part from the uri.
                if(title.length() > 0) {
                    title = title + " ";
                }

                description = title + audioItem.uri;
            } else {
                String uri = audioItem.uri;
                if(uri != null && uri.length() > 0) {
                    description = audioItem.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, new Object[]{description});
    }

    /**
     * Records the request and the row, then checks storage write permission. If it is missing, the
     * user is shown a rationale dialog first or asked directly, and the answer arrives in
     * onRequestPermissionsResult with requestId as the code. If it is already granted, the sound
     * is set right away.
     */
    private void requestStoragePermissionForSound(int requestId, int trackIndex) {
        this.pendingPermissionRequest = requestId;
        this.pendingPermissionTrack = trackIndex;
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        // showConfirmDialog uses this one listener for both buttons.
                        // DialogInterface reports -1 for the positive button and -2 for the
                        // negative one, so OK continues to the system prompt and anything else
                        // drops the pending request.
                        switch(id) {
                            case -2:
                                Podcast_1586765919_2bd9d47685.this.pendingPermissionRequest = -1;
                                Podcast_1586765919_2bd9d47685.this.pendingPermissionTrack = -1;
                                return;
                            case -1:
                                // The stored pendingPermissionRequest, 1 to 3, doubles as the
                                // permission request code that onRequestPermissionsResult switches
                                // on.
                                ActivityCompat.requestPermissions(Podcast_1586765919_2bd9d47685.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Podcast_1586765919_2bd9d47685.this.pendingPermissionRequest);
                                return;
                            default:
                                Podcast_1586765919_2bd9d47685.this.pendingPermissionRequest = -1;
                                Podcast_1586765919_2bd9d47685.this.pendingPermissionTrack = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Podcast_1586765919_2bd9d47685.this.pendingPermissionRequest = -1;
                        Podcast_1586765919_2bd9d47685.this.pendingPermissionTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestId);
            }
        } else {
            // Request ids map to sound types: 1 gives 1 (ringtone), 2 gives 2 (notification sound)
            // and 3 gives 4 (alarm sound), the values getSoundTypeName accepts.
            switch(requestId) {
                case 1:
                    this.setTrackAsSound(trackIndex, 1);
                    break;
                case 2:
                    this.setTrackAsSound(trackIndex, 2);
                    break;
                case 3:
                    this.setTrackAsSound(trackIndex, 4);
            }

            this.pendingPermissionRequest = -1;
            this.pendingPermissionTrack = -1;
        }

    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON file, giving it a maximum
     * age in milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and PlaylistManagerReceiver expands the playlist on the second one.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.belrelia.audiobook.Podcast_1586765919_2bd9d47685.PlaylistManager.action.LOAD", (Uri)null, this, Podcast_1586765919_2bd9d47685_PlaylistManager.class);
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", "Podcast_1586765919_2bd9d47685_playlist.json");
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    void clearTrackInfoTask() {
        this.trackInfoTask = null;
    }

    void clearTrackInfoItem() {
        this.pendingTrackItem = null;
    }

    void resetTrackInfoScroll() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Receives a lookup result. Clearing the task and the pending item first keeps a later
     * onPrepareDialog for dialog 3 from starting another lookup. The view work is posted to
     * handler, so it runs on the handler's thread whichever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        this.clearTrackInfoTask();
        this.clearTrackInfoItem();
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog drops the progress dialog entirely, so the next showDialog(3)
                    // builds it again and prepares it afresh.
                    Podcast_1586765919_2bd9d47685.this.removeDialog(3);
                    String newLine;
                    String text;
                    // The empty marker is compared by reference, so only the very instance from
                    // TrackInfo2.empty() counts as no info.
                    if(info != null && info != TrackInfo2.empty()) {
                        newLine = System.getProperty("line.separator");
                        // A known song title goes under the item title after a blank line: title S
                        // with song X becomes "S", two line breaks, then "X".
                        if(info.getSongTitle().length() > 0) {
                            Podcast_1586765919_2bd9d47685.this.trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        } else {
                            Podcast_1586765919_2bd9d47685.this.trackInfoTitle = item.title;
                        }

                        // A non-zero status selects the online wording; zero selects offline.
                        if(info.status != 0) {
                            text = Podcast_1586765919_2bd9d47685.this.getString(R.string.metadata_status_online);
                        } else {
                            text = Podcast_1586765919_2bd9d47685.this.getString(R.string.metadata_status_offline);
                        }

                        text = text + newLine;
                        // The listener, peak, max and bitrate lines are joined with the platform
                        // line separator into one block that fills the shoutcast section.
                        text = text + Podcast_1586765919_2bd9d47685.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)});
                        text = text + newLine;
                        text = text + Podcast_1586765919_2bd9d47685.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)});
                        text = text + newLine;
                        text = text + Podcast_1586765919_2bd9d47685.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)});
                        text = text + newLine;
                        text = text + Podcast_1586765919_2bd9d47685.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)});
                    } else {
                        Podcast_1586765919_2bd9d47685.this.trackInfoTitle = item.title;
                        text = "";
                    }

                    Podcast_1586765919_2bd9d47685.this.trackInfoShoutcast = text;
                    // Artist, album and year are set empty so onPrepareDialog hides those sections
                    // for this kind of lookup.
                    Podcast_1586765919_2bd9d47685.this.trackInfoArtist = "";
                    Podcast_1586765919_2bd9d47685.this.trackInfoAlbum = "";
                    Podcast_1586765919_2bd9d47685.this.trackInfoYear = "";
                    Podcast_1586765919_2bd9d47685.this.trackInfoDescription = item.description;

                    // A new result always opens at the top; showDialog(2) then triggers
                    // onPrepareDialog, which copies these fields into the views.
                    Podcast_1586765919_2bd9d47685.this.trackInfoScrollY = 0;
                    Podcast_1586765919_2bd9d47685.this.showingTrackInfo = true;
                    Podcast_1586765919_2bd9d47685.this.showDialog(2);
                    Podcast_1586765919_2bd9d47685.this.isDifferentFromLastHtml(item.uri);
                }
            });
        }

    }

    /**
     * The same click listener is given to OK and Cancel, so it must tell the buttons apart by id;
     * the cancel listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancel).create().show();
    }

    /**
     * Returns true when the uri is non-null and differs from the page the remote listener ($15)
     * kept in lastBadHtml, or when none is kept. A null uri always returns false.
     */
    private boolean isDifferentFromLastHtml(String text) {
        boolean rc = false;
        if(text != null) {
            String lastText = this.lastBadHtml;
            if(lastText == null) {
                rc = true;
            } else if(!text.equals(lastText)) {
                rc = true;
            }
        }

        return rc;
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service gives for it; any missing piece yields false without touching storage.
     */
    private boolean cachedFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Takes the service as an argument, so the background sync task can use the reference it
     * captured even if onStop nulls the field meanwhile.
     */
    private boolean cachedFileExists(AudioCacheService service, String fileName) {
        return service != null && fileName != null && fileName.length() > 0
                && new File(service.getFilePath(fileName)).exists();
    }

    /**
     * The text is kept in statusText so it can be saved and shown again after recreation. The view
     * is looked up again whenever the field has been nulled, which onStop and playTrack both do.
     */
    private void showStatusText(String text) {
        this.statusText = text;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Records the pending request, then asks the user to allow system settings writes. OK opens
     * the system MANAGE_WRITE_SETTINGS screen for this package with request code 50, and
     * onActivityResult resumes from there. Cancel, or dismissing the dialog, drops the request.
     */
    private void requestWriteSettingsPermission(int requestId, int trackIndex) {
        this.pendingPermissionRequest = requestId;
        this.pendingPermissionTrack = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int id) {
                switch(id) {
                    case -2:
                        Podcast_1586765919_2bd9d47685.this.pendingPermissionRequest = -1;
                        Podcast_1586765919_2bd9d47685.this.pendingPermissionTrack = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.belrelia.audiobook"));
                        Podcast_1586765919_2bd9d47685.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Podcast_1586765919_2bd9d47685.this.pendingPermissionRequest = -1;
                        Podcast_1586765919_2bd9d47685.this.pendingPermissionTrack = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Podcast_1586765919_2bd9d47685.this.pendingPermissionRequest = -1;
                Podcast_1586765919_2bd9d47685.this.pendingPermissionTrack = -1;
            }
        });
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the activity_000_classes resource array.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    /**
     * Applies the mode to the service and to the playlist when each exists, then stores its enum
     * name under "REPEAT_MODE" in the shared preferences file. commit writes synchronously.
     * Callers from the options menu pass null text, so no toast appears there.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String repeatText) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences prefs = this.getSharedPreferences("com.belrelia.audiobook.SoundBoardActivity", MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(repeatText != null && repeatText.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(repeatText);
                this.toast.show();
            }
        }

    }

    /**
     * Unlike setRepeatMode, nothing is written to preferences here; the mode lives only in the
     * service and in the playlist object.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String shuffleText) {
        if(this.audioService != null) {
            this.audioService.setShuffleMode(mode);
        }

        if(this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }

        if(shuffleText != null && shuffleText.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(shuffleText);
                this.toast.show();
            }
        }

    }

    /**
     * Moves the playlist cursor, then starts playback only if the adapter yields an item at that
     * index and the service is known; otherwise only the cursor changes. A saved cache position of
     * 0 or more is sent as SEEK_TO, so a track resumes where it was left, while a negative value
     * starts it from the beginning.
     */
    private void playTrack(int index) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        // recyclerView must already exist here, which onCreate guarantees before any caller can
        // run.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if(adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        }
        if(item != null && this.audioService != null) {
            // The screen's playlist replaces whatever the service held before the PLAY intent is
            // sent, because TRACK_INDEX refers to positions in this list.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setCacheEnabled(true);
            Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
            intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", index);
            if(this.audioCacheService != null) {
                int seekPosition = this.audioCacheService.getProgress(item.uri);
                if(seekPosition >= 0) {
                    intent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", seekPosition);
                }
            }

            this.startService(intent);
            // Nulling the cached label view makes the next status update look it up again.
            this.trackTitleView = null;
            // If the service is not bound yet, the same PLAY intent is used to bind, so the
            // connection callback can reconcile the playlist afterwards.
            if(!this.audioServiceBound) {
                this.audioServiceStartRequested = true;
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }

    }

    /**
     * Rejects the request, with a toast, when external storage is not mounted, when there is no
     * playlist, when the index is invalid or when the track is a live stream. Otherwise it hands
     * the item, the playlist folder and the sound type to SetRingtoneService, whose result
     * broadcasts go to SetRingtoneReceiver.
     */
    private void setTrackAsSound(int trackIndex, int type) {
        if(!isExternalStorageMounted()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
        } else if(this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem item = null;
            if(this.playlist.isValidIndex(trackIndex)) {
                item = this.playlist.getItem(trackIndex);
            }

            if(item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else if(item.type.isLiveStream()) {
                Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
            } else if(this.isPhoneDevice() || type != 1) {
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.belrelia.audiobook.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.belrelia.audiobook.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("com.belrelia.audiobook.SetRingtoneService.RINGTONE_TYPE", type);
                this.startService(intent);
            } else {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Accepts only 1, 2 and 4, and throws IllegalArgumentException for 3 or any other value. The
     * two callers of setTrackAsSound map request id 3 to type 4 first, so only accepted values
     * reach this method.
     */
    private String getSoundTypeName(int type) {
        int resourceId;
        switch(type) {
            case 1:
                resourceId = R.string.ringtone;
                break;
            case 2:
                resourceId = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case 4:
                resourceId = R.string.alarm_sound;
        }

        return this.getString(resourceId);
    }

    private static String buildEventName() {
        // Lower-casing the fixed type name gives "podcast", so the result is "podcast_event".
        String name = "Podcast".toLowerCase();
        return name + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
     * afterwards. A template playlist with name, source, current shuffle mode, repeat OFF and
     * detail screen is handed over through setLoadedPlaylist before the EXPAND intent is sent. The
     * refresh animation starts here and stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.belrelia.audiobook.Podcast_1586765919_2bd9d47685.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast_1586765919_2bd9d47685_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Podcast_1586765919_2bd9d47685/podcast_playlist_52";
        expander.source = Playlist.PlaylistSource.MANUAL;
        // The shuffle mode is read before any new list replaces the current one, so the user's
        // choice carries over into the expanded playlist.
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName = "com.belrelia.audiobook.Podcast_1586765919_2bd9d47685_Episode";
        Playlist playlist = expander.build();
        Podcast_1586765919_2bd9d47685_PlaylistManager.setLoadedPlaylist(playlist);
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1586765919_2bd9d47685_track_files);
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1586765919_2bd9d47685_track_titles);
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1586765919_2bd9d47685_track_descriptions);
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1586765919_2bd9d47685_track_types);
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", "Podcast_1586765919_2bd9d47685_playlist.json");
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps in the current playlist and,
     * when bound, the cache. The list scroll position is then restored, and once both a playlist
     * and a service exist, any pending auto-play is resolved exactly once.
     */
    private void refreshAdapter() {
        if(this.recyclerView != null) {
            PlaylistAdapter adapter;
            if(this.recyclerView.getAdapter() == null) {
                // This activity is passed three times, once for each listener role the adapter
                // needs, together with the row layout for this podcast.
                adapter = new PlaylistAdapter(this, this, this, this.playlist, this.audioCacheService, R.layout.podcast_list_row_podcast_1586765919_2bd9d47685);
                this.recyclerView.setAdapter(adapter);
            } else {
                adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(this.playlist);
                    if(this.audioCacheService != null) {
                        adapter.setCache(this.audioCacheService);
                    }
                }
            }

            this.restoreListScroll();
            if(this.playlist != null && this.audioService != null) {
                if(this.autoPlayTrack >= 0) {
                    boolean isPlayingCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    // The && binds tighter than ||, so playback starts when the service is active,
                    // or when it is paused on some other list. If it is paused on this same list,
                    // nothing starts, and the user's pause stays in place.
                    if(this.audioService.isActive() || this.audioService.isPaused() && !isPlayingCurrent) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    // Both flags are cleared whether or not playback started, so a later refresh
                    // never replays the launch request.
                    this.autoPlayTrack = -1;
                    this.playFirstOnLoad = false;
                } else if(this.playFirstOnLoad) {
                    boolean isPlayingCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if(this.audioService.isActive() || this.audioService.isPaused() && !isPlayingCurrent) {
                        this.playTrack(0);
                    }

                    this.playFirstOnLoad = false;
                }
            }

        }
    }

    /**
     * The playlist's own mode wins; without a playlist the service's mode is used, and with
     * neither the default is SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if(shuffleMode == null) {
            if(this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Reads "listIndex" from this activity's private preferences, defaulting to 0 (the top), and
     * scrolls the list there.
     */
    private void restoreListScroll() {
        SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if(preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }

    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (-1), together with
     * the playlist state name and current track. Called from onPause and before a refresh, so the
     * position survives reloads of the list.
     */
    private void saveListState() {
        if(this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == -1) {
                index = 0;
            }

            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if(preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null) {
                    editor.putInt("listIndex", index);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.state.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    private boolean isPlayingPlaylist() {
        boolean playing = this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        return playing;
    }

    /**
     * Before API level 23 there is no separate settings-write permission, so the method returns
     * true; from 23 on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean rc = true;
        if(Build.VERSION.SDK_INT >= 23) {
            rc = Settings.System.canWrite(this);
        }

        return rc;
    }

    /**
     * If the refresh item exists, its action view is expanded now. If not, progressWhenReady is
     * set, so onCreateOptionsMenu starts the animation as soon as the item exists.
     */
    private void startRefreshAnimation() {
        boolean waiting = true;
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            waiting = false;
        }

        this.progressWhenReady = waiting;
    }

    private void stopRefreshAnimation() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.progressWhenReady = false;
    }

    /**
     * The current list is handed over through setLoadedPlaylist before the SAVE intent is sent;
     * the resulting PLAYLIST_SAVED broadcast needs no action here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.belrelia.audiobook.Podcast_1586765919_2bd9d47685.PlaylistManager.action.SAVE", (Uri)null, this, Podcast_1586765919_2bd9d47685_PlaylistManager.class);
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", "Podcast_1586765919_2bd9d47685_playlist.json");
        Podcast_1586765919_2bd9d47685_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    // Points the audio service at the given playlist, keeping its current track if it plays the same list,
    // and sets the seek bar to that track's length.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if(this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                // Callers set this.playlist to newPlaylist before calling, so in practice the
                // comparison is between the service's list and the new one. Equal lists skip the
                // track matching and go straight to copying state.
                if(!servicePlaylist.isEqualTo((Object) this.playlist)) {
                    if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's own index is kept when the item at that index is the one it is
                    // actually playing; otherwise the playing item is searched for in the new
                    // list, first as an item and then by uri. For example, if a re-expansion moved
                    // the playing episode from row 4 to row 5, indexOf finds 5.
                    int matchingTrack = servicePlaylist.getCurrentIndex();
                    if(matchingTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(matchingTrack), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if(currentItem != null) {
                            matchingTrack = newPlaylist.indexOf(currentItem);
                            if(matchingTrack == -1) {
                                matchingTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            matchingTrack = -1;
                        }
                    }

                    // An index of -1, or one out of range, leaves the new list's cursor untouched.
                    if(newPlaylist.isValidIndex(matchingTrack)) {
                        newPlaylist.setCurrentIndex(matchingTrack);
                    }
                }

                // The new list takes over the service's playback state, so the row menus, which
                // read playlist.state, match the player.
                newPlaylist.state = this.audioService.getState();
                if(this.seekBar != null) {
                    this.seekBar.setMax(Math.max(this.audioService.getDuration(), 0));
                }
            }

            // Reached when the service's list is missing, or when it is the same playlist; a
            // different playlist returns early above and is left with the service.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 2;
        }
    }

    /**
     * Opens the episode screen for a row, with CLEAR_TOP and the row index. The playlist is handed
     * over through the manager's static slot, and the launch is passed to
     * AdLoader.showInterstitial as an ActivityLauncher instead of being started directly. Negative
     * positions are ignored.
     */
    @Override
    public final void openEpisode(int position) {
        if(position >= 0) {
            Intent intent = new Intent(this, Podcast_1586765919_2bd9d47685_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);
            Podcast_1586765919_2bd9d47685_PlaylistManager.setLoadedPlaylist(this.playlist);
            AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
        }

    }

    /**
     * Handles the transport buttons and the shuffle and repeat indicators. Pause and stop only
     * send action intents to the service. Previous and next go through the service only when it is
     * playing this list; otherwise they just move the list's own cursor and redraw the rows,
     * without starting playback.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            Intent whichIntent;
            RecyclerView.Adapter adapter;
            switch(view.getId()) {
                case R.id.pause:
                    if(this.audioService != null) {
                        whichIntent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
                        this.startService(whichIntent);
                    }
                    break;
                case R.id.play:
                    if(this.audioService != null) {
                        // Play first gives the service this list, then asks for the list's current
                        // index, or 0 when there is no playlist.
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.playerType = 2;
                        whichIntent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
                        whichIntent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", this.playlist != null?this.playlist.getCurrentIndex():0);
                        whichIntent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
                        this.startService(whichIntent);
                        buildEventName();
                        this.getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.stop:
                    if(this.audioService != null) {
                        whichIntent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                        this.startService(whichIntent);
                    }
                    break;
                case R.id.prev:
                    if(this.isPlayingPlaylist()) {
                        whichIntent = new Intent(this.audioService.getPreviousAction(), (Uri)null, this, this.audioService.getClass());
                        this.startService(whichIntent);
                    } else if(this.playlist != null) {
                        this.playlist.previous();
                        adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if(this.isPlayingPlaylist()) {
                        whichIntent = new Intent(this.audioService.getNextAction(), (Uri)null, this, this.audioService.getClass());
                        this.startService(whichIntent);
                    } else if(this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                    Playlist.ShuffleMode newShuffleMode;
                    // Shuffle toggles between two states: SEQUENTIAL becomes SHUFFLE, and any
                    // other mode becomes SEQUENTIAL.
                    if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        this.setShuffleMode(newShuffleMode, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        this.setShuffleMode(newShuffleMode, this.getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again. Without
                    // a playlist the mode is treated as OFF, so the next mode is ONE_TRACK; it is
                    // still sent to the service and stored in preferences.
                    switch(this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        default:
                    }
            }
        }

    }

    /**
     * Context menu items carry the row index as their item id and the action as their group id; an
     * item id of -1 goes to the base class. Groups 1 to 3 set a system sound, first through the
     * write-settings check and then through the storage permission check.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        Intent intent = null;
        int index = item.getItemId();
        if(index == -1) {
            handled = super.onContextItemSelected(item);
        } else {
            switch(item.getGroupId()) {
                case 1:
                    if(this.ringtoneAllowed) {
                        if(this.canWriteSettings()) {
                            this.requestStoragePermissionForSound(1, index);
                        } else {
                            this.requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if(this.notificationAllowed) {
                        if(this.canWriteSettings()) {
                            this.requestStoragePermissionForSound(2, index);
                        } else {
                            this.requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if(this.alarmAllowed) {
                        if(this.canWriteSettings()) {
                            this.requestStoragePermissionForSound(3, index);
                        } else {
                            this.requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                // Track info stores the item and shows progress dialog 3; its onPrepareDialog then
                // starts the actual lookup.
                case 6:
                    if(this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if(audioItem != null) {
                            this.pendingTrackItem = audioItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Download-and-play applies only to remote, non-live items. The play request
                // travels as a PendingIntent that the cache fires when the download is done.
                // Without a bound cache service, the same request is sent as a DOWNLOAD intent
                // carrying AUTOPLAY and that PendingIntent.
                case 11:
                    if(this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if(audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            int requestCode = IdGenerator.next();
                            PendingIntent pending = buildPlayPendingIntent(this, this.playlist, index, audioItem.title, requestCode);
                            if(pending == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            } else {
                                if(this.audioCacheService == null) {
                                    Intent downloadIntent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.belrelia.audiobook.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY_INTENT", pending);
                                    this.startService(downloadIntent);
                                } else {
                                    this.audioCacheService.download(audioItem.uri, false, true, pending);
                                }

                                buildEventName();
                                this.getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                // Plain download uses the same remote, non-live check, with AUTOPLAY false and no
                // play intent.
                case 12:
                    if(this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if(audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if(this.audioCacheService == null) {
                                Intent downloadIntent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.belrelia.audiobook.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                            } else {
                                this.audioCacheService.download(audioItem.uri, false);
                            }
                        }
                    }
                    break;
                case 13:
                    if(this.playlist != null && this.audioCacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if(audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Stream (14) and Play (15) share one path; playTrack resumes from any saved cache
                // position.
                case 14:
                case 15:
                    this.playTrack(index);
                    buildEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                // Pause, stop and rewind act on the player only when the row is the current track
                // of the list the service is playing; a pause or stop on any other row does
                // nothing.
                case 16:
                    if(this.audioService != null && this.playlist != null) {
                        boolean is_current_track = false;
                        if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                            is_current_track = true;
                        }

                        if(is_current_track) {
                            this.audioService.playerType = 2;
                            this.audioService.setCacheEnabled(true);
                            Intent pauseIntent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
                            this.startService(pauseIntent);
                        }

                    }
                    break;
                case 17:
                    if(this.audioService != null && this.playlist != null) {
                        boolean is_current_track = false;
                        if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                            is_current_track = true;
                        }

                        if(is_current_track) {
                            this.audioService.playerType = 2;
                            this.audioService.setCacheEnabled(true);
                            Intent stopIntent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                            this.startService(stopIntent);
                        }

                    }
                    break;
                case 18:
                    if(this.audioService != null && this.playlist != null) {
                        boolean is_current_track = false;
                        if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                            is_current_track = true;
                        }

                        // Rewinding the current track seeks the player to 0 and resets the saved
                        // progress. For any other row only the saved progress is reset, which
                        // needs the cache service, and the rows are redrawn only if something
                        // changed.
                        boolean layoutChanged = false;
                        if(is_current_track) {
                            this.audioService.playerType = 2;
                            this.audioService.setCacheEnabled(true);
                            this.audioService.seekTo(0);
                            if(this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
                            }

                            layoutChanged = true;
                        } else if(this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
                            layoutChanged = true;
                        }

                        if(layoutChanged) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }

                    }
                    break;
                // Delete goes straight to the bound cache service, or is sent as a DELETE intent
                // to AudioCacheService when it is not bound.
                case 19:
                    if(this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if(audioItem != null) {
                            if(this.audioCacheService == null) {
                                Intent deleteIntent = new Intent("com.belrelia.audiobook.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.belrelia.audiobook.extra.FROM_URI", audioItem.uri);
                                this.startService(deleteIntent);
                            } else {
                                this.audioCacheService.deleteCache(audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    // Group 4 shares one row as plain text; any other unknown group goes to the
                    // base class and its result is returned.
                    if(item.getGroupId() == 4) {
                        if(this.shareItemEnabled) {
                            String shareText;
                            if(this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(index);
                                if(audioItem != null) {
                                    shareText = this.describeTrack(audioItem);
                                    if(shareText.length() == 0) {
                                        shareText = this.getString(R.string.listening_to, new Object[]{AppUtils.getAppName(this, this.themeColorIndex)});
                                    }

                                    Intent shareIntent = new Intent("android.intent.action.SEND");
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                                    intent = shareIntent;
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if(intent != null) {
                                this.startActivity(intent);
                            }
                        }
                    } else {
                        handled = super.onContextItemSelected(item);
                    }
            }
        }

        return handled;
    }

    /**
     * Sets up the list, restores saved dialog and refresh state, then decides how the playlist
     * arrives. If the manager is idle, an expandable list is loaded through it, and a fixed list
     * is built synchronously from resource arrays. If the manager is already busy, the screen
     * waits for its broadcast, and resumes the refresh animation if an expansion is running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Podcast_1586765919_2bd9d47685_activity_title);
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The accent color is read once; a value other than -1 means it was already set.
        if(this.themeColorIndex == -1) {
            this.themeColorIndex = AppUtils.getAccentColor(this);
        }

        boolean haveTaskInfo = false;
        // The keys read here must match those written in onSaveInstanceState, including the
        // spelling "LastBad7Html".
        if(savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingTrackItem != null) {
                haveTaskInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                this.showStatusText(this.statusText);
            }

            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        // The auto-play extra is honoured only on first creation, so a rotation does not start
        // playback again.
        if(intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.playFirstOnLoad = false;
        if(!Podcast_1586765919_2bd9d47685_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1586765919_2bd9d47685_track_types, R.array.Podcast_1586765919_2bd9d47685_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                long longPeriod = 86400000L;
                // A maximum age of 86400000 ms is 24 hours; while track info was showing or a
                // lookup was pending, 0 is passed instead.
                if(this.showingTrackInfo || haveTaskInfo) {
                    longPeriod = 0L;
                }

                this.loadPlaylist(longPeriod);
            } else {
                // A non-expandable list is assembled here from the four track resource arrays, so
                // it is available at once and refreshAdapter can run without any broadcast.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Podcast_1586765919_2bd9d47685/podcast_playlist_52";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Podcast_1586765919_2bd9d47685_track_files, R.array.Podcast_1586765919_2bd9d47685_track_titles, R.array.Podcast_1586765919_2bd9d47685_track_descriptions, R.array.Podcast_1586765919_2bd9d47685_track_types);
                resourceExpander.source = Playlist.PlaylistSource.MANUAL;
                resourceExpander.shuffleMode = this.getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.detailActivityClassName = "com.belrelia.audiobook.Podcast_1586765919_2bd9d47685_Episode";
                this.playlist = resourceExpander.build();
                this.refreshAdapter();
            }
        } else {
            // When the manager is busy and the screen is new, the expandable flag is still
            // computed so the refresh item appears; after recreation the restored value is used
            // instead.
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1586765919_2bd9d47685_track_types, R.array.Podcast_1586765919_2bd9d47685_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if(Podcast_1586765919_2bd9d47685_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        this.setVolumeControlStream(3);
        LinearLayout layout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, layout);
        // The display rotation at creation time is kept in displayRotation.
        Display disp = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(disp != null) {
            this.displayRotation = disp.getRotation();
        }

    }

    /**
     * Dialog 2 is the track info view. It is inflated once, kept in trackInfoView for
     * onPrepareDialog, and both its OK button and its cancel listener clear showingTrackInfo.
     * Dialog 3 is an indeterminate progress dialog; cancelling it stops a running lookup and
     * removes the dialog so it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new android.support.v7.app.AlertDialog.Builder(this)).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Podcast_1586765919_2bd9d47685.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Podcast_1586765919_2bd9d47685.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // With no running task the cancel only closes the dialog, and the pending
                        // item is kept.
                        if(Podcast_1586765919_2bd9d47685.this.trackInfoTask != null) {
                            Podcast_1586765919_2bd9d47685.this.trackInfoTask.cancel(true);
                            Podcast_1586765919_2bd9d47685.this.trackInfoTask = null;
                            Podcast_1586765919_2bd9d47685.this.pendingTrackItem = null;
                            Podcast_1586765919_2bd9d47685.this.removeDialog(3);
                        }

                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String title = this.getString(R.string.Podcast_1586765919_2bd9d47685_activity_title);
        return title;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected void onToolbarSwatchReady(int background, int foreground) {
        if(background != -1) {
            this.toolbarColor = background;
        }

    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The share item is either forced to always show with its icon or removed. The refresh item is
     * kept only when needRefreshAction is set, and a refresh animation requested before the menu
     * existed is started now. Inflation ends in the base class's three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        MenuItem item;
        if(this.shareMenuEnabled) {
            item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.progressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Shows the go-to-current-track item only when the service is playing this list and the list
     * has a current index other than -1.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if(item != null) {
            boolean visible = false;
            if(this.playlist != null && this.audioService != null) {
                boolean sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int currentTrack = this.playlist.getCurrentIndex();
                if(sameList && currentTrack != -1) {
                    visible = true;
                }
            }

            item.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for items it handled and otherwise defers to the base class. Repeat options
     * need a playlist, while shuffle options do not. Refresh saves the scroll position before
     * expanding, so the list returns to the same spot after reloading.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        String shareText;
        Intent intent;

        switch(item.getItemId()) {
            case R.id.goto_current_track:
                int trackIndex = -1;
                boolean playingPlaylist = this.playlist != null && this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if(playingPlaylist) {
                    trackIndex = this.playlist.getCurrentIndex();
                }

                // Unlike openEpisode, this opens the episode screen directly, without going
                // through the interstitial helper.
                if(playingPlaylist && trackIndex != -1) {
                    intent = new Intent(this, Podcast_1586765919_2bd9d47685_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", trackIndex);
                    Podcast_1586765919_2bd9d47685_PlaylistManager.setLoadedPlaylist(this.playlist);
                    this.startActivity(intent);
                    handled = true;
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                this.startActivity(intent);
                handled = true;
                break;
            case R.id.share:
                shareText = "";
                // Share text prefers what the service is playing. Now-playing text X and uri U
                // give listening_to(X) followed by a space and U. Text equal to the no_track
                // string is skipped. Next comes the playlist's current item through describeTrack,
                // and last the app name.
                if(this.audioService != null && this.audioService.isActive()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, new Object[]{trackTitle});
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null) {
                        if(shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = this.playlist.getCurrentItem();
                    shareText = this.describeTrack(currentItem);
                }

                if(shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, new Object[]{AppUtils.getAppName(this, this.themeColorIndex)});
                }

                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                handled = true;
                break;
            case R.id.refresh:
                this.saveListState();
                this.expandPlaylist();
                handled = true;
                buildEventName();
                this.getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if(this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                handled = true;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, layout);
    }

    /**
     * Cancels a running lookup and drops the service reference; the unbinding already happened in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onPause() {
        // Saving the list position on every pause lets restoreListScroll return to it when the
        // adapter is refreshed.
        super.onPause();
        this.saveListState();
        this.retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is set before the base class returns the value that is kept across the
        // configuration change.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * For dialog 2 it copies the stored track info into five sections; each section's heading,
     * divider and text are shown when its value is non-empty and set to GONE otherwise. For dialog
     * 3 it starts the lookup for pendingTrackItem, choosing a remote, asset or stream task by the
     * item's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        String text;
        View view;
        TextView textView;
        String genericInfo;
        if(id == 2 && this.showingTrackInfo && this.trackInfoView != null) {
            textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if(textView != null) {
                genericInfo = this.trackInfoTitle;
                // An empty or missing title falls back to the track_has_no_title string.
                if(genericInfo == null || genericInfo.length() <= 0) {
                    genericInfo = this.getString(R.string.track_has_no_title);
                }

                textView.setText(genericInfo);
            }

            view = this.trackInfoView.findViewById(R.id.artist_heading);
            View line = this.trackInfoView.findViewById(R.id.artist_line);
            TextView valueText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if(view != null) {
                    view.setVisibility(View.VISIBLE);
                }

                if(line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if(valueText != null) {
                    valueText.setText(this.trackInfoArtist);
                    valueText.setVisibility(View.VISIBLE);
                }
            } else {
                if(view != null) {
                    view.setVisibility(View.GONE);
                }

                if(line != null) {
                    line.setVisibility(View.GONE);
                }

                if(valueText != null) {
                    valueText.setVisibility(View.GONE);
                }
            }

            view = this.trackInfoView.findViewById(R.id.album_heading);
            line = this.trackInfoView.findViewById(R.id.album_line);
            valueText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if(view != null) {
                    view.setVisibility(View.VISIBLE);
                }

                if(line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if(valueText != null) {
                    valueText.setText(this.trackInfoAlbum);
                    valueText.setVisibility(View.VISIBLE);
                }
            } else {
                if(view != null) {
                    view.setVisibility(View.GONE);
                }

                if(line != null) {
                    line.setVisibility(View.GONE);
                }

                if(valueText != null) {
                    valueText.setVisibility(View.GONE);
                }
            }

            view = this.trackInfoView.findViewById(R.id.year_heading);
            line = this.trackInfoView.findViewById(R.id.year_line);
            valueText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if(view != null) {
                    view.setVisibility(View.VISIBLE);
                }

                if(line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if(valueText != null) {
                    valueText.setText(this.trackInfoYear);
                    valueText.setVisibility(View.VISIBLE);
                }
            } else {
                if(view != null) {
                    view.setVisibility(View.GONE);
                }

                if(line != null) {
                    line.setVisibility(View.GONE);
                }

                if(valueText != null) {
                    valueText.setVisibility(View.GONE);
                }
            }

            view = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            line = this.trackInfoView.findViewById(R.id.shoutcast_line);
            valueText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if(view != null) {
                    view.setVisibility(View.VISIBLE);
                }

                if(line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if(valueText != null) {
                    valueText.setText(this.trackInfoShoutcast);
                    valueText.setVisibility(View.VISIBLE);
                }
            } else {
                if(view != null) {
                    view.setVisibility(View.GONE);
                }

                if(line != null) {
                    line.setVisibility(View.GONE);
                }

                if(valueText != null) {
                    valueText.setVisibility(View.GONE);
                }
            }

            view = this.trackInfoView.findViewById(R.id.description_heading);
            line = this.trackInfoView.findViewById(R.id.description_line);
            valueText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if(view != null) {
                    view.setVisibility(View.VISIBLE);
                }

                if(line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if(valueText != null) {
                    valueText.setText(this.trackInfoDescription);
                    valueText.setVisibility(View.VISIBLE);
                    final ScrollView sv = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if(sv != null) {
                        // The saved scroll is applied in a post so it runs after the new
                        // description text has been laid out; scrolling earlier would be limited
                        // by the old content height.
                        sv.post(new Runnable() {
                            @Override
                            public final void run() {
                                sv.scrollTo(0, Podcast_1586765919_2bd9d47685.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if(view != null) {
                    view.setVisibility(View.GONE);
                }

                if(line != null) {
                    line.setVisibility(View.GONE);
                }

                if(valueText != null) {
                    valueText.setVisibility(View.GONE);
                }
            }
        } else if(id != 3 || this.pendingTrackItem == null) {
            if(id == 3 && this.handler != null) {
                this.handler.post(new Podcast_1586765919_2bd9d47685$18(this));
            }
        } else {
            final AudioItem audioItem;
            if(this.pendingTrackItem.type.isLiveStream()) {
                audioItem = this.pendingTrackItem;
                // A uri equal to the text kept in lastBadHtml is not queried again. The title and
                // description are shown instead, which prevents a loop when the dialog is
                // re-prepared.
                if(this.isDifferentFromLastHtml(audioItem.uri)) {
                    this.pendingTrackItem = audioItem;
                    // The task is stored before it runs, so cancelling the progress dialog can
                    // stop it.
                    RemoteInfoTask downloader = new RemoteInfoTask(new Podcast_1586765919_2bd9d47685$15(this, audioItem));
                    this.trackInfoTask = downloader;
                    downloader.execute(new String[]{audioItem.uri});
                } else if(this.handler != null) {
                    this.handler.post(new Podcast_1586765919_2bd9d47685$17(this, audioItem));
                }
            } else {
                audioItem = this.pendingTrackItem;
                this.pendingTrackItem = audioItem;
                TrackInfoCallback apicHandler = new Podcast_1586765919_2bd9d47685$16(this, audioItem);
                // Asset items are read through a file descriptor from the app's assets, and any
                // other item is read by a StreamInfoTask from its uri.
                if(audioItem.isAsset()) {
                    AssetInfoTask mp3DetailLoader = new AssetInfoTask(apicHandler);
                    this.trackInfoTask = mp3DetailLoader;

                    try {
                        text = audioItem.uri;
                        // The playlist folder is put before the asset name: folder F and uri
                        // "a.mp3" give "F/a.mp3", while a null or empty folder leaves the uri as
                        // it is.
                        genericInfo = this.playlist != null ? this.playlist.folder : null;
                        if(genericInfo != null && !"".equals(genericInfo)) {
                            text = genericInfo + "/" + text;
                        }

                        AssetFileDescriptor descriptor = this.getAssets().openFd(text);
                        mp3DetailLoader.execute(new AssetFileDescriptor[]{descriptor});
                    } catch (IOException ioException) {
                        ioException.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if(this.handler != null) {
                            this.handler.post(new Podcast_1586765919_2bd9d47685$18(this));
                        }
                    }
                } else {
                    StreamInfoTask mp3DetailLoader = new StreamInfoTask(apicHandler);
                    this.trackInfoTask = mp3DetailLoader;
                    mp3DetailLoader.execute(new String[]{audioItem.uri});
                }
            }
        }

    }

    /**
     * A grant for the first permission, reported as 0, sets the sound for the stored row; request
     * code 3 maps to type 4, as in requestStoragePermissionForSound. The pending values are
     * cleared in every case, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setTrackAsSound(this.pendingPermissionTrack, 1);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setTrackAsSound(this.pendingPermissionTrack, 2);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setTrackAsSound(this.pendingPermissionTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingPermissionRequest = -1;
        this.pendingPermissionTrack = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Code 50 is the return from the write-settings screen. The result code is ignored and the
        // permission is checked again; if granted, the flow continues into the storage permission
        // step with the saved request and row.
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.pendingPermissionRequest != -1 && this.pendingPermissionTrack != -1) {
                    this.requestStoragePermissionForSound(this.pendingPermissionRequest, this.pendingPermissionTrack);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * For expandable lists, coming back to the screen repeats whatever the manager last did:
     * EXPANDED expands again, and SAVED loads with a maximum age of 24 hours. Any other status
     * leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast_1586765919_2bd9d47685_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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

    /**
     * Writes the same keys onCreate reads. The dialog scroll is taken from the live view only
     * while track info is showing; otherwise the key is absent and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Finds the seek bar, re-reads the player type preference and binds AudioService with a START
     * intent; BIND_AUTO_CREATE creates the service if needed. The cache service is started and
     * then bound, so it keeps running after unbinding. If it is still bound, the cache file is
     * merged and selected again instead.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        this.playbackSource = PodcastPreferences.getPlayerType(this);
        if(!this.audioServiceBound && !this.audioServiceStartRequested) {
            this.audioServiceStartRequested = true;
            Intent serviceIntent = new Intent("com.belrelia.audiobook.audio.action.START", (Uri)null, this, AudioService.class);
            serviceIntent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
            this.bindService(serviceIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if(!this.cacheServiceBound && !this.cacheServiceStarted) {
            this.cacheServiceStarted = true;
            Intent startIntent = new Intent("com.belrelia.audiobook.AudioCache.action.START", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
            this.startService(startIntent);
            this.bindService(startIntent, this.cacheServiceConnection, 65);
        } else if(this.cacheServiceBound && this.audioCacheService != null) {
            this.audioCacheService.mergeAndDelete("audio_cache.dat");
            this.audioCacheService.selectCache("Podcast_1586765919_2bd9d47685_cache.dat");
        }

        // All four receivers go through LocalBroadcastManager, so they only receive broadcasts
        // sent within this app's process; the null checks keep a receiver from being registered
        // twice.
        if(this.cacheReceiver == null) {
            IntentFilter cacheReceiverFilter = new IntentFilter("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED");
            cacheReceiverFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE");
            cacheReceiverFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheReceiverFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.DELETED");
            cacheReceiverFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.LOADED");
            cacheReceiverFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.CANCELLED");
            cacheReceiverFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.ERROR");
            cacheReceiverFilter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            if(this.cacheReceiver != null) {
                this.broadcastManager.registerReceiver(this.cacheReceiver, cacheReceiverFilter);
            }
        }

        if(this.audioServiceReceiver == null) {
            IntentFilter audioServiceReceiverFilter = new IntentFilter("com.belrelia.audiobook.broadcast.STATE_CHANGED");
            audioServiceReceiverFilter.addAction("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceReceiverFilter.addAction("com.belrelia.audiobook.broadcast.POSITION_CHANGED");
            audioServiceReceiverFilter.addAction("com.belrelia.audiobook.broadcast.TRACK_CHANGED");
            audioServiceReceiverFilter.addAction("com.belrelia.audiobook.broadcast.ERROR");
            audioServiceReceiverFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, audioServiceReceiverFilter);
            }
        }

        if(this.ringtoneReceiver == null) {
            IntentFilter ringtoneReceiverFilter = new IntentFilter("com.belrelia.audiobook.SetRingtoneService.RINGTONE_SET");
            ringtoneReceiverFilter.addAction("com.belrelia.audiobook.SetRingtoneService.ERROR");
            ringtoneReceiverFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneReceiverFilter);
            }
        }

        if(this.playlistReceiver == null) {
            IntentFilter playlistReceiverFilter = new IntentFilter("com.belrelia.audiobook.Podcast_1586765919_2bd9d47685.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistReceiverFilter.addAction("com.belrelia.audiobook.Podcast_1586765919_2bd9d47685.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistReceiverFilter.addAction("com.belrelia.audiobook.Podcast_1586765919_2bd9d47685.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistReceiverFilter.addAction("com.belrelia.audiobook.Podcast_1586765919_2bd9d47685.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistReceiverFilter.addAction("com.belrelia.audiobook.Podcast_1586765919_2bd9d47685.PlaylistManager.broadcast.ERROR");
            playlistReceiverFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new Podcast_1586765919_2bd9d47685.PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistReceiverFilter);
            }
        }

    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * sync task, and unbinds the audio service, resetting its flags so onStart binds again. The
     * adapter's cache reference is removed before the cache service is unbound, and the receivers
     * are unregistered.
     */
    @Override
    public void onStop() {
        super.onStop();
        if(this.playlistExpandable && !Podcast_1586765919_2bd9d47685_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if(this.audioServiceBound) {
            this.unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.audioServiceStartRequested = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if(adapter != null) {
            adapter.setCache((CacheSnapshot)null);
        }

        // The save request runs while audioCacheService still holds the bound service; the field
        // is nulled only a few lines later.
        AudioCacheService.requestSave(this, this.audioCacheService);
        if(this.cacheServiceBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
            this.cacheServiceStarted = false;
            this.audioCacheService = null;
        }

        if(this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }

        if(this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * Counts as a phone unless the TelephonyManager reports PHONE_TYPE_NONE; when the manager
     * itself is unavailable, it returns true.
     */
    private boolean isPhoneDevice() {
        TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the string value of Environment.MEDIA_MOUNTED, so any other storage state
        // counts as unavailable.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Builds the per-row menu. Group ids must match the cases in onContextItemSelected. Without a
     * bound cache service, only Track info and Share can appear.
     */
    @Override
    public final void buildContextMenu(ContextMenu menu, int position) {
        if(this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(this.audioCacheService != null) {
                boolean isCurrentTrack = true;
                // The first branch is for remote items that are neither local files nor
                // downloaded, and offers download, cancel and stream entries by cache status. The
                // else branch covers local or downloaded items and works from the playlist's
                // stored playback state.
                if(item != null && item.isRemote() && !item.isLocalFile() && !this.audioCacheService.isDownloaded(item.uri)) {
                    if(downloadEnabled) {
                        boolean canBeDownloaded = false;
                        if(this.audioCacheService != null) {
                            CacheItem.CacheStatus status = this.audioCacheService.getStatus(item.uri);
                            // A download can be offered only when the item is not already QUEUED,
                            // DOWNLOADING, DOWNLOADED or PLAYING; download-and-play is also left
                            // out while the item is STREAMING.
                            canBeDownloaded = status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING
                                    && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
                        }

                        if(canBeDownloaded) {
                            if(this.audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    boolean downloading = false;
                    if(this.audioCacheService != null && this.audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                        downloading = true;
                    }

                    if(downloading) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    boolean canBeStreamed = false;
                    if(this.audioCacheService != null) {
                        CacheItem.CacheStatus status = this.audioCacheService.getStatus(item.uri);
                        // Stream is offered only when the item is not STREAMING, DOWNLOADING,
                        // DOWNLOADED or PLAYING.
                        canBeStreamed = status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
                    }

                    if(canBeStreamed) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }

                    // isCurrentTrack stays true only when the service is playing this list and the
                    // row is the list's current index.
                    if(!(this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) || !this.playlist.isCurrentIndex(position)) {
                        isCurrentTrack = false;
                    }

                    if(isCurrentTrack && this.audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }

                    // Stop is offered for the current track while it plays or is paused, and
                    // rewind only when its position is above 0. For other rows, rewind appears
                    // when the cache holds a saved position above 0.
                    if(isCurrentTrack && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if(this.audioService != null && this.audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if(this.audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if(!(this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) || !this.playlist.isCurrentIndex(position)) {
                        isCurrentTrack = false;
                    }

                    // This branch decides from playlist.state, which syncServicePlaylist copies
                    // from the service, rather than asking the service directly.
                    AudioService.PlaybackState playbackState = this.playlist.state;
                    if(!isCurrentTrack || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }

                    if(isCurrentTrack) {
                        // Pause also appears while the track is Preparing, and stop appears for
                        // any state other than Stopped.
                        if(playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }

                        if(playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }

                        if(this.audioService != null && this.audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if(this.audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }

                    if(item != null && this.audioCacheService.isDownloaded(item.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            if(this.shareItemEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }


    /**
     * Runs on a background thread and brings the cache records of every playlist item in line with
     * the storage state, the files on storage and the current playback. It returns a Boolean
     * telling whether anything changed, and onPostExecute redraws the list only in that case.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = Podcast_1586765919_2bd9d47685.this.playlist;
            boolean anythingChanged = false;
            // The service is captured once, so the loops below keep using the same instance even
            // if onStop nulls the field meanwhile.
            AudioCacheService cacheService = Podcast_1586765919_2bd9d47685.this.audioCacheService;
            if(currentPlaylist != null && cacheService != null) {
                // Despite its local name, this flag holds
                // StorageChecker.isExternalStorageAvailable, and each downloaded record is checked
                // against it and against its file.
                boolean networkAvailable = StorageChecker.isExternalStorageAvailable();
                boolean cacheOnMobileNetwork = StorageChecker.isDownloadAllowed();
                if(Podcast_1586765919_2bd9d47685.this.audioService != null) {
                    boolean playlistMatches = Podcast_1586765919_2bd9d47685.this.playlist.isSamePlaylist(Podcast_1586765919_2bd9d47685.this.audioService.getPlaylist());
                    // When the service is playing another list, an empty item stands in as
                    // current; every use of sameTrack below also requires playlistMatches, so it
                    // matters only for this list.
                    AudioItem currentItem = playlistMatches ? Podcast_1586765919_2bd9d47685.this.audioService.getCurrentItem() : AudioItem.empty();
                    int size = Podcast_1586765919_2bd9d47685.this.playlist.size();
                    for(int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem audioItem = Podcast_1586765919_2bd9d47685.this.playlist.getItem(i);
                        if(audioItem != null) {
                            String uri = audioItem.uri;
                            boolean sameTrack = audioItem.isSameAs(currentItem);
                            if(cacheService.hasItem(uri)) {
                                CacheItem cacheItem = cacheService.get(uri);
                                // A record marked downloaded loses that mark when storage is
                                // unavailable or its file is gone. A record with DOWNLOADED status
                                // but no mark gains the mark if the file exists, and otherwise
                                // falls back to NONE.
                                if(cacheItem.downloaded) {
                                    if(!(networkAvailable && Podcast_1586765919_2bd9d47685.this.cachedFileExists(cacheService, cacheItem.fileName))) {
                                        cacheService.setDownloadedFlag(uri, false);
                                        anythingChanged = true;
                                    }
                                } else if(cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if(networkAvailable && Podcast_1586765919_2bd9d47685.this.cachedFileExists(cacheService, cacheItem.fileName)) {
                                        cacheService.setDownloadedFlag(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }

                                    anythingChanged = true;
                                }

                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued remote, non-live items are downloaded again when
                                // StorageChecker.isDownloadAllowed is true. A record that is
                                // PLAYING or STREAMING but is not the current track of this list
                                // is set to STOPPED.
                                if(cacheOnMobileNetwork && status == CacheItem.CacheStatus.QUEUED) {
                                    if(audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        cacheService.download(audioItem.uri, false);
                                    }
                                } else if((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!playlistMatches || !sameTrack)) {
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    anythingChanged = true;
                                }
                            }

                            // The current track's status follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and untouched when neither
                            // applies.
                            if(playlistMatches && sameTrack) {
                                CacheItem.CacheStatus newStatus;
                                if(Podcast_1586765919_2bd9d47685.this.audioService.isPlaying()) {
                                    if(Podcast_1586765919_2bd9d47685.this.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else {
                                    if(!Podcast_1586765919_2bd9d47685.this.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheStatus.PAUSED;
                                }

                                cacheService.setStatus(uri, newStatus);
                                anythingChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded-mark reconciliation runs, and items
                    // whose state already agrees are skipped by continue without counting as a
                    // change.
                    int size = Podcast_1586765919_2bd9d47685.this.playlist.size();
                    for(int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem audioItem = Podcast_1586765919_2bd9d47685.this.playlist.getItem(i);
                        if(audioItem != null) {
                            String uri = audioItem.uri;
                            if(cacheService.hasItem(uri)) {
                                CacheItem cacheItem = cacheService.get(uri);
                                if(cacheItem.downloaded) {
                                    if(networkAvailable && Podcast_1586765919_2bd9d47685.this.cachedFileExists(cacheService, cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setDownloadedFlag(uri, false);
                                } else {
                                    if(cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if(networkAvailable && Podcast_1586765919_2bd9d47685.this.cachedFileExists(cacheService, cacheItem.fileName)) {
                                        cacheService.setDownloadedFlag(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }

                                anythingChanged = true;
                            }
                        }
                    }
                }
            } else if(Podcast_1586765919_2bd9d47685.this.playlist != null) {
                AudioCacheService service = Podcast_1586765919_2bd9d47685.this.audioCacheService;
            }

            return anythingChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean anythingChanged = (Boolean)result;
            // Results of a cancelled task, or of a run that changed nothing, leave the list as it
            // is.
            if(!this.isCancelled() && anythingChanged.booleanValue() && Podcast_1586765919_2bd9d47685.this.recyclerView != null) {
                RecyclerView.Adapter adapter = Podcast_1586765919_2bd9d47685.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Installs the playlist the manager reports as loaded or expanded, and expands when no saved
     * list exists. It stops the refresh animation once the expansion has finished or has failed.
     */
    public class PlaylistManagerReceiver
      extends BroadcastReceiver
    {
      public PlaylistManagerReceiver() {}

      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        boolean updateService = true;

        if ("com.belrelia.audiobook.Podcast_1586765919_2bd9d47685.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
          // The && binds tighter than ||: the service is updated unless it is missing, or holds a
          // different, non-null list. A service with no list is updated.
          if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
          {
            updateService = false;
          }
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
          // The shuffle mode is read before the list is replaced, so the current choice carries
          // over, while repeat is always reset to OFF.
          Playlist.ShuffleMode shuffleMode = getShuffleMode();
          Playlist loadedPlaylist = Podcast_1586765919_2bd9d47685_PlaylistManager.getLoadedPlaylist();

          if (loadedPlaylist != null)
          {
            playlist = loadedPlaylist;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;

            syncServicePlaylist(playlist);

            refreshAdapter();

            // A freshly loaded list is saved again at once; the expanded branch skips this because
            // the EXPAND request already asked for a save.
            savePlaylist();

            if (updateService)
            {
              audioService.setPlaylist(playlist);
              audioService.playerType = 2;
              audioService.setCacheEnabled(true);
            }

            supportInvalidateOptionsMenu();
          }

        }
        else if ("com.belrelia.audiobook.Podcast_1586765919_2bd9d47685.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
          expandPlaylist();

        }
        else if ("com.belrelia.audiobook.Podcast_1586765919_2bd9d47685.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        {
          if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
          {
            updateService = false;
          }
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
          Playlist.ShuffleMode shuffleMode = getShuffleMode();
          Playlist loadedPlaylist = Podcast_1586765919_2bd9d47685_PlaylistManager.getLoadedPlaylist();

          if (loadedPlaylist != null)
          {
            playlist = loadedPlaylist;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;

            syncServicePlaylist(playlist);

            refreshAdapter();

            if (updateService)
            {
              audioService.setPlaylist(playlist);
              audioService.playerType = 2;
              audioService.setCacheEnabled(true);
            }

            supportInvalidateOptionsMenu();
          }
          // The animation stops even when no loaded list was available.
          stopRefreshAnimation();

        }
        else if ("com.belrelia.audiobook.Podcast_1586765919_2bd9d47685.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
        {

        }
        else if ("com.belrelia.audiobook.Podcast_1586765919_2bd9d47685.PlaylistManager.broadcast.ERROR".equals(action))
        {
          String statusName = intent.getStringExtra("com.belrelia.audiobook.PlaylistManager.extra.STATUS");
          if (statusName != null)
          {
            // The status extra is turned back into the enum with valueOf, which throws
            // IllegalArgumentException for a name that is not a PlaylistStatus constant; only
            // ERROR_EXPANDING has an effect.
            PlaylistStatus status = PlaylistStatus.valueOf(statusName);
            switch (status)
            {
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
     * Redraws rows on status changes, reports deletions of this list's items and cache errors as
     * toasts, and re-syncs when either cache file finishes loading.
     */
    public class AudioCacheServiceReceiver
      extends BroadcastReceiver
    {

      @Override
      public void onReceive(Context context, Intent intent)
      {
        String action = intent.getAction();

        if ("com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE".equals(action))
        {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();

          }

        }
        else if (("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED".equals(action)) || ("com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE"
          .equals(action)))
        {
          String uri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");

          if ((uri != null) && (uri.length() > 0) && (playlist != null))
          {
            playlist.indexOfUri(uri);
          }
        }
        else if ("com.belrelia.audiobook.AudioCache.broadcast.DELETED".equals(action))
        {
          String uri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");

          // The toast appears only when the deleted uri belongs to this playlist.
          if ((uri != null) && (uri.length() > 0) && (playlist != null) && (playlist.indexOfUri(uri) != -1))
          {
            Toast.makeText(Podcast_1586765919_2bd9d47685.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
          }
        }
        else if ("com.belrelia.audiobook.AudioCache.broadcast.LOADED".equals(action))
        {
          String fileName = intent.getStringExtra("com.belrelia.audiobook.extra.FILENAME");

          // Both the shared cache file and this screen's own file trigger a fresh sync task and a
          // redraw, because either one can change what the rows show.
          if ((fileName != null) && ((fileName.equals("audio_cache.dat")) || (fileName.equals("Podcast_1586765919_2bd9d47685_cache.dat"))))
          {
            cacheSyncTask = new Podcast_1586765919_2bd9d47685.CacheSyncTask();
            if (cacheSyncTask != null) {
              cacheSyncTask.execute(new Void[0]);
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();

            }

          }

        }
        else if ("com.belrelia.audiobook.AudioCache.broadcast.CANCELLED".equals(action))
        {

        }
        else if ("com.belrelia.audiobook.AudioCache.broadcast.ERROR".equals(action))
        {
          String errorMessage = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");
          if ((errorMessage != null) && (errorMessage.length() > 0)) {
            Toast.makeText(Podcast_1586765919_2bd9d47685.this, errorMessage, Toast.LENGTH_LONG).show();
          }
        }
      }
    }

    /**
     * Follows player broadcasts, but only while the service is playing this very list; every
     * broadcast is ignored otherwise.
     */
    public class AudioServiceReceiver
      extends BroadcastReceiver
    {

      @Override
      public void onReceive(Context context, Intent intent)
      {
        String action = intent.getAction();

        if (!isPlayingPlaylist()) {
          return;
        }
        if ("com.belrelia.audiobook.broadcast.STATE_CHANGED".equals(action))
        {
          intent.getStringExtra("com.belrelia.audiobook.extra.STATE");

          intent.getIntExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 0);

          // A state change starts a new sync task so row statuses follow the player, and updates
          // the seek bar maximum for the possibly new track.
          cacheSyncTask = new Podcast_1586765919_2bd9d47685.CacheSyncTask();
          if (cacheSyncTask != null) {
            cacheSyncTask.execute(new Void[0]);
          }
          if (seekBar != null)
          {
            // audioService is non-null here because isPlayingPlaylist requires it.
            seekBar.setMax(Math.max(audioService.getDuration(), 0));
          }

        }
        else if ("com.belrelia.audiobook.broadcast.POSITION_CHANGED".equals(action))
        {
          if (seekBar != null)
          {
            // A missing position extra reads as 0, which shows as the start of the track.
            int pos = intent.getIntExtra("com.belrelia.audiobook.extra.SEEK_POSITION", 0);

            seekBar.setProgress(pos);

            if (currentTimeView == null)
            {
              currentTimeView = ((TextView)findViewById(R.id.time_current));
            }
            if (currentTimeView != null) {
              currentTimeView.setText(TimeFormatter.formatTime(pos));
            }

          }

        }
        else if ("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        {

        }
        else if ("com.belrelia.audiobook.broadcast.TRACK_CHANGED".equals(action))
        {

        }
        else if ("com.belrelia.audiobook.broadcast.ERROR".equals(action))
        {
          String statusMessage = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");

          if (statusMessage != null) {
            // The message is shown in the title label and kept for instance state.
            showStatusText(statusMessage);
          }
        }
      }
    }

    public class SetRingtoneReceiver
      extends BroadcastReceiver
    {

      @Override
      public void onReceive(Context context, Intent intent)
      {
        String action = intent.getAction();

        if (!"com.belrelia.audiobook.SetRingtoneService.RINGTONE_SET".equals(action))
        {
          "com.belrelia.audiobook.SetRingtoneService.ERROR".equals(action);
        }
      }
    }
  }
