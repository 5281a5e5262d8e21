package com.belrelia.audiobook;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The audio player screen: the tracks of its playlist in the list of the shared list screen, played
 * by AudioService with the controls of audio_main. A row tap plays its track; the seek bar moves in
 * the track; the menu sets shuffle and repeat, which the indicators show. Each Audioplayer_<id>
 * screen is a subclass that gives its own title, track arrays and playlist manager; a screen
 * without callbacks of its own uses this class's $16-$19.
 */
public abstract class AudioplayerActivity extends Podcast_1586752285_ccdc759ec8
{
	/**
	 * onPrepareDialog adds genre and comment only to the dialog with this id; every other dialog
	 * is left as the list screen prepared it.
	 */
	private static final int TRACK_INFO_DIALOG_ID = 2;

	/**
	 * Bundle keys that keep the genre and comment across a recreation of the activity, so a
	 * reopened track info dialog shows them again.
	 */
	private static final String STATE_TRACK_INFO_GENRE = "TrackInfoGenre";
	private static final String STATE_TRACK_INFO_COMMENT = "TrackInfoComment";

	/**
	 * Null until set; showTrackInfoDetail treats null like an empty string and hides the detail.
	 */
	@Nullable
	String trackInfoGenre;
	@Nullable
	String trackInfoComment;

	/**
	 * The player's playlist always goes through its manager, which expands it from the arrays and
	 * saves it, so the player loads it again with the track it was on.
	 */
	@Override
	protected boolean isPlaylistExpandable()
	{
		return true;
	}

	/** The player shows the tracks itself; it has no episode screen. */
	@Override
	protected Class<?> getEpisodeClass()
	{
		return getClass();
	}

	/**
	 * A subclass with its own $16-$19 overrides all four of these factories.
	 */
	@Override
	protected Downloader.TrackListener createRemoteInfoListener(AudioItem item)
	{
		return new AudioplayerActivity$16(this, item);
	}

	@Override
	protected TrackInfoCallback createInfoCallback(AudioItem item)
	{
		return new AudioplayerActivity$17(this, item);
	}

	@Override
	protected Runnable createInfoFallback(AudioItem item)
	{
		return new AudioplayerActivity$18(this, item);
	}

	@Override
	protected Runnable createInfoFailure()
	{
		return new AudioplayerActivity$19(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Only a recreated activity restores them; on a fresh start both stay null.
		if (savedInstanceState != null)
		{
			trackInfoGenre = savedInstanceState.getString(STATE_TRACK_INFO_GENRE);
			trackInfoComment = savedInstanceState.getString(STATE_TRACK_INFO_COMMENT);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// putString accepts null, so an unset detail is saved and comes back as null.
		outState.putString(STATE_TRACK_INFO_GENRE, trackInfoGenre);
		outState.putString(STATE_TRACK_INFO_COMMENT, trackInfoComment);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// The list screen moves the seek bar with the positions the service sends; a drag moves
		// the player.
		if (progressBar != null)
		{
			progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
					// While isPlaylistPlaying is false, a drag moves only the bar and not the
					// player.
					if (isPlaylistPlaying())
					{
						audioService.seekTo(seekBar.getProgress());
					}
				}
			});
		}
	}

	/**
	 * Shows the track being played, its length on the seek bar and in the total time, and the
	 * shuffle and repeat modes. After an error the title keeps the error message.
	 */
	@Override
	protected void onPlayerChanged()
	{
		// While the service is not active the title is left alone, which keeps an error message
		// shown.
		if (audioService.isActive())
		{
			setTrackTitle(audioService.getNowPlayingText());
		}

		super.onPlayerChanged();
		int duration = audioService.getDuration();

		TextView totalTimeView = (TextView) findViewById(R.id.time_total);

		if (totalTimeView != null)
		{
			// A duration of zero or less leaves the total time blank instead of showing a
			// formatted zero.
			totalTimeView.setText(duration > 0 ? TimeFormatter.formatTime(duration) : "");
		}

		showModeIndicators();
	}

	/** A row tap plays its track. */
	@Override
	public void openEpisode(int position)
	{
		// A negative position is ignored, so playTrack only receives 0 or more.
		if (position < 0) return;

		playTrack(position);
	}

	@Override
	public void onClick(View view)
	{
		// The indicators are refreshed after super has handled the click.
		super.onClick(view);
		showModeIndicators();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The indicators are refreshed each time before the menu is shown.
		showModeIndicators();
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;

		switch (item.getItemId())
		{
		case R.id.goto_current_track:
			// The current track is a row of this screen.
			if (isPlaylistPlaying() && playlist.getCurrentIndex() != -1)
			{
				layoutManager.scrollToPosition(playlist.getCurrentIndex());
			}
			else
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			handled = true;
			break;

		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}

		// This runs for every item, including the shuffle and repeat items that super handles.
		showModeIndicators();

		return handled;
	}

	/** The shuffle and repeat indicators light up when their mode is on and name the mode. */
	private void showModeIndicators()
	{
		// With no playlist yet, the indicators show sequential play and repeat off.
		Playlist.ShuffleMode shuffleMode = playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
		Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

		showIndicator(R.id.indicator_shuffle, shuffleMode == Playlist.ShuffleMode.SHUFFLE,
				shuffleMode == Playlist.ShuffleMode.SHUFFLE ? R.string.menu_shuffle_on : R.string.menu_shuffle_off);

		int repeatText;

		switch (repeatMode)
		{
		case ONE_TRACK:
			repeatText = R.string.menu_repeat_single;
			break;
		case ALL_TRACKS:
			repeatText = R.string.menu_repeat_all;
			break;
		default:
			repeatText = R.string.menu_repeat_off;
			break;
		}

		showIndicator(R.id.indicator_repeat, repeatMode != Playlist.RepeatMode.OFF, repeatText);
	}

	private void showIndicator(int viewId, boolean on, int textResId)
	{
		View indicator = findViewById(viewId);

		if (indicator != null)
		{
			indicator.setActivated(on);
			// An indicator that is off is dimmed to 40% opacity rather than hidden, so both
			// indicators stay in place.
			indicator.setAlpha(on ? 1f : 0.4f);
			// The content description names the current mode, whether the indicator is on or off.
			indicator.setContentDescription(getString(textResId));
		}
	}

	/** A stream's info has no genre or comment, so none from an earlier track is shown with it. */
	@Override
	void showTrackInfo(AudioItem item, TrackInfo2 trackInfo)
	{
		// Empty rather than null, and cleared before super runs, so no genre or comment from the
		// earlier track reaches the dialog.
		trackInfoGenre = "";
		trackInfoComment = "";
		super.showTrackInfo(item, trackInfo);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// The list screen fills the title, artist, album and description; the player adds genre
		// and comment.
		if (id == TRACK_INFO_DIALOG_ID && showingTrackInfo && trackInfoView != null)
		{
			// This only runs when the dialog is showing track info and its view exists.
			showTrackInfoDetail(trackInfoView, R.id.genre_heading, R.id.genre_line, R.id.genre_text, trackInfoGenre);
			showTrackInfoDetail(trackInfoView, R.id.comment_heading, R.id.comment_line, R.id.comment_text, trackInfoComment);
		}
	}

	/** An empty detail hides its heading, rule and text, as the list screen does. */
	private static void showTrackInfoDetail(View infoView, int headingId, int lineId, int textId, @Nullable String text)
	{
		// Both null and empty text hide the heading, the rule and the text.
		int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;

		TextView textView = (TextView) infoView.findViewById(textId);

		if (textView != null)
		{
			textView.setText(text);
			textView.setVisibility(visibility);
		}

		View heading = infoView.findViewById(headingId);
		if (heading != null) heading.setVisibility(visibility);

		View line = infoView.findViewById(lineId);
		if (line != null) line.setVisibility(visibility);
	}
}
