/*
 * Listener tied to one activity and one audio item: it passes track info to the activity's
 * showTrackInfo, and on an error with status -3 or -1 keeps the HTML in lastBadHtml, ignoring
 * other errors.
 */
package com.belrelia.audiobook;

final class Podcast_1586766515_ccf5f2b3c1$15 implements Downloader.TrackListener {
	
	final Podcast_1586766515_ccf5f2b3c1 podcast;
	final AudioItem item;
	Podcast_1586766515_ccf5f2b3c1$15(Podcast_1586766515_ccf5f2b3c1 activity, AudioItem audioItem) {
		podcast = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		podcast.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String html, int status) {
		if (status == -3 || status == -1) {
			podcast.lastBadHtml = html;
		}
	}

}
