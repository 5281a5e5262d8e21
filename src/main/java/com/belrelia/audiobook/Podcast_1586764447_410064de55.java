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
 * List all audio tracks in the playlist.
 */
public class Podcast_1586764447_410064de55 extends AndromoActivity implements
		View.OnClickListener, ContextListener.EpisodeClickListener,
		ContextListener.ContextMenuBuilder, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterLongClickListener {

	/**
	 * Keys in the activity's private preferences. saveScrollPosition writes the list index and
	 * restoreScrollPosition reads it back; the player state name and current track index are
	 * written alongside it but are not read back anywhere in this class.
	 */
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";
	/**
	 * Unlike the keys above, this one lives in the named shared preference file used by
	 * setRepeatMode and stores the repeat mode's enum name.
	 */
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * Returned as the analytics activity type and also lower-cased by analyticsEventName to build
	 * the event name.
	 */
	private static final String ACTIVITYNAME = "Podcast";
	private static final String EVENT_TEMPLATE = "_event";

	/**
	 * Static, so every instance of this activity shares it; buildContextMenu offers the download
	 * entries only while it is true.
	 */
	private static boolean downloadEnabled = true;

	/**
	 * Both are assigned in the service connection callbacks and are null until binding completes.
	 * audioService is cleared in onDestroy and audioCacheService in onStop after unbinding, which
	 * is why nearly every method tests them for null first.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * The playlist shown in the list. It is replaced when the PlaylistManager broadcasts a loaded
	 * or expanded playlist, when onCreate builds one from resources, or by the service's own
	 * instance when onServiceConnected finds the service already holding the same non-empty
	 * playlist.
	 */
	private Playlist playlist;
	/**
	 * Each receiver is created and registered on the local broadcast manager in onStart only while
	 * its field is null, then unregistered and nulled in onStop, so a receiver is registered at
	 * most once per start.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSnapshot adapterLoadTask;
	/**
	 * Holds the most recent reconciliation task; each startCacheSync call replaces the reference,
	 * and onStop cancels whichever task it holds.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Display rotation read at the end of onCreate; stays -1 if no display is returned.
	 */
	private int rotation = -1;

	/**
	 * cacheBound and serviceBound turn true only in the connection callbacks. cacheStarted and
	 * serviceBinding mark that a bind has already been requested, so onStart does not issue a
	 * second bind while the first is still pending; onStop resets all of them after unbinding.
	 */
	private boolean cacheBound;
	private boolean cacheStarted;
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Looked up in onCreate; later code reaches the adapter through it without a null check, so
	 * onCreate must run before any callback that touches the list.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Found again in each onStart and dropped in onStop; its maximum is the service's track
	 * duration, clamped to at least 0.
	 */
	private SeekBar seekBar;
	/**
	 * Set from the toolbar swatch callback unless the reported colour is -1.
	 */
	private int toolbarColor;
	/**
	 * Null before the options menu exists and whenever the refresh action is removed;
	 * startRefreshProgress falls back to startProgressWhenReady while it is null.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Text and scroll offset of the track info dialog. fillTrackInfo sets the strings,
	 * onPrepareDialog reads them into the dialog, and onSaveInstanceState with onCreate carry them
	 * across recreation. fillTrackInfo always empties artist, album and year, so those rows are
	 * hidden for lookups made by this activity.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is set before the progress dialog is shown, read by
	 * onPrepareDialog to choose and start the lookup, saved as a parcelable so the lookup can
	 * restart after recreation, and cleared when the result arrives or the lookup is cancelled.
	 */
	AudioItem gettingTrackItem;
	/**
	 * The running lookup task; the progress dialog's cancel listener and onDestroy cancel it, and
	 * showTrackInfo clears it when a result arrives.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * True while the info dialog is up. The dialog's OK button and cancel clear it,
	 * onPrepareDialog fills the view only while it is set, and onCreate uses it to request a
	 * playlist reload with no age allowance.
	 */
	boolean showingTrackInfo;
	/**
	 * Assigned once in onCreate from AppUtils.getAccentColor while it still holds -1, then passed
	 * to AppUtils.getAppName when building fallback share text.
	 */
	int contentMode = -1;

	/**
	 * Flags that gate the ringtone, notification and alarm context actions, the share entry in the
	 * context menu, and whether the share item stays in the options menu.
	 */
	private boolean ringtoneAllowed = false;
	private boolean alarmAllowed = false;
	private boolean notificationAllowed = false;
	private boolean shareEnabled = false;
	private boolean shareShownInMenu = false;

	/**
	 * True when the track resources describe a playlist the PlaylistManager can expand. It decides
	 * whether onCreate loads through the manager or builds from resources, and whether onRestart
	 * refreshes and onStop saves the playlist.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when the activity is being kept for a configuration change and cleared again in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Records a refresh spinner requested before the refresh menu item existed;
	 * onCreateOptionsMenu starts the spinner once the item is created, and the flag is saved
	 * across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh action stays in the options menu; true for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * Requests playback from the first track once both the playlist and the service are ready;
	 * onCreate resets it to false, and refreshAdapter or onServiceConnected consume it.
	 */
	private boolean startPlaybackPending;

	/**
	 * Flipped on each tick of timeBlinker to alternate the elapsed-time view between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted to it run there;
	 * showTrackInfo and onPrepareDialog use it to move dialog work onto that thread.
	 */
	private final android.os.Handler handler = new Handler();

	/**
	 * Shared across instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();

	/**
	 * Both views are looked up lazily by their setters; playTrack and onStop null the title view
	 * so the next setStatusText looks it up again.
	 */
	private TextView trackTitleView;
	private TextView currentTimeView;

	/**
	 * Uri for which a live-stream lookup is skipped: hasNewHtml returns false for it, and
	 * onPrepareDialog then shows empty info instead of starting a RemoteInfoTask. Saved and
	 * restored with the instance state.
	 */
	volatile String lastBadHtml;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;

	/**
	 * Created on first use and reused by setRepeatMode and setShuffleMode, so quick repeated
	 * toggles replace the shown text instead of queueing separate toasts.
	 */
	private Toast toast = null;
	private int unsetInt = -536870913;
	private int unsetIntAlt = -536870913;
	/**
	 * Last text given to setStatusText, kept so that onSaveInstanceState can save it and onCreate
	 * can put it back on the title line.
	 */
	private String statusText;

	/**
	 * Values 1 to 3 are used both as permission request codes and as the pending-request values
	 * dispatched in setRingtoneWithPermission. 50 marks the return from the system write-settings
	 * screen in onActivityResult.
	 */
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION = 2;
	private static final int REQUEST_SET_ALARM = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Context menu group ids. buildContextMenu adds each entry with one of these as its group and
	 * the row index as its item id, and onContextItemSelected decodes the entry the same way.
	 */
	private static final int CONTEXTMENU_SET_RINGTONE = 1;
	private static final int CONTEXTMENU_SET_NOTIFICATION = 2;
	private static final int CONTEXTMENU_SET_ALARM = 3;
	private static final int CONTEXTMENU_SHARE_TRACK = 4;
	private static final int CONTEXTMENU_GET_TRACK_INFO = 6;
	private static final int CONTEXTMENU_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXTMENU_DOWNLOAD = 12;
	private static final int CONTEXTMENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXTMENU_STREAM = 14;
	private static final int CONTEXTMENU_PLAY = 15;
	private static final int CONTEXTMENU_PAUSE = 16;
	private static final int CONTEXTMENU_STOP = 17;
	private static final int CONTEXTMENU_REWIND = 18;
	private static final int CONTEXTMENU_DELETE = 19;

	/**
	 * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * -1 when no ringtone request is outstanding; otherwise the request code whose permission or
	 * settings grant is awaited. It is always set and cleared together with pendingPermissionItem.
	 */
	private int pendingPermissionRequest = -1;

	/**
	 * Wraps the play intent in a service PendingIntent. The caller passes a fresh id from
	 * IdGenerator, because PendingIntents with the same request code and an equal intent would
	 * resolve to one shared instance.
	 */
	static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex,
			String title, int id) {
		Intent intent = buildPlayIntent(context, playlist, trackIndex, title);
		return PendingIntent.getService(context, id, intent, 0);
	}

	/**
	 * Builds an intent that lets AudioService start playback without this activity: the track
	 * index, player type 2, the playlist id and manager action prefix, an optional title, and a
	 * PendingIntent the service can fire to load this list's saved playlist JSON through the
	 * PlaylistManager.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex,
			String title) {
		Intent intent = new Intent("com.belrelia.audiobook.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
		// A null playlist simply leaves out the playlist id extra.
		if (playlist != null) {
			intent.putExtra("com.belrelia.audiobook.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.belrelia.audiobook.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1586764447_410064de55_PlaylistManager.getActionPrefix());
		// Empty and null titles are both left out, so the service sees a title only when there is
		// text.
		if (title != null && !title.isEmpty()) {
			intent.putExtra("com.belrelia.audiobook.extra.TITLE", title);
		}
		Intent load_intent = Podcast_1586764447_410064de55_PlaylistManager.createLoadIntent(context, "Podcast_1586764447_410064de55_playlist.json");
		// The load PendingIntent also gets a fresh IdGenerator id, so it does not collide with
		// another PendingIntent built here.
		PendingIntent pending_load_intent = PendingIntent.getService(context, IdGenerator.next(), load_intent, 0);
		intent.putExtra("com.belrelia.audiobook.extra.PLAYLIST_LOAD_INTENT", pending_load_intent);
		return intent;
	}

	/**
	 * Builds share text inside the listening_to string. If the item is null, the template wraps an
	 * empty string; with no title, only the uri is used. Otherwise the text is the title, an
	 * optional bracket of album, artist and date, then a space and the uri. For example, title "Ep
	 * 1", album "Show", artist "Host", no date and uri "a.mp3" give "Ep 1 (Show, Host) a.mp3".
	 */
	private String describeItem(AudioItem item) {
		String result = "";
		if (item == null) {
			return getString(R.string.listening_to, result);
		}
		final String item_title = item.title;
		if (item_title == null || item_title.length() <= 0) {
			final String path = item.uri;
			if (path != null && path.length() > 0) {
				result = item.uri;
			}
			return getString(R.string.listening_to, result);
		}
		final String album = item.album;
		final String artist = item.artist;
		final String published_date = item.date;
		final boolean has_album = album != null && album.length() > 0;
		final boolean has_artist = artist != null && artist.length() > 0;
		final boolean has_published = published_date != null && published_date.length() > 0;
		String text = item_title;
		// The bracket lists what exists in the order album, artist, date, comma-separated. A date
		// with neither album nor artist appears alone, as in "Ep 1 (<date>)".
		if (has_album || has_artist || has_published) {
			text = item_title + " (";
			if (has_album) {
				text = text + album;
				if (has_artist) {
					text = text + ", " + artist;
				}
				if (has_published) {
					// The published string is parsed by DateParser and formatted with the date
					// shown and the month abbreviated.
					Date date = DateParser.parse(published_date);
					text = text + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_MONTH|DateUtils.FORMAT_SHOW_DATE);
				}
			} else if (!(has_artist)) {
				if (has_published) {
					Date date = DateParser.parse(published_date);
					text = text + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_MONTH|DateUtils.FORMAT_SHOW_DATE);
				}
			} else {
				text = text + artist;
				if (has_published) {
					Date date = DateParser.parse(published_date);
					text = text + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_MONTH|DateUtils.FORMAT_SHOW_DATE);
				}
			}
			text = text + ")";
		}
		// text starts with the non-empty title, so this test always passes and a space always
		// separates the title part from the uri.
		if (text.length() > 0) {
			text = text + " ";
		}
		text = text + item.uri;
		return getString(R.string.listening_to, text);
	}

	/**
	 * Track to start once the service is bound and the playlist is ready. It is read from the
	 * launching intent's AutoPlayTrack extra only on a fresh start, -1 meaning none, and reset
	 * after one attempt by refreshAdapter or onServiceConnected.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Playlist index that goes with pendingPermissionRequest; permission callbacks receive only a
	 * request code, so the item is kept here.
	 */
	private int pendingPermissionItem = -1;

	/**
	 * The storage-permission step before setRingtone. It stores the request code and item first,
	 * so a later permission callback knows which item and which type to set. If the permission is
	 * already granted, it dispatches at once and clears the pending pair. If a rationale is due, a
	 * dialog explains first and its OK button starts the request; otherwise the system request
	 * starts immediately.
	 */
	private void setRingtoneWithPermission(final int ringtone_type_or_request, final int itemNum) {
		final Podcast_1586764447_410064de55 activity = this;
		pendingPermissionRequest = ringtone_type_or_request;
		pendingPermissionItem = itemNum;
		String permission_name = "android.permission.WRITE_EXTERNAL_STORAGE";
		int permission_status = ContextCompat.checkSelfPermission(activity, permission_name);
		if (permission_status != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission_name)) {
				String message = activity.getString(R.string.file_save_permission_request);
				final DialogInterface.OnClickListener click_listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							// The stored request code equals ringtone_type_or_request, so the
							// result comes back to onRequestPermissionsResult under the matching
							// case.
							ActivityCompat.requestPermissions(activity, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionRequest);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE: {
							// Declining or any other button drops the pending request, so a later
							// result cannot act on a stale item.
							pendingPermissionRequest = -1;
							pendingPermissionItem = -1;
							break;
						}
						default: {
							pendingPermissionRequest = -1;
							pendingPermissionItem = -1;
							break;
						}
						}
					}
				};
				final DialogInterface.OnCancelListener cancel_listener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Dismissing the dialog with back or an outside tap also forgets the
						// request.
						pendingPermissionRequest = -1;
						pendingPermissionItem = -1;
					}
				};
				showPermissionDialog(message, click_listener, cancel_listener);
			} else {
				// No rationale is needed, so the pending pair stays set until
				// onRequestPermissionsResult reads and clears it.
				ActivityCompat.requestPermissions(activity, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, ringtone_type_or_request);
			}
		} else {
			// Maps the request code to a RingtoneManager type. An unknown code does nothing but
			// still clears the pending pair below.
			switch (ringtone_type_or_request) {
			case (REQUEST_SET_RINGTONE):
				setRingtone(itemNum, RingtoneManager.TYPE_RINGTONE);
				break;
			case (REQUEST_SET_NOTIFICATION):
				setRingtone(itemNum, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case (REQUEST_SET_ALARM):
				setRingtone(itemNum, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionItem = -1;
		}
	}

	/**
	 * Asks the PlaylistManager service to load this list's saved JSON, with the given limit passed
	 * as its maximum-age extra. onCreate passes 0 when track info is shown or pending and 86400000
	 * ms (24 × 60 × 60 × 1000, one day) otherwise; onRestart passes one day. The reply arrives as
	 * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver fall back to
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeInMilliSecs) {
		final Podcast_1586764447_410064de55 activity = this;
		final Intent intent = new Intent("com.belrelia.audiobook.Podcast_1586764447_410064de55.PlaylistManager.action.LOAD", null, activity,
				Podcast_1586764447_410064de55_PlaylistManager.class);
		intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", "Podcast_1586764447_410064de55_playlist.json");
		intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliSecs);
		activity.startService(intent);
	}

	/**
	 * Called when a lookup finishes. The task and item references are cleared at once, so a cancel
	 * or onDestroy no longer acts on them. The dialog swap is posted to the handler so it runs on
	 * the main thread: remove the progress dialog, fill the fields, reset the scroll, mark the
	 * dialog as showing, then show it.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		clearTrackInfoTask();
		clearTrackInfoItem();
		if (handler != null) {
			// The order matters: showingTrackInfo must be true before showDialog, because
			// onPrepareDialog fills the view only when that flag is set.
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(item, info);
					resetTrackInfoScroll();
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	void clearTrackInfoTask() {
		trackInfoTask = null;
	}

	void clearTrackInfoItem() {
		gettingTrackItem = null;
	}

	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/**
	 * Fills the dialog fields from the item and optional stream info. Info that is neither null
	 * nor the very TrackInfo2.empty() instance (compared by reference) adds the song title after a
	 * blank line and a five-line status block: online state, current and unique listeners, peak,
	 * maximum and bitrate. Otherwise only the item title is used and the status text is empty,
	 * which hides its row.
	 */
	private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
		String shoutcast_text;
		if ((info != null) && (info != TrackInfo2.empty())) {
			// The platform line separator joins the title lines and the status block lines.
			String paragraph = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + paragraph + paragraph + info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			shoutcast_text = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ paragraph
					+ getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))
					+ paragraph
					+ getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))
					+ paragraph
					+ getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))
					+ paragraph
					+ getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
		} else {
			trackInfoTitle = item.title;
			shoutcast_text = "";
		}
		trackInfoShoutcast = shoutcast_text;
		// These three rows end up hidden in onPrepareDialog because the strings are empty.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Both buttons go to the same click listener, which tells them apart by its which argument;
	 * back or an outside tap goes to cancelListener instead.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
		final Podcast_1586764447_410064de55 activity = this;
		AlertDialog dialog = new AlertDialog.Builder(activity)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, okListener)
			.setNegativeButton(android.R.string.cancel, okListener)
			.setOnCancelListener(cancelListener)
			.create();
		dialog.show();
	}

	/**
	 * Resolves a cache file name to a path through the cache service and checks that the file
	 * exists. Returns false while the cache service is unbound or the name is null or empty, so
	 * CacheSyncTask treats such entries as missing.
	 */
	private boolean isCacheFileAvailable(String path) {
		AudioCacheService service = audioCacheService;
		return (service != null) && (path != null) && (path.length() > 0)
				&& new File(service.getFilePath(path)).exists();
	}

	/**
	 * True for any non-null uri other than lastBadHtml; a null lastBadHtml therefore lets every
	 * non-null uri through.
	 */
	private boolean hasNewHtml(String url) {
		return (url != null) && (!url.equals(lastBadHtml));
	}

	/**
	 * The write-settings step, needed from Android 6 before a sound can be set. The pending
	 * request and item are stored first because the only signal back is onActivityResult with
	 * REQUEST_WRITE_SETTINGS, which then enters setRingtoneWithPermission for the storage step. OK
	 * opens the system screen for this package; any other outcome clears the pending pair.
	 */
	private void requestWriteSettingsThen(final int ringtone_type_or_request, final int itemNum) {
		final Podcast_1586764447_410064de55 activity = this;
		pendingPermissionRequest = ringtone_type_or_request;
		pendingPermissionItem = itemNum;
		String message = activity.getString(R.string.write_settings_permission_request);
		final DialogInterface.OnClickListener click_listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE: {
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package uri makes the settings screen open directly on this app's entry.
					intent.setData(Uri.parse("package:" + "com.belrelia.audiobook"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;
				}
				case DialogInterface.BUTTON_NEGATIVE: {
					pendingPermissionRequest = -1;
					pendingPermissionItem = -1;
					break;
				}
				default: {
					pendingPermissionRequest = -1;
					pendingPermissionItem = -1;
					break;
				}
				}
			}
		};
		final DialogInterface.OnCancelListener cancel_listener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingPermissionItem = -1;
			}
		};
		showPermissionDialog(message, click_listener, cancel_listener);
	}

	// Keeps the service's playlist and current track in step with a newly loaded playlist, and
	// sets the seek bar to the track's length.
	private void syncServicePlaylist(Playlist loaded) {
		// Nothing happens until both the bound service and the newly loaded playlist exist.
		if ((audioService != null) && (loaded != null)) {
			Playlist service_playlist = audioService.getPlaylist();
			if (service_playlist != null) {
				// Only when the service holds a playlist that isEqualTo rejects against the shown
				// one does the current track need carrying over. Even then, isSamePlaylist must
				// match the loaded copy, or the method returns before setPlaylist and the service
				// keeps what it has.
				if (!service_playlist.isEqualTo((Object) playlist)) {
					if (!service_playlist.isSamePlaylist(loaded)) {
						return;
					}
					// If the service's index is -1 or no longer points at the item it is playing,
					// the index is recovered from the playing item: first by item equality, then
					// by uri. With nothing playing, it becomes -1.
					int current_index = service_playlist.getCurrentIndex();
					if ((current_index == -1)
							|| (!AudioItem.areSame(service_playlist.getItem(current_index), audioService.getCurrentItem()))) {
						AudioItem last_item = audioService.getCurrentItem();
						if (last_item != null) {
							current_index = loaded.indexOf(last_item);
							if (current_index == -1) {
								current_index = loaded.indexOfUri(last_item.uri);
							}
						} else {
							current_index = -1;
						}
					}
					// An invalid index, including -1, leaves the loaded playlist's own current
					// index in place.
					if (loaded.isValidIndex(current_index)) {
						loaded.setCurrentIndex(current_index);
					}
				}
				// The service's playback state and duration are copied whenever the service
				// already had a playlist, so the row state and seek bar range match what is
				// playing.
				loaded.state = audioService.getState();
				if (seekBar != null) {
					seekBar.setMax(Math.max(audioService.getDuration(), 0));
				}
			}
			// Also reached when the service had no playlist at all, so the loaded one is installed
			// as the service's playlist.
			audioService.setPlaylist(loaded);
			audioService.playerType = 2;
		}
	}

	/**
	 * Keeps the text for onSaveInstanceState and looks up the title view lazily, because playTrack
	 * and onStop drop the cached reference.
	 */
	private void setStatusText(String message) {
		statusText = message;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(message);
		}
	}

	/**
	 * Marks the index as current, then starts the service with a play intent that carries the
	 * index. When the cache service holds a saved position for the track's uri, the intent also
	 * carries SEEK_TO so playback resumes there. The service connection is bound if it is not
	 * already. Without an adapter item or a bound audio service, only the current index changes.
	 */
	private void playTrack(final int index) {
		final Podcast_1586764447_410064de55 activity = this;
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		// The item is taken from the adapter rather than the playlist, so the index must be a
		// valid adapter position.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setCacheEnabled(true);
				// Uses the service's own play action string and class, so the intent matches
				// whatever AudioService expects.
				final Intent intent = new Intent(audioService.getPlayAction(), null, activity, audioService.getClass());
				intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", index);
				if (audioCacheService != null) {
					int last_position = audioCacheService.getProgress(item.uri);
					// Only negative progress values are skipped; a stored 0 still sends SEEK_TO 0.
					if (last_position >= 0) {
						intent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", last_position);
					}
				}
				activity.startService(intent);
				// Forces setStatusText to look the title view up again.
				trackTitleView = null;
				// Binding with the same intent lets playback start even if the connection dropped;
				// serviceBinding blocks onStart from binding a second time.
				if (!serviceBound) {
					serviceBinding = true;
					activity.bindService(intent, activity.audioConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	private View trackInfoView;

	/**
	 * Hands the item to SetRingtoneService after several checks: storage mounted, playlist
	 * present, valid index, and not a live stream. For TYPE_RINGTONE, isPhoneIdle must also hold;
	 * notification and alarm sounds skip that check. Each failed check shows a long toast instead
	 * of starting the service.
	 */
	private void setRingtone(final int itemNum, int ringtoneOrAlarm) {
		final Podcast_1586764447_410064de55 activity = this;
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(itemNum)) {
					item = playlist.getItem(itemNum);
				}
				if (item != null) {
					// A live stream has no fixed file to copy, so the type name is put into the
					// refusal message.
					if (item.type.isLiveStream()) {
						String ringtoneOrAlarmName = ringtoneTypeName(ringtoneOrAlarm);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneOrAlarmName), Toast.LENGTH_LONG).show();
					} else {
						// isPhoneIdle is true without a telephony manager or when the phone type
						// is anything but NONE.
						if ((isPhoneIdle()) || (ringtoneOrAlarm != RingtoneManager.TYPE_RINGTONE)) {
							Intent intent = new Intent(activity, SetRingtoneService.class);
							intent.putExtra("com.belrelia.audiobook.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.belrelia.audiobook.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.belrelia.audiobook.SetRingtoneService.RINGTONE_TYPE", ringtoneOrAlarm);
							activity.startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String type_name = ringtoneTypeName(ringtoneOrAlarm);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, type_name), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name. Any other value throws
	 * IllegalArgumentException; setRingtone is the caller and passes only the three handled types.
	 */
	private String ringtoneTypeName(int ringtoneOrAlarm) {
		int id = 0;
		switch (ringtoneOrAlarm) {
		case (RingtoneManager.TYPE_RINGTONE):
			id = R.string.ringtone;
			break;
		case (RingtoneManager.TYPE_ALARM):
			id = R.string.alarm_sound;
			break;
		case (RingtoneManager.TYPE_NOTIFICATION):
			id = R.string.notification_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneOrAlarm));
		}
		String s = getString(id);
		return s;
	}

	/**
	 * Lower-cases the activity name and appends the template, giving "podcast_event".
	 */
	private static String analyticsEventName() {
		final String eventType = ACTIVITYNAME;
		return eventType.toLowerCase() + EVENT_TEMPLATE;
	}

	/**
	 * Rebuilds the playlist from the track resource arrays through the PlaylistManager's EXPAND
	 * action and asks it to save after expanding. Before that, a playlist carrying the name,
	 * manual source, current shuffle mode, repeat OFF and the episode activity class is built
	 * without the arrays and published as the manager's current playlist. The result comes back as
	 * PLAYLIST_EXPANDED or an ERROR broadcast, and the refresh spinner runs until then.
	 */
	private void expandPlaylist() {
		final Podcast_1586764447_410064de55 activity = this;
		Intent intent = new Intent("com.belrelia.audiobook.Podcast_1586764447_410064de55.PlaylistManager.action.EXPAND", null,
				activity.getApplicationContext(), Podcast_1586764447_410064de55_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(activity);
		builder.name = "Podcast_1586764447_410064de55/podcast_playlist_46";
		builder.source = Playlist.PlaylistSource.MANUAL;

		// Read before the new playlist replaces the old one, so a shuffle choice survives a
		// refresh.
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.detailActivityClassName = "com.belrelia.audiobook.Podcast_1586764447_410064de55_Episode";

		Playlist new_playlist = builder.build();
		Podcast_1586764447_410064de55_PlaylistManager.setCurrentPlaylist(new_playlist);
		// Resource array ids are passed instead of the arrays, and the manager reads them itself.
		intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1586764447_410064de55_track_files);
		intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1586764447_410064de55_track_titles);
		intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1586764447_410064de55_track_descriptions);
		intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1586764447_410064de55_track_types);
		intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", "Podcast_1586764447_410064de55_playlist.json");
		intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		activity.startService(intent);
		// If the menu is not built yet, this only records the request in startProgressWhenReady.
		startRefreshProgress();
	}

	/**
	 * Marks that the activity is being kept for a configuration change; onPause clears the flag
	 * again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		final Podcast_1586764447_410064de55 activity = this;
		activity.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Creates the adapter on the first call, or pushes the current playlist and, if bound, the
	 * cache into the existing adapter, then restores the saved scroll position. It also runs
	 * deferred playback: autoPlayTrack takes priority over startPlaybackPending. Either one plays
	 * only when the service is stopped, or is paused on a different playlist, so a track already
	 * playing or paused in this list is not interrupted.
	 */
	private void refreshAdapter() {
		final Podcast_1586764447_410064de55 activity = this;
		if (activity.recyclerView == null) {
			return;
		}
		// The cache service may still be null here; the cache connection callback sets it on the
		// adapter once bound.
		if (activity.recyclerView.getAdapter() == null) {
			activity.recyclerView.setAdapter(new PlaylistAdapter(activity, activity, activity,
					activity.playlist, activity.audioCacheService, R.layout.podcast_list_row_podcast_1586764447_410064de55));
		} else {
			PlaylistAdapter pl_adapter = (PlaylistAdapter) activity.recyclerView
					.getAdapter();
			if (pl_adapter != null) {
				pl_adapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					pl_adapter.setCache(audioCacheService);
				}
			}
		}
		restoreScrollPosition();
		if ((playlist != null) && (audioService != null)) {
			boolean playing_current = false;
			// autoPlayTrack is cleared whether or not it played, so a launch request is tried at
			// most once here.
			if (autoPlayTrack >= 0) {
				boolean is_current = playlist.isSamePlaylist(audioService.getPlaylist());
				playing_current = (audioService.isStopped())
						|| ((audioService.isPaused()) && (!is_current));
				if (playing_current) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (startPlaybackPending) {
				boolean is_current = playlist.isSamePlaylist(audioService.getPlaylist());
				playing_current = (audioService.isStopped())
						|| ((audioService.isPaused()) && (!is_current));
				if (playing_current) {
					playTrack(0);
				}
			} else {
				// With no request pending, the method returns before startPlaybackPending is
				// touched.
				return;
			}

			startPlaybackPending = false;
		}
	}

	/**
	 * The shown playlist's mode comes first, then the service's, then SEQUENTIAL when neither
	 * exists.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffle_mode = null;
		if (shuffle_mode == null) {
			if (playlist != null) {
				shuffle_mode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					shuffle_mode = audioService.getShuffleMode();
				} else {
					shuffle_mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffle_mode;
	}

	/**
	 * Scrolls to the index stored by saveScrollPosition; 0 when nothing has been stored.
	 */
	private void restoreScrollPosition() {
		final Podcast_1586764447_410064de55 activity = this;
		SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt(Podcast_1586764447_410064de55.PREF_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Saves the first fully visible row, with -1 (no row fully visible) stored as 0, together with
	 * the playlist's state name and current index. commit writes synchronously, so the values are
	 * on disk before onPause returns.
	 */
	private void saveScrollPosition() {
		final Podcast_1586764447_410064de55 activity = this;
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(Podcast_1586764447_410064de55.PREF_LIST_INDEX, index);
					if (playlist != null) {
						String state = playlist.state.name();
						editor.putString(Podcast_1586764447_410064de55.PREF_PLAYER_STATE, state);
						int playlist_index = playlist.getCurrentIndex();
						editor.putInt(Podcast_1586764447_410064de55.PREF_CURRENT_TRACK, playlist_index);
					}
					// Without a layout manager nothing is saved at all, including the player
					// state.
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when both the service and the playlist exist and the service's playlist is the
	 * same one; AudioServiceReceiver drops all broadcasts while this is false.
	 */
	private boolean isCurrentPlaylist() {
		if ((audioService != null) && (playlist != null)) {
			boolean is_current = playlist.isSamePlaylist(audioService.getPlaylist());
			return is_current;
		} else {
			return false;
		}
	}

	/**
	 * Settings.System.canWrite exists from API 23. Earlier releases have no runtime check for
	 * this, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Runs a new CacheSyncTask through AsyncTask's default serial executor. It is called after
	 * each service connects, on player state changes and when a cache file finishes loading.
	 */
	private void startCacheSync() {
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null) {
			cacheSyncTask.execute(new Void[0]);
		}
	}

	/**
	 * Reports idle when no telephony manager is available, or when the phone type is anything
	 * other than PHONE_TYPE_NONE.
	 */
	private boolean isPhoneIdle() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (manager == null)
				|| (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Storage counts as mounted only in the MEDIA_MOUNTED state; read-only mounts fail this check.
	 */
	private static boolean isExternalStorageMounted() {
		final String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Expands the refresh action view as a spinner when the menu item exists. Otherwise it sets
	 * startProgressWhenReady, which onCreateOptionsMenu honours once the item is created.
	 */
	private void startRefreshProgress() {
		final Podcast_1586764447_410064de55 activity = this;
		if (activity.refreshMenuItem != null) {
			MenuItemCompat.expandActionView(activity.refreshMenuItem);
			activity.startProgressWhenReady = false;
		} else {
			activity.startProgressWhenReady = true;
		}
	}

	/**
	 * Clears the deferred flag too, so a menu built later does not start a spinner for work that
	 * already ended.
	 */
	private void stopRefreshProgress() {
		final Podcast_1586764447_410064de55 activity = this;
		if (activity.refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(activity.refreshMenuItem);
		}
		activity.startProgressWhenReady = false;
	}

	/**
	 * Publishes the current playlist on the manager and asks it to write the JSON file. onStop
	 * calls this for expandable playlists unless the manager is already saving or expanding, and
	 * PlaylistManagerReceiver calls it after each load.
	 */
	private void savePlaylist() {
		final Podcast_1586764447_410064de55 activity = this;
		final Intent intent = new Intent("com.belrelia.audiobook.Podcast_1586764447_410064de55.PlaylistManager.action.SAVE", null, activity, Podcast_1586764447_410064de55_PlaylistManager.class);
		intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", "Podcast_1586764447_410064de55_playlist.json");
		// The manager reads the playlist from this static slot rather than from the intent, so it
		// must be set before startService.
		Podcast_1586764447_410064de55_PlaylistManager.setCurrentPlaylist(playlist);
		activity.startService(intent);
	}

	/**
	 * Opens the episode detail screen for the index, sharing the playlist through the
	 * PlaylistManager's static slot instead of the intent. Negative indexes are ignored. CLEAR_TOP
	 * brings an existing detail activity in the task forward and clears what is above it. The
	 * launch is wrapped in an ActivityLauncher and handed to AdLoader.showInterstitial.
	 */
	@Override
	public final void openEpisode(final int index) {
		if (index < 0) {
			return;
		}
		int item_index = index;
		Intent intent = new Intent(this, Podcast_1586764447_410064de55_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", item_index);
		Podcast_1586764447_410064de55_PlaylistManager.setCurrentPlaylist(playlist);
		ActivityLauncher action = new ActivityLauncher(this, intent);
		AdLoader.showInterstitial(this, action);
	}

	/**
	 * Builds the long-press menu for a row. Each entry uses a CONTEXTMENU constant as its group
	 * and the row index as its item id, which is how onContextItemSelected decodes it. Remote
	 * items not yet downloaded get entries driven by their cache status. Local or downloaded items
	 * get play, pause, stop and rewind entries driven by the playlist state, plus delete when
	 * downloaded. Track info is added for any valid index, and share only when shareEnabled is
	 * set.
	 */
	@Override
	public final void buildContextMenu(ContextMenu menu, final int index) {
		// No menu entries are added at all without a playlist or for an out-of-range index.
		if (playlist == null) {
			return;
		}
		if (!playlist.isValidIndex(index)) {
			return;
		}
		AudioItem item = playlist.getItem(index);
		if (item != null) {
			menu.setHeaderTitle(item.title);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// All playback and download entries need the cache service; while it is unbound, only
		// track info and share can appear.
		if (audioCacheService != null) {
			// The service counts only when it holds this same playlist; play state of another list
			// does not affect this menu.
			boolean is_current_playlist = (audioService != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
			if ((item != null) && (item.isRemote()) && (!item.isLocalFile()) && (!audioCacheService.isDownloaded(item.uri))) {
				if (downloadEnabled) {
					String url = item.uri;
					CacheItem.CacheStatus status = audioCacheService.getStatus(url);
					// Download is offered unless the cache already has the item queued,
					// downloading, downloaded or playing.
					boolean can_download = (status != CacheItem.CacheStatus.QUEUED) && (status != CacheItem.CacheStatus.DOWNLOADING)
							&& (status != CacheItem.CacheStatus.DOWNLOADED) && (status != CacheItem.CacheStatus.PLAYING);
					if (can_download) {
						// Download-and-play is hidden while the item streams, leaving plain
						// download.
						if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
							final String menu_title = getString(R.string.audio_context_menu_download_and_play);
							menu.add(CONTEXTMENU_DOWNLOAD_AND_PLAY, index, Menu.NONE, menu_title);
						}
						final String menu_title = getString(R.string.audio_context_menu_download);
						menu.add(CONTEXTMENU_DOWNLOAD, index, Menu.NONE, menu_title);
					}
				}
				String url = item.uri;
				boolean can_cancel = audioCacheService.getStatus(url) == CacheItem.CacheStatus.DOWNLOADING;
				if (can_cancel) {
					final String menu_title = getString(R.string.audio_context_menu_cancel_download);
					menu.add(CONTEXTMENU_CANCEL_DOWNLOAD, index, Menu.NONE, menu_title);
				}
				CacheItem.CacheStatus status = audioCacheService.getStatus(url);
				// Stream is offered unless the item is already streaming, downloading, downloaded
				// or playing.
				boolean can_stream = (status != CacheItem.CacheStatus.STREAMING) && (status != CacheItem.CacheStatus.DOWNLOADING)
						&& (status != CacheItem.CacheStatus.DOWNLOADED) && (status != CacheItem.CacheStatus.PLAYING);
				if (can_stream) {
					final String menu_title = getString(R.string.audio_context_menu_stream);
					menu.add(CONTEXTMENU_STREAM, index, Menu.NONE, menu_title);
				}
				// A row is current only if the service holds this playlist and the row is the
				// playlist's current index.
				boolean is_item_current = (is_current_playlist) && (playlist.isCurrentIndex(index));
				if ((is_item_current) && (audioService.isPlaying())) {
					final String menu_title = getString(R.string.audio_context_menu_pause);
					menu.add(CONTEXTMENU_PAUSE, index, Menu.NONE, menu_title);
				}
				// For the current row, stop shows while playing or paused, and rewind joins it
				// only when the service position is past 0.
				if ((is_item_current) && ((audioService.isPlaying()) || (audioService.isPaused()))) {
					final String menu_title = getString(R.string.audio_context_menu_stop);
					menu.add(CONTEXTMENU_STOP, index, Menu.NONE, menu_title);
					is_item_current = (audioService != null) && (audioService.getPosition() > 0);
					if (is_item_current) {
						final String menu_title2 = getString(R.string.audio_context_menu_rewind);
						menu.add(CONTEXTMENU_REWIND, index, Menu.NONE, menu_title2);
					}
				} else if (audioCacheService.getProgress(item.uri) > 0) {
					// For other rows, rewind is offered when the cache holds a saved position
					// above 0 for the item's uri.
					final String menu_title = getString(R.string.audio_context_menu_rewind);
					menu.add(CONTEXTMENU_REWIND, index, Menu.NONE, menu_title);
				}
			} else {
				// Play is offered unless this row is current and the playlist state is Playing, so
				// a paused current row can be resumed from here.
				boolean is_item_current = (is_current_playlist) && (playlist.isCurrentIndex(index));
				AudioService.PlaybackState state = playlist.state;
				if ((!is_item_current) || (state != AudioService.PlaybackState.Playing)) {
					final String menu_title = getString(R.string.audio_context_menu_play);
					menu.add(CONTEXTMENU_PLAY, index, Menu.NONE, menu_title);
				}
				if (is_item_current) {
					// Pause covers Preparing as well as Playing, so a track still loading can be
					// held.
					if ((state == AudioService.PlaybackState.Playing) || (state == AudioService.PlaybackState.Preparing)) {
						final String menu_title = getString(R.string.audio_context_menu_pause);
						menu.add(CONTEXTMENU_PAUSE, index, Menu.NONE, menu_title);
					}
					// Stop is offered in any state other than Stopped, including Paused and
					// Preparing.
					if (state != AudioService.PlaybackState.Stopped) {
						final String menu_title = getString(R.string.audio_context_menu_stop);
						menu.add(CONTEXTMENU_STOP, index, Menu.NONE, menu_title);
					}
					is_item_current = ((audioService != null) && (audioService.getPosition() > 0));
					if (is_item_current) {
						final String menu_title2 = getString(R.string.audio_context_menu_rewind);
						menu.add(CONTEXTMENU_REWIND, index, Menu.NONE, menu_title2);
					}
				} else if (audioCacheService.getProgress(item.uri) > 0) {
					final String menu_title = getString(R.string.audio_context_menu_rewind);
					menu.add(CONTEXTMENU_REWIND, index, Menu.NONE, menu_title);
				}
				// Delete appears only for items whose file the cache reports as downloaded.
				if ((item != null) && (audioCacheService.isDownloaded(item.uri))) {
					final String menu_title = getString(R.string.audio_context_menu_delete);
					menu.add(CONTEXTMENU_DELETE, index, Menu.NONE, menu_title);
				}
			}
		}
		// Passed as a string resource id, unlike the other entries, which are resolved through
		// getString first.
		menu.add(CONTEXTMENU_GET_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
		if (shareEnabled) {
			final String menu_title = getString(R.string.audio_context_menu_share);
			menu.add(CONTEXTMENU_SHARE_TRACK, index, Menu.NONE, menu_title);
		}
	}

	/**
	 * The localized activity title, passed with the analytics calls.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		String activity_title = getString(R.string.Podcast_1586764447_410064de55_activity_title);
		return activity_title;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return ACTIVITYNAME;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Class names read from a string array resource, used by the base activity for parent
	 * navigation.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		final Podcast_1586764447_410064de55 activity = this;
		return activity.getResources().getStringArray(
				R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Delegates to the shared checker with the "material" tag.
	 */
	@Override
	protected boolean isParentReachable() {
		final Podcast_1586764447_410064de55 activity = this;
		return parentChecker.isReachable(activity,
				"material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Only the write-settings return is handled here. If the grant now holds and a request is
	 * pending, the storage step runs next through setRingtoneWithPermission; otherwise the pending
	 * request is dropped. Every request code is still passed on to the superclass.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_WRITE_SETTINGS: {
			if (canWriteSettings()) {
				if ((pendingPermissionRequest != -1) && (pendingPermissionItem != -1)) {
					final int requestId = pendingPermissionRequest;
					final int itemNum = pendingPermissionItem;
					setRingtoneWithPermission(requestId, itemNum);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionItem = -1;
			}
			break;
		}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the player controls. Play installs this playlist in the service and plays from the
	 * playlist's current index, or 0 without a playlist. Pause and stop send the service's own
	 * actions. Previous and next go through the service when it holds this playlist; otherwise
	 * they only move this playlist's cursor and redraw the list.
	 */
	@Override
	public void onClick(View v) {
		final Podcast_1586764447_410064de55 activity = this;
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Installing the playlist first makes the index in the intent refer to this
					// list even if the service was playing another.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					final Intent intent = new Intent(audioService.getPlayAction(), null, activity, audioService.getClass());
					int index = 0;
					if (playlist != null) {
						index = playlist.getCurrentIndex();
					}
					intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", index);
					intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
					activity.startService(intent);
					analyticsEventName();
					activity.getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getPauseAction(), null, activity, audioService.getClass());
					activity.startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null, activity, audioService.getClass());
					activity.startService(intent);
				}
			} else if (id == R.id.prev) {
				// When another list is playing, previous only moves this playlist's current index
				// and does not start playback.
				boolean is_current = isCurrentPlaylist();
				if (is_current) {
					final Intent intent = new Intent(audioService.getPreviousAction(), null, activity, audioService.getClass());
					activity.startService(intent);
				} else if (activity.playlist != null) {
					activity.playlist.previous();
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				boolean is_current = isCurrentPlaylist();
				if (is_current) {
					final Intent intent = new Intent(audioService.getNextAction(), null, activity, audioService.getClass());
					activity.startService(intent);
				} else if (activity.playlist != null) {
					activity.playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				String message = null;
				// Toggles between SEQUENTIAL and SHUFFLE based on getShuffleMode; any other mode
				// also switches to SEQUENTIAL.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
					setShuffleMode(shuffleMode, message);
				} else {
					Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
					setShuffleMode(shuffleMode, message);
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, starting from OFF
				// without a playlist; each step shows its message through the shared toast.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
				case OFF: {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					String message = getString(R.string.repeating_current_song);
					setRepeatMode(repeatMode, message);
					break;
				}
				case ONE_TRACK: {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					String message = getString(R.string.repeating_all_songs);
					setRepeatMode(repeatMode, message);
					break;
				}
				case ALL_TRACKS: {
					repeatMode = Playlist.RepeatMode.OFF;
					String message = getString(R.string.repeat_is_off);
					setRepeatMode(repeatMode, message);
					break;
				}
				default:break;
				}
			}
		}
	}

	/**
	 * Decodes an entry built by buildContextMenu: the group id picks the action and the item id is
	 * the row index. An item id of -1 goes straight to the superclass, as does any unknown group,
	 * because listener is reset to false there.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int groupId = item.getGroupId();
		boolean listener = false;
		final int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		listener = true;
		// Most branches silently do nothing when the playlist, item or service they need is
		// missing, and still report the item as handled.
		switch (groupId) {
		case CONTEXTMENU_SET_RINGTONE:
			// The write-settings grant is checked first and the storage permission second; each
			// step stores the pending request so the chain can resume from its callback.
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(REQUEST_SET_RINGTONE, index);
				} else {
					requestWriteSettingsThen(REQUEST_SET_RINGTONE, index);
				}
			}
			break;
		// Set Notification tone
		case CONTEXTMENU_SET_NOTIFICATION:
			if (notificationAllowed) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(REQUEST_SET_NOTIFICATION, index);
				} else {
					requestWriteSettingsThen(REQUEST_SET_NOTIFICATION, index);
				}
			}
			break;
		// Set Alarm
		case CONTEXTMENU_SET_ALARM:
			if (alarmAllowed) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(REQUEST_SET_ALARM, index);
				} else {
					requestWriteSettingsThen(REQUEST_SET_ALARM, index);
				}
			}
			break;
		// Share track
		case CONTEXTMENU_SHARE_TRACK:
			if (shareEnabled) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem transcript_ = null;
					transcript_ = playlist.getItem(index);
					if (transcript_ != null) {
						// Uses the same share text as the options-menu share when that item
						// describes a playlist entry.
						String message = describeItem(transcript_);
						if (message.length() == 0) {
							message = getString(R.string.listening_to,
									AppUtils.getAppName(this, contentMode));
						}
						// A plain-text ACTION_SEND lets any app that accepts shared text receive
						// the message.
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT,
								message);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		// Get track info
		case CONTEXTMENU_GET_TRACK_INFO:
			if (playlist != null) {
				AudioItem transcript_ = null;
				transcript_ = playlist.getItem(index);
				if (transcript_ != null) {
					// The item is stored before showDialog because onPrepareDialog reads it to
					// pick and start the lookup task.
					gettingTrackItem = transcript_;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;
		// Download and play track
		case CONTEXTMENU_DOWNLOAD_AND_PLAY:
			if (playlist != null) {
				AudioItem file_ = null;
				file_ = playlist.getItem(index);
				if (file_ != null) {
					// Only remote files can be downloaded; live streams are excluded because they
					// have no fixed length.
					if ((file_.isRemote()) && (!file_.type.isLiveStream())) {
						// Each request gets a new id so its play PendingIntent does not replace
						// one still held for another download.
						final int startId = IdGenerator.next();
						PendingIntent intent_ = buildPlayPendingIntent(this, playlist, index, file_.title, startId);
						if (intent_ != null) {
							// With the cache bound, the download is requested directly with the
							// play PendingIntent attached; otherwise a DOWNLOAD intent with
							// AUTOPLAY and AUTOPLAY_INTENT extras carries the same request to the
							// service.
							if (audioCacheService != null) {
								audioCacheService.download(file_.uri, false, true, intent_);
							}
							else {
								Intent intent_download = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent_download.putExtra("com.belrelia.audiobook.extra.FROM_URI", file_.uri);
								intent_download.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", true);
								intent_download.putExtra("com.belrelia.audiobook.extra.AUTOPLAY_INTENT", intent_);
								startService(intent_download);
							}
							analyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			break;
		// Download track
		case CONTEXTMENU_DOWNLOAD:
			if (playlist != null) {
				AudioItem file_ = null;
				file_ = playlist.getItem(index);
				if (file_ != null) {
					if ((file_.isRemote()) && (!file_.type.isLiveStream())) {
						// An unbound cache service is reached through a DOWNLOAD intent with
						// AUTOPLAY false instead of a direct call.
						if (audioCacheService == null) {
							Intent intent_download = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent_download.putExtra("com.belrelia.audiobook.extra.FROM_URI", file_.uri);
							intent_download.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", false);
							startService(intent_download);
						} else {
							audioCacheService.download(file_.uri, false);
						}
					}
				}
			}
			break;
		// Cancel download
		case CONTEXTMENU_CANCEL_DOWNLOAD:
			// Cancelling needs the bound cache service; without it the entry does nothing.
			if ((playlist != null) && (audioCacheService != null)) {
				AudioItem file_ = null;
				file_ = playlist.getItem(index);
				if (file_ != null) {
					audioCacheService.cancelDownload(file_.uri);
				}
			}
			break;
		// Stream or play track
		case CONTEXTMENU_STREAM:
		// Stream and play both go through playTrack with cache enabled on the service.
		case CONTEXTMENU_PLAY:
			playTrack(index);
			analyticsEventName();
			getActivityTitleForAnalytics();
			break;
		// Pause track
		case CONTEXTMENU_PAUSE:
			// Pause and stop act only if the row is the current track of the playlist the service
			// holds, so a stale menu cannot pause another list.
			if ((audioService != null) && (playlist != null)) {
				boolean is_current = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean is_item_current = (is_current) && (playlist.isCurrentIndex(index));
				if (is_item_current) {
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);
					final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		// Stop track
		case CONTEXTMENU_STOP:
			if ((audioService != null) && (playlist != null)) {
				boolean is_current = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean is_item_current = (is_current) && (playlist.isCurrentIndex(index));
				if (is_item_current) {
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;

		case CONTEXTMENU_REWIND:
			// For the current track, the service seeks to 0 and the cache's saved progress is
			// reset as well, so a later playTrack does not seek back. For other rows, only the
			// saved progress is reset, which needs the cache service. The list is redrawn whenever
			// something changed.
			if ((audioService != null) && (playlist != null)) {
				boolean success = false;
				boolean is_current = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean is_item_current = (is_current) && (playlist.isCurrentIndex(index));
				if (is_item_current) {
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						String url = playlist.getUri(index);
						audioCacheService.setProgress(url, 0);
					}
					success = true;
				} else if (audioCacheService != null) {
					String url = playlist.getUri(index);
					audioCacheService.setProgress(url, 0);
					success = true;
				}
				if (success) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;

		case CONTEXTMENU_DELETE:
			if (playlist != null) {
				AudioItem file_ = null;
				file_ = playlist.getItem(index);
				if (file_ != null) {
					// Without the bound cache service the deletion goes out as a DELETE intent;
					// the result arrives as a DELETED broadcast either way.
					if (audioCacheService == null) {
						Intent intent_delete = new Intent("com.belrelia.audiobook.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent_delete.putExtra("com.belrelia.audiobook.extra.FROM_URI", file_.uri);
						startService(intent_delete);
					} else {
						audioCacheService.deleteCache(file_.uri);
					}
				}
			}
			break;
		// Unknown groups are not consumed here, so the superclass can handle them.
		default:
			listener = false;
			break;
		}
		if (listener) {
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Sets up the list, restores track info and progress flags from a saved bundle, then obtains
	 * the playlist. If the manager is already loading or expanding, the activity waits for its
	 * broadcast. If the tracks are expandable, it requests a load. Otherwise it builds the
	 * playlist from resources at once and fills the adapter.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		final Podcast_1586764447_410064de55 activity = this;
		super.onCreate(savedInstanceState);
		// The local broadcast manager must exist before onStart registers the receivers.
		activity.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		activity.setToolbarTitle(R.string.Podcast_1586764447_410064de55_activity_title);
		activity.recyclerView = (RecyclerView) activity.findViewById(R.id.recycler);
		// Lets the list skip relayout when item contents change without changing the list's size.
		activity.recyclerView.setHasFixedSize(true);
		activity.layoutManager = new LinearLayoutManager(this);
		activity.recyclerView.setLayoutManager(activity.layoutManager);
		// contentMode starts at -1, so the accent colour is fetched on the first onCreate.
		if (contentMode == -1) {
			contentMode = AppUtils.getAccentColor(activity);
		}
		boolean hasTrackInfo = false;
		// Restores the dialog state and flags written by onSaveInstanceState; the key strings must
		// match those used there.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// A pending lookup counts as track info too, so the load below is requested with no
			// age allowance.
			hasTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackItem != null) {
				hasTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The title line is restored only when text was saved; a null leaves the layout's
			// default.
			if (statusText != null) {
				setStatusText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		final Intent intent = getIntent();
		// The auto-play request is read only on a fresh start, so recreating the activity does not
		// replay it.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Cleared on every create; in the shown code nothing sets it to true afterwards.
		startPlaybackPending = false;
		// A busy manager will broadcast its result later, so no load or build is started here.
		boolean is_playlist_busy = Podcast_1586764447_410064de55_PlaylistManager.isLoadingOrExpanding(activity);
		if (is_playlist_busy) {
			// Expandability is recomputed only on a fresh start; after recreation the values
			// restored above stand.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1586764447_410064de55_track_types, R.array.Podcast_1586764447_410064de55_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Only an expansion shows the refresh spinner; a plain load does not.
			boolean is_playlist_expanding = Podcast_1586764447_410064de55_PlaylistManager.isExpanding(activity);
			if (is_playlist_expanding) {
				activity.startRefreshProgress();
			}
		} else {
			// The manager is idle, so this activity decides how to obtain the playlist.
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1586764447_410064de55_track_types, R.array.Podcast_1586764447_410064de55_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 0 while track info is shown or pending; otherwise 86400000 ms, one day.
				long min_playlist_cache_age = ((showingTrackInfo) || (hasTrackInfo) ? 0L : 86400000L);
				activity.loadPlaylist(min_playlist_cache_age);
			} else {
				// A playlist that cannot be expanded is built directly from the four resource
				// arrays, with the current shuffle mode and repeat OFF.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Podcast_1586764447_410064de55/podcast_playlist_46";
				builder = builder.fromResources(this, R.array.Podcast_1586764447_410064de55_track_files, R.array.Podcast_1586764447_410064de55_track_titles, R.array.Podcast_1586764447_410064de55_track_descriptions, R.array.Podcast_1586764447_410064de55_track_types);
				builder.source = Playlist.PlaylistSource.MANUAL;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.detailActivityClassName = "com.belrelia.audiobook.Podcast_1586764447_410064de55_Episode";
				activity.playlist = builder.build();
				activity.refreshAdapter();
			}
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Ad layout is filled here and again from onDelayedAdLoad.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager) activity.getSystemService(WINDOW_SERVICE);
		// Rotation is taken from the default display once the window manager is available.
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			activity.rotation = display.getRotation();
		}
	}

	/**
	 * Builds the two managed dialogs once; their contents are set each time in onPrepareDialog.
	 * The info dialog keeps its inflated view in trackInfoView for that purpose, and both OK and
	 * cancel mark it as no longer showing.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_TRACK_INFO:
			final Podcast_1586764447_410064de55 activity = this;
			{
				final LayoutInflater inflater = LayoutInflater.from(activity);
				final View dialogView = inflater.inflate(R.layout.audio_track_info, null);
				// Without this reference, onPrepareDialog and onSaveInstanceState could not reach
				// the dialog's text views and scroll view.
				activity.trackInfoView = dialogView;
				dialog = new AlertDialog.Builder(this).setView(dialogView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(
									DialogInterface dialog, int id) {
								activity.showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(
									DialogInterface dialog) {
								activity.showingTrackInfo = false;
							}
						})
						.create();
			}
			break;
		case DIALOG_GETTING_TRACK_INFO:
			{
				// An indeterminate progress dialog stays up until showTrackInfo removes it or the
				// user cancels.
				ProgressDialog progress_dialog = new ProgressDialog(this);
				dialog = progress_dialog;
				progress_dialog.setMessage(getString(R.string.getting_track_info));
				progress_dialog.setIndeterminate(true);
				progress_dialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								// Cancelling stops the running lookup and removes the dialog, so
								// the next showDialog builds a fresh one; with no task running,
								// the listener does nothing further.
								if (trackInfoTask != null) {
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									gettingTrackItem = null;
									removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							}
						});
			}
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Inflates the list menu. The share item is pinned to the action bar with its icon when
	 * shareShownInMenu is set, and removed otherwise. The refresh item is kept only when
	 * needRefreshAction holds, and a spinner requested before the menu existed starts now. The
	 * base class's three-argument variant adds its own items.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final Podcast_1586764447_410064de55 activity = this;
		MenuInflater menuInflater = activity.getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareShownInMenu) {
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
		// refreshMenuItem must be set before startRefreshProgress, or the request would only be
		// deferred again.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	/**
	 * Reloads the ad view after the base class's delayed ad step.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any running lookup so its result is not delivered to a destroyed activity, then
	 * drops the references.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles the options menu. Every branch that reports handling returns true; repeat items
	 * without a playlist fall through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final Podcast_1586764447_410064de55 activity = this;
		final int id = item.getItemId();
		boolean was_item_handled = false;
		if (id == R.id.goto_current_track) {
			was_item_handled = true;
			if (playlist != null) {
				if (audioService != null) {
					boolean is_current = playlist.isSamePlaylist(audioService.getPlaylist());
					int index_ = playlist.getCurrentIndex();
					// Opens the current track only when the service holds this playlist and there
					// is a current index; otherwise a toast says there is no current track.
					if (is_current && (index_ != -1)) {
						Intent intent = new Intent(this, Podcast_1586764447_410064de55_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", index_);
						Podcast_1586764447_410064de55_PlaylistManager.setCurrentPlaylist(playlist);
						activity.startActivity(intent);
						return true;
					}
				}
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		} else if (id == R.id.refresh) {
			// The scroll position is saved before the expansion rebuilds the list, so
			// refreshAdapter can restore it afterwards.
			activity.saveScrollPosition();
			activity.expandPlaylist();
			analyticsEventName();
			activity.getActivityTitleForAnalytics();
			was_item_handled  = true;
		} else if (id == R.id.share) {
			Intent intent = null;
			String message = "";
			// Share prefers the service's now-playing text while it is active, skipping empty text
			// and the no_track placeholder, followed by the current item's uri. Otherwise it
			// describes this playlist's current item; if nothing applies, it names the app.
			if ((audioService != null) && (audioService.isActive())) {
				String title_ = audioService.getNowPlayingText();
				if ((title_ != null) && (title_.length() > 0)
						&& (!title_.equals(getString(R.string.no_track)))) {
					message = getString(R.string.listening_to, title_);
				}
				AudioItem transcript_ = null;
				transcript_ = audioService.getCurrentItem();
				if (transcript_ != null) {
					if (message.length() > 0) {
						message = message + " ";
					}
					message = message + transcript_.uri;
				}
			} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				// describeItem is used only when the playlist has a current index.
				message = describeItem(playlist.getCurrentItem());
			}
			if (message.length() == 0) {
				message = getString(R.string.listening_to,
						AppUtils.getAppName(this, contentMode));
			}
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, message);
			activity.startActivity(intent);
			was_item_handled  = true;
		} else if (id == R.id.repeat_mode_off) {
			// Menu repeat choices need a playlist and set the mode without a toast.
			if (playlist != null) {
				Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(newRepeatMode, null);
				was_item_handled  = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(newRepeatMode, null);
				was_item_handled  = true;
			}
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(newRepeatMode, null);
				was_item_handled  = true;
			}
		} else if (id == R.id.shuffle_mode_off) {
			// Shuffle choices work even without a playlist, updating the service alone and showing
			// a toast.
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			was_item_handled  = true;
		} else if (id == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			was_item_handled  = true;
		} else if (id == R.id.stop) {
			if (audioService != null) {
				final Intent intent = new Intent(audioService.getStopAction(), null,
						activity, audioService.getClass());
				activity.startService(intent);
			}
			was_item_handled  = true;
		} else if (id == R.id.preferences) {
			was_item_handled = true;
			final Intent intent = new Intent(this, PodcastPreferences.class);
			activity.startActivity(intent);
		}
		if (!(was_item_handled)) {
			return super.onOptionsItemSelected(item);
		} else {
			return true;
		}
	}

	/**
	 * Saves the scroll position and player state each time the screen leaves the foreground.
	 */
	@Override
	public void onPause() {
		final Podcast_1586764447_410064de55 activity = this;
		super.onPause();
		activity.saveScrollPosition();
		activity.retainingInstance = false;
	}

	/**
	 * For the info dialog, each optional section (artist, album, year, status, description) shows
	 * its heading, divider line and text only when its string is non-empty, and hides all three
	 * otherwise. For the progress dialog, it starts the lookup that fits the item: a
	 * RemoteInfoTask for a live stream whose uri passes hasNewHtml, an AssetInfoTask on the
	 * bundled asset, or a StreamInfoTask on the uri.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		final Podcast_1586764447_410064de55 activity = this;
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
			// The view is filled only while the dialog is marked as showing and has been inflated.
			if ((activity.showingTrackInfo) && (activity.trackInfoView != null)) {
				TextView label = (TextView) activity.trackInfoView.findViewById(R.id.title_text);
				if (label != null) {
					// An empty or missing title shows the track_has_no_title string instead.
					String title_text = ((activity.trackInfoTitle != null) && (activity.trackInfoTitle
							.length() > 0)) ? activity.trackInfoTitle
							: getString(R.string.track_has_no_title);
					label.setText(title_text);
				}
				View item = activity.trackInfoView.findViewById(R.id.artist_heading);
				View subitem = activity.trackInfoView.findViewById(R.id.artist_line);
				TextView text_view = (TextView) activity.trackInfoView
						.findViewById(R.id.artist_text);
				if ((activity.trackInfoArtist != null)
						&& (activity.trackInfoArtist.length() > 0)) {
					if (item != null) {
						item.setVisibility(View.VISIBLE);
					}
					if (subitem != null) {
						subitem.setVisibility(View.VISIBLE);
					}
					if (text_view != null) {
						text_view.setText(activity.trackInfoArtist);
						text_view.setVisibility(View.VISIBLE);
					}
				} else {
					if (item != null) {
						item.setVisibility(View.GONE);
					}
					if (subitem != null) {
						subitem.setVisibility(View.GONE);
					}
					if (text_view != null) {
						text_view.setVisibility(View.GONE);
					}
				}
				item = activity.trackInfoView.findViewById(R.id.album_heading);
				subitem = activity.trackInfoView.findViewById(R.id.album_line);
				text_view = (TextView) activity.trackInfoView
						.findViewById(R.id.album_text);
				if ((activity.trackInfoAlbum != null)
						&& (activity.trackInfoAlbum.length() > 0)) {
					if (item != null) {
						item.setVisibility(View.VISIBLE);
					}
					if (subitem != null) {
						subitem.setVisibility(View.VISIBLE);
					}
					if (text_view != null) {
						text_view.setText(activity.trackInfoAlbum);
						text_view.setVisibility(View.VISIBLE);
					}
				} else {
					if (item != null) {
						item.setVisibility(View.GONE);
					}
					if (subitem != null) {
						subitem.setVisibility(View.GONE);
					}
					if (text_view != null) {
						text_view.setVisibility(View.GONE);
					}
				}
				item = activity.trackInfoView.findViewById(R.id.year_heading);
				subitem = activity.trackInfoView.findViewById(R.id.year_line);
				text_view = (TextView) activity.trackInfoView
						.findViewById(R.id.year_text);
				if ((activity.trackInfoYear != null)
						&& (activity.trackInfoYear.length() > 0)) {
					if (item != null) {
						item.setVisibility(View.VISIBLE);
					}
					if (subitem != null) {
						subitem.setVisibility(View.VISIBLE);
					}
					if (text_view != null) {
						text_view.setText(activity.trackInfoYear);
						text_view.setVisibility(View.VISIBLE);
					}
				} else {
					if (item != null) {
						item.setVisibility(View.GONE);
					}
					if (subitem != null) {
						subitem.setVisibility(View.GONE);
					}
					if (text_view != null) {
						text_view.setVisibility(View.GONE);
					}
				}
				item = activity.trackInfoView.findViewById(R.id.shoutcast_heading);
				subitem = activity.trackInfoView.findViewById(R.id.shoutcast_line);
				text_view = (TextView) activity.trackInfoView
						.findViewById(R.id.shoutcast_text);
				if ((activity.trackInfoShoutcast != null)
						&& (activity.trackInfoShoutcast.length() > 0)) {
					if (item != null) {
						item.setVisibility(View.VISIBLE);
					}
					if (subitem != null) {
						subitem.setVisibility(View.VISIBLE);
					}
					if (text_view != null) {
						text_view.setText(activity.trackInfoShoutcast);
						text_view.setVisibility(View.VISIBLE);
					}
				} else {
					if (item != null) {
						item.setVisibility(View.GONE);
					}
					if (subitem != null) {
						subitem.setVisibility(View.GONE);
					}
					if (text_view != null) {
						text_view.setVisibility(View.GONE);
					}
				}
				item = activity.trackInfoView.findViewById(R.id.description_heading);
				subitem = activity.trackInfoView.findViewById(R.id.description_line);
				text_view = (TextView) activity.trackInfoView
						.findViewById(R.id.description_text);
				if ((activity.trackInfoDescription != null)
						&& (activity.trackInfoDescription.length() > 0)) {
					if (item != null) {
						item.setVisibility(View.VISIBLE);
					}
					if (subitem != null) {
						subitem.setVisibility(View.VISIBLE);
					}
					if (text_view != null) {
						text_view.setText(activity.trackInfoDescription);
						text_view.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the description text has been laid
						// out; scrolling earlier could be clamped to the old height.
						final ScrollView scroll_view = (ScrollView) activity.trackInfoView
								.findViewById(R.id.scrollview);
						if (scroll_view != null) {
							scroll_view.post(new Runnable() {
								@Override
								public final void run() {
									scroll_view.scrollTo(0,
											activity.trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (item != null) {
						item.setVisibility(View.GONE);
					}
					if (subitem != null) {
						subitem.setVisibility(View.GONE);
					}
					if (text_view != null) {
						text_view.setVisibility(View.GONE);
					}
				}
			}
			break;
		case DIALOG_GETTING_TRACK_INFO:
			// Read into a local so the branches below act on one item even if the field changes.
			final AudioItem item_ = gettingTrackItem;
			if (item_ != null) {
				if (item_.type.isLiveStream()) {
					if (hasNewHtml(item_.uri)) {
						gettingTrackItem = item_;
						RemoteInfoTask task_ = new RemoteInfoTask(new Podcast_1586764447_410064de55$15(activity, item_));
						activity.trackInfoTask = task_;
						task_.execute(new String[] { item_.uri });
						return;
					}
					// A live stream whose uri equals lastBadHtml gets an empty result at once,
					// without any network task.
					activity.showTrackInfo(item_, TrackInfo2.empty());
					return;
				}
				gettingTrackItem = item_;
				final TrackInfoCallback task_callback = new Podcast_1586764447_410064de55$16(activity, item_);
				// Assets are opened through the asset manager rather than by uri; the path gets
				// the playlist folder as a prefix when the folder is set and non-empty.
				if (item_.isAsset()) {
					AssetInfoTask task_ = new AssetInfoTask(task_callback);
					activity.trackInfoTask = task_;
					try {
						String url_ = item_.uri;
						String folder_ = playlist != null ? playlist.folder : null;
						String path_ = ((folder_ != null) && (!("".equals(folder_)))) ? folder_ + "/" + url_ : url_;
						task_.execute(new AssetFileDescriptor[] { getAssets().openFd(path_) });
						return;
					} catch (IOException exception) {
						exception.printStackTrace();
						activity.trackInfoTask = null;
						activity.gettingTrackItem = null;
						if (activity.handler != null) {
							activity.handler.post(new Podcast_1586764447_410064de55$17(activity, item_));
						}
						return;
					}
				}
				// Every other item, local or remote, is read through StreamInfoTask using its uri.
				StreamInfoTask task_ = new StreamInfoTask(task_callback);
				activity.trackInfoTask = task_;
				task_.execute(new String[] { item_.uri });
				return;
			}
			// No item to look up, for example after a restore with nothing pending: the progress
			// dialog is removed and the failure toast shown on the next loop pass.
			if (activity.handler != null) {
				activity.handler.post(new Podcast_1586764447_410064de55$18(activity));
			}
			break;
		}
	}

	/**
	 * The go-to-current-track item is visible only while the service holds this playlist and it
	 * has a current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem goto_current_track_ = menu.findItem(R.id.goto_current_track);
		if (goto_current_track_ != null) {
			boolean is_playlist_started = false;
			if ((playlist != null) && (audioService != null)) {
				boolean is_current = playlist.isSamePlaylist(audioService.getPlaylist());
				int item_index = playlist.getCurrentIndex();
				if ((is_current) && (item_index != -1)) {
					is_playlist_started = true;
				}
			}
			goto_current_track_.setVisible(is_playlist_started);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Reads the item from pendingPermissionItem, which was stored before the request. An empty
	 * result, as when the request is interrupted, or a denial does nothing. The pending pair is
	 * cleared for every request code, including codes passed on to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_SET_RINGTONE: {
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case REQUEST_SET_NOTIFICATION: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case REQUEST_SET_ALARM: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		}
		pendingPermissionRequest = -1;
		pendingPermissionItem = -1;
	}

	/**
	 * For expandable playlists, the manager's saved status decides the refresh on return: EXPANDED
	 * runs the expansion again, SAVED reloads with the one-day allowance, and any other status
	 * leaves the list alone. The ad loader is reset first.
	 */
	@Override
	protected void onRestart() {
		final Podcast_1586764447_410064de55 activity = this;
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus playlist_status = Podcast_1586764447_410064de55_PlaylistManager
					.readStatus(activity);
			if (playlist_status == PlaylistStatus.EXPANDED) {
				activity.expandPlaylist();
			} else if (playlist_status == PlaylistStatus.SAVED) {
				activity.loadPlaylist(86400000L);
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
	 * Saves everything onCreate restores. The dialog's scroll offset is read from the live view
	 * only while the dialog is showing; otherwise no offset is written and onCreate falls back to
	 * 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle dest) {
		final Podcast_1586764447_410064de55 activity = this;
		super.onSaveInstanceState(dest);
		// The pending lookup item is written only when present; onCreate reads back null when the
		// key is absent.
		if (activity.gettingTrackItem != null) {
			dest.putParcelable("GettingTrackInfo", activity.gettingTrackItem);
		}
		dest.putString("LastBad7Html", activity.lastBadHtml);
		dest.putBoolean("ShowingTrackInfo", activity.showingTrackInfo);
		if ((activity.showingTrackInfo) && (activity.trackInfoView != null)) {
			View view = activity.trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				activity.trackInfoScrollY = view.getScrollY();
				dest.putInt("TrackInfoScrollY", activity.trackInfoScrollY);
			}
		}
		dest.putString("TrackInfoTitle", activity.trackInfoTitle);
		dest.putString("TrackInfoAlbum", activity.trackInfoAlbum);
		dest.putString("TrackInfoArtist", activity.trackInfoArtist);
		dest.putString("TrackInfoYear", activity.trackInfoYear);
		dest.putString("TrackInfoShoutcast", activity.trackInfoShoutcast);
		dest.putString("TrackInfoDescription", activity.trackInfoDescription);
		dest.putBoolean("StartProgressWhenActionReady", activity.startProgressWhenReady);
		dest.putBoolean("NeedRefreshAction", activity.needRefreshAction);
		dest.putBoolean("PlaylistIsExpandable", activity.playlistExpandable);
		dest.putString("StatusText", activity.statusText);
	}

	@Override
	public void onStart() {
		final Podcast_1586764447_410064de55 activity = this;
		super.onStart();
		// The seek bar is found again on every start because onStop drops it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		// Reads the player type preference on each start, so a change made in the preferences
		// screen applies when the user returns.
		activity.streamMode = PodcastPreferences.getPlayerType(activity);

		// The bind intent carries player type 2, the same value this class writes to the service's
		// playerType.
		if ((!activity.serviceBound) && (!activity.serviceBinding)) {
			activity.serviceBinding = true;
			Intent intent = new Intent("com.belrelia.audiobook.audio.action.START", null, activity, AudioService.class);
			intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
			activity.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if ((!activity.cacheBound) && (!activity.cacheStarted)) {
			activity.cacheStarted = true;
			Intent cacheIntent = new Intent("com.belrelia.audiobook.AudioCache.action.START",
					null, getApplicationContext(), AudioCacheService.class);
			// Starting the cache service as well as binding it keeps it running after onStop
			// unbinds. BIND_IMPORTANT raises its priority while bound.
			activity.startService(cacheIntent);
			activity.bindService(cacheIntent, activity.cacheConnection,
					Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else {
			if ((activity.cacheBound) && (activity.audioCacheService != null)) {
				activity.audioCacheService.mergeAndDelete("audio_cache.dat");
				activity.audioCacheService.selectCache("Podcast_1586764447_410064de55_cache.dat");
			}
		}
		IntentFilter intentFilter;
		// Each receiver is registered only if onStop left its field null; the four filters list
		// every action the receivers test for.
		if (activity.audioCacheReceiver == null) {
			intentFilter = new IntentFilter("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			activity.audioCacheReceiver = new AudioCacheServiceReceiver();
			if (activity.audioCacheReceiver != null) {
				activity.localBroadcastManager.registerReceiver(activity.audioCacheReceiver,
						intentFilter);
			}
		}
		if (activity.audioServiceReceiver == null) {
			intentFilter = new IntentFilter("com.belrelia.audiobook.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.belrelia.audiobook.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.belrelia.audiobook.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.belrelia.audiobook.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			activity.audioServiceReceiver = new AudioServiceReceiver();
			if (activity.audioServiceReceiver != null) {
				activity.localBroadcastManager.registerReceiver(activity.audioServiceReceiver,
						intentFilter);
			}
		}
		if (activity.setRingtoneReceiver == null) {
			intentFilter = new IntentFilter(
					"com.belrelia.audiobook.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.belrelia.audiobook.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			activity.setRingtoneReceiver = new SetRingtoneReceiver();
			if (activity.setRingtoneReceiver != null) {
				activity.localBroadcastManager.registerReceiver(activity.setRingtoneReceiver,
						intentFilter);
			}
		}
		if (activity.playlistManagerReceiver == null) {
			intentFilter = new IntentFilter("com.belrelia.audiobook.Podcast_1586764447_410064de55.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.belrelia.audiobook.Podcast_1586764447_410064de55.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.belrelia.audiobook.Podcast_1586764447_410064de55.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.belrelia.audiobook.Podcast_1586764447_410064de55.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.belrelia.audiobook.Podcast_1586764447_410064de55.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			activity.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (activity.playlistManagerReceiver != null) {
				activity.localBroadcastManager.registerReceiver(activity.playlistManagerReceiver,
						intentFilter);
			}
		}
	}

	/**
	 * Undoes onStart in this order: save the playlist, cancel the sync task, unbind audio, detach
	 * the cache from the adapter, request a cache save, unbind the cache, unregister the
	 * receivers, drop view references and stop the spinner. The adapter drops its cache before the
	 * unbind, so it does not keep reading a service the activity no longer holds.
	 */
	@Override
	public void onStop() {
		final Podcast_1586764447_410064de55 activity = this;
		super.onStop();
		// Saving is skipped while the manager is already saving or expanding.
		if ((activity.playlistExpandable) && (!Podcast_1586764447_410064de55_PlaylistManager.isSavingOrExpanding(activity))) {
			activity.savePlaylist();
		}
		if (activity.cacheSyncTask != null) {
			activity.cacheSyncTask.cancel(true);
			activity.cacheSyncTask = null;
		}
		if (activity.serviceBound) {
			activity.unbindService(audioConnection);
			activity.serviceBound = false;
			activity.serviceBinding = false;
		}
		PlaylistAdapter adapter = (PlaylistAdapter) activity.recyclerView
				.getAdapter();
		if (adapter != null) {
			adapter.setCache((CacheSnapshot) null);
		}
		// Requested before unbinding, while audioCacheService still holds the bound instance when
		// one exists.
		AudioCacheService.requestSave(activity, activity.audioCacheService);
		if (activity.cacheBound) {
			activity.unbindService(activity.cacheConnection);
			activity.cacheBound = false;
			activity.cacheStarted = false;
			activity.audioCacheService = null;
		}
		if (activity.audioCacheReceiver != null) {
			activity.localBroadcastManager
					.unregisterReceiver(activity.audioCacheReceiver);
			activity.audioCacheReceiver = null;
		}
		if (activity.audioServiceReceiver != null) {
			activity.localBroadcastManager.unregisterReceiver(activity.audioServiceReceiver);
			activity.audioServiceReceiver = null;
		}
		if (activity.setRingtoneReceiver != null) {
			activity.localBroadcastManager.unregisterReceiver(activity.setRingtoneReceiver);
			activity.setRingtoneReceiver = null;
		}
		if (activity.playlistManagerReceiver != null) {
			activity.localBroadcastManager.unregisterReceiver(activity.playlistManagerReceiver);
			activity.playlistManagerReceiver = null;
		}
		// Views are dropped so setStatusText and onStart look them up again on the next start.
		activity.trackTitleView = null;
		activity.seekBar = null;
		activity.stopRefreshProgress();
	}

	/**
	 * A swatch colour of -1 is ignored and the previous toolbarColor is kept.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int vibrantTitleColor) {
		final Podcast_1586764447_410064de55 activity = this;
		if (vibrantColor != -1) {
			activity.toolbarColor = vibrantColor;
		}
	}

	/**
	 * Left empty, so leaving the app triggers no action here.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Called by the base activity to install this screen's layout.
	 */
	@Override
	protected void setContentView() {
		final Podcast_1586764447_410064de55 activity = this;
		activity.setContentView(R.layout.audio_main);
	}

	/**
	 * Applies the mode to the service and the playlist, then saves its enum name under REPEAT_MODE
	 * in a named shared preference file, not in this activity's own preferences. A non-empty
	 * message is shown through the reused toast; null or empty shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getSharedPreferences("com.belrelia.audiobook.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				String mode = repeatMode.name();
				editor.putString(Podcast_1586764447_410064de55.PREF_REPEAT_MODE, mode);
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			if ((message != null) && (message.length() > 0)) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * Applies the mode to the service and the playlist. Unlike repeat, shuffle is not written to
	 * preferences here; a rebuilt playlist takes it from getShuffleMode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (audioService != null) {
			audioService.setShuffleMode(shuffleMode);
		}
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		if ((message != null) && (message.length() > 0)) {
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
	 * Reconciles cache records in the background against files on storage and the player's state,
	 * and returns whether anything changed so onPostExecute redraws the list. For each item: a
	 * downloaded flag with no file is cleared; a DOWNLOADED status is either confirmed by setting
	 * the flag or reset to NONE; queued items are requested again when downloads are allowed; and
	 * PLAYING or STREAMING marks on items not being played become STOPPED. Finally, the service's
	 * current item gets PLAYING, STREAMING or PAUSED.
	 */
	final class CacheSyncTask extends AsyncTask {
		public CacheSyncTask() {
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] objects) {
			// changed starts false and becomes true on any status or flag write except the
			// re-download request.
			boolean changed = false;
			Playlist pl = playlist;
			final AudioCacheService audioCacheService = Podcast_1586764447_410064de55.this.audioCacheService;
			if ((pl != null) && (audioCacheService != null)) {
				// Storage checks are made once per run, not per item.
				boolean storage_available = StorageChecker.isExternalStorageAvailable();
				boolean storage_writable = StorageChecker.isDownloadAllowed();
				if (audioService != null) {
					boolean is_current = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem current_item = (is_current ? audioService.getCurrentItem() : AudioItem.empty());
					int count = playlist.size();
					// The loop checks isCancelled before each item, so cancelling in onStop ends
					// the pass early.
					for (int index = 0; (index < count) && (!(isCancelled())); index++) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							String url = item.uri;
							boolean is_current_item = item.isSameAs(current_item);
							// Only items that already have a cache record are checked for files
							// and statuses.
							boolean is_cached = audioCacheService.hasItem(url);
							if (is_cached) {
								CacheItem cache_item = audioCacheService.get(url);
								// A file that vanished, or storage that became unavailable, clears
								// the downloaded flag so the row no longer offers delete.
								if (cache_item.downloaded) {
									boolean is_valid = storage_available && isCacheFileAvailable(cache_item.fileName);
									if (!(is_valid)) {
										audioCacheService.setDownloadedFlag(url, false);
										changed = true;
									}
								} else if (cache_item.status == CacheItem.CacheStatus.DOWNLOADED) {
									// A DOWNLOADED status without the flag is settled one way or
									// the other, and either result counts as a change.
									boolean is_valid = storage_available && isCacheFileAvailable(cache_item.fileName);
									if (is_valid) {
										audioCacheService.setDownloadedFlag(url, true);
									} else {
										audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
									}
									changed = true;
								}
								CacheItem.CacheStatus status = cache_item.status;
								// Queued items are re-requested only when StorageChecker allows
								// downloads and the item is remote and not live.
								if ((storage_writable) && (status == CacheItem.CacheStatus.QUEUED)) {
									if ((item.isRemote()) && (!(item.type.isLiveStream()))) {
										audioCacheService.download(item.uri, false);
									}
								} else if ((status == CacheItem.CacheStatus.PLAYING) || (status == CacheItem.CacheStatus.STREAMING)) {
									// A playing or streaming mark stays only on the item the
									// service is currently playing from this playlist.
									if ((!(is_current)) || (!(is_current_item))) {
										audioCacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
										changed = true;
									}
								}
							}
							// The current item's status follows the service even if it had no
							// cache record before.
							if ((is_current) && (is_current_item)) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(url, CacheItem.CacheStatus.STREAMING);
									} else {
										audioCacheService.setStatus(url, CacheItem.CacheStatus.PLAYING);
									}
									changed = true;
								} else if (audioService.isPaused()) {
									audioCacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the audio service, only the file checks run; playing and queued
					// statuses are left untouched.
					int count_ = playlist.size();
					for (int index_ = 0; (index_ < count_)
							&& (!(isCancelled())); index_++) {
						AudioItem item_ = playlist.getItem(index_);
						if (item_ != null) {
							String url = item_.uri;
							boolean is_cached = audioCacheService
									.hasItem(url);
							if (is_cached) {
								CacheItem cache_item = audioCacheService
										.get(url);
								if (cache_item.downloaded) {
									boolean is_valid_ = storage_available
											&& isCacheFileAvailable(cache_item.fileName);
									if (!(is_valid_)) {
										audioCacheService.setDownloadedFlag(url, false);
										changed = true;
									}
								} else if (cache_item.status == CacheItem.CacheStatus.DOWNLOADED) {
									boolean is_valid_ = storage_available && isCacheFileAvailable(cache_item.fileName);
									if (is_valid_) {
										audioCacheService.setDownloadedFlag(url, true);
									} else {
										audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService service = audioCacheService;
			}
			return changed;
		}

		/**
		 * Redraws only if the task was not cancelled, reported a change, and the list still
		 * exists.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			boolean updated = ((Boolean) result).booleanValue();
			if ((!(isCancelled())) && (updated) && (recyclerView != null)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * On connect, adopts the service's playlist when it is non-empty and the same playlist, so the
	 * list shows the service's live instance with its current index. It installs this playlist in
	 * the service only when the service has none or an empty one. It then starts a cache sync,
	 * runs any deferred playback, and refreshes the options menu so the go-to-current item
	 * updates.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder iBinder) {
			final Podcast_1586764447_410064de55 activity = Podcast_1586764447_410064de55.this;
			ServiceBinder binder = (ServiceBinder) iBinder;
			activity.audioService = (AudioService) binder.serviceRef.get();
			activity.serviceBound = true;
			// Without a playlist yet, only the menu is refreshed; deferred playback then waits for
			// refreshAdapter after the playlist arrives.
			if ((activity.playlist != null) && (activity.audioService != null)) {
				Playlist pl = activity.audioService.getPlaylist();
				// A service playing a different non-empty playlist is left as it is.
				if ((pl != null) && (pl.size() != 0)) {
					if (activity.playlist.isSamePlaylist(pl)) {
						activity.playlist = pl;
						activity.audioService.playerType = 2;
						activity.audioService.setCacheEnabled(true);
						PlaylistAdapter adapter = (PlaylistAdapter) activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(pl);
						}
						if (activity.seekBar != null) {
							activity.seekBar.setMax(Math.max(activity.audioService.getDuration(), 0));
						}
					}
				} else {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.playerType = 2;
					activity.audioService.setCacheEnabled(true);
				}
				// The sync runs before deferred playback starts, so statuses are based on the
				// state at connect time.
				activity.startCacheSync();
				// autoPlayTrack takes priority, and both requests are cleared after the attempt so
				// neither repeats on a later connect.
				if (activity.autoPlayTrack >= 0) {
					activity.playTrack(activity.autoPlayTrack);
					activity.autoPlayTrack = -1;
					activity.startPlaybackPending = false;
				} else if (activity.startPlaybackPending) {
					activity.playTrack(0);
					activity.startPlaybackPending = false;
				}
			}
			// Rebuilds the options menu now that onPrepareOptionsMenu can consult the service.
			activity.supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the bound flag is cleared here.
			final Podcast_1586764447_410064de55 activity = Podcast_1586764447_410064de55.this;
			activity.serviceBound = false;
		}
	};

	/**
	 * On connect, calls mergeAndDelete on the shared audio_cache.dat and then selectCache on this
	 * list's own cache file before anything reads cache status. It enables caching on the audio
	 * service if that service plays this playlist, hands the cache to the adapter and starts a
	 * sync.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder iBinder) {
			final Podcast_1586764447_410064de55 activity = Podcast_1586764447_410064de55.this;
			ServiceBinder binder = (ServiceBinder) iBinder;
			activity.audioCacheService = ((AudioCacheService) binder.serviceRef
					.get());
			activity.cacheBound = true;
			// The same two calls are repeated in onStart when the service is already bound, so
			// both paths leave the same cache file selected.
			activity.audioCacheService.mergeAndDelete("audio_cache.dat");
			activity.audioCacheService
					.selectCache("Podcast_1586764447_410064de55_cache.dat");
			if ((activity.audioService != null) && (activity.playlist != null)) {
				boolean is_current = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				if (is_current) {
					activity.audioService.setCacheEnabled(true);
				}
			}
			// The adapter exists only after refreshAdapter has run; before that, refreshAdapter
			// itself passes the cache when it creates the adapter.
			PlaylistAdapter adapter = (PlaylistAdapter) activity.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(activity.audioCacheService);
			}
			activity.startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Clears the bound flag and detaches the adapter's cache so rows stop reading cache
			// status.
			Podcast_1586764447_410064de55 activity = Podcast_1586764447_410064de55.this;
			activity.cacheBound = false;
			activity.adapterLoadTask = null;
			PlaylistAdapter adapter = (PlaylistAdapter) activity.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache((CacheSnapshot) null);
			}
		}
	};

	/**
	 * Each tick shows or hides the elapsed-time view and flips blinkVisible; it does nothing until
	 * setCurrentTimeText has found the view.
	 */
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !(blinkVisible);
			}
		}
	});

	// Updates the seek bar and elapsed time once a second while playing.
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Reposts itself after 1000 ms only while the service is playing, so the loop stops on
			// pause or stop and must be posted again to restart. A position of -1 is written to
			// the bar as-is and the time text shows "0:00".
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Registered in onStart for the set-ringtone result and error broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.belrelia.audiobook.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.belrelia.audiobook.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies the manager's results. A loaded or expanded playlist replaces the shown one, with
	 * repeat reset to OFF and the current shuffle mode kept; it is synced into the service and put
	 * into the adapter. A not-loaded reply falls back to expansion, and an expansion error stops
	 * the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final Podcast_1586764447_410064de55 activity = Podcast_1586764447_410064de55.this;
			final String action = intent.getAction();
			boolean is_current = false;
			// The loaded playlist is saved again right away, and the expanded one is not, since
			// the expansion request already asked the manager to save.
			if ("com.belrelia.audiobook.Podcast_1586764447_410064de55.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, so it compares the service with the
				// old playlist; a service without any playlist also counts as current.
				is_current = false;
				if ((activity.audioService != null)
						&& ((activity.audioService.getPlaylist() == null) || (activity.audioService
								.getPlaylist().isSamePlaylist(activity.playlist)))) {
					is_current = true;
				}
				Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
				// Read before the assignment below, while getShuffleMode still sees the old
				// playlist.
				Playlist.ShuffleMode currentShuffleMode = activity.getShuffleMode();
				Playlist loaded_pl = Podcast_1586764447_410064de55_PlaylistManager.getCurrentPlaylist();
				if (loaded_pl != null) {
					activity.playlist = loaded_pl;
					activity.playlist.repeatMode = currentRepeatMode;
					activity.playlist.shuffleMode = currentShuffleMode;
					activity.syncServicePlaylist(activity.playlist);
					activity.refreshAdapter();
					activity.savePlaylist();
					if (is_current) {
						activity.audioService
								.setPlaylist(activity.playlist);
						activity.audioService.playerType = 2;
						activity.audioService.setCacheEnabled(true);
					}
					activity.supportInvalidateOptionsMenu();
				}
			} else if ("com.belrelia.audiobook.Podcast_1586764447_410064de55.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing saved was usable, so the playlist is rebuilt from resources.
				activity.expandPlaylist();
			} else if ("com.belrelia.audiobook.Podcast_1586764447_410064de55.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				is_current = false;
				if ((activity.audioService != null)
						&& ((activity.audioService.getPlaylist() == null) || (activity.audioService
								.getPlaylist().isSamePlaylist(activity.playlist)))) {
					is_current = true;
				}
				Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode currentShuffleMode = activity.getShuffleMode();
				Playlist new_playlist = Podcast_1586764447_410064de55_PlaylistManager.getCurrentPlaylist();
				if (new_playlist != null) {
					activity.playlist = new_playlist;
					activity.playlist.repeatMode = currentRepeatMode;
					activity.playlist.shuffleMode = currentShuffleMode;
					activity.syncServicePlaylist(activity.playlist);
					activity.refreshAdapter();
					if (is_current) {
						activity.audioService
								.setPlaylist(activity.playlist);
						activity.audioService.playerType = 2;
						activity.audioService.setCacheEnabled(true);
					}
					activity.supportInvalidateOptionsMenu();
				}
				// The spinner stops even when the manager published no playlist.
				activity.stopRefreshProgress();
			} else if ("com.belrelia.audiobook.Podcast_1586764447_410064de55.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.belrelia.audiobook.Podcast_1586764447_410064de55.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra holds a PlaylistStatus name; only ERROR_EXPANDING needs action,
				// which is to stop the spinner.
				String status_ = intent.getStringExtra("com.belrelia.audiobook.PlaylistManager.extra.STATUS");
				if (status_ != null) {
					PlaylistStatus status = PlaylistStatus
							.valueOf(status_);
					switch (status) {
					case ERROR_EXPANDING:
						activity.stopRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Ignores every broadcast unless the service holds this playlist. A state change resets the
	 * seek bar range, re-syncs cache statuses and redraws the list. A position change moves the
	 * seek bar and time text. An error message goes to the title line.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final Podcast_1586764447_410064de55 activity = Podcast_1586764447_410064de55.this;
			String action = intent.getAction();
			// Checking first keeps another list's playback from changing this screen's seek bar or
			// statuses.
			if (!(activity.isCurrentPlaylist())) {
				return;
			}
			if ("com.belrelia.audiobook.broadcast.STATE_CHANGED".equals(action)) {
				String new_state = intent.getStringExtra("com.belrelia.audiobook.extra.STATE");
				int player_type = intent.getIntExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 0);
				if (activity.seekBar != null) {
					activity.seekBar.setMax(Math.max(activity.audioService.getDuration(), 0));
				}
				activity.startCacheSync();
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.belrelia.audiobook.broadcast.POSITION_CHANGED".equals(action)) {
				// The position comes from the broadcast extra, 0 when absent, rather than from
				// querying the service.
				if (activity.seekBar != null) {
					int new_position = intent.getIntExtra("com.belrelia.audiobook.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(new_position);
					activity.setCurrentTimeText(TimeFormatter.formatTime(new_position));
				}
			} else if ("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				return;
			} else if ("com.belrelia.audiobook.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.belrelia.audiobook.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");
				if (message != null) {
					activity.setStatusText(message);
				}
			}
		}
	}

	/**
	 * Redraws on cache status changes, restarts the sync and redraws when either cache file
	 * finishes loading, shows a toast when a deleted download belongs to this playlist, and toasts
	 * any non-empty error message.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final Podcast_1586764447_410064de55 activity = Podcast_1586764447_410064de55.this;
			String action = intent.getAction();
			if ("com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if (("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED".equals(action)) || ("com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))) {
				// Download completions need no redraw here; the cache's status-change broadcast
				// redraws the list.
				String url = null;
				url = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
				if ((url != null) && (url.length() > 0)
						&& (activity.playlist != null)) {
					activity.playlist.indexOfUri(url);
				}
			} else if ("com.belrelia.audiobook.AudioCache.broadcast.DELETED".equals(action)) {
				// The toast appears only if the deleted uri is in this playlist, not for another
				// list's files.
				String url = null;
				url = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
				if ((url != null) && (url.length() > 0)
						&& (activity.playlist != null)) {
					int index_ = activity.playlist.indexOfUri(url);
					if (index_ != -1) {
						Toast.makeText(activity, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.belrelia.audiobook.AudioCache.broadcast.LOADED".equals(action)) {
				// Only the shared cache file and this list's own file trigger a sync; other lists'
				// cache loads are ignored.
				String fileName_ = null;
				fileName_ = intent.getStringExtra("com.belrelia.audiobook.extra.FILENAME");
				if ((fileName_ != null)
						&& ((fileName_.equals("audio_cache.dat")) || (fileName_
								.equals("Podcast_1586764447_410064de55_cache.dat")))) {
					activity.startCacheSync();
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if (!("com.belrelia.audiobook.AudioCache.broadcast.CANCELLED".equals(action))) {
				// Cancellations need no handling here; only errors with a message reach the user.
				if ("com.belrelia.audiobook.AudioCache.broadcast.ERROR".equals(action)) {
					String message = null;
					message = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");
					if ((message != null) && (message.length() > 0)) {
						Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

}
