/*
 * Listener that hands track info for one AudioItem to the activity's showTrackInfo and records the
 * HTML from some download errors.
 */
package com.belrelia.audiobook;

final class Podcast_1586766605_7c3fba2316$15 implements Downloader.TrackListener {

    final AudioItem item;
    final Podcast_1586766605_7c3fba2316 activity;

    Podcast_1586766605_7c3fba2316$15(Podcast_1586766605_7c3fba2316 activity, AudioItem item) {
        super();
        
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 info) {
        activity.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Keep the HTML for these two error codes
        if (errorCode == -3 || errorCode == -1) {
            activity.lastBadHtml = html;
        }
    }

}
