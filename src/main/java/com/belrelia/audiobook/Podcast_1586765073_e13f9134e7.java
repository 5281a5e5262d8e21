/*
 * Drives the podcast episode list screen: it shows the playlist in a RecyclerView and controls
 * playback through a bound AudioService, and it tracks downloads through a bound
 * AudioCacheService. onCreate either builds the playlist from bundled resource arrays or asks the
 * playlist manager service to load or expand it. The answer comes back as a local broadcast to
 * PlaylistManagerReceiver, which swaps in the new playlist, reconciles it with the service and
 * refreshes the adapter. onStart binds both services and registers four receivers, and onStop
 * undoes all of this in turn. The fields playlist, audioService and audioCacheService are shared
 * by the service connections, the receivers, the context-menu handlers and the background
 * CacheSyncTask. A request to set a ringtone first gets the write-settings permission and then the
 * storage permission, and only then starts SetRingtoneService.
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
 * The list adapter calls back into this activity through the listener interfaces it implements:
 * openEpisode for a row tap and buildContextMenu for a long press. The row's position then travels
 * as the menu item id into onContextItemSelected.
 */
public class Podcast_1586765073_e13f9134e7 extends AndromoActivity implements View.OnClickListener, ContextListener.EpisodeClickListener, ContextListener.ContextMenuBuilder, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterLongClickListener {

	/**
	 * Ids for the old managed-dialog API. showDialog triggers onCreateDialog once and
	 * onPrepareDialog on every show, and removeDialog discards the instance so that the next show
	 * builds it again.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult. It differs
	 * from the permission request codes 1 to 3, which come back through
	 * onRequestPermissionsResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	// Permission request codes, one per ringtone type
	private static final int REQUEST_RINGTONE = 1;
	/**
	 * These values serve three purposes at once: as pendingRequestType, as the request code handed
	 * to ActivityCompat.requestPermissions, and as the case labels in onRequestPermissionsResult.
	 * Changing one means changing all three.
	 */
	private static final int REQUEST_NOTIFICATION = 2;
	private static final int REQUEST_ALARM = 3;

	// Context menu groups
	private static final int GROUP_MAKE_RINGTONE = 1;
	/**
	 * Each context-menu entry uses one of these as its group id to select the action, while its
	 * item id carries the list position. onContextItemSelected switches on the group.
	 */
	private static final int GROUP_MAKE_NOTIFICATION = 2;
	private static final int GROUP_MAKE_ALARM = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_INFO = 6;
	private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int GROUP_DOWNLOAD = 12;
	private static final int GROUP_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_STREAM = 14;
	private static final int GROUP_PLAY = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_REWIND = 18;
	private static final int GROUP_DELETE = 19;

	/**
	 * Written both to audioService.playerType and to the PLAYER_TYPE intent extra, so that the
	 * service treats requests from this screen as playlist playback.
	 */
	private static final int PLAYER_TYPE_PLAYLIST = 2;

	/**
	 * Static, so one checker serves every instance of this activity. It is consulted by
	 * isParentReachable.
	 */
	static private AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();

	int accentColor = -1;
	private int toolbarColor;

	/**
	 * Gates the Download and Download-and-play entries that buildContextMenu offers for remote
	 * tracks that are not yet cached.
	 */
	private static boolean offlineDownloadEnabled = true;

	// State
	volatile String lastBadHtml;
	/**
	 * The track-info dialog is filled from these fields rather than from the item, so
	 * onSaveInstanceState and onCreate can carry the dialog's contents across re-creation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * These flags gate the matching context-menu actions. When a flag is false,
	 * onContextItemSelected drops that group without doing anything.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotificationSound = false;
	private boolean canSetAlarmSound = false;
	private boolean shareEnabled = false;
	private boolean showShareAction = false;
	private boolean blinkVisible = false;
	/**
	 * Holds a ringtone request across the permission dialog or the settings screen round trip. A
	 * value of -1 in either field means nothing is pending, and every outcome path resets both to
	 * -1.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Set when a refresh spinner is asked for before the options menu exists. onCreateOptionsMenu
	 * replays it, and it is saved across re-creation.
	 */
	private boolean progressStarted;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item is kept. It follows
	 * playlistExpandable when the playlist comes from the manager service.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	/**
	 * When set, the first track starts once both the playlist and the service are available.
	 * refreshAdapter or onServiceConnected clears it after acting on it.
	 */
	private boolean pendingRefresh;
	/**
	 * Built on the thread that constructs the activity, which is the main thread, so the runnables
	 * posted to it can touch dialogs and views.
	 */
	private final Handler mainHandler = new Handler();
	private View trackInfoView;
	private String statusText;
	private Playlist playlist;
	private Toast toast = null;
	private int displayRotation = -1;
	/**
	 * The track index to play once the playlist and the service are both ready, taken from the
	 * launch intent. It is consumed by whichever of onServiceConnected and refreshAdapter gets
	 * there first, and then reset to -1.
	 */
	private int autoPlayTrackIndex = -1;
	private int initialSeekValue = -536870913;
	private int initialDurationValue = -536870913;
	private PlayerType playerMode = PlayerType.STREAM;

	AudioItem gettingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * A new task is created on each sync trigger and this field keeps the latest one. onStop
	 * cancels only that one.
	 */
	private CacheSyncTask cacheSyncTask;
	private CacheSnapshot metadataTask;
	private boolean retainedConfiguration;
	private MenuItem refreshMenuItem;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	public Podcast_1586765073_e13f9134e7() {
	}

	/**
	 * serviceBindRequested blocks a second bindService while a bind is still in flight.
	 * serviceBound turns true only in onServiceConnected, and onStop resets both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private AudioService audioService;
	/**
	 * Runs on the main thread once bindService succeeds, and reconciles the screen's playlist with
	 * whatever the service already holds.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder serviceToken) {
			// Get a reference to the audioService
			ServiceBinder binder = (ServiceBinder) serviceToken;
			// The service hands out itself through a reference held in the binder. The null check
			// on audioService below guards the case where that yields nothing.
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// There are three cases. When the service is empty it takes our playlist. When it
				// holds the same playlist we adopt the service's copy, so that the current index
				// and playback state match what is playing. When it holds a different playlist it
				// is left alone.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// Give the service our playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_PLAYLIST;
					audioService.setCacheEnabled(true);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					// Use the service's copy of the same playlist
					playlist = servicePlaylist;
					audioService.playerType = PLAYER_TYPE_PLAYLIST;
					audioService.setCacheEnabled(true);
					// The adapter can still be absent if the playlist has not been loaded yet,
					// since refreshAdapter creates it.
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
					// Clamps a negative duration to 0 so that the seek bar never receives a
					// negative max.
					if (seekBar != null)
						seekBar.setMax(Math.max(audioService.getDuration(), 0));
				}

				// Now that the service state is known, the sync task can mark the current row as
				// PLAYING, STREAMING or PAUSED.
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null)
					cacheSyncTask.execute();

				// An explicit auto-play index takes priority over pendingRefresh. Both are cleared
				// so that a later refreshAdapter does not start playback a second time.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					pendingRefresh = false;
				} else if (pendingRefresh) {
					// Start the first track
					playTrack(0);
					pendingRefresh = false;
				}
			}

			// Rebuilds the menu so that onPrepareOptionsMenu can re-evaluate whether "go to
			// current track" should be visible now that the service is known.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag changes here. audioService keeps its last reference until onDestroy
			// clears it.
			serviceBound = false;
		}
	};

	private boolean cacheServiceBound;
	private boolean cacheServiceStarted;
	private AudioCacheService audioCacheService;
	/**
	 * Once the cache service is bound, it becomes the source of the download and progress status
	 * for every row.
	 */
	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder serviceToken) {
			// Get a reference to the audioCacheService
			ServiceBinder binder = (ServiceBinder) serviceToken;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;

			// The shared cache file is merged in and removed first, and only then is this screen's
			// own cache file selected. onStart repeats the same pair when the service is already
			// bound.
			audioCacheService.mergeAndDelete("audio_cache.dat");
			audioCacheService.selectCache("Podcast_1586765073_e13f9134e7_cache.dat");

			// Caching is turned on in the player only when it is playing this screen's playlist,
			// so other screens' playback is not affected.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
				audioService.setCacheEnabled(true);

			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(audioCacheService);
			}

			// A fresh sync is needed because the cache entries now available may disagree with the
			// files on disk or with the player state.
			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null)
				cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// Dropping the adapter's cache reference stops rows from reading status out of a
			// service that is no longer bound.
			metadataTask = null;

			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache((CacheSnapshot)null);
			}
		}
	};

	private LocalBroadcastManager localBroadcastManager;

	private TextView currentTimeView;
	private SeekBar seekBar;
	private TextView trackTitleView;
	/**
	 * Each tick flips the visibility of the elapsed-time label, which makes it blink. blinkVisible
	 * records which state the next tick will apply.
	 */
	private BlinkTimer blinkUpdater = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Refreshes the seek bar and the elapsed-time label from the service. It reschedules itself
	 * every 1000 ms only while the service reports playing, so the loop ends by itself once
	 * playback stops or pauses.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the service has none to report. The label then shows
					// 0:00 instead of formatting -1.
					if (position != -1) {
						seekBar.setProgress(position);
						if (currentTimeView == null)
							currentTimeView = (TextView)findViewById(R.id.time_current);
						if (currentTimeView != null)
							currentTimeView.setText(TimeFormatter.formatTime(position));
					}
					else {
						seekBar.setProgress(position);
						if (currentTimeView == null)
							currentTimeView = (TextView)findViewById(R.id.time_current);
						if (currentTimeView != null)
							currentTimeView.setText("0:00");
					}

					if (audioService.isPlaying())
					{
						// Set timer for one second
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * The caller supplies a unique requestCode, taken from IdGenerator.next(). With flags 0, a
	 * PendingIntent that matches an existing one in action, component and request code would reuse
	 * the old extras, so the unique code keeps each track's index and title separate.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode) {
		Intent intent = createPlayIntent(context, playlist, trackIndex, trackTitle);
		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	/**
	 * Builds a PLAY request for AudioService. It carries the track index, the player type, the
	 * playlist id, the manager's action prefix and, when non-empty, the title. It also nests a
	 * PendingIntent that can reload this playlist from its JSON file.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle) {
		Intent intent = new Intent("com.belrelia.audiobook.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST);
		if (playlist != null)
			intent.putExtra("com.belrelia.audiobook.extra.PLAYLIST_ID", playlist.id);
		intent.putExtra("com.belrelia.audiobook.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1586765073_e13f9134e7_PlaylistManager.getActionPrefix());

		if (trackTitle != null && !trackTitle.isEmpty())
			intent.putExtra("com.belrelia.audiobook.extra.TITLE", trackTitle);

		// The nested load intent points the manager service at the same JSON file that
		// loadPlaylist and savePlaylist use.
		Intent loadIntent = Podcast_1586765073_e13f9134e7_PlaylistManager.newLoadIntent(context, "Podcast_1586765073_e13f9134e7_playlist.json");
		PendingIntent loadPendingIntent = PendingIntent.getService(context, IdGenerator.next(), loadIntent, 0);
		intent.putExtra("com.belrelia.audiobook.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

		return intent;
	}

	/**
	 * Produces the share text for one item. For example, a title "Intro" with album "Season 2" and
	 * no artist or date gives "Intro (Season 2) " followed by the item's uri, which is then placed
	 * into the listening_to string. An untitled item contributes only its uri, and a null item
	 * contributes an empty argument.
	 */
	private String buildTrackLabel(AudioItem audioItem) {
		String pleaseListenText = "";

		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0)
			{
				// Try to create a string that looks like this: Amazing Song (Amazing Artist, Amazing Album, 2005)

				boolean hasArtist = audioItem.artist != null && audioItem.artist.length() > 0;
				boolean hasAlbum = audioItem.album != null && audioItem.album.length() > 0;
				boolean hasDate = audioItem.date != null && audioItem.date.length() > 0;

				// The parentheses are added only when at least one of artist, album and date is
				// present. Inside them, the parts are joined with ", " in the order artist, album,
				// date.
				if (hasArtist || hasAlbum || hasDate)
				{
					title += " (";

					if (hasArtist)
					{
						title += audioItem.artist;

						if (hasAlbum)
							title += ", " + audioItem.album;

						if (hasDate) {
							Date date = DateParser.parse(audioItem.date);
							title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					}
					else if (hasAlbum)
					{
						title += audioItem.album;

						if (hasDate) {
							Date date = DateParser.parse(audioItem.date);
							title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					}
					else if (hasDate)
					{
						Date date = DateParser.parse(audioItem.date);
						title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
					}

					title += ")";
				}
				if (title.length() > 0)
					pleaseListenText = title + " ";

				pleaseListenText += audioItem.uri;
			} else {
				// Without a title the uri alone is used. It is used only if it is non-empty, so an
				// item with neither leaves the argument empty.
				String name = audioItem.uri;
				if (name != null && name.length() > 0)
					pleaseListenText = audioItem.uri;
			}
		}

		return getString(R.string.listening_to, pleaseListenText);
	}

	/**
	 * Records the request first, so that the permission callback can find it. If storage write is
	 * already granted, the ringtone is set at once and the pending state cleared. Otherwise it
	 * either shows a rationale dialog whose OK button asks again, or asks directly, using
	 * requestType as the request code so that onRequestPermissionsResult can route the answer.
	 */
	private void checkStoragePermissionAndSet(int requestType, int trackIndex) {
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;

		// Check if we have write permission
		int writePermission = ContextCompat.checkSelfPermission(Podcast_1586765073_e13f9134e7.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (writePermission != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								// Uses the pendingRequestType field, which still holds this
								// request's type unless another request replaced it while the
								// dialog was open.
								ActivityCompat.requestPermissions(Podcast_1586765073_e13f9134e7.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestType);
								break;
							case Dialog.BUTTON_NEGATIVE:
							default:
								// Declining, the negative button or any other button abandons the
								// request. Both pending fields are reset to -1 so that a later
								// result cannot act on them.
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestType);
			}
		} else {
			// We have permission to save the file
			switch (requestType) {
				// Maps each request code onto its RingtoneManager type. A code outside the three
				// matches no case and simply clears the pending state.
				case REQUEST_RINGTONE:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_NOTIFICATION:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_ALARM:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing the age limit for
	 * the manager to apply. The outcome arrives in PlaylistManagerReceiver as PLAYLIST_LOADED, or
	 * as PLAYLIST_NOT_LOADED, which triggers an expand.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		// Load playlist
		Intent intent = new Intent("com.belrelia.audiobook.Podcast_1586765073_e13f9134e7.PlaylistManager.action.LOAD", null, this, Podcast_1586765073_e13f9134e7_PlaylistManager.class);
		intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", "Podcast_1586765073_e13f9134e7_playlist.json");
		intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	void clearTrackInfoTask() {
		trackInfoTask = null;
	}

	void clearTrackInfoItem() {
		gettingTrackInfoItem = null;
	}

	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/**
	 * Clears the lookup task and item straight away, so that the progress dialog's cancel listener
	 * finds no task to cancel. The dialog work itself is posted to mainHandler, so it runs on the
	 * handler's thread whichever thread calls this.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		clearTrackInfoTask();
		clearTrackInfoItem();

		final Podcast_1586765073_e13f9134e7 activity = this;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					// To get the interface to refresh, we have to dismiss and then re-show the dialog
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);

					// Detailed stream statistics are shown only when real metadata came back.
					// TrackInfo2.empty() is what onPrepareDialog passes when it skips the remote
					// lookup, and in that case only the item title is shown.
					if (info != null && info != TrackInfo2.empty()) {
						String nl = System.getProperty("line.separator");

						String title = item.title;
						if (info.getSongTitle().length() > 0) {
							title = title + nl + nl + info.getSongTitle();
						}
						trackInfoTitle = title;

						// A non-zero status means online, and zero means offline.
						String onlineStatus = activity.getString(info.status != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline);
						String currentListeners = activity.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						String peakListeners = activity.getString(R.string.metadata_peak_listeners, info.peakListeners);
						String maxListeners = activity.getString(R.string.metadata_max_listeners, info.maxListeners);
						String bitRate = activity.getString(R.string.metadata_bitrate, info.bitrate);

						// The status, listener counts and bitrate are joined with the platform
						// line separator into one block for the dialog's stream section.
						trackInfoShoutcast =
								onlineStatus + nl +
										currentListeners + nl +
										peakListeners + nl +
										maxListeners + nl +
										bitRate;
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// These are blanked so that onPrepareDialog hides the artist, album and year
					// sections for this kind of lookup.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					resetTrackInfoScroll();

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					hasChangedHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument.
	 * Dismissing with back or by touching outside goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	/**
	 * Returns true when currentUrl is non-null and differs from lastBadHtml. For example, with
	 * lastBadHtml null and a url of "x", it returns true. A null url always yields false.
	 */
	private boolean hasChangedHtml(String currentUrl) {
		String badHtml = lastBadHtml;
		if (currentUrl != null && !currentUrl.equals(badHtml)) {
			return true;
		}
		return false;
	}

	/**
	 * True only if the cache service is bound, the name is non-empty and the file at the cache's
	 * path exists on disk.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Stores the request and, after confirmation, opens the system screen where the user can let
	 * this package modify system settings. The return lands in onActivityResult under
	 * REQUEST_WRITE_SETTINGS, which continues with the storage check.
	 */
	private void requestWriteSettingsPermission(int requestType, int trackIndex) {
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case Dialog.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:" + "com.belrelia.audiobook"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					case Dialog.BUTTON_NEGATIVE:
					default:
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * This hands a freshly loaded playlist to the service. If the service was playing an
	 * equivalent playlist, the same track stays selected and its playback state carries over,
	 * and the seek bar is set to its track's length.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService == null || newPlaylist == null)
			return;

		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			// When the service already holds an equal playlist, no remapping is needed. Otherwise
			// the new playlist must be the same list, or it is not handed over at all.
			if (!servicePlaylist.isEqualTo(playlist)) {
				// Returning here leaves the service playing its own, unrelated playlist untouched.
				if (!servicePlaylist.isSamePlaylist(newPlaylist))
					return;

				// Keep the track that the service is playing selected
				int currentTrackIndex = servicePlaylist.getCurrentIndex();
				// The service's index is trusted only if it still points at the item actually
				// playing. If not, that item is searched for in the new playlist, first by
				// identity and then by uri, and -1 results if neither search finds it.
				if (currentTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						currentTrackIndex = newPlaylist.indexOf(currentItem);
						if (currentTrackIndex == -1)
							currentTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
					} else
						currentTrackIndex = -1;
				}

				// Select the item
				if (newPlaylist.isValidIndex(currentTrackIndex))
					newPlaylist.setCurrentIndex(currentTrackIndex);
			}
			// The playback state is copied even when no remapping was needed, so that
			// buildContextMenu's reading of playlist.state matches the player.
			newPlaylist.state = audioService.getState();
			if (seekBar != null)
				seekBar.setMax(Math.max(audioService.getDuration(), 0));
		}
		// This runs whenever the service was present, including when it held no playlist at all.
		// In that case no state or seek-bar update happens first.
		audioService.setPlaylist(newPlaylist);
		audioService.playerType = PLAYER_TYPE_PLAYLIST;
	}

	/**
	 * statusText is kept so that onSaveInstanceState can restore the label. The view is looked up
	 * lazily because onStop and playTrack drop the cached reference.
	 */
	private void setTrackTitle(String text) {
		statusText = text;

		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * Moves the playlist cursor to trackIndex even if playback cannot start. It returns early when
	 * there is no adapter item or no service. Otherwise it reinstalls the playlist in the service,
	 * sends a PLAY intent and binds if not yet bound.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (item == null || audioService == null)
			return;

		// The playlist is reinstalled on every play, so the service plays this screen's list even
		// when it last played another one.
		audioService.setPlaylist(playlist);
		audioService.playerType = PLAYER_TYPE_PLAYLIST;
		audioService.setCacheEnabled(true);

		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", trackIndex);
		// A stored progress of 0 or more becomes a SEEK_TO extra, so the episode resumes where it
		// was left. A negative value adds no extra.
		if (audioCacheService != null) {
			String uriString = item.uri;
			int seekPosition = audioCacheService.getProgress(uriString);
			if (seekPosition >= 0) {
				intent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", seekPosition);
			}
		}
		// startService is used as well as binding, so the service keeps running after onStop
		// unbinds it.
		startService(intent);

		// Forces the next setTrackTitle to look the view up again.
		trackTitleView = null;

		// This covers a play request made before the bind from onStart has completed or after the
		// bind was dropped.
		if (!serviceBound) {
			serviceBindRequested = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Each precondition below shows a toast and returns: storage must be mounted, a playlist must
	 * exist, the index must be valid, the item must not be a live stream, and for TYPE_RINGTONE
	 * the device must have telephony. Only then is the work handed to SetRingtoneService, whose
	 * result broadcasts reach SetRingtoneReceiver.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(Podcast_1586765073_e13f9134e7.this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		// Get the Playlist
		if (playlist == null) {
			Toast.makeText(Podcast_1586765073_e13f9134e7.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		// Get the selected item
		AudioItem item = null;
		if (playlist.isValidIndex(trackIndex))
			item = playlist.getItem(trackIndex);
		if (item == null) {
			Toast.makeText(Podcast_1586765073_e13f9134e7.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		// Check if it is a live stream (streams can't be set as ringtones)
		if (item.type.isLiveStream()) {
			Toast.makeText(Podcast_1586765073_e13f9134e7.this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		// The telephony check applies only to the phone ringtone. Notification and alarm sounds
		// pass on any device.
		if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(Podcast_1586765073_e13f9134e7.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		// Set the Ringtone in a background service
		Intent intent = new Intent(this, SetRingtoneService.class);
		// The service receives the item together with the playlist's folder, so it can resolve the
		// file's location.
		intent.putExtra("com.belrelia.audiobook.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.belrelia.audiobook.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.belrelia.audiobook.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	private String getTypeName(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			// Callers pass only the three RingtoneManager type constants, and any other value
			// throws here.
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	/**
	 * Yields "podcast_event".
	 */
	private static String getEventPrefix() {
		return ("Podcast".toLowerCase() + "_event");
	}

	/**
	 * Registered in onStart for the two SetRingtoneService actions. Neither branch does anything
	 * with the result.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Check if the intent is an indication of successfully setting the ringtone that was broadcast by SetRingtoneService.
			String action = intent.getAction();
			if ("com.belrelia.audiobook.SetRingtoneService.RINGTONE_SET".equals(action)) { // ignore for now
			}
			else if ("com.belrelia.audiobook.SetRingtoneService.ERROR".equals(action)) { // ignore for now
			}
		}
	}

	/**
	 * Publishes an empty playlist shell, carrying the name, shuffle, repeat and detail-screen
	 * settings, as the manager's current playlist. It then sends an EXPAND request naming the
	 * resource arrays to fill it from, and asks that the result be saved to the JSON file. The
	 * spinner shown here is hidden on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		// Expand playlist
		Intent intent = new Intent("com.belrelia.audiobook.Podcast_1586765073_e13f9134e7.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1586765073_e13f9134e7_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Podcast_1586765073_e13f9134e7/podcast_playlist_48";
		builder.source = Playlist.PlaylistSource.MANUAL;
		// Shuffle is carried over from the existing playlist or the service, while repeat is reset
		// to OFF, matching what PlaylistManagerReceiver applies after loading.
		builder.shuffleMode = resolveShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.detailActivityClassName = "com.belrelia.audiobook.Podcast_1586765073_e13f9134e7_Episode";
		Playlist result = builder.build();
		Podcast_1586765073_e13f9134e7_PlaylistManager.setCurrentPlaylist(result);

		// Resource ids, not contents, travel in the intent. The manager service reads the four
		// arrays itself.
		intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1586765073_e13f9134e7_track_files);
		intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1586765073_e13f9134e7_track_titles);
		intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1586765073_e13f9134e7_track_descriptions);
		intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1586765073_e13f9134e7_track_types);
		intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", "Podcast_1586765073_e13f9134e7_playlist.json");
		intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use, and afterwards only swaps in the current playlist and
	 * cache. It then restores the saved scroll row and honours any pending auto-play or
	 * first-track start.
	 */
	private void refreshAdapter() {
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast_1586765073_e13f9134e7));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null)
					adapter.setCache(audioCacheService);
			}
		}

		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				// Play the requested track unless it is already playing
				boolean isNewPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
				// Playback starts only if the service is stopped, or paused on a different
				// playlist. For example, a service paused on this same playlist keeps its place
				// instead of jumping to the requested track.
				if (audioService.isStopped() || (audioService.isPaused() && isNewPlaylist)) {
					playTrack(autoPlayTrackIndex);
				}
				// Both markers are cleared even when playback was not started, so the request is
				// not retried on a later refresh.
				autoPlayTrackIndex = -1;
				pendingRefresh = false;
			}
			else if (pendingRefresh) {
				// Start the first track if nothing was playing
				boolean isNewPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && isNewPlaylist)) {
					playTrack(0);
				}
				pendingRefresh = false;
			}
		}
	}

	/**
	 * The precedence is the screen's playlist first, then the service's mode, then SEQUENTIAL when
	 * neither exists.
	 */
	private Playlist.ShuffleMode resolveShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else {
				if (audioService != null)
					shuffleMode = audioService.getShuffleMode();
				else
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * getPreferences is private to this activity class. The missing key defaults to row 0.
	 */
	private void restoreScrollPosition() {
		int listIndex;

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	private void savePlaybackState() {
		if (layoutManager == null)
			return;

		// Returns -1 when no row is fully on screen, for example with an empty list. That case is
		// stored as row 0.
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == -1)
			index = 0;

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor edit = preferences.edit();
			if (edit != null) {
				edit.putInt("listIndex", index);
				if (playlist != null) {
					// playerState and currentTrack are written only when a playlist exists. The
					// listIndex is written regardless.
					edit.putString("playerState", playlist.state.name());
					edit.putInt("currentTrack", playlist.getCurrentIndex());
				}
				// commit writes synchronously, so the values are on disk before onPause returns.
				edit.commit();
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before API 23 the write-settings permission is granted at install, so it counts as granted.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Only PHONE_TYPE_NONE counts as lacking telephony. A missing TelephonyManager is treated
		// as having it.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * If the menu item exists, its action view is expanded now. Otherwise progressStarted
	 * remembers the request until onCreateOptionsMenu calls this again, which then clears the
	 * flag.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressStarted = false;
		} else {
			// Start the progress once the menu item exists
			progressStarted = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		progressStarted = false;
	}

	/**
	 * The playlist is published through the manager's static current-playlist slot before the SAVE
	 * request names the JSON file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.belrelia.audiobook.Podcast_1586765073_e13f9134e7.PlaylistManager.action.SAVE", null, this, Podcast_1586765073_e13f9134e7_PlaylistManager.class);
		intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", "Podcast_1586765073_e13f9134e7_playlist.json");
		Podcast_1586765073_e13f9134e7_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1586765073_e13f9134e7_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Reads the list of parent activity class names from a resource array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Checks with the shared static checker, under the "material" key, whether the parent
		// activity can be reached.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Back from the settings screen, the permission is checked again. If it was granted and a
	 * request is pending, the flow continues to the storage-permission step; otherwise the pending
	 * request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingRequestType != -1 && pendingTrackIndex != -1)
						checkStoragePermissionAndSet(pendingRequestType, pendingTrackIndex);

				} else {
					pendingRequestType = -1;
					pendingTrackIndex = -1;
				}
				break;

		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the player's buttons. Play always goes through the service. Prev and next go to the
	 * service only while it plays this playlist; otherwise they just move the local cursor and
	 * redraw the rows. Shuffle toggles between the two modes, and repeat cycles through three.
	 */
	@Override
	public void onClick(View view) {
		if (view == null)
			return;

		int id = view.getId();

		// Play reinstalls the playlist in the service and starts its current index, or 0 when
		// there is no playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = PLAYER_TYPE_PLAYLIST;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST);
				startService(intent);
				getEventPrefix();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev) {
			// When another playlist is playing, prev and next change only which row is selected
			// here and leave the service alone.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else {
				Toast.makeText(Podcast_1586765073_e13f9134e7.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else {
				Toast.makeText(Podcast_1586765073_e13f9134e7.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// resolveShuffleMode reads the playlist's mode first. Anything other than SEQUENTIAL,
			// such as SHUFFLE, switches back to SEQUENTIAL.
			Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(newShuffleMode, getString(R.string.audio_shuffle_is_on));
			} else {
				Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(newShuffleMode, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Each tap advances one step: OFF becomes ONE_TRACK, ONE_TRACK becomes ALL_TRACKS, and
			// ALL_TRACKS becomes OFF. With no playlist the cycle starts from OFF.
			Playlist.RepeatMode playlistRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (playlistRepeatMode) {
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

	/**
	 * Returns true for any item carrying a position, even when the chosen action ends up doing
	 * nothing, for example because a capability flag is off. Groups this screen does not know go
	 * to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		boolean ret = false;

		// Menu items store the track position as their item id, which buildContextMenu
		// sets. An id of -1 means the item belongs to some other menu.
		final int itemIndex = item.getItemId();
		if (itemIndex != -1) {
			ret = true;

			switch (item.getGroupId()) {
				// Track info only records the item and shows the progress dialog. onPrepareDialog
				// for DIALOG_TRACK_INFO_PROGRESS starts the actual lookup.
				case GROUP_INFO:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
							gettingTrackInfoItem = audioItem;
							showDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
					break;
				case GROUP_MAKE_RINGTONE:
					if (canSetRingtone) {
						// Two permissions are needed in order: write-settings first, through the
						// settings screen, and then storage, through checkStoragePermissionAndSet.
						if (canWriteSettings()) {
							checkStoragePermissionAndSet(REQUEST_RINGTONE, itemIndex);
						} else {
							requestWriteSettingsPermission(REQUEST_RINGTONE, itemIndex);
						}
					}
					break;
				case GROUP_MAKE_NOTIFICATION:
					if (canSetNotificationSound) {
						if (canWriteSettings()) {
							checkStoragePermissionAndSet(REQUEST_NOTIFICATION, itemIndex);
						} else {
							requestWriteSettingsPermission(REQUEST_NOTIFICATION, itemIndex);
						}
					}
					break;
				case GROUP_MAKE_ALARM:
					if (canSetAlarmSound) {
						if (canWriteSettings()) {
							checkStoragePermissionAndSet(REQUEST_ALARM, itemIndex);
						} else {
							requestWriteSettingsPermission(REQUEST_ALARM, itemIndex);
						}
					}
					break;
				// The share text comes from buildTrackLabel, with the app name as a fallback when
				// the label is empty.
				case GROUP_SHARE: {
					if (shareEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(itemIndex);
							if (audioItem != null) {
								String pleaseListenText = buildTrackLabel(audioItem);
								if (pleaseListenText.length() == 0)
									pleaseListenText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, pleaseListenText);
							} else {
								Toast.makeText(Podcast_1586765073_e13f9134e7.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(Podcast_1586765073_e13f9134e7.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null)
							startActivity(shareIntent);
					}
					break;
				}
				// Download-and-play applies only to remote items that are not live streams. The
				// PendingIntent passed along will start playback of this track once the download
				// finishes.
				case GROUP_DOWNLOAD_AND_PLAY: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
							// A fresh request code per request keeps PendingIntents for different
							// tracks from being merged.
							int requestCode = IdGenerator.next();
							PendingIntent playIntent = createPlayPendingIntent(this, playlist, itemIndex, audioItem.title, requestCode);
							if (playIntent != null) {
								// If the cache service is bound it is called directly. Otherwise
								// the same request is sent as a DOWNLOAD intent, with the autoplay
								// flag and the play intent as extras.
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri, false, true, playIntent);
								} else {
									Intent intent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", true);
									intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY_INTENT", playIntent);
									startService(intent);
								}

								getEventPrefix();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(Podcast_1586765073_e13f9134e7.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
				// Same as download-and-play but with no autoplay, so the file is only cached.
				case GROUP_DOWNLOAD: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false);
							} else {
								Intent intent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				}
				// Cancelling needs the bound cache service. There is no intent fallback here,
				// unlike download and delete.
				case GROUP_CANCEL_DOWNLOAD:
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				// Delete falls back to a DELETE intent when the cache service is not bound. The
				// DELETED broadcast then triggers the toast in AudioCacheServiceReceiver.
				case GROUP_DELETE:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCache(audioItem.uri);
							} else {
								Intent intent = new Intent("com.belrelia.audiobook.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				case GROUP_PAUSE: {
					// Pause and stop act only on the row that is the current track of the playlist
					// the service is playing. For any other row they do nothing.
					boolean canControlThisTrack = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
					if (canControlThisTrack) {
						audioService.playerType = PLAYER_TYPE_PLAYLIST;
						audioService.setCacheEnabled(true);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;
				}
				case GROUP_STOP: {
					boolean canControlThisTrack = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
					if (canControlThisTrack) {
						audioService.playerType = PLAYER_TYPE_PLAYLIST;
						audioService.setCacheEnabled(true);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;
				}
				// Rewinding the track being played seeks the player to 0 and also resets its
				// stored progress. For any other row, only the stored progress is reset, which
				// needs the cache service.
				case GROUP_REWIND: {
					if (audioService != null && playlist != null) {
						boolean canControlThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
						boolean canRewindThisTrack = false;
						if (canControlThisTrack) {
							audioService.playerType = PLAYER_TYPE_PLAYLIST;
							audioService.setCacheEnabled(true);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
							}
							canRewindThisTrack = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
							canRewindThisTrack = true;
						}

						// The rows are redrawn only when something was actually reset, so that
						// progress indicators update.
						if (canRewindThisTrack) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				}
				// Play and stream take the same path. Whether the track streams or plays from
				// cache is left to the service.
				case GROUP_PLAY:
					playTrack(itemIndex);
					getEventPrefix();
					getActivityTitleForAnalytics();
					break;

				case GROUP_STREAM:
					playTrack(itemIndex);
					getEventPrefix();
					getActivityTitleForAnalytics();
					break;

				default:
					ret = super.onContextItemSelected(item);
					break;
			}
		}
		else {
			// This is another menu, such as that for fragments
			ret = super.onContextItemSelected(item);
		}

		return ret;
	}

	/**
	 * The order matters here: views and the layout manager first, then the saved fields, then the
	 * launch intent, and then the playlist source. refreshAdapter, called at the end of the
	 * resource path, needs recyclerView and layoutManager to exist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get the LocalBroadcastManager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the toolbar
		setToolbarTitle(R.string.Podcast_1586765073_e13f9134e7_activity_title);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true); // contents do not change the layout size of the RecyclerView

		// Set layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the accent colour as not yet resolved.
		if (accentColor == -1)
			accentColor = AppUtils.getAccentColor(this);

		// Restore state variables
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			// These keys must match those written in onSaveInstanceState, including the
			// "LastBad7Html" spelling.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A saved lookup item means a track-info lookup was in progress, so the state counts
			// as restoring track info even if the dialog itself was not showing.
			gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null)
				restoringTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		// Handle the intent
		Intent intent = getIntent();
		// Auto-play is read only on a fresh launch. After re-creation the saved state is present,
		// so a rotation does not start the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Initialize variables
		pendingRefresh = false;

		// If the manager is already loading or expanding, no second request is sent. The pending
		// one will answer through PlaylistManagerReceiver, and the spinner is shown only for an
		// expand.
		if (Podcast_1586765073_e13f9134e7_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				// If we aren't restoring the activity from a saved state, check if the playlist can be expanded
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1586765073_e13f9134e7_track_types, R.array.Podcast_1586765073_e13f9134e7_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Podcast_1586765073_e13f9134e7_PlaylistManager.isExpanding(this)) {
				// The PlaylistManagerService is expanding the playlist
				showRefreshAction();
			}
		} else {
			// An expandable playlist is loaded from the saved JSON through the manager. Otherwise
			// it is built synchronously from the bundled resource arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1586765073_e13f9134e7_track_types, R.array.Podcast_1586765073_e13f9134e7_track_files);
			if (playlistExpandable) {
				// We can expand the playlist, so show the Refresh action
				needRefreshAction = true;
				// The age limit is 24 × 60 × 60 × 1000 = 86,400,000 ms, that is one day. It drops
				// to 0 while track info is being restored.
				long maxAgeMillis = 24 * 60 * 60 * 1000;
				if (showingTrackInfo || restoringTrackInfo)
					maxAgeMillis = 0;
				loadPlaylist(maxAgeMillis);
			} else {
				// Build the playlist from the bundled resources
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Podcast_1586765073_e13f9134e7/podcast_playlist_48";
				// fromResources returns the builder to use, which is why the result is reassigned
				// before further fields are set.
				builder = builder.fromResources(this, R.array.Podcast_1586765073_e13f9134e7_track_files, R.array.Podcast_1586765073_e13f9134e7_track_titles, R.array.Podcast_1586765073_e13f9134e7_track_descriptions, R.array.Podcast_1586765073_e13f9134e7_track_types);
				builder.source = Playlist.PlaylistSource.MANUAL;
				builder.shuffleMode = resolveShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.detailActivityClassName = "com.belrelia.audiobook.Podcast_1586765073_e13f9134e7_Episode";
				playlist = builder.build();

				refreshAdapter();
			}
		}

		// The volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load the ad
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		// Loads the ad into the content ad container. onDelayedAdLoad repeats the request.
		AdLoader.loadAd(this, layout);

		// Get the screen rotation from the default display
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// The rotation is read once, at creation, from the default display.
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO: {
				// The inflated view is kept in trackInfoView so that onPrepareDialog can fill it
				// and onSaveInstanceState can read its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				return new android.support.v7.app.AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// Closing the dialog by OK or by cancel clears showingTrackInfo,
								// so that re-creation does not reopen it.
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
			case DIALOG_TRACK_INFO_PROGRESS: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling aborts the lookup only if one is running. removeDialog makes the next
				// lookup build a fresh progress dialog.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancel getting the track info
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				});
				return dialog;
			}
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// The share item becomes an always-visible action when showShareAction is set. Otherwise
		// it is removed.
		if (showShareAction) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// The refresh item is kept only for manager-backed playlists. A spinner requested earlier
		// is started now that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStarted)
				showRefreshAction();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Calls the superclass variant that also receives the inflater.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		// Important: Call the base class so it can load the inactive ad view
		super.onDelayedAdLoad();

		// Make a request for the ad
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, layout);
	}

	/**
	 * The task is cancelled and references dropped here. Unbinding and receiver removal already
	 * happened in onStop.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Any case that sets intent gets it started and counts as handled. Items left unhandled fall
	 * through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;

		Intent intent = null;
		switch (item.getItemId()) {

			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				break;

			case R.id.goto_current_track:
				// "Go to current track" needs the service to be playing this playlist and to have
				// a current index. Otherwise a toast explains that there is none.
				boolean isPlaying = playlist != null && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
				int track = isPlaying ? playlist.getCurrentIndex() : 0;
				if (!isPlaying || track == -1)
					Toast.makeText(Podcast_1586765073_e13f9134e7.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				else {
					intent = new Intent(this, Podcast_1586765073_e13f9134e7_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", track);
					Podcast_1586765073_e13f9134e7_PlaylistManager.setCurrentPlaylist(playlist);
				}
				ret = true;
				break;

			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				ret = true;
				break;
			}

			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				ret = true;
				break;
			}

			// The repeat menu items pass a null message, so setRepeatMode shows no toast for them.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					ret = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					ret = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					ret = true;
				}
				break;

			// While the service is active, the share text is built from its now-playing text plus
			// the current item's uri. The now-playing text is skipped when it equals the no_track
			// string. Otherwise the share text is the current playlist item's label, and if it is
			// still empty it falls back to the app name.
			case R.id.share:
				Intent shareIntent = null;

				String pleaseListenText = "";
				if (audioService != null && audioService.isActive()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						pleaseListenText = getString(R.string.listening_to, trackTitle);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (pleaseListenText.length() > 0)
							pleaseListenText += " ";
						pleaseListenText += audioItem.uri;
					}
				}
				else if (playlist != null) {
					// A current index of -1 leaves the text empty, so the app-name fallback
					// applies.
					int trackIndex = playlist.getCurrentIndex();
					if (trackIndex != -1) {
						AudioItem audioItem = playlist.getCurrentItem();
						pleaseListenText = buildTrackLabel(audioItem);
					}
				}

				if (pleaseListenText.length() == 0)
					pleaseListenText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));

				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, pleaseListenText);
				startActivity(shareIntent);
				ret = true;
				break;

			case R.id.refresh:
				// The scroll row is saved before expanding, so that refreshAdapter, run after
				// PLAYLIST_EXPANDED, can restore the user's position.
				savePlaybackState();

				expandPlaylist();

				getEventPrefix();
				getActivityTitleForAnalytics();
				ret = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				ret = true;
				break;

			default:
				break;
		}

		if (intent != null) {
			startActivity(intent);
			ret = true;
		}

		if (!ret)
			ret = super.onOptionsItemSelected(item);

		return ret;
	}

	@Override
	public void onPause() {
		super.onPause();

		savePlaybackState();

		// This flag is set only by onRetainCustomNonConfigurationInstance. Each pause resets it.
		retainedConfiguration = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO: {
				// Each section (artist, album, year, stream info and description) is shown,
				// together with its heading and divider, only when its text is non-empty.
				// Otherwise all three views are set to GONE.
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView;

					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
						textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

					final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					final View artistLine = trackInfoView.findViewById(R.id.artist_line);
					final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}

					final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					final View albumLine = trackInfoView.findViewById(R.id.album_line);
					final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}

					final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					final View yearLine = trackInfoView.findViewById(R.id.year_line);
					final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}

					final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}

					final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					// The scroll offset is restored only when a description exists, because only
					// the description can make the dialog long enough to scroll.
					final boolean isDescriptionVisible = (trackInfoDescription != null && trackInfoDescription.length() > 0);
					if (isDescriptionVisible) {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so that it runs after the view has laid out
								// the new text. Scrolling earlier could be limited by the old
								// content height.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			// Picks a lookup strategy. A live stream fetches remote metadata only when
			// hasChangedHtml allows it, and otherwise shows the dialog with empty info. A bundled
			// asset is read through an AssetFileDescriptor. Any other uri goes to StreamInfoTask.
			// Each path stores the running task in trackInfoTask so that it can be cancelled.
			case DIALOG_TRACK_INFO_PROGRESS: {
				if (gettingTrackInfoItem != null) {
					final AudioItem audioItem = gettingTrackInfoItem;
					if (audioItem.type.isLiveStream()) {
						// Asynchronously get the Shoutcast metadata
						if (hasChangedHtml(audioItem.uri)) {
							gettingTrackInfoItem = audioItem;
							String url = audioItem.uri;
							RemoteInfoTask task = new RemoteInfoTask(new Podcast_1586765073_e13f9134e7_TrackInfoDownloadListener(this, audioItem));
							trackInfoTask = task;
							task.execute(new String[]{url});
						}
						else {
							// Passing TrackInfo2.empty() makes showTrackInfo take its plain
							// branch, which shows the title and description only.
							TrackInfo2 info = TrackInfo2.empty();
							showTrackInfo(audioItem, info);
						}
					} else {
						gettingTrackInfoItem = audioItem;
						TrackInfoCallback callback = new Podcast_1586765073_e13f9134e7_TrackInfoLoadedCallback(this, audioItem);

						if (audioItem.isAsset()) {
							AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
							trackInfoTask = assetInfoTask;
							try {
								String path = audioItem.uri;
								// Assets live under the playlist's folder. For example, folder
								// "audio" and uri "ep1.mp3" open "audio/ep1.mp3", and an empty
								// folder leaves the uri as it is.
								String folderName = playlist != null ? playlist.folder : null;
								if (folderName != null && !"".equals(folderName)) {
									path = folderName + "/" + path;
								}
								AssetFileDescriptor descriptor = getAssets().openFd(path);
								assetInfoTask.execute(descriptor);
							} catch (IOException ioException) {
								// If the asset cannot be opened, the task and item are cleared and
								// the dialog is still shown, through the posted runnable, with
								// whatever the item itself provides.
								ioException.printStackTrace();
								trackInfoTask = null;
								gettingTrackInfoItem = null;
								if (mainHandler != null) {
									mainHandler.post(new Podcast_1586765073_e13f9134e7_ShowTrackInfoRunnable(this, audioItem));
								}
							}
						} else {
							StreamInfoTask task = new StreamInfoTask(callback);
							trackInfoTask = task;
							task.execute(new String[]{audioItem.uri});
						}
					}
				}
				else {
					// With no item to look up, the progress dialog is removed and the failure
					// shown on the next loop pass.
					if (mainHandler != null) {
						// This runnable posts the failure step for an empty lookup item.
						mainHandler.post(new Podcast_1586765073_e13f9134e7_TrackInfoFailedRunnable(this));
					}
				}
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			// The item is visible only when the service plays this playlist and that playlist has
			// a current index other than -1.
			boolean isPlaying = playlist != null && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
			int track = isPlaying ? playlist.getCurrentIndex() : -1;
			item.setVisible(track != -1);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_NOTIFICATION: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_ALARM:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is cleared after every result, denied or granted, and including
		// codes handed to the superclass.
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only manager-backed playlists are refreshed on return. The manager's last status decides
		// whether to expand again or to reload the saved file with a one-day age limit.
		if (playlistExpandable) {
			AdLoader.reset();

			PlaylistStatus status = Podcast_1586765073_e13f9134e7_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Load the playlist
				long maxAgeMillis = 24 * 60 * 60 * 1000;
				loadPlaylist(maxAgeMillis);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the activity is being kept across a configuration change. onPause clears the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedConfiguration = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save state variables
		if (gettingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		// The saved keys mirror those read back in onCreate.
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the dialog is showing. Otherwise no value is
		// written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressStarted);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The seek bar is looked up again on each start because onStop clears the reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		// The player type comes from the podcast preferences on each start, so a change made in
		// the preferences screen applies when returning here.
		playerMode = PodcastPreferences.getPlayerType(this);

		// Bind to the audioService
		if (!serviceBound && !serviceBindRequested) {
			// This START intent only binds and does not start the service. The service is started
			// explicitly later, by playTrack or by the button handlers.
			serviceBindRequested = true;
			Intent intent = new Intent("com.belrelia.audiobook.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to the audioCacheService
		if (!cacheServiceBound && !cacheServiceStarted) {
			// The cache service is both started and bound, so it outlives the unbind in onStop.
			// BIND_WAIVE_PRIORITY keeps this binding from raising the service's process priority.
			cacheServiceStarted = true;
			Intent intent = new Intent("com.belrelia.audiobook.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_WAIVE_PRIORITY);
		} else if (cacheServiceBound && audioCacheService != null) {
			// When already bound, the cache files are re-selected, in case another screen selected
			// its own file in the meantime.
			audioCacheService.mergeAndDelete("audio_cache.dat");
			audioCacheService.selectCache("Podcast_1586765073_e13f9134e7_cache.dat");
		}

		// Each receiver is registered only when its field is null, and onStop unregisters it and
		// nulls the field. This keeps one registration per start/stop cycle.
		if (cacheReceiver == null) {
			IntentFilter mediaStatusFilter = new IntentFilter("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED");
			mediaStatusFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE");
			mediaStatusFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE");
			mediaStatusFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.DELETED");
			mediaStatusFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.LOADED");
			mediaStatusFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.CANCELLED");
			mediaStatusFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.ERROR");
			mediaStatusFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
				localBroadcastManager.registerReceiver(cacheReceiver, mediaStatusFilter);
		}

		if (audioServiceReceiver == null) {
			IntentFilter playerStatusFilter = new IntentFilter("com.belrelia.audiobook.broadcast.STATE_CHANGED");
			playerStatusFilter.addAction("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED");
			playerStatusFilter.addAction("com.belrelia.audiobook.broadcast.POSITION_CHANGED");
			playerStatusFilter.addAction("com.belrelia.audiobook.broadcast.TRACK_CHANGED");
			playerStatusFilter.addAction("com.belrelia.audiobook.broadcast.ERROR");
			playerStatusFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, playerStatusFilter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneResultFilter = new IntentFilter("com.belrelia.audiobook.SetRingtoneService.RINGTONE_SET");
			ringtoneResultFilter.addAction("com.belrelia.audiobook.SetRingtoneService.ERROR");
			ringtoneResultFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneResultFilter);
		}

		if (playlistReceiver == null) {
			IntentFilter playlistResultFilter = new IntentFilter("com.belrelia.audiobook.Podcast_1586765073_e13f9134e7.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistResultFilter.addAction("com.belrelia.audiobook.Podcast_1586765073_e13f9134e7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistResultFilter.addAction("com.belrelia.audiobook.Podcast_1586765073_e13f9134e7.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistResultFilter.addAction("com.belrelia.audiobook.Podcast_1586765073_e13f9134e7.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistResultFilter.addAction("com.belrelia.audiobook.Podcast_1586765073_e13f9134e7.PlaylistManager.broadcast.ERROR");
			playlistResultFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, playlistResultFilter);
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// The playlist is saved on stop unless the manager is already saving or expanding it, so
		// that the next load starts from the latest state.
		if (playlistExpandable) {
			// Save the playlist if we are not expanding it
			if (!Podcast_1586765073_e13f9134e7_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// serviceBindRequested is reset together with serviceBound, so that the next onStart binds
		// again.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		// The adapter drops its cache reference before the cache service is unbound below.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCache((CacheSnapshot)null);
		}

		// This is called before the unbind below clears audioCacheService, so the save request
		// receives the instance that is still bound.
		AudioCacheService.requestSave(this, audioCacheService);

		if (cacheServiceBound) {
			unbindService(audioCacheConnection);
			cacheServiceBound = false;
			cacheServiceStarted = false;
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

		// View references are dropped so that they are looked up fresh after the next start.
		trackTitleView = null;
		seekBar = null;

		// Collapses the spinner and clears progressStarted, so that a stale refresh animation is
		// not replayed on return.
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int darkColor, int lightColor) {
		if (darkColor != -1)
			toolbarColor = darkColor;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * The repeat mode is applied to the service and to the playlist, then saved under REPEAT_MODE
	 * in the named shared-preferences file. A message is shown only when it is non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
			playlist.repeatMode = repeatMode;

		SharedPreferences preferences = getSharedPreferences("com.belrelia.audiobook.SoundBoardActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor edit = preferences.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}

		if (message != null && message.length() > 0) {
			// One Toast is reused. Quick repeated taps replace its text instead of queueing
			// several toasts.
			if (toast == null) {
				toast = Toast.makeText(Podcast_1586765073_e13f9134e7.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Unlike repeat, shuffle is not written to preferences. It survives only in the playlist and
	 * the service.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (audioService != null) {
			audioService.setShuffleMode(shuffleMode);
		}
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;

		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(Podcast_1586765073_e13f9134e7.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	@Override
	public final void openEpisode(int position) {
		if (position < 0) {
			return;
		}

		Intent intent = new Intent(Podcast_1586765073_e13f9134e7.this, Podcast_1586765073_e13f9134e7_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		// The episode screen gets the index through the intent and the playlist through the
		// manager's static slot.
		Podcast_1586765073_e13f9134e7_PlaylistManager.setCurrentPlaylist(playlist);

		ActivityLauncher launcher = null;
		// The launch is handed to AdLoader.showInterstitial together with an ActivityLauncher that
		// wraps the episode intent.
		launcher = new ActivityLauncher(this, intent);
		AdLoader.showInterstitial(this, launcher);
	}

	@Override
	public final void buildContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem audioItem = playlist.getItem(position);
		if (audioItem != null)
			menu.setHeaderTitle(audioItem.title);
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		// All playback and download actions need the cache service. Without it, only Track info
		// and Share can appear.
		if (audioCacheService != null) {
			// Only the current row of the playlist the service is playing can be paused, stopped
			// or rewound through the player. Other rows act only on stored cache state.
			boolean canControlThisTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

			// This first branch covers items that can play without downloading: no item, a
			// non-remote item, a local file, or a remote file already downloaded. Remote items
			// that are not yet cached get the download and stream options instead.
			if (audioItem == null || !audioItem.isRemote() || audioItem.isLocalFile() || (audioCacheService.isDownloaded(audioItem.uri))) {
				// The playback state is read from the playlist, which syncServicePlaylist keeps in
				// step with the player, rather than from the service.
				AudioService.PlaybackState playbackState = playlist.state;
				// Play is offered unless this exact row is already playing. A paused or preparing
				// current row therefore still gets Play.
				if (!canControlThisTrack || playbackState != AudioService.PlaybackState.Playing) {
					menu.add(GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
				}
				// For the current row, pause requires Playing or Preparing, stop requires any
				// state other than Stopped, and rewind requires a position above 0.
				if (canControlThisTrack) {
					if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
						menu.add(GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
					}
					if (playbackState != AudioService.PlaybackState.Stopped) {
						menu.add(GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
					}
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}
				} else if (audioCacheService.getProgress(audioItem.uri) > 0) {
					// A row that is not being played can be rewound when its stored progress is
					// above 0.
					menu.add(GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
				}
				// Delete applies only to files that are actually downloaded.
				if (audioItem != null && audioCacheService.isDownloaded(audioItem.uri)) {
					menu.add(GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
				}
			} else {
				CacheItem.CacheStatus status;

				if (offlineDownloadEnabled) {
					String uri = audioItem.uri;
					boolean canDownload = audioCacheService != null;
					if (canDownload) {
						status = audioCacheService.getStatus(uri);
						// Download is offered only when the item is not already queued,
						// downloading, downloaded or playing.
						canDownload = (status != CacheItem.CacheStatus.QUEUED &&
								status != CacheItem.CacheStatus.DOWNLOADING &&
								status != CacheItem.CacheStatus.DOWNLOADED &&
								status != CacheItem.CacheStatus.PLAYING);
					}

					if (canDownload) {
						// While the item is streaming, only plain Download is offered, not
						// Download-and-play.
						if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
							menu.add(GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
						}
						menu.add(GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
					}
				}

				String uri = audioItem.uri;
				// Cancel appears only during an active download, not while the download is queued.
				boolean canCancelDownload = audioCacheService != null && audioCacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING;
				if (canCancelDownload)
					menu.add(GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);

				uri = audioItem.uri;
				boolean canStream = audioCacheService != null;
				if (canStream) {
					status = audioCacheService.getStatus(uri);
					// Stream is offered unless the item is already streaming, downloading,
					// downloaded or playing.
					canStream = (status != CacheItem.CacheStatus.STREAMING &&
							status != CacheItem.CacheStatus.DOWNLOADING &&
							status != CacheItem.CacheStatus.DOWNLOADED &&
							status != CacheItem.CacheStatus.PLAYING);
				}

				if (canStream)
					menu.add(GROUP_STREAM, position, 0, R.string.audio_context_menu_stream);

				// For remote rows the service is asked directly, through isPlaying and isPaused,
				// instead of reading playlist.state as the first branch does.
				if (canControlThisTrack && audioService.isPlaying()) {
					menu.add(GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
				}

				if (canControlThisTrack && (audioService.isPlaying() || audioService.isPaused())) {
					menu.add(GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}
				} else if (audioCacheService.getProgress(audioItem.uri) > 0) {
					menu.add(GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
				}
			}
		}

		// Track info is always offered. Share is added only when sharing is enabled.
		menu.add(GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
		if (shareEnabled) {
			menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Reconciles each playlist row's cache entry with the files on disk and with the player, on a
	 * background thread. It reports through its result whether anything changed, so that
	 * onPostExecute redraws the list only when needed. Cancellation is checked before each row.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		public CacheSyncTask() {
		}

		/**
		 * Same check as isCachedFileAvailable, but against the service snapshot taken by this
		 * task.
		 */
		private boolean isFileAvailable(AudioCacheService service, String fileName) {
			return service != null && fileName != null && fileName.length() > 0
					&& new File(service.getFilePath(fileName)).exists();
		}

		@Override
		protected Boolean doInBackground(Void... args) {
			boolean isModified = false;
			// The three fields are copied once, so the whole pass works on one consistent set even
			// if the activity swaps them while it runs.
			final Playlist playlist = Podcast_1586765073_e13f9134e7.this.playlist;
			final AudioCacheService audioCacheService = Podcast_1586765073_e13f9134e7.this.audioCacheService;
			final AudioService audioService = Podcast_1586765073_e13f9134e7.this.audioService;

			if ((playlist != null && audioCacheService != null)) {
				boolean hasStorage = StorageChecker.isExternalStorageAvailable();
				boolean canDownload = StorageChecker.isDownloadAllowed();
				// With the service known, the pass can also correct play-state statuses. Without
				// it, only the download checks further below run.
				if (audioService != null) {
					boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem currentItem = isPlayingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

					int count = playlist.size();
					for (int i = 0; i < count; ++i)
						if (isCancelled())
							break;
						else {
							AudioItem audioItem = playlist.getItem(i);
							if (audioItem == null)
								continue;

							String mediaUrl = audioItem.uri;

							// The comparison uses isSameAs rather than the index, so a reordered
							// playlist still finds the item being played.
							boolean isCurrentItem = audioItem.isSameAs(currentItem);

							if (audioCacheService.hasItem(mediaUrl)) {
								CacheItem cacheItem = audioCacheService.get(mediaUrl);
								// There are two mismatches. A downloaded flag whose file is gone,
								// or whose storage is unavailable, is cleared. A DOWNLOADED status
								// without the flag gets the flag if the file exists, and is reset
								// to NONE if it does not.
								if (cacheItem.downloaded) {
									// Forget the download if its file is gone
									boolean isDownloadValid = hasStorage && isFileAvailable(audioCacheService, cacheItem.fileName);
									if (!isDownloadValid) {
										audioCacheService.setDownloadedFlag(mediaUrl, false);
										isModified = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									boolean isDownloadValid = hasStorage && isFileAvailable(audioCacheService, cacheItem.fileName);
									if (isDownloadValid) {
										audioCacheService.setDownloadedFlag(mediaUrl, true);
									} else {
										// We don't have access to the storage or the file no longer exists
										audioCacheService.setStatus(mediaUrl, CacheItem.CacheStatus.NONE);
									}
									isModified = true;
								}

								// The status is read from the entry fetched before the fixes
								// above, so it reflects the state from before this pass.
								CacheItem.CacheStatus status = cacheItem.status;
								// Queued downloads are restarted only when downloading is
								// currently allowed, and only for remote, non-live items.
								if (canDownload && status == CacheItem.CacheStatus.QUEUED) {
									// Restart queued downloads
									if (audioItem.isRemote() && !audioItem.type.isLiveStream())
										audioCacheService.download(audioItem.uri, false);
								}
								else if ((status == CacheItem.CacheStatus.PLAYING) || (status == CacheItem.CacheStatus.STREAMING)) {
									// A PLAYING or STREAMING mark left on a row that is no longer
									// the service's current item becomes STOPPED.
									if (!isPlayingThisPlaylist || !isCurrentItem) {
										audioCacheService.setStatus(mediaUrl, CacheItem.CacheStatus.STOPPED);
										isModified = true;
									}
								}
							}

							// The current row's status is set from the player: STREAMING or
							// PLAYING while playing, depending on the source, and PAUSED while
							// paused. A stopped player leaves it unchanged.
							if (isPlayingThisPlaylist && isCurrentItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(mediaUrl, CacheItem.CacheStatus.STREAMING);
									} else {
										audioCacheService.setStatus(mediaUrl, CacheItem.CacheStatus.PLAYING);
									}
									isModified = true;
								} else if (audioService.isPaused()) {
									audioCacheService.setStatus(mediaUrl, CacheItem.CacheStatus.PAUSED);
									isModified = true;
								}
							}
						}
				}
				else {
					// Without the audioService we can only check the downloaded files
					int count = playlist.size();
					for (int i = 0; i < count; ++i)
						if (isCancelled())
							break;
						else {
							AudioItem audioItem = playlist.getItem(i);
							if (audioItem == null)
								continue;

							String mediaUrl = audioItem.uri;

							// Rows with no cache entry have nothing to verify and are skipped.
							if (!audioCacheService.hasItem(mediaUrl)) {
								continue;
							}

							CacheItem cacheItem = audioCacheService.get(mediaUrl);
							if (cacheItem.downloaded) {
								// Check to see if the file exists
								boolean isDownloadValid = hasStorage && isFileAvailable(audioCacheService, cacheItem.fileName);
								if (isDownloadValid)
									continue;
								audioCacheService.setDownloadedFlag(mediaUrl, false);
							} else {
								if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED)
									continue;
								// Check to see if the file exists
								boolean isDownloadValid = hasStorage && isFileAvailable(audioCacheService, cacheItem.fileName);
								if (isDownloadValid) {
									audioCacheService.setDownloadedFlag(mediaUrl, true);
								} else {
									audioCacheService.setStatus(mediaUrl, CacheItem.CacheStatus.NONE);
								}
							}
							// Reached only when one of the fixes above changed the entry. The
							// valid cases continue past it.
							isModified = true;
						}
				}
			}
			else if (playlist != null) {
				AudioCacheService service = audioCacheService;
			}

			return isModified;
		}

		/**
		 * A cancelled task never redraws, so a sync replaced or stopped in onStop does not touch
		 * the list.
		 */
		@Override
		protected void onPostExecute(Boolean isModified) {
			if (!isCancelled()) {
				if (isModified) {
					if (recyclerView != null) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Player broadcasts are handled only while the service plays this screen's playlist. A state
	 * change refreshes the seek bar's max, runs a cache sync and redraws the rows. A position
	 * change moves the seek bar and the time label. An error shows its message in the track title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// This check also returns when audioService is null, so the branches below can use it
			// directly.
			if (!isPlayingThisPlaylist()) {
				// The status isn't for this activity
				return;
			}

			if ("com.belrelia.audiobook.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.belrelia.audiobook.extra.STATE");
				intent.getIntExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 0);
				if (seekBar != null)
					seekBar.setMax(Math.max(audioService.getDuration(), 0));
				cacheSyncTask = new CacheSyncTask();
				cacheSyncTask.execute();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.belrelia.audiobook.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.belrelia.audiobook.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					if (currentTimeView == null)
						currentTimeView = (TextView)findViewById(R.id.time_current);
					if (currentTimeView != null)
						currentTimeView.setText(TimeFormatter.formatTime(seekPosition));
				}
			}
			else if ("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// ignore this event
			}
			else if ("com.belrelia.audiobook.broadcast.TRACK_CHANGED".equals(action)) {
				// ignore this event
			}
			else if ("com.belrelia.audiobook.broadcast.ERROR".equals(action)) {
				// The error message replaces the track title, and setTrackTitle saves it across
				// re-creation.
				String errorMessage = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Cache broadcasts: a status change redraws the rows, a deletion of a track in this list shows
	 * a toast, a load of either of the two cache files triggers a resync, and an error shows its
	 * message.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && playlist != null) {
					playlist.indexOfUri(fromUri);
				}
			}
			else if ("com.belrelia.audiobook.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					// Was this a deletion of a cached copy of a file that is in this list?
					int trackIndex = -1;
					if (playlist != null)
						trackIndex = playlist.indexOfUri(fromUri);
					// A toast appears only when the deleted uri belongs to this playlist.
					if (trackIndex != -1) {
						// Let the user know that the file was deleted
						Podcast_1586765073_e13f9134e7 activity = Podcast_1586765073_e13f9134e7.this;
						Toast.makeText(activity, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.belrelia.audiobook.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.belrelia.audiobook.extra.FILENAME");
				// Both the shared cache file and this screen's own file count, since onStart and
				// the service connection merge one into the other.
				if ((filename != null) && (filename.equals("audio_cache.dat") || filename.equals("Podcast_1586765073_e13f9134e7_cache.dat"))) {
					cacheSyncTask = new CacheSyncTask();
					if (cacheSyncTask != null)
						cacheSyncTask.execute();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			else if ("com.belrelia.audiobook.AudioCache.broadcast.CANCELLED".equals(action)) {
				// ignore this event
			}
			else if ("com.belrelia.audiobook.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Podcast_1586765073_e13f9134e7 activity = Podcast_1586765073_e13f9134e7.this;
					Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Reacts to the playlist manager's results. A loaded or expanded playlist replaces the current
	 * one. A failed load falls back to expanding from resources, and an expand error stops the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.belrelia.audiobook.Podcast_1586765073_e13f9134e7.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// This is computed before the playlist is replaced, because it compares the
				// service against the old playlist. A service with no playlist counts as playing
				// this one.
				boolean wasPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Read before the swap, so that the old playlist's shuffle mode carries over.
				// Repeat is reset to OFF.
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
				Playlist newPlaylist = Podcast_1586765073_e13f9134e7_PlaylistManager.getCurrentPlaylist();
				// A load broadcast without a published playlist is ignored, and the screen keeps
				// what it has.
				if (newPlaylist == null) {
					// Unable to load
					return;
				}

				playlist = newPlaylist;
				playlist.repeatMode = repeatMode;
				playlist.shuffleMode = shuffleMode;

				// Carry the service's playback state over to the new playlist
				syncServicePlaylist(playlist);

				// The adapter is refreshed after syncing, so that the rows and any pending
				// auto-play see the reconciled current index and state.
				refreshAdapter();

				// The loaded playlist is saved straight back through the manager. The expand path
				// skips this step, since its request already asked for saving.
				savePlaylist();

				if (wasPlayingThisPlaylist) {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_PLAYLIST;
					audioService.setCacheEnabled(true);
				}
				supportInvalidateOptionsMenu();
			}
			else if ("com.belrelia.audiobook.Podcast_1586765073_e13f9134e7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved playlist could be loaded, it is rebuilt from the bundled
				// resources.
				expandPlaylist();
			}
			else if ("com.belrelia.audiobook.Podcast_1586765073_e13f9134e7.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean wasPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
				Playlist newPlaylist = Podcast_1586765073_e13f9134e7_PlaylistManager.getCurrentPlaylist();
				// Unlike the load branch, a missing playlist still reaches hideRefreshAction, so
				// the spinner stops either way.
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Carry the service's playback state over to the new playlist
					syncServicePlaylist(playlist);

					refreshAdapter();

					if (wasPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_PLAYLIST;
						audioService.setCacheEnabled(true);
					}
					supportInvalidateOptionsMenu();
				}
				hideRefreshAction();
			}
			else if ("com.belrelia.audiobook.Podcast_1586765073_e13f9134e7.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// nothing to do
			}
			else if ("com.belrelia.audiobook.Podcast_1586765073_e13f9134e7.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The STATUS extra names a PlaylistStatus constant. Only ERROR_EXPANDING needs
				// action here, which is hiding the spinner.
				String statusText = intent.getStringExtra("com.belrelia.audiobook.PlaylistManager.extra.STATUS");
				if (statusText != null)
				{
					// PlaylistStatus.valueOf throws IllegalArgumentException for a string that
					// names no constant.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);
					switch (playlistStatus)
					{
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

}
