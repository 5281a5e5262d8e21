package com.belrelia.audiobook;

final class PodcastEpisodes$15 implements Downloader.DownloadListener {

	final PodcastEpisodes this$0;
	final AudioItem val$a;

	PodcastEpisodes$15(PodcastEpisodes episodes, AudioItem audioitem) {
		this$0 = episodes;
		val$a = audioitem;
	}

	@Override
	public final void onDownloadComplete(DownloadResult result) {
		PodcastEpisodes.access$2700(this$0, val$a, result);
	}

	@Override
	public final void onDownloadError(String s, int i) {
		// Only error codes -3 and -1 keep the returned text; other codes are ignored.
		switch (i) {
		case -3:
		case -1:
			this$0.lastBadHtml = s;
			break;
		}
	}
}
