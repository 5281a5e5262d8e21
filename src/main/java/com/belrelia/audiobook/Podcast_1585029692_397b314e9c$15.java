/*
 * Forwards downloader results to the activity it was built with: track info is shown for the
 * captured item, and for error codes -3 or -1 the error text is kept in the activity's lastBadHtml
 * field, while other codes are ignored.
 */
package com.belrelia.audiobook;

final class Podcast_1585029692_397b314e9c$15
implements Downloader.TrackListener {
    final Podcast_1585029692_397b314e9c activity;
    final AudioItem item;

    Podcast_1585029692_397b314e9c$15(Podcast_1585029692_397b314e9c activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 data) {
        this.activity.showTrackInfo(this.item, data);
    }

    @Override
    public final void onError(String data, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            this.activity.lastBadHtml = data;
        }
    }
}
