/*
 * Shows dialog 2 with only the item's title and description, every other track-info field empty,
 * after removing dialog 3 and clearing the pending task and stored item.
 */
package com.belrelia.audiobook;

final class Podcast_1586766515_ccf5f2b3c1$17 implements Runnable {
	
	final Podcast_1586766515_ccf5f2b3c1 podcast;
	final AudioItem item;

	Podcast_1586766515_ccf5f2b3c1$17(Podcast_1586766515_ccf5f2b3c1 activity, AudioItem audioItem) {
		podcast = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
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
