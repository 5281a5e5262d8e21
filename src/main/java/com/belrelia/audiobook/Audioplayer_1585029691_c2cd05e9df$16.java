/*
 * Listens for one item's track info: it passes the result to the outer object's showTrackInfo and
 * keeps the failure message for two reason codes.
 */
package com.belrelia.audiobook;

final class Audioplayer_1585029691_c2cd05e9df$16 implements Downloader.TrackListener {
    final Audioplayer_1585029691_c2cd05e9df outer;
    final AudioItem item;

    Audioplayer_1585029691_c2cd05e9df$16(Audioplayer_1585029691_c2cd05e9df outer,
                      AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        outer.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String failMessage, int reason) {

        // Only reason codes -3 and -1 store the message in lastBadHtml. Any other error is
        // ignored.
        if (reason == -3 || reason == -1) {

            outer.lastBadHtml = failMessage;

        }

    }

}
