/*
 * Callback for one item: it removes dialog 3 and clears the pending task, fills the activity's
 * track-info fields from the item and the result (empty strings when the result is null), resets
 * the scroll, marks the info as showing, clears the stored item, then shows dialog 2.
 */
package com.belrelia.audiobook;

final class Podcast_1586766515_ccf5f2b3c1$16 implements TrackInfoCallback {
	
	final Podcast_1586766515_ccf5f2b3c1 podcast;
	final AudioItem item;
	Podcast_1586766515_ccf5f2b3c1$16(Podcast_1586766515_ccf5f2b3c1 activity, AudioItem audioItem) {
		podcast = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		podcast.removeDialog(3);
		podcast.clearTrackInfoTask();
		podcast.trackInfoTitle = item.title;
		if (info != null) {
			podcast.trackInfoArtist = info.artist;
			podcast.trackInfoAlbum = info.album;
			podcast.trackInfoYear = info.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.resetTrackInfoScroll();
		podcast.showingTrackInfo = true;
		podcast.clearTrackInfoItem();
		podcast.showDialog(2);
	}

}
