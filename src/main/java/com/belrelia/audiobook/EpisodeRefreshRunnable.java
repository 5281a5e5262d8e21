package com.belrelia.audiobook;

@SuppressWarnings("deprecation")
final class PodcastEpisodes$17 implements Runnable {

	final PodcastEpisodes this$0;
	final AudioItem val$a;

	PodcastEpisodes$17(PodcastEpisodes episodes, AudioItem audioitem) {
		this$0 = episodes;
		val$a = audioitem;
	}

	/**
	 * Shows the info dialog with only the title and description when no track details are fetched.
	 */
	@Override
	public final void run() {
		this$0.removeDialog(3);
		PodcastEpisodes.access$4700(this$0);
		PodcastEpisodes.access$4900(this$0);
		this$0.trackInfoTitle = val$a.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		PodcastEpisodes.access$4500(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
