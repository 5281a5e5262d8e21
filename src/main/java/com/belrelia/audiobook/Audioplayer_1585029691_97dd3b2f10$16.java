/*
 * Forwards track details fetched for one audio item to the activity's showTrackInfo, and on error
 * code -3 or -1 keeps the returned HTML in the activity's lastBadHtml; any other error code is
 * ignored.
 */
package com.belrelia.audiobook;

final class Audioplayer_1585029691_97dd3b2f10$16
implements Downloader.TrackListener {
    final Audioplayer_1585029691_97dd3b2f10 activity;
    final AudioItem item;

    Audioplayer_1585029691_97dd3b2f10$16(Audioplayer_1585029691_97dd3b2f10 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackDetails) {
        this.activity.showTrackInfo(this.item, trackDetails);
    }

    @Override
    public final void onError(String html, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            this.activity.lastBadHtml = html;
        }
    }
}
