package com.belrelia.audiobook;

final class Podcast_1586752820_d86d3e7507_ShowTrackInfoTask implements Runnable {
	final Podcast_1586752820_d86d3e7507 podcast;
	final AudioItem item;

	Podcast_1586752820_d86d3e7507_ShowTrackInfoTask(Podcast_1586752820_d86d3e7507 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		// dialog 3: fetching track info, dialog 2: track info
		podcast.removeDialog(3);
		Podcast_1586752820_d86d3e7507.access$4700(podcast);
		Podcast_1586752820_d86d3e7507.access$4900(podcast);
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		Podcast_1586752820_d86d3e7507.access$4500(podcast);
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
