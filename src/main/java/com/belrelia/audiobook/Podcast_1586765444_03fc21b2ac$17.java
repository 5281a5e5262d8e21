package com.belrelia.audiobook;

/**
 * Fallback that opens the info dialog with just the item's title and path, with no metadata.
 */
final class Podcast_1586765444_03fc21b2ac$17 implements Runnable {
	final Podcast_1586765444_03fc21b2ac outer;
	final AudioItem item;

	Podcast_1586765444_03fc21b2ac$17(Podcast_1586765444_03fc21b2ac outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Podcast_1586765444_03fc21b2ac.clearTrackInfo(this.outer);
		Podcast_1586765444_03fc21b2ac.access$4900(this.outer);
		this.outer.infoTitle = this.item.title;
		this.outer.infoArtist = "";
		this.outer.infoAlbum = "";
		this.outer.infoYear = "";
		this.outer.infoComment = "";
		this.outer.infoPath = this.item.path;
		Podcast_1586765444_03fc21b2ac.access$4500(this.outer);
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
