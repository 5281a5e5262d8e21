/*
 * Download listener for a single audio item. It forwards track info to the podcast screen and
 * keeps the error description as lastBadHtml only for response codes -3 and -1.
 */
package com.belrelia.audiobook;

final class Podcast_1586710093_b7940a45a6$15 implements Downloader.TrackListener
{
	final Podcast_1586710093_b7940a45a6 podcast;
	final AudioItem item;
	
	Podcast_1586710093_b7940a45a6$15(final Podcast_1586710093_b7940a45a6 podcast, final AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo)
	{
		podcast.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String description, int responseCode)
	{
		if(responseCode == -3 ||
				responseCode == -1)
		{
			podcast.lastBadHtml = description;
		}
	}
}
