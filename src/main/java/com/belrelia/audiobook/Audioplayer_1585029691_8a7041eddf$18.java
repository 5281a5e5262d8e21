package com.belrelia.audiobook;

final class Audioplayer_1585029691_8a7041eddf$18 implements java.lang.Runnable {

	final Audioplayer_1585029691_8a7041eddf activity;

	Audioplayer_1585029691_8a7041eddf$18(Audioplayer_1585029691_8a7041eddf activity, final AudioItem audioItem) {
		this.activity = activity;
		this.item = audioItem;
	}

	final AudioItem item;

	@Override
	public final void run() {
		// Fills dialog 2 with only the item's title and path and blanks the rest. Here clearTrackInfoItem
		// runs before the fields are set, unlike in the TrackInfoCallback version.
		this.activity.removeDialog(3);
		this.activity.clearTrackInfoTask();
		this.activity.clearTrackInfoItem();
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoGenre = "";
		this.activity.trackInfoComment = "";
		this.activity.trackInfoDescription = this.item.uri;
		this.activity.resetTrackInfoScroll();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}

}
