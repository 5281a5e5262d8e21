/*
 * Fills in the shared list screen for one podcast family. Each override either returns a fixed
 * resource, name or class, or asks this family's playlist manager class through its static
 * methods. The current playlist is kept by that manager class rather than by the screen. Status
 * and busy checks hand this screen over as the Context. The static play-intent builder is there
 * for screens that have only a Context.
 */
package com.belrelia.audiobook;

import android.app.PendingIntent;
import android.content.Context;

/**
 * List screen of Podcast_1586761215_c0300433cc: the shared list screen with this family's title, playlist,
 * row layout, playlist manager, episode screen and track-info callbacks.
 */
public class Podcast_1586761215_c0300433cc extends Podcast_1586752285_ccdc759ec8
{
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist,
			int trackIndex, String title, int requestCode)
	{
		// Combines this family's manager prefix with a load intent for the saved playlist JSON and
		// passes both to the inherited overload. Being static, it needs no list screen instance.
		return createPlayPendingIntent(context, playlist, trackIndex, title, requestCode,
				Podcast_1586761215_c0300433cc_PlaylistManager.actionPrefix(),
				Podcast_1586761215_c0300433cc_PlaylistManager.buildLoadIntent(context, "Podcast_1586761215_c0300433cc_playlist.json"));
	}

	@Override
	protected int getTitleResId()
	{
		return R.string.Podcast_1586761215_c0300433cc_activity_title;
	}

	@Override
	protected int getTrackFilesResId()
	{
		return R.array.Podcast_1586761215_c0300433cc_track_files;
	}

	@Override
	protected int getTrackTitlesResId()
	{
		return R.array.Podcast_1586761215_c0300433cc_track_titles;
	}

	@Override
	protected int getTrackDescriptionsResId()
	{
		return R.array.Podcast_1586761215_c0300433cc_track_descriptions;
	}

	@Override
	protected int getTrackTypesResId()
	{
		return R.array.Podcast_1586761215_c0300433cc_track_types;
	}

	@Override
	protected int getRowLayoutResId()
	{
		return R.layout.podcast_list_row_podcast_1586761215_c0300433cc;
	}

	@Override
	protected String getFamilyName()
	{
		return "Podcast_1586761215_c0300433cc";
	}

	@Override
	protected String getPlaylistName()
	{
		return "Podcast_1586761215_c0300433cc/podcast_playlist_12";
	}

	@Override
	protected Class<?> getEpisodeClass()
	{
		return Podcast_1586761215_c0300433cc_Episode.class;
	}

	@Override
	protected Class<?> getPlaylistManagerClass()
	{
		return Podcast_1586761215_c0300433cc_PlaylistManager.class;
	}

	@Override
	protected String getPlaylistManagerPrefix()
	{
		return Podcast_1586761215_c0300433cc_PlaylistManager.actionPrefix();
	}

	@Override
	protected Playlist getSharedPlaylist()
	{
		// Asks the manager class on each call, so every instance of this screen sees the playlist
		// the manager currently holds.
		return Podcast_1586761215_c0300433cc_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected void setSharedPlaylist(Playlist playlist)
	{
		// Stores the playlist with the manager class, so later reads through getSharedPlaylist
		// return it.
		Podcast_1586761215_c0300433cc_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	protected PlaylistStatus getPlaylistManagerStatus()
	{
		return Podcast_1586761215_c0300433cc_PlaylistManager.readStatus(this);
	}

	@Override
	protected boolean isPlaylistManagerExpanding()
	{
		return Podcast_1586761215_c0300433cc_PlaylistManager.isExpanding(this);
	}

	@Override
	protected boolean isPlaylistManagerLoadingOrExpanding()
	{
		// Answers with the manager's own combined check, read with this screen as the Context.
		return Podcast_1586761215_c0300433cc_PlaylistManager.isLoadingOrExpanding(this);
	}

	@Override
	protected boolean isPlaylistManagerSavingOrExpanding()
	{
		return Podcast_1586761215_c0300433cc_PlaylistManager.isSavingOrExpanding(this);
	}

	@Override
	protected Downloader.TrackListener createRemoteInfoListener(AudioItem item)
	{
		// A fresh listener for each request, tied to this screen and the item, so the result lands
		// on the right track.
		return new DownloadTrackListener(this, item);
	}

	@Override
	protected TrackInfoCallback createInfoCallback(AudioItem item)
	{
		return new TrackInfoLoadCallback(this, item);
	}

	@Override
	protected Runnable createInfoFallback(AudioItem item)
	{
		// Like the callback above, each call builds a new runnable that holds this screen and the
		// item.
		return new Podcast_1586761215_c0300433cc_ShowTrackInfoRunnable(this, item);
	}

	@Override
	protected Runnable createInfoFailure()
	{
		return new Podcast_1586761215_c0300433cc_TrackInfoErrorRunnable(this);
	}
}
