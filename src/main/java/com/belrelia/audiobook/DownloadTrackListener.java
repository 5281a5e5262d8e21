package com.belrelia.audiobook;

/**
 * Forwards download results for one item to the owning activity.
 */
final class DownloadTrackListener implements DownloadListener
{
	final Podcast_1586761215_c0300433cc outer;
	final AudioItem item;

	DownloadTrackListener(Podcast_1586761215_c0300433cc podcast_1586761215_c0300433cc, AudioItem audioitem)
	{
		super();
		outer = podcast_1586761215_c0300433cc;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackinfo2)
	{
		Podcast_1586761215_c0300433cc.access$2700(outer, item, trackinfo2);
	}

	@Override
	public final void onFailure(String s, int i)
	{
		// Only failure codes -3 and -1 keep the returned text in lastBadHtml; other codes are
		// ignored.
		if (i == -3 || i == -1)
		{
			outer.lastBadHtml = s;
		}
	}
}
