/*
 * Shows one podcast playlist in a RecyclerView and drives playback and downloads for it through
 * two bound services, an audio service and an audio cache service, plus a playlist manager service
 * reached by intents. The playlist is either built at once from resource arrays or requested from
 * the manager, which answers with local broadcasts and hands the Playlist over through a static
 * slot read by getSharedPlaylist. onStart binds both services and registers four local receivers,
 * and onStop saves, unbinds and unregisters them, so broadcasts reach the screen only between
 * those calls. Row state comes from the cache service, kept in step with storage and the player by
 * CacheSyncTask. Track details go from the context menu through a progress dialog and an info task
 * to the track info dialog.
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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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
 * The activity is its own click, episode, context-menu and adapter listener: refreshAdapter passes
 * this as three of the PlaylistAdapter arguments, and the per-row choices come back through
 * onContextItemSelected keyed by menu group id.
 */
public class Podcast_1586752285_ccdc759ec8 extends AndromoActivity
	implements View.OnClickListener, ContextListener.EpisodeClickListener,
		ContextListener.ContextMenuBuilder, PlaylistAdapter.AdapterClickListener,
		PlaylistAdapter.AdapterLongClickListener
{
	/**
	 * These three codes do double duty: checkStoragePermissionThenSet stores them in
	 * pendingRingtoneType and also passes them as the permission request code, so
	 * onRequestPermissionsResult can map 1, 2 and 3 back to RingtoneManager.TYPE_RINGTONE,
	 * TYPE_NOTIFICATION and TYPE_ALARM.
	 */
	private static final int STORAGE_PERMISSION_RINGTONE = 1;
	private static final int STORAGE_PERMISSION_NOTIFICATION = 2;
	private static final int STORAGE_PERMISSION_ALARM = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it and rechecks
	 * Settings.System.canWrite instead of using the result code.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	/**
	 * Managed dialog id used with showDialog; it must differ from STATUS_PROGRESS_DIALOG_ID, which
	 * is 3 and declared near the end of the class.
	 */
	private static final int TRACK_INFO_DIALOG_ID = 2;

	/**
	 * Context menu group id of the track info item; buildContextMenu and onContextItemSelected
	 * share it with the literal group ids 4 and 11 to 19.
	 */
	private static final int CONTEXT_EPISODES_LIST = 6;

	/**
	 * Bundle keys for the track info dialog, written in onSaveInstanceState and read in onCreate
	 * so an open dialog comes back after recreation with the same text and scroll offset.
	 */
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	/**
	 * Receives the audio service's broadcasts, which are not tied to one playlist, so each one is
	 * ignored unless the service currently holds this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// If our playlist isn't playing, just exit
			if (!isPlaylistPlaying()) return;

			if ("com.belrelia.audiobook.broadcast.STATE_CHANGED".equals(action))
			{
				intent.getStringExtra("com.belrelia.audiobook.extra.STATE");
				intent.getIntExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 0);

				// The rows show the cache's status: the sync puts the new play state there and
				// redraws them.
				cacheSyncTask = new CacheSyncTask();
				cacheSyncTask.execute();

				// onPlayerChanged resets the seek bar maximum to the duration, which may have
				// changed with the new state.
				onPlayerChanged();
			}
			else if ("com.belrelia.audiobook.broadcast.POSITION_CHANGED".equals(action))
			{
				// progressBar is set in onStart and cleared in onStop, so position updates that
				// arrive outside that window are dropped.
				if (progressBar != null)
				{
					// A missing extra gives 0, which shows as the start of the track.
					int seekPos = intent.getIntExtra("com.belrelia.audiobook.extra.SEEK_POSITION", 0);

					progressBar.setProgress(seekPos);

					String strTime = TimeFormatter.formatTime(seekPos);

					// The view is looked up once and cached; the same cache serves these
					// broadcasts and progressUpdater.
					if (currentTimeView == null)
					{
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}

					if (currentTimeView != null)
					{
						currentTimeView.setText(strTime);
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
				String msg = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");

				if (msg != null)
				{
					// setTrackTitle also stores the message in statusText, which
					// onSaveInstanceState keeps, so the error stays on screen after rotation.
					setTrackTitle(msg);
				}
			}
		}
	}

	/**
	 * Receives the cache service's broadcasts and redraws rows or shows toasts; the adapter reads
	 * cache state while binding rows, so notifyDataSetChanged is how a cache change reaches the
	 * screen.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				RecyclerView.Adapter adapter;
				adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0)
				{
					if (playlist != null)
					{
						playlist.indexOfUri(fromUri);
					}
				}
			}
			else if ("com.belrelia.audiobook.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0)
				{
					if (playlist != null)
					{
						// indexOfUri gives -1 for a URI outside this playlist, so a file deleted
						// for another list raises no toast here.
						if (playlist.indexOfUri(fromUri) != -1)
						{
							Toast.makeText(Podcast_1586752285_ccdc759ec8.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			else if ("com.belrelia.audiobook.AudioCache.broadcast.LOADED".equals(action))
			{
				String cacheFile = intent.getStringExtra("com.belrelia.audiobook.extra.FILENAME");

				// Only the shared "audio_cache.dat" or this screen's own "<family>_cache.dat" (for
				// this class "Podcast_1586752285_ccdc759ec8_cache.dat") starts a sync and a
				// redraw; any other loaded cache file is ignored.
				if (cacheFile != null && (cacheFile.equals("audio_cache.dat") ||
						cacheFile.equals(getFamilyName() + "_cache.dat")))
				{
					cacheSyncTask = new CacheSyncTask();

					if (cacheSyncTask != null)
					{
						cacheSyncTask.execute();
					}

					RecyclerView.Adapter adapter;
					adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
			else if ("com.belrelia.audiobook.AudioCache.broadcast.CANCELLED".equals(action))
			{
			}
			else if ("com.belrelia.audiobook.AudioCache.broadcast.ERROR".equals(action))
			{
				String msg = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");

				// Empty or missing messages are not shown.
				if (msg != null && msg.length() > 0)
				{
					Toast.makeText(Podcast_1586752285_ccdc759ec8.this, msg, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.belrelia.audiobook.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.belrelia.audiobook.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Receives the playlist manager's answers to LOAD, EXPAND and SAVE; the actions carry
	 * getPlaylistManagerPrefix, so a screen subclass hears only its own manager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ((getPlaylistManagerPrefix() + "broadcast.PLAYLIST_LOADED").equals(action))
			{
				// Worked out before the field is replaced: true when the service has no list or
				// holds the one this screen had, and only then is the new list handed to the
				// service below. If the service holds another screen's list, that list is left in
				// place.
				boolean isAudioService = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));

				// A loaded list starts with repeat OFF, while shuffle carries over from the
				// current playlist, then the service, else SEQUENTIAL.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

				// The manager passes the list through its static slot rather than the broadcast; a
				// null slot leaves the current playlist untouched.
				Playlist newPlaylist = getSharedPlaylist();

				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Copies the service's current index and state into the new list before the
					// adapter shows it, so the playing row is marked at once.
					syncWithService(playlist);

					refreshAdapter();

					// Save the new playlist, in case the repeat mode or shuffle mode changed
					savePlaylist();

					if (isAudioService)
					{
						// isAudioService is true only with a non-null audioService, so this call
						// cannot hit a null service.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);
					}

					if (isPlaylistPlaying()) onPlayerChanged();

					supportInvalidateOptionsMenu();
				}
			}
			else if ((getPlaylistManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action))
			{
				// The saved file could not be used, for example because it is missing or older
				// than the age limit sent with LOAD, so the list is rebuilt from the resource
				// arrays; that answer comes back here as PLAYLIST_EXPANDED.
				expandPlaylist();
			}
			else if ((getPlaylistManagerPrefix() + "broadcast.PLAYLIST_EXPANDED").equals(action))
			{
				// Same steps as PLAYLIST_LOADED except for the save, because expandPlaylist
				// already asks the manager to save with SAVE_AFTER_EXPANDING.
				boolean isAudioService = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

				Playlist newPlaylist = getSharedPlaylist();

				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithService(playlist);

					refreshAdapter();

					if (isAudioService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);
					}

					if (isPlaylistPlaying()) onPlayerChanged();

					supportInvalidateOptionsMenu();
				}

				// The refresh spinner stops whether or not a playlist came back.
				collapseRefreshItem();
			}
			else if ((getPlaylistManagerPrefix() + "broadcast.PLAYLIST_SAVED").equals(action))
			{
			}
			else if ((getPlaylistManagerPrefix() + "broadcast.ERROR").equals(action))
			{
				String strStatus = intent.getStringExtra("com.belrelia.audiobook.PlaylistManager.extra.STATUS");

				if (strStatus != null)
				{
					// valueOf throws IllegalArgumentException for a status name PlaylistStatus
					// does not define.
					PlaylistStatus status = PlaylistStatus.valueOf(strStatus);

					switch (status)
					{
					// Of the error statuses only ERROR_EXPANDING ends the refresh spinner; the
					// others leave the screen as it is.
					case ERROR_EXPANDING:
						collapseRefreshItem();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * The running track info task; the progress dialog's cancel and onDestroy cancel it, and
	 * showTrackInfo clears it when the result arrives.
	 */
	@Nullable
	TrackInfoTask trackInfoTask;
	/**
	 * Item whose info is being fetched. The context menu sets it before showing the progress
	 * dialog, and onPrepareDialog reads it to choose a task; it is saved as "GettingTrackInfo",
	 * and a restored value makes onCreate load the playlist with age 0.
	 */
	@Nullable
	AudioItem trackInfoItem;
	/**
	 * The trackInfo strings are the text of the track info dialog; onPrepareDialog hides the
	 * artist, album, year, stream and description rows when their string is null or empty, and
	 * shows a placeholder for an empty title.
	 */
	@Nullable
	String trackInfoTitle;
	@Nullable
	String trackInfoAlbum;
	@Nullable
	String trackInfoArtist;
	@Nullable
	String trackInfoYear;
	@Nullable
	String trackInfoShoutcast;
	@Nullable
	String trackInfoDescription;
	/**
	 * The page a stream sent in place of its status page, kept by the remote info callback for
	 * examination. It is volatile because the info callback may set it off the main thread.
	 */
	volatile String lastBadHtml;
	/**
	 * Scroll offset of the dialog's scroll view: saved in onSaveInstanceState while the dialog
	 * shows, reapplied in onPrepareDialog, and set back to 0 for each new item by showTrackInfo.
	 */
	int trackInfoScrollY;
	/**
	 * True from showTrackInfo until the dialog's OK or cancel; onPrepareDialog fills the views
	 * only while it is set.
	 */
	boolean showingTrackInfo;

	/**
	 * The list shown. When the service holds the same list, onServiceConnected replaces this with
	 * the service's own instance, so index changes made by either side are seen by both.
	 */
	Playlist playlist;
	View trackInfoView;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Latest cache sync; every trigger starts a new task and overwrites this reference without
	 * cancelling the previous one, and onStop cancels the one held here.
	 */
	private CacheSyncTask cacheSyncTask;
	private CacheSnapshot cacheSnapshot;
	/**
	 * Set in onStart and nulled in onStop; a null value turns off position updates and the seek
	 * bar maximum.
	 */
	SeekBar progressBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	/**
	 * One Toast reused by setRepeatMode and setShuffleMode, so quick taps replace its text instead
	 * of queueing several toasts.
	 */
	private Toast toast = null;
	private int titleTextColor = -536870913;
	private int subtitleTextColor = -536870913;
	private int swatchColor;
	/**
	 * Last text passed to setTrackTitle, saved as "StatusText" and shown again by onCreate.
	 */
	private String statusText;
	/**
	 * A ringtone request waiting on a permission dialog or the settings screen: the
	 * STORAGE_PERMISSION code and the row position. Both are -1 when nothing waits, and each
	 * outcome of the permission flow sets them back to -1.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	/**
	 * Gates both adding the share item (group 4) in buildContextMenu and acting on it in
	 * onContextItemSelected.
	 */
	private boolean shareEnabled = false;
	/**
	 * Decides in onCreateOptionsMenu whether the toolbar share action is kept or removed.
	 */
	private boolean shareVisible = false;
	private boolean blinkOn = false;
	private int displayRotation = -1;
	/**
	 * Row to play once the playlist and service are ready, read from the launching intent's
	 * "AutoPlayTrack" extra on a fresh start; -1 means none, and refreshAdapter or
	 * onServiceConnected resets it after use.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Asks for the first track to be played once ready; refreshAdapter and onServiceConnected
	 * clear it after acting on it.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	/**
	 * The refresh action from the options menu, or null before the menu exists or when
	 * needRefreshAction removed it.
	 */
	private MenuItem refreshItem;
	/**
	 * Records an expand that started before refreshItem existed, so onCreateOptionsMenu can start
	 * the spinner later; saved as "StartProgressWhenActionReady".
	 */
	private boolean refreshRequested;
	/**
	 * Whether the options menu keeps the refresh action; set true for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * Cached result of isPlaylistExpandable; onStop saves and onRestart reloads only when it is
	 * true.
	 */
	private boolean playlistExpandable;

	/**
	 * -1 means not yet read; onCreate fills it from AppUtils.getAccentColor.
	 */
	int accentColor = -1;
	private PlayerType streamingMode = PlayerType.STREAM;

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	/**
	 * Set from the binder in onServiceConnected. onStop unbinds but keeps this reference, and
	 * onDestroy is what nulls it.
	 */
	@Nullable AudioService audioService;
	@Nullable private AudioCacheService audioCacheService;

	/**
	 * serviceBindRequested stops onStart from binding a second time while a bind is still pending;
	 * onStop resets both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Same pair for the cache service; onStop resets them and also nulls audioCacheService.
	 */
	private boolean audioCacheBound;
	private boolean audioCacheStarting;

	private static AndromoActivity.ParentActivityChecker parentChecker = new ParentActivityChecker();
	/**
	 * Static switch for the download and download-and-play items in buildContextMenu.
	 */
	private static boolean downloadMenuEnabled = true;

	/**
	 * Loads the ad into the same contentAdLayout that onCreate uses.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int darkColor)
	{
		// -1 means no swatch color was found, so the previous swatchColor is kept.
		if (primaryColor != -1)
		{
			swatchColor = primaryColor;
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(getTitleResId());
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	/*
	 * Identity of the screen. A list screen that shares this implementation overrides these to
	 * give its own title, playlist arrays, row layout, files, episode screen, playlist manager and
	 * track-info callbacks.
	 */

	protected int getTitleResId()
	{
		return R.string.Podcast_1586752285_ccdc759ec8_activity_title;
	}

	protected int getTrackFilesResId()
	{
		return R.array.Podcast_1586752285_ccdc759ec8_track_files;
	}

	protected int getTrackTitlesResId()
	{
		return R.array.Podcast_1586752285_ccdc759ec8_track_titles;
	}

	protected int getTrackDescriptionsResId()
	{
		return R.array.Podcast_1586752285_ccdc759ec8_track_descriptions;
	}

	protected int getTrackTypesResId()
	{
		return R.array.Podcast_1586752285_ccdc759ec8_track_types;
	}

	protected int getRowLayoutResId()
	{
		return R.layout.podcast_list_row_podcast_1586752285_ccdc759ec8;
	}

	/**
	 * Names the playlist file (name + "_playlist.json") and the cache file (name + "_cache.dat").
	 */
	protected String getFamilyName()
	{
		return "Podcast_1586752285_ccdc759ec8";
	}

	protected String getPlaylistName()
	{
		return "Podcast_1586752285_ccdc759ec8/podcast_playlist_10";
	}

	protected Class<?> getEpisodeClass()
	{
		return Podcast_1586752285_ccdc759ec8_Episode.class;
	}

	protected Class<?> getPlaylistManagerClass()
	{
		return Podcast_1586752285_ccdc759ec8_PlaylistManager.class;
	}

	/**
	 * The manager's action and broadcast prefix, "com.belrelia.audiobook.<family>.PlaylistManager.".
	 */
	protected String getPlaylistManagerPrefix()
	{
		return Podcast_1586752285_ccdc759ec8_PlaylistManager.getActionPrefix();
	}

	protected Playlist getSharedPlaylist()
	{
		// The manager's static slot: openEpisode, the current-track menu item, savePlaylist and
		// expandPlaylist write it, and the PLAYLIST_LOADED and PLAYLIST_EXPANDED handlers read it.
		return Podcast_1586752285_ccdc759ec8_PlaylistManager.getSharedPlaylist();
	}

	protected void setSharedPlaylist(Playlist playlist)
	{
		Podcast_1586752285_ccdc759ec8_PlaylistManager.setSharedPlaylist(playlist);
	}

	protected PlaylistStatus getPlaylistManagerStatus()
	{
		return Podcast_1586752285_ccdc759ec8_PlaylistManager.getStatus(this);
	}

	protected boolean isPlaylistManagerExpanding()
	{
		return Podcast_1586752285_ccdc759ec8_PlaylistManager.isExpanding(this);
	}

	protected boolean isPlaylistManagerLoadingOrExpanding()
	{
		// True while the manager loads or expands; onCreate then sends no new request.
		return Podcast_1586752285_ccdc759ec8_PlaylistManager.isLoadingOrExpanding(this);
	}

	protected boolean isPlaylistManagerSavingOrExpanding()
	{
		return Podcast_1586752285_ccdc759ec8_PlaylistManager.isSavingOrExpanding(this);
	}

	/**
	 * Whether the playlist goes through the playlist manager (loaded from its file, or expanded
	 * from the arrays and saved) rather than being built at once from the arrays: a list with a
	 * feed must be expanded.
	 */
	protected boolean isPlaylistExpandable()
	{
		return Playlist.isExpandable(this, getTrackTypesResId(), getTrackFilesResId());
	}

	/**
	 * The audio service changed the state of this screen's playlist, or this screen bound to the
	 * service while it holds that playlist. The list screen shows the state in its rows and the
	 * track's length as the seek bar's maximum.
	 */
	protected void onPlayerChanged()
	{
		// Every caller first checks isPlaylistPlaying, which needs a non-null audioService; a
		// negative duration becomes a maximum of 0.
		if (progressBar != null)
		{
			progressBar.setMax(Math.max(audioService.getDuration(), 0));
		}
	}

	/** Hands a live stream's remote track info to showTrackInfo. */
	protected Downloader.TrackListener createRemoteInfoListener(AudioItem item)
	{
		return new Podcast_1586752285_ccdc759ec8$15(this, item);
	}

	/** Shows a file's track info (tags) in the track info dialog. */
	protected TrackInfoCallback createInfoCallback(AudioItem item)
	{
		return new Podcast_1586752285_ccdc759ec8$16(this, item);
	}

	/** Shows the track info dialog with the item's title and description only. */
	protected Runnable createInfoFallback(AudioItem item)
	{
		return new Podcast_1586752285_ccdc759ec8$17(this, item);
	}

	/** Closes the progress dialog and says the track info could not be had. */
	protected Runnable createInfoFailure()
	{
		return new Podcast_1586752285_ccdc759ec8$18(this);
	}

	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist,
			int trackIndex, String title, int requestCode)
	{
		// Convenience for this screen: the manager prefix and the manager's LOAD intent for
		// "Podcast_1586752285_ccdc759ec8_playlist.json", which is getFamilyName() +
		// "_playlist.json", the same file createPlaylistLoadIntent names.
		return createPlayPendingIntent(context, playlist, trackIndex, title, requestCode,
				Podcast_1586752285_ccdc759ec8_PlaylistManager.getActionPrefix(),
				Podcast_1586752285_ccdc759ec8_PlaylistManager.buildLoadIntent(context,
						"Podcast_1586752285_ccdc759ec8_playlist.json"));
	}

	/**
	 * The play intent of a subclass screen's playlist: managerPrefix and loadIntent are those of
	 * its own playlist manager.
	 */
	protected static PendingIntent createPlayPendingIntent(Context context, Playlist playlist,
			int trackIndex, String title, int requestCode, String managerPrefix, Intent loadIntent)
	{
		// PendingIntents are matched by request code and intent, not by extras, and flag 0 hands
		// back an existing match unchanged, so callers pass a fresh code from IdGenerator.next()
		// to keep each track's extras.
		return PendingIntent.getService(context, requestCode,
				buildPlayIntent(context, playlist, trackIndex, title, managerPrefix, loadIntent), 0);
	}

	private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title,
			String managerPrefix, Intent loadIntent)
	{
		// Explicit PLAY intent to AudioService, with the TRACK_INDEX extra that onClick and
		// playTrack also send.
		Intent intent = new Intent("com.belrelia.audiobook.audio.action.PLAY", null,
				context, AudioService.class);

		intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);

		if (playlist != null)
		{
			intent.putExtra("com.belrelia.audiobook.extra.PLAYLIST_ID", playlist.id);
		}

		intent.putExtra("com.belrelia.audiobook.extra.PLAYLIST_MANAGER_PREFIX", managerPrefix);

		// A null or empty title is left out instead of sent as an empty extra.
		if (title != null && !title.isEmpty())
		{
			intent.putExtra("com.belrelia.audiobook.extra.TITLE", title);
		}

		// The manager's LOAD intent travels inside the play intent as its own PendingIntent with
		// another fresh request code.
		intent.putExtra("com.belrelia.audiobook.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(context, IdGenerator.next(), loadIntent, 0));

		return intent;
	}

	/**
	 * Builds the share text from an item: title, then album, artist and date in parentheses, then
	 * the URI. For title T, album A, no artist and a year string Y it gives "T (A, D) U" inside
	 * listening_to, where D is Y parsed by DateParser and formatted as an abbreviated date and U
	 * is the URI; a null item gives listening_to with empty text.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String songText = "";

		if (item != null)
		{
			String title = item.title;

			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.date;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Parentheses appear only when at least one of album, artist or year is non-empty;
				// commas go between the parts present.
				if (hasAlbum || hasArtist || hasYear)
				{
					Date date;
					title = title + " (";
					if (hasAlbum)
					{
						title = title + album;
						if (hasArtist)
						{
							title = title + ", " + artist;
						}
						if (hasYear)
						{
							date = DateParser.parse(year);
							title += ", " + DateUtils.formatDateTime(this,
									date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else
					{
						if (hasArtist)
						{
							title += artist;
							if (hasYear)
							{
								date = DateParser.parse(year);
								title += ", " + DateUtils.formatDateTime(this,
										date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						else
						{
							if (hasYear)
							{
								date = DateParser.parse(year);
								title += DateUtils.formatDateTime(this,
										date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
					}
					title = title + ")";
				}

				// The title is non-empty here, so the text is the title, a space and the URI.
				if (title.length() > 0) songText = title + " ";
				songText = songText + item.uri;
			}
			else
			{
				// Without a title the URI alone is used, and a null or empty URI leaves the text
				// empty inside the listening_to string.
				title = item.uri;
				if (title != null && title.length() > 0)
				{
					songText = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, songText);
	}

	private boolean canWriteSettings()
	{
		// Before Android 6.0 (API 23) WRITE_SETTINGS is granted at install time, so no runtime
		// check applies.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}

	private void requestWriteSettingsPermission(int requestType, int trackIndex)
	{
		// The request is parked before the dialog so onActivityResult can resume it after the
		// settings screen returns.
		pendingRingtoneType = requestType;
		pendingTrackIndex = trackIndex;

		String title = getString(R.string.write_settings_permission_request);

		showPermissionRationale(title, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(@NonNull DialogInterface dlg, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package URI opens the write-settings page for this app instead of the
					// general list.
					intent.setData(Uri.parse("package:com.belrelia.audiobook"));
					Podcast_1586752285_ccdc759ec8.this.startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
					break;
				// The negative button uses this same listener (see showPermissionRationale), so
				// Cancel lands here with BUTTON_NEGATIVE.
				default:
					// Cancel what we were trying to do
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(@NonNull DialogInterface dlg)
			{
				// Cancel what we were trying to do
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	private boolean hasTelephony()
	{
		// A missing TelephonyManager counts as telephony present; PHONE_TYPE_NONE marks a device
		// with no phone radio, which setAsRingtone uses to refuse the ringtone type only.
		TelephonyManager telphony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telphony == null || telphony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void checkStoragePermissionThenSet(int setType, int trackIndex)
	{
		// setType also serves as the permission request code, so the parked values and
		// onRequestPermissionsResult agree on which sound type was asked for.
		pendingRingtoneType = setType;
		pendingTrackIndex = trackIndex;

		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			// The explanation is shown when the platform reports the user refused before;
			// otherwise the system prompt is shown directly.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String title = getString(R.string.file_save_permission_request);

				showPermissionRationale(title, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(@NonNull DialogInterface dlg, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							// pendingRingtoneType still equals setType here, so it is the same
							// request code as the direct path below.
							ActivityCompat.requestPermissions(Podcast_1586752285_ccdc759ec8.this,
									new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRingtoneType);
							break;
						default:
							// Cancel what we were trying to do
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dlg)
					{
						// Cancel what we were trying to do
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
						setType);
			}
		}
		else
		{
			// With permission already held the sound is set at once; an unknown setType sets
			// nothing but still clears the parked request.
			switch (setType)
			{
			case STORAGE_PERMISSION_RINGTONE:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case STORAGE_PERMISSION_NOTIFICATION:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case STORAGE_PERMISSION_ALARM:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}

			// Clear what we were trying to do
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	private void showPermissionRationale(String message,
			DialogInterface.OnClickListener onOkListener,
			DialogInterface.OnCancelListener onCancelListener)
	{
		// Both buttons share onOkListener, which tells them apart by the which argument;
		// dismissing by back or an outside touch goes to onCancelListener.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onOkListener)
				.setNegativeButton(android.R.string.cancel, onOkListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	private boolean isNewBadHtml(String html)
	{
		// False for null. Otherwise true unless html is the text kept in lastBadHtml.
		return html != null && !html.equals(lastBadHtml);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
	{
		switch (requestCode)
		{
		// resultCode is not used; the permission itself is checked again.
		case WRITE_SETTINGS_REQUEST_CODE:
			if (canWriteSettings())
			{
				// User granted WRITE_SETTINGS
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
				{
					// If we requested to set the ringtone, do it; otherwise do nothing
					checkStoragePermissionThenSet(pendingRingtoneType, pendingTrackIndex);
				}
			}
			else
			{
				// User didn't grant WRITE_SETTINGS. Clear pending fields
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
			@NonNull int[] grantResults)
	{
		// The request codes are the STORAGE_PERMISSION values and the row comes from
		// pendingTrackIndex; an empty grantResults, as when the prompt is interrupted, sets
		// nothing.
		switch (requestCode)
		{
		case STORAGE_PERMISSION_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case STORAGE_PERMISSION_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case STORAGE_PERMISSION_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		// Clear what we were trying to do
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	void setTrackTitle(String title)
	{
		statusText = title;

		// The view is cached after the first lookup; onStop and playTrack null the cache so the
		// next call finds the view again.
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			switch (view.getId())
			{
			case R.id.play:
				if (audioService != null)
				{
					// The service is given this playlist first so TRACK_INDEX refers to a row of
					// this list; without a playlist the index is 0.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
					startService(intent);

					analyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;

			case R.id.pause:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.prev:
				// When the service holds this list the step is done by the service; otherwise only
				// the local current index moves and the rows are redrawn, without starting
				// playback.
				if (isPlaylistPlaying())
				{
					Intent intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.next:
				if (isPlaylistPlaying())
				{
					Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.indicator_shuffle:
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

				// Shuffle toggles: SEQUENTIAL becomes SHUFFLE and any other mode becomes
				// SEQUENTIAL, updating the service, the playlist and the toast.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					String msg = getString(R.string.audio_shuffle_is_on);
					setShuffleMode(shuffleMode, msg);
				}
				else
				{
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					String msg = getString(R.string.audio_shuffle_is_off);
					setShuffleMode(shuffleMode, msg);
				}
				break;

			case R.id.indicator_repeat:
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the
				// mode counts as OFF, and setRepeatMode still updates the service and the saved
				// preference.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				String msg;

				switch (repeatMode)
				{
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					msg = getString(R.string.repeating_current_song);
					setRepeatMode(repeatMode, msg);
					break;
				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					msg = getString(R.string.repeating_all_songs);
					setRepeatMode(repeatMode, msg);
					break;
				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					msg = getString(R.string.repeat_is_off);
					setRepeatMode(repeatMode, msg);
					break;
				default:
					break;
				}
				break;
			}
		}
	}

	private void refreshAdapter()
	{
		// Returns early if called before onCreate has found the RecyclerView.
		if (recyclerView == null) return;

		RecyclerView.Adapter adapter;

		if (recyclerView.getAdapter() == null)
		{
			// The activity is passed as the three listener arguments; the cache service may still
			// be null here and is added later through setCache.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, audioCacheService, getRowLayoutResId()));
		}
		else
		{
			adapter = recyclerView.getAdapter();
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;

			if (playlistAdapter != null)
			{
				playlistAdapter.setPlaylist(playlist);

				// A null cache service keeps whatever cache the adapter already has.
				if (audioCacheService != null)
				{
					playlistAdapter.setCache(audioCacheService);
				}
			}
		}

		// Scrolls back to the row stored as "listIndex" by savePlaybackState.
		restoreScrollPosition();

		// Autoplay waits until both the playlist and the service exist; if either is missing the
		// request stays pending for onServiceConnected.
		if (playlist != null && audioService != null)
		{
			int trackIndex = autoPlayTrack;

			if (trackIndex >= 0)
			{
				boolean isAudioService = playlist.isSamePlaylist(audioService.getPlaylist());

				// && binds tighter than ||, so this plays when the service is stopped, or when it
				// is paused on another screen's list. Example: autoPlayTrack 3 with the service
				// stopped plays row 3; the same request while this list is paused leaves it paused
				// but still drops the request.
				if (audioService.isStopped() || audioService.isPaused() && !isAudioService)
				{
					playTrack(trackIndex);
				}

				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				boolean isAudioService = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || audioService.isPaused() && !isAudioService)
				{
					playTrack(0);
				}
			}
			else
			{
				// Nothing to play, so the pending flag is left as it is.
				return;
			}

			autoPlayPending = false;
		}
	}

	private void expandPlaylist()
	{
		// Asks the playlist manager to rebuild the list from the resource arrays and save it
		// (SAVE_AFTER_EXPANDING); the answer is PLAYLIST_EXPANDED or ERROR, and the refresh
		// spinner runs until one of those arrives.
		Intent intent = new Intent(getPlaylistManagerPrefix() + "action.EXPAND",
				null, getApplicationContext(), getPlaylistManagerClass());

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

		builder.name = getPlaylistName();

		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = resolveShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.detailActivityClassName = getEpisodeClass().getName();

		// The shared slot gets a list built from the name, modes and episode class without the
		// resource arrays, set before the EXPAND request is started.
		setSharedPlaylist(builder.build());

		intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILES_RES_ID", getTrackFilesResId());
		intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.TITLES_RES_ID", getTrackTitlesResId());
		intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.DESCRIPTIONS_RES_ID", getTrackDescriptionsResId());
		intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.TRACK_TYPES_RES_ID", getTrackTypesResId());
		// The same "<family>_playlist.json" file that createPlaylistLoadIntent and savePlaylist
		// name.
		intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", getFamilyName() + "_playlist.json");
		intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		expandRefreshItem();
	}

	@NonNull
	private Playlist.ShuffleMode resolveShuffleMode()
	{
		// Order of sources: the current playlist's mode, then the service's, then SEQUENTIAL when
		// neither exists.
		Playlist.ShuffleMode shuffleMode = null;

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private void restoreScrollPosition()
	{
		// getPreferences uses a file named after this activity class, so each screen subclass
		// keeps its own scroll position; a missing key gives row 0.
		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);

		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
		}
	}

	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// The first fully visible row is stored; NO_POSITION, as when no row is fully visible
			// or the list is empty, becomes 0.
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == RecyclerView.NO_POSITION) pos = 0;

			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", pos);

					if (playlist != null)
					{
						// Player state is stored by enum name together with the current index;
						// commit writes synchronously, so the values are on disk when onPause
						// returns.
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// One LocalBroadcastManager serves registering and unregistering all four receivers.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(getTitleResId());

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Keeps a color already set; -1 means unset.
		if (accentColor == -1)
		{
			accentColor = AppUtils.getAccentColor(this);
		}

		// True when the track info dialog was open or a fetch was in progress before recreation;
		// it makes the playlist load with age 0 below.
		boolean gettingTrackInfo = false;

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			gettingTrackInfo = showingTrackInfo;
			// Key spelled "LastBad7Html", matching onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

			if (trackInfoItem != null) gettingTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);

			refreshRequested = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		// Autoplay is read only on a fresh start, so recreating the activity after rotation does
		// not start the track again.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Only autoPlayTrack comes from the intent; the first-track flag starts cleared.
		autoPlayPending = false;

		// If the manager is already loading or expanding, as after a recreation in the middle of a
		// request, no second request is sent.
		if (!isPlaylistManagerLoadingOrExpanding())
		{
			playlistExpandable = isPlaylistExpandable();

			if (playlistExpandable)
			{
				needRefreshAction = true;

				// 86400000 ms, one day, goes to the manager as MAX_AGE_MILLISECS; a saved file the
				// manager rejects comes back as PLAYLIST_NOT_LOADED and is expanded instead.
				long ageMillis = 86400000L;

				if (showingTrackInfo || gettingTrackInfo)
				{
					// Load playlist right away
					ageMillis = 0;
				}

				requestPlaylistLoad(ageMillis);
			}
			else
			{
				// A list without feeds is built here from the four arrays, synchronously; onStop
				// does not save it because playlistExpandable is false.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

				builder.name = getPlaylistName();

				Playlist.PlaylistExpander expander = builder.fromResources(this,
						getTrackFilesResId(),
						getTrackTitlesResId(),
						getTrackDescriptionsResId(),
						getTrackTypesResId());

				expander.source = Playlist.PlaylistSource.MANUAL;
				expander.shuffleMode = resolveShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.detailActivityClassName = getEpisodeClass().getName();

				// Create the static list from resources...
				playlist = expander.build();
				refreshAdapter();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// On a fresh start the flags are worked out here; after recreation the restored
				// values are kept.
				playlistExpandable = isPlaylistExpandable();
				needRefreshAction = playlistExpandable;
			}

			if (isPlaylistManagerExpanding())
			{
				// A running expand restarts the refresh spinner, or records the request until the
				// menu exists.
				expandRefreshItem();
			}
		}

		// Hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

		AdLoader.loadAd(this, adLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
		{
			displayRotation = display.getRotation();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dlg;

		switch (id)
		{
		case TRACK_INFO_DIALOG_ID:
			LayoutInflater inflater = LayoutInflater.from(this);
			// The view is inflated once per created dialog and kept in trackInfoView so
			// onPrepareDialog and onSaveInstanceState can reach its rows and scroll view.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			dlg = new AlertDialog.Builder(this)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(@NonNull DialogInterface dialog, int which)
					{
						// OK and cancel both clear showingTrackInfo, so a later recreation does
						// not reopen the dialog.
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(@NonNull DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				})
				.create();
			break;

		case STATUS_PROGRESS_DIALOG_ID:

			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Cancelling stops the fetch and drops the item; removeDialog discards the
					// managed dialog so it is created again the next time it is shown.
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(STATUS_PROGRESS_DIALOG_ID);
					}
				}
			});
			dlg = progressDialog;
			break;

		default:
			dlg = super.onCreateDialog(id);
			break;
		}

		return dlg;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
		case TRACK_INFO_DIALOG_ID:
			// Filled on each showDialog call while showingTrackInfo is set; the fields were set by
			// showTrackInfo or restored in onCreate.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView textView;
				View viewSeparator;
				View viewHeader;

				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						textView.setText(trackInfoTitle);
					}
					else
					{
						// An empty title shows the track_has_no_title text instead of hiding the
						// row.
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				viewHeader = trackInfoView.findViewById(R.id.artist_heading);
				viewSeparator = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

				// Each optional row has a heading, a divider and a text view that show or hide
				// together; album, year, stream and description below follow the same rule.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (viewHeader != null) viewHeader.setVisibility(View.VISIBLE);
					if (viewSeparator != null) viewSeparator.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (viewHeader != null) viewHeader.setVisibility(View.GONE);
					if (viewSeparator != null) viewSeparator.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				viewHeader = trackInfoView.findViewById(R.id.album_heading);
				viewSeparator = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (viewHeader != null) viewHeader.setVisibility(View.VISIBLE);
					if (viewSeparator != null) viewSeparator.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (viewHeader != null) viewHeader.setVisibility(View.GONE);
					if (viewSeparator != null) viewSeparator.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				viewHeader = trackInfoView.findViewById(R.id.year_heading);
				viewSeparator = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (viewHeader != null) viewHeader.setVisibility(View.VISIBLE);
					if (viewSeparator != null) viewSeparator.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (viewHeader != null) viewHeader.setVisibility(View.GONE);
					if (viewSeparator != null) viewSeparator.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				viewHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
				viewSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (viewHeader != null) viewHeader.setVisibility(View.VISIBLE);
					if (viewSeparator != null) viewSeparator.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (viewHeader != null) viewHeader.setVisibility(View.GONE);
					if (viewSeparator != null) viewSeparator.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				viewHeader = trackInfoView.findViewById(R.id.description_heading);
				viewSeparator = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (viewHeader != null) viewHeader.setVisibility(View.VISIBLE);
					if (viewSeparator != null) viewSeparator.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the saved offset is applied after the view has laid out
							// the new text; ScrollView clamps scrollTo to the content height, so
							// scrolling earlier could lose an offset saved before rotation.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (viewHeader != null) viewHeader.setVisibility(View.GONE);
					if (viewSeparator != null) viewSeparator.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
			}
			break;

		case STATUS_PROGRESS_DIALOG_ID:
			// trackInfoItem will be null if we've navigated away from this activity
			final AudioItem gettingInfoForItem = trackInfoItem;

			// A null item, for example after onDestroy or the cancel handler cleared it, leads to
			// the posted failure below.
			if (gettingInfoForItem != null)
			{
				// Live streams go to RemoteInfoTask with the stream URI; other items go to
				// AssetInfoTask or StreamInfoTask, both reporting to the callback from
				// createInfoCallback.
				boolean audioIsOnline = gettingInfoForItem.type.isLiveStream();

				if (audioIsOnline)
				{
					// A stream whose URL is the text kept in lastBadHtml is not queried again.
					if (isNewBadHtml(gettingInfoForItem.uri))
					{
						trackInfoItem = gettingInfoForItem;

						RemoteInfoTask task;
						task = new RemoteInfoTask(createRemoteInfoListener(gettingInfoForItem));
						trackInfoTask = task;

						task.execute(new String[]{ gettingInfoForItem.uri });
					}
					else
					{
						// This URL recently failed, so skip it and just show what we already know
						showTrackInfo(gettingInfoForItem, TrackInfo2.empty());
					}
				}
				else
				{
					trackInfoItem = gettingInfoForItem;

					final TrackInfoCallback infoListener = createInfoCallback(gettingInfoForItem);

					if (gettingInfoForItem.isAsset())
					{
						// Audio is from assets
						AssetInfoTask task;
						task = new AssetInfoTask(infoListener);
						trackInfoTask = task;

						try
						{
							String strAudioFile = gettingInfoForItem.uri;
							// Asset paths are relative to the playlist folder: folder "audio" and
							// URI "ep1.mp3" give "audio/ep1.mp3"; a null or empty folder leaves
							// the URI as it is.
							String folder = playlist != null ? playlist.folder : null;

							if (folder != null && !"".equals(folder))
							{
								strAudioFile = folder + "/" + strAudioFile;
							}

							// AssetManager.openFd throws for a missing asset and for one stored
							// compressed, which lands in the catch below.
							task.execute(new AssetFileDescriptor[]{ getAssets().openFd(strAudioFile) });
						}
						catch (IOException e)
						{
							e.printStackTrace();

							// The failure clears the task and item, then the posted fallback shows
							// the dialog with the item's own title and description.
							trackInfoTask = null;
							trackInfoItem = null;

							if (mainHandler != null)
							{
								mainHandler.post(createInfoFallback(gettingInfoForItem));
							}
						}
					}
					else
					{
						// Audio is from the local file system
						StreamInfoTask task;
						// Items outside the assets are read by their URI string.
						task = new StreamInfoTask(infoListener);
						trackInfoTask = task;

						task.execute(new String[]{ gettingInfoForItem.uri });
					}
				}
			}
			else
			{
				if (mainHandler != null)
				{
					// Removal and the failure toast are posted so they happen after this prepare
					// call returns rather than during it.
					mainHandler.post(createInfoFailure());
				}
			}
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// The share action is pinned to the toolbar with its icon when shareVisible; otherwise it
		// is removed from the menu.
		if (shareVisible)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			// Holding the item lets expandRefreshItem and collapseRefreshItem drive its action
			// view; a request recorded before the menu existed starts the spinner now.
			refreshItem = menu.findItem(R.id.refresh);

			if (refreshRequested)
			{
				expandRefreshItem();
			}
		}
		else
		{
			// With no refresh action, refreshItem is null, so later expands only record
			// refreshRequested.
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The superclass's three-argument overload finishes the menu.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Only show the current track option when playlist is playing
		MenuItem currentTrackItem = menu.findItem(R.id.goto_current_track);

		if (currentTrackItem != null)
		{
			boolean showButton = false;

			// Shown only when the service holds this list and it has a current row (index not -1).
			if (playlist != null && audioService != null)
			{
				boolean isAudioService = playlist.isSamePlaylist(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();

				if (isAudioService && trackIndex != -1)
				{
					showButton = true;
				}
			}

			currentTrackItem.setVisible(showButton);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;

		switch (item.getItemId())
		{
		case R.id.goto_current_track:

			if (playlist != null && audioService != null)
			{
				boolean isAudioService = playlist.isSamePlaylist(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();

				if (isAudioService && trackIndex != -1)
				{
					// The episode screen gets only the row index; the list itself goes through the
					// manager's static slot. FLAG_ACTIVITY_CLEAR_TOP brings back an existing
					// episode screen in the task instead of stacking another.
					intent = new Intent(Podcast_1586752285_ccdc759ec8.this, getEpisodeClass());
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", trackIndex);
					setSharedPlaylist(playlist);
					startActivity(intent);
					return true;
				}
			}

			// Reached when there is no current track in this list; the item is still reported as
			// handled.
			Toast.makeText(Podcast_1586752285_ccdc759ec8.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;

		case R.id.preferences:

			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			break;

		case R.id.share:

			String strText = "";

			// Share text: from the active service, listening_to with its now-playing text (left
			// out when it is the no_track placeholder) followed by the current URI; otherwise from
			// this list's current row through buildNowPlayingText.
			if (audioService != null && audioService.isActive())
			{
				String strPlaying = audioService.getNowPlayingText();
				String title = "";

				if (strPlaying != null && strPlaying.length() > 0 &&
						!strPlaying.equals(getString(R.string.no_track)))
				{
					title = getString(R.string.listening_to, strPlaying);
				}

				AudioItem audio = audioService.getCurrentItem();

				if (audio != null)
				{
					if (title.length() > 0) title = title + " ";
					title = title + audio.uri;
				}

				strText = title;
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				AudioItem audio = playlist.getCurrentItem();
				String title = buildNowPlayingText(audio);

				strText = title;
			}

			// An empty result falls back to listening_to with the app name.
			if (strText.length() == 0)
			{
				strText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
			}

			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, strText);

			startActivity(intent);

			break;

		case R.id.refresh:
			// The scroll position and player state are stored before the list is rebuilt.
			savePlaybackState();
			expandPlaylist();

			analyticsEventName();
			getActivityTitleForAnalytics();
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			break;

		case R.id.repeat_mode_off:
			// Repeat items act only with a playlist; without one they go to the superclass. Menu
			// choices pass no message, so no toast is shown.
			if (playlist != null)
			{
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				break;
			}
			return super.onOptionsItemSelected(item);

		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				break;
			}
			return super.onOptionsItemSelected(item);

		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				break;
			}
			return super.onOptionsItemSelected(item);

		case R.id.stop:
			if (audioService != null)
			{
				intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				// Same stop intent as the stop button in onClick.
				startService(intent);
			}
			break;

		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The item being fetched is saved so onCreate can resume; restoring it makes the playlist
		// load at once.
		if (trackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

		// The offset is read from the live view only while the dialog shows; otherwise nothing is
		// stored and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshRequested);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Scroll position and player state are stored on every pause, so the latest values are on
		// disk before the process can be stopped.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set when the framework keeps the activity's state across a configuration change; onPause
		// sets it back to false.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable lists are refreshed on return: an EXPANDED status is expanded again and
		// a SAVED one is loaded with the one-day age; other statuses are left alone.
		if (playlistExpandable)
		{
			AdLoader.reset();

			PlaylistStatus pmStatus = getPlaylistManagerStatus();

			if (pmStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (pmStatus == PlaylistStatus.SAVED)
			{
				requestPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// The seek bar is found again on each start because onStop drops the reference.
		progressBar = (SeekBar) findViewById(R.id.seekbar);

		// The player type preference is read again on each start.
		streamingMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound)
		{
			if (!serviceBindRequested)
			{
				// The flag is set before bindService so a second onStart before onServiceConnected
				// does not bind twice. bindService does not deliver the START action to
				// onStartCommand; BIND_AUTO_CREATE creates the service while it is bound.
				serviceBindRequested = true;
				Intent intent = new Intent("com.belrelia.audiobook.audio.action.START",
						null, this, AudioService.class);
				intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}

		if (!audioCacheBound)
		{
			if (!audioCacheStarting)
			{
				audioCacheStarting = true;
				Intent intent = new Intent("com.belrelia.audiobook.AudioCache.action.START",
						null, getApplicationContext(), AudioCacheService.class);
				// Started as well as bound, so downloads continue after unbinding.
				// AudioCacheService.requestSave in onStop saves what changed.
				startService(intent);
				bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE |
						Context.BIND_IMPORTANT);
			}
		}
		else if (audioCacheService != null)
		{
			// Don't wait for service binding; give it our activity requirements now
			audioCacheService.mergeAndDelete("audio_cache.dat");
			audioCacheService.selectCache(getFamilyName() + "_cache.dat");
		}

		// Each receiver is registered once per start: onStop unregisters and nulls them, so the
		// null check lets the next onStart register a fresh one.
		if (audioCacheReceiver == null)
		{
			IntentFilter ii = new IntentFilter("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED");
			ii.addAction("com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE");
			ii.addAction("com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE");
			ii.addAction("com.belrelia.audiobook.AudioCache.broadcast.DELETED");
			ii.addAction("com.belrelia.audiobook.AudioCache.broadcast.LOADED");
			ii.addAction("com.belrelia.audiobook.AudioCache.broadcast.CANCELLED");
			ii.addAction("com.belrelia.audiobook.AudioCache.broadcast.ERROR");
			// CATEGORY_DEFAULT is added to each filter, so a broadcast naming any other category
			// does not match.
			ii.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheReceiver = new AudioCacheServiceReceiver();

			if (audioCacheReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioCacheReceiver, ii);
			}
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter ii = new IntentFilter("com.belrelia.audiobook.broadcast.STATE_CHANGED");
			ii.addAction("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED");
			ii.addAction("com.belrelia.audiobook.broadcast.POSITION_CHANGED");
			ii.addAction("com.belrelia.audiobook.broadcast.TRACK_CHANGED");
			ii.addAction("com.belrelia.audiobook.broadcast.ERROR");
			ii.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, ii);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter ii = new IntentFilter("com.belrelia.audiobook.SetRingtoneService.RINGTONE_SET");
			ii.addAction("com.belrelia.audiobook.SetRingtoneService.ERROR");
			ii.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, ii);
			}
		}

		if (playlistReceiver == null)
		{
			// Actions are built from the manager prefix, so a subclass with another manager
			// filters on its own broadcasts.
			IntentFilter ii = new IntentFilter(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_LOADED");
			ii.addAction(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
			ii.addAction(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_SAVED");
			ii.addAction(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_EXPANDED");
			ii.addAction(getPlaylistManagerPrefix() + "broadcast.ERROR");
			ii.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistReceiver, ii);
			}
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Save the playlist
		if (playlistExpandable && !isPlaylistManagerSavingOrExpanding())
		{
			// The manager saves after expanding, so no extra save is sent while it is saving or
			// expanding, and a non-expandable list is not saved at all.
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			// Stops the sync loop at its next isCancelled check and keeps onPostExecute from
			// redrawing.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound)
		{
			// audioService stays set after unbinding; onDestroy is what nulls it.
			unbindService(audioServiceConnection);

			serviceBound = false;
			serviceBindRequested = false;
		}

		PlaylistAdapter adapter;

		adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The adapter drops the cache before the service is unbound; the cast picks the
		// CacheSnapshot overload of setCache.
		if (adapter != null) adapter.setCache((CacheSnapshot) null);

		// Called while audioCacheService is still set, just before the unbind.
		AudioCacheService.requestSave(this, audioCacheService);

		if (audioCacheBound)
		{
			unbindService(audioCacheConnection);
			audioCacheBound = false;
			audioCacheStarting = false;
			audioCacheService = null;
		}

		if (audioCacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// View references are dropped; setTrackTitle and the seek bar code find them again after
		// the next start.
		trackTitleView = null;
		progressBar = null;

		// Ends the spinner and clears refreshRequested; onRestart starts a new expand if the
		// manager reports EXPANDED by then.
		collapseRefreshItem();
	}

	private void collapseRefreshItem()
	{
		// Clears refreshRequested whether or not the menu exists.
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}

		refreshRequested = false;
	}

	private void expandRefreshItem()
	{
		// Without a menu item yet, the expand is recorded in refreshRequested for
		// onCreateOptionsMenu.
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			refreshRequested = false;
		}
		else
		{
			refreshRequested = true;
		}
	}

	@Override
	public void onDestroy()
	{
		// Stops a running info fetch; the item and service reference are dropped before the
		// superclass tears down.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public void openEpisode(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) return;

		Intent intent = new Intent(this, getEpisodeClass());
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		// The episode screen reads the list from the manager's static slot, so it is set before
		// launch; AdLoader.showInterstitial receives the launcher that starts the intent.
		setSharedPlaylist(playlist);
		ActivityLauncher launcher = new ActivityLauncher(this, intent);
		AdLoader.showInterstitial(this, launcher);
	}

	/**
	 * Builds a row's context menu with the row position as each item id and the action as group
	 * id, which onContextItemSelected switches on. Remote items not yet downloaded get download,
	 * cancel, stream and transport items from their cache status; other items get play, pause,
	 * stop, rewind and delete from the playlist state.
	 */
	@Override
	public final void buildContextMenu(ContextMenu menu, int position)
	{
		// Invalid positions get no items at all.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (audioCacheService != null)
			{
				boolean isCurrent;

				if (item != null && item.isRemote() && !item.isLocalFile() &&
						!audioCacheService.isDownloaded(item.uri))
				{
					if (downloadMenuEnabled)
					{
						CacheItem.CacheStatus downloadStatus = audioCacheService.getStatus(item.uri);

						// Download is offered for any status except QUEUED, DOWNLOADING,
						// DOWNLOADED and PLAYING, so rows marked NONE, STOPPED, PAUSED or
						// STREAMING qualify.
						boolean canDownload = downloadStatus != CacheItem.CacheStatus.QUEUED &&
								downloadStatus != CacheItem.CacheStatus.DOWNLOADING &&
								downloadStatus != CacheItem.CacheStatus.DOWNLOADED &&
								downloadStatus != CacheItem.CacheStatus.PLAYING;

						if (canDownload)
						{
							// A stream that is also downloading already offers playback
							if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING)
							{
								menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
							}

							menu.add(12, position, 0, R.string.audio_context_menu_download);
						}
					}

					// If we are downloading this item, give the user a cancel option
					if (audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING)
					{
						menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
					}

					CacheItem.CacheStatus streamStatus = audioCacheService.getStatus(item.uri);

					// Stream is offered unless the item is streaming, downloading, downloaded or
					// playing.
					boolean canStream = streamStatus != CacheItem.CacheStatus.STREAMING &&
							streamStatus != CacheItem.CacheStatus.DOWNLOADING &&
							streamStatus != CacheItem.CacheStatus.DOWNLOADED &&
							streamStatus != CacheItem.CacheStatus.PLAYING;

					if (canStream)
					{
						menu.add(14, position, 0, R.string.audio_context_menu_stream);
					}

					// A row is current only when the service holds this list and the row is its
					// current index.
					isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position);

					if (isCurrent && audioService.isPlaying())
					{
						// If playing this audio item, offer to pause it
						menu.add(16, position, 0, R.string.audio_context_menu_pause);
					}

					// Stop needs the item playing or paused; rewind needs a player position past
					// 0, and for other rows a saved cache progress past 0.
					if (isCurrent && (audioService.isPlaying() || audioService.isPaused()))
					{
						// If playing or paused this audio item, offer to stop it
						menu.add(17, position, 0, R.string.audio_context_menu_stop);

						if (audioService != null && audioService.getPosition() > 0)
						{
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getProgress(item.uri) > 0)
					{
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				}
				else
				{
					isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position);

					// This branch reads the playlist's own state, which onServiceConnected and
					// syncWithService keep in step with the service.
					AudioService.PlaybackState state = playlist.state;

					// Play is offered unless this row is current and playing; pause below also
					// covers Preparing, and stop covers any state but Stopped.
					if (!isCurrent || state != AudioService.PlaybackState.Playing)
					{
						// If not playing this audio item, offer to play it
						menu.add(15, position, 0, R.string.audio_context_menu_play);
					}

					if (isCurrent)
					{
						if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
						{
							menu.add(16, position, 0, R.string.audio_context_menu_pause);
						}

						if (state != AudioService.PlaybackState.Stopped)
						{
							menu.add(17, position, 0, R.string.audio_context_menu_stop);
						}

						if (audioService != null && audioService.getPosition() > 0)
						{
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getProgress(item.uri) > 0)
					{
						// If not playing this item, allow rewind if it was played before
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}

					// Delete is offered only for downloaded items.
					if (item != null && audioCacheService.isDownloaded(item.uri))
					{
						menu.add(19, position, 0, R.string.audio_context_menu_delete);
					}
				}
			}

			// Track info is offered on every valid row, with or without a cache service.
			menu.add(CONTEXT_EPISODES_LIST, position, 0, R.string.audio_context_menu_track_info);

			if (shareEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position;

		// The item id is the row position set in buildContextMenu.
		position = item.getItemId();

		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}

		Intent intent = null;

		// The group id selects the action, matching the numbers used in buildContextMenu.
		switch (item.getGroupId())
		{
		case CONTEXT_EPISODES_LIST:
			// Starts a fetch: the item is parked and the progress dialog shown, and
			// onPrepareDialog then chooses and runs the info task.
			if (playlist != null)
			{
				AudioItem selectedItem = playlist.getItem(position);

				if (selectedItem != null)
				{
					trackInfoItem = selectedItem;
					showDialog(STATUS_PROGRESS_DIALOG_ID);
				}
			}
			break;

		case 1:
		{
			// Set as ringtone
			if (ringtoneEnabled)
			{
				// Setting a sound needs WRITE_SETTINGS first and storage access second; each path
				// parks the request and resumes it when the grant arrives.
				if (canWriteSettings())
				{
					checkStoragePermissionThenSet(STORAGE_PERMISSION_RINGTONE, position);
				}
				else
				{
					requestWriteSettingsPermission(STORAGE_PERMISSION_RINGTONE, position);
				}
			}
		}
		break;

		case 2:
		{
			// Set as notification sound
			if (notificationEnabled)
			{
				if (canWriteSettings())
				{
					checkStoragePermissionThenSet(STORAGE_PERMISSION_NOTIFICATION, position);
				}
				else
				{
					requestWriteSettingsPermission(STORAGE_PERMISSION_NOTIFICATION, position);
				}
			}
		}
		break;

		case 3:
		{
			// Set as alarm sound
			if (alarmEnabled)
			{
				if (canWriteSettings())
				{
					checkStoragePermissionThenSet(STORAGE_PERMISSION_ALARM, position);
				}
				else
				{
					requestWriteSettingsPermission(STORAGE_PERMISSION_ALARM, position);
				}
			}
		}
		break;

		case 4:
		{
			// Share
			if (shareEnabled)
			{
				if (playlist != null)
				{
					AudioItem audio = playlist.getItem(position);

					if (audio != null)
					{
						// Same text as the toolbar share for the current row, built for this row.
						String strText = buildNowPlayingText(audio);

						if (strText.length() == 0)
						{
							strText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, strText);
					}
					else
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (intent != null)
				{
					startActivity(intent);
				}
			}
		}
		break;

		case 11:
		{
			// Download and play
			if (playlist != null)
			{
				AudioItem selectedItem;

				selectedItem = playlist.getItem(position);

				// Download and play is for remote, non-live items only.
				if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream())
				{
					PendingIntent intentPlay;
					int requestCode;

					requestCode = IdGenerator.next();

					// The fresh request code keeps this PendingIntent from matching an earlier one
					// with other extras, and the LOAD intent with age 0 travels inside it.
					intentPlay = createPlayPendingIntent(this, playlist, position,
							selectedItem.title, requestCode, getPlaylistManagerPrefix(),
							createPlaylistLoadIntent(0));

					if (intentPlay != null)
					{
						if (audioCacheService != null)
						{
							// The bound service gets the pending play intent directly; otherwise a
							// DOWNLOAD intent carries it as AUTOPLAY_INTENT.
							audioCacheService.download(selectedItem.uri, false, true, intentPlay);
						}
						else
						{
							intent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", selectedItem.uri);
							intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", true);
							intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY_INTENT", intentPlay);

							startService(intent);
						}

						analyticsEventName();
						getActivityTitleForAnalytics();
					}
					else
					{
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
		}
		break;

		case 12:
		{
			// Download
			if (playlist != null)
			{
				AudioItem selectedItem;

				selectedItem = playlist.getItem(position);

				if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream())
				{
					if (audioCacheService != null)
					{
						audioCacheService.download(selectedItem.uri, false);
					}
					else
					{
						intent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", selectedItem.uri);
						intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
		}
		break;

		case 13:
		{
			// Cancel download
			if (playlist != null && audioCacheService != null)
			{
				AudioItem selectedItem = playlist.getItem(position);

				if (selectedItem != null)
				{
					audioCacheService.cancelDownload(selectedItem.uri);
				}
			}
		}
		break;

		case 14:
		case 15:
		{
			// Stream or play
			playTrack(position);

			analyticsEventName();
			getActivityTitleForAnalytics();
		}
		break;

		case 16:
		{
			// Pause
			if (audioService != null && playlist != null)
			{
				boolean isAudioService = playlist.isSamePlaylist(audioService.getPlaylist());

				// Pause and stop act only on the current row of this list while the service holds
				// it.
				if (isAudioService && playlist.isCurrentIndex(position))
				{
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);
					intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			}
		}
		break;

		case 17:
		{
			// Stop
			if (audioService != null && playlist != null)
			{
				boolean isAudioService = playlist.isSamePlaylist(audioService.getPlaylist());

				if (isAudioService && playlist.isCurrentIndex(position))
				{
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);
					intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			}
		}
		break;

		case 18:
		{
			// Rewind
			if (audioService != null && playlist != null)
			{
				boolean didRewind = false;

				// Current row: the player seeks to 0 and the saved progress is reset. Other rows:
				// only the saved progress is reset, so the next play starts at 0 through
				// playTrack's SEEK_TO.
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.playerType = 2;

					audioService.setCacheEnabled(true);
					audioService.seekTo(0);

					if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUri(position), 0);
					}

					didRewind = true;
				}
				else if (audioCacheService != null)
				{
					// If not this audio or this audio is not playing, just
					// rewind the position for next Play
					audioCacheService.setProgress(playlist.getUri(position), 0);
					didRewind = true;
				}

				if (didRewind)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}
		break;

		case 19:
		{
			// Delete
			if (playlist != null)
			{
				AudioItem selectedItem;

				selectedItem = playlist.getItem(position);

				if (selectedItem != null)
				{
					// Deletion goes to the bound service or, without one, as a DELETE intent; the
					// DELETED broadcast then raises the toast.
					if (audioCacheService != null)
					{
						audioCacheService.deleteCache(selectedItem.uri);
					}
					else
					{
						intent = new Intent("com.belrelia.audiobook.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", selectedItem.uri);
						startService(intent);
					}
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
	 * Created with the field initialisers on the thread that builds the activity, the main thread,
	 * so posted work runs there; the info paths use it to reach the dialogs.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * Id of the "getting track info" progress dialog; showing it is what starts a fetch in
	 * onPrepareDialog.
	 */
	private static final int STATUS_PROGRESS_DIALOG_ID = 3;

	private boolean cachedFileExists(String fileName)
	{
		// The field is copied to a local because CacheSyncTask calls this off the main thread
		// while onStop may null the field; the local keeps the null check and the call on one
		// reference.
		final AudioCacheService audioCacheService = this.audioCacheService;
		// False for a null or empty name, without the cache service, or when no file exists at the
		// service's path.
		return audioCacheService != null && fileName != null && fileName.length() > 0 &&
				new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Reconciles cache entries for this playlist with storage and the player on a background
	 * thread and reports whether anything changed. With the audio service it also starts queued
	 * downloads, stops stale PLAYING or STREAMING marks and writes the current item's play status;
	 * without it, only the downloaded flags are checked.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean>
	{
		@Override
		protected Boolean doInBackground(Object... params)
		{
			boolean changed = false;
			final AudioCacheService audioCacheService = Podcast_1586752285_ccdc759ec8.this.audioCacheService;

			if (playlist != null && audioCacheService != null)
			{
				// Both storage checks are read once for the whole pass.
				final boolean storageAllowed = StorageChecker.isExternalStorageAvailable();
				final boolean downloadAllowed = StorageChecker.isDownloadAllowed();

				if (audioService != null)
				{
					final boolean isAudioService = playlist.isSamePlaylist(audioService.getPlaylist());

					// When the service holds another list the placeholder item is used; isCurrent
					// is read only together with isAudioService, so its value then has no effect.
					AudioItem currentSong = isAudioService ? audioService.getCurrentItem() : AudioItem.empty();

					final int len = playlist.size();

					// isCancelled is checked before each item, so onStop's cancel ends the loop at
					// the next row.
					for (int i = 0; i < len && !isCancelled(); i++)
					{
						final AudioItem item = playlist.getItem(i);
						if (item == null) continue;

						final String fromUri = item.uri;
						final boolean isCurrent = item.isSameAs(currentSong);

						if (audioCacheService.hasItem(fromUri))
						{
							final CacheItem cacheItem = audioCacheService.get(fromUri);

							// Check if we need to remove downloaded items
							if (cacheItem.downloaded)
							{
								// A downloaded flag is cleared when storage is unavailable or the
								// file is gone.
								if (!(storageAllowed && cachedFileExists(cacheItem.fileName)))
								{
									audioCacheService.setDownloadedFlag(fromUri, false);
									changed = true;
								}
							}
							else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
							{
								// Status DOWNLOADED without the flag: the flag is set if the file
								// exists, otherwise the status returns to NONE; both count as a
								// change.
								if (storageAllowed && cachedFileExists(cacheItem.fileName))
								{
									audioCacheService.setDownloadedFlag(fromUri, true);
								}
								else
								{
									audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
								}

								changed = true;
							}

							// Check if we need to start downloads
							CacheItem.CacheStatus status = cacheItem.status;

							// Queued items start downloading only when downloads are allowed and
							// the item is remote and not live.
							if (downloadAllowed && status == CacheItem.CacheStatus.QUEUED)
							{
								if (item.isRemote() && !item.type.isLiveStream())
								{
									audioCacheService.download(item.uri, false);
								}
							}
							else if ((status == CacheItem.CacheStatus.PLAYING ||
									status == CacheItem.CacheStatus.STREAMING) && (!isAudioService || !isCurrent))
							{
								// A PLAYING or STREAMING mark on a row the service is not playing
								// is stale: if the cache says row 2 plays while the service moved
								// to row 5, row 2 becomes STOPPED.
								audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.STOPPED);
								changed = true;
							}
						}

						// The current row takes its status from the player: STREAMING or PLAYING
						// while playing, PAUSED while paused; in other states the row's status is
						// left as it is.
						if (isAudioService && isCurrent)
						{
							CacheItem.CacheStatus playStatus;

							if (audioService.isPlaying())
							{
								if (audioService.isStreaming())
								{
									playStatus = CacheItem.CacheStatus.STREAMING;
								}
								else
								{
									playStatus = CacheItem.CacheStatus.PLAYING;
								}
							}
							else
							{
								if (!audioService.isPaused()) continue;

								playStatus = CacheItem.CacheStatus.PAUSED;
							}

							audioCacheService.setStatus(fromUri, playStatus);
							changed = true;
						}
					}
				}
				else
				{
					final int len = playlist.size();

					for (int i = 0; i < len && !isCancelled(); i++)
					{
						final AudioItem item = playlist.getItem(i);
						if (item == null) continue;

						final String fromUri = item.uri;

						if (audioCacheService.hasItem(fromUri))
						{
							final CacheItem cacheItem = audioCacheService.get(fromUri);

							// Check if we need to remove downloaded items
							if (cacheItem.downloaded)
							{
								// Without the player, only the downloaded flag is corrected; rows
								// that need no change skip the changed mark.
								if (storageAllowed && cachedFileExists(cacheItem.fileName)) continue;

								audioCacheService.setDownloadedFlag(fromUri, false);
							}
							else
							{
								if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) continue;

								if (storageAllowed && cachedFileExists(cacheItem.fileName))
								{
									audioCacheService.setDownloadedFlag(fromUri, true);
								}
								else
								{
									audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
								}
							}

							changed = true;
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(final Boolean changed)
		{
			// Runs on the main thread; rows are redrawn only when something changed and the task
			// was not cancelled.
			if (!isCancelled() && changed && recyclerView != null)
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	void clearTrackInfoTask()
	{
		trackInfoTask = null;
	}

	void clearTrackInfoItem()
	{
		trackInfoItem = null;
	}

	void resetTrackInfoScroll()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Fills the track info fields on the main thread and shows the track info dialog.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
	{
		// The task and item are cleared at once on the calling thread; the dialog work is posted
		// to the main thread.
		clearTrackInfoTask();
		clearTrackInfoItem();

		if (mainHandler != null)
		{
			mainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(STATUS_PROGRESS_DIALOG_ID);

					// TrackInfo2.empty() is compared by reference, so only that exact object or
					// null counts as no data.
					if (trackInfo != null && trackInfo != TrackInfo2.empty())
					{
						String systemLineSeparator = System.getProperty("line.separator");

						// Track has data
						if (trackInfo.getSongTitle().length() > 0)
						{
							// With a song title the dialog title becomes the item title, a blank
							// line and the song: "Show", two line separators, then "Song".
							trackInfoTitle = item.title + systemLineSeparator +
									systemLineSeparator + trackInfo.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}

						// A nonzero status is reported as online.
						String padString = getString(trackInfo.status != 0 ?
								R.string.metadata_status_online : R.string.metadata_status_offline);
						padString += systemLineSeparator;

						// The stream block lists status, current and unique listeners, peak,
						// maximum and bitrate, one per line, with no separator after the bitrate.
						String currentListeners = getString(R.string.metadata_current_listeners,
								trackInfo.currentListeners, trackInfo.uniqueListeners);
						padString += currentListeners + systemLineSeparator;

						String peakListeners = getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
						padString += peakListeners + systemLineSeparator;

						String maxListeners = getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
						padString += maxListeners + systemLineSeparator;

						String bitRate = getString(R.string.metadata_bitrate, trackInfo.bitrate);
						padString += bitRate;

						trackInfoShoutcast = padString;
					}
					else
					{
						trackInfoTitle = item.title;

						trackInfoShoutcast = "";
					}

					// Artist, album and year are emptied, so onPrepareDialog hides those rows for
					// every item shown this way.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = item.description;
					resetTrackInfoScroll();
					showingTrackInfo = true;

					// showDialog runs onPrepareDialog, which now finds showingTrackInfo set and
					// fills the rows.
					showDialog(TRACK_INFO_DIALOG_ID);

					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * On connect it takes the service from the binder, installs this playlist when the service has
	 * none or adopts the service's instance when both hold the same list, starts a cache sync and
	 * runs any pending autoplay. A service holding another screen's list keeps it.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder is a ServiceBinder whose serviceRef yields the AudioService.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			if (playlist != null && audioService != null)
			{
				Playlist serviceList = audioService.getPlaylist();

				// A null or empty list in the service counts as idle.
				if (serviceList == null || serviceList.size() == 0)
				{
					// There is no audio active, so store our playlist in the service
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);
				}
				else
				{
					// There is an active list, so load it into our playlist if they are the same list
					if (playlist.isSamePlaylist(serviceList))
					{
						// Adopting the service's instance means both sides share current index and
						// state.
						playlist = serviceList;
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);

						PlaylistAdapter adapter;
						adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(serviceList);
					}
				}

				cacheSyncTask = new CacheSyncTask();

				if (cacheSyncTask != null)
				{
					cacheSyncTask.execute();
				}

				// autoPlayTrack wins over autoPlayPending; each is cleared once acted on, so
				// refreshAdapter does not play the track a second time.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}

			if (isPlaylistPlaying()) onPlayerChanged();

			// Re-runs onPrepareOptionsMenu so the current-track item reflects the new service.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(@NonNull ComponentName className)
		{
			// Only the bound flag is cleared; audioService keeps its last value.
			serviceBound = false;
		}
	};

	/**
	 * On connect the shared "audio_cache.dat" is passed to mergeAndDelete, this screen's cache
	 * file is selected, the adapter gets the service and a sync runs; the order matches the bound
	 * path in onStart.
	 */
	private ServiceConnection audioCacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			audioCacheBound = true;

			audioCacheService.mergeAndDelete("audio_cache.dat");
			audioCacheService.selectCache(getFamilyName() + "_cache.dat");

			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
			{
				// The player's cache is enabled only while it holds this list.
				audioService.setCacheEnabled(true);
			}

			PlaylistAdapter adapter;
			adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setCache(audioCacheService);

			cacheSyncTask = new CacheSyncTask();

			if (cacheSyncTask != null)
			{
				cacheSyncTask.execute();
			}
		}

		@Override
		public void onServiceDisconnected(@NonNull ComponentName className)
		{
			audioCacheBound = false;
			// Rows lose their cache so they stop showing download state from a service that is
			// gone.
			cacheSnapshot = null;

			PlaylistAdapter adapter;
			adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setCache((CacheSnapshot) null);
		}
	};

	/**
	 * Hands a newly loaded playlist to the audio service, carrying over the service's
	 * current track and player state when it holds the same list.
	 */
	private void syncWithService(Playlist newPlaylist)
	{
		// Callers assign the field before calling, so playlist and newPlaylist are the same object
		// here; nothing happens without a service.
		if (audioService != null && newPlaylist != null)
		{
			Playlist serviceList = audioService.getPlaylist();

			if (serviceList != null)
			{
				// A service list equal to the new one needs no index copy; a list that is not the
				// same playlist returns before the service is touched.
				if (!serviceList.isEqualTo(playlist))
				{
					// A different list in the service is left alone
					if (!serviceList.isSamePlaylist(newPlaylist)) return;

					int servicePos = serviceList.getCurrentIndex();

					// Example: the service plays an item at its index 4, and the reloaded list has
					// a new episode at the top; index 4 no longer matches the service's current
					// item, so that item is looked up in the new list and found at 5.
					if (servicePos == -1 || !AudioItem.areSame(
							serviceList.getItem(servicePos), audioService.getCurrentItem()))
					{
						AudioItem curAudio = audioService.getCurrentItem();
						if (curAudio != null)
						{
							// indexOf looks up the item, then indexOfUri the URI alone; a current
							// item absent from the new list leaves -1, and the index is not
							// changed.
							servicePos = newPlaylist.indexOf(curAudio);

							if (servicePos == -1)
							{
								servicePos = newPlaylist.indexOfUri(curAudio.uri);
							}
						}
						else
						{
							servicePos = -1;
						}
					}

					if (newPlaylist.isValidIndex(servicePos))
					{
						newPlaylist.setCurrentIndex(servicePos);
					}
				}

				// The service's state is copied whenever it holds this list; then the new list
				// replaces the service's.
				newPlaylist.state = audioService.getState();
			}

			// With no list in the service, the new one is installed as it is.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	void playTrack(int position)
	{
		if (playlist != null)
		{
			// The index is set even when no play follows, as with no adapter or service.
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter;
		AudioItem item = null;

		adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item comes from the adapter at the same position, which holds this playlist.
		if (adapter != null) item = (AudioItem) adapter.getItem(position);

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setCacheEnabled(true);
			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", position);

			if (audioCacheService != null)
			{
				// Resume from the position saved for this item
				int savedPos = audioCacheService.getProgress(item.uri);

				// A saved position of 0 or more is sent as SEEK_TO; a negative one sends no seek
				// request.
				if (savedPos >= 0)
				{
					intent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", savedPos);
				}
			}

			startService(intent);

			// The cached title view is dropped so the next setTrackTitle finds it again.
			trackTitleView = null;

			// If the service is not bound yet, it is bound with this play intent so
			// onServiceConnected follows.
			if (!serviceBound)
			{
				serviceBindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	private void requestPlaylistLoad(long expirationMs)
	{
		// Sends the LOAD request; the answer comes as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or
		// ERROR.
		startService(createPlaylistLoadIntent(expirationMs));
	}

	/** A LOAD request to this screen's playlist manager for its saved playlist. */
	private Intent createPlaylistLoadIntent(long expirationMs)
	{
		Intent intent = new Intent(getPlaylistManagerPrefix() + "action.LOAD",
				null, this, getPlaylistManagerClass());

		intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", getFamilyName() + "_playlist.json");
		// expirationMs goes as MAX_AGE_MILLISECS: onCreate passes one day or 0, onRestart one day,
		// and download-and-play 0.
		intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationMs);

		return intent;
	}

	private void setAsRingtone(int trackIndex, int ringtoneType)
	{
		// Checks in order: external storage mounted, a playlist, a valid row, not a live stream,
		// then telephony for the ringtone type only; each failure shows its own toast.
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = null;

				if (playlist.isValidIndex(trackIndex))
				{
					item = playlist.getItem(trackIndex);
				}

				if (item != null)
				{
					boolean isLive = item.type.isLiveStream();

					if (isLive)
					{
						// ringtoneTypeName throws for types other than the three RingtoneManager
						// constants; callers pass only those.
						String ringtoneTypeString = ringtoneTypeName(ringtoneType);

						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								ringtoneTypeString), Toast.LENGTH_LONG).show();
						return;
					}

					if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
					{
						// SetRingtoneService receives the item, the playlist folder and the sound
						// type.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.belrelia.audiobook.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.belrelia.audiobook.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.belrelia.audiobook.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
					else
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String ringtoneTypeString = ringtoneTypeName(ringtoneType);

			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					ringtoneTypeString), Toast.LENGTH_LONG).show();
		}
	}

	@NonNull
	private String ringtoneTypeName(int ringtoneType)
	{
		String strRingtoneType;
		int resID;

		switch (ringtoneType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			resID = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resID = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resID = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		strRingtoneType = getString(resID);

		return strRingtoneType;
	}

	private static String analyticsEventName()
	{
		// Returns "podcast_event".
		return "Podcast".toLowerCase() + "_event";
	}

	private void savePlaylist()
	{
		Intent intent = new Intent(getPlaylistManagerPrefix() + "action.SAVE",
				null, this, getPlaylistManagerClass());
		// Same file name as LOAD and EXPAND; the list goes through the static slot, set before the
		// request is started, and the answer is PLAYLIST_SAVED or ERROR.
		intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", getFamilyName() + "_playlist.json");

		setSharedPlaylist(playlist);

		startService(intent);
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, @Nullable String msg)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		// The mode is stored by enum name under "REPEAT_MODE" in the preferences file named
		// "com.belrelia.audiobook.SoundBoardActivity", which any code opening that name shares.
		SharedPreferences prefs = getSharedPreferences("com.belrelia.audiobook.SoundBoardActivity", MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// Menu choices pass null, so only the toolbar buttons show a toast.
		if (msg != null && msg.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg)
	{
		// Unlike repeat, shuffle is not written to preferences; it is set on the service and the
		// playlist.
		if (audioService != null)
		{
			audioService.setShuffleMode(shuffleMode);
		}

		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
		}

		if (toast == null)
		{
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}

		toast.setText(msg);
		toast.show();
	}

	boolean isPlaylistPlaying()
	{
		// True when the service holds this list, whether it plays, pauses or stops; a paused track
		// of this list still counts.
		final boolean retValue =
				audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist());

		return retValue;
	}

	/**
	 * Each tick shows or hides the current time view in turn and flips blinkOn; nothing happens
	 * before the view has been found.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				int visibility;

				if (blinkOn)
				{
					visibility = View.VISIBLE;
				}
				else
				{
					visibility = View.INVISIBLE;
				}

				currentTimeView.setVisibility(visibility);

				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Updates the seek bar and time text from the service and reposts itself every 1000 ms while
	 * the service plays; a stop, a missing service or a null seek bar ends the chain.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (progressBar != null)
				{
					int seekPos = audioService.getPosition();

					if (seekPos != -1)
					{
						progressBar.setProgress(seekPos);

						String strTime;

						strTime = TimeFormatter.formatTime(seekPos);

						if (currentTimeView == null)
						{
							currentTimeView = (TextView) findViewById(R.id.time_current);
						}

						if (currentTimeView != null)
						{
							currentTimeView.setText(strTime);
						}
					}
					else
					{
						// A position of -1 means none; the seek bar gets it as it is and the text
						// shows "0:00".
						progressBar.setProgress(seekPos);

						String strTime = "0:00";

						if (currentTimeView == null)
						{
							currentTimeView = (TextView) findViewById(R.id.time_current);
						}

						if (currentTimeView != null)
						{
							currentTimeView.setText(strTime);
						}
					}

					if (audioService.isPlaying())
					{
						progressBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
}
