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

		player.currentTitle = item.title;
		// A null info blanks the track fields instead of keeping the previous track's values.
		if (null != info) {
			player.trackName = info.name;
			player.trackArtist = info.artist;
			player.trackAlbum = info.album;
		}
		else {
			player.trackName = "";
			player.trackArtist = "";
			player.trackAlbum = "";
		}

		player.trackDetails = "";
		player.currentUrl = item.url;
		
		player.resetTrackInfoScroll();
		
		// Set only after every track field and the URL have been filled in, and before the
		// follow-up call.
		player.trackInfoLoaded = true;
		player.clearTrackInfoItem();
		
		player.showDialog(2);
	}
}
