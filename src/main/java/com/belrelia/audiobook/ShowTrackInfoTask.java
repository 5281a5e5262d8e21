/*
 * Shows dialog 2 with only the item's own title and description after closing dialog 3 and
 * clearing the pending task. Artist, album, year and shoutcast are blanked, since no track data
 * exists on this path.
 */
package com.belrelia.audiobook;

final class ShowTrackInfoTask implements Runnable {

	final Podcast_1586766026_462b5fa9b0 activity;

	final AudioItem item;
	
	ShowTrackInfoTask(final Podcast_1586766026_462b5fa9b0 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.clearTrackInfoTask();
		// Unlike TrackInfoReceiver, the item is cleared before the track fields are filled in.
		this.activity.clearTrackInfoItem();
		this.activity.trackInfoTitle = this.item.title;
		// Empty strings rather than null, so no value from an earlier track survives in these
		// fields.
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.resetTrackInfoScroll();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
