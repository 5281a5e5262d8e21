/*
 * Shows a podcast's episode list in a RecyclerView and drives playback through a bound
 * AudioService and downloads through a bound AudioCacheService. The playlist is either built at
 * once from resource arrays or, when it is expandable, loaded or expanded by the playlist manager
 * service, whose results come back as local broadcasts handled by PlaylistManagerReceiver. onStart
 * binds both services and registers four local broadcast receivers, and onStop saves the playlist,
 * unbinds and unregisters, so the service fields are set only while the activity is started and
 * connected. Each context menu item carries its action in the group id and the track index in the
 * item id, and onContextItemSelected decodes that pair. A background CacheSyncTask reconciles
 * cache entries with files on disk and with the service's playback state, then refreshes the list.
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
 * The listener interfaces route adapter clicks, long clicks and context menu building back into
 * this activity, which passes itself to PlaylistAdapter in setupAdapter.
 */
public class Podcast_1585029692_e5b2eab85c extends AndromoActivity implements View.OnClickListener, ContextListener.EpisodeClickListener, ContextListener.ContextMenuBuilder, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterLongClickListener
{
	/**
	 * -1 means not looked up yet; onCreate fills it from AppUtils, and the share actions use it to
	 * name the activity when no track text is available.
	 */
	int activityId = -1;

	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable
	 * queries it.
	 */
	private static AndromoActivity.ParentActivityChecker parentActivityChecker = new AndromoActivity.ParentActivityChecker();
	/**
	 * Static switch read by buildContextMenu; while true, remote tracks that are not yet cached
	 * get the download entries.
	 */
	private static boolean downloadEnabled = true;

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Holds the most recently started sync task; onStop cancels it and clears the field.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated by onCreateDialog for dialog 2 and read by onPrepareDialog and onSaveInstanceState;
	 * it stays null until the track info dialog has been created once.
	 */
	private View trackInfoView;

	/**
	 * Scroll offset of the track info dialog; onSaveInstanceState captures it only while the
	 * dialog is showing, showTrackInfo resets it to 0 for each new track, and onPrepareDialog
	 * scrolls back to it.
	 */
	int trackInfoScrollY;
	/**
	 * These strings are the rows of the track info dialog; applyTrackInfo fills them,
	 * onPrepareDialog displays them, and they are saved and restored through the instance state so
	 * a recreated dialog shows the same text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Track whose info is being fetched; non-null means a fetch is pending. It is saved as a
	 * Parcelable, and onCreate treats its presence as pending track info.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running info task; the progress dialog's cancel listener and onDestroy cancel it, and
	 * showTrackInfo clears it when results arrive.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Set by the remote info callback for error codes -3 and -1; isNewHtml compares a stream URI
	 * against it so that stream is not fetched again. volatile makes a write from any thread
	 * visible to the next read.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track arrays must be expanded by the playlist manager; it decides whether
	 * onCreate loads or builds the playlist, whether onRestart reloads, and whether onStop saves.
	 */
	private boolean playlistExpandable;

	/**
	 * When true, setupAdapter or the service connection starts track 0 once a playlist and service
	 * are both present; each of them clears it after acting.
	 */
	private boolean startPlaybackOnLoad;
	/**
	 * Set true when a non-configuration instance is retained and reset to false in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * The bound flags record a live connection, the requested flags record that bindService has
	 * been called; onStart checks both so it does not bind twice while a connection is still on
	 * its way, and onStop resets both pairs.
	 */
	private boolean cacheServiceBound;
	private boolean cacheServiceBindRequested;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The refresh action item found in onCreateOptionsMenu; null when the menu is not built yet or
	 * the refresh item was removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that refresh progress was asked for before refreshMenuItem existed, so
	 * onCreateOptionsMenu can start it later; saved in the instance state.
	 */
	private boolean refreshProgressActive;
	/**
	 * When false, onCreateOptionsMenu removes the refresh item; it is set for expandable playlists
	 * and restored from the instance state.
	 */
	private boolean refreshNeeded;

	/**
	 * True from the moment the track info dialog is shown until OK or cancel; saved so a recreated
	 * activity reopens with the dialog's state.
	 */
	boolean showingTrackInfo;

	/**
	 * The list this screen shows; it may be swapped for the service's own Playlist object on
	 * connection, or for the one the playlist manager loads or expands.
	 */
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheSnapshot cacheSnapshot;

	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView trackTitleText;
	private int toolbarColor;
	/**
	 * Last text put in the track title view; saved in the instance state and reapplied by
	 * onCreate.
	 */
	private String statusText;

	/**
	 * Ringtone request carried across dialogs, the settings screen and permission callbacks; -1
	 * means none, and the type uses the menu codes 1 ringtone, 2 notification, 3 alarm.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Refreshed from preferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast is created on first use and reused, so successive mode messages replace the text
	 * of the same toast.
	 */
	private Toast toast = null;

	private int unusedWindowFlags = -536870913;

	private int unusedViewFlags = -536870913;

	/**
	 * audioServiceBound follows the connection callbacks; audioServiceBindRequested is set
	 * wherever bindService is called for the audio service.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceBindRequested = false;
	/**
	 * These switches gate the ringtone, notification sound and alarm actions in
	 * onContextItemSelected; shareEnabled also decides whether buildContextMenu adds the share
	 * item.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * When false, onCreateOptionsMenu removes the share action; when true it is shown in the
	 * toolbar with an icon.
	 */
	private boolean showShareItem = true;

	/**
	 * Flipped by blinkTimer on each run to alternate the time text between visible and invisible.
	 */
	private boolean blinkVisible = false;
	
	/**
	 * Created with the activity on the main thread, so runnables posted to it run on the UI
	 * thread, which the dialog calls in showTrackInfo need.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Display rotation captured at the end of onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Track index to start once playlist and service are ready; -1 means none. It is read from the
	 * "AutoPlayTrack" extra only on a fresh creation and reset after one use.
	 */
	private int autoPlayTrack = -1;


	/**
	 * Wraps createPlayIntent in a service PendingIntent; download-and-play hands it to the cache
	 * service so playback can start later. Callers pass a fresh request code so separate downloads
	 * do not share one PendingIntent, since the platform matches PendingIntents without comparing
	 * extras.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode)
	{
		Intent playIntent = createPlayIntent(context, playlist, trackIndex, title);
		return PendingIntent.getService(context, requestCode, playIntent, 0);
	}

	/**
	 * Builds the PLAY intent for AudioService: track index, player type 2, the playlist id when
	 * there is a playlist, the manager's action prefix, and the title only when it is non-empty.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title)
	{
		Intent playIntent = new Intent("com.belrelia.audiobook.audio.action.PLAY", null, context, AudioService.class);
		playIntent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", trackIndex);
		playIntent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);

		if (playlist != null)
			playIntent.putExtra("com.belrelia.audiobook.extra.PLAYLIST_ID", playlist.id);

		playIntent.putExtra("com.belrelia.audiobook.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1585029692_e5b2eab85c_PlaylistManager.getActionPrefix());

		if (title != null && ! title.isEmpty())
			playIntent.putExtra("com.belrelia.audiobook.extra.TITLE", title);
		
		// The load intent names the same JSON file that loadPlaylist and requestSavePlaylist use,
		// so the service reads the list this activity saved.
		Intent playlistLoadIntent = Podcast_1585029692_e5b2eab85c_PlaylistManager.createLoadIntent(context, "Podcast_1585029692_e5b2eab85c_playlist.json");
		// Lets the service reload the playlist if this activity is gone.
		PendingIntent playlistLoadPendingIntent = PendingIntent.getService(context, IdGenerator.next(), playlistLoadIntent, 0);
		playIntent.putExtra("com.belrelia.audiobook.extra.PLAYLIST_LOAD_INTENT", playlistLoadPendingIntent);

		return playIntent;
	}

	/**
	 * Builds the share text for a track. With a title it appends available details in brackets,
	 * then the URI; for example title "Ep 1", artist "A", no album and a date gives "Ep 1 (A,
	 * <formatted date>) <uri>". With no title only the URI is used, and with neither the
	 * description is empty; the result is always wrapped in R.string.listening_to.
	 */
	private String buildTrackDescription(AudioItem audioItem)
	{
		String description = "";

		if (audioItem != null)
		{
			String title = audioItem.title;

			if (title != null && title.length() > 0)
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.date;

				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;

				// Brackets are added only when at least one detail exists, so a bare title becomes
				// "Ep 1 <uri>".
				if (haveArtist || haveAlbum || haveYear)
				{
					title = title + " (";

					// Details are joined with ", " only after an earlier part; a lone album or
					// lone date starts the bracket without a separator.
					if (haveArtist)
					{
						title += artist;

						if (haveAlbum)
							title += ", " + album;

						if (haveYear)
						{
							// The date string is parsed and formatted with abbreviated month names
							// in the device locale, so the exact text varies by locale.
							Date yearDate = DateParser.parse(year);
							title += ", " + DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (haveAlbum)
					{
						title += album;

						if (haveYear)
						{
							Date yearDate = DateParser.parse(year);
							title += ", " + DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (haveYear)
					{
						Date yearDate = DateParser.parse(year);
						title += DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}

					title += ")";
				}

				if (title.length() > 0)
					title += " ";

				description = title + audioItem.uri;
			}
			else
			{
				// Without a title the URI alone is used, and only when it is non-empty.
				String audioItemUri = audioItem.uri;

				if (audioItemUri != null && audioItemUri.length() > 0)
					description = audioItem.uri;
			}
		}

		return getString(R.string.listening_to, description);
	}
	
	/**
	 * Stores the request in the pending fields, then ensures WRITE_EXTERNAL_STORAGE before setting
	 * the sound. The ringtone type doubles as the permission request code, so
	 * onRequestPermissionsResult can tell which sound was asked for.
	 */
	private void requestStoragePermission(int ringtoneType, int trackIndex)
	{
		pendingPermissionType = ringtoneType;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show our permission rationale dialog.
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
							case DialogInterface.BUTTON_POSITIVE:
								// The pending type, 1 to 3, is the request code that
								// onRequestPermissionsResult switches on.
								ActivityCompat.requestPermissions(Podcast_1585029692_e5b2eab85c.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Any button other than OK abandons the request, so a later
								// callback finds no pending track.
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
						}
					}
				);
			}
			else
			{
				// No need to show a rationale for needing the permission.
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
			}
		}
		else
		{
			// Permission has already been granted, so we can set the ringtone now.
			switch (ringtoneType)
			{
			// Menu codes map to RingtoneManager types: 1 to TYPE_RINGTONE (1), 2 to
			// TYPE_NOTIFICATION (2) and 3 to TYPE_ALARM (4); an alarm therefore passes 4, not 3,
			// to setRingtone.
			case 1: setRingtone(trackIndex, 1); break;
			case 2: setRingtone(trackIndex, 2); break;
			case 3: setRingtone(trackIndex, 4); break;
			}
			
			// The request is complete here, so the pending pair is cleared for the next one.
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}
	
	/**
	 * Asks the playlist manager service to read this activity's JSON file with the given age
	 * limit; callers pass 86400000 ms (one day) or 0. The outcome arrives as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.belrelia.audiobook.Podcast_1585029692_e5b2eab85c.PlaylistManager.action.LOAD", null, this, Podcast_1585029692_e5b2eab85c_PlaylistManager.class);
		intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", "Podcast_1585029692_e5b2eab85c_playlist.json");
		intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	
	/**
	 * Called when info arrives, possibly from a task callback; it clears the pending fetch, then
	 * on the UI thread closes the progress dialog (3), fills the row fields and opens the info
	 * dialog (2) scrolled to the top.
	 */
	private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo)
	{
		trackInfoTask = null;
		trackInfoItem = null;

		if (uiHandler != null)
		{
			uiHandler.post(
				new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(3);
						applyTrackInfo(audioItem, trackInfo);

						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);

						isNewHtml(audioItem.uri);
					}
				}
			);
		}
	}
	
	/**
	 * Applies the mode to the service and the playlist, then stores its enum name under
	 * REPEAT_MODE with a synchronous commit. The menu options pass null, so only the repeat button
	 * shows a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		SharedPreferences prefs = getSharedPreferences("com.belrelia.audiobook.SoundBoardActivity", MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();

			if (prefsEditor != null)
			{
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
		{
			if (message != null && message.length() > 0)
			{
				if (toast == null)
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

				if (toast != null)
				{
					toast.setText(message);
					toast.show();
				}
			}
		}
	}
	
	/**
	 * Same as setRepeatMode but without storing the mode in preferences.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (audioService != null)
			audioService.setShuffleMode(shuffleMode);

		if (playlist != null)
			playlist.shuffleMode = shuffleMode;

		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * Fills the dialog fields. The stream branch runs only when trackInfo is not the object
	 * returned by TrackInfo2.empty(), compared by reference; it appends the song title after a
	 * blank line and builds status lines for online state, listeners, peaks and bitrate.
	 */
	private void applyTrackInfo(AudioItem audioItem, TrackInfo2 trackInfo)
	{
		if (trackInfo != null && trackInfo != TrackInfo2.empty())
		{
			String eol = System.getProperty("line.separator");

			trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? audioItem.title + eol + eol + trackInfo.getSongTitle() : audioItem.title;

			trackInfoShoutcast = 
				getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
					getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + eol +
					getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + eol + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + eol +
					getString(R.string.metadata_bitrate, trackInfo.bitrate);
		}
		else
		{
			trackInfoTitle = audioItem.title;
			trackInfoShoutcast = "";
		}

		// Artist, album and year are cleared on every call, so onPrepareDialog hides those three
		// rows.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}
	
	/**
	 * Both buttons share one listener that tells them apart by the which argument; the cancel
	 * listener covers back presses and touches outside, so every way out can clear the pending
	 * request.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}
	
	/**
	 * Returns whether the file the cache service maps this string to exists. The field is copied
	 * into a local first because CacheSyncTask calls this from a background thread while onStop
	 * may set the field to null.
	 */
	private boolean isCacheFilePresent(String fromUri)
	{
		boolean cacheFilePresent = false;
		AudioCacheService audioCacheService = this.audioCacheService;

		if (audioCacheService != null)
		{
			if (fromUri != null && fromUri.length() > 0)
			{
				// CacheSyncTask passes the cache entry's file name here, not the track URI.
				String cachePath = audioCacheService.getFilePath(fromUri);
				File cacheFile = new File(cachePath);
				cacheFilePresent = cacheFile.exists();
			}
		}

		return cacheFilePresent;
	}
	
	/**
	 * True when the string is non-null and differs from lastBadHtml; callers pass a track URI.
	 */
	private boolean isNewHtml(String html)
	{
		String lastBadHtml2 = lastBadHtml;
		return html != null && ! html.equals(lastBadHtml2);
	}
	
	/**
	 * The view is looked up lazily and kept.
	 */
	private void setCurrentTimeText(String text)
	{
		if (currentTimeText == null)
			currentTimeText = (TextView) findViewById(R.id.time_current);

		if (currentTimeText != null)
			currentTimeText.setText(text);
	}

	/**
	 * Stores the pending request, then explains and opens the system screen that lets this package
	 * write settings, with request code 50; onActivityResult continues to the storage permission
	 * if it was granted.
	 */
	private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex)
	{
		pendingPermissionType = ringtoneType;
		pendingTrackIndex = trackIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
					case DialogInterface.BUTTON_POSITIVE:
						Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						writeSettingsIntent.setData(Uri.parse("package:com.belrelia.audiobook"));
						startActivityForResult(writeSettingsIntent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}
	
	/**
	 * Keeps the text for the instance state; the view is looked up again whenever trackTitleText
	 * has been cleared, as playTrackAt and onStop do.
	 */
	private void setStatusText(String text)
	{
		statusText = text;

		if (trackTitleText == null)
			trackTitleText = (TextView) findViewById(R.id.track_title);

		if (trackTitleText != null)
			trackTitleText.setText(text);
	}
	
	/**
	 * Reconciles a freshly loaded or expanded playlist with the service, then hands it over.
	 * Callers have already assigned it to playlist, so the equality test compares the service's
	 * list with the new one.
	 */
	private void mergePlaylist(Playlist savedPlaylist)
	{
		if (audioService != null && savedPlaylist != null)
		{
			Playlist currentServicePlaylist = audioService.getPlaylist();

			if (currentServicePlaylist != null)
			{
				// If the service's list differs from ours but is the same playlist as the saved one, the
				// service's current position is carried over to the saved list.
				if (! currentServicePlaylist.isEqualTo(playlist))
				{
					// A different playlist leaves the service untouched: the method returns before
					// setPlaylist.
					if (! currentServicePlaylist.isSamePlaylist(savedPlaylist))
						return;

					// Example: the service list's index 3 holds the service's current item, so 3
					// is kept; if instead the index is -1, the current item is searched in the
					// saved list, first as an item and then by URI, say found at 5.
					int currentItemIndex = currentServicePlaylist.getCurrentIndex();

					if (currentItemIndex == -1 || ! AudioItem.areSame(currentServicePlaylist.getItem(currentItemIndex), audioService.getCurrentItem()))
					{
						// Look the service's current item up in the saved playlist, first by item and then by URI.
						AudioItem currentServiceItem = audioService.getCurrentItem();

						if (currentServiceItem != null)
						{
							currentItemIndex = savedPlaylist.indexOf(currentServiceItem);

							if (currentItemIndex == -1)
								currentItemIndex = savedPlaylist.indexOfUri(currentServiceItem.uri);
						}
						else
						{
							currentItemIndex = -1;
						}
					}

					// An index of -1 or one outside the saved list leaves the saved current index
					// unchanged.
					if (savedPlaylist.isValidIndex(currentItemIndex))
						savedPlaylist.setCurrentIndex(currentItemIndex);
				}

				// Copies the playback state so buildContextMenu, which reads playlist.state,
				// offers the right actions.
				savedPlaylist.state = audioService.getState();
				if (seekBar != null)
					seekBar.setMax(Math.max(audioService.getDuration(), 0));
			}

			audioService.setPlaylist(savedPlaylist);
			audioService.playerType = 2;
		}
	}
	
	/**
	 * Plays one track: moves the current index, hands the playlist to the service and starts it
	 * with a PLAY intent. If the adapter has no item at that index nothing is sent. The service is
	 * bound here too if needed so its state can be read afterwards.
	 */
	private void playTrackAt(int trackIndex)
	{
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);
		
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		
		// The item is read from the adapter rather than the playlist, so a missing adapter means
		// nothing plays.
		AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;

		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setCacheEnabled(true);

			Intent playServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playServiceIntent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", trackIndex);

			if (audioCacheService != null)
			{
				// Resumes from the cache's stored position; a negative value adds no seek extra,
				// and Rewind sets this to 0.
				int lastPos = audioCacheService.getProgress(audioItem.uri);
				
				if (lastPos >= 0)
					playServiceIntent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", lastPos);
			}

			startService(playServiceIntent);
			
			// Clearing the cached view makes the next setStatusText look it up again.
			trackTitleText = null;

			if (! audioServiceBound)
			{
				audioServiceBindRequested = true;
				bindService(playServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}
	
	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
	 * the track is not a live stream and, for ringtones only, that the device has a phone; any
	 * failure shows a toast. Otherwise SetRingtoneService does the work and replies with local
	 * broadcasts.
	 */
	private void setRingtone(int trackIndex, int ringtoneType)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (! isTelephonyUsable() && (ringtoneType == 1))
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.belrelia.audiobook.SetRingtoneService.AUDIO_ITEM", audioItem);
						setRingtoneIntent.putExtra("com.belrelia.audiobook.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtoneIntent.putExtra("com.belrelia.audiobook.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(setRingtoneIntent);
					}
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
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Maps a RingtoneManager type to its display name; callers must already have converted menu
	 * codes, so 3 (menu alarm) would throw here while 4 is accepted.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int ringtoneTypeId;

		switch (ringtoneType)
		{
		case RingtoneManager.TYPE_RINGTONE: ringtoneTypeId = R.string.ringtone; break;
		case RingtoneManager.TYPE_NOTIFICATION: ringtoneTypeId = R.string.notification_sound; break;
		case RingtoneManager.TYPE_ALARM: ringtoneTypeId = R.string.alarm_sound; break;
		default: throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
		}

		return getString(ringtoneTypeId);
	}
	
	/**
	 * Returns "podcast_event".
	 */
	private static String getEventPrefix()
	{
		return "Podcast".toLowerCase() + "_event";
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		// Implements abstract getter in AndromoActivity.
		return getString(R.string.Podcast_1585029692_e5b2eab85c_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		// Overrides getter in AndromoActivity.
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		// Overrides getter in AndromoActivity.
		return false;
	}
	
	/**
	 * The parent class names come from a resource array.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		// Implements abstract getter in AndromoActivity.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		// Overrides getter in AndromoActivity.
		return false;
	}
	
	@Override
	protected boolean isParentReachable()
	{
		// Overrides getter in AndromoActivity.
		return parentActivityChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		// Overrides getter in AndromoActivity.
		return true;
	}

	/**
	 * Request 50 is the write-settings screen. If writing is now allowed and a request is still
	 * pending, it moves on to the storage permission; otherwise the request is dropped. super is
	 * called for every request code.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case 50:
			// Returned from the write settings screen.
			if (canWriteSettings())
			{
				if (pendingPermissionType != -1 && pendingTrackIndex != -1)
					requestStoragePermission(pendingPermissionType, pendingTrackIndex);
			}
			else
			{
				pendingPermissionType = -1;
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

	/**
	 * Dispatches the player buttons. Play hands the playlist to the service and starts the current
	 * index, or 0 without a playlist; pause and stop only send the action. Previous and next go
	 * through the service when it holds this playlist, else they only move the local index and
	 * redraw the list.
	 */
	@Override
	public void onClick(View view)
	{
		// Inherited from View.OnClickListener.
		if (view != null)
		{
			int id = view.getId();

			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;

					Intent playServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// The current index is passed unchecked, so a playlist with no current track
					// sends -1.
					playServiceIntent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playServiceIntent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);

					startService(playServiceIntent);

					getEventPrefix();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent pauseServiceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseServiceIntent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent stopServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopServiceIntent);
				}
			}
			else if (id == R.id.prev)
			{
				// isServicePlayingPlaylist checks only that the playlists match, not that audio is
				// playing.
				if (isServicePlayingPlaylist())
				{
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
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
			}
			else if (id == R.id.next)
			{
				if (isServicePlayingPlaylist())
				{
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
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
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, using the playlist's mode, then
				// the service's, then SEQUENTIAL.
				Playlist.ShuffleMode mode = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
				String message = mode == Playlist.ShuffleMode.SHUFFLE ? getString(R.string.audio_shuffle_is_on) : getString(R.string.audio_shuffle_is_off);
				setShuffleMode(mode, message);
			}
			else if (id == R.id.indicator_repeat)
			{
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF, with a toast for each;
				// without a playlist the cycle starts from OFF.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

				switch (repeatMode)
				{
				case OFF: setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						  break;

				case ONE_TRACK: setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
								break;

				case ALL_TRACKS: setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
								 break;
				}
			}
		}
	}
	
	/**
	 * Decodes items added by buildContextMenu: group 6 info, 1 to 3 sounds, 4 share, 11 download
	 * and play, 12 download, 13 cancel, 14 and 15 play, 16 pause, 17 stop, 18 rewind, 19 delete. A
	 * known group returns true even when its checks stop the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		int groupId = menuItem.getGroupId();
		// The menu item id carries the track index and the group id the action (see
		// buildContextMenu). An id of -1 is left to the superclass.
		int trackIndex = menuItem.getItemId();

		if (trackIndex != -1)
		{
			switch (groupId)
			{
			case 6:
				// Track info.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);

					if (audioItem != null)
					{
						trackInfoItem = audioItem;
						// showDialog(3) opens the progress dialog, and onPrepareDialog for id 3
						// starts the fetch for trackInfoItem.
						showDialog(3);
					}
				}

				break;

			case 1:
				// Ringtone.
				if (ringtoneEnabled)
				{
					// Write-settings permission comes first; when it is missing the flow goes
					// through the settings screen and comes back via onActivityResult to the
					// storage permission.
					if (canWriteSettings())
						requestStoragePermission(1, trackIndex);
					else
						requestWriteSettingsPermission(1, trackIndex);
				}

				break;

			case 2:
				// Notification sound.
				if (notificationSoundEnabled)
				{
					if (canWriteSettings())
						requestStoragePermission(2, trackIndex);
					else
						requestWriteSettingsPermission(2, trackIndex);
				}

				break;

			case 3:
				// Alarm sound.
				if (alarmSoundEnabled)
				{
					if (canWriteSettings())
						requestStoragePermission(3, trackIndex);
					else
						requestWriteSettingsPermission(3, trackIndex);
				}

				break;

			case 4:
				// Share.
				if (shareEnabled)
				{
					int toastResId = 0;
					Intent shareIntent = null;

					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);

						if (audioItem != null)
						{
							String message = buildTrackDescription(audioItem);

							// The fallback uses the activity's name when the description comes out
							// empty.
							if (message.length() == 0)
								message = getString(R.string.listening_to, AppUtils.getActivityName(this, activityId));

							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
						}
						else
						{
							toastResId = R.string.error_could_not_get_selected_item;
						}
					}
					else
					{
						toastResId = R.string.error_no_playlist;
					}

					if (toastResId != 0)
						Toast.makeText(this, toastResId, Toast.LENGTH_LONG).show();

					if (shareIntent != null)
						startActivity(shareIntent);
				}

				break;

			case 11:
				// Download and play.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					
					if (audioItem != null && audioItem.isRemote())
					{
						if (audioItem.type.isLiveStream())
						{
							// Nothing to download.
						}
						else
						{
							// The new id is the PendingIntent request code, keeping this play
							// action separate from others.
							int pendingIntentId = IdGenerator.next();
							PendingIntent autoPlayIntent = createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, pendingIntentId);

							if (autoPlayIntent != null)
							{
								if (audioCacheService != null)
								{
									// When the cache service is bound it gets the call directly;
									// otherwise a DOWNLOAD intent carries the same URI, autoplay
									// flag and play intent.
									audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
								}
								else
								{
									Intent downloadServiceIntent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadServiceIntent.putExtra("com.belrelia.audiobook.extra.FROM_URI", audioItem.uri);
									downloadServiceIntent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", true);
									downloadServiceIntent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY_INTENT", autoPlayIntent);
									startService(downloadServiceIntent);
								}

								getEventPrefix();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}

				break;

			case 12:
				// Download only.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					
					if (audioItem != null && audioItem.isRemote())
					{
						if (audioItem.type.isLiveStream())
						{
							// Nothing to download.
						}
						else if (audioCacheService != null)
						{
							audioCacheService.download(audioItem.uri, false);
						}
						else
						{
							Intent downloadServiceIntent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadServiceIntent.putExtra("com.belrelia.audiobook.extra.FROM_URI", audioItem.uri);
							downloadServiceIntent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", false);
							startService(downloadServiceIntent);
						}
					}
				}

				break;

			// Stream (14) and Play (15) both go through playTrackAt, which adds the stored resume
			// position.
			case 14:
			case 15:
				// Stream or play.
				playTrackAt(trackIndex);

				getEventPrefix();
				getActivityTitleForAnalytics();
				break;
				
			case 13:
				// Cancel download.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}

				break;

			case 16:
				// Pause.
				if (audioService != null && playlist != null)
				{
					boolean playlistIsServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

					// Pause and Stop act only when the service holds this playlist and the chosen
					// row is its current track, so the actions cannot reach another list.
					if (playlistIsServicePlaylist && playlist.isCurrentIndex(trackIndex))
					{
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);

						Intent pauseServiceIntent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());

						startService(pauseServiceIntent);
					}
				}

				break;

			case 17:
				// Stop.
				if (audioService != null && playlist != null)
				{
					boolean playlistIsServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

					if (playlistIsServicePlaylist && playlist.isCurrentIndex(trackIndex))
					{
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);

						Intent stopServiceIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());

						startService(stopServiceIntent);
					}
				}

				break;

			case 18:
				// Rewind.
				if (audioService != null && playlist != null)
				{
					boolean playlistIsServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean didSomething = false;

					// For the current track the player seeks to 0 and the stored progress is
					// reset; for any other track only the stored progress is reset, so its next
					// play starts at the beginning.
					if (playlistIsServicePlaylist && playlist.isCurrentIndex(trackIndex))
					{
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);
						audioService.seekTo(0);

						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getUri(trackIndex), 0);

						didSomething = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUri(trackIndex), 0);

						didSomething = true;
					}

					// The list is redrawn only when a reset happened, so rows showing progress
					// update.
					if (didSomething)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}

				break;
				
			case 19:
				// Delete the downloaded file.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					
					if (audioItem != null)
					{
						// A bound cache service deletes directly; otherwise a DELETE intent starts
						// the service with the URI.
						if (audioCacheService != null)
						{
							audioCacheService.deleteCache(audioItem.uri);
						}
						else
						{
							Intent downloadServiceIntent = new Intent("com.belrelia.audiobook.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							downloadServiceIntent.putExtra("com.belrelia.audiobook.extra.FROM_URI", audioItem.uri);
							startService(downloadServiceIntent);
						}
					}
				}
				
				break;

			default:
				return super.onContextItemSelected(menuItem);
			}

			return true;
		}

		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Sets up the list, restores dialog and refresh state, reads the auto-play track, then gets a
	 * playlist: while the manager is busy it only sets the flags, an expandable playlist is loaded
	 * from file, and any other is built at once from the resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Get the UI widgets.
		setToolbarTitle(R.string.Podcast_1585029692_e5b2eab85c_activity_title);
		
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (activityId == -1)
			activityId = AppUtils.getActivityId(this, "com.belrelia.audiobook.Podcast_1585029692_e5b2eab85c");

		boolean trackInfoWasPending;

		// Restore our instance state.
		if (savedInstanceState != null)
		{
			// trackInfoWasPending also turns true when a fetch was in progress, so the load below
			// is not limited to a day-old file.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoWasPending = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

			if (trackInfoItem != null)
				trackInfoWasPending = true;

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

			refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoWasPending = false;
		}

		// If we were given a track index to auto-play, get it here.
		Intent intent = getIntent();

		// Reading the extra only on a fresh creation keeps a rotation from starting the track
		// again.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		startPlaybackOnLoad = false;

		// Restore the playlist and/or start it expanding if required.
		if (Podcast_1585029692_e5b2eab85c_PlaylistManager.isLoadingOrExpanding(this))
		{
			// On recreation these flags were already restored from the saved state, so they are
			// recomputed only for a new instance.
			if (savedInstanceState == null)
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1585029692_e5b2eab85c_track_types, R.array.Podcast_1585029692_e5b2eab85c_track_files);

			// If the manager is expanding, the refresh spinner starts; startRefreshProgress defers
			// it when the menu does not exist yet.
			if (Podcast_1585029692_e5b2eab85c_PlaylistManager.isExpanding(this))
				startRefreshProgress();
		}
		else
		{
			// Check to see if the playlist is expandable. If not, just create the playlist and display it now.
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1585029692_e5b2eab85c_track_types, R.array.Podcast_1585029692_e5b2eab85c_track_files);

			if (playlistExpandable)
			{
				// Load the saved playlist; it may be up to a day old unless track info was being shown.
				refreshNeeded = true;

				// With no track info dialog involved, a saved file up to 86400000 ms (24 hours)
				// old is accepted; otherwise 0 is passed.
				long maxAgeMillis = ! showingTrackInfo && ! trackInfoWasPending ? 86400000L : 0L;
				loadPlaylist(maxAgeMillis);
			}
			else
			{
				// Build a playlist using the audio arrays from the resources.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				// The same name, source, modes and detail class are set in expandPlaylist, so both
				// routes build comparable playlists.
				builder.name = "Podcast_1585029692_e5b2eab85c/podcast_playlist_43";

				Playlist.PlaylistExpander playlistExpander = builder.fromResources(this, R.array.Podcast_1585029692_e5b2eab85c_track_files, R.array.Podcast_1585029692_e5b2eab85c_track_titles, R.array.Podcast_1585029692_e5b2eab85c_track_descriptions, R.array.Podcast_1585029692_e5b2eab85c_track_types);
				playlistExpander.source = Playlist.PlaylistSource.MANUAL;
				playlistExpander.shuffleMode = getShuffleMode();
				playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
				playlistExpander.detailActivityClassName = "com.belrelia.audiobook.Podcast_1585029692_e5b2eab85c_Episode";

				playlist = playlistExpander.build();
				// Non-expandable playlists get their adapter now; expandable ones get it when the
				// manager's broadcast arrives.
				setupAdapter();
			}
		}

		// Pass volume adjustment operations to this activity's audio stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load any banner ad into the banner ad layout.
		LinearLayout bannerAdLayout1 = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, bannerAdLayout1);

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
			lastRotation = display.getRotation();
	}

	/**
	 * Builds the managed dialogs: 2 shows track info, 3 is the spinner while info is fetched.
	 * Dialog 2 is kept and reused by showDialog, so onPrepareDialog refills it each time; dialog 3
	 * is removed after use so it is recreated.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
		case 2:
			// Track info dialog.
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				return new AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// OK and cancel both clear the flag, so onSaveInstanceState stops
							// recording the dialog.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
			}

		case 3:
			// Progress dialog while the track info is being fetched.
			{
				ProgressDialog progressDialog = new ProgressDialog(this);

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling stops the fetch only while a task is set; removeDialog
						// discards the dialog so the next request builds and prepares a fresh one.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
		
							removeDialog(3);
						}
					}
				});

				return progressDialog;
			}

		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Shows Share as a toolbar action with an icon when enabled, keeps the refresh item only while
	 * refreshNeeded is set, and starts the refresh progress here if it was asked for before the
	 * item existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (showShareItem)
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

		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshProgressActive)
				startRefreshProgress();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The three-argument super call belongs to the superclass, which gets the inflater and
		// menu as well.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// Load any banner ad into the banner ad layout.
		LinearLayout bannerAdLayout1 = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, bannerAdLayout1);
	}

	@Override
	public void onDestroy()
	{
		// A running info task is cancelled so it does not report into a destroyed activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Handles the options menu. Any item not handled here, including repeat options chosen without
	 * a playlist, is passed to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection.
		boolean handled = false;

		switch (item.getItemId())
		{
		case R.id.goto_current_track:
			{
				boolean playlistIsServicePlaylist = playlist != null && audioService != null ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
				int currentIndex = playlist != null ? playlist.getCurrentIndex() : -1;

				// Opening the current episode needs the service to hold this playlist and a
				// current index; the playlist is published through the manager before the episode
				// screen starts.
				if (playlistIsServicePlaylist && currentIndex != -1)
				{
					Intent currentTrackIntent = new Intent(this, Podcast_1585029692_e5b2eab85c_Episode.class);
					currentTrackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					currentTrackIntent.putExtra("TRACK_INDEX", currentIndex);

					Podcast_1585029692_e5b2eab85c_PlaylistManager.setCurrentPlaylist(playlist);

					startActivity(currentTrackIntent);
				}
				else
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}

				handled = true;
				break;
			}

		case R.id.refresh:
			{
				// Refresh saves the scroll position, then asks the manager to expand the playlist
				// again; the new list arrives through PLAYLIST_EXPANDED.
				saveScrollState();
				expandPlaylist();

				getEventPrefix();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}

		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}

			break;

		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}

			break;

		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}

			break;

		case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				handled = true;
				break;
			}

		case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				handled = true;
				break;
			}

		case R.id.preferences:
			{
				Intent preferencesIntent = new Intent(this, PodcastPreferences.class);

				startActivity(preferencesIntent);

				handled = true;
				break;
			}

		case R.id.share:
			{
				String message = "";

				// With an active service the text is the now-playing line, unless it is the
				// no-track placeholder, followed by the item's URI; otherwise the playlist's
				// current item is described.
				if (audioService != null && audioService.isActive())
				{
					String nowPlaying = audioService.getNowPlayingText();

					if (nowPlaying != null && nowPlaying.length() > 0 && ! nowPlaying.equals(getString(R.string.no_track)))
						message = getString(R.string.listening_to, nowPlaying);

					AudioItem audioItem = audioService.getCurrentItem();

					if (audioItem != null)
					{
						if (message.length() > 0)
							message += " ";

						message += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					message = buildTrackDescription(playlist.getCurrentItem());
				}

				// With no text from either source, the message names the activity.
				if (message.length() == 0)
					message = getString(R.string.listening_to, AppUtils.getActivityName(this, activityId));

				Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
				startActivity(sendIntent);

				handled = true;
				break;
			}

		case R.id.stop:
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}

				handled = true;
				break;
			}
		}

		// We've handled our menu items, so let's check if we missed any.
		handled = handled || super.onOptionsItemSelected(item);

		return handled;
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// The first visible row, the playback state and the current track are stored each time the
		// screen is paused.
		saveScrollState();
		retainingConfig = false;
	}

	/**
	 * Fills a managed dialog before it is shown. For dialog 2 each row's heading, divider and text
	 * are shown only for a non-empty value; for dialog 3 the fetch is started according to the
	 * track's kind.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
		// onPrepareDialog runs every time dialog 2 is shown, so the rows always match the latest
		// applyTrackInfo output.
		case 2:
			if (showingTrackInfo && trackInfoView != null)
			{
				// Update the TrackInfo dialog with whatever we currently know.
				TextView t = (TextView)trackInfoView.findViewById(R.id.title_text);

				if (t != null)
				{
					// An empty title falls back to the track_has_no_title string instead of hiding
					// the row.
					String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
					t.setText(title);
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				t = (TextView)trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);

					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);

					if (t != null)
					{
						t.setText(trackInfoArtist);
						t.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);

					if (artistLine != null)
						artistLine.setVisibility(View.GONE);

					if (t != null)
						t.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				t = (TextView)trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);

					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);

					if (t != null)
					{
						t.setText(trackInfoAlbum);
						t.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);

					if (albumLine != null)
						albumLine.setVisibility(View.GONE);

					if (t != null)
						t.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				t = (TextView)trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);

					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);

					if (t != null)
					{
						t.setText(trackInfoYear);
						t.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);

					if (yearLine != null)
						yearLine.setVisibility(View.GONE);

					if (t != null)
						t.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				t = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);

					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);

					if (t != null)
					{
						t.setText(trackInfoShoutcast);
						t.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);

					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);

					if (t != null)
						t.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				t = (TextView)trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);

					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);

					if (t != null)
					{
						t.setText(trackInfoDescription);
						t.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null)
						{
							// Restore the scroll position once the view has been laid out.
							scrollView.post(
								new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								}
							);
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);

					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);

					if (t != null)
						t.setVisibility(View.GONE);
				}
			}

			break;

		case 3:
			final AudioItem audioItem = trackInfoItem;
			
			if (audioItem != null)
			{
				// Pick a task depending on whether the track is a live stream, an asset or another kind of track, then execute it.
				if (audioItem.type.isLiveStream())
				{
					if (isNewHtml(audioItem.uri))
					{
						trackInfoItem = audioItem;

						Downloader.TrackListener callback =
							new Downloader.TrackListener()
							{
								@Override
								public void onTrackInfo(TrackInfo2 trackInfo)
								{
									showTrackInfo(audioItem, trackInfo);
								}

								@Override
								public void onError(String html, int errorCode)
								{
									// A page that is not a status page is kept, so the same
									// stream is not fetched again (see isNewHtml).
									if (errorCode == -3 || errorCode == -1)
										lastBadHtml = html;
								}
							};

						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
						trackInfoTask = remoteInfoTask;
						remoteInfoTask.execute(audioItem.uri);
					}
					else
					{
						// showTrackInfo posts the work, so the progress dialog opened a moment
						// earlier is still removed.
						showTrackInfo(audioItem, TrackInfo2.empty());
					}
				}
				else
				{
					trackInfoItem = audioItem;

					TrackInfoCallback callback =
						new TrackInfoCallback()
						{
							@Override
							public void onTrackInfo(TrackInfo trackInfo)
							{
								// Files have no stream metadata; showTrackInfo shows their
								// title and description.
								showTrackInfo(audioItem, TrackInfo2.empty());
							}
						};

					// Assets are read through a file descriptor; anything else that is not a live
					// stream goes to StreamInfoTask with the URI.
					if (audioItem.isAsset())
					{
						AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
						trackInfoTask = assetInfoTask;

						try
						{
							String assetFilename = audioItem.uri;
							String assetFolder = playlist != null ? playlist.folder : null;

							// A non-empty playlist folder is prefixed, so folder "audio" and URI
							// "ep1.mp3" open "audio/ep1.mp3".
							if (assetFolder != null && ! "".equals(assetFolder))
								assetFilename = assetFolder + "/" + assetFilename;

							AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetFilename);
							assetInfoTask.execute(assetFileDescriptor);
						}
						catch (IOException e)
						{
							// If the asset cannot be opened, the fetch is abandoned and an empty
							// info dialog is shown in place of the spinner.
							e.printStackTrace();

							trackInfoTask = null;
							trackInfoItem = null;

							if (uiHandler != null)
							{
								uiHandler.post(
									new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(3);
											showTrackInfo(audioItem, TrackInfo2.empty());
										}
									}
								);
							}
						}
					}
					else
					{
						StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
						trackInfoTask = streamInfoTask;

						streamInfoTask.execute(audioItem.uri);
					}
				}
			}
			else
			{
				// No track to get info for.
				if (uiHandler != null)
				{
					uiHandler.post(
						new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(3);
								showTrackInfo(AudioItem.empty(), TrackInfo2.empty());
							}
						}
					);
				}
			}

			break;
		}
	}
	
	/**
	 * The go-to-current-track item is visible under the same test onOptionsItemSelected uses: the
	 * service holds this playlist and there is a current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Show the go to current track item only when there is a current track.
		MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

		if (gotoCurrentTrackItem != null)
		{
			boolean playlistIsServicePlaylist = playlist != null && audioService != null ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
			int currentIndex = playlist != null ? playlist.getCurrentIndex() : -1;
			gotoCurrentTrackItem.setVisible(playlistIsServicePlaylist && currentIndex != -1);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 come from requestStoragePermission and are mapped to RingtoneManager
	 * types; only a granted first result sets the sound. The pending pair is cleared after every
	 * code, including ones passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);

			break;

		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);

			break;

		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);

			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * For expandable playlists the ads are reset and the manager's stored status decides what to
	 * reload: EXPANDED expands again, SAVED loads the file with a one-day limit, and any other
	 * status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdLoader.reset();

			PlaylistStatus status = Podcast_1585029692_e5b2eab85c_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// Playlist was already expanded and saved, so just load it.
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that a configuration change is retaining state; onPause clears the flag.
		retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys mirror the reads in onCreate. The scroll offset is written only while the info
	 * dialog is showing, so otherwise onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// Store the current scroll position of the track info view.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		// We save this even if it's null.
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// The seek bar is looked up on every start because onStop sets the field to null.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		// Update the player type in case it was changed in preferences.
		playerType = PodcastPreferences.getPlayerType(this);

		// The audio service is bound here with a START action rather than started; play, pause and
		// stop intents start it explicitly.
		if (! audioServiceBound && ! audioServiceBindRequested)
		{
			audioServiceBindRequested = true;

			Intent startAudioServiceIntent = new Intent("com.belrelia.audiobook.audio.action.START", null, this, AudioService.class);
			startAudioServiceIntent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
			bindService(startAudioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is both started and bound, with BIND_IMPORTANT; when already bound,
		// the same file pair as in the connection callback is selected again.
		if (! cacheServiceBound && ! cacheServiceBindRequested)
		{
			cacheServiceBindRequested = true;

			Intent startCacheServiceIntent = new Intent("com.belrelia.audiobook.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(startCacheServiceIntent);
			bindService(startCacheServiceIntent, cacheServiceConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
		}
		else if (cacheServiceBound && audioCacheService != null)
		{
			audioCacheService.mergeAndDelete("audio_cache.dat");
			audioCacheService.selectCache("Podcast_1585029692_e5b2eab85c_cache.dat");
		}

		// Each receiver is registered only when its field is null, and onStop unregisters and
		// nulls them, so a start never registers a receiver twice. LocalBroadcastManager delivers
		// only broadcasts sent within this app's process.
		if (audioCacheReceiver == null)
		{
			IntentFilter audioCacheFilter = new IntentFilter("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED");
			audioCacheFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE");
			audioCacheFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE");
			audioCacheFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.DELETED");
			audioCacheFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.LOADED");
			audioCacheFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.CANCELLED");
			audioCacheFilter.addAction("com.belrelia.audiobook.AudioCache.broadcast.ERROR");
			audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheReceiver = new AudioCacheServiceReceiver();

			if (audioCacheReceiver != null)
				localBroadcastManager.registerReceiver(audioCacheReceiver, audioCacheFilter);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter audioServiceFilter = new IntentFilter("com.belrelia.audiobook.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.belrelia.audiobook.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.belrelia.audiobook.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.belrelia.audiobook.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter setRingtoneFilter = new IntentFilter("com.belrelia.audiobook.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.belrelia.audiobook.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter playlistManagerFilter = new IntentFilter("com.belrelia.audiobook.Podcast_1585029692_e5b2eab85c.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.belrelia.audiobook.Podcast_1585029692_e5b2eab85c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.belrelia.audiobook.Podcast_1585029692_e5b2eab85c.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.belrelia.audiobook.Podcast_1585029692_e5b2eab85c.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.belrelia.audiobook.Podcast_1585029692_e5b2eab85c.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
		}
	}

	/**
	 * Tears down in an order the rest of the file relies on: the playlist is saved unless the
	 * manager is already saving or expanding, the sync task is cancelled, the audio service is
	 * unbound, the adapter drops the cache, the cache save is requested while audioCacheService is
	 * still set, and only then is the cache service unbound and cleared.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		// Save the playlist if it is expandable.
		if (playlistExpandable)
		{
			if (! Podcast_1585029692_e5b2eab85c_PlaylistManager.isSavingOrExpanding(this))
				requestSavePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from our audio service.
		if (audioServiceBound)
		{
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBindRequested = false;
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

		if (adapter != null)
			adapter.setCache((CacheSnapshot)null);

		// Must run before audioCacheService is set to null below, since it receives the current
		// reference.
		AudioCacheService.requestSave(this, audioCacheService);

		// Unbind from our cache service.
		if (cacheServiceBound)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBindRequested = false;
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

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Views and the refresh spinner are reset because the menu and layout lookups are redone
		// on the next start.
		trackTitleText = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
		// -1 means no background colour was found, and the previous colour is kept.
		if (backgroundColor != -1)
			toolbarColor = backgroundColor;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * A negative index is ignored. The playlist is published through the manager before the
	 * episode screen opens, and the launch goes through AdLoader, which may show an interstitial
	 * first.
	 */
	@Override
	public void openEpisode(int trackIndex)
	{
		// Opens the episode screen for the clicked track.
		if (trackIndex >= 0)
		{
			Intent intent = new Intent(this, Podcast_1585029692_e5b2eab85c_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			intent.putExtra("TRACK_INDEX", trackIndex);

			Podcast_1585029692_e5b2eab85c_PlaylistManager.setCurrentPlaylist(playlist);
			AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
		}
	}

	/**
	 * Every item uses its action as the group id and the track index as the item id, the pair
	 * onContextItemSelected decodes. Without a bound cache service only Track info and Share are
	 * added.
	 */
	@Override
	public void buildContextMenu(ContextMenu contextMenu, int trackIndex)
	{
		// Adds the items of a track's context menu.
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			AudioItem audioItem = playlist.getItem(trackIndex);

			if (audioItem != null)
			{
				contextMenu.setHeaderTitle(audioItem.title);
			}
			else
			{
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (audioCacheService != null)
			{
				boolean playlistIsServicePlaylist = audioService != null && playlist != null ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;

				// This branch covers remote tracks that are not live and not downloaded; the else
				// branch covers local files, live streams and downloaded tracks.
				if (audioItem != null && audioItem.isRemote() && ! audioItem.type.isLiveStream() && ! audioCacheService.isDownloaded(audioItem.uri))
				{
					if (downloadEnabled)
					{
						String audioItemUri = audioItem.uri;
						CacheItem.CacheStatus audioItemCacheStatus = audioCacheService != null ? audioCacheService.getStatus(audioItemUri) : CacheItem.CacheStatus.NONE;
						boolean isNotYetDownloaded = true;

						if (audioCacheService != null)
						{
							// Download entries appear only when the status is none of QUEUED,
							// DOWNLOADING, DOWNLOADED and PLAYING; Download and play is also
							// hidden while the track is streaming.
							isNotYetDownloaded = audioItemCacheStatus != CacheItem.CacheStatus.QUEUED && audioItemCacheStatus != CacheItem.CacheStatus.DOWNLOADING
								&& audioItemCacheStatus !=  CacheItem.CacheStatus.DOWNLOADED && audioItemCacheStatus != CacheItem.CacheStatus.PLAYING;
						}

						if (isNotYetDownloaded)
						{
							if (audioCacheService != null && audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING)
								contextMenu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);

							contextMenu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
						}
					}

					boolean audioItemIsDownloading = audioCacheService != null && audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheStatus.DOWNLOADING;

					if (audioItemIsDownloading)
						contextMenu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);

					String audioItemUri = audioItem.uri;
					CacheItem.CacheStatus audioItemCacheStatus = audioCacheService != null ? audioCacheService.getStatus(audioItemUri) : CacheItem.CacheStatus.NONE;
					boolean isNotYetDownloaded = true;

					if (audioCacheService != null)
					{
						// Stream is offered unless the track is streaming, downloading, downloaded
						// or playing.
						isNotYetDownloaded = audioItemCacheStatus != CacheItem.CacheStatus.STREAMING && audioItemCacheStatus != CacheItem.CacheStatus.DOWNLOADING
							&& audioItemCacheStatus !=  CacheItem.CacheStatus.DOWNLOADED && audioItemCacheStatus != CacheItem.CacheStatus.PLAYING;
					}

					if (isNotYetDownloaded)
					{
						contextMenu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
					}

					boolean thisTrackIsCurrent = playlistIsServicePlaylist && playlist.isCurrentIndex(trackIndex);

					// audioService is non-null here because thisTrackIsCurrent requires
					// playlistIsServicePlaylist, which checked it.
					if (thisTrackIsCurrent && audioService.isPlaying())
					{
						contextMenu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
					}

					if (thisTrackIsCurrent && (audioService.isPlaying() || audioService.isPaused()))
					{
						contextMenu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);

						// Only offer rewind when we are not at the start.
						if (audioService != null && audioService.getPosition() > 0)
							contextMenu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
					}
					else if (audioCacheService.getProgress(audioItem.uri) > 0)
					{
						// Offer rewind when the audio cache has a resume position for this track.
						contextMenu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
					}
				}
				else
				{
					boolean thisTrackIsCurrent = playlistIsServicePlaylist && playlist.isCurrentIndex(trackIndex);
					// This branch reads the state mergePlaylist copied into the playlist, where
					// the streaming branch asks the service directly.
					AudioService.PlaybackState playbackState = playlist.state;

					// Play is offered unless this track is current and Playing; a paused or
					// stopped current track can be started again.
					if (! thisTrackIsCurrent || playbackState != AudioService.PlaybackState.Playing)
					{
						contextMenu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
					}

					if (thisTrackIsCurrent)
					{
						if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing)
							contextMenu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);

						if (playbackState != AudioService.PlaybackState.Stopped)
							contextMenu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);

						// Only offer rewind when we are not at the start.
						if (audioService != null && audioService.getPosition() > 0)
							contextMenu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
					}
					else if (audioCacheService.getProgress(audioItem.uri) > 0)
					{
						// Offer rewind when the audio cache has a resume position for this track.
						contextMenu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
					}

					// Delete is offered only when the cache reports the file as downloaded.
					if (audioItem != null && audioCacheService.isDownloaded(audioItem.uri))
						contextMenu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
				}
			}

			contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);

			if (shareEnabled)
				contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
		}
	}
	
	
	/**
	 * Polls the service once per second while it plays: the seek bar and time text follow the
	 * position, and -1 shows "0:00". It reschedules itself on the seek bar only while isPlaying()
	 * holds, so a pause ends the loop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null && seekBar != null)
			{
				int currentPosition = audioService.getPosition();

				if (currentPosition != -1)
				{
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.formatTime(currentPosition));
				}
				else
				{
					seekBar.setProgress(currentPosition);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};
	
	
	/**
	 * Handles cache broadcasts: a status change redraws the list, a deletion shows a toast when
	 * the URI is in this playlist, a load of either cache file starts a sync and redraws, and an
	 * error shows its message.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// A cache status value has changed.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				// A file is now available in the cache.
				String saveUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");

				if (saveUri != null && saveUri.length() > 0)
				{
					if (playlist != null)
					{
						playlist.indexOfUri(saveUri);
					}
				}
			}
			else if ("com.belrelia.audiobook.AudioCache.broadcast.DELETED".equals(action))
			{
				// A download has been removed from local storage.
				String deletedUri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");

				if (deletedUri != null && deletedUri.length() > 0 && playlist != null && playlist.indexOfUri(deletedUri) != -1)
					Toast.makeText(Podcast_1585029692_e5b2eab85c.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
			}
			else if ("com.belrelia.audiobook.AudioCache.broadcast.CANCELLED".equals(action))
			{
				// Nothing to do when a download has been cancelled.
			}
			else if ("com.belrelia.audiobook.AudioCache.broadcast.LOADED".equals(action))
			{
				// The audio cache service has loaded its state from file, so update the UI.
				String filename = intent.getStringExtra("com.belrelia.audiobook.extra.FILENAME");

				// Both the shared "audio_cache.dat" file and this activity's own cache file count,
				// matching the pair the connection selects.
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast_1585029692_e5b2eab85c_cache.dat")))
				{
					startCacheSync();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
			else if ("com.belrelia.audiobook.AudioCache.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");

				if (errorMessage != null && errorMessage.length() > 0)
					Toast.makeText(Podcast_1585029692_e5b2eab85c.this, errorMessage, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Ignores every broadcast unless the service holds this playlist. A state change resets the
	 * seek bar's length and resyncs the cache, a position change moves the bar and time text, and
	 * an error replaces the status line.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean playlistIsServicePlaylist = isServicePlayingPlaylist();

			if (! playlistIsServicePlaylist)
				return;

			if ("com.belrelia.audiobook.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.belrelia.audiobook.extra.STATE");
				int playerType = intent.getIntExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 0);

				if (seekBar != null)
					seekBar.setMax(Math.max(audioService.getDuration(), 0));
				startCacheSync();
			}
			else if ("com.belrelia.audiobook.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.belrelia.audiobook.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatTime(position));
				}
			}
			else if ("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Nothing to do here.
			}
			else if ("com.belrelia.audiobook.broadcast.TRACK_CHANGED".equals(action))
			{
				// Nothing to do here.
			}
			else if ("com.belrelia.audiobook.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");

				if (errorMessage != null)
					setStatusText(errorMessage);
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
	 * Adopts playlists the manager produces. On load or expansion the new list replaces the
	 * current one with repeat forced OFF and the previous shuffle mode kept, is merged with the
	 * service, and gets the adapter; a failed load falls back to expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.belrelia.audiobook.Podcast_1585029692_e5b2eab85c.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist is replaced, so it tests whether the service had no
				// playlist or held the previous one; only then is the new list handed to the
				// service.
				boolean playlistIsServicePlaylist = audioService != null ? audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist) : false;

				// Our saved playlist has been loaded, so it becomes the main playlist.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Read before the swap, so getShuffleMode returns the old playlist's mode and
				// carries it over.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Podcast_1585029692_e5b2eab85c_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergePlaylist(playlist);
					
					setupAdapter();

					// A loaded playlist is saved again at once; the expanded case skips this
					// because expandPlaylist asks the manager to save after expanding.
					requestSavePlaylist();
					
					if (playlistIsServicePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);
					}
					
					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.belrelia.audiobook.Podcast_1585029692_e5b2eab85c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Could not load our saved playlist, so ask for a new one to be expanded.
				expandPlaylist();
			}
			else if ("com.belrelia.audiobook.Podcast_1585029692_e5b2eab85c.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean playlistIsServicePlaylist = audioService != null ? audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist) : false;

				// Our new playlist has been expanded, so it becomes the main playlist.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist expandedPlaylist = Podcast_1585029692_e5b2eab85c_PlaylistManager.getCurrentPlaylist();

				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergePlaylist(playlist);
					
					setupAdapter();
					
					if (playlistIsServicePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);
					}
					
					supportInvalidateOptionsMenu();
				}

				// The refresh spinner stops whether or not a playlist was delivered.
				stopRefreshProgress();
			}
			else if ("com.belrelia.audiobook.Podcast_1585029692_e5b2eab85c.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// When our playlist is saved.
			}
			else if ("com.belrelia.audiobook.Podcast_1585029692_e5b2eab85c.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// When our playlist manager posts an error.
				String statusString = intent.getStringExtra("com.belrelia.audiobook.PlaylistManager.extra.STATUS");

				if (statusString != null)
				{
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant; only ERROR_EXPANDING stops the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status)
					{
					case ERROR_EXPANDING: stopRefreshProgress(); break;
					}
				}
			}
		}
	}

	/**
	 * On connection the service gets this playlist if it has none or an empty one, or, when it
	 * already holds the same playlist, its own object replaces ours so both share one current
	 * index and state. Then a cache sync runs and any auto-play request is served.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName service, IBinder binder)
		{
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			
			audioServiceBound = true;

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					// The service has no tracks, so give it our playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);
				}
				else if (playlist.isSamePlaylist(servicePlaylist))
				{
					// The service's playlist is the same as our main one, so use it to replace our one.
					playlist = servicePlaylist;
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);

					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) adapter.setPlaylist(servicePlaylist);
					if (seekBar != null)
						seekBar.setMax(Math.max(audioService.getDuration(), 0));
				}

				startCacheSync();

				// A pending auto-play track wins over startPlaybackOnLoad, and both requests are
				// cleared once served.
				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					startPlaybackOnLoad = false;
				}
				else if (startPlaybackOnLoad)
				{
					playTrackAt(0);
					startPlaybackOnLoad = false;
				}
			}

			// The menu is rebuilt so go-to-current-track reflects the new service state.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName service)
		{
			// Only the flag is cleared; audioService keeps its last reference.
			audioServiceBound = false;
		}
	};
	
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName service, IBinder binder)
		{
			// The cache file pair is selected as soon as the service connects, before the adapter
			// is given the cache and the first sync runs.
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.mergeAndDelete("audio_cache.dat");
			audioCacheService.selectCache("Podcast_1585029692_e5b2eab85c_cache.dat");

			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
				audioService.setCacheEnabled(true);

			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) adapter.setCache(audioCacheService);

			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName service)
		{
			cacheServiceBound = false;
			// The adapter drops its cache so rows stop reading from a disconnected service.
			cacheSnapshot = null;
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) adapter.setCache((CacheSnapshot)null);
		}
	};
	
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
		{
			@Override
			public void run()
			{
				if (currentTimeText != null)
				{
					currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = ! blinkVisible;
				}
			}
		});
	
	
	/**
	 * Reconciles cache entries with reality off the UI thread and reports through its result
	 * whether anything changed; onPostExecute redraws the list only when something did and the
	 * task was not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object>
	{
		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean cacheChanged = false;
			AudioCacheService audioCacheService = Podcast_1585029692_e5b2eab85c.this.audioCacheService;

			if (playlist != null && audioCacheService != null)
			{
				boolean externalStorageAvailable = StorageChecker.isExternalStorageAvailable();
				boolean internetAvailable = StorageChecker.isDownloadAllowed();

				if (audioService != null)
				{
					boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When this playlist is not the service's, items are compared with
					// AudioItem.empty() instead of the service's current item.
					AudioItem servicePlaylistCurrentItem = isServicePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = playlist.size();

					// isCancelled() is checked per item, so onStop's cancel ends the loop at the
					// next track.
					for (int i = 0; i < trackCount && ! isCancelled(); i++)
					{
						AudioItem audioItem = playlist.getItem(i);

						if (audioItem == null)
							continue;

						String audioItemUri = audioItem.uri;

						boolean thisItemIsCurrent = audioItem.isSameAs(servicePlaylistCurrentItem);

						if (audioCacheService.hasItem(audioItemUri))
						{
							CacheItem cacheItem = audioCacheService.get(audioItemUri);

							if (cacheItem.downloaded)
							{
								// Storage availability is tested first, so when storage is
								// unavailable the file counts as missing without touching the
								// disk. Example: downloaded is true and storage is unavailable, so
								// the downloaded flag is cleared.
								boolean filePresent = externalStorageAvailable && isCacheFilePresent(cacheItem.fileName);

								// The downloaded file is gone, e.g. the SD card was removed.
								if (! filePresent)
								{
									audioCacheService.setDownloadedFlag(audioItemUri, false);
									cacheChanged = true;
								}
							}
							else
							{
								// An entry marked DOWNLOADED without the flag is repaired: flag
								// set when the file exists, otherwise status reset to NONE.
								if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
								{
									boolean filePresent = externalStorageAvailable && isCacheFilePresent(cacheItem.fileName);

									if (filePresent)
										audioCacheService.setDownloadedFlag(audioItemUri, true);
									else
										audioCacheService.setStatus(audioItemUri, CacheItem.CacheStatus.NONE);

									cacheChanged = true;
								}
							}

							CacheItem.CacheStatus cacheItemStatus = cacheItem.status;

							// Queued downloads restart only when downloading is allowed, and only
							// for remote tracks that are not live streams.
							if (internetAvailable && cacheItemStatus == CacheItem.CacheStatus.QUEUED)
							{
								// Restart the queued download.
								if (audioItem.isRemote() && ! audioItem.type.isLiveStream())
									audioCacheService.download(audioItem.uri, false);
							}
							else if (cacheItemStatus == CacheItem.CacheStatus.PLAYING || cacheItemStatus == CacheItem.CacheStatus.STREAMING)
							{
								// A track that is not the current one should not show as playing.
								if (! isServicePlaylist || ! thisItemIsCurrent)
								{
									audioCacheService.setStatus(audioItemUri, CacheItem.CacheStatus.STOPPED);
									cacheChanged = true;
								}
							}
						}

						// The current track's status follows the service: STREAMING or PLAYING
						// while playing, PAUSED while paused; other states leave it unchanged.
						if (isServicePlaylist && thisItemIsCurrent)
						{
							// Reflect the service's playback state in the current track's cache status.
							if (audioService.isPlaying())
							{
								boolean isStream = audioService.isStreaming();

								audioCacheService.setStatus(audioItemUri, isStream ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
								cacheChanged = true;
							}
							else if (audioService.isPaused())
							{
								audioCacheService.setStatus(audioItemUri, CacheItem.CacheStatus.PAUSED);
								cacheChanged = true;
							}
						}
					}
				}
				else
				{
					// Check that downloaded files are still present.
					int trackCount = playlist.size();

					for (int i = 0; i < trackCount && ! isCancelled(); i++)
					{
						AudioItem audioItem = playlist.getItem(i);

						if (audioItem == null)
							continue;

						String audioItemUri = audioItem.uri;

						if (audioCacheService.hasItem(audioItemUri))
						{
							CacheItem cacheItem = audioCacheService.get(audioItemUri);

							if (cacheItem.downloaded)
							{
								boolean filePresent = externalStorageAvailable && isCacheFilePresent(cacheItem.fileName);

								// The downloaded file is gone, e.g. the SD card was removed.
								if (! filePresent)
								{
									audioCacheService.setDownloadedFlag(audioItemUri, false);
									cacheChanged = true;
								}
							}
							else
							{
								if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
								{
									boolean filePresent = externalStorageAvailable && isCacheFilePresent(cacheItem.fileName);

									if (filePresent)
										audioCacheService.setDownloadedFlag(audioItemUri, true);
									else
										audioCacheService.setStatus(audioItemUri, CacheItem.CacheStatus.NONE);

									cacheChanged = true;
								}
							}
						}
					}
				}
			}
			else if (playlist != null)
			{
				AudioCacheService service = audioCacheService;
			}
			
			return cacheChanged;
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// doInBackground returns a boxed Boolean, which is unboxed here.
			boolean cacheChanged = (Boolean)result;

			if (! isCancelled() && cacheChanged && recyclerView != null)
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}
	
	
	/**
	 * Takes the mode from the playlist, else from the service, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		if (shuffleMode == null)
		{
			// Get the shuffle mode from our current playlist or the service.
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * Scrolls to the row index saved by saveScrollState, defaulting to the first row.
	 */
	private void restoreScroll()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		
		if (prefs != null)
		{
			int itemIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(itemIndex);
		}
	}
	
	private void saveScrollState()
	{
		if (layoutManager != null)
		{
			// -1 means no row is fully visible, and it is stored as 0.
			int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (itemIndex == -1) itemIndex = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", itemIndex);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}
	
	/**
	 * True when the service holds the same playlist, whether or not it is playing.
	 */
	private boolean isServicePlayingPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * Writing settings needs a runtime grant only from API 23; earlier versions report true.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}
	
	/**
	 * Each call starts a new task and replaces the field; execute() runs tasks in turn on
	 * AsyncTask's default serial executor.
	 */
	private void startCacheSync()
	{
		cacheSyncTask = new CacheSyncTask();

		if (cacheSyncTask != null)
			cacheSyncTask.execute();
	}
	
	/**
	 * Returns true when there is no TelephonyManager or the phone type is not PHONE_TYPE_NONE;
	 * only PHONE_TYPE_NONE blocks setting a ringtone.
	 */
	private boolean isTelephonyUsable()
	{
		TelephonyManager telMan = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		return telMan == null || telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	private static boolean isExternalStorageMounted()
	{
		String externalStorageState = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(externalStorageState);
	}
	
	/**
	 * Expands the refresh action view as a progress indicator. Example: called from onCreate
	 * before the menu exists, refreshMenuItem is null, so the flag becomes true and
	 * onCreateOptionsMenu starts the progress later.
	 */
	private void startRefreshProgress()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.expandActionView(refreshMenuItem);

		// Without the menu item yet, start the progress once the menu is created.
		refreshProgressActive = refreshMenuItem == null;
	}
	
	/**
	 * Collapsing the action view and clearing the flag keeps a later menu rebuild from restarting
	 * it.
	 */
	private void stopRefreshProgress()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);

		refreshProgressActive = false;
	}
	
	/**
	 * The playlist is published through the manager before the SAVE intent starts, so the service
	 * writes this list to the JSON file.
	 */
	private void requestSavePlaylist()
	{
		Intent intent = new Intent("com.belrelia.audiobook.Podcast_1585029692_e5b2eab85c.PlaylistManager.action.SAVE", null, this, Podcast_1585029692_e5b2eab85c_PlaylistManager.class);
		intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", "Podcast_1585029692_e5b2eab85c_playlist.json");
		Podcast_1585029692_e5b2eab85c_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Builds a playlist with this activity's name and modes, publishes it through the manager, and
	 * asks the manager service to expand the track resource arrays and save the result; the
	 * outcome arrives as PLAYLIST_EXPANDED or an ERROR broadcast.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.belrelia.audiobook.Podcast_1585029692_e5b2eab85c.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1585029692_e5b2eab85c_PlaylistManager.class);

		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.name = "Podcast_1585029692_e5b2eab85c/podcast_playlist_43";
		playlistExpander.source = Playlist.PlaylistSource.MANUAL;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.detailActivityClassName = "com.belrelia.audiobook.Podcast_1585029692_e5b2eab85c_Episode";

		// This local shadows the field; the screen's playlist changes only when PLAYLIST_EXPANDED
		// is received.
		Playlist playlist = playlistExpander.build();
		Podcast_1585029692_e5b2eab85c_PlaylistManager.setCurrentPlaylist(playlist);

		intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1585029692_e5b2eab85c_track_files);
		intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1585029692_e5b2eab85c_track_titles);
		intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1585029692_e5b2eab85c_track_descriptions);
		intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1585029692_e5b2eab85c_track_types);
		intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", "Podcast_1585029692_e5b2eab85c_playlist.json");
		intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshProgress();
	}
	
	/**
	 * Creates the adapter once, later only swapping its playlist and cache, then restores the
	 * saved scroll position. With a playlist and a service, an auto-play track starts only if the
	 * service is stopped, or paused on another playlist; the request is consumed either way.
	 */
	private void setupAdapter()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast_1585029692_e5b2eab85c));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

			if (adapter != null)
			{
				adapter.setPlaylist(playlist);

				if (audioCacheService != null)
					adapter.setCache(audioCacheService);
			}
		}

		restoreScroll();
		
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean playlistIsServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				// Example: autoPlayTrack 2 while the service is paused on this same playlist does
				// not play, and autoPlayTrack still becomes -1.
				if (audioService.isStopped() || (audioService.isPaused() && ! playlistIsServicePlaylist))
					playTrackAt(autoPlayTrack);

				autoPlayTrack = -1;
			}
			else if (startPlaybackOnLoad)
			{
				boolean playlistIsServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && ! playlistIsServicePlaylist))
					playTrackAt(0);
			}
			else
			{
				// With no auto-play request the method returns here, leaving startPlaybackOnLoad
				// unchanged.
				return;
			}
			
			startPlaybackOnLoad = false;
		}
	}
}
