/*
 * A callback that fills the track info fields from a fetched TrackInfo and then shows dialog 2. A
 * null info leaves artist, album and year blank; the title and description always come from the
 * item, and shoutcast is always blank.
 */
package com.belrelia.audiobook;

final class Podcast_1586752820_d86d3e7507_TrackInfoCallbackImpl implements TrackInfoCallback {
	final Podcast_1586752820_d86d3e7507 podcast;
	final AudioItem item;

	Podcast_1586752820_d86d3e7507_TrackInfoCallbackImpl(Podcast_1586752820_d86d3e7507 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// dialog 3: fetching track info, dialog 2: track info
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
		// The pending item is cleared only after the fields are filled, later than
		// ShowTrackInfoTask does it.
		podcast.clearTrackInfoItem();
		podcast.showDialog(2);
	}
}
