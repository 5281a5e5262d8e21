package com.belrelia.audiobook;

import android.app.PendingIntent;

/**
 * Episode screen of Podcast_1586766515_ccf5f2b3c1: the shared episode screen with this family's
 * title, list screen, cache file and playlist manager.
 */
public class Podcast_1586766515_ccf5f2b3c1_Episode extends Podcast_1586752285_ccdc759ec8_Episode
{
	@Override
	protected int getTitleResId()
	{
		return R.string.Podcast_1586766515_ccf5f2b3c1_activity_title;
	}

	@Override
	protected String getListClassName()
	{
		// This fully qualified name is kept as a string and must match the list screen class.
		// Renaming that class does not update it.
		return "com.belrelia.audiobook.Podcast_1586766515_ccf5f2b3c1";
	}

	@Override
	protected String getCacheFileName()
	{
		return "Podcast_1586766515_ccf5f2b3c1_cache.dat";
	}

	@Override
	protected Playlist getSharedPlaylist()
	{
		// This reads the same static playlist that the list screen sets, so both screens see one
		// playlist.
		return Podcast_1586766515_ccf5f2b3c1_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected PendingIntent createPlayPendingIntent(Playlist playlist, int trackIndex, String title, int requestCode)
	{
		return Podcast_1586766515_ccf5f2b3c1.createPlayPendingIntent(this, playlist, trackIndex, title, requestCode);
	}
}
