/*
 * Passes downloader track-info results for one item to the activity, and stores the returned HTML
 * on the activity for error codes -3 and -1.
 */
package com.belrelia.audiobook;

final class Podcast_1586765642_608cfbdd13$15 implements Downloader.TrackListener
{

    final Podcast_1586765642_608cfbdd13 podcast;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo)
    {
        podcast.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // Any other error code is ignored and leaves lastHtml unchanged.
        if (errorCode == -3 || errorCode == -1)
        {
            podcast.lastHtml = html;
        }
    }

    Podcast_1586765642_608cfbdd13$15(Podcast_1586765642_608cfbdd13 activity, AudioItem audioItem)
    {
        super();
        podcast = activity;
        item = audioItem;
    }
}
