package com.belrelia.audiobook;

/**
 * Receives track data for one item; a -3 or -1 error code records the page in lastBadHtml, and
 * other codes are ignored.
 */
final class Podcast_1586752820_d86d3e7507_TrackListenerImpl implements Downloader.TrackListener {
	final Podcast_1586752820_d86d3e7507 podcast;
	final AudioItem item;

	Podcast_1586752820_d86d3e7507_TrackListenerImpl(Podcast_1586752820_d86d3e7507 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        podcast.showTrackInfo(item, trackInfo);
    }
    @Override
    public final void onError(String html, int errorCode) {
        if (errorCode == -3
                || errorCode == -1) {
            podcast.lastBadHtml = html;
        }
    }
}
