/*
 * Handles a finished track-info lookup by closing dialog 3 and clearing the pending task. It then
 * fills the player's track-info fields from the captured item and the result, and opens dialog 2
 * to show them.
 */
package com.belrelia.audiobook;

final class AudioplayerActivity$17  implements TrackInfoCallback {
	final AudioplayerActivity player;
	final AudioItem audioItem;
	AudioplayerActivity$17(AudioplayerActivity player,
			AudioItem audioItem) {
		this.player = player;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.player.removeDialog(3);
		this.player.clearTrackInfoTask();
		this.player.trackInfoTitle = this.audioItem.title;
		// A null result leaves artist, album and genre as empty strings rather than null; title
		// and description always come from the audio item.
		if (trackInfo != null)
		{
			this.player.trackInfoArtist = trackInfo.artist;
			this.player.trackInfoAlbum = trackInfo.album;
			this.player.trackInfoGenre = trackInfo.genre;
		}
		else
		{
			this.player.trackInfoArtist = "";
			this.player.trackInfoAlbum = "";
			this.player.trackInfoGenre = "";
		}
		this.player.trackInfoComment = "";
		this.player.trackInfoDescription = this.audioItem.uri;
		this.player.resetTrackInfoScroll();
		this.player.showingTrackInfo = true;
		this.player.clearTrackInfoItem();
		this.player.showDialog(2);
	}

}
