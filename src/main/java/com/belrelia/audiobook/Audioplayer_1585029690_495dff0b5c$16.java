/*
 * Forwards a downloader's track callbacks for one audio item to the activity: track info is passed
 * on to be shown with that item, and the HTML from some failures is kept on the activity.
 */
package com.belrelia.audiobook;

final class Audioplayer_1585029690_495dff0b5c$16 implements Downloader.TrackListener {
    final Audioplayer_1585029690_495dff0b5c activity;
    final AudioItem item;

    Audioplayer_1585029690_495dff0b5c$16(Audioplayer_1585029690_495dff0b5c activity, AudioItem audioItem)
    {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        this.activity.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError( String html, int errorCode ) {
        // Only these two error codes record the page; all other codes are ignored.
        if ( errorCode == -3 ||
             errorCode == -1 ) {
            // Each matching error overwrites the page kept before, so only the latest one remains.
            this.activity.lastBadHtml = html;
        }
    }
}
