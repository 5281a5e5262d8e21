/*
 * Configures AudioplayerActivity for one screen by returning the resource ids of its title and
 * four track arrays, its family and playlist names, and its playlist manager class. The prefix,
 * the shared playlist and the status queries come from static methods of that manager, and each
 * status query passes this screen to it.
 */
package com.belrelia.audiobook;

/**
 * The audio player screen Audioplayer_1585029691_f6c27358f7: its title, track arrays and playlist manager,
 * on the shared player AudioplayerActivity.
 */
public class Audioplayer_1585029691_f6c27358f7 extends AudioplayerActivity
{
	@Override
	protected int getTitleResId()
	{
		return R.string.Audioplayer_1585029691_f6c27358f7_activity_title;
	}

	@Override
	protected int getTrackFilesResId()
	{
		return R.array.Audioplayer_1585029691_f6c27358f7_track_files;
	}

	@Override
	protected int getTrackTitlesResId()
	{
		return R.array.Audioplayer_1585029691_f6c27358f7_track_titles;
	}

	@Override
	protected int getTrackDescriptionsResId()
	{
		return R.array.Audioplayer_1585029691_f6c27358f7_track_descriptions;
	}

	@Override
	protected int getTrackTypesResId()
	{
		return R.array.Audioplayer_1585029691_f6c27358f7_track_types;
	}

	@Override
	protected String getFamilyName()
	{
		return "Audioplayer_1585029691_f6c27358f7";
	}

	@Override
	protected String getPlaylistName()
	{
		// The family name followed by "/audioplayer_playlist"; as a Playlist id the part before
		// '/' becomes ownerName.
		return "Audioplayer_1585029691_f6c27358f7/audioplayer_playlist";
	}

	@Override
	protected Class<?> getPlaylistManagerClass()
	{
		return Audioplayer_1585029691_f6c27358f7_PlaylistManager.class;
	}

	@Override
	protected String getPlaylistManagerPrefix()
	{
		// The prefix comes from the manager's getActionPrefix.
		return Audioplayer_1585029691_f6c27358f7_PlaylistManager.getActionPrefix();
	}

	@Override
	protected Playlist getSharedPlaylist()
	{
		return Audioplayer_1585029691_f6c27358f7_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected void setSharedPlaylist(Playlist playlist)
	{
		// Setting the playlist replaces the manager's current playlist, which every instance of
		// this screen then reads back.
		Audioplayer_1585029691_f6c27358f7_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	protected PlaylistStatus getPlaylistManagerStatus()
	{
		return Audioplayer_1585029691_f6c27358f7_PlaylistManager.getStatus(this);
	}

	@Override
	protected boolean isPlaylistManagerExpanding()
	{
		return Audioplayer_1585029691_f6c27358f7_PlaylistManager.isExpanding(this);
	}

	@Override
	protected boolean isPlaylistManagerLoadingOrExpanding()
	{
		// The combined hooks here go to the manager's own combined checks, isLoadingOrExpanding
		// and isSavingOrExpanding.
		return Audioplayer_1585029691_f6c27358f7_PlaylistManager.isLoadingOrExpanding(this);
	}

	@Override
	protected boolean isPlaylistManagerSavingOrExpanding()
	{
		return Audioplayer_1585029691_f6c27358f7_PlaylistManager.isSavingOrExpanding(this);
	}
}
