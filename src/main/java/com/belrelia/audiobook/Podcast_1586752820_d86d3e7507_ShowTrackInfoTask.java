/*
 * A Runnable that shows the track info dialog built only from the item's title and description: it
 * closes the fetching dialog, clears the pending fetch state, blanks the artist, album, year and
 * shoutcast fields, and opens dialog 2.
 */
package com.belrelia.audiobook;

final class Podcast_1586752820_d86d3e7507_ShowTrackInfoTask implements Runnable {
	final Podcast_1586752820_d86d3e7507 podcast;
	final AudioItem item;

	Podcast_1586752820_d86d3e7507_ShowTrackInfoTask(Podcast_1586752820_d86d3e7507 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		// dialog 3: fetching track info, dialog 2: track info
		podcast.removeDialog(3);
		podcast.clearTrackInfoTask();
		podcast.clearTrackInfoItem();
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.resetTrackInfoScroll();
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
