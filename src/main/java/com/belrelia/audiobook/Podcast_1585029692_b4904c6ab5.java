/*
 * Lists one podcast playlist's episodes and drives their playback, offline download, ringtone use,
 * track-info dialogs and sharing through a bound AudioService and AudioCacheService. onStart binds
 * both services and registers four local receivers; onStop saves, cancels the cache sync, unbinds
 * and unregisters, so service fields may be null and most methods test them first. The playlist is
 * built from resource arrays in onCreate or loaded and expanded by the playlist manager service,
 * whose broadcasts replace currentPlaylist and pass it to the audio service. CacheSyncTask
 * reconciles cache entries with files on disk and player state after each connect, cache load or
 * state change.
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
 * Shows the episodes of a podcast playlist and controls their playback, download and sharing.
 **/
public class Podcast_1585029692_b4904c6ab5 extends AndromoActivity
        implements View.OnClickListener,
        ContextListener.EpisodeClickListener,
        ContextListener.ContextMenuBuilder,
        PlaylistAdapter.AdapterClickListener,
        PlaylistAdapter.AdapterLongClickListener {

    /**
     * Wraps the play intent from buildPlayIntent in a service PendingIntent. With flags 0, an
     * existing PendingIntent with the same intent and request code is returned as it stands,
     * extras included, so callers pass a fresh IdGenerator.next() value, as the download-and-play
     * menu entry does, to keep each one distinct.
     */
    static PendingIntent buildPlayPendingIntent(final Context context, final Playlist playlist, final int trackIndex, final String playlistTitle, final int requestCode) {
        final Intent intent = buildPlayIntent(context, playlist, trackIndex, playlistTitle);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds a PLAY request for AudioService carrying the track index, player type 2 (the value
     * this activity sets on audioService.playerType everywhere), the playlist id when a playlist
     * is given and the manager's action prefix. A title is added only when non-empty. The intent
     * also carries a nested PendingIntent for the manager's load intent over FILENAME, made with
     * its own IdGenerator request code so it is not merged with an earlier one.
     */
    private static Intent buildPlayIntent(final Context context, final Playlist playlist, final int trackIndex, final String playlistTitle) {
        final Intent intent = new Intent("com.belrelia.audiobook.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
        if (playlist != null)
            intent.putExtra("com.belrelia.audiobook.extra.PLAYLIST_ID", playlist.id);
        intent.putExtra("com.belrelia.audiobook.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1585029692_b4904c6ab5_PlaylistManager.getActionPrefix());
        if (playlistTitle != null && !playlistTitle.isEmpty())
            intent.putExtra("com.belrelia.audiobook.extra.TITLE", playlistTitle);
        final Intent loadIntent = Podcast_1585029692_b4904c6ab5_PlaylistManager.createLoadIntent(context, FILENAME);
        intent.putExtra("com.belrelia.audiobook.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, IdGenerator.next(), loadIntent, 0));
        return intent;
    }

    /**
     * Builds the share text for one item, always passed through the listening_to format even when
     * the built text is empty. With a title, any present artist, album and date go in parentheses
     * after it, then a space and the URI; without a title only a non-empty URI is used. Example:
     * title "Intro", no artist, album "Vol 1", no date gives "Intro (Vol 1) " followed by the URI.
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        String nowPlaying = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String dateString = audioItem.date;
                boolean hasArtist = true, hasAlbum = true, hasDate = true;

                if (artist == null || artist.length() == 0)
                    hasArtist = false;
                if (album == null || album.length() == 0)
                    hasAlbum = false;
                if (dateString == null || dateString.length() == 0)
                    hasDate = false;

                // Parentheses are added only when at least one of the three parts is present; the
                // first present part picks the branch, so ", " separators appear only between
                // parts that exist and never right after the opening parenthesis.
                if (hasArtist || hasAlbum || hasDate) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasDate) {
                            // The date string is parsed and reformatted as a short, abbreviated
                            // date in the device's locale through DateUtils, using this activity
                            // as the context.
                            final Date date = DateParser.parse(dateString);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasDate) {
                            final Date date = DateParser.parse(dateString);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasDate) {
                        final Date date = DateParser.parse(dateString);
                        title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }

                nowPlaying = title;
                if (nowPlaying.length() > 0)
                    nowPlaying += " ";

                nowPlaying += audioItem.uri;
            } else {
                // With no title, the text stays empty unless the URI is non-empty, so an item with
                // neither yields the listening_to format applied to an empty string.
                final String trackFile = audioItem.uri;
                if (trackFile != null && trackFile.length() > 0)
                    nowPlaying = audioItem.uri;
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Stores the request code and track first, because the rationale dialog and
     * onRequestPermissionsResult run later and read only the pending fields. With storage write
     * access granted, the matching ringtone type is set at once and both pending values go back to
     * -1. Otherwise the permission is requested with the same request code, so the result arrives
     * under REQUEST_SET_RINGTONE, REQUEST_SET_NOTIFICATION or REQUEST_SET_ALARM.
     */
    private void setRingtoneWithPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the request waits for the user: OK
            // asks for the permission, while Cancel, any other button or dismissing the dialog
            // clears both pending values so no stale request is resumed later.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Podcast_1585029692_b4904c6ab5.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // A request code other than the three ringtone codes sets nothing, but both pending
            // values are still cleared below.
            switch (requestCode) {
                case REQUEST_SET_RINGTONE: {
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_SET_NOTIFICATION: {
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_SET_ALARM: {
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file with the given maximum age
     * in milliseconds. The answer comes back as a PLAYLIST_LOADED broadcast, which installs the
     * playlist, or PLAYLIST_NOT_LOADED, which starts an expansion instead. onCreate passes one day
     * normally and 0 when a track-info dialog was open or loading; onRestart passes one day.
     */
    private void loadPlaylist(final long maxAge) {
        final Intent intent = new Intent("com.belrelia.audiobook.Podcast_1585029692_b4904c6ab5.PlaylistManager.action.LOAD", null, this, Podcast_1585029692_b4904c6ab5_PlaylistManager.class);
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", FILENAME);
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Drops the references to the finished fetch, then does the dialog work on the main thread
     * through uiHandler: it closes the progress dialog 3, fills the track-info fields and opens
     * dialog 2. The fetch task is only dereferenced here, not cancelled.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 info) {
        clearTrackInfoTask();
        clearTrackInfoItem();
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // The null check and the identity check against TrackInfo2.empty() both lead
                    // to the plain case: only the item title, with no stream statistics section.
                    if (info != null && info != TrackInfo2.empty()) {
                        final String eol = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle();
                        // A song title from the stream is placed under the item title after two
                        // line separators; example: item "Morning Show" with song "Track A" shows
                        // "Morning Show", a blank line, then "Track A". An empty song title leaves
                        // just the item title.
                        if (trackInfoTitle.length() > 0)
                            trackInfoTitle = audioItem.title + eol + eol + info.getSongTitle();
                        else
                            trackInfoTitle = audioItem.title;
                        // Status 0 reads as offline and any other value as online; the listener
                        // counts, peak, maximum and bitrate then follow, each on its own line.
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast += eol;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        trackInfoShoutcast += eol;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners);
                        trackInfoShoutcast += eol;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, info.maxListeners);
                        trackInfoShoutcast += eol;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared on every call, so onPrepareDialog hides
                    // those three sections and shows only title, stream statistics and
                    // description.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // Scroll is reset so a newly shown dialog starts at the top; a saved scroll
                    // offset only survives through instance state.
                    resetTrackInfoScroll();
                    // The flag must be set before showDialog(2), because onPrepareDialog fills the
                    // view only while showingTrackInfo is true.
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies the repeat mode to the service and to the current playlist, then stores its enum
     * name under REPEAT_MODE in the preferences file, with commit writing synchronously. A toast
     * appears only for a non-empty message, so the options-menu items, which pass null, change the
     * mode silently.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (currentPlaylist != null)
            currentPlaylist.repeatMode = mode;
        final SharedPreferences prefs = getSharedPreferences("com.belrelia.audiobook.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            // One toast is created lazily and reused, so repeated taps replace its text instead of
            // queueing a new toast for each tap.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Same path as setRepeatMode but nothing is persisted; the mode lives on in currentPlaylist,
     * where getShuffleMode reads it back.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String msg) {
        if (audioService != null)
            audioService.setShuffleMode(shuffleMode);
        if (currentPlaylist != null)
            currentPlaylist.shuffleMode = shuffleMode;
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
     * Both buttons share one click listener, which tells them apart by the which argument; back or
     * outside-touch dismissal goes to the separate cancel listener.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener l, final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, l)
                .setNegativeButton(android.R.string.cancel, l)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Runs on CacheSyncTask's background thread, so the field is copied to a local first; onStop
     * can null audioCache on the main thread between the check and the getFilePath call. A null or
     * empty path, or no bound cache, counts as absent.
     */
    private boolean cachedFileExists(final String path) {
        final AudioCacheService audioCache = this.audioCache;
        return audioCache != null && path != null && path.length() > 0
                && new File(audioCache.getFilePath(path)).exists();
    }

    /**
     * Only drops the reference; the task keeps running unless someone calls cancel on it, as
     * onDestroy and the progress dialog's cancel listener do.
     */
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
     * True when the URI is non-null and differs from lastBadHtml. onPrepareDialog uses it to skip
     * the remote fetch for a live stream whose URI equals that saved value, showing empty info
     * straight away.
     */
    private boolean isDifferentHtml(final String html) {
        return html != null
                && !html.equals(lastBadHtml);
    }

    /**
     * Records the pending ringtone request, then asks the user to open the system write-settings
     * screen for this package. OK launches it with REQUEST_WRITE_SETTINGS, and onActivityResult
     * resumes with the stored values; Cancel or dismissal clears them.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.belrelia.audiobook"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands the playlist to the service while keeping what it is playing, and sizes the seek bar
     * to that track. If the service holds a different playlist that is not the same source, it is
     * left untouched and the method returns.
     */
    private void setCurrentPlaylistForService(final Playlist playlist) {
        if (audioService != null && playlist != null) {
            final Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                if (oldPlaylist != playlist) {
                    // Same source but a different object, typically after a reload: the new
                    // playlist must point at whatever the service is playing. If the old index is
                    // -1 or no longer matches the service's current item, that item is searched
                    // for in the new list, by equality first and by URI second.
                    if (oldPlaylist.isSamePlaylist(playlist)) {
                        int trackIndex = oldPlaylist.getCurrentIndex();
                        // Example: the service plays the item that was at index 3, and the
                        // reloaded list has two new episodes first; indexOf finds it at 5, so the
                        // new playlist's current index becomes 5. If nothing matches, the index
                        // stays -1 and the new playlist keeps its own current index.
                        if (trackIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                            final AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                trackIndex = playlist.indexOf(currentItem);
                                if (trackIndex == -1)
                                    trackIndex = playlist.indexOfUri(currentItem.uri);
                            } else {
                                trackIndex = -1;
                            }
                        }
                        if (playlist.isValidIndex(trackIndex))
                            playlist.setCurrentIndex(trackIndex);
                    } else {
                        // A different source means the service is busy with another playlist;
                        // returning here leaves it untouched, and setPlaylist below is skipped.
                        return;
                    }
                }
                // Copies the service's playback state onto the playlist and sizes the seek bar to
                // the track, clamping a negative duration to 0. When the service holds no
                // playlist, this block is skipped and the playlist is simply handed over.
                playlist.state = audioService.getState();
                if (seekBar != null)
                    seekBar.setMax(Math.max(audioService.getDuration(), 0));
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
        }
    }

    /**
     * Keeps the text in statusText as well, so onSaveInstanceState can save it and onCreate can
     * reapply it. The view is looked up lazily and cached; playTrack and onStop null the cache so
     * it is looked up again against the current layout.
     */
    private void setTrackTitle(final String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Moves the playlist cursor first, then, only when the adapter yields an item and the service
     * is bound, hands the playlist over and starts the play action for that index. Without a bound
     * service the cursor change stays but nothing plays. startService keeps the service running
     * independently of binding, and a bind is started only when none is in place.
     */
    private void playTrack(final int trackIndex) {
        if (currentPlaylist != null)
            currentPlaylist.setCurrentIndex(trackIndex);
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", trackIndex);
            // Resumes where the cache last recorded progress for the URI; a negative value means
            // none is recorded and no SEEK_TO extra is sent, so playback starts from the
            // beginning.
            if (audioCache != null) {
                final int startPos = audioCache.getProgress(item.uri);
                if (startPos >= 0)
                    intent.putExtra("com.belrelia.audiobook.extra.SEEK_TO", startPos);
            }
            startService(intent);
            trackTitleView = null;
            // audioServiceStarting is raised before binding so onStart does not issue a second
            // bind while this connection is still pending.
            if (!audioServiceBound) {
                audioServiceStarting = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index with an item, a
     * non-live item, and a phone radio when the type is a ringtone; each failure shows its own
     * toast. On success the item, the playlist folder and the type go to SetRingtoneService.
     */
    private void setRingtoneFromItem(final int trackIndex, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (currentPlaylist != null) {
                final AudioItem item = currentPlaylist.isValidIndex(trackIndex) ? currentPlaylist.getItem(trackIndex) : null;
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Only ringtones need a phone radio; notification and alarm sounds are
                        // allowed on devices whose phone type is PHONE_TYPE_NONE.
                        if (hasCellularPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.belrelia.audiobook.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.belrelia.audiobook.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                            intent.putExtra("com.belrelia.audiobook.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their label strings and throws
     * IllegalArgumentException for any other value; every caller here passes one of those three
     * types.
     */
    private String getRingtoneTypeLabel(final int ringtoneType) {
        int resId;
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
     * Returns "podcast_event": the literal is lowercased before the suffix is appended.
     */
    private static String buildEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Always OFF; both playlist broadcasts apply it, so every loaded or expanded playlist starts
     * with repeat off whatever was chosen before.
     */
    private static Playlist.RepeatMode getRepeatModeFallback() {
        return Playlist.RepeatMode.OFF;
    }

    // Constants
    public static final String EPISODE_CLASS_NAME = "com.belrelia.audiobook.Podcast_1585029692_b4904c6ab5_Episode";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000, computed in int arithmetic; it fits, since int tops out
     * near 2.1 billion, and is then widened to long.
     */
    public static final long MILLISECONDS_PER_DAY = 1000 * 60 * 60 * 24;
    /**
     * Passed as the maximum age to loadPlaylist by onCreate and onRestart.
     */
    public static final long VALID_PLAYLIST_AGE_MILLISECONDS = MILLISECONDS_PER_DAY;

    /**
     * Single playlist file name shared by load, save, expand and the reload intent nested in play
     * requests.
     */
    public static final String FILENAME = "Podcast_1585029692_b4904c6ab5_playlist.json";

    /**
     * Activity request code for the system write-settings screen; it differs from the permission
     * codes 1 to 3 that onRequestPermissionsResult switches on.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * These codes serve both as permission request codes and as pendingRequestCode values, and
     * setRingtoneWithPermission maps each to a RingtoneManager type.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;

    // Instance private fields
    protected RecyclerView recyclerView;
    /**
     * Used to restore the saved first visible row and to read it back before saving.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Gates the download and download-and-play entries in the context menu for remote items.
     */
    private static boolean offlineDownloadsEnabled = true;

    private static AndromoActivity.ParentActivityChecker parentNavigator = new AndromoActivity.ParentActivityChecker();

    /**
     * Replaced by the playlist broadcasts, and by the service's own instance when the service
     * connects already holding the same source.
     */
    private Playlist currentPlaylist;
    /**
     * -1 means not yet resolved; onCreate fills it from the app's accent color.
     */
    int accentColor = -1;

    private PlayerType playbackMode = PlayerType.STREAM;

    private SeekBar seekBar;
    private TextView timeCurrentView, trackTitleView;

    /**
     * Whether the track arrays need expansion by the manager service; it decides refresh
     * availability, reload on onRestart and saving on onStop, and is saved across recreation.
     */
    private boolean playlistExpandable;

    /**
     * Checked after autoPlayTrack: when true and a playlist and service are ready, the first track
     * plays; onCreate starts it false.
     */
    private boolean autoPlayPending;

    /**
     * -1 in both means no ringtone request is pending. They carry the request code and track
     * across the dialogs, the settings screen and the permission callback, and every exit path
     * resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private Toast toast = null;

    // Menu choices
    private int defaultFlagsA = -536870913;
    private int defaultFlagsB = -536870913;

    /**
     * Set from the binder when the connection arrives and cleared in onDestroy.
     */
    private AudioService audioService;
    /**
     * Set when the cache connection arrives and nulled in onStop; CacheSyncTask reads it from a
     * background thread.
     */
    private AudioCacheService audioCache;

    /**
     * audioServiceStarting is raised before each bind and both flags are reset in onStop, so
     * onStart binds at most once per started period.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceStarting = false;
    private boolean audioCacheBound;

    /**
     * Raised before the cache service is started and bound, and reset with audioCacheBound in
     * onStop.
     */
    private boolean audioCacheStarted;

    /**
     * These start false, so context groups 1 to 3 do nothing unless they are changed.
     */
    private boolean ringtonePermitted = false;
    private boolean notificationPermitted = false;
    private boolean alarmPermitted = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private int rotation = -1;
    /**
     * Track index requested by the launching intent's AutoPlayTrack extra on a fresh start, -1 for
     * none; it is consumed once the service and playlist are both ready.
     */
    private int autoPlayTrack = -1;
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted from fetch callbacks run
     * there.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Each tick applies the current flag and then flips it, so the elapsed-time label alternates
     * between shown and hidden on successive ticks.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the service position into the seek bar and time label, writing "0:00" when the
     * position is -1 (unknown). While the service is playing it reposts itself with a 1000 ms
     * delay, so once posted it advances the display about once a second and stops when playback
     * stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        if (timeCurrentView == null)
                            timeCurrentView = (TextView) findViewById(R.id.time_current);
                        if (timeCurrentView != null)
                            timeCurrentView.setText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        if (timeCurrentView == null)
                            timeCurrentView = (TextView) findViewById(R.id.time_current);
                        if (timeCurrentView != null)
                            timeCurrentView.setText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    /**
     * Each receiver is created and registered in onStart and unregistered and nulled in onStop, so
     * a non-null field means it is currently registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * On connect, a service with no playlist or an empty one receives ours; one already holding
     * the same source is adopted instead, so the activity and the service share a single playlist
     * object. A service busy with another source is left alone. Then the cache is synced, pending
     * autoplay runs, and the options menu is rebuilt so goto_current_track reflects the service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioServiceBound = true;
            if (currentPlaylist != null && audioService != null) {
                final Playlist oldPlaylist = audioService.getPlaylist();
                if (oldPlaylist == null || oldPlaylist.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                } else if (currentPlaylist.isSamePlaylist(oldPlaylist)) {
                    // The adapter and the seek bar switch to the service's instance, so index and
                    // state changes made by the service show directly in the list.
                    currentPlaylist = oldPlaylist;
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(oldPlaylist);
                    if (seekBar != null)
                        seekBar.setMax(Math.max(audioService.getDuration(), 0));
                }

                // onStop cancels whichever task is held in this field.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null)
                    cacheSyncTask.execute();

                // This only runs when currentPlaylist is already set; if the playlist is still
                // loading, autoPlayTrack survives until recyclerViewRefresh runs after the load
                // broadcast. An explicit track wins over the pending first-track request.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Only the bound flag is cleared; the audioService reference stays until onDestroy.
            audioServiceBound = false;
        }
    };

    /**
     * On connect, folds the shared legacy cache file into the store and selects this playlist's
     * own cache file, the same order onStart repeats when already bound. Caching is then enabled
     * on the audio service if it plays this playlist, the adapter gets the cache and a sync runs.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            audioCache = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            audioCacheBound = true;
            audioCache.mergeAndDelete("audio_cache.dat");
            audioCache.selectCache("Podcast_1585029692_b4904c6ab5_cache.dat");
            if (audioService != null && currentPlaylist != null) {
                final Playlist oldPlaylist = audioService.getPlaylist();
                if (currentPlaylist.isSamePlaylist(oldPlaylist))
                    audioService.setCacheEnabled(true);
            }
            // recyclerView is assigned in onCreate, before onStart can bind, so it is set whenever
            // a connection arrives.
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCache(audioCache);

            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null)
                cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // The adapter is given a null cache so rows stop reading from a service that is gone.
            audioCacheBound = false;
            metadataLoader = null;
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCache((CacheSnapshot) null);
        }
    };

    /**
     * True while dialog 2 is open; cleared by OK or cancel and saved across recreation. When true
     * at creation, onCreate loads the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;

    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * Filled by showTrackInfo, rendered by onPrepareDialog(2) and saved and restored through
     * instance state.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose info is being fetched. Group 6 sets it before showDialog(3); a non-null value
     * restored in onCreate marks an interrupted fetch.
     */
    AudioItem gettingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Volatile, so a value written on another thread is seen by the main thread reading it in
     * isDifferentHtml; it is also saved and restored under LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * needRefresh keeps the refresh item in the menu; refreshInProgress means the progress view
     * should expand once that item exists, and is saved as StartProgressWhenActionReady.
     */
    private boolean refreshInProgress, needRefresh;
    private MenuItem refreshMenuItem;
    private CacheSyncTask cacheSyncTask;
    private CacheSnapshot metadataLoader;
    private String statusText;

    // Brings the cache status of every playlist item in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask<Void, Void, Object> {
        public CacheSyncTask() {
        }

        /**
         * Runs off the main thread and returns whether any cache entry changed. With a bound audio
         * service it also reconciles playing states against the live player; without one it only
         * checks downloaded files. Both loops stop early once the task is cancelled.
         */
        @Override
        protected Object doInBackground(final Void... params) {
            final AudioCacheService audioCache = Podcast_1585029692_b4904c6ab5.this.audioCache;
            boolean needNotify = false;
            if (currentPlaylist != null && audioCache != null) {
                // When storage is unavailable every file counts as missing, so each downloaded
                // flag is cleared and each DOWNLOADED status falls back to NONE.
                boolean canWriteCacheFile = StorageChecker.isExternalStorageAvailable();
                boolean canDownload = StorageChecker.isDownloadAllowed();
                if (audioService != null) {
                    boolean isCurrentPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, the empty item stands in;
                    // isCurrentItem is only ever used together with isCurrentPlaylist, which is
                    // then false.
                    AudioItem currentItem = (isCurrentPlaylist) ? audioService.getCurrentItem() : AudioItem.empty();
                    for (int i = 0, n = currentPlaylist.size(); i < n && !isCancelled(); i++) {
                        final AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            final String streamUrl = audioItem.uri;
                            final boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (audioCache.hasItem(streamUrl)) {
                                final CacheItem cacheItem = audioCache.get(streamUrl);
                                // A downloaded flag whose file has vanished is cleared. A
                                // DOWNLOADED status without the flag is settled by the file: the
                                // flag is set if the file exists, otherwise the status becomes
                                // NONE. That second case always marks a change.
                                if (cacheItem.downloaded) {
                                    final boolean exists = canWriteCacheFile && cachedFileExists(cacheItem.fileName);
                                    if (!exists) {
                                        audioCache.setDownloadedFlag(streamUrl, false);
                                        needNotify = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    final boolean exists = canWriteCacheFile && cachedFileExists(cacheItem.fileName);
                                    if (exists) {
                                        audioCache.setDownloadedFlag(streamUrl, true);
                                    } else {
                                        audioCache.setStatus(streamUrl, CacheItem.CacheStatus.NONE);
                                    }
                                    needNotify = true;
                                }
                                final CacheItem.CacheStatus status = cacheItem.status;
                                // Queued entries are downloaded again when downloads are allowed,
                                // but only for remote, non-live items. Otherwise a PLAYING or
                                // STREAMING status on any row that is not the service's current
                                // item becomes STOPPED.
                                if (canDownload && status == CacheItem.CacheStatus.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        audioCache.download(audioItem.uri, false);
                                    }
                                } else {
                                    if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                        if (!isCurrentPlaylist || !isCurrentItem) {
                                            audioCache.setStatus(streamUrl, CacheItem.CacheStatus.STOPPED);
                                            needNotify = true;
                                        }
                                    }
                                }
                            }
                            // The service's current item gets STREAMING, PLAYING or PAUSED from
                            // the live player, even when the cache has no entry for it yet; a
                            // stopped player writes nothing here.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming())
                                        audioCache.setStatus(streamUrl, CacheItem.CacheStatus.STREAMING);
                                    else
                                        audioCache.setStatus(streamUrl, CacheItem.CacheStatus.PLAYING);
                                    needNotify = true;
                                } else if (audioService.isPaused()) {
                                    audioCache.setStatus(streamUrl, CacheItem.CacheStatus.PAUSED);
                                    needNotify = true;
                                }
                            }
                        }
                    }
                } else {
                    for (int i = 0, n = currentPlaylist.size(); i < n && !isCancelled(); i++) {
                        final AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            final String streamUrl = audioItem.uri;
                            if (audioCache.hasItem(streamUrl)) {
                                final CacheItem cacheItem = audioCache.get(streamUrl);
                                if (cacheItem.downloaded) {
                                    final boolean exists = canWriteCacheFile && cachedFileExists(cacheItem.fileName);
                                    if (!exists) {
                                        audioCache.setDownloadedFlag(streamUrl, false);
                                        needNotify = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    final boolean exists = canWriteCacheFile && cachedFileExists(cacheItem.fileName);
                                    if (exists) {
                                        audioCache.setDownloadedFlag(streamUrl, true);
                                    } else {
                                        audioCache.setStatus(streamUrl, CacheItem.CacheStatus.NONE);
                                    }
                                    needNotify = true;
                                }
                            }
                        }
                    }
                }
            }
            return needNotify;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(final Object obj) {
            // doInBackground always returns a boolean, so the unboxing never sees null; the list
            // is redrawn only when something changed and the task was not cancelled.
            final Boolean needNotify = (Boolean) obj;
            if (!isCancelled() && needNotify && recyclerView != null) {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Reacts to cache broadcasts: a status change redraws the list, a deletion of a URI in this
     * playlist shows a toast, a load of either cache file starts a fresh sync and redraws, and an
     * error with a non-empty message is shown as a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.belrelia.audiobook.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.belrelia.audiobook.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String streamUrl = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if (streamUrl != null && streamUrl.length() > 0 && currentPlaylist != null) {
                    currentPlaylist.indexOfUri(streamUrl);
                }
            } else if ("com.belrelia.audiobook.AudioCache.broadcast.DELETED".equals(action)) {
                final String streamUrl = intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI");
                if (streamUrl != null && streamUrl.length() > 0 && currentPlaylist != null) {
                    int track = currentPlaylist.indexOfUri(streamUrl);
                    // indexOfUri gives -1 for URIs outside this playlist, so deletions from other
                    // playlists stay silent.
                    if (track != -1)
                        Toast.makeText(Podcast_1585029692_b4904c6ab5.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.belrelia.audiobook.AudioCache.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.belrelia.audiobook.extra.FILENAME");
                if (filename != null) {
                    // Accepts both names used by mergeAndDelete and selectCache, the shared legacy
                    // file and this playlist's own file.
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast_1585029692_b4904c6ab5_cache.dat")) {
                        cacheSyncTask = new CacheSyncTask();
                        if (cacheSyncTask != null)
                            cacheSyncTask.execute();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.belrelia.audiobook.AudioCache.broadcast.CANCELLED".equals(action)) {
                // nothing
            } else if ("com.belrelia.audiobook.AudioCache.broadcast.ERROR".equals(action)) {
                final String error = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");
                if (error != null && error.length() > 0)
                    Toast.makeText(Podcast_1585029692_b4904c6ab5.this, error, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Ignores every player broadcast unless the service plays this playlist, so another playlist's
     * progress never moves this seek bar. A state change resizes the bar and starts a cache sync;
     * a position change moves the bar and label; an error message replaces the track title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // A true result also guarantees audioService is non-null, which the getDuration call
            // below relies on.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.belrelia.audiobook.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.belrelia.audiobook.extra.STATE");
                final int playerType = intent.getIntExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 0);
                if (seekBar != null)
                    seekBar.setMax(Math.max(audioService.getDuration(), 0));
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null)
                    cacheSyncTask.execute();
            } else if ("com.belrelia.audiobook.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing extra reads as position 0.
                    final int position = intent.getIntExtra("com.belrelia.audiobook.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (timeCurrentView == null)
                        timeCurrentView = (TextView) findViewById(R.id.time_current);
                    if (timeCurrentView != null)
                        timeCurrentView.setText(TimeFormatter.formatTime(position));
                }
            } else if ("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.belrelia.audiobook.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.belrelia.audiobook.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.belrelia.audiobook.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.belrelia.audiobook.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the manager's results. A load installs the playlist, pushes it to the service and
     * saves it; a failed load starts an expansion; an expansion installs the result like a load
     * but without saving, then stops the refresh progress. An ERROR with status ERROR_EXPANDING
     * also stops the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.belrelia.audiobook.Podcast_1585029692_b4904c6ab5.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playCurrentPlaylist = true;
                // && binds tighter than ||, so this reads: no service, or a service holding a
                // non-null playlist from another source. A service with no playlist still receives
                // ours. The test runs before currentPlaylist is replaced, so it compares against
                // the playlist shown until now.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(currentPlaylist)) {
                    playCurrentPlaylist = false;
                }
                final Playlist.RepeatMode repeatMode = getRepeatModeFallback();
                // Read before currentPlaylist is replaced, so the shuffle choice of the old
                // playlist carries over to the new one.
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist playlist = Podcast_1585029692_b4904c6ab5_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    setCurrentPlaylistForService(currentPlaylist);
                    recyclerViewRefresh();
                    // Only the load path saves here; the expansion request asks the manager to
                    // save afterwards through SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (playCurrentPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.belrelia.audiobook.Podcast_1585029692_b4904c6ab5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.belrelia.audiobook.Podcast_1585029692_b4904c6ab5.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playCurrentPlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(currentPlaylist)) {
                    playCurrentPlaylist = false;
                }
                final Playlist.RepeatMode repeatMode = getRepeatModeFallback();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist playlist = Podcast_1585029692_b4904c6ab5_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    setCurrentPlaylistForService(currentPlaylist);
                    recyclerViewRefresh();
                    if (playCurrentPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                    }
                    supportInvalidateOptionsMenu();
                }
                // Progress is hidden even when the manager returns no playlist, so a failed
                // expansion does not leave the spinner running.
                hideRefreshProgress();
            } else if ("com.belrelia.audiobook.Podcast_1585029692_b4904c6ab5.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.belrelia.audiobook.Podcast_1585029692_b4904c6ab5.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusValue = intent.getStringExtra("com.belrelia.audiobook.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // Enum.valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant, so the extra must carry an exact constant name.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Negative indices are ignored. The playlist is published through the manager's
     * setCurrentPlaylist before launch, and the intent is passed to AdLoader.showInterstitial
     * wrapped in an ActivityLauncher rather than started directly.
     */
    @Override
    public void openEpisode(final int track) {
        if (track < 0)
            return;

        final Intent intent = new Intent(this, Podcast_1585029692_b4904c6ab5_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", track);
        Podcast_1585029692_b4904c6ab5_PlaylistManager.setCurrentPlaylist(currentPlaylist);

        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Each entry's group id names the action and its item id carries the track index;
     * onContextItemSelected reads both back. Playback and download entries appear only with a
     * bound cache, split between remote not-yet-downloaded items and local or downloaded ones.
     * Track info is always added and share only when enabled.
     */
    @Override
    public void buildContextMenu(final ContextMenu menu, final int track) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(track)) {
            final AudioItem item = currentPlaylist.getItem(track);
            if (item != null)
                menu.setHeaderTitle(item.title);
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (audioCache != null) {
                boolean isCurrentTrack = true;
                if (item != null && item.isRemote() && !item.isLocalFile() && !audioCache.isDownloaded(item.uri)) {
                    if (offlineDownloadsEnabled) {
                        final String url = item.uri;
                        CacheItem.CacheStatus status;
                        // Download entries are offered unless the item is queued, downloading,
                        // downloaded or playing; download-and-play is additionally withheld while
                        // it streams.
                        if (audioCache != null && (status = audioCache.getStatus(url)) != CacheItem.CacheStatus.QUEUED
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING) {
                            if (audioCache.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING)
                                menu.add(11, track, 0, R.string.audio_context_menu_download_and_play);
                            menu.add(12, track, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (audioCache != null && audioCache.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                        menu.add(13, track, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheStatus streamStatus;
                    if (audioCache != null && (streamStatus = audioCache.getStatus(item.uri)) != CacheItem.CacheStatus.STREAMING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                            && streamStatus != CacheItem.CacheStatus.PLAYING) {
                        menu.add(14, track, 0, R.string.audio_context_menu_stream);
                    }
                    // A track is current only when the service holds this playlist's source and
                    // the track is the playlist's current index.
                    if (!(audioService != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist())) || !currentPlaylist.isCurrentIndex(track))
                        isCurrentTrack = false;
                    // Pause appears while playing; stop, and rewind when the position is past 0,
                    // while playing or paused. For any other track, rewind appears when the cache
                    // holds progress; example: saved progress 120000 on a non-current track shows
                    // rewind.
                    if (isCurrentTrack && audioService.isPlaying())
                        menu.add(16, track, 0, R.string.audio_context_menu_pause);
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, track, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0)
                            menu.add(18, track, 0, R.string.audio_context_menu_rewind);
                    } else if (audioCache.getProgress(item.uri) > 0) {
                        menu.add(18, track, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // This branch reads the playlist's stored state instead of asking the service:
                    // play unless the track is current and Playing, pause while Playing or
                    // Preparing, stop unless Stopped, then rewind and, for downloaded items,
                    // delete.
                    if (!(audioService != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist())) || !currentPlaylist.isCurrentIndex(track))
                        isCurrentTrack = false;
                    final AudioService.PlaybackState state = currentPlaylist.state;
                    if (!isCurrentTrack || state != AudioService.PlaybackState.Playing)
                        menu.add(15, track, 0, R.string.audio_context_menu_play);
                    if (isCurrentTrack) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
                            menu.add(16, track, 0, R.string.audio_context_menu_pause);
                        if (state != AudioService.PlaybackState.Stopped)
                            menu.add(17, track, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0)
                            menu.add(18, track, 0, R.string.audio_context_menu_rewind);
                    } else if (audioCache.getProgress(item.uri) > 0) {
                        menu.add(18, track, 0, R.string.audio_context_menu_rewind);
                    }
                    if (item != null && audioCache.isDownloaded(item.uri)) {
                        menu.add(19, track, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            menu.add(6, track, 0, R.string.audio_context_menu_track_info);
            if (shareEnabled)
                menu.add(4, track, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        final String title = getString(R.string.Podcast_1585029692_b4904c6ab5_activity_title);
        return title;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        final String type = "Podcast";
        return type;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes string array.
        String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);
        return parentClassNames;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentNavigator.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only the write-settings request is handled here. resultCode is ignored and the permission is
     * read back with canWriteSettings; when granted and a request is pending, it continues to the
     * storage permission step, otherwise both pending values are cleared. super is always called.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
            } else {
                pendingRequestCode = -1;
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
     * Play hands currentPlaylist to the service and starts it at the current index, or 0 with no
     * playlist. Pause and stop send the matching service actions. Previous and next go to the
     * service when it plays this playlist; otherwise only the local cursor moves and the list
     * redraws, and with no playlist a toast is shown.
     */
    @Override
    public void onClick(final View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    final int track = (currentPlaylist != null) ? currentPlaylist.getCurrentIndex() : 0;
                    intent.putExtra("com.belrelia.audiobook.extra.TRACK_INDEX", track);
                    intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    buildEventName();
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
                boolean isCurrentPlaylist = isPlayingThisPlaylist();
                if (isCurrentPlaylist) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (currentPlaylist != null) {
                    currentPlaylist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                boolean isCurrentPlaylist = isPlayingThisPlaylist();
                if (isCurrentPlaylist) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (currentPlaylist != null) {
                    currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                final Playlist.ShuffleMode newShuffleMode;
                final String message;
                // Any mode other than SEQUENTIAL turns shuffle off, so the toggle always lands on
                // one of the two modes.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(newShuffleMode, message);

            } else if (id == R.id.indicator_repeat) {
                final Playlist.RepeatMode newRepeatMode;
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, treating a missing playlist
                // as OFF. Example: ALL_TRACKS becomes OFF with the repeat_is_off toast.
                switch (currentPlaylist != null ? currentPlaylist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF: {
                        newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(newRepeatMode, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(newRepeatMode, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        newRepeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(newRepeatMode, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id is the track index set by buildContextMenu and the group id is the action;
        // an id of -1 goes straight to the superclass.
        final int track = item.getItemId();
        if (track != -1) {
            final int groupId = item.getGroupId();
            // group 6: track info
            if (groupId == 6) {
                if (currentPlaylist != null) {
                    final AudioItem audioItem = currentPlaylist.getItem(track);
                    if (audioItem != null) {
                        gettingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            }
            Intent intent;
            switch (groupId) {
                case 1: {
                    // Each ringtone group acts only when its permitted flag is set. With
                    // write-settings access it goes straight to the storage step; without it, the
                    // user is first asked to grant write-settings access.
                    if (ringtonePermitted) {
                        if (canWriteSettings())
                            setRingtoneWithPermission(REQUEST_SET_RINGTONE, track);
                        else
                            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, track);
                    }
                    break;
                }
                case 2: {
                    if (notificationPermitted) {
                        if (canWriteSettings())
                            setRingtoneWithPermission(REQUEST_SET_NOTIFICATION, track);
                        else
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, track);
                    }
                    break;
                }
                case 3: {
                    if (alarmPermitted) {
                        if (canWriteSettings())
                            setRingtoneWithPermission(REQUEST_SET_ALARM, track);
                        else
                            requestWriteSettingsPermission(REQUEST_SET_ALARM, track);
                    }
                    break;
                }
                // Shares the text built for the chosen item, falling back to the app name when
                // that text is empty; a missing item or playlist shows a toast and nothing is
                // sent.
                case 4: {
                    if (shareEnabled) {
                        String nowPlaying = "";
                        if (currentPlaylist != null) {
                            final AudioItem audioItem = currentPlaylist.getItem(track);
                            if (audioItem != null) {
                                nowPlaying = buildNowPlayingText(audioItem);
                                if (nowPlaying.length() == 0)
                                    nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                intent = null;
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            intent = null;
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                }
                case 11: {
                    if (currentPlaylist != null) {
                        final AudioItem audioItem = currentPlaylist.getItem(track);
                        if (audioItem != null) {
                            // Only remote, non-live items can be downloaded. With a bound cache
                            // the download is queued directly with autoplay; otherwise
                            // AudioCacheService is started with a DOWNLOAD intent carrying the
                            // URI, the autoplay flag and the play PendingIntent.
                            if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                final int requestCode = IdGenerator.next();
                                PendingIntent autoplayIntent = buildPlayPendingIntent(this, currentPlaylist, track, audioItem.title, requestCode);
                                if (autoplayIntent != null) {
                                    if (audioCache != null) {
                                        audioCache.download(audioItem.uri, false, true, autoplayIntent);
                                    } else {
                                        intent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", true);
                                        intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY_INTENT", autoplayIntent);
                                        startService(intent);
                                    }
                                    buildEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    if (currentPlaylist != null) {
                        final AudioItem audioItem = currentPlaylist.getItem(track);
                        if (audioItem != null) {
                            if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                if (audioCache != null) {
                                    // Same paths as download-and-play, but with autoplay off and
                                    // no play intent.
                                    audioCache.download(audioItem.uri, false);
                                } else {
                                    intent = new Intent("com.belrelia.audiobook.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.belrelia.audiobook.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    if (currentPlaylist != null) {
                        if (audioCache != null) {
                            final AudioItem audioItem = currentPlaylist.getItem(track);
                            // Cancelling requires a bound cache; without one nothing happens.
                            if (audioItem != null)
                                audioCache.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case 14:
                // Stream and play share one path, since playTrack leaves the stream-or-cache
                // choice to the service with caching enabled.
                case 15: {
                    playTrack(track);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16: {
                    if (audioService != null && currentPlaylist != null) {
                        // Pause and stop act only when the chosen track is the service's current
                        // track in this playlist.
                        boolean isCurrentPlaylist = (currentPlaylist.isSamePlaylist(audioService.getPlaylist())) && currentPlaylist.isCurrentIndex(track);
                        if (isCurrentPlaylist) {
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && currentPlaylist != null) {
                        boolean isCurrentPlaylist = (currentPlaylist.isSamePlaylist(audioService.getPlaylist())) && currentPlaylist.isCurrentIndex(track);
                        if (isCurrentPlaylist) {
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                }
                case 18: {
                    if (audioService != null && currentPlaylist != null) {
                        boolean rewound = false;
                        // For the current track, playback seeks to 0 and the saved progress is
                        // cleared; for another track only the saved progress is cleared, which
                        // needs the cache. The list redraws only when something was rewound.
                        final boolean isCurrentPlaylist = (currentPlaylist.isSamePlaylist(audioService.getPlaylist())) && currentPlaylist.isCurrentIndex(track);
                        if (isCurrentPlaylist) {
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);
                            audioService.seekTo(0);
                            if (audioCache != null)
                                audioCache.setProgress(currentPlaylist.getUri(track), 0);
                            rewound = true;
                        } else if (audioCache != null) {
                            audioCache.setProgress(currentPlaylist.getUri(track), 0);
                            rewound = true;
                        }

                        if (rewound) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                case 19: {
                    if (currentPlaylist != null) {
                        final AudioItem audioItem = currentPlaylist.getItem(track);
                        if (audioItem != null) {
                            if (audioCache != null) {
                                // With a bound cache the file is deleted directly; otherwise a
                                // DELETE intent is sent to the cache service. Either way the later
                                // DELETED broadcast shows the toast.
                                audioCache.deleteCache(audioItem.uri);
                            } else {
                                intent = new Intent("com.belrelia.audiobook.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.belrelia.audiobook.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the list, restores saved dialog, refresh and title state, and reads autoplay from
     * the launch intent only on a fresh start. If the manager is already loading or expanding, no
     * new request is made. Otherwise an expandable playlist is loaded from the saved file, and a
     * plain one is built at once from the four resource arrays.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1585029692_b4904c6ab5_activity_title);

        boolean trackInfoLoading = false;

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
            accentColor = AppUtils.getAccentColor(this);
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved in-flight item means a fetch was interrupted; with a track-info dialog
            // showing, it forces the load below to use a maximum age of 0.
            if (gettingTrackInfoItem != null)
                trackInfoLoading = true;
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
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        if (!Podcast_1585029692_b4904c6ab5_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1585029692_b4904c6ab5_track_types, R.array.Podcast_1585029692_b4904c6ab5_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Example: a fresh start with no dialogs passes 86,400,000; a recreation while the
                // info dialog was open passes 0.
                loadPlaylist((!showingTrackInfo && !trackInfoLoading) ? VALID_PLAYLIST_AGE_MILLISECONDS : 0);
            } else {
                // Built synchronously from the files, titles, descriptions and types arrays, with
                // MANUAL source and repeat OFF. On a fresh instance neither currentPlaylist nor
                // audioService is set yet, so getShuffleMode yields SEQUENTIAL here.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Podcast_1585029692_b4904c6ab5/podcast_playlist_38";
                expander = expander.fromResources(this, R.array.Podcast_1585029692_b4904c6ab5_track_files,
                        R.array.Podcast_1585029692_b4904c6ab5_track_titles,
                        R.array.Podcast_1585029692_b4904c6ab5_track_descriptions,
                        R.array.Podcast_1585029692_b4904c6ab5_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.detailActivityClassName = EPISODE_CLASS_NAME;
                currentPlaylist = expander.build();
                recyclerViewRefresh();
            }
        } else {
            // Only a fresh start recomputes expandability; a recreation keeps the saved values for
            // needRefresh and playlistExpandable.
            if (savedInstanceState == null)
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1585029692_b4904c6ab5_track_types, R.array.Podcast_1585029692_b4904c6ab5_track_files);
            if (Podcast_1585029692_b4904c6ab5_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            // track info
            case 2: {
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it each
                // time dialog 2 is shown.
                final LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            // progress while the track info is fetched
            case 3: {
                // Indeterminate progress while the info is fetched. Cancelling it cancels the task
                // with interruption and removes the dialog, so the next showDialog(3) creates a
                // new one and onPrepareDialog starts a fresh fetch.
                dialog = new ProgressDialog(this);
                final ProgressDialog progressDialog = (ProgressDialog) dialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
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
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // When sharing is enabled, the share item is pinned to the toolbar with its icon;
        // otherwise it is removed.
        if (shareMenuEnabled) {
            final MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only when a refresh is possible. If a refresh began before this
        // item existed, the progress view is expanded now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);
    }

    /**
     * Cancels any running fetch with interruption and clears the fetch item and the service
     * reference before the superclass tears down.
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        final int itemId = item.getItemId();
        switch (itemId) {
            // The repeat items act only when a playlist exists and pass no message, so they show
            // no toast, unlike the shuffle items.
            case R.id.repeat_mode_off: {
                if (currentPlaylist != null) {
                    consumed = true;
                    final Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (currentPlaylist != null) {
                    consumed = true;
                    final Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (currentPlaylist != null) {
                    consumed = true;
                    final Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                consumed = true;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                break;
            }
            case R.id.shuffle_mode_off: {
                consumed = true;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;
            }
            case R.id.preferences: {
                consumed = true;
                final Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            }
            case R.id.goto_current_track: {
                consumed = true;
                boolean isCurrentPlaylist = false;
                int currentPos = -1;
                // Opens the episode screen for the current track only when the service plays this
                // playlist and an index is set, the same test onPrepareOptionsMenu uses to show
                // the item.
                if (currentPlaylist != null && audioService != null) {
                    isCurrentPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    currentPos = currentPlaylist.getCurrentIndex();
                }
                if (isCurrentPlaylist && currentPos != -1) {
                    final Intent episodeIntent = new Intent(this, Podcast_1585029692_b4904c6ab5_Episode.class);
                    episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    episodeIntent.putExtra("TRACK_INDEX", currentPos);
                    Podcast_1585029692_b4904c6ab5_PlaylistManager.setCurrentPlaylist(currentPlaylist);
                    startActivity(episodeIntent);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.share: {
                consumed = true;

                String nowPlaying = "";

                // While the service is active, its now-playing text is used unless it equals the
                // no_track string, followed by a space and the current item's URI. Example:
                // "Episode 4" gives the listening_to text for "Episode 4", a space, then the URI.
                // Otherwise the text comes from the playlist's current item, and the app name is
                // the last fallback.
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track)))
                            nowPlaying = getString(R.string.listening_to, title);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += currentItem.uri;
                    }
                } else {
                    if (currentPlaylist != null) {
                        final int track = currentPlaylist.getCurrentIndex();
                        if (track != -1) {
                            final AudioItem audioItem = currentPlaylist.getCurrentItem();
                            nowPlaying = buildNowPlayingText(audioItem);
                        }
                    }
                }
                if (nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(Podcast_1585029692_b4904c6ab5.this, accentColor));

                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                break;
            }
            case R.id.refresh: {
                // The list position is saved before expanding so the refreshed list can scroll
                // back to it.
                saveListPosition();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            }
            case R.id.stop: {
                consumed = true;
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
        }
        // Ids not handled here, or repeat items chosen without a playlist, fall through to the
        // superclass.
        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the first fully visible row and the playlist's state before the activity may be
        // stopped.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Fills the view only while showingTrackInfo is set. The title falls back to a
                // placeholder; artist, album, year, stream statistics and description each show
                // their heading, divider and text only when non-empty and are set to GONE
                // otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                                // The scroll is posted so it runs after the new description has
                                // been laid out, restoring the saved offset.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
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
            }
            case 3: {
                // Starts a fetch every time dialog 3 is prepared. A live stream whose URI equals
                // lastBadHtml gets empty info at once; other live streams start a RemoteInfoTask.
                // Other items use an AssetInfoTask on an opened asset descriptor, or a
                // StreamInfoTask on the URI, and the task is stored so it can be cancelled.
                final AudioItem audioItem = gettingTrackInfoItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (isDifferentHtml(audioItem.uri)) {
                            gettingTrackInfoItem = audioItem;
                            final RemoteInfoTask remoteTask = new RemoteInfoTask(new Podcast_1585029692_b4904c6ab5$15(this, audioItem));
                            trackInfoTask = remoteTask;
                            remoteTask.execute(audioItem.uri);
                        } else {
                            showTrackInfo(audioItem, TrackInfo2.empty());
                        }
                    } else {
                        gettingTrackInfoItem = audioItem;
                        final TrackInfoCallback listener = new Podcast_1585029692_b4904c6ab5$16(this, audioItem);
                        if (audioItem.isAsset()) {
                            final AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String streamUrl = audioItem.uri;
                                final String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                                // Example: folder "audio" and URI "ep1.mp3" open "audio/ep1.mp3";
                                // a null or empty folder opens "ep1.mp3".
                                if (folder != null && !"".equals(folder))
                                    streamUrl = folder + "/" + streamUrl;
                                assetTask.execute(getAssets().openFd(streamUrl));
                            } catch (IOException ex) {
                                // Opening the asset failed: the fetch state is cleared and a
                                // runnable built from this activity and the item is posted to the
                                // main thread.
                                ex.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Podcast_1585029692_b4904c6ab5$17(this, audioItem));
                                }
                            }
                        } else {
                            final StreamInfoTask streamTask = new StreamInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(audioItem.uri);
                        }
                    }
                } else {
                    // With no item selected, the progress dialog closes and the user is told the
                    // info could not be got.
                    if (uiHandler != null) {
                        uiHandler.post(new Podcast_1585029692_b4904c6ab5$18(this));
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem item;
        item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean isCurrentPlaylist = false;
            int trackIndex = -1;
            if (currentPlaylist != null && audioService != null) {
                isCurrentPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                trackIndex = currentPlaylist.getCurrentIndex();
            }
            // Shown only when the service plays this playlist and a current index is set.
            final boolean currentPosValid = isCurrentPlaylist && trackIndex != -1;
            item.setVisible(currentPosValid);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Codes 1 to 3 set the matching ringtone type for pendingTrackIndex when the first result
        // is granted; denial or an empty result, as when the request is interrupted, sets nothing.
        // Both pending values are cleared afterwards in every case, including codes passed to the
        // superclass.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case REQUEST_SET_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case REQUEST_SET_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        final Podcast_1585029692_b4904c6ab5 activity = this;
        // Only expandable playlists reload on restart: status EXPANDED triggers a new expansion
        // and SAVED a load with a one-day maximum age; any other status does nothing.
        if (playlistExpandable) {
            AdLoader.reset();
            final PlaylistStatus status = Podcast_1585029692_b4904c6ab5_PlaylistManager.readStatus(activity);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(VALID_PLAYLIST_AGE_MILLISECONDS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag stays set until the next onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys must match those read in onCreate. The scroll offset is written only while the info
        // dialog shows, read from the live view; otherwise onCreate falls back to 0.
        if (gettingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        final Podcast_1585029692_b4904c6ab5 activity = this;
        super.onStart();
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        playbackMode = PodcastPreferences.getPlayerType(this);

        // The audio service is only bound, which creates it on demand; audioServiceStarting stops
        // a second bind while the first connection is still pending.
        if (!audioServiceBound && !audioServiceStarting) {
            audioServiceStarting = true;
            Intent intent = new Intent("com.belrelia.audiobook.audio.action.START", null, activity, AudioService.class);
            intent.putExtra("com.belrelia.audiobook.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, so it keeps running after onStop unbinds
        // it. When it is already bound, the merge and cache selection are repeated as on connect.
        if (!audioCacheBound && !audioCacheStarted) {
            audioCacheStarted = true;
            Intent intent = new Intent("com.belrelia.audiobook.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            if (audioCacheBound && audioCache != null) {
                audioCache.mergeAndDelete("audio_cache.dat");
                audioCache.selectCache("Podcast_1585029692_b4904c6ab5_cache.dat");
            }
        }

        // Each receiver is registered with LocalBroadcastManager only when its field is null, so
        // repeated starts never register it twice.
        if (audioCacheReceiver == null) {
            final IntentFilter audioCacheFilter = new IntentFilter("com.belrelia.audiobook.AudioCache.broadcast.DOWNLOADED");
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

        if (audioServiceReceiver == null) {
            final IntentFilter audioServiceFilter = new IntentFilter("com.belrelia.audiobook.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.belrelia.audiobook.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.belrelia.audiobook.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.belrelia.audiobook.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.belrelia.audiobook.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter setRingtoneFilter = new IntentFilter("com.belrelia.audiobook.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.belrelia.audiobook.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.belrelia.audiobook.Podcast_1585029692_b4904c6ab5.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.belrelia.audiobook.Podcast_1585029692_b4904c6ab5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.belrelia.audiobook.Podcast_1585029692_b4904c6ab5.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.belrelia.audiobook.Podcast_1585029692_b4904c6ab5.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.belrelia.audiobook.Podcast_1585029692_b4904c6ab5.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves an expandable playlist unless the manager is already saving or expanding it.
        if (playlistExpandable && !Podcast_1585029692_b4904c6ab5_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Resetting audioServiceStarting with the bound flag lets the next onStart bind again.
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceStarting = false;
        }

        // The adapter drops the cache before the cache is saved and unbound, so no row reads from
        // a service that is about to go away.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
            adapter.setCache((CacheSnapshot) null);

        AudioCacheService.requestSave(this, audioCache);
        if (audioCacheBound) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheStarted = false;
            audioCache = null;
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
        // View references are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    private int toolbarColor;

    @Override
    protected void onToolbarSwatchReady(final int textColor, final int bodyColor) {
        // -1 keeps the previous toolbar color.
        if (textColor != -1)
            toolbarColor = textColor;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps in the playlist and any
     * bound cache, then restores the saved scroll. Autoplay runs only with a playlist and service:
     * it plays when the service is stopped, or paused on another playlist. Example: autoPlayTrack
     * 2 with the service paused on this same playlist plays nothing, yet autoPlayTrack is still
     * reset to -1.
     */
    private void recyclerViewRefresh() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, currentPlaylist, audioCache, R.layout.podcast_list_row_podcast_1585029692_b4904c6ab5));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
                if (audioCache != null)
                    adapter.setCache(audioCache);
            }
        }
        restoreScrollPosition();

        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isCurrentPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
                    playTrack(0);
            } else {
                // With no autoplay pending, the method returns here without touching
                // autoPlayPending.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Prefers the current playlist's mode, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode;
        mode = null;
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
            } else {
                if (audioService != null)
                    mode = audioService.getShuffleMode();
                else
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void restoreScrollPosition() {
        // getPreferences is private to this activity class; with no saved entry the list scrolls
        // to row 0.
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int scrollPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(scrollPosition);
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION, as when no row is fully visible, is saved as 0. The playlist's state
            // name and current index are stored alongside it with a synchronous commit.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.state.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and the playlist exist and the service holds the same
     * source; callers rely on a true result to use audioService without a null check.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isCurrentPlaylist = (audioService != null && currentPlaylist != null);
        if (isCurrentPlaylist) {
            isCurrentPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
        }
        return isCurrentPlaylist;
    }

    private boolean canWriteSettings() {
        boolean canWrite;
        // Before Android M this is always true; from M on the system is asked through
        // Settings.System.canWrite.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Assumes a phone radio when no TelephonyManager is available, and reports none only for
     * PHONE_TYPE_NONE.
     */
    private boolean hasCellularPhone() {
        boolean hasCellular = true;
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
            hasCellular = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasCellular;
    }

    private static boolean isExternalStorageMounted() {
        final String state = Environment.getExternalStorageState();
        // Only a read-write mount counts; MEDIA_MOUNTED_READ_ONLY and every other state return
        // false.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * With a refresh menu item, its action view is expanded and nothing is left pending. Without
     * one, refreshInProgress is set to true so onCreateOptionsMenu expands the view once the item
     * exists.
     */
    private void showRefreshProgress() {
        boolean syncToolbarDisabled = true;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            syncToolbarDisabled = false;
        }

        refreshInProgress = syncToolbarDisabled;
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshInProgress = false;
    }

    /**
     * The intent carries only the file name; the playlist itself is handed over through
     * setCurrentPlaylist before the SAVE request starts.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.belrelia.audiobook.Podcast_1585029692_b4904c6ab5.PlaylistManager.action.SAVE", null, this, Podcast_1585029692_b4904c6ab5_PlaylistManager.class);
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", FILENAME);
        Podcast_1585029692_b4904c6ab5_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Publishes an empty playlist shell with the name, source, shuffle, repeat and detail class,
     * then asks the manager to expand the four resource arrays into it, save the result to
     * FILENAME and broadcast PLAYLIST_EXPANDED or ERROR, both of which end the refresh progress
     * started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.belrelia.audiobook.Podcast_1585029692_b4904c6ab5.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1585029692_b4904c6ab5_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Podcast_1585029692_b4904c6ab5/podcast_playlist_38";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName = EPISODE_CLASS_NAME;
        final Playlist playlist = expander.build();
        Podcast_1585029692_b4904c6ab5_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1585029692_b4904c6ab5_track_files);
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1585029692_b4904c6ab5_track_titles);
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1585029692_b4904c6ab5_track_descriptions);
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1585029692_b4904c6ab5_track_types);
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", FILENAME);
        intent.putExtra("com.belrelia.audiobook.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }
}
