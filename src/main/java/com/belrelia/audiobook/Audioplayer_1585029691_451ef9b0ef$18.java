package com.belrelia.audiobook;

final class Audioplayer_1585029691_451ef9b0ef$18 implements Runnable {
	final Audioplayer_1585029691_451ef9b0ef player;
	final AudioItem item;

	Audioplayer_1585029691_451ef9b0ef$18
	(
			Audioplayer_1585029691_451ef9b0ef context, AudioItem item
	)
	{
		this.player = context; this.item = item;
	}

	@Override
	public final void run() {
		// Same outcome as a result with no info: the fields are blanked. Unlike the callback path,
		// clearTrackInfoItem runs here before the fields are set.
		player.removeDialog(3);
		player.clearTrackInfoTask();
		player.clearTrackInfoItem();
		
		player.trackInfoTitle = item.title;
		player.trackInfoGenre = "";
		player.trackInfoArtist = "";
		player.trackInfoAlbum = "";

		player.trackInfoComment = "";
		player.trackInfoDescription = item.uri;
		
		player.resetTrackInfoScroll();
		
		player.showingTrackInfo = true;
		player.showDialog(2);
	}
}
