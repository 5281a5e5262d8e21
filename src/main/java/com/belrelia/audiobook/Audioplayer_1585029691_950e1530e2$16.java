/*
 * Passes track info downloaded for one AudioItem to the activity's showTrackInfo; a failure only
 * records the returned HTML in the activity's lastBadHtml.
 */
package com.belrelia.audiobook;

/**
 * Receives the downloaded track information for an AudioItem.
 */

final class Audioplayer_1585029691_950e1530e2$16 implements Downloader.TrackListener {

    final Audioplayer_1585029691_950e1530e2 activity;
    final AudioItem item;

    Audioplayer_1585029691_950e1530e2$16(Audioplayer_1585029691_950e1530e2 activity, AudioItem audioItem) {
        this.activity = activity;
        item = audioItem;
    }

    @Override public final void onTrackInfo(TrackInfo2 trackInfo)
    {
        activity.showTrackInfo(item, trackInfo);
    }

    /**
     * Any other error code is dropped with no effect, so lastBadHtml keeps whatever value it
     * already had.
     */
    @Override public final void onError(String html, int errorCode)
    {
        // Keep the message for codes -3 and -1
        if(errorCode == -3 || errorCode == -1)
            activity.lastBadHtml = html;
    }
}
