package com.belrelia.audiobook;

final class Audioplayer_1585029691_8a7041eddf$17 implements TrackInfoCallback {

	final Audioplayer_1585029691_8a7041eddf this$0;

	Audioplayer_1585029691_8a7041eddf$17(Audioplayer_1585029691_8a7041eddf main, final AudioItem audioItem) {
		this.this$0 = main;
		this.item = audioItem;
	}

	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before properties dialog 2 is shown. When trackInfo is null, the
		// artist, album and genre are blanked so values from an earlier item do not show.
		this.this$0.removeDialog(3);
		this.this$0.clearTrackInfoTask();
		this.this$0.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoGenre = trackInfo.genre;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoGenre = "";
		}
		this.this$0.trackInfoComment = "";
		this.this$0.trackInfoDescription = this.item.uri;
		this.this$0.resetTrackInfoScroll();
		// The flag is set before dialog 2 is shown, after the property fields are filled.
		this.this$0.showingTrackInfo = true;
		this.this$0.clearTrackInfoItem();
		this.this$0.showDialog(2);
	}

}
