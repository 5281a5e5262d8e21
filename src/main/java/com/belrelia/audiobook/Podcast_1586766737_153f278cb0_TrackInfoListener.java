/*
 * Relays downloaded track info for one AudioItem to the outer object's showTrackInfo.
 */
package com.belrelia.audiobook;

final class Podcast_1586766737_153f278cb0_TrackInfoListener implements Downloader.TrackListener {
    private final AudioItem item;
    private final Podcast_1586766737_153f278cb0 outer;

    Podcast_1586766737_153f278cb0_TrackInfoListener(Podcast_1586766737_153f278cb0 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override // com.belrelia.audiobook.Downloader.TrackListener
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        this.outer.showTrackInfo(this.item, trackInfo);
    }

    @Override // com.belrelia.audiobook.Downloader.TrackListener
    public final void onError(String html, int responseCode) {
        // Only response codes -3 and -1 store the returned html in lastBadHtml; any other code
        // leaves the earlier value in place and does nothing else.
        if (responseCode == -3 || responseCode == -1) {
            this.outer.lastBadHtml = html;
        }
    }
}
