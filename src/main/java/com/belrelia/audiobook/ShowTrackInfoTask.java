package com.belrelia.audiobook;

/**
 * Shows track info using only the item's title and description, with every fetched field blanked.
 */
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
		this.activity.clearTrackInfoProgress();
		// Unlike TrackInfoReceiver, the update broadcast is sent before the track fields are
		// filled in.
		this.activity.sendUpdateActivityBroadcast();
		this.activity.trackTitle = this.item.title;
		this.activity.trackArtist = "";
		this.activity.trackAlbum = "";
		this.activity.trackYear = "";
		this.activity.trackShoutcast = "";
		this.activity.trackDescription = this.item.description;
		this.activity.setTrackInfoImage();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
