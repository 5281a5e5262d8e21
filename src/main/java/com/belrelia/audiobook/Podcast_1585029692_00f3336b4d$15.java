package com.belrelia.audiobook;

final class Podcast_1585029692_00f3336b4d$15 implements Downloader.TrackListener {

	final Podcast_1585029692_00f3336b4d this$0;
	final AudioItem val$a;

	Podcast_1585029692_00f3336b4d$15(Podcast_1585029692_00f3336b4d episodes, AudioItem audioitem) {
		this$0 = episodes;
		val$a = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 result) {
		this$0.showTrackInfo(val$a, result);
	}

	@Override
	public final void onError(String s, int i) {
		// Only error codes -3 and -1 keep the returned text; other codes are ignored.
		switch (i) {
		case -3:
		case -1:
			this$0.lastBadHtml = s;
			break;
		}
	}
}
