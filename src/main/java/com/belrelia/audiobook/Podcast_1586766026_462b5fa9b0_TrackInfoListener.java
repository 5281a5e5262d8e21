/*
 * Passes downloader track callbacks to the activity: track info goes to showTrackInfo with the
 * item this listener was built for, and errors only record their text.
 */
package com.belrelia.audiobook;

final class Podcast_1586766026_462b5fa9b0_TrackInfoListener implements Downloader.TrackListener {
	
	final Podcast_1586766026_462b5fa9b0 activity;

	final AudioItem item;
	
	Podcast_1586766026_462b5fa9b0_TrackInfoListener(final Podcast_1586766026_462b5fa9b0 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo2 info) {
		this.activity.showTrackInfo(this.item, info);
	}

	@Override
	public final void onError(final String bad, final int code) {
        // Only codes -3 and -1 store the text in lastBadHtml; any other code is dropped with no
        // effect.
        if (code == -3 || code == -1) {
            activity.lastBadHtml = bad;
        }
	}
}
