/*
 * Adapts a Downloader.TrackListener callback to the activity for one captured AudioItem: track
 * info is handed to the activity's showTrackInfo, and errors only update lastBadHtml.
 */
package com.belrelia.audiobook;

final class Audioplayer_1585029691_8a7041eddf$16 implements Downloader.TrackListener {

	final Audioplayer_1585029691_8a7041eddf activity;

	Audioplayer_1585029691_8a7041eddf$16(Audioplayer_1585029691_8a7041eddf activity, final AudioItem audioItem) {
		this.activity = activity;
		this.item = audioItem;
	}

	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		this.activity.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String statusText, int errorCode) {
        // Only error codes -3 and -1 store the status text; every other code is ignored.
        if (errorCode == -3 || errorCode == -1) {
		    this.activity.lastBadHtml = statusText;
		}
	}

}
