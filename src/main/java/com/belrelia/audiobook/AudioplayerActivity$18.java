/*
 * Fallback that closes dialog 3 and opens dialog 2 with only the item's title and URI. Artist,
 * album, genre and comment are blanked, and the pending task and track-info item are cleared
 * before the fields are set.
 */
package com.belrelia.audiobook;

final class AudioplayerActivity$18 implements Runnable {
	final AudioplayerActivity player;
	final AudioItem audioItem;
	AudioplayerActivity$18(AudioplayerActivity player,
			AudioItem audioItem) {
		this.player = player;
		this.audioItem = audioItem;
	}

	@Override
	public final void run()
	{
		this.player.removeDialog(3);
		this.player.clearTrackInfoTask();
		this.player.clearTrackInfoItem();
		this.player.trackInfoTitle = this.audioItem.title;
		this.player.trackInfoArtist = "";
		this.player.trackInfoAlbum = "";
		this.player.trackInfoGenre = "";
		this.player.trackInfoComment = "";
		this.player.trackInfoDescription = this.audioItem.uri;
		this.player.resetTrackInfoScroll();
		this.player.showingTrackInfo = true;
		this.player.showDialog(2);
	}
}
