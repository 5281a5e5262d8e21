/*
 * Passes fetched track details for one item to the podcast's prepareTrackInfo, and keeps the HTML
 * from an error in lastBadHtml, but only for status -3 or -1.
 */
package com.belrelia.audiobook;

final class Podcast_1586764623_df03d1b4fc$15 implements Downloader.TrackListener {
    final Podcast_1586764623_df03d1b4fc podcast;
    final AudioItem item;

    Podcast_1586764623_df03d1b4fc$15(Podcast_1586764623_df03d1b4fc podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        podcast.prepareTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String html, int status) {
        // Any other error status is ignored, and lastBadHtml keeps its previous value.
        if (status == -3
        || status == -1) {
            podcast.lastBadHtml = html;
        }
    }
}
