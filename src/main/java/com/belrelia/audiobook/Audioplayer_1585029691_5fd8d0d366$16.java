/*
 * Listener bound to one activity and item: track info goes to the activity's showTrackInfo for
 * that item, and an error with status -3 or -1 stores its page in lastBadHtml, while any other
 * status is dropped.
 */
package com.belrelia.audiobook;

final class Audioplayer_1585029691_5fd8d0d366$16 implements Downloader.TrackListener {
    final Audioplayer_1585029691_5fd8d0d366 activity;
    final AudioItem item;

    Audioplayer_1585029691_5fd8d0d366$16(Audioplayer_1585029691_5fd8d0d366 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        activity.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String html, int status) {
        // Remember the page of a lookup that ended with status -3 or -1.
        if (status == -3 || status == -1) {
            activity.lastBadHtml = html;
        }
    }
}
