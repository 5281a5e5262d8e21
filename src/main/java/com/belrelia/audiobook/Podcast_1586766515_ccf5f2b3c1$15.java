package com.belrelia.audiobook;

final class Podcast_1586766515_ccf5f2b3c1$15 implements Downloader.DownloadListener {
	
	final Podcast_1586766515_ccf5f2b3c1 podcast;
	final AudioItem item;
	Podcast_1586766515_ccf5f2b3c1$15(Podcast_1586766515_ccf5f2b3c1 podcast2, AudioItem item2) {
		podcast = podcast2;
		item = item2;
	}

	@Override
	public final void onComplete(TrackInfo2 trackInfo) {
		Podcast_1586766515_ccf5f2b3c1.access$2700(podcast, item, trackInfo);
	}

	@Override
	public final void onStatus(String html, int status) {
		// Only status codes -3 and -1 store the HTML; other codes are ignored.
		if (status == -3 || status == -1) {
			podcast.lastBadHtml = html;
		}
	}

}
