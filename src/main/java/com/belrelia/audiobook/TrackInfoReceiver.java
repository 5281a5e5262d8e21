package com.belrelia.audiobook;

/**
 * Fills the activity's track fields from the fetched info and opens the track info dialog.
 */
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
		this.activity.clearTrackInfoProgress();
		this.activity.trackTitle = this.item.title;
		// A null result still shows the dialog, with title and description from the item and blank
		// artist, album and year.
		if (info != null) {
			this.activity.trackArtist = info.artist;
			this.activity.trackAlbum = info.album;
			this.activity.trackYear = info.year;
		}
		else {
			this.activity.trackArtist = "";
			this.activity.trackAlbum = "";
			this.activity.trackYear = "";
		}
		this.activity.trackShoutcast = "";
		this.activity.trackDescription = this.item.description;
		this.activity.setTrackInfoImage();
		this.activity.showingTrackInfo = true;
		this.activity.sendUpdateActivityBroadcast();
		this.activity.showDialog(2);
	}
}
