/*
 * Fills in the shared list screen for one podcast family. Each override either returns a fixed
 * resource, name or class, or passes the question to this family's playlist manager class through
 * its static methods. The playlist is read and written through that manager class rather than held
 * by the screen. The status checks pass this screen as the Context. The static play-intent builder
 * lets other screens build intents the same way this one does.
 */
package com.belrelia.audiobook;

import android.app.PendingIntent;
import android.content.Context;

/**
 * List screen of Podcast_1585029692_00f3336b4d: the shared list screen with this family's title, playlist,
 * row layout, playlist manager, episode screen and track-info callbacks.
 */
public class Podcast_1585029692_00f3336b4d extends Podcast_1586752285_ccdc759ec8
{
	/**
	 * Builds the play intent with this family's manager prefix and a load intent for the saved
	 * playlist JSON, through the inherited overload that takes both. It is static, so a caller
	 * needs only a Context and no list screen instance.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist,
			int trackIndex, String title, int requestCode)
	{
		return createPlayPendingIntent(context, playlist, trackIndex, title, requestCode,
				Podcast_1585029692_00f3336b4d_PlaylistManager.getActionPrefix(),
				Podcast_1585029692_00f3336b4d_PlaylistManager.createLoadIntent(context, "Podcast_1585029692_00f3336b4d_playlist.json"));
	}

	@Override
	protected int getTitleResId()
	{
		return R.string.Podcast_1585029692_00f3336b4d_activity_title;
	}

	@Override
	protected int getTrackFilesResId()
	{
		return R.array.Podcast_1585029692_00f3336b4d_track_files;
	}

	@Override
	protected int getTrackTitlesResId()
	{
		return R.array.Podcast_1585029692_00f3336b4d_track_titles;
	}

	@Override
	protected int getTrackDescriptionsResId()
	{
		return R.array.Podcast_1585029692_00f3336b4d_track_descriptions;
	}

	@Override
	protected int getTrackTypesResId()
	{
		return R.array.Podcast_1585029692_00f3336b4d_track_types;
	}

	@Override
	protected int getRowLayoutResId()
	{
		return R.layout.podcast_list_row_podcast_1585029692_00f3336b4d;
	}

	@Override
	protected String getFamilyName()
	{
		return "Podcast_1585029692_00f3336b4d";
	}

	@Override
	protected String getPlaylistName()
	{
		return "Podcast_1585029692_00f3336b4d/podcast_playlist_45";
	}

	@Override
	protected Class<?> getEpisodeClass()
	{
		return Podcast_1585029692_00f3336b4d_Episode.class;
	}

	@Override
	protected Class<?> getPlaylistManagerClass()
	{
		return Podcast_1585029692_00f3336b4d_PlaylistManager.class;
	}

	@Override
	protected String getPlaylistManagerPrefix()
	{
		return Podcast_1585029692_00f3336b4d_PlaylistManager.getActionPrefix();
	}

	@Override
	protected Playlist getSharedPlaylist()
	{
		// The playlist is fetched from the manager class on each call, so a new instance of this
		// screen sees whatever the manager last held.
		return Podcast_1585029692_00f3336b4d_PlaylistManager.getLastPlaylist();
	}

	@Override
	protected void setSharedPlaylist(Playlist playlist)
	{
		// Hands the playlist to the manager class, where the next read through getSharedPlaylist
		// finds it.
		Podcast_1585029692_00f3336b4d_PlaylistManager.setLastPlaylist(playlist);
	}

	@Override
	protected PlaylistStatus getPlaylistManagerStatus()
	{
		return Podcast_1585029692_00f3336b4d_PlaylistManager.readStatus(this);
	}

	@Override
	protected boolean isPlaylistManagerExpanding()
	{
		return Podcast_1585029692_00f3336b4d_PlaylistManager.isExpanding(this);
	}

	@Override
	protected boolean isPlaylistManagerLoadingOrExpanding()
	{
		return Podcast_1585029692_00f3336b4d_PlaylistManager.isLoading(this);
	}

	@Override
	protected boolean isPlaylistManagerSavingOrExpanding()
	{
		return Podcast_1585029692_00f3336b4d_PlaylistManager.isBusy(this);
	}

	@Override
	protected Downloader.TrackListener createRemoteInfoListener(AudioItem item)
	{
		// Builds a new listener for each request, bound to this screen and the item, so results
		// and bad pages come back to the track that asked for them.
		return new Podcast_1585029692_00f3336b4d$15(this, item);
	}

	@Override
	protected TrackInfoCallback createInfoCallback(AudioItem item)
	{
		// Like the listener above, each call builds a fresh object that holds this screen and the
		// item.
		return new Podcast_1585029692_00f3336b4d$16(this, item);
	}

	@Override
	protected Runnable createInfoFallback(AudioItem item)
	{
		return new Podcast_1585029692_00f3336b4d$17(this, item);
	}

	@Override
	protected Runnable createInfoFailure()
	{
		return new Podcast_1585029692_00f3336b4d$18(this);
	}
}
