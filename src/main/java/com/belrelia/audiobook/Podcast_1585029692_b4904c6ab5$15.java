/*
 * Listener for one item's track-info lookup; it forwards the info it receives to the activity's
 * showTrackInfo together with that item, and on error it keeps the returned HTML in the activity's
 * lastBadHtml.
 */
package com.belrelia.audiobook;

final class Podcast_1585029692_b4904c6ab5$15 implements Downloader.TrackListener {
    final Podcast_1585029692_b4904c6ab5 outer;
    final AudioItem item;

    Podcast_1585029692_b4904c6ab5$15(Podcast_1585029692_b4904c6ab5 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        this.outer.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only codes -3 and -1 keep the HTML; any other code is ignored and lastBadHtml is left
        // unchanged.
        if (errorCode == -3 || errorCode == -1) {
            this.outer.lastBadHtml = html;
        }
    }
}
