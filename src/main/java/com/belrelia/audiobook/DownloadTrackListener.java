/*
 * Passes the downloader's track events for one audio item to the activity, which shows the track
 * info and keeps the error HTML.
 */
package com.belrelia.audiobook;

final class DownloadTrackListener implements Downloader.TrackListener
{
	final Podcast_1586761215_c0300433cc outer;
	final AudioItem item;

	DownloadTrackListener(Podcast_1586761215_c0300433cc activity, AudioItem audioItem)
	{
		super();
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo)
	{
		outer.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		// The HTML is kept only for codes -3 and -1; other codes are ignored.
		if (errorCode == -3 || errorCode == -1)
		{
			outer.lastBadHtml = html;
		}
	}
}
