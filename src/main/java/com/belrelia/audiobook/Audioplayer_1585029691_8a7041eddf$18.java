package com.belrelia.audiobook;

final class Audioplayer_1585029691_8a7041eddf$18 implements java.lang.Runnable {

	final Audioplayer_1585029691_8a7041eddf this$0;

	Audioplayer_1585029691_8a7041eddf$18(Audioplayer_1585029691_8a7041eddf main, final AudioItem audioItem) {
		this.this$0 = main;
		this.item = audioItem;
	}

	final AudioItem item;

	@Override
	public final void run() {
		// Fills dialog 2 with only the item's title and path and blanks the rest. Here clearTrackInfoItem
		// runs before the fields are set, unlike in the TrackInfoCallback version.
		this.this$0.removeDialog(3);
		this.this$0.clearTrackInfoTask();
		this.this$0.clearTrackInfoItem();
		this.this$0.trackInfoTitle = this.item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoGenre = "";
		this.this$0.trackInfoComment = "";
		this.this$0.trackInfoDescription = this.item.uri;
		this.this$0.resetTrackInfoScroll();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}

}
