/*
 * Forwards a downloader's track-info results for one track to the owning screen. Any result, even
 * a null one, goes to showTrackInfo, and a null result also stores the track's uri in lastBadHtml.
 * Error codes -3 and -1 keep the returned html in lastBadHtml, and other codes are ignored.
 */
package com.belrelia.audiobook;

final class Podcast_1586752285_ccdc759ec8$15 implements Downloader.TrackListener {
	final Podcast_1586752285_ccdc759ec8 owner;
	final AudioItem             track;

	Podcast_1586752285_ccdc759ec8$15(Podcast_1586752285_ccdc759ec8 owner, AudioItem track) {
		this.owner = owner;
		this.track = track;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		if (trackInfo == null) owner.lastBadHtml = track.uri;
		owner.showTrackInfo(track, trackInfo);
	}

	@Override
	public final void onError    (String html, int errorCode) {
		if(errorCode == -3) {
			// Save errant html for examination
			owner.lastBadHtml = html;
		} else if(errorCode == -1) {
			// Save errant html for examination
			owner.lastBadHtml = html;
		}
	}
}
