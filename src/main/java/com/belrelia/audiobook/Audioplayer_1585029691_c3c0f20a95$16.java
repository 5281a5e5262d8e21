/*
 * Relays downloader callbacks for one audio item to the activity, passing received track info to
 * showTrackInfo together with that item.
 */
package com.belrelia.audiobook;

final class Audioplayer_1585029691_c3c0f20a95$16 implements Downloader.TrackListener {
	Audioplayer_1585029691_c3c0f20a95$16(Audioplayer_1585029691_c3c0f20a95 activity, AudioItem item) { this.activity = activity; this.item = item; }
	final Audioplayer_1585029691_c3c0f20a95 activity;
	final AudioItem item;
	
	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		this.activity.showTrackInfo(this.item, trackInfo);
	}
	
	@Override
	public final void onError(String msg, int errCode) {
		switch (errCode) {
			// Only error codes -1 and -3 keep the message in lastBadHtml; any other code is
			// ignored.
			case -1:
			case -3: {
				this.activity.lastBadHtml = msg;
			}
		}
	}
}
