/*
 * Fills the player's track info fields for one AudioItem from a TrackInfo result, then swaps
 * dialog 3 for dialog 2. A null result blanks genre, artist and album; the item's title and uri
 * are always used.
 */
package com.belrelia.audiobook;

final class Audioplayer_1585029691_451ef9b0ef$17 implements TrackInfoCallback {
	final Audioplayer_1585029691_451ef9b0ef player;
	final AudioItem item;

	Audioplayer_1585029691_451ef9b0ef$17
	(
			Audioplayer_1585029691_451ef9b0ef context, AudioItem item
	)
	{
		this.player = context; this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		player.removeDialog(3);
		player.clearTrackInfoTask();

		player.trackInfoTitle = item.title;
		if (null != info) {
			player.trackInfoGenre = info.genre;
			player.trackInfoArtist = info.artist;
			player.trackInfoAlbum = info.album;
		}
		else {
			player.trackInfoGenre = "";
			player.trackInfoArtist = "";
			player.trackInfoAlbum = "";
		}

		player.trackInfoComment = "";
		player.trackInfoDescription = item.uri;
		
		player.resetTrackInfoScroll();
		
		player.showingTrackInfo = true;
		// Runs after the fields are filled, unlike the runnable path, which clears first.
		player.clearTrackInfoItem();
		
		player.showDialog(2);
	}
}
