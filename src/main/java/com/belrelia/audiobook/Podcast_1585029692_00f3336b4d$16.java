package com.belrelia.audiobook;

@SuppressWarnings("deprecation")
final class Podcast_1585029692_00f3336b4d$16 implements TrackInfoCallback {

	final Podcast_1585029692_00f3336b4d this$0;
	final AudioItem val$a;

	Podcast_1585029692_00f3336b4d$16(Podcast_1585029692_00f3336b4d episodes, AudioItem audioitem) {
		this$0 = episodes;
		val$a = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		this$0.clearTrackInfoTask();
		this$0.trackInfoTitle = val$a.title;
		if (trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		this$0.resetTrackInfoScroll();
		this$0.showingTrackInfo = true;
		this$0.clearTrackInfoItem();
		// The progress dialog 3 is removed first so it does not stay over the info dialog 2.
		this$0.showDialog(2);
	}
}
