/*
 * Shows one audio playlist in a RecyclerView and drives playback through a bound AudioService,
 * download state through a bound AudioCacheService, and playlist loading, expanding and saving
 * through the PlaylistManager service. Both services are bound in onStart and unbound in onStop,
 * and the four local broadcast receivers are registered and unregistered in the same pair.
 * Playlist manager broadcasts replace the playlist field, onReloadPlaylist carries the service's
 * current track over, and refreshAdapter rebinds the list and applies any pending auto-play.
 * CacheSyncTask is restarted after binds, cache loads and player state changes to match cache
 * statuses with files on disk and the live player. Track info is fetched when dialog 3 is prepared
 * and shown in dialog 2 through showTrackInfo, with its fields kept in the saved instance state.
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

// Purpose: To display list of audio items in an activity.
public class Podcast_1586766333_7159bfa752 extends AndromoActivity implements View.OnClickListener, ContextListener.EpisodeClickListener, ContextListener.ContextMenuBuilder, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterLongClickListener {
    /**
     * Static switch that gates the "download and play" and "download" entries (groups 11 and 12)
     * in buildContextMenu; it is shared by every instance of this screen.
     */
    private static boolean cacheActionsEnabled = true;

    /**
     * Shared static checker used by isParentReachable with the "material" key.
     */
    private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();

    /**
     * -1 marks the accent colour as not yet resolved; onCreate fills it from AppUtils once, and it
     * is also passed to AppUtils.getAppName when building fallback share text.
     */
    int accentColor = -1;
    /**
     * Obtained in onCreate, so it is set before onStart registers the receivers and before onStop
     * unregisters them.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is null while unregistered; onStart creates and registers one only when
     * its field is null, and onStop unregisters and nulls it, so a receiver is never registered
     * twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Used by restoreListScroll and saveListState to move to and read the first fully visible row.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Inflated each time dialog 2 is created; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll position while the dialog is showing.
     */
    private View trackInfoView;
    /**
     * Held only while the refresh item exists (needRefresh true in onCreateOptionsMenu); when it
     * is null, showRefreshAction can only set startProgressPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh progress display was requested before the options menu existed;
     * onCreateOptionsMenu applies it once the refresh item is found, and it survives recreation
     * through the saved state.
     */
    private boolean startProgressPending;
    /**
     * Set true when the activity retains non-configuration state and cleared again in onPause.
     */
    private boolean configChanging;
    /**
     * Holds only the most recently started sync task; onStop cancels this one and drops it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * 1, 2 and 3 mean ringtone, notification sound and alarm, -1 means none; the same value is
     * used as the permission request code so onRequestPermissionsResult can map a result back to a
     * ringtone type.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist position waiting for a permission result; it is cleared together with
     * pendingPermissionType on every outcome.
     */
    private int pendingTrackIndex = -1;

    /**
     * Last text put into the track title view, saved across recreation and re-applied in onCreate.
     */
    private String statusText;
    /**
     * The track-info fields from here down are written by showTrackInfo, saved in
     * onSaveInstanceState and restored in onCreate so dialog 2 can be rebuilt with the same
     * content after recreation.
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
     * Item whose info is being fetched; a non-null value restored in onCreate counts as an open
     * track-info dialog when choosing the playlist load age.
     */
    AudioItem trackInfoLoadingItem;
    /**
     * The running info fetch; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's URL in isNewBadHtml to decide whether a remote fetch is
     * started; volatile because it is shared across threads, and saved under the "LastBad7Html"
     * key.
     */
    volatile String lastBadHtml;

    /**
     * The playlist shown in the list; it is built from resources, replaced by the manager's loaded
     * playlist on broadcasts, or swapped for the service's own instance on connect when both are
     * the same playlist.
     */
    private Playlist playlist;
    /**
     * Whether the playlist comes from the manager's load and expand path (true) or is built from
     * resources at once (false); onRestart and onStop only touch the manager when it is true.
     */
    private boolean playlistIsExpandable;

    private CacheSnapshot cacheState;

    /**
     * Controls whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable and saved across recreation.
     */
    private boolean needRefresh;

    /**
     * Auto-play requests are consumed by whichever of the service connection or refreshAdapter
     * first has both a playlist and a service; autoPlayTrack (-1 for none) is read from the
     * launching intent, autoPlayPending means play from index 0.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * Both service references are null until their connection callback runs; audioCacheService is
     * nulled again in onStop and audioService in onDestroy.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Views cached on first use; trackTitleView and seekBar are dropped in onStop and looked up
     * again later.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;

    /**
     * One toast is reused by the mode setters so rapid toggles replace the shown text instead of
     * queueing new toasts.
     */
    private Toast toast = null;

    private int defaultPosition = -536870913;
    private int defaultDuration = -536870913;

    /**
     * Title colour from the toolbar swatch; a value of -1 leaves the previous colour.
     */
    private int toolbarColor;

    /**
     * A "binding" flag is set when bindService is called so a second onStart does not bind again
     * before the connection arrives; onStop clears both flags after unbinding.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    /**
     * These three flags gate context-menu groups 1 to 3 in onContextItemSelected and start false.
     */
    private boolean ringtonePermitted = false;
    private boolean notificationPermitted = false;
    private boolean alarmPermitted = false;
    /**
     * shareEnabled gates the share entry in the context menu and its handler; shareVisible decides
     * whether the toolbar share item is pinned or removed.
     */
    private boolean shareEnabled = true;
    private boolean shareVisible = true;

    /**
     * Alternates on each tick of timeBlinker so the current-time view flashes.
     */
    private boolean blinkVisible = false;


    /**
     * Created with the Looper of the thread building the activity, so runnables posted from info
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Screen rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * On connect, an empty or missing service playlist gets this screen's playlist; if the service
     * already holds the same playlist, this screen adopts the service's instance so index and
     * state changes made by the service show here; a different playlist is left alone. A cache
     * sync and any pending auto-play follow.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service reference from the binder may be null here, which is why every use below
            // is guarded by the null check that follows.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            audioServiceBound = true;
            if ( playlist != null && audioService != null ) {
                Playlist list = audioService.getPlaylist();
                if ( list == null || list.size() == 0 ) {
                    audioService.setPlaylist(playlist);
                    // Every playlist hand-off to the service in this activity writes playerType 2,
                    // matching the PLAYER_TYPE extra 2 sent with play and start intents.
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);

                } else if ( playlist.isSamePlaylist(list) ) {
                    // From here on both this screen and the service share one Playlist object, so
                    // the adapter is re-pointed at it.
                    playlist = list;
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(list);
                    }
                    if (seekBar != null) {
                        // Negative durations are clamped to 0 so the seek bar maximum is never
                        // negative.
                        seekBar.setMax(Math.max(audioService.getDuration(), 0));
                    }
                }
                // Runs after the playlist hand-off so the sync sees the service's current track;
                // only this newest task is kept for onStop to cancel.
                cacheSyncTask = new CacheSyncTask();
                if ( cacheSyncTask != null ) {
                    cacheSyncTask.execute();
                }
                // An explicit track wins over the generic request: launched with AutoPlayTrack 3,
                // this plays index 3 and clears both requests so refreshAdapter does not start
                // playback a second time.
                if ( autoPlayTrack >= 0 ) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if ( autoPlayPending ) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The "go to current track" item depends on audioService, so the menu is prepared
            // again now that it is set.
            supportInvalidateOptionsMenu();

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            audioServiceBound = false;
        }
    };

    /**
     * On connect, the cache is switched to this screen's file, caching is re-enabled on the player
     * when it plays this playlist, the adapter gets the cache for status icons and a sync is
     * started.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheServiceBound = true;
            // mergeAndDelete on the shared file name runs before selectCache on this screen's
            // file; onStart repeats the same pair when the service is already bound.
            audioCacheService.mergeAndDelete("audio_cache.dat");
            audioCacheService.selectCache( "Podcast_1586766333_7159bfa752_cache.dat");
            if ( audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) ) {
                audioService.setCacheEnabled(true);

            }
            // The recycler is looked up in onCreate, before onStart binds, so it is set by the
            // time this callback runs.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if ( adapter != null ) {
                adapter.setCache(audioCacheService);
            }
            cacheSyncTask = new CacheSyncTask();
            if ( cacheSyncTask != null ) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            // On disconnect the adapter loses its cache so rows stop reading from a service that
            // is gone.
            cacheState = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };

    /**
     * Each tick shows or hides the current-time view by the current blinkVisible value and then
     * flips it, so two ticks make one visible and one hidden phase.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
       @Override
       public void run() {
           if (timeCurrentView != null) {
               timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
               blinkVisible = !blinkVisible;
           }
       }
    });

    /**
     * Polls the service for its position and paints it on the seek bar and time label; it reposts
     * itself every 1000 ms only while the service is playing, so the chain stops when playback
     * stops or when onStop has dropped seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if ( audioService != null ) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if ( position != -1 ) {
                        seekBar.setProgress(position);
                        if ( timeCurrentView == null ) {
                            timeCurrentView = (TextView) findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText(TimeFormatter.formatTime(position));
                        }

                    } else {
                        // A position of -1 is passed on as is; SeekBar clamps progress into its
                        // range, so the bar shows the start, and the label reads 0:00.
                        seekBar.setProgress(position);
                        if ( timeCurrentView == null ) {
                            timeCurrentView = (TextView) findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Overridden with an empty body, so nothing runs when the user leaves the screen through home
     * or recents.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    // Called to have the options menu show its content. We only have to do something
    // here if we want it to be different than what's specified in XML. Most of the time
    // you don't have to override this at all.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is pinned to the toolbar when shareVisible is set and removed otherwise; the
        // refresh item is kept only when needRefresh is set, and the three-argument base call
        // finishes the menu.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if ( shareVisible ) {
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
        if ( needRefresh ) {
            // Keeping the item lets show/hideRefreshAction expand or collapse its action view
            // later; a refresh started before the menu existed is applied now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if ( startProgressPending ) {
                showRefreshAction();
            }
        } else {
            // With no refresh item, later showRefreshAction calls only record the request in
            // startProgressPending.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // "Go to current track" is visible only when the service holds this same playlist and the
        // playlist has a current index other than -1; isSamePlaylist is called with whatever the
        // service returns, including null.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if ( item != null ) {
            boolean visible = false;
            if ( playlist != null && audioService != null ) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                int position = playlist.getCurrentIndex();
                if ( isSame && position != -1 ) {
                    visible = true;
                }
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        // Handled items return true; repeat items with no playlist break out and fall through to
        // the base handler.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if ( playlist != null && audioService != null ) {
                    boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                    int position = playlist.getCurrentIndex();
                    if ( isSame && position != -1 ) {
                        // CLEAR_TOP brings an existing episode screen forward instead of stacking
                        // another; the intent carries only the index, so the playlist itself is
                        // handed over through the manager's static loaded-playlist slot.
                        intent = new Intent(this, Podcast_1586766333_7159bfa752_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        intent.putExtra("TRACK_INDEX", position);
                        Podcast_1586766333_7159bfa752_PlaylistManager.setLoadedPlaylist(playlist);
                        startActivity(intent);
                        return true;
                    }
                }
                // Reached when there is no service, the service holds another playlist, or no
                // track is current.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            case R.id.refresh:
                // The scroll position is saved before expandPlaylist rebuilds the list from
                // resources and shows the refresh progress.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case R.id.repeat_mode_all:
                if ( playlist != null ) {
                    // Menu repeat changes pass a null message, so no toast is shown, unlike the
                    // repeat indicator button.
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_off:
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_single:
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;
            case R.id.share:
                // Share text comes from the active service when there is one, else from this
                // playlist's current item, and falls back to the app name when both give nothing.
                String text = "";
                if ( audioService != null && audioService.isActive() ) {
                    String title = audioService.getNowPlayingText();
                    // The service's "no track" placeholder is not shared; with title "Ep 1" and
                    // item uri "ep1.mp3" the text is the listening_to string for "Ep 1" followed
                    // by a space and "ep1.mp3".
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ( audioItem != null ) {
                        if ( text.length() > 0 ) {
                            text = text + " ";
                        }
                        text = text + audioItem.uri;
                    }
                } else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
                    text = buildListeningToText(playlist.getCurrentItem());
                }
                if ( text.length() == 0 ) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                }
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                return true;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                return true;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return true;
            case R.id.stop:
                if ( audioService != null ) {
                    // Stop is delivered as a service command through startService with the
                    // service's own stop action rather than by a direct method call.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds "title (artist, album, date) uri" using only the parts that are non-empty and passes
     * it through the listening_to string; for title "Ep 1", artist "Ann", empty album and a date,
     * the inner text is "Ep 1 (Ann, <date>) " plus the uri. An untitled item uses just its uri,
     * and a null item gives the string with an empty argument.
     */
    private String buildListeningToText(AudioItem audioItem) {
        String item = "";
        if ( audioItem != null ) {
            String title = audioItem.title;
            if ( title != null && title.length() > 0 ) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.date;
                boolean showArtist = (artist != null && artist.length() > 0);
                boolean showAlbum = (album != null && album.length() > 0);
                boolean showYear = (year != null && year.length() > 0);
                if (showArtist || showAlbum || showYear) {
                    // The bracket is opened only when at least one of artist, album or year is
                    // present, so a bare title gets no empty "()".
                    title += " (";
                    if (showArtist) {
                        title += artist;
                        if (showAlbum) {
                            title += ", " + album;
                        }
                        if (showYear) {
                            Date date = DateParser.parse(year);
                            // Dates are formatted with the platform's abbreviated date style, so
                            // the text follows the device locale.
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (showAlbum) {
                        title += album;
                        if (showYear) {
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (showYear) {
                        Date date = DateParser.parse(year);
                        title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }
                // Title is always non-empty at this point, so exactly one space separates it from
                // the uri.
                if (title.length() > 0) {
                    title += " ";
                }
                item = title + audioItem.uri;
            } else {
                if ( audioItem.uri != null && audioItem.uri.length() > 0 ) {
                    item = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, item);
    }


    /**
     * Play, pause and stop go to the service as start commands; previous and next drive the
     * service only when it holds this playlist, and otherwise move this screen's own selection;
     * the two indicators toggle shuffle and cycle repeat with a toast.
     */
    @Override
    public void onClick(View view) {
        if ( view != null ) {
            int viewId = view.getId();
            if ( viewId == R.id.play ) {
                if ( audioService != null ) {
                    // Play hands this playlist to the service before the command, so pressing play
                    // always switches the service to this list, starting at the playlist's current
                    // index, or 0 with no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if ( viewId == R.id.pause ) {
                if ( audioService != null ) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if ( viewId == R.id.stop ) {
                if ( audioService != null ) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if ( viewId == R.id.prev ) {
                // When the service is not on this playlist, previous only moves the local current
                // index and redraws the rows; nothing plays.
                if ( isCurrentPlaylistPlaying() ) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if ( playlist != null ) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if ( viewId == R.id.next ) {
                if ( isCurrentPlaylistPlaying() ) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if ( playlist != null ) {
                    // A local next is marked as a manual advance, the same as a user skip.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if ( viewId == R.id.indicator_shuffle ) {
                // Shuffle flips between SEQUENTIAL and SHUFFLE based on the mode getPlayOrder
                // reports now.
                if ( getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL ) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if ( viewId == R.id.indicator_repeat ) {
                // The repeat mode starts from the playlist's current mode and cycles
                // OFF, ONE_TRACK, ALL_TRACKS.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Each press moves one step: OFF becomes ONE_TRACK, ONE_TRACK becomes ALL_TRACKS,
                // ALL_TRACKS becomes OFF, each with its own toast.
                switch ( repeatMode ) {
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
    }

    /**
     * Wraps the play intent as a service PendingIntent; callers pass a fresh request code because
     * PendingIntents differing only in extras would otherwise be treated as the same one.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int position, String title, int requestCode) {
        return PendingIntent.getService(context, requestCode, buildPlayIntent(
                context,
                playlist,
                position,
                title
        ), 0);
    }

    /**
     * The play command carries the track index, player type 2, the playlist id when a playlist is
     * given, the manager prefix, an optional non-empty title, and a nested PendingIntent that
     * starts the manager's load of this screen's playlist JSON.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int position, String title) {
        Intent intent = new Intent("com.belrelia.audiobook.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", position);
        intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
        if ( playlist != null ) {
            intent.putExtra("com.belrelia.audiobook.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.belrelia.audiobook.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1586766333_7159bfa752_PlaylistManager.getPrefix());
        if ( title != null && ! title.isEmpty() ) {
            intent.putExtra("com.belrelia.audiobook.extra.TITLE", title);
        }
        Intent loadIntent = Podcast_1586766333_7159bfa752_PlaylistManager.createLoadIntent(context, "Podcast_1586766333_7159bfa752_playlist.json");
        intent.putExtra(
                "com.belrelia.audiobook.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, IdGenerator.next(), loadIntent, 0)
        );
        return intent;
    }

    /**
     * Saves the track-info dialog contents and loading item, the refresh flags and the status text
     * so onCreate can rebuild the same state after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Always call superclass so defaults are saved
        super.onSaveInstanceState(outState);

        // The item is written only when present; onCreate treats its presence as an open
        // track-info dialog.
        if ( trackInfoLoadingItem != null ) {
            outState.putParcelable("GettingTrackInfo", trackInfoLoadingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored trackInfoScrollY is not written.
        if ( showingTrackInfo && trackInfoView != null ) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        outState.putString("StatusText", statusText);

    }

    /**
     * Only the view hierarchy is restored here; all field state is read back in onCreate.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Reloads the banner into the content ad container after the base delay.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * When returning to a stopped screen with a manager-backed playlist, the ad state is reset and
     * the saved status picks the step: EXPANDED expands again, SAVED reloads with a one-day
     * maximum age, any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if ( playlistIsExpandable ) {
            AdLoader.reset();
            PlaylistStatus status = Podcast_1586766333_7159bfa752_PlaylistManager.readStatus(this);
            boolean doExpand = false;
            boolean doRead = false;
            if (status == PlaylistStatus.EXPANDED) {
                doExpand = true;
            } else if (status == PlaylistStatus.SAVED) {
                doRead = true;
            }
            if (doExpand) {
                expandPlaylist();
            } else if (doRead) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Only MEDIA_MOUNTED counts, so read-only or absent storage returns false.
     */
    private static boolean isExternalStorageMounted() {
        String status = Environment.getExternalStorageState();
        if ( Environment.MEDIA_MOUNTED.equals(status) ) {
            return true;
        }
        return false;

    }

    /**
     * The type and index are stored first because the permission dialog and result callbacks read
     * them later; with the permission already granted the ringtone is set at once and the pending
     * state cleared, otherwise a rationale dialog or a direct request follows, using the type as
     * request code.
     */
    private void checkStoragePermissionThenSave(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        if ( ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // A type outside 1 to 3 does nothing here, but the pending state is still cleared.
            switch(pendingPermissionType) {
                case 1:
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialogInterface, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from the field when OK is
                                        // tapped, so it is the type stored when the dialog was
                                        // opened.
                                        ActivityCompat.requestPermissions(
                                                Podcast_1586766333_7159bfa752.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType
                                        );
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel and any other button drop the pending request, so
                                        // a later permission result finds no track.
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialogInterface) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which value.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Lower-cases the literal, giving "podcast_event".
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Sets up the list, restores saved dialog and refresh state, reads any auto-play request, then
     * either asks the playlist manager for the saved playlist, builds one from resource arrays at
     * once, or waits for a load already in progress.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1586766333_7159bfa752_activity_title);
        // The recycler is looked up right after super.onCreate, so the layout from
        // setContentView() must already be in place by then.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if ( accentColor == -1 ) {
            accentColor = AppUtils.getAccentColor(this);
        }
        boolean wasShowingTrackInfoDialog = false;
        // Restored values win over defaults; a restored loading item counts as an open info dialog
        // even if ShowingTrackInfo was false.
        if ( savedInstanceState != null ) {
            wasShowingTrackInfoDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfoDialog;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoLoadingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if ( trackInfoLoadingItem != null ) {
                wasShowingTrackInfoDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if ( statusText != null ) {
                setStatusText(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // The auto-play track is read only on a fresh start, so a recreated screen never replays
        // it; -1 means no request.
        if ( intent != null && savedInstanceState == null ) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is not busy, an expandable playlist is loaded with a one-day maximum
        // age, or with 0 when a track-info dialog was open; a non-expandable one is built from the
        // resource arrays here and bound straight away.
        if ( ! Podcast_1586766333_7159bfa752_PlaylistManager.isLoadingOrExpanding(this) ) {
            // see if playlist can be loaded
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Podcast_1586766333_7159bfa752_track_types, R.array.Podcast_1586766333_7159bfa752_track_files);
            if ( playlistIsExpandable ) {
                needRefresh = true;
                loadPlaylist(( ! showingTrackInfo && ! wasShowingTrackInfoDialog ) ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast_1586766333_7159bfa752/podcast_playlist_55";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Podcast_1586766333_7159bfa752_track_files, R.array.Podcast_1586766333_7159bfa752_track_titles, R.array.Podcast_1586766333_7159bfa752_track_descriptions, R.array.Podcast_1586766333_7159bfa752_track_types);
                resourceExpander.source = Playlist.PlaylistSource.MANUAL;
                // The build uses fields that may not be set yet. getPlayOrder takes the playlist's
                // mode, else the service's, else SEQUENTIAL.
                resourceExpander.shuffleMode = getPlayOrder();
                // Repeat always starts OFF for a resource-built playlist.
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.detailActivityClassName = "com.belrelia.audiobook.Podcast_1586766333_7159bfa752_Episode";
                playlist = resourceExpander.build();
                // audioService is still null on a fresh start because binding begins in onStart,
                // so any auto-play waits for the service connection.
                refreshAdapter();
            }
        } else {
            // wait for expansion then reload
            if ( savedInstanceState == null ) {
                // On recreation the saved flags are kept; only a fresh start works them out again.
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Podcast_1586766333_7159bfa752_track_types, R.array.Podcast_1586766333_7159bfa752_track_files);
                needRefresh = playlistIsExpandable;
            }

            if ( Podcast_1586766333_7159bfa752_PlaylistManager.isExpanding(this) ) {
                // The options menu does not exist yet on a fresh start, so this records
                // startProgressPending and the menu shows the progress once created.
                showRefreshAction();
            }
        }

        // Volume buttons will control the music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Rotation is recorded at creation time.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if ( display != null ) {
            lastRotation = display.getRotation();
        }

    }

    @Override
    protected void setContentView() {
        // Inflates audio_main, the layout that holds the recycler, seek bar, labels and ad
        // container looked up elsewhere.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1586766333_7159bfa752_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent screens, read from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared parent checker with the "material" key.
        return parentChecker.isReachable(this, "material");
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
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Used both to seed new playlists and by the shuffle toggle to read the mode in force; a set
     * playlist always decides.
     */
    private Playlist.ShuffleMode getPlayOrder() {
        Playlist.ShuffleMode result = null;
        if ( result == null ) {
            if ( playlist != null ) {
                result = playlist.shuffleMode;
            } else if ( audioService != null ) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Applied to every loaded or expanded playlist, so repeat always starts OFF after a load.
     */
    private Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Pushes the mode to the service and to this playlist, stores its enum name under REPEAT_MODE
     * with a synchronous commit, and shows a toast only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if ( audioService != null ) {
            audioService.setRepeatMode(repeatMode);
        }
        if ( playlist != null ) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.belrelia.audiobook.SoundBoardActivity", Context.MODE_PRIVATE);
        if ( prefs != null ) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if ( prefEditor != null ) {
                prefEditor.putString("REPEAT_MODE", repeatMode.name());
                prefEditor.commit();
            }
        }
        if ( message != null && message.length() > 0 ) {
            if ( message != null && message.length() > 0 ) {
                // The shared toast is created once with empty text and updated in place, so quick
                // repeated toggles show the latest mode.
                if ( toast == null ) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if ( toast != null ) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Same as setRepeatMode except the shuffle mode is not written to preferences.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if ( audioService != null ) {
            audioService.setShuffleMode(shuffleMode);
        }
        if ( playlist != null ) {
            playlist.shuffleMode = shuffleMode;
        }
        if ( message != null && message.length() > 0 ) {
            if ( toast == null ) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if ( toast != null ) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int titleColor, int bodyColor) {
        if ( titleColor != -1 ) {
            toolbarColor = titleColor;
        }
    }

    /**
     * Binds the audio service with its START action and auto-create, starts and binds the cache
     * service so it keeps running after unbind, re-selects the cache file when already bound, and
     * registers any receivers not yet registered.
     */
    @Override
    public void onStart() {
        super.onStart();
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        playbackMode = PodcastPreferences.getPlayerType(this);

        // The binding flag stops a second bind while the first connection is still pending.
        if ( ! audioServiceBound && ! audioServiceBinding ) {
            audioServiceBinding = true;
            Intent intent = new Intent("com.belrelia.audiobook.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if ( ! cacheServiceBound && ! cacheServiceBinding ) {
            cacheServiceBinding = true;
            // The cache service is started before it is bound; as a started service it keeps
            // running after onStop unbinds it.
            Intent intent = new Intent("com.belrelia.audiobook.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if ( cacheServiceBound && audioCacheService != null ) {
            audioCacheService.mergeAndDelete("audio_cache.dat");
            audioCacheService.selectCache("Podcast_1586766333_7159bfa752_cache.dat");
        }

        // The cache receiver reacts to status, download, delete, load and error broadcasts from
        // the cache service.
        if ( cacheReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.DELETED");
            filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.LOADED");
            filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.belrelia.audiobook.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if ( cacheReceiver != null ) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // The audio receiver follows player state, position, track and error broadcasts; it
        // ignores them unless the service holds this playlist.
        if ( audioServiceReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.belrelia.audiobook.broadcast.STATE_CHANGED");
            filter.addAction("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belrelia.audiobook.broadcast.POSITION_CHANGED");
            filter.addAction("com.belrelia.audiobook.broadcast.TRACK_CHANGED");
            filter.addAction("com.belrelia.audiobook.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null ) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if ( ringtoneReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.belrelia.audiobook.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belrelia.audiobook.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if ( ringtoneReceiver != null ) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // The playlist receiver hears the results of the load, expand and save requests sent to
        // this screen's manager.
        if ( playlistReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.belrelia.audiobook.Podcast_1586766333_7159bfa752.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belrelia.audiobook.Podcast_1586766333_7159bfa752.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belrelia.audiobook.Podcast_1586766333_7159bfa752.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.belrelia.audiobook.Podcast_1586766333_7159bfa752.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belrelia.audiobook.Podcast_1586766333_7159bfa752.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if ( playlistReceiver != null ) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist and cache; then restores the
     * scroll and, with both a playlist and a service, applies a pending auto-play.
     */
    private void refreshAdapter() {
        if ( this.recyclerView == null ) {
            return;
        }

        if ( this.recyclerView.getAdapter() == null ) {
            final PlaylistAdapter adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    audioCacheService,
                    R.layout.podcast_list_row_podcast_1586766333_7159bfa752
            );

            this.recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if ( adapter != null ) {
                adapter.setPlaylist(playlist);
                if ( audioCacheService != null ) {
                    adapter.setCache(audioCacheService);
                }
            }
        }
        // The scroll is restored after every rebind so a reloaded list returns to the saved row.
        restoreListScroll();
        if ( playlist != null && audioService != null ) {
            if ( autoPlayTrack >= 0 ) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                // Operator precedence makes this "stopped, or paused on a different playlist": a
                // service paused on this same playlist keeps its paused track and nothing new
                // starts.
                if ( audioService.isStopped() || audioService.isPaused() && ! isSame ) {
                    playTrack(autoPlayTrack);
                }
                // The explicit track request is dropped even when the service state blocked
                // playback, so it is tried once only.
                autoPlayTrack = -1;
            } else if ( autoPlayPending ) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if ( audioService.isStopped() || audioService.isPaused() && ! isSame ) {
                    playTrack(0);
                }
            } else {
                // Without an auto-play request the method ends here without touching
                // autoPlayPending.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index, not a live stream,
     * and a phone radio when the type is a ringtone; each failure shows its own toast, and success
     * hands the item, folder and type to SetRingtoneService.
     */
    private void setAsRingtone(int position, int type) {
        if (Podcast_1586766333_7159bfa752.isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(Podcast_1586766333_7159bfa752.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Only ringtones need telephony; notification and alarm sounds are still
                        // allowed on devices without a phone radio.
                        if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Podcast_1586766333_7159bfa752.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(Podcast_1586766333_7159bfa752.this, SetRingtoneService.class);
                            intent.putExtra("com.belrelia.audiobook.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.belrelia.audiobook.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.belrelia.audiobook.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(Podcast_1586766333_7159bfa752.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Podcast_1586766333_7159bfa752.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Podcast_1586766333_7159bfa752.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing telephony manager counts as having a radio; only PHONE_TYPE_NONE returns false.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps the three RingtoneManager types to display names; any other type throws
     * IllegalArgumentException, and every caller here passes one of the three constants.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    /**
     * Before API 23 the write-settings permission needs no runtime grant, so true is returned
     * there.
     */
    private boolean canWriteSettings() {
        final boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Stores the pending request, then offers to open the system write-settings screen for this
     * package with request code 50, which onActivityResult picks up.
     */
    private void requestWriteSettingsPermission(final int permissionType, int trackIndex) {
        this.pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(
         getString(R.string.write_settings_permission_request),
         new DialogInterface.OnClickListener() {
             @Override
             public void onClick(final DialogInterface dialogInterface, final int which) {
                 switch (which) {
                     case DialogInterface.BUTTON_POSITIVE:
                         Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                         // The package: URI points the settings screen at this app.
                         intent.setData(Uri.parse("package:com.belrelia.audiobook"));
                         startActivityForResult(intent, 50);
                         break;
                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                         pendingPermissionType = -1;
                         pendingTrackIndex = -1;
                         break;
                 }
             }
         }, new DialogInterface.OnCancelListener() {
             @Override
             public void onCancel(final DialogInterface dialogInterface) {
                 pendingPermissionType = -1;
                 pendingTrackIndex = -1;
             }
         }
        );
    }

    /**
     * Request 50 is the return from the write-settings screen: if the permission now holds and a
     * request is pending, the storage permission check runs next; otherwise the pending request is
     * dropped. The base handler is called for every request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        checkStoragePermissionThenSave(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The text is stored before showing so onSaveInstanceState can save it even if the view is
     * missing.
     */
    private void setStatusText(String message) {
        statusText = message;
        if ( trackTitleView == null ) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if ( trackTitleView != null ) {
            trackTitleView.setText(message);
        }
    }

    /**
     * Dialog 2 is the track-info view and dialog 3 the indeterminate "getting info" spinner; other
     * ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Closing the info dialog by OK or cancel clears showingTrackInfo so
                            // it is not shown again after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case 3:
                // Cancelling the spinner stops the fetch with interruption, clears the item and
                // removes the dialog so the next request builds a fresh one; nothing happens if no
                // fetch is running.
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoLoadingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pd;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }


    /**
     * Runs on every showDialog, including the automatic re-show after recreation, so dialog
     * content comes from the fields, not from the creation step.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each section (artist, album, year, stream stats, description) is shown with
                // heading, rule and text when its field is non-empty and fully hidden otherwise;
                // an empty title shows the "no title" string.
                if ( showingTrackInfo && trackInfoView != null ) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading;
                    View line;
                    TextView textView;
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is restored only when there is a description, because the
                            // scroll view offset applies to that section.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting waits for layout, since scrolling before the content is
                                // measured would have no room to move.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:

                // Preparing dialog 3 is what starts the fetch, so each showDialog(3) issues one
                // request for trackInfoLoadingItem. Without an item, the spinner is removed and
                // the user told.
                if ( trackInfoLoadingItem != null ) {
                    // The item is copied to a final local for the callbacks created below.
                    final AudioItem item = trackInfoLoadingItem;
                    if (item.type.isLiveStream()) {
                        // A live stream whose URL is the text kept in lastBadHtml is not fetched
                        // again. It shows empty info instead.
                        if (isNewBadHtml(item.uri)) {
                            // prepare for task
                            trackInfoLoadingItem = item;
                            // The remote task is given a callback object built from this activity
                            // and the item, then fetches the stream URL.
                            RemoteInfoTask task = new RemoteInfoTask(new Podcast_1586766333_7159bfa752$15(this, item));
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        // prepare for task
                        trackInfoLoadingItem = item;
                        // Asset and remote files share one callback object built from this
                        // activity and the item.
                        TrackInfoCallback onLoaded = new Podcast_1586766333_7159bfa752$16(this, item);
                        if ( item.isAsset() ) {
                            AssetInfoTask task = new AssetInfoTask(onLoaded); // get asset file descriptor
                            trackInfoTask = task;
                            try {
                                // Assets are opened relative to the playlist folder when one is
                                // set: folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3",
                                // while a null or empty folder opens the uri as is.
                                String uri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if ( folder != null && ! "".equals(folder) ) {
                                    uri = folder + "/" + uri;
                                }
                                task.execute(getAssets().openFd(uri));
                            } catch (IOException e) {
                                // The failure path clears the task and item and posts its
                                // follow-up through the handler, so it runs after this prepare
                                // step has returned.
                                e.printStackTrace();
                                // abort task
                                trackInfoTask = null;
                                trackInfoLoadingItem = null;
                                if (handler != null) {
                                    handler.post(new Podcast_1586766333_7159bfa752$17(this, item));
                                }
                            }
                        } else {
                            // get artwork and fields
                            StreamInfoTask task = new StreamInfoTask(onLoaded);
                            // Non-asset, non-live items are read from their URL by a stream task.
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // abort
                    if (handler != null) {
                        // With no loading item, the follow-up is posted through the handler, after
                        // this prepare step returns.
                        handler.post(new Podcast_1586766333_7159bfa752$18(this));
                    }
                }
                break;
        }
    }

    /**
     * True for a non-null URL that differs from the text kept in lastBadHtml.
     */
    private boolean isNewBadHtml(String url) {
        // With lastBadHtml still null, any non-null URL counts as new and is fetched.
        return ( url != null && ! url.equals(lastBadHtml) );
    }

    /**
     * These three helpers are package-private, so code in the same package can reset the loading
     * state and scroll.
     */
    void clearTrackInfoTask() {
        trackInfoTask = null;
    }

    void clearTrackInfoItem() {
        trackInfoLoadingItem = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Clears the task and item on the calling thread, then on the UI thread removes the spinner,
     * fills the dialog fields from the item and stream info, and shows dialog 2 from the top.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        clearTrackInfoTask();
        clearTrackInfoItem();
        // show dialog on UI
        if (handler != null) {
            handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        // The platform line separator joins the title and stream statistics lines.
                        String nl = System.getProperty("line.separator");
                        // Without stream info only the title and description are shown; with a
                        // song title "Now" the title becomes the item title, two line breaks, then
                        // "Now", and the stats are listed one per line with an online or offline
                        // status first.
                        if ( info == null || info == TrackInfo2.empty()  ) {
                            trackInfoTitle = item.title;
                            trackInfoShoutcast = "";
                        } else {
                            trackInfoTitle = (info.getSongTitle().length() > 0 ? (item.title + nl + nl + info.getSongTitle()) : item.title);
                            trackInfoShoutcast = (
                                    getString(info.status != 0 ? R.string.metadata_status_online
                                            : R.string.metadata_status_offline) + nl +
                                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl +
                                            getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
                                            getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
                                            getString(R.string.metadata_bitrate, info.bitrate)
                            );
                        }
                        // Artist, album and year are always blanked here, so their sections are
                        // hidden in this dialog.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        // Scroll is reset so a new dialog opens at the top.
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                        isNewBadHtml(item.uri);
                    }
                });
        }
    }

    /**
     * False for a missing service or a null or empty path; otherwise checks that the file at the
     * service's path for that name exists.
     */
    private boolean cachedFileExists(String path) {
        return cachedFileExists(audioCacheService, path);
    }

    /**
     * The static form lets CacheSyncTask pass the service reference it captured at the start of
     * its pass.
     */
    private static boolean cachedFileExists(AudioCacheService service, String path) {
        return service != null && path != null && path.length() > 0
                && new File(service.getFilePath(path)).exists();
    }

    /**
     * Sets the playlist's current index first so the highlight moves, takes the row item from the
     * adapter, hands the playlist to the service and sends play with the index; nothing is sent
     * without an adapter item or a service.
     */
    private void playTrack(int position) {
        if ( playlist != null ) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if ( adapter != null ) {
            item = (AudioItem) adapter.getItem(position);
        }
        if ( item != null ) {
            if ( audioService != null ) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setCacheEnabled(true);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", position);
                if (audioCacheService != null) {
                    // A stored progress of 0 or more is sent as SEEK_TO so playback resumes; a
                    // value of -1 sends no seek.
                    int resumePosition = audioCacheService.getProgress(item.uri);
                    if (resumePosition >= 0) {
                        intent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", resumePosition);
                    }
                }
                startService(intent);
                // The title view is dropped so the next status update looks it up again.
                trackTitleView = null;
                if (!audioServiceBound) {
                    audioServiceBinding = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled by
     * PlaylistManagerReceiver; maxAge is passed on to the manager as given.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.belrelia.audiobook.Podcast_1586766333_7159bfa752.PlaylistManager.action.LOAD", null, this, Podcast_1586766333_7159bfa752_PlaylistManager.class);
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", "Podcast_1586766333_7159bfa752_playlist.json");
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Places a base playlist with the same settings as the resource build in onCreate into the
     * manager's static slot, passes the resource array ids, asks the manager to save after
     * expanding, and shows progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides
     * it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.belrelia.audiobook.Podcast_1586766333_7159bfa752.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1586766333_7159bfa752_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast_1586766333_7159bfa752/podcast_playlist_55";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getPlayOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName = "com.belrelia.audiobook.Podcast_1586766333_7159bfa752_Episode";
        Podcast_1586766333_7159bfa752_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1586766333_7159bfa752_track_files);
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1586766333_7159bfa752_track_titles);
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1586766333_7159bfa752_track_descriptions);
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1586766333_7159bfa752_track_types);
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", "Podcast_1586766333_7159bfa752_playlist.json");
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * The list position is stored on every pause so restoreListScroll can return to it.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        configChanging = false;

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    /**
     * Reads this activity's private preferences; without a saved value the list scrolls to row 0.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if ( prefs != null ) {
            int positionInList = prefs.getInt("listIndex", 0);
            if ( layoutManager != null ) {
                layoutManager.scrollToPosition(positionInList);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, plus the playlist's
     * state name and current index.
     */
    private void saveListState() {
        if ( layoutManager != null ) {
            int lastCompletePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( lastCompletePosition == RecyclerView.NO_POSITION ) {
                lastCompletePosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor prefEditor = prefs.edit();
                if (prefEditor != null) {
                    prefEditor.putInt("listIndex", lastCompletePosition);
                    if (playlist != null) {
                        prefEditor.putString("playerState", playlist.state.name());
                        prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefEditor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds the same playlist as this screen, whether it is playing,
     * paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Marks a configuration change in progress; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the playlist first unless the manager is already saving or expanding, cancels the
     * sync, unbinds the audio service, detaches the cache from the adapter before saving and
     * unbinding the cache service, then unregisters every receiver and drops view references.
     */
    @Override
    public void onStop() {
        super.onStop();

        if ( playlistIsExpandable && ! Podcast_1586766333_7159bfa752_PlaylistManager.isSavingOrExpanding(this) ) {
            savePlaylist();
        }

        if ( cacheSyncTask != null ) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if ( audioServiceBound ) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheSnapshot) null);
        }

        // Called while audioCacheService is still set, before the unbind below clears it.
        AudioCacheService.requestSave(this, audioCacheService);

        if ( cacheServiceBound ) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            audioCacheService = null;
        }

        if ( cacheReceiver != null ) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if ( audioServiceReceiver != null ) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if ( ringtoneReceiver != null ) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if ( playlistReceiver != null ) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;

        seekBar = null;

        hideRefreshAction();
    }

    /**
     * With the refresh item present its action view is expanded to show progress; without it the
     * request is kept for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if ( refreshMenuItem != null ) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * The pending flag is cleared whether or not the item exists, so a finished refresh is never
     * shown later.
     */
    private void hideRefreshAction() {
        if ( refreshMenuItem != null ) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    /**
     * Request codes 1 to 3 are the ringtone types; a grant sets that type for the pending track,
     * an empty result array does nothing, and the pending request is cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Hands the current playlist to the manager through its static slot, then asks it to save to
     * this screen's JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.belrelia.audiobook.Podcast_1586766333_7159bfa752.PlaylistManager.action.SAVE", null, this, Podcast_1586766333_7159bfa752_PlaylistManager.class);
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", "Podcast_1586766333_7159bfa752_playlist.json");
        Podcast_1586766333_7159bfa752_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    // Carries the service's current track and playback state over to a reloaded playlist, and
    // sets the seek bar to the track's length
    private void onReloadPlaylist(Playlist playlist) {
        // Runs before refreshAdapter on every load or expand so the service's current track and
        // state are carried over before the list is bound.
        if ( audioService != null && playlist != null ) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if ( servicePlaylist != null ) {
                // When the service's playlist equals this screen's current one, no index matching
                // is needed and only the state and seek bar maximum are copied.
                if ( ! servicePlaylist.isEqualTo((Object) this.playlist) ) {
                    // A service playing a different playlist is left untouched.
                    if ( ! servicePlaylist.isSamePlaylist(playlist) ) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted when it points at the service's current
                    // item; otherwise the item is looked up in the new playlist, first as an item
                    // and then by uri. Example: index -1 with current item "ep3.mp3" finds ep3 at
                    // its position in the reloaded list.
                    if ( index == -1 || ! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()) ) {
                        AudioItem item = audioService.getCurrentItem();
                        if ( item != null ) {
                            index = playlist.indexOf(item);
                            if ( index == -1 ) {
                                index = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found in the new list leaves its current index unchanged.
                    if ( playlist.isValidIndex(index) ) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.state = audioService.getState();
                if (seekBar != null) {
                    seekBar.setMax(Math.max(audioService.getDuration(), 0));
                }
            }
            // The reloaded playlist becomes the service's playlist, including when the service had
            // none.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this playlist, so another screen's
     * playback never moves this seek bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ( ! isCurrentPlaylistPlaying() ) {
                return;
            }

            if ("com.belrelia.audiobook.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.belrelia.audiobook.extra.STATE");
                intent.getIntExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 0);

                // A state change starts a new cache sync so row statuses follow the player, and
                // the seek bar maximum is refreshed.
                cacheSyncTask = new CacheSyncTask();
                if ( cacheSyncTask != null ) {
                    cacheSyncTask.execute();
                }
                if (seekBar != null) {
                    seekBar.setMax(Math.max(audioService.getDuration(), 0));
                }
            } else if ("com.belrelia.audiobook.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    // A missing SEEK_POSITION extra counts as 0.
                    int position = intent.getIntExtra("com.belrelia.audiobook.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if ( timeCurrentView == null ) {
                        timeCurrentView = (TextView) findViewById(R.id.time_current);
                    }
                    if (timeCurrentView != null) {
                        timeCurrentView.setText(TimeFormatter.formatTime(position));
                    }
                }
            } else if ("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            } else if ("com.belrelia.audiobook.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.belrelia.audiobook.broadcast.ERROR".equals(action)) {
                // Player errors replace the track title text and are kept for recreation.
                String text = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");
                if ( text != null ) {
                    setStatusText(text);
                }
            }
        }
    }

    /**
     * Receives the two SetRingtoneService broadcasts registered in onStart.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ( "com.belrelia.audiobook.SetRingtoneService.RINGTONE_SET".equals(action) ) {

            } else if ( "com.belrelia.audiobook.SetRingtoneService.ERROR".equals(action) ) {

            }
        }
    }

    /**
     * Cache broadcasts are handled whichever playlist the player holds, since rows show cache
     * status for this list.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ( "com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE".equals(action) ) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            } else if ( "com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action) ) {
                String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if ( fromUri != null && fromUri.length() > 0 && playlist != null ) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ( "com.belrelia.audiobook.AudioCache.broadcast.DELETED".equals(action) ) {
                String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                // The delete toast appears only when the deleted uri belongs to this playlist.
                if ( fromUri != null && fromUri.length() > 0 && playlist != null && playlist.indexOfUri(fromUri) != -1 ) {
                    Toast.makeText(Podcast_1586766333_7159bfa752.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ( "com.belrelia.audiobook.AudioCache.broadcast.LOADED".equals(action) ) {
                String filename = intent.getStringExtra("com.belrelia.audiobook.extra.FILENAME");
                // Only loads of the shared file or this screen's own cache file trigger a sync and
                // redraw.
                if ( filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast_1586766333_7159bfa752_cache.dat")) ) {
                    cacheSyncTask = new CacheSyncTask();
                    if ( cacheSyncTask != null ) {
                        cacheSyncTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ( "com.belrelia.audiobook.AudioCache.broadcast.CANCELLED".equals(action) ) {

            } else if ( "com.belrelia.audiobook.AudioCache.broadcast.ERROR".equals(action) ) {
                String message = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");
                // Cache errors are shown only when the message is non-empty.
                if ( message != null && message.length() > 0 ) {
                    Toast.makeText(Podcast_1586766333_7159bfa752.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Load and expand results replace the playlist with the manager's loaded one, reapply the
     * default modes, carry over the service's track, rebind the list and, when the service had no
     * playlist or the old one, hand it the new list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ( "com.belrelia.audiobook.Podcast_1586766333_7159bfa752.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
                boolean isActiveList = false;
                // Decided before the playlist field is replaced, so it compares the service with
                // the old list this screen was showing.
                if ( audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) ) {
                    isActiveList = true;
                }
                Playlist.RepeatMode defaultRepeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode defaultShuffleMode = getPlayOrder();
                Playlist loaded = Podcast_1586766333_7159bfa752_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // Repeat is reset to this screen's default on every load, whatever was saved.
                    // Shuffle keeps the screen's current mode.
                    playlist.repeatMode = defaultRepeatMode;
                    // Shuffle takes the value getPlayOrder read from the old playlist, before the
                    // replacement.
                    playlist.shuffleMode = defaultShuffleMode;
                    // Reconciling with the service before refreshAdapter means any auto-play there
                    // sees the carried-over state.
                    onReloadPlaylist(playlist);
                    refreshAdapter();
                    // A freshly loaded list is saved again at once; the expand path saves through
                    // the manager's own save-after-expanding option.
                    savePlaylist();
                    if (isActiveList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                    }

                    // The options menu is prepared again because "go to current track" depends on
                    // the new playlist.
                    supportInvalidateOptionsMenu();
                }


            } else if ( "com.belrelia.audiobook.Podcast_1586766333_7159bfa752.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
                // need to create/expand playlist now
                expandPlaylist();

            } else if ( "com.belrelia.audiobook.Podcast_1586766333_7159bfa752.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
                boolean isActiveList = false;
                if ( audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) ) {
                    isActiveList = true;
                }
                Playlist.RepeatMode defaultRepeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode defaultShuffleMode = getPlayOrder();
                Playlist loaded = Podcast_1586766333_7159bfa752_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = defaultRepeatMode;
                    playlist.shuffleMode = defaultShuffleMode;
                    onReloadPlaylist(playlist);
                    refreshAdapter();
                    if (isActiveList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                    }
                    supportInvalidateOptionsMenu();
                }
                // Progress is hidden after an expand result even when no playlist was loaded.
                hideRefreshAction();
            } else if ( "com.belrelia.audiobook.Podcast_1586766333_7159bfa752.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) ) {

            } else if ( "com.belrelia.audiobook.Podcast_1586766333_7159bfa752.PlaylistManager.broadcast.ERROR".equals(action) ) {
                String message = intent.getStringExtra("com.belrelia.audiobook.PlaylistManager.extra.STATUS");
                if ( message != null ) {
                    // The STATUS extra must be a PlaylistStatus constant name, since valueOf
                    // throws IllegalArgumentException for any other text; only ERROR_EXPANDING
                    // hides the progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(message);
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
     * Negative positions are ignored; otherwise the episode screen opens at the position after any
     * interstitial ad, with the playlist handed over through the manager's static slot.
     */
    @Override
    public final void openEpisode(int category) {
        if (category < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast_1586766333_7159bfa752_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.putExtra("TRACK_INDEX", category);
        Podcast_1586766333_7159bfa752_PlaylistManager.setLoadedPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Builds nothing for an invalid position; otherwise adds cache and playback entries only when
     * the cache service is bound, then always track info and, if enabled, share. Each entry's
     * group id picks the action in onContextItemSelected and its item id is the position.
     */
    @Override
    public final void buildContextMenu(ContextMenu menu, int position) {
        AudioItem audioItem;
        if ( playlist != null && playlist.isValidIndex(position) ) {
            audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if ( audioCacheService != null ) {
                // Remote items not yet downloaded get download and stream choices; local or
                // downloaded items get play and delete choices.
                if ( audioItem != null && audioItem.isRemote() && ! audioItem.isLocalFile() && ! audioCacheService.isDownloaded(audioItem.uri) ) {

                    if (cacheActionsEnabled) {
                        String uri = audioItem.uri;
                        boolean enableAvailableOptions;
                        if (audioCacheService == null) {
                            enableAvailableOptions = false;
                        } else {
                            CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(uri);
                            // Example: a remote track with status NONE that is not the player's
                            // current track gets download-and-play, download and stream, plus
                            // rewind when it has saved progress above 0.
                            enableAvailableOptions = (cacheStatus != CacheItem.CacheStatus.QUEUED && cacheStatus != CacheItem.CacheStatus.DOWNLOADING && cacheStatus != CacheItem.CacheStatus.DOWNLOADED && cacheStatus != CacheItem.CacheStatus.PLAYING);
                        }

                        if (enableAvailableOptions) {
                            if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
                                // Download-and-play is left out while the item is streaming; plain
                                // download is still offered.
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    String uri = audioItem.uri;
                    boolean enableAvailableOptions;
                    if ( audioCacheService == null ) {
                        enableAvailableOptions = false;
                    } else {
                        CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(uri);
                        // Cancel is offered only while a download is running.
                        enableAvailableOptions = (cacheStatus == CacheItem.CacheStatus.DOWNLOADING);
                    }
                    if (enableAvailableOptions) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    uri = audioItem.uri;

                    if ( audioCacheService == null ) {
                        enableAvailableOptions = false;
                    } else {
                        CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(uri);
                        enableAvailableOptions = (cacheStatus != CacheItem.CacheStatus.STREAMING && cacheStatus != CacheItem.CacheStatus.DOWNLOADING && cacheStatus != CacheItem.CacheStatus.DOWNLOADED && cacheStatus != CacheItem.CacheStatus.PLAYING);
                    }
                    if (enableAvailableOptions) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }

                    // Pause, stop and rewind are offered only for the service's current track of
                    // this same playlist; other tracks get rewind only when they have saved
                    // progress above 0.
                    boolean isCurrentTrack = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));

                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        int resumePosition = audioCacheService.getProgress(audioItem.uri);
                        if (resumePosition > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }

                } else {
                    boolean isSelectedAndCurrentTrack = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                    // This branch reads the playback state stored on the playlist, not the live
                    // service state.
                    AudioService.PlaybackState playbackState = playlist.state;

                    // Play is offered unless this is the current track and already playing.
                    if (!isSelectedAndCurrentTrack || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isSelectedAndCurrentTrack) {
                        if ((playbackState == AudioService.PlaybackState.Playing) || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        int resumePosition = audioCacheService.getProgress(audioItem.uri);
                        if (resumePosition > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    boolean enableCacheOptions = false;
                    if ( audioItem != null ) {
                        enableCacheOptions = audioCacheService.isDownloaded(audioItem.uri);
                    }
                    if ( enableCacheOptions ) {
                        // Delete is offered only for items the cache reports as downloaded.
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Track info and share are added for every valid position, even without the cache
            // service.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            if ( shareEnabled ) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
      }

    /**
     * The item id holds the playlist position and the group id the action; -1 and unknown groups
     * go to the base handler, all handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        int position = item.getItemId();

        if ( position == -1 ) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;
        boolean result = false;
        switch (item.getGroupId()) {
            case 1:
                // Ringtone groups need write-settings permission first and storage permission
                // second; each missing step stores the request and resumes through
                // onActivityResult or onRequestPermissionsResult.
                if ( ringtonePermitted ) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSave(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if ( notificationPermitted ) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSave(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if ( alarmPermitted ) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSave(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                // The share intent is started only when an item was found; otherwise a toast
                // explains why.
                if ( shareEnabled ) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = buildListeningToText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(com.belrelia.audiobook.Podcast_1586766333_7159bfa752.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(com.belrelia.audiobook.Podcast_1586766333_7159bfa752.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if ( intent != null ) {
                        startActivity(intent);
                    }
                }
                break;

            case 6:
                if ( playlist != null ) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ( audioItem != null ) {
                        // Showing dialog 3 is what starts the fetch, since its prepare step reads
                        // trackInfoLoadingItem.
                        trackInfoLoadingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 11:
                if ( playlist != null ) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Only remote, non-live items are downloaded; the play PendingIntent gets a
                    // fresh request code so earlier download-and-play requests keep their own.
                    if (audioItem != null && audioItem.isRemote() && ! audioItem.type.isLiveStream() ) {
                        int requestCode = IdGenerator.next();
                        PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, position, audioItem.title, requestCode);
                        if ( pendingIntent != null ) {
                            if ( audioCacheService != null ) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                // Without a bound cache service the download is sent as a start
                                // command with the same uri and auto-play extras.
                                intent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", true);
                                intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY_INTENT", pendingIntent);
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
            case 12:
                if ( playlist != null ) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ( audioItem != null && audioItem.isRemote() && ! audioItem.type.isLiveStream() ) {
                        if ( audioCacheService != null ) {
                            audioCacheService.download(audioItem.uri, false);
                        } else {
                            intent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancel needs the bound cache service and does nothing without it.
                if ( playlist != null && audioCacheService != null ) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ( audioItem != null ) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Group 14 has no body of its own and falls through to the play path of group 15.
            case 14:

            case 15:
                // play selected track
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause and stop act only on the service's current track of this playlist; other
                // rows are ignored.
                if (audioService != null && playlist != null) {
                    boolean isSelectedAndCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                    if (isSelectedAndCurrentTrack) {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean isSelectedAndCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                    if (isSelectedAndCurrentTrack) {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:
                // For the current track the player seeks to 0 and the saved progress resets; for
                // another track only the saved progress resets, which needs the cache service;
                // rows redraw only when something changed.
                if (audioService != null && playlist != null) {
                    boolean isSelectedAndCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                    if ( isSelectedAndCurrentTrack ) {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        result = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        result = true;
                    }
                    if (result) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                if ( playlist != null ) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ( audioItem != null ) {
                        // With the cache service unbound the delete is sent as a start command
                        // carrying the uri.
                        if ( audioCacheService != null ) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            intent = new Intent("com.belrelia.audiobook.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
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
     * Cancels any info fetch and drops the item and service reference before the base teardown.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoLoadingItem = null;

        audioService = null;

        super.onDestroy();
    }

    // Reconciles cache item states with the files on disk and the current playback
    final class CacheSyncTask extends AsyncTask {
        /**
         * A raw AsyncTask: doInBackground runs off the UI thread reading this activity's playlist
         * and service fields, and returns a Boolean telling onPostExecute whether rows need a
         * redraw.
         */
        public CacheSyncTask() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean cacheInfoChanged = false;
            // One service reference is used for the whole pass.
            final AudioCacheService audioCacheService = Podcast_1586766333_7159bfa752.this.audioCacheService;

            // Without both a playlist and a cache service nothing is changed and false is
            // returned.
            if ( playlist != null && audioCacheService != null ) {
                // wifiConnected holds the StorageChecker external-storage check and
                // networkAvailable the download-allowed check; the file checks below use the
                // first, the queued-download restart the second.
                boolean wifiConnected = StorageChecker.isExternalStorageAvailable();
                boolean networkAvailable = StorageChecker.isDownloadAllowed();
                if (audioService != null) {
                    boolean isPlayerTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service is on another playlist, tracks are compared with
                    // AudioItem.empty() instead of the player's item.
                    AudioItem currentItem = isPlayerTrack ? audioService.getCurrentItem() : AudioItem.empty();

                    // The loop checks for cancellation before each item so onStop can end a long
                    // pass.
                    for (int i = 0, n = playlist.size(); i < n && !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isPlaylistTrack = audioItem.isSameAs(currentItem);
                            if (audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audioCacheService.get(uri);
                                // An offline-marked item stays offline only while the storage is
                                // available with its file present. A downloaded item becomes
                                // offline under the same conditions, and is otherwise reset to NONE
                                // when its file is missing.
                                if (cacheItem.downloaded) {
                                    if (!(wifiConnected && cachedFileExists(audioCacheService, cacheItem.fileName))) {
                                        audioCacheService.setDownloadedFlag(uri, false);
                                        cacheInfoChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (wifiConnected && cachedFileExists(audioCacheService, cacheItem.fileName)) {
                                        audioCacheService.setDownloadedFlag(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    cacheInfoChanged = true;
                                }

                                // The status is read from the cache item fetched at the start of
                                // this item's turn, before any change made just above.
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued items restart their download when downloads are allowed,
                                // but only remote, non-live ones.
                                if (networkAvailable && status == CacheItem.CacheStatus.QUEUED) {
                                    if (audioItem.isRemote() && ! audioItem.type.isLiveStream()) {
                                        audioCacheService.download(audioItem.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!isPlayerTrack || !isPlaylistTrack)) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    cacheInfoChanged = true;
                                }
                            }
                            // The player's current track takes its status from the live player:
                            // STREAMING or PLAYING while playing, PAUSED while paused; a stopped
                            // player leaves the status set above.
                            if (isPlayerTrack && isPlaylistTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    cacheInfoChanged = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    cacheInfoChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are reconciled with the files;
                    // items whose flag already matches their file are skipped and do not mark a
                    // change.
                    for (int i = 0, n = playlist.size(); i < n && !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audioCacheService.get(uri);
                                if (cacheItem.downloaded) {
                                    if (wifiConnected && cachedFileExists(audioCacheService, cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setDownloadedFlag(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifiConnected && cachedFileExists(audioCacheService, cacheItem.fileName)) {
                                        audioCacheService.setDownloadedFlag(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                cacheInfoChanged = true;
                            }
                        }
                    }
                }
            } else if ( playlist != null ) {
                AudioCacheService service = audioCacheService;
            }

            // The boolean is boxed as the task's Object result.
            return cacheInfoChanged;

        }

        /**
         * Runs on the UI thread and redraws only when the pass changed something, was not
         * cancelled and the recycler is still set.
         */
        @Override
        protected void onPostExecute(Object o) {
            Boolean cacheInfoChanged = (Boolean)o;
            if ( ! isCancelled() && cacheInfoChanged && recyclerView != null ) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

}
