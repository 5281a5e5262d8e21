/*
 * Passes a downloader's track result, paired with the AudioItem it was created for, to
 * outer.prepareTrackInfo, and keeps error text only for the codes checked below.
 */
package com.belrelia.audiobook;

final class PrepareTrackInfoListener implements Downloader.TrackListener {
	final Podcast_1586142621_f7e33c3b21 outer;
	final AudioItem item;
	
	PrepareTrackInfoListener(Podcast_1586142621_f7e33c3b21 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo2 info) {
		outer.prepareTrackInfo(item, info);
	}

	@Override
	public final void onError(final String html, final int errorCode) {
		// only these two error codes keep the returned text
		if ((errorCode == -3) || 
			(errorCode == -1)) {
			// Other codes leave lastBadHtml holding its previous value.
			outer.lastBadHtml = html;
		}
	}
}
