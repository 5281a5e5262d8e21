/*
 * Runnable that opens the track-info dialog for one track without fetched info. It closes dialog
 * 3, clears the pending task and item, and sets title and description from the track. It blanks
 * artist, album, year and shoutcast, then opens dialog 2.
 */
package com.belrelia.audiobook;

final class Podcast_1586752285_ccdc759ec8$17 implements Runnable {
	final Podcast_1586752285_ccdc759ec8 owner;
	final AudioItem             track;

	Podcast_1586752285_ccdc759ec8$17(Podcast_1586752285_ccdc759ec8 owner, AudioItem track) {
		this.owner = owner;
		this.track = track;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfoTask();
		owner.clearTrackInfoItem();
		owner.trackInfoTitle       = track.title;
		owner.trackInfoArtist      = "";
		owner.trackInfoAlbum       = "";
		owner.trackInfoYear        = "";
		owner.trackInfoShoutcast   = "";
		owner.trackInfoDescription = track.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo     = true;
		owner.showDialog(2);
	}
}
