/*
 * Forwards track info from a download to the activity's showTrackInfo for the captured item, and
 * records the error text for two status codes.
 */
package com.belrelia.audiobook;

final class Podcast_1586767330_907418057d$15 implements Downloader.TrackListener {
    final Podcast_1586767330_907418057d activity;
    final AudioItem item;

    Podcast_1586767330_907418057d$15(Podcast_1586767330_907418057d activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 info) {
        this.activity.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String desc, int status) {
        // Only statuses -3 and -1 store desc in lastBadHtml. Every other error is ignored and
        // leaves the earlier value in place.
        if (status == -3 || status == -1) {
            this.activity.lastBadHtml = desc;
        }

    }
}
