/*
 * Passes one item's track info to the activity, and on certain download errors keeps the error
 * message as lastBadHtml.
 */
package com.belrelia.audiobook;

final class Audioplayer_1585029691_7e4d8ea96d$16 implements Downloader.TrackListener
{
    final Audioplayer_1585029691_7e4d8ea96d activity;
    final AudioItem item;

    Audioplayer_1585029691_7e4d8ea96d$16(Audioplayer_1585029691_7e4d8ea96d activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo)
    {
        activity.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only codes -3 and -1 keep the message; all other error codes are ignored.
        if ((code == -3) || (code == -1))
        {
            activity.lastBadHtml = message;
        }
    }
}
