/*
 * Receives Downloader track callbacks for one AudioItem on behalf of the owning player: track info
 * goes with that item to the owner's showTrackInfo, and an error either stores its message in the
 * owner's lastBadHtml or is dropped.
 */
package com.belrelia.audiobook;

final class Audioplayer_1585029691_3e12833a88$16 implements Downloader.TrackListener {
    final Audioplayer_1585029691_3e12833a88 owner; 
    final AudioItem item;

    Audioplayer_1585029691_3e12833a88$16(Audioplayer_1585029691_3e12833a88 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        this.owner.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String message, int code) {
        // Only the codes -3 and -1 keep their message.
        if(code == -3 || code == -1) {
           owner.lastBadHtml = message;
        }

    }
}
