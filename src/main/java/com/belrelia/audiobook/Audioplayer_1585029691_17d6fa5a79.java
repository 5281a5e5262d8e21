/*
 * Ties the shared player AudioplayerActivity to one playlist. The overrides give its title and
 * track-array resources, its family and playlist names, and the manager class that holds the
 * playlist and reports status. Its own four track-info callbacks take the place of
 * AudioplayerActivity's $16-$19 whenever the base screen asks for them.
 */
package com.belrelia.audiobook;

/**
 * The audio player screen Audioplayer_1585029691_17d6fa5a79: its title, track arrays and playlist manager, and its own
 * track-info callbacks $16-$19,
 * on the shared player AudioplayerActivity.
 */
public class Audioplayer_1585029691_17d6fa5a79 extends AudioplayerActivity
{
	@Override
	protected int getTitleResId()
	{
		return R.string.Audioplayer_1585029691_17d6fa5a79_activity_title;
	}

	@Override
	protected int getTrackFilesResId()
	{
		return R.array.Audioplayer_1585029691_17d6fa5a79_track_files;
	}

	@Override
	protected int getTrackTitlesResId()
	{
		return R.array.Audioplayer_1585029691_17d6fa5a79_track_titles;
	}

	@Override
	protected int getTrackDescriptionsResId()
	{
		return R.array.Audioplayer_1585029691_17d6fa5a79_track_descriptions;
	}

	@Override
	protected int getTrackTypesResId()
	{
		return R.array.Audioplayer_1585029691_17d6fa5a79_track_types;
	}

	@Override
	protected String getFamilyName()
	{
		// This literal matches the class's simple name and prefixes the playlist name below.
		return "Audioplayer_1585029691_17d6fa5a79";
	}

	@Override
	protected String getPlaylistName()
	{
		// The family name followed by "/audioplayer_playlist"; a rename must change both literals
		// together.
		return "Audioplayer_1585029691_17d6fa5a79/audioplayer_playlist";
	}

	@Override
	protected Class<?> getPlaylistManagerClass()
	{
		return Audioplayer_1585029691_17d6fa5a79_PlaylistManager.class;
	}

	@Override
	protected String getPlaylistManagerPrefix()
	{
		return Audioplayer_1585029691_17d6fa5a79_PlaylistManager.getPrefix();
	}

	@Override
	protected Playlist getSharedPlaylist()
	{
		// The manager holds one static playlist, so every instance of this screen shares it; the
		// setter below swaps it.
		return Audioplayer_1585029691_17d6fa5a79_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected void setSharedPlaylist(Playlist playlist)
	{
		Audioplayer_1585029691_17d6fa5a79_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	protected PlaylistStatus getPlaylistManagerStatus()
	{
		// The manager's readStatus is given this screen, like the three busy checks below.
		return Audioplayer_1585029691_17d6fa5a79_PlaylistManager.readStatus(this);
	}

	@Override
	protected boolean isPlaylistManagerExpanding()
	{
		return Audioplayer_1585029691_17d6fa5a79_PlaylistManager.isExpanding(this);
	}

	@Override
	protected boolean isPlaylistManagerLoadingOrExpanding()
	{
		return Audioplayer_1585029691_17d6fa5a79_PlaylistManager.isLoadingOrExpanding(this);
	}

	@Override
	protected boolean isPlaylistManagerSavingOrExpanding()
	{
		return Audioplayer_1585029691_17d6fa5a79_PlaylistManager.isSavingOrExpanding(this);
	}

	@Override
	protected Downloader.TrackListener createRemoteInfoListener(AudioItem item)
	{
		// A new listener is built on every call for the given item and tied to this screen,
		// replacing AudioplayerActivity's $16.
		return new Audioplayer_1585029691_17d6fa5a79$16(this, item);
	}

	@Override
	protected TrackInfoCallback createInfoCallback(AudioItem item)
	{
		return new Audioplayer_1585029691_17d6fa5a79$17(this, item);
	}

	@Override
	protected Runnable createInfoFallback(AudioItem item)
	{
		return new Audioplayer_1585029691_17d6fa5a79$18(this, item);
	}

	@Override
	protected Runnable createInfoFailure()
	{
		// The failure callback is built with the screen only; unlike the three callbacks above it
		// gets no item.
		return new Audioplayer_1585029691_17d6fa5a79$19(this);
	}
}
