/*
 * Passes track info from the downloader to the outer object's showTrackInfo together with the item
 * given at construction; on error it stores the message in lastBadHtml for codes -3 and -1 only
 * and ignores any other code.
 */
package com.belrelia.audiobook;

class Audioplayer_1585029691_17d6fa5a79$16 implements Downloader.TrackListener {
    final Audioplayer_1585029691_17d6fa5a79 outer;
    final AudioItem item;

    Audioplayer_1585029691_17d6fa5a79$16(Audioplayer_1585029691_17d6fa5a79 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        this.outer.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String errMsg, int errCode) {
        switch (errCode) {
            default:
                return;
            case -3:
            case -1:
                this.outer.lastBadHtml = errMsg;
                return;
        }

    }

}
