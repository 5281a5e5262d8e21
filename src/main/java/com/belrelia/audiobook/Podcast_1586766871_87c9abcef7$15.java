/*
 * Receives the result of a Downloader track-info lookup for the podcast activity: a result is
 * passed with the stored AudioItem to showTrackInfo, and for error statuses -1 and -3 the returned
 * HTML is kept in lastBadHtml.
 */
package com.belrelia.audiobook;

final class Podcast_1586766871_87c9abcef7$15 implements Downloader.TrackListener
{
	final Podcast_1586766871_87c9abcef7 podcast;
	final AudioItem item;

    Podcast_1586766871_87c9abcef7$15(Podcast_1586766871_87c9abcef7 activity, AudioItem audioItem)
    {
    	podcast = activity;
    	item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 result)
    {
        podcast.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int status)
    {
        switch (status)
        {
        default:
            break;
        case -3: 
        case -1: 
            podcast.lastBadHtml = html;
            break;
        }
    }
}
