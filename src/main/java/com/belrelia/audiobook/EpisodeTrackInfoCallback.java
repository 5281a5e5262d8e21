package com.belrelia.audiobook;

@SuppressWarnings("deprecation")
final class PodcastEpisodes$16 implements TrackInfoCallback {

	final PodcastEpisodes this$0;
	final AudioItem val$a;

	PodcastEpisodes$16(PodcastEpisodes episodes, AudioItem audioitem) {
		this$0 = episodes;
		val$a = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		PodcastEpisodes.access$4700(this$0);
		this$0.trackInfoTitle = val$a.title;
		if (trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		PodcastEpisodes.access$4500(this$0);
		this$0.showingTrackInfo = true;
		PodcastEpisodes.access$4900(this$0);
		// The progress dialog 3 is removed first so it does not stay over the info dialog 2.
		this$0.showDialog(2);
	}
}
