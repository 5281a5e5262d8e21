/*
 * Shows the track info dialog when no details were fetched. It closes dialog 3, clears the pending
 * task and item, and fills title and description from the item with the other fields blank, then
 * opens dialog 2.
 */
package com.belrelia.audiobook;

@SuppressWarnings("deprecation")
final class Podcast_1585029692_00f3336b4d$17 implements Runnable {

	final Podcast_1585029692_00f3336b4d activity;
	final AudioItem item;

	Podcast_1585029692_00f3336b4d$17(Podcast_1585029692_00f3336b4d activity, AudioItem audioItem) {
		this.activity = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.clearTrackInfoTask();
		activity.clearTrackInfoItem();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
