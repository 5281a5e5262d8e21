/*
 * Runs the podcast episode list screen: it gets a playlist, shows it in a RecyclerView, and drives
 * a bound AudioService and AudioCacheService through start intents and direct calls. An expandable
 * playlist is requested from the playlist manager service, and PlaylistManagerReceiver swaps in
 * the loaded or expanded result, hands it to the audio service and refreshes the list; otherwise
 * the playlist is built at once from resource arrays. onStart binds both services and registers
 * four local receivers, and onStop saves the playlist, unbinds and unregisters, so the service
 * fields are usable only between those calls. Context menu groups, permission requests for setting
 * sounds, and a managed track info dialog restored from the instance state share this activity's
 * fields.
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
 * Podcast episode list.
 * Shows the tracks of the playlist and lets the user control the audio player.
 */
public class Podcast_1585029692_b0689bfa4a extends AndromoActivity implements View.OnClickListener,
		ContextListener.EpisodeClickListener, ContextListener.ContextMenuBuilder,
		PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterLongClickListener {

	// Primary UI elements
	protected RecyclerView recyclerView;
	/**
	 * Used only to read the first fully visible row when saving and to scroll back to the saved
	 * row when the list is refilled.
	 */
	protected LinearLayoutManager layoutManager;

	// Top toolbar menu items
	private MenuItem refreshMenuItem;
	/**
	 * startRefreshProgress sets this true only when the refresh item does not exist yet, so
	 * onCreateOptionsMenu can start the progress once it finds the item; stopRefreshProgress
	 * clears it, and it is saved and restored with the instance state.
	 */
	private boolean refreshInProgress; // tracks whether progress is being shown in the menu item
	/**
	 * When false, onCreateOptionsMenu removes the refresh item and leaves refreshMenuItem null;
	 * onCreate sets it from whether the playlist is expandable.
	 */
	private boolean needRefreshAction; // indicates presence of a refresh action in the menu
	/**
	 * Inflated once when the track info dialog is created; onPrepareDialog fills its sections and
	 * onSaveInstanceState reads its scroll offset from it.
	 */
	private View trackInfoView; // embedded view in track info dialog
	/**
	 * Static, so it applies to every instance; when false the download and download-and-play
	 * entries are left out of the context menu.
	 */
	private static boolean showDownloadActions = true;

	// Enable actions for ringtone, notifications, and alarms
	private boolean ringtoneAllowed = false;
	/**
	 * Checked in onContextItemSelected before a notification sound request is started.
	 */
	private boolean notificationAllowed = false;
	/**
	 * Checked in onContextItemSelected before an alarm sound request is started.
	 */
	private boolean alarmAllowed = false;
	/**
	 * Request code for the system write-settings screen started with startActivityForResult;
	 * onActivityResult matches on it to resume a pending sound request.
	 */
	private static final int RQ_SYSTEM_WRITE_PERMISSION = 50;

	// Request codes (and context menu groups) for setting a track as a sound
	private static final int RQ_SET_RINGTONE = 1;
	/**
	 * Each of these three values serves as a context menu group id, a runtime permission request
	 * code and the value kept in permissionRequestType, so it must differ from every
	 * ACTION_GROUP_* value, which shares one switch with it in onContextItemSelected.
	 */
	private static final int RQ_SET_NOTIFICATION = 2;
	private static final int RQ_SET_ALARM = 3;

	// Enable sharing the current track
	private boolean shareEnabled = true;
	/**
	 * Decides in onCreateOptionsMenu whether the share item is kept as an always-shown icon or
	 * removed from the toolbar.
	 */
	private boolean shareMenuVisible = true;

	/**
	 * Static and shared by all instances; isParentReachable asks it about this activity with the
	 * "material" key.
	 */
	private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();

	/**
	 * Set in the audio connection callback and reset in onStop; while false, playTrack binds again
	 * with its play intent.
	 */
	private boolean serviceBound = false; // whether main audio service is bound
	/**
	 * Set when bindService is called, before the connection callback arrives, so a second onStart
	 * does not bind twice; onStop clears it with serviceBound.
	 */
	private boolean serviceBindRequested = false;

	// References to services and receivers
	private AudioService audioService;
	/**
	 * Null until the cache connection callback runs and again after onStop, so every use is
	 * guarded or routed to a start intent for the service instead.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * These receivers are created and registered in onStart and unregistered and nulled in onStop;
	 * the null checks there keep each one registered at most once.
	 */
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	// Local broadcast manager
	private LocalBroadcastManager broadcastManager;

	/**
	 * May be replaced by the audio service's own Playlist instance when both describe the same
	 * playlist, so index changes made by the service show up in the list.
	 */
	private Playlist playlist; // playlist linked to the adapter for the list view
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheSnapshot cacheData; // disk cache data

	/**
	 * Same role as serviceBindRequested, for the audio cache service.
	 */
	private boolean cacheBindRequested = false;
	private boolean cacheBound = false; // whether audio cache service is bound

	/**
	 * Last status or error text shown in the track title view; it is saved and shown again when
	 * the activity is recreated.
	 */
	private String statusText; // the player's status text

	// Seek bar and time views
	private SeekBar seekBar;
	/**
	 * Looked up lazily the first time a position is shown, then reused by the progress updater and
	 * the blink timer.
	 */
	private TextView currentTimeView; // current time in track
	/**
	 * Reset to null in playTrack and onStop, so showStatusText looks the view up again before
	 * writing to it.
	 */
	private TextView trackTitleView; // current track's title

	/**
	 * A no-argument Handler binds to the looper of the thread that builds the activity, the main
	 * thread, so runnables posted here can touch dialogs and views.
	 */
	private final Handler handler = new Handler();

	// Track info dialog state
	int trackInfoScrollY;
	/**
	 * These strings hold what the track info dialog shows; showTrackInfo fills them,
	 * onPrepareDialog hides any section whose string is null or empty, and all are saved and
	 * restored with the instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Compared with a live stream's URI in isHtmlChanged; while the two are equal, asking for the
	 * stream's info shows an empty result without starting a lookup task.
	 */
	volatile String lastBadHtml;

	/** Active asynchronous task to obtain metadata for a track. */
	TrackInfoTask trackInfoTask;

	/** Current audio item awaiting metadata fetch. */
	AudioItem pendingTrackItem;

	/** Whether the playlist can be loaded and expanded by the playlist manager. */
	private boolean playlistExpandable;

	/** Whether to start the first track once the playlist is ready. */
	private boolean autoPlayOnLoad;

	/** Set while the activity is retaining a non-configuration instance. */
	private boolean retainingInstance;

	/** Type of player to use for main audio playback. */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Read from the AUTO_PLAY_TRACK intent extra only on first creation; updateList or the audio
	 * connection callback, whichever first has both a playlist and the service, plays that track
	 * and resets this to -1.
	 */
	private int autoPlayTrack = -1; // track index to start playing when activity is fully restored

	/**
	 * -1 means not yet read; onCreate fetches it once, and it is passed to AppUtils.getAppName
	 * when building share text.
	 */
	private int accentColor = -1;
	/**
	 * Updated only when onToolbarSwatchReady reports a color other than -1.
	 */
	private int toolbarColor; // the toolbar background or primary color

	/**
	 * Holds the sound request (ringtone, notification or alarm code) that waits for a permission
	 * answer; -1 means none, and every outcome path resets it to -1.
	 */
	private int permissionRequestType = -1; // what kind of permission to request
	/**
	 * Track index that goes with permissionRequestType while a permission answer is pending; reset
	 * to -1 with it.
	 */
	private int permissionTrackIndex = -1;

	/** Visibility toggle for the blinking current time view. */
	private boolean showTimeView = false;

	/**
	 * Track info dialog.
	 * Shows metadata for a track. */
	private static final int DIALOG_TRACK_INFO = 2;

	/**
	 * Progress dialog displayed when getting metadata. */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Set to true when the track info dialog is shown or restored.
	 * Reset when dismissed by the user.
	 */
	boolean showingTrackInfo;

	/**
	 * Creates a pending intent for use in a service start operation.
	 * @param context a context object in the caller's package
	 * @param playlist the resolved playlist to include
	 * @param trackIndex the track index (or -1)
	 * @param title an optional title to attach
	 * @param requestCode the identifier for this intent
	 * @return the new pending intent
	 */
	static PendingIntent buildServicePendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
		// Flags of 0 make PendingIntent return an existing match for an equal intent and request
		// code unchanged, so callers pass a fresh IdGenerator value to get a separate pending
		// intent for each request.
		Intent startIntent = buildPlayIntent(context, playlist, trackIndex, title);
		return PendingIntent.getService(context, requestCode, startIntent, 0);
	}

	/**
	 * Creates an intent for use in a service start operation. The current
	 * playlist and track are included in the intent, along with a pending
	 * intent that allows the audio service to reload the playlist.
	 *
	 * @param context a context object in the caller's package
	 * @param playlist the resolved playlist to include
	 * @param trackIndex the track index (or -1)
	 * @param title an optional title to attach
	 * @return the newly constructed intent
	*/
	private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
		// An explicit intent to AudioService with the PLAY action; the player type extra carries
		// the same value 2 that this activity writes into audioService.playerType elsewhere.
		Intent startIntent = new Intent("com.belrelia.audiobook.audio.action.PLAY", null, context, AudioService.class);
		startIntent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", trackIndex);
		startIntent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
		// With a null playlist no id extra is added, and the track index may still be -1, as the
		// javadoc allows.
		if (playlist != null) {
			startIntent.putExtra("com.belrelia.audiobook.extra.PLAYLIST_ID", playlist.id);
		}

		// The action prefix of this screen's playlist manager travels with the request together
		// with the load intent below.
		startIntent.putExtra("com.belrelia.audiobook.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1585029692_b0689bfa4a_PlaylistManager.getActionPrefix());
		if (title != null && !title.isEmpty()) {
			startIntent.putExtra("com.belrelia.audiobook.extra.TITLE", title);
		}

		// Lets the audio service reload the playlist on its own
		Intent loadIntent = Podcast_1585029692_b0689bfa4a_PlaylistManager.buildLoadIntent(context,
			"Podcast_1585029692_b0689bfa4a_playlist.json");
		// A new request code per call keeps this load pending intent from being matched to an
		// earlier one.
		PendingIntent pendingIntent = PendingIntent.getService(context, IdGenerator.next(), loadIntent, 0);
		startIntent.putExtra("com.belrelia.audiobook.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
		return startIntent;
	}

	/**
	 * Generates a brief description of the supplied audio item.
	 * @param item the audio item
	 * @return the description string
	 */
	private String describeTrack(AudioItem item) {
		// Builds "title (artist, album, date) uri" from whichever parts are present; for example
		// title "Ep 1", artist "Ann", album "Live" and no date give "Ep 1 (Ann, Live) " followed
		// by the URI, while an item with no title gives just its URI.
		String text = "";
		if (item != null) {
			String audioTitle = item.title;
			if ((audioTitle != null) && (audioTitle.length() > 0)) {
				String audioArtist = item.artist;
				String audioAlbum = item.album;
				String audioYear = item.date;

				boolean hasArtist = ((audioArtist != null) && (audioArtist.length() > 0));
				boolean hasAlbum = ((audioAlbum != null) && (audioAlbum.length() > 0));
				boolean hasYear = ((audioYear != null) && (audioYear.length() > 0));

				if (hasArtist || hasAlbum || hasYear) {
					audioTitle += " (";

					if (hasArtist) {
						audioTitle += audioArtist;
						if (hasAlbum) {
							audioTitle += ", " + audioAlbum;
						}
						if (hasYear) {
							// The raw date text is parsed by DateParser and then shown as an
							// abbreviated local date through DateUtils.
							Date date = DateParser.parse(audioYear);
							audioTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasAlbum) {
						audioTitle += audioAlbum;
						if (hasYear) {
							Date date = DateParser.parse(audioYear);
							audioTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasYear) {
						Date date = DateParser.parse(audioYear);
						audioTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}

					audioTitle += ")";
				}
				// Separates the title part from the URI that follows it.
				if (audioTitle.length() > 0) {
					audioTitle += " ";
				}
				audioTitle += item.uri;
				text = audioTitle;

			} else {
				String url = item.uri;
				if ((url != null) && (url.length() > 0)) {
					text = item.uri;
				}
			}
		}

		// The text is always wrapped by the listening_to format string, so even an empty
		// description returns that string's own wording.
		return getString(R.string.listening_to, text);
	}

	//======================================================================================================================
	// Permissions
	//======================================================================================================================

	/**
	 * Helper for requesting permission to save files (e.g., set as ringtone).
	 *
	 * @param requestType the request type (e.g., set as ringtone)
	 * @param trackIndex the associated track index
	 */
	private void saveWithPermission(int requestType, int trackIndex) {
		// Stored before any branch because the rationale dialog and onRequestPermissionsResult run
		// later and need to know which sound and track the request was for.
		permissionRequestType = requestType;
		permissionTrackIndex = trackIndex;

		// Storage write permission is needed before a track can be copied out as a sound.
		int status = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (status != PackageManager.PERMISSION_GRANTED) {
			// When the platform says a rationale should be shown, the user sees an explanation
			// first and the real request is made only from the OK button.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Provide an additional rationale to the user
				String permissionRequest = getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// The stored request type doubles as the permission request code,
								// so onRequestPermissionsResult can tell which sound type the
								// answer belongs to.
								ActivityCompat.requestPermissions(Podcast_1585029692_b0689bfa4a.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									permissionRequestType);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								// Declining or dismissing drops the pending request so a later
								// result or settings return cannot act on it.
								permissionRequestType = -1;
								permissionTrackIndex = -1;
								break;
							}
						}
					}
				};

				DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Dismissing the dialog with back or outside touch drops the pending
						// request the same way as Cancel.
						permissionRequestType = -1;
						permissionTrackIndex = -1;
					}
				};

				showPermissionDialog(permissionRequest, onClick, onCancel);

			} else {
				// Request the permission. The result will be received in onRequestPermissionsResult().
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
			}
		} else {
			// Permission is already available
			switch (requestType) {
				case RQ_SET_RINGTONE:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case RQ_SET_NOTIFICATION:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case RQ_SET_ALARM:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			permissionRequestType = -1;
			permissionTrackIndex = -1;
		}
	}

	//======================================================================================================================
	// Playlist loading
	//======================================================================================================================

	/**
	 * Starts an asynchronous request via the playlist manager to load the playlist.
	 * @param timeLimitMillis the maximum age of the playlist to return (0 for any age)
	 */
	private void loadPlaylist(long timeLimitMillis) {
		// Asks the playlist manager service to load the saved JSON playlist; the answer comes back
		// as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes
		// PlaylistManagerReceiver expand the playlist instead.
		Intent startIntent = new Intent("com.belrelia.audiobook.Podcast_1585029692_b0689bfa4a.PlaylistManager.action.LOAD",
			null, this, Podcast_1585029692_b0689bfa4a_PlaylistManager.class);
		startIntent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", "Podcast_1585029692_b0689bfa4a_playlist.json");
		startIntent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.MAX_AGE_MILLISECS", timeLimitMillis);
		startService(startIntent);
	}

	/**
	 * Shows track metadata in the track info dialog.
	 *
	 * @param item the audio item that was examined
	 * @param info the metadata results (or null if unavailable)
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		// Clearing the task and pending item first means onSaveInstanceState stops saving the
		// item, so a recreated activity will not start the lookup again.
		clearTrackInfoTask();
		clearTrackInfoItem();

		if (handler != null) {
			// Posted to the main thread handler because callers may be lookup task callbacks, and
			// dialogs must be changed on the main thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Removing, not just dismissing, the progress dialog makes the next showDialog
					// call build a fresh one and run onPrepareDialog, which starts the next
					// lookup.
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// An identity check against TrackInfo2.empty() treats that shared instance
					// like null: only the item's title is shown and the stream statistics section
					// is blanked.
					if ((info == null) || (info == TrackInfo2.empty())) {
						// No metadata available, show the item's own title
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String lineSeparator = System.getProperty("line.separator");
						String description = "";
						trackInfoTitle = item.title;
						description = info.getSongTitle();
						if (description.length() > 0) {
							// The song title goes two lines below the item title; for example item
							// "Morning show" and song "Tune" give "Morning show", an empty line,
							// then "Tune".
							trackInfoTitle += lineSeparator + lineSeparator + description;
						}

						// A status other than 0 reads as online; then come listener counts, peak,
						// maximum and bitrate, one per line, each through its own format string.
						description = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
							getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
							getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
							getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
							getString(R.string.metadata_bitrate, info.bitrate);
						trackInfoShoutcast = description;
					}

					// Artist, album and year are blanked so onPrepareDialog hides those sections;
					// only title, stream statistics and description can appear.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					resetTrackInfoScroll();
					// Set before showDialog because onPrepareDialog fills the view only while this
					// flag is true.
					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);

					isHtmlChanged(item.uri);

				}
			});
		}
	}

	//======================================================================================================================
	// Repeat and shuffle
	//======================================================================================================================

	/**
	 * Updates the repeat mode of the audio service and playlist, and saves it in preferences.
	 *
	 * @param repeatMode the repeat mode
	 * @param description an optional message to show
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String description) {
		// The mode is pushed to the service, stored in the playlist and persisted under
		// REPEAT_MODE in the named preferences file, so each holder agrees after a change.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences preferences = getSharedPreferences("com.belrelia.audiobook.SoundBoardActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, repeatMode.name());
				// commit writes synchronously, so the mode is on disk before the message is shown.
				editor.commit();
			}
		}

		if ((description != null) && (description.length() > 0)) {
			if ((description != null) && (description.length() > 0)) {
				showToast(description);
			}
		}
	}

	/**
	 * Unlike setRepeatMode, the shuffle mode is not written to preferences; it lives only in the
	 * service and the playlist, and getShuffleMode reads it back from them.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
		if (audioService != null) {
			audioService.setShuffleMode(shuffleMode);
		}
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		if ((msg != null) && (msg.length() > 0)) {
			showToast(msg);
		}
	}

	/**
	 * Shows a short message using the activity-owned toast object.
	 * @param message the message to show
	 */
	private void showToast(String message) {
		// One Toast object is created lazily and reused, so each new message replaces the text of
		// the previous one instead of making another toast.
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	/** Toast object reused for successive messages */
	private Toast toast = null;

	/** The track info lookup has ended: no task runs for it any more. */
	void clearTrackInfoTask() {
		trackInfoTask = null;
	}

	/** The track info dialog is for no item that is still being looked up. */
	void clearTrackInfoItem() {
		pendingTrackItem = null;
	}

	/** The track info dialog opens scrolled to its top. */
	void resetTrackInfoScroll() {
		// onPrepareDialog scrolls the description to this offset, so resetting it opens a new
		// dialog at the top.
		trackInfoScrollY = 0;
	}

	/**
	 * Determines if the supplied string differs from the saved one.
	 * @param html the string to compare
	 * @return true if the string is not null and differs from the saved copy
	 */
	private boolean isHtmlChanged(String html) {
		// Null always counts as unchanged; for example with nothing saved, any non-null URI counts
		// as changed, and the same URI as the saved one does not.
		return ((html != null) && !html.equals(lastBadHtml));
	}

	private int lastPosition = 0xDFFFFFFF;
	private int lastDuration = 0xDFFFFFFF;

	//======================================================================================================================
	// Event listeners
	//======================================================================================================================

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the write-settings screen is handled here; its result code is not read, and the
		// permission is checked again with canWriteSettings instead.
		switch (requestCode) {
			case RQ_SYSTEM_WRITE_PERMISSION: {
				// Check if the system write permission was granted
				if (canWriteSettings()) {
					// With settings access granted, the pending request moves on to the storage
					// permission step, which then sets the sound.
					if ((permissionRequestType != -1) && (permissionTrackIndex != -1)) {
						saveWithPermission(permissionRequestType, permissionTrackIndex);
					}
				} else {
					permissionRequestType = -1;
					permissionTrackIndex = -1;
				}
				break;
			}
		}

		// The parent class always sees the result as well, including unmatched request codes.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		// Every button acts through the service by start intents; without a bound service, play,
		// pause and stop do nothing.
		if (view != null) {
			// Dispatch buttons to local handlers
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The service gets this screen's playlist before the PLAY intent, starting
					// from the playlist's current track or track 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					startIntent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", ((playlist != null) ? playlist.getCurrentIndex() : 0));
					startIntent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
					startService(startIntent);
					getEventPrefix();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service already plays this playlist it moves the track itself;
				// otherwise only the local current index moves and the list is redrawn to show it.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				// Same split as the previous button: the service advances when it plays this
				// playlist, otherwise the playlist index is moved with a MANUAL reason.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between sequential and shuffle, starting from getShuffleMode, and shows
				// a toast naming the new mode.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; with no playlist the
				// current mode counts as OFF, so the first tap selects ONE_TRACK.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF: {
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
						break;
					}

					case ONE_TRACK: {
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
						break;
					}

					case ALL_TRACKS: {
						repeatMode = Playlist.RepeatMode.OFF;
						setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	}

	@Override
	public void buildContextMenu(ContextMenu menu, int i) {
		// An invalid index or missing playlist leaves the menu empty; every entry added below uses
		// the track index as its item id, which onContextItemSelected reads back.
		if ((playlist != null) && playlist.isValidIndex(i)) {
			AudioItem item = playlist.getItem(i);
			String title;
			if (item != null) {
				title = item.title;
				menu.setHeaderTitle(title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Without a bound cache service neither branch runs, so only track info and, if
			// enabled, share are offered.
			if (audioCacheService != null) {
				// First branch: remote items that are not local files and are not yet downloaded
				// get download and stream options driven by their cache status.
				if ((item != null) && item.isRemote() && !item.isLocalFile() && !audioCacheService.isDownloaded(item.uri)) {
					// Disk cache options for remote files that are not downloaded
					if (showDownloadActions) {
						boolean showDownloadMenu = false;
						String uri = item.uri;
						if (audioCacheService != null) {
							CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
							// Download is offered only when the status is none of QUEUED,
							// DOWNLOADING, DOWNLOADED or PLAYING; download-and-play is further
							// left out while the item is STREAMING.
							showDownloadMenu = (status != CacheItem.CacheStatus.QUEUED)
									&& (status != CacheItem.CacheStatus.DOWNLOADING)
									&& (status != CacheItem.CacheStatus.DOWNLOADED)
									&& (status != CacheItem.CacheStatus.PLAYING);
						}

						if (showDownloadMenu) {
							if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
								menu.add(ACTION_GROUP_AUTOPLAY, i, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(ACTION_GROUP_DOWNLOAD, i, 0, R.string.audio_context_menu_download);
						}
					}

					boolean isDownloading = false;
					String uri = item.uri;
					if (audioCacheService != null) {
						CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
						isDownloading = (status == CacheItem.CacheStatus.DOWNLOADING);
					}
					if (isDownloading) {
						menu.add(ACTION_GROUP_CANCEL_DOWNLOAD, i, 0, R.string.audio_context_menu_cancel_download);
					}

					// Option to stream the file, unless it is streaming, downloading, downloaded or playing
					boolean showStreamMenu = false;
					if (audioCacheService != null) {
						CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
						// Stream is offered when the status is none of STREAMING, DOWNLOADING,
						// DOWNLOADED or PLAYING.
						showStreamMenu = (status != CacheItem.CacheStatus.STREAMING)
								&& (status != CacheItem.CacheStatus.DOWNLOADING)
								&& (status != CacheItem.CacheStatus.DOWNLOADED)
								&& (status != CacheItem.CacheStatus.PLAYING);
					}
					if (showStreamMenu) {
						menu.add(ACTION_GROUP_STREAM, i, 0, R.string.audio_context_menu_stream);
					}

					// An item counts as current only when the service holds this same playlist and
					// the item is its current index.
					boolean isCurrent = ((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i));
					if (isCurrent && audioService.isPlaying()) {
						menu.add(ACTION_GROUP_PAUSE, i, 0, R.string.audio_context_menu_pause);
					}

					// Stop is offered for the current item while playing or paused, and rewind
					// when the player is past position 0; for other items rewind depends on the
					// progress saved in the cache.
					if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(ACTION_GROUP_STOP, i, 0, R.string.audio_context_menu_stop);
						if ((audioService != null) && (audioService.getPosition() > 0)) {
							menu.add(ACTION_GROUP_REWIND, i, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(ACTION_GROUP_REWIND, i, 0, R.string.audio_context_menu_rewind);
					}

				} else {
					// No disk cache options, only the normal options
					boolean isCurrent = ((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i));
					// In this branch the entries follow the playlist's own playback state rather
					// than asking the service whether it is playing.
					AudioService.PlaybackState state = playlist.state;
					// Play is offered unless this item is the current one and already playing.
					if (!isCurrent || (state != AudioService.PlaybackState.Playing)) {
						menu.add(ACTION_GROUP_PLAY, i, 0, R.string.audio_context_menu_play);
					}

					if (isCurrent) {
						if ((state == AudioService.PlaybackState.Playing) || (state == AudioService.PlaybackState.Preparing)) {
							menu.add(ACTION_GROUP_PAUSE, i, 0, R.string.audio_context_menu_pause);
						}

						if (state != AudioService.PlaybackState.Stopped) {
							menu.add(ACTION_GROUP_STOP, i, 0, R.string.audio_context_menu_stop);
						}

						if ((audioService != null) && (audioService.getPosition() > 0)) {
							menu.add(ACTION_GROUP_REWIND, i, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(ACTION_GROUP_REWIND, i, 0, R.string.audio_context_menu_rewind);
					}

					// Add option to delete downloaded file from cache
					if ((item != null) && audioCacheService.isDownloaded(item.uri)) {
						menu.add(ACTION_GROUP_DELETE, i, 0, R.string.audio_context_menu_delete);
					}
				}
			}

			// Track info is always offered for a valid index, whatever the cache state.
			menu.add(ACTION_GROUP_TRACK_INFO, i, 0, R.string.audio_context_menu_track_info);
			if (shareEnabled) {
				menu.add(ACTION_GROUP_SHARE, i, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void openEpisode(int track) {
		// Negative indexes are ignored, so no detail screen opens for them.
		if (track < 0) return;

		Intent intent = new Intent(this, Podcast_1585029692_b0689bfa4a_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", track);
		// The intent carries only the index, so the whole playlist is published through the
		// playlist manager before the episode screen starts.
		Podcast_1585029692_b0689bfa4a_PlaylistManager.setCurrentPlaylist(playlist);

		ActivityLauncher launcher = new ActivityLauncher(this, intent);
		// The launch goes through AdLoader.showInterstitial with a launcher wrapping the intent,
		// rather than a direct startActivity call.
		AdLoader.showInterstitial(this, launcher);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1585029692_b0689bfa4a_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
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
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Reachability of the parent screen is decided by the shared checker with the "material"
		// key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be set before onStart, which registers all receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1585029692_b0689bfa4a_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Read once per instance; -1 marks it as not fetched yet.
		if (accentColor == -1) {
			accentColor = AppUtils.getAccentColor(this);
		}

		// Whether the track info dialog is being restored
		boolean restoringTrackInfo;
		// On recreation the dialog state, status text and refresh flags come back from the bundle
		// before the playlist is requested.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean(IS_SHOWING_TRACK_INFO);
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
			// A pending item means a lookup was running when the state was saved, so it counts as
			// restoring the track info dialog.
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(PENDING_TRACK_ITEM);
			if (pendingTrackItem != null) {
				restoringTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
				showStatusText(statusText);
			}

			refreshInProgress = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		} else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		// The autoplay extra is read only on first creation, so a rotation does not start the
		// track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
			intent.getBooleanExtra(FROM_NOTIFICATION, false);
		}

		autoPlayOnLoad = false;

		// If the playlist manager is loading or expanding, don't try to reload the playlist here
		if (!Podcast_1585029692_b0689bfa4a_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1585029692_b0689bfa4a_track_types, R.array.Podcast_1585029692_b0689bfa4a_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge = 0L;
				// A maximum age of 0 accepts any saved playlist; when track info is neither
				// showing nor being restored, a limit of one day applies, 24 × 60 × 60 × 1000 =
				// 86400000 ms.
				if (!showingTrackInfo && !restoringTrackInfo) {
					maxAge = 86400000L; // one day
				}
				loadPlaylist(maxAge);
			} else {
				// Create the playlist from the bundled resource arrays
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Podcast_1585029692_b0689bfa4a/podcast_playlist_44";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Podcast_1585029692_b0689bfa4a_track_files, R.array.Podcast_1585029692_b0689bfa4a_track_titles, R.array.Podcast_1585029692_b0689bfa4a_track_descriptions, R.array.Podcast_1585029692_b0689bfa4a_track_types);
				resourceExpander.source = Playlist.PlaylistSource.MANUAL;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.detailActivityClassName = "com.belrelia.audiobook.Podcast_1585029692_b0689bfa4a_Episode";
				playlist = resourceExpander.build();
				updateList();
			}

		} else {
			// Only on first creation are the flags recomputed here; after recreation the restored
			// values are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1585029692_b0689bfa4a_track_types, R.array.Podcast_1585029692_b0689bfa4a_track_files);
				needRefreshAction = playlistExpandable;
			}

			// An expansion already in progress shows the refresh progress, or remembers to once
			// the menu item exists.
			if (Podcast_1585029692_b0689bfa4a_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		// Set the stream to the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Initialize advertising support
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Save the display rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The rotation at creation time is stored in the rotation field.
		if (display != null) {
			rotation = display.getRotation();
		}
	}

	/** Shows a dialog so the user can interactively allow a permission. */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument; back or
		// outside touch goes to the cancel listener.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// These are managed dialogs: each id is built here once, reused by later showDialog calls
		// until removeDialog discards it, and refreshed by onPrepareDialog before each showing.
		Dialog dialog = null;

		switch (id) {
			case DIALOG_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in a field because onPrepareDialog and
				// onSaveInstanceState need to reach its child views later.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// OK or cancel clears the flag, so the dialog is neither filled again nor
						// restored after recreation.
						showingTrackInfo = false;
					}
				};
				DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				};
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, onClick);
				builder.setOnCancelListener(onCancel);
				dialog = builder.create();
				break;
			}

			// An indeterminate progress dialog stays up while the metadata task runs;
			// showTrackInfo removes it when results arrive.
			case DIALOG_GETTING_TRACK_INFO: {
				boolean isIndeterminate = true;
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(isIndeterminate);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling stops the running task, drops the pending item and removes
						// the dialog so the next request builds a new one; when no task exists,
						// cancelling does nothing more.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}

			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// Inflate the menu XML
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// The share item is either kept as an always-visible icon or removed, depending on
		// shareMenuVisible.
		if (shareMenuVisible) {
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

		// The refresh item is kept only when a refresh action is needed; a progress that was
		// requested before the menu existed is started now that the item is found.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The parent's three-argument variant builds the rest of the menu with the same inflater.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// The content ad layout is filled again when the parent reports a delayed ad load.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// cancel(true) may interrupt the metadata task's background thread; the pending item and
		// service reference are dropped with it.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();
		switch (id) {
			case R.id.refresh: {
				// Scroll position is saved first because the expanded playlist later refills the
				// list through updateList, which restores that position.
				saveScrollPosition();
				expandPlaylist();

				getEventPrefix();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}

			case R.id.stop: {
				// Stop player
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				handled = true;
				break;
			}

			case R.id.share: {
				// Include the name of the playing track if available
				String trackText = "";
				// While the service is active, the share text uses its now-playing text, unless
				// that is the no_track placeholder, followed by the current item's URI.
				if ((audioService != null) && audioService.isActive()) {
					String trackName = audioService.getNowPlayingText();
					if ((trackName != null) && (trackName.length() > 0) && !trackName.equals(getString(R.string.no_track))) {
						trackText += getString(R.string.listening_to, trackName);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (trackText.length() > 0) {
							trackText += " ";
						}
						trackText += audioItem.uri;
					}

				} else {
					if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
						// Without an active service the playlist's current item is described
						// instead, when there is one.
						trackText = describeTrack(playlist.getCurrentItem());
					}
				}

				// Generic message when no track can be determined
				if (trackText.length() == 0) {
					// When nothing could be described, the message names the app instead of a
					// track.
					trackText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, trackText);
				startActivity(intent);

				handled = true;
				break;
			}

			case R.id.goto_current_track: {
				Intent intent = null;
				if ((playlist != null) && (audioService != null)) {
					// The episode screen opens only when the service holds this same playlist and
					// a current index exists; otherwise a toast says there is no current track.
					boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					int track = playlist.getCurrentIndex();
					if (isPlayingThisPlaylist && (track != -1)) {
						intent = new Intent(this, Podcast_1585029692_b0689bfa4a_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", track);
						Podcast_1585029692_b0689bfa4a_PlaylistManager.setCurrentPlaylist(playlist);
					}
				}
				if (intent != null) {
					startActivity(intent);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}

				handled = true;
				break;
			}

			case R.id.repeat_mode_off: {
				// Repeat items count as handled only with a playlist; without one they fall
				// through to the parent.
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
				// Shuffle items are always handled, even without a playlist, because
				// setShuffleMode checks the service and playlist itself.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				handled = true;
				break;
			}

			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				handled = true;
				break;
			}

			case R.id.preferences: {
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);

				handled = true;
				break;
			}
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// An item id of -1 is not a track index, so the parent class handles it.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		// Track info is handled before the switch: the item becomes pending and the progress
		// dialog is shown, whose onPrepareDialog starts the actual lookup.
		if (groupId == ACTION_GROUP_TRACK_INFO) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					pendingTrackItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}

		boolean logEvent = false;
		switch (groupId) {
			// Setting a sound first needs system write-settings access; without it the settings
			// screen flow runs, and onActivityResult continues with the storage permission step.
			case RQ_SET_RINGTONE: {
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						saveWithPermission(RQ_SET_RINGTONE, itemId);
					} else {
						writeSettingsWithPermission(RQ_SET_RINGTONE, itemId);
					}
				}
				break;
			}

			case RQ_SET_NOTIFICATION: {
				if (notificationAllowed) {
					if (canWriteSettings()) {
						saveWithPermission(RQ_SET_NOTIFICATION, itemId);
					} else {
						writeSettingsWithPermission(RQ_SET_NOTIFICATION, itemId);
					}
				}
				break;
			}

			case RQ_SET_ALARM: {
				if (alarmAllowed) {
					if (canWriteSettings()) {
						saveWithPermission(RQ_SET_ALARM, itemId);
					} else {
						writeSettingsWithPermission(RQ_SET_ALARM, itemId);
					}
				}
				break;
			}

			// The share text describes the chosen track, falling back to the app name when that
			// text is empty.
			case ACTION_GROUP_SHARE: {
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String trackText = describeTrack(audioItem);
							if (trackText.length() == 0) {
								trackText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, trackText);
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
				break;
			}

			// For remote, non-live items a play pending intent with a fresh request code goes to
			// the cache service, which fires it when the download completes; without a bound
			// service the same data goes in a DOWNLOAD start intent.
			case ACTION_GROUP_AUTOPLAY: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						int requestCode = IdGenerator.next();
						PendingIntent playIntent = buildServicePendingIntent(this, playlist, itemId, audioItem.title, requestCode);
						if (playIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, playIntent);
							} else {
								Intent downloadIntent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.belrelia.audiobook.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY_INTENT", playIntent);
								startService(downloadIntent);
							}
							logEvent = true;
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}

			// Same download path as above without autoplay; live streams and local items are
			// skipped.
			case ACTION_GROUP_DOWNLOAD: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						if (audioCacheService == null) {
							Intent downloadIntent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.belrelia.audiobook.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {
							audioCacheService.download(audioItem.uri, false);
						}
					}
				}
				break;
			}

			case ACTION_GROUP_CANCEL_DOWNLOAD: {
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}

			// Streaming and playing both go through playTrack, which starts the service on the
			// chosen index.
			case ACTION_GROUP_STREAM:
			case ACTION_GROUP_PLAY: {
				playTrack(itemId);
				logEvent = true;
				break;
			}

			// Pause is sent only when the chosen item is the current one of the playlist the
			// service holds.
			case ACTION_GROUP_PAUSE: {
				if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			}

			case ACTION_GROUP_STOP: {
				if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}

			// Rewinding the current track seeks the player to 0 and clears its saved progress; for
			// any other track only the saved progress in the cache is cleared.
			case ACTION_GROUP_REWIND: {
				if ((audioService != null) && (playlist != null)) {
					boolean rewound = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(itemId), 0);
						}
						rewound = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(itemId), 0);
						rewound = true;
					}
					// The list is redrawn only when something was actually rewound, so progress
					// shown in rows updates.
					if (rewound) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			case ACTION_GROUP_DELETE: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						// Without a bound cache service the deletion is requested by a DELETE
						// start intent carrying the item's URI.
						if (audioCacheService == null) {
							Intent deleteIntent = new Intent("com.belrelia.audiobook.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.belrelia.audiobook.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						} else {
							audioCacheService.deleteCache(audioItem.uri);
						}
					}
				}
				break;
			}

			// Groups not listed here, such as menus built by the parent, are passed on.
			default:
				return super.onContextItemSelected(item);
		}

		if (logEvent) {
			getEventPrefix();
			getActivityTitleForAnalytics();
		}
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();

		// Every pause persists scroll position, playback state and current index to the activity's
		// preferences.
		saveScrollPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog prepared) {
		// Runs before each showing of a managed dialog, so the views are refilled from the fields
		// every time, including after recreation.
		super.onPrepareDialog(id, prepared);

		switch (id) {
			case DIALOG_TRACK_INFO: {
				// Each of the five sections below, title aside, is shown with its heading and
				// divider only when its text is non-empty, and hidden entirely otherwise.
				if (showingTrackInfo && (trackInfoView != null)) {
					TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						// An empty or missing title shows the track_has_no_title string instead.
						String title = getString(R.string.track_has_no_title);
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
							title = trackInfoTitle;
						}
						titleTextView.setText(title);
					}

					// Artist
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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

					// Album
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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

					// Year
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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

					// Shoutcast
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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

					// Description
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after the new text has been laid
							// out; scrolling at once could be clamped to the old content height.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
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
			}

			// Preparing the progress dialog is what starts a lookup, so each showing starts at
			// most one task for the pending item.
			case DIALOG_GETTING_TRACK_INFO: {
				final AudioItem audioItem = pendingTrackItem;
				if (audioItem != null) {
					// Live streams are queried for stream statistics, but only when the URI
					// differs from lastBadHtml; otherwise the empty result is shown right away.
					if (audioItem.type.isLiveStream()) {
						// Metadata of a live stream is fetched in a helper thread
						if (isHtmlChanged(audioItem.uri)) {
							pendingTrackItem = audioItem;
							// The task reports to a callback bound to this item, and trackInfoTask
							// keeps it so cancelling the dialog can stop it.
							RemoteInfoTask remoteInfoTask = new RemoteInfoTask(new Podcast_1585029692_b0689bfa4a$15(this, audioItem));
							trackInfoTask = remoteInfoTask;
							remoteInfoTask.execute(new String[]{audioItem.uri});

						} else {
							showTrackInfo(audioItem, TrackInfo2.empty());
						}
						break;
					}

					pendingTrackItem = audioItem;
					TrackInfoCallback callback = new Podcast_1585029692_b0689bfa4a$16(this, audioItem);

					// Bundled assets are opened by path and their tags read by an asset task.
					if (audioItem.isAsset()) {
						// Read the tags of a bundled asset file
						AssetInfoTask fileInfoTask = new AssetInfoTask(callback);
						trackInfoTask = fileInfoTask;

						try {
							String filePath = audioItem.uri;
							String assetFolder = (playlist != null) ? playlist.folder : null;
							// The playlist folder prefixes the asset path when set; for example
							// folder "ep" and URI "a.mp3" give "ep/a.mp3".
							if ((assetFolder != null) && !"".equals(assetFolder)) {
								filePath = assetFolder + "/" + filePath;
							}
							AssetFileDescriptor afd = getAssets().openFd(filePath);
							fileInfoTask.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException exception) {
							exception.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Podcast_1585029692_b0689bfa4a$17(this, audioItem));
							}
						}
						break;
					}

					// Read the tags of a remote file
					StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
					trackInfoTask = streamInfoTask;
					streamInfoTask.execute(new String[]{audioItem.uri});

				} else if (handler != null) {
					handler.post(new Podcast_1585029692_b0689bfa4a$18(this));
				}
				break;
			}

			default: {
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem goToPlayingTrack;
		// The go-to-current-track item is visible under the same rule its handler uses: the
		// service holds this playlist and the current index is not -1.
		if ((goToPlayingTrack = menu.findItem(R.id.goto_current_track)) != null) {
			boolean hasCurrent = false;
			if ((playlist != null) && (audioService != null)) {
				boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();
				hasCurrent = isPlayingThisPlaylist && (trackIndex != -1);
			}
			goToPlayingTrack.setVisible(hasCurrent);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the sound type code passed to requestPermissions, so it selects the
		// RingtoneManager type to set.
		switch (requestCode) {
			// Use request code to identify the context of the result
			case RQ_SET_RINGTONE: {
				// An empty result array, given when the request was interrupted, counts as denied.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case RQ_SET_NOTIFICATION: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case RQ_SET_ALARM: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// The pending request is cleared after every answer, granted or not, and for unrelated
		// request codes too.
		permissionRequestType = -1;
		permissionTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are checked on return: an EXPANDED status triggers a new
		// expansion, and a SAVED status reloads the file with a one-day age limit.
		if (playlistExpandable) {
			AdLoader.reset();

			// Check if the playlist has been received
			PlaylistStatus status = Podcast_1585029692_b0689bfa4a_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();

			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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
		// Marks that the instance is being kept across a configuration change; onPause clears it
		// again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// The pending item is saved only while a lookup is running, and onCreate then treats the
		// dialog as being restored.
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable(PENDING_TRACK_ITEM, pendingTrackItem);
		}
		savedInstanceState.putString(LAST_BAD_HTML, lastBadHtml);
		savedInstanceState.putBoolean(IS_SHOWING_TRACK_INFO, showingTrackInfo);

		// The scroll offset is read from the live view only while the dialog shows; otherwise no
		// value is written and onCreate falls back to 0.
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
			}
		}

		savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshInProgress);
		savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(STATUS_TEXT, statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		// onStop nulls seekBar, so it is looked up again on each start.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		// Update current player type, based on preferences
		playerType = PodcastPreferences.getPlayerType(this);

		// The audio service is bound but not started here; binding happens at most once per start
		// and stop cycle.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.belrelia.audiobook.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Start and bind the audio cache service
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			// The cache service is both started and bound, so it stays running after onStop
			// unbinds it.
			Intent intent = new Intent("com.belrelia.audiobook.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && (audioCacheService != null)) {
			audioCacheService.mergeAndDelete("audio_cache.dat");
			audioCacheService.selectCache("Podcast_1585029692_b0689bfa4a_cache.dat");
		}

		// Receiver for audio cache service broadcasts
		if (cacheReceiver == null) {
			IntentFilter intentFilter1 = new IntentFilter("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED");
			intentFilter1.addAction("com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter1.addAction("com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter1.addAction("com.belrelia.audiobook.AudioCache.broadcast.DELETED");
			intentFilter1.addAction("com.belrelia.audiobook.AudioCache.broadcast.LOADED");
			intentFilter1.addAction("com.belrelia.audiobook.AudioCache.broadcast.CANCELLED");
			intentFilter1.addAction("com.belrelia.audiobook.AudioCache.broadcast.ERROR");
			intentFilter1.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, intentFilter1);
			}
		}

		// Receiver that listens for broadcasts of media player events
		if (audioReceiver == null) {
			IntentFilter intentFilter2 = new IntentFilter("com.belrelia.audiobook.broadcast.STATE_CHANGED");
			intentFilter2.addAction("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter2.addAction("com.belrelia.audiobook.broadcast.POSITION_CHANGED");
			intentFilter2.addAction("com.belrelia.audiobook.broadcast.TRACK_CHANGED");
			intentFilter2.addAction("com.belrelia.audiobook.broadcast.ERROR");
			intentFilter2.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter2);
			}
		}

		// Receiver that listens for broadcasts of set ringtone events
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.belrelia.audiobook.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.belrelia.audiobook.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Receiver for the playlist manager
		if (playlistReceiver == null) {
			IntentFilter intentFilter3 = new IntentFilter("com.belrelia.audiobook.Podcast_1585029692_b0689bfa4a.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter3.addAction("com.belrelia.audiobook.Podcast_1585029692_b0689bfa4a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter3.addAction("com.belrelia.audiobook.Podcast_1585029692_b0689bfa4a.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter3.addAction("com.belrelia.audiobook.Podcast_1585029692_b0689bfa4a.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter3.addAction("com.belrelia.audiobook.Podcast_1585029692_b0689bfa4a.PlaylistManager.broadcast.ERROR");
			intentFilter3.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter3);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// The playlist is saved on stop unless the manager is already saving or expanding.
		if (playlistExpandable) {
			if (!Podcast_1585029692_b0689bfa4a_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// Cancel the cache sync task
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		// Clear the cache data from the adapter
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCache((CacheSnapshot) null);
		}

		// A save request is made with the current cache service reference, which may be null when
		// it never bound.
		AudioCacheService.requestSave(this, audioCacheService);
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}

		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Views are dropped so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;

		// Stopping also clears refreshInProgress, so the progress is not resumed by itself later.
		stopRefreshProgress();
	}

	/**
	 * Method described in parent (AndromoActivity)
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int complementaryColor) {
		// -1 is ignored, leaving the previous toolbar color.
		if (color != -1) {
			toolbarColor = color;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private static String getEventPrefix() {
		// Yields "podcast_event".
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Starts a request via the playlist manager to expand the playlist from the
	 * resource arrays.
	 */
	private void expandPlaylist() {
		// A template playlist with this screen's name, modes and detail activity is published
		// through the manager before the EXPAND request, which carries the resource array ids and
		// asks the manager to save after expanding; the result arrives as a PLAYLIST_EXPANDED
		// broadcast.
		Intent startIntent = new Intent("com.belrelia.audiobook.Podcast_1585029692_b0689bfa4a.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Podcast_1585029692_b0689bfa4a_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Podcast_1585029692_b0689bfa4a/podcast_playlist_44";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.detailActivityClassName = "com.belrelia.audiobook.Podcast_1585029692_b0689bfa4a_Episode";
		Podcast_1585029692_b0689bfa4a_PlaylistManager.setCurrentPlaylist(expander.build());

		startIntent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1585029692_b0689bfa4a_track_files);
		startIntent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1585029692_b0689bfa4a_track_titles);
		startIntent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1585029692_b0689bfa4a_track_descriptions);
		startIntent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1585029692_b0689bfa4a_track_types);
		startIntent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", "Podcast_1585029692_b0689bfa4a_playlist.json");
		startIntent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(startIntent);
		startRefreshProgress();
	}

	/**
	 * Shows refresh progress in the refresh menu item, or remembers to do so once the item exists.
	 */
	private void startRefreshProgress() {
		// If the refresh item exists its action view is expanded now; otherwise refreshInProgress
		// records that onCreateOptionsMenu must do it later.
		boolean pending;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		} else {
			pending = true;
		}
		refreshInProgress = pending;
	}

	/**
	 * Stops showing refresh progress in the refresh menu item.
	 */
	private void stopRefreshProgress() {
		// With no refresh item nothing is collapsed, but the pending flag is still cleared so no
		// later menu starts the progress.
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshInProgress = false;
	}

	/**
	 * Starts a request via the playlist manager to save the current playlist.
	 */
	private void savePlaylist() {
		// The manager saves whatever playlist is published to it, so this screen's playlist is
		// published before the SAVE request.
		Intent startIntent = new Intent("com.belrelia.audiobook.Podcast_1585029692_b0689bfa4a.PlaylistManager.action.SAVE",
			null, this, Podcast_1585029692_b0689bfa4a_PlaylistManager.class);
		startIntent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", "Podcast_1585029692_b0689bfa4a_playlist.json");
		Podcast_1585029692_b0689bfa4a_PlaylistManager.setCurrentPlaylist(playlist);
		startService(startIntent);
	}

	private void updateList() {
		// Safe to call before the view is ready: it returns without a list to fill.
		if (recyclerView == null) return;
		// The adapter is created once, with the cache service as it is then (possibly null); later
		// calls swap in the new playlist and attach the cache once bound.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast_1585029692_b0689bfa4a));

		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					adapter.setCache(audioCacheService);
				}
			}
		}
		// Each refill scrolls back to the row saved in preferences.
		restoreScrollPosition();

		// Autoplay needs both a playlist and the service; without them autoPlayTrack stays set for
		// the audio connection callback to use.
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// If stopped, or paused on another playlist, start playing the selected track
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;

			} else {
				if (!autoPlayOnLoad) {
					// Without a pending autoplay request, the method ends here.
					return;
				}
				boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// If stopped, or paused on another playlist, play the first track
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
					playTrack(0);
				}
			}
			autoPlayOnLoad = false;
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Priority: the playlist's mode, else the service's mode, else SEQUENTIAL.
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * @return true if the audio service is using this activity's playlist
	 */
	private boolean isPlayingThisPlaylist() {
		// False whenever the service or playlist is missing.
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Hands a newly loaded playlist to the audio service, keeping the service's current track
	 * and playback state when the service was playing an equivalent playlist, and sizing the
	 * seek bar to that track.
	 */
	private void syncPlaylistWithService(Playlist newPlaylist) {
		// Decides the new playlist's current index and state from the service before handing it
		// over; a service holding a different playlist keeps it and nothing is handed over.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is kept when its item still matches the playing item;
					// otherwise the playing item is searched in the new playlist by item, then by
					// URI, e.g. an item moved from index 3 to 4 is found at 4.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if ((trackIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					// A search that found nothing leaves -1, which fails this check, so the new
					// playlist keeps its own index.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The playback state is copied and the seek bar sized to the service's duration,
				// with negative durations clamped to 0.
				newPlaylist.state = audioService.getState();
				if (seekBar != null) {
					seekBar.setMax(Math.max(audioService.getDuration(), 0));
				}
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder holds a reference to the service instance, which is used directly from
			// here on.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// Check if current playlist is assigned
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
						if (seekBar != null) {
							seekBar.setMax(Math.max(audioService.getDuration(), 0));
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);
				}

				// Sync current file listing to cache
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null) {
					cacheSyncTask.execute();
				}

				// A pending autoplay track is consumed here, or track 0 when autoplay on load is
				// set.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnLoad = false;
				} else if (autoPlayOnLoad) {
					playTrack(0);
					autoPlayOnLoad = false;
				}
			}

			// Rebuilds the options menu so the go-to-current-track item reflects the new
			// connection.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the service reference stays until onStop or onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			// mergeAndDelete runs with the shared cache file name before selectCache picks this
			// screen's own file, the same order onStart uses.
			audioCacheService.mergeAndDelete("audio_cache.dat");
			audioCacheService.selectCache("Podcast_1585029692_b0689bfa4a_cache.dat");

			// Caching is turned on in the service only when it plays this screen's playlist.
			if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setCacheEnabled(true);
			}

			// Attach the cache to the adapter for use in the item views
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(audioCacheService);
			}

			// Sync current file listing to cache
			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null) {
				cacheSyncTask.execute();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The adapter loses its cache, so rows stop showing cache states until a new
			// connection.
			cacheBound = false;
			cacheData = null;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache((CacheSnapshot) null);
			}
		}
	};

	/**
	 * Audio caching service receiver.
	 * Receives broadcasts from the audio cache service and updates the user interface.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Any status change redraws every row, since the broadcast is not mapped to a single
			// position here.
			if ("com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

				String uri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0) && (playlist != null)) {
					playlist.indexOfUri(uri);
				}

			} else if ("com.belrelia.audiobook.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
				// A deletion toast is shown only when the URI belongs to this playlist.
				if ((uri != null) && (uri.length() > 0) && (playlist != null)) {
					int index = playlist.indexOfUri(uri);
					if (index != -1) {
						Toast.makeText(Podcast_1585029692_b0689bfa4a.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}

			} else if ("com.belrelia.audiobook.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.belrelia.audiobook.extra.FILENAME");
				// Only loads of the shared cache file or this screen's own file trigger a resync
				// and redraw.
				if ((filename != null) && (filename.equals("audio_cache.dat")
						|| filename.equals("Podcast_1585029692_b0689bfa4a_cache.dat"))) {
					// Sync current file listing to cache
					cacheSyncTask = new CacheSyncTask();
					if (cacheSyncTask != null) {
						cacheSyncTask.execute();
					}

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}

			} else if ("com.belrelia.audiobook.AudioCache.broadcast.CANCELLED".equals(action)) {
				// Nothing to update for cancelled downloads

			} else if ("com.belrelia.audiobook.AudioCache.broadcast.ERROR".equals(action)) {
				// Cache errors are shown as a long toast when a non-empty message is given.
				String message = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");
				if ((message != null) && (message.length() > 0)) {
					Toast.makeText(Podcast_1585029692_b0689bfa4a.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Media player broadcast receiver.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored while the service plays another playlist, so this seek bar
			// only follows its own tracks.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			// A state change may bring a new track, so the seek bar is resized and cache statuses
			// resynced.
			if ("com.belrelia.audiobook.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.belrelia.audiobook.extra.STATE");
				intent.getIntExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 0);
				if (seekBar != null) {
					seekBar.setMax(Math.max(audioService.getDuration(), 0));
				}
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null) {
					cacheSyncTask.execute();
				}
				return;

			} else if ("com.belrelia.audiobook.broadcast.POSITION_CHANGED".equals(action)) {
				// Update current position in seek bar
				if (seekBar != null) {
					// The broadcast position drives both the seek bar and the elapsed time text.
					int seekPosition = intent.getIntExtra("com.belrelia.audiobook.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormatter.formatTime(seekPosition));
					}
				}
				return;

			} else if ("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				return;

			} else if ("com.belrelia.audiobook.broadcast.TRACK_CHANGED".equals(action)) {
				return;

			} else if ("com.belrelia.audiobook.broadcast.ERROR".equals(action)) {
				// Shows the error as status text
				String message = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");
				if (message != null) {
					showStatusText(message);
				}
			}
		}
	}

	private void showStatusText(String message) {
		// Stored before the view is touched, so the text is saved and restored even when the view
		// is missing.
		statusText = message;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(message);
		}
	}

	/**
	 * Playlist manager receiver.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// wasPlaying is computed before the playlist is replaced: true when the service has no
			// playlist or holds the same one as this screen.
			if ("com.belrelia.audiobook.Podcast_1585029692_b0689bfa4a.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Update the list view control (updated playlist)
				boolean wasPlaying = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));
				// Repeat is forced off while shuffle is read before the swap, so the new playlist
				// inherits the old shuffle mode.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Podcast_1585029692_b0689bfa4a_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					updateList();
					// A loaded playlist is saved again so it stays available offline.
					savePlaylist(); // save external playlist for offline use
					if (wasPlaying) {
						// When the service had no playlist or this one, it is handed the new
						// instance explicitly, even if the sync step returned early.
						audioService.setPlaylist(Podcast_1585029692_b0689bfa4a.this.playlist); // update service playlist
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);
					}

					supportInvalidateOptionsMenu();
				}
				return;

			} else if ("com.belrelia.audiobook.Podcast_1585029692_b0689bfa4a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand the playlist
				expandPlaylist();

			} else if ("com.belrelia.audiobook.Podcast_1585029692_b0689bfa4a.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Update the list view control (updated playlist)
				boolean wasPlaying = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Podcast_1585029692_b0689bfa4a_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);

					updateList();
					if (wasPlaying) {
						audioService.setPlaylist(Podcast_1585029692_b0689bfa4a.this.playlist); // update service playlist
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);
					}

					supportInvalidateOptionsMenu();
				}

				stopRefreshProgress();
				return;

			} else if ("com.belrelia.audiobook.Podcast_1585029692_b0689bfa4a.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				return;

			} else if ("com.belrelia.audiobook.Podcast_1585029692_b0689bfa4a.PlaylistManager.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.belrelia.audiobook.PlaylistManager.extra.STATUS");
				if (error != null) {
					// The status name is parsed with Enum.valueOf, which throws for a name that is
					// not a PlaylistStatus constant; only ERROR_EXPANDING changes the UI by
					// stopping the progress.
					PlaylistStatus status = PlaylistStatus.valueOf(error);
					switch (status) {
						case ERROR_EXPANDING: {
							stopRefreshProgress();
							break;
						}

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Set ringtone receiver.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.belrelia.audiobook.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.belrelia.audiobook.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}


	// =====================================================================================================================
	// Saved state (dialogs and scroll position)
	// =====================================================================================================================
	/**
	 * Repeat mode preference key.
	 */
	private static final String REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Track info dialog state key.
	 */
	static final String IS_SHOWING_TRACK_INFO = "ShowingTrackInfo";

	/**
	 * Pending track item key.
	 */
	static final String PENDING_TRACK_ITEM = "GettingTrackInfo";

	/**
	 * Saved string key for the last checked address.
	 */
	static final String LAST_BAD_HTML = "LastBad7Html";

	/**
	 * Track info title key.
	 */
	static final String TRACK_INFO_TITLE = "TrackInfoTitle";

	/**
	 * Track info album key.
	 */
	static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";

	/**
	 * Track info artist key.
	 */
	static final String TRACK_INFO_ARTIST = "TrackInfoArtist";

	/**
	 * Track info year key.
	 */
	static final String TRACK_INFO_YEAR = "TrackInfoYear";

	/**
	 * Track info Shoutcast key.
	 */
	static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";

	/**
	 * Track info description key.
	 */
	static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

	/**
	 * Track info scroll Y key.
	 */
	static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";

	/**
	 * Start progress when action item ready key.
	 * True when refresh in progress at the time of saving.
	 */
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";

	/**
	 * Need refresh action item key.
	 * True if the activity should show a refresh action item.
	 */
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";

	/**
	 * Playlist is expandable key.
	 */
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * Status text key.
	 */
	private static final String STATUS_TEXT = "StatusText";

	/**
	 * Key used to save the list scrolling state.
	 */
	private final static String SCROLL_POSITION = "listIndex";

	// =====================================================================================================================
	// Save and restore scroll position
	// =====================================================================================================================
	/** The display rotation when the activity was created */
	private int rotation = -1;

	/**
	 * Restores list's scroll position.
	 */
	private void restoreScrollPosition() {
		// Reads the row saved in this activity's own preferences, defaulting to 0, the top of the
		// list.
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int firstVisibleListElementIndex = preferences.getInt(SCROLL_POSITION, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisibleListElementIndex);
			}
		}
	}

	/**
	 * Saves list's scroll position, along with the playlist's state and current track.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			// When no row is fully visible, RecyclerView reports NO_POSITION and the top row is
			// saved instead.
			int positionIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (positionIndex == RecyclerView.NO_POSITION) {
				positionIndex = 0;
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt(SCROLL_POSITION, positionIndex);

					// Playback state and current index are saved alongside the scroll position
					// under their own keys.
					if (playlist != null) {
						editor.putString(PLAYER_STATE, playlist.state.name());
						editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/** Preference key for the player state */
	private static final String PLAYER_STATE = "playerState";

	/** Preference key for the current track index */
	private static final String CURRENT_TRACK = "currentTrack";

	/**
	 * Intent extra with the index of a track to start playing.
	 */
	private final static String AUTO_PLAY_TRACK = "AutoPlayTrack";

	/**
	 * Intent extra set when started from a notification.
	 */
	private final static String FROM_NOTIFICATION = "fromNotification";

	// Context menu action groups
	private static final int ACTION_GROUP_PLAY = 15;
	/**
	 * Group ids share a switch with RQ_SET_RINGTONE, RQ_SET_NOTIFICATION and RQ_SET_ALARM (1 to 3)
	 * in onContextItemSelected, so every value here must stay distinct from those.
	 */
	private static final int ACTION_GROUP_PAUSE = 16;
	private static final int ACTION_GROUP_STOP = 17;
	private static final int ACTION_GROUP_REWIND = 18;
	private static final int ACTION_GROUP_DELETE = 19;
	private static final int ACTION_GROUP_AUTOPLAY = 11;
	private static final int ACTION_GROUP_DOWNLOAD = 12;
	private static final int ACTION_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int ACTION_GROUP_STREAM = 14;
	private static final int ACTION_GROUP_SHARE = 4;
	private static final int ACTION_GROUP_TRACK_INFO = 6;

	/** Blinks the current time view. */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each run flips visibility; showTimeView starts false, so the first run hides the
			// time, the second shows it, and so on.
			if (currentTimeView != null) {
				if (showTimeView) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				showTimeView = !showTimeView;
			}
		}
	});

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Shows the service's position in the seek bar and time view; a position of -1 is
			// written to the bar as is, while the text reads "0:00".
			if (audioService != null) {
				// Update audio player, if active
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						// Update progress bar and time display
						seekBar.setProgress(seekPosition);
						if (currentTimeView == null) {
							currentTimeView = (TextView) findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText(TimeFormatter.formatTime(seekPosition));
						}
					} else {
						// Update progress bar and time display
						seekBar.setProgress(seekPosition);
						if (currentTimeView == null) {
							currentTimeView = (TextView) findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText("0:00");
						}
					}

					// Repeat with 1-second interval while playing
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	private void setAsSound(int trackIndex, int ringtoneType) {
		// Checks run in order: mounted storage, a playlist, a valid index, not a live stream, and
		// telephony for ringtones; only then does SetRingtoneService start, with the item, folder
		// and sound type as extras.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem != null) {
					// Live streams can't be set as a sound
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();

					} else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

					} else {
						// Start the service in the background
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.belrelia.audiobook.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.belrelia.audiobook.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.belrelia.audiobook.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}

				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}

			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Gets the localized name for the supplied ringtone type.
	 * @param ringtoneType the ringtone type (e.g., type ringtone)
	 * @return the ringtone type's localized name
	 * @throws IllegalArgumentException if the supplied type is not a ringtone, notification or alarm type
	 */
	private String getSoundTypeName(int ringtoneType) {
		int resId;
		// Maps each RingtoneManager type to its localized name; any other value throws.
		switch (ringtoneType) {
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
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(resId);
	}

	/**
	 * Asks the user to allow the app to write system settings.
	 * @param requestType the request type (e.g., set as ringtone)
	 * @param trackIndex the associated track index
	 */
	private void writeSettingsWithPermission(int requestType, int trackIndex) {
		// The pending request is stored first because the settings screen answers later, in
		// onActivityResult.
		permissionRequestType = requestType;
		permissionTrackIndex = trackIndex;

		String permissionRequest = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// Opens the write-settings screen for this app's package, with the result
						// returned under RQ_SYSTEM_WRITE_PERMISSION.
						intent.setData(Uri.parse("package:com.belrelia.audiobook"));
						startActivityForResult(intent, RQ_SYSTEM_WRITE_PERMISSION);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default: {
						permissionRequestType = -1;
						permissionTrackIndex = -1;
						break;
					}
				}
			}
		};

		DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestType = -1;
				permissionTrackIndex = -1;
			}
		};

		showPermissionDialog(permissionRequest, onClick, onCancel);
	}

	/**
	 * @return true if the app may write system settings
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		// Before API 23 there is no runtime write-settings check, so the answer is true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * @return true if the device has telephony, or if that can't be determined
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony, so the ringtone is not refused on
		// that ground.
		return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Mounted check.
	 * @return true if the external storage is mounted for reading and writing
	 */
	private static boolean isExternalStorageMounted() {
		// True only for the MEDIA_MOUNTED state, read-write; read-only media fails.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void playTrack(int trackIndex) {
		// The current index is set before the adapter is asked for the item, so the list marks the
		// chosen row.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = (AudioItem) adapter.getItem(trackIndex);
		}
		// Without an item or a bound service nothing is started, though the playlist index has
		// already moved.
		if ((audioItem != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setCacheEnabled(true);

			// Create intent to start the audio service
			Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startIntent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", trackIndex);

			// Add resume position if cached
			if (audioCacheService != null) {
				int resumePos = audioCacheService.getProgress(audioItem.uri);
				if (resumePos >= 0) {
					startIntent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", resumePos);
				}
			}
			startService(startIntent);

			// The title view is looked up again on the next status update.
			trackTitleView = null;
			// If the service is not bound yet, the play intent is also used to bind it so its
			// connection callback runs.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Brings the cache status of the playlist's items in line with the files on disk and
	 * the audio service's playback state.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected void onCancelled() {
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// The fields are read once into locals because onStop can null them while this runs in
			// the background.
			final Playlist playlist = Podcast_1585029692_b0689bfa4a.this.playlist;
			final AudioCacheService audioCacheService = Podcast_1585029692_b0689bfa4a.this.audioCacheService;
			final AudioService audioService = Podcast_1585029692_b0689bfa4a.this.audioService;
			boolean changed = false;
			if ((playlist != null) && (audioCacheService != null)) {
				// Storage and download permission are read once for the whole pass.
				boolean storageAvailable = StorageChecker.isExternalStorageAvailable();
				boolean canDownload = StorageChecker.isDownloadAllowed();

				if (audioService != null) {
					AudioItem currentPlayingTrack = null;
					boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another playlist, the comparison item is
					// AudioItem.empty() rather than null.
					if (isPlayingThisPlaylist) {
						currentPlayingTrack = audioService.getCurrentItem();
					} else {
						currentPlayingTrack = AudioItem.empty();
					}

					int playlistSize = playlist.size();
					// The loop stops early when the task is cancelled.
					for (int trackIndex = 0; (trackIndex < playlistSize) && !isCancelled(); ++trackIndex) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isTrackPlaying = audioItem.isSameAs(currentPlayingTrack);
							if (audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = audioCacheService.get(uri);
								// A downloaded flag without a file on disk, or with storage
								// unavailable, is cleared.
								if (cacheItem.downloaded) {
									boolean fileExists = false;
									if (storageAvailable) {
										fileExists = (audioCacheService != null) && (cacheItem.fileName != null)
											&& (cacheItem.fileName.length() > 0)
											&& (new File(audioCacheService.getFilePath(cacheItem.fileName))).exists();
									}
									if (!fileExists) {
										audioCacheService.setDownloadedFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									boolean fileExists = false;
									if (storageAvailable) {
										fileExists = (audioCacheService != null) && (cacheItem.fileName != null)
											&& (cacheItem.fileName.length() > 0)
											&& (new File(audioCacheService.getFilePath(cacheItem.fileName))).exists();
									}
									if (fileExists) {
										audioCacheService.setDownloadedFlag(uri, true);
									} else {
										audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
									}
									changed = true;
								}

								CacheItem.CacheStatus status = cacheItem.status;
								// Queued downloads of remote, non-live items are started again
								// when downloading is allowed.
								if (canDownload && (status == CacheItem.CacheStatus.QUEUED)) {
									// Restart queued downloads
									if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
										audioCacheService.download(audioItem.uri, false);
									}
								} else if ((status == CacheItem.CacheStatus.PLAYING) || (status == CacheItem.CacheStatus.STREAMING)) {
									// Reset playing status for files that are no longer selected
									if (!isPlayingThisPlaylist || !isTrackPlaying) {
										audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
										changed = true;
									}
								}
							}

							// Mirror the player's state on the current track
							if (isPlayingThisPlaylist && isTrackPlaying) {
								if (audioService.isPlaying()) {
									audioCacheService.setStatus(uri, (audioService.isStreaming()) ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
									changed = true;

								} else if (audioService.isPaused()) {
									audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else { // audio service not available
					// Without the service only the file checks run; playing statuses are left as
					// they are.
					int playlistSize = playlist.size();
					for (int trackIndex = 0; (trackIndex < playlistSize) && !isCancelled(); ++trackIndex) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = audioCacheService.get(uri);
								if (cacheItem.downloaded) {
									boolean fileExists = false;
									if (storageAvailable) {
										fileExists = (audioCacheService != null) && (cacheItem.fileName != null)
											&& (cacheItem.fileName.length() > 0)
											&& (new File(audioCacheService.getFilePath(cacheItem.fileName))).exists();
									}
									if (!fileExists) {
										audioCacheService.setDownloadedFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									boolean fileExists = false;
									if (storageAvailable) {
										fileExists = (audioCacheService != null) && (cacheItem.fileName != null)
											&& (cacheItem.fileName.length() > 0)
											&& (new File(audioCacheService.getFilePath(cacheItem.fileName))).exists();
									}
									if (fileExists) {
										audioCacheService.setDownloadedFlag(uri, true);
									} else {
										audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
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

			// The result tells onPostExecute whether any status changed.
			return changed;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			boolean updateUI = result;
			// The list is redrawn only when something changed and the task was not cancelled.
			if (!isCancelled() && updateUI) {
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Each start replaces this reference, so onStop cancels only the most recent sync task.
	 */
	private CacheSyncTask cacheSyncTask;

}
