/*
 * Callback run when track info for one track arrives: it closes dialog 3, clears the owner's
 * pending task, fills the owner's track-info fields and opens dialog 2. Title and description
 * always come from the track. Artist, album and year come from the info, or are empty when it is
 * null, and the shoutcast field is always cleared.
 */
package com.belrelia.audiobook;

final class Podcast_1586752285_ccdc759ec8$16 implements TrackInfoCallback {
	final Podcast_1586752285_ccdc759ec8 owner;
	final AudioItem             track;

	Podcast_1586752285_ccdc759ec8$16(Podcast_1586752285_ccdc759ec8 owner, AudioItem track) {
		this.owner = owner;
		this.track = track;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.clearTrackInfoTask();
		owner.trackInfoTitle       = track.title;
		if(info != null) {
			owner.trackInfoArtist      = info .artist;
			owner.trackInfoAlbum       = info .album;
			owner.trackInfoYear        = info .year;
		} else {
			owner.trackInfoArtist      = "";
			owner.trackInfoAlbum       = "";
			owner.trackInfoYear        = "";
		}
		owner.trackInfoShoutcast   = "";
		owner.trackInfoDescription = track.description;
		
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo     = true;
		owner.clearTrackInfoItem();
		owner.showDialog(2);
	}
}
