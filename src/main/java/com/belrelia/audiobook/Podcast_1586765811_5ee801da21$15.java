/*
 * Passes a downloader's track info for one item to the owning activity, and on error codes -3 or
 * -1 stores the returned HTML in the activity's lastBadHtml.
 */
package com.belrelia.audiobook;

final class Podcast_1586765811_5ee801da21$15 implements Downloader.TrackListener {
    final Podcast_1586765811_5ee801da21 owner;

    final AudioItem item;

    Podcast_1586765811_5ee801da21$15(Podcast_1586765811_5ee801da21 activity,
                                     AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo2 info) {
        this.owner.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(final String html, final int error) {
        // Any other error code reaches the default branch and is ignored, so lastBadHtml keeps its
        // earlier value.
        switch (error) {
            default:
                break;
            case -3:
            case -1:
                this.owner.lastBadHtml = html;
        }
    }
}
