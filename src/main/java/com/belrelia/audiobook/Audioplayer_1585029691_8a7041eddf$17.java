/*
 * Fills the activity's track-info fields for one AudioItem and shows dialog 2 after dialog 3 is
 * removed. Artist, album and genre come from the callback result, or are blanked when it is null,
 * while the title and description always come from the item.
 */
package com.belrelia.audiobook;

final class Audioplayer_1585029691_8a7041eddf$17 implements TrackInfoCallback {

	final Audioplayer_1585029691_8a7041eddf activity;

	Audioplayer_1585029691_8a7041eddf$17(Audioplayer_1585029691_8a7041eddf activity, final AudioItem audioItem) {
		this.activity = activity;
		this.item = audioItem;
	}

	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.activity.removeDialog(3);
		this.activity.clearTrackInfoTask();
		this.activity.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoGenre = trackInfo.genre;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoGenre = "";
		}
		this.activity.trackInfoComment = "";
		this.activity.trackInfoDescription = this.item.uri;
		this.activity.resetTrackInfoScroll();
		this.activity.showingTrackInfo = true;
		// Here clearTrackInfoItem runs after the fields are set and just before dialog 2 is shown.
		this.activity.clearTrackInfoItem();
		this.activity.showDialog(2);
	}

}
