/*
 * Runnable that shows dialog 2 for one item with only its title and uri filled in, after removing
 * dialog 3 and clearing the pending task.
 */
package com.belrelia.audiobook;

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
		this.outer.clearTrackInfoTask();
		// The item is cleared before the fields are set, and every metadata field is blanked.
		this.outer.clearTrackInfoItem();
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.uri;
		this.outer.resetTrackInfoScroll();
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
