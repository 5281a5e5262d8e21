package com.belrelia.audiobook;

/**
 * Fills the track-info fields from loaded metadata and swaps dialog 3 for dialog 2.
 */
final class Podcast_1586710093_b7940a45a6$16 implements TrackInfoCallback
{
	final Podcast_1586710093_b7940a45a6 podcast;
	final AudioItem item;
	
	Podcast_1586710093_b7940a45a6$16(final Podcast_1586710093_b7940a45a6 podcast, final AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		podcast.removeDialog(3);
		podcast.clearTrackInfoTask();
		
		podcast.trackTitle = item.title;
		
		// Null metadata blanks artist, album and year so values from a previous track are not
		// shown.
		if(trackInfo != null)
		{
			podcast.trackArtist = trackInfo.artist;
			podcast.trackAlbum = trackInfo.album;
			podcast.trackYear = trackInfo.year;
		}
		else
		{
			podcast.trackArtist = "";
			podcast.trackAlbum = "";
			podcast.trackYear = "";
		}
		
		podcast.trackShoutcast = "";
		podcast.trackDescription = item.description;
		
		// The scroll is reset and the item cleared before the dialog is shown, so it opens at the
		// top with the new values.
		podcast.resetTrackInfoScroll();
		podcast.showingTrackInfo = true;
		podcast.clearTrackInfoItem();
		podcast.showDialog(2);
	}
}
