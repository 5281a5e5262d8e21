/*
 * Runs when track info for an audio item arrives. It closes dialog 3 and copies the item's title
 * and description, plus the returned artist, album and year, into the activity's fields. Then it
 * opens dialog 2.
 */
package com.belrelia.audiobook;

@SuppressWarnings("deprecation")
final class Podcast_1585029692_00f3336b4d$16 implements TrackInfoCallback {

	final Podcast_1585029692_00f3336b4d activity;
	final AudioItem item;

	Podcast_1585029692_00f3336b4d$16(Podcast_1585029692_00f3336b4d activity, AudioItem audioItem) {
		this.activity = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.clearTrackInfoTask();
		activity.trackInfoTitle = item.title;
		// A null result still opens the info dialog, with artist, album and year left empty.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.clearTrackInfoItem();
		activity.showDialog(2);
	}
}
