package com.belrelia.audiobook;

@SuppressWarnings("deprecation")
final class Podcast_1585029692_00f3336b4d$17 implements Runnable {

	final Podcast_1585029692_00f3336b4d this$0;
	final AudioItem val$a;

	Podcast_1585029692_00f3336b4d$17(Podcast_1585029692_00f3336b4d episodes, AudioItem audioitem) {
		this$0 = episodes;
		val$a = audioitem;
	}

	/**
	 * Shows the info dialog with only the title and description when no track details are fetched.
	 */
	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.clearTrackInfoTask();
		this$0.clearTrackInfoItem();
		this$0.trackInfoTitle = val$a.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		this$0.resetTrackInfoScroll();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
