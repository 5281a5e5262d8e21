/*
 * Passes one audio item's downloader callbacks to the outer screen: track info goes to
 * showTrackInfo with that item, and some errors keep their message.
 */
package com.belrelia.audiobook;

final class Podcast_1586765444_03fc21b2ac$15 implements Downloader.TrackListener {
	final Podcast_1586765444_03fc21b2ac outer;
	final AudioItem item;

	Podcast_1586765444_03fc21b2ac$15(Podcast_1586765444_03fc21b2ac outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		this.outer.showTrackInfo(this.item, trackInfo);
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 store the message in lastBadHtml; any other error code is ignored.
		if ((code == -3) || (code == -1)) {
			this.outer.lastBadHtml = message;
		}
	}
}
