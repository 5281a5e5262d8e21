/*
 * Callback that fills the outer activity's track info fields from one AudioItem and its TrackInfo
 * result, then removes dialog 3, clears the lookup task and shows dialog 2.
 */
package com.belrelia.audiobook;

final class Podcast_1586767175_1aa7c4cc60$16 implements TrackInfoCallback {

	final AudioItem item;

	final Podcast_1586767175_1aa7c4cc60 outer;

	Podcast_1586767175_1aa7c4cc60$16(Podcast_1586767175_1aa7c4cc60 activity,
			AudioItem item) {
		outer = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.outer.removeDialog(3);
		this.outer.clearTrackInfoTask();
		this.outer.trackInfoTitle = this.item.title;
		// A null result still opens the dialog, with artist, album and year empty and only the
		// item's title and description filled in.
		if (trackInfo != null) {
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.resetTrackInfoScroll();
		this.outer.showingTrackInfo = true;
		// The looked up item is dropped before dialog 2 is shown, so a saved state does not start
		// the lookup again.
		this.outer.clearTrackInfoItem();
		this.outer.showDialog(2);
	}
}
