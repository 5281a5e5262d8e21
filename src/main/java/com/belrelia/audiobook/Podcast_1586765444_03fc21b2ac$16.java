package com.belrelia.audiobook;

/**
 * Fills the track info fields from the lookup result and opens dialog 2 after dialog 3 is removed.
 */
final class Podcast_1586765444_03fc21b2ac$16 implements TrackInfoCallback {
	final Podcast_1586765444_03fc21b2ac outer;
	final AudioItem item;

	Podcast_1586765444_03fc21b2ac$16(Podcast_1586765444_03fc21b2ac outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo trackInfo) {
		this.outer.removeDialog(3);
		Podcast_1586765444_03fc21b2ac.clearTrackInfo(this.outer);
		this.outer.infoTitle = this.item.title;
		// A null result still opens the dialog, showing only the title and path with empty fields.
		if (trackInfo != null) {
			this.outer.infoArtist = trackInfo.artist;
			this.outer.infoAlbum = trackInfo.album;
			this.outer.infoYear = trackInfo.year;
		} else {
			this.outer.infoArtist = "";
			this.outer.infoAlbum = "";
			this.outer.infoYear = "";
		}
		this.outer.infoComment = "";
		this.outer.infoPath = this.item.path;
		Podcast_1586765444_03fc21b2ac.access$4500(this.outer);
		this.outer.showingTrackInfo = true;
		Podcast_1586765444_03fc21b2ac.access$4900(this.outer);
		this.outer.showDialog(2);
	}
}
