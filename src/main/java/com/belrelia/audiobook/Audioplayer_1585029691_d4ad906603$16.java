/*
 * Relays Downloader track events to the owning activity. Track info is shown together with the
 * item captured at construction, and the error HTML is kept on the owner for codes -3 or -1.
 */
package com.belrelia.audiobook;

// Class specific for this track
final class Audioplayer_1585029691_d4ad906603$16
        implements
        Downloader.TrackListener {


    final Audioplayer_1585029691_d4ad906603 owner;
    final AudioItem item;

    Audioplayer_1585029691_d4ad906603$16(Audioplayer_1585029691_d4ad906603 activity,
                          AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        owner.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Any other error code is ignored.
        if ((errorCode == -3) || (errorCode == -1)) {
            owner.lastBadHtml = html;
        }
    }
}
