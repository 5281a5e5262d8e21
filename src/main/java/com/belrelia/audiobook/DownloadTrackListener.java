package com.belrelia.audiobook;

/**
 * Forwards download results for one item to the owning activity.
 */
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
	public final void onTrackInfo(TrackInfo2 trackinfo2)
	{
		outer.showTrackInfo(item, trackinfo2);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only failure codes -3 and -1 keep the returned text in lastBadHtml; other codes are
		// ignored.
		if (i == -3 || i == -1)
		{
			outer.lastBadHtml = s;
		}
	}
}
