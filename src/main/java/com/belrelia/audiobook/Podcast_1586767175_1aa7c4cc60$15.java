/*
 * Listener for one AudioItem's lookup on behalf of the outer activity: track info goes to
 * showTrackInfo with the item, and only for error codes -3 and -1 is the returned html kept in
 * lastBadHtml.
 */
package com.belrelia.audiobook;

final class Podcast_1586767175_1aa7c4cc60$15 implements Downloader.TrackListener {

	final AudioItem item;

	final Podcast_1586767175_1aa7c4cc60 outer;

	Podcast_1586767175_1aa7c4cc60$15(Podcast_1586767175_1aa7c4cc60 activity,
			AudioItem item) {
		outer = activity;
		this.item = item;
	}

	@Override
	public final void onError(String html,
			int errorCode) {
		if ((errorCode != -3) && (errorCode != -1))
			return;
		this.outer.lastBadHtml = html;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		this.outer.showTrackInfo(this.item, trackInfo);
	}
}
