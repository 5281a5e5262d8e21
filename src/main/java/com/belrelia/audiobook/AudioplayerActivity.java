package com.belrelia.audiobook;

import android.support.annotation.Nullable;

/**
 * The audio player screen: the tracks of its playlist in the list of the shared list screen, played
 * by AudioService with the controls of audio_main. Each Audioplayer_<id> screen is a subclass that
 * gives its own title, track arrays and playlist manager; a screen without callbacks of its own
 * uses this class's $16-$19.
 */
public abstract class AudioplayerActivity extends Podcast_1586752285_ccdc759ec8
{
	private static final String STATE_TRACK_INFO_GENRE = "TrackInfoGenre";
	private static final String STATE_TRACK_INFO_COMMENT = "TrackInfoComment";

	@Nullable
	String trackInfoGenre;
	@Nullable
	String trackInfoComment;
}
