/*
 * Runnable that removes dialog 3, clears the lookup task and item, fills the track info fields
 * with only the AudioItem's title and description, leaving artist, album, year and the shoutcast
 * field empty, and shows dialog 2.
 */
package com.belrelia.audiobook;

final class Podcast_1586767175_1aa7c4cc60$17 implements Runnable {

	final AudioItem item;

	final Podcast_1586767175_1aa7c4cc60 outer;

	Podcast_1586767175_1aa7c4cc60$17(Podcast_1586767175_1aa7c4cc60 activity,
			AudioItem item) {
		outer = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		this.outer.clearTrackInfoTask();
		this.outer.clearTrackInfoItem();
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.resetTrackInfoScroll();
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
