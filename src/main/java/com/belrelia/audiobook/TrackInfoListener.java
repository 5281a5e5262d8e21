/*
 * Forwards track info from the downloader to the podcast screen for the item it was made with; on
 * error, only statuses -3 and -1 keep the returned HTML in lastBadHtml, and other errors are
 * ignored.
 */
package com.belrelia.audiobook;

final class TrackInfoListener implements Downloader.TrackListener {
    final Podcast_1585029692_97b6b26b59 podcast;
    final AudioItem item;

    TrackInfoListener(Podcast_1585029692_97b6b26b59 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        podcast.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String html, int status) {
        if ((status == -3) || (status == -1)) {
            podcast.lastBadHtml = html;
        }
    }
}
