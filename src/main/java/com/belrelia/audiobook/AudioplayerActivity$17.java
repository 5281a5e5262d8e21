package com.belrelia.audiobook;

/**
 * Fills the activity's info fields for one audio item and shows dialog 2 in place of dialog 3.
 */
final class AudioplayerActivity$17  implements TrackInfoCallback {
	final AudioplayerActivity player;
	final AudioItem audioItem;
	AudioplayerActivity$17(AudioplayerActivity player,
			AudioItem audioItem2) {
		this.player = player;
		this.audioItem = audioItem2;
	}

	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo)
	{
		this.player.removeDialog(3);
		AudioplayerActivity.access$5300(player);
		this.player.infoTitle = this.audioItem.title;
		// With no track info the fields are set to empty strings instead of null, so the dialog
		// never shows stale values from an earlier item.
		if (paramTrackInfo != null)
		{
			this.player.infoArtist = paramTrackInfo.artist;
			this.player.infoAlbum = paramTrackInfo.album;
			this.player.infoGenre = paramTrackInfo.genre;
		}
		else
		{
			this.player.infoArtist = "";
			this.player.infoAlbum = "";
			this.player.infoGenre = "";
		}
		this.player.infoComment = "";
		this.player.infoLocation = this.audioItem.location;
		AudioplayerActivity.access$5100(player);
		// The flag is set only after every field is filled, so the dialog reads complete data.
		this.player.infoAvailable = true;
		AudioplayerActivity.access$5500(player);
		this.player.showDialog(2);
	}

}
