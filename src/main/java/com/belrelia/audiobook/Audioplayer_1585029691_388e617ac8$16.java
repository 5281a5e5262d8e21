/*
 * Passes a downloader's track callbacks for one audio item to the owning activity: track info goes
 * to showTrackInfo with that item, and some error codes leave the returned HTML on the owner.
 */
package com.belrelia.audiobook;

final class Audioplayer_1585029691_388e617ac8$16 implements Downloader.TrackListener
{

    final Audioplayer_1585029691_388e617ac8 owner;
    final AudioItem item;

    Audioplayer_1585029691_388e617ac8$16(Audioplayer_1585029691_388e617ac8 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo)
    {
        owner.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // Only codes -3 and -1 store the HTML; any other code leaves lastBadHtml unchanged.
        if(errorCode == -3 || errorCode == -1)
            owner.lastBadHtml = html;
    }
}
