/*
 * Track listener bound to one AudioItem: track info goes to the activity's showTrackInfo, and for
 * error codes -1 or -3 the returned HTML is kept in lastBadHtml.
 */
package com.belrelia.audiobook;

final class Audioplayer_1585029691_45035c1473$16 implements Downloader.TrackListener {
    final Audioplayer_1585029691_45035c1473 activity;
    final AudioItem item;

    Audioplayer_1585029691_45035c1473$16(Audioplayer_1585029691_45035c1473 outer, AudioItem audioItem) {
        activity = outer;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        activity.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Any other error code is ignored.
        if (errorCode == -3 || errorCode == -1) {
            activity.lastBadHtml = html;
        }
    }
}
