/*
 * Callback that copies a TrackInfo result into the activity's track info fields and opens dialog
 * 2, after closing dialog 3 and clearing the pending task. Title and description always come from
 * the item.
 */
package com.belrelia.audiobook;

final class TrackInfoReceiver implements TrackInfoCallback {
	
	final Podcast_1586766026_462b5fa9b0 activity;

	final AudioItem item;
	
	TrackInfoReceiver(final Podcast_1586766026_462b5fa9b0 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		this.activity.removeDialog(3);
		this.activity.clearTrackInfoTask();
		this.activity.trackInfoTitle = this.item.title;
		// A null info still opens the dialog, with artist, album and year blanked.
		if (info != null) {
			this.activity.trackInfoArtist = info.artist;
			this.activity.trackInfoAlbum = info.album;
			this.activity.trackInfoYear = info.year;
		}
		else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.resetTrackInfoScroll();
		this.activity.showingTrackInfo = true;
		// The item is cleared only after its title and description have been copied.
		this.activity.clearTrackInfoItem();
		this.activity.showDialog(2);
	}
}
