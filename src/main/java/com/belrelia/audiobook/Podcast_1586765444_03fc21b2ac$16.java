/*
 * Fills the outer screen's track-info fields for one item from a TrackInfo callback, then removes
 * dialog 3, clears the pending task and shows dialog 2.
 */
package com.belrelia.audiobook;

final class Podcast_1586765444_03fc21b2ac$16 implements TrackInfoCallback {
	final Podcast_1586765444_03fc21b2ac outer;
	final AudioItem item;

	Podcast_1586765444_03fc21b2ac$16(Podcast_1586765444_03fc21b2ac outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.outer.removeDialog(3);
		this.outer.clearTrackInfoTask();
		this.outer.trackInfoTitle = this.item.title;
		// A null trackInfo still shows the dialog, with artist, album and year set to empty
		// strings; the title and description always come from the item, the description being its
		// uri.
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
		this.outer.trackInfoDescription = this.item.uri;
		this.outer.resetTrackInfoScroll();
		this.outer.showingTrackInfo = true;
		this.outer.clearTrackInfoItem();
		this.outer.showDialog(2);
	}
}
