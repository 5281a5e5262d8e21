/*
 * Fills in the shared episode screen for one family: the playlist comes from the family's manager,
 * and play intents come from the family's list screen.
 */
package com.belrelia.audiobook;

import android.app.PendingIntent;

// The episode screen of Podcast_1586764447_410064de55: the shared episode screen with this family's identity.
public class Podcast_1586764447_410064de55_Episode extends Podcast_1586752285_ccdc759ec8_Episode
{
	@Override
	protected int getTitleResId()
	{
		return R.string.Podcast_1586764447_410064de55_activity_title;
	}

	@Override
	protected String getListClassName()
	{
		// The compiler does not check this string as it would a class literal, so it has to match
		// the list class's full name exactly.
		return "com.belrelia.audiobook.Podcast_1586764447_410064de55";
	}

	@Override
	protected String getCacheFileName()
	{
		return "Podcast_1586764447_410064de55_cache.dat";
	}

	@Override
	protected Playlist getSharedPlaylist()
	{
		return Podcast_1586764447_410064de55_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected PendingIntent createPlayPendingIntent(Playlist playlist, int trackIndex, String title, int requestCode)
	{
		return Podcast_1586764447_410064de55.buildPlayPendingIntent(this, playlist, trackIndex, title, requestCode);
	}
}
