/*
 * Hands the results of one track-info request to the list screen that made it, together with the
 * track it was made for.
 */
package com.belrelia.audiobook;

final class Podcast_1585029692_00f3336b4d$15 implements Downloader.TrackListener {

	final Podcast_1585029692_00f3336b4d activity;
	final AudioItem item;

	Podcast_1585029692_00f3336b4d$15(Podcast_1585029692_00f3336b4d activity, AudioItem audioItem) {
		this.activity = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only codes -3 and -1 keep the returned page, in the screen's lastBadHtml; any other code
		// is dropped.
		switch (errorCode) {
		case -3:
		case -1:
			activity.lastBadHtml = html;
			break;
		}
	}
}
