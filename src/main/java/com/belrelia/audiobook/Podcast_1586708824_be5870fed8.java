/*
 * Runs the podcast screen: it shows one playlist in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for downloads, and talks to this podcast's playlist manager
 * service to load, expand and save the playlist. Results come back as local broadcasts: four
 * receivers registered in onStart and unregistered in onStop update the list, seek bar and status
 * text. The two ServiceConnection objects either hand the activity's playlist to a service or
 * adopt the service's copy. The playlist field is the state shared by many methods; it can be null
 * until onCreate builds it or the manager broadcasts PLAYLIST_LOADED or PLAYLIST_EXPANDED, so
 * callers check it first. Background work runs in CacheSyncTask, which reconciles each item's
 * cache status with files on disk, and in the track-info tasks started when the progress dialog is
 * prepared.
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
 * Main activity for playing Podcast.
 *
 */
public class Podcast_1586708824_be5870fed8 extends AndromoActivity implements View.OnClickListener, ContextListener.EpisodeClickListener, ContextListener.ContextMenuBuilder, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterLongClickListener {

    /**
     * Accent colour fetched once in onCreate, where -1 means not fetched yet. It is also passed to
     * AppUtils.getAppName when share text falls back to the app name.
     */
    int themeId = -1;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Used to register and unregister the four receivers in onStart and onStop, so it has to
        // exist before onStart runs, which setting it here in onCreate ensures.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1586708824_be5870fed8_activity_title);

        this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip re-measuring itself when only the adapter contents
        // change.
        this.recyclerView.setHasFixedSize(true);

        // Layout manager. It manages the cells and their appearance and reuse.
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Get theme id
        if (this.themeId == -1) {
            // Only fetched while still -1, so a value that is already held is kept.
            this.themeId = AppUtils.getAccentColor(this);
        }

        // Local flag kept apart from the field: it also becomes true when a track-info lookup was
        // pending, and it only feeds the max-age choice further down.
        boolean showingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;

            // Restores the location that isNewHtml compares against, so a live stream that matched
            // it before recreation still matches after it.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // The item whose info was being fetched when state was saved; onPrepareDialog for
            // dialog 3 reads pendingItem to start the lookup again.
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                showingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");

            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");

            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");

            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");

            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");

            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            // Scroll offset of the track-info dialog, 0 when none was saved; onPrepareDialog posts
            // it back to the ScrollView.
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Get status text and playlist refresh spinner status.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                // Puts a saved status or error message back into the track title view and stores
                // it again for the next save.
                setStatusText(this.statusText);
            }
            // These three flags decide whether the refresh menu item exists and animates and
            // whether the playlist goes through the manager; they must be restored before the
            // playlist logic below reads them.
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // AutoPlayTrack is read only on a fresh start; after recreation savedInstanceState is
        // non-null, so a rotation does not replay the requested track. -1 means no request.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // autoPlayFirst starts false; onServiceConnected and updateList play track 0 only while it
        // is true.
        this.autoPlayFirst = false;

        // First check whether the playlist manager is already loading or expanding
        boolean loadingOrExpanding = Podcast_1586708824_be5870fed8_PlaylistManager.isLoadingOrExpanding(this);

        // When the manager is idle the playlist is either requested from it (expandable playlists)
        // or built synchronously here from the resource arrays.
        if (!loadingOrExpanding) {
            // isExpandable looks at the track type and file arrays; an expandable playlist goes
            // through the manager service, so the refresh action is enabled for it.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1586708824_be5870fed8_track_types,
                    R.array.Podcast_1586708824_be5870fed8_track_files);
            if (this.playlistExpandable) {
                // Load the saved playlist
                this.refreshActionNeeded = true;

                // 86400000 ms is 24 hours. The value goes to the manager as its MAX_AGE_MILLISECS
                // extra; when a track-info dialog is being restored, 0 is sent instead.
                long maxAge = 86400000;
                if (this.showingTrackInfo || showingTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylistWithMaxAge(maxAge);
            }
            else {
                // Build the playlist directly from the resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // expandPlaylist sets the same path, source, modes and detail class on its
                // builder, so a change to one of these settings has to be made in both places.
                builder.path = "Podcast_1586708824_be5870fed8/podcast_playlist_4";
                builder = builder.fromResources(this,
                        R.array.Podcast_1586708824_be5870fed8_track_files,
                        R.array.Podcast_1586708824_be5870fed8_track_titles,
                        R.array.Podcast_1586708824_be5870fed8_track_descriptions,
                        R.array.Podcast_1586708824_be5870fed8_track_types);
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.detailActivityClassName = "com.belrelia.audiobook.Podcast_1586708824_be5870fed8_Episode"; // Set the class to launch when a track is clicked

                // Create a new playlist with the parameters set in the builder
                this.playlist = builder.build();

                // updateList creates the adapter for the new playlist, restores the saved scroll
                // position and runs any pending auto-play.
                updateList();
            }
        }
        else {
            // The manager is already busy, so the playlist will arrive later by broadcast. Only on
            // a fresh start is the expandable flag computed here; after recreation the restored
            // values are kept.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1586708824_be5870fed8_track_types,
                        R.array.Podcast_1586708824_be5870fed8_track_files);
                this.refreshActionNeeded = this.playlistExpandable;
            }
            // Only an expansion shows the spinner. If the menu does not exist yet,
            // startRefreshAnimation sets progressWhenReady and onCreateOptionsMenu starts the
            // spinner later.
            if (Podcast_1586708824_be5870fed8_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Set the stream to music so that the device media volume buttons will work.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The current display rotation is stored in lastRotation, which otherwise stays at -1.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The base activity calls this hook to set the layout. onCreate uses the recycler view without
     * a null check, so audio_main has to contain it.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A swatch colour of -1 is ignored and the previous toolbar colour is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
        }

    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Uses the one static checker shared by all instances, with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return Podcast_1586708824_be5870fed8.parentChecker.isReachable(this, "material");
    }

    /**
     * Coming back from the stopped state, an expandable playlist is re-synced with the manager's
     * last status: EXPANDED starts a fresh expansion, SAVED reloads the file with a 24-hour
     * maximum age, and any other status leaves the current list alone. The ad loader is reset
     * first.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {

            AdLoader.reset();

            // Check the state of the playlist expansion
            PlaylistStatus managerStatus = Podcast_1586708824_be5870fed8_PlaylistManager.readStatus(this);
            if (managerStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (managerStatus == PlaylistStatus.SAVED) {
                long maxAge = 86400000; // 24 hours in milliseconds
                loadPlaylistWithMaxAge(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Handles the player control buttons by view id. Play, pause and stop send start-service
     * intents to the audio service and do nothing while it is not bound; previous and next fall
     * back to moving the local playlist cursor when the service is not playing this playlist.
     */
    @Override
    public void onClick(View item) {
        if (item != null) {
            int viewId = item.getId();
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    // The service is given this playlist first so the TRACK_INDEX extra refers to
                    // its items; without a playlist the index defaults to 0.
                    this.audioService.setPlaylist(this.playlist);
                    // Player type 2 is set both on the service field and in the intent extra;
                    // every playback intent built in this class uses the same value.
                    this.audioService.playerType = 2;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    if (this.playlist != null) {
                        intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", this.playlist.getCurrentIndex());
                    }
                    else {
                        intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", 0);
                    }
                    intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev) {
                // Previous goes to the service only when it is playing this playlist; otherwise
                // the local cursor moves and the list is redrawn to show the new current row, or a
                // toast reports that there is no playlist.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                else if (this.playlist != null){
                    this.playlist.previous();
                    RecyclerView.Adapter view = this.recyclerView.getAdapter();
                    if (view != null) {
                        view.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter view = this.recyclerView.getAdapter();
                    if (view != null) {
                        view.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between two states: SEQUENTIAL becomes SHUFFLE, and any other
                // mode becomes SEQUENTIAL.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist the
                // cycle starts from OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode mode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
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

    /**
     * Handles toolbar and overflow items. Each known branch sets handled, so only unknown ids, or
     * repeat items with no playlist, fall through to the base activity.
     */
    @SuppressWarnings("boxing")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        Intent intent = null;
        switch (item.getItemId()) {
	        case R.id.goto_current_track:
	            // The episode screen opens only when the service holds this playlist and it has a
	            // current track (index not -1); onPrepareOptionsMenu uses the same test to hide
	            // the item.
	            if ((this.playlist != null) && (this.audioService != null)) {
	                boolean playlistMatch = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	                int trackIndex = this.playlist.getCurrentIndex();
	                if (playlistMatch && (trackIndex != -1)) {
	                    intent = new Intent(this, Podcast_1586708824_be5870fed8_Episode.class);
	                    // CLEAR_TOP returns to an episode screen already in the task, removing
	                    // activities above it, instead of stacking another one.
	                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                    intent.putExtra("TRACK_INDEX", trackIndex);

	                    // The playlist is handed over through the manager's current-playlist slot
	                    // before the episode activity starts, and TRACK_INDEX selects the row in
	                    // it.
	                    Podcast_1586708824_be5870fed8_PlaylistManager.setCurrentPlaylist(this.playlist);

	                    startActivity(intent);
	                    handled = true;
	                }
		        }

                // intent stays null when either check fails, which is what selects the
                // no-current-track toast.
                if (intent == null) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
           case R.id.refresh:
                // The scroll position is saved before expanding, so updateList can restore it when
                // PLAYLIST_EXPANDED delivers the new list.
                saveScrollPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                intent = null;
                // Get track title
                String nowPlaying = "";
                // Share text comes from the first source that yields something: the active
                // service's now-playing text plus the current item's URI, then the playlist's
                // current item through describeItem, then a line built from the app name. A
                // now-playing text equal to the no_track string is ignored.
                if ((this.audioService != null) && (this.audioService.isActive())) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if ((nowPlayingText != null) && (nowPlayingText.length() > 0) && (!nowPlayingText.equals(getString(R.string.no_track)))) {
                        nowPlaying = getString(R.string.listening_to, nowPlayingText);
                    }
                    
                    // Get URL of currently playing track
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null) {
                    	// A space is added only when formatted now-playing text comes before the
                    	// URI; with no text the URI alone is shared.
                    	if (nowPlaying.length() > 0) {
                    		nowPlaying += " ";
                    	}
                    	nowPlaying += currentItem.uri;
                    }
                }
                else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    AudioItem currentItem = this.playlist.getCurrentItem();
                    nowPlaying = describeItem(currentItem);
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, this.themeId));
                }
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;
            // These explicit repeat items pass a null message, so setRepeatMode shows no toast,
            // and they count as handled only when a playlist exists.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                	setRepeatMode(Playlist.RepeatMode.OFF, null);
                	handled = true;
                }
            	break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                	setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                	handled = true;
                }
            	break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                	setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                	handled = true;
                }
            	break;
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                handled = true;
                break;
            }
            // Stop counts as handled even when the service is not bound.
            case R.id.stop:
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }
        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * Saves the track-info dialog state, status text and playlist flags under the same keys
     * onCreate reads back; the two sets of keys have to stay in step.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Keep track of the current track info dialog, if any
        if (this.pendingItem != null) {
            // Written only while an info lookup is in progress; onCreate treats its presence as a
            // dialog to restore.
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is not written and onCreate falls back to 0.
        if (this.showingTrackInfo && (this.trackInfoView != null)) {
            View sv = this.trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                this.trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);

        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);

        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);

        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);

        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);

        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);

        savedInstanceState.putBoolean("NeedRefreshAction", this.refreshActionNeeded);

        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        savedInstanceState.putString("StatusText", this.statusText);
    }

    /**
     * Shows Go To Current Track only when the service holds this playlist with a valid current
     * index. The supportInvalidateOptionsMenu calls elsewhere make this run again after the
     * playlist or service changes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            boolean enabled = false;
            if ((this.playlist != null) && (this.audioService != null)) {
                boolean playlistMatch = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int trackIndex =  this.playlist.getCurrentIndex();
                if (playlistMatch && (trackIndex != -1)) {
                    enabled = true;
                }
            }
            menuItem.setVisible(enabled);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds the options menu. The share action is kept only when shareInMenu is set, and the
     * refresh item only when refreshActionNeeded is set, which onCreate does for expandable
     * playlists. Keeping refreshMenuItem lets the spinner methods reach it later, and a spinner
     * requested before the menu existed starts here through progressWhenReady.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (this.shareInMenu) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Keep track of the refresh menu item so that we can do animation on it
        if (this.refreshActionNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base version runs after this class has edited the menu, receiving the inflater and a
        // true flag.
        boolean retVal = super.onCreateOptionsMenu(inflater, menu, true);

        return retVal;
    }

    /**
     * Loads the banner ad into the same layout again when the base activity signals a delayed ad
     * load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Cancels the track-info task with interruption allowed and clears the pending item and the
     * service reference before the base class tears down.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Text shown in the track-info dialog (id 2). showTrackInfo fills these, onPrepareDialog
     * copies them into the views and onSaveInstanceState keeps them across recreation; a null or
     * empty field hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's ScrollView, reset to 0 for each newly shown item.
     */
    int trackInfoScrollY;

    /**
     * Creates the two managed dialogs: id 2 is the track-info box and id 3 the indeterminate
     * progress shown while info is fetched. Their contents are filled in onPrepareDialog, which
     * the framework calls each time showDialog runs.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case 2: {
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Closing by OK or by cancel clears showingTrackInfo, so a later save
                            // no longer restores the dialog.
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
            }
            break;
        case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // This dialog can be canceled by pressing the Back key.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Backing out of the progress dialog cancels the fetch, drops the pending
                        // item and removes the dialog, so the next showDialog(3) builds a new one
                        // and starts a new lookup. Nothing happens when no task is running.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
            }
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * Fills a dialog just before it is shown: for id 2 it copies the trackInfo fields into the
     * views, for id 3 it starts the right lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if ((id == 2) && this.showingTrackInfo && (this.trackInfoView != null)) {
            // A missing title falls back to the track_has_no_title string instead of hiding the
            // line.
            TextView tv = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
                tv.setText(((this.trackInfoTitle == null) || (this.trackInfoTitle.length() == 0)) ? getString(R.string.track_has_no_title) : this.trackInfoTitle);
            }

            // Each optional field has a heading, a divider line and a text view, shown together
            // when the field has text and hidden together with GONE when it is null or empty.
            // Album, year, stream stats and description repeat the same pattern.
            View heading = this.trackInfoView.findViewById(R.id.artist_heading);
            View line = this.trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(this.trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            heading = this.trackInfoView.findViewById(R.id.album_heading);
            line = this.trackInfoView.findViewById(R.id.album_line);
            tv = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(this.trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            heading = this.trackInfoView.findViewById(R.id.year_heading);
            line = this.trackInfoView.findViewById(R.id.year_line);
            tv = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(this.trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            line = this.trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(this.trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            heading = this.trackInfoView.findViewById(R.id.description_heading);
            line = this.trackInfoView.findViewById(R.id.description_line);
            tv = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(this.trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);
                    // The saved offset is applied in a posted Runnable, which runs after the
                    // pending layout pass, once the description text has been measured.
                    final ScrollView sv = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if (sv != null) {
                        sv.post(new Runnable() {
                                @Override
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

        }
        else if (id == 3) {
            // Dialog 3 is shown by the Track Info context item after pendingItem is set. Live
            // streams use RemoteInfoTask unless their URI matches lastBadHtml, in which case empty
            // info is shown at once; other items are read by AssetInfoTask or StreamInfoTask.
            final AudioItem targetItem = this.pendingItem;
            if (targetItem != null) {
                boolean isLiveStream = targetItem.type.isLiveStream();
                if (isLiveStream) {
                    // isNewHtml is false for a null URI and for one equal to lastBadHtml.
                    if (isNewHtml(targetItem.uri)) {
                        this.pendingItem = targetItem;
                        RemoteInfoTask task = new RemoteInfoTask(new ShowTrackInfoListener(this, targetItem));
                        this.trackInfoTask = task;
                        task.execute(new String[] { targetItem.uri });
                    }
                    else {
                        showTrackInfo(targetItem, TrackInfo2.empty());
                    }
                }
                else {
                    this.pendingItem = targetItem;
                    TrackInfoCallback callback = new Podcast_1586708824_be5870fed8_TrackInfoLoadedCallback(this, targetItem);
                    // Bundled assets are opened through the asset manager with the playlist
                    // folder, when set and non-empty, put in front: folder "audio" and URI "a.mp3"
                    // open "audio/a.mp3".
                    boolean isAsset = targetItem.isAsset();
                    if (isAsset) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        this.trackInfoTask = task;
                        try {
                            String fileUri = targetItem.uri;
                            String folder = (this.playlist != null) ? this.playlist.folder : null;
                            if ((folder != null) && (!"".equals(folder))) {
                                fileUri = folder + "/" + fileUri;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(fileUri);
                            task.execute(new AssetFileDescriptor[] { fd });
                        }
                        catch (IOException e) {
                            // When the asset cannot be opened, the task and pending item are
                            // dropped and a runnable for the item is posted to the handler instead
                            // of running the task.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingItem = null;
                            if (handler != null) {
                                handler.post(new Podcast_1586708824_be5870fed8_ShowTrackInfoRunnable(this, targetItem));
                            }
                        }
                    }
                    else {
                        // Any other item is read from its URI by StreamInfoTask; both non-live
                        // tasks report to the same callback built above.
                        StreamInfoTask task = new StreamInfoTask(callback);
                        this.trackInfoTask = task;
                        task.execute(new String[] { targetItem.uri });
                    }
                }
            }
            else {
                // With no item there is no info to get: the dialog is closed and the user told so.
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Package-private helpers; showTrackInfo calls the first two before posting its result, and
     * the third resets the scroll for a new item.
     */
    void clearTrackInfoTask() {
        this.trackInfoTask = null;
    }

    void clearTrackInfoItem() {
        this.pendingItem = null;
    }

    void resetTrackInfoScroll() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Turns a finished lookup into the track-info dialog. The task and pending item are cleared at
     * once on the calling thread; the rest runs on the main thread through the handler, which
     * closes the progress dialog, fills the trackInfo fields and shows dialog 2.
     */
    void showTrackInfo(final AudioItem finalItem, final TrackInfo2 finalInfo) {
        clearTrackInfoTask();
        clearTrackInfoItem();
        if (Podcast_1586708824_be5870fed8.this.handler != null) {
            // Post the result to the handler
            handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        // Stats are built only for a real result; TrackInfo2.empty() is compared
                        // by reference. A song title is added under the item title after two line
                        // separators, so "Show" and "Song" appear with a blank line between them.
                        if ((finalInfo != null) && (finalInfo != TrackInfo2.empty())) {
                            String tt = finalItem.title;
                            String lineSeparator = System.getProperty("line.separator");
                            if (finalInfo.getSongTitle().length() > 0) {
                                tt += lineSeparator + lineSeparator + finalInfo.getSongTitle();
                            }

                            String sc = "";
                            // Status, listeners, peak, maximum and bitrate each go on their own
                            // line; a non-zero status selects the online string.
                            sc += getString((finalInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
                            sc += getString(R.string.metadata_current_listeners, finalInfo.currentListeners, finalInfo.uniqueListeners) + lineSeparator;
                            sc += getString(R.string.metadata_peak_listeners, finalInfo.peakListeners) + lineSeparator;
                            sc += getString(R.string.metadata_max_listeners, finalInfo.maxListeners) + lineSeparator;
                            sc += getString(R.string.metadata_bitrate, finalInfo.bitrate);

                            trackInfoTitle = tt;
                            trackInfoShoutcast = sc;
                        }
                        else {
                            trackInfoTitle = finalItem.title;
                            trackInfoShoutcast = "";
                        }

                        // Artist, album and year are blanked for these results, so those sections
                        // stay hidden; the description comes from the item itself.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = finalItem.description;
                        // The dialog starts scrolled to the top for each new item.
                        resetTrackInfoScroll();

                        // showingTrackInfo has to be true before showDialog(2), because
                        // onPrepareDialog fills the views only when it is set.
                        showingTrackInfo = true;
                        showDialog(2);

                        isNewHtml(finalItem.uri);
                    }
                });
        }
    }

    /**
     * True when the location is non-null and differs from lastBadHtml.
     */
    private boolean isNewHtml(String itemLocation) {
        boolean isNew = (itemLocation != null) && (!itemLocation.equals(this.lastBadHtml));
        return isNew;
    }

    /**
     * Builds a PendingIntent that starts the audio service on one track; the Download and Play
     * context item passes it to the cache service. Callers supply a fresh requestCode, because
     * with flags 0 an equal intent under the same code would return the existing PendingIntent.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String downloadedItemTitle, int requestCode) {
        Intent intent = createPlayIntent(context, playlist, trackIndex, downloadedItemTitle);
        PendingIntent playIntent = PendingIntent.getService(context, requestCode, intent, 0);
        return playIntent;
    }

    /**
     * The play intent carries the track index, player type 2, the playlist id when there is a
     * playlist, the manager's action prefix and a non-empty title. It also embeds a PendingIntent
     * wrapping the manager's load intent for the saved JSON file, under its own IdGenerator
     * request code.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String downloadedItemTitle) {
        Intent intent = new Intent("com.belrelia.audiobook.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.belrelia.audiobook.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.belrelia.audiobook.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1586708824_be5870fed8_PlaylistManager.getActionPrefix());
        if ((downloadedItemTitle != null) && (!downloadedItemTitle.isEmpty())) {
            intent.putExtra("com.belrelia.audiobook.extra.TITLE", downloadedItemTitle);
        }

        Intent loadIntent = Podcast_1586708824_be5870fed8_PlaylistManager.createLoadIntent(context, "Podcast_1586708824_be5870fed8_playlist.json");
        intent.putExtra("com.belrelia.audiobook.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, IdGenerator.next(), loadIntent, 0));
        return intent;
    }

    /**
     * serviceBound is set by the connection callback; serviceStartRequested stops onStart from
     * binding again while a bind is pending. onStop clears both when it unbinds.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    /**
     * Gates for the three set-as-sound context items, which start false.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    /**
     * shareEnabled governs the per-row Share context item, shareInMenu the share action in the
     * toolbar.
     */
    private boolean shareEnabled = false;
    private boolean shareInMenu = false;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver is created and registered in onStart only when its field is null, and
     * unregistered and nulled in onStop, so none is registered twice at a time.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * progressWhenReady is true when a refresh spinner was asked for before the menu item existed;
     * refreshActionNeeded says whether the refresh item belongs in the menu at all.
     */
    private boolean progressWhenReady;
    private boolean refreshActionNeeded;

    /**
     * Binds both services and registers the four local receivers. Each step is guarded by a flag
     * or a null check, so another onStart without an onStop between them does not bind or register
     * twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The seek bar is looked up on every start because onStop clears the field.
        this.progressBar = (SeekBar) findViewById(R.id.seekbar);

        // Get player type based on audio preferences.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Bind the audio service if it isn't bound or being bound yet
        if (!this.serviceBound && !this.serviceStartRequested) {
            this.serviceStartRequested = true;
            Intent serviceIntent = new Intent("com.belrelia.audiobook.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);

            // BIND_AUTO_CREATE creates the service if needed; the START action and player type
            // travel with the bind intent, and audioServiceConnection sets serviceBound once
            // connected.
            bindService(serviceIntent, this.audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Start and bind the cache service if it isn't bound or being bound yet
        if (!this.cacheServiceBound && !this.cacheServiceBinding) {
            this.cacheServiceBinding = true;
            // The cache service is started as well as bound, so it keeps running after this
            // activity unbinds in onStop; BIND_IMPORTANT raises its priority while bound.
            Intent cacheServiceIntent = new Intent("com.belrelia.audiobook.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheServiceIntent);
            bindService(cacheServiceIntent, this.cacheServiceConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        // If the cache service is already bound, make sure it loads the shared and local cache files.
        else if (this.cacheServiceBound && (this.audioCacheService != null)) {
            // Same two calls, in the same order, as in cacheServiceConnection; keep them matched.
            audioCacheService.mergeAndDelete("audio_cache.dat");
            audioCacheService.selectCache("Podcast_1586708824_be5870fed8_cache.dat");
        }

        // Get an instance of the receiver for reading messages from the cache service.
        if (this.cacheReceiver == null) {
            // Cache broadcasts for download finished, status change, already cached, deleted,
            // cache file loaded, cancelled and error, all handled in AudioCacheServiceReceiver.
            IntentFilter intentFilter = new IntentFilter("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.cacheReceiver = new AudioCacheServiceReceiver();
            if (this.cacheReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.cacheReceiver, intentFilter);
            }
        }

        // Get an instance of the receiver for reading messages from the audio service.
        if (this.audioServiceReceiver == null) {
            // Playback broadcasts; AudioServiceReceiver drops them unless the service is playing
            // this playlist.
            IntentFilter intentFilter = new IntentFilter("com.belrelia.audiobook.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.belrelia.audiobook.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.belrelia.audiobook.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.belrelia.audiobook.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        // Get an instance of the receiver for reading messages from the ringtone service
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.belrelia.audiobook.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.belrelia.audiobook.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }

        // Get an instance of the receiver for reading messages from the playlist manager
        if (this.playlistReceiver == null) {
            // The manager's action names carry this podcast's prefix, so only broadcasts with
            // these exact names reach this receiver.
            IntentFilter intentFilter = new IntentFilter("com.belrelia.audiobook.Podcast_1586708824_be5870fed8.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.belrelia.audiobook.Podcast_1586708824_be5870fed8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.belrelia.audiobook.Podcast_1586708824_be5870fed8.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.belrelia.audiobook.Podcast_1586708824_be5870fed8.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.belrelia.audiobook.Podcast_1586708824_be5870fed8.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
    }

    /**
     * Undoes onStart in this order: save an expandable playlist unless the manager is already
     * saving or expanding, cancel the cache sync, unbind the audio service, detach the cache from
     * the adapter, ask the cache service to save, unbind it, unregister the receivers and drop the
     * cached views. The flags are reset so the next onStart binds again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (this.playlistExpandable && !Podcast_1586708824_be5870fed8_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.serviceBound) {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceStartRequested = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            // The adapter's cache reference is cleared before the cache service is unbound, so the
            // list stops reading a service this activity is letting go.
            adapter.setCache((CacheSnapshot) null);
        }

        // The save request goes out before unbinding, while audioCacheService may still be
        // non-null.
        AudioCacheService.requestSave(this, this.audioCacheService);
        if (this.cacheServiceBound) {
            unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
            this.cacheServiceBinding = false;
            this.audioCacheService = null;
        }

        if (this.cacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Views that are looked up lazily are dropped; setStatusText and the receivers find them
        // again when needed.
        this.trackTitleView = null;
        this.progressBar = null;
        // Collapses the refresh spinner if the item exists and clears progressWhenReady.
        stopRefreshAnimation();
    }

    /**
     * Reacts to cache broadcasts. STATUS_CHANGE redraws the list; LOADED for either cache file
     * starts a CacheSyncTask and redraws; DELETED warns only when the URI belongs to this
     * playlist; ERROR shows a non-empty message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter view = recyclerView.getAdapter();
                if (view != null) {
                    view.notifyDataSetChanged();
                }
            }
            else if ("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            }
            else if ("com.belrelia.audiobook.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if ((fromUri != null)  && (fromUri.length() > 0)) {
                    if ((playlist != null) && (playlist.indexOfUri(fromUri) != -1)) {
                        Toast.makeText(Podcast_1586708824_be5870fed8.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.belrelia.audiobook.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.belrelia.audiobook.extra.FILENAME");
                // Only the shared audio_cache.dat and this podcast's own cache file trigger a
                // sync; any other file name is ignored.
                if (cacheFilename != null){
                    // Find out which cache filename was loaded
                    if (cacheFilename.equals("audio_cache.dat") || cacheFilename.equals("Podcast_1586708824_be5870fed8_cache.dat")) {
                        // Sync the list to the cache
                        cacheSyncTask = new CacheSyncTask();
                        if (cacheSyncTask != null) {
                            cacheSyncTask.execute(new Void[0]);
                        }

                        RecyclerView.Adapter view = recyclerView.getAdapter();
                        if (view != null) {
                            view.notifyDataSetChanged();
                        }
                    }
                }
            }
            else if ("com.belrelia.audiobook.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Nothing to do
            }
            else if ("com.belrelia.audiobook.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");
                if ((errorMessage != null) && (errorMessage.length() > 0)) {
                    Toast.makeText(Podcast_1586708824_be5870fed8.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Updates the seek bar, time label and status text from playback broadcasts, but only while
     * the service is playing this playlist, so playback of another playlist does not move these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only respond to broadcasts while the service is playing this playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.belrelia.audiobook.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.belrelia.audiobook.extra.STATE");
                intent.getIntExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 0);
                if (progressBar != null) {
                    // On a state change the seek bar range is reset to the track duration, with a
                    // negative value clamped to 0, and a cache sync updates each row's PLAYING,
                    // STREAMING or PAUSED status.
                    progressBar.setMax(Math.max(audioService.getDuration(), 0));
                }

                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute(new Void[0]);
                }

            }
            else if ("com.belrelia.audiobook.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    // SEEK_POSITION defaults to 0 when missing; the time label is looked up on
                    // first use and reused afterwards.
                    int seekPosition = intent.getIntExtra("com.belrelia.audiobook.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    String time = TimeFormatter.formatTime(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(time);
                    }
                }
            }
            else if ("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to do
            }
            else if ("com.belrelia.audiobook.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.belrelia.audiobook.broadcast.ERROR".equals(action)) {
                // Errors replace the track title text through setStatusText, which also stores the
                // message for onSaveInstanceState.
                String errorMessage = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the results of the ringtone service; both actions are accepted and ignored.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belrelia.audiobook.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Do nothing
            }
            else if ("com.belrelia.audiobook.SetRingtoneService.ERROR".equals(action)) {
                // Do nothing
            }
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED swap in the manager's current
     * playlist, hand it to the audio service and redraw the list; NOT_LOADED starts an expansion;
     * an ERROR with status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @SuppressWarnings("boxing")
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belrelia.audiobook.Podcast_1586708824_be5870fed8.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist newPlaylist = null;

                // Computed before the playlist field is replaced: true when the service is bound
                // and either has no playlist or holds the same playlist as the one shown, in which
                // case the new list is installed in it below.
                boolean playlistWasEmpty = (audioService != null) &&
                ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // getShuffleMode runs while playlist still points at the old list, so its shuffle
                // mode carries over; the repeat mode is set to OFF.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                newPlaylist = Podcast_1586708824_be5870fed8_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Preserve the repeat and shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // replacePlaylistInService moves the service's current track and state onto
                    // the new list before the list is redrawn.
                    replacePlaylistInService(playlist);

                    updateList();

                    // A loaded playlist is written back through the manager; the expanded case
                    // skips this because the expand request already set SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (playlistWasEmpty) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                    }

                    supportInvalidateOptionsMenu(); // So that the "Go To Current Track" menu item will have context
                }

            }
            else if ("com.belrelia.audiobook.Podcast_1586708824_be5870fed8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist; expand it from the resources.
                expandPlaylist();
            }
            else if ("com.belrelia.audiobook.Podcast_1586708824_be5870fed8.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist newPlaylist = null;

                boolean playlistWasEmpty = (audioService != null) &&
                ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                newPlaylist = Podcast_1586708824_be5870fed8_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Preserve the repeat and shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    replacePlaylistInService(playlist);

                    updateList();

                    if (playlistWasEmpty) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                    }

                    supportInvalidateOptionsMenu(); // So that the "Go To Current Track" menu item will have context
                }

                // Runs even when getCurrentPlaylist returned null, so the spinner stops after
                // every expansion broadcast.
                stopRefreshAnimation();
            }
            else if ("com.belrelia.audiobook.Podcast_1586708824_be5870fed8.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing
            }
            else if ("com.belrelia.audiobook.Podcast_1586708824_be5870fed8.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.belrelia.audiobook.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a string that is not a
                    // PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

    // Hands the new playlist to the audio service, carrying over the current track and playback state,
    // and sets the seek bar to the track's length.
    private void replacePlaylistInService(Playlist newPlaylist) {
        // Nothing happens without both a bound service and a new playlist. A service with no
        // playlist just receives the new one below.
        if ((this.audioService != null) && (newPlaylist != null)) {
            Playlist oldPlaylist = this.audioService.getPlaylist();
            if (oldPlaylist != null) {
                // When the service's list is equal to the shown one, index mapping is skipped and
                // only the state and seek range are copied.
                if (!oldPlaylist.isEqualTo(this.playlist)) {
                    // The service is left playing its own list when that list is neither equal to
                    // the shown one nor the same playlist as the new one.
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = oldPlaylist.getCurrentIndex();
                    // The old index is trusted only while it still points at the service's current
                    // item; otherwise that item is searched in the new list by item, then by URI.
                    // Example: old index 3, but the service's item now sits at 5 in the new list,
                    // so 5 is used.
                    if ((trackIndex == -1) || !AudioItem.areSame(oldPlaylist.getItem(trackIndex), this.audioService.getCurrentItem())) {
                        AudioItem oldItem = this.audioService.getCurrentItem();
                        if (oldItem != null) {
                            trackIndex = newPlaylist.indexOf(oldItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(oldItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Playback state is copied from the service so rows and context menus read the
                // right state from the new list.
                newPlaylist.state = this.audioService.getState();
                if (progressBar != null) {
                    progressBar.setMax(Math.max(audioService.getDuration(), 0));
                }
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 2;
        }
    }

    /**
     * The playlist shown in the list; null until built in onCreate or delivered by the manager.
     * After onServiceConnected adopts the service's copy, this and the service hold the same
     * object.
     */
    private Playlist playlist;
    private int toolbarColor;

    /**
     * Adopts or supplies the playlist once the audio service binds. A non-empty service list that
     * is the same playlist as ours replaces ours, so both share index and state; an empty or
     * missing one receives ours; a different non-empty list is left alone. A cache sync and any
     * pending auto-play follow.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service through serviceRef; get() is read once and the result
            // kept in audioService.
            audioService = (AudioService) ((ServiceBinder)binder).serviceRef.get();

            // Flag that we're connected
            serviceBound = true;

            // Make sure we have the playlist
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Use the service's copy of the playlist
                        playlist = servicePlaylist;

                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                        if (progressBar != null) {
                            progressBar.setMax(Math.max(audioService.getDuration(), 0));
                        }
                    }
                }
                else {
                    // The service has no playlist yet, so give it ours.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                }

                // Make sure the local cache files are in sync with the playlist.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute(new Void[0]);
                }

                // An explicit AutoPlayTrack index wins over autoPlayFirst; both requests are
                // cleared after use so a later rebind does not play again.
                if (Podcast_1586708824_be5870fed8.this.autoPlayTrack >= 0) {
                    // Play the requested track now, and clear the request
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    // Play the first track now, and clear the request
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Refresh the options menu so that player related items can be enabled or disabled.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here; audioService keeps its reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    private AudioService audioService;
    /**
     * cacheServiceBinding stops onStart from binding again while a bind is pending, and
     * cacheServiceBound is set once connected; onStop resets both.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * The latest cache sync task; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Sets up caching once the cache service binds: loads the caches, enables caching in the audio
     * service when it holds this playlist, gives the adapter the cache so rows can show download
     * status, and starts a sync.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();

            // Flag that we're connected
            cacheServiceBound = true;

            // Make sure we have the current cache loaded.
            audioCacheService.mergeAndDelete("audio_cache.dat");
            audioCacheService.selectCache("Podcast_1586708824_be5870fed8_cache.dat");

            if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))) {
                audioService.setCacheEnabled(true);
            }

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }

            // Run a cache sync task, because this may be called after the playlist has been loaded.
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute(new Void[0]);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // On a disconnect the adapter stops reading the cache; audioCacheService itself is
            // cleared only in onStop.
            cacheServiceBound = false;

            pendingLoader = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };

    /**
     * Static switch for the Download and Download and Play context items, shared by all instances.
     */
    private static boolean showDownloadOptions = true;
    /**
     * One parent checker shared by all instances of this activity.
     */
    private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();
    private int lastRotation = -1;

    // Request and item that wait for a permission to be granted
    private int pendingPermissionRequest = -1;
    /**
     * -1 means nothing is waiting; otherwise the request code is 1, 2 or 3 for ringtone,
     * notification or alarm, and the index is the list row.
     */
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Set the text to show how the audio is loading, or otherwise doing.
     *
     * @param pStatusText status message
     */
    private void setStatusText(String pStatusText) {
        // The text is stored first, so onSaveInstanceState keeps it even when the view is not
        // found.
        this.statusText = pStatusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(pStatusText);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The scroll position is saved on every pause, so a restart or refresh comes back to the same
     * row.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        this.configurationChanging = false;
    }

    // Get the shuffle mode the player should use.
    private Playlist.ShuffleMode getShuffleMode() {
        // Prefers the playlist's mode, then the service's, then SEQUENTIAL when neither exists;
        // playlists built in onCreate and expandPlaylist take their mode from here.
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Applies a repeat mode to the service and the playlist, stores its name under REPEAT_MODE in
     * a shared preferences file, and shows message in a toast when it is non-empty.
     */
    @SuppressWarnings("boxing")
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        // Store the current repeat mode so that other activities will know what to expect.
        SharedPreferences audioState = getSharedPreferences("com.belrelia.audiobook.SoundBoardActivity", MODE_PRIVATE);
        if (audioState != null) {
            SharedPreferences.Editor audioSettings = audioState.edit();
            if (audioSettings != null) {
                audioSettings.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the value is on disk before this returns.
                audioSettings.commit();
            }
        }

        if ((message != null) && (message.length() > 0) && (message != null) && (message.length() > 0)) {
            // One Toast instance is reused, so repeated taps change the text of the same toast.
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
     * Like setRepeatMode, except the shuffle mode is only pushed to the service and the playlist,
     * not written to preferences.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.audioService != null) {
            this.audioService.setShuffleMode(shuffleMode);
        }
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }

        if ((message != null) && (message.length() > 0)) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    // Display a confirmation dialog
    private void showConfirmDialog(String confirmMessage, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one listener, which tells them apart by its which argument;
        // dismissing without a button goes to the cancel listener.
        new AlertDialog.Builder(this).setMessage(confirmMessage).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * True only when external storage reports MEDIA_MOUNTED; a read-only mount reports a different
     * state and counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        boolean stateMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        return stateMounted;
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise it records
     * progressWhenReady so onCreateOptionsMenu starts the spinner once the item is created.
     */
    private void startRefreshAnimation() {
        boolean needReminder = true;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            needReminder = false;
        }
        this.progressWhenReady = needReminder;
    }

    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressWhenReady = false;
    }

    // True when the audio service is playing from this playlist.
    private boolean isPlayingThisPlaylist() {
        // Both references must be non-null and the service's playlist must be the same playlist as
        // the one shown.
        boolean playlistMatch = (this.audioService != null) && (this.playlist != null) &&
        this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        return playlistMatch;
    }

    /**
     * Asks the manager service to load the saved JSON playlist, passing the maximum age in
     * milliseconds; PlaylistManagerReceiver handles the broadcast that answers.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent intent = new Intent("com.belrelia.audiobook.Podcast_1586708824_be5870fed8.PlaylistManager.action.LOAD",
                null, this, Podcast_1586708824_be5870fed8_PlaylistManager.class);
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME",
                "Podcast_1586708824_be5870fed8_playlist.json");
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from resources through the manager. A playlist built with the same
     * settings as in onCreate, but without the resource arrays, goes into the manager's current
     * slot first; the array ids and file name go in the intent, with SAVE_AFTER_EXPANDING so the
     * result is also saved. The spinner starts at once and stops on PLAYLIST_EXPANDED or
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.belrelia.audiobook.Podcast_1586708824_be5870fed8.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast_1586708824_be5870fed8_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Podcast_1586708824_be5870fed8/podcast_playlist_4";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.belrelia.audiobook.Podcast_1586708824_be5870fed8_Episode";
        Podcast_1586708824_be5870fed8_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast_1586708824_be5870fed8_track_files);
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast_1586708824_be5870fed8_track_titles);
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast_1586708824_be5870fed8_track_descriptions);
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast_1586708824_be5870fed8_track_types);
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME",
                "Podcast_1586708824_be5870fed8_playlist.json");
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The playlist travels through the manager's current-playlist slot, not the intent, which
     * carries only the file name; the slot is set before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.belrelia.audiobook.Podcast_1586708824_be5870fed8.PlaylistManager.action.SAVE",
                null, this, Podcast_1586708824_be5870fed8_PlaylistManager.class);
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME",
                "Podcast_1586708824_be5870fed8_playlist.json");
        Podcast_1586708824_be5870fed8_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Shows the current playlist: creates the adapter on first use with the cache service if
     * bound, or swaps playlist and cache into the existing one. The saved scroll position is then
     * restored, and a pending auto-play request runs when the service is bound.
     */
    private void updateList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, this.audioCacheService,
                    R.layout.podcast_list_row_podcast_1586708824_be5870fed8));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
                if (this.audioCacheService != null) {
                    adapter.setCache(this.audioCacheService);
                }
            }
        }
        restoreScrollPosition();
        if ((this.playlist != null) && (this.audioService != null)) {
            if (this.autoPlayTrack >= 0) {
                boolean playlistMatch = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // By Java precedence this plays when the service is stopped, or when it is paused
                // on a different playlist; the request is cleared either way.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !playlistMatch) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                if (!this.autoPlayFirst) {
                    // With no auto-play request there is nothing more to do.
                    return;
                }
                boolean playlistMatch = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !playlistMatch) {
                    playTrack(0);
                }
            }
            this.autoPlayFirst = false;
        }
    }

    /**
     * Scrolls to the row stored as listIndex, or to 0 when nothing was saved.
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

    private void saveScrollPosition() {
        if (this.layoutManager != null) {
            // -1 means no row is fully visible, for example in an empty list; it is stored as 0.
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        // Player state and current track are saved as well, though
                        // restoreScrollPosition reads only listIndex.
                        editor.putString("playerState", this.playlist.state.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // True if the cached file for the given path exists on disk.
    private boolean cachedFileExists(String path) {
        // False without a bound cache service or for a null or empty name; otherwise the service
        // maps the cache name to a path, which is checked on disk.
        AudioCacheService cacheService = this.audioCacheService;
        return (cacheService != null) && (path != null) && (path.length() > 0)
                && new File(cacheService.getFilePath(path)).exists();
    }

    private int sentinelValueA = -536870913;
    private int sentinelValueB = -536870913;
    private boolean autoPlayFirst;
    private boolean configurationChanging;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private Toast toast = null;
    /**
     * -1 means no track was requested through the AutoPlayTrack extra.
     */
    private int autoPlayTrack = -1;
    private SeekBar progressBar;
    private String statusText;
    /**
     * Compared by isNewHtml; volatile, so a write from any thread is seen by the main-thread
     * check.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    /**
     * True while the track-info dialog is open; saved and restored with the activity.
     */
    boolean showingTrackInfo;
    /**
     * The running info lookup; cancelled from the progress dialog and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The item whose info is being fetched; set before showDialog(3).
     */
    AudioItem pendingItem;
    private CacheSnapshot pendingLoader;
    private boolean playlistExpandable;
    private boolean blinkVisible = false;
    /**
     * Created when the activity is instantiated, so runnables posted to it run on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Null when the menu has no refresh item or has not been created.
     */
    private MenuItem refreshMenuItem;

    // Starts playing the track at the given index through the audio service.
    private void playTrack(int index) {
        // The playlist's current index moves first, so the list shows the chosen row even when the
        // play request below is skipped.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        // Play the selected track from the audio service
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem selectedItem = null;
        if (adapter != null) {
            // The item is read through the adapter, so with no adapter or no item at that index
            // nothing plays.
            selectedItem = (AudioItem)adapter.getItem(index);
        }
        if ((selectedItem != null) && (this.audioService != null)) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setCacheEnabled(true);

            Intent playInt = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playInt.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", index);

            // set seek position
            if (this.audioCacheService != null) {
                // A resume position saved in the cache service is sent as SEEK_TO; a negative
                // value means none and is not sent.
                int lastPosition = this.audioCacheService.getProgress(selectedItem.uri);
                if (lastPosition >= 0) {
                    playInt.putExtra("com.belrelia.audiobook.extra.SEEK_TO", lastPosition);
                }
            }

            startService(playInt);

            // The cached title view is dropped so the next status update looks it up again.
            this.trackTitleView = null;

            // If the service is not bound yet it is bound with the same play intent, so the
            // connection callback will follow.
            if (!this.serviceBound) {
                this.serviceStartRequested = true;
                bindService(playInt, this.audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist exists, the index is valid, the item
     * is not a live stream, and a ringtone needs telephony. Each failure shows its own toast; on
     * success SetRingtoneService receives the item, folder and type and does the work.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        AudioItem item = null;
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Let a service do the work so that the activity doesn't have to wait for it
                        Intent ringtoneIntent = new Intent(Podcast_1586708824_be5870fed8.this, SetRingtoneService.class);

                        ringtoneIntent.putExtra("com.belrelia.audiobook.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.belrelia.audiobook.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        ringtoneIntent.putExtra("com.belrelia.audiobook.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneIntent);
                    }
                }
                else {
                    Toast.makeText(Podcast_1586708824_be5870fed8.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Podcast_1586708824_be5870fed8.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(Podcast_1586708824_be5870fed8.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means no
        // phone.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Any type other than ringtone, notification or alarm throws IllegalArgumentException, so
     * callers pass only the three RingtoneManager types.
     */
    private String getSoundTypeLabel(int ringtoneType) {
        int stringId = -1;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        String soundTypeLabel = getString(stringId);
        return soundTypeLabel;
    }

    /**
     * Remembers the request and row, then explains why write-settings access is needed. OK opens
     * the system screen for this package with request code 50, handled in onActivityResult; cancel
     * or dismiss clears both pending values.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
        this.pendingPermissionRequest = requestCode;
        this.pendingItemIndex = itemIndex;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.belrelia.audiobook"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                        break;

                    default:
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionRequest = -1;
                    pendingItemIndex = -1;
                }
            }
            );
    }

    /**
     * Before API 23 there is no separate write-settings grant, so it counts as granted.
     */
    private boolean canWriteSettings() {
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            granted = Settings.System.canWrite(this);
        }

        return granted;
    }

    /**
     * Stores the request, then either runs setAsSound at once when storage permission is held, or
     * asks for it: through a rationale dialog first when the system says one should be shown,
     * directly otherwise. Request codes 1, 2 and 3 select ringtone, notification and alarm.
     */
    private void ensureStoragePermissionThenSetSound(int requestCode, int itemIndex) {
        this.pendingPermissionRequest = requestCode;
        this.pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(Podcast_1586708824_be5870fed8.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Podcast_1586708824_be5870fed8.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking for it.
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionRequest holds the request code given to this
                                // method, so onRequestPermissionsResult maps it back to the sound
                                // type.
                                ActivityCompat.requestPermissions(Podcast_1586708824_be5870fed8.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                                break;

                            default:
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionRequest = -1;
                            pendingItemIndex = -1;
                        }
                    });
            }
            else {
                // The result comes back in onRequestPermissionsResult
                ActivityCompat.requestPermissions(Podcast_1586708824_be5870fed8.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else {
            // Permission already granted: go straight to the requested operation.
            switch (requestCode) {
                case 1:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Cleared after the direct path; the asynchronous paths clear them in
            // onRequestPermissionsResult or on cancel.
            this.pendingPermissionRequest = -1;
            this.pendingItemIndex = -1;
        }
    }

    /**
     * Request 50 is the return from the write-settings screen. If access is now granted and a
     * request is still pending, the storage check continues with the saved values; otherwise both
     * are cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((this.pendingPermissionRequest != -1) && (this.pendingItemIndex != -1)) {
                    ensureStoragePermissionThenSetSound(this.pendingPermissionRequest, this.pendingItemIndex);
                }
            }
            else {
                this.pendingPermissionRequest = -1;
                this.pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The saved row is used, since the callback carries only the request code. An empty
        // grantResults, as when the request is interrupted, counts as denied, and both pending
        // values are reset whatever the outcome.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingPermissionRequest = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Returns the activity title string for the base class's analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        String title = getString(R.string.Podcast_1586708824_be5870fed8_activity_title);
        return title;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        String typeName = "Podcast";
        return typeName;
    }

    /**
     * Builds "podcast_event" from the lower-cased type name.
     */
    private static String analyticsEventName() {
        String analyticsEventName = "Podcast".toLowerCase() + "_event";
        return analyticsEventName;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * ContextListener.EpisodeClickListener methods.
     */

    @Override
    public void openEpisode(int item) {
        // Error check arg and fail silently if invalid.
        if (item < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast_1586708824_be5870fed8_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", item);

        // As on the menu path, the playlist goes through the manager slot; the launch is handed to
        // AdLoader.showInterstitial wrapped in an ActivityLauncher for the intent.
        Podcast_1586708824_be5870fed8_PlaylistManager.setCurrentPlaylist(this.playlist);

        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Build a context menu for a playlist item.
     */
    @Override
    public void buildContextMenu(ContextMenu menu, int position) {
        // Menu items use the group id as the action and the item id as the list position;
        // onContextItemSelected reads them back the same way. Nothing is added for a missing
        // playlist or an invalid position.
        if ((this.playlist != null) && this.playlist.isValidIndex(position)) {
            // Set the header of the context menu
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The cache options are only shown once the cache service is available.
            if (this.audioCacheService != null) {
                // Remote items that are not local files and not yet downloaded get
                // download-oriented choices; all other items get play-oriented choices. Both sets
                // need the cache service.
                if ((item != null) && item.isRemote() && (!item.isLocalFile()) && (!this.audioCacheService.isDownloaded(item.uri))) {
                    if (showDownloadOptions) {
                        CacheItem.CacheStatus status = this.audioCacheService.getStatus(item.uri);
                        // Download choices appear only when the item is not queued, downloading,
                        // downloaded or playing, and Download and Play is also hidden while it
                        // streams.
                        boolean showMenuId =
                        (status != CacheItem.CacheStatus.QUEUED) &&
                        (status != CacheItem.CacheStatus.DOWNLOADING) &&
                        (status != CacheItem.CacheStatus.DOWNLOADED) &&
                        (status != CacheItem.CacheStatus.PLAYING);
                        if (showMenuId) {
                            // Add Download and Play if not streaming
                            status = this.audioCacheService.getStatus(item.uri);
                            if (status != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            // Add Download Only
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    // Add Cancel Download if it's downloading.
                    CacheItem.CacheStatus downloadingStatus = this.audioCacheService.getStatus(item.uri);
                    if (downloadingStatus == CacheItem.CacheStatus.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheStatus status = this.audioCacheService.getStatus(item.uri);
                    // Stream is offered only when the item is not already streaming, downloading,
                    // downloaded or playing.
                    boolean showMenu =
                    (status != CacheItem.CacheStatus.STREAMING) &&
                    (status != CacheItem.CacheStatus.DOWNLOADING) &&
                    (status != CacheItem.CacheStatus.DOWNLOADED) &&
                    (status != CacheItem.CacheStatus.PLAYING);
                    if (showMenu) {
                        // Add Stream
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }

                    // isPlayingThis means the service holds this playlist and this row is its
                    // current index. Pause needs it playing, stop needs playing or paused, and
                    // rewind also needs a position above 0.
                    boolean isCurrent = (this.audioService != null) && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    boolean isPlayingThis = isCurrent && this.playlist.isCurrentIndex(position);

                    if (isPlayingThis && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }

                    if (isPlayingThis && (audioService.isPlaying() || audioService.isPaused())) {
                        // Show stop
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if ((this.audioService != null) && (audioService.getPosition() > 0)) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    // Show rewind if it has a resume position.
                    else if (this.audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    boolean isCurrent = (this.audioService != null) && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    boolean isPlayingThis = isCurrent && this.playlist.isCurrentIndex(position);
                    // Here the state is read from the playlist, which replacePlaylistInService
                    // copies from the service. Play is hidden only for the current row while
                    // Playing; pause also shows while Preparing, and stop in any state but
                    // Stopped.
                    AudioService.PlaybackState state = this.playlist.state;

                    // Show play unless this track is playing
                    if (!isPlayingThis || (state != AudioService.PlaybackState.Playing)) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }

                    if (isPlayingThis) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if ((this.audioService != null) && (audioService.getPosition() > 0)) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    // Show rewind if it has a resume position.
                    else if (this.audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }

                    if ((item != null) && this.audioCacheService.isDownloaded(item.uri)) {
                        // Add delete download
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Track Info and, when enabled, Share are added for every valid row, even before the
            // cache service binds.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches context items by group id, with the item id as the list position. Every known
     * group reports handled even when its preconditions fail; unknown groups and an id of -1 go to
     * the base activity.
     */
    @SuppressWarnings("boxing")
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int position = item.getItemId();

        if (position != -1) {
            Intent intent = null;
            switch (item.getGroupId()) {
                case 1:
                    // Set as ringtone
                    if (this.canSetRingtone) {
                        // Without write-settings access the user goes to the system screen first,
                        // and the storage check follows on return.
                        if (canWriteSettings()) {
                            ensureStoragePermissionThenSetSound(1, position);
                        }
                        else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    handled = true;
                    break;

                case 2:
                    // Set as notification sound.
                    if (this.canSetNotification) {
                        if (canWriteSettings()) {
                            ensureStoragePermissionThenSetSound(2, position);
                        }
                        else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    handled = true;
                    break;

                case 3:
                    // Set as alarm sound.
                    if (this.canSetAlarm) {
                        if (canWriteSettings()) {
                            ensureStoragePermissionThenSetSound(3, position);
                        }
                        else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    handled = true;
                    break;

                case 4:
                    if (shareEnabled) {
                        String trackInfo = "";
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(position);
                            if (audioItem != null) {
                                trackInfo = describeItem(audioItem);
                                if (trackInfo.length() == 0) {
                                    trackInfo = getString(R.string.listening_to, AppUtils.getAppName(this, this.themeId));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, trackInfo);
                            }
                            else {
                                Toast.makeText(Podcast_1586708824_be5870fed8.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(Podcast_1586708824_be5870fed8.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;

                case 6:
                    // Show track info
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            // pendingItem has to be set before showDialog(3), because
                            // onPrepareDialog starts the lookup from it.
                            this.pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;

                case 11: {
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(position);
                            if ((audioItem != null) && audioItem.isRemote() && (!audioItem.type.isLiveStream())) {
                                // Each download gets a fresh request id so its play-after-download
                                // PendingIntent is not merged with another one.
                                int requestId = IdGenerator.next();
                                PendingIntent playAfterDownloadIntent = createPlayPendingIntent(this, this.playlist, position, audioItem.title, requestId);
                                if (playAfterDownloadIntent != null) {
                                    if (this.audioCacheService != null) {
                                        // A bound cache service is called directly; otherwise the
                                        // same download goes as a DOWNLOAD intent, with AUTOPLAY
                                        // and the pending intent as extras.
                                        this.audioCacheService.download(audioItem.uri, false, true, playAfterDownloadIntent);
                                    }
                                    else {
                                        intent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", true);
                                        intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY_INTENT", playAfterDownloadIntent);
                                        startService(intent);
                                    }
                                    analyticsEventName();
                                    getActivityTitleForAnalytics();
                                }
                                else {
                                    Toast.makeText(Podcast_1586708824_be5870fed8.this,
                                        R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    handled = true;
                    break;

                case 12:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        // Only remote items that are not live streams can be downloaded; others
                        // are ignored.
                        if ((audioItem != null) && audioItem.isRemote() && (!audioItem.type.isLiveStream())) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false);
                            }
                            else {
                                intent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

                case 13:
                    if ((this.playlist != null) && (this.audioCacheService != null)) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            this.audioCacheService.cancelDownload(uri);
                        }
                    }
                    handled = true;
                    break;

                case 14:
                    // Fall through
                case 15: {
                        // Stream and Play both call playTrack for the chosen position.
                        playTrack(position);
                    }
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                case 16: {
                        if ((this.audioService != null) && (this.playlist != null)) {
                            boolean playlistMatch = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                            // Pause and stop act only on the row the service is currently playing.
                            boolean isPlayingThis = playlistMatch && this.playlist.isCurrentIndex(position);
                            if (isPlayingThis) {
                                this.audioService.playerType = 2;
                                this.audioService.setCacheEnabled(true);
                                intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

                case 17:
                    if ((this.audioService != null) && (this.playlist != null)) {
                        boolean playlistMatch = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                        boolean isPlayingThis = playlistMatch && this.playlist.isCurrentIndex(position);
                        if (isPlayingThis) {
                            this.audioService.playerType = 2;
                            this.audioService.setCacheEnabled(true);
                            intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;

                case 18: {
                        if ((this.audioService != null) && (this.playlist != null)) {
                            boolean rewound = false;
                            boolean playlistMatch = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                            boolean isPlayingThis = playlistMatch && this.playlist.isCurrentIndex(position);
                            // For the current row the service seeks to 0 and the saved position is
                            // reset; for another row only the saved position is reset, which needs
                            // the cache service. The list is redrawn when either happened.
                            if (isPlayingThis) {
                                this.audioService.playerType = 2;
                                this.audioService.setCacheEnabled(true);
                                this.audioService.seekTo(0);

                                // Reset the remembered position of this track too.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                                }

                                rewound = true;
                            }
                            else if (this.audioCacheService != null) {
                                // Reset the remembered position of this track.
                                this.audioCacheService.setProgress(this.playlist.getUri(position), 0);

                                rewound = true;
                            }
                            if (rewound) {
                                RecyclerView.Adapter view = this.recyclerView.getAdapter();
                                if (view != null) {
                                    view.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    handled = true;
                    break;

                case 19:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            if (this.audioCacheService != null) {
                                // Deletion goes to the bound service or, when unbound, through a
                                // DELETE intent; the DELETED broadcast then shows a toast for
                                // items in this playlist.
                                this.audioCacheService.deleteCache(audioItem.uri);
                            }
                            else {
                                intent = new Intent("com.belrelia.audiobook.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds the share line: the title, then album, artist and formatted date in parentheses when
     * present, then the URI, all passed to the listening_to string. Example: title "Ep 1", album
     * "A", artist "B" and no date give "Ep 1 (A, B) " followed by the URI. Without a title only
     * the URI is used; a null track gives an empty argument.
     */
    private String describeItem(AudioItem track) {
        String trackInfo = "";
        if (track != null) {
            if ((track.title != null) && (track.title.length() > 0)) {
                trackInfo = track.title;
                boolean hasAlbum = ((track.album != null)) && (track.album.length() > 0);
                boolean hasArtist = ((track.artist != null)) && (track.artist.length() > 0);
                boolean hasDate = ((track.date != null)) && (track.date.length() > 0);
                if (hasAlbum || hasArtist || hasDate) {
                    trackInfo += " (";
                    if (hasAlbum) {
                        trackInfo += track.album;
                        if (hasArtist) {
                            trackInfo += ", ";
                            trackInfo += track.artist;
                        }
                        if (hasDate) {
                            Date date = DateParser.parse(track.date);
                            trackInfo += ", ";
                            // The date string is parsed and shown as an abbreviated date only,
                            // without time.
                            trackInfo += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    else if (hasArtist) {
                        trackInfo += track.artist;
                        if (hasDate) {
                            Date date = DateParser.parse(track.date);
                            trackInfo += ", ";
                            trackInfo += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    else if (hasDate) {
                        Date date = DateParser.parse(track.date);
                        trackInfo += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                    trackInfo += ")";
                }

                if (trackInfo.length() > 0) {
                    trackInfo += " ";
                }
                trackInfo += track.uri;
            }
            else if ((track.uri != null) && (track.uri.length() > 0)) {
                trackInfo = track.uri;
            }
        }

        trackInfo = getString(R.string.listening_to, trackInfo);

        return trackInfo;
    }

    /**
     * Toggles the current-time label between visible and invisible on each run; nothing changes
     * while the label has not been looked up.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and time label to the service's position, showing 0:00 when the position
     * is -1, and reposts itself every 1000 ms only while the service is playing, so the loop ends
     * by itself once playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        progressBar.setProgress(seekPosition);
                        String time = TimeFormatter.formatTime(seekPosition);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView)findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(time);
                        }
                    }
                    else {
                        progressBar.setProgress(seekPosition);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView)findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }

                    // Keep updating while playing
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // Brings the cache status of the playlist items in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        /**
         * Runs on a background thread and returns a Boolean telling onPostExecute whether any
         * cache entry changed. With the audio service it also maps the player state onto the
         * current item; without it only the downloaded flags are checked.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = playlist;
            // Local copies, so the main thread clearing the fields cannot affect this run.
            final AudioCacheService audioCacheService = Podcast_1586708824_be5870fed8.this.audioCacheService;
            final AudioService audioService = Podcast_1586708824_be5870fed8.this.audioService;
            boolean changed = false;
            if (currentPlaylist != null && audioCacheService != null) {
                // Both storage checks are read once per run; unavailable storage makes every
                // downloaded entry count as missing.
                boolean storageAvailable = StorageChecker.isExternalStorageAvailable();
                boolean downloadAllowed = StorageChecker.isDownloadAllowed();
                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist an empty item is used, so no row
                    // matches as current.
                    AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    // The loop stops early when the task is cancelled, as onStop does.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem playlistItem = playlist.getItem(i);
                        if (playlistItem != null) {
                            String url = playlistItem.uri;
                            boolean isCurrentItem = playlistItem.isSameAs(currentItem);
                            if (audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = audioCacheService.get(url);
                                if (cacheItem.downloaded) {
                                    // An entry flagged downloaded loses the flag when its file is
                                    // gone or storage is unavailable.
                                    if (!(storageAvailable && cachedFileExists(cacheItem.fileName))) {
                                        audioCacheService.setDownloadedFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // Status DOWNLOADED without the flag: the flag is set if the
                                    // file exists, otherwise the status becomes NONE; either way
                                    // counts as a change.
                                    if (storageAvailable && cachedFileExists(cacheItem.fileName)) {
                                        audioCacheService.setDownloadedFlag(url, true);
                                    }
                                    else {
                                        audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued downloads are started again when downloads are allowed
                                // and the item is remote and not live.
                                if (downloadAllowed && status == CacheItem.CacheStatus.QUEUED) {
                                    if (playlistItem.isRemote() && !playlistItem.type.isLiveStream()) {
                                        audioCacheService.download(playlistItem.uri, false);
                                    }
                                }
                                else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    // A PLAYING or STREAMING status on a row that is not the
                                    // service's current item becomes STOPPED.
                                    audioCacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; in any other state its status is left alone through
                            // continue.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheStatus newStatus;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheStatus.STREAMING;
                                    }
                                    else {
                                        newStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                }
                                else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                audioCacheService.setStatus(url, newStatus);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the downloaded flag and DOWNLOADED status are
                    // reconciled, by the same rules as above; continue skips rows needing no
                    // change, so changed stays unset for them.
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem playlistItem = playlist.getItem(i);
                        if (playlistItem != null) {
                            String url = playlistItem.uri;
                            if (audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = audioCacheService.get(url);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setDownloadedFlag(url, false);
                                }
                                else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && cachedFileExists(cacheItem.fileName)) {
                                        audioCacheService.setDownloadedFlag(url, true);
                                    }
                                    else {
                                        audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
                AudioCacheService cacheService = audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list redraws only when something changed, the task was not cancelled and the
         * RecyclerView still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
